package jp.ac.ixteria.edb.evalsheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;

/**
 * Base for the 2005 evaluation-sheet items: each subclass fixes an id, a title and a field table,
 * and either queries posthistory or imports from a supplement dictionary.
 */
abstract class SectionItem2005 extends SectionItem {

	private enum FieldType {
		FT_TEXT,
		FT_TEXTAREA,
		FT_CH021,
		FT_CH1,
		FT_CH081,
		FT_CH234,
		FT_CH34
	}

	static class ItemField {
		/**
		 * Every constructor overwrites this, so the default only matters if a constructor that
		 * skips it is added.
		 */
		FieldType type = FieldType.FT_TEXT;
		String title;
		String description;
		String postfix;
		double defValue;

		ItemField (final FieldType ft, final String t, final String d, final String pos) {
			this.type = ft;
			this.title = t;
			this.description = d;
			this.postfix = pos;
		}

		ItemField (final String t, final String d, final String pos) {
			this(FieldType.FT_TEXT, t, d, pos);
		}

		ItemField (final String t, final String d) {
			this(FieldType.FT_TEXT, t, d, null);
		}

		/**
		 * Used for the fixed 重要度 rows, which store their number in defValue and leave postfix
		 * null.
		 */
		ItemField (final double v, final String t, final String d) {
			this(FieldType.FT_TEXT, t, d, null);
			this.defValue = v;
		}

		ItemField(final FieldType ft, final String t, final String d) {
			this(ft, t, d, null);
		}

	}

	/**
	 * An imported item fills both values before recalculation(); a fresh item starts at an empty
	 * text and 0.0.
	 */
	String valueText = "";
	double valueB = 0.0;

	static class Management1 extends SectionItem2005 {
		public static final String id = "①";
		public static final String title = "管理職手当の支給されていないセンター長等";

		/**
		 * Every field table here lists 役職名, 重要度 and 貢献度 in that order and ends with a null entry;
		 * keep the null last when adding rows.
		 */
		public static final ItemField[] fields = {
				new ItemField("役職名", "当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(200, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null};

		Management1(final ESSection2005 sec) {
			super(sec, fields);
		}

		@Override
		boolean getSupplementImportable() {
			return true;
		}

		@Override
		Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
			final List<SectionItem2005> items = new ArrayList<SectionItem2005>();
			// Each dictionary under 4-1 becomes one item; a missing TITLE leaves the name empty
			// but the item is still added.
			for (final UDict pdict : dict.getObjectList(UDict.class, new UPath("4-1"))) {
				String text = "";
				final SectionItem2005.Management1 item = new SectionItem2005.Management1(sec);

				UObject nodeObj = pdict.getNodeObject(new UPath("TITLE"));
				if (null != nodeObj) text += nodeObj.getText();
				int year = this.getThisYear();
				// The span is one fiscal year, April to the next March; for year 2005 this gives "
				// (2005年4月〜2006年3月)".
				item.valueText = text + " (" + year + "年4月〜" + (year+1) + "年3月)";
				item.valueB = 1.0;
				item.recalculation();

				items.add(item);
			}
			return items;
		}

		@Override
		EdbTableCondition[] getTableConditions() {
			return null;
		}

		@Override
		boolean itemSetEID() {
			return this.itemSetEID_posthistory();
		}

		@Override
		int itemGetDate() {
			return this.itemGetDateDatum("@.period");
		}

	}

	static class Management2 extends SectionItem2005 {
		public static final String id = "②";
		public static final String title = "学生生活支援室長・就職支援室長・学生相談室長";

		public static final ItemField[] fields = {
				new ItemField("役職名", "当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(150, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null};

		Management2(final ESSection2005 sec) {
			super(sec, fields);
		}

		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = this.getEDB().getTable("posthistory");
			// All four conditions apply together: this person, the category EID, a post matching
			// 室長, and a period in the fiscal year.
			return new EdbTableCondition[] { new EdbTableCondition(ti, new EdbColumnCondition[] {
					EdbColumnCondition.createCondition(ti, "REF", this.getPersonEID()),
					EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147940)),
					EdbColumnCondition.createRegexCondition(ti, "@.post", "室長"),
					this.createDateCondition(ti, "@.period", ESCommon.YearMode.FISCAL),
			})};
		}

