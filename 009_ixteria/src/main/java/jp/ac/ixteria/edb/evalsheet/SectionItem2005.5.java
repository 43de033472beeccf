package jp.ac.ixteria.edb.evalsheet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * Base for the 2005 education items. The chosen kind's numeric value is held in valueA, its ID in
 * valueKind, and the free text in valueText.
 */
abstract class SectionItem2005 extends SectionItem {
    String valueKind = "";
    String valueText = "";
    double valueA;
    CBItemObj[] fieldKindItems;
    CBItemObj fieldKind_SelectedObject;

    private enum FieldType {
        FT_TEXT,
        FT_TEXTAREA,
        FT_CH021,
        FT_CH1,
        FT_CH081,
        FT_CH234,
        FT_CH34
    }

    /**
     * One input column of an item. The type stays FT_TEXT unless a FieldType is passed in, and
     * defValue stays 0.0 unless the double constructor is used.
     */
    static class ItemField {
        FieldType type = FieldType.FT_TEXT;
        String title;
        String description;
        String postfix;
        double defValue;

        ItemField(FieldType ft, String t, String d, String pos) {
            this.type = ft;
            this.title = t;
            this.description = d;
            this.postfix = pos;
        }

        ItemField(String t, String d, String pos) {
            this(FieldType.FT_TEXT, t, d, pos);
        }

        ItemField(String t, String d) {
            this(FieldType.FT_TEXT, t, d, null);
        }

        /**
         * Fixed-value columns, such as "1 (固定)" or "100 (固定)", carry their number here as
         * defValue.
         */
        ItemField(double v, String t, String d) {
            this(FieldType.FT_TEXT, t, d, null);
            this.defValue = v;
        }

        ItemField(FieldType ft, String t, String d) {
            this(ft, t, d, null);
        }
    }

    static class Education2 extends SectionItem2005 {
        public static final String id = "②";
        public static final String title = "卒業研究等";

        public static final ItemField[] fields = {
            new ItemField("学生名，テーマ", "当該年度に指導した学生の氏名，学年とテーマ，年月または年度を記入"),
            new ItemField("重要度", "種別を選択"),
            new ItemField(1.0, "貢献度", "1 (固定)"),
            null,
        };

        /**
         * The code below picks entries by index: [1] for undergraduates or degree EID 10501, [2]
         * for graduate students or 10502, and [3] for doctoral students or 10503/10504. Reordering
         * this array changes what gets imported. The value strings become valueA, so "90" gives
         * 90.0.
         */
        static final CBItemObj kindItems[] = {
            new CBItemObj("", "", ""),
            new CBItemObj("(1)", "卒業研究指導", "30"),
            new CBItemObj("(2)", "修士または博士(前期)課程研究指導", "90"),
            new CBItemObj("(4)", "博士(後期)課程研究指導", "180"),
        };

        Education2(ESSection2005 sec) {
            super(sec, fields);
            this.fieldKindItems = kindItems;
        }

        @Override
        boolean getSupplementImportable() {
            return true;
        }

        /**
         * Builds one Education2 item for each entry under "指導学生". An empty list gives an empty
         * result.
         */
        @Override
        Collection<SectionItem2005> importSupplement(ESSection2005 sec, UDict dict) {
            List<SectionItem2005> items = new ArrayList<>();
            for (UDict student : dict.getObjectList(UDict.class, "指導学生")) {
                String text = "";
                SectionItem2005.Education2 item = new SectionItem2005.Education2(sec);
                UObject uo = null;
                uo = student.getNodeObject(new UPath("氏名"));
                if (uo != null) {
                    text += uo.getText();
                }
                // The grade is written as the literal "○年生" for the user to correct, because the
                // dictionary supplies no year.
                text += "，○年生";
                // The theme comes from 研究題目 first, then 学位/論文題目, and falls back to a placeholder
                // the user must replace.
                uo = student.getNodeObject(new UPath("研究題目"));
                if (uo != null) {
                    text += "，『" + uo.getText() + "』";
                }
                else if ((uo = student.getNodeObject(new UPath("学位", "論文題目"))) != null) {
                    text += "，『" + uo.getText() + "』";
                }
                else {
                    text += "，『(研究テーマを記入)』";
                }
                item.valueText = text + "．";
                // A classification containing "学部学生" selects undergraduate supervision. One
                // containing "大学院学生" selects the master's kind first.
                uo = student.getNodeObject(new UPath("所属", "学生等区分"));
                if (uo != null) {
                    String s = uo.getText();
                    if (s.indexOf("学部学生") >= 0) {
                        item.fieldKind_SelectedObject = kindItems[1];
                    }
                    else if (s.indexOf("大学院学生") >= 0) {
                        // The FACULTY text can raise the choice to the doctoral kind. Without 博士課程
                        // or 博士後期課程 it stays at the master's kind.
                        item.fieldKind_SelectedObject = kindItems[2];
                        uo = student.getNodeObject(new UPath("所属", "FACULTY"));
                        if (uo != null) {
                            s = uo.getText();
                            if (s.indexOf("博士課程") >= 0 || s.indexOf("博士後期課程") >= 0) {
                                item.fieldKind_SelectedObject = kindItems[3];
                            }
                        }
                    }
                }
                // The ID and value are copied from the selected kind before recalculation() so the
                // score uses the imported kind. For example, kindItems[3] gives valueKind "(4)"
                // and valueA 180.0.
                item.valueKind = item.fieldKind_SelectedObject.getID();
                item.valueA = TextUtility.textToReal(item.fieldKind_SelectedObject.getValue());
                item.recalculation();
                items.add(item);
            }
            return items;
        }

