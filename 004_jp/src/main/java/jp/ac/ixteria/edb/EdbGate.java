/*
 * Opens a TLS connection to an edbgate server and exchanges line-based requests and responses over
 * it using two daemon threads. Callers build a Request and hand it to sendRequest, which numbers
 * it and queues it for the Writer thread. The Writer prints a Request-ID line, the command line,
 * option lines and a blank line. The Reader thread groups incoming lines by their numeric prefix
 * until an END-OF-RESPONSE marker for that ID arrives, then stores them and wakes threads blocked
 * in getResponse. Response splits the stored lines into header and contents and refreshes the
 * shared operator, staff and age fields, and each command_ method wraps one request and decodes
 * its reply.
 */
package jp.ac.ixteria.edb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * edbgateとの通信を行う.<br>
 * write 用のThreadとread 用のThreadの2つのThreadが生成される.
 * 
 */
public class EdbGate {

	/**
	 * Owner object, used for tracing, PKI setup and the new-response callback that the Reader
	 * fires.
	 */
	EDB edb;

	// Common fields.
	SSLSocket socket;
	Reader reader;
	Writer writer;

	// Current states.
	int edbgateAge = 0; // Refreshed by "Age" header.
	/**
	 * Operator and staff flag are set from "Operator:" headers parsed in Response, and also by
	 * successful LOGIN, SLOGIN and SLOGOUT calls and by WHOAMI after connecting.
	 */
	int edbgateOperator = 0; // Refreshed by "Operator" header.
	boolean edbgateStaff = false; // Refreshed by "Operator" header.

	// Retriever.
	int getAge() {
		return edbgateAge;
	}

	int getOperator() {
		return edbgateOperator;
	}

	boolean isStaff() {
		return edbgateStaff;
	}

	/**
	 * When true, chooseServer skips the server-list download and returns the fixed main server.
	 * The edb.gate property is checked before this flag and overrides it.
	 */
	public static boolean selectMainServer = false; // Choose a main server forcibly.

	/**
	 * Holds the exception that aborted the constructor's connection setup. It stays null both on
	 * success and when PKI initialisation refused without throwing.
	 */
	Exception connectionException = null;

	/**
	 * Each reply is framed by a BEGIN marker, body lines prefixed with the request ID, and an END
	 * marker carrying the same ID.
	 */
	private static final String RESPONSE_BEGIN_PATTERN = "^--- BEGIN-OF-RESPONSE \\((\\d+)\\)$";
	private static final String RESPONSE_END_PATTERN = "^--- END-OF-RESPONSE \\((\\d+)\\)$";
	/**
	 * Matches a request ID, optionally followed by a tab and text. Reader compiles it with DOTALL,
	 * so the text part may contain any characters.
	 */
	private static final String RESPONSE_CONTENT_PATTERN = "^(\\d+)(\t.*)?";

	public static String chooseServer() {
		List<String> servers = new ArrayList<>();
		// A gate named by the system property edb.gate ("host:port") is used in place of the
		// servers below.
		String gate = System.getProperty("edb.gate");
		if (gate != null) {
			return gate;
		}
		if (selectMainServer) {
			return "db.edb.example:44443"; // forced select main server
		}
		// The dbchooser CGI is tried first; if its content is not a stream, the static list is
		// fetched instead. Text after '#' is dropped, and only lines with exactly three
		// colon-separated fields are kept. Of those, the first and third fields are joined, so
		// "a:b:c" becomes "a:c".
		try {
			URL url = new URL("http://web.edb.example/cgi-bin/dbchooser?TYPE=edbgate");
			Object o = url.getContent();
			if (!(o instanceof InputStream)) {
				url = new URL("http://web.edb.example/config/edbgate.list");
				o = url.getContent();
			}
			if (o instanceof InputStream) {
				BufferedReader in = new BufferedReader(new InputStreamReader((InputStream) o, "UTF-8"));
				for (String server; (server = in.readLine()) != null;) {
					int idx = server.indexOf('#');
					if (idx >= 0) {
						server = server.substring(0, idx);
					}
					server = TextUtility.textToOneLine(server);
					if (!TextUtility.textIsValid(server)) {
						continue;
					}
					String ss[] = server.split(":");
					if (ss.length != 3) {
						continue;
					}
					servers.add(ss[0] + ":" + ss[2]);
				}
			}
		} catch (IOException ex) {
			System.err.println(ex);
		}
		// An empty list, including one left empty by a network error, falls back to a fixed
		// server.
		if (servers.isEmpty()) {
			return "db1.edb.example:44443"; //failed to get the list of db-servers
		}
		// Picks a server pseudo-randomly by summing the four lowest three-digit groups of the
		// current epoch milliseconds. Example: 1234567890123 gives 123+890+567+234 = 1814, and
		// with three servers 1814 % 3 = 2 selects the third entry. The following clamps keep the
		// index inside the list.
		long tm = ChronoUtility.nowAsEpochMillisecond();
		int idx = 0;
		for (int i = 0; i < 4; i++) {
			idx += tm % 1000L;
			tm /= 1000L;
		}
		idx = idx % servers.size();
		if (idx < 0) {
			idx = 0;
		}
		if (idx >= servers.size()) {
			idx = servers.size() - 1;
		}
		return servers.get(idx);
	}

	//
	// Constructors.
	//
	public EdbGate(EDB edb, String host, int port) {
		// Every shorter constructor runs the full constructor first, so the connection is set up
		// and WHOAMI is sent before any login.
		this(edb, host, port, null, null);
	}

	public EdbGate(EDB edb, String host, int port, int userEID, char[] passphrase) {
		this(edb, host, port, null, null);
		// LOGIN is attempted only when TLS setup left an open socket. A failed login does not
		// close the connection.
		if (connected()) {
			command_LOGIN(userEID, passphrase); // login by user EID.
		}
	}

