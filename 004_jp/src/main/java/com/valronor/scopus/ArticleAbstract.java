/*
 * Parses a Scopus abstract-retrieval XML record held in a UTLF into a tree of retriever objects,
 * then copies selected parts into four relational tables keyed by eid. The constructor passes the
 * root element to one XMLUniversalRetriever. Its registered children fill coreData, the top-level
 * lists and item in place, and then available is set. markCorrespondence walks item.bibrecord.head
 * to decide which author-group authors match the correspondence persons and writes "t" or "f" onto
 * each author; extrdbUpdate relies on that mark when it builds author rows. The static extrdb
 * methods create, fill, delete, flush and sweep the tables, and extrdbRetrieveAuthorInfo reads
 * author rows back in a fixed column order.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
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
import jp.ac.ixteria.db.logistics.scopus.ScopusSource;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * When the superclass finds no root element, the parse fields stay null and available stays false.
 * Callers therefore check isAvailable before reading parsed data, as extrdbUpdate does before each
 * table block except the raw XML one.
 */
public class ArticleAbstract extends Common implements Serializable {
    //////////////////////////////////////////////////////////////////
    
    public final static Scopus.ArticleIdHandler<ArticleAbstract> idHandler = 
            new Scopus.ArticleIdHandler<ArticleAbstract>("ArticleAbstract","Type=abstract/eid=$1",null,ArticleAbstract::newArticleAbstract) {
                // Selects the content column of the XML table row whose eid equals the article id
                // built from this id, using the first local id captured by the "eid=$1" pattern.
                // It returns that text encapsulated as an application/xml UTLF marked "public".
                @Override
                public UTLF extrdbRetrieveContent(Logistics.Id<ArticleAbstract> id) {
                    return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(id,id.getLocalId(1),extrdb_t_xml,extrdb_c_content,extrdb_c_eid.eq(Scopus.ScopusArticleId.create(id)),"application/xml","public");
                }
            };
    
    /**
     * Factory given to idHandler. It wraps the (UTLF, PrintWriter) constructor through
     * Logistics.createUTLFHandler, passing the error writer on as the log.
     */
    private static ArticleAbstract newArticleAbstract(UTLF u,PrintWriter err) {
        return Logistics.createUTLFHandler(u,ArticleAbstract::new,err);
    }
    //////////////////////////////////////////////////////////////////

    public SCOPUS_CoreData coreData;
    /**
     * Filled from the top-level language element; nothing in this class reads it after parsing.
     */
    private SCOPUS_Language language;

    /**
     * Each list retriever creates one entry per matching element, using the constructor reference
     * it was built with. The entries keep document order, and getAuthorString and belongTo iterate
     * them that way.
     */
    private XMLUtility.XMLListRetriever<SCOPUS_Affiliation,XMLUtility.XMLRetrCtxt> l_affiliations;
    private XMLUtility.XMLListRetriever<SCOPUS_Author,XMLUtility.XMLRetrCtxt> l_authors;
    private XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_authorKeywords;
    private XMLUtility.XMLListRetriever<SCOPUS_SubjectArea,XMLUtility.XMLRetrCtxt> l_subjectAreas;
    private XMLUtility.XMLListRetriever<SCOPUS_MainTerm,XMLUtility.XMLRetrCtxt> l_idxTerms;
    public SCOPUS_Item item;

    /**
     * True only after the constructor has run the whole retrieval pass. Callers must check it
     * before touching coreData, item or the lists, because those stay null otherwise.
     */
    @Override
    public boolean isAvailable() { return available; }
    private boolean available = false;

    //////////////////////////////////////////////////////////////////

    public ArticleAbstract(UTLF u) { this(u,null); }
    /**
     * The log parameter is reassigned inside the superclass call to whatever
     * Logistics.validateLogger returns. The XMLRetrCtxt built below receives that value rather
     * than the caller's original argument.
     */
    public ArticleAbstract(UTLF u,PrintWriter log) {
        super(u,"<?xml ","abstracts-retrieval-response",(log = Logistics.validateLogger(log)));

        // A null rootElement means the superclass did not find the expected XML response.
        // Returning here leaves every parse field null and available false.
        if(rootElement == null) return;
        
        // Every child retriever must exist before the tree below is assembled. The tree stores
        // references to these same objects and fills them in place, so replacing a field
        // afterwards would detach it from the parse.
        coreData = new SCOPUS_CoreData();
        language = new SCOPUS_Language();
        l_affiliations = new XMLUtility.XMLListRetriever<>(SCOPUS_Affiliation::new);
        l_authors = new XMLUtility.XMLListRetriever<>(SCOPUS_Author::new);
        l_authorKeywords = new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);
        l_subjectAreas = new XMLUtility.XMLListRetriever<>(SCOPUS_SubjectArea::new);
        l_idxTerms = new XMLUtility.XMLListRetriever<>(SCOPUS_MainTerm::new);
        item = new SCOPUS_Item();

        // The context carries the root element and the validated log into every nested retriever
        // during the single retrieval pass.
        XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(rootElement,log);
        // Namespace declarations on the root are registered with a null target, so they are named
        // but their values are not kept. The same holds for the "affiliations" element. The
        // "affiliation" retriever is chained on the root-level builder rather than nested inside
        // "affiliations", so it matches affiliation elements directly under the root. "authors",
        // "authkeywords", "idxterms" and "subject-areas" each get their own nested builder, so
        // their list items are matched one level down.
        new XMLUtility.XMLUniversalRetriever<>()
                .addAttributeRetriever("xmlns",null)
                .addAttributeRetriever("xmlns:ait",null)
                .addAttributeRetriever("xmlns:ce",null)
                .addAttributeRetriever("xmlns:cto",null)
                .addAttributeRetriever("xmlns:dc",null)
                .addAttributeRetriever("xmlns:dn",null)
                .addAttributeRetriever("xmlns:prism",null)
                .addAttributeRetriever("xmlns:xocs",null)
                .addAttributeRetriever("xmlns:xsi",null)
                .addNodeRetriever("coredata",coreData)
                .addNodeRetriever("affiliations",null)
                    .addNodeRetriever("affiliation",l_affiliations)
                .addNodeRetriever("authors",new XMLUtility.XMLUniversalRetriever<>()
                    .addNodeRetriever("author",l_authors))
                .addNodeRetriever("language",language)
                .addNodeRetriever("authkeywords",new XMLUtility.XMLUniversalRetriever<>()
                    .addNodeRetriever("author-keyword",l_authorKeywords))
                .addNodeRetriever("idxterms",new XMLUtility.XMLUniversalRetriever<>()
                    .addNodeRetriever("mainterm",l_idxTerms))
                .addNodeRetriever("subject-areas",new XMLUtility.XMLUniversalRetriever<>()
                    .addNodeRetriever("subject-area",l_subjectAreas))
                .addNodeRetriever("item",item)
                .retrieveAndClearCreator(rootElement,ctx);

        available = true;
        // Once retrieval has copied the content into the retrievers, the parsed root is no longer
        // referenced by this object. Any later code in this class that needs the XML must use the
        // retriever fields.
        rootElement = null;

