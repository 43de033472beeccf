/*
 * Keeps the content index of archive files up to date and builds the HTML index pages and
 * per-realm listings that are derived from it. Callers hand files to addTask, which puts them on
 * an in-memory queue. This thread's run loop copies that queue into the content_index_queue table.
 * It then takes rows that have been quiet for DELAY milliseconds and hands each file to a small
 * worker pool that records its metadata, and for some extensions its body, through T73Index.
 * task_queue, s_registers and content_index_tobe_udpate_at are shared between callers, this thread
 * and the workers. makeIndexPages rebuilds the pages only when all three queues are empty and the
 * pending rebuild time has passed. start must run before any queued work is processed, and
 * terminate waits until the in-memory queue and the running registrations have drained.
 */
package jp.ac.ixteria.db.t73;

import static jp.ac.ixteria.db.common.TextUtility.textIsValid;
import static jp.ac.ixteria.db.common.TextUtility.textToLong;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.t73.T73.T73Location;
import jp.ac.ixteria.db.t73.T73Index.ContentInfo;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.AttributeSpi;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;

/**
 * 内容インデックスを作成するサービス
 */
public class IndexMaker extends Thread {

	/**
	 * これより新しいファイルはインデックス更新しない
	 */
	static long DELAY = 30*1000;
	
	/**
	 * Pause in milliseconds between passes of run when a pass handed out no work; an interrupt
	 * cuts the pause short.
	 */
	private final long IDLING = 1*1000;
	
	/**
	 * Set only by terminate(). run exits only when this flag is set and both task_queue and
	 * s_registers are empty.
	 */
	private boolean terminate = false;
	
	/**
	 * Epoch milliseconds from which makeIndexPages may rebuild the pages; 0 means no rebuild is
	 * pending. executeRegist sets it to the current time, notifyUpdated only moves it later, and
	 * makeIndexPages resets it to 0.
	 */
	private long content_index_tobe_udpate_at = 0;
	
	/**
	 * インデックスするコンテンツの最大の長さ．
	 */
	private static final long MaxContentLength = 64*1024*1024;
	
	/**
	 * インデックスタスクの並列実行数
	 */
	private static final int MaxRegisters = 2;
	/**
	 * Capacity given to the worker pool's task queue, and also the upper bound on how many rows
	 * execute fetches in one select.
	 */
	private static final int Registers_QueueSize = 256;
	/**
	 * Equals 128 with the sizes above. execute stops fetching rows while this many registrations
	 * are queued or running, which leaves room in the pool queue.
	 */
	private static final int Registers_QueueMin = Registers_QueueSize / 2;
	/**
	 * インデックスタスクの並列実行用セット
	 */
	private Set<IndexRegisterExecutor> s_registers = Collections.synchronizedSet(new HashSet<>());
	
	/**
	 * インデックスを作らないファイル．
	 */
	private static Set<String> noIndexNames = new HashSet<>(Arrays.asList(new String[]{
			"@WebBrowse.url",
			"@T73アクセス.xls",
			".T73アクセス.utlf",
			"@T73アクセス-結果.xls",
			"@T73アクション.xls",
			".T73アクション.utlf",
			"@T73アクション-結果.xls",
			"@設定.xls",
			".設定.utlf",
			"@設定-結果.xls",
			"@user.xls",
			".user.utlf",
			"@user-結果.xls",
			"@group.xls",
			".group.utlf",
			"@group-結果.xls",
			"@T73複製設定.xls",
			".T73複製設定.utlf",
			"@T73複製設定-結果.xls",
			"@T73教職協働.xls",
			".T73教職協働.utlf",
			"@T73教職協働-結果.xls",
			"@T73目録.xls",
			".T73目録.utlf",
			"@T73目録-結果.xls",
			"@T73掃除機",
			"@T73掃除機-(済)",
			"@T73リスト作成",
			"@T73リスト作成-結果.xls",
			T73.ConfigDirName
	}));


	/**
	 * 内容インデックスの対象外とするファイル（索引ページなど）．
	 */
	private Set<T73File> ignoreFilesForIndex;

	/**
	 * インデックス作成タスクマネージャ
	 */
	IndexMakerTaskManager taskMgr;
	
	
	/**
	 * Worker pool that runs up to MaxRegisters jobs at once with a task queue of
	 * Registers_QueueSize entries. It runs the per-file registrations from update and the export
	 * jobs from exportIndex.
	 */
	private static class IndexMakerTaskManager extends TaskWorkers {
		IndexMakerTaskManager(T73Manager mgr) {
			super(mgr, MaxRegisters);
			setTaskQueueSize(Registers_QueueSize);
		}

	}

	/**
	 * インデックス作成のコンストラクタ
	 */
	public IndexMaker() {
		// Lists the generated page files: index.html directly under WebData, plus index.html,
		// gindex.html and cindex.html under each of the In, Out and Share web directories.
		// Page_RealmIndex has the same name as Page_TopIndex, so the realm pages are covered as
		// well.
		ignoreFilesForIndex = new HashSet<>();
		ignoreFilesForIndex.add(T73.WebData.concatenate(Page_TopIndex));
		for(String name: new String[] {Page_TopIndex, Page_GlobalIndex, Page_CategoryIndex}){
			ignoreFilesForIndex.add(T73.WebDataIn.concatenate(name));
			ignoreFilesForIndex.add(T73.WebDataOut.concatenate(name));
			ignoreFilesForIndex.add(T73.WebDataShare.concatenate(name));
		}
		// Reads T73.t73manager, so the manager must already be set when an IndexMaker is built.
		taskMgr = new IndexMakerTaskManager(T73.t73manager);
	}
	
	/**
	 * コンテンツを保存する．
	 */
	static class IndexRegister extends MediaOp implements Serializable {
		/**
		 * Snapshot of one file's state, plus its bytes when the body is to be analysed. It is
		 * filled in on the calling side and carried, as part of this serializable op, to wherever
		 * doOperation runs.
		 */
		T73Index.ContentInfo contentInfo;
		
		/**
		 * Decides whether the file should be present in the index. Names starting with ".", names
		 * in noIndexNames and names that hasNoReplicateName rejects are all recorded as not
		 * existing. This means registering them removes them from the index instead of adding
		 * them.
		 */
		IndexRegister(T73File file) {
			contentInfo = new T73Index.ContentInfo(file);

			final String name = file.getName();
			if(name.startsWith(".")){
				contentInfo.exists = false;
			// noIndexNames に入っているファイルはインデックスしない．
			}else if(noIndexNames.contains(name)){
				contentInfo.exists = false;
			// 複製対象外の名前のファイルもインデックスしない．
			}else if(file.hasNoReplicateName()){
				contentInfo.exists = false;
			}else{
				contentInfo.exists = file.exists();
			}
			
			// isdir, length and timestamp are read only for files that are indexed and exist. For
			// any other file they keep whatever the ContentInfo constructor set.
			if(contentInfo.exists){
				contentInfo.isdir = file.isDirectory();
				contentInfo.length = contentInfo.isdir ? 0 : file.length();
				contentInfo.timestamp = file.lastModified();
			}
			
			// The body is loaded only for an existing non-directory whose length is at most 64 MiB
			// and whose lower-cased extension is in T73Index.s_analyze_fulltext_extensions. For
			// example, a 10 MiB "a.PDF" is loaded if "pdf" is in that set, but a 100 MiB one is
			// not.
			try{
				String extension = file.getExtension();
				if(contentInfo.file != null &&
				   contentInfo.exists &&
				   ! contentInfo.isdir &&
				   contentInfo.length <= MaxContentLength &&
				   textIsValid(extension) &&
				   T73Index.s_analyze_fulltext_extensions.contains(extension.toLowerCase())){
					 contentInfo.body = IOUtility.fileToByteArray(contentInfo.file.getUnixFile());
				}
			}catch(IOException ex){
				System.err.println(ex);
			}
		}
		
