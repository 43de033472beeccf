import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import jp.ac.ixteria.db.mtmp2.MTMPTestStore;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * MTMP3Manager -local upload CSV CODE-COLUMN PATH...: merges the CSV columns into the newest
 * stored content of each listed category.
 */
class MTMP3ManagerTest {

	@TempDir
	Path tmp;

	@Test
	void uploadMergesCsvColumns() throws Exception {
		File dir = MTMPTestStore.make(tmp.resolve("MTMP3").toFile());
		UDict content = new UDict();
		UDict y = new UDict();
		y.putObject("年度計画", new UString("平成28年度の計画"));
		content.putObject("y16", y);
		MTMPTestStore.store(dir, "11", content);
		File csv = tmp.resolve("upload.csv").toFile();
		// The first data row's quoted cell holds a CRLF line break; row 12 names a code with no
		// stored content and ends in an empty cell.
		Files.writeString(csv.toPath(), "code,y16/実施事項,y17/実施事項\r\n"
				+ "11,\"一行目\r\n二行目\",翌年度\r\n"
				+ "12,未登録の計画,\r\n", StandardCharsets.UTF_8);

		EdbGateServer gate = MTMPTestStore.startGate(tmp);
		MTMPTestStore.Result r;
		try {
			r = MTMPTestStore.run("MTMP3Manager", MTMPTestStore.localOptions(gate, tmp),
					List.of("-local", "-dir", dir.getPath(), "upload", csv.getPath(), "code", "y16/実施事項", "y17/実施事項"), null);
		} finally {
			// Stopped in finally so a failing run does not leave the gate running into the next
			// test.
			gate.stop();
		}
		assertEquals(0, r.status, r.err);

		// File.list gives names in no fixed order, so they are sorted before the second one is
		// read as the version upload wrote.
		String[] versions = new File(dir, "11").list((d, n) -> n.endsWith(".utlf"));
		java.util.Arrays.sort(versions);
		// One version from store plus the one written by upload.
		assertEquals(2, versions.length);
		UDict stored = new UTLF(new File(new File(dir, "11"), versions[1])).getContentDict();
		// The CRLF inside the quoted cell comes back as a single "\n".
		assertEquals("一行目\n二行目", stored.getText(new UPath("y16", "実施事項"), null));
		assertEquals("翌年度", stored.getText(new UPath("y17", "実施事項"), null));
		// A key not named in the CSV header keeps its stored value, so the columns are merged
		// rather than replacing the dict.
		assertEquals("平成28年度の計画", stored.getText(new UPath("y16", "年度計画"), null));
		// 12 has no stored content, so nothing is made for it.
		assertEquals(0, new File(dir, "12").list().length);
	}

	/**
	 * -local print with -graph-conf draws each plan's achievement ratios with gnuplot.
	 */
	@Test
	void localPrintDrawsAchievementGraphs() throws Exception {
		File dir = MTMPTestStore.make(tmp.resolve("MTMP3").toFile());
		tmp.resolve("@University").toFile().mkdirs();
		UDict ratio = new UDict();
		ratio.putObject("達成率計画", new UString("40"));
		ratio.putObject("達成率実績", new UString("55"));
		UDict achievements = new UDict();
		achievements.putObject("a16", ratio);
		UDict content = new UDict();
		content.putObject("達成状況", achievements);
		MTMPTestStore.store(dir, "11", content);
		UDict conf = new UDict();
		conf.putObject("Plotter", new UString("gnuplot"));
		conf.putObject("TemporaryDirectory", new UString(tmp.toString()));
		conf.putObject("FontDirectory", new UString(tmp.toString()));
		File graphConf = tmp.resolve("graph.conf").toFile();
		MTMPTestStore.document(conf).save(graphConf);

		EdbGateServer gate = MTMPTestStore.startGate(tmp);
		MTMPTestStore.Result r;
		try {
			r = MTMPTestStore.run("MTMP3Manager", MTMPTestStore.localOptions(gate, tmp),
					List.of("-local", "-graph-conf", graphConf.getPath(), "-dir", dir.getPath(), "print"), null);
		} finally {
			gate.stop();
		}
		assertEquals(0, r.status, r.err);
		byte[] png = Files.readAllBytes(new File(dir, "11/achievement.png").toPath());
		// Every PNG file starts with the byte 0x89 followed by "PNG".
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
		String html = Files.readString(new File(dir, "11/state.html").toPath());
		assertEquals(true, html.contains("achievement.png"), html);
	}
}
