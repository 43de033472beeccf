package jp.ac.ixteria.edb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.MLText;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * オブジェクト (基底クラス)
 */
public class EdbObject implements EdbXMLSpi, EdbEIDHolder {
    /** 固定フラグ */
    protected boolean fixed = false;

    /** 固定フラグ取得
     * @return 固定フラグ
     */
    public final boolean isFixed() { return fixed; }

    /** 固定フラグ確認 */
    @Override
    public final void checkChangable() {
        // Once fixed, any mutation check throws; the message carries the EID when a base exists,
        // else it is empty.
        if(fixed) throw new EdbFixedObjectException(base != null ? "EID=" + base.eid() : "");
    }

    /** EDB: 対応EDB */
    protected EDB edb;

    /** EdbBase: 基本情報 */
    EdbBase base;

    /** 年齢 */
    int age = 0;

    /** 年齢の取得
     * @return 年齢
     */
    public final int getAge() { return age; }

    /**
     * Registry from XML element name to a table subclass; synchronized because registration and
     * parsing may run on different threads. A later add for the same name replaces the earlier
     * class.
     */
    private static Map<String, Class<? extends EdbTableSpi>> tableSpiPackages = Collections.synchronizedMap(new HashMap<String, Class<? extends EdbTableSpi>>());

    static void tableSpiAdd(String xn, Class<? extends EdbTableSpi> c) { tableSpiPackages.put(xn, c); }

    /**
     * Registry from tuple element name to a tuple subclass; same replacement rule as the table
     * registry.
     */
    private static Map<String, Class<? extends EdbTupleSpi>> tupleSpiPackages = Collections.synchronizedMap(new HashMap<String, Class<? extends EdbTupleSpi>>());

    static void tupleSpiAdd(String xn, Class<? extends EdbTupleSpi> c) { tupleSpiPackages.put(xn, c); }

    /** EdbObjectコンストラクタ
     * @param ec 対応EDB
     * @param eid EID
     */
    EdbObject(EDB ec, int eid) {
        edb = ec;
        // The base is created after edb is set and receives this object, so the base can reach its
        // owner from the start.
        base = new EdbBase(this, eid);
    }

    /** EdbObjectコンストラクタ (EIDなし)
     * @param ec 対応EDB
     */
    EdbObject(EDB ec) {
        edb = ec;
        base = new EdbBase(this);
    }

    /** EdbObjectコンストラクタ
     * @param ec 対応EDB
     * @param root XMLデータ根要素
     */
    EdbObject(EDB ec, Element root) {
        edb = ec;
        // The base is read from the "base" child element of the root; the subclass constructors
        // parse the rest.
        base = new EdbBase(this, EdbXML.getElementNode(root, "base"));
    }

    /** オブジェクト複製
     * @param ec EDB
     * @return 複製オブジェクト
     */
    EdbObject duplicate(EDB ec) {
        // This binds edb to the target EDB only while serialising, then restores the source's own
        // EDB and parses the XML back through the target EDB.
        EDB saved = edb;
        StringBuilder xml;
        try {
            edb = ec;
            xml = makeXML();
        }
        finally {
            edb = saved;
        }
        return ec.parseXML(xml);
    }

    /** XML解析によるオブジェクトの構築
     * @param ec 対応EDB
     * @param elem XMLデータ根要素
     * @return オブジェクト
     */
    static EdbObject parseXMLObject(EDB ec, Element elem) {
        EdbObject obj = null;
        // Element names are expected in prefix:local form; a name without exactly one colon yields
        // null and is skipped by the caller.
        String[] rootxn = elem.getNodeName().split(":");
        if(rootxn.length != 2) return null;
        // Tables are keyed by the text of their xmlname child, tuples by the local part of the
        // element name itself.
        if(rootxn[1].equals("table")) { // EdbTable
            String xn = EdbXML.getNodeText(EdbXML.getElementNode(elem,"xmlname"));
            Class<? extends EdbTableSpi> c = tableSpiPackages.get(xn);
            // A registered subclass wins; otherwise the generic table or tuple class is used, so
            // unknown names still parse.
            if(c != null) obj = EdbTableSpi.newTable(c, ec, elem);
            else obj = new EdbTable(ec, elem);
        }
        else { // EdbTuple
            Class<? extends EdbTupleSpi> c = tupleSpiPackages.get(rootxn[1]);
            if(c != null) obj = EdbTupleSpi.newTuple(c, ec, elem);
            else obj = new EdbTuple(ec, elem);
        }
        return obj;
    }

    /** タプル生成
     * @param ec EDB
     * @param table タプルを含むテーブル
     * @return 生成タプル
     */
    static EdbTuple createTuple(EDB ec, EdbTable table) {
        EdbTuple tuple = null;
        String txn = table.getXN();
        // The lookup uses the table's element name, so a tuple type registered under that name is
        // built for new rows of the table.
        Class<? extends EdbTupleSpi> c = tupleSpiPackages.get(txn);
        if(c != null) {
            tuple = EdbTupleSpi.newTuple(c, ec, table);
        }
        else {
            tuple = new EdbTuple(ec, table);
        }
        return tuple;
    }

