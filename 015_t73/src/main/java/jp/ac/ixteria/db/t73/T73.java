/*
 * Holds the process-wide static state of the information management system: storage locations and
 * their directory names, special file names, settings read from a configuration dictionary, the
 * PostgreSQL connection cluster and an optional RMI machine grid. configure(dict) must run before
 * initialize(), because initialize builds the web-data and Unix directory paths from ConfigDirName
 * and T73File.UnixData, which configure sets. Remote-capable work (user lookup, readability
 * checks, variant-character normalization) is wrapped in serializable RMTask or MediaOp objects
 * and sent through t73grid. setT73Grid also registers that grid with UTLFFactory and Media. A
 * machine process builds its own manager with createMachineManager, and the realm and readability
 * tasks read t73manager on whichever side executes them.
 */
package jp.ac.ixteria.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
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
import java.util.concurrent.locks.ReentrantLock;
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

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.varia.NullAppender;
import org.apache.poi.openxml4j.util.ZipSecureFile;

/**
 * 情報管理活用システムについて
 */
public class T73
{
    /**
     * Created and switched to standalone mode by initialize(), so it is null before that call.
     */
    public static EDB edb;
    /**
     * Chooses which RDB key configure reads for the connection limit: RDB/MachineMaxConnection
     * when true, RDB/MaxConnection otherwise.
     */
    public static boolean isMachine = false;
    /**
     * Set by setManager or createMachineManager; MachineRealmExecutor and FileIsReadableBy read it
     * in the process that runs them, so that process must have set it first.
     */
    static T73Manager t73manager;
    public static final String T73_JS_NAME = "/js/type73.js";
    public static final String T73_CSS_NAME = "/css/type73.css";

    /**
     * Registers an externally built manager; createMachineManager is the alternative for machine
     * processes.
     */
    public static void setManager(T73Manager mgr)
    {
        t73manager = mgr;
    }

    /**
     * setManagerを使う代わりにこの行を使ってもMachineManagerは登録される。
     */
    public static boolean createMachineManager()
    {
        // Users are loaded before the global group, and a failure at either step returns false
        // before any manager is built, so the previously registered manager stays in place.
        if (!T73User.loadForMachine()) return false;
        if (!T73Group.loadGlobalGroupForMachine()) return false;
        T73MachineManager t73ma = new T73MachineManager();
        // All realms are initialized before the new manager replaces t73manager, so code that
        // reads the field never gets a manager with uninitialized realms.
        t73ma.initializeAllRealms();
        t73manager = t73ma;
        return true;
    }

    /**
     * {@link T73File}が格納されている場所
     */
    public enum T73Location
    {
        /** 情報登録用が格納されている場 */ T73IN,
        /** 情報閲覧用が格納されている場 */ T73OUT,
        /** 教職協働が格納されている場 */ T73SHARE,
        /** ルートディレクトリ */ T73TOP
    };

    /**
     * Aliases that let callers write T73.T73IN instead of T73.T73Location.T73IN.
     */
    public static final T73Location T73IN = T73Location.T73IN;
    public static final T73Location T73OUT = T73Location.T73OUT;
    public static final T73Location T73SHARE = T73Location.T73SHARE;
    public static final T73Location T73TOP = T73Location.T73TOP;
    /** データ登録用のディレクトリ名 */ public static final String DataInDir = "i";
    /** データ閲覧用のディレクトリ名 */ public static final String DataOutDir = "o";
    /** 教職協働用のディレクトリ名 */ public static final String DataShareDir = "s";

    /**
     * Display names that getLocationName returns for each location.
     */
    public static final String LocationName_IN = "情報登録用サーバ";
    public static final String LocationName_OUT = "情報閲覧用サーバ";
    public static final String LocationName_SHARE = "教職協働フォルダ";

    /**
     * T73TOP, and any other value without its own case, falls to the default and yields
     * SYSTEM_NAME.
     */
    public static final String getLocationName(T73Location loc) {
        switch (loc) {
        case T73IN: return LocationName_IN;
        case T73OUT: return LocationName_OUT;
        case T73SHARE: return LocationName_SHARE;
        default: return SYSTEM_NAME;
        }
    }

    public static final String SYSTEM_NAME = "情報管理活用システム";
    public static final String NameOfSystem = "73式";

    /** Index用ヘッダのファイル名修飾語 */
    static final String INDEX_HEAD = ".head.html";
    /** Index用フッタのファイル名修飾語 */
    static final String INDEX_FOOT = ".foot.html";
    /** Webブラウザ用Indexファイルのファイル名修飾語 */
    static final String INDEX_TREE = ".tree.html";
    /** Webブラウザ用Indexファイルのファイル名修飾語 */
    static final String INDEX_REPDST = ".repdst.html";
    /** Webブラウザ用Indexファイルのファイル名修飾語 */
    static final String INDEX_REPSRC = ".repsrc.html";
    /** Webブラウザ用Indexファイルのファイル名修飾語 */
    static final String INDEX_CATALOG = ".catalog.html";
    /** ディレクトリアクセス許可ファイル名 */
    static final String HT_I_ACCESS = ".htiacc";
    /**
     * Companion of HT_I_ACCESS; the same pairing holds for HT_O_ACCESS and HT_O_ACCESS_deletable
     * below.
     */
    static final String HT_I_ACCESS_deletable = ".iacc";
    /** ディレクトリアクセス許可ファイル名 */
    static final String HT_O_ACCESS = ".htoacc";
    static final String HT_O_ACCESS_deletable = ".oacc";

