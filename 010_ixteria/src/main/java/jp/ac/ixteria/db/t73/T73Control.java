/*
 * Reads control commands queued as rows of a table, with columns c_id and c_control, through the
 * shared T73.t73rdb_cluster, and splits each command into a command word and space-separated
 * arguments. A caller fetches the row with the lowest c_id using getOldestControl, reads
 * getCommand and getArgument on it, and then calls delete to remove that row by its id. Fetching
 * does not remove the row, so a command that is never deleted is fetched again on the next call.
 * clearAll empties the whole table.
 */
package jp.ac.ixteria.db.t73;

import java.sql.SQLException;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;

public class T73Control {

	String tablename;
	int id;
	String control;

	/**
	 * 制御コマンドを取得する.
	 * <br/>
	 * 現在格納されている生の制御コマンドを取得する. 今後表記形式が変更される可能性があるので通常の用途では使用しない.
	 * <br/>
	 * @return 制御コマンド
	 */
	public String getControl() {
		return control;
	}

	/**
	 * 制御コマンドを取得する.
	 * <br/>
	 * 現在格納されている生の制御コマンドの先頭部分から実行コマンドの名称のみの部分を
	 * 取り出して返す.
	 * <br/>
	 * @return 実行コマンド
	 */
	public String getCommand() {
		if (!TextUtility.textIsValid(control)) {
			return "";
		}
		// split drops trailing empty strings, so a control made only of spaces gives an empty
		// array, and the raw control is returned.
		String[] ss = control.split(" ");
		if (ss.length >= 1) {
			return ss[0];
		}
		return control;
	}

	/**
	 * コマンドの引数を取得する.
	 * <br/>
	 * 現在格納されている生の制御コマンドの先頭以外の部分から引数の部分を
	 * 配列にして取り出して返す. なお引数に連続した空白文字などを割り当てるこ
	 * とはできない. この場合は都度{@link #getControl()}メソッドで生の制御コマンド
	 * を取り出して自前で処理する.
	 * <br/>
	 * @return 実行コマンドの引数
	 */
	public String[] getArguments() {
		if (!TextUtility.textIsValid(control)) {
			return new String[0];
		}
		String[] ss = control.split(" ");
		if (ss.length <= 1) {
			return new String[0];
		}
		// The arguments are the split tokens shifted down by one: "move a b" gives ["a","b"]. Two
		// adjacent spaces give an empty-string argument.
		String[] args = new String[ss.length-1];
		for (int i = 0; i < ss.length-1; ++i) {
			args[i] = ss[i+1];
		}
		return args;
	}

	/**
	 * コマンドの引数を取得する.
	 * <br/>
	 * 現在格納されている生の制御コマンドの先頭以外の部分から数えてidxで指定された引数呼得る.
	 * <br/>
	 * @return 実行コマンドの引数
	 */
	public String getArgument(int idx) {
		if (!TextUtility.textIsValid(control)) {
			return "";
		}
		String[] args = getArguments();
		// idx is zero-based. For "move a b", getArgument(1) is "b" and getArgument(2) is "".
		if (args.length > idx) {
			return args[idx];
		}
		return "";
	}

	/**
	 * 実行済みの本コマンドをデータベースから削除する.
	 */
	public void delete() {
		try {
			// Only the row whose c_id matches this object's id is deleted, in the table recorded
			// by getOldestControl. Errors are printed, not thrown.
			T73.t73rdb_cluster.deleteFrom(
				new PgRDB.Table(tablename),
				new PgRDB.Where(new PgRDB.Column("c_id","integer").eq(id))
			);
		}
		catch (SQLException ex) {
			T73RDB.printSQLError(System.err, getClass()+".delete()", ex);
		}
	}

	/**
	 * 蓄積された制御コマンドを除去する.
	 * <br/>
	 * このメソッドによってデータベースからすべての制御コマンドが除去される.
	 * <br/>
	 */
	public static void clearAll(String tn) {
		try {
			T73.t73rdb_cluster.deleteFrom(
				new PgRDB.Table(tn)
			);
		}
		catch (SQLException ex) {
			T73RDB.printSQLError(System.err, "T73Control.clearAll()", ex);
		}
	}

	/**
	 * 最も早くキューに登録された制御コマンドを取出す.
	 * <br/>
	 * このメソッドによってデータベースから制御コマンドが取り出されるが,
	 * まだキューから本コマンドが削除されるわけではないので, 実行済みの制御コマンドに関しては
	 * 必ず{@link #delete()}メソッドを実行すること.
	 * <br/>
	 * @return 取り出した制御コマンド, もし制御コマンドのキューが空の場合はnull
	 */
	public static T73Control getOldestControl(String tn) {
		try {
			// ORDER BY c_id with LIMIT 1 picks the row with the smallest id as the oldest.
			List<List<String>> results = T73.t73rdb_cluster.select(
				"c_id, c_control " +
				"FROM "+tn+" " +
				"ORDER BY c_id LIMIT 1 OFFSET 0"
			);
			if (results.isEmpty()) {
				return null;
			}
			T73Control op = new T73Control();
			op.tablename = tn;
			List<String> result = results.get(0);
			if (result == null) {
				return null;
			}
			if (result.size() >= 1) {
				// If a column is missing, id stays 0 or control stays null.
				op.id = TextUtility.textToInteger(result.get(0));
			}
			if (result.size() >= 2) {
				op.control = result.get(1);
			}
			return op;
		}
		catch (SQLException e) {
			// On an SQL error it waits 30 seconds and returns null, the same value as for an empty
			// queue, so a polling caller slows down instead of retrying at once.
			try {
				Thread.sleep(30*1000L);
			} catch (InterruptedException ex) {}
			return null;
		}
	}

}
