import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.mtmp2.Category;
import jp.ac.ixteria.db.mtmp2.MTMP2Editor;
import jp.ac.ixteria.db.mtmp2.MTMPEditor;
import jp.ac.ixteria.db.mtmp2.MTMPEditorManager;
import jp.ac.ixteria.db.mtmp2.MTMPStorage;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.gui.UTLFEditor;
import jp.ac.ixteria.db.utlf.gui.UTLFHandler;
import jp.ac.ixteria.db.utlf.gui.UTLFManager;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.gui.EdbWindow;

/**
 * 中期目標・中期計画エディタのUTLFハンドラ．UTLFOpenerが第2期のマスター文書，計画文書を開くときに
 * クラス名で読み込み，newUTLFHandlerでハンドラを得る．
 * 文書のあるディレクトリをストレージとし，マスター文書はそのままMTMP2Editorで開く．計画文書は，
 * 同じディレクトリのマスター（mtmp.utlf）をMTMP2Editorで開き，ファイル名を計画コードとしてその計画の
 * エディタを開く．計画の記録は「計画コード.utlf」，担当者リストは「maintainer.utlf」として読み書きされる．
 */
public class Main implements UTLFHandler, MTMPEditorManager {

	/** マスター文書のファイル名（MTMPEditorが保存する既定の名前） */
	static final String MASTER_FILE = "mtmp.utlf";
	/** 担当者リストのファイル名 */
	static final String MAINTAINER_FILE = "maintainer.utlf";

	static EDB edb;
	UTLFManager manager;
	private List<EditorEntry> entries = new ArrayList<>();

	private Main(UTLFManager mgr) {
		manager = mgr;
	}

	/**
	 * ハンドラを作る
	 * @param mgr UTLFマネージャ
	 * @return ハンドラ
	 */
	public static UTLFHandler newUTLFHandler(UTLFManager mgr) {
		// Each call replaces the shared static EDB, so every handler and FileStorage created
		// afterwards uses the newest one.
		edb = new EDB();
		edb.standalone();
		return new Main(mgr);
	}