        // On machine runs the correspondence marks are computed right after parsing. Otherwise
        // they are computed on the first markCorrespondence call, for example the one made in
        // extrdbUpdate before author rows are built.
        if(Logistics.isMachine) {
            markCorrespondence();
        }
    }

    /**
     * The comparison ignores case, so "retracted" and "RETRACTED" also count. A null description
     * text makes equalsIgnoreCase return false rather than throw.
     */
    public boolean hasBeenRetracted() {
        String txt = coreData.subtypeDescription.getText();
        return "Retracted".equalsIgnoreCase(txt);
    } 
    
    /**
     * Maps the children of coredata onto named text holders. prism:isbn may repeat, so it is
     * collected into l_isbn. Children registered with null, such as citedby-count or dc:creator,
     * are recognised but not stored in any field.
     */
    public static class SCOPUS_CoreData extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_Text url;
        public SCOPUS_Text identifier;
        public SCOPUS_Text eid;
        public SCOPUS_Text pmid;
        public SCOPUS_Text aggregationType;
        public SCOPUS_Text subtype;
        public SCOPUS_Text subtypeDescription;
        public SCOPUS_Text doi;
        public SCOPUS_Text openaccessFlag;
        public SCOPUS_Text title;
        public SCOPUS_Text publicationName;
        public SCOPUS_Text sourceId;
        public SCOPUS_Text issn;
        public SCOPUS_Text volume;
        public SCOPUS_Text issue;
        public SCOPUS_Text pageRange;
        public SCOPUS_Text coverDate;
        public XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_isbn;

        public SCOPUS_CoreData() {
            url = new SCOPUS_Text();
            identifier = new SCOPUS_Text();
            eid = new SCOPUS_Text();
            pmid = new SCOPUS_Text();
            aggregationType = new SCOPUS_Text();
            subtype = new SCOPUS_Text();
            subtypeDescription = new SCOPUS_Text();
            doi = new SCOPUS_Text();
            openaccessFlag = new SCOPUS_Text();
            title = new SCOPUS_Text();
            publicationName = new SCOPUS_Text();
            sourceId = new SCOPUS_Text();
            issn = new SCOPUS_Text();
            volume = new SCOPUS_Text();
            issue = new SCOPUS_Text();
            pageRange = new SCOPUS_Text();
            coverDate = new SCOPUS_Text();
            l_isbn = new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);

            addNodeRetriever("prism:url",url);
            addNodeRetriever("dc:identifier",identifier);
            addNodeRetriever("eid",eid);
            addNodeRetriever("pubmed-id",pmid);
            addNodeRetriever("prism:doi",doi);
            addNodeRetriever("prism:isbn",l_isbn);
            addNodeRetriever("article-number",null);

            addNodeRetriever("link",null);
            addNodeRetriever("dc:creator",null);
            addNodeRetriever("dc:description",null);
            addNodeRetriever("srctype",null);
            addNodeRetriever("subtype",subtype);
            addNodeRetriever("openaccess",null);
            addNodeRetriever("openaccessFlag",openaccessFlag);
            addNodeRetriever("pii",null);
            addNodeRetriever("dc:title",title);
            addNodeRetriever("prism:aggregationType",aggregationType);
            addNodeRetriever("subtypeDescription",subtypeDescription);
            addNodeRetriever("citedby-count",null);
            addNodeRetriever("prism:publicationName",publicationName);
            addNodeRetriever("dc:publisher",null);
            addNodeRetriever("source-id",sourceId);
            addNodeRetriever("prism:issn",issn);
            addNodeRetriever("prism:volume",volume);
            addNodeRetriever("prism:issueIdentifier",issue);
            addNodeRetriever("prism:startingPage",null);
            addNodeRetriever("prism:endingPage",null);
            addNodeRetriever("prism:pageRange",pageRange);
            addNodeRetriever("prism:coverDate",coverDate);
        }
    }

    public String getTitle() { return coreData.title.getText(); }
    /**
     * Joins the valid names of the top-level authors, skipping empty ones, and puts the delimiter
     * only between kept names. For example, names "A", "" and "B" with " / " give "A / B". The
     * result is then passed through textToOneLine.
     */
    public String getAuthorString(String delimiter) {
        StringBuilder authors = new StringBuilder();
        for(SCOPUS_Author au : l_authors) {
            String name = au.getName();
            if(!TextUtility.textIsValid(name)) continue;
            if(TextUtility.textIsValid(authors)) authors.append(delimiter);
            authors.append(name);
        }
        return TextUtility.textToOneLine(authors);
    }
    /**
     * Counts top-level author entries, including any whose name is empty, so it can exceed the
     * number of names in getAuthorString.
     */
    public int getNumberOfAuthors() { return l_authors.size(); }
    /**
     * Returns a new ArrayList, so adding to or removing from the result leaves l_authors
     * unchanged.
     */
    public List<SCOPUS_Author> getAuthors() { return new ArrayList<>(l_authors); }
    public String getDate() { return coreData.coverDate.getText(); }
    /**
     * Parses coverDate as ISO 8601 and returns its calendar year. When the cover date text is
     * absent or invalid it returns 0, which extrdbUpdate stores as the year.
     */
    public int getCivilYear() {
        String s = coreData.coverDate.getText();
        if(TextUtility.textIsValid(s)) {
            return ChronoUtility.ISO8601toDateTime(s).getYear();
        }
        return 0;
    }
    /**
     * A fiscal year starting in April: January to March count toward the previous year. For
     * example, a cover date of 2021-02-15 gives 2020, while 2021-04-01 gives 2021. It returns 0
     * when there is no cover date text.
     */
    public int getFiscalYear() {
        String s = coreData.coverDate.getText();
        if(TextUtility.textIsValid(s)) {
            ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(s);
            int year = zdt.getYear();
            if(zdt.getMonthValue() <= 3) --year;
            return year;
        }
        return 0;
    }
    /**
     * Returns true on the first top-level affiliation whose afid text is valid and is contained in
     * s_afids. An empty collection or no affiliations yields false.
     */
    public boolean belongTo(Collection<String> s_afids) {
        for(SCOPUS_Affiliation aff : l_affiliations) {
            if(aff.afid.hasValidText() && s_afids.contains(aff.afid.getText())) return true;
        }
        return false;
    }

    /**
     * The item element holds the xocs:meta funding data and the bibrecord. ait:process-info is
     * skipped, and the xmlns attribute on item is ignored.
     */
    public static class SCOPUS_Item extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XOCS_Meta xocsMeta;
        public SCOPUS_Bibrecord bibrecord;

        public SCOPUS_Item() {
            xocsMeta = new XOCS_Meta();
            bibrecord = new SCOPUS_Bibrecord();

            addIgnoreAttributes("xmlns");
            addNodeRetriever("xocs:meta",xocsMeta);
            addIgnoreNodes("ait:process-info");
            addNodeRetriever("bibrecord",bibrecord);
        }
    }

    /**
     * Only the funding list under xocs:meta is captured; other meta children are not registered
     * here.
     */
    public static class XOCS_Meta extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XOCS_FundingList fundingList;

        public XOCS_Meta() {
            fundingList = new XOCS_FundingList();

            addNodeRetriever("xocs:funding-list",fundingList);
        }
    }

    /**
     * Collects repeated xocs:funding entries and free-text funding statements in separate lists.
     * The two attributes and the timestamp, type and source-document nodes are named with null
     * targets and not kept.
     */
    public static class XOCS_FundingList extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XMLUtility.XMLListRetriever<XOCS_Funding,XMLUtility.XMLRetrCtxt> l_fundings;
        public XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_fundingTexts;

        public XOCS_FundingList() {
            l_fundings = new XMLUtility.XMLListRetriever<>(XOCS_Funding::new);
            l_fundingTexts = new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);

            addAttributeRetriever("has-funding-info",null);
            addAttributeRetriever("pui-match",null);
            addNodeRetriever("xocs:funding-addon-generated-timestamp",null);
            addNodeRetriever("xocs:funding-addon-type",null);
            addNodeRetriever("xocs:funding",l_fundings);
            addNodeRetriever("xocs:funding-text",l_fundingTexts);
            addNodeRetriever("xocs:funding-source-document",null);
        }
    }

    /**
     * One funding record: the agency in several forms plus any number of xocs:funding-id values in
     * l_ids.
     */
    public static class XOCS_Funding extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_Text agencyMatched;
        public SCOPUS_Text agencyAcronym;
        public SCOPUS_Text agency;
        public SCOPUS_Text agencyId;
        public SCOPUS_Text agencyCountry;
        public XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_ids;

        public XOCS_Funding() {
            agencyMatched = new SCOPUS_Text();
            agencyAcronym = new SCOPUS_Text();
            agency = new SCOPUS_Text();
            agencyId = new SCOPUS_Text();
            agencyCountry = new SCOPUS_Text();
            l_ids = new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);

            addNodeRetriever("xocs:funding-agency-matched-string",agencyMatched);
            addNodeRetriever("xocs:funding-agency-acronym",agencyAcronym);
            addNodeRetriever("xocs:funding-agency",agency);
            addNodeRetriever("xocs:funding-agency-id",agencyId);
            addNodeRetriever("xocs:funding-agency-country",agencyCountry);
            addNodeRetriever("xocs:funding-id",l_ids);
        }
    }

    /**
     * Splits the bibrecord into head, which holds authors, correspondence, abstracts, source and
     * enhancement, and tail. item-info is skipped.
     */
    public static class SCOPUS_Bibrecord extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_BibrecordHead head;
        public SCOPUS_BibrecordTail tail;

        public SCOPUS_Bibrecord() {
            head = new SCOPUS_BibrecordHead();
            tail = new SCOPUS_BibrecordTail();

            addIgnoreNodes("item-info");
            addNodeRetriever("head",head);
            addNodeRetriever("tail",tail);
        }
    }

    /**
     * author-group repeats, and each group is parsed separately into l_authorGroups. The abstract
     * list is nested under its own "abstracts" builder so that only abstract elements inside that
     * wrapper are matched. l_authorGroups and correspondence are the inputs to markCorrespondence.
     */
    public static class SCOPUS_BibrecordHead extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XMLUtility.XMLListRetriever<SCOPUS_AuthorGroup,XMLUtility.XMLRetrCtxt> l_authorGroups;
        public SCOPUS_Correspondence correspondence;
        public XMLUtility.XMLListRetriever<SCOPUS_Abstract,XMLUtility.XMLRetrCtxt> l_abstracts;
        public SCOPUS_Source source;
        public SCOPUS_Enhancement enhancement;

        public SCOPUS_BibrecordHead() {
            l_authorGroups = new XMLUtility.XMLListRetriever<>(SCOPUS_AuthorGroup::new);
            correspondence = new SCOPUS_Correspondence();
            l_abstracts = new XMLUtility.XMLListRetriever<>(SCOPUS_Abstract::new);
            source = new SCOPUS_Source();
            enhancement = new SCOPUS_Enhancement();

            addIgnoreNodes("citation-info");
            addIgnoreNodes("citation-title");
            addNodeRetriever("author-group",l_authorGroups);
            addNodeRetriever("correspondence",correspondence);
            addNodeRetriever("abstracts",new XMLUtility.XMLUniversalRetriever<>()
                    .addNodeRetriever("abstract",l_abstracts));
            addNodeRetriever("source",source);
            addNodeRetriever("enhancement",enhancement);
            addIgnoreNodes("grantlist");
            addIgnoreNodes("related-item");
        }
    }

    /**
     * The tail is parsed only so that the bibliography element is explicitly skipped.
     */
    public static class SCOPUS_BibrecordTail extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_BibrecordTail() {
            addIgnoreNodes("bibliography");
        }
    }

    /**
     * One author group: its authors plus a single affiliation, which every author in the group
     * shares when author rows are written.
     */
    public static class SCOPUS_AuthorGroup extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XMLUtility.XMLListRetriever<SCOPUS_Author,XMLUtility.XMLRetrCtxt> l_authors;
        public SCOPUS_Affiliation2 affiliation;

        /**
         * Starts false and becomes true only when an et-al element appears inside this group.
         */
        boolean hasETAL;

        public SCOPUS_AuthorGroup() {
            l_authors = new XMLUtility.XMLListRetriever<>(SCOPUS_Author::new);
            affiliation = new SCOPUS_Affiliation2();

            addNodeRetriever("author",l_authors);
            addNodeRetriever("affiliation",affiliation);
            // The et-al element stores no content. Its post-processor only sets hasETAL, and that
            // happens only when the element is present.
            addNodeRetriever("et-al",new XMLUtility.XMLUniversalRetriever<>()
                    .setPostProcessor(this::setEtAl));
            addIgnoreNodes("collaboration");
            hasETAL = false;
        }

        public void setEtAl(XMLUtility.XMLRetrCtxt ctx) { hasETAL = true; }

    }

    /**
     * The country attribute is stored in country3, and the country child element is stored in
     * country. isInJapan and checkAffiliationMatch read only the element form. Several
     * organization elements are kept in order in l_names.
     */
    public static class SCOPUS_Affiliation2 extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_Text afid;
        public SCOPUS_Text country3;
        public SCOPUS_Text dptid;
        public XMLUtility.XMLListRetriever<SCOPUS_NodeText,XMLUtility.XMLRetrCtxt>l_names;
        public XMLUtility.XMLListRetriever<SCOPUS_AffiliationId,XMLUtility.XMLRetrCtxt> l_afids;
        public SCOPUS_Text city;
        public SCOPUS_Text cityGroup;
        public SCOPUS_Text country;

        public SCOPUS_Affiliation2() {
            afid = new SCOPUS_Text();
            country3 = new SCOPUS_Text();
            dptid = new SCOPUS_Text();
            l_names = new XMLUtility.XMLListRetriever<>(SCOPUS_NodeText::new);
            l_afids = new XMLUtility.XMLListRetriever<>(SCOPUS_AffiliationId::new);
            city = new SCOPUS_Text();
            cityGroup = new SCOPUS_Text();
            country = new SCOPUS_Text();

            addAttributeRetriever("afid",afid);
            addAttributeRetriever("country",country3);
            addAttributeRetriever("dptid",dptid);
            addIgnoreAttributes("date-locked");
            addIgnoreAttributes("affiliation-instance-id");
            addNodeRetriever("organization",l_names);
            addNodeRetriever("affiliation-id",l_afids);
            addNodeRetriever("city",city);
            addIgnoreNodes("postal-code");
            addIgnoreNodes("address-part");
            addIgnoreNodes("state");
            addNodeRetriever("city-group",cityGroup);
            addIgnoreNodes("ce:source-text");
            addIgnoreNodes("ce:text");
            addNodeRetriever("country",country);
        }

        /**
         * Joins the valid organization names with ", ". For example, "Dept. X" and "Univ. Y" give
         * "Dept. X, Univ. Y". Invalid entries are skipped without adding an extra separator.
         */
        public String getName() {
            StringBuilder sb = new StringBuilder();
            for(SCOPUS_NodeText n : l_names) {
                String s = n.getText();
                if(!TextUtility.textIsValid(s)) continue;
                if(TextUtility.textIsValid(sb)) sb.append(", ");
                sb.append(s);
            }
            return TextUtility.textToOneLine(sb);
        }

        /**
         * Exact, case-sensitive equality against the country child element; the country3 attribute
         * is not consulted.
         */
        public boolean isInJapan() {
            return "Japan".equals(country.getText());
        }
    }

    /**
     * Holds only the afid and dptid attributes of an affiliation-id element; its content is not
     * captured.
     */
    public static class SCOPUS_AffiliationId extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_Text afid;
        public SCOPUS_Text dptid;

        public SCOPUS_AffiliationId() {
            afid = new SCOPUS_Text();
            dptid = new SCOPUS_Text();

            addAttributeRetriever("afid",afid);
            addAttributeRetriever("dptid",dptid);
        }
    }

    /**
     * Correspondence persons are parsed with the same SCOPUS_Author type as group authors, so
     * compareAuthorName can compare their name fields directly. Correspondence may list several
     * affiliations.
     */
    public static class SCOPUS_Correspondence extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XMLUtility.XMLListRetriever<SCOPUS_Author,XMLUtility.XMLRetrCtxt> l_authors;
        public XMLUtility.XMLListRetriever<SCOPUS_Affiliation2,XMLUtility.XMLRetrCtxt> l_affiliations;

        public SCOPUS_Correspondence() {
            l_authors = new XMLUtility.XMLListRetriever<>(SCOPUS_Author::new);
            l_affiliations = new XMLUtility.XMLListRetriever<>(SCOPUS_Affiliation2::new);

            addNodeRetriever("person",l_authors);
            addNodeRetriever("affiliation",l_affiliations);
        }
    }
    
    
    
    
    
    /**
     * Collects the distinct auid texts over all groups. An author appearing in two groups is
     * counted once: groups [A,B] and [B,C] give {A,B,C}, size 3. markCorrespondence compares this
     * size with the number of correspondence persons.
     */
    private Set<String> collectAUIDs(List<SCOPUS_AuthorGroup> l_authorGroups) {
        HashSet<String> s_auids = new HashSet<>();
        for(SCOPUS_AuthorGroup group : l_authorGroups) {
            for(SCOPUS_Author auth : group.l_authors) {
                s_auids.add(auth.auid.getText());
            }
        }
        return s_auids;
    }

    /**
     * Applies the normalisations selected by mode in a fixed order: whitespace removal, then
     * lowercasing, then vowel folding. It then tests for exact equality and, only if that fails
     * and M_FORWARD is set, tries a prefix match. Bits other than these four are ignored here.
     */
    private boolean equivalentText(
            XMLUtility.XMLRetriever<XMLUtility.XMLRetrCtxt> t1,
            XMLUtility.XMLRetriever<XMLUtility.XMLRetrCtxt> t2,
            long mode
        ) {
        String s1 = t1.getText();
        String s2 = t2.getText();
        
        if((mode & M_IGNORESPACE) != 0L) {
            // 英文の場合に単語間の空白を無視して比較を行う
            s1 = TextUtility.textToOneWord(s1);
            s2 = TextUtility.textToOneWord(s2);
        }
        
        if((mode & M_IGNORECASE) != 0L) {
            // 大文字小文字を無視して比較を行う
            s1 = s1.toLowerCase();
            s2 = s2.toLowerCase();
        }
        
        // Every a, i, u, e, o in either case becomes "a". For example, "Satou" becomes "sataa" and
        // "Sato" becomes "sata". These still differ, but with M_FORWARD "sataa" starts with "sata"
        // and the pair matches.
        if((mode & M_IGNOREVOWEL) != 0L) {
            // 母音の取り違いを許容
            s1 = s1.replaceAll("[AaIiUuEeOo]","a");
            s2 = s2.replaceAll("[AaIiUuEeOo]","a");
        }
        
        if(s1.compareTo(s2) == 0) return true;

        if((mode & M_FORWARD) != 0L) {
            // "." より前の部分で前方一致を許容
            int idx;
            // Text is cut at the first dot only when the dot is at index 2 or later. "Tanaka.K"
            // becomes "Tanaka", while "J." keeps its dot. The prefix test then runs both ways, so
            // "tan" and "tanaka" match, and an empty text matches any other text.
            if((idx = s1.indexOf(".")) > 1) s1 = s1.substring(0, idx);
            if((idx = s2.indexOf(".")) > 1) s2 = s2.substring(0, idx);
            if(s1.startsWith(s2) || s2.startsWith(s1)) return true;
        }
        
        return false;
    }

    /**
     * Accepts immediately when the correspondence side lists no affiliations. Otherwise it skips
     * each aff1 whose country or city-group clashes with aff2, where both sides have text and are
     * not equivalent under mode. For the first aff1 that is not skipped, it accepts when either
     * side has no usable organization names. Otherwise it accepts when the lowercased, one-line
     * name sets overlap, and it moves to the next aff1 when they do not.
     */
    private boolean checkAffiliationMatch(List<SCOPUS_Affiliation2> l_affs1,SCOPUS_Affiliation2 aff2,long mode) {
        if(l_affs1.isEmpty()) return true;

        for(SCOPUS_Affiliation2 aff1 : l_affs1) {
            if(
                (aff1.country.hasValidText() && aff2.country.hasValidText() && !equivalentText(aff1.country,aff2.country,mode))
                || (aff1.cityGroup.hasValidText() && aff2.cityGroup.hasValidText() && !equivalentText(aff1.cityGroup,aff2.cityGroup,mode))
                ) continue;
                HashSet<String> s_names1 = new HashSet<>();
                for(XMLUtility.XMLRetriever<XMLUtility.XMLRetrCtxt> ret : aff1.l_names) {
                    String n = ret.getText();
                    if(!TextUtility.textIsValid(n)) continue;
                    n = TextUtility.textToOneLine(n.toLowerCase());
                    if(!TextUtility.textIsValid(n)) continue;
                    s_names1.add(n);
                }
                if(s_names1.isEmpty()) return true;
                HashSet<String> s_names2 = new HashSet<>();
                for(XMLUtility.XMLRetriever<XMLUtility.XMLRetrCtxt> ret : aff2.l_names) {
                    String n = ret.getText();
                    if(!TextUtility.textIsValid(n)) continue;
                    n = TextUtility.textToOneLine(n.toLowerCase());
                    if(!TextUtility.textIsValid(n)) continue;
                    s_names2.add(n);
                }
                if(s_names2.isEmpty()) return true;
                HashSet<String> s_isec = new HashSet<String>(s_names1);
                // removeAll reports whether any element was removed, which happens exactly when
                // the two name sets share at least one entry. For example, {"univ a","hospital b"}
                // against {"univ a"} returns true.
                if(s_isec.removeAll(s_names2)) return true;

            }
        return false;
    }

    // 著者名の一致をとる際の方針を設定するためのフラグ群
    private final long M_AFFILIATION = 1L;
    /**
     * Each flag is a separate bit so modes combine with |; for example, M_IGNORESPACE |
     * M_IGNORECASE | M_COMPLETE is 14. M_AFFILIATION is read only by searchCorrAuthor. COMPLETE,
     * SURNAME_ONLY and INITIALS_ONLY select the branch in compareAuthorName, and the remaining
     * four shape equivalentText.
     */
    private final long M_COMPLETE = 2L;
    private final long M_IGNORECASE = 4L;
    private final long M_IGNORESPACE = 8L;
    private final long M_SURNAME_ONLY = 16L;
    private final long M_FORWARD = 32L;
    private final long M_IGNOREVOWEL = 64L;
    private final long M_INITIALS_ONLY = 128L;

    /**
     * Branches are tested in the order COMPLETE, SURNAME_ONLY, INITIALS_ONLY, then the default, so
     * only the first matching bit decides. The whole mode is still passed on to equivalentText for
     * normalisation.
     */
    private boolean compareAuthorName(SCOPUS_Author au1,SCOPUS_Author au2,long mode) {
        if((mode & M_COMPLETE) != 0L) {
            // A field counts against the match only when both sides have valid text for it and the
            // texts are not equivalent. Fields missing on either side are ignored, so two authors
            // with no comparable fields are accepted.
            if(
                (au1.indexedName.hasValidText() && au2.indexedName.hasValidText()
                    && !(equivalentText(au1.indexedName,au2.indexedName,mode)))
                || (au1.surname.hasValidText() && au2.surname.hasValidText()
                    && !(equivalentText(au1.surname,au2.surname,mode)))
                || (au1.givenName.hasValidText() && au2.givenName.hasValidText()
                    && !(equivalentText(au1.givenName,au2.givenName,mode)))
                || (au1.initials.hasValidText() && au2.initials.hasValidText()
                    && !(equivalentText(au1.initials,au2.initials,mode)))
            ) return false;
            return true;
        } else if((mode & M_SURNAME_ONLY) != 0L) {
            // Only the surname decides here; a surname missing on either side is accepted.
            if(
                (au1.surname.hasValidText() && au2.surname.hasValidText()
                    && !(equivalentText(au1.surname,au2.surname,mode)))
            ) return false;
            return true;
        } else if((mode & M_INITIALS_ONLY) != 0L) {
            // Compares surnames exactly as the surname-only branch does. In the relaxation list
            // this mode is combined with M_FORWARD and M_IGNORECASE, so surnames that are prefixes
            // of one another match.
            if(
                (au1.surname.hasValidText() && au2.surname.hasValidText()
                    && !(equivalentText(au1.surname,au2.surname,mode)))
            ) return false;
            return true;
        } else {
            // Accepts when any of the four surname/given-name pairings has valid text on both
            // sides and is equivalent, which also catches a family name stored in the given-name
            // field. Unlike the complete branch, having no comparable pair yields false.
            if(
                (au1.surname.hasValidText() && au2.surname.hasValidText()
                    && equivalentText(au1.surname,au2.surname,mode))
                || (au1.surname.hasValidText() && au2.givenName.hasValidText()
                    && equivalentText(au1.surname,au2.givenName,mode))
                || (au1.givenName.hasValidText() && au2.surname.hasValidText()
                    && equivalentText(au1.givenName,au2.surname,mode))
                || (au1.givenName.hasValidText() && au2.givenName.hasValidText()
                    && equivalentText(au1.givenName,au2.givenName,mode))
            ) return true;
            return false;
        }
    }

    /**
     * Returns the auid texts of every group author whose name matches cauth under mode. The
     * affiliation filter applies only when M_AFFILIATION is set and there is more than one group,
     * because with a single group it could not tell candidates apart.
     */
    private Set<String> searchCorrAuthor(List<SCOPUS_AuthorGroup> l_authorGroups,SCOPUS_Author cauth,SCOPUS_Correspondence corr,long mode) {
        HashSet<String> s_corr_auids = new HashSet<>();
        for(SCOPUS_AuthorGroup group : l_authorGroups) {
            if((mode & M_AFFILIATION) != 0L && l_authorGroups.size() > 1) {
                if(!checkAffiliationMatch(corr.l_affiliations,group.affiliation,mode)) continue;
            }
            for(SCOPUS_Author auth : group.l_authors) {
                if(!compareAuthorName(cauth,auth,mode)) continue;
                s_corr_auids.add(auth.auid.getText());
            }
        }
        return s_corr_auids;
    }

    /**
     * Caches the result of the first markCorrespondence call. Later calls return
     * correspondenceStatus without recomputing, and synchronized keeps the eager and on-demand
     * calls from running the marking twice at once.
     */
    private boolean correspondenceIsMarked = false;
    private boolean correspondenceStatus = true;
    /**
     * Decides which group authors are corresponding authors and sets each author's correspondence
     * to "t" or "f". It returns false when at least one correspondence person could not be
     * resolved to exactly one auid. For example, with three distinct auids and one correspondence
     * person, that person is searched for by name. With a single auid, that auid is marked "t"
     * without any name search.
     */
    public synchronized boolean markCorrespondence() {
        if(correspondenceIsMarked) return correspondenceStatus;

        correspondenceIsMarked = true;
        boolean st = true;
        SCOPUS_BibrecordHead head = item.bibrecord.head;
        SCOPUS_Correspondence corr = head.correspondence;
        HashSet<String> s_all_corr_auids = new HashSet<>();
        Set<String> s_auids = collectAUIDs(head.l_authorGroups);

        // The search runs only when there is not exactly one distinct auid and there are more
        // distinct auids than correspondence persons. If every author could be corresponding, the
        // else branch marks all of them.
        if(s_auids.size() != 1 && s_auids.size() > corr.l_authors.size()) {
            // With no correspondence persons nothing is marked and true is returned. Because
            // correspondenceIsMarked is already set, later calls return the initial
            // correspondenceStatus of true.
            if(corr.l_authors.size() <= 0) return st;
            for(SCOPUS_Author cauth : corr.l_authors) {
                Set<String> s_corr_auids = new HashSet<>();
                long lastMode = 0L;
                // The strict complete-name match is tried first. The relaxed modes below are used
                // only when it finds nobody.
                s_corr_auids = searchCorrAuthor(head.l_authorGroups,cauth,corr,(lastMode = M_COMPLETE));
                if(s_corr_auids.size() < 1) {
                    // 見つからなければ条件を順に緩め，一人に絞れた時点で終える
                    for(long mode : new long[] {
                            M_IGNORECASE | M_COMPLETE,
                            M_IGNORESPACE | M_IGNORECASE | M_COMPLETE,
                            M_IGNORECASE,
                            M_IGNORESPACE | M_IGNORECASE,
                            M_SURNAME_ONLY,
                            M_SURNAME_ONLY | M_IGNORESPACE | M_IGNORECASE,
                            M_FORWARD | M_SURNAME_ONLY | M_IGNORECASE,
                            M_IGNOREVOWEL | M_FORWARD | M_SURNAME_ONLY | M_IGNORECASE,
                            M_INITIALS_ONLY | M_FORWARD | M_IGNORECASE
                    }) {
                        // Modes loosen step by step, and the loop stops at the first mode that
                        // yields exactly one auid. If none does, s_corr_auids keeps the result of
                        // the last mode tried, whether empty or several, and that result is still
                        // added below.
                        s_corr_auids = searchCorrAuthor(head.l_authorGroups,cauth,corr,(lastMode = mode));
                        if(s_corr_auids.size() == 1) break;
                    }
                } else if(s_corr_auids.size() > 1) {
                    // 複数見つかった場合は所属も照合して絞り込む
                    for(long mode : new long[] { M_AFFILIATION | M_COMPLETE }) {
                        // When the strict match finds several candidates, affiliation matching is
                        // added. Its result replaces the candidates only when it narrows them to
                        // one; otherwise all of the original candidates are kept.
                        Set<String> set = searchCorrAuthor(head.l_authorGroups,cauth,corr,(lastMode = mode));
                        if(set.size() == 1) {
                            s_corr_auids = set;
                            break;
                        }
                    }
                }
                // Any correspondence person left with zero or several auids makes the overall
                // status false, but the candidates found are still marked.
                if(s_corr_auids.size() != 1) st = false;
                s_all_corr_auids.addAll(s_corr_auids);
            }
        } else {
            // Every distinct auid is treated as corresponding here. For example, two distinct
            // auids and two correspondence persons mark both authors "t".
            s_all_corr_auids.addAll(s_auids);
        }

        // Marks are written only when at least one auid was collected. Authors without a valid
        // auid keep whatever correspondence value they already had.
        if(s_all_corr_auids.size() > 0)
            for(SCOPUS_AuthorGroup group : head.l_authorGroups) {
                for(SCOPUS_Author auth : group.l_authors) {
                    if(auth.auid.hasValidText()) auth.correspondence = s_all_corr_auids.contains(auth.auid.getText()) ? "t" : "f";
                }
            }
        // Stored so that later calls, and the st_corre column written by extrdbUpdate, see the
        // same status as this first run.
        correspondenceStatus = st;
        return st;
        
    }
    
    
    
    /**
     * Wraps a SCOPUS_Text in a node-value collector so that an element with nested markup, such as
     * an organization or a paragraph, can be read back with getText.
     */
    public static class SCOPUS_NodeText extends XMLUtility.XMLNodeValueCollector<XMLUtility.XMLRetrCtxt> implements Serializable {
        SCOPUS_NodeText() { super(new SCOPUS_Text()); }
    }

    /**
     * One abstract per language. The xml:lang attribute goes to lang, and each ce:para becomes one
     * entry of l_paras in order; publishercopyright is skipped.
     */
    public static class SCOPUS_Abstract extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_Text lang;
        public XMLUtility.XMLListRetriever<SCOPUS_NodeText,XMLUtility.XMLRetrCtxt> l_paras;

        public SCOPUS_Abstract() {
            lang = new SCOPUS_Text();
            l_paras = new XMLUtility.XMLListRetriever<>(SCOPUS_NodeText::new);

            addIgnoreAttributes("original");
            addIgnoreAttributes("perspective");
            addAttributeRetriever("xml:lang",lang);
            addIgnoreNodes("publishercopyright");

            addNodeRetriever("ce:para",l_paras);
        }
    }

    /**
     * The type, country and srcid attributes are captured as text. The source title comes from the
     * element's own text through a nested builder that also ignores its xfab-added attribute.
     */
    public static class SCOPUS_Source extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        // アトリビュートの値をテキストに
        public SCOPUS_Text type = new SCOPUS_Text();
        public SCOPUS_Text country = new SCOPUS_Text();
        public SCOPUS_Text srcid = new SCOPUS_Text();


        public SCOPUS_Text title;
        public SCOPUS_Text titleAbbrev;
        public XMLUtility.XMLListRetriever<SCOPUS_ISSN,XMLUtility.XMLRetrCtxt> l_issns;

        // セットとしてまとめる
        public SCOPUS_Text publicationdate_year;
        public SCOPUS_Text publicationdate_month;
        public SCOPUS_Text publicationdate_day;
        public SCOPUS_Text publicationdate_text;

        public SCOPUS_Source() {
            title = new SCOPUS_Text();
            titleAbbrev = new SCOPUS_Text();
            l_issns = new XMLUtility.XMLListRetriever<>(SCOPUS_ISSN::new);
            publicationdate_year = new SCOPUS_Text();
            publicationdate_month = new SCOPUS_Text();
            publicationdate_day = new SCOPUS_Text();
            publicationdate_text = new SCOPUS_Text();

            addAttributeRetriever("country",country);
            addAttributeRetriever("srcid",srcid);
            addAttributeRetriever("type",type);

            addNodeRetriever("sourcetitle",new XMLUtility.XMLUniversalRetriever<>()
                    .setTextRetriever(title)
                    .addIgnoreAttributes("xfab-added")
            );
            addNodeRetriever("sourcetitle-abbrev", titleAbbrev);
            addNodeRetriever("translated-sourcetitle",null);
            addNodeRetriever("issn",l_issns);
            addNodeRetriever("codencode",null);
            addNodeRetriever("editors",null);
            addNodeRetriever("isbn",null);
            addNodeRetriever("part",null);
            addNodeRetriever("volumetitle",null);
            addNodeRetriever("volisspag",null);
            addNodeRetriever("article-number",null);
            addNodeRetriever("publicationyear",null);
            // The year, month and day of publicationdate are stored as separate texts, along with
            // the date-text element's own text. These are independent of coreData.coverDate, which
            // is what the date getters read.
            addNodeRetriever("publicationdate", new XMLUtility.XMLUniversalRetriever<>()
                    .addNodeRetriever("year",publicationdate_year)
                    .addNodeRetriever("month",publicationdate_month)
                    .addNodeRetriever("day",publicationdate_day)
                    .addNodeRetriever("date-text",new XMLUtility.XMLUniversalRetriever<>()
                            .setTextRetriever(publicationdate_text)
                            .addIgnoreAttributes("xfab-added")
                    )
            );
            addNodeRetriever("website",null);
            addNodeRetriever("publisher",null);
            addNodeRetriever("issuetitle",null);
            addNodeRetriever("additional-srcinfo",null);
            addNodeRetriever("contributor-group",null);
            addNodeRetriever("preferred-sourcetitle",null);
            addNodeRetriever("bib-text",null);
        }
    }

    /**
     * Only classificationgroup is kept; the other enhancement groups are named with null targets.
     */
    public static class SCOPUS_Enhancement extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_ClassificationGroup classificationGroup;

        public SCOPUS_Enhancement() {
            classificationGroup = new SCOPUS_ClassificationGroup();

            addNodeRetriever("classificationgroup",classificationGroup);
            addNodeRetriever("chemicalgroup",null);
            addNodeRetriever("manufacturergroup",null);
            addNodeRetriever("tradenamegroup",null);
            addNodeRetriever("sequencebanks",null);
            addNodeRetriever("descriptorgroup",null);
        }
    }

    /**
     * Holds every classifications element, each tagged with its own type attribute.
     */
    public static class SCOPUS_ClassificationGroup extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XMLUtility.XMLListRetriever<SCOPUS_Classifications,XMLUtility.XMLRetrCtxt> l_classifications;

        public SCOPUS_ClassificationGroup() {
            l_classifications = new XMLUtility.XMLListRetriever<>(SCOPUS_Classifications::new);
            addNodeRetriever("classifications",l_classifications);
        }
    }

    public static class SCOPUS_Classifications extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_Text type = new SCOPUS_Text();
        public XMLUtility.XMLListRetriever<SCOPUS_Classification,XMLUtility.XMLRetrCtxt> l_classifications;

        public SCOPUS_Classifications() {
            l_classifications = new XMLUtility.XMLListRetriever<>(SCOPUS_Classification::new);

            addAttributeRetriever("type",type);
            addNodeRetriever("classification",l_classifications);
        }
    }

    public static class SCOPUS_Classification extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public SCOPUS_Text code;
        public SCOPUS_Text content;
        public SCOPUS_Text description;

        public SCOPUS_Classification() {
            code = new SCOPUS_Text();
            content = new SCOPUS_Text();
            description = new SCOPUS_Text();

            addNodeRetriever("classification-code",code);
            addNodeRetriever("classification-description",description);
            // The element's own text goes to content, while the classification-code and
            // classification-description children fill code and description.
            setTextRetriever(content);
        }
    }

    
    

    //////////////////////////////////////////////////////////////////
    // EXtRDB Support

    public static ExtRDB.ExtRDBColumn extrdb_c_eid = new ExtRDB.ExtRDBColumn("eid",Scopus.eidHandler);
    public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
    /**
     * The raw XML table has one row per eid. The eid column is the key that every update, delete
     * and select in this class filters on, and it is declared not null in each of the four tables.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable("scopus_abstract_xml", extrdb_c_eid.notNull(), extrdb_c_content);

    /**
     * Author table: one row per author per author group, written by extrdbUpdate and read back by
     * extrdbRetrieveAuthorInfo in its declared column order.
     */
    public static PgRDB.Column extrdb_c_aunth = new PgRDB.Column("aunth","integer");
    public static PgRDB.Column extrdb_c_autype = new PgRDB.Column("autype");
    public static ExtRDB.ExtRDBColumn extrdb_c_auid = new ExtRDB.ExtRDBColumn("auid",Scopus.auidHandler);
    public static ExtRDB.ExtRDBColumn extrdb_c_orcid = new ExtRDB.ExtRDBColumn("orcid",ORCID.orcidHandler);
    public static PgRDB.Column extrdb_c_auname = new PgRDB.Column("auname");
    public static ExtRDB.ExtRDBColumn extrdb_c_afid = new ExtRDB.ExtRDBColumn("afid",Scopus.afidHandler);
    public static PgRDB.Column extrdb_c_afname = new PgRDB.Column("afname");
    public static PgRDB.Column extrdb_c_afcountry = new PgRDB.Column("afcountry");
    public static PgRDB.Column extrdb_c_ours = new PgRDB.Column("ours","boolean");
    public static PgRDB.Column extrdb_c_corre = new PgRDB.Column("corre","boolean");
    public static PgRDB.Column extrdb_c_stCorre = new PgRDB.Column("st_corre","boolean");
    public static ExtRDB.ExtRDBTable extrdb_t_author = new ExtRDB.ExtRDBTable("scopus_abstract_author",
            extrdb_c_eid.notNull(),extrdb_c_aunth,extrdb_c_autype,extrdb_c_auid,extrdb_c_orcid,extrdb_c_auname,extrdb_c_afid,extrdb_c_afname,extrdb_c_afcountry,extrdb_c_ours,extrdb_c_corre,extrdb_c_stCorre);