	public EdbGate(EDB edb, String host, int port, boolean isUID, String uid, char[] passphrase) {
		this(edb, host, port, null, null);
		if (connected()) {
			command_LOGIN(uid, passphrase); // login by UID
		}
		// The UID login does not record the operator itself, so WHOAMI is asked again to learn
		// which operator the session now has.
		if (connected()) {
			edbgateOperator = command_WHOAMI();
		}
	}

	public EdbGate(EDB edb, String host, int port, String pkcs12file, char[] passphrase) {
		this.edb = edb;
		// Any exception during PKI setup, socket creation or the handshake is recorded and the
		// socket closed. connected() then reports false, and no WHOAMI is sent.
		try {
			// Initialize the TLS connection.
			if (!EdbPKI.initialize(edb, pkcs12file, passphrase)) {
				return;
			}
			// Create the SSL socket factory.
			SSLSocketFactory sslsf = EdbPKI.createSSLSocketFactory();

			// Connect to the target.
			socket = (SSLSocket) sslsf.createSocket(host, port);
			if (socket == null) {
				return;
			}
			// Acts as the TLS client and allows a new session to be negotiated. The explicit
			// handshake makes certificate failures surface here instead of on the first read or
			// write.
			socket.setUseClientMode(true);
			socket.setEnableSessionCreation(true);
			socket.startHandshake();

			// Start the reader and writer.
			reader = new Reader(this);
			// Daemon threads do not keep the JVM alive after the application's other threads end.
			// Both threads must be running before command_WHOAMI below, which blocks until the
			// Reader delivers its reply.
			reader.setDaemon(true);
			writer = new Writer(this);
			writer.setDaemon(true);
			reader.start();
			writer.start();
		} catch (Exception ex) {
			connectionException = ex;
			edb.trace(ex.toString());
			disconnect();
			return;
		}
		if (connected()) {
			edbgateOperator = command_WHOAMI();
		}
	}

