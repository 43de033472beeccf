/*
 * Looks up journal metric records by ISSN, caches them, and searches the year-keyed dictionaries
 * in a record for the first year near an article's publication year that a checker accepts. The
 * article-level resolveMetrics tries the article's own ISSN first, then the print ISSN of its
 * magazine, then the electronic ISSN. Every attempt writes into the same JournalMetrics, whose
 * year is both the starting year and the matched year. resolveScopus runs two separate searches:
 * one requires a SNIP value, the other requires CiteScore subject ranks. The ISSN-to-record cache
 * is shared by all calls on one resolver.
 */
package jp.ac.ixteria.edb.works;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbMagazine;

/**
 * 論文誌のメトリックを解決するクラス
 */
public class JournalMetricResolver {

    /**
     * Caches the record for each ISSN, including null when the lookup found nothing, so a failed
     * ISSN is not looked up again: containsKey is true and get returns the stored null.
     */
    private Map<ISSN, UTLF> issn2metric = Collections.synchronizedMap(new HashMap<>());
    EDB edb;
    EdbExtDB_ISSN issnContext;

    public JournalMetricResolver(EDB ec) {
        edb = ec;
        issnContext = new EdbExtDB_ISSN(edb);
    }

    /**
     * Returns null for an invalid ISSN, otherwise the cached record; on a miss the record is
     * fetched with getLocalId(1) as the key and cached before it is returned.
     */
    UTLF resolve(ISSN issn) {
        if (!Logistics.isValid(issn)) {
            return null;
        }
        if (issn2metric.containsKey(issn)) {
            return issn2metric.get(issn);
        }
        UTLF metric = issnContext.getUTLF(issn.getLocalId(1));
        issn2metric.put(issn, metric);
        return metric;
    }

    /**
     * Number of steps searched in each direction: from a start year of 2020 the order is 2020,
     * 2019, 2021, 2018, … 2029, 2010, which is 20 years in all.
     */
    private static final int CheckYears = 10;

    /**
     * Result holder: year must hold the starting year before a search and holds the matched year
     * after a success; mDict is the whole per-source dictionary in which that year was found, not
     * the year's own dictionary.
     */
    public static class JournalMetrics {

        public int year;
        public String issn;
        public String title;
        public UDict mDict;
    }

    /**
     * Decides whether one year's dictionary has the data a caller needs; false moves the search on
     * to the next candidate year.
     */
    private abstract class MetricYearDictChecker {

        abstract boolean checkYearDict(UDict dict) throws UTLFException;
    }

    /**
     * Returns the first year dictionary the checker accepts, and copies the matched year, ISSN,
     * title and source dictionary into jm; jm is left untouched when nothing matches.
     */
    private UDict resolveMetrics(ISSN issn, UPath path, JournalMetrics jm, MetricYearDictChecker checker) {
        if (!Logistics.isValid(issn)) {
            return null;
        }
        UTLF u = resolve(issn);
        if (u == null) {
            return null;
        }
        try {
            UDict issnDict = u.getContentDict();
            List<UDict> mList = issnDict.getObjectList(UDict.class, path);
            // An empty list means the record has no data under this path, so the search ends here.
            if (mList.size() == 0) {
                return null;
            }
            // Each list entry is searched over all 20 years before the next entry is tried, so a
            // distant year in an earlier entry wins over the exact year in a later one.
            for (UDict mDict : mList) {
                // search years alternately forward from jm.year and backward from jm.year-1
                for (int y = 1; y <= CheckYears; y++) {
                    {
                        // Year keys are the decimal year as text, e.g. "2020".
                        UDict dict = mDict.getDict(new UPath("" + (jm.year + y - 1)));
                        if (dict != null && checker.checkYearDict(dict)) {
                            // jm.year is changed only on success and the method returns at once,
                            // so every probe above measures its offset from the original start
                            // year.
                            jm.year = jm.year + y - 1;
                            jm.issn = issn.getLocalId(1);
                            // The existing jm.title is the default, so a record without "Title"
                            // keeps whatever title was already set.
                            jm.title = issnDict.getText("Title", jm.title);
                            jm.mDict = mDict;
                            return dict;
                        }
                    }
                    {
                        UDict dict = mDict.getDict(new UPath("" + (jm.year - y)));
                        if (dict != null && checker.checkYearDict(dict)) {
                            jm.year = jm.year - y;
                            jm.issn = issn.getLocalId(1);
                            jm.title = issnDict.getText("Title", jm.title);
                            jm.mDict = mDict;
                            return dict;
                        }
                    }
                }
            }
        } catch (UTLFException ex) {
            // A UTLFException from a lookup or from the checker ends the whole search, and the
            // method returns null.
            System.err.println(ex);
        }
        return null;
    }

    /**
     * A null magazine gives null; because a failed search leaves jm.year unchanged, the electronic
     * ISSN is searched from the same start year as the print ISSN.
     */
    UDict resolveMetrics(EdbMagazine magazine, UPath path, JournalMetrics jm, MetricYearDictChecker checker) {
        if (magazine == null) {
            return null;
        }
        {
            UDict dict = resolveMetrics(magazine.getPISSN(), path, jm, checker);
            if (dict != null) {
                return dict;
            }
        }
        {
            UDict dict = resolveMetrics(magazine.getEISSN(), path, jm, checker);
            if (dict != null) {
                return dict;
            }
        }
        return null;
    }

