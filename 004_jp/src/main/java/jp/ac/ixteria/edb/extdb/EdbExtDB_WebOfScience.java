/*
 * Connects the EDB application to Web of Science: it builds search and record-summary URLs and
 * opens them through EdbFile, and it reads fetched HTML pages into EdbArticle tuples that carry a
 * publication date and a times-cited count. Each fetched page arrives as the data node of a UTLF
 * container, and the container's title holds the DOI or article number that was asked for. Each
 * import entry point first tries the newer page layout and, if that parser throws UTLFException,
 * retries with the older layout's patterns. Every parser works in the same order: cut out the
 * body, run a list of HTMLBodyShaper rewrites, test for no-result markers, then match the date and
 * citation patterns. The nested Researcher class is a separate provider keyed by researcher ids
 * that only opens search pages.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * Provider bound to WebOfScience.articleNumberHandler; createTuple, importURL and search do
 * nothing useful here, so articles come only from the HTML import methods below.
 */
public class EdbExtDB_WebOfScience extends EdbExtDBSpi {
    /**
     * Also used as the prefix of the Researcher provider's name and of the three id handler names
     * below.
     */
    static String NAME="Web of Science\u2122";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isEngaged() {
        return isEngaged;
    }

    public static class Researcher extends EdbExtDBSpi {
        /**
         * Registers with the researcher-id handler instead of the article-number handler the outer
         * class uses.
         */
        public Researcher(EDB ec) {super(ec,WebOfScience.idHandler_Researcher);}
	@Override
        public String getName() { return EdbExtDB_WebOfScience.NAME + " (Researcher)"; }
	@Override
        public boolean isEngaged() {return isEngaged;}

	@Override
        public Color getColor() {return new EdbExtDB_WebOfScience(edb).getColor();}
	@Override
	public URL getHelpPage() { try { return new URL(HELPPAGE); } catch (MalformedURLException ex) { System.err.println(ex); return null;}}

	@Override
	public EdbTuple createTuple(String id) {return null;}
	@Override
        public URL importURL(String id) {return null;}

	@Override
        public void search(String term) {}

	/**
	 * This field shadows the outer class's WWWHOME, so Researcher.openHome opens this address and
	 * not the outer one.
	 */
	static final String WWWHOME = "http://researcherid.com/ViewProfileSearch.action";
	static final String SEARCH_by_RID = "http://apps.webofknowledge.com/WOS_GeneralSearch.do?fieldCount=1&action=search&product=WOS&search_mode=GeneralSearch&value(select1)=$kind$&value(input1)=$text$";

	public URL getSearchURL(String text) {
	    try {
		// $kind$ is filled with the fixed field code AI, and the id is URL-encoded before it is
		// put in. On a malformed URL the method returns null, and openPage passes that null
		// straight on to EdbFile.open.
		return new URL(SEARCH_by_RID.replace("$kind$","AI").replace("$text$",TextUtility.textURLEncode(text)));
	    } catch (MalformedURLException ex) {
		edb.trace(ex);
		return null;
	    }
	}

	@Override
        public void openPage(String rid) {
	    EdbFile.open(getSearchURL(rid));
	}

	@Override
        public void openHome() {
            try {EdbFile.open(new URL(WWWHOME));
            } catch (MalformedURLException ex) {edb.trace(ex);}
        }
    }

    /**
     * Constant read by the isEngaged overrides of both the outer class and Researcher.
     */
    public static final boolean isEngaged = false;

    private Color Color_BGC; public static final String HTML_BGC = "#ffe0c0";
    @Override
    public synchronized Color getColor() { if (Color_BGC==null) Color_BGC=new Color(1.0f,224f/256f,192f/256f); return Color_BGC;}

    public static final String SysId = "WOS.isiknowledge.com";