// ここに独自フィールド拡充 //////////////////////////////////////////
    public static PgRDB.Column extrdb_c_year = new PgRDB.Column("year","integer");
    /**
     * year and fyear receive getCivilYear and getFiscalYear, so both are 0 when the cover date is
     * missing.
     */
    public static PgRDB.Column extrdb_c_fyear = new PgRDB.Column("fyear","integer");
    public static PgRDB.Column extrdb_c_authors = new PgRDB.Column("authors","integer");
    public static PgRDB.Column extrdb_c_author = new PgRDB.Column("author");
    public static PgRDB.Column extrdb_c_title = new PgRDB.Column("title");
    public static PgRDB.Column extrdb_c_source = new PgRDB.Column("source");
    public static ExtRDB.ExtRDBColumn extrdb_c_sourceid = new ExtRDB.ExtRDBColumn("sourceid",ScopusSource.idHandler);
    public static ExtRDB.ExtRDBColumn extrdb_c_issn = new ExtRDB.ExtRDBColumn("issn",ISSN.issnHandler);
    public static PgRDB.Column extrdb_c_volume = new PgRDB.Column("volume");
    public static PgRDB.Column extrdb_c_issue = new PgRDB.Column("issue");
    public static PgRDB.Column extrdb_c_page = new PgRDB.Column("page");
    public static PgRDB.Column extrdb_c_aggtype = new PgRDB.Column("aggtype");
    public static PgRDB.Column extrdb_c_subtype = new PgRDB.Column("subtype");
    public static PgRDB.Column extrdb_c_date = new PgRDB.Column("date");
    public static ExtRDB.ExtRDBColumn extrdb_c_pmid = new ExtRDB.ExtRDBColumn("pmid",PubMed.pmidHandler);
    public static ExtRDB.ExtRDBColumn extrdb_c_doi = new ExtRDB.ExtRDBColumn("doi",DOI.doiHandler);
    /**
     * One summary row per eid. Its ours column comes from belongTo over the top-level
     * affiliations, unlike the author table's per-group ours value.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_abstract = new ExtRDB.ExtRDBTable("scopus_abstract",
        extrdb_c_eid.notNull(),extrdb_c_year,extrdb_c_fyear,extrdb_c_authors,extrdb_c_author,extrdb_c_title,extrdb_c_source,extrdb_c_sourceid,
            extrdb_c_issn,extrdb_c_volume,extrdb_c_issue,extrdb_c_page,extrdb_c_date,extrdb_c_pmid,extrdb_c_doi,extrdb_c_aggtype,extrdb_c_subtype,
            extrdb_c_ours
    ); 

    /**
     * Area table: one row per distinct subject-area code of an article.
     */
    public static PgRDB.Column extrdb_c_subject = new PgRDB.Column("subject");
    public static PgRDB.Column extrdb_c_area = new PgRDB.Column("area");
    public static PgRDB.Column extrdb_c_areaname = new PgRDB.Column("areaname");
    public static ExtRDB.ExtRDBTable extrdb_t_area = new ExtRDB.ExtRDBTable("scopus_abstract_area",
            extrdb_c_eid.notNull(),extrdb_c_subject,extrdb_c_area,extrdb_c_areaname);


    // 独自フィールド拡充ここまで ///////////////////////////////////////
    
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster,boolean renew) {
        // Indexes are created only when create reports that the table was made. The single-row
        // tables use a unique eid index as their replica identity.
        if(extrdb_t_xml.create(cluster,renew))
            extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_eid,true));

        // Author and area tables hold several rows per eid, so the unique replica-identity index
        // pairs eid with ExtRDB.c_age instead of using eid alone. Plain eid, auid and afid indexes
        // support lookups.
        if(extrdb_t_author.create(cluster,renew)) {
            extrdb_t_author.setReplicaIdentity(extrdb_t_author.createIndex(true,extrdb_c_eid,ExtRDB.c_age));
            extrdb_t_author.createIndex(extrdb_c_eid,false);
            extrdb_t_author.createIndex(extrdb_c_auid,false);
            extrdb_t_author.createIndex(extrdb_c_afid,false);
        }

