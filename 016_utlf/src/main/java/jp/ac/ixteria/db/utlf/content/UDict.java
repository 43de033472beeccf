/*
 * Holds a tree of UObject values keyed by text, where each key text maps to a DictObject that
 * pairs a UKey with its value. Path operations walk a UPath one segment at a time through child
 * dictionaries. When they write, they create missing levels, and a non-dictionary found at an
 * intermediate key is moved under NKey of a new dictionary. The NKey entry serves as a
 * dictionary's own "node" value: the node getters, and getText, getInteger and the like, return a
 * key's value, or the NKey value inside it when that value is a dictionary. Repeated adds turn a
 * single value into a UArray. create and initialize read alternating key and value child elements,
 * and createElement writes them back, sorted by key unless that is switched off.
 */
package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * UTLF ディクショナリクラス
 */
public class UDict extends UObject {

    /**
     * Element の NMTOKEN
     */
    public static final String EN = "dict";

    /**
     * 修飾された Element の NMTOKEN
     */
    public static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;

    /**
     * ディクション対応存在時にNULLキー名を示す文字列
     */
    public static final String NKey = "";

    /**
     * Maps key text to its DictObject, and the put paths use the key's own text as the map key. It
     * stays null until the first write. removeAllObjects and a removeObject(String) that empties
     * it set it back to null, so every reader checks for null first and treats that as an empty
     * dictionary.
     */
    private Map<String, DictObject> dictObjects;

    /**
     * getFQEN() gives the tag name that createElement uses for the written element.
     */
    @Override
    public String getEN() {
        return EN;
    }

