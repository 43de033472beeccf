/*
 * Represents a Scopus subject entry: its code, abbreviation, name and references to its areas,
 * read from a UTLF dictionary. A process-wide catalogue of subjects is loaded lazily from the
 * subject list UTLF and indexed both by code and by abbreviation. Every static lookup first calls
 * initializeSubjectList, which resolves the list once under a lock and fills both maps.
 * extrdbUpdate writes one row for the subject into scopus_subject. It also writes one row per area
 * into scopus_area, each row repeating the subject columns, and both writes use the subject code
 * as their condition.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * SCOPUSの論文分野。
 */
public class Subject extends Logistics.UTLFHandler {
    public static final Scopus.SubjectIdHandler idHandler = new Scopus.SubjectIdHandler();
    public static final UTLFId ID_SubjectList = new UTLFId("List=Subject", "Scopus.com");

    public static final UPath Path_ID = new UPath("ID");
    public static final UPath Path_Name = new UPath("Name");
    public static final UPath Path_Code = new UPath("Code");
    public static final UPath Path_Abbrev = new UPath("Abbreviation");
    public static final UPath Path_Area = new UPath("Area");

    /**
     * UDict、ないしUTLFから構築する
     */
    public Subject(UDict d, PrintWriter err) { super(d,err); }
    public Subject(UTLF u, PrintWriter err) { super(u,err); }
    
    /**
     * IdHandlerにより取得
     * @return ID。無ければnull。
     */
    public Logistics.Id<Subject> getId() { 
        // uh_dict is the inherited dictionary. A missing ID reference gives null, and a
        // UTLFException is printed and also gives null.
        UReference uo = uh_dict.getNodeObject(UReference.class, Path_ID);
        try {
            return uo != null ? idHandler.createId(uo) : null;
        } catch(UTLFException ex) { System.err.println(ex); return null; }
    }
    
    /**
     * 簡略記述を返す
     * @param dv 引数省略時のデフォルト値
     * @return 簡略記述
     */
    public String getAbbreviation(String dv) { return uh_dict.getText(Path_Abbrev,dv); }
    /**
     * 平文記述を返す
     * @param dv 引数省略時のデフォルト値
     * @return 記述
     */
    public String getName(String dv) { return uh_dict.getText(Path_Name,dv); }
    /**
     * コードを返す
     * @param dv 引数省略時のデフォルト値
     * @return 記述
     */
    public String getCode(String dv) { return uh_dict.getText(Path_Code,dv); }

    /**
     * 分野コード群を取得する。
     * @return コード順。ただし未登録の場合は空リスト。参照が無いものは除く。
     */
    public List<Logistics.Id<SubjectArea>> getAreaIds() {
        List<Logistics.Id<SubjectArea>> list = new ArrayList<>();
        // A missing Area entry defaults to an empty dictionary, which yields an empty list.
        UDict areaDict = uh_dict.getDict(Path_Area, new UDict());
        // Keys are walked in sorted order, so ids come back in code order. Entries that are not
        // references are skipped, and a failed conversion is printed and skips only that entry.
        for(String code : areaDict.getSortedKeyList()) {
            try {
                UReference ur = areaDict.getObject(UReference.class,code);
                if(ur == null) continue;
                list.add(SubjectArea.idHandler.createId(ur));
            } catch(UTLFException ex) { System.err.println(ex); }
        }
        return list;
    }
    
    /**
     * 子分野リストを獲得する。
     * @return 子分野リスト。無い場合は空リスト。
     */
    public List<SubjectArea> getAreas() {
        ArrayList<SubjectArea> list = new ArrayList<>();
        for(Logistics.Id<SubjectArea> areaId : getAreaIds()) {
            // Ids that retrieve cannot resolve are dropped, so this list can be shorter than
            // getAreaIds.
            SubjectArea area =  SubjectArea.retrieve(areaId);
            if(area != null) list.add(area);
        }
        return list;
    }
    
    /**
     * コード・簡略名から分野への表と分野リストUTLF
     */
    private static Map<String,Subject> m_code2subject = new TreeMap<>();
    /**
     * Both maps are TreeMaps, so getList returns subjects sorted by code. A later entry with the
     * same code or abbreviation replaces the earlier one.
     */
    private static Map<String,Subject> m_abbr2subject = new TreeMap<>();
    private static UTLF u_subjectList;
    /**
     * The lock is the static list id, and a non-null u_subjectList marks loading as done. If
     * resolve throws, the field stays null and the next call tries again.
     */
    private static void initializeSubjectList() {
        synchronized(ID_SubjectList) {
            try {
                if(u_subjectList == null) {
                    u_subjectList = Logistics.utlfResolver.resolve(ID_SubjectList);
                    UDict dict = u_subjectList.getContentDict();
                    for(String code : dict.getSortedKeyList()) {
                        UDict sdict = dict.getDict(code);
                        if(sdict == null) continue;
                        Subject subject = new Subject(sdict,null);
                        // A subject without a code is stored under the empty-string key, because
                        // getCode defaults to "".
                        m_code2subject.put(subject.getCode(""), subject);
                        m_abbr2subject.put(subject.getAbbreviation(""), subject);
                    }
                }
            } catch(UTLFException | IOException ex) { System.err.println("Subject: " + ex); }
        }
    }
    /**
     * 静的なSubjectリストを取得する。
     * @return 無い場合は空リスト。
     */
    public static List<Subject> getList() {
        initializeSubjectList();
        // A copy is returned so callers cannot alter the catalogue; it is empty if loading failed.
        return new ArrayList<>(m_code2subject.values());
    }
    /**
     * コードから静的Subjectを取得する。
     * @param code コード
     * @return 対応Subject。無い場合はnull。
     */
    public static Subject getByCode(String code) {
        initializeSubjectList();
        // Gives null for an unknown code.
        return m_code2subject.get(code);
    }