    /**
     * The article must be non-null; the start year is the present year unless the article's date
     * is usable, and the fallback uses the first magazine EID found under "@.magazine".
     */
    UDict resolveMetrics(EdbArticle article, UPath path, JournalMetrics jm, MetricYearDictChecker checker) {
        jm.year = edb.getPresentDate().year();
        EdbDate date = article.getDate();
        if (date.isUsable()) {
            jm.year = date.year();
        }
        {
            UDict dict = resolveMetrics(article.getISSN(), path, jm, checker);
            if (dict != null) {
                return dict;
            }
        }
        {
            EdbEID eid = article.getFirstAvailableEID("@.magazine");
            if (eid.isValid()) {
                UDict dict = resolveMetrics(edb.getTuple(EdbMagazine.class, eid), path, jm, checker);
                if (dict != null) {
                    return dict;
                }
            }
        }
        return null;
    }

    /**
     * Metric values keep their default 0 when no SNIP year was found; m_rank and m_percentile map
     * a subject code to that subject's rank and percentile.
     */
    public static class ScopusMetrics extends JournalMetrics {

        public double m_sjr;
        public double m_citescore;
        public double m_snip;
        public TreeMap<String, Integer> m_rank = new TreeMap<>();
        public TreeMap<String, Double> m_percentile = new TreeMap<>();

        /**
         * Reads the "Subject" references from mDict, so it covers the whole Scopus dictionary
         * rather than one year; references that fail to convert are printed and skipped, and an
         * empty set is returned when no search succeeded.
         */
        public Set<UTLFId> getSubjects() {
            Set<UTLFId> s_subjects = new HashSet<>();
            if (mDict != null) {
                for (UReference sub : mDict.getObjectList(UReference.class, new UPath(Scopus_NN_Subject))) {
                    try {
                        s_subjects.add(new UTLFId(sub));
                    } catch (UTLFException ex) {
                        System.err.println(ex);
                    }
                }
            }
            return s_subjects;
        }

        public Set<UTLFId> getSubjectAreas() {
            Set<UTLFId> s_subjectareas = new HashSet<>();
            if (mDict != null) {
                for (UReference sub : mDict.getObjectList(UReference.class, new UPath(Scopus_NN_SubjectArea))) {
                    try {
                        s_subjectareas.add(new UTLFId(sub));
                    } catch (UTLFException ex) {
                        System.err.println(ex);
                    }
                }
            }
            return s_subjectareas;
        }
    }

    private static final String Scopus_NN_Subject = "Subject";

    private static final String Scopus_NN_SubjectArea = "SubjectArea";

    /**
     * Returns null only when both searches fail; the subject ranks may come from a different year
     * than the SJR, CiteScore and SNIP values, and jm keeps the year, ISSN and title of the first
     * search only.
     */
    public ScopusMetrics resolveScopus(EdbArticle article) {
        ScopusMetrics jm = new ScopusMetrics();
        UDict dict = resolveMetrics(article, new UPath("Scopus"), jm, new MetricYearDictChecker() {
            @Override
            boolean checkYearDict(UDict dict) throws UTLFException {
                if (dict == null) {
                    return false;
                }
                // A missing SNIP reads as -1, so only years with a non-negative SNIP are accepted.
                return dict.getReal(new UPath("SNIP"), -1.) >= 0;
            }
        }
        );
        //-- SJR, CiteScore, SNIP --
        if (dict != null) {
            try {
                // SJR and CiteScore can still be -1 here, because only SNIP was required for the
                // year to match.
                jm.m_sjr = dict.getReal(new UPath("SJR"), -1);
                jm.m_citescore = dict.getReal(new UPath("CiteScore"), -1);
                jm.m_snip = dict.getReal(new UPath("SNIP"), -1);
            } catch (UTLFException ex) {
                System.err.println(ex);
            }
        }
        //-- SubjectRank --
        {
            // A separate holder, so this second search cannot overwrite the year, ISSN or title
            // that the first search stored in jm.
            ScopusMetrics jm2 = new ScopusMetrics();
            UDict dict2 = resolveMetrics(article, new UPath("Scopus"), jm2, new MetricYearDictChecker() {
                @Override
                boolean checkYearDict(UDict dict) throws UTLFException {
                    if (dict == null) {
                        return false;
                    }
                    return dict.getObjectList(UDict.class, new UPath("CiteScore", "SubjectRank")).size() > 0;
                }
            }
            );
            if (dict2 != null) {
                try {
                    for (UDict rDict : dict2.getObjectList(UDict.class, new UPath("CiteScore", "SubjectRank"))) {
                        // Entries without a valid code are skipped; rank and percentile are stored
                        // only when positive, and a repeated code overwrites the earlier entry in
                        // each TreeMap.
                        String code = rDict.getText(new UPath("Code"), "");
                        if (!TextUtility.textIsValid(code)) {
                            continue;
                        }
                        long rank = rDict.getInteger(new UPath("Rank"), -1);
                        if (rank > 0) {
                            jm.m_rank.put(code, (int) rank);
                        }
                        double percentile = rDict.getReal(new UPath("Percentile"), -1);
                        if (percentile > 0) {
                            jm.m_percentile.put(code, percentile);
                        }
                    }
                } catch (UTLFException ex) {
                    System.err.println(ex);
                }
            }
            if (dict == null && dict2 == null) {
                return null;
            }
        }
        return jm;
    }

}
