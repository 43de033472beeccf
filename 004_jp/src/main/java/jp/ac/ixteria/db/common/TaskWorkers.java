/*
 * A thread pool that runs submitted callbacks on worker threads it starts on demand, capping how
 * many run at once with semaphore permits that can be chained to a parent instance. startWorker
 * and offerTask wrap a callback and its arguments in a WorkerTask, record it in ordered_tasks and
 * queue it in task_queue. createExecutor then takes a permit here and in every ancestor and starts
 * an Executor, which drains the queue and returns the permits when it exits. When the queue grows
 * past a threshold, submitters start another worker or run a queued task themselves, and the
 * waitFor methods loop the same way until tasks leave ordered_tasks. Waiting threads register as
 * listeners and are interrupted whenever a task starts, so their short sleeps end early.
 */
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
 * TaskWorkers
 */
public class TaskWorkers {
	/** Default Workers */
	static final int DEFAULT_WORKERs = 8;

	//--------

	private TaskWorkers parent;

	/**
	 * Set parent TaskWorkers object
	 */
	public void setParentTaskWorkers(TaskWorkers parent_workers){
		// From then on, permits, worker registration and keep-alive checks also pass through the
		// parent chain; no permits are added to the parent.
		this.parent = parent_workers;
	}

	//--------

	private int max_workers = DEFAULT_WORKERs;
	/**
	 * The default queue threshold is eight times the worker count, e.g. 8 workers give 64.
	 */
	private int task_queue_size = DEFAULT_WORKERs * 8;
	/**
	 * The fair semaphore starts empty, and the constructor releases one permit per worker, so the
	 * available permits equal the workers that may still start.
	 */
	private Semaphore executors = new Semaphore(0,true);

	/**
	 * Blocks on this instance's permit first, then on each ancestor's in turn.
	 */
	private void acquire(){
		this.executors.acquireUninterruptibly();
		if(this.parent != null) this.parent.acquire();
	}

