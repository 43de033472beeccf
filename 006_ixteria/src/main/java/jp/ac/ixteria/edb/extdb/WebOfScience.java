/*
 * Builds browser URLs for the Web of Science home, full-record and field-search pages, and parses
 * saved result pages into EdbArticle tuples that carry a publication date and a times-cited count.
 * The HTML arrives inside a UTLF whose title is the DOI or record id and whose root node holds the
 * UTF-8 bytes. Two page layouts are handled, one tagged 2014 and one tagged before 2014, each with
 * its own body pattern, shaper list and content patterns. The public import methods try the 2014
 * parser first and the older one second. Every parser follows the same order: cut out the body,
 * apply the shapers, test for no result, check count and identity, then read the date through
 * analyzeDate and the citation count.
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
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.webofscience.AN;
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
 * Web of Science<sup>TM</sup>
 */
public class WebOfScience extends EdbExtDBSpi {
	static String NAME = "Web of Science™";
	@Override
	public String getName(){
		return NAME;
	}
	/**
	 * Both this class and Researcher report this constant from isEngaged, so the two always agree.
	 */
	public final static boolean isEngaged = false;
	@Override
	public boolean isEngaged(){
		return isEngaged;
	}
	
	/**
	 * Search entry for researcher ids; it shares the outer class's name, color and help page and
	 * fills its own search template with kind "AI".
	 */
	public static class Researcher extends EdbExtDBSpi {
		static final String WWWHOME = "http://researcherid.com/ViewProfileSearch.action";
		static final String SEARCH_by_RID = "http://apps.webofknowledge.com/WOS_GeneralSearch.do"
				+ "?fieldCount=1&action=search&product=WOS&search_mode=GeneralSearch"
				+ "&value(select1)=$kind$&value(input1)=$text$";
		public Researcher(EDB ec){
			super(ec, jp.ac.ixteria.db.logistics.WebOfScience.idHandler_Researcher);
		}
		@Override
		public String getName(){
			return NAME + " (Researcher)";
		}
		@Override
		public boolean isEngaged(){
			return isEngaged;
		}
		@Override
		public Color getColor(){
			// A fresh outer instance is made on each call only to borrow its color, which is
			// always built from the same fixed components.
			return (new WebOfScience(edb)).getColor();
		}
		@Override
		public URL getHelpPage(){
			try{
				return new URL(HELPPAGE);
			} catch(MalformedURLException ex){
				System.err.println(ex);
				return null;
			}
		}
		@Override
		public EdbTuple createTuple(String id){
			return null;
		}
		@Override
		public URL importURL(String id){
			return null;
		}
		@Override
		public void search(String term){
			
		}
		public URL getSearchURL(String text){
			try{
				// The kind is fixed to "AI" and only the text is URL-encoded. A malformed URL is
				// traced and yields null, which is then passed straight to EdbFile.open by
				// openPage.
				return new URL(SEARCH_by_RID.replace("$kind$", "AI").replace("$text$", TextUtility.textURLEncode(text)));
			} catch(MalformedURLException ex){
				edb.trace(ex);
				return null;
			}
		}
		@Override
		public void openPage(String text){
			EdbFile.open(getSearchURL(text));
		}
		@Override
		public void openHome(){
			try{
				EdbFile.open(new URL(WWWHOME));
			} catch(MalformedURLException ex){
				edb.trace(ex);
			}
		}
	}
	
	private Color Color_BGC;
	
	public final static String HTML_BGC = "#ffe0c0";
	@Override
	public synchronized Color getColor(){
		// Created lazily inside the synchronized method, so concurrent callers share one Color
		// instance.
		if(Color_BGC == null) Color_BGC = new Color(1.00f, 0.875f, 0.75f);
		return Color_BGC;
	}
	
