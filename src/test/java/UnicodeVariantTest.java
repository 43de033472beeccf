import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.ac.ixteria.db.rmi.LocalGridHost;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UnicodeVariant ends with System.exit, so it runs in a child JVM as from its README start line.
 */
class UnicodeVariantTest {
	/**
	 * Runs UnicodeVariant with args in a child JVM working in dir. It fails on a run over 60 s or
	 * a nonzero exit, and returns stdout read as UTF-8.
	 */
	private static String run(Path dir, String... args) throws Exception {
		List<String> cmd = new java.util.ArrayList<>(List.of("UnicodeVariant"));
		cmd.addAll(List.of(args));
		File out = dir.resolve("stdout.txt").toFile();
		Process p = new ProcessBuilder(LocalGridHost.command(cmd.toArray(new String[0]))).directory(dir.toFile()).redirectOutput(out)
				.redirectError(dir.resolve("stderr.txt").toFile()).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The child's stderr becomes the failure message.
		assertEquals(0, p.exitValue(), Files.readString(dir.resolve("stderr.txt")));
		return Files.readString(out.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	void phase3MergesDictionaryGroupsWithUnihanAndCreatesUTLF(@TempDir Path dir) throws Exception {
		// one dictionary group (亜 亞); 亞 is a JIS level-0 character, so it is the group's target
		Files.writeString(dir.resolve("phase2.tbl"), "亜亞\n", StandardCharsets.UTF_8);
		// Each line is a tab-separated code, field and value. The 与/與 pair comes only from Unihan,
		// and 亞 gets the variant 亚 from it besides 亜 from the group.
		Files.writeString(dir.resolve("Unihan.txt"),
				"# Unihan variants (test)\n"
				+ "U+4E0E\tkTraditionalVariant\tU+8207\n"
				+ "U+4E9E\tkJis0\t1601\n"
				+ "U+4E9E\tkSimplifiedVariant\tU+4E9A\n"
				+ "U+8207\tkSimplifiedVariant\tU+4E0E\n",
				StandardCharsets.UTF_8);
		String table = run(dir, "-phase3", "phase2.tbl", "Unihan.txt");
		// Rows are sorted by target and then by variant, with codes padded to eight hex digits.
		// Line endings are normalised because the child may write CRLF.
		assertEquals("U+00004E0E\tU+00008207\t # 与 <- 與\n"
				+ "U+00004E9E\tU+00004E9A\t # 亞 <- 亚\n"
				+ "U+00004E9E\tU+00004E9C\t # 亞 <- 亜\n", table.replace("\r\n", "\n"));

		Files.writeString(dir.resolve("phase3.tbl"), table, StandardCharsets.UTF_8);
		UTLF u = new UTLF(new StringReader(run(dir, "-create-utlf", "phase3.tbl")));
		assertEquals("Unicode Variant Table", u.getTitle());
		UArray codes = (UArray) u.getContentObject();
		// There is one entry per target, U+4E0E and U+4E9E.
		assertEquals(2, codes.size());
		UDict second = codes.getObject(1).asDict();
		assertEquals("U+4E9E", second.getText("Code", null));
		assertEquals(List.of("U+4E9A", "U+4E9C"),
				second.getNodeObjectList(jp.ac.ixteria.db.utlf.content.UString.class, "Variant").stream().map(s -> s.getText()).toList());
	}
}