		@Override
		boolean itemSetEID() {
			return this.itemSetEID_posthistory();
		}

		@Override
		int itemGetDate() {
			return this.itemGetDateDatum("@.period");
		}

	}

	static class Management3 extends SectionItem2005 {
		public static final String id = "③";
		public static final String title = "学生相談担当";

		public static final ItemField[] fields = {
				new ItemField("役職名", "当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(100, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null};

		Management3(final ESSection2005 sec) {
			super(sec, fields);
		}

		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = this.getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti, new EdbColumnCondition[] {
					EdbColumnCondition.createCondition(ti, "REF", this.getPersonEID()),
					EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147940)),
					EdbColumnCondition.createRegexCondition(ti, "@.post", "学生"),
					this.createDateCondition(ti, "@.period", ESCommon.YearMode.FISCAL),
			})};
		}

		@Override
		boolean itemSetEID() {
			return this.itemSetEID_posthistory();
		}

		@Override
		int itemGetDate() {
			return this.itemGetDateDatum("@.period");
		}

	}

	static class Management4 extends SectionItem2005 {
		public static final String id = "④";
		public static final String title = "教育推進室長，学生支援推進室長，地域連係推進室長，国際連携推進室長，情報化推進室長";

		public static final ItemField[] fields = {
				new ItemField("役職名", "当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(150, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null};

		Management4(final ESSection2005 sec) {
			super(sec, fields);
		}

		@Override
		boolean getSupplementImportable() {
			return true;
		}

		@Override
		Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
			final List<SectionItem2005> items = new ArrayList<SectionItem2005>();
			// Items ④, ⑤ and ⑥ all read the same 4-56 list and split it by POST and COMMITTEE, so
			// changing one filter can drop an entry or count it twice.
			for (final UDict pdict : dict.getObjectList(UDict.class, new UPath("4-56"))) {
				String text = "";
				final SectionItem2005.Management4 item = new SectionItem2005.Management4(sec);

				String cname = "";
				UObject nodeObj = pdict.getNodeObject(new UPath("COMMITTEE"));
				if (null != nodeObj) cname = nodeObj.getText();

				nodeObj = pdict.getNodeObject(new UPath("POST"));
				// An entry without a POST node is skipped here, while ⑥ keeps it as 委員.
				if (null == nodeObj) continue;
				String post = nodeObj.getText();

				// Only posts exactly equal to 室長 in a committee whose name contains 推進室 are kept;
				// a missing COMMITTEE leaves cname empty, so the entry is skipped.
				if (null == post || cname.indexOf("推進室") < 0 || !post.equals("室長")) continue;

				int year = this.getThisYear();
				item.valueText = cname + " (" + (TextUtility.textIsValid(post) ? post : "室長") + ") (" + year + "年4月〜" + (year+1) + "年3月)";
				item.valueB = 1.0;
				item.recalculation();

				items.add(item);
			}
			return items;
		}

		@Override
		EdbTableCondition[] getTableConditions() {
			return null;
		}

		@Override
		boolean itemSetEID() {
			return this.itemSetEID_posthistory();
		}

		@Override
		int itemGetDate() {
			return this.itemGetDateDatum("@.period");
		}

	}

	static class Management5 extends SectionItem2005 {
		public static final String id = "⑤";
		public static final String title = "全学委員会等の委員長及び副委員長";

		public static final ItemField[] fields = {
				new ItemField("役職名", "「徳島大学教員業績評価・処遇制度の導入について」の別表「組織運営の⑤⑥にかかる全学委員会一覧表」を参照し，当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(100, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null};

		Management5(final ESSection2005 sec) {
			super(sec, fields);
		}

		@Override
		boolean getSupplementImportable() {
			return true;
		}

		@Override
		Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
			final List<SectionItem2005> items = new ArrayList<SectionItem2005>();
			for (final UDict pdict : dict.getObjectList(UDict.class, new UPath("4-56"))) {
				String text = "";
				final SectionItem2005.Management5 item = new SectionItem2005.Management5(sec);

				UObject nodeObj = pdict.getNodeObject(new UPath("POST"));
				if (null == nodeObj) continue;
				String post = nodeObj.getText();

				// Only exact 委員長 or 副委員長 posts count here; ⑥ skips the same posts so they are not
				// counted twice.
				if (null == post || (!post.equals("委員長") && !post.equals("副委員長"))) continue;

				nodeObj = pdict.getNodeObject(new UPath("COMMITTEE"));
				// A missing COMMITTEE leaves the name empty, but the item is still added with its
				// post.
				if (null != nodeObj) text += nodeObj.getText();

				int year = this.getThisYear();
				item.valueText = text + " (" + post + ") (" + year + "年4月〜" + (year+1) + "年3月)";
				item.valueB = 1.0;
				item.recalculation();

				items.add(item);
			}
			return items;
		}

		@Override
		EdbTableCondition[] getTableConditions() {
			return null;
		}

		@Override
		boolean itemSetEID() {
			return this.itemSetEID_posthistory();
		}

		@Override
		int itemGetDate() {
			return this.itemGetDateDatum("@.period");
		}

	}

	static class Management6 extends SectionItem2005 {
		public static final String id = "⑥";
		public static final String title = "全学委員会等の委員(委員会への出席を重視，したがって出欠状況を考慮)";

		public static final ItemField[] fields = {
				new ItemField("役職名", "「徳島大学教員業績評価・処遇制度の導入について」の別表「組織運営の⑤⑥にかかる全学委員会一覧表」を参照し，当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(70, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null};

		Management6(final ESSection2005 sec) {
			super(sec, fields);
		}

		@Override
		boolean getSupplementImportable() {
			return true;
		}

		@Override
		Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
			final List<SectionItem2005> items = new ArrayList<SectionItem2005>();
			for (final UDict pdict : dict.getObjectList(UDict.class, new UPath("4-56"))) {
				String text = "";
				final SectionItem2005.Management6 item = new SectionItem2005.Management6(sec);

				String cname = "";
				UObject nodeObj = pdict.getNodeObject(new UPath("COMMITTEE"));
				if (null != nodeObj) cname = nodeObj.getText();

				String post = "";
				nodeObj = pdict.getNodeObject(new UPath("POST"));
				// A missing POST node keeps post empty, so the entry is labelled 委員 below.
				if (null != nodeObj) {
					post = nodeObj.getText();
					// These two skips mirror the filters of ⑤ and ④, so each 4-56 entry lands in
					// at most one of the three items.
					if (null != post && (post.equals("委員長") || post.equals("副委員長"))) continue;
					if (cname.indexOf("推進室") >= 0 && post.equals("室長")) continue;
				}

				int year = this.getThisYear();
				item.valueText = cname + " (" + (TextUtility.textIsValid(post) ? post : "委員") + ") (" + year + "年4月〜" + (year+1) + "年3月)";
				item.valueB = 1.0;
				item.recalculation();

				items.add(item);
			}
			return items;
		}

		@Override
		EdbTableCondition[] getTableConditions() {
			return null;
		}

		@Override
		boolean itemSetEID() {
			return this.itemSetEID_posthistory();
		}

		@Override
		int itemGetDate() {
			return this.itemGetDateDatum("@.period");
		}

	}

	static class Management7 extends SectionItem2005 {
		public static final String id = "⑦";
		public static final String title = "入試問題作成委員責任者";

		public static final ItemField[] fields = {
				new ItemField("役職名", "当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(150, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
			null};

		Management7(final ESSection2005 sec) {
			super(sec, fields);
		}

		@Override
		EdbTableCondition[] getTableConditions() {
			EdbTable ti = this.getEDB().getTable("posthistory");
			return new EdbTableCondition[] { new EdbTableCondition(ti, new EdbColumnCondition[] {
					EdbColumnCondition.createCondition(ti, "REF", this.getPersonEID()),
					EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147940)),
					EdbColumnCondition.createRegexCondition(ti, "@.post", "入.*試"),
					this.createDateCondition(ti, "@.period", ESCommon.YearMode.FISCAL),
			})};
		}

		@Override
		boolean itemSetEID() {
			return this.itemSetEID_posthistory();
		}

		@Override
		int itemGetDate() {
			return this.itemGetDateDatum("@.period");
		}

	}

}
