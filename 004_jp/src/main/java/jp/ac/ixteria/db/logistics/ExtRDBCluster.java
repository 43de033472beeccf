/*
 * Connection cluster for extended-DB tables: it opens a fixed number of RDB instances over a list
 * of URLs and keeps a registry of tables that called defineTable. Through that registry, idle,
 * flush and sweep requests fan out to every registered table in parallel.
 */
package jp.ac.ixteria.db.logistics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;

public class ExtRDBCluster<R extends ExtRDB> extends PgRDB.Cluster<R> {

	List<String> rdbURLs;

	/**
	 * Instances are assigned round-robin, e.g. 3 URLs and num 5 use URLs 0, 1, 2, 0, 1; start runs
	 * only after all are added.
	 */
	ExtRDBCluster(PgRDB.RDBCreator<R> creator, List<String> urls, int num, long ttp) {
		super(ttp);
		rdbURLs = urls;
		int size = rdbURLs.size();
		for (int i = 0; i < num; ++i) {
			add(creator.create(rdbURLs.get(i%size)));
		}
		start();
	}

	/* 拡張DBのテーブルのインタフェース */
	public static interface TableInf {
		public String getName();
		public int idling();
		public void flush();
		public void sweep(long before);
	}

	/**
	 * 1行目の最初の欄の文字列を返す.
	 * @param column カラム
	 * @param from FROM述語
	 * @param where WHERE述語
	 * @return 1行目の最初の欄の文字列(一つも見つからない場合は{@code null})
	 */
	public String retrieve1value(PgRDB.Column column, PgRDB.From from, PgRDB.Where where) {
		try {
			// Queries through the static Logistics.extrdbCluster rather than this instance; an SQL
			// error is printed and gives null.
			List<String> list = Logistics.extrdbCluster.select1row(new PgRDB.Fields(column), from, where);
			if (list == null || list.size() <= 0) {
				return null;
			}
			return list.get(0);
		} catch (SQLException ex) {
			ex.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * 拡張DBのテーブルリスト.
	 */
	private HashSet<TableInf> s_extrdbTables = new HashSet<TableInf>();

	private Set<String> s_extrdbTableNames = new HashSet<String>();

	/**
	 * 拡張DBのテーブルの登録.
	 * @param table 登録したテーブル.
	 */
	public synchronized void defineTable(TableInf table) {
		s_extrdbTables.add(table);
		// A second table with the same name only prints a warning; both stay registered because
		// the set holds the table objects themselves.
		if (s_extrdbTableNames.contains(table.getName())) {
			System.err.println("ExtRDBCluster.defineTable(" + table.getName() + ") : table name is duplicated.");
		}
		s_extrdbTableNames.add(table.getName());
	}

	/**
	 * 登録されたテーブルのアイドリング処理.
	 * @return 処理要求があった場合は{@code true}.
	 */
	public boolean idlingAll() {
		// A shuffled copy changes the visiting order between passes; the result is true when any
		// table still reports queued batches.
		ArrayList<TableInf> l_tables = new ArrayList<>(s_extrdbTables);
		java.util.Collections.shuffle(l_tables);
		return (l_tables.parallelStream()
				.mapToInt(table -> table.idling())
				.sum() > 0);
	}

	/**
	 * 登録された全テーブルのキューの強制実行・リフレッシュ.
	 */
	public void flushAll() {
		s_extrdbTables.parallelStream()
			.forEach(table -> table.flush());
	}

	/**
	 * 登録された全テーブルの掃き出し.
	 * @param before 指定の時間
	 */
	public void sweepAll(long before) {
		s_extrdbTables.parallelStream()
			.forEach(table -> table.sweep(before));
	}
}
