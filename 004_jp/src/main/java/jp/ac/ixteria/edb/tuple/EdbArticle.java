/*
 * Represents one article tuple of the EDB and reads its columns: choice values such as kind, judge
 * and scholar class, the author list, the publication date, and external identifiers normalized
 * through Logistics handlers. Journal SNIP and impact factor are looked up by ISSN first and
 * cached in fields, with a fallback to the best value among linked magazine tuples. Web of Science
 * and Scopus citation metrics are resolved by tasks on one static pool of eight workers shared by
 * all articles. Each resolver writes its results into this tuple's fields and clears its own
 * reference when it ends; callers either poll for that or are told through a phantom listener.
 * getExtraColumnValue exposes those results as extra columns and returns null while a lookup is
 * still pending.
 */
package jp.ac.ixteria.edb.tuple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.db.logistics.researchmap.Location;
import jp.ac.ixteria.db.logistics.scopus.ArticleMetrics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.extdb.EdbExtDB_WebOfScience;

import org.w3c.dom.Element;

/**
 * EDB/タプル：論文
 */
public class EdbArticle extends EdbTupleSpi {
	/**
	 * XML element name used to register this class in the static block and to find the table that
	 * createTuple places new tuples in.
	 */
	public static final String TUPLE_SPI_XML_XN = "article";
	
	static final int EID_CATEGORY_Education = 147935;
	static final int EID_CATEGORY_Research = 147936;
	static final int EID_CATEGORY_SocialContribution = 147937;
	static final int EID_CATEGORY_Management = 147940;
	static final int EID_CATEGORY_Support = 147941;
	static final int EID_CATEGORY_Diagnosis = 147942;
	
	/**
	 * Public kind EIDs that callers can compare with the result of getKind().
	 */
	public static final int EID_KIND_Book = 10442;
	public static final int EID_KIND_JudgedPaper = 10443;
	public static final int EID_KIND_UnrefereedPaper = 60752;
	public static final int EID_KIND_ShortLetter = 10444;
	public static final int EID_KIND_Review_Commentary = 10445;
	public static final int EID_KIND_InternationalConference = 10446;
	public static final int EID_KIND_DomesticConference = 20015;
	public static final int EID_KIND_Works = 60746;
	public static final int EID_KIND_Etcetera_Workshop = 10447;
	public static final int EID_KIND_Report = 60753;
	
	/**
	 * isPeerReviewed compares the first present judge value against this EID alone.
	 */
	static final int EID_JUDGE_peer_review = 60021;
	
	public static final int EID_INVITATION_invited = 60022;
	public static final int EID_INVITATION_requested = 60023;
	
	public static final int EID_COLLABORATION_Group = 309490;
	public static final int EID_COLLABORATION_University = 309491;
	public static final int EID_COLLABORATION_Domestic = 309492;
	public static final int EID_COLLABORATION_International = 309493;
	public static final int EID_COLLABORATION_Outside_Group = 309549;
	public static final int EID_COLLABORATION_Outside_Organization = 309550;
	public static final int EID_COLLABORATION_Outside_Domestic = 309551;
	public static final int EID_COLLABORATION_Outside_International = 309552;
	
	/**
	 * scholarClassIsBachelorStudent matches the first of these and
	 * scholarClassIsGraduateSchoolStudent the next four, so ResearchStudent satisfies neither
	 * test.
	 */
	static final int EID_SCHOLAR_CLASS_BachelorStudent = 179550;
	static final int EID_SCHOLAR_CLASS_MasterStudent = 179551;
	static final int EID_SCHOLAR_CLASS_DoctorStudent = 179552;
	static final int EID_SCHOLAR_CLASS_Master2Student = 179553;
	static final int EID_SCHOLAR_CLASS_Doctor2Student = 179554;
	static final int EID_SCHOLAR_CLASS_ResearchStudent = 179555;
	
	private static final int UNCHECKED = -2;
	
	/**
	 * コンストラクタ
	 * 
	 * @param ec 所属EDB
	 * @param root XMLルート要素
	 */
	public EdbArticle(EDB ec,Element root) {
		super(ec,root);
	}
	/**
	 * コンストラクタ
	 * 
	 * @param ec 所属EDB
	 * @param table インスタンスを生成するテーブル
	 */
	public EdbArticle(EDB ec, EdbTable table) {
		super(ec,table);
	}
	/**
	 * 所属するEDBのarticleテーブルに新規タプルを生成する
	 * 
	 * @param ec 所属EDB
	 * @return 生成したタプルインスタンス 
	 */
	public static EdbArticle createTuple(EDB ec) {
		// The table is found by TUPLE_SPI_XML_XN, so the new tuple belongs to the owning EDB's
		// article table.
		return new EdbArticle(ec,ec.getTable(TUPLE_SPI_XML_XN));
	}
	@Override
	public boolean isArticle() { return true; }
	
	/**
	 * Shared reader for single-choice columns. mapping() runs before the column is iterated, as in
	 * the other readers here. It returns the EID of the first datum whose atPresent() is true, or
	 * EdbEID.NULL when there is none.
	 */
	private EdbEID getXXX(String cxn) {
		mapping();
		for(EdbDatum datum:iterable(cxn)) {
			// The first present datum wins and later ones are ignored, so on a multi-valued column
			// such as @.author only one entry comes back.
			if(datum.atPresent()) return datum.eid();
		}
		return EdbEID.NULL;
	}
	
