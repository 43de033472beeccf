/*
 * Shows the tuples of one table in a catalogue pane, filtered by classify panes on the left and a
 * caption search field. Selecting a row shows that tuple in an editor pane on the right.
 * openDNSBrowser keeps one window per condition key in a static map and starts a new instance's
 * run() on its own thread; run() builds the panes and menus and loads the first result. Any
 * classify or search change flows through makeAllCondition into updateClassifyCondition. That
 * method queries the database again only when the condition text has changed or a reload is
 * forced. Listeners on three inet tables set a flag, so the next window activation forces a
 * reload.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.MenuEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;

public class EdbDNSBrowser extends EdbCatalogueOwner implements EdbTableListener {
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 768;
	/**
	 * The key is the condition text, the mode and the EID of interest joined by colons. Closing a
	 * window only hides it, so opening the same key again shows the existing instance.
	 */
	private static Map<String,EdbDNSBrowser> conditionList = Collections.synchronizedMap(new HashMap<String,EdbDNSBrowser>());

	private EdbTableCondition tableCondition;
	private List<EdbTableClassify.ClassifyTreePane> cvpList;
	private List<EdbTableClassify> ccList;

	private EdbEIDListener eidListener;
	private EdbPanel controlPanel;
	private EdbTextField searchText;
	private EdbLabel statusLabel;
	JSplitPane lowerSplitPane;
	private JPanel classifyPanel;

	public EdbObject getObject(){
		return table;
	}
	public EdbEID eid(){
		return table.eid();
	}
	
	private String modeOfInterest = "";
	private EdbEID eidOfInterest = EdbEID.NULL;

	/**
	 * Set by the table listener and cleared on the next WINDOW_ACTIVATED event in
	 * processWindowEvent, after a forced reload.
	 */
	private boolean table_tuples_are_changed = false;
	@Override
	public void edbTableTupleChanged(EdbTableEvent ev){
		table_tuples_are_changed = true;
	}
	@Override
	public void browserRedraw(boolean force){}

	@Override
	public void registEditorObject(EdbEditorObject eo){
		tupleEditor.registEditorObject(eo);
	}

	JMenuBar mainMenuBar = new JMenuBar();
	protected EdbMenu.EditMenu editMenu;
	protected EdbMenu tableMenu, dataMenu, viewMenu, classifyMenu, selectedDataMenu;

	EdbCatalogue ca_tuples;
	/**
	 * The title shows the condition text, or the plain browser title when tcon is null. The query
	 * result is kept in ca_tuples because the save and output actions work on it.
	 */
	private EdbCatalogue makeTVPObjects(EdbTableCondition tcon,String order){
		//build CA-TABLE-TUPLE from DB
		if(tcon != null) setTitle(EdbGUI.mlt_DNSBrowser+" ("+tcon.makeEGCondition()+")");
		else setTitle(EdbGUI.mlt_DNSBrowser.get());
		ca_tuples = edb.egLook(tcon,order);
		return ca_tuples;
	}
	/**
	 * Gives each active classifier, except the one that changed, a base condition made from every
	 * other active filter and the search text. Each pane is thus narrowed by all filters but its
	 * own.
	 */
	private void remakeClassify(EdbTableClassify excvp){
		for(EdbTableClassify cvp : ccList){
			if(!cvp.getState()) continue;
			if(cvp == excvp) continue;
			cvp.setClassifyBaseCondition(makeAllCondition(cvp));
		}
	}
	@Override
	public void classifyConditionChanged(EdbTableClassify classify){
		remakeClassify(classify);
		updateClassifyCondition(false);
	}
	@Override
	public void classifyStateChanged(EdbTableClassify classify){
		// Returns early until run() has created cvpList. The left panel is then rebuilt from the
		// active panes, in cvpList order.
		if(cvpList == null) return;
		if(classifyPanel == null) classifyPanel = new JPanel(new GridLayout(0,1));
		classifyPanel.removeAll();
		for(EdbTableClassify.ClassifyTreePane cvp : cvpList){
			if(cvp.getState()) classifyPanel.add(cvp.pane);
		}
		lowerSplitPane.setLeftComponent(classifyPanel);
		remakeClassify(classify);
		updateClassifyCondition(false);
	}
	/**
	 * Starts from the bare table condition and adds the condition of each active classifier except
	 * excvp; null excludes none. A valid search text adds a regex condition on "CAP". Once ccList
	 * exists, searchText must exist too.
	 */
	public EdbTableCondition makeAllCondition(EdbTableClassify excvp){
		EdbTableCondition tcon = new EdbTableCondition(table);
		if(ccList==null) return tcon;
		for(EdbTableClassify cvp : ccList){
			if(cvp == excvp) continue;
			if(!cvp.getState()) continue;
			EdbCondition ccon = cvp.getCondition();
			if(ccon!=null) tcon.addCondition(ccon);
			cvp.repaintPane();
		}
		String s = searchText.getText();
		if(TextUtility.textIsValid(s)){
			tcon.addCondition(EdbColumnCondition.createRegexCondition(table,"CAP",EdbText.toRegexCaption(s)));
		}
		return tcon;
	}

	/**
	 * The condition text of the last query, so that an unchanged filter does not trigger another
	 * database call.
	 */
	String previousCondition = "";
	@Override
	public void updateClassifyCondition(boolean force){
		EdbTableCondition tcon = makeAllCondition(null);
		String cons = tcon.makeEGCondition();
		if(!force && cons.equals(previousCondition)) return;
		previousCondition = cons;
		String order = "";
		int size = tvp.getPane().getColumnCount();
		for(int i=0;i<size;i++){
			EdbCataloguePane.ViewColumn vc = tvp.getViewColumn(tvp.getPane().convertColumnIndexToModel(i));
			if(TextUtility.textIsValid(vc.on)){
				if(vc.order > 0){
					if(TextUtility.textIsValid(order)) order += " ";
					order += vc.on;
				}
				else if(vc.order < 0){
					if(TextUtility.textIsValid(order)) order += " ";
					order += "!"+vc.on;
				}
			}
		}
		tvp.updateCatalogue(makeTVPObjects(tcon,order));
		// The status shows the table name and the number of rows in the new catalogue.
		statusLabel.setText(new MLText(table.getMLName(),new MLText(" : ("+tvp.getCatalogue().size()),new MLText("件)"," information)")));
	}
	/**
	 * The mode and the EID of interest are kept only when the mode is non-empty and the EID is
	 * valid; otherwise they stay "" and NULL. No GUI is built here; run() builds it.
	 */
	private EdbDNSBrowser(EdbTableCondition tcon,String moi,EdbEID eoi){
		super(tcon.getEDB(),"");
		tableCondition = tcon;
		table = tcon.getTable();
		edb = table.getEDB();
		if(TextUtility.textIsValid(moi) && eoi.isValid()){
			modeOfInterest = moi;
			eidOfInterest = eoi;
		}
	}
	EdbTuple currentTuple = null;
	public EdbTuple getTuple(){ return currentTuple; }
	JPanel selectedPanel;
	EdbCaptionPane selectedEIDObject;

	@Override
	public void editorStateChanged(EdbEditor e){}

	JSplitPane mainPanel;
	JPanel mainLeftPanel;
	JPanel mainRightPanel;
	/**
	 * currentTuple is recorded even while the preview is hidden, so tuplePreviewControl(true) can
	 * load it later. Each new tuple gets a fresh editor, which replaces the right panel's contents
	 * and enables the selected-data menu.
	 */
	void setTuplePane(EdbTuple tuple){
		if(currentTuple == tuple) return;
		currentTuple = tuple;
		if(tuple == null) return;
		if(!tuplePane.isVisible()) return;
		tupleEditor = new EdbTupleEditor(this);
		mainRightPanel.removeAll();
		mainRightPanel.add(tuplePane = tupleEditor.getPanel(),BorderLayout.CENTER);
		selectedDataMenu.setText(new MLText(EdbGUI.mlt_SelectedInformation,new MLText("(EID="+tuple.eid()+")")));
		selectedDataMenu.setEnabled(true);
		tupleEditor.setTuple(tuple.duplicate());
		tuplePane.revalidate();
	}
	@Override
	void tuplePreviewControl(boolean v){
		tuplePane.setVisible(v);
		mainPanel.setDividerLocation(v?0.5:1.0);
		if(v && currentTuple != null) tupleEditor.setTuple(currentTuple.duplicate());
	}

	@Override
	public void run(){
		setSize(WIDTH,HEIGHT);
		setBounds(EdbGUI.getPreferredBounds(WIDTH,HEIGHT));
		setVisible(true);
		EdbCursor.setWaitCursor(this);
		classifyMenu = new EdbMenu(EdbGUI.mlt_Classify,EdbGUI.MENUBAR_FONT);
		ccList = new ArrayList<EdbTableClassify>();
		// Operator shortcuts are added only when the operator differs from the EID of interest, so
		// the same items are not built twice.
		EdbEID op = edb.operator();
		if(op.isValid() && !op.equals(eidOfInterest)){
			for(EdbTableClassify.SpecialCondition sc : EdbTableClassify.makeSpecialMenuItems(table,this,op,"")){
				ccList.add(sc);classifyMenu.add(sc);
			}
			classifyMenu.addSeparator();
		}
		if(eidOfInterest.isValid()){
			EdbObject obj = edb.getObject(eidOfInterest);
			// Items for the EID of interest, with its mode, are added only when that EID names a
			// tuple.
			if(obj.isTuple()){
				for(EdbTableClassify.SpecialCondition sc : EdbTableClassify.makeSpecialMenuItems(table,this,eidOfInterest,modeOfInterest)){
					ccList.add(sc);classifyMenu.add(sc);
				}
			classifyMenu.addSeparator();
			}
		}
		tvp = new EdbCataloguePane(this,this,table,new EdbCatalogue(edb),new String[]{"base.eid","CAPTION.PLAIN","@.address","@.cname"});
		viewMenu = new EdbMenu(EdbGUI.mlt_View,EdbGUI.MENUBAR_FONT);
		cbmi_ViewSelected = new EdbMenu.CBItem(EdbGUI.mlt_ViewSelected,false);
		viewMenu.add(cbmi_ViewSelected);
		cbmi_ViewSelected.addItemListener(this);
		viewMenu.addSeparator();
		for(EdbCataloguePane.ViewColumn vc : tvp.getViewColumns()) viewMenu.add(vc);

		controlPanel = new EdbPanel();
		controlPanel.add(0,0,new EdbLabel(new MLText("見出し語検索: ","Find (in caption): ")));
		controlPanel.add(0,1,searchText = new EdbTextField(10));
		controlPanel.add(0,2,new EdbLabel(" "));
		controlPanel.add(0,3,statusLabel = new EdbLabel(table.getMLName()));
		controlPanel.add(0,20,1.0,new EdbLabel());
		searchText.addActionListener(this);searchText.setActionCommand("jp.ac.ixteria.edb.gui.EdbCatalogueOwner.UpdateClassifyCondition");
		selectedEIDObject = new EdbCaptionPane(this,(EdbTuple)null);
		selectedEIDObject.setSmall(true);selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
		selectedEIDObject.setToolTipText("(選択)");
		selectedEIDObject.setEditable(false);
		selectedEIDObject.setVisible(true);
		classifyPanel = new JPanel(new GridLayout(0,1));classifyPanel.setOpaque(false);
		cvpList = new ArrayList<EdbTableClassify.ClassifyTreePane>();
		// Panes are made for non-obsolete columns that are classified, have a map lookup, or are
		// "@.address". Domain and address columns get DNS panes; the rest get column panes seeded
		// from the starting condition.
		for(EdbColumn ci : table){
			if(ci.isObsoleted()) continue;
			if(ci.getClassify() == 0 && !ci.hasMaplookup() && !ci.equalsXN("@.address")) continue;
			EdbTableClassify.ClassifyTreePane cvp;
			if(ci.equalsXN("@.domain")) cvp = new EdbDNSClassifyPane(this,table,this,ci,new MLText("ドメイン","Domain"));
			else if(ci.equalsXN("@.address")) cvp = new EdbDNSClassifyPane(this,table,this,ci,new MLText("ネットワーク","Network"));
			else cvp = new EdbColumnClassifyPane(this,table,this,ci,tableCondition.getColumnCondition(ci));
			cvpList.add(cvp);ccList.add(cvp);classifyMenu.add(cvp);
			// Only classified columns and the address column start active and visible. Lookup-only
			// columns appear just in the classify menu.
			if(ci.getClassify() != 0 || ci.equalsXN("@.address")){ classifyPanel.add(cvp.pane);cvp.setState(true); }
		}
		tvpScrollPane = new EdbScrollPane(tvp.getPane());
		lowerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,classifyPanel,tvpScrollPane);lowerSplitPane.setOpaque(false);
		lowerSplitPane.setDividerLocation(0.5);
		mainLeftPanel = new JPanel(new BorderLayout());mainLeftPanel.setOpaque(false);
		mainLeftPanel.add(controlPanel,BorderLayout.NORTH);
		mainLeftPanel.add(lowerSplitPane,BorderLayout.CENTER);
		selectedPanel = new JPanel(new GridLayout(1,1));selectedPanel.setOpaque(false);
		selectedPanel.add(selectedEIDObject.getPanel());
		mainLeftPanel.add(selectedPanel,BorderLayout.SOUTH);
		mainRightPanel = new JPanel(new BorderLayout());mainRightPanel.add(makeTuplePane(),BorderLayout.CENTER);
		mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,mainLeftPanel,mainRightPanel);mainPanel.setOpaque(false);
		getContentPane().add(mainPanel);getContentPane().setBackground(null);
		mainPanel.revalidate();getContentPane().revalidate();
		// Setting the divider to the window width, and then hiding the preview, gives the list the
		// full width at start.
		mainPanel.setDividerLocation(WIDTH);
		tuplePreviewControl(false);

		setBackground(Color.WHITE);
		makeMenus();
		EdbCursor.setNormalCursor(this);
		EdbMenu.addWindow(this);
		setVisible(true);

		// Changes to any of these three tables mark the list as stale, through
		// edbTableTupleChanged.
		edb.getTable("inetdomain").addTableListener(this);
		edb.getTable("inetnetwork").addTableListener(this);
		edb.getTable("inethost").addTableListener(this);
		
		// The first load uses the starting condition with no sort order, and it runs after the
		// menus and listeners are in place.
		tvp.updateCatalogue(makeTVPObjects(tableCondition,""));
	}

	private void invisible(){
		setVisible(false);
	}
	@Override
	public boolean isEIDChooser(){ return false; }

	public static EdbDNSBrowser openDNSBrowser(EDB edb,EdbTableCondition tcon,String moi,EdbEID eoi){
		tcon.getTable();
		tcon.getTable().getXN();
		// one browser per condition; an existing one is shown again
		String id = tcon.makeEGCondition()+":"+moi+":"+eoi;
		EdbDNSBrowser tb = conditionList.get(id);
		if(tb == null){
			tb = new EdbDNSBrowser(tcon,moi,eoi);
			conditionList.put(id,tb);
			new Thread(tb).start();
		} else {
			EdbMenu.addWindow(tb);
			tb.setVisible(true);
		}
		return tb;
	}
	public static EdbDNSBrowser openDNSBrowser(EDB edb,EdbTableCondition tcon){ return openDNSBrowser(edb,tcon,"",EdbEID.NULL); }

	/**
	 * The selected-data menu stays disabled until setTuplePane enables it. Its items are built
	 * each time it opens, in edbMenuSelected.
	 */
	public void makeMenus(){
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		//メニューバー作成
		mainMenuBar.add(tableMenu = makeMainMenu(EdbGUI.mlt_DNSBrowser));
		mainMenuBar.add(dataMenu = createDataMenu());
		mainMenuBar.add(editMenu = new EdbMenu.EditMenu(EdbGUI.mlt_Edit,null,null,this));
		mainMenuBar.add(classifyMenu);
		mainMenuBar.add(viewMenu);
		mainMenuBar.add(new EdbMenu.TableMenu(edb));
		if(edb.operator().isValid())mainMenuBar.add(new EdbMenu.PersonMenu(edb,edb.operator()));
		mainMenuBar.add(new EdbMenu.WindowMenu(edb));
		mainMenuBar.add(new EdbMenu.HelpMenu(edb,new EdbAction[]{new EdbHelpViewer.Action(edb,EdbGUI.mlt_DNSBrowser,"http://docs.example/dist/EDB/Java/lib/gui/doc/DNSBrowser.html")},EdbHelpViewer.createHelpActions(table)));

		selectedDataMenu = new EdbMenu(EdbGUI.mlt_SelectedInformation,EdbGUI.MENUBAR_FONT);
		selectedDataMenu.addEdbMenuListener(this);
		selectedDataMenu.setEnabled(false);
		mainMenuBar.add(selectedDataMenu);
		setJMenuBar(mainMenuBar);
		userStateChanged();
	}
	@Override
	public void edbMenuSelected(EdbMenu menu,MenuEvent e){
		// The items are rebuilt on every opening from the current selection and disabled when no
		// valid EID is selected.
		if(menu == selectedDataMenu){
			menu.removeAll();
			boolean v = tvp.getSelectedEID().isValid();
			EdbEID eid = tvp.getSelectedEID();
			menu.add(EdbMenu.createItem_BrowseEdbAssistance(getEDB(),eid,v));
			menu.add(EdbMenu.createItem_BrowseWeb(getEDB(),eid,v));
			menu.add(EdbMenu.createItem_BrowseHistoryWeb(getEDB(),eid,v));
			menu.addSeparator();
			menu.add(createMenuItem_StartEditting(v));
			menu.add(createMenuItem_ReplicateAndEdit(v));
		}
	}
	@Override
	public void browserActionPerformNew(){
	}
	@Override
	public void browserActionPerformOpen(){
	}
	@Override
	public void browserActionPerformClose(){
		setVisible(false);
	}
	@Override
	public void browserActionPerformSave(){
		// Saving does nothing before the first query, or when the query returned no rows.
		if(ca_tuples != null && ca_tuples.size()>0) saveObject(ca_tuples,false);
	}
	@Override
	public void browserActionPerformSaveAs(){
		if(ca_tuples != null && ca_tuples.size()>0) saveObject(ca_tuples,true);
	}
	@Override
	public void browserActionPerformOutput(){
		if(ca_tuples != null && ca_tuples.size()>0) outputObject(ca_tuples,true);
	}
	public static class OpenAction extends EdbAction {
		public OpenAction(EDB ec){
			super(ec,EdbGUI.mlt_DNSBrowser);
		}
		@Override
		public void actionPerformed(ActionEvent e){
			EdbDNSBrowser.openDNSBrowser(edb,new EdbTableCondition(edb,"inethost"));
		}
	}

	protected Action openWebAction;
	@Override
	public boolean edbWindowClose(boolean force){
		setVisible(false);
		return true;
	}
	@Override
	public void processWindowEvent(WindowEvent ev){
		// Closing drops the window from the window menu. Activation after a table change forces a
		// reload, which bypasses the condition-text check.
		switch(ev.getID()){
			case WindowEvent.WINDOW_CLOSING:
				EdbMenu.removeWindow(this);
				break;
			case WindowEvent.WINDOW_ACTIVATED:
				if(table_tuples_are_changed) updateClassifyCondition(true);
				table_tuples_are_changed = false;
				break;
			default:
				break;
		}
		super.processWindowEvent(ev);
	}
	@Override
	public void cataloguePaneStartDrag(DragGestureEvent dge,EdbCataloguePane cp){
		// A single selected row is dragged through the caption pane. Several rows are dragged from
		// the catalogue pane itself as a copy.
		if(tvp.getSelectedCount() == 1) selectedEIDObject.dragGestureRecognized(dge);
		else {
			EdbGUI.clearAssistanceMessage();
			dge.getDragSource().startDrag(dge,DragSource.DefaultCopyDrop,cp,cp);
		}
	}
	@Override
	public void cataloguePaneSelectedEIDChanged(){
		// The preview is updated only for a valid EID; an invalid one just clears the caption
		// pane.
		EdbEID eid = tvp.getSelectedEID();
		if(eid.isValid()){
			selectedEIDObject.setTuple(edb.getTuple(eid));
			setTuplePane(edb.getTuple(eid));
		} else selectedEIDObject.setTuple(null);
		selectedEIDObject.show();
	}
	@Override
	public void cataloguePaneEIDSelectedAction(){
		// Does nothing when no EID listener is set. Each selected EID goes into selEID, with NULL
		// in place of any the listener rejects.
		if(eidListener == null) return;
		EdbCatalogue ca = tvp.getSelectedCatalogue(true);
		int siz = ca.size();EdbEID[] selEID = new EdbEID[siz];
		int anum = 0;EdbEID aeid = EdbEID.NULL;
		int i = 0;for(EdbEID eid : ca.eidList()){
			if(eidListener.acceptableEID(eid)){
				aeid = eid;
				selEID[i++] = eid;anum++;
			} else selEID[i++] = EdbEID.NULL;
		}
		// With one accepted EID the listener gets that EID; with more it gets selEID[0]. The
		// window is hidden either way.
		if(anum == 1){ eidListener.eidListenerSetEID(aeid); }
		else if(anum > 1){
			eidListener.eidListenerSetEID(selEID[0]);
		}
		invisible();
	}
	@Override
	public void cataloguePaneOrderChanged(boolean force){
		updateClassifyCondition(force);
	}
}
