/*
 * Builds the generated web pages, Apache-style access-control files and marker files for one
 * folder of the T73 tree, for each location (T73IN, T73OUT, T73SHARE). Subclasses supply the
 * directories, documents and page open/close through the abstract methods, and this class composes
 * EdbDoc content into them. makeBody writes each location's page head and listing prefix, calls
 * switch_foot once to move output to ".foot.html", and then writes the listing postfix and a
 * folder-tree frame. makeACL fills the in/out ACL documents and a visible table from accGroup and
 * realm, and sets hasInACLFiles/hasOutACLFiles. Configurer batches folder configuration on a
 * worker pool that every Configurer shares.
 */
package jp.ac.ixteria.db.t73;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

/**
 * T73フォルダ
 */
public abstract class T73Folder {

    /**
     * Cell background colours per location, used by getBGC and for table cells in makeACL and
     * createLocationSwitch.
     */
    static final String BGC_IN     = "#d0ffd0";
    static final String BGC_OUT    = "#ffffff";
    static final String BGC_SHARE  = "#fff8e0";
    /**
     * Whole-page background colours per location, returned by getPageBGC and passed to the page
     * begin calls.
     */
    static final String PAGE_BGC_IN     = "#00ff00";
    static final String PAGE_BGC_OUT    = "#e0e0e0";
    static final String PAGE_BGC_SHARE  = "#ffe080";
    /**
     * Colours for a replication cell in makeACL: do-not-export when export is false, can-export
     * when export is undecided.
     */
    static final String BGC_DONOT_EXPORT = "#808080";
    static final String BGC_CAN_EXPORT   = "#c0c0c0";
    /**
     * Foreground colour for greyed-out (inactive) links and notes, as in the past-snapshot
     * navigation entries and the table-of-contents meta lines.
     */
    static final String FGC_VAR  = "#ff8000";
    static final String FGC_INACTIVE = "#808080";
    /**
     * Width given to a cell that holds a user-list selector built by createACLInfo.
     */
    protected static final String USER_LIST_SELECTOR_WIDTH = "110pt";

    /**
     * 設置処理全体で共有するワーカ
     */
    private static TaskWorkers wholeConfigurer = new TaskWorkers(64);
    /**
     * Passed, with the shared wholeConfigurer pool, as the second constructor argument of every
     * Configurer, so all configuration batches run on that one static pool.
     */
    private static int SimultaneousConfigurers = 32;

    /**
     * 名前
     */
    protected String name;
    /**
     * ページタイトル
     */
    protected String page_title;
    /**
     * ページタイトル2
     */
    protected String page_title2;
    /**
     * 階層数
     */
    protected int depth;
    /**
     * 親フォルダ
     */
    protected T73Folder parent;
    protected String topdir;

    /**
     * 設置処理
     */
    protected class Configurer extends TaskWorkers {
	/**
	 * Both flags are stored only from the constructor arguments.
	 */
	boolean verbose;
	boolean all;

	/**
	 * Each Configurer is a child of the static wholeConfigurer pool rather than a pool of its own.
	 */
	Configurer(boolean v, boolean a) {
	    super(T73Folder.wholeConfigurer, T73Folder.SimultaneousConfigurers);
	    verbose = v;
	    all = a;
	}

	/**
	 * Folders queued by registerTask and drained by doConfigure; doConfigure replaces the list
	 * with a sorted copy and empties it.
	 */
	ArrayList<T73Folder> l_tasks = new ArrayList<T73Folder>();

	/**
	 * Only queues the folder; nothing runs until doConfigure is called.
	 */
	void registerTask(T73Folder task) {
	    l_tasks.add(task);
	}

	/**
	 * Runs every registered folder's executeConfigure with this Configurer as the argument, and
	 * leaves l_tasks empty afterwards.
	 */
	void doConfigure() {
	    int size = l_tasks.size();
	    // Empty queue: nothing to do, and no workers are started.
	    if (size <= 0) return;
	    // A single task runs synchronously in the caller's thread, with no sorting and no workers.
	    if (size == 1) {
		l_tasks.remove(0).executeConfigure(this);
		return;
	    }
	    // 従前の大きさの大きいものから順に処理する
	    TreeSet<T73Folder> s_tasks = new TreeSet<T73Folder>(new Comparator<T73Folder>() {
		    @Override
		    public int compare(T73Folder f1, T73Folder f2) {
			// Largest old_size first, with ties broken by comparing directories; e.g. old sizes
			// 10, 30, 20 run in the order 30, 20, 10. Because a TreeSet is used, two folders that
			// have the same old_size and compare equal by directory are kept only once.
			int v = f2.old_size - f1.old_size;
			if (v != 0) return v;
			return f1.getDir().compareTo(f2.getDir());
		    }
		});
	    // Copies the queue through the sorted set, so l_tasks is rebuilt in largest-first order.
	    s_tasks.addAll(l_tasks);
	    l_tasks = new ArrayList<T73Folder>(s_tasks);
	    setTaskQueueSize(0);
	    T73Folder cpage0 = null;
	    // The largest folder is held back so that it runs on the calling thread, not on a worker.
	    if (! l_tasks.isEmpty()) cpage0 = l_tasks.remove(0);
	    while (! l_tasks.isEmpty()) {
		// Each remaining folder is handed to its own worker, with this Configurer passed to
		// executeConfigure.
		startWorker(l_tasks.remove(0)::executeConfigure, this);
	    }
	    // 先頭のものはこのスレッドで処理する
	    if (cpage0 != null) cpage0.executeConfigure(this);
	    // Called after the held-back folder has finished in this thread.
	    waitForWorkers();
	}
    }

    /**
     * フォルダの設置
     */
    abstract void executeConfigure(Configurer configurer);
    
    /**
     * Maps a location to its page background; any other enum value gets "white".
     */
    static public String getPageBGC(T73.T73Location loc) {
	String bgc = "white";
	switch (loc) {
	case T73IN:
	bgc = PAGE_BGC_IN;
	break;
	case T73OUT:
	bgc = PAGE_BGC_OUT;
	break;
	case T73SHARE:
	bgc = PAGE_BGC_SHARE;
	break;
	default:
	bgc = "white";
	break;
	}
	return bgc;
    }
    
    /**
     * Same mapping as getPageBGC, but for cell backgrounds; other values also get "white".
     */
    static public String getBGC(T73.T73Location loc) {
	String bgc = "white";
	switch (loc) {
	case T73IN:
	bgc = BGC_IN;
	break;
	case T73OUT:
	bgc = BGC_OUT;
	break;
	case T73SHARE:
	bgc = BGC_SHARE;
	break;
	default:
	bgc = "white";
	break;
	}
	return bgc;
    }

    /**
     * Set to true by makeACL when a listed file needs its own in-side or out-side <Files> block
     * because its access group differs from the folder's.
     */
    protected boolean hasInACLFiles = false;
    protected boolean hasOutACLFiles = false;

    /**
     * フォルダの名前
     */
    String getName() {
	// switch_foot overwrites name with ".foot.html", so after makeBody this returns the footer
	// page name.
	return name;
    }
    /**
     * タイトルの取得
     * @return タイトル
     */
    String getTitle() {
	return page_title;
    }
    /**
     * タイトルの取得
     * @return タイトル2
     */
    String getTitle2() {
	return page_title2;
    }

    /**
     * 配下の種類に従ったフォルダの取得
     * @param loc 配下の種類
     * @return フォルダ 
     */
    abstract T73File getDir(T73.T73Location loc);

    /**
     * フォルダの取得
     * @return フォルダ
     */
    abstract T73File getDir();

    /**
     * 配下の種類に従った文書の取得
     * @param loc 配下の種類
     * @return 文書 
     */
    abstract EdbDoc  getDoc(T73.T73Location loc);

    /**
     * 配下の種類に従った T73 文書の取得
     * @param loc 配下の種類
     * @return 文書 
     */
    abstract T73Doc getT73Doc(T73.T73Location loc);

    /**
     * 設置・更新状態
     */
    protected boolean doConfigure = false;
    /**
     * スイーパ
     */
    protected boolean hasSweeper = false;
    protected boolean hasSweeped = false;
    protected boolean doSweep = false;
    protected boolean inPackageFolder = false;
    /**
     * リスト作成
     */
    protected boolean hasListing = false;
    /**
     * hasListed is set by checkSpecialFiles when the list-result workbook already exists.
     */
    protected boolean hasListed = false;
    protected boolean doListing = false;
    /**
     * アクセス権限グループ
     */
    protected T73AccessGroup accGroup = new T73AccessGroup(null, null, null, null);
    /**
     * Realm
     */
    protected T73Realm realm;
    
    /**
     * 文書のクラス
     */
    protected class T73Doc extends T73Page {
	
	/**
	 * 文書
	 */
	T73Doc(String type, String name, T73.T73Location loc) {
	    // The page is created inside the outer folder's directory for the given location, so one
	    // folder can hold pages for several locations.
	    super(type, name, T73Folder.this.getDir(loc));
	}
    }

    /**
     * 従前のサブフォルダ情報
     */
    protected Map<T73File, T73FolderInfo.Usage> m_old_subfolderInfos = new HashMap<T73File, T73FolderInfo.Usage>();

    /**
     * 従前の大きさ（設置処理の順序付けに用いる）
     */
    protected int old_size = 0;

    /**
     * フォルダ情報のストア
     */
    protected void storeOldSubFolders(T73FolderInfo.Usage... fis) {
	// Records every sub-folder usage of each non-null argument, keyed by folder; a later entry
	// with the same folder replaces an earlier one.
	for (T73FolderInfo.Usage fi : fis) {
	    if (fi == null) continue;
	    // Iterates over an array copy of subFolders rather than the collection itself.
	    for (T73FolderInfo.Usage u : fi.subFolders.toArray(new T73FolderInfo.Usage[0])) {
		m_old_subfolderInfos.put(u.folder, u);
	    }
	}
    }

    /**
     * 不要なフォルダ情報の削除
     */
    protected void deleteOldSubFolderInfo() {
	// Folders that are no longer directories have their info removed from the realm; the whole map
	// is cleared afterwards, so each store/delete pair starts fresh.
	for (T73File f : m_old_subfolderInfos.keySet().toArray(new T73File[0])) {
	    if (f.isDirectory()) continue;
	    realm.removeFolderInfo(f, true);
	}
	m_old_subfolderInfos.clear();
    }

    // リンク
    /**
     * エンコードされたリンク
     */
    protected static String makeEncodedLink(String path) {
	// Delegates to T73File's static URL encoding of a relative path.
	return T73File.urlEncoded(path);
    }
    protected static String makeEncodedLink(T73File folder) {
	// A null folder yields an empty link instead of failing.
	if (folder == null) return "";
	return folder.urlEncoded();
    }

    /**
     * 配下の種類に対応したフォルダが存在するか
     * @param loc 配下の種類
     * @return 存在する（作成済み）なら真
     */
    protected boolean isExists(T73.T73Location loc) {
	// True only when this folder's directory for that location already exists on disk.
	return getDir(loc).exists();
    }

    /**
     * フォルダ（アーカイブ）からのファイル削除
     * @param dir フォルダ
     * @param files ファイル名
     */
    protected static void deleteFiles(T73File dir, String... files) {
	// Deletes the named files from dir while keeping dir's modification time.
	ArrayList<T73File> list = new ArrayList<T73File>();
	// ファイルの選別 & 移動キューのキャンセル
	for (String fn : files) {
	    T73File aFile = dir.concatenate(fn);
	    if (aFile.exists()) list.add(aFile);
	    // The pending delayed move is cancelled for every name, whether or not the file exists
	    // yet.
	    T73.t73manager.delayMover.cancelTask(aFile);
	}
	// When no named file exists, the archive lock is never taken.
	if (list.isEmpty()) return;
	
	// Deletions happen under the archive lock; the finally block releases it even if a delete
	// throws.
	T73File.lockArchive(true);
	try {
	    // The time is captured before any delete and restored only if at least one delete
	    // succeeded, so removing these generated files does not look like a change to the folder.
	    long lm = dir.lastModified();
	    boolean deleted = false;
	    for (T73File aFile : list) {
		if (aFile.delete()) deleted = true;
	    }
	    // フォルダの更新時刻は変えない
	    if (deleted) dir.setLastModified(lm);
	} finally {
	    T73File.unlockArchive(true);
	}
    }

