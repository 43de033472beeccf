/*
 * Builds, for one folder and for each of up to three locations (T73IN, T73OUT, T73SHARE), an HTML
 * directory index page, a catalog index page at the realm home, a Windows internet shortcut file,
 * and plain-text files holding Apache-style Limit/LimitExcept and "Require group" blocks derived
 * from access groups. Subclasses supply the directory, the document and the page open/close logic
 * for each location. makeBody drives page output: it writes the header parts, switches to the foot
 * page with switch_foot, then writes the closing parts. Configurer runs executeConfigure for the
 * registered folders on a worker pool shared by all instances, starting with the largest old_size.
 * deleteFiles holds the archive lock and restores the directory's modification time.
 */
package jp.ac.ixteria.db.t73;

import static jp.ac.ixteria.db.t73.T73.T73IN;
import static jp.ac.ixteria.db.t73.T73.T73OUT;
import static jp.ac.ixteria.db.t73.T73.T73SHARE;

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
import jp.ac.ixteria.db.t73.T73.T73Location;
import jp.ac.ixteria.db.t73.T73FileLister.FileInfo;
import jp.ac.ixteria.db.t73.T73FolderInfo.Usage;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML;

//----------------------------------------------------------------------------------------------------
// T73Folder
//----------------------------------------------------------------------------------------------------
public abstract class T73Folder {
	//----------------------------------------------------------------------------------------------------
	// コンテンツページの背景色
	//----------------------------------------------------------------------------------------------------
	static final String BGC_IN = "#d0ffd0";
	/**
	 * Content-cell backgrounds returned by getBGC for each location; any other location gets
	 * "white".
	 */
	static final String BGC_OUT = "#ffffff";
	static final String BGC_SHARE = "#fff8e0";
	//----------------------------------------------------------------------------------------------------
	// 目次ページの背景色
	//----------------------------------------------------------------------------------------------------
	static final String PAGE_BGC_IN = "#00ff00";
	/**
	 * Index-page backgrounds returned by getPageBGC and passed to begin() as the page colour.
	 */
	static final String PAGE_BGC_OUT = "#e0e0e0";
	static final String PAGE_BGC_SHARE = "#ffe080";

	/**
	 * Export cell colours in makeACL: DONOT_EXPORT when the access group's export flag is false,
	 * CAN_EXPORT when it is neither true nor false; a true flag gives plain white instead.
	 */
	static final String BGC_DONOT_EXPORT = "#808080";
	static final String BGC_CAN_EXPORT = "#c0c0c0";

	static final String FGC_VAR = "#ff8000";
	static final String FGC_INACTIVE = "#808080";

	/**
	 * Width style placed on the ACL cell that holds the user-list drop-down built in
	 * createACLInfo.
	 */
	protected static final String USER_LIST_SELECTOR_WIDTH = "110pt";
	/**
	 * Every Configurer is constructed on top of this single static instance, so all configure runs
	 * in the process share it.
	 */
	private static TaskWorkers wholeConfigurer = new TaskWorkers(64);
	/**
	 * Passed to the TaskWorkers super constructor together with the shared pool each time a
	 * Configurer is created.
	 */
	private static int SimultaneousConfigurers = 32;

	// Configurer
	protected class Configurer extends TaskWorkers {
		/**
		 * Stored from the constructor for use by executeConfigure implementations; doConfigure
		 * itself never reads verbose or all.
		 */
		boolean verbose;
		boolean all;

		/**
		 * Attaches this batch to the shared wholeConfigurer so that several Configurer batches can
		 * run at once on one pool.
		 */
		Configurer(boolean verbose, boolean all) {
			super(wholeConfigurer, SimultaneousConfigurers);
			this.verbose = verbose;
			this.all = all;
		}

		// 実行タスクのリスト
		ArrayList<T73Folder> l_tasks = new ArrayList<T73Folder> ();

		/**
		 * Only queues the folder; nothing runs until doConfigure is called, and a task registered
		 * after that call is not picked up by it.
		 */
		void registerTask(T73Folder task) {
			l_tasks.add(task);
		}

		// 実行タスクの実行
		void doConfigure() {
			// With zero tasks nothing happens, and a single task runs directly on the calling
			// thread with no worker. Otherwise the tasks are ordered by descending old_size, then
			// by getDir(). All but the first are started as workers, the first runs on the calling
			// thread, and the call blocks until every worker finishes. Because a TreeSet is used,
			// two tasks whose comparator returns 0 (same old_size and equal directory) collapse
			// into one, and the second is never configured.
			int size = l_tasks.size();
			if (size > 0) {
				if (size == 1) {
					l_tasks.remove(0).executeConfigure(this);
				} else {
					// 更新ファイリスト Set
					TreeSet<T73Folder> s_tasks = new TreeSet<T73Folder> (new Comparator<T73Folder> () {
							public int compare(T73Folder f1, T73Folder f2) {
								// Subtracting f1 from f2 gives a descending order. For sizes 10
								// and 3, compare(f10, f3) = 3 - 10 = -7, so the 10-sized folder
								// sorts first and starts earliest.
								int v = f2.old_size - f1.old_size;
								if (v != 0) {
									return v;
								}
								return f1.getDir().compareTo(f2.getDir());
							}
						});
					s_tasks.addAll(l_tasks);
					// The ArrayList is rebuilt from the sorted set, so remove(0) below takes the
					// tasks in size order.
					l_tasks = new ArrayList<T73Folder> (s_tasks);

					// Called before any worker is started in this batch.
					setTaskQueueSize(0);
					T73Folder cpage0 = null;
					if (!l_tasks.isEmpty()) {
						// The largest task is held back and run on this thread after all the
						// others have been handed to workers, so the calling thread does useful
						// work while it waits.
						cpage0 = l_tasks.remove(0);
					}
					while (!l_tasks.isEmpty()) {
						startWorker(l_tasks.remove(0)::executeConfigure, this);
					}
					if (cpage0 != null) {
						cpage0.executeConfigure(this);
					}
					// Blocks until every worker started above has returned, so doConfigure
					// finishes only after the whole batch is done.
					waitForWorkers();
				}
			}
		}
	}

	// T73Folderで実装する定数・変数
	protected String name;
	/**
	 * Returned by getTitle/getTitle2. begin() uses the title only at depth 2 or less, and a
	 * non-empty page_title2 is shown in brackets under the heading.
	 */
	protected String page_title;
	protected String page_title2;
	/**
	 * Folders at depth 3 or more get a breadcrumb row and a "〔realm〕dir" page title instead of
	 * page_title.
	 */
	protected int depth;
	/**
	 * Parent folder; null marks the top of the chain that createHierarchyLink walks.
	 */
	protected T73Folder parent;
	protected String topdir;

	/**
	 * Called by Configurer.doConfigure, either on the caller's thread or on a pool worker, with
	 * the Configurer itself passed so the task can register more work.
	 */
	abstract void executeConfigure(Configurer configurer);

	//----------------------------------------------------------------------------------------------------
	// ページ背景色の取得
	//----------------------------------------------------------------------------------------------------
	public static String getPageBGC(T73Location loc) {
		String bgc = "white";
		switch (loc) {
		case T73SHARE:
			bgc = PAGE_BGC_SHARE;
			break;
		case T73IN:
			bgc = PAGE_BGC_IN;
			break;
		case T73OUT:
			bgc = PAGE_BGC_OUT;
			break;
		default:
			bgc = "white";
			break;
		}
		return bgc;
	}

	//----------------------------------------------------------------------------------------------------
	// 背景色の取得
	//----------------------------------------------------------------------------------------------------
	public static String getBGC(T73Location loc) {
		String bgc = "white";
		switch (loc) {
		case T73SHARE:
			bgc = BGC_SHARE;
			break;
		case T73IN:
			bgc = BGC_IN;
			break;
		case T73OUT:
			bgc = BGC_OUT;
			break;
		default:
			bgc = "white";
			break;
		}
		return bgc;
	}

	/**
	 * Set to true in makeACL whenever a listed file's access group differs from the folder's at
	 * level 3 (in) or level 4 (out). Nothing in this class resets them.
	 */
	protected boolean hasInACLFiles = false;
	protected boolean hasOutACLFiles = false;

	String getName() {
		return name;
	}

	String getTitle() {
		return page_title;
	}

	String getTitle2() {
		return page_title2;
	}

	/**
	 * Directory of this folder at a location. T73Doc's constructor and most page builders resolve
	 * paths through it.
	 */
	abstract T73File getDir(T73Location loc);

	/**
	 * Location-independent directory, used as the tie-breaker when Configurer sorts tasks.
	 */
	abstract T73File getDir();

	/**
	 * May return null. Every page writer here checks for null and skips that location when it is.
	 */
	abstract EdbDoc getDoc(T73Location loc);

	abstract T73Doc getT73Doc(T73Location loc);

	// フラグ類
	protected boolean doConfigure = false;
	/**
	 * Set by checkSpecialFiles from marker files in the folder. markSweeped and makeFileList act
	 * on them.
	 */
	protected boolean hasSweeper = false;
	protected boolean hasSweeped = false;
	/**
	 * In makeACL, for T73IN and T73SHARE, causes the existing .iacc/.htiacc/.oacc/.htoacc files to
	 * be deleted before new ones are built.
	 */
	protected boolean doSweep = false;
	protected boolean inPackageFolder = false;
	protected boolean hasListing = false;
	protected boolean hasListed = false;
	protected boolean doListing = false;
	// アクセス制限
	protected T73AccessGroup accGroup = new T73AccessGroup(null, null, null, null);
	protected T73Realm realm;

	// T73Doc
	protected class T73Doc extends T73Page {
		/**
		 * The directory is resolved through getDir(loc) at construction time, so a subclass must
		 * be able to answer getDir before any T73Doc is created.
		 */
		T73Doc(String type, String name, T73Location loc) {
			super(type, name, getDir(loc));
		}
	}

	// 古いサブフォルダ情報
	protected Map<T73File, Usage> m_old_subfolderInfos = new HashMap<T73File, Usage> ();
	/**
	 * Sort key in Configurer.doConfigure: larger values are scheduled first.
	 */
	protected int old_size = 0;

