/*
 * Keeps a file index in step with file changes, and builds HTML index pages and per-realm index
 * exports from that index. Callers hand files to addTask, which buffers them in memory. The run
 * loop moves them into the content_index_queue table, where repeated requests for one path
 * collapse. After a quiet period of DELAY, each file goes to a small worker pool that snapshots it
 * under the archive lock and registers it with T73Index, either directly or through a grid
 * operation when its bytes are loaded for analysis. A completed registration of any file other
 * than the index pages stamps content_index_tobe_udpate_at. makeIndexPages rebuilds the pages only
 * once that time has passed and every queue is empty, while exportIndex and sweep reuse the same
 * pool and addTask.
 */
package jp.ac.ixteria.db.t73;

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
import jp.ac.ixteria.db.media.MediaOp.Variable;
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
import jp.ac.ixteria.edb.EdbDoc.IntegerText;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;

import static jp.ac.ixteria.db.t73.T73.T73IN;
import static jp.ac.ixteria.db.t73.T73.T73OUT;
import static jp.ac.ixteria.db.t73.T73.T73SHARE;

/**
 * 作成された情報の索引を作成するクラス
 */
public class IndexMaker extends Thread {
	
	/**
	 * A queued row becomes eligible in execute only when its age is at most now minus this value.
	 * A file edited again within 30 seconds therefore keeps being postponed.
	 */
	static long DELAY = 30000; // 30sec for delay.
	
	/**
	 * Sleep used by run when a pass dispatched nothing; terminate interrupts it so shutdown does
	 * not wait the full second.
	 */
	private final long IDLING = 1000; // 1sec for idling.
	
	/**
	 * Set only by terminate. Once it is set, run stops fetching new rows from the table but keeps
	 * looping until the memory queue and the in-flight executors have drained.
	 */
	private boolean terminate = false;

	/**
	 * 0x4000000 is 67,108,864 bytes (64 MiB). Larger files are still registered, but without their
	 * bytes loaded for full-text analysis.
	 */
	private static final long MaxContentLength = 0x4000000; // Content length to be analyzable.

	////// For making index pages

	private long content_index_tobe_udpate_at = 0;

	////// for registration
	
	private static final int MaxRegisters = 2;

	/**
	 * Caps both the rows one execute pass may fetch and the task queue of taskMgr.
	 */
	private static final int Registers_QueueSize = 256;

	/**
	 * 128: execute keeps fetching rows only while fewer executors than this are in flight, so the
	 * worker pool is never flooded.
	 */
	private static final int Registers_QueueMin = Registers_QueueSize/2;
	
	/**
	 * Executors are added in update before they are started and removed in executeRegist's finally
	 * block from worker threads, hence the synchronized set. run and makeIndexPages treat a
	 * non-empty set as pending work.
	 */
	private Set<IndexRegisterExecutor> s_registers = Collections.synchronizedSet(new HashSet<>());

	/**
	 * ファイル名が存在しても索引化しないファイル。
	 * 
	 * T73特有の動作を行うファイルのリスト。
	 */
	private static Set<String> noIndexNames = new HashSet<>(Arrays.asList(
			new String[] {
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
				}
			));

	/**
	 * Batch size at which tasksToQueue flushes its accumulated delete-and-insert pairs to the
	 * table.
	 */
	private static int TASK_TO_QUEUE_REVOLVERs = Registers_QueueSize;
	
	/**
	 * Page size for walking the index in sweep; a page shorter than this ends the walk for that
	 * location.
	 */
	private static final int SWEEP_LIMIT = 4096; // #contents to be checked for sweeping.

	////////

	private static final String Page_TopIndex = "index.html";

	/**
	 * Same file name as the top page, but written into each location's own web folder rather than
	 * T73.WebData.
	 */
	private static final String Page_RealmIndex = "index.html";

	/**
	 * Catalog index grouped by realm, built by makeGlobalIndexPage.
	 */
	private static final String Page_GlobalIndex = "gindex.html";

	/**
	 * Catalog index grouped by category, built by makeCategoryIndexPage.
	 */
	private static final String Page_CategoryIndex = "cindex.html";

	
	////////
	
	public IndexMaker() {
		// Collects the generated index pages themselves. Updates to them must not stamp a new
		// regeneration time, or writing the pages would keep scheduling another rebuild.
		this.ignoreFilesForIndex = new HashSet<>();
		// Top page written by makeTopIndexPage into T73.WebData.
		this.ignoreFilesForIndex.add(T73.WebData.concatenate("index.html"));
		// Page_RealmIndex has the same name as Page_TopIndex, so this loop also covers the realm
		// pages in each location folder.
		for(String name : new String[]{Page_TopIndex, Page_GlobalIndex, Page_CategoryIndex}) {
			this.ignoreFilesForIndex.add(T73.WebDataIn.concatenate(name));
			this.ignoreFilesForIndex.add(T73.WebDataOut.concatenate(name));
			this.ignoreFilesForIndex.add(T73.WebDataShare.concatenate(name));
		}
		// Worker pool shared by registrations (update) and exports (exportIndex).
		this.taskMgr = new IndexMakerTaskManager(T73.t73manager);
	}

	// geting content for index from file ////////////////////////////////////////////////
	
	static class IndexRegister extends MediaOp implements Serializable {
		/**
		 * Snapshot of the file taken at construction. It is carried with the operation, including
		 * the loaded bytes when they are needed.
		 */
		T73Index.ContentInfo contentInfo;

		/**
		 * Reads metadata and, when eligible, the file's bytes. Callers hold the archive lock
		 * around this constructor, so the snapshot is taken while that lock is held.
		 */
		IndexRegister(T73File file) {
			super();
			this.contentInfo = new T73Index.ContentInfo(file);
			
			String name = file.getName();
			
			// Dot files, T73 control files and no-replicate names are recorded as absent even when
			// they exist on disk. That keeps them out of the index.
			if(name.startsWith(".")) {
				this.contentInfo.exists = false; // これは dot ファイルなので不要
			} else if(noIndexNames.contains(name)) {
				this.contentInfo.exists = false; // これは T73 特有の動作を行うファイルなので索引化しない
			} else if(file.hasNoReplicateName()) {
				this.contentInfo.exists = false; // File has no-replicate name.
			} else {
				// exists is only consulted here after the name filters pass.
				this.contentInfo.exists = file.exists();
			}
			
			// Metadata is read only for existing files; otherwise the ContentInfo defaults stay in
			// place.
			if(this.contentInfo.exists) {
				this.contentInfo.isdir = file.isDirectory();
				// Directories always carry length 0, so they count in file totals but add nothing
				// to sizes.
				this.contentInfo.length = this.contentInfo.isdir ? 0 : file.length();
				this.contentInfo.timestamp = file.lastModified();
			}
			
			try {
				String extension = file.getExtension();
				// Bytes are loaded only for an existing regular file of at most 64 MiB whose
				// lowercased extension is listed in T73Index.s_analyze_fulltext_extensions. All
				// other files keep body null and take the direct registration path.
				if(this.contentInfo.file != null && this.contentInfo.exists && !this.contentInfo.isdir && this.contentInfo.length <= MaxContentLength && TextUtility.textIsValid(extension) && T73Index.s_analyze_fulltext_extensions.contains(extension.toLowerCase())) {
					this.contentInfo.body = IOUtility.fileToByteArray(this.contentInfo.file.getUnixFile());
				}
			} catch(IOException ex) {
				// On a read failure the body stays null, so the file is still registered, just
				// without content analysis.
				System.err.println(ex);
			}
		}
		
		/**
		 * Runs inside the grid operation built by executeRegist. The class is Serializable and is
		 * handed to T73.executeGridOps together with its loaded body.
		 */
		@Override
		public boolean doOperation(Variable variable, PrintWriter err) {
			T73Index.register(this.contentInfo);
			return true;
		}
	}