	/**
	 * 発表形式（区分）を返す
	 * 
	 * @return 発表形式（区分）の採り得る値
	 */
	public EdbEID getKind() {
		return getXXX("@.kind");
	}
	/**
	 * 分類を返す
	 * 
	 * @return 分類の採り得る値
	 */
	public EdbEID getCategory() {
		return getXXX("@.category");
	}
	/**
	 * 発表言語を返す
	 * 
	 * @return 発表言語の採り得る値
	 */
	public EdbEID getLanguage() {
		return getXXX("@.language");
	}
	/**
	 * 招待の有無及び依頼を返す
	 * 
	 * @return 招待の有無及び依頼の採り得る値
	 */
	public EdbEID getInvitation() {
		return getXXX("@.invitation");
	}
	/**
	 * 査読の有無と査読種別を返す
	 * 
	 * @return 査読の有無と査読種別の採り得る値
	 */
	public EdbEID getJudge() {
		return getXXX("@.judge");
	}
	/**
	 * 学内外の共同研究関係を返す
	 * 
	 * @return 学内外の共同研究関係の採り得る値
	 */
	public EdbEID getCollaboration() {
		return getXXX("@.collaboration");
	}
	/**
	 * 研究者の身分を返す
	 *  
	 * @return 研究者の身分の採り得る値
	 */
	public EdbEID getScholarClass() {
		return getXXX("@.scholarclass");
	}
	
	public boolean scholarClassIsBachelorStudent() {
		return getScholarClass().equals(EID_SCHOLAR_CLASS_BachelorStudent);
	}
	
	/**
	 * Master, doctor and both second-level classes count; a bachelor or research student returns
	 * false.
	 */
	public boolean scholarClassIsGraduateSchoolStudent() {
		EdbEID eid = getScholarClass();
		return (eid.equals(EID_SCHOLAR_CLASS_MasterStudent)
				|| eid.equals(EID_SCHOLAR_CLASS_DoctorStudent)
				|| eid.equals(EID_SCHOLAR_CLASS_Master2Student)
				|| eid.equals(EID_SCHOLAR_CLASS_Doctor2Student));
	}
	
	/**
	 * 配置データ列「著者」のデータ（＝執筆者）を順次返す
	 * 
	 * @return 執筆者のデータの繰返し
	 */
	public Iterable<EdbDatum> authors() { return iterable("@.author"); }
	
	/**
	 * 最初の著者を返す
	 * 
	 * @return 最初の著者
	 */
	public EdbEID getFirstAuthor() {
		// This is the first present author datum, which can differ from the first listed author
		// when earlier entries are not present.
		return getXXX("@.author");
	}
	/**
	 * 最初の著者の範囲（展開）に指定の人物が含まれているかを返す
	 * 
	 * @param authorId 指定の人物ID
	 * @return 最初の著者の範囲（展開）に指定の人物が含まれていればtrue
	 */
	public boolean isFirstAuthor(EdbEID authorId) {
		// True when the first author's expansion contains the given person, so a group entry can
		// match.
		EdbEID eid = getFirstAuthor();
		if(!eid.isValid()) return false;
		// The author EID is resolved to a tuple in the owning EDB, and its expanded set is tested,
		// so a group author matches any of its members.
		EdbTuple author = getEDB().getTuple(eid);
		if(author == null) return false;
		return author.getExpand().contains(authorId);
	}
	
	/**
	 * Walks the authors in order and stops at the first one whose valid EID is in eids. It returns
	 * the caption of the first datum of that author's @.role subcolumn. When no author matches, or
	 * the matching one has no role, the result is an empty EdbCaption. Because of the break, later
	 * matching authors are never consulted.
	 */
	public EdbCaption getAuthorRole(Collection<EdbEID> eids) {
		EdbCaption cap = new EdbCaption();
		mapping();
		for(EdbDatum datum:authors()) {
			if(datum.eidIsValid() && eids.contains(datum.eid())) {
				EdbDatum role = EdbTC.getFirstDatum(datum.seek("@.role"));
				if(role != null) cap = role.getCaption();
				break;
			}
		}
		return cap;
	}
	
	/**
	 * 配置データ列「著者」の指定データ（＝執筆者）が学生であるかを返す
	 * 
	 * @param datum 執筆者データ
	 * @return 学生であればtrue 
	 */
	public static boolean authorIsStudent(EdbDatum datum) {
		// Delegates to Student.datumIsStudent, so this class holds no rule of its own about what
		// makes an author a student.
		return Student.datumIsStudent(datum);
	}
	
	/**
	 * 最初の著者が学生かを返す
	 * 
	 * @return 最初の著者が学生であればtrue 
	 */
	public boolean firstAuthorIsStudent() {
		mapping();
		// Takes the first datum of the @.author column directly, without the atPresent() filter
		// used by getFirstAuthor; a missing column gives false.
		EdbDatum datum = EdbTC.getFirstDatum(seek("@.author"));
		if(datum == null) return false;
		return authorIsStudent(datum);
	}
	
	/**
	 * 著者に占める学生の数を返す
	 * 
	 * @return 著者に占める学生の数
	 */
	public int numberOfStudentAuthors() {
		// Counts each datum that authors() yields and tests it with the same student check used
		// for the first author.
		mapping();
		int num=0;
		for(EdbDatum datum:authors()) {
			if(authorIsStudent(datum)) num++;
		}
		return num;
	}
	
	/**
	 * 単一著者であるかを返す
	 * 
	 * @return 単一著者であればtrue
	 */
	public boolean isSingleAuthor() {
		mapping();
		EdbTC tc = seek("@.author");
		if(tc == null) return false;
		// Counts every entry in the author column: an article with two author data returns false,
		// and one with no author column returns false as well.
		return tc.size() == 1;
	}
	
	/**
	 * 査読有りかを返す
	 * 
	 * @return 査読有りであればtrue
	 */
	public boolean isPeerReviewed() { return getXXX("@.judge").equals(EID_JUDGE_peer_review); }
	