    /**
     * Reference orders of heading characters: hiragana in gojūon order, and the Latin capitals A
     * to Z.
     */
    static final String LEXICOGRAPHICAL_ORDER_ja = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん";
    static final String LEXICOGRAPHICAL_ORDER_en = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    static final String TOPANC = "page.top";

    static final String DotDAV = ".DAV";

    // Specials

    /** ディレクトリを指定したURLを記したファイル名 */
    public static final String SpecialFile_HERE = "@WebBrowse.url";

    /** 登録ファイルのアクセス許可情報ファイル名 */
    public static final String SpecialFile_ACCESS = "@T73アクセス.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_ACCESS_UTLF = ".T73アクセス.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_ACCESS_RESULT = "@T73アクセス-結果.xls";
    /** 登録ファイルのアクション情報ファイル名 */
    public static final String SpecialFile_ACTION = "@T73アクション.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_ACTION_UTLF = ".T73アクション.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_ACTION_RESULT = "@T73アクション-結果.xls";
    /** 登録ファイルのグローバルコンフィグファイル名
     * {@link T73File#GlobalConfigDir}ディレクトリ内に存在する。
     */
    public static final String SpecialFile_GLOBAL_CONFIG = "@設定.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_GLOBAL_CONFIG_UTLF = ".設定.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_GLOBAL_CONFIG_RESULT = "@設定-結果.xls";
    /** 登録ファイルのユーザーファイル名
     * {@link T73File#GlobalConfigDir}ディレクトリ内に存在する。
     */
    public static final String SpecialFile_USER = "@user.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_USER_UTLF = ".user.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_USER_RESULT = "@user-結果.xls";
    /** グループ設定ファイル */
    public static final String SpecialFile_GROUP = "@group.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_GROUP_UTLF = ".group.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_GROUP_RESULT = "@group-結果.xls";
    /** 登録ファイルの複製設定 */
    public static final String SpecialFile_REPLICATION = "@T73複製設定.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_REPLICATION_UTLF = ".T73複製設定.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_REPLICATION_RESULT = "@T73複製設定-結果.xls";
    /** 登録ファイルの教職協働設定リスト */
    public static final String SpecialFile_SYNERGY = "@T73教職協働.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_SYNERGY_UTLF = ".T73教職協働.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_SYNERGY_RESULT = "@T73教職協働-結果.xls";
    /** 登録ファイルの目録設定リスト */
    public static final String SpecialFile_CATALOG = "@T73目録.xls";
    /** 変換したUTLFファイル */
    public static final String SpecialFile_CATALOG_UTLF = ".T73目録.utlf";
    /** 登録結果ファイル */
    public static final String SpecialFile_CATALOG_RESULT = "@T73目録-結果.xls";

    /** 掃除機の指示ファイル名 */
    static final String SpecialFile_SWEEPER = "@T73掃除機";
    /** 掃除機の実行済みファイル名 */
    static final String SpecialFile_SWEEPED = "@T73掃除機-(済)";
    /** リスト作成の指示ファイル名 */
    static final String SpecialFile_LISTING = "@T73リスト作成";
    /** リスト作成の結果ファイル名 */
    static final String SpecialFile_LISTED = SpecialFile_LISTING + "-結果.xls";

    // Group ID

    static final String MY_GROUP_NAME = "@MY";
    static final String EMPTY_GROUP_NAME = "@無人";

    static final String PAGE_LISTING_BY_FOLDER_ID = "folder-listing";
    static final String PAGE_LISTING_BY_WEB_ID = "web-listing";

    public static boolean type73_quiet = false;
    public static boolean type73_reconstruction = false;

    /** 一時ディレクトリ名 */
    static final String TempDirName = ".temp";

    /**
     * Filled by configure: In and Out are required there, while OutPKI is optional and stays null
     * when its key is absent.
     */
    private static String type73_in_url = "";
    private static String type73_out_url = "";
    private static String type73_outpki_url = "";

    /**
     * T73OUT and T73SHARE share the Out URLs, and pki picks the OutPKI variant. For example,
     * (T73SHARE, true) returns type73_outpki_url, which may be null. T73TOP returns an empty
     * string.
     */
    public static String getServerURL(T73Location loc, boolean pki) {
        switch (loc) {
        case T73IN: return type73_in_url;
        case T73OUT:
        case T73SHARE:
            if (pki) return type73_outpki_url;
            return type73_out_url;
        default: return "";
        }
    }

    /**
     * Default document root, replaced by the Document key in configure when present.
     */
    private static String type73_document_url = "/doc/";

    public static String getDocumentURL() {
        return type73_document_url;
    }

    /**
     * Appends a fragment only for a valid anchor, so "term" gives "/doc/glossary.html#term" under
     * the default root, and null gives "/doc/glossary.html".
     */
    public static String getGlossaryURL(String anc) {
        String url = type73_document_url + "glossary.html";
        if (TextUtility.textIsValid(anc)) url = url + "#" + anc;
        return url;
    }

    /** アーカイブのトップディレクトリ */
    public static File ArchiveTop = null;
    /** コンフィグレーションが収められるディレクトリ名 */
    public static String ConfigDirName = null;

    // WebData

    /** Webデータへのパス */
    public static T73File WebData = null;
    /** Webデータ登録ディレクトリ */
    public static T73File WebDataIn = null;
    /** Webデータ閲覧ディレクトリ */
    public static T73File WebDataOut = null;
    /** 教職協働ディレクトリ */
    public static T73File WebDataShare = null;

