/*
 * Acts as the client-side entry point to a remote electronic database: it opens a gate connection,
 * builds an object cache and text converter, and then serves objects, captions, searches, updates
 * and file transfers by delegating to that gate and cache. A connect or standalone call must come
 * before any query, because initializeEDB creates the cache, server-derived clock values and title
 * sets that the other methods read. Search results come back as catalogues filled from gate
 * response rows. Repository and lookup results are memoised in LRU maps, failures included.
 * Asynchronous look responses and database-change events are fanned out to listeners on worker
 * pools.
 */
package jp.ac.ixteria.edb;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.LRUCache;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryOption;
import jp.ac.ixteria.edb.event.EdbDatabaseEvent;
import jp.ac.ixteria.edb.event.EdbDatabaseListener;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Electronic Database Client Interface
 **/

public final class EDB extends TaskWorkers implements EdbSite {

	/**
	 * Highest EID reported by the server, fetched lazily by egGetMaxEID; 0 means not yet fetched.
	 */
	int maxEID = 0;

	/* Current Time */
	LocalDateTime now = ChronoUtility.nowAsLocalDateTime();
	/**
	 * Holds the server's clock once connected (set in initializeEDB and refreshed by egBegin);
	 * before that it is the local time taken at construction.
	 */
	public LocalDateTime getNow() { return now; }

	/**
	 * Both fields are filled together by setPresent from the same LocalDateTime, so they describe
	 * one instant unless setPresent(int) later resets the time part to 0.
	 */
	public int presentDate;
	public int presentTime;
	/**
	 * Builds a new EdbDate from the stored value on each call, so callers cannot change
	 * presentDate through the result.
	 */
	public final EdbDate getPresentDate() {return new EdbDate(presentDate);}

	/**
	 * Runs the task on the separate notifier pool rather than this object's own workers, so
	 * listener callbacks do not count toward the workers that egEnd and egClose wait for.
	 */
	public void dispatchNotifyTask(TaskSpi1<EDB> spi) {
		if (eventNotifier==null) return;
		eventNotifier.startWorker(spi,this,0);
	}

	//////

	private static final int EventNotifiers = 2;
	/**
	 * Pool created in the constructor with EventNotifiers (2) workers; used only by
	 * dispatchNotifyTask.
	 */
	TaskWorkers eventNotifier;

	//////

	public EDB() {
		// setTrace(null) here means a new instance traces to System.err until a listener is
		// installed.
		eventNotifier = new TaskWorkers(null,EventNotifiers);
		setTrace(null);
	}

	/**
	 * Never null after construction: setTrace installs either the listener's writer or an
	 * auto-flushing writer on System.err.
	 */
	PrintWriter tracePrintWriter = null;
	EdbTrace traceListener;

	public PrintWriter getTracePrintWriter() { return tracePrintWriter; }
	/**
	 * Passing null routes trace output to System.err; warnings and alerts then also go to
	 * System.err because traceListener is null.
	 */
	public void setTrace(EdbTrace listener) {
		traceListener = listener;
		tracePrintWriter = (listener!=null)?listener.getEdbTracePrintWriter():new PrintWriter(System.err,true);
	}
	/**
	 * Plain developer trace; unlike traceWarning and traceAlert it always goes through the writer
	 * and never through listener callbacks.
	 */
	public void trace(Object msg) {
		if (tracePrintWriter!=null) tracePrintWriter.println(msg);
	}
	public void traceWarning(Object msg) {
		if (traceListener!=null) traceListener.edbTraceWarningPrint(msg);
		else System.err.println(msg);
	}
	public void traceAlert(Object msg) {
		if (traceListener!=null) traceListener.edbTraceAlertPrint(msg);
		else System.err.println(msg);
	}

	/**
	 * Latches after the first abnormal-disconnect report so repeated failures of one connection
	 * produce a single notification.
	 */
	private boolean notified_abnormallyDisconnected = false;
	/**
	 * Only the first message is delivered; later calls return at once, even with a different
	 * message.
	 */
	public void traceAbnormallyDisconnected(Object msg) {
		if (notified_abnormallyDisconnected) return; // 1回のみの通知
		notified_abnormallyDisconnected = true;
		if (traceListener!=null) traceListener.edbAbnormallyDisconnected(msg);
		else System.err.println(msg);
	}

	/* Notification for end user (not for developer) */
	static EdbNotifyMessageListener notifyMessageListener;

	/**
	 * Static, so one listener receives end-user messages for every EDB instance in the process.
	 */
	public static void setNotifyMessageListener(EdbNotifyMessageListener listener) {
		notifyMessageListener = listener;
	}

	/**
	 * With no listener set, end-user messages fall back to System.err.
	 */
	public static void notifyMessage(CharSequence message) {
		if (notifyMessageListener!=null) notifyMessageListener.edbNotifyMessage(message);
		else System.err.println(message);
	}

	/**
	 * Both checks treat only values of at least 10001 as valid; for example 10000 gives false and
	 * 10001 gives true.
	 */
	public static final boolean EIDisValid(int eid) {return eid>=10001;}
	public static final boolean EOIDisValid(int eoid) {return eoid>=10001;}

	/**
	 * Created on the first successful getXMLParser call and then shared by every later parser as
	 * its entity resolver.
	 */
	private EdbDTD dtdHandler;
	EdbGate edbgate;
	EdbText edbtext;
	EdbCache cache;

	/**
	 * Cache Operation
	 **/
	public void purgeObjects() {
		// Clears the object cache and the repository cache together, so a later read goes back to
		// the server for both.
		cache.purgeObjects();
		rep_cache.clear();
	}
	public EdbObject getObject(EdbEIDHolder eh) {return cache.getObject(eh.eid());}
	public EdbTable getObject(String xn) {return cache.getObject(xn);}
	/**
	 * Phantom variants may return a placeholder object that is filled in later; depth and listener
	 * are passed through to the cache, with depth 0 and no listener by default.
	 */
	public EdbObject getPhantom(EdbEIDHolder eh,int depth) {return cache.getPhantom(eh.eid(),depth,null);}
	public EdbObject getPhantom(EdbEIDHolder eh) {return cache.getPhantom(eh.eid(),0,null);}
	public EdbObject getPhantom(EdbEIDHolder eh,int depth,EdbPhantomListener listener) {return cache.getPhantom(eh.eid(),depth,listener);}
	public EdbObject getPhantom(EdbEIDHolder eh,EdbPhantomListener listener) {return cache.getPhantom(eh.eid(),0,listener);}
	/**
	 * Returns null both when the EID is not found and when it names a tuple rather than a table.
	 */
	public EdbTable getTable(EdbEIDHolder eh) {
		EdbObject obj = getObject(eh);
		if (obj!=null && obj.isTable()) return (EdbTable)obj;
		else return null;
	}
	public EdbTable getTable(String xn) {return getObject(xn);}
	public EdbTuple getTuple(EdbEIDHolder eh) {
		EdbObject obj = getObject(eh);
		if (obj!=null && obj.isTuple()) return (EdbTuple)obj;
		else return null;
	}

