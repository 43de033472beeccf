package jp.ac.ixteria.edb.evalsheet;

import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;

/**
 * Each subclass gives a fields array, table conditions filtered by the person's EID, and usually a
 * kind list for the 重要度 field.
 */
abstract class SectionItem2005 extends SectionItem {
	CBItemObj[] fieldKindItems;

	private enum FieldType {FT_TEXT, FT_TEXTAREA, FT_CH021, FT_CH1, FT_CH081, FT_CH234, FT_CH34}
	static class ItemField{
		/**
		 * The type from the constructor always overwrites the FT_TEXT field initializer.
		 */
		ItemField(FieldType ft, String t, String d, String pos){type=ft;title=t;description=d;postfix=pos;}
		ItemField(String t, String d, String pos){this(FieldType.FT_TEXT,t,d,pos);}
		ItemField(String t, String d){this(FieldType.FT_TEXT,t,d,null);}
		/**
		 * This is the only constructor that sets defValue, and the type is always FT_TEXT. The 貢献度
		 * rows marked "(固定)" use it with 1.
		 */
		ItemField(double v, String t, String d){this(FieldType.FT_TEXT,t,d,null);defValue=v;}
		ItemField(FieldType ft, String t, String d){this(ft,t,d,null);}
		FieldType type=FieldType.FT_TEXT;
		String title,description,postfix;
		double defValue;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	研究
	//

	static class Research5 extends SectionItem2005 {
		/**
		 * ids are not unique across sections: Research5 and SocialContribution5 both use "⑤".
		 */
		public static final String id="⑤",title="特許・職務発明";
		/**
		 * The trailing null is a real element, so fields.length counts it (4 here). Code that
		 * walks the array has to allow for it.
		 */
		public static final ItemField[] fields={
			new ItemField("件名","特許・職務発明の件名，年月を記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField("貢献度","貢献度を選択．<dl><dt>(1)大学帰属特許登録, (2)大学帰属特許出願<dd>●単独発明者の場合には1.0<dd>●共同発明者の場合には「発明者の持ち分比率」小数点以下第1位まで記入．<dt>(3)職務発明<dd>●</ul>単独発明者の場合には1.0<dd>●共同発明者の場合には0.2</dl>"),
			null,
		};
		/**
		 * Index 0 is the blank choice, so the "(n)" kinds start at index 1. The third argument is
		 * a numeric string, and it is empty only for the blank choice.
		 */
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"大学帰属特許登録",	"100"),
			new CBItemObj("(2)",	"大学帰属特許出願",	"20"),
			new CBItemObj("(3)",	"職務発明",	"5"),
		};
		/**
		 * fieldKindItems is assigned only after super(sec,fields) returns, so it is still null
		 * while the SectionItem constructor runs.
		 */
		Research5(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti=getEDB().getTable("patent");
			return new EdbTableCondition[]{new EdbTableCondition(ti,new EdbColumnCondition[]{
				EdbColumnCondition.createCondition(ti,"REF",getPersonEID()),
			})};
		}
		boolean itemSetEID(){return itemSetEID_patent();}
		int itemGetDate(){return itemGetDateDatum("@.date");}
	}