    /**
     * Fixed identity of the shared common division: ID "0" and an empty upper-division value.
     */
    public static final String CommonDivision_ID = "0";
    public static final String CommonDivision_Name = "集積";
    public static final String CommonDivision_OfficialName = "集積 (共用フォルダ)";
    public static final String CommonDivision_Upper = "";

    /**
     * Returns null for every location until initialize() has run; T73TOP maps to the web-data
     * root.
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
     * Tests In, then Out, then Share with isAncestorOf. A file under none of them is logged to
     * stderr and reported as T73TOP. Like getWebDataDir, it needs initialize() to have run,
     * because the three roots are dereferenced here.
     */
    public static final T73Location whereIsIn(T73File fn) {
        if (WebDataIn.isAncestorOf(fn)) return T73IN;
        if (WebDataOut.isAncestorOf(fn)) return T73OUT;
        if (WebDataShare.isAncestorOf(fn)) return T73SHARE;
        System.err.println("T73.whereIsIn: ERROR : " + fn);
        return T73TOP;
    }

    /**
     * Needs ConfigDirName and T73File.UnixData from a successful configure; without them the
     * GlobalConfigDir path and the Unix directory Files cannot be built.
     */
    public static void initialize()
    {
        // Routes log4j output to a NullAppender, so library logging is discarded.
        BasicConfigurator.configure(new NullAppender());
        // Raises Apache POI's zip text-size limit to 1024*1024*64 = 67,108,864 bytes, so larger
        // spreadsheet text parts can be read.
        ZipSecureFile.setMaxTextSize(1024*1024*64);
		
        // The three storage roots are the children "i", "o" and "s" of the root, and the global
        // config directory is the child named by ConfigDirName.
        WebData = T73File.root();
        WebDataIn = WebData.concatenate(DataInDir);
        WebDataOut = WebData.concatenate(DataOutDir);
        WebDataShare = WebData.concatenate(DataShareDir);
        T73File.GlobalConfigDir = WebData.concatenate(ConfigDirName);

        // Mirrors the same layout on the Unix side. Each area, and the data root itself, gets its
        // own ".temp" directory.
        T73File.UnixDataIn = new File(T73File.UnixData, DataInDir);
        T73File.UnixDataOut = new File(T73File.UnixData, DataOutDir);
        T73File.UnixDataShare = new File(T73File.UnixData, DataShareDir);
        T73File.UnixDataTemp = new File(T73File.UnixData, TempDirName);
        T73File.UnixDataInTemp = new File(T73File.UnixDataIn, TempDirName);
        T73File.UnixDataOutTemp = new File(T73File.UnixDataOut, TempDirName);
        T73File.UnixDataShareTemp = new File(T73File.UnixDataShare, TempDirName);
        
        // The EDB instance is created last, after all paths are in place.
        edb = new EDB();
        edb.standalone();
    }

    /**
     * Globalコンフィグレーションファイルのシート名[組織]
     */
    public static String GlobalConfigSheet_Division = "組織";
    /**
     * Globalコンフィグレーションファイルのシート名[教職員]
     */
    public static String GlobalConfigSheet_Personnel = "教職員";
    /**
     * Globalコンフィグレーションファイルのシート名[共通フォルダ]
     */
    public static String GlobalConfigSheet_DesignatedFolder = "共通フォルダ";

    /**
     * Filled by configure, which also passes each pattern to T73File.addChronologicalPattern.
     */
    static List<String> chronoRegexs = new ArrayList<>();

    /**
     * Filled by configure from PackageFolder; each entry is also registered with
     * T73File.addPackageFolderPattern.
     */
    public static List<String> packageFolders = new ArrayList<>();

    /** クライアントのディスプレイの自動リフレッシュ周期。 */
    static int WebPageRefreshCycle = 30;
    /** フォルダ階層表示の展開レベル。 */
    public static int WebPageFolderTreeViewDepth = 3;
    /** フォルダ階層表示領域のサイズ */
    static int WebPageFolderTreeViewHeight = 384;
    /** 複製設定ページの複製先表示領域のサイズ */
    static int WebPageFolderReplicatedDestinationHeight = 384;
    /** 複製設定ページの複製元表示領域のサイズ */
    static int WebPageFolderReplicatedSourceHeight = 384;

    /** 複製処理の深さ限界 */
    public static int MaxReplicationDepth = 8;
    /** 複製しないファイルの正規表現 */
    public static List<String> noReplicateRegexs = new ArrayList<>();

    // AIT
    /**
     * データベースユーザーの一括インポートリスト名
     */
    public static String aitImportUserList = null;
    /**
     * ポストアカウントを表すパターン
     */
    public static String postAccountPattern = null;

    // PostgreSQL

    public static String rdbURL = null;
    /** DavOperationsを保持するためのテーブル名 */
    public static String rdbDAVOperations = null;
    /** コントロール情報のテーブル名 */
    public static String rdbType73Control = null;
    /**
     * Defaults are one connection and 3,600,000 ms (one hour) of idle time; configure may override
     * both before the cluster is built.
     */
    public static int rdbType73MaxConnection = 1;
    public static long rdbType73TimeToPreserveIdlingConnection = 3600000;

    // Contexts

