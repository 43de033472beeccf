/*
 * Wraps an article-family tuple of the EDB. It reads typed columns such as kind, judge, authors,
 * date and external identifiers through seek and iterable lookups, and it can replace the date or
 * citation column in place. Journal metrics (SNIP, impact factor) are looked up by ISSN first,
 * falling back to the best value among linked magazine tuples, and the ISSN result is cached per
 * instance. WoS and Scopus citation values are fetched lazily by inner resolver objects run on one
 * static worker pool of eight. Each resolver writes its results into this instance's fields and
 * then clears the instance's reference to itself; callers either poll that reference or are
 * notified through a phantom listener. getExtraColumnValue and getExtraColumnColor expose these
 * remote values as extra columns, and a static block registers the class under the article element
 * name.
 */
package jp.ac.ixteria.edb.tuple;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.cinii.NAID;
import jp.ac.ixteria.db.logistics.doi.ID;
import jp.ac.ixteria.db.logistics.pubmed.PMID;
import jp.ac.ixteria.db.logistics.scopus.ArticleMetrics;
import jp.ac.ixteria.db.logistics.scopus.eid;
import jp.ac.ixteria.db.logistics.webofscience.AN;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;
import jp.ac.ixteria.edb.extdb.ISSN;
import jp.ac.ixteria.edb.extdb.Scopus;
import jp.ac.ixteria.edb.extdb.WebOfScience;

import org.w3c.dom.Element;

/**
 * 「論文」族のタプルを表現するクラス
 *  
 */
public class EdbArticle extends EdbTupleSpi {
    
    /**
     * XML element name of this tuple family; createTuple looks the table up by it and the static
     * block registers the class under it.
     */
    public static final String TUPLE_SPI_XML_XN = "article";
    
    /**
     * Fixed category EIDs; getCategory returns an EdbEID that can be compared with these through
     * equals.
     */
    static final int EID_CATEGORY_Education = 147935;
    static final int EID_CATEGORY_Research = 147936;
    static final int EID_CATEGORY_SocialContribution = 147937;
    static final int EID_CATEGORY_Management = 147940;
    static final int EID_CATEGORY_Support = 147941;
    static final int EID_CATEGORY_Diagnosis = 147942;
    
    /**
     * Fixed kind EIDs, public so that other code can compare them against getKind().
     */
    public static final int EID_KIND_Book = 10442;
    public static final int EID_KIND_JudgedPaper = 10443;
    public static final int EID_KIND_UnrefereedPaper = 60752;
    public static final int EID_KIND_ShortLetter = 10444;
    public static final int EID_KIND_Review_Commentary = 10445;
    public static final int EID_KIND_InternationalConference = 10446;
    public static final int EID_KIND_DomesticConference = 20015;
    public static final int EID_KIND_Works = 60746;
    public static final int EID_KIND_Etcetera_Workshop = 10447;
    public static final int EID_KIND_Report = 60753;
    
    /**
     * isPeerReviewed compares the first present judge EID with this value.
     */
    static final int EID_JUDGE_peer_review = 60021;
    
    /**
     * Fixed invitation and collaboration EIDs, public for comparison with getInvitation() and
     * getCollaboration().
     */
    public static final int EID_INVITATION_invited = 60022;
    public static final int EID_INVITATION_requested = 60023;
    
    public static final int EID_COLLABORATION_Group = 309490;
    public static final int EID_COLLABORATION_University = 309491;
    public static final int EID_COLLABORATION_Domestic = 309492;
    public static final int EID_COLLABORATION_International = 309493;
    public static final int EID_COLLABORATION_Outside_Group = 309549;
    public static final int EID_COLLABORATION_Outside_Organization = 309550;
    public static final int EID_COLLABORATION_Outside_Domestic = 309551;
    public static final int EID_COLLABORATION_Outside_International = 309552;
    
    /**
     * Scholar-class EIDs. The bachelor value drives scholarClassIsBachelorStudent and the four
     * master/doctor values drive scholarClassIsGraduateSchoolStudent; ResearchStudent belongs to
     * neither group.
     */
    static final int EID_SCHOLAR_CLASS_BachelorStudent = 179550;
    static final int EID_SCHOLAR_CLASS_MasterStudent = 179551;
    static final int EID_SCHOLAR_CLASS_DoctorStudent = 179552;
    static final int EID_SCHOLAR_CLASS_Master2Student = 179553;
    static final int EID_SCHOLAR_CLASS_Doctor2Student = 179554;
    static final int EID_SCHOLAR_CLASS_ResearchStudent = 179555;

    private static final int UNCHECKED = -2;
    
    /**
     * タプルのインスタンス初期化
     * @param ec 所属するEDB
     * @param root タプルのXMLドキュメント要素
     */
    public EdbArticle(EDB ec, Element root) {
        super(ec,root);
    }
    
    /**
     * タプルのインスタンスを新たに生成
     * @param ec 所属するEDB
     * @param table このタプルが所属するテーブル(EDB.getTable())
     */
    public EdbArticle(EDB ec, EdbTable table) {
        super(ec,table);
    }
    
