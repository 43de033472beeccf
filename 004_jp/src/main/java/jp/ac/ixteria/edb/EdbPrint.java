/*
 * Prints database objects such as tuples, columns, data, tables and EIDs into an EdbDoc document
 * by handing content creation to pluggable EdbPrintSpi engines kept on a stack. A static registry
 * maps style names, and composite keys for a column XN or a data type, to engine classes;
 * getInstance creates the engine for a style, binds it to a new EdbPrint and gives it that
 * registry. Most content methods push an engine chosen for the object, or a duplicate of the
 * current one, call it, then pop, so listing, table and language modes set on the top engine end
 * with the pop. Pushes made by listingStart, tableStart and tableBodyStart must be ended by their
 * End calls in reverse order. Alongside this it keeps the set of objects to mark as EOI and an
 * alert level raised whenever alert or warning content is made.
 */
package jp.ac.ixteria.edb;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** ML Printing Engine */
public class EdbPrint {

    // エンジン用SPIモジュール群の登録

    public static final String Style_STANDARD = "STANDARD";
    public static final String Style_CAPTION = "CAPTION";
    public static final String Style_LEDGER = "LEDGER";
    public static final String Style_ITEMIZE = "ITEMIZE";
    public static final String Style_LaTeX = "LaTeX";
    public static final String Style_SPREADSHEET = "SPREADSHEET";
    public static final String Style_CATALOGUE = "CATALOGUE";
    public static final String Style_cCATALOGUE = "cCATALOGUE";
    public static final String Style_XML = "XML";
    public static final String Style_cXML = "cXML";

    /**
     * Shared by every instance and wrapped as synchronized because it is static; keys are either
     * plain style names or composite keys from xnModuleName and typeModuleName, and getInstance
     * hands this map to each new engine through setPrintModules.
     */
    private static Map<String, Class<? extends EdbPrintSpi>> spiModules = Collections.synchronizedMap(new HashMap<String, Class<? extends EdbPrintSpi>>());
    private EDB edb;			// 親EDBへのリンク
    /**
     * Top of the engine stack: each engine's p field points to the one below it, and push and pop
     * replace this field, so anything read through engine, such as language, listingMode or
     * tableMode, is scoped to the current stack level.
     */
    private EdbPrintSpi engine;		// ML印刷エンジン
    private EdbDoc doc;

    /** 印刷モジュールの登録  */
    public static void registerSpi(String sty, Class<? extends EdbPrintSpi> c) {
        // Registering a style that is already present replaces its class; the key is the bare
        // style name that getInstance(EDB, String, EdbDoc) looks up.
        spiModules.put(sty, c);
    }

    /**
     * Builds the registry key for a column-specific module, for example style "LaTeX" and xn
     * "title" give "LaTeX:XN:title"; typeModuleName follows the same pattern with ":TYPE:".
     */
    static String xnModuleName(String sty, String xn) {
        return sty + ":XN:" + xn;
    }

    static String typeModuleName(String sty, String type) {
        return sty + ":TYPE:" + type;
    }

    /** XN専用SPIの登録 */
    public static void registerXNSpi(String sty, String xn, Class<? extends EdbPrintSpi> c) {
        // Goes into the static registry, unlike addXNSpi, which registers with the current engine
        // only.
        spiModules.put(xnModuleName(sty, xn), c);
    }

    /** データ型専用SPIの登録 */
    public static void registerTypeSpi(String sty, String type, Class<? extends EdbPrintSpi> c) {
        spiModules.put(typeModuleName(sty, type), c);
    }

    /** XN専用SPIの登録 */
    public void addXNSpi(String sty, String xn, Class<? extends EdbPrintSpi> c) {
        // Registers through the current top engine rather than the static map, so it needs an
        // engine, which exists once getInstance has run.
        engine.putPrintModule(xnModuleName(sty, xn), c);
    }

    /** データ型専用SPIの登録 */
    public void addTypeSpi(String sty, String type, Class<? extends EdbPrintSpi> c) {
        engine.putPrintModule(typeModuleName(sty, type), c);
    }

    /**
     * インタフェースメソッド
     */
    public EDB getEDB() {
        return edb;
    }

    public EdbDoc getDoc() {
        return doc;
    }

    public String getDML() {
        return doc.getDML();
    }

    public String getStyle() {
        return engine.getStyle();
    }
    /**
     * Kept on EdbPrint itself, like doPrintAlert and usingColor, so these settings are not
     * affected by push or pop.
     */
    private boolean useLuxurySpace = false;  // パラグラフ先頭に広い空白を入れる

    public void setUseLuxurySpace(boolean p) {
        useLuxurySpace = p;
    }