    /** データベース構築
     * @param ec 設定対象EDB
     * @param root XMLデータ根要素
     * @return データベース
     */
    static EdbCatalogue parseDefinition(EDB ec, Element root) {
        return parseDatabase(ec, root);
    }

    /** semi-factory: データベース構築
     * @param ec 対応EDB
     * @param root XMLデータ根要素
     * @return データベース
     */
    static EdbCatalogue parseDatabase(EDB ec, Element root) {
        // Objects without a valid EID get temporary keys counting down from -1 (-1, -2, ...), so
        // they cannot collide with real positive EIDs or each other.
        int neid = 0;
        EdbCatalogue ca = new EdbCatalogue(ec);
        // Only element children are parsed; text, comments and whitespace nodes between them are
        // skipped.
        for(Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if(node.getNodeType() != Node.ELEMENT_NODE) continue;
            EdbObject obj = parseXMLObject(ec, (Element)node);
            if(obj != null) {
                if(obj.eidIsValid()) ca.add(obj);
                else {
                    --neid;
                    ca.add(neid, obj);
                }
            }
        }
        return ca;
    }

    /** Phantomを生成
     * @return Phantom
     */
    protected final EdbPhantom createPhantom() {
        // The phantom stands in for this object under the same EID until loading completes.
        return new EdbPhantom(edb, eid().get());
    }

    // EDB アクセス

    /** EDBの取得
     * @return EDB
     */
    public final EDB getEDB() { return edb; }

    /** EdbTableか判定
     * @return EdbTableならtrue
     */
    public boolean isTable() { return false; }

    /** EdbTupleか判定
     * @return EdbTupleならtrue
     */
    public boolean isTuple() { return false; }

    /** Phantomか判定
     * @return EdbPhantomならtrue
     */
    public boolean isPhantom() { return false; }

    // EDB 基本メンバへのアクセス (通知なし)

    /** 基本メンバの取得
     * @return 基本メンバ
     */
    public final EdbBase getBase() { return base; }

    /** EID の取得 (通知なし)
     * @return EID
     */
    final int getEID() { return base.getEID(); }

    /** EID の取得
     * @return EID
     */
    @Override
    public final EdbEID eid() { return base.eid(); }

    /** 派生元EID の取得 (通知なし)
     * @return 派生元EID
     */
    public final int getEOID() { return base.getEOID(); }

    /** 派生元EID の取得
     * @return 派生元EID
     */
    public final EdbEID mapto() { return base.mapto(); }

    /** 派生元EIDが有効か判定
     * @return 有効の場合はtrue
     */
    public final boolean maptoIsValid() { return base.mapto().isValid(); }

    /** 更新日時の取得 (通知なし)
     * @return MTime
     */
    public final int getMTime() { return base.getMTime(); }

    /** 更新者の取得
     * @return UID
     */
    public final EdbEID operator() { return base.operator(); }

    /** 正当性の取得
     * @return 正当性
     */
    public final boolean getAvailable() { return base.getAvailable(); }

    /** 開始日の取得 (通知なし)
     * @return 開始日
     */
    public final EdbDate getDateFrom() { return base.getDateFrom(); }

    /** 終了日の取得 (通知なし)
     * @return 終了日
     */
    public final EdbDate getDateTo() { return base.getDateTo(); }

    /** 所有者の取得
     * @return 所有者EID
     */
    public final EdbEID owner() { return base.owner(); }

    // EDB XML出力

    /** 出力要素名の取得
     * @return 要素名
     */
    @Override
    public String getXN() { return ""; }

    /** 出力要素名が指定要素名と等しいか判定
     * @param xn 指定要素名
     * @return 等しい場合はtrue
     */
    @Override
    public final boolean equalsXN(String xn) { return getXN().equals(xn); }

    /** XMLデータ文字列生成
     * @return XMLデータ文字列
     */
    @Override
    public StringBuilder makeXML() { return new StringBuilder(); }

    /** XMLデータ文字列生成 (全フィールド)
     * @return XMLデータ文字列
     */
    @Override
    public StringBuilder makeCompletedXML() { return new StringBuilder(); }

    /** XMLデータ文字列生成
     * @param mode モード
     * @return XMLデータ文字列
     */
    @Override
    public StringBuilder makeXML(int mode) { return new StringBuilder(); }

    // 一覧表示

    /** 名称の取得 (モード0相当)
     * @return 名称
     */
    public final String makeCaption() { return makeCaption(0, null); }

    /** 名称の取得
     * @param mode モード
     * @param listener 通知先
     * @return 名称
     */
    public String makeCaption(int mode, EdbPhantomListener listener) { return ""; }

    /** 名称の取得 (リスナなし)
     * @param mode モード
     * @return 名称
     */
    public final String makeCaption(int mode) { return makeCaption(mode, null); }

    /** 名称の取得 (モード0相当)
     * @param listener 通知先
     * @return 名称
     */
    public final String makeCaption(EdbPhantomListener listener) { return makeCaption(0, listener); }

