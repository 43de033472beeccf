package jp.ac.ixteria.edb.print;

import static jp.ac.ixteria.edb.EdbTestTables.column;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTestTables;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * Two tuples of a table printed in the SPREADSHEET style into an XLSX document, as the browsers'
 * Output command prints a catalogue: a header row from the table, then one row per tuple.
 */
public class SPREADSHEETTest {

	static void add(EdbTuple tuple, String xn, String en, String ja) {
		EdbTC tc = tuple.seek(xn);
		if (tc == null) {
			// The first datum of a column makes its container from the table's column definition;
			// later datums are added to the same container.
			tc = new EdbTC(tuple, tuple.getTable().seek(xn));
			tuple.append(tc);
		}
		// The datum refers to no EID. A null English or Japanese text leaves that language empty.
		tc.add(new EdbDatum(tc, EdbEID.NULL, en, ja, null));
	}

	@Test
	void twoTuplesAsRows() throws Exception {
		EDB edb = new EDB();
		edb.standalone();
		EdbTable table = EdbTestTables.define(edb, EdbTestTables.table(10050, "book", "Book", "書籍",
				column("book.title", "Title", "題名", "SENTENCE"),
				column("book.author", "Author", "著者", "TEXT")));
		EdbTuple t1 = table.createTuple();
		add(t1, "@.title", "First Book", null);
		add(t1, "@.author", "A. Smith", null);
		add(t1, "@.author", "B. Jones", null);
		EdbTuple t2 = table.createTuple();
		add(t2, "@.title", null, "二冊目");

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Autoflush is on, and the stream is flushed again before the bytes are read.
		PrintStream ps = new PrintStream(bo, true, "UTF-8");
		EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, "XLSX", ps));
		List<String> columns = List.of("book.title", "book.author");
		ep.setPrintColumns(columns);
		ep.printStart("book");
		ep.tableStart(EdbPrint.TABLE, columns.size());
		// The header row is made from the table itself; the expected captions are the columns'
		// Japanese names.
		ep.print(ep.createContent(table).enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.TableHead));
		ep.tableBodyStart();
		for (EdbTuple t : new EdbTuple[] {t1, t2}) ep.print(ep.createContent(t).enclosedBy(EdbDoc.CT.TableRow));
		ep.tableBodyEnd();
		ep.tableEnd();
		ep.printEnd();
		ps.flush();

		List<List<String>> rows = new ArrayList<>();
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(bo.toByteArray()))) {
			// Reads the last sheet of the workbook.
			Sheet sheet = wb.getSheetAt(wb.getNumberOfSheets() - 1);
			for (Row r : sheet) {
				List<String> cells = new ArrayList<>();
				for (Cell c : r) cells.add(c.getStringCellValue());
				rows.add(cells);
			}
		}
		// Two authors share one cell joined by ", ". A tuple with only a Japanese title shows that
		// title, and its missing author still gives an empty cell.
		assertEquals(List.of(
				List.of("題名", "著者"),
				List.of("First Book", "A. Smith, B. Jones"),
				List.of("二冊目", "")), rows);
	}
}