    public boolean getUseLuxurySpace() {
        return useLuxurySpace;
    }
    private boolean doPrintAlert = false; // AlertやWarningを印刷する

    public void setPrintAlert(boolean p) {
        doPrintAlert = p;
    }

    public boolean isPrintAlert() {
        return doPrintAlert;
    }
    private boolean usingColor = true;
    /**
     * null means every holder with a valid EID counts as EOI; an empty set means none does;
     * otherwise only the listed EIDs do.
     */
    private HashSet<EdbEID> s_eoi; // edited objects to notice

    /** カラー印刷の有効化 */
    public void setUsingColor(boolean p) {
        usingColor = p;
    }

    /** カラー印刷の可否 */
    public boolean isUsingColor() {
        return usingColor;
    }

    // 有効なEIDを持つすべてのオブジェクトをEOIとみなす状態にする
    public void resetEOI() {
        s_eoi = null;
    }

    // EOIを空にし、どのオブジェクトもEOIでない状態にする
    public void clearEOI() {
        s_eoi = new HashSet<EdbEID>();
    }

    /**
     * Adding to the null "all valid" state first creates an empty set, so the first add narrows
     * EOI from every valid object down to only the added ones.
     */
    public void addEOI(EdbEIDHolder eh) {
        if (s_eoi == null) {
            s_eoi = new HashSet<EdbEID>();
        }
        s_eoi.add(eh.eid());
    }

    public void addEOI(Collection<? extends EdbEIDHolder> eids) {
        for (EdbEIDHolder eid : eids) {
            addEOI(eid);
        }
    }

    // EOIマーカを付けるかどうかを判定
    public boolean isEOI(EdbEIDHolder eh) {
        // In the null state validity alone decides; once a set exists, membership of eid() decides
        // and validity is not checked here.
        if (s_eoi == null && (eh.eidIsValid())) {
            return true;
        }
        return (s_eoi != null && s_eoi.contains(eh.eid()));
    }

    /**
     * clearEOI runs first, so a source in the null state produces an empty set here rather than
     * the null state.
     */
    public void copyEOI(EdbPrint src) {
        clearEOI();
        if (src.s_eoi != null) {
            addEOI(src.s_eoi);
        }
    }

    // ファントムリスナ
    public EdbPhantomListener phantomListener = null;

    public void setPhantomListener(EdbPhantomListener lis) {
        this.phantomListener = lis;
    }

    /** タプルを得る */
    public EdbTuple attemptGetTuple(EdbEID eid) {
        // With a phantom listener the object comes from getPhantom and anything that is not a
        // tuple gives null; without one the tuple is fetched directly with getTuple.
        if (phantomListener != null) {
            EdbObject obj = edb.getPhantom(eid, phantomListener);
            if (obj.isTuple()) {
                return (EdbTuple) obj;
            } else {
                return null;
            }
        } else {
            return edb.getTuple(eid);
        }
    }

    /**
     * Private: instances come only from getInstance, which also links the engine back to this
     * object.
     */
    private EdbPrint(EDB ec, EdbPrintSpi e, EdbDoc d) {
        edb = ec;
        engine = e;
        doc = d;
    }

    /** インスタンス */
    public static EdbPrint getInstance(EDB edb, EdbPrintSpi engine, EdbDoc doc) {
        // ep is assigned before setPrintModules and epInit run, so the engine can reach this
        // EdbPrint through engine.ep during its initialisation.
        engine.ep = new EdbPrint(edb, engine, doc);
        engine.setPrintModules(spiModules);
        engine.epInit();
        return engine.ep;
    }

    /** styleで指定されたSPIインスタンス */
    public static EdbPrint getInstance(EDB edb, String style, EdbDoc doc) {
        EdbPrintSpi e = null;
        // An unknown style, or a class that cannot be instantiated, is reported through traceAlert
        // and gives null, so callers must check the result.
        Class<? extends EdbPrintSpi> c = spiModules.get(style);
        if (c == null) {
            edb.traceAlert("EdbPrint : cannot create EdbPrint (" + style + ")!");
            return null;
        }
        try {
            e = c.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            edb.traceAlert(ex);
        }
        if (e == null) {
            edb.traceAlert("EdbPrint : " + style + " is not found.");
            return null;
        }
        return getInstance(edb, e, doc);
    }

    // 以下、EdbPrintSPIが使う上位下位印刷モジュール群
    public CharSequence getOutputSequence() {
        return doc.getSequence();
    }

    public boolean puts(CharSequence s) {
        // True when the document reports a positive count for the write.
        return doc.puts(s) > 0;
    }