	public final static String SysId = "WOS.isiknowledge.com";
	/**
	 * Each handler combines a display name derived from NAME, the shared SysId and a template
	 * whose $1 receives the string given to the matching createId method.
	 */
	public static Logistics.DefaultIdHandler idhdr_searchByDOI = new Logistics.DefaultIdHandler(NAME+"/DOI", SysId, 1, "Action=search/DOI=$1", true);
	public static Logistics.DefaultIdHandler idhdr_searchByPMID = new Logistics.DefaultIdHandler(NAME+"/PMID", SysId, 1, "Action=search/PMID=$1", true);
	public static Logistics.DefaultIdHandler idhdr_summaryWOS = new Logistics.DefaultIdHandler(NAME+"/WOS", SysId, 1, "Action=summary/WOS=$1", true);
	
	public static Logistics.Id<Logistics.DefaultIdHandler> createId_SearchByDOI(String doi){
		return idhdr_searchByDOI.createId(doi);
	}
	public static Logistics.Id<Logistics.DefaultIdHandler> createId_SearchByPMID(String pmid){
		return idhdr_searchByPMID.createId(pmid);
	}
	public static Logistics.Id<Logistics.DefaultIdHandler> createId_SummaryWOS(String wos){
		return idhdr_summaryWOS.createId(wos);
	}
	
	static String WWWHOME = "http://www.webofknowledge.com";
	/**
	 * The $wos$ placeholder is replaced verbatim, with no URL encoding, both by openPage and by
	 * getSummaryURL.
	 */
	static final String SUMMARY = "http://gateway.isiknowledge.com/gateway/Gateway.cgi"
			+ "?&GWVersion=2&SrcAuth=CustomerName&SrcApp=CustomerName&DestLinkType=FullRecord"
			+ "&KeyUT=$wos$&DestApp=WOS&DestApp=WOS";
	/**
	 * $kind$ selects the search field (for example "TI") and $text$ receives URL-encoded query
	 * text.
	 */
	static final String SEARCH_by_XX = "http://apps.webofknowledge.com/WOS_GeneralSearch.do"
			+ "?fieldCount=1&action=search&product=WOS&search_mode=GeneralSearch"
			+ "&value(select1)=$kind$&value(input1)=$text$";
	static String HELPPAGE = "http://cms.example/EDB/guide/WOSToEDB.pdf";
	
	@Override
	public URL getHelpPage(){
		try{
			return new URL(HELPPAGE);
		} catch(MalformedURLException ex){
			System.err.println(ex);
			return null;
		}
	}
	
	public WebOfScience(EDB ec){
		super(ec, AN.idHandler);
	}
	
	@Override
	public void openHome(){
		try{
			EdbFile.open(new URL(WWWHOME));
		} catch(MalformedURLException ex){
			edb.trace(ex);
		}
	}
	@Override
	public void openPage(String text){
		try{
			EdbFile.open(new URL(SUMMARY.replace("$wos$",text)));
		} catch(MalformedURLException ex){
			edb.trace(ex);
		}
	}
	
	public URL getSummaryURL(String text){
		try{
			return new URL(SUMMARY.replace("$wos$",text));
		} catch(MalformedURLException ex){
			edb.trace(ex);
			return null;
		}
	}
	
	public URL getSearchURL(String kind, String text){
		try{
			// The text is first normalized to plain DML text. For a title search ("TI"), the words
			// "near" and "same" are also removed before the text is encoded.
			text = EdbDoc.textToDMLText(edb, PLAIN.class, text).toString();
			if("TI".equals(kind)){
				text = ExtDBCommon.eliminateFaultWord(text, new String[]{"near","same"});
			}
			return new URL(SEARCH_by_XX.replace("$kind$",kind).replace("$text$", TextUtility.textURLEncode(text)));
		} catch(MalformedURLException ex){
			edb.trace(ex);
			return null;
		}
	}
	
	public void searchPage(String kind, String text){
		EdbFile.open(getSearchURL(kind,text));
	}
	
	@Override
	public URL importURL(String wos){
		return null;
	}
	@Override
	public void search(String term){
	}
	@Override
	public EdbTuple createTuple(String id){
		return null;
	}
	
	public EdbArticle importArticleFromSearch_DOI(UTLF utlf) throws UTLFException {
		return importArticleFromSearch_DOI(utlf, null);
	}
	
