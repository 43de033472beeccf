package jp.ac.ixteria.db.rmi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: a registry (RMIRegistry on 1099), an "RMID factory localhost" and a local HTTP
 * server serving the machine jar (an empty jar whose manifest class path is this JVM's), all
 * on localhost in a temporary working directory.
 */
public class LocalGridHost implements AutoCloseable {
	public final Path dir;
	/** URL of the machine jar served by the local HTTP server */
	public final String machineJar;
	/** codebase the factory accepts */
	public final String codebase;
	/**
	 * Taken once, when the class loads, before any test changes java.class.path.
	 */
	private static final List<String> classPath = classPath();
	private final HttpServer http;
	private final List<Process> processes = new ArrayList<>();

	public LocalGridHost() throws Exception {
		dir = Files.createTempDirectory("gridhost");
		Files.createDirectories(dir.resolve("run"));
		Path www = Files.createDirectories(dir.resolve("www"));
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		StringBuilder sb = new StringBuilder();
		// The manifest class path takes space-separated URLs; file URIs of absolute paths work
		// from any working directory.
		for (String e : classPath) sb.append(' ').append(Paths.get(e).toAbsolutePath().toUri());
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, sb.toString().trim());
		// Written with no entries; the manifest alone points the loader to the classes.
		try (JarOutputStream jo = new JarOutputStream(Files.newOutputStream(www.resolve("machine.jar")), mf)) {
		}
		// Port 0 lets the system pick a free port.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", ex -> {
			Path f = www.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
			if (!f.startsWith(www) || !Files.isRegularFile(f)) {
				// A length of -1 sends no response body.
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, Files.size(f));
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f, out);
				}
			}
			ex.close();
		});
		http.start();
		// The trailing slash makes names such as machine.jar resolve under the server root.
		codebase = "http://localhost:" + http.getAddress().getPort() + "/";
		machineJar = codebase + "machine.jar";
		try {
			start("registry", "jp.ac.ixteria.db.rmi.registry.RMIRegistry");
			// RMID starts only after the registry has written its pid file.
			waitFor(() -> Files.exists(dir.resolve("run/jp.ac.ixteria.db.rmi.registry.RMIRegistry.pid")));
			start("rmid", "-Djp.ac.ixteria.db.rmi.codebase=" + codebase, "RMID", "factory", "localhost");
			// Ready once the factory is bound in the registry.
			waitFor(() -> names().contains(RMFactory.class.getName()));
		} catch (Exception ex) {
			// Stops whatever has started and deletes dir before the failure is passed on.
			close();
			throw ex;
		}
	}

	/** The names bound in the registry on localhost (empty if it cannot be reached). */
	public static List<String> names() {
		try {
			// getRegistry with no port uses 1099, where RMIRegistry runs.
			return Arrays.asList(LocateRegistry.getRegistry("localhost").list());
		} catch (Exception ex) {
			// Returns an empty list, not an exception, so waitFor keeps polling while the registry
			// starts.
			return List.of();
		}
	}

	/** Runs a program in a new JVM in the host's directory and returns its output. */
	public String run(String... args) throws Exception {
		return java(dir, args);
	}

	/** Runs a program in a new JVM with this JVM's class path in dir and returns its output. */
	public static String java(Path dir, String... args) throws Exception {
		Process p = new ProcessBuilder(command(args)).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		return out;
	}

	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 300 tries 100 ms apart, about 30 seconds.
		for (int i = 0; i < 300; ++i) {
			if (cond.getAsBoolean()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private void start(String log, String... args) throws IOException {
		processes.add(new ProcessBuilder(command(args)).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve(log + ".log").toFile()).start());
	}

	/** The command that runs a program in a new JVM with this JVM's class path (args: JVM options, main class, its arguments). */
	public static List<String> command(String... args) {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// Objects exported by the child put localhost in their stubs.
		cmd.add("-Djava.rmi.server.hostname=localhost");
		cmd.add("-cp");
		cmd.add(String.join(File.pathSeparator, classPath));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** This JVM's class path, with the entries of a launcher's URL class loader (JUnit console). */
	public static List<String> classPath() {
		// LinkedHashSet keeps first-seen order and drops entries found both in the loaders and in
		// java.class.path.
		Set<String> l = new LinkedHashSet<>();
		for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl instanceof URLClassLoader) {
				for (URL u : ((URLClassLoader)cl).getURLs()) {
					try {
						// URLs that do not convert to file paths are skipped.
						l.add(Paths.get(u.toURI()).toString());
					} catch (Exception ex) {
					}
				}
			}
		}
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!e.isEmpty()) l.add(e);
		}
		return new ArrayList<>(l);
	}

	@Override
	public void close() throws IOException {
		for (Process p : processes) {
			// Destroying a process leaves its children running, so the descendants are stopped
			// first.
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
		for (Process p : processes) {
			try {
				p.waitFor(10, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
			}
		}
		http.stop(0);
		try (Stream<Path> s = Files.walk(dir)) {
			// Reverse order deletes files before the directories that hold them.
			s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
