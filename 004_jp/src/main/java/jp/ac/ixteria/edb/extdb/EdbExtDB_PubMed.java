/*
 * Imports PubMed records into EDB article tuples and opens PubMed web pages for a PMID or search
 * term. A PMID is first looked up among stored articles; otherwise efetch XML is fetched, or read
 * from a file or UTLF content, and parsed. The parse result is walked from PubmedArticleSet
 * through its first PubmedArticle into MedlineCitation and PubmedData, and the data goes under
 * keys such as @.title, @.author and @.page. Elements not handled are flattened into "@.note"
 * lines. The SSL handler and DTD cache are static, so all instances share them; each import call
 * creates them on first use.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.ExtSSLHandler;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.cache.DTDCache;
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
import jp.ac.ixteria.edb.tuple.EdbLanguage;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * PubMed
 */
public class EdbExtDB_PubMed extends EdbExtDBSpi {

    /**
     * 固定値
     */
    static String NAME = "PubMed";
    @Override public String getName() { return NAME; }

    /**
     * 背景色のHTML指定
     */
    public static final String	HTML_BGC = "#80c0ff";

    /**
     * 背景色の取得
     */
    private Color	Color_BGC;

    @Override
    public synchronized Color getColor() {
        // The color is built on first call and then reused; the method is synchronized so
        // concurrent first calls create it once. The float parts match HTML_BGC: 0x80/255≈0.5,
        // 0xc0/255≈0.75, 0xff/255=1.0.
        if (Color_BGC == null)
            Color_BGC = new Color(0.5f,0.75f,1.0f);
        return Color_BGC;
    }

    /**
     * WWWホーム
     */
    static String WWWHOME = "https://www.ncbi.nlm.nih.gov/pubmed/";

    /**
     * 概要ページ
     */
    static String SUMMARY = "https://www.ncbi.nlm.nih.gov/pubmed/$pmid$";

    /**
     * 検索ページ
     */
    static String SEARCH = "https://www.ncbi.nlm.nih.gov/pubmed?term=$term$";

    /**
     * WWW-EFETCHページ
     */
    static String WWWEFETCH = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&report=xml&id=$pmid$";

    /**
     * EFETCHページ
     */
    static String EFETCH = System.getProperty("jp.ac.ixteria.edb.extdb.pubmed.efetch", "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml&rettype=full&id=$pmid$");

    /**
     * ヘルプページ(PDF)
     */
    static String HELPPAGE = "http://cms.db.example/EDB/guide/PubMedToEDB.pdf";

    /**
     * ヘルプページの取得
     * @return ヘルプページのURL
     */
    @Override
    public URL getHelpPage() {
        try {
            // On a malformed URL the exception is printed to stderr and null is returned.
            return new URL(HELPPAGE);
        } catch (MalformedURLException ex) {
            System.err.println(ex);
            return null;
        }
    }
    
    /**
     * EdbExtDB_PubMedのインスタンス化
     * @param ec EDB
     */
    public EdbExtDB_PubMed(EDB ec) {
        super(ec, PubMed.pmidHandler);
    }

    /**
     * WWWホームを開く
     */
    @Override
    public void openHome() {
        try {
            EdbFile.open(new URL(WWWHOME));
        } catch (MalformedURLException ex) { edb.trace(ex); }
    }

    /**
     * ページを開く
     * @param pmid PMID
     */
    @Override
    public void openPage(String pmid) {
        try {
            // The PMID is substituted into the path as given, without URL encoding.
            EdbFile.open(new URL(SUMMARY.replace("$pmid$", pmid)));
        } catch (MalformedURLException ex) { edb.trace(ex); }
    }

    /**
     * 検索する
     */
    @Override
    public void search(String term) {
        try {
            // The term is reduced to plain text, filtered by eliminateFaultWord, and URL-encoded
            // only at the end, so the filter sees unencoded text.
            term = EdbDoc.textToDMLText(edb, PLAIN.class, term).toString();
            term = ExtDBCommon.eliminateFaultWord(term);
            EdbFile.open(new URL(SEARCH.replace("$term$", TextUtility.textURLEncode(term))));
        } catch (MalformedURLException ex) { edb.trace(ex); }
    }