	// 古いサブフォルダ情報を保存
	protected void storeOldSubFolders(Usage ... fis) {
		// Null arguments are skipped. Each subFolders collection is copied to an array before
		// iterating, and a later usage for the same folder replaces an earlier one.
		for (Usage fi : fis) {
			if (fi != null) {
				for (Usage u : fi.subFolders.toArray(new Usage[0])) {
					m_old_subfolderInfos.put(u.folder, u);
				}
			}
		}
	}
	// 古いサブフォルダ情報の削除
	protected void deleteOldSubFolderInfo() {
		// The key set is copied before iterating. Each remembered folder that is no longer a
		// directory is removed from the realm, and the map is cleared afterwards, so each call
		// acts only on what was stored since the previous call.
		for (T73File f : m_old_subfolderInfos.keySet().toArray(new T73File[0])) {
			if (!f.isDirectory()) {
				realm.removeFolderInfo(f, true);
			}
		}
		m_old_subfolderInfos.clear();
	}

	//----------------------------------------------------------------------------------------------------
	// エンコードされたリンク先を作成
	//----------------------------------------------------------------------------------------------------
	protected static String makeEncodedLink(String path) {
		return T73File.urlEncoded(path);
	}

	/**
	 * A null folder yields an empty string rather than a link.
	 */
	protected static String makeEncodedLink(T73File folder) {
		if (folder == null) {
			return "";
		}
		return folder.urlEncoded();
	}

	// ファイルの存在
	protected boolean isExists(T73Location loc) {
		return getDir(loc).exists();
	}

	// 不要ファイルの削除
	protected static void deleteFiles(T73File dir, String ... files) {
		// 削除ファイルの収集
		ArrayList<T73File> list = new ArrayList<T73File> ();
		for (String fn : files) {
			T73File aFile = dir.concatenate(fn);
			if (aFile.exists()) {
				list.add(aFile);
			}
			T73.t73manager.delayMover.cancelTask(aFile);
		}
		if (list.isEmpty()) {
			return;
		}
		// 削除実行
		T73File.lockArchive(true);
		try {
			long lm = dir.lastModified();
			boolean deleted = false;
			for (T73File aFile : list) {
				if (aFile.delete()) {
					deleted = true;
				}
			}
			if (deleted) {
				dir.setLastModified(lm);
			}
		} finally {
			// Runs in finally so the archive lock is released even when a delete throws.
			T73File.unlockArchive(true);
		}
	}

	// ページのオープンクローズ数
	static AtomicInteger number_of_page_open = new AtomicInteger();
	static AtomicInteger number_of_page_close = new AtomicInteger();

	static void page_stat(PrintStream out) {
		out.println("number-of-page-open = " + number_of_page_open.get());
		out.println("number-of-page-close = " + number_of_page_close.get());
	}

	//----------------------------------------------------------------------------------------------------
	// 定数
	//----------------------------------------------------------------------------------------------------
	private static final String AP_READER_BEGIN = "<Limit GET PROPFIND OPTIONS>" + "\n";
	private static final String AP_READER_END = "</Limit>" + "\n";
	private static final String AP_WRITER_BEGIN = "<LimitExcept GET PROPFIND OPTIONS>" + "\n";
	private static final String AP_WRITER_END = "</LimitExcept>" + "\n";

	/**
	 * Both names are menu targets in createMenu; ".catalog.html" is also the file written by
	 * makeCatalogIndexPage.
	 */
	private static final String Page_ContentsIndex = "./";
	private static final String Page_CatalogIndex = ".catalog.html";

	//----------------------------------------------------------------------------------------------------
	// 特殊ファイルのチェック
	//----------------------------------------------------------------------------------------------------
	protected void checkSpecialFiles(T73Location loc) {
		// Sets the four marker flags from files present in this location's directory. It must run
		// before markSweeped and makeFileList, which act on these flags.
		hasSweeper = getDir(loc).concatenate("@T73掃除機").exists();
		hasSweeped = getDir(loc).concatenate("@T73掃除機-(済)").exists();
		hasListing = getDir(loc).concatenate("@T73リスト作成").exists();
		hasListed = getDir(loc).concatenate("@T73リスト作成-結果.xls").exists();
	}

	//----------------------------------------------------------------------------------------------------
	// 削除済通知
	//----------------------------------------------------------------------------------------------------
	protected void markSweeped(T73Location loc) {
		// While the sweep instruction file exists, an empty "(済)" file is written once and left
		// alone afterwards. When the instruction file is gone, any leftover "(済)" file is deleted.
		T73File myDir = getDir(loc);
		if (hasSweeper) {
			T73File sweeped = myDir.concatenate("@T73掃除機-(済)");
			if (!sweeped.exists()) {
				T73Doc sDoc = new T73Doc("PLAIN", "@T73掃除機-(済)", loc);
				sDoc.open();
				sDoc.closeAndCheckBody(5000);
			}
		} else {
			T73Folder.deleteFiles(myDir, "@T73掃除機-(済)");
		}
	}

	//----------------------------------------------------------------------------------------------------
	// リスト作成
	//----------------------------------------------------------------------------------------------------
	protected void makeFileList(T73Location loc, List<FileInfo> list) {
		T73File myDir = getDir(loc);
		if (hasListing) {
			T73File listed = myDir.concatenate("@T73リスト作成-結果.xls");
			if (!listed.exists()) {
				// The list is built asynchronously on the realm's worker pool. Because the check
				// is on the result file, the list is not rebuilt until that file is removed.
				realm.startWorker(new T73FileLister(realm.getWebHome(loc), listed, list)::createFileList, realm);
			}
		} else {
			// Without the instruction file, a stale result spreadsheet is deleted.
			T73Folder.deleteFiles(myDir, "@T73リスト作成-結果.xls");
		}
	}

	// ページを開く
	abstract boolean openPage();

	/**
	 * Closes the current page, changes name to ".foot.html" and opens it. From here on getName
	 * returns the foot name, and a failed open is reported as false.
	 */
	protected boolean switch_foot() {
		// 現在のページを閉じる
		closePage();
		name = ".foot.html";
		if (!openPage()) {
			return false;
		}
		return true;
	}

	// 現在のページを閉じる
	abstract boolean closePage();

	//----------------------------------------------------------------------------------------------------
	// 階層リンク
	//----------------------------------------------------------------------------------------------------
	protected EdbDoc.Content createHierarchyLink(T73Folder parent, String rpath, T73Location loc) {
		if (parent == null) {
			return EdbDoc.Text.Blank;
		}
		return new EdbDoc.Container()
			.add(createHierarchyLink(parent.parent, rpath + "../", loc),
				 new EdbDoc.Text(parent.parent == null ? "ホーム" : parent.getDir(loc).getName())
				 .linkTo(rpath),
				 HTML.RawText.NewLine, new EdbDoc.Text("》"));
	}

	//----------------------------------------------------------------------------------------------------
	// begin
	//----------------------------------------------------------------------------------------------------
	protected void begin(T73Location loc) {
		// The window title is the folder title at depth 2 or less. Deeper folders get "〔realm
		// name〕" followed by the directory name.
		T73Doc t73doc = getT73Doc(loc);
		t73doc.begin(depth <= 2 ? getTitle() : "〔" + realm.getName()+ "〕" + getDir(loc).getName(), getPageBGC(loc));
	}

	//----------------------------------------------------------------------------------------------------
	// Internet Shortcut : for Windows
	//----------------------------------------------------------------------------------------------------
	protected void makeDAVIndexPage(T73Location loc) {
		if (!isExists(loc)) {
			return;
		}
		T73Doc davDoc;
		if ((davDoc = new T73Doc("HTML", "@WebBrowse.url", loc)) != null) {
			davDoc.open();
			EdbDoc doc = davDoc.getDoc();
			if (doc != null) {
				doc.puts("[InternetShortcut]\r\n");
				doc.puts("URL=" + T73.getServerURL(loc, false));
				doc.puts(makeEncodedLink(getDir(loc)) + "/");
				doc.puts("\r\n");
			}
			davDoc.closeAndCheckBody(5000);
		}
	}

	//----------------------------------------------------------------------------------------------------
	// end
	//----------------------------------------------------------------------------------------------------
	protected void end(T73Location loc) {
		T73Doc t73doc = getT73Doc(loc);
		if (t73doc == null) {
			return;
		}
		t73doc.footer(false);
		t73doc.end();
	}

	//----------------------------------------------------------------------------------------------------
	// .description (AddDescription)
	//----------------------------------------------------------------------------------------------------
	private void makeSpecialDescription(EdbDoc doc, String desc, String url, String file) {
		doc.puts("AddDescription" + "\t" + "' '" + "\t" + "'" + file.replaceAll("'", "\\'") + "?" + "'" + "\n");
		doc.puts("AddDescription" + "\t");
		doc.print(new EdbDoc.RawText("'【"),
				  new EdbDoc.Text(desc));
		if (TextUtility.textIsValid(url)) {
			doc.puts("(→<a href=\"" + url + "\" target=\"_blank\">詳細</a>)");
		}
		doc.puts("】'" + "\t" + "'" + file.replaceAll("'", "\\'") + "'");
		doc.puts("\n");
	}