	@Override
	public boolean utlfHandlerOpenEditor(File file, UTLF utlf) {
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			// This probe has neither master file nor master UTLF; it is used only to read the two
			// format names, and its retrieveMaster would return null.
			MTMPStorage.MTMP2 probe = new FileStorage(edb, dir, null, null);
			if (probe.getFormatOfMaster().equals(utlf.getFormat())) {
				// The master already read is passed in, so retrieveMaster returns it without
				// reading the file again.
				new MTMP2Editor(this, new FileStorage(edb, dir, file, utlf));
				return true;
			}
			if (probe.getFormatOfPlan().equals(utlf.getFormat())) {
				// The plan file's own UTLF is not passed on; the master is read lazily from
				// mtmp.utlf in the same directory, and the plan is read again through
				// retrieveContent(code).
				MTMP2Editor ed = new MTMP2Editor(this, new FileStorage(edb, dir, new File(dir, MASTER_FILE), null));
				// Only the last extension is removed, e.g. "A-1.utlf" gives "A-1" and "x.y.utlf"
				// gives "x.y"; a name without a dot stays unchanged.
				String code = file.getName().replaceAll("\\.[^.]*$", "");
				ed.openCEditor(code);
				return true;
			}
		} catch (UTLFException ex) {
			System.err.println(ex);
		}
		// Reached when the format is neither master nor plan, or when a UTLFException occurred.
		return false;
	}

	@Override
	public boolean utlfHandlerOpenEditor(URL url, UTLF utlf) {
		// Only documents in a local directory can be opened, since the directory is the storage.
		if (!"file".equals(url.getProtocol())) return false;
		try {
			return utlfHandlerOpenEditor(new File(url.toURI()), utlf);
		} catch (URISyntaxException ex) {
			System.err.println(ex);
			return false;
		}
	}

	@Override
	public EDB getEDB() {
		return edb;
	}

	/**
	 * 開いたエディタをUTLFマネージャに知らせる（マネージャは最後のエディタが閉じるまで動き続ける）
	 */
	@Override
	public void mtmpEditorManagerEditorOpened(EdbWindow w) {
		EditorEntry e = new EditorEntry(w);
		entries.add(e);
		manager.utlfManagerEditorOpened(e);
	}

	@Override
	public void mtmpEditorManagerEditorClosed(EdbWindow w) {
		// This loop iterates over a copy so that removing entries does not break it; every entry
		// holding this same window object is removed and reported.
		for (EditorEntry e : new ArrayList<>(entries)) {
			if (e.window != w) continue;
			entries.remove(e);
			manager.utlfManagerEditorClosed(e);
		}
	}

	/**
	 * UTLFマネージャに登録するエディタ
	 */
	static class EditorEntry implements UTLFEditor {
		EdbWindow window;
		EditorEntry(EdbWindow w) { window = w; }
		@Override
		public boolean utlfEditorIsModified() {
			// A window that is not an MTMPEditor always counts as unmodified.
			return (window instanceof MTMPEditor) && ((MTMPEditor<?>) window).isModified();
		}
		@Override
		public void utlfEditorClose() {
			window.edbWindowClose(false);
		}
	}

	/**
	 * ディレクトリをストレージとする第2期のストレージ
	 */
	static class FileStorage extends MTMPStorage.MTMP2 {
		File dir;
		File masterFile;
		UTLF master;

		FileStorage(EDB ec, File d, File mf, UTLF m) {
			super(ec);
			dir = d;
			masterFile = mf;
			master = m;
		}

		/**
		 * Returns null both for a missing file and for a read error, so callers cannot tell them
		 * apart.
		 */
		private UTLF read(File f) {
			if (!f.exists()) return null;
			try {
				return new UTLF(f);
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
				return null;
			}
		}

		private boolean write(File f, UTLF u) {
			try {
				u.save(f);
				return true;
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
				return false;
			}
		}

		@Override
		public List<String> retrieveContentHistory(String code) {
			return new ArrayList<>();
		}
		@Override
		public UTLF retrieveContent(String code) {
			return read(new File(dir, code + ".utlf"));
		}
		@Override
		public UTLF retrieveContent(String code, String timestamp) {
			// The timestamp is ignored and the current file is returned, since this storage keeps
			// no history.
			return retrieveContent(code);
		}
		/**
		 * Every document in the directory other than the master and the maintainer list, keyed by
		 * its file name without ".utlf".
		 */
		@Override
		public Map<String, UTLF> retrieveContentAll() {
			TreeMap<String, UTLF> map = new TreeMap<>();
			String[] files = dir.list();
			// dir.list() returns null when dir is not a directory or cannot be read.
			if (files == null) return map;
			for (String f : files) {
				if (!f.endsWith(".utlf") || f.equals(MAINTAINER_FILE)) continue;
				// Only a known master file is skipped; with masterFile null, mtmp.utlf is listed
				// like any other document.
				if (masterFile != null && f.equals(masterFile.getName())) continue;
				UTLF u = read(new File(dir, f));
				// 5 is the length of ".utlf", so "A-1.utlf" gives the key "A-1"; the TreeMap keeps
				// keys sorted.
				if (u != null) map.put(f.substring(0, f.length() - 5), u);
			}
			return map;
		}
		@Override
		public UTLF retrieveMaster() {
			// A failed read leaves master null, so the next call tries the file again.
			if (master == null && masterFile != null) master = read(masterFile);
			return master;
		}
		@Override
		public UTLF retrieveMaintainer() {
			return read(new File(dir, MAINTAINER_FILE));
		}
		@Override
		public boolean storeContent(String code, UTLF u) {
			return write(new File(dir, code + ".utlf"), u);
		}
		@Override
		public boolean storeMaster(UTLF u) {
			// Without a master file nothing is written and false is returned.
			return masterFile != null && write(masterFile, u);
		}
		@Override
		public boolean storeMaintainer(UTLF u) {
			return write(new File(dir, MAINTAINER_FILE), u);
		}
		@Override
		public boolean canRead(Category cat) {
			return true;
		}
		@Override
		public boolean canWrite(Category cat) {
			return true;
		}
		@Override
		public Set<String> getListOfDocuments(String d) {
			return new HashSet<>();
		}
	}
}
