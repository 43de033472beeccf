package jp.ac.ixteria.edb.evalsheet;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.extdb.ISSN;
import jp.ac.ixteria.edb.gui.EdbPanel;

/**
 * Base for the 2005-format sheet items. Each subclass supplies an id, a title, its fields and,
 * optionally, a kind list, and selects the person's records for the sheet year.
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
    * The other constructors all delegate here; where they take no postfix, it is null.
    */
   ItemField(FieldType ft, String t, String d, String pos) {
    type = ft;
    title = t;
    description = d;
    postfix = pos;
   }
   ItemField(String t, String d, String pos) {
    this(FieldType.FT_TEXT, t, d, pos);
   }
   ItemField(String t, String d) { this(FieldType.FT_TEXT, t, d, null); }
   /**
    * Integer literals such as 30 or 1 widen to double here; the other constructors leave defValue
    * at 0.0.
    */
   ItemField(double v, String t, String d) { this(FieldType.FT_TEXT, t, d, null); defValue = v; }
   ItemField(FieldType ft, String t, String d) { this(ft, t, d, null); }
   /**
    * This initializer is always overwritten, since every constructor ends up assigning type.
    */
   FieldType type = FieldType.FT_TEXT;
   String title;
   String description;
   String postfix; 
   double defValue;
  }

  EdbPanel panel;
  /**
   * Stays null for items whose importance is fixed rather than chosen from a list.
   */
  CBItemObj[] fieldKindItems;

  // (1) 教育活動
  static class Education9 extends SectionItem2005 {
   public static final String id = "⑨";
   public static final String title = "課外活動指導(3位入賞以上の場合)";
   /**
    * Every fields array ends with a null element, so code walking it must stop at or skip that
    * entry.
    */
   public static final ItemField[] fields = {
    new ItemField("役職名","当該年度に就いた役職名，大会名，開催年月および入賞者の氏名を記入"),
    new ItemField(30,"重要度","(固定)"),
    new ItemField(FieldType.FT_CH1,"貢献度","当該年度に該当した場合，1を選択"),
    null
   };
   Education9(ESSection2005 sec) { super(sec, fields); }
   /**
    * Picks circleassist records that reference this person and whose @.period falls in the fiscal
    * year.
    */
   EdbTableCondition[] getTableConditions()
   { EdbTable ti = getEDB().getTable("circleassist");
    return (new EdbTableCondition[]{
     new EdbTableCondition(ti,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti,"REF",getPersonEID())
      ,
      createDateCondition(ti,"@.period",ESCommon.YearMode.FISCAL)
     })
    });
   }
   boolean itemSetEID() { return itemSetEID_circleassist(); }
   /**
    * The item date is read from the same @.period column the query filters on.
    */
   int itemGetDate() { return itemGetDateDatum("@.period"); }
  }
  static class Education10 extends SectionItem2005 {
   public static final String id = "⑩";
   public static final String title = "その他";
   public static final ItemField[] fields = {
    new ItemField("件名","件名，年月を記入"),
    new ItemField("重要度","種別を選択"),
    new ItemField(1,"貢献度","1 (固定)"),
    null
   };
   /**
    * Index 0 is an empty choice; each later entry pairs a label with a value string, e.g. "50" for
    * item (3).
    */
   static final CBItemObj[] kindItems =
   { new CBItemObj("","","")
     ,
     new CBItemObj("(1)","オープンキャンパスの担当","30")
     ,
     new CBItemObj("(2)","高校生の体験授業の担当","30")
     ,
     new CBItemObj("(3)","国際交流のコーディネータ","50")
   };
   /**
    * fieldKindItems is assigned only after super() returns, so it is still null while the
    * SectionItem2005 constructor runs.
    */
   Education10(ESSection2005 sec) { super(sec, fields); fieldKindItems = kindItems; }
   EdbTableCondition[] getTableConditions()
   { EdbTable ti1 = getEDB().getTable("opencampus");
    EdbTable ti2 = getEDB().getTable("dispatchlecturer");
    return (new EdbTableCondition[]{
     new EdbTableCondition(ti1,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti2,"REF",getPersonEID())
      ,
      createDateCondition(ti1,"@.period",ESCommon.YearMode.FISCAL)
     })
     ,
     new EdbTableCondition(ti2,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti2,"REF",getPersonEID())
      ,
      createDateCondition(ti2,"@.period",ESCommon.YearMode.FISCAL)
     })
    });
   }
  }
  // (2) 研究活動
  static class Research1 extends SectionItem2005 {
   public static final String id = "①";
   public static final String title = "受賞";
   public static final ItemField[] fields = {
    new ItemField("受賞名","受賞名，受賞年月を記入"),
    new ItemField("重要度","種別を選択"),
    new ItemField(FieldType.FT_CH021,"貢献度","貢献度を選択．<br><b>1.0</b>…単独受賞者，第1受賞者，主共同受賞者(第1受賞者を除いた2名以内)，<br><b>0.2</b>…その他．"),
    null
   };
   static final CBItemObj[] kindItems =
   { new CBItemObj("","","")
     ,
     new CBItemObj("(1)","国際学会賞及びそれ相当の賞","500")
     ,
     new CBItemObj("(2)","全国学会賞及びそれ相当の賞","300")
     ,
     new CBItemObj("(3)","国際学会奨励賞及びそれ相当の賞","200")
     ,
     new CBItemObj("(4)","全国学会奨励賞及びそれ相当の賞","100")
     ,
     new CBItemObj("(5)","その他の賞","50")
   };
   Research1(ESSection2005 sec) { super(sec, fields); fieldKindItems = kindItems; }
   EdbTableCondition[] getTableConditions()
   { EdbTable ti = getEDB().getTable("prize");
    return (new EdbTableCondition[]{
     new EdbTableCondition(ti,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti,"REF",getPersonEID())
      ,
      createDateCondition(ti,"@.date",ESCommon.YearMode.FISCAL)
     })
    });
   }
   boolean itemSetEID() { return itemSetEID_prize(); }
   int itemGetDate() { return itemGetDateDatum("@.date"); }
   /**
    * Text comes from the EDB record only when the sheet year is 2010 or later; earlier years keep
    * the entered text.
    */
   boolean textIsDerivedFromEDB() { return getThisYear() >= 2010; }
  }
  static class Research2 extends SectionItem2005 {
   public static final String id = "②";
   public static final String title = "論文・作品";
   public static final ItemField[] fields = {
    new ItemField("著作・作品名","論文は雑誌名，巻，号，頁，年月を，作品は出展先，発表年月等を記入）"),
    new ItemField("重要度","種別を選択"),
    new ItemField(FieldType.FT_CH021,"貢献度","貢献度を選択．<br><b>1.0</b>…単著者，第1著者，主共著者(第1著者を除いた2名以内)，<br><b>0.2</b>…その他．"),
    null
   };
   static final CBItemObj[] kindItems =
   { new CBItemObj("","","")
     ,
     new CBItemObj("(1)","国際超級の論文・作品(IFが20以上及びそれ相当のもの)","500")
     ,
     new CBItemObj("(2)","国際上級の論文(国外発行欧文誌)・作品","150")
     ,
     new CBItemObj("(3)","国際級の論文(国内発行欧文誌)・作品","70")
     ,
     new CBItemObj("(4)","国内級の論文(国内発行和文誌)・作品","50")
     ,
     new CBItemObj("(5)","その他の論文・作品(レフェリーがいない論文等)","5")
  };
   Research2(ESSection2005 sec) { super(sec, fields); fieldKindItems = kindItems; }
   EdbTableCondition[] getTableConditions()
   { EdbTable ti = getEDB().getTable("article");
    // Only this item matches article dates by civil year; Research3 and Research4 query the same
    // table by fiscal year.
    return (new EdbTableCondition[]{
     new EdbTableCondition(ti,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti,"REF",getPersonEID())
      ,
      createDateCondition(ti,"@.date",ESCommon.YearMode.CIVIL)
     })
    });
   }
   boolean getPubMedImportable() { return true; }
   boolean getCiNiiImportable() { return true; }
   boolean itemSetEID() { return itemSetEID_article(); }
   boolean textIsDerivedFromEDB() { return getThisYear() >= 2010; }
   int itemGetDate() { return itemGetDateDatum("@.date"); }
   ISSNInfoPanel issnInfoPanel;
   /**
    * Builds the ISSN panel, which itemShow then fills for the current record.
    */
   protected void itemMakeGUI() { panel.add(0,7,1,3,issnInfoPanel = new ISSNInfoPanel(getEvalSheet(),new ISSN(getEDB())),18); }
   /**
    * issnInfoPanel is set only in itemMakeGUI, so a show before the GUI is built does nothing.
    */
   protected void itemShow() { if( issnInfoPanel == null ) return; else issnInfoPanel.show(eid()); } 
 }
  static class Research3 extends SectionItem2005 {
   public static final String id = "③";
   public static final String title = "学会発表等";
   public static final ItemField[] fields = {
    new ItemField("学会名","学会名，開催年月，開催地等を記入"),
    new ItemField("重要度","種別を選択"),
    new ItemField(FieldType.FT_CH021,"貢献度","貢献度を選択．<br><b>1.0</b>…単独発表者，第1発表者，主共同発表者(第1発表者を除いた2名以内)，<br><b>0.2</b>…その他．"),
    null
   };
   static final CBItemObj[] kindItems =
   { new CBItemObj("","","")
     ,
     new CBItemObj("(1)","国際学会招待発表","100")
     ,
     new CBItemObj("(2)","全国学会招待発表または外国シンポジウム招待発表","50")
     ,
     new CBItemObj("(3)","国際学会自主発表または国内シンポジウム招待発表","10")
     ,
     new CBItemObj("(4)","全国学会自主発表","5")
     ,
     new CBItemObj("(5)","その他","2")
  };
   Research3(ESSection2005 sec) { super(sec, fields); fieldKindItems = kindItems; }
   EdbTableCondition[] getTableConditions()
   { EdbTable ti = getEDB().getTable("article");
    return (new EdbTableCondition[]{
     new EdbTableCondition(ti,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti,"REF",getPersonEID())
      ,
      createDateCondition(ti,"@.date",ESCommon.YearMode.FISCAL)
     })
    });
   }
   boolean getPubMedImportable() { return true; }
   boolean getCiNiiImportable() { return true; }
   boolean itemSetEID() { return itemSetEID_article(); }
   boolean textIsDerivedFromEDB() { return getThisYear() >= 2010; }
   int itemGetDate() { return itemGetDateDatum("@.date"); }
   ISSNInfoPanel issnInfoPanel;
   protected void itemMakeGUI() { panel.add(0,7,1,3,issnInfoPanel = new ISSNInfoPanel(getEvalSheet(),new ISSN(getEDB())),18); }
   protected void itemShow() { if( issnInfoPanel == null ) return; else issnInfoPanel.show(eid()); } 
  }
  static class Research4 extends SectionItem2005 {
   public static final String id = "④";
   public static final String title = "著作等";
   public static final ItemField[] fields = {
    new ItemField("著作名","著作，作品名，発表年月"),
    new ItemField("重要度","種別を選択"),
    new ItemField(FieldType.FT_CH021,"貢献度","貢献度を選択．<br><b>1.0</b>…単独著者，単独編者者，第1著者，主共著者(第1著者を除いた2名以内)，<br><b>0.2</b>…その他．"),
    null
   };
   static final CBItemObj[] kindItems =
   { new CBItemObj("","","")
     ,
     new CBItemObj("(1)","英文海外出版及びそれ相当の著作","300")
     ,
     new CBItemObj("(2)","英文国内出版及びそれ相当の著作","200")
     ,
     new CBItemObj("(3)","和文国内出版及びそれ相当の著作","100")
     ,
     new CBItemObj("(4)","その他(自費出版など)","10")
  };
   Research4(ESSection2005 sec) { super(sec, fields); fieldKindItems = kindItems; }
   EdbTableCondition[] getTableConditions()
   { EdbTable ti = getEDB().getTable("article");
    // Research4 reads the same article table as Research2 and Research3, narrowed further to
    // records whose @.kind is EID 10442.
    return (new EdbTableCondition[]{
     new EdbTableCondition(ti,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti,"REF",getPersonEID())
      ,
      EdbColumnCondition.createCondition(ti,"@.kind",new EdbEID(10442))
      ,
      createDateCondition(ti,"@.date",ESCommon.YearMode.FISCAL)
     })
    });
   }
   boolean getPubMedImportable() { return true; }
   boolean getCiNiiImportable() { return true; }
   boolean itemSetEID() { return itemSetEID_article(); }
   boolean textIsDerivedFromEDB() { return getThisYear() >= 2010; }
   int itemGetDate() { return itemGetDateDatum("@.date"); }
  }
}