    /** グローバルコンテキスト名 */
    private static String RDB_GLOBAL_CONTEXT = "global_context";
    /**
     * Created when the class loads, under the fixed name "global_context", so it exists even
     * before configure.
     */
    public static T73Context global_context = new T73Context(RDB_GLOBAL_CONTEXT);

    // Proxy Server
    public static String ProxyServer = null;
    /**
     * Defaults used when configure finds no Proxy/Port or Proxy/Server key.
     */
    public static int ProxyPort = 80;
    static List<String> ProxyRemoteHostRegexs = new ArrayList<>();

    // Mail

    public static String MailSMTPServer = "localhost";
    /**
     * Mail settings keep these defaults for any key configure does not find under Mail.
     */
    public static String MailHost = "localhost";
    public static String MailSenderAddress = "type73-admin@host.example";
    public static String MailSenderLifename = "Type73 Administrator";

    // Daemon

    /** デーモンが使う一時ディレクトリ */
    public static File daemonTempDir = new File("/archive/tmp");

    // OpenOffice
    public static String openOfficeHost = "localhost";
    /**
     * Default port and an initially empty list of PDF-convertible patterns; configure adds to the
     * list.
     */
    public static int openOfficePort = 8100;
    public static List<String> openOfficePDFConvertible = new ArrayList<>();

    // Type73 RDB

    public static PgRDB.Cluster<T73RDB> t73rdb_cluster;

    // Type 73 Machine Grid

    /** MachineGridListの在処を求めるURL */
    public static final String DefaultT73MachineGridListURL =
            "http://cms.example/dist/EDB/Java/T73MachineUnit/config/servers.utlf";
    /**
     * Null means no distributed processing; useT73Grid reports exactly this.
     */
    static T73Grid t73grid;