    /**
     * The three handlers share SysId and differ only in their name suffix and action string; $1 in
     * the string is filled from the value passed to createId.
     */
    public static Logistics.DefaultIdHandler idhdr_searchByDOI = new Logistics.DefaultIdHandler(NAME+"/DOI",SysId,1,"Action=search/DOI=$1",true);
    public static Logistics.DefaultIdHandler idhdr_searchByPMID = new Logistics.DefaultIdHandler(NAME+"/PMID",SysId,1,"Action=search/PMID=$1",true);
    public static Logistics.DefaultIdHandler idhdr_summaryWOS = new Logistics.DefaultIdHandler(NAME+"/WOS",SysId,1,"Action=summary/WOS=$1",true);

    public static Logistics.Id<Logistics.DefaultUTLFHandler> createId_SearchByDOI(DOI doi) {
	// getLocalId(1) supplies the DOI's first local id part as the $1 value; the PMID and
	// article-number helpers below work the same way.
	return idhdr_searchByDOI.createId(doi.getLocalId(1));
    }

    public static Logistics.Id<Logistics.DefaultUTLFHandler> createId_SearchByPMID(PubMed.PMID pmid) {
	return idhdr_searchByPMID.createId(pmid.getLocalId(1));
    }

    public static Logistics.Id<Logistics.DefaultUTLFHandler> createId_SummaryWOS(WebOfScience.ArticleNumber wos) {
	return idhdr_summaryWOS.createId(wos.getLocalId(1));
    }

    static String WWWHOME = "http://www.webofknowledge.com";

    static final String SUMMARY = "http://gateway.isiknowledge.com/gateway/Gateway.cgi?&GWVersion=2&SrcAuth=CustomerName&SrcApp=CustomerName&DestLinkType=FullRecord&KeyUT=$wos$&DestApp=WOS&DestApp=WOS";

    static final String SEARCH_by_XX = "http://apps.webofknowledge.com/WOS_GeneralSearch.do?fieldCount=1&action=search&product=WOS&search_mode=GeneralSearch&value(select1)=$kind$&value(input1)=$text$";

    static String HELPPAGE = "http://docs.example/EDB/guide/WOSToEDB.pdf";
    @Override
    public URL getHelpPage() { try { return new URL(HELPPAGE); } catch (MalformedURLException ex) { System.err.println(ex); return null;}}

    public EdbExtDB_WebOfScience(EDB ec) {super(ec,WebOfScience.articleNumberHandler);}

    @Override
    public void openHome() {
        try {EdbFile.open(new URL(WWWHOME));
        } catch (MalformedURLException ex) {edb.trace(ex);}
    }

    @Override
    public void openPage(String wos) {
        // The article number is put into the address as is, without the URL encoding the search
        // URLs apply.
        try {EdbFile.open(new URL(SUMMARY.replace("$wos$",wos)));
        } catch (MalformedURLException ex) {edb.trace(ex);}
    }

	public URL getSummaryURL(String wos) {
	    try {
		return new URL(SUMMARY.replace("$wos$",wos));
	    } catch (MalformedURLException ex) {
		edb.trace(ex);
		return null;
	    }
	}

    public URL getSearchURL(String kind, String text) {
	try {
	    // The text is first normalized through EdbDoc as PLAIN into DML text. Only for title
	    // searches (kind TI) are the words near and same removed, by
	    // ExtDBCommon.eliminateFaultWord, before URL encoding.
	    text = EdbDoc.textToDMLText(edb,PLAIN.class,text).toString();
	    if ("TI".equals(kind)) text = ExtDBCommon.eliminateFaultWord(text,new String[]{"near","same"});
	    return new URL(SEARCH_by_XX.replace("$kind$",kind).replace("$text$",TextUtility.textURLEncode(text)));
	} catch (MalformedURLException ex) {
	    edb.trace(ex);
	    return null;
	}
    }

    public void searchPage(String kind, String cond) {
	// getSearchURL returns null on a malformed URL, and that null is passed on to EdbFile.open.
	EdbFile.open(getSearchURL(kind,cond));
    }

    @Override
    public URL importURL(String wos) {return null;}

    @Override
    public void search(String term) {}

    @Override
    public EdbTuple createTuple(String wos) {return null;}

	// EdbArticle import from Search-Page

