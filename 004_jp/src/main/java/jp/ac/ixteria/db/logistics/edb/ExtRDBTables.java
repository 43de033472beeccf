/*
 * Defines the edb tables in the external RDB cluster, each keyed by an EID column. Five link
 * tables pair an EID with one external identifier: ERAD, Scopus author, ORCID, researchmap (with a
 * permalink) and personnel PIN. edb_article_xml holds raw content, edb_article holds bibliographic
 * fields plus cross-reference ids, and edb_article_author holds per-author rows.
 * createExtRDBTables builds each table and its indexes. extrdbFlush and extrdbSweep pass through
 * to all eight tables at once. extrdbRetrieveIdsByEID reads one edb_article row and turns its
 * identifier columns back into Logistics ids, filtered by the handlers the caller supplies.
 */
package jp.ac.ixteria.db.logistics.edb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.researchmap.Location;
import jp.ac.ixteria.db.logistics.researchmap.RID;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;

public class ExtRDBTables {

    ///////////////////////////////////////////////////////////////////////////
    // Handle Operations for E/R Tables (EXT RDB Cluster)
    //////////////////////////////////////////////////////////////////////////
    public static ExtRDB.ExtRDBColumn extrdb_c_eid = new ExtRDB.ExtRDBColumn("eid",EID.idHandler);

    /**
     * Integer column shared by edb_article and edb_article_author.
     */
    public static PgRDB.Column extrdb_c_censor = new PgRDB.Column("censor","integer");

    public static ExtRDB.ExtRDBColumn extrdb_c_erad = new ExtRDB.ExtRDBColumn("erad",ERAD.eradHandler);
    public static ExtRDB.ExtRDBTable extrdb_t_erad = new ExtRDB.ExtRDBTable("edb_erad",extrdb_c_eid.notNull(),extrdb_c_erad);

    public static ExtRDB.ExtRDBColumn extrdb_c_scopus_auid = new ExtRDB.ExtRDBColumn("auid",Scopus.auidHandler);
    public static ExtRDB.ExtRDBTable extrdb_t_scopus = new ExtRDB.ExtRDBTable("edb_scopus",extrdb_c_eid.notNull(),extrdb_c_scopus_auid);

    public static ExtRDB.ExtRDBColumn extrdb_c_orcid = new ExtRDB.ExtRDBColumn("orcid",ORCID.orcidHandler);
    public static ExtRDB.ExtRDBTable extrdb_t_orcid = new ExtRDB.ExtRDBTable("edb_orcid",extrdb_c_eid.notNull(),extrdb_c_orcid);

