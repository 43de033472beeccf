package jp.ac.ixteria.db.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  並行処理を担当するクラス
 */
public class TaskWorkers {
	/** スレッド数の初期値 */
	static final int DEFAULT_WORKERs = 8;
	/** 上位の TaskWorkers */
	private TaskWorkers parent = null;
	/** 上位の TaskWorkers を指定します */
	public void setParentTaskWorkers(TaskWorkers parent){ this.parent = parent; }
	/** ワーカースレッド数の上限値 */
	private int  maxWorkers = DEFAULT_WORKERs;
	/** タスクキューサイズ */
	private int  taskQueueSize = DEFAULT_WORKERs * 8;
	/** スレッド生成のカウント */
	private Semaphore executors = new Semaphore(0, true);
	/** 自身と上位のスレッド枠を待機して取得します */
	private void acquire(){
		// The local permit is taken before the parent's, so a nested instance never holds a parent
		// permit while blocked on its own pool; the permits are returned in reverse order in
		// release().
		executors.acquireUninterruptibly();
		if(parent!=null) parent.acquire();
	}
	/** 自身と上位のスレッド枠を待機せずに取得します。取得できなければ false を返します */
	private boolean tryAcquire(){
		if(!executors.tryAcquire()) return false;
		// If the parent has no free permit, the local permit just taken is handed back, so a
		// failed try leaves both pools unchanged.
		if(parent!=null && !parent.tryAcquire()){ executors.release(); return false; }
		return true;
	}
	/** 自身と上位のスレッド枠を解放します */
	private void release(){
		// Releases in the reverse order of acquire(): the parent first, then the local pool.
		if(parent!=null) parent.release();
		executors.release();
	}
	/** ワッカースレッドの数を変更します */
	public void setWorkers(int workers){
		int diff = workers - this.maxWorkers;
		// Raising the limit adds the difference as permits. Lowering it blocks until that many
		// permits are free, so shrinking from 8 to 4 waits for four running workers to finish.
		if(diff >0) executors.release(diff);
		else if(diff <0) executors.acquireUninterruptibly(-diff);
		this.maxWorkers = workers;
		// Only a positive queue size is raised to at least eight times the workers, so 10 workers
		// lift a size of 64 to 80. A non-positive size, which means no limit, is left as it is.
		if(this.taskQueueSize >0 && this.taskQueueSize < this.maxWorkers *8) this.taskQueueSize = this.maxWorkers *8;
	}
	/** ワッカースレッドの数を取得します。 */
	public int getWorkers(){ return maxWorkers; }
	/** タスクキューのサイズを設定します */
	public void setTaskQueueSize(int size){
		this.taskQueueSize = size;
	}
	/** ワーカースレッドのタスクキューのサイズを取得します(負の値の場合タスクキューの制限はありません) */
	public int getTaskQueueSize(){ return this.taskQueueSize; }
	/** ワーカー スレッドがアイドルになってもスレッドを解放しないようにするかを設定します。 */
	private boolean keepAlive = false;
	/** 
	 * ワーカー スレッドがアイドルになってもスレッドを解放しないようにするかを設定します。<br>
	 * trueに設定した場合 waitForWorkers で明示的に保持状態を変更するかスレッド終了するまで終了しません。
	 */
	public boolean setWorkerKeepAlive(boolean status){ boolean old=keepAlive; keepAlive = status; return old; }
	/** 親を含むワーカー スレッドの保持状態を返します */
	private boolean workerIsKeepAlive(){
		// Keep-alive counts only if every ancestor also has it set, so one parent with it off lets
		// idle workers at every level exit.
		return keepAlive && (parent==null || parent.workerIsKeepAlive());
	}
	/** ワーカスレッドをデーモンにするかを設定します。 */
	private boolean workerAsDaemon = false;
	public void setWorkerAsDaemon(boolean is_daemon){ this.workerAsDaemon = is_daemon; }

