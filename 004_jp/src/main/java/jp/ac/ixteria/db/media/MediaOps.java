package jp.ac.ixteria.db.media;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.rmi.GridOps;
import jp.ac.ixteria.db.rmi.RMGridException;

/**
 * MediaOpの実装方法
 */
public class MediaOps implements GridOps<MediaOp.Variable>, Serializable {
	MediaOp.Variable var;
	List<MediaOp> operations = new ArrayList<>();

	/**
	 * コンストラクタ
	 * 
	 * @param v
	 *            Variable
	 * @param ops
	 *            operations
	 */
	public MediaOps(MediaOp.Variable v, MediaOp... ops) {
		this.var = v;
		for (MediaOp op : ops) {
			operations.add(op);
		}
		// Shrinking happens at construction as well as after execution, so the Variable starts out
		// shrunk.
		this.var.shrink();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param ops
	 *            operations
	 */
	public MediaOps(MediaOp... ops) {
		this(new MediaOp.Variable(), ops);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param v
	 *            Variable
	 * @param ops
	 *            operations
	 */
	public MediaOps(MediaOp.Variable v, List<MediaOp> ops) {
		this.var = v;
		// The list is copied, so later changes to the caller's list do not affect this task, and
		// addOp does not change the caller's list.
		this.operations = new ArrayList<>(ops);
		this.var.shrink();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param ops
	 *            operations
	 */
	public MediaOps(List<MediaOp> ops) {
		this(new MediaOp.Variable(), ops);
	}

	/**
	 * オペレーションを追加
	 * 
	 * @param ops
	 *            operations
	 * @return true if succeeded
	 */
	public boolean addOp(MediaOp... ops) {
		for (MediaOp op : ops) {
			operations.add(op);
		}
		return true;
	}

	/**
	 * オペレーションを追加
	 * 
	 * @param ops
	 *            operations
	 * @return true if succeeded
	 */
	public boolean addOp(List<MediaOp> ops) {
		operations.addAll(ops);
		return true;
	}

	/**
	 * オペレーションの実行
	 */
	@Override
	public MediaOp.Variable execute(PrintWriter err) throws Exception {
		return doOperations(err);
	}

	/**
	 * オペレーションの実行
	 * 
	 * @param err
	 *            エラー出力
	 * @return変数内容
	 * @throws RMGridException
	 *             例外
	 */
	@Override
	public MediaOp.Variable doOperations(PrintWriter err) throws RMGridException {
		// Operations run in list order on the one shared Variable; null entries are skipped, and
		// the first operation returning false stops the rest without raising an error.
		for (MediaOp op : operations) {
			if (op != null) {
				if (!op.doOperation(var, err)) {
					break;
				}
			}
		}
		// Shrinking runs even after an early stop, so the returned Variable is always shrunk.
		var.shrink();
		return var;
	}

	/**
	 * マルチメディア共通演算: byte配列削除
	 * 
	 * @param var
	 *            変数内容
	 * @param err
	 *            エラー出力
	 * @return 常にtrue
	 */
	public static boolean mop_ClearByteArray(MediaOp.Variable var, PrintWriter err) {
		// Used as a trailing operation to drop the input bytes once they have been converted, so
		// the returned Variable does not carry them.
		var.setByteArray(null);
		return true;
	}

}
