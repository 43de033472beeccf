/*
 * Wraps one ASJC subject record and reads its ID reference, name, code, abbreviation and the area
 * references kept under Area, resolving each area through the ASJCSubjectArea cache. The static
 * side loads the subject list document on first use and indexes every subject in it by code and by
 * abbreviation. It also mirrors a subject into two external tables: one row for the subject, and
 * one row per area that repeats the subject columns. Updates replace rows keyed by subject code,
 * and flush and sweep always act on both tables together.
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

public class ASJCSubject extends Logistics.UTLFHandler {	
	public static final Scopus.ASJCSubjectIdHandler idHandler;

	public static final UTLFId ID_SubjectList;
	public static final UPath Path_ID = new UPath("ID");
	public static final UPath Path_Name = new UPath("Name");
	public static final UPath Path_Code = new UPath("Code");
	public static final UPath Path_Abbrev = new UPath("Abbreviation");
	public static final UPath Path_Area = new UPath("Area");
	
	static {
		idHandler = new Scopus.ASJCSubjectIdHandler();
		ID_SubjectList = new UTLFId("List=Subject", "Scopus.com");
	}

	public ASJCSubject(UDict d, PrintWriter err) {
		super(d, err);
	}

	public ASJCSubject(UTLF u, PrintWriter err) {
		super(u, err);
	}

	/**
	 * Returns null when there is no ID reference, or when converting it to an id fails; the
	 * failure is printed to standard error.
	 */
	public Scopus.ASJCSubjectId getId() {
		UReference uo = uh_dict.getNodeObject(UReference.class, Path_ID);
		try {
			return uo != null ? new Scopus.ASJCSubjectId(uo.toUTLFId()) : null;
		}catch(UTLFException ex){
			System.err.println(ex);
			return null;
		}
	}
	
	public String getAbbreviation(String dv) { return uh_dict.getText(Path_Abbrev, dv); }
	public String getName(String dv) { return uh_dict.getText(Path_Name, dv); }
	public String getCode(String dv) { return uh_dict.getText(Path_Code, dv); }
	
	/**
	 * A missing Area dictionary yields an empty list, and keys are read in sorted order. Entries
	 * that are not references are skipped, and conversion failures are logged and skipped, so the
	 * list can be shorter than the dictionary.
	 */
	public List<Scopus.ASJCSubjectAreaId> getAreaIds(){
		List<Scopus.ASJCSubjectAreaId> list = new ArrayList<>();
		UDict areaDict = uh_dict.getDict(Path_Area, new UDict());
		for(String code: areaDict.getSortedKeyList()){
			try {
				UReference ur = areaDict.getObject(UReference.class, code);
				if(ur == null) continue;
				list.add(Scopus.ASJCSubjectAreaId.create(ASJCSubjectArea.idHandler.createId(ur)));
			}catch(UTLFException ex){
				System.err.println(ex);
			}
		}
		return list;
	}
	
	/**
	 * Areas whose id does not resolve come back as null from retrieve and are left out of the
	 * list.
	 */
	public List<ASJCSubjectArea> getAreas(){
		ArrayList<ASJCSubjectArea> list = new ArrayList<>();
		for(Scopus.ASJCSubjectAreaId areaId: getAreaIds()){
			ASJCSubjectArea area = ASJCSubjectArea.retrieve(areaId);
			if(area != null) list.add(area);
		}
		return list;
	}
	
	// statics
	private static Map<String,ASJCSubject> m_code2subject = new TreeMap<>();
	/**
	 * Both maps are filled in the same loop. Because they are TreeMaps, a later subject with the
	 * same code or abbreviation replaces the earlier one, and iteration is in key order.
	 */
	private static Map<String,ASJCSubject> m_abbr2subject = new TreeMap<>();
	/**
	 * The null check runs inside the lock, so the list is resolved and indexed once per successful
	 * load. If resolve throws, u_subjectList stays null and the next caller tries again.
	 */
	private static void initializeSubjectList() {
		synchronized (ID_SubjectList){
			try {
				if(u_subjectList == null) {
					u_subjectList = Logistics.utlfResolver.resolve(ID_SubjectList);
					UDict dict = u_subjectList.getContentDict();
					for(String code: dict.getSortedKeyList()){
						UDict sdict = dict.getDict(code);
						if(sdict == null) continue;
						ASJCSubject subject = new ASJCSubject(sdict, null);
						m_code2subject.put(subject.getCode(""), subject);
						m_abbr2subject.put(subject.getAbbreviation(""), subject);
					}
				}
			}catch(UTLFException|IOException ex){
				System.err.println("ASJCSubject: " + ex);
			}
		}
	}
	private static UTLF u_subjectList = null;
	
	public static List<ASJCSubject> getList(){ 
		initializeSubjectList();
		// Returns a copy, ordered by code, so callers cannot change the shared index.
		return new ArrayList<>(m_code2subject.values());
	}
	public static ASJCSubject getByCode(String code) { 
		initializeSubjectList();
		return m_code2subject.get(code); 
	}
	public static ASJCSubject getByAbbreviation(String abbr) { 
		initializeSubjectList();
		return m_abbr2subject.get(abbr); 
	}
	
	public static PgRDB.Column extrdb_c_subject = new PgRDB.Column("subject");
	public static PgRDB.Column extrdb_c_abbrev = new PgRDB.Column("abbrev");
	public static PgRDB.Column extrdb_c_subject_name = new PgRDB.Column("subject_name");
	/**
	 * One row per subject code, which must not be null.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_subject = new ExtRDB.ExtRDBTable("scopus_subject", extrdb_c_subject.notNull(), extrdb_c_abbrev, extrdb_c_subject_name);
	
	public static PgRDB.Column extrdb_c_area_code = new PgRDB.Column("area");
	public static PgRDB.Column extrdb_c_area_name = new PgRDB.Column("area_name");
	/**
	 * The area table repeats the subject columns on every row, so a subject with three areas fills
	 * three rows that share subject, abbrev and subject_name.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_area = new ExtRDB.ExtRDBTable("scopus_area", extrdb_c_subject.notNull(), extrdb_c_abbrev, extrdb_c_subject_name, extrdb_c_area_code, extrdb_c_area_name);
	
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew){
		if(extrdb_t_subject.create(cluster, renew)){
			// Indexes are added only when create returns true. The unique subject index becomes
			// the replica identity.
			extrdb_t_subject.setReplicaIdentity(extrdb_t_subject.createIndex(extrdb_c_subject, true));
		}
		if(extrdb_t_area.create(cluster, renew)){
			extrdb_t_area.createIndex(extrdb_c_subject, false);
			// The area code index is not unique, so one area code may occupy rows for several
			// subjects.
			extrdb_t_area.createIndex(extrdb_c_area_code, false);
			// The replica identity is a unique index on subject together with the shared age
			// column.
			extrdb_t_area.setReplicaIdentity(extrdb_t_area.createIndex(true, extrdb_c_subject, ExtRDB.c_age));
		}
	}
	
	/**
	 * Returns without writing when the id is invalid, fails to resolve, or the subject has no
	 * usable code.
	 */
	public static void extrdbUpdate(UTLFId utlfid, long lastModified){
		Scopus.ASJCSubjectId id = new Scopus.ASJCSubjectId(utlfid);
		if(!Logistics.isValid(id)) return;
		ASJCSubject subject = id.resolveAndCreateUTLFHandler(null);
		if(subject == null) return;
		// A lastModified of zero means the time is taken from the subject document's own
		// timestamp.
		if(lastModified == 0) lastModified = subject.getUTLFTimestamp();
		
		String code = subject.getCode("");
		if(!TextUtility.textIsValid(code)) return;
		
		ArrayList<PgRDB.Value> cvs = new ArrayList<>();
		{
			cvs.add(extrdb_c_subject.createValue(code));
			String abbrev = subject.getAbbreviation("");
			if(TextUtility.textIsValid(abbrev)) cvs.add(extrdb_c_abbrev.createValue(abbrev));
			String name = subject.getName("");
			if(TextUtility.textIsValid(name)) cvs.add(extrdb_c_subject_name.createValue(name));
		}
		
		// Replaces any existing row for this code with the values just collected.
		extrdb_t_subject.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_subject.eq(code)), cvs);
		
		ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
		for(ASJCSubjectArea area: subject.getAreas()){
			// Each area row starts from a copy of the subject values, so adding area columns never
			// changes cvs or another area's row. For example, two areas with codes 10 and 11 give
			// two rows, each holding the subject columns plus one area code. Areas without a code
			// are skipped.
			ArrayList<PgRDB.Value> cvs0 = new ArrayList<>(cvs);
			String area_code = area.getCode("");
			if(!TextUtility.textIsValid(area_code)) continue;
			cvs0.add(extrdb_c_area_code.createValue(area_code));
			String area_name = area.getName("");
			if(TextUtility.textIsValid(area_name)) cvs0.add(extrdb_c_area_name.createValue(area_name));
			cvss.add(cvs0);
		}
		
		// All area rows for this subject are deleted by subject code and replaced together with
		// the rows built above.
		extrdb_t_area.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_subject.eq(code)), cvss);
	}
	
	public static void extrdbFlush(){
		extrdb_t_subject.flush();
		extrdb_t_area.flush();
	}
	
	/**
	 * Passes the same cutoff to both tables.
	 */
	public static void extrdbSweep(long before){
		extrdb_t_subject.sweep(before);
		extrdb_t_area.sweep(before);
	}
}