	/**
	 * A null return from the 2014 parser means no records were found, and it is returned at once
	 * without trying the older parser. If both parsers throw, the 2014 exception is rethrown,
	 * because exp is always set by the first catch.
	 */
	public EdbArticle importArticleFromSearch_DOI(UTLF utlf, PrintWriter wr) throws UTLFException {
		UTLFException exp = null;
		try {
			return importArticleFromSearch_DOI2014(utlf, wr);
		} catch (UTLFException ex) {
			exp = ex;
		}
		try {
			return importArticleFromSearch_DOIBefore2014(utlf, wr);
		} catch (UTLFException ex) {
			if (exp == null) exp = ex;
		}
		throw exp;
	}
		
	/**
	 * Captures everything between the first body tag and a closing body/html pair at the end of
	 * the input; trailing whitespace is allowed.
	 */
	private Pattern p_2014_search_body = Pattern.compile(".*<html>.*?<body.*?>(.*)</body></html>\\s*",Pattern.DOTALL);
	private Pattern[] p_2014_search_noresult = {
			Pattern.compile(".*<div class=\"newErrorHead\">Your search found no records\\.</div>.*",Pattern.DOTALL)
	};
	/**
	 * In this layout the visible hit count is only a "..." placeholder, so this pattern just
	 * confirms a result page; the real number comes from p_2014_search_final_counts.
	 */
	private Pattern[] p_2014_search_results = {
			Pattern.compile(".*<h3 class=\"title4\">Results: <span id=\"hitCount.top\"\\s*>\\.\\.\\.</span></h3>.*",Pattern.DOTALL)
	};
	/**
	 * Reads the count from an inline script call. The 2014 search shaper list does not strip
	 * script elements, which is why this pattern can still find it after shaping.
	 */
	private Pattern[] p_2014_search_final_counts = {
			Pattern.compile(".*<script type=\"text/javascript\">\\s*handle_nav_final_counts\\('([0-9]*)',\\s*'([0-9]*)'\\);\\s*</script>.*",Pattern.DOTALL)
	};
	/**
	 * Runs on the unshaped page, because the shapers replace anchor tags with their text and would
	 * remove the onclick attribute that holds the KeyAID value.
	 */
	private Pattern p_2014_search_doi = Pattern.compile(".*?"
			+ "<a name=\"links\" href=\"javascript:;\" [^>]*?onclick=\"return open_location\\('OutboundService.do?.*?KeyAID%3D(.*?)%26.*',''\\);\".*?\">.*",Pattern.DOTALL);
	private Pattern[] p_2014_search_timescited = {
			Pattern.compile(".*?<div class=\"search-results-data-cite\">Times Cited:\\s*([\\s,\\d]*).*?<br/?>.*",Pattern.DOTALL)
	};
	private Pattern p_2014_search_published = Pattern.compile(".*?<span class=\"label\">Published:\\s</span><span class=\"data_bold\">([^<]*?)</span>.*",Pattern.DOTALL);
	
