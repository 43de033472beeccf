package jp.ac.ixteria.edb.evalsheet;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * <p>
 * 2014年版教員業績報告書のアイテム
 * </p>
 * <p>
 * このクラスは抽象クラスである．継承して使用すること．各項目クラスは id (String), title (MLText),
 * fields (ItemField[4]) と (ESSection2014) コンストラクタを持つ．
 * 画面，計算，印刷は2005年版のアイテム(SectionItem2005)のものを使い，
 * データはUTLFの辞書(makeDict/parseDict)として保存される．
 * </p>
 */
abstract class SectionItem2014 extends SectionItem2005 {

	// UTLFの辞書のキー
	static final String KEY_EID = "EID", KEY_TEXT = "Text", KEY_KIND = "Kind", KEY_A = "A", KEY_B = "B", KEY_C = "C";

	/**
	 * The four fields hold the text, A (重要度), B (貢献度) and C (count or hours), in that order. A
	 * null entry marks a field the item lacks.
	 */
	SectionItem2014(ESSection2014 sec, ItemField[] fields) {
		super(sec, fields);
	}

	/**
	 * 種別を設定し，その値をAとする
	 */
	void setKind(CBItemObj kind) {
		// A takes the kind's value as a number. Choosing (2) of Education2, value "90", sets A to
		// 90.0.
		fieldKind_SelectedObject = kind;
		valueKind = kind.getID();
		valueA = TextUtility.textToReal(kind.getValue());
	}

	/////////////////////////////////////////
	// UTLF

	/**
	 * Returns null for an empty item. A value of 0 is not written.
	 */
	@Override
	public UDict makeDict() {
		// Callers must expect null, because an empty item writes no dictionary at all.
		if (isEmpty()) return null;
		UDict dict = new UDict();
		if (eidIsValid()) dict.putNodeObject(KEY_EID, new UInteger(valueEID.get()));
		if (textIsAvailable(valueText)) dict.putNodeObject(KEY_TEXT, new UString(valueText));
		if (TextUtility.textIsValid(valueKind)) dict.putNodeObject(KEY_KIND, new UString(valueKind));
		// Zero values are omitted, and parseDict keeps the current value for a missing key. A
		// stored 0 therefore reads back as whatever a fresh item holds.
		if (valueA != 0) dict.putNodeObject(KEY_A, new UReal(valueA));
		if (valueB != 0) dict.putNodeObject(KEY_B, new UReal(valueB));
		if (valueC != 0) dict.putNodeObject(KEY_C, new UReal(valueC));
		return dict;
	}

