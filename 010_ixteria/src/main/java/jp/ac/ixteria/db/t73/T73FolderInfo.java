/*
 * Keeps a table of folders and the files in them, one row per entry with its path, parent path,
 * name, read-changed flag, directory flag and file count. retrieveByFolder rebuilds a tree of
 * Usage objects from this table on demand. The write methods register, remove, removeBelow and
 * removeSelfAndBelow queue their matching _Inside method on the TaskWorkers worker, with a queue
 * bound of MaxTaskQueueSize, and return true at once; that value says nothing about success. Reads
 * are cached per folder, and every write drops the cache entries of the folder and all its
 * ancestors, because an ancestor's cached Usage holds the changed folder as a subtree.
 */
package jp.ac.ixteria.db.t73;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;

class T73FolderInfo extends TaskWorkers implements T73RDBCache {

	/**
	 * A folder node: subFolders holds nested Usage nodes, fileList holds the names of plain files,
	 * and files is a count. register_Inside sets files from fileList, and retrieveData sets it
	 * from c_files.
	 */
	static class Usage implements Serializable {
		T73File folder;
		List<Usage> subFolders = new ArrayList<>();
		private int files = 0;
		List<String> fileList = new ArrayList<>();
		boolean readChanged = false;
		boolean isDir = true;
		Usage(T73File dir) {
			folder = dir;
		}
		/**
		 * isEmpty reads the files count, not fileList.
		 */
		boolean isEmpty() {
			if (!subFolders.isEmpty()) return false;
			if (files > 0) return false;
			return true;
		}
		boolean containsFile() {
			if (files > 0) return true;
			for (Usage fi : subFolders) {
				if (fi.containsFile()) return true;
			}
			return false;
		}
		/**
		 * Subfolders are counted at every depth: a folder containing B, where B contains C, gives
		 * 2.
		 */
		int getNumberOfSubFolders() {
			int folders = 0;
			for (Usage fi : subFolders) {
				folders += fi.getNumberOfSubFolders();
			}
			return folders + subFolders.size();
		}
		/**
		 * Every subfolder and file name is counted at all depths. A folder with file x and
		 * subfolder B holding y and z gives 2 + 1 + 1 = 4.
		 */
		int getTotalSize() {
			int num = 0;
			for (Usage fi : subFolders) {
				num += fi.getTotalSize();
			}
			return num + subFolders.size() + fileList.size();
		}
	}

	protected PgRDB.Table rdbTable;

	private PgRDB.Column ct_path = new PgRDB.Column("c_path");
	private PgRDB.Column ct_parent = new PgRDB.Column("c_parent");
	private PgRDB.Column ct_name = new PgRDB.Column("c_name");
	private PgRDB.Column ct_read = new PgRDB.Column("c_rdchg", "boolean");
	private PgRDB.Column ct_isdir = new PgRDB.Column("c_isdir", "boolean");
	private PgRDB.Column ct_files = new PgRDB.Column("c_files", "integer");

	T73FolderInfo(String tn) {
		super(1);
		this.setWorkerAsDaemon(true);
		this.setWorkerKeepAlive(true);
		rdbTable = new PgRDB.Table(tn);
	}

	private boolean rdbUpdated = false;

	@Override
	public boolean isRdbUpdated() { return rdbUpdated; }
	@Override
	public void resetRdbUpdated() { rdbUpdated = false; }

	private Map<T73File,Usage> byFolderCache = Collections.synchronizedMap(new HashMap<>());

	@Override
	public void clearCache() {
		byFolderCache.clear();
	}

	@Override
	public void clearSpur() {}

	/**
	 * Drops the folder and each parent in turn, stopping at the first path for which isValid is
	 * false. For a/b/c it drops a/b/c, a/b and then a, if each is valid.
	 */
	private void removeCacheAncestors(T73File folder) {
		for (T73File dir=folder; dir.isValid(); dir=dir.getParentT73File()) {
			byFolderCache.remove(dir);
		}
	}

