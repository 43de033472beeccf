/*
 * Sets up and tears down one division realm. initialize takes the realm lock, rebuilds the
 * designated-folder data for webInHome and webOutHome, registers access and catalog entries,
 * creates the folders, and reloads group and synergy. Each designated folder from the manager is
 * cloned for each realm folder, and aggregate folders are kept only when hasAggregationFolder is
 * true. With T73.isMachine set, access, catalog and folder creation are skipped and terminate does
 * nothing, while normalDivision decides which designated folders are created on each side.
 */
package jp.ac.ixteria.db.t73;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * 組織を表す部局。
 */
public abstract class T73Division extends T73Realm {

	@Override
	public boolean isDivision() { return true; }

	@Override
	public boolean isPersonnel() { return false; }

	protected boolean normalDivision = true;

	protected Set<T73File> aggregationFolders = new HashSet<>();

	@Override
	boolean isAggregationFolder (T73File dir) { return aggregationFolders.contains(dir); }

	@Override
	String getFolderName () { return realmId + "-" + name; }

	@Override
	String getGroupName () { return "@" + getFolderName(); }

	public T73Division (String i, String n, String on, String sit, String up, T73Boolean m, T73Boolean a) {
		super (i, n, on, sit, up, m, a);
	}

	private static String DESIGNATED = "@designated";

	/**
	 * このインスタンスが表す部局に関する設定を構築する。<br>
	 * 指定フォルダの設定、アクセス設定とカタログの登録、フォルダの作成、グループとシナジーの再読み込みを行う。
	 */
	@Override
	public void initialize () {
		realmLock (true);
		try {
			initialize0 ();
			// clearAccessGroupCache runs inside the lock after the settings are rebuilt, and the
			// finally block releases the lock even when initialize0 throws.
			clearAccessGroupCache();
		} finally {
			realmUnlock (true);
		}
	}

	private void initialize0 () {
		initializeRealm ();
		aggregationFolders = new HashSet<>();
		realmDesignatedFolders = new HashMap<>();
		// The counter is incremented before each use, so the first catalog entry gets order
		// 1000001 and later ones follow in manager order.
		int catalog_order = 1000000;
		for (DesignatedFolder df : manager.getDesignatedFolders()) {
			// Aggregate folders are skipped entirely when this realm has no aggregation folder.
			if (df.aggregate.isTrue() && !hasAggregationFolder.isTrue()) continue;
			// webInHome側の指定フォルダの設定データを作る。
			T73File folder = webInHome.concatenate (df.name);
			DesignatedFolder mydf = df.createClone(folder);
			realmDesignatedFolders.put (folder, mydf);
			// The cause file sits beside the folder under the fixed DESIGNATED name, so the access
			// and catalog entries of one folder share one cause.
			T73File cause = folder.replaceName(DESIGNATED);
			if (normalDivision && mydf.aggregate.isTrue() && mydf.export.isTrue())
				mydf.export = new T73Boolean();  // aggregate=true,export=trueの場合はexportを既定値に戻す。
			if (df.aggregate.isTrue()) aggregationFolders.add (webInHome.concatenate (df.name));
			if (!T73.isMachine && !mydf.export.isInherit()) {
				psAccess.register (new T73Access (folder.getName(), "", "", "", mydf.export.toString(), "", "", cause));
			}
			if (!T73.isMachine) {
				// The old catalog entry is removed first, so a folder whose title and description
				// are both no longer valid loses its entry.
				psCatalog.remove (folder.getName(), cause);
				if (TextUtility.textIsValid (df.title) || TextUtility.textIsValid (df.description)) {
					psCatalog.register
						(new T73Catalog (folder.getName(), "", df.title, df.description, "", "",
										 "PageIndexOnly", cause,
										 ++catalog_order));
				}
			}
			// webOutHome側の指定フォルダの設定データを作る。
			{
				folder = webOutHome.concatenate (df.name);
				// Only the webInHome clone has export adjusted; the webOutHome clone keeps the
				// manager's values.
				realmDesignatedFolders.put (folder, df.createClone(folder));
			}
		}
		if (!T73.isMachine) makeFolders (manager.getDesignatedFolders());
		this.reloadGroup (false);
		reloadSynergy(false);
	}

	/**
	 * このインスタンスが表す部局に関する設定を終了させる。
	 */
	@Override
	public void terminate () {
		if (T73.isMachine) return;
		realmLock(true);
		try {
			terminateRealm();
		} finally {
			realmUnlock(true);
		}
	}

	@Override
	T73Group getPrimaryGroup () {
		T73Group group = manager.getGroupByName (getGroupName());
		// A new empty T73Group stands in when none is registered, so this never returns null.
		if (group == null) {
			group = new T73Group();
		}
		return group;
	}

	private void makeFolders (T73File pdir, List<DesignatedFolder> folders,
							  boolean onlyAggr,
							  boolean onlyExp
			) {
		for (DesignatedFolder df : folders) {
			// && binds tighter than ||, so a folder is skipped if any one of the four tests holds;
			// with onlyExp true, only exported non-aggregate folders remain.
			if (df.aggregate.isTrue() && !hasAggregationFolder.isTrue()
				|| onlyAggr && !df.aggregate.isTrue()
				|| onlyExp && df.aggregate.isTrue()
				|| onlyExp && !df.export.isTrue()
				) continue;
			// 親フォルダの下に指定フォルダを作成
			T73File cdir = pdir.concatenate (df.name);
			if (!cdir.exists()) {
				cdir.mkdir();
				// Only newly created folders are queued for configuration.
				addToBeConfigured (cdir);
			}
		}
	}
	
	/**
	 * このレルムに紐付く指定フォルダをすべて作成する。
	 * @param folders 指定フォルダ群
	 */
	private void makeFolders (List<DesignatedFolder> folders) {
		for (T73File dir : new T73File[] { webInHome }) {
			if (!dir.exists()) {
				dir.mkdir();
				addToBeConfigured (dir);
			}
			// For a normal division both flags are false here, so every allowed folder is created
			// under webInHome; for other divisions only aggregate folders are.
			makeFolders (dir, folders, !normalDivision, false);
		}
		for (T73File dir : new T73File[] { webOutHome }) {
			if (!dir.exists()) {
				dir.mkdir();
				addToBeConfigured (dir);
			}
			// A normal division gets only exported non-aggregate folders under webOutHome; other
			// divisions get only aggregate folders.
			makeFolders (dir, folders, !normalDivision, normalDivision);
		}
		if (normalDivision) {
			// webShareHome is created only for normal divisions.
			for (T73File dir : new T73File[] { webShareHome }) {
				if (!dir.exists()) {
					dir.mkdir();
					addToBeConfigured (dir);
				}
			}
		}
		if (!realmConfigDir.exists()) {
			realmConfigDir.mkdir();
			addToBeConfigured (realmConfigDir);
		}
	}


}