        //thesis
        @Override
        EdbTableCondition[] getTableConditions() {
            // Candidates are this person's thesis records whose @.date falls in the fiscal year.
            EdbTable ti = getEDB().getTable("thesis");
            return new EdbTableCondition[]{
                new EdbTableCondition(ti, new EdbColumnCondition[]{
                    EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
                    createDateCondition(ti, "@.date", ESCommon.YearMode.FISCAL)
                })
            };
        }

        /**
         * Fills the item from the thesis tuple at valueEID. It returns false, and changes nothing,
         * only when that tuple is missing.
         */
        @Override
        boolean itemSetEID() {
            EdbTuple tuple;
            // valueText is cleared before rebuilding so text from an earlier EID is not kept. The
            // result is the name, then ", " and the title.
            if ((tuple = getEDB().getTuple(this.valueEID)) == null) {
                return false;
            }
            // set text
            this.valueText = "";
            EdbTC tc;
            if ((tc = tuple.seek("@.name")) != null) {
                this.valueText = tc.toString();
            }
            if ((tc = tuple.seek("@.title")) != null) {
                this.valueText += ", " + tc.toString();
            }
            // set degree
            EdbDatum datum;
            // The kind is set only when the record has a degree datum. Any EID other than the four
            // listed leaves the current selection as it was.
            if ((tc = tuple.seek("@.degree")) != null &&
                (datum = tc.getFirstDatum()) != null)
            {
                switch (datum.eid().get()) {
                    case 10501:
                        this.fieldKind_SelectedObject = this.kindItems[1];
                        break;
                    case 10502:
                        this.fieldKind_SelectedObject = this.kindItems[2];
                        break;
                    case 10503:
                    case 10504:
                        this.fieldKind_SelectedObject = this.kindItems[3];
                        break;
                }
            }
            return true;
        }

        @Override
        int itemGetDate() {
            return this.itemGetDateDatum("@.date");
        }
    }

    static class Education3 extends SectionItem2005 {
        public static final String id = "③";
        public static final String title = "教科書等作成";

        public static final ItemField[] fields = {
            new ItemField("教科書等の名称", "当該年度に作成した教科書等の名称，出版社名，作成年月を記入"),
            new ItemField(100.0, "重要度", "100 (固定)"),
            new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…単独作成者，第1作成者，主要共同作成者(第1作成者を除いて2名以内)，<br><b>0.2</b>…その他．"),
            null,
        };

        Education3(ESSection2005 sec) {
            super(sec, fields);
        }

