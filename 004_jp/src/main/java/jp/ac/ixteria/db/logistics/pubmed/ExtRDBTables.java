/*
 * Mirrors article XML records into one external relational table keyed by pmid. createExtRDBTables
 * sets up the table, its unique pmid index and its replica identity. extdbUpdate resolves a
 * record's UTLF id, reads its text and replaces the row for that pmid, and extdbDelete removes
 * that row. extrdbFlush and extrdbSweep pass straight through to the table, with sweep taking a
 * cutoff timestamp.
 */
package jp.ac.ixteria.db.logistics.pubmed;

import java.util.ArrayList;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.utlf.UTLFId;

public class ExtRDBTables
{
  public static ExtRDB.ExtRDBColumn extrdb_c_pmid =
    new ExtRDB.ExtRDBColumn("pmid", PubMed.pmidHandler);
  public static PgRDB.Column extrdb_c_content =
    new PgRDB.Column("content");
  public static ExtRDB.ExtRDBTable extrdb_t_xml =
    new ExtRDB.ExtRDBTable(
      "pubmed_article_xml",
      extrdb_c_pmid.notNull(),
      extrdb_c_content);

  public static void createExtRDBTables(boolean renew)
  {
    // The index and replica identity are set up only when create reports true.
    if( extrdb_t_xml.create(Logistics.extrdbCluster, renew) ){
      String extrdb_i_pmid =
        extrdb_t_xml.createIndex(extrdb_c_pmid, true);
      extrdb_t_xml.setReplicaIdentity(extrdb_i_pmid);
    }
  }

  public static void extdbUpdate(
    UTLFId utlfid, long lastModified)
  {
    Logistics.Id<Logistics.DefaultUTLFHandler> id =
      PubMed.idHandler_API_PMID_XML.createId(utlfid);
    if( !Logistics.isValid(id) ){
      System.err.println(
        "pubmed.ExtRDBTables.extrdbUpdate: invalid id: " + id + " : "
        + utlfid);
      return;
    }
    Logistics.UTLFHandler uh = id.resolveAndCreateUTLFHandler(null);
    if( uh == null ){
      System.err.println(
        "pubmed.ExtRDBTables.extrdbUpdate: resolve failed: " + id + " : "
        + utlfid);
      return;
    }

    // Zero is treated as "no timestamp given" and is replaced by the resolved record's own UTLF
    // timestamp.
    if( lastModified == 0 ) lastModified = uh.getUTLFTimestamp();

    // Local id part 1 carries the PMID; extdbDelete reads the same part to build its key.
    PubMed.PMID pmid = new PubMed.PMID(id.getLocalId(1));
    ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
    cvs.add(extrdb_c_pmid.createValue(pmid));
    String content = uh.getUTLFDataAsString(IOUtility.CS_UTF8);
    // Content that fails textIsValid is left out, so for that record only the pmid column is
    // written.
    if( TextUtility.textIsValid(content) )
      cvs.add(extrdb_c_content.createValue(content));

    // Any row matching the pmid is deleted before the new values are inserted with lastModified,
    // so each pmid has at most one current row.
    extrdb_t_xml.deleteAndInsert(
      lastModified,
      new PgRDB.Where(extrdb_c_pmid.eq(pmid)),
      cvs);
  }

  public static void extdbDelete(UTLFId utlfid, long lastModified)
  {
    Logistics.Id<Logistics.DefaultUTLFHandler> id =
      PubMed.idHandler_API_PMID_XML.createId(utlfid);
    // Unlike extdbUpdate, an invalid id here returns without any message.
    if( !Logistics.isValid(id) ) return;
    PubMed.PMID pmid = new PubMed.PMID(id.getLocalId(1));
    extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_pmid.eq(pmid)));
  }

  public static void extrdbFlush()
    { extrdb_t_xml.flush(); }

  public static void extrdbSweep(long before)
    { extrdb_t_xml.sweep(before); }

}