    /**
     * システムコンフィグを読み込む
     * @return 成否
     */
    public static boolean configure(UDict dict)
    {
        // Collects nothing; the no-replicate patterns go to noReplicateRegexs instead.
        List<String> no_replicatable = new ArrayList<>();
        {
            // Any exception in the block, including one from the database cluster, is printed and
            // turns into false. Fields already assigned before the failure keep their new values.
            try {
                type73_in_url = dict.getText(new UPath(new String[]{"Server", "In"}), null);
                // Required keys are Server/In, Server/Out, ArchiveData, ArchiveTop, ConfigDir,
                // RDB/URL, RDB/DAVOp and RDB/Control; a missing one returns false at once.
                if (!TextUtility.textIsValid(type73_in_url)) return false;

                type73_out_url = dict.getText(new UPath(new String[]{"Server", "Out"}), null);
                if (!TextUtility.textIsValid(type73_out_url)) return false;

                type73_outpki_url = dict.getText(new UPath(new String[]{"Server", "OutPKI"}), null);

                type73_document_url = dict.getText(new UPath("Document"), type73_document_url);

                String s = dict.getText(new UPath("ArchiveData"), null);
                // A missing or invalid ArchiveData value makes UnixData null, which the next line
                // turns into failure.
                T73File.UnixData = TextUtility.textIsValid(s) ? new File(s) : null;
                if (T73File.UnixData == null) return false;

                s = dict.getText(new UPath("ArchiveTop"), null);
                ArchiveTop = TextUtility.textIsValid(s) ? new File(s) : null;
                if (ArchiveTop == null) return false;

                ConfigDirName = dict.getText(new UPath("ConfigDir"), null);
                if (ConfigDirName == null) return false;

                // AIT

                aitImportUserList = dict.getText(new UPath(new String[]{"AIT", "ImportUserList"}), aitImportUserList);
                postAccountPattern = dict.getText(new UPath(new String[]{"AIT", "PostAccountPattern"}), postAccountPattern);

                // Group

                List<UString> groups = dict.getNodeObjectList(UString.class, new UPath(new String[]{"Group", "MightyReader"}));
                // Each Mighty* group list replaces the T73Group list only when its key is present;
                // otherwise the existing list is left as it is.
                if (groups != null) {
                    List<String> list = new ArrayList<>();
                    for (UString gn : groups) list.add(gn.getText());
                    T73Group.mightyReader = list;
                }
                groups = dict.getNodeObjectList(UString.class, new UPath(new String[]{"Group", "MightyInReader"}));
                if (groups != null) {
                    List<String> list = new ArrayList<>();
                    for (UString gn : groups) list.add(gn.getText());
                    T73Group.mightyInReader = list;
                }
                groups = dict.getNodeObjectList(UString.class, new UPath(new String[]{"Group", "MightyOutReader"}));
                if (groups != null) {
                    List<String> list = new ArrayList<>();
                    for (UString gn : groups) list.add(gn.getText());
                    T73Group.mightyOutReader = list;
                }
                groups = dict.getNodeObjectList(UString.class, new UPath(new String[]{"Group", "MightyWriter"}));
                if (groups != null) {
                    List<String> list = new ArrayList<>();
                    for (UString gn : groups) list.add(gn.getText());
                    T73Group.mightyWriter = list;
                }

                // WebPage

                WebPageRefreshCycle = (int)dict.getInteger(new UPath(new String[]{"WebPage", "RefreshCycle"}), WebPageRefreshCycle);
                // Each WebPage value falls back to its current field value when absent, and the
                // long read from the dictionary is narrowed to int.
                WebPageFolderTreeViewDepth = (int)dict.getInteger(new UPath(new String[]{"WebPage", "FolderTreeViewDepth"}), WebPageFolderTreeViewDepth);
                WebPageFolderTreeViewHeight = (int)dict.getInteger(new UPath(new String[]{"WebPage", "FolderTreeViewHeight"}), WebPageFolderTreeViewHeight);
                WebPageFolderReplicatedDestinationHeight = (int)dict.getInteger(new UPath(new String[]{"WebPage", "FolderReplicatedDestinationHeight"}), WebPageFolderReplicatedDestinationHeight);
                WebPageFolderReplicatedSourceHeight = (int)dict.getInteger(new UPath(new String[]{"WebPage", "FolderReplicatedSourceHeight"}), WebPageFolderReplicatedSourceHeight);

                // Replication

                MaxReplicationDepth = (int)dict.getInteger(new UPath(new String[]{"Replication", "MaxDepth"}), MaxReplicationDepth);
                // Patterns are appended both to noReplicateRegexs and to T73File. A second
                // configure call therefore adds to the existing entries rather than replacing
                // them.
                for (UString uo: dict.getNodeObjectList(UString.class, new UPath(new String[]{"Replication", "NoReplicateExpression"}))) {
                    noReplicateRegexs.add(uo.getText());
                    T73File.addNoReplicatePattern(uo.getText());
                }

                /*
                 * PostgreSQL
                 */
                rdbURL = dict.getText(new UPath(new String[]{"RDB", "URL"}), null);
                if (rdbURL == null) return false;

                rdbDAVOperations = dict.getText(new UPath(new String[]{"RDB", "DAVOp"}), null);
                if (rdbDAVOperations == null) return false;

                rdbType73Control = dict.getText(new UPath(new String[]{"RDB", "Control"}), null);
                if (rdbType73Control == null) return false;

                // A UTLFException on these two optional values is swallowed, so the current
                // defaults remain. For example, with isMachine true, only RDB/MachineMaxConnection
                // is consulted for the limit.
                try {
                    rdbType73MaxConnection =
                    (int)dict.getInteger(new UPath(new String[]{"RDB", isMachine ? "MachineMaxConnection" : "MaxConnection"}), rdbType73MaxConnection);
                    rdbType73TimeToPreserveIdlingConnection =
                    dict.getInteger(new UPath(new String[]{"RDB", "TimeToPreserveIdlingConnection"}), rdbType73TimeToPreserveIdlingConnection);
                } catch (UTLFException e) {}
                // The cluster is built and started here, so checkRDBAvailable and other database
                // use depend on configure having reached this point.
                t73rdb_cluster = T73RDB.createCluster(T73RDB::new, rdbURL, rdbType73MaxConnection, rdbType73TimeToPreserveIdlingConnection);
                t73rdb_cluster.start();

                // ChronologicalExpression

                for (UString uo: dict.getNodeObjectList(UString.class, new UPath("ChronologicalExpression"))) {
                    // Each chronological pattern is kept in this list and also handed to T73File.
                    chronoRegexs.add(uo.getText());
                    T73File.addChronologicalPattern(uo.getText());
                }

                // PackageFolder

                for (UString uo: dict.getNodeObjectList(UString.class, new UPath("PackageFolder"))) {
                    // Each package-folder pattern is kept in packageFolders and also handed to
                    // T73File.
                    packageFolders.add(uo.getText());
                    T73File.addPackageFolderPattern(uo.getText());
                }

                // Proxy Server
                ProxyServer = dict.getText(new UPath(new String[]{"Proxy", "Server"}), ProxyServer);
                // Each remote-host pattern is recorded locally and registered with FileRetriever.
                ProxyPort = (int)dict.getInteger(new UPath(new String[]{"Proxy", "Port"}), ProxyPort);
                for (UString uo: dict.getNodeObjectList(UString.class, new UPath(new String[]{"Proxy", "RemoteHostRegex"}))) {
                    ProxyRemoteHostRegexs.add(uo.getText());
                    FileRetriever.addRemoteHostPattern(uo.getText());
                }

                // Mail

                MailSMTPServer = dict.getText(new UPath(new String[]{"Mail", "SMTPServer"}), MailSMTPServer);
                // Each mail setting keeps its previous value when its key is absent.
                MailHost = dict.getText(new UPath(new String[]{"Mail", "Host"}), MailHost);
                MailSenderAddress = dict.getText(new UPath(new String[]{"Mail", "SenderAddress"}), MailSenderAddress);
                MailSenderLifename = dict.getText(new UPath(new String[]{"Mail", "SenderLifename"}), MailSenderLifename);

                // Daemon

                String dir = dict.getText(new UPath(new String[]{"Daemon", "TempDir"}), new File(ArchiveTop, "tmp").toString());
                // Without Daemon/TempDir the directory becomes "tmp" under ArchiveTop; for
                // example, ArchiveTop "/archive" gives "/archive/tmp".
                daemonTempDir = new File(dir);

                // OpenOffice

                openOfficeHost = dict.getText(new UPath(new String[]{"OpenOffice", "Host"}), openOfficeHost);
                // Each PDF-convertible pattern is recorded and also passed to FileReplicator.
                openOfficePort = (int)dict.getInteger(new UPath(new String[]{"OpenOffice", "Port"}), openOfficePort);
                for (UString uo: dict.getNodeObjectList(UString.class, new UPath(new String[]{"OpenOffice", "PDFConvertible"}))) {
                    openOfficePDFConvertible.add(uo.getText());
                    FileReplicator.addPDFConvertiblePattern(uo.getText());
                }

                // Index
                IndexMaker.DELAY = dict.getInteger(new UPath(new String[]{"Index", "Delay"}), 30000L);

            } catch(Exception x) {
                // Printing the exception is the only record of which setting failed; callers see
                // only false.
                System.err.println(x);
                return false;
            }

            // Reached only when every required key was read and the database cluster started.
            return true;
        }
    }