    public EdbArticle importArticleFromSearch_DOI(UTLF utlf) throws UTLFException {
	return importArticleFromSearch_DOI(utlf,null);
    }

    // tries the 2014 page layout first, then falls back to the older layout
    public EdbArticle importArticleFromSearch_DOI(UTLF utlf,PrintWriter wr) throws UTLFException {
	// exp keeps the first failure, so when both layouts fail the caller sees the newer parser's
	// error. A null return, which means no records, passes straight back without trying the older
	// layout.
	UTLFException exp=null;
	try {
	    return importArticleFromSearch_DOI2014(utlf,wr);
	} catch (UTLFException ex) {
	    exp=ex;
	    try {
		return importArticleFromSearch_DOIBefore2014(utlf,wr);
	    } catch (UTLFException ex1) {
		if (exp==null) exp=ex1;
		throw exp;
	    }
	}
    }

    /**
     * Matches lazily up to the first body tag, then greedily up to the last </body></html>, which
     * may be followed only by whitespace; any other ending fails with the (!HTML) message.
     */
    private Pattern p_2014_search_body	= Pattern.compile(".*<html>.*?<body.*?>(.*)</body></html>\\s*",Pattern.DOTALL);
    private Pattern[] p_2014_search_noresult = new Pattern[] {
	Pattern.compile(".*<div class=\"newErrorHead\">Your search found no records\\.</div>.*",Pattern.DOTALL),
    };

    private Pattern[] p_2014_search_results = new Pattern[] {
	Pattern.compile(".*<h3 class=\"title4\">Results: <span id=\"hitCount.top\"\\s*>\\.\\.\\.</span></h3>.*",Pattern.DOTALL),
    };
    /**
     * The script call carries two numbers; only the first is used, as the hit count.
     */
    private Pattern[] p_2014_search_final_counts = new Pattern[] {
	Pattern.compile(".*<script type=\"text/javascript\">\\s*handle_nav_final_counts\\('([0-9]*)',\\s*'([0-9]*)'\\);\\s*</script>.*",Pattern.DOTALL),
    };

    /**
     * Reads the DOI from the link's onclick URL, between KeyAID%3D and the next %26. It must run
     * on the unshaped copy, because the shaper removes <a> tags together with their attributes.
     */
    private Pattern p_2014_search_doi = Pattern.compile(".*?<a name=\"links\" href=\"javascript:;\" [^>]*?onclick=\"return open_location\\('OutboundService.do?.*?KeyAID%3D(.*?)%26.*',''\\);\".*?\">.*",Pattern.DOTALL);
    private Pattern[] p_2014_search_timescited = new Pattern[] {
	Pattern.compile(".*?<div class=\"search-results-data-cite\">Times Cited:\\s*([\\s,\\d]*).*?<br/?>.*",Pattern.DOTALL),
    };
    private Pattern p_2014_search_published = Pattern.compile(".*?<span class=\"label\">Published:\\s</span><span class=\"data_bold\">([^<]*?)</span>.*",Pattern.DOTALL);

    /**
     * Applied in array order: drop &nbsp;, unwrap highlight spans, then keep only the inner text
     * of link and bold tags. Script elements are left in place because the final-counts pattern
     * matches a <script> element.
     */
    private ExtDBCommon.HTMLBodyShaper[] p_2014_search_shaper = new ExtDBCommon.HTMLBodyShaper[] {
	new ExtDBCommon.HTMLBodyShaper("&nbsp;",""),
	new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>","$1"),
    };