		/**
		 * Runs where the grid executes the op. It registers the snapshot, including its body, and
		 * always reports success.
		 */
		@Override
		public boolean doOperation(Variable var, PrintWriter err){

			T73Index.register(contentInfo);
			
			return true;
		}

	}
		
	/**
	 * One registration job per file. It sits in s_registers from the moment update creates it
	 * until executeRegist finishes, and execute uses the size of that set to throttle how much it
	 * fetches.
	 */
	class IndexRegisterExecutor {
		T73File file;
		IndexRegisterExecutor(T73File f){
			file = f;
		}
		
		public void executeRegist(){
			try {
				IndexRegister ir = null;
				
				// The archive lock is held only while the file's metadata and body are read. It is
				// released in finally before any registration or grid call, so a slow registration
				// does not keep the lock.
				T73File.lockArchive(false);
				try{
					ir = new IndexRegister(file);
				}finally{
					T73File.unlockArchive(false);
				}
				if(ir == null) return;
				// Snapshots without a body are registered directly on this node. Snapshots with a
				// body are sent as a MediaOps batch through T73.executeGridOps.
				if(ir.contentInfo.body == null){
					T73Index.register(ir.contentInfo);
				}else{
					T73.executeGridOps(new MediaOps(new MediaOp.Variable(), ir));
				}
				// Marks the index pages as stale for every file except the generated pages
				// themselves, so writing those pages does not by itself schedule another rebuild.
				if(! ignoreFilesForIndex.contains(file)){
					content_index_tobe_udpate_at = ChronoUtility.nowAsEpochMillisecond();
				}
								
			} catch (RMGridException ex) {
				System.err.println("IndexRegisterExecutor.executeTask: "+ex);
				
			}finally{
				// Always leaves s_registers, even after a failure. Otherwise execute would
				// throttle forever, and run and makeIndexPages would never see an empty set.
				s_registers.remove(this);
			}
			
		}
		
	}
	    
	/**
	 * Adds the job to s_registers before it is handed to the pool, so jobs that are queued but not
	 * yet running already count toward the throttle in execute.
	 */
	private void update(T73File file, boolean force){
		if(file == null) return;
		
		IndexRegisterExecutor ire = new IndexRegisterExecutor(file);
		s_registers.add(ire);
		taskMgr.startWorker(ire::executeRegist);
	
	}

	
	/**
	 * Persistent queue of pending requests. c_age holds the epoch milliseconds of the request,
	 * c_path holds the file path, and c_option holds "force" or an empty string.
	 */
	private static PgRDB.Table rdbIndexMakerQueue             = new PgRDB.Table("content_index_queue");
	private static PgRDB.Column c_Age                         = new PgRDB.Column("c_age", "bigint");
	private static PgRDB.Column c_Path                        = new PgRDB.Column("c_path");
	private static PgRDB.Column c_Option                      = new PgRDB.Column("c_option");
	private static String opt_Force                           = "force";
	
	/**
	 * 内容インデクスの作成を初期化する。
	 * @param rdbURL データベースURL
	 * @throws SQLException SQL例外
	 */
	public void start(String rdbURL) throws SQLException {
		// Creates the content index table and, if it is missing, the queue table with indexes on
		// age and path. Only then does it start this thread, so run never touches a table that
		// does not exist.
		T73Index.createTable(false);
		
		if(! T73.t73rdb_cluster.exists(rdbIndexMakerQueue)){
			T73.t73rdb_cluster.dropTable(rdbIndexMakerQueue);
			T73.t73rdb_cluster.createTable(
					rdbIndexMakerQueue,
					c_Age,
					c_Path,
					c_Option
					);
			T73.t73rdb_cluster.createIndex(rdbIndexMakerQueue, c_Age, false);
			T73.t73rdb_cluster.createIndex(rdbIndexMakerQueue, c_Path, false);
		}
		
		super.start();
	}
	
	/**
	 * 内容インデクスの作成について終了処理をする。
	 * @throws SQLException SQL例外
	 */
	public void terminate() throws SQLException {
		// The interrupt wakes run from its sleep. Once the flag is set, run stops fetching rows
		// from the table, so rows still there remain for the next start. The join is retried after
		// each interrupt until the thread has ended.
		terminate = true;
		interrupt();
		if(taskMgr != null) taskMgr.waitForWorkers();

	    while(isAlive()){
	    	try {
	    		join();
			} catch (InterruptedException e) {
			}
	    }
	}
	
	/**
	 * Matches every row for the file's path, whatever its option.
	 */
	private PgRDB.Where removeTaskWhere(T73File file){
		return new PgRDB.Where(
			c_Path.eq(file.getPath())
		);
	}
	
	/**
	 * Matches rows for the path with exactly this option. Forced and unforced requests for the
	 * same file are therefore kept as two separate rows until execute merges them.
	 */
	private PgRDB.Where removeTaskWhere(T73File file, String opt){
		return new PgRDB.Where(
			c_Path.eq(file.getPath()),
			c_Option.eq(opt)
		);
	}
		
	/**
	 * Deletes every queued row for the file, forced or not.
	 */
	private void removeTask(T73File file) throws SQLException {
		T73.t73rdb_cluster.deleteFrom(rdbIndexMakerQueue, removeTaskWhere(file));
	}
	
	/**
	 * An in-memory request. timestamp is taken when the Task is built and later becomes the row's
	 * c_age.
	 */
	private static class Task {
		T73File file;
		boolean force;
		long timestamp = ChronoUtility.nowAsEpochMillisecond();
		Task(T73File fi, boolean fo){
			file = fi;
			force = fo;
		}
	}

	/**
	 * Unbounded queue that any thread may add to through addTask. Only the run thread drains it,
	 * in tasksToQueue.
	 */
	private ConcurrentLinkedQueue<Task> task_queue = new ConcurrentLinkedQueue<>();
	
	/**
	 * 更新タスクを追加する．
	 * @param file ファイルオブジェクト
	 * @param force true は，強制的にインデックスを更新する．
	 */
	public void addTask(T73File file, boolean force) {

		// Dot-files, files named in noIndexNames and the generated page files are dropped here and
		// never reach the queue.
		final String name = file.getName();
		if(textIsValid(name) && (name.startsWith(".") || noIndexNames.contains(name))){
			return; // システムファイルは何もしない．
		}
		if(ignoreFilesForIndex.contains(file)){
			return; // システムファイルたちは内容インデックスの対象外．
		}
		// ConcurrentLinkedQueue is unbounded, so offer returns true for any non-null task.
		if(! task_queue.offer(new Task(file, force))){
			System.err.println("IndexMaker.addTask: failed to offer task.");
		}		
	}

	/**
	 * 更新タスクを追加する．
	 * @param file ファイルオブジェクト
	 */
	public void addTask(T73File file) {
		addTask(file, false);
	}

	/**
	 * Number of delete-and-insert pairs sent to the database in one batch by tasksToQueue.
	 */
	private static int TASK_TO_QUEUE_REVOLVERs = 256;
	