	/** コンストラクタ */
	public TaskWorkers(){ this(DEFAULT_WORKERs); }
	/** コンストラクタ */
	public TaskWorkers(int maxWorkers){
		// The semaphore starts with zero permits, so the permit count comes only from the release
		// below.
		this.maxWorkers = maxWorkers;
		this.taskQueueSize = this.maxWorkers *8;
		// Each permit allows one Executor thread to run.
		this.executors.release(this.maxWorkers);
	}
	/** コンストラクタ
	 * 上位 TaskWorkers を parent に設定します。<br>
	 * ワーカー スレッド数は自身と上位のいずれか小さい値までとなります。
	 */
	public TaskWorkers(TaskWorkers parent){ this(parent, DEFAULT_WORKERs); this.parent = parent; }
	/** コンストラクタ
	 * 上位 TaskWorkers を parent に設定します。<br>
	 * maxWorkers は自身のワーカー スレッド数の上限となります。自身と上位のいずれか小さい値までスレッドを生成することになります。
	 */
	public TaskWorkers(TaskWorkers parent, int maxWorkers){
		// The parent is set after this(maxWorkers), so the permits are counted only against this
		// instance's limit. The parent's limit applies at acquire time.
		this(maxWorkers); this.parent = parent;
	}
	/**
	 * ワーカー スレッドが処理する作業[WorkerTask]です。<br>
	 * {@link TaskSpi0} ～ {@link TaskSpi4} のいずれかを包んで実行します。
	 */
	public abstract class WorkerTask implements _TaskSpi { abstract void _executeTask() throws Exception; }
	/** {@link TaskSpi0} のワーカータスク。 */
	private class Task0 extends WorkerTask implements _TaskSpi {
		TaskSpi0 spi;
		Task0(TaskSpi0 spi){ super(); this.spi = spi; }
		void _executeTask() throws Exception { spi._executeTask0(); }
	}
	/** {@link TaskSpi1} のワーカータスク。 */
	private class Task1<T> extends WorkerTask implements _TaskSpi {
		TaskSpi1<T> spi; T arg1;
		Task1(TaskSpi1<T> spi, T arg1){ super(); this.spi = spi; this.arg1 = arg1; }
		void _executeTask() throws Exception { spi._executeTask1(arg1); }
	}
	/** {@link TaskSpi2} のワーカータスク。 */
	private class Task2<T,U> extends WorkerTask implements _TaskSpi {
		TaskSpi2<T,U> spi; T arg1; U arg2;
		Task2(TaskSpi2<T,U> spi, T arg1, U arg2){ super(); this.spi = spi; this.arg1 = arg1; this.arg2 = arg2; }
		void _executeTask() throws Exception { spi._executeTask2(arg1, arg2); }
	}
	/** {@link TaskSpi3} のワーカータスク。 */
	private class Task3<T,U,V> extends WorkerTask implements _TaskSpi {
		TaskSpi3<T,U,V> spi; T arg1; U arg2; V arg3;
		Task3(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3){ super(); this.spi = spi; this.arg1 = arg1; this.arg2 = arg2; this.arg3 = arg3; }
		void _executeTask() throws Exception { spi._executeTask3(arg1, arg2, arg3); }
	}
	/** {@link TaskSpi4} のワーカータスク。 */
	private class Task4<T,U,V,W> extends WorkerTask implements _TaskSpi {
		TaskSpi4<T,U,V,W> spi; T arg1; U arg2; V arg3; W arg4;
		Task4(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4){
			super(); this.spi = spi; this.arg1 = arg1; this.arg2 = arg2; this.arg3 = arg3; this.arg4 = arg4;
		}
		void _executeTask() throws Exception { spi._executeTask4(arg1, arg2, arg3, arg4); }
	}
	/** 登録済で未完了のタスク Set。 */
	private Set<WorkerTask> ordered_tasks     = Collections.synchronizedSet(new HashSet<WorkerTask>());
	/** 実行待ちタスク Queue。ブロッキング Queue を利用しています。 */
	private LinkedBlockingQueue<WorkerTask> task_queue = new LinkedBlockingQueue<WorkerTask>();
	/** タスク Queue を作業するスレッド Set をキューサイズ減に対する通知のリスナーとして保持します。ワーカー スレッドである必要はありません。 */
	private Set<Thread> task_queue_listeners = Collections.synchronizedSet(new HashSet<Thread>());
	/** スレッドを生成して run() が task_queue を処理します。 */
	private class Executor extends Thread {
		public void run(){
			try {
				// The loop keeps going while keep-alive is on or tasks remain. Without keep-alive,
				// the thread exits as soon as it sees an empty queue.
				while(workerIsKeepAlive() || !task_queue.isEmpty()){
					WorkerTask spi = null;
					if(workerIsKeepAlive()){
						// In keep-alive mode the short timed poll lets the loop recheck the flag,
						// so clearing it in waitForWorkers ends idle threads within about 10 ms.
						try { spi = task_queue.poll(10, TimeUnit.MILLISECONDS); } catch(InterruptedException ex){}
					} else {
						spi = task_queue.poll();
					}
					if(spi == null){
						if(workerIsKeepAlive()) continue;
						break;
					}
					execute_a_task(spi);
				}
			} finally {
				// The permit and the worker registration are always returned, even when the loop
				// ends with an error, so the pool can never run out of slots.
				release(); removeWorker(this);
			}
		}
	}
	/** WorkerTask を実行します @param wt 実行するworkerの{WorkerTask} */
	private void execute_a_task(WorkerTask wt){
		Thread self = Thread.currentThread();
		// The running thread stops being a listener while it executes. The other listeners are
		// woken so they can recheck the queue size, because this poll just shrank it.
		boolean is_listener = task_queue_listeners.remove(self);
		synchronized(task_queue_listeners){
			for(Thread th : task_queue_listeners) th.interrupt();
		}
		// Clears any interrupt meant for this thread's earlier wait, so it does not leak into the
		// task.
		Thread.interrupted();
		try {
			wt._executeTask();
		} catch(Exception ex){
			ex.printStackTrace(System.err);
		} finally {
			// The task is removed from the pending set even if it throws. Otherwise waitForTask
			// and waitForWorkers would wait forever.
			ordered_tasks.remove(wt);
		}
		// The listener status is restored only if the thread had it before.
		if(is_listener) task_queue_listeners.add(self);
	}
	/** task_queue の先頭を取得し呼び出しスレッドで実行します。wait中に利用し、タスクをこなして停滞を防ぎます */
	private boolean executeTaskBySelf(){
		WorkerTask spi = task_queue.poll();
		if(spi == null) return false;
		execute_a_task(spi);
		return true;
	}
	/** 稼働中のワッカー スレッド */
	private Set<Thread> active_workers = Collections.synchronizedSet(new HashSet<Thread>());
	/** 親とともにワーカー スレッドを追加します @param worker 実処理のスレッド  */
	private void addWorker(Thread worker){
		this.active_workers.add(worker); if(parent!=null) parent.addWorker(worker);
	}
	/** 親とともにワーカー スレッドを削除します @param worker 実処理のスレッド  */
	private void removeWorker(Thread worker){
		if(parent!=null) parent.removeWorker(worker); this.active_workers.remove(worker);
	}
	/** スレッドがワッカー スレッドか確認します @param thread ワッカー を担当するスレッド  */
	private boolean isWorking(Thread thread){
		if(this.active_workers.contains(thread)) return true;
		if(parent!=null) return parent.isWorking(thread);
		return false;
	}
	/** タスク スペースに空きがあるか確認します。ワーカースレッドの空き待ちも含みます。 */
	public boolean hasFreeTaskSpace(){ return (this.task_queue.size()+this.active_workers.size()) < this.maxWorkers; }
	/** ワーカー スレッドに空きがあるか確認します */
	public boolean hasFreeWorker(){ return this.active_workers.size() < this.maxWorkers; }
	/** 呼び出しスレッドがワーカー スレッドか確認します */
	public boolean currentThreadIsWorker(){
		return isWorking(Thread.currentThread());
	}
	/** ワーカー スレッド数を取得します */
	public int numberOfWorkers(){ return this.active_workers.size(); }
	/** タスク実行統計用のカウンタ */
	private AtomicInteger workers_executed = new AtomicInteger(0);
	/** タスク実行統計用のカウンタ */
	private AtomicInteger threads_executed = new AtomicInteger(0);
	/** タスクキューを処理するワーカー スレッドを生成して稼働します。 */
	private boolean createExecutor(boolean waits){
		if(task_queue.isEmpty()) return false;
		// Blocks for a permit only when waits is true. Otherwise it gives up at once if this pool
		// or a parent pool is full.
		if(waits) acquire(); else if(!tryAcquire()) return false;
		// The queue is checked again after the permit is taken, because another thread may have
		// drained it meanwhile. In that case the permit is handed back.
		if(!task_queue.isEmpty()){
			Thread exe = new Executor(); if(workerAsDaemon) exe.setDaemon(true);
			addWorker(exe); exe.start(); threads_executed.incrementAndGet();
			return true;
		} else {
			release(); return false;
		}
	}
	/** タスクキューが任意の数まで減るまで待機します */
	private void waitQueueReduction(int qsize){
		if(qsize > 0 && task_queue.size() >= qsize){
			Thread self = Thread.currentThread();
			task_queue_listeners.add(self);
			while(task_queue.size() >= qsize){
				// The waiting thread first tries to add a worker. If none can be added, it runs a
				// queued task itself, so the wait still makes progress when every slot is taken.
				// The sleeps are cut short by interrupts from execute_a_task.
				if(active_workers.size() < maxWorkers && createExecutor(false)){
					try { Thread.sleep(100); } catch(InterruptedException ey){}
				} else if(executeTaskBySelf()){
					continue;
				} else {
					try { Thread.sleep(10); } catch(InterruptedException ey){}
				}
			}
			task_queue_listeners.remove(self);
		}
	}
	/** ワーカー スレッドが処理する作業を開始します */
	private WorkerTask startWorker(WorkerTask task, int qsize){
		Thread self = Thread.currentThread();
		// When offer fails, the task is taken out of the pending set so waits do not hang on it.
		// It is still counted and returned to the caller.
		ordered_tasks.add(task); if(!task_queue.offer(task)){ System.err.println("WARNING: TaskWorkers.startWorker : offer is failed."); ordered_tasks.remove(task); }
		workers_executed.incrementAndGet();
		if(active_workers.size() < maxWorkers){
			// A caller that is not already a worker is briefly registered as one while a thread is
			// started, so a nested instance sees it in isWorking through the parent chain.
			if(isWorking(self)) createExecutor(false);
			else { addWorker(self); createExecutor(false); removeWorker(self); }
		}
		if(qsize > 0 && task_queue.size() >= qsize){
			waitQueueReduction(qsize);
		}
		return task;
	}
	/** {@link TaskSpi0}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 */
	public WorkerTask startWorker(TaskSpi0 spi, int qsize){ return startWorker(new Task0(spi), qsize); }
	/** {@link TaskSpi0}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 */
	public WorkerTask startWorker(TaskSpi0 spi){ return startWorker(spi, taskQueueSize); }
	/** {@link TaskSpi1}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T> WorkerTask startWorker(TaskSpi1<T> spi, T arg1, int qsize){ return startWorker(new Task1<T>(spi, arg1), qsize); }
	/** {@link TaskSpi1}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T> WorkerTask startWorker(TaskSpi1<T> spi, T arg1){ return startWorker(spi, arg1, taskQueueSize); }
	/** {@link TaskSpi2}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T,U> WorkerTask startWorker(TaskSpi2<T,U> spi, T arg1, U arg2, int qsize){ return startWorker(new Task2<T,U>(spi, arg1, arg2), qsize); }
	/** {@link TaskSpi2}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T,U> WorkerTask startWorker(TaskSpi2<T,U> spi, T arg1, U arg2){ return startWorker(spi, arg1, arg2, taskQueueSize); }
	/** {@link TaskSpi3}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T,U,V> WorkerTask startWorker(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3, int qsize){ return startWorker(new Task3<T,U,V>(spi, arg1, arg2, arg3), qsize); }
	/** {@link TaskSpi3}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T,U,V> WorkerTask startWorker(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3){ return startWorker(spi, arg1, arg2, arg3, taskQueueSize); }
	/** {@link TaskSpi4}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T,U,V,W> WorkerTask startWorker(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4, int qsize){ return startWorker(new Task4<T,U,V,W>(spi, arg1, arg2, arg3, arg4), qsize); }
	/** {@link TaskSpi4}ワーカー スレッド処理 @param spi ワーカー スレッドが処理する作業 @param arg1 引数 */
	public <T,U,V,W> WorkerTask startWorker(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4){ return startWorker(spi, arg1, arg2, arg3, arg4, taskQueueSize); }
	/** ワーカー スレッドが処理する作業を登録します @param task 作業 */
	private WorkerTask offerTask(WorkerTask task, int qsize){
		Thread self = Thread.currentThread();
		// A thread that is already a worker only queues the task and starts no new thread. When
		// qsize is not positive, startWorker runs instead.
		if(qsize > 0 && isWorking(self)){
			ordered_tasks.add(task); if(!task_queue.offer(task)){ System.err.println("WARNING: TaskWorkers.offerTask : offer is failed."); ordered_tasks.remove(task); }
			workers_executed.incrementAndGet();
			if(qsize > 0 && task_queue.size() >= qsize){
				waitQueueReduction(qsize);
			}
		} else {
			startWorker(task, qsize);
		}
		return task;
	}
	/** {@link TaskSpi0}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 */
	public WorkerTask offerTask(TaskSpi0 spi, int qsize){ return offerTask(new Task0(spi), qsize); }
	/** {@link TaskSpi0}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 */
	public WorkerTask offerTask(TaskSpi0 spi){ return offerTask(spi, taskQueueSize); }
	/** {@link TaskSpi1}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T> WorkerTask offerTask(TaskSpi1<T> spi, T arg1, int qsize){ return offerTask(new Task1<T>(spi, arg1), qsize); }
	/** {@link TaskSpi1}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T> WorkerTask offerTask(TaskSpi1<T> spi, T arg1){ return offerTask(spi, arg1, taskQueueSize); }
	/** {@link TaskSpi2}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T,U> WorkerTask offerTask(TaskSpi2<T,U> spi, T arg1, U arg2, int qsize){ return offerTask(new Task2<T,U>(spi, arg1, arg2), qsize); }
	/** {@link TaskSpi2}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T,U> WorkerTask offerTask(TaskSpi2<T,U> spi, T arg1, U arg2){ return offerTask(spi, arg1, arg2, taskQueueSize); }
	/** {@link TaskSpi3}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T,U,V> WorkerTask offerTask(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3, int qsize){ return offerTask(new Task3<T,U,V>(spi, arg1, arg2, arg3), qsize); }
	/** {@link TaskSpi3}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T,U,V> WorkerTask offerTask(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3){ return offerTask(spi, arg1, arg2, arg3, taskQueueSize); }
	/** {@link TaskSpi4}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T,U,V,W> WorkerTask offerTask(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4, int qsize){ return offerTask(new Task4<T,U,V,W>(spi, arg1, arg2, arg3, arg4), qsize); }
	/** {@link TaskSpi4}ワーカー スレッド処理を登録します @param spi ワーカーの実処理 @param arg1 引数 */
	public <T,U,V,W> WorkerTask offerTask(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4){ return offerTask(spi, arg1, arg2, arg3, arg4, taskQueueSize); }
	/** タスクを先頭に移動します。タスクの範囲は実行待ちタスク Queue にあるタスクに限ります。@param task 先頭に移動するタスク */
	public void moveTaskToAhead(WorkerTask task){
		if(task==null || !task_queue.remove(task)) return;
		// LinkedBlockingQueue has no insert at the head, so the queue is drained and rebuilt with
		// the task first. Offers made by other threads during the rebuild may land before it.
		ArrayList<WorkerTask> list = new ArrayList<WorkerTask>(); task_queue.drainTo(list);
		task_queue.offer(task);
		task_queue.addAll(list);
		if(active_workers.size() < maxWorkers){
			createExecutor(false);
		}
	}
	/** アクティブなタスク Set と実行中ところの worker が無くなるまで待機します */
	public void waitForWorkers(){
		// Keep-alive is switched off so idle workers exit and active_workers can become empty. The
		// old setting is put back on return.
		boolean worker_is_keep_alive = setWorkerKeepAlive(false);
		Thread self = Thread.currentThread();
		task_queue_listeners.add(self);
		while(!ordered_tasks.isEmpty() || !active_workers.isEmpty()){
			if(!task_queue.isEmpty()){
				// A new thread is started only when more than one task is queued. A single task is
				// run by the caller.
				if(task_queue.size()>1 && active_workers.size() < maxWorkers && createExecutor(false)){
					try { Thread.sleep(100); } catch(InterruptedException ey){}
					continue;
				}
				if(executeTaskBySelf()) continue;
			}
			try { Thread.sleep(10); } catch(InterruptedException ey){}
		}
		task_queue_listeners.remove(self);
		setWorkerKeepAlive(worker_is_keep_alive);
	}
	/** タスクが完了するまで待ちます */
	public void waitForTask(WorkerTask task, boolean here_exec){
		if(task==null) return;
		Thread self = Thread.currentThread();
		task_queue_listeners.add(self);
		while(ordered_tasks.contains(task)){
			if(!task_queue.isEmpty()){
				if((task_queue.size()>1 || !here_exec) && active_workers.size() < maxWorkers && createExecutor(false)){
					try { Thread.sleep(100); } catch(InterruptedException ey){}
					continue;
				}
				// With here_exec false, the caller never runs tasks itself: it starts a worker above
				// or polls until the task leaves the pending set.
				if(here_exec && executeTaskBySelf()) continue;
			}
			try { Thread.sleep(10); } catch(InterruptedException ey){}
		}
		task_queue_listeners.remove(self);
	}
	/** タスクが完了するまで待ちます @param list 待機するタスクのリストです。nullや空を指定した場合は何もしません。 */
	public void waitForTasks(Collection<WorkerTask> list, boolean here_exec){
		if(list==null || list.isEmpty()) return;
		for(WorkerTask task : list){ waitForTask(task, here_exec); }
	}
	/** 処理が残っているか確認します */
	public boolean hasTasks(){ return !ordered_tasks.isEmpty(); }
	/** 統計カウンタを初期化します */
	public void resetWorkersStatistics(){
		workers_executed.set(0);
		threads_executed.set(0);
	}
	/** このタスク実行スレッドで実行した統計情報を表示します。 */
	public void printWorkersStatistics(PrintStream out){
		out.println("[printWorkersStatistics(): tasks: "+workers_executed.get()+", threads: "+threads_executed.get()+"]");
	}
	/** このタスク実行スレッドで実行した統計情報を表示します。 */
	public void printWorkersStatistics(PrintWriter out){
		out.println("[printWorkersStatistics(): tasks: "+workers_executed.get()+", threads: "+threads_executed.get()+"]");
	}
	/* ******************************************************************** */
	private interface _TaskSpi {}
	/**
	 * ワーカースレッドが行う処理です。<br>
	 * {@link TaskSpi0} ～ {@link TaskSpi4} から選択してください。
	 */
	@FunctionalInterface public static interface TaskSpi0 extends _TaskSpi { void _executeTask0() throws Exception; }
	/** {@link TaskSpi0}参照 @param _argp1 必要な変数 */
	@FunctionalInterface public static interface TaskSpi1<T> extends _TaskSpi { void _executeTask1(T _argp1) throws Exception; }
	/** {@link TaskSpi0}参照 @param _argp1 必要な変数 @param _argp2 必要な変数 */
	@FunctionalInterface public static interface TaskSpi2<T,U> extends _TaskSpi { void _executeTask2(T _argp1, U _argp2) throws Exception; }
	/** {@link TaskSpi0}参照 @param _argp1 必要な変数 @param _argp2 必要な変数 @param _argp3 必要な変数 */
	@FunctionalInterface public static interface TaskSpi3<T,U,V> extends _TaskSpi { void _executeTask3(T _argp1, U _argp2, V _argp3) throws Exception; }
	/** {@link TaskSpi0}参照 @param _argp1 必要な変数 @param _argp2 必要な変数 @param _argp3 必要な変数 @param _argp4 必要な変数 */
	@FunctionalInterface public static interface TaskSpi4<T,U,V,W> extends _TaskSpi { void _executeTask4(T _argp1, U _argp2, V _argp3, W _argp4) throws Exception; }
	/* ******************************************************************** */
}