    /** 装飾をEOIにする */
    public EdbDoc.Content createEOI(EdbEID eid, EdbDoc.Content con) {
        // The mark is an underline added to con; the eid argument does not affect the result.
        return con.add(EdbDoc.TextDecoration.Underline);
    }
    /**
     * Ranges over 0 (none), EP_WARNING (1) and EP_ALERT (2); it only rises through Math.max until
     * clearAlerts sets it back to 0.
     */
    private int alert_level = 0;	// 対応Alert,Warning表示
    public static final int EP_WARNING = 1;
    public static final int EP_ALERT = 2;
    private static final int EP_ALERT_FGC = 0xff0000;
    private static final int EP_WARNING_FGC = 0xff40c0;

    /** 言語 */
    public static final int LANG_Auto = 0;
    public static final int LANG_English = 1;
    public static final int LANG_Japanese = 2;

    /**
     * Bit flags kept in engine.listingMode and tested by the isListing methods, for example
     * LISTING | LISTING_number gives 3.
     */
    public static final int LISTING = 1;
    public static final int LISTING_number = 2;
    public static final int LISTING_prefix = 4;
    public static final int LISTING_postfix = 8;
    private List<String> printColumnList;	// 印刷するカラムのリスト

    /**
     * A separate bit set kept in engine.tableMode; its values overlap the LISTING values but are
     * tested on a different field.
     */
    public static final int TABLE = 1;
    public static final int TABLE_prefix = 2;

    // 警告表示
    public void clearAlerts() {
        alert_level = 0;
    }

    public boolean hasAlerts() {
        // True only once EP_ALERT has been recorded; hasWarnings is also true for alerts, since it
        // tests >= 1.
        return alert_level >= 2;
    }

    public boolean hasWarnings() {
        return alert_level >= 1;
    }

    public EdbDoc.Content createAlert(EdbDoc.Content con) {
        // The level is raised even when alerts are not printed, so hasAlerts still reports the
        // problem; only when printing is on is a null con turned into Blank and a non-null one
        // recoloured.
        alert_level = Math.max(alert_level, EP_ALERT);
        if (!doPrintAlert) {
            return con;
        }
        if (con == null) {
            return EdbDoc.RawText.Blank;
        }
        return con.fgc(EP_ALERT_FGC);
    }

    public EdbDoc.Content createWarning(EdbDoc.Content con) {
        alert_level = Math.max(alert_level, EP_WARNING);
        if (!doPrintAlert) {
            return con;
        }
        if (con == null) {
            return EdbDoc.RawText.Blank;
        }
        return con.fgc(EP_WARNING_FGC);
    }

    /**
     * Shows the column's ML name in parentheses when the table knows xn, otherwise the raw xn, for
     * example "(xn)"; the level is raised before the doPrintAlert check.
     */
    public EdbDoc.Content createAlert(EdbTable table, String xn) {
        alert_level = Math.max(alert_level, EP_ALERT);
        if (!doPrintAlert) {
            return EdbDoc.Text.Blank;
        }
        EdbColumn ci = table.seek(xn);
        if (ci != null) {
            return createAlert(new EdbDoc.Text("(" + ci.getMLName() + ")"));
        } else {
            return createAlert(new EdbDoc.Text("(" + xn + ")"));
        }
    }

    public EdbDoc.Content createWarning(EdbTable table, String xn) {
        alert_level = Math.max(alert_level, EP_WARNING);
        if (!doPrintAlert) {
            return EdbDoc.Text.Blank;
        }
        EdbColumn ci = table.seek(xn);
        if (ci != null) {
            return createWarning(new EdbDoc.Text("(" + ci.getMLName() + ")"));
        } else {
            return createWarning(new EdbDoc.Text("(" + xn + ")"));
        }
    }

    /**
     * Unlike createAlert and createWarning, this returns Blank before touching alert_level when
     * alerts are not printed; any alert value other than EP_ALERT or EP_WARNING also gives Blank.
     */
    public EdbDoc.Content createNotice(EdbTable table, EdbDatum d, String xn, int alert) {
        if (!doPrintAlert) {
            return EdbDoc.Text.Blank;
        }
        // The XN is passed through EDB.normalizeXN with the table and datum before the column
        // lookup.
        xn = EDB.normalizeXN(table, d, xn);
        if (alert == EP_ALERT) {
            return createAlert(table, xn);
        } else if (alert == EP_WARNING) {
            return createWarning(table, xn);
        } else {
            return EdbDoc.Text.Blank;
        }
    }

    /** 印刷開始/終了 */
    public boolean printStart() {
        // Both steps always run because each is evaluated in its own declaration; the result is
        // true if either the header or the engine reports output.
        boolean st1 = doc.putDocumentHeader("") > 0,
                st2 = engine.epPrintStart();
        return st1 || st2;
    }

