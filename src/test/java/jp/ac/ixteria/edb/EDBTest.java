package jp.ac.ixteria.edb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * EDB core: table definitions and tuples parsed from the gate's XML by a standalone EDB.
 * The gate is not there, so the tables and tuples the cache would fetch from it are served from
 * what the test parsed.
 */
class EDBTest {

	/**
	 * Added to each root element, so the parser sees the edb prefix declared.
	 */
	static final String NS = " xmlns:edb=\"http://schema.example/dtds/\"";

	static String column(String xn, String ja, String en, String type, String elements, String attrs, String children) {
		// The SQL name is the XML name with "." replaced by "_", e.g. organization.member becomes
		// organization_member.
		return "<edb:column><edb:xmlname>" + xn + "</edb:xmlname><edb:sqlname>" + xn.replace('.', '_') + "</edb:sqlname>"
			+ "<edb:name><edb:english>" + en + "</edb:english><edb:japanese>" + ja + "</edb:japanese></edb:name>"
			+ "<edb:type>" + type + "</edb:type><edb:elements>" + elements + "</edb:elements>" + attrs
			+ "<edb:caption>1</edb:caption><edb:order>1</edb:order><edb:size>1</edb:size>" + children + "</edb:column>";
	}

	/**
	 * The eid is used as both eid and eoid; the SQL name gets a "t_" prefix, e.g. t_person.
	 */
	static String table(int eid, String xn, String ja, String en, String attrs, String columns) {
		return "<edb:table" + NS + "><edb:base eid=\"" + eid + "\" eoid=\"" + eid + "\"/>"
			+ "<edb:xmlname>" + xn + "</edb:xmlname><edb:sqlname>t_" + xn + "</edb:sqlname>"
			+ "<edb:name><edb:english>" + en + "</edb:english><edb:japanese>" + ja + "</edb:japanese></edb:name>"
			+ attrs + columns + "</edb:table>";
	}

	static final String ORGANIZATION_TABLE = table(10010, "organization", "組織", "Organization",
		"<edb:attribute>hierarchical</edb:attribute>",
		column("organization.name", "名称", "Name", "TEXT", "1", "", "")
		+ column("organization.upper", "上位組織", "Upper", "EID", "*", "<edb:attribute>hierarchyparent</edb:attribute>", "")
		+ column("organization.member", "構成員", "Member", "EID", "*", "",
			column("organization.member.title", "職名", "Title", "EID", "*", "", ""))
		+ column("organization.successor", "後継組織", "Successor", "EID", "1", "", ""));

	static final String PERSON_TABLE = table(10014, "person", "個人", "Person", "",
		column("person.name", "氏名", "Name", "NAME", "1", "<edb:attribute>personname</edb:attribute>", "")
		+ column("person.email", "メールアドレス", "E-Mail", "EMAIL", "*", "", "")
		+ column("person.birthday", "生年月日", "Birthday", "DATE", "1", "", ""));

	/**
	 * Every tuple here uses mapto 0 except the alias, which maps to 30001.
	 */
	static String base(int eid, int mapto) {
		return "<edb:base eid=\"" + eid + "\" eoid=\"" + eid + "\" mapto=\"" + mapto + "\"/>";
	}

	static String org(int eid, String name, String more) {
		return "<edb:organization" + NS + ">" + base(eid, 0)
			+ "<edb:organization.name><edb:english>" + name + "</edb:english></edb:organization.name>" + more + "</edb:organization>";
	}

	static String member(int eid, int from, int to) {
		return "<edb:organization.member mapto=\"" + eid + "\" date.from=\"" + from + "\" date.to=\"" + to + "\"/>";
	}

	EDB edb;
	Map<String, EdbTable> tables = new HashMap<>();
	Map<EdbEID, EdbObject> objects = new HashMap<>();

