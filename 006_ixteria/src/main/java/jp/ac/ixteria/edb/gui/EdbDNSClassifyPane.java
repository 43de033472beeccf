/*
 * Shows a column of a table as a selectable classification tree and turns the selected tree nodes
 * into a search condition. remakeTree builds one of two trees from the column named by ci. For
 * "@.domain" it builds a domain hierarchy from the inetdomain table whose children load lazily in
 * background threads. For "@.address" it builds a flat list of inetnetwork networks with masks of
 * 24 or more, plus one etcetera node. Per-value counts from table.classify decide labels, colours
 * and visibility. Every selection change notifies the listener, which can then call getCondition;
 * popup menus are shown through the browser.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.SwingUtilities;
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
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.tree.EdbTreeModel;
import jp.ac.ixteria.edb.gui.tree.EdbTreeNode;
import jp.ac.ixteria.edb.tuple.EdbInetdomain;
import jp.ac.ixteria.edb.tuple.EdbInetnetwork;

/**
 * EDB gadgets for DNS hierarchical structure - class definition
 */
public class EdbDNSClassifyPane extends EdbTableClassify.ClassifyTreePane implements MouseListener
{
    /**
     * Column being classified; its XN picks the tree remakeTree builds and the condition type
     * makeCondition creates.
     */
    EdbColumn ci;
    //m_classifyList --- 実テーブルにおける分類リスト
    Map<Integer,Integer> m_classifyList;
    //m_baseConditionedClassifyList --- 基本条件適用下のテーブルにおける分類リスト
    Map<Integer,Integer> m_baseConditionedClassifyList;
    //------------------------------------------------------------------------------------------------
    class DNSTreeTuple extends EdbTreeNode implements EdbPhantomListener,Runnable
    {
	/**
         * whether loading of children has been started
         */
	boolean childrenChecked;
	/**
	 * The label starts as the loading text and the node value is the eid's number.
	 */
	DNSTreeTuple(EdbTreeModel treeModel,EdbEID eid)
	{
	    super(treeModel,EdbGUI.mlt_Loading,eid.get(),eid,true);
	}
	/**
         * string expression (override)
         * @return string expression
         */
	@Override
	public String toString()
	{
	    String str="";
	    EdbEID eid=eid();
            int count=getCount();
	    // Invalid eids are labelled from the etcetera caption when equal to 0, otherwise with the
	    // raw eid.
	    if(eid.isValid())
            {
		// Passing this node as listener means phantomLoaded fires when the object arrives, and the
		// repaint it triggers calls toString again.
		EdbObject obj=getEDB().getPhantom(eid,this);
                if(obj.isPhantom())
                    str="(loading...)…("+count+")";
		else
                {
		    EdbTuple tuple=(EdbTuple)obj;
                    // A tuple whose mapto is valid but not yet mapped starts mapping with this
                    // node as listener and shows a loading label meanwhile.
                    if(tuple.maptoIsValid()&&!tuple.isMapped())
                    {
			tuple.mapping(this);
			str="(loading)...("+count+")";
                    }
                    else
                    {
			EdbCaption cap=null;
			// Hierarchical tables use caption level 3, others level 1; for domain tuples the inet
			// name replaces the main caption, while the sub caption is still appended.
			if(tuple.getTable().isHierarchical())
                            cap=tuple.getCaption(3,this);
                        else
                            cap=tuple.getCaption(1,this);
                        if(tuple instanceof EdbInetdomain)
                            str=((EdbInetdomain)tuple).getInetName();
                        else
                            str=cap.getMain();
                        str="<b>"+str+"</b>";
                        if(cap.subIsEmpty())
                            str+="…("+count+")";
                        else
                            str+=" ("+cap.getSub()+")…("+count+")";
                    }
                    // Runs once the object is no longer a phantom, even while mapping is pending;
                    // the flag makes sure each node starts just one loader thread, the first time
                    // it is rendered.
                    if(!childrenChecked)
                    {
			childrenChecked=true;
			(new Thread(this)).start();
                    }
                }
            }
	    else
            if(eid.equals(0))
                str=getTreeModel().getEtceteraCaption()+"…("+count+")";
	    else
                str=eid+"…("+count+")";
	    // Zero-count nodes are drawn gray; e.g. count 5 gives a black "<b>name</b>…(5)" wrapped in
	    // html.
	    if(count==0)
                str="<span style=\"color:gray\">"+str+"</span>";
	    else
                str="<span style=\"color:black\">"+str+"</span>";
	    return "<html>"+str+"</html>";
        }
	/**
         * (Runnable).run override
         */
	@Override
        public void run()
	{
	    // Runs on the thread started by toString, so the catalogue query in makeChildren stays off
	    // the Swing event thread.
	    makeChildren();
	    if(getTreeModel().getTree()!=null)
                getTreeModel().getTree().repaint();
        }
        //phantomLoaded override
        @Override
        public void phantomLoaded(EdbPhantom phantom)
	{
	    // Repainting makes the renderer rebuild labels now that the phantom or mapping has loaded.
	    if(getTreeModel().getTree()!=null)
                getTreeModel().getTree().repaint();
        }
	/**
         * 表示するかどうかのチェック (override)
         * @return 表示するか
         */
	@Override
	public boolean doVisible()
	{
	    // Show-all overrides everything; nodes at depth 2 or less always stay visible, deeper ones
	    // only when their count is above zero.
	    if(classifyTree.getTreeModel().getShowAllNode())
                return true;
	    if(getDepth()<=2)
                return true;
	    return getCount()>0;
        }
	void makeChildren()
	{
            EDB edb=getEDB();
            EdbEID eid=eid();
	    // Builds an EG query for tuples whose PARENT is this node, e.g. eid 123 gives
	    // "<XN>.{PARENT=\e{123}}" with the XN of the node's own table.
	    String condition=(eid.equals(0))?"PARENT=\\e{NULL}":"PARENT=\\e{"+eid+"}";
            EdbTuple tuple=edb.getTuple(eid);
            EdbTable mtable=tuple.getTable();
            condition=mtable.getXN()+".{"+condition+"}";
   	    EdbCatalogue ca=edb.egLook(condition);
	    // No children found means the node simply keeps none; nothing is added.
	    if(ca==null||ca.isEmpty()) return;
            ca.prefetchObjects();
            // The query result is captured in a final local so the event-thread task can read it;
            // nodes are added there because Swing tree models must be changed on the event
            // dispatch thread.
            final EdbCatalogue list=ca;
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    for(EdbEID e:list.eidList())
                        add(new DNSTreeTuple(getTreeModel(),e));
                }
            });
        }
    }
    //------------------------------------------------------------------------------------------------
    class CIDRTreeTuple extends EdbTreeNode implements EdbPhantomListener
    {
	/**
         * network address in CIDR notation
         */
	String cidr;
	CIDRTreeTuple(EdbTreeModel treeModel,int value,EdbEID eid,String address)
	{
	    super(treeModel,EdbGUI.mlt_Loading,eid.get(),eid,true);
            // Replaces the eid number given to the superclass with the packed /24 prefix computed
            // in makeCIDRTree.
            setValue(value);
	    cidr=address;
	}
	/**
         * string expression (override)
         * @return string expression
         */
	@Override
	public String toString()
	{
	    String str="";
	    EdbEID eid=eid();
            int count=getCount();
	    // Same labelling as DNSTreeTuple.toString, but without starting any child loading, so
	    // network nodes stay leaves.
	    if(eid.isValid())
            {
		EdbObject obj=getEDB().getPhantom(eid,this);
                if(obj.isPhantom())
                    str="(loading...)…("+count+")";
		else
                {
		    EdbTuple tuple=(EdbTuple)obj;
                    if(tuple.maptoIsValid()&&!tuple.isMapped())
                    {
			tuple.mapping(this);
			str="(loading)...("+count+")";
                    }
                    else
                    {
			EdbCaption cap=null;
			if(tuple.getTable().isHierarchical())
                            cap=tuple.getCaption(3,this);
                        else
                            cap=tuple.getCaption(1,this);
                        if(tuple instanceof EdbInetdomain)
                            str=((EdbInetdomain)tuple).getInetName();
                        else
                            str=cap.getMain();
                        str="<b>"+str+"</b>";
                        if(cap.subIsEmpty())
                            str+="…("+count+")";
                        else
                            str+=" ("+cap.getSub()+")…("+count+")";
                    }
                }
            }
	    else
            if(eid.equals(0))
                str=getTreeModel().getEtceteraCaption()+"…("+count+")";
	    else
                str=eid+"…("+count+")";
	    if(count==0)
                str="<span style=\"color:gray\">"+str+"</span>";
	    else
                str="<span style=\"color:black\">"+str+"</span>";
	    return "<html>"+str+"</html>";
        }
	/**
         * 表示するかどうかのチェック (override)
         * @return 表示するか
         */
	@Override
	public boolean doVisible()
	{
	    // Unlike domain nodes there is no depth exemption: any network with count 0 is hidden
	    // unless show-all is on.
	    if(classifyTree.getTreeModel().getShowAllNode()) return true;
	    return getCount()>0;
        }
        //phantomLoaded override
        @Override
        public void phantomLoaded(EdbPhantom phantom)
	{
	    if(getTreeModel().getTree()!=null)
                getTreeModel().getTree().repaint();
        }
	/**
         * regex matching addresses in the same 24bits network
         * @return regex built from the first three octets, or empty string
         */
	public String getCIDRRegex()
	{
	    int idx=cidr.indexOf("/");
	    if(idx<0) return "";
	    String addr=cidr.substring(0,idx);
	    if(!TextUtility.textIsValid(addr))
                return "";
	    String [] octs=addr.split("\\.");
	    if(octs.length>=3)
		return "^"+octs[0]+"\\\\\\\\."+octs[1]+"\\\\\\\\."+octs[2]+"\\\\\\\\.[0-9]*";
	    return "";
        }
    }
    //------------------------------------------------------------------------------------------------
    void makeDNSTree(EdbTreeNode parent,EdbTable mtable,int upper)
    {
	// upper 0 selects top-level tuples with NULL parent; it is called with 0 only, and deeper
	// levels come from DNSTreeTuple.makeChildren.
	String condition=(upper==0)?"PARENT=\\e{NULL}":"PARENT=\\e{"+upper+"}";
        condition=mtable.getXN()+".{"+condition+"}";
   	EdbCatalogue ca=table.getEDB().egLook(condition);
	if(ca==null||ca.isEmpty()) return;
        // Objects are prefetched in one batch before the nodes are created and rendered.
        ca.prefetchObjects();
	for(EdbEID e:ca.eidList())
        {
	    parent.add(new DNSTreeTuple(parent.getTreeModel(),e));
        }
    }
    //------------------------------------------------------------------------------------------------
    void makeCIDRTree(EdbTreeNode parent,EdbTable mtable)
    {
   	// Looks up every tuple of the network table, with no condition.
   	EdbCatalogue ca=table.getEDB().egLook(mtable.getXN());
	if(ca==null||ca.isEmpty()) return;
        ca.prefetchObjects();
	for(EdbEID eid:ca.eidList())
        {
	    EdbTuple tuple=table.getEDB().getTuple(eid);
            // Tuples that are not networks, and networks with masks under 24, get no node.
            if(!(tuple instanceof EdbInetnetwork)) continue;
            EdbInetnetwork net=(EdbInetnetwork)tuple;
            if(net.getMask()<24) continue;
            String addr=net.getAddress();
            String [] octs=addr.split("\\.");
            int cidr24=
                (TextUtility.textToInteger(octs[0])<<16)+
                (TextUtility.textToInteger(octs[1])<<8)+
                (TextUtility.textToInteger(octs[2]));
	    // The node's cidr string is the tuple's primary text of "@.address"; it is later used by
	    // getCIDRRegex and the popup help entries.
	    parent.add(new CIDRTreeTuple(parent.getTreeModel(),cidr24,eid,net.getPrimaryText("@.address")));
        }
    }
    //------------------------------------------------------------------------------------------------
    EdbDNSClassifyPane(EdbBrowser browser,EdbTable table,EdbTableClassify.ClassifyListener listener,EdbColumn ci,MLText text)
    {
	super(browser,table,listener,text);
	this.ci=ci;
        // Listening on the pane as well as on the tree lets the popup open anywhere in the pane.
        pane.addMouseListener(this);
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void remakeTree()
    {
	// Once the tree exists, only the base-conditioned counts are refreshed and the nodes
	// rearranged; the tree and m_classifyList are kept.
	if(classifyTree!=null)
        {
            if(classifyBaseCondition!=null&&TextUtility.textIsValid(classifyBaseCondition.makeEGColumnCondition()))
                m_baseConditionedClassifyList=table.classify(ci,classifyBaseCondition.makeEGColumnCondition());
            else
                m_baseConditionedClassifyList=m_classifyList;
   	    classifyTree.getTreeModel().setCount(m_baseConditionedClassifyList);
            classifyTree.getTreeModel().rearrange();
            return;
        }
	// First build: full counts come first, then base-conditioned counts when a valid base
	// condition exists.
	m_classifyList=table.classify(ci);
	if(classifyBaseCondition!=null&&TextUtility.textIsValid(classifyBaseCondition.makeEGColumnCondition()))
            m_baseConditionedClassifyList=table.classify(ci,classifyBaseCondition.makeEGColumnCondition());
        else
            m_baseConditionedClassifyList=m_classifyList;
	//ツリー
	classifyTree=new EdbTree(table.getEDB(),ci.getMLName());
	EdbTreeNode root=classifyTree.getRootNode();
   	// The visible counts come from the base-conditioned map, while setCountAll receives the
   	// unconditioned map.
   	classifyTree.getTreeModel().setCount(m_baseConditionedClassifyList);
   	classifyTree.getTreeModel().setCountAll(m_classifyList);
        // Columns other than "@.domain" or "@.address" leave the root empty.
        if(ci.equalsXN("@.domain"))
        {
            classifyTree.getTreeModel().setEtceteraCaption(EdbColumnClassifyPane.mlt_Undefined);
            EdbTable mtable=table.getEDB().getTable("inetdomain");
            makeDNSTree(root,mtable,0);
        }
        else
        if(ci.equalsXN("@.address"))
        {
            classifyTree.getTreeModel().setEtceteraCaption(new MLText("(別名を登録)","(using canonical name)"));
            EdbTable mtable=table.getEDB().getTable("inetnetwork");
            makeCIDRTree(root,mtable);
            // Adds the etcetera node with value 0, EdbEID.NULL and false for the last argument,
            // after the network nodes.
            root.add(new EdbTreeNode(classifyTree.getTreeModel(),null,0,EdbEID.NULL,false));
        }
	// Selection and mouse listeners are registered only once, here on first build.
	classifyTree.addTreeSelectionListener(this);
	classifyTree.addMouseListener(this);
        classifyTree.setExpandsSelectedPaths(true);
	setTree(classifyTree);
        classifyTree.setVisible(true);
	classifyTree.getTreeModel().reload();
	// Show-all is reset to off after reload, so rearrange applies the count-based visibility
	// rules.
	classifyTree.getTreeModel().setShowAllNode(false);
   	classifyTree.getTreeModel().rearrange();
    }
    //------------------------------------------------------------------------------------------------
    private boolean getColumnValueState()
    {
	return getState();
    }
    private void setColumnValueState(boolean state)
    {
	setState(state);
    }
    private void notifyClassifyStateChanged()
    {
	listener.classifyStateChanged(this);
    }
    private void notifyClassifyConditionChanged()
    {
	listener.classifyConditionChanged(this);
    }
    //------------------------------------------------------------------------------------------------
    private TreePath currentLocatedPath;
    //------------------------------------------------------------------------------------------------
    //mouseClicked override
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }
    protected void mousePopupShow(MouseEvent e)
    {
        // Called from both press and release because the platform decides which one is the popup
        // trigger; other events are ignored.
        if(!e.isPopupTrigger()) return;
	browser.popupMake(e);
        currentLocatedPath=classifyTree.getPathForLocation(e.getX(),e.getY());
        // Offers Deselect on an already selected row, otherwise Select; both are disabled when no
        // row is under the pointer.
        if(classifyTree.isPathSelected(currentLocatedPath))
            browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Deselect,this,"jp.ac.ixteria.edb.gui.EdbGUI.Deselect",currentLocatedPath!=null));
	else
            browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Select,this,"jp.ac.ixteria.edb.gui.EdbGUI.Select",currentLocatedPath!=null));
	browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_DeselectAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll",!classifyTree.isSelectionEmpty()));
	browser.popupSeparator();
	browser.popupAdd(new EdbMenu.CBItem(EdbGUI.mlt_ShowAll,classifyTree.getTreeModel().getShowAllNode(),this,"jp.ac.ixteria.edb.gui.EdbGUI.ShowAll"));
        // Browse and help entries are added only for domain or network nodes with a valid eid.
        if(currentLocatedPath!=null)
        {
            Object comp=((DefaultMutableTreeNode)currentLocatedPath.getLastPathComponent()).getUserObject();
            if(comp instanceof EdbTreeNode)
            {
                EdbTreeNode tn=(EdbTreeNode)comp;
                if(comp instanceof DNSTreeTuple)
                {
                    DNSTreeTuple tt=(DNSTreeTuple)comp;
                    if(tt.eidIsValid())
                    {
			browser.popupSeparator();
			browser.popupAdd(EdbMenu.createItem_Browse(table.getEDB(),tt,true));
			browser.popupAdd(EdbMenu.createItem_BrowseWeb(table.getEDB(),tt,true));
                        EdbTuple tuple=table.getEDB().getTuple(tt);
                        // Only domain tuples get the two DNS help entries, both built from the
                        // domain's FQDN.
                        if(tuple instanceof EdbInetdomain)
                        {
			    browser.popupSeparator();
                            EdbInetdomain domain=(EdbInetdomain)tuple;
			    browser.popupAdd(new EdbMenu.Item(new EdbHelpViewer.Action(
                                    table.getEDB(),
                                    new MLText("DNS設定情報","Configuration on DNS"),
                                    "https://web.db.example/DNS/BIND/ZONE/"+domain.getInetFQDN())));
			    browser.popupAdd(new EdbMenu.Item(new EdbHelpViewer.Action(
                                    table.getEDB(),
                                    new MLText("DNS関連情報","Information Related DNS"),
                                    "https://web.db.example/DNS/DOMAIN/"+domain.getInetFQDN())));
                        }
                    }
                }
                else
                if(comp instanceof CIDRTreeTuple)
                {
                    CIDRTreeTuple tt=(CIDRTreeTuple)comp;
                    // Network nodes get the same browse entries and two help entries built from
                    // their cidr text.
                    if(tt.eidIsValid())
                    {
			browser.popupSeparator();
			browser.popupAdd(EdbMenu.createItem_Browse(table.getEDB(),tt,true));
			browser.popupAdd(EdbMenu.createItem_BrowseWeb(table.getEDB(),tt,true));
			browser.popupSeparator();
			browser.popupAdd(new EdbMenu.Item(new EdbHelpViewer.Action(
                            table.getEDB(),
                            new MLText("DNS設定情報","Configuraton on DNS"),
                            "https://web.db.example/DNS/BIND/REV/"+tt.cidr)));
			browser.popupAdd(new EdbMenu.Item(new EdbHelpViewer.Action(
                            table.getEDB(),
                            new MLText("DNS関連情報","Information Related DNS"),
                            "https://web.db.example/DNS/NETWORK/"+tt.cidr)));
                    }
                }
            }
        }
	// The popup is shown even when no row is under the pointer, with only the general entries.
	browser.popupShow(e);
    }
    //------------------------------------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent ae)
    {
	// Select and Deselect use the path stored when the popup opened; all other commands, such as
	// DeselectAll and ShowAll, go to the superclass.
	switch(ae.getActionCommand())
        {
        case "jp.ac.ixteria.edb.gui.EdbGUI.Deselect":
            if(currentLocatedPath!=null)
                classifyTree.removeSelectionPath(currentLocatedPath);
            break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.Select":
            if(currentLocatedPath!=null)
                classifyTree.addSelectionPath(currentLocatedPath);
            break;
	default:
            super.actionPerformed(ae);
            break;
        }
    }
    //------------------------------------------------------------------------------------------------
    //mousePressed override
    @Override
    public void mousePressed(MouseEvent e)
    {
	mousePopupShow(e);
    }
    //mouseReleased override
    @Override
    public void mouseReleased(MouseEvent e)
    {
	mousePopupShow(e);
    }
    //mouseEntered override
    @Override
    public void mouseEntered(MouseEvent e)
    {
    }
    //mouseExited override
    @Override
    public void mouseExited(MouseEvent e)
    {
    }
    //------------------------------------------------------------------------------------------------
    //valueChanged override
    @Override
    public void valueChanged(TreeSelectionEvent e)
    {
	e.getNewLeadSelectionPath();
	// Every selection change notifies the listener, which can then rebuild its condition through
	// getCondition.
	listener.classifyConditionChanged(this);
    }
    //------------------------------------------------------------------------------------------------
    @Override
    EdbCondition getCondition()
    {
	// Returns null until remakeTree has built the tree.
	return classifyTree!=null?makeCondition():null;
    }
    EdbCondition makeCondition()
    {
	EdbColumnCondition cc;
        // Address columns are matched by regex on the network prefix; other columns match the
        // selected eids.
        if(ci.equalsXN("@.address"))
        {
            cc=EdbColumnCondition.createRegexCondition(ci);
        }
        else
            cc=EdbColumnCondition.createCondition(ci);
	//選択パスを得る
	TreePath [] paths=classifyTree.getSelectionPaths();
	// With nothing selected there is no condition at all.
	if(paths==null) return null;
	int n=0;
        boolean hasZero=false;
	for(int i=0;i<paths.length;++i)
        {
	    Object comp=paths[i].getLastPathComponent();
	    if(comp instanceof DefaultMutableTreeNode)
            {
		comp=((DefaultMutableTreeNode)comp).getUserObject();
		// Each selected node either sets hasZero, when its eid equals 0, or adds one value and
		// bumps n. Network nodes add their prefix regex rather than their eid.
		if(comp instanceof DNSTreeTuple)
                {
                    EdbEID eid=((DNSTreeTuple)comp).eid();
                    if(eid.equals(0))
                        hasZero=true;
                    else
                    {
                        cc.addValue(eid);
                        ++n;
                    }
                }
		else
		if(comp instanceof CIDRTreeTuple)
                {
                    EdbEID eid=((CIDRTreeTuple)comp).eid();
                    if(eid.equals(0))
                        hasZero=true;
                    else
                    {
                        cc.addValue(((CIDRTreeTuple)comp).getCIDRRegex());
                        ++n;
                    }
                }
		else
		if(comp instanceof EdbTreeNode)
                {
                    EdbEID eid=((EdbTreeNode)comp).eid();
                    if(eid.equals(0))
                        hasZero=true;
                    else
                    {
                        cc.addValue(eid);
                        ++n;
                    }
                }
            }
        }
	EdbCondition c=cc;
        // A 0-eid node turns an ANY-value condition into a logic condition with code 0. When real
        // values were also chosen, it is joined with the value condition using code 2; e.g.
        // etcetera plus two domains gives applyLogic(2, applyLogic(0, ANY), {d1,d2}).
        if(hasZero)
        {
            EdbColumnCondition cc1=EdbColumnCondition.createCondition(ci);
            cc1.addValueANY();
            c=EdbCondition.applyLogic(table.getEDB(),0,cc1);
            if(n>0)
                c=EdbCondition.applyLogic(table.getEDB(),2,c,cc);
        }
	return c;
    }
}
