/*
 * Shows one column of a table as a selectable tree of its values with counts, and turns the
 * selected nodes into a search condition. remakeTree asks table.classify for value-to-count maps,
 * once over the whole table (the model's countAll) and once under classifyBaseCondition (the
 * model's count). It then fills the tree with tuple nodes for columns with maplookups, year nodes
 * for DATE, DATE2 and YEAR columns, or a defined/undefined pair for other columns. Selection
 * changes notify the listener, which reads getCondition. A pasted or dropped catalogue selects
 * matching nodes through appendSelection.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDCatalogueDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDCatalogueDropTarget;
import jp.ac.ixteria.edb.gui.tree.EdbTreeModel;
import jp.ac.ixteria.edb.gui.tree.EdbTreeNode;

public class EdbColumnClassifyPane extends EdbTableClassify.ClassifyTreePane implements EdbDnDCatalogueDropTarget, MouseListener{
	static final MLText mlt_Defined = new MLText("(登録)","(defined)");
	static final MLText mlt_Undefined = new MLText("(未登録)","(undefined)");
	static final MLText mlt_TextOrUndefined = new MLText("(テキストまたは未登録)","(text or undefined)");
	/**
	 * Toggled by the Except for Selected menu item; when set, makeCondition passes the finished
	 * condition through applyLogic code 0 and the title turns red.
	 */
	boolean negate = false;
	EdbColumn ci;
	boolean isEID;

	/**
	 * Whole-table counts, keyed by value (an EID's integer, a year, or 0 for undefined); they
	 * decide which nodes exist and the year range.
	 */
	Map<Integer,Integer>m_classifyList;
	/**
	 * Counts under classifyBaseCondition, shown in labels; the same map object as m_classifyList
	 * when the base condition is null or its text is invalid at full build.
	 */
	Map<Integer,Integer>m_baseConditionedClassifyList;
	EdbColumnCondition initialColumnCondition;

    /**
     * Node for an EID value whose label is loaded lazily; the node's integer value is eid.get(),
     * so counts are looked up by EID.
     */
    class TreeTuple extends EdbTreeNode implements EdbPhantomListener,Runnable{
    	/**
    	 * Set before the child-building thread starts, so later toString calls from repaints never
    	 * start a second thread for this node.
    	 */
    	boolean childrenChecked;
		TreeTuple(EdbTreeModel tm,EdbEID eid){
			super(tm,EdbGUI.mlt_Loading,eid.get(),eid,true);//hasChildren.
		}
		/**
		 * Returns a placeholder while the object is a phantom or its mapping is loading,
		 * registering this node as listener so phantomLoaded repaints and toString runs again. A
		 * table object returns its name with no count and no gray styling.
		 */
		public String toString(){
			String str="";
			EdbEID eid=eid();
			int count=getCount();
			if(eid.isValid()){
				EdbObject obj=getEDB().getPhantom(eid,this);
				if(obj.isPhantom()){
					str="(loading...)…("+count+")";
				}else if(obj.isTable()){
					return "【"+obj.getMLName()+"】";
				}else if(obj.isTuple()){
					EdbTuple tuple=(EdbTuple)obj;
					if(tuple.maptoIsValid()&&!tuple.isMapped()){
						tuple.mapping(this);
						str="(loading)...("+count+")";
					}else{
						EdbCaption cap=null;
						// Hierarchical tables ask for caption level 3, others level 1.
						if(tuple.getTable().isHierarchical()){
							cap=tuple.getCaption(3,this);
						}else{
							cap=tuple.getCaption(1,this);
						}
						if(cap.subIsEmpty())str=new MLText(cap.getMainJapanese(),cap.getMainEnglish()).get();
						else str=new MLText(cap.getMainJapanese(),cap.getMainEnglish())+" ("+new MLText(cap.getSubJapanese(),cap.getSubEnglish())+")";
						str+="…("+count+")";
					}
					if(!childrenChecked){
						childrenChecked=true;
						new Thread(this).start();
					}	
				}
			}else if(eid.get()==0){
				str=getTreeModel().getEtceteraCaption()+"…("+count+")";
			}else{
				str=eid+"…("+count+")";
			}
			// Zero counts under the base condition are grayed with HTML rather than removed.
			if(count==0)str="<html><span style=\"color:gray;\">"+str+"</span></html>";
			return str;
		}
		/**
		 * Zero-count nodes are hidden unless the model is set to show all nodes.
		 */
		@Override public boolean doVisible(){
			if(classifyTree.getTreeModel().getShowAllNode())return true;
			return getCount()>0;
		}

	    /**
	     * Runs on its own thread; only tuples of hierarchical tables get children, and the browser
	     * lock is held while adding them and repainting, with the unlock in finally.
	     */
	    public void run(){
	    	EdbTuple tuple=getEDB().getTuple(eid());
			EdbTable mtable=tuple.getTable();
			if(mtable.isHierarchical()){
				browser.lockBrowser();
				try{
					makeChildren();
				  if(getTreeModel().getTree()!=null)
					getTreeModel().getTree().repaint();
				}finally{
					browser.unlockBrowser();
				}
			}
	    }
	    public void phantomLoaded(EdbPhantom p){
			if(getTreeModel().getTree()!=null){
				getTreeModel().getTree().repaint();
			}
	    }
		/**
		 * Looks up tuples of the same table whose PARENT is this EID, or NULL for 0; for EID 123
		 * the query is the table's XN followed by .{PARENT=\e{123}}.
		 */
		void makeChildren(){
			EDB edb=getEDB();
			EdbEID eid=eid();
			String condition;
			if(eid.get()==0){
				condition="PARENT=\\e{NULL}";
			}else{
				condition="PARENT=\\e{"+eid+"}";
			}
			EdbTuple tuple=edb.getTuple(eid);
			EdbTable mtable=tuple.getTable();
			condition=mtable.getXN()+".{"+condition+"}";
			EdbCatalogue ca=getEDB().egLook(condition);
			if(ca==null||ca.isEmpty()){
				return;
			}else{
				ca.prefetchObjects();
				for(EdbEID ceid:ca.eidList()){
					// Filters by whole-table count, so a child with zero base-conditioned count is
					// still added and doVisible decides whether it shows.
					if(getTreeModel().getCountAll(ceid.get())>0){
						add(new TreeTuple(getTreeModel(),ceid));
					}
				}
			}
			return;
		}
    }
    /**
     * Year or integer value node; value 0 is the undefined node, and for date columns non-zero
     * labels get a fiscal or civil year suffix depending on isFiscal.
     */
    class TreeInt extends EdbTreeNode{
		TreeInt(EdbTreeModel tm,int v){
			super(tm,EdbGUI.mlt_Loading,v,EdbEID.NULL,false);//hasChildren.
		}
		public String toString(){
			int value=getValue();
			String str;
			str=value==0?getTreeModel().getEtceteraCaption().get():String.valueOf(value);
			if(value!=0&&isDate){
				str+=isFiscal?new MLText("年度"," (fiscal)"):new MLText("年","");
			}
			int count=getCount();
			str+="…("+count+")";
			if(count==0)str="<html><span style=\"color:gray;\">"+str+"</span></html>";
			return str;
		}
		@Override public boolean doVisible(){
			if(classifyTree.getTreeModel().getShowAllNode())return true;
			return getCount()>0;
		}
    }
    /**
     * Value 1 labels as defined and 0 as the etcetera caption; unlike the other node types the
     * label carries no count.
     */
    class TreeText extends EdbTreeNode{
		TreeText(EdbTreeModel tm,int v){
			super(tm,EdbGUI.mlt_Loading,v,EdbEID.NULL,false);//hasChildren.
		}
		public String toString(){
			int value=getValue();
			String str;
			switch(value){
			case 0:
				str=getTreeModel().getEtceteraCaption().get();
				break;
			default:
				str=mlt_Defined.get();
			}
			return str;
		}
		@Override public boolean doVisible(){
			if(classifyTree.getTreeModel().getShowAllNode())return true;
			return getCount()>0;
		}
    }
	/**
	 * Adds the top level of a hierarchical mapping table, here always called with upper 0 so the
	 * query asks for PARENT=NULL.
	 */
	private void makeHierarchicalTop(EdbTreeNode parent,EdbTable mtable,int upper){
		String condition;
		if(upper==0){
			condition="PARENT=\\e{NULL}";
		}else{
			condition="PARENT=\\e{"+upper+"}";
		}
		condition=mtable.getXN()+".{"+condition+"}";
		EdbCatalogue ca=table.getEDB().egLook(condition);
		if(ca==null||ca.isEmpty()){
			return;
		}else{ 
			ca.prefetchObjects();
			// For organization tables the own-organization top goes first regardless of its count,
			// and the loop skips it so it is not added twice.
			if(upper==0&&mtable.isOrganization()){
				parent.add(new TreeTuple(parent.getTreeModel(),EDB.EID_MyOrganizationTop));
			}
			for(EdbEID eid:ca.eidList()){
				if(eid.equals(EDB.EID_MyOrganizationTop))continue;
				int num2=parent.getTreeModel().getCountAll(eid.get());
				if(num2==0)continue;
				parent.add(new TreeTuple(parent.getTreeModel(),eid));
			}
			return;
		}
	}
	/**
	 * Flat mapping tables list every tuple with a non-zero whole-table count.
	 */
	void makeTree(EdbTreeNode parent,EdbTable mtable){
		EdbCatalogue ca=table.getEDB().egLook(mtable.getXN());
		if(ca==null||ca.isEmpty()){
			return;
		}else{ 
			EdbEID op=table.getEDB().operator();
			// For person tables the operator goes first regardless of count; otherwise op is reset
			// so the loop's skip only removes the operator when it was already added.
			if(mtable.isPerson()&&op.isValid()){
				parent.add(new TreeTuple(parent.getTreeModel(),op));
			}else{
				op=EdbEID.NULL;
			}
			for(EdbEID eid:ca.eidList()){
				if(eid.equals(op))continue;
				int num=parent.getTreeModel().getCountAll(eid.get());
				if(num>0){
					parent.add(new TreeTuple(parent.getTreeModel(),eid));
				}
			}
			return;
		}
	}
    EdbDnDCatalogueDropListener dropListener = null;

    boolean isDate=false;
    boolean isFiscal=false;

	/**
	 * Only sets up labels and drop handling; the tree itself is built by remakeTree, and drops are
	 * refused until then.
	 */
	EdbColumnClassifyPane(EdbBrowser b,EdbTable ti,EdbTableClassify.ClassifyListener lis,EdbColumn ci,EdbColumnCondition cc){
		super(b,ti,lis,new MLText(new MLText("["),ci.getMLName(),new MLText("]")));
		this.ci=ci;
		initialColumnCondition=cc;
		pane.addMouseListener(this);
		String tn=ci.getTypeName();
		isDate="DATE".equals(tn)||"DATE2".equals(tn);
		MLText name=new MLText(new MLText("["),ci.getMLName(),new MLText("]"));
		// Each step wraps the name with one more ancestor, so column c under parent p becomes
		// [p].[c].
		for(EdbColumn cci=ci.getParent();cci!=null;cci=cci.getParent()){
			name=new MLText(new MLText("["),cci.getMLName(),new MLText("]."),name);
		}
		setText(name);
		setTitle(new MLText(name,new MLText("("),ci.getMLDescription(),new MLText(")による分類",")")));
        // Only sets the year-mode title for date columns; passing false for remake avoids building
        // a tree here.
        setFiscal(false,false);
        dropListener=new EdbDnDCatalogueDropListener(this);
        new DropTarget(pane,dropListener);
	}
	/**
	 * Does nothing for non-date columns. With remake set, clearing the tree and both maps forces
	 * remakeTree down its full-build path in the new year mode.
	 */
	private void setFiscal(boolean f,boolean remake){
	    if(!isDate)return;
	    isFiscal=f;
		setTitle(new MLText(new MLText("["),ci.getMLName(),new MLText("]("),ci.getMLDescription(),new MLText(")による分類"+(isFiscal?"(年度)":"(年)"),")"+(isFiscal?"(fiscal year)":"(civil year)"))));
		if(remake){
			classifyTree=null;
			m_classifyList=null;
			m_baseConditionedClassifyList=null;
			remakeTree();
		}
	}
	public void remakeTree(){
		// Once a tree exists only the base-conditioned counts are refreshed and nodes rearranged;
		// the node set and whole-table counts stay as built.
		if(classifyTree!=null){
			if(classifyBaseCondition!=null){
				m_baseConditionedClassifyList=table.classify(ci,classifyBaseCondition.makeEGColumnCondition(),isDate&&isFiscal?new String[]{"Mode: fiscal"}:null);
			}else{
				m_baseConditionedClassifyList=table.classify(ci,null,isDate&&isFiscal?new String[]{"Mode: fiscal"}:null);
			}
			classifyTree.getTreeModel().setCount(m_baseConditionedClassifyList);
			classifyTree.getTreeModel().rearrange();
			return;
		}
	    // The fiscal mode option is passed only for date columns in fiscal mode; otherwise null.
	    m_classifyList=table.classify(ci,null,isDate&&isFiscal?new String[]{"Mode: fiscal"}:null);
		if(classifyBaseCondition!=null&&TextUtility.textIsValid(classifyBaseCondition.makeEGColumnCondition())){
			m_baseConditionedClassifyList=table.classify(ci,classifyBaseCondition.makeEGColumnCondition(),isDate&&isFiscal?new String[]{"Mode: fiscal"}:null);
		}else{
			m_baseConditionedClassifyList=m_classifyList;
		}
	    classifyTree=new EdbTree(table.getEDB(),ci.getMLName());
		EdbTreeNode root;
	    root=classifyTree.getRootNode();
	    classifyTree.getTreeModel().setCount(m_baseConditionedClassifyList);
	    classifyTree.getTreeModel().setCountAll(m_classifyList);

	    // With fewer than 32 distinct values, or no map, zero-count nodes are shown grayed instead
	    // of hidden.
	    classifyTree.getTreeModel().setShowAllNode(m_classifyList==null||m_classifyList.size()<32);

		// Columns with maplookups get one group node per mapping table plus a trailing node for
		// EID 0; the etcetera caption depends on whether the column type is EID.
		isEID=ci.hasMaplookup();
		if(isEID){
			classifyTree.getTreeModel().setEtceteraCaption(ci.getTypeName().equals("EID")?mlt_Undefined:mlt_TextOrUndefined);
			EdbTreeNode tgroup;
			for(EdbMaplookup map:ci.maplookups()){
				EdbTable mtable=map.getMappingTable();
				root.add(tgroup=new EdbTreeNode(classifyTree.getTreeModel(),new MLText(new MLText("【"),mtable.getMLName(),new MLText("】")),mtable.eid().get(),mtable.eid(),false));
				if(mtable.isHierarchical()){
					makeHierarchicalTop(tgroup,mtable,0);
				}else{
					makeTree(tgroup,mtable);
				}
			}
			root.add(new TreeTuple(classifyTree.getTreeModel(),EdbEID.NULL));
		}else{
			classifyTree.getTreeModel().setEtceteraCaption(mlt_Undefined);
			switch(ci.getTypeName()){
			case "DATE":
			case "DATE2":
			case "YEAR":
				{
					// The range starts as 2010..2010, widens to the map's non-zero keys and stops
					// before 2030. For keys {0,2015,2018} the loop runs 2010..2018 and adds only
					// 2015 and 2018, those with non-zero whole-table counts.
					int minValue=2010;
					int maxValue=2010;
					if(m_classifyList!=null)for(int v:m_classifyList.keySet()){
						if(v==0)continue;
						if(v<minValue)minValue=v;
						if(v>maxValue)maxValue=v;
					}
					for(int v=minValue;v<=maxValue&&v<2030;v++){
						int num=classifyTree.getTreeModel().getCountAll(v);
						if(num>0)root.add(new TreeInt(classifyTree.getTreeModel(),v));
					}
				}
				// The undefined node is always appended after the years.
				root.add(new TreeInt(classifyTree.getTreeModel(),0));
				break;
			default:
						root.add(new TreeText(classifyTree.getTreeModel(),1));
						root.add(new TreeText(classifyTree.getTreeModel(),0));
			}
		}
	    // Listeners and the tree's drop target are added only on full build, since the refresh
	    // path returns earlier and reuses this tree.
	    classifyTree.addTreeSelectionListener(this);
		classifyTree.addMouseListener(this);
		classifyTree.setExpandsSelectedPaths(true);
	    setTree(classifyTree);
		classifyTree.getTreeModel().reload();
	    classifyTree.getTreeModel().rearrange();
	    new DropTarget(classifyTree,dropListener);
	}
	/**
	 * Drops are accepted only after remakeTree has built the tree.
	 */
	@Override public boolean edbDnDDropTargetIsReady(){
    	return classifyTree!=null;
    }
    @Override public void edbDnDDropTargetSelected(boolean sel){
    	if(sel){
    		pane.setBackground(EdbGUI.SELECTION_COLOR);
    	}else{
    		pane.setBackground(Color.WHITE);
    	}
    }
	private boolean getColumnValueState(){
		return getState();
	}
	private void setColumnValueState(boolean b){
		setState(b);
	}
	private void notifyClassifyStateChanged(){
		listener.classifyStateChanged(this);
	}
	private void notifyClassifyConditionChanged(){
		listener.classifyConditionChanged(this);
	}
	public void mouseClicked(MouseEvent e){}

    /**
     * Path under the last popup click, read later by the Select and Deselect actions; null when
     * the click missed every node, which disables those items.
     */
    private TreePath currentLocatedPath;
	static final String Act_Negate="jp.ac.ixteria.edb.gui.EdbColumnClassifyPane.Negate";
	static final String Act_HideClassifyPane="jp.ac.ixteria.edb.gui.EdbColumnClassifyPane.HideClassifyPane";
	static final String Act_SetFiscal="jp.ac.ixteria.edb.gui.EdbColumnClassifyPane.SetFiscal";
	static final String Act_SetCivil="jp.ac.ixteria.edb.gui.EdbColumnClassifyPane.SetCivil";
	static final String Act_PasteCatalogue="jp.ac.ixteria.edb.gui.EdbColumnClassifyPane.PasteCatalogue";

	/**
	 * Called from both mousePressed and mouseReleased because Swing may report the popup trigger
	 * on either, depending on platform.
	 */
	protected void mousePopupShow(MouseEvent e){
		if(!e.isPopupTrigger())return;
		browser.popupMake(e);
		int x=e.getX();
		int y=e.getY();
		currentLocatedPath=classifyTree.getPathForLocation(x,y);
		if(classifyTree.isPathSelected(currentLocatedPath)){
			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Deselect,this,"jp.ac.ixteria.edb.gui.EdbGUI.Deselect",currentLocatedPath!=null));
		}else{
			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Select,this,"jp.ac.ixteria.edb.gui.EdbGUI.Select",currentLocatedPath!=null));
		}
		browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_DeselectAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll",!classifyTree.isSelectionEmpty()));
		if(isDate){
			if(isFiscal)
				browser.popupAdd(new EdbMenu.Item(new MLText("年分類に変更","Use Civil Year"),this,Act_SetCivil));
			else
				browser.popupAdd(new EdbMenu.Item(new MLText("年度分類に変更","Use Fiscal Year"),this,Act_SetFiscal));
		}
		browser.popupSeparator();
		browser.popupAdd(new EdbMenu.Item(
				negate?new MLText("「選択以外」を外す","Selected"):new MLText("「選択以外」を適用","Except for Selected"),
				this,Act_Negate,
				!classifyTree.isSelectionEmpty()));
		browser.popupAdd(new EdbMenu.Item(new MLText("分類パネルを消す","Hide Classify Pane"),this,Act_HideClassifyPane,getColumnValueState()));
		browser.popupSeparator();
		browser.popupAdd(new EdbMenu.CBItem(EdbGUI.mlt_ShowAll,classifyTree.getTreeModel().getShowAllNode(),this,"jp.ac.ixteria.edb.gui.EdbGUI.ShowAll"));
		// Browse entries appear only for mapped columns when the clicked node is a TreeTuple with
		// a valid EID.
		if(isEID&&currentLocatedPath!=null){
			Object comp=((DefaultMutableTreeNode)currentLocatedPath.getLastPathComponent()).getUserObject();
			if(comp instanceof EdbTreeNode){
				EdbTreeNode tn=(EdbTreeNode)comp;
				if(comp instanceof TreeTuple){
					TreeTuple tt=(TreeTuple)comp;
					
					if(tt.eidIsValid()){
					browser.popupSeparator();
					browser.popupAdd(EdbMenu.createItem_Browse(table.getEDB(),tt,true));
					browser.popupAdd(EdbMenu.createItem_BrowseWeb(table.getEDB(),tt,true));
					}
				}
			}
		}
		browser.popupSeparator();
		browser.popupAdd(new EdbMenu.Item(new MLText("カタログをペースト","Paste Catalogue"),this,Act_PasteCatalogue,EdbClip.catalogueClip!=null));
		browser.popupShow(e);
	}
	public void actionPerformed(ActionEvent ae){
		switch(ae.getActionCommand()){
		case "jp.ac.ixteria.edb.gui.EdbGUI.Deselect":
			if(currentLocatedPath!=null)
				classifyTree.removeSelectionPath(currentLocatedPath);
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Select":
			if(currentLocatedPath!=null)
				classifyTree.addSelectionPath(currentLocatedPath);
			break;
			
		// Negation changes the condition, yet the listener is told of a state change.
		case Act_Negate:
			negate=!negate;
			setTitleFGC(negate?"red":null);
			notifyClassifyStateChanged();
			break;
		case Act_HideClassifyPane:
			setColumnValueState(false);
			notifyClassifyStateChanged();
			break;
		case Act_PasteCatalogue:
			if(EdbClip.catalogueClip!=null)
				appendSelection(EdbClip.catalogueClip);
			break;
		case Act_SetFiscal:
			setFiscal(true,true);
			break;
		case Act_SetCivil:
			setFiscal(false,true);
			break;
		// Commands not listed here, such as DeselectAll and ShowAll, go to the superclass.
		default:
			super.actionPerformed(ae);
			break;
		}
	}
	public void mousePressed(MouseEvent e){mousePopupShow(e);}
	public void mouseReleased(MouseEvent e){mousePopupShow(e);}
	public void mouseEntered(MouseEvent e){}
	public void mouseExited(MouseEvent e){}

	/**
	 * Set by appendSelection so each added path does not notify the listener; one notification
	 * follows the whole batch.
	 */
	boolean ignoreValueChanged=false;
	public void valueChanged(TreeSelectionEvent e){
		if(!ignoreValueChanged){
			e.getNewLeadSelectionPath();
			listener.classifyConditionChanged(this);
		}
	}
	/**
	 * Null until the tree is built, and makeCondition also returns null when nothing is selected.
	 */
	EdbCondition getCondition(){
		return classifyTree!=null?makeCondition():null;
	}
	EdbCondition makeCondition(){
		EdbColumnCondition cc=EdbColumnCondition.createCondition(ci);
		TreePath[] paths=classifyTree.getSelectionPaths();
		if(paths==null){
			return null;
		}
		// num counts concrete values put into cc; hasZero records that an undefined node was
		// selected.
		int num=0;
		boolean hasZero=false;
		boolean neg=negate;
		boolean isReferenced=false;
		List<Integer>yearsList=new ArrayList<Integer>();
		for(int i=0;i<paths.length;i++){
			Object comp=paths[i].getLastPathComponent();
			if(comp instanceof DefaultMutableTreeNode){
				comp=((DefaultMutableTreeNode)comp).getUserObject();
				if(comp instanceof TreeTuple){
					EdbEID eid=((TreeTuple)comp).eid();
					EdbObject obj=table.getEDB().getObject(eid);
					if(eid.equals(0))hasZero=true;
					else if(obj.isTuple()){
						cc.addValue(eid);
						num++;
					}
				}else if(comp instanceof TreeInt){
					int value=((TreeInt)comp).getValue();
					String typename=ci.getTypeName();
					if(value==0){
						hasZero=true;
					}else{
						// DATE and DATE2 years are gathered for the range merge; YEAR values go
						// into cc directly.
						if(!typename.equals("DATE")&&!typename.equals("DATE2")){
							cc.addValue(value);
						}else{
							yearsList.add(new Integer(value));
						}
						num++;
					}
				}else if(comp instanceof TreeText){
					int value=((TreeText)comp).getValue();
					switch(value){
					case 0:
						hasZero=true;
						break;
					// The defined node builds the same undefined-value condition as node 0 but
					// flips neg, the flag behind Except for Selected; selecting both nodes flips
					// it once.
					default:
						hasZero=true;
						neg=!neg;
						break;
					}
				}
			}
		}
		if(yearsList.size()>0){
			int size=yearsList.size();
			Integer[]years=yearsList.toArray(new Integer[size]);
			Arrays.sort(years);
			// merge runs of consecutive years into single date ranges
			EdbDate2 bgn=null;
			// Selected 2014, 2015 and 2017 give two ranges, start of 2014 to end of 2015 and 2017
			// to 2017, using fiscal or civil year bounds.
			for(int i=0;i<size;i++){
				int y=years[i].intValue();
				if(bgn==null)bgn=isFiscal?EdbDate2.createFiscalYear(y):EdbDate2.createCivilYear(y);
				if((i+1<size&&years[i+1]!=y+1)||i+1==size){
					EdbDate2 end=isFiscal?EdbDate2.createFiscalYear(y):EdbDate2.createCivilYear(y);
					cc.addValue(new EdbDate2(bgn.getDateFrom(),end.getDateTo()));
					bgn=null;
				}
			}
		}
		EdbCondition c=cc;
		// An ANY condition passed through logic code 0 is joined by code 2 with a NULL condition,
		// and also with cc when num is above zero; an empty cc is left out.
		if(hasZero){
			EdbColumnCondition cc1=EdbColumnCondition.createCondition(ci);
			cc1.addValueANY();
			c=EdbCondition.applyLogic(table.getEDB(),0,cc1);
			EdbColumnCondition cc2=EdbColumnCondition.createCondition(ci);
			cc2.addValueNULL();
			if(num>0)
				c=EdbCondition.applyLogic(table.getEDB(),2,c,cc2,cc);
			else
				c=EdbCondition.applyLogic(table.getEDB(),2,c,cc2);
		}
		if(neg)c=EdbCondition.applyLogic(table.getEDB(),0,c);
	    return c;
	}
    /**
     * Selects each node whose value equals an EID of the catalogue, searched from the root; EIDs
     * with no node are traced and skipped, and the listener is notified once at the end.
     */
    void appendSelection(EdbCatalogue ca){
		if(classifyTree==null)return;
		ignoreValueChanged=true;
		EdbCursor.setWaitCursor(browser);
		for(EdbEID eid:ca.idList()){
			EdbTreeNode node;
				node=classifyTree.getRootNode().findNode(eid.get());
			if(node==null){
				classifyTree.getEDB().trace("Not Found EID:"+eid);
				continue;
			}
			classifyTree.addSelectionPath(new TreePath(node.getTNPath()));
		}
		ignoreValueChanged=false;
		listener.classifyConditionChanged(this);
		EdbCursor.setNormalCursor(browser);
    }
    /**
     * The browser lock is held while the dropped catalogue's nodes are selected and released in
     * finally.
     */
    public void edbDnDDropCatalogue(EdbCatalogue ca){
		browser.lockBrowser();
		try{
			appendSelection(ca);
		}finally{
			browser.unlockBrowser();
		}
    }
}