	/**
	 * The shapers run in array order. The &nbsp; entities and the highlight spans must be removed
	 * before the content patterns run, because those patterns expect plain text between the
	 * labels.
	 */
	private ExtDBCommon.HTMLBodyShaper[] p_2014_search_shaper = {
			new ExtDBCommon.HTMLBodyShaper("&nbsp;", ""),
			new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>", "$1"),
	};
	/**
	 * Returns null when the page reports no records or a final count of 0. It throws when the page
	 * structure is not recognized, when the count is not exactly 1, when the embedded DOI differs
	 * from the UTLF title, or when no times-cited value is found.
	 */
	public EdbArticle importArticleFromSearch_DOI2014(UTLF utlf, PrintWriter wr) throws UTLFException {
		if(utlf == null) throw new UTLFException("WebOfScience: Illegal HTML");
		String doi = utlf.getTitle();
		UDict dict = utlf.getContentDict();
		UObject uo = dict.getNodeObject("");
		if(!uo.isData()) throw new UTLFException("WebOfScience: Data is not found.");
		StringBuilder html = new StringBuilder( new String(uo.asData().getData(), IOUtility.CS_UTF8));
		Matcher matcher = p_2014_search_body.matcher(html);
		if(!matcher.matches()) throw new UTLFException("WebOfScience: " + doi + ": results:(!HTML)");
		// The copy must be taken before the next line, which deletes in place and reduces html
		// itself to the body.
		StringBuilder body0 = new StringBuilder(html);
		// The tail is deleted before the head, so that matcher.start(1) still points at the right
		// offset when the second delete runs.
		StringBuilder body = html.delete(matcher.end(1), html.length()).delete(0, matcher.start(1));
		for(ExtDBCommon.HTMLBodyShaper bs : p_2014_search_shaper){
			body = bs.shapeup(body);
		}
		for(Pattern p : p_2014_search_noresult){
			matcher = p.matcher(body);
			if(matcher.matches()) return null;
		}
		for(Pattern p : p_2014_search_results){
			matcher = p.matcher(body);
			if(matcher.matches()) break;
		}
		// After the loop, matcher holds the last pattern tried; calling matches() again
		// re-evaluates it, so a miss on every pattern reaches the throw.
		if(!matcher.matches()) throw new UTLFException("WebOfScience: " + doi + ": results is NOT found!");
		for(Pattern p : p_2014_search_final_counts){
			matcher = p.matcher(body);
			if(matcher.matches()) break;
		}
		if(!matcher.matches()) throw new UTLFException("WebOfScience: " + doi + ": final counts is NOT found!");
		String s = matcher.group(1);
		int results = TextUtility.textToInteger(TextUtility.textToOneWord(s));
		if(results == 0){
			edb.trace(doi+": results "+results+" = 0");
			return null;
		} else if(results != 1) throw new UTLFException("WebOfScience: " + doi + ": final counts "+results+" != 1");
		// The DOI is taken from body0, the full original page, not from the shaped body.
		matcher = p_2014_search_doi.matcher(body0);
		if(!matcher.matches()) throw new UTLFException("WebOfScience: " + doi + ": doi is not found");
		String doi0 = matcher.group(1);
		// The value is decoded twice because it is nested inside an already-encoded link. For
		// example, "a%252Fb" becomes "a%2Fb" and then "a/b" before the case-insensitive
		// comparison.
		doi0 = TextUtility.textURLDecode(TextUtility.textURLDecode(doi0));
		if(!doi.equalsIgnoreCase(doi0)) throw new UTLFException("WebOfScience: " + doi + ": doi is mismatch ( != "+doi0+")");
		// The optional writer receives the shaped body for inspection and is flushed at once.
		if(wr != null) { wr.println(body); wr.flush(); }
		if(TextUtility.textIsValid(body)){
			EdbArticle article = EdbArticle.createTuple(edb);
			matcher = p_2014_search_published.matcher(body);
			if(matcher.matches()){
				// The date is set only when analyzeDate yields a usable EdbDate. A missing or bad
				// date does not stop the import.
				EdbDate date = analyzeDate(matcher.group(1));
				if(date.isUsable()) article.setDate(date);
			}
			for(Pattern p : p_2014_search_timescited){
				matcher = p.matcher(body);
				if(matcher.matches()){
					s = matcher.group(1);
					// Thousands separators are removed, so "1,234" becomes "1234" and then the
					// integer 1234.
					s = s.replaceAll(",", "");
					if(TextUtility.textIsValid(s)){
						int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
						article.setCitation(timescited);
						// Only a non-empty count ends the import successfully. Without one,
						// control falls to the final throw even though a date may already be set.
						return article;
					}
				}
			}
		}
		throw new UTLFException("WebOfScience: " + doi + ": times cited is NOT found!");
	}

