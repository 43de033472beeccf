/*
 * Provides the shared base for caches over one PostgreSQL table whose c_cause column holds file
 * paths. Distinct column values are read with a GROUP BY select through T73.t73rdb_cluster and
 * kept as a T73File set in a ColumnSpur. The ColumnSpur also builds a parent-to-children map to
 * list values below a folder. exists and retrieveBelow query the table only while no set is
 * loaded, and retrieveCauses_Maybe hands causeSpur each set it reads. clearCache and clearSpur
 * drop the held state, and subclasses supply retrieveByCause and retrieveAll.
 */
package jp.ac.ixteria.db.t73;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;

/** 検索時間短縮のための情報を格納するデータ集合クラス
 * @param <S> 要素の型
 *
 */
abstract class T73RDBSet<S> implements T73RDBCache {
	/** データベーステーブル */
	protected PgRDB.Table rdbTable;

	/** 要因列 */
	protected PgRDB.Column ct_cause=new PgRDB.Column("c_cause");

	/** 要因カラムの値(T73File)スパー */
	protected ColumnSpur causeSpur=null;

	/** 要因パス集合 */
	protected Set<T73File> causesCache=null;

	/**
	 * コンストラクタ
	 * @param tn テーブル名
	 */
	T73RDBSet(String tn) {
		rdbTable=new PgRDB.Table(tn);
		causeSpur=new ColumnSpur(ct_cause);
	}


	/** データベースが更新されたフラグ */
	protected boolean rdbUpdated=false;

	@Override
	public boolean isRdbUpdated() {
		return rdbUpdated;
	}
	@Override
	public void resetRdbUpdated() {
		rdbUpdated=false;
	}
	@Override
	public void clearCache() {
		// Drops only the cause set; the ColumnSpur contents are cleared separately by clearSpur.
		causesCache=null;
	}
	@Override
	public void clearSpur() {
		causeSpur.clear();
	}

	/**
	 * 該当する要因から集合を取得する
	 * @param cause 該当要因
	 * @return 集合
	 */
	abstract List<S> retrieveByCause(T73File cause);

	/**
	 * 全集合を取得する。
	 * @return 集合
	 */
	abstract List<S> retrieveAll();



	/** 実集合クラス
	 *
	 */
	protected static abstract class DSet<E extends DSet> {

		/** 要素同士が同値か調べる
		 * @param t 要素
		 * @return 同値なら true, そうでない場合 false
		 */
		abstract boolean equivalentTo(E t);

	}

	/** T73Fileからリストへのマップ
	 * @param <M> データ要素の型
	 *
	 */
	protected static class T73FileToList<M extends DSet<M>> extends HashMap<T73File, List<M>> {

		/** 要素追加
		 * @param f ファイル
		 * @param psd データ要素
		 */
		void add(T73File f, M psd) {
			// Creates the list on first use of a key; duplicates are kept, so adding the same
			// element twice stores it twice.
			List<M> ls=get(f);
			if (ls==null) put(f, ls=new ArrayList<M>());
			ls.add(psd);
		}
	}

	/** ファイルを登録しておき、親ディレクトリからファイルを列挙するのに使う
	 *
	 */
	private static class T73FileHierarchy extends HashMap<T73File, Set<T73File>> {

		T73FileHierarchy() { }
		T73FileHierarchy(Collection<T73File> s) {
			for(T73File f : s) add(f);
		}


		/** 親ディレクトリに子ファイルを登録する。
		 * @param file ファイル
		 */
		void add(T73File file) {
			// Registers the parent first, recursively, so each ancestor up to the first invalid
			// parent becomes a key mapping to its child. For example, adding a/b/c records a/b ->
			// {a/b/c}, then a -> {a/b}, and so on upward.
			T73File p=file.getParentT73File();
			if (!p.isValid()) return;
			add(p);
			Set<T73File> s=get(p);
			if (s==null) put(p, s=new HashSet<T73File>());
			s.add(file);
		}
	}

	/** レコード要素のスパースデータ
	 *
	 */
	class ColumnSpur {
		/** 参照するデータベース列 */
		PgRDB.Column column;

		/** スパース要因 */
		Set<T73File> s_spur=null;
		T73FileHierarchy m_hierarchy=null;

		/** コンストラクタ
		 *
		 * @param c 列要素
		 */
		ColumnSpur(PgRDB.Column c) {
			column=c;
		}