    public static ExtRDB.ExtRDBColumn extrdb_c_rmap = new ExtRDB.ExtRDBColumn("rmap",RID.idHandler);
    public static PgRDB.Column extrdb_c_rmap_plink = new PgRDB.Column("permalink");
    /**
     * The only link table with a column beyond the EID and the external id.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_rmap = new ExtRDB.ExtRDBTable("edb_rmap",extrdb_c_eid.notNull(),extrdb_c_rmap,extrdb_c_rmap_plink);

    public static ExtRDB.ExtRDBColumn extrdb_c_pin = new ExtRDB.ExtRDBColumn("pin",PA.idHandler_Personnel);
    public static ExtRDB.ExtRDBTable extrdb_t_pin = new ExtRDB.ExtRDBTable("edb_pin",extrdb_c_eid.notNull(),extrdb_c_pin);

    public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
    public static ExtRDB.ExtRDBTable extrdb_t_article_xml = new ExtRDB.ExtRDBTable("edb_article_xml",extrdb_c_eid.notNull(),extrdb_c_content);

    public static PgRDB.Column extrdb_c_year = new PgRDB.Column("year","integer");
    public static PgRDB.Column extrdb_c_fyear = new PgRDB.Column("fyear","integer");
    public static PgRDB.Column extrdb_c_authors = new PgRDB.Column("authors","integer");
    public static PgRDB.Column extrdb_c_author = new PgRDB.Column("author");
    public static PgRDB.Column extrdb_c_title = new PgRDB.Column("title");
    public static PgRDB.Column extrdb_c_source = new PgRDB.Column("source");
    public static ExtRDB.ExtRDBColumn extrdb_c_issn = new ExtRDB.ExtRDBColumn("issn",ISSN.issnHandler);
    public static PgRDB.Column extrdb_c_volume = new PgRDB.Column("volume");
    public static PgRDB.Column extrdb_c_issue = new PgRDB.Column("issue");
    public static PgRDB.Column extrdb_c_page = new PgRDB.Column("page");
    public static PgRDB.Column extrdb_c_date = new PgRDB.Column("date");
    /**
     * These identifier columns are the ones extrdbRetrieveIdsByEID reads back and parses with
     * their handlers.
     */
    public static ExtRDB.ExtRDBColumn extrdb_c_doi = new ExtRDB.ExtRDBColumn("doi","text",true,DOI.doiHandler);
    public static ExtRDB.ExtRDBColumn extrdb_c_pmid = new ExtRDB.ExtRDBColumn("pmid","text",true,PubMed.pmidHandler);
    public static ExtRDB.ExtRDBColumn extrdb_c_crid = new ExtRDB.ExtRDBColumn("crid","text",true,CiNii.cridHandler);
    public static ExtRDB.ExtRDBColumn extrdb_c_scopusid = new ExtRDB.ExtRDBColumn("scopusid","text",true,Scopus.eidHandler);
    /**
     * Same column name "rmap" as in edb_rmap, but it is parsed with the Location handler instead
     * of the RID handler.
     */
    public static ExtRDB.ExtRDBColumn extrdb_c_rmap_location = new ExtRDB.ExtRDBColumn("rmap","text",true,Location.idHandler);
    public static ExtRDB.ExtRDBColumn extrdb_c_tuir = new ExtRDB.ExtRDBColumn("tuir","text",true,ArticleID.idHandler);

    public static ExtRDB.ExtRDBTable extrdb_t_article = new ExtRDB.ExtRDBTable("edb_article"
									       ,extrdb_c_eid.notNull()
									       ,extrdb_c_censor
									       ,extrdb_c_year
									       ,extrdb_c_fyear
									       ,extrdb_c_authors
									       ,extrdb_c_author
									       ,extrdb_c_title
									       ,extrdb_c_source
									       ,extrdb_c_issn
									       ,extrdb_c_volume
									       ,extrdb_c_issue
									       ,extrdb_c_page
									       ,extrdb_c_date
									       ,extrdb_c_doi
									       ,extrdb_c_pmid
									       ,extrdb_c_crid
									       ,extrdb_c_scopusid
									       ,extrdb_c_rmap_location
									       ,extrdb_c_tuir
									       );

