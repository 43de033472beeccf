/*
 * Holds the system's process-wide static state and the helpers built on it. configure copies a
 * UDict of settings into static fields and starts the RDB cluster. initialize then derives the
 * web-data and Unix data directories from ConfigDirName and T73File.UnixData, which configure
 * sets, so configure is expected to run first. setT73Grid wires a grid of remote machines into
 * UTLFFactory and Media. Work that must run on a machine is wrapped in serializable RMTask or
 * MediaOp objects and sent through the grid. On the machine side, createMachineManager or
 * setManager installs the manager those tasks read.
 */
package jp.ac.ixteria.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.GridExecutor;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.rmi.RMResult;
import jp.ac.ixteria.db.rmi.RMTask;
import jp.ac.ixteria.db.t73.grid.T73Grid;
import jp.ac.ixteria.db.t73.grid.T73Machine;
import jp.ac.ixteria.db.t73.grid.T73MachineImpl;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;

import org.apache.poi.openxml4j.util.ZipSecureFile;

public class T73 {
	/**
	 * Created by initialize and put in standalone mode there; null before that.
	 */
	public static EDB edb;
	
	/////////////////////////////////////////////////////////////////////////////
	// for machine unit
	public static boolean isMachine = false;
	/**
	 * Installs the manager that MachineRealmExecutor and FileIsReadableBy consult when they run in
	 * this process.
	 */
	public static void setManager(T73Manager mgr){
		t73manager = mgr;
	}