	/**
	 * Unlike the 2014 body pattern, this one requires the body tag to have attributes and matches
	 * greedily up to the last html tag.
	 */
	private Pattern p_before2014_search_body = Pattern.compile(".*<html>.*<body [^>]*>(.*)</body></html>\\s*",Pattern.DOTALL);
	private Pattern[] p_before2014_search_noresult = {
			Pattern.compile(".*<div class=\"errorHead\">Your search \\(shown below\\) found no records.</div>.*",Pattern.DOTALL),
			Pattern.compile(".*<div class=\"newErrorHead\">Your search found no records.</div>.*",Pattern.DOTALL)
	};
	/**
	 * Two alternative hit-count markups. Here the count is read directly from the hitCount.top
	 * span, commas and whitespace included.
	 */
	private Pattern[] p_before2014_search_results = {
			Pattern.compile(".*<span class=\"summary_results_text\">\\s*Results:\\s*</span>\\s*<span class=\"summary_hit_count\">\\s*</span>\\s*<span id=\"hitCount.top\" class=\"summary_hit_count\">([\\s,\\d]*)</span>.*",Pattern.DOTALL),
			Pattern.compile(".*<span class=\"summary_results_text\">\\s*Results:\\s*</span>\\s*<input type=\"hidden\" id=\"result_post_label\" value=\"\" />\\s*<span class=\"en_summary_hit_count\">\\s*</span>\\s*<span id=\"hitCount.top\" class=\"en_summary_hit_count\">\\s*([,\\d]*)\\s*</span>.*",Pattern.DOTALL)
	};
	/**
	 * Group 2 captures everything after the DOI value, so each match moves the search forward to
	 * the next record on the page.
	 */
	private Pattern p_before2014_search_doi = Pattern.compile(".*?<span class=\"label\">DOI:\\s*</span><span class=\"data_bold\">([^>]*)</span>(.*)",Pattern.DOTALL);
	private Pattern[] p_before2014_search_timescited = {
			Pattern.compile(".*?<span class=\"label\">Times Cited:\\s*</span>([\\s,\\d]*)\\s*\\(from\\s*Web\\s*of\\s*Science\\)\\s*</div>.*",Pattern.DOTALL),
			Pattern.compile(".*?<span class=\"label\">Times Cited:\\s*</span><span class=\"data_bold\">([\\s,\\d]*)</span>\\s*\\(from\\s*Web\\s*of\\s*Science\\)\\s*</div>.*",Pattern.DOTALL),
			Pattern.compile(".*?<span class=\"label\">Times Cited:\\s*</span><span class=\"en_data_bold\">([\\s,\\d]*)</span>\\s*\\(from\\s*Web\\s*of\\s*Science\\)\\s*</div>.*",Pattern.DOTALL)
	};
	private Pattern p_before2014_search_published = Pattern.compile(".*?<span class=\"label\">Published:\\s*</span><span class=\"data_bold\">([^<]*?)</span>.*",Pattern.DOTALL);
	
	/**
	 * Unlike the 2014 search list, script elements are removed here, because this layout reads no
	 * counts from scripts.
	 */
	private ExtDBCommon.HTMLBodyShaper[] p_before2014_search_shaper = {
			new ExtDBCommon.HTMLBodyShaper("&nbsp;", ""),
			new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>", ""),
			new ExtDBCommon.HTMLBodyShaper("<script>(.*?)</script>", ""),
			new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>", "$1"),
	};
	
