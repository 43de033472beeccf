package jp.ac.ixteria.db.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.db.media.grid.MediaMachineImpl;
import jp.ac.ixteria.db.rmi.LocalGridHost;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbCSV;

/**
 * A made CSV into XLSX (UXLSX.Saver) and back (UWorkbook.loadAsUSS) into UTLF (USS.ToUTLF), each
 * step a MediaOps chain run by Media.executeGridOps: once in this JVM, once on a grid machine; and a
 * keyed CSV that MediaCSV cannot read.
 */
@Timeout(180)
class MediaOpsTest {
	@TempDir
	Path tmp;

	private USS convert(String name) throws Exception {
		Path csv = tmp.resolve(name + ".csv");
		Files.writeString(csv, "名前,数\nalpha,1\nbeta,2\n", StandardCharsets.UTF_8);
		String[][] cells = EdbCSV.parse(csv.toFile());
		USS uss = new USS();
		USS.USheet sheet = uss.createSheet("data");
		for (String c : cells[0]) sheet.createColumn(c);
		for (int i = 1; i < cells.length; ++i) {
			USS.URow row = sheet.createRow();
			for (String c : cells[i]) row.addValue(c);
		}
		File xlsx = tmp.resolve(name + ".xlsx").toFile();
		assertTrue(new UXLSX.Saver(uss).save(xlsx));
		USS back = UWorkbook.loadAsUSS(xlsx, 0, 0, null, 0);
		assertNotNull(back);
		return new USS(Media.executeGridOps(new MediaOps(new USS.ToUTLF(back))).getUTLF());
	}

	private static void assertConverted(USS uss) {
		USS.USheet sheet = uss.getSheet("data");
		assertNotNull(sheet);
		assertEquals(2, sheet.getRows().size());
		assertEquals("beta", sheet.getRows().get(1).getValue(sheet, "名前").getText());
		assertEquals("2", sheet.getRows().get(1).getValue(sheet, "数").getText());
	}

	@Test
	void convertsInThisJVM() throws Exception {
		Media.setMediaGrid(null);
		assertConverted(convert("local"));
	}

	@Test
	void convertsOnGridMachine() throws Exception {
		try (LocalGridHost host = new LocalGridHost()) {
			UDict server = new UDict();
			server.putObject("Name", new UString("localhost"));
			UArray servers = new UArray();
			servers.addObject(server);
			UDict grid = new UDict();
			grid.putObject("Servers", servers);
			UDict list = new UDict();
			list.putObject("MediaOpsTest", grid);
			File serversFile = save(list, "servers.utlf");

			UDict conf = new UDict();
			conf.putObject("Name", new UString("MediaOpsTest.machine"));
			conf.putObject("Class", new UString(MediaMachineImpl.class.getName()));
			conf.putObject("Codebase", new UReference(host.machineJar));
			File confFile = save(conf, "configuration.utlf");

			System.setProperty("jp.ac.ixteria.db.rmi.servers", serversFile.toURI().toString());
			System.setProperty("jp.ac.ixteria.db.media.configuration", confFile.toURI().toString());
			try {
				Media.setupDefaultGrid("MediaOpsTest");
				assertTrue(Media.useMediaGrid());
				assertConverted(convert("grid"));
				ByteArrayOutputStream stat = new ByteArrayOutputStream();
				Media.mediaGrid.showStatistics(new PrintStream(stat, true, "UTF-8"));
				assertTrue(stat.toString("UTF-8").contains("#Executions: 3"), stat.toString("UTF-8"));
				Media.mediaGrid.terminate();
			} finally {
				Media.setMediaGrid(null);
				System.clearProperty("jp.ac.ixteria.db.rmi.servers");
				System.clearProperty("jp.ac.ixteria.db.media.configuration");
			}
		}
	}

	@Test
	void keyedCSVWithAShortHeaderGivesNoContent() throws Exception {
		// two row keys in the first line, three cells in the data lines
		Path csv = tmp.resolve("short.csv");
		Files.writeString(csv, "K,a\nx,1,2\ny,3,4\n", StandardCharsets.UTF_8);
		assertNull(MediaCSV.CSV2KeyContent(csv.toString(), "CSVKK.NW"));
	}

	private File save(UDict dict, String name) throws Exception {
		UTLF u = new UTLF();
		u.setContent(new UTLFContent(dict));
		File file = tmp.resolve(name).toFile();
		UTLFFactory.save(file, u);
		return file;
	}
}
