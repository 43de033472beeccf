package jp.ac.ixteria.edb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.edb.doc.DOCX;

/**
 * One document (heading, paragraph, table, list) written by every document engine and read back.
 */
public class EdbDocTest {

	/**
	 * Shared by every test and standalone, so no gate is asked.
	 */
	static EDB edb;

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() throws Exception {
		// The DOCX engine reads its page template from the URL of this setting: a template made here.
		Path template = tmp.resolve("A4P.docx");
		// A one-paragraph document is enough for the DOCX engine to open as its template.
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream os = new FileOutputStream(template.toFile())) {
			d.createParagraph().createRun().setText("template");
			d.write(os);
		}
		// This is set here, before any test makes a DOCX engine.
		System.setProperty("jp.ac.ixteria.edb.doc.docx.template", template.toUri().toString());
		edb = new EDB();
		edb.standalone();
	}

	/**
	 * Writes the same content for every engine: a heading, a paragraph whose < and & test
	 * escaping, a two-column table with a header row and a quoted cell, and a two-item list. It
	 * returns the buffer as it stands after the trailer.
	 */
	static byte[] write(EdbDoc doc, ByteArrayOutputStream bo) {
		doc.putDocumentHeader("Report");
		doc.print(EdbDoc.createHeading(1, "見出し Heading"));
		doc.print(EdbDoc.createParagraph("a < b & c"));
		EdbDoc.Container head = EdbDoc.createTableHead().add(EdbDoc.createTableRow()
				.add(EdbDoc.createCell("名前", EdbDoc.CellType.Header), EdbDoc.createCell("値", EdbDoc.CellType.Header)));
		EdbDoc.Container body = EdbDoc.createTableBody()
				.add(EdbDoc.createTableRow().add(EdbDoc.createCell("alpha"), EdbDoc.createCell("1")))
				.add(EdbDoc.createTableRow().add(EdbDoc.createCell("say \"hi\""), EdbDoc.createCell("2")));
		doc.print(EdbDoc.createTable(new EdbDoc.TableWidth(100, 50, 50)).add(head, body));
		doc.print(EdbDoc.createListing(EdbDoc.ListingType.Unordered)
				.add(EdbDoc.createListItem("item one"), EdbDoc.createListItem("item two")));
		doc.putDocumentTrailer();
		return bo.toByteArray();
	}

	/**
	 * getInstance must know the DML name and report the same name back.
	 */
	static byte[] write(String dml) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo, true, "UTF-8");
		EdbDoc doc = EdbDoc.getInstance(edb, dml, ps);
		assertNotNull(doc, dml);
		assertEquals(dml, doc.getDML());
		byte[] b = write(doc, bo);
		ps.flush();
		// Bytes the PrintStream still held reach bo only after the flush, so the longer of the two
		// copies is the complete output.
		return bo.toByteArray().length > b.length ? bo.toByteArray() : b;
	}

	static String text(String dml) throws Exception {
		return new String(write(dml), StandardCharsets.UTF_8);
	}

	@Test
	void textEngines() throws Exception {
		String html = text("HTML");
		assertTrue(html.contains("<title>Report</title>"), html);
		assertTrue(html.contains("<h1>見出し Heading</h1>"), html);
		assertTrue(html.contains("<p>a &lt; b &amp; c</p>"), html);
		assertTrue(html.matches("(?s).*<th>名前</th>\\s*<th>値</th>.*<td>alpha</td>\\s*<td>1</td>.*"), html);
		assertTrue(html.matches("(?s).*<ul>\\s*<li>item one</li>\\s*<li>item two</li>\\s*</ul>.*"), html);

		// CSV quotes every field and doubles an inner quote, so say "hi" becomes "say ""hi""".
		List<String> csv = List.of(text("CSV").split("\n"));
		assertTrue(csv.contains("\"alpha\",\"1\""), csv.toString());
		assertTrue(csv.contains("\"say \"\"hi\"\"\",\"2\""), csv.toString());
		List<String> tsv = List.of(text("TSV").split("\n"));
		assertTrue(tsv.contains("\"alpha\"\t\"1\""), tsv.toString());
		List<String> plain = List.of(text("PLAIN").split("\n"));
		// PLAIN writes cells unquoted, each followed by a comma, and each list item as its own
		// line.
		assertTrue(plain.contains("alpha,1,") && plain.contains("item two"), plain.toString());

		String tex = text("TeX");
		// TeX writes < as {$<$} and & as \&.
		assertTrue(tex.contains("a {$<$} b \\& c"), tex);
		assertTrue(tex.contains("\\begin{itemize}") && tex.contains("\\item{} item one"), tex);
		// a table built as content gets its column count and & between cells
		assertTrue(tex.contains("{|*{2}{c|}") && tex.contains("名前&値\\\\\\hline\n") && tex.contains("alpha&1\\\\\\hline\n"), tex);
		// the column spec closes its brace and the top rule comes before any row
		assertTrue(tex.contains("\\begin{longtable}{|*{2}{c|}}\n\\hline\n名前"), tex);

		String xml = text("XML");
		assertTrue(xml.contains("a &lt; b &amp; c") && xml.contains("say &quot;hi&quot;"), xml);
	}

	/**
	 * getStringCellValue throws on a numeric cell, so these rows pass only if the engine wrote "1"
	 * and "2" as text.
	 */
	static List<List<String>> rows(Sheet sheet) {
		List<List<String>> rows = new ArrayList<>();
		for (Row r : sheet) {
			List<String> cells = new ArrayList<>();
			for (Cell c : r) cells.add(c.getStringCellValue());
			rows.add(cells);
		}
		return rows;
	}

	@Test
	void spreadsheetEngines() throws Exception {
		for (String dml : new String[] {"XLSX", "XLS"}) {
			try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(write(dml)))) {
				List<List<String>> table = null;
				// The table's sheet is found by its header row, whatever the order or names of the
				// sheets.
				for (Sheet sheet : wb) {
					List<List<String>> rows = rows(sheet);
					if (rows.contains(List.of("名前", "値"))) table = rows;
				}
				assertNotNull(table, dml);
				assertEquals(List.of(List.of("名前", "値"), List.of("alpha", "1"), List.of("say \"hi\"", "2")), table, dml);
			}
		}
	}

	@Test
	void docxEngine() throws Exception {
		try (XWPFDocument d = new XWPFDocument(new ByteArrayInputStream(write("DOCX")))) {
			List<String> paragraphs = new ArrayList<>();
			for (XWPFParagraph p : d.getParagraphs()) paragraphs.add(p.getText());
			// 見出しは段落を区切らず、続く段落と同じ段落に入る
			assertTrue(paragraphs.contains("見出し Headinga < b & c"), paragraphs.toString());
			assertTrue(paragraphs.contains("item one") && paragraphs.contains("item two"), paragraphs.toString());
			// The header row and both body rows make a single table of three rows.
			assertEquals(1, d.getTables().size());
			XWPFTable t = d.getTables().get(0);
			assertEquals(3, t.getNumberOfRows());
			assertEquals("名前", t.getRow(0).getCell(0).getText());
			assertEquals("alpha", t.getRow(1).getCell(0).getText());
			// 文字の大きさは基準の10ptで書かれる(半ポイント単位の w:sz)
			assertEquals(10.0, t.getRow(1).getCell(0).getParagraphs().get(0).getRuns().get(0).getFontSizeAsDouble());
			assertEquals("2", t.getRow(2).getCell(1).getText());
		}
	}

	@Test
	void docxParagraphStartingWithLink() throws Exception {
		// a link with no text before it in its paragraph
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo, true, "UTF-8");
		EdbDoc doc = EdbDoc.getInstance(edb, "DOCX", ps);
		doc.putDocumentHeader("Report");
		// The link is the first thing in its paragraph; its text and the text after it must end up
		// in one paragraph.
		doc.print(EdbDoc.createParagraph().add(new EdbDoc.Text("site").linkTo("http://example.org/"), new EdbDoc.Text(" after")));
		doc.putDocumentTrailer();
		ps.flush();
		try (XWPFDocument d = new XWPFDocument(new ByteArrayInputStream(bo.toByteArray()))) {
			List<String> paragraphs = new ArrayList<>();
			for (XWPFParagraph p : d.getParagraphs()) paragraphs.add(p.getText());
			assertTrue(paragraphs.contains("site after"), paragraphs.toString());
		}
	}

	@Test
	void docxWithoutTemplateStillWrites() throws Exception {
		// テンプレートが読めなければ空の文書から作る
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bo, true, "UTF-8");
		// The template URL names a file that is never created.
		EdbDoc doc = EdbDoc.getInstance(edb, new DOCX(tmp.resolve("none.docx").toUri().toString(), "A4", 10.5, false, false), ps);
		write(doc, bo);
		try (XWPFDocument d = new XWPFDocument(new ByteArrayInputStream(bo.toByteArray()))) {
			assertEquals("alpha", d.getTables().get(0).getRow(1).getCell(0).getText());
		}
	}
}