	/**
	 * Inner class so that it can reach the enclosing s_registers set and the page-regeneration
	 * stamp.
	 */
	class IndexRegisterExecutor {
		T73File file;
		
		IndexRegisterExecutor(T73File f) {
			this.file = f;
		}
		
		/**
		 * Runs on a taskMgr worker. It snapshots the file under the archive lock, registers it,
		 * and then stamps the page-rebuild time. Its finally block drops the executor from
		 * s_registers whatever happens.
		 */
		public void executeRegist() {
			try {
				IndexRegister ir = null;
				// The lock covers only the file snapshot. Registration, which may go over the
				// grid, happens after unlocking; the finally block releases the lock even if the
				// constructor throws.
				T73File.lockArchive(false);
				try {
					ir = new IndexRegister(this.file);
				} finally {
					T73File.unlockArchive(false);
				}
				
				if(ir == null) return;
				
				// With no loaded bytes there is nothing to analyze, so registration happens in
				// this thread without a grid round trip.
				if(ir.contentInfo.body == null) { // No need to analyze content.
					T73Index.register(ir.contentInfo);
				} else { // Need to analyze content.
					T73.executeGridOps(new MediaOps(new Variable(), new MediaOp[]{ir}));
				}
				
				// Only changes to ordinary files move the stamp to now. makeIndexPages then
				// rebuilds once all queues are empty.
				if(!IndexMaker.this.ignoreFilesForIndex.contains(this.file)) {
					IndexMaker.this.content_index_tobe_udpate_at = ChronoUtility.nowAsEpochMillisecond();
				}
			} catch(RMGridException ex) {
				// The queue row was already deleted in execute before dispatch, so a grid failure
				// here drops the update until the file is queued again.
				System.err.println("IndexRegisterExecutor.executeTask: " + ex);
			} finally {
				// Must run on every path, or s_registers would never empty and run, execute and
				// makeIndexPages would wait forever.
				IndexMaker.this.s_registers.remove(this);
			}
		}
	}
		
	/**
	 * Registers the executor in s_registers before starting it, so execute's capacity check and
	 * makeIndexPages see the work immediately.
	 */
	private void update(T73File file, boolean force) {
		if(file == null) return;
		
		IndexRegisterExecutor ire = new IndexRegisterExecutor(file);
		this.s_registers.add(ire);
		this.taskMgr.startWorker(ire::executeRegist);
	}

	// get task from rdb to update index //////////////////////////////////////////////// 
	
	private static PgRDB.Table rdbIndexMakerQueue = new PgRDB.Table("content_index_queue");
	
	/**
	 * Epoch milliseconds of the latest request for the path; execute orders by it and compares it
	 * with now minus DELAY.
	 */
	private static PgRDB.Column c_Age = new PgRDB.Column("c_age", "bigint");
	/**
	 * Path of the file as returned by T73File.getPath; T73File is rebuilt from it in execute.
	 */
	private static PgRDB.Column c_Path = new PgRDB.Column("c_path");
	/**
	 * Either "force" or the empty string.
	 */
	private static PgRDB.Column c_Option = new PgRDB.Column("c_option");

	private static String opt_Force = "force";
	
	/**
	 * Prepares the index table and the queue table before the thread starts, so run never polls a
	 * missing table. The queue table gets indexes on age and path, which match the ordered
	 * selection and the per-path lookups in execute.
	 */
	public void start(String rdbURL) throws SQLException {
		T73Index.createTable(false);
		if(!T73.t73rdb_cluster.exists(rdbIndexMakerQueue)) {
			T73.t73rdb_cluster.dropTable(rdbIndexMakerQueue);
			T73.t73rdb_cluster.createTable(rdbIndexMakerQueue, new PgRDB.Column[]{c_Age, c_Path, c_Option});
			T73.t73rdb_cluster.createIndex(rdbIndexMakerQueue, c_Age, false);
			T73.t73rdb_cluster.createIndex(rdbIndexMakerQueue, c_Path, false);
		}
		super.start();
	}

	/**
	 * Sets the flag, interrupts the idle sleep and waits for the pool's workers. It then joins the
	 * thread, retrying the join when interrupted, so the call returns only after run has ended.
	 */
	public void terminate() throws SQLException {
		this.terminate = true;
		this.interrupt();
		if(this.taskMgr != null) this.taskMgr.waitForWorkers();
		while(this.isAlive()) {
			try {
				this.join();
			} catch(InterruptedException ignored) {
			}
		}
	}

	/**
	 * Matches every queued row for the file, whatever its option.
	 */
	private PgRDB.Where removeTaskWhere(T73File file) {
		return new PgRDB.Where(new PgRDB.SQLText[]{c_Path.eq(file.getPath())});
	}

	/**
	 * Matches only the row with the same option, so a forced and a normal request for one path can
	 * coexist until execute merges them.
	 */
	private PgRDB.Where removeTaskWhere(T73File file, String opt) {
		return new PgRDB.Where(new PgRDB.SQLText[]{c_Path.eq(file.getPath()), c_Option.eq(opt)});
	}

	/**
	 * Deletes all rows for the path once execute has decided to dispatch it.
	 */
	private void removeTask(T73File file) throws SQLException {
		T73.t73rdb_cluster.deleteFrom(rdbIndexMakerQueue, removeTaskWhere(file));
	}

	/**
	 * ファイル索引の非同期更新をするタスク
	 */
	private static class Task {
		/**
		 * File to re-index; turned into its path for the c_path column.
		 */
		T73File file;
		boolean force;
		long timestamp;
		
		Task(T73File fi, boolean fo) {
			this.file = fi;
			this.force = fo;
			// Creation time of the request; stored as c_age, so the quiet period counts from the
			// last request.
			this.timestamp = ChronoUtility.nowAsEpochMillisecond();
		}
	}
	
	/**
	 * Unbounded in-memory buffer. Any thread adds to it through addTask, and only the run thread
	 * drains it in tasksToQueue.
	 */
	private ConcurrentLinkedQueue<Task> task_queue = new ConcurrentLinkedQueue<>();

	/**
	 * ファイル索引の非同期更新を登録する
	 * 
	 * @param file ファイル
	 * @param force 強制的に実行
	 */
	public void addTask(T73File file, boolean force) {
		// Cheap filtering by name before queuing. It mirrors the dot-file and control-file rules
		// in IndexRegister, so such files are never queued at all.
		String name = file.getName();
		
		if(TextUtility.textIsValid(name) && (name.startsWith(".") || noIndexNames.contains(name))) {
			return; // Just ignore the file.
		}
		
		// Index pages are skipped here because they are regenerated by makeIndexPages, not
		// indexed.
		if(this.ignoreFilesForIndex.contains(file)) {
			return; // Just ignore the file.
		}
		
		if(!this.task_queue.offer(new Task(file, force))) {
			System.err.println("IndexMaker.addTask: failed to offer task.");
		}
	}
	
	/**
	 * ファイル索引の非同期更新を登録する
	 * 
	 * @param file ファイル
	 */
	public void addTask(T73File file) {
		// Non-forced variant.
		this.addTask(file, false);
	}
	