	void createTable(boolean renew) throws SQLException {
		if (renew || !T73.t73rdb_cluster.exists(rdbTable)) {
			T73.t73rdb_cluster.dropTable(rdbTable);
			T73.t73rdb_cluster.createTable(rdbTable,
				ct_path,
				ct_parent,
				ct_name,
				ct_read,
				ct_isdir,
				ct_files
			);
			// The unique index on c_path keeps one row per path. The c_parent index serves the
			// child lookups.
			T73.t73rdb_cluster.createIndex(rdbTable, ct_path, true);
			T73.t73rdb_cluster.createIndex(rdbTable, ct_parent, false);
		}
	}

	private final int MaxTaskQueueSize = 64;

	/**
	 * Writes the folder's own row, deletes all non-directory rows under it, and reinserts one row
	 * per name in fileList. Files no longer listed therefore disappear, while subfolder rows are
	 * left alone. The cache is dropped before and again after the write, so an entry cached by a
	 * read in between is also discarded.
	 */
	private boolean register_Inside(Usage fi) {
		rdbUpdated = true;
		removeCacheAncestors(fi.folder);
		try {
			ArrayList<PgRDB.DeleteInsert> l_delins = new ArrayList<>();
			fi.files = fi.fileList.size();
			l_delins.add(new PgRDB.DeleteInsert(
				removeWhere(fi.folder),
				new ArrayList<>(Arrays.asList(
					ct_path.createValue(fi.folder.getPath()),
					ct_parent.createValue(fi.folder.getParentT73File().getPath()),
					ct_name.createValue(fi.folder.getName()),
					ct_read.createValue(fi.readChanged?"true":"false"),
					ct_isdir.createValue(fi.isDir?"true":"false"),
					ct_files.createValue(fi.files)
				))
			));
			l_delins.add(new PgRDB.DeleteInsert(
				removeWhereByParent(fi.folder)
				.append(ct_isdir.isFalse()),
				null
			));
			for (String fn : fi.fileList) {
				T73File file = new T73File(fi.folder,fn);
				l_delins.add(new PgRDB.DeleteInsert(
					removeWhere(file),
					new ArrayList<>(Arrays.asList(
						ct_path.createValue(file.getPath()),
						ct_parent.createValue(fi.folder.getPath()),
						ct_name.createValue(fn),
						ct_read.createValue("false"),
						ct_isdir.createValue("false"),
						ct_files.createValue(0)
					))
				));
				// Operations are sent in batches of 1024. The first batch carries the folder row
				// and the delete of old file rows, so both run before any file insert.
				if(l_delins.size() >= 1024) {
					T73.t73rdb_cluster.multipleDeleteAndInsert(rdbTable,l_delins);
					l_delins.clear();
				}
			}
			if(l_delins.size()>0) {
				T73.t73rdb_cluster.multipleDeleteAndInsert(rdbTable,l_delins);
			}
			removeCacheAncestors(fi.folder);
			return true;
		}
		catch (SQLException ex) {
			removeCacheAncestors(fi.folder);
			T73RDB.printSQLError(System.err, getClass()+".register()", ex);
			return false;
		}
	}

	/**
	 * fi is read later on the worker, which also sets fi.files, so the caller should not change fi
	 * after this call.
	 */
	boolean register(Usage fi) {
		startWorker(this::register_Inside,fi,MaxTaskQueueSize);
		return true;
	}

	private PgRDB.Where removeWhere(T73File folder) {
		PgRDB.Where where = new PgRDB.Where();
		if (folder != null) {
			where.append(ct_path.eq(folder.getPath()));
		}
		return where;
	}

	private PgRDB.Where removeWhereByParent(T73File folder) {
		PgRDB.Where where = new PgRDB.Where();
		if (folder != null) {
			where.append(ct_parent.eq(folder.getPath()));
		}
		return where;
	}

	/**
	 * Only the row with this exact path is deleted. Rows of its children stay; removeSelfAndBelow
	 * deletes both.
	 */
	private boolean remove_Inside(T73File folder) {
		rdbUpdated = true;
		removeCacheAncestors(folder);
		try {
			T73.t73rdb_cluster.deleteFrom(
				rdbTable,
				removeWhere(folder)
			);
			removeCacheAncestors(folder);
			return true;
		}
		catch (SQLException ex) {
			T73RDB.printSQLError(System.err, getClass()+".remove()", ex);
			return false;
		}
	}