	/**
	 * Moves every in-memory task into the table. Each task replaces the row with the same path and
	 * option by one holding the task's own time, so repeated requests leave one row per path and
	 * option. Rows are sent in batches; 600 tasks go as 256, 256 and 88. If a batch fails it is
	 * printed and cleared, so those requests are lost.
	 */
	private void tasksToQueue() {
		ArrayList<PgRDB.DeleteInsert> l_delins = new ArrayList<>();
		while(! task_queue.isEmpty()){
			Task task = task_queue.poll();
			if(task == null) continue;
			l_delins.add(new PgRDB.DeleteInsert(
					removeTaskWhere(task.file, task.force ? opt_Force : ""),
					new ArrayList<>(Arrays.asList(new PgRDB.Value[]{
							c_Age.createValue(task.timestamp),
							c_Path.createValue(task.file.getPath()),
							c_Option.createValue(task.force ? opt_Force : "")
					}))));
			if(l_delins.size() >= TASK_TO_QUEUE_REVOLVERs){
				try {
					T73.t73rdb_cluster.multipleDeleteAndInsert(rdbIndexMakerQueue, l_delins);
				} catch (SQLException ex) {
					T73RDB.printSQLError(System.err, this.getClass()+".tasksToQueue()", ex);
				}
				l_delins.clear();
			}
		}
		if(l_delins.size() > 0){
			try {
				T73.t73rdb_cluster.multipleDeleteAndInsert(rdbIndexMakerQueue, l_delins);
			} catch (SQLException ex) {
				T73RDB.printSQLError(System.err, this.getClass()+".tasksToQueue()", ex);
			}
		}
	}
	
	/**
	 * Hands out queued files whose last request is at least DELAY old, oldest first, and fills the
	 * pool only up to the space left in Registers_QueueSize. The cutoff uses the time taken on
	 * entry for every pass. A pass repeats until it hands out nothing, terminate is set, or new
	 * in-memory tasks arrive, which run then flushes first. The method returns how many files it
	 * handed out.
	 */
	private int execute() {
		long now = ChronoUtility.nowAsEpochMillisecond();
		
		int count = 0;
		while(true){
			if(s_registers.size() >= Registers_QueueMin) break;
			// For example, with 40 jobs pending this is 216, which limits both the select and the
			// number of files handed out in this pass.
			int freeSpace = Registers_QueueSize - s_registers.size();
			int cnt = 0;
			try{
				HashSet<T73File> s_chk = new HashSet<>();
				for(List<String> res: T73.t73rdb_cluster.select(
								new PgRDB.Fields(c_Age, c_Path, c_Option),
								new PgRDB.From(rdbIndexMakerQueue),
								new PgRDB.Where(
									c_Age.leq(now - DELAY)
								),
								new PgRDB.OrderBy(c_Age),
								new PgRDB.Limit(freeSpace)
								)){
					// Rows of an unexpected width are skipped.
					if(res.size() != 3) continue;
					
					long age = textToLong(res.get(0));
					T73File file = new T73File(res.get(1));
					boolean force = opt_Force.equals(res.get(2));
					
					// A path can come back twice, once with the "force" option and once without.
					// Only its first row is acted on in this pass, because the inner select
					// already takes all of the path's rows into account.
					if(s_chk.contains(file)){
						continue;
					}else{
						s_chk.add(file);
					}
					// Reads every row for the path, keeps the latest age and sets force if any row
					// asks for it. For example, ages 100000 "" and 125000 "force" give age 125000
					// with force set.
					for(List<String> r2: T73.t73rdb_cluster.select(
							new PgRDB.Fields(c_Age, c_Option),
							new PgRDB.From(rdbIndexMakerQueue),
							new PgRDB.Where(
								c_Path.eq(file.getPath())
							),
							new PgRDB.OrderBy(c_Age)
							)){
						if(r2.size() != 2) continue;
						long age2 = textToLong(r2.get(0));
						if(age2 > age){
							age = age2;
						}
						 if(opt_Force.equals(r2.get(1))){
							 force = true;
						 }
					}
					// The file was requested again within DELAY, so it is treated as still
					// changing. Its rows are merged into one row with the newest age and the
					// combined option, and it is skipped for now. With the example ages above, if
					// now is 140000 the cutoff is 110000, so the file waits until now reaches
					// 155000.
					if(age > now - DELAY){
						T73.t73rdb_cluster.deleteAndInsert(
							rdbIndexMakerQueue,
							removeTaskWhere(file),
							c_Age.createValue(age),
							c_Path.createValue(file.getPath()),
							c_Option.createValue(force ? opt_Force : "")
							);
						continue;
					}
					
					// Deletes the rows before dispatching the job, so any request arriving after
					// this point creates a new row and the file is indexed again later.
					removeTask(file);	
					update(file, force);
					// Only files that are handed out count toward cnt. Deferred rows do not, so a
					// pass that only defers rows ends the loop.
					if(++ cnt >= freeSpace) break; else continue;
				}
			}catch (SQLException ex) {
				T73RDB.printSQLError(System.err, this.getClass()+".execute()", ex);
			}
			// Nothing was dispatched, so further passes with the same cutoff would find nothing
			// new.
			if(cnt == 0) break;
			count += cnt;

			if(terminate || !task_queue.isEmpty()) break;
		}
		
		return count;
	}
	
	/**
	 * Each pass checks whether it can exit, flushes the in-memory tasks and then hands out work.
	 * It sleeps for IDLING only when it is not terminating and execute handed out nothing, which
	 * includes the case where execute stopped because of the throttle. An interrupt during the
	 * sleep simply starts the next pass.
	 */
	@Override
	public void run() {
		while(true){
			if(terminate && task_queue.isEmpty() && s_registers.isEmpty()) break;
			
			if(! task_queue.isEmpty()) tasksToQueue();
			
			if(terminate || execute() != 0) continue;
			
			try {
				sleep(IDLING);
				
			} catch (InterruptedException ex) {
			}
		}
	}
	
	/**
	 * sweep で一度に取得するインデックスの件数．
	 */
	private static final int SWEEP_LIMIT = 4096;
	
	/**
	 * 存在しない，またはインデックス対象外のファイルを更新タスクに入れる．
	 */
	public void sweep(){
		// For each of the three location codes, pages through the index in SWEEP_LIMIT steps and
		// collects entries whose file is gone, is named in noIndexNames, or is a generated page.
		// For example, 9000 entries are read at offsets 0, 4096 and 8192, and the last page of 808
		// ends the loop. The collected files are queued only after the whole location has been
		// scanned.
		for(String loc: new String[]{"i", "o", "s"}){
			List<T73File> toBeRemoved = new ArrayList<>();
			int offset = 0;
			while(true){
				List<T73Index.ContentInfo> list = T73Index.getAllIndex(loc, 86400000L, SWEEP_LIMIT, offset);
				// A null page ends the scan for this location.
				if(list == null) break;
				
				for(T73Index.ContentInfo ci: list){
					if(ci.file == null) continue;
					if(! ci.file.exists()){
						toBeRemoved.add(ci.file);
						continue;
					}
					if(noIndexNames.contains(ci.file.getName())){
						toBeRemoved.add(ci.file);
						continue;
					}
					if(ignoreFilesForIndex.contains(ci.file)){
						toBeRemoved.add(ci.file);
						continue;
					}
					
				}
				
				if(list.size() < SWEEP_LIMIT) break;
				offset += SWEEP_LIMIT;
			}
			
			for(T73File file: toBeRemoved){
				addTask(file);
			}
		}

	}

	/**
	 * Only ever pushes the rebuild time later. For example, with now at 1000 and delay 5000 the
	 * target becomes 6000, but if it is already 8000 it stays at 8000. T73.t73manager.indexMaker
	 * must be set.
	 */
	public static void notifyUpdated(long delay) {
		long at = ChronoUtility.nowAsEpochMillisecond() + delay;
		if(at > T73.t73manager.indexMaker.content_index_tobe_udpate_at){
			T73.t73manager.indexMaker.content_index_tobe_udpate_at = at;
		}
	}
	