    public EdbArticle importArticleFromSearch_DOI2014(UTLF utlf,PrintWriter wr) throws UTLFException {
	// The UTLF title is taken as the searched DOI and is used both for the match check and in
	// every message.
	if (utlf==null) throw new UTLFException("EdbExtDB_WebOfScience: Illegal HTML");
	String doi = utlf.getTitle();
	UDict dict = utlf.getContentDict();
	// The page bytes sit in the content node with the empty key and are decoded as UTF-8; a
	// non-data node throws.
	UObject uo = dict.getNodeObject("");
	if (!uo.isData()) throw new UTLFException("EdbExtDB_WebOfScience: Data is not found.");
	StringBuilder html = new StringBuilder(new String(uo.asData().getData(),IOUtility.CS_UTF8));

	Matcher matcher = p_2014_search_body.matcher(html);
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": results:(!HTML)");
	// The copy is taken before trimming because the deletes below change html in place, and the
	// DOI match needs the untouched page.
	StringBuilder body0 = new StringBuilder(html);
	// The tail after group 1 is cut first and the head second, so start(1) is still a valid
	// offset; cutting the head first would shift the tail offsets.
	StringBuilder body = html.delete(matcher.end(1),html.length()).delete(0,matcher.start(1));
	for (ExtDBCommon.HTMLBodyShaper bs: p_2014_search_shaper) {
	    body = bs.shapeup(body);
	}
	
	// A no-records page returns null, meaning no match found rather than a parse failure.
	for (Pattern p:p_2014_search_noresult) {
	    matcher = p.matcher(body);
	    if (matcher.matches()) {
		return null;
	    }
	}

