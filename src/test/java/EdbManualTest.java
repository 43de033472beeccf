import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import edbgate.GateFixture;
import jp.ac.ixteria.db.rmi.LocalGridHost;

/**
 * EdbManual run as its own program against the EDB gate stand-in (a copy of stubs/data).
 */
class EdbManualTest {

	@TempDir
	static Path tmp;
	static EdbGateServer server;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Started once for the whole class. @BeforeAll needs the static @TempDir, and every test
		// shares this server.
		server = GateFixture.start(tmp.resolve("data"), tmp.resolve("pki"));
	}

	@AfterAll
	static void stopStandIn() {
		GateFixture.stop(server);
	}

	@Test
	void tableListPrintsTheLaTeXOfTheTables() throws Exception {
		List<String> cmd = new ArrayList<>();
		// The gate's client settings go to the child JVM as -D options, so they must come before
		// the class name.
		for (Map.Entry<String, String> e : server.clientProperties().entrySet()) cmd.add("-D" + e.getKey() + "=" + e.getValue());
		cmd.addAll(List.of("EdbManual", "-table-list"));
		// Stderr goes to a file rather than a pipe, so a full, unread pipe cannot block the child
		// while stdout is read to the end.
		Process p = new ProcessBuilder(LocalGridHost.command(cmd.toArray(new String[0]))).redirectError(tmp.resolve("err.txt").toFile()).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());

		assertTrue(out.startsWith("\\begin{TABLELIST}"), out);
		assertTrue(out.trim().endsWith("\\end{TABLELIST}"), out);
		assertTrue(out.contains("\\begin{TABLE}{person}{10014}{"), out);
		assertTrue(out.contains("\\begin{TABLE}{article}{10022}{"), out);
		// One TABLE environment per regular table of the stand-in, each closed.
		int n = out.split("\\\\begin\\{TABLE\\}", -1).length - 1;
		assertEquals(n, out.split("\\\\end\\{TABLE\\}", -1).length - 1);
		assertTrue(n >= 10, out);
	}
}