	/**
	 * Reads what makeDict wrote. Missing keys keep the defaults of a fresh item.
	 */
	void parseDict(UDict dict) {
		valueKind = dict.getText(KEY_KIND, valueKind);
		valueText = dict.getText(KEY_TEXT, valueText);
		// The MESSAGE_MUST_EDB text is never kept as entered text.
		if (MESSAGE_MUST_EDB.equals(valueText)) valueText = "";
		// A failed read stops at that key. Values already read stay, later keys keep their
		// defaults, and parsing goes on after the error is printed.
		try {
			valueEID = new EdbEID((int)dict.getInteger(KEY_EID, 0L));
			valueA = dict.getReal(KEY_A, valueA);
			valueB = dict.getReal(KEY_B, valueB);
			valueC = dict.getReal(KEY_C, valueC);
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		// Each item with a valid EID starts its own preload thread, so loading a sheet may start
		// many at once.
		if (eidIsValid()) new Thread(new Preload(getEDB(), valueEID)).start();
		// Text taken from EDB is kept only while a valid EID backs it.
		if (textIsDerivedFromEDB() && !eidIsValid()) valueText = "";
		// The kind's choice is what printing shows.
		if (fieldKindItems != null && TextUtility.textIsValid(valueKind)) {
			// Only the selection is restored. A keeps its stored value instead of being reset from
			// the kind, as setKind would do. Without a match the selection stays as it was, and
			// with duplicate IDs the last match wins.
			for (CBItemObj it : fieldKindItems) {
				if (it.getID().equals(valueKind)) fieldKind_SelectedObject = it;
			}
		}
		// Runs once all values are restored, so derived results use the stored A, B and C.
		recalculation();
	}

	/////////////////////////////////////////
	// 複製

	@Override
	public SectionItem2014 duplicate() {
		// The section must be an ESSection2014, or the cast throws.
		return duplicate((ESSection2014)getSection());
	}

	/////////////////////////////////////////
	// 追加項目のインポート

	@Override
	Collection<SectionItem2005> importSupplement(ESSection sec, UDict dict) {
		// Bridges the ESSection signature of SectionItem2005 to the ESSection2014 one below,
		// copying the result into a list of the base type.
		return new ArrayList<SectionItem2005>(importSupplement((ESSection2014)sec, dict));
	}
	Collection<SectionItem2014> importSupplement(ESSection2014 sec, UDict dict) {
		// No supplementary items by default. The items whose getSupplementImportable returns true
		// override this.
		return new ArrayList<SectionItem2014>();
	}

	/**
	 * 学内の役職一覧(UPath)のうち，委員会名と役職が選ばれたものから項目を作る．
	 * select は委員会名と役職を受け取り，項目のテキストにする役職名を返す(nullなら採らない)．
	 */
	interface PostSelector {
		String select(String committee, String post);
	}
	List<SectionItem2014> importPosts(ESSection2014 sec, UDict dict, UPath path, String committeeKey, PostSelector selector) {
		List<SectionItem2014> items = new ArrayList<>();
		int year = getThisYear();
		// Entries are read in order. A missing committee becomes "" so selectors can call indexOf
		// on it, while a missing post stays null and must be checked.
		for (UDict pdict : dict.getObjectList(UDict.class, path)) {
			UObject uo = pdict.getNodeObject(new UPath(committeeKey));
			String committee = uo != null ? uo.getText() : "";
			uo = pdict.getNodeObject(new UPath("POST"));
			String post = uo != null ? uo.getText() : null;
			String text = selector.select(committee, post);
			if (text == null) continue;
			// The item's class comes from the section, not from this item.
			SectionItem2014 item = sec.createItem();
			// The period is the fiscal year of getThisYear. For 2023 the text ends
			// "(2023年4月〜2024年3月)".
			item.valueText = text + " (" + year + "年4月〜" + (year + 1) + "年3月)";
			// B is set to 1, the contribution for a post held in the year.
			item.valueB = 1.0;
			item.recalculation();
			items.add(item);
		}
		return items;
	}

	/**
	 * REF が本人で，日付が処理中の年度(または暦年)にあるテーブル条件
	 */
	EdbTableCondition[] personalConditions(String xn, String dateXN, ESCommon.YearMode ym, EdbColumnCondition... more) {
		// Returns null when the server lacks the table, and callers pass that null on or combine
		// it. The person as REF comes first, then the extra conditions, then the date condition. A
		// null dateXN gives no date restriction, and ym is then unused.
		EdbTable ti = getEDB().getTable(xn);
		if (ti == null) return null;
		List<EdbColumnCondition> cons = new ArrayList<>();
		cons.add(EdbColumnCondition.createCondition(ti, "REF", getPersonEID()));
		for (EdbColumnCondition c : more) cons.add(c);
		if (dateXN != null) cons.add(createDateCondition(ti, dateXN, ym));
		// Always a single condition, so SocialContribution6 can take index 0.
		return new EdbTableCondition[] { new EdbTableCondition(ti, cons.toArray(new EdbColumnCondition[0])) };
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 共通の選択肢と説明

	static final String DESC_CONTRIBUTION021 = "貢献度を選択．<br><b>1.0</b>…単独，第1，主共同(第1を除いて2名以内)，<br><b>0.2</b>…その他．";
	static final String DESC_POST = "当該年度に就いた役職名，在職（年月〜年月）を記入";

	/**
	 * 研究費の合計額(万円)を評価点に換算する．段階は上から判定する．
	 */
	static double fundingPoint(double value) {
		// Bands are tested from the top, so a boundary belongs to the higher one. 5000 gives 500,
		// 2999 gives 200, 0.5 gives 100, and 0 or less gives 0.
		if (value >= 5000) return 500;
		if (value >= 3000) return 300;
		if (value >= 1000) return 200;
		if (value >= 300) return 150;
		if (value > 0) return 100;
		return 0;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	(1) 教育
	//

	static class Education1 extends SectionItem2014 {
		/**
		 * Ids repeat across sections (Research1 is also ①), so an id is unique only within its
		 * section.
		 */
		public static final String id = "①";
		public static final MLText title = new MLText("授業", "Lectures");
		public static final ItemField[] fields = {
			new ItemField("授業科目名", "当該年度に担当した授業科目名，年度を記入（授業時間割に記載されているもの）"),
			new ItemField(FieldType.FT_CH34, "学生の授業評価", "学生の授業評価を選択<span style=\"color:red;\">(教員入力時は3に固定)</span><dl><dt>4=授業が良かったと評価された教員のうち上位10%の者<dt>3=普通(4以外)</dl>", "(暫定固定)"),
			new ItemField(1.0, "貢献度", "1 (固定)"),
			new ItemField("授業時間数", "当該年度に担当した授業の合計時間数を記入（実際に担当した時間に限る）小数点以下を四捨五入", "時間"),
		};
		Education1(ESSection2014 sec) { super(sec, fields); }
		@Override boolean getSupplementImportable() { return true; }
		/**
		 * One item per "担当科目" entry, with text "『name』，year年度，term．".
		 */
		@Override
		Collection<SectionItem2014> importSupplement(ESSection2014 sec, UDict dict) {
			List<SectionItem2014> items = new ArrayList<>();
			// A missing subject name still gives 『』. A missing year or term is left out together
			// with its comma.
			for (UDict ldict : dict.getObjectList(UDict.class, "担当科目")) {
				Education1 item = new Education1(sec);
				String text = "『";
				UObject uo = ldict.getNodeObject(new UPath("Subject", "NAME"));
				if (uo != null) text += uo.getText();
				text += "』";
				if ((uo = ldict.getNodeObject(new UPath("開講年度"))) != null) text += "，" + uo.getText() + "年度";
				if ((uo = ldict.getNodeObject(new UPath("開講学期"))) != null) text += "，" + uo.getText();
				item.valueText = text + "．";
				items.add(item);
			}
			return items;
		}
		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("teaching");
			if (ti == null) return null;
			return new EdbTableCondition[] {new EdbTableCondition(ti, new EdbColumnCondition[] {
				EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
				EdbColumnCondition.createCondition(ti, "@.year", getThisYear())})};
		}
		@Override boolean itemSetEID() { return itemSetEID_teaching(); }
		@Override int itemGetDate() { return itemGetDateDatum("@.year"); }
		/**
		 * The evaluation by students is chosen by aggregators only.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			// Re-applied on every mouse entry, so the combo box follows EvalSheet.isAggregator as
			// it is at that moment.
			if (panel_valueA != null && panel_valueA.valueHolder instanceof JComboBox) panel_valueA.valueHolder.setEnabled(EvalSheet.isAggregator);
			super.mouseEntered(e);
		}
		/**
		 * The evaluation by students has a value from the start, so it makes no item non-empty.
		 */
		@Override
		boolean isEmpty() {
			// Text or an EID makes the item non-empty. Otherwise only the hours in C count, since
			// A is preset and B is fixed.
			if (itemFields[0] != null && (eidIsValid() || textIsAvailable(valueText))) return false;
			return valueC == 0;
		}
	}

	static class Education2 extends SectionItem2014 {
		public static final String id = "②";
		public static final MLText title = new MLText("学生の研究指導", "Supervision of Students");
		public static final ItemField[] fields = {
			new ItemField("学生名，テーマ", "当該年度に指導した学生の氏名，学年とテーマ，年度を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "1 (固定)"),
			null,
		};
		/**
		 * The first entry is the blank choice. The third string of each entry becomes A through
		 * setKind.
		 */
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "卒業研究指導", "30"),
			new CBItemObj("(2)", "修士または博士(前期)課程研究指導", "90"),
			new CBItemObj("(3)", "博士(後期)課程研究指導", "180"),
		};
		Education2(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override boolean getSupplementImportable() { return true; }
		/**
		 * One item per "指導学生" entry; the kind follows the student's course.
		 */
		@Override
		Collection<SectionItem2014> importSupplement(ESSection2014 sec, UDict dict) {
			List<SectionItem2014> items = new ArrayList<>();
			for (UDict student : dict.getObjectList(UDict.class, "指導学生")) {
				Education2 item = new Education2(sec);
				String text = "";
				UObject uo = student.getNodeObject(new UPath("氏名"));
				if (uo != null) text += uo.getText();
				// ○年生 is left to be replaced by the grade. The title falls back from 研究題目 to
				// 学位/論文題目, then to a placeholder.
				text += "，○年生";
				if ((uo = student.getNodeObject(new UPath("研究題目"))) != null) text += "，『" + uo.getText() + "』";
				else if ((uo = student.getNodeObject(new UPath("学位", "論文題目"))) != null) text += "，『" + uo.getText() + "』";
				else text += "，『(研究テーマを記入)』";
				item.valueText = text + "．";
				CBItemObj kind = null;
				uo = student.getNodeObject(new UPath("所属", "学生等区分"));
				if (uo != null) {
					String s = uo.getText();
					// Undergraduates get (1) and graduate students (2), raised to (3) when FACULTY
					// contains 博士課程 or 博士後期課程. A FACULTY with 博士前期課程 matches neither and stays
					// (2). Any other class leaves no kind.
					if (s.indexOf("学部学生") >= 0) kind = kindItems[1];
					else if (s.indexOf("大学院学生") >= 0) {
						kind = kindItems[2];
						uo = student.getNodeObject(new UPath("所属", "FACULTY"));
						if (uo != null && (uo.getText().indexOf("博士課程") >= 0 || uo.getText().indexOf("博士後期課程") >= 0)) kind = kindItems[3];
					}
				}
				if (kind != null) item.setKind(kind);
				// Runs for every imported student, with or without a kind.
				item.recalculation();
				items.add(item);
			}
			return items;
		}
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("thesis", "@.date", ESCommon.YearMode.FISCAL);
		}
		/**
		 * The text is the student's name and the title; the kind follows the degree.
		 */
		@Override
		boolean itemSetEID() {
			// Returns false when the tuple cannot be found, leaving the text untouched. Otherwise
			// the text is rebuilt as the name, ", " and the title.
			EdbTuple tuple = getEDB().getTuple(valueEID);
			if (tuple == null) return false;
			valueText = "";
			EdbTC tc;
			if ((tc = tuple.seek("@.name")) != null) valueText = tc.toString();
			if ((tc = tuple.seek("@.title")) != null) valueText += ", " + tc.toString();
			EdbDatum datum;
			// Only the first degree entry decides the kind. A degree EID not listed keeps the
			// current kind.
			if ((tc = tuple.seek("@.degree")) != null && (datum = tc.getFirstDatum()) != null) {
				switch (datum.eid().get()) {
				case 10501: setKind(kindItems[1]); break;
				case 10502: setKind(kindItems[2]); break;
				case 10503: case 10504: setKind(kindItems[3]); break;
				}
			}
			return true;
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	static class Education3 extends SectionItem2014 {
		public static final String id = "③";
		public static final MLText title = new MLText("教科書等作成", "Textbooks");
		public static final ItemField[] fields = {
			new ItemField("教科書等の名称", "当該年度に作成した教科書等の名称，出版社名，作成年月"),
			new ItemField(100.0, "重要度", "100 (固定)"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		Education3(ESSection2014 sec) { super(sec, fields); }
		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("article");
			if (ti == null) return null;
			// Restricts articles to one fixed kind and one category EID. The same category EID
			// filters prizes in Education4.
			return personalConditions("article", "@.date", ESCommon.YearMode.FISCAL,
				EdbColumnCondition.createCondition(ti, "@.kind", new EdbEID(10442)),
				EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147935)));
		}
		@Override boolean getPubMedImportable() { return true; }
		@Override boolean getCiNiiImportable() { return true; }
		@Override boolean textIsDerivedFromEDB() { return true; }
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	static class Education4 extends SectionItem2014 {
		public static final String id = "④";
		public static final MLText title = new MLText("教育賞等の受賞", "Prizes for Education");
		public static final ItemField[] fields = {
			new ItemField("受賞名", "受賞名，受賞年月"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "全国学会の教育賞及びそれ相当の賞", "300"),
			new CBItemObj("(2)", "地方学会の教育賞及びそれ相当の賞", "100"),
			new CBItemObj("(3)", "その他の賞", "30"),
		};
		Education4(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("prize");
			if (ti == null) return null;
			return personalConditions("prize", "@.date", ESCommon.YearMode.FISCAL,
				EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147935)));
		}
		@Override boolean textIsDerivedFromEDB() { return true; }
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	static class Education5 extends SectionItem2014 {
		public static final String id = "⑤";
		public static final MLText title = new MLText("FDプログラム企画・実施等", "Faculty Development");
		public static final ItemField[] fields = {
			new ItemField("プログラム名", "プログラム名，企画実施年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "全国レベルの企画・実施", "100"),
			new CBItemObj("(2)", "学内レベルの企画・実施", "50"),
			new CBItemObj("(3)", "部内レベルの企画・実施", "30"),
		};
		Education5(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
	}

	static class Education6 extends SectionItem2014 {
		public static final String id = "⑥";
		public static final MLText title = new MLText("その他の教育活動", "Other Educational Activities");
		public static final ItemField[] fields = {
			new ItemField("件名", "件名，年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "就職指導担当", "50"),
			new CBItemObj("(2)", "インターンシップ担当", "30"),
			new CBItemObj("(3)", "課外活動指導(3位入賞以上の場合)", "30"),
			new CBItemObj("(4)", "教育助成金等の獲得", "100"),
		};
		Education6(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("circleassist", "@.period", ESCommon.YearMode.FISCAL);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	(2) 研究
	//

	static class Research1 extends SectionItem2014 {
		public static final String id = "①";
		public static final MLText title = new MLText("受賞", "Prizes");
		public static final ItemField[] fields = {
			new ItemField("受賞名", "受賞名，受賞年月"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "国際学会賞及びそれ相当の賞", "500"),
			new CBItemObj("(2)", "全国学会賞及びそれ相当の賞", "300"),
			new CBItemObj("(3)", "国際学会奨励賞及びそれ相当の賞", "200"),
			new CBItemObj("(4)", "全国学会奨励賞及びそれ相当の賞", "100"),
			new CBItemObj("(5)", "その他の賞", "50"),
		};
		Research1(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("prize", "@.date", ESCommon.YearMode.FISCAL);
		}
		@Override boolean textIsDerivedFromEDB() { return true; }
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	/**
	 * 論文．暦年の業績を対象とし，掲載誌のISSNの情報(SNIP等)を示す．
	 */
	static class Research2 extends SectionItem2014 {
		public static final String id = "②";
		public static final MLText title = new MLText("論文・作品", "Papers, Works");
		public static final ItemField[] fields = {
			new ItemField("論文・作品名", "EDBの論文情報を選択（暦年の業績）"),
			new ItemField("重要度", "種別を選択．学術雑誌の指標（SNIP）と国際言語論文の考え方は「留意点と用語」を参照"),
			new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…単著者，第1著者，責任著者，主共著者(第1著者を除いた2名以内)，<br><b>0.2</b>…その他．"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "国際超級の論文・作品(SNIPが上位の学術雑誌及びそれ相当のもの)", "500"),
			new CBItemObj("(2)", "国際上級の論文(SNIPを持つ学術雑誌の国際言語論文)・作品", "150"),
			new CBItemObj("(3)", "国際級の論文(その他の国際言語論文)・作品", "70"),
			new CBItemObj("(4)", "国内級の論文(国内発行和文誌)・作品", "50"),
			new CBItemObj("(5)", "その他の論文・作品(レフェリーがいない論文等)", "5"),
		};
		Research2(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			// Papers count by calendar year, unlike the fiscal-year items around them.
			return personalConditions("article", "@.date", ESCommon.YearMode.CIVIL);
		}
		@Override boolean getPubMedImportable() { return true; }
		@Override boolean getCiNiiImportable() { return true; }
		@Override boolean textIsDerivedFromEDB() { return true; }
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
		ISSNInfoPanel issnInfoPanel;
		/**
		 * Added when the GUI is built. itemShow does nothing until then.
		 */
		@Override protected void itemMakeGUI() { panel.add(0, 7, 1, 3, issnInfoPanel = new ISSNInfoPanel(getEvalSheet(), new EdbExtDB_ISSN(getEDB())), 18); }
		@Override protected void itemShow() { if (issnInfoPanel != null) issnInfoPanel.show(eid()); }
	}

	static class Research3 extends SectionItem2014 {
		public static final String id = "③";
		public static final MLText title = new MLText("学会発表等", "Conference Presentations");
		public static final ItemField[] fields = {
			new ItemField("学会名", "EDBの講演情報を選択（年度の業績）"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "国際学会招待発表", "100"),
			new CBItemObj("(2)", "全国学会招待発表または外国シンポジウム招待発表", "50"),
			new CBItemObj("(3)", "国際学会自主発表または国内シンポジウム招待発表", "10"),
			new CBItemObj("(4)", "全国学会自主発表", "5"),
			new CBItemObj("(5)", "その他", "2"),
		};
		Research3(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("article", "@.date", ESCommon.YearMode.FISCAL);
		}
		@Override boolean getPubMedImportable() { return true; }
		@Override boolean getCiNiiImportable() { return true; }
		@Override boolean textIsDerivedFromEDB() { return true; }
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	static class Research4 extends SectionItem2014 {
		public static final String id = "④";
		public static final MLText title = new MLText("著作等", "Books");
		public static final ItemField[] fields = {
			new ItemField("著作名", "著作，作品名，発表年月"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "英文海外出版及びそれ相当の著作", "300"),
			new CBItemObj("(2)", "英文国内出版及びそれ相当の著作", "200"),
			new CBItemObj("(3)", "和文国内出版及びそれ相当の著作", "100"),
			new CBItemObj("(4)", "その他(自費出版など)", "10"),
		};
		Research4(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("article");
			if (ti == null) return null;
			return personalConditions("article", "@.date", ESCommon.YearMode.FISCAL,
				EdbColumnCondition.createCondition(ti, "@.kind", new EdbEID(EdbArticle.EID_KIND_Book)));
		}
		@Override boolean getPubMedImportable() { return true; }
		@Override boolean getCiNiiImportable() { return true; }
		@Override boolean textIsDerivedFromEDB() { return true; }
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	static class Research5 extends SectionItem2014 {
		public static final String id = "⑤";
		public static final MLText title = new MLText("特許・職務発明", "Patents");
		public static final ItemField[] fields = {
			new ItemField("件名", "特許・職務発明の件名，年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField("貢献度", "単独発明者の場合には1.0，共同発明者の場合には「発明者の持ち分比率」を小数点以下第1位まで記入．"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "大学帰属特許登録", "100"),
			new CBItemObj("(2)", "大学帰属特許出願", "20"),
			new CBItemObj("(3)", "職務発明", "5"),
		};
		Research5(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			// There is no date condition, so every patent of the person is offered whatever its
			// year.
			return personalConditions("patent", null, null);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	/**
	 * 外部資金．セクションの集計値は，アイテムの合計額から評価点に換算される．
	 */
	static class Research6 extends SectionItem2014 {
		public static final String id = "⑥";
		public static final MLText title = new MLText("科学研究費補助金等の外部資金", "Research Grants");
		public static final ItemField[] fields = {
			new ItemField("研究費名", "獲得した外部資金名，獲得年月を記入"),
			new ItemField("研究費", "研究費の額を記入", "万円"),
			new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…研究代表者，主研究分担者(研究代表者を除いて2名以内)，<br><b>0.2</b>…その他．"),
			null,
		};
		Research6(ESSection2014 sec) { super(sec, fields); }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("researchactivity", "@.period", ESCommon.YearMode.FISCAL);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
		/**
		 * As the class comment says, the section's sum goes through fundingPoint. A total of 1100
		 * gives 200. Research7 uses the same bands.
		 */
		@Override double total_conversion(double value) { return fundingPoint(value); }
	}

	static class Research7 extends SectionItem2014 {
		public static final String id = "⑦";
		public static final MLText title = new MLText("共同研究・受託研究・寄付金", "Joint Research, Contract Research, Donations");
		public static final ItemField[] fields = {
			new ItemField("研究名", "共同研究・受託研究の相手先と研究題目，寄付金名，受入年月を記入"),
			new ItemField("研究費", "受け入れた額を記入", "万円"),
			new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…研究代表者，主研究分担者(研究代表者を除いて2名以内)，<br><b>0.2</b>…その他．"),
			null,
		};
		Research7(ESSection2014 sec) { super(sec, fields); }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("collaboration", "@.period", ESCommon.YearMode.FISCAL);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
		@Override double total_conversion(double value) { return fundingPoint(value); }
	}

	static class Research8 extends SectionItem2014 {
		public static final String id = "⑧";
		public static final MLText title = new MLText("その他の研究活動", "Other Research Activities");
		public static final ItemField[] fields = {
			new ItemField("件名", "学術雑誌の編集委員，論文の査読などの件名，年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "1 (固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "国際学術雑誌の編集委員", "50"),
			new CBItemObj("(2)", "国内学術雑誌の編集委員", "20"),
			new CBItemObj("(3)", "論文の査読", "5"),
		};
		Research8(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	(3) 社会貢献
	//

	static class SocialContribution1 extends SectionItem2014 {
		public static final String id = "①";
		public static final MLText title = new MLText("受賞 (国際交流や社会貢献に関する賞)", "Prizes for Social Contribution");
		public static final ItemField[] fields = {
			new ItemField("受賞名", "受賞名，受賞年月"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "国際賞及びそれ相当の賞", "300"),
			new CBItemObj("(2)", "全国賞及びそれ相当の賞", "200"),
			new CBItemObj("(3)", "国際奨励賞及びそれ相当の賞", "150"),
			new CBItemObj("(4)", "全国奨励賞及びそれ相当の賞", "100"),
			new CBItemObj("(5)", "その他の賞", "50"),
		};
		SocialContribution1(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("prize");
			if (ti == null) return null;
			return personalConditions("prize", "@.date", ESCommon.YearMode.FISCAL,
				EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147937)));
		}
		@Override boolean textIsDerivedFromEDB() { return true; }
		@Override int itemGetDate() { return itemGetDateDatum("@.date"); }
	}

	static class SocialContribution2 extends SectionItem2014 {
		public static final String id = "②";
		public static final MLText title = new MLText("学会活動等", "Academic Societies");
		public static final ItemField[] fields = {
			new ItemField("学会名", "当該年度に就いた学会名・役職名，在職（年月〜年月）を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "国際学会会長", "300"),
			new CBItemObj("(2)", "国際学会役員", "150"),
			new CBItemObj("(3)", "全国学会会長", "200"),
			new CBItemObj("(4)", "全国学会役員", "100"),
			new CBItemObj("(5)", "全国学会支部長及び全国学会支部役員", "50"),
		};
		SocialContribution2(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("academicsocietyactivity", "@.post.period", ESCommon.YearMode.FISCAL);
		}
	}

	static class SocialContribution3 extends SectionItem2014 {
		public static final String id = "③";
		public static final MLText title = new MLText("国，地方公共団体等の委員等", "Committees of Governments");
		public static final ItemField[] fields = {
			new ItemField("委員名", "当該年度に就いた委員名，在職（年月〜年月）を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "国の委員", "50"),
			new CBItemObj("(2)", "県の委員及び市の委員", "10"),
			new CBItemObj("(3)", "その他の委員", "5"),
		};
		SocialContribution3(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("socialactivity", "@.post.period", ESCommon.YearMode.FISCAL);
		}
	}

	static class SocialContribution4 extends SectionItem2014 {
		public static final String id = "④";
		public static final MLText title = new MLText("マスメディア", "Mass Media");
		public static final ItemField[] fields = {
			new ItemField("報道内容", "報道内容を簡潔に記入，報道年月も記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "全国的規模で報道", "50"),
			new CBItemObj("(2)", "都道府県規模等で報道", "10"),
		};
		SocialContribution4(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("report", "@.date", ESCommon.YearMode.FISCAL);
		}
	}

	static class SocialContribution5 extends SectionItem2014 {
		public static final String id = "⑤";
		public static final MLText title = new MLText("一般市民向けの講演等", "Public Lectures");
		public static final ItemField[] fields = {
			new ItemField("講演等名", "講演等名，講演年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "全国的規模の講演", "50"),
			new CBItemObj("(2)", "都道府県規模等の講演", "10"),
		};
		SocialContribution5(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = getEDB().getTable("dispatchlecturer");
			if (ti == null) return null;
			return personalConditions("dispatchlecturer", "@.period", ESCommon.YearMode.FISCAL,
				EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147937)));
		}
	}

	static class SocialContribution6 extends SectionItem2014 {
		public static final String id = "⑥";
		public static final MLText title = new MLText("技術支援・産業支援・地域支援", "Technical, Industrial and Regional Support");
		public static final ItemField[] fields = {
			new ItemField("支援内容", "支援内容を簡潔に記入，支援年月も記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "全国的規模等の支援", "50"),
			new CBItemObj("(2)", "都道府県規模等の支援", "10"),
		};
		SocialContribution6(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTableCondition[] c1 = personalConditions("support", "@.period", ESCommon.YearMode.FISCAL);
			EdbTableCondition[] c2 = personalConditions("consultation", "@.period", ESCommon.YearMode.FISCAL);
			// Either table may be missing. Both missing gives null, and both present gives one
			// condition per table.
			if (c1 == null) return c2;
			if (c2 == null) return c1;
			return new EdbTableCondition[] {c1[0], c2[0]};
		}
	}

	static class SocialContribution7 extends SectionItem2014 {
		public static final String id = "⑦";
		public static final MLText title = new MLText("国際交流", "International Exchange");
		public static final ItemField[] fields = {
			new ItemField("件名", "国際交流の件名，相手先，年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(FieldType.FT_CH021, "貢献度", DESC_CONTRIBUTION021),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "大学間・部局間の交流協定の締結", "100"),
			new CBItemObj("(2)", "国際交流のコーディネータ", "50"),
			new CBItemObj("(3)", "留学生・外国人研究者の受入れ，学生の派遣の担当", "30"),
		};
		SocialContribution7(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
	}

	static class SocialContribution8 extends SectionItem2014 {
		public static final String id = "⑧";
		public static final MLText title = new MLText("公開講座・オープンキャンパス等", "Extension Courses, Open Campus");
		public static final ItemField[] fields = {
			new ItemField("件名", "公開講座・オープンキャンパス等の名称，年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "1 (固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "公開講座の企画・実施", "30"),
			new CBItemObj("(2)", "オープンキャンパスの担当", "30"),
			new CBItemObj("(3)", "高校生の体験授業の担当", "30"),
		};
		SocialContribution8(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("opencampus", "@.period", ESCommon.YearMode.FISCAL);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
	}

	static class SocialContribution9 extends SectionItem2014 {
		public static final String id = "⑨";
		public static final MLText title = new MLText("出張講義・高大連携", "Lectures at High Schools");
		public static final ItemField[] fields = {
			new ItemField("件名", "出張講義等の名称，相手先，年月を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "1 (固定)"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "出張講義", "20"),
			new CBItemObj("(2)", "高大連携事業の企画・実施", "30"),
		};
		SocialContribution9(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("dispatchlecturer", "@.period", ESCommon.YearMode.FISCAL);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	(4) 組織運営
	//

	/**
	 * 役職歴(posthistory)の当該年度の役職．post はその役職名の正規表現．
	 */
	abstract static class ManagementPost extends SectionItem2014 {
		ManagementPost(ESSection2014 sec, ItemField[] fields) { super(sec, fields); }
		String postPattern() { return null; }
		@Override
		EdbTableCondition[] getTableConditions() {
			// Without a pattern the item offers nothing from posthistory. Management1, 4, 5 and 6
			// keep the null pattern and get their items from importSupplement.
			if (postPattern() == null) return null;
			EdbTable ti = getEDB().getTable("posthistory");
			if (ti == null) return null;
			return personalConditions("posthistory", "@.period", ESCommon.YearMode.FISCAL,
				EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147940)),
				EdbColumnCondition.createRegexCondition(ti, "@.post", postPattern()));
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
	}

	static class Management1 extends ManagementPost {
		public static final String id = "①";
		public static final MLText title = new MLText("管理職手当の支給されていないセンター長等", "Directors of Centers");
		public static final ItemField[] fields = {
			new ItemField("役職名", DESC_POST),
			new ItemField(200, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management1(ESSection2014 sec) { super(sec, fields); }
		@Override boolean getSupplementImportable() { return true; }
		@Override
		Collection<SectionItem2014> importSupplement(ESSection2014 sec, UDict dict) {
			// Every entry under 4-1 becomes an item named by its TITLE, whatever the post.
			return importPosts(sec, dict, new UPath("4-1"), "TITLE", (committee, post) -> committee);
		}
	}

	static class Management2 extends ManagementPost {
		public static final String id = "②";
		public static final MLText title = new MLText("学生生活支援室長・就職支援室長・学生相談室長", "Heads of Student Support Offices");
		public static final ItemField[] fields = {
			new ItemField("役職名", DESC_POST),
			new ItemField(150, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management2(ESSection2014 sec) { super(sec, fields); }
		@Override String postPattern() { return "室長"; }
	}

	static class Management3 extends ManagementPost {
		public static final String id = "③";
		public static final MLText title = new MLText("学生相談担当", "Student Counseling");
		public static final ItemField[] fields = {
			new ItemField("役職名", DESC_POST),
			new ItemField(100, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management3(ESSection2014 sec) { super(sec, fields); }
		@Override String postPattern() { return "学生"; }
	}

	static class Management4 extends ManagementPost {
		public static final String id = "④";
		public static final MLText title = new MLText("推進室長等", "Heads of Promotion Offices");
		public static final ItemField[] fields = {
			new ItemField("役職名", DESC_POST),
			new ItemField(150, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management4(ESSection2014 sec) { super(sec, fields); }
		@Override boolean getSupplementImportable() { return true; }
		@Override
		Collection<SectionItem2014> importSupplement(ESSection2014 sec, UDict dict) {
			return importPosts(sec, dict, new UPath("4-56"), "COMMITTEE",
				(committee, post) -> post != null && committee.indexOf("推進室") >= 0 && post.equals("室長") ? committee + " (" + post + ")" : null);
		}
	}

	static class Management5 extends ManagementPost {
		public static final String id = "⑤";
		public static final MLText title = new MLText("全学委員会等の委員長及び副委員長", "Chairs of University Committees");
		public static final ItemField[] fields = {
			new ItemField("役職名", "当該年度に就いた全学委員会等の委員長・副委員長，在職（年月〜年月）を記入"),
			new ItemField(100, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management5(ESSection2014 sec) { super(sec, fields); }
		@Override boolean getSupplementImportable() { return true; }
		@Override
		Collection<SectionItem2014> importSupplement(ESSection2014 sec, UDict dict) {
			return importPosts(sec, dict, new UPath("4-56"), "COMMITTEE",
				(committee, post) -> post != null && (post.equals("委員長") || post.equals("副委員長")) ? committee + " (" + post + ")" : null);
		}
	}

	static class Management6 extends ManagementPost {
		public static final String id = "⑥";
		public static final MLText title = new MLText("全学委員会等の委員", "Members of University Committees");
		public static final ItemField[] fields = {
			new ItemField("役職名", "当該年度に就いた全学委員会等の委員，在職（年月〜年月）を記入"),
			new ItemField(70, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management6(ESSection2014 sec) { super(sec, fields); }
		@Override boolean getSupplementImportable() { return true; }
		/**
		 * Posts of the chairs and of the heads of promotion offices belong to ④ and ⑤.
		 */
		@Override
		Collection<SectionItem2014> importSupplement(ESSection2014 sec, UDict dict) {
			return importPosts(sec, dict, new UPath("4-56"), "COMMITTEE", (committee, post) -> {
				// These two tests must match the selectors of ④ and ⑤, or a post would be counted
				// twice or dropped.
				if (post != null && (post.equals("委員長") || post.equals("副委員長"))) return null;
				if (post != null && committee.indexOf("推進室") >= 0 && post.equals("室長")) return null;
				// When textIsValid rejects the post, it is shown as 委員.
				return committee + " (" + (TextUtility.textIsValid(post) ? post : "委員") + ")";
			});
		}
	}

	static class Management7 extends ManagementPost {
		public static final String id = "⑦";
		public static final MLText title = new MLText("入試問題作成委員責任者", "Chiefs of Entrance Examination Setters");
		public static final ItemField[] fields = {
			new ItemField("役職名", DESC_POST),
			new ItemField(150, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management7(ESSection2014 sec) { super(sec, fields); }
		@Override String postPattern() { return "入.*試.*責任者"; }
	}

	static class Management8 extends ManagementPost {
		public static final String id = "⑧";
		public static final MLText title = new MLText("入試問題作成委員", "Entrance Examination Setters");
		public static final ItemField[] fields = {
			new ItemField("役職名", DESC_POST),
			new ItemField(100, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null,
		};
		Management8(ESSection2014 sec) { super(sec, fields); }
		@Override String postPattern() { return "入.*試"; }
	}

	static class Management9 extends SectionItem2014 {
		public static final String id = "⑨";
		public static final MLText title = new MLText("管理運営上置くこととされている有資格者等", "Qualified Persons for University Management");
		public static final ItemField[] fields = {
			new ItemField("業務名", "業務の名称を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "当該年度に業務を担当した場合に該当．"),
			null,
		};
		static final CBItemObj[] kindItems = {
			new CBItemObj("", "", ""),
			new CBItemObj("(1)", "放射線取扱主任者", "100"),
			new CBItemObj("(2)", "作業環境測定士", "100"),
			new CBItemObj("(3)", "エックス線作業主任者", "100"),
			new CBItemObj("(4)", "衛生管理者", "100"),
			new CBItemObj("(5)", "危険物取扱者", "100"),
			new CBItemObj("(6)", "産業医", "100"),
			new CBItemObj("(7)", "その他の有資格者", "80"),
		};
		Management9(ESSection2014 sec) { super(sec, fields); fieldKindItems = kindItems; }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	(5) 支援業務
	//

	static class Support1 extends SectionItem2014 {
		public static final String id = "①";
		public static final MLText title = new MLText("全学的支援業務", "University-wide Support");
		public static final ItemField[] fields = {
			new ItemField("支援業務", "別紙「全学的支援業務分類表」を参照し，支援業務を記入"),
			new ItemField(5, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH081, "貢献度", "貢献度を選択．<br><b>1.0</b>…主支援業務者，<br><b>0.8</b>…その他．"),
			new ItemField("件数", "支援業務の件数を記入．", "件"),
		};
		Support1(ESSection2014 sec) { super(sec, fields); }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("support", "@.period", ESCommon.YearMode.FISCAL);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
	}

	static class Support2 extends SectionItem2014 {
		public static final String id = "②";
		public static final MLText title = new MLText("部局における支援業務", "Support in Departments");
		public static final ItemField[] fields = {
			new ItemField("支援業務", "部局における支援業務を記入"),
			new ItemField(3, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH081, "貢献度", "貢献度を選択．<br><b>1.0</b>…主支援業務者，<br><b>0.8</b>…その他．"),
			new ItemField("件数", "支援業務の件数を記入．", "件"),
		};
		Support2(ESSection2014 sec) { super(sec, fields); }
	}

	static class Support3 extends SectionItem2014 {
		public static final String id = "③";
		public static final MLText title = new MLText("技術相談・分析支援", "Technical Consultation, Analyses");
		public static final ItemField[] fields = {
			new ItemField("相談・支援の内容", "技術相談・分析支援の内容を記入"),
			new ItemField(5, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH081, "貢献度", "貢献度を選択．<br><b>1.0</b>…主担当者，<br><b>0.8</b>…その他．"),
			new ItemField("件数", "相談・支援の件数を記入．", "件"),
		};
		Support3(ESSection2014 sec) { super(sec, fields); }
		@Override
		EdbTableCondition[] getTableConditions() {
			return personalConditions("consultation", "@.period", ESCommon.YearMode.FISCAL);
		}
		@Override int itemGetDate() { return itemGetDateDatum("@.period"); }
	}

	static class Support4 extends SectionItem2014 {
		public static final String id = "④";
		public static final MLText title = new MLText("共同利用機器・施設の管理運用", "Management of Shared Facilities");
		public static final ItemField[] fields = {
			new ItemField("機器・施設名", "管理運用した機器・施設の名称を記入"),
			new ItemField(5, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH081, "貢献度", "貢献度を選択．<br><b>1.0</b>…管理責任者，<br><b>0.8</b>…その他．"),
			new ItemField("利用件数", "当該年度の利用件数を記入．", "件"),
		};
		Support4(ESSection2014 sec) { super(sec, fields); }
	}

	static class Support5 extends SectionItem2014 {
		public static final String id = "⑤";
		public static final MLText title = new MLText("安全衛生・環境保全業務", "Safety, Health and Environment");
		public static final ItemField[] fields = {
			new ItemField("業務名", "安全衛生・環境保全にかかる業務の名称を記入"),
			new ItemField(5, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH081, "貢献度", "貢献度を選択．<br><b>1.0</b>…主担当者，<br><b>0.8</b>…その他．"),
			new ItemField("件数", "業務の件数を記入．", "件"),
		};
		Support5(ESSection2014 sec) { super(sec, fields); }
	}

	static class Support6 extends SectionItem2014 {
		public static final String id = "⑥";
		public static final MLText title = new MLText("その他の支援業務", "Other Support");
		public static final ItemField[] fields = {
			new ItemField("支援業務", "その他の支援業務を記入"),
			new ItemField(3, "重要度", "(固定)"),
			new ItemField(FieldType.FT_CH081, "貢献度", "貢献度を選択．<br><b>1.0</b>…主支援業務者，<br><b>0.8</b>…その他．"),
			new ItemField("件数", "支援業務の件数を記入．", "件"),
		};
		Support6(ESSection2014 sec) { super(sec, fields); }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	(6) 診療活動
	//

	/**
	 * 本学の病院における診療活動及び医療支援．重要度は医師の区分，Cは時間数．
	 */
	static final CBItemObj[] diagnosisKindItems = {
		new CBItemObj("", "", ""),
		new CBItemObj("(1)", "非専門医", "3.0"),
		new CBItemObj("(2)", "専門医・認定医(5年以上)", "3.5"),
		new CBItemObj("(3)", "専門医(8年以上)", "4.0"),
		new CBItemObj("(4)", "指導医(11年以上)", "4.5"),
		new CBItemObj("(5)", "先進医療の実施", "5.0"),
	};

	static class Diagnosis1_1 extends SectionItem2014 {
		public static final String id = "①-1";
		public static final MLText title = new MLText("本学の病院における診療活動(外来診療)", "Outpatient Care");
		public static final ItemField[] fields = {
			new ItemField("診療科", "外来診療を行った診療科を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			new ItemField("時間数", "当該年度の外来診療の時間数を記入", "時間"),
		};
		/**
		 * The three ① items share one kind table. A is the kind's value, from 3.0 to 5.0, and C
		 * holds the hours.
		 */
		Diagnosis1_1(ESSection2014 sec) { super(sec, fields); fieldKindItems = diagnosisKindItems; }
	}

	static class Diagnosis1_2 extends SectionItem2014 {
		public static final String id = "①-2";
		public static final MLText title = new MLText("本学の病院における診療活動(病棟診察・手術)", "Ward Care and Surgery");
		public static final ItemField[] fields = {
			new ItemField("診療科", "病棟診察・手術を行った診療科を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			new ItemField("時間数", "当該年度の病棟診察・手術の時間数を記入", "時間"),
		};
		Diagnosis1_2(ESSection2014 sec) { super(sec, fields); fieldKindItems = diagnosisKindItems; }
	}

	static class Diagnosis1_3 extends SectionItem2014 {
		public static final String id = "①-3";
		public static final MLText title = new MLText("本学の病院における医療支援(検査・先進医療等)", "Medical Support");
		public static final ItemField[] fields = {
			new ItemField("診療科・業務", "検査及び医療支援，先進医療を行った診療科・業務を記入"),
			new ItemField("重要度", "種別を選択"),
			new ItemField(1.0, "貢献度", "(固定)"),
			new ItemField("時間数", "当該年度の検査及び医療支援，先進医療の時間数を記入", "時間"),
		};
		Diagnosis1_3(ESSection2014 sec) { super(sec, fields); fieldKindItems = diagnosisKindItems; }
	}

	static class Diagnosis2 extends SectionItem2014 {
		public static final String id = "②";
		public static final MLText title = new MLText("臨床心理相談室における心理相談", "Psychological Counseling");
		public static final ItemField[] fields = {
			null,
			new ItemField(3.0, "重要度", "(固定)"),
			new ItemField(1.0, "貢献度", "(固定)"),
			new ItemField("時間数", "当該年度の合計相談時間数を記入", "時間"),
		};
		Diagnosis2(ESSection2014 sec) { super(sec, fields); }
	}

	static class Diagnosis3 extends SectionItem2014 {
		public static final String id = "③";
		public static final MLText title = new MLText("卒後臨床研修指導", "Postgraduate Clinical Training");
		public static final ItemField[] fields = {
			null,
			new ItemField(90.0, "重要度", "(固定)"),
			new ItemField(1.0, "貢献度", "(固定) ただし，研修医1人につき主たる指導医は2名以内．"),
			new ItemField("研修医数", "指導した研修医人数を記入．", "人"),
		};
		Diagnosis3(ESSection2014 sec) { super(sec, fields); }
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	(A) 補足
	//

	static class SupplementA extends SectionItem2014 {
		public static final String id = "○";
		public static final MLText title = new MLText("補足", "Supplement");
		public static final ItemField[] fields = {
			new ItemField(FieldType.FT_TEXTAREA, "内容", "各評価項目の記入欄に記入できない事項を記入．"),
			null, null, null,
		};
		SupplementA(ESSection2014 sec) { super(sec, fields); }
	}
}