		/** スパーをクリアする
		 *
		 */
		void clear() {
			s_spur=null;
			m_hierarchy=null;
		}

		/** 読み込み済みのスパーに要素を追加する
		 * @param file 要素
		 */
		void add(T73File file) {
			// Only a set that is already loaded is updated; when none is loaded this does nothing
			// and the next lookup reads the table instead. A hierarchy that has been built is
			// extended in step.
			if (file==null) return;
			Set<T73File> set=s_spur;
			if (set==null) return;
			set.add(file);
			T73FileHierarchy map=m_hierarchy;
			if (map!=null) map.add(file);
		}

		/** 要素の存在を確認する。
		 * @param file 該当要素
		 * @return file が存在するなら真
		 */
		boolean exists(T73File file) {
			Set<T73File> set=s_spur;
			// With nothing loaded, this triggers the full table read.
			if (set==null) set=retrieveAll();
			return set.contains(file);
		}

		/** スパースデータをセットする
		 * @param s スパースデータ
		 */
		void set(Set<T73File> s) {
			// Replacing the set discards the hierarchy built from the old values; retrieveBelow
			// rebuilds it lazily.
			s_spur=s;
			m_hierarchy=null;
		}

		/**
		 * 指定フォルダ以下に含まれるスパーを返す。
		 * @param folder フォルダ
		 * @return 階層化されたファイル集合
		 */
		Set<T73File> retrieveBelow(T73File folder) {
			// Loads the set and the hierarchy if needed, then walks down depth-first. Intermediate
			// folders are keys but are added only if they are values themselves. With values
			// {a/b/c}, retrieveBelow(a) skips a/b and returns {a/b/c}; the folder itself is never
			// included.
			retrieveAll();
			Set<T73File> set=new HashSet<T73File>();
			T73FileHierarchy map=m_hierarchy;
			if (map==null) m_hierarchy=map=new T73FileHierarchy(retrieveAll());
			Set<T73File> children=map.get(folder);
			if (children!=null) {
				for(T73File ch : children) {
					if (exists(ch)) set.add(ch);
					set.addAll(retrieveBelow(ch));
				}
			}
			return set;
		}

		/**
		 * 全データから集合を取得する
		 * @return 集合
		 */
		private Set<T73File> retrieveAll() {
			// On SQLException the empty set is returned and s_spur stays null, so the next call
			// queries again.
			Set<T73File> set=s_spur;
			if (set!=null) return set;
			set=new HashSet<T73File>();
			try {
				for(String r : T73.t73rdb_cluster.select1(new PgRDB.Fields(column), new PgRDB.From(rdbTable), new PgRDB.GroupBy(column))) {
					set.add(new T73File(r));
				}
				s_spur=set;
				m_hierarchy=null;
			}
			catch(SQLException ex) {
				T73RDB.printSQLError(System.err, getClass()+".retrieveAll()", ex);
			}
			return set;
		}
	}



	/** 指定フォルダ以下に含まれる要因を返す。
	 *
	 * @param root 基準
	 * @return 集合
	 */
	Set<T73File> retrieveCauses_Maybe_BelowBy(T73File root) {
		// Filters the full cause set with root.isAncestorOf, so the result depends only on paths,
		// not on the hierarchy in causeSpur.
		Set<T73File> set=new HashSet<T73File>();
		for(T73File cause : retrieveCauses_Maybe()) {
			if (root.isAncestorOf(cause)) set.add(cause);
		}
		return set;
	}

	/** 要因集合
	 * @return 集合
	 */
	Set<T73File> retrieveCauses_Maybe() {
		Set<T73File> set=causesCache;
		if (set==null) {
			set=new HashSet<T73File>();
			try {
				// Rows without a column are skipped. On success, causeSpur receives a copy, so
				// later causeSpur.add calls do not alter the set returned here. On SQLException
				// the rows read so far are returned and causeSpur keeps its previous state.
				for(List<String> r : T73.t73rdb_cluster.select(new PgRDB.Fields(ct_cause), new PgRDB.From(rdbTable), new PgRDB.GroupBy(ct_cause))) {
					if (r.size()<1) continue;
					set.add(new T73File(r.get(0)));
				}
				causeSpur.set(new HashSet<T73File>(set));
			}
			catch(SQLException ex) {
				T73RDB.printSQLError(System.err, getClass()+".retrieveCauses()", ex);
			}
		}
		return set;
	}

}
