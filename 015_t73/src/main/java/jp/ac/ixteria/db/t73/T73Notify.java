/*
 * Keeps notification entries in a three-column database table managed by NotifySet; each entry
 * ties a folder and a cause file to a recipient-group description. register and remove write
 * through to the table and drop every in-memory cache. retrieveByFolder and retrieveByCause read
 * rows on demand and cache the list for each key, while retrieveAll reloads everything and
 * rebuilds both caches at once. The folder and cause spurs are checked before any query, so a key
 * missing from its spur returns an empty list without touching the database.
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
 * T73Notify: 通知記述
 *
 */
public class T73Notify extends T73RDBSet.DSet<T73Notify> implements Serializable{
    private T73File folder;
    /** 宛先グループ */
    private T73GroupList notify;
    public T73File getFolder(){ return folder; }
    /**
     * Resolves the group description into a group through the given resolver, passing the listener
     * on to T73GroupList.getGroup.
     */
    T73Group getNotifyGroup(T73Group.GroupResolver gm, T73.T73StatusListener lis){ return notify.getGroup(gm,lis); }
    /** 原因：一般ファイル */
    private T73File cause;
    public T73File getCause(){ return cause; }
    
    /**
     * 通知登録の新規作成
     * @param f 対象フォルダ
     * @param n 宛先グループの記述
     * @param c 原因となるファイルの一般ファイル
     */
    T73Notify(T73File f, String n, T73File c){
        folder = f;
        notify = new T73GroupList(n);
        cause = c;
    }

    /**
     * 同値比較。
     */
    @Override
    boolean equivalentTo(T73Notify n) {
        // Two entries match only when folder, group description and cause are all equal; null
        // never matches.
        if( n == null ) return false;
        if( !folder.equals(n.folder) ) return false;
        if( !notify.equals(n.notify) ) return false;
        if( !cause.equals(n.cause) ) return false;
        return true;
    }
    
    /**
     * folderとcauseをキーとした通知の管理表
     */
    static class NotifySet extends T73RDBSet<T73Notify>{
        NotifySet(String tn){
            super(tn);
            // ct_folder is already set here because field initializers run right after super(tn).
            folderSpur= new ColumnSpur(ct_folder);
        }
        private PgRDB.Column ct_folder= new PgRDB.Column("c_folder");
        private PgRDB.Column ct_nofity= new PgRDB.Column("c_notify");
        
        /**
         * Per-key result lists; retrieveAll swaps these maps for new ones rather than clearing
         * them.
         */
        private Map<T73File,List<T73Notify>> byFolderCache= Collections.synchronizedMap(new T73RDBSet.T73FileToList<>());
        private Map<T73File,List<T73Notify>> byCauseCache= Collections.synchronizedMap(new T73RDBSet.T73FileToList<>());

        /** 存在しない通知者の空表 */
        private static List<T73Notify> emptyNotifiers = new ArrayList<>();
        @Override
        public void clearCache() {
            super.clearCache();
            byFolderCache.clear();
            byCauseCache.clear();
        }

        private ColumnSpur folderSpur;
        @Override
        public void clearSpur(){
            super.clearSpur();
            folderSpur.clear();
        }

        /**
         * NotiyTableの作成。
         * 裏で参照されているデータベースを初期化する。
         * @param renew 再作成フラグ
         * @throws SQLException SQL処理エラーが発生したときスローされる。
         */
        void createTable(boolean renew) throws SQLException {
            // The table is dropped and rebuilt only when renew is set or the table is missing, so
            // renew discards every stored notification.
            if( renew || !T73.t73rdb_cluster.exists(rdbTable) ){
                T73.t73rdb_cluster.dropTable(rdbTable);
                T73.t73rdb_cluster.createTable(
                    rdbTable, 
                    new PgRDB.Column[]{
                        ct_folder, ct_nofity, ct_cause
                    }
                );
                T73.t73rdb_cluster.createIndex(rdbTable, ct_folder, false);
                T73.t73rdb_cluster.createIndex(rdbTable, ct_cause, false);
            }
        }

        /**
         * 通知の登録。
         * @param n : 通知記述
         * @return 正常に受付けたときtrue
         */
        boolean register(T73Notify n) {
            rdbUpdated = true;
            clearCache();
            // The keys go into the spurs first so the next lookup for this folder or cause is not
            // cut short to an empty list.
            folderSpur.add(n.getFolder());
            causeSpur.add(n.cause);
            try {
                // Deleting by folder and cause before inserting keeps one row per pair:
                // registering folder /a with cause /b twice leaves only the second group
                // description.
                T73.t73rdb_cluster.deleteAndInsert(
                    rdbTable,
                    removeWhere(n.getFolder(), n.getCause()),
                    new PgRDB.Value[]{
                        ct_folder.createValue(n.getFolder().getPath()),
                        ct_nofity.createValue(n.notify.getContent()),
                        ct_cause.createValue(n.getCause().getPath())
                    }
                );
                return true;
            } catch (SQLException ex) {
                T73RDB.printSQLError(System.err, this.getClass() + ".register()", ex);
            }
            return false;
        }
        /**
         * 削除に関する抽出条件の生成
         * @param d フォルダ
         * @param uk 原因となる根拠の一般ファイル
         */
        private PgRDB.Where removeWhere(T73File d, T73File uk){
            PgRDB.Where where= new PgRDB.Where();
            // Each null key is left out of the condition; with both null the Where is empty.
            if( d != null ) where.append(ct_folder.eq(d.getPath()));
            if( uk != null ) where.append(ct_cause.eq(uk.getPath()));
            return where;
        }
        /**
         * 通知の解除。
         * d, uk について、値がセットされている検索キーを条件として通知を解除する。キーが全てnullのとき、条件無しで削除する。
         * @param d : 対象フォルダの通知を削除する場合に指定する。
         * @param uk : 通知の根拠となる一般ファイルを指定して、それに関連する通知を削除する。
         * @return 正常に受付けたときtrue
         */
        boolean remove(T73File d, T73File uk) {
            // Spurs are not trimmed here, so a removed key may still pass the spur check; the next
            // lookup then queries, finds nothing and caches the shared empty list.
            rdbUpdated = true;
            clearCache();
            try {
                T73.t73rdb_cluster.deleteFrom(rdbTable, removeWhere(d,uk));
                return true;
            } catch (SQLException ex) {
                T73RDB.printSQLError(System.err, this.getClass() + ".remove()", ex);
            }
            return false;
        }
        
