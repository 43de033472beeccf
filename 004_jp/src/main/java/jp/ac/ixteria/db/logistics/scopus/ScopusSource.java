/*
 * Reads a Scopus source record from its UTLF dictionary and mirrors it into the relational table
 * scopus_source. The instance methods read Nature-index flags and per-year metrics from the
 * dictionary. The static methods drive the table: extrdbCreateTable sets up the table and its
 * indexes, extrdbUpdate replaces the rows for one source, and extrdbFlush and extrdbSweep pass
 * straight on to the table.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;

public class ScopusSource extends Logistics.UTLFHandler {
	public static final Scopus.ScopusSourceIdHandler idHandler=new Scopus.ScopusSourceIdHandler();

	public static final UPath
		Path_NatureIndexed2018=new UPath("NatureIndexed","2018"),
		Path_NatureIndexed2023=new UPath("NatureIndexed","2023");
	public static final UTLFId ID_SourceList=new UTLFId("List=Source","Scopus.com");

	public ScopusSource(UTLF u,PrintWriter err) {
		super(u,err);
	}
	public ScopusSource(UDict d,PrintWriter err) {
		super(d,err);
	}

	/**
	 * Returns true if any boolean at this path is true. A missing entry gives false.
	 */
	public boolean isNatureIndexed2018() {
		for(UBoolean b : getDict().getNodeObjectList(UBoolean.class, Path_NatureIndexed2018)) {
			if(b.isTrue()) return true;
		}
		return false;
	}
	public boolean isNatureIndexed2023() {
		for(UBoolean b : getDict().getNodeObjectList(UBoolean.class, Path_NatureIndexed2023)) {
			if(b.isTrue()) return true;
		}
		return false;
	}

	/**
	 * Scans each SubjectRank under year/CiteScore and keeps the largest Percentile, counting a
	 * missing one as -1.0. log is rewritten on each new maximum, so it names the best subject. For
	 * example, for 2023 with ranks 85.0 (code 1000) and 92.5 (code 2000), it returns 92.5 and log
	 * holds "2023 (2000)". The strict < means ties keep the first rank. It returns -1.0 when there
	 * is nothing to scan.
	 */
	public double getMaximumPercentile(int year,StringBuilder log) {
		double pmax=-1.0;
		try {
			for(UDict sr : getDict().getObjectList(UDict.class, new UPath(""+year,"CiteScore","SubjectRank"))) {
				double pp=sr.getReal(new UPath("Percentile"),-1.0);
				if(pmax<pp) {
					pmax=pp;
					if(log!=null) {
						log.setLength(0);
						log.append(year+" ("+sr.getText(new UPath("Code"),"unknown")+")");
					}
				}
			}
		} catch(UTLFException ex) {
			System.err.println(ex);
		}
		return pmax;
	}
	/**
	 * Returns the value at year/SNIP, or -1.0 when it is absent or the lookup throws. log is not
	 * written.
	 */
	public double getSNIP(int year,StringBuilder log) {
		try {
			return getDict().getReal(new UPath(""+year,"SNIP"),-1.0);
		} catch(UTLFException ex) {
			System.err.println(ex);
			return -1.0;
		}
	}

	public static ExtRDB.ExtRDBColumn extrdb_c_id=new ExtRDB.ExtRDBColumn("sourceid",idHandler);
	public static PgRDB.Column extrdb_c_title=new PgRDB.Column("title");
	public static ExtRDB.ExtRDBColumn extrdb_c_issn=new ExtRDB.ExtRDBColumn("issn",ISSN.issnHandler);
	public static ExtRDB.ExtRDBTable extrdb_t_source=new ExtRDB.ExtRDBTable(
			"scopus_source",
			extrdb_c_id.notNull(),
			extrdb_c_title,
			extrdb_c_issn);
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster,boolean renew) {
		// Indexes are built only when create reports true. The index over the id and age columns
		// becomes the replica identity.
		if(extrdb_t_source.create(cluster,renew)) {
			extrdb_t_source.setReplicaIdentity(extrdb_t_source.createIndex(true, extrdb_c_id,ExtRDB.c_age));
			extrdb_t_source.createIndex(extrdb_c_id,false);
			extrdb_t_source.createIndex(extrdb_c_issn,false);
		}
	}
	public static void extrdbUpdate(UTLFId utlfid,long lastModified) {
		Scopus.ScopusSourceId id=new Scopus.ScopusSourceId(utlfid);
		if(!Logistics.isValid(id)) return;
		ScopusSource source=id.resolveAndCreateUTLFHandler(null);
		if(source==null) return;
		// A lastModified of 0 means the record's own timestamp is used instead.
		if(lastModified==0L) lastModified=source.getUTLFTimestamp();
		UTLF utlf=source.getUTLF();
		if(utlf==null) return;
		try {
			String srcId=id.getLocalId(1);
			if(!TextUtility.textIsValid(srcId)) return;
			ArrayList<ArrayList<PgRDB.Value>> cvss=new ArrayList<>();
			ArrayList<PgRDB.Value> cvs0=new ArrayList<>();
			cvs0.add(extrdb_c_id.createValue(srcId));
			String title=null;
			// The first non-empty Title wins. Without one, the rows carry no title value.
			for(UString us : utlf.getObjectList(UString.class,new UPath("Title"))) {
				String t=us.getText();
				if(TextUtility.textIsValid(t)) {
					title=t;
					break;
				}
			}
			if(TextUtility.textIsValid(title)) cvs0.add(extrdb_c_title.createValue(title));
			// A set is used so that an ISSN listed under both ISSN and eISSN yields a single row
			// when the ids compare equal.
			HashSet<Logistics.Id> s_issnIds=new HashSet<>();
			for(UPath path : new UPath[] {new UPath("ISSN"),new UPath("eISSN")}) {
				for(UReference ur : utlf.getObjectList(UReference.class, path)) {
					Logistics.Id issn=ISSN.issnHandler.createId(ur);
					if(!Logistics.isValid(issn)) continue;
					s_issnIds.add(issn);
				}
			}
			// one row per ISSN
			for(Logistics.Id issn : s_issnIds) {
				// Each row copies the shared id and title values and adds its own ISSN, so two
				// ISSNs give two rows with the same id and title.
				ArrayList<PgRDB.Value> cvs=new ArrayList<>(cvs0);
				cvs.add(extrdb_c_issn.createValue(issn));
				cvss.add(cvs);
			}
			// Existing rows for this source id are targeted for deletion, then cvss is inserted.
			// cvss is empty when no valid ISSN was found, so the source then gets no new rows.
			extrdb_t_source.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_id.eq(srcId)),cvss);
		} catch(UTLFException ex) {
			System.err.println(ex);
		}
	}
	public static void extrdbFlush() {
		extrdb_t_source.flush();
	}
	public static void extrdbSweep(long before) {
		extrdb_t_source.sweep(before);
	}
}
