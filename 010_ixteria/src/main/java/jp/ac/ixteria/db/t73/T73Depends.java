/*
 * Represents a dependency that links a destination file to a source file, with a tag, an option
 * and the cause file that set it. DepSet stores these records in one table and serves lookups by
 * destination, source or cause. Each lookup first asks a ColumnSpur whether the file is known,
 * then its per-file cache, and only then queries the database; it returns a fresh copy so callers
 * cannot alter cached lists. register and remove write through to the database, set rdbUpdated and
 * drop the cached entries for the files involved. retrieveAll reads the whole table and rebuilds
 * all three caches and spurs from it.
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

public class T73Depends extends T73RDBSet.DSet<T73Depends> implements Serializable {

	private T73File destination;
	private T73File source;
	private String tag;
	private String option;
	private T73File cause;

	/**
	 * 依存関係の出力先(制御対象)を取得する.
	 * <br/>
	 * @return 依存関係の出力先(制御対象)
	 */
	public T73File getDestination() { return destination; }

	/**
	 * 依存関係の入力元(制御要因)を取得する.
	 * <br/>
	 * @return 依存関係の入力元(制御要因)
	 */
	public T73File getSource() { return source; }

	/**
	 * 依存関係のタグを取得する.
	 * <br/>
	 * @return 依存関係のタグ
	 */
	public String getTag() { return tag; }

	/**
	 * 依存関係のオプションを取得する.
	 * <br/>
	 * @return 依存関係のオプション
	 */
	public String getOption() { return option; }

	/**
	 * 依存関係の設定元ファイルを取得する.
	 * <br/>
	 * 一般に依存関係は設定ファイルの集合である制御定義ファイル(controller)によって
	 * 設定される. また設定ファイルによっては他の設定ファイルをインクルードしている場合もある.
	 * <br/>
	 * このメソッドはそういった依存関係を設定してきた制御定義ファイルまたは設定ファイルを
	 * 取得するためのメソッドである.
	 * <br/>
	 * なお, 直接パッケージやターゲット, リソースなどのAPIによって登録された依存関係の
	 * 場合は, ターゲットそのものが設定元となるため, 依存関係の出力先がそのまま設定元となる.
	 * <br/>
	 * @return 依存関係の設定元ファイル
	 */
	public T73File getCause() { return cause; }

	T73Depends(T73File dst, T73File src, String t, String o, T73File c) {
		destination = dst;
		source = src;
		tag = t;
		// A null option is stored as "", so a dependency built with null is equivalent to one
		// built with "", and c_opt never receives null.
		option = (o != null ? o : "");
		cause = c;
	}

	/**
	 * Two records are equivalent only when all five fields are equal by equals.
	 */
	@Override
	boolean equivalentTo(T73Depends dep) {
		if (dep == null) {
			return false;
		}
		if (!destination.equals(dep.destination)) {
			return false;
		}
		if (!source.equals(dep.source)) {
			return false;
		}
		if (!tag.equals(dep.tag)) {
			return false;
		}
		if (!option.equals(dep.option)) {
			return false;
		}
		if (!cause.equals(dep.cause)) {
			return false;
		}
		return true;
	}

	static class DepSet extends T73RDBSet<T73Depends> {

		private PgRDB.Column ct_dst = new PgRDB.Column("c_dst");
		private PgRDB.Column ct_src = new PgRDB.Column("c_src");
		private PgRDB.Column ct_tag = new PgRDB.Column("c_tag");
		private PgRDB.Column ct_opt = new PgRDB.Column("c_opt");

		/**
		 * causeSpur and ct_cause come from the superclass. Only the destination and source spurs
		 * are created here.
		 */
		DepSet(String tn) {
			super(tn);
			dstSpur = new ColumnSpur(ct_dst);
			srcSpur = new ColumnSpur(ct_src);
		}

		private ColumnSpur srcSpur;
		private ColumnSpur dstSpur;
		/**
		 * Each cache maps a file to the dependencies found for it. A file cached with no
		 * dependencies maps to the shared emptyDepends.
		 */
		private Map<T73File,List<T73Depends>> byDestinationCache = Collections.synchronizedMap(new T73FileToList<>());
		private Map<T73File,List<T73Depends>> bySourceCache = Collections.synchronizedMap(new T73FileToList<>());
		private Map<T73File,List<T73Depends>> byCauseCache = Collections.synchronizedMap(new T73FileToList<>());
		/**
		 * This list is shared by all DepSet instances. Lookups return a new ArrayList built from
		 * it, never the list itself.
		 */
		private static List<T73Depends> emptyDepends = new ArrayList<>();

		@Override
		public void clearCache() {
			super.clearCache();
			byDestinationCache.clear();
			bySourceCache.clear();
			byCauseCache.clear();
		}

		/**
		 * A null file clears its whole map, and a non-null file drops only that key. For example,
		 * a source A, destination B and cause C remove only key A from bySourceCache, B from
		 * byDestinationCache and C from byCauseCache. The superclass cache is always cleared.
		 */
		private void clearCache(T73File src, T73File dst, T73File cause) {
			super.clearCache();
			if (src != null) {
				bySourceCache.remove(src);
			} else {
				bySourceCache.clear();
			}
			if (dst != null) {
				byDestinationCache.remove(dst);
			} else {
				byDestinationCache.clear();
			}
			if (cause != null) {
				byCauseCache.remove(cause);
			} else {
				byCauseCache.clear();
			}
		}

		@Override
		public void clearSpur() {
			super.clearSpur();
			dstSpur.clear();
			srcSpur.clear();
		}
	
		/**
		 * The table is dropped and rebuilt when renew is set or the table is missing. The three
		 * indexes are non-unique, so one file may appear in many rows.
		 */
		void createTable(boolean renew) throws SQLException {
			if (renew || !T73.t73rdb_cluster.exists(rdbTable)) {
				T73.t73rdb_cluster.dropTable(rdbTable);
				T73.t73rdb_cluster.createTable(rdbTable,
					ct_dst,
					ct_src,
					ct_tag,
					ct_opt,
					ct_cause
				);
				T73.t73rdb_cluster.createIndex(rdbTable, ct_dst, false);
				T73.t73rdb_cluster.createIndex(rdbTable, ct_src, false);
				T73.t73rdb_cluster.createIndex(rdbTable, ct_cause, false);
			}
		}

		/**
		 * The caches are invalidated before the write, so the next lookup queries again. The spurs
		 * gain the three files so later lookups are not short-circuited, and this happens even if
		 * the write fails. Delete-and-insert matches on destination, source, tag and cause, so
		 * registering the same four again replaces the option instead of adding a second row.
		 */
		boolean register(T73Depends dep) {
			rdbUpdated = true;
			clearCache(dep.getSource(),dep.getDestination(),dep.getCause());
			dstSpur.add(dep.getDestination());
			srcSpur.add(dep.getSource());
			causeSpur.add(dep.cause);
			try {
				T73.t73rdb_cluster.deleteAndInsert(
					rdbTable,
					removeWhere(dep.getDestination(), dep.getSource(), dep.getTag(), dep.getCause()),
					ct_dst.createValue(dep.getDestination().getPath()),
					ct_src.createValue(dep.getSource().getPath()),
					ct_tag.createValue(dep.getTag()),
					ct_opt.createValue(dep.getOption()),
					ct_cause.createValue(dep.getCause().getPath())
				);
				return true;
			}
			catch (SQLException ex) {
				T73RDB.printSQLError(System.err, getClass()+".register()", ex);
				return false;
			}
		}

		/**
		 * Each null argument adds no condition for its column. For example, remove(dst, null,
		 * null, null) matches on c_dst alone.
		 */
		private PgRDB.Where removeWhere(T73File dst, T73File src, String tag, T73File cause) {
			PgRDB.Where where = new PgRDB.Where();
			if (dst != null) {
				where.append(ct_dst.eq(dst.getPath()));
			}
			if (src != null) {
				where.append(ct_src.eq(src.getPath()));
			}
			if (tag != null) {
				where.append(ct_tag.eq(tag));
			}
			if (cause != null) {
				where.append(ct_cause.eq(cause.getPath()));
			}
			return where;
		}

		/**
		 * Only the caches are invalidated here; the spurs are not touched.
		 */
		boolean remove(T73File dst, T73File src, String tag, T73File cause) {
			rdbUpdated = true;
			clearCache(src,dst,cause);
			try {
				T73.t73rdb_cluster.deleteFrom(
					rdbTable,
					removeWhere(dst, src, tag, cause)
				);
				return true;
			}
			catch (SQLException ex) {
				T73RDB.printSQLError(System.err, getClass()+".remove()", ex);
				return false;
			}
		}

		/**
		 * Rows with fewer than five fields are skipped. Fields are read in the order given to
		 * PgRDB.Fields: destination, source, tag, option, cause.
		 */
		private List<T73Depends> retrieveData(PgRDB.Where conditions, PgRDB.OrderBy order) throws SQLException {
			List<T73Depends> deps = new ArrayList<>();
			for (List<String> r : T73.t73rdb_cluster.select(
					new PgRDB.Fields(ct_dst,ct_src,ct_tag,ct_opt,ct_cause),
					new PgRDB.From(rdbTable),
					conditions,
					order
			)) {
				if (r.size() < 5) continue;
				deps.add(new T73Depends(
					new T73File(r.get(0)),
					new T73File(r.get(1)),
					r.get(2),
					r.get(3),
					new T73File(r.get(4))
				));
			}
			return deps;
		}

		/**
		 * A file the destination spur does not know returns an empty list without a query. Results
		 * are ordered by destination and then cause.
		 */
		List<T73Depends> retrieveByDestination(T73File file) {
			if (!dstSpur.exists(file)) {
				return new ArrayList<>();
			}
			Map<T73File,List<T73Depends>> cache = byDestinationCache;
			List<T73Depends> deps = cache.get(file);
			if(deps == null) {
				try {
					deps = retrieveData(
						new PgRDB.Where(ct_dst.eq(file.getPath())),
						new PgRDB.OrderBy(ct_dst,ct_cause)
					);
				}
				catch (SQLException ex) {
					T73RDB.printSQLError(System.err, getClass()+".retrieveByDestination()", ex);
					return new ArrayList<>();
				}
				// A failed query returns above without caching. Empty results share the
				// emptyDepends instance.
				cache.put(file, (deps.isEmpty() ? emptyDepends : deps));
			}
			return new ArrayList<>(deps);
		}

		List<T73Depends> retrieveBySource(T73File file) {
			if (!srcSpur.exists(file)) {
				return new ArrayList<>();
			}
			Map<T73File,List<T73Depends>> cache = bySourceCache;
			List<T73Depends> deps = cache.get(file);
			if(deps == null) {
				try {
					deps = retrieveData(
						new PgRDB.Where(ct_src.eq(file.getPath())),
						new PgRDB.OrderBy(ct_src,ct_cause)
					);
				}
				catch (SQLException ex) {
					T73RDB.printSQLError(System.err, getClass()+".retrieveBySource()", ex);
					return new ArrayList<>();
				}
				cache.put(file, (deps.isEmpty() ? emptyDepends : deps));
			}
			return new ArrayList<>(deps);
		}

		@Override
		List<T73Depends> retrieveByCause(T73File cause) {
			if (!causeSpur.exists(cause)) {
				return new ArrayList<>();
			}
			Map<T73File,List<T73Depends>> cache = byCauseCache;
			List<T73Depends> deps = cache.get(cause);
			if(deps == null) {
				try {
					deps = retrieveData(
						new PgRDB.Where(ct_cause.eq(cause.getPath())),
						new PgRDB.OrderBy(ct_dst)
					);
				}
				catch (SQLException ex) {
					T73RDB.printSQLError(System.err, getClass()+".retrieveByCause()", ex);
					return new ArrayList<>();
				}
				cache.put(cause, (deps.isEmpty() ? emptyDepends : deps));
			}
			return new ArrayList<>(deps);
		}
	
		@Override
		List<T73Depends> retrieveAll() {
			List<T73Depends> data = null;
			try {
				data = retrieveData(
					null,
					new PgRDB.OrderBy(ct_dst,ct_src,ct_cause)
				);
			}
			catch (SQLException ex) {
				T73RDB.printSQLError(System.err, getClass()+".retrieveAll()", ex);
				return new ArrayList<>();
			}
			T73FileToList<T73Depends> by_src = new T73FileToList<>();
			T73FileToList<T73Depends> by_dst = new T73FileToList<>();
			T73FileToList<T73Depends> by_cause = new T73FileToList<>();
			// A failed query returns above, so data is set here and the existing caches stay.
			for(T73Depends d : data.toArray(new T73Depends[0])) {
				by_src.add(d.getSource(),d);
				by_dst.add(d.getDestination(),d);
				by_cause.add(d.getCause(),d);
			}
			bySourceCache = Collections.synchronizedMap(by_src);
			synchronized (bySourceCache) { srcSpur.set(new HashSet<>(bySourceCache.keySet())); }
			byDestinationCache = Collections.synchronizedMap(by_dst);
			synchronized (byDestinationCache) { dstSpur.set(new HashSet<>(byDestinationCache.keySet())); }
			byCauseCache = Collections.synchronizedMap(by_cause);
			synchronized (byCauseCache) {	causeSpur.set(new HashSet<>(byCauseCache.keySet())); }
			return new ArrayList<>(data);
		}
	
	}

}
