/*
 * Wraps a Scopus serial metadata XML response held in a UTLF. The constructor parses the
 * "serial-metadata-response" root, collecting its entry elements into Serial_Entry retrievers. It
 * marks the record available only when at least one entry was found, then releases the root
 * element. Nested retrievers map entry children (title, publisher, ISSNs, subject areas, SNIP, SJR
 * and yearly info) onto typed fields. The static part mirrors one serial per ISSN into three
 * relational tables: raw XML, a summary row and one row per subject area. extrdbUpdate rewrites
 * these for an ISSN, or deletes them when no entry was parsed, while delete, flush and sweep act
 * on all three tables.
 */
package com.valronor.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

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
import jp.ac.ixteria.db.logistics.scopus.ScopusSource;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/** Serial authority record helper
 * 
 */
public
class Serial
    extends Common
    implements Serializable
{

    /** Handle Id
     */
    public static final Scopus.SerialIdHandler<Serial> idHandler =
        new Scopus.SerialIdHandler<Serial>("serial","content=serial/ISSN=$1",null,Serial::newSerial) {
            // Reads the stored XML from scopus_serial_xml, selecting the row whose issn column
            // equals an ISSN id built from local id part 1, and returns it as an encapsulated UTLF
            // of type application/xml.
            @Override
            public UTLF extrdbRetrieveContent(Logistics.Id<Serial> id) {
                return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(id,id.getLocalId(1),extrdb_t_xml,extrdb_c_content,extrdb_c_issn.eq(ISSN.issnHandler.createId(id.getLocalId(1))),"application/xml","public");
            }
        };
    /**
     * Factory handed to idHandler; it builds a Serial from the UTLF through
     * Logistics.createUTLFHandler, passing the given error writer along.
     */
    private static Serial newSerial(UTLF u,PrintWriter err) {
        return Logistics.createUTLFHandler(u,Serial::new,err);
    }

    /** the data has valid contents 
     */
    @Override
    public boolean isAvailable() {
        return available;
    }

    /**
     * Stays false when the root element is not found or when no entry element was parsed.
     */
    private boolean available = false;
    private XMLUtility.XMLListRetriever<Serial_Entry,XMLUtility.XMLRetrCtxt> l_entries;

    /** Get single Entry 
     */
    public Serial_Entry getEntry() {
        // Only the first entry is returned; the result is null when parsing was skipped because
        // there was no root element (l_entries is still null) or when no entry was found.
        return l_entries!=null&&!l_entries.isEmpty()?l_entries.get(0):null;
    }

    /** Constructor
     */
    public Serial(UTLF u) {
        // Passes a null log, which the two-argument constructor sends through
        // Logistics.validateLogger.
        this(u,null);
    }
    /** Constructor
     */
    public Serial(UTLF u,PrintWriter log) {
        // The assignment inside the argument list replaces log with the validated logger before
        // super runs, so the retrieval context built below uses the same writer.
        super(u,null,"serial-metadata-response",log=Logistics.validateLogger(log));
        if (rootElement==null) return;
        l_entries = new XMLUtility.XMLListRetriever<>(Serial_Entry::new);
        XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(rootElement,log);
        // xmlns attributes and link and error nodes are skipped; each entry element becomes a new
        // Serial_Entry appended to l_entries.
        new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
            .addIgnoreAttributes("xmlns","xmlns:dc","xmlns:prism")
            .addIgnoreNodes("link","error")
            .addNodeRetriever("entry",l_entries)
            .retrieveAndClearCreator(rootElement,ctx);
        available = l_entries.size()>0;
        // Drops the reference to the parsed root once parsing is done, so only l_entries keeps the
        // data.
        rootElement = null;
    }

    /** XML Retriever "serial-entry"
     */
    public static
    class Serial_Entry
        extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
        implements Serializable
    {
        /** Title */
        public SCOPUS_Text title = new SCOPUS_Text();
        /** Publisher */
        public SCOPUS_Text publisher = new SCOPUS_Text();
        /** Type */
        public SCOPUS_Text aggregationType = new SCOPUS_Text();
        /** Source-Id */
        public SCOPUS_Text sourceId = new SCOPUS_Text();
        /** ISSN(s) */
        public XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_issns = new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);
        /** eISSN(s) */
        public XMLUtility.XMLListRetriever<SCOPUS_Text,XMLUtility.XMLRetrCtxt> l_eIssns = new XMLUtility.XMLListRetriever<>(SCOPUS_Text::new);
        /** Subject Area(s) */
        public XMLUtility.XMLListRetriever<SCOPUS_SubjectArea,XMLUtility.XMLRetrCtxt> l_subjectAreas = new XMLUtility.XMLListRetriever<>(SCOPUS_SubjectArea::new);
        /** SNIP(s) by year */
        public XMLUtility.XMLMapRetriever<Integer,SerialCommon.Serial_SNIP,XMLUtility.XMLRetrCtxt> m_SNIPs = new XMLUtility.XMLMapRetriever<>(SerialCommon.Serial_SNIP::new);
        /** SJR(s) by year */
        public XMLUtility.XMLMapRetriever<Integer,SerialCommon.Serial_SJR,XMLUtility.XMLRetrCtxt> m_SJRs = new XMLUtility.XMLMapRetriever<>(SerialCommon.Serial_SJR::new);
        /** CiteScore YearInfoList info */
        public Serial_CiteScoreYearInfoList citeScoreYearInfo = new Serial_CiteScoreYearInfoList();
        /** Yearly data by year */
        public XMLUtility.XMLMapRetriever<Integer,Serial_YearlyData,XMLUtility.XMLRetrCtxt> m_yearlyData = new XMLUtility.XMLMapRetriever<>(Serial_YearlyData::new);
        /** Constructor
         */
        public Serial_Entry() {
            // Nodes registered with a null retriever, such as the coverage years, open-access
            // flags, link and prism:url, are named here but no field of this class receives their
            // content.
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
            // The wrapper retrievers descend one level, so each inner SNIP or SJR element is
            // stored in its map under the Integer key its element retriever supplies.
            addNodeRetriever("SNIPList",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("SNIP",m_SNIPs));
            addNodeRetriever("SJRList",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("SJR",m_SJRs));
            addNodeRetriever("citeScoreYearInfoList",citeScoreYearInfo);
            // Each yearly-data/info element goes into m_yearlyData, keyed by the year attribute
            // that Serial_YearlyData.getKey returns.
            addNodeRetriever("yearly-data",new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("info",m_yearlyData));
        }
    }
    /** XML Retriever "serial-entry/citeScoreYearInfoList"
     */
    public static
    class Serial_CiteScoreYearInfoList
        extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
        implements Serializable
    {
        /** Constructor
         */
        public Serial_CiteScoreYearInfoList() {
            // The four CiteScore nodes are accepted, but none of their values is stored in this
            // class.
            addNodeRetriever("citeScoreCurrentMetric",null);
            addNodeRetriever("citeScoreCurrentMetricYear",null);
            addNodeRetriever("citeScoreTracker",null);
            addNodeRetriever("citeScoreTrackerYear",null);
        }
    }
    /** XML Retriever "serial-entry/yearly-data/info"
     */
    public static
    class Serial_YearlyData
        extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>
        implements XMLUtility.XMLKeyValueRetriever<Integer,XMLUtility.XMLRetrCtxt>,Serializable
    {
        /** Year */
        public SCOPUS_Integer year = new SCOPUS_Integer();
        /**
         * Per-year counts and percentages are read from child nodes, while the year itself comes
         * from an attribute.
         */
        public SCOPUS_Integer publicationCount = new SCOPUS_Integer();
        public SCOPUS_Integer citeCountSCE = new SCOPUS_Integer();
        public SCOPUS_Integer zeroCitesSCE = new SCOPUS_Integer();
        public SCOPUS_Real zeroCitesPercentSCE = new SCOPUS_Real();
        public SCOPUS_Real revPercent = new SCOPUS_Real();
        /** Constructor
         */
        public Serial_YearlyData() {
            addAttributeRetriever("year",year);
            addNodeRetriever("publicationCount",publicationCount);
            addNodeRetriever("citeCountSCE",citeCountSCE);
            addNodeRetriever("zeroCitesSCE",zeroCitesSCE);
            addNodeRetriever("zeroCitesPercentSCE",zeroCitesPercentSCE);
            addNodeRetriever("revPercent",revPercent);
        }
        /** Get key
         */
        @Override
        public Integer getKey(XMLUtility.XMLRetrCtxt ctx) {
            // The map key is the info element's year attribute as an Integer, so for example info
            // year="2019" is stored under 2019.
            return year.getInteger();
        }
    }

    //
    //ExtRDB support
    //

    public static ExtRDB.ExtRDBColumn extrdb_c_issn = new ExtRDB.ExtRDBColumn("issn",ISSN.issnHandler);
    public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
    /**
     * Raw XML table with one row per ISSN, which extrdbRetrieveContent reads back.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable("scopus_serial_xml",extrdb_c_issn.notNull(),extrdb_c_content);
    public static PgRDB.Column extrdb_c_title = new PgRDB.Column("title");
    public static PgRDB.Column extrdb_c_publisher = new PgRDB.Column("publisher");
    public static PgRDB.Column extrdb_c_aggtype = new PgRDB.Column("aggtype");
    /**
     * The source id column is bound to ScopusSource.idHandler, which links a serial row to its
     * Scopus source.
     */
    public static ExtRDB.ExtRDBColumn extrdb_c_sourceid = new ExtRDB.ExtRDBColumn("sourceid",ScopusSource.idHandler);
    public static ExtRDB.ExtRDBTable extrdb_t_serial = new ExtRDB.ExtRDBTable("scopus_serial",extrdb_c_issn.notNull(),extrdb_c_title,extrdb_c_publisher,extrdb_c_aggtype,extrdb_c_sourceid);
    public static PgRDB.Column extrdb_c_subject = new PgRDB.Column("subject");
    public static PgRDB.Column extrdb_c_area = new PgRDB.Column("area");
    public static PgRDB.Column extrdb_c_areaname = new PgRDB.Column("areaname");
    /**
     * Subject-area table that holds several rows per ISSN, one for each area code.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_area = new ExtRDB.ExtRDBTable("scopus_serial_area",extrdb_c_issn.notNull(),extrdb_c_subject,extrdb_c_area,extrdb_c_areaname);
    /** create ExtRDB tables 
     * @param cluster Cluster
     * @param renew Wipe out and rebuild
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster,boolean renew) {
        // Indexes and replica identity are set up only when create returns true; the xml and
        // serial tables use a unique issn index as their replica identity.
        if (extrdb_t_xml.create(cluster,renew)) {
            extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_issn,true));
        }
        if (extrdb_t_serial.create(cluster,renew)) {
            extrdb_t_serial.setReplicaIdentity(extrdb_t_serial.createIndex(extrdb_c_issn,true));
            extrdb_t_serial.createIndex(extrdb_c_sourceid,false);
        }
        if (extrdb_t_area.create(cluster,renew)) {
            // Because one ISSN has several area rows, the unique replica-identity index combines
            // issn with ExtRDB.c_age, and separate non-unique indexes cover issn, subject and area
            // lookups.
            extrdb_t_area.setReplicaIdentity(extrdb_t_area.createIndex(true,extrdb_c_issn,ExtRDB.c_age));
            extrdb_t_area.createIndex(extrdb_c_issn,false);
            extrdb_t_area.createIndex(extrdb_c_subject,false);
            extrdb_t_area.createIndex(extrdb_c_area,false);
        }
    }
    /** update ExtRDB 
     * @param utlfid UTLFId
     * @param lastModified Timestamp
     */
    public static void extrdbUpdate(UTLFId utlfid,long lastModified) {
        Logistics.Id<Serial> id=idHandler.createId(utlfid);
        // Invalid ids return silently, while a resolve failure is reported on stderr; neither case
        // writes anything.
        if (!Logistics.isValid(id)) return;
        Serial serial=id.resolveAndCreateUTLFHandler(null);
        if (serial==null) {
            System.err.println("Serial.extrdbUpdate: resolve failed: "+id+" : "+utlfid);
            return;
        }
        // A zero lastModified means the record's own UTLF timestamp is used as the row age for
        // every write below.
        if (lastModified==0) lastModified=serial.getUTLFTimestamp();
        // Local id part 1 is the ISSN, and it serves as the key for every table.
        String issn = id.getLocalId(1);
        
        String content = serial.getUTLFDataAsString(IOUtility.CS_UTF8);
        {
            ArrayList<PgRDB.Value> cvs = new ArrayList<>();
            cvs.add(extrdb_c_issn.createValue(issn));
            // The xml row is rewritten even when the content is not valid text, in which case it
            // holds only the issn.
            if (TextUtility.textIsValid(content)) {
                cvs.add(extrdb_c_content.createValue(content));
            }
            extrdb_t_xml.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_issn.eq(issn)),cvs);
        }
        
        // When no entry was parsed, extrdbDelete removes the ISSN's rows from all three tables,
        // including the xml row written just above.
        if (serial.isAvailable()) {
            Serial_Entry entry = serial.getEntry();
            {
                ArrayList<PgRDB.Value> cvs = new ArrayList<>();
                // Optional columns are added only when their text is valid, so missing values are
                // left out of the insert rather than stored as empty strings.
                if (entry!=null) {
                    cvs.add(extrdb_c_issn.createValue(issn));
                    String s;
                    if (TextUtility.textIsValid(s=entry.title.getText())) {
                        cvs.add(extrdb_c_title.createValue(s));
                    }
                    if (TextUtility.textIsValid(s=entry.publisher.getText())) {
                        cvs.add(extrdb_c_publisher.createValue(s));
                    }
                    if (TextUtility.textIsValid(s=entry.aggregationType.getText())) {
                        cvs.add(extrdb_c_aggtype.createValue(s));
                    }
                    if (TextUtility.textIsValid(s=entry.sourceId.getText())) {
                        cvs.add(extrdb_c_sourceid.createValue(s));
                    }
                }
                extrdb_t_serial.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_issn.eq(issn)),cvs);
            }
            {
                // Each subject area with a valid code becomes one row, and the ISSN's whole area
                // set is replaced in one deleteAndMultipleInsert call; areas without a code are
                // skipped.
                ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
                if (entry!=null) {
                    for (SCOPUS_SubjectArea area:entry.l_subjectAreas) {
                        String areacode=area.code.getText();
                        if (!TextUtility.textIsValid(areacode)) continue;
                        ArrayList<PgRDB.Value> cvs = new ArrayList<>();
                        cvs.add(extrdb_c_issn.createValue(issn));
                        String s;
                        if (TextUtility.textIsValid(s=area.abbrev.getText())) {
                            cvs.add(extrdb_c_subject.createValue(s));
                        }
                        cvs.add(extrdb_c_area.createValue(areacode));
                        if (TextUtility.textIsValid(s=area.name.getText())) {
                            cvs.add(extrdb_c_areaname.createValue(s));
                        }
                        cvss.add(cvs);
                    }
                }
                extrdb_t_area.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_issn.eq(issn)),cvss);
            }
        } else {
            extrdbDelete(id,lastModified);
        }
    }
    /** delete from ExtRDB
     * @param utlfid UTLFId
     * @param lastModified Timestamp
     */
    public static void extrdbDelete(UTLFId utlfid,long lastModified) {
        // Deletes by issn from each table in turn; lastModified is not used here.
        Logistics.Id<Serial> id=idHandler.createId(utlfid);
        if (!Logistics.isValid(id)) return;
        String issn = id.getLocalId(1);
        for (ExtRDB.ExtRDBTable table:new ExtRDB.ExtRDBTable[]{extrdb_t_xml,extrdb_t_serial,extrdb_t_area}) {
            table.delete(new PgRDB.Where(extrdb_c_issn.eq(issn)));
        }
    }
    /** flush old records 
     */
    public static void extrdbFlush() {
        // Flushes the tables in the fixed order xml, serial, area.
        for (ExtRDB.ExtRDBTable table:new ExtRDB.ExtRDBTable[]{extrdb_t_xml,extrdb_t_serial,extrdb_t_area}) {
            table.flush();
        }
    }	
    /** sweep old records 
     * @param before Epoch
     */
    public static void extrdbSweep(long before) {
        // Passes the same cutoff epoch to each of the three tables.
        for (ExtRDB.ExtRDBTable table:new ExtRDB.ExtRDBTable[]{extrdb_t_xml,extrdb_t_serial,extrdb_t_area}) {
            table.sweep(before);
        }
    }
}