	/**
	 * 発表日を返す
	 * 
	 * @return 発表日
	 */
	@Override
	public EdbDate getDate() {
		// With no available date datum the result is EdbDate(0), so getFiscalYear and getCivilYear
		// then read their year from that zero date.
		EdbDatum datum = getFirstAvailableDatum("@.date");
		if(datum != null) return datum.getDate(); 
		return new EdbDate(0);
	}
	
	/**
	 * 発表日を設定する
	 *
	 * @param date 発表日
	 */
	public void setDate(EdbDate date) {
		// Replaces the date rather than adding to it. An existing column is emptied; otherwise a
		// column is built from the table's @.date definition and appended. Either way the column
		// ends up holding exactly one datum, the date's text.
		EdbTC tc = seek("@.date");
		if(tc != null) tc.removeAll();
		else {
			tc = new EdbTC(this,getTable().seek("@.date"));
			append(tc);
		}
		tc.add(new EdbDatum(tc,date.toString(),null,null));
	}

	public int getFiscalYear() { return getDate().getFiscalYear(); }
	public int getCivilYear() { return getDate().getCivilYear(); }
	
	/**
	 * 「DOI」のデータを取り出し、整形・検査して返す
	 * 
	 * @return DOI、得られなければnull
	 */
	public DOI getDOI() {
		mapping();
		// Only the first available DOI datum is used. modifyAndCheckLogisticsId reshapes it with
		// the handler, and a result that fails textIsValid yields null. The PMID, CRID, NAID, ISSN
		// and WOS getters below follow the same pattern.
		String txt = modifyAndCheckLogisticsId(getFirstAvailableDatum("@.doi"), DOI.doiHandler);
		if(TextUtility.textIsValid(txt)) return new DOI(txt);
		return null;
	}
	
	/**
	 * 「PMID」のデータを取り出し、整形・検査して返す
	 * 
	 * @return PMID、得られなければnull
	 */
	public PubMed.PMID getPMID() {
		mapping();
		String txt = modifyAndCheckLogisticsId(getFirstAvailableDatum("@.pmid"), PubMed.pmidHandler);
		if(TextUtility.textIsValid(txt)) return new PubMed.PMID(txt);
		return null;
	}
	
	/**
	 * 「CRID」のデータを取り出し、整形・検査して返す
	 * 
	 * @return CRID、得られなければnull
	 */
	public CiNii.CRID getCRID() {
		mapping();
		String txt = modifyAndCheckLogisticsId(getFirstAvailableDatum("@.crid"), CiNii.cridHandler);
		if(TextUtility.textIsValid(txt)) return new CiNii.CRID(txt);
		return null;
	}
	
	/**
	 * 「NAID」のデータを取り出し、整形・検査して返す
	 * 
	 * @return NAID、得られなければnull
	 */
	public CiNii.NAID getNAID() {
		mapping();
		String txt = modifyAndCheckLogisticsId(getFirstAvailableDatum("@.naid"), CiNii.naidHandler);
		if(TextUtility.textIsValid(txt)) return new CiNii.NAID(txt);
		return null;
	}
	
	/**
	 * 掲載雑誌の「ISSN」のデータを取り出し、整形・検査して返す
	 * 
	 * @return ISSN、得られなければnull
	 */
	public ISSN getISSN() {
		mapping();
		// The ISSN is read from the magazine subcolumn; both lookupSNIP and lookupImpactFactor
		// pass it to the ISSN database.
		String txt = modifyAndCheckLogisticsId(getFirstAvailableDatum("@.magazine.issn"), ISSN.issnHandler);
		if(TextUtility.textIsValid(txt)) return new ISSN(txt);
		return null;
	}
	
	/**
	 * 「Web of Scienceの文献ID」のデータを取り出し、整形・検査して返す
	 * 
	 * @return Web of Scienceの文献ID、得られなければnull
	 */
	public WebOfScience.ArticleNumber getWOS() {
		mapping();
		String txt = modifyAndCheckLogisticsId(getFirstAvailableDatum("@.wos"), WebOfScience.articleNumberHandler);
		if(TextUtility.textIsValid(txt)) return new WebOfScience.ArticleNumber(txt);
		return null;
	}
	
	/**
	 * 「Scopusの文献ID」のデータを取り出し、整形・検査して返す
	 * 
	 * @return Scopusの文献IDの集合
	 */
	public Set<Scopus.ScopusArticleId> getScopusArticleIds() {
		mapping();
		// Unlike the single-value getters, every Scopus datum is checked. The LinkedHashSet keeps
		// column order and drops repeated ids.
		Set<Scopus.ScopusArticleId> set = new LinkedHashSet<>();
		for(EdbDatum datum:iterable("@.scopus")) {
			String txt0 = modifyAndCheckLogisticsId(datum, Scopus.eidHandler);
			if(TextUtility.textIsValid(txt0)) set.add(new Scopus.ScopusArticleId(txt0));
		}
		return set;
	}
	
	/**
	 * 「researchmapの業績情報ID」のデータを取り出し、整形・検査して返す
	 * 
	 * @return researchmapの業績情報IDの集合
	 */
	public Set<Logistics.Id<Location>> getResearchmapLocations() {
		mapping();
		Logistics.IdHandler<Location> idhdr = Location.idHandler;
		Set<Logistics.Id<Location>> set = new LinkedHashSet<>();
		for(EdbDatum datum:iterable("@.researchmap")) {
			String txt0 = modifyAndCheckLogisticsId(datum, idhdr);
			// The researchmap handler builds each Id from the checked text; data that fail the
			// check are skipped, not reported.
			if(TextUtility.textIsValid(txt0)) set.add(idhdr.createId(txt0));
		}
		return set;
	}
	
