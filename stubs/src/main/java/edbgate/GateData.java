/*
 * EDB gate stand-in: the database it holds. A data folder of table definitions and tuples (one XML
 * file per object in objects/, older versions in history/), the gate settings (gate.properties:
 * staff, odin, sslloginauto) and the character table (ctable.tsv), loaded at start; UPDATE stores a
 * new version, raises the age and writes the files back.
 */
package edbgate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class GateData {

	// Permission levels, as the tables and bases name them.
	static final String[] PERM_NAMES = {"inherit", "university", "user", "personnel", "teacher", "limited", "owner", "staff"};
	static final int PUBLIC = 0, UNIVERSITY = 1, USER = 2, OWNER = 6, STAFF = 7;

	static int permission(String s, int def) {
		if (s == null || s.isEmpty()) {
			return def;
		}
		if ("public".equals(s)) {
			return PUBLIC;
		}
		for (int i = 0; i < PERM_NAMES.length; i++) {
			if (PERM_NAMES[i].equals(s)) {
				return i;
			}
		}
		return def;
	}

	/** A column of a table definition. */
	static final class Column {
		String xn;
		String type;
		int caption;
		boolean authorize;
		boolean hierarchyparent;
		boolean required;
		int read;
		int write;
		Column parent;
		final List<Column> children = new ArrayList<>();
	}

	/** A table definition. */
	static final class Table {
		Obj obj;
		String xn;
		boolean auxiliary;
		boolean hierarchical;
		int permRead, permCreate, permWrite, permDelete;
		final List<Column> columns = new ArrayList<>();
		final Map<String, Column> all = new LinkedHashMap<>();

		Column column(String xn) {
			return all.get(xn);
		}

		Column hierarchyColumn() {
			for (Column c : columns) {
				if (c.hierarchyparent) {
					return c;
				}
			}
			return null;
		}
	}

	/** One version of an object: a table definition (edb:table) or a tuple (edb:TABLEXN). */
	static final class Obj {
		final Element root;
		final boolean isTable;
		final String xn; // the table's own XN for a table, the XN of its table for a tuple

		Obj(Element root) {
			this.root = root;
			String ln = GateXml.localName(root);
			isTable = ln.equals("table");
			xn = isTable ? GateXml.childText(root, "xmlname") : ln;
		}

		Element base() {
			Element b = GateXml.child(root, "base");
			if (b == null) {
				b = root.getOwnerDocument().createElementNS(GateXml.NS_URI, GateXml.NS_PREFIX + ":base");
				root.insertBefore(b, root.getFirstChild());
			}
			return b;
		}

		int baseInt(String an, int def) {
			String s = base().getAttribute(an);
			if (s.isEmpty()) {
				return def;
			}
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException ex) {
				return def;
			}
		}

		void setBase(String an, Object v) {
			base().setAttribute(an, String.valueOf(v));
		}

		int eid() {
			return baseInt("eid", 0);
		}

		int eoid() {
			return baseInt("eoid", 0);
		}

		int censor() {
			return baseInt("censor", 0);
		}

		boolean available() {
			return !"false".equals(base().getAttribute("avail"));
		}

		String line() {
			return GateXml.toLine(root);
		}
	}

	final File dir;
	private final Map<Integer, Obj> current = new HashMap<>();
	private final TreeMap<Integer, Obj> byAge = new TreeMap<>();
	private final Map<String, Table> tablesByXn = new LinkedHashMap<>();
	private final Map<Integer, Table> tablesByEid = new HashMap<>();
	private final Properties props = new Properties();
	final List<String[]> ctable = new ArrayList<>();
	private int age = 0;
	private int maxEid = 0;

	GateData(File dir) throws Exception {
		this.dir = dir;
		File objects = new File(dir, "objects");
		File[] files = objects.listFiles((d, n) -> n.endsWith(".xml"));
		if (files == null) {
			throw new IOException("no objects folder in " + dir);
		}
		List<Obj> loaded = new ArrayList<>();
		for (File f : files) {
			loaded.add(read(f));
		}
		File[] hist = new File(dir, "history").listFiles((d, n) -> n.endsWith(".xml"));
		if (hist != null) {
			for (File f : hist) {
				Obj o = read(f);
				byAge.put(o.eoid(), o);
				age = Math.max(age, o.eoid());
			}
		}
		// Tables first, so that tuples find their definitions.
		for (Obj o : loaded) {
			if (o.isTable) {
				putCurrent(o);
			}
		}
		for (Obj o : loaded) {
			if (!o.isTable) {
				putCurrent(o);
			}
		}
		File pf = new File(dir, "gate.properties");
		if (pf.exists()) {
			try (InputStream in = Files.newInputStream(pf.toPath())) {
				props.load(in);
			}
		}
		File cf = new File(dir, "ctable.tsv");
		if (cf.exists()) {
			for (String l : Files.readAllLines(cf.toPath(), StandardCharsets.UTF_8)) {
				if (l.isEmpty() || l.charAt(0) == '#') {
					continue;
				}
				String[] ss = l.split("\t");
				String[] row = new String[5];
				for (int i = 0; i < 5; i++) {
					row[i] = (i < ss.length && !".".equals(ss[i])) ? ss[i] : "";
				}
				ctable.add(row);
			}
		}
	}

	private static Obj read(File f) throws Exception {
		Document doc = GateXml.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return new Obj(doc.getDocumentElement());
	}

	private void putCurrent(Obj o) {
		current.put(o.eid(), o);
		byAge.put(o.eoid(), o);
		age = Math.max(age, o.eoid());
		maxEid = Math.max(maxEid, o.eid());
		if (o.isTable) {
			Table t = parseTable(o);
			Table old = tablesByXn.put(t.xn, t);
			if (old != null && old.obj.eid() != o.eid()) {
				tablesByEid.remove(old.obj.eid());
			}
			tablesByEid.put(o.eid(), t);
		}
	}

	private static Table parseTable(Obj o) {
		Table t = new Table();
		t.obj = o;
		t.xn = o.xn;
		for (Element a : GateXml.children(o.root, "attribute")) {
			String s = GateXml.text(a);
			t.auxiliary |= s.equals("auxiliary");
			t.hierarchical |= s.equals("hierarchical");
		}
		Element p = GateXml.child(o.root, "permtuple");
		if (p != null) {
			t.permRead = permission(GateXml.childText(p, "permread"), PUBLIC);
			t.permCreate = permission(GateXml.childText(p, "permcreate"), USER);
			t.permWrite = permission(GateXml.childText(p, "permwrite"), USER);
			t.permDelete = permission(GateXml.childText(p, "permdelete"), t.permWrite);
		} else {
			t.permCreate = t.permWrite = t.permDelete = USER;
		}
		for (Element ce : GateXml.children(o.root, "column")) {
			t.columns.add(parseColumn(t, null, ce));
		}
		return t;
	}

	private static Column parseColumn(Table t, Column parent, Element e) {
		Column c = new Column();
		c.parent = parent;
		c.xn = GateXml.childText(e, "xmlname");
		c.type = GateXml.childText(e, "type");
		try {
			c.caption = Integer.parseInt(GateXml.childText(e, "caption").trim());
		} catch (NumberFormatException ex) {
			c.caption = 0;
		}
		for (Element a : GateXml.children(e, "attribute")) {
			String s = GateXml.text(a);
			c.authorize |= s.equalsIgnoreCase("authorize");
			c.hierarchyparent |= s.equalsIgnoreCase("hierarchyparent") && t.hierarchical;
			c.required |= s.equalsIgnoreCase("required");
		}
		Element p = GateXml.child(e, "permtuple");
		c.read = p != null ? permission(GateXml.childText(p, "permread"), PUBLIC) : PUBLIC;
		c.write = p != null ? permission(GateXml.childText(p, "permwrite"), PUBLIC) : PUBLIC;
		t.all.put(c.xn, c);
		for (Element ce : GateXml.children(e, "column")) {
			c.children.add(parseColumn(t, c, ce));
		}
		return c;
	}

	//
	// Queries.
	//
	synchronized int age() {
		return age;
	}

	synchronized int maxEid() {
		return maxEid;
	}

	synchronized Obj get(int eid) {
		return current.get(eid);
	}

	/** The version of eid with that EOID; eid 0 takes whatever object the EOID (age) belongs to. */
	synchronized Obj getVersion(int eid, int eoid) {
		Obj o = byAge.get(eoid);
		if (o == null || (eid != 0 && o.eid() != eid)) {
			return null;
		}
		return o;
	}

	synchronized Table table(String xn) {
		return tablesByXn.get(xn);
	}

	synchronized Table table(int eid) {
		return tablesByEid.get(eid);
	}

	synchronized Table tableOf(Obj o) {
		return o.isTable ? null : tablesByXn.get(o.xn);
	}

	synchronized Collection<Table> tables() {
		List<Table> l = new ArrayList<>(tablesByXn.values());
		l.sort((a, b) -> Integer.compare(a.obj.eid(), b.obj.eid()));
		return l;
	}

	synchronized List<Obj> tuples() {
		List<Obj> l = new ArrayList<>();
		for (Obj o : current.values()) {
			if (!o.isTable) {
				l.add(o);
			}
		}
		l.sort((a, b) -> Integer.compare(a.eid(), b.eid()));
		return l;
	}

	synchronized List<Obj> objects() {
		List<Obj> l = new ArrayList<>(current.values());
		l.sort((a, b) -> Integer.compare(a.eid(), b.eid()));
		return l;
	}

	/** Versions stored at or after the given mtime (seconds), newest version of each object. */
	synchronized List<Obj> changedSince(long mtime) {
		List<Obj> l = new ArrayList<>();
		for (Obj o : current.values()) {
			if (!o.isTable && o.baseInt("mtime", 0) >= mtime) {
				l.add(o);
			}
		}
		l.sort((a, b) -> Integer.compare(b.eoid(), a.eoid()));
		return l;
	}

	//
	// Datums.
	//
	/** Every element of the tuple (at any depth) that holds a datum of the column. */
	static List<Element> datums(Element root, String cxn) {
		List<Element> l = new ArrayList<>();
		collect(root, cxn, l);
		return l;
	}

	private static void collect(Element e, String cxn, List<Element> l) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element c = (Element) n;
			String ln = GateXml.localName(c);
			if (ln.equals(cxn)) {
				l.add(c);
			}
			if (cxn == null && ln.indexOf('.') > 0) {
				l.add(c);
			}
			collect(c, cxn, l);
		}
	}

	/** All datums of a tuple (every column element at any depth). */
	static List<Element> allDatums(Element root) {
		return datums(root, null);
	}

	static int datumEid(Element d) {
		String s = d.getAttribute("mapto");
		try {
			return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	static List<String> datumTexts(Element d) {
		List<String> l = new ArrayList<>();
		for (String lang : new String[]{"english", "japanese", "pronounce"}) {
			String s = GateXml.childText(d, lang);
			if (!s.isEmpty()) {
				l.add(s);
			}
		}
		return l;
	}

	static String datumText(Element d, String language) {
		String en = GateXml.childText(d, "english");
		String ja = GateXml.childText(d, "japanese");
		if ("english".equals(language)) {
			return !en.isEmpty() ? en : ja;
		}
		return !ja.isEmpty() ? ja : en;
	}

	/** The caption of a tuple: the texts of its caption columns, or of the objects they refer to. */
	synchronized String caption(Obj o, int depth) {
		if (o == null || depth <= 0) {
			return "";
		}
		if (o.isTable) {
			Element n = GateXml.child(o.root, "name");
			return n == null ? o.xn : GateXml.childText(n, "japanese") + " " + GateXml.childText(n, "english");
		}
		Table t = tableOf(o);
		StringBuilder sb = new StringBuilder();
		if (t != null) {
			for (Column c : t.columns) {
				if (c.caption != 1) {
					continue;
				}
				for (Element d : datums(o.root, c.xn)) {
					List<String> ts = datumTexts(d);
					if (ts.isEmpty() && datumEid(d) != 0) {
						ts.add(caption(current.get(datumEid(d)), depth - 1));
					}
					for (String s : ts) {
						if (sb.length() > 0) {
							sb.append(' ');
						}
						sb.append(s);
					}
				}
			}
		}
		return sb.toString();
	}

	/** The hierarchy parent (EID) of a tuple of a hierarchical table, 0 if none. */
	synchronized int hierarchyParent(Obj o) {
		Table t = tableOf(o);
		if (t == null || !t.hierarchical) {
			return 0;
		}
		Column hc = t.hierarchyColumn();
		if (hc == null) {
			return 0;
		}
		for (Element d : datums(o.root, hc.xn)) {
			if (datumEid(d) != 0) {
				return datumEid(d);
			}
		}
		return 0;
	}

	/** True when eid is target or lies under target in its table's hierarchy. */
	synchronized boolean within(int eid, int target) {
		for (int i = 0; i < 32 && eid != 0; i++) {
			if (eid == target) {
				return true;
			}
			Obj o = current.get(eid);
			if (o == null) {
				return false;
			}
			eid = hierarchyParent(o);
		}
		return false;
	}

	//
	// Gate settings.
	//
	synchronized Set<Integer> eidSet(String key) {
		Set<Integer> s = new LinkedHashSet<>();
		for (String v : props.getProperty(key, "").split("[\\s,]+")) {
			if (!v.isEmpty()) {
				try {
					s.add(Integer.parseInt(v));
				} catch (NumberFormatException ex) {
					// Not an EID: skipped.
				}
			}
		}
		return s;
	}

	synchronized void setEidSet(String key, Set<Integer> s) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int e : s) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(e);
		}
		props.setProperty(key, sb.toString());
		try (OutputStream out = Files.newOutputStream(new File(dir, "gate.properties").toPath())) {
			props.store(out, "EDB gate stand-in settings");
		}
	}

	//
	// Storing.
	//
	/**
	 * Stores a new version of an object: a new EID when it has none, the next EOID (the age goes up
	 * by one), the mtime and operator. The former version moves to history/.
	 */
	synchronized Obj store(Element root, int operator) throws IOException {
		Obj o = new Obj(root);
		int eid = o.eid();
		if (eid == 0) {
			eid = ++maxEid;
			o.setBase("eid", eid);
			if (o.baseInt("owner", 0) == 0 && !o.isTable) {
				o.setBase("owner", operator);
			}
		}
		Obj old = current.get(eid);
		o.setBase("eoid", ++age);
		o.setBase("mtime", System.currentTimeMillis() / 1000L);
		o.setBase("operator", operator);
		if (old != null) {
			write(new File(new File(dir, "history"), eid + "." + old.eoid() + ".xml"), old);
		}
		putCurrent(o);
		write(new File(new File(dir, "objects"), eid + ".xml"), o);
		return o;
	}

	private static void write(File f, Obj o) throws IOException {
		f.getParentFile().mkdirs();
		File tmp = new File(f.getPath() + ".tmp");
		Files.write(tmp.toPath(), (o.line() + "\n").getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** The stored form of a passphrase: "{SHA-256}" and the hex digest of its UTF-8 text. */
	static String digest(String pass) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			StringBuilder sb = new StringBuilder("{SHA-256}");
			for (byte b : md.digest(pass.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}

	static boolean isDigest(String s) {
		return s.startsWith("{SHA-256}");
	}
}
