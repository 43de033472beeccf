package jp.ac.ixteria.edb.works;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbTestObjects;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

/**
 * The works engine on made organisation and person tuples over a term of two fiscal years: the
 * strata a manager builds (children, persons with their affiliation periods by kind, predecessor
 * organisations as buddies) and the listing of the organisations a body stands for.
 */
class WorksStratumTest {

	static final String NS = " xmlns:edb=\"http://schema.example/dtds/\"";
	static final EdbDate2 FY2019 = EdbDate2.createFiscalYear(2019);
	static final EdbDate2 FY2020 = EdbDate2.createFiscalYear(2020);
	static final EdbEID REGULAR_TITLE = new EdbEID(40001);
	static final EdbEID LECTURER_TITLE = new EdbEID(40002);

	@TempDir
	Path dir;
	EdbTestObjects objects;
	Manager mgr;

	static String column(String xn, String type, String children) {
		// only a name makes the caption
		int caption = xn.endsWith(".name") ? 1 : 0;
		// Column SQL names are the XML names with dots turned into underscores.
		return "<edb:column><edb:xmlname>" + xn + "</edb:xmlname><edb:sqlname>" + xn.replace('.', '_') + "</edb:sqlname>"
			+ "<edb:name><edb:english>" + xn + "</edb:english><edb:japanese>" + xn + "</edb:japanese></edb:name>"
			+ "<edb:type>" + type + "</edb:type><edb:elements>*</edb:elements>"
			+ "<edb:caption>" + caption + "</edb:caption><edb:order>1</edb:order><edb:size>1</edb:size>" + children + "</edb:column>";
	}

	static String table(int eid, String xn, String columns) {
		return "<edb:table" + NS + "><edb:base eid=\"" + eid + "\" eoid=\"" + eid + "\"/>"
			+ "<edb:xmlname>" + xn + "</edb:xmlname><edb:sqlname>t_" + xn + "</edb:sqlname>"
			+ "<edb:name><edb:english>" + xn + "</edb:english><edb:japanese>" + xn + "</edb:japanese></edb:name>"
			+ columns + "</edb:table>";
	}

	static String tuple(String xn, int eid, String name, String more) {
		return "<edb:" + xn + NS + "><edb:base eid=\"" + eid + "\" eoid=\"" + eid + "\" mapto=\"0\"/>"
			+ "<edb:" + xn + ".name><edb:english>" + name + "</edb:english></edb:" + xn + ".name>" + more + "</edb:" + xn + ">";
	}

	/**
	 * Dates are yyyymmdd numbers; 99999999 leaves the end open.
	 */
	static String member(int eid, int from, int to, String titles) {
		return "<edb:organization.member mapto=\"" + eid + "\" date.from=\"" + from + "\" date.to=\"" + to + "\">" + titles
			+ "</edb:organization.member>";
	}

	static String title(EdbEID eid, int from, int to) {
		return "<edb:organization.member.title mapto=\"" + eid.get() + "\" date.from=\"" + from + "\" date.to=\"" + to + "\"/>";
	}

	/** The manager of the listing: its pool, term and successor records are under test. */
	static class Manager extends WorksManager {
		@Override
		public boolean isOmitted(EdbEIDHolder eh) {
			return false;
		}

		@Override
		public EdbDoc.Content createHTMLHeader(WorksPage page, String title) {
			return new EdbDoc.Text(title);
		}

		@Override
		public EdbDoc.Content createHTMLFooter(WorksPage page) {
			return new EdbDoc.Container();
		}
	}

	/** One organisation or person of the listing, with a page of its own. */
	static class Unit extends WorksBody {
		final EdbEID eid;
		final EdbDate2 period;
		final String caption;
		WorksStratum<Unit, Unit> stratum;
		final WorksPage page;

		Unit(WorksManager mgr, EdbEID e, EdbDate2 p) {
			super(mgr);
			eid = e;
			period = p;
			EdbOrganization o = mgr.getEDB().getOrganization(e);
			caption = o != null ? o.makeCaption(1).toString() : "" + e;
			page = new WorksPage(mgr.getEDB(), new java.io.File("organization/" + e.get()), 2, "index");
			if (o != null) {
				stratum = new WorksStratum<>(mgr, this, o, p, Unit::new, (m, pe, pp) -> new Unit(m, pe, pp));
			}
		}