    public boolean printStart(CharSequence title) {
        boolean st1 = doc.putDocumentHeader(title) > 0,
                st2 = engine.epPrintStart();
        return st1 || st2;
    }

    public boolean printEnd() {
        // The engine ends before the document trailer is written, the reverse of printStart's
        // order.
        boolean st1 = engine.epPrintEnd(),
                st2 = doc.putDocumentTrailer() > 0;
        return st1 || st2;
    }

    /** エントリーリスティング */
    public boolean listingStart(int m) {
        // The duplicate pushed first holds whatever mode epListingStart sets, and listingEnd pops
        // it; the list is opened in the document only when the resulting mode has the LISTING bit.
        boolean st = false;
        push();
        engine.epListingStart(m);
        if (isListing()) {
            st = doc.listingBegin(isListingNumber(engine.listingMode)) > 0;
        }
        return st;
    }

    public boolean listingEnd() {
        boolean st = false;
        // The mode is read before the pop, so the end call matches the numbering choice made by
        // listingStart.
        if (isListing()) {
            st = doc.listingEnd(isListingNumber(engine.listingMode)) > 0;
        }
        engine.epListingEnd(0);
        pop();
        return st;
    }

    /** 文書出力 */
    public boolean print(EdbDoc.Content... contents) {
        return doc.print(contents) > 0;
    }

    // オブジェクトのContentを前後の文字列で囲む。内容が無ければ代替文字列
    public EdbDoc.Content createContent(CharSequence l, EdbObject obj, CharSequence t, CharSequence r) {
        // When the engine's content is empty, only r is returned, without l and t.
        EdbDoc.Content con = engine.epCreate(obj);
        if (con.hasContent()) {
            return new EdbDoc.Container(new EdbDoc.RawText(l), con, new EdbDoc.RawText(t));
        } else {
            return new EdbDoc.RawText(r);
        }
    }

    /** モードに依存する形で、オブジェクトに対するContent */
    public EdbDoc.Content createContent(EdbObject obj) {
        return engine.epCreate(obj);
    }

    /** モードに依存する形で、テーブルに対するContent */
    public EdbDoc.Content createContent(EdbTable table) {
        EdbDoc.Container container = new EdbDoc.Container();
        // A prefix is added when either the listing-prefix or the table-prefix bit is set, but a
        // postfix only for the listing-postfix bit.
        if (isListingPrefix() || isTablePrefix()) {
            container.add(engine.epCreatePrefix(table));
        }
        container.add(engine.epCreate(table));
        if (isListingPostfix()) {
            container.add(engine.epCreatePostfix(table));
        }
        return container;
    }

    /** モードに依存する形で、エントリー(タプル)に対するContent */
    public EdbDoc.Content createContent(CharSequence l, EdbTuple tuple, CharSequence t, CharSequence r) {
        // An unmapped tuple with a valid mapping target is mapped first, using the phantom
        // listener.
        if (tuple.maptoIsValid() && !tuple.isMapped()) {
            tuple.mapping(phantomListener);
        }
        // The outer push selects a module by style and the tuple's XN; if none is found,
        // push(Class) creates a fresh engine of the current class.
        push(engine.getPrintModule(engine.getStyle(), tuple.getXN()));
        EdbDoc.Container container = new EdbDoc.Container();
        // The language is decided on the pushed engine, so an automatic choice lasts only until
        // the final pop.
        if (languageIsAuto()) {
            setLanguage(engine.epDecideLanguage(tuple));
        }
        if (isListingPrefix() || isTablePrefix()) {
            container.add(engine.epCreatePrefix(tuple));
        }
        // The inner duplicate with listing mode 0 keeps the tuple's own content from being treated
        // as a listing, while the prefix above and the postfix below use the outer level's mode.
        push();
        setListingMode(0);
        EdbDoc.Content con = engine.epCreate(tuple);
        if (con.hasContent()) {
            container.add(new EdbDoc.RawText(l), con, new EdbDoc.RawText(t));
        } else {
            container.add(new EdbDoc.RawText(r));
        }
        pop();
        if (isListingPostfix()) {
            container.add(engine.epCreatePostfix(tuple));
        }
        // Matches the push at the top of the method; the inner push was already popped before the
        // postfix check.
        pop();
        return container;
    }

    public EdbDoc.Content createContent(EdbTuple tuple) {
        return createContent(null, tuple, null, null);
    }

