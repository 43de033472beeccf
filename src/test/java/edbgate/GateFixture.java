package edbgate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Test helper: starts the EDB gate stand-in on free ports with a copy of its sample data folder
 * (stubs/data), sets or clears the client system properties that point at it, and stops it.
 */
public final class GateFixture {

	private GateFixture() {
	}

	/** Copies stubs/data to data and starts the stand-in on free ports, keeping its CA in pki. */
	public static EdbGateServer start(Path data, Path pki) throws Exception {
		// The path is resolved against the working directory, so tests must run from the project
		// root.
		Path sample = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Files.walk yields a folder before its contents, so each folder is made before
				// its files are copied. The root maps to data itself, which must not exist yet or
				// the copy fails.
				Files.copy(p, data.resolve(sample.relativize(p).toString()));
			}
		}
		// Port 0 lets the system pick free ports.
		return EdbGateServer.start(0, 0, data.toFile(), pki.toFile());
	}

	/** Starts the stand-in in tmp/data and tmp/pki and points this JVM's client at it. */
	public static EdbGateServer startForClient(Path tmp) throws Exception {
		EdbGateServer server = start(tmp.resolve("data"), tmp.resolve("pki"));
		server.clientProperties().forEach(System::setProperty);
		return server;
	}

	/** Clears the client properties and stops the stand-in (if it was started). */
	public static void stop(EdbGateServer server) {
		if (server != null) {
			server.clientProperties().keySet().forEach(System::clearProperty);
			server.stop();
		}
	}
}