		@Override
		public WorksStratum<? extends WorksBody, ? extends WorksBody> getWorksStratum() {
			return stratum;
		}

		@Override
		public EdbDate2 getPeriod() {
			return period;
		}

		@Override
		public CharSequence getCaption() {
			return caption;
		}

		@Override
		public CharSequence getLongCaption() {
			return caption + " (" + eid.get() + ")";
		}

		@Override
		public WorksPage getMainPage() {
			return page;
		}

		@Override
		public void requestWorks() {
		}

		@Override
		public void retrieveWorks() {
		}

		@Override
		public void classifyWorks() {
		}
	}

	@BeforeEach
	void makeTuples() {
		objects = new EdbTestObjects(20210601);
		objects.load(table(10010, "organization",
			column("organization.name", "TEXT", "")
			+ column("organization.member", "EID", column("organization.member.title", "EID", ""))
			+ column("organization.successor", "EID", "")));
		objects.load(table(10014, "person", column("person.name", "TEXT", "")));
		objects.load(tuple("person", 30001, "Taro", ""));
		objects.load(tuple("person", 30002, "Hanako", ""));
		objects.load(tuple("person", 30003, "Jiro", ""));
		// a regular teacher through both years on two back-to-back title records, a lecturer from
		// the second year on, and one outside the term
		objects.load(tuple("organization", 20010, "New Faculty",
			member(30001, 20190401, 20210331, title(REGULAR_TITLE, 20190401, 20200331) + title(REGULAR_TITLE, 20200401, 20210331))
			+ member(30002, 20200401, 99999999, title(LECTURER_TITLE, 20200401, 99999999))
			+ member(30003, 20100401, 20150331, title(REGULAR_TITLE, 20100401, 20150331))
			+ member(20011, 20190401, 99999999, "")));
		objects.load(tuple("organization", 20011, "Laboratory", member(30002, 20200401, 99999999, title(LECTURER_TITLE, 20200401, 99999999))));
		objects.load(tuple("organization", 20009, "Old Faculty",
			member(30001, 20150401, 20190331, title(REGULAR_TITLE, 20150401, 20190331))
			+ "<edb:organization.successor mapto=\"20010\"/>"));
		EDB edb = objects.getEDB();
		// The lecturer title counts as a teacher title but not as a regular one. So Hanako is a
		// member but never REGULAR.
		edb.s_regularTeacherTitles.add(REGULAR_TITLE);
		edb.s_teacherTitles.add(REGULAR_TITLE);
		edb.s_teacherTitles.add(LECTURER_TITLE);

		mgr = new Manager();
		mgr.setEDB(edb);
		// Fiscal years 2019 and 2020. As asserted below, this gives the period 20190400 to
		// 20210399, April 2019 through March 2021, which is 24 months.
		mgr.setTerm(2019, 2020, true);
		WorksPage.initialize(dir.toString());
	}