	/**
	 * Each table is kept under its XML name and every object under its EID, so the cache below can
	 * return them.
	 */
	EdbObject load(String xml) {
		EdbObject obj = edb.parseXML(xml);
		assertNotNull(obj, xml);
		if (obj.isTable()) tables.put(((EdbTable) obj).getXN(), (EdbTable) obj);
		objects.put(obj.eid(), obj);
		return obj;
	}

	@BeforeEach
	void setUp() {
		edb = new EDB();
		assertTrue(edb.standalone());
		// This present date matches the date given to collectPersonsAt below.
		edb.setPresent(20230601);
		// A standalone EDB has no gate, so lookups are answered from the two maps that load()
		// fills.
		edb.cache = new EdbCache(edb) {
			@Override EdbTable getObject(String xn) { return tables.get(xn); }
			@Override EdbObject getObject(EdbEID eid) { return objects.get(eid); }
		};
		load(ORGANIZATION_TABLE);
		load(PERSON_TABLE);
	}

	@Test
	void parsesTableDefinitionAndTuples() {
		EdbTable ti = edb.getTable("organization");
		assertTrue(ti.isHierarchical());
		assertEquals("組織", ti.getName());
		// "@." is the table's own prefix, so "@.member" finds organization.member and "@.title"
		// under it finds organization.member.title.
		EdbColumn member = ti.seek("@.member");
		assertEquals("EID", member.getTypeName());
		assertEquals("Member", member.getMLName().get(MLText.EN));
		assertTrue(member.hasChildren());
		assertEquals("organization.member.title", ti.seek(member, "@.title").getXN());
		assertEquals("EMAIL", edb.getTable("person").seek("@.email").getTypeName());

		EdbObject p = load("<edb:person" + NS + ">" + base(30001, 0)
			+ "<edb:person.name><edb:english>Taro Yamada</edb:english><edb:japanese>山田 太郎</edb:japanese>"
			+ "<edb:pronounce>やまだ たろう</edb:pronounce></edb:person.name>"
			+ "<edb:person.email><edb:english>taro@example.org</edb:english></edb:person.email>"
			+ "<edb:person.birthday><edb:english>19800402</edb:english></edb:person.birthday></edb:person>");
		assertTrue(p instanceof EdbPerson);
		EdbPerson taro = (EdbPerson) p;
		EdbDatum name = taro.getPrimaryDatum("@.name");
		assertEquals("Taro Yamada", name.getEnglish());
		assertEquals("山田 太郎", name.getJapanese());
		assertEquals("やまだ たろう", name.getPronounce());
		assertEquals(19800402, taro.getBirthday().intValue());

		// a tuple that maps to another one takes the columns it lacks from it
		EdbPerson alias = (EdbPerson) load("<edb:person" + NS + ">" + base(30009, 30001)
			+ "<edb:person.name><edb:english>T. Yamada</edb:english></edb:person.name></edb:person>");
		assertEquals("taro@example.org", alias.getEMail());
		assertEquals("T. Yamada", alias.getPrimaryDatum("@.name").getEnglish());
		assertEquals(new EdbEID(30001), alias.mapto());

	}