// ここに独自フィールド拡充 //////////////////////////////////////////
        if(extrdb_t_abstract.create(cluster,renew)) {
            extrdb_t_abstract.setReplicaIdentity(extrdb_t_abstract.createIndex(extrdb_c_eid,true));
            extrdb_t_abstract.createIndex(extrdb_c_year,false);
            extrdb_t_abstract.createIndex(extrdb_c_fyear,false);
            extrdb_t_abstract.createIndex(extrdb_c_sourceid,false);
            extrdb_t_abstract.createIndex(extrdb_c_issn,false);
            extrdb_t_abstract.createIndex(extrdb_c_date,false);
            extrdb_t_abstract.createIndex(extrdb_c_pmid,false);
            extrdb_t_abstract.createIndex(extrdb_c_doi,false);
            extrdb_t_abstract.createIndex(extrdb_c_aggtype,false);
            extrdb_t_abstract.createIndex(extrdb_c_subtype,false);
        }

        if(extrdb_t_area.create(cluster,renew)) {
            extrdb_t_area.setReplicaIdentity(extrdb_t_area.createIndex(true,extrdb_c_eid,ExtRDB.c_age));
            extrdb_t_area.createIndex(extrdb_c_eid,false);
            extrdb_t_area.createIndex(extrdb_c_subject,false);
            extrdb_t_area.createIndex(extrdb_c_area,false);
        }