    /**
     * ページの作成／消滅管理　... for debug
     */
    static AtomicInteger number_of_page_open  = new AtomicInteger();
    /**
     * Open/close counters printed by page_stat.
     */
    static AtomicInteger number_of_page_close = new AtomicInteger();
    
    /**
     * アクセス権限設定の読み出し／書き込みの区切り
     */
    private static final String AP_READER_BEGIN = "<Limit GET PROPFIND OPTIONS>\n";
    /**
     * Apache access blocks: Limit covers the read methods GET, PROPFIND and OPTIONS, and
     * LimitExcept covers every other method, so the writer block governs uploads, deletes and
     * other changes.
     */
    private static final String AP_READER_END   = "</Limit>\n"; 
    private static final String AP_WRITER_BEGIN = "<LimitExcept GET PROPFIND OPTIONS>\n";
    private static final String AP_WRITER_END   = "</LimitExcept>\n";

    /**
     * Link targets for the two-item menu from createMenu, and the file name of the catalog index
     * page written by makeCatalogIndexPage.
     */
    private static final String Page_ContentsIndex = "./";
    private static final String Page_CatalogIndex  = ".catalog.html";
    
    /**
     * Prints the two page counters, one line each, to the given stream.
     */
    static void page_stat(PrintStream out) {
	out.println("number-of-page-open = " + number_of_page_open.get());
	out.println("number-of-page-close = " + number_of_page_close.get());
    }

    /**
     * フォルダに置かれた特殊文書の調査
     */
    protected void checkSpecialFiles(T73.T73Location loc) {
	// Refreshes the four marker-file flags from what exists in this location's directory; later
	// calls to markSweeped and makeFileList depend on these values.
	hasSweeper = getDir(loc).concatenate("@T73掃除機").exists();
	hasSweeped = getDir(loc).concatenate("@T73掃除機-(済)").exists();
	hasListing = getDir(loc).concatenate("@T73リスト作成").exists();
	hasListed  = getDir(loc).concatenate("@T73リスト作成-結果.xls").exists();
    }

    /**
     * フォルダに置かれた特殊文書の生成
     */
    protected void markSweeped(T73.T73Location loc) {
	// Keeps the "done" marker consistent with the sweeper marker: it is created when hasSweeper is
	// true and deleted otherwise.
	T73File myDir = getDir(loc);
	if (hasSweeper) {
	    // 空の状態で作成しておくだけでよい
	    T73File sweeped = myDir.concatenate("@T73掃除機-(済)");
	    // An existing marker is left as is; the marker is written only once.
	    if (! sweeped.exists()) {
		T73Doc sDoc = new T73Doc("PLAIN", "@T73掃除機-(済)", loc);
		sDoc.open();
		// Opening and closing with nothing written produces the empty marker file.
		sDoc.closeAndCheckBody(5000L);
	    }
	} else {
	    // 削除
	    deleteFiles(myDir, "@T73掃除機-(済)");
	}
    }
    
    /**
     * ファイルリストの作成
     */
    protected void makeFileList(T73.T73Location loc, java.util.List<T73FileLister.FileInfo> list) {
	// Starts a file listing only when the "@T73リスト作成" marker exists and no result workbook is
	// present; an existing result is not regenerated here.
	T73File myDir = getDir(loc);
	
	if (hasListing) {
	    // リスト作成の起動
	    T73File listed = myDir.concatenate("@T73リスト作成-結果.xls");
	    if (! listed.exists()) {
		// The lister runs on the realm's workers from the realm's web home for this location, and
		// writes into the result file.
		realm.startWorker((new T73FileLister(realm.getWebHome(loc), listed, list))::createFileList, realm);
	    }
	} else {
	    // Without the request marker, any previous result is removed.
	    deleteFiles(myDir, "@T73リスト作成-結果.xls");
	}
    }

    /**
     * ページの作成
     */
    abstract boolean openPage();

    /**
     * ページの終端の切り替え
     * @return 成功＝真
     */
    protected boolean switch_foot() {
	// Closes the current page, renames this folder's page to ".foot.html" and reopens it, so all
	// later output goes to the footer page. Because name stays changed, this is meant to run once
	// per page build, as makeBody does.
	closePage();
	name = ".foot.html";
	if (! openPage()) return false;
	return true;
    }

    /**
     * ページの作成の終了
     */
    abstract boolean closePage();

    /**
     * 階層リンクの作成
     * @param parent 親フォルダ
     * @param rpath 相対パス
     * @param loc 配下の種類
     */
    protected EdbDoc.Content createHierarchyLink(T73Folder parent, String rpath, T73.T73Location loc) {
	// Recursion stops at the root. Example: for a folder whose parent P sits under root R, the
	// call with (P, "../") recurses to (R, "../../") and then to (null, …), which gives a blank.
	// It then yields "ホーム" linked to "../../", then P's directory name linked to "../", each
	// followed by a line break and "》".
	if (parent == null) return EdbDoc.Text.Blank;    // reach at root
	
	return new EdbDoc.Container(new EdbDoc.Content[0]).add(new EdbDoc.Content[] {
		createHierarchyLink(parent.parent, rpath + "../", loc),
		new EdbDoc.Text((parent.parent == null) ? "ホーム" : parent.getDir(loc).getName()).linkTo(rpath, new EdbDoc.AttributeSpi[0]),
		HTML.RawText.NewLine,
		new EdbDoc.Text("》")
	    });
    }

    /**
     * ページの作成首部
     */
    protected void begin(T73.T73Location loc) {
	// Title rule: for depth ≤ 2 the page title is used; deeper folders show the realm name in 〔〕
	// followed by the directory name.
	T73Doc t73doc;
	t73doc = getT73Doc(loc);
	// title
	t73doc.begin((depth <= 2) ? getTitle() : "〔" + realm.getName() + "〕" + getDir(loc).getName(), getPageBGC(loc));
    }

    /**
     * ＤＡＶインデックスの作成
     */
    protected void makeDAVIndexPage(T73.T73Location loc) {
	// Writes "@WebBrowse.url", an Internet-shortcut file whose URL is the server URL for this
	// location plus the encoded directory path and a trailing "/". Lines end in CRLF, as that
	// format uses; nothing is written if the directory does not exist.
	if (! isExists(loc)) return;
	T73Doc davDoc = new T73Doc("HTML", "@WebBrowse.url", loc);
	if (davDoc != null) {
	    davDoc.open();

	    EdbDoc doc = davDoc.getDoc();
	    if (doc != null) {
		doc.puts("[InternetShortcut]\r\n");
		doc.puts("URL=" + T73.getServerURL(loc, false));
		doc.puts(makeEncodedLink(getDir(loc)) + "/");
		doc.puts("\r\n");
	    }
	    davDoc.closeAndCheckBody(5000L);
	}
    }

    /**
     * ページの作成末部
     */
    protected void end(T73.T73Location loc) {
	// Writes the footer and ends the page; a location with no document is skipped.
	T73Doc t73doc = getT73Doc(loc);
	if (t73doc == null) return;
	t73doc.footer(false);
	t73doc.end();
    }

    /**
     * 配下の特殊文書の説明の設置
     * @param doc 文書
     * @param desc 説明文
     * @param url URL
     * @param file ファイル名
     */
    private void makeSpecialDescription(EdbDoc doc, String desc, String url, String file) {
	// Writes two AddDescription lines. The first gives a blank description to names equal to the
	// file name plus one more character (the "?" wildcard). The second gives the exact file name
	// its bracketed description.
	doc.puts("AddDescription" + '\t' + "' '" + '\t' + "'" + file.replaceAll("'", "\\'") + "?'" + "\n");
	doc.puts("AddDescription" + '\t');
	doc.print(new EdbDoc.Content[]{
		new EdbDoc.RawText("'【"),
		new EdbDoc.Text(desc)
	    });
	// The detail link is added only when a URL is given.
	if (TextUtility.textIsValid(url)) {
	    doc.puts("(→<a href=\"" + url + "\" target=\"_blank\">詳細</a>)");
	}
	doc.puts("】'" + '\t' + "'" + file.replaceAll("'", "\\'") + "'");
	doc.puts("\n");
    }

    /**
     * 配下のデフォルトの説明の作成
     * @param loc 配下の種別
     * @param doc 説明を記した文書
     */
    protected void makeDescription(T73.T73Location loc, EdbDoc doc) {
	// 1. デフォルト
	doc.puts("AddDescription" + '\t' + "' '" + '\t' + "'?@'" + "\n");
	// 2. 特殊文書の説明
	String docurl = T73.getDocumentURL();
	makeSpecialDescription(doc, "アクセス制限設定結果", docurl + "access.html", "@T73アクセス-結果.xls");
	makeSpecialDescription(doc, "アクセス制限設定ファイル", docurl + "access.html", "@T73アクセス.xls");
	makeSpecialDescription(doc, "アクション設定結果", docurl + "action.html", "@T73アクション-結果.xls");
	makeSpecialDescription(doc, "アクション設定ファイル", docurl + "action.html", "@T73アクション.xls");
	makeSpecialDescription(doc, "グループ設定結果", docurl + "group.html", "@group-結果.xls");
	makeSpecialDescription(doc, "グループ設定ファイル", docurl + "group.html", "@group.xls");
	makeSpecialDescription(doc, "目録登録結果", docurl + "catalog.html", "@T73目録-結果.xls");
	makeSpecialDescription(doc, "目録登録ファイル", docurl + "catalog.html", "@T73目録.xls");
	// In the shared location the replication files are still described, but the text marks them as
	// having no effect there.
	if (loc == T73.T73SHARE) {
	    makeSpecialDescription(doc, "複製設定結果(教職協働フォルダでは無効)", docurl + "replication.html", "@T73複製設定-結果.xls");
	    makeSpecialDescription(doc, "複製設定ファイル(教職協働フォルダでは無効)", docurl + "replication.html", "@T73複製設定.xls");
	} else {
	    makeSpecialDescription(doc, "複製設定結果", docurl + "replication.html", "@T73複製設定-結果.xls");
	    makeSpecialDescription(doc, "複製設定ファイル", docurl + "replication.html", "@T73複製設定.xls");
	}
	makeSpecialDescription(doc, "掃除済通知ファイル", docurl + "sweeper.html", "@T73掃除機-(済)");
	makeSpecialDescription(doc, "掃除指示用ファイル", docurl + "sweeper.html", "@T73掃除機");

	makeSpecialDescription(doc, "リスト作成結果", docurl + "filelister.html", "@T73リスト作成-結果.xls");
	makeSpecialDescription(doc, "リスト作成指示用ファイル", docurl + "filelister.html", "@T73リスト作成");
	
	makeSpecialDescription(doc, "インターネットショートカット", docurl + "shortcut.html", "@WebBrowse.url");
	// 3. 共通のもの
	doc.puts("AddDescription" + '\t' + "' '" + '\t' + "'*'" + "\n");
    }

    /**
     * ACLインフォ
     */
    static class ACLInfo {
	/**
	 * One cell of the access table: html is the visible cell, l_acc holds the Require lines for
	 * the ACL file, and changed tells makeACL whether the ACL differs from what it would inherit.
	 */
	EdbDoc.Container html;
	ArrayList<String> l_acc = new ArrayList<String>();
	boolean changed;
	
	/**
	 * A null doc makes this a no-op, which is how makeACL suppresses blocks for files without
	 * their own settings. Example with indents=1: "\t<LimitExcept …>", then "\t\tRequire group X"
	 * for each entry, then "\t</LimitExcept>".
	 */
	void putAcc(EdbDoc doc, int indents, String begin, String end) {
	    if (doc == null) return;
	    for (int i = 0; i < indents; ++i) doc.puts("\t");
	    doc.puts(begin);
	    for (String s : l_acc) {
		for (int i = 0; i < indents; ++i) doc.puts("\t");
		doc.puts("\t"); doc.puts(s); doc.puts("\n");
	    }
	    for (int i = 0; i < indents; ++i) doc.puts("\t");
	    doc.puts(end);
	}
    }