	@Test
	void listsAnOrganisationOverTwoFiscalYears() throws Exception {
		assertEquals(2, mgr.getYears());
		// Whole months are written with day 00 at the start and day 99 at the end.
		assertEquals(new EdbDate2(20190400, 20210399), mgr.getPeriod());

		// every stratum is built before buddies are looked for: the old faculty registers itself as
		// a predecessor of its successor
		new Unit(mgr, new EdbEID(20009), new EdbDate2(20150401, 20190331));
		Unit faculty = new Unit(mgr, new EdbEID(20010), mgr.getPeriod());
		WorksStratum<Unit, Unit> ws = faculty.stratum;
		ws.adjustBuddies(mgr, Unit::new);

		// Laboratory is the only member that is an organisation, so it is the only child. Jiro's
		// membership ended in 2015, outside the term.
		assertEquals(List.of(new EdbEID(20011)), new ArrayList<>(ws.m_children.keySet()));
		assertEquals(List.of(new EdbEID(20009)), new ArrayList<>(ws.m_buddies.keySet()));
		// the predecessor keeps the period its own stratum was built for
		assertEquals(new EdbDate2(20150400, 20190399), ws.m_buddies.get(new EdbEID(20009)).getPeriod());

		AffiliatePeriod taro = ws.m_personPeriod.get(new EdbEID(30001));
		// the two title records join into one period
		assertEquals(1, taro.get(AffiliatePeriod.Type.REGULAR).size());
		// Taro's 20190401 to 20210331 splits into 12 months in each fiscal year.
		assertEquals(12.0, taro.getMonths(AffiliatePeriod.Type.REGULAR, FY2019));
		assertEquals(12.0, taro.getMonths(AffiliatePeriod.Type.REGULAR, FY2020));
		AffiliatePeriod hanako = ws.m_personPeriod.get(new EdbEID(30002));
		assertFalse(hanako.affiliated(AffiliatePeriod.Type.REGULAR));
		// Hanako starts on 20200401, so FY2019 has none of her months.
		assertEquals(0.0, hanako.getMonths(AffiliatePeriod.Type.MEMBER, FY2019));
		assertEquals(12.0, hanako.getMonths(AffiliatePeriod.Type.MEMBER, FY2020));
		// an open end is cut at the end of the term
		assertEquals(new EdbDate2(20200400, 20210399), hanako.union(AffiliatePeriod.Type.ANY));
		assertNull(ws.m_personPeriod.get(new EdbEID(30003)));

		faculty.m_personAffiliatePeriod.putAll(ws.m_personPeriod);
		// FY2019 counts only Taro. FY2020 counts Taro and Hanako as members, but still only Taro
		// as regular.
		assertEquals(1, faculty.getNumberOfPersons(AffiliatePeriod.Type.REGULAR, FY2019));
		assertEquals(1, faculty.getNumberOfPersons(AffiliatePeriod.Type.MEMBER, FY2019));
		assertEquals(2, faculty.getNumberOfPersons(AffiliatePeriod.Type.MEMBER, FY2020));
		// 36 = Taro's 24 months + Hanako's 12.
		assertEquals(36.0, faculty.getPersonMonths(AffiliatePeriod.Type.MEMBER, mgr.getPeriod()));
		// The faculty's own months are the term's 24.
		assertEquals(24.0, faculty.getMonths());

		WorksPage page = new WorksPage(mgr.getEDB(), "list");
		// The page is written under the folder given to WorksPage.initialize, hence dir/list.html.
		assertTrue(page.open("list", WorksPage.F_HTML));
		page.print(WorksPage.F_HTML, faculty.createTargetOrganizationTable(page, "対象組織"));
		page.close();
		String html = Files.readString(dir.resolve("list.html"));
		assertTrue(html.contains("New Faculty"), html);
		assertTrue(html.contains("2019年4月〜2021年3月"), html);
		// the predecessor is listed with its period and a link to its page, and its successor named
		assertTrue(html.contains("organization/20009/index.html"), html);
		assertTrue(html.contains("Old Faculty (20009)"), html);
		assertTrue(html.contains("2015年4月〜2019年3月"), html);
		assertTrue(html.contains("→ New Faculty"), html);
		// the child is not listed: it is part of the faculty
		assertFalse(html.contains("Laboratory"), html);
	}

	@Test
	void periodsAreCountedByTheMonth() {
		// December and the next January meet across the year, as March and April do
		AffiliatePeriod ap = new AffiliatePeriod(mgr);
		ap.add(AffiliatePeriod.Type.REGULAR, new EdbDate2(20190615, 20191231));
		ap.add(AffiliatePeriod.Type.REGULAR, new EdbDate2(20200101, 20200331));
		ap.add(AffiliatePeriod.Type.REGULAR, new EdbDate2(20200601, 20200731));
		// 20190615 widens to 20190600. December 2019 and January 2020 meet, so the first two
		// records join, from June 2019 to March 2020. April and May 2020 are a gap, so June to
		// July stays a second period.
		assertEquals(List.of(new EdbDate2(20190600, 20200399), new EdbDate2(20200600, 20200799)),
			new ArrayList<>(ap.get(AffiliatePeriod.Type.REGULAR)));
		// 10 months (June 2019 to March 2020) + 2 months (June and July 2020) = 12.
		assertEquals(12.0, ap.getMonths(AffiliatePeriod.Type.REGULAR));
		// FY2020 runs from April 2020 to March 2021, so only June and July fall in it.
		assertEquals(2.0, ap.getMonths(AffiliatePeriod.Type.REGULAR, FY2020));
		assertEquals(12.0, mgr.periodToMonths(EdbDate2.createCivilYear(2020)));
		// A period whose end comes before its start counts as zero months.
		assertEquals(0.0, mgr.periodToMonths(new EdbDate2(20200501, 20200401)));
	}
}