    /**
     * ","区切りの文字列からSetオブジェクトを生成する。
     * ","で区切られていない場合はその文字列のデータを持つ1要素のSetが生成される。
     * 空の要素は含まれない。
     * @param opt ","区切りの文字列
     * @return Setオブジェクト
     */
    public static Set<String> csv2set(String opt)
    {
        // Splits on commas and drops every piece that TextUtility.textIsValid rejects, so "a,,b,a"
        // gives {a, b}. Null or invalid input gives an empty set.
        Set<String> set = new HashSet<>();
        if (!TextUtility.textIsValid(opt)) return set;
        for (String s: opt.split(",")) {
            if (TextUtility.textIsValid(s)) set.add(s);
        }
        return set;
    }

    /**
     * Same splitting rule as csv2set, but order and duplicates are kept, so "a,,b,a" gives [a, b,
     * a].
     */
    public static List<String> csv2list(String opt)
    {
        // An invalid or null input returns the empty list without splitting.
        List<String> list = new ArrayList<>();
        if (!TextUtility.textIsValid(opt)) return list;
        for (String s: opt.split(",")) {
            if (TextUtility.textIsValid(s)) list.add(s);
        }
        return list;
    }

    /**
     * Joins elements with commas in the collection's iteration order, which for a HashSet is
     * unspecified. An empty collection gives "". No escaping is applied, so an element that
     * contains a comma splits in two when read back with csv2list.
     */
    public static String collection2csv(Collection<String> set)
    {
        StringBuilder sb = new StringBuilder();
        for (String s: set) {
            if (sb.length() > 0) sb.append(",");
            sb.append(s);
        }
        return sb.toString();
    }

    // ==== Acceptable Servers / Machines

    /** データベース接続の成否確認 */
    public static boolean checkRDBAvailable()
    {
        // Uses a row count on the control table as a probe; the count itself is ignored. Any
        // SQLException is printed and reported as false.
        try {T73.t73rdb_cluster.count(new PgRDB.Table(T73.rdbType73Control));}
        catch (SQLException ex) {T73RDB.printSQLError(System.err, "T73.checkRDBAvailable()", ex); return false;}
        return true;
    }

    /** リモートのマシンサーバーのリストを取得する。
     *  */
    public static List<String> getRemoteMachineServers(URL url, String name) throws UTLFException, IOException
    {
        // Pure delegation to UTLFFactory; the URL and name are passed through unchanged.
        return UTLFFactory.getRemoteMachineServers(url, name);
    }

    /** リモートのマシングリッドの記述を取得する。
     *  */
    public static UDict getRemoteMachineGrid(URL url, String name) throws UTLFException, IOException
    {
        // Pure delegation to UTLFFactory; the returned dictionary describes the grid and can be
        // given to createT73Grid.
        return UTLFFactory.getRemoteMachineGrid(url, name);
    }

    /** RMI接続されているグリッドでT73のプロセスを分散処理している     */
    static boolean useT73Grid() {return t73grid != null;}

    /** 使用するグリッドを設定する。
     * 設定済みのグリッドは切断される。
     * @param grid 設定するグリッド、null可。
     */
    public static void setT73Grid(T73Grid grid)
    {
	// An existing grid is always disconnected first, even when the same grid object is being set
	// again.
	if (t73grid != null) disconnectT73Grid();
	// A null or empty grid clears the grid in t73grid, UTLFFactory and Media together, leaving the
	// process without distributed processing.
	if (grid == null || grid.isEmpty()) {
	    t73grid = null;
    	UTLFFactory.setUTLFGrid(null);
		Media.setMediaGrid(null);
	    return;
	}
	// The same grid is registered in all three places, so UTLF and Media operations use the grid
	// that T73 tasks use.
	t73grid = grid;
	UTLFFactory.setUTLFGrid(grid);
	Media.setMediaGrid(grid);
    }

    /** RMI接続されているグリッドを切り、分散処理をやめる。 */
    public static void disconnectT73Grid()
    {
        // Does nothing when no grid is set.
        if (t73grid == null) return;
        try {
       		// The UTLFFactory and Media references are cleared before disconnecting. If disconnect
       		// throws, the error is printed and t73grid keeps its value.
       		UTLFFactory.setUTLFGrid(null);
       		Media.setMediaGrid(null);
            t73grid.disconnect();
            t73grid = null;
        } catch (RemoteException | NotBoundException ex) {System.err.println(ex);}
    }

    /** T73用のグリッドを生成する。
     * @param dict グリッドの設定の辞書
     * @param config マシンに渡すコンフィグレーション
     */
    public static T73Grid createT73Grid(UDict dict, UDict config) throws RemoteException, UTLFException, IOException, NotBoundException, MalformedURLException
    {
    	// One SSL flag from the top-level dictionary applies to every server listed under Servers.
    	boolean ssl = dict.getBoolean("SSL", false);
        T73Grid grid = new T73Grid(true);
        for(UDict sDict: dict.getObjectList(UDict.class, new UPath("Servers"))) {
            final String server = sDict.getText("Name", null);
            // Server entries without a Name are skipped.
            if(server == null) continue;
            // Weight defaults to 1.0 and Bias to 0.0. Every machine receives an Initializer built
            // from the same config dictionary.
            grid.connectMachine(server, ssl, T73Machine.class.getName(), sDict.getReal("Weight", 1.0), sDict.getReal("Bias", 0.0), new T73MachineImpl.Initializer(config));
        }
        // The grid is returned only after waitForReady has returned, and shuffle is called on it
        // just before.
        grid.waitForReady();
        grid.shuffle();
        return grid;
    }

