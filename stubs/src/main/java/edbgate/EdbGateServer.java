/*
 * EDB gate stand-in: a small working EDB gate server for the client's EdbGate (004). One TLS
 * socket of UTF-8 lines per connection; a request is "Request-ID: N", "COMMAND[ ARGUMENT]", option
 * lines and an empty line; a response is "N<TAB>Status: ...", the Operator/Age/AuthLevel headers,
 * "N<TAB>", the content lines "N<TAB>..." and "--- END-OF-RESPONSE (N)". The commands work on the
 * data folder it holds (GateData), with its own CA (GateCA); CRLs, the EdbClient version file
 * and the importers' PubMed and CiNii records are served over HTTP.
 *
 * Usage: java -cp 'target/classes:target/lib/*' edbgate.EdbGateServer [-port N] [-http-port N]
 *            [-data DIR] [-pki DIR]
 */
package edbgate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jp.ac.ixteria.db.common.XMLUtility;

public final class EdbGateServer {

	final GateData data;
	final GateCA ca;
	private final SSLServerSocket server;
	private final HttpServer http;
	private final String host = "localhost";
	private volatile boolean running = true;
	private final List<Socket> sockets = new ArrayList<>();

	private EdbGateServer(int port, int httpPort, File dataDir, File pkiDir) throws Exception {
		data = new GateData(dataDir);
		ca = new GateCA(pkiDir, host);
		server = (SSLServerSocket) ca.serverContext().getServerSocketFactory().createServerSocket(port);
		server.setWantClientAuth(true);
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/", this::serveHttp);
		http.start();
		new Thread(this::acceptLoop, "edbgate accept").start();
	}

