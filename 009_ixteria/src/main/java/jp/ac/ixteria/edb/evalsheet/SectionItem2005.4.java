package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import jp.ac.ixteria.db.common.MLText;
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
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;

abstract class SectionItem2005 extends SectionItem {
    Color bgc = Color.WHITE;
    String valueKind = "";
    String valueText = "";
    double valueA;
    double valueB;
    double valueC;

    JComboBox fieldKind;

    boolean isAKindItem = false;
    ItemField[] itemFields;
    protected FieldPanel panel_valueA = null;

    FieldPanel makeTitledTextItem(final String title, final String prefix, final JComponent icb, final JTextComponent co, final EdbTableCondition[] conds, final String postfix, final boolean pubmed, final boolean cinii) {
        JComboBox<CBItemObj> cb = null;
        if (ESCommon.batchProcessing) {
            cb = new JComboBox<CBItemObj>();
        } else {
            cb = new JComboBox<CBItemObj>();
        }
        cb.setFont(EdbGUI.MENU_FONT);
        cb.setOpaque(ESCommon.batchProcessing);
        // Entry 0 has an empty id and only serves as the caption, so the box starts on
        // "Operation".
        cb.addItem(new CBItemObj(new MLText("操作", "Operation"), "", ""));
        if (conds != null) {
            // Switching to text mode is offered only when the text is not derived from EDB.
            if (!this.textIsDerivedFromEDB()) {
                cb.addItem(new CBItemObj(new MLText("テキスト入力に切替え", "Switch to text mode"), "", "0"));
            }
            // Per condition, one SEEKER entry and later one REGIST entry are added, each carrying
            // the condition and its index i. The order is seekers, then CHECK, then registers.
            for (int i = 0; i < conds.length; ++i) {
                final EdbTable ti = conds[i].getTable();
                cb.addItem(new CBItemObj(new MLText(new MLText("EDBの【", "Choose in EDB【"), ti.getMLName(), new MLText("】から選択", "】")), "", "SEEKER", conds[i], i));
            }
            cb.addItem(new CBItemObj(new MLText("選択したEDBの情報を確認", "Browse Choosed Information on EDB"), "", "CHECK"));
            for (int i = 0; i < conds.length; ++i) {
                final EdbTable ti = conds[i].getTable();
                cb.addItem(new CBItemObj(new MLText(new MLText("EDBの【", "Register to EDB【"), ti.getMLName(), new MLText("】に登録", "】")), "", "REGIST", conds[i], i));
            }
            if (pubmed) {
                cb.addItem(new CBItemObj(EdbGUI.mlt_ImportPubMed, "", "IMPORT_FROM_PUBMED"));
            }
            if (cinii) {
                cb.addItem(new CBItemObj(EdbGUI.mlt_ImportCiNii_CRID, "", "IMPORT_FROM_CINII_CRID"));
            }
        }
        cb.addItem(new CBItemObj(new MLText("アイテムを複製", "Duplicate this Item"), "", "DUPLICATE_ITEM"));
        cb.addItem(new CBItemObj(new MLText("アイテムを削除", "Delete this Item"), "", "DELETE_ITEM"));
        cb.addActionListener(new TextOperationClass(new MLText("操作", "Operation"), this));
        FieldPanel p = this.makeEtchedPanel(co);
        p.add(0, 0, new EdbLabel(title + ": ", EdbGUI.SUPPLEMENT_FONT), 17);
        if (icb != null) {
            p.add(0, 1, icb, 17);
        }
        else if (TextUtility.textIsValid(prefix)) {
            p.add(0, 1, new EdbLabel(prefix), 17);
        }
        p.add(0, 2, co, 17);
        if (TextUtility.textIsValid(postfix)) {
            p.add(0, 3, new EdbLabel(postfix), 17);
        }
        if (cb != null) {
            p.add(0, 4, cb, 17);
        }
        // Only an empty text gets the bgc background. The default bgc is white.
        if (!this.textIsAvailable(co.getText())) {
            p.setBackground(this.bgc);
        }
        // Only the text component is registered. The operation box reports through its own action
        // listener.
        this.addItemListener(co);
        return p;
    }
    