	@Test
	void organizationFollowsUpperAndMembers() {
		load("<edb:person" + NS + ">" + base(30001, 0) + "</edb:person>");
		load("<edb:person" + NS + ">" + base(30002, 0) + "</edb:person>");
		load("<edb:person" + NS + ">" + base(30003, 0) + "</edb:person>");
		EdbOrganization top = (EdbOrganization) load(org(20001, "University", ""));
		EdbOrganization faculty = (EdbOrganization) load(org(20002, "Faculty",
			"<edb:organization.upper mapto=\"20001\"/>"
			+ member(30001, 20200401, 99999999) + member(30003, 20100401, 20190331) + member(20003, 0, 99999999)));
		EdbOrganization lab = (EdbOrganization) load(org(20003, "Laboratory",
			"<edb:organization.upper mapto=\"20002\" date.from=\"20150401\"/>" + member(30002, 0, 99999999)));
		EdbOrganization old = (EdbOrganization) load(org(20004, "Old Faculty",
			"<edb:organization.upper mapto=\"20001\" date.to=\"20100331\"/><edb:organization.successor mapto=\"20002\"/>"));

		assertTrue(lab.isInsideOf(top));
		assertFalse(top.isInsideOf(lab));
		assertFalse(old.isInsideOf(top));
		assertTrue(old.isInsideOf(top, new EdbDate2(20050401, 20060331)));
		assertFalse(lab.isInsideOf(top, new EdbDate2(20100401, 20110331)));
		assertEquals(new EdbEID(20002), old.getSuccessor());
		// No successor gives an EID that is not valid, not null.
		assertFalse(faculty.getSuccessor().isValid());
		assertEquals(20002, lab.getHierarchyParent().get());

		EdbCatalogue now = faculty.collectPersonsAt(new EdbDate(20230601));
		// 30002 is counted through the laboratory nested in the faculty, not as a direct member.
		assertTrue(now.contains(30001) && now.contains(30002));
		assertFalse(now.contains(30003));
		assertTrue(faculty.collectPersonsAtAnytime().contains(30003));
		// Collecting persons leaves out the organization that is itself a member.
		assertFalse(faculty.collectPersonsAtAnytime().contains(20003));
	}

	@Test
	void typeCheckRejectsWrongValue() {
		EdbTuple taro = (EdbTuple) load("<edb:person" + NS + ">" + base(30001, 0) + "</edb:person>");
		EdbTC tc = new EdbTC(taro, edb.getTable("person").seek("@.email"));
		EdbDatum datum = new EdbDatum(tc);
		assertTrue(datum.set(EdbEID.NULL, "taro@example.org", null, null));
		// a value the EMAIL type rejects leaves the datum as it was
		assertFalse(datum.set(EdbEID.NULL, "taro at example", null, null));
		assertEquals("taro@example.org", datum.getEnglish());
	}

	@Test
	void realWithoutMinimumKeepsNegativeValue() {
		load(table(10050, "device", "機器", "Device", "", column("device.offset", "補正値", "Offset", "REAL", "1", "", "")));
		EdbTuple dev = (EdbTuple) load("<edb:device" + NS + ">" + base(40001, 0) + "</edb:device>");
		EdbDatum datum = new EdbDatum(new EdbTC(dev, edb.getTable("device").seek("@.offset")));
		// no minimum is set, so zero and negative values are stored as given
		assertTrue(datum.set(EdbEID.NULL, "-1.5", null, null));
		assertEquals("-1.5", datum.getEnglish());
	}

	@Test
	void tableConditionFromCommandLine() {
		EdbTable ti = edb.getTable("organization");
		EdbTableCondition tcon = new EdbTableCondition(ti);
		tcon.addCondition(EdbColumnCondition.createConditionFromCommandLine(ti, "@.member=30001,30002"));
		tcon.addCondition(EdbColumnCondition.createConditionFromCommandLine(ti, "organization.upper=20001"));
		// A column without "=value" gives no condition.
		assertNull(EdbColumnCondition.createConditionFromCommandLine(ti, "@.member"));
		// The "@." name is written out in full and the comma-separated values become
		// space-separated \E{...} terms, in the order the conditions were added.
		assertEquals("organization.{organization.member={\\E{30001} \\E{30002}} organization.upper=\\E{20001}}",
			tcon.makeEGCondition());
		assertNotNull(tcon.getColumnCondition(ti.seek("@.upper")));
	}

	@Test
	void standaloneTextUsesDefaultConversionTable() {
		// half-width kana with their voicing marks become full-width, \C{name} becomes the character
		assertEquals("データ α", edb.textConversion("ﾃﾞｰﾀ \\C{alpha}"));
		assertEquals("&alpha;", edb.edbtext.ccNameToHTML("alpha"));
		assertEquals("$\\pm", edb.edbtext.ccUnicodeToTeX('±'));
		// An unknown character name gives an empty string, not an error.
		assertEquals("", edb.edbtext.ccNameToText("no-such-name"));
	}
}
