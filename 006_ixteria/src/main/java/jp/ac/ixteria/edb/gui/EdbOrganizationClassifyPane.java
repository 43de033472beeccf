/*
 * Shows an organization hierarchy as a lazily filled tree rooted at topEID, for use as a
 * classification filter. Each node is an OrganizationTreeTuple: the first time an organization
 * node renders its label, it starts a background thread that adds one child per member. Node
 * visibility is decided from membership periods against the tree model's present date. Popup-menu
 * toggles write the outer pane's mode and flag fields, which every node reads when it renders or
 * is filtered. remakeTree must create classifyTree before the selection getters or the popup menu
 * are used.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbAuthentication;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.tree.EdbTreeModel;
import jp.ac.ixteria.edb.gui.tree.EdbTreeNode;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

/**
 * EDBの分類表示{@link EdbOrganizationClassifyPane}のパネルコンポーネントクラス
 * 階層構造木の表示，更新，操作を行う．
 */
public class EdbOrganizationClassifyPane extends EdbTableClassify.ClassifyTreePane implements MouseListener {
	/**
	 * ツリー構造の表示（動的な構造），更新，表示項目選択の操作を管理するクラス
	 */
	class OrganizationTreeTuple extends EdbTreeNode implements EdbPhantomListener, Runnable {
		/**
		 * Guards the member-loading thread so it is started only once per organization node;
		 * non-organization nodes set it on first render because they have no members to load.
		 */
		boolean childrenChecked;
		String chrono;
		String title;
		/**
		 * Date last used for the membership checks; doVisible recomputes isPresent only when this
		 * differs from the model's present date, and run() uses it to judge which members and
		 * titles are current.
		 */
		EdbDate checkedDate;
		/**
		 * Whether this node's membership period in its parent organization covers checkedDate; the
		 * top node is created with true.
		 */
		boolean isPresent;
		/**
		 * chr and tit arrive already formatted by the parent's run(), so the node only has to wrap
		 * them in styled spans when it renders.
		 */
		OrganizationTreeTuple(EdbTreeModel tm,EdbEID eid,String chr,String tit,boolean isp){
			super(tm,EdbGUI.mlt_Loading,eid.get(),eid,true);
			chrono=chr;
			title=tit;
			isPresent=isp;
		}
		/**
		 * Builds the HTML label from the current load state; a negative count omits the suffix, so
		 * a loaded organization "X" with count 3 becomes "<b>X</b>…(3)" inside a black span. An
		 * invalid EID gives an empty label.
		 */
		public String toString(){
			String str="";
			EdbEID eid=eid();
			int count=getCount();
			String userAttr=null;
			// Set before the thread below is started, so run() checks member periods against the
			// model's present date.
			checkedDate=getTreeModel().getPresentDate();
			if (eid.isValid()) {
				EdbObject obj=getEDB().getPhantom(eid,this);
				// Passing this as listener makes phantomLoaded repaint the tree, and the repaint
				// calls toString again once the data has arrived.
				if (obj.isPhantom()) {
					str="(loading...)"+(count>=0?"…("+count+")":"");
				}else{
					EdbTuple tuple=(EdbTuple)obj;
					// A tuple whose mapping is not yet resolved has mapping requested with this as
					// listener, and stays "loading" until then.
					if (tuple.maptoIsValid() && !tuple.isMapped()) {
						tuple.mapping(this);
						str="(loading...)"+(count>=0?"…("+count+")":"");
					}else if (tuple.isOrganization()) { // Organizationの表示方法
							EdbOrganization org=(EdbOrganization)tuple;
							EdbCaption cap=null;
							cap=org.getCaption(2,this);
							str="<b>"+cap.getMain()+"</b>"+(count>=0?"…("+count+")":"");
							if (!childrenChecked) {
								childrenChecked=true;
								new Thread(this).start();
							}
					}else{ // Person?の表示方法
							EdbCaption cap=null;
							cap=tuple.getCaption(2,this);
							str=cap.getMain()+(count>=0?"…("+count+")":"");
							childrenChecked=true;
					}
					if (showMemberIsUser) {
						userAttr=tuple.getAuthLevel();
						// The attribute is kept only when it denotes an EDB user; anything else
						// shows no red marker.
						if (!EdbAuthentication.isUser(userAttr)) userAttr=null;
					}
				}
				str="<span style=\"color:black;\">"+str+"</span>";
				if (showMemberChronogical && TextUtility.textIsValid(chrono)) {
					str+=" <span style=\"font-size:80%; color:green;\">"+chrono+"</span>";
				}
				if (showMemberTitle && TextUtility.textIsValid(title)) {
					str+=" <span style=\"font-size:80%; color:blue;\">("+title+")</span>";
				}
				if (showMemberIsUser && TextUtility.textIsValid(userAttr)) {
					str+=" <span style=\"font-size:80%; color:red;\">("+userAttr+")</span>";
				}
				str="<html>"+str+"</html>";
			}
			return str;
		}
		@Override
		public boolean doVisible(){
			// Rechecks only when the model's date has changed since the last check, which avoids
			// scanning the parent's member list on every visibility query.
			if (checkedDate==null || !checkedDate.equals(getTreeModel().getPresentDate())) {
				checkedDate=getTreeModel().getPresentDate();
				recheckPresent();
			}
			EdbTuple tuple=getEDB().getTuple(eid());
			// For organizations, only PRESENT filters anything; NotPRESENT and ALL both show every
			// organization. Tuples that are neither organization nor person are always hidden.
			if (tuple.isOrganization()) {
				switch (showOrganizationMode) {
				case PRESENT:
					return isPresent;
				default:
					return true;
				}
			}else if (tuple.isPerson()) {
				switch (showPersonMode) {
				case PRESENT:
					return isPresent;
				case NotPRESENT:
					return !isPresent;
				default:
					return true;
				}
			}
			return false;
		}
		/**
		 * Finds this node's entry in the parent organization's member list. If several entries
		 * match, the last one decides; if none match, isPresent keeps its value. The top node,
		 * whose parent is not an OrganizationTreeTuple, is never rechecked.
		 */
		private void recheckPresent(){
			EdbTreeNode node=getParent();
			if (!(node instanceof OrganizationTreeTuple)) return;
			OrganizationTreeTuple ott=(OrganizationTreeTuple)node;
			EdbOrganization tuple=getEDB().getOrganization(ott);
			for (EdbDatum datum:tuple.members()) {
				if (!datum.eidIsValid()) continue;
				if (datum.eid().equals(eid())) {
					isPresent=(checkedDate==null || datum.inPeriod(checkedDate));
				}
			}
		}
		/**
		 * Runs on its own thread and adds one child per member with a valid EID and a resolvable
		 * tuple. Membership is current when checkedDate is null or inside the member's period. A
		 * repaint at the end makes the new children appear.
		 */
		@Override
		public void run(){
			EdbOrganization tuple=getEDB().getOrganization(eid());
			EdbTable mtable=tuple.getTable();
			for (EdbDatum datum:tuple.members()) {
				if (!datum.eidIsValid()) continue;
				boolean isPresent=(checkedDate==null || datum.inPeriod(checkedDate));
				EdbTuple member=mtable.getEDB().getTuple(datum);
				if (member==null) continue;
				// When both dates render empty, the joined text is just "〜" and no period is
				// shown; otherwise the range is wrapped in parentheses.
				String chr=datum.getDateFrom().toADString()+"〜"+datum.getDateTo().toADString();
				if (!chr.equals("〜")) {
					chr="("+chr+")";
				}else{
					chr="";
				}
				String tit="";
				// Of the titles valid at checkedDate, the last one in iteration order is kept.
				for (EdbDatum td:datum.iterable("@.title")) {
					if (!td.eidIsValid()) continue;
					if (!(checkedDate==null || td.inPeriod(checkedDate))) continue;
					tit=td.makeCaption();
				}
					add(new OrganizationTreeTuple(getTreeModel(),member.eid(),chr,tit,isPresent));
			}
			// The model may not yet be attached to a tree, so the repaint is skipped when no tree
			// exists.
			if (getTreeModel().getTree()!=null) getTreeModel().getTree().repaint();
		}
		@Override
		public void phantomLoaded(EdbPhantom p){
			if (getTreeModel().getTree()!=null) getTreeModel().getTree().repaint();
		}
	}
	/**
	 * 分類表示するツリー構造の最上位となるEID
	 */
	EdbEID topEID;
	/**
	 * ツリー構造の現在の状態とするための指定
	 */
	EdbDate presentDate;
	/**
	 * グループ分類のためのペインを構築します。
	 * @param b			ブラウザ
	 * @param ti		表
	 * @param lis		分類リスナー
	 * @param top		階層構造の最上位となるEID
	 * @param p			現在の状態とするための指定
	 */
	EdbOrganizationClassifyPane(EdbBrowser b,EdbTable ti,EdbTableClassify.ClassifyListener lis,EdbEID top,EdbDate p){
		super(b,ti,lis,new MLText("組織構成","Organization Hierarchy"));
		topEID=top;
		presentDate=p;
		pane.addMouseListener(this);
	}

