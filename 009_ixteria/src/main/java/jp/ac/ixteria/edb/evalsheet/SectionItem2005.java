/*
 * Defines the abstract base for one row of an evaluation sheet together with the many concrete row
 * kinds nested inside it. Each row holds a text, an optional link to an EDB record (valueEID), a
 * kind id and three numbers A, B and C, and the row's result is their product. A subclass supplies
 * a four-slot ItemField array and, where needed, kind choices, table conditions for linking
 * records, an itemSetEID hook and a supplement import. makePane builds the Swing editor once
 * through makeGUI, and edits then flow through the focus, action and mouse listeners into recalc,
 * which copies widget values into the fields, recomputes the product and asks the section to
 * refresh its total. The same fields are written to and read from XML and printed as HTML, LaTeX
 * and CSV rows.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.gui.EdbButton;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbDnD;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbHelpViewer;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbTableBrowser;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <p>
 * 2005年版教育研究点検・評価自己点検報告書のアイテム
 * </p>
 * <p>
 * このクラスは抽象クラスである．継承して使用すること
 * </p>
 * 
 * 
 */
abstract class SectionItem2005 extends SectionItem{

    
    /**
     * 各フィールドのパネル
     */
    protected FieldPanel panel_fieldText=null;

    /**
     * The A, B and C panels exist only when the section's category is summable and the matching
     * itemFields slot is non-null. Every use of them checks for null first.
     */
    protected FieldPanel panel_valueA=null;

    protected FieldPanel panel_valueB=null;

    protected FieldPanel panel_valueC=null;


    ////////////////////////////////////////
    // ItemField
    
    static class ItemField {
	/**
	 * Describes one of the four input slots. Slot 0 is the text and slots 1 to 3 are A, B and C.
	 * The type defaults to a plain text field unless a constructor passes another FieldType.
	 */
	FieldType type=FieldType.FT_TEXT;
	String title;
	String description;
	String postfix;
	/**
	 * A non-zero defValue marks a fixed number. The item constructor copies it into valueA, valueB
	 * or valueC, makeField shows it read-only, and isEmpty and getState skip that slot. Only the
	 * (double, String, String) constructor sets it.
	 */
	double defValue;
	ItemField(FieldType ft, String t,String d,String p){
	    type=ft;
	    title=t;
	    description=d;
	    postfix=p;
	}
	ItemField(String t,String d,String p){
	    this(FieldType.FT_TEXT,t,d,p);
	}
	ItemField(String t,String d){
	    this(FieldType.FT_TEXT,t,d,null);
	}
	/**
	 * Always makes an FT_TEXT slot. For example, ItemField(100.0, ...) yields a fixed 100 that is
	 * shown in a grey, uneditable, centered field.
	 */
	ItemField(double v,String t,String d){
	    this(FieldType.FT_TEXT,t,d,null);
	    defValue=v;
	}
	ItemField(FieldType ft,String t,String d){
	    this(ft,t,d,null);
	}
    }


    /////////////////////////////////////////
    // 基底クラス値・取得
    
    private ESSection mySection;


    @Override
    ESSection getSection() {
        return mySection;
    }


    /**
     * Assumes the owning section is an ESSection2005. The cast fails for any other section type.
     */
    EvalSheet2005 getES(){ return ((ESSection2005)mySection).myCategory.getEvalSheet(); }


    /**
     * makePane sets weightx 1, weighty 0 and gridy 0 on these shared constraints before it builds
     * the GUI.
     */
    GridBagConstraints constraints=new GridBagConstraints();

    /**
     * Background for a titled field panel whose value is empty. It starts white, but makePane
     * switches it to yellow before makeGUI, so every empty panel built there starts out
     * highlighted.
     */
    Color bgc=Color.WHITE;

    /**
     * フィールド１の種別とテキストの値
     */
    String valueKind="";

    /**
     * recalc copies this text from the widget, setEID or itemSetEID may replace it with text from
     * the linked record, and makeXML writes it as the Text element.
     */
    String valueText="";

    /**
     * 本体パネル
     */
    EdbPanel panel;

    /**
     * The three factors. recalculation multiplies those whose slot is non-null. Zero means unset:
     * a zero colors the panel yellow and is left out of the XML and of the printed cells.
     */
    double valueA, valueB, valueC;


    /**
     * フィールドAの種別のJComboBox
     */
    JComboBox fieldKind;

    /**
     * フィールド１のテキストの選択肢とフィールドAの種別の選択肢
     */
    String[] fieldTextItems;

    /**
     * Choices for A's kind combo. Each CBItemObj carries an ID, stored as valueKind, and a numeric
     * value as text, which is copied into A. Every table shown starts with a blank entry whose
     * value is empty.
     */
    CBItemObj[] fieldKindItems;

    /**
     * The current kind object. recalc reads it from the combo, imports and itemSetEID overrides
     * set it directly, setEID pushes it back into the combo, and the print methods print its
     * label.
     */
    CBItemObj fieldKind_SelectedObject;

    
    @Override
    EdbPanel getPanel() {
	return panel;
    }


    /**
     * 種別選択が有効なアイテムか否か
     */
    boolean isAKindItem=false;

    /**
     * アイテムの各値設定で使用．サブクラスで定義する．
     */
    ItemField[] itemFields;


    // 下4個は継承先での利用を考慮（レイアウトを各クラスと合わせる）
    final protected int INFO_X=7;

    /**
     * Together with INFO_X above and the two below, describes column 7, row 0, width 1 and height
     * 3. Research2 and Research3 add their ISSN panel at that cell, to the right of the seven
     * columns that makeGUI fills.
     */
    final protected int INFO_Y=0;

    final protected int INFO_W=1;

    final protected int INFO_H=3;


    // 追加項目のインポート
    @Override
    Collection<SectionItem2005> importSupplement(ESSection sec, UDict dict) {
	// Only ESSection2005 sections are dispatched to the typed overload. Any other section yields
	// an empty list, so nothing is imported.
	if(sec instanceof ESSection2005)
	    return importSupplement((ESSection2005)sec,dict);
	else
	    return new ArrayList<SectionItem2005>();
    }

    /**
     * Default for kinds without a supplement source: an empty list. The kinds that return true
     * from getSupplementImportable override this to build one item per source entry.
     */
    Collection<SectionItem2005> importSupplement(ESSection2005 sec, UDict dict) {
	return new ArrayList<SectionItem2005>();
    }


    /**
     * If fields is null or its length is not exactly four, itemFields stays null. makeGUI then
     * builds no field panels and isEmpty reports true. Fixed defaults from slots 1 to 3 are copied
     * into valueA to valueC; for example, Education3 starts with valueA 100.
     */
    SectionItem2005(ESSection sec, ItemField[] fields) {
	mySection = sec;
	if(fields!=null && fields.length == 4){
	    itemFields=fields;
	    if(itemFields[1] != null)
		valueA=itemFields[1].defValue;
	    if(itemFields[2] != null)
		valueB=itemFields[2].defValue;
	    if(itemFields[3] != null)
		valueC=itemFields[3].defValue;
	}
    }


    @Override
    void inspect(){
	// Inspection reuses recalc, so the widget values are re-read, the colors updated and the
	// section total refreshed.
	recalc();
    }


    /////////////////////////////////////////
    // テーブル制約
    
    @Override
    public boolean acceptableEID(EdbEID eid){
	// Kinds whose getTableConditions returns null, such as Management1 and Management4 to
	// Management6, accept no record at all.
	if(getTableConditions()==null)
	    return false;
	EdbTuple tuple = getEDB().getTuple(eid);
	if(tuple==null) return false;
	// A record is accepted when its table name matches the table of any condition. The condition's
	// column constraints, such as owner, year or category, are not evaluated here.
	for(EdbTableCondition con:getTableConditions()){
	    String xn=con.getTable().getXN();
	    if(tuple.getXN().equals(xn))
		return true;
	}
	return false;
    }


    /////////////////////////////////////////
    // 項目値の関連

    @Override
    public boolean setEID(EdbEID eid) {
	// Clearing first means that a rejected EID also drops any previous link.
	valueEID=EdbEID.NULL;
	if(acceptableEID(eid))
	    valueEID=eid;
	// Needs panel_fieldText, so it must run after makeGUI and only for kinds that have a slot-0
	// text field.
	if(eidIsValid()){
	    // When the kind hook returns false, the record's caption becomes the text. Hooks that fill
	    // valueText themselves return true.
	    if(!itemSetEID())
		valueText=getCaptionPlainText(valueEID);
	    panel_fieldText.setText(valueText);
	    // A linked record makes the text grey and read-only. The panel turns cyan if the text
	    // exists and yellow if it is empty.
	    panel_fieldText.textHolder.setBackground(Color.LIGHT_GRAY);
	    panel_fieldText.textHolder.setEditable(false);
	    panel_fieldText.setBackground(textIsAvailable(panel_fieldText.getText())? Color.CYAN :  Color.YELLOW);
	    // Restores into the visible combo a kind that itemSetEID or an import chose.
	    if(isAKindItem && fieldKind_SelectedObject!=null)
		fieldKind.setSelectedItem(fieldKind_SelectedObject);
	    // Pushes into its text field a C that was derived from the record, such as teaching hours
	    // converted by itemSetEID_teaching. A zero C leaves the field as it is.
	    if(valueC!=0 && panel_valueC!=null)
		panel_valueC.setValue(valueC);
	} else {
	    panel_fieldText.textHolder.setBackground(Color.WHITE);
	    panel_fieldText.textHolder.setEditable(true);
	    // valueEIDなし→入力欄の内容（表記情報）を記録する場合でも、本項のチェック判定で不足を判定させるようにする
	    panel_fieldText.setBackground(textIsAvailable(panel_fieldText.getText())? Color.WHITE :  Color.YELLOW);
	}
	// Gives the subclass, for example the ISSN panel in Research2, a chance to show data for the
	// new link.
	itemShow();
	// True when the offered EID is the one now stored; false when it was rejected.
	return eid.equals(valueEID);
    }

    @Override
    public boolean eidListenerSetEID(EdbEID eid){
	// Marks the sheet modified only on a real change, so dropping the same record again does not
	// flag an edit.
	if(!valueEID.equals(eid)) notifyModified();
	return setEID(eid);
    }

    @Override
    public EdbEID eidListenerGetEID(){
	return eid();
    }

    
    @Override
    boolean isEmpty(){
	// A slot with a non-zero default is skipped because its value is always present. For example,
	// Education3 with valueA fixed at 100, valueB 0 and no text or link counts as empty.
	if(itemFields!=null){
	    if(itemFields[0]!=null){
		if(eidIsValid() || textIsAvailable(valueText)) return false;
	    }
	    if(itemFields[1]!=null){
		if(itemFields[1].defValue==0 && valueA!=0) return false;
	    }
	    if(itemFields[2]!=null){
		if(itemFields[2].defValue==0 && valueB!=0) return false;
	    }
	    if(itemFields[3]!=null){
		if(itemFields[3].defValue==0 && valueC!=0) return false;
	    }
	}
	return true;
    }


