/*
 * Turns a Scopus search-results XML record held in a UTLF into typed fields, derives summary
 * values from them, and mirrors each record into three database tables keyed by eid. The
 * constructor hands the root element to a retriever tree: SCOPUS_Entry stores one text or integer
 * holder per tag, and list retrievers build one Affiliation or Author per repeated element.
 * extrdbUpdate first replaces the raw XML row, then parses the same UTLF and rewrites the one-row
 * article summary and the per-author rows, all stamped with one lastModified. The delete, flush
 * and sweep helpers act on the same three tables together, and extrdbGetDate reads the stored
 * cover date back.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Common;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDate;

/**
 * Getters below read entry directly, so callers should check isAvailable first; entry stays null
 * when the content has no search-results root.
 */
public class Article extends Common implements Serializable {
	@Override public boolean isAvailable() { return available; }
	/**
	 * Set only at the end of a successful parse, once an eid with valid text has been captured.
	 */
	private boolean available = false;
	public SCOPUS_Entry entry;
	public Article(UTLF u) { this(u,null); }
	public Article(UTLF u, PrintWriter log) {
		// The logger is replaced by the validated one before Common parses the content dictionary,
		// so the same writer reaches the retrieval context below.
		super(u.getContentDict(),"<","search-results",log=Logistics.validateLogger(log));
		if(rootElement==null) return;
		entry = new SCOPUS_Entry();
		XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(rootElement,log);
		// Namespace attributes and the opensearch paging nodes are registered with null targets,
		// so they are accepted but stored nowhere; only the entry element is routed into a field
		// holder.
		new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
			.addAttributeRetriever("xmlns",null)
			.addAttributeRetriever("xmlns:atom",null)
			.addAttributeRetriever("xmlns:cto",null)
			.addAttributeRetriever("xmlns:dc",null)
			.addAttributeRetriever("xmlns:opensearch",null)
			.addAttributeRetriever("xmlns:prism",null)
			.addNodeRetriever("opensearch:totalResults",null)
			.addNodeRetriever("opensearch:searchIndex",null)
			.addNodeRetriever("opensearch:startIndex",null)
			.addNodeRetriever("opensearch:itemsPerPage",null)
			.addNodeRetriever("opensearch:Query",null)
			.addNodeRetriever("link",null)
			.addNodeRetriever("entry",entry)
			.retrieveAndClearCreator(rootElement,ctx);
		// A record counts as usable only when it carries an eid; every other field may be missing.
		available = entry.eid.hasValidText();
		// Clearing rootElement after retrieval leaves only the extracted values held by this
		// object.
		rootElement = null;
	}
	/**
	 * Compares the subtype description case-insensitively, so "RETRACTED" also matches; a missing
	 * description yields null text, and equalsIgnoreCase(null) returns false.
	 */
	public boolean hasBeenRetracted() {
		String txt = entry.subtypeDescription.getText();
		return "Retracted".equalsIgnoreCase(txt);
	}
	/**
	 * Holds one retriever per entry child; tags paired with null are recognised but discarded, and
	 * repeated tags (isbn, affiliation, author) go to list retrievers that build a fresh element
	 * per occurrence.
	 */
	public static class SCOPUS_Entry extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text		url				= new SCOPUS_Text();
		public SCOPUS_Text		identifier		= new SCOPUS_Text();
		public SCOPUS_Text		eid				= new SCOPUS_Text();
		public SCOPUS_Text		title			= new SCOPUS_Text();
		public SCOPUS_Text		publicationName	= new SCOPUS_Text();
		public SCOPUS_Text		issn			= new SCOPUS_Text();
		public SCOPUS_Text		eIssn			= new SCOPUS_Text();
		public SCOPUS_Text		volume			= new SCOPUS_Text();
		public SCOPUS_Text		issue			= new SCOPUS_Text();
		public SCOPUS_Text		pageRange		= new SCOPUS_Text();
		public SCOPUS_Text		coverDate		= new SCOPUS_Text();
		public SCOPUS_Text		doi				= new SCOPUS_Text();
		public XMLUtility.XMLIntegerRetriever<XMLUtility.XMLRetrCtxt> citedbyCount	= new XMLUtility.XMLIntegerRetriever<>(-1);
		public SCOPUS_Text		pmid			= new SCOPUS_Text();
		public SCOPUS_Text		aggregationType	= new SCOPUS_Text();
		public SCOPUS_Text		subtype			= new SCOPUS_Text();
		public SCOPUS_Text		subtypeDescription			= new SCOPUS_Text();
		public SCOPUS_Integer	authorCount		= new SCOPUS_Integer();
		public SCOPUS_Text		sourceId		= new SCOPUS_Text();
		public SCOPUS_Text		fundNo			= new SCOPUS_Text();
		public SCOPUS_Text		openaccessFlag	= new SCOPUS_Text();
		public XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> 	l_isbn			= new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);
		public XMLUtility.XMLListRetriever<Affiliation,XMLUtility.XMLRetrCtxt> 	l_affiliations	= new XMLUtility.XMLListRetriever<>(Affiliation::new);
		public XMLUtility.XMLListRetriever<Author,XMLUtility.XMLRetrCtxt> 		l_authors		= new XMLUtility.XMLListRetriever<>(Author::new);
		public SCOPUS_Entry() {
			addNodeRetriever	("link",null);
			addNodeRetriever	("prism:url",url);
			addNodeRetriever	("dc:identifier",identifier);
			addNodeRetriever	("eid",eid);
			addNodeRetriever	("pii",null);
			addNodeRetriever	("dc:title",title);
			addNodeRetriever	("dc:creator",null);
			addNodeRetriever	("prism:publicationName",publicationName);
			addNodeRetriever	("prism:issn",issn);
			addNodeRetriever	("prism:eIssn",eIssn);
			addNodeRetriever	("prism:isbn",l_isbn);
			addNodeRetriever	("prism:volume",volume);
			addNodeRetriever	("prism:issueIdentifier",issue);
			addNodeRetriever	("prism:pageRange",pageRange);
			addNodeRetriever	("article-number",null);
			addNodeRetriever	("prism:coverDate",coverDate);
			addNodeRetriever	("prism:coverDisplayDate",null);
			addNodeRetriever	("prism:doi",doi);
			addNodeRetriever	("dc:description",null);
			addNodeRetriever	("citedby-count",citedbyCount);
			addNodeRetriever	("pubmed-id",pmid);
			addNodeRetriever	("prism:aggregationType",aggregationType);
			addNodeRetriever	("subtype",subtype);
			addNodeRetriever	("subtypeDescription",subtypeDescription);
			// author-count carries limit and total attributes that are ignored; only its text body
			// is parsed into authorCount.
			addNodeRetriever	("author-count",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
				.addAttributeRetriever("limit",null)
				.addAttributeRetriever("total",null)
				.setTextRetriever(authorCount));
			addNodeRetriever	("authkeywords",null);
			addNodeRetriever	("source-id",sourceId);
			addNodeRetriever	("fund-no",fundNo);
			addNodeRetriever	("fund-acr",null);
			addNodeRetriever	("fund-sponsor",null);
			addNodeRetriever	("openaccess",null);
			addNodeRetriever	("openaccessFlag",openaccessFlag);
			addNodeRetriever	("affiliation",l_affiliations);
			addNodeRetriever	("author",l_authors);
			addNodeRetriever	("freetoread",null);
			addNodeRetriever	("freetoreadLabel",null);
		}
	}
	/**
	 * One affiliation element of an entry; afid is the key that links it to the afid children of
	 * Author.
	 */
	public static class Affiliation extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text afid			= new SCOPUS_Text();
		public SCOPUS_Text name			= new SCOPUS_Text();
		public SCOPUS_Text city			= new SCOPUS_Text();
		public SCOPUS_Text country		= new SCOPUS_Text();
		public Affiliation() {
			addNodeRetriever("affiliation-url",null);
			addNodeRetriever("afid",afid);
			addNodeRetriever("affilname",name);
			addNodeRetriever("affiliation-city",city);
			addNodeRetriever("affiliation-country",country);
		}
		/**
		 * An affiliation without a valid afid never matches, even when the collection holds an
		 * empty or null entry.
		 */
		public boolean belongTo(Collection<String> s_afids) {
			return afid.hasValidText() && s_afids.contains(afid.getText());
		}
	}
	/**
	 * seq comes from an attribute of the author element rather than a child node, and l_afids
	 * collects every afid child the author lists.
	 */
	public static class Author extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text seq			= new SCOPUS_Text();
		public SCOPUS_Text auid			= new SCOPUS_Text();
		public SCOPUS_Text name			= new SCOPUS_Text();
		public SCOPUS_Text surname		= new SCOPUS_Text();
		public SCOPUS_Text givenName	= new SCOPUS_Text();
		public SCOPUS_Text initials		= new SCOPUS_Text();
		public SCOPUS_Text orcid		= new SCOPUS_Text();
		public XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_afids = new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);
		public Author() {
			addAttributeRetriever("seq",seq);
			addNodeRetriever("author-url",null);
			addNodeRetriever("authid",auid);
			addNodeRetriever("authname",name);
			addNodeRetriever("surname",surname);
			addNodeRetriever("given-name",givenName);
			addNodeRetriever("initials",initials);
			addNodeRetriever("orcid",orcid);
			addNodeRetriever("afid",l_afids);
		}
		/**
		 * Builds "surname given-name", falling back to initials when no given name exists; for
		 * example surname Tanaka with initials T. gives "Tanaka T.". If the joined text is not
		 * valid the authname element is used, and an empty string is returned when nothing is
		 * present.
		 */
		public String getName() {
			StringBuilder sb = new StringBuilder();
			if(surname.hasValidText()) sb.append(surname.getText());
			if(givenName.hasValidText()) sb.append(" "+givenName.getText());
			else
			if(initials.hasValidText()) sb.append(" "+initials.getText());
			String n = TextUtility.textToOneLine(sb);
			if(TextUtility.textIsValid(n)) return n;
			if(name.hasValidText()) return name.getText();
			return "";
		}
	}
	public String getTitle() { return entry.title.getText(); }
	/**
	 * Invalid names are skipped, and the delimiter is written only once the builder already holds
	 * text, so names A, "", B with " / " give "A / B" with no empty slot.
	 */
	public String getAuthorString(String delimiter) {
		StringBuilder authors = new StringBuilder();
		for(Author au:entry.l_authors) {
			String name = au.getName();
			if(!TextUtility.textIsValid(name)) continue;
			if(TextUtility.textIsValid(authors)) authors.append(delimiter);
			authors.append(name);
		}
		return TextUtility.textToOneLine(authors);
	}
	/**
	 * Reads the text of the author-count element, not the size of l_authors, so it can differ from
	 * the number of parsed authors.
	 */
	public int getNumberOfAuthors() { return entry.authorCount.getInteger(); }
	public String getDate() { return entry.coverDate.getText(); }
	/**
	 * Returns 0 when there is no cover date, which callers store as the year.
	 */
	public int getCivilYear() {
		String s = entry.coverDate.getText();
		if(TextUtility.textIsValid(s)) return ChronoUtility.ISO8601toDateTime(s).getYear();
		return 0;
	}
	/**
	 * Shifts January to March into the previous year: a cover date of 2021-03-31 gives 2020 while
	 * 2021-04-01 gives 2021; no date gives 0.
	 */
	public int getFiscalYear() {
		String s = entry.coverDate.getText();
		if(TextUtility.textIsValid(s)) {
			ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(s);
			int year = zdt.getYear();
			// the fiscal year starts in April
			if(zdt.getMonthValue()<=3) year--;
			return year;
		}
		else
		return 0;
	}
	public int getTimesCited() { return entry.citedbyCount.getInteger(); }
	/**
	 * True as soon as any affiliation of the entry has an afid contained in the given set; an
	 * entry with no affiliations returns false.
	 */
	public boolean belongTo(Collection<String> s_afids) {
		for(Affiliation aff:entry.l_affiliations) if(aff.afid.hasValidText() && s_afids.contains(aff.afid.getText())) return true;
		return false;
	}
	/**
	 * The id handler maps a local id onto the pattern "eid=$1" and builds Article instances from
	 * retrieved UTLF content through newArticle.
	 */
	public static final Scopus.ArticleIdHandler<Article> idHandler = new Scopus.ArticleIdHandler<Article>(
		"Article",
		"eid=$1",null,
		Article::newArticle) {
		// Loads the stored XML from the content column of the xml table by matching eid, and
		// returns it wrapped as a UTLF with type application/xml and access public.
		@Override public UTLF extrdbRetrieveContent(Logistics.Id<Article> id) {
			return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(
				id,
				id.getLocalId(1),
				extrdb_t_xml,extrdb_c_content,
				extrdb_c_eid.eq(Scopus.ScopusArticleId.create(id)),
				"application/xml","public");
		}
	};
	private static Article newArticle(UTLF u, PrintWriter err) {
		return Logistics.createUTLFHandler(u,Article::new,err);
	}

	public static ExtRDB.ExtRDBColumn extrdb_c_eid				= new ExtRDB.ExtRDBColumn		("eid",Scopus.eidHandler);
	public static ExtRDB.ExtRDBColumn extrdb_c_pmid				= new ExtRDB.ExtRDBColumn		("pmid",PubMed.pmidHandler);
	public static ExtRDB.ExtRDBColumn extrdb_c_doi				= new ExtRDB.ExtRDBColumn		("doi",DOI.doiHandler);
	public static PgRDB.Column extrdb_c_content					= new PgRDB.Column				("content");
	/**
	 * Raw XML store: one row per eid, with pmid and doi as lookup keys.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_xml				= new ExtRDB.ExtRDBTable		("scopus_article_xml",
		extrdb_c_eid.notNull(),
		extrdb_c_pmid,
		extrdb_c_doi,
		extrdb_c_content);

	public static PgRDB.Column extrdb_c_year					= new PgRDB.Column				("year","integer");
	public static PgRDB.Column extrdb_c_fyear					= new PgRDB.Column				("fyear","integer");
	public static PgRDB.Column extrdb_c_authors					= new PgRDB.Column				("authors","integer");
	public static PgRDB.Column extrdb_c_author					= new PgRDB.Column				("author");
	public static PgRDB.Column extrdb_c_title					= new PgRDB.Column				("title");
	public static PgRDB.Column extrdb_c_source					= new PgRDB.Column				("source");
	public static PgRDB.Column extrdb_c_sourceid				= new PgRDB.Column				("sourceid");
	public static ExtRDB.ExtRDBColumn extrdb_c_issn				= new ExtRDB.ExtRDBColumn		("issn",ISSN.issnHandler);
	public static PgRDB.Column extrdb_c_volume					= new PgRDB.Column				("volume");
	public static PgRDB.Column extrdb_c_issue					= new PgRDB.Column				("issue");
	public static PgRDB.Column extrdb_c_page					= new PgRDB.Column				("page");
	public static PgRDB.Column extrdb_c_aggtype					= new PgRDB.Column				("aggtype");
	public static PgRDB.Column extrdb_c_subtype					= new PgRDB.Column				("subtype");
	public static PgRDB.Column extrdb_c_date					= new PgRDB.Column				("date");
	public static PgRDB.Column extrdb_c_tc						= new PgRDB.Column				("tc","integer");
	public static PgRDB.Column extrdb_c_ours					= new PgRDB.Column				("ours","boolean");
	/**
	 * Flat summary row per article, filled from parsed values in extrdbUpdate; ours marks whether
	 * any affiliation is in s_MyOrganizationIds.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_article			= new ExtRDB.ExtRDBTable		("scopus_article",
		extrdb_c_eid.notNull(),
		extrdb_c_year,
		extrdb_c_fyear,
		extrdb_c_authors,
		extrdb_c_author,
		extrdb_c_title,
		extrdb_c_source,
		extrdb_c_sourceid,
		extrdb_c_issn,
		extrdb_c_volume,
		extrdb_c_issue,
		extrdb_c_page,
		extrdb_c_date,
		extrdb_c_pmid,
		extrdb_c_doi,
		extrdb_c_aggtype,
		extrdb_c_subtype,
		extrdb_c_tc,
		extrdb_c_ours);

	public static PgRDB.Column extrdb_c_aunth					= new PgRDB.Column				("aunth","integer");
	public static ExtRDB.ExtRDBColumn extrdb_c_auid				= new ExtRDB.ExtRDBColumn		("auid",Scopus.auidHandler);
	public static ExtRDB.ExtRDBColumn extrdb_c_orcid			= new ExtRDB.ExtRDBColumn		("orcid",ORCID.orcidHandler);
	public static PgRDB.Column extrdb_c_auname					= new PgRDB.Column				("auname");
	public static ExtRDB.ExtRDBColumn extrdb_c_afid				= new ExtRDB.ExtRDBColumn		("afid",Scopus.afidHandler);
	public static PgRDB.Column extrdb_c_afname					= new PgRDB.Column				("afname");
	public static PgRDB.Column extrdb_c_afcountry				= new PgRDB.Column				("afcountry");
	/**
	 * One row per author and affiliation pair, so an eid maps to many rows here.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_author			= new ExtRDB.ExtRDBTable		("scopus_article_author",
		extrdb_c_eid.notNull(),
		extrdb_c_aunth,
		extrdb_c_auid,
		extrdb_c_orcid,
		extrdb_c_auname,
		extrdb_c_afid,
		extrdb_c_afname,
		extrdb_c_afcountry,
		extrdb_c_ours);

	/**
	 * Indexes are built only when create reports that the table was made. The xml and article
	 * tables use a unique eid index as replica identity; the author table cannot, since it holds
	 * many rows per eid, so it pairs eid with ExtRDB.c_age for a unique key.
	 */
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB>cluster, boolean renew) {
		if(extrdb_t_xml.create(cluster,renew)) {
			extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_eid,true));
			extrdb_t_xml.createIndex(extrdb_c_pmid,false);
			extrdb_t_xml.createIndex(extrdb_c_doi,false);
		}
		if(extrdb_t_article.create(cluster,renew)) {
			extrdb_t_article.setReplicaIdentity(extrdb_t_article.createIndex(extrdb_c_eid,true));
			extrdb_t_article.createIndex(extrdb_c_year,false);
			extrdb_t_article.createIndex(extrdb_c_fyear,false);
			extrdb_t_article.createIndex(extrdb_c_sourceid,false);
			extrdb_t_article.createIndex(extrdb_c_issn,false);
			extrdb_t_article.createIndex(extrdb_c_date,false);
			extrdb_t_article.createIndex(extrdb_c_pmid,false);
			extrdb_t_article.createIndex(extrdb_c_doi,false);
			extrdb_t_article.createIndex(extrdb_c_aggtype,false);
			extrdb_t_article.createIndex(extrdb_c_subtype,false);
		}
		if(extrdb_t_author.create(cluster,renew)) {
			extrdb_t_author.setReplicaIdentity(extrdb_t_author.createIndex(true,extrdb_c_eid,ExtRDB.c_age));
			extrdb_t_author.createIndex(extrdb_c_eid,false);
			extrdb_t_author.createIndex(extrdb_c_auid,false);
			extrdb_t_author.createIndex(extrdb_c_afid,false);
		}
	}
	/**
	 * Invalid ids are ignored. A zero lastModified is replaced by the UTLF timestamp so every row
	 * written here shares one stamp.
	 */
	public static void extrdbUpdate(UTLF u, Scopus.ScopusArticleId scopusid, PubMed.PMID pmid, DOI doi, long lastModified) {
		if(!Logistics.isValid(scopusid)) return;
		if(lastModified==0) lastModified = Logistics.getUTLFTimestamp(u);
		// The xml row takes pmid and doi from the parameters, while the article row below takes
		// them from the parsed XML, so the two tables may disagree.
		String content = Logistics.getUTLFDataAsString(u,IOUtility.CS_UTF8);
		ArrayList<PgRDB.Value> cvs;
		cvs = new ArrayList<>();
		cvs.add(extrdb_c_eid.createValue(scopusid));
		if(Logistics.isValid(pmid)) cvs.add(extrdb_c_pmid.createValue(pmid));
		if(Logistics.isValid(doi)) cvs.add(extrdb_c_doi.createValue(doi));
		if(TextUtility.textIsValid(content)) cvs.add(extrdb_c_content.createValue(content));
		// The xml row is replaced even when the content later fails to parse.
		extrdb_t_xml.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvs);
		// Parse messages go to standard error; the flush makes them appear before the failure line
		// printed next.
		PrintWriter wr = new PrintWriter(System.err);
		Article art = new Article(u,wr);
		wr.flush();
		if(!art.isAvailable()) System.err.println("Article.extrdbUpdate: parsing "+u.getID()+" is failed.");
		// If parsing failed, cvs stays empty but deleteAndInsert is still called, so the old
		// summary row for this eid is deleted and an empty value list is passed.
		cvs = new ArrayList<>();
		if(art!=null && art.isAvailable()) {
			String s;
			cvs.add(extrdb_c_eid.createValue(scopusid));
			cvs.add(extrdb_c_year.createValue(art.getCivilYear()));
			cvs.add(extrdb_c_fyear.createValue(art.getFiscalYear()));
			cvs.add(extrdb_c_authors.createValue(art.getNumberOfAuthors()));
			if(TextUtility.textIsValid(s=art.getAuthorString(" / "))) cvs.add(extrdb_c_author.createValue(s));
			if(TextUtility.textIsValid(s=art.getTitle())) cvs.add(extrdb_c_title.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.publicationName.getText())) cvs.add(extrdb_c_source.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.sourceId.getText())) cvs.add(extrdb_c_sourceid.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.issn.getText())) cvs.add(extrdb_c_issn.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.volume.getText())) cvs.add(extrdb_c_volume.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.issue.getText())) cvs.add(extrdb_c_issue.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.pageRange.getText())) cvs.add(extrdb_c_page.createValue(s));
			if(TextUtility.textIsValid(s=art.getDate())) cvs.add(extrdb_c_date.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.pmid.getText())) cvs.add(extrdb_c_pmid.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.doi.getText())) cvs.add(extrdb_c_doi.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.aggregationType.getText())) cvs.add(extrdb_c_aggtype.createValue(s));
			if(TextUtility.textIsValid(s=art.entry.subtypeDescription.getText())) cvs.add(extrdb_c_subtype.createValue(s));
			cvs.add(extrdb_c_tc.createValue(art.getTimesCited()));
			// s_MyOrganizationIds is the organisation affiliation set read from Common; the flag
			// is true if any affiliation of the article matches it.
			cvs.add(extrdb_c_ours.createValue(art.belongTo(s_MyOrganizationIds)));
		}
		extrdb_t_article.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvs);
		ArrayList<ArrayList<PgRDB.Value>> cvss;
		cvss = new ArrayList<>();
		if(art!=null && art.isAvailable()) {
			Map<String,Affiliation> m_afid2affiliations = new HashMap<>();
			// Maps afid to its affiliation so author afids can pick up name and country; when two
			// affiliations share an afid, the later one overwrites the earlier.
			for(Affiliation aff:art.entry.l_affiliations) if(aff.afid.hasValidText()) m_afid2affiliations.put(aff.afid.getText(),aff);
			String s;
			ArrayList<PgRDB.Value> cvs0;
			// cvs0 holds only the eid; each author copies it so values never leak from one
			// author's row to the next.
			cvs0 = new ArrayList<>();
			cvs0.add(extrdb_c_eid.createValue(scopusid));
			for(Author author:art.entry.l_authors) {
				ArrayList<PgRDB.Value> cvs1 = new ArrayList<>(cvs0);
				if(TextUtility.textIsValid(s=author.seq.getText())) cvs1.add(extrdb_c_aunth.createValue(s));
				if(TextUtility.textIsValid(s=author.auid.getText())) cvs1.add(extrdb_c_auid.createValue(s));
				if(TextUtility.textIsValid(s=author.orcid.getText())) cvs1.add(extrdb_c_orcid.createValue(s));
				if(TextUtility.textIsValid(s=author.getName())) cvs1.add(extrdb_c_auname.createValue(s));
				// Afids are deduplicated per author, so an author listing 60001, 60001 and 60002
				// yields two rows; HashSet iteration gives no fixed row order.
				Set<String> s_afids = new HashSet<>();
				for(SCOPUS_Text text:author.l_afids) if(text.hasValidText()) s_afids.add(text.getText());
				// An author without any valid afid still gets one row, with no affiliation
				// columns.
				if(s_afids.isEmpty()) cvss.add(cvs1);
				else
				for(String afid:s_afids) {
					ArrayList<PgRDB.Value> cvs2 = new ArrayList<>(cvs1);
					cvs2.add(extrdb_c_afid.createValue(afid));
					Affiliation aff = m_afid2affiliations.get(afid);
					// An afid not found among the entry's affiliations still produces a row, but
					// without name, country or ours.
					if(aff!=null) {
						if(TextUtility.textIsValid(s=aff.name.getText())) cvs2.add(extrdb_c_afname.createValue(s));
						if(TextUtility.textIsValid(s=aff.country.getText())) cvs2.add(extrdb_c_afcountry.createValue(s));
						cvs2.add(extrdb_c_ours.createValue(aff.belongTo(s_MyOrganizationIds)));
					}
					cvss.add(cvs2);
				}
			}
		}
		// All author rows for the eid are removed and the new set inserted in one call; an empty
		// list clears them.
		extrdb_t_author.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvss);
	}
	/**
	 * Removes the eid from all three tables, regardless of whether rows exist in each.
	 */
	public static void extrdbDelete(Scopus.ScopusArticleId scopusid, long lastModified) {
		if(!Logistics.isValid(scopusid)) return;
		extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
		extrdb_t_article.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
		extrdb_t_author.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
	}
	/**
	 * Applies the flush of each table in the same order as the writes in extrdbUpdate.
	 */
	public static void extrdbFlush() {
		extrdb_t_xml.flush();
		extrdb_t_article.flush();
		extrdb_t_author.flush();
	}
	/**
	 * Passes the same cutoff to all three tables so their contents stay aligned.
	 */
	public static void extrdbSweep(long before) {
		extrdb_t_xml.sweep(before);
		extrdb_t_article.sweep(before);
		extrdb_t_author.sweep(before);
	}
	/**
	 * Reads the cover date from the article table by eid and returns the first valid value as a
	 * UDate; an invalid id, a missing or empty date, or an SQL error all give null.
	 */
	public static <U extends Common>UDate extrdbGetDate(Logistics.Id<U> scopusid) {
		if(!Logistics.isValid(scopusid)) return null;
		try {
			for(String s:Logistics.extrdbCluster.select1(
					new PgRDB.Fields(extrdb_c_date),
					new PgRDB.From(extrdb_t_article.getTable()),
					new PgRDB.Where(extrdb_c_eid.eq(scopusid))))
			if(TextUtility.textIsValid(s)) return new UDate(s);
		} catch (SQLException ex) {
			// The error is printed with the label "Article.extrdbSelect1" and is not rethrown, so
			// callers see only the null.
			ExtRDB.printSQLError(System.err,"Article.extrdbSelect1",ex);
			return null;
		}
		return null;
	}
}
