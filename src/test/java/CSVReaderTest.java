import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSV commands CSVReader (CSVKN query) and UTLFReader (CSVKK diff and query), run through their
 * main methods on files made here.
 */
class CSVReaderTest {
	/** runs main and returns what it printed (the commands pick EUC-JP on Linux) */
	static String capture(ThrowingRunnable main) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run();
		} finally {
			// Restored in finally, so a command that throws does not leave later tests printing
			// into this buffer.
			System.setOut(saved);
		}
		String os = System.getProperty("os.name");
		// Must mirror the charset the commands pick on each OS. Decoding with any other charset
		// garbles the Japanese text the assertions look for.
		Charset cs = os.startsWith("Windows") ? Charset.forName("SJIS") : os.startsWith("Mac") ? StandardCharsets.UTF_8 : Charset.forName("EUC-JP");
		// CRLF is folded to LF so the expected strings also hold on Windows line ends.
		return buf.toString(cs).replace("\r\n", "\n");
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void csvReaderSelectsRecordsByQuery(@TempDir Path dir) throws Exception {
		// one record per column, keyed by the first column
		Path csv = dir.resolve("records.csv");
		// Column-major: the first column holds the field names and each further column is one
		// record. Records 101 and 103 share the subject "数 学", inner space included, and form the
		// expected result.
		Files.writeString(csv, "学籍番号,101,102,103\n科目,数 学,英語,数 学\n成績,80,70,90\n", StandardCharsets.UTF_8);
		String out = capture(() -> CSVReader.main(new String[] { csv.toString() }));
		assertTrue(out.contains("**result:\n[101,数 学, 103,数 学]\n"), out);
	}

	@Test
	void utlfReaderListsOldRecordsAndQueriesThem(@TempDir Path dir) throws Exception {
		Path oldCsv = dir.resolve("old.csv");
		Path newCsv = dir.resolve("new.csv");
		Files.writeString(oldCsv, "学籍番号,科目,成績\n101,数学,80\n102,英語,70\n", StandardCharsets.UTF_8);
		Files.writeString(newCsv, "学籍番号,科目,成績\n101,数学,85\n102,英語,70\n", StandardCharsets.UTF_8);
		String out = capture(() -> UTLFReader.main(new String[] { oldCsv.toString(), newCsv.toString() }));
		// The old file's grades and subjects come out as lines, followed by the query result.
		assertTrue(out.contains("80,70\n数学,英語\n**query result:\n数学\n"), out);
	}

	@Test
	void utlfReaderListsACellWithAQuoteAsAQuotedField(@TempDir Path dir) throws Exception {
		Path oldCsv = dir.resolve("old.csv");
		Path newCsv = dir.resolve("new.csv");
		Files.writeString(oldCsv, "学籍番号,科目,成績\n101,\"数\"\"学\",80\n102,英語,70\n", StandardCharsets.UTF_8);
		Files.writeString(newCsv, "学籍番号,科目,成績\n101,数学,85\n102,英語,70\n", StandardCharsets.UTF_8);
		String out = capture(() -> UTLFReader.main(new String[] { oldCsv.toString(), newCsv.toString() }));
		// A cell holding a double quote is listed with CSV quoting and the inner quote doubled.
		assertTrue(out.contains("80,70\n\"数\"\"学\",英語\n"), out);
	}

	@Test
	void utlfReaderStopsWhenAFileIsNotCSV(@TempDir Path dir) throws Exception {
		Path oldCsv = dir.resolve("old.csv");
		Files.writeString(oldCsv, "学籍番号,科目\n101,数学\n", StandardCharsets.UTF_8);
		// new.txt is never written. Only the absence of the query section is checked.
		String out = capture(() -> UTLFReader.main(new String[] { oldCsv.toString(), dir.resolve("new.txt").toString() }));
		assertTrue(!out.contains("**query result:"), out);
	}
}
