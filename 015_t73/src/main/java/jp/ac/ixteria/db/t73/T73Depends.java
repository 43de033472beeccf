/*
 * Records dependencies between files, each with a destination, a source, a tag, an option and the
 * cause file that produced it, and answers lookups by destination, source or cause. DepSet writes
 * rows to a five-column table and keeps one cache map per lookup key, plus spur sets of files
 * known to appear in that column. register and remove drop only the cache entries for the files
 * they touch, or a whole map when that file is null, and each lookup reads the table on a cache
 * miss. retrieveAll rebuilds all three caches and their spurs from one full read.
 */
package jp.ac.ixteria.db.t73;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.PgRDB;

/**
 * 与えられた２つのT73FileのTAGに対する依存関係を記録したり問い合わせたりする。
 */
public class T73Depends extends T73RDBSet.DSet<T73Depends> implements Serializable {

	/**
	 * この依存関係について、依存先（宛先・出力・参照）のファイルを返す。
	 * @return 依存先T73File
	 */
	public T73File getDestination() { return destination; }

	/**
	 * この依存関係について、依存元（出所・入力・被参照）のファイルを返す。
	 * @return 依存元T73File
	 */
	public T73File getSource() { return source; }

	/**
	 * この依存関係について、タグ値を返す。
	 * @return タグ値
	 */
	public String getTag() { return tag; }

	/**
	 * この依存関係について、タグに対する追加情報を返す。
	 * @return タグに対する追加情報
	 */
	public String getOption() { return option; }

	/**
	 * この依存関係について、その原因となるファイルを返す。
	 * @return 原因ファイル
	 */
	public T73File getCause() { return cause; }

	private T73File destination;

	private T73File source;

	private String tag;

	private String option;

	private T73File cause;

	/**
	 * コンストラクタ。
	 * @param destinationFile 宛先（依存先）ファイル
	 * @param sourceFile 出所（依存元）ファイル
	 * @param tagText タグ
	 * @param optionText オプション（nullの場合は空文字列）
	 * @param causeFile 原因ファイル
	 */
	T73Depends (T73File destinationFile, T73File sourceFile, String tagText, String optionText, T73File causeFile) {
		destination = destinationFile;
		source = sourceFile;
		tag = tagText;
		// A null option becomes "", so equivalentTo and the option column never see null from
		// here.
		option = (optionText != null ? optionText : "");
		cause = causeFile;
	}

	@Override
	boolean equivalentTo (T73Depends dep) {
		if (dep == null) return false;
		if (!destination.equals(dep.destination)) return false;
		if (!source.equals(dep.source)) return false;
		if (!tag.equals(dep.tag)) return false;
		if (!option.equals(dep.option)) return false;
		if (!cause.equals(dep.cause)) return false;
		return true;
	}

	/**
	 * 操作の依存関係をデータベースに格納するクラス。<br>
	 * 本データベースは5つのカラムを持つ。カラムは以下の通り。
	 * <li>c_dst 宛先（依存先）を表す
	 * <li>c_src 出所（依存元）を表す
	 * <li>c_tag タグを表す
	 * <li>c_opt 追加情報（タグにより異なる）を表す
	 * <li>c_cause 原因ファイルを表す
	 */
	static class DepSet extends T73RDBSet<T73Depends> {

		private PgRDB.Column ct_dst = new PgRDB.Column("c_dst");

		private PgRDB.Column ct_src = new PgRDB.Column("c_src");

		private PgRDB.Column ct_tag = new PgRDB.Column("c_tag");

		private PgRDB.Column ct_opt = new PgRDB.Column("c_opt");

		/**
		 * A file not in the matching spur is answered with an empty list and no query; register
		 * adds files to the spurs and retrieveAll replaces them.
		 */
		private ColumnSpur srcSpur, dstSpur;

		DepSet (String tn) {
			super (tn);
			dstSpur = new ColumnSpur (ct_dst);
			srcSpur = new ColumnSpur (ct_src);
		}

		/**
		 * Lists stored here are never handed out directly, because each lookup returns a copy.
		 */
		private Map<T73File, List<T73Depends>> byDestinationCache = Collections.synchronizedMap (new T73FileToList<>());

		private Map<T73File, List<T73Depends>> bySourceCache = Collections.synchronizedMap (new T73FileToList<>());

		private Map<T73File, List<T73Depends>> byCauseCache = Collections.synchronizedMap (new T73FileToList<>());

		/**
		 * One shared list stands for every empty result, so callers must receive copies and never
		 * this list itself.
		 */
		private static List<T73Depends> emptyDepends = new ArrayList<>();

		@Override
		public void clearCache () {
			super.clearCache();
			byDestinationCache.clear();
			bySourceCache.clear();
			byCauseCache.clear();
		}