	/**
	 * Unless force is set, the pages are rebuilt only when a rebuild is pending and due, and no
	 * request is waiting in memory, running in the pool or stored in the table. If the count query
	 * fails, the error is printed and the rebuild goes ahead. The pending time is cleared before
	 * ten page jobs are started: the top page plus the realm, global and category pages for each
	 * of the three locations. A file registered during the rebuild therefore sets a new pending
	 * time.
	 */
	public static void makeIndexPages(T73Manager mgr, boolean force){
		if(! force){
			if(T73.t73manager.indexMaker == null) return;
			if(T73.t73manager.indexMaker.content_index_tobe_udpate_at == 0) return;
			if(T73.t73manager.indexMaker.content_index_tobe_udpate_at > ChronoUtility.nowAsEpochMillisecond()) return;
			if(!T73.t73manager.indexMaker.task_queue.isEmpty()) return;
			if(!T73.t73manager.indexMaker.s_registers.isEmpty()) return;
			try {
				if(T73.t73rdb_cluster.count(rdbIndexMakerQueue) > 0) return;
			} catch (SQLException ex) {
				T73RDB.printSQLError(System.err, "IndexMaker.makeIndexPages()", ex);
			}
		}
		
		T73.t73manager.indexMaker.content_index_tobe_udpate_at = 0;

		mgr.startWorker(IndexMaker::makeTopIndexPage, mgr, T73.WebData);
		mgr.startWorker(IndexMaker::makeRealmIndexPage, mgr, T73.T73IN, T73.WebDataIn);
		mgr.startWorker(IndexMaker::makeRealmIndexPage, mgr, T73.T73OUT, T73.WebDataOut);
		mgr.startWorker(IndexMaker::makeRealmIndexPage, mgr, T73.T73SHARE, T73.WebDataShare);
		mgr.startWorker(IndexMaker::makeGlobalIndexPage, mgr, T73.T73IN, T73.WebDataIn);
		mgr.startWorker(IndexMaker::makeGlobalIndexPage, mgr, T73.T73OUT, T73.WebDataOut);
		mgr.startWorker(IndexMaker::makeGlobalIndexPage, mgr, T73.T73SHARE, T73.WebDataShare);
		mgr.startWorker(IndexMaker::makeCategoryIndexPage, mgr, T73.T73IN, T73.WebDataIn);
		mgr.startWorker(IndexMaker::makeCategoryIndexPage, mgr, T73.T73OUT, T73.WebDataOut);
		mgr.startWorker(IndexMaker::makeCategoryIndexPage, mgr, T73.T73SHARE, T73.WebDataShare);
	}
		
	private static final String Page_TopIndex = "index.html";

	private static final String Page_RealmIndex = "index.html";

	private static final String Page_GlobalIndex = "gindex.html";

	private static final String Page_CategoryIndex = "cindex.html";

	/**
	 * Rounds a byte count to the nearest MiB by adding half a MiB before dividing. For example,
	 * 1572864 bytes (1.5 MiB) gives 2, 1048575 gives 1, and 524287 gives 0.
	 */
	private static long toMB(long size){
		return (size + 1024L*1024L/2L)/(1024L*1024L);
	}
	
	/**
	 * Writes index.html into dir in the order open, begin, header and navigation, menu, a
	 * two-column table for the common division in the In and Out locations, the In division and
	 * personnel indexes, then footer, end and close. The menu and index links are prefixed with
	 * the In web directory.
	 */
	private static void makeTopIndexPage(T73Manager mgr, T73File dir){
		T73Page page = new T73Page("HTML", Page_TopIndex, dir);
		page.open();
		EdbDoc doc = page.getDoc();
		
		page.begin("73式 情報管理活用システム", T73Folder.getPageBGC(T73.T73IN));
		page.header("情報管理活用システム", "情報登録用サーバ");
		
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(
			page.createNaviMenuType73()
			);
		navi.add(
			page.createNaviLinkToFolder(
				new T73File("/道具箱"),
				"道具箱"));
		navi.add(
			page.createNaviLinkToFolder(T73File.GlobalConfigDir, "設定(管理者)"));
		navi.add(
			page.createNaviLinkToDocument()
			);
		navi.add(
			page.createNaviLinkToSearch(null)
			);
		navi.print(doc);
		
		createMenu(Page_TopIndex, T73.WebDataIn.getPath()).print(doc);

		// 集積フォルダ
		EdbDoc.createHeading(2, "集積フォルダ").print(doc);
		T73CommonDivision common = mgr.getCommonDivision();
		EdbDoc.Container table = EdbDoc.createTable(
				Attr.v_class("rule"),
				TextSize.p100,
				Style.v_width("90%"));
		table.add(
			EdbDoc.createTableRow().add(
				EdbDoc.createCell("事務内", new AttributeSpi[]{
						CellType.Header,
						Style.v_width("50%")}),
				EdbDoc.createCell("事務外", new AttributeSpi[]{
						CellType.Header,
						Style.v_width("50%")}))
				.enclosedBy(CT.TableHead));
		
		EdbDoc.Container tr = EdbDoc.createTableRow();
		for(T73Location loc: new T73Location[] {T73.T73IN, T73.T73OUT}){
			String prefix = "";
			// The Out column's links are made absolute with the Out server's URL. The In column's
			// links stay relative to this server.
			if(loc == T73.T73OUT) prefix = T73.getServerURL(loc, false);
			
			EdbDoc.Container dl = EdbDoc.createListing(ListingType.Definition);
			dl.add(
				EdbDoc.createDefinitionTerm().add(
					new EdbDoc.Text("○ "),
					new EdbDoc.Text("集積フォルダ").linkTo(prefix+common.getWebHome(loc).urlEncoded()+"/"),
					RawText.NBSpace,
					RawText.NBSpace,
					RawText.NBSpace,
					RawText.NBSpace,
					page.createRealmStatus(common.getID())
				));
			
			// File count and total size are worked out by walking every indexed file of the realm
			// in this location each time the page is built.
			RealmStatistics st = getRealmStatistics(common, loc);
			dl.add(EdbDoc.createDefinitionDescription(TextSize.p90)
					.fgc("#808080")
					.addText("（ファイル数: "+TextUtility.textFromLong3g(st.num)+", ")
					.addText("総容量: "+TextUtility.textFromLong3g(toMB(st.size))+" MB）"),
					EdbDoc.createDefinitionDescription().add(
							new EdbDoc.Text("第4期評価").linkTo(prefix + common.getWebHome(loc).concatenate("@第4期評価").urlEncoded() + "/")
						),
					EdbDoc.createDefinitionDescription().add(
							new EdbDoc.Text("内部質保証").linkTo(prefix + common.getWebHome(loc).concatenate("@内部質保証").urlEncoded() + "/")
						),
					EdbDoc.createDefinitionDescription().add(
							new EdbDoc.Text("学校基本調査").linkTo(prefix + common.getWebHome(loc).concatenate("@学校基本調査").urlEncoded() + "/")
						),
					EdbDoc.createDefinitionDescription().add(
							new EdbDoc.Text("大学情報DB").linkTo(prefix + common.getWebHome(loc).concatenate("@大学情報DB").urlEncoded() + "/")
						),
					EdbDoc.createDefinitionDescription().add(
							new EdbDoc.Text("活動報告").linkTo(prefix + common.getWebHome(loc).concatenate("@活動報告").urlEncoded() + "/")
						)
						);
			tr.add(
				EdbDoc.createCell(
					dl,
					new AttributeSpi[]{
							TextAlign.Top,
							Style.v_width("50%")}));
		}
		table.add(tr.enclosedBy(CT.TableBody)
				).enclosedBy(CT.Division, Attr.Class_contents).print(doc);
		
		// 組織名索引
		makeDivisionIndex(page, T73.T73IN, "情報登録用サーバ / 組織索引", T73.WebDataIn.getPath() + "/", mgr, true);
		
		// 教職員索引
		makePersonnelIndex(page, T73.T73IN, "情報登録用サーバ / 教職員索引", T73.WebDataIn.getPath() + "/", mgr, true);
		
		page.footer(false);
		page.end();
		page.close(0);
	}
	