    /**
     * 新たなタプルのインスタンス作成
     * @param ec 所属するEDB
     * @return タプルのインスタンス
     */
    static public EdbArticle createTuple(EDB ec) {
        // Builds an empty tuple bound to the table that the EDB holds under the article element
        // name.
        return new EdbArticle(ec,ec.getTable(TUPLE_SPI_XML_XN));
    }

    /**
     * Gets whether this tuple is an article
     */
    @Override public boolean isArticle() { return true; }
    
    /**
     * Calls mapping() and then returns the EID of the first datum under the column path that is
     * present. A column holding several values therefore yields only the earliest present one.
     * When none is present it returns EdbEID.NULL rather than null, so callers can call equals or
     * isValid on the result directly.
     */
    private EdbEID getXXX(String cxn) {
        mapping();
        for (EdbDatum datum: iterable(cxn)) {
            if (datum.atPresent()) return datum.eid();
        }
        return EdbEID.NULL;
    }
    
    /**
     * These getters all go through getXXX, so each yields the first present value of its column or
     * EdbEID.NULL.
     */
    public EdbEID getKind() { return getXXX("@.kind"); }
    public EdbEID getCategory() { return getXXX("@.category"); }
    public EdbEID getLanguage() { return getXXX("@.language"); }
    public EdbEID getInvitation() { return getXXX("@.invitation"); }
    public EdbEID getJudge() { return getXXX("@.judge"); }
    public EdbEID getCollaboration() { return getXXX("@.collaboration"); }
    
    public EdbEID getScholarClass() { return getXXX("@.scholarclass"); }
    
    public boolean scholarClassIsBachelorStudent() {
        return getScholarClass().equals(EID_SCHOLAR_CLASS_BachelorStudent);
    }
    /**
     * Only the master, doctor, Master2 and Doctor2 EIDs count, so a bachelor or research-student
     * class returns false.
     */
    public boolean scholarClassIsGraduateSchoolStudent() {
        EdbEID eid = getScholarClass();
        return eid.equals(EID_SCHOLAR_CLASS_MasterStudent) ||
               eid.equals(EID_SCHOLAR_CLASS_DoctorStudent) ||
               eid.equals(EID_SCHOLAR_CLASS_Master2Student) ||
               eid.equals(EID_SCHOLAR_CLASS_Doctor2Student);
    }
        
    /**
     * Yields the author data in column order; getAuthorRole and numberOfStudentAuthors walk this
     * sequence.
     */
    public Iterable<EdbDatum> authors() { return iterable("@.author"); }
    
    /**
     * The first present author datum is taken as the first author, which isFirstAuthor relies on.
     */
    public EdbEID getFirstAuthor() { return getXXX("@.author"); }

    /**
     * 論文の第一著者か否か
     * @param a 判定する著者のEID
     * @return a が第一著者ならtrue
     */
    public boolean isFirstAuthor(EdbEID a) {
        // Returns false when the first author EID is invalid or when a has no tuple in the EDB.
        // Otherwise it returns true when the first author's EID is in the collection returned by
        // a's getExpand().
        EdbEID eid = getFirstAuthor();
        if (! eid.isValid()) return false;
        EdbTuple author = getEDB().getTuple(a);
        if (author == null) return false;
        return author.getExpand().contains(eid);
    }
    
    /**
     * 論文のeidsで示される構成員の参加キャプションを返す
     * @param eids 判定する構成員のEIDのCollection
     * @return eidsのうちで最初にヒットした構成員の参加形態
     */
    public EdbCaption getAuthorRole(Collection<EdbEID> eids) {
        // Starts with an empty caption, which is what the method returns when no author matches or
        // when the matched author has no role.
        EdbCaption cap = new EdbCaption();
        mapping();
        for (EdbDatum datum: authors()) {
            // The loop stops at the first author whose valid EID is in eids. The break also runs
            // when that author has no role datum, so later matching authors are never consulted.
            if (! datum.eidIsValid()) continue;
            if (! eids.contains(datum.eid())) continue;
            EdbDatum role = EdbTC.getFirstDatum(datum.seek("@.role"));
            if (role!= null) cap = role.getCaption();
            break;
        }
        return cap;
    }
    
    /**
     * 著者が学生か否か
     * @param datum 判定する著者のデータ
     * @return 学生ならtrue
     */
    static public boolean authorIsStudent(EdbDatum datum) {
        return Student.datumIsStudent(datum);
    }
    
    /**
     * 第一著者が学生か否か
     * @return 学生ならtrue
     */
    public boolean firstAuthorIsStudent() {
        mapping();
        // Takes the first datum of the author column and returns false when none is found, so an
        // article with no authors never counts as student-led.
        EdbDatum datum = EdbTC.getFirstDatum(seek("@.author"));
        if (datum == null) return false;
        return authorIsStudent(datum);
    }
        
    /**
     * 論文中の学生著者数
     * @return 学生著者数
     */
    public int numberOfStudentAuthors() {
        mapping();
        int num = 0;
        // Counts each author datum for which Student.datumIsStudent holds; an article with no
        // authors gives 0.
        for (EdbDatum datum: authors()) {
            if (authorIsStudent(datum)) ++num;
        }
        return num;
    }
    