	/**
	 * Narrows a tuple to the requested class; a tuple of another class yields null rather than a
	 * ClassCastException, which getPerson, getOrganization and getArticle rely on.
	 */
	public <T extends EdbTuple> T getTuple(Class<T> clas,EdbEIDHolder eh) {
		EdbTuple tuple = getTuple(eh);
		if (tuple!=null && clas.isInstance(tuple)) return clas.cast(tuple);
		else return null;
	}

	public EdbPerson getPerson(EdbEIDHolder eh) {
		return getTuple(EdbPerson.class,eh);
	}

	public EdbOrganization getOrganization(EdbEIDHolder eh) {
		return getTuple(EdbOrganization.class,eh);
	}

	public EdbArticle getArticle(EdbEIDHolder eh) {
		return getTuple(EdbArticle.class,eh);
	}

	// 呼び出しごとに新しいパーサを作る
	DocumentBuilder getXMLParser() {
		// Builds a fresh DocumentBuilder on every call; any failure is traced and gives null
		// instead of an exception.
		DocumentBuilder parser = null;
		try {

			// Factory creation is guarded by the shared XML module lock, and the unlock is in
			// finally so a failing factory does not leave the lock held.
			XMLUtility.xml_module_lock();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Namespace awareness matters because parseMultipleXML splits the root's qualified
				// name on the prefix colon.
				factory.setNamespaceAware(true); // 名前空間対応
				factory.setValidating(false);
				parser = factory.newDocumentBuilder();
			} finally {
				XMLUtility.xml_module_unlock();
			}

			// Lazy creation of the shared resolver; set after building the parser so DTD and
			// entity references go through EdbDTD rather than the default resolution.
			if (dtdHandler == null) dtdHandler = new EdbDTD(this);
			parser.setEntityResolver(dtdHandler);
		} catch(Exception ex) {
			trace(ex);
			parser = null;
		}
		return parser;
	}

	/**
	 * Parses one document and chooses the builder by the root's local part; any exception is
	 * traced and yields null.
	 */
	Object parseMultipleXML(DocumentBuilder parser, InputStream is) {
		Object obj = null;
		try {
			Document doc = parser.parse(is);
			if (doc == null) {trace("parseMultipleXML: parse failed");return null;}

			Element root = doc.getDocumentElement();
			if (root == null) {trace("parseXML: root element failed");return null;}

			// 必ず ":" を区切りとする要素名
			String[] rootxn = root.getNodeName().split(":");

			// The root name must carry exactly one colon: "x:definition" splits into two parts and
			// is accepted, while an unprefixed "definition" gives one part and returns null.
			if (rootxn.length!=2) return null;

			// "definition" and "database" roots get their own builders; every other prefixed root
			// is parsed as a single object.
			if (rootxn[1].equals("definition")) obj = EdbObject.parseDefinition(this,root);
			else if (rootxn[1].equals("database")) obj = EdbObject.parseDatabase(this,root);
			else obj = EdbObject.parseXMLObject(this,root);
		} catch(Exception ex) {
			trace(ex);
		}
		return obj;
	}

	/**
	 * Same dispatch as the stream variant, but reads from an InputSource; parseXML uses this one
	 * to parse in-memory text.
	 */
	Object parseMultipleXML(DocumentBuilder parser, InputSource is) {
		Object obj = null;
		try {
			Document doc = parser.parse(is);
			if (doc == null) {
				trace("parseMultipleXML: parse failed");
				return null;
			}

			Element root = doc.getDocumentElement();
			if (root == null) {
				trace("parseXML: root element failed");
				return null;
			}

			// 必ず ":" を区切りとする要素名
			String[] rootxn = root.getNodeName().split(":");

			if (rootxn.length!=2) return null;

			if (rootxn[1].equals("definition")) obj = EdbObject.parseDefinition(this,root);
			else if (rootxn[1].equals("database")) obj = EdbObject.parseDatabase(this,root);
            else obj = EdbObject.parseXMLObject(this,root);
		} catch(Exception ex) {
			trace(ex);
		}
		return obj;
	}

	/**
	 * Accepts either a single parsed object or a catalogue holding exactly one object; a catalogue
	 * of 0 or 2 or more entries, a definition result or a failed parse all give null.
	 */
	EdbObject parseXML(DocumentBuilder parser,CharSequence xml) {
	    Object obj = null;
		// The reader is closed by try-with-resources after parsing, whatever the outcome.
		try (StringReader sw=new StringReader(xml.toString())) {
			obj = parseMultipleXML(parser,new InputSource(sw));
		}
		// Example: a root that parses to a one-entry EdbCatalogue returns that entry; one with two
		// entries falls through to null.
		if (obj instanceof EdbObject) return (EdbObject)obj;
		else if (obj instanceof EdbCatalogue) {
			EdbCatalogue ca = (EdbCatalogue)obj;
			if (ca.size()==1) return (EdbObject)ca.getObject(0);
		}
		return null;
	}

	/**
	 * A new parser is made for each call; if getXMLParser returned null, the parse fails inside
	 * the try of parseMultipleXML and the result is null.
	 */
	public EdbObject parseXML(CharSequence xml) {
		return parseXML(getXMLParser(),xml);
	}

	/**
	 * Ignored before connection, since the cache exists only after initializeEDB has run with a
	 * gate.
	 */
	public void setCacheCapacity(int cap) {
		if (cache!=null) cache.setCacheCapacity(cap);
	}

	// eid
	public EdbEID operator() {return new EdbEID( (edbgate!=null)?edbgate.getOperator():0 );}
	/**
	 * Logged in means the gate reports a valid operator EID; without a gate the operator is EID 0,
	 * which is not valid.
	 */
	public boolean loggedIn() {return operator().isValid();}
	public boolean isStaff() {
		return (edbgate!=null)?edbgate.isStaff():false;
	}

	/**
	 * Splits the date-time into year/month/day and hour/minute/second and packs each triple
	 * through EdbDate into the two int fields.
	 */
	private void setPresent(LocalDateTime dt) {
		presentDate = EdbDate.YMD(
			dt.get(ChronoField.YEAR),
			dt.get(ChronoField.MONTH_OF_YEAR),
			dt.get(ChronoField.DAY_OF_MONTH)
		);

		presentTime = EdbDate.HMS(
			dt.get(ChronoField.HOUR_OF_DAY),
			dt.get(ChronoField.MINUTE_OF_HOUR),
			dt.get(ChronoField.SECOND_OF_MINUTE)
		);
	}

	/**
	 * Sets the present date directly and zeroes the time, for running as if at midnight of a
	 * chosen day.
	 */
	public void setPresent(int ymd) {presentDate=ymd;presentTime=0;}

	//
	// キャプション省略リスト
	//
	public EdbCatalogue ca_omitCaption = new EdbCatalogue(this);
	/**
	 * Membership check against the list filled from CAPTION_OMIT_LIST in initializeEDB.
	 */
	public boolean captionIsOmitted(EdbEID eid) {
		return ca_omitCaption.contains(eid);
	}

	//
	// 執行部の職名
	//
	public HashSet<EdbEID> s_executiveStaffTitles = new HashSet<>();
	/**
	 * The four title sets below are empty until initializeEDB runs with a gate; each is filled
	 * from a server LOOK on the title attribute, so in standalone mode every title check returns
	 * false.
	 */
	public boolean titleIsExecutiveStaff(EdbEIDHolder eh) {
		return s_executiveStaffTitles.contains(eh.eid());
	}

	//
	// 専任教員の職名
	//
	public HashSet<EdbEID> s_regularTeacherTitles = new HashSet<>();
	public boolean titleIsRegularTeacher(EdbEIDHolder eh) {
		return s_regularTeacherTitles.contains(eh.eid());
	}

	//
	// 教員の職名
	//
	public HashSet<EdbEID> s_teacherTitles = new HashSet<>();
	public boolean titleIsTeacher(EdbEIDHolder eh) {
		return s_teacherTitles.contains(eh.eid());
	}

	//
	// 職員の職名
	//
	public HashSet<EdbEID> s_personnelTitles = new HashSet<>();
	public boolean titleIsPersonnel(EdbEIDHolder eh) {
		return s_personnelTitles.contains(eh.eid());
	}

	//
	// 日本語として扱う言語
	//
	public HashSet<EdbEID> s_languageAsJapanese = new HashSet<>();
	public boolean languageAsJapanese(EdbEIDHolder eh) {
		return s_languageAsJapanese.contains(eh.eid());
	}

	/**
	 * Filled lazily by getRegularTables and getAuxiliaryTables and then kept for the life of this
	 * instance; purgeObjects does not clear them.
	 */
	private EdbCatalogue ca_regular_tables;
	private EdbCatalogue ca_auxiliary_tables;

	/**
	 * Order matters: the clock and cache come from the gate first, then the text converter, the
	 * caption-omit list, the title classifications (which need a live gate for egLook), and
	 * finally the Japanese-language set.
	 */
	private void initializeEDB() {
		if (edbgate!=null) {
			// The server returns seconds since the epoch; multiplying by 1000L in long arithmetic
			// gives milliseconds, which are then moved into the system time zone.
			now = ChronoUtility.epochMillisecondToDateTime(edbgate.command_NOW()*1000L)
								.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
			setPresent(now);

			// The cache starts at the server's current age (generation) and runs as a daemon so it
			// does not keep the JVM alive after other threads end.
			cache = new EdbCache(this);
			cache.myAge = edbgate.command_AGE();
			cache.setDaemon(true);
			cache.start();
		}

		edbtext = new EdbText(this);
		edbtext.ccInitialize();

		// キャプション省略リスト
		for (int e:CAPTION_OMIT_LIST) ca_omitCaption.add(e);

		// 職名の分類をサーバから取得
		if (edbgate!=null) {
			// Each LOOK query selects titles whose attribute matches one fixed EID, and only the
			// resulting EID lists are kept.
			s_executiveStaffTitles.addAll( egLook("title.{@.attribute=\\E{245833}}").eidList() );
			s_regularTeacherTitles.addAll( egLook("title.{@.attribute=\\E{245832}}").eidList() );
			s_teacherTitles.addAll( egLook("title.{@.attribute=\\E{245825}}").eidList() );
			s_personnelTitles.addAll( egLook("title.{@.attribute=\\E{245824}}").eidList() );
		}

		// 日本語として扱う言語
		for (int e : LANGUAGE_JAPANESE_LIST) s_languageAsJapanese.add(new EdbEID(e));
	}

	/**
	 * Initialises without a gate, so no cache, server clock or title sets are set up; it always
	 * returns true.
	 */
	public boolean standalone() {
		initializeEDB();
		return true;
	}

	// host/port で決める場合
	public boolean connect(String host,int port) {
		// With no host or a zero port, a built-in default is used unless EdbGate.chooseServer
		// yields a "host:port" string.
		if (host==null || port==0) {
			host = "server1.campus.example";
			port = 44443;
			// Example: "h:8443" splits into two parts and sets host "h" and port 8443; a string
			// without exactly one colon keeps the default.
			String server = EdbGate.chooseServer();
			String[] hostport = server.split(":");
			if (hostport.length==2) {host=hostport[0];port=TextUtility.textToInteger(hostport[1]);}
		}

		// The gate is stored before the connection check, so getConnectionFailureReason can report
		// why a failed attempt failed.
		edbgate = new EdbGate(this,host,port);
		if (!edbgate.connected()) return false;

		// Initialisation runs only after a successful connection, and the result is checked again
		// because initialisation itself talks to the server.
		initializeEDB();
		return edbgate.connected();
	}

	public boolean connect() {
		return connect(null,0);
	}

	// EID/Password を使う場合
	public boolean connect(String host,int port,EdbEID userEID,char[] pass) {
		// Same default server choice as connect(host,port); the gate then authenticates with the
		// numeric user EID and password.
		if (host==null || port==0) {
			host = "server1.campus.example";
			port = 44443;
			String server = EdbGate.chooseServer();
			String[] hostport = server.split(":");
			if (hostport.length==2) {host=hostport[0];port=TextUtility.textToInteger(hostport[1]);}
		}

		// userEID must not be null, since its value is read here before the gate is created.
		edbgate = new EdbGate(this,host,port,userEID.get(),pass);
		if (!edbgate.connected()) return false;
		initializeEDB();
		return edbgate.connected();
	}

	// UID/Password を使う場合
	public boolean connectByUID(String host,int port,String uid,char[] pass) {
		// Same server choice; the extra true argument selects the gate constructor that logs in
		// with a user id string.
		if (host==null || port==0) {
			host = "server1.campus.example";
			port = 44443;
			String server = EdbGate.chooseServer();
			String[] hostport = server.split(":");
			if (hostport.length==2) {host=hostport[0];port=TextUtility.textToInteger(hostport[1]);}
		}

		// As with the other connect variants, initialisation happens only after the gate reports a
		// connection.
		edbgate = new EdbGate(this,host,port,true,uid,pass);
		if (!edbgate.connected()) return false;
		initializeEDB();
		return edbgate.connected();
	}

	public boolean connect(EdbEID userEID,char[] pass) {
		return connect(null,0,userEID,pass);
	}

	// Pkcs12を使う場合
	public boolean connect(String host,int port,String pkcs12file,char[] pass) {
		// Same server choice; authentication uses a PKCS#12 file and its password.
		if (host==null || port==0) {
			host = "server1.campus.example";
			port = 44443;
			String server = EdbGate.chooseServer();
			String[] hostport = server.split(":");
			if (hostport.length==2) {host=hostport[0];port=TextUtility.textToInteger(hostport[1]);}
		}

		// The gate keeps its connection exception on failure, which getConnectionFailureReason
		// returns.
		edbgate = new EdbGate(this,host,port,pkcs12file,pass);
		if (!edbgate.connected()) return false;

		initializeEDB();
		return edbgate.connected();
	}

	/**
	 * Delegates PKI setup to EdbPKI with this instance; separate from connect, which takes its own
	 * PKCS#12 file.
	 */
	public boolean pkiInitialize(String p12,char[] pass) {
		return EdbPKI.initialize(this,p12,pass);
	}
	public boolean connect(String pkcs12file,char[] pass) {
		return connect(null,0,pkcs12file,pass);
	}

	/**
	 * Null when no connection was ever tried; otherwise whatever exception the last gate recorded.
	 */
	public Exception getConnectionFailureReason() {
		if (edbgate==null) return null;
		return edbgate.connectionException;
	}

	/**
	 * False until a gate exists, then reflects the gate's live state.
	 */
	public boolean isConnected() {
		if (edbgate==null) return false;
		return edbgate.connected();
	}

	/**
	 * Disconnects the gate and stops the cache, then drops the text converter; always returns
	 * true.
	 */
	public boolean terminate() {
		if (edbgate!=null) edbgate.disconnect();
		if (cache!=null) cache.terminate();
		edbtext = null;
		return true;
	}

	// 要認証
	public boolean loginAsStaff(char[] pass) {
		// Without a gate there is no staff session to open, so this fails.
		if (edbgate==null) return false;
		boolean st = edbgate.command_SLOGIN(pass);
		// On a successful rights change the caches are purged so objects fetched under the
		// previous rights are fetched again.
		if (st) purgeObjects();
		return st;
	}

	/**
	 * Without a gate there is no staff session, so logout counts as already done.
	 */
	public boolean logoutFromStaff() {
		if (edbgate==null) return true;
		boolean st = edbgate.command_SLOGOUT();
		if (st) purgeObjects();
		return st;
	}

	// Catalogue
	public EdbCatalogue getTableCatalogue() {
		// Collects only the EIDs of the TABLE response rows; the other row data is not kept.
		EdbCatalogue ca = new EdbCatalogue(this);
		for (EdbGate.ResEETX res : edbgate.command_TABLE()) ca.add(res.eid());
		return ca;
	}

	/**
	 * The flag selects regular or auxiliary tables in the gate's TABLE command.
	 */
	EdbCatalogue getTableCatalogue(boolean regular) {
		EdbCatalogue ca = new EdbCatalogue(this);
		for (EdbGate.ResEETX res : edbgate.command_TABLE(regular)) ca.add(res.eid());
		return ca;
	}

	/**
	 * First call queries the server; later calls return the same catalogue object.
	 */
	public EdbCatalogue getRegularTables() {
		if (ca_regular_tables!=null) return ca_regular_tables;
		return ca_regular_tables=getTableCatalogue(true);
	}

	public EdbCatalogue getAuxiliaryTables() {
		if (ca_auxiliary_tables!=null) return ca_auxiliary_tables;
		return ca_auxiliary_tables=getTableCatalogue(false);
	}

	/**
	 * Expands a leading "@." to the owner's XN, preferring spi1 when given: with spi0 XN "person",
	 * "@.name" becomes "person.name"; other names are returned as they are.
	 */
	public static String normalizeXN(EdbXMLSpi spi0,EdbXMLSpi spi1,String xn) {
		// The length check lets a single "@" or an empty string pass through without expansion.
		if (xn.length()>=2 && xn.charAt(0)=='@' && xn.charAt(1)=='.') {
			if (spi1!=null) xn = spi1.getXN() + xn.substring(1);
			else xn = spi0.getXN() + xn.substring(1);
		}
		return xn;
	}

	public static String normalizeXN(EdbXMLSpi spi0,String xn) {return normalizeXN(spi0,null,xn);}

	//
	// 文字列解析関係
	//
	boolean textOperationVerbose = true;
	/**
	 * When verbose, the converters below receive the trace writer for diagnostics; otherwise they
	 * get null.
	 */
	public void setTextOperationVerbose(boolean v) {
		textOperationVerbose = v;
	}
	public boolean getTextOperationVerbose() {
		return textOperationVerbose;
	}

	/**
	 * Flattens to one line, returns "" for text TextUtility rejects, then runs the conversion only
	 * when a text converter exists.
	 */
	public String textConversion(String text) {
		text = TextUtility.textToOneLine(text);
		// Empty or invalid input returns "" before any conversion is tried.
		if (!TextUtility.textIsValid(text)) return "";

		// The result is flattened again because the conversion can introduce line breaks.
		if (edbtext!=null) text = TextUtility.textToOneLine( TextUtility.textConversion(text,(textOperationVerbose)?tracePrintWriter:null) );
		else trace("textConversion: No text converter!");
		return text;
	}

	/**
	 * These three converters work even without initialisation, as they use TextUtility directly.
	 */
	public String textToEnglish(CharSequence text) {
		return TextUtility.textToEnglish(text,(textOperationVerbose)?tracePrintWriter:null).toString();
	}
	public String textToJapanese(CharSequence text) {
		return TextUtility.textToJapanese(text,(textOperationVerbose)?tracePrintWriter:null).toString();
	}
	public String textToPronounce(CharSequence text) {
		return TextUtility.textToPronounce(text,(textOperationVerbose)?tracePrintWriter:null).toString();
	}

	/**
	 * Fixed to true for this client.
	 */
	public boolean isJapanese() {return true;}

	//
	// WebBrowser ------------------------
	//
	public static URL createWebBrowserURL(EdbEIDHolder eh) {
		// Builds a browse URL from the numeric EID; a MalformedURLException is swallowed and gives
		// null.
		URL u=null;
		try {u = new URL("https://www.campus.example/cgi-bin/edb_browse?EID="+eh.eid().get());} catch(MalformedURLException e) {}
		return u;
	}

	public static URL createEdbAssistanceURL(EdbEIDHolder eh) {
		URL u=null;
		try {u = new URL("https://www.campus.example/Assistance/browse?eid="+eh.eid().get());} catch(MalformedURLException e) {}
		return u;
	}

	public static URL createWebBrowserURL(String xn) {
		// An all-digit XN is treated as an EID and routed to the EID form of the URL.
		if (TextUtility.textIsDigit(xn)) return createWebBrowserURL(new EdbEID(TextUtility.textToInteger(xn)));

		URL u=null;
		try {u = new URL("https://www.campus.example/cgi-bin/edb_browse?XN="+xn);} catch(MalformedURLException e) {}
		return u;
	}

	/**
	 * Same pattern as the other URL builders: the numeric EID is appended as a query argument.
	 */
	public static URL createEdbClientURL(EdbEIDHolder eh) {
		URL u=null;
		try {u = new URL("https://www.campus.example/cgi-bin/edbclient?args="+eh.eid().get());} catch(MalformedURLException e) {}
		return u;
	}

	/**
	 * Opens through EdbFile; a null URL from the builder is passed on as it is.
	 */
	public static boolean openWebBrowser(EdbEIDHolder eh) {
		return EdbFile.open(createWebBrowserURL(eh));
	}

	public static boolean openEdbAssistance(EdbEIDHolder eh) {
		return EdbFile.open(createEdbAssistanceURL(eh));
	}

	/**
	 * Unlike the static openers, this passes this instance to EdbFile.
	 */
	public boolean openURL(String u) {
		return EdbFile.openURL(this,u);
	}

	//
	// EDBからオブジェクトを引いてキャプションを作る
	//
	// 無効なEIDや見つからない場合は (eid)
	public String makeCaption(EdbEIDHolder eh) {
		// Invalid or unfound EIDs give "(eid)", so the result is never null.
		EdbEID eid = eh.eid();
		String cap = "(" + eid + ")";
		if (eid.isValid()) {
			EdbObject obj = getObject(eid);
			if (obj!=null) cap=obj.makeCaption();
		}
		return cap;
	}
	// 読み込み中は (loading...)
	public String makeCaption(EdbEIDHolder eh,int mode,EdbPhantomListener listener) {
		// Non-blocking form: a null phantom gives "", a phantom still loading gives
		// "(loading...)", and only a loaded object builds its caption with the mode and listener.
		EdbEID eid = eh.eid();
		String cap = "(" + eid + ")";
		if (eid.isValid()) {
			EdbObject obj = getPhantom(eid,listener);
			// An empty string here separates "cache gave nothing" from the "(eid)" text used for
			// invalid EIDs.
			if (obj==null) return "";
			if (obj.isPhantom()) return "(loading...)";
			cap=obj.makeCaption(mode,listener);
		}
		return cap;
	}
	public String makeCaption(EdbEIDHolder eh,EdbPhantomListener listener) {
		return makeCaption(eh,0,listener);
	}

	//
	// EDBのオブジェクトからML名を引く
	//
	// 無効なEIDや見つからない場合は (eid)
	public MLText getMLName(EdbEIDHolder eh) {
		// Same fallback rules as makeCaption, but the result is MLText; an invalid or unfound EID
		// yields an MLText holding "(eid)".
		EdbEID eid = eh.eid();
		MLText cap = new MLText("(" + eid + ")");
		if (eid.isValid()) {
			EdbObject obj = getObject(eid);
			if (obj!=null) cap=obj.getMLName();
		}
		return cap;
	}
	public MLText getMLName(EdbEIDHolder eh,int mode,EdbPhantomListener listener) {
		EdbEID eid = eh.eid();
		MLText cap = new MLText("(" + eid + ")");
		if (eid.isValid()) {
			// Non-blocking form mirrors makeCaption: an empty MLText for null and "(loading...)"
			// while loading.
			EdbObject obj = getPhantom(eid,listener);
			if (obj==null) return new MLText();
			if (obj.isPhantom()) return new MLText("(loading...)");
			cap=obj.getMLName(mode,listener);
		}
		return cap;
	}
	public MLText getMLName(EdbEIDHolder eh,EdbPhantomListener listener) {
		return getMLName(eh,0,listener);
	}

	//
	// EDBからオブジェクトを引いてキャプションCaptionを作る
	//
	public EdbCaption getCaption(EdbEIDHolder eh,int mode,EdbPhantomListener lis,int recurse) {
		// An invalid EID gives "(eid)" and an unfound object gives "(none)"; otherwise the object
		// builds the caption and recurse limits nested caption building.
		EdbEID eid = eh.eid();

		if (!eid.isValid()) {
			EdbCaption cap = new EdbCaption(mode);
			cap.concatenate("(" + eid + ")");
			return cap;
		}

		// A listener selects the non-blocking phantom lookup; without one the object is fetched
		// directly.
		EdbObject obj = (lis!=null)?getPhantom(eid,lis):getObject(eid);
		if (obj==null) {
			EdbCaption cap = new EdbCaption(mode);
			cap.concatenate("(none)");
			return cap;
		}

		return obj.getCaption(mode,lis,recurse);
	}

	// always return object
	public EdbCaption getCaption(EdbEIDHolder eh,int mode,EdbPhantomListener lis) {
		// Uses a recursion limit of 10 and always returns a caption object, never null.
		return getCaption(eh,mode,lis,10);
	}

	//
	// 表色
	//
	public Color getColor(EdbEIDHolder eh,EdbPhantomListener lis) {
		// Only tuples carry a colour; invalid EIDs, tables and unfound objects give null.
		EdbEID eid = eh.eid();

		if (!eid.isValid()) return null;

		EdbObject obj = (lis!=null)?getPhantom(eid,lis):getObject(eid);
		if (obj!=null && obj.isTuple()) return ((EdbTuple)obj).getColor(lis);
		else return null;
	}

	//
	// Standard caption
	//
	public EdbCaption getCaption(EdbEIDHolder eh,EdbPhantomListener lis) {return getCaption(eh,0,lis);}
	public EdbCaption getCaption(EdbEIDHolder eh,int mode) {return getCaption(eh,mode,null);}
	public EdbCaption getCaption(EdbEIDHolder eh) {return getCaption(eh,0,null);}

	/**
	 * Both location getters return null when the EID does not resolve to a tuple.
	 */
	public String getCMSLocation(EdbEIDHolder eh) {
		EdbTuple tuple = getTuple(eh);
		if (tuple==null) return null;
		return tuple.getCMSLocation();
	}

	public String getERDLocation(EdbEIDHolder eh) {
		EdbTuple tuple = getTuple(eh);
		if (tuple==null) return null;
		return tuple.getERDLocation();
	}

	/**
	 * Starts a server transaction and refreshes now and the present date from the server clock, so
	 * time-stamped work inside the transaction uses server time.
	 */
	public boolean egBegin() {
		if (edbgate==null) return false;
		edbgate.command_BEGIN();
		now = ChronoUtility.epochMillisecondToDateTime(edbgate.command_NOW()*1000L)
							.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		setPresent(now);
		return true;
	}

	public boolean egEnd() {
		// Queued workers are drained before the gate check, so pending tasks finish even when
		// there is no gate.
		waitForWorkers();
		if (edbgate==null) return false;
		edbgate.command_END();
		return true;
	}

	public boolean egClose() {
		// Same drain-first order as egEnd before sending QUIT.
		waitForWorkers();
		if (edbgate==null) return false;
		edbgate.command_QUIT();
		return true;
	}

	//
	// 検索系
	//

	public EdbCatalogue egTRCount(EdbEID eid) {
		// The four count queries keep each response row alongside its EID in the catalogue.
		EdbCatalogue ca = new EdbCatalogue(this);
		for (EdbGate.ResEETX res : edbgate.command_TRCOUNT(eid)) ca.add(res.eid(),res);
		return ca;
	}

	public EdbCatalogue egTOCount(EdbEID eid) {
		EdbCatalogue ca = new EdbCatalogue(this);
		for (EdbGate.ResEETX res : edbgate.command_TOCOUNT(eid)) ca.add(res.eid(),res);
		return ca;
	}

	public EdbCatalogue egTPCount(EdbEID eid) {
		EdbCatalogue ca = new EdbCatalogue(this);
		for (EdbGate.ResEETX res : edbgate.command_TPCOUNT(eid)) ca.add(res.eid(),res);
		return ca;
	}

	public EdbCatalogue egTMCount(EdbEID eid) {
		EdbCatalogue ca = new EdbCatalogue(this);
		for (EdbGate.ResEETX res : edbgate.command_TMCOUNT(eid)) ca.add(res.eid(),res);
		return ca;
	}

	/**
	 * Plain pass-through to the gate; unlike egDeletable there is no local EID validity check.
	 */
	public boolean egWritable(EdbEID eid) {return edbgate.command_WRITABLE(eid);}

	/**
	 * An empty or invalid order string selects the LOOK form without ordering.
	 */
	public EdbCatalogue egLook(CharSequence condition,CharSequence order) {
		EdbCatalogue ca = new EdbCatalogue(this);
		List<EdbGate.ResEETX> t;
		// The language variant below always passes a language and uses null for a missing order.
		if (TextUtility.textIsValid(order)) t = edbgate.command_LOOK(condition,order);
		else t = edbgate.command_LOOK(condition);
		for (EdbGate.ResEETX res : t) ca.add(res.eid(),res);
		return ca;
	}

	public EdbCatalogue egLook(CharSequence condition,CharSequence order,CharSequence language) {
		EdbCatalogue ca = new EdbCatalogue(this);
		List<EdbGate.ResEETX> t;
		if (TextUtility.textIsValid(order)) t = edbgate.command_LOOK(condition,order,language);
		else t = edbgate.command_LOOK(condition,null,language);
		for (EdbGate.ResEETX res : t) ca.add(res.eid(),res);
		return ca;
	}

	public EdbCatalogue egLook(EdbTableCondition tcon,CharSequence order,CharSequence language) {
		return egLook(tcon.makeEGCondition(),order,language);
	}

	public EdbCatalogue egLook(EdbTableCondition tcon,CharSequence order) {
		return egLook(tcon.makeEGCondition(),order);
	}

	public EdbCatalogue egLook(CharSequence condition) {return egLook(condition,null);}

	public EdbCatalogue egLook(EdbTableCondition tcon) {
		return egLook(tcon.makeEGCondition(),null);
	}

	/**
	 * Sends the LOOK without waiting; a request with a listener is registered by request ID so
	 * edbgateGotNewResponse can find it.
	 */
	public EdbGate.Request egLook_request(CharSequence condition,CharSequence order,EdbGate.LookListener lis) {
		EdbGate.Request req = edbgate.command_LOOK_sendRequest(condition,order,lis);
		// Requests without a listener are not registered, so no asynchronous dispatch happens for
		// them.
		if (lis!=null) lookListeners.put(req.reqID,req);
		return req;
	}

	public EdbGate.Request egLook_request(CharSequence condition,CharSequence order,CharSequence language,EdbGate.LookListener lis) {
		EdbGate.Request req = edbgate.command_LOOK_sendRequest(condition,order,language,lis);
		if (lis!=null) lookListeners.put(req.reqID,req);
		return req;
	}

	public EdbGate.Request egLook_request(CharSequence condition,CharSequence order) {
		return egLook_request(condition,order,null);
	}

	public EdbGate.Request egLook_request(CharSequence condition) {
		return egLook_request(condition,null,null);
	}

	public EdbGate.Request egLook_request(CharSequence condition,EdbGate.LookListener lis) {
		return egLook_request(condition,null,lis);
	}

	public EdbGate.Request egLook_request(EdbTableCondition tcon) {
		return egLook_request(tcon.makeEGCondition(),null,null);
	}

	public EdbGate.Request egLook_request(EdbTableCondition tcon,EdbGate.LookListener lis) {
		return egLook_request(tcon.makeEGCondition(),null,lis);
	}

	/**
	 * Blocks for the full response, then unregisters the request so later arrivals for it are not
	 * dispatched.
	 */
	public EdbCatalogue egLook_response(EdbGate.Request req) {
		EdbCatalogue ca = new EdbCatalogue(this);
		List<EdbGate.ResEETX> t = edbgate.command_LOOK_getResponse(req);
		for (EdbGate.ResEETX res : t) ca.add(res.eid(),res);
		lookListeners.remove(req.reqID);
		return ca;
	}

	/**
	 * Collects whatever the gate has received so far; a null partial result gives an empty
	 * catalogue, and the request stays registered.
	 */
	public EdbCatalogue egLook_scan(EdbGate.Request req) {
		EdbCatalogue ca = new EdbCatalogue(this);
		List<EdbGate.ResEETX> t = edbgate.command_LOOK_scanResponse(req);
		if (t!=null) for (EdbGate.ResEETX res : t) ca.add(res.eid(),res);
		return ca;
	}

	/**
	 * The condition overload converts the table condition into the gate's text form first.
	 */
	public int egCount(CharSequence condition) {return edbgate.command_COUNT(condition);}
	public int egCount(EdbTableCondition tcon) {return egCount(tcon.makeEGCondition());}

	/**
	 * Lists objects changed within the given number of seconds, with each row kept in the
	 * catalogue.
	 */
	public EdbCatalogue egFresh(int seconds) {
		EdbCatalogue ca = new EdbCatalogue(this);
		List<EdbGate.ResEETX> t = edbgate.command_FRESH(seconds);
		for (EdbGate.ResEETX res : t) ca.add(res.eid(),res);
		return ca;
	}

	/**
	 * Creatability is asked by the table's XN, not its EID.
	 */
	public boolean egCreatable(EdbTable table) {
		String xn = table.getXN();
		return edbgate.command_CREATABLE(xn);
	}

	public boolean egUpdatable(EdbTuple tuple) {
		// The tuple is serialised and flattened to one line; empty XML fails locally without
		// contacting the server.
		String xml = TextUtility.textToOneLine( tuple.makeXML() );
		if ( !TextUtility.textIsValid(xml) ) return false;
		return edbgate.command_UPDATABLE(xml);
	}
	public boolean egDeletable(EdbEID eid) {
		if (!eid.isValid()) return false;
		return edbgate.command_DELETABLE(eid);
	}

	// XMLが無効な場合や更新に失敗した場合、nullを返す
	public EdbGate.ResEETX egUpdate(EdbTuple tuple) {
		// Returns null for empty XML or when the gate returns no result.
		String xml = TextUtility.textToOneLine( tuple.makeXML() );
		if ( !TextUtility.textIsValid(xml) ) return null;

		// The response carries the new EID and the EOID (generation) at which the change landed.
		EdbGate.ResEETX res = edbgate.command_UPDATE(xml);

		if (res!=null) {
			// サーバの世代が更新結果に追いつくまで待つ
			while (edbgate.command_AGE()<res.eoid) {
				// Polls every 20 ms until the server age reaches that EOID, so the reload below
				// sees the updated object.
				try {Thread.sleep(20);} catch(Exception ex) {}
			}
			// The stale copy is dropped before a phantom fetch is requested, so the cache is
			// repopulated from the server.
			cache.removeObject(res.eid());
			getPhantom(res.eid()); // 再取得
		}

		return res;
	}

	/**
	 * Empty input returns false without a server call.
	 */
	public boolean egCheck(CharSequence xml) {
		if (!TextUtility.textIsValid(xml)) return false;
		return edbgate.command_CHECK(xml);
	}

	public String egModify(CharSequence xml) {
		if (!TextUtility.textIsValid(xml)) return "";
		return edbgate.command_MODIFY(xml);
	}

	/**
	 * Sends the tuple's one-line XML for modification and parses the server's reply back into a
	 * tuple.
	 */
	public EdbTuple egModify(EdbTuple tuple) {
		String xml = TextUtility.textToOneLine(tuple.makeXML());
		if (!TextUtility.textIsValid(xml)) return null;

		xml = edbgate.command_MODIFY(xml);
		// parseXML yields null for an unparsable reply; a reply that parses to a non-tuple would
		// fail the cast.
		return (EdbTuple)parseXML(xml);
	}

	//
	// 通信全体
	//
	public boolean egPassphrase(String pass) {
		// These session commands pass straight to the gate with no local checks.
		return edbgate.command_PASSPHRASE(pass);
	}

	public boolean egSSLLoginAuto(boolean autologin) {
		return edbgate.command_SSLLOGINAUTO(autologin);
	}

	public String egCARequestSignedCertificate(EdbEID eid,String req) {
		// The two-argument form sends no options (null).
		return edbgate.command_CACERTSIGN(eid,req,null);
	}
	public String egCARequestSignedCertificate(EdbEID eid,String req,String[] opts) {
		return edbgate.command_CACERTSIGN(eid,req,opts);
	}

	public int egGetMaxEID() {
		// Cached after the first non-zero answer; a 0 reply makes the next call ask the server
		// again.
		if (maxEID==0) maxEID = edbgate.command_INFO_MaxEID();
		return maxEID;
	}

	public int egGetMaxEOID() {
		// Returns the age held by the cache, not a fresh server query.
		return cache.myAge;
	}

	public boolean egSetCensorMode(String cmode) {
		return edbgate.command_CENSOR(cmode);
	}
	public boolean egSetNotifyMode(String mode) {
		return edbgate.command_NOTIFY(mode);
	}

	public boolean egVerbose(int level) {
		return edbgate.command_VERBOSE(level);
	}

	public boolean egChooseDB(String mode) {
		return edbgate.command_CHOOSEDB(mode);
	}

	public boolean egIsUser(EdbEID eid) {
		// The three role checks return false for invalid EIDs without contacting the server.
		if (!eid.isValid()) return false;
		return edbgate.command_ISUSER(eid);
	}

	public boolean egIsStaff(EdbEID eid) {
		if (!eid.isValid()) return false;
		return edbgate.command_ISSTAFF(eid);
	}

	public boolean egIsOdin(EdbEID eid) {
		if (!eid.isValid()) return false;
		return edbgate.command_ISODIN(eid);
	}

	/**
	 * Reads the age from the gate, whereas egGetMaxEOID reads the cache's copy.
	 */
	public int getAge() {return edbgate.getAge();}

	public boolean egUpload(String name,String args,byte[] data) {
		return edbgate.command_UPLOAD(name,args,data);
	}
	public boolean egUpload(String name,String args,CharSequence data) {
		try {
			// Character data is sent as UTF-8 bytes; UTF-8 is always supported, so the catch only
			// traces.
			return edbgate.command_UPLOAD(name,args,data.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			trace(ex);
			return false;
		}
	}

	public byte[] egDownload(String name,String args) {
		return edbgate.command_DOWNLOAD(name,args);
	}

	public String egDownloadAsString(String name,String args) {
		// A missing download (null) is passed back as null; otherwise the bytes are decoded as
		// UTF-8.
		byte[] b = edbgate.command_DOWNLOAD(name,args);
		if (b==null) return null;
		try {
			return new String(b,"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			trace(ex);
			return null;
		}
	}

	public boolean egExtStorage(EdbGate.ExtStorage es) {
		return edbgate.command_EXTSTORAGE(es);
	}

	// ----- UTLF Respository -----

	private UTLFResolver utlfResolver;
	/**
	 * When set, egRepGet tries this resolver before its own cache and the gate.
	 */
	public void setUTLFResolver(UTLFResolver resolver) {
		utlfResolver = resolver;
	}

	UTLFResolver createUTLFResolver() {
		// The returned resolver claims every id and routes all retrievals to egRepGet; the
		// one-argument form uses option 1 and depth 0.
		return new UTLFResolver(null) {

			@Override
			protected boolean isResolverOf(UTLFId id) {
				return true;
			}

			@Override
			protected UTLF retrieveUTLF(UTLFId id,int opt,int depth) {
				return EDB.this.egRepGet(id,opt,depth);
			}

			@Override
			protected UTLF retrieveUTLF(UTLFId id,int opt) {
				return EDB.this.egRepGet(id,opt,0);
			}

			@Override
			protected UTLF retrieveUTLF(UTLFId id) {
				return EDB.this.egRepGet(id,1,0);
			}

			@Override
			public Set<UTLFId> retrieveEquivalentIds(UTLFId id) {
				// No equivalence data is available here, so an empty set is returned for any id.
				return new HashSet<>();
			}
		};
	}

	/**
	 * LRU map of at most 256 entries; synchronizedMap guards single calls, while egRepGet adds its
	 * own lock for the check-then-get pair.
	 */
	private Map<UTLFResolver.ResArgs,UTLF> rep_cache = Collections.synchronizedMap(new LRUCache<>(256));
	/**
	 * Kept so setLookupCacheCapacity can resize the LRU behind the synchronised lookup_cache
	 * wrapper.
	 */
	private LRUCache<String,UTLF> lru_lookup_cache;

	/**
	 * Lookup order: the external resolver if set; on its exception, the local cache, where a
	 * stored null is a cached failure; then the gate, whose result (even null) is cached.
	 */
	public UTLF egRepGet(UTLFId id,int opt,int depth) {
		UTLFResolver resolver = utlfResolver;
		if (resolver!=null) {
			try {
				// A resolver that returns null ends the lookup here; only an exception falls
				// through to the local path.
				return resolver.resolve(id,opt,depth);
			} catch (UTLFException|IOException ex) {
				trace(ex);
			}
		}

		// The key combines id, option and depth, so the same id at another depth is cached
		// separately.
		UTLFResolver.ResArgs key = new UTLFResolver.ResArgs(id,opt,depth);

		// キャッシュには失敗結果(null)も保持する
		UTLF u = null;
		// containsKey and get run under one lock so a stored null is told apart from an absent
		// key.
		synchronized (rep_cache) {
			if (rep_cache.containsKey(key)) {
				u = rep_cache.get(key);
				if (u == null) return null;
			}
		}

		if (u != null) {
			try {
				// Callers get a duplicate so changes to the result do not alter the cached copy;
				// if duplication fails, the server is asked again.
				return u.duplicate();
			} catch (UTLFException ex) {
				System.err.println("EDB.egRepGet(): "+ex);
			}
		}

		// Option and depth are encoded into the gate's URL-style option string.
		u = edbgate.command_REPGET(id.toString(),UTLFRepositoryOption.RepOpt_makeURLOption(opt,depth));

		try {
			// A duplicate is stored rather than the returned object, keeping the caller's copy and
			// the cached one independent.
			rep_cache.put(key, (u != null) ? u.duplicate() : null);
		} catch (UTLFException ex) {
			System.err.println("EDB.egRepGet(): "+ex);
		}

		return u;
	}

	public UTLF egRepGet(UTLFId id) {
		return egRepGet(id,0,0);
	}

	/**
	 * Built with 256 entries; the field initialiser also captures the raw LRU for later resizing.
	 */
	private Map<String,UTLF> lookup_cache = Collections.synchronizedMap(lru_lookup_cache=new LRUCache<>(256));

	public void setLookupCacheCapacity(int cap) {
		lru_lookup_cache.setCapacity(cap);
	}

	/**
	 * Works like egRepGet's local cache: key "[type] query", so type "a" and query "b" give "[a]
	 * b"; cached nulls short-circuit and hits return duplicates.
	 */
	public UTLF egLookup(String type,CharSequence query) {
		String key = "["+type+"] "+query.toString();

		UTLF u = null;
		// Held across containsKey and get so a cached failure (null value) is told apart from a
		// miss.
		synchronized (lookup_cache) {
			if (lookup_cache.containsKey(key)) {
				u = lookup_cache.get(key);
				if (u == null) return null;
			}
		}

		if (u != null) {
			try {
				return u.duplicate();
			} catch (UTLFException ex) {
				System.err.println("EDB.egLookup(): "+ex);
			}
		}

		// A miss or a failed duplicate goes to the gate, and the answer is cached even when it is
		// null.
		u = edbgate.command_LOOKUP(type,query);

		try {
			lookup_cache.put(key,(u!=null)?u.duplicate():null);
		} catch (UTLFException ex) {
			System.err.println("EDB.egLookup(): "+ex);
		}

		return u;
	}

	/* Database Listener */
	private Set<EdbDatabaseListener> databaseListeners = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Null listeners are ignored; the set also drops duplicates of one listener.
	 */
	public void addDatabaseListener(EdbDatabaseListener listener) {
		if (listener==null) return;
		databaseListeners.add(listener);
	}
	public void removeDatabaseListener(EdbDatabaseListener listener) {
		if (listener==null) return;
		databaseListeners.remove(listener);
	}

	void notifyDatabaseListener(EdbDatabaseEvent ev) {
		// Iterating a synchronizedSet needs the set's own lock; each listener's callback runs as a
		// separate notifier task, so this loop only queues work.
		synchronized (databaseListeners) {
			for (EdbDatabaseListener lis:databaseListeners) {
				dispatchNotifyTask(ec->lis.edbDatabaseChanged(ev));
			}
		}
	}

	/**
	 * Maps request IDs to pending LOOK requests that have listeners; filled by egLook_request and
	 * cleared by egLook_response.
	 */
	private Map<Integer,EdbGate.Request> lookListeners = Collections.synchronizedMap(new HashMap<>());

	private class LookResponseDispatchers extends TaskWorkers {
		LookResponseDispatchers() {
			// Up to 64 daemon workers deliver look responses, so a slow listener does not hold up
			// responses for other requests.
			super(null,64);
			setWorkerAsDaemon(true);
		}
	}
	private LookResponseDispatchers lookResponseDispatchers = new LookResponseDispatchers();

	/**
	 * Called when the gate receives data for a request; only registered requests whose listener is
	 * a LookListener are dispatched.
	 */
	void edbgateGotNewResponse(int reqId) {
		EdbGate.Request req = lookListeners.get(reqId);
		if (req!=null && req.listener instanceof EdbGate.LookListener)
			lookResponseDispatchers.startWorker((((EdbGate.LookListener)req.listener)::edbgateLookResponsed),req,0);
	}

	//////

	private static Vector<EdbDocumentHandler> documentHandlers;

	static {
		// Loads each class named in extended_classes so its static initialisation runs; a missing
		// class is reported and skipped.
		for (String n:extended_classes) {
			try {
				Class.forName(n);
			} catch (ClassNotFoundException ex) {
				System.err.println("EDB: "+ex);
			}
		}

		// The handler registry is created after the extended classes are loaded.
		documentHandlers = new Vector<>();
	}

	/**
	 * Handlers are appended in registration order; the Vector makes each add synchronised.
	 */
	public static void registDocumentHandler(EdbDocumentHandler handler) {
		documentHandlers.add(handler);
	}

	/**
	 * Picks the handler that reports the highest positive preference for the document; on a tie
	 * the earlier one wins, and if none scores above 0 the result is null.
	 */
	public static EdbDocumentHandler lookupDocumentHandler(EDB edb,Document doc) {
		EdbDocumentHandler handler = null;
		int prefer=0;
		for (EdbDocumentHandler hdr : documentHandlers) {
			int p = hdr.edbDocumentHandlerAcceptableDocument(edb,doc);
			// Strictly greater, so a score of 0 or below never selects a handler.
			if (p > prefer) {
				handler = hdr;
				prefer = p;
			}
		}
		return handler;
	}

	/**
	 * Instance form that supplies this EDB to the static lookup.
	 */
	public EdbDocumentHandler lookupDocumentHandler(Document doc) {
		return lookupDocumentHandler(this,doc);
	}

}