    public static PgRDB.Column extrdb_c_au_nth = new PgRDB.Column("au_nth","integer");
    public static ExtRDB.ExtRDBColumn extrdb_c_au_eid = new ExtRDB.ExtRDBColumn("au_eid",Scopus.auidHandler);
    public static PgRDB.Column extrdb_c_au_name = new PgRDB.Column("au_name");
    /**
     * Repeats the censor, year, fyear and date columns of edb_article, so author rows can be
     * filtered by the same values without a join.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_article_author = new ExtRDB.ExtRDBTable("edb_article_author"
										      ,extrdb_c_eid.notNull()
										      ,extrdb_c_censor
										      ,extrdb_c_year
										      ,extrdb_c_fyear
										      ,extrdb_c_date
										      ,extrdb_c_au_nth
										      ,extrdb_c_au_eid
										      ,extrdb_c_au_name
										      );

    /**
     * Each block runs only when create reports the table was made, with renew passed through. The
     * link tables and edb_article_author use a unique (eid, age) index as replica identity, which
     * allows several rows per EID. edb_article_xml and edb_article are unique on eid alone, so
     * they hold one row per EID.
     */
    public static void createExtRDBTables(boolean renew) {
	if (extrdb_t_erad.create(Logistics.extrdbCluster,renew)) {
	    extrdb_t_erad.createIndex(extrdb_c_eid,false);
	    extrdb_t_erad.createIndex(extrdb_c_erad,false);
	    String index = extrdb_t_erad.createIndex(true,extrdb_c_eid,ExtRDB.c_age);
	    extrdb_t_erad.setReplicaIdentity(index);
	}
	if (extrdb_t_scopus.create(Logistics.extrdbCluster,renew)) {
	    extrdb_t_scopus.createIndex(extrdb_c_eid,false);
	    extrdb_t_scopus.createIndex(extrdb_c_scopus_auid,false);
	    String index = extrdb_t_scopus.createIndex(true,extrdb_c_eid,ExtRDB.c_age);
	    extrdb_t_scopus.setReplicaIdentity(index);
	}
	if (extrdb_t_orcid.create(Logistics.extrdbCluster,renew)) {
	    extrdb_t_orcid.createIndex(extrdb_c_eid,false);
	    extrdb_t_orcid.createIndex(extrdb_c_orcid,false);
	    String index = extrdb_t_orcid.createIndex(true,extrdb_c_eid,ExtRDB.c_age);
	    extrdb_t_orcid.setReplicaIdentity(index);
	}
	if (extrdb_t_rmap.create(Logistics.extrdbCluster,renew)) {
	    extrdb_t_rmap.createIndex(extrdb_c_eid,false);
	    extrdb_t_rmap.createIndex(extrdb_c_rmap,false);
	    String index = extrdb_t_rmap.createIndex(true,extrdb_c_eid,ExtRDB.c_age);
	    extrdb_t_rmap.setReplicaIdentity(index);
	}
	if (extrdb_t_pin.create(Logistics.extrdbCluster,renew)) {
	    extrdb_t_pin.createIndex(extrdb_c_eid,false);
	    extrdb_t_pin.createIndex(extrdb_c_pin,false);
	    String index = extrdb_t_pin.createIndex(true,extrdb_c_eid,ExtRDB.c_age);
	    extrdb_t_pin.setReplicaIdentity(index);
	}
	if (extrdb_t_article_xml.create(Logistics.extrdbCluster,renew)) {
	    String index = extrdb_t_article_xml.createIndex(extrdb_c_eid,true);
	    extrdb_t_article_xml.setReplicaIdentity(index);
	}
	// The unique eid index is set as replica identity before the lookup indexes are added.
	if (extrdb_t_article.create(Logistics.extrdbCluster,renew)) {
	    String index = extrdb_t_article.createIndex(extrdb_c_eid,true);
	    extrdb_t_article.setReplicaIdentity(index);
	    extrdb_t_article.createIndex(extrdb_c_year,false);
	    extrdb_t_article.createIndex(extrdb_c_fyear,false);
	    extrdb_t_article.createIndex(extrdb_c_issn,false);
	    extrdb_t_article.createIndex(extrdb_c_date,false);
	    extrdb_t_article.createIndex(extrdb_c_doi,false);
	    extrdb_t_article.createIndex(extrdb_c_pmid,false);
	    extrdb_t_article.createIndex(extrdb_c_crid,false);
	    extrdb_t_article.createIndex(extrdb_c_scopusid,false);
	    extrdb_t_article.createIndex(extrdb_c_tuir,false);
	}
	if (extrdb_t_article_author.create(Logistics.extrdbCluster,renew)) {
	    String index = extrdb_t_article_author.createIndex(true,extrdb_c_eid,ExtRDB.c_age);
	    extrdb_t_article_author.setReplicaIdentity(index);
	    extrdb_t_article_author.createIndex(extrdb_c_eid,false);
	    extrdb_t_article_author.createIndex(extrdb_c_year,false);
	    extrdb_t_article_author.createIndex(extrdb_c_fyear,false);
	    extrdb_t_article_author.createIndex(extrdb_c_date,false);
	    extrdb_t_article_author.createIndex(extrdb_c_au_eid,false);
	}
    }

