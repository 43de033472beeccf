package jp.ac.ixteria.edb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;

/**
 * 環境情報
 */
public class EdbPreferences {
    /**
     * All settings live under the user preference node for the EDB class's package.
     */
    static Preferences edbPrefs = Preferences.userNodeForPackage(EDB.class);

    static final String NodeName_ACCOUNT = "ACCOUNT";
    static final String NodeName_WAREHOUSE = "WAREHOUSE";
    static final String NodeName_FOOTPRINT = "FOOTPRINT";
    static final String NodeName_VIEW = "VIEW";
    static final String NodeName_EID = "EID";
    public static final int MaximumNumberOfFootprints = 64;

    /** ユーザアカウントEID取得
     * @return EID
     */
    public static EdbEID getAccountEID() {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        // Returns EID 0 when no account has been recorded.
        return new EdbEID(prefs.getInt(NodeName_EID,0));
    }

    /** ユーザアカウントEID記録
     * @param eh ユーザアカウント
     */
    public static void putAccountEID(EdbEIDHolder eh) {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        prefs.putInt(NodeName_EID, eh.eid().get());
    }

    /** 利用者UID取得
     * @return 利用者UID
     */
    public static String getAccountAITUID() {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        return prefs.get("AITUID",""); // 存在しない場合は""が返る
    }

    /** 利用者UID記録
     * @param uid 利用者UID
     */
    public static void putAccountAITUID(String uid) {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        prefs.put("AITUID",uid); // null -> NPE
    }

    /** 証明書PKCS#12パス取得
     * @return 証明書パス
     */
    public static String getAccountPKCS12() {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        return prefs.get("PKCS#12",null); // 存在しない場合はnullが返る
    }

    /** 証明書PKCS#12パス記録
     * @param path 証明書パス
     */
    public static void putAccountPKCS12(String path) {
        Preferences prefs = edbPrefs.node(NodeName_ACCOUNT);
        prefs.put("PKCS#12",path); // null -> NPE
    }

    /** 倉庫フォルダ取得
     * @return 倉庫フォルダ
     */
    public static File getWarehouseDirectory() {
        Preferences prefs = edbPrefs.node(NodeName_WAREHOUSE);
        // Defaults to the user's home directory when no folder has been saved.
        return new File(prefs.get("DIR",System.getProperty("user.home")));
    }

    /** 倉庫フォルダ記録
     * @param path 倉庫フォルダ
     */
    public static void putWarehouseDirectory(File path) {
        Preferences prefs = edbPrefs.node(NodeName_WAREHOUSE);
        // A file path stores its parent folder; a path with no parent stores nothing.
        String dir = path.isDirectory() ? path.getPath() : path.getParent();
        if(dir != null) prefs.put("DIR", dir);
    }

    // Item value

    /** 値の取得
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param defaultvalue デフォルト値
     * @return 値
     */
    public static String getString(String path, String defaultvalue) {
        // The last path segment is the key, all earlier segments are nodes; node() creates missing
        // nodes. For "A/B/KEY", node A, then B, then key KEY. A path without "/" reads a key
        // directly under the root.
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        return prefs.get(nodes[nodes.length - 1], defaultvalue);
    }

    /** 値の記録
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param value 記録値
     */
    public static void putString(String path, String value) {
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        prefs.put(nodes[nodes.length - 1], value);
    }

    /** 値の取得
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param defaultvalue デフォルト値
     * @return 値
     */
    public static boolean getBoolean(String path, boolean defaultvalue) {
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        return prefs.getBoolean(nodes[nodes.length - 1], defaultvalue);
    }

    /** 値の記録
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param value 記録値
     */
    public static void putBoolean(String path, boolean value) {
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        prefs.putBoolean(nodes[nodes.length - 1], value);
    }

    /** 値の取得
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param defaultvalue デフォルト値
     * @return 値
     */
    public static int getInteger(String path, int defaultvalue) {
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        return prefs.getInt(nodes[nodes.length - 1], defaultvalue);
    }

    /** 値の記録
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param value 記録値
     */
    public static void putInteger(String path, int value) {
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        prefs.putInt(nodes[nodes.length - 1], value);
    }

    /** 値の取得
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param defaultvalue デフォルト値
     * @return 値
     */
    public static double getDouble(String path, double defaultvalue) {
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        return prefs.getDouble(nodes[nodes.length - 1], defaultvalue);
    }

    /** 値の記録
     * @param path Preferenceパス (Node/Node/.../Key)
     * @param value 記録値
     */
    public static void putDouble(String path, double value) {
        String[] nodes = path.split("/");
        Preferences prefs = edbPrefs;
        for(int i = 0; i < (nodes.length - 1); i++) prefs = prefs.node(nodes[i]); // mkdir
        prefs.putDouble(nodes[nodes.length - 1], value);
    }

    // Window state

    /** 表示状態取得
     * @param cn クラス名
     * @param defaultvalue デフォルト値
     * @return 表示状態
     */
    public static boolean getViewState(String cn, boolean defaultvalue) {
        // Dots in the class name become node separators, so "a.b.C" is stored under
        // VIEW/a/b/C/STATE.
        cn = cn.replaceAll("\\.", "/");
        return getBoolean(NodeName_VIEW+"/"+cn+"/STATE", defaultvalue);
    }