	/**
	 * ツリー構造の現在の状態とするための指定の日時を変更します。
	 * ツリー構造がすでに構築しているときは、ツリーモデルの日時を更新して再配置します。
	 * @param p		新しい状態とするための日時指定
	 */
	public void setPresentDate(EdbDate p){
		// p must be non-null. If the tree is not built yet, only the field changes, and remakeTree
		// applies it when the tree is made.
		if (!p.equals(presentDate)) { // changed
			presentDate=p;
			if (classifyTree!=null) {
					classifyTree.getTreeModel().setPresentDate(presentDate);
					classifyTree.getTreeModel().rearrange();
			}
		}
	}

	/**
	 * 分類に用いるツリー構造がまだなければ構築します。
	 */
	@Override
	public void remakeTree(){
		// Builds the tree once; later date changes reach it only through setPresentDate.
		if (classifyTree!=null) return;
		EDB edb=table.getEDB();
		classifyTree=new EdbTree(edb,new MLText("組織構成","Organization Hierarchy"));
		EdbTreeNode root=classifyTree.getRootNode(); // create tree
		// put data
		classifyTree.getTreeModel().setPresentDate(presentDate);
		edb.getTable("organization");
		classifyTree.getTreeModel().setEtceteraCaption(EdbColumnClassifyPane.mlt_Undefined);
		// build tree
		root.add(new OrganizationTreeTuple(root.getTreeModel(),topEID,"","",true));
		// listener
		classifyTree.addTreeSelectionListener(this);
		classifyTree.addMouseListener(this);
		classifyTree.setExpandsSelectedPaths(true);
		setTree(classifyTree);
		classifyTree.getTreeModel().reload();
	}
	/**
	 * 分類選択されている項目のEIDを集めます。
	 */
	@Override
	EdbCatalogue getSelectionTuples(){
		// Returns one EID per selected node, without expanding organizations into their members;
		// with no selection the catalogue is empty.
		EdbCatalogue ca=new EdbCatalogue();
		EdbTreeNode[] nodes=classifyTree.getSelectionNodes();
		if (nodes==null) return ca;
		for (int i=0; i<nodes.length; i++) {
			ca.add(nodes[i].eid());
		}
		return ca;
	}
	/**
	 * 分類選択されている項目に該当する個人を、個人の表示モードに応じて集めます。
	 * 組織の項目の場合、その構成員を含みます。
	 */
	EdbCatalogue getSelectionPersons(){
		// Directly selected person nodes go only into the all-time set, so in PRESENT mode only
		// members collected from selected organizations are returned. Example: a selected
		// organization with present members {A,B} and all-time members {A,B,C} yields {C} in
		// NotPRESENT mode.
		EdbCatalogue ca_all=new EdbCatalogue();
		EdbCatalogue ca_present=new EdbCatalogue();
		EdbTreeNode[] nodes=classifyTree.getSelectionNodes();
		if (nodes==null) return ca_all;
		for (int i=0; i<nodes.length; i++) {
			EdbTuple tuple=nodes[i].getEDB().getTuple(nodes[i].eid());
			if (tuple.isOrganization()) {
				EdbOrganization org=(EdbOrganization)tuple;
				ca_present.add(org.collectPersonsAt(presentDate));
				ca_all.add(org.collectPersonsAtAnytime());
			}else if (tuple.isPerson()) {
				EdbEID peid=tuple.eid();
				if (!ca_all.contains(peid)) ca_all.add(peid);
			}
		}
		switch (showPersonMode) {
		case PRESENT:
			return ca_present;
		case NotPRESENT:
			ca_all.remove(ca_present);
			return ca_all;
		default:
			return ca_all;
		}
	}
	private boolean showMemberChronogical=false;
	private boolean showMemberTitle=false;
	private boolean showMemberIsUser=false;
	/**
	 * Organizations use only PRESENT and ALL; persons use all three modes.
	 */
	enum SHOW_MODE {PRESENT,NotPRESENT,ALL};
	private SHOW_MODE showOrganizationMode=SHOW_MODE.PRESENT;
	private SHOW_MODE showPersonMode=SHOW_MODE.PRESENT;
	static final String Act_ShowOnlyPresentOrganization="jp.ac.ixteria.edb.gui.EdbOrganizationClassifyPane.ShowOnlyPresentOrganization";
	static final String Act_ShowOnlyIncumbent="jp.ac.ixteria.edb.gui.EdbOrganizationClassifyPane.ShowOnlyIncumbent";
	static final String Act_ShowOnlyNotIncumbent="jp.ac.ixteria.edb.gui.EdbOrganizationClassifyPane.ShowOnlyNotIncumbent";
	static final String Act_ShowPeriod="jp.ac.ixteria.edb.gui.EdbOrganizationClassifyPane.ShowPeriod";
	static final String Act_ShowJobTitle="jp.ac.ixteria.edb.gui.EdbOrganizationClassifyPane.ShowJobTitle";
	static final String Act_ShowUserAttribute="jp.ac.ixteria.edb.gui.EdbOrganizationClassifyPane.ShowUserAttribute";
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
	/**
	 * このインタフェースで定義されるリスナーメソッドです。
	 * マウスのクリック動作を捕捉します。
	 * @param e		このイベントに伴うマウスイベント
	 */
	public void mouseClicked(MouseEvent e){
	}
	/**
	 * Path under the mouse when the popup opened, kept so Select and Deselect act on that row; it
	 * is null over empty space, which disables those items.
	 */
	private TreePath currentLocatedPath;
	/**
	 * ポップアップメニューを表示します。
	 */
	protected void mousePopupShow(MouseEvent e){
		// Both press and release call this method; isPopupTrigger is true on only one of them
		// depending on platform, so the menu opens once.
		if (!e.isPopupTrigger()) return;
		browser.popupMake(e);
			currentLocatedPath=classifyTree.getPathForLocation(e.getX(),e.getY());
			if (classifyTree.isPathSelected(currentLocatedPath)) {
				browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Deselect ,this,"jp.ac.ixteria.edb.gui.EdbGUI.Deselect" ,currentLocatedPath!=null));
			}else{
				browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Select ,this,"jp.ac.ixteria.edb.gui.EdbGUI.Select" ,currentLocatedPath!=null));
			}
			browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_DeselectAll,this,"jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll",!classifyTree.isSelectionEmpty()));
			browser.popupSeparator();
				browser.popupAdd(new EdbMenu.CBItem(new MLText("現在の組織状況のみ表示","Show only Present Organization"),showOrganizationMode==SHOW_MODE.PRESENT,this,Act_ShowOnlyPresentOrganization));
			browser.popupSeparator();
		browser.popupAdd(new EdbMenu.CBItem(new MLText("個人(現職)を表示","Show only Incumbent"),showPersonMode==SHOW_MODE.PRESENT,this,Act_ShowOnlyIncumbent));
		browser.popupAdd(new EdbMenu.CBItem(new MLText("個人(現職以外)を表示","Show only not Incumbent"),showPersonMode==SHOW_MODE.NotPRESENT,this,Act_ShowOnlyNotIncumbent));
			browser.popupSeparator();
			browser.popupAdd(new EdbMenu.CBItem(new MLText("期間限定を表示","Show Period"),showMemberChronogical,this,Act_ShowPeriod));
			browser.popupAdd(new EdbMenu.CBItem(new MLText("構成員の肩書を表示","Show Job Title"),showMemberTitle,this,Act_ShowJobTitle));
			// The user-attribute toggle is offered only when logged in.
			if (table.getEDB().loggedIn()) {
				browser.popupAdd(new EdbMenu.CBItem(new MLText("ユーザ属性を表示","Show User Attribute"),showMemberIsUser,this,Act_ShowUserAttribute));
			}
		if (currentLocatedPath!=null) {
			// Browse items are added only when the clicked row's user object is an EdbTreeNode
			// with a valid EID.
			Object comp=((javax.swing.tree.DefaultMutableTreeNode)currentLocatedPath.getLastPathComponent()).getUserObject();
			if (comp instanceof EdbTreeNode) {
				EdbTreeNode tn=(EdbTreeNode)comp;
				if (tn.eidIsValid()) {
					browser.popupSeparator();
					browser.popupAdd(EdbMenu.createItem_Browse(table.getEDB(),tn,true));
					browser.popupAdd(EdbMenu.createItem_BrowseWeb(table.getEDB(),tn,true));
				}
			}
		}
		browser.popupShow(e);
	}
	/**
	 * ポップアップメニュー項目のイベントを処理します。
	 * @param ae		このイベントに伴うアクションイベント
	 */
	public void actionPerformed(java.awt.event.ActionEvent ae){
		Object src=ae.getSource();
		// The two person toggles share showPersonMode: checking one replaces the other, and
		// unchecking either returns to ALL. Filter toggles rearrange the model and notify the
		// listener because the classification changes, while label toggles only repaint.
		switch (ae.getActionCommand()) {
		case "jp.ac.ixteria.edb.gui.EdbGUI.Deselect":
			if (currentLocatedPath!=null) classifyTree.removeSelectionPath(currentLocatedPath);
			break;
		case "jp.ac.ixteria.edb.gui.EdbGUI.Select":
			if (currentLocatedPath!=null) classifyTree.addSelectionPath(currentLocatedPath);
			break;
		case Act_ShowOnlyPresentOrganization:
			if (src instanceof EdbMenu.CBItem) {
				EdbMenu.CBItem cb=(EdbMenu.CBItem)src;
				showOrganizationMode=cb.getState()?SHOW_MODE.PRESENT:SHOW_MODE.ALL;
				classifyTree.getTreeModel().rearrange();
				notifyClassifyConditionChanged();
			}
			break;
		case Act_ShowOnlyIncumbent:
			if (src instanceof EdbMenu.CBItem) {
				EdbMenu.CBItem cb=(EdbMenu.CBItem)src;
				showPersonMode=cb.getState()?SHOW_MODE.PRESENT:SHOW_MODE.ALL;
				classifyTree.getTreeModel().rearrange();
				notifyClassifyConditionChanged();
			}
			break;
		case Act_ShowOnlyNotIncumbent:
			if (src instanceof EdbMenu.CBItem) {
				EdbMenu.CBItem cb=(EdbMenu.CBItem)src;
				showPersonMode=cb.getState()?SHOW_MODE.NotPRESENT:SHOW_MODE.ALL;
				classifyTree.getTreeModel().rearrange();
				notifyClassifyConditionChanged();
			}
			break;
		case Act_ShowPeriod:
			if (src instanceof EdbMenu.CBItem) {
				EdbMenu.CBItem cb=(EdbMenu.CBItem)src;
				showMemberChronogical=cb.getState();
				classifyTree.repaint();
			}
			break;
		case Act_ShowJobTitle:
			if (src instanceof EdbMenu.CBItem) {
				EdbMenu.CBItem cb=(EdbMenu.CBItem)src;
				showMemberTitle=cb.getState();
				classifyTree.repaint();
			}
			break;
		case Act_ShowUserAttribute:
			if (src instanceof EdbMenu.CBItem) {
				EdbMenu.CBItem cb=(EdbMenu.CBItem)src;
				showMemberIsUser=cb.getState();
				classifyTree.repaint();
			}
			break;
		default:
			// Other commands, including DeselectAll, go to the superclass.
			super.actionPerformed(ae);
		}
	}
	/**
	 * このインタフェースで定義されるリスナーメソッドです。
	 * マウスのボタンを押し込まれた時の動作を捕捉します。
	 * ポップアップ出現を捕捉します。
	 * @param e		このイベントに伴うマウスイベント
	 */
	public void mousePressed(MouseEvent e){ // handled
		mousePopupShow(e);
	}
	/**
	 * このインタフェースで定義されるリスナーメソッドです。
	 * マウスのボタンを離された時の動作を捕捉します。
	 * ポップアップ出現を捕捉します。
	 * @param e		このイベントに伴うマウスイベント
	 */
	public void mouseReleased(MouseEvent e){ // handled
		mousePopupShow(e);
	}
	/**
	 * このインタフェースで定義されるリスナーメソッドです。
	 * マウスの画面コンポーネントへの侵入時の動作を捕捉します。
	 * @param e		このイベントに伴うマウスイベント
	 */
	public void mouseEntered(MouseEvent e){
	}
	/**
	 * このインタフェースで定義されるリスナーメソッドです。
	 * マウスの画面コンポーネントからの退出時の動作を捕捉します。
	 * @param e		このイベントに伴うマウスイベント
	 */
	public void mouseExited(MouseEvent e){
	}
	/**
	 * このインタフェースで定義されるリスナーメソッドです。
	 * ツリー選択の変更時の動作を捕捉します。
	 * イベントを親の`ClassifyListener`に転送します。
	 * @param e		このイベントに伴うツリー選択イベント
	 */
	public void valueChanged(javax.swing.event.TreeSelectionEvent e){
		e.getNewLeadSelectionPath();
		// Every selection change is reported as a condition change, so the listener re-queries the
		// selection getters.
		listener.classifyConditionChanged(this);
	}
	/**
	 * このペインによる分類項目のテーブルレコード選択の条件を得ます。
	 * この項目では表による選択を行わないため、常にnullを返します。
	 * @return	このペインによる分類項目のテーブルレコード選択の条件
	 */
	@Override
	EdbCondition getCondition(){
		return null;
	}
}
