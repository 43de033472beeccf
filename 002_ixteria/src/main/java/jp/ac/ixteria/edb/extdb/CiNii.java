/*
 * Imports bibliographic records from CiNii into EDB articles, in either NAID (CiNii Article) or
 * CRID (CiNii Research) mode, fixed by the constructor. The constructor also picks the URL
 * templates and ID handlers that the other methods use. createTuple and createArticle first look
 * for an existing article with the same ID and otherwise call importArticle, which fetches RDF/XML
 * through a statically shared SSL handler, or parses a local file or UTLF content. The parsed root
 * goes to one of two analyzers: the older rdf:Description layout is read as paired ja/en element
 * lists, and the Article/Book layout is read through a tree of XMLUtility retrievers. Both
 * analyzers end by adding datums through ExtDBCommon.addDatum, normalizing names, dates and pages
 * on the way.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.cinii.CRID;
import jp.ac.ixteria.db.logistics.cinii.NAID;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbLanguage;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * CiNii to EDB
 */
public class CiNii extends EdbExtDBSpi {
	/** NAME */
	static String NAME = "CiNii";
	@Override
	public String getName() {
		// Appends the mode to NAME, giving "CiNii Research (CRID)" when useCRID is set and "CiNii
		// Article (NAID)" otherwise.
		return NAME + (useCRID ? " Research (CRID)" : " Article (NAID)");
	}
	/** The color */
	public static final String HTML_BGC = "#e4f0ff";
	/** BGC */
	private Color Color_BGC;
	@Override
	public Color getColor() {
		// The colour is built on the first call and cached in Color_BGC, so later calls return the
		// same object.
		if ( Color_BGC == null ) Color_BGC = new Color(0.89F, 0.9375F, 1.0F);
		return Color_BGC;
	}
	/** WWWHOME */
	static String WWWHOME = "https://cir.nii.ac.jp/";
	/** SUMMARY */
	static String SUMMARY_NAID = "https://ci.nii.ac.jp/naid/$id$/";
	/**
	 * Each NAID/CRID template pair holds a $id$ placeholder. The constructor copies one member of
	 * each pair into SUMMARY, WWWEFETCH and EFETCH, and the instance methods fill the placeholder
	 * with String.replace.
	 */
	static String SUMMARY_CRID = "https://cir.nii.ac.jp/crid/$id$/";
	/** SEARCH */
	static String SEARCH = "https://cir.nii.ac.jp/all?q=$term$";
	/** WWWEFETCH */
	static String WWWEFETCH_NAID = "https://ci.nii.ac.jp/naid/$id$/";
	static String WWWEFETCH_CRID = "https://cir.nii.ac.jp/crid/$id$/";
	/** EFETCH */
	static String EFETCH_NAID = "https://ci.nii.ac.jp/naid/$id$.rdf";
	/**
	 * The EFETCH templates point at the .rdf form of a record; importURL and importArticle(String)
	 * put the ID into whichever template the mode selected.
	 */
	static String EFETCH_CRID = "https://cir.nii.ac.jp/crid/$id$.rdf";
	/** SUMMARY */
	String SUMMARY;
	/** EFETCH */
	String EFETCH;
	/** WWWEFETCH */
	String WWWEFETCH;
	/** HELPPAGE */
	static String HELPPAGE = "http://cms.db.example/EDB/guide/CiNiiToEDB.pdf";
	@Override
	public URL getHelpPage() {
		// If HELPPAGE cannot be parsed as a URL, the exception is printed and null is returned.
		try {return new URL(HELPPAGE);} catch ( MalformedURLException ex ) {System.err.println(ex);return null;}
	}
	/** use CRID ? */
	boolean useCRID = false;
	public boolean useCRID() {return useCRID;}
	public String getCiNiiIDName() {return useCRID ? "CRID" : "NAID";}
	public String getCiNiiName() {return useCRID ? "CiNii Research (CRID)" : "CiNii Article (NAID)";}
	/**
	 * RDF/XML ID handler for the selected mode, assigned in the constructor; createRDFXMLId simply
	 * delegates to it.
	 */
	private Logistics.IdHandler idHdr_RDFXML;
	public Logistics.Id createRDFXMLId(String ciniiid) {return idHdr_RDFXML.createId(ciniiid);}
	/**
	 * constructor
	 */
	public CiNii(EDB ec,boolean crid) {
		// The base class receives the plain CRID or NAID ID handler, while the RDF/XML handler is
		// kept separately in idHdr_RDFXML.
		super(ec,crid ? CRID.idHandler : NAID.idHandler);
		useCRID = crid;
		SUMMARY = crid ? SUMMARY_CRID : SUMMARY_NAID;
		WWWEFETCH = crid ? WWWEFETCH_CRID : WWWEFETCH_NAID;
		EFETCH = crid ? EFETCH_CRID : EFETCH_NAID;
		idHdr_RDFXML = useCRID ? jp.ac.ixteria.db.logistics.CiNii.idHandler_API_CRID_RDFXML : jp.ac.ixteria.db.logistics.CiNii.idHandler_API_NAID_RDFXML;
	}
	/**
	 * open the home
	 */
	@Override
	public void openHome() {
		try {
			EdbFile.open(new URL(WWWHOME));
		} catch ( MalformedURLException ex ) {
			edb.trace(ex);
		}
	}
	/**
	 * open a page
	 */
	@Override
	public void openPage(String id) {
		try {
			// Fills the record ID into the summary page template of the current mode; a malformed
			// result is only traced, not thrown.
			EdbFile.open(new URL(SUMMARY.replace("$id$",id)));
		} catch ( MalformedURLException ex ) {
			edb.trace(ex);
		}
	}
	/**
	 * search
	 */
	@Override
	public void search(String term) {
		try {
			// The term is reduced step by step before encoding. It is converted to plain text,
			// hyphens and the listed punctuation become spaces, it is folded to one line and
			// filtered by eliminateFaultWord, and only then is it URL-encoded into $term$.
			term = EdbDoc.textToDMLText(edb, PLAIN.class,term).toString();
			term = term.replaceAll("-"," ").replaceAll("[:・]"," ");
			term = TextUtility.textToOneLine(term);
			term = ExtDBCommon.eliminateFaultWord(term);
			EdbFile.open(new URL(SEARCH.replace("$term$",TextUtility.textURLEncode(term))));
		} catch ( MalformedURLException ex ) {
			edb.trace(ex);
		}
	}
	/**
	 * import URL
	 */
	@Override
	public URL importURL(String id) {
		try {
			// On a malformed URL this traces the exception and returns null, so callers must
			// handle a null result.
			return new URL(EFETCH.replace("$id$",id));
		} catch ( MalformedURLException ex ) {
			edb.trace(ex);
			return null;
		}
	}
	/**
	 * open EFetch
	 */
	public void openEFetch(String id) throws MalformedURLException {
		try {
			// A malformed URL is caught and ignored here, so callers see no exception and nothing
			// is opened.
			EdbFile.open(new URL(WWWEFETCH.replace("$id$",id)));
		} catch ( MalformedURLException e ) {
			// ignored
		}
	}
	/**
	 * Date forms accepted by both addDatumDate overloads: year-month-day, year-month and year
	 * alone. Either '-' or '/' may separate the parts, and each separator is matched on its own,
	 * so the two may be mixed.
	 */
	private Pattern pF3 = Pattern.compile("^(\\d+)[-/](\\d+)[-/](\\d+)$");
	private Pattern pF2 = Pattern.compile("^(\\d+)[-/](\\d+)$");
	private Pattern pF1 = Pattern.compile("^(\\d+)$");
	/**
	 * Zero-padding formatters without digit grouping. nf4 pads the year to at least four digits
	 * and nf2 pads month and day to two, so the three parts concatenate into a fixed yyyymmdd
	 * string.
	 */
	private static NumberFormat nf4 = NumberFormat.getIntegerInstance();
	private static NumberFormat nf2 = NumberFormat.getIntegerInstance();
	static {
		nf4.setMinimumIntegerDigits(4);
		nf4.setGroupingUsed(false);
		nf2.setMinimumIntegerDigits(2);
		nf2.setGroupingUsed(false);
	}
	/**
	 * Uses only the first ja and the first en element. The shared ja/en rule, applied here and in
	 * the other helpers: if en is empty and ja looks English, ja moves to en; identical texts keep
	 * only en; if both are empty, nothing is added. Only en is then parsed as a date, so a date
	 * that exists only as non-English ja text is dropped.
	 */
	private void addDatumDate(EdbArticle article,String cxn,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		String ja = list_ja.size() > 0 ? list_ja.get(0).text() : "";
		String en = list_en.size() > 0 ? list_en.get(0).text() : "";
		if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
			en = ja; ja = "";
		}
		if ( TextUtility.textIsValid(en) && en.equals(ja) ) ja = "";
		if ( !TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja) ) return;
		int year = 0,month = 0,day = 0;
		Matcher m;
		// Worked example: en '2010-4-1' matches pF3, giving 2010, 4 and 1 and the datum
		// '20100401'. '2010/4' matches pF2 and gives '20100400'; '2010' gives '20100000'. Any
		// other form, such as '2010.4', returns without adding a datum.
		if ( (m = pF3.matcher(en)) != null && m.matches() ) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = Integer.parseInt(m.group(3));
		} else if ( (m = pF2.matcher(en)) != null && m.matches() ) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = 0;
		} else if ( (m = pF1.matcher(en)) != null && m.matches() ) {
			year = Integer.parseInt(m.group(1));
			month = 0;
			day = 0;
		} else return;
		String s = nf4.format(year) +
				nf2.format(month) +
				nf2.format(day);
		// The date is stored in the en slot only, as one digit string with zeros for the missing
		// parts.
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,s,null,null);
	}
	/**
	 * Adds one datum from the first ja and first en elements after the shared ja/en rule; further
	 * elements in either list are ignored. A non-empty prefix is put in front of each non-empty
	 * text as 'prefix: text'.
	 */
	private void addDatumSingleString(EdbArticle article,String cxn,String prefix,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		String ja = list_ja.size() > 0 ? list_ja.get(0).text() : "";
		String en = list_en.size() > 0 ? list_en.get(0).text() : "";
		if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
			en = ja; ja = "";
		}
		if ( TextUtility.textIsValid(en) && en.equals(ja) ) ja = "";
		if ( !TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja) ) return;
		if ( TextUtility.textIsValid(prefix) && TextUtility.textIsValid(en) ) en = prefix + ": " + en;
		if ( TextUtility.textIsValid(prefix) && TextUtility.textIsValid(ja) ) ja = prefix + ": " + ja;
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,en,ja,null);
	}
	/**
	 * Consumes both lists pairwise, removing the head of each on every pass, so the i-th ja
	 * element pairs with the i-th en element and the shorter list contributes empty strings. The
	 * caller's lists are emptied as a result. A pair in which both texts are empty ends the whole
	 * method, so no later author is added.
	 */
	private void addDatumAuthor(EdbArticle article,String cxn,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		// Within one call, once an author has been tied to the operator, no later author in the
		// lists is tested against the operator's names.
		boolean nameMatched = false;
		while ( list_ja.size() > 0 || list_en.size() > 0 ) {
			String ja = list_ja.size() > 0 ? list_ja.remove(0).text() : "";
			String en = list_en.size() > 0 ? list_en.remove(0).text() : "";
			if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
				en = ja; ja = "";
			}
			if ( TextUtility.textIsValid(en) && en.equals(ja) ) ja = "";
			if ( !TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja) ) return;
			if ( TextUtility.textIsValid(ja) ) {
				// Commas in the Japanese name become spaces before the text is folded to one line.
				ja = TextUtility.textToOneLine(ja.replaceAll(","," "));
			}
			if ( TextUtility.textIsValid(en) ) {
				en = en.replaceAll(",", " ");
				// In English names, commas become spaces and each space-separated token is
				// rejoined with a period after any single uppercase letter. For example, 'Yamada,
				// T' becomes 'Yamada  T. ' before textToOneLine normalizes it.
				String[] ss = en.split(" ");
				en = "";
				for (int i = 0;i < ss.length;i++) {
					en += ss[i];
					if ( ss[i].length() == 1 && TextUtility.textIsUpper(ss[i]) ) en += ".";
					en += " ";
				}
				en = TextUtility.textToOneLine(en);
			}
			EdbEID eid = EdbEID.NULL; {
				// If the current operator has a valid EID and either name equals the operator's
				// English or Japanese name, ignoring case, the datum is linked to the operator
				// instead of EdbEID.NULL.
				EdbEID op = edb.operator();
				if ( !nameMatched && op.isValid() ) {
					EdbPerson person = edb.getPerson(op);
					if ( person != null && en.equalsIgnoreCase(person.getNameEnglish()) ) {
						eid = op;
						nameMatched = true;
					}
					if ( person != null && ja.equalsIgnoreCase(person.getNameJapanese()) ) {
						eid = op;
						nameMatched = true;
					}
				}
			}
			ExtDBCommon.addDatum(article, cxn, eid, en,ja,null);
		}
	}
	/**
	 * Returns the first en text, or the first ja text when en is empty and ja looks English. A
	 * value that exists only in non-English ja text is not returned.
	 */
	private String getSingleString(List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		String ja = list_ja.size() > 0 ? list_ja.get(0).text() : "";
		String en = list_en.size() > 0 ? list_en.get(0).text() : "";
		if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
			en = ja; ja = "";
		}
		return en;
	}
	/**
	 * Pairs the heads of both lists on each pass, as addDatumAuthor does, but reads attribute an
	 * instead of the text and treats a missing attribute as empty. Underscores in the values
	 * become spaces, and a pair with no value stops the loop.
	 */
	private void addDatumAttribute(EdbArticle article,String cxn,String an,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		while ( list_ja.size() > 0 || list_en.size() > 0 ) {
			String ja = list_ja.size() > 0 ? list_ja.remove(0).attribute(an) : "";
			if ( ja == null ) ja = "";
			String en = list_en.size() > 0 ? list_en.remove(0).attribute(an) : "";
			if ( en == null ) en = "";
			if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
				en = ja; ja = "";
			}
			if ( TextUtility.textIsValid(en) && en.equals(ja) ) ja = "";
			if ( !TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja) ) return;
			if ( TextUtility.textIsValid(en) ) en = en.replaceAll("_"," ");
			if ( TextUtility.textIsValid(ja) ) ja = ja.replaceAll("_"," ");
			ExtDBCommon.addDatum(article, cxn, EdbEID.NULL, en,ja,null);
		}
	}
	/**
	 * Page parts are collected by analyzeArticle while the node names are processed and combined
	 * afterwards in analyzeCiNiiArticleRDFXML. They are instance state and are reset there before
	 * each analysis.
	 */
	private String pageFrom = "",pageTo = "",pageFromTo = "";
	private static final String BASE_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String BASE_DC = "http://garbero.org/dc/elements/1.1/";
	private static final String BASE_FOAF = "http://xmlns.com/foaf/0.1/";
	private static final String BASE_PRISM = "http://prismstandard.org/namespaces/basic/2.0/";
	private static final String BASE_CON = "http://www.w3.org/2000/10/swap/pim/contact#";
	/**
	 * Element and attribute names are compared as literal strings that include their prefix, such
	 * as 'dc:title'.
	 */
	private static final String AN_resource = "rdf:resource";
	private static final String AN_title = "dc:title";
	private static final String EN_isPrimaryTopicOf = "foaf:isPrimaryTopicOf";
	private static final String EN_title = "dc:title";
	private static final String EN_creator = "dc:creator";
	private static final String EN_publisher = "dc:publisher";
	private static final String EN_publicationName = "prism:publicationName";
	private static final String EN_issn = "prism:issn";
	private static final String EN_volume = "prism:volume";
	private static final String EN_number = "prism:number";
	private static final String EN_startingPage = "prism:startingPage";
	private static final String EN_endingPage = "prism:endingPage";
	private static final String EN_pageRange = "prism:pageRange";
	private static final String EN_publicationDate = "prism:publicationDate";
	private static final String EN_description = "dc:description";
	private static final String EN_topic = "foaf:topic";
	private static final String EN_date = "dc:date";
	private static final String EN_doi = "prism:doi";
	private static final String EN_seeAlso = "rdfs:seeAlso";
	/**
	 * These prefixes, in http and https form, are stripped from rdfs:seeAlso resources when a DOI
	 * is recovered from them.
	 */
	private static final String RES_DOI_prefix = "http://dx.doi.org/";
	private static final String RES_DOI_prefix2 = "https://dx.doi.org/";
	/**
	 * analyze the ja/en elements
	 * @param article
	 * @param name
	 * @param list_ja
	 * @param list_en
	 */
	private void analyzeArticle(EdbArticle article,String name,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		// Dispatches one element name to its handler. Most names become a datum at once, page
		// parts are only stored in the page fields, and an ISSN is held in issn until the end. The
		// ISSN is then linked to the first @.magazine datum if one exists, which is why
		// EN_publicationName precedes EN_issn in the caller's order; otherwise it becomes an
		// 'ISSN: ...' note.
		String issn = null;
		if ( name.equals(EN_creator) ) {
			addDatumAuthor(article,"@.author",list_ja,list_en);
		} else if ( name.equals(EN_title) ) {
			addDatumSingleString(article,"@.title",null,list_ja,list_en);
		} else if ( name.equals(EN_publisher) ) {
			addDatumSingleString(article,"@.publisher",null,list_ja,list_en);
		} else if ( name.equals(EN_publicationName) ) {
			addDatumSingleString(article,"@.magazine",null,list_ja,list_en);
		} else if ( name.equals(EN_volume) ) {
			addDatumSingleString(article,"@.volume",null,list_ja,list_en);
		} else if ( name.equals(EN_number) ) {
			addDatumSingleString(article,"@.number",null,list_ja,list_en);
		} else if ( name.equals(EN_issn) ) {
			issn = getSingleString(list_ja,list_en);
			// An ISSN text that fails the format check is kept as a note rather than dropped, and
			// issn is cleared so it is not attached below.
			if ( !TextUtility.textIsISSN(issn) ) {
				addDatumSingleString(article,"@.note",null,list_ja,list_en);
				issn = null;
			}
		} else if ( name.equals(EN_description) ) {
			addDatumSingleString(article,"@.summary",null,list_ja,list_en);
		} else if ( name.equals(EN_isPrimaryTopicOf) ) {
			// The resource URL comes from the first ja element, or from the first en element when
			// the ja list is empty.
			XMLUtility.XMLElement node = null;
			if ( list_ja.size() > 0 ) node = list_ja.get(0);
			if ( node == null && list_en.size() > 0 ) node = list_en.get(0);
			if ( node != null ) {
				String url = node.attribute(AN_resource);
				if ( TextUtility.textIsValid(url) ) {
					url = url.replaceAll(".rdf$","/");
					ExtDBCommon.addDatum(article, "@.url", EdbEID.NULL, url, null, null);
				}
			}
		} else if ( name.equals(EN_publicationDate) ) {
			addDatumDate(article,"@.date",list_ja,list_en);
		} else if ( name.equals(EN_date) ) {
			// dc:date is not used
		} else if ( name.equals(EN_doi) ) {
			String doi = getSingleString(list_ja,list_en);
			if ( TextUtility.textIsValid(doi) ) ExtDBCommon.addDatum(article,"@.doi",EdbEID.NULL,doi,null,null);
		} else if ( name.equals(EN_topic) ) {
			// Keywords come from the dc:title attribute of each foaf:topic element, not from the
			// element text.
			addDatumAttribute(article,"@.keyword",AN_title,list_ja,list_en);
		} else if ( name.equals(EN_startingPage) ) {
			pageFrom = getSingleString(list_ja,list_en);
		} else if ( name.equals(EN_endingPage) ) {
			pageTo = getSingleString(list_ja,list_en);
		} else if ( name.equals(EN_pageRange) ) {
			pageFromTo = getSingleString(list_ja,list_en);
		} else {
			// Any other name is kept as a note 'name: text', with ja texts in the ja slot and en
			// texts in the en slot.
			for (XMLUtility.XMLElement node : list_ja) {
				ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,null,name + ": " + node.text(),null);
			}
			for (XMLUtility.XMLElement node : list_en) {
				ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,name + ": " + node.text(),null,null);
			}
		}
		if ( TextUtility.textIsValid(issn) ) {
			// textBeISSN normalizes the value before it is stored.
			issn = TextUtility.textBeISSN(issn);
			EdbDatum datum = EdbTC.getFirstDatum(article.seek("@.magazine"));
			if ( datum != null ) {
				ExtDBCommon.addDatum(article,datum,"@.issn",EdbEID.NULL,issn,null,null);
			} else {
				ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"ISSN: "+issn,null,null);
			}
		}
	}
	/**
	 * Reads the older CiNii Article layout, in which parent_ja and parent_en are two
	 * rdf:Description elements for the same record. The first pass only traces child names that
	 * are neither analyzed nor listed as ignored, and adds nothing. Each name in nodenames is then
	 * looked up in both parents and handed to analyzeArticle in array order. After that, the page
	 * and the DOI fallback are built from what that pass left behind.
	 */
	private void analyzeCiNiiArticleRDFXML(EdbArticle article,XMLUtility.XMLElement parent_ja,XMLUtility.XMLElement parent_en) {
		// The order matters. analyzeArticle attaches the ISSN to an existing @.magazine datum, so
		// EN_publicationName must come before EN_issn, and every page element must be read before
		// the page is assembled below.
		final String nodenames[] = {
			EN_isPrimaryTopicOf,
			EN_title,
			EN_creator,
			EN_publisher,
			EN_publicationName,
			EN_issn,
			EN_volume,
			EN_number,
			EN_startingPage,
			EN_endingPage,
			EN_pageRange,
			EN_publicationDate,
			EN_description,
			EN_topic,
			EN_date,
			EN_doi
		};
		final String ignorenodenames[] = {
				"cinii:naid",
				"cinii:ncid",
				"cinii:ndljpi",
				"dc:language",
				"dc:source",
				"cinii:fulltext",
				"cinii:references",
				"cinii:citedBy",
				"dcterms:isPartOf",
				EN_seeAlso,
				"rdf:type"
		};
		for (XMLUtility.XMLElement p : new XMLUtility.XMLElement[]{parent_ja,parent_en}) {
			for (XMLUtility.XMLElement node : p) {
				String name = node.name();
				if ( name == null ) continue;
				boolean match = false;
				for (String n : nodenames) {
					if ( n.equals(name) ) {match = true;break;}
				}
				for (String n : ignorenodenames) {
					if ( n.equals(name) ) {match = true;break;}
				}
				if ( !match ) edb.trace(name + " is not analyzed !");
			}
		}
		// Clears page parts left by an earlier import on this instance; without this, a record
		// that lacks page elements would inherit the previous record's pages.
		pageFromTo = "";pageTo = "";pageFrom = "";
		for (String n : nodenames) {
			List<XMLUtility.XMLElement> list_ja = parent_ja.children(n);
			List<XMLUtility.XMLElement> list_en = parent_en.children(n);
			analyzeArticle(article,n,list_ja,list_en);
		}
		// pageRange wins over the starting and ending page. '12-34' has no space, so its first '-'
		// becomes a space, giving '12 34'; '12' gives '12 12'; a range that already contains a
		// space is kept as is. Without a range, a startingPage of '5' and no endingPage gives '5
		// 5'.
		String page = ""; {
			if ( TextUtility.textIsValid(pageFromTo) ) {
				if ( pageFromTo.indexOf(" ") >= 0 ) {
					page = pageFromTo;
				} else if ( pageFromTo.indexOf("-") >= 0 ) {
					page = pageFromTo.replaceFirst("-"," ");
				} else {
					page = pageFromTo + " " + pageFromTo;
				}
			} else if ( TextUtility.textIsValid(pageFrom) ) {
				page = TextUtility.textToOneWord(pageFrom);
				if ( TextUtility.textIsValid(pageTo) ) {
					page += " " + TextUtility.textToOneWord(pageTo);
				} else {
					page += " " + page;
				}
			}
		}
		if ( TextUtility.textIsValid(page) ) ExtDBCommon.addDatum(article,"@.page",EdbEID.NULL,page,null,null);
		String doi = article.getDOI();
		if ( !TextUtility.textIsValid(doi) ) {
			for (XMLUtility.XMLElement p : new XMLUtility.XMLElement[]{parent_ja,parent_en}) {
				for (XMLUtility.XMLElement node : p) {
					String name = node.name();
					if ( name == null ) continue;
					if ( !EN_seeAlso.equals(name) ) continue;
					String res = node.attribute(AN_resource);
					if ( TextUtility.textIsValid(res) && res.startsWith(RES_DOI_prefix) ) {
						doi = res.substring(RES_DOI_prefix.length());
						if ( doi.startsWith("info:doi/") ) {
							doi = doi.substring("info:doi/".length());
						}
						break;
					}
					if ( TextUtility.textIsValid(res) && res.startsWith(RES_DOI_prefix2) ) {
						doi = res.substring(RES_DOI_prefix2.length());
						if ( doi.startsWith("info:doi/") ) {
							doi = doi.substring("info:doi/".length());
						}
						break;
					}
				}
				if ( TextUtility.textIsValid(doi) && TextUtility.textIsDOI(doi) ) break;
			}
			if ( TextUtility.textIsValid(doi) && TextUtility.textIsDOI(doi) ) {
				ExtDBCommon.addDatum(article, "@.doi", EdbEID.NULL, doi, null, null);
			}
		}
	}
	/**
	 * Single-author form of addDatumAuthor for the CRID layout. It takes texts instead of lists
	 * and passes pr, the ja-Kana reading, as the last argument of addDatum. Empty or invalid
	 * inputs become empty strings first, so the name comparisons below never see null.
	 */
	private void addDatumResearchAuthor(EdbArticle article,String cxn,String ja,String en,String pr) {
		// Unlike in addDatumAuthor, each call checks the operator afresh, because this flag does
		// not outlive one author.
		boolean nameMatched = false;
		ja = TextUtility.textIsValid(ja) ? ja : "";
		en = TextUtility.textIsValid(en) ? en : "";
		if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
			en = ja; ja = "";
		}
		if ( TextUtility.textIsValid(en) && en.equals(ja) ) ja = "";
		if ( !TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja) ) return;
		if ( TextUtility.textIsValid(ja) ) {
			ja = TextUtility.textToOneLine(ja.replaceAll(","," "));
		}
		if ( TextUtility.textIsValid(en) ) {
			en = en.replaceAll(",", " ");
			String[] ss = en.split(" ");
			en = "";
			for (int i = 0;i < ss.length;i++) {
				en += ss[i];
				if ( ss[i].length() == 1 && TextUtility.textIsUpper(ss[i]) ) en += ".";
				en += " ";
			}
			en = TextUtility.textToOneLine(en);
		}
		EdbEID eid = EdbEID.NULL; {
			EdbEID op = edb.operator();
			if ( !nameMatched && op.isValid() ) {
				EdbPerson person = edb.getPerson(op);
				if ( person != null && en.equalsIgnoreCase(person.getNameEnglish()) ) {
					eid = op;
					nameMatched = true;
				}
				if ( person != null && ja.equalsIgnoreCase(person.getNameJapanese()) ) {
					eid = op;
					nameMatched = true;
				}
			}
		}
		ExtDBCommon.addDatum(article, cxn, eid, en,ja,pr);
	}
	/**
	 * Keeps the first valid text it sees. Once a text is held, further calls return true without
	 * delegating to the parent class, so later nodes do not replace it.
	 */
	public static class XMLFirstTextRetriever extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> {
		@Override
		public boolean retrieve(XMLUtility.XMLNode node,XMLUtility.XMLRetrCtxt ctx) {
			String text = getText();
			if ( !TextUtility.textIsValid(text) ) {
				return super.retrieve(node, ctx);
			}
			return true;
		}
	}
	/**
	 * Captures an identifier's text and its rdf:datatype. getKey returns the datatype, so an
	 * XMLMapRetriever indexes these identifiers by type. postProcess warns through the context
	 * about datatypes missing from s_known_identifier_datatypes but does not discard them.
	 */
	public static class PublicationIdentifier extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<String,XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> datatype = new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public PublicationIdentifier() {
			addAttributeRetriever("rdf:datatype",datatype);
			setTextRetriever(new XMLFirstTextRetriever());
		}
		@Override
		public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
			if ( !datatype.hasValidText() ) return;
			String type = datatype.getText();
			if ( s_known_identifier_datatypes.contains(type) ) return;
			ctxt.printWarning("Unknown datatype: " + type);
		}
		@Override
		public String getKey(XMLUtility.XMLRetrCtxt ctx) {
			return datatype.getText();
		}
	}
	/**
	 * Captures an element's first text, keyed by its xml:lang attribute.
	 */
	public static class LangTextRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<String,XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> lang = new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public LangTextRetriever() {
			addAttributeRetriever("xml:lang",lang);
			setTextRetriever(new XMLFirstTextRetriever());
		}
		@Override
		public String getKey(XMLUtility.XMLRetrCtxt ctx) {
			return lang.getText();
		}
	}
	/**
	 * Groups same-named elements by language. getText returns the text for the first of the given
	 * keys that is present, in argument order, or '' if none is; getText("ja", null) therefore
	 * prefers 'ja' and falls back to the null key.
	 */
	public static class MultilingualRetriever extends XMLUtility.XMLMapRetriever<String,LangTextRetriever,XMLUtility.XMLRetrCtxt> {
		public MultilingualRetriever() {super(LangTextRetriever::new);}
		public String getText(String... langs) {
			for (String lang : langs) {
				if ( containsKey(lang) ) return get(lang).getText();
			}
			return "";
		}
	}
	/**
	 * Only foaf:name is captured, as multilingual text. The other registered names have no
	 * retriever attached, so their values are not kept.
	 */
	public static class ResearcherRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		MultilingualRetriever name = new MultilingualRetriever();
		public ResearcherRetriever() {
			addAttributeRetriever("rdf:about", null);
			addNodeRetriever("foaf:name", name);
			addNodeRetriever("personIdentifier", null);
			addNodeRetriever("jpcoar:affiliationName", null);
		}
	}
	/**
	 * Identifier datatypes that PublicationIdentifier and IdentifierRetriever accept without a
	 * warning.
	 */
	private static HashSet<String> s_known_identifier_datatypes;
	static {
		s_known_identifier_datatypes = new HashSet<String>(Arrays.asList(
			"https://cir.nii.ac.jp/schema/1.0/BIBCODE",
			"https://cir.nii.ac.jp/schema/1.0/CODEN",
			"https://cir.nii.ac.jp/schema/1.0/COI",
			"https://cir.nii.ac.jp/schema/1.0/DOI",
			"https://cir.nii.ac.jp/schema/1.0/DOI_AS_WRITTEN",
			"https://cir.nii.ac.jp/schema/1.0/EISSN",
			"https://cir.nii.ac.jp/schema/1.0/HDL",
			"https://cir.nii.ac.jp/schema/1.0/ISSN",
			"https://cir.nii.ac.jp/schema/1.0/ISBN",
			"https://cir.nii.ac.jp/schema/1.0/KAKEN",
			"https://cir.nii.ac.jp/schema/1.0/JGN",
			"https://cir.nii.ac.jp/schema/1.0/LISSN",
			"https://cir.nii.ac.jp/schema/1.0/MRID",
			"https://cir.nii.ac.jp/schema/1.0/NAID",
			"https://cir.nii.ac.jp/schema/1.0/NCID",
			"https://cir.nii.ac.jp/schema/1.0/NDL_BIB_ID",
			"https://cir.nii.ac.jp/schema/1.0/PISSN",
			"https://cir.nii.ac.jp/schema/1.0/PMID",
			"https://cir.nii.ac.jp/schema/1.0/URI"
		));
	}
	/**
	 * abstractLicenseFlag values accepted without a warning; 'disallow' also suppresses the
	 * summary in analyzeCiNiiResearchRDFXML.
	 */
	private static HashSet<String> s_known_licenseFlags;
	static {
		s_known_licenseFlags = new HashSet<String>(Arrays.asList(
			"allow",
			"disallow"
		));
	}
	/**
	 * Collects the abstract: every type text in a list, the multilingual notation and the license
	 * flag. postProcess warns when the flag is outside s_known_licenseFlags.
	 */
	public static class DescriptionRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLListRetriever<XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>,XMLUtility.XMLRetrCtxt> types = new XMLUtility.XMLListRetriever<>(XMLUtility.XMLTextRetriever::new);
		MultilingualRetriever notation = new MultilingualRetriever();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> abstractLicenseFlag = new XMLUtility.XMLTextRetriever<>();
		public DescriptionRetriever() {
			addAttributeRetriever("rdf:parseType",null);
			addNodeRetriever("type",types);
			addNodeRetriever("notation",notation);
			addNodeRetriever("abstractLicenseFlag",abstractLicenseFlag);
		}
		@Override
		public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
			if ( !abstractLicenseFlag.hasValidText() ) return;
			String flag = abstractLicenseFlag.getText();
			if ( s_known_licenseFlags.contains(flag) ) return;
			ctxt.printWarning("Unknown license flag: " + flag);
		}
	}
	/**
	 * Reads a topic's label from its dc:title attribute; the rdf:resource attribute is registered
	 * but not kept.
	 */
	public static class TopicRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> title = new XMLUtility.XMLTextRetriever<>();
		public TopicRetriever() {
			addAttributeRetriever("rdf:resource",null);
			addAttributeRetriever("dc:title",title);
		}
	}
	/**
	 * Keeps the rdf:about attribute of an rdf:Description as the URL.
	 */
	public static class URLRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> url = new XMLUtility.XMLTextRetriever<>();
		public URLRetriever() {
			addAttributeRetriever("rdf:about",url);
		}
	}
	/**
	 * Same text capture and datatype warning as PublicationIdentifier, but without a key, so it is
	 * collected in lists rather than maps.
	 */
	public static class IdentifierRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> datatype = new XMLUtility.XMLTextRetriever<>();
		public IdentifierRetriever() {
			addAttributeRetriever("rdf:datatype",datatype);
			setTextRetriever(new XMLFirstTextRetriever());
		}
		@Override
		public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
			if ( !datatype.hasValidText() ) return;
			String type = datatype.getText();
			if ( s_known_identifier_datatypes.contains(type) ) return;
			ctxt.printWarning("Unknown datatype: " + type);
		}
	}
	/**
	 * Collects a project's identifiers and its multilingual notation; rdf:about is registered but
	 * not kept.
	 */
	public static class ProjectRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> type = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLListRetriever<IdentifierRetriever,XMLUtility.XMLRetrCtxt> identifiers = new XMLUtility.XMLListRetriever<>(IdentifierRetriever::new);
		MultilingualRetriever notation = new MultilingualRetriever();
		public ProjectRetriever() {
			addAttributeRetriever("rdf:about",null);
			addNodeRetriever("projectIdentifier",identifiers);
			addNodeRetriever("notation",notation);
		}
	}
	/**
	 * String form of the list overload. Invalid inputs become '' first, and then the same ja/en
	 * rule and prefixing apply. Callers with a single untagged value pass it as ja with a null en,
	 * so it lands in en only when textIsEnglish accepts it.
	 */
	private void addDatumSingleString(EdbArticle article,String cxn,String prefix,String ja,String en) {
		ja = TextUtility.textIsValid(ja) ? ja : "";
		en = TextUtility.textIsValid(en) ? en : "";
		if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
			en = ja; ja = "";
		}
		if ( TextUtility.textIsValid(en) && en.equals(ja) ) ja = "";
		if ( !TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja) ) return;
		if ( TextUtility.textIsValid(prefix) && TextUtility.textIsValid(en) ) en = prefix + ": " + en;
		if ( TextUtility.textIsValid(prefix) && TextUtility.textIsValid(ja) ) ja = prefix + ": " + ja;
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,en,ja,null);
	}
	/**
	 * Same parsing as the list overload. Callers pass the date as ja with a null en, so it reaches
	 * the patterns only after the swap moves it to en, which requires textIsEnglish to accept it;
	 * otherwise en stays '' and nothing is added.
	 */
	private void addDatumDate(EdbArticle article,String cxn,String ja,String en) {
		ja = TextUtility.textIsValid(ja) ? ja : "";
		en = TextUtility.textIsValid(en) ? en : "";
		if ( !TextUtility.textIsValid(en) && TextUtility.textIsValid(ja) && TextUtility.textIsEnglish(ja) ) {
			en = ja; ja = "";
		}
		if ( TextUtility.textIsValid(en) && en.equals(ja) ) ja = "";
		if ( !TextUtility.textIsValid(en) && !TextUtility.textIsValid(ja) ) return;
		int year = 0,month = 0,day = 0;
		Matcher m;
		if ( (m = pF3.matcher(en)) != null && m.matches() ) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = Integer.parseInt(m.group(3));
		} else if ( (m = pF2.matcher(en)) != null && m.matches() ) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = 0;
		} else if ( (m = pF1.matcher(en)) != null && m.matches() ) {
			year = Integer.parseInt(m.group(1));
			month = 0;
			day = 0;
		} else return;
		String s = nf4.format(year) +
				nf2.format(month) +
				nf2.format(day);
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,s,null,null);
	}
	/**
	 * Reads the CiNii Research layout. Each local retriever receives one part of the record during
	 * a single retrieve call on a tree built to mirror the expected element nesting. Datums are
	 * added from the retrievers' contents only after that call, and warnings go to ctxt.
	 */
	private void analyzeCiNiiResearchRDFXML(EdbArticle article,XMLUtility.XMLElement parent,XMLUtility.XMLRetrCtxt ctxt) {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> about = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLListRetriever<IdentifierRetriever,XMLUtility.XMLRetrCtxt> productIdentifiers = new XMLUtility.XMLListRetriever<>(IdentifierRetriever::new);
		XMLUtility.XMLListRetriever<ResearcherRetriever,XMLUtility.XMLRetrCtxt> researchers = new XMLUtility.XMLListRetriever<>(ResearcherRetriever::new);
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> resourceType = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> invited = new XMLUtility.XMLTextRetriever<>();
		MultilingualRetriever title = new MultilingualRetriever();
		MultilingualRetriever publicationName = new MultilingualRetriever();
		MultilingualRetriever publisher = new MultilingualRetriever();
		DescriptionRetriever description = new DescriptionRetriever();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> language = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> reviewd = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLListRetriever<TopicRetriever,XMLUtility.XMLRetrCtxt> topics = new XMLUtility.XMLListRetriever<>(TopicRetriever::new);
		XMLUtility.XMLListRetriever<URLRetriever,XMLUtility.XMLRetrCtxt> urls = new XMLUtility.XMLListRetriever<>(URLRetriever::new);
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> publicationDate = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> date = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> volume = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> number = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> startingPage = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> endingPage = new XMLUtility.XMLTextRetriever<>();
		XMLUtility.XMLMapRetriever<String,PublicationIdentifier,XMLUtility.XMLRetrCtxt> publicationIdentifier = new XMLUtility.XMLMapRetriever<>(PublicationIdentifier::new);
		XMLUtility.XMLListRetriever<ProjectRetriever,XMLUtility.XMLRetrCtxt> projects = new XMLUtility.XMLListRetriever<>(ProjectRetriever::new);
		// Names mapped to null are registered with no retriever, so their content is not
		// collected. dc:publisher and prism:publicationDate appear under both publication and
		// dcterms:publisher and feed the same retrievers, so either location supplies them.
		new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().
		addAttributeRetriever("rdf:about",about).
		addNodeRetriever("productIdentifier",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().
				addAttributeRetriever("rdf:parseType",null).
				addNodeRetriever("identifier", productIdentifiers).
				addNodeRetriever("extra", null)).
		addNodeRetriever("creator", new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().
				addNodeRetriever("Researcher",researchers)).
		addNodeRetriever("datacite:version",null).
		addNodeRetriever("resourceType",resourceType).
		addNodeRetriever("dc:title",title).
		addNodeRetriever("dc:alternative", null).
		addNodeRetriever("dcterms:alternative", null).
		addNodeRetriever("description",description).
		addNodeRetriever("foaf:topic",topics).
		addNodeRetriever("dc:creator", null).
		addNodeRetriever("dc:language",language).
		addNodeRetriever("dcterms:extent", null).
		addNodeRetriever("dc:date",date).
		addNodeRetriever("reviewed",reviewd).
		addNodeRetriever("url",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().
				addNodeRetriever("rdf:Description", urls)).
		addNodeRetriever("publication",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().
				addAttributeRetriever("rdf:parseType", null).
				addNodeRetriever("prism:publicationName",publicationName).
				addNodeRetriever("dc:publisher",publisher).
				addNodeRetriever("prism:publicationDate",publicationDate).
				addNodeRetriever("prism:volume",volume).
				addNodeRetriever("prism:number",number).
				addNodeRetriever("prism:startingPage",startingPage).
				addNodeRetriever("prism:endingPage",endingPage).
				addNodeRetriever("publicationIdentifier",publicationIdentifier).
				addNodeRetriever("jointInternationalResearch", null)).
		addNodeRetriever("publicationCountryCode", null).
		addNodeRetriever("dcterms:publisher", new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().
				addAttributeRetriever("rdf:parseType", null).
				addNodeRetriever("dc:publisher", publisher).
				addNodeRetriever("publicationPlace", null).
				addNodeRetriever("prism:publicationDate", publicationDate)).
		addNodeRetriever("project",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().
				addNodeRetriever("Project", projects)).
		addNodeRetriever("createdAt", null).
		addNodeRetriever("modifiedAt", null).
		addNodeRetriever("dc:rights", null).
		addNodeRetriever("dcterms:accessRights", null).
		addNodeRetriever("invited", invited).
		addNodeRetriever("dc:subject", null).
		addNodeRetriever("cinii:size", null).
		addNodeRetriever("cinii:note", null).
		addNodeRetriever("dcterms:medium", null).
		addNodeRetriever("dcterms:subject", null).
		addNodeRetriever("jpcoar:conferenceName", null).
		addNodeRetriever("relatedProduct", null).
		addNodeRetriever("dataSourceIdentifier", null).
		retrieve(parent, ctxt);

		// Each listed resourceType string maps to a fixed kind EID; any other value only produces
		// a warning and no kind datum.
		if ( resourceType.hasValidText() ) {
			EdbEID kind = EdbEID.NULL;
			String type = resourceType.getText();
			switch ( type ) {
			case "\u5b66\u8853\u96d1\u8a8c\u8ad6\u6587(journal article)": kind = new EdbEID(10443);break;
			case "\u7d00\u8981\u8ad6\u6587(departmental bulletin paper)": kind = new EdbEID(60752);break;
			case "\u4f1a\u8b70\u767a\u8868\u8cc7\u6599(conference paper)": kind = new EdbEID(20015);break;
			case "\u8a18\u4e8b(article)": kind = new EdbEID(60753);break;
			case "\u56f3\u66f8(book)": kind = new EdbEID(10442);break;
			default: ctxt.printWarning("Unknown resourceType: " + type);break;
			}
			if ( kind.isValid() ) ExtDBCommon.addDatum(article, "@.kind", kind, null, null, null);
		}
		// 'true' adds a fixed invitation EID, 'false' adds nothing, and any other value produces a
		// warning.
		if ( invited.hasValidText() ) {
			EdbEID kind = EdbEID.NULL;
			String type = invited.getText();
			switch ( type ) {
			case "true": kind = new EdbEID(60022);break;
			case "false": break;
			default: ctxt.printWarning("Unknown invitation: " + type);break;
			}
			if ( kind.isValid() ) ExtDBCommon.addDatum(article, "@.invitation", kind, null, null, null);
		}
		for (ResearcherRetriever rr : researchers) {
			// Each researcher becomes one author datum: the Japanese name from 'ja' or the
			// untagged text, the English name from 'en', and the reading from 'ja-Kana'.
			addDatumResearchAuthor(article, "@.author", rr.name.getText("ja",null), rr.name.getText("en"), rr.name.getText("ja-Kana"));
		}
		addDatumSingleString(article,"@.title",null,title.getText("ja",null),title.getText("en"));
		// The summary is skipped only when the license flag is present and equals 'disallow'; a
		// missing flag allows it.
		if ( !description.abstractLicenseFlag.hasValidText() || !"disallow".equals(description.abstractLicenseFlag.getText()) ) {
			addDatumSingleString(article,"@.summary",null,description.notation.getText("ja",null),description.notation.getText("en"));
		}
		{
			// Duplicate topic labels are skipped, so each keyword is added once per import.
			HashSet<String> s_words = new HashSet<>();
			for (TopicRetriever topic : topics) {
				String word = topic.title != null && topic.title.hasValidText() ? topic.title.getText() : null;
				if ( s_words.contains(word) ) continue;
				addDatumSingleString(article,"@.keyword",null,word,null);
				s_words.add(word);
			}
		}
		{
			// Only 'ja' and 'en' are mapped to MARC codes for the language lookup; any other
			// language value adds no datum.
			if ( language.hasValidText() ) {
				String marc = null;
				switch ( language.getText() ) {
				case "ja": marc = "jpn";break;
				case "en": marc = "eng";break;
				}
				if ( TextUtility.textIsValid(marc) ) {
					EdbEID eid = EdbLanguage.lookupByMARC(edb, marc);
					ExtDBCommon.addDatum(article, "@.language", eid, null, null, null);
				}
			}
		}
		// only the first URL is used
		for (URLRetriever u : urls) {
			// A URL entry without a valid rdf:about yields null, which the helper drops.
			String url = u.url != null && u.url.hasValidText() ? u.url.getText() : null;
			addDatumSingleString(article,"@.url",null,url,null);
			break;
		}
		addDatumSingleString(article,"@.publisher",null,publisher.getText("ja",null),publisher.getText("en"));
		addDatumSingleString(article,"@.magazine",null,publicationName.getText("ja",null),publicationName.getText("en"));
		// Volume and number are single untagged values and are passed as ja.
		if ( volume.hasValidText() ) addDatumSingleString(article,"@.volume",null,volume.getText(),null);
		if ( number.hasValidText() ) addDatumSingleString(article,"@.number",null,number.getText(),null);
		{
			// Same page rule as the article layout without a range: '5' with no ending page gives
			// '5 5'.
			String page = "";
			if ( startingPage.hasValidText() ) {
				page = TextUtility.textToOneWord(startingPage.getText());
				if ( endingPage.hasValidText() ) {
					page += " " + TextUtility.textToOneWord(endingPage.getText());
				} else {
					page += " " + page;
				}
			}
			if ( TextUtility.textIsValid(page) ) ExtDBCommon.addDatum(article,"@.page",EdbEID.NULL,page,null,null);
		}
		// prism:publicationDate takes precedence; dc:date is used only when no publication date
		// was found.
		if ( publicationDate.hasValidText() ) {
			addDatumDate(article,"@.date",publicationDate.getText(),null);
		} else if ( date.hasValidText() ) {
			addDatumDate(article,"@.date",date.getText(),null);
		}
		{
			// Tries ISSN, then PISSN, then EISSN, normalizing each value and stopping at the first
			// one that passes textIsISSN; an absent type leaves the previous value in issn. The
			// result is linked to the @.magazine datum added above, or stored as a note if there
			// is none.
			String issn = null;
			for (String type : new String[]{
					"https://cir.nii.ac.jp/schema/1.0/ISSN",
					"https://cir.nii.ac.jp/schema/1.0/PISSN",
					"https://cir.nii.ac.jp/schema/1.0/EISSN"}) {
				if ( publicationIdentifier.containsKey(type) ) issn = publicationIdentifier.get(type).getText();
				if ( TextUtility.textIsValid(issn) ) issn = TextUtility.textBeISSN(issn);
				if ( TextUtility.textIsISSN(issn) ) break;
			}
			if ( TextUtility.textIsValid(issn) ) {
				issn = TextUtility.textBeISSN(issn);
				EdbDatum datum = EdbTC.getFirstDatum(article.seek("@.magazine"));
				if ( datum != null ) {
					ExtDBCommon.addDatum(article,datum,"@.issn",EdbEID.NULL,issn,null,null);
				} else {
					ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"ISSN: "+issn,null,null);
				}
			}
		}
		// Only the first product identifier with the DOI datatype is considered; the loop ends
		// after it even if its text is not a valid DOI.
		for (IdentifierRetriever pi : productIdentifiers) {
			String type = pi.datatype.getText();
			if ( !"https://cir.nii.ac.jp/schema/1.0/DOI".equals(type) ) continue;
			String doi = pi.getText();
			if ( TextUtility.textIsValid(doi) && TextUtility.textIsDOI(doi) ) {
				ExtDBCommon.addDatum(article, "@.doi", EdbEID.NULL, doi, null, null);
			}
			break;
		}
		if ( about.hasValidText() ) {
			String crid = about.getText();
			if ( crid.startsWith("https://cir.nii.ac.jp/crid/") ) crid = crid.substring("https://cir.nii.ac.jp/crid/".length());
			if ( crid.endsWith(".rdf") ) crid = crid.substring(0, crid.length() - ".rdf".length());
			if ( TextUtility.textIsValid(crid) ) ExtDBCommon.addDatum(article, "@.crid", EdbEID.NULL, crid, null, null);
		}
	}
	private static final String RES_rdf = "rdf";
	private static final String RES_rdf_RDF = RES_rdf + ":RDF";
	/**
	 * get CiNii RDF/XML description
	 * @param root
	 * @param desire
	 * @return list
	 */
	private List<XMLUtility.XMLElement> getCiNiiRDFXMLDescription(XMLUtility.XMLElement root,String desire) {
		// Returns null when the root is not rdf:RDF, which importArticle treats as a layout that
		// did not match.
		if ( !root.name().equals(RES_rdf_RDF) ) return null;
		return root.children(desire);
	}
	/**
	 * articleをCRIDで探す
	 */
	public EdbEID lookupByCRID(String id) {
		// Returns the first valid EID of an article whose @.crid equals id, or EdbEID.NULL when
		// none matches. The id is inserted into the query text as it is.
		for (EdbEID eid : edb.egLook("article.{@.crid=\"" + id + "\"}").idList()) {
			if ( eid.isValid() ) return eid;
		}
		return EdbEID.NULL;
	}
	/**
	 * articleをNAIDで探す
	 */
	public EdbEID lookupByNAID(String id) {
		// Same lookup as lookupByCRID, but on the @.naid field.
		for (EdbEID eid : edb.egLook("article.{@.naid=\"" + id + "\"}").idList()) {
			if ( eid.isValid() ) return eid;
		}
		return EdbEID.NULL;
	}
	/**
	 * get a tuple by an ID
	 * @param id
	 * @return an article
	 */
	@Override
	public EdbTuple createTuple(String id) {
		// Delegates to createArticle, so an existing article is returned before anything is
		// fetched.
		return createArticle(id);
	}
	/**
	 * articleを作成する -- 既存のものがあればそれを，なければCiNiiから取り込む
	 */
	public EdbArticle createArticle(String id) {
		// Looks up by the ID kind of the current mode. An EID that resolves to a tuple which is
		// not an article falls through to a fresh import.
		EdbEID eid = useCRID ? lookupByCRID(id) : lookupByNAID(id);
		if ( eid.isValid() ) {
			EdbTuple tuple = edb.getTuple(eid);
			if ( tuple != null && tuple instanceof EdbArticle ) {
				return (EdbArticle)tuple;
			}
		}
		return importArticle(id);
	}
	/** the SSL handler */
	private static ExtDBSSLHandler cinii_sslHandler = null;
	/** the DTD cache */
	private static DTDCache cinii_dtdHandler = null;
	/**
	 * create SSL handler if necessary
	 */
	private static void createSSLHandler() {
		// Lazily creates the shared SSL handler from the CiNii root certificates, then the DTD
		// cache on top of its socket factory. If creation throws, the exception is printed and the
		// handler stays null, so the next call tries again. The DTD cache is created only once a
		// handler exists.
		if ( cinii_sslHandler == null ) {
			try {
				cinii_sslHandler = new ExtDBSSLHandler(jp.ac.ixteria.db.logistics.CiNii.getRootCertificates(), null);
			} catch ( Exception ex ) {
				System.err.println(ex);
			}
			if ( cinii_sslHandler != null && cinii_dtdHandler == null ) {
				cinii_dtdHandler = new DTDCache(cinii_sslHandler.getSSLSocketFactory());
			}
		}
	}
	/**
	 * XML => tuple
	 * @param id ID
	 * @param root the root
	 * @param wr print writer
	 * @return a tuple
	 */
	private EdbArticle importArticle(String id,XMLUtility.XMLElement root,PrintWriter wr) {
		// Tries three layouts in order. An rdf:RDF root with at least three rdf:Description
		// children is the article layout: the first two are read as ja and en, and the id is
		// stored as @.naid. Otherwise the first Article child, and failing that the first Book
		// child, is read by the research analyzer; in CRID mode the id is then stored as @.crid
		// unless the record supplied one. An article left empty, or a root that matches no layout,
		// gives null.
		if ( root == null ) return null;
		EdbArticle article = EdbArticle.createTuple(edb);
		if ( article == null ) return null;
		article.getBase().setAvailable(true);
		List<XMLUtility.XMLElement> list = getCiNiiRDFXMLDescription(root, RES_rdf + ":Description");
		if ( list != null && list.size() >= 3 ) {
			analyzeCiNiiArticleRDFXML(article,list.get(0),list.get(1));
			if ( article.isEmpty() ) return null;
			ExtDBCommon.addDatum(article,"@.naid",EdbEID.NULL,id,null,null);
			return article;
		}
		List<XMLUtility.XMLElement> list1 = getCiNiiRDFXMLDescription(root, "Article");
		if ( list1 != null && list1.size() >= 1 ) {
			XMLUtility.XMLRetrCtxt ctxt = new XMLUtility.XMLRetrCtxt(root, wr);
			analyzeCiNiiResearchRDFXML(article,list1.get(0),ctxt);
			if ( article.isEmpty() ) return null;
			if ( useCRID && !TextUtility.textIsValid(article.getCRID()) ) ExtDBCommon.addDatum(article,"@.crid",EdbEID.NULL,id,null,null);
			return article;
		}
		List<XMLUtility.XMLElement> list2 = getCiNiiRDFXMLDescription(root, "Book");
		if ( list2 != null && list2.size() >= 1 ) {
			XMLUtility.XMLRetrCtxt ctxt = new XMLUtility.XMLRetrCtxt(root, wr);
			analyzeCiNiiResearchRDFXML(article,list2.get(0),ctxt);
			if ( article.isEmpty() ) return null;
			if ( useCRID && !TextUtility.textIsValid(article.getCRID()) ) ExtDBCommon.addDatum(article,"@.crid",EdbEID.NULL,id,null,null);
			return article;
		}
		return null;
	}
	/**
	 * CiNiiから取り込む
	 * @param id ID
	 * @return an article
	 */
	public EdbArticle importArticle(String id) {
		// The SSL handler must exist before its socket factory is read below.
		createSSLHandler();
		// Warnings from the retrieval context go to standard error; the flush in finally makes
		// them appear even when parsing throws.
		PrintWriter wr = new PrintWriter(System.err);
		try {
			return importArticle(id,ExtDBCommon.parseXML(edb,EFETCH.replace("$id$",id),cinii_sslHandler.getSSLSocketFactory(),cinii_dtdHandler), wr);
		} finally {
			wr.flush();
		}
	}
	/**
	 * Parses a local file instead of fetching, so no SSL handler or DTD cache is needed.
	 */
	public EdbArticle importArticle(String id,File file) {
		PrintWriter wr = new PrintWriter(System.err);
		try {
			return importArticle(id,ExtDBCommon.parseXML(edb,file,null), wr);
		} finally {
			wr.flush();
		}
	}
	/**
	 * UTLFから取り込む
	 * @param utlf UTLF
	 * @return an article
	 * @throws UTLFException exception
	 */
	public EdbArticle importArticle(UTLF utlf,PrintWriter wr) throws UTLFException {
		// The UTLF title serves as the record ID. Content that cannot be read as XML starting with
		// '<?xml ' yields null rather than an exception, while a null utlf throws UTLFException.
		if ( utlf == null ) throw new UTLFException("Illegal UTLF");
		String id = utlf.getTitle();
		StringReader sr;
		try {
			sr = ExtDBCommon.getContentReader(utlf, IOUtility.CS_UTF8, "<?xml ");
		} catch ( UTLFException ex ) {
			return null;
		}
		return importArticle(id,ExtDBCommon.parseXML(edb,sr,null), wr);
	}
}
