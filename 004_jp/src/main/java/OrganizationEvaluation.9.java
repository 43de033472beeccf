import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;

/**
 * One organization's evaluation. It holds a value per year, seven categories of sections, an
 * evaluate flag per category, and a Listing record.
 */
public class OrganizationEvaluation extends Evaluation {
	/**
	 * Sized from YEARs. The constructor fills every slot, so no entry is null once construction
	 * ends.
	 */
	YearValue[] yearValues = new YearValue[YEARs];

	WASection[] wa_general;
	WASection[] wa_education;
	WASection[] wa_research;
	WASection[] wa_socialContribution;
	WASection[] wa_support;
	WASection[] wa_management;
	WASection[] wa_diagnosis;
	/**
	 * Same seven arrays as the fields above, gathered so a category can be reached by index.
	 */
	private WASection[][] wa_categories;

	/**
	 * One flag per entry of wa_categories, at the same index.
	 */
	private boolean[] doEvaluate;

	/**
	 * Not static, so each Listing belongs to one OrganizationEvaluation instance. niad starts as
	 * an empty string and children as an empty list. The other reference fields start as null, and
	 * the numeric fields start as 0 and false.
	 */
	class Listing {
		String loID;
		int layer;
		int eid;
		String name;
		String nameid;
		String id;
		String niad = "";
		boolean daynight;
		OrganizationEvaluation parent;
		List<OrganizationEvaluation> children = new ArrayList<OrganizationEvaluation>();

		public String getID() {
			return (id);
		}
	}

	Listing listing;

	String myDirectory;

	UDict myDictionary;

	int[] graph_number;

