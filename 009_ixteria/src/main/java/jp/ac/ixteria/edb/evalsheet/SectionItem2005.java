package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collection;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;

abstract class SectionItem2005 extends SectionItem{
    
    protected FieldPanel panel_fieldText=null;
    protected FieldPanel panel_valueA=null;
    protected FieldPanel panel_valueB=null;
    protected FieldPanel panel_valueC=null;

    ////////////////////////////////////////
    // ItemField
    
    static class ItemField {
	FieldType type=FieldType.FT_TEXT;
	String title;
	String description;
	String postfix;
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
    
    private ESSection2005 mySection;

    @Override
    ESSection2005 getSection() {
        return mySection;
    }

    EvalSheet2005 getES(){ return mySection.myCategory.getEvalSheet(); }

    GridBagConstraints constraints=new GridBagConstraints();
    Color bgc=Color.WHITE;
    String valueKind="";
    String valueText="";
    EdbPanel panel;
    double valueA, valueB, valueC;

    JComboBox fieldKind;
    String[] fieldTextItems;
    CBItemObj[] fieldKindItems;
    CBItemObj fieldKind_SelectedObject;
    
    @Override
    EdbPanel getPanel() {
	return panel;
    }

    boolean isAKindItem=false;
    ItemField[] itemFields;

    // 下4個は継承先での利用を考慮（レイアウトを各クラスと合わせる）
    final protected int INFO_X=7;
    final protected int INFO_Y=0;
    final protected int INFO_W=1;
    final protected int INFO_H=3;

    // 追加項目のインポート
    @Override
    Collection<SectionItem2005> importSupplement(ESSection sec, UDict dict) {
	// Sections that are not ESSection2005 yield an empty list.
	if(sec instanceof ESSection2005)
	    return importSupplement((ESSection2005)sec,dict);
	else
	    return new ArrayList<SectionItem2005>();
    }
    Collection<SectionItem2005> importSupplement(ESSection2005 sec, UDict dict) {
	return new ArrayList<SectionItem2005>();
    }

    SectionItem2005(ESSection2005 sec, ItemField[] fields) {
	mySection = sec;
	// Only a four-element array is kept: slot 0 is the text field and slots 1–3 are values A, B
	// and C. Any other length leaves itemFields null, so isEmpty() returns true and getState()
	// returns Normal.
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
	recalc();
    }

    /////////////////////////////////////////
    // テーブル制約
    
    @Override
    public boolean acceptableEID(EdbEID eid){
	// With no table conditions every EID is rejected. An EID passes when its tuple's XN matches
	// the XN of any condition's table.
	if(getTableConditions()==null)
	    return false;
	EdbTuple tuple = getEDB().getTuple(eid);
	if(tuple==null) return false;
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
	// The EID is reset first so that a rejected EID also clears the previous link. The return
	// value is true only if the given EID was accepted.
	valueEID=EdbEID.NULL;
	if(acceptableEID(eid))
	    valueEID=eid;
	if(eidIsValid()){
	    // A false result means itemSetEID did not supply valueText, so the caption of the linked
	    // entry is used.
	    if(!itemSetEID())
		valueText=getCaptionPlainText(valueEID);
	    // This needs panel_fieldText to be built before setEID is called, because it is used here
	    // without a null check.
	    panel_fieldText.setText(valueText);
	    panel_fieldText.textHolder.setBackground(Color.LIGHT_GRAY);
	    panel_fieldText.textHolder.setEditable(false);
	    panel_fieldText.setBackground(textIsAvailable(panel_fieldText.getText())? Color.CYAN :  Color.YELLOW);
	    if(isAKindItem && fieldKind_SelectedObject!=null)
		fieldKind.setSelectedItem(fieldKind_SelectedObject);
	    // Value C is pushed to the panel only when it is nonzero and its panel exists.
	    if(valueC!=0 && panel_valueC!=null)
		panel_valueC.setValue(valueC);
	} else {
	    panel_fieldText.textHolder.setBackground(Color.WHITE);
	    panel_fieldText.textHolder.setEditable(true);
	    // valueEIDなし→入力欄の内容（表記情報）を記録する場合でも、本項のチェック判定で不足を判定させるようにする
	    panel_fieldText.setBackground(textIsAvailable(panel_fieldText.getText())? Color.WHITE :  Color.YELLOW);
	}
	itemShow();
	return eid.equals(valueEID);
    }
    @Override
    public boolean eidListenerSetEID(EdbEID eid){
	// The check runs before setEID overwrites valueEID, so modification is reported only when the
	// EID really changes.
	if(!valueEID.equals(eid)) notifyModified();
	return setEID(eid);
    }
    @Override
    public EdbEID eidListenerGetEID(){
	return eid();
    }
    
    @Override
    boolean isEmpty(){
	if(itemFields!=null){
	    if(itemFields[0]!=null){
		if(eidIsValid() || textIsAvailable(valueText)) return false;
	    }
	    if(itemFields[1]!=null){
		// A field with a nonzero default is treated as fixed, so its value never makes the item
		// non-empty. Only a nonzero value in a field whose default is zero counts as input.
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
	if(itemFields!=null){
	    if(itemFields[0]!=null){
		if(!eidIsValid() && !textIsAvailable(valueText)) return ESCommon.ES_State.Warning;
	    }
	    if(itemFields[1]!=null){
		// Each field that is present and has no default must hold a nonzero value, or the item
		// reports Warning.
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
	if(panel_fieldText!=null) return panel_fieldText.textHolder;
	return null;
    }

    /* valueField */

    JComponent makeField(ItemField field, double value) {
	switch(field.type){
	case FT_CH1: return make1Chooser(value);
	case FT_CH021: return make021Chooser(value);
	case FT_CH34: return make34Chooser(value);
	case FT_CH234: return make234Chooser(value);
	case FT_CH081: return make081Chooser(value);
	case FT_TEXT:
	default:
	    final JTextField tf = makeValueField(value);
	    // A nonzero default marks the value as fixed, so the field is shown read-only.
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
	// An unchanged selection returns early, which skips redrawing the description and
	// recalculating.
	if(itemIsSelected == sel) return;
	itemIsSelected = sel;
	if(sel) showDescription();
	else hideDescription();
	recalculation();
    }

    private EdbLabel makeDescriptionLabel(String m, int pwmax) {
	final EdbLabel l;
	// The width is estimated at 12 pixels per character. For example, 30 characters gives 360,
	// which exceeds a pwmax of 300, so the text is wrapped in a table of width pwmax.
	if (m.length() * 12 > pwmax)
	    l=new EdbLabel("<html><table width=\"" + pwmax + "\"><tr><td>"+m+"</td></tr></table>", EdbGUI.SUPPLEMENT_FONT);
	else
	    l = new EdbLabel("<html>" + m, EdbGUI.SUPPLEMENT_FONT);
	l.setBorder(EdbGUI.etchedBorder);
	l.setForeground(Color.BLUE);
	return l;
    }
}