    @Override
    ESCommon.ES_State getState() {
	// Returns Warning as soon as any required slot is unset: no link and no text in slot 0, or a
	// zero factor whose slot has no default. Education2 with a kind chosen (A 90) and a fixed B of
	// 1 is Normal; with no kind, A is 0 and the state is Warning.
	if(itemFields!=null){
	    if(itemFields[0]!=null){
		if(!eidIsValid() && !textIsAvailable(valueText)) return ESCommon.ES_State.Warning;
	    }
	    if(itemFields[1]!=null){
		if(itemFields[1].defValue==0 && valueA==0) return ESCommon.ES_State.Warning;
	    }
	    if(itemFields[2]!=null){
		if(itemFields[2].defValue==0 && valueB==0) return ESCommon.ES_State.Warning;
	    }
	    if(itemFields[3]!=null){
		if(itemFields[3].defValue==0 && valueC==0) return ESCommon.ES_State.Warning;
	    }
	}
        return ESCommon.ES_State.Normal;
    }


    ////////////////////////////////////////
    // EditRecord

    @Override
    JTextComponent getTextHolder(){
	// Null for kinds without a slot-0 field, such as Diagnosis2 and Diagnosis3, or before makeGUI
	// has run.
	if(panel_fieldText!=null) return panel_fieldText.textHolder;
	return null;
    }


    /* valueField */

    JComponent makeField(ItemField field, double value) {
	// Chooser types build combos whose selection is derived from the current value. FT_TEXT and
	// every other type get a four-column text field.
	switch(field.type){
	case FT_CH1: return make1Chooser(value);
	case FT_CH021: return make021Chooser(value);
	case FT_CH34: return make34Chooser(value);
	case FT_CH234: return make234Chooser(value);
	case FT_CH081: return make081Chooser(value);
	case FT_TEXT:
	default:
	    final JTextField tf = makeValueField(value);
	    // A slot with a fixed default is shown read-only, grey and centered, for example the
	    // contribution 1 in Education1.
	    if(field.defValue!=0){
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
		tf.setHorizontalAlignment(JTextField.CENTER);
	    }
	    return tf;
	}
    }

    /* *********************************************************************************************
     * Description
     * *********************************************************************************************/
    private EdbPanel descriptionPanel=null;

    
    /**
     * Removes the per-field description labels and the bottom description panel, then revalidates
     * so the layout shrinks back.
     */
    void hideDescription(){
        if(!descriptionIsShown()) return;
	if(panel_fieldText!=null) panel_fieldText.hideDescription();
	if(panel_valueA!=null) panel_valueA.hideDescription();
	if(panel_valueB!=null) panel_valueB.hideDescription();
	if(panel_valueC!=null) panel_valueC.hideDescription();
	if(descriptionPanel!=null){
	    panel.remove(descriptionPanel);
	    descriptionPanel=null;
	}
	panel.revalidate();
    }

    
    /**
     * True if any field's description label or the bottom panel is present. showDescription and
     * hideDescription use this to act only once.
     */
    boolean descriptionIsShown() {
	return
	    (panel_fieldText != null && panel_fieldText.desc != null) ||
	    (panel_valueA != null && panel_valueA.desc != null) ||
	    (panel_valueB != null && panel_valueB.desc != null) ||
	    (panel_valueC != null && panel_valueC.desc != null) ||
	    (descriptionPanel != null) ;
    }


    @Override
    void setSelected(boolean sel){
	// Repeated calls with the same state do nothing, so descriptions are not rebuilt on every
	// selection request.
	if(itemIsSelected == sel) return;
	itemIsSelected = sel;
	if(sel) showDescription();
	else hideDescription();
	// Recomputes valueResult from the stored factors without re-reading the widgets.
	recalculation();
    }


    private EdbLabel makeDescriptionLabel(String m, int pwmax) {
	final EdbLabel l;
	// Estimates the width as 12 pixels per character, and longer text is wrapped in a fixed-width
	// HTML table. For example, a 50-character text with pwmax 512 gives 600 > 512 and wraps at 512
	// pixels, while a 30-character text (360) stays on one line.
	if (m.length() * 12 > pwmax)
	    l=new EdbLabel("<html><table width=\"" + pwmax + "\"><tr><td>"+m+"</td></tr></table>", EdbGUI.SUPPLEMENT_FONT);
	else
	    l = new EdbLabel("<html>" + m, EdbGUI.SUPPLEMENT_FONT);
	l.setBorder(EdbGUI.etchedBorder);
	l.setForeground(Color.BLUE);
	return l;
    }


    /**
     * A bordered panel for one slot. valueHolder is the input that getValue reads, textHolder is
     * set only for the slot-0 text, and desc is the description label currently shown, or null.
     */
    class FieldPanel extends EdbPanel {
	JTextComponent textHolder;
	JComponent valueHolder;
	EdbLabel desc;
	/**
	 * Reads the number from whichever input the panel holds. Text that does not parse, including
	 * an empty field, yields 0.
	 */
	double getValue() {
	    if(valueHolder instanceof JTextComponent) {
		JTextComponent field = (JTextComponent)valueHolder;
		double v = 0;
		try {
		    String t = field.getText();
		    // The text is normalized by the EDB, full-width periods become ASCII, and the cleaned
		    // text is written back so the user sees it. For example, "3．5" is shown as "3.5" and
		    // yields 3.5.
		    String ct = SectionItem2005.this.getEDB().textConversion(t);
		    ct = ct.replaceAll("．","."); //全角のピリオドを半角のピリオドに変換する
		    if(!t.equals(ct)) field.setText(ct);
		    if(ct != null) v = Double.parseDouble(ct);
		} catch (NumberFormatException ex) {
		    v = 0;
		}
		return v;
	    }

	    if(valueHolder instanceof JComboBox) {
		JComboBox field = (JComboBox)valueHolder;
		double v = 0;
		try {
		    // Combo entries carry their number as text. The blank first entry has an empty value,
		    // which throws NumberFormatException and so yields 0.
		    v = Double.parseDouble(((CBItemObj)field.getSelectedItem()).getValue());
		} catch (NumberFormatException ex) {
		    v = 0;
		}
		return v;
	    }

	    // Reached for any holder that is neither a text component nor a combo.
	    System.err.println("getFieldValue : Unknown method");

	    return 0;
	}
	/**
	 * Only text inputs can be set, and the panel turns yellow when the new value is 0. A combo
	 * holder is left unchanged, apart from the log line.
	 */
	void setValue(double value) {
	    if(valueHolder instanceof JTextComponent) {
		JTextComponent field = (JTextComponent)valueHolder;

	        field.setText(String.valueOf(value));

		this.setBackground(value == 0?Color.YELLOW:Color.WHITE);

		return;
	    }
	    System.err.println("setValue : Unknown method");
	}
	String getText() {
	    if(textHolder != null) return textHolder.getText();
	    return "";
	}
	void setText(String text) {
	    if(textHolder != null) textHolder.setText(text);
	}
	/**
	 * Adds the label at the given grid cell of this panel, below the input row. desc keeps track
	 * of it for hideDescription and descriptionIsShown.
	 */
	void showDescription(int row, int col, int span, EdbLabel descLabel) {
	    desc = descLabel;
	    add(row, col, span, desc, GridBagConstraints.CENTER);
	}
	void hideDescription() {
	    if(desc == null) return;
	    this.remove(desc);
	    desc = null;
	}
    }

    /**
     * Read-only result field, built only for summable categories. recalc writes the product into
     * it.
     */
    protected FieldPanel panel_result = null;


    @Override
    JComponent makePane(String title) {
	// Builds the GUI only on the first call. Later calls just change the border title, so the
	// widgets keep their state.
	if(panel == null) {
	    panel = new EdbPanel(Color.WHITE);
	    panel.setBorder(EdbGUI.createTitledEtchedBorder(title, EdbGUI.MENU_FONT));

	    constraints.weightx = 1;
	    constraints.weighty = 0;
	    constraints.gridy = 0;

	    // Switching bgc to yellow before makeGUI makes every empty field panel start highlighted.
	    bgc = Color.YELLOW;

	    makeGUI();
	} else {
	    // Relies on the border set on the first call being a TitledBorder.
	    TitledBorder tb = (TitledBorder)panel.getBorder();
	    tb.setTitle(title);
	}

	return panel;
    }