	/**
	 * The second superclass argument is always null for this class.
	 */
	protected OrganizationEvaluation(EDB ec) {
		super(ec, null);

		// Each year gets its own YearValue so later writes to one year do not reach another.
		for (int y = 0; y < YEARs; y++)
			yearValues[y] = new YearValue();

		// Each section's first number is its category and the second its place within that
		// category. The second numbers are not contiguous (education jumps from 20 to 24, research
		// from 16 to 18), so they cannot be used as array indices. Labels also repeat within a
		// category: 4/4 and 4/10 share one label, as do 7/3 and 7/7. Only the number pair tells
		// such sections apart.
		wa_general = new WASection[] {
				new WASection(1, 1, "総括", "基本的な目標", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 2, "総括", "社会的ニーズ", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 3, "総括", "教員", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 4, "総括", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(1, 5, "総括", "基本的目標等に関するコメント",
						new WASection.WAMode(33, (int[]) null, null)),
		};

		// A null mode is cast so the compiler knows which WASection constructor overload receives
		// it. The constructor takes either a single WAMode or an array of them.
		wa_education = new WASection[] {
				new WASection(2, 1, "教育", "総括コメント", new WASection.WAMode(33, (int[]) null, null)),
				new WASection(2, 2, "教育", "アドミッションポリシー",
						new WASection.WAMode(65, (int[]) null, null)),
				new WASection(2, 3, "教育", "入試の種類",
						new WASection.WAMode(1024, new int[] { 1 }, null)),
				new WASection(2, 4, "教育", "新入生ガイダンス実施状況", (WASection.WAMode) null),
				new WASection(2, 5, "教育", "入学",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "入学定員"),
								new WASection.WAMode(1024, 3, "志願者"), new WASection.WAMode(1024, 4, "合格者"),
								new WASection.WAMode(1024, 5, "入学者"), }),
				new WASection(2, 6, "教育", "担当授業科目名とその内容",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 7, "教育", "就職先及び職種", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 8, "教育", "進路",
						new WASection.WAMode[] { new WASection.WAMode(1024, 1, "就職"), new WASection.WAMode(1024, 2, "進学"),
								new WASection.WAMode(1024, 3, "その他"), }),
				new WASection(2, 9, "教育", "作成教科書名・数",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 10, "教育", "教育関係受賞名称，受賞件数",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 11, "教育", "学生数",
						new WASection.WAMode[] { new WASection.WAMode(1024, 21, ""), new WASection.WAMode(1024, 22, "1年次"),
								new WASection.WAMode(1024, 23, "2年次"), new WASection.WAMode(1024, 24, "3年次"),
								new WASection.WAMode(1024, 25, "4年次"), new WASection.WAMode(1024, 26, "5年次"),
								new WASection.WAMode(1024, 27, "6年次"), }),
				new WASection(2, 12, "教育", "学生定員充足率",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "収容定員"), new WASection.WAMode(1024, 3, "収容数"),
								new WASection.WAMode(1052672, 3, 2, "充足率"), }),
				new WASection(2, 13, "教育", "研究指導学生数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 14, "教育", "教員担当学生率", (WASection.WAMode) null),
				new WASection(2, 15, "教育", "授業担当コマ数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 16, "教育", "外国人留学生在籍数", new WASection.WAMode(1024, new int[] { 1 }, null)),
				new WASection(2, 17, "教育", "インターンシップ支援学生数", new WASection.WAMode(1024, 0, null)),
				new WASection(2, 18, "教育", "進級率", (WASection.WAMode) null),
				new WASection(2, 19, "教育", "進学率", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 20, "教育", "就職率", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(2, 24, "教育", "留年者数",
						new WASection.WAMode(1049600, new int[] { 11, 12, 13, 14, 15, 16 },
								null)),
				new WASection(2, 25, "教育", "転学部(学科)，転研究科(専攻)",
						new WASection.WAMode(1024, 0, null)),
				new WASection(2, 26, "教育", "学生の海外派遣", new WASection.WAMode(1024, 0, null)),
				new WASection(2, 28, "教育", "学生学位取得数", new WASection.WAMode(1024, 0, null)),
				new WASection(2, 29, "教育", "学生の学会等発表数",
						new WASection.WAMode(17, (int[]) null, "")),
				new WASection(2, 30, "教育", "学生の獲得した賞数",
						new WASection.WAMode(17, (int[]) null, "")),
				new WASection(2, 31, "教育", "国家試験等合格率(取得)率",
						new WASection.WAMode(1052672,
								new int[] { 12, 22, 32, 42, 52, 62, 72, 82, 92 },
								new int[] { 11, 21, 31, 41, 51, 61, 71, 81, 91 }, null)),
				new WASection(2, 32, "教育", "安全教育実施状況", new WASection.WAMode(65, (int[]) null, "")),
				new WASection(2, 33, "教育", "人権問題に対する対応状況", (WASection.WAMode) null),
				new WASection(2, 34, "教育", "卒業(修了)生からの意見聴取状況", new WASection.WAMode(65, (int[]) null, "")),
				new WASection(2, 35, "教育", "セクハラ防止対策", (WASection.WAMode) null),
				new WASection(2, 36, "教育", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_research = new WASection[] {
				new WASection(3, 1, "研究", "研究に関する総括コメント", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 2, "研究", "研究（研究分野名とその内容）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 3, "研究", "受賞（受賞者名，件名，年月）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 4, "研究", "論文・作品", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 5, "研究", "学会発表等", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 6, "研究", "著書等", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 7, "研究", "特許・職務発明（出願件名，登録件名）",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 8, "研究", "教員取得学位名", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 9, "研究", "学会での中心的な地位の名称", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 10, "研究", "研究関係受賞名称，件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 11, "研究", "外国人来訪者受入数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 12, "研究", "外国人研究員等受入状況", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 13, "研究", "出版著書数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 14, "研究", "公表論文数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 15, "研究", "国際学会等発表数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 16, "研究", "国内学会等発表数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 18, "研究", "教員学位取得数，取得率", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 19, "研究", "学会での中心的な地位", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 20, "研究", "海外論文・海外著書掲載件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 21, "研究", "国内論文・国内著書掲載件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(3, 22, "研究", "科学研究費補助金", new WASection.WAMode[] {
						new WASection.WAMode(1024, 1, "件数"),
						new WASection.WAMode(1114112, 2, "金額"),
				}),
				new WASection(3, 25, "研究", "奨学寄付金", new WASection.WAMode[] {
						new WASection.WAMode(1024, 1, "件数"),
						new WASection.WAMode(1114112, 2, "金額"),
				}),
				new WASection(3, 26, "研究", "その他の外部資金", new WASection.WAMode[] {
						new WASection.WAMode(1024, 3, "採択件数"),
						new WASection.WAMode(1114112, 4, "採択金額"),
				}),
				new WASection(3, 28, "研究", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_socialContribution = new WASection[] {
				new WASection(4, 1, "社会貢献", "受賞（受賞者名，件名，年月）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 2, "社会貢献", "学会活動等（学会名，役職）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 3, "社会貢献", "国，自治体，公益法人審議会，委員会等（委員会名，役職）",
						new WASection.WAMode(1024, 1, "件数")),
				new WASection(4, 4, "社会貢献", "マスメディア", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 6, "社会貢献", "一般市民向け講演依頼件数", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(4, 7, "社会貢献", "技術支援・産業支援，地域支援",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 8, "社会貢献", "企業等役員兼業役職名",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 9, "社会貢献", "ボランティア名称等", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 10, "社会貢献", "マスメディア", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 11, "社会貢献", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 12, "社会貢献", "国，自治体，公益法人審議会・委員会等参画件数",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 13, "社会貢献", "出張授業（小・中・高校等）回数",
						new WASection.WAMode[] { new WASection.WAMode(1024, 3, "校数"),
								new WASection.WAMode(1024, 4, "講義数") }),
				new WASection(4, 14, "社会貢献", "受賞件数", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(4, 15, "社会貢献", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_support = new WASection[] {
				new WASection(5, 1, "教育研究支援", "FDの取り組み状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(5, 2, "教育研究支援", "課外活動指導\t",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(5, 3, "教育研究支援", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(5, 4, "教育研究支援", "オフィスアワー実施率，相談件数，学部・学科での比率",
						new WASection.WAMode(17, (int[]) null, null)),
				new WASection(5, 5, "教育研究支援", "ティーチングアシスタント",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "延人数"),
								new WASection.WAMode(1024, 3, "延時間") }),
				new WASection(5, 6, "教育研究支援", "リサーチアシスタント",
						new WASection.WAMode[] { new WASection.WAMode(1024, 2, "延人数"),
								new WASection.WAMode(1024, 3, "延時間") }),
				new WASection(5, 7, "教育研究支援", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_management = new WASection[] {
				new WASection(6, 1, "業務・運営・外部資金", "総括コメント", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 2, "業務・運営・外部資金", "部局長（氏名，役職名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 3, "業務・運営・外部資金", "室長（氏名，役職名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 4, "業務・運営・外部資金", "委員長（氏名，役職名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 5, "業務・運営・外部資金", "委員（氏名，委員会名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 6, "業務・運営・外部資金", "資格認定準備委員会等（氏名，件名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(6, 10, "業務・運営・外部資金", "外部評価の実施状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 11, "業務・運営・外部資金", "自己点検・評価の実施状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 12, "業務・運営・外部資金", "危機管理マニュアルの整備状況", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 13, "業務・運営・外部資金", "安全管理", new WASection.WAMode(65, (int[]) null, null)),
				new WASection(6, 14, "業務・運営・外部資金", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		wa_diagnosis = new WASection[] {
				new WASection(7, 2, "診療活動", "診療支援業務（件名）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 3, "診療活動", "卒後臨床研修指導", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 4, "診療活動", "その他", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 6, "診療活動", "診療支援業務（時間，収益）", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 7, "診療活動", "卒後臨床研修指導", new WASection.WAMode(17, (int[]) null, null)),
				new WASection(7, 8, "診療活動", "その他", new WASection.WAMode(17, (int[]) null, null)),
		};

		// The order here is fixed: index i is the category whose sections carry i + 1 as their
		// first number (general 1 through diagnosis 7), and doEvaluate uses the same index.
		// Reordering or inserting an array shifts that match for every index after it.
		wa_categories = new WASection[][] { wa_general, wa_education, wa_research,
				wa_socialContribution, wa_support, wa_management, wa_diagnosis };
		// Sized from wa_categories so the two arrays keep the same length, 7 here. Java starts
		// every flag as false, so no category is marked for evaluation after construction.
		doEvaluate = new boolean[wa_categories.length];

		listing = new Listing();

		// Starts empty rather than null, and the dictionary starts as null.
		myDirectory = "";

		myDictionary = null;

		// Eight slots, all starting at 0.
		graph_number = new int[8];
	}

}