    /** 表示状態記録
     * @param cn クラス名
     * @param value 表示状態
     */
    public static void putViewState(String cn, boolean value) {
        cn = cn.replaceAll("\\.", "/");
        putBoolean(NodeName_VIEW+"/"+cn+"/STATE", value);
    }

    /** 表示幅取得
     * @param cn クラス名
     * @param defaultvalue デフォルト値
     * @return 表示幅
     */
    public static int getViewWidth(String cn, int defaultvalue) {
        cn = cn.replaceAll("\\.", "/");
        return getInteger(NodeName_VIEW+"/"+cn+"/WIDTH", defaultvalue);
    }

    /** 表示幅記録
     * @param cn クラス名
     * @param value 表示幅
     */
    public static void putViewWidth(String cn, int value) {
        cn = cn.replaceAll("\\.", "/");
        putInteger(NodeName_VIEW+"/"+cn+"/WIDTH", value);
    }

    // Clear

    /** 表示設定消去
     * @param xn 要素名
     */
    public static void clearViewStatus(String xn) {
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_VIEW).node(xn);
        // Failure to remove is only printed; the caller is not told.
        try { prefs.removeNode(); } catch (BackingStoreException | IllegalStateException | UnsupportedOperationException ex) { System.err.println(ex); }
    }

    // Utilities for Footprint

    /** 足跡追加
     * @param xn 要素名
     * @param eh 対象EdbEIDHolder
     */
    public static void putFootprint(String xn, EdbEIDHolder eh) {
        // Invalid EIDs are never recorded. The value is the current time in epoch milliseconds
        // under a key of the EID text.
        if(!eh.eidIsValid()) return;
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
        prefs.putLong(eh.eid().toString(), ChronoUtility.nowAsEpochMillisecond());
    }

    /** 足跡追加 (要素名はタプルから取得)
     * @param edb 対象EDB
     * @param eh 対象EdbEIDHolder
     */
    public static void putFootprint(EDB edb, EdbEIDHolder eh) {
        if(!eh.eidIsValid()) return;
        // The tuple is fetched on a worker so its element name can be used as the footprint group
        // without blocking the caller; unfound tuples record nothing.
        edb.startWorker(eid -> {
            EdbTuple tuple = edb.getTuple(eid);
            if(tuple != null) putFootprint(tuple.getXN(), eid);
        }, eh.eid());
    }

    /** 足跡削除
     * @param xn 要素名
     * @param eh 対象EdbEIDHolder
     */
    public static void removeFootprint(String xn, EdbEIDHolder eh) {
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
        prefs.remove(eh.eid().toString());
    }

    /** 足跡削除
     * @param xn 要素名
     */
    public static void removeFootprints(String xn) {
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
        try { prefs.removeNode(); } catch (BackingStoreException | IllegalStateException | UnsupportedOperationException ex) { System.err.println(ex); }
    }

    /** 時刻付きEID (新しい順に整列) */
    private static class TimeStampedEID implements java.lang.Comparable {
        int eid;
        long ts;

        TimeStampedEID(int e, long t) { eid = e; ts = t; }

        @Override
        public int compareTo(Object o) {
            // Orders newest first: a larger timestamp sorts earlier. Comparing by sign of the
            // difference avoids truncating a long to int.
            if(o == null || !(o instanceof TimeStampedEID)) return -1;
            long l = this.ts - ((TimeStampedEID)o).ts;
            if(l < 0) return 1;
            if(l > 0) return -1;
            return 0;
        }
    }

    /** 最終参照リスト取得
     * @param xn 要素名
     * @param msize 最大リスト長指定 (0以下は制限なし)
     * @return リスト
     */
    public static List<EdbEID> getFootprints(String xn, int msize) {
        List<EdbEID> l_fp = new ArrayList<>();
        xn = xn.replaceAll("\\.", "/");
        Preferences prefs = edbPrefs.node(NodeName_FOOTPRINT).node(xn).node(NodeName_EID);
        String[] eids;
        // Any failure reading keys yields an empty list.
        try { eids = prefs.keys(); } catch(Exception ex) { return l_fp; } // 取得失敗時は空リスト
        int size = eids.length; // size of footprint
        TimeStampedEID[] tseid = new TimeStampedEID[size];
        for(int i = 0; i < size; i++) {
            // A missing timestamp reads as 0, so such entries sort last.
            tseid[i] = new TimeStampedEID(TextUtility.textToInteger(eids[i]), prefs.getLong(eids[i], 0));
        }
        // After sorting, index 0 is the most recent footprint.
        Arrays.sort(tseid);

        // 過剰を削除
        if(size > MaximumNumberOfFootprints) {
            // Entries beyond the newest 64 are deleted from storage; with 70 stored, the 6 oldest
            // are removed.
            for(int i = MaximumNumberOfFootprints; i < size; i++) {
                EdbPreferences.removeFootprint(xn, new EdbEID(tseid[i].eid));
            }
            size = MaximumNumberOfFootprints;
        }

        // A non-positive limit means the whole trimmed list, at most 64 entries.
        if(msize <= 0) msize = size;
        for(int i = 0; (i < size) && (i < msize); i++) {
            l_fp.add(new EdbEID(tseid[i].eid));
        }
        return l_fp;
    }

    /** 最終参照リスト取得
     * @param xn 要素名
     * @return リスト
     */
    public static List<EdbEID> getFootprints(String xn) { return getFootprints(xn, 0); }
}
