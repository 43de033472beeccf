package jp.ac.ixteria.edb.evalsheet;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

abstract class SectionItem2005 extends SectionItem {
	private enum FieldType {
		FT_TEXT,
		FT_TEXTAREA,
		FT_CH021,
		FT_CH1,
		FT_CH081,
		FT_CH234,
		FT_CH34,
	}
	static class ItemField {
		FieldType type = FieldType.FT_TEXT;
		String title;
		String description;
		String postfix;
		double defValue;
		ItemField(FieldType ft,String t,String d,String pos) {
			type = ft; title = t; description = d; postfix = pos;
		}
		ItemField(String t,String d,String pos) {
			this(FieldType.FT_TEXT,t,d,pos);
		}
		ItemField(String t,String d) {
			this(FieldType.FT_TEXT,t,d,null);
		}
		/**
		 * Used for the (固定) fields, where defValue holds the fixed number, for example 1 for 貢献度
		 * in Diagnosis1. An int argument such as 100 widens to double.
		 */
		ItemField(double v,String t,String d) {
			this(FieldType.FT_TEXT,t,d,null); defValue = v;
		}
		ItemField(FieldType ft,String t,String d) {
			this(ft,t,d,null);
		}
	}
	String valueKind = "";
	String valueText = "";
	double valueA;
	double valueB;
	double valueC;
	String[] fieldTextItems;
	CBItemObj[] fieldKindItems;
	static class Diagnosis1 extends SectionItem2005 {
		public static final String id = "①";
		public static final String title = "本学の病院における診療活動及び医療支援";
			/**
			 * Every fields table has four entries in a fixed order: the text entry, 重要度, 貢献度, then
			 * the count. A null entry leaves that position without a field. Keep the positions
			 * aligned when adding a subclass.
			 */
			public static final ItemField fields[] = {
 				new ItemField("診療区分", "区分を選択: (1)外来診療 (2)病棟診察 (3)手術 (4)検査及び医療支援 (5)先進医療"),
				new ItemField("重要度", "種別を選択<br><b>(1)非専門医</b><br><b>(2)専門医・認定医(5年以上)</b>…(医科基本領域の学会の専門医・認定医，日本歯科医学会専門分科会の専門医・認定医または臨床経験5年以上)<br><b>(3)専門医(8年以上)</b>…(医科基本領域の学会の専門医に加えsubspecialtyの学会の専門医，日本歯科医学会専門分科会の専門医または臨床経験8年以上)<br><b>(4)指導医(11年以上)</b>…(医科基本領域の学会の指導医，日本歯科医学会専門分科会の指導医または臨床経験11年以上の教授，准教授，講師)<br><b>(5)先進医療の実施</b>"),
				new ItemField(1, "貢献度", "(固定)"),
				new ItemField("時間数", "診察区分毎の時間数を記入．（各区分の時間数合計＝当該年度の総時間数）となること．", "時間"),
			};
			/**
			 * Index 0 is a prompt, not a category, so category (1) sits at index 1.
			 */
			static final String[] textItems = {"区分を選択 ⇒","(1) 外来診療","(2) 病棟診察","(3) 手術","(4) 検査及び医療支援","(5) 先進医療"};
			/**
			 * Index 0 is the blank entry for no selection. The third string is the weight for the
			 * chosen kind; for example, (3) gives "4.0". The order must follow the (n) labels in
			 * the 重要度 description above.
			 */
			static final CBItemObj[] kindItems = {
				new CBItemObj("","",""),
				new CBItemObj("(1)","非専門医","3.0"),
				new CBItemObj("(2)","専門医・認定医(5年以上)","3.5"),
				new CBItemObj("(3)","専門医(8年以上)","4.0"),
				new CBItemObj("(4)","指導医(11年以上)","4.5"),
				new CBItemObj("(5)","先進医療の実施","5.0"),
			};
			Diagnosis1(ESSection2005 s) {
				super(s,fields); fieldTextItems = textItems; fieldKindItems = kindItems;
			}
	}
	static class Diagnosis2 extends SectionItem2005 {
		public static final String id = "②";
		public static final String title = "臨床心理相談室における心理相談";
			public static final ItemField fields[] = {
				null,
				new ItemField(3.0, "重要度", "(固定)"),
				new ItemField(1.0, "貢献度", "(固定)"),
				new ItemField("時間数", "当該年度の合計相談時間数を記入", "時間"),
			};
			Diagnosis2(ESSection2005 s) {
				super(s,fields);
			}
	}
	static class Diagnosis3 extends SectionItem2005 {
		public static final String id = "③";
		public static final String title = "卒後臨床研修指導";
			public static final ItemField fields[] = {
				null,
				new ItemField(90.0, "重要度", "(固定)"),
				new ItemField(1.0, "貢献度", "(固定) ただし，学生1人につき主たる指導教員は2名以内．"),
				new ItemField("研修医数", "指導した研修医人数を記入．", "人"),
			};
			Diagnosis3(ESSection2005 s) {
				super(s,fields);
			}
	}
	static class Management8 extends SectionItem2005 {
		public static final String id = "⑧";
		public static final String title = "入試問題作成委員";
			public static final ItemField fields[] = {
 				new ItemField("役職名", "当該年度に就いた役職名，在職（年月〜年月）を記入"),
				new ItemField(100, "重要度", "(固定)"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
				null,
			};
			Management8(ESSection2005 s) {
				super(s,fields);
			}
			/**
			 * Selects this person's posthistory rows in the given category whose period falls in
			 * the fiscal year. The regex matches any post containing 入 with 試 somewhere after it.
			 */
			EdbTableCondition[] getTableConditions() {
				final EdbTable ti = getEDB().getTable("posthistory");
				return new EdbTableCondition[]{
					new EdbTableCondition(ti,new EdbColumnCondition[]{
						EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
						EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147940)),
						EdbColumnCondition.createRegexCondition(ti, "@.post", "入.*試"),
						createDateCondition(ti,"@.period",ESCommon.YearMode.FISCAL),
					}),
				};
			}
			boolean itemSetEID() {
				return itemSetEID_posthistory();
			}
			int itemGetDate() {
				return itemGetDateDatum("@.period");
			}
	}
	static class Management9 extends SectionItem2005 {
		public static final String id = "⑨";
		public static final String title = "ISO取得";
			public static final ItemField fields[] = {
 				new ItemField("ISO", "取得したISOの名称，取得年月を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
				null,
			};
			/**
			 * Same layout as the other kind tables: a blank first entry, then the weights 100 and
			 * 80.
			 */
			static final CBItemObj[] kindItems = {
				new CBItemObj("","",""),
				new CBItemObj("(1)","担当の長","100"),
				new CBItemObj("(2)","その他","80"),
			};
			Management9(ESSection2005 s) {
				super(s,fields); fieldKindItems = kindItems;
			}
	}
	static class Management10 extends SectionItem2005 {
		public static final String id = "⑩";
		public static final String title = "大学の管理運営上，置くこととされている有資格者等で，当該業務に従事している者";
			public static final ItemField fields[] = {
 				new ItemField("業務名", "業務の名称を記入"),
				new ItemField("重要度", "種別を選択<dl><dd>・放射線取扱主任者・作業環境測定士・エックス線作業主任者・衛生管理者<dd>・ガンマ線作業主任者・危険物取扱者・学生相談カウンセラー・産業医<dd>・看護相談員・支線管理者</dl>"),
				new ItemField(1, "貢献度", "当該年度に次の業務を担当した場合に該当．"),
				null,
			};
			static final CBItemObj[] kindItems = {
				new CBItemObj("","",""),
				new CBItemObj("(1)","放射線取扱主任者","100"),
				new CBItemObj("(2)","作業環境測定士","100"),
				new CBItemObj("(3)","エックス線作業主任者","100"),
				new CBItemObj("(4)","衛生管理者","100"),
				new CBItemObj("(5)","ガンマ線作業主任者","100"),
				new CBItemObj("(6)","危険物取扱者","100"),
				new CBItemObj("(7)","学生相談カウンセラー","100"),
				new CBItemObj("(8)","産業医","100"),
				new CBItemObj("(9)","看護相談員","100"),
				new CBItemObj("(10)","支線管理者","100"),
			};
			Management10(ESSection2005 s) {
				super(s,fields); fieldKindItems = kindItems;
			}
	}
	static class Support1 extends SectionItem2005 {
		public static final String id = "○";
		public static final String title = "各センターにおける支援業務";
			public static final ItemField fields[] = {
				new ItemField("支援業務", "「徳島大学教員業績評価・処遇制度の導入について」の別紙「全学的支援業務分類表」を参照し，支援業務を記入"),
				new ItemField(5, "重要度", "固定"),
				new ItemField(FieldType.FT_CH081, "貢献度", "貢献度を選択．<br><b>1.0</b>…主支援業務者，<br><b>0.8</b>…その他．"),
				new ItemField("件数", "支援業務の件数を記入．", "件"),
			};
			Support1(ESSection2005 s) {
				super(s,fields);
			}
	}
	static class SupplementA extends SectionItem2005 {
		public static final String id = "○";
		public static final String title = "補足";
			public static final ItemField fields[] = {
				new ItemField(FieldType.FT_TEXTAREA, "内容", "各評価項目の記入欄に記入できない事項を記入．"),
				null,null,null,
			};
			SupplementA(ESSection2005 s) {
				super(s,fields);
			}
	}
	/**
	 * Returns null when the item is empty and also when no value differs from its default. Callers
	 * therefore never receive an Item element with no children.
	 */
	public Node makeXML(Document doc) {
		final Node inode = doc.createElement("Item");
		if(isEmpty()) return null;
		if(eidIsValid()) {
			final Node value = doc.createElement("EID");
			value.appendChild(doc.createTextNode(valueEID.toString()));
			inode.appendChild(value);
		}
		if(textIsAvailable(valueText)) {
			final Node value = doc.createElement("Text");
			value.appendChild(doc.createTextNode(valueText));
			inode.appendChild(value);
		}
		if(TextUtility.textIsValid(valueKind)) {
			final Node value = doc.createElement("Kind");
			value.appendChild(doc.createTextNode(valueKind));
			inode.appendChild(value);
		}
		// A value of exactly 0.0 is not written, so on reading back it cannot be told apart from
		// an unset value.
		if(valueA != 0.0) {
			final Node value = doc.createElement("A");
			value.appendChild(doc.createTextNode(String.valueOf(valueA)));
			inode.appendChild(value);
		}
		if(valueB != 0.0) {
			final Node value = doc.createElement("B");
			value.appendChild(doc.createTextNode(String.valueOf(valueB)));
			inode.appendChild(value);
		}
		if(valueC != 0.0) {
			final Node value = doc.createElement("C");
			value.appendChild(doc.createTextNode(String.valueOf(valueC)));
			inode.appendChild(value);
		}
		return inode.hasChildNodes() ? inode : null;
	}
	/**
	 * This item has no dictionary form, so the method always returns null.
	 */
	public UDict makeDict() {
		return null;
	}

}
