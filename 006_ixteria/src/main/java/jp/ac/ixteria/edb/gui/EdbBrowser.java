/*
 * Provides the shared base for EDB browser windows: a static map from EID to open browser lets
 * openBrowser and openEditor bring an existing window forward instead of opening a second one.
 * Subclasses supply drawing, editor-object selection and the New/Open/Close/Save/SaveAs/Output
 * hooks. makeMainMenuItem turns those hooks into menu items whose command strings actionPerformed
 * dispatches. Saving and output ask for a file and format through a JFileChooser with a
 * TypeSelector, then stream content through EdbPrint and EdbDoc; catalogues are written on a
 * background thread with a progress bar. A glass-pane WindowBlocker holds off input while blocked.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;

public abstract class EdbBrowser extends JFrame implements EdbEditor.Manager,EdbWindow,ActionListener,MouseListener,PopupMenuListener,EdbPopupMaker,Runnable{
    //============================================================
    private static Map<EdbEID,EdbBrowser> m_browser=Collections.synchronizedMap(new HashMap<>());
    /**
     * The map is keyed by EID, so a later put for the same EID replaces the earlier browser.
     * Entries with an invalid EID are silently not stored, so lookupBrowser can never find such a
     * browser.
     */
    static void registerBrowser(EdbEIDHolder eh,EdbBrowser br){
	if(eh.eidIsValid())m_browser.put(eh.eid(),br);
    }
    /**
     * Returns null both when the EID is invalid and when no browser is registered, so callers
     * cannot tell the two cases apart.
     */
    static EdbBrowser lookupBrowser(EdbEIDHolder eh){
	return eh.eidIsValid()?m_browser.get(eh.eid()):null;
    }
    static void removeBrowser(EdbEIDHolder eh){
	if(eh.eidIsValid())m_browser.remove(eh.eid());
    }
    //============================================================
    private ReentrantLock lockingBrowser=new ReentrantLock();
    /**
     * ReentrantLock lets the holding thread lock again, but each lockBrowser must be matched by
     * unlockBrowser on the same thread; unlock from a thread that does not hold the lock throws
     * IllegalMonitorStateException.
     */
    public void lockBrowser(){
	lockingBrowser.lock();
    }
    public void unlockBrowser(){
	lockingBrowser.unlock();
    }
    //////////////////////////////////////////////////
    protected EDB edb;
    public EDB getEDB(){return edb;}
    ////////////////////////////////////////////////////////////
    public EdbBrowser(EDB ec,String s){
        // The string becomes the frame title, which edbWindowGetTitle later wraps in an MLText.
        super(s);
	edb=ec;
	EdbGUI.makeAssistance();
    }
    ////////////////////////////////////////////////////////////
    @Override public MLText edbWindowGetTitle(){return new MLText(getTitle());}
    @Override public void edbWindowSetVisible(boolean v){setVisible(v);}
    abstract public void browserRedraw(boolean redrawAll);
    //====================
    @Override public void mouseClicked(MouseEvent e){registEditorObject(null);}
    @Override public void mousePressed(MouseEvent e){}
    @Override public void mouseReleased(MouseEvent e){}
    @Override public void mouseEntered(MouseEvent e){}
    @Override public void mouseExited(MouseEvent e){}
    /**
     * Called with null by mouseClicked and popupMake to clear the current editor object.
     */
    abstract public void registEditorObject(EdbEditorObject obj);
    //====================
    // POPUP MENUs
    protected JPopupMenu popupMenu;
    /**
     * True while the menu is still empty or ends in a separator, so popupSeparator adds no leading
     * or doubled separators. popupMenu itself is non-null only from popupMake until the menu
     * closes or popupShow finds it empty.
     */
    protected boolean popupSeparated;
    //--------------------
    @Override public void popupMenuCanceled(PopupMenuEvent e){popupMenu=null;}
    @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e){}
    /**
     * Clearing popupMenu on cancel or close is what makes isPopupShown report false again.
     */
    @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent e){popupMenu=null;}
    //--------------------
    @Override public void popupMake(MouseEvent me){
	// Must run before popupAdd or popupSeparator, because those use popupMenu directly and it is
	// null otherwise. Registering this browser as listener lets the menu be dropped when it
	// closes.
	registEditorObject(null);
	popupMenu=new JPopupMenu();
	popupMenu.addPopupMenuListener(this);
	popupSeparated=true;
    }
    @Override public void popupAdd(JMenuItem m){popupMenu.add(m);popupSeparated=false;}
    public void popupAdd(List<? extends JMenuItem> list){for(JMenuItem m:list)popupAdd(m);}
    /**
     * Example: make, separator, add A, separator, separator, add B gives A, one separator, B; the
     * first and third separator calls do nothing. A separator added after the last item is still
     * kept.
     */
    @Override public void popupSeparator(){ 
	if(popupSeparated)return;
	popupMenu.add(new JSeparator());
	popupSeparated=true;
    }
    /**
     * dx and dy shift the menu from the mouse position. An empty menu is discarded instead of
     * shown, and false tells the caller nothing appeared.
     */
    public boolean popupShow(MouseEvent me,int dx,int dy){
	if(popupMenu.getComponentCount()>0){
	    popupMenu.show(me.getComponent(),me.getX()+dx,me.getY()+dy);
	    return true;
	}else{
	    popupMenu=null;
	    return false;
	}
    }
    @Override public boolean popupShow(MouseEvent me){
	return popupShow(me,EdbGUI.POPUP_deltaX,EdbGUI.POPUP_deltaY);
    }
    @Override public boolean isPopupShown(){return popupMenu!=null;}
    //////////////////////////////////////////////////////////////////////
    @Override public boolean isSimpleButton1Click(MouseEvent me){
	// Only a single left click counts, and only when no popup menu is open and the event is not
	// the platform popup trigger; a click made while a popup is open is ignored.
	return me.getButton()==1&&!isPopupShown()&&
	    !me.isPopupTrigger()&&(me.getClickCount()==1);}
    /**
     * Same tests as isSimpleButton1Click but for a double click; only a click count of exactly 2
     * matches, so a triple click matches neither.
     */
    @Override public boolean isSimpleButton1Click2(MouseEvent me){
	return me.getButton()==1&&!isPopupShown()&&
	    !me.isPopupTrigger()&&(me.getClickCount()==2);}
    ////////////////////////////////////////////////////////////
    public static EdbEID askEID(){
	// Shows a modal prompt with an 8-column text field. Cancel or closing the dialog returns
	// EdbEID.NULL. OK converts the typed text with TextUtility.textToInteger, and callers must
	// still check isValid on the result.
	EdbTextField eidField=new EdbTextField(8);
	int result=JOptionPane.showOptionDialog(null,
		new Object[]{
		    "閲覧する情報の識別子(EID)を入力してください．",eidField,
					     },
		"Browse Tuple by EID",
		JOptionPane.OK_CANCEL_OPTION,
		JOptionPane.QUESTION_MESSAGE,
		null,null,null);
	EdbEID eid=EdbEID.NULL;
	if(result==JOptionPane.OK_OPTION){
	    eid=new EdbEID(TextUtility.textToInteger(eidField.getText()));
	}
	return eid;
    }
    /**
     * An invalid EID stops with a notice. If a browser is already registered for the EID it is
     * made visible and reused; otherwise the object is fetched and a tuple browser or a table
     * browser is opened, the latter by the table's getXN value. Returns true only when a browser
     * was found or opened.
     */
    public static boolean openBrowser(EDB edb,EdbEIDHolder eh){
	EdbEID eid=eh.eid();
	if(!eid.isValid()){
	    EdbGUI.showNotice(null,
		new MLText("EID("+eid+")が正しくありませんでした．",
			"EID("+eid+") is invalid."));
	    return false;
	}
	// check exist
	EdbBrowser br=lookupBrowser(eid);
	if(br!=null){
	    br.setVisible(true);
	    return true;
	}
	EdbObject o=edb.getObject(eid);
	if(o.isTuple()){
	    br=EdbTupleBrowser.openTupleBrowser(edb,eid);
	}else if(o.isTable()){
	    br=EdbTableBrowser.openTableBrowser(edb,((EdbTable)o).getXN());
	}else{
	    EdbGUI.showNotice(null,
		new MLText("EID("+eid+")に対応する情報がありませんでした．",
			"There is no information corresponing to EID("+eid+")."));
	    return false;
	}
	return br!=null;
    }
    //------------------------------------------------------------
    public static boolean openEditor(EDB edb,EdbEIDHolder eh){
	// Follows openBrowser but for editing. An existing tuple browser is shown with its tupleEditor
	// switched to editing; an existing table browser only gets a notice, yet true is still
	// returned. For a table with no open browser the notice is shown and br stays null, so false
	// is returned.
	EdbEID eid=eh.eid();
	if(!eid.isValid()){
	    EdbGUI.showNotice(null,
		new MLText("EID("+eid+")が正しくありませんでした．",
			"EID("+eid+") is invalid."));
	    return false;
	}
	// check exist
	EdbBrowser br=lookupBrowser(eid);
	if(br!=null){
	    br.setVisible(true);
	    if(br instanceof EdbTupleBrowser){
		//------------------------------------------------------------
		((EdbTupleBrowser)br).tupleEditor.setEditting(true);
	    }else{
		EdbGUI.showNotice(null,
		    new MLText("テーブルは編集できません．","Table could not be edit."));
	    }
	    return true;
	}
	//============================================================
	EdbObject o=edb.getObject(eid);
	if(o.isTuple()){
	    //------------------------------------------------------------
	    br=EdbTupleBrowser.openTupleEditor(edb,eid);
	}else if(o.isTable()){
	    EdbGUI.showNotice(null,
		new MLText("テーブルは編集できません．","Table could not be edit."));
	}else{
	    EdbGUI.showNotice(null,
		new MLText("EID("+eid+")に対応する情報がありませんでした．",
			"There is no information corresponding to EID("+eid+")."));
	    return false;
	}
	return br!=null;
    }
    //////////////////////////////////////////////////////////////////////
    public boolean openBrowser(EdbEIDHolder eh){return openBrowser(edb,eh);}
    /**
     * Menu action that opens the browser for the EID held by the action; failures surface only as
     * the notices shown by openBrowser.
     */
    public static class OpenAction extends EdbAction{
	public OpenAction(EDB edb,MLText title,EdbEIDHolder eh){super(edb,title,eh);}
	public void actionPerformed(ActionEvent ae){
	    openBrowser(this.edb,eid());
	}
    }
    //////////////////////////////////////////////////////////////////////
    public static class OpenWebAction extends EdbAction{
	public OpenWebAction(EDB edb,MLText title,EdbEIDHolder eh){super(edb,title,eh);}
	public void actionPerformed(ActionEvent ae){
	    EDB.openWebBrowser(eid());
	}
    }
    //////////////////////////////////////////////////////////////////////
    public static class OpenEdbAssistanceAction extends EdbAction{
	public OpenEdbAssistanceAction(EDB edb,MLText title,EdbEIDHolder eh){super(edb,title,eh);}
	public void actionPerformed(ActionEvent ae){
	    EDB.openEdbAssistance(eid());
	}
    }
    //////////////////////////////////////////////////////////////////////
    public static class OpenHistoryWebAction extends EdbAction{
	/**
	 * Opens the history web page for the held EID through openWebHistoryBrowser.
	 */
	public OpenHistoryWebAction(EDB edb,MLText title,EdbEIDHolder eh){super(edb,title,eh);}
	public void actionPerformed(ActionEvent ae){
	    EdbBrowser.openWebHistoryBrowser(this.edb,eid());
	}
    }
    //////////////////////////////////////////////////////////////////////
    public static class EditAction extends EdbAction{
	public EditAction(EDB edb,MLText title,EdbEID e){super(edb,title,e);}
	/**
	 * Builds a bilingual menu title from the EID, for example "Edit EID=123" in English.
	 */
	public EditAction(EDB edb,EdbEID e){
	    this(edb,
		 new MLText("EID="+e+"を編集","Edit EID="+e),
		 e);
	}
	public void actionPerformed(ActionEvent ae){
	    openEditor(this.edb,eid());
	}
    }
    //////////////////////////////////////////////////////////////////////
    public static void openWebBrowser(EDB edb,EdbEIDHolder eh){
	EDB.openWebBrowser(eh);
    }
    public void openWebBrowser(EdbEIDHolder eh){openWebBrowser(edb,eh);}
    /**
     * Converts the URL from createWebBrowserURL to a string, appends ACT=HISTORY with '&', and
     * opens the result through this EDB instance.
     */
    public static void openWebHistoryBrowser(EDB edb,EdbEIDHolder eh){
	edb.openURL(EDB.createWebBrowserURL(eh).toString()+"&ACT=HISTORY");
    }
    public void openWebHistoryBrowser(EdbEIDHolder eh){
	openWebHistoryBrowser(edb,eh);
    }
    //////////////////////////////////////////////////////////////////////
    private boolean checkOverwrite(File file){
	// Any answer other than yes, including closing the dialog, declines the overwrite.
	if(file.exists()){
	    int result=JOptionPane.showConfirmDialog(this,
		new MLText("ファイル( "+file.getName()+" )は既に存在します．",
			"File ( "+file.getName()+" ) is already exist.")+"\n"+
		new MLText("上書きしますか?","Overwrite ?"),
		new MLText("上書き保存","Overwriting").get(),
		JOptionPane.YES_NO_OPTION,
		JOptionPane.QUESTION_MESSAGE);
	    switch(result){
	    case JOptionPane.YES_OPTION: break;
	    default:
		return false;
	    }
	}
	// Reached when the file is new or the user chose Yes.
	return true;
    }
    //////////////////////////////////////////////////////////////////////
    static class TypeDefinition{
	/**
	 * Describes one file format: style and dml choose the EdbPrint style and EdbDoc markup, lmode
	 * and tmode are passed to listingStart and tableStart, and option is a bit set of the three
	 * flags below.
	 */
	MLText name;
	String style;
	String dml;
	int lmode;
	int tmode;
	static final int CHOOSE_COLUMN=1;
	static final int CHOOSE_ENCODING=2;
	static final int ENCODING_BINARY=4;
	/**
	 * Flags combine by OR; for example XLS has 1|4 = 5, so isChooseColumn and isBinary are true
	 * and isChooseEncoding is false.
	 */
	int option;
	String extension;
	TypeDefinition(MLText name,String style,String dml,int lmode,int tmode,int option,String extension){
	    this.name=name;
	    this.style=style;
	    this.dml=dml;
	    this.lmode=lmode;
	    this.tmode=tmode;
	    this.option=option;
	    this.extension=extension;
	}
	/**
	 * The combo box renders items through toString, so the list shows the localized name.
	 */
	@Override public String toString(){return name.get();}
	MLText getName(){return name;}
	String getStyle(){return style;}
	String getDML(){return dml;}
	int getLMode(){return lmode;}
	int getTMode(){return tmode;}
	boolean isChooseColumn(){return (option&CHOOSE_COLUMN)!=0;}
	boolean isChooseEncoding(){return (option&CHOOSE_ENCODING)!=0;}
	boolean isBinary(){return (option&ENCODING_BINARY)!=0;}
	String getExtension(){return extension;}
    }
    /**
     * Formats for saving; element 0 supplies the extension of the default file name, giving for
     * example "123.xml".
     */
    static TypeDefinition saveDataTypes[]={
	new TypeDefinition(new MLText("XML"),   "CATALOGUE",  "XML",  0,0,0,".xml"),
	new TypeDefinition(new MLText("cXML"),  "cCATALOGUE", "XML",  0,0,0,".xml"),};

    /**
     * The callers only test bit 1 of lmode and tmode. LEDGER, HTML, DOCX, LaTeX and Itemize have
     * lmode bit 1 set and print as a listing. The spreadsheet kinds have tmode 3 and print as a
     * table. ENDNOTE, XML and cXML have both modes 0 and print plainly.
     */
    static TypeDefinition outputDataTypes[]={
	new TypeDefinition(new MLText("台帳","LEDGER"),"LEDGER","HTML",3,    0,0,".html"),
	new TypeDefinition(new MLText("HTML"),         "STANDARD","HTML",3,    0,0,".html"),
	new TypeDefinition(new MLText("DOCX (MSWord)"),"STANDARD","DOCX",3,    0,TypeDefinition.ENCODING_BINARY,".docx"),
	new TypeDefinition(new MLText("XLS (MSExcel)"),"SPREADSHEET","XLS",0,3,TypeDefinition.CHOOSE_COLUMN|TypeDefinition.ENCODING_BINARY,".xls"),
	new TypeDefinition(new MLText("XLSX (MSExcel)"),"SPREADSHEET","XLSX",0,3,TypeDefinition.CHOOSE_COLUMN|TypeDefinition.ENCODING_BINARY,".xlsx"),
	new TypeDefinition(new MLText("CSV"),          "SPREADSHEET","CSV",0,3,TypeDefinition.CHOOSE_COLUMN|TypeDefinition.CHOOSE_ENCODING,".csv"),
	new TypeDefinition(new MLText("TABLE(HTML)"),  "SPREADSHEET","HTML",0,3,TypeDefinition.CHOOSE_COLUMN,".html"),
	new TypeDefinition(new MLText("LaTeX"),   "LaTeX",    "TeX",   1,    0,0,                                ".tex"),
	new TypeDefinition(new MLText("Itemize"), "ITEMIZE",  "XML",   1,    0,0,                                ".txt"),
	new TypeDefinition(new MLText("ENDNOTE(著作のみ)","ENDNOTE(only for Article)"),"ENDNOTE",         "PLAIN",0,0,0,                                ".enw"),
	new TypeDefinition(new MLText("XML"),     "CATALOGUE","XML",     0,0,0,                                ".xml"),
	new TypeDefinition(new MLText("cXML"),    "cCATALOGUE","XML",    0,0,0,                                ".xml"),};
    /**
     * Builds the Type combo box shown as the chooser's accessory panel, and keeps the extension of
     * the chosen file name in step with the selected format.
     */
    static class TypeSelector implements ItemListener{
	JComboBox<TypeDefinition> type;
	JFileChooser chooser;
	EdbPanel panel;
	TypeSelector(JFileChooser chooser,TypeDefinition types[]){
	    this.chooser=chooser;
	    panel=new EdbPanel();
	    panel.add(0,0,new EdbLabel("Type:",EdbGUI.MENU_FONT));
	    type=new JComboBox<>(types);
	    type.setFont(EdbGUI.MENU_FONT);
	    type.setSelectedItem(types[0]);
	    type.setMaximumRowCount(16);
	    panel.add(1,0,type);
	    type.addItemListener(this);
	}
	/**
	 * Replaces the extension after the last dot with that of the selected type, so "123.html"
	 * becomes "123.csv" when CSV is picked. A name without a dot, or whose only dot is its first
	 * character, is left unchanged.
	 */
	@Override public void itemStateChanged(ItemEvent e){
	    TypeDefinition td=(TypeDefinition)type.getSelectedItem();
	    File file=chooser.getSelectedFile();
	    String s=file.getName();
	    int idx=s.lastIndexOf('.');
	    if(idx>0){
		file=new File(s.substring(0,idx)+td.getExtension());
		chooser.setSelectedFile(file);
	    }
	}
	TypeDefinition getSelectedType(){return (TypeDefinition)type.getSelectedItem();}
    }
    /**
     * Returns null when the dialog is cancelled. Otherwise the wait cursor covers EdbFile.load,
     * and the directory is remembered only when a catalogue came back.
     */
    EdbCatalogue loadObject(){
	JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
	int result=chooser.showOpenDialog(this);
	if(result==JFileChooser.CANCEL_OPTION)return null;
	File file=chooser.getSelectedFile();
	System.out.println("Loading file from "+file);
	EdbCursor.setWaitCursor(this);
	//------------------------------------------------------------
	boolean st=false;
	EdbCatalogue ca=EdbFile.load(edb,file);
	if(ca!=null){
	    st=true;
	}
	//------------------------------------------------------------
	EdbCursor.setNormalCursor(this);
	if(st)EdbPreferences.putWarehouseDirectory(file);
	return ca;
    }
    /**
     * Saves a single object synchronously on the calling thread. The default name is the EID plus
     * the first save type's extension. A chosen name with no dot gets the selected type's
     * extension, so "notes" becomes "notes.xml". The object is written as one list item with an
     * empty label and number 1.
     */
    boolean saveObject(EdbObject obj,boolean multi){
	File file=new File(obj.eid()+saveDataTypes[0].getExtension());
	JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
	chooser.setSelectedFile(file);
	TypeSelector ts=new TypeSelector(chooser,saveDataTypes);
	chooser.setAccessory(ts.panel);
	int result=chooser.showSaveDialog(this);
	if(result==JFileChooser.CANCEL_OPTION)return false;
	TypeDefinition type=ts.getSelectedType();
	file=chooser.getSelectedFile();
	if(file.getName().lastIndexOf('.')<0)file=new File(file.getPath()+type.getExtension());
	if(!checkOverwrite(file))return false;
	System.out.println("Saving file to "+file);
	EdbCursor.setWaitCursor(this);
//------------------------------------------------------------
	boolean st=false;
	try{
	    PrintWriter writer=null;
	    // Binary formats use ISO-8859-1, in which each char from 0 to 255 is written as exactly
	    // one byte.
	    if(type.isBinary())writer=IOUtility.openPrintWriter(file,"ISO-8859-1");
	    else writer=IOUtility.openPrintWriter(file);
	    EdbPrint ep=EdbPrint.getInstance(edb,
		type.getStyle(),
		EdbDoc.getInstance(edb,type.getDML(),writer));
	    ep.printStart("EID="+obj.eid());
	    ep.listingStart(type.getLMode());
	    ep.print(EdbDoc.createListItem(new EdbDoc.ItemLabel("",1)).add(ep.createContent(obj)));
	    ep.listingEnd();
	    ep.printEnd();
	    // st is set only after close, so on a caught exception the directory is not remembered;
	    // the cursor is restored in both cases.
	    writer.close();
	    st=true;
	}catch(FileNotFoundException|SecurityException|UnsupportedEncodingException ex){
	    edb.traceAlert(ex);
	}
//------------------------------------------------------------
	EdbCursor.setNormalCursor(this);
	if(st)EdbPreferences.putWarehouseDirectory(file);
	return st;
    }
    /**
     * Writes one object in an output format chosen in the dialog, then opens the finished file
     * with EdbFile.open. Default name, extension and overwrite handling match saveObject.
     */
    boolean outputObject(EdbObject obj,boolean multi){
	File file=new File(obj.eid()+outputDataTypes[0].getExtension());
	JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
	chooser.setSelectedFile(file);
	TypeSelector ts=new TypeSelector(chooser,outputDataTypes);
	chooser.setAccessory(ts.panel);
	int result=chooser.showSaveDialog(this);
	if(result==JFileChooser.CANCEL_OPTION)return false;
	TypeDefinition type=ts.getSelectedType();
	file=chooser.getSelectedFile();
	if(file.getName().lastIndexOf('.')<0)file=new File(file.getPath()+type.getExtension());
	//------------------------------------------------------------
	if(!checkOverwrite(file))return false;
	System.out.println("Saving file to "+file);
	EdbCursor.setWaitCursor(this);
	//------------------------------------------------------------
	boolean st=false;
	try{
	    PrintWriter writer=null;
	    if(type.isBinary())writer=IOUtility.openPrintWriter(file,"ISO-8859-1");
	    else writer=IOUtility.openPrintWriter(file);
	    EdbPrint ep=EdbPrint.getInstance(edb,
		type.getStyle(),
		EdbDoc.getInstance(edb,type.getDML(),writer));
	    ep.printStart("EID="+obj.eid());
	    int lmode=type.getLMode();
	    int tmode=type.getTMode();
	    // Listing wins when both bits are set; a table is used only when lmode bit 1 is clear.
	    // LEDGER (lmode 3) becomes a listing, CSV (lmode 0, tmode 3) a table.
	    if((lmode&1)!=0){
		ep.listingStart(lmode);
		ep.print(EdbDoc.createListItem(new EdbDoc.ItemLabel("",1)).add(ep.createContent(obj)));
		ep.listingEnd();
	    }else if((tmode&1)!=0){
		ep.tableStart(tmode,0);
		// Only a tuple has a table whose content serves as the header row; other objects get a
		// body row with no header.
		if(obj.isTuple())
		    ep.print(ep.createContent(((EdbTuple)obj).getTable())
			.enclosedBy(EdbDoc.CT.TableRow)
			.enclosedBy(EdbDoc.CT.TableHead));
		ep.print(ep.createContent(obj).enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.TableBody));
		ep.tableEnd();
	    }else{
		ep.print(ep.createContent(obj));
	    }
	    ep.printEnd();
	    writer.close();
	    st=true;
	    EdbFile.open(file);
	}catch(FileNotFoundException|SecurityException|UnsupportedEncodingException ex){
	    edb.traceAlert(ex);
	}
	//------------------------------------------------------------
	EdbCursor.setNormalCursor(this);
	if(st)EdbPreferences.putWarehouseDirectory(file);
	return st;
    }
    /**
     * Unlike the single-object save, the writing runs on a new thread, and true means only that
     * the job was started; success or failure is known only to the job.
     */
    boolean saveObject(EdbCatalogue ca,boolean multi){
	File file=new File("catalogue"+saveDataTypes[0].getExtension());
	JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
	chooser.setSelectedFile(file);
	TypeSelector ts=new TypeSelector(chooser,saveDataTypes);
	chooser.setAccessory(ts.panel);
	int result=chooser.showSaveDialog(this);
	// The type is read before the cancel check but is used only when the dialog was approved.
	TypeDefinition type=ts.getSelectedType();
	if(result==JFileChooser.CANCEL_OPTION)return false;
	file=chooser.getSelectedFile();
	if(file.getName().lastIndexOf('.')<0)file=new File(file.getPath()+type.getExtension());
	if(!checkOverwrite(file))return false;
	//------------------------------------------------------------
	new Thread(new saveOrOutputObjects("保存",this,file,ca,null,type,null,null)).start();
	return true;
    }
    /**
     * For a non-empty catalogue whose format sets any option bit, asks for columns and/or an
     * encoding before confirming overwrite, then starts the output thread.
     */
    boolean outputObject(EdbCatalogue ca,boolean multi){
	File file=new File("catalogue"+outputDataTypes[0].getExtension());
	JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
	chooser.setSelectedFile(file);
	TypeSelector ts=new TypeSelector(chooser,outputDataTypes);
	chooser.setAccessory(ts.panel);
	int result=chooser.showSaveDialog(this);
	TypeDefinition type=ts.getSelectedType();
	if(result==JFileChooser.CANCEL_OPTION)return false;
	file=chooser.getSelectedFile();
	if(file.getName().lastIndexOf('.')<0)file=new File(file.getPath()+type.getExtension());
	// check for column selection
	List<String> columns=null;
	String encoding=null;
	EdbTable ti=null;
	// The column list comes from the table of the first entry: its own table when it is already a
	// tuple, otherwise the table of the tuple fetched by its EID.
	if(type.option!=0&&ca.size()>0){
	    //============================================================
	    Object o=ca.getObject(0);
	    if(o instanceof EdbTuple){
		ti=((EdbTuple)o).getTable();
	    }else ti=edb.getTuple(ca.eid(0)).getTable();
	    if(ti!=null){
		EdbColumnChooser columnChooser=null;
		EdbEncodingChooser encodingChooser=null;
		if(type.isChooseColumn())columnChooser=new EdbColumnChooser(ti);
		if(type.isChooseEncoding())encodingChooser=
		    new EdbEncodingChooser(EdbPreferences.getString("OUTPUT/"+type.getDML()+"/Encoding",null));
		// DOCX sets only the binary flag, so neither chooser exists here. APPROVE_OPTION and
		// OK_OPTION are both 0, so the check below passes without showing a dialog.
		if(columnChooser==null&&encodingChooser==null){
		    result=JFileChooser.APPROVE_OPTION;
		}else{
		    result=JOptionPane.showOptionDialog(this,
			new Object[]{
			    (columnChooser!=null?new MLText("◎出力するカラムを選択してください","◎ Select columns to output"):null),
			    columnChooser,
			    (encodingChooser!=null?new MLText("◎出力する文字エンコードを選択してください"," ◎Choose character encoding"):null),
			    encodingChooser,
				     },
			new MLText("出力オプション","Output Option").get(),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,null,null);
		}
		if(result!=JOptionPane.OK_OPTION)return false;
		if(columnChooser!=null)columns=columnChooser.getSelectedColumns();
		// A valid encoding is remembered under a per-format key such as "OUTPUT/CSV/Encoding" and
		// is offered as the default next time.
		if(encodingChooser!=null){
		    encoding=encodingChooser.getSelectedEncoding();
		    if(TextUtility.textIsValid(encoding))
			EdbPreferences.putString("OUTPUT/"+type.getDML()+"/Encoding",encoding);
		}
	    }
	}
	// Overwrite is confirmed only after the options, so cancelling the options never asks about
	// the file.
	if(!checkOverwrite(file))return false;
	//------------------------------------------------------------
	new Thread(new saveOrOutputObjects("出力",this,file,ca,ti,type,columns,encoding)).start();
	return true;
    }
    /**
     * Background job shared by catalogue save and output. jobMode labels the progress window, ti
     * supplies the header row, columnList selects the printed columns, and encoding applies only
     * to non-binary formats.
     */
    private class saveOrOutputObjects implements Runnable{
	String jobMode;
	JFrame frame;
	File file;
	EdbCatalogue catalogue;
	EdbTable ti;
	TypeDefinition type;
	List<String> columnList;
	String encoding=null;
	saveOrOutputObjects(String mode,JFrame fr,File f,EdbCatalogue ca,EdbTable ti,TypeDefinition t,List<String> cl,String enc){
	    jobMode=mode;
	    frame=fr;
	    file=f;
	    catalogue=ca;
	    this.ti=ti;
	    type=t;
	    columnList=cl;
	    encoding=enc;
	}
	@Override public void run(){
	    EdbCursor.setWaitCursor(frame);
	    //------------------------------------------------------------
	    boolean st=false;
	    // The progress maximum is the catalogue size, and each pass of the main loop sets the
	    // current index.
	    EdbProgress pb=new EdbProgress(frame,jobMode+"の進行状況",catalogue.size());
	    // number of objects fetched ahead of the one being printed
	    final int REVOLVER=2048;
	    PrintWriter writer=null;
	    try{
		// Binary formats take ISO-8859-1 even if an encoding was chosen; otherwise a chosen
		// encoding, otherwise the IOUtility default. A failure leaves writer null, so nothing is
		// written and st stays false.
		if(type.isBinary())writer=IOUtility.openPrintWriter(file,"ISO-8859-1");
		else if(encoding!=null)writer=IOUtility.openPrintWriter(file,encoding);
		else writer=IOUtility.openPrintWriter(file);
	    }catch(Exception ex){System.err.println(ex);edb.traceAlert(ex);}
	    if(writer!=null){
		EdbPrint ep=EdbPrint.getInstance(edb,
		    type.getStyle(),
		    EdbDoc.getInstance(edb,type.getDML(),writer));
		// An empty column list is treated the same as no list.
		if(columnList!=null&&columnList.size()>0)ep.setPrintColumns(columnList);
		//////////////////////////////
		ep.printStart(file.getName());
		int lmode=type.getLMode();
		if((lmode&1)!=0){
		    ep.listingStart(lmode);
		}
		int tmode=type.getTMode();
		if((tmode&1)!=0){
		    // The column count passed is the size of the selected list, or 0 when no columns were
		    // chosen.
		    ep.tableStart(tmode,columnList!=null?columnList.size():0);
		    if(ti!=null){
			ep.print(ep.createContent(ti).enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.TableHead));
		    }
		    // Body rows follow; tableBodyEnd and tableEnd below close the parts in reverse order.
		    ep.tableBodyStart();
		}
		//////////////////////////////
		int size=catalogue.size();
		// Primes the window: entries 0 to min(size, 2048) - 1 that the catalogue does not already
		// hold as an EdbObject and that have a valid EID are passed to edb.getPhantom.
		for(int i=0;i<size&&i<REVOLVER;i++){
		    EdbEID eid=catalogue.eid(i);
		    if(!(catalogue.lookup(eid) instanceof EdbObject)&&eid.isValid())
			edb.getPhantom(eid);
		}
		//////////////////////////////
		int n=0;
		for(int i=0;i<size;i++){
		    pb.setValue(i);
		    // Keeps the lead: while printing entry i, entry i + 2048 is requested. With 5000
		    // entries, i = 0 requests 2048 and i = 2951 requests 4999; later passes request
		    // nothing.
		    if(i+REVOLVER<size){
			EdbEID eid=catalogue.eid(i+REVOLVER);
			if(!(catalogue.lookup(eid) instanceof EdbObject)&&eid.isValid())
			    edb.getPhantom(eid);
		    }
		    EdbEID eid=catalogue.eid(i);
		    EdbObject obj=null;
		    // An object already held by the catalogue is used as is; otherwise a valid EID is
		    // fetched, and an entry with neither is skipped.
		    Object o=catalogue.lookup(eid);
		    if(o!=null&&o instanceof EdbObject){
			obj=(EdbObject)o;
		    }else if(eid.isValid()){
			obj=edb.getObject(eid);
		    }
		    if(obj!=null){
			// n counts printed objects only, so list labels run 1., 2., 3. without gaps when
			// entries are skipped.
			n++;
			if((lmode&1)!=0)
			    ep.print(EdbDoc.createListItem(new EdbDoc.ItemLabel(n+".",n)).add(ep.createContent(obj)));
			else if((tmode&1)!=0)
			    ep.print(ep.createContent(obj).enclosedBy(EdbDoc.CT.TableRow));
			else
			    ep.print(ep.createContent(obj));
		    }
		}
		if((lmode&1)!=0){
		    ep.listingEnd();
		}
		if((tmode&1)!=0){
		    ep.tableBodyEnd();
		    ep.tableEnd();
		}
		//////////////////////////////
		ep.printEnd();
		// The file is opened for viewing only after the writer is closed.
		writer.close();
		st=true;
		EdbFile.open(file);
	    }
	    // The progress window and cursor are restored whether or not the writer could be opened.
	    pb.dispose();
	    //------------------------------------------------------------
	    EdbCursor.setNormalCursor(frame);
	    if(st)EdbPreferences.putWarehouseDirectory(file);
	}
    }
    //////////////////////////////////////////////////////////////////////
    public abstract boolean browserActionEnabledNew();
    public abstract boolean browserActionEnabledOpen();
    public abstract boolean browserActionEnabledClose();
    public abstract boolean browserActionEnabledSave();
    public abstract boolean browserActionEnabledSaveAs();
    public abstract boolean browserActionEnabledOutput();
    //------------------------------------------------------------
    public abstract void browserActionPerformNew();
    public abstract void browserActionPerformOpen();
    public abstract void browserActionPerformClose();
    public abstract void browserActionPerformSave();
    public abstract void browserActionPerformSaveAs();
    public abstract void browserActionPerformOutput();
    //------------------------------------------------------------
    protected void makeMainMenuItem(EdbMenu mm,JMenuItem pre[],JMenuItem post[]){
	mm.removeAll();
	// Platform menu shortcut modifier, combined with N, O, W and S for the shortcuts below.
	int MENU_MASK=Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	//////////////////////////////////////////////////
	if(pre!=null){
	    for(JMenuItem mi:pre){
		if(mi!=null)mm.add(mi);else mm.addSeparator();
	    }
	    mm.addSeparator();
	}
	//////////////////////////////////////////////////
	mm.add(new EdbMenu.Item(EdbGUI.mlt_BrowseByEID,this,"jp.ac.ixteria.edb.gui.EdbGUI.BrowseByEID"));

	mm.add(new EdbMenu.Item(EdbGUI.mlt_New,
	    KeyStroke.getKeyStroke(KeyEvent.VK_N,MENU_MASK),
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.New",
	    browserActionEnabledNew()));
	mm.add(new EdbMenu.Item(EdbGUI.mlt_NewCatalogue,
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogue"));
	mm.add(new EdbMenu.Item(EdbGUI.mlt_Open,
	    KeyStroke.getKeyStroke(KeyEvent.VK_O,MENU_MASK),
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.Open",
	    browserActionEnabledOpen()));
	mm.add(new EdbMenu.Item(EdbGUI.mlt_OpenCatalogue,
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.OpenCatalogue"));
	mm.add(new EdbMenu.Item(EdbGUI.mlt_Close,
	    KeyStroke.getKeyStroke(KeyEvent.VK_W,MENU_MASK),
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.Close",
	    browserActionEnabledClose()));
	mm.add(new EdbMenu.Item(EdbGUI.mlt_Save,
	    KeyStroke.getKeyStroke(KeyEvent.VK_S,MENU_MASK),
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.Save",
	    browserActionEnabledSave()));
	mm.add(new EdbMenu.Item(EdbGUI.mlt_SaveAs,
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.SaveAs",
	    browserActionEnabledSaveAs()));
	mm.add(new EdbMenu.Item(EdbGUI.mlt_Output,
	    this,"jp.ac.ixteria.edb.gui.EdbGUI.Output",
	    browserActionEnabledOutput()));
	//////////////////////////////////////////////////
	mm.addSeparator();
	mm.add(new EdbMenu.Item(EdbGUI.mlt_Redraw,this,"jp.ac.ixteria.edb.gui.EdbGUI.Redraw"));
	//////////////////////////////////////////////////
	if(post!=null){
	    mm.addSeparator();
	    for(JMenuItem mi:post){
		if(mi!=null)mm.add(mi);else mm.addSeparator();
	    }
	}
	//////////////////////////////////////////////////
    }
    /**
     * Dispatches by command string; any command not listed goes to EdbGUI.defaultActionPerformed.
     */
    @Override public void actionPerformed(ActionEvent ae){
	EdbEID eid;
	switch(ae.getActionCommand()){
	case "jp.ac.ixteria.edb.gui.EdbGUI.BrowseByEID":
	    // askEID returns EdbEID.NULL on cancel, which fails isValid, so nothing opens.
	    eid=askEID();
	    if(eid.isValid())openBrowser(this.edb,eid);
	    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.New":         browserActionPerformNew();    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogue":
	    // Opens a catalogue browser on a new, empty EdbCatalogue.
	    EdbCatalogueBrowser.openCatalogueBrowser(edb,new EdbCatalogue(edb));
	    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.Open":        browserActionPerformOpen();    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.OpenCatalogue":
	    // Null means the dialog was cancelled or loading failed; no browser opens then.
	    EdbCatalogue ca=loadObject();
	    if(ca!=null)EdbCatalogueBrowser.openCatalogueBrowser(edb,ca);
	    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.Close":       browserActionPerformClose();    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.Save":        browserActionPerformSave();    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.SaveAs":      browserActionPerformSaveAs();    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.Output":      browserActionPerformOutput();    break;
	case "jp.ac.ixteria.edb.gui.EdbGUI.Redraw":      browserRedraw(true);    break;
	default:
	    EdbGUI.defaultActionPerformed(ae);
	    break;
	}
    }
    //////////////////////////////////////////////////////////////////////
    EdbMenu makeMainMenu(MLText title,JMenuItem pre[],JMenuItem post[]){
	// Creates the menu with the menu-bar font and fills it through makeMainMenuItem; the shorter
	// overloads pass null for the missing item arrays.
	EdbMenu mm=new EdbMenu(title,EdbGUI.MENUBAR_FONT);
	//////////////////////////////////////////////////
	makeMainMenuItem(mm,pre,post);
	//////////////////////////////////////////////////
	return mm;
    }
    EdbMenu makeMainMenu(MLText title){return makeMainMenu(title,null,null);} 
    EdbMenu makeMainMenu(MLText title,JMenuItem pre[]){return makeMainMenu(title,pre,null);} 
    //////////////////////////////////////////////////////////////////////
    @Override public void edbWindowRedraw(){
	// Recolours for the current user, then revalidates the frame.
	userStateChanged();
	revalidate();
    }
    //////////////////////////////////////////////////
    protected void userStateChanged(){
	// Staff sessions get EdbGUI.STAFF_COLOR as background with a different foreground; others get
	// black on white. Each menu in the bar is coloured as well as the bar itself.
	Color bgc=edb.isStaff()?EdbGUI.STAFF_COLOR:Color.WHITE;
	Color fgc=edb.isStaff()?new Color(0x400000):new Color(0x000000);
	JMenuBar mm=getJMenuBar();
	if(mm!=null){
	    mm.setBackground(bgc);
	    mm.setForeground(fgc);
	    int n=mm.getMenuCount();
	    for(int i=0;i<n;i++){
		mm.getMenu(i).setBackground(bgc);
		mm.getMenu(i).setForeground(fgc);
	    }
	}
	revalidate();
    }
    //////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////
    class WindowBlocker extends JComponent implements KeyListener,MouseInputListener,DropTargetListener{
	/**
	 * Glass pane that absorbs input while the frame is blocked: its mouse and key listeners take
	 * events meant for the components below, typing and mouse presses beep, and drops are
	 * rejected.
	 */
	WindowBlocker(){
	    addMouseListener(this);
	    addMouseMotionListener(this);
	    addKeyListener(this);
	    // Without this, Tab and Shift-Tab would be handled as focus traversal instead of arriving
	    // as key events here.
	    setFocusTraversalKeysEnabled(false);
	    // Registers the pane as a drop target, so drops on the blocked window reach drop and are
	    // rejected there.
	    new DropTarget(this,this);
	}
	private Cursor old_cursor;
	@Override public void keyTyped(KeyEvent e){Toolkit.getDefaultToolkit().beep();}
	@Override public void keyPressed(KeyEvent e){}
	@Override public void keyReleased(KeyEvent e){}
	@Override public void mousePressed(MouseEvent e){Toolkit.getDefaultToolkit().beep();}
	@Override public void mouseDragged(MouseEvent e){}
	@Override public void mouseMoved(MouseEvent e){}
	@Override public void mouseClicked(MouseEvent e){}
	@Override public void mouseEntered(MouseEvent e){}
	@Override public void mouseExited(MouseEvent e){}
	@Override public void mouseReleased(MouseEvent e){}
	@Override public void dragEnter(DropTargetDragEvent dtde){}
	@Override public void dragExit(DropTargetEvent dte){}
	@Override public void dragOver(DropTargetDragEvent dtde){}
	@Override public void dropActionChanged(DropTargetDragEvent dtde){}
	@Override public void drop(DropTargetDropEvent dtde){dtde.rejectDrop();}
	/**
	 * Saves the current cursor before showing the wait cursor, so unblock can put it back.
	 */
	public void block(){
	    old_cursor=getCursor();
	    EdbCursor.setWaitCursor(this);
	    setVisible(true);
	}
	public void unblock(){
	    setCursor(old_cursor);
	    setVisible(false);
	}
    }
    /**
     * Created by the first block and kept as the glass pane afterwards.
     */
    private WindowBlocker myWindowBlocker;
    private int myWindowBlockCount=0;
    /**
     * A second block while already blocked returns at once, so the count stays at 1 and a single
     * unblock releases the window. Besides showing the glass pane, the blocker also listens to the
     * frame's own key events, and the menu bar is disabled.
     */
    public void block(){
	if(myWindowBlockCount>0)return;
	myWindowBlockCount++;
	if(myWindowBlocker==null){
	    myWindowBlocker=new WindowBlocker();
	    setGlassPane(myWindowBlocker);
	}
	myWindowBlocker.block();
	addKeyListener(myWindowBlocker);
	JMenuBar mm=getJMenuBar();
	if(mm!=null)mm.setEnabled(false);
    }
    /**
     * Returns if not blocked; otherwise re-enables the menu bar, removes the key listener and
     * hides the glass pane, undoing each step of block.
     */
    public void unblock(){
	if(myWindowBlockCount==0)return;
	myWindowBlockCount--;
	if(myWindowBlockCount>0)return;
	JMenuBar mm=getJMenuBar();
	if(mm!=null)mm.setEnabled(true);
	removeKeyListener(myWindowBlocker);
	if(myWindowBlocker!=null)myWindowBlocker.unblock();
    }
}