		/**
		 * A null argument means the key is unknown, so that whole map is cleared rather than one
		 * entry.
		 */
		private void clearCache (T73File src, T73File dst, T73File cause) {
			super.clearCache();
			if (src != null) bySourceCache.remove (src); else bySourceCache.clear();
			if (dst != null) byDestinationCache.remove (dst); else byDestinationCache.clear();
			if (cause != null) byCauseCache.remove (cause); else byCauseCache.clear();
		}

		@Override
		public void clearSpur () {
			super.clearSpur();
			dstSpur.clear();
			srcSpur.clear();
		}

		void createTable (boolean renew)
			throws SQLException
		{
			// The indexes on destination, source and cause are not unique, since one file can take
			// part in many dependencies.
			if (renew || !T73.t73rdb_cluster.exists (rdbTable)) {
				T73.t73rdb_cluster.dropTable (rdbTable);
				T73.t73rdb_cluster.createTable (rdbTable, new PgRDB.Column[] { ct_dst, ct_src, ct_tag, ct_opt, ct_cause });
				T73.t73rdb_cluster.createIndex (rdbTable, ct_dst, false);
				T73.t73rdb_cluster.createIndex (rdbTable, ct_src, false);
				T73.t73rdb_cluster.createIndex (rdbTable, ct_cause, false);
			}
		}

		boolean register (T73Depends dep) {
			rdbUpdated = true;
			// Caches for the three files are dropped and the files added to the spurs before the
			// write, so a following lookup queries the table rather than returning an old list.
			clearCache (dep.getSource(), dep.getDestination(), dep.getCause());
			dstSpur.add (dep.getDestination());
			srcSpur.add (dep.getSource());
			causeSpur.add (dep.cause);
			try {
				T73.t73rdb_cluster.deleteAndInsert
					(rdbTable,
					 removeWhere (dep.getDestination(), dep.getSource(), dep.getTag(), dep.getCause()),
					 new PgRDB.Value[] { ct_dst.createValue(dep.getDestination().getPath()),
										 ct_src.createValue(dep.getSource().getPath()),
										 ct_tag.createValue(dep.getTag()),
										 ct_opt.createValue(dep.getOption()),
										 ct_cause.createValue(dep.getCause().getPath()),
					 });
				return true;
			} catch (SQLException ex) {
				T73RDB.printSQLError (System.err, getClass() + ".register()", ex);
			}
			return false;
		}

		/**
		 * エントリ削除および検索のための条件を返す
		 * @param dst 出力ファイル
		 * @param src 入力ファイル
		 * @param tag タグ
		 * @param cause 原因ファイル
		 * @return 条件
		 */
		private PgRDB.Where removeWhere (T73File dst,
										 T73File src,
										 String tag,
										 T73File cause) {
			PgRDB.Where where = new PgRDB.Where();
			if (dst != null) where.append (ct_dst.eq(dst.getPath()));
			if (src != null) where.append (ct_src.eq(src.getPath()));
			if (tag != null) where.append (ct_tag.eq(tag));
			if (cause != null) where.append (ct_cause.eq(cause.getPath()));
			return where;
		}

		boolean remove (T73File dst, T73File src, String tag, T73File cause) {
			rdbUpdated = true;
			// Null arguments widen both the delete condition and the cache clearing; remove(null,
			// src, null, null), for example, deletes every row with that source and clears all
			// destination and cause caches.
			clearCache (src, dst, cause);
			try {
				T73.t73rdb_cluster.deleteFrom (rdbTable, removeWhere (dst, src, tag, cause));
				return true;
			} catch (SQLException ex) {
				T73RDB.printSQLError (System.err, getClass() + ".remove()", ex);
			}
			return false;
		}

		private List<T73Depends> retrieveData (PgRDB.Where conditions, PgRDB.OrderBy order)
			throws SQLException
		{
			List<T73Depends> deps = new ArrayList<>();
			for (List<String> r : T73.t73rdb_cluster.select
					 (new PgRDB.SQLPhrase[] {
						 new PgRDB.Fields (new PgRDB.SQLText[] { ct_dst, ct_src, ct_tag, ct_opt, ct_cause }),
						 new PgRDB.From (new PgRDB.Table[] { rdbTable }),
						 conditions, order,
					 })) {
				// Rows with fewer than five columns are skipped; the column order matches the
				// constructor arguments: destination, source, tag, option, cause.
				if (r.size() < 5) continue;
				deps.add (new T73Depends (new T73File (r.get(0)),
										  new T73File (r.get(1)),
										  r.get(2),
										  r.get(3),
										  new T73File (r.get(4)))
				);
			}
			return deps;
		}

