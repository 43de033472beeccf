/*
 * Records which group to notify about changes in a folder, along with the file that caused the
 * entry, and stores these records in a database table. NotifySet reads entries by folder, by cause
 * or all at once. It keeps per-file caches and spur sets of files known to have entries; a spur
 * miss returns an empty list without a query. register and remove clear the caches before writing,
 * and retrieveAll rebuilds caches and spurs from one full scan.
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
 * フォルダの通知登録情報（登録・参照・削除）
 */
public class T73Notify extends T73RDBSet.DSet<T73Notify> implements Serializable{
	private T73File folder;
	public T73File getFolder(){
		return this.folder;
	}
	private T73GroupList notify;
	T73Group getNotifyGroup(T73Group.GroupResolver gm,T73.T73StatusListener lis){
		return this.notify.getGroup(gm, lis);
	}
	private T73File cause;
	public T73File getCause(){
		return this.cause;
	}
	T73Notify(T73File f,String no,T73File c){
		this.folder=f;
		// The notify text is kept as a group list and is resolved to a group only in
		// getNotifyGroup.
		this.notify=new T73GroupList(no);
		this.cause=c;
	}

	@Override
	boolean equivalentTo(T73Notify n) {
		// Entries are equivalent when folder, notify list and cause all match; this entry's folder
		// and cause must be non-null.
		if (n==null) return false;
		if (!this.folder.equals(n.folder)) return false;
		if (!this.notify.equals(n.notify)) return false;
		if (!this.cause.equals(n.cause)) return false;
		return true;
	}

	static class NotifySet extends T73RDBSet<T73Notify> {

		private PgRDB.Column ct_folder=new PgRDB.Column("c_folder");
		private PgRDB.Column ct_nofity=new PgRDB.Column("c_notify");