    void showDescription() {
	// Does nothing if the descriptions are already shown or the GUI has not been built. Field
	// descriptions go below each input, and a panel of notes and buttons goes below the whole
	// item.
	if(descriptionIsShown()) return;
	if(panel == null) return;

	ItemField[] itemFields = this.itemFields;

	// Width limits differ per slot: 512 pixels for the slot-0 text, 256 for A, and 192 for B and
	// C. Each label is added only when its slot has non-empty description text.
	if(panel_fieldText != null && itemFields != null && itemFields.length > 0 && itemFields[0] != null && TextUtility.textIsValid(itemFields[0].description)) {
	    panel_fieldText.showDescription(1,1,3,makeDescriptionLabel(itemFields[0].description, 512));
	}
	if(panel_valueA != null && itemFields != null && itemFields.length > 1 && itemFields[1] != null && TextUtility.textIsValid(itemFields[1].description)) {
	    panel_valueA.showDescription(1,0,4,makeDescriptionLabel(itemFields[1].description, 256));
	}
	if(panel_valueB != null && itemFields != null && itemFields.length > 2 && itemFields[2] != null && TextUtility.textIsValid(itemFields[2].description)) {
	    panel_valueB.showDescription(1,0,4,makeDescriptionLabel(itemFields[2].description, 192));
	}
	if(panel_valueC != null && itemFields != null && itemFields.length > 3 && itemFields[3] != null && TextUtility.textIsValid(itemFields[3].description)) {
	    panel_valueC.showDescription(1,0,4,makeDescriptionLabel(itemFields[3].description, 192));
	}
	
	// Row 0 of this panel holds class-specific notes, row 1 holds reference buttons and row 2
	// holds the help and hide buttons.
	descriptionPanel = new EdbPanel(Color.WHITE);
	int row = 0;
	String description = "";
	// Compares the exact class, so only these kinds get the red notes; a further subclass would
	// get none.
	if(this.getClass() == Research2.class) {
	    description += "<span style=\"color:red;\">";
	    description += "論文・作品については年度ではなく，歴年の業績を対象とします．";
	    description += "</span>";
	}
	else if(this.getClass() == Research3.class) {
	    description += "<span style=\"color:red;\">";
	    description += "学会発表等については年度の業績を対象とします．";
	    description += "</span>";
	}
	else if(this.getClass() == Research6.class) {
	    description += "<span style=\"color:red;\">";
	    description += "このセクションの集計値は，各アイテムの結果の合計値ではありません．<br>";
	    description += "各アイテムの結果の合計値(額)により評価点を算出し，それがセクションの集計値として画面に表示されております．<br>";
	    description += "<table border=\"1\">";
	    description += "<tr><th>アイテムの合計額</th><th>評価点</th></tr>";
	    description += "<tr align=\"right\"><td>5000万円以上</td><td>500</td></tr>";
	    description += "<tr align=\"right\"><td>3000万円以上\u301c5000万円未満</td><td>300</td></tr>";
	    description += "<tr align=\"right\"><td>1000万円以上\u301c3000万円未満</td><td>200</td></tr>";
	    description += "<tr align=\"right\"><td>300万円以上\u301c1000万円未満</td><td>150</td></tr>";
	    description += "<tr align=\"right\"><td>300万円未満</td><td>100</td></tr>";
	    description += "</table>";
	    description += "</span>";
	}
	if(!description.equals("")) descriptionPanel.add(row,0,2,new EdbLabel("<html>\n"+description));
	row++;

	// The anchor is built from the 1-based category and section indexes. For example, category
	// index 1 and section index 4 give "2-5", which is appended to the help address after "#".
	String anc = (mySection.getCategory().getIndex()+1) + "-" + (mySection.getIndex()+1);
	// Management5 and Management6 get a button for the committee table, plus, for certain year
	// values, a red button in column 1 for that year's member list.
	if(this.getClass() == Management5.class || this.getClass() == Management6.class) {
	    EdbButton memberTableButton;
	    {
		EDB edb = getEDB();
		MLText title = new MLText("別表「組織運営の⑤⑥にかかる全学委員会一覧表」を見る");
		memberTableButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/zengakuiinkai.pdf"));
	    }
	    memberTableButton.setFont(EdbGUI.MENU_FONT);
	    memberTableButton.setBackground(Color.WHITE);
	    descriptionPanel.add(row,0,memberTableButton);

	    if(getThisYear() == 2007) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2007年度(平成19年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h19meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2008) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2008年度(平成20年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h20meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2009) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2009年度(平成21年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h21meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2010) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2010年度(平成22年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h22meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2011) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2011年度(平成23年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h23meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2012) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2012年度(平成24年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h24meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	    else if(getThisYear() == 2013) {
		EdbButton memberListButton;
		{
		    EDB edb = getEDB();
		    MLText title = new MLText("「2013年度(平成25年度)の全学委員会委員名簿」を見る");
		    memberListButton = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h25meibo/index.htm"));
		}
		memberListButton.setFont(EdbGUI.MENU_FONT);
		memberListButton.setForeground(Color.RED);
		memberListButton.setBackground(Color.WHITE);
		descriptionPanel.add(row,1,memberListButton);
	    }
	}
	// Support1 gets a button for the support-duty classification sheet in column 0 of the
	// reference row.
	if(this.getClass() == Support1.class) {
	    EdbButton viewGakunaiJigyoHten;
	    {
		EDB edb = getEDB();
		MLText title = new MLText("別紙「全学的支援業務分類表」を見る");
		viewGakunaiJigyoHten = new EdbButton(new EdbHelpViewer.Action(edb,title,"http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/siengyoum.pdf"));
	    }
	    viewGakunaiJigyoHten.setFont(EdbGUI.MENU_FONT);
	    viewGakunaiJigyoHten.setBackground(Color.WHITE);
	    descriptionPanel.add(row,0,viewGakunaiJigyoHten);
	}
	row++;

	//教員業績評価の入力上の留意点
	String helpURL = null;
	// Only the listed year values have a help page. For any other year helpURL stays null and no
	// help button is added.
	if(getThisYear() == 2007) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2008.htm" + "#" + anc;
	else if(getThisYear() == 2008) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2009.htm" + "#" + anc;
	else if(getThisYear() == 2009) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2010.htm" + "#" + anc;
	else if(getThisYear() == 2010) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2011.htm" + "#" + anc;
	else if(getThisYear() == 2011) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2012.htm" + "#" + anc;
	else if(getThisYear() == 2012) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2013.htm" + "#" + anc;
	else if(getThisYear() == 2013) helpURL = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2014.htm" + "#" + anc;

	EdbButton viewRyuiten = null;
	if(helpURL != null) viewRyuiten = new EdbButton(new EdbHelpViewer.Action(getEDB(),new MLText("この項目の『教員業績評価の入力上の留意点』を見る"),helpURL));
	if(viewRyuiten != null) {
	    viewRyuiten.setFont(EdbGUI.MENU_FONT);
	    viewRyuiten.setBackground(Color.WHITE);
	    descriptionPanel.add(row,0,viewRyuiten);
	}
	
	// Its action command is handled by actionPerformed, which calls hideDescription.
	EdbButton hideButton = new EdbButton(new MLText("解説文を消す","Hide Explanation"));
	hideButton.addActionListener(this);
	hideButton.setActionCommand("jp.ac.ixteria.edb.evalsheet.SectionItem.HideDescription");
	hideButton.setFont(EdbGUI.MENU_FONT);
	hideButton.setBackground(Color.WHITE);
	descriptionPanel.add(row,1,hideButton);
	
	// Placed on grid row 2 across seven columns, below the text on row 0 and the factors on row 1.
	panel.add(2,0,7,descriptionPanel);
	panel.revalidate();
    }


	/**
	 * アイテムのフィールドの種類
	 */
	enum FieldType {
		/**
		 * The FT_CH types are combo choosers whose entries match the suffix; for example, FT_CH021
		 * offers blank, 0.2 and 1.0, and FT_CH34 offers 3 and 4. FT_TEXTAREA, like every slot-0
		 * type other than FT_TEXT, gets a ten-row text area.
		 */
		FT_TEXT, FT_TEXTAREA, FT_CH021, FT_CH1, FT_CH081, FT_CH234, FT_CH34
	}


	/**
	 * Lays out slot 0 on grid row 0 across seven columns. For summable categories it then lays out
	 * A, "×", B, "×", C, "=" and the result in columns 0 to 6 of row 1. Every panel built
	 * registers this item as a mouse listener, so clicks select the item. The subclass hooks
	 * itemMakeGUI and itemShow run last, so they can rely on the base panels.
	 */
	void makeGUI() {
		// フィールドパネル作成
		if (itemFields != null) {
			// フィールド１
			if (itemFields[0] != null) {
				JTextComponent fieldText = null;
				// A plain-text slot is a one-row area. When its text must come from EDB, it shows
				// a grey, read-only prompt, and a click opens a seeker for each table condition.
				if (itemFields[0].type == FieldType.FT_TEXT) {
					fieldText = makeTextArea(valueText, 60, 1);
					if (textIsDerivedFromEDB()) {
						fieldText.setEditable(false);
						fieldText.setText("(EDBの登録情報を選んでドラッグアンドドロップして下さい)");
						fieldText.setBackground(Color.LIGHT_GRAY);
						fieldText.addMouseListener(new TextMouseListener(this) {
							@Override
							public void mouseClicked(MouseEvent me) {
								// Kinds that derive text from EDB need non-null conditions here;
								// every kind shown that overrides textIsDerivedFromEDB returns
								// them.
								for (EdbTableCondition tcon : getTableConditions()) {
									EdbTableBrowser.createSeeker(getEDB(), item, tcon, "REF",
											getPersonEID());
								}

							}

						});
					}
				} else {
					// Other slot-0 types get a ten-row area.
					fieldText = makeTextArea(valueText, 60, 10);
				}
				fieldText.addMouseListener(this);
				//Combo Box項目
				JComboBox<String> cb = null;
				// Preset text choices, as in Diagnosis1, add a combo whose first entry is a
				// prompt. The text then becomes read-only, so only preset entries can be entered.
				if (fieldTextItems != null) {
					cb = new JComboBox<String>(fieldTextItems);
					cb.setFont(EdbGUI.MENU_FONT);
					cb.setOpaque(ESCommon.batchProcessing);
					cb.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent ae) {
							Object co = ae.getSource();
							if (co instanceof JComboBox) {
								if (panel_fieldText != null) {
									// Index 0 is the prompt. Picking a real entry copies it into
									// the text and runs recalc, and the combo is then reset to the
									// prompt so the same entry can be picked again.
									if (((JComboBox) co).getSelectedIndex() > 0) {
										Object o = ((JComboBox) co).getSelectedItem();
										if (o instanceof String) {
											String s = (String) o;
											if (TextUtility.textIsValid(s)) {
												panel_fieldText.setText(s);
												recalc();
											}
										}
									}
									((JComboBox) co).setSelectedIndex(0);
								}
							}
						}
					});
					fieldText.setEditable(false);
				}
				// makeTitledTextItem puts the optional preset combo at column 1 and appends the
				// operation combo. textHolder is assigned afterwards because makeEtchedPanel sets
				// only valueHolder.
				panel_fieldText = makeTitledTextItem(itemFields[0].title, "", cb, fieldText,
						getTableConditions(), itemFields[0].postfix,
						getPubMedImportable(), getCiNiiImportable());
				panel_fieldText.textHolder = fieldText;

				panel.add(panel_fieldText, makeGBConstraints(0, 0, 7, 1.0, GridBagConstraints.WEST));
				panel_fieldText.addMouseListener(this);
			}
			// 数値からの計算系の場合
			if (mySection.getCategory().isSummable()) {
				// フィールド２：A
				if (itemFields[1] != null) {
					// With kind choices, A becomes a read-only number driven by a kind combo.
					// Otherwise makeField chooses between a text field and a chooser.
					if (fieldKindItems != null)// 選択ボックスがある場合
						panel_valueA = makeTitledKindItemA(itemFields[1].title, "A",
								fieldKindItems, itemFields[1].postfix);
					else {
						JComponent fieldA = makeField(itemFields[1], valueA);
						panel_valueA = makeTitledItem(itemFields[1].title, "A", fieldA,
								itemFields[1].postfix);
					}
					panel.add(panel_valueA, makeGBConstraints(1, 0, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueA.addMouseListener(this);
				}
				// フィールド３：B
				if (itemFields[2] != null) {
					JComponent fieldB = makeField(itemFields[2], valueB);
					// The operator labels are separate grid cells, so A, B, C and the result keep
					// columns 0, 2, 4 and 6.
					panel.add(new EdbLabel(" × "), makeGBConstraints(1, 1, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueB = makeTitledItem(itemFields[2].title, "B", fieldB,
							itemFields[2].postfix);
					panel.add(panel_valueB, makeGBConstraints(1, 2, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueB.addMouseListener(this);
				}
				// フィールド４：C
				if (itemFields[3] != null) {
					JComponent fieldC = makeField(itemFields[3], valueC);
					panel.add(new EdbLabel(" × "), makeGBConstraints(1, 3, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueC = makeTitledItem(itemFields[3].title, "C", fieldC,
							itemFields[3].postfix);
					panel.add(panel_valueC, makeGBConstraints(1, 4, 1, 1.0, GridBagConstraints.CENTER));
					panel_valueC.addMouseListener(this);
				}

				// A×B×C
				panel.add(new EdbLabel(" ＝ "), makeGBConstraints(1, 5, 1, 1.0, GridBagConstraints.CENTER));
				// 結果
				panel_result = makeTitledItem("結果", "", makeResultField(valueResult), "");
				panel.add(panel_result, makeGBConstraints(1, 6, 1, 1.0, GridBagConstraints.EAST));
				panel_result.addMouseListener(this);
			}
			// Re-applies a link loaded from XML now that panel_fieldText exists. This fills the
			// text, the colors and any kind or C that the record supplies.
			if (eidIsValid())
				setEID(valueEID);
		} // if(itemFields!=null)
		// 各アイテムのGUI作成
		itemMakeGUI();
		// 指定した値を画面に表示
		itemShow();

		panel.addMouseListener(this);
		// The whole item panel becomes a drag source with move semantics.
		EdbDnD.createDefaultDragGestureRecognizer(panel, DnDConstants.ACTION_MOVE, this);
	}


	/**
	 * サブクラスでのGUI作成
	 */
	protected void itemMakeGUI() {
	}


	/**
	 * サブクラスでの値の表示
	 */
	protected void itemShow() {
	}


	/**
	 * 合計もしくは総合得点を表示するフィールドを作成する．
	 * 
	 * @param value 設定する値
	 * @return 作成されたTextField
	 */
	protected JTextField makeResultField(double value) {
		// Five columns, read-only, grey and centered. A zero value shows as blank because
		// makeValueField is used.
		JTextField fieldTotal = makeValueField(value, 5);
		JTextField tf = fieldTotal;
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
		tf.setHorizontalAlignment(SwingConstants.CENTER);
		return fieldTotal;
	}


	/**
	 * 指定した値を表示するフィールドを作成する．
	 * 
	 * @param value 設定する値
	 * @return 作成されたTextField
	 */
	protected JTextField makeValueField(double value, int size) {
		JTextField tf;
		// Zero is shown as an empty field, so unset factors appear blank. Other values use
		// String.valueOf, so 100 is shown as "100.0".
		if (value != 0) {
			tf = new JTextField(String.valueOf(value), size);
		} else {
			tf = new JTextField("", size);
		}
		tf.setFont(EdbGUI.NORMAL_FONT);
		return tf;
	}

	protected JTextField makeTextField(String value, int size) {
		JTextField tf = new JTextField(value, size);
		tf.setFont(EdbGUI.NORMAL_FONT);
		return tf;
	}


	protected JTextArea makeTextArea(String value, int width, int height) {
		// JTextArea takes rows before columns, so height is passed first.
		JTextArea ta = new JTextArea(value, height, width);
		ta.setFont(EdbGUI.NORMAL_FONT);
		ta.setBorder(EdbGUI.etchedBorder);
		ta.setLineWrap(true);
		Keymap km = ta.getKeymap();
		// Enter moves focus to the next component instead of inserting a newline. The focus loss
		// then runs recalc through focusLost when the area is registered with addItemListener.
		km.addActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						Object co = ae.getSource();
						if (co instanceof Component) {
							((Component) co).transferFocus();
						}
					}
				});
		return ta;
	}


	/**
	 * フィールド値表示用のJTextFieldの作成
	 * 
	 * @param value 表示する値
	 * @return 作成されたText Field
	 */
	protected JTextField makeValueField(double value) {
		return makeValueField(value, 4);
	}


	// 書き込み禁止とする
	void fixTextField(JTextField tf) {
		tf.setEditable(false);
		tf.setBackground(Color.LIGHT_GRAY);
	}


	@Override
	void recalculation() {
		// Only summable categories get a product, and factors whose slot is null are left out. For
		// example, Education4 with kind (1), giving A 300, and contribution B 0.2 yields 300 × 0.2
		// = 60. For other categories valueResult keeps its previous value.
		if(mySection.getCategory().isSummable()){
			valueResult = 1;
			if (itemFields != null) {
				if (itemFields[1] != null)
					valueResult *= valueA;
				if (itemFields[2] != null)
					valueResult *= valueB;
				if (itemFields[3] != null)
					valueResult *= valueC;
			}
		}
	}


	/**
	 * The single point that syncs widgets to fields. Each changed value calls notifyModified, the
	 * panels are recolored, the product is recomputed and the section total is refreshed. The
	 * order matters: the kind's value must be written into A's field before A is read.
	 */
	private void recalc() {
		if (panel_fieldText != null) {
			String s = panel_fieldText.getText();
			// One-line slots have their line breaks collapsed, and the cleaned text is written
			// back to the widget.
			if (itemFields[0].type == FieldType.FT_TEXT) {
				String s2 = TextUtility.textToOneLine(s);
				if (!s.equals(s2))
					panel_fieldText.setText(s2);
				s = s2;
			}
			// The EDB prompt placeholder is not user text, so it is stored as empty.
			if ("(EDBの登録情報を選んでドラッグアンドドロップして下さい)".equals(s))
				s = "";
			if (!valueText.equals(s)) notifyModified();
			valueText = s;
			// Yellow for empty text, cyan for text backed by a valid link, white for typed text.
			if (!textIsAvailable(valueText)){
				panel_fieldText.setBackground(Color.YELLOW);
			} else if (eidIsValid()) {
				panel_fieldText.setBackground(Color.CYAN);
			} else
				panel_fieldText.setBackground(Color.WHITE);
		}
		if (isAKindItem) {
			// Assumes that fieldKind was built by makeTitledKindItemA, which is also what sets
			// isAKindItem. For example, choosing Education4's entry (2) writes "100" into A, and A
			// then reads as 100.
			fieldKind_SelectedObject = (CBItemObj) fieldKind.getSelectedItem();
			String s = fieldKind_SelectedObject.getID();
			if (!valueKind.equals(s)) notifyModified();
			valueKind = s;
			if (panel_valueA != null) {
				((JTextField) panel_valueA.valueHolder).setText(fieldKind_SelectedObject.getValue());
			}
		}
		if (panel_valueA != null) {
			double v = panel_valueA.getValue();
			if(valueA != v) notifyModified();
			valueA = v;
			panel_valueA.setBackground(valueA == 0 ? Color.YELLOW : Color.WHITE);
		}
		if (panel_valueB != null) {
			double v = panel_valueB.getValue();
			if(valueB != v) notifyModified();
			valueB = v;
			panel_valueB.setBackground(valueB == 0 ? Color.YELLOW : Color.WHITE);
		}
		if (panel_valueC != null) {
			double v = panel_valueC.getValue();
			if(valueC != v) notifyModified();
			valueC = v;
			panel_valueC.setBackground(valueC == 0 ? Color.YELLOW : Color.WHITE);
		}
		recalculation();
		// A zero product leaves the result blank. The panel color follows getState, so any missing
		// required value also shows here.
		if (panel_result != null) {
			( (JTextField)(panel_result.valueHolder)).setText(valueResult != 0 ? 
					TextUtility.textFromReal(1, valueResult) : "");
			panel_result.setBackground(ESCommon.ES_getBGC(getState()));
		}
		// Pushes the new result up so the section total stays current.
		mySection.refreshTotal();
	}


	/**
	 * アイテム内のフォーカスが変わった場合にセクションのフォーカスも要求する
	 */
	@Override
	public void focusGained(FocusEvent e) {
		// Any input gaining focus asks the section to select this item, which in turn may show its
		// descriptions through setSelected.
		mySection.requestSelect(this);
	}


	@Override
	public void focusLost(FocusEvent e) {
		// Leaving any registered input commits its value.
		recalc();
	}


	/**
	 * ポップアップメニューの処理
	 */
	private JPopupMenu itemPopupMenu = null;


	@Override
	public void actionPerformed(ActionEvent ae) {
		// Commands come from the hide button and the popup menu items. Everything else, such as
		// Enter in a text field or a combo selection, falls to the default branch.
		switch (ae.getActionCommand()) {
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.HideDescription":
			hideDescription();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
			if (panel_fieldText != null)
				panel_fieldText.textHolder.cut();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
			if (panel_fieldText != null)
				panel_fieldText.textHolder.copy();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
			if (panel_fieldText != null)
				panel_fieldText.textHolder.paste();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate":
			mySection.duplicateItem(this);
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
			mySection.removeItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToTop":
			mySection.moveTopItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToPrevious":
			mySection.movePreviousItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToNext":
			mySection.moveNextItem(this);
			break;
		case "jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToLast":
			mySection.moveEndItem(this);
			break;
		default://ComboBox表項目の選択による変更を認識するため
			recalc();
			break;
		}
	}


	@Override
	public void mouseClicked(MouseEvent e) {
		// A click anywhere in the item commits pending edits before asking the section to select
		// it.
		recalc();
		mySection.requestSelect(this);
	}


	/**
	 * ポップアップメニュー表示
	 * 
	 * @param e
	 */
	protected void mousePopupShow(MouseEvent e) {
		// Editable text gets a cut, copy and paste menu, and the item background gets duplicate,
		// delete and move entries. In a section of 3 items, index 0 has top and previous disabled,
		// and index 2 has next and last disabled.
		Component c = e.getComponent();
		itemPopupMenu = null;
		if (panel_fieldText != null && c == panel_fieldText.textHolder &&
				panel_fieldText.textHolder.isEditable()) {
			itemPopupMenu = new JPopupMenu();
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Cut, this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut"));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Copy, this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy"));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Paste, this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste"));
		} else if (c == panel) {
			itemPopupMenu = new JPopupMenu();
			int allNum = mySection.getNumberOfItems();
			int myIdx = mySection.getItemIndex(this);
			itemPopupMenu.add(new EdbMenu.Item(new MLText("(アイテム" + (myIdx + 1) + ")",
					"(Item " + (myIdx + 1) + ")"), false));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Duplicate, this, "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate"));
			itemPopupMenu.add(new EdbMenu.Item(EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("最初に移動", "Move to Top"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToTop", myIdx > 0));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("前に移動", "Move to Previous"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToPrevious", myIdx > 0));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("後ろに移動", "Move to Next"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToNext", myIdx < (allNum - 1)));
			itemPopupMenu.add(new EdbMenu.Item(new MLText("最後に移動", "Move to Last"), this,
					"jp.ac.ixteria.edb.evalsheet.SectionItem.MoveToLast", myIdx < (allNum - 1)));
		}
		// A click on any other component, or on read-only text, builds no menu.
		if (itemPopupMenu != null && itemPopupMenu.getComponentCount() > 0) {
			itemPopupMenu.show(e.getComponent(), e.getX() + 8, e.getY());
		} else {
			itemPopupMenu = null;
		}
	}


	@Override
	public void mousePressed(MouseEvent e) {
		// Checked on both press and release because platforms differ in which event is the popup
		// trigger.
		if (e.isPopupTrigger()) mousePopupShow(e);
	}


	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) mousePopupShow(e);
	}


	@Override
	public void mouseEntered(MouseEvent e) {
		// Shows the hand cursor and the popup hint in the assist area. Kinds with table conditions
		// also get the drag-and-drop hint.
		EdbCursor.setHandCursor(e);
		e.getComponent();
		ESCommon.clearAssistMsg();
		ESCommon.showAssistMsg(EdbGUI.mlt_PopupWillBeShown);
		if (getTableConditions() != null)
			ESCommon.showAssistMsg(new MLText("EDBに目的の情報が登録されている場合には「操作」メニューで，EDBの情報の一覧を表示し，目的の情報をアイテム内にドラッグアンドドロップして下さい．",
					"If target information is registered in EDB, show the list of information using [Operation] menu, then Drag the target information and Drop it into Item."));
	}


	@Override
	public void mouseExited(MouseEvent e) {
		e.getComponent();
		// Restores the normal cursor set by mouseEntered.
		EdbCursor.setNormalCursor(e);
	}


	/**
	 * アイテムに変更があった場合のフィードバックを与える
	 * 
	 * @param tf 変更が可能な入力フィールド
	 */
	protected void addItemListener(JTextComponent tf) {
		// Text fields commit on Enter through actionPerformed, and every text component also
		// commits on focus loss.
		if (tf instanceof JTextField) {
			( (JTextField) tf).addActionListener(this);
		}
		tf.addFocusListener(this);
	}


	/**
	 * アイテムに変更があった場合のフィードバックを与える
	 * 
	 * @param cb 変更可能な選択ボックス
	 */
	protected void addItemListener(JComboBox cb) {
		// A combo selection reaches actionPerformed and, through the default branch, recalc.
		cb.addActionListener(this);
	};


	/**
	 * 項目名を持つアイテムフィールドを作成する．
	 * 
	 * @param title 項目名
	 * @param prefix 入力フィールドの直前に置くテキスト
	 * @param co 入力フィールドとなる部品
	 * @param postfix 入力フィールドの直後に置くテキスト
	 * @return 項目名が付けられたアイテムフィールドパネル
	 */
	FieldPanel makeTitledItem(String title, String prefix, JComponent co, String postfix) {
		// オブジェクトを入れるためのパネルを使用
		FieldPanel p = makeEtchedPanel(co);
		// x,y,obj,align
		p.add(0, 0, new EdbLabel(title + ": ", EdbGUI.SUPPLEMENT_FONT), GridBagConstraints.WEST);
		// Grid columns on row 0: title at 0, optional prefix at 1, input at 2, optional postfix at
		// 3.
		if (TextUtility.textIsValid(prefix)) {
			p.add(0, 1, new EdbLabel(prefix), GridBagConstraints.WEST);
		}
		p.add(0, 2, co, GridBagConstraints.WEST);
		if (TextUtility.textIsValid(postfix)) {
			p.add(0, 3, new EdbLabel(postfix), GridBagConstraints.WEST);
		}
		// Empty inputs start with the bgc highlight. The combo branch assumes that every entry is
		// a CBItemObj.
		if (co instanceof JTextComponent) {
			JTextComponent tf = (JTextComponent) co;
			if (!textIsAvailable(tf.getText())){
				p.setBackground(bgc);
			}
			addItemListener(tf);
		} else if (co instanceof JComboBox) {
			JComboBox cb = (JComboBox) co;
			if (!textIsAvailable(((CBItemObj) (cb.getSelectedItem())).getValue())){
				p.setBackground(bgc);
			}
			addItemListener(cb);
		} else {
			System.err.println("makeTitledItem : Unknown class" + co.getClass());
		}
		return p;
	}


    /**
     * Builds the slot-0 panel: title at column 0, the preset combo or prefix at 1, the text at 2,
     * the postfix at 3 and an operation combo at 4. The numeric alignment 17 is
     * GridBagConstraints.WEST.
     */
    FieldPanel makeTitledTextItem(final String title, final String prefix, final JComponent icb, final JTextComponent co, final EdbTableCondition[] conds, final String postfix, final boolean pubmed, final boolean cinii) {
        JComboBox<CBItemObj> cb = null;
        if (ESCommon.batchProcessing) {
            cb = new JComboBox<CBItemObj>();
        } else {
            cb = new JComboBox<CBItemObj>();
        }
        cb.setFont(EdbGUI.MENU_FONT);
        cb.setOpaque(ESCommon.batchProcessing);
        // Entry 0 is the prompt. The third CBItemObj argument is the operation code passed to the
        // listener registered below, and table entries also carry their condition and its index.
        cb.addItem(new CBItemObj(new MLText("操作", "Operation"), "", ""));
        if (conds != null) {
            // Switching to free text is offered only when the text is not required to come from
            // EDB.
            if (!this.textIsDerivedFromEDB()) {
                cb.addItem(new CBItemObj(new MLText("テキスト入力に切替え", "Switch to text mode"), "", "0"));
            }
            // One seek entry and one register entry per table condition, so two tables give two of
            // each, with the browse entry between them.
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
        if (!this.textIsAvailable(co.getText())) {
            p.setBackground(this.bgc);
        }
        this.addItemListener(co);
        return p;
    }

    
    /**
     * Kind combo at column 1, prefix at 2, value field at 3 and postfix at 4, all on row 0. Both
     * inputs commit through this item's listeners.
     */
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
     * Dispatches to the combo-plus-field layout. Any other pairing logs an error and returns null.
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

    
    /**
     * A shows the numeric value of the chosen kind, so it is read-only, grey and centered;
     * alignment 0 is SwingConstants.CENTER.
     */
    FieldPanel makeTitledKindItemA(final String title, final String prefix, final CBItemObj[] kindItems, final String postfix) {
        JComponent fieldA = null;
        fieldA = this.makeValueField(this.valueA);
        ((JTextField)fieldA).setEditable(false);
        ((JTextField)fieldA).setBackground(Color.LIGHT_GRAY);
        ((JTextField)fieldA).setHorizontalAlignment(0);
        this.fieldKind = this.makeChooser(kindItems, this.valueKind);
        final FieldPanel p = this.makeTitledItem(title, this.fieldKind, prefix, fieldA, postfix);
        // Setting this flag is what makes recalc read fieldKind and copy the kind value into A.
        this.isAKindItem = true;
        return p;
    }


    /**
     * Selects the highest entry not above value, and anything under 2 selects blank. For example,
     * 3.7 selects "3", and 4 or more selects "4".
     */
    private JComboBox make234Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("", "", ""));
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


    /**
     * Has no blank entry, so an unset value 0 selects "3", and valueA becomes 3 at the first
     * recalc.
     */
    private JComboBox make34Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("3", "", "3.0"));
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


    /**
     * For example, 0.5 selects "0.2", 1.0 or more selects "1.0", and anything below 0.2 selects
     * blank.
     */
    private JComboBox make021Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("", "", ""));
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


    /**
     * Values from 0.8 up to just below 1.0 select "0.8", and 1.0 or more selects "1.0".
     */
    private JComboBox make081Chooser(final double value) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        CBItemObj item;
        cb.addItem(item = new CBItemObj("", "", ""));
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


    /**
     * Any value of 1 or more selects "1.0", so imports that preset valueB to 1.0 show that entry.
     */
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


    /**
     * Selects the entry whose ID equals id, the last one if several match. With no match, the
     * combo keeps its default selection, which is the first entry added.
     */
    private JComboBox makeChooser(final CBItemObj[] items, final String id) {
        final JComboBox<CBItemObj> cb = new JComboBox<CBItemObj>();
        cb.setOpaque(ESCommon.batchProcessing);
        for (final CBItemObj it : items) {
            cb.addItem(it);
            if (it.getID().equals(id)) {
                cb.setSelectedItem(it);
            }
        }
        cb.setFont(EdbGUI.MENU_FONT);
        return cb;
    }


    /**
     * Only valueHolder is set, so callers that need textHolder assign it themselves.
     */
    FieldPanel makeEtchedPanel(final JComponent co) {
        final FieldPanel p = new FieldPanel();
        p.setBorder(EdbGUI.etchedBorder);
        p.valueHolder = co;
        return p;
    }


    @Override
    void createTupleAndEditFromItemText(final EdbTable ti) {
        // Opens an editor for a new record in the table and offers the current text as a candidate
        // string.
        EdbTupleBrowser tb = EdbTupleBrowser.createTupleAndEdit(this.getEDB(), ti, EdbEID.NULL);
        if (tb != null && this.valueText != null) {
            tb.addCandidateString(this.valueText);
        }
    }


    /**
     * Fills C only while it is still 0, taking the record's time datum divided by 60; a usable
     * English value of 5400 gives 90. Returns false, so setEID still uses the record caption as
     * the text.
     */
    boolean itemSetEID_teaching() {
        EdbTuple tuple = this.getEDB().getTuple(this.valueEID);
        if (tuple == null) {
            return false;
        }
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


    /**
     * Returns false, so setEID uses the linked record's caption as the text.
     */
    boolean itemSetEID_article() {
        return false;
    }


    /**
     * Like the article hook: the caption becomes the text.
     */
    boolean itemSetEID_patent() {
        return false;
    }

    
    /**
     * Builds the text from record columns in a fixed order and returns true, so the caption is not
     * used. For example, budget "B", sponsor "S" and theme "T" give "B (S), T". Records from any
     * other table leave the text empty.
     */
    boolean itemSetEID_researchactivity() {
        EdbTuple tuple = this.getEDB().getTuple(this.valueEID);
        if (tuple == null) {
            return false;
        }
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

 
    /**
     * Returns false, so the caption is used.
     */
    boolean itemSetEID_academicsocietyactivity() {
        return false;
    }


    boolean itemSetEID_socialactivity() {
        return false;
    }

    
    boolean itemSetEID_report() {
        return false;
    }


    /**
     * Used by several posthistory-based kinds. It returns false, so the caption is used.
     */
    boolean itemSetEID_posthistory() {
        return false;
    }

    
    boolean itemSetEID_prize() {
        return false;
    }

    
    boolean itemSetEID_circleassist() {
        return false;
    }


    /**
     * Teaching row: the text names the course, A is the student-evaluation score chosen from 3 or
     * 4, B is fixed at 1 and C is hours. For example, A 3 × B 1 × C 30 gives 90.
     */
    static class Education1 extends SectionItem2005 {
        public static final String id = "①";
        public static final String title = "講義・演習・実験等(授業)";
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

        /**
         * Creates one item per course entry. The text is the subject name in corner brackets, then
         * the opening year with a year suffix and the term, comma-separated and ending in a full
         * stop. Missing parts are left out.
         */
        @Override
        Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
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
        
        /**
         * Only teaching records of this person for this year are offered.
         */
        @Override
        EdbTableCondition[] getTableConditions() {
            final EdbTable ti = this.getEDB().getTable("teaching");
            return new EdbTableCondition[] { new EdbTableCondition(ti, new EdbColumnCondition[] {
                    EdbColumnCondition.createCondition(ti, "REF", this.getPersonEID()), 
                    EdbColumnCondition.createCondition(ti, "@.year", this.getThisYear())})
            };
        }
        @Override
        boolean itemSetEID() { return this.itemSetEID_teaching(); }
        @Override
        int itemGetDate() { return this.itemGetDateDatum("@.year"); }

        /**
         * The A chooser is enabled only when the sheet is in aggregator mode, so the score can be
         * changed only then.
         */
        @Override
        public void mouseEntered(final MouseEvent e) {
            if (this.panel_valueA != null && this.panel_valueA.valueHolder instanceof JComboBox) {
                final JComboBox valueHolder = (JComboBox)this.panel_valueA.valueHolder;
                this.getEvalSheet();
                valueHolder.setEnabled(EvalSheet.isAggregator);
            }
            super.mouseEntered(e);
        }

        /**
         * Ignores A: make34Chooser always selects at least "3", so A is non-zero after the first
         * recalc and would otherwise make every row count as non-empty.
         */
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


    /**
     * Supervision row: the kind sets A, B is fixed at 1, and there is no C.
     */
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
         * The third argument is A's value as text. For example, (2) gives 90, so a supervised
         * master's student scores 90 × 1 = 90.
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
         * Creates one item per student. The text is the name, a grade placeholder and the research
         * title, or else the thesis title, in corner brackets, or else a placeholder theme.
         * Undergraduates map to kind (1) and graduate students to (2), raised to (4) when the
         * faculty text names a doctoral course. The kind's value becomes valueA.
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
                text += "，○年生";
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
                uo = student.getNodeObject(new UPath("所属", "学生等区分"));
                if (uo != null) {
                    String s = uo.getText();
                    if (s.indexOf("学部学生") >= 0) {
                        item.fieldKind_SelectedObject = kindItems[1];
                    }
                    else if (s.indexOf("大学院学生") >= 0) {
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
                if (item.fieldKind_SelectedObject != null) {
                    item.valueKind = item.fieldKind_SelectedObject.getID();
                    item.valueA = TextUtility.textToReal(item.fieldKind_SelectedObject.getValue());
                }
                item.recalculation();
                items.add(item);
            }
            return items;
        }

        //thesis
        @Override
        EdbTableCondition[] getTableConditions() {
            // Thesis records of this person dated within the fiscal year.
            EdbTable ti = getEDB().getTable("thesis");
            return new EdbTableCondition[]{
                new EdbTableCondition(ti, new EdbColumnCondition[]{
                    EdbColumnCondition.createCondition(ti, "REF", getPersonEID()),
                    createDateCondition(ti, "@.date", ESCommon.YearMode.FISCAL)
                })
            };
        }

        /**
         * The text is the name followed by ", " and the title. Each listed degree EID maps to one
         * kind entry, and any other degree leaves the kind unchanged. Returns true, so the caption
         * is not used.
         */
        @Override
        boolean itemSetEID() {
            EdbTuple tuple;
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


    /**
     * Textbook row: A is fixed at 100 and B is the contribution 0.2 or 1.0, so 100 × 0.2 = 20.
     */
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
            // Article records of this person with the given kind and category, dated within the
            // fiscal year.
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
         * When true, the text may come only from a linked record: makeGUI shows a read-only
         * prompt, and parseXML drops text saved without a valid EID.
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

        /**
         * Education award row: the kind sets A (300, 100 or 30) and B is the contribution 0.2 or
         * 1.0.
         */
        public static final ItemField[] fields = {
            new ItemField("受賞名", "受賞名，受賞年月を記入"),
            new ItemField("重要度", "種別を選択"),
            new ItemField(FieldType.FT_CH021, "貢献度", "貢献度を選択．<br><b>1.0</b>…単独受賞者，第1受賞者，主共同受賞者(第1受賞者を除いて2名以内)，<br><b>0.2</b>…その他．"),
            null,
        };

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
            return getThisYear() >= 2010 ? true : false;
        }

        @Override
        int itemGetDate() {
            return this.itemGetDateDatum("@.date");
        }
    }


    /**
     * Education grant row: the kind sets A (200 or 100) and B is the contribution 0.2 or 1.0. No
     * table conditions or itemSetEID are defined in this class.
     */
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


    /**
     * FD program row: the kind sets A (100, 50 or 30) and B is the contribution 0.2 or 1.0.
     */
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


    /**
     * Job-placement duty row: A is fixed at 50 and B is chosen as 1 when the post applies, so 50 ×
     * 1 = 50.
     */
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
            // Only posthistory records whose post matches the given regex, in the given category
            // and fiscal year, are offered.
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
            return this.itemGetDateDatum("@.period");
        }
    }


    /**
     * Same shape as Education7 with A fixed at 30 and a different post pattern.
     */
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


  // (1) 教育活動
  static class Education9 extends SectionItem2005 {
   /**
    * Extracurricular guidance row: A is fixed at 30, B is chosen as 1, and records come from
    * circleassist.
    */
   public static final String id = "⑨";
   public static final String title = "課外活動指導(3位入賞以上の場合)";
   public static final ItemField[] fields = {
    new ItemField("役職名","当該年度に就いた役職名，大会名，開催年月および入賞者の氏名を記入"),
    new ItemField(30,"重要度","(固定)"),
    new ItemField(FieldType.FT_CH1,"貢献度","当該年度に該当した場合，1を選択"),
    null
   };
   Education9(ESSection2005 sec) { super(sec, fields); }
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
    * Each of the three kinds yields A 30 or 50, and B is fixed at 1.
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
   Education10(ESSection2005 sec) { super(sec, fields); fieldKindItems = kindItems; }
   /**
    * Records from two tables are offered, and acceptableEID accepts a record from either.
    */
   EdbTableCondition[] getTableConditions()
   { EdbTable ti1 = getEDB().getTable("opencampus");
    EdbTable ti2 = getEDB().getTable("dispatchlecturer");
    return (new EdbTableCondition[]{
     new EdbTableCondition(ti1,new EdbColumnCondition[]{
      EdbColumnCondition.createCondition(ti1,"REF",getPersonEID())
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
   /**
    * Research award row: the kind sets A from 500 down to 50, and B is the contribution. For
    * example, (3) with B 0.2 gives 200 × 0.2 = 40.
    */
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
   boolean textIsDerivedFromEDB() { return getThisYear() >= 2010; }
  }

  static class Research2 extends SectionItem2005 {
   public static final String id = "②";
   /**
    * Unlike the other article kinds, the date filter uses CIVIL year mode, which matches the red
    * note that showDescription adds for this class.
    */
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
    * Adds the ISSN info panel at column 7, row 0, one cell wide and three high; 18 is
    * GridBagConstraints.NORTHWEST. itemShow refreshes the panel for the current EID.
    */
   protected void itemMakeGUI() { panel.add(0,7,1,3,issnInfoPanel = new ISSNInfoPanel(getEvalSheet(),new EdbExtDB_ISSN(getEDB())),18); }
   protected void itemShow() { if( issnInfoPanel == null ) return; else issnInfoPanel.show(eid()); } 
 }

  static class Research3 extends SectionItem2005 {
   public static final String id = "③";
   /**
    * Same layout and ISSN panel as Research2, but the date filter uses FISCAL mode.
    */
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
   protected void itemMakeGUI() { panel.add(0,7,1,3,issnInfoPanel = new ISSNInfoPanel(getEvalSheet(),new EdbExtDB_ISSN(getEDB())),18); }
   protected void itemShow() { if( issnInfoPanel == null ) return; else issnInfoPanel.show(eid()); } 
  }

  static class Research4 extends SectionItem2005 {
   public static final String id = "④";
   /**
    * Book row: article records of the given kind in the fiscal year, with the kind setting A (300,
    * 200, 100 or 10).
    */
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


	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	研究
	//

	static class Research5 extends SectionItem2005 {
		/**
		 * Patent row. Its contribution slot is a plain text field, so a share such as 0.3 can be
		 * typed; 100 × 0.3 gives 30.
		 */
		public static final String id="⑤",title="特許・職務発明";
		public static final ItemField[] fields={
			new ItemField("件名","特許・職務発明の件名，年月を記入"),
			new ItemField("重要度","種別を選択"),
			new ItemField("貢献度","貢献度を選択．<dl><dt>(1)大学帰属特許登録, (2)大学帰属特許出願<dd>●単独発明者の場合には1.0<dd>●共同発明者の場合には「発明者の持ち分比率」小数点以下第1位まで記入．<dt>(3)職務発明<dd>●</ul>単独発明者の場合には1.0<dd>●共同発明者の場合には0.2</dl>"),
			null,
		};
		static final CBItemObj[] kindItems={
			new CBItemObj("",		"",			""),
			new CBItemObj("(1)",	"大学帰属特許登録",	"100"),
			new CBItemObj("(2)",	"大学帰属特許出願",	"20"),
			new CBItemObj("(3)",	"職務発明",	"5"),
		};
		Research5(ESSection2005 sec){super(sec,fields);fieldKindItems=kindItems;}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti=getEDB().getTable("patent");
			// Only the person is constrained, so patent records of any date are offered.
			return new EdbTableCondition[]{new EdbTableCondition(ti,new EdbColumnCondition[]{
				EdbColumnCondition.createCondition(ti,"REF",getPersonEID()),
			})};
		}
		boolean itemSetEID(){return itemSetEID_patent();}
		int itemGetDate(){return itemGetDateDatum("@.date");}
	}


	/**
	 * External funding row: A is the amount in the postfix unit and B is the contribution. Records
	 * come from researchactivity or collaboration, and itemSetEID_researchactivity builds their
	 * text.
	 */
	static class Research6 extends SectionItem2005 {
		public static final String id="⑥",title="学内外共同研究，科学研究費補助金，寄付金，治験等";
		public static final ItemField[] fields={
			new ItemField("研究費名","獲得した外部資金名，獲得年月を記入"),
			new ItemField("研究費","研究費の額を記入","万円"),
			new ItemField(FieldType.FT_CH021,"貢献度","貢献度を選択．<br><b>1.0</b>…単独研究代表者，研究代表者，主研究分担者(研究代表者を除いて2名以内)，<br><b>0.2</b>…その他．"),
			null,
		};
		Research6(ESSection2005 sec){super(sec,fields);}
		EdbTableCondition[] getTableConditions(){
			EdbTable ti1=getEDB().getTable("researchactivity");
			EdbTable ti2=getEDB().getTable("collaboration");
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
		 * Maps a summed amount to points by band, matching the table that showDescription shows
		 * for this class. For example, 1200 gives 200, 5000 gives 500, 299 gives 100, and 0 or
		 * less gives 0.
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
		/**
		 * Social award row: prize records in a social category, with the kind setting A from 300
		 * down to 50.
		 */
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


	/**
	 * Society office row: the kind sets A and B is fixed at 1. The date filter uses the nested
	 * post period column.
	 */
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


	/**
	 * Committee member row: the kind sets A (50, 10 or 5) and records come from socialactivity.
	 */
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


	/**
	 * Media coverage row: the kind sets A (50 or 10) and B is fixed at 1.
	 */
	static class SocialContribution4 extends SectionItem2005 {
		public static final String id="④",title="マスメディア";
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


	/**
	 * Public lecture row: only dispatchlecturer records in the given category. This class defines
	 * no itemSetEID override.
	 */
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


	/**
	 * Support row: records from either support or consultation, with the kind setting A (50 or
	 * 10).
	 */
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


	/**
	 * Center head row: A is fixed at 200 and B is chosen as 1. getTableConditions returns null, so
	 * no EDB record can be linked, and rows are typed or imported.
	 */
	static class Management1 extends SectionItem2005 {
		public static final String id = "①";
		public static final String title = "管理職手当の支給されていないセンター長等";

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

		/**
		 * Creates one item per entry under "4-1". The text is the title plus the fiscal span
		 * "Y年4月〜Y+1年3月" for this year Y, and B is preset to 1, so each imported row scores 200.
		 */
		@Override
		Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
			final List<SectionItem2005> items = new ArrayList<SectionItem2005>();
			for (final UDict pdict : dict.getObjectList(UDict.class, new UPath("4-1"))) {
				String text = "";
				final SectionItem2005.Management1 item = new SectionItem2005.Management1(sec);

				UObject nodeObj = pdict.getNodeObject(new UPath("TITLE"));
				if (null != nodeObj) text += nodeObj.getText();
				int year = this.getThisYear();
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


	/**
	 * Office head row: A is fixed at 150, with posthistory records whose post matches "室長".
	 */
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


	/**
	 * Student counseling row: A is fixed at 100, with posts matching "学生".
	 */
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


	/**
	 * Promotion office head row: A is fixed at 150. Rows are typed or imported, because no table
	 * conditions are returned.
	 */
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

		/**
		 * Keeps only entries whose committee contains "推進室" and whose post is exactly "室長".
		 * Management5 and Management6 read the same "4-56" list and skip these entries, so each
		 * entry lands in only one kind.
		 */
		@Override
		Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
			final List<SectionItem2005> items = new ArrayList<SectionItem2005>();
			for (final UDict pdict : dict.getObjectList(UDict.class, new UPath("4-56"))) {
				String text = "";
				final SectionItem2005.Management4 item = new SectionItem2005.Management4(sec);

				String cname = "";
				UObject nodeObj = pdict.getNodeObject(new UPath("COMMITTEE"));
				if (null != nodeObj) cname = nodeObj.getText();

				nodeObj = pdict.getNodeObject(new UPath("POST"));
				if (null == nodeObj) continue;
				String post = nodeObj.getText();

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


	/**
	 * Committee chair row: A is fixed at 100 and B is chosen as 1.
	 */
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

		/**
		 * Keeps only posts that are exactly "委員長" or "副委員長". The text names the committee, the
		 * post and the fiscal span, and B is 1, so each row scores 100.
		 */
		@Override
		Collection<SectionItem2005> importSupplement(final ESSection2005 sec, final UDict dict) {
			final List<SectionItem2005> items = new ArrayList<SectionItem2005>();
			for (final UDict pdict : dict.getObjectList(UDict.class, new UPath("4-56"))) {
				String text = "";
				final SectionItem2005.Management5 item = new SectionItem2005.Management5(sec);

				UObject nodeObj = pdict.getNodeObject(new UPath("POST"));
				if (null == nodeObj) continue;
				String post = nodeObj.getText();

				if (null == post || (!post.equals("委員長") && !post.equals("副委員長"))) continue;

				nodeObj = pdict.getNodeObject(new UPath("COMMITTEE"));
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


	/**
	 * Committee member row: A is fixed at 70 and B is chosen as 1.
	 */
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

		/**
		 * Takes every "4-56" entry not claimed by Management5 (chair posts) or Management4 ("推進室"
		 * heads). Entries without a POST are kept and labelled "委員". Each row scores 70 × 1 = 70.
		 */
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
				if (null != nodeObj) {
					post = nodeObj.getText();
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


	/**
	 * Exam-setting lead row: A is fixed at 150. The regex "入.*試" matches posts with 入 followed
	 * anywhere later by 試.
	 */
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

	/**
	 * Clinical row: slot 0 is filled from the preset list, A comes from the kind (3.0 to 5.0), B
	 * is fixed at 1 and C is hours. For example, kind (3) at 4.0 × 1 × 100 hours gives 400.
	 */
	static class Diagnosis1 extends SectionItem2005 {
		public static final String id = "①";
		public static final String title = "本学の病院における診療活動及び医療支援";
			public static final ItemField fields[] = {
 				new ItemField("診療区分", "区分を選択: (1)外来診療 (2)病棟診察 (3)手術 (4)検査及び医療支援 (5)先進医療"),
				new ItemField("重要度", "種別を選択<br><b>(1)非専門医</b><br><b>(2)専門医・認定医(5年以上)</b>…(医科基本領域の学会の専門医・認定医，日本歯科医学会専門分科会の専門医・認定医または臨床経験5年以上)<br><b>(3)専門医(8年以上)</b>…(医科基本領域の学会の専門医に加えsubspecialtyの学会の専門医，日本歯科医学会専門分科会の専門医または臨床経験8年以上)<br><b>(4)指導医(11年以上)</b>…(医科基本領域の学会の指導医，日本歯科医学会専門分科会の指導医または臨床経験11年以上の教授，准教授，講師)<br><b>(5)先進医療の実施</b>"),
				new ItemField(1, "貢献度", "(固定)"),
				new ItemField("時間数", "診察区分毎の時間数を記入．（各区分の時間数合計＝当該年度の総時間数）となること．", "時間"),
			};
			/**
			 * Entry 0 is the prompt that the preset combo resets to after each pick.
			 */
			static final String[] textItems = {"区分を選択 ⇒","(1) 外来診療","(2) 病棟診察","(3) 手術","(4) 検査及び医療支援","(5) 先進医療"};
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

	/**
	 * Has no slot 0, so the row is only numbers: 3.0 × 1.0 × hours, where 20 hours give 60.
	 * isEmpty then depends only on C.
	 */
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

	/**
	 * Has no slot 0: 90 × 1 × residents, so 2 residents give 180.
	 */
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

	/**
	 * Exam-setting member row: A is fixed at 100, with the same post pattern as Management7.
	 */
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

	/**
	 * ISO row: the kind sets A (100 or 80) and B is chosen as 1.
	 */
	static class Management9 extends SectionItem2005 {
		public static final String id = "⑨";
		public static final String title = "ISO取得";
			public static final ItemField fields[] = {
 				new ItemField("ISO", "取得したISOの名称，取得年月を記入"),
				new ItemField("重要度", "種別を選択"),
				new ItemField(FieldType.FT_CH1, "貢献度", "当該年度に該当した場合，1を選択"),
				null,
			};
			static final CBItemObj[] kindItems = {
				new CBItemObj("","",""),
				new CBItemObj("(1)","担当の長","100"),
				new CBItemObj("(2)","その他","80"),
			};
			Management9(ESSection2005 s) {
				super(s,fields); fieldKindItems = kindItems;
			}
	}

	/**
	 * All ten kinds have the value 100, so only the blank choice changes A; any chosen duty scores
	 * 100 × 1.
	 */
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

	/**
	 * Support duty row: 5 × contribution (0.8 or 1.0) × count, so 10 cases at 0.8 give 40.
	 * showDescription adds a reference button for this class.
	 */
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

	/**
	 * Only a ten-row text area; A, B and C are null, so no factor panels are built.
	 */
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
	 * Returns null for an empty item. Each element is written only when set: EID when valid, Text
	 * when available, Kind when non-empty, and A, B or C when non-zero. parseXML reads the same
	 * element names, so a zero factor is omitted and keeps the constructor default on reload.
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

	public UDict makeDict() {
		return null;
	}


	/**
	 * Creates the section's current item kind and fills it from the child elements. Unparsable
	 * numbers are ignored and keep their defaults. Returns null if the section creates no item or
	 * the result is empty.
	 */
	public static SectionItem2005 parseXML(EDB edb,ESSection2005 sec,XMLUtility.XMLElement nsec)
	{
		SectionItem2005 sitem=sec.createItem();
		if(sitem==null){ return null; }
		XMLUtility.XMLElement nsecItem;
		String str;
		if( (nsecItem=nsec.child("Kind"))!=null ){
			if( (str=nsecItem.text())!=null ){
				sitem.valueKind=str;
			}
		}
		if( (nsecItem=nsec.child("Text"))!=null ){
			// Text equal to the escaped constant is discarded rather than stored.
			if( (str=nsecItem.text())!=null && (!"(EDB\u306e\u767b\u9332\u60c5\u5831\u3092\u9078\u3093\u3067\u30c9\u30e9\u30c3\u30b0\u30a2\u30f3\u30c9\u30c9\u30ed\u30c3\u30d7\u3057\u3066\u4e0b\u3055\u3044)".equals(str)) ){
				sitem.valueText=str;
			}
		}
		if( (nsecItem=nsec.child("EID"))!=null ){
			if( (str=nsecItem.text())!=null ){
				sitem.valueEID=new EdbEID(TextUtility.textToInteger(str));
			}
			if(sitem.eidIsValid()){
				// A valid EID starts a background Preload of that record on a new thread, so
				// parsing does not wait for it.
				new Thread(new Preload(edb,sitem.valueEID)).start();
			}
		}
		// For kinds that must derive text from EDB, the text is dropped when no valid link
		// remains.
		if( sitem.textIsDerivedFromEDB() ){
			if(!sitem.eidIsValid()){ sitem.valueText=""; }
		}
		if( (nsecItem=nsec.child("A"))!=null ){
			str=nsecItem.text();
			try{
				if( str!=null ){ sitem.valueA=Double.parseDouble(str); }
			}catch(NumberFormatException exp){}
		}
		if( (nsecItem=nsec.child("B"))!=null ){
			str=nsecItem.text();
			try{
				if( str!=null ){ sitem.valueB=Double.parseDouble(str); }
			}catch(NumberFormatException exp){}
		}
		if( (nsecItem=nsec.child("C"))!=null ){
			str=nsecItem.text();
			try{
				if( str!=null ){ sitem.valueC=Double.parseDouble(str); }
			}catch(NumberFormatException exp){}
		}
		// Rebuilds the kind object by running a throwaway chooser over valueKind, so an unknown ID
		// resolves to the first, blank entry. Assumes itemFields is set.
		if( sitem.itemFields[1]!=null ){
			if( sitem.fieldKindItems!=null ){
				sitem.fieldKind_SelectedObject=(CBItemObj)sitem.makeChooser(sitem.fieldKindItems,sitem.valueKind).getSelectedItem();
			}
		}
		// Computes valueResult now, before any GUI exists, so section totals are correct right
		// after loading.
		sitem.recalculation();
		if(!sitem.isEmpty()){ return sitem; }
		return null;
	}


	/**
	 * A 2005 item moved into a 2014 sheet becomes the 2014 section's item with the same values.
	 */
	@Override
	public SectionItem2014 duplicate(ESSection2014 sec){
		// Copies the raw values into the current item kind of the 2014 section and recomputes its
		// result. Returns null if that section creates no item.
		SectionItem2014 sitem=sec.createItem();
		if( sitem==null ){ return null; }
		sitem.valueKind=this.valueKind;
		sitem.valueText=this.valueText;
		sitem.valueEID=this.valueEID;
		sitem.valueA=this.valueA;
		sitem.valueB=this.valueB;
		sitem.valueC=this.valueC;
		sitem.recalculation();
		return sitem;
	}


	@Override
	public SectionItem2005 duplicate(ESSection2005 sec){
		// The copy shares the EID and strings and recomputes its result. fieldKind_SelectedObject
		// is not copied; the copy's kind combo is built from valueKind when its GUI is made.
		SectionItem2005 sitem=sec.createItem();
		if( sitem==null ){ return null; }
		sitem.valueKind=this.valueKind;
		sitem.valueText=this.valueText;
		sitem.valueEID=this.valueEID;
		sitem.valueA=this.valueA;
		sitem.valueB=this.valueB;
		sitem.valueC=this.valueC;
		sitem.recalculation();
		return sitem;
	}


	@Override
	public SectionItem2005 duplicate(){
		// Duplicates into the item's own section, which must be an ESSection2005.
		return duplicate((ESSection2005)mySection);
	}


	@Override
	public void printHTML(EdbPrint ep)
	{
		// Writes one table row's cells in the order printHTMLHead writes the headers: text, then
		// A, B, C and the result for summable categories.
		if( isEmpty() ){ return; }
		if( itemFields!=null ){
			if( itemFields[0]!=null ){
				ep.puts("<td>\n");
				if( textIsAvailable(valueText) ){
					// Linked content is printed only when text is also available. A linked item
					// with empty text prints only the button.
					if(eidIsValid()){
						EdbTuple tuple;
						if((tuple=getEDB().getTuple(valueEID))!=null){
							ep.print(ep.createContent(tuple));
						}else{
							// A link to a record that can no longer be fetched raises an alert
							// naming the person and the EID, and the cell stays without content.
							EdbGUI.showAlert(null,new MLText("EDB\u306e\u6307\u5b9a\u306e\u60c5\u5831\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\uff0e\nPersonEID="+getPersonEID()+"\nEID="+valueEID,
															 "Data was not found on EDB.\nPersonEID="+getPersonEID()+"\nEID="+valueEID));
						}
					}else{
						ep.print(new EdbDoc.Text(valueText));
					}
				}
				if( itemFields[0].postfix!=null ){
					ep.print(new EdbDoc.Text(itemFields[0].postfix));
				}
				if(eidIsValid()){
					// The button opens the linked record's web page in a new browser window.
					ep.print(HTML.createInput_button(new EdbDoc.Text("\u2192EDB"),EdbDoc.TextSize.p90,HTML.Attr.v_onclick("window.open('"+EDB.createWebBrowserURL(this)+"');")),EdbDoc.RawText.NewLine);
				}
				ep.puts("</td>\n");
			}
			if( mySection.getCategory().isSummable() ){
				if( itemFields[1]!=null ){
					EdbDoc.Container cell=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap});
					// The kind label comes before A, separated by " / ".
					if( fieldKindItems!=null && fieldKind_SelectedObject!=null ){
						cell.add(new EdbDoc.Text(fieldKind_SelectedObject.toString()+" / "));
					}
					if(valueA!=0){ cell.add(new EdbDoc.Text(String.valueOf(valueA))); }
					if( itemFields[1].postfix!=null ){
						cell.add(new EdbDoc.Text(itemFields[1].postfix));
					}
					ep.print(cell);
				}
				if( itemFields[2]!=null ){
					EdbDoc.Container cell=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap});
					if(valueB!=0){ cell.add(new EdbDoc.Text(String.valueOf(valueB))); }
					if( itemFields[2].postfix!=null ){
						cell.add(new EdbDoc.Text(itemFields[2].postfix));
					}
					ep.print(cell);
				}
				if( itemFields[3]!=null ){
					EdbDoc.Container cell=EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap});
					if(valueC!=0){ cell.add(new EdbDoc.Text(String.valueOf(valueC))); }
					if( itemFields[3].postfix!=null ){
						cell.add(new EdbDoc.Text(itemFields[3].postfix));
					}
					ep.print(cell);
				}
				// The result is printed with two decimals and right-aligned.
				ep.print(EdbDoc.createCell(new EdbDoc.RealText(2,getResult()),
											new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Right,EdbDoc.Attribute.NoWrap}));
			}
		}
	}


	@Override
	public void printHTMLHead(EdbPrint ep)
	{
		// Header cells are written only for the slots present, matching printHTML, plus a final
		// header for the result column.
		if( itemFields!=null ){
			if( itemFields[0]!=null ){
				ep.print(EdbDoc.createCell(itemFields[0].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header}));
			}
			if( mySection.getCategory().isSummable() ){
				if( itemFields[1]!=null ){ ep.print(EdbDoc.createCell(itemFields[1].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header})); }
				if( itemFields[2]!=null ){ ep.print(EdbDoc.createCell(itemFields[2].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header})); }
				if( itemFields[3]!=null ){ ep.print(EdbDoc.createCell(itemFields[3].title,new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header})); }
				ep.print(EdbDoc.createCell("\u7d50\u679c",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header}));
			}
		}
	}


	@Override
	public void printHTMLFoot(EdbPrint ep)
	{
	}


	@Override
	public void printLaTeX(EdbPrint ep)
	{
		if( isEmpty() ){ return; }
		if( itemFields!=null ){
			// Emits one \ItemValue macro with seven brace groups: EID, text, date, A, B, C and
			// result. Non-summable categories fill the last four with empty groups, so the count
			// stays the same.
			String str="\\ItemValue{"+valueEID+"}{";
			ep.puts(str);
			if( itemFields[0]!=null ){
				// Unlike the HTML output, a valid link takes precedence over the text. Text alone
				// is passed through textConversion.
				if(eidIsValid()){
					if(getEDB().getTuple(valueEID)!=null){
						ep.print(ep.createContent(valueEID));
					}else{
						EdbGUI.showAlert(null,new MLText("EDB\u306e\u6307\u5b9a\u306e\u60c5\u5831\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\uff0e\nPersonEID="+getPersonEID()+"\nEID="+valueEID,
														 "Data was not found on EDB.\nPersonEID="+getPersonEID()+"\nEID="+valueEID));
					}
				}else	if( textIsAvailable(valueText) ){
					ep.print(new EdbDoc.Text(getEDB().textConversion(valueText)));
				}
				if( itemFields[0].postfix!=null ){
					ep.print(new EdbDoc.Text(itemFields[0].postfix));
				}
			}else{
				ep.puts("---");
			}
			ep.puts("}{");
			if(eidIsValid()){
				if(getEDB().getTuple(valueEID)!=null){
					// The date group is filled only for a valid link to an existing record whose
					// date is usable.
					int df=itemGetDate();
					if(EdbDate.isUsable(df)){
						ep.puts("\\EdbDate{"+df+"}");
					}
				}
			}
			ep.puts("}{");
			if( mySection.getCategory().isSummable() ){
				if( itemFields[1]!=null ){
					ep.puts("\\ItemDetail{");
					// With a kind, A appears as the kind label followed by the value and postfix
					// in parentheses.
					if( fieldKindItems!=null && fieldKind_SelectedObject!=null ){
						ep.print(new EdbDoc.Text(fieldKind_SelectedObject.toString()+" ("));
					}
					if(valueA!=0){ ep.print(new EdbDoc.Text(TextUtility.textFromReal(1,valueA))); }
					if( itemFields[1].postfix!=null ){
						ep.print(new EdbDoc.Text(itemFields[1].postfix));
					}
					if( fieldKindItems!=null && fieldKind_SelectedObject!=null ){
						ep.print(new EdbDoc.Text(")"));
					}
					ep.puts("}{}");
				}
				ep.puts("}{");
				if( itemFields[2]!=null ){
					ep.puts("\\ItemDetail{");
					if(valueB!=0){ ep.print(new EdbDoc.Text(TextUtility.textFromReal(1,valueB))); }
					if( itemFields[2].postfix!=null ){
						ep.print(new EdbDoc.Text(itemFields[2].postfix));
					}
					ep.puts("}{}");
				}
				ep.puts("}{");
				if( itemFields[3]!=null ){
					ep.puts("\\ItemDetail{");
					if(valueC!=0){ ep.print(new EdbDoc.Text(TextUtility.textFromReal(1,valueC))); }
					if( itemFields[3].postfix!=null ){
						ep.print(new EdbDoc.Text(itemFields[3].postfix));
					}
					ep.puts("}{}");
				}
				ep.puts("}{");
				ep.print(new EdbDoc.Text(TextUtility.textFromReal(2,getResult())));
			}else{
				ep.puts("}{}{}{");
			}
			ep.puts("}%\n");
		}
	}


	@Override
	public void printLaTeXHead(EdbPrint ep)
	{
		// Header macro: the title, then, for summable categories, a date heading, the A, B and C
		// titles and a result heading; otherwise empty groups.
		if( itemFields!=null ){
			String str="\\ItemHead{";
			if( itemFields[0]!=null ){
				str+=itemFields[0].title;
			}
			str+="}{";
			if( mySection.getCategory().isSummable() ){
				str+="\u5e74\u6708}{";
				if( itemFields[1]!=null ){ str+=itemFields[1].title; }
				str+="}{";
				if( itemFields[2]!=null ){ str+=itemFields[2].title; }
				str+="}{";
				if( itemFields[3]!=null ){ str+=itemFields[3].title; }
				str+="}{\u7d50\u679c";
			}else{
				str+="}{}{}{}{";
			}
			str+="}";
			ep.puts(str+"%\n");
		}
	}


	@Override
	public void printLaTeXFoot(EdbPrint ep)
	{
	}


	@Override
	public void printCSVAll(EdbPrint ep,String[] prefix)
	{
		// Writes one row: the caller's prefix cells, the result (empty when not summable), A, B
		// and C with three decimals, the date, the raw EID number, and the text or linked content.
		// "---" marks kinds without slot 0.
		if( isEmpty() ){ return; }
		if( itemFields==null ){ return; }
		EdbDoc.Container row=EdbDoc.createTableRow();
		for(int n=0;n<prefix.length;n++){
			row.add(EdbDoc.createCell(prefix[n]));
		}
		// A, B and C are written even for non-summable categories, so the columns line up across
		// all rows.
		row.add(EdbDoc.createCell(mySection.getCategory().isSummable()?new EdbDoc.RealText(2,getResult()):null));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(3,valueA)));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(3,valueB)));
		row.add(EdbDoc.createCell(new EdbDoc.RealText(3,valueC)));
		EdbDoc.Container cell=EdbDoc.createCell();
		if(eidIsValid()){
			if(getEDB().getTuple(valueEID)!=null){
				int df=itemGetDate();
				if(EdbDate.isUsable(df)){
					cell.addText(""+df);
				}
			}
		}
		row.add(cell);
		// The raw EID number is written even when the link is invalid.
		row.add(EdbDoc.createCell(""+valueEID.get()));
		cell=EdbDoc.createCell();
		if( itemFields[0]!=null ){
			if(eidIsValid()){
				if(getEDB().getTuple(valueEID)!=null){
					cell.add(ep.createContent(valueEID));
				}else{
					EdbGUI.showAlert(null,new MLText("EDB\u306e\u6307\u5b9a\u306e\u60c5\u5831\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\uff0e\nPersonEID="+getPersonEID()+"\nEID="+valueEID,
													 "Data was not found on EDB.\nPersonEID="+getPersonEID()+"\nEID="+valueEID));
				}
			}else if( textIsAvailable(valueText) ){
				cell.addText(getEDB().textConversion(valueText));
			}
			if( itemFields[0].postfix!=null ){
				cell.addText(itemFields[0].postfix);
			}
		}else{
			cell.addText("---");
		}
		row.add(cell);
		ep.print(row);
	}


	@Override
	public void printCSVAllHead(EdbPrint ep,String[] prefix){}


	@Override
	public void printCSVAllFoot(EdbPrint ep,String[] prefix){}
}
