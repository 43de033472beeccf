import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import edbgate.GateFixture;
import jp.ac.ixteria.db.rmi.LocalGridHost;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * EdbOE, the organisation-evaluation batch, run as its own process (it ends with System.exit) on a
 * made configuration and data folder, standalone (no connect-EDB), one command per run as it is
 * used: make-base, then the commands that fill the organisations' dictionaries, then print; and
 * make-hierarchy and import-EDB connected to the EDB gate stand-in (a copy of stubs/data).
 */
class EdbOETest {

	@TempDir
	Path dir;
	Path data;
	Path print;

	@BeforeEach
	void makeConfiguration() throws Exception {
		data = Files.createDirectories(dir.resolve("data"));
		print = dir.resolve("print");

		UArray orgs = new UArray();
		orgs.addObject(org(1, 20001, "大学", "大学", "大学", "総括"));
		orgs.addObject(org(2, 20002, "工学部", "大学|工学部", "学部", "教育"));
		orgs.addObject(org(2, 20003, "理学部", "大学|理学部", "学部", "研究"));
		UDict list = new UDict();
		list.putObject("", orgs);
		save(data.resolve("organization-list.utlf"), list);

		UDict operation = new UDict();
		// These commands need only an empty dictionary. A command missing from operation prints
		// the usage instead (see commandMissingFromTheOperationsLeavesTheBaseAlone).
		for (String c : new String[] { "make-base", "clear-dictionary", "process", "print" }) {
			operation.putObject(c, new UDict());
		}
		UDict source = new UDict();
		source.putObject("file", new UString("admissions.utlf"));
		source.putObject("srcpath", new UString("入学者"));
		// Repeated addObject builds dstpath as 教育/入学/入学者, the path under which the imported
		// figures are checked.
		source.addObject("dstpath", new UString("教育"));
		source.addObject("dstpath", new UString("入学"));
		source.addObject("dstpath", new UString("入学者"));
		UDict imp = new UDict();
		imp.putObject("source", source);
		operation.putObject("import", imp);
		UDict append = new UDict();
		// A folder name under the data folder, read by
		// appendReadsTheWorkbooksOfItsSourceFolderUnderTheDataFolder.
		append.putObject("source", new UString("sheets"));
		operation.putObject("append", append);

		UDict conf = new UDict();
		conf.putObject("title", new UString("組織評価"));
		conf.putObject("organization-EID", new UInteger(20001));
		conf.putObject("operation", operation);
		save(dir.resolve("conf.utlf"), conf);

		UDict graph = new UDict();
		graph.putObject("Plotter", new UString("/usr/bin/gnuplot"));
		// Created here because the batch is given this folder and does not make it.
		graph.putObject("TemporaryDirectory", new UString(Files.createDirectories(dir.resolve("tmp")).toString()));
		graph.putObject("FontDirectory", new UString(dir.toString()));
		save(dir.resolve("graph.utlf"), graph);
	}

	static UDict org(int layer, int eid, String name, String id, String attr, String field) {
		UDict d = new UDict();
		d.putObject("Layer", new UInteger(layer));
		d.putObject("EID", new UInteger(eid));
		d.putObject("Name", new UString(name));
		d.putObject("組織ID", new UString(id));
		d.putObject("NIAD", new UString("N" + eid));
		d.putObject("属性", new UString(attr));
		// The field name is stored as a true flag; make-base reports it under Fields.
		d.putObject(field, UBoolean.create(true));
		return d;
	}

	static void save(Path file, UDict content) throws Exception {
		UTLF u = new UTLF();
		u.setContentDict(content);
		u.save(file.toFile());
	}

	static UDict load(Path file) throws Exception {
		assertTrue(Files.exists(file), file + " is written");
		return new UTLF(file.toFile()).getContentDict();
	}

	/** settings of the EDB gate the batch connects to, when a test starts one */
	List<String> gate = new ArrayList<>();