    /** モードに依存する形で、EIDに対するContent */
    public EdbDoc.Content createContent(CharSequence l, EdbEID eid, CharSequence t, CharSequence r) {
        EdbObject obj = null;
        // A missing object gives r; a phantom gives a placeholder with null l or t treated as
        // empty, for example l "[" and t "]" give "[(loading...)]".
        if (phantomListener != null) {
            obj = edb.getPhantom(eid, phantomListener);
        } else {
            obj = edb.getObject(eid);
        }
        if (obj == null) {
            return new EdbDoc.RawText(r);
        } else if (obj.isPhantom()) {
            return new EdbDoc.RawText((l != null ? l : "") + "(loading...)" + (t != null ? t : ""));
        } else {
            return createContent(l, obj, t, r);
        }
    }

    public EdbDoc.Content createContent(EdbEID ee) {
        return createContent(null, ee, null, null);
    }

    /** タプル中のXNに対するContent。見つからなければ警告 */
    public EdbDoc.Content createContent(EdbTuple tuple, String xn) {
        // If the tuple has no column xn, a warning naming the column is returned instead.
        EdbTC tc = tuple.seek(xn);
        if (tc != null) {
            return createContent(tc);
        }
        return createWarning(tuple.getTable(), xn);
    }

    /**
     * Holds what createContent(TCPrint) needs for one column of a tuple: outer prefix and postfix,
     * dprefix and dpostfix for the engine, a substitute for unusable columns, an alert level and
     * child specs.
     */
    public static class TCPrint {

        EdbTuple tuple;
        EdbDatum parent;
        EdbTC tc;
        EdbDoc.Content prefix;
        EdbDoc.Content dprefix;
        EdbDoc.Content dpostfix;
        EdbDoc.Content postfix;
        EdbDoc.Content substitute;
        String xn;
        TCPrint[] children;
        int alert;
        boolean AND;

        /**
         * Parameters run from outside in: l1 and l2 before xn, then t2 and t1 after it, so prefix
         * pairs with postfix and dprefix with dpostfix.
         */
        public TCPrint(EdbTuple t, EdbDatum p, EdbDoc.Content l1, EdbDoc.Content l2, String xn, TCPrint[] ch, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
            this.tuple = t;
            this.parent = p;
            this.prefix = l1;
            this.dprefix = l2;
            this.xn = xn;
            this.children = ch;
            this.dpostfix = t2;
            this.postfix = t1;
            this.substitute = r;
            this.alert = alert;
        }

        public TCPrint(EdbTuple t, EdbDoc.Content l1, EdbDoc.Content l2, String xn, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
            this(t, null, l1, l2, xn, (TCPrint[]) null, t2, t1, r, alert);
        }

        /**
         * With a null tc, tuple, parent and xn stay null, and createContent(TCPrint) cannot
         * resolve a column from them.
         */
        public TCPrint(EdbDoc.Content l1, EdbDoc.Content l2, EdbTC tc, TCPrint[] ch, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
            if (tc != null) {
                this.tuple = tc.getTuple();
                this.parent = tc.getParentDatum();
                this.xn = tc.getXN();
            }
            this.prefix = l1;
            this.dprefix = l2;
            this.tc = tc;
            this.children = ch;
            this.dpostfix = t2;
            this.postfix = t1;
            this.substitute = r;
            this.alert = alert;
        }

        public void setAND(boolean a) {
            AND = a;
        }

        public boolean getAND() {
            return AND;
        }
    };