	/**
	 * Builds the three-item menu and gives the "activePage" class to the item whose page name
	 * equals activePage. A non-empty prefix gets a trailing "/", and an empty one stays empty so
	 * the links are relative. Because the realm page name is also "index.html", realm pages mark
	 * the organisation-index item as active.
	 */
	private static Content createMenu(String activePage, String prefix) {
		EdbDoc.Container /* <ul> */ container = new EdbDoc.Container();
		
		if(textIsValid(prefix)) prefix += "/";
		
		container.add(
			new EdbDoc.Text("組織索引").linkTo(prefix+Page_TopIndex,
				Attr.v_class(Page_TopIndex.equals(activePage) ? "activePage" : "inactivePage")
			).enclosedBy(CT.ListItem)
		);	
		container.add(
			new EdbDoc.Text("目録索引（カテゴリ別）").linkTo(prefix+Page_CategoryIndex,
				Attr.v_class(Page_CategoryIndex.equals(activePage) ? "activePage" : "inactivePage")
			).enclosedBy(CT.ListItem)
		);		
		
		container.add(
			new EdbDoc.Text("目録索引（組織別）").linkTo(prefix+Page_GlobalIndex,
				Attr.v_class(Page_GlobalIndex.equals(activePage) ? "activePage" : "inactivePage")
			).enclosedBy(CT.ListItem)
		);	
		
		return container.enclosedBy(CT.UnorderedList, Attr.v_id("menu"));
	}
	
	/**
	 * Writes the index page for one location. The Share location gets a yellow background and no
	 * section for the common division. The title strings come from the location, and an unknown
	 * location blanks the main title. The division and personnel tables link with relative paths.
	 */
	private static void makeRealmIndexPage(T73Manager mgr, T73Location loc, T73File dir){
		T73Page page = new T73Page("HTML", Page_RealmIndex, dir);
		page.open();
		EdbDoc doc = page.getDoc();
		
		page.begin("73式 情報管理活用システム", loc==T73.T73SHARE ? "#ffe080" : null);
		
		String title  = "情報管理活用システム";
		String stitle = "情報管理活用システム";
		String ptitle = "情報管理活用システム";
		
		switch(loc){
		case T73IN:
			stitle = "情報登録用サーバ / 組織索引";
			ptitle = "情報登録用サーバ / 教職員索引";
			break;
		case T73OUT:
			stitle = "情報閲覧用サーバ / 組織索引";
			ptitle = "情報閲覧用サーバ / 教職員索引";
			break;
		case T73SHARE:
			stitle = "教職協働フォルダ / 組織索引";
			ptitle = "教職協働フォルダ / 教職員索引";
			break;
		default:
			title = "";
			break;
		}
		
		page.header(title, stitle);
		
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(
			page.createNaviMenuType73()
			);
		navi.add(
			page.createNaviLinkToDocument()
			);
		navi.add(
			page.createNaviLinkToSearch(dir)
			);
		navi.print(doc);
		
		createMenu(Page_RealmIndex, "").print(doc);
		
		// The section for the common division is shown only for the In and Out locations.
		if(loc != T73.T73SHARE){
		EdbDoc.createHeading(2, "集積").print(doc);
		
		T73CommonDivision common = mgr.getCommonDivision();
		RealmStatistics st = getRealmStatistics(common, loc);
		EdbDoc.createDefinitionTerm().add(
			new EdbDoc.Text("○ "),
			new EdbDoc.Text(common.getOfficialName()).linkTo(common.getFolderName() + "/"),
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			new EdbDoc.Text("〜 (ファイル数: "+TextUtility.textFromLong3g(st.num)+", "),
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			new EdbDoc.Text("総容量: "+TextUtility.textFromLong3g(toMB(st.size))+" MB)"),
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			RawText.NBSpace,
			page.createRealmStatus(common.getID())
		).enclosedBy(
				CT.DefinitionList
		).enclosedBy(CT.Division, Attr.Class_contents
		).print(doc);
		}
		
		makeDivisionIndex(page, loc, stitle, "", mgr, true);
		
		makePersonnelIndex(page, loc, ptitle, "", mgr, true);
		
		page.footer(false);
		page.end();
		page.close(0);
	}
		
	/**
	 * Collects realms in this order: the common division, the divisions whose creation flag is
	 * true in hierarchical order, then all personnel. Each realm with at least one catalog that
	 * opts into the global index and passes the location checks gets one CatalogIndex section. A
	 * placeholder paragraph is written when no realm qualifies.
	 */
	private static void makeGlobalIndexPage(T73Manager mgr, T73Location loc, T73File dir){
		T73Page page = new T73Page("HTML", Page_GlobalIndex, dir);
		page.open();
		EdbDoc doc = page.getDoc();
		
		page.begin("73式 情報管理活用システム", loc==T73.T73SHARE ? "#ffe080" : null);
		
		String title  = "情報管理活用システム";
		String stitle = "情報管理活用システム";
		
		switch(loc){
		case T73IN:
			stitle = "情報登録用サーバ / 目録索引（組織別）";
			break;
		case T73OUT:
			stitle = "情報閲覧用サーバ / 目録索引（組織別）";
			break;
		case T73SHARE:
			stitle = "教職協働フォルダ / 目録索引（組織別）";
			break;
		default:
			title = "";
			break;
		}
		
		page.header(title, stitle);
		
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(
			page.createNaviMenuType73()
			);
		navi.add(
			page.createNaviLinkToDocument()
			);
		navi.add(
			page.createNaviLinkToSearch(dir)
			);
		navi.print(doc);
		
		createMenu(Page_GlobalIndex, "").print(doc);
		
		EdbDoc.createHeading(2, stitle).print(doc);
		
		List<T73Realm> l_realms = new ArrayList<>();
		l_realms.add(mgr.getCommonDivision());
		for(T73Division div: mgr.getHierarchicalDivisions()){
			if(!div.getCreation().isTrue()) continue;
			l_realms.add(div);
		}
		l_realms.addAll(mgr.getPersonnels());
		
		EdbDoc.Container container = new EdbDoc.Container();
		boolean exists = false;
		for(T73Realm r: l_realms){
			List<T73Catalog> l_catalog = new ArrayList<>();
			for(T73Catalog cat: r.getCatalog()){
				if(! cat.useGlobalIndex()) continue;
				
				T73File file = cat.getT73File();
				// For the Out page, a catalog stored in the realm's inside area is mapped to its
				// Out location before the existence check, so the page lists the published copy.
				if(loc == T73.T73OUT && r.isInInside(file)){
					file = r.changeLocationTo(T73.T73OUT, file);
				}
				if(!file.exists()) continue;

				// A catalog is kept only if its file lies in the realm's area for this location.
				// Other locations have no case and keep every existing catalog.
				switch(loc){
				case T73IN:
					if(! r.isInInside(file)) continue;
					break;
				case T73OUT:
					if(! r.isInOutside(file)) continue;
					break;
				case T73SHARE:
					if(! r.isInShare(file)) continue;
					break;
				}
				l_catalog.add(cat);
			}
			if(l_catalog.size() > 0) {
				container.add(
					CatalogIndex.makeCatalogIndexContent(mgr, r.getOfficialName(), r.getFolderName()+"/", r.getID(), loc, l_catalog));
				exists = true;
			}
		}
		if(! exists){
			container.add(
				EdbDoc.createParagraph("現在登録されている目録はありません．"));
		}
		container.enclosedBy(
					CT.Division, Attr.Class_contents
				).print(doc);
		
		page.footer(false);
		page.end();
		page.close(0);
	}
		