	String edboe(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		// Passed on every run, but form.utlf is only written by the tests that print.
		cmd.add("-Dedboe.form=" + dir.resolve("form.utlf").toUri());
		cmd.addAll(gate);
		cmd.add("EdbOE");
		// These relative paths resolve against dir, because the process is started there.
		cmd.addAll(Arrays.asList("-conf", "conf.utlf", "-graph-conf", "graph.utlf", "-datadir", "data", "-printdir", "print", "-nograph"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(LocalGridHost.command(cmd.toArray(new String[0]))).directory(dir.toFile()).redirectErrorStream(true).start();
		// Stdin is closed so the batch cannot wait for console input.
		p.getOutputStream().close();
		// Stderr is merged and all output is read before waitFor, so a full pipe cannot stall the
		// child.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), out);
		assertEquals(0, p.exitValue(), out);
		// errors the batch only logs are single lines; a stack trace means it broke off
		assertFalse(out.contains("\tat "), out);
		return out;
	}

	static String text(UDict d, String... path) {
		// Null is the default, so a missing path gives null for assertNull.
		return d.getText(new UPath(path), null);
	}

	@Test
	void makeBaseImportProcessAndPrintWritePages() throws Exception {
		edboe("make-base");
		UDict base = load(data.resolve("organization-evaluation.utlf"));
		assertEquals("工学部", text(base, "20002", "Name"));
		assertEquals("大学|工学部", text(base, "20002", "組織ID"));
		assertEquals("2", text(base, "20002", "Layer"));
		assertEquals("教育", text(base, "20002", "Fields"));
		// every organisation's dictionary starts from what the base says of it
		edboe("clear-dictionary");
		// clear-dictionary seeds each organisation's summary from the base, EID included.
		assertEquals("20001", text(load(print.resolve("organization/20001/summary.utlf")), "EID"));

		UArray rows = new UArray();
		rows.addObject(admission("大学|工学部", "120", "100"));
		// 2021 sums to 120 + 80 = 200 and 2020 to 100, from 工学部 alone since 理学部 has no 2020
		// figure. No row has 2019, so that stays null. 医学部 is not in the list and is only
		// reported.
		rows.addObject(admission("大学|理学部", "80", null));
		rows.addObject(admission("大学|医学部", "99", "99"));
		UDict admissions = new UDict();
		admissions.putObject("", rows);
		save(data.resolve("admissions.utlf"), admissions);
		String out = edboe("import");
		// a record for an organisation that is not in the list is reported and left out
		assertTrue(out.contains("importUTLF: cannot find :大学|医学部"), out);
		UDict eng = load(print.resolve("organization/20002/summary.utlf"));
		// The year key comes from the row's 入学者/2021 and lands under dstpath.
		assertEquals("120", text(eng, "教育", "入学", "入学者", "2021"));

		// process sums what the children hold into a parent that has no value of its own
		edboe("process");
		UDict top = load(print.resolve("organization/20001/summary.utlf"));
		assertEquals("200", text(top, "教育", "入学", "入学者", "2021"));
		assertEquals("100", text(top, "教育", "入学", "入学者", "2020"));
		assertNull(text(top, "教育", "入学", "入学者", "2019"));

		UDict form = new UDict();
		form.putObject("Name", new UString("組織評価"));
		form.addObject("Column", column("総括", null));
		form.addObject("Column", column("教育", null, column("入学", null, column("入学者", "integer"))));
		UTLF u = new UTLF();
		// The format mark is what makes this file a form rather than plain content.
		u.setFormat(UTLFForm.getFormURI());
		u.setContentDict(form);
		u.save(dir.resolve("form.utlf").toFile());
		edboe("print");
		String index = Files.readString(print.resolve("index.html"));
		assertTrue(index.contains("organization/20002/index.html"), index);
		assertTrue(index.contains("organization/20003/index.html"), index);
		// only the second layer is listed
		assertFalse(index.contains("organization/20001/index.html"), index);
		assertTrue(Files.readString(print.resolve("description.html")).contains("入学者</span> … 入学者の説明"));
		String page = Files.readString(print.resolve("organization/20002/index.html"));
		assertTrue(page.contains("工学部"), page);
		assertTrue(page.contains("教員数"), page);
		assertTrue(page.contains("../../index.html#20002"), page);
		// the category page the index links to, with the imported figures and gnuplot's graph
		String education = Files.readString(print.resolve("organization/20002/Education.html"));
		assertTrue(education.contains("<span style=\"font-weight:bold;\">120</span>"), education);
		assertTrue(education.contains("<img src=\"../../organization/20002/1-misc-1.png\""), education);
		assertTrue(Files.size(print.resolve("organization/20002/1-misc-1.png")) > 0);
	}

	static UDict column(String name, String type, UDict... sub) {
		UDict c = new UDict();
		c.putObject("Name", new UString(name));
		c.putObject("Description", new UString(name + "の説明"));
		if (type != null) c.putObject("Type", new UString(type));
		for (UDict s : sub) c.addObject("Column", s);
		return c;
	}

	static UDict admission(String org, String y2021, String y2020) {
		UDict d = new UDict();
		d.putObject("組織", new UString(org));
		d.putObject(new UPath("入学者", "2021"), new UString(y2021));
		if (y2020 != null) d.putObject(new UPath("入学者", "2020"), new UString(y2020));
		return d;
	}

	@Test
	void printWritesTheNativePageOfTheItemsAppendRequestNativeAdds() throws Exception {
		UArray orgs = new UArray();
		orgs.addObject(org(1, 20001, "大学", "徳島大学", "大学", "総括"));
		orgs.addObject(org(2, 20002, "工学部", "徳島大学|工学部", "学部", "教育"));
		UDict list = new UDict();
		list.putObject("", orgs);
		save(data.resolve("organization-list.utlf"), list);
		UDict conf = new UTLF(dir.resolve("conf.utlf").toFile()).getContentDict();
		// UPath creates the nested operation/append-request-native dictionaries as needed.
		conf.putObject(new UPath("operation", "append-request-native", "year"), new UInteger(2021));
		conf.putObject(new UPath("operation", "append-request-native", "source"), new UString("native.utlf"));
		save(dir.resolve("conf.utlf"), conf);
		UDict item = new UDict();
		// The organisation is named by Name, not by 組織ID. Only the part of 項目 after the colon
		// appears on the page.
		item.putObject("組織", new UString("工学部"));
		item.putObject("項目", new UString("留学生:受入"));
		item.putObject("ID", new UString("人数"));
		item.putObject("回答", new UString("12"));
		UArray items = new UArray();
		items.addObject(item);
		UDict requests = new UDict();
		requests.putObject("", items);
		save(data.resolve("native.utlf"), requests);
		UDict form = new UDict();
		form.putObject("Name", new UString("組織評価"));
		UTLF u = new UTLF();
		u.setFormat(UTLFForm.getFormURI());
		u.setContentDict(form);
		u.save(dir.resolve("form.utlf").toFile());

		edboe("make-base");
		edboe("append-request-native");
		// Options go before the command name, which ends the argument list.
		edboe("-databookurl", "../../", "print");
		// the organisation's page links 固有評価 to the page print writes beside it
		assertTrue(Files.readString(print.resolve("organization/20002/index.html")).contains("href=\"../../organization/20002/Native.html\""));
		String nativePage = Files.readString(print.resolve("organization/20002/Native.html"));
		assertTrue(nativePage.contains("<span style=\"font-weight:bold;\">受入</span>"), nativePage);
		assertTrue(nativePage.contains("<span style=\"font-weight:bold;\">12</span>"), nativePage);
	}

	@Test
	void appendReadsTheWorkbooksOfItsSourceFolderUnderTheDataFolder() throws Exception {
		edboe("make-base");
		Path sheets = Files.createDirectories(data.resolve("sheets"));
		try (Workbook wb = new HSSFWorkbook(); OutputStream os = Files.newOutputStream(sheets.resolve("eng.xls"))) {
			Sheet sheet = wb.createSheet("大学|工学部");
			// The sheet is named by 組織ID. Empty strings create no cell, so 留学生 has no 2020 value.
			// 入試:倍率 becomes the path 入試/倍率, and 芸術 is not a known field, so it is reported and
			// skipped.
			String[][] cells = {
				{ "分野", "項目", "2021年度", "2020年度" },
				{ "教育", "入試:倍率", "3.5", "3.1" },
				{ "固有評価", "留学生", "12", "" },
				{ "芸術", "作品", "1", "" },
			};
			for (int r = 0; r < cells.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < cells[r].length; c++) {
					if (!cells[r][c].isEmpty()) row.createCell(c).setCellValue(cells[r][c]);
				}
			}
			wb.write(os);
		}
		String out = edboe("append");
		assertTrue(out.contains("File: eng.xls"), out);
		assertTrue(out.contains("Invalid field name : 芸術"), out);
		UDict eng = load(print.resolve("organization/20002/summary.utlf"));
		assertEquals("3.5", text(eng, "教育", "入試", "倍率", "2021"));
		assertEquals("3.1", text(eng, "教育", "入試", "倍率", "2020"));
		assertEquals("12", text(eng, "固有評価", "留学生", "2021"));
		assertNull(text(eng, "固有評価", "留学生", "2020"));
	}

	@Test
	void commandMissingFromTheOperationsLeavesTheBaseAlone() throws Exception {
		edboe("make-base");
		Path base = data.resolve("organization-evaluation.utlf");
		String before = Files.readString(base);
		String out = edboe("import-comment");
		assertTrue(out.contains("Usage: EdbOE"), out);
		// The base must be unchanged byte for byte and still load.
		assertEquals(before, Files.readString(base));
		assertNotNull(load(base));
	}

	@Test
	void importEDBWritesTheDetailPagesOfTheGatesOrganizationWithItsTeachersAndWorks() throws Exception {
		UArray orgs = new UArray();
		orgs.addObject(org(1, 20001, "工学部", "工学部", "学部", "研究"));
		UDict list = new UDict();
		list.putObject("", orgs);
		save(data.resolve("organization-list.utlf"), list);
		UDict conf = new UTLF(dir.resolve("conf.utlf").toFile()).getContentDict();
		conf.putObject("organization-EID", new UInteger(20001));
		UDict connected = new UDict();
		// The same dictionary serves both operations, and each needs connect-EDB.
		connected.putObject("connect-EDB", UBoolean.create(true));
		connected.putObject("GetEDBWorks", UBoolean.create(true));
		conf.putObject(new UPath("operation", "make-hierarchy"), connected);
		conf.putObject(new UPath("operation", "import-EDB"), connected);
		save(dir.resolve("conf.utlf"), conf);

		EdbGateServer server = GateFixture.start(dir.resolve("gate-data"), dir.resolve("gate-pki"));
		try {
			// Gate settings are added before the class name in each command line.
			server.clientProperties().forEach((k, v) -> gate.add("-D" + k + "=" + v));
			edboe("make-base");
			edboe("make-hierarchy");
			edboe("import-EDB");
		} finally {
			// Stopped in finally, so a failed run does not leave the server running.
			GateFixture.stop(server);
		}
		assertTrue(Files.exists(print.resolve("contents2.html")));
		// the stand-in's faculty: its two teachers, and the conference one of them held in 2021
		String y2021 = Files.readString(print.resolve("organization/20001/2021.html"));
		assertTrue(y2021.contains("工学部 (2021年度)"), y2021);
		assertTrue(y2021.contains("見本 太郎") && y2021.contains("試験 次郎"), y2021);
		assertTrue(y2021.contains("見本シンポジウム"), y2021);
		// each kind's heading stands in the page's container, right above its table
		assertTrue(y2021.matches("(?s).*id=\"container\".*<h3 id=\"[^\"]+\">[^<]+</h3>\\s*<table.*"), y2021);
		assertFalse(Files.readString(print.resolve("organization/20001/2020.html")).contains("見本シンポジウム"));
	}
}