	/**
	 * Writes a directory-listing description block. It starts with a blank for names of the form
	 * "?@", then one pair of lines per special file (the replication pair is worded differently
	 * for T73SHARE), and ends with a blank description for "*". makeACL appends this to an ACL
	 * document just before writing it.
	 */
	protected void makeDescription(T73Location loc, EdbDoc doc) {
		doc.puts("AddDescription" + "\t" + "' '" + "\t" + "'?@'" + "\n");
		String docurl = T73.getDocumentURL();
		makeSpecialDescription(doc, "アクセス制限設定結果", docurl + "access.html", "@T73アクセス-結果.xls");
		makeSpecialDescription(doc, "アクセス制限設定ファイル", docurl + "access.html", "@T73アクセス.xls");
		makeSpecialDescription(doc, "アクション設定結果", docurl + "action.html", "@T73アクション-結果.xls");
		makeSpecialDescription(doc, "アクション設定ファイル", docurl + "action.html", "@T73アクション.xls");
		makeSpecialDescription(doc, "グループ設定結果", docurl + "group.html", "@group-結果.xls");
		makeSpecialDescription(doc, "グループ設定ファイル", docurl + "group.html", "@group.xls");
		makeSpecialDescription(doc, "目録登録結果", docurl + "catalog.html", "@T73目録-結果.xls");
		makeSpecialDescription(doc, "目録登録ファイル", docurl + "catalog.html", "@T73目録.xls");
		if (loc == T73SHARE) {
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
		doc.puts("AddDescription" + "\t" + "' '" + "\t" + "'*'" + "\n");
	}

	//----------------------------------------------------------------------------------------------------
	// create ACL file content.
	//----------------------------------------------------------------------------------------------------
	static class ACLInfo {
		EdbDoc.Container html;
		ArrayList<String> l_acc = new ArrayList<String> ();
		boolean changed;

		/**
		 * A null document writes nothing; makeACL relies on this to omit a file's block by passing
		 * null. With indents=1 and ["Require valid-user"], the output is "\t<Limit
		 * ...>\n\t\tRequire valid-user\n\t</Limit>\n".
		 */
		void putAcc(EdbDoc doc, int indents, String begin, String end) {
			if (doc == null) {
				return;
			}
			for (int i = 0; i < indents; i++) {
				doc.puts("\t");
			}
			doc.puts(begin);
			for (String s : l_acc) {
				for (int i = 0; i < indents; i++) {
					doc.puts("\t");
				}
				doc.puts("\t");
				doc.puts(s);
				doc.puts("\n");
			}
			for (int i = 0; i < indents; i++) {
				doc.puts("\t");
			}
			doc.puts(end);
		}
	}

	// createACLInfo
	private ACLInfo createACLInfo(boolean folder, Collection<String> mightyGroup, T73Group myGr, T73Group wcGr, T73Group prevGr, String bgc) {
		ACLInfo aclInfo = new ACLInfo();
		aclInfo.changed = false;
		aclInfo.html = EdbDoc.createCell(EdbDoc.TextAlign.Center).bgc(bgc);

		if (myGr == null) {
			if (wcGr == null && !folder) {
				aclInfo.html.addText("(このフォルダと同じ)");
			} else {
				aclInfo.html.addText("全教職員");
				aclInfo.changed = true;
			}
			aclInfo.l_acc.add("Require valid-user");
		} else if (!folder &&  myGr.equivalentTo(wcGr)) {
			aclInfo.html.addText("(このフォルダと同じ)");
			for (final String gn : mightyGroup) {
				aclInfo.l_acc.add("Require group " + gn);
			}
			for (final T73User.UID uid : T73User.hm_users.keySet()) {
				if (myGr.contains(uid)) {
					aclInfo.l_acc.add("Require group " + uid);
				}
			}
		} else if (!folder &&  prevGr != null && myGr.equivalentTo(prevGr)) {
			aclInfo.html.addText("〃");
			for (final String gn : mightyGroup) {
				aclInfo.l_acc.add("Require group " + gn);
			}
			for (final T73User.UID uid : T73User.hm_users.keySet()) {
				if (myGr.contains(uid)) {
					aclInfo.l_acc.add("Require group " + uid);
				}
			}
			aclInfo.changed = true;
		} else {
			for (final String gn : mightyGroup) {
				aclInfo.l_acc.add("Require group " + gn);
			}
			// ユーザリスト
			ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content> ();
			for (final T73User.UID uid : T73User.hm_users.keySet()) {
				T73User cu = T73User.get(uid);
				if (myGr.contains(uid)) {
					aclInfo.l_acc.add("Require group " + uid);
					// Each option shows the user's name with the uid in brackets, so the drop-down
					// lists exactly the users whose Require lines were added.
					list.add(new EdbDoc.Text(cu.getLifeName() + " (" + cu.uid.toString() + ")").enclosedBy("option"));
				}
			}
			if (list.size() == 0) {
				aclInfo.html.addText("なし");
			} else {
				aclInfo.html.add(HTML.Style.v_width(USER_LIST_SELECTOR_WIDTH));
				// 合成ノード
				HTML.Tag select = new HTML.Tag("select", HTML.Style.v_width("90%"));
				// The pre-selected first option is a label with the member count; for 3 users it
				// reads "ユーザリスト (3名)".
				select.add(new EdbDoc.Text("ユーザリスト" + " (" + list.size() + "名)").enclosedBy("option", HTML.Attr.Selected));
				select.add(list);
				aclInfo.html.add(select.enclosedBy(EdbDoc.CT.Block, EdbDoc.Attribute.NoWrap));
			}
			aclInfo.changed = true;
		}
		return aclInfo;
	}

	// create Duplication Information.
	protected EdbDoc.Content createDuplicationInfo(final String bgc, final String comment) {
		return new EdbDoc.Text(comment).enclosedBy(EdbDoc.CT.Cell, TextAlign.Center, EdbDoc.Attribute.NoWrap).bgc(bgc);
	}

	// make Non-Wild Card file name
	protected String makeNonWildCardName(String fn) {
		return fn.replaceAll("[?]", "\\\\?").replaceAll("[*]", "\\\\*").replaceAll("[\"]", "\\\\\"");
	}

	// make a ACL file.
	protected void makeACL(T73Location loc, boolean in_changed, boolean out_changed, String aclname_i, String aclname_o) {
		if (!isExists(loc)) {
			return;
		}
		EdbDoc doc = getDoc(loc);
		if (doc == null) {
			return;
		}
		T73File myDir = getDir(loc);
		// The old ACL files are only deleted here; execution then continues and new ones are built
		// below.
		if ((loc == T73IN || loc == T73SHARE) && doSweep) {
			deleteFiles(myDir, ".iacc", ".htiacc", ".oacc", ".htoacc");
		} else if (!TextUtility.textIsValid(aclname_i) && !TextUtility.textIsValid(aclname_o)) {
			T73Folder.deleteFiles(myDir, ".iacc", ".htiacc", ".oacc", ".htoacc");
			(EdbDoc.createListing(ListingType.Definition).add
			 (EdbDoc.createDefinitionTerm(TextSize.p80, new HTML.Style("font-weight", "bolder"))
			  .add(new EdbDoc.Text("◎ このフォルダのアクセス制限は "),
				   new EdbDoc.Text("上位フォルダ").linkTo("../"),
				   new EdbDoc.Text(" と同じです．")))
			 .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_infoBox)).print(doc);
			return;
		}
		T73Doc aclDoc_i = new T73Doc("PLAIN", aclname_i, loc);
		// T73IN never gets an out-side ACL name, so its out document is always disposed and its
		// .oacc files deleted at the end.
		T73Doc aclDoc_o = new T73Doc("PLAIN", (loc == T73IN ? null : aclname_o), loc);
		if (aclDoc_i != null && aclDoc_o != null) {
			aclDoc_i.open();
			aclDoc_o.open();
			EdbDoc iacc = aclDoc_i.getDoc();
			EdbDoc oacc = aclDoc_o.getDoc();
			{
				// Table borders for the access table, then a heading with an expander button. The
				// section starts expanded only on T73IN, which matches the display style given to
				// the division below.
				T73Page.createCSS("#container .contents table.accessinfo thead tr th,",
								  "#container .contents table.accessinfo thead tr td,",
								  "#container .contents table.accessinfo tbody tr th,",
								  "#container .contents table.accessinfo tbody tr td { border-width:1px; border-style:solid; }")
					.print(doc);
				HTML.RawText.NewLine.print(doc);
				String id = "access_information";
				EdbDoc.createHeading(2, "アクセス制限に関する情報")
					.add(T73Page.createExpanderButton(id, "block", loc == T73IN))
					.print(doc);
				Container div = new EdbDoc.Container
					(EdbDoc.CT.Division, HTML.Attr.Class_contents, HTML.Attr.v_id(id),
					 (loc == T73IN ? HTML.Style.Display_block :  HTML.Style.Display_none));

				// thead
				EdbDoc.Container tr = EdbDoc.createTableRow();
				// Column set by location. T73IN has writer, in-reader and replication columns,
				// T73SHARE has only a writer column, and every location ends with the
				// outside-reader column.
				tr.add(EdbDoc.createCell("ファイル / フォルダ", CellType.Header));
				if (loc == T73IN) {
					tr.add(EdbDoc.createCell("書込可@事務系LAN", CellType.Header));
					tr.add(EdbDoc.createCell("閲覧可@事務系LAN", CellType.Header));
					tr.add(EdbDoc.createCell("登録用 → 閲覧用", CellType.Header));
				} else if (loc == T73SHARE) {
					tr.add(EdbDoc.createCell("書込可@教育研究LAN", CellType.Header));
				}
				tr.add(EdbDoc.createCell("閲覧可@教育研究LAN", CellType.Header));
				EdbDoc.Container thead = tr.enclosedBy(EdbDoc.CT.TableHead);

				// tbody
				EdbDoc.Container tbody = EdbDoc.createTableBody();
				// Group sets built by union: writers; readers = writers ∪ mightyReader; in-readers
				// and out-readers add their own extra groups to the readers; share-readers are
				// just the readers.
				Set<String> mightyWriter = new HashSet<String> (T73Group.mightyWriter);
				Set<String> mightyReader = new HashSet<String> (T73Group.mightyWriter);
				mightyReader.addAll(T73Group.mightyReader);
				Set<String> mightyInReader = new HashSet<String> (mightyReader);
				mightyInReader.addAll(T73Group.mightyInReader);
				Set<String> mightyOutReader = new HashSet<String> (mightyReader);
				mightyOutReader.addAll(T73Group.mightyOutReader);
				Set<String> mightyShareReader = new HashSet<String> (mightyReader);

				String bgc = "white";
				String ocomment = "(複製しない)";

				// 自分自身
				tr = EdbDoc.createTableRow();
				tr.add(EdbDoc.createCell("(このフォルダ)", CellType.Header));
				if (loc == T73IN) {
					bgc = getBGC(loc);
					// for "." or "./"
					oacc.puts(AP_WRITER_BEGIN);
					oacc.puts(AP_WRITER_END);

					ACLInfo aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
					aclInfo.putAcc(iacc, 0, AP_WRITER_BEGIN, AP_WRITER_END);
					tr.add(aclInfo.html);

					aclInfo = createACLInfo(true, mightyInReader, accGroup.inReader, null, null, bgc);
					aclInfo.putAcc(iacc, 0, AP_READER_BEGIN, AP_READER_END);
					tr.add(aclInfo.html);
				} else if (loc == T73SHARE) {
					bgc = getBGC(loc);
					// for "." or "./"
					ACLInfo aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
					aclInfo.putAcc(oacc, 0, AP_WRITER_BEGIN, AP_WRITER_END);
					tr.add(aclInfo.html);
					// On T73SHARE the in document allows only "@nogroup" for both reading and
					// writing, and the real writer block goes into the out document.
					iacc.puts(AP_WRITER_BEGIN);
					iacc.puts("\tRequire group " + "@nogroup" + "\n");
					iacc.puts(AP_WRITER_END);
					iacc.puts(AP_READER_BEGIN);
					iacc.puts("\tRequire group " + "@nogroup" + "\n");
					iacc.puts(AP_READER_END);
				}

				// Colour and replication label for the folder row come from the export flag: false
				// gives grey with "(複製禁止)" on T73IN, true gives white with "−[複製実行]→", and an
				// unset flag keeps "(複製しない)". T73SHARE always uses its own colour.
				if (loc == T73SHARE) {
					bgc = BGC_SHARE;
				} else {
					bgc = BGC_CAN_EXPORT;
					if (accGroup.export.isFalse()) {
						bgc = BGC_DONOT_EXPORT;
						if (loc == T73IN) {
							ocomment = "(複製禁止)";
						}
					} else if (accGroup.export.isTrue()) {
						bgc = "#ffffff";
						if (loc == T73IN) {
							ocomment = "\u2212[複製実行]→";
						}
					}
				}

				if (loc == T73IN) {
					tr.add(createDuplicationInfo(bgc, ocomment));
				}

				// When export is false (outside T73SHARE), the outside-reader column shows
				// "(事務外閲覧×)", and the out ACL allows only the mighty out-reader groups.
				if (accGroup.export.isFalse() && loc != T73SHARE) {
					tr.add(EdbDoc.createCell
						   ("(事務外閲覧×)",
							EdbDoc.TextAlign.Center).bgc(bgc));
					// for "." or "./"
					oacc.puts(AP_READER_BEGIN);
					for (final String gn : mightyOutReader) {
						oacc.puts("\tRequire group " + gn + "\n");
					}
					oacc.puts(AP_READER_END);
				} else {
					ACLInfo aclInfo = createACLInfo(true, (loc == T73SHARE ? mightyShareReader : mightyOutReader), accGroup.outReader, null, null, bgc);
					aclInfo.putAcc(oacc, 0, AP_READER_BEGIN, AP_READER_END);
					tr.add(aclInfo.html);
				}
				tbody.add(tr);

				// for "*"
				oacc.puts("<Files \"*\">" + "\n");
				iacc.puts("<Files \"*\">" + "\n");
				if (loc == T73IN) {
					bgc = getBGC(loc);
					oacc.puts("\t" + AP_WRITER_BEGIN);
					oacc.puts("\t" + AP_WRITER_END);

					ACLInfo aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
					aclInfo.putAcc(iacc, 1, AP_WRITER_BEGIN, AP_WRITER_END);

					aclInfo = createACLInfo(true, mightyInReader, accGroup.inReader, null, null, bgc);
					aclInfo.putAcc(iacc, 1, AP_READER_BEGIN, AP_READER_END);
				} else if (loc == T73SHARE) {
					bgc = getBGC(loc);
					ACLInfo aclInfo = createACLInfo(true, mightyWriter, accGroup.writer, null, null, bgc);
					aclInfo.putAcc(oacc, 1, AP_WRITER_BEGIN, AP_WRITER_END);
					iacc.puts("\t" + AP_WRITER_BEGIN);
					iacc.puts("\t\tRequire group " + "@nogroup" + "\n");
					iacc.puts("\t" + AP_WRITER_END);
					iacc.puts("\t" + AP_READER_BEGIN);
					iacc.puts("\t\tRequire group " + "@nogroup" + "\n");
					iacc.puts("\t" + AP_READER_END);
				}

				ACLInfo aclInfo = createACLInfo
					(true, (loc == T73SHARE ? mightyShareReader : mightyOutReader),
					 accGroup.outReader, null, null, bgc);
				aclInfo.putAcc(oacc, 1, AP_READER_BEGIN, AP_READER_END);

				iacc.puts("</Files>" + "\n");
				oacc.puts("</Files>" + "\n");

				// 各ファイルの情報
				String[] list = getDir(loc).sortedList();
				T73AccessGroup prevInAG = null;
				T73AccessGroup prevOutAG = null;
				if (list != null && list.length > 0) {
					// Two passes over the same list: k=0 emits only directories and k=1 only
					// files, so all folders are listed before all files.
					for (int k = 0; k < 2; k++) { // 0 : directory / 1 : file
						for (String fn : list) {
							// Names starting with "." are never listed. Files, but not
							// directories, starting with "@" are also skipped.
							if (fn.startsWith(".")) {
								continue;
							}
							// 実ファイルを参照する
							T73File aFile = getDir(loc).concatenate(fn);
							boolean isFile = aFile.isFile();
							if (k == 1 && !isFile) continue;
							if (isFile && fn.startsWith("@")) continue;

							boolean isDir = aFile.isDirectory();
							if (k == 0 && !isDir) continue;

							// for Indexer
							if (T73.t73manager.indexMaker != null) {
								T73.t73manager.indexMaker.addTask(aFile);
							}

							tr = EdbDoc.createTableRow();

							EdbDoc.Container td = EdbDoc.createCell(EdbDoc.TextAlign.Left).bgc(getBGC(loc));
							if (isDir) {
								td.add(EdbDoc.createImage(aFile.getFolderIconPath(), HTML.Style.Display_inline, EdbDoc.TextAlign.Top, HTML.Style.v_height("12pt")),
									HTML.RawText.NBSpace);
							}
							td.add(new EdbDoc.Text(fn + (isDir ? "/" : "")).linkTo(makeEncodedLink(fn) + (isDir ? "/" : "")));
							tr.add(td);

							String fn0 = makeNonWildCardName(fn);
							// The access group is always looked up on the T73IN path (T73SHARE's
							// own path for SHARE), so a T73OUT page reports the rules registered
							// on the in side.
							T73AccessGroup ag = realm.getAccessGroup(getDir((loc == T73SHARE ? T73SHARE : T73IN)).concatenate(fn));

							EdbDoc ai = iacc;
							EdbDoc ao = oacc;
							// Directories get a table row but no Files block. A file gets an in or
							// out block only where its group differs from the folder's at the
							// given level; otherwise the folder-level "*" rules already cover it.
							if (isDir) {
								ai = ao = null;
							} else {
								if (ag.equivalentTo(accGroup, 3)) {
									ai = null;
								} else {
									hasInACLFiles = true;
								}
								if (ag.equivalentTo(accGroup, 4)) {
									ao = null;
								} else {
									hasOutACLFiles = true;
								}
							}
							// Names pass through makeNonWildCardName so wildcard characters in
							// real file names are not read as patterns.
							if (ai != null) ai.puts("<Files \"" + fn0 + "\">" + "\n");
							if (ao != null) ao.puts("<Files \"" + fn0 + "\">" + "\n");

							if (loc == T73IN) {
								bgc = getBGC(loc);
								if (ao != null) {
									ao.puts("\t" + AP_WRITER_BEGIN);
									ao.puts("\t" + AP_WRITER_END);
								}
								// The previous row's group lets identical consecutive rows show
								// "〃". Any row that differs raises in_changed for T73IN and
								// out_changed for T73SHARE.
								ACLInfo aclInfo1 = createACLInfo(false, mightyWriter, ag.writer, accGroup.writer, (prevInAG != null ? prevInAG.writer : null), bgc);
								aclInfo1.putAcc(ai, 1, AP_WRITER_BEGIN, AP_WRITER_END);
								tr.add(aclInfo1.html);
								if (aclInfo1.changed) {
									in_changed = true;
								}
								aclInfo1 = createACLInfo(false, mightyInReader, ag.inReader, accGroup.inReader, (prevInAG != null ? prevInAG.inReader : null), bgc);
								aclInfo1.putAcc(ai, 1, AP_READER_BEGIN, AP_READER_END);
								tr.add(aclInfo1.html);
								if (aclInfo1.changed) {
									in_changed = true;
								}
							} else if (loc == T73SHARE) {
								bgc = getBGC(loc);
								ACLInfo aclInfo1 = createACLInfo(false, mightyWriter, ag.writer, accGroup.writer, (prevInAG != null ? prevInAG.writer : null), bgc);
								aclInfo1.putAcc(ao, 1, AP_WRITER_BEGIN, AP_WRITER_END);
								tr.add(aclInfo1.html);
								if (aclInfo1.changed) {
									out_changed = true;
								}
								if (ai != null) {
									ai.puts("\t" + AP_WRITER_BEGIN);
									ai.puts("\tRequire group " + "@nogroup" + "\n");
									ai.puts("\t" + AP_WRITER_END);
									ai.puts("\t" + AP_READER_BEGIN);
									ai.puts("\tRequire group " + "@nogroup" + "\n");
									ai.puts("\t" + AP_READER_END);
								}
							}

							// 門外閲覧許可/不許可を追加する
							ocomment = "(複製しない)";
							if (loc == T73SHARE) {
								bgc = BGC_SHARE;
							} else {
								bgc = BGC_CAN_EXPORT;
								if (ag.export.isFalse()) {
									bgc = BGC_DONOT_EXPORT;
									if (loc == T73IN) {
										ocomment = "(複製禁止)";
									}
								} else if (ag.export.isTrue()) {
									bgc = "#ffffff";
									if (loc == T73IN) {
										ocomment = "\u2212[複製実行]→";
									}
								}
							}

							if (loc == T73IN) {
								tr.add(createDuplicationInfo(bgc, ocomment));
							}

							if (ag.export.isFalse() && loc != T73SHARE) {
								tr.add(EdbDoc.createCell
									   ("(事務外閲覧×)",
										EdbDoc.TextAlign.Center).bgc(bgc));
								if (ao != null) {
									ao.puts("\t" + AP_READER_BEGIN);
									for (final String gn : mightyOutReader) {
										ao.puts("\t\tRequire group " + gn + "\n");
									}
									ao.puts("\t" + AP_READER_END);
								}
							} else {
								ACLInfo aclInfo1 = createACLInfo(false, (loc == T73SHARE ? mightyShareReader : mightyOutReader), ag.outReader, accGroup.outReader, (prevOutAG != null ? prevOutAG.outReader : null), bgc);
								aclInfo1.putAcc(ao, 1, AP_READER_BEGIN, AP_READER_END);
								tr.add(aclInfo1.html);
								if (aclInfo1.changed) {
									out_changed = true;
								}
							}

							if (ai != null) ai.puts("</Files>" + "\n");
							if (ao != null) ao.puts("</Files>" + "\n");

							tbody.add(tr);
							if (doc != null) {
								// prevInAG and prevOutAG always take the current file's group,
								// which the next row compares against for the "〃" case.
								prevInAG = ag;
								prevOutAG = ag;
							}
						}
					}
				}

				// The finished table goes into the index page whether or not any ACL file is kept.
				div.add(EdbDoc.createTable(HTML.Attr.v_class("accessinfo"), HTML.Attr.Width_p100, TextSize.p90).add(thead, tbody))
					.print(doc);

				// A changed in-side document is completed with makeDescription and written only
				// when doConfigure is set, and is discarded otherwise. An unchanged one is
				// discarded and its files deleted. The closeAndCheckBody argument is 0 for T73OUT
				// and 5000 elsewhere.
				if (in_changed) {
					if (doConfigure) {
						makeDescription(loc, iacc);
						aclDoc_i.closeAndCheckBody(loc == T73OUT ? 0 : 5000);
					} else {
						aclDoc_i.dispose();
					}
				} else {
					aclDoc_i.dispose();
					T73Folder.deleteFiles(myDir, ".iacc", ".htiacc");
				}

				// The out-side document can be kept only for T73OUT and T73SHARE. In every other
				// case its .oacc/.htoacc files are removed.
				if (out_changed && (loc == T73OUT || loc == T73SHARE)) {
					if (doConfigure) {
						makeDescription(loc, oacc);
						aclDoc_o.closeAndCheckBody(loc == T73OUT ? 0 : 5000);
					} else {
						aclDoc_o.dispose();
					}
				} else {
					aclDoc_o.dispose();
					T73Folder.deleteFiles(myDir, ".oacc", ".htoacc");
				}
			}
		}
	}

