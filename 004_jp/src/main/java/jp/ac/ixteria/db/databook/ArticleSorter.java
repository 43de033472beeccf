/*
 * Sorts article entries by a display name of their magazine, breaking ties by article date.
 * getMagazineName picks the English or Japanese form of the magazine name according to the
 * article's language (languageIsLatin), then moves any configured leading prefixes to the end of
 * the name. Those prefixes live in the shared static list filled by
 * loadArticleSorterConfiguration, so that call must come before sorting for prefixes to have any
 * effect. Both sort overloads compute each name once into an ArticleForSort wrapper, so the
 * comparator never recomputes it.
 */
package jp.ac.ixteria.db.databook;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class ArticleSorter {
    static class Prefix {
        Pattern pattern;
        Prefix (String p) {
            // The configured text becomes a regex group that must start the whole name, ignoring
            // case, and group 1 captures the prefix part; for example "The " matches "The Journal"
            // with group 1 "The ".
            pattern = Pattern.compile("^("+p+").*",Pattern.CASE_INSENSITIVE);
        }
    }
    /**
     * Shared by every call; loading appends without clearing, so loading the same file twice
     * stores each prefix twice.
     */
    static List<Prefix> prefixes = new ArrayList<Prefix>();
    public static void loadArticleSorterConfiguration(File file) {
        try {
            UTLF u = new UTLF(file);
            UDict dict = u.getContentDict();
            for(UString uo : dict.getNodeObjectList(UString.class,"Prefixes")) {
                String p = uo.getText();
                // Entries that TextUtility.textIsValid rejects are skipped rather than compiled.
                if(!TextUtility.textIsValid(p)) continue;
                prefixes.add(new Prefix(p));
                System.err.println("ArticleSorter: "+p);
            }
        } catch (UTLFException ex) {
            System.err.println(ex);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }
    
    public static String getMagazineName(EdbArticle article) {
        String mn = "";
        EdbDatum datum = article.getFirstAvailableDatum("@.magazine");
        // An article without a magazine datum sorts under the empty string.
        if(datum == null) return mn;
        boolean _isLatin = languageIsLatin(article,"@.language","@.title");
        // A datum that refers to another entry by EID takes that entry's caption in the chosen
        // language; otherwise the datum's own text is used, preferred language first, then the
        // other one.
        if(datum.eidIsValid()) {
            EdbCaption cap = article.getEDB().getCaption(datum.eid());
            if(_isLatin)
                mn = cap.getMainEnglish();
            else
                mn = cap.getMainJapanese();
        } else {
            if(_isLatin) {
                if(datum.EnglishIsUsable())
                    mn = datum.getUsableEnglish();
                else if(datum.JapaneseIsUsable())
                    mn = datum.getUsableJapanese();
            } else {
                if(datum.JapaneseIsUsable())
                    mn = datum.getUsableJapanese();
                else if(datum.EnglishIsUsable())
                    mn = datum.getUsableEnglish();
            }
        }
        // Strip configured leading prefixes and append them after the name
        String prefix = "";
        // Each pass strips the first matching prefix, in list order, and starts again, so chained
        // prefixes peel off one by one; the 100-pass cap bounds the loop even if a pattern keeps
        // matching. Example with prefixes "The " and "Journal of ": "The Journal of Physics"
        // becomes "Journal of Physics", then "Physics", and the result is "Physics, The Journal
        // of".
        for(int iter = 0; iter<100; ++iter) {
            boolean changed = false;
            for(Prefix p : prefixes) {
                Matcher m = p.pattern.matcher(mn);
                if(!m.matches()) continue;
                String ps = m.group(1);
                prefix += ps;
                mn = mn.substring(ps.length()).trim();
                changed = true;
                break;
            }
            if(changed)
                continue;
            break;
        }
        if(TextUtility.textIsValid(prefix)) {
            mn += ", "+prefix.trim();
        }
        return mn;
    }
    
    static class ArticleForSort {
        EdbArticle article;
        String magazine;
    }
    static class SortByMagazine implements Comparator<ArticleForSort> {
        @Override
        public int compare(ArticleForSort a1, ArticleForSort a2) {
            // Names compare ignoring case; only equal names fall through to the article dates.
            int r = a1.magazine.compareToIgnoreCase(a2.magazine);
            if(r != 0) return r;
            return a1.article.getDate().compareTo(a2.article.getDate());
        }
        @Override
        public boolean equals(Object o) {
            return false;
        }
    }
    
    /**
     * Assumes eidList yields exactly size() entries and that every tuple is an EdbArticle,
     * otherwise the cast throws ClassCastException.
     */
    public static List<EdbArticle> sort(EdbCatalogue ca) {
        int size = ca.size();
        ArticleForSort[] articles = new ArticleForSort[size];
        EDB edb = ca.getEDB();
        int idx = 0;
        for(EdbEID eid : ca.eidList()) {
            articles[idx] = new ArticleForSort();
            articles[idx].article = (EdbArticle)edb.getTuple(eid);
            articles[idx].magazine = getMagazineName(articles[idx].article);
            ++idx;
        }
        Arrays.sort(articles,new SortByMagazine());
        List<EdbArticle> l_articles = new ArrayList<EdbArticle>();
        for(ArticleForSort a : articles) l_articles.add(a.article);
        return l_articles;
    }
    
    /**
     * Same as the catalogue overload but over any collection; Arrays.sort on objects is stable, so
     * entries with equal name and date keep the collection's iteration order.
     */
    public static List<EdbArticle> sort(EDB edb,Collection<EdbEID> set) {
        int size = set.size();
        ArticleForSort[] articles = new ArticleForSort[size];
        int idx = 0;
        for(EdbEID eid : set) {
            articles[idx] = new ArticleForSort();
            articles[idx].article = (EdbArticle)edb.getTuple(eid);
            articles[idx].magazine = getMagazineName(articles[idx].article);
            ++idx;
        }
        Arrays.sort(articles,new SortByMagazine());
        List<EdbArticle> l_articles = new ArrayList<EdbArticle>();
        for(ArticleForSort a : articles) l_articles.add(a.article);
        return l_articles;
    }
    
    // Language codes: 0 = unknown, 1 = Latin alphabet, 2 = Japanese
    static int decideLanguageByDatumEID(EdbTuple tuple,String xn) {
        int lang = 0;
        for(EdbDatum d : tuple.iterable(xn)) {
            if(!d.eidIsValid()) continue;
            if(tuple.getEDB().languageAsJapanese(d))
                return 2;
            else
                return 1;
        }
        return lang;
    }
    /**
     * The first non-empty datum with usable text decides, and Japanese text wins over English; a
     * non-empty datum with neither usable is skipped.
     */
    static int decideLanguageByDatumText(EdbTuple tuple,String xn) {
        int lang = 0;
        for(EdbDatum d : tuple.iterable(xn)) {
            if(d==null || d.isEmpty()) continue;
            if(d.JapaneseIsUsable())
                return 2;
            else if(d.EnglishIsUsable())
                return 1;
        }
        return lang;
    }
    /**
     * EID-linked data under c1 are checked before free text under c2; when both give 0 the article
     * counts as not Latin, so Japanese names are preferred.
     */
    static boolean languageIsLatin(EdbTuple tuple,String c1,String c2) {
        int lang = decideLanguageByDatumEID(tuple,c1);
        if(lang != 0)
            return lang == 1;
        lang = decideLanguageByDatumText(tuple,c2);
        if(lang != 0)
            return lang == 1;
        return false;
    }
}