	// The loop leaves matcher on the last pattern it tried, so the check below passes whenever any
	// pattern matched.
	for (Pattern p:p_2014_search_results) {
	    matcher = p.matcher(body);
	    if (matcher.matches()) break;
	}
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": results is NOT found!");

	for (Pattern p:p_2014_search_final_counts) {
	    matcher = p.matcher(body);
	    if (matcher.matches()) break;
	}
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": final counts is NOT found!");
	String s = matcher.group(1);
	// The first captured count goes through textToOneWord and then becomes an integer, so '1'
	// gives 1. Zero is traced and returns null; any other value, such as 3, throws, since this
	// layout checks only one DOI.
	int results = TextUtility.textToInteger(TextUtility.textToOneWord(s));
	if (results==0) {
	    edb.trace(doi+": results "+results+" = 0");
	    return null;
	} else if (results!=1) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": final counts "+ results + " != 1");

	matcher = p_2014_search_doi.matcher(body0);
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": doi is not found");
	// The value is percent-encoded twice, so it is decoded twice: %252F becomes %2F and then /.
	// The result is compared with the title ignoring case.
	String doi0 = TextUtility.textURLDecode(TextUtility.textURLDecode(matcher.group(1)));
	if (!doi.equalsIgnoreCase(doi0)) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": doi is mismatch ( != "+doi0+")");

	// When a writer is given, it receives the shaped body and is flushed right away.
	if (wr!=null) { wr.println(body); wr.flush(); }

	if (TextUtility.textIsValid(body)) {
	    EdbArticle article = EdbArticle.createTuple(edb);

	    matcher = p_2014_search_published.matcher(body);
	    if (matcher.matches()) {
		// The Published text is parsed by analyzeDate and set only when usable; an unusable date
		// leaves the article undated but still returnable.
		EdbDate date = analyzeDate(matcher.group(1));
		if (date.isUsable()) article.setDate(date);
	    }

	    for (Pattern p:p_2014_search_timescited) {
		matcher = p.matcher(body);
		if (matcher.matches()) {
		    s = matcher.group(1);
		    // Commas are removed so that "1,234" parses as 1234. The first pattern that yields a
		    // non-empty count returns the article; without a count the method falls through to the
		    // exception, so it never returns an article that has only a date.
		    s = s.replaceAll(",","");
		    if (TextUtility.textIsValid(s)) {
			int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
			article.setCitation(timescited);
			return article;
		    }
		}
	    }
	}
	throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": times cited is NOT found!");
    }

    /**
     * Unlike the newer pattern, this one needs the body tag to have a space and attributes.
     */
    private Pattern p_before2014_search_body	= Pattern.compile(".*<html>.*<body [^>]*>(.*)</body></html>\\s*",Pattern.DOTALL);
    /**
     * Either marker makes the parser return null.
     */
    private Pattern[] p_before2014_search_noresult = new Pattern[] {
	Pattern.compile(".*<div class=\"errorHead\">Your search \\(shown below\\) found no records.</div>.*",Pattern.DOTALL),
	Pattern.compile(".*<div class=\"newErrorHead\">Your search found no records.</div>.*",Pattern.DOTALL),
    };

    /**
     * The hit count is captured directly from the hitCount.top span; the two patterns cover two
     * markup variants of that header.
     */
    private Pattern[] p_before2014_search_results = new Pattern[] {
	Pattern.compile(".*<span class=\"summary_results_text\">\\s*Results:\\s*</span>\\s*<span class=\"summary_hit_count\">\\s*</span>\\s*<span id=\"hitCount.top\" class=\"summary_hit_count\">([\\s,\\d]*)</span>.*",Pattern.DOTALL),
	Pattern.compile(".*<span class=\"summary_results_text\">\\s*Results:\\s*</span>\\s*<input type=\"hidden\" id=\"result_post_label\" value=\"\" />\\s*<span class=\"en_summary_hit_count\">\\s*</span>\\s*<span id=\"hitCount.top\" class=\"en_summary_hit_count\">\\s*([,\\d]*)\\s*</span>.*",Pattern.DOTALL),
    };

    /**
     * Group 1 is the DOI text and group 2 is everything after it, which the loop keeps as the new
     * body.
     */
    private Pattern p_before2014_search_doi = Pattern.compile(".*?<span class=\"label\">DOI:\\s*</span><span class=\"data_bold\">([^>]*)</span>(.*)",Pattern.DOTALL);
    /**
     * Three markup variants of the times-cited label, tried in order.
     */
    private Pattern[] p_before2014_search_timescited = new Pattern[] {
	Pattern.compile(".*?<span class=\"label\">Times Cited:\\s*</span>([\\s,\\d]*)\\s*\\(from\\s*Web\\s*of\\s*Science\\)\\s*</div>.*",Pattern.DOTALL),
	Pattern.compile(".*?<span class=\"label\">Times Cited:\\s*</span><span class=\"data_bold\">([\\s,\\d]*)</span>\\s*\\(from\\s*Web\\s*of\\s*Science\\)\\s*</div>.*",Pattern.DOTALL),
	Pattern.compile(".*?<span class=\"label\">Times Cited:\\s*</span><span class=\"en_data_bold\">([\\s,\\d]*)</span>\\s*\\(from\\s*Web\\s*of\\s*Science\\)\\s*</div>.*",Pattern.DOTALL),
    };
    private Pattern p_before2014_search_published = Pattern.compile(".*?<span class=\"label\">Published:\\s*</span><span class=\"data_bold\">([^<]*?)</span>.*",Pattern.DOTALL);

    /**
     * Unlike the newer search list, this one also strips script elements.
     */
    private ExtDBCommon.HTMLBodyShaper[] p_before2014_search_shaper = new ExtDBCommon.HTMLBodyShaper[] {
	new ExtDBCommon.HTMLBodyShaper("&nbsp;",""),
	new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>",""),
	new ExtDBCommon.HTMLBodyShaper("<script>(.*?)</script>",""),
	new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>","$1"),
    };

    public EdbArticle importArticleFromSearch_DOIBefore2014(UTLF utlf,PrintWriter wr) throws UTLFException {
	if (utlf==null) throw new UTLFException("EdbExtDB_WebOfScience: Illegal HTML");
	String doi = utlf.getTitle();
	UDict dict = utlf.getContentDict();
	UObject uo = dict.getNodeObject("");
	if (!uo.isData()) throw new UTLFException("EdbExtDB_WebOfScience: Data is not found.");
	StringBuilder html = new StringBuilder(new String(uo.asData().getData(),IOUtility.CS_UTF8));

	Matcher matcher = p_before2014_search_body.matcher(html);
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": results:(!HTML)");
	StringBuilder body = html.delete(matcher.end(1),html.length()).delete(0,matcher.start(1));
	for (ExtDBCommon.HTMLBodyShaper bs: p_before2014_search_shaper) {
	    body = bs.shapeup(body);
	}
	
	for (Pattern p:p_before2014_search_noresult) {
	    matcher = p.matcher(body);
	    if (matcher.matches()) {
		return null;
	    }
	}

	for (Pattern p:p_before2014_search_results) {
	    matcher = p.matcher(body);
	    if (matcher.matches()) break;
	}
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": results is NOT found!");
	String s = matcher.group(1);
	int results = TextUtility.textToInteger(TextUtility.textToOneWord(s));
	if (results==0) {
	    edb.trace(doi+": results "+results+" = 0");
	    return null;
	} else if (results>1) edb.trace(doi+": results "+results+" > 1");

	if (wr!=null) { wr.println(body); wr.flush(); }

	// walk through the records one DOI at a time, trimming the body past each match
	while (TextUtility.textIsValid(body)) {
	    matcher = p_before2014_search_doi.matcher(body);
	    if (!matcher.matches()) break;

	    String doi0 = matcher.group(1);
	    // The body is trimmed to group 2 before the comparison, so the next pass starts after this
	    // DOI. The date and count patterns then scan from here: this record and whatever follows
	    // it.
	    body.delete(matcher.end(2),body.length()).delete(0,matcher.start(2));
	    // Entity-escaped angle brackets are restored so the DOI can compare equal to the title
	    // text.
	    doi0 = doi0.replaceAll("&lt;","<").replaceAll("&gt;",">");
	    doi0 = TextUtility.textToOneWord(doi0);
	    // A mismatched DOI is traced and skipped. When no DOI label remains, the loop ends and the
	    // method throws.
	    if (!doi.equalsIgnoreCase(doi0)) {
		edb.trace(doi+"!="+doi0);
		continue;
	    }
		
	    EdbArticle article = EdbArticle.createTuple(edb);
	    matcher = p_before2014_search_published.matcher(body);
	    if (matcher.matches()) {
		EdbDate date = analyzeDate(matcher.group(1));
		if (date.isUsable()) article.setDate(date);
	    }

	    // If no count is found here, the loop goes on to the next DOI in the remaining body.
	    for (Pattern p:p_before2014_search_timescited) {
		matcher = p.matcher(body);
		if (matcher.matches()) {
		    s = matcher.group(1);
		    s = s.replaceAll(",","");
		    if (TextUtility.textIsValid(s)) {
			int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
			article.setCitation(timescited);
			return article;
		    }
		}
	    }
	}
	throw new UTLFException("EdbExtDB_WebOfScience: "+ doi + ": times cited is NOT found!");
    }

    public EdbArticle importArticleFromSummary(UTLF utlf) throws UTLFException {
	// Same as the two-argument form, with no writer for the shaped body.
	return importArticleFromSummary(utlf,null);
    }

    public EdbArticle importArticleFromSummary(UTLF utlf, PrintWriter wr) throws UTLFException {
	// Same fallback order as the search import: the first failure is the one rethrown when both
	// layouts fail.
	UTLFException exp=null;
	try {
	    return importArticleFromSummary2014(utlf,wr);
	} catch (UTLFException ex) {
	    exp=ex;
	    try {
		return importArticleFromSummaryBefore2014(utlf,wr);
	    } catch (UTLFException ex1) {
		if (exp==null) exp=ex1;
		throw exp;
	    }
	}
    }

    /**
     * Unlike the older summary pattern, this one accepts only a bare body tag with no attributes.
     */
    private Pattern p_2014_summary_body = Pattern.compile(".*<html>.*<body>(.*)</body></html>\\s*",Pattern.DOTALL);
    private Pattern p_2014_summary_outside_subscription = Pattern.compile(".*<div class=\"NEWpageTitle\">Record not available</div>\\s*<div class=\"NEWnorecordErrorContainer\" id=\"client_error_input_message\"><p>The record you requested is outside your subscription range for the product selected.</p></div>\\s*</div>.*",Pattern.DOTALL);
    private Pattern[] p_2014_summary_timescited = new Pattern[] {
	Pattern.compile(".*?<span class=\"TCcountFR\">([\\s,\\d]*)</span>\\s*Times Cited.*",Pattern.DOTALL),
    };
    private Pattern p_2014_summary_published = Pattern.compile(".*?<span class=\"FR_label\">Published:</span>.*?<value>([^<]*?)</value>.*",Pattern.DOTALL);

    private ExtDBCommon.HTMLBodyShaper[] p_2014_summary_shaper = new ExtDBCommon.HTMLBodyShaper[] {
	new ExtDBCommon.HTMLBodyShaper("&nbsp;",""),
	new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>",""),
	new ExtDBCommon.HTMLBodyShaper("<script>(.*?)</script>",""),
	new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>","$1"),
    };

    public EdbArticle importArticleFromSummary2014(UTLF utlf,PrintWriter wr) throws UTLFException {
	if (utlf==null) throw new UTLFException("EdbExtDB_WebOfScience: Illegal HTML");
	// The title holds the Web of Science article number and is used only in messages.
	String wos = utlf.getTitle();
	UDict dict = utlf.getContentDict();
	UObject uo = dict.getNodeObject("");
	if (!uo.isData()) throw new UTLFException("EdbExtDB_WebOfScience: Data is not found.");
	StringBuilder html = new StringBuilder(new String(uo.asData().getData(),IOUtility.CS_UTF8));

	Matcher matcher = p_2014_summary_body.matcher(html);
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ " results:(!HTML)");
	StringBuilder body = html.delete(matcher.end(1),html.length()).delete(0,matcher.start(1));
	for (ExtDBCommon.HTMLBodyShaper bs: p_2014_summary_shaper) {
	    body = bs.shapeup(body);
	}

	// An out-of-subscription page returns a fresh article with no date or count instead of
	// throwing, so the older-layout fallback is not tried.
	matcher = p_2014_summary_outside_subscription.matcher(body);
	if (matcher.matches()) {
	    edb.trace("EdbExtDB_WebOfScience: "+ wos + " : outside of subscription");
	    return EdbArticle.createTuple(edb);
	}

	if (wr!=null) { wr.println(body); wr.flush(); }

	if (TextUtility.textIsValid(body)) {
	    EdbArticle article = EdbArticle.createTuple(edb);

	    matcher = p_2014_summary_published.matcher(body);
	    if (matcher.matches()) {
		EdbDate date = analyzeDate(matcher.group(1));
		if (date.isUsable()) article.setDate(date);
	    }

	    for (Pattern p:p_2014_summary_timescited) {
		matcher = p.matcher(body);
		if (matcher.matches()) {
		    String s = matcher.group(1);
		    s = s.replaceAll(",","");
		    if (TextUtility.textIsValid(s)) {
			int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
			article.setCitation(timescited);
			return article;
		    }
		}
	    }
	}
	throw new UTLFException("EdbExtDB_WebOfScience: "+ wos + ": times cited is NOT found!");
    }
	
	/**
	 * The older summary parser has no subscription check; its exceptions reach the caller as the
	 * second failure.
	 */
	private Pattern p_before2014_summary_body = Pattern.compile(".*<html>.*<body [^>]*>(.*)</body></html>\\s*",Pattern.DOTALL);
    private Pattern[] p_before2014_summary_timescited = new Pattern[] {
	Pattern.compile(".*?<span class=\"FR_label\">Times Cited:\\s*</span>([\\s,\\d]*)\\s*\\(from\\s*Web\\s*of\\s*Science\\).*",Pattern.DOTALL),
    };
    private Pattern p_before2014_summary_published = Pattern.compile(".*?<span class=\"FR_label\">Published:</span>.*?<value>([^<]*?)</value>.*",Pattern.DOTALL);

    private ExtDBCommon.HTMLBodyShaper[] p_before2014_summary_shaper = new ExtDBCommon.HTMLBodyShaper[] {
	new ExtDBCommon.HTMLBodyShaper("&nbsp;",""),
	new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>",""),
	new ExtDBCommon.HTMLBodyShaper("<script>(.*?)</script>",""),
	new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>","$1"),
	new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>","$1"),
    };

    public EdbArticle importArticleFromSummaryBefore2014(UTLF utlf,PrintWriter wr) throws UTLFException {
	if (utlf==null) throw new UTLFException("EdbExtDB_WebOfScience: Illegal HTML");
	String wos = utlf.getTitle();
	UDict dict = utlf.getContentDict();
	UObject uo = dict.getNodeObject("");
	if (!uo.isData()) throw new UTLFException("EdbExtDB_WebOfScience: Data is not found.");
	StringBuilder html = new StringBuilder(new String(uo.asData().getData(),IOUtility.CS_UTF8));

	Matcher matcher = p_before2014_summary_body.matcher(html);
	// Only the body between the tags is kept; the same tail-then-head delete order as the other
	// parsers preserves the group offsets.
	if (!matcher.matches()) throw new UTLFException("EdbExtDB_WebOfScience: "+ " results:(!HTML)");
	StringBuilder body = html.delete(matcher.end(1),html.length()).delete(0,matcher.start(1));
	for (ExtDBCommon.HTMLBodyShaper bs: p_before2014_summary_shaper) {
	    body = bs.shapeup(body);
	}
	
	if (wr!=null) { wr.println(body); wr.flush(); }

	if (TextUtility.textIsValid(body)) {
	    EdbArticle article = EdbArticle.createTuple(edb);
	    matcher = p_before2014_summary_published.matcher(body);
	    if (matcher.matches()) {
		EdbDate date = analyzeDate(matcher.group(1));
		if (date.isUsable()) article.setDate(date);
	    }

	    for (Pattern p:p_before2014_summary_timescited) {
		matcher = p.matcher(body);
		if (matcher.matches()) {
		    String s = matcher.group(1);
		    s = s.replaceAll(",","");
		    if (TextUtility.textIsValid(s)) {
			int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
			article.setCitation(timescited);
			return article;
		    }
		}
	    }
	}
	throw new UTLFException("EdbExtDB_WebOfScience: "+ wos + ": times cited is NOT found!");
    }

    /**
     * A month's index plus one is its number, so OCT at index 9 gives month 10.
     */
    private static String[] mname = new String[] {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
    /**
     * Collapses the text to one line and splits it on spaces: one token is a year, two are month
     * and year, three are month, day and year. Missing parts stay 0; bad parts are traced but the
     * date is still built, and callers check isUsable.
     */
    private EdbDate analyzeDate(String s) {
	s = TextUtility.textToOneLine(s);
	String[] ss = s.split(" ");
	int y=0,m=0,d=0;
	if (ss.length==1) {
	    y=TextUtility.textToInteger(ss[0]);
	} else if (ss.length==2) {
	    for (int i=0; i<mname.length; i++)
		if (ss[0].startsWith(mname[i])) m=i+1;
	    if (m==0) {
		// Season words map to fixed months: SPR to 3, SUM to 6, FAL to 9 and WIN to 12.
		if (ss[0].startsWith("SPR")) m=3;
		else if (ss[0].startsWith("SUM")) m=6;
		else if (ss[0].startsWith("FAL")) m=9;
		else if (ss[0].startsWith("WIN")) m=12;
	    }
	    if (m==0) edb.trace("Illegal Month: "+ s);
	    y=TextUtility.textToInteger(ss[1]);
	} else if (ss.length==3) {
	    for (int i=0; i<mname.length; i++)
		if (ss[0].startsWith(mname[i])) m=i+1;
	    if (m==0) {
		if (ss[0].startsWith("SPR")) m=3;
		else if (ss[0].startsWith("SUM")) m=6;
		else if (ss[0].startsWith("FAL")) m=9;
		else if (ss[0].startsWith("WIN")) m=12;
	    }
	    if (m==0) edb.trace("Illegal Month: "+ s);
	    // A day parsed as 0 is traced and kept as 0.
	    d=TextUtility.textToInteger(ss[1]);
	    if (d==0) edb.trace("Illegal Day: "+ s);
	    y=TextUtility.textToInteger(ss[2]);
	} else edb.trace("Illegal Date: "+ s);
	if (y==0) edb.trace("Illegal Year: "+ s);

	// For example, the tokens SUM and a year give month 6 and day 0.
	return new EdbDate(y,m,d);
    }

}