    /**
     * Decides in order: resolve the column lazily and store it back in tcp, print it when usable,
     * else use the substitute, else Blank for a column marked as nothing, else an alert notice
     * when alert is set and printing is on, else Blank.
     */
    public EdbDoc.Content createContent(TCPrint tcp) {
        if (tcp.tc == null && tcp.tuple != null) {
            tcp.tc = tcp.tuple.seek(tcp.parent, tcp.xn);
        }
        if (EdbTC.isUsable(tcp.tc)) {
            // The module is chosen by style, tuple XN and column XN; the finally block keeps the
            // stack balanced even if the engine throws.
            push(engine.getPrintModule(engine.getStyle(), tcp.tc.getTuple().getXN(), tcp.tc.getXN()));
            try {
                return engine.epCreate(tcp);
            } finally {
                pop();
            }
        }
        if (tcp.substitute != null) {
            return tcp.substitute;
        }
        // A column that reports getNothing gives Blank without any alert.
        if (tcp.tc != null && tcp.tc.getNothing()) {
            return EdbDoc.Text.Blank;
        }
        if (tcp.alert != 0 && doPrintAlert) {
            return new EdbDoc.Container(tcp.prefix,
                    createNotice(tcp.tuple.getTable(), tcp.parent, tcp.xn, tcp.alert),
                    tcp.postfix);
        }
        return EdbDoc.Text.Blank;
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            EdbDatum p, EdbDoc.Content l1, EdbDoc.Content l2, String xn,
            TCPrint[] ch, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
        return createContent(new TCPrint(tuple, p, l1, l2, xn, ch, t2, t1, r, alert));
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            EdbDatum p, EdbDoc.Content l1, EdbDoc.Content l2, String xn,
            TCPrint ch, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
        // The single child is wrapped in a one-element array.
        return createContent(new TCPrint(tuple, p, l1, l2, xn, new TCPrint[]{ch}, t2, t1, r, alert));
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            EdbDoc.Content l1, EdbDoc.Content l2, String xn, TCPrint ch, EdbDoc.Content t2, EdbDoc.Content t1, int alert) {
        // No substitute and no parent datum are set, so an unusable column falls through to the
        // alert handling.
        return createContent(new TCPrint(tuple, null, l1, l2, xn, new TCPrint[]{ch}, t2, t1, null, alert));
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            String l1, String l2, String xn, String t2, String t1, int alert) {
        // The substitute is null here, so an unusable column with a nonzero alert shows a notice
        // when alerts are printed.
        return createContent(new TCPrint(tuple,
                null,
                new EdbDoc.RawText(l1), new EdbDoc.RawText(l2),
                xn,
                null,
                new EdbDoc.RawText(t2), new EdbDoc.RawText(t1),
                null,
                alert));
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            EdbDatum p,
            EdbDoc.Content l1, EdbDoc.Content l2, String xn,
            EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
        return createContent(new TCPrint(tuple, p,
                l1, l2, xn,
                null,
                t2, t1, r,
                alert));
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            EdbDoc.Content l1, EdbDoc.Content l2, String xn,
            EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
        return createContent(new TCPrint(tuple,
                l1, l2, xn,
                t2, t1, r, alert));
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            CharSequence l1, CharSequence l2, String xn, CharSequence t2, CharSequence t1, CharSequence r, int alert) {
        // Every part is wrapped in RawText, so the substitute is never null and an unusable column
        // returns that RawText before the alert branch is reached.
        return createContent(new TCPrint(tuple,
                new EdbDoc.RawText(l1), new EdbDoc.RawText(l2), xn,
                new EdbDoc.RawText(t2), new EdbDoc.RawText(t1), new EdbDoc.RawText(r),
                alert));
    }

    public EdbDoc.Content createContent(EdbTuple tuple,
            EdbDoc.Content l1, EdbDoc.Content l2, String xn, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r) {
        // Alert level 0 means an unusable column without a substitute gives Blank.
        return createContent(new TCPrint(tuple, l1, l2, xn, t2, t1, r, 0));
    }

    public EdbDoc.Content createContent(EdbDoc.Content l1, EdbDoc.Content l2,
            EdbTC tc,
            TCPrint[] ch, EdbDoc.Content t2, EdbDoc.Content t1, EdbDoc.Content r, int alert) {
        return createContent(new TCPrint(l1, l2, tc, ch, t2, t1, r, alert));
    }

    /**
     * No usability check is made here, unlike createContent(TCPrint); the module is pushed for the
     * column and popped in finally.
     */
    public EdbDoc.Content createContent(EdbTC tc) {
        push(engine.getPrintModule(engine.getStyle(), tc.getTuple().getXN(), tc.getXN()));
        try {
            return engine.epCreate(tc);
        } finally {
            pop();
        }
    }

    /**
     * The datum counterpart of TCPrint; eoi is not a constructor argument but is set by
     * createContent(DPrint) before the engine sees it.
     */
    public static class DPrint {

        EdbDatum datum;
        EdbDoc.Content prefix;
        EdbDoc.Content postfix;
        EdbDoc.Content substitute;
        int alert;
        TCPrint[] children;
        boolean eoi;

        public DPrint(EdbDoc.Content l, EdbDatum d, TCPrint[] ch, EdbDoc.Content t, EdbDoc.Content r, int a) {
            prefix = l;
            datum = d;
            children = ch;
            postfix = t;
            substitute = r;
            alert = a;
        }
    }

