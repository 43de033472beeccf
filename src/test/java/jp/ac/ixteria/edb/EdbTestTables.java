package jp.ac.ixteria.edb;

import java.lang.reflect.Method;

/**
 * Test support: table definitions for an EDB that has no gate. A definition is parsed with
 * EDB.parseXML, as a GET answer is, and put into the EDB's object cache, where EDB.getTable(xn)
 * finds it as it finds a table the gate sent.
 */
public final class EdbTestTables {

	private EdbTestTables() {}

	/** A column element: XML name, English and Japanese name, type, then any child columns. */
	public static String column(String xn, String en, String ja, String type, String... children) {
		StringBuilder sb = new StringBuilder();
		sb.append("<edb:column><edb:xmlname>").append(xn).append("</edb:xmlname>")
			.append("<edb:sqlname>c_").append(xn.replace('.', '_')).append("</edb:sqlname>")
			.append("<edb:name><edb:english>").append(en).append("</edb:english><edb:japanese>").append(ja).append("</edb:japanese></edb:name>")
			.append("<edb:type>").append(type).append("</edb:type><edb:elements>*</edb:elements>")
			.append("<edb:caption>0</edb:caption><edb:order>0</edb:order><edb:size>0</edb:size>");
		for (String c : children) sb.append(c);
		return sb.append("</edb:column>").toString();
	}

	/** A table element with the given EID, XML name and columns. */
	public static String table(int eid, String xn, String en, String ja, String... columns) {
		StringBuilder sb = new StringBuilder();
		sb.append("<edb:table xmlns:edb=\"").append(EdbXML.EDB_XMLNS_URI).append("\">")
			.append("<edb:base eid=\"").append(eid).append("\" avail=\"true\"/>")
			.append("<edb:xmlname>").append(xn).append("</edb:xmlname><edb:sqlname>t_").append(eid).append("</edb:sqlname>")
			.append("<edb:name><edb:english>").append(en).append("</edb:english><edb:japanese>").append(ja).append("</edb:japanese></edb:name>");
		for (String c : columns) sb.append(c);
		return sb.append("</edb:table>").toString();
	}

	/**
	 * Parses a table definition and puts it into the object cache of edb. A standalone EDB has
	 * no cache, so one is made (its update thread is not started: there is no gate to ask).
	 */
	public static EdbTable define(EDB edb, String xml) throws Exception {
		// An existing cache is kept, so earlier definitions stay available.
		if (edb.cache == null) edb.cache = new EdbCache(edb);
		// The cast fails if the XML is not a table.
		EdbTable table = (EdbTable) edb.parseXML(xml);
		// putObject is not reachable from here and is found by reflection; renaming it or changing
		// its parameter fails only at run time.
		Method put = EdbCache.class.getDeclaredMethod("putObject", EdbObject.class);
		put.setAccessible(true);
		put.invoke(edb.cache, table);
		return table;
	}
}