	/**
	 * 「被引用回数」のデータを返す
	 * 
	 * @return 被引用回数、データがなければ-1 
	 */
	public int getCitation() {
		mapping();
		EdbDatum datum = this.getFirstAvailableDatum("@.citation");
		// A missing citation gives -1, the same value as EV_NONE, which lets the resolvers test
		// imported articles' counts against EV_NONE.
		if(datum != null) return datum.getInteger();
		return -1;
	}

	/**
	 * 被引用回数を設定する
	 * 
	 * @param citation 被引用回数
	 */
	public void setCitation(int citation) {
		// Same replace-or-create pattern as setDate; the count is stored as its decimal text.
		EdbTC tc = seek("@.citation");
		if(tc != null) tc.removeAll();
		else {
			tc = new EdbTC(this,getTable().seek("@.citation"));
			append(tc);
		}
		tc.add(new EdbDatum(tc,""+citation,null,null));
	}
	
	/**
	 * 当該学術論文が撤回されたかを返す
	 * @return 撤回されたかどうか
	 */
	public boolean hasBeenRetracted() {
		return false;
	}
	
	/**
	 * snip is -2 until the ISSN lookup has run; after that it holds either the cached value (zero
	 * or more) or the negative result of a failed lookup. snip_source keeps the log text from a
	 * successful lookup.
	 */
	private double snip = -2.0;
	private String snip_source = null;
	
	/**
	 * 指定のログ収集初期化済みバッファ(StringBuilder)を用いて、掲載雑誌のSNIP（原著論文等のSNIP）を返す。
	 * 導出元情報は、引数のバッファに得られたものがある場合のみ追加される。
	 * ISSNから得られたSNIPは内部フィールドに保持される。
	 * 
	 * @param log 導出元情報を追加するバッファ
	 * @return SNIP（原著論文等のSNIP）、該当なしの場合は-1
	 */
	public double lookupSNIP(StringBuilder log) {
		// On a cached hit no lookup runs, and the stored source text is replayed into the caller's
		// buffer in its place.
		if(snip >= 0) {
			if(log != null && TextUtility.textIsValid(snip_source)) log.append(snip_source);
			return snip;
		}
		int year = getCivilYear();
		// The ISSN lookup runs only while snip is still -2. For example, if it returns -1, later
		// calls skip both this branch and the cached branch and go straight to the magazine
		// fallback.
		if(snip == -2) snip = new EdbExtDB_ISSN(getEDB()).lookupSNIP(getISSN(),year,log);
		if(snip >= 0) {
			// The whole buffer is captured, including anything the caller had already written to
			// it before the call.
			if(TextUtility.textIsValid(log)) snip_source = log.toString();
			return snip;
		}
		// Fallback: the highest SNIP among linked magazine tuples for the same civil year,
		// starting from -1, so the result stays -1 when no magazine gives a value. This result is
		// not cached, so it is recomputed on every call.
		double m_snip = -1;
		for(EdbDatum datum:iterable("@.magazine")) {
			if(datum.eidIsValid()) {
				EdbMagazine magazine = getEDB().getTuple(EdbMagazine.class, datum);
				if(magazine == null) continue;
				double s = magazine.lookupSNIP(year,log);
				if(m_snip < s) m_snip = s;
			}
		}
		return m_snip;
	}
	
	/**
	 * 掲載雑誌のSNIP（原著論文等のSNIP）を返す
	 * 
	 * @return SNIP（原著論文等のSNIP）、該当なしの場合は-1
	 */
	public double lookupSNIP() {
		// A fresh buffer is passed so a successful ISSN lookup can still record its source text
		// for later calls.
		return lookupSNIP(new StringBuilder());
	}
	
	/**
	 * Same caching scheme as snip: -2 means the ISSN lookup has not run yet. The source text
	 * starts out empty rather than null.
	 */
	private double impactfactor = -2.0;
	private String impactfactor_source = "";

	/**
	 * 指定のログ収集初期化済みバッファ(StringBuilder)を用いて、掲載雑誌のインパクトファクター（原著論文等のインパクトファクター）を返す。
	 * 導出元情報は、引数のバッファに得られたものがある場合のみ追加される。
	 * ISSNから得られたインパクトファクターは内部フィールドに保持される。
	 * 
	 * @param log 導出元情報を追加するバッファ
	 * @return インパクトファクター（原著論文等のインパクトファクター）、該当なしの場合は-1
	 */
	public double lookupImpactFactor(StringBuilder log) {
		if(impactfactor >= 0) {
			if(log != null && TextUtility.textIsValid(impactfactor_source)) log.append(impactfactor_source);
			return impactfactor;
		}
		int year = getCivilYear();
		// As with SNIP, a negative ISSN result stops further ISSN lookups, and later calls rescan
		// the magazines.
		if(impactfactor == -2) impactfactor = new EdbExtDB_ISSN(getEDB()).lookupImpactFactor(getISSN(),year,log);
		if(impactfactor >= 0) {
			if(TextUtility.textIsValid(log)) impactfactor_source = log.toString();
			return impactfactor;
		}
		double m_if = -1;
		for(EdbDatum datum:iterable("@.magazine")) {
			if(datum.eidIsValid()) {
				EdbMagazine magazine = getEDB().getTuple(EdbMagazine.class, datum);
				if(magazine == null) continue;
				double s = magazine.lookupImpactFactor(year,log);
				if(m_if < s) m_if = s;
			}
		}
		return m_if;
	}
	
	/**
	 * 掲載雑誌のインパクトファクター（原著論文等のインパクトファクター）を返す
	 * 
	 * @return インパクトファクター（原著論文等のインパクトファクター）、該当なしの場合は-1
	 */
	public double lookupImpactFactor() {
		return lookupImpactFactor(new StringBuilder());
	}
	