    /**
     * MachineGridにMediaOpsを送って、その結果を待つ。
     */
    static MediaOp.Variable executeGridOps(MediaOps task) throws RMGridException
    {
    	// A new GridExecutor is built over the current t73grid for each call, so a grid changed by
    	// setT73Grid takes effect on the next operation.
    	return new GridExecutor<T73Machine>(t73grid, null).executeGridOps(task);
    }

    /**
     * Serializable task that runs T73User.getUserGroup for the UID on the machine that executes
     * it.
     */
    public static class GetUserInfo implements RMTask<T73User>, Serializable {
    	public GetUserInfo(T73User.UID u) {uid = u;}
    	T73User.UID uid;
        public T73User execute(PrintWriter err) {return T73User.getUserGroup(uid);}
    }

    /** グリッド上のマシンからユーザー情報を取得する。
     * @param uid ユーザーID
     * @return {@link T73User}、取得できないときはnull
     */
    public static T73User getUserInfo(String uid)
    {
        // Returns null when no grid is set, when the grid returns no result, or on
        // RemoteException, so callers cannot tell these cases apart.
        if (t73grid == null) return null;
        try {
            RMResult<T73User> result = t73grid.executeTask(new GetUserInfo(new T73User.UID(uid)));
            if (result == null) return null;
            return result.getValue();
        } catch (RemoteException e) {return null;}
    }

    /**
     * Serializable task that makes the receiving machine rebuild its manager; it returns TRUE
     * whatever createMachineManager reports.
     */
    public static class MachineManagerUpdater implements RMTask<Boolean>, Serializable {
        public Boolean execute(PrintWriter err) {T73.createMachineManager(); return Boolean.TRUE;}
    }

    /**
     * Returns at once; the broadcast to every machine runs on a new thread, and a RemoteException
     * is ignored.
     */
    public static void updateMachineManager()
    {
        if (t73grid == null) return;
        new Thread() {
                public void run() {
                    try {t73grid.executeTaskAll(new MachineManagerUpdater());}
                    catch (RemoteException e) {}
                }
            }.start();
    }

    /**
     * Base for serializable realm tasks: only the realm ID travels, and the realm is looked up in
     * the executing process's t73manager.
     */
    public static abstract class MachineRealmExecutor implements RMTask<Boolean>, Serializable {
        String realmId;
        public MachineRealmExecutor(String id) {realmId = id;}
        public Boolean execute(PrintWriter err) {
            // The realm is resolved by ID from t73manager in the process running the task, and
            // subclasses report their result through executeRealm.
            boolean st = executeRealm(T73.t73manager.getRealmByID(realmId));
            return new Boolean(st);
        }
        public abstract boolean executeRealm(T73Realm realm);  // must implement
    }
    
    // ===== VARIANT

    private static String unicodeVariant_URL = System.getProperty("jp.ac.ixteria.db.t73.variant", "http://cms.example/dist/Unicode/variant.utlf");

    /**
     * 異体字から標準の字体への変換表
     */
    private static Map<Integer, Integer> variantMap = null;
    /**
     * Guards one-time loading of variantMap; stays false after a failed load, so the next call
     * tries again.
     */
    private static boolean variantInitialized = false;
    private static ReentrantLock variantInitializeLocker = new ReentrantLock();

    /**
     * Converts "U+" hexadecimal notation to a code point, so "U+4E00" gives 19968. Missing prefix,
     * invalid text or bad hex gives 0, which callers treat as an entry to skip.
     */
    private static int UCodeToInt(String code) {
        if (!TextUtility.textIsValid(code)) return 0;
        if (!code.startsWith("U+")) return 0;
        try {return Integer.parseInt(code.substring(2), 16);}
        catch (NumberFormatException ex) {System.err.println(ex); return 0;}
    }

    /**
     * Uses a double check around the lock: a fast path without locking, then a repeat check inside
     * the lock, so only one thread builds the map.
     */
    public static boolean initializeTextVariant()
    {
        if (variantInitialized) return true;
        variantInitializeLocker.lock();
        try {
            if (variantInitialized) return true;
            // Each attempt starts from a fresh map, so entries from a failed earlier attempt are
            // discarded.
            variantMap = new HashMap<>();
            try {
                UTLF u = new UTLF(new URL(unicodeVariant_URL));
                for (UDict dict: u.getObjectList(UDict.class)) {
                    // Each dictionary gives one standard Code and a Variant list; a Code that
                    // converts to 0 skips the whole entry.
                    Integer code = new Integer(UCodeToInt(dict.getText("Code", "")));
                    if (code == 0) continue;
                    for (UString uov: dict.getNodeObjectList(UString.class, new UPath("Variant"))) {
                        int variant = UCodeToInt(uov.asString().getText());
                        if (variant == 0) continue;
                        // Maps variant to standard code. If two entries list the same variant, the
                        // later one wins.
                        variantMap.put(new Integer(variant), code);
                    }
                }
                // Set only after the whole table loaded; a UTLFException or IOException is printed
                // and leaves the flag false.
                variantInitialized = true;
            } catch (UTLFException | IOException ex) {System.err.println(ex);}
        } finally {variantInitializeLocker.unlock();}
        return variantInitialized;
    }