		List<T73Depends> retrieveByDestination (T73File file) {
			// dstSpur is checked first, so files it does not hold cost no query.
			if (!dstSpur.exists(file)) return new ArrayList<>();
			Map<T73File, List<T73Depends>> cache = byDestinationCache;
			List<T73Depends> deps = cache.get(file);
			if (deps == null) {
				try {
					deps = retrieveData
						(new PgRDB.Where(new PgRDB.SQLText[] {
											 ct_dst.eq(file.getPath()),
										 }),
						 new PgRDB.OrderBy(new PgRDB.Column[] {
											   ct_dst, ct_cause,
										   }));
				} catch (SQLException ex) {
					T73RDB.printSQLError (System.err, getClass() + ".retrieveByDestination()", ex);
					return new ArrayList<>();
				}
				// A failed query returns above without caching. Empty results all share one
				// emptyDepends list.
				cache.put (file, deps.isEmpty() ? emptyDepends : deps);
			}
			// A copy is returned so callers can change their list without touching the cache or
			// the shared empty list.
			return new ArrayList<>(deps);
		}

		List<T73Depends> retrieveBySource (T73File file) {
			if (!srcSpur.exists(file)) return new ArrayList<>();
			Map<T73File, List<T73Depends>> cache = bySourceCache;
			List<T73Depends> deps = cache.get(file);
			if (deps == null) {
				try {
					deps = retrieveData
						(new PgRDB.Where(new PgRDB.SQLText[] {
											 ct_src.eq(file.getPath()),
										 }),
						 new PgRDB.OrderBy(new PgRDB.Column[] {
											   ct_src, ct_cause,
										   }));
				} catch (SQLException ex) {
					T73RDB.printSQLError (System.err, getClass() + ".retrieveBySource()", ex);
					return new ArrayList<>();
				}
				cache.put (file, deps.isEmpty() ? emptyDepends : deps);
			}
			return new ArrayList<>(deps);
		}

		@Override
		List<T73Depends> retrieveByCause (T73File cause) {
			// Same flow as retrieveByDestination on the cause column, with rows ordered by
			// destination only.
			if (!causeSpur.exists(cause)) return new ArrayList<>();
			Map<T73File, List<T73Depends>> cache = byCauseCache;
			List<T73Depends> deps = cache.get(cause);
			if (deps == null) {
				try {
					deps = retrieveData
						(new PgRDB.Where(new PgRDB.SQLText[] {
											 ct_cause.eq(cause.getPath()),
										 }),
						 new PgRDB.OrderBy(new PgRDB.Column[] {
											   ct_dst,
										   }));
				} catch (SQLException ex) {
					T73RDB.printSQLError (System.err, getClass() + ".retrieveByCause()", ex);
					return new ArrayList<>();
				}
				cache.put (cause, deps.isEmpty() ? emptyDepends : deps);
			}
			return new ArrayList<>(deps);
		}

		@Override
		List<T73Depends> retrieveAll () {
			List<T73Depends> psData = null;
			try {
				// Null conditions read every row.
				psData = retrieveData (null, new PgRDB.OrderBy (new PgRDB.Column[] {
																	ct_dst, ct_src, ct_cause,
																}));
			} catch (SQLException ex) {
				T73RDB.printSQLError (System.err, getClass() + ".retrieveAll()", ex);
				return new ArrayList<>();
			}
			T73FileToList<T73Depends> by_src = new T73FileToList<>();
			T73FileToList<T73Depends> by_dst = new T73FileToList<>();
			T73FileToList<T73Depends> by_cause = new T73FileToList<>();
			// A failed query returns above and the existing caches stay. Here all three caches
			// and spurs are rebuilt from one full read.
			for (T73Depends psd : psData.toArray(new T73Depends[0])) {
				by_src.add (psd.getSource(), psd);
				by_dst.add (psd.getDestination(), psd);
				by_cause.add (psd.getCause(), psd);
			}
			// Each cache is replaced by a new map rather than cleared in place. The spur is then
			// set from its key set while holding the map's lock, which iterating a synchronized
			// map's view requires. Afterwards a file with no rows is absent from every spur, so
			// later lookups for it skip the query.
			bySourceCache = Collections.synchronizedMap (by_src);
			synchronized (bySourceCache) {
				srcSpur.set (new HashSet<>(bySourceCache.keySet()));
			}
			byDestinationCache = Collections.synchronizedMap (by_dst);
			synchronized (byDestinationCache) {
				dstSpur.set (new HashSet<>(byDestinationCache.keySet()));
			}
			byCauseCache = Collections.synchronizedMap (by_cause);
			synchronized (byCauseCache) {
				causeSpur.set (new HashSet<>(byCauseCache.keySet()));
			}
			// A copy of the full list, ordered by destination, source and cause.
			return new ArrayList<>(psData);
		}

	}

}