// 独自フィールド拡充ここまで ///////////////////////////////////////
    }

    
    /**
     * Rewrites all four table rows for one article. The record is resolved and parsed, and then
     * each table gets a delete-and-insert filtered by eid, stamped with lastModified. The raw XML
     * row is written even when parsing failed, while the other three receive values only when the
     * record is available.
     */
    public static void extrdbUpdate(UTLFId utlfid,long lastModified) {
        Logistics.Id<ArticleAbstract> id = idHandler.createId(utlfid);
        if(!Logistics.isValid(id)) return;
        // A null result means the id could not be resolved to a parsable record, so nothing is
        // written and the earlier rows for this eid stay as they are.
        ArticleAbstract abst = id.resolveAndCreateUTLFHandler(null);
        if(abst == null) {
            System.err.println("ArticleAbstract.extrdbUpdate: resolve failed: "+id+" : "+utlfid);
            return;
        }
        // Zero means the caller has no timestamp, so the UTLF's own timestamp is used.
        if(lastModified == 0L) lastModified = abst.getUTLFTimestamp();
        // The first local id captured by the id pattern is the eid value used in every column and
        // Where clause below.
        String scopusid = id.getLocalId(1);
        {
            // XML登録
            String content = abst.getUTLFDataAsString(IOUtility.CS_UTF8);
            ArrayList<PgRDB.Value> cvs = new ArrayList<>();
            cvs.add(extrdb_c_eid.createValue(scopusid));
            // Empty content leaves out the content column, so the row then carries only the eid.
            if(TextUtility.textIsValid(content)) cvs.add(extrdb_c_content.createValue(content));
            extrdb_t_xml.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvs);
        }