    /**
     * 単著か否か
     * @return 単著ならtrue
     */
    public boolean isSingleAuthor() {
        mapping();
        // Counts the entries of the author column, so an article with no author column is not
        // single-authored. With two author entries, size is 2 and the result is false.
        EdbTC tc = seek("@.author");
        if (tc == null) return false;
        return tc.size() == 1;
    }
    
    /**
     * 査読付きか否か
     * @return 査読付きならtrue
     */
    public boolean isPeerReviewed() {
        return getXXX("@.judge").equals(EID_JUDGE_peer_review);
    }
    
    @Override public EdbDate getDate() {
        // Falls back to new EdbDate(0) instead of null, so getFiscalYear and getCivilYear always
        // have a date to call; what year that yields is decided by EdbDate.
        EdbDatum datum = getFirstAvailableDatum("@.date");
        if (datum != null) return datum.getDate();
        return new EdbDate(0);
    }
    
    /**
     * Sets the date to this tuple.
     */
    public void setDate(EdbDate date) {
        // An existing date column is emptied and reused; otherwise one is built from the table's
        // column definition and appended. Either way the column ends with exactly one datum
        // holding date.toString().
        EdbTC tc = seek("@.date");
        if (tc != null)
            tc.removeAll();
        else {
            tc = new EdbTC(this,getTable().seek("@.date"));
            append(tc);
        }
        tc.add(new EdbDatum(tc,date.toString(),null,null));
    }
    
    public int getFiscalYear() {
        return getDate().getFiscalYear();
    }

    public int getCivilYear() {
        return getDate().getCivilYear();
    }