		private ColumnSpur folderSpur;
		NotifySet(String tn){
			super(tn);
			folderSpur=new ColumnSpur(this.ct_folder);
		}
		private Map<T73File,List<T73Notify>> byFolderCache=Collections.synchronizedMap(new T73FileToList<>());
		private Map<T73File,List<T73Notify>> byCauseCache=Collections.synchronizedMap(new T73FileToList<>());
		/**
		 * Shared by both caches for keys with no rows, so a miss is not queried again; callers
		 * only ever get copies, so it stays empty.
		 */
		private static List<T73Notify> emptyNotifiers=new ArrayList<>();
		@Override
		public void clearCache(){
			super.clearCache();
			byFolderCache.clear();
			byCauseCache.clear();
		}
		@Override
		public void clearSpur(){
			super.clearSpur();
			folderSpur.clear();
		}
		void createTable(boolean renew) throws SQLException{
			if (renew || !T73.t73rdb_cluster.exists(this.rdbTable)) {
				T73.t73rdb_cluster.dropTable(rdbTable);
				T73.t73rdb_cluster.createTable(rdbTable,ct_folder,ct_nofity,ct_cause);
				// The indexes on folder and cause back the two lookup paths, retrieveByFolder and
				// retrieveByCause.
				T73.t73rdb_cluster.createIndex(rdbTable,ct_folder,false);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_cause,false);
			}
		}
		boolean register(T73Notify n) {
			this.rdbUpdated=true;
			// The caches are cleared and the spurs extended before the write, so a later lookup
			// queries the table and is not stopped by the spur.
			this.clearCache();
			this.folderSpur.add(n.getFolder());
			this.causeSpur.add(n.cause);
			try {
				T73.t73rdb_cluster.deleteAndInsert(rdbTable,
					this.removeWhere(n.getFolder(),n.getCause()),
					this.ct_folder.createValue(n.getFolder().getPath()),
					this.ct_nofity.createValue(n.notify.getContent()),
					this.ct_cause.createValue(n.getCause().getPath())
				);
			} catch (SQLException ex) {
				T73RDB.printSQLError(System.err,this.getClass()+".register()",ex);
				return false;
			}
			return true;
		}
		private PgRDB.Where removeWhere(T73File folder,T73File cause){
			PgRDB.Where where=new PgRDB.Where();
			// A null folder or cause drops that condition, so remove(folder, null) deletes every
			// entry for the folder.
			if (folder!=null) where.append(this.ct_folder.eq(folder.getPath()));
			if (cause!=null) where.append(this.ct_cause.eq(cause.getPath()));
			return where;
		}
		boolean remove(T73File folder,T73File cause) {
			this.rdbUpdated=true;
			this.clearCache();
			try {
				T73.t73rdb_cluster.deleteFrom(this.rdbTable,this.removeWhere(folder,cause));
			} catch (SQLException ex) {
				T73RDB.printSQLError(System.err,this.getClass()+".remove()",ex);
				return false;
			}
			return true;
		}
		private List<T73Notify> retrieveData(PgRDB.Where conditions,PgRDB.OrderBy order) throws SQLException{
			List<T73Notify> ns=new ArrayList<>();
			for(List<String> r:T73.t73rdb_cluster.select(new PgRDB.Fields(this.ct_folder,this.ct_nofity,this.ct_cause),new PgRDB.From(this.rdbTable),conditions,order)){
				// Rows with fewer than three fields are skipped; the read order folder, notify,
				// cause matches the field list and the constructor.
				if (r.size()<3) continue;
				int i=0;
				ns.add(new T73Notify(new T73File(r.get(i++)),r.get(i++),new T73File(r.get(i++))));
			}
			return ns;
		}
		List<T73Notify> retrieveByFolder(T73File file){
			// remove never shrinks the spurs, so a spur hit can still lead to a query that finds
			// nothing.
			if (!this.folderSpur.exists(file)) return new ArrayList<T73Notify>();
			Map<T73File,List<T73Notify>> cache=this.byFolderCache;
			List<T73Notify> ns=cache.get(file);
			if (ns==null) {
				try {
					ns=this.retrieveData(new PgRDB.Where(this.ct_folder.eq(file.getPath())),new PgRDB.OrderBy(this.ct_folder,this.ct_cause));
				} catch (SQLException ex) {
					T73RDB.printSQLError(System.err,this.getClass()+".retrieveByFolder()",ex);
					return new ArrayList<T73Notify>();
				}
				// A failed query returns above without caching, so ns is not null here.
				cache.put(file, (ns.isEmpty())?emptyNotifiers:ns);
			}
			// A copy is returned so callers cannot change the cached list.
			return new ArrayList<T73Notify>(ns);
		}
		@Override
		List<T73Notify> retrieveByCause(T73File cause) {
			if (!this.causeSpur.exists(cause)) return new ArrayList<T73Notify>();
			Map<T73File,List<T73Notify>> cache=this.byCauseCache;
			List<T73Notify> ns=cache.get(cause);
			if (ns==null) {
				try {
					ns=this.retrieveData(new PgRDB.Where(this.ct_cause.eq(cause.getPath())),new PgRDB.OrderBy(this.ct_folder));
				} catch (SQLException ex) {
					T73RDB.printSQLError(System.err,this.getClass()+".removeByCause()",ex);
					return new ArrayList<T73Notify>();
				}
				cache.put(cause, (ns.isEmpty())?emptyNotifiers:ns);
			}
			return new ArrayList<T73Notify>(ns);
		}
		@Override
		List<T73Notify> retrieveAll(){
			List<T73Notify> psData=null;
			try {
				psData=this.retrieveData(null,new PgRDB.OrderBy(this.ct_folder,this.ct_cause));
				T73RDBSet.T73FileToList<T73Notify> by_folder=new T73RDBSet.T73FileToList<>();
				T73RDBSet.T73FileToList<T73Notify> by_cause=new T73RDBSet.T73FileToList<>();
				for(T73Notify psd:psData){
					by_folder.add(psd.getFolder(),psd);
					by_cause.add(psd.getCause(),psd);
				}
				this.byFolderCache=Collections.synchronizedMap(by_folder);
				// Only files with rows become keys, so each rebuilt spur holds exactly the folders
				// or causes in the table; the synchronized block guards iteration over the
				// synchronized map's key set.
				synchronized(this.byFolderCache){ this.folderSpur.set(new HashSet<T73File>(this.byFolderCache.keySet())); }
				this.byCauseCache=Collections.synchronizedMap(by_cause);
				synchronized(this.byCauseCache){ this.causeSpur.set(new HashSet<T73File>(this.byCauseCache.keySet())); }
				return new ArrayList<T73Notify>(psData);
			} catch (SQLException ex) {
				// On failure the old caches and spurs stay in place and an empty list is returned.
				T73RDB.printSQLError(System.err,this.getClass()+".retrieveAll()",ex);
			}
			return new ArrayList<T73Notify>();
		}
	}
}