	/**
	 * True only while a socket exists, has connected and has not been closed. The Reader and
	 * Writer close the socket when their streams end or fail, which turns this false.
	 */
	public boolean connected() {
		if (socket == null) {
			return false;
		}
		return socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Close errors are ignored. Clearing the field also ends the Reader and Writer loops, which
	 * test socket on each pass.
	 */
	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
		}
		socket = null;
	}

	//
	// Reader.
	//
	private class Reader
			extends Thread {

		/**
		 * Reader thread: consumes socket input line by line, assembles complete responses by
		 * request ID and serves them to callers blocked in getResponse. This object's monitor
		 * pairs putResponse's notify with getResponse's wait.
		 */
		private EdbGate client;

		public Reader(EdbGate c) {
			super("EdbGate Reader");
			client = c;
		}

		private Pattern begin_of_response_pattern = Pattern.compile(RESPONSE_BEGIN_PATTERN);
		private Pattern end_of_response_pattern = Pattern.compile(RESPONSE_END_PATTERN);
		private Pattern response_pattern = Pattern.compile(RESPONSE_CONTENT_PATTERN, Pattern.DOTALL);
		/**
		 * Completed responses keyed by request ID. getResponse removes an entry when it collects
		 * it; scanResponse only looks at it.
		 */
		private Map<Integer, List<String>> responses = Collections.synchronizedMap(new HashMap<Integer, List<String>>());
		/**
		 * Body lines of responses still open. Only the Reader thread touches this list.
		 */
		private LinkedList<String> response_queue = new LinkedList<String>();

		public void run() {
			try {
				// Reads until end of stream or until disconnect clears socket. In every case the
				// finally block closes the socket, so waiting callers see connected() as false.
				BufferedReader sin = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				for (; socket != null;) {
					String s = sin.readLine();
					if (s == null) {
						break;
					}
					accumulateResponse(s);
				}
			} catch (IOException ex) {
				edb.trace("Reader: " + ex);
			} finally {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ex) {
				}
			}
		}

		/**
		 * Example: "7\tStatus: 200", "7", "7\t42" followed by "--- END-OF-RESPONSE (7)" yields the
		 * list "Status: 200", "", "42". The empty entry produced by the bare "7" later separates
		 * header from contents in Response. Lines for other IDs stay queued, which keeps
		 * interleaved replies apart. Lines matching none of the three patterns are only traced.
		 */
		void accumulateResponse(String res) {
			Matcher matcher;
			if ((matcher = response_pattern.matcher(res)) != null && matcher.matches()) {
				// Non-protocol header response line.
				response_queue.add(res);
			} else if ((matcher = begin_of_response_pattern.matcher(res)) != null && matcher.matches()) {
				// BEGIN-OF-RESPONSE.
			} else if ((matcher = end_of_response_pattern.matcher(res)) != null && matcher.matches()) {
				// END-OF-RESPONSE.
				String ids = matcher.group(1);
				final int id = Integer.parseInt(ids);
				// Collect the response queue (non-protocol header response lines).
				List<String> res_list = new ArrayList<String>();
				for (String s : response_queue) {
					int idx = s.indexOf('\t');
					String ss = s;
					if (idx > 0) {
						ss = s.substring(0, idx);
					}
					if (ss.equals(ids)) {
						res_list.add(s);
					}
				}
				List<String> result = new LinkedList<String>();
				for (String s : res_list) {
					int idx = s.indexOf('\t');
					if (idx >= 0) {
						result.add(s.substring(idx + 1));
					} else {
						result.add("");
					}
					// Each collected line is removed from the shared queue so it cannot be
					// attached to a later response.
					response_queue.remove(s);
				}
				// Put the response.
				putResponse(id, result);
			} else {
				// Protocol header response line.
				edb.trace(res);
			}
		}

		/**
		 * Runs on the Reader thread. The EDB callback fires before notify, which wakes only one
		 * waiting thread; any other waiters recheck after their 50 ms timeout.
		 */
		synchronized void putResponse(int id, List<String> result) {
			responses.put(id, result);
			edb.edbgateGotNewResponse(id);
			notify();
		}

		/**
		 * Blocks until the response for id arrives, rechecking every 50 ms; wait releases the
		 * monitor so putResponse can run. Each pass also asks the Writer for a no-op, which writes
		 * a blank line if nothing is queued. Returns null once the connection is gone. An
		 * interrupt is swallowed and the loop continues.
		 */
		synchronized List<String> getResponse(int id) {
			Integer obj_id = id;
			List<String> obj;
			while ((obj = responses.remove(obj_id)) == null) {
				if (!connected()) {
					return null;
				}
				try {
					wait(50);
					writer.putRequest(null);
				} catch (InterruptedException ex) {
				}
			}
			return obj;
		}

		/**
		 * Non-blocking peek: returns null if the response has not arrived yet. The entry is left
		 * in place for a later getResponse.
		 */
		synchronized List<String> scanResponse(int id) {
			Integer obj_id = id;
			return responses.get(obj_id);
		}
	}

	//
	// Writer.
	//
	private class Writer
			extends Thread {

		/**
		 * Writer thread: takes queued requests in FIFO order and writes them to the socket as
		 * UTF-8, one block per request, each ended by a blank line.
		 */
		private EdbGate client;

		public Writer(EdbGate c) {
			super("EdbGate Writer");
			client = c;
		}

		/**
		 * The last issued request ID. IDs start at 1 and are assigned under this Writer's lock, so
		 * each queued request gets a distinct one.
		 */
		private int requestID = 0;
		private LinkedList<Request> request_queue = new LinkedList<Request>();
		private final static String OPTION_REQUEST_ID = "Request-ID: ";
		/**
		 * Set by putRequest(null) to wake the writer with nothing to send, which produces a lone
		 * blank line.
		 */
		private boolean request_noop = false;

		@Override
		public void run() {
			try {
				// Autoflush is off, so the explicit flush after each block is what sends it.
				// Example block: "Request-ID: 5", "GET 12", option lines, then an empty line. The
				// argument and option entries are written only when they pass textIsValid.
				PrintStream sout = new PrintStream(socket.getOutputStream(), false, "UTF-8");
				for (; socket != null;) {
					Request r;
					if ((r = getRequest()) != null) {
						StringBuilder cmd = new StringBuilder();
						if (r != null) {
							sout.println(OPTION_REQUEST_ID + r.reqID);
							cmd.append(r.command);
							if (TextUtility.textIsValid(r.argument)) {
								cmd.append(" ").append(r.argument);
							}
							sout.println(cmd);
							if (r.options != null) {
								for (CharSequence s : r.options) {
									if (TextUtility.textIsValid(s)) {
										sout.println(s);
									}
								}
							}
						}
					}
					// The blank line ends a request block, and it is the only thing written for a
					// no-op wake-up.
					sout.println();
					sout.flush();
				}
			} catch (IOException ex) {
				edb.trace("Writer: " + ex);
			} finally {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException ex) {
				}
			}
		}

		// getRequest →　このメソッドを呼ぶ部分（run内）

		synchronized Request getRequest() {
			// Blocks until a request is queued or a no-op has been asked for. The flag is cleared
			// on every return, and a null result means only the blank line is sent.
			while (request_queue.isEmpty() && !request_noop) {
				try {
					wait();
				} catch (InterruptedException ex) {
				}
			}
			request_noop = false;
			if (!request_queue.isEmpty()) {
				return request_queue.removeFirst();
			}
			return null;
		}

		//sendRequest → 　putRequest → request_queue(nonempty) → getRequest

		synchronized Request putRequest(Request request) {
			// A null request is a no-op nudge. It is honoured only when the queue is empty, since
			// any queued request already wakes the writer.
			if (request == null) {
				if (request_queue.isEmpty()) {
					request_noop = true;
					notify();
				}
				return null;
			}
			request.reqID = ++requestID;
			request_queue.add(request);
			notify();
			return request;
		}
	}

	//
	// Interface.
	//
	Request sendRequest(Request request) {
		// Attaching the reader lets the request wait for its own reply later. The returned request
		// carries the ID the Writer assigned.
		request.reader = reader;
		return writer.putRequest(request);
	}

	private interface Listener {
	};

	/**
	 * Callback type for LOOK requests; command_LOOK_sendRequest stores it on the request.
	 */
	@FunctionalInterface
	public interface LookListener
			extends Listener {

		public void edbgateLookResponsed(final Request request);
	}

	/**
	 * One outgoing command: command and argument form the line after the Request-ID line, and
	 * options follow one per line. reqID is 0 until sendRequest queues the request. getResponse
	 * and scanResponse look up by reqID through the attached Reader, so they work only after
	 * queuing.
	 */
	public class Request {
		public int reqID;
		CharSequence command;
		StringBuilder argument;
		List<CharSequence> options;
		Reader reader;
		Listener listener;

		Request(CharSequence cmd) {
			command = cmd;
		}

		Request(CharSequence cmd, CharSequence arg) {
			command = cmd;
			argument = arg != null ? new StringBuilder(arg) : null;
		}

		/**
		 * The space is always inserted, so arg1 "a" with a null arg2 gives "a ", and two nulls
		 * give a single space.
		 */
		Request(CharSequence cmd, CharSequence arg1, CharSequence arg2) {
			command = cmd;
			argument = new StringBuilder();
			if (arg1 != null) {
				argument.append(arg1);
			}
			argument.append(" ");
			if (arg2 != null) {
				argument.append(arg2);
			}
		}

		Request(CharSequence cmd, int v) {
			command = cmd;
			argument = new StringBuilder(String.valueOf(v));
		}

		Request(CharSequence cmd, int v1, int v2) {
			command = cmd;
			argument = new StringBuilder(String.valueOf(v1)).append(" ").append(String.valueOf(v2));
		}

		void setListener(Listener lis) {
			listener = lis;
		}

		void addOption(CharSequence o) {
			if (options == null) {
				options = new ArrayList<CharSequence>();
			}
			options.add(o);
		}

		void addOptions(CharSequence[] opts) {
			for (CharSequence o : opts) {
				addOption(o);
			}
		}

		/**
		 * Blocks for the reply. A lost connection is traced and mapped to status 500 with no
		 * contents, so callers' 200–399 checks treat it as a failure.
		 */
		Response getResponse() {
			List<String> list = reader.getResponse(reqID);
			if (list != null) {
				return new Response(list);
			}
			// System Error: No request-response is established.
			edb.traceAbnormallyDisconnected("致命的エラー: EDBとの接続が切れています．");
			return new Response(500); // Internal Server Error.
		}

		/**
		 * Returns null while the reply is outstanding; otherwise builds a Response from the stored
		 * lines, which stay available.
		 */
		Response scanResponse() {
			List<String> list = reader.scanResponse(reqID);
			if (list == null) {
				return null;
			}
			return new Response(list);
		}
	}

	//
	// レスポンス処理用のクラス．
	//
	private class Response {
		/**
		 * Parsed reply: lines up to the first empty one are headers, the rest are contents.
		 * Parsing headers also updates the outer session fields, so any collected reply can change
		 * edbgateOperator, edbgateStaff and edbgateAge.
		 */
		List<String> header = new ArrayList<String>();
		List<String> contents = new ArrayList<String>();
		/**
		 * Stays 0 when no "Status:" header appears, which every 200–399 check treats as a failure.
		 */
		int status = 0;
		String authlevel;

		// Constructors.
		Response(int st) {
			status = st;
		}

		Response(List<String> list) {
			boolean inHeader = true;
			for (String s : list) {
				if (inHeader) {
					if (s.equals("")) {
						inHeader = false;
					} else {
						header.add(s);
						// Headers are split on single spaces. "Operator: 15 Staff" sets operator
						// 15 with the staff flag, while "Operator: 15" clears the flag. Unknown
						// AuthLevel values are traced but still stored.
						String ss[] = s.split(" ");
						if (ss.length >= 2 && ss[0].equals("Status:")) {
							status = TextUtility.textToInteger(ss[1]);
						} else if (ss.length >= 2 && ss[0].equals("Operator:")) {
							edbgateOperator = TextUtility.textToInteger(ss[1]);
							edbgateStaff = false;
							if (ss.length >= 3 && ss[2].equals("Staff")) {
								edbgateStaff = true;
							}
						} else if (ss.length >= 2 && ss[0].equals("Age:")) {
							edbgateAge = TextUtility.textToInteger(ss[1]);
						} else if (ss.length >= 2 && ss[0].equals("AuthLevel:")) {
							authlevel = ss[1];
							if ("none".equals(authlevel) || "user".equals(authlevel) || "staff".equals(authlevel) || "odin".equals(authlevel)) {
							} else {
								edb.trace(s);
							}
						}
					}
				} else {
					contents.add(s);
				}
			}
		}

		// Status.
		int getStatus() {
			return status;
		}

		boolean hasContents() {
			return !contents.isEmpty();
		}

		String getFirstContent() {
			if (!hasContents()) {
				return null;
			}
			return contents.get(0);
		}

		/**
		 * Reads the first tab field of the first content line. Boolean.valueOf gives true only for
		 * "true" in any case, and the default applies only when there is no content.
		 */
		boolean getFirstContentAsBoolean(boolean db) {
			String s = getFirstContent();
			if (s == null) {
				return db;
			}
			String[] ss = s.split("\t");
			if (ss.length == 0) {
				return db;
			}
			return Boolean.valueOf(ss[0]);
		}

		/**
		 * Works like the boolean variant, but Integer.parseInt throws NumberFormatException on
		 * non-numeric text.
		 */
		int getFirstContentAsInt(int di) {
			String s = getFirstContent();
			if (s == null) {
				return di;
			}
			String[] ss = s.split("\t");
			if (ss.length == 0) {
				return di;
			}
			return Integer.parseInt(ss[0]);
		}
	}

	//
	// Command Functions.
	//
	public class ResEETX
			implements EdbEIDHolder, EdbCensorSpi {

		/**
		 * One tab-separated result row: eid, eoid and teid, then either censor and content
		 * (withCensor) or content directly. Example with censor: "12\t3\t4\t1\tTitle" gives eid
		 * 12, eoid 3, teid 4, censor 1 and content "Title". Missing fields keep 0 or null, and
		 * content stops at the next tab.
		 */
		int eid;
		int eoid;
		int teid;
		int censor;
		boolean censor_is_available;
		String content;
		String authlevel;

		ResEETX(String s, boolean withCensor) {
			String ss[] = s.split("\t");
			if (ss.length > 0) {
				eid = Integer.parseInt(ss[0]);
			}
			if (ss.length > 1) {
				eoid = Integer.parseInt(ss[1]);
			}
			if (ss.length > 2) {
				teid = Integer.parseInt(ss[2]);
			}
			if (withCensor) {
				if (ss.length > 3) {
					censor = Integer.parseInt(ss[3]);
					censor_is_available = true;
				}
				if (ss.length > 4) {
					content = ss[4];
				}
			} else {
				if (ss.length > 3) {
					content = ss[3];
				}
			}
		}

		public boolean EIDisValid() {
			return EDB.EIDisValid(eid);
		}

		@Override
		public EdbEID eid() {
			return new EdbEID(eid);
		}

		public int getEOID() {
			return eoid;
		}

		public int getTEID() {
			return teid;
		}

		@Override
		public EdbCensor censor() {
			// Without a censor column the field is 0. This call traces that case and still looks
			// up EdbCensor for 0.
			if (!censor_is_available) {
				edb.trace("EdbGate.ResEETX.censor(): invalid censor is referenced.");
			}
			return EdbCensor.get(censor);
		}

		public String getContent() {
			return content;
		}

		public int getContentAsInt() {
			return Integer.parseInt(content);
		}

		public String getAuthLevel() {
			return authlevel;
		}
	}

	/**
	 * Row of the CTABLE reply, filled from tab-separated columns; missing columns stay null.
	 */
	public class ResCTABLE {

		String name;
		String input;
		String inner;
		String html;
		String tex;
	}

	public class ResCLASSIFY {

		String id;
		String count;
	}

	/**
	 * BEGIN and END wait for their replies. QUIT queues its request and returns at once, so any
	 * reply stays stored in the Reader.
	 */
	void command_BEGIN() {
		sendRequest(new Request("BEGIN")).getResponse();
	}

	void command_END() {
		sendRequest(new Request("END")).getResponse();
	}

	void command_QUIT() {
		sendRequest(new Request("QUIT"));
	}

	/**
	 * The user EID and passphrase are sent space-separated as the argument. On a 200–399 status
	 * the operator is recorded locally without waiting for an Operator header.
	 */
	void command_LOGIN(int userEID, char[] pass) {
		Response res = sendRequest(new Request("LOGIN", Integer.toString(userEID) + " " + String.valueOf(pass))).getResponse();
		int code = res.getStatus();
		if (200 <= code && code < 400) {
			edbgateOperator = userEID;
		}
	}

	/**
	 * The status is read but not used; the UID constructor follows up with WHOAMI to learn the
	 * resulting operator.
	 */
	void command_LOGIN(CharSequence uid, char[] pass) {
		Response res = sendRequest(new Request("LOGIN", uid + " " + String.valueOf(pass))).getResponse();
		res.getStatus();
	}

	/**
	 * The staff flag follows the outcome of every call, so a failed SLOGIN also clears it.
	 */
	boolean command_SLOGIN(char[] pass) {
		Response res = sendRequest(new Request("SLOGIN", String.valueOf(pass))).getResponse();
		int code = res.getStatus();
		edbgateStaff = (200 <= code && code < 400);
		return edbgateStaff;
	}

	/**
	 * Skips the round trip when the session is not marked as staff. The flag is cleared only on
	 * success.
	 */
	boolean command_SLOGOUT() {
		if (!isStaff()) {
			return false;
		}
		Response res = sendRequest(new Request("SLOGOUT")).getResponse();
		int code = res.getStatus();
		boolean st = (200 <= code && code < 400);
		if (st) {
			edbgateStaff = false;
		}
		return st;
	}

	/**
	 * Returns null when the reply has no contents. A non-empty AuthLevel header from the reply is
	 * copied onto the row.
	 */
	ResEETX command_GET(CharSequence arg) {
		Response res = sendRequest(new Request("GET", arg)).getResponse();
		String s = res.getFirstContent();
		ResEETX r = null;
		if (s != null) {
			r = new ResEETX(s, false);
		}
		if (r != null && TextUtility.textIsValid(res.authlevel)) {
			r.authlevel = res.authlevel;
		}
		return r;
	}

	ResEETX command_GET(int eid) {
		return command_GET(String.valueOf(eid));
	}

	/**
	 * The _nowait variants return the queued request so several GETs can be in flight.
	 * command_GET_result then waits for one of them and decodes it the same way command_GET does.
	 */
	Request command_GET_nowait(int eid) {
		return sendRequest(new Request("GET", eid));
	}

	ResEETX command_GET(int eid, int eoid) {
		return command_GET(String.valueOf(eid) + " " + String.valueOf(eoid));
	}

	Request command_GET_nowait(int eid, int eoid) {
		return sendRequest(new Request("GET", eid, eoid));
	}

	ResEETX command_GET_result(Request req) {
		Response res = req.getResponse();
		String s = res.getFirstContent();
		ResEETX r = null;
		if (s != null) {
			r = new ResEETX(s, false);
		}
		if (r != null && TextUtility.textIsValid(res.authlevel)) {
			r.authlevel = res.authlevel;
		}
		return r;
	}

	/**
	 * Contents are joined with a newline after each line. A success with no contents gives an
	 * empty string; any other status gives null.
	 */
	String command_DTD(CharSequence xn) {
		Response res = sendRequest(new Request("DTD", xn)).getResponse();
		StringBuilder dtd = new StringBuilder("");
		int code = res.getStatus();
		if (200 <= code && code < 400) {
			if (res.hasContents()) {
				for (String s : res.contents) {
					dtd.append(s).append("\n");
				}
			}
			return dtd.toString();
		}
		return null;
	}

	/**
	 * Fair semaphore that admits at most four REPGET callers at a time. The finally block releases
	 * the permit on every path, including the early returns.
	 */
	private Semaphore sem_repget = new Semaphore(4, true);

	UTLF command_REPGET(CharSequence id, CharSequence opt) {
		sem_repget.acquireUninterruptibly();
		try {
			// The ID is URL-encoded, and opt, when valid, is appended after '&' unchanged.
			String arg = "ID=" + TextUtility.textURLEncode(id.toString());
			if (TextUtility.textIsValid(opt)) {
				arg += "&" + opt;
			}
			Response res = sendRequest(new Request("REPGET", arg)).getResponse();
			StringBuilder content = new StringBuilder("");
			int code = res.getStatus();
			if (200 <= code && code < 400) {
				if (res.hasContents()) {
					for (String s : res.contents) {
						content.append(s).append("\n");
					}
				}
				// The joined contents are parsed as UTLF. A parse or read error is traced and null
				// is returned.
				try (StringReader rdr = new StringReader(content.toString())) {
					return new UTLF(rdr);
				}
			} else {
				return null;
			}
		} catch (UTLFException | IOException ex) {
			edb.trace(ex);
		} finally {
			sem_repget.release();
		}
		return null;
	}

	/**
	 * Same decoding as REPGET but without the concurrency limit; the argument is "type query".
	 */
	UTLF command_LOOKUP(String type, CharSequence query) {
		try {
			Response res = sendRequest(new Request("LOOKUP", type, query)).getResponse();
			StringBuilder content = new StringBuilder("");
			int code = res.getStatus();
			if (200 <= code && code < 400) {
				if (res.hasContents()) {
					for (String s : res.contents) {
						content.append(s).append("\n");
					}
				}
				try (StringReader rdr = new StringReader(content.toString())) {
					return new UTLF(rdr);
				}
			} else {
				return null;
			}
		} catch (UTLFException | IOException ex) {
			edb.trace(ex);
		}
		return null;
	}

	List<ResEETX> command_TABLE() {
		List<ResEETX> list = new ArrayList<ResEETX>();
		Response res = sendRequest(new Request("TABLE")).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				list.add(new ResEETX(s, false));
			}
		}
		return list;
	}

	/**
	 * true asks for "regular" entries and false for "auxiliary" ones.
	 */
	List<ResEETX> command_TABLE(boolean regular) {
		List<ResEETX> list = new ArrayList<ResEETX>();
		Response res = sendRequest(new Request("TABLE", regular ? "regular" : "auxiliary")).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				list.add(new ResEETX(s, false));
			}
		}
		return list;
	}

	/**
	 * Sends LOOK without waiting and returns the request. The result is later taken with
	 * command_LOOK_getResponse, which blocks, or polled with command_LOOK_scanResponse. Order and
	 * Language become option lines only when valid.
	 */
	Request command_LOOK_sendRequest(CharSequence condition, CharSequence order, CharSequence language, LookListener lis) {
		Request req = new Request("LOOK", condition);
		if (lis != null) {
			req.setListener(lis);
		}
		if (TextUtility.textIsValid(order)) {
			req.addOption("Order: " + order);
		}
		if (TextUtility.textIsValid(language)) {
			req.addOption("Language: " + language);
		}
		return sendRequest(req);
	}

	Request command_LOOK_sendRequest(CharSequence condition, CharSequence order, LookListener lis) {
		return command_LOOK_sendRequest(condition, order, (CharSequence) null, lis);
	}

	Request command_LOOK_sendRequest(CharSequence condition, CharSequence order) {
		return command_LOOK_sendRequest(condition, order, (CharSequence) null, null);
	}

	Request command_LOOK_sendRequest(CharSequence condition) {
		return command_LOOK_sendRequest(condition, (CharSequence) null);
	}

	List<ResEETX> command_LOOK_getResponse(Request req) {
		List<ResEETX> list = new ArrayList<ResEETX>();
		Response res = req.getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				list.add(new ResEETX(s, true));
			}
		}
		return list;
	}

	/**
	 * Null means the reply has not arrived. Because the scan does not remove the reply, a later
	 * command_LOOK_getResponse returns the same rows.
	 */
	List<ResEETX> command_LOOK_scanResponse(Request req) {
		List<ResEETX> list = new ArrayList<ResEETX>();
		Response res = req.scanResponse();
		if (res == null) {
			return null;
		}
		if (res.hasContents()) {
			for (String s : res.contents) {
				list.add(new ResEETX(s, true));
			}
		}
		return list;
	}

	/**
	 * Blocking form of LOOK; rows are parsed with the censor column.
	 */
	List<ResEETX> command_LOOK(CharSequence condition, CharSequence order, CharSequence language) {
		List<ResEETX> list = new ArrayList<ResEETX>();
		Request req = new Request("LOOK", condition);
		if (TextUtility.textIsValid(order)) {
			req.addOption("Order: " + order);
		}
		if (TextUtility.textIsValid(language)) {
			req.addOption("Language: " + language);
		}
		Response res = sendRequest(req).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				list.add(new ResEETX(s, true));
			}
		}
		return list;
	}

	List<ResEETX> command_LOOK(CharSequence condition, CharSequence order) {
		return command_LOOK(condition, order, (CharSequence) null);
	}

	List<ResEETX> command_LOOK(CharSequence condition) {
		return command_LOOK(condition, (CharSequence) null);
	}

	/**
	 * FRESH rows are also parsed with the censor column.
	 */
	List<ResEETX> command_FRESH(int seconds) {
		List<ResEETX> list = new ArrayList<ResEETX>();
		Response res = sendRequest(new Request("FRESH", seconds)).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				list.add(new ResEETX(s, true));
			}
		}
		return list;
	}

	/**
	 * Sends the given command word with the EID's integer as argument. TRCOUNT, TOCOUNT, TPCOUNT
	 * and TMCOUNT differ only in that word, and rows use the layout without censor.
	 */
	List<ResEETX> command_TxCOUNT(CharSequence cmd, EdbEID eid) {
		List<ResEETX> list = new ArrayList<ResEETX>();
		Response res = sendRequest(new Request(cmd, eid.get())).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				list.add(new ResEETX(s, false));
			}
		}
		return list;
	}

	List<ResEETX> command_TRCOUNT(EdbEID eid) {
		return command_TxCOUNT("TRCOUNT", eid);
	}

	List<ResEETX> command_TOCOUNT(EdbEID eid) {
		return command_TxCOUNT("TOCOUNT", eid);
	}

	List<ResEETX> command_TPCOUNT(EdbEID eid) {
		return command_TxCOUNT("TPCOUNT", eid);
	}

	List<ResEETX> command_TMCOUNT(EdbEID eid) {
		return command_TxCOUNT("TMCOUNT", eid);
	}

	List<ResCTABLE> command_CTABLE() {
		List<ResCTABLE> list = new ArrayList<ResCTABLE>();
		Response res = sendRequest(new Request("CTABLE")).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				ResCTABLE rf = new ResCTABLE();
				String ss[] = s.split("\t");
				if (ss.length > 0) {
					rf.name = ss[0];
				}
				if (ss.length > 1) {
					rf.input = ss[1];
				}
				if (ss.length > 2) {
					rf.inner = ss[2];
				}
				if (ss.length > 3) {
					rf.html = ss[3];
				}
				if (ss.length > 4) {
					rf.tex = ss[4];
				}
				list.add(rf);
			}
		}
		return list;
	}

	/**
	 * The argument is "cxn condition" and opts become option lines. Each content row yields an id
	 * and a count, both kept as strings.
	 */
	List<ResCLASSIFY> command_CLASSIFY(CharSequence cxn, CharSequence condition, CharSequence[] opts) {
		List<ResCLASSIFY> list = new ArrayList<ResCLASSIFY>();
		Request req = new Request("CLASSIFY", cxn, condition);
		if (opts != null) {
			req.addOptions(opts);
		}
		Response res = sendRequest(req).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				ResCLASSIFY rf = new ResCLASSIFY();
				String ss[] = s.split("\t");
				if (ss.length > 0) {
					rf.id = ss[0];
				}
				if (ss.length > 1) {
					rf.count = ss[1];
				}
				list.add(rf);
			}
		}
		return list;
	}

	List<ResCLASSIFY> command_CLASSIFY(CharSequence cxn, CharSequence condition) {
		return command_CLASSIFY(cxn, condition, null);
	}

	/**
	 * WHOAMI, AGE, NOW and COUNT return the first tab field of the first content line as an int,
	 * or 0 when there is none.
	 */
	int command_WHOAMI() {
		Response res = sendRequest(new Request("WHOAMI")).getResponse();
		return res.getFirstContentAsInt(0);
	}

	int command_AGE() {
		Response res = sendRequest(new Request("AGE")).getResponse();
		return res.getFirstContentAsInt(0);
	}

	int command_NOW() {
		Response res = sendRequest(new Request("NOW")).getResponse();
		return res.getFirstContentAsInt(0);
	}

	int command_COUNT(CharSequence condition) {
		Response res = sendRequest(new Request("COUNT", condition)).getResponse();
		return res.getFirstContentAsInt(0);
	}

	/**
	 * Boolean query helper: returns false unless the first field is "true"; the status is not
	 * checked.
	 */
	private boolean command_xxxxABLE(CharSequence xxxxable, CharSequence arg) {
		Response res = sendRequest(new Request(xxxxable, arg)).getResponse();
		return res.getFirstContentAsBoolean(false);
	}

	boolean command_WRITABLE(EdbEID eid) {
		return command_xxxxABLE("WRITABLE", eid.toString());
	}

	boolean command_DELETABLE(EdbEID eid) {
		return command_xxxxABLE("DELETABLE", eid.toString());
	}

	boolean command_CREATABLE(CharSequence xn) {
		return command_xxxxABLE("CREATABLE", xn);
	}

	boolean command_CREATABLE(EdbEID eid) {
		return command_xxxxABLE("CREATABLE", eid.toString());
	}

	/**
	 * Returns the first field of the first content line, or the input text unchanged when the
	 * reply has no contents.
	 */
	String command_CTEXT(CharSequence text) {
		CharSequence ctext = text;
		Response res = sendRequest(new Request("CTEXT", text)).getResponse();
		if (res.hasContents()) {
			for (String s : res.contents) {
				String[] ss = s.split("\t");
				if (ss.length > 0) {
					ctext = ss[0];
					break;
				}
			}
		}
		return ctext.toString();
	}

	boolean command_UPDATABLE(CharSequence arg) {
		Response res = sendRequest(new Request("UPDATABLE", arg)).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	/**
	 * Returns the first row in the censor layout, or null when the reply is empty.
	 */
	ResEETX command_UPDATE(CharSequence arg) {
		Response res = sendRequest(new Request("UPDATE", arg)).getResponse();
		String s = res.getFirstContent();
		if (s != null) {
			return new ResEETX(s, true);
		}
		return null;
	}

	int command_INFO_MaxEID() {
		Response res = sendRequest(new Request("INFO", "MAX(eid)")).getResponse();
		return res.getFirstContentAsInt(0);
	}

	int command_INFO_MaxEOID() {
		Response res = sendRequest(new Request("INFO", "MAX(eoid)")).getResponse();
		return res.getFirstContentAsInt(0);
	}

	/**
	 * VERBOSE, CENSOR, NOTIFY, CHECK and similar commands report only whether the status falls in
	 * 200–399.
	 */
	boolean command_VERBOSE(int level) {
		Response res = sendRequest(new Request("VERBOSE", level)).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	boolean command_CENSOR(String cmode) {
		Response res = sendRequest(new Request("CENSOR", cmode)).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	boolean command_NOTIFY(String mode) {
		Response res = sendRequest(new Request("NOTIFY", mode)).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	/**
	 * The outcome is traced in both the success and failure cases.
	 */
	boolean command_CHOOSEDB(CharSequence mode) {
		Response res = sendRequest(new Request("CHOOSEDB", mode)).getResponse();
		int code = res.getStatus();
		if (200 <= code && code < 400) {
			edb.trace("Switch database to " + mode + ".");
			return true;
		}
		edb.trace("Failed to switch database to " + mode + ".");
		return false;
	}

	boolean command_CHECK(CharSequence xml) {
		Response res = sendRequest(new Request("CHECK", xml)).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	String command_MODIFY(CharSequence xml) {
		Response res = sendRequest(new Request("MODIFY", xml)).getResponse();
		return res.getFirstContent();
	}

	private boolean command_ISxxxx(CharSequence isxxxx, EdbEID eid) {
		Response res = sendRequest(new Request(isxxxx, eid.get())).getResponse();
		return res.getFirstContentAsBoolean(false);
	}

	boolean command_ISUSER(EdbEID eid) {
		return command_ISxxxx("ISUSER", eid);
	}

	boolean command_ISSTAFF(EdbEID eid) {
		return command_ISxxxx("ISSTAFF", eid);
	}

	boolean command_ISODIN(EdbEID eid) {
		return command_ISxxxx("ISODIN", eid);
	}

	boolean command_PASSPHRASE(CharSequence pass) {
		Response res = sendRequest(new Request("PASSPHRASE", pass)).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	boolean command_SSLLOGINAUTO(boolean autologin) {
		Response res = sendRequest(new Request("SSLLOGINAUTO", autologin ? "true" : "false")).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	/**
	 * The EID is sent through string concatenation, so its toString form is used, followed by a
	 * space and the request text. A non-success status returns null.
	 */
	String command_CACERTSIGN(EdbEID eid, CharSequence certreq, CharSequence[] opts) {
		Request req = new Request("CACERTSIGN", "" + eid, certreq);
		if (opts != null) {
			req.addOptions(opts);
		}
		Response res = sendRequest(req).getResponse();
		int code = res.getStatus();
		if (200 <= code && code < 400) {
			return res.getFirstContent();
		}
		return null;
	}

	/**
	 * The data is Base64-encoded with spaces between chunks, and each chunk is sent as its own
	 * option line.
	 */
	boolean command_UPLOAD(CharSequence name, CharSequence args, byte[] data) {
		Request req = new Request("UPLOAD", name, args);
		req.addOptions(Base64.encode(data, ' ').split(" "));
		Response res = sendRequest(req).getResponse();
		int code = res.getStatus();
		return 200 <= code && code < 400;
	}

	/**
	 * Contents are rejoined with newlines before decoding; a non-success status returns null.
	 */
	byte[] command_DOWNLOAD(CharSequence name, CharSequence args) {
		Response res = sendRequest(new Request("DOWNLOAD", name, args)).getResponse();
		StringBuilder data = new StringBuilder("");
		int code = res.getStatus();
		if (200 <= code && code < 400) {
			if (res.hasContents()) {
				for (String s : res.contents) {
					data.append(s).append("\n");
				}
			}
			return Base64.decode(data.toString());
		}
		return null;
	}

	/**
	 * Parameter and result holder for EXTSTORAGE. name, cmd and args build the request, data holds
	 * the Base64 option lines, and command_EXTSTORAGE fills in code and response.
	 */
	public static class ExtStorage {

		String name;
		String cmd;
		String args;
		int code;
		String data[];
		List<String> response;

		public ExtStorage(String n, String c, String a) {
			name = n;
			cmd = c;
			args = a;
		}

		/**
		 * Encodes the same way command_UPLOAD does, one chunk per option line.
		 */
		public void setDataBase64Encode(byte[] b) {
			data = Base64.encode(b, ' ').split(" ");
		}

		public void setDataBase64Encode(CharSequence s) {
			try {
				setDataBase64Encode(s.toString().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				System.err.println(ex);
			}
		}

		public List<String> getResponse() {
			return response;
		}

		/**
		 * Rejoins the response lines with newlines and decodes them. response is set by a
		 * successful command_EXTSTORAGE.
		 */
		public byte[] getBase64DecodedResponse() {
			StringBuilder data = new StringBuilder("");
			for (String s : response) {
				data.append(s).append("\n");
			}
			return Base64.decode(data.toString());
		}

		/**
		 * Returns null when decoding yields null.
		 */
		public String getBase64DecodedResponseAsString() {
			try {
				byte[] b = getBase64DecodedResponse();
				if (b == null) {
					return null;
				}
				return new String(b, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				System.err.println(ex);
			}
			return null;
		}

		public int getResultCode() {
			return code;
		}
	}

	/**
	 * The argument is "name cmd args". code is always stored, but response is replaced only on a
	 * 200–399 status, so after a failure it keeps its earlier value.
	 */
	boolean command_EXTSTORAGE(ExtStorage es) {
		Request req = new Request("EXTSTORAGE", es.name, es.cmd + " " + es.args);
		if (es.data != null) {
			req.addOptions(es.data);
		}
		Response res = sendRequest(req).getResponse();
		StringBuilder data = new StringBuilder("");
		es.code = res.getStatus();
		if (200 <= es.code && es.code < 400) {
			es.response = new ArrayList<String>();
			if (res.hasContents()) {
				for (String s : res.contents) {
					es.response.add(s);
				}
			}
			return true;
		}
		return false;
	}

}
