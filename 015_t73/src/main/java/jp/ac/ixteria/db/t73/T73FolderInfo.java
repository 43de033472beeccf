/*
 * Keeps a per-folder index of folders and files in a database table, with one row per folder and
 * one per file, linked through a parent-path column. Public writers (register, remove,
 * removeBelow, removeSelfAndBelow) hand their work to the TaskWorkers queue and return at once.
 * The matching _Inside methods do the database work, set the rdbUpdated flag and drop cached
 * trees. retrieveByFolder rebuilds a Usage tree by reading a folder row and then its child rows,
 * recursing into subfolders. It caches each tree in byFolderCache, which every write clears along
 * the changed folder's ancestor chain.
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

import jp.ac.ixteria.db.common.PgRDB.Column;
import jp.ac.ixteria.db.common.PgRDB.DeleteInsert;
import jp.ac.ixteria.db.common.PgRDB.Fields;
import jp.ac.ixteria.db.common.PgRDB.From;
import jp.ac.ixteria.db.common.PgRDB.OrderBy;
import jp.ac.ixteria.db.common.PgRDB.Table;
import jp.ac.ixteria.db.common.PgRDB.Where;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;

class T73FolderInfo extends TaskWorkers implements T73RDBCache {
    protected Table rdbTable;

    /**
     * In-memory node of a folder tree; files is a stored count, while fileList holds the names of
     * the file rows read or to be written.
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
         * Checks the files counter, not fileList, so a node from retrieveData with a stored count
         * but an empty list is not empty.
         */
        boolean isEmpty() {
            if (!subFolders.isEmpty()) {
                return false;
            }
            if (files > 0) {
                return false;
            }
            return true;
        }

        boolean containsFile() {
            if (files > 0) {
                return true;
            }
            for (Usage fi : subFolders) {
                if (fi.containsFile()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Counts every descendant folder, not just direct children. For example, a folder with two
         * subfolders, one of which has three subfolders of its own, gives 3 + 2 = 5.
         */
        int getNumberOfSubFolders() {
            int folders = 0;
            for (Usage fi : subFolders) {
                folders += fi.getNumberOfSubFolders();
            }
            return folders + subFolders.size();
        }

        /**
         * Sums subfolders and fileList entries at every level. For example, a folder with two
         * files and one subfolder holding three files gives (0 + 3) + 1 + 2 = 6.
         */
        int getTotalSize() {
            int num = 0;
            for (Usage fi : subFolders) {
                num += fi.getTotalSize();
            }
            return num + subFolders.size() + fileList.size();
        }
    }

    /**
     * c_files holds a folder's file count; c_rdchg and c_isdir are boolean flags; file rows store
     * false, false and 0.
     */
    private Column ct_path = new Column("c_path");
    private Column ct_parent = new Column("c_parent");
    private Column ct_name = new Column("c_name");
    private Column ct_read = new Column("c_rdchg", "boolean");
    private Column ct_isdir = new Column("c_isdir", "boolean");
    private Column ct_files = new Column("c_files", "integer");

    /**
     * tn only names the table; createTable must create it before any read or write.
     */
    T73FolderInfo(String tn) {
        super(1);
        setWorkerAsDaemon(true);
        setWorkerKeepAlive(true);
        rdbTable = new Table(tn);
    }

    private boolean rdbUpdated = false;

    @Override
    public boolean isRdbUpdated() {
        return rdbUpdated;
    }

    @Override
    public void resetRdbUpdated() {
        rdbUpdated = false;
    }

    /**
     * Synchronized because the worker thread evicts entries while callers read and fill them.
     */
    private Map<T73File, Usage> byFolderCache = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void clearCache() {
        byFolderCache.clear();
    }

    @Override
    public void clearSpur() {
    }

    /**
     * A cached Usage holds its whole subtree, so a change in one folder makes every ancestor's
     * tree stale. The walk goes up through getParentT73File until isValid returns false.
     */
    private void removeCacheAncestors(T73File folder) {
        for (T73File dir = folder; dir.isValid(); dir = dir.getParentT73File()) {
            byFolderCache.remove(dir);
        }
    }

    /**
     * RDBのオブジェクトを作成する.
     *
     * @param renew オブジェクトを作り直す場合は真
     * @throws SQLException RDB操作のエラー
     */
    void createTable(boolean renew) throws SQLException {
        // If the table is missing, or a renewal is asked for, it is dropped and recreated. c_path
        // gets a unique index, and c_parent gets a plain one for child lookups.
        if (renew || !T73.t73rdb_cluster.exists(rdbTable)) {
            T73.t73rdb_cluster.dropTable(rdbTable);
            T73.t73rdb_cluster.createTable(rdbTable, new Column[]{ct_path, ct_parent, ct_name, ct_read, ct_isdir, ct_files});
            T73.t73rdb_cluster.createIndex(rdbTable, ct_path, true);
            T73.t73rdb_cluster.createIndex(rdbTable, ct_parent, false);
        }
    }

    private final int MaxTaskQueueSize = 64;

    /**
     * Eviction runs both before and after the write, so a tree cached by a concurrent
     * retrieveByFolder during the write is dropped too.
     */
    private boolean register_Inside(Usage fi) {
        rdbUpdated = true;
        removeCacheAncestors(fi.folder);
        try {
            ArrayList<DeleteInsert> l_delins = new ArrayList<>();
            // The stored count is taken from fileList here, so any earlier value of files is
            // overwritten.
            fi.files = fi.fileList.size();
            l_delins.add(new DeleteInsert(
                    removeWhere(fi.folder),
                    new ArrayList<>(Arrays.asList(
                            ct_path.createValue(fi.folder.getPath()),
                            ct_parent.createValue(fi.folder.getParentT73File().getPath()),
                            ct_name.createValue(fi.folder.getName()),
                            ct_read.createValue(fi.readChanged ? "true" : "false"),
                            ct_isdir.createValue(fi.isDir ? "true" : "false"),
                            ct_files.createValue(fi.files)
                    ))
            ));
            // An insert list of null makes this a delete only; it clears every file row under the
            // folder so names no longer in fileList do not remain, while subfolder rows stay.
            l_delins.add(new DeleteInsert(
                    removeWhereByParent(fi.folder).append(ct_isdir.isFalse()),
                    null
            ));
            for (String fn : fi.fileList) {
                T73File file = new T73File(fi.folder, fn);
                l_delins.add(new DeleteInsert(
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
                // Entries are flushed in batches of 1024; a folder with 2000 files sends 1024,
                // then 1024, then the remaining 4.
                if (l_delins.size() >= 1024) {
                    T73.t73rdb_cluster.multipleDeleteAndInsert(rdbTable, l_delins);
                    l_delins.clear();
                }
            }
            if (l_delins.size() > 0) {
                T73.t73rdb_cluster.multipleDeleteAndInsert(rdbTable, l_delins);
            }
            removeCacheAncestors(fi.folder);
            return true;
        } catch (SQLException ex) {
            removeCacheAncestors(fi.folder);
            T73RDB.printSQLError(System.err, this.getClass() + ".register()", ex);
            return false;
        }
    }

    /**
     * フォルダ情報の登録
     *
     * @param fi 登録するフォルダ情報
     * @return 真ならば成功
     */
    boolean register(Usage fi) {
        // The caller gets true at once. A failure inside the task is only printed to System.err
        // and never reaches the caller.
        startWorker(arg -> register_Inside(arg), fi, MaxTaskQueueSize);
        return true;
    }

    private Where removeWhere(T73File folder) {
        Where where = new Where();
        // A null folder adds no condition to the Where.
        if (folder != null) {
            where.append(ct_path.eq(folder.getPath()));
        }
        return where;
    }

    private Where removeWhereByParent(T73File folder) {
        Where where = new Where();
        if (folder != null) {
            where.append(ct_parent.eq(folder.getPath()));
        }
        return where;
    }

    /**
     * ひとつの項目の削除
     *
     * @param folder 削除するフォルダ
     * @return 成功した場合は真
     */
    private boolean remove_Inside(T73File folder) {
        rdbUpdated = true;
        removeCacheAncestors(folder);
        try {
            T73.t73rdb_cluster.deleteFrom(rdbTable, removeWhere(folder));
            removeCacheAncestors(folder);
            return true;
        } catch (SQLException ex) {
            T73RDB.printSQLError(System.err, this.getClass() + ".remove()", ex);
            return false;
        }
    }

    /**
     * ひとつの項目の削除
     *
     * @param folder 削除するフォルダ
     * @return 成功した場合は真
     */
    boolean remove(T73File folder) {
        startWorker(arg -> remove_Inside(arg), folder, MaxTaskQueueSize);
        return true;
    }

    /**
     * Goes depth-first, deleting the rows of the deepest folders before their parents, and deletes
     * only the rows whose parent is the folder, never the folder's own row. Each folder and its
     * ancestors are dropped from the cache after its rows are deleted.
     */
    private boolean removeBelow_Inside(T73File folder) {
        rdbUpdated = true;
        try {
            // Only directory rows are recursed into; a false result from a child call is ignored
            // and the loop goes on.
            for (Usage fi : retrieveData(
                    new Where(ct_parent.eq(folder.getPath()), ct_isdir.isTrue()),
                    new OrderBy(ct_name))) {
                removeBelow_Inside(fi.folder);
            }
            T73.t73rdb_cluster.deleteFrom(rdbTable, removeWhereByParent(folder));
            removeCacheAncestors(folder);
            return true;
        } catch (SQLException ex) {
            T73RDB.printSQLError(System.err, this.getClass() + ".removeBelow()", ex);
            return false;
        }
    }

    /**
     * フォルダ以下のファイル関係を削除 関係するすべての項目を削除
     *
     * @param folder 削除するフォルダ
     * @return 成功した場合は真
     */
    boolean removeBelow(T73File folder) {
        startWorker(arg -> removeBelow_Inside(arg), folder, MaxTaskQueueSize);
        return true;
    }

    /**
     * フォルダ自身とそれ以下のファイル関係を削除
     *
     * @param folder 削除するフォルダ
     * @return 成功した場合は真
     */
    boolean removeSelfAndBelow_Inside(T73File folder) {
        // Both results are ignored, so this returns true even when a step failed.
        removeBelow_Inside(folder);
        remove_Inside(folder);
        return true;
    }

    /**
     * フォルダ自身とそれ以下のファイル関係を削除
     *
     * @param folder 削除するフォルダ
     * @return 成功した場合は真
     */
    boolean removeSelfAndBelow(T73File folder) {
        startWorker(arg -> removeSelfAndBelow_Inside(arg), folder, MaxTaskQueueSize);
        return true;
    }

    /**
     * 該当するフォルダ情報を読み出す
     *
     * @param where 検索条件
     * @param order 並び順
     * @return 該当するフォルダ情報
     *
     * @throws SQLException RDB操作のエラー
     */
    private List<Usage> retrieveData(Where where, OrderBy order) throws SQLException {
        List<Usage> fis = new ArrayList<>();
        for (List<String> r : T73.t73rdb_cluster.select(
                new Fields(ct_path, ct_read, ct_isdir, ct_files),
                new From(rdbTable),
                where,
                order
        )) {
            // Rows with fewer than the four selected fields are skipped.
            if (r.size() < 4) {
                continue;
            }
            Usage fi = new Usage(new T73File(r.get(0)));
            String read = r.get(1);
            // Boolean columns arrive as text, with "t" meaning true.
            if ("t".equals(read)) {
                fi.readChanged = true;
            }
            String isdir = r.get(2);
            fi.isDir = "t".equals(isdir);
            // files comes from the stored column, while fileList stays empty; only
            // retrieveByFolder fills it.
            fi.files = TextUtility.textToInteger(r.get(3));
            fis.add(fi);
        }
        return fis;
    }

    /**
     * フォルダ情報を読み出す
     *
     * @param folder 対象のフォルダ
     * @return 見つかったフォルダ情報
     *
     * その際に結果をキャッシュに格納する
     */
    Usage retrieveByFolder(T73File folder) {
        // Also caches misses: when the folder has no row, null is stored, so later calls return
        // null until the entry is evicted or clearCache runs. A failed query, here or for any
        // subfolder below, returns null without caching, so the next call reads again.
        Map<T73File, Usage> cache = byFolderCache;
        Usage folderInfo = cache.get(folder);
        if (folderInfo == null) {
            try {
                List<Usage> fis = retrieveData(
                        new Where(ct_path.eq(folder.getPath())),
                        new OrderBy(ct_path)
                );
                // When the folder has no row, folderInfo stays null and that null is what gets put
                // into the cache.
                if (!fis.isEmpty()) {
                    folderInfo = fis.get(0);
                    for (Usage fi : retrieveData(
                            new Where(ct_parent.eq(folder.getPath())),
                            new OrderBy(ct_name)
                    )) {
                        // Subfolders recurse through retrieveByFolder, so each subtree is cached
                        // under its own key as well.
                        if (fi.isDir) {
                            Usage sfi = retrieveByFolder(fi.folder);
                            if (sfi == null) {
                                return null;
                            }
                            folderInfo.subFolders.add(sfi);
                        } else {
                            folderInfo.fileList.add(fi.folder.getName());
                        }
                    }
                }
            } catch (SQLException ex) {
                T73RDB.printSQLError(System.err, this.getClass() + ".retrieveByFolder()", ex);
                return null;
            }
            cache.put(folder, folderInfo);
        }
        return folderInfo;
    }

}