	static {
		// Runs once when the class loads, registering it under the article element name.
		registerTupleSpiModule(TUPLE_SPI_XML_XN, EdbArticle.class);
	}
	
	/**
	 * NotYet means no resolution has finished; NONE means no identifier gave a value; ID, PMID and
	 * DOI record which identifier succeeded.
	 */
	public enum ResBy { NotYet, NONE, ID, PMID, DOI }
	
	/**
	 * Marker for "no citation count". It shares the -1 used by getCitation for a missing value.
	 */
	private static final int EV_NONE = -1;
	private static final int SimultaneousResolvers = 8;
	
	/**
	 * Static, so resolvers for every article share the same workers.
	 */
	private static EVRExecutor extraValueResolverExecutor = new EVRExecutor();
	
	private static class EVRExecutor extends TaskWorkers {
		/**
		 * The pool allows SimultaneousResolvers workers, and they are flagged as daemons.
		 */
		EVRExecutor() {
			super(SimultaneousResolvers);
			setWorkerAsDaemon(true);
		}
		
		void addResolver(ExtraValueResolver<? extends EdbArticle> res) {
			// The task handle is kept on the resolver so that request() can move the same task
			// ahead again later.
			res.task = startWorker(res::resolveExtraValue, 0);
			moveTaskToAhead(res.task);
		}
		
		void request(ExtraValueResolver<? extends EdbArticle> res) {
			// task becomes null once resolveExtraValue has finished, so a request for a completed
			// resolver does nothing.
			if(res.task != null) {
				moveTaskToAhead(res.task);
			}
		}
	}
	
	/**
	 * An inner class, so subclasses write their results straight into the enclosing article's
	 * fields. It carries the phantom used to notify listeners, an optional waiter thread, the
	 * collected external articles, and the interim count and source.
	 */
	private abstract class ExtraValueResolver<T extends EdbArticle> {
		TaskWorkers.WorkerTask task;
		EdbPhantom phantom;
		int times_cited = EV_NONE;
		ResBy resolved_by = ResBy.NONE;
		Thread waiter;
		List<T> l_articles = new ArrayList<>();
		
		ExtraValueResolver(EdbPhantom p,Thread w) {
			this.phantom = p;
			waiter = w;
		}
		
		/**
		 * Order matters: resolve() stores the results and clears the article's resolver reference
		 * first. Only then is the waiter interrupted out of its sleep and the listeners notified,
		 * so both see finished values. Finally task is dropped so request() stops re-queuing it.
		 */
		public void resolveExtraValue() {
			resolve();
			if(waiter != null) waiter.interrupt();
			phantom.notifyListener();
			task = null;
		}
		
		abstract void resolve();
	}
	
	/*
	 * Web of Scienceでの被引用回数
	 * 文献IDから情報が得られなければ、DOIからの検索を試みる。
	 * 解決されるまでwos_resolved_byはNotYetのまま。
	 */
	private int wos_times_cited = EV_NONE;
	private ResBy wos_resolved_by = ResBy.NotYet;

	public int getTimesCitedOnWOS() { 
		return getTimesCitedOnWOS(null);
	}

	/**
	 * Non-null only while a WOS resolution is pending; resolve() clears it in its finally block,
	 * and the blocking loops poll it.
	 */
	private ExtraValueResolver<EdbArticle> wosResolver = null;
	
	public int getTimesCitedOnWOS(EdbPhantomListener lis) {
		// Any outcome other than NotYet is final and returned without a new lookup. After a failed
		// resolution the state is still NotYet, so the next call starts over.
		if(wos_resolved_by != ResBy.NotYet) return wos_times_cited;
		// With neither a WOS number nor a DOI, the outcome is set to NONE right away and no task
		// is started.
		if(!Logistics.isValid(getWOS()) && !Logistics.isValid(getDOI())) {
			wos_times_cited = EV_NONE;
			wos_resolved_by = ResBy.NONE;
			return wos_times_cited;
		}
		ExtraValueResolver<EdbArticle> resolver = wosResolver;
		// The first caller creates the resolver. Without a listener, the calling thread becomes
		// the waiter to interrupt; with one, there is no waiter.
		if(resolver == null) {
			resolver = wosResolver = new ExtraValueResolver_WOS(createPhantom()
					,lis == null ? Thread.currentThread() : null);
			resolver.phantom.addListener(lis);
			extraValueResolverExecutor.addResolver(resolver);
		} else {
			// When a resolver is already pending, it is moved ahead again and this listener is
			// attached to the same phantom.
			extraValueResolverExecutor.request(resolver);
			resolver.phantom.addListener(lis);
		}
		// A caller without a listener blocks, polling every 20 ms until the resolver clears
		// wosResolver; the interrupt only cuts a sleep short. A caller with a listener returns at
		// once, getting EV_NONE before resolution.
		if(lis == null) while(wosResolver != null)
			try { Thread.sleep(20); } catch(InterruptedException ignort) {}
		return wos_times_cited;
	}	
	
	/**
	 * Always blocks until done, and does not check wos_resolved_by, so a new resolver and a new
	 * set of lookups start whenever none is pending. The list returned is the one from the
	 * resolver it waited on.
	 */
	public List<EdbArticle> getWOSArticles() { 
		ExtraValueResolver<EdbArticle> resolver = wosResolver;
		if(resolver == null) {
			resolver = wosResolver = new ExtraValueResolver_WOS(createPhantom(),Thread.currentThread());
			extraValueResolverExecutor.addResolver(resolver);
		} else extraValueResolverExecutor.request(resolver);
		while(wosResolver != null) try { Thread.sleep(20); } catch(InterruptedException ignort) {}
		return resolver.l_articles;
	}
	
	private class ExtraValueResolver_WOS extends ExtraValueResolver<EdbArticle> {
		ExtraValueResolver_WOS(EdbPhantom p,Thread w) { super(p,w); }