    @Override
    public String getFQEN() {
        return FQEN;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UDict(");
        if (dictObjects == null) {
            sb.append("null");
        } else {
            String delim = "";
            // Entries come out in HashMap iteration order, not sorted as in createElement, so the
            // order of the text is not stable across different contents.
            for (DictObject dobj : dictObjects.values()) {
                sb.append(delim);
                sb.append(dobj == null ? "null" : dobj.toString());
                delim = ", ";
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 要素数がゼロか
     *
     * @return ゼロ要素ならtrue
     */
    public boolean isEmpty() {
        // A map that was never created and one that was emptied both count as empty.
        if (dictObjects == null) {
            return true;
        }
        return dictObjects.isEmpty();
    }

    /**
     * This returns true together with asDict() returning this, which lets the tree walks below
     * call uo.asDict() right after uo.isDict() with no cast.
     */
    @Override
    public boolean isDict() {
        return true;
    }

    @Override
    public UDict asDict() {
        return this;
    }

    /**
     * 指定キーがディクション無しキーか
     *
     * @param kn キー名
     * @return 指定キーがディクション無しキーならtrue
     */
    public static boolean isNullKey(String kn) {
        // String.equals returns false for a null argument, so a null key name is never treated as
        // the null key.
        return NKey.equals(kn);
    }

    /**
     * オブジェクトのマッピング
     *
     * @param k キー
     * @param o オブジェクト
     * @return 常にtrue
     */
    public boolean putObject(UKey k, UObject o) {
        // The map key is k.getText(). A second put with the same text replaces the whole entry,
        // the stored UKey included, and does not merge with the old value.
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        dictObjects.put(k.getText(), new DictObject(k, o));
        return true;
    }

    /**
     * オブジェクトのマッピング
     *
     * @param kn キー名
     * @param o オブジェクト
     * @return 常にtrue
     */
    public boolean putObject(String kn, UObject o) {
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        // Builds a fresh UKey from the name, so any UKey that was stored for this text before is
        // replaced along with its value.
        dictObjects.put(kn, new DictObject(new UKey(kn), o));
        return true;
    }

    /**
     * オブジェクトのマッピング
     *
     * @param path パス
     * @param o オブジェクト
     * @return 空のパスならfalse、それ以外はtrue
     */
    public boolean putObject(UPath path, UObject o) {
        // Walks the path, creating what is missing. For path [a, b] on an empty dictionary, a gets
        // a new UDict and o is put under b inside it. If a already held a plain value x, x moves
        // into a new dictionary under NKey, giving a = {NKey: x, b: o}. The value at the last
        // segment is always replaced, never appended to.
        if (path.isEmpty()) {
            return false;
        }
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        String kn = path.get(0);
        if (path.size() == 1) {
            return putObject(kn, o);
        }
        // Only an existing entry is descended into. A missing key takes the branch below, which
        // creates the level and passes the nested result straight back.
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            UDict dict = new UDict();
            putObject(kn, dict);
            return dict.putObject(path.cdr(), o);
        }
        UObject uo = dobj.getObject();
        // A non-dictionary value is not dropped. It keeps its place as the node value of the new
        // dictionary, which is then set into the same DictObject so the entry keeps its key.
        if (!uo.isDict()) {
            UDict dict = new UDict();
            dobj.setObject(dict);
            dict.putObject(NKey, uo);
            uo = dict;
        }
        // This branch returns true without looking at the nested call's result.
        uo.asDict().putObject(path.cdr(), o);
        return true;
    }

    /**
     * リストオブジェクトのマッピング
     *
     * @param kn キー名
     * @param list リストオブジェクト
     * @return リストオブジェクトの内容オブジェクトがあり指定キー名に
     * マッピングした結果true、マッピングするオブジェクトがない場合のfalse。
     * 指定リストオブジェクトの要素数が1の場合は、その要素オブジェクトが
     * 直接マッピングされる
     */
    public boolean putObjects(String kn, List<UObject> list) {
        // A null or empty list changes nothing and returns false. The map is created only after
        // this check.
        if (list == null || list.isEmpty()) {
            return false;
        }
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        // A single element is stored as itself, not wrapped. Two or more are copied in list order
        // into a new UArray. In both cases any earlier value under kn is replaced.
        if (list.size() == 1) {
            dictObjects.put(kn, new DictObject(new UKey(kn), list.get(0)));
            return true;
        }
        UArray ua = new UArray();
        for (UObject o : list) {
            ua.addObject(o);
        }
        dictObjects.put(kn, new DictObject(new UKey(kn), ua));
        return true;
    }

    /**
     * オブジェクトのアンマッピング
     *
     * @param kn キー名
     * @return 指定キー名のマッピングを削除して、削除したオブジェクトを返す。
     * 指定キー名のオブジェクトがない場合は null を返す
     */
    public UObject removeObject(String kn) {
        // After a removal that leaves the map empty, the field goes back to null, so size()
        // reports 0 and the next put makes a new map. A key that was stored with a null value also
        // returns null here.
        if (dictObjects == null) {
            return null;
        }
        DictObject dobj = dictObjects.remove(kn);
        if (dictObjects.isEmpty()) {
            dictObjects = null;
        }
        return (dobj != null ? dobj.getObject() : null);
    }

    /**
     * オブジェクトのアンマッピング
     *
     * @param path パス
     * @return 指定パスのマッピングを削除して、削除したオブジェクトを返す。
     * 指定パス名のマッピングオブジェクトがない場合は null を返す
     */
    public UObject removeObject(UPath path) {
        // Only reads and removes. Missing levels are not created, a non-dictionary at an
        // intermediate key ends the search with null, and references are not resolved. The child
        // dictionary stays in this map even when the removal empties it.
        if (path.isEmpty()) {
            return null;
        }
        if (dictObjects == null) {
            return null;
        }
        String kn = path.get(0);
        if (path.size() == 1) {
            return removeObject(kn);
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (uo.isDict()) {
            return uo.asDict().removeObject(path.cdr());
        }
        return null;
    }

    /**
     * 全てのオブジェクトのアンマッピング
     */
    public void removeAllObjects() {
        // Drops the whole map at once. The child objects themselves are not changed.
        dictObjects = null;
    }

    /**
     * オブジェクトの追加マッピング
     * 指定キー名のマッピングがなければ指定オブジェクトをマッピングし、
     * マッピングが配列ならその配列に追加し、
     * それ以外なら既存オブジェクトと指定オブジェクトからなる配列に置き換える
     *
     * @param kn キー名
     * @param o オブジェクト
     * @return 追加した場合はtrue
     */
    public boolean addObject(String kn, UObject o) {
        // Appends under a key. For key a: the first add stores x; a second add replaces it, in the
        // same DictObject, with UArray [x, y]; a third add passes z to that array's addObject and
        // returns its result. An array passed as o is handed to addObject like any other value
        // here, with no merge.
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return putObject(kn, o);
        }
        UObject uo = dobj.getObject();
        if (uo.isArray()) {
            return uo.asArray().addObject(o);
        }
        UArray ua = new UArray();
        ua.addObject(uo);
        ua.addObject(o);
        dobj.setObject(ua);
        return true;
    }

    /**
     * オブジェクトの追加マッピング
     * 指定パスの辞書構成が存在するならば指定オブジェクトを追加マッピングし、
     * マッピングのない中間階層があれば辞書構成を作って指定オブジェクトをマッピングする
     *
     * @param path パス
     * @param o オブジェクト
     * @return 空のパスならfalse、それ以外は追加した場合にtrue
     */
    public boolean addObject(UPath path, UObject o) {
        // Creates levels just as putObject(UPath) does, but the last segment uses
        // addObject(String), so adding twice at [a, b] leaves an array under b. When the existing
        // intermediate is not a dictionary, addObject(NKey, uo) into the fresh dictionary is
        // simply a first put.
        if (path.isEmpty()) {
            return false;
        }
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        String kn = path.get(0);
        if (path.size() == 1) {
            return addObject(kn, o);
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            UDict dict = new UDict();
            putObject(kn, dict);
            return dict.addObject(path.cdr(), o);
        }
        UObject uo = dobj.getObject();
        if (!uo.isDict()) {
            UDict dict = new UDict();
            dobj.setObject(dict);
            dict.addObject(NKey, uo);
            uo = dict;
        }
        // As in putObject(UPath), this branch returns true whatever the nested add reports.
        uo.asDict().addObject(path.cdr(), o);
        return true;
    }

    /**
     * リストオブジェクトの追加マッピング
     *
     * @param kn キー名
     * @param list リストオブジェクト
     * @return リストオブジェクトの内容オブジェクトがあり成功したらtrue、
     * 追加したオブジェクトがない場合はfalse
     */
    public boolean addObjects(String kn, List<UObject> list) {
        // If the key is new, this goes through putObjects, so a one-element list is stored
        // unwrapped. If the key holds x and the list is [y, z], x is first wrapped into a new
        // array that replaces it, and the result is [x, y, z]. If the key already holds an array,
        // the list is appended to it.
        if (list == null || list.isEmpty()) {
            return false;
        }
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return putObjects(kn, list);
        }
        UObject uo = dobj.getObject();
        UArray ua;
        if (uo.isArray()) {
            ua = uo.asArray();
        } else {
            ua = new UArray();
            dobj.setObject(ua);
            ua.addObject(uo);
        }
        for (UObject o : list) {
            ua.addObject(o);
        }
        return true;
    }

    /**
     * 無名オブジェクトのマッピング
     * <br /> <b>注意：</b>
     * 指定オブジェクトをNULLキーでマッピングする
     *
     * @param o オブジェクト
     * @return 常にtrue
     */
    public boolean putNodeObject(UObject o) {
        // An existing NKey entry keeps its DictObject and UKey, and only its value is swapped. The
        // old value is replaced, not appended to.
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        DictObject dobj = dictObjects.get(NKey);
        if (dobj == null) {
            dictObjects.put(NKey, new DictObject(new UKey(NKey), o));
        } else {
            dobj.setObject(o);
        }
        return true;
    }

    /**
     * オブジェクトのマッピング
     * 指定キー名のマッピングがなければマッピングし、
     * マッピングが辞書で指定オブジェクトが辞書でなければ
     * その辞書のNKeyにマッピングし、
     * それ以外は指定オブジェクトに置き換える
     *
     * @param kn キー名
     * @param o オブジェクト
     * @return 常にtrue
     */
    public boolean putNodeObject(String kn, UObject o) {
        // For a = {b: 1}, putting text t at a writes t under NKey inside that dictionary, giving
        // {NKey: t, b: 1}, and keeps b. A dictionary passed as o instead replaces the whole value.
        // The isNullKey test stops the descent when kn is NKey itself, so the recursive call below
        // sets the child's NKey entry directly.
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return putObject(kn, o);
        }
        UObject uo = dobj.getObject();
        if (uo.isDict() && !isNullKey(kn) && !o.isDict()) {
            return uo.asDict().putNodeObject(NKey, o);
        }
        dobj.setObject(o);
        return true;
    }

    /**
     * オブジェクトのマッピング
     *
     * @param path パス
     * @param o オブジェクト
     * @return 常にtrue
     */
    public boolean putNodeObject(UPath path, UObject o) {
        // Unlike putObject(UPath), an empty path is not rejected. It sets this dictionary's own
        // node value. Missing levels are created, and an existing non-dictionary is moved under
        // NKey of a new dictionary, as in the other path writers.
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        if (path.isEmpty()) {
            return putNodeObject(o);
        }
        if (path.size() == 1) {
            return putNodeObject(path.get(0), o);
        }
        DictObject dobj = dictObjects.get(path.get(0));
        if (dobj == null) {
            UDict dict = new UDict();
            putObject(path.get(0), dict);
            return dict.putNodeObject(path.cdr(), o);
        }
        UObject uo = dobj.getObject();
        if (!uo.isDict()) {
            UDict dict = new UDict();
            dobj.setObject(dict);
            dict.putNodeObject(NKey, uo);
            uo = dict;
        }
        uo.asDict().putNodeObject(path.cdr(), o);
        return true;
    }

    /**
     * 無名オブジェクトのRemove
     *
     * @return 削除した無名オブジェクト。なければnull
     */
    public UObject removeNodeObject() {
        // Removes only the NKey entry. Unlike removeObject(String), it leaves an empty map in
        // place rather than resetting it to null, which isEmpty() and size() handle in the same
        // way.
        if (dictObjects == null) {
            return null;
        }
        DictObject dobj = dictObjects.get(NKey);
        if (dobj == null) {
            return null;
        }
        dictObjects.remove(NKey);
        return (dobj != null ? dobj.getObject() : null);
    }

    /**
     * Nodeオブジェクトのアンマッピング
     *
     * @param kn キー名
     * @return 指定キー名のマッピングを削除して、削除したオブジェクトを返す。
     * 指定キー名のオブジェクトがない場合は null を返す
     */
    public UObject removeNodeObject(String kn) {
        // When the key holds a dictionary, the entry under kn stays and only that dictionary's
        // NKey value is removed and returned. For a = {NKey: t, b: 1}, the call returns t and a
        // becomes {b: 1}. Any other value is removed along with its entry.
        if (dictObjects == null) {
            return null;
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (uo.isDict()) {
            return uo.asDict().removeNodeObject();
        }
        dictObjects.remove(kn);
        return (dobj != null ? dobj.getObject() : null);
    }

    /**
     * 無名キーオブジェクトのアンマッピング
     *
     * @param path パス
     * @return 指定パス中間でマッピング解決できる辞書でNullキーを示して
     * 辞書構造の中のマッピングがあった結果Nullキーオブジェクトを返し、
     * そのほかの解決できない中間などで期待どおりのマッピングがない
     * 結果null返す
     */
    public UObject removeNodeObject(UPath path) {
        // An empty path targets this dictionary's own node value, and one segment uses the key
        // form. Longer paths need every intermediate to exist and to be a dictionary. Nothing is
        // created and references are not resolved.
        if (dictObjects == null) {
            return null;
        }
        if (path.isEmpty()) {
            return removeNodeObject();
        }
        if (path.size() == 1) {
            return removeNodeObject(path.get(0));
        }
        DictObject dobj = dictObjects.get(path.get(0));
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (!uo.isDict()) {
            return null;
        }
        return uo.asDict().removeNodeObject(path.cdr());
    }

    /**
     * 無名オブジェクトの配列オブジェクト化追加
     * <br /> <b>注意：</b>
     * 指定オブジェクトをNULLキーでマッピングする
     *
     * @param o オブジェクト
     * @param unique ユニークチェックする場合はtrue、しない場合はfalse
     * @return 追加または配列化した場合はtrue、ユニークチェックで重複した場合などはfalse
     */
    public boolean addNodeObject(UObject o, boolean unique) {
        // Adds to the node value. If there is none, o is simply set. An existing array merges an
        // array o, or adds a single o, both passing unique through. A single existing value that
        // compareTo finds equal to o is left alone when unique is set, and false is returned.
        // Otherwise the two values become a new two-element array: with NKey = 1, adding 1 with
        // unique set returns false, and adding 2 gives [1, 2].
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        DictObject dobj = dictObjects.get(NKey);
        if (dobj == null) {
            return putNodeObject(o);
        }
        UObject uo = dobj.getObject();
        if (uo.isArray()) {
            if (o.isArray()) {
                return uo.asArray().merge(o.asArray(), unique);
            }
            return uo.asArray().addObject(o, unique);
        }
        if (unique && uo.compareTo(o) == 0) {
            return false;
        }
        UArray ua = new UArray();
        ua.addObject(uo);
        ua.addObject(o);
        dobj.setObject(ua);
        return true;
    }

    /**
     * オブジェクトの配列オブジェクト化追加
     * 指定キー名のマッピングがなければマッピングし、
     * マッピングが辞書で指定オブジェクトが辞書でなければ
     * その辞書のNKeyに追加し、
     * それ以外は配列に追加または配列化する
     *
     * @param kn キー名
     * @param o オブジェクト
     * @param unique ユニークチェックする場合はtrue、しない場合はfalse
     * @return 追加またはマッピングした場合はtrue、ユニークチェックで重複した場合などはfalse
     */
    public boolean addNodeObject(String kn, UObject o, boolean unique) {
        // A missing key is a plain put, so unique has nothing to compare against. A dictionary
        // value that meets a non-dictionary o sends o to that dictionary's NKey, passing unique
        // along. A dictionary o that meets a dictionary value falls through to the final branch
        // and becomes the array [old dict, o], unless compareTo reports them equal while unique is
        // set.
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return putObject(kn, o);
        }
        UObject uo = dobj.getObject();
        if (uo.isDict() && !isNullKey(kn) && !o.isDict()) {
            return uo.asDict().addNodeObject(NKey, o, unique);
        }
        if (uo.isArray()) {
            if (o.isArray()) {
                return uo.asArray().merge(o.asArray(), unique);
            }
            return uo.asArray().addObject(o, unique);
        }
        if (unique && uo.compareTo(o) == 0) {
            return false;
        }
        UArray ua = new UArray();
        ua.addObject(uo);
        ua.addObject(o);
        dobj.setObject(ua);
        return true;
    }

    /**
     * オブジェクトの配列オブジェクト化追加。配列オブジェクト化はユニークチェックしない
     *
     * @param kn キー名
     * @param o オブジェクト
     * @return 追加またはマッピングした場合はtrue、それ以外はfalse
     */
    public boolean addNodeObject(String kn, UObject o) {
        // The same as the three-argument form with unique set to false.
        return addNodeObject(kn, o, false);
    }

    /**
     * オブジェクトの配列オブジェクト化追加
     *
     * @param path パス
     * @param o オブジェクト
     * @param unique ユニークチェックする場合はtrue、しない場合はfalse
     * @return 追加またはマッピングした場合はtrue、ユニークチェックで重複した場合などはfalse
     */
    public boolean addNodeObject(UPath path, UObject o, boolean unique) {
        // An empty path adds to this dictionary's own node value, and a single segment adds by
        // key. The existing-intermediate branch returns true without the nested result, while the
        // missing-key branch returns the nested result itself.
        if (dictObjects == null) {
            dictObjects = new HashMap<>();
        }
        if (path.isEmpty()) {
            return addNodeObject(o, unique);
        }
        if (path.size() == 1) {
            return addNodeObject(path.get(0), o, unique);
        }
        DictObject dobj = dictObjects.get(path.get(0));
        if (dobj == null) {
            UDict dict = new UDict();
            putObject(path.get(0), dict);
            return dict.addNodeObject(path.cdr(), o, unique);
        }
        UObject uo = dobj.getObject();
        if (!uo.isDict()) {
            UDict dict = new UDict();
            dobj.setObject(dict);
            // Inside the dictionary created just above this is a first write, so it always stores
            // uo, and the unique flag has nothing to compare against.
            dict.addNodeObject(NKey, uo, unique);
            uo = dict;
        }
        uo.asDict().addNodeObject(path.cdr(), o, unique);
        return true;
    }

    /**
     * オブジェクトの配列オブジェクト化追加。配列オブジェクト化はユニークチェックしない
     *
     * @param path パス
     * @param o オブジェクト
     * @return 追加またはマッピングした場合はtrue、それ以外はfalse
     */
    public boolean addNodeObject(UPath path, UObject o) {
        // The same as the three-argument path form with unique set to false.
        return addNodeObject(path, o, false);
    }

    /**
     * 自分の全要素を指定辞書の全要素の複製で置き換える
     *
     * @param d 複製元辞書オブジェクト
     */
    public void copyAllObjects(UDict d) {
        // Clears first, so copying from a dictionary with no entries leaves this one with a null
        // map. Each entry is copied through DictObject.duplicate(), and the map key is read from
        // the copied entry's key text.
        dictObjects = null;
        if (d.dictObjects != null) {
            dictObjects = new HashMap<>();
            for (DictObject o : d.dictObjects.values()) {
                if (o == null) {
                    // Skips null entries, which the put methods never store, so the loop cannot
                    // fail on one.
                    continue; // これはあり得ないが
                }
                dictObjects.put(o.getKey().getText(), o.duplicate());
            }
        }
    }

    /**
     * The new instance comes from duplicateInstance(), and its entries are then replaced by
     * duplicates of this dictionary's entries through copyAllObjects.
     */
    @Override
    public UDict duplicate() {
        UDict ud = (UDict) duplicateInstance();
        ud.copyAllObjects(this);
        return ud;
    }

    /**
     * 付属しているElementを指定して生成
     *
     * @param e 連携するElementオブジェクト
     * @return 連携された各種UTLFオブジェクト
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public static UDict create(Element e) throws UTLFException {
        // Reads sibling nodes in pairs, starting with e itself: k is a key and the node right
        // after it is the value, and both are consumed each turn. A pair is used only if both
        // nodes are Elements. Given [key1, text, val1, key2], the first pair is skipped, and val1
        // is then read as a key with key2 as its value. With an odd count, the last node is left
        // unpaired.
        UDict dict = new UDict();
        for (Node k = e; k != null;) {
            Node o = k.getNextSibling();
            if (o == null) {
                break;
            }
            if ((k instanceof Element) && (o instanceof Element)) {
                UKey key = new UKey();
                key.initialize((Element) k);
                dict.putObject(key, UObject.create((Element) o));
            }
            k = o.getNextSibling();
        }
        return dict;
    }

    @Override
    public void initialize(Element e) throws UTLFException {
        // Attributes are read first through retrieveAttribute, and then the child nodes are paired
        // into keys and values the same way as in create. Existing entries are not cleared, and a
        // repeated key text keeps the value of the last pair read.
        retrieveAttribute(e);
        for (Node k = e.getFirstChild(); k != null;) {
            Node o = k.getNextSibling();
            if (o == null) {
                break;
            }
            if ((k instanceof Element) && (o instanceof Element)) {
                UKey key = new UKey();
                key.initialize((Element) k);
                putObject(key, UObject.create((Element) o));
            }
            k = o.getNextSibling();
        }
    }

    /**
     * Affects only createElement. It starts out true, so output is sorted by key unless a caller
     * turns this off.
     */
    private boolean sortedOutput = true;
    /**
     * 出力時のキー順方法を設定
     * @param s Keyでソートするならtrue
     * @return 以前の設定値
     */
    public boolean setSortedOutputByKey(boolean s){
        // Returns the old setting so that a caller can restore it after a single write.
        boolean p = this.sortedOutput;
        this.sortedOutput = s;
        return p;
    }
    @Override
    public Element createElement(Document doc) {
        // Writes each entry as a key element followed by its value element. A pair is left out if
        // either side gives null, which keeps the pairing that initialize relies on.
        Element e = doc.createElement(getFQEN());
        setAttributes(e);
        if (dictObjects == null) {
            return e;
        }
        if (!sortedOutput) {
            // Unsorted output follows HashMap order, which can differ between dictionaries with
            // the same keys.
            for (DictObject dobj : dictObjects.values()) {
                if (dobj == null) {
                    continue; // これはあり得ないが
                }
                Element ek = dobj.getKey().createElement(doc);
                Element eo = dobj.getObject().createElement(doc);
                if (ek != null && eo != null) {
                    e.appendChild(ek);
                    e.appendChild(eo);
                }
            }
        }else{
            Set<String> keys = getKeySet();
            if (keys == null || keys.isEmpty()) {
                return e;
            }
            // Sorting uses String's natural order by UTF-16 code unit, so keys "b", "a" and "B"
            // are written as "B", "a", "b".
            String[] karray = keys.toArray(new String[0]);
            // Only skips sorting a single key. The result is the same as sorting it.
            if(karray.length>1)
            java.util.Arrays.sort(karray);
            for (String kn : karray) {
                DictObject dobj = dictObjects.get(kn);
                Element ek = dobj.getKey().createElement(doc);
                Element eo = dobj.getObject().createElement(doc);
                if (ek != null && eo != null) {
                    e.appendChild(ek);
                    e.appendChild(eo);
                }
            }
        }
        return e;
    }

    /**
     * 全キーセットを取得
     *
     * @return キーセット
     */
    public Set<String> getKeySet() {
        // With a map present, this returns HashMap's live key view: removing a key through it
        // removes that entry, and adding to it throws UnsupportedOperationException. With no map,
        // it returns a new, detached empty set.
        if (dictObjects == null) {
            return new HashSet<>();
        }
        return dictObjects.keySet();
    }

    /**
     * 全キーリストを取得
     *
     * @return キーリスト
     */
    public List<String> getKeyList() {
        // Returns a copy in hash order, so changing it does not affect the dictionary.
        Set<String> keys = getKeySet();
        if (keys == null || keys.isEmpty()) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(keys);
    }

    /**
     * ソートキーリスト
     * @return ソートキーリスト
     */
    public List<String> getSortedKeyList() {
        Set<String> keys = getKeySet();
        if (keys == null || keys.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Uses the same ordering as the sorted output of createElement, and returns a new list
        // each call.
        String[] ka = keys.toArray(new String[0]);
        Arrays.sort(ka); 
        return new ArrayList<>(java.util.Arrays.asList(ka));
    }
 
    /**
     * キー名でキーを取得
     *
     * @param kn キー名
     * @return 指定キー名のキーオブジェクト。なければnull返す
     */
    public UKey getKey(String kn) {
        // Returns the UKey that was stored with the entry, or null when the key or the map is
        // absent.
        if (dictObjects == null) {
            return null;
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return null;
        }
        return dobj.getKey();
    }

    /**
     * キー名でオブジェクトを取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param kn キー名
     * @return 指定キー名のオブジェクト。なければnullを返す
     */
    public <T extends UObject> T getObject(Class<T> clas, String kn) {
        // Filters by type: a value of another type gives null, the same as an absent key. A stored
        // null gives null too, since isInstance(null) is false. References are not resolved here.
        if (dictObjects == null) {
            return null;
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (clas.isInstance(uo)) {
            return clas.cast(uo);
        }
        return null;
    }

    /**
     * キー名でオブジェクトを取得
     *
     * @param kn キー名
     * @return 指定キー名のオブジェクト。なければnullを返す
     */
    public UObject getObject(String kn) {
        // UObject.class matches any non-null value, so this returns the raw stored value.
        return getObject(UObject.class, kn);
    }

    /**
     * パスで参照されるオブジェクトの取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @param res 参照解決リゾルバ
     * @return 指定パス中のオブジェクト。その型でのマッチがない場合は null
     */
    public <T extends UObject> T getObject(Class<T> clas, UPath path, UTLFResolver res) {
        // The value at the last segment is returned as stored, so a reference there is
        // type-checked unresolved. Intermediate references are resolved with res before
        // descending: for [a, b], where a holds a reference to dictionary D, the lookup continues
        // with D. An empty path returns null.
        if (dictObjects == null) {
            return null;
        }
        if (path.isEmpty()) {
            return null;
        }
        DictObject dobj = dictObjects.get(path.get(0));
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (path.size() == 1) {
            if (clas.isInstance(uo)) {
                return clas.cast(uo);
            }
            return null;
        }
        if (uo != null && uo.isReference()) {
            uo = uo.asReference().resolve(res);
        }
        if (!uo.isDict()) {
            return null;
        }
        return uo.asDict().getObject(clas, path.cdr(), res);
    }

    /**
     * パスで参照されるオブジェクトの取得
     *
     * @param path 取得パス
     * @param res 参照解決リゾルバ
     * @return 指定パス中のオブジェクト。マッチがなければnull
     */
    public UObject getObject(UPath path, UTLFResolver res) {
        // Matches any type, and resolves intermediate references with res.
        return getObject(UObject.class, path, res);
    }

    /**
     * パスで参照されるオブジェクトの取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @return 指定パス中のオブジェクト。その型でのマッチがない場合は null
     */
    public <T extends UObject> T getObject(Class<T> clas, UPath path) {
        // Passes a null resolver down to any intermediate resolve call.
        return getObject(clas, path, null);
    }

    /**
     * パスで参照されるオブジェクトの取得
     *
     * @param path 取得パス
     * @return 指定パス中のオブジェクト。マッチがなければnull
     */
    public UObject getObject(UPath path) {
        // Any type, with a null resolver.
        return getObject(UObject.class, path, null);
    }

    /**
     * 無名オブジェクトが存在するか
     *
     * @return 存在ならtrue
     */
    public boolean hasNodeObject() {
        // True when an NKey entry exists, even if the value stored in it is null.
        if (dictObjects == null) {
            return false;
        }
        DictObject dobj = dictObjects.get(NKey);
        return dobj != null;
    }

    /**
     * 無名オブジェクトがあるか、その型が一致するか
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @return その型のマッチがある場合はtrue。
     */
    public <T extends UObject> boolean hasNodeObject(Class<T> clas) {
        // A null node value gives false, because isInstance(null) is false.
        if (dictObjects == null) {
            return false;
        }
        DictObject dobj = dictObjects.get(NKey);
        if (dobj == null) {
            return false;
        }
        UObject uo = dobj.getObject();
        return clas.isInstance(uo);
    }

    /**
     * 無名オブジェクトの取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @return 無名キーオブジェクト。その型でのマッチがない場合はnull
     */
    public <T extends UObject> T getNodeObject(Class<T> clas) {
        // Reads this dictionary's own NKey value, and returns null for a wrong type just as for a
        // missing one.
        if (dictObjects == null) {
            return null;
        }
        DictObject dobj = dictObjects.get(NKey);
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (clas.isInstance(uo)) {
            return clas.cast(uo);
        }
        return null;
    }

    /**
     * 無名オブジェクトの取得
     *
     * @return 無名キーオブジェクト。その型でのマッチがない場合はnull
     */
    public UObject getNodeObject() {
        // Returns the node value whatever its type.
        return getNodeObject(UObject.class);
    }

    /**
     * 指定キーオブジェクトの取得。辞書ならその中の無名キーオブジェクトを取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param kn キー名
     * @return 指定キーのオブジェクトまたはその中の無名キーオブジェクト。
     * その型でのマッチがない場合はnull
     */
    public <T extends UObject> T getNodeObject(Class<T> clas, String kn) {
        // Looks one level down. For a = {NKey: t}, getNodeObject("a") gives t, and for a = t it
        // also gives t. Whatever sits under the inner NKey is returned if it matches clas, with no
        // further descent. Here kn being NKey does not stop the descent, unlike in putNodeObject.
        if (dictObjects == null) {
            return null;
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (uo != null && uo.isDict()) {
            return uo.asDict().getNodeObject(clas);
        }
        if (clas.isInstance(uo)) {
            return clas.cast(uo);
        }
        return null;
    }

    /**
     * 指定キーオブジェクト内の無名キーオブジェクトの取得
     *
     * @param kn キー名
     * @return 指定キーオブジェクト内の無名キーオブジェクト。無名キーオブジェクトがない場合はnull
     */
    public UObject getNodeObject(String kn) {
        // Matches any type, unwrapping a dictionary value to its NKey value.
        return getNodeObject(UObject.class, kn);
    }

    /**
     * パスで参照されるオブジェクトの取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @param res 参照解決リゾルバ
     * @return 指定パス中の無名キーオブジェクト。その型でのマッチがない場合は null
     */
    public <T extends UObject> T getNodeObject(Class<T> clas, UPath path, UTLFResolver res) {
        // Walks the path like getObject, but the last segment goes through getNodeObject(clas,
        // kn), so a dictionary at the end gives its NKey value. Only intermediate values are
        // reference-resolved. An empty path gives null here, while putNodeObject treats an empty
        // path as this dictionary's own node.
        if (dictObjects == null) {
            return null;
        }
        if (path.isEmpty()) {
            return null;
        }
        if (path.size() == 1) {
            return getNodeObject(clas, path.get(0));
        }
        DictObject dobj = dictObjects.get(path.get(0));
        if (dobj == null) {
            return null;
        }
        UObject uo = dobj.getObject();
        if (uo != null && uo.isReference()) {
            uo = uo.asReference().resolve(res);
        }
        if (!uo.isDict()) {
            return null;
        }
        return uo.asDict().getNodeObject(clas, path.cdr(), res);
    }

    /**
     * パスで参照されるオブジェクトの取得
     *
     * @param path 取得パス
     * @param res 参照解決リゾルバ
     * @return 指定パス中の無名キーオブジェクト。その型でのマッチがない場合は null
     */
    public UObject getNodeObject(UPath path, UTLFResolver res) {
        // Any type, with references at intermediate levels resolved through res.
        return getNodeObject(UObject.class, path, res);
    }

    /**
     * パスで参照される無名キーオブジェクトの取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @return 指定パス中の無名キーオブジェクト。その型でのマッチがない場合は null
     */
    public <T extends UObject> T getNodeObject(Class<T> clas, UPath path) {
        // Passes a null resolver for intermediate references.
        return getNodeObject(clas, path, null);
    }

    /**
     * パスで参照される無名キーオブジェクトの取得
     *
     * @param path 取得パス
     * @return 指定パス中の無名キーオブジェクト。その型でのマッチがない場合は null
     */
    public UObject getNodeObject(UPath path) {
        // Any type, with a null resolver.
        return getNodeObject(UObject.class, path, null);
    }

    /**
     * 指定キーの辞書オブジェクトからリスト構造をオブジェクトリストで取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param kn キー名
     * @param res 参照解決リゾルバ
     * @return 辞書オブジェクトのリスト構成で要素に見合ったリストを返す
     */
    public <T extends UObject> List<T> getObjectList(Class<T> clas, String kn, UTLFResolver res) {
        // Never returns null. Every miss gives a new empty list. An array is checked before the
        // type, so even UObject.class gives its elements rather than the array itself. A value
        // that already matches clas is returned before any resolution. Otherwise a reference is
        // resolved once, and the result is expanded if it is an array or kept if it matches.
        if (dictObjects == null) {
            return new ArrayList<>(0);
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return new ArrayList<>(0);
        }
        UObject uo = dobj.getObject();
        if (uo == null) {
            return new ArrayList<>(0);
        }
        if (uo.isArray()) {
            return uo.asArray().getObjectList(clas, res);
        }
        if (clas.isInstance(uo)) {
            List<T> list = new ArrayList<>(1);
            list.add(clas.cast(uo));
            return list;
        }
        if (uo.isReference()) {
            uo = uo.asReference().resolve(res);
            if (uo.isArray()) {
                return uo.asArray().getObjectList(clas, res);
            }
            if (clas.isInstance(uo)) {
                List<T> list = new ArrayList<>(1);
                list.add(clas.cast(uo));
                return list;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * 指定キーの辞書オブジェクトからリスト構造をオブジェクトリストで取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param key キー名
     * @return 辞書オブジェクトのリスト構成で要素に見合ったリストを返す
     */
    public <T extends UObject> List<T> getObjectList(Class<T> clas, String key) {
        // The same with a null resolver.
        return getObjectList(clas, key, null);
    }

    /**
     * 指定パスの辞書オブジェクトからリスト構造をオブジェクトリストで取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @param res 参照解決リゾルバ
     * @return 辞書オブジェクトのリスト構成で要素に見合ったリストを返す
     */
    public <T extends UObject> List<T> getObjectList(Class<T> clas, UPath path, UTLFResolver res) {
        // Intermediate references are resolved before descending, a non-dictionary ends the walk
        // with an empty list, and the last segment uses the key form with its array expansion.
        if (dictObjects == null) {
            return new ArrayList<>(0);
        }
        if (path.isEmpty()) {
            return new ArrayList<>(0);
        }
        if (path.size() == 1) {
            return getObjectList(clas, path.get(0), res);
        }
        String kn = path.get(0);
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return new ArrayList<>(0);
        }
        UObject uo = dobj.getObject();
        if (uo != null && uo.isReference()) {
            uo = uo.asReference().resolve(res);
        }
        if (!uo.isDict()) {
            return new ArrayList<>(0);
        }
        return uo.asDict().getObjectList(clas, path.cdr(), res);
    }

    /**
     * 指定パスの辞書オブジェクトからリスト構造をオブジェクトリストで取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @return 辞書オブジェクトのリスト構成で要素に見合ったリストを返す
     */
    public <T extends UObject> List<T> getObjectList(Class<T> clas, UPath path) {
        // The same walk with a null resolver.
        return getObjectList(clas, path, null);
    }

    /**
     * 指定キーオブジェクトまたはその中の無名キーオブジェクトのリストを取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param kn キー名
     * @param res 参照解決リゾルバ
     * @return 型の一致したオブジェクトのリスト。ない場合は0の要素
     */
    public <T extends UObject> List<T> getNodeObjectList(Class<T> clas, String kn, UTLFResolver res) {
        // Checks in this order: an array gives its node-object list; a dictionary under an
        // ordinary key is searched by its NKey entry, so a = {NKey: [x, y]} gives x and y; a value
        // matching clas gives a singleton list; a reference is resolved once. Because the
        // dictionary test comes before the type test, asking for UDict.class under an ordinary key
        // returns the inner node values, not the dictionary.
        if (dictObjects == null) {
            return new ArrayList<>(0);
        }
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return new ArrayList<>(0);
        }
        UObject uo = dobj.getObject();
        if (uo == null) {
            return new ArrayList<>(0);
        }
        if (uo.isArray()) {
            return uo.asArray().getNodeObjectList(clas, res);
        }
        if (!isNullKey(kn) && uo.isDict()) {
            return uo.asDict().getNodeObjectList(clas, NKey, res);
        }
        if (clas.isInstance(uo)) {
            List<T> list = new ArrayList<>(1);
            if (clas.isInstance(uo)) {
                list.add(clas.cast(uo));
            }
            return list;
        }
        // Reached only when kn is NKey and its value is a dictionary that did not match clas,
        // because dictionaries under other keys already returned above.
        if (uo.isDict()) { // ディクションの無名キーオブジェクトがあるか
            return uo.asDict().getNodeObjectList(clas, NKey, res);
        }
        if (uo.isReference()) {
            uo = uo.asReference().resolve(res);
            if (uo.isArray()) {
                return uo.asArray().getNodeObjectList(clas, res);
            }
            if (clas.isInstance(uo)) {
                List<T> list = new ArrayList<>(1);
                list.add(clas.cast(uo));
                return list;
            }
        }
        return new ArrayList<>(0);
    }

    /**
     * 指定キーオブジェクトがあるか、無名オブジェクトもその型と一致するか。
     * 指定キー要素から配列化されたリストにより構成される
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param key キー名
     * @return キーは一致あり、その中の無名キーオブジェクトがある場合は0以上の数の要素。
     * ない場合は0の要素
     */
    public <T extends UObject> List<T> getNodeObjectList(Class<T> clas, String key) {
        // The same with a null resolver.
        return getNodeObjectList(clas, key, null);
    }

    /**
     * 無名キーからなるリスト構造を取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @param res 参照解決リゾルバ
     * @return 辞書オブジェクトのリスト構成で要素に見合ったリストを返す
     */
    public <T extends UObject> List<T> getNodeObjectList(Class<T> clas, UPath path, UTLFResolver res) {
        // The same path walk as getObjectList, but it ends with the node form of the last key.
        if (dictObjects == null) {
            return new ArrayList<>(0);
        }
        if (path.isEmpty()) {
            return new ArrayList<>(0);
        }
        if (path.size() == 1) {
            return getNodeObjectList(clas, path.get(0), res);
        }
        String kn = path.get(0);
        DictObject dobj = dictObjects.get(kn);
        if (dobj == null) {
            return new ArrayList<>(0);
        }
        UObject uo = dobj.getObject();
        if (uo != null && uo.isReference()) {
            uo = uo.asReference().resolve(res);
        }
        if (!uo.isDict()) {
            return new ArrayList<>(0);
        }
        return uo.asDict().getNodeObjectList(clas, path.cdr(), res);
    }

    /**
     * 無名キーからなるリスト構造を取得
     *
     * @param <T> 取得オブジェクトのクラス
     * @param clas 取得オブジェクトのクラス
     * @param path 取得パス
     * @return 辞書オブジェクトのリスト構成で要素に見合ったリストを返す
     */
    public <T extends UObject> List<T> getNodeObjectList(Class<T> clas, UPath path) {
        // The same walk with a null resolver.
        return getNodeObjectList(clas, path, null);
    }

    /**
     * Compares the NKey values of two dictionaries. Both missing gives true, one missing gives
     * false, and otherwise the result is their equivalentTo. merge uses this to decide whether two
     * dictionaries describe the same node and should be combined.
     */
    private boolean nodeIsEquivalentTo(UDict dict) {
        UObject uo1 = this.getNodeObject();
        UObject uo2 = dict.getNodeObject();
        if (uo1 == uo2) {
            return true;
        }
        if (uo1 != null && uo2 != null && uo1.equivalentTo(uo2)) {
            return true;
        }
        return false;
    }

    /**
     * 指定ディクションを自分に取り込む
     *
     * @param dict 取り込み元ディクション
     * @param unique ユニークチェックする場合はtrue、しない場合はfalse
     * @return 取り込みあったらtrueを返す
     */
    public boolean merge(UDict dict, boolean unique) {
        // Brings each source entry in, and returns true if any step changed this dictionary.
        // Example: this {id: {NKey: 1, x: a}} with source {id: {NKey: 1, y: b}} gives {id: {NKey:
        // 1, x: a, y: b}}. A source of {id: {NKey: 2}} instead makes id an array of both
        // dictionaries. Entries with a null value in the source are skipped.
        if (dict == null || dict.dictObjects == null) {
            return false;
        }
        boolean st = false;
        for (DictObject d : dict.dictObjects.values()) {
            UKey key = d.getKey();
            UObject obj = d.getObject();
            if (obj == null) {
                continue;
            }
            // Null covers both a missing key and a stored null value, and either one leads to a
            // plain add under a new UKey built from the source's key text.
            UObject self = this.getObject(key.getText());
            if (self == null) {
                if (this.addObject(key.getText(), obj)) {
                    st = true;
                }
                continue;
            }
            if (self.isDict() && obj.isDict()) {
                // Dictionaries with the same node value are merged recursively. Otherwise
                // addObject turns the pair into a two-element array.
                if (self.asDict().nodeIsEquivalentTo(obj.asDict())) {
                    if (self.asDict().merge(obj.asDict(), unique)) {
                        st = true;
                    }
                } else if (this.addObject(key.getText(), obj)) {
                    st = true;
                }
                continue;
            }
            if (self.isArray() && obj.isDict()) {
                boolean merged = false;
                // A dictionary merges into the first array element that is a dictionary with an
                // equivalent node. If none has one, it is added to the array, with unique passed
                // along.
                for (UObject uo : self.asArray()) {
                    if (uo.isDict() && uo.asDict().nodeIsEquivalentTo(obj.asDict())) {
                        if (uo.asDict().merge(obj.asDict(), unique)) {
                            st = true;
                        }
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    if (self.asArray().addObject(obj, unique)) {
                        st = true;
                    }
                }
                continue;
            }
            if (self.isArray() && obj.isArray()) {
                if (self.asArray().merge(obj.asArray(), unique)) {
                    st = true;
                }
                continue;
            }
            // Every other pairing ends here. A dictionary on this side receives the value under
            // its NKey, and an array takes a single value. Two single values become an array,
            // unless unique is set and compareTo finds them equal.
            if (this.addNodeObject(key.getText(), obj, unique)) {
                st = true;
            }
        }
        return st;
    }

    /**
     * ディクションの取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDict getDict(String kn, UDict dv, UTLFResolver res) {
        // A reference is resolved only once, so a reference that points at another reference gives
        // the default. A null res is passed straight to resolve by the overloads without one.
        UObject obj = this.getObject(kn);
        if (obj != null && obj.isReference()) {
            obj = obj.asReference().resolve(res);;
        }
        if (obj != null && obj.isDict()) {
            return obj.asDict();
        }
        return dv;
    }

    /**
     * ディクションの取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDict getDict(String kn, UDict dv) {
        return getDict(kn, dv, null);
    }

    /**
     * ディクションの取得
     *
     * @param kn キー名
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばnullを返す
     */
    public UDict getDict(String kn) {
        return getDict(kn, null, null);
    }

    /**
     * ディクションの取得
     *
     * @param kn キー名
     * @param res 参照解決リゾルバ
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばnullを返す
     */
    public UDict getDict(String kn, UTLFResolver res) {
        return getDict(kn, null, res);
    }

    /**
     * ディクションの取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDict getDict(UPath path, UDict dv, UTLFResolver res) {
        // getObject has already resolved the intermediate levels, and this line resolves the final
        // value once.
        UObject obj = this.getObject(path, res);
        if (obj != null && obj.isReference()) {
            obj = obj.asReference().resolve(res);
        }
        if (obj != null && obj.isDict()) {
            return obj.asDict();
        }
        return dv;
    }

    /**
     * ディクションの取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDict getDict(UPath path, UDict dv) {
        return getDict(path, dv, null);
    }

    /**
     * ディクションの取得
     *
     * @param path 取得パス
     * @param res 参照解決リゾルバ
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばnullを返す
     */
    public UDict getDict(UPath path, UTLFResolver res) {
        return getDict(path, null, res);
    }

    /**
     * ディクションの取得
     *
     * @param path 取得パス
     * @return キーが一致してディクションならそのオブジェクト、
     * さもなくばnullを返す
     */
    public UDict getDict(UPath path) {
        return getDict(path, null, null);
    }

    /**
     * 日付の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致して日付ならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDate getDate(UPath path, UDate dv, UTLFResolver res) {
        // Through getNodeObject, a dictionary at the end gives its NKey value. The final value is
        // not resolved, so a reference there, or any non-date value, gives dv.
        UObject obj = this.getNodeObject(path, res);
        if (obj != null && obj.isDate()) {
            return obj.asDate();
        }
        return dv;
    }

    /**
     * 日付の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @return キーが一致して日付ならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDate getDate(UPath path, UDate dv) {
        return getDate(path, dv, null);
    }

    /**
     * 日付の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致して日付ならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDate getDate(String kn, UDate dv, UTLFResolver res) {
        // Looks up the key through the path form, built with new UPath(kn).
        return getDate(new UPath(kn), dv, res);
    }

    /**
     * 日付の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @return キーが一致して日付ならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public UDate getDate(String kn, UDate dv) {
        return getDate(new UPath(kn), dv, null);
    }

    /**
     * テキストの取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致してテキストならそのオブジェクト、
     * さもなくばデフォルト値を返す
     */
    public String getText(UPath path, String dv, UTLFResolver res) {
        // No type check is made: any found value for which isNull() is false returns whatever its
        // getText() gives. A missing path returns dv.
        UObject obj = this.getNodeObject(path, res);
        if (obj != null && !obj.isNull()) {
            return obj.getText();
        }
        return dv;
    }

    /**
     * テキストの取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @return キーが一致してテキストならそのテキスト値、
     * さもなくばデフォルト値を返す
     */
    public String getText(UPath path, String dv) {
        return getText(path, dv, null);
    }

    /**
     * テキストの取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致してテキストならそのテキスト値、
     * さもなくばデフォルト値を返す
     */
    public String getText(String kn, String dv, UTLFResolver res) {
        return getText(new UPath(kn), dv, res);
    }

    /**
     * テキストの取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @return キーが一致してテキストならそのテキスト値、
     * さもなくばデフォルト値を返す
     */
    public String getText(String kn, String dv) {
        return getText(new UPath(kn), dv, null);
    }

    /**
     * 整数値の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致して整数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public long getInteger(UPath path, long dv, UTLFResolver res) throws UTLFException {
        // Reads getReal() and casts it to long, which truncates toward zero: 2.9 gives 2 and -2.9
        // gives -2. NaN gives 0, values beyond the long range saturate at Long.MAX_VALUE or
        // MIN_VALUE, and integers above 2^53 may already have lost precision as a double. A
        // UTLFException thrown by getReal propagates rather than falling back to dv.
        UObject obj = this.getNodeObject(path, res);
        if (obj != null && !obj.isNull()) {
            return (long) obj.getReal();
        }
        return dv;
    }

    /**
     * 整数値の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @return キーが一致して整数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public long getInteger(UPath path, long dv) throws UTLFException {
        return getInteger(path, dv, null);
    }

    /**
     * 整数値の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致して整数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public long getInteger(String kn, long dv, UTLFResolver res) throws UTLFException {
        return getInteger(new UPath(kn), dv, res);
    }

    /**
     * 整数値の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @return キーが一致して整数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public long getInteger(String kn, long dv) throws UTLFException {
        return getInteger(new UPath(kn), dv, null);
    }

    /**
     * 実数の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致して実数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public double getReal(UPath path, double dv, UTLFResolver res) throws UTLFException {
        // As in getInteger, dv is returned only for a missing or null value. A conversion failure
        // throws UTLFException.
        UObject obj = this.getNodeObject(path, res);
        if (obj != null && !obj.isNull()) {
            return obj.getReal();
        }
        return dv;
    }

    /**
     * 実数の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @return キーが一致して実数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public double getReal(UPath path, double dv) throws UTLFException {
        return getReal(path, dv, null);
    }

    /**
     * 実数の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致して実数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public double getReal(String kn, double dv, UTLFResolver res) throws UTLFException {
        return getReal(new UPath(kn), dv, res);
    }

    /**
     * 実数の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @return キーが一致して実数ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public double getReal(String kn, double dv) throws UTLFException {
        return getReal(new UPath(kn), dv, null);
    }

    /**
     * ブール値の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致してブール値ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public boolean getBoolean(UPath path, boolean dv, UTLFResolver res) throws UTLFException {
        // Uses the same lookup and fallback as getReal, with the value converted by getBoolean().
        UObject obj = this.getNodeObject(path, res);
        if (obj != null && !obj.isNull()) {
            return obj.getBoolean();
        }
        return dv;
    }

    /**
     * ブール値の取得
     *
     * @param path 取得パス
     * @param dv デフォルト値
     * @return キーが一致してブール値ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public boolean getBoolean(UPath path, boolean dv) throws UTLFException {
        return getBoolean(path, dv, null);
    }

    /**
     * ブール値の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @param res 参照解決リゾルバ
     * @return キーが一致してブール値ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public boolean getBoolean(String kn, boolean dv, UTLFResolver res) throws UTLFException {
        return getBoolean(new UPath(kn), dv, res);
    }

    /**
     * ブール値の取得
     *
     * @param kn キー名
     * @param dv デフォルト値
     * @return キーが一致してブール値ならその値、
     * さもなくばデフォルト値を返す
     * @throws jp.ac.ixteria.db.utlf.UTLFException UTLF例外
     */
    public boolean getBoolean(String kn, boolean dv) throws UTLFException {
        return getBoolean(new UPath(kn), dv, null);
    }

    /**
     * 辞書サイズ
     *
     * @return 要素数
     */
    public int size() {
        // The count includes the NKey entry, if there is one.
        if (dictObjects == null) {
            return 0;
        }
        return dictObjects.size();
    }

    /**
     * ただ一つのNullキー要素だけであるか
     *
     * @return ただ一つのNullキー要素だけである場合true
     */
    public boolean isSingleAndNullKeyed() {
        // size() is tested first, so dictObjects is known to be non-null by the time containsKey
        // runs.
        return size() == 1 && dictObjects.containsKey(NKey);
    }

    /**
     * 配下を(string)null要素にするUDictオブジェクトはその要素オブジェクトだけにおきかえる
     */
    public void shrinkNullKeyedDict() {
        // Works bottom-up: each child is shrunk before it is tested. Example: {a: {NKey: {NKey:
        // t}}} first collapses to {a: {NKey: t}} and then to {a: t}. Single-element arrays are
        // replaced by their element. setObject only changes entry values, so the map is not
        // modified structurally while it is iterated. The dictionary this is called on is never
        // replaced itself.
        if (dictObjects == null) {
            return;
        }
        for (DictObject d : dictObjects.values()) {
            UObject uo = d.getObject();
            if (uo.isDict()) {
                UDict ud = uo.asDict();
                ud.shrinkNullKeyedDict();
                if (ud.isSingleAndNullKeyed()) {
                    d.setObject(ud.getObject(NKey));
                }
            } else if (uo.isArray()) {
                UArray ua = uo.asArray();
                uo.asArray().shrinkNullKeyedDict();
                if (ua.size() == 1) {
                    d.setObject(ua.getObject(0));
                }
            }
        }
    }

    /**
     * 等価判定
     *
     * @param o UDict
     * @return UDict型オブジェクトのオブジェクト構成が等価ならtrue
     */
    public boolean equivalentTo(UDict o) {
        // Attributes are compared first. Then two dictionaries with no entries are equal, whether
        // their maps are null or empty. With equal non-zero sizes both maps exist, and every key
        // of this one must have an equivalent entry in o, so equal sizes make the key sets equal.
        // Entry order plays no part.
        if (o == null) {
            return false;
        }
        if (!super.equivalentAttributeTo(o)) {
            return false;
        }
        int mSize = this.size();
        int oSize = o.size();
        if (mSize == 0 && oSize == 0) {
            return true;
        }
        if (mSize != oSize) {
            return false;
        }
        for (String k : dictObjects.keySet()) {
            DictObject o1 = dictObjects.get(k);
            DictObject o2 = o.dictObjects.get(k);
            if (o1 == null && o2 == null) {
                continue;
            }
            if (o1 != null && o2 != null) {
                if (!o1.equivalentTo(o2)) {
                    return false;
                }
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean equivalentTo(UObject o) {
        // Any non-UDict argument, null included, gives false.
        if (!(o instanceof UDict)) {
            return false;
        }
        return equivalentTo((UDict) o);
    }

    @Override
    public boolean equivalentTo(Object o) {
        // Null fails the instanceof test, so it gives false here too.
        if (!(o instanceof UDict)) {
            return false;
        }
        return equivalentTo((UDict) o);
    }

    /**
     * 要素だけを使って配列を作る
     *
     * @return 自分のオブジェクト要素だけを取り出した配列
     */
    public UArray unDict() {
        // Keys are dropped, and the values, the NKey value included, are added in hash order. A
        // dictionary with no map gives an empty array.
        UArray ua = new UArray();
        if (dictObjects == null) {
            return ua;
        }
        for (DictObject d : dictObjects.values()) {
            ua.addObject(d.getObject());
        }
        return ua;
    }

    /**
     * インスタンス数をカウント
     *
     * @param cdict 指定辞書に無名オブジェクトとしてそのインスタンス数、個々のキー下に
     * 設定されたインスタンス数として計上する。
     * @return インスタンス数の辞書
     * @throws UTLFException UTLF関連の例外
     */
    public UDict countObjects(UDict cdict) throws UTLFException {
        // Tallies the shape of this dictionary into cdict. The cdict's NKey integer counts how
        // often a node value was seen at that position, and each ordinary key gets a child tally
        // whose NKey counts the plain values under it. Example: {a: 1, b: [2, 3], c: {NKey: x, d:
        // 4}} into an empty cdict gives {a: {NKey: 1}, b: {NKey: 2}, c: {NKey: 1, d: {NKey: 1}}}.
        // Passing the same cdict for several dictionaries adds their counts together.
        if (dictObjects == null) {
            return cdict;
        }
        if (hasNodeObject()) {
            long n = 0;
            UObject uo = cdict.getNodeObject();
            // An existing integer is increased in place. A missing count, or one of another type,
            // is replaced by a new UInteger holding 1.
            if (uo != null && uo.isInteger()) {
                n = uo.asInteger().getInteger();
                uo.asInteger().setInteger(n + 1);
            } else {
                cdict.putNodeObject(new UInteger(n + 1));
            }
        }
        for (DictObject d : dictObjects.values()) {
            String kn = d.getKey().getText();
            UObject uo = d.getObject();
            if (isNullKey(kn) || uo == null) {
                continue;
            }
            UObject cc = cdict.getObject(kn);
            UDict ccdict = null;
            if (cc != null && cc.isDict()) {
                ccdict = cc.asDict();
            }
            if (ccdict == null) {
                // Any non-dictionary that was already under this key in cdict is replaced by a
                // fresh tally dictionary.
                cdict.putObject(kn, ccdict = new UDict());
            }
            long inc = 0;
            if (uo.isDict()) {
                uo.asDict().countObjects(ccdict);
                continue;
            } else if (uo.isArray()) {
                // Dictionaries inside an array are tallied into the same child tally, and every
                // other element adds one to its count. For b: [2, 3], inc ends at 2.
                for (UObject uoo : uo.asArray()) {
                    if (uoo.isDict()) {
                        uoo.asDict().countObjects(ccdict);
                    } else {
                        inc++;
                    }
                }
            } else {
                inc++;
            }
            if (inc > 0) {
                long n = 0;
                UObject ui = ccdict.getNodeObject();
                if (ui != null && ui.isInteger()) {
                    n = ui.asInteger().getInteger();
                    ui.asInteger().setInteger(n + inc);
                } else {
                    ccdict.putNodeObject(new UInteger(n + inc));
                }
            }
        }
        return cdict;
    }

    /**
     * インスタンス数をカウント
     *
     * @return インスタンス数の辞書
     * @throws UTLFException UTLF関連の例外
     */
    public UDict countObjects() throws UTLFException {
        // Starts from an empty tally, so the result reflects only this dictionary.
        return countObjects(new UDict());
    }

    /**
     * 子要素数
     *
     * @return 要素数
     */
    @Override
    public int numberOfElements() {
        // Counts this element as 1, plus what each key and each value reports, with null keys or
        // values adding 0. If a key and a value each report 1, a one-entry dictionary gives 3.
        int elems = 1;
        if (dictObjects != null) {
            for (DictObject d : dictObjects.values()) {
                UKey key = d.getKey();
                elems += (key != null ? key.numberOfElements() : 0);
                UObject obj = d.getObject();
                elems += (obj != null ? obj.numberOfElements() : 0);
            }
        }
        return elems;
    }
}