    /**
     * WWW-EFETCHページを開く
     * @param pmid PMID
     */
    public void openEFetch(String pmid) throws MalformedURLException {
        // A malformed URL is caught and dropped here without tracing, so the declared exception
        // does not reach the caller from this call.
        try {
            EdbFile.open(new URL(WWWEFETCH.replace("$pmid$", pmid)));
        } catch (MalformedURLException ex) { }
    }
    
    /**
     * PubMedからインポートした文献タプル
     */
    public static class Article extends EdbArticle {
        Article(EDB ec, EdbTable table) { super(ec, table); }
        public static Article createTuple(EDB ec) {
            return new Article(ec, ec.getTable("article"));
        }
        /**
         * Set to true by analyzeArticle when a PublicationType reads "Retracted Publication",
         * ignoring case.
         */
        boolean	retracted = false;
        @Override
        public boolean hasBeenRetracted() { return retracted; }
        /**
         * 同等の文献タプルに追記する
         * @param article 文献タプル
         * @return 追記された情報が含まれている時true
         */
        public boolean mergeToArticle(EdbArticle article) {
            // Returns whatever the shared merge helper reports, true when the given article gained
            // information.
            return ExtDBCommon.mergeImportedArticleToArticle(article,this);
        }
    }

    /**
     * PubMedの日付情報の解析
     * @param parent 日付ノードの親
     * @return 日付
     */
    private EdbDate analyzeDate(XMLUtility.XMLElement parent) {
        // Missing Year, Month or Day elements leave that part at 0. Month may be a name such as
        // "Jan", mapped by monthNameToInteger, or a digit string.
        int	y = 0, m = 0, d = 0;
        XMLUtility.XMLElement node = parent.child("Year");
        if (node != null) y = node.textInteger();
        node = parent.child("Month");
        if (node != null) {
            String txt = node.text();
            if (!TextUtility.textIsDigit(txt))
                m = ChronoUtility.monthNameToInteger(txt);
            else m = TextUtility.textToInteger(txt);
        }
        node = parent.child("Day");
        if (node != null) d = node.textInteger();
        // A day without a month is dropped. Example: Year 2010, Day 5 and no Month gives
        // EdbDate(2010,0,0).
        if (m==0) d = 0;
        return new EdbDate(y,m,d);
    }