	/**
	 * A count above 1 is only traced. The method then walks the records in page order and returns
	 * the first whose DOI equals the UTLF title and that has a times-cited value. It returns null
	 * on no records or a count of 0, and throws when no record qualifies.
	 */
	public EdbArticle importArticleFromSearch_DOIBefore2014(UTLF utlf, PrintWriter wr) throws UTLFException {
		if(utlf == null) throw new UTLFException("WebOfScience: Illegal HTML");
		String doi = utlf.getTitle();
		UDict dict = utlf.getContentDict();
		UObject uo = dict.getNodeObject("");
		if(!uo.isData()) throw new UTLFException("WebOfScience: Data is not found.");
		StringBuilder html = new StringBuilder( new String(uo.asData().getData(), IOUtility.CS_UTF8));
		Matcher matcher = p_before2014_search_body.matcher(html);
		if(!matcher.matches()) throw new UTLFException("WebOfScience: " + doi + ": results:(!HTML)");
		StringBuilder body = html.delete(matcher.end(1), html.length()).delete(0, matcher.start(1));
		for(ExtDBCommon.HTMLBodyShaper bs : p_before2014_search_shaper){
			body = bs.shapeup(body);
		}
		for(Pattern p : p_before2014_search_noresult){
			matcher = p.matcher(body);
			if(matcher.matches()) return null;
		}
		for(Pattern p : p_before2014_search_results){
			matcher = p.matcher(body);
			if(matcher.matches()) break;
		}
		if(!matcher.matches()) throw new UTLFException("WebOfScience: " + doi + ": results is NOT found!");
		String s = matcher.group(1);
		int results = TextUtility.textToInteger(TextUtility.textToOneWord(s));
		if(results == 0){
			edb.trace(doi+": results "+results+" = 0");
			return null;
		} else if(results > 1) edb.trace(doi+": results "+results+" > 1");
		if(wr != null) { wr.println(body); wr.flush(); }
		while(TextUtility.textIsValid(body)){
			matcher = p_before2014_search_doi.matcher(body);
			if(!matcher.matches()) break;
			String doi0 = matcher.group(1);
			// The body is cut in place to the text after this DOI, so the date and citation
			// patterns below see only this record and the ones after it.
			body.delete(matcher.end(2), body.length()).delete(0, matcher.start(2));
			// HTML entities for angle brackets are restored so that DOIs containing < or > compare
			// equal to the title.
			doi0 = doi0.replaceAll("&lt;","<").replaceAll("&gt;",">");
			doi0 = TextUtility.textToOneWord(doi0);
			if(!doi.equalsIgnoreCase(doi0)){
				edb.trace(doi+"!="+doi0);
				// A mismatch moves on to the next DOI label in the remaining body. The loop ends
				// when no further label is found.
				continue;
			}
			EdbArticle article = EdbArticle.createTuple(edb);
			matcher = p_before2014_search_published.matcher(body);
			if(matcher.matches()){
				EdbDate date = analyzeDate(matcher.group(1));
				if(date.isUsable()) article.setDate(date);
			}
			// If this record has no times-cited value, the for loop ends without returning and the
			// while loop goes on to search later records.
			for(Pattern p : p_before2014_search_timescited){
				matcher = p.matcher(body);
				if(matcher.matches()){
					s = matcher.group(1);
					s = s.replaceAll(",", "");
					if(TextUtility.textIsValid(s)){
						int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
						article.setCitation(timescited);
						return article;
					}
				}
			}
		}
		throw new UTLFException("WebOfScience: " + doi + ": times cited is NOT found!");
	}
	
	public EdbArticle importArticleFromSummary(UTLF utlf) throws UTLFException {
		return importArticleFromSummary(utlf, null);
	}
	
	/**
	 * Same fallback order as importArticleFromSearch_DOI: the 2014 parser first, the older one
	 * second, and the first exception is rethrown if both fail.
	 */
	public EdbArticle importArticleFromSummary(UTLF utlf, PrintWriter wr) throws UTLFException {
		UTLFException exp = null;
		try {
			return importArticleFromSummary2014(utlf, wr);
		} catch (UTLFException ex) {
			exp = ex;
		}
		try {
			return importArticleFromSummaryBefore2014(utlf, wr);
		} catch (UTLFException ex) {
			if (exp == null) exp = ex;
		}
		throw exp;
	}
	
	/**
	 * Matches only a body tag with no attributes, which separates this layout from the older one.
	 */
	private Pattern p_2014_summary_body = Pattern.compile(".*<html>.*<body>(.*)</body></html>\\s*",Pattern.DOTALL);
	private Pattern p_2014_summary_outside_subscription = Pattern.compile(".*"
			+ "<div class=\"NEWpageTitle\">Record not available</div>\\s*"
			+ "<div class=\"NEWnorecordErrorContainer\" id=\"client_error_input_message\"><p>The record you requested is outside your subscription range for the product selected.</p></div>\\s*</div>.*",Pattern.DOTALL);
	private Pattern[] p_2014_summary_timescited = {
			Pattern.compile(".*?<span class=\"TCcountFR\">([\\s,\\d]*)</span>\\s*Times Cited.*",Pattern.DOTALL)
	};
	private Pattern p_2014_summary_published = Pattern.compile(".*?<span class=\"FR_label\">Published:</span>.*?<value>([^<]*?)</value>.*",Pattern.DOTALL);
	