    FieldPanel makeTitledItem(final String title, final JComboBox co1, final String prefix, final JTextField co2, final String postfix) {
        final FieldPanel p = this.makeEtchedPanel(co2);
        p.add(0, 0, new EdbLabel(title + ": ", EdbGUI.SUPPLEMENT_FONT), 17);
        p.add(0, 1, co1, 17);
        if (TextUtility.textIsValid(prefix)) {
            p.add(0, 2, new EdbLabel(prefix, EdbGUI.SUPPLEMENT_FONT), 17);
        }
        p.add(0, 3, co2, 17);
        if (TextUtility.textIsValid(postfix)) {
            p.add(0, 4, new EdbLabel(postfix, EdbGUI.SUPPLEMENT_FONT), 17);
        }
        if (!this.textIsAvailable(co2.getText())) {
            p.setBackground(this.bgc);
        }
        this.addItemListener(co1);
        this.addItemListener(co2);
        return p;
    }
    
    /**
     * Only a JComboBox with a JTextField is supported. Any other pairing prints a message and
     * returns null, which callers must handle.
     */
    FieldPanel makeTitledItem(final String title, final JComponent co1, final String prefix, final JComponent co2, final String postfix) {
        FieldPanel p = null;
        if (co1 instanceof JComboBox && co2 instanceof JTextField) {
            p = this.makeTitledItem(title, (JComboBox)co1, prefix, (JTextField)co2, postfix);
        }
        else {
            System.err.println("makeTitledItem : Unknown method");
        }
        return p;
    }
    
    FieldPanel makeTitledKindItemA(final String title, final String prefix, final CBItemObj[] kindItems, final String postfix) {
        JComponent fieldA = null;
        // The casts require makeValueField to return a JTextField. The field is read-only, gray
        // and centered, so valueA is changed only through fieldKind.
        fieldA = this.makeValueField(this.valueA);
        ((JTextField)fieldA).setEditable(false);
        ((JTextField)fieldA).setBackground(Color.LIGHT_GRAY);
        ((JTextField)fieldA).setHorizontalAlignment(0);
        this.fieldKind = this.makeChooser(kindItems, this.valueKind);
        final FieldPanel p = this.makeTitledItem(title, this.fieldKind, prefix, fieldA, postfix);
        // Set after the panel is built, marking this item as using the kind chooser.
        this.isAKindItem = true;
        return p;
    }

    private static enum FieldType {
        FT_TEXT,
        FT_TEXTAREA,
        FT_CH021,
        FT_CH1,
        FT_CH081,
        FT_CH234,
        FT_CH34;
    }

    static class ItemField {
        FieldType type = FieldType.FT_TEXT;
        String title;
        String description;
        String postfix;
        double defValue;

        ItemField(final FieldType ft, final String t, final String d, final String pos) {
            this.type = ft;
            this.title = t;
            this.description = d;
            this.postfix = pos;
        }

        ItemField(final String t, final String d, final String pos) {
            this(FieldType.FT_TEXT, t, d, pos);
        }

        ItemField(final String t, final String d) {
            this(FieldType.FT_TEXT, t, d, null);
        }

        /**
         * The only constructor that sets defValue. All others leave it 0.0, which isEmpty treats
         * as a user-entered field.
         */
        ItemField(final double v, final String t, final String d) {
            this(FieldType.FT_TEXT, t, d, null);
            this.defValue = v;
        }

        ItemField(final FieldType ft, final String t, final String d) {
            this(ft, t, d, null);
        }
    }

