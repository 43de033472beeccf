/*
 * Builds checkbox menu items that each narrow a table's listing by one classification, and passes
 * their toggles to a ClassifyListener. Each item registers as its own action listener, so a click
 * comes back to actionPerformed under a fixed command and is forwarded as classifyStateChanged.
 * SpecialCondition items hold a column keyword and an entry ID, and build their condition directly
 * from them; makeSpecialMenuItems makes the REF, OWN, PERM and MAP set. ClassifyTreePane items
 * also own a panel holding a title label and a scrolling tree. The tree is rebuilt when the item
 * is checked or when its base condition really changes, and the selection count is shown in the
 * title.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.gui.tree.EdbTreeNode;

/** テーブルクラシファイクラス。
 * 類型ごとのチェックボックス項目で，状態が変わるとClassifyListenerに通知する。
 * ClassifyTreePaneはツリーを含むパネルを持ち，ツリーの選択から絞り込み条件を作る。
 */
public abstract class EdbTableClassify
	extends EdbMenu.CBItem
	implements ActionListener
{
	/**
	 * Notified when the item is toggled; if it is null, a toggle is silently ignored.
	 */
	ClassifyListener listener;
	EdbTable table;
	/**
	 * Registering this object as its own action listener with Act_ClassifyStateChanged ensures
	 * every click on the item reaches actionPerformed below under that command.
	 */
	EdbTableClassify (EdbTable ti,ClassifyListener lis,MLText text){
		super (text,false);
		table = ti;
		listener = lis;
		addActionListener(this);
		setActionCommand(Act_ClassifyStateChanged);
	}
	/** 現在の絞り込み条件を与えられたテーブルに対して生成する。 */
	abstract EdbCondition	getCondition	();
	/** Listener. */
	interface ClassifyListener
	{
		void classifyStateChanged	(EdbTableClassify sounder);
		void classifyConditionChanged	(EdbTableClassify sounder);
	}
	
	/**
	 * Identifies the item's own toggle; any other command falls through to
	 * EdbGUI.defaultActionPerformed.
	 */
	final static String Act_ClassifyStateChanged	= "jp.ac.ixteria.edb.gui.EdbTableClassify.ClassifyStateChanged";
	public void actionPerformed		(ActionEvent ae)
	{
		switch (ae.getActionCommand()){
		case Act_ClassifyStateChanged:	if (listener!=null) listener.classifyStateChanged(this);	break;
		default:	EdbGUI.defaultActionPerformed(ae);
		}
	}
	
	/** 分類の基になる条件を設定する。 */
	abstract void setClassifyBaseCondition	(EdbTableCondition tcon);
	/** パネルの表示を更新する。 */
	abstract void repaintPane	();
	/**
	 * 指定されたEIDに関する特別な絞り込み条件の項目。 */
	public static class SpecialCondition
		extends EdbTableClassify
	{
		String column;
		EdbEID eoi = EdbEID.NULL; // Entry of Interest.
		/**
		 * The state argument sets the initial checked state through setState, so one item of a set
		 * can start out selected.
		 */
		SpecialCondition (EdbTable ti,ClassifyListener lis,MLText text,String c,EdbEID eid,boolean state){
			super (ti,lis,text);
			column = c;
			eoi    = eid;
			setState(state);
		}
		/** テーブルを絞り込む、現在の条件を生成する。
		 */
		EdbCondition	getCondition	() {
			// Combines the outer table, the column keyword (such as "REF") and the entry of
			// interest into a column condition.
			return EdbColumnCondition.createCondition
				(table,column,eoi);
		}
		/**
		 * These items have no pane or tree, so there is no base condition to track and nothing to
		 * repaint.
		 */
		@Override void setClassifyBaseCondition		(EdbTableCondition tcon){}
		@Override void repaintPane			(){}
	}

	/**
	 * Always yields the four REF, OWN, PERM and MAP items when eid is the operator, with "you" in
	 * the labels. Otherwise the labels use the tuple's caption, and the list is empty if no tuple
	 * is found for eid. Only the item whose keyword equals mode starts checked: mode "OWN" checks
	 * the second item, and null or an unknown mode checks none.
	 */
	public static ArrayList<SpecialCondition> makeSpecialMenuItems
		(EdbTable			table,
		 ClassifyListener	lis,
		 EdbEID				eid,
		 String				mode)
	{
		ArrayList<SpecialCondition> list = new ArrayList<>();
		if (table.getEDB().operator().equals(eid)){
			list.add(new SpecialCondition(table,lis,
				new MLText("貴方を参照する情報","Referring to you"),
				"REF",eid,"REF".equals(mode)));
			list.add(new SpecialCondition(table,lis,
				new MLText("貴方が所有する情報","Owned by you"),
				"OWN",eid,"OWN".equals(mode)));
			list.add(new SpecialCondition(table,lis,
				new MLText("貴方が権限をもつ情報","Transferring Authority to you"),
				"PERM",eid,"PERM".equals(mode)));
			list.add(new SpecialCondition(table,lis,
				new MLText("貴方をマップする情報","Mapping to you"),
				"MAP",eid,"MAP".equals(mode)));
		} else {
			EdbTuple tuple = table.getEDB().getTuple(eid);
			// An unknown entry gives no caption to label with, so no items are added.
			if (tuple!=null){
				String cap = tuple.makeCaption();
				list.add(new SpecialCondition(table,lis,
					new MLText("["+cap+"]を参照する情報","Referring to ["+cap+"]"),
					"REF",eid,"REF".equals(mode)));
				list.add(new SpecialCondition(table,lis,
					new MLText("["+cap+"]が所有する情報","Owned by ["+cap+"]"),
					"OWN",eid,"OWN".equals(mode)));
				list.add(new SpecialCondition(table,lis,
					new MLText("["+cap+"]が権限をもつ情報","Transferring Authority to ["+cap+"]"),
					"PERM",eid,"PERM".equals(mode)));
				list.add(new SpecialCondition(table,lis,
					new MLText("["+cap+"]をマップする情報","Mapping to ["+cap+"]"),
					"MAP",eid,"MAP".equals(mode)));
			}
		}
		return list;
	}
	
	public static abstract class ClassifyTreePane
		extends EdbTableClassify
		implements ItemListener,TreeSelectionListener {
		EdbBrowser	browser;
		JPanel	pane;
		private EdbLabel	label;
		private MLText	title;
		private String	title_fgc;
		private int	num;
		/**
		 * The centre first holds a "(loading...)" placeholder until setTree replaces the view. The
		 * label, scroll pane and viewport are non-opaque so the parent background shows through.
		 */
		ClassifyTreePane (EdbBrowser b,EdbTable ti,ClassifyListener lis,MLText text){
			super (ti,lis,text);
			browser = b;
			addItemListener(this);
			pane  = new JPanel(new BorderLayout());
			pane.setOpaque(false);
			title = text;
			pane.add(label = new EdbLabel("<html>"+text+"</html>",EdbGUI.SUPPLEMENT_FONT),
				BorderLayout.NORTH);
			pane.add(classifyTreeContainer=
				new EdbScrollPane(new EdbLabel("(loading...)")),
				BorderLayout.CENTER);
			classifyTreeContainer.setOpaque(false);
			classifyTreeContainer.getViewport().setOpaque(false);
		}
		/**
		 * A valid title_fgc wraps the text in a coloured span; otherwise the title is plain HTML.
		 */
		private void setTitleLabel	(MLText text)
		{
			if (TextUtility.textIsValid(title_fgc))
				 label.setText("<html><span style=\"color:"+title_fgc+";\">"+text+"</span></html>");
			else label.setText("<html>"+text+"</html>");
		}
		void setTitle			(MLText text)
		{
			// Keeping the text in title lets setTitleFGC and repaintPane rebuild the label later
			// without being given it again.
			setTitleLabel(title=text);
		}
		void setTitleFGC		(String fgc)
		{
			title_fgc=fgc;
			setTitleLabel(title);
		}
		void setTitleNum		(int n){this.num=n;}
		void setTree			(EdbTree tree)
		{
				// A null tree skips the font setup but still goes to setViewportView, which clears
				// the view. Row height is derived from the menu font size through point2pixel.
				if (tree!=null) {
					tree.setFont(EdbGUI.MENU_FONT);
					tree.setRowHeight(EdbGUI.point2pixel(EdbGUI.MENU_FONT.getSize()));
				}
					classifyTreeContainer.setViewportView(tree);
		}
		EdbTableCondition classifyBaseCondition = null;
		@Override void setClassifyBaseCondition		(EdbTableCondition tcon)
		{
			// Compares the EG condition strings so that an equal condition does not trigger a
			// costly rebuild; the first call always rebuilds because no base is stored yet.
			if (classifyBaseCondition!=null && classifyBaseCondition.makeEGCondition().equals(tcon.makeEGCondition()))
				return;
			classifyBaseCondition = tcon;
			remakeTree();
		}
    	        /** セクションポップアップメニューの場合
		 * いずれかのアイテムが選択/解除された時に処理する。 */
		public void actionPerformed		(ActionEvent ae)
		{
		    // DeselectAll clears the tree's selection. ShowAll copies the source checkbox's state
		    // into the model and rearranges it. Any other command goes to the outer
		    // actionPerformed, which reports the item's own toggle.
		    switch (ae.getActionCommand()){
		    case "jp.ac.ixteria.edb.gui.EdbGUI.DeselectAll":
		    	classifyTree.clearSelection();
		    	break;
		    case "jp.ac.ixteria.edb.gui.EdbGUI.ShowAll":
			{  Object src = ae.getSource();
                	   if (src instanceof EdbMenu.CBItem){
				EdbMenu.CBItem cb = (EdbMenu.CBItem)src;
		                classifyTree.getTreeModel().setShowAllNode(cb.getState());
                		classifyTree.getTreeModel().rearrange();
                	   }
			} break;
			default:	super.actionPerformed(ae);	break;
		    }
		}
		EdbTree classifyTree;
		private JScrollPane classifyTreeContainer;
		/** 選択数をタイトルに反映し，ツリーを再描画する。 */
		@Override void repaintPane		()
		{
			// Does nothing until a tree has been assigned to classifyTree.
			if (classifyTree!=null){
				EdbTreeNode[] nodes = classifyTree.getSelectionNodes();
				// For example, three selected nodes turn the title into title + " (#3)", while no
				// selection restores the bare title.
				setTitleNum(nodes!=null?nodes.length:0);
				if (num==0)
					 setTitleLabel(title);
				else {
				 	setTitleLabel(new MLText(title,
						new MLText(" (#"+num+")")));
				}
				classifyTree.repaint();
			}
		}
		/** 選択肢を再生成する。 */
		abstract void remakeTree	();
		@Override public void itemStateChanged		(ItemEvent ev)
		{
			// Only checking the item starts a rebuild; unchecking does nothing. remakeTree runs on
			// a new thread so the calling thread is not held up.
			if (!getState()) return;
			new Thread (new Runnable(){
				public void run			(){remakeTree();}})
				.start();
		}
		/**
		 * Returns a fresh catalogue holding each selected node's value; with no selection it is
		 * empty.
		 */
		EdbCatalogue getSelectionTuples		()
		{
			EdbCatalogue ca = new EdbCatalogue();
			EdbTreeNode[] nodes = classifyTree.getSelectionNodes();
			if (nodes==null) return ca;
			for (int i=0; i<nodes.length; i++)
				ca.add(nodes[i].getValue());
			return ca;
		}
	}
}
