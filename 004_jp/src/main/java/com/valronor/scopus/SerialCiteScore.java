/*
 * Parses a Scopus serial CiteScore response, whose root element is "serial-metadata-response",
 * into a tree of XML retriever objects, and copies the parsed data into three relational tables
 * keyed by ISSN. The constructor lets the superclass locate the root element, then one universal
 * retriever walks it and collects each "entry" element as a SerialCiteScore_Entry. The static
 * idHandler maps ids of the form "content=serial-citescore/ISSN=..." to instances and can rebuild
 * content from the stored XML table. extrdbUpdate stores the raw XML, then expands the first entry
 * into per-year rows and per-subject-rank rows, while extrdbDelete, extrdbFlush and extrdbSweep
 * act on the same three tables.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.Common;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

public class SerialCiteScore extends jp.ac.ixteria.db.logistics.scopus.Common implements Serializable {
    /**
     * The overridden retrieval reads back the content column that extrdbUpdate writes to
     * extrdb_t_xml, selecting the row by the ISSN built from local id part 1, and wraps it as an
     * "application/xml" UTLF.
     */
    public static final Scopus.SerialIdHandler<SerialCiteScore> idHandler=new Scopus.SerialIdHandler<SerialCiteScore>("serial-citescore","content=serial-citescore/ISSN=$1",null,SerialCiteScore::newSerialCiteScore){
        @Override public UTLF extrdbRetrieveContent(Logistics.Id<SerialCiteScore> utlfid) {
            return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(utlfid,utlfid.getLocalId(1),extrdb_t_xml,extrdb_c_content,
                    extrdb_c_issn.eq(ISSN.issnHandler.createId(utlfid.getLocalId(1))),
                    "application/xml","public"
            );
        }
    };
    /**
     * Factory handed to idHandler; it delegates to Logistics.createUTLFHandler with the
     * one-argument constructor, so the logger passed to the constructor is null and is replaced by
     * Logistics.validateLogger.
     */
    private static SerialCiteScore newSerialCiteScore(UTLF u,PrintWriter err) { return Logistics.createUTLFHandler(u,SerialCiteScore::new,err); }
    
    @Override public boolean isAvailable() { return available; }
    /**
     * Set only at the end of the constructor, so it stays false when the root element is missing
     * or no entry element was found.
     */
    private boolean available=false;
    private XMLUtility.XMLListRetriever<SerialCiteScore_Entry,XMLUtility.XMLRetrCtxt> l_entries;
    /**
     * Only the first entry is exposed; the result is null when parsing stopped before l_entries
     * was created or when no entry was collected.
     */
    public SerialCiteScore_Entry getEntry() { return l_entries!=null && !l_entries.isEmpty()?l_entries.get(0):null; }
    
    public SerialCiteScore(UTLF u) { this(u,null); }
    /**
     * The logger is validated and reassigned inside the super call so that the same non-null
     * logger is later used for the retrieval context.
     */
    public SerialCiteScore(UTLF u,PrintWriter log) {
        super(u,null,"serial-metadata-response",log=Logistics.validateLogger(log));
        // A null rootElement means the superclass did not find the expected root element;
        // returning here leaves l_entries null and available false.
        if(rootElement==null) return;
        //Entry
        l_entries=new XMLUtility.XMLListRetriever<>(SerialCiteScore_Entry::new);
        XMLUtility.XMLRetrCtxt ctx=new XMLUtility.XMLRetrCtxt(rootElement,log);
        // Namespace attributes, "link" and "error" children are ignored at the top level, and
        // every "entry" child is built through SerialCiteScore_Entry::new and appended to
        // l_entries.
        new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
                .addIgnoreAttributes("xmlns","xmlns:dc","xmlns:prism")
                .addIgnoreNodes("link","error")
                .addNodeRetriever("entry",l_entries)
                .retrieveAndClearCreator(rootElement,ctx);
        available=l_entries.size()>0;
        // Drops this object's reference to the parsed element once its data has been copied into
        // the retrievers.
        rootElement=null;
    }
    
    /**
     * class holds entry.
     */
    public static class SerialCiteScore_Entry extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public Common.SCOPUS_Text title=new Common.SCOPUS_Text();
        public Common.SCOPUS_Text publisher=new Common.SCOPUS_Text();
        public Common.SCOPUS_Text aggregationType=new Common.SCOPUS_Text();
        public Common.SCOPUS_Text sourceId=new Common.SCOPUS_Text();
        public XMLUtility.XMLListRetriever<Common.SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_issns=new XMLUtility.XMLListRetriever<>(Common.SCOPUS_Text::new);
        public XMLUtility.XMLListRetriever<Common.SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_eIssns=new XMLUtility.XMLListRetriever<>(Common.SCOPUS_Text::new);
        public XMLUtility.XMLListRetriever<Common.SCOPUS_SubjectArea,XMLUtility.XMLRetrCtxt> l_subjectAreas=new XMLUtility.XMLListRetriever<>(Common.SCOPUS_SubjectArea::new);
        public XMLUtility.XMLMapRetriever<Integer,SerialCommon.Serial_SNIP,XMLUtility.XMLRetrCtxt> m_SNIPs=new XMLUtility.XMLMapRetriever<>(SerialCommon.Serial_SNIP::new);
        public XMLUtility.XMLMapRetriever<Integer,SerialCommon.Serial_SJR,XMLUtility.XMLRetrCtxt> m_SJRs=new XMLUtility.XMLMapRetriever<>(SerialCommon.Serial_SJR::new);
        public Serial_CiteScoreYearInfoList citeScoreYearInfo=new Serial_CiteScoreYearInfoList();
        /**
         * Elements registered with a null retriever have no field in this class, so their values
         * are not kept; only the fields declared above receive data.
         */
        public SerialCiteScore_Entry() {
            addNodeRetriever("dc:title",title);
            addNodeRetriever("dc:publisher",publisher);
            addNodeRetriever("coverageStartYear",null);
            addNodeRetriever("coverageEndYear",null);
            addNodeRetriever("prism:aggregationType",aggregationType);
            addNodeRetriever("source-id",sourceId);
            addNodeRetriever("prism:issn",l_issns);
            addNodeRetriever("prism:eIssn",l_eIssns);
            addNodeRetriever("openaccess",null);
            addNodeRetriever("openaccessArticle",null);
            addNodeRetriever("openArchiveArticle",null);
            addNodeRetriever("openaccessType",null);
            addNodeRetriever("openaccessStartDate",null);
            addNodeRetriever("openaccessWindow",null);
            addNodeRetriever("oaAllowsAuthorPaid",null);
            addNodeRetriever("subject-area",l_subjectAreas);
            addNodeRetriever("link",null);
            addNodeRetriever("prism:url",null);
            // SNIPList and SJRList are unwrapped by anonymous retrievers whose SNIP and SJR
            // children go into maps keyed by each child's year attribute through getKey.
            addNodeRetriever("SNIPList",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("SNIP",m_SNIPs));
            addNodeRetriever("SJRList",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("SJR",m_SJRs));
            addNodeRetriever("citeScoreYearInfoList",citeScoreYearInfo);
        }
    }
    /**
     * Holds only the year attribute, as text; the count and percentage child elements are
     * registered without a retriever, so they are not stored.
     */
    public static class Serial_YearlyData extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public Common.SCOPUS_Text year=new Common.SCOPUS_Text();
        public Serial_YearlyData() {
            addAttributeRetriever("year",year);
            addNodeRetriever("publicationCount",null);
            addNodeRetriever("citeCountSCE",null);
            addNodeRetriever("zeroCitesSCE",null);
            addNodeRetriever("zeroCitesPercentSCE",null);
            addNodeRetriever("revPercent",null);
        }
    }
    public static class Serial_CiteScoreYearInfoList extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public XMLUtility.XMLListRetriever<Serial_CiteScoreYearInfo,XMLUtility.XMLRetrCtxt> l_yearInfos=new XMLUtility.XMLListRetriever<>(Serial_CiteScoreYearInfo::new);
        public Serial_CiteScoreYearInfoList() {
            addNodeRetriever("citeScoreCurrentMetric",null);
            addNodeRetriever("citeScoreCurrentMetricYear",null);
            addNodeRetriever("citeScoreTracker",null);
            addNodeRetriever("citeScoreTrackerYear",null);
            addNodeRetriever("citeScoreYearInfo",l_yearInfos);
        }
        /**
         * Returns the year block for the given year, or null if none matches; a block whose year
         * is missing reads as -1 and so never matches a real year. When several blocks share a
         * year, the first with status "Complete" wins, otherwise the first in document order. For
         * example, two 2020 blocks with statuses "In-Progress" then "Complete" yield the second
         * one.
         */
        public Serial_CiteScoreYearInfo getYearInfo(int year) {
            List<Serial_CiteScoreYearInfo> list=new ArrayList<>();
            for(Serial_CiteScoreYearInfo info:l_yearInfos) if(year==info.year.getAsInteger(-1)) list.add(info);
            switch(list.size()) {
                case 0: return null;
                case 1: return list.get(0);
                default:
                    for(Serial_CiteScoreYearInfo info:list) if("Complete".equals(info.status.getText())) return info;
                    return list.size()>0?list.get(0):null;
            }
        }
    }
    /**
     * Collected in a list by Serial_CiteScoreYearInfoList; its year attribute also serves as its
     * key through getKey.
     */
    public static class Serial_CiteScoreYearInfo extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<Integer,XMLUtility.XMLRetrCtxt>,Serializable {
        public Common.SCOPUS_Integer year=new Common.SCOPUS_Integer();
        public Common.SCOPUS_Text status=new Common.SCOPUS_Text();
        public XMLUtility.XMLListRetriever<Serial_CiteScoreInfo,XMLUtility.XMLRetrCtxt> l_citeScoreInformation=new XMLUtility.XMLListRetriever<>(Serial_CiteScoreInfo::new);
        public Serial_CiteScoreYearInfo() {
            addAttributeRetriever("year",year);
            addAttributeRetriever("status",status);
            // The citeScoreInformationList wrapper is unwrapped inline so that each nested
            // citeScoreInfo lands directly in l_citeScoreInformation.
            addNodeRetriever("citeScoreInformationList",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("citeScoreInfo",l_citeScoreInformation));
        }
        @Override public Integer getKey(XMLUtility.XMLRetrCtxt ctx) { return year.getInteger(); }
    }
    public static class Serial_CiteScoreInfo extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
        public Common.SCOPUS_Text docType=new Common.SCOPUS_Text();
        public Common.SCOPUS_Integer scholarlyOutput=new Common.SCOPUS_Integer();
        public Common.SCOPUS_Integer citationCount=new Common.SCOPUS_Integer();
        public Common.SCOPUS_Real citeScore=new Common.SCOPUS_Real();
        public Common.SCOPUS_Integer percentCited=new Common.SCOPUS_Integer();
        /**
         * Ranks are keyed by their subjectCode text through CiteScoreSubjectRank.getKey.
         */
        public XMLUtility.XMLMapRetriever<String,CiteScoreSubjectRank,XMLUtility.XMLRetrCtxt> m_subjectRanks=new XMLUtility.XMLMapRetriever<>(CiteScoreSubjectRank::new);
        public Serial_CiteScoreInfo() {
            addNodeRetriever("docType",docType);
            addNodeRetriever("scholarlyOutput",scholarlyOutput);
            addNodeRetriever("citationCount",citationCount);
            addNodeRetriever("citeScore",citeScore);
            addNodeRetriever("percentCited",percentCited);
            addNodeRetriever("citeScoreSubjectRank",m_subjectRanks);
        }
    }
    public static class CiteScoreSubjectRank extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<String,XMLUtility.XMLRetrCtxt>,Serializable {
        public Common.SCOPUS_Text subjectCode=new Common.SCOPUS_Text();
        public Common.SCOPUS_Integer rank=new Common.SCOPUS_Integer();
        public Common.SCOPUS_Integer percentile=new Common.SCOPUS_Integer();
        public CiteScoreSubjectRank() {
            addNodeRetriever("subjectCode",subjectCode);
            addNodeRetriever("rank",rank);
            addNodeRetriever("percentile",percentile);
        }
        @Override public String getKey(XMLUtility.XMLRetrCtxt ctx) { return subjectCode.getText(); }
    }
    
    /**
        ExtRDBデータベース
    **/
    //CS XML Table
    public static ExtRDB.ExtRDBColumn extrdb_c_issn=new ExtRDB.ExtRDBColumn("issn",ISSN.issnHandler);
    public static PgRDB.Column extrdb_c_content=new PgRDB.Column("content");
    /**
     * Holds one row per ISSN containing the raw XML of the response.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_xml=new ExtRDB.ExtRDBTable("scopus_citescore_xml",
            extrdb_c_issn.notNull(),extrdb_c_content
    );
    //yearly data list table
    public static PgRDB.Column extrdb_c_year=new PgRDB.Column("year","integer");
    public static PgRDB.Column extrdb_c_snip=new PgRDB.Column("snip","double precision");
    public static PgRDB.Column extrdb_c_sjr=new PgRDB.Column("sjr","double precision");
    public static PgRDB.Column extrdb_c_csStat=new PgRDB.Column("cs_stat");
    public static PgRDB.Column extrdb_c_citescore=new PgRDB.Column("citescore","double precision");
    /**
     * Holds one row per ISSN and year with SNIP, SJR, CiteScore status and the first CiteScore
     * value of that year.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_yearly=new ExtRDB.ExtRDBTable("scopus_serial_yearly",
            extrdb_c_issn.notNull(),extrdb_c_year,extrdb_c_snip,extrdb_c_sjr,extrdb_c_csStat,extrdb_c_citescore
    );
    //rank table
    public static PgRDB.Column extrdb_c_schOutput=new PgRDB.Column("sch_output","integer");
    public static PgRDB.Column extrdb_c_citeCnt=new PgRDB.Column("cite_cnt","integer");
    public static PgRDB.Column extrdb_c_pCited=new PgRDB.Column("pcited","double precision");
    public static PgRDB.Column extrdb_c_area=new PgRDB.Column("area");
    public static PgRDB.Column extrdb_c_rank=new PgRDB.Column("rank","integer");
    public static PgRDB.Column extrdb_c_percentile=new PgRDB.Column("percentile","double precision");
    /**
     * Holds one row per ISSN, year, CiteScore info block and subject area, repeating the info
     * values on each subject row.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_rank=new ExtRDB.ExtRDBTable("scopus_serial_rank",
            extrdb_c_issn.notNull(),extrdb_c_year,extrdb_c_csStat,extrdb_c_schOutput,extrdb_c_citeCnt,extrdb_c_citescore,extrdb_c_pCited,extrdb_c_area,extrdb_c_rank,extrdb_c_percentile
    );
    /**
     * ExtRDBテーブル生成
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB>cluster,boolean renew) {
        // Indexes and replica identity are set up only when create returns true for a table.
        if(extrdb_t_xml.create(cluster,renew)) {
            // The XML table has a single row per ISSN, so a unique index on the ISSN alone serves
            // as replica identity; the other two tables hold many rows per ISSN and use a unique
            // index on ISSN plus ExtRDB.c_age instead.
            extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_issn,true));
        }
        if(extrdb_t_yearly.create(cluster,renew)) {
            extrdb_t_yearly.setReplicaIdentity(extrdb_t_yearly.createIndex(true,extrdb_c_issn,ExtRDB.c_age));
            extrdb_t_yearly.createIndex(extrdb_c_issn,false);
            extrdb_t_yearly.createIndex(extrdb_c_year,false);
        }
        if(extrdb_t_rank.create(cluster,renew)) {
            extrdb_t_rank.setReplicaIdentity(extrdb_t_rank.createIndex(true,extrdb_c_issn,ExtRDB.c_age));
            extrdb_t_rank.createIndex(extrdb_c_issn,false);
            extrdb_t_rank.createIndex(extrdb_c_year,false);
            extrdb_t_rank.createIndex(extrdb_c_area,false);
        }
    }
    /**
     * ExtRDBテーブル更新
     */
    public static void extrdbUpdate(UTLFId utlfid,long lastModified) {
        final Logistics.Id<SerialCiteScore> id=idHandler.createId(utlfid);
        // Ids that do not pass Logistics.isValid are ignored without logging.
        if(!Logistics.isValid(id)) return;
        final SerialCiteScore citescore=id.resolveAndCreateUTLFHandler(null);
        if(citescore==null) { System.err.println("SerialCiteScore.extrdbUpdate: resolve failed: "+id+" : "+utlfid); return; }
        // A lastModified of zero means the UTLF's own timestamp is used as the row time.
        if(lastModified==0) lastModified=citescore.getUTLFTimestamp();
        String issn=id.getLocalId(1);
        String content=citescore.getUTLFDataAsString(IOUtility.CS_UTF8);
        ArrayList<PgRDB.Value> cvs=new ArrayList<>();
        cvs.add(extrdb_c_issn.createValue(issn));
        // When the content text is not valid, the row is still written, with only the ISSN set.
        if(TextUtility.textIsValid(content)) cvs.add(extrdb_c_content.createValue(content));
        // Deleting by ISSN before inserting keeps a single XML row per ISSN.
        extrdb_t_xml.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_issn.eq(issn)),cvs);
        // When nothing was parsed, extrdbDelete removes this ISSN from all three tables, including
        // the XML row just written above.
        if(citescore.isAvailable()) {
            final SerialCiteScore_Entry entry=citescore.getEntry();
            if(entry!=null) {
                // yearMin and yearMax start at sentinels that any real year narrows; if no year is
                // found at all, both loops below run zero times and empty row lists are passed to
                // deleteAndMultipleInsert.
                int y,yearMin=10000,yearMax=1;
                // A TreeSet sorts the years, so first and last give the smallest and largest SNIP
                // years.
                TreeSet<Integer> tset=new TreeSet<>(entry.m_SNIPs.keySet());
                if(tset!=null && !tset.isEmpty()) {
                    y=tset.first();
                    if(y<yearMin) yearMin=y;
                    if(yearMax<y) yearMax=y;
                    y=tset.last();
                    if(y<yearMin) yearMin=y;
                    if(yearMax<y) yearMax=y;
                }
                tset=new TreeSet<>(entry.m_SJRs.keySet());
                if(tset!=null && !tset.isEmpty()) {
                    y=tset.first();
                    if(y<yearMin) yearMin=y;
                    if(yearMax<y) yearMax=y;
                    y=tset.last();
                    if(y<yearMin) yearMin=y;
                    if(yearMax<y) yearMax=y;
                }
                // The current bound is passed as the default, so a block without a year leaves the
                // range unchanged; for example, with yearMin 2015 a missing year reads as 2015 and
                // changes nothing.
                for(Serial_CiteScoreYearInfo info:entry.citeScoreYearInfo.l_yearInfos) {
                    if((y=info.year.getAsInteger(yearMin))<yearMin) yearMin=y;
                    if(yearMax<(y=info.year.getAsInteger(yearMax))) yearMax=y;
                }
                //yearly data
                ArrayList<ArrayList<PgRDB.Value>> cvss=new ArrayList<>();
                // One yearly row is written for every year in the range, even a year with no data,
                // which then carries only ISSN and year. For example, SNIP years 2011 to 2019 and
                // CiteScore years 2011 to 2021 give eleven rows, 2011 to 2021.
                for(int year=yearMin;year<=yearMax;year++) {
                    ArrayList<PgRDB.Value> cvs1=new ArrayList<>();
                    cvs1.add(extrdb_c_issn.createValue(issn));
                    cvs1.add(extrdb_c_year.createValue(year));
                    SerialCommon.Serial_SNIP snip=entry.m_SNIPs.get(year);
                    if(snip!=null) cvs1.add(extrdb_c_snip.createValue(snip.content.getText()));
                    SerialCommon.Serial_SJR sjr=entry.m_SJRs.get(year);
                    if(sjr!=null) cvs1.add(extrdb_c_sjr.createValue(sjr.content.getText()));
                    Serial_CiteScoreYearInfo info=entry.citeScoreYearInfo.getYearInfo(year);
                    if(info!=null) {
                        cvs1.add(extrdb_c_csStat.createValue(info.status.getText()));
                        // Only the first CiteScore info block of the year supplies the yearly
                        // citescore value.
                        if(info.l_citeScoreInformation.size()>0) cvs1.add(extrdb_c_citescore.createValue(info.l_citeScoreInformation.get(0).citeScore.getText()));
                    }
                    cvss.add(cvs1);
                }
                extrdb_t_yearly.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_issn.eq(issn)),cvss);
                //rank
                ArrayList<ArrayList<PgRDB.Value>> cvss1=new ArrayList<>();
                // Rank rows fan out from each year into each info block and then into each subject
                // rank, so two info blocks with three and one ranks give four rows. A year without
                // info blocks, or a block without subject ranks, adds no row.
                for(int year=yearMin;year<=yearMax;year++) {
                    ArrayList<PgRDB.Value> cvs0=new ArrayList<>();
                    cvs0.add(extrdb_c_issn.createValue(issn));
                    cvs0.add(extrdb_c_year.createValue(year));
                    Serial_CiteScoreYearInfo yInfo=entry.citeScoreYearInfo.getYearInfo(year);
                    if(yInfo!=null && yInfo.l_citeScoreInformation.size()>0) {
                        cvs0.add(extrdb_c_csStat.createValue(yInfo.status.getText()));
                        for(Serial_CiteScoreInfo info:yInfo.l_citeScoreInformation) {
                            // Each level copies the prefix list so that sibling rows do not share
                            // or overwrite each other's values.
                            ArrayList<PgRDB.Value> cvs1=new ArrayList<>(cvs0);
                            cvs1.add(extrdb_c_schOutput.createValue(info.scholarlyOutput.getInteger()));
                            cvs1.add(extrdb_c_citeCnt.createValue(info.citationCount.getInteger()));
                            cvs1.add(extrdb_c_citescore.createValue(info.citeScore.getText()));
                            cvs1.add(extrdb_c_pCited.createValue(info.percentCited.getText()));
                            for(CiteScoreSubjectRank rank:info.m_subjectRanks.values()) {
                                ArrayList<PgRDB.Value> cvs2=new ArrayList<>(cvs1);
                                cvs2.add(extrdb_c_area.createValue(rank.subjectCode.getText()));
                                cvs2.add(extrdb_c_rank.createValue(rank.rank.getText()));
                                cvs2.add(extrdb_c_percentile.createValue(rank.percentile.getText()));
                                cvss1.add(cvs2);
                            }
                        }
                    }
                }
                extrdb_t_rank.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_issn.eq(issn)),cvss1);
            }
        } else extrdbDelete(id,lastModified);
    }
    /**
     * ExtRDBテーブルレコード削除
     */
    public static void extrdbDelete(UTLFId utlfid,long lastModified) {
        // lastModified is not used here; every row with this ISSN is deleted from the XML, yearly
        // and rank tables.
        final Logistics.Id<SerialCiteScore> id=idHandler.createId(utlfid);
        if(!Logistics.isValid(id)) return;
        //削除
        String issn=id.getLocalId(1);
        ExtRDB.ExtRDBTable[] tables=new ExtRDB.ExtRDBTable[]{extrdb_t_xml,extrdb_t_yearly,extrdb_t_rank};
        for(ExtRDB.ExtRDBTable table:tables) table.delete(new PgRDB.Where(extrdb_c_issn.eq(issn)));
    }
    /**
     * テーブルデータを実体化・再編する
     */
    public static void extrdbFlush() {
        // Flushes the same three tables that update and delete write to.
        ExtRDB.ExtRDBTable[] tables=new ExtRDB.ExtRDBTable[]{extrdb_t_xml,extrdb_t_yearly,extrdb_t_rank};
        for(ExtRDB.ExtRDBTable table:tables) table.flush();
    }
    /**
     * テーブルの不要な情報をデータベースから削除する
     * @param before この時刻以前に抽出された情報を削除する
     */
    public static void extrdbSweep(long before) {
        // Sweeps from each table the information extracted at or before the given time, one table
        // after another.
        ExtRDB.ExtRDBTable[] tables=new ExtRDB.ExtRDBTable[]{extrdb_t_xml,extrdb_t_yearly,extrdb_t_rank};
        for(ExtRDB.ExtRDBTable table:tables) table.sweep(before);
    }
}
