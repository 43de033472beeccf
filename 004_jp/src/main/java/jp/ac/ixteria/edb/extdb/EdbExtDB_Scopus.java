/*
 * Links EDB to the Scopus service: it builds lookup ids and search URLs, opens Scopus pages, and
 * turns a Scopus response stored in a UTLF into an Article tuple. Import first checks the MIME
 * type of the UTLF's single UData, sending XML to importArticleFromDetails_XML and HTML to regex
 * scrapers that strip markup in pre, repeated and post shaper passes before matching. The XML path
 * walks one entry element through analyzeScopusData, which calls the author and affiliation
 * analyzers to fill the Article's per-author and per-affiliation maps and then derives
 * affiliation, collaboration and kind data. Author-id-to-EID mappings registered through
 * addAUIDMaptoEID are held per instance and must be added before importing.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility.XMLElement;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.AuthorProfile;
import jp.ac.ixteria.db.logistics.scopus.Common;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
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

public class EdbExtDB_Scopus extends EdbExtDBSpi {
	/**
	 * Shared by getName here and in the nested Author class, which appends " (Author)".
	 */
	static String NAME = "Scopus";

	@Override
	public String getName(){
		return NAME;
	}

	@Override
	public boolean isEngaged(){
		return isEngaged;
	}
	
	/**
	 * Compared as "name / Japan" against the affiliation strings built in
	 * analyzeScopusAffiliation; the match is exact and case-sensitive.
	 */
	private static final Set<String> s_MyOrganizationNames
	= new HashSet<String>(Arrays.asList("Tokushima University", "Tokushima University Faculty of Medicine", "Tokushima University Hospital"));
	
	
	/**
	 * Own-organization affiliation ids shared with Common; read by AuInfo.belongToMyOrganization
	 * and by the AF-ID check at the end of analyzeScopusData.
	 */
	public static final Set<String> s_MyOrganizationIds = Common.s_MyOrganizationIds;
	
	private final String MyCountryName = "Japan";

	public static final boolean isEngaged = true;
	public static final String SysId = "Scopus.com";
	public static final String HTML_BGC = "#c0ffe0";

	/**
	 * Stays null until the first getColor call creates it.
	 */
	private Color Color_BGC;
	
	/**
	 * Compared with UData.getDataType() in the import dispatchers to choose the XML or HTML
	 * branch.
	 */
	private static final String
		MimeType_HTML = "text/html",
		MimeType_XML = "application/xml",
		MimeType_JSON = "application/json";

	/**
	 * Handles Scopus author ids through Scopus.auidHandler: it opens author pages and builds
	 * captions from an AuthorProfile, while tuple creation, import URL and search do nothing here.
	 */
	public static class Author extends EdbExtDBSpi {
		public Author(EDB ec){ super(ec,Scopus.auidHandler); }

		@Override
		public String getName(){
			return NAME+" (Author)";
		}
		
		@Override
		public boolean isEngaged(){ return isEngaged; }

		@Override
		public Color getColor(){
			// Builds a fresh EdbExtDB_Scopus on each call only to reuse its colour, so the author
			// view shows the same background as articles.
			return new EdbExtDB_Scopus(edb).getColor();
		}

		@Override
		public URL getHelpPage(){
			try {
				// A malformed help URL is printed to stderr and null is returned.
				return new URL(HELPPAGE);
			} catch (MalformedURLException ex) {
				System.err.println(ex); return null;
			}
		}
		
		@Override
		public EdbTuple createTuple(String id){ return null; }

		@Override
		public URL importURL(String id){ return null; }

		@Override
		public void search(String term){ }

		@Override
		public void openPage(String text){
			// Blank text opens nothing; otherwise the text is parsed as an author id and the URL
			// built from it is opened.
			if ( TextUtility.textIsValid(text) )EdbFile.open(idhdr.createId(text).createURL());
		}
		
		static String WWWHOME = "https://www.scopus.com/search/form.url?display=authorLookup";

		@Override
		public void openHome(){
			try {
				EdbFile.open(new URL(WWWHOME));
			}catch ( MalformedURLException ex ){
				edb.trace(ex);
			}
		}

		@Override
		public String getCaption(String id){
			// The profile is built from the repository entry for the author id; the caption starts
			// as its full name, or empty when the profile is unavailable.
			AuthorProfile profile = new AuthorProfile(edb.egRepGet(AuthorProfile.idHandler.createId(id)),null);
			String cap = profile != null && profile.isAvailable() ? profile.getFullName() : "";
			if ( profile != null && profile.isAvailable() ){
				// An alias profile appends its target AU-IDs comma-separated directly after the
				// name, e.g. "[alias: 111,222]"; a non-alias profile whose own AU-ID differs from
				// the requested id gets " [moveto: <id>]" instead.
				if ( profile.isAlias() ){
					StringBuilder sb = new StringBuilder();
					for ( Scopus.ScopusAuId alias : profile.getAliasAuIds() ){
						if ( TextUtility.textIsValid(sb) )sb.append(",");
						sb.append(alias.getLocalId(1));
					}
					cap += "[alias: "+sb+"]";
				} else {
					if ( profile.getAuId() != null && !new Scopus.ScopusAuId(id).equals(profile.getAuId()) ){
						cap += " [moveto: "+profile.getAuId().getLocalId(1)+"]";
					}
				}
			}
			return cap;
		}
	}

	@Override
	public synchronized Color getColor(){
		// Created once under the method lock so concurrent callers share one object; Color rounds
		// each float by r*255+0.5, giving RGB 191,255,223, close to HTML_BGC.
		if ( Color_BGC == null )Color_BGC = new Color(0.75f , 1f , 0.875f);
		return Color_BGC;
	}
	
	/**
	 * The template "Action=search/DOI=$1" receives the DOI's local part; the createId_ methods
	 * below pass getLocalId(1) of each typed id into these handlers.
	 */
	public final static Logistics.IdHandler<Common> idHandler_SearchByDOI = new Logistics.IdHandler<Common>("Scopus/SearchByDOI","Scopus.com",1,"Action=search/DOI=$1",true,null,Common::new){};
	
	public final static Logistics.IdHandler<Common> idHandler_SearchByPMID = new Logistics.IdHandler<Common>("Scopus/SearchByPMID","Scopus.com",1,"Action=search/PMID=$1",false,null,Common::new){};

	public final static Scopus.ArticleIdHandler<Common> idHandler_DetailsEID = new Scopus.ArticleIdHandler<Common>("DetailsEID","Action=details/eid=$1",null,Common::new){};
	
	public static Logistics.Id<Common> createId_SearchByDOI(DOI doi){
		return idHandler_SearchByDOI.createId(doi.getLocalId(1));
	}
	
	public static Logistics.Id<Common> createId_SearchByPMID(PubMed.PMID pmid){
		return idHandler_SearchByPMID.createId(pmid.getLocalId(1));
	}

	public static Logistics.Id<Common> createId_DetailsEID(Scopus.ScopusArticleId eid){
		return idHandler_DetailsEID.createId(eid.getLocalId(1));
	}
	
	static String WWWHOME = "https://www.scopus.com";

	/**
	 * Search template: $kind$ and $text$ form the query kind(text), %28 and %29 being the encoded
	 * parentheses, and $length$ is that query's character count, all filled by getSearchURL.
	 */
	static final String Advanced_SEARCH
		= "https://www.scopus.com/results/results.url?sort=plf-f&src=s&sot=a&sdt=a&sl=$length$&s=$kind$%28$text$%29&origin=searchadvanced";

	private static final String MetricValues
		= "https://www.scopus.com/record/pubMetDataAjax.uri?eid=$eid$";

	static String HELPPAGE = "http://docs.example/EDB/guide/ScopusToEDB.pdf";

	@Override
	public URL getHelpPage(){
		try {
			return new URL(HELPPAGE);
		} catch (MalformedURLException ex) {
			System.err.println(ex); return null;
		}
	}

	private boolean debug = false;

	/**
	 * Article ids go through Scopus.eidHandler, which openPage uses to build the page URL.
	 */
	public EdbExtDB_Scopus(EDB ec){ super(ec,Scopus.eidHandler); }

	@Override
	public void openHome(){
		try {
			// A malformed home URL is traced and nothing is opened.
			EdbFile.open(new URL(WWWHOME));
		}catch ( MalformedURLException ex ){
			edb.trace(ex);
		}
	}

	@Override
	public void openPage(String text){
		if ( TextUtility.textIsValid(text) )EdbFile.open(idhdr.createId(text).createURL());
	}
		
	/**
	 * Returns null when the assembled URL is malformed, after tracing the exception to edb.
	 */
	public URL getSearchURL(String kind,String text){
		try {
			// The input is first converted from DML to plain text so no markup reaches the query.
			text = EdbDoc.textToDMLText(edb, PLAIN.class, text).toString();
			// For title searches the text is lower-cased and parentheses and double quotes become
			// spaces, so they cannot close the kind(text) expression early, before ExtDBCommon
			// removes fault words.
			if ( "TITLE".equals(kind) || "SRCTITLE".equals(kind) ){
				text = TextUtility.textToOneLine(
						text
						.toLowerCase()
						.replaceAll("[(\")]"," "));
				text = ExtDBCommon.eliminateFaultWord(text);
			}
			// Length of the unencoded query kind(text): kind, "(", text, ")". E.g. kind TITLE and
			// text "heart" give 5+1+5+1 = 12, the length of TITLE(heart); the URL-encoded text is
			// substituted only afterwards.
			int len = kind.length() +1 +text.length() +1;
			return new URL(
				Advanced_SEARCH
				.replace("$length$", ""+len)
				.replace("$kind$", kind)
				.replace("$text$", TextUtility.textURLEncode(text))
				);
		}catch ( MalformedURLException ex ){
			edb.trace(ex);
			return null;
		}
	}
	public void searchPage(String kind,String text){
		EdbFile.open(getSearchURL(kind,text));
	}

	@Override
	public String getCaption(String scopusid){
		// Only text accepted by the EID handler is looked up; anything else yields an empty
		// caption.
		if( !Scopus.eidHandler.checkIDText(scopusid) )return "";
		
		// Fetches the details record for this EID from the repository; a missing record, an XML
		// that yields no article, or a UTLF error all give an empty caption, otherwise the subtype
		// description such as "Review".
		UTLF u = edb.egRepGet(createId_DetailsEID(new Scopus.ScopusArticleId(scopusid)));
		if ( u == null )return "";

		try {
			Article article = importArticleFromDetails_XML(u,null);
			if ( article == null )return "";
			return article.subtypeDescription;
			
		} catch (UTLFException e) {
			return "";
		}
	}
	
	@Override
	public URL importURL(String eid){
		return null;
	}

	@Override
	public void search(String term){
	}

	@Override
	public EdbTuple createTuple(String id){ return null; }
	
	/* ---------------------------------------------------------------
	 * IMPORT
	 */
	
	public static class Article extends EdbArticle {
		/**
		 * Callers go through createTuple, which binds the tuple to the "article" table.
		 */
		Article(EDB ec,EdbTable table){ super(ec,table); }
		
		/**
		 * Set from the subtypeDescription element in analyzeScopusData; stays empty when the
		 * record has none.
		 */
		String subtypeDescription = "";
		
		public static Article createTuple(EDB ec){
			return new Article(ec,ec.getTable("article"));
		}
		
		/**
		 * Keyed by AU-ID; the linked map keeps authors in the order of their first appearance, and
		 * a repeated AU-ID is merged into the existing entry instead of being added.
		 */
		Map<String,AuInfo> m_auId2auInfo = new LinkedHashMap<String,AuInfo>();
		/**
		 * Keyed by AF-ID; analyzeScopusAffiliation keeps the first AffInfo seen for each id.
		 */
		Map<String,AffInfo> m_afId2affInfo = new HashMap<String,AffInfo>();
		/**
		 * Set at the end of analyzeScopusData from both the affiliation names and the AF-IDs.
		 */
		boolean affiliatedToMyOrganization;
		
		/**
		 * 論文に含まれる著者のID（AU-ID）を取得します。
		 * @return IDのコレクション
		 */
		public Set<String> getAuIds(){ return m_auId2auInfo.keySet(); }
		/**
		 * 論文に含まれる著者の統計を返します。
		 * @return 統計のコレクション
		 */
		public Collection<AuInfo> getAuInfos(){ return m_auId2auInfo.values(); }
		/**
		 * 論文に含まれる機関のID（AF-ID）を取得します。
		 * @return IDのコレクション
		 */
		public Set<Scopus.ScopusAfId> getAffiliationIds(){
			// A new set is built on each call, so callers may change it without touching the
			// article.
			Set<Scopus.ScopusAfId> set = new HashSet<Scopus.ScopusAfId>();
			for ( AffInfo affInfo : m_afId2affInfo.values() ){
				set.add(affInfo.getId());
			}
			return set;
		}
		/**
		 * 論文に含まれる海外機関のID（AF-ID）を取得します。
		 * @return IDのコレクション
		 */
		public Set<Scopus.ScopusAfId> getForeignAffiliationIds(){
			Set<Scopus.ScopusAfId> set = new HashSet<Scopus.ScopusAfId>();
			for ( AffInfo affInfo : m_afId2affInfo.values() ){
				// Only the country Japan, in any case, is skipped; an affiliation with no country
				// counts as foreign here, whereas AffInfo.outsideOfJapan requires a country.
				if ( "Japan".equalsIgnoreCase(affInfo.country) )continue;
				set.add(affInfo.getId());
			}
			return set;
		}
		/**
		 * 機関の統計を返します。
		 * @param afid 機関ID
		 * @return 機関の統計
		 */
		public AffInfo getAffInfo(UTLFId afid){
			// The UTLF id is reduced to its local AF-ID so it matches the map's string keys; an
			// unknown id gives null.
			return m_afId2affInfo.get(new Scopus.ScopusAfId(afid).getLocalId(1));
		}
		public List<AuInfo> getAuInfosBelongToAffiliation(UTLFId afid){
			// Collects, in author order, every author whose afid set contains this affiliation's
			// local id; the list is empty when none does.
			String id = new Scopus.ScopusAfId(afid).getLocalId(1);
			List<AuInfo> l_authors = new ArrayList<AuInfo>();
			for ( AuInfo au : m_auId2auInfo.values() ){
				if ( au.s_afid.contains(id) )l_authors.add(au);
			}
			return l_authors;
		}
		/**
		 * 本学所属著者を含むならtrueを返します
		 * @return 本学所属著者を含むならtrue
		 */
		public boolean affiliatedToMyOrganization(){ return affiliatedToMyOrganization; }
		/*
		 * 撤回論文ですか？
		 */
		boolean retracted = false;
		/**
		 * Reports the flag that analyzeScopusData sets when the subtype description is
		 * "Retracted".
		 */
		@Override
		public boolean hasBeenRetracted(){ return retracted; }
	}

    public Article importArticleFromSearch(UTLF utlf) throws UTLFException {
    	// Same as the two-argument form without a debug writer.
    	return importArticleFromSearch(utlf,null);
    }

    /*
     * 検索結果から論文情報を取得します
     */
    public Article importArticleFromSearch(UTLF utlf,PrintWriter wr) throws UTLFException {
        // A null UTLF, or one without a single UData object, is rejected with UTLFException rather
        // than returning null.
        if ( utlf == null )throw new UTLFException("Scopus: Illegal UTLF");
        final String id = utlf.getTitle();
        
        UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
        if ( data == null )throw new UTLFException("Scopus: Data is not found.");
        // XML data is parsed as a details record, HTML as a search-results page, and any other
        // type returns null.
        switch ( data.getDataType() ){
        case MimeType_XML:
        	return importArticleFromDetails_XML(utlf,wr);
        case MimeType_HTML:
        	return importArticleFromSearch_HTML(utlf,wr);
        default:
    		return null;
        }
    }
    /*
     * 論文詳細から論文情報を取得します
     */
    public Article importArticleFromDetails(UTLF utlf) throws UTLFException {
    	return importArticleFromDetails(utlf,null);
    }
    /*
     * 論文詳細から論文情報を取得します
     */
    public Article importArticleFromDetails(UTLF utlf,PrintWriter wr) throws UTLFException {
        if ( utlf == null )throw new UTLFException("Scopus: Illegal UTLF");
        final String id = utlf.getTitle();
        
        UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
        if ( data == null )throw new UTLFException("Scopus: Data is not found.");
        // XML goes to the same parser as search results; HTML is read as a details page.
        switch ( data.getDataType() ){
        case MimeType_XML:
        	return importArticleFromDetails_XML(utlf,wr);
        case MimeType_HTML:
        	return importArticleFromDetails_HTML(utlf,wr);
        default:
    		return null;
        }
    }
    
    /**
     * Leaves exactly one @.scopus value: an existing column is emptied first, otherwise a new one
     * is created from the table's @.scopus definition and appended.
     */
    private void setScopusID(Article article,String eid){
		EdbTC tc = article.seek("@.scopus");
		if ( tc != null ){
			tc.removeAll();
		} else {
			tc = new EdbTC(article,article.getTable().seek("@.scopus"));
			article.append(tc);
		}
		tc.add(new EdbDatum(tc,eid,null,null));
    }
    
    /**
     * Three-letter month prefixes; a month token matches by starting with one of them, so "March"
     * and "Mar." both give 3.
     */
    private static String[] mname = {"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};
    
    /**
     * Parses display dates split on single spaces after joining to one line: one token is a year,
     * two are month and year, three are day, month and year. E.g. "15 March 2019" gives d=15, m=3,
     * y=2019 and "Spring 2010" gives m=3, y=2010. Unread parts stay 0 and are traced, yet the
     * EdbDate is still returned, so callers check isUsable.
     */
    private EdbDate analyzeDate(String s){
		s = TextUtility.textToOneLine(s);
		String[] ss = s.split(" ");
		int y = 0;
		int m = 0;
		int d = 0;
		if ( ss.length == 1 ){
			y = TextUtility.textToInteger(ss[0]);
		} else if ( ss.length == 2 ){
			String mn = ss[0].toLowerCase();
			int i; for ( i=0; i<mname.length; i++ )if ( mn.startsWith(mname[i]) )m = i+1;
			if ( m==0 ){
				// Season names stand in for months: spring 3, summer 6, fall 9, winter 12.
				if ( mn.startsWith("spr") )m=3; // spring
				else if ( mn.startsWith("sum") )m=6; // summer
				else if ( mn.startsWith("fal") )m=9; // fall
				else if ( mn.startsWith("win") )m=12; // winter
			}
			if ( m==0 )edb.trace("Illegal Month: "+s);
			y = TextUtility.textToInteger(ss[1]);
		} else if ( ss.length == 3 ){
			String mn = ss[1].toLowerCase();
			int i; for ( i=0; i<mname.length; i++ )if ( mn.startsWith(mname[i]) )m = i+1;
			if ( m==0 ){
				if ( mn.startsWith("spr") )m=3; // spring
				else if ( mn.startsWith("sum") )m=6; // summer
				else if ( mn.startsWith("fal") )m=9; // fall
				else if ( mn.startsWith("win") )m=12; // winter
			}
			if ( m==0 )edb.trace("Illegal Month: "+s);
			d = TextUtility.textToInteger(ss[0]);
			if ( d==0 )edb.trace("Illegal Day: "+s);
			y = TextUtility.textToInteger(ss[2]);
		} else {	
			edb.trace("Illegal Date: "+s);
		}
		if ( y == 0 )edb.trace("Illegal Year: "+s);
		return new EdbDate(y,m,d);
    }
	
	/**
	 * p_search_body keeps everything after the body tag with the onBodyLoad handler in group 1;
	 * any no-result pattern means an empty search; the results patterns capture the total count in
	 * two page layouts; each result pattern captures the first row as 1 EID, 2 document, 3
	 * authors, 4 year, 5 source, 6 cited-by count. DOTALL lets the wildcards span line breaks.
	 */
	private Pattern
		p_search_body = Pattern.compile(
			".*<html\\s?[^>]*>.*?<body onLoad=\"onBodyLoad\\(\\);\">(.*)",
			Pattern.DOTALL),
		p_search_noresult[] = {
			Pattern.compile(".*<h2 class=\"txtLarge errText marginB5\">No results were found\\.</h2>.*",Pattern.DOTALL),
			Pattern.compile(".*<div id=\"warningMsgContainer\"[^>]*>\\s*No documents were found.\\s*</div>.*",Pattern.DOTALL),
			Pattern.compile(".*<div id=\"warningMsgContainer\"[^>]*>\\s*Warning message\\s*No documents were found.\\s*</div>.*",Pattern.DOTALL),
            Pattern.compile(".*<div id=\"clusterMessages\">\\s*</div>\\s*<div class=\"alert alert-danger\">[^<]*?<p>\\s*No documents were found\\.\\s*</p>\\s*</div>.*",Pattern.DOTALL),
		},
		p_search_results[] = {
			Pattern.compile(".*<div id=\"leftColumn\">.*?<div id=\"rightColumn\">.*?<div id=\"resultsHeader\">(.*?)document results.*?\\|.*?Analyze results.*",Pattern.DOTALL),
			Pattern.compile(".*Edit \\| Save \\| Set alert \\| Set feed ([,\\d]+) documents? results? View secondary documents.*",Pattern.DOTALL),
		},
		p_search_result[] = {
			Pattern.compile(
				 ".*?<ul id=\"documentListUl\" class=\"[\\w\\s]*\">"
				+"\\s*<li class=\"\">"
				+"\\s*<div id=\"resultDataRow0\">"
				+"\\s*<input [^>]*?name=\"selectedEIDs\"[^>]*?value=\"([^\"]*)\"[^>]*>"
				+".*?<label .*?>\\s*result\\s*1\\s*</label>"
				+"\\s*<label class=\"hidden-label\">Document</label>"
				+"\\s*(.*?)\\s*<label class=\"hidden-label\">Authors of Document</label>"
				+"\\s*(.*?)\\s*<label class=\"hidden-label\">Year the Document was Publish</label>"
	            +"\\s*(.*?)\\s*<label class=\"hidden-label\">Source of the Document</label>"
	            +"\\s*(.*?)\\s*<label class=\"hidden-label\">Number of Documents that reference this Document</label>"
	            +"\\s*([,\\d]+)\\s*<br/>\\s*Cited\\s*<br/>\\s*by\\s*</div>"
				+".*?</ul>"
				+".*",
				Pattern.DOTALL),
			Pattern.compile(
				 ".*?<ul class=\"documentListData[\\w\\s]*\">"
				+"\\s*<li class=\"dataCol1[\\w\\s]*?\">\\s*"
				+"<input [^>]*?name=\"selectedEIDs\"[^>]*?value=\"([^\"]*)\"[^>]*>"
				+".*?<label .*?>\\s*result\\s*1\\s*</label>"
				+"\\s*</li>"
				+"\\s*<li class=\"dataCol2[\\w\\s]*?\">\\s*(.*?)\\s*\\s*</li>"
				+"\\s*<li class=\"dataCol3[\\w\\s]*?\">\\s*(.*?)\\s*</li>"
	            +"\\s*<li class=\"dataCol4[\\w\\s]*?\">\\s*(.*?)\\s*</li>"
	            +"\\s*<li class=\"dataCol5[\\w\\s]*?\">\\s*(.*?)\\s*</li>"
	            +"\\s*<li class=\"dataCol6[\\w\\s]*?\">\\s*([,\\d]+)\\s*?</li>"
				+"\\s*</ul>"
				+".*",
				Pattern.DOTALL)
		};

    /**
     * Shapers run in three stages: pre removes non-breaking space entities, images, noscript and
     * script blocks; rep normalises div and a tags and unwraps class-only spans and bare divs and
     * spans; post drops remaining links, font and bold tags and collapses whitespace. The search
     * patterns are written against this shaped text.
     */
    private ExtDBCommon.HTMLBodyShaper[]
    	search_shaver_pre = {
        	new ExtDBCommon.HTMLBodyShaper("&nbsp;",""),
        	new ExtDBCommon.HTMLBodyShaper("<img[^>]*>",""),
        	new ExtDBCommon.HTMLBodyShaper("<noscript>(.*?)</noscript>",""),
        	new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>",""),
        },
        search_shaver_rep = {
            new ExtDBCommon.HTMLBodyShaper("<div ([^<]*?)\\s*class=\"[\\w\\s]*\"\\s*>","<div $1>"),
            new ExtDBCommon.HTMLBodyShaper("<div class=\"[\\w\\s]*\"\\s*([^<]*?)\\s*>","<div $1>"),
	    	new ExtDBCommon.HTMLBodyShaper("<a[^>]*href=\"([^\"]*)\"[^>]*>","<a href=\"$1\">"),
	    	new ExtDBCommon.HTMLBodyShaper("<span class=\"[\\w\\-\\s]*\"\\s*>(.*?)</span>","$1"),
	    	new ExtDBCommon.HTMLBodyShaper("<div\\s*>(.*?)</div>","$1"),
	    	new ExtDBCommon.HTMLBodyShaper("<span\\s*>(.*?)</span>","$1"),
        },
        search_shaver_post = {
	    	new ExtDBCommon.HTMLBodyShaper("<a [^>]*>(.*?)</a>","$1"),
	    	new ExtDBCommon.HTMLBodyShaper("<font[^>]*>(.*?)</font>","$1"),
			new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>","$1"),
	    	new ExtDBCommon.HTMLBodyShaper("\\s\\s+"," "),
        };

    
    /**
     * Accepts only a page reporting exactly one result: no-result pages and a zero count give
     * null, any other count throws. The article is returned only when the cited-by count is found;
     * otherwise UTLFException is thrown.
     */
    private Article importArticleFromSearch_HTML(UTLF utlf,PrintWriter wr) throws UTLFException {
        if ( utlf == null )throw new UTLFException("Scopus: Illegal HTML");
        final String id = utlf.getTitle();

        UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
        if ( data == null )throw new UTLFException("Scopus: Data is not found.");
        
        // Carriage returns become newlines so the patterns see one kind of line break.
        StringBuilder html = new StringBuilder(
        	new String(data.getData(), IOUtility.CS_UTF8)
        	.replaceAll("\\r","\n")
		);
        Matcher matcher = p_search_body.matcher(html);
        if ( !matcher.matches() )throw new UTLFException("Scopus: "+id+": results:(!HTML)");
        // Cuts off everything before the captured body in place; html and body refer to the same
        // builder afterwards.
        StringBuilder body = html.delete(0 , matcher.start(1));
        
        for( ExtDBCommon.HTMLBodyShaper bs : search_shaver_pre)body = bs.shapeup(body);
        // The rep stage repeats until a pass leaves the length unchanged, since unwrapping one tag
        // can expose an enclosing tag that the same shapers match only on a later pass.
        while( body.length() > 0 ){
        	int length = body.length();
        	for( ExtDBCommon.HTMLBodyShaper bs : search_shaver_rep)body = bs.shapeup(body);
        	if( body.length() == length )break;
        }
        for( ExtDBCommon.HTMLBodyShaper bs : search_shaver_post)body = bs.shapeup(body);

        // Optional debug sink: the shaped body is written before matching so the patterns can be
        // checked against it.
        if ( wr != null ){
        	wr.println(body); wr.flush();
        }

        // No-result pages are checked first and give null without an error.
        for ( Pattern p : p_search_noresult ){
        	matcher = p.matcher(body);
        	if ( matcher.matches() )return null;
        }

        // The loop stops at the first layout that matches; if none does, the matcher is left on
        // the last pattern and the check below throws.
        for ( Pattern p : p_search_results ){
        	matcher = p.matcher(body);
        	if ( matcher.matches() )break;
        }
        if ( !matcher.matches() )throw new UTLFException("Scopus: "+id+": results is NOT found!");
        String s = matcher.group(1);
        // The count is the first word of the captured text, e.g. "1 " becomes 1.
        int results = TextUtility.textToInteger(TextUtility.textToOneWord(s));
        if ( results == 0 ){
        	edb.trace(id+": results "+(results)+" = 0");
        	return null;
        } else if ( results != 1 ){
            throw new UTLFException("Scopus: "+id+": final counts "+(results)+" != 1");
        }

        if( TextUtility.textIsValid(body) ){
        	Article article = Article.createTuple(edb);
            // Result-row layouts are tried in order like the count patterns; without a match the
            // method falls through to the exception.
            for ( Pattern p : p_search_result ){
            	matcher = p.matcher(body);
            	if ( matcher.matches() )break;
            }
        	if ( matcher.matches() ){
                if(debug){
                    System.out.println();
                    for ( int g=1 ; g<=matcher.groupCount() ; g++ ){
                        System.out.println("\t"+TextUtility.textToOneLine(matcher.group(g)));
                    }
                }

                // Group 4 is the year column, normally one token, which analyzeDate reads as a
                // year only.
                EdbDate date = analyzeDate(matcher.group(4));
                if ( date.isUsable() )article.setDate(date);
                
                s = matcher.group(1);
                if( TextUtility.textIsValid(s) )setScopusID(article,s);
                
                // Cited-by count with thousands separators removed, e.g. "1,234" becomes 1234; an
                // empty group falls through to the exception.
                s = matcher.group(6);
                s = s.replaceAll(",","");
                if( TextUtility.textIsValid(s) ){
                    int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
                	article.setCitation(timescited);
                    return article;
                }
            }
        }
        throw new UTLFException("Scopus: "+id+": times cited is NOT found!");
    }
	
    /**
     * p_details_body keeps the container div's content up to the last closing div before the page
     * end; the timescited patterns cover three wordings of the cited-by figure; p_details_info
     * captures source title, volume info with the date in group 3, EID, title, authors and
     * abstract; the DOI and PubMed ID patterns read the labelled fields.
     */
    private Pattern
        p_details_body = Pattern.compile(
        	".*<html\\s?[^>]*>.*<body onLoad=\"onBodyLoad\\(\\);\">"+
			".*?<div id=\"container\">(.*)</div>"+
        	".*?</body>\\s*</html>\\s*",
        	Pattern.DOTALL),
		p_details_timescited[] = {
			Pattern.compile(".*?<h2 class=\".*?\">\\s*Cited by ([,\\d]*) documents? since[^<]*</h2>.*",Pattern.DOTALL),
			Pattern.compile(".*?<h2 class=\".*?\">Cited by since .*?</h2>\\s*</div>\\s*<div[^>]*?>\\s*This article has been cited\\s+<a [^>]*?>\\s+([,\\d]*)\\s+times?\\s+</a>\\s+in\\s+Scopus.*",Pattern.DOTALL),
			Pattern.compile(".*?<h2 class=\".*?\">Cited by since .*?</h2>\\s*</div>\\s*<div[^>]*?>\\s*This article has been cited\\s+([,\\d]*)\\s+times?\\s+in\\s+Scopus.*",Pattern.DOTALL),
		},
		p_details_info = Pattern.compile(
			".*<h2 class=\"sourceTitle\">\\s*<a [^>]*?>\\s*(.*?)\\s*</a>\\s*</h2>"+ // $1 Source Title
			"\\s*<div class=\"volumeInfo\">"+
			"(.*?)\\s*,\\s*([^,]*)\\s*,\\s*([^,]*?)\\s*</div>"+ // $2-$4 Volume info ($3 Date)
			".*?<input id=\"currentRecordPageEID\"[^>]*? value=\"([^\"]*)\"[^>]*>"+ // $5 Scopus EID
			".*?<h1 class=\"txtTitle.*?\">(.*?)</h1>"+ // $6 Title
			".*?<p id=\"authorlist\" [^>]*>\\s*(.*?)\\s*</p>"+ // $7 Authors
			".*?<h2 class=\"[\\w-\\s]*\">Abstract</h2>\\s*"+ // $8 Abstract
			"(.*?)\\s*<div.*?>"+
			".*",
			Pattern.DOTALL),
		p_details_doi = Pattern.compile(
			".*?<strong>DOI: </strong>([^<]*?)\\s*<strong>.*",
			Pattern.DOTALL),
		p_details_pmid = Pattern.compile(
			".*?<strong>PubMed ID: </strong><a [^>]*?>(\\d*)</a>\\s*<strong>.*",
			Pattern.DOTALL);

    /**
     * Same staging as the search shapers, but rep does not rewrite class-bearing divs and post
     * removes only empty links, so link text stays in place.
     */
    private ExtDBCommon.HTMLBodyShaper[]
    	details_shaver_pre = {
        	new ExtDBCommon.HTMLBodyShaper("&nbsp;",""),
        	new ExtDBCommon.HTMLBodyShaper("<img[^>]*>",""),
        	new ExtDBCommon.HTMLBodyShaper("<noscript>(.*?)</noscript>",""),
        	new ExtDBCommon.HTMLBodyShaper("<script [^>]*>(.*?)</script>",""),
        },
        details_shaver_rep = {
        	new ExtDBCommon.HTMLBodyShaper("<a[^>]*href=\"([^\"]*)\"[^>]*>","<a href=\"$1\">"),
	    	new ExtDBCommon.HTMLBodyShaper("<span class=\"[\\w\\-\\s]*\"\\s*>(.*?)</span>","$1"),
	    	new ExtDBCommon.HTMLBodyShaper("<div\\s*>(.*?)</div>","$1"),
	    	new ExtDBCommon.HTMLBodyShaper("<span\\s*>(.*?)</span>","$1"),
        },
        details_shaver_post = {
	    	new ExtDBCommon.HTMLBodyShaper("<a [^>]*></a>",""),
	    	new ExtDBCommon.HTMLBodyShaper("<font[^>]*>(.*?)</font>","$1"),
			new ExtDBCommon.HTMLBodyShaper("<b>(.*?)</b>","$1"),
	    	new ExtDBCommon.HTMLBodyShaper("\\s\\s+"," "),
        };

    /**
     * Fills date, DOI and PubMed ID when found, but returns the article only once a cited-by count
     * is matched; without one it throws even if other fields were read.
     */
    private Article importArticleFromDetails_HTML(UTLF utlf,PrintWriter wr) throws UTLFException {
        if ( utlf == null )throw new UTLFException("Scopus: Illegal HTML");
        final String scopusid = utlf.getTitle();

        UData data = UTLFFactory.getSingleObject(UData.class, utlf, null);
        if ( data == null )throw new UTLFException("Scopus: Data is not found.");
        
        StringBuilder html = new StringBuilder(
        	new String(data.getData(), IOUtility.CS_UTF8)
        	.replaceAll("\\r","\n")
		);
        Matcher matcher = p_details_body.matcher(html);
        if ( !matcher.matches() )throw new UTLFException("Scopus: results:(!HTML)");
        // Deleting the tail first keeps matcher.start(1) valid; deleting the head first would
        // shift the text so end(1) would cut at the wrong place.
        StringBuilder body = html.delete(matcher.end(1), html.length()).delete(0 , matcher.start(1)); // 後ろを削除してから前を削除すること
        
        for( ExtDBCommon.HTMLBodyShaper bs : details_shaver_pre)body = bs.shapeup(body);
        while( body.length() > 0 ){
        	int length = body.length();
            for( ExtDBCommon.HTMLBodyShaper bs : details_shaver_rep)body = bs.shapeup(body);
        	if( body.length() == length )break;
        }
        for( ExtDBCommon.HTMLBodyShaper bs : details_shaver_post)body = bs.shapeup(body);

        if ( wr != null ){
        	wr.println(body); wr.flush();
        }

        if( TextUtility.textIsValid(body) ){
        	Article article = Article.createTuple(edb);
            matcher = p_details_info.matcher(body);
            if ( matcher.matches() ){
                // Group 3 is the date part of the volume info; an unusable date is not set.
                EdbDate date = analyzeDate(matcher.group(3));
                if( debug )System.out.println(matcher.group(3)+" : "+date.toString());
                if ( date.isUsable() )article.setDate(date);
                
            	if(debug){
            		for ( int g=1 ; g<=matcher.groupCount() ; g++ ){
            			System.out.println("\t"+matcher.group(g));
            		}
            	}
            }
            
            matcher = p_details_doi.matcher(body);
            if( matcher.matches() ){
            	String doi = TextUtility.textToOneWord(matcher.group(1));
            	if(debug)System.out.println("\tDOI: "+doi);
            	// Added only if non-empty after taking the first word, with no EID link.
            	if( TextUtility.textIsValid(doi) )ExtDBCommon.addDatum(article,"@.doi",EdbEID.NULL,doi,null,null);
            }
            matcher = p_details_pmid.matcher(body);
            if( matcher.matches() ){
            	String pmid = TextUtility.textToOneWord(matcher.group(1));
            	if(debug)System.out.println("\tPMID: "+pmid);
            	if( TextUtility.textIsValid(pmid) )ExtDBCommon.addDatum(article,"@.pmid",EdbEID.NULL,pmid,null,null);
            }
            // Wordings are tried in order; the first whose figure is non-empty after removing
            // commas sets the citation and ends the import.
            for ( Pattern p : p_details_timescited ){
                matcher = p.matcher(body);
                if ( matcher.matches() ){
                    String s = matcher.group(1);
                    s = s.replaceAll(",","");
                    if ( TextUtility.textIsValid(s) ){
                        int timescited = TextUtility.textToInteger(TextUtility.textToOneWord(s));
                    	article.setCitation(timescited);
                        return article;
                    }
                }
            }
        }
        throw new UTLFException("Scopus: "+scopusid+": times cited is NOT found!");
    }
	
    /**
     * Reads a cover date such as "2019-03-15" as EdbDate(2019, 3, 15); blank text or any other
     * number of dash-separated parts gives null, which the caller checks.
     */
    private EdbDate analyzeDate(XMLElement node){
    	String y_m_d = node.text();
		if ( !TextUtility.textIsValid(y_m_d) )return null;
    	String ymd[] = y_m_d.split("-");
    	if ( ymd != null && ymd.length == 3 ){
    		return new EdbDate(
    				TextUtility.textToInteger(ymd[0]),
    				TextUtility.textToInteger(ymd[1]),
    				TextUtility.textToInteger(ymd[2]));
    	}else{
    		return null;
    	}
    }
    
    
    /**
     * Per-author data gathered from one author element; s_afid holds every non-blank AF-ID listed
     * for that author.
     */
    public static class AuInfo {
    	public String
    		url = null,
    		auId = null,
    		name = null,
    		givenname = null,
    		surname = null,
    		initials = null,
    	orcid = null;
    	public HashSet<String> s_afid = new HashSet<String>();
    	public Scopus.ScopusAuId getId(){
    		// Null when no AU-ID was read, so callers must check the result.
    		return TextUtility.textIsValid(auId)
    				? new Scopus.ScopusAuId(auId)
    				: null;
    	}
    	public ORCID getORCID(){
    		return TextUtility.textIsValid(orcid)
    				? new ORCID(orcid)
    				: null;
    	}
    	/** 本学に所属するなら true
    	 */
    	public boolean belongToMyOrganization(){
    		// Intersects a copy, leaving the shared organization id set unchanged; true when any
    		// of the author's AF-IDs is one of the organization's.
    		Set<String> set = new HashSet<String>(EdbExtDB_Scopus.s_MyOrganizationIds);
    		set.retainAll(s_afid);
    		return !set.isEmpty();
    	}
    	/**
    	 * Fills only fields still blank here and unions the AF-IDs, so the first occurrence of an
    	 * author keeps its values when one AU-ID appears more than once in a record.
    	 */
    	void merge(AuInfo other){
    		if ( !TextUtility.textIsValid(url) )url = other.url;
    		if ( !TextUtility.textIsValid(name) )name = other.name;
    		if ( !TextUtility.textIsValid(givenname) )givenname = other.givenname;
    		if ( !TextUtility.textIsValid(surname) )surname = other.surname;
    		if ( !TextUtility.textIsValid(initials) )initials = other.initials;
    		s_afid.addAll(other.s_afid);
    	}
    }
	/**
	 * Reads the children of one author element into an AuInfo, adds at most one @.author datum and
	 * records the AuInfo under its AU-ID; unknown child elements are only traced.
	 */
	private void analyzeScopusAuthor(Article article,XMLElement parent){
		AuInfo auInfo = new AuInfo();
		for( XMLElement node : parent ){
    		String name = node.name();
    		String value = TextUtility.textToOneLine(node.text());
    		if ( "author-url".equals(name) ){
    			auInfo.url = value;
    		}else if ( "authid".equals(name) ){
    			auInfo.auId = value;
    		}else if ( "authname".equals(name) ){
    			auInfo.name = value;
    		}else if ( "given-name".equals(name) ){
    			auInfo.givenname = value;
    		}else if ( "surname".equals(name) ){
    			auInfo.surname = value;
    		}else if ( "initials".equals(name) ){
    			auInfo.initials = value;
    		}else if ( "afid".equals(name) ){
    			if ( TextUtility.textIsValid(value) )auInfo.s_afid.add(value);
    		}else if ( "orcid".equals(name) ){
    			auInfo.orcid = value;
    		}else{
    			edb.trace("analyzeScopusAuthor: "+name+" : "+value);
    		}    			
		}
		// The datum prefers a mapped EID from addAUIDMaptoEID, then "surname given-name", then the
		// authname text; an author with none of these gets no datum but is still recorded if it
		// has an AU-ID.
		if ( TextUtility.textIsValid(auInfo.auId) && m_auid2eid.containsKey(auInfo.auId) ){
			ExtDBCommon.addDatum(article,"@.author",m_auid2eid.get(auInfo.auId),null,null,null);
		} else if ( TextUtility.textIsValid(auInfo.givenname) && TextUtility.textIsValid(auInfo.surname) ){
			String txt = TextUtility.textToOneLine(auInfo.surname+" "+auInfo.givenname);
			if ( TextUtility.textIsValid(txt) ){
				ExtDBCommon.addDatum(article,"@.author",EdbEID.NULL,txt,null,null);
			}
		} else if ( TextUtility.textIsValid(auInfo.name) ){
			String txt = TextUtility.textToOneLine(auInfo.name);
			if ( TextUtility.textIsValid(txt) ){
				ExtDBCommon.addDatum(article,"@.author",EdbEID.NULL,txt,null,null);
			}
		}
		if ( TextUtility.textIsValid(auInfo.auId) ){
			 // A repeated AU-ID is merged into the first entry, keeping the author order of the
			 // first appearance.
			 if ( article.m_auId2auInfo.containsKey(auInfo.auId) ){
			 	article.m_auId2auInfo.get(auInfo.auId).merge(auInfo);
			 } else {
				article.m_auId2auInfo.put(auInfo.auId,auInfo);
			 }
		}
    }
    
    /**
     * Filled through addAUIDMaptoEID; being an instance field, it applies only to imports run on
     * this same object, and a later put for the same AU-ID replaces the earlier one.
     */
    private HashMap<String,EdbEID> m_auid2eid = new HashMap<String,EdbEID>();
    
    public void addAUIDMaptoEID(String auid,EdbEID mapto){
    	m_auid2eid.put(auid,mapto);
    }

    /** AFFILIATE INFORMATION */
    public static class AffInfo {
		/**
		 * Fields mirror the affiliation element's children; any of them may stay null.
		 */
		public String
			url = null,
			afId = null,
			name = null,
			name_var = null,
			city = null,
			country = null;
		public Scopus.ScopusAfId getId(){
			return new Scopus.ScopusAfId(afId);
		}
		/** 海外機関ですか？ */
		public boolean outsideOfJapan(){
			// False when the country is blank, so an unknown country is not treated as foreign.
			return TextUtility.textIsValid(country) && !"Japan".equalsIgnoreCase(country);
		}
    }
    /**
     * Collects affiliation data across one record: s_names holds distinct "name / country"
     * strings, s_countries distinct countries, and l_names one entry per affiliation element in
     * document order.
     */
    private static class AffAcc {
    	HashSet<String> s_names = new HashSet<String>();
    	HashSet<String> s_countries = new HashSet<String>();
    	ArrayList<String> l_names = new ArrayList<String>();
    }
    private void analyzeScopusAffiliation(Article article,XMLElement parent,AffAcc ai){
    	AffInfo affInfo = new AffInfo();
    	for( XMLElement node : parent ){
    		String name = node.name();
    		String value = TextUtility.textToOneLine(node.text());
    		if ( "affiliation-url".equals(name) ){
    			affInfo.url = value;
    		}else if ( "afid".equals(name) ){
    			affInfo.afId = value;
    		}else if ( "affilname".equals(name) ){
    			affInfo.name = value;
    		}else if ( "name-variant".equals(name) ){
    			affInfo.name_var = value;
    		}else if ( "affiliation-city".equals(name) ){
    			affInfo.city = value;
    		}else if ( "affiliation-country".equals(name) ){
    			affInfo.country = value;
    		}else{
    			edb.trace("analyzeScopusAffiliation: "+name+" : "+value);
    		}
    	}
    	// Only non-blank countries are counted, so the collaboration test sees distinct known
    	// countries.
    	if ( TextUtility.textIsValid(affInfo.country) )ai.s_countries.add(affInfo.country);
    	// The name gets the country appended, e.g. a name X in Japan becomes "X / Japan", the form
    	// compared with the organization names later.
    	if ( TextUtility.textIsValid(affInfo.name) ){
			String name = affInfo.name;
			if ( TextUtility.textIsValid(affInfo.country) )name += " / "+affInfo.country;
			ai.s_names.add(name);
			ai.l_names.add(name);
		} else {
			// An unnamed affiliation still adds "" so positions in l_names stay aligned with the
			// authors.
			ai.l_names.add("");
		}
		// The first AffInfo for an AF-ID wins; later duplicates are ignored.
		if ( TextUtility.textIsValid(affInfo.afId) && !article.m_afId2affInfo.containsKey(affInfo.afId) ){
			article.m_afId2affInfo.put(affInfo.afId,affInfo);
		}
    }
    
    /**
     * Maps subtype descriptions to EDB kind EIDs, with several descriptions sharing one EID;
     * analyzeScopusData keeps the EID of the last mapped description.
     */
    private static HashMap<String,EdbEID> m_subtype2kind = new HashMap<String,EdbEID>();
    static {
        m_subtype2kind.put("Article",new EdbEID(10443));
        m_subtype2kind.put("Article in Press",new EdbEID(10443));
        m_subtype2kind.put("Book",new EdbEID(10442));
        m_subtype2kind.put("Chapter",new EdbEID(10442));
        m_subtype2kind.put("Editorial",new EdbEID(10442));
		m_subtype2kind.put("Book Chapter",new EdbEID(10442));
        m_subtype2kind.put("Conference Paper",new EdbEID(10446));
        m_subtype2kind.put("Letter",new EdbEID(10444));
        m_subtype2kind.put("Note",new EdbEID(60752));
        m_subtype2kind.put("Erratum",new EdbEID(60752));
        m_subtype2kind.put("Review",new EdbEID(10445));
        m_subtype2kind.put("Conference Review",new EdbEID(10445));
        m_subtype2kind.put("Short Survey",new EdbEID(10445));
        m_subtype2kind.put("Business Article",new EdbEID(10445));
        m_subtype2kind.put("Report",new EdbEID(60753));
        m_subtype2kind.put("Abstract Report",new EdbEID(60753));
        m_subtype2kind.put("Data Paper",new EdbEID(60753));
    }

	/**
	 * Fills the article from the children of one entry element, dispatching on element name; the
	 * EID, ISSN, affiliation links, collaboration and kind are only gathered during the loop and
	 * applied after it.
	 */
	private void analyzeScopusData(Article article, XMLElement parent){
		// An entry containing an error element adds nothing to the article.
		for( XMLElement node : parent ){ if ( "error".equals(node.name()) )return; }
		String
			issn = null,
			eissn = null,
			eid = null;
		AffAcc aff_info = new AffAcc();
		EdbEID article_kind = EdbEID.NULL;
		for ( XMLElement node : parent ){
    		String name = node.name();
    		if ( "link".equals(name) ){
    			// OPEN URL
    		} else if ( "author".equals(name) ){
    			analyzeScopusAuthor(article,node);
    		} else if ( "affiliation".equals(name) ){
				analyzeScopusAffiliation(article,node,aff_info);
    		} else if ( "dc:title".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
				if ( TextUtility.textIsValid(TextUtility.textToOneLine(txt)) ){
		    		ExtDBCommon.addDatum(article,"@.title",EdbEID.NULL,ExtDBCommon.applyXMLTextReplacers(txt),null,null);
				}
    		} else if ( "dc:description".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
				if ( TextUtility.textIsValid(TextUtility.textToOneLine(txt)) ){
		    		ExtDBCommon.addDatum(article,"@.summary",EdbEID.NULL,ExtDBCommon.applyXMLTextReplacers(txt),null,null);
				}
    		} else if ( "citedby-count".equals(name) ){
				String txt = TextUtility.textToOneLine(node.text());
				// Only a pure integer count is used as the citation.
				if ( TextUtility.textIsInteger(txt) ){
					article.setCitation(TextUtility.textToInteger(txt));
				}
    		} else if ( "pubmed-id".equals(name) ){
				// PubMed ids and DOIs are stored only when the PubMed handler or TextUtility
				// accepts their syntax.
				String txt = TextUtility.textToOneLine(node.text());
				if ( PubMed.pmidHandler.checkIDText(txt) )ExtDBCommon.addDatum(article,"@.pmid",EdbEID.NULL,txt,null,null);
    		} else if ( "prism:doi".equals(name) ){
				String txt = TextUtility.textToOneLine(node.text());
				if ( TextUtility.textIsDOI(txt) )ExtDBCommon.addDatum(article,"@.doi",EdbEID.NULL,txt,null,null);
    		} else if ( "prism:url".equals(name) ){
    			// Scopus.ArticleId
    		} else if ( "prism:volume".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			if( TextUtility.textIsValid(txt) )ExtDBCommon.addDatum(article,"@.volume",EdbEID.NULL,txt,null,null);
    		} else if ( "prism:issueIdentifier".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			if( TextUtility.textIsValid(txt) )ExtDBCommon.addDatum(article,"@.number",EdbEID.NULL,txt,null,null);
    		} else if ( "prism:pageRange".equals(name) ){
    			// Page range "123-130" is stored as "123 130", a single page "e45" as "e45 e45"; a
    			// dash at position 0 is not taken as a separator.
    			String txt = TextUtility.textToOneWord(node.text());
    			if ( TextUtility.textIsValid(txt) ){
    				if ( txt.indexOf("-") > 0 ){
    					ExtDBCommon.addDatum(article,"@.page",EdbEID.NULL,txt.replace("-"," "),null,null);
    				} else {
    					ExtDBCommon.addDatum(article,"@.page",EdbEID.NULL,txt+" "+txt,null,null);
    				}
    			}
    		} else if ( "dc:identifier".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			if( TextUtility.textIsValid(txt) ){
    				// "SCOPUS_ID:123" becomes "2-s2.0-123", used only if no EID was set yet; an
    				// eid element always overwrites, so an explicit eid wins whatever the element
    				// order.
    				if ( txt.startsWith("SCOPUS_ID:") ){
    					if ( !TextUtility.textIsValid(eid) )eid = "2-s2.0-"+txt.substring("SCOPUS_ID:".length());
    				} else{
        				edb.trace("analyzeScopusData: "+name+" : "+txt);
    				}
    			}			
    		} else if ( "eid".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			if( TextUtility.textIsValid(txt) )eid = txt;
    		} else if ( "prism:publicationName".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			if( TextUtility.textIsValid(txt) ){
        			// Dashes in the journal name become spaces before the XML text replacers run.
        			ExtDBCommon.addDatum(article,"@.magazine",EdbEID.NULL,
        					ExtDBCommon.applyXMLTextReplacers(txt.replace("-"," ")),null,null);
    			}
    		} else if ( "prism:issn".equals(name) ){
				// Only the first valid ISSN is kept; the e-ISSN is used later only if no print
				// ISSN was found.
				if ( !TextUtility.textIsValid(issn) ){
					String txt = TextUtility.textToOneLine(node.text());
					txt = TextUtility.textBeISSN(txt);
					if ( TextUtility.textIsISSN(txt) )issn = txt;
				}
    		} else if ( "prism:eIssn".equals(name) ){
				if ( !TextUtility.textIsValid(eissn) ){
					String txt = TextUtility.textToOneLine(node.text());
					txt = TextUtility.textBeISSN(txt);
					if ( TextUtility.textIsISSN(txt) )eissn = txt;
				}
    		} else if ( "prism:isbn".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			if( TextUtility.textIsValid(txt) ){
    				ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"ISBN: "+txt,null,null);
    			}
    		} else if ( "prism:coverDate".equals(name) ){
    			EdbDate date = analyzeDate(node);
    			if ( date != null )if ( date.isUsable() )article.setDate(date);
    		} else if ( "authkeywords".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			if ( TextUtility.textIsValid(txt) ){
    				// The keyword list is split on a literal "|", quoted because | means
    				// alternation in a regex; blank pieces are skipped.
    				String[] keywords = txt.split(Pattern.quote("|"));
    				if ( keywords != null )
    					for ( String kw : keywords ){
    						kw = TextUtility.textToOneLine(kw);
    						if ( TextUtility.textIsValid(kw) ){
					    		ExtDBCommon.addDatum(article,"@.keyword",EdbEID.NULL,
					    				ExtDBCommon.applyXMLTextReplacers(kw),null,null);
    						}
    					}
    			}   			
    		} else if ( "subtype".equals(name) ){
    		} else if ( "subtypeDescription".equals(name) ){
    			String txt = TextUtility.textToOneLine(node.text());
    			// Blank descriptions are skipped without touching kind or retracted.
    			if ( !TextUtility.textIsValid(txt) )continue;
    			
				// Stored for captions even when the description maps to no kind.
				article.subtypeDescription = txt;
				if ( m_subtype2kind.containsKey(txt) ){
					article_kind = m_subtype2kind.get(txt); continue;
				}
				if ( "Retracted".equalsIgnoreCase(txt) ){
					article.retracted = true;
				} else {
					System.err.println("Scopus.analyzeScopusData: Unknown article kind: "+txt); break;
				}
    		} else if ( "prism:aggregationType".equals(name)
    				 || "prism:coverDisplayDate".equals(name)
    				 || "dc:creator".equals(name)
    				 || "intid".equals(name)
    				 || "pii".equals(name)
    				 || "article-number".equals(name)
    				 || "source-id".equals(name)
    				 || "author-count".equals(name)
    				 || "message".equals(name)
    				 || "fund-acr".equals(name)
    				 || "fund-no".equals(name)
    				 || "fund-sponsor".equals(name)
    				 || "openaccess".equals(name)
    				 || "openaccessFlag".equals(name)
    				 || "freetoread".equals(name)
    				 || "freetoreadLabel".equals(name)
    			){
    		} else {
    			edb.trace("analyzeScopusData: "+name+" : "+node.text());
    		}
		}
		// The EID is written once after the loop, so the eid-over-identifier preference is settled
		// first.
		if ( TextUtility.textIsValid(eid) )setScopusID(article,eid);
		
		if ( !TextUtility.textIsValid(issn) )issn = eissn;
		if ( TextUtility.textIsValid(issn) ){
			// The ISSN is attached under the first @.magazine datum when one exists, otherwise
			// kept as a note.
			EdbDatum datum = EdbTC.getFirstDatum(article.seek("@.magazine"));
			if ( datum != null ){
				ExtDBCommon.addDatum(article,datum,"@.issn",EdbEID.NULL,issn,null,null);
			} else {
				ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"ISSN: "+issn,null,null);
			}
		}

		// Authors and affiliation entries are paired by position: the nth @.author datum is
		// checked against the nth l_names entry, and only an exact match of an organization name
		// with " / Japan" gets an @.affiliate link to EDB.EID_MyOrganizationTop; authors beyond
		// the list are skipped.
		if ( aff_info.l_names.size() > 0 ){
			int no = 0;
			for( EdbDatum author : article.<EdbDatum>authors() ){
				if ( no < aff_info.l_names.size() ){
					String oname = aff_info.l_names.get(no);
					if ( TextUtility.textIsValid(oname) ){
						for ( String on : s_MyOrganizationNames )if ( oname.equals(on+" / "+"Japan") ){
							ExtDBCommon.addDatum(article,author,"@.affiliate", EDB.EID_MyOrganizationTop, null, null, null);
							break;
						}
					}
				}
				no++;
			}
		}
		
		// Stays NULL, adding no collaboration datum, unless another organization or a second
		// country appears.
		EdbEID co_eid = EdbEID.NULL;
		boolean inMyOrg = false;
		boolean inOtherOrg = false;

		// Each affiliation name that is not one of the listed names sets inOtherOrg. The afid loop
		// below behaves the same way.
		for ( String an : aff_info.s_names ){
			boolean mine = false;
			for ( String on : s_MyOrganizationNames )if ( an.equals(on+" / "+"Japan") )mine = true;
			if ( mine ){
				inMyOrg = true;
			} else {
				inOtherOrg = true;
			}
		}
		// An own AF-ID sets inMyOrg even when no name matched.
		for ( String afid : article.m_afId2affInfo.keySet() ){
			if ( s_MyOrganizationIds.contains(afid) ){
				inMyOrg = true;
			} else {
				inOtherOrg = true;
			}
		}
		article.affiliatedToMyOrganization = inMyOrg;
		// Example: an own-organization name plus a foreign affiliation gives two countries, hence
		// 309493; own plus another Japanese institution gives one country with inOtherOrg, hence
		// 309492. Without own affiliations the same tests choose 309552 or 309551.
		if ( inMyOrg ){
			if ( aff_info.s_countries.size() >= 2 ){
				co_eid = new EdbEID(309493);
			} else if ( inOtherOrg ){
				co_eid = new EdbEID(309492);
			}
		} else {
			if ( aff_info.s_countries.size() >= 2 ){
				co_eid = new EdbEID(309552);
			} else if ( inOtherOrg ){
				co_eid = new EdbEID(309551);
			}
		}
		if ( co_eid.isValid() ){
			ExtDBCommon.addDatum(article,"@.collaboration",co_eid,null,null,null);
		}
		// The kind is the EID of the last mapped subtype description seen in the loop.
		if ( article_kind.isValid() ){
			ExtDBCommon.addDatum(article,"@.kind",article_kind,null,null,null);
		}
		
    }

	/**
	 * Needs exactly one entry element under the root; zero or several entries, an unparsable body
	 * or an empty result give null rather than an exception.
	 */
	public Article importArticleFromDetails_XML(UTLF utlf,PrintWriter wr) throws UTLFException {
		if ( utlf == null )throw new UTLFException("Illegal UTLF");
        final String id = utlf.getTitle();

        StringReader sr = ExtDBCommon.getContentReader(utlf, IOUtility.CS_UTF8, "<?xml ");

        Article article = Article.createTuple(edb);
        if ( article == null )return null;
        
        // Marked available before parsing, so the tuple is flagged even though its fields are
        // filled later.
        article.getBase().setAvailable(true);
        XMLElement root = ExtDBCommon.parseXML(edb,sr,null);
        if ( root == null )return null;

        // Entry elements are counted so a multi-entry response is not read as one article.
        int entries = 0;
        XMLElement entry = null;
        for( XMLElement node : root ){
        	if ( "entry".equals(node.name()) ){
        		entry = node; entries++;
        	}
		}
        if ( entry != null && entries == 1 ){
    		analyzeScopusData(article,entry);
    		// An article left empty by analyzeScopusData, e.g. from an error entry, is discarded.
    		if ( article.isEmpty() )return null;
    		return article;
        } else {
        	edb.trace("Scopus.importArticleFromDetail_XML: "+id+" : too many entries.");
        	return null;
        }
    }

}