    public static void extrdbFlush() {
	// Holds all eight tables; a table added above must also be listed here and in extrdbSweep.
	java.util.List<ExtRDB.ExtRDBTable> tables =
	    new ArrayList<>(Arrays.asList(
					  extrdb_t_erad,
					  extrdb_t_scopus,
					  extrdb_t_orcid,
					  extrdb_t_rmap,
					  extrdb_t_pin ,
					  extrdb_t_article_xml,
					  extrdb_t_article,
					  extrdb_t_article_author
					  ));
	// Tables are flushed concurrently in no fixed order, and forEach returns only after every
	// flush has finished.
	tables.parallelStream().forEach((ExtRDB.ExtRDBTable t)->t.flush());
    }

    public static void extrdbSweep(long before) {
	java.util.List<ExtRDB.ExtRDBTable> tables =
	    new ArrayList<>(Arrays.asList(
					  extrdb_t_erad,
					  extrdb_t_scopus,
					  extrdb_t_orcid,
					  extrdb_t_rmap,
					  extrdb_t_pin ,
					  extrdb_t_article_xml,
					  extrdb_t_article,
					  extrdb_t_article_author
					  ));
	// Sweeps the same eight tables concurrently with one cutoff, and returns after every sweep has
	// finished.
	tables.parallelStream().forEach((ExtRDB.ExtRDBTable t)->t.sweep(before));
    }

    
    ///////////////////////////////////////////////////////////////////////////
    // Search / Retrieve from EXT RDB Cluster
    //////////////////////////////////////////////////////////////////////////

    private static boolean checkHandleBy(Logistics.Id id,Logistics.IdHandler ... selectHdrs) {
	// Null entries are skipped. If no handler is given, or none claims the id, the result is
	// false.
	for (Logistics.IdHandler hdr : selectHdrs) {
	    if (hdr!=null) {
		if (hdr.isHandlerOf(id)) return true;
	    }
	}
	return false;
    }

    /**
     * Returns null when the EID has no edb_article row, the row is short, or the query throws.
     * Otherwise it returns the ids found, in column order. Example: with only the DOI handler
     * given, only the ids parsed from the doi column are kept.
     */
    public static Set<Logistics.Id> extrdbRetrieveIdsByEID(Logistics.Id eid,Logistics.IdHandler ... idhdrs) {
	try {
	    ExtRDB.ExtRDBColumn query_columns[] = {
		extrdb_c_eid,
		extrdb_c_doi,
		extrdb_c_pmid,
		extrdb_c_crid,
		extrdb_c_scopusid,
		extrdb_c_rmap_location,
		extrdb_c_tuir
	    };
	    // The filter uses the id's local id at position 1 as the EID key, so at most one row is
	    // expected.
	    java.util.List<String> list =
		Logistics.extrdbCluster.select1row(new PgRDB.Fields(query_columns)
						   ,new PgRDB.From(extrdb_t_article.getTable())
						   ,new PgRDB.Where(extrdb_c_eid.eq(eid.getLocalId(1)))
						   );
	    // A row with fewer fields than requested is treated as not found.
	    if (list==null || list.size()<query_columns.length) return null;
	    // LinkedHashSet drops duplicate ids and keeps the order of the columns.
	    Set<Logistics.Id> set = new LinkedHashSet<>();
	    for (int i=0; i<query_columns.length; i++) {
		// list.get(i) lines up with query_columns[i], because the Fields were built from the same
		// array.
		for (Logistics.Id id : query_columns[i].parseToLogisticsIds(list.get(i))) {
		    if (checkHandleBy(id,idhdrs)) set.add(id);
		}
	    }
	    return set;
	}
	catch (java.sql.SQLException ex) {
	    ExtRDB.printSQLError(System.err,"ExtRDBTables.extrdbRetrieveIdByEID.rdbSelect1Row",ex);
	    return null;
	}
    }

}
