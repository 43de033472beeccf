import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.mtmp2.MTMPTestStore;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.content.UTrue;

/**
 * MTMP2Manager run as the gate runs it: -operator EID -dir DIR GET/PUT, Base64 UTLF on standard
 * input and output.
 */
class MTMP2ManagerTest {

	@TempDir
	Path tmp;

	static MTMPTestStore.Result manager(File dir, int operator, String input, String... command) throws Exception {
		// The operator EID goes in as a string argument.
		List<String> args = new java.util.ArrayList<>(List.of("-operator", "" + operator, "-dir", dir.getPath()));
		args.addAll(List.of(command));
		return MTMPTestStore.run("MTMP2Manager", List.of(), args, input);
	}

	static String encode(UDict content) throws Exception {
		// UTLF text as UTF-8 bytes, then Base64: the form the manager reads on standard input.
		return Base64.encode(MTMPTestStore.document(content).getRDF().toString().getBytes(StandardCharsets.UTF_8));
	}

	static UDict decode(String out) throws Exception {
		// Trim drops the trailing newline before Base64 decoding.
		try (StringReader r = new StringReader(new String(Base64.decode(out.trim()), StandardCharsets.UTF_8))) {
			return new UTLF(r).getContentDict();
		}
	}

	static UDict year(String plan, boolean fixed) {
		UDict y = new UDict();
		y.putObject("年度計画", new UString(plan));
		// A FIXED year cannot be changed by a writer (see writerCannotChangeAFixedYear).
		if (fixed) y.putObject("FIXED", new UTrue());
		return y;
	}

	@Test
	void putThenGetReturnsTheContent() throws Exception {
		File dir = MTMPTestStore.make(tmp.toFile());
		UDict content = new UDict();
		content.putObject("y10", year("平成22年度の計画", false));

		MTMPTestStore.Result put = manager(dir, 100001, encode(content), "PUT", "11");
		assertEquals(0, put.status, put.err);
		// The reply carries nothing of the uploaded payload.
		assertEquals("", put.out);

		// A different operator reads back what 100001 stored.
		MTMPTestStore.Result get = manager(dir, 100002, null, "GET", "11");
		assertEquals(0, get.status, get.err);
		// equivalentTo compares content, since decoding yields a new dictionary.
		assertTrue(content.equivalentTo(decode(get.out)));
	}

	@Test
	void writerCannotChangeAFixedYear() throws Exception {
		File dir = MTMPTestStore.make(tmp.toFile());
		UDict content = new UDict();
		content.putObject("y10", year("確定した計画", true));
		content.putObject("y11", year("平成23年度の計画", false));
		assertEquals(0, manager(dir, 100001, encode(content), "PUT", "11").status);

		UDict changed = new UDict();
		changed.putObject("y10", year("書き換えた計画", false));
		changed.putObject("y11", year("書き換えた平成23年度の計画", false));
		MTMPTestStore.Result put = manager(dir, 100002, encode(changed), "PUT", "11");
		// The PUT still succeeds; only the unfixed year takes the new text.
		assertEquals(0, put.status, put.err);

		UDict stored = decode(manager(dir, 100002, null, "GET", "11").out);
		assertEquals("確定した計画", stored.getText(new jp.ac.ixteria.db.utlf.content.UPath("y10", "年度計画"), null));
		assertEquals("書き換えた平成23年度の計画", stored.getText(new jp.ac.ixteria.db.utlf.content.UPath("y11", "年度計画"), null));
	}

	@Test
	void accessFollowsTheMaintainerList() throws Exception {
		File dir = MTMPTestStore.make(tmp.toFile());
		UDict content = new UDict();
		content.putObject("y10", year("計画", false));
		// 100003 is in charge of 12, not of 11, and a writer's first version needs a supervisor.
		assertEquals(1, manager(dir, 100003, encode(content), "PUT", "11").status);
		assertEquals(1, manager(dir, 100002, encode(content), "PUT", "11").status);
		assertEquals(0, manager(dir, 100001, encode(content), "PUT", "11").status);
		// Every maintainer reads; someone not on the list does not.
		assertEquals(0, manager(dir, 100003, null, "GET", "11").status);
		assertEquals(1, manager(dir, 100099, null, "GET", "11").status);
	}

	static String xlsText(File f) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Workbook wb = WorkbookFactory.create(f)) {
			// One line per cell across all sheets, so contains matches wherever the text lies.
			for (Sheet s : wb) for (Row r : s) for (Cell c : r) sb.append(c.toString()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * -local print writes every report of each category with content into its folder, the
	 * summaries into for-directors and the lists into ../@University.
	 */
	@Test
	void localPrintWritesTheReports() throws Exception {
		File dir = MTMPTestStore.make(tmp.resolve("MTMP2").toFile());
		// Lists go to ../@University, so this sibling of the MTMP2 folder must exist first.
		tmp.resolve("@University").toFile().mkdirs();
		for (String code : new String[] {"11", "12"}) {
			UDict content = new UDict();
			UDict y = year("計画" + code + "の年度計画", false);
			y.putObject("進捗状況", new UString("III"));
			content.putObject("y10", y);
			MTMPTestStore.store(dir, code, content);
		}
		EdbGateServer gate = MTMPTestStore.startGate(tmp);
		MTMPTestStore.Result r;
		try {
			r = MTMPTestStore.run("MTMP2Manager", MTMPTestStore.localOptions(gate, tmp),
					List.of("-local", "-dir", dir.getPath(), "print"), null);
		} finally {
			// Stopped in finally, so a failed run does not leave the gate running.
			gate.stop();
		}
		assertEquals(0, r.status, r.err);
		for (String code : new String[] {"11", "12"}) {
			File d = new File(dir, code);
			String html = Files.readString(new File(d, "reporty10.html").toPath());
			assertTrue(html.contains("計画" + code + "の年度計画"), html);
			try (XWPFDocument docx = new XWPFDocument(Files.newInputStream(new File(d, "reporty10.docx").toPath()));
					XWPFWordExtractor ex = new XWPFWordExtractor(docx)) {
				assertTrue(ex.getText().contains("計画" + code + "の年度計画"));
			}
			assertTrue(xlsText(new File(d, "reporty10.xls")).contains("計画" + code + "の年度計画"));
		}
		// The year summary lists both plans; no report is left under a temporary name.
		String summary = Files.readString(new File(dir, "for-directors/progressy10.html").toPath());
		assertTrue(summary.contains("学生の学びを支える") && summary.contains("研究を進める"), summary);
		try (java.util.stream.Stream<Path> all = Files.walk(tmp)) {
			// Matches names with digits after the extension, such as reporty10.html1. The expected
			// list is empty.
			assertEquals(List.of(), all.map(Path::toString).filter(s -> s.matches(".*\\.(html|docx|xls)\\d+.*")).toList());
		}
		assertTrue(new File(tmp.toFile(), "@University/charger2.html").exists());
	}
}
