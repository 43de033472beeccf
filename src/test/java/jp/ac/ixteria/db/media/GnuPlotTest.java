package jp.ac.ixteria.db.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * Media.initialize reads HOME/etc/graph.conf, and GnuPlot.plot draws made data with gnuplot.
 */
class GnuPlotTest {
	@TempDir
	Path home;

	@Test
	void plotsDataIntoPNG() throws Exception {
		// Media.initialize reads etc/graph.conf under the home it is given, so the file must exist
		// first.
		Files.createDirectories(home.resolve("etc"));
		UDict conf = new UDict();
		conf.putObject("Plotter", new UString("gnuplot"));
		conf.putObject("TemporaryDirectory", new UString(home.toString()));
		conf.putObject("FontDirectory", new UString(home.toString()));
		UTLF u = new UTLF();
		u.setContent(new UTLFContent(conf));
		UTLFFactory.save(home.resolve("etc/graph.conf").toFile(), u);

		// With no media grid, the plot runs in this JVM.
		Media.setMediaGrid(null);
		Media.initialize(home.toString());
		try {
			File png = home.resolve("plot.png").toFile();
			StringBuffer data = new StringBuffer("plot '-' with lines\n1 1\n2 4\n3 9\ne\n");
			assertTrue(GnuPlot.plot(png, "set terminal png size 320,240", data));
			byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 8);
			// The eight-byte PNG signature shows that the file is a PNG image.
			assertArrayEquals(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, head);
		} finally {
			// Done in finally so a failed assertion does not leave Media initialised for later
			// tests.
			Media.terminate();
		}
	}
}
