/*
 * Wraps a Swing DefaultTreeModel whose root holds an EdbTreeNode. It also holds the shared
 * settings the nodes read while drawing: per-value tuple counts, the caption for value 0, the
 * show-all flag and the present date. setTree must be called before getEDB, since the EDB is taken
 * from the tree.
 */
package jp.ac.ixteria.edb.gui.tree;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.gui.EdbTree;

/**
 * E-DB システムの GUI のツリーモデル。
 */
public class EdbTreeModel
{
	private EdbTree myTree;
	private DefaultTreeModel myTM;
	public DefaultTreeModel getTM(){ return myTM; }
	public void setTree(EdbTree t){ myTree = t; }
	public EdbTree getTree(){ return myTree; }

	public EdbTreeModel(EdbTreeNode root){ myTM = new DefaultTreeModel(root.getTN()); }
	public EDB getEDB(){ return myTree.getEDB(); }
	public void reload(){ myTM.reload(); }
	public void rearrange(){
		EdbTreeNode root = this.getRoot();
		// Both branches rearrange the node tree. When the root has no displayed children yet, a
		// full reload follows so the view picks up the whole newly attached structure at once.
		if(root.getTN().getChildCount()==0){ this.getRoot().rearrange(); this.reload(); }
		else this.getRoot().rearrange();
	}
	/**
	 * Unwraps the user object of the Swing root, which is the EdbTreeNode the constructor's Swing
	 * node was built around.
	 */
	public EdbTreeNode getRoot(){ return (EdbTreeNode)((DefaultMutableTreeNode)myTM.getRoot()).getUserObject(); }

	Map<Integer,Integer> m_count_all;
	Map<Integer,Integer> m_count;
	public void setCountAll(Map<Integer,Integer> map){ m_count_all = map; }
	public void setCount(Map<Integer,Integer> map){ m_count = map; }
	/**
	 * Filtered counts take priority, with the full counts as fallback. The result is -1 when
	 * neither map is set, and 0 for a value absent from the chosen map.
	 */
	public int getCount(int v){
		if(m_count==null) return getCountAll(v);
		if(!m_count.containsKey(v)) return 0;
		return m_count.get(v);
	}
	public int getCountAll(int v){
		if(m_count_all==null) return -1;
		if(!m_count_all.containsKey(v)) return 0;
		return m_count_all.get(v);
	}

	private boolean showAllNode = true;
	public void setShowAllNode(boolean all){ showAllNode = all; }
	public boolean getShowAllNode(){ return showAllNode; }

	private MLText etceteraCaption = new MLText("(なし)","(none)");
	/** ""(なし)に対する表示文字 */
	public void setEtceteraCaption(MLText cap){ etceteraCaption = cap; }
	/** ""(なし)に対する表示文字 */
	public MLText getEtceteraCaption(){ return etceteraCaption; }

	/** 現在日付 */
	private EdbDate presentDate;
	/** 現在日付を設定 */
	public void setPresentDate(EdbDate d){ presentDate = d; }
	/** 現在日付を取得 */
	public EdbDate getPresentDate(){ return presentDate; }
	public void removeNodeFromParent(EdbTreeNode node){
		EdbTreeNode p = node.getParent();
		if(p!=null) p.remove(node);
	}
}
