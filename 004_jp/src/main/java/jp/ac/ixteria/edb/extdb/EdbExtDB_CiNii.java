/*
 * Connects the EDB to the CiNii service: it opens CiNii web pages in a browser, fetches RDF/XML
 * records by NAID or CRID, and turns them into Article tuples. The constructor's crid flag fixes
 * the mode, which picks the URL templates and id handlers that every later call uses. On import,
 * importArticle(id) fetches and parses the record, then importArticle(id,root,wr) picks a path
 * from the record's layout. Three or more rdf:Description elements go through
 * analyzeCiNiiArticleRDFXML and analyzeArticle, which share the pageFrom/pageTo/pageFromTo fields.
 * Article, Book or Dissertation elements instead go through the retriever tree in
 * analyzeCiNiiResearchRDFXML. createArticle reuses an article already stored with the same id and
 * only imports when none is found.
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

import jp.ac.ixteria.db.common.ExtSSLHandler;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.Logistics;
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
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbLanguage;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public class EdbExtDB_CiNii extends EdbExtDBSpi {
	/**
	 * getName appends a mode suffix to this base name, so one class shows two display names, one
	 * for NAID mode and one for CRID mode.
	 */
	static String NAME="CiNii";
	public static final String HTML_BGC="#e4f0ff";
	/**
	 * Built lazily by getColor. Its float components are close to HTML_BGC: 0xe4=228 and
	 * 228/255≈0.894, 0xf0=240 and 240/255≈0.941, and 0xff gives 1.
	 */
	private Color Color_BGC;
	@Override
	public String getName() { return NAME+(useCRID?" Research (CRID)":" Article (NAID)"); }
	@Override
	public Color getColor() {
		if(Color_BGC==null)
			Color_BGC=new Color(0.89f,0.9375f,1f);
		return Color_BGC;
	}
	/**
	 * The URL templates below hold the placeholders $id$ or $term$, which later calls fill with
	 * String.replace. The two EFETCH templates can be overridden through system properties.
	 */
	static String WWWHOME="https://cir.nii.ac.jp/";
	static String SUMMARY_NAID="https://ci.nii.ac.jp/naid/$id$/";
	static String SUMMARY_CRID="https://cir.nii.ac.jp/crid/$id$/";
	static String SEARCH="https://cir.nii.ac.jp/all?q=$term$";
	static String WWWEFETCH_NAID="https://ci.nii.ac.jp/naid/$id$/";
	static String WWWEFETCH_CRID="https://cir.nii.ac.jp/crid/$id$/";
	static String EFETCH_NAID=System.getProperty("jp.ac.ixteria.edb.extdb.cinii.efetch.naid","https://ci.nii.ac.jp/naid/$id$.rdf");
	static String EFETCH_CRID=System.getProperty("jp.ac.ixteria.edb.extdb.cinii.efetch.crid","https://cir.nii.ac.jp/crid/$id$.rdf");
	/**
	 * SUMMARY, WWWEFETCH and EFETCH are set once in the constructor from the NAID or CRID variant,
	 * and every page and fetch method reads them.
	 */
	String SUMMARY;
	String WWWEFETCH;
	String EFETCH;
	static String HELPPAGE="http://docs.example/EDB/guide/CiNiiToEDB.pdf";
	@Override
	public URL getHelpPage() { try { return new URL(HELPPAGE); } catch(MalformedURLException ex) {
		System.err.println(ex);
	} return null; }
	
	/**
	 * Set only by the constructor; it selects lookupByCRID or lookupByNAID in createArticle and
	 * the CRID fallback in importArticle.
	 */
	boolean useCRID=false;
	public boolean useCRID() { return useCRID; }
	/**
	 * Handler for CiNii's RDF/XML API id form, chosen per mode in the constructor and used only by
	 * createRDFXMLId.
	 */
	private Logistics.IdHandler idHdr_RDFXML;
	
	public String getCiNiiIDName() { return useCRID?"CRID":"NAID"; }
	public String getCiNiiName() { return useCRID?"CiNii Research (CRID)":"CiNii Article (NAID)"; }
	public Logistics.Id createRDFXMLId(String ciniiid) { return idHdr_RDFXML.createId(ciniiid); }
	
	/**
	 * The superclass receives the id handler for the chosen mode, and the fields below are
	 * switched to match, so one instance never mixes NAID and CRID templates.
	 */
	public EdbExtDB_CiNii(EDB ec,boolean crid) {
		super(ec,crid ? CiNii.cridHandler : CiNii.naidHandler);
		useCRID=crid;
		SUMMARY=crid ? SUMMARY_CRID : SUMMARY_NAID;
		WWWEFETCH=crid ? WWWEFETCH_CRID : WWWEFETCH_NAID;
		EFETCH=crid ? EFETCH_CRID : EFETCH_NAID;
		idHdr_RDFXML=useCRID ? CiNii.idHandler_API_CRID_RDFXML : CiNii.idHandler_API_NAID_RDFXML;
	}
	@Override
	public void openHome() {
		try {
			EdbFile.open(new URL(WWWHOME));
		} catch(MalformedURLException ex) {
			edb.trace(ex);
		}
	}
	@Override
	public void openPage(String id) {
		try {
			EdbFile.open(new URL(SUMMARY.replace("$id$",id)));
		} catch(MalformedURLException ex) {
			edb.trace(ex);
		}
	}
	@Override
	public void search(String term) {
		try {
			term=EdbDoc.textToDMLText(edb,PLAIN.class,term).toString();
			// hyphens, colons and middle dots are replaced with spaces
			term=term.replaceAll("-"," ").replaceAll("[:・]"," ");
			term=TextUtility.textToOneLine(term);
			term=ExtDBCommon.eliminateFaultWord(term);
			EdbFile.open(new URL(SEARCH.replace("$term$",TextUtility.textURLEncode(term))));
		} catch(MalformedURLException ex) {
			edb.trace(ex);
		}
	}

	@Override
	public URL importURL(String id) {
		try {
			return new URL(EFETCH.replace("$id$",id));
		} catch(MalformedURLException ex) {
			edb.trace(ex);
		}
		return null;
	}
	
	/**
	 * Opens the human-readable record page rather than the RDF data; a MalformedURLException is
	 * caught here and nothing is reported.
	 */
	public void openEFetch(String id) throws MalformedURLException {
		try {
			EdbFile.open(new URL(WWWEFETCH.replace("$id$",id)));
		} catch(MalformedURLException ex) {
		}
	}
	
	
	/**
	 * Full date with "-" or "/" between parts, anchored at both ends, so "2021/4/1" matches but
	 * "2021/4/1 JST" does not. Digit counts are not limited.
	 */
	private Pattern pF3=Pattern.compile(
			"^"+
			"(\\d+)"+			//year
			"[-/]"+
			"(\\d+)"+			//month
			"[-/]"+
			"(\\d+)"+			//day
			"$");
	/**
	 * Year and month only, such as "2021-04"; tried only after pF3 fails.
	 */
	private Pattern pF2=Pattern.compile(
			"^"+
			"(\\d+)"+			//year
			"[-/]"+
			"(\\d+)"+			//month
			"$");
	/**
	 * A bare year such as "2021"; the last pattern tried.
	 */
	private Pattern pF1=Pattern.compile(
			"^"+
			"(\\d+)"+			//year
			"$");
	/**
	 * Static formatters shared by both addDatumDate overloads. Padding is on and grouping is off,
	 * so 2021 prints as "2021" rather than "2,021" and 4 prints as "04".
	 */
	private static NumberFormat nf4=NumberFormat.getIntegerInstance();
	private static NumberFormat nf2=NumberFormat.getIntegerInstance();
	static {
		nf4.setMinimumIntegerDigits(4);
		nf4.setGroupingUsed(false);
		nf2.setMinimumIntegerDigits(2);
		nf2.setGroupingUsed(false);
	}
	
	/**
	 * Reads only the first element of each list. English text found only on the Japanese side is
	 * moved to en, and a Japanese copy identical to en is dropped. Only en is parsed, so a
	 * non-English ja date with an empty en ends at the final else. "2021-04" gives year 2021,
	 * month 4, day 0.
	 */
	private void addDatumDate(EdbArticle article,String cxn,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		String ja=(list_ja.size()>0?list_ja.get(0).text():""), en=(list_en.size()>0?list_en.get(0).text():"");
		if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
		if(TextUtility.textIsValid(en)&&en.equals(ja)) { ja=""; }
		if(!TextUtility.textIsValid(en)&&!TextUtility.textIsValid(ja)) return;
		
		int year=0, month=0, day=0;
		Matcher m;
		if((m=pF3.matcher(en))!=null&&m.matches()) {
			year=Integer.parseInt(m.group(1));
			month=Integer.parseInt(m.group(2));
			day=Integer.parseInt(m.group(3));
		} else
		if((m=pF2.matcher(en))!=null&&m.matches()) {
			year=Integer.parseInt(m.group(1));
			month=Integer.parseInt(m.group(2));
			day=0;
		} else
		if((m=pF1.matcher(en))!=null&&m.matches()) {
			year=Integer.parseInt(m.group(1));
			month=0;
			day=0;
		} else
			return;
		
		// Builds a YYYYMMDD string in which unknown parts are zero, so "2021-04" gives "20210400"
		// and "2021/4/1" gives "20210401". A year above 9999 makes the string longer than eight
		// digits.
		String s=nf4.format(year)+nf2.format(month)+nf2.format(day);
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,s,null,null);
	}
	
	/**
	 * Stores one bilingual value from the first element of each list, after the same swapping and
	 * duplicate rules as addDatumDate. doXMLReplace runs the XML text replacers on both sides
	 * first, and callers enable it for titles, journal names and summaries.
	 */
	private void addDatumSingleString(EdbArticle article,String cxn,String prefix,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en,boolean doXMLReplace) {
		String ja=(list_ja.size()>0?list_ja.get(0).text():""), en=(list_en.size()>0?list_en.get(0).text():"");
		if(doXMLReplace) {
			en=ExtDBCommon.applyXMLTextReplacers(en);
			ja=ExtDBCommon.applyXMLTextReplacers(ja);
		}
		if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
		if(TextUtility.textIsValid(en)&&en.equals(ja)) { ja=""; }
		if(!TextUtility.textIsValid(en)&&!TextUtility.textIsValid(ja)) return;
		
		// The prefix is applied to each side separately, so prefix "ISSN" and en "abc" give "ISSN:
		// abc" while an empty side stays empty.
		if(TextUtility.textIsValid(prefix)&&TextUtility.textIsValid(en)) en=prefix+": "+en;
		if(TextUtility.textIsValid(prefix)&&TextUtility.textIsValid(ja)) ja=prefix+": "+ja;
		
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,en,ja,null);
	}
	/**
	 * Pairs the nth Japanese element with the nth English element and adds one author datum per
	 * pair. It removes elements from the caller's lists as it goes, so the lists are empty
	 * afterwards. The first pair with no valid text on either side ends the whole method, and any
	 * later pairs are not read.
	 */
	private void addDatumAuthor(EdbArticle article,String cxn,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		boolean nameMatched=false;
		while(list_ja.size()>0||list_en.size()>0) {
			String ja=(list_ja.size()>0?list_ja.remove(0).text():""), en=(list_en.size()>0?list_en.remove(0).text():"");
			if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
			if(TextUtility.textIsValid(en)&&en.equals(ja)) { ja=""; }
			if(!TextUtility.textIsValid(en)&&!TextUtility.textIsValid(ja)) return;
			
			// Commas are turned into spaces so that a "Family, Given" form reads as separate
			// words.
			if(TextUtility.textIsValid(ja)) ja=TextUtility.textToOneLine(ja.replaceAll(","," "));
			if(TextUtility.textIsValid(en)) {
				en=en.replaceAll(","," ");
				// Any word of one upper-case letter is taken as an initial and gets a period, so
				// "Yamada,T" becomes "Yamada T. " before textToOneLine tidies the line.
				String ss[]=en.split(" ");
				en="";
				for(int i=0;i<ss.length;i++) {
					en+=ss[i];
					if(ss[i].length()==1&&TextUtility.textIsUpper(ss[i])) en+=".";
					en+=" ";
				}
				en=TextUtility.textToOneLine(en);
			}
			// Links the datum to the current operator when either name matches the operator's
			// person record, ignoring case. nameMatched is kept for the whole loop, so at most one
			// author in a list gets the operator's EID.
			EdbEID eid=EdbEID.NULL,op=edb.operator();
			if(!nameMatched&&op.isValid()) {
				EdbPerson person=edb.getPerson(op);
				if(person!=null&&en.equalsIgnoreCase(person.getNameEnglish())) { eid=op; nameMatched=true; }
				if(person!=null&&ja.equalsIgnoreCase(person.getNameJapanese())) { eid=op; nameMatched=true; }
			}
			ExtDBCommon.addDatum(article,cxn,eid,en,ja,null);
		}
	}
	/**
	 * Returns the English text of the first elements, or the Japanese text when only that exists
	 * and textIsEnglish accepts it. Otherwise it returns en, which may be "".
	 */
	private String getSingleString(List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		String ja=(list_ja.size()>0?list_ja.get(0).text():""), en=(list_en.size()>0?list_en.get(0).text():"");
		if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
		return en;
	}
	/**
	 * Like addDatumAuthor, it consumes both lists pairwise and stops at the first empty pair, but
	 * it reads attribute an instead of element text. A missing attribute counts as "".
	 */
	private void addDatumAttribute(EdbArticle article,String cxn,String an,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		while(list_ja.size()>0||list_en.size()>0) {
			String ja=(list_ja.size()>0?list_ja.remove(0).attribute(an):""), en=(list_en.size()>0?list_en.remove(0).attribute(an):"");
			if(ja==null) ja="";
			if(en==null) en="";
			if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
			if(TextUtility.textIsValid(en)&&en.equals(ja)) { ja=""; }
			if(!TextUtility.textIsValid(en)&&!TextUtility.textIsValid(ja)) return;
			
			// Underscores in attribute values are read as spaces, so "machine_learning" is stored
			// as "machine learning".
			if(TextUtility.textIsValid(en)) en=en.replaceAll("_"," ");
			if(TextUtility.textIsValid(ja)) ja=ja.replaceAll("_"," ");
			ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,en,ja,null);
		}
	}
	
	/**
	 * Page parts gathered by analyzeArticle and combined by analyzeCiNiiArticleRDFXML after all
	 * elements are read. Because they are instance fields, they are reset at the start of each
	 * record.
	 */
	private String pageFrom="",pageTo="",pageFromTo="";
	
	private static final String BASE_RDF="http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String BASE_DC="http://garbero.org/dc/elements/1.1/";
	private static final String BASE_FOAF="http://xmlns.com/foaf/0.1/";
	private static final String BASE_PRISM="http://prismstandard.org/namespaces/basic/2.0/";
	private static final String BASE_CON="http://www.w3.org/2000/10/swap/pim/contact#";
	
	private static final String AN_resource="rdf:resource";
	private static final String AN_title="dc:title";
	
	// element names of CiNii Article RDF/XML
	private static final String EN_isPrimaryTopicOf="foaf:isPrimaryTopicOf";
	private static final String EN_title="dc:title";
	private static final String EN_creator="dc:creator";
	private static final String EN_publisher="dc:publisher";
	private static final String EN_publicationName="prism:publicationName";
	private static final String EN_issn="prism:issn";
	private static final String EN_volume="prism:volume";
	private static final String EN_number="prism:number";
	private static final String EN_startingPage="prism:startingPage";
	private static final String EN_endingPage="prism:endingPage";
	private static final String EN_pageRange="prism:pageRange";
	private static final String EN_publicationDate="prism:publicationDate";
	private static final String EN_description="dc:description";
	private static final String EN_topic="foaf:topic";
	private static final String EN_date="dc:date";
	private static final String EN_doi="prism:doi";
	
	/**
	 * DOI URL prefix
	 */
	private static final String RES_DOI_prefix="http://dx.doi.org/";
	private static final String RES_DOI_prefix2="https://dx.doi.org/";
	
	private static final String EN_seeAlso="rdfs:seeAlso";
	
	
	
	/**
	 * Every rdf:datatype value that PublicationIdentifier and IdentifierRetriever accept without a
	 * warning; an unknown one is reported through the context but still kept.
	 */
	private static HashSet<String> s_known_identifier_datatypes=new HashSet<String>(Arrays.asList(new String[] {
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
		"https://cir.nii.ac.jp/schema/1.0/J_GLOBAL",
		"https://cir.nii.ac.jp/schema/1.0/LISSN",
		"https://cir.nii.ac.jp/schema/1.0/MRID",
		"https://cir.nii.ac.jp/schema/1.0/NAID",
		"https://cir.nii.ac.jp/schema/1.0/NCID",
		"https://cir.nii.ac.jp/schema/1.0/NDL_BIB_ID",
		"https://cir.nii.ac.jp/schema/1.0/PISSN",
		"https://cir.nii.ac.jp/schema/1.0/PMID",
		"https://cir.nii.ac.jp/schema/1.0/URI",
		"https://cir.nii.ac.jp/schema/1.0/HANDLE",
	}));
	
	
	
	/**
	 * Routes one element name to its datum helper. Start page, end page and page range are only
	 * stored in fields for later. The ISSN is held in a local and attached at the end to the first
	 * "@.magazine" datum. That works because the caller lists EN_publicationName before EN_issn,
	 * so the magazine datum already exists.
	 */
	private void analyzeArticle(EdbArticle article,String name,List<XMLUtility.XMLElement> list_ja,List<XMLUtility.XMLElement> list_en) {
		String issn=null;
		if(name.equals(EN_creator)) {
			addDatumAuthor(article,"@.author",list_ja,list_en);
		} else
		if(name.equals(EN_title)) {
			addDatumSingleString(article,"@.title",null,list_ja,list_en,true);
		} else
		if(name.equals(EN_publisher)) {
			addDatumSingleString(article,"@.publisher",null,list_ja,list_en,false);
		} else
		if(name.equals(EN_publicationName)) {
			addDatumSingleString(article,"@.magazine",null,list_ja,list_en,true);
		} else
		if(name.equals(EN_volume)) {
			addDatumSingleString(article,"@.volume",null,list_ja,list_en,false);
		} else
		if(name.equals(EN_number)) {
			addDatumSingleString(article,"@.number",null,list_ja,list_en,false);
		} else
		if(name.equals(EN_issn)) {
			issn=getSingleString(list_ja,list_en);
			// A value that is not a valid ISSN is kept as a plain note rather than lost, and issn
			// is cleared so the tail block does not run.
			if(!TextUtility.textIsISSN(issn)) { addDatumSingleString(article,"@.note",null,list_ja,list_en,false); issn=null; }
		} else
		if(name.equals(EN_description)) {
			addDatumSingleString(article,"@.summary",null,list_ja,list_en,true);
		} else
		if(name.equals(EN_isPrimaryTopicOf)) {
			XMLUtility.XMLElement node=null;
			if(list_ja.size()>0) node=list_ja.get(0);
			if(node==null&&list_en.size()>0) node=list_en.get(0);
			if(node!=null) {
				String url=node.attribute(AN_resource);
				if(TextUtility.textIsValid(url)) {
					// Turns the RDF document link into the page link. For example "…/naid/123.rdf"
					// becomes "…/naid/123/"; the "." in the regex matches any character.
					url=url.replaceAll(".rdf$","/");
					ExtDBCommon.addDatum(article,"@.url",EdbEID.NULL,url,null,null);
				}
			}
		} else
		if(name.equals(EN_publicationDate)) {
			addDatumDate(article,"@.date",list_ja,list_en);
		} else
		if(name.equals(EN_date)) {
			//無視
		} else
		if(name.equals(EN_doi)) {
			String doi=getSingleString(list_ja,list_en);
			if(TextUtility.textIsValid(doi)) {
				ExtDBCommon.addDatum(article,"@.doi",EdbEID.NULL,doi,null,null);
			}
		} else
		if(name.equals(EN_topic)) {
			addDatumAttribute(article,"@.keyword",AN_title,list_ja,list_en);
		} else
		if(name.equals(EN_startingPage)) {
			pageFrom=getSingleString(list_ja,list_en);
		} else
		if(name.equals(EN_endingPage)) {
			pageTo=getSingleString(list_ja,list_en);
		} else
		if(name.equals(EN_pageRange)) {
			pageFromTo=getSingleString(list_ja,list_en);
		} else
		{
			// Any name without its own branch is kept as a note of the form "name: text", with
			// Japanese elements stored on the Japanese side and English elements on the English
			// side.
			for(XMLUtility.XMLElement node:list_ja) ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,null,name+": "+node.text(),null);
			for(XMLUtility.XMLElement node:list_en) ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,name+": "+node.text(),null,null);
		}
		// textBeISSN normalises the value first, and the ISSN becomes a sub-datum of the magazine
		// datum; with no magazine datum it falls back to an "ISSN: …" note.
		if(TextUtility.textIsValid(issn)) {
			issn=TextUtility.textBeISSN(issn);
			EdbDatum datum=EdbTC.getFirstDatum(article.seek("@.magazine"));
			if(datum!=null)
				ExtDBCommon.addDatum(article,datum,"@.issn",EdbEID.NULL,issn,null,null);
			else
				ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"ISSN: "+issn,null,null);
		}
	}
	/**
	 * Takes the Japanese and English rdf:Description elements of an older-style record. The first
	 * pass only traces element names that are in neither the handled list nor the ignored list.
	 * The second pass calls analyzeArticle once per handled name, in nodenames order. Page data is
	 * then assembled, and a DOI is taken from rdfs:seeAlso links when prism:doi gave none.
	 */
	private void analyzeCiNiiArticleRDFXML(EdbArticle article,XMLUtility.XMLElement parent_ja,XMLUtility.XMLElement parent_en) {
		// The order matters: EN_publicationName must stay before EN_issn so that analyzeArticle
		// can attach the ISSN to the magazine datum.
		String[] nodenames={
			EN_isPrimaryTopicOf,
			EN_title,EN_creator,EN_publisher,
			EN_publicationName,EN_issn,EN_volume,EN_number,
			EN_startingPage,EN_endingPage,EN_pageRange,
			EN_publicationDate,
			EN_description,EN_topic,EN_date,EN_doi,
		};
		String ignorenodenames[]={
			"cinii:naid","cinii:ncid","cinii:ndljpi",
			"dc:language","dc:source",
			"cinii:fulltext","cinii:references","cinii:citedBy",
			"dcterms:isPartOf",
			EN_seeAlso,"rdf:type",
		};
		for(XMLUtility.XMLElement p:new XMLUtility.XMLElement[] {parent_ja,parent_en}) {
			for(XMLUtility.XMLElement node:p) {
				String name=node.name();
				if(name==null) continue;
				boolean match=false;
				for(String n:nodenames) {
					if(n.equals(name)) { match=true; break; }
				}
				for(String n:ignorenodenames) {
					if(n.equals(name)) { match=true; break; }
				}
				if(!match) edb.trace(name+" is not analyzed !");
			}
		}
		// Clears page parts left over from an earlier record analysed by this same instance, which
		// would otherwise leak into this one.
		pageFromTo=""; pageTo=""; pageFrom="";
		for(String n:nodenames) {
			List<XMLUtility.XMLElement> list_ja=parent_ja.children(n);
			List<XMLUtility.XMLElement> list_en=parent_en.children(n);
			analyzeArticle(article,n,list_ja,list_en);
		}
		// The page datum is "from to" separated by a space. A range "12-34" gives "12 34", a
		// single "12" gives "12 12", and a range already holding a space is kept as it is. Without
		// a range, start "5" and end "9" give "5 9", and start "5" alone gives "5 5".
		String page="";
		if(TextUtility.textIsValid(pageFromTo)) {
			if(pageFromTo.indexOf(" ")>=0)
				page=pageFromTo;
			else
			if(pageFromTo.indexOf("-")>=0)
				page=pageFromTo.replaceFirst("-"," ");
			else
				page=pageFromTo+" "+pageFromTo;
		} else
		if(TextUtility.textIsValid(pageFrom)) {
			page=TextUtility.textToOneWord(pageFrom);
			if(TextUtility.textIsValid(pageTo))
				page+=" "+TextUtility.textToOneWord(pageTo);
			else
				page+=" "+page;
		
		}
		if(TextUtility.textIsValid(page)) {
			ExtDBCommon.addDatum(article,"@.page",EdbEID.NULL,page,null,null);
		}
		// The DOI fallback runs only when the article has no valid DOI yet, so an explicit
		// prism:doi value always takes precedence.
		if(!Logistics.isValid(article.getDOI())) {
			String doi=null;
			for(XMLUtility.XMLElement p:new XMLUtility.XMLElement[] {parent_ja,parent_en}) {
				for(XMLUtility.XMLElement node:p) {
					String name=node.name();
					if(name==null) continue;
					if(EN_seeAlso.equals(name)) {
						String res=node.attribute(AN_resource);
						// Strips the resolver prefix and an optional "info:doi/" scheme, so
						// ".../info:doi/10.1000/xyz" yields "10.1000/xyz". The inner loop stops at
						// the first seeAlso with that prefix, whether or not the DOI is valid.
						if(TextUtility.textIsValid(res)&&res.startsWith(RES_DOI_prefix)) {
							doi=res.substring(RES_DOI_prefix.length());
							if(doi.startsWith("info:doi/")) doi=doi.substring("info:doi/".length());
							break;
						}
						if(TextUtility.textIsValid(res)&&res.startsWith(RES_DOI_prefix2)) {
							doi=res.substring(RES_DOI_prefix2.length());
							if(doi.startsWith("info:doi/")) doi=doi.substring("info:doi/".length());
							break;
						}
					}
				}
				// The outer loop moves from the Japanese to the English description only when the
				// Japanese one gave no valid DOI.
				if(TextUtility.textIsValid(doi)&&TextUtility.textIsDOI(doi)) break;
			}
			if(TextUtility.textIsValid(doi)&&TextUtility.textIsDOI(doi))
				ExtDBCommon.addDatum(article,"@.doi",EdbEID.NULL,doi,null,null);
			return;
		}
	}
	
	
	
	/**
	 * Single-author form used by the research path: it takes one name per language plus a reading
	 * pr, which is passed as the last addDatum argument. The cleanup matches addDatumAuthor, but
	 * nameMatched is local to this call, so every author whose name equals the operator's gets the
	 * operator's EID.
	 */
	private void addDatumResearchAuthor(Article article,String cxn,String ja,String en,String pr) {
		boolean nameMatched=false;
		ja=TextUtility.textIsValid(ja)?ja:"";
		en=TextUtility.textIsValid(en)?en:"";
		if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
		if(TextUtility.textIsValid(en)&&en.equals(ja)) { ja=""; }
		if(!TextUtility.textIsValid(en)&&!TextUtility.textIsValid(ja)) return;
		
		if(TextUtility.textIsValid(ja)) ja=TextUtility.textToOneLine(ja.replaceAll(","," "));
		if(TextUtility.textIsValid(en)) {
			en=en.replaceAll(","," ");
			String ss[]=en.split(" ");
			en="";
			for(int i=0;i<ss.length;i++) {
				en+=ss[i];
				if(ss[i].length()==1&&TextUtility.textIsUpper(ss[i])) en+=".";
				en+=" ";
			}
			en=TextUtility.textToOneLine(en);
		}
		EdbEID eid=EdbEID.NULL,op=edb.operator();
		if(!nameMatched&&op.isValid()) {
			EdbPerson person=edb.getPerson(op);
			if(person!=null&&en.equalsIgnoreCase(person.getNameEnglish())) { eid=op; nameMatched=true; }
			if(person!=null&&ja.equalsIgnoreCase(person.getNameJapanese())) { eid=op; nameMatched=true; }
		}
		ExtDBCommon.addDatum(article,cxn,eid,en,ja,pr);
	}
	
	/**
	 * JP-CoARフォーマット対応,最初に得られた有効な文字列を保持する
	 */
	public static class XMLFirstTextRetriever extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> {
		@Override
		public boolean retrieve(XMLUtility.XMLNode node,XMLUtility.XMLRetrCtxt ctx) {
			String text=getText();
			if(!TextUtility.textIsValid(text)) return super.retrieve(node,ctx);
			// 有効な文字列が既に存在するなら(子)要素のretrieveは実行しない
			return true;
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class PublicationIdentifier extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<String,XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> datatype=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public PublicationIdentifier() {
			this.addAttributeRetriever("rdf:datatype",datatype);
			this.setTextRetriever(new XMLFirstTextRetriever());
		}
		@Override
		public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
			if(!datatype.hasValidText()) return;
			String type=datatype.getText();
			if(!s_known_identifier_datatypes.contains(type)) ctxt.printWarning("Unknown datatype: "+type);
		}
		public String getKey(XMLUtility.XMLRetrCtxt ctx) {
			return datatype.getText();
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class LangTextRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<String,XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> lang=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public LangTextRetriever() {
			this.addAttributeRetriever("xml:lang",lang);
			this.setTextRetriever(new XMLFirstTextRetriever());
		}
		public String getKey(XMLUtility.XMLRetrCtxt ctx) {
			return lang.getText();
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class MultilingualRetriever extends XMLUtility.XMLMapRetriever<String,LangTextRetriever,XMLUtility.XMLRetrCtxt> {
		public MultilingualRetriever() {
			super(LangTextRetriever::new);
		}
		public String getText(String ... langs) {
			for(String lang:langs) if(containsKey(lang)) return get(lang).getText();
			return "";
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class ResearcherRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		MultilingualRetriever name=new MultilingualRetriever();
		public ResearcherRetriever() {
			this.addAttributeRetriever("rdf:about",null);
			this.addNodeRetriever("foaf:name",name);
			this.addNodeRetriever("personIdentifier",null);
			this.addNodeRetriever("jpcoar:affiliationName",null);
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class DescriptionRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLListRetriever<XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>,XMLUtility.XMLRetrCtxt> types=new XMLUtility.XMLListRetriever<XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>,XMLUtility.XMLRetrCtxt>(XMLUtility.XMLTextRetriever::new);
		MultilingualRetriever notation=new MultilingualRetriever();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> abstractLicenseFlag=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public DescriptionRetriever() {
			this.addAttributeRetriever("rdf:parseType",null);
			this.addNodeRetriever("type",types);
			this.addNodeRetriever("notation",notation);
			this.addNodeRetriever("abstractLicenseFlag",abstractLicenseFlag);
		}
		@Override
		public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
			if(!abstractLicenseFlag.hasValidText()) return;
			String flag=abstractLicenseFlag.getText();
			if(!s_known_licenseFlags.contains(flag)) ctxt.printWarning("Unknown license flag: "+flag);
		}
	}
	/**
	 * The only flag values accepted without a warning; the summary step in
	 * analyzeCiNiiResearchRDFXML compares with "disallow".
	 */
	private static HashSet<String> s_known_licenseFlags=new HashSet<String>(Arrays.asList(new String[] { "allow", "disallow" }));
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class TopicRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> title=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public TopicRetriever() {
			this.addAttributeRetriever("rdf:resource",null);
			this.addAttributeRetriever("dc:title",title);
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class URLRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> url=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public URLRetriever() {
			this.addAttributeRetriever("rdf:about",url);
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class IdentifierRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> datatype=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		public IdentifierRetriever() {
			this.addAttributeRetriever("rdf:datatype",datatype);
			this.setTextRetriever(new XMLFirstTextRetriever());
		}
		@Override
		public void postProcess(XMLUtility.XMLRetrCtxt ctxt) {
			if(!datatype.hasValidText()) return;
			String type=datatype.getText();
			if(!s_known_identifier_datatypes.contains(type)) ctxt.printWarning("Unknown datatype: "+type);
		}
	}
	/**
	 * JP-CoARフォーマット対応
	 */
	public static class ProjectRetriever extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> type=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLListRetriever<IdentifierRetriever,XMLUtility.XMLRetrCtxt> identifiers=new XMLUtility.XMLListRetriever<IdentifierRetriever,XMLUtility.XMLRetrCtxt>(IdentifierRetriever::new);
		MultilingualRetriever notation=new MultilingualRetriever();
		public ProjectRetriever() {
			this.addAttributeRetriever("rdf:about",null);
			this.addNodeRetriever("projectIdentifier",identifiers);
			this.addNodeRetriever("notation",notation);
		}
	}
	
	/**
	 * String-argument form of the list version, used by the research path: null or invalid inputs
	 * become "" before the same replacer, swapping, duplicate and prefix rules.
	 */
	private void addDatumSingleString(Article article,String cxn,String prefix,String ja,String en,boolean doXMLReplace) {
		ja=TextUtility.textIsValid(ja)?ja:"";
		en=TextUtility.textIsValid(en)?en:"";
		if(doXMLReplace) {
			en=ExtDBCommon.applyXMLTextReplacers(en);
			ja=ExtDBCommon.applyXMLTextReplacers(ja);
		}
		if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
		if(TextUtility.textIsValid(en)&&en.equals(ja)) { ja=""; }
		if(!TextUtility.textIsValid(en)&&!TextUtility.textIsValid(ja)) return;
		
		if(TextUtility.textIsValid(prefix)&&TextUtility.textIsValid(en)) en=prefix+": "+en;
		if(TextUtility.textIsValid(prefix)&&TextUtility.textIsValid(ja)) ja=prefix+": "+ja;
		
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,en,ja,null);
	}
	/**
	 * String-argument form of addDatumDate. Callers pass the date text as ja with en null, so it
	 * is parsed only when textIsEnglish accepts it and it is moved into en; otherwise nothing is
	 * added.
	 */
	private void addDatumDate(Article article,String cxn,String ja,String en) {
		ja=TextUtility.textIsValid(ja)?ja:"";
		en=TextUtility.textIsValid(en)?en:"";
		if(!TextUtility.textIsValid(en)&&TextUtility.textIsValid(ja)&&TextUtility.textIsEnglish(ja)) { en=ja; ja=""; }
		if(TextUtility.textIsValid(en)&&en.equals(ja)) { ja=""; }
		if(!TextUtility.textIsValid(en)&&!TextUtility.textIsValid(ja)) return;
		
		int year=0, month=0, day=0;
		Matcher m;
		if((m=pF3.matcher(en))!=null&&m.matches()) {
			year=Integer.parseInt(m.group(1));
			month=Integer.parseInt(m.group(2));
			day=Integer.parseInt(m.group(3));
		} else
		if((m=pF2.matcher(en))!=null&&m.matches()) {
			year=Integer.parseInt(m.group(1));
			month=Integer.parseInt(m.group(2));
			day=0;
		} else
		if((m=pF1.matcher(en))!=null&&m.matches()) {
			year=Integer.parseInt(m.group(1));
			month=0;
			day=0;
		} else
			return;
		
		String s=nf4.format(year)+nf2.format(month)+nf2.format(day);
		ExtDBCommon.addDatum(article,cxn,EdbEID.NULL,s,null,null);
	}
	
	/**
	 * Declares one retriever per field, connects them in a tree that mirrors the expected element
	 * layout, and fills them all with a single retrieve call. The filled retrievers are then
	 * turned into data in a fixed order. The magazine datum is added before the ISSN step, which
	 * attaches the ISSN to it.
	 */
	private void analyzeCiNiiResearchRDFXML(Article article,XMLUtility.XMLElement parent,XMLUtility.XMLRetrCtxt ctxt) {
		
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> about=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLListRetriever<IdentifierRetriever,XMLUtility.XMLRetrCtxt> productIdentifiers=new XMLUtility.XMLListRetriever<IdentifierRetriever,XMLUtility.XMLRetrCtxt>(IdentifierRetriever::new);
		XMLUtility.XMLListRetriever<ResearcherRetriever,XMLUtility.XMLRetrCtxt> researchers=new XMLUtility.XMLListRetriever<ResearcherRetriever,XMLUtility.XMLRetrCtxt>(ResearcherRetriever::new);
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> resourceType=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> invited=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		MultilingualRetriever title=new MultilingualRetriever();
		MultilingualRetriever publicationName=new MultilingualRetriever();
		MultilingualRetriever publisher=new MultilingualRetriever();
		DescriptionRetriever description=new DescriptionRetriever();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> language=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> reviewd=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLListRetriever<TopicRetriever,XMLUtility.XMLRetrCtxt> topics=new XMLUtility.XMLListRetriever<TopicRetriever,XMLUtility.XMLRetrCtxt>(TopicRetriever::new);
		XMLUtility.XMLListRetriever<URLRetriever,XMLUtility.XMLRetrCtxt> urls=new XMLUtility.XMLListRetriever<URLRetriever,XMLUtility.XMLRetrCtxt>(URLRetriever::new);
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> publicationDate=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> date=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> edition=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> volume=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> number=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> startingPage=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> endingPage=new XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt>();
		XMLUtility.XMLMapRetriever<String,PublicationIdentifier,XMLUtility.XMLRetrCtxt> publicationIdentifier=new XMLUtility.XMLMapRetriever<String,PublicationIdentifier,XMLUtility.XMLRetrCtxt>(PublicationIdentifier::new);
		XMLUtility.XMLListRetriever<ProjectRetriever,XMLUtility.XMLRetrCtxt> projects=new XMLUtility.XMLListRetriever<ProjectRetriever,XMLUtility.XMLRetrCtxt>(ProjectRetriever::new);
		// Names registered with a null retriever are listed but kept nowhere. publisher and
		// publicationDate are reached both under "publication" and under "dcterms:publisher", so
		// either layout fills the same retriever.
		new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
			.addAttributeRetriever("rdf:about",about)
			.addNodeRetriever("productIdentifier",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
												  .addAttributeRetriever("rdf:parseType",null)
												  .addNodeRetriever("identifier",productIdentifiers)
												  .addNodeRetriever("extra",null))
			.addNodeRetriever("creator",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
										.addNodeRetriever("Researcher",researchers))
			.addNodeRetriever("datacite:version",null)
			.addNodeRetriever("resourceType",resourceType)
			.addNodeRetriever("dc:title",title)
			.addNodeRetriever("dc:alternative",null)
			.addNodeRetriever("dcterms:alternative",null)
			.addNodeRetriever("description",description)
			.addNodeRetriever("foaf:topic",topics)
			.addNodeRetriever("dc:creator",null)
			.addNodeRetriever("dc:language",language)
			.addNodeRetriever("dcterms:extent",null)
			.addNodeRetriever("dc:date",date)
			.addNodeRetriever("prism:edition",edition)
			.addNodeRetriever("reviewed",reviewd)
			.addNodeRetriever("url",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
									.addNodeRetriever("rdf:Description",urls))
			.addNodeRetriever("publication",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
											.addAttributeRetriever("rdf:parseType",null)
											.addNodeRetriever("prism:publicationName",publicationName)
											.addNodeRetriever("dc:publisher",publisher)
											.addNodeRetriever("prism:publicationDate",publicationDate)
											.addNodeRetriever("prism:volume",volume)
											.addNodeRetriever("prism:number",number)
											.addNodeRetriever("prism:startingPage",startingPage)
											.addNodeRetriever("prism:endingPage",endingPage)
											.addNodeRetriever("publicationIdentifier",publicationIdentifier)
											.addNodeRetriever("jointInternationalResearch",null))
			.addNodeRetriever("publicationCountryCode",null)
			.addNodeRetriever("dcterms:publisher",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
												  .addAttributeRetriever("rdf:parseType",null)
												  .addNodeRetriever("dc:publisher",publisher)
												  .addNodeRetriever("publicationPlace",null)
												  .addNodeRetriever("prism:publicationDate",publicationDate))
			.addNodeRetriever("project",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
										.addNodeRetriever("Project",projects))
			.addNodeRetriever("createdAt",null)
			.addNodeRetriever("modifiedAt",null)
			.addNodeRetriever("availableAt",null)
			.addNodeRetriever("dc:rights",null)
			.addNodeRetriever("dcterms:accessRights",null)
			.addNodeRetriever("invited",invited)
			.addNodeRetriever("dc:subject",null)
			.addNodeRetriever("cinii:size",null)
			.addNodeRetriever("cinii:note",null)
			.addNodeRetriever("dcterms:medium",null)
			.addNodeRetriever("dcterms:subject",null)
			.addNodeRetriever("jpcoar:conferenceName",null)
			.addNodeRetriever("jpcoar:conferencePlace",null)
			.addNodeRetriever("relatedProduct",null)
			.addNodeRetriever("dataSourceIdentifier", null)
			.addNodeRetriever("ndl:dissertationNumber",null)
			.addNodeRetriever("ndl:dateGranted",null)
			.addNodeRetriever("degreeName",null)
			.addNodeRetriever("degreeAwardInstitution", null)
			.retrieve(parent,ctxt)
		;
		
		//resourceType -> kind
		if(resourceType.hasValidText()) {
			EdbEID kind=EdbEID.NULL;
			String type=resourceType.getText();
			switch(type) {
			case "学術雑誌論文(journal article)":
				kind=new EdbEID(10443); break;
			case "紀要論文(departmental bulletin paper)":
				kind=new EdbEID(60752); break;
			case "会議発表資料(conference paper)":
				kind=new EdbEID(20015); break;
			case "記事(article)":
					kind=new EdbEID(60753); break;
			case "図書(book)":
				kind=new EdbEID(10442); break;
			default: ctxt.printWarning("Unknown resourceType: "+type); break;
			}
			if(kind.isValid()) ExtDBCommon.addDatum(article,"@.kind",kind,null,null,null);
		}
		//invitation
		if(invited.hasValidText()) {
			EdbEID kind=EdbEID.NULL;
			String type=invited.getText();
			switch(type) {
			case "true":
				kind=new EdbEID(60022); break;
			case "false":
				break;
			default: ctxt.printWarning("Unknown invitation: "+type); break;
			}
			if(kind.isValid()) ExtDBCommon.addDatum(article,"@.invitation",kind,null,null,null);
		}
		//author
		for(ResearcherRetriever rr:researchers) addDatumResearchAuthor(article,"@.author",rr.name.getText("ja",null),rr.name.getText("en"),rr.name.getText("ja-Kana"));
		//title
		addDatumSingleString(article,"@.title",null,title.getText("ja",null),title.getText("en"),true);
		//summary
		if(!description.abstractLicenseFlag.hasValidText()||"disallow".equals(description.abstractLicenseFlag.getText()))
			addDatumSingleString(article,"@.summary",null,description.notation.getText("ja",null),description.notation.getText("en"),true);
		//keyword
		HashSet<String> s_words=new HashSet<String>();
		for(TopicRetriever topic:topics) {
			String word=topic.title!=null&&topic.title.hasValidText()?topic.title.getText():null;
			if(s_words.contains(word)) continue;
			addDatumSingleString(article,"@.keyword",null,word,null,true);
			s_words.add(word);
		}
		//language
		if(language.hasValidText()) {
			String marc=null;
			switch(language.getText()) {
			case "ja": marc="jpn"; break;
			case "en": marc="eng"; break;
			}
			if(TextUtility.textIsValid(marc)) {
				EdbEID eid=EdbLanguage.lookupByMARC(edb,marc);
				ExtDBCommon.addDatum(article,"@.language",eid,null,null,null);
			}
		}
		//url (first one only)
		urls:for(URLRetriever u:urls) {
			String url=u.url!=null&&u.url.hasValidText()?u.url.getText():null;
			addDatumSingleString(article,"@.url",null,url,null,false);
			break urls;
		}
		
		//publisher
		addDatumSingleString(article,"@.publisher",null,publisher.getText("ja",null),publisher.getText("en"),false);
		//magazine
		addDatumSingleString(article,"@.magazine",null,publicationName.getText("ja",null),publicationName.getText("en"),true);
		//volume
		if(volume.hasValidText()) addDatumSingleString(article,"@.volume",null,volume.getText(),null,false);
		//number
		if(number.hasValidText()) addDatumSingleString(article,"@.number",null,number.getText(),null,false);
		//page
		String page="";
		if(startingPage.hasValidText()) {
			page=TextUtility.textToOneWord(startingPage.getText());
			if(endingPage.hasValidText())
				page+=" "+TextUtility.textToOneWord(endingPage.getText());
			else
				page+=" "+page;
		}
		if(TextUtility.textIsValid(page))
			ExtDBCommon.addDatum(article,"@.page",EdbEID.NULL,page,null,null);
		//date
		if(publicationDate.hasValidText())
			addDatumDate(article,"@.date",publicationDate.getText(),null);
		else
		if(date.hasValidText())
			addDatumDate(article,"@.date",date.getText(),null);
		//magazine -> issn (ISSN, PISSN, EISSN)
		String issn=null;
		for(String type:new String[] {"https://cir.nii.ac.jp/schema/1.0/ISSN","https://cir.nii.ac.jp/schema/1.0/PISSN","https://cir.nii.ac.jp/schema/1.0/EISSN"}) {
			if(publicationIdentifier.containsKey(type))
				issn=publicationIdentifier.get(type).getText();
			if(TextUtility.textIsValid(issn))
				issn=TextUtility.textBeISSN(issn);
			if(TextUtility.textIsISSN(issn))
				break;
		}
		if(TextUtility.textIsValid(issn)) {
			issn=TextUtility.textBeISSN(issn);
			EdbDatum datum=EdbTC.getFirstDatum(article.seek("@.magazine"));
			if(datum!=null) {
				ExtDBCommon.addDatum(article,datum,"@.issn",EdbEID.NULL,issn,null,null);
			} else {
				ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"ISSN: "+issn,null,null);
			}
		}
		//doi
		locateDOI:for(IdentifierRetriever pi : productIdentifiers) {
			String type=pi.datatype.getText();
			if(!"https://cir.nii.ac.jp/schema/1.0/DOI".equals(type)) continue;
			String doi=pi.getText();
			if(TextUtility.textIsValid(doi)&&TextUtility.textIsDOI(doi)) {
				ExtDBCommon.addDatum(article,"@.doi",EdbEID.NULL,doi,null,null);
			}
			break locateDOI;
		}
		//crid
		if(about.hasValidText()) {
			String crid=about.getText();
			if(crid.startsWith("https://cir.nii.ac.jp/crid/")) crid=crid.substring("https://cir.nii.ac.jp/crid/".length());
			if(crid.endsWith(".rdf")) crid=crid.substring(0,crid.length()-".rdf".length());
			if(TextUtility.textIsValid(crid))
				ExtDBCommon.addDatum(article,"@.crid",EdbEID.NULL,crid,null,null);
		}
	}
	
	/**
	 * Returns null when the root is not rdf:RDF, which every caller treats as "this layout is
	 * absent".
	 */
	private List<XMLUtility.XMLElement> getCiNiiRDFXMLDescription(XMLUtility.XMLElement root,String desire) {
		if(!root.name().equals("rdf:RDF")) return null;
		return root.children(desire);
	}
	/**
	 * Puts the id inside a quoted egLook condition and returns the first valid EID among the
	 * matches, or EdbEID.NULL when none matches.
	 */
	public EdbEID lookupByCRID(String id) {
		for(EdbEID eid:edb.egLook("article.{@.crid=\""+id+"\"}").idList()) if(eid.isValid()) return eid;
		return EdbEID.NULL;
	}
	public EdbEID lookupByNAID(String id) {
		for(EdbEID eid:edb.egLook("article.{@.naid=\""+id+"\"}").idList()) if(eid.isValid()) return eid;
		return EdbEID.NULL;
	}
	@Override
	public EdbTuple createTuple(String id) { return createArticle(id); }
	/**
	 * A stored article with the same CRID or NAID, depending on mode, is returned as it is.
	 * Otherwise the record is imported from CiNii, and the result may be null when the import
	 * yields nothing.
	 */
	public EdbArticle createArticle(String id) {
		EdbEID eid=useCRID?lookupByCRID(id):lookupByNAID(id);
		if(eid.isValid()) {
			EdbTuple tuple=edb.getTuple(eid);
			if(tuple!=null&&tuple instanceof EdbArticle) return (EdbArticle)tuple;
		}
		return importArticle(id);
	}
	/**
	 * SSL handler and DTD cache shared by all instances and built once by createSSLHandler. If the
	 * handler cannot be created, both stay null and the next call tries again.
	 */
	private static ExtSSLHandler cinii_sslHandler=null;
	private static DTDCache cinii_dtdHandler=null;
	private static void createSSLHandler() {
		if(cinii_sslHandler==null) {
			try {
				cinii_sslHandler=new ExtSSLHandler(CiNii.getRootCertificates(),null);
			} catch(Exception ex) {
				System.err.println(ex);
			}
			if(cinii_sslHandler!=null&&cinii_dtdHandler==null)
				cinii_dtdHandler=new DTDCache(cinii_sslHandler.getSSLSocketFactory());
		}
	}
	/**
	 * Tries the record layouts in a fixed order: the older article form first, then Article, Book
	 * and Dissertation elements. The first layout found decides the analyzer. An article left with
	 * no data gives null, as does a root that matches none of the layouts.
	 */
	private Article importArticle(String id,XMLUtility.XMLElement root,PrintWriter wr) {
		if(root==null) return null;
		
		Article article=Article.createTuple(edb);
		if(article==null) return null;
		article.getBase().setAvailable(true);
		
		List<XMLUtility.XMLElement> list=getCiNiiRDFXMLDescription(root,"rdf:Description");
		// Three or more rdf:Description elements mark the older layout; the first two are passed
		// as the Japanese and English descriptions, and the request id is stored as the NAID.
		if(list!=null&&list.size()>=3) {
			analyzeCiNiiArticleRDFXML(article,list.get(0),list.get(1));
			if(article.isEmpty()) return null;
			ExtDBCommon.addDatum(article,"@.naid",EdbEID.NULL,id,null,null);
			return article;
		}
		
		list=getCiNiiRDFXMLDescription(root,"Article");
		if(list!=null&&list.size()>=1) {
			XMLUtility.XMLRetrCtxt ctxt=new XMLUtility.XMLRetrCtxt(root,wr);
			analyzeCiNiiResearchRDFXML(article,list.get(0),ctxt);
			if(article.isEmpty()) return null;
			// In CRID mode the request id is stored as the CRID only when the record's rdf:about
			// did not already give a valid one.
			if(useCRID&&!Logistics.isValid(article.getCRID())) ExtDBCommon.addDatum(article,"@.crid",EdbEID.NULL,id,null,null);
			return article;
		}
		
		list=getCiNiiRDFXMLDescription(root,"Book");
		if(list!=null&&list.size()>=1) {
			XMLUtility.XMLRetrCtxt ctxt=new XMLUtility.XMLRetrCtxt(root,wr);
			analyzeCiNiiResearchRDFXML(article,list.get(0),ctxt);
			if(article.isEmpty()) return null;
			if(useCRID&&!Logistics.isValid(article.getCRID())) ExtDBCommon.addDatum(article,"@.crid",EdbEID.NULL,id,null,null);
			return article;
		}
		
		list=getCiNiiRDFXMLDescription(root,"Dissertation");
		if(list!=null&&list.size()>=1) {
			XMLUtility.XMLRetrCtxt ctxt=new XMLUtility.XMLRetrCtxt(root,wr);
			analyzeCiNiiResearchRDFXML(article,list.get(0),ctxt);
			if(article.isEmpty()) return null;
			if(useCRID&&!Logistics.isValid(article.getCRID())) ExtDBCommon.addDatum(article,"@.crid",EdbEID.NULL,id,null,null);
			return article;
		}
		return null;
	}
	/**
	 * Fetches the RDF for the id with the shared CiNii SSL socket factory and DTD cache. Warnings
	 * from the retrievers go to a writer over standard error, and the finally block flushes them
	 * even when parsing throws.
	 */
	public Article importArticle(String id) {
		createSSLHandler();
		PrintWriter wr=new PrintWriter(System.err);
		try {
			return importArticle(id,ExtDBCommon.parseXML(edb,EFETCH.replace("$id$",id),cinii_sslHandler.getSSLSocketFactory(),cinii_dtdHandler),wr);
		} finally {
			wr.flush();
		}
	}
	/**
	 * Same analysis, but from a local XML file instead of a network fetch; the id is only used
	 * where importArticle stores it as NAID or CRID.
	 */
	public Article importArticle(String id,File file) {
		PrintWriter wr=new PrintWriter(System.err);
		try {
			return importArticle(id,ExtDBCommon.parseXML(edb,file,null),wr);
		} finally {
			wr.flush();
		}
	}
	/**
	 * Imports from a UTLF package whose title is taken as the id. A null package throws
	 * UTLFException, while content that cannot be read as UTF-8 XML starting with "<?xml " returns
	 * null.
	 */
	public Article importArticle(UTLF utlf,PrintWriter wr) throws UTLFException {
		if(utlf==null) throw new UTLFException("Illegal UTLF");
		String id=utlf.getTitle();
		StringReader sr;
		try {
			sr=ExtDBCommon.getContentReader(utlf,IOUtility.CS_UTF8,"<?xml ");
		} catch(UTLFException ex) {
			return null;
		}
		return importArticle(id,ExtDBCommon.parseXML(edb,sr,null),wr);
	}
	
	/**
	 * EdbArticle subclass for imported records: createTuple binds it to the "article" table, and
	 * mergeToArticle hands the merge into an existing article to ExtDBCommon.
	 */
	public static class Article extends EdbArticle {
		Article(EDB ec,EdbTable table) { super(ec,table); }
		public static Article createTuple(EDB ec) { return new Article(ec,ec.getTable("article")); }
		public boolean mergeToArticle(EdbArticle article) {
			return ExtDBCommon.mergeImportedArticleToArticle(article,this);
		}
	}
}