    /**
     * 論文のDOIを得る
     * @return DOI
     */
    public String getDOI() {
        // Each identifier getter returns the English text of the first available datum of its
        // column, or null when there is none; mapping() runs first, as in getXXX.
        mapping();
        EdbDatum datum = getFirstAvailableDatum("@.doi");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * 論文のPubMed IDを得る
     * @return PubMed ID
     */
    public String getPMID() {
        mapping();
        EdbDatum datum = getFirstAvailableDatum("@.pmid");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * 論文のCrossRefIDを得る
     * @return CrossRef ID
     */
    public String getCRID() {
        mapping();
        EdbDatum datum = getFirstAvailableDatum("@.crid");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * 論文のCiNii IDを得る
     * @return CiNii ID
     */
    public String getNAID() {
        mapping();
        EdbDatum datum = getFirstAvailableDatum("@.naid");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * 論文の ISSNを得る
     * @return ISSN 
     */
    public String getISSN() {
        mapping();
        // The ISSN is read from the issn sub-column of the magazine entry, not from a top-level
        // column.
        EdbDatum datum = getFirstAvailableDatum("@.magazine.issn");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * WoS ID を得る
     * @return WoS IDまたは null
     */
    public String getWOS() {
        mapping();
        EdbDatum datum = getFirstAvailableDatum("@.wos");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * Scopus ID を得る
     * @return Scopus IDまたはnull
     */
    public String getScopus() {
        mapping();
        EdbDatum datum = getFirstAvailableDatum("@.scopus");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * Scopus IDを Id として得る
     * @return Scopus ID または null
     */
    public Logistics.Id getScopusId() {
        String id = getScopus();
        // Missing or invalid text gives null instead of an Id, which lets getLogisticsIds skip an
        // article without a Scopus ID.
        return TextUtility.textIsValid(id) ? eid.idHandler.createId(id) : null;
    }
    
    /**
     * TUIR IDを得る
     * @return TUIR IDまたは null
     */
    public String getTUIR() {
        mapping();
        EdbDatum datum = getFirstAvailableDatum("@.tuir");
        if (datum != null) return datum.getEnglish();
        return null;
    }
    
    /**
     * この論文の被引用数を得る
     * @return 被引用数
     */
    public int getCitation() {
        mapping();
        // Returns -1 when there is no citation datum, so a stored count of 0 stays distinguishable
        // from an absent one.
        EdbDatum datum = getFirstAvailableDatum("@.citation");
        if (datum != null) return datum.getInteger();
        return -1;
    }
    
    /**
     * この論文の被引用数を設定する
     * @param citation 被引用数
     */
    public void setCitation(int citation) {
        // Uses the same replace-or-create pattern as setDate; the count is stored as its decimal
        // text, so 12 becomes "12".
        EdbTC tc = seek("@.citation");
        if (tc != null)
            tc.removeAll();
        else {
            tc = new EdbTC(this,getTable().seek("@.citation"));
            append(tc);
        }
        tc.add(new EdbDatum(tc,""+citation,null,null));
    }
    
    /**
     * 論文がRetractedされたか否かを得る
     * @return Retracted されたらtrue
     */
    public boolean hasBeenRetracted() { return false; }
    
    /**
     * SNIP cache. -2.0 means the ISSN lookup has not run yet, -1.0 means there was no ISSN, and
     * any value of 0 or more is a found result. snip_source keeps the log text of that lookup so
     * it can be replayed to later callers.
     */
    private double snip = -2.0;
    private String snip_source = null;
    
    /**
     * この論文のSNIPを得る
     * @param log リゾルバからのログが記録されるStringBuilder。null可
     * @return この論文のSNIP
     */
    public double lookupSNIP(StringBuilder log) {
        // A cached non-negative SNIP is returned at once, and the saved log text is appended so
        // the caller's log reads like a fresh lookup.
        if (snip >= 0) {
            if (log != null && TextUtility.textIsValid(snip_source)) log.append(snip_source);
            return snip;
        }
        int year = getCivilYear();
        // The ISSN lookup runs once. Afterwards snip holds its result, so this branch is skipped
        // on later calls unless that result was exactly -2.0.
        if (snip == -2.0) {
            String issn = getISSN();
            snip = TextUtility.textIsValid(issn) ? new ISSN(getEDB()).lookupSNIP(issn,year,log) : -1.0;
        }
        if (snip >= 0) {
            // Saves the whole log text, which includes anything the caller had already appended
            // before this call.
            if (TextUtility.textIsValid(log)) snip_source = log.toString();
            return snip;
        }
        // Fallback when the ISSN gave no value: the largest SNIP among linked magazine tuples for
        // the article's civil year. For example, magazines giving 0.8 and 1.3 yield 1.3, and no
        // usable magazine yields -1.0. This result is not cached, so each call repeats the
        // magazine lookups.
        double m_snip = -1.0;
        for (EdbDatum datum: iterable("@.magazine")) {
            if (! datum.eidIsValid()) continue;
            EdbMagazine magazine = getEDB().getTuple(EdbMagazine.class,datum);
            if (magazine == null) continue;
            double s = magazine.lookupSNIP(year,log);
            if (m_snip < s) m_snip = s;
        }
        return m_snip;
    }
    
    /**
     * この論文のSNIPを得る
     * @return この論文のSNIP
     */
    public double lookupSNIP() { return lookupSNIP(new StringBuilder()); }
    
    /**
     * Impact-factor cache using the same sentinel scheme as snip and snip_source.
     */
    private double impactfactor = -2.0;
    private String impactfactor_source = "";
    
    /**
     * この論文のImpact Factorを得る
     * @param log リゾルバからのログが記録されるStringBuilder。null可
     * @return  この論文のImpact Factor
     */
    public double lookupImpactFactor(StringBuilder log) {
        // A cached non-negative impact factor is returned directly, with the saved log text
        // replayed into log.
        if (impactfactor >= 0) {
            if (log != null && TextUtility.textIsValid(impactfactor_source)) log.append(impactfactor_source);
            return impactfactor;
        }
        int year = getCivilYear();
        // The ISSN-based lookup runs once and its result replaces the -2.0 marker.
        if (impactfactor == -2.0) {
            String issn = getISSN();
            impactfactor = TextUtility.textIsValid(issn) ? new ISSN(getEDB()).lookupImpactFactor(issn,year,log) : -1.0;
        }
        if (impactfactor >= 0) {
            if (TextUtility.textIsValid(log)) impactfactor_source = log.toString();
            return impactfactor;
        }
        // Uncached fallback: the maximum impact factor over the linked magazines for the civil
        // year, or -1.0 when none gives one.
        double m_if = -1.0;
        for (EdbDatum datum: iterable("@.magazine")) {
            if (! datum.eidIsValid()) continue;
            EdbMagazine magazine = getEDB().getTuple(EdbMagazine.class,datum);
            if (magazine == null) continue;
            double s = magazine.lookupImpactFactor(year,log);
            if (m_if < s) m_if = s;
        }
        return m_if;
    }
    
    /**
     * この論文のImpact Factorを得る
     * @return  この論文のImpact Factor
     */
    public double lookupImpactFactor() { return lookupImpactFactor(new StringBuilder()); }
    
    /**
     * Initial times-cited value held until a resolver writes a result.
     */
    private static final int EV_NONE = -1;
    /**
     * Records how a remote value was found. NotYet means no attempt has finished, NONE means no
     * identifier or lookup gave a count, and ID, PMID or DOI names the identifier that matched.
     */
    public enum ResBy { NotYet, NONE, ID, PMID, DOI; }
    
    /**
     * Worker count passed to the shared resolver pool.
     */
    private static final int SimultaneousResolvers = 8;
    
    /**
     * One pool serves every article instance; its workers are set up with setWorkerAsDaemon(true).
     */
    private static class EVRExecutor extends TaskWorkers {
        EVRExecutor() {
            super(SimultaneousResolvers);
            setWorkerAsDaemon(true);
        }
        void addResolver(ExtraValueResolver<? extends EdbArticle> res) {
            // Starts the resolver's resolveExtraValue as a task, keeps the handle on the resolver,
            // and promotes it with moveTaskToAhead so the newest request is favoured.
            res.task = startWorker(res::resolveExtraValue,0);
            moveTaskToAhead(res.task);
        }
        void request(ExtraValueResolver<? extends EdbArticle> res) {
            // A resolver that has finished has task null, so it is left as it is.
            if (res.task != null) moveTaskToAhead(res.task);
        }
    }
    
    private static EVRExecutor extraValueResolverExecutor =
        new EVRExecutor();
    
    /**
     * One remote lookup for the enclosing article. Subclasses fill times_cited, resolved_by and
     * article in resolve(); being an inner class, they read this article's identifiers and write
     * its result fields directly.
     */
    private abstract class ExtraValueResolver<T extends EdbArticle> {
        TaskWorkers.WorkerTask task;
        EdbPhantom phantom;
        int times_cited = EV_NONE;
        ResBy resolved_by = ResBy.NONE;
        Thread waiter;
        T article;
        ExtraValueResolver(EdbPhantom p, Thread w) {
            phantom = p;
            waiter = w;
        }
        public void resolveExtraValue() {
            resolve();
            // By the time this runs, resolve() has already cleared the article's resolver field in
            // its finally block. Interrupting the waiter cuts its 20 ms sleep short, and its
            // polling loop then sees null and exits.
            if (waiter != null) waiter.interrupt();
            phantom.notifyListener();
            // Cleared so a later request() call finds no task to promote.
            task = null;
        }
        abstract void resolve();
    }
    
    private class ExtraValueResolver_WOS extends ExtraValueResolver<EdbArticle> {
        
        ExtraValueResolver_WOS(EdbPhantom p, Thread w) {
            super(p,w);
        }
        /**
         * Results are copied into the article only when execute() completes. If it throws,
         * wos_resolved_by keeps its earlier value, NotYet on a first try, so a later call starts a
         * new resolver. The finally block always clears wosResolver, which is the signal that
         * polling callers wait on.
         */
        @Override void resolve() {
            try {
                execute();
                wos_times_cited = times_cited;
                wos_resolved_by = resolved_by;
            } catch (Exception e) {
            } finally {
                wosResolver = null;
            }
        }
        
        /**
         * Tries the WoS ID through its summary record first, then the DOI through a search record.
         * Each step returns once it has a non-negative count; otherwise the result is -1 with
         * NONE. A record found without a count does not stop the search, but article stays set to
         * whatever was imported last.
         */
        private void execute() {
            String wos = getWOS();
            if (TextUtility.textIsValid(wos)) {
                try {
                    UTLF utlf = edb.egRepGet(WebOfScience.createId_SummaryWOS(wos));
                    if (utlf != null) {
                        article = new WebOfScience(edb).importArticleFromSummary(utlf);
                        if (article != null) {
                            times_cited = article.getCitation();
                            resolved_by = ResBy.ID;
                        }
                    }
                } catch (UTLFException e) {
                }
                if (times_cited >= 0) return;
            }
            String doi = getDOI();
            if (TextUtility.textIsValid(doi)) {
                try {
                    UTLF utlf = edb.egRepGet(WebOfScience.createId_SearchByDOI(doi));
                    if (utlf != null) {
                        article = new WebOfScience(edb).importArticleFromSearch_DOI(utlf);
                        if (article != null) {
                            times_cited = article.getCitation();
                            resolved_by = ResBy.DOI;
                        }
                    }
                } catch (UTLFException e) {
                }
                if (times_cited >= 0) return;
            }
            times_cited = -1;
            resolved_by = ResBy.NONE;
        }
        
    }
        
    /**
     * Results written by the WoS resolver; wos_resolved_by stays NotYet until a lookup completes.
     */
    private int wos_times_cited = EV_NONE;
    private ResBy wos_resolved_by = ResBy.NotYet;

    /**
     * この論文のWoSでの被引用数を得る
     * @return WoSでの被引用数（WoSに該当データがない場合は-1）
     */
    public int getTimesCitedOnWOS() {
        return getTimesCitedOnWOS(null);
    }
    
    /**
     * Non-null only while a WoS lookup is queued or running; resolve() clears it.
     */
    private ExtraValueResolver<EdbArticle> wosResolver = null;
    
    /**
     * この論文のWoSでの被引用数を得る
     * @param lis 値の解決が終了した時にlisへ通知されます。
     *            lisがnullの場合、他スレッドでの解決の終了を待ちます。
     * @return WoSでの被引用数
     */
    public int getTimesCitedOnWOS(EdbPhantomListener lis) {
        // Once resolved, including as NONE, the cached count is returned without a new lookup.
        if (wos_resolved_by != ResBy.NotYet) return wos_times_cited;
        // With neither a WoS ID nor a DOI there is nothing to query, so -1 and NONE are recorded
        // at once and no resolver is created.
        if ((! TextUtility.textIsValid(getWOS())) &&
            (! TextUtility.textIsValid(getDOI()))) {
            wos_times_cited = -1;
            wos_resolved_by = ResBy.NONE;
            return wos_times_cited;
        }
        // The field is read once into a local so that the check and the later use refer to the
        // same resolver even if the worker clears the field in between.
        ExtraValueResolver<EdbArticle> resolver = wosResolver;
        if (resolver == null) {
            // The calling thread is registered as waiter only when it will poll, that is when lis
            // is null; with a listener the call returns without waiting.
            resolver = wosResolver = new ExtraValueResolver_WOS(createPhantom(),lis==null?Thread.currentThread():null);
            resolver.phantom.addListener(lis);
            extraValueResolverExecutor.addResolver(resolver);
        } else {
            // A lookup already pending is promoted and given the new listener, so no second
            // resolver is created for the same article.
            extraValueResolverExecutor.request(resolver);
            resolver.phantom.addListener(lis);
        }
        // Blocking mode polls every 20 ms until the resolver clears wosResolver.
        if (lis == null) {
            while (wosResolver != null) {
                try { Thread.sleep(20L); } catch (InterruptedException e) {}
            }
        }
        // In listener mode this can still be the initial -1; getExtraColumnValue tells that apart
        // from a real "no data" by checking wos_resolved_by.
        return wos_times_cited;
    }
    
    /**
     * この論文のWoSでのデータを取得
     * @return  この論文のWoSでのデータ (WoSに該当データがない場合はnull)
     */
    public EdbArticle getWOSArticle() {
        // Always blocks. Unlike getTimesCitedOnWOS, it starts a lookup even when the count is
        // already resolved, because the imported article is kept only on the resolver. It returns
        // null when no record was imported.
        ExtraValueResolver<EdbArticle> resolver = wosResolver;
        if (resolver == null) {
            resolver = wosResolver = new ExtraValueResolver_WOS(createPhantom(),Thread.currentThread());
            extraValueResolverExecutor.addResolver(resolver);
        } else {
            extraValueResolverExecutor.request(resolver);
        }
        while (wosResolver != null) {
            try { Thread.sleep(20L); } catch (InterruptedException e) {}
        }
        return resolver.article;
    }
    
    /**
     * All three Scopus values share one resolver and one resolved state, so whichever getter runs
     * first triggers the single lookup that fills them all.
     */
    private int scopus_times_cited = EV_NONE;
    private double scopus_fwci = -1.0;
    private int scopus_citationBenchmark = -1;
    private ResBy scopus_resolved_by = ResBy.NotYet;
    
    /**
     * この論文のScopusでの被引用数を得る
     * @return Scopusでの被引用数（Scopusに該当データがない場合は-1）
     */
    public int getTimesCitedOnScopus() {
        return getTimesCitedOnScopus(null);
    }
    
    /**
     * この論文のScopusでの被引用数を得る
     * @param lis 値の解決が終了した時にlisへ通知されます。
     *            引数がnullの場合、他スレッドでの解決の終了を待ちます。
     * @return Scopusでの被引用数（Scopusに該当データがない場合は-1）
     */
    public int getTimesCitedOnScopus(EdbPhantomListener lis) {
        retrieveMeticValuesOnScopus(lis);
        return scopus_times_cited;
    }
    
    /**
     * この論文のFWCIを得る
     * @return Scopusでの値（Scopusに該当データがない場合は-1）
     */
    public double getFWCIOnScopus() {
        return getFWCIOnScopus(null);
    }
    
    /**
     * この論文のFWCIを得る
     * @param lis 値の解決が終了した時にlisへ通知されます。
     *            引数がnullの場合、他スレッドでの解決の終了を待ちます。
     * @return Scopusでの値（Scopusに該当データがない場合は-1）
     */
    public double getFWCIOnScopus(EdbPhantomListener lis) {
        retrieveMeticValuesOnScopus(lis);
        return scopus_fwci;
    }
    
    /**
     * この論文のCitation Benchmarkを得る
     * @return Scopusでの値（Scopusに該当データがない場合は-1）
     */
    public int getCitationBenchmarkOnScopus() {
        return getCitationBenchmarkOnScopus(null);
    }
    
    /**
     * この論文のCitation Benchmarkを得る
     * @param lis 値の解決が終了した時にlisへ通知されます。
     *            引数がnullの場合、他スレッドでの解決の終了を待ちます。
     * @return Scopusでの値（Scopusに該当データがない場合は-1）
     */
    public int getCitationBenchmarkOnScopus(EdbPhantomListener lis) {
        retrieveMeticValuesOnScopus(lis);
        return scopus_citationBenchmark;
    }
    
    /**
     * Follows the same flow as getTimesCitedOnWOS, but any of the Scopus ID, PMID or DOI is enough
     * to start a lookup. It fills all three Scopus fields and returns nothing, so callers read the
     * fields afterwards.
     */
    private void retrieveMeticValuesOnScopus(EdbPhantomListener lis) {
        if (scopus_resolved_by != ResBy.NotYet) return;
        if ((! TextUtility.textIsValid(getScopus())) &&
            (! TextUtility.textIsValid(getPMID())) &&
            (! TextUtility.textIsValid(getDOI()))) {
            scopus_times_cited = -1;
            scopus_fwci = -1.0;
            scopus_citationBenchmark = -1;
            scopus_resolved_by = ResBy.NONE;
            return;
        }
        // A single read keeps the null check and the later calls on the same resolver object.
        ExtraValueResolver<Scopus.Article> resolver = scopusResolver;
        if (resolver == null) {
            resolver = scopusResolver = new ExtraValueResolver_Scopus(createPhantom(),lis==null?Thread.currentThread():null);
            resolver.phantom.addListener(lis);
            extraValueResolverExecutor.addResolver(resolver);
        } else {
            extraValueResolverExecutor.request(resolver);
            resolver.phantom.addListener(lis);
        }
        // Blocking mode, used when no listener is given: waits until the worker clears
        // scopusResolver.
        if (lis == null) {
            while (scopusResolver != null) {
                try { Thread.sleep(20L); } catch (InterruptedException e) {}
            }
        }
    }
    
    /**
     * この論文のScopusでのデータを取得
     * @return この論文のScopusでのデータ (Scopusに該当データがない場合はnull)
     */
    public Scopus.Article getScopusArticle() {
        // Blocks and always runs a lookup to return the imported Scopus article, or null when none
        // matched.
        ExtraValueResolver<Scopus.Article> resolver = scopusResolver;
        if (resolver == null) {
            resolver = scopusResolver = new ExtraValueResolver_Scopus(createPhantom(),Thread.currentThread());
            extraValueResolverExecutor.addResolver(resolver);
        } else {
            extraValueResolverExecutor.request(resolver);
        }
        while (scopusResolver != null) {
            try { Thread.sleep(20L); } catch (InterruptedException e) {}
        }
        return resolver.article;
    }
    
    /**
     * Non-null only while a Scopus lookup is pending; the resolver clears it in its finally block.
     */
    private ExtraValueResolver<Scopus.Article> scopusResolver = null;
    
    /**
     * Besides the citation count, this resolver gathers FWCI and citation benchmark once an
     * article record is found.
     */
    private class ExtraValueResolver_Scopus extends ExtraValueResolver<Scopus.Article> {
        double fwci = -1;
        int citationBenchmark = -1;
        
        ExtraValueResolver_Scopus(EdbPhantom p, Thread w) {
            super(p,w);
        }
        /**
         * On an exception none of the four Scopus fields is updated, but scopusResolver is still
         * cleared, so waiting callers are released.
         */
        @Override void resolve() {
            try {
                execute();
                scopus_times_cited = times_cited;
                scopus_fwci = fwci;
                scopus_citationBenchmark = citationBenchmark;
                scopus_resolved_by = resolved_by;
            } catch (Exception e) {
            } finally {
                scopusResolver = null;
            }
        }
        
        /**
         * Reads the stored XML content from the scopus_article_xml table for the given condition
         * and wraps it as a public application/xml UTLF under id and title. Returns null when no
         * external database cluster is configured or the content is empty, in which case execute()
         * falls back to egRepGet.
         */
        private UTLF retrieveScopusArticleUTLFFromExtRDB(UTLFId id, String title, PgRDB.Condition condition) throws UTLFException {
            if (Logistics.extrdbCluster == null) return null;
            String content = Logistics.extrdbCluster.retrieve1value(
                new PgRDB.Column("content"),
                new PgRDB.From(new PgRDB.Table("scopus_article_xml")),
                new PgRDB.Where(condition));
            if (TextUtility.textIsValid(content)) return UTLFFactory.createEncapsulatedUTLF(id,title,content,"application/xml","public");
            return null;
        }
        
        /**
         * Tries the Scopus ID, then the PMID, then the DOI. For each, the external database is
         * consulted before the repository, and the first path that yields a non-negative count
         * wins and sets resolved_by accordingly.
         */
        private void execute() {
            String scopus = getScopus();
            if (TextUtility.textIsValid(scopus)) {
                try {
                    UTLF utlf = retrieveScopusArticleUTLFFromExtRDB(Scopus.createId_DetailsEID(scopus),scopus,
                        new PgRDB.Column("eid").eq(scopus));
                    if (utlf == null) utlf = edb.egRepGet(Scopus.createId_DetailsEID(scopus));
                    if (utlf != null) {
                        // The ID path imports a details record, while the PMID and DOI paths
                        // import search results.
                        article = new Scopus(edb).importArticleFromDetails(utlf);
                        if (article != null) {
                            times_cited = article.getCitation();
                            resolved_by = ResBy.ID;
                            resolveMetricValues(article);
                        }
                    }
                } catch (UTLFException e) {
                }
                if (times_cited >= 0) return;
            }
            String pmid = getPMID();
            if (TextUtility.textIsValid(pmid)) {
                try {
                    UTLF utlf = retrieveScopusArticleUTLFFromExtRDB(Scopus.createId_SearchByPMID(pmid),pmid,
                        new PgRDB.Column("pmid").eq(pmid));
                    if (utlf == null) utlf = edb.egRepGet(Scopus.createId_SearchByPMID(pmid));
                    if (utlf != null) {
                        article = new Scopus(edb).importArticleFromSearch(utlf);
                        if (article != null) {
                            times_cited = article.getCitation();
                            resolved_by = ResBy.PMID;
                            resolveMetricValues(article);
                        }
                    }
                } catch (UTLFException e) {
                }
                if (times_cited >= 0) return;
            }
            String doi = getDOI();
            if (TextUtility.textIsValid(doi)) {
                try {
                    UTLF utlf = retrieveScopusArticleUTLFFromExtRDB(Scopus.createId_SearchByDOI(doi),doi,
                        new PgRDB.Column("doi").eq(doi));
                    if (utlf == null) utlf = edb.egRepGet(Scopus.createId_SearchByDOI(doi));
                    if (utlf != null) {
                        article = new Scopus(edb).importArticleFromSearch(utlf);
                        if (article != null) {
                            times_cited = article.getCitation();
                            resolved_by = ResBy.DOI;
                            resolveMetricValues(article);
                        }
                    }
                } catch (UTLFException e) {
                }
                if (times_cited >= 0) return;
            }
            // No path produced a count, so all values are reset to -1 with NONE, even if a record
            // without a count had been imported.
            times_cited = -1;
            fwci = -1;
            citationBenchmark = -1;
            resolved_by = ResBy.NONE;
        }

        /**
         * Uses the Scopus ID of the imported article, not the local column, so a PMID or DOI match
         * can still get metrics. Values from the external database take precedence, and the
         * repository record is used only when those are missing; the benchmark is cast to int.
         */
        private void resolveMetricValues(EdbArticle article) {
            if (article == null) return;
            String scopusid = article.getScopus();
            if (! TextUtility.textIsValid(scopusid)) return;
            if (Logistics.extrdbCluster != null) {
                ArticleMetrics.Values metrics = eid.idHandler.getMetricValues(eid.idHandler.createId(scopusid));
                if (metrics != null) {
                    fwci = metrics.v_fwci;
                    citationBenchmark = (int)metrics.v_cb;
                    return;
                }
            }
            UTLF utlf = edb.egRepGet(ArticleMetrics.idHandler.createId(scopusid));
            if (utlf== null) return;
            ArticleMetrics metrics = new ArticleMetrics(utlf,null);
            // When the metrics are not available, fwci and citationBenchmark keep their initial
            // -1.
            if (metrics!= null && metrics.isAvailable()) {
                fwci = metrics.v_fwci;
                citationBenchmark = (int)metrics.citationBenchmark.v_value;
                return;
            }
        }
    }
    
    @Override public Object getExtraColumnValue(String xcn) {
        return getExtraColumnValue(xcn,null);
    }
    /**
     * Returns null when the value is not yet resolved (listener mode) or the column is unknown, an
     * empty string when it was resolved without data (-1), and otherwise a boxed number. For
     * example, a Scopus count of 15 gives Integer 15, and no Scopus data gives "".
     */
    @Override public Object getExtraColumnValue(String xcn,EdbPhantomListener lis) {
        // Names are normalized before matching, so only the normalized forms in the cases below
        // are recognized.
        String nxcn = normalizeXN(xcn);
        if (! TextUtility.textIsValid(nxcn)) return null;
        switch (nxcn) {
        case "article._tc_wos":
            {
                int tc = getTimesCitedOnWOS(lis);
                if (wos_resolved_by == ResBy.NotYet) return null;
                if (tc == -1) return "";
                return new Integer(tc);
            }
        case "article._tc_scopus":
            {
                int tc = getTimesCitedOnScopus(lis);
                if (scopus_resolved_by == ResBy.NotYet) return null;
                if (tc == -1) return "";
                return new Integer(tc);
            }
        case "article._fwci_scopus":
            {
                double fwci = getFWCIOnScopus(lis);
                if (scopus_resolved_by == ResBy.NotYet) return null;
                // FWCI is compared with -1 exactly, which matches the -1 that the resolver assigns
                // when nothing is found.
                if (fwci == -1) return "";
                return new Double(fwci);
            }
        case "article._citationbenchmark_scopus":
            {
                int cb = getCitationBenchmarkOnScopus(lis);
                if (scopus_resolved_by == ResBy.NotYet) return null;
                if (cb == -1) return "";
                return new Integer(cb);
            }
        }
        return null;
    }

    /**
     * Colors each extra column by the service that supplies it and returns null for any other
     * column.
     */
    @Override public Color getExtraColumnColor(String xcn) {
        String nxcn = normalizeXN(xcn);
        if (! TextUtility.textIsValid(nxcn)) return null;
        switch (nxcn) {
        case "article._tc_wos": return new WebOfScience(getEDB()).getColor();
        case "article._tc_scopus":
        case "article._fwci_scopus":
        case "article._citationbenchmark_scopus": return new Scopus(getEDB()).getColor();
        default: return null;
        }
    }
        
    /**
     * Adds an Id for each external identifier that is present to the set from super. The Scopus ID
     * comes through getScopusId, the others are built inline, and absent identifiers are skipped.
     */
    @Override public Set<Logistics.Id> getLogisticsIds() {
        Set<Logistics.Id> set = super.getLogisticsIds();
        String s;
        if (TextUtility.textIsValid(s = getWOS())) set.add(AN.idHandler.createId(s));
        Logistics.Id id;
        if ((id = getScopusId())!= null) set.add(id);
        if (TextUtility.textIsValid(s = getPMID())) set.add(PMID.idHandler.createId(s));
        if (TextUtility.textIsValid(s = getDOI())) set.add(ID.idHandler.createId(s));
        if (TextUtility.textIsValid(s = getNAID())) set.add(NAID.idHandler.createId(s));
        return set;
    }
    
    static {
        // Runs when the class loads and registers this class as the tuple implementation for the
        // article element name.
        registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbArticle.class);
    }
}
