package jp.ac.ixteria.db.utlf.operation;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.rmi.GridOps;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * [UTLF]に対する操作.
 */
public class UOps implements GridOps<UOp.Variable> ,Serializable {

	/**
	 * Names for the boolean results of an operation: true continues the sequence, false stops it.
	 */
	protected static final boolean Continue = true, Stop = false;

	UOp.Variable var;
	List<UOp> operations;

	/**
	 * コンストラクタ
	 *
	 * @param v 変数
	 * @param ops UTLFOP
	 */
	public UOps(UOp.Variable v, UOp... ops) {
		// Both constructors shrink the variable up front, keeping the state that is held and
		// passed along small.
		this.operations = new ArrayList<UOp>();
		this.var = v;
		for(UOp op : ops)
			this.operations.add(op);
		this.var.shrink();
	}
	/**
	 * コンストラクタ
	 *
	 * @param v 変数
	 * @param ops UTLFOPリスト
	 */
	public UOps(UOp.Variable v, List<UOp> ops) {
		this.operations = new ArrayList<UOp>();
		this.var = v;
		// The list is copied, so later changes to the caller's list do not affect this sequence.
		this.operations = new ArrayList<UOp>(ops);
		this.var.shrink();
	}
	/**
	 * コンストラクタ
	 *
	 * @param ops UTLFOP
	 */
	public UOps(UOp... ops) {
		this(new UOp.Variable(), ops);
	}
	/**
	 * コンストラクタ
	 *
	 * @param ops UTLFOPリスト
	 */
	public UOps(List<UOp> ops) {
		this(new UOp.Variable(), ops);
	}
	/**
	 * 操作を追加する
	 *
	 * @param ops UTLFOP
	 * @return boolean
	 */
	public boolean addOp(UOp ...ops) {
		for(UOp op : ops)
			this.operations.add(op);
		return true;
	}
	/**
	 * 操作を追加する
	 *
	 * @param ops UTLFOPリスト
	 * @return boolean
	 */
	public boolean addOp(List<UOp> ops) {
		this.operations.addAll(ops);
		return true;
	}
	/**
	 * 操作実行
	 *
	 * @param err エラー出力
	 * @return 操作結果
	 * @throws Exception 例外
	 */
	@Override
	public UOp.Variable execute(PrintWriter err) throws Exception {
		return this.doOperations(err);
	}

	/**
	 * 操作実行
	 *
	 * @param err エラー出力
	 * @return 操作結果変数
	 * @throws RMGridException 例外
	 */
	@Override
	public UOp.Variable doOperations(PrintWriter err) throws RMGridException {
		try {
			for (UOp tlfOp : operations) {
				if (tlfOp != null && !(tlfOp.doOperation(var, err))) {
					break;
				}
			}
			this.var.shrink();
		} catch(UTLFException ue) {
			this.var.setError(true);
			throw new RMGridException(ue);
		}
		return var;
	}
}