    /** 名称(多言語式)の取得 (モード0相当)
     * @return 名称(多言語式)
     */
    public final MLText getMLName() { return getMLName(0, null); }

    /** 名称(多言語式)の取得
     * @param mode モード
     * @param listener 通知先
     * @return 名称(多言語式)
     */
    public MLText getMLName(int mode, EdbPhantomListener listener) { return new MLText(); }

    /** 名称(多言語式)の取得 (リスナなし)
     * @param mode モード
     * @return 名称(多言語式)
     */
    public final MLText getMLName(int mode) { return getMLName(mode, null); }

    /** 名称(多言語式)の取得 (モード0相当)
     * @param listener 通知先
     * @return 名称(多言語式)
     */
    public final MLText getMLName(EdbPhantomListener listener) { return getMLName(0, listener); }

    /** 棚出し項目の生成
     * @param mode モード
     * @param lis 通知先
     * @param recurse 再帰階層
     * @return 項目
     */
    EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse) {
        // Default caption only shows the runtime class; subclasses are expected to override.
        EdbCaption cap = new EdbCaption(mode);
        cap.concatenate("(" + this.getClass() + ")");
        return cap;
    }

    /** 棚出し項目の生成 (再帰10階層)
     * @param mode モード
     * @param lis 通知先
     * @return 項目
     */
    public EdbCaption getCaption(int mode, EdbPhantomListener lis) { return getCaption(mode, lis, 10); }

    /** 棚出し項目の生成 (モード0相当)
     * @param lis 通知先
     * @return 項目
     */
    public EdbCaption getCaption(EdbPhantomListener lis) { return getCaption(0, lis); }

    /** 棚出し項目の生成 (リスナなし)
     * @param mode モード
     * @return 項目
     */
    public EdbCaption getCaption(int mode) { return getCaption(mode, null); }

    /** 棚出し項目の生成 (モード0相当)
     * @return 項目
     */
    public EdbCaption getCaption() { return getCaption(0, null); }

    // 比較

    /** 一致判定 (XMLデータ文字列の比較)
     * @param obj 判定オブジェクト
     * @return 等しい場合はtrue
     */
    public boolean equals(EdbObject obj) {
        // Equality is by serialised XML, so two objects with identical content but different
        // identity compare equal; an empty makeXML in both sides also compares equal.
        if(this == obj) return true;
        if(obj == null) return false;
        return makeXML().toString().equals(obj.makeXML().toString());
    }

    /** ハッシュコード取得
     * @return ハッシュコード
     */
    @Override
    public final int hashCode() { return this.base.eid().get(); }

    /** 同等判定 (派生元EID・更新日時・更新者を無視)
     * @param obj 判定オブジェクト
     * @return 同等ならtrue
     */
    public boolean equivalents(EdbObject obj) {
        // Fast path: identical XML means equivalent without copying.
        if(equals(obj)) return true;
        if(obj == null) return false;
        // Work on a duplicate so the caller's object keeps its own EOID, mtime and operator; note
        // duplicate also rebinds obj's edb to the same EDB.
        obj = obj.duplicate(obj.getEDB());
        // Copy this object's derivation source, modification time and operator onto the copy so
        // those three fields cannot cause a mismatch.
        obj.base.setEOID(this.getEOID());
        obj.base.setMTime(this.getMTime());
        obj.base.setOperator(this.operator());
        return equals(obj);
    }

    // 期間関連

    /** 期間内か判定
     * @param d 判定日
     * @return 期間内ならtrue
     */
    public boolean inPeriod(int d) { return EdbDate.isInner(d, getDateFrom().intValue(), getDateTo().intValue()); }

    /** 期間内か判定
     * @param d 判定日
     * @return 期間内ならtrue
     */
    public boolean inPeriod(EdbDate d) { return d.isInner(getDateFrom(), getDateTo()); }

    /** 現在有効か判定
     * @return 有効な場合はtrue
     */
    public boolean atPresent() { return inPeriod(getEDB().presentDate); }

    /** 期間重複判定
     * @param f 重複確認期間開始
     * @param t 重複確認期間終了
     * @return 重複があればtrue
     */
    public boolean overlapPeriod(int f, int t) { return EdbDate.isOverlap(f, t, getDateFrom().intValue(), getDateTo().intValue()); }

    /** 期間重複判定
     * @param p 重複確認期間
     * @return 重複があればtrue
     */
    public boolean overlapPeriod(EdbDate2 p) { return overlapPeriod(p.getDateFrom().intValue(), p.getDateTo().intValue()); }

    /** 有効期間の取得
     * @return 有効期間
     */
    public EdbDate2 getAvailablePeriod() { return getAvailablePeriod(null); }

    /** 有効期間の取得
     * @param period 制限期間
     * @return 有効期間
     */
    public EdbDate2 getAvailablePeriod(EdbDate2 period) {
        // Without a limit the whole validity span is returned; otherwise it is clipped to the
        // given period.
        if(period == null) return new EdbDate2(this.getDateFrom(), this.getDateTo());
        return new EdbDate2(this.getDateFrom(), this.getDateTo()).intersection(period);
    }
}
