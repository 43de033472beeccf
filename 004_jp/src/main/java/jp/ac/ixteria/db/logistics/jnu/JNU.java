/*
 * Defines three external-database tables for affiliations, all keyed by an id. One table holds
 * each id's name, and two more map the id to afids and to auids, all built from shared column
 * objects. getJNUList first reads every name row, then queries the afid and auid tables once each
 * per entry, so every Info comes back with its two id sets filled. extrdbCreateTable, extrdbFlush
 * and extrdbSweep act on the three tables together, always in the order name, afid, auid.
 */
package jp.ac.ixteria.db.logistics.jnu;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;

public class JNU implements Serializable {

	/**
	 * Holder for one affiliation; both sets start empty and are filled by getJNUList, so callers
	 * can add to them without null checks.
	 */
	public static class Info {
		public String id;
		public String name;
		public Set<String> s_AFIDs = new HashSet<>();
		public Set<String> s_AUIDs = new HashSet<>();
	}

	/**
	 * The creator lets callers get their own Info subclass back, already filled in. On
	 * SQLException the trace goes to stderr and the list built so far is returned, so entries may
	 * be missing or lack their afid and auid sets.
	 */
	public static <C extends Info> List<C> getJNUList(Supplier<C> creator) {
		ArrayList<C> list = new ArrayList<>();
		try {
			for (List<String> row : Logistics.extrdbCluster.select(new PgRDB.Fields(extrdb_c_id, extrdb_c_name), new PgRDB.From(extrdb_t_jnu_name.getTable()))) {
				// Rows with fewer than two columns are skipped, since the id and name are both
				// read by position.
				if (row.size() < 2) continue;
				C info = creator.get();
				info.id = row.get(0);
				info.name = row.get(1);
				list.add(info);
			}
			// Runs two queries per entry only after all names are read; if the name table holds
			// one id twice, both entries receive the same sets, and repeated afids or auids for
			// one id collapse into one set member.
			for (C info : list) {
				info.s_AFIDs.addAll(Logistics.extrdbCluster.select1(new PgRDB.Fields(extrdb_c_afid), new PgRDB.From(extrdb_t_jnu_afid.getTable()), new PgRDB.Where(extrdb_c_id.eq(info.id))));
				info.s_AUIDs.addAll(Logistics.extrdbCluster.select1(new PgRDB.Fields(extrdb_c_auid), new PgRDB.From(extrdb_t_jnu_auid.getTable()), new PgRDB.Where(extrdb_c_id.eq(info.id))));
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace(System.err);
		}
		return list;
	}

	/*********************************************
	 * ExtRDB
	 */

	public static PgRDB.Column extrdb_c_id = new PgRDB.Column("id");
	public static PgRDB.Column extrdb_c_name = new PgRDB.Column("name");
	public static PgRDB.Column extrdb_c_comment = new PgRDB.Column("comment");
	/**
	 * The afid and auid columns carry handlers from Scopus, unlike the plain id, name and comment
	 * columns.
	 */
	public static ExtRDB.ExtRDBColumn extrdb_c_afid = new ExtRDB.ExtRDBColumn("afid", Scopus.afidHandler);
	public static ExtRDB.ExtRDBColumn extrdb_c_auid = new ExtRDB.ExtRDBColumn("auid", Scopus.auidHandler);

	public static ExtRDB.ExtRDBTable extrdb_t_jnu_name = new ExtRDB.ExtRDBTable("jnu_affiliation_name", extrdb_c_id.notNull(), extrdb_c_name, extrdb_c_comment);
	public static ExtRDB.ExtRDBTable extrdb_t_jnu_afid = new ExtRDB.ExtRDBTable("jnu_affiliation_afid", extrdb_c_id.notNull(), extrdb_c_afid, extrdb_c_comment);
	public static ExtRDB.ExtRDBTable extrdb_t_jnu_auid = new ExtRDB.ExtRDBTable("jnu_affiliation_auid", extrdb_c_id.notNull(), extrdb_c_auid, extrdb_c_comment);
	/**
	 * Indexes and replica identity are set up only when create returns true. The unique index
	 * pairs the id (plus the afid or auid in the mapping tables) with ExtRDB.c_age and becomes the
	 * table's replica identity.
	 */
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
		if (extrdb_t_jnu_name.create(cluster, renew)) {
			extrdb_t_jnu_name.createIndex(extrdb_c_id, false);
			extrdb_t_jnu_name.createIndex(extrdb_c_name, false);
			extrdb_t_jnu_name.setReplicaIdentity(extrdb_t_jnu_name.createIndex(true, extrdb_c_id, ExtRDB.c_age));
		}
		if (extrdb_t_jnu_afid.create(cluster, renew)) {
			// As in the name table, the id index here is not unique, and one id may also map to
			// several afids.
			extrdb_t_jnu_afid.createIndex(extrdb_c_id, false);
			extrdb_t_jnu_afid.createIndex(extrdb_c_afid, false);
			extrdb_t_jnu_afid.setReplicaIdentity(extrdb_t_jnu_afid.createIndex(true, extrdb_c_id, extrdb_c_afid, ExtRDB.c_age));
		}
		if (extrdb_t_jnu_auid.create(cluster, renew)) {
			extrdb_t_jnu_auid.createIndex(extrdb_c_id, false);
			extrdb_t_jnu_auid.createIndex(extrdb_c_auid, false);
			extrdb_t_jnu_auid.setReplicaIdentity(extrdb_t_jnu_auid.createIndex(true, extrdb_c_id, extrdb_c_auid, ExtRDB.c_age));
		}
	}
	public static void extrdbFlush() {
		extrdb_t_jnu_name.flush();
		extrdb_t_jnu_afid.flush();
		extrdb_t_jnu_auid.flush();
	}
	/**
	 * The same cutoff is passed to all three tables, so their sweeps stay in step.
	 */
	public static void extrdbSweep(long before) {
		extrdb_t_jnu_name.sweep(before);
		extrdb_t_jnu_afid.sweep(before);
		extrdb_t_jnu_auid.sweep(before);
	}
}