	/**
	 * Shared by every task executed in this process; while it is null, FileIsReadableBy reports
	 * files as not readable.
	 */
	static T73Manager t73manager;
	/**
	 * Loads users, then the global group, for machine use, and returns false at the first failure
	 * so the previous manager stays in place. Only after both loads succeed is a new
	 * T73MachineManager built; it is published only after its realms are initialized.
	 */
	public static boolean createMachineManager(){
		if(!T73User.loadForMachine()){
			return false;
		}
		if(!T73Group.loadGlobalGroupForMachine()){
			return false;
		}
		T73MachineManager t73ma = new T73MachineManager();
		t73ma.initializeAllRealms();
		t73manager = t73ma;
		return true;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// 場所	
	public static enum T73Location { T73IN,T73OUT,T73SHARE,T73TOP };
	/**
	 * Aliases of the enum constants so that code can write T73.T73IN instead of going through the
	 * enum type.
	 */
	public static final T73Location T73IN = T73Location.T73IN;
	public static final T73Location T73OUT = T73Location.T73OUT;
	public static final T73Location T73SHARE = T73Location.T73SHARE;
	public static final T73Location T73TOP = T73Location.T73TOP;
	/**
	 * Subdirectory names for the in, out and share areas; initialize joins each one both to the
	 * web-data root and to the Unix data root.
	 */
	public static final String DataInDir = "i";
	public static final String DataOutDir = "o";
	public static final String DataShareDir = "s";

	public static final String LocationName_IN = "情報登録用サーバ";
	public static final String LocationName_OUT = "情報閲覧用サーバ";
	public static final String LocationName_SHARE = "教職協働フォルダ";
	public static final String SYSTEM_NAME = "情報管理活用システム";
	public static final String NameOfSystem = "73式";
	/**
	 * T73TOP, and any location not matched above, falls back to SYSTEM_NAME.
	 */
	public static final String getLocationName(T73Location loc) {
		switch(loc) {
		 case T73IN:return LocationName_IN;
		 case T73OUT:return LocationName_OUT;
		 case T73SHARE:return LocationName_SHARE;
		 default:return SYSTEM_NAME;
		}
	}
	/////////////////////////////////////////////////////////////////////////////
	// static final config
	static final String INDEX_HEAD = ".head.html";
	static final String INDEX_FOOT = ".foot.html";
	static final String INDEX_TREE = ".tree.html";
	static final String INDEX_REPDST = ".repdst.html";
	static final String INDEX_REPSRC = ".repsrc.html";
	static final String INDEX_CATALOG = ".catalog.html";

	static final String HT_I_ACCESS = ".htiacc";
	static final String HT_I_ACCESS_deletable = ".iacc";
	static final String HT_O_ACCESS = ".htoacc";
	static final String HT_O_ACCESS_deletable = ".oacc";

	static final String LEXICOGRAPHICAL_ORDER_ja = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん";
	static final String LEXICOGRAPHICAL_ORDER_en = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	static final String TOPANC = "page.top";
	static final String DotDAV = ".DAV";


	
	////////////////////////////////////////////////////////////////////////////////
	// Special File
	public static final String SpecialFile_HERE = "@WebBrowse.url";
	/**
	 * Each configurable special file comes as a trio: the spreadsheet name, a dot-prefixed UTLF
	 * name, and the result spreadsheet name ending in 結果.
	 */
	public static final String SpecialFile_ACCESS = "@T73アクセス.xls";
	public static final String SpecialFile_ACCESS_UTLF = ".T73アクセス.utlf";
	public static final String SpecialFile_ACCESS_RESULT = "@T73アクセス-結果.xls";
	public static final String SpecialFile_ACTION = "@T73アクション.xls";
	public static final String SpecialFile_ACTION_UTLF = ".T73アクション.utlf";
	public static final String SpecialFile_ACTION_RESULT = "@T73アクション-結果.xls";
	public static final String SpecialFile_GLOBAL_CONFIG = "@設定.xls";
	public static final String SpecialFile_GLOBAL_CONFIG_UTLF = ".設定.utlf";
	public static final String SpecialFile_GLOBAL_CONFIG_RESULT = "@設定-結果.xls";
	public static final String SpecialFile_USER = "@user.xls";
	public static final String SpecialFile_USER_UTLF = ".user.utlf";
	public static final String SpecialFile_USER_RESULT = "@user-結果.xls";
	public static final String SpecialFile_GROUP = "@group.xls";
	public static final String SpecialFile_GROUP_UTLF = ".group.utlf";
	public static final String SpecialFile_GROUP_RESULT = "@group-結果.xls";
	public static final String SpecialFile_REPLICATION = "@T73複製設定.xls";
	public static final String SpecialFile_REPLICATION_UTLF = ".T73複製設定.utlf";
	public static final String SpecialFile_REPLICATION_RESULT = "@T73複製設定-結果.xls";
	public static final String SpecialFile_SYNERGY = "@T73教職協働.xls";
	public static final String SpecialFile_SYNERGY_UTLF = ".T73教職協働.utlf";
	public static final String SpecialFile_SYNERGY_RESULT = "@T73教職協働-結果.xls";
	public static final String SpecialFile_CATALOG = "@T73目録.xls";
	public static final String SpecialFile_CATALOG_UTLF = ".T73目録.utlf";
	public static final String SpecialFile_CATALOG_RESULT = "@T73目録-結果.xls";

	static final String SpecialFile_SWEEPER = "@T73掃除機";
	static final String SpecialFile_SWEEPED = "@T73掃除機-(済)";
	static final String SpecialFile_LISTING = "@T73リスト作成";
	static final String SpecialFile_LISTED = "@T73リスト作成-結果.xls";

	
	static final String MY_GROUP_NAME = "@MY";
	static final String EMPTY_GROUP_NAME = "@無人";
	
	////////////////////////////////////////////////////////////////////////////////
	// Page
	static final String PAGE_LISTING_BY_FOLDER_ID = "folder-listing";
	static final String PAGE_LISTING_BY_WEB_ID = "web-listing";
	
	public static final String T73_JS_NAME = "/js/type73.js";
	public static final String T73_CSS_NAME = "/css/type73.css";

	
	public static boolean type73_quiet = false;
	public static boolean type73_reconstruction = false;

	static final String TempDirName = ".temp";
	
	/////////////////////////////////////////////////////////////////////////////
	// 73式

	
	////////////////////////////////////////////////////////////////////////////////
	// server URL
	private static String type73_in_url = "";
	/**
	 * Empty until configure reads Server/In, Server/Out and Server/OutPKI; getServerURL hands them
	 * out.
	 */
	private static String type73_out_url = "";
	private static String type73_outpki_url = "";

	/**
	 * T73SHARE shares the out server's URLs. With pki true it returns the OutPKI value, which
	 * configure reads with a null default, so it can be null when that key is absent. T73TOP gets
	 * an empty string.
	 */
	public static String getServerURL(T73Location loc, boolean pki) {
		switch (loc) {
		case T73IN:
			return type73_in_url;
		case T73OUT:
		case T73SHARE:
			return  pki ? type73_outpki_url : type73_out_url ;
		default: return "";
		}
	}

	private static String type73_document_url = "/doc/";
	public static String getDocumentURL() {
		return type73_document_url;
	}
	
	/**
	 * With the default document URL, getGlossaryURL("term") gives "/doc/glossary.html#term"; an
	 * anchor that TextUtility rejects leaves the fragment off.
	 */
	public static String getGlossaryURL(String anc){
		String url = type73_document_url + "glossary.html";
		if(TextUtility.textIsValid(anc)){
			url += "#" + anc;
		}
		return url;
	}

	////////////////////////////////////////////////////////////////////////////////
	// WebData Directory
	public static File ArchiveTop = null;
	/**
	 * Both are set by configure, which returns false if either is missing.
	 */
	public static String ConfigDirName = null;

	/**
	 * Null until initialize runs; whereIsIn and getWebDataDir read these.
	 */
	public static T73File WebData = null;
	public static T73File WebDataIn = null;
	public static T73File WebDataOut = null;
	public static T73File WebDataShare = null;

	public static final String CommonDivision_ID = "0";
	public static final String CommonDivision_Name = "集積";
	public static final String CommonDivision_OfficialName = "集積 (共用フォルダ)";
	public static final String CommonDivision_Upper = "";


	/**
	 * T73TOP, or any other value, returns the web-data root itself.
	 */
	public static final T73File getWebDataDir(T73Location loc) {
		switch (loc) {
		case T73IN: return WebDataIn;
		case T73OUT: return WebDataOut;
		case T73SHARE: return WebDataShare;
		default: return WebData;
		}
	}

	/**
	 * Tests the in, out and share trees in that order and returns the first one that is an
	 * ancestor of fn. A file outside all three is logged and reported as T73TOP rather than
	 * raising an exception. This calls methods on WebDataIn and the other roots, so initialize
	 * must have run.
	 */
	public static final T73Location whereIsIn(T73File fn) {
		if (WebDataIn.isAncestorOf(fn)) return T73IN;
		if (WebDataOut.isAncestorOf(fn)) return T73OUT;
		if (WebDataShare.isAncestorOf(fn)) return T73SHARE;
		System.err.println("T73.whereIsIn: ERROR : "+fn);
		return T73TOP;
	}

	public static void initialize() {

		org.apache.log4j.BasicConfigurator.configure(new org.apache.log4j.varia.NullAppender());
		// Raises POI's limit on text extracted from a zip entry to 64 * 1024 * 1024 = 67,108,864
		// bytes, so workbooks holding more text than the library default can be opened.
		ZipSecureFile.setMaxTextSize(64 * 1024 * 1024);

		// The web-data paths are built relative to T73File.root(); GlobalConfigDir uses
		// ConfigDirName, which configure must already have set.
		WebData = T73File.root();
		WebDataIn = WebData.concatenate(DataInDir);
		WebDataOut = WebData.concatenate(DataOutDir);
		WebDataShare = WebData.concatenate(DataShareDir);
		
		T73File.GlobalConfigDir = WebData.concatenate(ConfigDirName);
		
		// Mirrors the same layout on the Unix side: the three area directories under UnixData,
		// each with its own .temp subdirectory, plus a .temp directly under UnixData.
		T73File.UnixDataIn = new File(T73File.UnixData,DataInDir);
		T73File.UnixDataOut = new File(T73File.UnixData,DataOutDir);
		T73File.UnixDataShare = new File(T73File.UnixData,DataShareDir);
		T73File.UnixDataTemp = new File(T73File.UnixData,TempDirName);
		T73File.UnixDataInTemp = new File(T73File.UnixDataIn,TempDirName);
		T73File.UnixDataOutTemp = new File(T73File.UnixDataOut,TempDirName);
		T73File.UnixDataShareTemp = new File(T73File.UnixDataShare,TempDirName);

		edb = new EDB();
		edb.standalone();
	}

	
	////////////////////////////////////////////////////////////////////////////////
	// config/global-config
	public static String GlobalConfigSheet_Division = "組織";
	public static String GlobalConfigSheet_Personnel = "教職員";
	public static String GlobalConfigSheet_DesignatedFolder = "共通フォルダ";

	/**
	 * configure appends to these lists without clearing them, so each call adds its entries again.
	 */
	static List<String> chronoRegexs = new ArrayList<String>();
	public static List<String> packageFolders = new ArrayList<String>();
	/**
	 * Defaults for the WebPage keys; configure keeps them when a key is absent.
	 */
	static int WebPageRefreshCycle = 30;
	public static int WebPageFolderTreeViewDepth = 3;
	static int WebPageFolderTreeViewHeight = 384;
	static int WebPageFolderReplicatedDestinationHeight = 384;
	static int WebPageFolderReplicatedSourceHeight = 384;
	public static int MaxReplicationDepth = 8;
	public static List<String> noReplicateRegexs = new ArrayList<String>();

	public static String aitImportUserList = null;
	public static String postAccountPattern = null;

	public static String rdbURL = null;
	public static String rdbDAVOperations = null;
	public static String rdbType73Control = null;
	/**
	 * Pool defaults used when the RDB keys are absent or unreadable: one connection, and an
	 * idle-preservation time of 3600*1000 = 3,600,000 that is passed to createCluster.
	 */
	public static int rdbType73MaxConnection = 1;
	public static long rdbType73TimeToPreserveIdlingConnection = 3600*1000;
	private static String RDB_GLOBAL_CONTEXT = "global_context";
	/**
	 * The shared context, keyed by the fixed name "global_context".
	 */
	public static T73Context global_context = new T73Context(T73.RDB_GLOBAL_CONTEXT);
	
	public static String ProxyServer = null;
	public static int ProxyPort = 80;
	static List<String> ProxyRemoteHostRegexs = new ArrayList<String>();
	
	public static String MailSMTPServer = "localhost";
	public static String MailHost = "localhost";
	public static String MailSenderAddress = "type73-admin@mail.example";
	public static String MailSenderLifename = "Type73 Administrator";

	/**
	 * Replaced in configure by Daemon/TempDir, or by ArchiveTop/tmp when that key is absent.
	 */
	public static java.io.File daemonTempDir = new java.io.File("/archive/tmp");
	
	public static String openOfficeHost = "localhost";
	public static int openOfficePort = 8100;
	public static List<String> openOfficePDFConvertible = new ArrayList<String>();
	
	/**
	 * Created and started inside configure; checkRDBAvailable probes it.
	 */
	public static PgRDB.Cluster<T73RDB> t73rdb_cluster;

	//////////////////////////////////////////////////////////////////
	// configure
	public static boolean configure(UDict dict) {
		// Reads settings in a fixed order and returns false as soon as a required one is missing:
		// Server/In, Server/Out, ArchiveData, ArchiveTop, ConfigDir, and later RDB/URL, RDB/DAVOp
		// and RDB/Control. Fields are assigned as they are read, so an early false leaves the
		// earlier fields already changed. Any exception is printed and also yields false.
		List<String> locks = new ArrayList<String>();
		try {
			type73_in_url = dict.getText(new UPath("Server", "In"), null);
			if (!TextUtility.textIsValid(type73_in_url)) return false;
			type73_out_url = dict.getText(new UPath("Server", "Out"), null);
			if (!TextUtility.textIsValid(type73_out_url)) return false;
			type73_outpki_url = dict.getText(new UPath("Server", "OutPKI"), null);
			type73_document_url = dict.getText(new UPath("Document"), type73_document_url);

			String s = dict.getText(new UPath("ArchiveData"), null);
			// A blank or missing ArchiveData becomes null here, which then makes configure return
			// false.
			T73File.UnixData = TextUtility.textIsValid(s) ? new File(s) : null;
			if (T73File.UnixData == null) return false;
			s = dict.getText(new UPath("ArchiveTop"), null);
			ArchiveTop = TextUtility.textIsValid(s) ? new File(s) : null;
			if (ArchiveTop == null) return false;
			// Only null is rejected here, unlike ArchiveData and ArchiveTop, which must also pass
			// TextUtility.textIsValid.
			ConfigDirName = dict.getText(new UPath("ConfigDir"), null);
			if (ConfigDirName == null) return false;

			aitImportUserList = dict.getText(new UPath("AIT", "ImportUserList"), aitImportUserList);
			postAccountPattern = dict.getText(new UPath("AIT", "PostAccountPattern"), postAccountPattern);			

			// Each Mighty* list replaces the matching T73Group list only when its key is present;
			// an absent key leaves the existing list untouched.
			List<UString> groups = dict.getNodeObjectList(UString.class, new UPath("Group", "MightyReader"));
			if (groups != null) {
				List<String> list = new ArrayList<String>();
				for (UString gn : groups)
					list.add(gn.getText());
				T73Group.mightyReader = list;
			}
			groups = dict.getNodeObjectList(UString.class, new UPath("Group", "MightyInReader"));
			if (groups != null) {
				List<String> list = new ArrayList<String>();
				for (UString gn : groups)
					list.add(gn.getText());
				T73Group.mightyInReader = list;
			}
			groups = dict.getNodeObjectList(UString.class, new UPath("Group", "MightyOutReader"));
			if (groups != null) {
				List<String> list = new ArrayList<String>();
				for (UString gn : groups)
					list.add(gn.getText());
				T73Group.mightyOutReader = list;
			}
			groups = dict.getNodeObjectList(UString.class, new UPath("Group", "MightyWriter"));
			if (groups != null) {
				List<String> list = new ArrayList<String>();
				for (UString gn : groups)
					list.add(gn.getText());
				T73Group.mightyWriter = list;
			}

			// getInteger yields a long, so each value is narrowed to int by the cast.
			WebPageRefreshCycle = (int) dict.getInteger(new UPath("WebPage", "RefreshCycle"), WebPageRefreshCycle);
			WebPageFolderTreeViewDepth = (int) dict.getInteger(new UPath("WebPage", "FolderTreeViewDepth"), WebPageFolderTreeViewDepth);
			WebPageFolderTreeViewHeight = (int) dict.getInteger(new UPath("WebPage", "FolderTreeViewHeight"), WebPageFolderTreeViewHeight);
			WebPageFolderReplicatedDestinationHeight = (int) dict.getInteger(new UPath("WebPage", "FolderReplicatedDestinationHeight"), WebPageFolderReplicatedDestinationHeight);
			WebPageFolderReplicatedSourceHeight = (int) dict.getInteger(new UPath("WebPage", "FolderReplicatedSourceHeight"), WebPageFolderReplicatedSourceHeight);
			
			MaxReplicationDepth = (int) dict.getInteger(new UPath("Replication", "MaxDepth"), MaxReplicationDepth);
			
			// Each pattern is recorded both here and in T73File, where it takes effect.
			for (UString uo : dict.getNodeObjectList(UString.class, new UPath("Replication", "NoReplicateExpression"))) {
				noReplicateRegexs.add(uo.getText());
				T73File.addNoReplicatePattern(uo.getText());
			}

			rdbURL = dict.getText(new UPath("RDB", "URL"), null);
			if (rdbURL == null) return false;
			rdbDAVOperations = dict.getText(new UPath("RDB", "DAVOp"), null);
			if (rdbDAVOperations == null) return false;
			rdbType73Control = dict.getText(new UPath("RDB", "Control"), null);
			if (rdbType73Control == null) return false;
			try{
				// The pool-size key depends on isMachine: a machine unit reads
				// RDB/MachineMaxConnection, and a server reads RDB/MaxConnection. A UTLFException
				// from either read is caught, so the values read before it are kept and the rest
				// stay at their defaults.
				rdbType73MaxConnection = (int)dict.getInteger(new UPath("RDB", isMachine ? "MachineMaxConnection" : "MaxConnection"),rdbType73MaxConnection);
				rdbType73TimeToPreserveIdlingConnection = dict.getInteger(new UPath("RDB", "TimeToPreserveIdlingConnection"),rdbType73TimeToPreserveIdlingConnection);
			}catch(UTLFException ex){ }
			// The cluster is built and started only after all three RDB keys have been checked,
			// using the pool settings read just above.
			t73rdb_cluster = T73RDB.createCluster(T73RDB::new, rdbURL, rdbType73MaxConnection, rdbType73TimeToPreserveIdlingConnection);
			t73rdb_cluster.start();

			for (UString uo : dict.getNodeObjectList(UString.class, new UPath("ChronologicalExpression"))) {
				chronoRegexs.add(uo.getText());
				T73File.addChronologicalPattern(uo.getText());
			}

			for (UString uo : dict.getNodeObjectList(UString.class, new UPath("PackageFolder"))) {
				packageFolders.add(uo.getText());
				T73File.addPackageFolderPattern(uo.getText());
			}
			
			ProxyServer = dict.getText(new UPath("Proxy","Server"), ProxyServer);
			ProxyPort = (int)dict.getInteger(new UPath("Proxy","Port"),ProxyPort);
			for(UString uo:dict.getNodeObjectList(UString.class,new UPath("Proxy","RemoteHostRegex"))){
				ProxyRemoteHostRegexs.add(uo.getText());
				FileRetriever.addRemoteHostPattern(uo.getText());
			}

			MailSMTPServer = dict.getText(new UPath("Mail","SMTPServer"),MailSMTPServer);
			MailHost =dict.getText(new UPath("Mail","Host"),MailHost);
			MailSenderAddress = dict.getText(new UPath("Mail","SenderAddress"),MailSenderAddress);
			MailSenderLifename = dict.getText(new UPath("Mail","SenderLifename"),MailSenderLifename);
			
			// The fallback is derived from ArchiveTop, which has been validated above; for
			// example, an ArchiveTop of /archive gives /archive/tmp.
			String dir=dict.getText(new UPath("Daemon","TempDir"),
				new java.io.File(ArchiveTop, "tmp").toString());
			daemonTempDir = new java.io.File(dir);

			openOfficeHost = dict.getText(new UPath("OpenOffice","Host"),openOfficeHost);
			openOfficePort = (int) dict.getInteger(new UPath("OpenOffice","Port"),openOfficePort);			
			for(UString uo:dict.getNodeObjectList(UString.class,new UPath("OpenOffice","PDFConvertible"))){
				openOfficePDFConvertible.add(uo.getText());
				FileReplicator.addPDFConvertiblePattern(uo.getText());
			}
			
			// When Index/Delay is absent, IndexMaker.DELAY is set to 30000.
			IndexMaker.DELAY = dict.getInteger(new UPath("Index","Delay"), 30000);
		} catch (Exception ex) {
			System.err.println(ex);
			return false;
		}
		return true;
	}

	/**
	 * Splits on commas and keeps only the parts that TextUtility.textIsValid accepts; a null or
	 * rejected input gives an empty set. Duplicates collapse and the order is lost, so "a,b,a"
	 * gives {a, b}.
	 */
	public static Set<String> csv2set(String opt) {
		Set<String> set = new HashSet<String>();
		if (!TextUtility.textIsValid(opt))
			return set;
		for (String s : opt.split(",")) {
			if (TextUtility.textIsValid(s))
				set.add(s);
		}
		return set;
	}

	/**
	 * Keeps order and duplicates: "a,b,a" gives [a, b, a].
	 */
	public static List<String> csv2list(String opt) {
		List<String> list = new ArrayList<String>();
		if (!TextUtility.textIsValid(opt))
			return list;
		for (String s : opt.split(",")) {
			if (TextUtility.textIsValid(s))
				list.add(s);
		}
		return list;
	}

	/**
	 * Joins the elements with commas, so ["a", "b"] gives "a,b". Elements are not escaped, so
	 * csv2list returns the same elements only when none of them contains a comma.
	 */
	public static String collection2csv(Collection<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String s : set) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Counts the rows of the control table purely as a probe. An SQL error is printed and turned
	 * into false. This needs the cluster that configure creates.
	 */
	public static boolean checkRDBAvailable() {
		try {
			t73rdb_cluster.count(new PgRDB.Table(rdbType73Control));
			return true;
		} catch (SQLException ex) {
			T73RDB.printSQLError(System.err, "T73.checkRDBAvailable()", ex);
		}
		return false;
	}

	/////////////////////////////////////////////////////////////////////////////
	// machine
	public static List<String> getRemoteMachineServers(java.net.URL url, String name) throws UTLFException, IOException {
		return UTLFFactory.getRemoteMachineServers(url, name);
	}
	public static UDict getRemoteMachineGrid(java.net.URL url, String name) throws UTLFException, IOException {
		return UTLFFactory.getRemoteMachineGrid(url,name);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// T73Grid
	static T73Grid t73grid;
	static boolean useT73Grid() {
		return t73grid != null;
	}

	/**
	 * Any current grid is disconnected first. A null or empty grid clears the grid in UTLFFactory
	 * and Media; otherwise the same grid is installed in both, so all three always point at the
	 * same grid or at none.
	 */
	public static void setT73Grid(T73Grid grid) {
		if (t73grid != null)
			disconnectT73Grid();
		if (grid == null || grid.isEmpty()){
			t73grid = null;
			UTLFFactory.setUTLFGrid(null);
			Media.setMediaGrid(null);
		} else {
			t73grid = grid;
			UTLFFactory.setUTLFGrid(grid);
			Media.setMediaGrid(grid);
		}
	}

	/**
	 * Detaches UTLFFactory and Media from the grid before disconnecting it, and clears the field
	 * only after disconnect returns.
	 */
	public static void disconnectT73Grid() {
		if (t73grid == null)
			return;
		try {
			UTLFFactory.setUTLFGrid(null);
			Media.setMediaGrid(null);
			t73grid.disconnect();
			t73grid = null;
		} catch (RemoteException | java.rmi.NotBoundException ex) {
			System.err.println(ex);
		}
	}

	public static final String DefaultT73MachineGridListURL = "http://files.example/dist/EDB/Java/T73MachineUnit/config/servers.utlf";
	/**
	 * Connects to every Servers entry that has a Name and skips the nameless ones. One top-level
	 * SSL flag applies to all of them, and Weight and Bias default to 1.0 and 0.0 per server. Each
	 * machine gets an initializer built from config. The method then calls waitForReady and
	 * shuffles the grid before returning it.
	 */
	public static T73Grid createT73Grid(UDict dict,UDict config)
	throws
	RemoteException,
	UTLFException,
	IOException,
	NotBoundException,
	MalformedURLException{
		boolean ssl = dict.getBoolean("SSL",false);
		T73Grid grid = new T73Grid(true);
		for(UDict sDict:dict.getObjectList(UDict.class,new UPath("Servers"))){
			String server = sDict.getText("Name",null);
			if(server == null)continue;
			grid.connectMachine(server,ssl,
				T73Machine.class.getName(),
				sDict.getReal("Weight", 1.0),
				sDict.getReal("Bias", 0.0),
				new T73MachineImpl.Initializer(config));
		}
		grid.waitForReady();
		grid.shuffle();
		return grid;
	}
	
	// MediaOps
	static MediaOp.Variable executeGridOps(MediaOps task) throws RMGridException {
		// Needs t73grid to be set; the ops run on the grid and the result comes back as a
		// Variable.
		return new GridExecutor<MediaOp.Variable>(t73grid).executeGridOps(task);
	}

	/////////////////////////////////////////////////////////////////////////////
	// get UserInfo
	public static class GetUserInfo implements RMTask<T73User>, Serializable {
		T73User.UID uid;

		public GetUserInfo(T73User.UID u) {
			uid = u;
		}

		public T73User execute(java.io.PrintWriter err) {
			return T73User.getUserGroup(uid);
		}
	}

	/**
	 * Returns null when there is no grid, when the grid returns no result, or when a
	 * RemoteException occurs, so callers cannot tell these cases apart.
	 */
	public static T73User getUserInfo(String uid) {
		if (t73grid == null)
			return null;
		try {
			RMResult<T73User> result = t73grid.executeTask(new GetUserInfo(new T73User.UID(uid)));
			if (result == null)
				return null;
			return result.getValue();
		} catch (RemoteException e) {
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// machine manager updater
	public static class MachineManagerUpdater implements RMTask<Boolean>, Serializable {
		public MachineManagerUpdater() {
		}

		@Override
		public Boolean execute(java.io.PrintWriter err) {
			T73.createMachineManager();
			return Boolean.TRUE;
		}
	}

	/**
	 * Runs on a new thread so the caller does not wait for every machine. A RemoteException is
	 * dropped, and without a grid nothing is sent.
	 */
	public static void updateMachineManager() {
		if (t73grid == null) return;
		new Thread(){
			
			@Override
			public void run() {
				try {
					t73grid.executeTaskAll(new MachineManagerUpdater());
				} catch (RemoteException e) {
				}
			}
		}.start();
	}

	/////////////////////////////////////////////////////////////////////////////
	// realm executor on a machine
	public abstract static class MachineRealmExecutor implements RMTask<Boolean>, Serializable {
		String realmId;

		public MachineRealmExecutor(String id) {
			realmId = id;
		}

		@Override
		public Boolean execute(java.io.PrintWriter err) {
			boolean st = executeRealm(t73manager.getRealmByID(realmId));
			return Boolean.valueOf(st);
		}

		// runs the task against the realm looked up by realmId
		public abstract boolean executeRealm(T73Realm realm);
	}

	/////////////////////////////////////////////////////////////////////////////
	// FileIsReadableBy
	public static boolean fileIsReadableBy(T73File file, T73User user) {
		try {
			MediaOps task = new MediaOps(new MediaOp.Variable(new StringBuffer()), new FileIsReadableBy(file,user));
			MediaOp.Variable var = executeGridOps(task);
			if (var == null || var.isError())
				throw new RMGridException("fileIsReadableBy: " + file +", " + user);
			return var.getBoolean();
		} catch (RMGridException ex) {
			System.err.println(ex);
		}
		return false;
	}

	/**
	 * Evaluated on the machine that runs it. It always returns true to signal that the op
	 * completed, and it stores the actual answer in the Variable, which is false when no manager
	 * is installed.
	 */
	private static class FileIsReadableBy extends MediaOp implements Serializable {
		T73File file;
        T73User user;

		FileIsReadableBy(T73File f, T73User u) {
			file = f;
            user = u;
		}

		public boolean doOperation(MediaOp.Variable var, java.io.PrintWriter err) {
			boolean readable = false;
			if(t73manager != null){
				readable = t73manager.isReadableBy(file,user);
			}
			var.setBoolean(readable);
			return true;
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////
	// text to variant
	private static String unicodeVariant_URL= "http://files.example/dist/Unicode/variant.utlf";
	/**
	 * Maps each variant code point to its base code point; the map is built once by
	 * initializeTextVariant.
	 */
	private static Map<Integer,Integer> variantMap = null;
	private static boolean variantInitialized = false;
	private static java.util.concurrent.locks.ReentrantLock variantInitializeLocker = new java.util.concurrent.locks.ReentrantLock();
	/**
	 * Parses the hex digits after "U+", so "U+3099" gives 0x3099 = 12441. Text without the prefix,
	 * or text that is not hex, gives 0, which callers treat as an entry to skip.
	 */
	private static int UCodeToInt(String code) {
		if (!TextUtility.textIsValid(code))
			return 0;
		if (!code.startsWith("U+"))
			return 0;

		try {
			return Integer.parseInt(code.substring(2), 16);
		} catch (NumberFormatException ex) {
			System.err.println(ex);
		}
		return 0;
	}

	/**
	 * Double-checked locking: the flag is tested again under the lock so only one thread builds
	 * the map. Each dict supplies a Code and its Variant list, and entries that parse to 0 are
	 * skipped. When the same variant appears twice, the later put wins. On failure the flag stays
	 * false, so a later call retries and replaces the map.
	 */
	public static boolean initializeTextVariant(){
		if(variantInitialized)return true;
		variantInitializeLocker.lock();
		try{
			if(variantInitialized)return true;
			variantMap = new HashMap<Integer,Integer>();
			try{
				UTLF u = new UTLF(new URL(unicodeVariant_URL));
				for(UDict dict:u.getObjectList(UDict.class)){
					Integer code = new Integer(UCodeToInt(dict.getText("Code","")));
					if(code.intValue()==0)continue;
					for(UString uov:dict.getNodeObjectList(UString.class,new UPath("Variant"))){
						int variant=UCodeToInt(uov.asString().getText());
						if(variant == 0)continue;
						variantMap.put(new Integer(variant),code);
					}
				}
				variantInitialized = true;
			}catch(UTLFException|IOException ex){
				System.err.println(ex);
			}
		}finally{
			variantInitializeLocker.unlock();
		}
		return variantInitialized;
	}

	/**
	 * Returns "" when the map cannot be loaded or the input is rejected. Each code point is
	 * replaced by its base form when the map has one, and then U+3099 and U+309A, the combining
	 * voiced and semi-voiced sound marks, are dropped.
	 */
	private static CharSequence textToVariant(CharSequence src) {
		if(!initializeTextVariant())return "";
		if (!TextUtility.textIsValid(src))
			return "";

		IntStream srcCps = src.codePoints();
		// Inputs of 1024 or more chars use a parallel stream. Because code-point streams are
		// ordered, the StringBuilder collect with append as its combiner still keeps the original
		// order.
		if(src.length()>=1024) srcCps = srcCps.parallel();        
		return srcCps.map(new IntUnaryOperator() {
			@Override
			public int applyAsInt(int code) {
				Integer variant = variantMap.get(new Integer(code));
				if(variant != null)code = variant.intValue();
				return code;
			}
		}).filter(new IntPredicate() {
			@Override
			public boolean test(int code) {
				switch(code){
				case 12441: // U+3099
				case 12442: // U+309A
					return false;
				}
				return true;
			}
		}).collect(StringBuilder::new,StringBuilder::appendCodePoint,StringBuilder::append);
	}

	/**
	 * Returns null for null input and "" for rejected input. Otherwise the conversion runs on a
	 * grid machine through T73TextToVariant, and any failure is printed and also returns "".
	 */
	public static String t73TextToVariant(CharSequence src) {
		if(src == null)return null;
		if (!TextUtility.textIsValid(src))
			return "";
		try {
			MediaOps task = new MediaOps(
			new MediaOp.Variable(new StringBuffer(src)), new T73TextToVariant());
			MediaOp.Variable var = executeGridOps(task);
			if (var == null || var.isError())
				throw new RMGridException("textToVariant: conversion failed : " + src);
			return var.getStringBuffer().toString();
		} catch (RMGridException ex) {
			System.err.println(ex);
		}
		return "";
	}

	/**
	 * Replaces the Variable's buffer with the converted text on the machine that executes the op.
	 */
	private static class T73TextToVariant extends MediaOp implements Serializable {
		public boolean doOperation(MediaOp.Variable var, java.io.PrintWriter err) {
			var.setStringBuffer(new StringBuffer(textToVariant(var.getStringBuffer())));
			return true;
		}
	}

	/**
	 * Unless refresh is set, first tries the context the realm has cached under ufn. If there is
	 * none, it loads the workbook wfn and registers its RDF under ufn so later calls can reuse it.
	 * Returns null when the workbook cannot be loaded.
	 */
	static UDict loadConfigContext(T73Realm realm,T73File wfn,T73File ufn,boolean refresh)throws UTLFException,IOException{
		UTLF u = null;
		if(! refresh) u = realm.retrieveContextUTLF(ufn);
		if(u == null){
			u= T73Workbook.load(wfn);
			if(u != null)realm.registerContext(ufn, u.getRDF());
		}
		if(u == null)return null;
		return u.getContentDict();
	}

    /////////////////////////////////////////////////////////////////////////////
    // time
    public static String getTimeString(){
        return ChronoUtility.nowAsLocalDateTime().toString();
    }

	/**
	 * Callback for reporting progress: status and error lines are pushed to it, and hasError lets
	 * the caller ask afterwards whether any error was reported.
	 */
	public interface T73StatusListener{
		public void addStatus(String status);
		public void addError(String error);
		public boolean hasError();
	}


}
