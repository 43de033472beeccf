/*
 * Shows an EdbCatalogue in a window: a catalogue pane on the left and, on the right, an editor for
 * the selected tuple, split by a JSplitPane. Selection changes in the pane reach
 * cataloguePaneSelectedEIDChanged, which updates the caption strip and rebuilds the editor through
 * setTuplePane. Edits in that editor are copied back into the catalogue by restoreEditorTuple
 * before the editor is replaced, hidden or registered. Menus are rebuilt each time they open in
 * edbMenuSelected, and their commands are dispatched in actionPerformed. Registration goes through
 * egModify, egUpdatable, egDeletable and egUpdate, and the catalogue entry is then replaced by the
 * tuple read back under the returned EID.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.MenuEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class EdbCatalogueBrowser
    extends EdbCatalogueOwner
    implements EdbExtDBImportable, ComponentListener
{
	/**
	 * The browser as a whole stands for no single database object, so it reports a null object
	 * here and EdbEID.NULL from eid.
	 */
	public EdbObject getObject() {
		return null;
	}

	public EdbEID eid() {
		return EdbEID.NULL;
	}
	
	EdbCataloguePane getCataloguePane() { return tvp; }
    
    @Override
    public void browserRedraw(boolean force){
        edb.purgeObjects();
    	if(tvp != null) tvp.redraw(force);
    }

	@Override
	public void registEditorObject(EdbEditorObject eo)
	{
		// Forwards to whichever editor is current; setTuplePane replaces tupleEditor on each new
		// selection, so registrations made earlier stay with the old editor.
		tupleEditor.registEditorObject(eo);
	}
    
    private List ccList;
    
    private String condition;
    
    JSplitPane lowerSplitPane;
    
    JMenuBar mainMenuBar = new JMenuBar();
    protected EdbMenu catalogueMenu;
    protected EdbMenu viewMenu;
    protected EdbMenu selectedDataMenu;
    protected EdbMenu.EditMenu editMenu;
    String myTitle;

	/**
	 * Private, so instances come only from openCatalogueBrowser. The steps depend on their order:
	 * tvp must exist before viewMenu takes its column items, and mainRightPanel must exist before
	 * setTuplePane can swap editors into it.
	 */
	private EdbCatalogueBrowser(EDB edb,String title,EdbCatalogue ca)
	{
		super(edb,"カタログ:"+title);
		myTitle=title;
		setSize(WIDTH,HEIGHT);
		// Pins the window to the top right corner: on a screen 1920 pixels wide, x = 1920 - 1024 =
		// 896 and y = 0.
		setLocation(EdbGUI.getScreenWidth()-WIDTH,0);
		setVisible(true);
        EdbCursor.setWaitCursor(this);
        ccList = new ArrayList();
    	tvp = new EdbCataloguePane(this,this,null,ca);
    	tvp.setEditable(true);
        
        viewMenu = new EdbMenu(EdbGUI.mlt_View,EdbGUI.MENUBAR_FONT);
        cbmi_ViewSelected = new EdbMenu.CBItem(EdbGUI.mlt_ViewSelected,true);
        viewMenu.add(cbmi_ViewSelected);
        // The check item reports its state changes to this browser.
        cbmi_ViewSelected.addItemListener(this);
        viewMenu.addSeparator();
    	// Each view column of the pane appears as one item in the View menu.
    	for(EdbCataloguePane.ViewColumn vc:tvp.getViewColumns()) viewMenu.add(vc);
    	
        // The caption strip under the list starts with no tuple and is read-only;
        // cataloguePaneSelectedEIDChanged later fills it.
        selectedEIDObject = new EdbCaptionPane(this,(EdbTuple)null);
        selectedEIDObject.setSmall(true);
        selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
        selectedEIDObject.setToolTipText("(選択)");
        selectedEIDObject.setEditable(false);
        selectedEIDObject.setVisible(true);
        
        tvpScrollPane = new EdbScrollPane(tvp.getPane());
        
        mainLeftPanel = new JPanel(new BorderLayout());
        mainLeftPanel.add(tvpScrollPane,BorderLayout.CENTER);
        selectedPanel = new JPanel(new GridLayout(1,1));
    	selectedPanel.add(selectedEIDObject.getPanel());
        mainLeftPanel.add(selectedPanel,BorderLayout.SOUTH);

        mainRightPanel = new JPanel(new BorderLayout());
        mainRightPanel.add(makeTuplePane(),BorderLayout.CENTER);
        
        mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,mainLeftPanel,mainRightPanel);
        getContentPane().add(mainPanel);
        
        mainPanel.revalidate();
        getContentPane().revalidate();

        // Only resizes of the split pane matter: componentResized uses them to keep the divider at
        // the far right while no tuple pane is shown.
        mainPanel.addComponentListener(this);
        
        // Shows the preview with the divider at the middle. currentTuple is still null here, so no
        // tuple is loaded into the editor yet.
        tuplePreviewControl(true);
        
        setBackground(Color.WHITE);
        // Must follow the view menu setup above because makeMenus adds viewMenu to the bar. It
        // also creates selectedDataMenu, which setTuplePane writes to.
        makeMenus();
        
        EdbCursor.setNormalCursor(this);
        EdbMenu.addWindow(this);
        setVisible(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        
        // The catalogue is loaded only after the window is visible and its menus are built; the
        // drop target on the left panel is added only when the pane offers a drop listener.
        tvp.updateCatalogue(ca);
        
        if(tvp.dropListener != null)
        	new DropTarget(mainLeftPanel, tvp.dropListener);
        
        updateTitle();
	}
	
	@Override
	public void componentHidden(ComponentEvent ce){}
	@Override
	public void componentShown(ComponentEvent ce){}
	
    @Override
	public void componentResized(ComponentEvent ce)
    {
    	Component co = ce.getComponent();
    	if(co != mainPanel) return;
    	// Ignores events from any component other than the split pane. With no tuple pane, or with
    	// one that is hidden, the divider goes to 1.0 so the list takes the full width.
    	if(tuplePane == null || !tuplePane.isVisible()) mainPanel.setDividerLocation(1.0);
    }
    
	@Override
	public void componentMoved(ComponentEvent ce){}
	
	/**
	 * Fixed window size of 1024 by 768, also used to place the window at the screen's right edge.
	 */
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 768;

    @Override
	public void classifyConditionChanged(EdbTableClassify classify)
    {
    	remakeClassify(classify);
    }
    @Override
	public void classifyStateChanged(EdbTableClassify classify)
    {
    	remakeClassify(classify);
    }

    @Override
	public void updateClassifyCondition(boolean force){}
    
    private void remakeClassify(EdbTableClassify excvp){}
	
	@Override
	public void cataloguePaneSelectedEIDChanged()
	{
    	// Resolution order: a tuple held by the pane wins; otherwise a valid EID is read from the
    	// database; otherwise both the caption strip and the editor are cleared.
    	EdbEID eid = tvp.getSelectedEID();
    	EdbTuple tuple = tvp.getSelectedTuple();
    	if(tuple != null){
    		selectedEIDObject.setTuple(tuple);
    		setTuplePane(eid,tuple);
    	}
    	else if(eid.isValid()){
    		selectedEIDObject.setTuple(edb.getTuple(eid));
    		setTuplePane(eid,edb.getTuple(eid));
    	}
    	else{
    		selectedEIDObject.setTuple(null);
    		setTuplePane(EdbEID.NULL,null);
    	}
    	selectedEIDObject.show();
    	updateTitle();
	}
	
	private void updateTitle(){
    	// For title "A" with 120 entries and 3 selected, this gives "カタログ:A (120件) (選択情報: 3件)";
    	// the selection part is left out when nothing is selected.
    	String text = "カタログ:"+myTitle+" ("+tvp.getCatalogue().size()+"件)";
    	int count = tvp.getSelectedCount();
    	if(count > 0) text = text + " (選択情報: "+count+"件)";
    	setTitle(text);
	}
	
	@Override
	public void cataloguePaneEIDSelectedAction() {}
	
	@Override
	public void cataloguePaneOrderChanged(boolean force)
	{
	}

    /**
     * Returns the EID under which the tuple was registered, or EdbEID.NULL when nothing was
     * registered. Cancel, No, a closed dialog, a refused check and a failed update all end at
     * NULL.
     */
    EdbEID askUpdate(EdbTuple tuple)
    {
    	EdbEID eid = tuple.eid();
    	if(eid.isValid()){
    		// A tuple with a valid EID that equals the database copy needs no dialog at all.
    		if(edb.getTuple(eid).equals(tuple)){
    			EdbGUI.showNotice(this,new MLText(
    					"DBの内容と同じため登録する必要はありません．",
    					"Registering is not needed, since the information is not changed."));
    			return EdbEID.NULL;
    		}
    	}
    	int result = JOptionPane.showConfirmDialog(this,
			new MLText("データベースに編集結果を登録しますか?","Register editted information?"),
			new MLText("情報の登録","Register Information").get(),
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE
		);
    	switch(result){
    	case JOptionPane.CANCEL_OPTION: break;
    	case JOptionPane.YES_OPTION:
    		// An available tuple is being written, so it goes through egModify and must then be
    		// updatable. An unavailable tuple means deactivation, so only deletability of its EID
    		// is checked.
    		if(tuple.getAvailable()){
    			tuple = edb.egModify(tuple);
    			if(tuple == null || !edb.egUpdatable(tuple)){
        			EdbGUI.showNotice(this,new MLText(
        					"登録可能ではありませんでした．",
        					"Target information could not be updated."));
        			return EdbEID.NULL;
    			}
    		}
    		else if(!edb.egDeletable(tuple.eid())){
    			EdbGUI.showNotice(this,new MLText(
    					"無効化(削除)可能ではありませんでした．",
    					"Deactivation is not possible."));
    			return EdbEID.NULL;
    		}
    		// A null result from egUpdate is taken as failure and reported with an alert.
    		EdbGate.ResEETX res = edb.egUpdate(tuple);
    		if(res != null) return res.eid();
			EdbGUI.showAlert(this,new MLText(
		    					"登録に失敗しました．",
		    					"Failed to register."));
    		break;
    	case JOptionPane.NO_OPTION: break;
    	}
    	return EdbEID.NULL;
    }
	
	/**
	 * Returns false only when the catalogue is modified and the user cancels or closes the dialog;
	 * callers then keep the window open. Yes saves only a non-empty catalogue and then returns
	 * true.
	 */
	boolean askSave()
	{
		if(tvp.isModified()){
			int result = JOptionPane.showConfirmDialog(this,
				new MLText("カタログは修正されています．","Catalogue has been modified.")+"\n"+
				new MLText("ファイルに保存しますか?",   "Save catalogue to file ?"),
				new MLText("カタログを閉じる","Closing Catalogue").get(),
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE
			);
	    	switch(result){
	    	case JOptionPane.CLOSED_OPTION:
	    	case JOptionPane.CANCEL_OPTION: return false;
	    	case JOptionPane.YES_OPTION:
	        	EdbCatalogue ca = tvp.getCatalogue();
	        	if(ca != null && !ca.isEmpty()) saveObject(ca,false);
	    		break;
	    	case JOptionPane.NO_OPTION: break;
	    	}
		}
		return true;
	}
	
	/**
	 * Without a tuple in the pane, neid stays the selected EID, so a valid EID just refreshes that
	 * row from the database. After registration the row is re-keyed from the old EID to the one
	 * egUpdate returned.
	 */
	void updateSelectedTuple()
	{
    	EdbEID eid = tvp.getSelectedEID();
    	EdbTuple tuple = tvp.getSelectedTuple();
    	EdbEID neid = eid;
    	if(tuple != null) neid = askUpdate(tuple);
    	if(neid.isValid()){
    		tvp.replaceTuple(eid,neid,edb.getTuple(neid));
    		tvp.getPane().repaint();
    	}
	}
	
	/**
	 * Clearing the editor first writes back any edits of the shown tuple through setTuplePane. The
	 * selected catalogue is then filled with the pane's own tuples, or with database tuples for
	 * valid EIDs, before the bulk editor opens on it.
	 */
	private void editSelectedCatalogue()
	{
		selectedEIDObject.setTuple(null);
		setTuplePane(EdbEID.NULL,null);
    	EdbCatalogue ca = tvp.getSelectedCatalogue(false);
    	ca.prefetchObjects(edb);
  		EdbCursor.setWaitCursor(this);
    	for(EdbEID eid:ca.eidList()){
    		Object o = tvp.lookupObject(eid);
    		if(o instanceof EdbTuple) ca.add(eid,o);
    		else if(eid.isValid()){
    			EdbTuple tuple = edb.getTuple(eid);
    			ca.add(eid,tuple);
    		}
    		else System.err.println("object is not tuple");
    	}
  		EdbCursor.setNormalCursor(this);
  		
  		EdbCatalogueEditor.startEdit(this,ca);
	}

	/**
	 * Runs two passes over the selected entries. The first pass only counts: changed counts tuples
	 * that have no valid EID or differ from the database, and updatable counts those that also
	 * pass the gate checks. The second pass registers after the user confirms. Entries whose pane
	 * object is not an EdbTuple are skipped in both passes.
	 */
	private void updateSelectedCatalogue()
	{
		selectedEIDObject.setTuple(null);
		setTuplePane(EdbEID.NULL,null);
    	EdbCatalogue ca = tvp.getSelectedCatalogue(false);
    	ca.prefetchObjects(edb);
    	int siz = ca.size();
    	int changed = 0;
    	int updatable = 0;
    	int updated = 0;
  		EdbCursor.setWaitCursor(this);
  		EdbProgress pb = new EdbProgress(this,"登録情報の検査",siz);
    	for(int i=0;i<siz;i++){
    		pb.setValue(i);
    		EdbEID eid = ca.eid(i);
    		Object o = tvp.lookupObject(eid);
    		if(o instanceof EdbTuple){
    			EdbTuple tuple = (EdbTuple)o;
    			EdbEID neid = eid;
    			// Unchanged entries are skipped. For example, with 10 selected, 4 differing and 3
    			// passing the checks, the dialog reports 4 modified and 3 updatable.
    			if(eid.isValid() && edb.getTuple(eid).equivalents(tuple))
    				continue;
    			else{
    				changed++;
        			tuple = tuple.duplicate();
        			if(tuple.getAvailable()){
        				tuple = edb.egModify(tuple);
        				if(tuple == null || !edb.egUpdatable(tuple)) continue;
        			}
    				else{
        				if(!edb.egDeletable(tuple.eid())) continue;
    				}
    				updatable++;
    			}
    		}
    	}
    	pb.dispose();
  		EdbCursor.setNormalCursor(this);
    	// When nothing passes the checks, the user gets a notice and no confirmation dialog is
    	// shown.
    	if(updatable == 0){
			EdbGUI.showNotice(this,new MLText(
					"登録が必要/可能な情報がありませんでした．",
					"There is no information which is possble / necessary to be registered."));
    		return;
    	}
		int result = JOptionPane.showConfirmDialog(this,
			new MLText(
				"選択情報"+siz+"個のうち変更された情報: "+changed+"個，うち登録可能な情報: "+updatable+"個",
				changed+" modified information for selected "+siz+" information, and updatable information is: "+updatable)+"\n"+
			new MLText(
				"これらの情報を登録しますか?",
				"Register these "+updatable+" information ?"),
			new MLText("情報の登録","Register Information").get(),
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE
		);
    	// A dialog closed without a choice matches no case and also leaves without registering.
    	switch(result){
    	case JOptionPane.CANCEL_OPTION:
    	case JOptionPane.NO_OPTION: return;
    	case JOptionPane.YES_OPTION:
        	updated = 0;
      		EdbCursor.setWaitCursor(this);
      		pb = new EdbProgress(this,"登録の進行状況",siz);
        	for(int i=0;i<siz;i++){
        		pb.setValue(i);
        		EdbEID eid = ca.eid(i);
        		Object o = tvp.lookupObject(eid);
        		if(o instanceof EdbTuple){
        			EdbTuple tuple = (EdbTuple)o;
        			EdbEID neid = eid;
        			if(eid.isValid() && edb.getTuple(eid).equivalents(tuple))
        				continue;
        			else{
        				// Available tuples pass through egModify and deactivated ones through
        				// egDeletable. Every tuple must then be non-null and updatable before
        				// egUpdate runs.
        				if(tuple.getAvailable()){
	        				tuple = edb.egModify(tuple);
	        				if(!edb.egUpdatable(tuple)) continue;
        				}
        				else{
            				if(!edb.egDeletable(tuple.eid())) continue;
        				}
		        		if(tuple != null && edb.egUpdatable(tuple)){
		        			EdbGate.ResEETX res = edb.egUpdate(tuple);
		        			// The count rises only when the returned EID is valid; that row is
		        			// then replaced by the database tuple under the new EID.
		        			if(res != null) neid = res.eid();
		        			if(neid.isValid()){
		        				tvp.replaceTuple(eid,neid,edb.getTuple(neid));
		        				tvp.getPane().repaint();
		        				updated++;
		        			}
		        		}
	        		}
        		}
        	}
        	pb.dispose();
      		EdbCursor.setNormalCursor(this);
			EdbGUI.showNotice(this,new MLText(
						updated+"個の情報を登録しました．",
						updated+" information have been registered."));
			break;
    	}
	}
	
	/**
	 * Clears the editor, which writes back pending edits, before the pane converts the selection.
	 */
	private void convertSelectedCatalogueAsNew()
	{
		selectedEIDObject.setTuple(null);
		setTuplePane(EdbEID.NULL,null);
		tvp.convertNewSelectedCatalogue();
	}
	

	/**
	 * Hold the EID and tuple last accepted by setTuplePane. tuplePreviewControl and the permission
	 * thread read them, and restoreEditorTuple writes back under currentId.
	 */
	EdbEID currentId = EdbEID.NULL;
	EdbTuple currentTuple = null;
	private JPanel selectedPanel;
	private EdbCaptionPane selectedEIDObject;
	private JSplitPane mainPanel;
	
	private JPanel mainLeftPanel;
	private JPanel mainRightPanel;
	
	EdbMenu dataMenu;
	EdbMenu appendNewTupleMenu;
	
	/**
	 * Action command strings that actionPerformed compares against to choose the handler.
	 */
	static final String Act_BulkEditForSelectedInformation="jp.ac.ixteria.edb.gui.EdbCatalogueBrowser.BulkEditForSelectedInformation";
	static final String Act_RegisterSelectedInformationToEDB="jp.ac.ixteria.edb.gui.EdbCatalogueBrowser.Act_RegisterSelectedInformationToEDB";
	static final String Act_ConvertSelectedInformationToNewInformation="jp.ac.ixteria.edb.gui.EdbCatalogueBrowser.ConvertSelectedInformationToNewInformation";
	static final String Act_RegistToEDB="jp.ac.ixteria.edb.gui.EdbCatalogueBrowser.RegistToEDB";
	static final String Act_StartEdittingOnNewWindow="jp.ac.ixteria.edb.gui.EdbCatalogueBrowser.StartEdittingOnNewWindow";
	
	@Override
	public void editorStateChanged(EdbEditor e)
	{
		if(tupleEditor != e) return;
	}
	
	/**
	 * Detaches the editor object registered with the current editor. Only when the editor is in
	 * editing mode and modified is its tuple copied back into the catalogue under currentId.
	 */
	private void restoreEditorTuple()
	{
		tupleEditor.registEditorObject(null);
	    if(tupleEditor.isEditting() && tupleEditor.isModified()){
			tupleEditor.registEditorObject(null);
	    	EdbTuple t = tupleEditor.getTuple();
	    	if(t != null){
	    		// write the edited tuple back into the catalogue
	    		tvp.replaceTuple(currentId,currentId,t.duplicate());
	    		tvp.getPane().repaint();
	    	}
	    }
	}
	void setTuplePane(EdbEID id,EdbTuple tuple){
		// The two guards are separate: a matching valid EID alone returns, and so does the same
		// tuple object under a different EID, so a null tuple repeated after a null one never
		// rebuilds the editor.
		if(currentId.isValid() && currentId.equals(id)) return;
		if(currentTuple == tuple) return;
		
		// Pending edits of the previous tuple must be written back before currentId changes, or
		// they would be stored under the new EID.
		restoreEditorTuple();
		
		currentId = id;
		currentTuple = tuple;
		// A null tuple always gets a fresh empty editor and disables the selected-information
		// menu, even while the preview is hidden.
		if(tuple == null){
			tupleEditor = new EdbTupleEditor(this);
			mainRightPanel.removeAll();
			mainRightPanel.add((tuplePane = tupleEditor.getPanel()),BorderLayout.CENTER);
		    selectedDataMenu.setText(EdbGUI.mlt_SelectedInformation);
		    selectedDataMenu.setEnabled(false);
		    mainRightPanel.revalidate();
		    return;
		}
		// With the preview hidden, the new tuple is only recorded in currentTuple;
		// tuplePreviewControl(true) loads it later.
		if(!tuplePane.isVisible()) return;
		if(tupleEditor != null) tupleEditor.purge();
		tupleEditor = new EdbTupleEditor(this);
		mainRightPanel.removeAll();
		mainRightPanel.add((tuplePane = tupleEditor.getPanel()),BorderLayout.CENTER);
		
	    selectedDataMenu.setText(new MLText(EdbGUI.mlt_SelectedInformation,new MLText("(EID="+tuple.eid()+")")));
	    selectedDataMenu.setEnabled(true);
	    // The editor works on a duplicate, so the catalogue entry changes only when
	    // restoreEditorTuple copies the edits back.
	    tupleEditor.setTuple(tuple.duplicate());
	    mainRightPanel.revalidate();
	    // check write permission in the background, then enable editing if still current
	    new Thread(new Runnable(){public void run(){
			// Keeps the editor that existed when the thread started. If setTuplePane has since
			// made a new one, the permission result is dropped.
			EdbTupleEditor ed = tupleEditor;
			EdbTuple tuple = currentTuple;
			// An unavailable tuple is never writable. Otherwise a valid EID asks egWritable, and a
			// tuple without a valid EID asks egCreatable for its table.
			boolean writable = false;
			if(tuple.getAvailable()){
				EdbEID eid = tuple.eid();
				if(eid.isValid()) writable = edb.egWritable(eid);
				else writable = edb.egCreatable(tuple.getTable());
			}
			if(tupleEditor == ed) {
				lockBrowser();
				try{
					ed.setCaptionVisible(true);
					ed.setEditting(writable);
					tuplePane.revalidate();
				}finally{
					// The finally block releases the browser lock even if an editor call throws.
					unlockBrowser();
				}
			}
	    }}).start();
	}
	
	/**
	 * Hiding writes back edits before the pane disappears. Showing reloads a duplicate of
	 * currentTuple, which picks up a tuple chosen while the preview was hidden.
	 */
	void tuplePreviewControl(boolean v){
		if(!v) restoreEditorTuple();
		tuplePane.setVisible(v);
	    mainPanel.setDividerLocation(v ? 0.5 : 1.0);
	    if(v && currentTuple != null) tupleEditor.setTuple(currentTuple.duplicate());
	}
	
	@Override
	public void run(){}

	private void invisible()
	{
		setVisible(false);
	}
	
	public boolean isEIDChooser(){return false;}
	
	/**
	 * The constructor already makes the window visible, so the factory only has to return it.
	 */
	public static EdbCatalogueBrowser openCatalogueBrowser(EDB edb,String title,EdbCatalogue ca)
	{
		EdbCatalogueBrowser tb = new EdbCatalogueBrowser(edb,title,ca);
		return tb;
	}
	public static EdbCatalogueBrowser openCatalogueBrowser(EDB edb,EdbCatalogue ca){
		return openCatalogueBrowser(edb,"Untitled",ca);
	}
    public static EdbCatalogueBrowser openFreshBrowser(EDB edb,int sec)
    {
        // Converts seconds to days for the title, e.g. 604800 seconds gives 7.0, and lists the
        // catalogue from egFresh.
        EdbCatalogueBrowser tb = openCatalogueBrowser(
        		edb,"過去"+(sec/86400.0)+"日間に登録・修正された情報",edb.egFresh(sec)
        );
        return tb;
    }
    public void appendTuple(EdbTuple t)
    {
    	// Wraps the tuple in a one-entry catalogue, because the pane appends whole catalogues.
    	EdbCatalogue ca = new EdbCatalogue();
    	ca.add(t);
    	tvp.appendCatalogue(ca,true);
    }
    public void makeMenus()
    {
        mainMenuBar.setFont(EdbGUI.MENUBAR_FONT);
        mainMenuBar.add(catalogueMenu = makeMainMenu(new MLText("カタログ","Catalogue")));
        catalogueMenu.addEdbMenuListener(this);
        dataMenu = new EdbMenu(EdbGUI.mlt_Data,EdbGUI.MENUBAR_FONT);
        dataMenu.addEdbMenuListener(this);
        mainMenuBar.add(dataMenu);
        mainMenuBar.add(editMenu = new EdbMenu.EditMenu(EdbGUI.mlt_Edit,null,null,this));
        mainMenuBar.add(viewMenu);
        mainMenuBar.add(new EdbMenu.TableMenu(edb));
        // The person menu is added only when the operator EID is valid.
        if(edb.operator().isValid())
        	mainMenuBar.add(new EdbMenu.PersonMenu(edb,edb.operator()));
        mainMenuBar.add(new EdbMenu.WindowMenu(edb));
        mainMenuBar.add(new EdbMenu.HelpMenu(edb,
        		new EdbAction[][]{
        				{
                    		new EdbHelpViewer.Action(edb,EdbGUI.mlt_CatalogueBrowser,
                    				"http://cms.example/dist/EDB/Java/lib/gui/doc/CatalogueBrowser.html"),
                    		new EdbHelpViewer.Action(edb,new MLText("カタログについて","About Catalogue"),
                    				"http://cms.example/dist/EDB/Java/lib/gui/doc/Catalogue.html"),
                    		new EdbHelpViewer.Action(edb,new MLText("登録情報の索引","Index of Information"),
                    				"http://web.example/index/index.html")
        				}
        		}
        ));
        // Starts disabled; setTuplePane enables it once a tuple is shown and labels it with that
        // tuple's EID.
        selectedDataMenu = new EdbMenu(EdbGUI.mlt_SelectedInformation,EdbGUI.MENUBAR_FONT);
        selectedDataMenu.addEdbMenuListener(this);
        selectedDataMenu.setEnabled(false);
        mainMenuBar.add(selectedDataMenu);
        
        setJMenuBar(mainMenuBar);
        // Called last so the state update sees the complete menu bar.
        userStateChanged();
    }
    @Override
	public void edbMenuSelected(EdbMenu menu, MenuEvent me)
    {
    	// Menu items are rebuilt each time a menu opens, so their enabled states follow the
    	// current selection, login state and editor state. Bulk edit needs a selected tuple or a
    	// valid EID, and registering also needs a login.
    	if(menu == catalogueMenu){
    		EdbEID eid = tvp.getSelectedEID();
    		EdbTuple tuple = tvp.getSelectedTuple();
    		makeMainMenuItem(menu,null,new EdbMenu.Item[]{
    				new EdbMenu.Item(new MLText("選択情報を一括編集","Bulk Edit for Selected Information"),this,Act_BulkEditForSelectedInformation,(tuple != null) || eid.isValid()),
    				null,
    				new EdbMenu.Item(new MLText("選択情報をEDBに登録","Register Selected Information to EDB"),this,Act_RegisterSelectedInformationToEDB,((tuple != null) || eid.isValid()) && getEDB().loggedIn()),
    		});
    	}
    	else if(menu == dataMenu){
    		menu.removeAll();
    		EdbEID eid = tvp.getSelectedEID();
    		EdbTuple tuple = tvp.getSelectedTuple();
    		
    		// A new submenu is created on every opening; because this browser listens to it, its
    		// own table items are built only when it opens.
    		appendNewTupleMenu = new EdbMenu(new MLText("新しい情報を追加","Add New Information"));
    		appendNewTupleMenu.addEdbMenuListener(this);
    		menu.add(appendNewTupleMenu);
    		menu.addSeparator();
    		
            menu.add(new EdbMenu.Item(EdbGUI.mlt_ImportPubMed,this,"jp.ac.ixteria.edb.gui.EdbGUI.ImportPubMed"));
            menu.add(new EdbMenu.Item(EdbGUI.mlt_ImportCiNii_CRID,this,"jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_CRID"));
            menu.add(new EdbMenu.Item(EdbGUI.mlt_ImportCiNii_NAID,this,"jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_NAID"));
    		
            menu.addSeparator();
            
    		menu.add(new EdbMenu.Item(new MLText("選択情報を新規情報に変換","Convert Selected Information to New Information"),this,Act_ConvertSelectedInformationToNewInformation,(tuple != null) || eid.isValid()));
    	}
    	else if(menu == appendNewTupleMenu){
    		menu.removeAll();
    		EdbCatalogue ca_reg = edb.getRegularTables();
        	EdbCatalogue ca_aux = edb.getAuxiliaryTables();
        	// Regular tables are listed at the top, and auxiliary tables go into a nested submenu.
        	for(EdbEID e:ca_reg.eidList()) menu.add(new AppendNewTuple(e));
        	EdbMenu cm = new EdbMenu(new MLText("補助テーブル","Auxiliary Tables"));
        	menu.add(cm);
        	for(EdbEID e:ca_aux.eidList()) cm.add(new AppendNewTuple(e));
    	}
    	else if(menu == selectedDataMenu){
    		menu.removeAll();
    		EdbEID eid = tvp.getSelectedEID();
    		boolean v = tvp.getSelectedTuple() != null;
    		menu.add(EdbMenu.createItem_BrowseWeb(getEDB(),eid,eid.isValid()));
    		menu.add(EdbMenu.createItem_BrowseHistoryWeb(getEDB(),eid,eid.isValid()));
    		menu.addSeparator();
    		// The item's label and command switch between start and quit according to the editor's
    		// current state; activate and deactivate are enabled only while editing.
    		menu.add(new EdbMenu.Item(tupleEditor.isEditting() ? EdbGUI.mlt_QuitEditting : EdbGUI.mlt_StartEditting,
    				this,tupleEditor.isEditting() ? "jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting" : "jp.ac.ixteria.edb.gui.EdbGUI.StartEditting",v));
    		menu.add(new EdbMenu.Item(tupleEditor.getTupleAvailable() ? EdbGUI.mlt_Deactivate : EdbGUI.mlt_Activate,
    				this,tupleEditor.getTupleAvailable() ? "jp.ac.ixteria.edb.gui.EdbGUI.Deactivate" : "jp.ac.ixteria.edb.gui.EdbGUI.Activate",v && tupleEditor.isEditting()));
    		menu.add(new EdbMenu.Item(new MLText("データベースに登録","Register to EDB"),this,Act_RegistToEDB,v));
    		menu.add(new EdbMenu.Item(new MLText("別ウィンドウで編集開始","Start Editting on New Window"),
    				this,Act_StartEdittingOnNewWindow));
    		menu.add(createMenuItem_ReplicateAndEdit(v));
    		
    		menu.addSeparator();
    		// Because of the short-circuit, getTuple is consulted only while editing, and
    		// re-import is offered only for articles.
    		menu.add(new EdbMenu.Item(EdbGUI.mlt_ReImportPubMed,this,"jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed",
    				tupleEditor.isEditting() && tupleEditor.getTuple().isArticle()));
    		menu.add(new EdbMenu.Item(EdbGUI.mlt_ReImportCiNii_CRID,this,"jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID",
    				tupleEditor.isEditting() && tupleEditor.getTuple().isArticle()));
    		menu.add(new EdbMenu.Item(EdbGUI.mlt_ReImportCiNii_NAID,this,"jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID",
    				tupleEditor.isEditting() && tupleEditor.getTuple().isArticle()));
    	}
    }
    @Override
	public void actionPerformed(ActionEvent ae){
    	// Commands matching none of the branches go to the superclass handler.
    	String cmd = ae.getActionCommand();
    	if(cmd.equals(Act_BulkEditForSelectedInformation))
    		editSelectedCatalogue();
    	else if(cmd.equals(Act_RegisterSelectedInformationToEDB))
    		updateSelectedCatalogue();
    	else if(cmd.equals(Act_ConvertSelectedInformationToNewInformation)){
        	if(EdbGUI.confirm(new MLText(
        			"選択情報を新規情報に変換します．\n変換された情報は元の情報と別の物として扱われます．",
        			"Convert selected information as new information.\nNew inforation is treated as different information from original information."
        	))){
        		convertSelectedCatalogueAsNew();
        	}
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting")){
    		if(tupleEditor.isEditting()){
    			restoreEditorTuple();
                tupleEditor.setEditting(false);
    			editorStateChanged(tupleEditor);
    		}
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.StartEditting")){
    		if(!tupleEditor.isEditting()){
                tupleEditor.setEditting(true);
    			editorStateChanged(tupleEditor);
    		}
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.Deactivate")){
			boolean editting = tupleEditor.isEditting();
        	if(editting) tupleEditor.setTupleAvailable(false);
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.Activate")){
			boolean editting = tupleEditor.isEditting();
        	if(editting) tupleEditor.setTupleAvailable(true);
    	}
    	else if(cmd.equals(Act_RegistToEDB)){
			boolean editting = tupleEditor.isEditting();
        	// Before registering, an editor in editing mode has its edits written back and editing
        	// is switched off, so updateSelectedTuple registers the edited tuple held by the pane.
        	if(editting){
    			restoreEditorTuple();
                tupleEditor.setEditting(!editting);
    			editorStateChanged(tupleEditor);
        	}

        	updateSelectedTuple();
    	}
    	else if(cmd.equals(Act_StartEdittingOnNewWindow)){
        	EdbTuple tuple = tvp.getSelectedTuple();
        	if(tuple != null) EdbTupleBrowser.openTupleEditor(edb,tuple);
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.ImportPubMed")){
    		// Imported articles are appended to the catalogue; a null result adds nothing.
    		EdbArticle article = EdbExtDBImporter.importArticleFromPubMed(getBrowser(),edb,new EdbExtDB_PubMed(edb));
    		if(article != null) appendTuple(article);
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_CRID")){
    		EdbArticle article = EdbExtDBImporter.importArticleFromCiNii(getBrowser(),edb,new EdbExtDB_CiNii(edb,true));
    		if(article != null) appendTuple(article);
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_NAID")){
    		EdbArticle article = EdbExtDBImporter.importArticleFromCiNii(getBrowser(),edb,new EdbExtDB_CiNii(edb,false));
    		if(article != null) appendTuple(article);
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed")){
    		EdbTuple tuple = tupleEditor.getTuple();
    		// Re-import passes the identifier from the edited article, put through idText, to the
    		// matching service. Both CiNii variants use the same method, with a CRID or a NAID as
    		// the identifier.
    		if(tuple.isArticle()) reimportFromPubMed(new EdbExtDB_PubMed(edb),EdbExtDBImporter.idText(((EdbArticle)tuple).getPMID()));
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID")){
    		EdbTuple tuple = tupleEditor.getTuple();
    		if(tuple.isArticle()) reimportFromCiNii(new EdbExtDB_CiNii(edb,true),EdbExtDBImporter.idText(((EdbArticle)tuple).getCRID()));
    	}
    	else if(cmd.equals("jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID")){
    		EdbTuple tuple = tupleEditor.getTuple();
    		if(tuple.isArticle()) reimportFromCiNii(new EdbExtDB_CiNii(edb,false),EdbExtDBImporter.idText(((EdbArticle)tuple).getNAID()));
    	}
    	else super.actionPerformed(ae);
    }

	@Override
	public void reimportFromPubMed(EdbExtDB_PubMed pubmed,String pmid){
		// Runs only while an article is being edited; the fetched article is merged into the
		// editor and not into the catalogue.
		EdbTuple tuple = tupleEditor.getTuple();
		if(tuple != null && tuple.isArticle() && tupleEditor.isEditting()){
			EdbArticle newTuple = EdbExtDBImporter.importArticleFromPubMed(getBrowser(),edb,pubmed,pmid);
			if(newTuple != null) tupleEditor.importTuple(newTuple);
		}
	}

	@Override
	public void reimportFromCiNii(EdbExtDB_CiNii cinii,String naid){
		EdbTuple tuple = tupleEditor.getTuple();
		if(tuple != null && tuple.isArticle() && tupleEditor.isEditting()){
			EdbArticle newTuple = EdbExtDBImporter.importArticleFromCiNii(getBrowser(),edb,cinii,naid);
			if(newTuple != null) tupleEditor.importTuple(newTuple);
		}
	}
	
    /**
     * 新情報追加サブメニュー
     */
    public class AppendNewTuple extends EdbMenu.Item implements ActionListener,EdbPhantomListener
    {
    	/**
    	 * EID of the table whose new tuples this item creates.
    	 */
    	EdbEID myEID = EdbEID.NULL;
    	AppendNewTuple(EdbEID eid){
    		super(new MLText("EID="+eid));
    		myEID = eid;
    		// The label first shows "EID=" and the number. It is then set from makeCaption with
    		// this item as phantom listener, so phantomLoaded can relabel it once the table is
    		// loaded.
    		setText("【"+
    				edb.makeCaption(myEID,this)+
    		"】");
    		addActionListener(this);
    	}
    	@Override
		public void phantomLoaded(EdbPhantom p){
    		EdbObject o = p.getEDB().getPhantom(myEID,this);
    		// A loaded table gets its bracketed caption; any other object falls back to the "EID="
    		// label.
    		if(o.isTable()) setText("【"+edb.makeCaption(myEID,this)+"】");
    		else setText("EID="+p.eid());
    	}
    	@Override
		public void actionPerformed(ActionEvent e){
    		EdbTable table = edb.getTable(myEID);
    		// The new tuple is marked available before it is appended as a one-entry catalogue, so
    		// it later registers as a creation and not a deactivation.
    		EdbTuple tuple = table.createTuple();
    		EdbCatalogue ca = new EdbCatalogue();
    		tuple.getBase().setAvailable(true);
    		ca.add(tuple);
    		tvp.appendCatalogue(ca);
    	}
    }

    @Override
	public boolean browserActionEnabledNew(){ return true; }
    
    @Override
	public boolean browserActionEnabledOpen(){ return true; }

    @Override
	public void browserActionPerformNew() {
    	// New and Open each open a separate browser window; a null result from loadObject opens
    	// nothing.
    	openCatalogueBrowser(edb,new EdbCatalogue(edb));
    }
    
    @Override
	public void browserActionPerformOpen() {
        EdbCatalogue ca = loadObject();
        if(ca != null) openCatalogueBrowser(edb,ca);
    }
    
    @Override
	public void browserActionPerformClose() {
		// The window closes only if askSave agrees.
		if(!askSave()) return;
        EdbMenu.removeWindow(this);
        dispose();
    }

    @Override
	public void browserActionPerformSave() {
    	// Null or empty catalogues are neither saved nor output; Save passes false and Save As
    	// passes true to saveObject.
    	EdbCatalogue ca = tvp.getCatalogue();
    	if(ca != null && !ca.isEmpty()) saveObject(ca,false);
    }
    
    @Override
	public void browserActionPerformSaveAs() {
    	EdbCatalogue ca = tvp.getCatalogue();
    	if(ca != null && !ca.isEmpty()) saveObject(ca,true);
    }

    @Override
	public void browserActionPerformOutput() {
        EdbCatalogue ca = tvp.getCatalogue();
        if(ca != null && !ca.isEmpty()) outputObject(ca,true);
    }

    @Override
	public boolean editActionEnabledCut(){ return tvp.getSelectedCount() > 0; }
    @Override
	public boolean editActionEnabledPaste(){ return EdbClip.catalogueClip != null && EdbClip.catalogueClip.size() > 0; }
    @Override
	public boolean editActionEnabledDuplicate(){ return tvp.getSelectedCount() > 0; }
    @Override
	public void editActionPerformCut(){
    	// The cut selection goes into the static EdbClip.catalogueClip, which every browser's
    	// paste reads. Paste leaves the clip in place, so it can be pasted again.
    	EdbClip.catalogueClip = tvp.getSelectedCatalogue(false);
    	tvp.deleteSelectedCatalogue();
    }
    @Override
	public void editActionPerformPaste(){
    	if(EdbClip.catalogueClip != null) tvp.appendCatalogue(EdbClip.catalogueClip);
    }
    @Override
	public void editActionPerformDuplicate(){
    	tvp.duplicateSelectedCatalogue();
    }
    @Override
	public boolean edbWindowClose(boolean force){
        return true;
    }
    @Override
    public void processWindowEvent(WindowEvent ev){
		// When askSave refuses a close, the method returns before the superclass sees the event,
		// so the window stays open. Otherwise closing falls through to the closed case and leaves
		// the window menu.
		switch(ev.getID()){
		case WindowEvent.WINDOW_CLOSING:
			if(!askSave()) return;
		case WindowEvent.WINDOW_CLOSED:
	        EdbMenu.removeWindow(this);
			break;
		}
	    super.processWindowEvent(ev);
	}
	@Override
	public void cataloguePaneStartDrag(DragGestureEvent dge, EdbCataloguePane cp)
	{
		// Clears the editor and resyncs the selection view before dragging. A single selection
		// drags through the caption strip; a larger selection marks the pane's catalogue as
		// dragged and starts a copy drag, with the pane as both transferable and drag listener.
		setTuplePane(EdbEID.NULL,null);
    	cataloguePaneSelectedEIDChanged();
	    if(tvp.getSelectedCount() == 1)
	    	selectedEIDObject.dragGestureRecognized(dge);
	    else{
			EdbGUI.clearAssistanceMessage();
	    	tvp.setDraggingCatalogue(tvp.getSelectedCatalogue(false),false);
	    	dge.getDragSource().startDrag(dge,DragSource.DefaultCopyDrop,cp,cp);
	    }
	}
}