		@Override
		void resolve() {
			// Results are copied only when execute() finishes normally; any exception leaves
			// wos_resolved_by as NotYet. The finally block releases the waiters in either case.
			try {
				execute();
				wos_times_cited = times_cited;
				wos_resolved_by = resolved_by;
			} catch(Exception ignort) {
			} finally {
				wosResolver = null;
			}
		}
		
		private void execute() {
			// Tries the WOS summary record first, then a DOI search, and stops at the first step
			// that gives a count of zero or more. For example, a summary whose article has
			// citation -1 sets the source to ID but falls through to the DOI search; if that fails
			// too, both fields are reset below.
			WebOfScience.ArticleNumber wos = getWOS();
			if(Logistics.isValid(wos)) {
				try {
					UTLF utlf = edb.egRepGet(EdbExtDB_WebOfScience.createId_SummaryWOS(wos));
					if(utlf != null) {
						EdbArticle article = new EdbExtDB_WebOfScience(edb).importArticleFromSummary(utlf);
						if(article != null) {
							l_articles.add(article);
							times_cited = article.getCitation();
							resolved_by = ResBy.ID;
						}
					}
				} catch(UTLFException ignort) {
				}
				if(times_cited >= 0) return;
			}
			DOI doi = getDOI();
			if(Logistics.isValid(doi)) {
				try {
					UTLF utlf = edb.egRepGet(EdbExtDB_WebOfScience.createId_SearchByDOI(doi));
					if(utlf != null) {
						EdbArticle article = new EdbExtDB_WebOfScience(edb).importArticleFromSearch_DOI(utlf);
						if(article != null) {
							l_articles.add(article);
							times_cited = article.getCitation();
							resolved_by = ResBy.DOI;
						}
					}
				} catch(UTLFException ignort) {
				}
				if(times_cited >= 0) return;
			}
			// Reached only when neither step gave a count, which overrides any source recorded
			// from an article that had no citation.
			times_cited = EV_NONE;
			resolved_by = ResBy.NONE;
		}
	}
	
	/*
	 * Scopusでの被引用回数・FWCI・Citation Benchmark
	 * 文献IDから情報が得られなければ、PMID、DOIの順に検索を試みる。
	 * 解決されるまでscopus_resolved_byはNotYetのまま。
	 */
	private int scopus_times_cited = EV_NONE;
	/**
	 * Filled together by one Scopus resolution; -1 means no value was found.
	 */
	private double scopus_fwci = -1;
	private int scopus_citationBenchmark = -1;
	private ResBy scopus_resolved_by = ResBy.NotYet;
	
	public int getTimesCitedOnScopus() { 
		return getTimesCitedOnScopus(null);
	}
	
	/**
	 * The count, FWCI and benchmark getters all go through the same resolution, so one lookup
	 * fills all three.
	 */
	public int getTimesCitedOnScopus(EdbPhantomListener lis) { 
		retrieveMeticValuesOnScopus(lis);
		return scopus_times_cited;
	}

	public double getFWCIOnScopus() { 
		return getFWCIOnScopus(null);
	}

	public double getFWCIOnScopus(EdbPhantomListener lis) { 
		retrieveMeticValuesOnScopus(lis);
		return scopus_fwci;
	}
	
	public int getCitationBenchmarkOnScopus() {
		return getCitationBenchmarkOnScopus(null);
	}
	
	public int getCitationBenchmarkOnScopus(EdbPhantomListener lis) {
		retrieveMeticValuesOnScopus(lis);
		return scopus_citationBenchmark;
	}
	
	private ExtraValueResolver<EdbExtDB_Scopus.Article> scopusResolver = null;
	
	private void retrieveMeticValuesOnScopus(EdbPhantomListener lis) {
		if(scopus_resolved_by != ResBy.NotYet) return;
		// With no Scopus id, no PMID and no DOI, all three values are set to "none" right away and
		// no task is started.
		if(getScopusArticleIds().isEmpty() && !Logistics.isValid(getPMID()) && !Logistics.isValid(getDOI())) {
			scopus_times_cited = EV_NONE;
			scopus_fwci = -1;
			scopus_citationBenchmark = -1;
			scopus_resolved_by = ResBy.NONE;
			return;
		}
		ExtraValueResolver<EdbExtDB_Scopus.Article> resolver = scopusResolver;
		if(resolver == null) {
			resolver = scopusResolver = new ExtraValueResolver_Scopus(createPhantom()
					, lis == null ? Thread.currentThread() : null);
			resolver.phantom.addListener(lis);
			extraValueResolverExecutor.addResolver(resolver);
		} else {
			extraValueResolverExecutor.request(resolver);
			resolver.phantom.addListener(lis);
		}
		// The same blocking poll as for WOS, waiting on scopusResolver.
		if(lis == null) while(scopusResolver != null) {
			try { Thread.sleep(20); } catch(InterruptedException ignort) {}
		}
	}
	
	/**
	 * Like getWOSArticles, this blocks and starts a fresh resolver whenever none is pending,
	 * whatever the stored state.
	 */
	public List<EdbExtDB_Scopus.Article> getScopusArticles() { 
		ExtraValueResolver<EdbExtDB_Scopus.Article> resolver = scopusResolver;
		if(resolver == null) {
			resolver = scopusResolver = new ExtraValueResolver_Scopus(createPhantom(),Thread.currentThread());
			extraValueResolverExecutor.addResolver(resolver);
		} else extraValueResolverExecutor.request(resolver);
		while(scopusResolver != null) try { Thread.sleep(20); } catch(InterruptedException ignort) {}
		return resolver.l_articles;
	}
	
