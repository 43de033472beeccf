import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.db.rmi.LocalGridHost;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * "PPSimulate create-ppsimbase-spreadsheet" on a made personnel UTLF file.
 */
@Timeout(300)
class PPSimulateTest {
	@TempDir
	Path tmp;

	/**
	 * Builds one person with a single 在職歴 entry. A null end leaves out 終了, so the appointment has
	 * no end.
	 */
	private static UDict person(String id, String pin, String name, String affiliation, String job, String begin, String end) {
		UDict history = new UDict();
		history.putObject("開始", new UDate(begin));
		if (end != null) history.putObject("終了", new UDate(end));
		history.putObject("所属1", new UString(affiliation));
		history.putObject("職名", new UString(job));
		history.putObject("任免区分", new UString("採用"));
		UArray histories = new UArray();
		histories.addObject(history);
		UDict p = new UDict();
		p.putObject("PID", new UReference(id));
		p.putObject("個人番号", new UString(pin));
		p.putObject("氏名", new UString(name));
		p.putObject("定年退職日", new UDate("2040-03-31"));
		p.putObject("在職歴", histories);
		return p;
	}

	@Test
	void writesPPSimBaseSheets() throws Exception {
		UDict persons = new UDict();
		persons.putObject("utlf:P0001/ppsim", person("utlf:P0001/ppsim", "0001", "阿波 太郎", "工学部", "教授", "2015-04-01", null));
		// left before the simulated period
		persons.putObject("utlf:P0002/ppsim", person("utlf:P0002/ppsim", "0002", "阿波 花子", "理学部", "助教", "2010-04-01", "2012-03-31"));
		UTLF u = new UTLF();
		u.setContent(new UTLFContent(persons));
		File in = tmp.resolve("persons.utlf").toFile();
		UTLFFactory.save(in, u);
		File out = tmp.resolve("out").toFile();
		// the output folders are prepared beforehand (a division's folder holds its 任免計画.xlsx)
		new File(out, "全学").mkdirs();

		// Runs PPSimulate in a child JVM; its log is the failure message when the sheet is
		// missing.
		String log = LocalGridHost.java(tmp, "PPSimulate", "create-ppsimbase-spreadsheet", "-in", in.toString(), "-out", out.toString());

		File xlsx = new File(out, "全学/ppsimbase.xlsx");
		assertTrue(xlsx.exists(), log);
		// Opened read-only with no password, so the check does not change the written file.
		try (Workbook book = WorkbookFactory.create(xlsx, null, true)) {
			Sheet sheet = book.getSheet("所属1");
			assertNotNull(sheet);
			List<String> names = new ArrayList<>();
			// Column 1 holds the names: the header row, then only P0001, since P0002's history
			// ended before the period.
			for (Row row : sheet) names.add(row.getCell(1).getStringCellValue());
			assertEquals(List.of("氏名", "阿波 太郎"), names);
			Row header = sheet.getRow(0);
			// Column 5 is headed with the date 2019-04-01 and holds each person's 所属1 in that
			// column.
			assertEquals("2019-04-01", header.getCell(5).getStringCellValue());
			assertEquals("工学部", sheet.getRow(1).getCell(5).getStringCellValue());
		}
		// The run writes one of the two log books, and the test accepts either name.
		assertTrue(new File(out, "全学/処理ログ.xlsx").exists() || new File(out, "全学/処理ログ-エラー.xlsx").exists());
	}
}
