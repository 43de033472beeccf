package jp.ac.ixteria.edb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdbCSVTest {

	@TempDir
	Path dir;

	/**
	 * The body is encoded in the given charset, so parse has to detect the encoding itself.
	 */
	File write(String name, String body, String charset) throws Exception {
		Path p = dir.resolve(name);
		Files.write(p, body.getBytes(charset));
		return p.toFile();
	}

	@Test
	void readsQuotedFieldsAcrossLines() throws Exception {
		// The second record holds a quoted comma and a quoted line break, so readCSV must join
		// physical lines until the quote closes: four lines of text make three records.
		File f = write("staff.csv", "氏名,職名,備考\n\"山田, 太郎\",教授,\"一行目\n二行目\"\n鈴木 花子,准教授,\n", "UTF-8");

		List<String> records = EdbCSV.readCSV(f);
		assertEquals(3, records.size());
		assertEquals("\"山田, 太郎\",教授,\"一行目\n二行目\"", records.get(1));
		assertEquals(List.of("山田, 太郎", "教授", "一行目\n二行目"), EdbCSV.parsetoarray(records.get(1)));

		String[][] rows = EdbCSV.parse(f);
		assertEquals(3, rows.length);
		assertArrayEquals(new String[] {"氏名", "職名", "備考"}, rows[0]);
		// A trailing comma gives an empty last field, not a shorter row.
		assertArrayEquals(new String[] {"鈴木 花子", "准教授", ""}, rows[2]);
	}

	@Test
	void guessesTabSeparatorAndShiftJIS() throws Exception {
		File f = write("staff.txt", "氏名\t職名\t内線\n山田 太郎\t教授\t1234\n鈴木 花子\t准教授\t5678\n", "Shift_JIS");
		String[][] rows = EdbCSV.parse(f);
		assertEquals(3, rows.length);
		assertArrayEquals(new String[] {"山田 太郎", "教授", "1234"}, rows[1]);
	}

	@Test
	void keepsCommasInsideTabSeparatedFields() throws Exception {
		// The separator guess must pick tab here, or each data row would also split at its comma.
		File f = write("staff.tsv", "氏名\t職名\t内線\n山田, 太郎\t教授\t1234\n鈴木, 花子\t准教授\t5678\n", "UTF-8");
		String[][] rows = EdbCSV.parse(f);
		assertEquals(3, rows.length);
		assertArrayEquals(new String[] {"山田, 太郎", "教授", "1234"}, rows[1]);
	}

	@Test
	void repairsUnclosedQuoteInPipeSeparatedText() {
		// An unclosed quote is dropped, the rest is split at '|', and the result ends with an
		// empty field.
		assertEquals(List.of("abc", "def", "ghi", ""), EdbCSV.parsetoarray("\"abc|def|ghi"));
	}
}