    /**
     * The same order as for TCPrint: usable datum, then substitute, then alert notice, then Blank.
     */
    public EdbDoc.Content createContent(DPrint dp) {
        if (EdbDatum.isUsable(dp.datum)) {
            // Only a usable datum gets its eoi flag recomputed here; in the other branches the
            // flag is left as it was.
            dp.eoi = dp.datum != null && dp.datum.eidIsValid() && isEOI(dp.datum);
            return engine.epCreate(dp);
        }
        if (dp.substitute != null) {
            return dp.substitute;
        }
        if (dp.alert != 0 && doPrintAlert) {
            EdbDoc.Container container = new EdbDoc.Container();
            container.add(dp.prefix);
            // A non-null datum names its own table and XN in the notice; without a datum a generic
            // "(???)" text is used, and any other alert value adds nothing between prefix and
            // postfix.
            if (dp.datum != null) {
                container.add(createNotice(dp.datum.getTuple().getTable(), null, dp.datum.getXN(), dp.alert));
            } else if (dp.alert == EP_ALERT) {
                container.add(createAlert(new EdbDoc.Text("(???)")));
            } else if (dp.alert == EP_WARNING) {
                container.add(createWarning(new EdbDoc.Text("(???)")));
            }
            container.add(dp.postfix);
            return container;
        }
        return EdbDoc.Text.Blank;
    }

    public EdbDoc.Content createContent(EdbDatum datum) {
        // The explicit validity test also excludes invalid EIDs when an EOI set exists, since
        // isEOI alone checks validity only in the null state.
        boolean eoi = datum != null && datum.eidIsValid() && isEOI(datum);

        return new EdbDoc.Container(engine.epCreatePrefix(datum),
                eoi ? engine.epCreateEOI(datum) : engine.epCreate(datum),
                engine.epCreatePostfix(datum));
    }

    // データの値を前後の装飾で囲む。値が無ければ代替Contentを囲む
    public EdbDoc.Content createValue(EdbDoc.Content l, EdbDatum datum, EdbDoc.Content t, EdbDoc.Content r) {
        // The module is chosen by style, tuple XN, datum XN and type name; the column kind picks
        // the engine method, and the first match among person name, page number and patent number
        // wins.
        push(engine.getPrintModule(engine.getStyle(), datum.getTuple().getXN(), datum.getXN(), datum.getTypeName()));

        EdbDoc.Container container = new EdbDoc.Container();
        EdbColumn ci = datum.getColumn();

        if (EdbDatum.isUsable(datum)) {
            container.add(l);
            if (ci.isPersonname()) {
                container.add(engine.epCreatePersonName(datum));
            } else if (ci.isPagenumber()) {
                container.add(engine.epCreatePageNumber(datum));
            } else if (ci.isPatentnumber()) {
                container.add(engine.epCreatePatentNumber(datum));
            } else {
                container.add(engine.epCreateValue(datum));
            }
            container.add(t);
        } else if (r != null && r.hasContent()) {
            container.add(l, r, t);
        }
        pop();
        return container;
    }

    // カラムの種類に応じたデータの値
    public EdbDoc.Content createValue(EdbDatum datum) {
        // Same dispatch as the four-argument createValue, but an unusable datum gives Blank, and
        // pop sits in finally.
        push(engine.getPrintModule(engine.getStyle(), datum.getTuple().getXN(), datum.getXN(), datum.getTypeName()));
        try {
            EdbColumn ci = datum.getColumn();
            if (EdbDatum.isUsable(datum)) {
                if (ci.isPersonname()) {
                    return engine.epCreatePersonName(datum);
                } else if (ci.isPagenumber()) {
                    return engine.epCreatePageNumber(datum);
                } else if (ci.isPatentnumber()) {
                    return engine.epCreatePatentNumber(datum);
                } else {
                    return engine.epCreateValue(datum);
                }
            } else {
                return EdbDoc.Text.Blank;
            }
        } finally {
            pop();
        }
    }

    /** ML印刷エンジンのスタックを操作 */
    public void push(Class<? extends EdbPrintSpi> spi) {
        EdbPrintSpi e = engine;
        EdbPrintSpi ne = null;
        // A null class means a fresh instance of the current engine's class is pushed.
        if (spi == null) {
            spi = (Class<? extends EdbPrintSpi>) e.getClass();
        }
        try {
            ne = spi.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            edb.traceAlert(ex);
        }
        // If instantiation fails, the current engine stays on top and an alert is logged.
        if (ne == null) {
            edb.traceAlert("EdbPrint : push : " + spi + " cannot be instantiated.");
        } else {
            // The new engine is linked to the previous one and to this EdbPrint, takes its
            // settings through propagate, and only then runs epInit.
            engine = ne;
            engine.p = e;
            engine.ep = this;
            engine.propagate(e);
            engine.epInit();
        }
    }

    public void push() {
        EdbPrintSpi e = engine;
        // Unlike push(Class), the duplicate is neither given ep here nor passed through epInit.
        engine = engine.duplicate();
        engine.p = e;
    }

