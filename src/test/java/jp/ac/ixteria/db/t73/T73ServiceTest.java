package jp.ac.ixteria.db.t73;

import static jp.ac.ixteria.db.rmi.LocalGridHost.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * The T73 service (T73Daemon) on a made archive, with its WebDAV-log queue in PostgreSQL (URL from
 * EDB_TEST_PGURL, schema "t73"), its notices sent to an SMTP listener on localhost:25, and the CGI
 * program Type73Util run against the archive and index it made, with a T73 machine (RMActivator)
 * bound in a registry on localhost:1099.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class T73ServiceTest {

	static final String SCHEMA = "t73";
	static final String HOME = "/i/1-総務";

	static Path dir;
	static Path data;
	static Path conf;
	static Path servers;
	static String jdbcUrl;
	static Process daemon;
	static Process machine;
	static Registry registry;
	static ServerSocket smtp;
	static final List<String> mails = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void setUp() throws Exception {
		jdbcUrl = System.getenv().getOrDefault("EDB_TEST_PGURL", "jdbc:postgresql://localhost:5432/edbtest");
		try(Connection c = db(); Statement st = c.createStatement()) {
			st.executeUpdate("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
			st.executeUpdate("CREATE SCHEMA " + SCHEMA);
		}
		dir = Files.createTempDirectory("t73");
		data = dir.resolve("data");
		for(String d : new String[]{".temp", "i/.temp", "o/.temp", "s/.temp", "@config"}) Files.createDirectories(data.resolve(d));
		Files.createDirectories(dir.resolve("top"));

		Path cfg = data.resolve("@config");
		xls(cfg.resolve("@設定.xls"),
				"組織", new String[][]{{"ID", "NAME", "正式名称", "状況", "上位", "フォルダ作成", "集積フォルダ"}, {"1", "総務", "総務部", "", "", "○", ""}},
				"教職員", new String[][]{{"ID", "NAME", "正式名称", "上位", "フォルダ作成", "集積フォルダ"}},
				"共通フォルダ", new String[][]{{"フォルダ", "タイトル"}});
		xls(cfg.resolve("@user.xls"),
				"ユーザリスト", new String[][]{{"UID", "名前", "肩書", "所属"}, {"u1", "利用 一郎", "", "総務部"}, {"u2", "利用 二郎", "", "総務部"}, {"u3", "利用 三郎", "", "教務部"}});
		xls(cfg.resolve("@group.xls"),
				"@1-総務", new String[][]{{"MARK", "UID"}, {"○", "u1"}, {"○", "u2"}});

		String sep = jdbcUrl.contains("?") ? "&" : "?";
		UDict d = new UDict();
		d.putObject(new UPath(new String[]{"Server", "In"}), new UString("https://in.example.test"));
		d.putObject(new UPath(new String[]{"Server", "Out"}), new UString("https://out.example.test"));
		d.putObject(new UPath("ArchiveData"), new UString(data.toString()));
		d.putObject(new UPath("ArchiveTop"), new UString(dir.resolve("top").toString()));
		d.putObject(new UPath("ConfigDir"), new UString("@config"));
		d.putObject(new UPath(new String[]{"RDB", "URL"}), new UString(jdbcUrl + sep + "user=edb&password=edb&currentSchema=" + SCHEMA));
		d.putObject(new UPath(new String[]{"RDB", "DAVOp"}), new UString("dav_operations"));
		d.putObject(new UPath(new String[]{"RDB", "Control"}), new UString("type73_control"));
		d.putObject(new UPath(new String[]{"Mail", "SMTPServer"}), new UString("localhost"));
		d.putObject(new UPath(new String[]{"Index", "Delay"}), new UInteger(0));
		conf = dir.resolve("conf.utlf");
		UTLF u = new UTLF();
		u.setContentDict(d);
		u.save(conf.toFile());

		UDict server = new UDict();
		server.putObject("Name", new UString("localhost"));
		UArray list = new UArray();
		list.addObject(server);
		UDict grid = new UDict();
		grid.putObject(new UPath(new String[]{"Private", "Servers"}), list);
		servers = dir.resolve("servers.utlf");
		u = new UTLF();
		u.setContentDict(grid);
		u.save(servers.toFile());

		smtp = new ServerSocket(25);
		Thread t = new Thread(T73ServiceTest::serveSmtp);
		t.setDaemon(true);
		t.start();

		// the README's order: the grid machine first, then the service on a fresh database
		startMachine();
		daemon = start("daemon", "-Djp.ac.ixteria.db.t73.servers=" + servers.toUri(), "jp.ac.ixteria.db.t73.T73Daemon", "-conf", conf.toString());
		waitFor("daemon start", () -> log("daemon").contains("T73Daemon: started."));
	}

	@AfterAll
	static void tearDown() throws Exception {
		for(Process p : new Process[]{daemon, machine}) {
			if(p == null) continue;
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
		if(registry != null) UnicastRemoteObject.unexportObject(registry, true);
		if(smtp != null) smtp.close();
		if(dir != null) {
			try(java.util.stream.Stream<Path> files = Files.walk(dir)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	@Test
	@Order(1)
	void accessWorkbookWritesHtiacc() throws Exception {
		xls(data.resolve("i/1-総務/@T73アクセス.xls"),
				"アクセス", new String[][]{{"FILE/FOLDER", "書グループ", "読グループ", "事務外読グループ", "事務外閲覧", "オプション", "通知アドレス"},
					{"report-2024.txt", "u1", "u1", "", "", "", "u2"}});
		davLog("PUT", HOME + "/@T73アクセス.xls", "u1");
		Files.writeString(data.resolve("i/1-総務/report-2024.txt"), "annual report");
		davLog("PUT", HOME + "/report-2024.txt", "u1");
		Path acc = data.resolve("i/1-総務/.htiacc");
		waitFor(".htiacc with the file's rule", () -> read(acc).contains("<Files \"report-2024.txt\">"));
		String rule = read(acc).substring(read(acc).indexOf("<Files \"report-2024.txt\">"));
		rule = rule.substring(0, rule.indexOf("</Files>"));
		assertTrue(rule.contains("Require group u1"), rule);
		assertFalse(rule.contains("valid-user"), rule);
	}

	@Test
	@Order(2)
	void putIntoInFolderIsIndexedAndNoticed() throws Exception {
		// the PUT of report-2024.txt above, by u1, in a file whose notice goes to u2
		waitFor("index entry", () -> indexed(HOME + "/report-2024.txt"));
		waitFor("notice to u2", () -> mails.stream().anyMatch(m -> m.contains("RCPT TO:<u2@")));
		try(XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(data.resolve("i/1-総務/minutes.docx"))) {
			doc.createParagraph().createRun().setText("The budget was approved.");
			doc.write(out);
		}
		davLog("PUT", HOME + "/minutes.docx", "u1");
		waitFor("index entry", () -> indexed(HOME + "/minutes.docx"));
	}

	@Test
	@Order(3)
	void csvToExcelActionConvertsCsv() throws Exception {
		Files.createDirectories(data.resolve("i/1-総務/csv"));
		xls(data.resolve("i/1-総務/csv/@T73アクション.xls"),
				"変換", new String[][]{{"項目", "値"}, {"処理", "CSV-EXCEL変換"}});
		Files.write(data.resolve("i/1-総務/csv/list.csv"), "名前,点数\n山田,80\n".getBytes(Charset.forName("MS932")));
		davLog("MKCOL", HOME + "/csv", "u1");
		davLog("PUT", HOME + "/csv/@T73アクション.xls", "u1");
		davLog("PUT", HOME + "/csv/list.csv", "u1");
		Path xls = data.resolve("i/1-総務/csv/list.xls");
		// the action writes the workbook in place: wait until it reads as a whole workbook
		waitFor("list.xls", () -> {
			try(Workbook wb = WorkbookFactory.create(xls.toFile())) {
				return true;
			} catch(Exception ex) {
				return false;
			}
		});
		try(Workbook wb = WorkbookFactory.create(xls.toFile())) {
			Sheet sheet = wb.getSheet("CSV");
			assertEquals("点数", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("山田", sheet.getRow(1).getCell(0).getStringCellValue());
		}
	}

	@Test
	@Order(4)
	void type73UtilChecksAccount() throws Exception {
		String out = type73Util(Map.of(), "-location", "i", "check-account", "UID=u1");
		assertTrue(out.contains("は本システムのユーザとして登録されています"), out);
		out = type73Util(Map.of(), "-location", "i", "check-account", "UID=nobody");
		assertTrue(out.contains("は本システムのユーザとして登録されていません"), out);
	}

	@Test
	@Order(5)
	void type73UtilSearchShowsOnlyReadableHits() throws Exception {
		String query = "WORD=report&SCOPE=all&TARGET=file";
		String out = type73Util(Map.of("REQUEST_METHOD", "GET", "QUERY_STRING", query, "REMOTE_USER", "u1"), "-location", "i", "search");
		assertTrue(out.contains("report-2024.txt"), out);
		// u3 is neither in the division's group nor a reader of the file
		out = type73Util(Map.of("REQUEST_METHOD", "GET", "QUERY_STRING", query, "REMOTE_USER", "u3"), "-location", "i", "search");
		assertFalse(out.contains("report-2024.txt"), out);
		assertTrue(out.contains("検索条件にマッチするファイルがありませんでした"), out);
		// a word found only in the content of a Word file
		out = type73Util(Map.of("REQUEST_METHOD", "GET", "QUERY_STRING", "WORD=budget&SCOPE=all&TARGET=file_with_content", "REMOTE_USER", "u1"), "-location", "i", "search");
		assertTrue(out.contains("minutes.docx"), out);
		out = type73Util(Map.of("REQUEST_METHOD", "GET", "QUERY_STRING", "WORD=budget&SCOPE=all&TARGET=file", "REMOTE_USER", "u1"), "-location", "i", "search");
		assertFalse(out.contains("minutes.docx"), out);
	}

	@Test
	@Order(6)
	void type73UtilWithoutCommandPrintsUsage() throws Exception {
		Process p = new ProcessBuilder(command("Type73Util", "-conf", conf.toString())).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue(), out);
		assertTrue(out.contains("Usage: Type73Util"), out);
		assertFalse(out.contains("NullPointerException"), out);
	}

	@Test
	@Order(7)
	void deletedAccessWorkbookDropsItsNotices() throws Exception {
		// the access workbook of the first case has u2 told of report-2024.txt
		String cause = HOME + "/@T73アクセス.xls";
		assertTrue(notices(cause) > 0);
		Files.delete(data.resolve("i/1-総務/@T73アクセス.xls"));
		davLog("DELETE", cause, "u1");
		Path result = data.resolve("i/1-総務/@T73アクセス-結果.xls");
		waitFor("result workbook removed", () -> !Files.exists(result));
		assertEquals(0, notices(cause));
	}

	@Test
	@Order(8)
	void fileRetrieverReadsFirstFetchWithoutLastModified() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/page", ex -> {
			byte[] body = "page body".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try(OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			FileRetriever.addRemoteHostPattern("localhost");
			URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/page");
			// nothing imported yet (timestamp 0), and the server sends no Last-Modified
			MediaOp.Variable v = new MediaOp.Variable();
			assertTrue(new FileRetriever(url, 0L).doOperation(v, new PrintWriter(System.err, true)));
			assertEquals("page body", v.getByteArray() == null ? null : new String(v.getByteArray(), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	@Order(9)
	void folderTreeReadWhileASubfolderQueryFailsIsReadAgain() throws Exception {
		boolean[] fail = {true};
		T73FolderInfo info = folderInfo(new PgRDB.Cluster<T73RDB>(60000) {
			@Override
			public List<List<String>> select(PgRDB.SQLPhrase... phrases) throws SQLException {
				// the subfolder's child query fails once, as on a dropped connection
				String q = Arrays.toString(phrases);
				if(fail[0] && q.contains("c_parent") && q.contains("'/i/9-tree/sub'")) {
					fail[0] = false;
					throw new SQLException("connection lost");
				}
				return super.select(phrases);
			}
		});
		T73File top = new T73File("/i/9-tree");
		register(info, top, "a.txt");
		register(info, new T73File(top, "sub"), "b.txt");
		info.retrieveByFolder(top);
		T73FolderInfo.Usage usage = info.retrieveByFolder(top);
		assertEquals(1, usage.subFolders.size());
		assertEquals(List.of("b.txt"), usage.subFolders.get(0).fileList);
	}

	@Test
	@Order(10)
	void folderTreeReadDuringARemovalIsNotKeptStale() throws Exception {
		T73File top = new T73File("/i/9-remove");
		T73FolderInfo[] info = {null};
		info[0] = folderInfo(new PgRDB.Cluster<T73RDB>(60000) {
			@Override
			public void deleteFrom(PgRDB.Table table, PgRDB.Where where) throws SQLException {
				// another caller reads the folder while the removal runs on the worker
				info[0].retrieveByFolder(top);
				super.deleteFrom(table, where);
			}
		});
		register(info[0], top, "a.txt", "b.txt");
		info[0].remove(new T73File(top, "a.txt"));
		info[0].waitForWorkers();
		assertEquals(List.of("b.txt"), info[0].retrieveByFolder(top).fileList);
	}

	// ---- helpers

	/** A realm's folder table in the test schema, read and written in this JVM through cluster. */
	static T73FolderInfo folderInfo(PgRDB.Cluster<T73RDB> cluster) throws SQLException {
		String sep = jdbcUrl.contains("?") ? "&" : "?";
		cluster.add(new T73RDB(jdbcUrl + sep + "user=edb&password=edb&currentSchema=" + SCHEMA));
		T73.t73rdb_cluster = cluster;
		T73FolderInfo info = new T73FolderInfo("folder_cache_test");
		info.createTable(true);
		return info;
	}

	/** Registers a folder holding files and waits until it is written. */
	static void register(T73FolderInfo info, T73File folder, String... files) {
		T73FolderInfo.Usage usage = new T73FolderInfo.Usage(folder);
		usage.fileList.addAll(Arrays.asList(files));
		info.register(usage);
		info.waitForWorkers();
	}

	/** The notice records a workbook made, in the realm's notify table. */
	static int notices(String cause) throws Exception {
		int n = 0;
		try(Connection c = db(); Statement st = c.createStatement();
				ResultSet tables = st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = '" + SCHEMA + "' AND table_name LIKE 'notify\\_%'")) {
			while(tables.next()) {
				try(PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM " + SCHEMA + "." + tables.getString(1) + " WHERE c_cause = ?")) {
					ps.setString(1, cause);
					try(ResultSet rs = ps.executeQuery()) {
						if(rs.next()) n += rs.getInt(1);
					}
				}
			}
		}
		return n;
	}

	static Connection db() throws Exception {
		return DriverManager.getConnection(jdbcUrl, "edb", "edb");
	}

	/** One line of the web server's WebDAV log into the service's queue. */
	static void davLog(String method, String path, String user) throws Exception {
		String line = String.join("\t", "127.0.0.1", "-", user, "[01/Apr/2024:10:00:00 +0900]",
				method + " " + path + " HTTP/1.1", "-", "201", "0", "-", "test");
		try(Connection c = db(); PreparedStatement st = c.prepareStatement("INSERT INTO " + SCHEMA + ".dav_operations (c_operation) VALUES (?)")) {
			st.setString(1, line);
			st.executeUpdate();
		}
	}

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch(IOException ex) {
			return "";
		}
	}

	static boolean indexed(String path) {
		try(Connection c = db(); PreparedStatement st = c.prepareStatement("SELECT count(*) FROM " + SCHEMA + ".content_index WHERE c_path = ?")) {
			st.setString(1, path);
			try(ResultSet rs = st.executeQuery()) {
				return rs.next() && rs.getInt(1) == 1;
			}
		} catch(Exception ex) {
			return false;
		}
	}

	static void startMachine() throws Exception {
		registry = LocateRegistry.createRegistry(1099);
		machine = start("machine", "-Djp.ac.ixteria.db.t73.variant=" + dir.resolve("variant.utlf").toUri(),
				"jp.ac.ixteria.db.rmi.impl.RMActivator", "jp.ac.ixteria.db.t73.grid.T73MachineImpl", "jp.ac.ixteria.db.t73.grid.T73Machine");
		waitFor("machine bound", () -> {
			try {
				return Arrays.asList(registry.list()).contains("jp.ac.ixteria.db.t73.grid.T73Machine");
			} catch(Exception ex) {
				return false;
			}
		});
	}

	static String type73Util(Map<String, String> env, String... args) throws Exception {
		List<String> a = new ArrayList<>(Arrays.asList("-Djp.ac.ixteria.db.t73.servers=" + servers.toUri(), "Type73Util", "-conf", conf.toString()));
		a.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command(a.toArray(new String[0])));
		pb.environment().putAll(env);
		pb.redirectError(dir.resolve("type73util.log").toFile());
		Process p = pb.start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return out + "\n---- stderr\n" + log("type73util");
	}

	/** A tiny SMTP listener: keeps the envelope and data of each message. */
	static void serveSmtp() {
		while(!smtp.isClosed()) {
			try(Socket s = smtp.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				StringBuilder mail = new StringBuilder();
				out.print("220 localhost\r\n"); out.flush();
				String line;
				boolean inData = false;
				while((line = in.readLine()) != null) {
					mail.append(line).append('\n');
					if(inData) {
						if(line.equals(".")) { inData = false; out.print("250 OK\r\n"); out.flush(); }
						continue;
					}
					String cmd = line.toUpperCase();
					if(cmd.startsWith("DATA")) { inData = true; out.print("354 go\r\n"); }
					else if(cmd.startsWith("QUIT")) { out.print("221 bye\r\n"); out.flush(); break; }
					else out.print("250 OK\r\n");
					out.flush();
				}
				mails.add(mail.toString());
			} catch(IOException ex) {
				// closed
			}
		}
	}

	static void xls(Path file, Object... sheets) throws IOException {
		try(Workbook wb = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
			for(int i = 0; i < sheets.length; i += 2) {
				Sheet sheet = wb.createSheet((String)sheets[i]);
				String[][] rows = (String[][])sheets[i + 1];
				for(int r = 0; r < rows.length; r++) {
					Row row = sheet.createRow(r);
					for(int c = 0; c < rows[r].length; c++) {
						if(!rows[r][c].isEmpty()) row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			wb.write(out);
		}
	}

	static Process start(String name, String... args) throws IOException {
		return new ProcessBuilder(command(args)).redirectErrorStream(true).redirectOutput(dir.resolve(name + ".log").toFile()).start();
	}

	static String log(String name) {
		try {
			return Files.readString(dir.resolve(name + ".log"));
		} catch(IOException ex) {
			return "";
		}
	}

	static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		for(int i = 0; i < 1200; ++i) {
			if(cond.getAsBoolean()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what + "\n---- daemon log\n" + log("daemon") + "\n---- machine log\n" + log("machine"));
	}
}