	static class Research6 extends SectionItem2005 {
		public static final String id="⑥",title="学内外共同研究，科学研究費補助金，寄付金，治験等";
		public static final ItemField[] fields={
			new ItemField("研究費名","獲得した外部資金名，獲得年月を記入"),
			new ItemField("研究費","研究費の額を記入","万円"),
			new ItemField(FieldType.FT_CH021,"貢献度","貢献度を選択．<br><b>1.0</b>…単独研究代表者，研究代表者，主研究分担者(研究代表者を除いて2名以内)，<br><b>0.2</b>…その他．"),
			null,
		};
		/**
		 * No kind list is assigned here, so fieldKindItems stays null for this item.
		 */
		Research6(ESSection2005 sec){super(sec,fields);}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti1=getEDB().getTable("researchactivity");
			EdbTable ti2=getEDB().getTable("collaboration");
			// Records come from two tables, and each is limited to the person and to the fiscal
			// year of its own "@.period".
			return new EdbTableCondition[]{
				new EdbTableCondition(ti1,new EdbColumnCondition[]{
					EdbColumnCondition.createCondition(ti1,"REF",getPersonEID()),
					createDateCondition(ti1,"@.period",ESCommon.YearMode.FISCAL),
				}),
				new EdbTableCondition(ti2,new EdbColumnCondition[]{
					EdbColumnCondition.createCondition(ti2,"REF",getPersonEID()),
					createDateCondition(ti2,"@.period",ESCommon.YearMode.FISCAL),
				}),
			};
		}
		boolean itemSetEID(){return itemSetEID_researchactivity();}
		int itemGetDate(){return itemGetDateDatum("@.period");}
		/**
		 * Tiers are checked from the highest down, so the first threshold met wins and each bound
		 * is inclusive. The input is in 万円, per the field's postfix. For example, 2999 gives 200,
		 * 3000 gives 300, and 0 or any negative value gives 0.
		 */
		double total_conversion(double value){
			if(value>=5000)return 500;
			if(value>=3000)return 300;
			if(value>=1000)return 200;
			if(value>=300) return 150;
			if(value>0)    return 100;
			return 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	社会貢献
	//

	static class SocialContribution1 extends SectionItem2005 {
		public static final String id="①",title="受賞 (国際交流や社会貢献に関する賞)";
		public static final ItemField[] fields={
			new ItemField("受賞名","受賞名，受賞年月を記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField(FieldType.FT_CH021,"貢献度","貢献度を選択．<br><b>1.0</b>…単独受賞者，第1受賞者，主共同受賞者(第1受賞者を除いて2名以内)，<br><b>0.2</b>…その他．"),
			null,
		};
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"国際賞及びそれ相当の賞",		"300"),
			new CBItemObj("(2)",	"全国賞及びそれ相当の賞",		"200"),
			new CBItemObj("(3)",	"国際奨励賞及びそれ相当の賞",		"150"),
			new CBItemObj("(4)",	"全国奨励賞及びそれ相当の賞",		"100"),
			new CBItemObj("(5)",	"その他の賞",		"50"),
		};
		SocialContribution1(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti=getEDB().getTable("prize");
			return new EdbTableCondition[]{new EdbTableCondition(ti,new EdbColumnCondition[]{
				EdbColumnCondition.createCondition(ti,"REF",getPersonEID()),
				EdbColumnCondition.createCondition(ti,"@.category",new EdbEID(147937)),
				createDateCondition(ti,"@.date",ESCommon.YearMode.FISCAL),
			})};
		}
		boolean itemSetEID(){return itemSetEID_prize();}
		boolean textIsDerivedFromEDB(){return getThisYear()>=2010;} // 2010年度以降はEDBから導出
		int itemGetDate(){return itemGetDateDatum("@.date");}
	}

