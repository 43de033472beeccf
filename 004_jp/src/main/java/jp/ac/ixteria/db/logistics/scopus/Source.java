/*
 * Wraps a Scopus journal record held as a UTLF dictionary and mirrors it into an external
 * relational table. The instance methods read from that dictionary: whether any NatureIndexed flag
 * is true, and the highest CiteScore subject percentile for a year. extrdbUpdate resolves a record
 * from its id and builds one row per distinct ISSN or eISSN reference. Each row carries the source
 * id and the first valid title. It then passes all rows to the table together with a condition on
 * the source id.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.issn.ID;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * SCOPUS のジャーナル情報。
 */
public class Source extends Logistics.UTLFHandler {
    public static final Scopus.SourceIdHandler idHandler = new Scopus.SourceIdHandler();
    public static final UPath Path_NatureIndexed = new UPath("NatureIndexed");
    public static final UTLFId ID_SourceList = new UTLFId("List=Source", "Scopus.com");
    
    public Source(UTLF u, PrintWriter err) { super(u, err); }
    public Source(UDict d, PrintWriter err) { super(d,err); }
    
    /**
     * NatureIndexedの記述が真であるかどうか。
     * @return いずれかがtrueならtrue。
     */
    public boolean isNatureIndexed() {
        // Every UBoolean under NatureIndexed is checked and one true value is enough, so an empty
        // list or all-false values give false.
        for(UBoolean b : getDict().getNodeObjectList(UBoolean.class,Path_NatureIndexed)) {
            if(b.isTrue()) return true;
        }
        return false;
    }
    
    /**
     * この文献の最大特定年年次パーセンタイルを取得する。
     * @param year 特定年
     * @param log 指定がある場合は最大パーセンタイルの分野コードを出力
     * @return あれば最大のパーセンタイル値、無ければ-1。
     */
    public double getMaximumPercentile(int year, StringBuilder log) {
        // A missing Percentile also reads as -1.0, and the strict comparison means it never
        // replaces pmax. Ties keep the first rank: percentiles 80, 95, 95 give 95, with the code
        // taken from the first 95 entry.
        double pmax = -1;
        try {
            // For year 2020 the ranks are read from the path "2020", "CiteScore", "SubjectRank".
            for(UDict sr : getDict().getObjectList(UDict.class, new UPath(year+ "","CiteScore","SubjectRank"))) {
                double pp = sr.getReal(new UPath("Percentile"),-1.0);
                if(pmax < pp) {
                    pmax = pp;
                    if(log != null) {
                        // The builder is cleared at each new maximum so it ends holding only the
                        // winning entry, such as "2020 (unknown)" when Code is absent.
                        log.setLength(0);
                        log.append(year + " (" + sr.getText(new UPath("Code"),"unknown") + ")");
                    }
                }
            }
        } catch(UTLFException ex) { System.err.println(ex); }
    // After a UTLFException the maximum found before the failure is returned.
    return pmax;
    }
    
    /**
     * 外部RDBテーブル記述。
     */
    public static PgRDB.Column extrdb_c_id = new PgRDB.Column("sourceid");
    public static PgRDB.Column extrdb_c_title = new PgRDB.Column("title");
    public static PgRDB.Column extrdb_c_issn = new PgRDB.Column("issn");
    public static ExtRDB.ExtRDBTable extrdb_t_source = new ExtRDB.ExtRDBTable("scopus_source",
            extrdb_c_id.notNull(), extrdb_c_title, extrdb_c_issn);

    /**
     * 定義されているテーブルを作成する。
     * @param cluster 対象外部RDBクラスタ
     * @param renew trueで既存テーブルを削除してから再作成する。falseなら存在しない場合のみ作成。
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
        // Indexes are built only when create reports true.
        if(extrdb_t_source.create(cluster, renew)) {
            // A composite index on sourceid and the shared age column becomes the replica
            // identity. Single-column indexes on sourceid and issn follow.
            extrdb_t_source.setReplicaIdentity(extrdb_t_source.createIndex(true, extrdb_c_id, ExtRDB.c_age));
            extrdb_t_source.createIndex(extrdb_c_id, false);
            extrdb_t_source.createIndex(extrdb_c_issn, false);
        }
    }

    /**
     * 外部RDBテーブルを指定Idの内容で更新する
     * @param utlfid ID。
     * @param lastModified 指定があれば最終更新時Timestampとして吹き込む。
     */
    public static void extrdbUpdate(UTLFId utlfid, long lastModified) {
        // An invalid id, a handler that does not resolve, or a missing UTLF ends the update
        // without touching the table.
        Logistics.Id<Source> id = idHandler.createId(utlfid);
        if(!Logistics.isValid(id)) return;
        
        Source source = idHandler.resolveAndCreateUTLFHandler(id,null);
        if(source == null) return;
        
        // Zero means no timestamp was supplied, so the record's own UTLF timestamp is used.
        if(lastModified == 0) lastModified = source.getUTLFTimestamp();
        
        UTLF utlf = source.getUTLF();
        if(utlf == null) return;
        
        try {
            // The local id part at position 1 is the sourceid key; if it is blank, nothing is
            // written.
            String srcId = id.getLocalId(1);
            if(!TextUtility.textIsValid(srcId)) return;

            ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
            // cvs0 is the base row shared by every ISSN row.
            ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
            cvs0.add(extrdb_c_id.createValue(srcId));
            String title = null;
            // Only the first Title with valid text is kept.
            for(UString us : utlf.getObjectList(UString.class, new UPath("Title"))) {  
                String t = us.getText();
                if(TextUtility.textIsValid(t)) { title = t; break; }
            }
            if(TextUtility.textIsValid(title)) cvs0.add(extrdb_c_title.createValue(title));
            // The set collapses ISSN and eISSN references whose ids compare equal, so they produce
            // a single row.
            HashSet<Logistics.Id> s_issnIds = new HashSet<>();
            for(UPath path : new UPath[]{new UPath("ISSN"),new UPath("eISSN")}) { 
                for(UReference ur : utlf.getObjectList(UReference.class, path)) {
                    Logistics.Id issn = ID.idHandler.createId(ur);
                    if(!Logistics.isValid(issn)) continue;
                    s_issnIds.add(issn);
                }
            }
            for(Logistics.Id issn : s_issnIds) {
                // Each row starts from a fresh copy of the base row so issn values do not pile up
                // across rows. One print and one electronic ISSN give two rows with the same
                // sourceid and title.
                ArrayList<PgRDB.Value> cvs = new ArrayList<>(cvs0);
                cvs.add(extrdb_c_issn.createValue(issn.getLocalId(1)));
                cvss.add(cvs);
            }
            // All rows go in one call, together with the condition selecting this source id.
            extrdb_t_source.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_id.eq(srcId)), cvss);
        } catch(UTLFException ex) { System.err.println(ex); }
    }
}