	/**
	 * T73OUT gets a single link back to the same folder on the in-side server, and T73SHARE gets
	 * an empty container. Any other location gets a small table with an optional "集積" row and an
	 * "組織" row linking to the matching in and out folders.
	 */
	protected EdbDoc.Content createLocationSwitch(T73Location loc) {
		EdbDoc.Container container = new EdbDoc.Container();
		if (loc == T73OUT) {
			container.add(EdbDoc.createBlock(EdbDoc.TextSize.p90)
						  .add(new EdbDoc.Text("⇒ "),
							   new EdbDoc.Text("情報登録用サーバ")
							   .linkTo(T73.getServerURL(T73IN, true) + makeEncodedLink(getDir(T73IN)) + "/")));
		} else if (loc != T73SHARE) {
			T73File aDir = getDir(T73IN);
			container.add(T73Page.createCSS("#container #header table.location thead tr th,",
											"#container #header table.location thead tr td,",
											"#container #header table.location tbody tr th,",
											"#container #header table.location tbody tr td { border-color:#778db3; border-width:1px; border-style:solid; padding:3px; }"));
			EdbDoc.Container thead = EdbDoc.createTableHead()
				.add(EdbDoc.createTableRow()
					 .add(EdbDoc.createCell(EdbDoc.Text.Blank, CellType.Header, TextAlign.Center),
						  EdbDoc.createCell("情報登録用サーバ", CellType.Header, TextAlign.Center),
						  EdbDoc.createCell("情報閲覧用サーバ", CellType.Header, TextAlign.Center)));
			EdbDoc.Container tbody = EdbDoc.createTableBody();
			// The aggregation row appears only for realms that have an aggregation folder. It
			// links to the common division's copy when this folder is aggregated, or shows
			// "このフォルダ" in the common division itself.
			if (realm.getHasAggregationFolder().isTrue()) {
				EdbDoc.Container tr = EdbDoc.createTableRow();
				tr.add(EdbDoc.createCell("集積", CellType.Header, TextAlign.Center));
				if (realm.toBeAggregated(aDir)) {
					tr.add(EdbDoc.createCell(TextAlign.Center).bgc("#d0ffd0")
						   .add(new EdbDoc.Container(CT.Division, HTML.Attr.v_class("timetravel-current"))
								.add(new EdbDoc.Text("⇒ "),
									 new EdbDoc.Text("共用フォルダ")
									 .linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(T73IN, realm.webToLocalPath(aDir))) + "/")),
								new EdbDoc.Container(CT.Division, HTML.Attr.v_class("timetravel-past"))
								.add(new EdbDoc.Text("⇒ "),
									 new EdbDoc.Text("共用フォルダ").fgc("#808080"))));
					// The out-side copy is shown as a link only when that directory exists;
					// otherwise "(なし)".
					T73File dir = realm.manager.getCommonDivision().localToWeb(T73OUT, realm.webToLocalPath(aDir));
					EdbDoc.Container con = new EdbDoc.Container();
					if (dir.exists()) {
						con.add(new EdbDoc.Text("⇒ "),
								new EdbDoc.Text("閲覧フォルダ")
								.linkTo(T73.getServerURL(T73OUT, false) + makeEncodedLink(dir) + "/"));
					} else {
						con.add(new EdbDoc.Text("(なし)"));
					}
					tr.add(EdbDoc.createCell(con, TextAlign.Center).bgc("#ffffff"));
				} else if (realm.isCommonDivision()) {
					tr.add(EdbDoc.createCell("このフォルダ", TextAlign.Center).bgc("#d0ffd0"));
					EdbDoc.Container con = new EdbDoc.Container();
					if (isExists(T73OUT)) {
						con.add(new EdbDoc.Text("⇒ "),
								new EdbDoc.Text("閲覧フォルダ")
								.linkTo(T73.getServerURL(T73OUT, false) + makeEncodedLink(getDir(T73OUT)) + "/"));
					} else {
						con.add(new EdbDoc.Text("(なし)"));
					}
					tr.add(EdbDoc.createCell(con, TextAlign.Center).bgc("#ffffff"));
				} else {
					tr.add(EdbDoc.createCell("(なし)", TextAlign.Center).bgc("#d0ffd0"));
					tr.add(EdbDoc.createCell("(なし)", TextAlign.Center).bgc("#ffffff"));
				}
				tbody.add(tr);
			}
			EdbDoc.Container tr = EdbDoc.createTableRow();
			tr.add(EdbDoc.createCell("組織", CellType.Header, TextAlign.Center));
			if (!realm.isCommonDivision()) {
				tr.add(EdbDoc.createCell("このフォルダ", TextAlign.Center).bgc("#d0ffd0"));
				EdbDoc.Container con = new EdbDoc.Container();
				if (isExists(T73OUT)) {
					con.add(new EdbDoc.Text("⇒ "),
							new EdbDoc.Text("閲覧フォルダ")
							.linkTo(T73.getServerURL(T73OUT, false) + makeEncodedLink(getDir(T73OUT)) + "/"));
				} else {
					con.add(new EdbDoc.Text("(なし)"));
				}
				tr.add(EdbDoc.createCell(con, TextAlign.Center).bgc("#ffffff"));
			} else {
				EdbDoc.Container con = new EdbDoc.Container();
				// In the common division, the organisation cell becomes a folder drop-down
				// (enabled for the current view, disabled for the past view). It shows "---" when
				// the path cannot be mapped to a local path.
				String localPath = realm.webToLocalPath(getDir(T73IN));
				if (localPath != null) {
					con.add(createLinkToDivisionFolders("組織フォルダ", T73IN, localPath, true)
							.enclosedBy(CT.Division, HTML.Attr.v_class("timetravel-current")));
					con.add(createLinkToDivisionFolders("組織フォルダ", T73IN, localPath, false)
							.enclosedBy(CT.Division, HTML.Attr.v_class("timetravel-past")));
				} else {
					con.add(new EdbDoc.Text("---"));
				}
				tr.add(EdbDoc.createCell(con, TextAlign.Center).bgc("#d0ffd0"));
				tr.add(EdbDoc.createCell("---", TextAlign.Center).bgc("#ffffff"));
			}
			tbody.add(tr);
			container.add(EdbDoc.createTable(HTML.Attr.v_class("location"), HTML.Style.Display_inline, new HTML.Style("line-height", "1"), TextSize.p80)
						  .add(thead, tbody));
		}
		return container;
	}

	/**
	 * Catalog entries are registered against in-side paths, so T73OUT looks them up under T73IN.
	 * Returns null when neither a title block nor a contents list was produced.
	 */
	private Content print_tableOfContents(T73Location loc) {
		List<T73Catalog> title_catalog = realm.getCatalogByFile(getDir(loc == T73OUT ? T73IN : loc));

		Map<String, T73Catalog> map = new LinkedHashMap<String, T73Catalog> ();
		// Keyed by name in insertion order. A later catalog with the same name replaces the value
		// but keeps the first position.
		for (T73Catalog cat : realm.getCatalogByFolder(getDir(loc == T73OUT ? T73IN : loc))) {
			if (!cat.usePageIndex()) continue;
			map.put(cat.getName(), cat);
		}
		EdbDoc.Container container = new EdbDoc.Container();

		// Only the first file catalog that has page indexing and a valid title is used. It gives
		// an h3 heading and one paragraph per line of its description.
		if (title_catalog.size() > 0) {
			for (T73Catalog cat : title_catalog) {
				if (!cat.usePageIndex()) continue;
				final String t = cat.getTitle();
				if (!TextUtility.textIsValid(t)) continue;
				container.add(EdbDoc.createHeading(3, t, TextSize.p120));
				final String d = cat.getDescription();
				if (TextUtility.textIsValid(d)) {
					EdbDoc.Container con = new EdbDoc.Container();
					for (String p : d.split("\n")) {
						con.add(EdbDoc.createParagraph(p).fgc("#c06000"));
					}
					container.add(con.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents, TextSize.p100));
				}
				break;
			}
		}
		if (map.size() > 0) {
			EdbDoc.Container con = new EdbDoc.Container();
			for (Map.Entry<String, T73Catalog> entry : map.entrySet()) {
				final T73Catalog cat = entry.getValue();
				String t = cat.getTitle();
				if (!TextUtility.textIsValid(t)) {
					t = cat.getName();
				}
				final EdbDoc.Content title = new EdbDoc.Text(t);
				String encLink = makeEncodedLink(cat.getName());
				EdbDoc.Container cap = new EdbDoc.Container();
				T73File file = cat.getT73File();
				// The entry's file is moved to the out location for T73OUT so that existence and
				// the icon reflect the out-side copy.
				if (loc == T73OUT) {
					file = realm.changeLocationTo(T73OUT, file);
				}
				String iconPath = null;
				final boolean isDir = file.isDirectory();
				if (isDir) {
					iconPath = file.getFolderIconPath();
					encLink = encLink + "/";
				} else if (file.isFile()) {
					iconPath = file.getFileIconPath();
				} else {
					// A missing target is dropped from the T73OUT list. On other locations it
					// stays in the list but without an icon link or title link.
					if (loc == T73OUT) {
						continue;
					} else {
						encLink = null;
					}
				}
				EdbDoc.Content img = EdbDoc.createImage(iconPath, HTML.Style.Display_inline, TextAlign.Middle, HTML.Style.v_height("20pt"));
				if (TextUtility.textIsValid(encLink)) {
					cap.add(img.linkTo(encLink), HTML.RawText.NBSpace,
							title.linkTo(encLink, TextSize.p110));
				} else {
					cap.add(img, HTML.RawText.NBSpace,
							EdbDoc.createBlock(title, TextSize.p110));
				}
				// When the shown title differs from the real name, the folder or file name is
				// added underneath in grey.
				if (!t.equals(cat.getName())) {
					EdbDoc.Content n = new EdbDoc.Text(cat.getName() + (isDir ? "/" : ""));
					if (TextUtility.textIsValid(encLink)) {
						n = n.linkTo(encLink);
					}
					cap.add(EdbDoc.Text.NewLine,
							EdbDoc.createBlock(new EdbDoc.Container(new EdbDoc.Text(isDir ? " （フォルダ名: \"" : " （ファイル名: \""), n, new EdbDoc.Text("\"）"))
											   , TextSize.p90, TextWeight.Normal)
							.fgc("#808080"));
				}
				con.add(cap.enclosedBy(EdbDoc.CT.DefinitionTerm));
				con.add(new EdbDoc.Text(cat.getDescription()).enclosedBy(EdbDoc.CT.DefinitionDescription).fgc("#c06000"));
				final StringBuilder dd = new StringBuilder();
				String s;
				if (TextUtility.textIsValid(s = cat.getCategory())) {
					dd.append("（").append("カテゴリ: ").append(s).append("）");
				}
				final Set<String> s_kw = cat.getKeywords();
				if (s_kw != null && !s_kw.isEmpty()) {
					StringBuilder kw = new StringBuilder();
					for (String k : s_kw) {
						// The separator "，" is added only once kw has content, so keywords "a","b"
						// become "a，b".
						if (TextUtility.textIsValid(kw)) {
							kw.append("，");
						}
						kw.append(k);
					}
					dd.append("（").append("キーワード: ").append(kw).append("）");
				}
				con.add(new EdbDoc.Text(dd).enclosedBy(EdbDoc.CT.DefinitionDescription, TextSize.p80).fgc("#808080"));
			}
			container.add(new EdbDoc.Container(EdbDoc.createHeading(4, "目次", new HTML.Style("margin-top", "0px")),
											   con.enclosedBy(EdbDoc.CT.DefinitionList))
						  .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents, TextSize.p110));
		}

		if (container.contentSize() > 0) {
			return container;
		}
		return null;
	}

	/**
	 * Opens an outer table and fills leading rows: a script row for T73IN and T73SHARE, the
	 * aggregation or export notice, registered actions, the table of contents (not on the realm
	 * home), and a header for the common division. It ends with an open "web-listing" row and
	 * cell, which page_dirindex_postfix must later close on the same document.
	 */
	protected void page_dirindex_prefix(T73Location loc) {
		EdbDoc doc = getDoc(loc);
		if (doc == null) {
			return;
		}
		{
			T73Page.createCSS("#container .contents table { width:98%; }",
							  "#container .contents table table { width:100%; }",
							  "#container .contents img { margin-top:0px; margin-bottom:0px; }")
				.print(doc);
			HTML.RawText.NewLine.print(doc);

			doc.puts("<table border=\"0\" width=\"100%\" cellspacing=\"0\">" + "\n");

			if (loc == T73IN) {
				T73Page.createJavaScript("show_openfolder_information();")
					.enclosedBy(EdbDoc.CT.Cell, TextSize.p80).enclosedBy(EdbDoc.CT.TableRow).print(doc);
				T73File aDir = getDir(T73IN);
				EdbDoc.Container con = new EdbDoc.Container();
				// An aggregation notice takes precedence. The export notice appears only when the
				// folder is not aggregated and will be exported.
				if (realm.toBeAggregated(aDir)) {
					T73File dir = realm.manager.getCommonDivision().localToWeb(T73OUT, realm.webToLocalPath(aDir));
					con.add(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_infoBox)
							.add(EdbDoc.createHeading(4, "このフォルダは集積対象に指定されています．", new HTML.Style("margin-top", "0px")),
								 EdbDoc.createParagraph(TextSize.p90).add
								 (new EdbDoc.Text("このフォルダ以下に登録されたファイルは集積の対象として扱われ，"),
								  new EdbDoc.Text("共用フォルダ")
								  .linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(T73IN, realm.webToLocalPath(aDir))) + "/"),
								  new EdbDoc.Text("にコピーされた後，事務外閲覧が禁止されているもの以外は，情報閲覧用サーバの"),
								  new EdbDoc.Text("閲覧フォルダ")
								  .linkTo(T73.getServerURL(T73OUT, false) + makeEncodedLink(dir) + "/"),
								  new EdbDoc.Text("にコピーされます．"),
								  new EdbDoc.Text("（→"),
								  new EdbDoc.Text("詳細").linkTo(T73.getDocumentURL() + "folder.html#common-folder", HTML.Attr.Target_blank),
								  new EdbDoc.Text("）"))
								 ));
				} else if (realm.willBeExported(aDir).isTrue()) {
					con.add(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_infoBox)
							.add(EdbDoc.createHeading(4, "このフォルダは事務外閲覧の対象に指定されています．", new HTML.Style("margin-top", "0px")),
								 EdbDoc.createParagraph(TextSize.p90).add
								 (new EdbDoc.Text("このフォルダ以下に登録されたファイルは事務外閲覧の対象として扱われ，事務外閲覧が禁止されているもの以外は，情報閲覧用サーバの"),
								  new EdbDoc.Text("閲覧フォルダ")
								  .linkTo(T73.getServerURL(T73OUT, false) + makeEncodedLink(getDir(T73OUT)) + "/"),
								  new EdbDoc.Text("にコピーされます．"),
								  new EdbDoc.Text("（→"),
								  new EdbDoc.Text("詳細").linkTo(T73.getDocumentURL() + "folder.html#common-folder", HTML.Attr.Target_blank),
								  new EdbDoc.Text("）"))
								 ));
				}
				if (con.contentSize() > 0) {
					EdbDoc.createCell(con).enclosedBy(EdbDoc.CT.TableRow, HTML.Attr.v_class("timetravel-current")).print(doc);
				}
			} else if (loc == T73SHARE) {
				T73Page.createJavaScript("show_openfolder_information();")
					.enclosedBy(EdbDoc.CT.Cell, TextSize.p80).enclosedBy(EdbDoc.CT.TableRow).print(doc);
			}

			List<T73Action> actions = realm.getActions(getDir(loc));
			if (actions != null && actions.size() > 0) {
				EdbDoc.Container td = EdbDoc.createCell()
					.add(T73Page.createCSS
						 ("#container table.action thead tr th,",
						  "#container table.action thead tr td,",
						  "#container table.action tbody tr th,",
						  "#container table.action tbody tr td { border-color:#778db3; border-width:1px; border-style:solid; padding:3px; }")
						 ,HTML.RawText.NewLine);
				Container div = new EdbDoc.Container(CT.Division, HTML.Attr.Class_infoBox)
					.add(EdbDoc.createHeading(4)
						 .add(new EdbDoc.Text("このフォルダにはファイル登録時に自動的に実行される処理（"),
							  new EdbDoc.Text("アクション").linkTo(T73.getDocumentURL() + "action.html", HTML.Attr.Target_blank),
							  new EdbDoc.Text("）が登録されています．")));
				Container dl = EdbDoc.createListing(ListingType.Definition, TextSize.p90);
				int no = 0;
				// Each action gets a definition term with an expander button and hidden parameters
				// whose id, "action-1", "action-2", ..., matches the button.
				for (T73Action act : actions) {
					String id = "action-" + (++no);
					dl.add
						(EdbDoc.createDefinitionTerm()
						 .add(new EdbDoc.Text("○ アクション名：「" + act.getName() + "」")
							  ,T73Page.createExpanderButton(id, "block", false)),
						 EdbDoc.createDefinitionDescription(HTML.Attr.v_id(id), HTML.Style.Display_none)
						 .add(act.createParametersInHTML("action")));
				}
				td.add(div.add(dl)).enclosedBy(EdbDoc.CT.TableRow).print(doc);
			}

			if (!realm.isHome(getDir(loc))) {
				Content con = print_tableOfContents(loc);
				if (con != null) {
					EdbDoc.createCell(con).enclosedBy(EdbDoc.CT.TableRow).print(doc);
				}
			}

			if (loc == T73IN && realm.isCommonDivision()) {
				EdbDoc.createCell("集積（共用フォルダ）", CellType.Header).fgc("#c00000").enclosedBy(EdbDoc.CT.TableRow).print(doc);
			}

			// The row and cell stay open here, so whatever is printed next on this document ends
			// up inside the dashed listing box.
			doc.puts("<tr id=\"web-listing\" style=\"display:table-row;\">" + "\n");
            doc.puts("<td style=\"width:100%; border-width:5px; border-style:dashed; background-color:" + getBGC(loc) + ";");
			// The common division's in-side listing gets a red dashed border to set it apart.
			if (loc == T73IN && realm.isCommonDivision()) {
				doc.puts(" border-color:#ff0000;");
			}
            doc.puts("\">" + "\n");
		}
	}

	protected void page_dirindex_postfix(T73Location loc) {
		EdbDoc doc = getDoc(loc);
		if (doc == null) {
			return;
		}

		// Closes the cell and row left open by page_dirindex_prefix. Extra scripts follow for
		// T73IN and T73SHARE before the outer table is closed.
		doc.puts("</td></tr>" + "\n");

		if (loc == T73IN || loc == T73SHARE) {
			T73Page.createJavaScript("show_delay_information();", "notify_timetravel_information();")
				.enclosedBy(EdbDoc.CT.Cell).enclosedBy(EdbDoc.CT.TableRow).print(doc);
		}

		//----------------------------------------------------------------------------------------------------
		// foot
		//----------------------------------------------------------------------------------------------------
		{
			doc.puts("</table>" + "\n");
		}
	}

	// create link to [Division Folders]
	protected EdbDoc.Content createLinkToDivisionFolders(final String title, final T73Location loc, final String localPath, boolean enabled) {
		HTML.Tag select = new HTML.Tag("select",
									   new HTML.Attr("onchange", "change_path(this);"),
									   HTML.Style.v_width("75pt"));
		if (!enabled) {
			select.add(HTML.Attr.Disabled);
		}
		if (localPath != null) {
			select.add(new EdbDoc.Text(title).enclosedBy("option", HTML.Attr.v_value(realm.localToWeb(loc, localPath) + "/"), HTML.Attr.Selected));
		} else {
			select.add(new EdbDoc.Text(title).enclosedBy("option", HTML.Attr.v_value(realm.getWebHome(loc) + "/"), HTML.Attr.Selected));
			select.add(new EdbDoc.Text("(組織索引)").enclosedBy("option", HTML.Attr.v_value(T73.getWebDataDir(loc) + "/")));
		}
		if (enabled) {
			// With a local path, only divisions that have an aggregation folder are offered, each
			// mapped to the same local path. Without one, every normal division's home is offered.
			for (T73Division div : realm.manager.getNormalDivisions()) {
				StringBuilder sb = new StringBuilder("〔" + div.getName() + "〕 " + div.getOfficialName());
				String s;
				if (TextUtility.textIsValid(s = div.getSituation())) {
					sb.append("（" + s + "）");
				}
				EdbDoc.Text text = new EdbDoc.Text(sb);
				if (localPath != null) {
					if (!div.getHasAggregationFolder().isTrue()) {
						continue;
					}
					select.add(text.enclosedBy("option", HTML.Attr.v_value(div.localToWeb(loc, localPath) + "/")));
				} else {
					select.add(text.enclosedBy("option", HTML.Attr.v_value(div.getWebHome(loc) + "/")));
				}
			}
		}
		return select;
	}

	//----------------------
	// Menu メニューの表示
	//----------------------
	private static Content createMenu(String activePage) {
		Container container = new Container();
		container.add(new Text("コンテンツ").linkTo("./", HTML.Attr.v_class("./".equals(activePage) ? "activePage" : "inactivePage")).enclosedBy(CT.ListItem));
		container.add(new Text("目録索引").linkTo(".catalog.html", HTML.Attr.v_class(".catalog.html".equals(activePage) ? "activePage" : "inactivePage")).enclosedBy(CT.ListItem));
		return (container.enclosedBy(CT.UnorderedList, HTML.Attr.v_id("menu")));
	}

	// start make body.
	protected boolean makeBody(final T73Location[] locs) {
		// Print header of body.
		for (T73Location loc : locs) {
			T73Doc t73doc = getT73Doc(loc);
			EdbDoc doc = getDoc(loc);
			if (doc == null) {
				continue;
			}
			begin(loc);
			EdbDoc.Container container = new EdbDoc.Container();
			EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none, HTML.Style.Width_p100)
				.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
					 .add(EdbDoc.createCell(2, 1, HTML.Style.v_width("1px"))
						  .add(EdbDoc.createImage("/img/type73.png", HTML.Attr.v_alt("73式"), HTML.Attr.v_width("64"))
							   .linkTo("/", new HTML.Style("border-style", "none")))
						  ,EdbDoc.createCell(HTML.Attr.v_class("titlebar"))
						  .add(EdbDoc.createBlock(new EdbDoc.Container()
										   .add(new EdbDoc.Text(T73.getLocationName(loc)),
												EdbDoc.createBlock("（タイムトラベル）", HTML.Attr.v_class("timetravel-past"))
												.fgc("#0000ff")),
										   new HTML.Style("padding-left", "5px"),
										   TextWeight.Bold),
							   EdbDoc.Text.NewLine,
							   EdbDoc.createHeading(1, getTitle(),
													new HTML.Style("padding-left", "10px"),
													new HTML.Style("padding-top", "0px"))
							   .add(TextUtility.textIsValid(getTitle2()) ? EdbDoc.createBlock("（" + getTitle2() + "）", TextWeight.Normal, TextSize.p80) : null)),
						  EdbDoc.createCell(new EdbDoc.AttributeSpi[]{ TextAlign.Top, TextAlign.Right })
						  .add(createLocationSwitch(loc))));
			// The breadcrumb row is added only at depth 3 or more, matching the title choice in
			// begin().
			if (depth >= 3) {
				table.add(EdbDoc.createTableRow()
						  .add(EdbDoc.createCell(1, 2, new HTML.Style("padding-left", "15px"), TextSize.p90, TextWeight.Bold)
							   .add(createHierarchyLink(parent, "../", loc),
									new EdbDoc.Text(getDir(loc).getName()))));
			}
			container.add(new EdbDoc.Container(CT.Division, HTML.Attr.v_id("header")).add(table));
			container.add(HTML.RawText.NewLine, HTML.RawText.NewLine);

			EdbDoc.Container navi = t73doc.createNavigationFrame();

			navi.add(t73doc.createNaviMenuType73());
			navi.add(t73doc.createNaviLinkToHome(realm.getFolderName()));
			switch (loc) {
			case T73IN:
				{
					T73File aDir = getDir(loc);
					// On T73IN an aggregated folder links to its common-division copy. Otherwise,
					// inside the common division's aggregation folder, organisation drop-downs are
					// added instead; each is given as a current and a past (greyed or disabled)
					// variant.
					if (realm.toBeAggregated(aDir)) {
						navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ"))
								 .add(new EdbDoc.Text("集積（共用フォルダ）")
									  .linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(loc, realm.webToLocalPath(aDir))) + "/")));
						navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ"))
								 .add(new EdbDoc.Text("集積（共用フォルダ）").enclosedBy("a").fgc("#808080")));
					} else if (realm.isCommonDivision() && realm.isAggregationFolder(aDir)) {
						navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("各組織の対応するフォルダへ"))
								 .add(createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), true).enclosedBy("a")));
						navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("各組織の対応するフォルダへ"))
								 .add(createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), false).enclosedBy("a")));
					}
					navi.add(t73doc.createNaviLinkToDocument());
					navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("過去のスナップショットの閲覧"))
							 .add(T73Page.createJavaScript("timetravel_selector();").enclosedBy("a")));
				}
				break;

			case T73OUT:
				navi.add(t73doc.createNaviLinkToDocument());
				break;

			case T73SHARE:
				navi.add(t73doc.createNaviLinkToDocument());
				break;
			}
			navi.add(t73doc.createNaviLinkToSearch(getDir(loc)));
			navi.add(t73doc.createNaviStatus(realm.getID()));
			container.add(navi);

			// 直下は目録索引も作る
			if (realm.isHome(getDir(loc))) {
				container.add(createMenu(Page_ContentsIndex));
				makeCatalogIndexPage(realm.manager, loc, getDir(loc));
			}

			if (loc == T73IN) {
				container.add(T73Page.createJavaScript("notify_timetravel();"));
			}

			EdbDoc.Container h2 = EdbDoc.createHeading(2, "コンテンツ (" + T73.getLocationName(loc) + ")");
			if (loc == T73IN || loc == T73SHARE) {
				h2.add(EdbDoc.Text.Space,
					   T73Page.createJavaScript("put_openfolder_button();"),
					   EdbDoc.Text.Space,
					   EdbDoc.createBlock(new EdbDoc.Container(new EdbDoc.Text("（"),
															   new EdbDoc.Text(T73.getLocationName(loc) + "とは？")
															   .linkTo(T73.getGlossaryURL(loc + ""), HTML.Attr.Target_blank),
															   new EdbDoc.Text("）")),
										  TextSize.p90, TextWeight.Normal));
			}
			container.add(h2);
			container.print(doc);

			doc.puts("<div class=\"contents\">" + "\n");
			page_dirindex_prefix(loc);
		}
		// Closes the current page and reopens under the name ".foot.html". The writes below go to
		// whatever getDoc returns after that open.
		if (!switch_foot()) {
			return false;
		}
		for (T73Location loc : locs) {
			EdbDoc doc = getDoc(loc);
			if (doc == null) {
				continue;
			}
			page_dirindex_postfix(loc);
			doc.puts("</div>\n\n");
		}
		for (T73Location loc : locs) {
			if (!isExists(loc)) {
				continue;
			}
			// The result is not kept; only getDoc(loc) is used below.
			getT73Doc(loc);
			EdbDoc doc = getDoc(loc);
			if (doc != null) {
				// The tree-view URL already carries a query string, which createFolderNoteFrame
				// relies on when it appends "&M=inline".
				createFolderNoteFrame("フォルダ階層による表示", "folder-tree-view", "/cgi-bin/tree-view?FOLDER=" + getDir(loc).urlEncoded(), T73.WebPageFolderTreeViewHeight)
					.enclosedBy(CT.Division, HTML.Attr.v_class("timetravel-current")).print(doc);
			}
		}
		return true;
	}

	// <iframe>による内容表示
	protected EdbDoc.Content createFolderNoteFrame(String title, String id, String url, int height) {
		String iframe_id = id + "-iframe";
		EdbDoc.Container container = new EdbDoc.Container();
		container.add(EdbDoc.createHeading(2, title + " ").add
					  (create_iframe_expander(id, "block", iframe_id, url + "&M=inline"),
					   new HTML.Tag("input",
									HTML.Attr.v_onclick("window.open('" + url + "', '_blank');"),
									HTML.Attr.v_type("button"),
									HTML.Attr.v_value("別ウィンドウで表示"),
									TextSize.p80)));
		container.add(new EdbDoc.Container
					  (CT.Division, HTML.Attr.Class_contents, HTML.Attr.v_id(id), HTML.Style.Display_none)
					  .add(new HTML.Tag("iframe", HTML.Attr.v_id(iframe_id), HTML.Style.Width_p100, HTML.Style.v_height(height + "px"), new HTML.Style("border-width", "0px"))
						   .add(new EdbDoc.Text("インラインフレーム(<iframe>)対応のブラウザで御覧下さい．")
								.enclosedBy("strong"))));
		return container;
	}

	protected static EdbDoc.Content create_iframe_expander(String id, String dp, String iframe_id, String url) {
		// on is fixed at false, so the button label is always "表示".
		boolean on = false;
		return new HTML.Tag("input",
							HTML.Attr.v_onclick("iframe_src_set('" + iframe_id + "', '" + url + "'); type73_blockonoff(this, '" + id + "', '" + dp + "');"),
							HTML.Attr.v_type("button"),
							HTML.Attr.v_value(on ? "非表示" : "表示"),
							TextSize.p80);
	}

	/**
	 * The label follows the given state: "閉じる" when on, "展開" when off.
	 */
	protected static EdbDoc.Content create_folder_expander(String id, String dp, boolean on) {
		return new HTML.Tag("input",
							HTML.Attr.v_onclick("type73_folderonoff(this, '" + id + "', '" + dp + "');"),
							HTML.Attr.v_type("button"),
							HTML.Attr.v_value(on ? "閉じる" : "展開"),
							TextSize.p80);
	}

	//----------------------------------------------------------------------------------------------------
	// makeCatalogIndexPage
	//----------------------------------------------------------------------------------------------------
	private void makeCatalogIndexPage(T73Manager mgr, T73Location loc, T73File dir) {
		T73Page page = new T73Page("HTML", Page_CatalogIndex, dir);
		page.open();
		EdbDoc doc = page.getDoc();
		String locName = T73.getLocationName(loc);
		Container stitle = new Container
			(new Text(getTitle()),
			 TextUtility.textIsValid(getTitle2()) ? EdbDoc.createBlock("（" + getTitle2() + "）", TextWeight.Normal, TextSize.p80) : null,
			 new Text(" / 目録索引"));

		page.begin((depth <= 2 ? getTitle() : "〔" + realm.getName()+ "〕" + getDir(loc).getName()) + " / 目録索引", getPageBGC(loc));

		EdbDoc.Container container = new EdbDoc.Container();

		EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none, HTML.Style.Width_p100)
			.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
				 .add(EdbDoc.createCell(2, 1, HTML.Style.v_width("1px"))
					  .add(EdbDoc.createImage("/img/type73.png", HTML.Attr.v_alt("73式"), HTML.Attr.v_width("64"))
						   .linkTo("/", new HTML.Style("border-style", "none")))
					  ,EdbDoc.createCell(HTML.Attr.v_class("titlebar"))
					  .add(EdbDoc.createBlock(new EdbDoc.Container(new EdbDoc.Text(locName),
																   EdbDoc.createBlock("（タイムトラベル）", HTML.Attr.v_class("timetravel-past"))
																   .fgc("#0000ff")),
											  new HTML.Style("padding-left", "5px"),
											  TextWeight.Bold),
						   EdbDoc.Text.NewLine,
						   EdbDoc.createHeading(1, stitle, new HTML.Style("padding-left", "10px"), new HTML.Style("padding-top", "0px")))
					  ,EdbDoc.createCell(new EdbDoc.AttributeSpi[]{ TextAlign.Top, TextAlign.Right })
					  .add(createLocationSwitch(loc))));
		if (depth >= 3) {
			table.add(EdbDoc.createTableRow()
					  .add(EdbDoc.createCell(1, 2, new HTML.Style("padding-left", "15px"), TextSize.p90, TextWeight.Bold)
						   .add(createHierarchyLink(parent, "../", loc),
								new EdbDoc.Text(getDir(loc).getName()))));
		}
		container.add(new EdbDoc.Container(CT.Division, HTML.Attr.v_id("header")).add(table));
		container.add(HTML.RawText.NewLine, HTML.RawText.NewLine);

		EdbDoc.Container navi = page.createNavigationFrame();

		navi.add(page.createNaviMenuType73());
		navi.add(page.createNaviLinkToHome(realm.getFolderName()));

		switch (loc) {
		case T73IN:
			{
				T73File aDir = getDir(loc);
				if (realm.toBeAggregated(aDir)) {
					navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ"))
							 .add(new EdbDoc.Text("集積（共用フォルダ）")
								  .linkTo(makeEncodedLink(realm.manager.getCommonDivision().localToWeb(loc, realm.webToLocalPath(aDir))) + "/")));
					navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("集積（共用フォルダ）の対応するフォルダへ"))
							 .add(new EdbDoc.Text("集積（共用フォルダ）").enclosedBy("a").fgc("#808080")));
				} else if (realm.isCommonDivision() && realm.isAggregationFolder(aDir)) {
					navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-current"), HTML.Attr.v_title("各組織の対応するフォルダへ"))
							 .add(createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), true).enclosedBy("a")));
					navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class("timetravel-past"), HTML.Attr.v_title("各組織の対応するフォルダへ"))
							 .add(createLinkToDivisionFolders("組織フォルダ", loc, realm.webToLocalPath(aDir), false).enclosedBy("a")));
				}
				navi.add(page.createNaviLinkToDocument());
				navi.add(new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("過去のスナップショットの閲覧"))
						 .add(T73Page.createJavaScript("timetravel_selector();").enclosedBy("a")));
			}
			break;

		case T73OUT:
			navi.add(page.createNaviLinkToDocument());
			break;

		case T73SHARE:
			navi.add(page.createNaviLinkToDocument());
			break;
		}
		navi.add(page.createNaviLinkToSearch(getDir(loc)));
		navi.add(page.createNaviStatus(realm.getID()));
		container.add(navi);

		container.add(createMenu(Page_CatalogIndex));
		container.add(EdbDoc.createHeading(2, stitle));

		final String Category_Miscellaneous = "その他";
		Map<String, List<T73Catalog>> m_categories = new TreeMap<String, List<T73Catalog>> ();

		for (T73Catalog cat : realm.getCatalog()) {
			if (!cat.useGlobalIndex()) continue;
			T73File file = cat.getT73File();
			// On T73OUT, entries from the in side are remapped to their out-side copy; entries
			// whose file does not exist are dropped.
			if (loc == T73OUT && realm.isInInside(file)) {
				file = realm.changeLocationTo(T73OUT, file);
			}
			if (!file.exists()) continue;
			// Keeps only entries whose file lies in this location's own tree, so each catalog page
			// lists only its own location.
			switch (loc) {
			case T73IN:
				if (!realm.isInInside(file)) continue;
				break;
			case T73OUT:
				if (!realm.isInOutside(file)) continue;
				break;
			case T73SHARE:
				if (!realm.isInShare(file)) continue;
				break;
			}
			String category = cat.getCategory();
			if (TextUtility.textIsValid(category)) {
				// Only the part before the first "/" is used: "規程/人事" gives "規程". A leading slash
				// (idx 0) keeps the whole string, and an empty category falls under "その他".
				int idx = category.indexOf("/");
				if (idx > 0) {
					category = category.substring(0, idx);
				}
			} else {
				category = Category_Miscellaneous;
			}
			List<T73Catalog> l_catalog = m_categories.get(category);
			if (l_catalog == null) {
				m_categories.put(category, l_catalog = new ArrayList<T73Catalog> ());
			}
			l_catalog.add(cat);
		}

		EdbDoc.Container container21 = new EdbDoc.Container();
		if (m_categories.size() > 0) {
			int catno = 0;
			for (String category : m_categories.keySet()) {
				// The TreeMap lists categories in sorted order, except "その他", which is held back
				// and appended last. The ids run category-1, category-2, ... in output order.
				if (Category_Miscellaneous.equals(category)) continue;
				container21.add(CatalogIndex.makeCatalogIndexContent(mgr, category, null, "category-" + (++catno), loc, m_categories.get(category)));
			}
			if (m_categories.get(Category_Miscellaneous) != null) {
				container21.add(CatalogIndex.makeCatalogIndexContent(mgr, Category_Miscellaneous, null, "category-" + (++catno), loc, m_categories.get(Category_Miscellaneous)));
			}
		} else {
			// With no matching entry, a single "no catalogs registered" paragraph replaces the
			// category list.
			container21.add(EdbDoc.createParagraph("現在登録されている目録はありません．"));
		}
		container.add(container21.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)).print(doc);

		page.footer(false);
		page.end();
		page.close(0);
	}

}