	/** Starts the stand-in; a port of 0 takes a free one. */
	public static EdbGateServer start(int port, int httpPort, File dataDir, File pkiDir) throws Exception {
		return new EdbGateServer(port, httpPort, dataDir, pkiDir);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** The CA certificate file the client trusts as its extra root (edb.pki.root). */
	public File getRootCertificate() {
		return new File(ca.dir, "ca.crt");
	}

	/** The system properties that point the client at this stand-in. */
	public Map<String, String> clientProperties() {
		Map<String, String> m = new LinkedHashMap<>();
		String web = "http://" + host + ":" + getHttpPort();
		m.put("edb.gate", host + ":" + getPort());
		m.put("edb.cagate", host + ":" + getPort());
		m.put("edb.pki.root", getRootCertificate().getAbsolutePath());
		m.put("edb.pki.crl", web + "/ca/cert.crl");
		m.put("edb.pki.crl2nd", web + "/ca/cert2nd.crl");
		m.put("edb.client.version.url", web + "/EdbClient.version");
		m.put("jp.ac.ixteria.edb.extdb.pubmed.efetch", web + "/pubmed/$pmid$.xml");
		m.put("jp.ac.ixteria.edb.extdb.cinii.efetch.crid", web + "/cinii/crid/$id$.rdf");
		m.put("jp.ac.ixteria.edb.extdb.cinii.efetch.naid", web + "/cinii/naid/$id$.rdf");
		return m;
	}

	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException ex) {
			// Already closed.
		}
		synchronized (sockets) {
			for (Socket s : sockets) {
				try {
					s.close();
				} catch (IOException ex) {
					// Already closed.
				}
			}
		}
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = 44443, httpPort = 8044;
		File dataDir = new File("stubs/data"), pkiDir = null;
		for (int i = 0; i < args.length; i++) {
			if ("-port".equals(args[i]) && i + 1 < args.length) {
				port = Integer.parseInt(args[++i]);
			} else if ("-http-port".equals(args[i]) && i + 1 < args.length) {
				httpPort = Integer.parseInt(args[++i]);
			} else if ("-data".equals(args[i]) && i + 1 < args.length) {
				dataDir = new File(args[++i]);
			} else if ("-pki".equals(args[i]) && i + 1 < args.length) {
				pkiDir = new File(args[++i]);
			} else {
				System.err.println("Usage: EdbGateServer [-port N] [-http-port N] [-data DIR] [-pki DIR]");
				System.exit(1);
			}
		}
		if (pkiDir == null) {
			pkiDir = new File(System.getProperty("java.io.tmpdir"), "edbgate-pki");
		}
		EdbGateServer s = start(port, httpPort, dataDir, pkiDir);
		System.out.println("EDB gate stand-in on " + s.host + ":" + s.getPort() + " (data " + dataDir + ", PKI " + pkiDir
				+ "), HTTP on port " + s.getHttpPort());
		StringBuilder sb = new StringBuilder("Client settings:");
		for (Map.Entry<String, String> e : s.clientProperties().entrySet()) {
			sb.append(" -D").append(e.getKey()).append('=').append(e.getValue());
		}
		System.out.println(sb);
	}

	//
	// HTTP: the CRLs, the EdbClient version file, the PubMed and CiNii records.
	//
	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		String type = "application/octet-stream";
		if (path.equals("/ca/cert.crl") || path.equals("/ca/cert2nd.crl")) {
			body = ca.crl();
			type = "application/pkix-crl";
		} else if (path.equals("/EdbClient.version")) {
			File f = new File(data.dir, "EdbClient.version");
			if (f.exists()) {
				body = Files.readAllBytes(f.toPath());
				type = "text/plain; charset=utf-8";
			}
		} else if (path.matches("/pubmed/[0-9]+\\.xml|/cinii/(crid|naid)/[0-9A-Za-z]+\\.rdf")) {
			// The importers' efetch: a PubMed record per PMID, a CiNii RDF per CRID or NAID.
			File f = new File(data.dir, path.substring(1));
			if (f.isFile()) {
				body = Files.readAllBytes(f.toPath());
				type = "application/xml; charset=utf-8";
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	//
	// Gate connections.
	//
	private void acceptLoop() {
		while (running) {
			try {
				SSLSocket s = (SSLSocket) server.accept();
				synchronized (sockets) {
					sockets.add(s);
				}
				Thread t = new Thread(() -> new Session(s).run(), "edbgate session");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				if (running) {
					System.err.println("edbgate: " + ex);
				}
			}
		}
	}

	/** A reply to one request: status, an optional AuthLevel header and content lines. */
	static final class Reply extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final List<String> contents = new ArrayList<>();
		String authLevel;

		Reply(int status) {
			super(null, null, false, false);
			this.status = status;
		}

		Reply(int status, String message) {
			super(message, null, false, false);
			this.status = status;
		}

		Reply add(Object line) {
			contents.add(String.valueOf(line).replace('\n', ' ').replace('\r', ' '));
			return this;
		}
	}

	final class Session {
		final SSLSocket socket;
		PrintStream out;
		int operator = 0;
		boolean staff = false;

		Session(SSLSocket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				socket.startHandshake();
				loginByCertificate();
				out = new PrintStream(socket.getOutputStream(), false, "UTF-8");
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				List<String> request = new ArrayList<>();
				for (String s; (s = in.readLine()) != null;) {
					if (!s.isEmpty()) {
						request.add(s);
						continue;
					}
					if (request.isEmpty()) {
						continue; // a lone empty line while the client waits
					}
					int id = 0;
					if (request.get(0).startsWith("Request-ID: ")) {
						id = Integer.parseInt(request.remove(0).substring("Request-ID: ".length()).trim());
					}
					List<String> r = request;
					request = new ArrayList<>();
					if (r.isEmpty()) {
						continue;
					}
					String line = r.remove(0);
					int sp = line.indexOf(' ');
					String cmd = sp < 0 ? line : line.substring(0, sp);
					String arg = sp < 0 ? "" : line.substring(sp + 1);
					Reply rep;
					try {
						rep = execute(cmd.toUpperCase(), arg, r);
					} catch (Reply x) {
						rep = x;
					} catch (Exception x) {
						rep = new Reply(500, x.toString());
					}
					if (rep.status >= 400) {
						System.err.println("edbgate: " + cmd + " -> " + rep.status + (rep.getMessage() != null ? " " + rep.getMessage() : ""));
					}
					respond(id, rep);
					if (cmd.equalsIgnoreCase("QUIT")) {
						break;
					}
				}
			} catch (IOException ex) {
				// The client went away.
			} finally {
				try {
					socket.close();
				} catch (IOException ex) {
					// Already closed.
				}
				synchronized (sockets) {
					sockets.remove(socket);
				}
			}
		}

		/** A client certificate of this CA, for a person who turned on SSLLOGINAUTO, logs in. */
		private void loginByCertificate() {
			try {
				Certificate[] chain = socket.getSession().getPeerCertificates();
				if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
					return;
				}
				X509Certificate c = (X509Certificate) chain[0];
				String cn = GateCA.commonName(c);
				if (!ca.isValid(c) || !cn.matches("S\\d+")) {
					return;
				}
				int eid = Integer.parseInt(cn.substring(1));
				if (data.get(eid) != null && data.eidSet("sslloginauto").contains(eid)) {
					operator = eid;
				}
			} catch (SSLPeerUnverifiedException ex) {
				// No client certificate: an anonymous session.
			}
		}

		private synchronized void respond(int id, Reply r) {
			out.println("--- BEGIN-OF-RESPONSE (" + id + ")");
			out.println(id + "\tStatus: " + r.status);
			out.println(id + "\tOperator: " + operator + (staff ? " Staff" : ""));
			out.println(id + "\tAge: " + data.age());
			if (r.authLevel != null) {
				out.println(id + "\tAuthLevel: " + r.authLevel);
			}
			out.println(id + "\t");
			for (String c : r.contents) {
				out.println(id + "\t" + c);
			}
			out.println("--- END-OF-RESPONSE (" + id + ")");
			out.flush();
		}

		Reply execute(String cmd, String arg, List<String> opts) throws Exception {
			switch (cmd) {
				case "EXTSTORAGE":
					return extStorage(arg, opts);
				case "UPLOAD":
					return upload(arg, opts);
				case "DOWNLOAD":
					return download(arg);
				default:
					synchronized (data) {
						return command(cmd, arg, opts);
					}
			}
		}

		private Reply command(String cmd, String arg, List<String> opts) throws Exception {
			switch (cmd) {
				case "WHOAMI":
					return new Reply(200).add(operator);
				case "LOGIN":
					return login(arg);
				case "SLOGIN":
					if (operator != 0 && data.eidSet("staff").contains(operator) && passphraseMatches(data.get(operator), arg)) {
						staff = true;
						return new Reply(200);
					}
					return new Reply(403);
				case "SLOGOUT":
					staff = false;
					return new Reply(200);
				case "NOW":
					return new Reply(200).add(System.currentTimeMillis() / 1000L);
				case "AGE":
					return new Reply(200).add(data.age());
				case "INFO":
					if (arg.trim().equals("MAX(eid)")) {
						return new Reply(200).add(data.maxEid());
					}
					throw new Reply(400, "unknown INFO " + arg);
				case "BEGIN":
				case "END":
				case "QUIT":
					return new Reply(200);
				case "GET":
					return get(arg);
				case "DTD":
					return dtd(arg.trim());
				case "TABLE":
					return table(arg.trim());
				case "LOOK":
					return look(arg, opts);
				case "COUNT":
					return new Reply(200).add(select(Condition.parse(arg)).size());
				case "FRESH":
					return fresh(Integer.parseInt(arg.trim()));
				case "TRCOUNT":
					return tcount("REF", arg);
				case "TOCOUNT":
					return tcount("OWN", arg);
				case "TPCOUNT":
					return tcount("PERM", arg);
				case "TMCOUNT":
					return tcount("MAP", arg);
				case "CTABLE": {
					Reply r = new Reply(200);
					for (String[] row : data.ctable) {
						r.add(String.join("\t", row));
					}
					return r;
				}
				case "CLASSIFY":
					return classify(arg);
				case "WRITABLE":
					return new Reply(200).add(writable(data.get(eid(arg)), false));
				case "DELETABLE":
					return new Reply(200).add(writable(data.get(eid(arg)), true));
				case "CREATABLE":
					return new Reply(200).add(creatable(arg.trim()));
				case "ISUSER":
					return new Reply(200).add(isUser(eid(arg)));
				case "ISSTAFF":
					return new Reply(200).add(data.eidSet("staff").contains(eid(arg)));
				case "ISODIN":
					return new Reply(200).add(data.eidSet("odin").contains(eid(arg)));
				case "CHECK":
					prepare(arg, false);
					return new Reply(200);
				case "MODIFY":
					return new Reply(200).add(GateXml.toLine(prepare(arg, false)));
				case "UPDATABLE":
					permitUpdate(prepare(arg, false));
					return new Reply(200);
				case "UPDATE":
					return update(arg);
				case "PASSPHRASE":
					return passphrase(arg);
				case "SSLLOGINAUTO": {
					if (operator == 0) {
						throw new Reply(401);
					}
					Set<Integer> s = data.eidSet("sslloginauto");
					if (Boolean.parseBoolean(arg.trim())) {
						s.add(operator);
					} else {
						s.remove(operator);
					}
					data.setEidSet("sslloginauto", s);
					return new Reply(200);
				}
				case "CACERTSIGN":
					return caCertSign(arg, opts);
				case "REPGET":
					return repGet(arg);
				case "LOOKUP":
					return lookup(arg);
				default:
					throw new Reply(400, "unknown command " + cmd);
			}
		}

		//
		// Authentication and permissions.
		//
		private Reply login(String arg) throws Reply {
			int sp = arg.indexOf(' ');
			if (sp < 0) {
				throw new Reply(400);
			}
			String user = arg.substring(0, sp), pass = arg.substring(sp + 1);
			GateData.Obj o = null;
			boolean ok = false;
			if (user.matches("S?\\d+")) {
				o = data.get(Integer.parseInt(user.startsWith("S") ? user.substring(1) : user));
				ok = passphraseMatches(o, pass);
			} else {
				// A user id of the central authentication: the person's aituid, checked against the
				// password EDB provides to that service.
				for (GateData.Obj t : data.tuples()) {
					for (Element d : GateData.datums(t.root, t.xn + ".aituid")) {
						if (GateData.datumTexts(d).contains(user)) {
							o = t;
						}
					}
				}
				ok = o != null && digestMatches(o, o.xn + ".password", pass);
			}
			if (!ok || !o.available()) {
				throw new Reply(401);
			}
			operator = o.eid();
			staff = false;
			return new Reply(200);
		}

		private boolean passphraseMatches(GateData.Obj o, String pass) {
			return o != null && !o.isTable && digestMatches(o, o.xn + ".passphrase", pass);
		}

		private boolean digestMatches(GateData.Obj o, String cxn, String pass) {
			String dg = GateData.digest(pass);
			for (Element d : GateData.datums(o.root, cxn)) {
				if (GateData.datumTexts(d).contains(dg)) {
					return true;
				}
			}
			return false;
		}

		private boolean isUser(int eid) {
			GateData.Obj o = data.get(eid);
			if (o == null || o.isTable || !o.available()) {
				return false;
			}
			return !GateData.datums(o.root, o.xn + ".passphrase").isEmpty() || data.eidSet("staff").contains(eid);
		}

		private String authLevel(int eid) {
			if (data.eidSet("odin").contains(eid)) {
				return "odin";
			}
			if (data.eidSet("staff").contains(eid)) {
				return "staff";
			}
			return isUser(eid) ? "user" : "none";
		}

		private boolean isOwner(GateData.Obj o) {
			if (operator == 0 || o == null || o.isTable) {
				return false;
			}
			if (o.eid() == operator || o.baseInt("owner", 0) == operator) {
				return true;
			}
			GateData.Table t = data.tableOf(o);
			if (t != null) {
				for (GateData.Column c : t.all.values()) {
					if (c.authorize) {
						for (Element d : GateData.datums(o.root, c.xn)) {
							if (GateData.datumEid(d) == operator) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}

		/** The operator's permission level for an object. */
		int level(GateData.Obj o) {
			if (staff) {
				return GateData.STAFF;
			}
			if (operator == 0) {
				return GateData.UNIVERSITY;
			}
			return isOwner(o) ? GateData.OWNER : GateData.USER;
		}

		boolean readable(GateData.Obj o) {
			if (o.isTable) {
				return true;
			}
			GateData.Table t = data.tableOf(o);
			int lv = level(o);
			return lv >= GateData.permission(o.base().getAttribute("read"), GateData.PUBLIC) && (t == null || lv >= t.permRead);
		}

		boolean writable(GateData.Obj o, boolean delete) {
			if (o == null || operator == 0) {
				return false;
			}
			if (o.isTable) {
				return staff;
			}
			GateData.Table t = data.tableOf(o);
			int wr = GateData.permission(o.base().getAttribute("write"), GateData.USER);
			int need = delete ? GateData.permission(o.base().getAttribute("delete"), wr) : wr;
			need = Math.max(need, t == null ? GateData.STAFF : (delete ? t.permDelete : t.permWrite));
			return level(o) >= need;
		}

		private boolean creatable(String arg) {
			if (operator == 0) {
				return false;
			}
			GateData.Table t = arg.matches("\\d+") ? data.table(Integer.parseInt(arg)) : data.table(arg);
			if (t == null && arg.matches("\\d+") && data.get(Integer.parseInt(arg)) != null) {
				t = data.tableOf(data.get(Integer.parseInt(arg)));
			}
			return t != null && (staff ? GateData.STAFF : GateData.USER) >= t.permCreate;
		}

		/** A copy of the object without the columns and datums the operator may not read. */
		Element visible(GateData.Obj o) throws Exception {
			Element r = GateXml.copy(o.root);
			GateData.Table t = data.tableOf(o);
			if (t != null) {
				strip(r, t, level(o));
			}
			return r;
		}

		private void strip(Element e, GateData.Table t, int lv) {
			for (Element c : XMLUtility.xml_getChildren(e)) {
				GateData.Column col = t.column(GateXml.localName(c));
				if (col == null) {
					continue;
				}
				if (col.read > lv || GateData.permission(c.getAttribute("read"), GateData.PUBLIC) > lv) {
					e.removeChild(c);
				} else {
					strip(c, t, lv);
				}
			}
		}

		//
		// Objects.
		//
		private int eid(String arg) throws Reply {
			try {
				return Integer.parseInt(arg.trim());
			} catch (NumberFormatException ex) {
				throw new Reply(400, "EID expected: " + arg);
			}
		}

		private String eetx(GateData.Obj o, boolean censor) {
			GateData.Table t = data.tableOf(o);
			String s = o.eid() + "\t" + o.eoid() + "\t" + (t != null ? t.obj.eid() : 0);
			return censor ? s + "\t" + o.censor() : s;
		}

		private Reply get(String arg) throws Exception {
			String[] a = arg.trim().split("\\s+");
			GateData.Obj o;
			if (a.length == 2) {
				o = data.getVersion(eid(a[0]), eid(a[1]));
			} else if (a[0].matches("\\d+")) {
				o = data.get(eid(a[0]));
			} else {
				GateData.Table t = data.table(a[0]);
				o = t != null ? t.obj : null;
			}
			if (o == null) {
				throw new Reply(404);
			}
			if (!readable(o)) {
				throw new Reply(403);
			}
			Reply r = new Reply(200).add(eetx(o, false) + "\t" + GateXml.toLine(visible(o)));
			if (!o.isTable && "person".equals(o.xn)) {
				r.authLevel = authLevel(o.eid());
			}
			return r;
		}

		private Reply table(String arg) {
			Reply r = new Reply(200);
			for (GateData.Table t : data.tables()) {
				if (arg.equals("regular") && t.auxiliary || arg.equals("auxiliary") && !t.auxiliary) {
					continue;
				}
				r.add(t.obj.eid() + "\t" + t.obj.eoid() + "\t0\t" + t.xn);
			}
			return r;
		}

		/** The tuples (or objects, for \E{eid}) a condition selects that the operator may see. */
		List<GateData.Obj> select(Condition c) {
			List<GateData.Obj> l = new ArrayList<>();
			for (GateData.Obj o : c.tableXn == null ? data.objects() : data.tuples()) {
				if ((o.available() || staff) && readable(o) && c.matches(data, o)) {
					l.add(o);
				}
			}
			return l;
		}

		private Reply look(String arg, List<String> opts) throws Reply {
			Condition c;
			try {
				c = Condition.parse(arg);
			} catch (IllegalArgumentException ex) {
				throw new Reply(400, ex.getMessage());
			}
			List<GateData.Obj> l = select(c);
			String order = option(opts, "Order"), language = option(opts, "Language");
			if (order != null && !order.trim().isEmpty()) {
				Comparator<GateData.Obj> cmp = null;
				for (String key : order.trim().split("\\s+")) {
					boolean desc = key.startsWith("!");
					String cxn = desc ? key.substring(1) : key;
					Comparator<GateData.Obj> k = (x, y) -> compareKeys(sortKey(x, cxn, language), sortKey(y, cxn, language));
					if (desc) {
						k = k.reversed();
					}
					cmp = cmp == null ? k : cmp.thenComparing(k);
				}
				l.sort(cmp);
			}
			Reply r = new Reply(200);
			for (GateData.Obj o : l) {
				r.add(eetx(o, true));
			}
			return r;
		}

		private String sortKey(GateData.Obj o, String cxn, String language) {
			String xn = cxn.startsWith("@.") ? o.xn + cxn.substring(1) : cxn;
			for (Condition.Datum d : Condition.datums(data, o, o.root, xn)) {
				if (d.element != null) {
					String s = GateData.datumText(d.element, language);
					if (!s.isEmpty()) {
						return s;
					}
					if (d.eid != 0) {
						return data.caption(data.get(d.eid), 4);
					}
				} else if (!d.texts.isEmpty()) {
					return d.texts.get(0);
				} else if (d.eid != 0) {
					return String.valueOf(d.eid);
				}
			}
			return "";
		}

		private int compareKeys(String a, String b) {
			try {
				return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
			} catch (NumberFormatException ex) {
				return a.compareTo(b);
			}
		}

		private String option(List<String> opts, String name) {
			for (String s : opts) {
				if (s.startsWith(name + ": ")) {
					return s.substring(name.length() + 2);
				}
			}
			return null;
		}

		private Reply fresh(int seconds) {
			Reply r = new Reply(200);
			for (GateData.Obj o : data.changedSince(System.currentTimeMillis() / 1000L - seconds)) {
				if (readable(o)) {
					r.add(eetx(o, true));
				}
			}
			return r;
		}

		/** Per table, how many tuples refer to (REF), are owned by (OWN), authorise (PERM) or map to (MAP) an EID. */
		private Reply tcount(String kind, String arg) throws Reply {
			Map<GateData.Table, Integer> counts = new LinkedHashMap<>();
			for (GateData.Table t : data.tables()) {
				counts.put(t, 0);
			}
			for (GateData.Obj o : data.tuples()) {
				GateData.Table t = data.tableOf(o);
				if (t != null && o.available() && readable(o) && Condition.column(kind, null, "=", new Condition.Eid(eid(arg), false)).test(data, o, o.root, o.xn)) {
					counts.merge(t, 1, Integer::sum);
				}
			}
			Reply r = new Reply(200);
			for (Map.Entry<GateData.Table, Integer> e : counts.entrySet()) {
				if (e.getValue() > 0) {
					r.add(e.getKey().obj.eid() + "\t" + e.getKey().obj.eoid() + "\t0\t" + e.getValue());
				}
			}
			return r;
		}

		private Reply classify(String arg) throws Reply {
			int sp = arg.indexOf(' ');
			if (sp < 0) {
				throw new Reply(400);
			}
			String cxn = arg.substring(0, sp);
			Condition c;
			try {
				c = Condition.parse(arg.substring(sp + 1));
			} catch (IllegalArgumentException ex) {
				throw new Reply(400, ex.getMessage());
			}
			Map<Integer, Integer> counts = new LinkedHashMap<>();
			for (GateData.Obj o : select(c)) {
				java.util.Set<Integer> ids = new java.util.TreeSet<>();
				for (Element d : GateData.datums(o.root, cxn)) {
					ids.add(GateData.datumEid(d));
				}
				if (ids.isEmpty()) {
					ids.add(0);
				}
				for (int id : ids) {
					counts.merge(id, 1, Integer::sum);
				}
			}
			List<Map.Entry<Integer, Integer>> l = new ArrayList<>(counts.entrySet());
			l.sort((x, y) -> y.getValue().equals(x.getValue()) ? Integer.compare(x.getKey(), y.getKey()) : Integer.compare(y.getValue(), x.getValue()));
			Reply r = new Reply(200);
			for (Map.Entry<Integer, Integer> e : l) {
				r.add(e.getKey() + "\t" + e.getValue());
			}
			return r;
		}

		//
		// Changes.
		//
		/**
		 * Reads a tuple (or, for staff, a table definition) sent by the client, checks it against
		 * its table and puts it in the stored form: columns in the table's order, empty datums
		 * dropped, passphrases as digests.
		 */
		Element prepare(String xml, boolean merge) throws Exception {
			Element root;
			try {
				root = GateXml.parse(xml).getDocumentElement();
			} catch (Exception ex) {
				throw new Reply(400, "not XML: " + ex.getMessage());
			}
			GateData.Obj in = new GateData.Obj(root);
			if (in.isTable) {
				if (in.xn.isEmpty()) {
					throw new Reply(400, "table without xmlname");
				}
				return root;
			}
			GateData.Table t = data.table(in.xn);
			if (t == null) {
				throw new Reply(400, "no table " + in.xn);
			}
			check(t, root, null);
			GateData.Obj old = in.eid() != 0 ? data.get(in.eid()) : null;
			if (in.eid() != 0 && (old == null || old.isTable || !old.xn.equals(in.xn))) {
				throw new Reply(400, "no tuple " + in.eid() + " in " + in.xn);
			}
			in.base();
			if (merge && old != null) {
				// Columns the operator may not read or write keep their stored data.
				int lv = level(old);
				for (GateData.Column c : t.columns) {
					if (c.read > lv || c.write > lv) {
						for (Element e : GateXml.children(root, c.xn)) {
							root.removeChild(e);
						}
						for (Element e : GateXml.children(old.root, c.xn)) {
							root.appendChild(root.getOwnerDocument().importNode(e, true));
						}
					}
				}
				if (!staff) {
					in.setBase("owner", old.baseInt("owner", 0));
				}
			}
			normalize(t, root, t.columns);
			return root;
		}

		private void check(GateData.Table t, Element e, GateData.Column parent) throws Reply {
			for (Element c : XMLUtility.xml_getChildren(e)) {
				String ln = GateXml.localName(c);
				if (ln.equals("base") && parent == null || parent != null && ln.matches("english|japanese|pronounce")) {
					continue;
				}
				GateData.Column col = t.column(ln);
				if (col == null || col.parent != parent) {
					throw new Reply(400, "no column " + ln + " in " + t.xn);
				}
				int ref = GateData.datumEid(c);
				if (ref != 0 && data.get(ref) == null) {
					throw new Reply(400, ln + ": no object " + ref);
				}
				if ("EID".equals(col.type) && !c.getAttribute("mapto").isEmpty() && ref == 0 && !c.getAttribute("mapto").equals("0")) {
					throw new Reply(400, ln + ": EID expected");
				}
				if (col.type.matches("INTEGER|YEAR")) {
					String v = GateXml.childText(c, "english").trim();
					if (!v.isEmpty() && !v.matches("-?\\d+")) {
						throw new Reply(400, ln + ": integer expected: " + v);
					}
				}
				check(t, c, col);
			}
		}

		private void normalize(GateData.Table t, Element e, List<GateData.Column> columns) {
			List<Element> ordered = new ArrayList<>();
			Element base = GateXml.child(e, "base");
			for (GateData.Column col : columns) {
				for (Element c : GateXml.children(e, col.xn)) {
					if ("PASSPHRASE".equals(col.type)) {
						for (Element lang : XMLUtility.xml_getChildren(c)) {
							String v = GateXml.text(lang);
							if (!GateXml.localName(lang).matches("english|japanese|pronounce") || v.isEmpty() || GateData.isDigest(v)) {
								continue;
							}
							lang.setTextContent(GateData.digest(v));
						}
					}
					normalize(t, c, col.children);
					boolean empty = GateData.datumEid(c) == 0 && GateData.datumTexts(c).isEmpty() && c.getAttribute("assert").isEmpty();
					for (Element x : XMLUtility.xml_getChildren(c)) {
						empty &= GateXml.localName(x).matches("english|japanese|pronounce");
					}
					if (!empty) {
						ordered.add(c);
					}
				}
			}
			List<Element> langs = new ArrayList<>();
			for (Element c : XMLUtility.xml_getChildren(e)) {
				if (GateXml.localName(c).matches("english|japanese|pronounce")) {
					langs.add(c);
				}
			}
			for (Node n; (n = e.getFirstChild()) != null;) {
				e.removeChild(n);
			}
			if (base != null) {
				e.appendChild(base);
			}
			for (Element c : langs) {
				String v = GateXml.text(c).trim();
				if (!v.isEmpty()) {
					c.setTextContent(v);
					e.appendChild(c);
				}
			}
			for (Element c : ordered) {
				e.appendChild(c);
			}
		}

		private void permitUpdate(Element root) throws Reply {
			if (operator == 0) {
				throw new Reply(401);
			}
			GateData.Obj in = new GateData.Obj(root);
			if (in.isTable) {
				if (!staff) {
					throw new Reply(403);
				}
				return;
			}
			for (GateData.Column c : data.table(in.xn).columns) {
				if (c.required && GateXml.children(root, c.xn).isEmpty()) {
					throw new Reply(400, c.xn + " is required");
				}
			}
			if (in.eid() == 0) {
				if (!creatable(in.xn)) {
					throw new Reply(403);
				}
				return;
			}
			GateData.Obj old = data.get(in.eid());
			if (!writable(old, false) || !in.available() && !writable(old, true)) {
				throw new Reply(403);
			}
		}

		private Reply update(String xml) throws Exception {
			Element root = prepare(xml, true);
			permitUpdate(root);
			GateData.Obj o = data.store(root, operator);
			return new Reply(200).add(eetx(o, true));
		}

		private Reply passphrase(String pass) throws Exception {
			GateData.Obj o = data.get(operator);
			if (operator == 0 || o == null || o.isTable) {
				throw new Reply(401);
			}
			if (pass.isEmpty()) {
				throw new Reply(400);
			}
			GateData.Table t = data.tableOf(o);
			GateData.Column col = t.column(o.xn + ".passphrase");
			if (col == null) {
				throw new Reply(403);
			}
			Element r = GateXml.copy(o.root);
			setDatum(r, col, GateData.digest(pass));
			normalize(t, r, t.columns);
			data.store(r, operator);
			return new Reply(200);
		}

		/** Makes the column hold one datum with this (English) text. */
		private void setDatum(Element root, GateData.Column col, String text) {
			for (Element e : GateXml.children(root, col.xn)) {
				root.removeChild(e);
			}
			Element d = GateXml.addChild(root, col.xn, null);
			GateXml.addChild(d, "english", text);
		}

		//
		// Certificates.
		//
		private Reply caCertSign(String arg, List<String> opts) throws Exception {
			if (operator == 0) {
				throw new Reply(401);
			}
			int sp = arg.indexOf(' ');
			if (sp < 0) {
				throw new Reply(400);
			}
			int eid = eid(arg.substring(0, sp));
			// The request may go on over the lines after the command (PEM); "Mode: ..." is an option.
			StringBuilder req = new StringBuilder(arg.substring(sp + 1));
			for (String s : opts) {
				if (!s.matches("[A-Za-z-]+: .*")) {
					req.append('\n').append(s);
				}
			}
			GateData.Obj o = data.get(eid);
			if (o == null || o.isTable) {
				throw new Reply(404);
			}
			if (eid != operator && !staff) {
				throw new Reply(403);
			}
			GateData.Table t = data.tableOf(o);
			GateData.Column col = null;
			for (GateData.Column c : t.columns) {
				if ("CERTIFICATE".equals(c.type)) {
					col = c;
					break;
				}
			}
			if (col == null) {
				throw new Reply(403, t.xn + " has no certificate column");
			}
			X509Certificate cert;
			try {
				cert = ca.sign(req.toString(), "S" + eid);
			} catch (IllegalArgumentException ex) {
				throw new Reply(400, ex.getMessage());
			}
			// The certificate it replaces is revoked.
			for (Element d : GateData.datums(o.root, col.xn)) {
				for (String s : GateData.datumTexts(d)) {
					X509Certificate old = parseCertificate(s);
					if (old != null && ca.isValid(old)) {
						ca.revoke(old.getSerialNumber());
					}
				}
			}
			String line = GateCA.pem(cert).trim().replaceAll("\\s*\\n\\s*", " ");
			Element r = GateXml.copy(o.root);
			setDatum(r, col, line);
			normalize(t, r, t.columns);
			data.store(r, operator);
			return new Reply(200).add(line);
		}

		private X509Certificate parseCertificate(String s) {
			try {
				String b64 = s.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
				return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
						.generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(b64)));
			} catch (Exception ex) {
				return null;
			}
		}

		//
		// Files, external storage, UTLF documents.
		//
		/** files/NAME/ARG under the data folder; names may not climb out of it. */
		private File file(String arg) throws Reply {
			int sp = arg.indexOf(' ');
			String name = sp < 0 ? arg : arg.substring(0, sp), who = sp < 0 ? "" : arg.substring(sp + 1).trim();
			String path = name + (who.isEmpty() ? "" : "/" + who);
			if (path.isEmpty() || path.contains("..") || path.startsWith("/") || path.contains("\\")) {
				throw new Reply(400, "bad name " + arg);
			}
			return new File(new File(data.dir, "files"), path);
		}

		private Reply upload(String arg, List<String> opts) throws Exception {
			if (operator == 0) {
				throw new Reply(401);
			}
			int sp = arg.indexOf(' ');
			String who = sp < 0 ? "" : arg.substring(sp + 1).trim();
			if (!staff && !who.equals(String.valueOf(operator))) {
				throw new Reply(403);
			}
			File f = file(arg);
			byte[] b = Base64.getMimeDecoder().decode(String.join("", opts));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), b);
			return new Reply(200);
		}

		private Reply download(String arg) throws Exception {
			if (operator == 0) {
				throw new Reply(401);
			}
			File f = file(arg);
			if (!f.isFile()) {
				throw new Reply(404);
			}
			Reply r = new Reply(200);
			String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
			for (int i = 0; i < b64.length(); i += 76) {
				r.add(b64.substring(i, Math.min(b64.length(), i + 76)));
			}
			return r;
		}

		/** EXTSTORAGE NAME CMD ARGS: runs NAME's manager (MTMP2Manager, MTMP3Manager) on NAME's folder. */
		private Reply extStorage(String arg, List<String> opts) throws Exception {
			if (operator == 0) {
				throw new Reply(401);
			}
			String[] a = arg.trim().split("\\s+");
			String main;
			if (a[0].equals("MTMP2")) {
				main = "MTMP2Manager";
			} else if (a[0].equals("MTMP3")) {
				main = "MTMP3Manager";
			} else {
				throw new Reply(404, "no external storage " + a[0]);
			}
			File dir = new File(new File(data.dir, "extstorage"), a[0]);
			dir.mkdirs();
			List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"), main, "-operator", String.valueOf(operator), "-dir", dir.getPath()));
			for (int i = 1; i < a.length; i++) {
				cmd.add(a[i]);
			}
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			try (OutputStream in = p.getOutputStream()) {
				for (String s : opts) {
					in.write((s + "\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			List<String> lines = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String s; (s = r.readLine()) != null;) {
					lines.add(s);
				}
			}
			if (!p.waitFor(10, TimeUnit.MINUTES)) {
				p.destroyForcibly();
				throw new Reply(500, main + " did not end");
			}
			if (p.exitValue() != 0) {
				throw new Reply(500, main + " ended with " + p.exitValue());
			}
			Reply r = new Reply(200);
			for (String s : lines) {
				r.add(s);
			}
			return r;
		}

		/** REPGET ID=...&...: the UTLF document held under repository/ for that id. */
		private Reply repGet(String arg) throws Exception {
			String id = null;
			for (String kv : arg.split("&")) {
				if (kv.startsWith("ID=")) {
					id = URLDecoder.decode(kv.substring(3), "UTF-8");
				}
			}
			if (id == null) {
				throw new Reply(400);
			}
			return document(new File(new File(data.dir, "repository"), URLEncoder.encode(id, "UTF-8") + ".utlf"));
		}

		/** LOOKUP TYPE QUERY: the UTLF document held under lookup/TYPE/ for that query. */
		private Reply lookup(String arg) throws Exception {
			int sp = arg.indexOf(' ');
			if (sp < 0) {
				throw new Reply(400);
			}
			String type = arg.substring(0, sp);
			if (!type.matches("[A-Za-z0-9_.-]+")) {
				throw new Reply(400);
			}
			File dir = new File(new File(data.dir, "lookup"), type);
			return document(new File(dir, URLEncoder.encode(arg.substring(sp + 1).trim(), "UTF-8") + ".utlf"));
		}

		private Reply document(File f) throws Exception {
			if (!f.isFile()) {
				throw new Reply(404);
			}
			Reply r = new Reply(200);
			for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				r.add(s);
			}
			return r;
		}

		//
		// DTD.
		//
		private Reply dtd(String xn) throws Reply {
			StringBuilder sb = new StringBuilder();
			String[] langs = {"english", "japanese", "pronounce"};
			List<String> roots = new ArrayList<>();
			GateData.Table t = data.table(xn);
			if (t != null) {
				roots.add(xn);
				for (GateData.Column c : t.all.values()) {
					sb.append("<!ELEMENT edb:").append(c.xn).append(" ANY>\n");
					sb.append("<!ATTLIST edb:").append(c.xn).append(" mapto CDATA #IMPLIED date.from CDATA #IMPLIED date.to CDATA #IMPLIED read CDATA #IMPLIED assert CDATA #IMPLIED>\n");
				}
			} else if (xn.matches("table|edb|edb-definition|definition|database")) {
				roots.addAll(List.of("table", "definition", "database"));
				for (String en : new String[]{"xmlname", "sqlname", "name", "description", "explain",
						"permtuple", "permcolumn", "permread", "permcreate", "permwrite", "permdelete", "attribute", "module", "maplookup",
						"column", "type", "minimum", "maximum", "default", "cryptography", "elements", "elasticity", "conductor", "caption",
						"prefix", "suffix", "order", "size"}) {
					sb.append("<!ELEMENT edb:").append(en).append(" ANY>\n");
				}
			} else {
				throw new Reply(404);
			}
			for (String root : roots) {
				sb.append("<!ELEMENT edb:").append(root).append(" ANY>\n");
				sb.append("<!ATTLIST edb:").append(root).append(" xmlns:edb CDATA #FIXED \"").append(GateXml.NS_URI).append("\">\n");
			}
			sb.append("<!ELEMENT edb:base EMPTY>\n<!ATTLIST edb:base");
			for (String an : new String[]{"eid", "eoid", "mapto", "parent", "mtime", "operator", "avail", "date.from", "date.to", "censor", "owner", "read", "write", "delete"}) {
				sb.append(' ').append(an).append(" CDATA #IMPLIED");
			}
			sb.append(">\n");
			for (String l : langs) {
				sb.append("<!ELEMENT edb:").append(l).append(" (#PCDATA)>\n");
			}
			Reply r = new Reply(200);
			for (String l : sb.toString().split("\n")) {
				r.add(l);
			}
			return r;
		}
	}
}