        /**
         * データベースの読み込み。
         * @param conditions SQLの検索Where句
         * @param order  SQLの検索OrderBy句
         * @return 抽出結果のリスト
         * @throws SQLException SQL例外
         */
        private List<T73Notify> retrieveData(PgRDB.Where conditions, PgRDB.OrderBy order) throws SQLException {
            List<T73Notify> ns= new ArrayList<>();
            for(List<String> r: T73.t73rdb_cluster.select(
                new PgRDB.SQLPhrase[]{
                    new PgRDB.Fields(new PgRDB.SQLText[]{ct_folder, ct_nofity, ct_cause}),
                    new PgRDB.From(new PgRDB.Table[]{rdbTable}), conditions, order
                })
            ){
                // Rows with fewer than three values are skipped instead of failing the whole read.
                if( r.size()< 3 ) continue;
                ns.add(new T73Notify(new T73File(r.get(0)), r.get(1), new T73File(r.get(2))) );
            }
            return ns;
        }
        /**
         * 対象フォルダが一致する通知のリストを返す。
         * 通知が無いフォルダは空リストとしてキャッシュする。
         * @param f : 対象のフォルダ
         */
        List<T73Notify> retrieveByFolder(T73File f) {
            if( !folderSpur.exists(f) ) return new ArrayList<>();
            Map<T73File,List<T73Notify>> cache= byFolderCache;
            List<T73Notify> ns= cache.get(f);
            if( ns == null ){
                try{
                    ns= retrieveData(
                        new PgRDB.Where(new PgRDB.SQLText[]{ct_folder.eq(f.getPath())}),
                        new PgRDB.OrderBy(new PgRDB.Column[]{ct_folder, ct_cause})
                    ); 
                }   catch (SQLException ex) {
                    T73RDB.printSQLError(System.err, this.getClass() + ".retrieveByFolder()", ex);
                    // A failed query is not cached, so the next call tries the database again.
                    return new ArrayList<>();
                }
                cache.put(f, ns.isEmpty()? emptyNotifiers : ns);
            }
            // Each returned list is a fresh copy, so callers may change it without touching the
            // cache.
            return new ArrayList<>(ns);
        }
        
        /**
         * 通知要因が一致する通知のリストを返す。
         * @param uk : 通知要因の一般ファイル
         */
        @Override
        List<T73Notify> retrieveByCause(T73File uk) {
            // Same flow as retrieveByFolder, but rows are ordered by folder only.
            if( !causeSpur.exists(uk) ) return new ArrayList<>();
            Map<T73File,List<T73Notify>> cache= byCauseCache;
            List<T73Notify> ns= cache.get(uk);
            if( ns == null ){
                try {
                    ns= retrieveData(
                        new PgRDB.Where(new PgRDB.SQLText[]{ct_cause.eq(uk.getPath())}),
                        new PgRDB.OrderBy(new PgRDB.Column[]{ct_folder})
                    );
                } catch (SQLException ex) {
                    T73RDB.printSQLError(System.err, this.getClass() + ".retrieveByCause()", ex);
                    return new ArrayList<>();
                }
                cache.put(uk, ns.isEmpty()? emptyNotifiers : ns);
            }
            return new ArrayList<>(ns);
        }
        
        /**
         * 全通知の読み込み
         */
        @Override
        List<T73Notify> retrieveAll(){
            List<T73Notify> psData= null;
            try {
                // A null Where reads every row.
                psData= retrieveData(null,
                    new PgRDB.OrderBy(new PgRDB.Column[]{ct_folder, ct_cause})
                );
                T73RDBSet.T73FileToList<T73Notify> by_folder= new T73RDBSet.T73FileToList<>();
                T73RDBSet.T73FileToList<T73Notify> by_cause= new T73RDBSet.T73FileToList<>();
                for(T73Notify psd: psData){
                    by_folder.add(psd.getFolder(), psd);
                    by_cause.add(psd.getCause(), psd);
                }
                byFolderCache= Collections.synchronizedMap(by_folder);
                // The key set is copied inside the map's lock, as iterating a synchronized map's
                // view requires; the spur then holds exactly the folders that have at least one
                // row.
                synchronized(byFolderCache){ folderSpur.set(new HashSet<>(byFolderCache.keySet())); }
                byCauseCache= Collections.synchronizedMap(by_cause);
                synchronized(byCauseCache){ causeSpur.set(new HashSet<>(byCauseCache.keySet())); }
                return new ArrayList<>(psData);
            } catch (SQLException ex) {
                T73RDB.printSQLError(System.err, this.getClass() + ".retrieveAll()", ex);
            }
            // On SQL failure the previous caches and spurs stay in place and an empty list is
            // returned.
            return new ArrayList<>();
        }
    }
        
    
}
