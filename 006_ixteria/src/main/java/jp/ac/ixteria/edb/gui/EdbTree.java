/*
 * Shows an EdbTreeModel as a JTree with a hidden root and links the root, the model and the tree
 * to one another. Node removal is deferred: removeTN queues nodes, and the next paint removes
 * those still attached after drawing. Selected paths are mapped back to EdbTreeNode values through
 * each path's user object.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.tree.EdbTreeModel;
import jp.ac.ixteria.edb.gui.tree.EdbTreeNode;

/** EdbTreeModel/EdbTreeNodeを表示するJTree。
 */
public class EdbTree
	extends JTree
{
	EDB edb;
	public EDB getEDB(){ return edb; }
	List<EdbTreeNode> tobeRemoveTN = new ArrayList<EdbTreeNode>();
	EdbTreeModel treeModel; 
	EdbTreeModel getTreeModel		() {return treeModel;}
	EdbTree	(EDB ec,EdbTreeNode root)
	{
		super();
		edb = ec;
		// The model wraps the root, the Swing model is installed, and then the root and the model
		// are each given their back-references.
		treeModel = new EdbTreeModel(root);
		setModel(treeModel.getTM());
		root.setTreeModel(treeModel);
		treeModel.setTree(this);
		setFont(EdbGUI.MENU_FONT);
		setRootVisible(false);
		setLargeModel(true);
		setOpaque(false);
	}
	EdbTree (EDB ec,MLText text)
	{ this (ec,new EdbTreeNode(null,text,1,EdbEID.NULL,false)); }

	public EdbTreeNode getRootNode		(){return treeModel.getRoot();}

	/** 描画後に，削除予定のノードをモデルから取り除く。 */
	@Override public void paint			(Graphics g)
	{  super.paint(g);
	  // Null entries and nodes that are already detached from a parent are skipped, so a node
	  // queued twice is removed only once.
	  while (tobeRemoveTN.size()>0){
	   EdbTreeNode node = tobeRemoveTN.remove(0);
	   if (node==null) continue;
	   DefaultMutableTreeNode tn = node.getTN();
	   if (tn!=null && tn.getParent()!=null)
	    treeModel.getTM().removeNodeFromParent(tn);
	  }
	  tobeRemoveTN.clear();
	}
	public void             removeTN                (EdbTreeNode node) {
		tobeRemoveTN.add(node);
	}
	public void expandNode(int v){
		EdbTreeNode node = getRootNode().findNode(v);
		if (node!=null) expandPath(new TreePath(node.getTNPath()));
	}
	/**
	 * Returns null rather than an empty array when nothing is selected, so callers must check for
	 * it.
	 */
	EdbTreeNode[] getSelectionNodes		()
	{
		TreePath[] paths = getSelectionPaths();
		if (paths==null) return null;
		EdbTreeNode[] nodes = new EdbTreeNode[paths.length];
		for (int i=0; i<paths.length; i++) nodes[i] =
			(EdbTreeNode)(((DefaultMutableTreeNode)
			paths[i].getLastPathComponent())
			.getUserObject());
		return nodes;
	}
}