	private ExtDBCommon.HTMLBodyShaper[] p_2014_summary_shaper = {
			new ExtDBCommon.HTMLBodyShaper("&nbsp;", ""),
			new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>", ""),
			new ExtDBCommon.HTMLBodyShaper("<script>(.*?)</script>", ""),
			new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>", "$1"),
	};
	/**
	 * Unlike the search parsers, this one checks neither hit count nor identity. It reads the date
	 * and times cited from the single record page, and throws when no count is found.
	 */
	public EdbArticle importArticleFromSummary2014(UTLF utlf, PrintWriter wr) throws UTLFException {
		if(utlf == null) throw new UTLFException("WebOfScience: Illegal HTML");
		String wos = utlf.getTitle();
		UDict dict = utlf.getContentDict();
		UObject uo = dict.getNodeObject("");
		if(!uo.isData()) throw new UTLFException("WebOfScience: Data is not found.");
		StringBuilder html = new StringBuilder( new String(uo.asData().getData(), IOUtility.CS_UTF8));
		Matcher matcher = p_2014_summary_body.matcher(html);
		if(!matcher.matches()) throw new UTLFException("WebOfScience: "+" results:(!HTML)");
		StringBuilder body = html.delete(matcher.end(1), html.length()).delete(0, matcher.start(1));
		for(ExtDBCommon.HTMLBodyShaper bs : p_2014_summary_shaper){
			body = bs.shapeup(body);
		}
		// A record outside the subscription range yields an empty article with no date or citation
		// set, rather than null or an exception.
		matcher = p_2014_summary_outside_subscription.matcher(body);
		if(matcher.matches()){
			edb.trace("WebOfScience: " + wos + " : outside of subscription");
			return EdbArticle.createTuple(edb);
		}
		if(wr != null) { wr.println(body); wr.flush(); }
		if(TextUtility.textIsValid(body)){
			EdbArticle article = EdbArticle.createTuple(edb);
			matcher = p_2014_summary_published.matcher(body);
			if(matcher.matches()){
				EdbDate date = analyzeDate(matcher.group(1));
				if(date.isUsable()) article.setDate(date);
			}
			for(Pattern p : p_2014_summary_timescited){
				matcher = p.matcher(body);
				if(matcher.matches()){
					String s = matcher.group(1);
					s = s.replaceAll(",", "");
					if(TextUtility.textIsValid(s)){
						int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
						article.setCitation(timescited);
						return article;
					}
				}
			}
		}
		throw new UTLFException("WebOfScience: " + wos + ": times cited is NOT found!");
	}

	private Pattern p_before2014_summary_body = Pattern.compile(".*<html>.*<body [^>]*>(.*)</body></html>\\s*",Pattern.DOTALL);
	private Pattern[] p_before2014_summary_timescited = {
			Pattern.compile(".*?<span class=\"FR_label\">Times Cited:\\s*</span>([\\s,\\d]*)\\s*\\(from\\s*Web\\s*of\\s*Science\\).*",Pattern.DOTALL)
	};
	private Pattern p_before2014_summary_published = Pattern.compile(".*?<span class=\"FR_label\">Published:</span>.*?<value>([^<]*?)</value>.*",Pattern.DOTALL);
	
	private ExtDBCommon.HTMLBodyShaper[] p_before2014_summary_shaper = {
			new ExtDBCommon.HTMLBodyShaper("&nbsp;", ""),
			new ExtDBCommon.HTMLBodyShaper("<span class=\"hitHilite\">([^>]*)</span>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>", ""),
			new ExtDBCommon.HTMLBodyShaper("<script>(.*?)</script>", ""),
			new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>", "$1"),
			new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>", "$1"),
	};
	
