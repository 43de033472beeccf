/*
 * Holds one queued operation text read from a numbered table, splits it into a command and
 * arguments, and deletes it once handled. createTable gives each row a serial c_id.
 * getOldestControl reads the row with the smallest c_id and fills tablename, id and control, and
 * delete removes that row by id. Database errors are printed rather than thrown, except in
 * createTable.
 */
package jp.ac.ixteria.db.t73;

import java.sql.SQLException;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;

/**
 * 索引型プログラムの操作を保持する。
 */
public class T73Control {

	/**
	 * Table the operation was read from; delete removes the row from this table.
	 */
	String tablename;

	/**
	 * The row's c_id as parsed by textToInteger; delete matches on it.
	 */
	int id;

	String control;

	/**
	 * この操作の元となるテキストを返す。
	 * @return 元のテキスト
	 */
	public String getControl () { return control; }

	/**
	 * この操作のコマンドを返す。
	 * 元のテキストを空白で区切った最初の要素をコマンドとする。
	 * @return コマンド
	 */
	public String getCommand () {
		if (!TextUtility.textIsValid (control)) return "";
		// Splitting is on single spaces, so "copy a b" gives the command "copy".
		String[] ss = control.split (" ");
		if (ss.length >= 1) return ss[0];
		// split drops trailing empty strings, so text made only of spaces yields no elements and
		// the whole text is returned.
		return control;
	}

	/**
	 * この操作の引数を返す。
	 * コマンド部以外を空白区切りの文字列に分割したものである。
	 * @return 各要素に分割された文字列の配列。
	 */
	public String[] getArguments () {
		if (!TextUtility.textIsValid (control)) return new String[0];
		String[] ss = control.split (" ");
		if (ss.length <= 1) return new String[0];
		// For "copy a b" the result is {"a", "b"}; two spaces in a row give an empty argument, as
		// "copy  a" gives {"", "a"}.
		String[] args = new String[ss.length - 1];
		for (int i = 0; i < ss.length - 1; i++) {
			args[i] = ss[i + 1];
		}
		return args;
	}

	/**
	 * この操作の引数の特定要素を返す。
	 * 引数をgetArguments()により各要素に分割したときのidx番目の要素を返す。
	 * @param idx 要素の位置
	 * @return その要素。なければ空文字列。
	 */
	public String getArgument (int idx) {
		if (!TextUtility.textIsValid (control)) return "";
		String[] args = getArguments();
		// On "copy a b", getArgument(1) returns "b" and getArgument(2) returns "".
		if (args.length > idx) return args[idx];
		return "";
	}

	/**
	 * このインスタンスが表す操作をデータベースから削除する。
	 */
	public void delete () {
		try {
			T73.t73rdb_cluster.deleteFrom
				(new PgRDB.Table(tablename),
				 new PgRDB.Where(new PgRDB.SQLText[] {
					 new PgRDB.Column("c_id", "integer").eq(id),
				 }));
		} catch (SQLException ex) {
			T73RDB.printSQLError (System.err, getClass() + ".delete()", ex);
		}
	}

	/**
	 * 操作を保持するテーブルがなければ作成する（c_id: 通し番号, c_control: 操作のテキスト）。
	 * @param tn テーブル名
	 */
	public static void createTable (String tn) throws SQLException {
		PgRDB.Table table = new PgRDB.Table(tn);
		if (!T73.t73rdb_cluster.exists (table)) {
			T73.t73rdb_cluster.createTable
				(table, new PgRDB.Column[] { new PgRDB.Column("c_id", "serial"), new PgRDB.Column("c_control") });
		}
	}

	/**
	 * データベース上の指定されたテーブルに登録された操作をすべて消去する。
	 * @param tn テーブル名
	 */
	public static void clearAll (String tn) {
		try {
			T73.t73rdb_cluster.deleteFrom (new PgRDB.Table(tn));
		} catch (SQLException ex) {
			T73RDB.printSQLError (System.err, "T73Control.clearAll()", ex);
		}
	}

	/**
	 * データベース上にある指定したテーブルの操作のうち最も古い要素を返す。<br>
	 * ない場合やエラーのときはnullを返す。
	 * @param tn テーブル名
	 * @return 最も古い要素
	 */
	public static T73Control getOldestControl (String tn) {
		try {
			List<List<String>> results = T73.t73rdb_cluster.select
				("c_id, c_control FROM "+tn+" ORDER BY c_id LIMIT 1 OFFSET 0");
			if (results.isEmpty()) return null;
			T73Control op = new T73Control();
			op.tablename = tn;
			List<String> result = results.get(0);
			if (result == null) return null;
			if (result.size() >= 1) op.id = TextUtility.textToInteger(result.get(0));
			if (result.size() >= 2) op.control = result.get(1);
			return op;
		} catch (SQLException e) {
			// wait before the caller retries
			try { Thread.sleep (30000); } catch (InterruptedException ex) { /* ignored */ }
		}
		return null;
	}
}