	private class ExtraValueResolver_Scopus extends ExtraValueResolver<EdbExtDB_Scopus.Article> {
		/**
		 * Highest FWCI and benchmark seen so far across all imported articles; -1 until one is
		 * found.
		 */
		double fwci = -1;
		int citationBenchmark = -1;
		ExtraValueResolver_Scopus(EdbPhantom p, Thread w) { super(p,w); }
		
		@Override
		void resolve() {
			try {
				execute();
				scopus_times_cited = times_cited;
				scopus_fwci = fwci;
				scopus_citationBenchmark = citationBenchmark;
				scopus_resolved_by = resolved_by;
			} catch(Exception ignort) {
			} finally {
				scopusResolver = null;
			}
		}
		/**
		 * Used only when an external RDB cluster exists and is enabled as a repository. It takes
		 * the content column of the first scopus_article_xml row matching the condition and wraps
		 * non-empty XML as a public UTLF. Otherwise it returns null, and callers fall back to
		 * edb.egRepGet.
		 */
		private UTLF retrieveScopusArticleUTLFFromExtRDB(
				Logistics.Id id,String title,PgRDB.Condition condition) throws UTLFException {
			if(Logistics.extrdbCluster != null && Logistics.useExtRDBClusterAsRepository) {
				String content = Logistics.extrdbCluster.retrieve1value(
						new PgRDB.Column("content")
						,new PgRDB.From(new PgRDB.Table("scopus_article_xml"))
						,new PgRDB.Where(condition));
				if(TextUtility.textIsValid(content)) {
					return UTLFFactory.createEncapsulatedUTLF(
							id,title,content,"application/xml","public");
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		private void execute() {
			// Counts from all stored Scopus ids are summed, and the first valid count turns
			// EV_NONE into 0 before adding. For example, 12 and 5 give 17, while 12 and -1 give
			// 12. A missing record or a failed import ends the loop, skipping the remaining ids; a
			// UTLFException skips only that id.
			Set<Scopus.ScopusArticleId> s_scopusids = getScopusArticleIds();
			if(!s_scopusids.isEmpty()) {
				loop: for(Scopus.ScopusArticleId scopusid:s_scopusids) {
					try {
						// The local id serves both as the UTLF title and as the value matched in
						// the eid column.
						String scopus = scopusid.getLocalId(1);
						UTLF utlf = retrieveScopusArticleUTLFFromExtRDB(
								EdbExtDB_Scopus.createId_DetailsEID(scopusid)
								,scopus,new PgRDB.Column("eid").eq(scopus));
						if(utlf == null) utlf = edb.egRepGet(EdbExtDB_Scopus.createId_DetailsEID(scopusid));
						if(utlf != null) {
							EdbExtDB_Scopus.Article article = new EdbExtDB_Scopus(edb).importArticleFromDetails(utlf);
							if(article != null) {
								l_articles.add(article);
								int tc = article.getCitation();
								if(tc != EV_NONE) {
									if(times_cited == EV_NONE) times_cited = 0;
									times_cited += tc;
								}
								// The source is set to ID even when the count is EV_NONE; in that
								// case the PMID and DOI steps still run.
								resolved_by = ResBy.ID;
								resolveMetricValues(article);
							} else {
								break loop;
							}
						} else {
							break loop;
						}
					} catch(UTLFException ignort) {
					}
				}
				if(times_cited >= 0) return;
			}
			// Reached only when no Scopus id gave a count, so times_cited is still EV_NONE here
			// and is reset to 0 before any addition.
			PubMed.PMID pmid = getPMID();
			if(Logistics.isValid(pmid)) {
				try {
					UTLF utlf = retrieveScopusArticleUTLFFromExtRDB(
						EdbExtDB_Scopus.createId_SearchByPMID(pmid)
						,pmid.getLocalId(1),new PgRDB.Column("pmid").eq(pmid.getLocalId(1)));
					if(utlf == null) utlf = edb.egRepGet(EdbExtDB_Scopus.createId_SearchByPMID(pmid));
					if(utlf != null) {
						EdbExtDB_Scopus.Article article = new EdbExtDB_Scopus(edb).importArticleFromSearch(utlf);
						if(article != null) {
							l_articles.add(article);
							int tc = article.getCitation();
							if(tc != EV_NONE) {
								if(times_cited == EV_NONE) times_cited = 0;
								times_cited += tc;
							}
							resolved_by = ResBy.PMID;
							resolveMetricValues(article);
						}
					}
				} catch(UTLFException ignort) {
				}
				if(times_cited >= 0) return;
			}
			// The DOI search is the last resort and uses the same RDB-then-repository order as the
			// other steps.
			DOI doi = getDOI();
			if(Logistics.isValid(doi)) {
				try {
					UTLF utlf = retrieveScopusArticleUTLFFromExtRDB(
							EdbExtDB_Scopus.createId_SearchByDOI(doi)
							,doi.getLocalId(1),new PgRDB.Column("doi").eq(doi.getLocalId(1)));
					if(utlf == null) utlf = edb.egRepGet(EdbExtDB_Scopus.createId_SearchByDOI(doi));
					if(utlf != null) {
						EdbExtDB_Scopus.Article article = new EdbExtDB_Scopus(edb).importArticleFromSearch(utlf);
						if(article != null) {
							l_articles.add(article);
							int tc = article.getCitation();
							if(tc != EV_NONE) {
								if(times_cited == EV_NONE) times_cited = 0;
								times_cited += tc;
							}
							resolved_by = ResBy.DOI;
							resolveMetricValues(article);
						}
					}
				} catch(UTLFException ignort) {
				}
				if(times_cited >= 0) return;
			}
			// No identifier gave a count, so every value is reset, including any FWCI or benchmark
			// taken from articles that had no citation.
			times_cited = EV_NONE;
			fwci = -1;
			citationBenchmark = -1;
			resolved_by = ResBy.NONE;
		}
		/**
		 * For each Scopus id of an imported article, metrics come from the RDB cluster when one
		 * exists and has values. Otherwise an ArticleMetrics record is fetched from the
		 * repository, and ids without a record are skipped. Maxima are kept across ids and across
		 * calls: an FWCI of 1.2 followed by 0.8 stays 1.2.
		 */
		private void resolveMetricValues(EdbArticle article) {
			for(Scopus.ScopusArticleId scopusid:article.getScopusArticleIds()) {
				if(Logistics.extrdbCluster != null) {
					ArticleMetrics.Values metrics = scopusid.getMetricValues();
					if(metrics != null) {
						if(fwci == -1 || fwci < metrics.v_fwci) fwci = metrics.v_fwci;
						if(citationBenchmark == -1 || citationBenchmark <= metrics.v_cb) {
							citationBenchmark = (int)metrics.v_cb;
						}
						continue;
					}
				}
				UTLF utlf = edb.egRepGet(ArticleMetrics.idHandler.createId(scopusid.getLocalId(1)));
				if(utlf == null) continue;
				ArticleMetrics metrics = new ArticleMetrics(utlf, null);
				if(metrics != null && metrics.isAvailable()) {
					if(fwci == -1 || fwci < metrics.v_fwci) fwci = metrics.v_fwci;
					if(citationBenchmark == -1 || citationBenchmark <= metrics.citationBenchmark.v_value) {
						citationBenchmark = (int)metrics.citationBenchmark.v_value;
					}
				}
			}
		}
	}
	
	/**
	 * 補助カラムの値を返す
	 * 
	 * @param xcn 補助カラム名
	 * @return 補助カラムの値
	 */
	@Override
	public Object getExtraColumnValue(String xcn) {
		// Passing no listener makes this call block until every requested value is resolved.
		return getExtraColumnValue(xcn, null);
	}

	/**
	 * 補助カラムの値を返す<br>
	 * Web of Science / Scopus の被引用回数等を扱う。
	 * 未解決の場合はnull、値が得られなかった場合は空文字列を返す。
	 * 
	 * @param xcn 補助カラム名
	 * @param lis 解決時に通知を受けるリスナ（nullなら解決まで待つ）
	 * @return 補助カラムの値
	 */
	@Override
	public Object getExtraColumnValue(String xcn,EdbPhantomListener lis) {
		// The name is normalized first; an invalid name, and any name not handled here, returns
		// null.
		xcn = normalizeXN(xcn);
		if(!TextUtility.textIsValid(xcn)) return null;
		switch (xcn) {
		case "article._tc_wos":
			final int tc = getTimesCitedOnWOS(lis);
			// Null only while resolution is pending, which happens with a listener or after a
			// failed run. An empty string means resolution finished without a value; otherwise the
			// boxed value is returned.
			if (wos_resolved_by == ResBy.NotYet) return null;
			if (tc == EV_NONE)
				return "";
			else
				return new Integer(tc);
		case "article._tc_scopus":
			final int tc_scopus = getTimesCitedOnScopus(lis);
			if (scopus_resolved_by == ResBy.NotYet) return null;
			if (tc_scopus == EV_NONE)
				return "";
			else
				return new Integer(tc_scopus);
		case "article._fwci_scopus":
			final double fwci_scopus = getFWCIOnScopus(lis);
			if (scopus_resolved_by == ResBy.NotYet) return null;
			// FWCI is compared with EV_NONE as a double; -1 is also the FWCI's unset value.
			if (fwci_scopus == EV_NONE)
				return "";
			else
				return new Double(fwci_scopus);
		case "article._citationbenchmark_scopus":
			final int cb = getCitationBenchmarkOnScopus(lis);
			if (scopus_resolved_by == ResBy.NotYet) return null;
			if (cb == EV_NONE)
				return "";
			else
				return new Integer(cb);
		default:
			return null;
		}
	}
	
	/**
	 * 補助カラムの表示色を返す
	 * 
	 * @param xcn 補助カラム名
	 * @return 参照先外部データベースの色、該当なしの場合はnull
	 */
	@Override
	public Color getExtraColumnColor(String xcn) {
		// Each column takes the colour of the external database it comes from: Web of Science for
		// the WOS count and Scopus for the three Scopus values.
		xcn = normalizeXN(xcn);
		if (!TextUtility.textIsValid(xcn)) {
			return null;
		}
		switch (xcn) {
		case "article._tc_wos":
			return new EdbExtDB_WebOfScience(getEDB()).getColor();
		case "article._tc_scopus":
		case "article._fwci_scopus":
		case "article._citationbenchmark_scopus":
			return new EdbExtDB_Scopus(getEDB()).getColor();
		default:
			return null;
		}
	}
	
	/**
	 * データに含まれる有効なLogisticsIDの集合を返す。
	 * 
	 * @return 当データに含まれるLogisticsIDの集合
	 */
	@Override
	public Set<Logistics.Id> getLogisticsIds() {
		// Starts from the superclass's ids and adds this article's valid single ids and all its
		// Scopus and researchmap ids. Each getter runs mapping() and its checks again.
		Set<Logistics.Id> set = super.getLogisticsIds();
		Logistics.Id id;
		if(Logistics.isValid(id=getWOS())) set.add(id);
		set.addAll(getScopusArticleIds());
		if(Logistics.isValid(id=getPMID())) set.add(id);
		if(Logistics.isValid(id=getDOI())) set.add(id);
		if(Logistics.isValid(id=getCRID())) set.add(id);
		if(Logistics.isValid(id=getNAID())) set.add(id);
		set.addAll(getResearchmapLocations());
		return set;
	}
}