	/**
	 * Applies the same realm order and catalog filter as the global page, but groups catalogs by
	 * the part of their category before the first "/". For example, "a/b" and "a/c" both go under
	 * "a". A category starting with "/" is kept whole, and an empty one goes to その他.
	 */
	private static void makeCategoryIndexPage(T73Manager mgr, T73Location loc, T73File dir){
		T73Page page = new T73Page("HTML", Page_CategoryIndex, dir);
		page.open();
		EdbDoc doc = page.getDoc();
		
		page.begin("73式 情報管理活用システム", loc==T73.T73SHARE ? "#ffe080" : null);
		
		String title  = "情報管理活用システム";
		String stitle = "情報管理活用システム";
		
		switch(loc){
		case T73IN:
			stitle = "情報登録用サーバ / 目録索引（カテゴリ別）";
			break;
		case T73OUT:
			stitle = "情報閲覧用サーバ / 目録索引（カテゴリ別）";
			break;
		case T73SHARE:
			stitle = "教職協働フォルダ / 目録索引（カテゴリ別）";
			break;
		default:
			title = "";
			break;
		}
		
		page.header(title, stitle);
		
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(
			page.createNaviMenuType73()
			);
		navi.add(
			page.createNaviLinkToDocument()
			);
		navi.add(
			page.createNaviLinkToSearch(dir)
			);
		navi.print(doc);
		
		createMenu(Page_CategoryIndex, "").print(doc);
		
		EdbDoc.createHeading(2, stitle).print(doc);
		
		List<T73Realm> l_realms = new ArrayList<>();
		l_realms.add(mgr.getCommonDivision());
		for(T73Division div: mgr.getHierarchicalDivisions()){
			if(!div.getCreation().isTrue()) continue;
			l_realms.add(div);
		}
		l_realms.addAll(mgr.getPersonnels());
		
		String Category_Miscellaneous = "その他";
		Map<String, java.util.List<T73Catalog>> m_categories = new TreeMap<>();

		for(T73Realm r: l_realms){
			for(T73Catalog cat: r.getCatalog()){
				if(! cat.useGlobalIndex()) continue;
				
				T73File file = cat.getT73File();
				if(loc == T73.T73OUT && r.isInInside(file)){
					file = r.changeLocationTo(T73.T73OUT, file);
				}
				if(!file.exists()) continue;

				switch(loc){
				case T73IN:
					if(! r.isInInside(file)) continue;
					break;
				case T73OUT:
					if(! r.isInOutside(file)) continue;
					break;
				case T73SHARE:
					if(! r.isInShare(file)) continue;
					break;
				}
				
				String category = cat.getCategory();
				if(textIsValid(category)){
					int idx = category.indexOf("/");
					if(idx>0) category = category.substring(0, idx);
				}else{
					category = Category_Miscellaneous;
				}

				java.util.List<T73Catalog> l_catalog = m_categories.get(category);
				if(l_catalog == null) m_categories.put(category, l_catalog = new ArrayList<>());
				l_catalog.add(cat);
			}
		}
		
		EdbDoc.Container container = new EdbDoc.Container();
		if(m_categories.size() > 0){
			int catno = 0;
			// The TreeMap returns categories in key order. その他 is skipped here and added last, so
			// the section ids category-1, category-2 and so on follow that order, with その他 taking
			// the highest number.
			for(String category: m_categories.keySet()){
				if(Category_Miscellaneous.equals(category)) continue;
				container.add(
						CatalogIndex.makeCatalogIndexContent(mgr, category, null, "category-" + (++ catno), loc, m_categories.get(category)));
			}
			if(m_categories.get(Category_Miscellaneous) != null){
				container.add(
						CatalogIndex.makeCatalogIndexContent(mgr, Category_Miscellaneous, null, "category-" + (++ catno), loc, m_categories.get(Category_Miscellaneous)));
			}
		}else{
			container.add(
				EdbDoc.createParagraph("現在登録されている目録はありません．"));
		}
		container.enclosedBy(
				CT.Division, Attr.Class_contents
			).print(doc);
		
		page.footer(false);
		page.end();
		page.close(0);
	}
	