    private JComboBox make234Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("", "", ""));
        // Buckets the stored value into ranges: 2.5 selects "2", anything below 2.0 selects the
        // blank entry. NaN matches no range, so the first-added blank item stays selected by the
        // combo box's default.
        if (value < 2.0) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("2", "", "2.0"));
        if (2.0 <= value && value < 3.0) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("3", "", "3.0"));
        if (3.0 <= value && value < 4.0) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("4", "", "4.0"));
        if (4.0 <= value) {
            cb.setSelectedItem(item);
        }
        cb.setFont(EdbGUI.MENU_FONT);
        return cb;
    }

    private JComboBox make34Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("3", "", "3.0"));
        // There is no blank entry here: any value below 4.0, including 0, shows as "3".
        if (value < 4.0) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("4", "", "4.0"));
        if (4.0 <= value) {
            cb.setSelectedItem(item);
        }
        cb.setFont(EdbGUI.MENU_FONT);
        return cb;
    }

    private JComboBox make021Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("", "", ""));
        // 0.5 falls in [0.2, 1.0) and shows as "0.2". Values of 1.0 and above show as "1.0".
        if (value < 0.2) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("0.2", "", "0.2"));
        if (0.2 <= value && value < 1.0) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("1.0", "", "1.0"));
        if (1.0 <= value) {
            cb.setSelectedItem(item);
        }
        cb.setFont(EdbGUI.MENU_FONT);
        return cb;
    }

    private JComboBox make081Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("", "", ""));
        // 0.9 falls in [0.8, 1.0) and shows as "0.8".
        if (value < 0.8) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("0.8", "", "0.8"));
        if (0.8 <= value && value < 1.0) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("1.0", "", "1.0"));
        if (1.0 <= value) {
            cb.setSelectedItem(item);
        }
        cb.setFont(EdbGUI.MENU_FONT);
        return cb;
    }

    private JComboBox make1Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("", "", ""));
        if (value < 1.0) {
            cb.setSelectedItem(item);
        }
        cb.addItem(item = new CBItemObj("1.0", "", "1.0"));
        if (1.0 <= value) {
            cb.setSelectedItem(item);
        }
        cb.setFont(EdbGUI.MENU_FONT);
        return cb;
    }

    private JComboBox makeChooser(final CBItemObj[] items, final String id) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        for (final CBItemObj it : items) {
            cb.addItem(it);
            // If no item has this id, the first item stays selected. If several share it, the last
            // one wins. A null getID() throws here.
            if (it.getID().equals(id)) {
                cb.setSelectedItem(it);
            }
        }
        cb.setFont(EdbGUI.MENU_FONT);
        return cb;
    }

    FieldPanel makeEtchedPanel(final JComponent co) {
        final FieldPanel p = new FieldPanel();
        p.setBorder(EdbGUI.etchedBorder);
        // valueHolder keeps the value component so that mouseEntered can find and enable or
        // disable it.
        p.valueHolder = co;
        return p;
    }

    @Override
    void createTupleAndEditFromItemText(final EdbTable ti) {
        // EdbEID.NULL asks for a new tuple. A non-null valueText is offered as a candidate string
        // for it.
        EdbTupleBrowser tb = EdbTupleBrowser.createTupleAndEdit(this.getEDB(), ti, EdbEID.NULL);
        if (tb != null && this.valueText != null) {
            tb.addCandidateString(this.valueText);
        }
    }

    boolean itemSetEID_teaching() {
        EdbTuple tuple = this.getEDB().getTuple(this.valueEID);
        if (tuple == null) {
            return false;
        }
        // Only a valueC of exactly 0.0 is filled from the tuple, so hours already set on the item
        // are kept. The English @.time value is divided by 60: 90 gives valueC 1.5. Every path
        // returns false, even when valueC was set.
        if (this.valueC == 0.0) {
            EdbTC tc = tuple.seek("@.time");
            if (tc != null) {
                EdbDatum d = tc.getFirstDatum();
                if (d != null) {
                    if (d.EnglishIsUsable()) {
                        this.valueC = TextUtility.textToReal(d.getUsableEnglish()) / 60.;
                    }
                }
            }
        }
        return false;
    }

    boolean itemSetEID_article() {
        return false;
    }

    boolean itemSetEID_patent() {
        return false;
    }
    
    boolean itemSetEID_researchactivity() {
        EdbTuple tuple = this.getEDB().getTuple(this.valueEID);
        if (tuple == null) {
            return false;
        }
        // valueText is reset before rebuilding, so a tuple whose XN matches neither branch leaves
        // it empty but still returns true. With budget "A", sponsor "S" and theme "T" the text is
        // "A (S), T". Without @.budget it starts with ", ".
        this.valueText = "";
        if (tuple.getXN().equals("researchactivity")) {
            EdbTC tc;
            if ((tc = tuple.seek("@.budget")) != null) {
                this.valueText = tc.toString();
            }
            if ((tc = tuple.seek("@.budget2")) != null) {
                this.valueText += ", "+tc.toString();
            }
            if ((tc = tuple.seek("@.sponsor")) != null) {
                this.valueText += " ("+tc.toString()+")";
            }
            if ((tc = tuple.seek("@.theme")) != null) {
                this.valueText += ", "+tc.toString();
            }
            if ((tc = tuple.seek("@.amount")) != null) {
                this.valueText += ", "+tc.toString();
            }
        }
        else if (tuple.getXN().equals("collaboration")) {
            EdbTC tc;
            if ((tc = tuple.seek("@.organization")) != null) {
                this.valueText = tc.toString();
            }
            if ((tc = tuple.seek("@.theme")) != null) {
                this.valueText += ", "+tc.toString();
            }
            if ((tc = tuple.seek("@.amount")) != null) {
                this.valueText += ", "+tc.toString();
            }
        }
        return true;
    }
 
    boolean itemSetEID_academicsocietyactivity() {
        return false;
    }

    boolean itemSetEID_socialactivity() {
        return false;
    }
    
    boolean itemSetEID_report() {
        return false;
    }

    boolean itemSetEID_posthistory() {
        return false;
    }
    
    boolean itemSetEID_prize() {
        return false;
    }
    
    boolean itemSetEID_circleassist() {
        return false;
    }

    static class Education1 extends SectionItem2005 {
        public static final String id = "①";
        public static final String title = "講義・演習・実験等(授業)";
        /**
         * isEmpty indexes itemFields by this order, so entries must not be reordered.
         */
        public static final ItemField[] fields = {
            new ItemField(
                "授業科目名",
                "当該年度に担当した授業科目名，年月または年度を記入（授業時間割に記載されているもの）"
            ),
            new ItemField(
                FieldType.FT_CH34,
                "学生の授業評価",
                "学生の授業評価を選択<span style=\"color:red;\">(教員入力時は3に固定)</span><dl><dt>4=授業が良かったと評価された教員のうち上位10%の者<dt>3=普通(4以外)</dl>●全学共通教育と専門科目に分けて評価を実施",
                "(暫定固定)"
            ),
            new ItemField(
                1.0,
                "貢献度",
                "1 (固定)"
            ),
            new ItemField(
                "授業時間数",
                "当該年度に担当した授業の合計時間数を記入（授業時間割に記載の範囲内で実際に担当した時間に限る）小数点以下を四捨五入",
                "時間"
            )
        };

        Education1(final ESSection2005 sec) {
            super(sec, fields);
        }
        
        @Override
        boolean getSupplementImportable() {
            return true;
        }

        @Override
        Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
            // One item per "担当科目" entry, with text "『name』，year年度，term．". Missing year or term
            // parts are dropped, but the brackets and final "．" are always present. An empty list
            // gives an empty collection.
            List<SectionItem2005> items = new ArrayList<>();
            for (UDict ldict : dict.getObjectList(UDict.class, "担当科目")) {
                String text = "";
                Education1 item = new Education1(sec);
                text += "『";
                UObject uoo = ldict.getNodeObject(new UPath("Subject", "NAME"));
                if (uoo != null) { text += uoo.getText(); }
                text += "』";
                uoo = ldict.getNodeObject(new UPath("開講年度"));
                if (uoo != null) { text += "，" + uoo.getText() + "年度"; }
                uoo = ldict.getNodeObject(new UPath("開講学期"));
                if (uoo != null) { text += "，" + uoo.getText(); }
                item.valueText = text + "．";
                items.add(item);
            }
            return items;
        }
        
        @Override
        EdbTableCondition[] getTableConditions() {
            final EdbTable ti = this.getEDB().getTable("teaching");
            // Selects teaching tuples that reference this person and belong to this year.
            return new EdbTableCondition[] { new EdbTableCondition(ti, new EdbColumnCondition[] {
                    EdbColumnCondition.createCondition(ti, "REF", this.getPersonEID()), 
                    EdbColumnCondition.createCondition(ti, "@.year", this.getThisYear())})
            };
        }
        @Override
        boolean itemSetEID() { return this.itemSetEID_teaching(); }
        @Override
        int itemGetDate() { return this.itemGetDateDatum("@.year"); }

        @Override
        public void mouseEntered(final MouseEvent e) {
            // The valueA chooser is editable only for aggregators. The state is re-applied on
            // every mouse entry, before the superclass handling.
            if (this.panel_valueA != null && this.panel_valueA.valueHolder instanceof JComboBox) {
                final JComboBox valueHolder = (JComboBox)this.panel_valueA.valueHolder;
                this.getEvalSheet();
                valueHolder.setEnabled(EvalSheet.isAggregator);
            }
            super.mouseEntered(e);
        }

        @Override
        boolean isEmpty() {
            if (this.itemFields != null) {
                if (this.itemFields[0] != null && (this.eidIsValid() || this.textIsAvailable(this.valueText))) {
                    return false;
                }
                if (this.itemFields[2] != null && this.itemFields[2].defValue == 0.0 && this.valueB != 0.0) {
                    return false;
                }
                if (this.itemFields[3] != null && this.itemFields[3].defValue == 0.0 && this.valueC != 0.0){
                    return false;
                }
            }
            return true;
        }
    }

}
