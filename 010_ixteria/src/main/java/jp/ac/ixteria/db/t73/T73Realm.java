/*
 * Runs one realm: a home folder mirrored under the web in, out and share roots, where
 * configuration spreadsheets drive file replication, export, access groups, actions, catalogs and
 * notifications. Callers queue Commands through addCommand. execute drains them and turns PROCESS
 * commands into entries on a separate process queue, which process() handles under the realm write
 * lock. Each entry grows into a ProcessStatus pass that reloads configuration, copies or deletes
 * files and queues folders for reconfiguration. postProcessing then hands copies to a
 * FileReplicator, starts a background importer and rebuilds queued folders. Rule tables are
 * RDB-backed and named with a prefix plus the realm id, and lookups that cross realms take the
 * owning realm's read lock through getGovernor.
 */
package jp.ac.ixteria.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

public abstract class T73Realm extends TaskWorkers 
		implements T73Group.GroupResolver{
	/**
	 * Wraps a Command so a later stage can put it back on this realm's queue; doNotify goes
	 * through addCommand, so the command is dropped when T73.isMachine is set.
	 */
	public class Notifier{
		Command cmd;
		Notifier(Command command){
			this.cmd = command;
		}
		public void doNotify(){
			addCommand(cmd);
		}
	}
	public Notifier createNotifier(Command cmd){
		return new Notifier(cmd);
	}

	public enum OP {
		INITIALIZE, TERMINATE, PROCESS, RECONFIGURE, PROCESS_ALL, SCAN_CONFIG, 
		CHECK_REPLICATED, CHECK_REPLICATED_BODY, IMPORT,
		UPDATE_GROUP_RESULT, IDLING, NOP
	}
	/**
	 * Unit of work for execute: op selects the action, while file and uid are read only for
	 * PROCESS, where they become a ProcessElement on the process queue.
	 */
	public static class Command {
		OP op;
		T73File file;
		T73User.UID uid;
		public Command(OP op, T73File file, T73User.UID uid) {
			this.op = op;
			this.file = file;
			this.uid = uid;
		}
	}

	/**
	 * True while commands, process-queue entries or pending post actions remain; unlike
	 * commandQueueIsEmpty it also counts postActions, which only idling consumes.
	 */
	public boolean hasJob(){
		return !commandQueue.isEmpty() || !processQueueIsEmpty() || hasIdlingJob();
	}
	/**
	 * Thread-safe inbox that addCommand fills from any thread and only execute drains.
	 */
	private ConcurrentLinkedQueue<Command> commandQueue = new ConcurrentLinkedQueue<>();
	public boolean commandQueueIsEmpty(){
		return commandQueue.isEmpty() && processQueueIsEmpty();
	}
	public void addCommand(Command cmd){
		if(!T73.isMachine)	commandQueue.add(cmd);
	}
	abstract void initialize();
	abstract void terminate();
	/**
	 * Drains the command queue in arrival order. After it, leftover process entries run, then
	 * post-processing if the common division has its replicated table. DONE is logged only when
	 * some processing or post-processing actually did work.
	 */
	public void execute(){
		if(T73.isMachine) return;
		
		boolean execed=false;
		while(!commandQueue.isEmpty()){
			Command cmd = commandQueue.poll();
			// poll returns null when another consumer emptied the queue between the isEmpty check
			// and this call.
			if (cmd == null)	continue;
			
			// PROCESS commands only enqueue and never trigger processing by themselves, so a run
			// of them is batched until the next other command or the end of the loop.
			if (cmd.op == OP.PROCESS) {
				addProcessQueue(cmd.file, cmd.uid);
				continue;
			}
			// Pending process entries run before each non-PROCESS command, so that command sees
			// the effect of files queued ahead of it.
			if (!processQueueIsEmpty()) {
				if(process()) execed=true;
			}

			switch (cmd.op) {
			case INITIALIZE:
				initialize();
				break;
			case SCAN_CONFIG:
				scanConfiguration();
				break;
			case IMPORT:
				importExternalContent();
				break;
			case RECONFIGURE:
				reconfigure();
				break;
			case PROCESS_ALL:
				processAll();
				break;
			case CHECK_REPLICATED:
				checkReplicated(false);
				break;
			case CHECK_REPLICATED_BODY:
				checkReplicated(true);
				break;
			case UPDATE_GROUP_RESULT:
				makeGroupResult();
				break;
			case TERMINATE:
				terminate();
				break;
			case IDLING:
				idling();
				break;
			}
			// A common division stops after one non-PROCESS command per call and leaves the rest
			// queued for the next execute.
			if (isCommonDivision()) break;
		}
		if (!processQueueIsEmpty()) {
			if(process()) execed=true;
		}

		// Post-processing waits until the manager's common division exists and has its
		// psReplicated table, which initializeRealm assigns.
		T73CommonDivision commonDiv = manager.getCommonDivision();
		if(commonDiv != null && commonDiv.psReplicated != null){
			if(postProcessing()) execed=true;
		}

		if(execed) System.err.println(T73.getTimeString()+" "+folderName+" : DONE.");
	}

	/**
	 * Assigned by setManager; group lookup, getGovernor, common-division access and message
	 * dispatch all go through it, so it must be set before those run.
	 */
	T73Manager manager = null;
	protected String realmId, name, officialName, situation, upperId;
	protected T73Boolean create, hasAggregationFolder;
	protected String folderName;
	protected T73File webInHome, webOutHome, webShareHome, realmConfigDir;

	public void setManager(T73Manager mgr) {
		super.setParentTaskWorkers(mgr);
		this.manager = mgr;
	}
	abstract String getFolderName();
	/**
	 * replicateOne0 refuses non-export copies from sources whose depth is at least this minus one;
	 * e.g. with 5, a source already four hops from its original is not copied further.
	 */
	public int maxReplicationDepth = T73.MaxReplicationDepth;
	private FileReplicator fileReplicator;
	public String getID() {
		return realmId;
	}
	String getName() {
		return name;
	}
	String getOfficialName() {
		return officialName;
	}
	String getSituation() {
		return situation;
	}
	/**
	 * Never returns null or an invalid text, only the stored id or an empty string.
	 */
	String getUpperID() {
		return TextUtility.textIsValid(upperId) ? upperId : "";
	}
	public T73Boolean getCreation() {
		return create;
	}
	public T73Boolean getHasAggregationFolder() {
		return hasAggregationFolder;
	}
	abstract String getGroupName();

	/**
	 * folderName comes from the subclass's getFolderName, called here before subclass fields are
	 * initialised, so that method cannot rely on them; the three homes share that folder name
	 * under different web roots, and the config directory lies under the in home.
	 */
	public T73Realm(String id, String name, String officialName, String situation, String upperId, 
			T73Boolean create, T73Boolean hasAggregationFolder) {
		this.realmId = id;
		this.name = name;
		this.officialName = officialName;
		this.situation = situation;
		this.upperId = upperId;
		this.create = create;
		this.hasAggregationFolder = hasAggregationFolder;

		folderName = getFolderName();
		webInHome = T73.WebDataIn.concatenate(folderName);
		webOutHome = T73.WebDataOut.concatenate(folderName);
		webShareHome = T73.WebDataShare.concatenate(folderName);
		realmConfigDir = webInHome.concatenate(T73.ConfigDirName);		
	}
	
	/**
	 * Write lock for processing queue entries, processAll and full rescans; read lock for
	 * reconfiguration, audits and cross-realm lookups. Being reentrant, a thread already holding
	 * this realm's lock can take the read lock again during nested lookups.
	 */
	private ReentrantReadWriteLock realmLocker = new ReentrantReadWriteLock();
	/**
	 * Every call must be paired with realmUnlock using the same flag, which callers here do in a
	 * finally block.
	 */
	protected void realmLock(boolean write){
		if(write){
			realmLocker.writeLock().lock();
		}else{
			realmLocker.readLock().lock();
		}
	}
	protected void realmUnlock(boolean write){
		if(write){
			realmLocker.writeLock().unlock();
		}else{
			realmLocker.readLock().unlock();
		}
	}

	/**
	 * Rule tables built in initializeRealm: psReplication holds configured replication rules,
	 * psReplicated the replications actually carried out, psImport URL imports, and the others
	 * access, action, catalog, dependency and notification entries. Entries are tied to the
	 * configuration file (cause) that produced them, so a reload can remove and rebuild exactly
	 * that file's share.
	 */
	protected T73Replication.ProcessSet psReplication;
	protected T73Replication.ImportSet psImport;
	protected T73Replication.ProcessSet psReplicated;
	protected T73Access.AccessSet psAccess;
	protected T73Action.ActionSet psAction;
	protected T73Catalog.CatalogSet psCatalog;
	protected T73Depends.DepSet psDepends;
	protected T73Notify.NotifySet psNotify;

	List<T73Action> getActions(T73File dir){
		return psAction.retrieveByFolder(dir);
	}
	List<T73Catalog> getCatalogByFolder(T73File dir){
		return psCatalog.retrieveByFolder(dir);
	}
	List<T73Catalog> getCatalogByFile(T73File file){
		return psCatalog.retrieveByFile(file);
	}
	List<T73Catalog> getCatalog(){
		return psCatalog.retrieveAll();
	}
	
	/**
	 * rdbCachePossessioners are flushed together by clearCaches and polled by isRdbUpdated;
	 * rdbSetAccessors are reloaded by rdbRetrieveAll after each processed entry that changed
	 * something.
	 */
	private ArrayList<T73RDBCache> rdbCachePossessioners = new ArrayList<>();
	private ArrayList<T73RDBSet> rdbSetAccessors = new ArrayList<>();
	private T73FolderInfo folderInfo;
	private T73Context context;
	/**
	 * Table names are these prefixes followed by the realm id, e.g. realm id x gives the table
	 * context_x.
	 */
	private static final String TN_Context_prefix = "context_";
	private static final String TN_Replication_prefix = "replication_";
	private static final String TN_Import_prefix = "import_";
	private static final String TN_Replicated_prefix = "replicated_";
	private static final String TN_Access_prefix = "access_";
	private static final String TN_Action_prefix = "action_";
	private static final String TN_Catalog_prefix = "catalog_";
	private static final String TN_Depends_prefix = "depends_";
	private static final String TN_Notify_prefix = "notify_";
	private static final String TN_Folder_prefix = "folder_";

	/**
	 * Records that dst was produced from src, tagged with the mechanism and the causing
	 * configuration, so getDependencies, getProducts and reloadAction can later walk or undo it.
	 */
	public void registerDepends(T73File dst, T73File src, String tag, String opt, T73File cause) {
		psDepends.register(new T73Depends(dst, src, tag, opt, cause));
	}
	public void removeDepends(T73File dst, T73File src, String tag, T73File cause) {
		psDepends.remove(dst, src, tag, cause);
	}
	public List<T73Depends> getDependsByCause(T73File cause) {
		return psDepends.retrieveByCause(cause);
	}
	/**
	 * Collects every source file was built from, transitively; set doubles as the visited set so
	 * cycles end, and each hop runs in the source's governing realm under its read lock. E.g. c
	 * made from b and b made from a gives {b, a}.
	 */
	private void getDependencies(T73File file, Set<T73File> set){
		List<T73Depends> deps = psDepends.retrieveByDestination(file);
		for(T73Depends dep: deps){
			T73File src = dep.getSource();
			if(set.contains(src)) continue;
			set.add(src);
			T73Realm gov = getGovernor(src);
			gov.realmLock(false);
			try{
				gov.getDependencies(src, set);
			}finally{
				gov.realmUnlock(false);
			}
		}
	}
	public Set<T73File> getDependencies(T73File file){
		Set<T73File> set = new HashSet<>();
		getDependencies(file, set);
		return set;
	}
	/**
	 * Returns the longest chain of sources behind file, 0 when it has none. A source already
	 * visited is skipped, so a file reached along two paths counts only along the first. E.g. c
	 * from b and b from a: depth(a)=0, depth(b)=1, depth(c)=2.
	 */
	private int getDependenciesDepth(T73File file, Set<T73File> set){
		List<T73Depends> deps = psDepends.retrieveByDestination(file);
		if(deps.size() == 0){
			return 0;
		}else{
			int depth = 1;
			for(T73Depends dep: deps){
				T73File src = dep.getSource();
				if(set.contains(src)) continue;
				set.add(src);
				T73Realm gov = getGovernor(src);
				gov.realmLock(false);
				try{
					int d = gov.getDependenciesDepth(src, set) + 1;
					if(d > depth) depth = d;
				}finally{
					gov.realmUnlock(false);
				}
			}
			return depth;
		}
	}
	public int getDependenciesDepth(T73File file){
		return getDependenciesDepth(file, new HashSet<>());
	}
	/**
	 * Collects files derived from file; a product governed by another realm is included but its
	 * own products are not followed.
	 */
	private void getProducts(T73File file, Set<T73File> set){
		List<T73Depends> deps = psDepends.retrieveBySource(file);
		for(T73Depends dep: deps){
			T73File dst = dep.getDestination();
			if(set.contains(dst)) continue;
			set.add(dst);
			T73Realm gov = getGovernor(dst);
			if(gov == this){
				gov.realmLock(false);
				try{
					gov.getProducts(dst, set);
				}finally{
					gov.realmUnlock(false);
				}
			}
		}
	}
	public Set<T73File> getProducts(T73File file){
		Set<T73File> set = new HashSet<>();
		getProducts(file, set);
		return set;
	}
	
	/**
	 * On the machine side nothing is written and false is returned.
	 */
	boolean registerFolderInfo(T73FolderInfo.Usage fi){
		if(T73.isMachine) return false;
		return folderInfo.register(fi);
	}
	T73FolderInfo.Usage retrieveFolderInfo(T73File folder){
		return folderInfo.retrieveByFolder(folder);
	}
	/**
	 * with_below removes the folder's entry and every entry beneath it; otherwise only the
	 * folder's own entry goes.
	 */
	boolean removeFolderInfo(T73File folder, boolean with_below){
		if(T73.isMachine) return false;
		if(with_below) return folderInfo.removeSelfAndBelow(folder);
		return folderInfo.remove(folder);
	}

	
	boolean registerContext(T73File file, CharSequence content){
		return context.register(file, content);
	}
	boolean registerContextUTLF(T73File file, UTLF utlf){
		return context.registerUTLF(file, utlf);
	}
	boolean removeContext(T73File file){
		return context.remove(file);
	}
	String retrieveContext(T73File file){
		return context.retrieve(file);
	}
	UTLF retrieveContextUTLF(T73File file){
		return context.retrieveUTLF(file);
	}
	
	/**
	 * Passed as the refresh argument when reloadSynergy loads from a configuration file that does
	 * not exist.
	 */
	static final boolean RENEW = false;
	/**
	 * True only for the three home folders themselves; isGovernor adds everything under them.
	 */
	boolean isHome(T73File fn) {
		if (webInHome.equals(fn)) {
			return true;
		}
		if (webOutHome.equals(fn)) {
			return true;
		}
		if (webShareHome.equals(fn)) {
			return true;
		}
		return false;
	}
	boolean isInInside(T73File fn) {
		return webInHome.isAncestorOf(fn);
	}
	boolean isInOutside(T73File fn) {
		return webOutHome.isAncestorOf(fn);
	}
	boolean isInShare(T73File fn) {
		return webShareHome.isAncestorOf(fn);
	}
	/**
	 * A realm governs its three homes and anything beneath them; getGovernor asks the manager for
	 * other paths.
	 */
	public boolean isGovernor(T73File fn) {
		return isHome(fn) || webInHome.isAncestorOf(fn)
				|| webOutHome.isAncestorOf(fn) || webShareHome.isAncestorOf(fn);
	}

	/**
	 * Strips whichever home contains f, giving the realm-relative path, e.g. in-home/a/b.doc
	 * becomes a/b.doc. Returns null for files outside all three homes, which processExport treats
	 * as nothing to do.
	 */
	String webToLocalPath(T73File f) {
		if (webInHome.isAncestorOf(f)) {
			return f.getDecendantPath(webInHome);
		} else if (webOutHome.isAncestorOf(f)) {
			return f.getDecendantPath(webOutHome);
		} else if (webShareHome.isAncestorOf(f)) {
			return f.getDecendantPath(webShareHome);
		} else {
			return null;
		}
	}

	T73File localToWeb(T73.T73Location loc, String f) {
		switch (loc) {
		case T73IN:
			return webInHome.concatenate(f);
		case T73OUT:
			return webOutHome.concatenate(f);
		case T73SHARE:
			return webShareHome.concatenate(f);
		default:
			return null;
		}
	}

	/**
	 * Moves a file to the same relative path under another home, e.g. an in-home file to its
	 * export twin in the out home.
	 */
	T73File changeLocationTo(T73.T73Location loc, T73File src) {
		return localToWeb(loc, webToLocalPath(src));
	}

	T73File getWebHome(T73.T73Location loc) {
		switch (loc) {
		case T73IN:
			return webInHome;
		case T73OUT:
			return webOutHome;
		case T73SHARE:
			return webShareHome;
		default:
			return null;
		}
	}

	File localToUnixFile(T73.T73Location loc, String f) {
		T73File file = localToWeb(loc, f);
		if (file == null) return null;
		return file.getUnixFile();
	}

	/**
	 * Regenerates folder configuration for the whole realm under the read lock: access cache
	 * cleared, rule tables reloaded, both folder trees rebuilt, and the folder-info workers
	 * awaited before their statistics are printed and reset. Caches are cleared after the lock is
	 * released, and only if some table reports an update.
	 */
	public void reconfigure() {
		realmLock(false);
		try {
			clearAccessGroupCache();
			rdbRetrieveAll();
			new T73IOFolder(2, this, webInHome, webOutHome, officialName, 
					situation).reconfigure(false, true);
			new T73ShareFolder(2, this, webShareHome, officialName, situation).
			reconfigure(false, true);
			folderInfo.waitForWorkers();
			System.err.print(T73.getTimeString()+" ");
			folderInfo.printWorkersStatistics(System.err);
			folderInfo.resetWorkersStatistics();
		}finally{
			realmUnlock(false);
		}
		if (isRdbUpdated()) {
			clearCaches();
		}
	}
	
	public void processAll() {
		realmLock(true);
		try {
			for(T73File home: new T73File[]{webInHome, webShareHome}){
				String[] list = home.sortedList();
				if(list != null) for(String fn: list){
					if(fn.startsWith(".")) continue;
					if("@WebBrowse.url".equals(fn)) continue;
					addProcessQueue(home.concatenate(fn), null);
				}
			}
		}finally{
			realmUnlock(true);
		}
	}
	/**
	 * Builds every rule table object for this realm. Database tables are created only on the
	 * non-machine side, and an SQLException there is printed and initialisation carries on. The
	 * context table is in neither list, and psAction, psDepends, psNotify and folderInfo are not
	 * reloaded by rdbRetrieveAll.
	 */
	protected void initializeRealm() {
		if(!T73.isMachine) fileReplicator = new FileReplicator();
		context = new T73Context(TN_Context_prefix+realmId);
		psReplication = new T73Replication.ProcessSet(TN_Replication_prefix+realmId, true);
		psImport = new T73Replication.ImportSet(TN_Import_prefix+realmId);
		psReplicated = new T73Replication.ProcessSet(TN_Replicated_prefix+realmId, false);
		psAccess = new T73Access.AccessSet(TN_Access_prefix+realmId);
		psAction = new T73Action.ActionSet(TN_Action_prefix+realmId);
		psCatalog = new T73Catalog.CatalogSet(TN_Catalog_prefix+realmId);
		psDepends = new T73Depends.DepSet(TN_Depends_prefix+realmId);
		psNotify = new T73Notify.NotifySet(TN_Notify_prefix+realmId);
		folderInfo = new T73FolderInfo(TN_Folder_prefix+realmId);
		if(!T73.isMachine){
			try {
				context.createTable(false);
				psReplication.createTable(false);
				psImport.createTable(false);
				psReplicated.createTable(false);
				psAccess.createTable(false);
				psAction.createTable(false);
				psCatalog.createTable(false);
				psDepends.createTable(false);
				psNotify.createTable(false);
				folderInfo.createTable(false);
			} catch (SQLException ex) {
				T73RDB.printSQLError(System.err, getClass() + ".initializeRealm()", ex);
			}
		}
		rdbCachePossessioners.add(psReplication);
		rdbCachePossessioners.add(psReplicated);
		rdbCachePossessioners.add(psImport);
		rdbCachePossessioners.add(psAccess);
		rdbCachePossessioners.add(psAction);
		rdbCachePossessioners.add(psCatalog);
		rdbCachePossessioners.add(psDepends);
		rdbCachePossessioners.add(psNotify);
		rdbCachePossessioners.add(folderInfo);

		rdbSetAccessors.add(psReplication);
		rdbSetAccessors.add(psReplicated);
		rdbSetAccessors.add(psImport);
		rdbSetAccessors.add(psAccess);
		rdbSetAccessors.add(psCatalog);
		
	}
	/**
	 * Blocks until the file replicator has finished its queued copies, then drops it;
	 * postProcessing reads fileReplicator, which is null after this.
	 */
	protected void terminateRealm() {
		if(T73.isMachine) return;
		if (fileReplicator != null) {
			fileReplicator.waitForWorkers();
		}
		fileReplicator = null;
	}


	/**
	 * Manager-wide groups win over this realm's local groups of the same name; hm_local_group is
	 * built by reloadGroup and is null until then.
	 */
	@Override
	public T73Group getGroupByName(String gn){
		T73Group gr = manager.getGroupByName(gn);
		if(gr != null) return gr;
		return hm_local_group.get(gn);
	}
	private T73Group primaryGroup;
	private Map<String, T73Group> hm_local_group;
	abstract T73Group getPrimaryGroup();
	void reloadGroup(boolean refresh) {

		primaryGroup = getPrimaryGroup();
		hm_local_group = new HashMap<>();
		hm_local_group.put("@MY", primaryGroup);
		hm_local_group.put("@無人", new T73Group());
		Map<String, T73Group> hm_group = T73Group.loadLocalGroup(this, realmConfigDir, refresh);
		if (hm_group == null) {
			hm_group = new HashMap<>();
			hm_group.put(name, primaryGroup);
		}
		for (String gn : hm_group.keySet()) {
			hm_local_group.put(gn, hm_group.get(gn));
		}
		if(!T73.isMachine && !realmConfigDir.concatenate("@group-結果.xls").exists()){
			System.err.println("Making @group-結果.xls ("+officialName+")");
			T73Group.saveLocalGroup(realmConfigDir, hm_group);
		}
	}
	public void makeGroupResult(){
		Map<String, T73Group> hm_group = T73Group.loadLocalGroup(this, realmConfigDir, false);
		if (hm_group == null) {
			hm_group = new HashMap<>();
			hm_group.put(name, primaryGroup);
		}
		T73Group.saveLocalGroup(realmConfigDir, hm_group);
	}

	private Map<T73File,T73Synergy> realmShareFolders = new HashMap<>();
	boolean isShareFolder(T73File dir) {
		return (realmShareFolders.get(dir) != null);
	}
	void reloadSynergy(boolean refresh) {
		if (T73.isMachine) return;

		T73File cause = realmConfigDir.concatenate("@T73教職協働.xls");
		Map<String, T73Synergy> map = null;
		try {
			if (cause.exists()) {
				if (cause.length() == 0) return;
				map = T73Synergy.load(this, cause, refresh);
				if (map == null) return;
			} else {
				map = T73Synergy.load(this, cause, RENEW);
				if (map == null) return;
			}
		} catch (UTLFException | IOException ex) {
			System.err.println("T73Realm.reloadSynergy: " + ex);
			return;
		}
		// Removing this file's access rules before re-registering makes entries deleted from the
		// file disappear.
		psAccess.remove(null, cause);
		if (cause.exists() && map != null) {
			realmShareFolders = new HashMap<>();

			if (map != null) for (String name : map.keySet()) {
				T73Synergy syn = map.get(name);
				if (syn.isEmpty()) continue;
				if (syn.hasError()) continue;
				T73File aFile = new T73File(syn.getPath(this));
				if (aFile == null) continue;

				if (!aFile.exists()) {
					aFile.mkdirs();
				}
				if (!aFile.isDirectory()) {
					syn.addStatus("フォルダを作成できません．");
				}
				syn.getWriterGroup(this, syn);
				syn.getReaderGroup(this, syn);
				syn.getNotifyGroup(this, syn);
				// The share entry's reader group fills both reader arguments of T73Access, the
				// export flag is true, and the rule is attached to the share folder path.
				T73Access acc = new T73Access(syn.getName(),
						syn.getWriter(),
						syn.getReader(),
						syn.getReader(),
						(new T73Boolean(true)).toString(),
						"",
						"",
						cause);
				acc.setPath(aFile);
				psAccess.register(acc);
				realmShareFolders.put(aFile, syn);
			}
			T73Synergy.save(cause.replaceName("@T73教職協働-結果.xls"), map, webShareHome);
		}else{
			removeContext(cause.replaceName(".T73教職協働.utlf"));
			cause.replaceName("@T73教職協働-結果.xls").delete();
		}
	}

	abstract boolean isAggregationFolder(T73File dir);
	/**
	 * Folders whose actions should run at the next idling call; addToBeConfigured adds folders
	 * that have actions, and idling drains the set.
	 */
	Set<T73File> postActions = Collections.synchronizedSet(new HashSet<>());
    /**
     * Folders with a designated role: they never count as empty or deletable, deleteDirectories
     * and deleteReplicatedAncestorsIfDeletable leave them in place, and processReplication
     * recreates them when missing.
     */
    protected Map<T73File, DesignatedFolder> realmDesignatedFolders = new HashMap<>();
    
	boolean isDesignatedFolder(T73File dir) {
		return realmDesignatedFolders.get(dir) != null;
	}


	public abstract boolean isDivision();
	public abstract boolean isNormalDivision();
	public abstract boolean isCommonDivision();
	public abstract boolean isPersonnel();
	abstract boolean toBeAggregated(T73File path);

	private static final int IDLING_TASKs = 1000;
	/**
	 * Grid task that runs clearCaches on the realm it is handed; clearCaches sends it to every
	 * machine with this realm's id.
	 */
	private static class CacheCleaner extends T73.MachineRealmExecutor{
		public CacheCleaner(String id){ super(id); }
		public boolean executeRealm(T73Realm realm){
			realm.clearCaches();
			return true;
		}
	}
	/**
	 * On the coordinating side the clear is first broadcast to the grid, with a RemoteException
	 * only printed; on machines that broadcast is skipped, so a CacheCleaner never rebroadcasts.
	 * Then the access cache is cleared and, across all tables in turn, caches cleared, update
	 * flags reset and spurs cleared.
	 */
	private void clearCaches(){
		if(!T73.isMachine && T73.t73grid != null){
    		try {
				T73.t73grid.executeTaskAll(new CacheCleaner(realmId));
			} catch (RemoteException ex) {
				System.err.println(ex);
			}
		}
		clearAccessGroupCache();
		for(T73RDBCache cp: rdbCachePossessioners) cp.clearCache();
		for(T73RDBCache cp: rdbCachePossessioners) cp.resetRdbUpdated();
		for(T73RDBCache cp: rdbCachePossessioners) cp.clearSpur();
	}
	private void rdbRetrieveAll(){
		for(T73RDBSet cp: rdbSetAccessors) cp.retrieveAll();
	}
	private boolean isRdbUpdated(){
		for(T73RDBCache cp: rdbCachePossessioners)
			if(cp.isRdbUpdated()) return true;
		return false;
	}
	
	public boolean hasIdlingJob(){ return !postActions.isEmpty(); }
	/**
	 * Clears caches if any table changed, then runs the actions of every folder queued in
	 * postActions as workers and waits for them all. The snapshot is removed item by item rather
	 * than by clear, so a folder added by another thread after the copy stays queued for the next
	 * call.
	 */
	public void idling(){
		if(isRdbUpdated()) clearCaches();
		if(!postActions.isEmpty()){
			List<T73File> actions = new ArrayList<>(postActions);
			for(T73File folder: actions) postActions.remove(folder);
			for(T73File folder: actions){
				for(T73Action act: getActions(folder)){
					startWorker(act.createWorker(null)::doAction, this, 0);
				}
			}
			waitForWorkers();
		}
	}

	/**
	 * Queue entry pairing a file with the user whose change caused it. Equality, hashing and
	 * ordering use only the file, so a sorted set keeps one entry per file and the uid of the
	 * first entry added wins; a null file sorts before all others.
	 */
	protected static class ProcessElement implements Comparable<ProcessElement> {
		T73File file;
		T73User.UID uid;
		ProcessElement(T73File file, T73User.UID uid) {
			this.file = file;
			this.uid = uid;
		}
		@Override
		public int hashCode() {
			if (file != null) {
				return file.hashCode();
			}else{
				return 0;
			}
		}
		public boolean equals(ProcessElement o) {
			if(o == null) return false;
			if(this == o) return true;
			if(file == o.file) return true;
			if(file != null)	return file.equals(o.file);
			return false;
		}
		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(o instanceof ProcessElement)	return equals((ProcessElement)o);
			return super.equals(o);
		}
		/**
		 * T73File.compareTo fixes the order in which toBeProcessed hands out entries.
		 */
		public int compareTo(ProcessElement o) {
			if(this == o) return 0;
			if(file == o.file) return 0;
			if(file == null) return -1;
			if(o.file == null) return 1;
			return file.compareTo(o.file);
		}
	}
	/**
	 * Per-pass work set: toBeProcessed holds pending entries in file order, processed marks files
	 * already handled so they are not queued again in the same pass, and log buffers output until
	 * logFlush prints and empties it.
	 */
	static class ProcessStatus {
		boolean verbose;
		ProcessStatus(boolean verboseMode) {
			verbose = verboseMode;
		}
		StringWriter log = new StringWriter();
		void logPrint(String s) {
			log.append(s);
		}
		void logPrintln(String s) {
			log.append(s).append("\n");
		}
		void logPrintln() {
			log.append("\n");
		}
		void logFlush(PrintStream out) {
			out.print(log.toString());
			log = new StringWriter();
		}
		Set<T73File> processed = new HashSet<>();
		final void addProcessed(T73File file) {
			processed.add(file);
		}
		final boolean isProcessed(T73File file) {
			return processed.contains(file);
		}
		SortedSet<ProcessElement> toBeProcessed =
			Collections.synchronizedSortedSet(new TreeSet<ProcessElement>());
		final void addToBeProcessed(ProcessElement pe) {
			// Files already processed or already pending are ignored, so re-adding during the loop
			// cannot make one pass handle a file twice.
			if (!isProcessed(pe.file) && !toBeProcessed.contains(pe)) {
				toBeProcessed.add(pe);
			}
		}
		final void addToBeProcessed(T73File file, T73User.UID uid) {
			addToBeProcessed(new ProcessElement(file, uid));
		}
		/**
		 * Roots are skipped, where the parent is null or an invalid file.
		 */
		final void addParentToBeProcessed(T73File file, T73User.UID uid) {
			T73File folder = file.getParentT73File();
			if(folder != null && folder.isValid()){
            		addToBeProcessed(folder, uid);
			}
		}
		/**
		 * Hands out the smallest pending entry and removes it so it is returned only once.
		 */
		ProcessElement getNextProcessElement() {
			if (toBeProcessed.isEmpty()) {
				return null;
			}
			ProcessElement pe = toBeProcessed.first();
			toBeProcessed.remove(pe);
			return pe;
		}
	}
	/**
	 * Folders whose generated configuration postReconfigure must rebuild; out-home paths are
	 * stored as their in-home twins.
	 */
	private Set<T73File> tobe_configured = Collections.synchronizedSet(new HashSet<>());
	public static final String DependsTag_REPLICATION = "replication";
	public static final String DependsTag_ACTION = "action";
	/**
	 * Does nothing when file or one of its ancestors is already queued. Out-home paths map to the
	 * in home, e.g. out/a/b becomes in/a/b, and a path with no valid relative part maps to the in
	 * home itself. A folder that has actions is also put in postActions so idling runs them.
	 */
	public final void addToBeConfigured(T73File file){
		if(willBeConfigured(file)) return;
		if(isInOutside(file) || webOutHome.equals(file)){
			String path = webToLocalPath(file);
			if(!TextUtility.textIsValid(path)) path = "";
			file = localToWeb(T73.T73IN, path);
		}
		tobe_configured.add(file);
		if(file.isDirectory() && getActions(file).size()>0){
			postActions.add(file);
		}
	}
	/**
	 * Homes are queued themselves because they have no parent inside the realm; any other file
	 * queues its parent instead.
	 */
	final void addParentToBeConfigured(T73File file) {
		if(willBeConfigured(file)) return;
		if(webShareHome.equals(file)||webInHome.equals(file)||webOutHome.equals(file)){
			addToBeConfigured(file);
		}else{
			T73File p = file.getParentT73File();
			if(p != null && p.isValid())	addToBeConfigured(p);
		}
	}
	/**
	 * Climbs from file until a queued folder is found or the parent is an invalid file; the parent
	 * chain is expected to end in an invalid T73File rather than null.
	 */
	final boolean willBeConfigured(T73File file){
		while(!tobe_configured.contains(file)){
			file = file.getParentT73File();
			if(!file.isValid()) return false;
		}
		return true;
	}
	/**
	 * True when some queued folder lies under file; iterates a snapshot array so additions from
	 * other threads do not disturb the loop.
	 */
	final boolean hasWillBeConfigured(T73File file){
		for(T73File folder: tobe_configured.toArray(new T73File[0]))
			if(file.isAncestorOf(folder)) return true;
		return false;
	}
	final boolean removeToBeConfigured(T73File file){
		return tobe_configured.remove(file);
	}
	
	/**
	 * Drops any earlier record for dst before storing the new one. A directory's old record is
	 * removed by source, destination and cause together; a file's by destination alone, passing
	 * null for source and cause. Only files get a replication dependency.
	 */
	protected void registerReplicated(T73File src, T73File dst, String opt, T73File cause,
			boolean isDir) {
		removeReplicated(isDir ? src : null, dst, isDir ? cause : null);
		psReplicated.register(src, dst, opt, cause);
		if(!isDir){
			registerDepends(dst, src, DependsTag_REPLICATION, opt, cause);
		}
	}
	protected void registerReplicated(T73File src, T73File dst, T73File cause,
			boolean isDir) {
		removeReplicated(isDir ? src : null, dst, isDir ? cause : null);
		psReplicated.register(src, dst, null, cause);
		if(!isDir){
			registerDepends(dst, src, DependsTag_REPLICATION, "", cause);
		}
	}
	/**
	 * Removes the carried-out replication record and the matching replication dependency together,
	 * keeping psReplicated and psDepends in step.
	 */
	protected void removeReplicated(T73File src, T73File dst, T73File cause) {
		psReplicated.remove(src, dst, cause);
		removeDepends(dst, src, DependsTag_REPLICATION, cause);
	}
	/**
	 * Full rescan under the write lock. Configuration files are reloaded under the in home (four
	 * kinds) and the share home (three kinds, no replication settings). Out-home files whose
	 * source vanished are deleted, and the process queue is drained before the access cache is
	 * cleared.
	 */
	public void scanConfiguration() {
		if(T73.isMachine) return;
		
		realmLock(true);
		try{
			ProcessStatus ps = new ProcessStatus(false);
			scanConfiguration(webInHome, webInHome,
					new HashSet(Arrays.asList(new String[] { "@T73複製設定.xls", 
							"@T73アクセス.xls", "@T73アクション.xls", "@T73目録.xls" })), ps);
			scanConfiguration(webShareHome, webShareHome,
					new HashSet(Arrays.asList(new String[] { "@T73アクセス.xls", 
							"@T73アクション.xls", "@T73目録.xls" })), ps);
			syncExport(webOutHome, ps);
			while (!processQueueIsEmpty()){
				process();
			}
			clearAccessGroupCache();
		}finally{
			realmUnlock(true);
		}
	}
	/**
	 * Audit only: one worker per carried-out replication checks that both ends exist and that
	 * timestamps or, with checkBody, contents match; mismatches are printed and nothing is
	 * repaired.
	 */
	public void checkReplicated(boolean checkBody){
		if(T73.isMachine) return;
		
		realmLock(false);
		try{
			for(T73Replication.RSet pds: psReplicated.retrieveAll()){
				startWorker(this::checkAReplicated, pds, checkBody);
			}
			waitForWorkers();
		}finally{
			realmUnlock(false);
		}
	}
	private void checkAReplicated(T73Replication.RSet pds, boolean checkBody){
		T73File src = pds.getSource();
		T73File dst = pds.getDestination();
		if(!src.exists()){
			System.err.println(folderName+" : "+src+" is not exists. Replicated("+src+", "+dst+")");
		}else if(!dst.exists()){
			System.err.println(folderName+" : "+dst+" is not exists. Replicated("+src+", "+dst+")");
		}else if(!src.isDirectory() || !dst.isDirectory()){
			// A PDF conversion changes the content, so only equal timestamps are checked for it.
			if(pds.isPDFConversion()){
				if(src.lastModified() != dst.lastModified())
					System.err.println(folderName+" : not same timestamp. Replicated("+src+", "+dst+")");
			}else{
				if(checkBody){
					if(!src.equivalentBodyTo(dst)){
						boolean ok = false;
						// a PDF that was converted further up the chain only keeps the timestamp
						if(FileReplicator.PDF_EXTENSION.equalsIgnoreCase(src.getExtension())
						&& FileReplicator.PDF_EXTENSION.equalsIgnoreCase(dst.getExtension())){
							ReplicationInfo ri = getReplicationOrigin(dst, false);
							if(ri != null && ri.isPDFConverted() && src.lastModified() == dst.lastModified())
								ok = true;
						}
						if(!ok)
							System.err.println(folderName+" : not equivalent. Replicated("+src+", "+dst+")");
					}
				}
			}
		}
	}
	/**
	 * Re-queues every configured URL import and starts the background importer, which runs after
	 * the read lock is released.
	 */
	public void importExternalContent() {
		if(T73.isMachine) return;
		
		realmLock(false);
		try{
			for (T73Replication.ISet ds: psImport.retrieveAll()) {
				addPostImport(ds.getSource(), ds.getDestination(), ds.getCause());
			}
			clearAccessGroupCache();
		}finally{
			realmUnlock(false);
		}
		startFileImporter();
	}

	/**
	 * Collects replication copies under file depth first: a copied file is added and ends the
	 * descent, and a copied folder is added after its contents, so children precede their folder
	 * in list.
	 */
	private void reloadReplicationAllFilesToBeProcessed(T73File file, List<T73File> list){
		if (file.isFile() && isReplicatedDestination(file)) {
			list.add(file);
			return;
		}
		if (!file.isDirectory())  return;
		String[] entries = file.sortedList();
		if (entries == null) return;
		for (String fn: entries){
			reloadReplicationAllFilesToBeProcessed(file.concatenate(fn), list);
		}
		if (isReplicatedDestination(file)) {
			list.add(file);
		}
	}
	/**
	 * Reloads the replication settings file beside pe.file and reconciles the tables. An empty
	 * file or a failed load returns with nothing changed. Otherwise this file's old rules are
	 * replaced by the valid new ones, with rules whose source and destination are equal or nested
	 * rejected, and imports are replaced likewise. A missing file removes its context and result
	 * file and counts as a change, as does a difference between the stored context before and
	 * after loading.
	 */
	void reloadReplication(ProcessElement pe, T73File home, boolean refresh,
			ProcessStatus ps) {
		if (T73.isMachine) return;

		T73File file = pe.file;
		T73User.UID uid = pe.uid;
		T73File cause = file.replaceName("@T73複製設定.xls");
		T73File dir = cause.getParentT73File();

		// Snapshot of the stored context taken before loading, compared with the one read after
		// loading to detect a change.
		UTLF oldConfig = retrieveContextUTLF(cause.replaceName(".T73複製設定.utlf"));
		T73Replication t73rep = null;
		if (cause.exists()) {
			try {
				if (cause.length() == 0)  return;
				t73rep = T73Replication.load(this, home, cause, refresh);
				if (t73rep == null)	return;
			} catch (UTLFException | IOException ex) {
				System.err.println("T73Realm.reloadReplication: " + ex);
				return;
			}
		}
		// Old rules and imports are read before removal so they can be diffed with the new ones
		// below; psReplicated is only read here, not cleared.
		List<T73Replication.RSet> oldReplication = psReplication.retrieveByCause(cause);
		psReplication.remove(null, null, cause);
		List<T73Replication.ISet> oldImport =
			psImport.retrieveByCause(cause);
		psImport.remove(null, null, cause);
		List<T73Replication.RSet> oldReplicatedList =
			psReplicated.retrieveByCause(cause);

		boolean changed = false;
		List<T73File> newList = new ArrayList<>();
		if (cause.exists() && t73rep != null) {
			if (t73rep != null) for (T73Replication.Replication rep: t73rep.replications) {
				if(rep.hasError()) continue;
				T73File src = rep.getSourceFile(webInHome);
				T73File dst = rep.getDestinationFile(webInHome);
				String opt = rep.getOption();
				if (src.equals(dst)) {
					rep.addStatus("（エラー）参照元と行き先が同じです．");
					continue;
				}
				if (src.isAncestorOf(dst)) {
					rep.addStatus("（エラー）行き先が参照元に含まれています．");
					continue;
				}
				if (dst.isAncestorOf(src)) {
					rep.addStatus("（エラー）参照元が行き先に含まれています．");
					continue;
				}
				// A missing source is flagged unless the rule is final-version and
				// getReplicationFinalSource finds a candidate; the rule is registered either way.
				if(!src.exists()){
					if(!rep.isFinalVersion()
					|| getReplicationFinalSource(src)==null)
						rep.addStatus("参照元のファイルまたはフォルダがありません．");
				}
				newList.add(src);
				psReplication.register(src, dst, opt, cause);
			}
			if (t73rep != null) for (T73Replication.Import imp: t73rep.imports) {
				if(imp.hasError()) continue;
				String url = imp.getSourceURL().toString();
				T73File dst = imp.getDestinationFile(webInHome);
				String opt = imp.getOption();
				psImport.register(url, dst, opt, cause);
			}
			t73rep.save(cause.replaceName("@T73複製設定-結果.xls"));
		} else {
			removeContext(cause.replaceName(".T73複製設定.utlf"));
			cause.replaceName("@T73複製設定-結果.xls").delete();
			changed = true;
		}

		List<T73Replication.RSet> newReplication =
			psReplication.retrieveByCause(cause);
		List<T73Replication.ISet> newImport =
			psImport.retrieveByCause(cause);
		UTLF newConfig = retrieveContextUTLF(cause.replaceName(".T73複製設定.utlf"));
		try {
			// A UTLFException while comparing leaves changed as it was.
			if (newConfig != null && oldConfig == null ||
					newConfig == null && oldConfig != null ||
					newConfig != null && oldConfig != null && !newConfig.equivalentTo(oldConfig))
				changed = true;
		} catch (UTLFException e) {
		}
		if (changed) {


			// Sorted in reverse T73File order of destination, and checkList inherits that order in
			// the loops below.
			if(oldReplicatedList.size() >= 2){
				T73Replication.RSet sets[] = oldReplicatedList.toArray(
						new T73Replication.RSet[oldReplicatedList.size()]);
				Arrays.sort(sets, new Comparator<T73Replication.RSet>(){
					@Override public int compare(T73Replication.RSet ds1, T73Replication.RSet ds2){
						return -ds1.getDestination().compareTo(ds2.getDestination());
					}
				});
				oldReplicatedList = new ArrayList<>(Arrays.asList(sets));
			}
			// Each old rule with no equivalent new rule is retracted: its source is reprocessed,
			// and every copy inside the in home at or under its destination is deleted or
			// unrecorded.
			for (T73Replication.RSet ods: oldReplication) {
				boolean found = false;
				for (T73Replication.RSet nds: newReplication) {
					if (ods.equivalentTo(nds)) {
						found = true;
						break;
					}
				}
				if (!found) {
					ps.addToBeProcessed(ods.getSource(), uid);
					T73File odst = ods.getDestination();
					if (!oldReplicatedList.isEmpty()) {
						List<T73File> checkList = new ArrayList<>();
						List<T73File> list = new ArrayList<>();
						for (T73Replication.RSet ds: oldReplicatedList) {
							T73File dst = ds.getDestination();
							if (isInInside(dst) && isReplicatedDestination(dst)
									&& (odst.equals(dst) || odst.isAncestorOf(dst))) {
								reloadReplicationAllFilesToBeProcessed(dst, list);
								checkList.add(dst);
								T73File src = ds.getSource();
								if (src != null) {
									addParentToBeConfigured(src);
								}
							}

						}
						// The first pass deletes copied files and prunes ancestors that became
						// empty copied folders; the second pass then handles what remains,
						// including folders that the first pass may have emptied.
						for (T73File dst: checkList) {
							if(!dst.exists()) continue;
							if (dst.isFile()) {
								deleteOne(dst, cause, uid, ps);
							}
							if(!dst.exists()){
								deleteReplicatedAncestorsIfDeletable(webInHome, dst, cause, uid, ps);
							}
						}
						// Designated folders are kept and only lose their replication record;
						// other folders are deleted only when isDeletableDirectory allows it.
						for (T73File dst: checkList) {
							if(!dst.exists()) continue;
							if (dst.isFile()) {
								deleteOne(dst, cause, uid, ps);
							} else if (isDesignatedFolder(dst)) {
								removeReplicated(null, dst, cause);
							} else if(dst.isDirectory() && isDeletableDirectory(dst)){
								deleteDirectories(dst, cause, uid, false, ps);
							}
							if(!dst.exists()){
								deleteReplicatedAncestorsIfDeletable(webInHome, dst, cause, uid, ps);
							}
						}

						// Every former copy and its parent are reprocessed so processReplication
						// re-evaluates them against the remaining rules.
						for (T73File dst: list) {
							ps.addToBeProcessed(dst, uid);
							ps.addParentToBeProcessed(dst, uid);
						}
					}
				}
			}
			// A new rule with no old equivalent gets its source processed, which queues its
			// destination, and the source's parent reconfigured.
			for (T73Replication.RSet nds: newReplication) {
				boolean found = false;
				for (T73Replication.RSet ods: oldReplication) {
					if (ods.equivalentTo(nds)) {
						found = true;
						break;
					}
				}
				if (!found) {
					T73File src = nds.getSource();
					ps.addToBeProcessed(src, uid);
					addParentToBeConfigured(src);
				}
			}

			for (T73Replication.ISet nds: newImport) {
				addPostImport(nds.getSource(), nds.getDestination(), nds.getCause());
			}

			// With the file gone, every carried-out replication recorded against it is dropped as
			// well.
			if (!cause.exists()) {
				removeReplicated(null, null, cause);
			}

		}
	}
	/**
	 * Climbs from dir toward home, deleting each parent that is an empty, non-designated
	 * replication copy. It stops at the first parent that is outside home, designated, not a copy,
	 * or not empty. E.g. after in/x/y/f is deleted, in/x/y is removed if empty and copied, then
	 * in/x is tested.
	 */
	private void deleteReplicatedAncestorsIfDeletable(T73File home, T73File dir, T73File cause, T73User.UID uid, 
			ProcessStatus ps){
		while(true){
			dir = dir.getParentT73File();
			if(!home.isAncestorOf(dir) || isDesignatedFolder(dir) || !isReplicatedDestination(dir)) return;
			if(isEmptyDirectory(dir)) deleteEmptyDirectory(dir, cause, uid, ps);
			else break;
		}
	}
	/**
	 * Reloads the access file beside pe.file, replaces its access and notification rules with the
	 * valid non-empty entries and saves the result file. When the configuration changed, affected
	 * paths are queued. Entry names are paths relative to the file's folder, and an entry with no
	 * valid name stands for the folder itself.
	 */
	private void reloadAccess(ProcessElement pe, T73File home, boolean refresh, ProcessStatus ps) {
		if(T73.isMachine) return;

		T73File file = pe.file;
		T73User.UID uid = pe.uid;
		T73File cause = file.replaceName("@T73アクセス.xls");
		T73File dir = cause.getParentT73File();
		UTLF oldConfig = retrieveContextUTLF(cause.replaceName(".T73アクセス.utlf"));
		Map<String, T73Access> map = null;
		if (cause.exists()) {
			try {
				if (cause.length() == 0)  return;

				map = T73Access.load(this, home, cause, refresh);
				if (map == null) return;
			} catch (UTLFException | IOException ex) {
				System.err.println("T73Realm.reloadAccess: " + ex);
				return;
			}
		}
		List<T73Access> oldAccess = psAccess.retrieveByCause(cause);
		psAccess.remove(null, cause);
		boolean changed = false;
		if (cause.exists() && map != null) {
			if (map != null) {
				// Notifications from this file are cleared only after it loaded, then rebuilt from
				// entries that name a notify group.
				psNotify.remove(null, cause);
				for (String name : map.keySet()) {
					T73Access acc = map.get(name);
					if (acc.isEmpty()) {
						continue;
					}
					if (acc.hasError()) {
						continue;
					}
					T73File aFile = new T73File(acc.getPath());
					if (aFile != null) {
						if (!aFile.exists()) {
							acc.addStatus("ファイルまたはフォルダがありません．");
						}
					}
					acc.getWriterGroup(this, acc);
					acc.getInReaderGroup(this, acc);
					acc.getOutReaderGroup(this, acc);
					psAccess.register(acc);
					T73GroupList notify = acc.getNotify();
					if (notify != null && !notify.isEmpty()) {
						psNotify.register(new T73Notify(aFile, 
												notify.getContent(), 
												cause));
					}
				}
				T73Access.save(cause.replaceName("@T73アクセス-結果.xls"), map);
			}
		} else {
			removeContext(cause.replaceName(".T73アクセス.utlf"));
			psNotify.remove(null, cause);
			cause.replaceName("@T73アクセス-結果.xls").delete();
			changed = true;
		}
		List<T73Access> newAccess = psAccess.retrieveByCause(cause);
		UTLF newConfig = retrieveContextUTLF(cause.replaceName(".T73アクセス.utlf"));
		try {
			if (newConfig != null && oldConfig == null ||
					newConfig == null && oldConfig != null ||
					newConfig != null && oldConfig != null && !newConfig.equivalentTo(oldConfig))
				changed = true;
		} catch (UTLFException e) {
		}
		if (changed) {

			boolean refreshAll = false;

			Map<String, T73Access> omap = new HashMap<>();
			for (T73Access acc : oldAccess) {
				omap.put(acc.getName(), acc);
			}
			Map<String, T73Access> nmap = new HashMap<>();
			for (T73Access acc : newAccess) {
				nmap.put(acc.getName(), acc);
			}

			// A change to the folder-level entry, added, removed or edited, forces a refresh of
			// everything in the folder.
			T73Access acc = omap.get("");
			if (acc != null && !acc.equivalentTo(nmap.get(""))) {
				refreshAll = true;
			}
			acc = nmap.get("");
			if (acc != null && !acc.equivalentTo(omap.get(""))) {
				refreshAll = true;
			}
			// Otherwise only differing entries are queued by name; a name present on only one side
			// also sets refreshAll.
			if (!refreshAll) {
				for (Iterator<String> it = omap.keySet().iterator(); it.hasNext(); ) {
					String name = it.next();
					if (nmap.get(name) == null)
						refreshAll = true;
					if (omap.get(name).equivalentTo(nmap.get(name)))
						continue;
					if (TextUtility.textIsValid(name)) {
						ps.addToBeProcessed(dir.concatenate(name), null);
					} else {
						ps.addToBeProcessed(dir, null);
					}
				}
				for (Iterator<String> it = nmap.keySet().iterator(); it.hasNext(); ) {
					String name = it.next();
					if (omap.get(name) == null)
						refreshAll = true;
					if (nmap.get(name).equivalentTo(omap.get(name)))
						continue;
					if (TextUtility.textIsValid(name)) {
						ps.addToBeProcessed(dir.concatenate(name), null);
					} else {
						ps.addToBeProcessed(dir, null);
					}
				}
			}
			// The folder-wide refresh queues every non-hidden entry except plain files whose names
			// start with @, then the folder itself.
			if (refreshAll && dir.exists()) {
				String[] list = dir.list();
				if (list != null) {
					for (String fn : list) {
						if (fn.startsWith("."))
							continue;
						T73File aFile = dir.concatenate(fn);
						if (!aFile.isFile() || !fn.startsWith("@")) {
							ps.addToBeProcessed(aFile, null);
						}
					}
				}
				ps.addToBeProcessed(dir, null);
			}
			if (dir.exists()) {
				addToBeConfigured(dir);
			}
		}
	}
	/**
	 * Reloads the action file beside pe.file and replaces its action rules with the valid entries.
	 * When the file is removed, every file its actions produced is deleted and queued, and their
	 * dependencies dropped. When it changed, each action key that vanished or differs in the
	 * stored context has its produced files deleted, queued and unregistered, matched through the
	 * dependency option.
	 */
	private void reloadAction(ProcessElement pe, T73File home,
			boolean refresh, ProcessStatus ps) {
		if (T73.isMachine) return;

		T73File file = pe.file;
		T73User.UID uid = pe.uid;
		T73File cause = file.replaceName("@T73アクション.xls");
		T73File dir = cause.getParentT73File();
		UTLF oldConfig =
			retrieveContextUTLF(cause.replaceName(".T73アクション.utlf"));
		Map<String, T73Action> map = null;
		if (cause.exists()) {
			try {
				if (cause.length() == 0)  return;
				map = T73Action.load(this, home, cause, refresh);
				if (map == null)  return;

			} catch (UTLFException | IOException ex) {
				System.err.println("T73Realm.reloadAction: " + ex);
				return;
			}
		}
		psAction.retrieveByCause(cause);
		psAction.remove(null, cause);
		List<T73Depends> oldDepends = getDependsByCause(cause);
		boolean changed = false;
		if (cause.exists() && map != null) {
			if (map != null) {
				for (String name: map.keySet()) {
					T73Action act = map.get(name);
					if (act.hasError()) {
						continue;
					}
					T73File aFolder = act.getFolder();
					if (aFolder != null) {
						if (!aFolder.exists()) {
							act.addStatus("対象フォルダがありません．");
						}
					}
					psAction.register(act);
				}
				T73Action.save(cause.replaceName("@T73アクション-結果.xls"), map);
			}
		} else {
			removeContext(cause.replaceName(".T73アクション.utlf"));
			for (T73Depends dep: oldDepends) {
				if(!DependsTag_ACTION.equals(dep.getTag())) continue;
				T73File dst = dep.getDestination();
				if (dst.delete()) {
					ps.addToBeProcessed(dst, null);
				}
			}
			removeDepends(null, null, DependsTag_ACTION, cause);
			cause.replaceName("@T73アクション-結果.xls").delete();
			changed = true;
		}
		psAction.retrieveByCause(cause);
		UTLF newConfig =
			retrieveContextUTLF(cause.replaceName(".T73アクション.utlf"));
		try {
			if (newConfig != null && oldConfig == null ||
					newConfig == null && oldConfig != null ||
					newConfig != null && oldConfig != null && !newConfig.equivalentTo(oldConfig))
				changed = true;
		} catch (UTLFException e) {
		}
		if (changed) {
			if (oldConfig != null && newConfig != null) {
				UDict oldDict = oldConfig.getContentDict();
				UDict newDict = newConfig.getContentDict();
				for (String kn : oldDict.getKeySet()) {
					UObject o = oldDict.getObject(kn);
					UObject n = newDict.getObject(kn);
					if (n == null || !n.equivalentTo(o)) {
						for (T73Depends dep: oldDepends) {
							if(!DependsTag_ACTION.equals(dep.getTag()) || !kn.equals(dep.getOption())) continue;
							T73File dst = dep.getDestination();
							if (dst.delete()) {
								ps.addToBeProcessed(dst, null);
							}
							removeDepends(dep.getDestination(), dep.getSource(), DependsTag_ACTION, cause);
						}
					}
				}
			}
			if (dir.exists()) {
				addToBeConfigured(dir);
			}
		}
	}

	/**
	 * Same reload pattern for the catalog file; a change queues the folder for reconfiguration and
	 * asks IndexMaker for a delayed update.
	 */
	private void reloadCatalog(ProcessElement pe, T73File home,
			boolean refresh, ProcessStatus ps) {
		if (T73.isMachine) return;

		T73File file = pe.file;
		T73User.UID uid = pe.uid;
		T73File cause = file.replaceName("@T73目録.xls");
		T73File dir = cause.getParentT73File();

		UTLF oldConfig =
			retrieveContextUTLF(cause.replaceName(".T73目録.utlf"));
		Map<String,T73Catalog> map = null;
		if (cause.exists()) {
			try {
				if (cause.length() == 0)  return;
				map = T73Catalog.load(this, home, cause, refresh);
				if (map == null)  return;
			} catch (UTLFException | IOException ex) {
				System.err.println("T73Realm.reloadCatalog: " + ex);
				return;
			}
		}
		psCatalog.retrieveByCause(cause);
		psCatalog.remove(null, cause);
		boolean changed = false;
		if (cause.exists() && map != null) {
			if (map != null) for (String name: map.keySet()) {
				T73Catalog cat = map.get(name);
				if (cat.isEmpty()) continue;
				if (cat.hasError()) continue;
				T73File aFile = new T73File(cat.getPath());
				if (aFile != null) {
					if (!aFile.exists()) {
						cat.addStatus("ファイルまたはフォルダがありません．");
					}
				}
				psCatalog.register(cat);
			}
			T73Catalog.save(cause.replaceName("@T73目録-結果.xls"), map);
		} else {
			removeContext(cause.replaceName(".T73目録.utlf"));
			cause.replaceName("@T73目録-結果.xls").delete();
			changed = true;
		}
		psCatalog.retrieveByCause(cause);
		UTLF newConfig =
			retrieveContextUTLF(cause.replaceName(".T73目録.utlf"));
		try {
			if(newConfig != null && oldConfig == null ||
					newConfig == null && oldConfig != null ||
					newConfig != null && oldConfig != null && !newConfig.equivalentTo(oldConfig))
				changed = true;
		} catch (UTLFException e) {}
		if(changed){
			if (dir.exists()) {
				addToBeConfigured(dir);
			}
			IndexMaker.notifyUpdated(IndexMaker.DELAY);
		}
	}
	/**
	 * Walks dir depth first in sorted order, reloading each configuration file whose name is in
	 * targets. Replication settings load with refresh false and the others with true. Each visited
	 * folder is queued in ps after its contents.
	 */
	private void scanConfiguration(T73File home, T73File dir, Set<String> targets, ProcessStatus ps) {
		if (T73.isMachine) return;

		String[] files = dir.sortedList();
		if (files == null) return;
		for (String fn : files) {
			if (".".equals(fn) || "..".equals(fn)) continue;
			T73File afile = dir.concatenate(fn);
			if (afile.isDirectory()) {
				scanConfiguration(home, afile, targets, ps);
			} else if (afile.isFile()) {
				switch (fn) {
				case "@T73複製設定.xls":
					if(targets.contains("@T73複製設定.xls"))
						reloadReplication(new ProcessElement(afile, null), home, false, ps);
					break;
				case "@T73アクセス.xls":
					if(targets.contains("@T73アクセス.xls"))
						reloadAccess(new ProcessElement(afile, null), home, true, ps);
					break;
				case "@T73アクション.xls":
					if(targets.contains("@T73アクション.xls"))
						reloadAction(new ProcessElement(afile, null), home, true, ps);
					break;
				case "@T73目録.xls":
					if(targets.contains("@T73目録.xls"))
						reloadCatalog(new ProcessElement(afile, null), home, true, ps);
					break;
				}
			}
		}
		ps.addToBeProcessed(dir, null);
	}
	/**
	 * Walks the out home and deletes each file whose recorded replication source no longer exists.
	 */
	private void syncExport(T73File dir, ProcessStatus ps) {
		if (T73.isMachine) return;

		String[] files = dir.sortedList();
		if (files == null) return;
		for (String fn : files) {
			if (".".equals(fn) || "..".equals(fn)) continue;
			T73File aFile = dir.concatenate(fn);
			if (aFile.isDirectory()) {
				syncExport(aFile, ps);
			} else if (aFile.isFile()) {
				for(T73Replication.RSet pd: psReplicated.retrieveByDestination(aFile)){
					T73File src = pd.getSource();
					if (!src.exists()) {
						deleteOne(aFile, pd.getCause(), null, ps);
					}
				}
			}
		}
	}

	/**
	 * Returns this realm for its own files, otherwise the manager's answer, and this realm again
	 * when no realm claims the file, so callers always get a realm to lock.
	 */
	T73Realm getGovernor(T73File file) {
		if (isGovernor(file)) {
			return this;
		} else {
			T73Realm realm = manager.getGovernor(file);
			if (realm != null) {
				return realm;
			} else {
				return this;
			}
		}
	}
	/**
	 * Cleared whenever access rules may have changed: after reloads, rescans and processed
	 * entries.
	 */
	private Map<T73File, T73AccessGroup> accessGroupCache =
			Collections.synchronizedMap(new HashMap<>());
	void clearAccessGroupCache() {
		accessGroupCache.clear();
	}
	/**
	 * Builds the effective access group by recursing to the parent while inside the in or share
	 * home, so outer rules apply first, over a base of the primary group. Charger groups of
	 * designated aggregation folders come next, then this path's own rules. causes gathers, from
	 * file upward, configurations with a named entry on the path, and an unnamed entry from any of
	 * them is skipped at every level. The result is a copy.
	 */
	private T73AccessGroup getAccessGroup0(T73File file, Set<T73File> causes){
		T73AccessGroup ag = new T73AccessGroup(primaryGroup, null, null, null);
		List<T73Access> accs = psAccess.retrieveByFile(file);
		for (T73Access acc: accs) {
			if (TextUtility.textIsValid(acc.getName())) {
				causes.add(acc.getCause());
			}
		}
		if (file != null) {
			if (webInHome.isAncestorOf(file) || webShareHome.isAncestorOf(file)) {
				ag = getAccessGroup0(file.getParentT73File(), causes);
			}
		}
		if(isAggregationFolder(file)){
			DesignatedFolder df = realmDesignatedFolders.get(file);
			if(df != null){
				T73Group group = df.getChargerGroup(this, null);
				if(group != null){
					ag.apply(new T73AccessGroup(group, null, null, null));
				}
			}
		}
		for (T73Access acc : accs) {
			// an unnamed entry is overridden by a named entry from the same configuration
			if (!TextUtility.textIsValid(acc.getName()) && causes.contains(acc.getCause())){
				continue;
			}
			ag.apply(new T73AccessGroup(
					acc.getWriterGroup(this, null),
					acc.getInReaderGroup(this, null),
					acc.getOutReaderGroup(this, null),
					acc.getExport()));
		}
		return new T73AccessGroup(ag);
	}
	/**
	 * True if dir holds anything, at any depth, that is not a replication copy; hidden entries and
	 * plain @ files are ignored.
	 */
	private boolean directoryContainsNonReplicatedFiles(T73File dir){
		String[] list = dir.list();
		if (list == null) return false;
		for (String fn : list) {
			if (fn.startsWith(".")) continue;
			T73File aFile = dir.concatenate(fn);
			if (aFile.isFile() && fn.startsWith("@")) continue;
			if(!isReplicatedDestination(aFile)) return true;
			if(aFile.isDirectory() && directoryContainsNonReplicatedFiles(aFile)) return true;
		}
		return false;
	}
	/**
	 * For files, and always on machines, the access groups of every replication source are merged
	 * in from their own realms. For a folder that is a copy and holds only copies, the in and out
	 * readers of its directory sources are united. The folder's own rules are applied last.
	 */
	T73AccessGroup getAccessGroup(T73File file) {
		T73AccessGroup ag = new T73AccessGroup();
		if(T73.isMachine || !file.isDirectory()){
			for (T73Replication.RSet pd: psReplicated.retrieveByDestination(file)) {
				T73File src = pd.getSource();
				T73Realm gov = getGovernor(src);
				gov.realmLock(false);
				try{
					ag.apply(gov.getAccessGroup(src));
				}finally{
					gov.realmUnlock(false);
				}
			}
		}else{
			if(isReplicatedDestination(file) && !directoryContainsNonReplicatedFiles(file)){
				T73Group inReader = new T73Group();
				T73Group outReader = new T73Group();
				for(T73Replication.RSet pd: psReplicated.retrieveBelowByDestination(file)){
					T73File src = pd.getSource();
					if(!src.isDirectory())	continue;
					T73Realm gov = getGovernor(src);
					T73AccessGroup rag = null;
					gov.realmLock(false);
					try{
						rag = gov.getAccessGroup(src);
					}finally{
						gov.realmUnlock(false);
					}
					if(rag != null){
						inReader = T73Group.cup(inReader, rag.getInReader());
						outReader = T73Group.cup(outReader, rag.getOutReader());
					}
					// The loop stops early once both unions are null.
					if(inReader==null && outReader==null) break;
				}
				ag.apply(new T73AccessGroup(null, inReader, outReader, null));
			}
		}
		ag.apply(getAccessGroup0(file, new HashSet<T73File>()));
		return new T73AccessGroup(ag);
	}
	/**
	 * The file's own rules decide when they say false. Otherwise any replication source answering
	 * false vetoes, and a true from any source makes the result true. E.g. own rule neither true
	 * nor false, sources true and unset: the result is true.
	 */
	T73Boolean willBeExported(T73File file) {
		T73Boolean exp = getAccessGroup0(file, new HashSet<T73File>()).getExport();
		if (exp.isFalse()) {
			return exp;
		}
		for (T73Replication.RSet pd: psReplicated.retrieveByDestination(file)) {
			T73File src = pd.getSource();
			T73Realm gov = getGovernor(src);
			gov.realmLock(false);
			try{
				T73Boolean e = gov.willBeExported(src);
				if (e.isFalse()) {
					return e;
				}
				if (e.isTrue()) {
					exp = new T73Boolean(true);
				}
			}finally{
				gov.realmUnlock(false);
			}
		}
		return exp;
	}
	/**
	 * Creates dst as a twin of directory src. Missing parents are made first by recursing against
	 * src's parents with no cause, so only the leaf is recorded as a replication. A non-directory
	 * in the way is deleted, and with ps given, new in-home folders are queued for processing and
	 * configuration. Returns false when src is not a directory or mkdir fails.
	 */
	private boolean makeDirectories(T73File src, T73File dst, T73File cause,
			T73User.UID uid, ProcessStatus ps) {
		if (src.isDirectory()) {
			if (dst.exists()) {
				if (dst.isDirectory())  return true;
				deleteOne(dst, cause, uid, null);
			}
			T73File pdst = dst.getParentT73File();
			if (!pdst.exists()) {
				makeDirectories(src.getParentT73File(), pdst, null, uid, ps);
			}
			dst.mkdir();
			if (dst.exists() && dst.isDirectory()) {
				if (ps != null) {
					ps.addToBeProcessed(dst, uid);
					if (isInInside(dst)) {
						addToBeConfigured(dst);
						addParentToBeConfigured(dst);
					}
				}
				if (cause != null) {
					registerReplicated(src, dst, cause, true);
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	private boolean isEmptyDirectory(T73File dir) {
		if(isDesignatedFolder(dir))  return false;
		String[] list = dir.list();
		if (list == null) return false;
		for (String fn : list) {
			if (fn.startsWith(".") || "@WebBrowse.url".equals(fn)) continue;
			T73File file = dir.concatenate(fn);
			if (!file.isDirectory())  return false;
			if (fn.equalsIgnoreCase(".DAV")) {
			}
		}
		return true;
	}
	private boolean deleteEmptyDirectory(T73File dir, T73File cause, T73User.UID uid, ProcessStatus ps) {
		if (isDesignatedFolder(dir)) {
			return false;
		}
		T73File.lockArchive(true);
		try {
			String[] entries = dir.list();
			if (entries != null) for (String fn : entries) {
				if (".".equals(fn) || "..".equals(fn)) continue;
				T73File aFile = dir.concatenate(fn);
				if (aFile.isDirectory()) {
					if (fn.equalsIgnoreCase(".DAV")) {
						deleteDirectories(aFile, cause, uid, true, null);
					}
				} else if (aFile.isFile()) {
					if (fn.startsWith(".") || "@WebBrowse.url".equals(fn)) {
						aFile.delete();
						if (ps != null) {
							addToBeConfigured(dir);
						}
					}
				} else {
					return false;
				}
			}
			return deleteOne(dir, cause, uid, ps);
		}finally{
			T73File.unlockArchive(true);
		}
	}

	/**
	 * Deletable when every visible file, at any depth, is a replication copy whose sources no
	 * longer exist; .DAV subfolders are ignored, and designated folders never qualify.
	 */
	private boolean isDeletableDirectory(T73File dir) {
		if (isDesignatedFolder(dir)) {
			return false;
		}
		String[] list = dir.list();
		if (list == null) return false;
		for (String fn : list) {
			if (fn.startsWith(".") || "@WebBrowse.url".equals(fn)) continue;
			T73File file = dir.concatenate(fn);
			if (file.isDirectory()) {
				if(fn.equalsIgnoreCase(".DAV")) continue;
				if (!isDeletableDirectory(file))      return false;
			}else{
				if(!isReplicatedDestination(file))	return false;
				if(existReplicationSource(file))	return false;
			}
		}
		return true;
	}
	/**
	 * Deletes under the archive lock, clears records naming file as a replication destination and
	 * cancels any delayed move for it; returns false if the file survives. With ps given, the
	 * parent is queued for configuration, and a file that was a replication source here or in the
	 * common division is reprocessed.
	 */
	private boolean deleteOne(T73File file, T73File cause, T73User.UID uid, ProcessStatus ps) {
		T73File.lockArchive(true);
		try {
			file.delete();
			if (ps != null) {
				addParentToBeConfigured(file);
			}
			if (file.exists()) {
				return false;
			}
			removeReplicated(null, file, null);
			T73.t73manager.delayMover.cancelTask(file);
		}finally{
			T73File.unlockArchive(true);
		}
		if (ps != null && isReplicatedSource(file)) {
			ps.addToBeProcessed(file, uid);
		}
		return true;
	}
	/**
	 * Deletes bottom up. Unless force is set, visible files are kept when they are not copies or a
	 * source of theirs still exists. Records of removed entries are dropped and removed sources
	 * reprocessed. Designated folders are emptied of what may go but never removed themselves.
	 */
	private boolean deleteDirectories(T73File dir, T73File cause, T73User.UID uid, boolean force, ProcessStatus ps) {
		String[] entries = dir.list();
		if (entries != null) for (String fn : entries) {
			if (".".equals(fn) || "..".equals(fn)) continue;
			T73File file = dir.concatenate(fn);
			if (file.isDirectory()) {
				deleteDirectories(file, cause, uid, force, ps);
			} else if (file.isFile()) {
				if (!force && !fn.startsWith(".") && !"@WebBrowse.url".equals(fn)) {
					if(!isReplicatedDestination(file) || existReplicationSource(file))
						continue;
				}
				file.delete();
				if (ps != null) {
					addParentToBeConfigured(file);
				}
			}
			if (!file.exists()) {
				removeReplicated(null, file, null);
				if (ps != null && isReplicatedSource(file)) {
					ps.addToBeProcessed(file, uid);
				}
			}
		}
		if (isDesignatedFolder(dir)) return false;
		return deleteOne(dir, cause, uid, ps);
	}
	/**
	 * Scans src's folder for src itself and for files whose chronological name matches it, keeping
	 * the greatest under compareToChronologic; null when there is none or the folder cannot be
	 * listed.
	 */
	private T73File getReplicationFinalSource(T73File src){
		T73File dir = src.getParentT73File();
		String[] list = dir.list();
		T73File src0 = null;
		if(list == null) return null;
		for(String fn: list){
			T73File aFile = dir.concatenate(fn);
			if(aFile.isFile()
			&& (aFile.hasChronologicalName(src) || aFile.equals(src))){
				if(src0 == null || 0 > src0.compareToChronologic(aFile)){
					src0 = aFile;
				}
			}
		}
		return src0;
	}
	private T73File getReplicationSource(T73Replication.RSet rd, T73File src){
		if(src.exists()) return src;
		if(rd != null && rd.isFinalVersion())	return getReplicationFinalSource(src);
		return null;
	}
	/**
	 * For a PDF-conversion rule, a convertible source file is first copied to the destination with
	 * the PDF extension; the plain copy is skipped only when the destination already has that
	 * extension. The option passed on has the PDF flag removed, and final-version rules swap src
	 * for the latest chronological version, which may be null.
	 */
	private void replicateOne(T73Replication.RSet rd, T73File src, T73File dst, T73File cause,
			T73User.UID uid, boolean export, ProcessStatus ps) {
		String opt = null;
		boolean toPDF = false;
		boolean doReplicate = true;
		if (rd != null) {
			opt = rd.getOption();
			if(rd.isFinalVersion()){
				src = getReplicationSource(rd, src.getNonChronologicalFile());
			}
			if (rd.isPDFConversion()) {
				toPDF = true;
				if (src != null && src.isFile() && FileReplicator.isPDFConvertible(src)) {
					T73File pdfDst = dst.replaceExtension(FileReplicator.PDF_EXTENSION);
					replicateOne0(src, pdfDst, cause, uid, export, ps, opt, true);
					if(dst.equals(pdfDst))	doReplicate = false;
				}
			}
			opt = T73Replication.removeOptionPDFConversion(opt);
			toPDF = false;
		}
		if(doReplicate) replicateOne0(src, dst, cause, uid, export, ps, opt, toPDF);
	}
	/**
	 * Handles four cases in order: chain too deep (non-export only), source missing or marked not
	 * to replicate, source directory, source file. The first two remove the destination, deleting
	 * folders only for exports or when deletable, then prune emptied copied ancestors under the
	 * matching home. A file is copied only when the destination is absent or differs.
	 */
	private void replicateOne0(T73File src, T73File dst, T73File cause, T73User.UID uid, 
			boolean export, ProcessStatus ps, String opt, boolean toPDF){
		// E.g. with maxReplicationDepth 3, sources two or more hops from their original are
		// refused; depth is the shortest chain found by getReplicationDepth.
		if(!export && src != null && getReplicationDepth(src) >= (maxReplicationDepth - 1)){
				System.err.println("ERROR: replicateOne: replication depth is exceeded \"" + dst + "\" !");
				if(dst.exists()){
					if(dst.isDirectory()){
						if(export || isDeletableDirectory(dst))	deleteDirectories(dst, cause, uid, export, ps);
					}else{
						deleteOne(dst, cause, uid, ps);
					}
					if(!dst.exists()){
						deleteReplicatedAncestorsIfDeletable(export ? webOutHome : webInHome, dst, cause, uid, ps);
					}
				}
		}else if (src == null || !src.exists() || (src.isFile() && src.hasNoReplicateName())) {
			if (dst.exists()) {
				if(dst.isDirectory()){
					if(export || isDeletableDirectory(dst))	deleteDirectories(dst, cause, uid, export, ps);
				}else{
					deleteOne(dst, cause, uid, ps);
				}
				if(!dst.exists()){
					deleteReplicatedAncestorsIfDeletable(export ? webOutHome : webInHome, dst, cause, uid, ps);
				}
			}
			if (src != null && dst != null) {
				if (!src.exists() || !dst.exists()) {
					removeReplicated(src, dst, null);
				}
			}
		} else if (src.isDirectory()) {
			if (dst.exists()) {
				if (!dst.isDirectory()) {
					dst.delete();
					removeReplicated(null, dst, null);
					makeDirectories(src, dst, cause, uid, ps);
				}
			} else {
				makeDirectories(src, dst, cause, uid, ps);
			}
			if (!dst.isDirectory()) {
				System.err.println("ERROR: replicateOne: " + dst + " is not directory!");
			} else {
				registerReplicated(src, dst, opt, cause, true);
			}
		} else {
			if (dst.exists() && dst.isDirectory()) {
				if(export || isDeletableDirectory(dst)){
					deleteDirectories(dst, cause, uid, export, ps);
				}
				if (dst.exists()) {
					System.err.println("ERROR: replicateOne: " + dst + " is directory!");
					return;
				}
			}
			// A PDF copy counts as current when it has the source's timestamp and is not empty;
			// otherwise the bodies are compared. A current destination is only re-recorded.
			if (dst.exists()
					&& (toPDF && src.lastModified() == dst.lastModified() && dst.length() > 0
							|| src.equivalentBodyTo(dst, false))) {
				registerReplicated(src, dst, opt, cause, false);
			} else {
				T73File pdst = dst.getParentT73File();
				if (!pdst.exists()) {
					makeDirectories(src.getParentT73File(), pdst, null, uid, ps);
				}
				if(!src.replicateTo(dst, false, false)){
					System.err.println("ERROR: replicateOne: cannot rename to \"" + dst + "\" !");
					return;
				}
				// After replicateTo succeeds, a PostReplication naming the chain's origin and
				// whether any hop converted to PDF is queued for the FileReplicator.
				addPostReplication(getReplicationOrigin(src, toPDF), dst);
				// The destination folder takes the source folder's timestamp.
				long lm = src.getParentT73File().lastModified();
				dst.getParentT73File().setLastModified(lm);
				registerReplicated(src, dst, opt, cause, false);
				if (isInInside(dst)) {
					ps.addToBeProcessed(dst, uid);
					if(uid != null){
						// Normal realms message everyone subscribed on the destination or any
						// ancestor up to the in home; the common division messages the groups of
						// designated folders containing it. The sets keep each user to one
						// message.
						if(!isCommonDivision()){
							Set<T73User.UID> recips = new HashSet<>();
							for(T73File folder = dst; folder != null; 
									folder = folder.getParentT73File()){
								for(T73Notify notify: psNotify.retrieveByFolder(folder))
									recips.addAll(notify.getNotifyGroup(manager, null));
								if(folder.equals(webInHome)) break;
							}
							for(T73User.UID u: recips){
								manager.dispatchMessage(u, dst, uid, "登録または更新");
							}
						}else{
							Set<T73User.UID> recips = new HashSet<T73User.UID>();
							for(DesignatedFolder df: realmDesignatedFolders.values()){
								if(!new T73File(df.name).isAncestorOf(dst)) continue;
								recips.addAll(df.getNotifyGroup(manager, null));
							}
							for(T73User.UID u: recips){
								manager.dispatchMessage(u, dst, uid, "登録または更新");
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Export is a replication with no rule into the out home at the same relative path;
	 * export=true lifts the depth limit and lets folders be deleted without the deletable check.
	 */
	private void exportOne(T73File src, T73File cause, T73User.UID uid, ProcessStatus ps) {
		replicateOne(null, src, localToWeb(T73.T73OUT, webToLocalPath(src)), cause, uid, true, ps);
	}
	/**
	 * Handles one in-home entry of a pass. Copies of this path are refreshed from their sources,
	 * rules pulling into it replicate, and destinations fed by it or its non-chronological name
	 * are queued. Folder contents from both the in and out home are queued, with configuration
	 * files sent to the process queue instead. User-made file changes notify subscribers, then the
	 * export is synced and the file marked processed.
	 */
	private boolean processReplication(ProcessElement pe, ProcessStatus ps) {
		if (T73.isMachine) return false;

		T73File file = pe.file;
		T73User.UID uid = pe.uid;
		if (ps.isProcessed(file)) {
			return false;
		}
		if (!isInInside(file)) {
			return false;
		}
		String name = file.getName();
		if (name == null) {
			return false;
		}
		if (name.startsWith(".")) {
			return false;
		}
		// For a vanished path, configuration files whose rules may cover it or paths below it are
		// requeued, and URL imports targeting it are issued again.
		if (!file.exists()) {
			for (T73File cause: psReplication.retrieveCauses_Maybe_BelowBy(file)) {
				addProcessQueue(cause, null);
			}
			for (T73File cause: psAccess.retrieveCauses_Maybe_BelowBy(file)) {
				addProcessQueue(cause, null);
			}
			for (T73File cause: psAction.retrieveCauses_Maybe_BelowBy(file)) {
				addProcessQueue(cause, null);
			}
			for (T73File cause: psCatalog.retrieveCauses_Maybe_BelowBy(file)) {
				addProcessQueue(cause, null);
			}
			for (T73Replication.ISet ds: psImport.retrieveByDestination(file)) {
				addPostImport(ds.getSource(), ds.getDestination(), ds.getCause());
			}
		}
		// For a vanished path or a folder, recorded sources and destinations at or below it are
		// queued so their replications are rechecked.
		if(!file.exists() || file.isDirectory()){
			for(T73File f: psReplicated.retrieveSources_Maybe_BelowBy(file))
				ps.addToBeProcessed(f, uid);
			for(T73File f: psReplicated.retrieveDestinations_Maybe_BelowBy(file))
				ps.addToBeProcessed(f, uid);
		}
		// Plain @ files are configuration: they trigger the requeues above but are not replicated
		// themselves.
		if (file.isFile() && name.startsWith("@")) {
			return false;
		}
		ps.logPrint("\tReplication: \"" + file + "\"");
		if(T73.t73manager.indexMaker != null) T73.t73manager.indexMaker.addTask(file);
		// A missing designated folder is recreated along with any designated folders beneath it,
		// each new one queued for parent reconfiguration.
		if (!file.exists() && realmDesignatedFolders.containsKey(file)) {
			file.mkdir();
			for(DesignatedFolder df: realmDesignatedFolders.values()){
				T73File folder = new T73File(df.name);
				if(!file.isAncestorOf(folder))  continue;
				if(!folder.exists()){
					folder.mkdir();
					addParentToBeConfigured(folder);
				}
			}
		}
		file.hasChronologicalName();
		T73File cfile = file.getNonChronologicalFile();
		for (T73Replication.RSet rd: psReplicated.retrieveByDestination(file)) {
			T73File dst = rd.getDestination();
			if (isInInside(dst)) {
				replicateOne(rd, rd.getSource(), dst,
						rd.getCause(), uid, false, ps);
			}
		}
		// For rules whose destination covers file, the source path is found by appending file's
		// path below the rule destination, e.g. rule src/a to dst/b and file dst/b/c/d.txt give
		// src/a/c/d.txt.
		for (T73Replication.RSet rd: psReplication.retrieveByDestination(file)) {
			T73File src = rd.getSource();
			T73File dst = rd.getDestination();
			if (!dst.equals(file)) {
				src = src.concatenate(file.getDecendantPath(dst));
			}
			if(src.exists()){
				replicateOne(rd, src, file, rd.getCause(), uid, false, ps);
			}else{
				if(!rd.isFinalVersion()) continue;
				if(getReplicationSource(rd, src.getNonChronologicalFile()) != null)
					replicateOne(rd, src, file, rd.getCause(), uid, false, ps);
			}
		}
		for (T73Replication.RSet rd: psReplicated.retrieveBySource(file)) {
			T73File dst = rd.getDestination();
			if (isInInside(dst)) {
				ps.addToBeProcessed(dst, uid);
			}
		}
		for (T73Replication.RSet rd: psReplicated.retrieveBySource(cfile)) {
			if(!rd.isFinalVersion())	continue;
			T73File dst = rd.getDestination();
			if (isInInside(dst)) {
				ps.addToBeProcessed(dst, uid);
			}
		}
		// The reverse direction: the destination is derived the same way from file's path below
		// the rule source, and final-version rules target the non-chronological name.
		for (T73Replication.RSet rd: psReplication.retrieveBySource(file)) {
			T73File src = rd.getSource();
			T73File dst = rd.getDestination();
			if (!src.equals(file)) {
				dst = dst.concatenate(file.getDecendantPath(src));
			}
			if(rd.isFinalVersion()){
				dst = dst.getNonChronologicalFile();
			}
			ps.addToBeProcessed(dst, uid);
		}
		for (T73Replication.RSet rd: psReplication.retrieveBySource(cfile)) {
			if(!rd.isFinalVersion()) continue;
			T73File src = rd.getSource();
			T73File dst = rd.getDestination();
			if (!src.equals(cfile)) {
				dst = dst.concatenate(cfile.getDecendantPath(src.getNonChronologicalFile()));
			}
			ps.addToBeProcessed(dst, uid);
		}
		if (file.isDirectory()) {
			String[] list = file.sortedList();
			if (list != null) for (String fn : list) {
				if (".".equals(fn) || "..".equals(fn)) continue;
				if (fn.startsWith(".")) continue;
				switch (fn) {
				case "@T73複製設定.xls":
				case "@T73アクセス.xls":
				case "@T73アクション.xls":
				case "@T73目録.xls":
					addProcessQueue(file.concatenate(fn), null);
					break;
				default:
					ps.addToBeProcessed(file.concatenate(fn), uid);
					break;
				}
			}
		}
		// Entries that exist only in the out home are queued under their in-home path, so
		// processExport can remove exports whose in-home file is gone.
		T73File ofile = changeLocationTo(T73.T73OUT, file);
		if (ofile.isDirectory()) {
			String[] list = ofile.sortedList();
			if (list != null) for (String fn : list) {
				if (".".equals(fn) || "..".equals(fn)) continue;
				if (fn.startsWith(".")) continue;
				switch (fn) {
				case "@T73複製設定.xls":
				case "@T73アクセス.xls":
				case "@T73アクション.xls":
				case "@T73目録.xls":
					addProcessQueue(file.concatenate(fn), null);
					break;
				default:
					ps.addToBeProcessed(file.concatenate(fn), uid);
					break;
				}
			}
		}
		// Only changes with a known user on a file notify, reaching subscribers of its folders up
		// to the in home.
		if(uid != null && file.isFile()){
			Set<T73User.UID> recips = new HashSet<>();
			for(T73File folder = file; folder != null; folder = folder.getParentT73File()){
				for(T73Notify notify: psNotify.retrieveByFolder(folder))
					recips.addAll(notify.getNotifyGroup(manager, null));
				if(folder.equals(webInHome))	break;
			}
			for(T73User.UID u: recips){
				manager.dispatchMessage(u, file, uid, "登録または更新");
			}
		}
		processExport(pe, ps);
		ps.addProcessed(file);
		ps.logPrintln();
		ps.logFlush(System.err);
		return true;
	}
	/**
	 * Maps pe.file to its in and out twins. When the in file exists and is to be exported, hidden,
	 * @-named and no-replicate files and the config directory are removed from the out home, and
	 * everything else is copied there. Otherwise the out copy is removed, folders only when
	 * deletable, and empty copied ancestors are pruned. Returns true whenever the path lies inside
	 * the realm.
	 */
	private boolean processExport(ProcessElement pe, ProcessStatus ps) {
		if (T73.isMachine) return false;

		T73File src = pe.file;
		T73User.UID uid = pe.uid;
		String localPath = webToLocalPath(src);
		if (localPath == null) {
			return false;
		}
		src = localToWeb(T73.T73IN, localPath);
		T73File dst = localToWeb(T73.T73OUT, localPath);
		if(T73.t73manager.indexMaker != null) T73.t73manager.indexMaker.addTask(dst);
		String name = src.getName();
		if (src.exists() && willBeExported(src).isTrue()) {
			if (src.isFile() && (name.startsWith(".") || name.startsWith("@"))) {
				ps.logPrint(" (e)");
				deleteOne(dst, webInHome, uid, null);
			} else if (src.isFile() && src.hasNoReplicateName()) {
				ps.logPrint(" (e)");
				deleteOne(dst, webInHome, uid, null);
			} else if (T73.ConfigDirName.equals(name)) {
				ps.logPrint(" (e)");
				deleteOne(dst, webInHome, uid, null);
			} else {
				ps.logPrint(" (E)");
				exportOne(src, webInHome, uid, ps);
			}
		} else {
			if (dst.exists()) {
				if(dst.isDirectory()){
					if(isDeletableDirectory(dst)){
						ps.logPrint(" (e)");
						deleteDirectories(dst, webInHome, uid, true, null);
					}
				}else{
					ps.logPrint(" (e)");
					deleteOne(dst, webInHome, uid, null);
				}
				if(!dst.exists()){
					deleteReplicatedAncestorsIfDeletable(webOutHome, dst, webInHome, uid, ps);
				}
			}
		}
		return true;
	}
	/**
	 * Share-home counterpart of processReplication without copying: a vanished path requeues
	 * configuration causes, missing share folders are recreated, folder children are queued, and
	 * user-made file changes notify the groups of enclosing share folders.
	 */
	private boolean processShare(ProcessElement pe, ProcessStatus ps) {
		if (T73.isMachine) return false;

		T73File file = pe.file;
		T73User.UID uid = pe.uid;
		if (ps.isProcessed(file)) {
			return false;
		}
		if (!isInShare(file)) {
			return false;
		}
		String name = file.getName();
		if (name == null) {
			return false;
		}
		if (name.startsWith(".")) {
			return false;
		}
		if (!file.exists()) {
			for (T73File cause: psAccess.retrieveCauses_Maybe_BelowBy(file)) {
				addProcessQueue(cause, null);
			}
			for (T73File cause: psAction.retrieveCauses_Maybe_BelowBy(file)) {
				addProcessQueue(cause, null);
			}
			for (T73File cause: psCatalog.retrieveCauses_Maybe_BelowBy(file)) {
				addProcessQueue(cause, null);
			}
		}
		if (file.isFile() && name.startsWith("@")) {
			return false;
		}
		ps.logPrint("\tShare: \"" + file + "\"");
		if(T73.t73manager.indexMaker != null) T73.t73manager.indexMaker.addTask(file);
		if (!file.exists() && realmShareFolders.containsKey(file)) {
			file.mkdir();
			for(T73Synergy syn: realmShareFolders.values()){
				T73File folder = new T73File(syn.getPath(this));
				if(!file.isAncestorOf(folder))  continue;
				if(!folder.exists()){
					folder.mkdir();
					addParentToBeConfigured(folder);
				}
			}
		}
		if (file.isDirectory()) {
			String[] list = file.sortedList();
			if (list != null) for (String fn : list) {
				if (".".equals(fn) || "..".equals(fn)) continue;
				if (fn.startsWith(".")) continue;
				switch (fn) {
				case "@T73アクセス.xls":
				case "@T73アクション.xls":
				case "@T73目録.xls":
					addProcessQueue(file.concatenate(fn), null);
					break;
				default:
					ps.addToBeProcessed(file.concatenate(fn), uid);
					break;
				}
			}
		}
		if(uid != null && file.isFile()){
			for(T73Synergy syn: realmShareFolders.values()){
				if(!new T73File(syn.getPath(this)).isAncestorOf(file)) continue;
				for(T73User.UID u: syn.getNotifyGroup(this, null)){
					manager.dispatchMessage(u, file, uid, "登録または更新");
				}
			}
		}
		ps.addProcessed(file);
		ps.logPrintln();
		ps.logFlush(System.err);
		return true;
	}

	/**
	 * Mutable cursor for walking a replication chain: the current file, and whether any hop so far
	 * was a PDF conversion.
	 */
	private static class ReplicationInfo {
		T73File file;
		boolean toPDF;
		ReplicationInfo(T73File file, boolean toPDF){
			this.file = file;
			this.toPDF = toPDF;
		}
		T73File getFile(){
			return file;
		}
		boolean isPDFConverted(){
			return toPDF;
		}
	}
	// follows the first replication source back to the original file
	private ReplicationInfo getReplicationOrigin(ReplicationInfo ri){
		// Each hop reads the table of the realm governing the current file under its read lock,
		// held while deeper hops run; toPDF is only ever switched on, never off.
		T73Realm gov = getGovernor(ri.file);
		gov.realmLock(false);
		try{
			Iterator<T73Replication.RSet> it = gov.psReplicated.retrieveByDestination(ri.file).iterator();
			if(it.hasNext()){
				T73Replication.RSet pd = it.next();
				ri.file = pd.getSource();
				if(pd.isPDFConversion()) ri.toPDF = true;
				ri = getReplicationOrigin(ri);
			}
			return ri;
		}finally{
			gov.realmUnlock(false);
		}
	}
	/**
	 * E.g. a copied to b with PDF conversion and b copied to c: the origin of c is a, with
	 * isPDFConverted true.
	 */
	ReplicationInfo getReplicationOrigin(T73File file, boolean toPDF){
		return getReplicationOrigin(new ReplicationInfo(file, toPDF));
	}
	public T73File getReplicationOriginal(T73File file){
		return getReplicationOrigin(file, false).getFile();
	}
	// length of the shortest replication chain leading to the file
	private int getReplicationDepth(T73File file){
		int depth = 0;
		T73Realm gov = getGovernor(file);
		gov.realmLock(false);
		try{
			for(T73Replication.RSet pd: gov.psReplicated.retrieveByDestination(file)){
				T73File src = pd.getSource();
				int d = getReplicationDepth(src) + 1;
				// depth 0 means no candidate yet, so the first source is always taken; e.g.
				// sources at depths 2 and 0 give min(3, 1) = 1.
				if(depth == 0 || d < depth) depth = d;
			}
			return depth;
		}finally{
			gov.realmUnlock(false);
		}
	}
	boolean isReplicatedDestination(T73File file){
		return !psReplicated.retrieveByDestination(file).isEmpty();
	}
	List<T73Replication.RSet> getSetOfReplicatedSource(T73File file){
		return psReplicated.retrieveByDestination(file);
	}
	List<T73Replication.ISet> getSetOfImportedSource(T73File file){
		return psImport.retrieveByDestination(file);
	}
	List<T73File> getReplicatedSource(T73File file){
		List<T73File> list = new ArrayList<>();
		for(T73Replication.RSet ds: getSetOfReplicatedSource(file)) list.add(ds.getSource());
		return list;
	}
	/**
	 * Also consults the common division's table, so a file copied into the common division counts
	 * as a source here.
	 */
	boolean isReplicatedSource(T73File file){
		if(!psReplicated.retrieveBySource(file).isEmpty()) return true;
		if(isCommonDivision()) return false;
		T73CommonDivision commonDiv = manager.getCommonDivision();
		return !commonDiv.psReplicated.retrieveBySource(file).isEmpty();
	}
	/**
	 * Adds synthetic records for aggregation folders: a normal realm's maps to the same relative
	 * path in the common division, and in the common division an exported folder with no records
	 * maps to its out-home twin. Normal realms also append the common division's records for file.
	 */
	List<T73Replication.RSet> getSetOfReplicatedDestination(T73File file, boolean isDir){
		List<T73Replication.RSet> list = psReplicated.retrieveBySource(file);
		if(isDir && isAggregationFolder(file)){
			String fn = webToLocalPath(file);
			if(!isCommonDivision()){
				T73CommonDivision commonDiv = manager.getCommonDivision();
				T73File dst = commonDiv.webInHome.concatenate(fn);
				list.add(new T73Replication.RSet(file.getPath(), dst.getPath(), "", webInHome.getPath()));
			}else if(fn != null && list.isEmpty() && isInInside(file) && willBeExported(file).isTrue()){
				list.add(new T73Replication.RSet(file.getPath(), localToWeb(T73.T73OUT, fn).getPath(), "",
						webInHome.getPath()));
			}
		}
		if(!isCommonDivision()){
			T73CommonDivision commonDiv = manager.getCommonDivision();
			list.addAll(commonDiv.psReplicated.retrieveBySource(file));
		}
		return list;
	}
	List<T73Replication.RSet> getSetOfReplicatedDestination(T73File file){
		return getSetOfReplicatedDestination(file, file.isDirectory());
	}
	List<T73File> getReplicatedDestination(T73File file){
		List<T73File> list = new ArrayList<>();
		for(T73Replication.RSet ds: getSetOfReplicatedDestination(file)) list.add(ds.getDestination());
		return list;
	}
	/**
	 * True if any recorded source of this copy still exists, which keeps the copy from being
	 * deleted by isDeletableDirectory and deleteDirectories.
	 */
	boolean existReplicationSource(T73File file){
		for(T73Replication.RSet pd: psReplicated.retrieveByDestination(file))
			if(pd.getSource().exists()) return true;
		return false;
	}

	/**
	 * Copies waiting for postProcessing to hand them to the FileReplicator, in the order they were
	 * added.
	 */
	private Vector<PostReplication> postReplications = new Vector<>();
	static class PostReplication {
		T73File src;
		T73File dst;
		boolean toPDF;
		Notifier notifier;
		PostReplication(ReplicationInfo src, T73File dst){
			this.src = src.getFile();
			this.toPDF = src.isPDFConverted();
			this.dst = dst;
		}
		PostReplication(T73File src, T73File dst, boolean pdf, Notifier notifier){
			this.src = src;
			this.dst = dst;
			this.toPDF = pdf;
			this.notifier = notifier;
		}
	}
	public void addPostReplication(ReplicationInfo src, T73File dst){
		postReplications.add(new PostReplication(src, dst));
	}
	/**
	 * A non-null cmd is wrapped in a Notifier that travels with the FileReplicator task; a null
	 * cmd means no notifier.
	 */
	public void addPostReplication(T73File src, T73File dst, boolean pdf, Command cmd){
		postReplications.add(new PostReplication(src, dst, pdf, cmd != null ? new Notifier(cmd) : null));
	}

	private Vector<PostImport> postImports = new Vector<>();
	static class PostImport {
		String url;
		T73File dst;
		T73File cause;
		PostImport(String url, T73File dst, T73File cause){
			this.url = url;
			this.dst = dst;
			this.cause = cause;
		}
	}
	private void addPostImport(String url, T73File dst, T73File cause){
		postImports.add(new PostImport(url, dst, cause));
	}
	private FileImporter fileImporter = null;
	/**
	 * Starts a daemon importer only when imports are pending and none is running.
	 */
	private void startFileImporter(){
		if(!postImports.isEmpty() && fileImporter == null){
			fileImporter = new FileImporter();
			fileImporter.setDaemon(true);
			fileImporter.start();
		}
	}
	/**
	 * Daemon thread that fetches each pending URL, passing the destination's current timestamp. It
	 * writes any returned content, copies the remote timestamp when positive and queues the file
	 * for processing. Failures are printed and that entry is dropped. On exit it clears
	 * fileImporter so a later call can start a new one.
	 */
	class FileImporter extends Thread {
		/**
		 * Creates missing ancestors top down and queues each new folder for processing.
		 */
		private void makeDirs(T73File dir){
			if(dir == null || !dir.isValid()) return;
			if(dir.exists()) return;
			makeDirs(dir.getParentT73File());
			dir.mkdir();
			addProcessQueue(dir, null);
		}
		@Override
		public void run(){
			while(!postImports.isEmpty()){
				PostImport pi = postImports.remove(0);
				if(pi == null) continue;
				try{
					FileRetriever.ContentInfo ci = FileRetriever.retrieve(new URL(pi.url), pi.dst.lastModified());
					if(ci != null && ci.content != null){
						makeDirs(pi.dst.getParentT73File());
						IOUtility.byteArrayToFile(pi.dst.getUnixFile(), ci.content);
						if(ci.lastModified > 0) pi.dst.setLastModified(ci.lastModified);
						System.err.println("FileImporter: " + pi.url + " --> " + pi.dst + " (" + pi.cause + ")");
						addProcessQueue(pi.dst, null);
					}
				}catch(IOException ex){
					System.err.println("FileImporter: " + ex + " (" + pi.cause + ")");
				}catch(RMGridException ex){
					System.err.println("FileImporter: failed to retrieve a file (" + pi.url + ") (" + pi.cause + ").");
				}
			}
			fileImporter = null;
		}
	}

	/**
	 * Files to process in arrival order, fed by execute, processAll, FileImporter and the reload
	 * and replication steps; duplicates are allowed and collapsed when popped.
	 */
	private Vector<ProcessElement> processQueue = new Vector<>();
	boolean processQueueIsEmpty(){
		return processQueue.isEmpty();
	}
	void addProcessQueue(T73File file, T73User.UID uid){
		processQueue.add(new ProcessElement(file, uid));
	}
	/**
	 * Pops entries one at a time, each under the write lock. An entry that is still queued further
	 * on is skipped now, so only its last occurrence runs. After a pass that changed something,
	 * rule tables reload and the access cache is cleared. Returns whether any entry was popped.
	 */
	private boolean process(){
		if(T73.isMachine) return false;

		boolean execed = false;
		while(!processQueue.isEmpty()){
			realmLock(true);
			try{
				ProcessElement pe = processQueue.remove(0);
				if(processQueue.contains(pe)) continue;
				System.err.println(T73.getTimeString()+" "+folderName+" : "+pe.file);
				ProcessStatus ps = new ProcessStatus(true);
				// ordinary files queued right behind are handled in the same pass
				gather: while(!processQueue.isEmpty()){
					ProcessElement pe0 = processQueue.get(0);
					// Batching applies only when the head is an in-home entry outside the config
					// directory; a head elsewhere runs alone, and the first configuration,
					// generated or hidden name behind it ends the batch.
					if(pe.file == null || !isInInside(pe.file)
							|| realmConfigDir.equals(pe.file.getParentT73File())) break;
					if(pe0 == null || pe0.file == null || !isInInside(pe0.file)) break;
					String name = pe0.file.getName();
					switch(name){
					case "@group.xls":
					case "@group-結果.xls":
					case "@T73複製設定.xls":
					case "@T73複製設定-結果.xls":
					case "@T73アクセス.xls":
					case "@T73アクセス-結果.xls":
					case "@T73アクション.xls":
					case "@T73アクション-結果.xls":
					case "@T73教職協働.xls":
					case "@T73教職協働-結果.xls":
					case "@T73目録.xls":
					case "@T73目録-結果.xls":
					case ".head.html":
					case ".foot.html":
					case ".tree.html":
					case ".repdst.html":
					case ".repsrc.html":
					case ".catalog.html":
					case ".iacc":
					case ".oacc":
						break gather;
					default:
						if(name.startsWith(".")) break gather;
						processQueue.remove(0);
						ps.addToBeProcessed(pe0);
						break;
					}
				}
				if(processElement(pe, ps)){
					rdbRetrieveAll();
					clearAccessGroupCache();
				}
			}finally{
				realmUnlock(true);
			}
			execed = true;
		}
		return execed;
	}
	/**
	 * Reconfigures queued folders, hands every pending copy to the FileReplicator and starts the
	 * importer if imports wait; returns whether any of that happened.
	 */
	private boolean postProcessing(){
		boolean execed = false;
		if(postReconfigure(true)) execed = true;
		while(!postReplications.isEmpty()){
			PostReplication pr = postReplications.remove(0);
			if(pr == null) continue;
			fileReplicator.addTask(pr.src, pr.dst, pr.toPDF, pr.notifier);
			execed = true;
		}
		if(!postImports.isEmpty() && fileImporter == null){
			startFileImporter();
			execed = true;
		}
		return execed;
	}
	/**
	 * When folders are queued, rebuilds generated configuration for both trees under the read
	 * lock. Only queued entries that are no longer directories are removed here. Caches are
	 * cleared afterwards if any table changed.
	 */
	protected boolean postReconfigure(boolean verbose){
		boolean execed = false;
		if(!tobe_configured.isEmpty()){
			realmLock(false);
			try{
				rdbRetrieveAll();
				new T73IOFolder(2, this, webInHome, webOutHome, officialName, 
						situation).reconfigure(verbose, false);
				new T73ShareFolder(2, this, webShareHome, officialName, situation).
				reconfigure(verbose, false);
				for(T73File f: tobe_configured.toArray(new T73File[0])){
					if(!f.exists() || !f.isDirectory()) tobe_configured.remove(f);
				}
				folderInfo.waitForWorkers();
				System.err.print(T73.getTimeString()+" ");
				folderInfo.printWorkersStatistics(System.err);
				folderInfo.resetWorkersStatistics();
			}finally{
				realmUnlock(false);
			}
			execed = true;
			if(isRdbUpdated()) clearCaches();
		}
		return execed;
	}
	/**
	 * Dispatches one queued entry by location and name. In the in home, config-directory files
	 * reload groups or share folders; elsewhere configuration files reload their rules and other
	 * files join the pass, which is then drained through processReplication, aggregation and
	 * parent reconfiguration. Out-home entries are re-exported from their in-home twin, and
	 * share-home entries go through processShare. Returns whether anything changed.
	 */
	private boolean processElement(ProcessElement pe, ProcessStatus ps){
		T73File file = pe.file;
		if(!file.isValid()) return false;
		String fn = file.getPath();
		if(!TextUtility.textIsValid(fn)) return false;
		String name = new File(fn).getName();
		if(!TextUtility.textIsValid(name)) return false;

		boolean somethingChanged = false;
		if(isInInside(file)){
			String lfn = webToLocalPath(file);
			String dir = null;
			File lfile = TextUtility.textIsValid(lfn) ? new File(lfn) : null;
			if(lfile != null) dir = lfile.getParent();
			// The config directory is recreated when its own entry is processed after it was
			// removed.
			if(!file.exists() && realmConfigDir.equals(file)) realmConfigDir.mkdir();
			if(TextUtility.textIsValid(dir) && dir.equals(T73.ConfigDirName)){
				switch(name){
				case "@group.xls":
					reloadGroup(true);
					addToBeConfigured(webInHome);
					addToBeConfigured(webShareHome);
					manager.notifyContextChanged();
					somethingChanged = true;
					break;
				case "@group-結果.xls":
					reloadGroup(false);
					somethingChanged = true;
					break;
				case "@T73教職協働.xls":
					reloadSynergy(true);
					addToBeConfigured(webShareHome);
					manager.notifyContextChanged();
					somethingChanged = true;
					break;
				case "@T73教職協働-結果.xls":
					reloadSynergy(false);
					somethingChanged = true;
					break;
				}
			}else{
				switch(name){
				case "@T73複製設定.xls":
					reloadReplication(pe, webInHome, true, ps);
					manager.notifyContextChanged();
					somethingChanged = true;
					break;
				case "@T73複製設定-結果.xls":
					reloadReplication(pe, webInHome, false, ps);
					somethingChanged = true;
					break;
				case "@T73アクセス.xls":
					reloadAccess(pe, webInHome, true, ps);
					manager.notifyContextChanged();
					somethingChanged = true;
					break;
				case "@T73アクセス-結果.xls":
					reloadAccess(pe, webInHome, false, ps);
					somethingChanged = true;
					break;
				case "@T73アクション.xls":
					reloadAction(pe, webInHome, true, ps);
					manager.notifyContextChanged();
					somethingChanged = true;
					break;
				case "@T73アクション-結果.xls":
					reloadAction(pe, webInHome, false, ps);
					somethingChanged = true;
					break;
				case "@T73目録.xls":
					reloadCatalog(pe, webInHome, true, ps);
					manager.notifyContextChanged();
					somethingChanged = true;
					break;
				case "@T73目録-結果.xls":
					reloadCatalog(pe, webInHome, false, ps);
					somethingChanged = true;
					break;
				case ".head.html":
				case ".foot.html":
				case ".tree.html":
				case ".repdst.html":
				case ".repsrc.html":
				case ".catalog.html":
				case ".iacc":
				case ".oacc":
					// Generated files join the pass only so the loop below reconfigures their
					// folder; processReplication itself returns at once for dot names.
					ps.addToBeProcessed(file, null);
					break;
				default:
					if(!name.startsWith(".")) ps.addToBeProcessed(pe);
					break;
				}
				// Rules are reloaded from the database after any configuration reload, before the
				// pass reads them.
				rdbRetrieveAll();
				while(!ps.toBeProcessed.isEmpty()){
					ProcessElement p = ps.getNextProcessElement();
					if(p == null || p.file == null || ps.isProcessed(p.file)) continue;
					if(processReplication(p, ps)) somethingChanged = true;
					// Aggregation is tried for every entry toBeAggregated accepts, including
					// entries processReplication returned false for.
					if(toBeAggregated(p.file)) aggregateToCommonFolder(p);
					addParentToBeConfigured(p.file);
				}
			}
		}else if(isInOutside(file)){
			String lfn = webToLocalPath(file);
			ps.logPrint("\tExport: \"" + file + "\"");
			// Out-home changes are re-derived from the in-home twin, so an edited export is
			// recopied or removed according to the in-home state.
			boolean st = processExport(new ProcessElement(localToWeb(T73.T73IN, lfn), pe.uid), ps);
			ps.logPrintln();
			ps.logFlush(System.err);
			if(st) somethingChanged = true;
		}else if(isInShare(file)){
			String lfn = webToLocalPath(file);
			String dir = null;
			File lfile = TextUtility.textIsValid(lfn) ? new File(lfn) : null;
			if(lfile != null) dir = lfile.getParent();
			switch(name){
			case "@T73アクセス.xls":
				reloadAccess(pe, webShareHome, true, ps);
				manager.notifyContextChanged();
				somethingChanged = true;
				break;
			case "@T73アクセス-結果.xls":
				reloadAccess(pe, webShareHome, false, ps);
				somethingChanged = true;
				break;
			case "@T73アクション.xls":
				reloadAction(pe, webShareHome, true, ps);
				manager.notifyContextChanged();
				somethingChanged = true;
				break;
			case "@T73アクション-結果.xls":
				reloadAction(pe, webShareHome, false, ps);
				somethingChanged = true;
				break;
			case "@T73目録.xls":
				reloadCatalog(pe, webShareHome, true, ps);
				manager.notifyContextChanged();
				somethingChanged = true;
				break;
			case "@T73目録-結果.xls":
				reloadCatalog(pe, webShareHome, false, ps);
				somethingChanged = true;
				break;
			case ".head.html":
			case ".foot.html":
			case ".tree.html":
			case ".repdst.html":
			case ".repsrc.html":
			case ".catalog.html":
			case ".iacc":
			case ".oacc":
				ps.addToBeProcessed(file, null);
				break;
			default:
				if(!name.startsWith(".")) ps.addToBeProcessed(pe);
				break;
			}
			while(!ps.toBeProcessed.isEmpty()){
				ProcessElement p = ps.getNextProcessElement();
				if(p == null || p.file == null || ps.isProcessed(p.file)) continue;
				if(processShare(p, ps)) somethingChanged = true;
				addParentToBeConfigured(p.file);
			}
		}
		return somethingChanged;
	}
	abstract void aggregateToCommonFolder(ProcessElement p);

	/**
	 * Realms registered through addDependRealm; dependsOn checks only direct membership, not
	 * chains.
	 */
	HashSet<T73Realm> dependsOnRealms = new HashSet<>();
	public void addDependRealm(T73Realm r){
		dependsOnRealms.add(r);
	}
	public boolean dependsOn(T73Realm r){
		return dependsOnRealms.contains(r);
	}
}