	boolean remove(T73File folder) {
		startWorker(this::remove_Inside,folder,MaxTaskQueueSize);
		return true;
	}

	/**
	 * Child directories are handled first, depth-first, and then every row whose parent is this
	 * folder is deleted. For example, with a containing b and b containing x, the call on a
	 * deletes x, then b and any files of a. The row of the folder itself stays.
	 */
	private boolean removeBelow_Inside(T73File folder) {
		rdbUpdated = true;
		try {
			for (Usage fi : retrieveData(
					new PgRDB.Where(
						ct_parent.eq(folder.getPath()),
						ct_isdir.isTrue()
					),
					new PgRDB.OrderBy(
						ct_name
					)
				)
			) {
				removeBelow_Inside(fi.folder);
			}
			T73.t73rdb_cluster.deleteFrom(
				rdbTable,
				removeWhereByParent(folder)
			);
			removeCacheAncestors(folder);
			return true;
		}
		catch (SQLException ex) {
			T73RDB.printSQLError(System.err, getClass()+".removeBelow()", ex);
			return false;
		}
	}

	boolean removeBelow(T73File folder) {
		startWorker(this::removeBelow_Inside,folder,MaxTaskQueueSize);
		return true;
	}

	/**
	 * Calls the _Inside methods directly rather than queuing two tasks. Their results are ignored.
	 */
	boolean removeSelfAndBelow_Inside(T73File folder) {
		removeBelow_Inside(folder);
		remove_Inside(folder);
		return true;
	}

	boolean removeSelfAndBelow(T73File folder) {
		startWorker(this::removeSelfAndBelow_Inside,folder,MaxTaskQueueSize);
		return true;
	}

	/**
	 * Boolean columns come back as "t" for true, and any other text counts as false. Rows with
	 * fewer than four fields are skipped. Parent and name are not selected, so each Usage is built
	 * from its path alone.
	 */
	private List<Usage> retrieveData(PgRDB.Where conditions, PgRDB.OrderBy order) throws SQLException {
		List<Usage> fis = new ArrayList<>();
		for (List<String> r : T73.t73rdb_cluster.select(
				new PgRDB.Fields(ct_path,ct_read,ct_isdir,ct_files),
				new PgRDB.From(rdbTable),
				conditions,
				order
		)) {
			if (r.size() < 4) continue;
			Usage fi = new Usage(new T73File(r.get(0)));
			String read = r.get(1);
			if ("t".equals(read)) fi.readChanged = true;
			String isdir = r.get(2);
			fi.isDir = "t".equals(isdir);
			fi.files = TextUtility.textToInteger(r.get(3));
			fis.add(fi);
		}
		return fis;
	}

	/**
	 * Reads the folder's row, then its children ordered by name, recursing into directories so
	 * each subfolder is cached under its own key. A subfolder listed as a child but without its
	 * own row also yields null for the whole call. Callers receive the cached object itself, not a
	 * copy.
	 */
	Usage retrieveByFolder(T73File folder) {
		Map<T73File,Usage> cache = byFolderCache;
		Usage folderInfo = cache.get(folder);
		if(folderInfo == null) {
			try {
				List<Usage> fis = retrieveData(
									new PgRDB.Where(ct_path.eq(folder.getPath())),
									new PgRDB.OrderBy(ct_path)
								);
				if (!fis.isEmpty()) {
					folderInfo = fis.get(0);
					for (Usage fi : retrieveData(
							new PgRDB.Where(ct_parent.eq(folder.getPath())),
							new PgRDB.OrderBy(ct_name)
					)) {
						if (fi.isDir) {
							Usage sfi = retrieveByFolder(fi.folder);
							if (sfi == null) return null;
							folderInfo.subFolders.add(sfi);
						}
						else {
							folderInfo.fileList.add(fi.folder.getName());
						}
					}
				}
			}
			catch (SQLException ex) {
				T73RDB.printSQLError(System.err, getClass()+".retrieveByFolder()", ex);
				return null;
			}
			// null is also cached for a missing folder, and it is returned until clearCache or
			// removeCacheAncestors drops it. A failed query, here or for any subfolder below,
			// returns null above without caching, so the next call reads again.
			cache.put(folder, folderInfo);
		}
		return folderInfo;
	}

}
