/*
 * Shows the tuples of one table that match a starting condition in a Swing window. The user
 * narrows the list with classify panes and a column-scoped search box, and the selected tuple
 * appears in an editor pane. openTableBrowser keeps one browser per key built from the condition
 * text, mode and EID of interest. It either builds a new browser, whose run() builds the UI on a
 * new thread, or shows the cached one again. Classify changes and column-order changes go through
 * updateClassifyCondition, which merges every active condition, builds a sort string and reloads
 * the list through egLook. When used as a seeker, the chosen EIDs go to an EdbEIDListener and the
 * window hides.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JFrame;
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
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class EdbTableBrowser extends EdbCatalogueOwner implements EdbExtDBImportable,ComponentListener,EdbTableListener{
	private static final int WIDTH=768;
	private static final int HEIGHT=512;
	/**
	 * Maps each key built in openTableBrowser to its browser, so opening the same key again reuses
	 * one window. An entry is removed only when a browser with a valid EID of interest gets a
	 * closing event.
	 */
	static private Map<String,EdbTableBrowser> conditionList=Collections.synchronizedMap(new HashMap<>());
	/**
	 * Key under which this browser sits in conditionList; it stays null until openTableBrowser
	 * sets it.
	 */
	private String myId=null;
	private EdbTableCondition tableCondition;
	/**
	 * The condition the browser was opened with; the constructor stores the same object in
	 * tableCondition. Its conditions are appended to every merged condition and become each column
	 * pane's starting base condition.
	 */
	private EdbTableCondition tableBaseCondition;
	/**
	 * cvpList holds only the column classify panes and is used to rebuild the left panel; ccList
	 * also holds the special condition items and is the list merged into queries.
	 */
	private List<EdbColumnClassifyPane> cvpList;
	private List<EdbTableClassify> ccList;
	private boolean isSeeker;
	private EdbEIDListener eidListener;
	private EdbPanel controlPanel;
	private JComboBox<ColumnSelectorObject> columnSelector;
	private EdbTextField searchText;
	private EdbLabel statusLabel;
	JSplitPane lowerSplitPane;
	private JPanel classifyPanel;
	public EdbObject getObject(){return table;}
	public EdbEID eid(){return table.eid();}
	/**
	 * These two are set only as a pair by the constructor, so eidOfInterest.isValid() alone tells
	 * whether a mode was given.
	 */
	private String modeOfInterest="";
	private EdbEID eidOfInterest=EdbEID.NULL;
	/**
	 * Set by the table listener and cleared on the next window activation, so any number of tuple
	 * changes cause a single forced reload.
	 */
	private boolean table_tuples_are_changed=false;
	@Override
	public void edbTableTupleChanged(EdbTableEvent ev){
		table_tuples_are_changed=true;
	}
	@Override
	public void browserRedraw(boolean force){
		edb.purgeObjects();
		if(tvp!=null)tvp.redraw(force);
	}
	@Override
	public void registEditorObject(EdbEditorObject eo){
		tupleEditor.registEditorObject(eo);
	}
	JMenuBar mainMenuBar=new JMenuBar();
	protected EdbMenu.EditMenu editMenu;
	protected EdbMenu tableMenu;
	protected EdbMenu dataMenu;
	protected EdbMenu viewMenu;
	protected EdbMenu classifyMenu;
	protected EdbMenu selectedDataMenu;
	EdbCatalogue ca_tuples;
	/**
	 * Retitles the window with the condition's text, or with no condition part when tcon is null,
	 * then runs the query. The result is kept in ca_tuples, which the save, save-as and output
	 * actions read.
	 */
	private EdbCatalogue makeTVPObjects(EdbTableCondition tcon,String order){
		if(tcon!=null)this.setTitle(new MLText(new MLText("テーブル:【","Table:【"),table.getMLName(),new MLText("】("+tcon.makeEGCondition()+")")).get());
		else this.setTitle(new MLText(new MLText("テーブル:【","Table:【"),table.getMLName(),new MLText("】")).get());
		ca_tuples=edb.egLook(tcon,order);
		return ca_tuples;
	}
	@Override
	public void classifyConditionChanged(EdbTableClassify classify){
		remakeClassify(classify);
		updateClassifyCondition(false);
	}
	@Override
	public void classifyStateChanged(EdbTableClassify classify){
		// cvpList is null until run() creates it, so state events that arrive earlier are ignored.
		// The left panel is rebuilt in list order from the panes whose state is on.
		if(cvpList==null)return;
		if(classifyPanel==null)classifyPanel=new JPanel(new GridLayout(0,1));
		classifyPanel.removeAll();
		for(EdbColumnClassifyPane cvp:cvpList)if(cvp.getState())classifyPanel.add(cvp.pane);
		lowerSplitPane.setLeftComponent(classifyPanel);
		remakeClassify(classify);
		updateClassifyCondition(false);
	}
	/**
	 * Each active classify except excvp gets as its base the merge of all the others, because
	 * makeAllCondition skips the pane passed to it. For example, with active panes A and B and
	 * search text "x", A's base holds B's condition, the regex for "x" and the table base
	 * conditions, but not A's own choice.
	 */
	private void remakeClassify(EdbTableClassify excvp){
		for(EdbTableClassify cvp:ccList){
			if(!cvp.getState())continue;
			if(cvp==excvp)continue;
			cvp.setClassifyBaseCondition(makeAllCondition(cvp));
		}
	}
	/**
	 * Merges conditions in a fixed order: active classifies other than excvp, then the search
	 * regex, then the base conditions. Passing null includes every active classify. Before run()
	 * fills ccList, only an empty condition on the table is returned. Each pane that is merged is
	 * also repainted.
	 */
	public EdbTableCondition makeAllCondition(EdbTableClassify excvp){
		EdbTableCondition tcon=new EdbTableCondition(table);
		if(ccList==null)return tcon;
		for(EdbTableClassify cvp:ccList){
			if(cvp==excvp)continue;
			if(!cvp.getState())continue;
			EdbCondition ccon=cvp.getCondition();
			if(ccon!=null)tcon.addCondition(ccon);
			cvp.repaintPane();
		}
		{
			// The search text becomes a regex condition on the key of the selected combo item
			// ("CAP", "ALL" or a column's XN); text that fails textIsValid adds nothing.
			String s=searchText.getText();
			if(TextUtility.textIsValid(s)){
				tcon.addCondition(EdbColumnCondition.createRegexCondition(table,((ColumnSelectorObject)columnSelector.getSelectedItem()).xn,EdbText.toRegexCaption(s)));
			}
		}
		if(tableBaseCondition!=null){
			for(EdbCondition c:tableBaseCondition.getConditionList())tcon.addCondition(c);
		}
		return tcon;
	}
	/**
	 * Text of the last merged condition that was loaded; updateClassifyCondition compares against
	 * it to skip identical reloads.
	 */
	String previousCondition="";
	@Override
	public void cataloguePaneSelectedEIDChanged(){
		// The tuple preview changes only for a valid EID; an invalid one clears the caption but
		// leaves the last previewed tuple in place.
		EdbEID eid=tvp.getSelectedEID();
		if(eid.isValid()){
			selectedEIDObject.setTuple(edb.getTuple(eid));
			setTuplePane(edb.getTuple(eid));
		}else selectedEIDObject.setTuple(null);
		selectedEIDObject.show();
		updateStatusLabel();
	}
	@Override
	public void cataloguePaneEIDSelectedAction(){
		// Rejected EIDs stay in the array as NULL so each slot keeps its position in the
		// selection. With one accepted EID that EID is sent; with several, the first accepted one
		// is sent. The window is hidden in every case, even when none were accepted.
		EdbCatalogue ca=tvp.getSelectedCatalogue(true);
		int siz=ca.size();
		EdbEID[] selEID=new EdbEID[siz];
		int anum=0;
		EdbEID aeid=EdbEID.NULL;
		int i=0;
		for(EdbEID eid:ca.eidList()){
			if(eidListener.acceptableEID(eid)){
				if(anum==0)aeid=eid;
				selEID[i++]=eid;
				anum++;
			}else{
				selEID[i++]=EdbEID.NULL;
			}
		}
		if(anum==1)eidListener.eidListenerSetEID(aeid);
		else if(anum>1)eidListener.eidListenerSetEID(aeid);
		invisible();
	}
	@Override
	public void cataloguePaneOrderChanged(boolean force){
		updateClassifyCondition(force);
	}
	@Override
	public void updateClassifyCondition(boolean force){
		// The early return compares condition text only, so a change of sort order alone reloads
		// only when force is true. The sort string walks columns in view order and maps each model
		// column through convertColumnIndexToModel. Columns with a valid name and positive order
		// add that name, negative order adds "!" plus the name, and zero order adds nothing. For
		// example, a view of year (order 1) then title (order -1) gives "year !title".
		EdbTableCondition tcon=makeAllCondition(null);
		String cons=tcon.makeEGCondition();
		if(!force && cons.equals(previousCondition))return;
		previousCondition=cons;
		String order="";
		int size=tvp.getPane().getColumnCount();
		for(int i=0;i<size;i++){
			EdbCataloguePane.ViewColumn vc=tvp.getViewColumn(tvp.getPane().convertColumnIndexToModel(i));
			if(TextUtility.textIsValid(vc.on)){
				if(vc.order>0){
					if(TextUtility.textIsValid(order))order+=" ";
					order+=vc.on;
				}else if(vc.order<0){
					if(TextUtility.textIsValid(order))order+=" ";
					order+="!"+vc.on;
				}
			}
		}
		tvp.updateCatalogue(makeTVPObjects(tcon,order));
		updateStatusLabel();
	}
	private void updateStatusLabel(){
		// Shows the table caption with the row count of the loaded catalogue, and appends the
		// selected count only when at least one row is selected.
		String text=table.makeCaption()+" : (" + tvp.getCatalogue().size() + "件)";
		int count=tvp.getSelectedCount();
		if(count>0)text+=" (選択情報: " + count + "件)";
		statusLabel.setText(text);
	}
	/**
	 * Instances come only from openTableBrowser; the constructor only stores state, and the window
	 * contents are built later in run().
	 */
	private EdbTableBrowser(EdbTableCondition tcon,String moi,EdbEID eoi){
		super(tcon.getEDB(),"");
		this.tableBaseCondition=tcon;
		this.tableCondition=tcon;
		table=tcon.getTable();
		edb=table.getEDB();
		if(TextUtility.textIsValid(moi) && eoi.isValid()){
			this.modeOfInterest=moi;
			this.eidOfInterest=eoi;
		}
	}
	EdbTuple currentTuple=null;
	JPanel selectedPanel;
	EdbCaptionPane selectedEIDObject;
	JSplitPane mainPanel;
	JPanel mainLeftPanel;
	JPanel mainRightPanel;
	public EdbTuple getTuple(){return currentTuple;}
	public void editorStateChanged(EdbEditor e){}
	void setTuplePane(EdbTuple tuple){
		// A repeat of the current tuple returns at once, and null is recorded without touching the
		// pane. While the preview is hidden only currentTuple changes, and tuplePreviewControl
		// loads it once the preview is shown. Otherwise a new editor replaces the right panel each
		// time and is given tuple.duplicate() rather than the tuple itself.
		if(currentTuple==tuple)return;
		currentTuple=tuple;
		if(tuple==null)return;
		if(!tuplePane.isVisible())return;
		tupleEditor=new EdbTupleEditor(this);
		mainRightPanel.removeAll();
		mainRightPanel.add(tuplePane=tupleEditor.getPanel(),BorderLayout.CENTER);
		selectedDataMenu.setText(new MLText(EdbGUI.mlt_SelectedInformation,new MLText("(EID="+tuple.eid()+")")));
		selectedDataMenu.setEnabled(true);
		tupleEditor.setTuple(tuple.duplicate());
		tuplePane.revalidate();
	}
	@Override
	void tuplePreviewControl(boolean v){
		tuplePane.setVisible(v);
		mainPanel.setDividerLocation(v?0.5:1.0);
		if(v && currentTuple!=null){
			tupleEditor.setTuple(currentTuple.duplicate());
			if(selectedDataMenu!=null)selectedDataMenu.setEnabled(true);
		}else{
			if(selectedDataMenu!=null)selectedDataMenu.setEnabled(false);
		}
	}
	/**
	 * Entry of the search combo box: a displayed name paired with the key passed as the column to
	 * the regex condition.
	 */
	class ColumnSelectorObject{
		String xn;
		MLText name;
		ColumnSelectorObject(MLText text,String xn){
			this.name=text;
			this.xn=xn;
		}
		ColumnSelectorObject(EdbColumn ci){
			// The name is built outward through the parents: a column c under p under g displays
			// as "[g].[p].[c]".
			name=new MLText(new MLText("["),ci.getMLName(),new MLText("]"));
			for(EdbColumn cci=ci.getParent();cci!=null;cci=cci.getParent()){
				name=new MLText(new MLText("["),cci.getMLName(),new MLText("]."),name);
			}
			xn=ci.getXN();
		}
		public String toString(){return name.get();}
	}
	/**
	 * Walks the column tree depth-first, since each EdbColumn is iterated for its children. An
	 * obsoleted column is skipped together with its whole subtree. Only the six listed type names
	 * are offered, but the children of other columns are still visited.
	 */
	private void createColomnSelector(Iterable<EdbColumn> columns){
		for(EdbColumn ci : columns){
			if(ci.isObsoleted()) continue;
			String tn=ci.getTypeName();
			for(String type:new String[]{"EID","NAME","SENTENCE","PARAGRAPH","TEXT","EXTID"}){
				if(type.equals(tn)){
					columnSelector.addItem(new ColumnSelectorObject(ci));
					break;
				}
			}
			createColomnSelector(ci);
		}
	}
	/**
	 * Each non-obsolete column in the tree gets a pane in cvpList, ccList and the menu, starting
	 * from tableCondition's condition for that column. The two branches differ only in that
	 * columns with a non-zero classify value start switched on and placed in classifyPanel.
	 */
	private void createClassifyMenu(Iterable<EdbColumn> columns){
		for(EdbColumn ci : columns){
			if(ci.isObsoleted()) continue;
			if(ci.getClassify()==0 && !ci.hasMaplookup()){
				EdbColumnClassifyPane cvp;
				cvpList.add(cvp=new EdbColumnClassifyPane(this,table,this,ci,tableCondition.getColumnCondition(ci)));
				cvp.classifyBaseCondition=tableBaseCondition;
				ccList.add(cvp);
				classifyMenu.add(cvp);
			}else{
				EdbColumnClassifyPane cvp;
				cvpList.add(cvp=new EdbColumnClassifyPane(this,table,this,ci,tableCondition.getColumnCondition(ci)));
				cvp.classifyBaseCondition=tableBaseCondition;
				ccList.add(cvp);
				classifyMenu.add(cvp);
				if(ci.getClassify()!=0){
					classifyPanel.add(cvp.pane);
					cvp.setState(true);
				}
			}
			createClassifyMenu(ci);
		}
	}
	@Override
	public void run(){
		this.setSize(EdbGUI.applySlightMagnification(WIDTH),EdbGUI.applySlightMagnification(HEIGHT));
		this.setLocation(EdbGUI.getScreenWidth()-EdbGUI.applySlightMagnification(WIDTH),0);
		this.setVisible(true);
		EdbCursor.setWaitCursor(this);
		classifyMenu=new EdbMenu(EdbGUI.mlt_Classify,EdbGUI.MENUBAR_FONT);
		ccList=new ArrayList<EdbTableClassify>();
		EdbEID op=edb.operator();
		// Operator items are skipped when the operator is the EID of interest, because items for
		// that EID are added next, and those only when it is a tuple.
		if(op.isValid() && !op.equals(eidOfInterest)){
			for(EdbTableClassify.SpecialCondition sc:EdbTableClassify.makeSpecialMenuItems(table,this,op,"")){
				ccList.add(sc);
				classifyMenu.add(sc);
			}
			classifyMenu.addSeparator();
		}
		if(eidOfInterest.isValid()){
			EdbObject obj=edb.getObject(eidOfInterest);
			if(obj.isTuple()){
				for(EdbTableClassify.SpecialCondition sc:EdbTableClassify.makeSpecialMenuItems(table,this,eidOfInterest,modeOfInterest)){
					ccList.add(sc);
					classifyMenu.add(sc);
				}
				classifyMenu.addSeparator();
			}
		}
		// The pane starts with an empty catalogue; the end of run() fills it with the query
		// result.
		tvp=new EdbCataloguePane(this,this,table,new EdbCatalogue(edb));
		viewMenu=new EdbMenu(EdbGUI.mlt_View,EdbGUI.MENUBAR_FONT);
		viewMenu.add(cbmi_ViewSelected=new EdbMenu.CBItem(EdbGUI.mlt_ViewSelected,false));
			cbmi_ViewSelected.addItemListener(this);
		viewMenu.addSeparator();
		for(EdbCataloguePane.ViewColumn vc:tvp.getViewColumns())viewMenu.add(vc);
		viewMenu.addSeparator();
		viewMenu.add(new EdbMenu.Item(EdbGUI.mlt_Reset,this,EdbGUI.class.getName()+".Reset"));
		controlPanel=new EdbPanel();
		columnSelector=new JComboBox<ColumnSelectorObject>();
		columnSelector.addItem(new ColumnSelectorObject(new MLText("見出し語","Caption"),"CAP"));
		columnSelector.addItem(new ColumnSelectorObject(new MLText("全文","Full Text"),"ALL"));
		createColomnSelector(table);
		// The drop-down shows at most 16 rows; the count includes the two fixed entries added
		// above.
		int rows=columnSelector.getItemCount();
		if(rows>=16)rows=16;
		columnSelector.setMaximumRowCount(rows);
		columnSelector.setFont(EdbGUI.MENU_FONT);
		controlPanel.add(0,0,new EdbLabel(new MLText("検索:","Find:"),EdbGUI.MENU_FONT));
		controlPanel.add(0,1,columnSelector);
			columnSelector.addActionListener(this);
			// The combo box and the search field fire the same command, so a change in either
			// reaches the same handler.
			columnSelector.setActionCommand(EdbCatalogueOwner.class.getName()+".UpdateClassifyCondition");
		controlPanel.add(0,2,searchText=new EdbTextField(20));
		controlPanel.add(0,3,new EdbLabel(" ",EdbGUI.MENU_FONT));
		controlPanel.add(0,4,statusLabel=new EdbLabel(table.makeCaption(),EdbGUI.MENU_FONT));
		controlPanel.add(0,5,1.0,new EdbLabel(EdbGUI.MENU_FONT));
			searchText.setFont(EdbGUI.MENU_FONT);
			searchText.addActionListener(this);
			searchText.setActionCommand(EdbCatalogueOwner.class.getName()+".UpdateClassifyCondition");
		selectedEIDObject=new EdbCaptionPane(this,(EdbTuple)null);
			selectedEIDObject.setSmall(true);
			selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
			selectedEIDObject.setToolTipText("(選択)");
			selectedEIDObject.setEditable(false);
			selectedEIDObject.setVisible(true);
		classifyPanel=new JPanel(new GridLayout(0,1));
			classifyPanel.setOpaque(false);
		cvpList=new ArrayList<>();
		createClassifyMenu(table);
		tvpScrollPane=new EdbScrollPane(tvp.getPane());
		lowerSplitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,classifyPanel,tvpScrollPane);
			lowerSplitPane.setOpaque(false);
			lowerSplitPane.setDividerLocation(EdbGUI.applySlightMagnification(153));
		mainLeftPanel=new JPanel(new BorderLayout());
			mainLeftPanel.setOpaque(false);
			mainLeftPanel.add(controlPanel,BorderLayout.NORTH);
			mainLeftPanel.add(lowerSplitPane,BorderLayout.CENTER);
				selectedPanel=new JPanel(new GridLayout(1,1));
					selectedPanel.setOpaque(false);
					selectedPanel.add(selectedEIDObject.getPanel());
			mainLeftPanel.add(selectedPanel,BorderLayout.SOUTH);
		mainRightPanel=new JPanel(new BorderLayout());
			mainRightPanel.add(makeTuplePane(),BorderLayout.CENTER);
		mainPanel=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,mainLeftPanel,mainRightPanel);
			mainPanel.setOpaque(false);
		getContentPane().add(mainPanel);
		getContentPane().setBackground(null);
			mainPanel.revalidate();
		getContentPane().revalidate();
		// The divider starts at full width, and tuplePreviewControl(false) then hides the preview;
		// componentResized keeps the divider at the edge while the preview stays hidden.
		mainPanel.setDividerLocation(EdbGUI.applySlightMagnification(WIDTH));
		mainPanel.addComponentListener(this);
		tuplePreviewControl(false);
		this.setBackground(Color.WHITE);
		makeMenus();
		EdbCursor.setNormalCursor(this);
		EdbMenu.addWindow(this);
		this.setVisible(true);
			table.addTableListener(this);
		// A browser with an EID of interest is disposed on close; these are also the only browsers
		// whose key is dropped from conditionList when closing.
		if(eidOfInterest.isValid())setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// The first load uses tableCondition as given, with no sort order and no merging;
		// previousCondition is still empty at this point.
		tvp.updateCatalogue(makeTVPObjects(tableCondition,""));
		updateStatusLabel();
	}
	@Override
	public void componentHidden(ComponentEvent ce){
	}
	@Override
	public void componentShown(ComponentEvent ce){
	}
	@Override
	public void componentResized(ComponentEvent ce){
		Component co=ce.getComponent();
		// Only mainPanel is registered for these events; while no preview pane exists or it is
		// hidden, every resize puts the divider back at the right edge.
		if(co!=mainPanel)return;
		if(tuplePane==null || !tuplePane.isVisible())mainPanel.setDividerLocation(1.0);
	}
	@Override
	public void componentMoved(ComponentEvent ce){
	}
	private void invisible(){this.setVisible(false);}
	@Override
	public boolean isEIDChooser(){return isSeeker && eidListener!=null;}
	/**
	 * A new browser's run() executes on its own thread, so the returned object may not have its
	 * window contents yet. A reused browser is registered as a window again and shown.
	 */
	static public EdbTableBrowser openTableBrowser(EDB edb,EdbTableCondition tcon,String moi,EdbEID eoi){
		tcon.getTable();
		tcon.getTable().getXN();
		// one browser per condition, mode and EID of interest
		String id=tcon.makeEGCondition()+":"+moi+":"+eoi;
		EdbTableBrowser tb=conditionList.get(id);
		if(tb==null){
			tb=new EdbTableBrowser(tcon,moi,eoi);
			tb.myId=id;
			conditionList.put(id,tb);
			new Thread(tb).start();
		}else{
			EdbMenu.addWindow(tb);
			tb.setVisible(true);
		}
		return tb;
	}
	static public EdbTableBrowser openTableBrowser(EDB edb,EdbTableCondition tcon){
		return openTableBrowser(edb,tcon,"",EdbEID.NULL);
	}
	static public EdbTableBrowser openTableBrowser(EDB edb,String xn){
		return openTableBrowser(edb,new EdbTableCondition(edb,xn),"",EdbEID.NULL);
	}
	/**
	 * The flag and listener are set after lookup, so a cached browser that was opened plainly
	 * becomes a seeker, and a reused seeker gets the new listener.
	 */
	static public EdbTableBrowser createSeeker(EDB edb,EdbEIDListener listener,EdbTableCondition tcon,String moi,EdbEID eoi){
		EdbTableBrowser tb=openTableBrowser(edb,tcon,moi,eoi);
		if(tb==null)return null;
		tb.isSeeker=true;
		tb.eidListener=listener;
		return tb;
	}
	static public EdbTableBrowser createSeeker(EDB edb,EdbEIDListener listener,EdbTableCondition tcon){
		return createSeeker(edb,listener,tcon,"",EdbEID.NULL);
	}
	/**
	 * Builds the menu bar in display order; the selected-data menu starts disabled until
	 * setTuplePane or tuplePreviewControl enables it.
	 */
	public void makeMenus(){
		mainMenuBar.setFont(EdbGUI.MENU_FONT);
		mainMenuBar.add(tableMenu=makeMainMenu(new MLText(new MLText("【"),table.getMLName(),new MLText("】"))));
		tableMenu.addEdbMenuListener(this);
		mainMenuBar.add(dataMenu=createDataMenu());
		mainMenuBar.add(editMenu=new EdbMenu.EditMenu(EdbGUI.mlt_Edit,null,null,this));
		mainMenuBar.add(classifyMenu);
		mainMenuBar.add(viewMenu);
		mainMenuBar.add(new EdbMenu.TableMenu(edb));
		if(edb.operator().isValid())mainMenuBar.add(new EdbMenu.PersonMenu(edb,edb.operator()));
		mainMenuBar.add(new EdbMenu.WindowMenu(edb));
		mainMenuBar.add(new EdbMenu.HelpMenu(edb,new EdbAction[]{new EdbHelpViewer.Action(edb,EdbGUI.mlt_TableBrowser,"http://cms.example/dist/EDB/Java/lib/gui/doc/TableBrowser.html")},EdbHelpViewer.createHelpActions(table)));
		selectedDataMenu=new EdbMenu(EdbGUI.mlt_SelectedInformation,EdbGUI.MENUBAR_FONT);
		selectedDataMenu.addEdbMenuListener(this);
			selectedDataMenu.setEnabled(false);
		mainMenuBar.add(selectedDataMenu);
		setJMenuBar(mainMenuBar);
		userStateChanged();
	}
	@Override
	public void edbMenuSelected(EdbMenu menu,MenuEvent e){
		// Items are rebuilt each time a menu opens. Record items are enabled only for a valid
		// selected EID, and the re-import items only when the table holds articles and the editor
		// is editing an article.
		if(menu==tableMenu){
			makeMainMenuItem(menu,new EdbMenu.Item[]{
				EdbMenu.createItem_BrowseWeb(getEDB(),table,true),
			},null);
		}else if(menu==selectedDataMenu){
				menu.removeAll();
				boolean v=tvp.getSelectedEID().isValid();
				EdbEID eid=tvp.getSelectedEID();
				menu.add(EdbMenu.createItem_BrowseWeb(getEDB(),eid,v));
				menu.add(EdbMenu.createItem_BrowseHistoryWeb(getEDB(),eid,v));
				menu.addSeparator();
				menu.add(createMenuItem_StartEditting(v));
				menu.add(createMenuItem_ReplicateAndEdit(v));
				if(table.isArticle()){
					boolean active=tupleEditor.isEditting() && tupleEditor.getTuple().isArticle();
					menu.addSeparator();
					menu.add(new EdbMenu.Item(EdbGUI.mlt_ReImportPubMed,this,EdbGUI.class.getName()+".ReImportPubMed",active));
					menu.add(new EdbMenu.Item(EdbGUI.mlt_ReImportCiNii_CRID,this,EdbGUI.class.getName()+".ReImportCiNii_CRID",active));
					menu.add(new EdbMenu.Item(EdbGUI.mlt_ReImportCiNii_NAID,this,EdbGUI.class.getName()+".ReImportCiNii_NAID",active));
				}
		}
	}
	@Override
	public void actionPerformed(ActionEvent ae){
		// The cases are literal strings equal to EdbGUI.class.getName() plus a suffix, which match
		// the commands set in this file. UpdateClassifyCondition uses EdbCatalogueOwner's name, so
		// it falls to the default branch.
		switch(ae.getActionCommand()){
		case "jp.ac.ixteria.edb.gui.EdbGUI.Reset":
			tvp.clearColumnViewStatus();
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ImportPubMed":
			EdbExtDBImporter.importFromPubMed(getBrowser(),edb,new EdbExtDB_PubMed(edb));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_CRID":
			EdbExtDBImporter.importFromCiNii(getBrowser(),edb,new EdbExtDB_CiNii(edb,true));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_NAID":
			EdbExtDBImporter.importFromCiNii(getBrowser(),edb,new EdbExtDB_CiNii(edb,false));
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportPubMed":
			{
				EdbTuple tuple=tupleEditor.getTuple();
				// The identifier is read from the article in the editor and passed as text; the
				// CiNii cases pass a CRID or NAID through the same naid parameter.
				if(tuple.isArticle())reimportFromPubMed(new EdbExtDB_PubMed(edb),EdbExtDBImporter.idText(((EdbArticle)tuple).getPMID()));
			}break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_CRID":
			{
				EdbTuple tuple=tupleEditor.getTuple();
				if(tuple.isArticle())reimportFromCiNii(new EdbExtDB_CiNii(edb,true),EdbExtDBImporter.idText(((EdbArticle)tuple).getCRID()));
			}break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.ReImportCiNii_NAID":
			{
				EdbTuple tuple=tupleEditor.getTuple();
				if(tuple.isArticle())reimportFromCiNii(new EdbExtDB_CiNii(edb,false),EdbExtDBImporter.idText(((EdbArticle)tuple).getNAID()));
			}break;
		default:
			super.actionPerformed(ae);
			break;
		}
	}
	@Override
	public void reimportFromPubMed(EdbExtDB_PubMed pubmed,String pmid){
		EdbTuple tuple=tupleEditor.getTuple();
		if(tuple!=null && tuple.isArticle() && tupleEditor.isEditting()){
			EdbArticle newTuple=EdbExtDBImporter.importArticleFromPubMed(getBrowser(),edb,pubmed,pmid);
			if(newTuple!=null)tupleEditor.importTuple(newTuple);
		}
	}
	@Override
	public void reimportFromCiNii(EdbExtDB_CiNii cinii,String naid){
		EdbTuple tuple=tupleEditor.getTuple();
		if(tuple!=null && tuple.isArticle() && tupleEditor.isEditting()){
			EdbArticle newTuple=EdbExtDBImporter.importArticleFromCiNii(getBrowser(),edb,cinii,naid);
			if(newTuple!=null)tupleEditor.importTuple(newTuple);
		}
	}
	@Override
	public void browserActionPerformNew(){}
	@Override
	public void browserActionPerformOpen(){}
	@Override
	public void browserActionPerformClose(){
		// Only hides the window, so the conditionList entry stays and the same key shows this
		// window again.
		setVisible(false);
	}
	@Override
	public void browserActionPerformSave(){
		// Saving and output act on the last query result and only when it holds at least one
		// tuple.
		if(ca_tuples!=null && ca_tuples.size()>0)saveObject(ca_tuples,false);
	}
	@Override
	public void browserActionPerformSaveAs(){
		if(ca_tuples!=null && ca_tuples.size()>0)saveObject(ca_tuples,true);
	}
	@Override
	public void browserActionPerformOutput(){
		if(ca_tuples!=null && ca_tuples.size()>0)outputObject(ca_tuples,true);
	}
	/**
	 * Opens a seeker for the stored condition when a listener is set, and otherwise a plain
	 * browser for that condition.
	 */
	static public class TableBrowseAction extends EdbAction{
		EdbEIDListener listener;
		EdbTableCondition tableCondition;
		public TableBrowseAction(EDB ec,MLText text,EdbTableCondition tcon){
			super(ec,text);
			tableCondition=tcon;
		}
		public TableBrowseAction(EDB ec,MLText text,String xn){
			super(ec,text);
			tableCondition=new EdbTableCondition(edb,xn);
		}
		@Override
		public void actionPerformed(ActionEvent e){
			if(this.listener!=null)EdbTableBrowser.createSeeker(edb,listener,tableCondition);
			else EdbTableBrowser.openTableBrowser(edb,tableCondition);
		}
	}
	@Override
	public boolean edbWindowClose(boolean force){
		setVisible(false);
		return true;
	}
	@Override
	public void processWindowEvent(WindowEvent ev){
		// The closing branch runs before super, and an activation with pending tuple changes
		// forces one reload and then clears the flag.
		switch(ev.getID()){
		case WindowEvent.WINDOW_CLOSING:
			// Removing the key here makes the next open of the same key build a new browser. A
			// browser that is only hidden on close keeps its key, so it is reused.
			if(eidOfInterest.isValid() && TextUtility.textIsValid(myId))conditionList.remove(myId);
			EdbMenu.removeWindow(this);
			break;
		case WindowEvent.WINDOW_ACTIVATED:
			if(table_tuples_are_changed)updateClassifyCondition(true);
			table_tuples_are_changed=false;
			break;
		}
		super.processWindowEvent(ev);
	}
	@Override
	public void cataloguePaneStartDrag(DragGestureEvent dge,EdbCataloguePane cp){
		// A single selection is dragged through the caption pane. Otherwise the catalogue pane
		// acts as both transferable and listener for a copy drag, after the assistance message is
		// cleared.
		if(tvp.getSelectedCount()==1)selectedEIDObject.dragGestureRecognized(dge);
		else{
			EdbGUI.clearAssistanceMessage();
			dge.getDragSource().startDrag(dge,DragSource.DefaultCopyDrop,cp,cp);
		}
	}
}