    /** styleで指定されるSPIで印刷エンジンをpush */
    public void push(String style) {
        Class<? extends EdbPrintSpi> c = engine.getPrintModule(style);
        // A style that is not found is logged, but push(null) still runs and pushes a new engine
        // of the current class.
        if (c == null) {
            edb.traceAlert("EdbPrint : push : " + style + " is not found.");
        }
        push(c);
    }

    /** ML印刷エンジンのスタックを操作 */
    public void pop() {
        // At the bottom of the stack, pop logs an underflow and leaves the engine in place.
        if (engine.p == null) {
            edb.traceAlert("EdbPrint: " + engine.getStyle() + " : pop : stack underflow");
        } else {
            engine = engine.p;
        }
    }

    public boolean languageIsAuto() {
        return engine.language == LANG_Auto;
    }

    public boolean languageIsEnglish() {
        return engine.language == LANG_English;
    }

    // 英語以外は日本語とみなす
    public boolean languageIsJapanese() {
        return engine.language != LANG_English;
    }

    public int getLanguage() {
        return engine.language;
    }

    public void setLanguage(int lang) {
        engine.language = lang;
    }

    public void setAnyTime(boolean a) {
        engine.anytime = a;
    }

    public boolean isAnyTime() {
        return engine.anytime;
    }

    /**
     * For example m = 5 (LISTING | LISTING_prefix) makes isListing and isListingPrefix true and
     * isListingNumber false.
     */
    public boolean isListing(int m) {
        return (m & LISTING) != 0;
    }

    public boolean isListingNumber(int m) {
        return (m & LISTING_number) != 0;
    }

    public boolean isListingPrefix(int m) {
        return (m & LISTING_prefix) != 0;
    }

    public boolean isListingPostfix(int m) {
        return (m & LISTING_postfix) != 0;
    }

    public boolean isListing() {
        return isListing(engine.listingMode);
    }

    public boolean isListingNumber() {
        return isListingNumber(engine.listingMode);
    }

    public boolean isListingPrefix() {
        return isListingPrefix(engine.listingMode);
    }

    public boolean isListingPostfix() {
        return isListingPostfix(engine.listingMode);
    }

    public void setListingMode(int m) {
        engine.listingMode = m;
    }

    /** 値に表示されるアンダーライン */
    public void setUnderlineEnabled(boolean u) {
        engine.underlineEnabled = u;
    }

    // データ型によるContent生成
    public static EdbDoc.Content createEnglish(EdbDatum datum) {
        // A null datum gives null; otherwise the datum's type builds the content.
        if (datum == null) {
            return null;
        }
        return datum.getType().docContentEnglish(datum);
    }

    public static EdbDoc.Content createJapanese(EdbDatum datum) {
        if (datum == null) {
            return null;
        }
        return datum.getType().docContentJapanese(datum);
    }

    public static EdbDoc.Content createPronounce(EdbDatum datum) {
        if (datum == null) {
            return null;
        }
        return datum.getType().docContentPronounce(datum);
    }

    public boolean isPrintColumn(String cxn) {
        // A null list means every column is printed; otherwise the match is by exact XN string.
        if (printColumnList == null) {
            return true;
        } else {
            return printColumnList.contains(cxn);
        }
    }

    public boolean isPrintColumn(EdbColumn ci) {
        return isPrintColumn(ci.getXN());
    }

    public void setPrintColumns(List<String> clist) {
        printColumnList = clist;
    }

    /**
     * Reads the top engine, so a prefix is requested only inside a table whose mode included
     * TABLE_prefix.
     */
    boolean isTablePrefix() {
        return (engine.tableMode & TABLE_prefix) != 0;
    }

    public void setTableMode(int m) {
        engine.tableMode = m;
    }

    public int getTableMode() {
        return engine.tableMode;
    }

    /** テーブル開始 */
    public boolean tableStart(int mode, int cols) {
        // The duplicate pushed here carries the table mode, with the TABLE bit always added; for
        // example mode TABLE_prefix (2) becomes 3. tableEnd pops it after writing the end.
        push();
        engine.tableMode = mode | TABLE;
        return doc.tableBegin(cols) > 0;
    }

    public boolean tableEnd() {
        boolean st = doc.tableEnd() > 0;
        pop();
        return st;
    }

    public boolean tableBodyStart() {
        // The body gets its own pushed level, so changes made inside it end at tableBodyEnd; calls
        // must nest as tableStart, tableBodyStart, tableBodyEnd, tableEnd.
        push();
        return doc.tableBodyBegin() > 0;
    }

    public boolean tableBodyEnd() {
        boolean st = doc.tableBodyEnd() > 0;
        pop();
        return st;
    }
}