	/**
	 * Drains the memory queue into the table. Each task becomes a delete-then-insert on its path
	 * and option, so repeated requests keep one row per option with the newest age. For example,
	 * saves at t=0s and t=20s leave one row of age 20s, eligible from t=50s.
	 */
	private void tasksToQueue() {
		ArrayList<PgRDB.DeleteInsert> l_delins = new ArrayList<>();
		while(!this.task_queue.isEmpty()) {
			Task task = this.task_queue.poll();
			// poll can return null if the queue emptied after the isEmpty check.
			if(task == null) continue;
			
			l_delins.add(new PgRDB.DeleteInsert(
					removeTaskWhere(task.file, task.force ? opt_Force : ""),
					new ArrayList<>(Arrays.asList(
							new PgRDB.Value[]{c_Age.createValue(task.timestamp), c_Path.createValue(task.file.getPath()), c_Option.createValue(task.force ? opt_Force : "")}
					))));

			// Flushes every 256 pairs to bound the size of a single database call.
			if(l_delins.size() >= TASK_TO_QUEUE_REVOLVERs) {
				try {
					T73.t73rdb_cluster.multipleDeleteAndInsert(rdbIndexMakerQueue, l_delins);
				} catch(SQLException ex) {
					// On an SQL error the batch is logged and still cleared, so those requests are
					// lost rather than retried.
					T73RDB.printSQLError(System.err, this.getClass() + ".tasksToQueue()", ex);
				}
				l_delins.clear();
			}
		}
		// Flushes the remainder smaller than a full batch.
		if(l_delins.size() > 0) {
			try {
				T73.t73rdb_cluster.multipleDeleteAndInsert(rdbIndexMakerQueue, l_delins);
			} catch(SQLException ex) {
				T73RDB.printSQLError(System.err, this.getClass() + ".tasksToQueue()", ex);
			}
		}
	}
	
	/**
	 * データベースからファイル索引の更新タスク読み出し
	 * 
	 * s_registers が一定数に達するか、タスクがなくなるまで実行する
	 * 
	 * @return 実行した回数
	 */
	private int execute() {
		// now is fixed once, so every pass in this call uses the same eligibility cutoff of now
		// minus DELAY.
		long now = ChronoUtility.nowAsEpochMillisecond();
		int count = 0;

		// Each pass fetches at most freeSpace rows. Passes repeat while fewer than 128 executors
		// are in flight and the previous pass dispatched something.
		while(this.s_registers.size() < Registers_QueueMin) {
			// For example, 10 executors in flight give a row limit of 246.
			int freeSpace = Registers_QueueSize - this.s_registers.size();
			int cnt = 0;
			
			try {
				// Get tasks.
				// Collect and merge records for the same file.
				// Do old tasks first.
				
				HashSet<T73File> s_chk = new HashSet<>();
				
				// Oldest eligible rows first, limited to the current free space.
				for(List<String> res : T73.t73rdb_cluster.select(
						new PgRDB.SQLPhrase[]{
								new PgRDB.Fields(new PgRDB.SQLText[]{c_Age, c_Path, c_Option}),
								new PgRDB.From(new PgRDB.Table[]{rdbIndexMakerQueue}),
								new PgRDB.Where(new PgRDB.SQLText[]{c_Age.leq(now-DELAY)}), 
								new PgRDB.OrderBy(new PgRDB.Column[]{c_Age}),
								new PgRDB.Limit(freeSpace)
						}
						)) {
					if(res.size() != 3) continue;
					long age = TextUtility.textToLong(res.get(0));
					T73File file = new T73File(res.get(1));
					boolean force = opt_Force.equals(res.get(2));
					
					// A path can appear twice, once for a forced row and once for a normal one.
					// Only the first occurrence is handled, because the inner query below already
					// merges all of its rows.
					if(s_chk.contains(file)) continue; // Skip, if the file processed.
					s_chk.add(file); // Do this file (and next skip).
					// Collect other tasks for the same file.
					for(List<String> other : T73.t73rdb_cluster.select(				
							new PgRDB.SQLPhrase[]{
									new PgRDB.Fields(new PgRDB.SQLText[]{c_Age, c_Option}),
									new PgRDB.From(new PgRDB.Table[]{rdbIndexMakerQueue}),
									new PgRDB.Where(new PgRDB.SQLText[]{c_Path.eq(file.getPath())}),
									new PgRDB.OrderBy(new PgRDB.Column[]{c_Age}),
							}
							)) {
						if(other.size() != 2) continue;
						long age2 = TextUtility.textToLong(other.get(0));
						// Keeps the newest age, so the quiet period counts from the most recent
						// request.
						if(age2 > age) age = age2;
						if(opt_Force.equals(other.get(1))) {
							// Any forced row makes the merged request forced.
							force = true;
						}
					}
					// A newer request exists, so every row for the path is replaced by one merged
					// row with the newest age and the merged option, and dispatch is postponed.
					// For example, rows aged now-40s (normal) and now-5s (force) become one forced
					// row aged now-5s, eligible about 25 seconds later.
					if(age > now-DELAY) {
						T73.t73rdb_cluster.deleteAndInsert(rdbIndexMakerQueue, removeTaskWhere(file),
								new PgRDB.Value[]{c_Age.createValue(age), c_Path.createValue(file.getPath()), c_Option.createValue(force ? opt_Force : "")}
								); // Revive a task not to be lost.
					} else {
						// The rows are deleted before dispatch, so a request arriving during
						// registration inserts a fresh row and is not lost.
						this.removeTask(file);
						this.update(file, force);

						// Only dispatched files count toward the free space; revived rows do not.
						if(++cnt >= freeSpace) break;
					}
				}
			} catch(SQLException ex) {
				T73RDB.printSQLError(System.err, this.getClass() + ".execute()", ex);
			}
			
			// Nothing was dispatched: no eligible rows remained, every candidate was revived, or
			// the query failed. Stopping here avoids re-querying in a tight loop.
			if(cnt == 0) break;
			count += cnt;
			
			// Returns early so run can flush newly added tasks or shut down promptly.
			if(this.terminate || !this.task_queue.isEmpty()) {
				break; // Stop executing.
			}
		}

		return count;
	}
	
	/**
	 * スレッドを実行する
	 */
	@Override
	public void run() {
		// After terminate the loop keeps running until the memory queue is flushed and every
		// in-flight executor has finished.
		while(!this.terminate || !this.task_queue.isEmpty() || !this.s_registers.isEmpty()) {
			// Requests are flushed to the table before selection, so execute sees the latest ages
			// and does not dispatch a file that was just requested again.
			if(!this.task_queue.isEmpty()) this.tasksToQueue();
			// When terminating, no new rows are fetched and the loop repeats without sleeping. It
			// also repeats at once when a pass dispatched work, since more rows may be waiting.
			if(this.terminate || this.execute() != 0) continue;
			try {
				// Only reached when execute dispatched nothing.
				sleep(this.IDLING);
			} catch(InterruptedException ignored) {
			}
		}
	}

	/**
	 * このサーバに存在するファイルの索引をチェックする
	 */
	public void sweep() {
		// Location codes passed to T73Index.getAllIndex, one walk per location.
		for(String loc : new String[]{"i", "o", "s"}) {
			List<T73File> toBeRemoved = new ArrayList<>();
			// Offsets advance by SWEEP_LIMIT pages until getAllIndex returns null or a short page.
			for(int offset = 0; ; offset += SWEEP_LIMIT) {
				// 24*3600*1000 is 86,400,000, one day in milliseconds, passed through to
				// getAllIndex.
				List<ContentInfo> list = T73Index.getAllIndex(loc, 24*3600*1000, SWEEP_LIMIT, offset);
				if(list == null) break;
				
				for(ContentInfo ci : list) {
					if(ci.file == null) continue;
					
					// Files gone from disk are queued so that IndexRegister records them as not
					// existing.
					if(!ci.file.exists()) {
						toBeRemoved.add(ci.file); // ファイルが存在しない場合
					} else if(noIndexNames.contains(ci.file.getName())) {
						toBeRemoved.add(ci.file); // 索引化対象外のファイルの場合
					} else if(this.ignoreFilesForIndex.contains(ci.file)) {
						toBeRemoved.add(ci.file); // 索引化対象外のファイルの場合
					}
				}
				
				// A page shorter than the limit is the last one.
				if(list.size() < SWEEP_LIMIT) break; // 最後まで達したので抜ける
			}
			// Files are queued only after the walk for the location has finished, and each one
			// goes through addTask and its own filters.
			for(T73File file : toBeRemoved) {
				this.addTask(file);
			}
		}
	}
	
