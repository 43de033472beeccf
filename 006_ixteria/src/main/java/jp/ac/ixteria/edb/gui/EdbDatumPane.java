/*
 * Edits one datum of a column inside a tuple editor, as a Swing panel whose input panes depend on
 * the column type. Text panes serve names, sentences, dates, numbers, URLs and external IDs, and a
 * mapping pane holds a reference EID. The constructor builds one column pane per child column and
 * then the panes for the datum itself. postConfigure is called afterwards to wire the student-code
 * listeners. show() copies datum values into the panes, and each pane edit comes back through
 * editorOwnerObjectChanged to notifyChanged, which writes the pane text into the datum and tells
 * the owner. Popup actions, undo snapshots, drag and drop, and an asynchronous lookup of candidate
 * EIDs for the mapping pane all work on the same datum field.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbType;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_StudentCode;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropTarget;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class EdbDatumPane extends EdbEditorUnit
	implements ChangeListener, EdbUndo.Undoable, EdbEIDListener, EdbEIDHolder, EdbPhantomListener, DragSourceListener, DragGestureListener, EdbGate.LookListener, EdbDnDAnyDropTarget, Transferable {
	
	/**
	 * Column/value container this pane edits; its column decides the pane layout, the popup items
	 * and which EIDs are acceptable.
	 */
	protected EdbTC tc;
    /**
     * Datum being edited; null means the pane is a blank slot, drawn as a thin separator, until
     * setEID, undo or a drop supplies a value.
     */
    private EdbDatum datum;
    private boolean expanded;
    /**
     * One column pane per child column of tc's column, built lazily; it stays null while the datum
     * is null and is first built in the constructor or in notifyChanged.
     */
    private List<EdbColumnPane> children;
    protected JSeparator separator;
	EdbDatum getDatum(){
    	return this.datum;
    }
	public boolean isEmpty(){
    	return this.datum == null || this.datum.isEmpty();
    }
	public EdbPanel getPanel(){
		return this.panel;
	}
	
	protected DatumPanel panel;
	/**
	 * Panel holding this pane's components; it also tracks resizes to rearrange the text panes,
	 * and it grows while a drag hovers over a blank slot.
	 */
	class DatumPanel extends EdbPanel implements ComponentListener {
		DatumPanel(){
			this.addComponentListener(this);
			this.resetSize();
		}
		/**
		 * A blank slot gets a strip one third of the normal font height tall; a real datum clears
		 * the preferred size so the layout computes it from the contents.
		 */
		private void resetSize(){
			final EdbDatum datum = EdbDatumPane.this.datum;
			if( datum == null ) 
				this.setPreferredSize(new Dimension(this.getWidth(),EdbGUI.NORMAL_FONT.getSize()/3));
			else
				this.setPreferredSize(null);
			this.revalidate();
		}
		@Override
		public void componentHidden(ComponentEvent ce) {
		}
		@Override
		public void componentShown(ComponentEvent ce) {
			this.resetSize();
		}
		@Override
		public void componentResized(ComponentEvent ce) {
			// Rearranges only when the editor is a tuple editor with no editor object registered,
			// so the panes are not moved while one of them is being edited.
			EdbEditor editor = EdbDatumPane.this.getEditor();
			if( editor != null && editor instanceof EdbTupleEditor ){
				EdbTupleEditor tupleEditor = (EdbTupleEditor)editor;
				if( tupleEditor.editorObject == null )
					EdbDatumPane.this.rearrangeObjects();
			}
		}
		@Override
		public void componentMoved(ComponentEvent ce) {
		}
		/**
		 * Selects the panel and, for a blank slot, widens the strip to the full font height, which
		 * gives the drag a visible area to drop on.
		 */
		public void dragEntered(){
			this.setSelected(true);
			if( EdbDatumPane.this.datum == null ){
				this.setPreferredSize(new Dimension(this.getWidth(),EdbGUI.NORMAL_FONT.getSize()));
				this.revalidate();
			}
		}
		public void dragExited(){
			this.resetSize();
			this.setSelected(false);
		}
	}
	/**
	 * Foreground for labels: black, or the mapped colour when the datum is mapped; show() resets
	 * it each time.
	 */
	protected Color fgc = Color.BLACK;
	protected EdbLabel indexLabel,expandLabel;
    protected EdbMagazineInfoPane magazineInfoPane;
	protected EdbLabel paddingLabel;
	protected EdbPanel childrenPanel;
	
	protected EdbMaptoPane eidObject;
	protected EdbEditorObject enObject,jaObject,prObject,hintObject;
	protected EdbChronoPane chronoObject;
	protected EdbPermissionPane readObject;

    /**
     * Used to decide whether an empty EID is allowed; set through setAcceptNullEID.
     */
    protected boolean dividable = false;
    protected boolean acceptNullEID = false;
    /**
     * EIDs that setEID, eidListenerSetEID and acceptableEID refuse; it is created on the first
     * addForbiddenEID call.
     */
    protected EdbCatalogue forbiddenEID;
    
	/**
	 * The children are built before makeComponents, and the editor's own EID is marked as
	 * forbidden. The pane starts expanded if any child column of the datum holds a value.
	 */
	EdbDatumPane(EdbEditorOwner eo,EdbTC tc,EdbDatum datum){		
		super(eo);
		this.tc = tc;
		this.datum = datum;
		this.children = null;
		//
		this.panel = new DatumPanel();
		//
		if( datum != null )
			children = this.makeColumnPanes(this,datum,tc.getColumn());
		final EdbEID eid = this.getEditor().eid();
		this.addForbiddenEID(eid);
		//
		EdbDnD.createDefaultDragGestureRecognizer(panel,DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY,this);
		new DropTarget(panel,new EdbDnDAnyDropListener(this));
		//
		this.makeComponents();
		//
		if( datum != null ){
			// Stops at the first non-empty child container, so a pane with at least one filled
			// child column opens expanded without its children being expanded too.
			for( EdbTC ctc : datum ){
				if( ctc.isEmpty() )
					continue;
				this.expand(true,false);
				break;
			}
		}
	}
	/**
	 * Must run after construction: children configure themselves first, then the student-code
	 * wiring is done. The list is copied so that children which change it during postConfigure do
	 * not break the loop.
	 */
	void postConfigure(){
		if( children != null ){
			for( EdbColumnPane cobj : new ArrayList<EdbColumnPane>(children))
				cobj.postConfigure();
		}
		this.setupChangeListener();
	}
	/**
	 学生番号の反映
	 */
	private void setupChangeListener(){
		// Only for columns flagged as sometimes-student. It finds the student-code child column
		// and its first datum pane whose English pane is a StudentCodePane, and links them both
		// ways.
		if( tc.getColumn().isSometimesStudent() && children != null ){
			for( EdbColumnPane cobj : children ){
				if( cobj.getTC().getColumn().isStudentCode() && cobj.children != null ){
					for( EdbDatumPane dobj : new ArrayList<EdbDatumPane>(cobj.children))
						if( dobj.enObject != null && dobj.enObject instanceof EdbExtIDPane.StudentCodePane ){
							EdbExtIDPane.StudentCodePane obj = (EdbExtIDPane.StudentCodePane)dobj.enObject;
							for( EdbEditorObject edobj : new EdbEditorObject[]{enObject,jaObject,prObject} )
								if( edobj != null ){
									// Clearing the listener list before adding the student-code
									// pane keeps repeated calls (notifyChanged also calls this)
									// from stacking duplicate listeners.
									edobj.s_changeListeners = null;
									edobj.addChangeListener(obj);
								}
							obj.addChangeListener(this);
							// Fires once at once, so the text the student-code pane already holds
							// is imported without waiting for the next edit.
							obj.stateChanged(new ChangeEvent(datum));
							break;
						}
				}
			}
		}
	}
	public boolean isEditting(){
		return this.getEditor().isEditting();
	}
	/**
	 * Editable only when the owner allows editing and the datum exists and is not mapped;
	 * isEditableForRead applies the same datum test but ignores the owner.
	 */
	public boolean isEditable(){
		if( !this.editorOwner.editorOwnerIsEditable())
			return false;
		return this.datum != null && !this.datum.isMapped();
	}
	public boolean isEditableForRead(){
		return this.datum != null && !this.datum.isMapped();
	}
	/**
	 * When set, show() draws only a checked "No Applicable" box instead of the datum panes.
	 */
	boolean nothing = false;
	static final String Act_RestrictPeriod = "jp.ac.ixteria.edb.gui.EdbDatumPane.RestrictPeriod";
	static final String Act_ChangePermission = "jp.ac.ixteria.edb.gui.EdbDatumPane.ChangePermission";
	static final String Act_SplitToListByComma = "jp.ac.ixteria.edb.gui.EdbDatumPane.SplitToListByComma";
	static final String Act_SplitToListByCenterDot = "jp.ac.ixteria.edb.gui.EdbDatumPane.SplitToListByCenterDot";
	static final String Act_SplitToListBySemiColon = "jp.ac.ixteria.edb.gui.EdbDatumPane.SplitToListBySemiColon";

	public void setNothingFlag(boolean e){
		this.nothing = e;
	}
    public void setAcceptNullEID(boolean b){
    	this.acceptNullEID = b;
    }
    public boolean getAcceptNullEID(){
    	return this.acceptNullEID;
    }

	/**
	 人名分割
	 */
	private String[] dividePersonname(String names,String delim){
		if( !TextUtility.textIsValid(names))
			return new String[0];
		if( delim != null )
			names = names.replaceAll(delim,",");
		else
			names = names.replaceAll(" and ",",").replaceAll(",and ",","); //「a and b」「a,and b」
		final String[] ss = names.split(",");
		List<String> a = new ArrayList<String>();
		for( String s : ss ){
			s = TextUtility.textToOneLine(s);
			if( TextUtility.textIsValid(s))
				a.add(s);
		}
		return a.toArray(new String[1]);
	}
	/**
	 * A datum that holds a valid EID is never split. Otherwise two or more parts in either
	 * language make it splittable; English always uses the default separators, and only Japanese
	 * uses delim.
	 */
	private boolean checkPersonnameDividable(String delim){
		if( this.datum.eidIsValid())
			return false;
		boolean dividable = false;
		if( this.enObject != null && this.dividePersonname(this.enObject.getText(),null).length >= 2 )
			dividable = true;
		if( this.jaObject != null && this.dividePersonname(this.jaObject.getText(),delim).length >= 2 )
			dividable = true;
		return dividable;
	}
	/**
	 文字列分割
	 */
	private String[] divideText(String names,String delim){
		if( !TextUtility.textIsValid(names))
			return new String[0];
		final String[] ss = names.split(delim);
		List<String> a = new ArrayList<String>();
		for( String s : ss ){
			s = TextUtility.textToOneLine(s);
			if( TextUtility.textIsValid(s))
				a.add(s);
		}
		return a.toArray(new String[1]);
	}
	private boolean checkTextDividable(String delim){
		if( this.datum.eidIsValid())
			return false;
		boolean dividable = false;
		if( this.enObject != null && this.divideText(this.enObject.getText(),delim).length >= 2 )
			dividable = true;
		if( this.jaObject != null && this.divideText(this.jaObject.getText(),delim).length >= 2 )
			dividable = true;
		return dividable;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Any click first clears the editor's current object selection; a click on the expand
		// arrow then toggles expansion and redraws.
		final Component c = e.getComponent();
		// オブジェクトの選択を解除
        this.getEditor().registEditorObject(null);
        
        if( c == this.expandLabel ){
        	this.expand(!this.expanded,false);
        	this.show();
        }
	}

	@Override
	protected boolean mousePopupShow(MouseEvent e){
		final Component c = e.getComponent();
		final EdbBrowser browser = this.getBrowser();
		browser.popupMake(e);
		if( this.isEditting()){
			final boolean editable = this.isEditable() && !this.nothing;
			// 「期間限定」
			browser.popupAdd(new EdbMenu.Item(new MLText("期間限定","Restrict Period"),this,Act_RestrictPeriod,editable && this.tc.getColumn().isChronological() && this.isEditting() && this.datum != null));
			// 「公開範囲」
			if( this.isEditableForRead() && !this.nothing ){
				EdbMenu m = new EdbMenu(new MLText("公開範囲","Disclosure Range"));
				m.add(EdbMenu.createPermissionSelector(this.datum.getRead(),false,this,Act_ChangePermission));
				browser.popupAdd(m);
			}
			//
			final EdbColumn ci = this.tc.getColumn();
			// The count from getXMLElements gates the split items, which appear only at zero, and
			// Duplicate, which appears when it is zero or below the parent's current size.
			final int num = ci.getXMLElements(ci.getParent());
			if( this.datum != null && num == 0 ){
				// 「リスト分割」
				if( ci.isPersonname() && this.checkPersonnameDividable("，"))
					browser.popupAdd(new EdbMenu.Item(new MLText("リスト分割（，）","Split to List by （，）"),this,Act_SplitToListByComma,editable && this.isEditting()));
				// 「リスト分割」
				if( ci.isPersonname() && this.checkPersonnameDividable("・"))
					browser.popupAdd(new EdbMenu.Item(new MLText("リスト分割（・）","Split to List by （・）"),this,Act_SplitToListByCenterDot,editable && this.isEditting()));
				// 「リスト分割」
				if( ci.hasMaplookup("keyword") && this.checkTextDividable(";"))
					browser.popupAdd(new EdbMenu.Item(new MLText("リスト分割（;）","Split to List by （;）"),this,Act_SplitToListBySemiColon,editable && this.isEditting()));
			}
			// 「複製」
            if( this.datum != null && ( num == 0 || num < this.datum.getParent().size() ))
    			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Duplicate,this,"jp.ac.ixteria.edb.gui.EdbGUI.Duplicate",editable));
			// 「削除」
			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Delete,this,"jp.ac.ixteria.edb.gui.EdbGUI.Delete",editable));
			// 「該当無し」
			if( this.tc != null && this.tc.getColumn().canbeNothing() && this.editorOwner instanceof EdbColumnPane)
				browser.popupAdd(new EdbMenu.CBItem(EdbGUI.mlt_NoApplicable,this.tc.getNothing(),this,"jp.ac.ixteria.edb.gui.EdbGUI.NoApplicable"));
		}
        // The expand-all or collapse-all item appears only on the index label of a column with
        // children, and which one depends on the current state.
        if( c == this.indexLabel && this.tc.getColumn().hasChildren() ){
        	if( this.expanded )
        		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_CollapseAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.CollapseAll"));
        	else
        		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_ExpandAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.ExpandAll"));
        }
        // For a datum that references another entry, adds browse, web, assistance and
        // related-entries actions for that EID.
        if( this.datum != null && this.datum.eidIsValid()){
    		browser.popupSeparator();
    		browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenAction(this.getEDB(),EdbGUI.mlt_ref_Browse(this.datum),this.datum.eid()),true));
    		browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenEdbAssistanceAction(this.getEDB(),EdbGUI.mlt_ref_BrowseWeb(this.datum),this.datum),true));
    		browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenWebAction(this.getEDB(),EdbGUI.mlt_ref_BrowseWeb(this.datum),this.datum),true));
    		browser.popupAdd(new EdbMenu.RelationalMenu(this.getEDB(),EdbGUI.mlt_ref_Related(this.datum),this.datum,true));
        }
        return browser.popupShow(e);
	}
	@Override
    public void actionPerformed(ActionEvent ae) {
        switch(ae.getActionCommand()){
        case Act_RestrictPeriod:
        	// Creates the period pane on first use, then opens it for editing; it has no effect on
        	// non-chronological columns or a blank slot.
        	if( this.datum != null && this.tc.getColumn().isChronological()){
        		if( this.chronoObject == null )
        			this.makeChronoObject();
        		this.chronoObject.edit();
        	}
        	break;
        case Act_ChangePermission:
        	{
        		// The permission value comes from the chosen menu item. The read pane is created
        		// if missing, and notifyChanged copies the value into the datum.
        		final Object co = ae.getSource();
        		if( co instanceof EdbMenu.PermissionItem ){
        			int p = ((EdbMenu.PermissionItem)co).getValue(); 
        			if( this.readObject == null  )
        				this.makeReadObject();
        			this.readObject.setPermission(p,true);
        			this.notifyChanged();
        			//
        			this.editorObjectInnovateEditor();
        		}
        	}
        	break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
        	this.editorObjectRequestRemove(true);
        	this.editorObjectInnovateEditor();
        	break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.Duplicate":
        	this.editorObjectRequestDuplicate(true);
        	this.editorObjectInnovateEditor();
        	break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.NoApplicable":
        	// Flips the column's "No Applicable" flag; it is only reachable when this pane is
        	// owned by a column pane.
        	if( this.editorOwner instanceof EdbColumnPane ){
        		((EdbColumnPane)this.editorOwner).setNothingFlag(!this.tc.getNothing());
            	this.editorObjectInnovateEditor();
        	}
        	break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.ExpandAll":
        	this.expand(true,true);
        	this.show();
        	this.editorObjectInnovateEditor();
        	break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.CollapseAll":
        	this.expand(false,true);
        	this.show();
        	this.editorObjectInnovateEditor();
        	break;
		// The three split cases share one pattern: the English and Japanese parts are paired by
		// index, the shorter side is padded with "". Example: "Smith and Jones" and "山田，佐藤" give
		// (Jones,佐藤,"") then (Smith,山田,pronunciation).
		case Act_SplitToListByComma:
        	{
				final String delim = "，";
        		if( this.checkPersonnameDividable(delim)){
        			final String[] ens = this.dividePersonname((this.enObject != null ? this.enObject.getText() : ""),null);
        			final String[] jas = this.dividePersonname((this.jaObject != null ? this.jaObject.getText() : ""),delim);
        			final String pr = (this.prObject != null ? this.prObject.getText() : "");
        			final int num = ( ens.length > jas.length ? ens.length : jas.length );
        			boolean unduable = true;
        			// Runs from the last part down to index 0, so the pronunciation is kept only
        			// on the datum built from the first part.
        			for( int i = num - 1 ; i >= 0 ; i-- ){
                    	EdbDatum datum = new EdbDatum(this.tc,(i < ens.length ? ens[i] : ""),(i < jas.length ? jas[i] : ""),(i == 0 ? pr : ""));
                		this.editorObjectRequestInsert(new EdbDatumPane(this.editorOwner,this.tc,datum),true,unduable);
                		// Only the first insert passes true as its undo flag; the later inserts
                		// and the final removal of this pane pass false.
                		unduable = false;
        			}
        			// checkPersonnameDividable guarantees at least two parts, so at least one
        			// insert has run and false is passed here.
        			this.editorObjectRequestRemove(unduable);
        			this.editorObjectInnovateEditor();
        		}
        	}
        	break;
		case Act_SplitToListByCenterDot:
        	{
        		final String delim = "・";
        		if( this.checkPersonnameDividable(delim)){
        			final String[] ens = this.dividePersonname((this.enObject != null ? this.enObject.getText() : ""),null);
        			final String[] jas = this.dividePersonname((this.jaObject != null ? this.jaObject.getText() : ""),delim);
        			final String pr = (this.prObject != null ? this.prObject.getText() : "");
        			final int num = ( ens.length > jas.length ? ens.length : jas.length );
        			boolean unduable = true;
        			for( int i = num - 1 ; i >= 0 ; i-- ){
                    	EdbDatum datum = new EdbDatum(this.tc,(i < ens.length ? ens[i] : ""),(i < jas.length ? jas[i] : ""),(i == 0 ? pr : ""));
                		this.editorObjectRequestInsert(new EdbDatumPane(this.editorOwner,this.tc,datum),true,unduable);
                		unduable = false;
        			}
        			this.editorObjectRequestRemove(unduable);
        			this.editorObjectInnovateEditor();
        		}
        	}
        	break;
		case Act_SplitToListBySemiColon:
        	{
        		final String delim = ";";
        		if( this.checkTextDividable(delim)){
        			final String[] ens = this.divideText((this.enObject != null ? this.enObject.getText() : ""),delim);
        			final String[] jas = this.divideText((this.jaObject != null ? this.jaObject.getText() : ""),delim);
        			final String pr = (this.prObject != null ? this.prObject.getText() : "");
        			final int num = ( ens.length > jas.length ? ens.length : jas.length );
        			boolean unduable = true;
        			for( int i = num - 1 ; i >= 0 ; i-- ){
                    	EdbDatum datum = new EdbDatum(this.tc,(i < ens.length ? ens[i] : ""),(i < jas.length ? jas[i] : ""),(i == 0 ? pr : ""));
                		this.editorObjectRequestInsert(new EdbDatumPane(this.editorOwner,this.tc,datum),true,unduable);
                		unduable = false;
        			}
        			this.editorObjectRequestRemove(unduable);
        			this.editorObjectInnovateEditor();
        		}
        	}
        	break;
        default:
        	super.actionPerformed(ae);
        	break;
        }
    }
    @Override
	public void mouseEntered(MouseEvent e) {
    	// Shows the hand cursor and an assistance message; while editing it also hints at "No
    	// Applicable" for columns that allow it and are not already flagged.
    	EdbCursor.setHandCursor(e);
		EdbGUI.clearAssistanceMessage();
    	if( this.getEditor().isEditting()){
        	EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
        	if( this.tc != null && this.tc.getColumn().canbeNothing() && !this.tc.getNothing())
        		EdbGUI.showAssistanceMessage(new MLText(
        				"該当する記述が無い場合にはポップアップメニューで「該当無し」を選んでください．",
        				"If there is no applicable instance, please check [No Applicable] of popup-menu."));
    	}
    	else
    		EdbGUI.showAssistanceMessage(EdbGUI.mlt_StartEditPulldownMenu);
    }

    @Override
	public void mouseExited(MouseEvent e){
    	EdbCursor.setNormalCursor(e);
    }
    
    /*******************************************************************/
    EdbLabel makeIndexLabel(String s){
    	if( this.indexLabel == null){
    		this.indexLabel = new EdbLabel();
    		this.indexLabel.addMouseListener(this);
    		this.indexLabel.setToolTipText(this.tc.getColumn().getDescription());
    	}
   		this.indexLabel.setText(s);
    	this.indexLabel.setForeground(this.fgc);
    	return this.indexLabel;
    }
    /**
     * Adds a new label at row y, column x with weight 1.0 only when none is passed in; the label
     * returned must be passed back on later calls to avoid adding it twice.
     */
    EdbLabel makePaddingLabel(EdbPanel co,int y,int x,EdbLabel label){
    	if( label == null ){
    		label = new EdbLabel(EdbGUI.SMALL_FONT);
    		co.add(y,x,1.0,label);
    	}
    	label.setForeground(this.fgc);
    	label.setVisible(true);
    	return label;
    }
    EdbLabel makeExpandLabel(){
    	// The arrow is grey when there is nothing to expand; this icon is used only when the label
    	// is first created, and expand() updates it after that.
    	final ImageIcon icon;
    	if( this.hasChildren())
    		icon = this.expanded ? EdbGUI.ICON_DOWN : EdbGUI.ICON_RIGHT;
    	else
    		icon = this.expanded ? EdbGUI.ICON_DOWN_disabled : EdbGUI.ICON_RIGHT_disabled;
    	if( expandLabel == null ){
    		this.expandLabel = new EdbLabel(icon);
    		this.expandLabel.addMouseListener(this);
    		this.expandLabel.setToolTipText("展開/収縮");
    		// A drag hovering over the arrow of a collapsed pane with child columns opens it so
    		// the children can be reached; drops on the arrow itself are refused.
    		new DropTarget(this.expandLabel,new DropTargetAdapter(){
    			@Override
     			public void dragEnter(DropTargetDragEvent dtde){
            		if( EdbDatumPane.this.tc.getColumn().hasChildren() && !EdbDatumPane.this.expanded ){
            			EdbDatumPane.this.expand(true,false);
            			EdbDatumPane.this.showChildren();
            		}
            			 
    			}
    			@Override
    			public void drop(DropTargetDropEvent dtde){
    				dtde.rejectDrop();
    			}
    		});
    	}
    	return this.expandLabel;
    }
    
    /**
     * Width limit for the text panes and the threshold used by rearrangeObjects; 512 is scaled by
     * applySlightMagnification.
     */
    private int OBJECT_MAXIMUM_WIDTH = EdbGUI.applySlightMagnification(512);
    EdbCheckBox nothingCB;
    /**
	 en,ja,prオブジェクト配置
	 */
    private void rearrangeObjects(){
    	// Grid positions are (row, column). Example, if the limit were 512: widths 200, 150 and
    	// 180 sum to 530, too wide for one row. Then 350 and 380 both fit, so English and Japanese
    	// share row 0 and the pronunciation goes to row 2, column 3.
    	if( this.enObject != null && this.jaObject != null && this.prObject != null ){
			final int en_size = this.enObject.getWidth();
			final int ja_size = this.jaObject.getWidth();
			final int pr_size = this.prObject.getWidth();
			final int size = en_size + ja_size + pr_size;

			if( size < OBJECT_MAXIMUM_WIDTH ){
				this.panel.move(0,2,this.enObject.getPanel());
				this.panel.move(0,3,this.jaObject.getPanel());
				this.panel.move(0,4,this.prObject.getPanel());
			}
			else if( en_size + ja_size < OBJECT_MAXIMUM_WIDTH && en_size + pr_size < OBJECT_MAXIMUM_WIDTH ){
				this.panel.move(0,2,this.enObject.getPanel());
				this.panel.move(0,3,this.jaObject.getPanel());
				this.panel.move(2,3,this.prObject.getPanel());
			}
			else {
				this.panel.move(0,2,this.enObject.getPanel());
				this.panel.move(1,2,this.jaObject.getPanel());
				this.panel.move(2,2,this.prObject.getPanel());
			}
		}
		else if( this.enObject != null && this.jaObject != null ){
			final int en_size = this.enObject.getWidth();
			final int ja_size = this.jaObject.getWidth();
			final int size = en_size + ja_size;
			if( size < OBJECT_MAXIMUM_WIDTH ){
				this.panel.move(0,2,this.enObject.getPanel());
				this.panel.move(0,3,this.jaObject.getPanel());
			}
			else {
				this.panel.move(0,2,this.enObject.getPanel());
				this.panel.move(1,2,this.jaObject.getPanel());
			}
		}
    }

    /**
     * Each text pane starts hidden; show() makes visible the ones that fit the datum. Drags that
     * begin on the pane are forwarded to this datum pane.
     */
    private void initEditorObject(EdbEditorObject obj){
    	obj.addMouseListener(this);
    	obj.setVisible(false);
    	obj.registProxyDragGestureRecognizer(DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY,this);
    }
    /**
     * Builds each pane once and keeps it, but re-adds the panels to the grid on every call, so it
     * can run again after undo or a change of datum.
     */
    private void makeComponents(){
    	if( this.datum == null )
    		return;
		int y = 0;
    	final EdbColumn ci = this.tc.getColumn();
    	EdbType type = ci.getType();
    	String typename = "";
		if( type != null )
			typename = type.getName();
    	String exp = this.tc.getColumn().getExplain();
    	if( !TextUtility.textIsValid(exp))
    		exp = "";
    	// Tooltip text is the column explanation followed by the type description in parentheses.
    	exp = exp + "(" + type.getMLDescription().get() + ")";
    	final MLText title = new MLText(new MLText(" ("),type.getMLDescription(),new MLText(") "));

    	// The mapping pane is always built, even for types without lookups; the owning tuple's own
    	// EID is forbidden as a target.
    	if( this.eidObject == null ){
    		this.eidObject = new EdbMaptoPane(this,ci.maplookups(),new MLText(" (参照)⇒"," (Refer)⇒").get(),this.datum,"");
    		this.eidObject.setSubFont(EdbGUI.SUPPLEMENT_FONT);
    		this.eidObject.setToolTipText(exp + "(参照)");
    		this.eidObject.setAcceptNullEID(true);
			final EdbEID eid = this.datum.getTuple().eid();
			if( eid.isValid())
				this.eidObject.addForbiddenEID(eid); // 自分自身へのEIDマップ禁止
    		this.eidObject.setVisible(false);
    		this.eidObject.registProxyDragGestureRecognizer(DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY,this);
    	}
    	this.panel.add(y,1,this.eidObject.getPanel());

    	// Sentences and paragraphs stack English over Japanese in column 2; other single-value
    	// types put one pane at row 0, column 2.
    	if( typename.equals("SENTENCE") || typename.equals("PARAGRAPH") ){
			if( this.enObject == null ){
				final EdbTextPane obj = new EdbTextPane(this,true,new MLText(" (英文) ",     " (EN) "),ci.getEnglishPrefix(),"",              ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setLatin(true);
				obj.setToolTipText(exp + "(英文)");
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			if( this.jaObject == null ){
				final EdbTextPane obj = new EdbTextPane(this,true,new MLText(" (和文) ",     " (JA) "),ci.getJapanesePrefix(),"",              ci.getJapaneseSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setToolTipText(exp + "(和文)");
				this.initEditorObject(obj);
				this.jaObject = obj;
			}
			this.panel.add(0,2,this.enObject.getPanel());
			this.panel.add(1,2,this.jaObject.getPanel());
    	}
    	else if( typename.equals("DATE")  ){
			if( this.enObject == null ){
				this.enObject = new EdbDatePane(this,title,ci.getEnglishPrefix(),0,ci.getEnglishSuffix());
				this.enObject.setToolTipText(exp);
				this.initEditorObject(enObject);
			}
			this.panel.add(0,2,this.enObject.getPanel());
    	}
    	else if( typename.equals("DATE2") ){
			if( this.enObject == null ){
				this.enObject = new EdbDate2Pane(this,title,ci.getEnglishPrefix(),0,99999999,ci.getEnglishSuffix());
				this.enObject.setToolTipText(exp);
				this.initEditorObject(enObject);
			}
			this.panel.add(0,2,this.enObject.getPanel());
    	}
    	else if( typename.equals("PICTURE") ){
			if( this.enObject == null ){
				this.enObject = new EdbPicturePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				this.enObject.setToolTipText(exp);
				this.initEditorObject(enObject);
			}
			this.panel.add(0,2,this.enObject.getPanel());
    	}
    	else if( typename.equals("CERTIFICATE") ){
			if( this.enObject == null ){
				this.enObject = new EdbCertificatePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				this.enObject.setToolTipText(exp);
				this.initEditorObject(enObject);
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
    	else if( typename.equals("PASSPHRASE") ){
			if( this.enObject == null ){
				this.enObject = new EdbPassphrasePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix(),type.getMinimumAsInteger(),type.getMaximumAsInteger());
				this.enObject.setToolTipText(exp);
				this.initEditorObject(enObject);
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
    	else if( typename.equals("NAME") ){
			if( this.enObject == null ){
				final EdbTextPane obj = new EdbTextPane(this,new MLText(" (英) ",     " (EN) "),ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(192);
				obj.setLatin(true);
				obj.setToolTipText(exp + "(英語)");
				obj.setPersonname(ci.isPersonname());
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			if( this.jaObject == null ){
				final EdbTextPane obj = new EdbTextPane(this,new MLText(" (日) ",     " (JA) "),ci.getJapanesePrefix(),"",ci.getJapaneseSuffix());
				obj.setMaximumWidth(192);
				obj.setToolTipText(exp + "(日本語)");
				obj.setPersonname(ci.isPersonname());
				this.initEditorObject(obj);
				this.jaObject = obj;
			}
			if( this.prObject == null ){
				final EdbTextPane obj = new EdbTextPane(this,new MLText(" (読) ",     " (pr) "),"","","");
				obj.setMaximumWidth(192);
				obj.setToolTipText(exp + "(日本語の読み)");
				obj.setPronounce(true);
				obj.setPersonname(ci.isPersonname());
				this.initEditorObject(obj);
				this.prObject = obj;
			}
			this.panel.add(0,2,this.enObject.getPanel());
			this.panel.add(0,3,this.jaObject.getPanel());
			this.panel.add(0,4,this.prObject.getPanel());
		}
    	else if( typename.equals("INTEGER")  ){
			if( this.enObject == null ){
				final EdbIntegerPane obj = new EdbIntegerPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
    	else if( typename.equals("YEAR")  ){
			if( this.enObject == null ){
				final EdbYearPane obj = new EdbYearPane(this,title,ci.getEnglishPrefix(),"");
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
    	else if( typename.equals("MINUTE")  ){
			if( this.enObject == null ){
				final EdbMinutePane obj = new EdbMinutePane(this,title,ci.getEnglishPrefix(),"");
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
    	else if( typename.equals("EMAIL")  ){
			if( this.enObject == null ){
				final EdbEMailPane obj = new EdbEMailPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
    	else if( typename.equals("URL")  ){
			if( this.enObject == null ){
				final EdbURLPane obj = new EdbURLPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
    	else if( typename.equals("EXTID")  ){
			// The pane class for external IDs is chosen from the column's handler class: ISSN,
			// student code, or a generic external-ID pane.
			if( this.enObject == null ){
				final EdbExtDBSpi extdbHdr = ci.getExtDBHandler();
				if( extdbHdr instanceof EdbExtDB_ISSN ){
					final EdbISSNPane obj = new EdbISSNPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix(),(EdbExtDB_ISSN)extdbHdr);
					obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
					obj.setLatin(true);
					obj.setToolTipText(exp);
					this.enObject = obj;
				}
				else if( extdbHdr instanceof EdbExtDB_StudentCode ){
					final EdbExtIDPane.StudentCodePane obj = new EdbExtIDPane.StudentCodePane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
					obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
					obj.setLatin(true);
					obj.setToolTipText(exp);
					obj.setExtDB(extdbHdr);
					this.enObject = obj;
				}
				else {
					final EdbExtIDPane obj = new EdbExtIDPane(this,title,ci.getEnglishPrefix(),"",ci.getEnglishSuffix());
					obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
					obj.setLatin(true);
					obj.setToolTipText(exp);
					obj.setExtDB(extdbHdr);
					this.enObject = obj;
				}
				this.initEditorObject(this.enObject);
			}
			this.panel.add(0,2,this.enObject.getPanel());
		}
		else if( typename.equals("EID") ) /* do nothing */;
    	else {
			if( this.enObject == null ){
				// Fallback text pane; a MONETARY column overrides the suffix with a thousand-yen
				// unit.
				String suffix = ci.getEnglishSuffix();
				if( typename.equals("MONETARY") )
					suffix = "(×千円)";
				else if( typename.equals("YEAR") )
					suffix = "年";
				else if( typename.equals("MINUTE") )
					suffix = "分";
				final EdbTextPane obj = new EdbTextPane(this,title,ci.getEnglishPrefix(),"",suffix);
				obj.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
				obj.setLatin(true);
				obj.setToolTipText(exp);
				this.initEditorObject(obj);
				this.enObject = obj;
			}
			this.panel.add(0,2,enObject.getPanel());
    	}

    	// Journal reference columns get an info pane across seven columns at row 3; it is cleared
    	// here, and show() fills it once an EID is set.
    	if( "article.magazine".equals(ci.getXN()) || "magazine.successor".equals(ci.getXN())) {
    		if(this.magazineInfoPane == null)
    			this.magazineInfoPane = new EdbMagazineInfoPane(this.getBrowser(),this.getEDB());
    		this.panel.add(3,0,7,1.0,this.magazineInfoPane);
    		this.magazineInfoPane.clear();
    		this.magazineInfoPane.setMaximumWidth(OBJECT_MAXIMUM_WIDTH);
    	}

		this.paddingLabel = this.makePaddingLabel(this.panel,0,6,this.paddingLabel);
		
		// The editor listens to the panel and padding label, so clicks on empty space there reach
		// the editor.
		this.panel.addMouseListener(this.getEditor());
		this.paddingLabel.addMouseListener(this.getEditor());
    }

	/**
	 親のDatumPane
	 */
    EdbDatumPane getParentDatumPane(){
    	if( this.editorOwner == null || !(this.editorOwner instanceof EdbColumnPane))
    		return null;
    	EdbColumnPane cp = (EdbColumnPane)this.editorOwner;
    	if( cp.editorOwner == null || !(cp.editorOwner instanceof EdbDatumPane))
    		return null;
    	return (EdbDatumPane)cp.editorOwner;
    }

    /**
     * Placed at row 0, column 5 in a small font and the permission colour, and initialised from
     * the datum's read value.
     */
    private void makeReadObject(){
    	if( this.readObject != null )
    		return;
    	this.readObject = new EdbPermissionPane(this,new MLText("(公開範囲: ","(Disclosure Range: ").get(),this.datum.getRead(),false,")");
    	this.readObject.setFont(EdbGUI.SMALL_FONT);
    	this.readObject.setFgc(EdbGUI.PERM_COLOR);
		this.panel.add(0,5,this.readObject.getPanel());
    }
    /**
     * Placed at row 0, column 0 with the range 0 to 99999999, the same bounds show() treats as
     * unrestricted.
     */
    private void makeChronoObject(){
    	if( this.chronoObject != null )
    		return;
    	this.chronoObject = new EdbChronoPane(this,new MLText("(期間: ","(Period: ").get(),0,99999999,")");
    	this.chronoObject.setFont(EdbGUI.SMALL_FONT);
 		this.panel.add(0,0,this.chronoObject.getPanel());
    }
	@Override
	public void stateChanged(ChangeEvent ce) {
		final Object o = ce.getSource();
		// Unchecking "No Applicable" clears the flag on the owning column pane; checking it again
		// is not handled here.
		if( o == this.nothingCB ){
			if( !((EdbCheckBox)o).isSelected() && (this.editorOwner instanceof EdbColumnPane))
				((EdbColumnPane)this.editorOwner).setNothingFlag(false);
		}
		else if( o instanceof EdbExtIDPane.StudentCodePane ){
			// Student-code updates fill the name fields only while no reference EID is set.
			if( !this.eidObject.eid().isValid()){
				EdbExtIDPane.StudentCodePane scpane = (EdbExtIDPane.StudentCodePane)o;
				boolean st = false;
				if( importFromLookupText(this.enObject,scpane.getEnglish()))
					st = true;
				if( importFromLookupText(this.jaObject,scpane.getJapanese()))
					st = true;
				if( importFromLookupText(this.prObject,scpane.getPronounce()))
					st = true;
			}
		}
	}
	/**
	 学生番号情報から参照したテキストを取り込む．
	 */
	private boolean importFromLookupText(EdbEditorObject dst,String sctext){
		// Only plain text panes are filled, and only from a non-empty lookup text. The current
		// text is replaced when it is empty, or when it is a different part of the lookup text.
		// Example: "山田" becomes "山田太郎", but "佐藤" is kept.
		if( dst != null && dst instanceof EdbTextPane ){
			if( !TextUtility.textIsValid(sctext))
				return false;
			final String text = TextUtility.textToOneLine(dst.getText());
			if( TextUtility.textIsValid(text) && ( text.equals(sctext) || sctext.indexOf(text) < 0 ))
				return false;
			((EdbTextPane)dst).insider_setText(sctext,true);
	        dst.editorObjectNotifyChanged();
			return true;
		}
		return false;
	}
	
	/**
	 * Refreshes the whole panel from the datum: blank slot, "No Applicable" box, or the full
	 * layout, in that order of precedence.
	 */
	void show(){
		if( this.datum == null ){
			// The separator is reused, but the panel is emptied first, so nothing from an earlier
			// layout stays.
			if( this.separator == null )
				this.separator = new JSeparator();
			this.panel.removeAll();
			this.panel.add(0,0,this.separator);
			this.separator.addMouseListener(this);
			this.panel.revalidate();
			return;
		}
		if( this.nothing ){
			if( this.nothingCB == null ){
	    		this.nothingCB = new EdbCheckBox(EdbGUI.mlt_NoApplicable,true);
	    		this.nothingCB.setFont(EdbGUI.MEDIUM_FONT);
	    		this.nothingCB.addMouseListener(this);
	    		this.nothingCB.addChangeListener(this);
			}
			this.nothingCB.setEnabled(this.getEditor().isEditting());
    		this.nothingCB.setSelected(true);
			this.panel.add(0,0,this.nothingCB);
			return;
		}

		//
		if( this.separator != null && this.separator.getParent() != null )
			this.separator.getParent().remove(this.separator);
		this.makeComponents();
		//
		this.panel.removeMouseListener(this);

		// Mapped data are drawn in the mapped colour throughout: labels, the mapping pane's
		// sub-text and all text panes.
		this.fgc = (this.datum.isMapped() ? EdbGUI.MAPPED_COLOR : Color.BLACK);
		SimpleAttributeSet text = (this.datum.isMapped() ? maptext : ntext);
		Color fgc = Color.black;
		if( this.datum.isMapped())
			fgc = EdbGUI.MAPPED_COLOR;
		if( this.eidObject != null )
				this.eidObject.setSubFgc(fgc);
		if( this.enObject != null )
				this.enObject.setFgc(fgc);
		if( this.jaObject != null )
				this.jaObject.setFgc(fgc);
		if( this.prObject != null )
				this.prObject.setFgc(fgc);

		int y = 0;
		final String typename = this.tc.getTypeName();

		if( this.indexLabel != null )
			this.indexLabel.setForeground(fgc);
		this.makeExpandLabel();
		
		final EdbColumn ci = this.tc.getColumn();
		if( ci.isChronological() ){
			// A period pane is created when the dates differ from the unrestricted defaults of 0
			// to 99999999, and it is then kept even if the range is reset.
			if( ( this.datum.getDateFrom().intValue() != 0 || this.datum.getDateTo().intValue() != 99999999 ) && this.chronoObject == null )
				this.makeChronoObject();
			if( this.chronoObject != null ){
				this.chronoObject.setDateFromTo(this.datum.getDateFrom(),this.datum.getDateTo());
				this.chronoObject.show();
			}
		}

		// Reference mode: EID-typed columns, or any datum with a valid EID, show only the mapping
		// pane and hide the text panes.
		if( typename.equals("EID") || this.datum.eidIsValid() ){
			this.eidObject.setEID(this.datum.eid());
			this.eidObject.show();
			// While editing an unmapped EID column with no text panes, a dashed hint field seeded
			// with the datum's Japanese text is shown; a non-empty seed starts a candidate search
			// at once.
			if( this.isEditting() && this.enObject == null && this.jaObject == null && this.prObject == null && !this.datum.eidIsValid() ){
				if( this.hintObject == null ){
					//
					String hintstr = this.datum.getJapanese();
					EdbTextPane obj = new EdbTextPane(this,new MLText("←")," [文字列: ",hintstr," で検索]");
					obj.setMaximumWidth(192);
					//
					obj.setToolTipText("参照情報を検索するための文字列の入力欄です．");
					obj.addMouseListener(this);
					this.hintObject = obj;
					this.hintObject.registProxyDragGestureRecognizer(DnDConstants.ACTION_MOVE|DnDConstants.ACTION_COPY,this);
					this.panel.add(0,2,this.hintObject.getPanel());
					this.hintObject.getPanel().setBorder(EdbGUI.dashedBorder);
					//
					if( TextUtility.textIsValid(hintstr)){
						this.candidateChecked = false;
						this.checkMaptoCandidate();
					}
				}
				this.hintObject.setVisible(true);
				this.hintObject.show();
			}
			else if( this.hintObject != null )
				this.hintObject.setVisible(false);
			if( this.enObject != null )
				this.enObject.setVisible(false);
			if( this.jaObject != null )
				this.jaObject.setVisible(false);
			if( this.prObject != null )
				this.prObject.setVisible(false);
		}
		else if( typename.equals("NAME") ){ // 英語・和文・読み
			if( ci.hasMaplookup()){
				this.eidObject.setEID(this.datum.eid());
				this.eidObject.show();
			}
			if( this.enObject != null ){
				this.enObject.setText(this.datum.getEnglish());
				this.enObject.show();
			}
			if( this.jaObject != null ){
				this.jaObject.setText(this.datum.getJapanese());
				this.jaObject.show();
			}
			if( this.prObject != null ){
				this.prObject.setText(this.datum.getPronounce());
				this.prObject.show();
			}
		}
		else if( typename.equals("SENTENCE") || typename.equals("PARAGRAPH") ){ // 英語・和文
			if( ci.hasMaplookup()){
				this.eidObject.setEID(this.datum.eid());
				this.eidObject.show();
			}
			if( this.enObject != null ){
				this.enObject.setText(this.datum.getEnglish());
				this.enObject.show();
			}
			if( this.jaObject != null ){
				this.jaObject.setText(this.datum.getJapanese());
				this.jaObject.show();
			}
		}
		else { // 可変文字列，日付等
			if( ci.hasMaplookup()){
				this.eidObject.setEID(this.datum.eid());
				this.eidObject.show();
			}
			if( this.enObject != null ){
				this.enObject.setText(this.datum.getEnglish());
				if( this.enObject instanceof EdbTextPane ){
					// Plain text values get the background colour the datum gives for this pane,
					// or white when it gives none.
					Color bgc = this.datum.getColor(this);
					((EdbTextPane)this.enObject).setTextBackground(bgc != null ? bgc : Color.WHITE);
				}
				this.enObject.show();
			}
		}

		if( this.eidObject != null )
			this.eidObject.setEditable(this.isEditable());
		if( this.enObject != null )
			this.enObject.setEditable(this.isEditable());
		if( this.jaObject != null )
			this.jaObject.setEditable(this.isEditable());
		if( this.prObject != null )
			this.prObject.setEditable(this.isEditable());
		if( this.hintObject != null )
			this.hintObject.setEditable(this.isEditable());

		// Runs a candidate search unless one has already been done for the current text;
		// checkMaptoCandidate sets that flag itself.
		this.checkMaptoCandidate();
		
		if( this.datum != null ){
			// The read pane is created only for a non-zero permission and is hidden again when the
			// value returns to zero.
			if( this.readObject != null )
				this.readObject.setPermission(this.datum.getRead());
			else if( this.datum.getRead() != 0 )
				this.makeReadObject();
			if( this.readObject != null ){
				this.readObject.show();
				this.readObject.getPanel().setVisible(this.datum.getRead() != 0);
			}
		}

		/* magazine control */
		if( this.magazineInfoPane != null && ("article.magazine".equals(ci.getXN()) || "magazine.successor".equals(ci.getXN())) ){
			// For article journals the ISSN comes from the tuple collected by the editor, so the
			// info pane can show it next to the referenced journal.
			if( this.datum != null && this.datum.eidIsValid() ){
				String issn = null;
				if( "article.magazine".equals(ci.getXN())){
					EdbEditor editor = this.getEditor();
					if( editor != null && editor instanceof EdbTupleEditor ){
						EdbTuple tuple = ((EdbTupleEditor)editor).getCollectedTuple();
						if( tuple != null && tuple.isArticle())
							issn = EdbExtDBImporter.idText(((EdbArticle)tuple).getISSN());
					}
				}
				this.magazineInfoPane.show(this.eidObject.eid(),issn);
			}
			else
				this.magazineInfoPane.clear();
		}

		this.paddingLabel = this.makePaddingLabel(this.panel,0,6,this.paddingLabel);
		// Children are shown only if the pane is expanded and the column defines child columns;
		// otherwise the children panel, if any, is hidden.
		if( this.expanded && this.tc.getColumn().hasChildren())
			this.showChildren();
		else
			this.hideChildren();
		//
		this.panel.revalidate();
    }
    /**
     * Rebuilds the datum's child containers from the child panes: each child collects first, is
     * isolated, and is then appended in column order.
     */
    void collect(){
    	if( this.children == null )
    		return;
		this.datum.removeAll();
		for( EdbColumnPane cobj : this.children ){
    		cobj.collect();
    		final EdbTC tc = cobj.getTC();
    		if( tc != null )
    			tc.isolate();
    		if( tc != null )
    			this.datum.append(tc);
    	}
    }

    /**
     * 英文人名の順を逆にする
     */
    void reverseEnglishPersonname(){
    	// The three name tools below share the same guards: editable, no reference EID, and a
    	// person-name column when tc is present.
    	if( !this.isEditable())
    		return;
    	if( this.datum.eidIsValid())
    		return;
    	if( this.tc != null && !this.tc.getColumn().isPersonname())
    		return;
    	if( this.enObject != null && this.enObject instanceof EdbTextPane )
    		((EdbTextPane)this.enObject).reverse();
    }
    
    /**
     * 英文人名を大文字化する
     */
    void capitalizeEnglishPersonname(){
    	if( !this.isEditable())
    		return;
    	if( this.datum.eidIsValid())
    		return;
    	if( this.tc != null && !this.tc.getColumn().isPersonname())
    		return;
    	if( this.enObject != null && this.enObject instanceof EdbTextPane )
    		((EdbTextPane)this.enObject).capitalize();
    }
    
    /**
     * 和文人名の順を逆にする
     */
    void reverseJapanesePersonname(){
    	if( !this.isEditable())
    		return;
    	if( this.datum.eidIsValid())
    		return;
    	if( this.tc != null && !this.tc.getColumn().isPersonname())
    		return;
    	if( this.jaObject != null && this.jaObject instanceof EdbTextPane )
    		((EdbTextPane)this.jaObject).reverse();
    }
    
    /**
     * 子のColumnPaneを再描画する．
     @param all 子のColumnPaneへそのまま渡す．
     */
    public void redraw(boolean all){
    	//
    	if( this.children == null )
    		return;
    	//
		for( EdbColumnPane cobj : new ArrayList<EdbColumnPane>(this.children) )
    		cobj.redraw(all);
    }
    
    /**
     * Before the children exist, this asks the datum; afterwards it makes each child collect and
     * checks its container, so calling it updates the child data as a side effect.
     */
    private boolean hasChildren(){
    	if( this.children == null ){
    		if( this.datum != null && this.datum.hasChildren())
    			return true;
    	}
    	else {
    		for( EdbColumnPane cobj : new ArrayList<EdbColumnPane>(this.children)){
    			cobj.collect();
    			if( !cobj.getTC().isEmpty())
    				return true;
    		}
    	}
    	return false;
    }
    private void showChildren(){
    	// The first call builds the children panel at row 4 across seven columns. Rows are counted
    	// for hidden children too, so each child keeps a row fixed by its column order.
    	if( this.childrenPanel == null ){
    		this.childrenPanel = new EdbPanel();
    		this.panel.add(4,0,7,1.0,this.childrenPanel);
    		this.childrenPanel.removeAll();
    		int y = 0;
    		for( EdbColumnPane cobj : new ArrayList<EdbColumnPane>(this.children) ){
    			if( cobj.toBeShown()){
    				this.childrenPanel.add(y,0,cobj.getLabel(),12);
    				this.childrenPanel.add(y,1,1,1.0,cobj.getPanel());
        			cobj.show();
    			}
    			y++;
    		}
    	}
    	else if( this.children != null ){
    		for( EdbColumnPane cobj : new ArrayList<EdbColumnPane>(this.children) )
    			if( cobj.toBeShown())
    				cobj.show();
    	}
    	// Later calls only re-show the children that should be visible, without building the panel
    	// again.
    	this.childrenPanel.revalidate();
    	this.childrenPanel.setVisible(true);
    }
    private void hideChildren(){
    	if( this.childrenPanel != null )
    		this.childrenPanel.setVisible(false);
    }
    	
    /**
     * Obsolete columns are kept only when the datum already has a value under that column name, so
     * old data stays editable.
     */
    private List<EdbColumnPane> makeColumnPanes(EdbEditorOwner eo,EdbDatum datum,Iterable<EdbColumn> columns){
    	List<EdbColumnPane> list = new ArrayList<EdbColumnPane>();
		for( EdbColumn ci : columns ){
			if( !ci.isObsoleted() || datum.seek(ci.getXN()) != null )
				list.add(new EdbColumnPane(eo,datum,ci));
		}
    	return list;
    }

    /**
     * 表示すべき子が有るか
     @return 表示すべき子が有ればtrue
     */
    boolean childrenToBeShown(){
    	if( this.children == null )
    		return false;
		for( EdbColumnPane cobj : new ArrayList<EdbColumnPane>(this.children) )
			if( cobj.toBeShown())
				return true;
		return false;
    }
    /**
     * 子を開く/閉じる。
     * @param ex 開くならばtrue
     * @param all 子も同様に開く/閉じる
     * @return 状態が変化した場合true
     */
    boolean expand(boolean ex,boolean all){
    	// The arrow icon and the etched border follow the new state; with all=true the same state
    	// is passed down to every child column pane.
    	final boolean changed = ( this.expanded != ex );
   		this.expanded = ex;
    	ImageIcon icon;
    	if( this.hasChildren())
    		icon = this.expanded ? EdbGUI.ICON_DOWN : EdbGUI.ICON_RIGHT;
    	else
    		icon = this.expanded ? EdbGUI.ICON_DOWN_disabled : EdbGUI.ICON_RIGHT_disabled;
    	if( this.expandLabel != null )
    		this.expandLabel.setIcon(icon);
    	this.panel.setBorder(this.expanded && this.datum != null && this.tc.getColumn().hasChildren() ? EdbGUI.etchedBorder : null);
    	if( all && this.children != null ){
    		for( EdbColumnPane cobj : new ArrayList<EdbColumnPane>(this.children))
    			cobj.expand(ex,all);
    	}
    	return changed;
    }

    void redrawColumnPanes(EdbColumnPane cobj){
    	/* do nothing */
    }

    /**
     * 編集や複製に伴う情報値の転送
     */
    private void notifyChanged(){
    	if( this.readObject != null && this.datum != null )
    		this.datum.setRead(this.readObject.getPermission());
    	if( this.datum != null ){
    		final String typename = this.tc.getTypeName();
    		if( this.eidObject != null ){
    			// The EID comes from the mapping pane; with no mapping pane, non-EID types store a
    			// null EID, and EID types are left unchanged.
    			final EdbEID eid = this.eidObject.eid();
    			this.datum.set(eid,
    				(this.enObject != null ? TextUtility.textToOneLine(this.enObject.getText()) : ""),
    				(this.jaObject != null ? TextUtility.textToOneLine(this.jaObject.getText()) : ""),
    				(this.prObject != null ? TextUtility.textToOneLine(this.prObject.getText()) : "") );
    		}
    		else if( !typename.equals("EID") ){
    			this.datum.set(EdbEID.NULL,
    				(this.enObject != null ? TextUtility.textToOneLine(this.enObject.getText()) : ""),
    				(this.jaObject != null ? TextUtility.textToOneLine(this.jaObject.getText()) : ""),
    				(this.prObject != null ? TextUtility.textToOneLine(this.prObject.getText()) : "") );
    		}
			if( this.enObject != null )
				this.enObject.setText(this.datum.getEnglish());
			if( this.jaObject != null )
				this.jaObject.setText(this.datum.getJapanese());
			if( this.prObject != null )
				this.prObject.setText(this.datum.getPronounce());
    		// Compares Japanese with English and marks the Japanese pane: an exact match gets
    		// "(英=日)" or "(英文=和文)", a case-insensitive match gets the "〜" form, else the mark is
    		// cleared.
    		if(	(	 typename.equals("SENTENCE") ||
    				 typename.equals("PARAGRAPH") ||
    				( typename.equals("NAME") && !this.datum.eidIsValid() )
    			) && this.jaObject != null && this.jaObject instanceof EdbTextPane ){
    			final String s = this.datum.getJapanese();
    			String status = "";
    			if( TextUtility.textIsValid(s)){
    				if( s.equals(this.datum.getEnglish()))
    					status = typename.equals("NAME") ? "(英=日)" : "(英文=和文)";
    				else if( s.equalsIgnoreCase(this.datum.getEnglish()))
    					status = typename.equals("NAME") ? "(英 〜 日)" : "(英文 〜 和文)";
    			}
    			((EdbTextPane)this.jaObject).setStatusText(status);
    		}
    	}
    	if( this.chronoObject != null && this.datum != null )
    		this.datum.setDateFromTo(this.chronoObject.getDateFrom(),this.chronoObject.getDateTo());
    	// The owner is notified only for a non-empty datum; the first non-empty value also builds
    	// the child column panes and the student-code wiring.
    	if( this.datum != null && !this.datum.isEmpty() ){
    		if( this.datum != null && this.children == null ){
    			this.children = this.makeColumnPanes(this,this.datum,this.tc.getColumn());
    			this.setupChangeListener();
    		}
        	this.editorObjectNotifyChanged();
    	}
    }
    /**
     * Replaces this pane in its owner with a new pane for the dropped datum; the later show and
     * notify calls still act on this pane.
     */
    private void dropDatum(EdbDatum datum){
		this.editorObjectRequestReplace(new EdbDatumPane(this.editorOwner,this.tc,datum),true);
    	this.show();
    	this.notifyChanged();
    }
    
	@Override
	public void editorOwnerObjectWillChange(Object o){
		// Before the mapping pane changes, a referenced datum whose three text panes are all empty
		// gets the caption of the current reference copied in as its text.
		if( o != null && o == this.eidObject ){
			if( this.datum != null && this.datum.eidIsValid() ){
				if(	this.enObject != null && !TextUtility.textIsValid(this.enObject.getText()) &&
					this.jaObject != null && !TextUtility.textIsValid(this.jaObject.getText()) &&
					this.prObject != null && !TextUtility.textIsValid(this.prObject.getText()) ){
					EdbCaption cap = this.datum.getCaption(10);
					this.datum.set(this.datum.eid(),cap.getMainEnglish(),cap.getMainJapanese(),cap.getMainPronounce());
					if( this.enObject != null ) this.enObject.setText(cap.getMainEnglish());
					if( this.jaObject != null ) this.jaObject.setText(cap.getMainJapanese());
					if( this.prObject != null ) this.prObject.setText(cap.getMainPronounce());
				}
			}
		}
	}
	@Override
	public void editorOwnerObjectChanged(Object o){
		this.notifyChanged();
		// Text or hint edits clear the search flag so that candidates are searched again for the
		// new wording.
		if( o == this.enObject || o == this.jaObject || o == this.prObject ||o == this.hintObject ){
			this.candidateChecked = false;
			this.checkMaptoCandidate();
		}
    	this.show();
    	this.editorObjectNotifyChanged();
    }
	@Override
	public void editorOwnerObjectVisibleRequested(Object o){
		this.editorObjectRequestVisible();
	}
	@Override
	public boolean editorOwnerRotateFocus(Object o,boolean next){
		// Forward order is English, Japanese, pronunciation, then the children of an expanded
		// pane, starting after the child that had focus; backward runs through the children before
		// pronunciation, Japanese and English.
		if( next ){
			if( o == null ){
				if( this.enObject != null && this.enObject.isEditable() && this.enObject.isVisible()){
					this.getEditor().registEditorObject(this.enObject);
					return true;
				}
				if( this.jaObject != null && this.jaObject.isEditable() && this.jaObject.isVisible()){
					this.getEditor().registEditorObject(this.jaObject);
					return true;
				}
				if( this.prObject != null && this.prObject.isEditable() && this.prObject.isVisible()){
					this.getEditor().registEditorObject(this.prObject);
					return true;
				}
			}
			else if( o == this.enObject ){
				if( this.jaObject != null && this.jaObject.isEditable() && this.jaObject.isVisible()){
					this.getEditor().registEditorObject(this.jaObject);
					return true;
				}
				if( this.prObject != null && this.prObject.isEditable() && this.prObject.isVisible()){
					this.getEditor().registEditorObject(this.prObject);
					return true;
				}
			}
			else if( o == this.jaObject ){
				if( this.prObject != null && this.prObject.isEditable() && this.prObject.isVisible()){
					this.getEditor().registEditorObject(this.prObject);
					return true;
				}
			}
			else if( this.children != null && this.expanded ){
				int idx = 0;
				if( o != null && (o instanceof EdbColumnPane))
					idx = this.children.indexOf(o) + 1;
				final int size = this.children.size();
				for( int i = idx ; i < size ; i++ ){
					EdbColumnPane cobj = this.children.get(i);
					if( cobj.editorOwnerRotateFocus(null,next))
						return true;
				}
			}
		}
		else {
			if( o == null ){
				if( this.children != null && this.expanded ){
					int idx = 0;
					if( o != null && (o instanceof EdbColumnPane))
						idx = this.children.indexOf(o) - 1;
					final int size = this.children.size();
					for( int i = idx ; i >= 0 ; i-- ){
						EdbColumnPane cobj = this.children.get(i);
						if( cobj.editorOwnerRotateFocus(null,next))
							return true;
					}
				}
				if( this.prObject != null && this.prObject.isEditable() && this.prObject.isVisible()){
					this.getEditor().registEditorObject(this.prObject);
					return true;
				}
				if( this.jaObject != null && this.jaObject.isEditable() && this.jaObject.isVisible()){
					this.getEditor().registEditorObject(this.jaObject);
					return true;
				}
				if( this.enObject != null && this.enObject.isEditable() && this.enObject.isVisible()){
					this.getEditor().registEditorObject(this.enObject);
					return true;
				}
			}
			else if( o == this.prObject ){
				if( this.jaObject != null && this.jaObject.isEditable() && this.jaObject.isVisible()){
					this.getEditor().registEditorObject(this.jaObject);
					return true;
				}
				if( this.enObject != null && this.enObject.isEditable() && this.enObject.isVisible()){
					this.getEditor().registEditorObject(this.enObject);
					return true;
				}
			}
			else if( o == this.jaObject ){
				if( this.enObject != null && this.enObject.isEditable() && this.enObject.isVisible()){
					this.getEditor().registEditorObject(this.enObject);
					return true;
				}
			}
		}
    	// When no pane here takes the focus, the owner moves it on to the next or previous
    	// sibling.
    	return this.editorObjectRotateFocus(next);
	}
 	@Override
	public void phantomLoaded(EdbPhantom p){
    	this.show();
    }

 	/*******************************************************************/
 	private boolean candidateChecked = false;
 	private List<EdbGate.Request> candidate_request = null;
 	
	/**
	 * Synchronized, so responses are merged into the candidate catalogue one at a time. Responses
	 * that do not belong to the pending search are ignored, and duplicate EIDs are skipped.
	 */
	@Override
	public synchronized void edbgateLookResponsed(EdbGate.Request req){
		if( this.candidate_request == null || !this.candidate_request.contains(req) )
			return;
		if( this.ca_candidate == null )
			return;
		final EdbCatalogue ca_can = this.ca_candidate;
		for( EdbEID eid : this.getEDB().egLook_response(req).eidList()){
			if( !ca_can.contains(eid))
				ca_can.add(eid);
		}
		this.lockBrowser();
		try {
	 		this.candidate_request.remove(req);
	 		// Once every mapping table has answered, the merged list goes to the mapping pane and
	 		// the pending state is cleared, so a later search starts afresh.
	 		if(this.candidate_request.size() == 0 && this.eidObject != null ){
		 		this.eidObject.setCandidate(ca_can);
		 		this.eidObject.show();
		 		this.candidate_request = null;
		 		this.ca_candidate = null;
	 		}
 		} finally {
 			this.unlockBrowser();
 		}
	}
	/**
	 * Commas, brackets, colons and hyphens become spaces before the caption is turned into a
	 * regex. Example: "Smith, J. (ed.)" becomes "Smith  J.  ed." before one-lining.
	 */
	private String maptoRegexCaption(String cap){
		cap = cap.replaceAll(","," ");
		cap = cap.replaceAll("[(]"," ");
		cap = cap.replaceAll("[)]"," ");
		cap = cap.replaceAll("\\["," ");
		cap = cap.replaceAll("\\]"," ");
		cap = cap.replaceAll("[:]"," ");
		cap = cap.replaceAll("-"," ");
		cap = TextUtility.textToOneLine(cap);
		return EdbText.toRegexCaption(cap);
	}
 	private EdbCatalogue ca_candidate;
 	/**
 	 * Issues one lookup per mapping table for captions matching any non-empty field. With English
 	 * and Japanese filled, the condition is the table name followed by .OR{ CAP~"<en>"
 	 * CAP~"<ja>"}.
 	 */
 	void checkMaptoCandidate(){
 		if( this.candidateChecked )
 			return;
 		if( this.eidObject != null && this.eidObject.eidIsValid() )
 			return;
 		// Set before the lookup check, so a column without lookups is not checked again until the
 		// text changes.
 		this.candidateChecked = true;
 		if( !this.tc.getColumn().hasMaplookup() )
 			return;
 		//
		String cons = "";
		String en = this.enObject != null ? this.enObject.getText() : "";
		en = this.maptoRegexCaption(en);
		//
		String ja = this.jaObject != null ? this.jaObject.getText() : "";
		ja = this.maptoRegexCaption(ja);
		//
		String pr = ""; // in case (ja != null) pronounce is of no use
		// Pronunciation is searched only when there is no Japanese text.
		if( !TextUtility.textIsValid(ja)){
			pr = this.prObject != null ? this.prObject.getText() : "";
			pr = EdbText.toRegexCaption(pr);
		}
		//
		String hi = this.hintObject != null ? this.hintObject.getText() : "";
		hi = EdbText.toRegexCaption(hi);
		//
		if( TextUtility.textIsValid(en))
			cons += " CAP~\"" + en + "\"";
		if( TextUtility.textIsValid(ja))
			cons += " CAP~\"" + ja + "\"";
		if( TextUtility.textIsValid(pr))
			cons += " CAP~\"" + pr + "\"";
		if( TextUtility.textIsValid(hi))
			cons += " CAP~\"" + hi + "\"";
		List<EdbGate.Request> can_req = new ArrayList<EdbGate.Request>();
		if( !TextUtility.textIsValid(cons) && this.eidObject != null ){
			this.eidObject.setCandidate(null);
			this.eidObject.show();
		}
		cons = ".OR{" + cons + "}";
		for( EdbMaplookup m : this.tc.getColumn().maplookups() ){
			final String condition = m.getMappingTable().getXN() + cons;
			can_req.add(this.getEDB().egLook_request(condition,this));
		}
		// The pending list and an empty catalogue are stored here, and edbgateLookResponsed fills
		// the catalogue as answers arrive.
		this.candidate_request = can_req;
		this.ca_candidate = new EdbCatalogue(this.getEDB());
 	}

 	/*******************************************************************/
    /**
     * 配置禁止EIDを登録します．
     */
    public void addForbiddenEID(EdbEID e){
    	// Created lazily; adding an EID already present has no effect.
    	if( this.forbiddenEID == null )
    		this.forbiddenEID = new EdbCatalogue(this.getEDB());
    	if( !this.forbiddenEID.contains(e))
    		this.forbiddenEID.add(e);
    }
	/**
     Check the EID is acceptable for this.
     @param eid EID
     @return if true the EID is acceptable
     */
	@Override
    public boolean acceptableEID(EdbEID eid){
    	// Forbidden EIDs are refused first; otherwise an EID is accepted if any mapping table of
    	// the column accepts it, and a column without lookups accepts none.
    	if( this.forbiddenEID != null && this.forbiddenEID.contains(eid))
    		return false;
    	for( EdbMaplookup map : this.tc.getColumn().maplookups())
    		if( map.acceptableEID(eid))
    			return true;
    	return false;
    }
    /******************************************************************/
	public boolean setEID(EdbEID eid){
		return this.setEID(eid,false);
	}
	/**
	 * A forbidden EID returns false with no change. A blank slot gets a fresh datum and its
	 * components before the EID goes into the mapping pane and then into the datum.
	 */
	public boolean setEID(EdbEID eid,boolean undoable){
    	if( this.forbiddenEID != null && this.forbiddenEID.contains(eid))
    		return false;
		if( undoable )
			this.undoPush();
		if( this.datum == null ){
			this.datum = new EdbDatum(this.tc);
        	this.panel.resetSize();
			this.makeComponents();
		}
		if( this.eidObject != null )
			this.eidObject.setEID(eid);
    	this.notifyChanged();
       	this.editorObjectInnovateEditor();
   		return true;
    }
    void undoPush(){
    	// Pushes a copy of the datum (or null for a blank slot), so undo can restore the value as
    	// it was before the edit.
    	this.editorObjectUndoPush(this,this.datum != null ? this.datum.duplicate(this.tc): null);
    }
    /*******************************************************************/
    //implements Undoable
	@Override
    public boolean undo(Object o){
    	// Takes back only an EdbDatum or null. Null removes the pane without a further undo
    	// record; a datum drops the period pane so it is rebuilt from the restored dates.
    	if( o == null || (o instanceof EdbDatum)){
    		this.datum = (EdbDatum)o;
    		if( this.datum == null )
    			this.editorObjectRequestRemove(false);
    		else {
    			if( this.chronoObject != null ){
        			this.panel.remove(this.chronoObject.getPanel());
        			this.chronoObject = null;
    			}
    			this.makeComponents();
    	    	this.show();
    	    	this.notifyChanged();
    		}
        	this.editorObjectInnovateEditor();
    		return true;
    	}
    	else
    		return false;
    }
    /*******************************************************************/
	@Override
	public boolean eidListenerSetEID(EdbEID eid){
    	// Same as setEID(eid,true): the snapshot is always pushed here.
    	if( this.forbiddenEID != null && this.forbiddenEID.contains(eid))
    		return false;
		this.undoPush();
		if( this.datum == null ){
			this.datum = new EdbDatum(this.tc);
        	this.panel.resetSize();
			this.makeComponents();
		}
		if( this.eidObject != null )
			this.eidObject.setEID(eid);
    	this.notifyChanged();
       	this.editorObjectInnovateEditor();
   		return true;
   	}
	@Override
	public EdbEID eid(){
   		return this.datum != null ? this.datum.eid() : EdbEID.NULL;
	}
	@Override
	public EdbEID eidListenerGetEID(){
    	return this.eid();
    }
	/******************************************************************/
	public boolean acceptableDatum(EdbDatum d){
		// The column names must match; a referenced datum must also pass acceptableEID, while a
		// plain-text datum is accepted on the name match alone.
		if( !d.getColumn().getXN().equals(this.tc.getColumn().getXN()))
			return false;
		if( d.eidIsValid())
			return this.acceptableEID(d.eid());
		return true;
	}
	/******************************************************************/
	private static SimpleAttributeSet maptext = new SimpleAttributeSet();
	private static SimpleAttributeSet ntext;
	static {
		// The text attribute sets: maptext carries the mapped colour, and ntext has no attributes.
		StyleConstants.setForeground(maptext, EdbGUI.MAPPED_COLOR);
		ntext = new SimpleAttributeSet();
	}
	/******************************************************************/
	static DataFlavor dataFlavor_EdbDatumPane;
	@Override
	public Object getTransferData(DataFlavor flavor) {
		// The flavor is matched by its display name: "EdbDatum" gives this pane itself, and
		// "EdbEID" gives the datum's EID.
		if( this.datum == null ) return null;
		if (flavor.getHumanPresentableName().equals("EdbDatum")) {
			return this;
		}
		if (flavor.getHumanPresentableName().equals("EdbEID")) {
			return this.datum.eid();
		}
		return null;
	}
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		if( this.datum != null )
			return new DataFlavor[] {dataFlavor_EdbDatumPane};
		else
			return null;
	}
	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for( DataFlavor f : this.getTransferDataFlavors() ){
			if( f != null && flavor.match(f))
				return true;
		}
		return false;
	}
	static {
		// Flavor for this pane class, with the display name that getTransferData checks.
		dataFlavor_EdbDatumPane = new DataFlavor(EdbDatumPane.class,"EdbDatum");
	}
	/*******************************************************************/
	/* drag from */
	boolean dndUndoPushed = false;
	@Override
	public void dragGestureRecognized(DragGestureEvent dge) {
		// Cleared for each new drag; a drop target in the same tuple sets it when it has already
		// recorded the undo step.
		this.dndUndoPushed = false;
		// Dragging starts only from a non-empty datum.
		if( this.datum != null && !this.datum.isEmpty() ){
			EdbDnD.startDrag(dge,DragSource.DefaultMoveDrop, this.panel, this, this);
		}
	}
	@Override
	public void dragEnter(DragSourceDragEvent dsde) {
	}
	@Override
	public void dragExit(DragSourceEvent dse) {
	}
	@Override
	public void dragOver(DragSourceDragEvent dsde) {
	}
	@Override
	public void dragDropEnd(DragSourceDropEvent dsde) {
		// A successful move made while editing removes the source pane; it records its own undo
		// step only if the target has not already done so.
		if( this.getEditor().isEditting() && dsde.getDropSuccess() && dsde.getDropAction() == DnDConstants.ACTION_MOVE )
			this.editorObjectRequestRemove(!this.dndUndoPushed);
	}
	@Override
	public void dropActionChanged(DragSourceDragEvent dsde) {
	}
	/*******************************************************************/
	@Override
	public boolean edbDnDDropTargetIsReady() {
		// Drops are taken only while editing and when the container is not mapped.
		return this.getEditor().isEditting() && !this.tc.isMapped();
	}
	@Override
	public void edbDnDDropTargetSelected(boolean sel) {
		if( sel )
			this.panel.dragEntered();
		else
			this.panel.dragExited();
	}
	@Override
	public boolean edbDnDDropAcceptable(DropTargetDragEvent dtde) {
		// A dragged datum may only fill a blank pane, and a dragged period may only go onto a
		// filled chronological pane.
		if( dtde.isDataFlavorSupported(dataFlavor_EdbDatumPane) )
			return this.isEmpty();
		if( dtde.isDataFlavorSupported(EdbChronoPane.dataFlavor_EdbChronoPane))
			return !this.isEmpty() && this.tc.getColumn().isChronological();
		return false;
	}
	@Override
	public boolean edbDnDDrop(DropTargetDropEvent dtde) throws Exception {
		// Remote-object flavors are accepted as a copy at once, and true is returned whatever
		// happens after. Other flavors are tried in order until one is used.
		for( DataFlavor flavor : dtde.getCurrentDataFlavors()){
			if( flavor.isFlavorRemoteObjectType() ){
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				this.getDropObject(dtde,flavor,true);
				return true;
			}
			if( this.getDropObject(dtde,flavor,false))
				return true;
		}
		return false;
	}
	/**
	 * The browser is locked while the dropped object changes the pane. The accepted flag stops a
	 * second acceptDrop once the drop has been accepted.
	 */
	private boolean getDropObject(DropTargetDropEvent dtde,DataFlavor flavor,boolean accepted){
		Object o = null;
		try {
			Transferable tr = dtde.getTransferable();
			o = tr.getTransferData(flavor);
		}catch(Exception ex){
			return false;
		}
		if( o == null ) return false;
		this.lockBrowser();
		try {
			if( o instanceof EdbEID ){
				final EdbEID eid = (EdbEID)o;
				if( this.acceptableEID(eid)){
					if( !accepted )
						dtde.acceptDrop(DnDConstants.ACTION_COPY);
					this.setEID(eid,true);
			    	this.notifyChanged();
			    	this.editorObjectInnovateEditor();
					dtde.dropComplete(true);
					return true;
				}
				return false;
			}
			if( o instanceof EdbCatalogue ){
				if( !accepted )
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
				final EdbCatalogue ca = (EdbCatalogue)o;
				int size = ca.size();
				if( size > 0 ){
					// Runs from the last entry to the first: each accepted EID is set and, except
					// for the first entry, the pane is duplicated, so this pane ends holding the
					// first accepted EID.
					for( int j = size - 1 ; j >= 0 ; j-- ){
						final EdbEID eid = ca.eid(j);
						if( this.acceptableEID(eid)){
							this.setEID(eid,true);
							if( j > 0 ){
								this.editorObjectRequestDuplicate(true); // 下位で複製
							}
							else
						    	this.notifyChanged();
						}
					}
					this.editorObjectInnovateEditor();
					dtde.dropComplete(true);
					return true;
				}
				return false;
			}
			else if( o instanceof EdbDatumPane ){
				if( this.isEmpty()){
					EdbDatumPane dobj = (EdbDatumPane)o;
					// The dropped datum is copied into this column before it replaces the blank
					// pane.
					if( this.acceptableDatum(dobj.datum)){
						this.dropDatum(dobj.datum.duplicate(this.tc));
			        	this.editorObjectInnovateEditor();
			        	//
						if( this.tc.getTuple() == dobj.datum.getTuple() ){
					        dobj.dndUndoPushed = true;
				        	if( !accepted )
				        		dtde.acceptDrop(dtde.getDropAction());
						}
						else {
				        	if( !accepted )
				        		dtde.acceptDrop(DnDConstants.ACTION_COPY);
						}
						dtde.dropComplete(true);
						return true;
					}
					return false;
				}
				return false;
			}
			else if( o instanceof EdbPermissionPane ){ // permission
				// A permission is copied only onto a pane with a value, creating the read pane if
				// needed.
				if( !this.isEmpty()){
					final EdbPermissionPane pobj = (EdbPermissionPane)o;
		        	if( this.readObject == null )
		    			this.makeReadObject();
		        	this.readObject.setPermission(pobj.getPermission(),true);
			    	this.notifyChanged();
			    	this.editorObjectInnovateEditor();
		        	if( !accepted )
		        		dtde.acceptDrop(dtde.getDropAction());
					dtde.dropComplete(true);
					return true;
				}
				return false;
			}
			else if( o instanceof EdbChronoPane ){ // chronological
				// A period is copied only onto a filled chronological pane, creating the period
				// pane if needed.
				if( this.isEmpty() || !this.tc.getColumn().isChronological())
					return false;
				final EdbChronoPane cobj = (EdbChronoPane)o;
		    	if( this.chronoObject == null )
					this.makeChronoObject();
		    	this.chronoObject.setDateFromTo(cobj.getDateFrom(),cobj.getDateTo(),true);
		    	this.notifyChanged();
		    	this.editorObjectInnovateEditor();
	        	if( !accepted )
	        		dtde.acceptDrop(dtde.getDropAction());
				dtde.dropComplete(true);
				return true;
			}
		} finally {
			this.unlockBrowser();
		}
		return false;
	}
}