    /** 入力された文字列の異体字を変換表の字体に置き換え、結合用濁点・半濁点を除去する。
     * 変換表は実行時にURLから読み込まれる。
     * @param src 変換する文字列
     * @return 変換後の文字列。変換表が読み込めないときや入力が空のときは空文字列。
     */
    private static CharSequence textToVariant(final CharSequence src)
    {
        // An unloadable table yields "" rather than the unchanged input.
        if (!initializeTextVariant()) return "";
        if (!TextUtility.textIsValid(src)) return "";
        IntStream srcCps = src.codePoints();
        // Inputs of 1024 or more chars are processed in parallel; collect keeps encounter order,
        // so the output order matches the input either way.
        if (src.length() >= 1024) srcCps = srcCps.parallel();
        return srcCps
            .map(new IntUnaryOperator() {
                    public int applyAsInt(int code) {
                        Integer variant;
                        // Code points with no table entry pass through unchanged.
                        return (variant = variantMap.get(new Integer(code))) != null ? variant : code;
                    }
                })
            .filter(new IntPredicate() {
                    public boolean test(int code) {
                        switch (code) {
                        // The combining voiced and semi-voiced sound marks are dropped, not
                        // merged: "か" followed by U+3099 becomes just "か".
                        case 0x3099: case 0x309A: // 結合用濁点・半濁点
                            return false;
                        default: return true;
                        }
                    }
                })
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
    }

    /**
     * Null input returns null and invalid input returns "". Otherwise the text is sent through the
     * grid as a one-step MediaOps, and any failure prints the error and returns "".
     */
    public static String t73TextToVariant(final CharSequence src) {
        if (src == null) return null;
        if (!TextUtility.textIsValid(src)) return "";
        try {            
            MediaOps task = new MediaOps(
                    new MediaOp.Variable(new StringBuffer(src)),
                    new MediaOp[] {new T73TextToVariant()});
            
            // The executed step is T73TextToVariant, so the variant table is loaded in the process
            // that executes the step.
            MediaOp.Variable var = executeGridOps(task);
            // A null or error result is turned into RMGridException so that it takes the same path
            // as an executor failure.
            if (var == null || var.isError())
                throw new RMGridException("textToVariant: conversion failed : " + src);
            return var.getStringBuffer().toString();
        } catch (RMGridException ex) {System.err.println(ex); return "";}
    }
    
    /**
     * Grid step that replaces the variable's buffer with the variant-normalized text.
     */
    private static class T73TextToVariant extends MediaOp implements Serializable {
        public boolean doOperation(MediaOp.Variable var, PrintWriter err)
        {
            var.setStringBuffer(new StringBuffer(T73.textToVariant(var.getStringBuffer())));
            return true;
        }
    }

    /**
     * Sends the check through the grid. Any grid failure, or a null or error result, is printed
     * and reported as false.
     */
    public static boolean fileIsReadableBy(T73File file, T73User user) {
        try {            
            MediaOps task = new MediaOps(
                    new MediaOp.Variable(new StringBuffer()),
                    new MediaOp[] {new FileIsReadableBy(file, user)});
            
            MediaOp.Variable var = executeGridOps(task);
            if (var == null || var.isError())
                throw new RMGridException("fileIsReadableBy: " + file + ", " + user);
            return var.getBoolean();
        } catch (RMGridException ex) {System.err.println(ex); return false;}
    }
    
    /**
     * Grid step that checks readability with the manager of the executing process; the file and
     * user are carried in the step itself.
     */
    private static class FileIsReadableBy extends MediaOp implements Serializable {
    	T73File file;
    	T73User user;
    	FileIsReadableBy(T73File f, T73User u) {file = f; user = u;}
        public boolean doOperation(MediaOp.Variable var, PrintWriter err)
        {
        	boolean readable = false;
        	// Without a registered manager the result is false, so a process that never set
        	// t73manager denies every file.
        	if (t73manager != null) readable = t73manager.isReadableBy(file, user);
            var.setBoolean(readable);
            return true;
        }
    }

    /**
     * Returns the content dictionary of a config context, or null when the workbook cannot be
     * loaded.
     */
    static UDict loadConfigContext(T73Realm realm, T73File wfn, T73File ufn, boolean refresh) throws UTLFException, IOException {
        UTLF u = null;
        // Unless refresh is set, the realm's stored context for ufn is tried first. A refresh, or
        // a missing stored context, falls through to loading the workbook.
        if (!refresh) u = realm.retrieveContextUTLF(ufn);
        if (u == null) {
            u = T73Workbook.load(wfn);
            // A freshly loaded workbook is registered under ufn, so a later non-refresh call can
            // find it without reading the workbook again.
            if (u != null) realm.registerContext(ufn, u.getRDF());
        }
        if (u == null) return null;
        return u.getContentDict();
    }

    /**
     * Current local date-time in LocalDateTime.toString form, without a time zone.
     */
    public static String getTimeString()
    {
        return ChronoUtility.nowAsLocalDateTime().toString();
    }

    /**
     * Collects status and error messages during a run; hasError tells the caller whether any error
     * was added.
     */
    public interface T73StatusListener
    {
        public void addStatus(String message);
        public void addError(String message);
        public boolean hasError();
    }

}
