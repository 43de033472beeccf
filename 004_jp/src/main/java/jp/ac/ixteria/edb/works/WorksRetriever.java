/*
 * Base class for pulling works records out of the EDB for one table, plus static setup shared by
 * all subclasses. initialize stores the manager, database handle and year count, then loads the
 * organization and person tables; each one is prefetched, every listed tuple is expanded on a
 * worker thread, and all workers finish before the next table starts. TableInfo holds a table's
 * EID list once prefetch has run. Retriever sends an asynchronous look request, loads objects as
 * partial responses arrive, and gathers result EIDs in insertion order. Subclasses supply the base
 * query condition, and the language helpers decide Latin or Japanese from a tuple's data.
 */
package jp.ac.ixteria.edb.works;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextProgress;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public abstract class WorksRetriever {
    /**
     * Static and shared by every subclass; set only by initialize, which must run before
     * TableInfo.getTable or Retriever.request reads edb.
     */
    protected static WorksManager manager;
    protected static EDB edb;
    protected static int YEARs;
    public TableInfo tbl;

    public static class TableInfo {
        private EdbTable ti;
        public String txn;
        public String name;
        public ArrayList<EdbEID> l_all;

        /**
         * Loads the table on first call and caches it in ti, so later calls skip the lookup by
         * txn.
         */
        public EdbTable getTable() {    //  テーブルデータの取得は後日に行う。
            if (ti == null) {
                ti = edb.getTable(txn);
            }
            return ti;
        }

        public String getName() {
            return name;
        }

//  l_all は prefetch() の実行後に有効。
        public List<EdbEID> getList() {
            // Returns the field itself: null before prefetch, and changes made by a caller show up
            // here.
            return l_all;
        }

        public TableInfo(String n, String xn) {
            name = n;
            txn = xn;
        }

        /**
         * Runs the query synchronously, replaces l_all with the returned EIDs, and loads the
         * objects only when fetchObject is true.
         */
        void prefetch(EdbTableCondition tcon, boolean fetchObject) {
            EdbCatalogue ca_all = edb.egLook(tcon.makeEGCondition());
            l_all = new ArrayList<EdbEID>(ca_all.eidList());
            System.err.println("TableInfo: " + name);
            if (fetchObject) {
                ca_all.prefetchObjects(edb);
            }
        }

//  クエリーを発行しサーバーからオブジェクトを予めプリフェッチしておく。
        void prefetch(EdbTableCondition tcon, int depth) {
            String con = tcon.makeEGCondition();
            EdbCatalogue ca_all = edb.egLook_response(edb.egLook_request(con));
            l_all = new ArrayList<EdbEID>(ca_all.eidList());
            System.err.println("TableInfo: " + name);
            ca_all.prefetchObjects(edb, depth);
        }
    }

    /**
     * Runs on worker threads from initialize; getExpand is called only so the expanded tuple gets
     * loaded, and its result is discarded. Missing tuples are skipped.
     */
    private static void preloadTuple(EdbEID e) {
        EdbTuple t = edb.getTuple(e);
        if (t != null) {
            t.getExpand();
        }
    }

    public static TableInfo tbl_organization;
    public static TableInfo tbl_person;

    /**
     * Order matters: edb must be set before getTable is called. Each table is prefetched to depth
     * 2, then one worker per EID expands its tuple. waitForWorkers lets the organization loads
     * finish before the person table is queried.
     */
    static public void initialize(WorksManager mgr) {
        manager = mgr;
        edb = manager.getEDB();
        YEARs = manager.getYears();
//  テーブル情報を事前に取得
        tbl_organization = new TableInfo("組織", "organization");
        tbl_organization.prefetch(new EdbTableCondition(tbl_organization.getTable()), 2);
        TextProgress tprog = new TextProgress(System.err, 256, 1024, tbl_organization.l_all.size());
        tprog.begin();
        for (EdbEID e : tbl_organization.l_all) {
            mgr.startWorker(WorksRetriever::preloadTuple, e);
            // The progress count rises when each worker is started, not when it finishes.
            tprog.incrementAndGet();
        }
        mgr.waitForWorkers();
        tprog.end();
        tbl_person = new TableInfo("個人", "person");
        tbl_person.prefetch(new EdbTableCondition(tbl_person.getTable()), 2);
        tprog = new TextProgress(System.err, 256, 1024, tbl_person.l_all.size());
        tprog.begin();
        for (EdbEID e : tbl_person.l_all) {
            mgr.startWorker(WorksRetriever::preloadTuple, e);
            tprog.incrementAndGet();
        }
        mgr.waitForWorkers();
        tprog.end();
    }

    public static class WorkKind {
        public int eid;
        public String sname, name, kname;

        public String getShortName() {
            return sname;
        }

        public String getName() {
            return name;
        }

        public String getKindName() {
            return kname;
        }

        /**
         * With one name, the short name, full name and kind name are all n; the three-argument
         * form reuses n as the kind name.
         */
        public WorkKind(int id, String n) {
            eid = id;
            sname = n;
            name = n;
            kname = n;
        }

        public WorkKind(int id, String s, String n) {
            eid = id;
            sname = s;
            name = n;
            kname = n;
        }

        public WorkKind(int id, String s, String n, String kn) {
            eid = id;
            sname = s;
            name = n;
            kname = kn;
        }
    }

    public abstract void request(EdbDate2 period, EdbTuple tuple);

    public abstract void request(EdbDate2 period, EdbTuple tuple, boolean deepRequest);

    public abstract void retrieve();

    public abstract void classify();

    public abstract void classify(boolean purge);

    /**
     * Used in order: request sends the query, then retrieve or getResultEIDList blocks for the
     * answer and adds its EIDs to s_eids.
     */
    public static class Retriever implements EdbGate.LookListener {
        private EdbTableCondition tcon = null;
        private EdbGate.Request req = null;
        private boolean queried = false;
        /**
         * Synchronized because EIDs can be added through add and merge as well as retrieve;
         * LinkedHashSet keeps first-insertion order and drops duplicates.
         */
        private Set<EdbEID> s_eids = Collections.synchronizedSet(new LinkedHashSet<EdbEID>());

        public void request(EdbTableCondition c) {
            // A null condition does nothing and leaves queried false.
            if (c == null) {
                return;
            }
            EDB edb = WorksRetriever.edb;
            tcon = c;
            // Registers this object as the listener, so edbgateLookResponsed runs as results
            // arrive. A pending req is replaced without being collected.
            req = edb.egLook_request(c, this);
            queried = true;
        }

        public void retrieve() {
            EdbCatalogue ca = null;
            if (req != null) {
                ca = edb.egLook_response(req);
            }
            // Cleared even when the response is null, so a later getResultEIDList does not wait on
            // the same request twice.
            req = null;
            if (ca == null) {
                return;
            }
            s_eids.addAll(ca.eidList());
        }

        @Override
        public void edbgateLookResponsed(EdbGate.Request req) {
            EdbCatalogue ca = edb.egLook_scan(req);
            if (ca == null || ca.size() == 0) {
                return;
            }
            ca.prefetchObjects(edb, 1);
        }

        public void merge(Retriever t) {
            s_eids.addAll(t.s_eids);
        }

        public void add(EdbEID e) {
            s_eids.add(e);
        }

        public boolean contains(EdbEID e) {
            return s_eids.contains(e);
        }

        /**
         * Collects any pending response first, so it may block, then returns a copy of the set in
         * insertion order.
         */
        public List<EdbEID> getResultEIDList() {
            if (req != null) {
                retrieve();
            }
            if (s_eids != null) {
                return new ArrayList<EdbEID>(s_eids);
            } else {
                return new ArrayList<EdbEID>();
            }
        }

        public boolean queried() {
            return queried;
        }

        public EdbTableCondition getCondition() {
            return tcon;
        }

        public boolean isEmpty() {
            List<EdbEID> l_eids = getResultEIDList();
            return l_eids.isEmpty();
        }

        /**
         * Gives the latest modification time among the result tuples as a date, or null when there
         * are none. Tuples that cannot be loaded are skipped. If none load, latest stays 0 and the
         * date is the epoch.
         */
        public EdbDate getLatestUpdateDate() {
            List<EdbEID> l_eids = getResultEIDList();
            if (l_eids != null && !l_eids.isEmpty()) {
                int latest = 0;
                for (EdbEID e : l_eids) {
                    EdbTuple tuple = edb.getTuple(e);
                    if (tuple == null) {
                        continue;
                    }
                    int mtime = tuple.getMTime();
                    if (latest < mtime) {
                        latest = mtime;
                    }
                }
                // mtime is in seconds. Widening to long before multiplying by 1000 avoids int
                // overflow: 1,700,000,000 s becomes 1,700,000,000,000 ms. The date is taken in the
                // system zone.
                ZonedDateTime zdt = ChronoUtility.epochMillisecondToDateTime(((long) latest) * 1000).withZoneSameInstant(ZoneId.systemDefault());
                return new EdbDate(
                    zdt.get(ChronoField.YEAR),
                    zdt.get(ChronoField.MONTH_OF_YEAR),
                    zdt.get(ChronoField.DAY_OF_MONTH));
            }
            return null;
        }
    }

    public Retriever[] createRetrievers(int num) {
        Retriever rets[] = new Retriever[num];
        for (int i = 0; i < num; i++) {
            rets[i] = new Retriever();
        }
        return rets;
    }

    private static Set<EdbEID> s_printed = Collections.synchronizedSet(new HashSet<EdbEID>());

    /**
     * A named non-generic subtype, so arrays of sets can be created; new HashSet<EdbEID>[n] is
     * illegal in Java.
     */
    public static class EIDSet extends HashSet<EdbEID> {
        public EIDSet() {
            super();
        }

        public EIDSet(Collection<EdbEID> s) {
            super(s);
        }
    }

    public EIDSet[] createEIDSets(int num) {
        EIDSet cats[] = new EIDSet[num];
        for (int i = 0; i < num; i++) {
            cats[i] = new EIDSet();
        }
        return cats;
    }

    /**
     * Each cell gets its own empty set, so no two cells share one.
     */
    public EIDSet[][] createEIDSets(int num1, int num2) {
        EIDSet cats[][] = new EIDSet[num1][num2];
        for (int i1 = 0; i1 < num1; i1++) {
            for (int i2 = 0; i2 < num2; i2++) {
                cats[i1][i2] = new EIDSet();
            }
        }
        return cats;
    }

    public WorksRetriever(TableInfo t) {
        tbl = t;
    }

    public EdbTable getTable() {
        return tbl.getTable();
    }

    public abstract EdbTableCondition baseCondition(EdbDate2 period);

    public abstract List<String> getPersonXN();

    public abstract List<String> getOrganizationXN();

    /**
     * Replaces tbl's EID list with the rows matching the subclass's condition for the period.
     */
    public void prefetch(EdbDate2 period, boolean fetchObject) {
        tbl.prefetch(baseCondition(period), fetchObject);
    }

    public void prefetch(EdbDate2 period, int depth) {
        tbl.prefetch(baseCondition(period), depth);
    }

    /**
     * Returns 2 (Japanese) or 1 (otherwise) based only on the first datum with a valid EID, and 0
     * when none has one.
     */
    protected int decideLanguageByDatumEID(EdbTuple tuple, String xn) {
        int lang = 0;
        for (EdbDatum d : tuple.iterable(xn)) {
            if (!d.eidIsValid()) {
                continue;
            }
            if (tuple.getEDB().languageAsJapanese(d)) {
                return 2;
            } else {
                return 1;
            }
        }
        return lang;
    }

    /**
     * Skips null, empty and unusable data; the first datum usable as Japanese gives 2, or as
     * English gives 1. Japanese is checked first.
     */
    protected int decideLanguageByDatumText(EdbTuple tuple, String xn) {
        int lang = 0;
        for (EdbDatum d : tuple.iterable(xn)) {
            if (d == null || d.isEmpty()) {
                continue;
            }
            if (d.JapaneseIsUsable()) {
                return 2;
            } else if (d.EnglishIsUsable()) {
                return 1;
            }
        }
        return lang;
    }

    /**
     * EID-based language on c1 takes precedence, text on c2 is the fallback, and false is returned
     * when neither decides. Example: c1 has no valid EID (0), c2's first usable datum is English
     * only (1), result true.
     */
    public boolean languageIsLatin(EdbTuple tuple, String c1, String c2) {
        int lang = decideLanguageByDatumEID(tuple, c1);
        if (lang != 0) {
            return lang == 1;
        }
        lang = decideLanguageByDatumText(tuple, c2);
        if (lang != 0) {
            return lang == 1;
        }
        return false;
    }

    /**
     * Joins the article IDs of all the person's Scopus author IDs; invalid IDs are dropped, and
     * the HashSet merges IDs shared by two author IDs.
     */
    public Set<Scopus.ScopusArticleId> retrieveScopusArticleIdsViaAUID(EdbPerson person) {
        Set<Scopus.ScopusArticleId> s_ids = new HashSet<>();
        for (Scopus.ScopusAuId auid : person.getScopusAuIds()) {
            for (Scopus.ScopusArticleId scopusid : auid.getArticleIds()) {
                if (!Logistics.isValid(scopusid)) {
                    continue;
                }
                s_ids.add(scopusid);
            }
        }
        return s_ids;
    }
}
