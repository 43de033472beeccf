/*
 * Parses Scopus XML stored as raw UTF-8 data inside this object's UTLF record into plain Java
 * values: an abstract document becomes an ItemInfo, and a cited-by document becomes a set of
 * citing EIDs. retrieveDataXML fetches the bytes at a path, and retrieveDataDocumentRoot parses
 * them through parseXML. retrieveItemInfo then walks the xocs:doc tree from the top: meta, then
 * item, bibrecord and head, with helpers for authors, affiliations and the source. One Ctxt
 * carries the ItemInfo being filled, so every analyze method writes into the same object. Missing
 * data and unexpected root elements are logged to standard error and yield null.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Common;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

import org.xml.sax.EntityResolver;

public class CustomData extends Common {
      public static final Scopus.ArticleIdHandler<CustomData> idHandler = new Scopus.ArticleIdHandler<CustomData>("CustomData/eid", "Action=CustomData/eid=$1", null, CustomData::new);
    public CustomData(UDict d,PrintWriter err){ super(d,"","",err); }
    public CustomData(UTLF u,PrintWriter err){ super(u,"","",err); }
    public static final UTLFId ID_CustomDataList=new UTLFId("List=CustomData","Scopus.com");
    /**
     * Paths of the two stored documents: ITEM holds the abstract XML read by retrieveItemInfo, and
     * CITEDBY holds the cited-by XML read by retrieveCitingDocs.
     */
    public static final UPath Path_ITEM=new UPath("ITEM");
    public static final UPath Path_CITEDBY=new UPath("CITEDBY");

    /**
     * Collects every UData at the path and decodes the first one's bytes as UTF-8. An empty result
     * is logged and returned as "" rather than null, so callers test it with textIsValid. Extra
     * entries are only logged.
     */
    public CharSequence retrieveDataXML(UPath path){
        List<UData> l=getUTLF().getObjectList(UData.class,path);
        if(l.size()==0){
            System.err.println("CustomData.retrieveDataXML("+path.getString("/")+") is none.");
            return "";
        }
        if(l.size()>1) System.err.println("CustomData.retrieveDataXML("+path.getString("/")+") is duplicated.");
        // only the first entry is used
        for(UData dd:l){
            return new String(dd.getData(),IOUtility.CS_UTF8);
        }
        // Java needs a return after the loop, although the loop always returns on its first pass
        // because the list is non-empty here.
        return "";
    }
    
    /**
     * Turns an absent or invalid XML text into null before parsing, so callers only need a null
     * check. It passes a null resolver, so parseXML falls back to the shared DTD cache. The
     * try-with-resources block closes the reader once parsing returns.
     */
    public XMLUtility.XMLElement retrieveDataDocumentRoot(UPath path){
        CharSequence xml=retrieveDataXML(path);
        if(!TextUtility.textIsValid(xml)) return null;
        try(StringReader sr=new StringReader(xml.toString())){
            return parseXML(sr,null);
        }
    }

    /**
     * Inner class built by analyze_Author. Its affiliation is filled in afterwards by
     * analyze_Head, once the whole author-group has been read.
     */
    public class AuthorInfo {
        public String id;
        public String name;
        public AffiliationInfo affiliation;
    }

    /**
     * inJapan starts false and becomes true if either the country attribute or the country child
     * element names Japan, as analyze_Affiliation checks.
     */
    public class AffiliationInfo {
        public String id;
        public String name;
        public boolean inJapan = false;
    }

    /**
     * Result of retrieveItemInfo. The TreeSets drop duplicate titles and abstracts and keep them
     * sorted. yyyymm, year and datesort stay 0 when their elements are missing, because their
     * integer retrievers are built with 0. s_subjareas gathers entries from both xocs:subjareas
     * and the ASJC or SUBJABBR classifications.
     */
    public class ItemInfo {
        public String eid;
        public String docType;
        public TreeSet<String> s_titles = new TreeSet<>();
        public ArrayList<AuthorInfo> l_authors = new ArrayList<>();
        public ArrayList<AffiliationInfo> l_affiliations = new ArrayList<>();
        public TreeSet<String> s_abstracts = new TreeSet<>();
        public String sourceId;
        public String sourceTitle;
        public String sourceTitle_abbreviated;
        public String sourceTitle_translated;
        public String sourceTitle_preferred;
        public String volumeTitle;
        public String issueTitle;
        public String issn;
        public String isbn;
        public String volume;
        public String issue;
        public String page1;
        public String page2;
        public int yyyymm;
        public int year;
        public String month;
        public String day;
        public String date;
        public int datesort;
        public Set<String> s_subjareas = new HashSet<>();
    }

    // retrieval context that carries the item being filled in
    private static class Ctxt
    extends XMLUtility.XMLRetrCtxt {
        /**
         * The analyze methods read itemInfo from contexts returned by push, so every nesting level
         * relies on the pushed context still pointing at the same ItemInfo.
         */
        ItemInfo itemInfo;

        public Ctxt(XMLUtility.XMLNode node, PrintWriter logger) { super(node, logger); }

        /**
         * These overrides narrow the return type to Ctxt, so callers keep access to itemInfo
         * without casting. The casts assume the superclass returns the same runtime type.
         */
        @Override
        public Ctxt duplicate(){ return (Ctxt)super.duplicate(); }

        @Override
        public Ctxt push(String pathName){ return (Ctxt)super.push(pathName); }

        @Override
        public Ctxt push(XMLUtility.XMLNode node){ return (Ctxt)super.push(node); }
    }

    /**
     * Builds a fresh element retriever whose text goes into a new text retriever. Passed as a
     * factory to list retrievers, it gives each repeated element its own collector, so their texts
     * are kept apart.
     */
    private static XMLUtility.XMLNodeValueCollector<Ctxt> createNodeTextCollector(){
        return new XMLUtility.XMLNodeValueCollector<>(new XMLUtility.XMLTextRetriever<>());
    }

    /**
     * Reads the auid attribute and the name elements of one author element, and lists the other
     * known attributes and children so they are skipped. The indexed name is the default.
     */
    private AuthorInfo analyze_Author(XMLUtility.XMLElement node,Ctxt ctx){
        XMLUtility.XMLTextRetriever<Ctxt> auid=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> name=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> surname=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> givenname=new XMLUtility.XMLTextRetriever<>();
        new XMLUtility.XMLUniversalRetriever<Ctxt>()
            .addAttributeRetriever("auid",auid)
            .addIgnoreAttributes("seq","type","date-locked","orcid")
            .addNodeRetriever("ce:indexed-name",name)
            .addNodeRetriever("ce:surname",surname)
            .addNodeRetriever("ce:given-name",givenname)
            .addIgnoreNodes("ce:initials","ce:e-address","ce:degrees","ce:suffix","preferred-name")
            .retrieve(node,ctx);
        AuthorInfo authorInfo=new AuthorInfo();
        authorInfo.id=auid.getText();
        authorInfo.name=name.getText();
        // Both parts must be valid to replace the indexed name. For example, surname "Doe" and
        // given name "Jane" give "Doe Jane", while a surname alone keeps the indexed name.
        if(surname.hasValidText() && givenname.hasValidText()) authorInfo.name=surname.getText() + ' ' + givenname.getText();
        return authorInfo;
    }

    /**
     * Reads the afid and country attributes, every organization element and the country element.
     * It builds an AffiliationInfo whose name joins the organization names in document order.
     */
    private AffiliationInfo analyze_Affiliation(XMLUtility.XMLElement node,Ctxt ctx){
        XMLUtility.XMLTextRetriever<Ctxt> afid=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_orgnames=new XMLUtility.XMLListRetriever<>(CustomData::createNodeTextCollector);
        XMLUtility.XMLTextRetriever<Ctxt> a_country=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLUniversalRetriever<Ctxt> n_country=CustomData.createNodeTextCollector();
        new XMLUtility.XMLUniversalRetriever<Ctxt>()
            .addAttributeRetriever("afid",afid)
            .addAttributeRetriever("country",a_country)
            .addIgnoreAttributes("dptid","date-locked")
            .addNodeRetriever("organization",l_orgnames)
            .addIgnoreNodes("address-part","city-group","city","postal-code","state","ce:text","affiliation-id")
            .addNodeRetriever("country",n_country)
            .retrieve(node,ctx);
        AffiliationInfo affiliationInfo=new AffiliationInfo();
        affiliationInfo.id=afid.getText();
        // The two checks are independent exact, case-sensitive matches: "jpn" on the attribute, or
        // "Japan" in the element text. Either one is enough to set inJapan.
        if(a_country.hasValidText() && "jpn".equals(a_country.getText())) affiliationInfo.inJapan=true;
        if(n_country.hasValidText() && "Japan".equals(n_country.getText())) affiliationInfo.inJapan=true;
        StringBuilder orgname=new StringBuilder();
        for(String n:l_orgnames.getTextList()){
            // The separator is added only after the builder holds text. Organizations "Dept A" and
            // "Univ B" therefore give "Dept A, Univ B", with no leading comma.
            if(TextUtility.textIsValid(orgname)) orgname.append(", ");
            orgname.append(n);
        }
        affiliationInfo.name=orgname.toString();
        return affiliationInfo; 
    }

    /**
     * Factory for issn and isbn elements. It skips their type, level and length attributes, so
     * every variant yields its text into the list in the same way.
     */
    private static XMLUtility.XMLUniversalRetriever<Ctxt> createISSNISBNRetriever(){
        return CustomData.createNodeTextCollector()
                .addIgnoreAttributes("type","level","length");
    }

    /**
     * Unlike the author and affiliation helpers, this method returns nothing. It writes the source
     * fields straight into ctx.itemInfo, so ctx must already carry an ItemInfo.
     */
    private void analyze_Source(XMLUtility.XMLElement node,Ctxt ctx){
        XMLUtility.XMLTextRetriever<Ctxt> srcid=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLUniversalRetriever<Ctxt> title=CustomData.createNodeTextCollector()
            .addAttributeRetriever("xfab-added",null);
        XMLUtility.XMLTextRetriever<Ctxt> abbrev=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLUniversalRetriever<Ctxt> translated=CustomData.createNodeTextCollector()
            .addAttributeRetriever("xml:lang",null);
        XMLUtility.XMLTextRetriever<Ctxt> preferred=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> volumetitle=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> issuetitle=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_issns=new XMLUtility.XMLListRetriever<>(CustomData::createISSNISBNRetriever);
        XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_isbns=new XMLUtility.XMLListRetriever<>(CustomData::createISSNISBNRetriever);
        XMLUtility.XMLTextRetriever<Ctxt> volume=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> issue=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> page1=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> page2=new XMLUtility.XMLTextRetriever<>();
        // Built with 0, so a missing or empty year element leaves itemInfo.year at 0.
        XMLUtility.XMLIntegerRetriever<Ctxt> year=new XMLUtility.XMLIntegerRetriever<>(0);
        XMLUtility.XMLTextRetriever<Ctxt> month=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLTextRetriever<Ctxt> day=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLUniversalRetriever<Ctxt> dateText=CustomData.createNodeTextCollector()
            .addAttributeRetriever("xfab-added",null);
        // The nested retrievers follow the element tree. Volume and issue come from the voliss
        // attributes, pages from the pagerange first and last attributes, and the date parts from
        // the children of publicationdate.
        new XMLUtility.XMLUniversalRetriever<Ctxt>()
            .addAttributeRetriever("srcid",srcid)
            .addIgnoreAttributes("type","country")
            .addNodeRetriever("sourcetitle",title)
            .addNodeRetriever("sourcetitle-abbrev",abbrev)
            .addNodeRetriever("translated-sourcetitle",translated)
            .addNodeRetriever("preferred-sourcetitle",preferred)
            .addNodeRetriever("volumetitle",volumetitle)
            .addNodeRetriever("issuetitle",issuetitle)
            .addNodeRetriever("issn",l_issns)
            .addNodeRetriever("isbn",l_isbns)
            .addIgnoreNodes("additional-srcinfo","part","bib-text","editors","article-number","codencode","publisher","contributor-group","website","publicationyear")
            .addNodeRetriever("volisspag",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .addNodeRetriever("voliss",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                    .addAttributeRetriever("volume",volume)
                    .addAttributeRetriever("issue",issue)
                )
                .addNodeRetriever("pagerange",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                    .addAttributeRetriever("first",page1)
                    .addAttributeRetriever("last",page2)
                )
                .addIgnoreNodes("pages","pagecount","supplement")
            )
            .addNodeRetriever("publicationdate",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .addNodeRetriever("year",year)
                .addNodeRetriever("month",month)
                .addNodeRetriever("day",day)
                .addNodeRetriever("date-text",dateText)
            )
            .retrieve(node,ctx);
        ctx.itemInfo.sourceId=srcid.getText();
        ctx.itemInfo.sourceTitle=title.getText();
        ctx.itemInfo.sourceTitle_abbreviated=abbrev.getText();
        ctx.itemInfo.sourceTitle_translated=translated.getText();
        ctx.itemInfo.sourceTitle_preferred=preferred.getText();
        ctx.itemInfo.volumeTitle=volumetitle.getText();
        ctx.itemInfo.issueTitle=issuetitle.getText();
        // Each pass overwrites the field, so with several issn elements the last one in document
        // order wins. With none, issn stays null.
        for(XMLUtility.XMLRetriever<Ctxt> r:l_issns) ctx.itemInfo.issn=r.getText();
        // Same rule as for ISSN: the last isbn element wins, and none leaves the field null.
        for(XMLUtility.XMLRetriever<Ctxt> r:l_isbns) ctx.itemInfo.isbn=r.getText();
        ctx.itemInfo.volume=volume.getText();
        ctx.itemInfo.issue=issue.getText();
        ctx.itemInfo.page1=page1.getText();
        ctx.itemInfo.page2=page2.getText();
        ctx.itemInfo.year=year.getInteger();
        ctx.itemInfo.month=month.getText();
        ctx.itemInfo.day=day.getText();
        ctx.itemInfo.date=dateText.getText();
    }

    /**
     * Factory for titletext and abstract elements. It skips their language and origin attributes,
     * so every language variant is collected as a separate text.
     */
    private static XMLUtility.XMLUniversalRetriever<Ctxt> createParagraphRetriever(){
        return CustomData.createNodeTextCollector()
                .addIgnoreAttributes("original","xml:lang","language","perspective");
    }

    /**
     * Goes through the children of head by name. Listed names with an empty case are passed over
     * without comment, and any unlisted name gets a warning from the context.
     */
    private void analyze_Head(XMLUtility.XMLElement itemNode, Ctxt ctx){
        ctx=ctx.push(itemNode); for(XMLUtility.XMLElement node:itemNode){
            String nodeName=node.name(); Ctxt ctx2=ctx.push(node); switch(nodeName){
                case "citation-info": break;
                case "citation-title": {
                    XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_texts = new XMLUtility.XMLListRetriever<>(CustomData::createParagraphRetriever);
                    new XMLUtility.XMLUniversalRetriever<Ctxt>()
                        .addNodeRetriever("titletext",l_texts)
                        .retrieve(node,ctx);
                    // Titles in several languages are all kept. The TreeSet drops exact repeats
                    // and orders the rest.
                    ctx.itemInfo.s_titles.addAll(l_texts.getTextList());
                } break;
                case "correspondence": break;
                case "author-group": {
                    // Each author-group holds at most one affiliation. A second affiliation
                    // element is logged, replaces the first for this group's authors, and is still
                    // added to l_affiliations.
                    AffiliationInfo affiliationInfo = null;
                    ArrayList<AuthorInfo> l_auths=new ArrayList<>();
                    for(XMLUtility.XMLElement node2:node) switch(node2.name()) {
                        // Authors are added both to the item-wide list and to l_auths, so the
                        // group's affiliation can be attached to them after the loop.
                        case "author" : { AuthorInfo aInfo = analyze_Author(node2, ctx2); if(aInfo!=null) { ctx.itemInfo.l_authors.add(aInfo); l_auths.add(aInfo); } }; break;
                        case "collaboration" : break;
                        case "affiliation" : {
                            if(affiliationInfo!=null) System.err.println("CustomData.retrieveItemInfo: duplicate affiliation: "+affiliationInfo.id);
                            affiliationInfo = analyze_Affiliation(node2, ctx2);
                            if(affiliationInfo!=null) ctx.itemInfo.l_affiliations.add(affiliationInfo);
                        } break;
                        case "et-al" : break;
                        default: ctx2.warningNoProcess(node2);
                    }
                    // This runs only after the whole group has been read, so authors listed before
                    // the affiliation element get it too. For example, authors A and B followed by
                    // affiliation X both point to X. A group without an affiliation leaves them
                    // null.
                    for(AuthorInfo aInfo:l_auths){
                        aInfo.affiliation=affiliationInfo;
                    }
                } break;
                case "abstracts": {
                    XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_texts = new XMLUtility.XMLListRetriever<>(CustomData::createParagraphRetriever);
                    new XMLUtility.XMLUniversalRetriever<Ctxt>()
                        .addNodeRetriever("abstract",l_texts)
                        .retrieve(node,ctx);
                    // Each abstract element adds one text. Identical abstracts collapse into a
                    // single entry in the set.
                    ctx.itemInfo.s_abstracts.addAll(l_texts.getTextList());
                } break;
                case "source": analyze_Source(node, ctx); break;
                case "enhancement": {
                    for(XMLUtility.XMLElement node2:node) switch(node2.name()){
                        // Only classifications children are read here. The other children of
                        // classificationgroup go to warningNoProcess on the pushed context.
                        case "classificationgroup": { Ctxt ctx3=ctx2.push(node2) ; for(XMLUtility.XMLElement node3:node2) switch(node3.name()){
                            case "classifications":{
                                XMLUtility.XMLTextRetriever<Ctxt> type=new XMLUtility.XMLTextRetriever<>();
                                XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=new XMLUtility.XMLListRetriever<>(CustomData::createNodeTextCollector);
                                new XMLUtility.XMLUniversalRetriever<Ctxt>()
                                    .addAttributeRetriever("type",type)
                                    .addNodeRetriever("classification",l_texts)
                                    .retrieve(node3,ctx);
                                // Only ASJC and SUBJABBR codes become subject areas.
                                // Classifications of other types, or with no type attribute, are
                                // dropped without a warning.
                                if(type.hasValidText()){
                                    if("ASJC".equals(type.getText()) || "SUBJABBR".equals(type.getText())){
                                        ctx.itemInfo.s_subjareas.addAll(l_texts.getTextList());
                                    }
                                }
                            } break;
                            default: ctx3.warningNoProcess(node3);
                        } } break;
                        case "descriptorgroup": break;
                        case "chemicalgroup": break;
                        case "tradenamegroup": break;
                        case "manufacturergroup": break;
                        case "sequencebanks": break;
                        default: ctx2.warningNoProcess(node2);
                    }
                } break;
                case "contributor-group": break;
                case "grantlist": break;
                case "related-item": break;
                default: ctx.warningNoProcess(node);
            }
        }
    }

    /**
     * bibrecord is the level where only head is analyzed. Pushing the node first gives warnings a
     * path that includes this element.
     */
    private void analyze_Bibrecord(XMLUtility.XMLElement itemNode, Ctxt ctx){
        ctx=ctx.push(itemNode); for(XMLUtility.XMLElement node:itemNode){
            switch(node.name()){
                case "item-info": break;
                case "head": analyze_Head(node, ctx); break;
                case "tail": break;
                default: ctx.warningNoProcess(node);
            }
        }
    }

    /**
     * Passes bibrecord to analyze_Bibrecord and skips process info. Any other child is warned
     * about.
     */
    private void analyze_Item(XMLUtility.XMLElement itemNode, Ctxt ctx){
        ctx=ctx.push(itemNode); for(XMLUtility.XMLElement node:itemNode){
            switch(node.name()){
                case "ait:process-info": break;
                case "bibrecord": analyze_Bibrecord(node, ctx); break;
                default: ctx.warningNoProcess(node);
            }
        }
    }

    /**
     * xocs:item is expected to hold only item elements. Every other child produces a warning.
     */
    private void analyze_XOCSItem(XMLUtility.XMLElement itemNode, Ctxt ctx){
        ctx=ctx.push(itemNode); for(XMLUtility.XMLElement node:itemNode){
            switch(node.name()){
                case "item": analyze_Item(node, ctx); break;
                default: ctx.warningNoProcess(node);
            }
        }
    }

    /**
     * Reads the item-wide identifiers from xocs:meta: the EID, the sort month, the date sort key,
     * the document type and the subject areas. A long list of known elements is skipped so they
     * are not warned about.
     */
    private void analyze_XOCSMeta(XMLUtility.XMLElement itemNode, Ctxt ctx){
        XMLUtility.XMLTextRetriever<Ctxt> eid=new XMLUtility.XMLTextRetriever<>();
        XMLUtility.XMLIntegerRetriever<Ctxt> yyyymm=new XMLUtility.XMLIntegerRetriever<>(0);
        XMLUtility.XMLIntegerRetriever<Ctxt> datesort=new XMLUtility.XMLIntegerRetriever<>(0);
        XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=new XMLUtility.XMLListRetriever<>(CustomData::createNodeTextCollector);
        XMLUtility.XMLTextRetriever<Ctxt> docType=new XMLUtility.XMLTextRetriever<>();
        new XMLUtility.XMLUniversalRetriever<Ctxt>()
            .addNodeRetriever("xocs:eid",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .setTextRetriever(eid)
            )
            .addNodeRetriever("xocs:sort-yyyymm",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .setTextRetriever(yyyymm)
            )
            .addNodeRetriever("xocs:datesort",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .setTextRetriever(datesort)
            )
            .addIgnoreNodes("cto:ref-id","cto:group-id","cto:unique-author","cto:unique-auth-count","xocs:pmid","xocs:oeid","xocs:doi","xocs:issn","xocs:volume","xocs:issue","xocs:countries","xocs:languages","xocs:author-surname","xocs:funding-list","xocs:author-fi","xocs:online-status","xocs:pui","xocs:pii","xocs:firstpage","xocs:lastpage","xocs:indexeddate","xocs:sdfullavail","xocs:fulltext-eid","xocs:absavail","xocs:orig-load-date","xocs:prefnameauids","xocs:sort-year","xocs:srctype","xocs:srctitle","xocs:open-access","xocs:suppressdummy","xocs:timestamp","xocs:pub-year")
            .addNodeRetriever("xocs:subjareas",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .addNodeRetriever("xocs:subjarea",l_texts)
            )
            .addNodeRetriever("cto:doctype",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .setTextRetriever(docType)
            )
            .retrieve(itemNode,ctx);
        ctx.itemInfo.eid=eid.getText();
        // A missing sort-yyyymm or datesort element leaves 0, the default given to their
        // retrievers.
        ctx.itemInfo.yyyymm=yyyymm.getInteger();
        ctx.itemInfo.datesort=datesort.getInteger();
        ctx.itemInfo.docType=docType.getText();
        // The meta subject areas are added to the same set as the ASJC and SUBJABBR
        // classifications, so the field holds the union of both sources.
        ctx.itemInfo.s_subjareas.addAll(l_texts.getTextList());
    }

    /**
     * Created on the first parse without a resolver and then reused by every instance, since the
     * field is static.
     */
    static DTDCache default_dtdHandler;
    static XMLUtility.XMLElement parseXML(Reader reader,EntityResolver entityRes){
        // without a resolver, DTDs are resolved through a shared cache
        if(entityRes==null){
            if(default_dtdHandler==null) default_dtdHandler=new DTDCache();
            entityRes=default_dtdHandler;
        }
        return XMLUtility.xmlParse(XMLUtility.xmlCreateBuilder(true,true,false,entityRes),reader);
    }

    /**
     * Reads the ITEM document and checks that its root is xocs:doc. It then creates one ItemInfo
     * in a root context and passes each xocs:meta and xocs:item child to its analyzer. The same
     * object comes back filled, or null if the document is absent or has another root.
     */
    public ItemInfo retrieveItemInfo(){
        XMLUtility.XMLElement root=retrieveDataDocumentRoot(Path_ITEM);
        if(root==null){
            System.err.println("CustomData.retrieveItemInfo: root==null");
            return null;
        }
        if(!"xocs:doc".equals(root.name())){
            System.err.println("CustomData.retrieveItemInfo: root!=xcos:doc");
            return null;
        }
        // Warnings go through this writer. The finally block flushes it, so buffered messages
        // reach standard error even when an analyzer throws.
        PrintWriter logger=new PrintWriter(System.err);
        try {
            // The ItemInfo must be attached before any analyzer runs, because all of them write
            // through ctx.itemInfo.
            Ctxt ctx=new Ctxt(root, logger); ctx.itemInfo=new ItemInfo();
            for(XMLUtility.XMLElement node:root){
                switch(node.name()){
                    case "xocs:meta": analyze_XOCSMeta(node, ctx); break;
                    case "xocs:item": analyze_XOCSItem(node, ctx); break;
                    default: ctx.warningNoProcess(node);
                }
            }
            return ctx.itemInfo;
        } finally {
            logger.flush();
        }
    }
    

    /**
     * Reads the CITEDBY document and returns the distinct eid values of all citing-doc elements.
     * It checks their number against the count element.
     */
    public Set<String> retrieveCitingDocs(){
        XMLUtility.XMLElement root=retrieveDataDocumentRoot(Path_CITEDBY);
        if(root==null){
            System.err.println("CustomData.retrieveCitingDocs: root==null");
            return null;
        }
        if(!"cited-by".equals(root.name())){
            System.err.println("CustomData.retrieveCitingDocs: root!=cited-by");
            return null;
        }
        PrintWriter logger=new PrintWriter(System.err);
        try {
            Ctxt ctx=new Ctxt(root, logger);
            XMLUtility.XMLIntegerRetriever<Ctxt> count=new XMLUtility.XMLIntegerRetriever<>(0);
            XMLUtility.XMLListRetriever<XMLUtility.XMLUniversalRetriever<Ctxt>,Ctxt> l_texts=new XMLUtility.XMLListRetriever<>(CustomData::createNodeTextCollector);
            new XMLUtility.XMLUniversalRetriever<Ctxt>()
                .addNodeRetriever("count",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                    .setTextRetriever(count)
                )
                .addNodeRetriever("citing-doc",new XMLUtility.XMLUniversalRetriever<Ctxt>()
                    .addNodeRetriever("eid",l_texts)
                )
                .retrieve(root,ctx);
            // A missing count element gives 0, so any non-empty list of citing documents will then
            // be reported as a mismatch.
            int citedby=count.getInteger();
            HashSet<String> s_citingDoc=new HashSet<>();
            s_citingDoc.addAll(l_texts.getTextList());
            // The set is returned even on a mismatch. For example, count 3 with eids a, b, b gives
            // the set {a, b} of size 2: the mismatch is logged and {a, b} is returned.
            if(citedby!=s_citingDoc.size()) ctx.logger.println("CustomData.retrieveCitingDocs: mismatch cited-by.");
            return s_citingDoc;
        } finally {
            logger.flush();
        }
    }
}
