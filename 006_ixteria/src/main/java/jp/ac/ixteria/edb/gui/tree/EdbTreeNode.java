/*
 * Keeps a logical tree of EdbTreeNode objects beside one Swing DefaultMutableTreeNode per node,
 * whose user object is the node itself. Hidden children stay in the logical list, but their Swing
 * nodes are left detached. rearrange later attaches or detaches them to match the visibility
 * flags. Labels come from the node's own text, or from its value and the count kept by the shared
 * EdbTreeModel.
 */
package jp.ac.ixteria.edb.gui.tree;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.gui.EdbTree;

/**
 * E-DB システムの GUI のツリーノード。
 */
public class EdbTreeNode implements EdbEIDHolder
{
	private EdbTreeModel myTreeModel; /** このノードをコントロールするツリーモデル */
	private int value; /** このノードの値 */
	private int count;
	private EdbEID eid = EdbEID.NULL;

	private boolean isEID; /** このノードの値が EID かどうか */
	private DefaultMutableTreeNode myTN;

	private EdbTreeNode parent; /** 親ノード */
	private Vector<EdbTreeNode> children; /** 子ノード */
	public DefaultMutableTreeNode getTN(){ return myTN; }

	private MLText myText; /** 自分で Textを持つ場合 */

	/** 通常ノードのコンストラクタ */
	public EdbTreeNode(EdbTreeModel tm, MLText text, int v, EdbEID e, boolean iseid)
	{ myTreeModel = tm; value = v; eid =e; isEID = iseid; myText = text; myTN = new DefaultMutableTreeNode(this); }

	public void add(EdbTreeNode node)
	{
		// The child list is created lazily; children() hides this by returning an empty vector
		// while it is still null.
		if(children==null) children = new Vector<EdbTreeNode>();
		children.add(node);
		node.parent = this;
		if(node.doVisible()) myTN.add(node.getTN());
	}
	public void remove(EdbTreeNode node){
		if(children==null) return;
		children.remove(node);
		node.parent = null;
		myTN.remove(node.getTN());
	}

	/** 親ノードを取得するための関数。
	@return 親ノード。ないときは null が返る。
	 */
	public EdbTreeNode getParent(){ return parent; }

	/** 子ノードらを取得するための関数。
	@return 子ノードら
	 */
	public Vector<EdbTreeNode> children()
	{ if(children==null) return new Vector<EdbTreeNode>(); else return children; }

	/** このノードに属する EDB を得る */
	public EDB getEDB(){ return myTreeModel.getEDB(); }
	public void setTreeModel(EdbTreeModel tm){ myTreeModel = tm; }

	/** このノードをコントロールするツリーモデル */
	public EdbTreeModel getTreeModel(){ return myTreeModel; }

	/** このノードをコントロールするツリー */
	public EdbTree getTree(){ return myTreeModel.getTree(); }

	/** 項目 or 値 */
	public boolean isEID(){ return isEID; }

	/** このノードの値 */
	public int getValue(){ return value; }
	@Override public EdbEID eid(){ return eid; }
	public void setValue(int v){ value = v; }
	public TreeNode[] getTNPath(){ return myTN.getPath(); }
	public Object[] getPath(){ return myTN.getUserObjectPath(); }
	/** このノード以下から指定値をもつノードを検索する。
	@param v 検索する値。
	@return 見つけたノード。ない場合は null。
	 */
	public EdbTreeNode findNode(int v){
		// Preorder search: this node is checked before its children, so with duplicate values the
		// first match in that order wins. Null comes back when nothing in the subtree matches.
		if(value==v) return this;
		for(EdbTreeNode node: children()){
			EdbTreeNode n = node.findNode(v);
			if(n!=null) return n;
		}
		return null;
	}
	/** ノードのタプルの個数を得る */
	public int getCount()
	{ if(myTreeModel!=null) return myTreeModel.getCount(value); else return -1; }

	@Override public String toString()
	{
		if(myText!=null) return myText.get();
		else {
			String str;

			// Value 0 shows the model's caption for none. For example, value 5, not an EID, with
			// count 3 gives "5…(3)"; a count of 0 wraps the label in gray HTML.
			if(value==0) str = this.getTreeModel().getEtceteraCaption().get();
			else if(isEID) str = "[EID="+value+"]";
			else str = String.valueOf(value);

			int count = this.getCount();
			str += "…(" + count + ")";
			if(count==0) str = "<html><span style=\"color:gray;\">"+str+"</span></html>";
			return str;
		}
	}
	private boolean visible = true;
	/** このノードが可視なノードかどうかを設定 */
	public void setVisible(boolean v){ visible = v; }
	/** このノードが可視なノードかどうかを得る */
	public boolean isVisible(){ return visible; }

	/** このノードが可視なノードかどうかを決定する。 */
	public boolean doVisible(){ return visible; }

	public int getDepth(){
		if(parent==null) return 0;
		return parent.getDepth()+1;
	}
	public void rearrange(){
		// まず深いほうを実行
		int idx=0;
		// Children are rearranged before this node's own pass, so deeper levels are settled first.
		for(EdbTreeNode node: this.children()) node.rearrange();
		for(EdbTreeNode node: this.children()){
			node.visible = node.doVisible();
			if(node.visible){
				// 表示中のツリーに無ければ挿入する
				if(myTN.getIndex(node.getTN())<0) myTreeModel.getTM().insertNodeInto(node.getTN(),this.getTN(),idx);
				idx++;
			}
			else {
				// A hidden child whose Swing node is still attached is detached through the tree's
				// removeTN.
				if(myTN.getIndex(node.getTN())>=0) this.getTree().removeTN(node);
			}
		}
	}
}