	static class SocialContribution2 extends SectionItem2005 {
		public static final String id="②",title="学会活動等";
		public static final ItemField[] fields={
			new ItemField("学会名","当該年度に就いた学会名・役職名，在職（年月〜年月）を記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField(1,"貢献度","(固定)"),
			null,
		};
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"国際学会会長",			"300"),
			new CBItemObj("(2)",	"国際学会役員",			"150"),
			new CBItemObj("(3)",	"全国学会会長",			"200"),
			new CBItemObj("(4)",	"全国学会役員",			"100"),
			new CBItemObj("(5)",	"全国学会支部長及び全国学会支部役員",			"50"),
		};
		SocialContribution2(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti=getEDB().getTable("academicsocietyactivity");
			return new EdbTableCondition[]{new EdbTableCondition(ti,new EdbColumnCondition[]{
				EdbColumnCondition.createCondition(ti,"REF",getPersonEID()),
				createDateCondition(ti,"@.post.period",ESCommon.YearMode.FISCAL),
			})};
		}
		boolean itemSetEID(){return itemSetEID_academicsocietyactivity();}
	}

	static class SocialContribution3 extends SectionItem2005 {
		public static final String id="③",title="国，徳島県等の地域活動にかかわる委員等";
		public static final ItemField[] fields={
			new ItemField("委員名","当該年度に就いた委員名，在職（年月〜年月）を記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField(1,"貢献度","(固定)"),
			null,
		};
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"国の委員",			"50"),
			new CBItemObj("(2)",	"県の委員及び市の委員",			"10"),
			new CBItemObj("(3)",	"その他の委員",			"5"),
		};
		SocialContribution3(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti=getEDB().getTable("socialactivity");
			return new EdbTableCondition[]{new EdbTableCondition(ti,new EdbColumnCondition[]{
				EdbColumnCondition.createCondition(ti,"REF",getPersonEID()),
				createDateCondition(ti,"@.post.period",ESCommon.YearMode.FISCAL),
			})};
		}
		boolean itemSetEID(){return itemSetEID_socialactivity();}
	}

	static class SocialContribution4 extends SectionItem2005 {
		public static final String id="④",title="マスメディア";
		/**
		 * kindItems is declared before fields here, the reverse of the other classes. Both are
		 * static and are read only by the constructor, so the order has no effect.
		 */
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"全国的規模で報道",			"50"),
			new CBItemObj("(2)",	"都道府県規模等で報道",			"10"),
		};
		public static final ItemField[] fields={
			new ItemField("報道内容","報道内容を簡潔に記入，報道年月も記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField(1,"貢献度","(固定)"),
			null,
		};
		SocialContribution4(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti=getEDB().getTable("report");
			return new EdbTableCondition[]{new EdbTableCondition(ti,new EdbColumnCondition[]{
				EdbColumnCondition.createCondition(ti,"REF",getPersonEID()),
				createDateCondition(ti,"@.date",ESCommon.YearMode.FISCAL),
			})};
		}
		boolean itemSetEID(){return itemSetEID_report();}
	}

	static class SocialContribution5 extends SectionItem2005 {
		public static final String id="⑤",title="一般市民向けの講演等";
		public static final ItemField[] fields={
			new ItemField("講演等名","講演等名，講演年月を記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField(1,"貢献度","(固定)"),
			null,
		};
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"全国的規模の講演",			"50"),
			new CBItemObj("(2)",	"都道府県規模等の講演",			"10"),
		};
		SocialContribution5(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti=getEDB().getTable("dispatchlecturer");
			return new EdbTableCondition[]{new EdbTableCondition(ti,new EdbColumnCondition[]{
				EdbColumnCondition.createCondition(ti,"REF",getPersonEID()),
				EdbColumnCondition.createCondition(ti,"@.category",new EdbEID(147937)),
				createDateCondition(ti,"@.period",ESCommon.YearMode.FISCAL),
			})};
		}
	}

	static class SocialContribution6 extends SectionItem2005 {
		public static final String id="⑥",title="技術支援・産業支援・地域支援";
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"全国的規模等の支援",			"50"),
			new CBItemObj("(2)",	"都道府県規模等の支援",			"10"),
		};
		public static final ItemField[] fields={
			new ItemField("支援内容","支援内容を簡潔に記入，支援年月も記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField(1,"貢献度","(固定)"),
			null,
		};
		SocialContribution6(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti1=getEDB().getTable("support");
			EdbTable ti2=getEDB().getTable("consultation");
			return new EdbTableCondition[]{
				new EdbTableCondition(ti1,new EdbColumnCondition[]{
					EdbColumnCondition.createCondition(ti1,"REF",getPersonEID()),
					createDateCondition(ti1,"@.period",ESCommon.YearMode.FISCAL),
				}),
				new EdbTableCondition(ti2,new EdbColumnCondition[]{
					EdbColumnCondition.createCondition(ti2,"REF",getPersonEID()),
					createDateCondition(ti2,"@.period",ESCommon.YearMode.FISCAL),
				}),
			};
		}
	}

}