// ここに独自フィールド拡充 //////////////////////////////////////////


        {
            //Basic 情報の登録
            ArrayList<PgRDB.Value> cvs = new ArrayList<>();
            // When the record is unavailable cvs stays empty, yet deleteAndInsert below is still
            // called with the eid filter.
            if(abst.isAvailable()) { cvs.add(extrdb_c_eid.createValue(scopusid));
                cvs.add(extrdb_c_year.createValue(abst.getCivilYear()));
                cvs.add(extrdb_c_fyear.createValue(abst.getFiscalYear()));
                cvs.add(extrdb_c_authors.createValue(abst.getNumberOfAuthors()));
                String s;
                if (TextUtility.textIsValid(s = abst.getAuthorString(" / "))) {
                    cvs.add(extrdb_c_author.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.getTitle())) {
                    cvs.add(extrdb_c_title.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.publicationName.getText())) {
                    cvs.add(extrdb_c_source.createValue(s));
                }

                if (TextUtility.textIsValid(s = abst.coreData.sourceId.getText())) {
                    cvs.add(extrdb_c_sourceid.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.issn.getText())) {
                    cvs.add(extrdb_c_issn.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.volume.getText())) {
                    cvs.add(extrdb_c_volume.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.issue.getText())) {
                    cvs.add(extrdb_c_issue.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.pageRange.getText())) {
                    cvs.add(extrdb_c_page.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.getDate())) {
                    cvs.add(extrdb_c_date.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.pmid.getText())) {
                    cvs.add(extrdb_c_pmid.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.doi.getText())) {
                    cvs.add(extrdb_c_doi.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.aggregationType.getText())) {
                    cvs.add(extrdb_c_aggtype.createValue(s));
                }
                if (TextUtility.textIsValid(s = abst.coreData.subtypeDescription.getText())) {
                    cvs.add(extrdb_c_subtype.createValue(s));
                }
                // ours is the result of belongTo over s_MyOrganizationIds and is always added for
                // an available record, unlike the conditional text columns above.
                cvs.add(extrdb_c_ours.createValue(abst.belongTo(s_MyOrganizationIds)));

            }
            extrdb_t_abstract.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_eid.eq(scopusid)), cvs);
        }

        {
            ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
            if(abst.isAvailable()) {
                // The call returns the cached status when marking already ran in the constructor.
                // It must run before the author loop because the loop reads each author's
                // correspondence field.
                boolean stMarkCorr = abst.markCorrespondence();
                for (SCOPUS_AuthorGroup authorGroup: abst.item.bibrecord.head.l_authorGroups ) {
                    // cvs0 holds the group-level values: eid, status, affiliation id, name and
                    // country. These are shared by every author row of this group.
                    ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
                    cvs0.add(extrdb_c_eid.createValue(scopusid));
                    cvs0.add(extrdb_c_stCorre.createValue(stMarkCorr));
                    String afid = authorGroup.affiliation.afid.getText();
                    if (TextUtility.textIsValid(afid)) {
                        cvs0.add(extrdb_c_afid.createValue(afid));
                    }
                    String s;
                    if (TextUtility.textIsValid(s = authorGroup.affiliation.getName())) {
                        cvs0.add(extrdb_c_afname.createValue(s));
                    }
                    if (TextUtility.textIsValid(s = authorGroup.affiliation.country.getText())) {
                        cvs0.add(extrdb_c_afcountry.createValue(s));
                    }
                    // ours is written only when the group's affiliation has an afid. Otherwise the
                    // column is left out rather than set to false.
                    if (TextUtility.textIsValid(afid)) {
                        cvs0.add(extrdb_c_ours.createValue(s_MyOrganizationIds.contains(afid)));
                    }
                    for (SCOPUS_Author author : authorGroup.l_authors) {
                        // Each author row starts from a copy of the group values, so adding author
                        // columns never changes cvs0 for the next author.
                        ArrayList<PgRDB.Value> cvs2 = new ArrayList<>(cvs0);
                        if (TextUtility.textIsValid(s = author.seq.getText())) {
                            cvs2.add(extrdb_c_aunth.createValue(s));
                        }
                        if (TextUtility.textIsValid(s = author.type.getText())) {
                            cvs2.add(extrdb_c_autype.createValue(s));
                        }
                        if (TextUtility.textIsValid(s = author.auid.getText())) {
                            cvs2.add(extrdb_c_auid.createValue(s));
                        }
                        if (TextUtility.textIsValid(s = author.orcid.getText())) {
                            cvs2.add(extrdb_c_orcid.createValue(s));
                        }
                        if (TextUtility.textIsValid(s = author.getName())) {
                            cvs2.add(extrdb_c_auname.createValue(s));
                        }
                        // correspondence is "t" or "f" only if markCorrespondence marked this
                        // author. Otherwise the corre column is left out.
                        if (TextUtility.textIsValid(s = author.correspondence)) {
                            cvs2.add(extrdb_c_corre.createValue(s));
                        }
                        cvss.add(cvs2);
                    }
                }
            }
            // All author rows for the eid are replaced in one call. An unavailable record passes
            // an empty row list.
            extrdb_t_author.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvss);
        }

        {
            ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
            if(abst.isAvailable()) {
                // Duplicate area codes are written once, and the first occurrence's abbreviation
                // and name win.
                HashSet<String> s_processed = new HashSet<>();
                for(SCOPUS_SubjectArea area : abst.l_subjectAreas) {
                    String areacode = area.code.getText();
                    if(!TextUtility.textIsValid(areacode)) continue;
                    if(s_processed.contains(areacode)) continue;
                    s_processed.add(areacode);
                    ArrayList<PgRDB.Value> cvs2 = new ArrayList<>();
                    cvs2.add(extrdb_c_eid.createValue(scopusid));
                    String s;
                    if(TextUtility.textIsValid(s = area.abbrev.getText()))
                        cvs2.add(extrdb_c_subject.createValue(s));
                    cvs2.add(extrdb_c_area.createValue(areacode));
                    if(TextUtility.textIsValid(s = area.name.getText()))
                        cvs2.add(extrdb_c_areaname.createValue(s));
                    cvss.add(cvs2);
                }
            }
            extrdb_t_area.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_eid.eq(scopusid)),cvss);
        }
