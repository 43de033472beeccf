/*
 * Holds a Scopus author's article list, stored as a UTLF whose UReference objects point to article
 * eids, and mirrors it into one relational table of (auid, eid) rows. getArticleIds reads the ids
 * straight from the UTLF. extrdbUpdate rewrites every row for the author from the same references,
 * and extrdbRetrieveArticleIds reads them back from the table. A reference that throws
 * UTLFException is printed to System.err and skipped, and the rest are still processed.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * Scopusデータ・著者記事の取得
 */
public class AuthorArticle extends Logistics.UTLFHandler implements Serializable {

  /**
   * 著者ID操作
   */
  static public final Scopus.AuthorIdHandler<AuthorArticle> idHandler
          = new Scopus.AuthorIdHandler<>("AuthorArticle", "Action=search/List=article/author=$1", null, AuthorArticle::new);

  public AuthorArticle(UTLF u, PrintWriter err) {
    super(u, err);
  }

  /**
   * Returns an empty set when no UTLF is held; duplicate references collapse into one id. Unlike
   * extrdbUpdate, this path does not check Logistics.isValid.
   */
  public Set<Scopus.ScopusArticleId> getArticleIds() {
    Set<Scopus.ScopusArticleId> set = new HashSet<>();
    if (uh_utlf == null) {
      return set;
    }
    for (UReference r : uh_utlf.getObjectList(UReference.class)) {
      Scopus.ScopusArticleId id = null;
      try {
        id = Scopus.ScopusArticleId.create(Scopus.eidHandler.createId(r));
      } catch (UTLFException ex) {
        System.err.println(ex);
      }
      if (id != null) {
        set.add(id);
      }
    }
    return set;
  }

  // <editor-fold defaultstate="collapsed" desc="extrdb">
  /**
   * <pre>
   * 著者記事データベース
   *
   * auid  -(1:n)-, age
   *   eid (multiple items)
   * </pre>
   */
  public static ExtRDB.ExtRDBColumn extrdb_c_auid = new ExtRDB.ExtRDBColumn("auid", Scopus.auidHandler);
  public static ExtRDB.ExtRDBColumn extrdb_c_eid = new ExtRDB.ExtRDBColumn("eid", Scopus.eidHandler);
  public static ExtRDB.ExtRDBTable extrdb_t_article =
          new ExtRDB.ExtRDBTable("scopus_author_article", extrdb_c_auid.notNull(), extrdb_c_eid);

  /**
   * 著者記事データベース生成
   *
   * @param cluster ExtRDBクラスタ
   * @param renew true: 作成し直す; false: 作りかけ
   */
  public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
    // Only for a newly created table does a unique index on (auid, age) become the replica
    // identity, with separate non-unique indexes on auid and on eid.
    if (extrdb_t_article.create(cluster, renew)) {
      extrdb_t_article.setReplicaIdentity(extrdb_t_article.createIndex(true,
              extrdb_c_auid, ExtRDB.c_age));
      extrdb_t_article.createIndex(extrdb_c_auid, false);
      extrdb_t_article.createIndex(extrdb_c_eid, false);
    }
  }

  /**
   * Returns without writing on an invalid id, an unresolved handler or a missing UTLF; a
   * lastModified of 0 is replaced by the UTLF timestamp.
   */
  public static void extrdbUpdate(UTLFId utlfid, long lastModified) {
    Logistics.Id<AuthorArticle> id = idHandler.createId(utlfid);
    if (!Logistics.isValid(id)) {
      return;
    }
    //著者記事
    AuthorArticle authorArticle = idHandler.resolveAndCreateUTLFHandler(id, null);
    if (authorArticle == null)
      return;
    UTLF u = authorArticle.getUTLF();
    if (u == null) {
      return;
    }
    if (lastModified == 0) {
      lastModified = authorArticle.getUTLFTimestamp();
    }

    //scopusid auid
    Scopus.ScopusAuId auid = Scopus.ScopusAuId.create(id);
    //cvss
    ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
    ArrayList<PgRDB.Value> baseCvs = new ArrayList<>();
    baseCvs.add(extrdb_c_auid.createValue(auid));
    //重複する記事を削除する
    HashSet<Scopus.ScopusArticleId> s_eids = new HashSet<>();
    //記事IDすべて
    for (UReference ur : u.getObjectList(UReference.class)) {
      //記事ID
      Scopus.ScopusArticleId scopusid = null;
      // Invalid ids are skipped and unparsable references are printed. s_eids merges repeats, so
      // each distinct eid yields exactly one row.
      try {
        scopusid = Scopus.ScopusArticleId.create(Scopus.eidHandler.createId(ur));
        if (!Logistics.isValid(scopusid)) {
          continue;
        }
        s_eids.add(scopusid);
      } catch (UTLFException ex) {
        //不正なeid
        System.err.println(ex);
      }
    }
    for (Scopus.ScopusArticleId eid : s_eids) {
      // Each row gets its own copy of the base list, so adding the eid does not touch other rows.
      // For example, three distinct eids give three rows, each [auid, eid]. All existing rows for
      // the auid are then deleted and these are inserted.
      ArrayList<PgRDB.Value> cvs = new ArrayList<>(baseCvs);
      cvs.add(extrdb_c_eid.createValue(eid));
      cvss.add(cvs);
    }
    //削除・挿入
    extrdb_t_article.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_auid.eq(auid)), cvss);
  }

  /**
   * lastModified is not used here; every row for the author is removed.
   */
  public static void extrdbDelete(UTLFId utlfid, long lastModified) {
    Logistics.Id<AuthorArticle> id = idHandler.createId(utlfid);
    if (!Logistics.isValid(id)) {
      return;
    }
    //scopusid auid
    Scopus.ScopusAuId auid = Scopus.ScopusAuId.create(id);
    //記事集合から削除
    extrdb_t_article.delete(new PgRDB.Where(extrdb_c_auid.eq(auid)));
  }

  public static void extrdbFlush() {
    extrdb_t_article.flush();
  }

  public static void extrdbSweep(long before) {
    extrdb_t_article.sweep(before);
  }

  /**
   * auidに登録された記事IDを取り出す
   *
   * @param auid ScopusAuId
   * @return Set(ScopusArticleId)
   */
  public static Set<Scopus.ScopusArticleId> extrdbRetrieveArticleIds(Scopus.ScopusAuId auid) {
    // Returns an empty set when the query throws SQLException, whose stack trace is printed. Blank
    // ids are skipped, and duplicate ids merge in the set.
    Set<Scopus.ScopusArticleId> s_ids = new HashSet<>();
    try {
      //Authorに属する記事ID集合
      for (String id : Logistics.extrdbCluster.select1(new PgRDB.Fields(extrdb_c_eid),
              new PgRDB.From(extrdb_t_article.getTable()),
              new PgRDB.Where(extrdb_c_auid.eq(auid)),
              new PgRDB.OrderBy(ExtRDB.c_age))) {
        if (TextUtility.textIsValid(id)) {
          s_ids.add(new Scopus.ScopusArticleId(id));
        }
      }
    } catch (SQLException ex) {
      ex.printStackTrace(System.err);
    }
    return s_ids;
  }
  // </editor-fold>
}
