/*
 * Keeps one table, cinii_article_xml in the external RDB cluster, that stores CiNii article XML
 * text keyed by CRID. createExtRDBTables builds the table and its unique CRID index. extdbUpdate
 * resolves a UTLF id to its data and replaces the row for that CRID, stamped with a modification
 * time. extdbDelete removes that CRID's rows. Flush and sweep are passed straight to the table.
 */
package jp.ac.ixteria.db.logistics.cinii;

import java.util.ArrayList;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFId;

public class ExtRDBTables {

    ///////////////////////////////////////////////////////////////////////////
    // Handle Operations for E/R Tables (EXT RDB Cluster)
    //////////////////////////////////////////////////////////////////////////
    public static ExtRDB.ExtRDBColumn extrdb_c_crid = new ExtRDB.ExtRDBColumn("crid",CiNii.cridHandler);

    public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
    /**
     * The crid column is the only one declared notNull; content may be left out of a row.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable("cinii_article_xml",extrdb_c_crid.notNull(),extrdb_c_content);

    public static void createExtRDBTables(boolean renew) {
	if (extrdb_t_xml.create(Logistics.extrdbCluster,renew)) {
	    // The index is built only when create reports the table was made, and the unique crid
	    // index doubles as the replica identity.
	    String index = extrdb_t_xml.createIndex(extrdb_c_crid,true);
	    extrdb_t_xml.setReplicaIdentity(index);
	}
    }

    public static void extdbUpdate(UTLFId utlfid,long lastModified) {
	Logistics.Id<Logistics.DefaultUTLFHandler> id = CiNii.idHandler_API_CRID_RDFXML.createId(utlfid);
	if (!Logistics.isValid(id)) {
	    System.err.println("cinii.ExtRDBTables.extrdbUpdate: invalid id: "+id+" : "+utlfid);
	    return;
	}
	Logistics.UTLFHandler uh = id.resolveAndCreateUTLFHandler(null);
	if (uh==null) {
	    System.err.println("cinii.ExtRDBTables.extrdbUpdate: resolve failed: "+id+" : "+utlfid);
	    return;
	}
	// A zero lastModified means the caller has no time, so the resolved UTLF timestamp is used.
	if (lastModified==0L) lastModified = uh.getUTLFTimestamp();
	CiNii.CRID crid = new CiNii.CRID(id.getLocalId(1));

	ArrayList<PgRDB.Value> cvs = new ArrayList<>();
	cvs.add(extrdb_c_crid.createValue(crid));
	String content = uh.getUTLFDataAsString(IOUtility.CS_UTF8);
	// Content that fails the text check is left out, so the row carries only its CRID.
	if (TextUtility.textIsValid(content)) {
	    cvs.add(extrdb_c_content.createValue(content));
	}

	// Rows matching this CRID are deleted before the insert, so repeated updates leave one current
	// row.
	extrdb_t_xml.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_crid.eq(crid)),cvs);
    }

    public static void extdbDelete(UTLFId utlfid,long lastModified) {
	Logistics.Id<Logistics.DefaultUTLFHandler> id =
	    CiNii.idHandler_API_CRID_RDFXML
	    .createId(utlfid);
	// Unlike the update path, an invalid id is dropped without logging.
	if (!Logistics.isValid(id)) return;
	CiNii.CRID crid = new CiNii.CRID(id.getLocalId(1));
	extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_crid.eq(crid)));
    }

    public static void extrdbFlush() {
	extrdb_t_xml.flush();
    }

    public static void extrdbSweep(long before) {
	extrdb_t_xml.sweep(before);
    }


}