// 独自フィールド拡充ここまで ///////////////////////////////////////
    }


    /**
     * Removes the eid's rows from all four tables unconditionally, without parsing the record and
     * without using lastModified.
     */
    public static void extrdbDelete(UTLFId utlfid,long lastModified) {
        Logistics.Id<ArticleAbstract> id = idHandler.createId(utlfid);
        if(!Logistics.isValid(id)) return;
        String scopusid = id.getLocalId(1);
        extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
        extrdb_t_author.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
        extrdb_t_abstract.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
        extrdb_t_area.delete(new PgRDB.Where(extrdb_c_eid.eq(scopusid)));
    }

    /**
     * Flushes each of the four tables in turn, in the same order the update writes them.
     */
    public static void extrdbFlush() {
        extrdb_t_xml.flush();
        extrdb_t_author.flush();
        extrdb_t_abstract.flush();
        extrdb_t_area.flush();
    }
    /**
     * Applies the same cutoff to all four tables so they stay consistent with one another.
     */
    public static void extrdbSweep(long before) {
        extrdb_t_xml.sweep(before);
        extrdb_t_author.sweep(before);
        extrdb_t_abstract.sweep(before);
        extrdb_t_area.sweep(before);
    }

    /**
     * Typed form of one author-table row, built by extrdbRetrieveAuthorInfo. Id fields stay null
     * when their column was empty.
     */
    public static class AuthorInfo extends ExtRDB.CommonValues {
        public Scopus.ScopusArticleId eid;

        public int aunth;
        public String autype;
        public Scopus.ScopusAuId auid;
        public ORCID orcid;
        public String auname;
        public Scopus.ScopusAfId afid;
        public String afname;
        public String afcountry;
        public boolean ours;
        public boolean corre;
        public boolean st_corre;
    }

    /**
     * Returns one AuthorInfo per stored author row for the article. The list is empty for an
     * invalid id, for no rows, or when the select throws an SQLException, which is logged to
     * stderr.
     */
    public static List<AuthorInfo> extrdbRetrieveAuthorInfo(Logistics.Id<ArticleAbstract> scopusid) {
        List<AuthorInfo> l_authorInfos = new ArrayList<>();
        if(!Logistics.isValid(scopusid)) return l_authorInfos;
        try {
            // The field order here must match the n++ reads below exactly. Adding, removing or
            // reordering a field shifts every later column into the wrong member.
            List<List<String>> list = Logistics.extrdbCluster.select(
                    new PgRDB.Fields(
                            ExtRDB.c_retr,
                            extrdb_c_eid,
                            extrdb_c_aunth,
                            extrdb_c_autype,
                            extrdb_c_auid,
                            extrdb_c_orcid,
                            extrdb_c_auname,
                            extrdb_c_afid,
                            extrdb_c_afname,
                            extrdb_c_afcountry,
                            extrdb_c_ours,
                            extrdb_c_corre,
                            extrdb_c_stCorre
                    ),
                    new PgRDB.From(extrdb_t_author.getTable()),
                    new PgRDB.Where(extrdb_c_eid.eq(scopusid.getLocalId(1)))
            );
            if(list != null) {
                for (List<String> rec : list) {
                    int n = 0;
                    AuthorInfo ai = new AuthorInfo();
                    ai.setRetrieved(rec.get(n++));
                    String s;
                    if (TextUtility.textIsValid(s = rec.get(n++))) {
                        ai.eid = new Scopus.ScopusArticleId(s);
                    }
                    // aunth is stored from the author's seq text and converted back here through
                    // textToInteger.
                    ai.aunth = TextUtility.textToInteger(rec.get(n++));
                    ai.autype= rec.get(n++);
                    if (TextUtility.textIsValid(s = rec.get(n++))) {
                        ai.auid = new Scopus.ScopusAuId(s);
                    }
                    if (TextUtility.textIsValid(s = rec.get(n++))) {
                        ai.orcid = new ORCID(s);
                    }
                    ai.auname = rec.get(n++);
                    if (TextUtility.textIsValid(s = rec.get(n++))) {
                        ai.afid = new Scopus.ScopusAfId(s);
                    }
                    ai.afname = rec.get(n++);
                    ai.afcountry = rec.get(n++);
                    // Boolean columns come back as text, so only "t" counts as true; "f" or an
                    // empty value gives false.
                    ai.ours = "t".equals(rec.get(n++));
                    ai.corre = "t".equals(rec.get(n++));
                    ai.st_corre = "t".equals(rec.get(n++));
                    l_authorInfos.add(ai);
                }
            }
        } catch (SQLException ex) {
            ExtRDB.printSQLError(System.err,"extrdbRetrieveAuthorInfo.select",ex);
        }
        return l_authorInfos;
    }

}
