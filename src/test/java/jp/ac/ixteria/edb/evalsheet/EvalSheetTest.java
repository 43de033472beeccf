package jp.ac.ixteria.edb.evalsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import edbgate.GateFixture;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;

/**
 * The evaluation sheet (batch mode, no windows shown) against the EDB gate stand-in, logged in as
 * 100002.
 */
class EvalSheetTest {

	@TempDir
	static Path tmp;
	static EdbGateServer server;
	static EDB edb;
	static final EdbEID PERSON = new EdbEID(100002);

	@BeforeAll
	static void startStandIn() throws Exception {
		server = GateFixture.startForClient(tmp);
		edb = new EDB();
		assertTrue(edb.connect(PERSON, "hanako-pass".toCharArray()));
		// Batch mode stays on for the whole class and is turned off in stopStandIn, since it is
		// static state.
		EvalSheet.setBatchProcessing(true);
	}

	@AfterAll
	static void stopStandIn() {
		EvalSheet.setBatchProcessing(false);
		// edb is null if setup failed before it was assigned.
		if (edb != null) edb.terminate();
		GateFixture.stop(server);
	}

	/**
	 * Key-value pairs: a String becomes a UString, an Integer a UInteger, and anything else is
	 * cast to Double. An odd count of arguments throws.
	 */
	static UDict item(Object... kv) {
		UDict d = new UDict();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			d.putNodeObject((String) kv[i], v instanceof String ? new UString((String) v) : v instanceof Integer ? new UInteger((Integer) v) : new UReal((Double) v));
		}
		return d;
	}

	/**
	 * A section is a dict mapping its id to an array of item dicts.
	 */
	static UDict section(String id, UDict... items) {
		UArray a = new UArray();
		for (UDict d : items) a.addObject(d);
		UDict s = new UDict();
		s.putObject(id, a);
		return s;
	}

	@Test
	void sheetSavedToServerIsDownloadedEqual() throws Exception {
		UDict dict = new UDict();
		dict.putNodeObject("EID", new UInteger(PERSON.get()));
		dict.putNodeObject("AGE", new UString("SENIOR"));
		dict.putNodeObject("YEAR", new UInteger(2023));
		UDict education = section("①", item("Text", "『線形代数』，2023年度，前期．", "A", 3.0, "B", 1.0, "C", 30.0));
		// Category (1) gets sections ① and ② in one dict.
		education.merge(section("②", item("Text", "例 一郎，M1，『研究』．", "Kind", "(2)", "A", 90.0, "B", 1.0)), false);
		dict.putObject("(1)", education);
		dict.putObject("(2)", section("②", item("EID", 70001, "Kind", "(4)", "A", 50.0, "B", 0.2)));
		dict.putObject("(A)", section("○", item("Text", "補足の内容")));
		UTLF utlf = new UTLF();
		utlf.setContentDict(dict);

		// Parsing may ask the gate; assertTimeoutPreemptively runs it in another thread and aborts
		// it, so the test fails instead of hanging.
		EvalSheet2014 sheet = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			EvalSheet2014 es = (EvalSheet2014) EvalSheet.createEmptyEvalSheet(edb, 2023);
			assertTrue(es.parseEvalSheetData(utlf, 2023));
			return es;
		});
		// Education: 3×1×30 + 90×1; research: 50×0.2.
		assertEquals(180.0, sheet.getCategories().get(0).getTotal(), 1e-9);
		assertEquals(10.0, sheet.getCategories().get(1).getTotal(), 1e-9);

		assertTrue(sheet.upload(2023, PERSON));
		EvalSheet2014 down = (EvalSheet2014) assertTimeoutPreemptively(Duration.ofSeconds(60), () -> EvalSheet.downloadEvalSheet(edb, PERSON, 2023));

		UDict sent = sheet.makeEvalSheetUTLF().getContentDict();
		UDict got = down.makeEvalSheetUTLF().getContentDict();
		// Both dicts are made by the sheets themselves, so equivalence shows the upload and
		// download lost no value.
		assertTrue(sent.equivalentTo(got), got.toString());
		assertEquals(PERSON, down.getPersonEID());
		assertEquals(180.0, down.getCategories().get(0).getTotal(), 1e-9);
		// Section index 1 of the first category is ②.
		assertEquals("(2)", ((SectionItem2014) down.getCategories().get(0).getSections().get(1).getItems().get(0)).valueKind);
		assertEquals(new EdbEID(70001), down.getCategories().get(1).getSections().get(1).getItems().get(0).eid());
		// Category index 6 is where (A) goes.
		assertEquals("補足の内容", ((SectionItem2014) down.getCategories().get(6).getSections().get(0).getItems().get(0)).valueText);
	}

	/**
	 * An item of a 2005 sheet dropped on the same section of a 2014 sheet comes in as that
	 * section's item with its values.
	 */
	@Test
	void item2005MovedInto2014SheetKeepsItsValues() {
		// Year 2013 gives a 2005 sheet and 2023 a 2014 sheet, as the casts require.
		EvalSheet2005 old = (EvalSheet2005) EvalSheet.createEmptyEvalSheet(edb, 2013);
		EvalSheet2014 sheet = (EvalSheet2014) EvalSheet.createEmptyEvalSheet(edb, 2023);
		ESSection2005 from = old.getCategories().get(0).getSections().get(1);
		SectionItem2005 item = from.createItem();
		item.valueText = "例 一郎，M1，『研究』．";
		item.valueKind = "(2)";
		item.valueA = 90;
		item.valueB = 1;
		ESSection2014 to = sheet.getCategories().get(0).getSections().get(1);
		// The item can move only between sections with the same CSID.
		assertEquals(from.getCSID(), to.getCSID());

		to.addNewItem(0, item);

		List<SectionItem> items = to.getItems();
		SectionItem2014 moved = (SectionItem2014) items.get(0);
		assertEquals(SectionItem2014.Education2.class, moved.getClass());
		assertEquals("例 一郎，M1，『研究』．", moved.valueText);
		assertEquals("(2)", moved.valueKind);
		// The result is A × B = 90 × 1.
		assertEquals(90.0, moved.getResult(), 1e-9);
	}

	/**
	 * A supervised student without a classification is imported into a 2005 sheet as an item with
	 * no kind chosen.
	 */
	@Test
	void studentWithoutClassificationIsImportedInto2005Sheet() {
		EvalSheet2005 old = (EvalSheet2005) EvalSheet.createEmptyEvalSheet(edb, 2013);
		ESSection2005 sec = old.getCategories().get(0).getSections().get(1);
		UDict student = item("氏名", "例 二郎", "研究題目", "研究");
		UDict dict = new UDict();
		dict.putObject("指導学生", student);

		List<SectionItem2005> items = new java.util.ArrayList<>(sec.createItem().importSupplement(sec, dict));

		assertEquals(1, items.size());
		// With no year given, ○年生 stands in that place.
		assertEquals("例 二郎，○年生，『研究』．", items.get(0).valueText);
	}
}
