package jp.ac.ixteria.edb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test support: a standalone EDB whose object cache serves the tables and tuples a test has
 * parsed (from the gate's XML, as a GET answer is), in place of the gate it has not. An EID that
 * was not loaded is not there (null), as for a gate that does not know it.
 */
public final class EdbTestObjects {

	private final EDB edb = new EDB();
	private final Map<String, EdbTable> tables = new ConcurrentHashMap<>();
	private final Map<EdbEID, EdbObject> objects = new ConcurrentHashMap<>();

	/** A standalone EDB whose present day is the given date (yyyymmdd). */
	public EdbTestObjects(int present) {
		edb.standalone();
		edb.setPresent(present);
		// Both lookups, by XML name and by EID, are served from the maps only; nothing is asked of
		// a gate.
		edb.cache = new EdbCache(edb) {
			@Override
			EdbTable getObject(String xn) {
				return tables.get(xn);
			}

			@Override
			EdbObject getObject(EdbEID eid) {
				return objects.get(eid);
			}
		};
	}

	public EDB getEDB() {
		return edb;
	}

	/** Parses a table or tuple element and serves it from then on. */
	public EdbObject load(String xml) {
		EdbObject obj = edb.parseXML(xml);
		// Unparseable XML fails here rather than later as an object that is missing.
		if (obj == null) throw new IllegalArgumentException(xml);
		// A table is served by its XML name and its EID, a tuple by its EID only; loading the same
		// key again replaces the earlier object.
		if (obj.isTable()) tables.put(((EdbTable) obj).getXN(), (EdbTable) obj);
		objects.put(obj.eid(), obj);
		return obj;
	}
}