	/**
	 * The same steps as importArticleFromSummary2014, but with older markup and no subscription
	 * check, so a page without a times-cited label always ends in the exception.
	 */
	public EdbArticle importArticleFromSummaryBefore2014(UTLF utlf, PrintWriter wr) throws UTLFException {
		if(utlf == null) throw new UTLFException("WebOfScience: Illegal HTML");
		String wos = utlf.getTitle();
		UDict dict = utlf.getContentDict();
		UObject uo = dict.getNodeObject("");
		if(!uo.isData()) throw new UTLFException("WebOfScience: Data is not found.");
		StringBuilder html = new StringBuilder( new String(uo.asData().getData(), IOUtility.CS_UTF8));
		Matcher matcher = p_before2014_summary_body.matcher(html);
		if(!matcher.matches()) throw new UTLFException("WebOfScience: "+" results:(!HTML)");
		StringBuilder body = html.delete(matcher.end(1), html.length()).delete(0, matcher.start(1));
		for(ExtDBCommon.HTMLBodyShaper bs : p_before2014_summary_shaper){
			body = bs.shapeup(body);
		}
		if(wr != null) { wr.println(body); wr.flush(); }
		if(TextUtility.textIsValid(body)){
			EdbArticle article = EdbArticle.createTuple(edb);
			matcher = p_before2014_summary_published.matcher(body);
			if(matcher.matches()){
				EdbDate date = analyzeDate(matcher.group(1));
				if(date.isUsable()) article.setDate(date);
			}
			for(Pattern p : p_before2014_summary_timescited){
				matcher = p.matcher(body);
				if(matcher.matches()){
					String s = matcher.group(1);
					s = s.replaceAll(",", "");
					if(TextUtility.textIsValid(s)){
						int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
						article.setCitation(timescited);
						return article;
					}
				}
			}
		}
		throw new UTLFException("WebOfScience: " + wos + ": times cited is NOT found!");
	}
	
	/**
	 * Three-letter prefixes in calendar order; index i maps to month i+1.
	 */
	private static String[] mname = {"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
	/**
	 * Reads the date text as space-separated tokens: "2010" gives year only, "MAR 2010" gives
	 * month 3 and year 2010, and "MAR 15 2010" also sets day 15. A month token is matched by
	 * prefix, so "MAR-APR" yields 3. Season prefixes map SPR to 3, SUM to 6, FAL to 9 and WIN to
	 * 12. Other token counts leave every field at 0. A field that stays 0 is traced but still
	 * passed to EdbDate, and callers decide through isUsable.
	 */
	private EdbDate analyzeDate(String s){
		s = TextUtility.textToOneLine(s);
		// The text is split on single spaces after being joined to one line, so doubled spaces
		// create empty tokens and shift the token count.
		String[] ss = s.split(" ");
		int y = 0;
		int m = 0;
		int d = 0;
		if(ss.length == 1){
			y = TextUtility.textToInteger(ss[0]);
		}else if(ss.length == 2){
			for(int i=0;i<mname.length;i++){
				if(ss[0].startsWith(mname[i])) m = i+1;
			}
			if(m==0){
				if(ss[0].startsWith("SPR")) m = 3;
				else if(ss[0].startsWith("SUM")) m = 6;
				else if(ss[0].startsWith("FAL")) m = 9;
				else if(ss[0].startsWith("WIN")) m = 12;
			}
			if(m==0) edb.trace("Illegal Month: "+s);
			y = TextUtility.textToInteger(ss[1]);
		}else if(ss.length == 3){
			for(int i=0;i<mname.length;i++){
				if(ss[0].startsWith(mname[i])) m = i+1;
			}
			if(m==0){
				if(ss[0].startsWith("SPR")) m = 3;
				else if(ss[0].startsWith("SUM")) m = 6;
				else if(ss[0].startsWith("FAL")) m = 9;
				else if(ss[0].startsWith("WIN")) m = 12;
			}
			if(m==0) edb.trace("Illegal Month: "+s);
			d = TextUtility.textToInteger(ss[1]);
			if(d==0) edb.trace("Illegal Day: "+s);
			y = TextUtility.textToInteger(ss[2]);
		}else{
			edb.trace("Illegal Date: "+s);
		}
		if(y==0) edb.trace("Illegal Year: "+s);
		return new EdbDate(y,m,d);
	}
}