    /**
     * ACLインフォの作成
     */
    private ACLInfo createACLInfo(boolean  folder,
				  Collection<String> mightyGroup,
				  T73Group  myGr, T73Group wcGr, T73Group prevGr, String bgc) {
	// Builds one ACL cell. With no group of its own, the cell shows "全教職員" (or "same as folder"
	// for a file whose folder has no group either) and allows any valid user. With a group, the
	// mighty groups come first, then every known user in the group. The display is "same as
	// folder", "〃" (same as the previous row) or a user selector. folder=true always leads to the
	// full listing.
	ACLInfo aclInfo = new ACLInfo();
	aclInfo.changed = false;
	aclInfo.html = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).bgc(bgc);

	// changed is true whenever a folder has no group or the parent folder group exists, so the
	// valid-user rule is written out.
	if (myGr == null)  {
	    if ((wcGr != null) || folder) {
		aclInfo.html.addText("全教職員");
		aclInfo.changed = true;
	    } else {
		aclInfo.html.addText("(このフォルダと同じ)");
	    }
	    aclInfo.l_acc.add("Require valid-user");
	} else {
	    // For a file whose group is equivalent to the folder's, the Require lines are still
	    // produced but changed stays false.
	    if ((!folder) && myGr.equivalentTo(wcGr)) {   // 実質的に同じ
		aclInfo.html.addText("(このフォルダと同じ)");
		for (String gn : mightyGroup) {
		    aclInfo.l_acc.add("Require group " + gn);
		}
		for (T73User.UID uid : T73User.hm_users.keySet()) {
		    if (myGr.contains(uid)) {
			aclInfo.l_acc.add("Require group " + uid);
		    }
		}
	    } else if ((! folder) && (prevGr != null) && myGr.equivalentTo(prevGr)) {
		aclInfo.html.addText("〃");
		for (String gn : mightyGroup) {
		    aclInfo.l_acc.add("Require group " + gn);
		}
		for (T73User.UID uid : T73User.hm_users.keySet()) {
		    if (myGr.contains(uid)) {
			aclInfo.l_acc.add("Require group " + uid);
		    }
		}
		aclInfo.changed = true;
	    } else {
		// 名簿から作る
		for (String gn : mightyGroup) {
		    aclInfo.l_acc.add("Require group " + gn);
		}
		ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content>();
		for (T73User.UID uid : T73User.hm_users.keySet()) {
		    T73User cu = T73User.get(uid);
		    if (myGr.contains(uid)) {
			aclInfo.l_acc.add("Require group " + uid);
			list.add(new EdbDoc.Text(cu.getLifeName() + " (" + cu.uid.toString() + ")").enclosedBy("option", new EdbDoc.AttributeSpi[0]));
		    }
		}
		// A group with no known members is shown as "なし", while its Require lines still hold the
		// mighty groups.
		if (list.size() == 0) {
		    aclInfo.html.addText("なし");
		} else {
		    aclInfo.html.add(new EdbDoc.AttributeSpi[]{HTML.Style.v_width(USER_LIST_SELECTOR_WIDTH)});
		    // The first option is a pre-selected summary line with the member count; the members
		    // follow it as options.
		    HTML.Tag select = new HTML.Tag("select", new EdbDoc.AttributeSpi[]{HTML.Style.v_width("90%")})
			.add(new EdbDoc.Content[]{new EdbDoc.Text("ユーザリスト (" + list.size() + "名)").enclosedBy("option", new EdbDoc.AttributeSpi[] {HTML.Attr.Selected})});
		    select.add(list);
		    aclInfo.html.add(new EdbDoc.Content[]{select.enclosedBy(EdbDoc.CT.Block, new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap})});
		}
		aclInfo.changed = true;
	    }
	}
	return aclInfo;
    }

    /**
     * 複製情報の作成
     */
    protected EdbDoc.Content createDuplicationInfo(String bgc, String comment) {
	// A centred, non-wrapping cell that holds the replication comment in the given background
	// colour.
	return new EdbDoc.Text(comment).enclosedBy(EdbDoc.CT.Cell, new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center, EdbDoc.Attribute.NoWrap }).bgc(bgc);
    }

    /**
     * ワイルドカード文字をエスケープした文字列の作成
     */
    protected String makeNonWildCardName(String fn){
	// Backslash-escapes "?", "*" and the double quote so the name is matched literally inside
	// <Files "…">; e.g. a?b*"c becomes a\?b\*\"c.
	return fn.replaceAll("[?]", "\\\\?").replaceAll("[*]", "\\\\*").replaceAll("[\"]", "\\\\\"");
    }

    /**
     * アクセス権限設定ファイルの作成
     */
    protected void makeACL(T73.T73Location loc, boolean in_changed, boolean out_changed, String aclname_i, String aclname_o) {
	// Writes the in-side (aclname_i) and out-side (aclname_o) access files for this location and
	// prints a visible access table into the page. The file is kept only when the
	// in_changed/out_changed flags say an individual setting exists.
	if (! isExists(loc)) return;

	EdbDoc doc = getDoc(loc);
	if (doc == null) return;

	T73File myDir = getDir(loc);
	
	// スイーパの対象では設定ファイルを置かない
	if (((loc == T73.T73IN) || (loc == T73.T73SHARE)) && doSweep) {
	    deleteFiles(myDir, ".iacc", ".htiacc", ".oacc", ".htoacc");
	    return;
	}
	// With neither ACL name given, earlier files are removed and the page only states that the
	// upper folder's restrictions apply.
	if (! TextUtility.textIsValid(aclname_i) && ! TextUtility.textIsValid(aclname_o)) {
	    // 個別設定なし
	    deleteFiles(myDir, ".iacc", ".htiacc", ".oacc", ".htoacc");
	    EdbDoc.createListing(EdbDoc.ListingType.Definition, new EdbDoc.AttributeSpi[0])
		.add(new EdbDoc.Content[] {
			EdbDoc.createDefinitionTerm(new EdbDoc.AttributeSpi[] {EdbDoc.TextSize.p80, new HTML.Style("font-weight", "bolder")})
			.add(new EdbDoc.Content[] {
				new EdbDoc.Text("◎ このフォルダのアクセス制限は "),
				new EdbDoc.Text("上位フォルダ").linkTo("../", new EdbDoc.AttributeSpi[0]),
				new EdbDoc.Text(" と同じです．")
			    })
		    })
		.enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.Class_infoBox })
		.print(doc);
	    return;
	}

	// 個別設定あり
	T73Doc aclDoc_i = new T73Doc("PLAIN", aclname_i, loc);
	// In T73IN the out-side document is given a null name; it is still filled in below but always
	// disposed at the end.
	T73Doc aclDoc_o = new T73Doc("PLAIN", (loc == T73.T73IN) ? null : aclname_o, loc);
	if ((aclDoc_i == null) || (aclDoc_o == null)) return;

	aclDoc_i.open();
	aclDoc_o.open();

	EdbDoc iacc = aclDoc_i.getDoc();
	EdbDoc oacc = aclDoc_o.getDoc();

	// 目視用リスト作成
	T73Page.createCSS("#container .contents table.accessinfo thead tr th,",
			  "#container .contents table.accessinfo thead tr td,",
			  "#container .contents table.accessinfo tbody tr th,",
			  "#container .contents table.accessinfo tbody tr td { border-width:1px; border-style:solid; }").print(doc);
	HTML.RawText.NewLine.print(doc);

	// The section starts expanded only for T73IN; the id ties the expander button to the div.
	String id = "access_information";
	EdbDoc.createHeading(2, "アクセス制限に関する情報", new EdbDoc.AttributeSpi[0])
	    .add(new EdbDoc.Content[] {T73Page.createExpanderButton(id, "block", loc == T73.T73IN)})
	    .print(doc);

	EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,
						    new EdbDoc.AttributeSpi[]{HTML.Attr.Class_contents,
									      HTML.Attr.v_id(id),
									      ((loc == T73.T73IN) ? HTML.Style.Display_block : HTML.Style.Display_none)});
	    
	// Header columns depend on location: IN shows write, read, replication and outside-read; SHARE
	// shows write and outside-read; OUT shows outside-read only.
	EdbDoc.Container tr = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
	tr.add(new EdbDoc.Content[] { EdbDoc.createCell("ファイル / フォルダ", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header }) });
	if (loc == T73.T73IN) {
	    tr.add(new EdbDoc.Content[] { EdbDoc.createCell("書込可@事務系LAN", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header }) });
	    tr.add(new EdbDoc.Content[] { EdbDoc.createCell("閲覧可@事務系LAN", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header }) });
	    tr.add(new EdbDoc.Content[] { EdbDoc.createCell("登録用 → 閲覧用", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header }) });
	} else if (loc == T73.T73SHARE) {
	    tr.add(new EdbDoc.Content[] { EdbDoc.createCell("書込可@教育研究LAN", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header }) });
	}
	tr.add(new EdbDoc.Content[] { EdbDoc.createCell("閲覧可@教育研究LAN", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header }) });
	EdbDoc.Container thead = tr.enclosedBy(EdbDoc.CT.TableHead, new EdbDoc.AttributeSpi[0]);
	EdbDoc.Container tbody = EdbDoc.createTableBody(new EdbDoc.AttributeSpi[0]);

	// Group sets are built by adding: readers start from the mighty writers and add the mighty
	// readers; the in-readers and out-readers each add their own extra groups; the share readers
	// equal the readers.
	Set<String> mightyWriter = new HashSet<String>(T73Group.mightyWriter);
	Set<String> mightyReader = new HashSet<String>(T73Group.mightyWriter);
	mightyReader.addAll(T73Group.mightyReader);
	Set<String> mightyInReader = new HashSet<String>(mightyReader);
	mightyInReader.addAll(T73Group.mightyInReader);
	Set<String> mightyOutReader = new HashSet<String>(mightyReader);
	mightyOutReader.addAll(T73Group.mightyOutReader);
	Set<String> mightyShareReader = new HashSet<String>(mightyReader);

	String bgc = "white";

	String ocomment = "(複製しない)";

	// このフォルダ自身の設定
	tr = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
	tr.add(new EdbDoc.Content[]{
		EdbDoc.createCell("(このフォルダ)", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header })
	    });

	// The folder's own row: in IN the in-side file carries the writer and in-reader groups, and
	// the out-side file gets an empty writer block. In SHARE the out-side file carries the
	// writers, and the in-side file is closed to everyone through @nogroup.
	if (loc == T73.T73IN) {
	    bgc = getBGC(loc);
	    oacc.puts(AP_WRITER_BEGIN);
	    oacc.puts(AP_WRITER_END);

	    ACLInfo aclInfo;
	    aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
	    aclInfo.putAcc(iacc, 0, AP_WRITER_BEGIN, AP_WRITER_END);
	    tr.add(new EdbDoc.Content[]{ aclInfo.html });

	    aclInfo = createACLInfo(true, mightyInReader, accGroup.inReader, null, null, bgc);
	    aclInfo.putAcc(iacc, 0, AP_READER_BEGIN, AP_READER_END);
	    tr.add(new EdbDoc.Content[]{ aclInfo.html });
	} else if (loc == T73.T73SHARE) {
	    bgc = getBGC(loc);

	    ACLInfo aclInfo;
	    aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
	    aclInfo.putAcc(oacc, 0, AP_WRITER_BEGIN, AP_WRITER_END);
	    tr.add(new EdbDoc.Content[]{ aclInfo.html });

	    iacc.puts(AP_WRITER_BEGIN);
	    iacc.puts("\tRequire group @nogroup\n");
	    iacc.puts(AP_WRITER_END);
	    iacc.puts(AP_READER_BEGIN);
	    iacc.puts("\tRequire group @nogroup\n");
	    iacc.puts(AP_READER_END);
	}

	// Export is three-state: false gives the do-not-export colour (and "複製禁止" in IN), true gives
	// the out colour (and "複製実行" in IN), anything else keeps the can-export colour and "複製しない".
	if (loc == T73.T73SHARE) {
	    bgc = BGC_SHARE;
	} else {
	    // 外部閲覧
	    bgc = BGC_CAN_EXPORT;
	    if (accGroup.export.isFalse()) {
		bgc = BGC_DONOT_EXPORT;
		if (loc == T73.T73IN) ocomment = "(複製禁止)";
	    } else if (accGroup.export.isTrue()) {
		bgc = BGC_OUT;
		if (loc == T73.T73IN) ocomment = "−[複製実行]→";
	    }
	}
	if (loc == T73.T73IN) {
	    // 複製情報
	    tr.add(new EdbDoc.Content[]{
		    createDuplicationInfo(bgc, ocomment)
		});
	}

	// When export is false outside SHARE, the outside-read block grants only the mighty
	// out-readers and the folder's own out-reader group is ignored.
	if ((accGroup.export.isFalse()) && (loc != T73.T73SHARE)) {
	    tr.add(new EdbDoc.Content[]{
		    EdbDoc.createCell("(事務外閲覧×)", new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center }).bgc(bgc)
		});
	    oacc.puts(AP_READER_BEGIN);
	    for (String gn : mightyOutReader) {
		oacc.puts("\tRequire group " + gn + "\n"); 
	    }
	    oacc.puts(AP_READER_END);
	} else {
	    ACLInfo aclInfo;
	    aclInfo = createACLInfo(true, (loc == T73.T73SHARE) ? mightyShareReader : mightyOutReader, accGroup.outReader, null, null, bgc);
	    aclInfo.putAcc(oacc, 0, AP_READER_BEGIN, AP_READER_END);
	    tr.add(new EdbDoc.Content[]{ aclInfo.html });
	}
	tbody.add(new EdbDoc.Content[]{ tr });

	// 配下のファイルの既定値
	oacc.puts("<Files \"*\">\n");
	iacc.puts("<Files \"*\">\n");

	if (loc == T73.T73IN) {
	    bgc = getBGC(loc);
	    oacc.puts("\t" + AP_WRITER_BEGIN);
	    oacc.puts("\t" + AP_WRITER_END);

	    ACLInfo aclInfo;
	    aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
	    aclInfo.putAcc(iacc, 1, AP_WRITER_BEGIN, AP_WRITER_END);
	    aclInfo = createACLInfo(true, mightyInReader, accGroup.inReader, null, null, bgc);
	    aclInfo.putAcc(iacc, 1, AP_READER_BEGIN, AP_READER_END);
	} else if (loc == T73.T73SHARE) {
	    bgc = getBGC(loc);

	    ACLInfo aclInfo;
	    aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
	    aclInfo.putAcc(oacc, 1, AP_WRITER_BEGIN, AP_WRITER_END);
	    // nogroup
	    iacc.puts("\t" + AP_WRITER_BEGIN);
	    iacc.puts("\t\tRequire group @nogroup\n");
	    iacc.puts("\t" + AP_WRITER_END);
	    iacc.puts("\t" + AP_READER_BEGIN);
	    iacc.puts("\t\tRequire group @nogroup\n");
	    iacc.puts("\t" + AP_READER_END);
	}
	ACLInfo aclInfo = createACLInfo(true, (loc == T73.T73SHARE) ? mightyShareReader : mightyOutReader, accGroup.outReader, null, null, bgc);
	aclInfo.putAcc(oacc, 1, AP_READER_BEGIN, AP_READER_END);

	iacc.puts("</Files>\n");
	oacc.puts("</Files>\n");

	// Two passes over the sorted listing: k=0 keeps only directories and k=1 only files, so
	// folders come before files in the table.
	String[] list = getDir(loc).sortedList();
	    
	T73AccessGroup prevInAG = null, prevOutAG = null;
	if ((list != null) && (list.length > 0)) {
	    // フォルダ、ファイルの順に
	    for (int k = 0; k < 2; ++k) {
		for (String fn : list) {
		    // Dot-files such as the ACL files themselves are never listed.
		    if (fn.startsWith(".")) continue;
			
		    T73File aFile = getDir(loc).concatenate(fn);
		    boolean isFile = aFile.isFile();
		    if ((k == 1) && (! isFile)) continue;
			
		    // Files starting with "@" are special documents and are left out; directories with "@"
		    // are still listed.
		    if (isFile && fn.startsWith("@")) continue;   // 特殊文書
			
		    boolean isDir  = aFile.isDirectory();
		    if ((k == 0) && (! isDir)) continue;
			
		    // インデックスの作成
		    if (T73.t73manager.indexMaker != null) {
			// Each listed entry is also queued for indexing when an index maker is configured.
			T73.t73manager.indexMaker.addTask(aFile);
		    }
			
		    // 一行
		    tr = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
			
		    EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Left }).bgc(getBGC(loc));

		    if (isDir) {
			// アイコン
			td.add(new EdbDoc.Content[] {
				EdbDoc.createImage(aFile.getFolderIconPath(), new EdbDoc.AttributeSpi[] { HTML.Style.Display_inline, EdbDoc.TextAlign.Top, HTML.Style.v_height("12pt") }),
				HTML.RawText.NBSpace
			    });
		    }
		    // リンク
		    td.add(new EdbDoc.Content[]{
			    new EdbDoc.Text(fn + (isDir ? "/" : "")).linkTo(makeEncodedLink(fn) + (isDir ? "/" : ""), new EdbDoc.AttributeSpi[0])
			});
			
		    tr.add(new EdbDoc.Content[]{ td });
			
		    String fn0 = makeNonWildCardName(fn);
		    // The access group is always looked up on the IN path (or SHARE for SHARE), so the OUT
		    // page shows the settings made on the inside.
		    T73AccessGroup ag = realm.getAccessGroup(getDir((loc == T73.T73SHARE) ? T73.T73SHARE : T73.T73IN).concatenate(fn));
			
		    EdbDoc ai = iacc;
		    EdbDoc ao = oacc;
			
		    // Directories get a table row only; their <Files> blocks are suppressed because ai and
		    // ao are null.
		    if (isDir) {
			ai = null;
			ao = null;
		    } else {
			// A file whose group is equivalent to the folder's under the in-side check needs no
			// in-side block, and likewise for the out-side check; otherwise the matching
			// hasIn/hasOutACLFiles flag is set.
			if (ag.equivalentTo(accGroup, 3)) {
			    ai = null;   // 個別設定不要
			} else {
			    hasInACLFiles = true;
			}
			if (ag.equivalentTo(accGroup, 4)) {
			    ao = null;
			} else {
			    hasOutACLFiles = true;
			}
		    }
		    if (ai != null) ai.puts("<Files \"" + fn0 + "\">\n");
		    if (ao != null) ao.puts("<Files \"" + fn0 + "\">\n");
		    // In IN, the file's out-side block holds an empty writer section, while its in-side
		    // block carries the writer and in-reader Require lines.
		    if (loc == T73.T73IN) {
			bgc = getBGC(loc);
			if (ao != null) {
			    ao.puts("\t" + AP_WRITER_BEGIN);
			    ao.puts("\t" + AP_WRITER_END);
			}
			    
			ACLInfo aclInfo1;
			// Compared with the folder (wcGr) and with the previous row (prevGr) to choose between
			// "same as folder", "〃" and a full listing.
			aclInfo1 = createACLInfo(false, mightyWriter, ag.writer, accGroup.writer, (prevInAG != null) ? prevInAG.writer : null, bgc);
			aclInfo1.putAcc(ai, 1, AP_WRITER_BEGIN, AP_WRITER_END);
			tr.add(new EdbDoc.Content[]{ aclInfo1.html });
			if (aclInfo1.changed) in_changed = true;

			aclInfo1 = createACLInfo(false, mightyInReader, ag.inReader, accGroup.inReader, (prevInAG != null) ? prevInAG.inReader : null, bgc);
			aclInfo1.putAcc(ai, 1, AP_READER_BEGIN, AP_READER_END);
			tr.add(new EdbDoc.Content[]{ aclInfo1.html });
			if (aclInfo1.changed) in_changed = true;
		    } else if (loc == T73.T73SHARE) {
			bgc = getBGC(loc);

			ACLInfo aclInfo1;
			aclInfo1 = createACLInfo(false, mightyWriter, ag.writer, accGroup.writer, (prevInAG != null) ? prevInAG.writer : null, bgc);
			aclInfo1.putAcc(ao, 1, AP_WRITER_BEGIN, AP_WRITER_END);
			tr.add(new EdbDoc.Content[]{ aclInfo1.html });
			if (aclInfo1.changed) out_changed = true;
			if (ai != null) {
			    ai.puts("\t" + AP_WRITER_BEGIN);
			    ai.puts("\tRequire group @nogroup\n");
			    ai.puts("\t" + AP_WRITER_END);
			    ai.puts("\t" + AP_READER_BEGIN);
			    ai.puts("\tRequire group @nogroup\n");
			    ai.puts("\t" + AP_READER_END);
			}
		    }
			
		    // 複製の可否
		    ocomment = "(複製しない)";
			
		    if (loc == T73.T73SHARE) {
			bgc = BGC_SHARE;
		    } else {
			// 外部閲覧
			bgc = BGC_CAN_EXPORT;
			if (ag.export.isFalse()) {
			    bgc = BGC_DONOT_EXPORT;
			    if (loc == T73.T73IN) ocomment = "(複製禁止)";
			} else if (ag.export.isTrue()) {
			    bgc = BGC_OUT;
			    if (loc == T73.T73IN) ocomment = "−[複製実行]→";
			}
		    }

		    if (loc == T73.T73IN) {
			// 複製情報
			tr.add(new EdbDoc.Content[]{
				createDuplicationInfo(bgc, ocomment)
			    });
		    }
			
		    // Files with export false outside SHARE get only the mighty out-readers, written only
		    // when the file has its own out-side block.
		    if ((ag.export.isFalse()) && (loc != T73.T73SHARE)) {
			tr.add(new EdbDoc.Content[]{
				EdbDoc.createCell("(事務外閲覧×)", new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center }).bgc(bgc)
			    });
			if (ao != null) {
			    ao.puts("\t" + AP_READER_BEGIN);
			    for (String gn : mightyOutReader) {
				ao.puts("\t\tRequire group " + gn + "\n");
			    }
			    ao.puts("\t" + AP_READER_END);
			}
		    } else {
			ACLInfo aclInfo1;
			aclInfo1 = createACLInfo(false, (loc == T73.T73SHARE) ? mightyShareReader : mightyOutReader, ag.outReader, accGroup.outReader, (prevOutAG != null) ? prevOutAG.outReader : null, bgc);
			aclInfo1.putAcc(ao, 1, AP_READER_BEGIN, AP_READER_END);
			tr.add(new EdbDoc.Content[]{ aclInfo1.html });
			if (aclInfo1.changed) out_changed = true;
		    }
			
		    if (ai != null) ai.puts("</Files>\n");
		    if (ao != null) ao.puts("</Files>\n");
		    tbody.add(new EdbDoc.Content[] { tr });

		    // The current row becomes the "previous" row for the next file's 〃 comparison.
		    if (doc != null) {
			prevInAG = ag;
			prevOutAG = ag;
		    }
		}
	    }
	}
	// The whole table is printed into the page before the ACL documents are kept or discarded.
	div.add(new EdbDoc.Content[]{ EdbDoc.createTable(new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("accessinfo"), HTML.Attr.Width_p100, EdbDoc.TextSize.p90 }).add(new EdbDoc.Content[] { thead, tbody })}).print(doc);

	// 登録用
	if (in_changed) {
	    if (doConfigure) {
		makeDescription(loc, iacc);
		aclDoc_i.closeAndCheckBody((loc == T73.T73OUT) ? 0L : 5000L);
	    } else {
		aclDoc_i.dispose();
	    }
	} else {
	    aclDoc_i.dispose();
	    deleteFiles(myDir, ".iacc", ".htiacc");
	}
	// The out-side file is kept only for OUT and SHARE; in IN it is always discarded and the old
	// out-side files are removed.
	if ((out_changed) && ((loc == T73.T73OUT) || (loc == T73.T73SHARE))) {
	    if (doConfigure) {
		makeDescription(loc, oacc);
		aclDoc_o.closeAndCheckBody((loc == T73.T73OUT) ? 0L : 5000L);
	    } else {
		aclDoc_o.dispose();
	    }
	} else {
	    aclDoc_o.dispose();
	    deleteFiles(myDir, ".oacc", ".htoacc");
	}
    }

    /**
     * 配下の種類の切替表示
     * @param loc
     * @return 切替
     */
    protected EdbDoc.Content createLocationSwitch(T73.T73Location loc) {
	// OUT gets a single link back to the IN server; SHARE gets an empty container; IN gets a
	// location table with an optional aggregation row and an organisation row.
	EdbDoc.Container container = new EdbDoc.Container(new EdbDoc.Content[0]);
	if (loc == T73.T73OUT) {
	    container.add(new EdbDoc.Content[] {
		    EdbDoc.createBlock(new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p90 }).add(
			new EdbDoc.Content[] {
			    new EdbDoc.Text("⇒ "),
			    new EdbDoc.Text("情報登録用サーバ").linkTo(T73.getServerURL(T73.T73IN, true) + makeEncodedLink(getDir(T73.T73IN)) + "/", new EdbDoc.AttributeSpi[0])
			})
		});
	} else if (loc != T73.T73SHARE) {
	    T73File aDir = getDir(T73.T73IN);

	    container.add(new EdbDoc.Content[] {
		    T73Page.createCSS("#container #header table.location thead tr th,",
				      "#container #header table.location thead tr td,",
				      "#container #header table.location tbody tr th,",
				      "#container #header table.location tbody tr td { border-color:#778db3; border-width:1px; border-style:solid; padding:3px; }")
		});

	    EdbDoc.Container thead = EdbDoc.createTableHead(new EdbDoc.AttributeSpi[0]).add(
		new EdbDoc.Content[] {
		    EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]).add(
			new EdbDoc.Content[] {
			    EdbDoc.createCell(EdbDoc.Text.Blank, new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header, EdbDoc.TextAlign.Center }),
			    EdbDoc.createCell("情報登録用サーバ", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header, EdbDoc.TextAlign.Center }),
			    EdbDoc.createCell("情報閲覧用サーバ", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header, EdbDoc.TextAlign.Center })
			})
		});
	    EdbDoc.Container tbody = EdbDoc.createTableBody(new EdbDoc.AttributeSpi[0]);
	    // The aggregation row appears only when the realm has an aggregation folder.
	    if (realm.getHasAggregationFolder().isTrue()) {
		// 集積
		EdbDoc.Container tr = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
		tr.add(new EdbDoc.Content[] {
			EdbDoc.createCell("集積", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header, EdbDoc.TextAlign.Center })
		    });
		// A folder to be aggregated links to the matching common-division folder and to its OUT
		// copy if one exists. In the common division itself the row points at this folder;
		// otherwise both cells say "(なし)".
		if (realm.toBeAggregated(aDir)) {
		    tr.add(new EdbDoc.Content[] {
			    EdbDoc.createCell(new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(BGC_IN).add(
				new EdbDoc.Content[] {
				    new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("timetravel-current") }).add(
					new EdbDoc.Content[] {
					    new EdbDoc.Text("⇒ "),
					    new EdbDoc.Text("共用フォルダ").linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(T73.T73IN, realm.webToLocalPath(aDir))) + "/", new EdbDoc.AttributeSpi[0])
					}),
				    new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("timetravel-past") }).add(
					new EdbDoc.Content[] {
					    new EdbDoc.Text("⇒ "),
					    new EdbDoc.Text("共用フォルダ").fgc(FGC_INACTIVE)
					})
				})
			});
		    // The OUT copy is found by turning this folder's web path into a local path and
		    // mapping it into the common division's OUT location.
		    T73File dir = realm.manager.getCommonDivision().localToWeb(T73.T73OUT, realm.webToLocalPath(aDir));
		    EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);
		    if (dir.exists()) {
			con.add(new EdbDoc.Content[] {
				new EdbDoc.Text("⇒ "),
				new EdbDoc.Text("閲覧フォルダ").linkTo(T73.getServerURL(T73.T73OUT, false) + makeEncodedLink(dir) + "/", new EdbDoc.AttributeSpi[0])
			    });
		    } else {
			con.add(new EdbDoc.Content[] {
				new EdbDoc.Text("(なし)")
			    });
		    }
		    tr.add(new EdbDoc.Content[] {
			    EdbDoc.createCell(con, new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(BGC_OUT)
			});
		} else if (realm.isCommonDivision()) {
		    tr.add(new EdbDoc.Content[] {
			    EdbDoc.createCell("このフォルダ", new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(BGC_IN)
			});

		    EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);
		    if (isExists(T73.T73OUT)) {
			con.add(new EdbDoc.Content[] {
				new EdbDoc.Text("⇒ "),
				new EdbDoc.Text("閲覧フォルダ").linkTo(T73.getServerURL(T73.T73OUT, false) + makeEncodedLink(getDir(T73.T73OUT)) + "/", new EdbDoc.AttributeSpi[0])
			    });
		    } else {
			con.add(new EdbDoc.Content[] {
				new EdbDoc.Text("(なし)")
			    });
		    }
		    tr.add(new EdbDoc.Content[]{
			    EdbDoc.createCell(con, new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(BGC_OUT)
			});
		} else {
		    tr.add(new EdbDoc.Content[] {
			    EdbDoc.createCell("(なし)", new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center }).bgc(BGC_IN)
			});
		    tr.add(new EdbDoc.Content[] {
			    EdbDoc.createCell("(なし)", new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(BGC_OUT)
			});
		}
		tbody.add(new EdbDoc.Content[] { tr });
	    }
	    // 組織
	    EdbDoc.Container tr = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
	    tr.add(new EdbDoc.Content[] {
		    EdbDoc.createCell("組織", new EdbDoc.AttributeSpi[] { EdbDoc.CellType.Header, EdbDoc.TextAlign.Center })
		});
	    // A normal division shows this folder and its OUT copy; the common division instead shows
	    // the organisation selectors (live and past) and "---" for the outside.
	    if (! realm.isCommonDivision()) {
		tr.add(new EdbDoc.Content[] {
			EdbDoc.createCell("このフォルダ", new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center }).bgc(BGC_IN)
		    });
		EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);
		if (isExists(T73.T73OUT)) {
		    con.add(new EdbDoc.Content[] {
			    new EdbDoc.Text("⇒ "),
			    new EdbDoc.Text("閲覧フォルダ").linkTo(T73.getServerURL(T73.T73OUT, false) + makeEncodedLink(getDir(T73.T73OUT)) + "/", new EdbDoc.AttributeSpi[0])
			});
		} else {
		    con.add(new EdbDoc.Content[] {
			    new EdbDoc.Text("(なし)")
			});
		}
		tr.add(new EdbDoc.Content[] { 
			EdbDoc.createCell(con, new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(BGC_OUT)
		    });
	    } else {
		EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);
		String localPath = realm.webToLocalPath(getDir(T73.T73IN));
		// When the IN directory cannot be mapped to a local path, "---" is shown instead of
		// selectors.
		if (localPath != null) {
		    con.add(new EdbDoc.Content[] {
			    createLinkToDivisionFolders("組織フォルダ", T73.T73IN, localPath, true).enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("timetravel-current") })
			});
		    con.add(new EdbDoc.Content[] {
			    createLinkToDivisionFolders("組織フォルダ", T73.T73IN, localPath, false).enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("timetravel-past") })
			});
		} else {
		    con.add(new EdbDoc.Content[] {
			    new EdbDoc.Text("---")
			});
		}
		tr.add(new EdbDoc.Content[] {
			EdbDoc.createCell(con, new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center }).bgc(BGC_IN)
		    });
					
		tr.add(new EdbDoc.Content[] {
			EdbDoc.createCell("---", new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center }).bgc(BGC_OUT)
		    });
	    }
	    tbody.add(new EdbDoc.Content[] { tr });

	    container.add(new EdbDoc.Content[] {
		    EdbDoc.createTable(new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("location"), HTML.Style.Display_inline, new HTML.Style("line-height", "1"), EdbDoc.TextSize.p80}).add(new EdbDoc.Content[] {
			    thead,
			    tbody
			})
		});
	}
	return container;
    }

    /**
     * 目次の作成
     * @param loc 配下の種類
     * @return 目次Html文書
     */
    private EdbDoc.Content print_tableOfContents(T73.T73Location loc) {
	// Catalog data for OUT is read from the IN directory, because catalogs are registered on the
	// inside.
	List<T73Catalog> title_catalog = realm.getCatalogByFile(getDir((loc == T73.T73OUT) ? T73.T73IN : loc));

	// Keyed by catalog name in insertion order; a later catalog with the same name replaces the
	// entry but keeps its position.
	Map<String, T73Catalog> map = new LinkedHashMap<String, T73Catalog>();
	for (T73Catalog cat : realm.getCatalogByFolder(getDir((loc == T73.T73OUT) ? T73.T73IN : loc))) {
	    if (! cat.usePageIndex()) continue;
	    map.put(cat.getName(), cat);
	}
	EdbDoc.Container container = new EdbDoc.Container(new EdbDoc.Content[0]);
	// Only the first file catalog that has a page index and a valid title supplies the heading and
	// its description; the ones before it that fail these checks are skipped.
	if (title_catalog.size() > 0) {
	    for (T73Catalog cat : title_catalog) {
		if (! cat.usePageIndex()) continue;
		String t;
		t = cat.getTitle();
		if (! TextUtility.textIsValid(t)) continue;
		container.add(new EdbDoc.Content[] {
			EdbDoc.createHeading(3, t, new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p120 })
		    });
		String d = cat.getDescription();
		if (TextUtility.textIsValid(d)) {
		    EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);
		    // Each line of the description becomes its own paragraph.
		    for (String p : d.split("\n")) {
			con.add(new EdbDoc.Content[] {
				EdbDoc.createParagraph(p, new EdbDoc.AttributeSpi[0]).fgc("#c06000")
			    });
		    }
		    container.add(new EdbDoc.Content[] {
			    con.enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] {
				    HTML.Attr.Class_contents,
				    EdbDoc.TextSize.p100
				})
			});
		}
		break;      // 最初の一つのみ
	    }
	}
	if (map.size() > 0) {
	    EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);
	    for (Map.Entry<String, T73Catalog> entry : map.entrySet()) {
		T73Catalog cat = entry.getValue();
		String t = cat.getTitle();
		if (! TextUtility.textIsValid(t)) t = cat.getName();
		EdbDoc.Content title = new EdbDoc.Text(t);
		String encLink = makeEncodedLink(cat.getName());
		EdbDoc.Container cap = new EdbDoc.Container(new EdbDoc.Content[0]);

		T73File file = cat.getT73File();
		// For OUT each entry is redirected to its OUT copy; entries missing there are dropped,
		// while missing entries on the inside are still listed without a link.
		if (loc == T73.T73OUT) {
		    file = realm.changeLocationTo(T73.T73OUT, file);
		}
		String iconPath = null;
		boolean isDir = false;

		if (file.isDirectory()) {
		    isDir = true;
		    iconPath = file.getFolderIconPath();
		    encLink = encLink + "/";
		} else if (file.isFile()) {
		    iconPath = file.getFileIconPath();
		} else {
		    if (loc == T73.T73OUT) continue;
		    encLink = null;   // 欠損要素用
		}
			
		// 画像
		EdbDoc.Content img = EdbDoc.createImage(iconPath, new EdbDoc.AttributeSpi[] {
			HTML.Style.Display_inline,
			EdbDoc.TextAlign.Middle,
			HTML.Style.v_height("20pt")
		    });
		// リンク (if any)
		if (TextUtility.textIsValid(encLink)) {
		    cap.add(new EdbDoc.Content[] {
			    img.linkTo(encLink, new EdbDoc.AttributeSpi[0]),
			    HTML.RawText.NBSpace,
			    title.linkTo(encLink, new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p110 })
			});
		} else {
		    cap.add(new EdbDoc.Content[] {
			    img,
			    HTML.RawText.NBSpace,
			    EdbDoc.createBlock(title, new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p110 })
			});
		}
		// 名前
		if (! t.equals(cat.getName())) {
		    EdbDoc.Content n = new EdbDoc.Text(cat.getName() + (isDir ? "/" : ""));
		    if (TextUtility.textIsValid(encLink)) n = n.linkTo(encLink, new EdbDoc.AttributeSpi[0]);
		    cap.add(new EdbDoc.Content[] {
			    EdbDoc.Text.NewLine,
			    EdbDoc.createBlock(new EdbDoc.Container(new EdbDoc.Content[] {
					new EdbDoc.Text(isDir ? " （フォルダ名: \"" : " （ファイル名: \""),
					n,
					new EdbDoc.Text("\"）")
				    }), new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p90, EdbDoc.TextWeight.Normal }).fgc(FGC_INACTIVE)
			});
		}
		con.add(new EdbDoc.Content[] {
			cap.enclosedBy(EdbDoc.CT.DefinitionTerm, new EdbDoc.AttributeSpi[0])
		    });
		con.add(new EdbDoc.Content[] {
			new EdbDoc.Text(cat.getDescription()).enclosedBy(EdbDoc.CT.DefinitionDescription, new EdbDoc.AttributeSpi[0]).fgc("#c06000")
		    });
		StringBuilder dd = new StringBuilder();

		String s = cat.getCategory();
		if (TextUtility.textIsValid(s)) {
		    dd.append("（").append("カテゴリ: ").append(s).append("）");
		}
				
		// A null keyword set is treated as empty, so no keyword note is added.
		Set<String> s_kw = cat.getKeywords();
		if (s_kw == null) s_kw = new HashSet<String>();
		if (! s_kw.isEmpty()) {
		    StringBuilder kw = new StringBuilder();
		    for (String k : s_kw) {
			if (TextUtility.textIsValid(kw)) kw.append("，");
			kw.append(k);
		    }
		    dd.append("（").append("キーワード: ").append(kw).append("）");
		}
		con.add(new EdbDoc.Content[] {
			new EdbDoc.Text(dd).enclosedBy(EdbDoc.CT.DefinitionDescription, new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p80 }).fgc(FGC_INACTIVE)
		    });
	    }
					
	    container.add(new EdbDoc.Content[] {
		    new EdbDoc.Container(new EdbDoc.Content[] {
			    EdbDoc.createHeading(4, "目次", new EdbDoc.AttributeSpi[] { new HTML.Style("margin-top", "0px") }),
			    con.enclosedBy(EdbDoc.CT.DefinitionList, new EdbDoc.AttributeSpi[0])
			}).enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.Class_contents,
										      EdbDoc.TextSize.p110 })
		});
	}
	// Returns null when neither a title heading nor a contents list was produced, so callers add
	// no row.
	if (container.contentSize() > 0) return container;
	return null;
    }

    /**
     * 一覧の作成首部
     * @param loc 配下の種類
     */
    protected void page_dirindex_prefix(T73.T73Location loc) {
	// Opens the page's outer table and writes notice rows. It ends with the <tr
	// id="web-listing"><td …> row left open; page_dirindex_postfix closes it on the footer page.
	EdbDoc doc = getDoc(loc);
	if (doc == null) return;

	T73Page.createCSS("#container .contents table { width:98%; }",
			  "#container .contents table table { width:100%; }",
			  "#container .contents img { margin-top:0px; margin-bottom:0px; }").print(doc);
	HTML.RawText.NewLine.print(doc);

	doc.puts("<table border=\"0\" width=\"100%\" cellspacing=\"0\">\n");
	if (loc == T73.T73IN) {
	    T73Page.createJavaScript("show_openfolder_information();").enclosedBy(EdbDoc.CT.Cell, new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p80 }).enclosedBy(EdbDoc.CT.TableRow, new EdbDoc.AttributeSpi[0]).print(doc);

	    T73File aDir = getDir(T73.T73IN);
	    EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);

	    // An aggregation notice takes precedence; an export notice is shown only when the folder
	    // is not aggregated.
	    if (realm.toBeAggregated(aDir)) {
		T73File dir = realm.manager.getCommonDivision().localToWeb(T73.T73OUT, realm.webToLocalPath(aDir));
		con.add(new EdbDoc.Content[] {
			new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.Class_infoBox }).add(
			    new EdbDoc.Content[] {
				EdbDoc.createHeading(4, "このフォルダは集積対象に指定されています．", new EdbDoc.AttributeSpi[] { new HTML.Style("margin-top", "0px") } ),
				EdbDoc.createParagraph(new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p90 }).add(
				    new EdbDoc.Content[] {
					new EdbDoc.Text("このフォルダ以下に登録されたファイルは集積の対象として扱われ，"),
					new EdbDoc.Text("共用フォルダ").linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(T73.T73IN, realm.webToLocalPath(aDir))) + "/", new EdbDoc.AttributeSpi[0]),
					new EdbDoc.Text("にコピーされた後，事務外閲覧が禁止されているもの以外は，情報閲覧用サーバの"),
					new EdbDoc.Text("閲覧フォルダ").linkTo(T73.getServerURL(T73.T73OUT, false) + makeEncodedLink(dir) + "/", new EdbDoc.AttributeSpi[0]),
					new EdbDoc.Text("にコピーされます．"),
					new EdbDoc.Text("（→"),
					new EdbDoc.Text("詳細").linkTo(T73.getDocumentURL() + "folder.html#common-folder", new EdbDoc.AttributeSpi[] { HTML.Attr.Target_blank }),
					new EdbDoc.Text("）")
				    })
			    })
		    });
	    } else if (realm.willBeExported(aDir).isTrue()) {
		con.add(new EdbDoc.Content[] {
			new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] { HTML.Attr.Class_infoBox }).add(
			    new EdbDoc.Content[] {
				EdbDoc.createHeading(4, "このフォルダは事務外閲覧の対象に指定されています．", new EdbDoc.AttributeSpi[] { new HTML.Style("margin-top", "0px") } ),
				EdbDoc.createParagraph(new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p90 }).add(
				    new EdbDoc.Content[] {
					new EdbDoc.Text("このフォルダ以下に登録されたファイルは事務外閲覧の対象として扱われ，事務外閲覧が禁止されているもの以外は，情報閲覧用サーバの"),
					new EdbDoc.Text("閲覧フォルダ").linkTo(T73.getServerURL(T73.T73OUT, false) + makeEncodedLink(getDir(T73.T73OUT)) + "/", new EdbDoc.AttributeSpi[0]),
					new EdbDoc.Text("にコピーされます．"),
					new EdbDoc.Text("（→"),
					new EdbDoc.Text("詳細").linkTo(T73.getDocumentURL() + "folder.html#common-folder", new EdbDoc.AttributeSpi[] { HTML.Attr.Target_blank }),
					new EdbDoc.Text("）")
				    })
			    })
		    });
	    }
	    if (con.contentSize() > 0) {
		EdbDoc.createCell(con, new EdbDoc.AttributeSpi[0])
		    .enclosedBy(EdbDoc.CT.TableRow, new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("timetravel-current") })
		    .print(doc);
	    }
	} else if (loc == T73.T73SHARE) {
	    T73Page.createJavaScript("show_openfolder_information();").enclosedBy(EdbDoc.CT.Cell, new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p80 }).enclosedBy(EdbDoc.CT.TableRow, new EdbDoc.AttributeSpi[0]).print(doc);
	}

	// Each action gets a collapsed description with id "action-1", "action-2", … in list order,
	// toggled by its expander button.
	List<T73Action> actions = realm.getActions(getDir(loc));
	if ((actions != null) && (actions.size() > 0)) {
	    // アクションの一覧
	    EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[0])
		.add(new EdbDoc.Content[]{
			T73Page.createCSS("#container table.action thead tr th,",
					  "#container table.action thead tr td,",
					  "#container table.action tbody tr th,",
					  "#container table.action tbody tr td { border-color:#778db3; border-width:1px; border-style:solid; padding:3px; }"),
			HTML.RawText.NewLine
		    });
	    EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[]{ HTML.Attr.Class_infoBox })
		.add(new EdbDoc.Content[]{
			EdbDoc.createHeading(4, new EdbDoc.AttributeSpi[0]).add(new EdbDoc.Content[]{
				new EdbDoc.Text("このフォルダにはファイル登録時に自動的に実行される処理（"),
				new EdbDoc.Text("アクション").linkTo(T73.getDocumentURL() + "action.html", new EdbDoc.AttributeSpi[] { HTML.Attr.Target_blank }),
				new EdbDoc.Text("）が登録されています．")
			    })
		    });
	    EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition, new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p90 });
	    int no = 0;
	    for (T73Action act : actions) {
		String id = "action-" + (++no);
		dl.add(new EdbDoc.Content[] {
			EdbDoc.createDefinitionTerm(new EdbDoc.AttributeSpi[0])
			.add(new EdbDoc.Content[] {
				new EdbDoc.Text("○ アクション名：「" + act.getName() + "」"),
				T73Page.createExpanderButton(id, "block", false)
			    }),
			EdbDoc.createDefinitionDescription(new EdbDoc.AttributeSpi[] { HTML.Attr.v_id(id), HTML.Style.Display_none })
			.add(new EdbDoc.Content[] { act.createParametersInHTML("action") })
		    });
	    }
	    td.add(new EdbDoc.Content[] { div.add(new EdbDoc.Content[] { dl }) })
		.enclosedBy(EdbDoc.CT.TableRow, new EdbDoc.AttributeSpi[0]).print(doc);
	}

	// The table of contents is shown on every folder except the realm home.
	if (! realm.isHome(getDir(loc))) {
	    EdbDoc.Content con = print_tableOfContents(loc);
	    if (con != null) {
		EdbDoc.createCell(con, new EdbDoc.AttributeSpi[0])
		    .enclosedBy(EdbDoc.CT.TableRow, new EdbDoc.AttributeSpi[0])
		    .print(doc);
	    }
	}
		
	// In the common division's IN page, the listing is labelled as the aggregation area and its
	// dashed border is drawn in red.
	if ((loc == T73.T73IN) && realm.isCommonDivision()) {
	    EdbDoc.createCell("集積（共用フォルダ）", new EdbDoc.AttributeSpi[]{ EdbDoc.CellType.Header }).fgc("#c00000").enclosedBy(EdbDoc.CT.TableRow, new EdbDoc.AttributeSpi[0]).print(doc);
	}
	doc.puts("<tr id=\"web-listing\" style=\"display:table-row;\">\n");
	doc.puts("<td " + "style=" + "\"" + "width:100%; border-width:5px; border-style:dashed; background-color:" + getBGC(loc) + ";");
	if ((loc == T73.T73IN) && realm.isCommonDivision()) {
	    doc.puts(" border-color:#ff0000;");
	}
	doc.puts("\">\n");
    }

    /**
     * 一覧の作成末部
     * @param loc 配下の種類
     */
    protected void page_dirindex_postfix(T73.T73Location loc) {
	// Closes the listing cell and row left open by page_dirindex_prefix, adds the delay and
	// timetravel scripts for IN and SHARE, and ends the outer table.
	EdbDoc doc = getDoc(loc);
	if (doc == null) return;

	doc.puts("</td></tr>\n");   // finish

	if ((loc == T73.T73IN) || (loc == T73.T73SHARE)) {
	    T73Page.createJavaScript("show_delay_information();", "notify_timetravel_information();").enclosedBy(EdbDoc.CT.Cell, new EdbDoc.AttributeSpi[0]).enclosedBy(EdbDoc.CT.TableRow, new EdbDoc.AttributeSpi[0]).print(doc);
	}
	doc.puts("</table>\n");
    }

    /**
     * 組織フォルダへのリンク作成
     * @param title タイトル
     * @param loc 配下の種類
     * @param localPath ローカルパス
     * @param enabled 選択可能なら真
     * @return リンク
     */
    protected EdbDoc.Content createLinkToDivisionFolders(String title, T73.T73Location loc, String localPath, boolean enabled) {
	// Builds a drop-down whose change calls change_path; a disabled copy is used for the
	// past-snapshot view.
	HTML.Tag select = new HTML.Tag("select", new EdbDoc.AttributeSpi[]{
		new HTML.Attr("onchange", "change_path(this);"), HTML.Style.v_width("75pt")
	    });
	if (! enabled) {
	    select.add(new EdbDoc.AttributeSpi[]{ HTML.Attr.Disabled });
	}
	// The pre-selected first option points at this realm's folder for the local path, or at its
	// web home together with a division-index option when there is no path.
	if (localPath != null) {
	    select.add(new EdbDoc.Content[] {
		    new EdbDoc.Text(title).enclosedBy("option", new EdbDoc.AttributeSpi[]{
			    HTML.Attr.v_value(realm.localToWeb(loc, localPath) + "/"),
			    HTML.Attr.Selected
			})
		});
	} else {
	    select.add(new EdbDoc.Content[] {
		    new EdbDoc.Text(title).enclosedBy("option", new EdbDoc.AttributeSpi[]{
			    HTML.Attr.v_value(realm.getWebHome(loc) + "/"),
			    HTML.Attr.Selected
			})
		});
	    select.add(new EdbDoc.Content[] {
		    new EdbDoc.Text("(組織索引)").enclosedBy("option", new EdbDoc.AttributeSpi[] {
			    HTML.Attr.v_value(T73.getWebDataDir(loc) + "/")
			})
		});
	}
	// Division options are added only when enabled. With a local path, only divisions that have an
	// aggregation folder are offered, pointing at the same relative path; without a path, each
	// division's web home is offered.
	if (enabled) {
	    for (T73Division div : realm.manager.getNormalDivisions()) {
		// Label form: 〔short name〕 official name, with the situation in （） when present.
		StringBuilder sb = new StringBuilder("〔" + div.getName() + "〕 " + div.getOfficialName());
		String s = div.getSituation();
		if (TextUtility.textIsValid(s)) {
		    sb.append("（" + s + "）");
		}
		EdbDoc.Text text = new EdbDoc.Text(sb);
		if (localPath != null) {
		    if (div.getHasAggregationFolder().isTrue()) {
			select.add(new EdbDoc.Content[] {
				text.enclosedBy("option", new EdbDoc.AttributeSpi[]{
					HTML.Attr.v_value(div.localToWeb(loc, localPath) + "/")
				    })
			    });
		    }
		} else {
		    select.add(new EdbDoc.Content[] {
			    text.enclosedBy("option", new EdbDoc.AttributeSpi[]{
				    HTML.Attr.v_value(div.getWebHome(loc) + "/")
				})
			});
		}
	    }
	}
	return select;
    }

    /**
     * メニューの作成
     * @param activeId 表示中のページ
     */
    private static EdbDoc.Content createMenu(String activeId) {
	// Two-item menu; the item whose target equals activeId gets class activePage and the other
	// inactivePage.
	EdbDoc.Container container = new EdbDoc.Container(new EdbDoc.Content[0]);
	container.add(new EdbDoc.Content[] {
		new EdbDoc.Text("コンテンツ").linkTo(Page_ContentsIndex, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class(Page_ContentsIndex.equals(activeId) ? "activePage" : "inactivePage")}).enclosedBy(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[0])
	    });
	container.add(new EdbDoc.Content[] {
		new EdbDoc.Text("目録索引").linkTo(Page_CatalogIndex, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class(Page_CatalogIndex.equals(activeId) ? "activePage" : "inactivePage")}).enclosedBy(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[0]) 
	    });	
	return container.enclosedBy(EdbDoc.CT.UnorderedList, new EdbDoc.AttributeSpi[]{HTML.Attr.v_id("menu")});
    }
	
    /**
     * All locations' page heads are written first, then switch_foot moves output to the footer
     * page for all of them, then every footer is written. Returns false only if reopening as the
     * footer fails, in which case no footers are written.
     */
    protected boolean makeBody(T73.T73Location[] locs) {
	for (T73.T73Location loc: locs) {
	    T73Doc t73doc = getT73Doc(loc);
	    EdbDoc doc = getDoc(loc);
	    // Locations whose document is not open are skipped in all three loops.
	    if (doc == null) continue;
	    begin(loc);
	    EdbDoc.Container container = new EdbDoc.Container(new EdbDoc.Content[0]);
	    EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {HTML.Style.Border_none, HTML.Style.Width_p100})
		.add(new EdbDoc.Content[] {
			EdbDoc.createTableRow(new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Top }).add(
			    new EdbDoc.Content[] {
				EdbDoc.createCell(2, 1, new EdbDoc.AttributeSpi[] { HTML.Style.v_width("1px") }).add(
				    new EdbDoc.Content[] {
					EdbDoc.createImage("/img/type73.png", new EdbDoc.AttributeSpi[] { HTML.Attr.v_alt("73式"), HTML.Attr.v_width("64") }).linkTo("/", new EdbDoc.AttributeSpi[] { new HTML.Style("border-style", "none") })
				    }),
				EdbDoc.createCell(new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("titlebar") }).add(
				    new EdbDoc.Content[] {
					EdbDoc.createBlock(new EdbDoc.Container(new EdbDoc.Content[0]).add(new EdbDoc.Content[] {
						    new EdbDoc.Text(T73.getLocationName(loc)),
						    EdbDoc.createBlock("（タイムトラベル）", new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-past")}).fgc("#0000ff")})
					    , new EdbDoc.AttributeSpi[] {new HTML.Style("padding-left", "5px"), EdbDoc.TextWeight.Bold}),
					EdbDoc.Text.NewLine,
					EdbDoc.createHeading(1, getTitle(), new EdbDoc.AttributeSpi[] { new HTML.Style("padding-left", "10px"), new HTML.Style("padding-top", "0px") }).add(
					    new EdbDoc.Content[] {
						(TextUtility.textIsValid(getTitle2()) ? EdbDoc.createBlock("（" + getTitle2() + "）", new EdbDoc.AttributeSpi[] { EdbDoc.TextWeight.Normal, EdbDoc.TextSize.p80 }) : null)
					    })
				    }),
				EdbDoc.createCell(new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Right }).add(new EdbDoc.Content[] {
					createLocationSwitch(loc)
				    })
			    })
		    });
	    // The breadcrumb row appears only from depth 3; shallower pages have no hierarchy to show.
	    if (depth >= 3) {
		table.add(new EdbDoc.Content[] { 
			EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
			.add(new EdbDoc.Content[] {
				EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[] { new HTML.Style("padding-left", "15px"), EdbDoc.TextSize.p90, EdbDoc.TextWeight.Bold })
				.add(new EdbDoc.Content[] {
					createHierarchyLink(parent, "../", loc),
					new EdbDoc.Text(getDir(loc).getName()) 
				    })
			    })
		    });
	    }

	    container.add(new EdbDoc.Content[] {
		    new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[]{HTML.Attr.v_id("header")}).add(
			new EdbDoc.Content[]{ table }
			)
		});
	    container.add(new EdbDoc.Content[]{HTML.RawText.NewLine, HTML.RawText.NewLine});
		    
	    // ナビゲーション
	    EdbDoc.Container navi = t73doc.createNavigationFrame();
	    navi.add(new EdbDoc.Content[]{ t73doc.createNaviMenuType73() });
	    navi.add(new EdbDoc.Content[]{ t73doc.createNaviLinkToHome(realm.getFolderName()) });

	    // IN adds aggregation or division navigation (live and past variants), a document link and
	    // the timetravel selector; OUT and SHARE add only the document link.
	    switch (loc) {
	    case T73IN:
		{
		    T73File aDir = getDir(loc);
		    if (realm.toBeAggregated(aDir)) {
			// 集積（共用フォルダ）へ
			navi.add(new EdbDoc.Content[]{
				new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ")}).add(
				    new EdbDoc.Content[]{
					new EdbDoc.Text("集積（共用フォルダ）").linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(loc, realm.webToLocalPath(aDir))) + "/", new EdbDoc.AttributeSpi[0])
				    })
			    });
			navi.add(new EdbDoc.Content[]{
				new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ")}).add(
				    new EdbDoc.Content[]{
					new EdbDoc.Text("集積（共用フォルダ）").enclosedBy("a", new EdbDoc.AttributeSpi[0]).fgc(FGC_INACTIVE)
				    })
			    });
		    } else if (realm.isCommonDivision() && (realm.isAggregationFolder(aDir))) {
			// 各組織のフォルダへ
			navi.add(new EdbDoc.Content[]{
				new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("各組織の対応するフォルダへ")}).add(
				    new EdbDoc.Content[]{
					createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), true).enclosedBy("a", new EdbDoc.AttributeSpi[0])
				    })
			    });
			navi.add(new EdbDoc.Content[]{
				new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("各組織の対応するフォルダへ")}).add(
				    new EdbDoc.Content[]{
					createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), false).enclosedBy("a", new EdbDoc.AttributeSpi[0])
				    })
			    });
		    }

		    navi.add(new EdbDoc.Content[]{ t73doc.createNaviLinkToDocument() });
		    // タイムトラベル
		    navi.add(new EdbDoc.Content[]{ 
			    new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_title("過去のスナップショットの閲覧")}).add(
				new EdbDoc.Content[]{ T73Page.createJavaScript("timetravel_selector();").enclosedBy("a", new EdbDoc.AttributeSpi[0]) })
			});
		    break;
		}
	    case T73OUT:
		navi.add(new EdbDoc.Content[]{ t73doc.createNaviLinkToDocument() });
		break;
	    case T73SHARE:
		navi.add(new EdbDoc.Content[]{ t73doc.createNaviLinkToDocument() });
		break;
	    default:
		break;
	    }
	    navi.add(new EdbDoc.Content[]{ t73doc.createNaviLinkToSearch(getDir(loc)) });
	    navi.add(new EdbDoc.Content[]{ t73doc.createNaviStatus(realm.getID()) });

	    container.add(new EdbDoc.Content[]{navi});

	    // On the realm home the contents/catalog menu is added, and the separate catalog index
	    // page is regenerated as a side effect.
	    if (realm.isHome(getDir(loc))) {
		container.add(new EdbDoc.Content[]{createMenu(Page_ContentsIndex)});

		// 目録索引
		makeCatalogIndexPage(realm.manager, loc, getDir(loc));
	    }
	    if (loc == T73.T73IN) {
		container.add(new EdbDoc.Content[] {
			T73Page.createJavaScript("notify_timetravel();")
		    });
	    }
	    EdbDoc.Container h2 = EdbDoc.createHeading(2, "コンテンツ (" + T73.getLocationName(loc) + ")", new EdbDoc.AttributeSpi[0]);
	    if ((loc == T73.T73IN) || (loc == T73.T73SHARE)) h2.add(new EdbDoc.Content[] {
		    EdbDoc.Text.Space,
		    T73Page.createJavaScript("put_openfolder_button();"),
		    EdbDoc.Text.Space,
		    EdbDoc.createBlock(new EdbDoc.Container(new EdbDoc.Content[] {
				new EdbDoc.Text("（"),
				new EdbDoc.Text(T73.getLocationName(loc) + "とは？").linkTo(T73.getGlossaryURL("" + loc), new EdbDoc.AttributeSpi[] { HTML.Attr.Target_blank }),
				new EdbDoc.Text("）")
			    }),
			new EdbDoc.AttributeSpi[] { EdbDoc.TextSize.p90, EdbDoc.TextWeight.Normal })
		});
	    container.add(new EdbDoc.Content[]{h2});
	    container.print(doc);

	    // This div stays open across the page switch; the second loop writes its closing tag into
	    // the footer.
	    doc.puts("<div class=\"contents\">\n");

	    // 一覧部
	    page_dirindex_prefix(loc);
	}

	// Called once for the whole page, after every location's head has been written.
	if (! switch_foot()) return false;   // フッタへの切り替え

	for (T73.T73Location loc : locs) {
	    EdbDoc doc = getDoc(loc);
	    if (doc == null) continue;
	    page_dirindex_postfix(loc);
	    doc.puts("</div>\n\n");
	}

	// フォルダ階層表示
	for (T73.T73Location loc : locs) {
	    // The folder-tree frame is written only for locations whose directory exists.
	    if (! isExists(loc)) continue;
	    getT73Doc(loc);
	    EdbDoc doc = getDoc(loc);
	    if (doc == null) continue;
	    // The tree view URL already has a query string, which createFolderNoteFrame relies on when
	    // it appends "&M=inline".
	    createFolderNoteFrame("フォルダ階層による表示", "folder-tree-view", "/cgi-bin/tree-view?FOLDER=" + getDir(loc).urlEncoded(), T73.WebPageFolderTreeViewHeight).enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-current")}).print(doc);
	}
		
	return true;
    }
	    
    /**
     * A heading with a show button and a new-window button, above a hidden div that holds an
     * iframe with id "<id>-iframe". The iframe has no src in the markup; the show button sets it
     * to url + "&M=inline" when clicked.
     */
    protected EdbDoc.Content createFolderNoteFrame(String title, String id, String url, int height) {
	String iframe_id = id + "-iframe";
	EdbDoc.Container container = new EdbDoc.Container(new EdbDoc.Content[0]);
	container.add(new EdbDoc.Content[] {
		EdbDoc.createHeading(2, title + " ", new EdbDoc.AttributeSpi[0]).add(new EdbDoc.Content[] {
			create_iframe_expander(id, "block", iframe_id, url + "&M=inline"),
			new HTML.Tag("input", new EdbDoc.AttributeSpi[]{
				HTML.Attr.v_onclick("window.open('" + url + "', '_blank');"),
				HTML.Attr.v_type("button"),
				HTML.Attr.v_value("別ウィンドウで表示"),
				EdbDoc.TextSize.p80
			    })
		    })
	    });

	container.add(new EdbDoc.Content[] {
		new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] {
			HTML.Attr.Class_contents,
			HTML.Attr.v_id(id),
			HTML.Style.Display_none
		    }).add(new EdbDoc.Content[] {
			    new HTML.Tag("iframe", new EdbDoc.AttributeSpi[]{
				    HTML.Attr.v_id(iframe_id),
				    HTML.Style.Width_p100,
				    HTML.Style.v_height(height + "px"), new HTML.Style("border-width", "0px")
				}).add(new EdbDoc.Content[]{
					new EdbDoc.Text("インラインフレーム(<iframe>)対応のブラウザで御覧下さい．").enclosedBy("strong", new EdbDoc.AttributeSpi[0])
				    })
			})
	    });
	return container;
    }

    /**
     * The click sets the iframe source and then toggles the block; since on is fixed to false, the
     * label is always "表示".
     */
    protected static EdbDoc.Content create_iframe_expander(String id, String dp, String iframe_id, String url) {
	boolean on = false;
	    
	return new HTML.Tag("input",
			    new EdbDoc.AttributeSpi[]{
				HTML.Attr.v_onclick("iframe_src_set('" + iframe_id + "', '" + url + "'); type73_blockonoff(this, '" + id + "', '" + dp + "');"),
				HTML.Attr.v_type("button"),
				HTML.Attr.v_value(on ? "非表示" : "表示"),
				EdbDoc.TextSize.p80
			    });
    }

    /**
     * Button that toggles a folder block; its label is "閉じる" when on and "展開" otherwise.
     */
    protected static EdbDoc.Content create_folder_expander(String id, String dp, boolean on) {
	return new HTML.Tag("input",
			    new EdbDoc.AttributeSpi[]{
				HTML.Attr.v_onclick("type73_folderonoff(this, '" + id + "', '" + dp + "');"),
				HTML.Attr.v_type("button"),
				HTML.Attr.v_value(on ? "閉じる" : "展開"),
				EdbDoc.TextSize.p80
			    });
    }
	
    //
    // 目録索引
    //
    private void makeCatalogIndexPage(T73Manager mgr, T73.T73Location loc, T73File dir) {
	// Writes ".catalog.html" in dir with the same header and navigation as makeBody, the menu with
	// the catalog item active, and the realm's catalogs grouped by first category; the page is
	// closed at the end.
	T73Page page = new T73Page("HTML", Page_CatalogIndex, dir);
	page.open();
	EdbDoc doc = page.getDoc();
	    
	// title
	T73.getLocationName(loc);
	EdbDoc.Container stitle = new EdbDoc.Container(new EdbDoc.Content[] {
		new EdbDoc.Text(getTitle()),
		(TextUtility.textIsValid(getTitle2()) ? EdbDoc.createBlock("（" + getTitle2() + "）", new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Normal, EdbDoc.TextSize.p80}) : null),
		new EdbDoc.Text(" / 目録索引")
	    });
	// The page title follows the same depth rule as begin, with " / 目録索引" appended.
	page.begin(((depth <= 2) ? getTitle() : ("〔" + realm.getName() + "〕" + getDir(loc).getName())) + " / 目録索引", getPageBGC(loc));

	EdbDoc.Container container = new EdbDoc.Container(new EdbDoc.Content[0]);
	EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {HTML.Style.Border_none, HTML.Style.Width_p100})
	    .add(new EdbDoc.Content[] {
		    EdbDoc.createTableRow(new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Top }).add(
			new EdbDoc.Content[] {
			    EdbDoc.createCell(2, 1, new EdbDoc.AttributeSpi[] { HTML.Style.v_width("1px") }).add(
				new EdbDoc.Content[] {
				    EdbDoc.createImage("/img/type73.png", new EdbDoc.AttributeSpi[] { HTML.Attr.v_alt("73式"), HTML.Attr.v_width("64") }).linkTo("/", new EdbDoc.AttributeSpi[] { new HTML.Style("border-style", "none") })
				}),
			    EdbDoc.createCell(new EdbDoc.AttributeSpi[] { HTML.Attr.v_class("titlebar") }).add(
				new EdbDoc.Content[] {
				    EdbDoc.createBlock(new EdbDoc.Container(new EdbDoc.Content[] {
						new EdbDoc.Text(T73.getLocationName(loc)),
						EdbDoc.createBlock("（タイムトラベル）", new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-past")}).fgc("#0000ff")
					    })
					, new EdbDoc.AttributeSpi[] {new HTML.Style("padding-left", "5px"), EdbDoc.TextWeight.Bold}),
				    EdbDoc.Text.NewLine,
				    EdbDoc.createHeading(1, stitle, new EdbDoc.AttributeSpi[] { new HTML.Style("padding-left", "10px"), new HTML.Style("padding-top", "0px") })
				}),
			    EdbDoc.createCell(new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Top, EdbDoc.TextAlign.Right }).add(new EdbDoc.Content[] {
				    createLocationSwitch(loc)
				})
			})
		});
	if (depth >= 3) {
	    table.add(new EdbDoc.Content[] { 
		    EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
		    .add(new EdbDoc.Content[] {
			    EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[] { new HTML.Style("padding-left", "15px"), EdbDoc.TextSize.p90, EdbDoc.TextWeight.Bold })
			    .add(new EdbDoc.Content[] {
				    createHierarchyLink(parent, "../", loc),
				    new EdbDoc.Text(getDir(loc).getName()) 
				})
			})
		});
	}

	container.add(new EdbDoc.Content[] {
		new EdbDoc.Container(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[]{HTML.Attr.v_id("header")}).add(
		    new EdbDoc.Content[]{ table }
		    )
	    });
	container.add(new EdbDoc.Content[]{HTML.RawText.NewLine, HTML.RawText.NewLine});

	// ナビゲーション
	EdbDoc.Container navi = page.createNavigationFrame();
	navi.add(new EdbDoc.Content[]{ page.createNaviMenuType73() });
	navi.add(new EdbDoc.Content[]{ page.createNaviLinkToHome(realm.getFolderName()) });

	switch (loc) {
	case T73IN:
	    {
		T73File aDir = getDir(loc);
		if (realm.toBeAggregated(aDir)) {
		    // 集積（共用フォルダ）へ
		    navi.add(new EdbDoc.Content[]{ 
			    new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ")}).add(
				new EdbDoc.Content[]{
				    new EdbDoc.Text("集積（共用フォルダ）").linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(loc, realm.webToLocalPath(aDir))) + "/", new EdbDoc.AttributeSpi[0])
				})
			});
		    navi.add(new EdbDoc.Content[]{ 
			    new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ")}).add(
				new EdbDoc.Content[]{
				    new EdbDoc.Text("集積（共用フォルダ）").enclosedBy("a", new EdbDoc.AttributeSpi[0]).fgc(FGC_INACTIVE)
				})
			});
		} else if (realm.isCommonDivision() && (realm.isAggregationFolder(aDir))) {
		    // 各組織のフォルダへ
		    navi.add(new EdbDoc.Content[]{ 
			    new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("各組織の対応するフォルダへ")}).add(
				new EdbDoc.Content[]{
				    createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), true).enclosedBy("a", new EdbDoc.AttributeSpi[0])
				})
			});
		    navi.add(new EdbDoc.Content[]{ 
			    new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("各組織の対応するフォルダへ")}).add(
				new EdbDoc.Content[]{
				    createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), false).enclosedBy("a", new EdbDoc.AttributeSpi[0])
				})
			});
		}

		navi.add(new EdbDoc.Content[]{ page.createNaviLinkToDocument() });
		// タイムトラベル
		navi.add(new EdbDoc.Content[]{ 
			new EdbDoc.Container(EdbDoc.CT.ListItem, new EdbDoc.AttributeSpi[]{HTML.Attr.v_title("過去のスナップショットの閲覧")}).add(
			    new EdbDoc.Content[]{ T73Page.createJavaScript("timetravel_selector();").enclosedBy("a", new EdbDoc.AttributeSpi[0]) })
		    });
		break;
	    }
	case T73OUT:
	    navi.add(new EdbDoc.Content[]{ page.createNaviLinkToDocument() });
	    break;
	case T73SHARE:
	    navi.add(new EdbDoc.Content[]{ page.createNaviLinkToDocument() });
	    break;
	default:
	    break;
	}
	navi.add(new EdbDoc.Content[]{ page.createNaviLinkToSearch(getDir(loc)) });
	navi.add(new EdbDoc.Content[]{ page.createNaviStatus(realm.getID()) });

	container.add(new EdbDoc.Content[]{navi});
	    
	container.add(new EdbDoc.Content[]{createMenu(Page_CatalogIndex)});

	String Category_Miscellaneous = "その他";
	    
	container.add(new EdbDoc.Content[]{EdbDoc.createHeading(2, stitle, new EdbDoc.AttributeSpi[0])});

	// 第一カテゴリごとに分類
	Map<String, List<T73Catalog>> m_categories = new TreeMap<String, List<T73Catalog>>();
	// Only catalogs meant for the global index are included; for OUT, entries on the inside are
	// mapped to their OUT copies before the checks.
	for (T73Catalog cat : realm.getCatalog()) {
	    if (! cat.useGlobalIndex()) continue;
	    T73File file = cat.getT73File();
	    if ((loc == T73.T73OUT) && realm.isInInside(file)) {
		file = realm.changeLocationTo(T73.T73OUT, file);
	    }
	    // Entries whose file is missing, or that lie outside the location being indexed, are
	    // skipped.
	    if (! file.exists()) continue;
	    switch (loc) {
	    case T73IN:
		if (! realm.isInInside(file)) continue;
		break;
	    case T73OUT:
		if (! realm.isInOutside(file)) continue;
		break;
	    case T73SHARE:
		if (! realm.isInShare(file)) continue;
		break;
	    default:
		break;
	    }

	    String category = cat.getCategory();
	    if (TextUtility.textIsValid(category)) {
		// Only the part before the first "/" is used, e.g. "規程/人事" groups under "規程". A category
		// that begins with "/" is kept whole, and an empty one goes to "その他".
		int idx = category.indexOf("/");
		if (idx > 0) {
		    category = category.substring(0, idx);
		}
	    } else {
		category = Category_Miscellaneous;
	    }

	    List<T73Catalog> l_catalog = m_categories.get(category);
	    if (l_catalog == null) {
		m_categories.put(category, l_catalog = new ArrayList<T73Catalog>());
	    }
	    l_catalog.add(cat);
	}
	    
	EdbDoc.Container con = new EdbDoc.Container(new EdbDoc.Content[0]);
	if (m_categories.size() > 0) {
	    int catno = 1;
	    // The TreeMap gives the categories in string order; "その他" is skipped here so that it is
	    // always added last.
	    for (String category : m_categories.keySet()) {
		if (Category_Miscellaneous.equals(category)) continue;
		// Section ids are numbered "category-1", "category-2", … in output order.
		con.add(new EdbDoc.Content[] {
			CatalogIndex.makeCatalogIndexContent(mgr, category, null, "category-" + catno++, loc, m_categories.get(category))
		    });
	    }
	    // 「その他」は最後に
	    if (m_categories.get(Category_Miscellaneous) != null) {
		con.add(new EdbDoc.Content[] {
			CatalogIndex.makeCatalogIndexContent(mgr, Category_Miscellaneous, null, "category-" + catno++, loc, m_categories.get(Category_Miscellaneous))
		    });
	    }
	} else {
	    // With no matching catalogs, a single "none registered" paragraph is shown.
	    con.add(new EdbDoc.Content[] {
		    EdbDoc.createParagraph("現在登録されている目録はありません．", new EdbDoc.AttributeSpi[0])
		});
	}
	container.add(new EdbDoc.Content[] {
		con.enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[] {HTML.Attr.Class_contents})
	    }).print(doc);

	// Footer, end and close complete the catalog page independently of the folder page being built
	// in makeBody.
	page.footer(false);
	page.end();
	page.close(0L);
    }
}
