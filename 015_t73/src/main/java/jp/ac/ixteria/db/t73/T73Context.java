/*
 * Stores one text per file path in a database table and reads it back, with UTLF documents handled
 * as a layer over that text. The constructor names the table, and createTable builds it with a
 * unique index on the path column. register, remove and retrieve all address rows through the same
 * path condition. Text is turned into UTF-8 bytes and then Base64 before writing, and retrieve
 * reverses both steps, so only text written by register reads back correctly.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * ファイルごとの内容（テキスト）をデータベーステーブルに格納し、取り出す。
 * 内容はBase64で符号化して格納される。
 */
public class T73Context {

	/**
	 * 内容を書き込むデータベーステーブル。
	 */
	private PgRDB.Table rdbTable;

	/**
	 * コンストラクタ。
	 * <p>内容を書き込むデータベーステーブルは与えられたテーブル名をもとに作る。
	 */
	public T73Context(String tn) {
		rdbTable = new PgRDB.Table (tn);
	}

	/**
	 * テーブルを作成する。
	 * 既に存在する場合はrenewがtrueの場合にテーブルを作り直す。
	 * @param renew falseが与えられたとき、テーブルが既存の場合は行わない。trueの場合は再作成する。
	 */
	public void createTable (boolean renew)
		throws SQLException
	{
		// With renew false and the table present nothing happens; otherwise any old table is
		// dropped first, so renew true discards every stored entry.
		if (renew || !T73.t73rdb_cluster.exists (rdbTable)) {
			T73.t73rdb_cluster.dropTable (rdbTable);
			T73.t73rdb_cluster.createTable (rdbTable, new PgRDB.Column[] { ct_file, ct_content });
			// The true flag makes the path index unique, which is why register deletes the old row
			// before inserting.
			T73.t73rdb_cluster.createIndex (rdbTable, ct_file, true);
		}
	}

	private PgRDB.Column ct_file = new PgRDB.Column("c_file");

	private PgRDB.Column ct_content = new PgRDB.Column("c_content");

	/**
	 * 与えられたファイルの内容を登録する。これに先だって同ファイルのエントリがあれば消去される。
	 * @param file 登録するファイル
	 * @param content 内容
	 * @return 登録した場合はtrueを返す。なんらかのエラーのときはfalseを返す。
	 */
	public boolean register (T73File file, CharSequence content) {
		try {
			// The delete and the insert go through one call, using the same path condition as
			// remove, so a file keeps at most one row.
			T73.t73rdb_cluster.deleteAndInsert
				(rdbTable, removeWhere(file),
				 new PgRDB.Value[] { ct_file.createValue(file.getPath()),
									 ct_content.createValue(Base64.encode (content.toString().getBytes (IOUtility.CS_UTF8))),
				 });
			return true;
		} catch (SQLException ex) {
			T73RDB.printSQLError (System.err, getClass() + ".register()", ex);
		}
		return false;
	}

	/**
	 * 与えられたUTLFの内容を登録する。
	 * @param file UTLFに対応するファイル
	 * @param utlf UTLF
	 * @return 登録した場合はtrueを返す。なんらかのエラーのときはfalseを返す。
	 */
	public boolean registerUTLF (T73File file, UTLF utlf) {
		try {
			// The getRDF text is stored as it is; a UTLFException from it is printed and yields
			// false, while database errors already yield false inside register.
			return register (file, utlf.getRDF());
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		return false;
	}

	/**
	 * エントリ削除および検索のための条件を返す
	 * @param file ファイル
	 * @return 条件
	 */
	private PgRDB.Where removeWhere (T73File file) {
		PgRDB.Where where = new PgRDB.Where();
		// For a null file no condition is appended.
		if (file != null) where.append (ct_file.eq(file.getPath()));
		return where;
	}

	/**
	 * 引数 file に対応する内容を消去する。
	 * @param file 対応するファイル 
	 * @return 正常に終了した場合はtrueを、エラー発生のときはfalseを返す。
	 */
	public boolean remove (T73File file) {
		try {
			T73.t73rdb_cluster.deleteFrom (rdbTable, removeWhere (file));
			return true;
		} catch (SQLException ex) {
			T73RDB.printSQLError (System.err, getClass() + ".remove()", ex);
		}
		return false;
	}

	/**
	 * 与えられたファイルに対応する内容をデータベースから取り出す。<br>
	 * なければnullを返す。
	 * @param file 内容を取り出すファイル
	 * @return 内容が存在する場合はその内容を、存在しない場合やエラーのときはnullを返す。
	 */
	public String retrieve (T73File file) {
		try {
			for (List<String> result : T73.t73rdb_cluster.select
					 (new PgRDB.SQLPhrase[] {
						 new PgRDB.Fields (new PgRDB.SQLText[] { ct_content }),
						 new PgRDB.From (new PgRDB.Table[] { rdbTable }),
						 new PgRDB.Where (new PgRDB.SQLText[] { ct_file.eq(file.getPath()) }),
						 null, // OrderBy
					 })) {
				// Rows without a column are skipped and the first usable row wins; with none the
				// loop ends and null is returned.
				if (result.size() < 1) continue;
				return new String (Base64.decode (result.get(0)), IOUtility.CS_UTF8);
			}
		} catch (SQLException ex) {
			T73RDB.printSQLError (System.err, getClass() + ".retrieve()", ex);
		}
		return null;
	}

	/**
	 * 与えられたファイルに対応するUTLFをデータベースから取り出す。<br>
	 * なければnullを返す。
	 * @param file 内容を取り出すファイル
	 * @return 内容が存在する場合はUTLFを、存在しない場合や解析できない場合はnullを返す。
	 */
	public UTLF retrieveUTLF (T73File file) {
		UTLF u = null;
		try {
			String context = retrieve (file);
			if (TextUtility.textIsValid (context)) {
				// Parsing runs only for text that textIsValid accepts, so a missing entry gives
				// null without a parse attempt; parse and read errors also give null.
				try (StringReader rdr = new StringReader (context)) {
					u = new UTLF (rdr);
				}
			}
		} catch (UTLFException|IOException ex) {
			// errors are ignored; null is returned
		}
		return u;
	}
}