	/**
	 * Builds the two header rows shared by the division and personnel tables. The In columns
	 * appear only on the In page, so its table has two name columns plus three pairs of count and
	 * size columns, eight in total, against six elsewhere. makeDivisionIndex relies on these
	 * widths. The optional status column is added last.
	 */
	private static EdbDoc.Content createIndexHeader(T73Location loc, String typename, boolean withStatus) {
		EdbDoc.Container thead = EdbDoc.createTableHead();
		EdbDoc.Container tr = EdbDoc.createTableRow().bgc("white");

		tr.add(
				EdbDoc.createCell(2, 2, new AttributeSpi[]{CellType.Header, TextAlign.Center})
				.addText(typename));

		if(loc == T73.T73IN){
			tr.add(
					EdbDoc.createCell(1, 2, new AttributeSpi[]{CellType.Header, TextAlign.Center})
						.bgc(T73Folder.getBGC(T73.T73IN))
						.add(new EdbDoc.Text("情報登録用サーバ").linkTo(T73.getServerURL(T73.T73IN, false) + T73.WebDataIn + "/")));
		}
		tr.add(
				EdbDoc.createCell(1, 2, new AttributeSpi[]{CellType.Header, TextAlign.Center})
				.bgc(T73Folder.getBGC(T73.T73OUT))
				.add(new EdbDoc.Text("情報閲覧用サーバ").linkTo(T73.getServerURL(T73.T73OUT, false) + T73.WebDataOut + "/")));
		
		tr.add(
				EdbDoc.createCell(1, 2, new AttributeSpi[]{CellType.Header, TextAlign.Center})
				.bgc(T73Folder.getBGC(T73.T73SHARE))
				.add(new EdbDoc.Text("教職協働フォルダ").linkTo(T73.getServerURL(T73.T73SHARE, false) + T73.WebDataShare + "/")));
				
		if(withStatus){
			tr.add(
				EdbDoc.createCell(2, 1, new AttributeSpi[]{CellType.Header, Attr.v_class("timetravel-current"), TextAlign.Center, Style.v_width("1px")})
				.addText("状態")
				);
		}
		thead.add(tr);		
				
		// The second row labels each location's file count and total MB, in the same location
		// order as the data cells.
		tr = EdbDoc.createTableRow().bgc("white");
		
		EdbDoc.Container th0 = EdbDoc.createCell(new AttributeSpi[]{CellType.Header, TextAlign.Center, TextSize.p80});
		if(loc == T73.T73IN){
			tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73.T73IN)).addText("ファイル数"));
			tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73.T73IN)).addText("総容量(MB)"));
		}
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73.T73OUT)).addText("ファイル数"));
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73.T73OUT)).addText("総容量(MB)"));
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73.T73SHARE)).addText("ファイル数"));
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73.T73SHARE)).addText("総容量(MB)"));
		thead.add(tr);
		
		return thead;
	}
	
	/**
	 * Linear scan that returns, in getPersonnels order, the personnel whose upper ID equals the
	 * division's ID.
	 */
	private static List<T73Personnel> getDivisionPersonnels(T73Division div, T73Manager mgr){
		
		List<T73Personnel> list= new ArrayList<>();
		
		String myID = div.getID();
		
		for(T73Personnel p: mgr.getPersonnels()){
			if(myID.equals(p.getUpperID())){
				list.add(p);
			}
		}
		
		return list;
	}
	
	/**
	 * Builds an extra row under a division: an empty first cell, then a cell listing each person's
	 * name in brackets, each linked to its folder under uprefix.
	 */
	private static EdbDoc.Content createDivisionIndexLinkToPersonnels(
			T73Location loc,
			String uprefix,
			List<T73Personnel> list
			){
		EdbDoc.Container contents = new EdbDoc.Container();
				
		for(T73Personnel p: list){
			contents.addText("（")
			.add(new EdbDoc.Text(p.getName()).linkTo(uprefix + p.getFolderName() + "/"))
			.addText("）");
		}
		
		return EdbDoc.createTableRow().add(
				EdbDoc.createCell(),
				EdbDoc.createCell(1, 7,
						new AttributeSpi[]{ TextSize.p90 }
						).add(contents));
	}

	/**
	 * Lists every hierarchical division with indentation by depth, trims the parent's name from
	 * its official name, and follows each division with a row linking its personnel. A division
	 * whose creation flag is false appears only as a heading row. A created division gets a row
	 * with a short-name cell, a linked name, its statistics and an optional status cell.
	 */
	private static void makeDivisionIndex(T73Page page, T73Location loc, String title, String uprefix, T73Manager mgr, boolean withStatus) {
		EdbDoc doc = page.getDoc();

		EdbDoc.createHeading(2, title)
			.addText(" ")
			.add(
					EdbDoc.createBlock(
							TextSize.p90,
							TextWeight.Normal
							).add(
							new EdbDoc.Text("（"),
							new EdbDoc.Text(T73.getLocationName(loc) + "とは？")
								.linkTo(T73.getGlossaryURL(""+loc), Attr.Target_blank),
							new Text("）")
							))
		.print(doc);
		
		EdbDoc.Content thead = createIndexHeader(loc, "組織名", withStatus);
		
		Map<String, T73Division> divMap = new HashMap<>();
		for(T73Division div: mgr.getHierarchicalDivisions()){
			divMap.put(div.getID(), div);
		}
		
		EdbDoc.Container tbody = EdbDoc.createTableBody();
		for(T73Division div: mgr.getHierarchicalDivisions()){
			List<T73Personnel> persons = getDivisionPersonnels(div, mgr);
					
			// Depth is found by following upper IDs while they are in divMap. A division whose
			// parent is not in the map gets layer 1, its child gets 2, and so on.
			int layer = 0;
			for(String id = div.getID();
					textIsValid(id) && divMap.containsKey(id);
					id = divMap.get(id).getUpperID()){
				layer ++;
			}
			
			String oname = div.getOfficialName();
			String situation = div.getSituation();
			
			String upId = div.getUpperID();
			if(textIsValid(upId) && divMap.containsKey(upId)){
				String uponame = divMap.get(upId).getOfficialName();
				// For example, a parent named "X学部" and a child named "X学部Y科" display as "Y科". A
				// child whose name does not start with the parent's name is shown in full.
				if(oname.startsWith(uponame)){
					oname = oname.substring(uponame.length());
					oname = TextUtility.textToOneLine(oname);
				}
			}

			EdbDoc.Container tr = EdbDoc.createTableRow();
			EdbDoc.Container td0;
			
			// A division that was not created gets a single heading cell across all columns: 8 on
			// the In page and 6 elsewhere. Layer 1 uses h3 with a 10px top margin, and deeper
			// layers use h4 indented by 20px for each extra layer.
			if(!div.getCreation().isTrue()){
				tr.add(
						EdbDoc.createCell(1, loc == T73.T73IN ? 8 : 6,
								new AttributeSpi[]{
									TextSize.p90,
									new Style("margin-left", "0px"),
									new Style("padding-left", "0px")})
							.bgc("white").add(
								EdbDoc.createHeading(
										(layer == 1? 3 : 4),
										new Style("margin-top", (layer == 1 ? 10 : 0) + "px"),
										new Style("margin-left", (layer == 1 ? 0 : (20*(layer-1))) + "px"),
										new Style("margin-bottom", "0px")
										)
								.addText(oname))
						);
				
			}else{
			// td0 keeps only the right alignment and small size. The first cell adds a fixed width
			// and no-wrap on top of a duplicate of it, and the count and size cells are built from
			// further duplicates of td0.
			tr.add((td0 = EdbDoc.createCell(
						new AttributeSpi[]{
							TextAlign.Right,
							TextSize.p90})
						).duplicate().add(
							Style.v_width("1px"),
							new Style("margin-right", "0px"),
							new Style("padding-right", "0px"),
							EdbDoc.Attribute.NoWrap
						).addText("〔"+ div.getName() +"〕")
					);
			// The name cell is indented only from layer 3 on, by 10px for each layer beyond 2. For
			// example, layer 4 gives 20px.
			tr.add(EdbDoc.createCell(new AttributeSpi[]{
							new Style("margin-left", "0px"),
							new Style("padding-left", (layer<=2 ? 0 : (10*(layer-2))) + "px")
						}).add(
					new EdbDoc.Text(oname).linkTo(uprefix + div.getFolderName() + "/", TextWeight.Bold),
					textIsValid(situation) ? new EdbDoc.Text("（"+situation+"）").add(TextSize.p90) : null
				));		
			
			if(loc == T73.T73IN){
				RealmStatistics ds = getRealmStatistics(div, T73.T73IN);
				tr.add(
					td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
				tr.add(
					td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
			}
			RealmStatistics ds = getRealmStatistics(div, T73.T73OUT);
			tr.add(
				td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
			tr.add(
				td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));

			ds = getRealmStatistics(div, T73.T73SHARE);
			tr.add(
				td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
			tr.add(
				td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));

			if(withStatus){
				tr.add(
					EdbDoc.createCell(
						new AttributeSpi[] {
								Attr.v_class("timetravel-current"),
								TextAlign.Center,
								new Style("padding-left", "10px"),
								new Style("padding-right", "10px")})
					.bgc("white").add(
						page.createRealmStatus(div.getID()))
					);
			}
			}
			
			tbody.add(tr);
			
			if(persons.isEmpty() == false)
				tbody.add(
					createDivisionIndexLinkToPersonnels(loc, uprefix, persons));
		}
		
		new EdbDoc.Container(CT.Division, Attr.Class_contents)
		.add(EdbDoc.createTable(Attr.v_class("simple"), Style.v_width("95%")).add(thead, tbody))
		.print(doc);
	}
	
	/**
	 * Builds one row per person in getPersonnels order: the ID in brackets, the bold official name
	 * linked to the person's folder under uprefix, the count and size per location, and optionally
	 * the status.
	 */
	private static void makePersonnelIndex(T73Page page, T73Location loc, String title, String uprefix, T73Manager mgr, boolean withStatus) {
		EdbDoc doc = page.getDoc();
		
		EdbDoc.createHeading(2, title)
			.addText(" ")
			.add(
					EdbDoc.createBlock(
							TextSize.p90,
							TextWeight.Normal
							).add(
							new EdbDoc.Text("（"),
							new EdbDoc.Text(T73.getLocationName(loc) + "とは？")
								.linkTo(T73.getGlossaryURL(""+loc), Attr.Target_blank),
							new Text("）"),
							new Text("（"),
							new EdbDoc.Text("教職員フォルダとは？")
								.linkTo(T73.getDocumentURL() + "personnel.html", Attr.Target_blank),
							new Text("）")
							))
		.print(doc);
		
		EdbDoc.Content thead = createIndexHeader(loc, "教職員名", withStatus);
		
		EdbDoc.Container tbody = EdbDoc.createTableBody();
		for(T73Personnel p: mgr.getPersonnels()){
			EdbDoc.Container tr = EdbDoc.createTableRow();
			EdbDoc.Container td0;
			
			tr.add((td0 = EdbDoc.createCell(
					new AttributeSpi[]{
						TextAlign.Right,
						TextSize.p90})
					).duplicate().add(
						Style.v_width("1px"),
						new Style("margin-right", "0px"),
						new Style("padding-right", "0px"),
						EdbDoc.Attribute.NoWrap
					).addText("〔"+ p.getID() + "〕")
				);
	
			tr.add(EdbDoc.createCell(
					new AttributeSpi[]{
						TextWeight.Bold,
						new Style("margin-left", "0px"),
						new Style("padding-left", "0px")})
				.add(
				new EdbDoc.Text(p.getOfficialName())
					.linkTo(uprefix + p.getFolderName() + "/")
			));

			if(loc == T73.T73IN){
				RealmStatistics ds = getRealmStatistics(p, T73.T73IN);
				tr.add(
					td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
				tr.add(
					td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
			}
			RealmStatistics ds = getRealmStatistics(p, T73.T73OUT);
				tr.add(
					td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
				tr.add(
					td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
				
			ds = getRealmStatistics(p, T73.T73SHARE);
			tr.add(
				td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
			tr.add(
				td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));

			if(withStatus){
				tr.add(
					EdbDoc.createCell(new AttributeSpi[] {
							Attr.v_class("timetravel-current"),
							TextAlign.Center,
							new Style("padding-left", "10px"),
							new Style("padding-right", "10px")})
					.bgc("white").add(
						page.createRealmStatus(p.getID())));
			}
	
			tbody.add(tr);
		}
		
		
		new EdbDoc.Container(CT.Division, Attr.Class_contents)
		.add(EdbDoc.createTable(Attr.v_class("simple"), Style.v_width("95%")).add(thead, tbody))
		.print(doc);
	}
	
	/**
	 * File count and summed length for one realm in one location.
	 */
	private static class RealmStatistics {
		long num = 0;
		long size = 0;

	}
	
	/**
	 * Counts every indexed file of the realm in this location and adds up their recorded lengths.
	 */
	private static RealmStatistics getRealmStatistics(T73Realm realm, T73Location loc) {
		
		RealmStatistics stat = new RealmStatistics();
		
		for(ContentInfo ci: T73Index.getRealmFiles(realm, loc)){
			stat.num ++;
			stat.size += ci.length;
		}
		
		return stat;
	}
	
	/**
	 * Grid operation that builds a realm's file listing. Only the realm ID and location travel
	 * with it, and the realm is looked up again through T73.t73manager where doOperation runs.
	 */
	private static class DivisionIndexExporter extends MediaOp implements Serializable {

		String realmId;
		T73Location location;
		
		DivisionIndexExporter(T73Realm r, T73Location loc){
			realmId = r.getID();
			location = loc;
		}
		
		@Override
		public boolean doOperation(Variable var, PrintWriter err) {
			// The CSV text goes into the first byte array and the UTLF RDF into the second. A
			// UTLFException reports failure, and nothing is stored in that case.
			StringWriter sw_csv = new StringWriter();
			CharSequence rdf = "";
			try(PrintWriter pw_csv = new PrintWriter(sw_csv)){
				rdf = createDivisionIndex(T73.t73manager.getRealmByID(realmId), location, pw_csv, err);
			} catch (UTLFException ex) {
				err.println(ex);
				return false;
			}
			
			var.setByteArray(IOUtility.bufferToByteArray(sw_csv.getBuffer()));
			var.setByteArray2(IOUtility.bufferToByteArray(new StringBuffer(rdf)));
			
			return true;
		}

		/**
		 * Writes a header row of Path, IsDir, Length and Timestamp. Each indexed file then becomes
		 * both a CSV row and a UTLF dictionary with the same four keys and values. The UTLF
		 * document is titled with the realm's official name and dated now.
		 */
		private CharSequence createDivisionIndex(T73Realm r, T73Location loc,
				PrintWriter pw_csv, PrintWriter err) throws UTLFException {
			final EdbDoc doc = EdbDoc.getInstance(T73.edb, "CSV", pw_csv);
			
			UArray array = new UArray();
			
			final String[] headers = new String[] {
					"Path",
					"IsDir",
					"Length",
					"Timestamp"};
			
			EdbDoc.Container table = EdbDoc.createTable();
			EdbDoc.Container row = EdbDoc.createTableRow();
			for(String cn: headers) {
				row.add(EdbDoc.createCell(cn));
			}
			table.add(row.enclosedBy(CT.TableHead));
			EdbDoc.Container body = EdbDoc.createTableBody();

			List<ContentInfo> list = T73Index.getRealmFiles(r, loc);
			// Takes entries from the front of the list until the list is empty, so the list
			// returned by getRealmFiles is used up.
			while(! list.isEmpty()) {
				T73Index.ContentInfo ci = list.remove(0);
				// A file name containing a control character other than tab, CR or LF is only
				// reported as a warning; the file is still exported.
				ci.file.getName().codePoints().forEach(cp -> {
					if(cp == 0x09 || cp == 0x0d || cp == 0x0a){
					}else if(cp < 0x20){
						System.err.println("WARNING: DivisionIndexExporter.createDivisionIndex() : "+ci.file.getPath() + " contains illegal character(0x"+Integer.toHexString(cp)+").");
					}
				});

				UDict dict = new UDict();
				
				EdbDoc.Container row1 = EdbDoc.createTableRow();
				row1.add(EdbDoc.createCell(ci.file.getPath()));
				dict.putNodeObject("Path", new UString(ci.file.getPath()));

				row1.add(EdbDoc.createCell(ci.isdir ? "true" : "false"));
				dict.putNodeObject("IsDir", UBoolean.create(ci.isdir));
				
				row1.add(EdbDoc.createCell(new EdbDoc.IntegerText(ci.length)));
				dict.putNodeObject("Length", new UInteger(ci.length));

				UDate date = new UDate(ChronoUtility.epochMillisecondToDateTime(ci.timestamp));
				row1.add(EdbDoc.createCell(date.getText()));
				dict.putNodeObject("Timestamp", date);

				body.add(row1);
				
				array.addObject(dict);
			}
				
			doc.print(table.add(body));
							
			UTLF u = new UTLF();
			u.setTitle(r.getOfficialName());
			u.setDateNow();
			u.setContentArray(array);
			return u.getRDF();
		}

		/**
		 * Runs the op on the grid and writes its two outputs as "<realmId>-<suffix>.csv" and
		 * ".utlf", where the suffix is i, o, s or x depending on the location. For example, realm
		 * "D1" in Out gives D1-o.csv and D1-o.utlf. Each file is written to a ".tmp" name first
		 * and then renamed.
		 */
		void export(File dir) throws IOException {
			String suffix = "";
			switch(location){
			case T73IN:
				suffix = "i";
				break;
			case T73OUT:
				suffix = "o";
				break;
			case T73SHARE:
				suffix = "s";
				break;
			default:
				suffix = "x";
				break;
			}

			try {
				MediaOp.Variable var = 
						T73.executeGridOps(new MediaOps(new Variable(), this));
				
				// A missing or failed result is only reported, and any existing export files are
				// left as they were.
				if(var == null || var.isError()){
					System.err.println("DivisionIndexExporter.export(): Failed to create Index.");
				}else{
					File file = new File(dir, realmId+"-"+suffix+".csv");
					File tmp = new File(file+".tmp");
					IOUtility.byteArrayToFile(tmp, var.getByteArray());
					tmp.renameTo(file);
					
					file = new File(dir, realmId+"-"+suffix+".utlf");
					tmp = new File(file+".tmp");
					IOUtility.byteArrayToFile(tmp, var.getByteArray2());
					tmp.renameTo(file);
				}
			} catch (RMGridException ex) {
				System.err.println("exportDivisionIndex: "+ex);
			}
			
		}
	
		
	}
	
	/**
	 * CSV形式のインデックスをファイル出力する．
	 */
	public void exportIndex(File dir, T73Manager mgr){
		// Exports the common division, the normal divisions and all personnel for the In and Out
		// locations. Each realm-location pair is a separate job in the same worker pool as index
		// registration, and an IOException from an export is printed without stopping the other
		// jobs.
		List<T73Realm> realms = new ArrayList<>();
		realms.add(mgr.getCommonDivision());
		realms.addAll(mgr.getNormalDivisions());
		realms.addAll(mgr.getPersonnels());

		for(T73Location loc: new T73Location[]{T73.T73IN, T73.T73OUT}){
			for(T73Realm r: realms){
				taskMgr.startWorker(() -> {
					try {
						new DivisionIndexExporter(r, loc).export(dir);
					} catch (IOException ex) {
						System.err.println(ex);
					}	
				}, 0);
			}	
		}
	}
	
}