    /**
     * PubMed XMLノードの情報を@.noteに記録する
     * @param article 文献タプル
     * @param node パースされたXMLノード
     * @param prefix プレフィクス
     */
    private void addNoteDatum(Article article, XMLUtility.XMLElement node, String prefix) {
        // Builds a dotted path from the prefix. For example, a PublicationType under
        // PublicationTypeList with prefix "Article" is named
        // "Article.PublicationTypeList.PublicationType".
        String name = node.name();
        if (prefix!=null) name = prefix + "." + name;
        String txt = node.text();
        // A note line "name: text" is added only when the text, joined to one line, is still
        // valid, so blank elements add nothing.
        if (TextUtility.textIsValid(TextUtility.textToOneLine(txt)))
            ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,name+": "+txt,null,null);
        // Recurses into every child DOM node, using the extended name as the new prefix, so nested
        // values get their full path.
        for (Node cnode=node.node().getFirstChild(); cnode!=null; cnode=cnode.getNextSibling())
            addNoteDatum(article,new XMLUtility.XMLElement(cnode),name);
    }
    
    /**
     * PubMedの雑誌情報を解析する
     * @param article 文献タプル
     * @param parent 雑誌情報ノードの親
     */
    private void analyzeJournal(Article article, XMLUtility.XMLElement parent) {
        // The ISSN is kept until after the loop because Title may come after ISSN, and the ISSN is
        // attached to the magazine datum.
        String issn = null;
        for (XMLUtility.XMLElement node : parent) {
            String name = node.name();
            if ("ISSN".equals(name)) {
                issn = node.text();
                // An ISSN that fails validation goes into a note and is cleared, so it is not
                // attached below.
                if (!TextUtility.textIsISSN(issn)) {
                    ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,name+": "+issn,null,null);
                    issn = null;
                }
            } else if ("JournalIssue".equals(name)) {
                XMLUtility.XMLElement cnode = node.child("Volume");
                if (cnode != null) ExtDBCommon.addDatum(article,"@.volume",EdbEID.NULL,cnode.text(),null,null);
                cnode = node.child("Issue");
                if (cnode != null) ExtDBCommon.addDatum(article,"@.number",EdbEID.NULL,cnode.text(),null,null);
                // PubDate is used only when no date is set yet. analyzeArticle calls this method
                // after its own loop, so an ArticleDate found there takes precedence.
                if (article.seek("@.date")==null) {
                    cnode = node.child("PubDate");
                    if (cnode != null) {
                        EdbDate date = analyzeDate(cnode);
                        // If the year/month/day date is not usable, the free-form MedlineDate text
                        // is kept as a note.
                        if (date.isUsable()) article.setDate(date);
                        else {
                            cnode = cnode.child("MedlineDate");
                            if (cnode != null) {
                                final String mldate = cnode.text();
                                if (TextUtility.textIsValid(mldate))
                                    ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"MedlineDate: "+mldate,null,null);
                            }
                        }
                    }
                }
            } else if ("Title".equals(name)) {
                ExtDBCommon.addDatum(article,"@.magazine",EdbEID.NULL,ExtDBCommon.applyXMLTextReplacers(node.text()),null,null);
            } else if ("ISOAbbreviation".equals(name)) {
            } else addNoteDatum(article,node,"Journal");
        }
        // The normalized ISSN is attached to the first "@.magazine" datum. Without a journal title
        // it becomes an "ISSN: ..." note.
        if (TextUtility.textIsValid(issn)) {
            issn = TextUtility.textBeISSN(issn);
            EdbDatum datum = EdbTC.getFirstDatum(article.seek("@.magazine"));
            if (datum != null)
                ExtDBCommon.addDatum(article,datum,"@.issn",EdbEID.NULL,issn,null,null);
            else
                ExtDBCommon.addDatum(article,"@.note",EdbEID.NULL,"ISSN: "+issn,null,null);
        }
    }

    /**
     * マークアップタグを保持したテキスト値を取得する
     * @param node XMLノード
     * @return テキスト
     */
    CharSequence markupValue(Node node) {
        // Rebuilds the inner content as text, keeping child element tags but not their attributes.
        // For example, <i>E. coli</i> stays inline. Text is not escaped, and node types other than
        // text and element are skipped.
        if (node == null) return "";
        NodeList nl = node.getChildNodes();
        StringBuilder sb = new StringBuilder();
        if (nl == null) return sb;
        for (Node n=nl.item(0); n!=null; n=n.getNextSibling()) {
            if (n.getNodeType()==Node.TEXT_NODE)
                sb.append(((Text)n).getData());
            else if (n.getNodeType()==Node.ELEMENT_NODE) {
                String tag = ((Element)n).getTagName();
                sb.append("<"+tag+">")
                .append(markupValue(n))
                .append("</"+tag+">");
            }
        }
        return sb;
    }

    /**
     * PubMedの論文情報を解釈する
     * @param article 文献タプル
     * @param parent 論文情報ノードの親
     */
    private void analyzeArticle(Article article, XMLUtility.XMLElement parent) {
        XMLUtility.XMLElement journalNode = null;
        for (XMLUtility.XMLElement node : parent) {
            String name = node.name();
            // The Journal element is only remembered here. It is analyzed after the loop so that
            // the ArticleDate, wherever it appears, is set before the journal PubDate check.
            if ("Journal".equals(name)) journalNode = node;
            else if ("Language".equals(name)) {
                // The language text is mapped through the MARC language lookup. The datum carries
                // only the resulting EID and no text.
                final EdbEID eid = EdbLanguage.lookupByMARC(edb,node.text());
                ExtDBCommon.addDatum(article,"@.language",eid,null,null,null);
            } else if ("AuthorList".equals(name)) {
                // Only the first author whose name matches the current operator is linked to the
                // operator's EID; later matches stay unlinked.
                boolean nameMatched = false;
                for (XMLUtility.XMLElement cnode : node) {
                    if (!"Author".equals(cnode.name())) continue;
                    XMLUtility.XMLElement lastname = cnode.child("LastName");
                    XMLUtility.XMLElement forename = cnode.child("ForeName");
                    // Authors without LastName and ForeName, such as collective names, are
                    // skipped.
                    if (lastname == null && forename == null) continue;
                    String pn = "";
                    if (lastname != null) pn = pn + lastname.text();
                    if (forename != null) {
                        // The name is built as last name, then the extra forename tokens, then the
                        // first forename token. Single capital letters get a period. Example:
                        // LastName "Smith", ForeName "John A" gives "Smith A. John".
                        String ss[] = forename.text().split(" ");
                        for (int i=1; i<ss.length; i++) {
                            if (TextUtility.textIsValid(pn)) pn = pn + " ";
                            pn = pn + ss[i];
                            if (ss[i].length()==1 && TextUtility.textIsUpper(ss[i])) pn = pn + ".";
                        }
                        if (TextUtility.textIsValid(pn)) pn = pn + " ";
                        pn = pn + ss[0];
                    }
                    pn = TextUtility.textToOneLine(pn);
                    EdbEID eid = EdbEID.NULL;
                    final EdbEID op = edb.operator();
                    // Compared case-insensitively against the operator's English name. This runs
                    // only when an operator is set and no author has matched yet.
                    if (!nameMatched && TextUtility.textIsValid(pn) && op.isValid()) {
                        EdbPerson person = edb.getPerson(op);
                        if (person!=null && pn.equalsIgnoreCase(person.getNameEnglish())) {
                            eid = op;
                            nameMatched = true;
                        }
                    }
                    ExtDBCommon.addDatum(article,"@.author",eid,pn,null,null);
                }
            } else if ("ArticleTitle".equals(name)) {
                // Inline markup in the title is kept through markupValue before the XML text
                // replacers are applied.
                final String txt = TextUtility.textToOneLine(markupValue(node.node()));
                ExtDBCommon.addDatum(article,"@.title",EdbEID.NULL,ExtDBCommon.applyXMLTextReplacers(txt),null,null);
            } else if ("Abstract".equals(name)) {
                StringBuilder sb = new StringBuilder();
                // Structured abstracts with several AbstractText sections are joined with single
                // spaces into one summary line.
                for (XMLUtility.XMLElement cnode : node.children("AbstractText"))
                    sb.append(markupValue(cnode.node())).append(" ");
                final String txt = TextUtility.textToOneLine(sb);
                ExtDBCommon.addDatum(article,"@.summary",EdbEID.NULL,ExtDBCommon.applyXMLTextReplacers(txt),null,null);
            } else if ("Pagination".equals(name)) {
                XMLUtility.XMLElement cnode = node.child("MedlinePgn");
                if (cnode != null) {
                    String txt = cnode.text();
                    if (TextUtility.textIsValid(txt)) {
                        // A page range "123-45" is split into ["123","45"]. Because the end has
                        // fewer digits, it is widened with the start's leading digits: "123 " +
                        // "1" + "45" gives "123 145". Non-numeric ranges keep only the
                        // hyphen-to-space change, e.g. "e12-e20" becomes "e12 e20".
                        txt = txt.replace("-"," ");
                        String ss[] = txt.split(" ");
                        if (ss.length==2 && TextUtility.textIsDigit(ss[0]) && TextUtility.textIsDigit(ss[1])) {
                            if (ss[0].length() > ss[1].length())
                                txt = ss[0] + " " + ss[0].substring(0,ss[0].length()-ss[1].length()) + ss[1];
                        }
                        ExtDBCommon.addDatum(article,"@.page",EdbEID.NULL,txt,null,null);
                    }
                }
            } else if ("GrantList".equals(name)) {
            } else if ("ArticleDate".equals(name)) {
                // ArticleDate sets the date unconditionally, replacing any date set earlier in
                // this loop.
                article.setDate(analyzeDate(node));
            } else if ("PublicationTypeList".equals(name)) {
                // The publication types are both recorded as notes and scanned for a retraction
                // marker.
                addNoteDatum(article,node,"Article");
                for (XMLUtility.XMLElement cnode : node.children("PublicationType"))
                    if ("Retracted Publication".equalsIgnoreCase(cnode.text()))
                        article.retracted = true;
            } else addNoteDatum(article,node,"Article");
        }
        // Runs last so the journal PubDate fills the date only when ArticleDate gave none, and so
        // the ISSN can find the magazine datum added here.
        if (journalNode != null) analyzeJournal(article,journalNode);
    }

    /**
     * PubMedの文献情報の解析
     * @param article 文献タプル
     * @param parent MedlineCitationノード
     * @param wr エラーメッセージの出力先
     */
    private void analyzeMedlineCitation(Article article, XMLUtility.XMLElement parent, PrintWriter wr) {
        // Each listed case except PMID, Article and MeshHeadingList is skipped on purpose.
        // Unlisted elements become notes without a prefix, so their names start at the element
        // itself.
        for (XMLUtility.XMLElement node : parent) {
            switch(node.name()) {
            case "PMID":
                ExtDBCommon.addDatum(article,"@.pmid",EdbEID.NULL,node.text(),null,null);
                break;
            case "DateCreated":
                break;
            case "DateRevised":
                break;
            case "Article":
                analyzeArticle(article,node);
                break;
            case "MedlineJournalInfo":
                break;
            case "ChemicalList":
                break;
            case "CitationSubset":
                break;
            case "CommentsCorrectionsList":
                break;
            case "MeshHeadingList":
                // Each MeshHeading's DescriptorName, with markup kept, becomes one "@.keyword"
                // datum. Headings without a descriptor are skipped.
                for (XMLUtility.XMLElement cnode : node) {
                    if (!"MeshHeading".equals(cnode.name())) continue;
                    cnode = cnode.child("DescriptorName");
                    if (cnode==null) continue;
                    ExtDBCommon.addDatum(article,"@.keyword",EdbEID.NULL,
                                         ExtDBCommon.applyXMLTextReplacers(TextUtility.textToOneLine(markupValue(cnode.node()))),null,null);
                }
                break;
            case "DateCompleted":
                break;
            case "InvestigatorList":
                break;
            default:
                addNoteDatum(article, node, null);
                break;
            }
        }
    }

    /**
     * PubmedArticleSetノードからMedlineCitationノードを得る
     * @param root rootノード
     * @param wr エラーメッセージの出力先
     * @return MedlineCitationノード
     */
    private XMLUtility.XMLElement getMedlineCitation(XMLUtility.XMLElement root, PrintWriter wr) {
        // Only the first PubmedArticle is used. Any other root element, or a missing level, gives
        // null, and importArticle treats null as "nothing to import".
        if (!root.name().equals("PubmedArticleSet")) return null;
        XMLUtility.XMLElement node = root.child("PubmedArticle");
        if (node == null) return null;
        node = node.child("MedlineCitation");
        if (node == null) return null;
        return node;
    }

    /**
     * ArticleIdListの解析
     * @param article 文献タプル
     * @param parent ArticleIdListノード
     * @param wr エラーメッセージの出力先
     */
    private void analyzeArticleIdList(Article article, XMLUtility.XMLElement parent, PrintWriter wr) {
        for (XMLUtility.XMLElement node : parent) {
            if (!"ArticleId".equals(node.name())) continue;
            final String typ = node.attribute("IdType");
            // Only ArticleId entries with IdType "doi" are used, and only when the text passes the
            // DOI check.
            if (TextUtility.textIsValid(typ) && "doi".equals(typ)) {
                final String doi = node.text();
                if (TextUtility.textIsDOI(doi))
                    ExtDBCommon.addDatum(article,"@.doi",EdbEID.NULL,doi,null,null);
            }
        }
    }

    /**
     * Reads ArticleIdList only, to pick up the DOI. History, PublicationStatus and all other
     * elements are ignored.
     */
    private void analyzePubMedData(Article article, XMLUtility.XMLElement parent, PrintWriter wr) {
        for (XMLUtility.XMLElement node : parent) {
            switch(node.name()) {
            case "ArticleIdList":
                analyzeArticleIdList(article,node,wr);
                break;
            case "History":
                break;
            case "PublicationStatus":
                break;
            default:
                break;
            }
        }
    }

    /**
     * PubmedArticleSetノードからPubMedDataノードを得る
     * @param root rootノード
     * @param wr エラーメッセージの出力先
     * @return PubmedDataノード
     */
    private XMLUtility.XMLElement getPubMedData(XMLUtility.XMLElement root, PrintWriter wr) {
        // Follows the same path as getMedlineCitation, so both parts come from the same first
        // PubmedArticle.
        if (!root.name().equals("PubmedArticleSet")) return null;
        XMLUtility.XMLElement node = root.child("PubmedArticle");
        if (node == null) return null;
        node = node.child("PubmedData");
        if (node == null) return null;
        return node;
    }

    /**
     * PMIDから文献IDを探す
     * @param pmid PMID
     * @return 文献ID
     */
    public EdbEID lookupByPMID(String pmid) {
        // Finds articles whose @.pmid equals the given value, with the PMID placed inside the
        // query's double quotes. Returns the first valid EID, or EdbEID.NULL when none matches.
        for (EdbEID eid : edb.egLook("article.{@.pmid=\""+pmid+"\"}").idList())
            if (eid.isValid()) return eid;
        return EdbEID.NULL;
    }
    /**
     * タプルの生成
     * @param id タプルID文字列
     * @return タプル
     */
    @Override
    public EdbArticle createTuple(String id) {
        // Delegates to createArticle, so a stored article with the same PMID is reused instead of
        // being imported again.
        return createArticle(id);
    }
    /**
     * 文献タプルの生成
     * @param pmid PMID
     * @return 文献タプル
     */
    public EdbArticle createArticle(String pmid) {
        // A stored tuple is returned only if it is an EdbArticle. Otherwise a fresh import runs,
        // which may return null.
        EdbEID eid = lookupByPMID(pmid);
        if (eid.isValid()) {
            EdbTuple tuple = edb.getTuple(eid);
            if (tuple!=null && tuple instanceof EdbArticle)
                return (EdbArticle)tuple;
        }
        return importArticle(pmid);
    }

    /**
     * URLを取得する
     * @param pmid PMID
     * @return URL
     */
    @Override
    public URL importURL(String pmid) {
        // Uses the same EFETCH template as importArticle, which can be replaced through the system
        // property read at class load.
        try {
            return new URL(EFETCH.replace("$pmid$",pmid));
        } catch (MalformedURLException ex) { edb.trace(ex); return null; }
    }

    /**
     * SSLセッションハンドラ
     */
    private static ExtSSLHandler	pubmed_sslHandler = null;

    /**
     * SSLセッションハンドラの生成
     */
    private static void createSSLHandler() {
        // Both handlers are created once and shared. A failure to build the SSL handler is
        // printed, the handler stays null, and the DTD cache is then not created.
        if(pubmed_sslHandler==null) {
            try {
                pubmed_sslHandler = new ExtSSLHandler(PubMed.getRootCertificates(), null);
            } catch (Exception ex) { System.err.println(ex); }
            if (pubmed_sslHandler!=null) {
                // The DTD cache uses the SSL handler's socket factory, so DTDs referenced by the
                // XML are fetched with the same PubMed root certificates.
                if (pubmed_dtdHandler==null)
                    pubmed_dtdHandler = new DTDCache(pubmed_sslHandler.getSSLSocketFactory());
            }
        }
    }

    /**
     * DTDハンドラ
     */
    private static DTDCache	pubmed_dtdHandler = null;

    /**
     * XMLから文献のインポート
     * @param root rootのXMLノード
     * @param wr エラーメッセージの出力先
     * @return 生成された文献タプル
     */
    private Article importArticle(XMLUtility.XMLElement root, PrintWriter wr) {
        // A new article tuple is created on each call and marked available before any data is
        // added.
        Article article = Article.createTuple(edb);
        if (article==null) return null;
        article.getBase().setAvailable(true);

        XMLUtility.XMLElement node = getMedlineCitation(root,wr);
        // Without a MedlineCitation element no article is returned; PubmedData alone is never
        // enough.
        if (node == null) return null;
        analyzeMedlineCitation(article,node,wr);
        
        node = getPubMedData(root,wr);
        if (node != null) analyzePubMedData(article,node,wr);

        // An article that gained no data is discarded, giving null.
        if (article.isEmpty()) return null;
        return article;
    }
    /**
     * PubMedのインポート
     * @param pmid PMID
     * @return 文献タプル
     */
    public Article importArticle(String pmid) {
        // The SSL handler must exist before parsing, because its socket factory is passed to the
        // fetch of the EFETCH URL.
        createSSLHandler();
        PrintWriter wr = new PrintWriter(System.err);
        try {
            // The writer wraps stderr and is flushed in the finally block, so buffered messages
            // are written even when parsing throws.
            XMLUtility.XMLElement root = ExtDBCommon.parseXML(edb, EFETCH.replace("$pmid$",pmid), pubmed_sslHandler.getSSLSocketFactory(), pubmed_dtdHandler);
            if (root == null) return null;
            return importArticle(root,wr);
        } finally { wr.flush(); }
    }

    /**
     * PubMed(XMLファイル)のインポート
     * @param pmid PMID
     * @param file 文献XMLファイル
     * @return 文献タプル
     */
    public Article importArticle(String pmid, File file) {
        createSSLHandler();
        PrintWriter wr = new PrintWriter(System.err);
        try {
            // The local file is parsed with the shared DTD cache, and no socket factory is passed;
            // the pmid argument plays no part in the lookup.
            XMLUtility.XMLElement root = ExtDBCommon.parseXML(edb, file, pubmed_dtdHandler);
            if (root == null) return null;
            return importArticle(root,wr);
        } finally { wr.flush(); }
    }

    /**
     * 文献のインポート
     * @param utlf UTLF
     * @param wr エラーメッセージの出力先
     * @return 生成された文献タプル
     * @throws UTLFException UTLFエラー
     */
    public Article importArticle(UTLF utlf, PrintWriter wr) throws UTLFException {
        // A null UTLF is rejected with an exception, not with a null result.
        if (utlf==null) throw new UTLFException("Illegal UTLF");
        utlf.getTitle();
        
        StringReader sr;
        try {
            // Content is read as UTF-8 using the "<?xml " marker. If extraction fails, null is
            // returned instead of passing the exception on.
            sr = ExtDBCommon.getContentReader(utlf,IOUtility.CS_UTF8,"<?xml ");
        } catch (UTLFException ex) { return null; }
        
        // Called before parsing so the shared DTD cache exists when the XML declares a DTD.
        createSSLHandler();
        XMLUtility.XMLElement root = ExtDBCommon.parseXML(edb, sr, pubmed_dtdHandler);
        if (root == null) return null;
        return importArticle(root,wr);
    }

}