	/**
	 * Non-blocking across the whole chain; if an ancestor has no permit, this level's permit is
	 * handed back so none is held.
	 */
	private boolean tryAcquire(){
		if(this.executors.tryAcquire()){
			if(this.parent != null){
				if(!this.parent.tryAcquire()){
					this.executors.release();
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Releases in the reverse order of acquire: ancestors first, then this instance.
	 */
	private void release(){
		if(this.parent != null) this.parent.release();
		this.executors.release();
	}

	/**
	 * Set workers
	 */
	public void setWorkers(int workers){
		// Shifts the permit count by the difference, e.g. 8 to 12 releases 4 permits, while 8 to 5
		// takes 3 and blocks until three running workers have returned theirs.
		int diff = workers - this.max_workers;
		if(diff > 0) this.executors.release(diff);
		else if(diff < 0) this.executors.acquireUninterruptibly(-diff);

		this.max_workers = workers;

		// A positive threshold is raised to at least eight times the workers, e.g. 12 workers lift
		// 64 to 96; zero stays zero, which disables waiting.
		if(this.task_queue_size > 0 && this.task_queue_size < this.max_workers * 8){
			this.task_queue_size = this.max_workers * 8;
		}
	}

	/**
	 * Get workers
	 */
	public int getWorkers(){
		return this.max_workers;
	}


	/**
	 * Set task queue size
	 */
	public void setTaskQueueSize(int qsize){
		// No floor is applied here; a value of zero or less turns off submitter throttling, since
		// every threshold check requires qsize > 0.
		this.task_queue_size = qsize;
	}

	/**
	 * Get task queue size
	 */
	public int getTaskQueueSize(){
		return this.task_queue_size;
	}

	//--------

	private boolean keepAlive = false;

	/**
	 * ワーカースレッドを生存させ続けるかどうかの指定. 以前の値を返します.
	 */
	public boolean setWorkerKeepAlive(boolean alive){
		// The old value is returned so callers can restore it, as moveTaskToAhead and
		// waitForWorkers do.
		boolean status = this.keepAlive;
		this.keepAlive = alive;
		return status;
	}

	private boolean workerIsKeepAlive(){
		// True only when this instance and every ancestor have keep-alive set.
		return (this.keepAlive && ((this.parent==null)?true:(this.parent.workerIsKeepAlive())));
	}

	//--------

	private boolean workerAsDaemon = false;

	/**
	 * ワーカースレッドをデーモンスレッドにするかどうかの指定
	 * @param daemon true or false
	 */
	public void setWorkerAsDaemon(boolean daemon){
		// Takes effect for executors created after this call.
		this.workerAsDaemon = daemon;
	}

	//--------

	private int workerPriority = 5;

	/**
	 * ワーカースレッドの優先度の指定 (1..10)
	 * @param priority 1 (Min: Thread.MIN_PRIORITY) ... 10 (Max: Thread.MAX_PRIORITY)
	 */
	public void setWorkerPriority(int priority){
		// Clamped to the Thread priority range, e.g. 0 becomes 1 and 15 becomes 10; 5 is the
		// normal priority, which createExecutor leaves untouched.
		if(priority < 1) priority = 1;
		if(priority > 10) priority = 10;
		this.workerPriority = priority;
	}

	//====
	//	TaskWorkers

	public TaskWorkers(){
		this(DEFAULT_WORKERs);
	}

	/**
	 * 新しい TaskWorkers instance を生成します.
	 * @param workers number of work thread
	 */
	public TaskWorkers(int workers){
		// The semaphore receives one permit per worker, matching max_workers.
		max_workers = workers;
		task_queue_size = max_workers * 8;
		executors.release(max_workers);
	}

	/**
	 * 複数のインスタンス間でのワーカー数を制御共有する場合に用います.
	 * @param parent_workers 上位のインスタンス.
	 */
	public TaskWorkers(TaskWorkers parent_workers){
		this(parent_workers,DEFAULT_WORKERs);
		this.parent = parent_workers;
	}

	/**
	 * 複数のインスタンス間でのワーカー数を制御共有する場合に用います.
	 * @param parent_workers 上位のインスタンス.
	 * @param workers number of work thread
	 */
	public TaskWorkers(TaskWorkers parent_workers, int workers){
		this(workers);
		this.parent = parent_workers;
	}

	//====
	//	Task and WorkerTask

	/**
	 * タスクの実装用オブジェクトの抽象クラス
	 */
	public abstract class WorkerTask implements _TaskSpi {
		/**
		 * Each Task subclass stores a callback and its arguments and forwards them here. As an
		 * inner class, every task is bound to the TaskWorkers that created it.
		 */
		abstract void _executeTask() throws Exception;
	}

	//------------------------------------------------------------------------
	//	taskSpi
	
	private interface _TaskSpi {};


	/** 引数をとらない基本のTaskSpiインタフェース	*/
	@FunctionalInterface
	public interface TaskSpi0 extends _TaskSpi {
		/**
		 * The TaskSpi interfaces are functional, so lambdas can be submitted; any Exception they
		 * throw is caught and printed by execute_a_task.
		 */
		void _executeTask0() throws Exception;
	}
		
	/** 引数を1つとるTaskSpiインタフェース	*/
	@FunctionalInterface
	public interface TaskSpi1<T> extends _TaskSpi {
		void _executeTask1(T a1) throws Exception;
	}
		
	/** 引数を2つとるTaskSpiインタフェース	*/
	@FunctionalInterface
	public interface TaskSpi2<T,U> extends _TaskSpi {
		void _executeTask2(T a1, U a2) throws Exception;
	}
		
	/** 引数を3つとるTaskSpiインタフェース	*/
	@FunctionalInterface
	public interface TaskSpi3<T,U,V> extends _TaskSpi {
		void _executeTask3(T a1, U a2, V a3) throws Exception;
	}

	/** 引数を4つとるTaskSpiインタフェース	*/
	@FunctionalInterface
	public interface TaskSpi4<T,U,V,W> extends _TaskSpi {
		void _executeTask4(T a1, U a2, V a3, W a4) throws Exception;
	}

	/** 引数を5つとるTaskSpiインタフェース	*/
	@FunctionalInterface
	public interface TaskSpi5<T,U,V,W,X> extends _TaskSpi {
		void _executeTask5(T a1, U a2, V a3, W a4, X a5) throws Exception;
	}
		
	/** 引数を6つとるTaskSpiインタフェース	*/
	@FunctionalInterface
	public interface TaskSpi6<T,U,V,W,X,Y> extends _TaskSpi {
		void _executeTask6(T a1, U a2, V a3, W a4, X a5, Y a6) throws Exception;
	}
	
	//------------------------------------------------------------------------
	//	Task
	
	private class Task0 extends WorkerTask implements _TaskSpi {
		/**
		 * Task0 to Task6 keep references to the callback and its arguments from submission until a
		 * thread runs the task.
		 */
		TaskSpi0 spi;
		Task0(TaskSpi0 spi){
			this.spi = spi;
		}
		@Override
		void _executeTask() throws Exception {
			spi._executeTask0();
		}
	}

	private class Task1<T> extends WorkerTask implements _TaskSpi {
		TaskSpi1<T> spi;
		T a1;
		Task1(TaskSpi1<T> spi, T a1){
			this.spi = spi;
			this.a1 = a1;
		}
		@Override
		void _executeTask() throws Exception {
			spi._executeTask1(a1);
		}
	}

	private class Task2<T,U> extends WorkerTask implements _TaskSpi {
		TaskSpi2<T,U> spi;
		T a1;
		U a2;
		Task2(TaskSpi2<T,U> spi, T a1, U a2){
			this.spi = spi;
			this.a1 = a1;
			this.a2 = a2;
		}
		@Override
		void _executeTask() throws Exception {
			spi._executeTask2(a1,a2);
		}
	}

	private class Task3<T,U,V> extends WorkerTask implements _TaskSpi {
		TaskSpi3<T,U,V> spi;
		T a1;
		U a2;
		V a3;
		Task3(TaskSpi3<T,U,V> spi, T a1, U a2, V a3){
			this.spi = spi;
			this.a1 = a1;
			this.a2 = a2;
			this.a3 = a3;
		}
		@Override
		void _executeTask() throws Exception {
			spi._executeTask3(a1,a2,a3);
		}
	}

	private class Task4<T,U,V,W> extends WorkerTask implements _TaskSpi {
		TaskSpi4<T,U,V,W> spi;
		T a1;
		U a2;
		V a3;
		W a4;
		Task4(TaskSpi4<T,U,V,W> spi, T a1, U a2, V a3, W a4){
			this.spi = spi;
			this.a1 = a1;
			this.a2 = a2;
			this.a3 = a3;
			this.a4 = a4;
		}
		@Override
		void _executeTask() throws Exception {
			spi._executeTask4(a1,a2,a3,a4);
		}
	}

	private class Task5<T,U,V,W,X> extends WorkerTask implements _TaskSpi {
		TaskSpi5<T,U,V,W,X> spi;
		T a1;
		U a2;
		V a3;
		W a4;
		X a5;
		Task5(TaskSpi5<T,U,V,W,X> spi, T a1, U a2, V a3, W a4, X a5){
			this.spi = spi;
			this.a1 = a1;
			this.a2 = a2;
			this.a3 = a3;
			this.a4 = a4;
			this.a5 = a5;
		}
		@Override
		void _executeTask() throws Exception {
			spi._executeTask5(a1,a2,a3,a4,a5);
		}
	}

	private class Task6<T,U,V,W,X,Y> extends WorkerTask implements _TaskSpi {
		TaskSpi6<T,U,V,W,X,Y> spi;
		T a1;
		U a2;
		V a3;
		W a4;
		X a5;
		Y a6;
		Task6(TaskSpi6<T,U,V,W,X,Y> spi, T a1, U a2, V a3, W a4, X a5, Y a6){
			this.spi = spi;
			this.a1 = a1;
			this.a2 = a2;
			this.a3 = a3;
			this.a4 = a4;
			this.a5 = a5;
			this.a6 = a6;
		}
		@Override
		void _executeTask() throws Exception {
			spi._executeTask6(a1,a2,a3,a4,a5,a6);
		}
	}

	//====
	//	Executors

	private Set<WorkerTask> ordered_tasks = Collections.synchronizedSet(new HashSet<WorkerTask>());
	/**
	 * ordered_tasks holds every unfinished task, both queued and running, while task_queue holds
	 * only those not yet started. The queue is unbounded, so the qsize threshold is what throttles
	 * callers.
	 */
	private LinkedBlockingQueue<WorkerTask> task_queue = new LinkedBlockingQueue<WorkerTask>();
	/**
	 * Threads that are sleeping while they wait on the queue; execute_a_task interrupts them so
	 * they re-check right away.
	 */
	private Set<Thread> task_queue_listeners = Collections.synchronizedSet(new HashSet<Thread>());

	private class Executor extends Thread {

		@Override
		@SuppressWarnings("ThrowableResultIgnored")
		public void run(){

		  try {
			// The thread keeps looping while keep-alive holds or queued tasks remain.
			while(workerIsKeepAlive() || !task_queue.isEmpty()){
				WorkerTask task = null;
				if(workerIsKeepAlive()){
					try {
						// Under keep-alive, the poll waits at most 100 ms so a change to the flag
						// is noticed soon; interrupts are ignored.
						task = task_queue.poll(100,TimeUnit.MILLISECONDS);
					} catch(InterruptedException ex){}
				} else {
					task = task_queue.poll();
				}
				if(task == null){
					// An empty poll under keep-alive keeps waiting; otherwise the thread exits.
					if(workerIsKeepAlive()) continue;
					break;
				}

				execute_a_task(task);
			}
		  } finally {
			// Runs in finally, so permits are returned and the thread is deregistered even if an
			// Error escapes a task.
			release();
			removeWorker(this);
		  }
		}
	}

	private void execute_a_task(WorkerTask task){
		//
		//	an executor executes a task.
		//
		Thread self = Thread.currentThread();
		// The current thread leaves the listener set for the duration of the task, so it does not
		// interrupt itself, and rejoins afterwards.
		boolean is_listener = task_queue_listeners.remove(self);
		// Iterating a synchronized set requires holding its lock by hand.
		synchronized(task_queue_listeners){
			for(Thread th: task_queue_listeners){
				th.interrupt();
			}
		}
		// Clears any interrupt pending on this thread, such as one received while it was a
		// listener, before the task runs.
		Thread.interrupted();
		try {
			task._executeTask();
		} catch(Exception ex){
			ex.printStackTrace(System.err);
		} finally {
			// Removed in finally so waiters see the task as finished even when it threw.
			this.ordered_tasks.remove(task);
		}
		if(is_listener) task_queue_listeners.add(self);
	}

	/**
	 * Returns false on an empty queue so callers fall back to sleeping.
	 */
	private boolean executeTaskBySelf(){
		//
		//	current thread executes a task in queue
		//
		WorkerTask task = task_queue.poll();
		if(task == null) return false;

		execute_a_task(task);
		return true;
	}

	//--------

	private Set<Thread> active_workers = Collections.synchronizedSet(new HashSet<Thread>());

	/**
	 * The thread is registered here and in every ancestor, so a parent's count includes its
	 * children's workers.
	 */
	private void addWorker(Thread th){
		active_workers.add(th);
		if(parent!=null) parent.addWorker(th);
	}

	private void removeWorker(Thread th){
		if(parent!=null) parent.removeWorker(th);
		active_workers.remove(th);
	}

	/**
	 * Searches upward only: this instance, then its ancestors.
	 */
	private boolean isWorking(Thread th){
		if(active_workers.contains(th)) return true;
		if(parent != null) return parent.isWorking(th);
		return false;
	}

	/**
	 * 最低一つ以上のタスクイベントを受け付ける余裕があるかどうか.
	 */
	public boolean hasFreeTaskSpace(){
		// Counts queued plus running against the limit, e.g. with 8 workers, 3 queued and 4
		// running give 7 < 8, so true.
		return ((task_queue.size() + active_workers.size()) < max_workers);
	}

	/**
	 * 最低一つ以上のワーカースレッドを即座にスタート可能な余裕があるかどうか.
	 */
	public boolean hasFreeWorker(){
		// active_workers also holds threads that child instances registered through addWorker.
		return (active_workers.size() < max_workers);
	}

	/**
	 * 現在のスレッドがワーカーかどうか.
	 */
	public boolean currentThreadIsWorker(){
		return isWorking(Thread.currentThread());
	}

	/**
	 * 稼働中のワーカースレッド数を返します.
	 */
	public int numberOfWorkers(){
		return active_workers.size();
	}

	//--------
	//	制御
	//

	private AtomicInteger workers_executed = new AtomicInteger(0);
	/**
	 * workers_executed counts submitted tasks, while threads_executed counts started threads.
	 */
	private AtomicInteger threads_executed = new AtomicInteger(0);

	private boolean createExecutor(boolean is_strict){
		// No thread is started for an empty queue.
		if(task_queue.isEmpty()) return false;

		if(is_strict){
			acquire();
		} else {
			if(!tryAcquire()) return false;	// これ以上は起動できないので起動しない。
		}

		/*	※	このあたりで別のスレッドがタスクを実行してしまう可能性が非常に高いので、
		**		まだ必要かどうか判定する。	(必要な場合は従来 acquire() が成功していた案件)
		**			→ task_queue に残っているかが判断基準になる.
		*/
		if(task_queue.isEmpty()){
			// Another thread may have taken the last task while the permit was being obtained, so
			// the permits go back and no thread starts.
			release();
			return false;
		}

		Executor worker = new Executor();
		if(workerAsDaemon) worker.setDaemon(true);
		if(workerPriority != 5) worker.setPriority(workerPriority);
		// Registered before start, so the thread counts as working from the outset and
		// removeWorker in its finally always finds it.
		addWorker(worker);
		worker.start();
		threads_executed.incrementAndGet();
		return true;
	}

	private void waitQueueReduction(int qsize, boolean only_one){
		if(qsize > 0 && task_queue.size() > qsize){
			Thread self = Thread.currentThread();
			// Records whether the thread was already a listener, such as during waitForWorkers, so
			// only a registration made here is undone.
			boolean is_listener = !task_queue_listeners.add(self);
			while(true){
				// The size is re-checked after trying to start a worker. The caller runs a task
				// itself only when no worker could start and the queue is still over the limit,
				// e.g. 65 queued over 64 with all permits taken.
				if(task_queue.size() <= qsize || createExecutor(false) || task_queue.size() <= qsize) break;
				executeTaskBySelf();
				// When only_one is set, a single pass is made after running one task.
				if(only_one || task_queue.size() <= qsize) break;
				try { Thread.sleep(10); } catch(InterruptedException ex){}
			}
			if(!is_listener) task_queue_listeners.remove(self);
			// Clears interrupts that executors raised while this thread was listening.
			Thread.interrupted();
		}
	}

	private WorkerTask startWorker(WorkerTask task, int qsize){

		Thread self = Thread.currentThread();

		// Added to ordered_tasks before queueing, so a worker cannot finish and remove the task
		// before it is recorded.
		this.ordered_tasks.add(task);
		if(!task_queue.offer(task)){
			System.err.println("WARNING: TaskWorkers.startWorker : offer is failed.");
			this.ordered_tasks.remove(task);
		}
		workers_executed.incrementAndGet();
		
		// Once a new worker has started, the caller returns without throttling.
		if(createExecutor(false)) return task;

	  if(qsize > 0 && task_queue.size() > qsize){
		this.waitQueueReduction(qsize,true);
		return task;

	  } else {
		return task;
	  }
	}

	/**
	 * Execute a task in worker.
	 * @param qsize queue size above which the caller waits for the queue to shrink. (0: no wait)
	 */
	public WorkerTask startWorker(final TaskSpi0 target, int qsize){
		// The returned task is the handle for waitForTask and moveTaskToAhead.
		return startWorker(new Task0(target),qsize);
	}

	/**
	 * Execute a task in worker.
	 */
	public WorkerTask startWorker(final TaskSpi0 target){
		// Uses the instance threshold task_queue_size.
		return startWorker(target,task_queue_size);
	}


	public <T> WorkerTask startWorker(final TaskSpi1<T> target, T a1, int qsize){
		return startWorker(new Task1(target,a1),qsize);
	}

	public <T> WorkerTask startWorker(final TaskSpi1<T> target, T a1){
		return startWorker(target,a1,task_queue_size);
	}


	public <T,U> WorkerTask startWorker(final TaskSpi2<T,U> target, T a1, U a2, int qsize){
		return startWorker(new Task2(target,a1,a2),qsize);
	}

	public <T,U> WorkerTask startWorker(final TaskSpi2<T,U> target, T a1, U a2){
		return startWorker(target,a1,a2,task_queue_size);
	}


	public <T,U,V> WorkerTask startWorker(final TaskSpi3<T,U,V> target, T a1, U a2, V a3, int qsize){
		return startWorker(new Task3(target,a1,a2,a3),qsize);
	}

	public <T,U,V> WorkerTask startWorker(final TaskSpi3<T,U,V> target, T a1, U a2, V a3){
		return startWorker(target,a1,a2,a3,task_queue_size);
	}


	public <T,U,V,W> WorkerTask startWorker(final TaskSpi4<T,U,V,W> target, T a1, U a2, V a3, W a4, int qsize){
		return startWorker(new Task4(target,a1,a2,a3,a4),qsize);
	}

	public <T,U,V,W> WorkerTask startWorker(final TaskSpi4<T,U,V,W> target, T a1, U a2, V a3, W a4){
		return startWorker(target,a1,a2,a3,a4,task_queue_size);
	}


	public <T,U,V,W,X> WorkerTask startWorker(final TaskSpi5<T,U,V,W,X> target, T a1, U a2, V a3, W a4, X a5, int qsize){
		return startWorker(new Task5(target,a1,a2,a3,a4,a5),qsize);
	}

	public <T,U,V,W,X> WorkerTask startWorker(final TaskSpi5<T,U,V,W,X> target, T a1, U a2, V a3, W a4, X a5){
		return startWorker(target,a1,a2,a3,a4,a5,task_queue_size);
	}


	public <T,U,V,W,X,Y> WorkerTask startWorker(final TaskSpi6<T,U,V,W,X,Y> target, T a1, U a2, V a3, W a4, X a5, Y a6, int qsize){
		return startWorker(new Task6(target,a1,a2,a3,a4,a5,a6),qsize);
	}

	public <T,U,V,W,X,Y> WorkerTask startWorker(final TaskSpi6<T,U,V,W,X,Y> target, T a1, U a2, V a3, W a4, X a5, Y a6){
		return startWorker(target,a1,a2,a3,a4,a5,a6,task_queue_size);
	}


	//----------------------------------------------------------------


	private WorkerTask offerTask(WorkerTask task, int qsize){
		Thread self = Thread.currentThread();

		// From a worker thread with a positive threshold, the task is only queued and running
		// executors drain it. Other callers go through startWorker.
		if(qsize > 0 && isWorking(self)){
			this.ordered_tasks.add(task);
			if(!task_queue.offer(task)){
				System.err.println("WARNING: TaskWorkers.offerTask : offer is failed.");
				this.ordered_tasks.remove(task);
			}
			workers_executed.incrementAndGet();

			if(qsize > 0 && task_queue.size() > qsize){
				this.waitQueueReduction(qsize,true);
				return task;
			} else {
				return task;
			}
		}

		return startWorker(task,qsize);
	}

	/**
	 * Execute a task or worker.
	 * When called from a worker thread, the task is only put into the queue
	 * without starting a new worker.
	 * @param qsize queue size above which the caller waits for the queue to shrink. (0: no wait)
	 */
	public WorkerTask offerTask(final TaskSpi0 target, int qsize){
		// These overloads cover zero to four arguments; five- and six-argument callbacks go
		// through startWorker.
		return offerTask(new Task0(target),qsize);
	}

	/**
	 * Execute a task or worker.
	 */
	public WorkerTask offerTask(final TaskSpi0 target){
		return offerTask(target,task_queue_size);
	}



	public <T> WorkerTask offerTask(final TaskSpi1<T> target, T a1, int qsize){
		return offerTask(new Task1(target,a1),qsize);
	}

	public <T> WorkerTask offerTask(final TaskSpi1<T> target, T a1){
		return offerTask(target,a1,task_queue_size);
	}


	public <T,U> WorkerTask offerTask(final TaskSpi2<T,U> target, T a1, U a2, int qsize){
		return offerTask(new Task2(target,a1,a2),qsize);
	}

	public <T,U> WorkerTask offerTask(final TaskSpi2<T,U> target, T a1, U a2){
		return offerTask(target,a1,a2,task_queue_size);
	}


	public <T,U,V> WorkerTask offerTask(final TaskSpi3<T,U,V> target, T a1, U a2, V a3, int qsize){
		return offerTask(new Task3(target,a1,a2,a3),qsize);
	}

	public <T,U,V> WorkerTask offerTask(final TaskSpi3<T,U,V> target, T a1, U a2, V a3){
		return offerTask(target,a1,a2,a3,task_queue_size);
	}


	public <T,U,V,W> WorkerTask offerTask(final TaskSpi4<T,U,V,W> target, T a1, U a2, V a3, W a4, int qsize){
		return offerTask(new Task4(target,a1,a2,a3,a4),qsize);
	}

	public <T,U,V,W> WorkerTask offerTask(final TaskSpi4<T,U,V,W> target, T a1, U a2, V a3, W a4){
		return offerTask(target,a1,a2,a3,a4,task_queue_size);
	}


	/**
	 * 指定のタスクをキューの先頭に移動します。
	 * @param task ahead に配置する task (未開始の task 指定可能)
	 */
	public void moveTaskToAhead(WorkerTask task){
		if(task == null) return;
		// Acts only if the task is still queued, neither started nor finished.
		if(this.task_queue.remove(task)){
			// Keep-alive makes this instance's executors, unless an ancestor lacks keep-alive,
			// keep polling instead of exiting while the queue is briefly empty.
			boolean status = this.setWorkerKeepAlive(true);

			ArrayList<WorkerTask> tasks = new ArrayList<WorkerTask>();
			// E.g. moving C in [A,B,C]: the remove leaves [A,B], the drain takes A and B, and the
			// refill gives [C,A,B].
			this.task_queue.drainTo(tasks);
			this.task_queue.offer(task);
			this.task_queue.addAll(tasks);

			this.setWorkerKeepAlive(status);
			// Starts a worker in case none is running to pick the task up.
			this.createExecutor(false);
		}
	}

	/**
	 * すべてのタスクの終了を待ちます.
	 */
	public void waitForWorkers(){
		// Keep-alive is switched off so idle executors exit and active_workers can become empty;
		// the old value is restored at the end.
		boolean keep_alive = this.setWorkerKeepAlive(false);

		Thread self = Thread.currentThread();
		boolean is_listener = !(task_queue_listeners.add(self));
		// Loops until no task is unfinished and no worker thread is still registered.
		while(ordered_tasks.isEmpty() == false || active_workers.isEmpty() == false){
			if(task_queue.isEmpty()){
				try { Thread.sleep(10); } catch(InterruptedException ex){}

			} else if(task_queue.size() > 1 && createExecutor(false)){
				try { Thread.sleep(100); } catch(InterruptedException ex){}

			} else if(executeTaskBySelf()){
			} else {

				try { Thread.sleep(10); } catch(InterruptedException ex){}
			}
		}
		if(!is_listener) task_queue_listeners.remove(self);
		this.setWorkerKeepAlive(keep_alive);
		Thread.interrupted();
	}


	/**
	 * 指定のタスクの終了を待ちます.
	 *   ※ ワーカー自身でこの関数を使用してたらdead_lockになる場合あり.
	 * @param task 対象のタスク
	 * @param assist 現在のスレッドをタスクへの参加させる場合、
	 *   一部の状況では deadlock の危険性があるので false を推奨.
	 */
	public void waitForTask(WorkerTask task, boolean assist){
		if(task == null) return;
		Thread self = Thread.currentThread();
		boolean is_listener = !(task_queue_listeners.add(self));
		// Waits on membership in ordered_tasks, so a task that already finished returns at once.
		while(this.ordered_tasks.contains(task)){
			if(task_queue.isEmpty()){
				try { Thread.sleep(10); } catch(InterruptedException ex){}

			} else if((task_queue.size() > 1 || !assist) && createExecutor(false)){
				try { Thread.sleep(100); } catch(InterruptedException ex){}

			} else if(assist && executeTaskBySelf()){
			} else {
				try { Thread.sleep(10); } catch(InterruptedException ex){}
			}
		}
		if(!is_listener) task_queue_listeners.remove(self);
		Thread.interrupted();
	}
	
	/**
	 * 指定のタスクの終了を待ちます.
	 *   ※ ワーカー自身でこの関数を使用してたらdead_lockになる場合あり.
	 * @param tasks 対象のタスクのコレクション
	 * @param assist 現在のスレッドをタスクへの参加させる場合、
	 *   一部の状況では deadlock の危険性があるので false を推奨.
	 */
	public void waitForTasks(Collection<WorkerTask> tasks, boolean assist){
		if(tasks == null || tasks.isEmpty()) return;
		for(WorkerTask task: tasks){
			// Waits for each task in turn, so the call returns once all of them have finished.
			waitForTask(task,assist);
		}
	}

	
	/**
	 * 未終了のタスクがあるかどうかを調べます.
	 * @return true or false
	 */
	public boolean hasTasks(){
		// True while any task is queued or running.
		return !this.ordered_tasks.isEmpty();
	}


	//--------

	public void resetWorkersStatistics(){
		// Resets the statistics counters only; scheduling is unaffected.
		workers_executed.set(0);
		threads_executed.set(0);
	}

	public void printWorkersStatistics(PrintStream out){
		out.println("[printWorkersStatistics(): tasks: " + workers_executed.get() + ", threads: " + threads_executed.get() + "]");
	}

	public void printWorkersStatistics(PrintWriter out){
		out.println("[printWorkersStatistics(): tasks: " + workers_executed.get() + ", threads: " + threads_executed.get() + "]");
	}

}