    /**
     * 簡略名から静的Subjectを取得する。
     * @param abbr 簡略名
     * @return 対応Subject。無い場合はnull。
     */
    public static Subject getByAbbreviation(String abbr) {
        initializeSubjectList();
        // Gives null for an unknown abbreviation.
        return m_abbr2subject.get(abbr);
    }
    
    /**
     * 外部RDBテーブル記述。
     */
    public static PgRDB.Column extrdb_c_subject = new PgRDB.Column("subject");
    public static PgRDB.Column extrdb_c_abbrev = new PgRDB.Column("abbrev");
    public static PgRDB.Column extrdb_c_subject_name = new PgRDB.Column("subject_name");
    public static ExtRDB.ExtRDBTable extrdb_t_subject = new ExtRDB.ExtRDBTable("scopus_subject",
            extrdb_c_subject.notNull(), extrdb_c_abbrev, extrdb_c_subject_name);

    public static PgRDB.Column extrdb_c_area_code = new PgRDB.Column("area");
    public static PgRDB.Column extrdb_c_area_name = new PgRDB.Column("area_name");
    /**
     * Area rows repeat the subject code, abbreviation and name alongside each area code and name.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_area = new ExtRDB.ExtRDBTable("scopus_area",
            extrdb_c_subject.notNull(), extrdb_c_abbrev, extrdb_c_subject_name, extrdb_c_area_code, extrdb_c_area_name);
    
    
    /**
     * 定義されているテーブルを作成する。
     * @param cluster 対象外部RDBクラスタ
     * @param renew trueで既存テーブルを削除してから再作成する。falseなら存在しない場合のみ作成。
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
        if(extrdb_t_subject.create(cluster, renew)) {
            // The index on the subject code is made the replica identity.
            extrdb_t_subject.setReplicaIdentity(extrdb_t_subject.createIndex(extrdb_c_subject, true));
        }
        if(extrdb_t_area.create(cluster, renew)) {
            // Area rows are indexed by subject and by area code. A composite subject-plus-age
            // index becomes the replica identity.
            extrdb_t_area.createIndex(extrdb_c_subject, false);
            extrdb_t_area.createIndex(extrdb_c_area_code, true);
            extrdb_t_area.setReplicaIdentity(extrdb_t_area.createIndex(true, extrdb_c_subject, ExtRDB.c_age));
        }
    }

    /**
     * 外部RDBテーブルを指定Idの内容で更新する
     * @param utlfid ID。
     * @param lastModified 指定があれば最終更新時Timestampとして吹き込む。
     */
    public static void extrdbUpdate(UTLFId utlfid, long lastModified) {
        // An invalid id or a subject that does not resolve ends the update with no table change.
        Logistics.Id<Subject> id = idHandler.createId(utlfid);
        if(!Logistics.isValid(id)) return;
        
        Subject subject = idHandler.resolveAndCreateUTLFHandler(id,null);
        if(subject == null) return;
        
        // Zero means no timestamp was given, so the record's own timestamp is used.
        if(lastModified == 0) lastModified = subject.getUTLFTimestamp();
        
         String code = subject.getCode("");
        // A blank code writes nothing to either table.
        if(!TextUtility.textIsValid(code)) return;
        ArrayList<PgRDB.Value> cvs = new ArrayList<>();
        cvs.add(extrdb_c_subject.createValue(code));
        String abbrev = subject.getAbbreviation("");
        if(TextUtility.textIsValid(abbrev)) cvs.add(extrdb_c_abbrev.createValue(abbrev));
        String name = subject.getName("");
        if(TextUtility.textIsValid(name)) cvs.add(extrdb_c_subject_name.createValue(name));

        // The single subject row is written with the condition on this code.
        extrdb_t_subject.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_subject.eq(code)), cvs);
        
        ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
        for(SubjectArea area : subject.getAreas()) {
            // Each area row starts from a copy of the subject row. A subject with two coded areas
            // gives two rows, each beginning with the subject's columns. Areas without a valid
            // code are skipped.
            ArrayList<PgRDB.Value> cvs0 = new ArrayList<>(cvs);
            String area_code = area.getCode("");
            if(!TextUtility.textIsValid(area_code)) continue;
            cvs0.add(extrdb_c_area_code.createValue(area_code));
            String area_name = area.getName("");
            if(TextUtility.textIsValid(area_name)) cvs0.add(extrdb_c_area_name.createValue(area_name));
            cvss.add(cvs0);
        }
        // All area rows go in one call with the subject-code condition, so the area rows of one
        // subject are written together.
        extrdb_t_area.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_subject.eq(code)), cvss);
    }
}