	/**
	 * Only moves the stamp later, never earlier. For example, with the stamp at now+10s, a call
	 * with delay 5000 leaves it unchanged, while a call with delay 20000 sets it to now+20s.
	 */
	public static void notifyUpdated(long delay) {
		long at = ChronoUtility.nowAsEpochMillisecond() + delay;
		if(at > T73.t73manager.indexMaker.content_index_tobe_udpate_at) {
			// update content_index_tobe_udpate_at.
			T73.t73manager.indexMaker.content_index_tobe_udpate_at = at;
		}
	}

	////// For making index pages

	// 索引化しないファイル（索引ページ自身）
	// これらの更新では索引ページの再生成を予約しない
	private Set<T73File> ignoreFilesForIndex;
	
	/**
	 * Without force, pages are rebuilt only when a stamp is set, it lies in the past, and the
	 * memory queue, in-flight executors and queue table are all empty. With force, all checks are
	 * skipped.
	 */
	public static void makeIndexPages(T73Manager mgr, boolean force) {
		if(!force) {
			if(T73.t73manager.indexMaker == null) return;

			if(T73.t73manager.indexMaker.content_index_tobe_udpate_at == 0) return;
			if(T73.t73manager.indexMaker.content_index_tobe_udpate_at > ChronoUtility.nowAsEpochMillisecond()) return;
			if(!T73.t73manager.indexMaker.task_queue.isEmpty()) return; // 完全にローカルなアクセスが連続して来続けると、ここでスキップされ更新がされなくなる
			if(!T73.t73manager.indexMaker.s_registers.isEmpty()) return; // 同上、まだ処理していないタスクがあるならば、待つ
			
			try {
				// If the count fails, the error is logged and the rebuild proceeds as if the table
				// were empty.
				if(T73.t73rdb_cluster.count(rdbIndexMakerQueue) > 0) return; // そもそもDBのキューにタスクが残っていたら何もしない。
			} catch(SQLException ex) {
				T73RDB.printSQLError(System.err, "IndexMaker.makeIndexPages()", ex);
			}
		}

		// Reset before the workers start, so updates arriving during generation set a new stamp
		// and cause another rebuild.
		T73.t73manager.indexMaker.content_index_tobe_udpate_at = 0;
		
		// Ten page builders run on the manager's workers: the top page, then the realm, global and
		// category pages for each of the three locations.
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
	
	/**
	 * バイト数をMBに変換 (512KB 以上の端数は切り上げ)
	 * 
	 * @param size バイト数
	 * @return サイズ (MB)
	 */
	private static long toMB(long size) {
		// Rounds to the nearest MB: 524,287 bytes gives 0, 524,288 gives 1, and 1,572,864 (1.5
		// MiB) gives (1,572,864+524,288)/1,048,576 = 2.
		return (size + 512 * 1024) / (1024 * 1024);
	}

	/**
	 * トップページを作成
	 * 
	 * @param mgr 管理クラス
	 * @param dir フォルダ
	 */
	private static void makeTopIndexPage(T73Manager mgr, T73File dir) {
		// Lives in T73.WebData, one level above the location folders; its links therefore carry
		// location prefixes.
		T73Page page = new T73Page("HTML", Page_TopIndex, dir);
		page.open();

		EdbDoc doc = page.getDoc();

		// header
		page.begin("73式 情報管理活用システム", T73Folder.getPageBGC(T73.T73IN));
		page.header("情報管理活用システム", "情報登録用サーバ");

		// navigation
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(page.createNaviMenuType73());
		navi.add(page.createNaviLinkToFolder(new T73File("/道具箱"), "道具箱"));
		navi.add(page.createNaviLinkToFolder(T73File.GlobalConfigDir, "設定(管理者)"));
		navi.add(page.createNaviLinkToDocument());
		navi.add(page.createNaviLinkToSearch(null));
		navi.print(doc);

		// The menu pages live in WebDataIn, so the menu links are prefixed with that path.
		createMenu(Page_TopIndex, T73.WebDataIn.getPath()).print(doc);

		// table
		EdbDoc.createHeading(2, "集積フォルダ").print(doc);
		
		T73CommonDivision common = mgr.getCommonDivision();

		EdbDoc.Container table = EdbDoc.createTable(
				HTML.Attr.v_class("rule"), EdbDoc.TextSize.p100, HTML.Style.v_width("90%"));
		table.add(EdbDoc.createTableRow()
				.add(EdbDoc.createCell("事務内", EdbDoc.CellType.Header, HTML.Style.v_width("50%")),
						EdbDoc.createCell("事務外", EdbDoc.CellType.Header, HTML.Style.v_width("50%"))
						).enclosedBy(EdbDoc.CT.TableHead));
		EdbDoc.Container tr = EdbDoc.createTableRow();
		// Builds one column for the inside location and one for the outside location. Outside
		// links are made absolute with the outside server's URL, while inside links stay relative
		// to this server.
		for(T73Location loc : new T73Location[]{T73IN, T73OUT}) {
			String prefix = "";
			if(loc == T73OUT) prefix = T73.getServerURL(loc, false);
			EdbDoc.Container dl = EdbDoc.createListing(ListingType.Definition);
			dl.add(EdbDoc.createDefinitionTerm()
					.add(new Text("○ "),
							new Text("集積フォルダ").linkTo(
									prefix + common.getWebHome(loc).urlEncoded() + "/"
									),
							RawText.NBSpace, RawText.NBSpace, RawText.NBSpace, RawText.NBSpace,
							page.createRealmStatus(common.getID())
							)
					);
			// One index query per location; see getRealmStatistics.
			RealmStatistics st = getRealmStatistics(common, loc);
			dl.add(EdbDoc.createDefinitionDescription(EdbDoc.TextSize.p90).fgc("#808080")
					.addText("（ファイル数: " + TextUtility.textFromLong3g(st.num) + ", ")
					.addText("総容量: " + TextUtility.textFromLong3g(toMB(st.size)) + " MB）"),
					EdbDoc.createDefinitionDescription()
					.add(new Text("第4期評価").linkTo(
							prefix + common.getWebHome(loc).concatenate("@第4期評価").urlEncoded() + "/"
							)),
					EdbDoc.createDefinitionDescription()
					.add(new Text("内部質保証").linkTo(
							prefix + common.getWebHome(loc).concatenate("@内部質保証").urlEncoded() + "/"
							)),
					EdbDoc.createDefinitionDescription()
					.add(new Text("学校基本調査").linkTo(
							prefix + common.getWebHome(loc).concatenate("@学校基本調査").urlEncoded() + "/"
							)),
					EdbDoc.createDefinitionDescription()
					.add(new Text("大学情報DB").linkTo(
							prefix + common.getWebHome(loc).concatenate("@大学情報DB").urlEncoded() + "/"
							)),
					EdbDoc.createDefinitionDescription()
					.add(new Text("活動報告").linkTo(
							prefix + common.getWebHome(loc).concatenate("@活動報告").urlEncoded() + "/"
							))
					);
			tr.add(EdbDoc.createCell(
					dl,
					EdbDoc.TextAlign.Top, HTML.Style.v_width("50%")));
		}
		// The header and body rows are wrapped into one table and printed inside the contents
		// division.
		table.add(tr.enclosedBy(EdbDoc.CT.TableBody)).enclosedBy(EdbDoc.CT.Division, Attr.Class_contents).print(doc);
		
		// realms
		makeDivisionIndex(page, T73IN, "情報登録用サーバ / 組織索引", T73.WebDataIn.getPath()+"/", mgr, true);
		makePersonnelIndex(page, T73IN, "情報登録用サーバ / 教職員索引", T73.WebDataIn.getPath()+"/", mgr, true);
		
		// footer
		page.footer(false);
		page.end();
		// Nothing reaches the page until close is called.
		page.close(0);
	}

	/**
	 * Builds the three-entry page menu. The entry whose file name equals activePage gets the class
	 * activePage and the others get inactivePage.
	 */
	private static EdbDoc.Content createMenu(String activePage, String prefix) {
		EdbDoc.Container container = new EdbDoc.Container();
		// When textIsValid accepts the prefix, a slash is appended, so links read like
		// prefix/cindex.html; otherwise the links stay relative to the current page.
		if(TextUtility.textIsValid(prefix)) prefix += "/"; // for prefix
 		container.add(new Text("組織索引").linkTo(
 				prefix + Page_TopIndex,
 				Attr.v_class((Page_TopIndex.equals(activePage) ? "activePage" : "inactivePage"))
 				).enclosedBy(EdbDoc.CT.ListItem));
 		container.add(new Text("目録索引（カテゴリ別）").linkTo(
 				prefix + Page_CategoryIndex,
 				Attr.v_class((Page_CategoryIndex.equals(activePage) ? "activePage" : "inactivePage"))
 				).enclosedBy(EdbDoc.CT.ListItem));
 		container.add(new Text("目録索引（組織別）").linkTo(
 				prefix + Page_GlobalIndex,
 				Attr.v_class((Page_GlobalIndex.equals(activePage) ? "activePage" : "inactivePage"))
 				).enclosedBy(EdbDoc.CT.ListItem));
 		// The menu list carries the id menu.
 		return container.enclosedBy(EdbDoc.CT.UnorderedList, Attr.v_id("menu"));
	}

	/**
	 * 領域（フォルダ）索引を作成
	 * 
	 * @param mgr 管理クラス
	 * @param loc フォルダ一の場所
	 * @param dir フォルダ
	 */
	private static void makeRealmIndexPage(T73Manager mgr, T73Location loc, T73File dir) {
		// Written as index.html inside the location folder, distinct from the top page in
		// T73.WebData.
		T73Page page = new T73Page("HTML", Page_RealmIndex, dir);
		page.open();

		EdbDoc doc = page.getDoc();

		// header
		page.begin("73式 情報管理活用システム", loc == T73SHARE ? "#ffe080" : null);

		String title = "情報管理活用システム";
		String stitle = "情報管理活用システム";
		String ptitle = "情報管理活用システム";
		// Picks the location-specific titles for the two index sections. An unknown location keeps
		// the generic titles and empties the page title.
		switch(loc) {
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

		// navigation
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(page.createNaviMenuType73());
		navi.add(page.createNaviLinkToDocument());
		navi.add(page.createNaviLinkToSearch(dir));
		navi.print(doc);

		// Page_RealmIndex equals Page_TopIndex, so the division index entry is marked active here.
		// The empty prefix keeps links relative to this folder.
		createMenu(Page_RealmIndex, "").print(doc);

		// The shared location has no collection summary, so this section is skipped there.
		if(loc != T73SHARE) { // 集積フォルダ情報は、教職協働フォルダにはない
			// table
			EdbDoc.createHeading(2, "集積").print(doc);

			T73CommonDivision common = mgr.getCommonDivision();
			// Counts and sizes of the common division's files in this location.
			RealmStatistics st = getRealmStatistics(common, loc);

			EdbDoc.createDefinitionTerm()
			.add(new Text("○ "),
					new Text(common.getOfficialName()).linkTo(common.getFolderName() + "/"),
					RawText.NBSpace, RawText.NBSpace, RawText.NBSpace, RawText.NBSpace,
					RawText.NBSpace, RawText.NBSpace,
					new Text("〜 (ファイル数: " + TextUtility.textFromLong3g(st.num) + ", "),
					RawText.NBSpace, RawText.NBSpace, RawText.NBSpace, RawText.NBSpace,
					new Text("総容量: " + TextUtility.textFromLong3g(toMB(st.size)) + " MB)"),
					RawText.NBSpace, RawText.NBSpace, RawText.NBSpace, RawText.NBSpace,
					page.createRealmStatus(common.getID())
					)
			.enclosedBy(EdbDoc.CT.DefinitionList).enclosedBy(EdbDoc.CT.Division, Attr.Class_contents).print(doc);

		}
		
		// divisions
		makeDivisionIndex(page, loc, stitle, "", mgr, true);

		// personnels
		makePersonnelIndex(page, loc, ptitle, "", mgr, true);

		// footer
		page.footer(false);
		page.end();
		page.close(0);
	}

	/**
	 * 横断（目録カタログ）索引を作成
	 * 
	 * @param mgr 管理クラス
	 * @param loc フォルダ一の場所
	 * @param dir フォルダ
	 */
	private static void makeGlobalIndexPage(T73Manager mgr, T73Location loc, T73File dir) {
		// Lists catalogs realm by realm. The common division comes first, then divisions with
		// creation set, then personnel; each realm with at least one matching catalog gets its own
		// section.
		T73Page page = new T73Page("HTML", Page_GlobalIndex, dir);
		page.open();

		EdbDoc doc = page.getDoc();

		// header
		page.begin("73式 情報管理活用システム", loc == T73SHARE ? "#ffe080" : null);

		String title = "情報管理活用システム";
		String stitle = "情報管理活用システム";
		switch(loc) {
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

		// navigation
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(page.createNaviMenuType73());
		navi.add(page.createNaviLinkToDocument());
		navi.add(page.createNaviLinkToSearch(dir));
		navi.print(doc);

		createMenu(Page_GlobalIndex, "").print(doc);
		
		// catalogs
		EdbDoc.createHeading(2, stitle).print(doc);

		List<T73Realm> l_realms = new ArrayList<>();
		// 組織
		l_realms.add(mgr.getCommonDivision());
		for(T73Division div : mgr.getHierarchicalDivisions()) {
			// Divisions without creation set have no catalogs listed here.
			if(!div.getCreation().isTrue()) continue;
			l_realms.add(div);
		}
		// 教員
		l_realms.addAll(mgr.getPersonnels());

		EdbDoc.Container container = new EdbDoc.Container();
		boolean exists = false;
		for(T73Realm r : l_realms) {
			List<T73Catalog> l_catalog = new ArrayList<>();
			for(T73Catalog cat : r.getCatalog()) {
				if(!cat.useGlobalIndex()) continue;
				T73File file = cat.getT73File();
				// For the outside page, an inside catalog path is mapped to its outside
				// counterpart before the existence check.
				if(loc == T73OUT && r.isInInside(file)) {
					file = r.changeLocationTo(T73OUT, file);
				}
				if(!file.exists()) continue;
				// Keeps only catalogs whose file lies in this page's location for the realm.
				switch(loc) {
				case T73IN:
					if(!r.isInInside(file)) continue;
					break;
				case T73OUT:
					if(!r.isInOutside(file)) continue;
					break;
				case T73SHARE:
					if(!r.isInShare(file)) continue;
					break;
				}
				l_catalog.add(cat);
			}
			if(l_catalog.size() > 0) {
				// The realm's name, folder link and ID are passed to
				// CatalogIndex.makeCatalogIndexContent for its section.
				container.add(CatalogIndex.makeCatalogIndexContent(mgr, r.getOfficialName(), r.getFolderName()+"/", r.getID(), loc, l_catalog));
				exists = true;
			}
		}
		// Shown when no realm contributed a catalog.
		if(!exists) {
			container.add(EdbDoc.createParagraph("現在登録されている目録はありません．"));
		}
		container.enclosedBy(EdbDoc.CT.Division, Attr.Class_contents).print(doc);

		// footer
		page.footer(false);
		page.end();
		page.close(0);
	}

	/**
	 * カテゴリ索引を作成
	 * 
	 * @param mgr 管理クラス
	 * @param loc フォルダ一の場所
	 * @param dir フォルダ
	 */
	private static void makeCategoryIndexPage(T73Manager mgr, T73Location loc, T73File dir) {
		// Gathers the same catalogs as makeGlobalIndexPage but groups them by the first segment of
		// their category.
		T73Page page = new T73Page("HTML", Page_CategoryIndex, dir);
		page.open();

		EdbDoc doc = page.getDoc();

		// header
		page.begin("73式 情報管理活用システム", loc == T73SHARE ? "#ffe080" : null);

		String title = "情報管理活用システム";
		String stitle = "情報管理活用システム";
		switch(loc) {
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

		// navigation
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(page.createNaviMenuType73());
		navi.add(page.createNaviLinkToDocument());
		navi.add(page.createNaviLinkToSearch(dir));
		navi.print(doc);

		createMenu(Page_CategoryIndex, "").print(doc);
		
		// catalogs
		EdbDoc.createHeading(2, stitle).print(doc);

		List<T73Realm> l_realms = new ArrayList<>();
		// 組織
		l_realms.add(mgr.getCommonDivision());
		for(T73Division div : mgr.getHierarchicalDivisions()) {
			if(!div.getCreation().isTrue()) continue;
			l_realms.add(div);
		}
		// 教員
		l_realms.addAll(mgr.getPersonnels());

		final String Category_Miscellaneous = "その他";
		// TreeMap keeps the categories sorted by key, which fixes the order of the sections.
		Map<String, List<T73Catalog>> m_categories = new TreeMap<>();
		for(T73Realm r : l_realms) {
			for(T73Catalog cat : r.getCatalog()) {
				if(!cat.useGlobalIndex()) continue;
				T73File file = cat.getT73File();
				if(loc == T73OUT && r.isInInside(file)) {
					file = r.changeLocationTo(T73OUT, file);
				}
				if(!file.exists()) continue;
				switch(loc) {
				case T73IN:
					if(!r.isInInside(file)) continue;
					break;
				case T73OUT:
					if(!r.isInOutside(file)) continue;
					break;
				case T73SHARE:
					if(!r.isInShare(file)) continue;
					break;
				}
				String category = cat.getCategory();
				// Only the part before the first slash is used: "研究/論文" groups under "研究". A slash
				// at position 0 leaves the category whole, and an empty or missing category falls
				// into the miscellaneous group.
				if(TextUtility.textIsValid(category)) {
					int idx = category.indexOf("/");
					if(idx > 0) category = category.substring(0, idx);
				} else {
					category = Category_Miscellaneous;
				}
				List<T73Catalog> l_catalog = m_categories.get(category);
				// Creates the list on first use of a category.
				if(l_catalog == null) m_categories.put(category, l_catalog = new ArrayList<>());
				l_catalog.add(cat);
			}
		}
		EdbDoc.Container container = new EdbDoc.Container();
		if(m_categories.size() > 0) {
			int catno = 0;
			for(String category : m_categories.keySet()) {
				// The miscellaneous group is skipped here and appended last, taking the next
				// catno, so section ids run category-1, category-2 and so on without gaps.
				if(Category_Miscellaneous.equals(category)) continue;
				container.add(CatalogIndex.makeCatalogIndexContent(mgr, category, null, "category-"+(++catno), loc, m_categories.get(category)));
			}
			if(m_categories.get(Category_Miscellaneous) != null) {
				container.add(CatalogIndex.makeCatalogIndexContent(mgr, Category_Miscellaneous, null, "category-"+(++catno), loc, m_categories.get(Category_Miscellaneous)));
			}
		} else {
			container.add(EdbDoc.createParagraph("現在登録されている目録はありません．"));
		}
		container.enclosedBy(EdbDoc.CT.Division, Attr.Class_contents).print(doc);

		// footer
		page.footer(false);
		page.end();
		page.close(0);
	}

	/**
	 * Two header rows. The inside column pair appears only for the inside location, matching the
	 * statistic cells that makeDivisionIndex and makePersonnelIndex emit. The status column
	 * appears only when withStatus is set.
	 */
	private static EdbDoc.Content createIndexHeader(T73Location loc, String typename, boolean withStatus) {
		EdbDoc.Container thead = EdbDoc.createTableHead();
		EdbDoc.Container tr = EdbDoc.createTableRow().bgc("white");
		tr.add(EdbDoc.createCell(2, 2, EdbDoc.CellType.Header, EdbDoc.TextAlign.Center).addText(typename));
		if(loc == T73IN) {
			tr.add(EdbDoc.createCell(1, 2, EdbDoc.CellType.Header, EdbDoc.TextAlign.Center)
					.bgc(T73Folder.getBGC(T73IN))
					.add(new Text("情報登録用サーバ").linkTo(
							T73.getServerURL(T73IN, false) + T73.WebDataIn + "/"
						))
					);
		}
		tr.add(EdbDoc.createCell(1, 2, EdbDoc.CellType.Header, EdbDoc.TextAlign.Center)
				.bgc(T73Folder.getBGC(T73OUT))
				.add(new Text("情報閲覧用サーバ").linkTo(
						T73.getServerURL(T73OUT, false) + T73.WebDataOut + "/"
					))
				);
		tr.add(EdbDoc.createCell(1, 2, EdbDoc.CellType.Header, EdbDoc.TextAlign.Center)
				.bgc(T73Folder.getBGC(T73SHARE))
				.add(new Text("教職協働フォルダ").linkTo(
						T73.getServerURL(T73SHARE, false) + T73.WebDataShare + "/"
					))
				);
		if(withStatus) {
			tr.add(EdbDoc.createCell(2, 1, EdbDoc.CellType.Header, Attr.v_class("timetravel-current"), EdbDoc.TextAlign.Center, HTML.Style.v_width("1px")).addText("状態"));
		}
		thead.add(tr);
		tr = EdbDoc.createTableRow().bgc("white");
		// Template cell that is duplicated for each statistic header, so every copy shares
		// alignment and size.
		EdbDoc.Container th0 = EdbDoc.createCell(EdbDoc.CellType.Header, EdbDoc.TextAlign.Center, EdbDoc.TextSize.p80);
		if(loc == T73IN) {
			tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73IN)).addText("ファイル数"));
			tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73IN)).addText("総容量(MB)"));
		}
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73OUT)).addText("ファイル数"));
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73OUT)).addText("総容量(MB)"));
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73SHARE)).addText("ファイル数"));
		tr.add(th0.duplicate().bgc(T73Folder.getBGC(T73SHARE)).addText("総容量(MB)"));
		thead.add(tr);
		return thead;
	}
	
	/**
	 * Personnel whose upper ID equals the division's ID, in the manager's order.
	 */
	private static List<T73Personnel> getDivisionPersonnels(T73Division div, T73Manager mgr) {
		List<T73Personnel> list = new ArrayList<>();
		String myID = div.getID();
		for(T73Personnel p : mgr.getPersonnels()) {
			if(myID.equals(p.getUpperID())) {
				list.add(p);
			}
		}
		return list;
	}
	
	/**
	 * Builds one extra row listing each person as a parenthesised link to their folder under
	 * uprefix, placed below the division's row.
	 */
	private static EdbDoc.Content createDivisionIndexLinkToPersonnels(T73Location loc, String uprefix, List<T73Personnel> list) {
		EdbDoc.Container contents = new EdbDoc.Container();
		for(T73Personnel p : list) {
			contents.addText("（").add(new Text(p.getName()).linkTo(uprefix+p.getFolderName()+"/")).addText("）");
		}
		return EdbDoc.createTableRow().add(
			EdbDoc.createCell(),
			EdbDoc.createCell(1, 7, EdbDoc.TextSize.p90).add(
			contents
			));
	}	
	
	/**
	 * 組織索引を作成
	 * 
	 * @param page ページ
	 * @param loc フォルダ一の場所
	 * @param title タイトル
	 * @param uprefix リンクの接頭辞
	 * @param mgr 管理クラス
	 * @param withStatus ステータス有り
	 */
	private static void makeDivisionIndex(T73Page page, T73Location loc, String title, String uprefix, T73Manager mgr, boolean withStatus) {
		// Builds a table with one row per division in hierarchical order. Divisions with creation
		// set carry statistics and status; the others become indented group headings. Each
		// division's personnel follow in their own row.
		EdbDoc doc = page.getDoc();

		EdbDoc.createHeading(2, title).addText(" ").add(
				EdbDoc.createBlock(EdbDoc.TextSize.p90, EdbDoc.TextWeight.Normal).add(
						new Text("（"),
						new Text(T73.getLocationName(loc)+"とは？").linkTo(T73.getGlossaryURL(""+loc), Attr.Target_blank),
						new Text("）")
						)).print(doc);

		EdbDoc.Content thead = createIndexHeader(loc, "組織名", withStatus);

		// Map from ID to division; used to walk upper IDs for depth and to find the parent's name.
		Map<String, T73Division> divMap = new HashMap<>();
		for(T73Division div : mgr.getHierarchicalDivisions()) {
			divMap.put(div.getID(), div);
		}
		EdbDoc.Container tbody = EdbDoc.createTableBody();
		for(T73Division div : mgr.getHierarchicalDivisions()) {
			List<T73Personnel> persons = getDivisionPersonnels(div, mgr);

			// layer
			int layer = 0;
			{
				// Depth is the number of steps up the chain whose ID is in the map. A top division
				// whose upper ID is absent gets 1; its child gets 2.
				String id = div.getID();
				while(TextUtility.textIsValid(id) && divMap.containsKey(id)) {
					++layer; id = divMap.get(id).getUpperID();
				}
			}
			String oname = div.getOfficialName();
			String situation = div.getSituation();
			{
				String upId = div.getUpperID();
				if(TextUtility.textIsValid(upId) && divMap.containsKey(upId)) {
					String uponame = divMap.get(upId).getOfficialName();
					// Drops the parent's name when it is a prefix: parent "工学部" and child
					// "工学部機械工学科" give "機械工学科".
					if(oname.startsWith(uponame)) {
						oname = oname.substring(uponame.length());
						// 上位組織名を除いた残りを1行にまとめる
						oname = TextUtility.textToOneLine(oname);
					}
				}
			}
			EdbDoc.Container tr = EdbDoc.createTableRow();
			if(!div.getCreation().isTrue()) { // 集計からはずれて別格
				// The heading row spans all columns, 8 for the inside location and 6 otherwise,
				// matching the two extra inside statistic columns. Depth 1 gets h3 with a 10px top
				// margin; deeper levels get h4 indented by 20*(layer-1) px, so layer 3 gives 40px.
				tr.add(EdbDoc.createCell(1, (loc == T73IN ? 8 : 6),
								EdbDoc.TextSize.p90,
								new HTML.Style("margin-left", "0px"), new HTML.Style("padding-left", "0px"))
						.bgc("white").add(
								EdbDoc.createHeading(layer == 1 ? 3 : 4,
										new HTML.Style("margin-top", (layer == 1 ? "10px" : "0px")),
										new HTML.Style("margin-left", (layer == 1 ? "0px" : ""+(20*(layer-1))+"px")),
										new HTML.Style("margin-bottom", "0px")
										).addText(oname)
								)
						);
			} else {
				// Template cell duplicated for each statistic so they share right alignment and
				// size.
				EdbDoc.Container td0 = EdbDoc.createCell(EdbDoc.TextAlign.Right, EdbDoc.TextSize.p90);
				tr.add(td0.duplicate().add(
						HTML.Style.v_width("1px"), new HTML.Style("margin-right", "0px"), new HTML.Style("padding-right", "0px"),
						EdbDoc.Attribute.NoWrap
						).addText("〔"+div.getName()+"〕")
						);
				// Name indent is 0 for depths 1 and 2, then 10*(layer-2) px, so layer 4 gives
				// 20px.
				tr.add(EdbDoc.createCell(
								new HTML.Style("margin-left", "0px"),
								new HTML.Style("padding-left", (layer <= 2 ? "0px" : (10*(layer-2))+"px"))
						).add(
								new Text(oname).linkTo(uprefix+div.getFolderName()+"/", EdbDoc.TextWeight.Bold),
								TextUtility.textIsValid(situation) ?
										(new Text("（"+situation+"）")).add(EdbDoc.TextSize.p90) :
										null
								));
				// Inside statistics appear only on the inside page, as in createIndexHeader.
				if(loc == T73IN) {
					RealmStatistics ds = getRealmStatistics(div, T73IN);
					tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
					tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
				}
				RealmStatistics ds = getRealmStatistics(div, T73OUT);
				tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
				tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
				ds = getRealmStatistics(div, T73SHARE);
				tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
				tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));

				if(withStatus) {
					tr.add(EdbDoc.createCell(Attr.v_class("timetravel-current"), EdbDoc.TextAlign.Center,
							new HTML.Style("padding-left", "10px"), new HTML.Style("padding-right", "10px")).
							bgc("white").add(page.createRealmStatus(div.getID())));
				}
			}
			tbody.add(tr);
			
			// Personnel of the division are listed in a separate row right after it.
			if(!persons.isEmpty()) {
				tbody.add(createDivisionIndexLinkToPersonnels(loc, uprefix, persons));
			}
		}

		new EdbDoc.Container(EdbDoc.CT.Division, Attr.Class_contents).add(
				EdbDoc.createTable(HTML.Attr.v_class("simple"), HTML.Style.v_width("95%")).add(
						thead, tbody
						)
		).print(doc);
	}

	/**
	 * 教員索引を作成
	 * 
	 * @param page ページ
	 * @param loc フォルダ一の場所
	 * @param title タイトル
	 * @param uprefix リンクの接頭辞
	 * @param mgr 管理クラス
	 * @param withStatus ステータス有り
	 */
	private static void makePersonnelIndex(T73Page page, T73Location loc, String title, String uprefix, T73Manager mgr, boolean withStatus) {
		// One row per person in manager order, with the same columns as the division table; the
		// bracket shows the person's ID rather than a name.
		EdbDoc doc = page.getDoc();
		
		EdbDoc.createHeading(2, title).addText(" ").add(
				EdbDoc.createBlock(EdbDoc.TextSize.p90, EdbDoc.TextWeight.Normal).add(
						new Text("（"),
						new Text(T73.getLocationName(loc)+"とは？").linkTo(T73.getGlossaryURL(""+loc), Attr.Target_blank),
						new Text("）"),
						new Text("（"),
						new Text("教職員フォルダとは？").linkTo(T73.getDocumentURL()+"personnel.html", Attr.Target_blank),
						new Text("）")
						)).print(doc);
		
		EdbDoc.Content thead = createIndexHeader(loc, "教職員名", withStatus);

		EdbDoc.Container tbody = EdbDoc.createTableBody();
		for(T73Personnel p : mgr.getPersonnels()) {
			EdbDoc.Container tr = EdbDoc.createTableRow();
			EdbDoc.Container td0 = EdbDoc.createCell(EdbDoc.TextAlign.Right, EdbDoc.TextSize.p90);
			tr.add(td0.duplicate().add(
					HTML.Style.v_width("1px"), new HTML.Style("margin-right", "0px"), new HTML.Style("padding-right", "0px"),
					EdbDoc.Attribute.NoWrap
					).addText("〔"+p.getID()+"〕")
					);
			tr.add(EdbDoc.createCell(EdbDoc.TextWeight.Bold,
							new HTML.Style("margin-left", "0px"), new HTML.Style("padding-left", "0px")
					).add(
							new Text(p.getOfficialName()).linkTo(uprefix+p.getFolderName()+"/")
							));
			if(loc == T73IN) {
				RealmStatistics ds = getRealmStatistics(p, T73IN);
				tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
				tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
			}
			RealmStatistics ds = getRealmStatistics(p, T73OUT);
			tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
			tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
			ds = getRealmStatistics(p, T73SHARE);
			tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(ds.num)));
			tr.add(td0.duplicate().addText(TextUtility.textFromLong3g(toMB(ds.size))));
			if(withStatus) {
				tr.add(EdbDoc.createCell(Attr.v_class("timetravel-current"), EdbDoc.TextAlign.Center,
						new HTML.Style("padding-left", "10px"), new HTML.Style("padding-right", "10px")).
						bgc("white").add(page.createRealmStatus(p.getID())));
			}
			tbody.add(tr);
		}

		new EdbDoc.Container(EdbDoc.CT.Division, Attr.Class_contents).add(
				EdbDoc.createTable(HTML.Attr.v_class("simple"), HTML.Style.v_width("95%")).add(
						thead, tbody
						)
		).print(doc);
	}

	/**
	 * Running totals filled by getRealmStatistics: number of index entries and the sum of their
	 * lengths in bytes.
	 */
	private static class RealmStatistics {
		long num;
		long size;
		RealmStatistics() {
			this.num = 0;
			this.size = 0;
		}
	}
	
	/**
	 * Queries the index once per call and sums every returned entry's length. Each page therefore
	 * issues one query per realm and location it shows.
	 */
	private static RealmStatistics getRealmStatistics(T73Realm realm, T73Location loc) {
		RealmStatistics stat = new RealmStatistics();
		for(T73Index.ContentInfo ci : T73Index.getRealmFiles(realm, loc)) {
			stat.num++; stat.size += ci.length;
		}
		return stat;
	}

	////// For exporting index files (csv and utlf)
	/**
	 * ファイル索引を作成
	 */
	private static class DivisionIndexExporter extends MediaOp implements Serializable {
		/**
		 * Only the ID is held; doOperation resolves the realm through T73.t73manager where the
		 * operation runs.
		 */
		String realmId;
		T73Location location;
		
		DivisionIndexExporter(T73Realm r, T73Location loc) {
			super();
			this.realmId = r.getID();
			this.location = loc;
		}
		
		/**
		 * Fills the variable with the CSV bytes and then the UTLF RDF bytes, in that order, which
		 * export reads back. A UTLFException makes the operation fail.
		 */
		@Override
		public boolean doOperation(Variable variable, PrintWriter err) {
			StringWriter sw_csv = new StringWriter();
			CharSequence rdf = "";
			// try-with-resources closes the writer, flushing it before the buffer is read below.
			try(PrintWriter pw_csv = new PrintWriter(sw_csv)) {
				rdf = createDivisionIndex(T73.t73manager.getRealmByID(this.realmId), this.location, pw_csv, err);
			} catch(UTLFException ex) {
				err.println(ex);
				return false;
			}
			variable.setByteArray(IOUtility.bufferToByteArray(sw_csv.getBuffer()));
			variable.setByteArray2(IOUtility.bufferToByteArray(new StringBuffer(rdf)));
			return true;
		}
		
		private CharSequence createDivisionIndex(T73Realm r, T73Location loc, PrintWriter pw_csv, PrintWriter err) throws UTLFException {
			// The CSV document writes into pw_csv while the same rows are collected into a UArray
			// for the UTLF output.
			EdbDoc doc = EdbDoc.getInstance(T73.edb, "CSV", pw_csv);

			// for UTLF
			final UArray array = new UArray();
			
			final String[] headers = new String[]{
					"Path", "IsDir", "Length", "Timestamp"
			};

			EdbDoc.Container table = EdbDoc.createTable();
			EdbDoc.Container row = EdbDoc.createTableRow();
			for(String cn : headers) {
				row.add(EdbDoc.createCell(cn));
			}
			table.add(row.enclosedBy(EdbDoc.CT.TableHead));

			EdbDoc.Container body = EdbDoc.createTableBody();

			// One row and one dictionary per indexed file of the realm in this location, in the
			// order getRealmFiles returns them.
			List<ContentInfo> list = T73Index.getRealmFiles(r, loc);
			while(!list.isEmpty()) {
				ContentInfo ci = list.remove(0);
				
				// Reports any control character other than tab, CR or LF in the name; the row is
				// still exported.
				ci.file.getName().codePoints().forEach(cp -> {
					if(!(cp == 0x09 || cp == 0x0d || cp == 0x0a || cp >= 0x20)) {
						System.err.println("WARNING: DivisionIndexExporter.createDivisionIndex() : " + ci.file.getPath() + " contains illegal character(0x" + Integer.toHexString(cp) + ").");
					}
				});

				final UDict dict = new UDict();
				
				row = EdbDoc.createTableRow();

				///
				row.add(EdbDoc.createCell(ci.file.getPath()));
				dict.putNodeObject("Path", new UString(ci.file.getPath()));
				///
				row.add(EdbDoc.createCell(ci.isdir ? "true" : "false"));
				dict.putNodeObject("IsDir", UBoolean.create(ci.isdir));
				///
				row.add(EdbDoc.createCell(new IntegerText(ci.length)));
				dict.putNodeObject("Length", new UInteger(ci.length));
				///
				final UDate date = new UDate(ChronoUtility.epochMillisecondToDateTime(ci.timestamp));
				row.add(EdbDoc.createCell(date.getText()));
				dict.putNodeObject("Timestamp", date);
				///
				
				body.add(row);
				array.addObject(dict);
			}
			// The whole table is printed once, after every row has been added.
			doc.print(table.add(body));
			
			// Construct UTLF.
			UTLF u = new UTLF();
			// The UTLF record is titled with the realm's official name and dated at export time.
			u.setTitle(r.getOfficialName());
			u.setDateNow();
			u.setContentArray(array);
			return u.getRDF();
		}
		
		/**
		 * Runs the export through the grid and writes two files into dir, named by realm ID and
		 * location suffix: realm "A01" on the outside location gives A01-o.csv and A01-o.utlf.
		 */
		void export(File dir) throws IOException {
			String suffix = "";
			switch(this.location) {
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
				// A null or error result aborts before any file is written.
				Variable variable = T73.executeGridOps(new MediaOps(new Variable(), new MediaOp[]{this}));
				if(variable == null || variable.isError()) {
					System.err.println("DivisionIndexExporter.export(): Failed to create Index.");
					return;
				}
				File file = new File(dir, this.realmId+"-"+suffix+".csv");
				// Each output is written to a .tmp file and then renamed, so readers do not see a
				// half-written file under the final name.
				File tmp = new File(file+".tmp");
				IOUtility.byteArrayToFile(tmp, variable.getByteArray());
				tmp.renameTo(file);
				
				file = new File(dir, this.realmId+"-"+suffix+".utlf");
				tmp = new File(file + ".tmp");
				IOUtility.byteArrayToFile(tmp, variable.getByteArray2());
				tmp.renameTo(file);
				
			} catch(RMGridException ex) {
				System.err.println("exportDivisionIndex: " + ex);
			}
		}
	}
	
	/** 索引作成用タスクマネージャ
	 */
	private static class IndexMakerTaskManager extends TaskWorkers {
		/**
		 * MaxRegisters (2) workers, with a task queue of Registers_QueueSize (256).
		 */
		IndexMakerTaskManager(T73Manager mgr) {
			super(mgr, MaxRegisters);
			this.setTaskQueueSize(Registers_QueueSize);
		}
	}
	/**
	 * Created in the constructor; terminate waits on its workers before joining the thread.
	 */
	IndexMakerTaskManager taskMgr;
	
	/**
	 * 組織のファイル索引を作成
	 * 
	 * @param dir 出力フォルダ
	 * @param mgr 管理クラス
	 */
	public void exportIndex(File dir, T73Manager mgr) {
		// Exports the common division, the normal divisions and the personnel, for the inside and
		// outside locations only.
		List<T73Realm> realms = new ArrayList<>();
		realms.add(mgr.getCommonDivision());
		realms.addAll(mgr.getNormalDivisions());
		realms.addAll(mgr.getPersonnels());

		for(T73Location loc : new T73Location[]{T73IN, T73OUT}) {
			for(T73Realm r : realms) {
				// One pool task per realm and location; each lambda captures its own realm and
				// location, and an IOException is logged without stopping the other exports.
				this.taskMgr.startWorker(() -> {
					try {
						new DivisionIndexExporter(r, loc).export(dir);
					} catch(IOException ex) {
						System.err.println(ex);
					}
				}, 0);
			}
		}
	}
}