        //article
        @Override
        EdbTableCondition[] getTableConditions() {
            // Only article records matching both the fixed @.kind and @.category EIDs for this
            // person and fiscal year are offered.
            EdbTable ti = getEDB().getTable("article");
            return new EdbTableCondition[]{
                new EdbTableCondition(ti, new EdbColumnCondition[]{
                    EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
                    EdbColumnCondition.createCondition(ti, "@.kind", new EdbEID(10442)),
                    EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147935)),
                    createDateCondition(ti, "@.date", ESCommon.YearMode.FISCAL),
                })
            };
        }

        @Override
        boolean getPubMedImportable() {
            return true;
        }

        @Override
        boolean getCiNiiImportable() {
            return true;
        }

        @Override
        boolean itemSetEID() {
            return this.itemSetEID_article();
        }

        /**
         * The text is taken from the database record only when the evaluation year is 2010 or
         * later.
         */
        @Override
        boolean textIsDerivedFromEDB() {
            return getThisYear() >= 2010 ? true : false;
        }

        @Override
        int itemGetDate() {
            return this.itemGetDateDatum("@.date");
        }
    }

    static class Education4 extends SectionItem2005 {
        public static final String id = "④";
        public static final String title = "教育賞等の受賞";

        public static final ItemField[] fields = {
            new ItemField("受賞名", "受賞名，受賞年月を記入"),
            new ItemField("重要度", "種別を選択"),
            new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…単独受賞者，第1受賞者，主共同受賞者(第1受賞者を除いて2名以内)，<br><b>0.2</b>…その他．"),
            null,
        };

        /**
         * Kind values are the importance points: 300, 100 or 30.
         */
        static final CBItemObj kindItems[] = {
            new CBItemObj("", "", ""),
            new CBItemObj("(1)", "全国学会の教育賞及びそれ相当の賞", "300"),
            new CBItemObj("(2)", "地方学会の教育賞及びそれ相当の賞", "100"),
            new CBItemObj("(3)", "その他の賞", "30"),
        };

        Education4(ESSection2005 sec) {
            super(sec, fields);
            this.fieldKindItems = kindItems;
        }

        //prize
        @Override
        EdbTableCondition[] getTableConditions() {
            EdbTable ti = getEDB().getTable("prize");
            return new EdbTableCondition[]{
                new EdbTableCondition(ti, new EdbColumnCondition[]{
                    EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
                    EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147935)),
                    createDateCondition(ti, "@.date", ESCommon.YearMode.FISCAL)
                })
            };
        }

        @Override
        boolean itemSetEID() {
            return this.itemSetEID_prize();
        }

        @Override
        boolean textIsDerivedFromEDB() {
            // Same year threshold as Education3: the text comes from the record from 2010 on.
            return getThisYear() >= 2010 ? true : false;
        }

        @Override
        int itemGetDate() {
            return this.itemGetDateDatum("@.date");
        }
    }

    static class Education5 extends SectionItem2005 {
        public static final String id = "⑤";
        public static final String title = "教育助成金等";

        public static final ItemField[] fields = {
            new ItemField("助成金名", "助成金名，助成を受けた年月を記入"),
            new ItemField("重要度", "種別を選択"),
            new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…単独教育代表者，教育代表者，主教育分担者(教育代表者を除いて2名以内)，<br><b>0.2</b>…その他．"),
            null,
        };

        static final CBItemObj kindItems[] = {
            new CBItemObj("", "", ""),
            new CBItemObj("(1)", "全国レベル", "200"),
            new CBItemObj("(2)", "その他のレベル", "100"),
        };

        Education5(ESSection2005 sec) {
            super(sec, fields);
            this.fieldKindItems = kindItems;
        }
    }

    static class Education6 extends SectionItem2005 {
        public static final String id = "⑥";
        public static final String title = "FDプログラム企画・実施等(JABEEを含む)";

        public static final ItemField[] fields = {
            new ItemField("プログラム名", "プログラム名，企画実施年月を記入"),
            new ItemField("重要度", "種別を選択"),
            new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…単独企画・実施者，第1企画・実施者，主要共同企画・実施者(第1企画・実施者を除いて2名以内)，<br><b>0.2</b>…その他．"),
            null,
        };

        static final CBItemObj kindItems[] = {
            new CBItemObj("", "", ""),
            new CBItemObj("(1)", "全国レベルの企画・実施", "100"),
            new CBItemObj("(2)", "学内レベルの企画・実施", "50"),
            new CBItemObj("(3)", "部内レベルの企画・実施", "30"),
        };

        Education6(ESSection2005 sec) {
            super(sec, fields);
            this.fieldKindItems = kindItems;
        }
    }

    static class Education7 extends SectionItem2005 {
        public static final String id = "⑦";
        public static final String title = "就職指導担当";

        public static final ItemField[] fields = {
            new ItemField("役職名", "当該年度に就いた役職名，在職（年月\u301c年月）を記入"),
            new ItemField(50.0, "重要度", "(固定)"),
            new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
            null,
        };

        Education7(ESSection2005 sec) {
            super(sec, fields);
        }

        //posthistory
        @Override
        EdbTableCondition[] getTableConditions() {
            // The post must match the regex "就職". Because this is a regex match, any post name
            // containing it qualifies.
            EdbTable ti = getEDB().getTable("posthistory");
            return new EdbTableCondition[]{
                new EdbTableCondition(ti, new EdbColumnCondition[]{
                    EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
                    EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147935)),
                    EdbColumnCondition.createRegexCondition(ti, "@.post", "就職"),
                    createDateCondition(ti, "@.period", ESCommon.YearMode.FISCAL)
                })
            };
        }

        @Override
        boolean itemSetEID() {
            return this.itemSetEID_posthistory();
        }

        @Override
        int itemGetDate() {
            // The date is read from @.period, the same column the fiscal-year condition filters
            // on.
            return this.itemGetDateDatum("@.period");
        }
    }

    static class Education8 extends SectionItem2005 {
        public static final String id = "⑧";
        public static final String title = "インターンシップ担当";

        public static final ItemField[] fields = {
            new ItemField("役職名", "当該年度に就いた役職名，在職（年月\u301c年月）を記入"),
            new ItemField(30.0, "重要度", "(固定)"),
            new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
            null,
        };

        Education8(ESSection2005 sec) {
            super(sec, fields);
        }

        //posthistory
        @Override
        EdbTableCondition[] getTableConditions() {
            // Same posthistory query as Education7, except the post must match "インターンシップ".
            EdbTable ti = getEDB().getTable("posthistory");
            return new EdbTableCondition[]{
                new EdbTableCondition(ti, new EdbColumnCondition[]{
                    EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
                    EdbColumnCondition.createCondition(ti, "@.category", new EdbEID(147935)),
                    EdbColumnCondition.createRegexCondition(ti, "@.post", "インターンシップ"),
                    createDateCondition(ti, "@.period", ESCommon.YearMode.FISCAL)
                })
            };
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
