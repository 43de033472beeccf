/*
 * Runs submitted tasks on a limited number of worker threads, with submissions held in a FIFO
 * queue and each task wrapped with its arguments in a WorkerTask. Each running Executor thread
 * holds one semaphore permit from this instance and from every parent, so a child pool's workers
 * also count against its parents' limits. When a submitter outruns the workers, the submitting
 * thread runs queued tasks itself. Idle keep-alive workers can drain another instance's queue
 * through a bounded collateral chain. Waiting threads poll a shared set of unfinished tasks in 100
 * ms sleeps, and the start of any task interrupts them to wake them early.
 */
package jp.ac.ixteria.db.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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
 * シンプル、シンプルで同時実行のためのユーティリティクラスです。
 * 起動された複数のタスクが、指定されたワーカ数で適時実行されます。
 * タスクを起動するとワーカが起動され、タスクは非同期に適時実行されます。
 * waitForWorkers メソッドで、全てのワーカが終了するのを待ちます。
 *
 */
public class TaskWorkers
{
    // === 親子タスク構造の設定
    private TaskWorkers parent;   // 親 TaskWorkers
    /** 親のタスクワーカーを設定します。 */
    public void setParentTaskWorkers(TaskWorkers p)
    {parent = p;}

    // === 生成されるタスクワーカーの数のコントロール
    static final int DEFAULT_WORKERs = 8;  // 生成するワーカー数のデフォルト
    /**
     * Matches the permit total of executors; setWorkers changes the permits by the difference
     * rather than recreating the semaphore.
     */
    private int maxWorkers = DEFAULT_WORKERs;  // 最大のワーカー数
    /**
     * Default qsize for the overloads that take none; for example, 8 workers give 64. A value of
     * zero or less means no limit, because waitQueueReduction returns at once for qsize <= 0.
     */
    private int taskQueueSize = DEFAULT_WORKERs * 8;  // 最大タスクキューイングしておくサイズ
    /**
     * Starts with 0 permits, and the constructor grants maxWorkers. Each live Executor holds one
     * permit until its run loop ends, and the fair ordering serves blocked acquirers first come,
     * first served.
     */
    private Semaphore executors = new Semaphore(0, true);  // 排他ワーカー数カウンタ
    // 排他ワークセット(親に再帰)再帰して取得する
    private void acquire()
    {
        // Takes the local permit first and then one from each ancestor in turn, so a worker is
        // limited by every level; it blocks and ignores interrupts.
        executors.acquireUninterruptibly();
        if (parent != null) parent.acquire();
    }
    // 非ブロック版 with 親セット取得
    private boolean tryAcquire()
    {
        // If an ancestor refuses, the local permit is handed back so the counts are left as they
        // were before the call.
        if (!executors.tryAcquire()) return false;
        if (parent != null && !parent.tryAcquire())
        { executors.release();  return false; }
        return true;
    }
    // 排他ワークセット(親に再帰)再帰して解放する
    private void release()
    {
        // Frees permits in the reverse order of acquire, ancestors first.
        if (parent != null) parent.release();
        executors.release();
    }
    /**
     * ワーカ数を設定します。
     * 既存のワーカ数より小さい場合、減分された数だけワーカの増加が抑制されます。
     * 現在動いているワーカは追い出されたりしません。あくまでも抑制だけです。
     * @param mw 最大ワーカ数。
     */
    public void setWorkers(int mw)
    {
        // Going from 8 to 5 gives diff -3, so three permits are taken. That blocks until running
        // workers have returned enough permits, and the running workers are left alone.
        int diff = mw - maxWorkers;
        // 最大ワーカー数の差分だけ、排他ワーカーキューのユニット数(許可数)にオフセットする
        if (diff > 0) executors.release(diff);
        else if (diff < 0) executors.acquireUninterruptibly(-diff);
        // taskQueueSize を 自動設定している時はセットしなおす。
        maxWorkers = mw;
        // Only raises an automatic-sized limit, never lowers it, and leaves a limit of zero or
        // less (unlimited) as it is; for example, setWorkers(16) with a limit of 64 makes it 128.
        if (taskQueueSize > 0 && taskQueueSize < maxWorkers * 8)
            taskQueueSize = maxWorkers * 8;
    }
    /** ワーカ数を取得します。 */
    public int getWorkers() {return maxWorkers;}
    /** キューイングするタスクの上限数を設定します。 */
    public void setTaskQueueSize(int mw) {taskQueueSize = mw;}
    /** キューイングするタスクの上限数を取得します。 */
    public int getTaskQueueSize() {return taskQueueSize;}

    // === ワーカを維持するかのコントロール
    private boolean keepAlive = false;  // 待機ワーカを維持するか
    /**
     * ワーカの維持属性を設定します。
     * TaskWorkers のデフォルトは false です。
     * 仕事が無い時に待機ワーカを終了するか継続するかは任意に設定可能です。
     *
     * 以下のようなケースで、設定を変更してください。
     *
     * <ol>
     * <li>処理段階が複数あり、途中段階で多数の仕事が断続的に発生する。</li>
     * </ol>
     *
     * @param a 維持するのであれば true、終了させるのであれば false。
     * @return 以前設定された値。
     */
    public boolean setWorkerKeepAlive(boolean a)
    {
	// Returns the old value so that waitForWorkers and moveTaskToAhead can restore it afterwards.
	boolean o = keepAlive;
	keepAlive = a;
	return o;
    }
    // 自分と親(再帰的に)の全てが維持設定の時だけ維持する
    private boolean workerIsKeepAlive()
    { return keepAlive && (parent == null || parent.workerIsKeepAlive()); }

    // === 生成するタスクワーカーの設定
    private boolean workerAsDaemon = false;
    /** 生成するワーカーの Daemon 属性を設定します。 */
    public void setWorkerAsDaemon(boolean on)
    { workerAsDaemon = on; }
    private int workerPriority = Thread.NORM_PRIORITY;
    /** 生成するワーカーのプライオリティを設定します。 */
    public void setWorkerPriority(int priority)
    {
	// Clamps to the range Thread accepts, because Thread.setPriority throws for values outside
	// MIN_PRIORITY..MAX_PRIORITY.
	if (priority < Thread.MIN_PRIORITY) priority = Thread.MIN_PRIORITY;
	if (priority > Thread.MAX_PRIORITY) priority = Thread.MAX_PRIORITY;
	workerPriority = priority;
    }

    // === 待ち受けスレッドと助け合うタスクワーカーの設定
    private TaskWorkers collateralWorkers = null;
    /**
     * A depth of 4 means that a search starting at the first collateral instance can visit up to
     * five instances along the chain, and it still stops if the chain loops back on itself.
     */
    private final int CoW_RECURSEs = 4;  // 手助けで探す兄弟タスクワーカーの深さ
    /**
     * Names the instance whose queue idle keep-alive workers of this one will help drain, and
     * whose pending work decides whether they wait or poll without waiting.
     */
    public void setCollateralWorkers(TaskWorkers co)
    { collateralWorkers = co; }

    // === コンストラクタ
    /** デフォルトのワーカ数でタスクワーカーを生成します。 */
    public TaskWorkers()
    { this(DEFAULT_WORKERs); }
    /**
     * 指定されたワーカ数でタスクワーカーを生成します。
     * @param mw 最大ワーカ数。
     */
    public TaskWorkers(int mw)
    {
	// Grants exactly mw permits, so at most mw Executors of this instance run at once, before any
	// parent limit is applied.
	maxWorkers = mw;
	taskQueueSize = maxWorkers * 8;
	executors.release(maxWorkers);
    }
    /** 親を指定し、デフォルトのワーカ数でタスクワーカーを生成します。 */
    public TaskWorkers(TaskWorkers p)
    {
	this(p, DEFAULT_WORKERs);
	parent = p;
    }
    /** 親とワーカ数を指定してタスクワーカーを生成します。 */
    public TaskWorkers(TaskWorkers p, int mw)
    {
	// Parent is assigned after the permits are granted, so construction never touches the parent's
	// semaphore; the parent's limit applies only when workers acquire.
	this(mw);
	parent = p;
    }


    // === タスクに組み込むためのインターフェイス(インタフェース)

    /**
     * タスクに組み込むためのインターフェイス(1)。
     * TaskWorkers のタスクはこのインタフェースを継承してください。
     */
    @FunctionalInterface
    public interface TaskSpi0
    extends _TaskSpi
    {
	abstract void _executeTask0() throws Exception;
    }
    /** タスクに組み込むためのインターフェイス(2)。
     * @see TaskWorkers#TaskSpi0
     */
    @FunctionalInterface
    public interface TaskSpi1<T>
    extends _TaskSpi
    {abstract void _executeTask1(T arg1) throws Exception;};
    /** タスクに組み込むためのインターフェイス(3)。
     * @see TaskWorkers#TaskSpi0
     */
    @FunctionalInterface
    public interface TaskSpi2<T,U>
    extends _TaskSpi
    { abstract void _executeTask2(T arg1, U arg2) throws Exception; };
    /** タスクに組み込むためのインターフェイス(4)。
     * @see TaskWorkers#TaskSpi0
     */
    @FunctionalInterface
    public interface TaskSpi3<T,U,V>
    extends _TaskSpi
    { abstract void _executeTask3(T arg1, U arg2, V arg3) throws Exception; };
    /** タスクに組み込むためのインターフェイス(5)。
     * @see TaskWorkers#TaskSpi0
     */
    @FunctionalInterface
    public interface TaskSpi4<T,U,V,W>
    extends _TaskSpi
    { abstract void _executeTask4(T arg1, U arg2, V arg3, W arg4) throws Exception; };
    /** タスクに組み込むためのインターフェイス(6)。
     * @see TaskWorkers#TaskSpi0
     */
    @FunctionalInterface
    public interface TaskSpi5<T,U,V,W,X>
    extends _TaskSpi
    { abstract void _executeTask5(T arg1, U arg2, V arg3, W arg4, X arg5) throws Exception; };
    /** タスクに組み込むためのインターフェイス(7)。
     * @see TaskWorkers#TaskSpi0
     */
    @FunctionalInterface
    public interface TaskSpi6<T,U,V,W,X,Y>
    extends _TaskSpi
    { abstract void _executeTask6(T arg1, U arg2, V arg3, W arg4, X arg5, Y arg6) throws Exception; };

    /** タスクに組み込むためのインターフェイスの非公開の基底。
     * @see TaskWorkers#TaskSpi0
     */
    private interface _TaskSpi
    {}


    /**
     * TaskWorkers のタスク本体クラスです。
     */
    public abstract class WorkerTask
    implements _TaskSpi
    {
	/**
	 * Task objects act as their own handles: they are used by identity in ordered_tasks,
	 * task_queue and the waitFor methods.
	 */
	abstract void _executeTask() throws Exception;
    }

    /**
     * TaskWorkers のタスク本体クラス(1)。
     */
    private class Task0
    extends WorkerTask
    implements _TaskSpi
    {
	TaskSpi0 spi;

	Task0(TaskSpi0 s) { spi = s; }

	@Override
	void _executeTask() throws Exception { spi._executeTask0(); }
    }
    /** TaskWorkers のタスク本体クラス(2)。
     * @see TaskWorkers#Task0
     */
    private class Task1<T>
    extends WorkerTask
    implements _TaskSpi
    {
	/**
	 * Arguments are captured at submission and passed to the interface method only when a worker
	 * runs the task.
	 */
	TaskSpi1<T> spi;
	T arg1;
	Task1(TaskSpi1<T> s, T a1)
	{spi = s; arg1 = a1;}
	@Override
	void _executeTask() throws Exception
	{ spi._executeTask1(arg1); }
    }
    /** TaskWorkers のタスク本体クラス(3)。
     * @see TaskWorkers#Task0
     */
    private class Task2<T,U>
    extends WorkerTask
    implements _TaskSpi
    {
	TaskSpi2<T,U> spi;
	T arg1;
	U arg2;
	Task2(TaskSpi2<T,U> s, T a1, U a2)
	{spi = s; arg1 = a1; arg2 = a2;}
	@Override
	void _executeTask() throws Exception
	{ spi._executeTask2(arg1, arg2); }
    }
    /** TaskWorkers のタスク本体クラス(4)。
     * @see TaskWorkers#Task0
     */
    private class Task3<T,U,V>
    extends WorkerTask
    implements _TaskSpi
    {
	TaskSpi3<T,U,V> spi;
	T arg1;
	U arg2;
	V arg3;
	Task3(TaskSpi3<T,U,V> s, T a1, U a2, V a3)
	{spi = s; arg1 = a1; arg2 = a2; arg3 = a3;}
	@Override
	void _executeTask() throws Exception
	{ spi._executeTask3(arg1, arg2, arg3); }
    }
    /** TaskWorkers のタスク本体クラス(5)。
     * @see TaskWorkers#Task0
     */
    private class Task4<T,U,V,W>
    extends WorkerTask
    implements _TaskSpi
    {
	TaskSpi4<T,U,V,W> spi;
	T arg1;
	U arg2;
	V arg3;
	W arg4;
	Task4(TaskSpi4<T,U,V,W> s, T a1, U a2, V a3, W a4)
	{spi = s; arg1 = a1; arg2 = a2; arg3 = a3; arg4 = a4;}
	@Override
	void _executeTask() throws Exception
	{ spi._executeTask4(arg1, arg2, arg3, arg4); }
    }
    /** TaskWorkers のタスク本体クラス(6)。
     * @see TaskWorkers#Task0
     */
    private class Task5<T,U,V,W,X>
    extends WorkerTask
    implements _TaskSpi
    {
	TaskSpi5<T,U,V,W,X> spi;
	T arg1;
	U arg2;
	V arg3;
	W arg4;
	X arg5;
	Task5(TaskSpi5<T,U,V,W,X> s, T a1, U a2, V a3, W a4, X a5)
	{spi = s; arg1 = a1; arg2 = a2; arg3 = a3; arg4 = a4; arg5 = a5;}
	@Override
	void _executeTask() throws Exception
	{ spi._executeTask5(arg1, arg2, arg3, arg4, arg5); }
    }
    /** TaskWorkers のタスク本体クラス(7)。
     * @see TaskWorkers#Task0
     */
    private class Task6<T,U,V,W,X,Y>
    extends WorkerTask
    implements _TaskSpi
    {
	TaskSpi6<T,U,V,W,X,Y> spi;
	T arg1;
	U arg2;
	V arg3;
	W arg4;
	X arg5;
	Y arg6;
	Task6(TaskSpi6<T,U,V,W,X,Y> s, T a1, U a2, V a3, W a4, X a5, Y a6)
	{spi = s; arg1 = a1; arg2 = a2; arg3 = a3; arg4 = a4; arg5 = a5; arg6 = a6;}
	@Override
	void _executeTask() throws Exception
	{ spi._executeTask6(arg1, arg2, arg3, arg4, arg5, arg6); }
    }

    // === タスクを管理するキューとワーカー
    private Set<WorkerTask> ordered_tasks = // 実行中を含めた全オーダーキュー
	Collections.synchronizedSet(new HashSet<WorkerTask>());
    /**
     * Unbounded, so offer fails only at the LinkedBlockingQueue capacity. A task leaves this queue
     * when taken, but stays in ordered_tasks (declared above) until its run ends, so ordered_tasks
     * alone means not yet finished.
     */
    private LinkedBlockingQueue<WorkerTask> task_queue = // ワーカー待ちキュー
	new LinkedBlockingQueue<WorkerTask>();
    /**
     * Threads blocked in waitForWorkers or waitForTask; execute_a_task interrupts them so their
     * 100 ms sleeps end early and they re-check.
     */
    private Set<Thread> task_queue_listeners = 	// タスク監視スレッド
	Collections.synchronizedSet(new HashSet<Thread>());

    /* Threadクラスを継承し、キューにタスクがある限り実行する */
    private class Executor extends Thread
    {
	@Override
	public void run()
	{
	    try {
		// A non-keep-alive worker keeps going only while work is queued. A keep-alive worker loops
		// until keep-alive is switched off somewhere in its parent chain.
		while (workerIsKeepAlive() || !task_queue.isEmpty()) {
		    WorkerTask task = null;
		    // Read once into a local, so the check and the help call below use the same instance
		    // even if setCollateralWorkers runs at the same time.
		    TaskWorkers cow = collateralWorkers;
		    // 維持中で兄弟に残件が無ければ少し待って受け取り、
		    // それ以外は待たずに取り出す
		    if (workerIsKeepAlive() && (cow == null || !cow.collateralHasTasks(CoW_RECURSEs))) {
			try {
			    // The timed wait lets the loop re-check keep-alive at least every 100 ms, which is
			    // how waitForWorkers makes idle workers exit.
			    task = task_queue.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {}
		    } else {
			// Does not wait when keep-alive is off or a collateral instance still has tasks, so
			// the worker goes straight on to helping.
			task = task_queue.poll();
		    }
		    // Null means the timed wait ran out, or the queue was empty on a poll that does not
		    // wait.
		    if (task == null) {
			if (workerIsKeepAlive()) {
			    // 自分に仕事が無いのなら、兄弟の仕事を手伝う
			    if (cow != null && cow.executeTaskByHelper(CoW_RECURSEs))
				stat_coworkers_executed.incrementAndGet();
			    // Loops back whether or not help was given; only a non-keep-alive worker with
			    // nothing queued leaves the loop.
			    continue;
			} else
			    break;
		    }
		    execute_a_task(task);
		}
	    } finally {
		// ワーカー枠を返却し、ワーカー登録を外す
		release();
		// Runs after the permits are returned and even if the loop ends by an error, so
		// waitForWorkers, which waits for active_workers to empty, cannot wait forever for a
		// thread that has died.
		removeWorker(this);
	    }
	}
    }
    // タスク実行
    private void execute_a_task(WorkerTask task)
    {
	// 自分自身が waitXXX スレッド(task_queue_listeners)の一員だったら
	// interrupt する対象から一時的に外す（自分で自分にinterruptはかけず）
	Thread self = Thread.currentThread();
	// remove reports whether this thread is a waiter that is now running a task itself, so it is
	// kept out of the wake-up pass below.
	boolean isListener = task_queue_listeners.remove(self);
	// 待機中のスレッドを interrupt で起こし、自分の割り込み状態は消去する
	synchronized (task_queue_listeners) {
	    // Iterating a Collections.synchronizedSet requires holding its lock, or a waiter added or
	    // removed at the same time could break the loop.
	    for (Thread th : task_queue_listeners)
		th.interrupt();
	}
	// Clears any interrupt sent to this thread by other task starts while it was waiting, so the
	// task body does not see an interrupt left over from before.
	Thread.interrupted();
	// 実際の作業を実行
	try {
	    // Exceptions are printed and swallowed, so one failing task does not stop the worker or
	    // the waiters.
	    task._executeTask();
	} catch (Exception ex) {
	    ex.printStackTrace(System.err);
	} finally {
	    // Done in finally so that a failed task also counts as finished for waitForTask and
	    // waitForWorkers.
	    ordered_tasks.remove(task);
	}
	// 仕事が終わったら waitXXX スレッドリストに復帰させる
	if (isListener)
	    task_queue_listeners.add(self);
    }
    // cow(collateral) オブジェクトへの仕掛かりを問い合わせる再帰メソッド
    // 深さをカバーし、深さがあれば自分の兄弟の兄弟を探す(recurse を減らす)
    private boolean collateralHasTasks(int recurse)
    {
	// 自分に仕事がまだ残っているかをまずチェックする...
	if (!ordered_tasks.isEmpty()) {
	    // Counts running tasks as well as queued ones, so an instance that is still executing its
	    // last task reports work.
	    return true;
	}
	// 自分に仕事はなく、探す深さを使い切ったので潜らない
	if (recurse <= 0)
	    return false;
	// 自分に仕事が無かったので兄弟の深さを探す
	TaskWorkers cow = collateralWorkers;
	if (cow == null) return false;
	// Each hop lowers the depth by one, so a cyclic chain still ends.
	return cow.collateralHasTasks(recurse - 1);
    }
    // 手助けに来たスレッドにタスクを実行させる再帰メソッド
    // 自分に仕事が無ければ、深さの範囲で兄弟の仕事を再帰的に探す
    public boolean executeTaskByHelper(int recurse)
    {
	// Takes from this queue first; only if it is empty does it pass the request along the
	// collateral chain, up to recurse more hops.
	WorkerTask task = task_queue.poll();
	if (task == null) {
	    if (recurse <= 0) return false;  // 見に回るには深すぎる
	    // 自分に仕事はないが雑用を手伝うための兄弟を探して...
	    TaskWorkers cow = collateralWorkers;
	    if (cow == null) return false;
	    return cow.executeTaskByHelper(recurse - 1);
	}
	execute_a_task(task);
	// Counted on the instance whose task ran; the helping worker counts stat_coworkers_executed on
	// its own instance.
	stat_helper_helped.incrementAndGet();
	return true;
    }
    // タスクを自前で起こす
    private boolean executeTaskBySelf()
    {
	// Used by waiting threads and by waitQueueReduction to run one queued task on the calling
	// thread.
	WorkerTask task = task_queue.poll();
	if (task == null)
	    return false;
	execute_a_task(task);
	return true;
    }

    // === どのスレッドがワーカーになっているかの問い合わせ
    private Set<Thread> active_workers =
	Collections.synchronizedSet(new HashSet<Thread>());
    /**
     * Registers the thread with every ancestor too, so a parent's numberOfWorkers and waits
     * include its children's workers.
     */
    private void addWorker(Thread th)
    {
	active_workers.add(th);
	if (parent != null) parent.addWorker(th);
    }
    /**
     * Unregisters in the reverse order of addWorker.
     */
    private void removeWorker(Thread th)
    {
	if (parent != null) parent.removeWorker(th);
	active_workers.remove(th);
    }
    /**
     * Checks upward, and a parent's set holds every descendant's workers, so a thread of the
     * parent or of any sibling pool also counts as a worker here.
     */
    private boolean isWorking(Thread th)
    {
	if (active_workers.contains(th)) return true;
	if (parent != null) return parent.isWorking(th);
	else return false;
    }
    /** 次のタスクにまだ空きがあることを調べます。 */
    public boolean hasFreeTaskSpace()
    {
	// Queued plus running against the limit; with maxWorkers 8, 3 queued and 4 running give 7 < 8,
	// so true. active_workers also holds descendants' workers.
	return task_queue.size() + active_workers.size() < maxWorkers;
    }
    /** 動いているワーカーに空きがあることを調べます。 */
    public boolean hasFreeWorker()
    {
	return active_workers.size() < maxWorkers;
    }
    /** 現在のスレッドがワーカーの一部であるかテストします。 */
    public boolean currentThreadIsWorker()
    {return isWorking(Thread.currentThread());}
    /** 現在動いているワーカーの数を調べます。 */
    public int numberOfWorkers()
    {return active_workers.size();}

    // === statistics 情報
    private AtomicInteger stat_workers_executed = new AtomicInteger(0);
    private AtomicInteger stat_threads_executed = new AtomicInteger(0);
    /**
     * Sampled only when a submission could not start a new worker.
     */
    private AtomicInteger stat_max_queue_length = new AtomicInteger(0);
    private AtomicInteger stat_coworkers_executed = new AtomicInteger(0);
    private AtomicInteger stat_helper_helped = new AtomicInteger(0);


    // === タスクを実行するワーカースレッドの起動
    private boolean createExecutor(boolean force)
    {
	// Checked before any permit is taken, so an empty queue costs no semaphore work.
	if (task_queue.isEmpty()) return false;
	// force blocks until permits are free; every call in this class passes false.
	if (force) acquire();
	else if (!tryAcquire()) return false;
	// Checked again because another worker may have taken the task while the permits were being
	// acquired; the permits are then returned to keep the counts balanced.
	if (task_queue.isEmpty()) { release(); return false; }
	Executor executor = new Executor();
	if (workerAsDaemon)
	    executor.setDaemon(true);
	if (workerPriority != Thread.NORM_PRIORITY)
	    executor.setPriority(workerPriority);
	// startする前に登録しておく(startメソッド内で即時にisWorking()が成立.)
	addWorker(executor);
	// Registered before start, so isWorking is already true for the new thread when it runs its
	// first task.
	executor.start();
	stat_threads_executed.incrementAndGet();
	return true;
    }
    // ワーカーが飽和した時に、タスク投下側に代行させるのに使う
    private void waitQueueReduction(int qsize, boolean onlyOne)
    {
	// Nothing to do when the queue is unlimited or already within bounds.
	if (qsize <= 0 || task_queue.size() <= qsize)
	    return;
	// Calls createExecutor in the loop condition. For example, with qsize 64, a queue of 65 and no
	// free permit, the caller runs one task itself.
	while (task_queue.size() > qsize && !createExecutor(false) && task_queue.size() > qsize) {
	    executeTaskBySelf();
	    if (onlyOne || task_queue.size() <= qsize)
		break;
	    // Reached only when onlyOne is false; every call in this class passes true.
	    try { Thread.sleep(10); } catch (InterruptedException ex2) {}
	}
    }
    // タスクをキューに入れ、ワーカを起動する
    private WorkerTask startWorker(WorkerTask task, int qsize)
    {
	// Added to ordered_tasks before the queue, so a fast worker cannot finish and remove the task
	// before it is added, which would leave an entry that waitForTask waits on forever.
	ordered_tasks.add(task);
	if (!task_queue.offer(task)) {
	    System.err.println("WARNING: TaskWorkers.startWorker : offer is failed.");
	    // The handle is still returned and counted, but waitForTask on it returns at once because
	    // it is not in ordered_tasks.
	    ordered_tasks.remove(task);
	}
	stat_workers_executed.incrementAndGet();
	// A new worker was started, so no measuring or throttling is needed.
	if (createExecutor(false)) {
	} else {
	    int qlen = task_queue.size();
	    stat_max_queue_length.getAndAccumulate(qlen, Math::max);
	    if (qsize > 0 && qlen > qsize) {
		// The submitter pays for the overflow by running at most one queued task before returning.
		waitQueueReduction(qsize, true);
	    }
	}
	// The handle for waitForTask and moveTaskToAhead.
	return task;
    }
    /**
     * ワーカスレッドを起動して、タスクを実行開始します。
     * キューイングの上限を指定できます。
     * キューが上限を超えている時にワーカを起動できなければ、
     * このメソッドを呼び出したスレッドがキューのタスクを実行してから帰ります。
     * @param spi タスク指定
     * @param qsize キューイングの上限。0 は上限なし。
     * @return タスク識別子。
     */
    public WorkerTask startWorker(TaskSpi0 spi, int qsize)
    {return startWorker(new Task0(spi), qsize);}
    /** キューイングの上限値をデフォルト値を用いて、ワーカスレッドを起動します。
     * @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int)
     */
    public WorkerTask startWorker(TaskSpi0 spi)
    {return startWorker(spi, taskQueueSize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int) */
    public <T> WorkerTask startWorker(TaskSpi1<T> spi, T arg1, int qsize)
    {return startWorker(new Task1(spi, arg1), qsize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0) */
    public <T> WorkerTask startWorker(TaskSpi1<T> spi, T arg1)
    {return startWorker(spi, arg1, taskQueueSize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int) */
    public <T,U> WorkerTask startWorker(TaskSpi2<T,U> spi, T arg1, U arg2, int qsize)
    {return startWorker(new Task2(spi, arg1, arg2), qsize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0) */
    public <T,U> WorkerTask startWorker(TaskSpi2<T,U> spi, T arg1, U arg2)
    {return startWorker(spi, arg1, arg2, taskQueueSize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int) */
    public <T,U,V> WorkerTask startWorker(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3, int qsize)
    {return startWorker(new Task3(spi, arg1, arg2, arg3), qsize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0) */
    public <T,U,V> WorkerTask startWorker(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3)
    {return startWorker(spi, arg1, arg2, arg3, taskQueueSize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int) */
    public <T,U,V,W> WorkerTask startWorker(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4, int qsize)
    {return startWorker(new Task4(spi, arg1, arg2, arg3, arg4), qsize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0) */
    public <T,U,V,W> WorkerTask startWorker(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4)
    {return startWorker(spi, arg1, arg2, arg3, arg4, taskQueueSize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int) */
    public <T,U,V,W,X> WorkerTask startWorker(TaskSpi5<T,U,V,W,X> spi, T arg1, U arg2, V arg3, W arg4, X arg5, int qsize)
    {return startWorker(new Task5(spi, arg1, arg2, arg3, arg4, arg5), qsize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0) */
    public <T,U,V,W,X> WorkerTask startWorker(TaskSpi5<T,U,V,W,X> spi, T arg1, U arg2, V arg3, W arg4, X arg5)
    {return startWorker(spi, arg1, arg2, arg3, arg4, arg5, taskQueueSize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int) */
    public <T,U,V,W,X,Y> WorkerTask startWorker(TaskSpi6<T,U,V,W,X,Y> spi, T arg1, U arg2, V arg3, W arg4, X arg5, Y arg6, int qsize)
    {return startWorker(new Task6(spi, arg1, arg2, arg3, arg4, arg5, arg6), qsize);}
    /** @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0) */
    public <T,U,V,W,X,Y> WorkerTask startWorker(TaskSpi6<T,U,V,W,X,Y> spi, T arg1, U arg2, V arg3, W arg4, X arg5, Y arg6)
    {return startWorker(spi, arg1, arg2, arg3, arg4, arg5, arg6, taskQueueSize);}


    /*
     * 自身がワーカの場合、最後の方のタスクとして実行を依頼する。
     * 自身がワーカでない場合、startWorker を呼び出す。
     */
    private WorkerTask offerTask(WorkerTask task, int qsize)
    {
	Thread self = Thread.currentThread();
	// Only a thread that is not a worker, or an unlimited qsize, goes through startWorker and may
	// start a new thread.
	if (qsize <= 0 || !isWorking(self))
	    return startWorker(task, qsize);
	else {
	    // A worker thread only enqueues here and never starts an Executor; the queued task is
	    // taken by existing workers or by this worker if it runs over the limit below.
	    ordered_tasks.add(task);
	    if (!task_queue.offer(task)) {
		System.err.println("WARNING: TaskWorkers.offerTask : offer is failed.");
		ordered_tasks.remove(task);
	    }
	    stat_workers_executed.incrementAndGet();
	    int qlen = task_queue.size();
	    stat_max_queue_length.getAndAccumulate(qlen, Math::max);
	    if (qsize > 0 && qlen > qsize) {
		// If the queue is over the limit, this worker runs one queued task before returning.
		waitQueueReduction(qsize, true);
	    }
	}
	return task;
    }
    /**
     * 自分がワーカスレッドの一部の場合、最後のキューにタスクを入れます。
     * 自分がワーカスレッドでない場合、新しいワーカスレッドとして走らせます。
     * @param spi タスク指定
     * @param qsize キューイングの上限。0 は上限なし。
     * @return タスク識別子。
     * @see TaskWorkers#startWorker(TaskWorkers.TaskSpi0,int)
     */
    public WorkerTask offerTask(TaskSpi0 spi, int qsize)
    {return offerTask(new Task0(spi), qsize);}
    /** キューイングの上限値をデフォルト値を用いてタスクを実行します。
     * @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0,int)
     */
    public WorkerTask offerTask(TaskSpi0 spi)
    {return offerTask(spi, taskQueueSize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0,int) */
    public <T> WorkerTask offerTask(TaskSpi1<T> spi, T arg1, int qsize)
    {return offerTask(new Task1(spi, arg1), qsize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0) */
    public <T> WorkerTask offerTask(TaskSpi1<T> spi, T arg1)
    {return offerTask(spi, arg1, taskQueueSize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0,int) */
    public <T,U> WorkerTask offerTask(TaskSpi2<T,U> spi, T arg1, U arg2, int qsize)
    {return offerTask(new Task2(spi, arg1, arg2), qsize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0) */
    public <T,U> WorkerTask offerTask(TaskSpi2<T,U> spi, T arg1, U arg2)
    {return offerTask(spi, arg1, arg2, taskQueueSize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0,int) */
    public <T,U,V> WorkerTask offerTask(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3, int qsize)
    {return offerTask(new Task3(spi, arg1, arg2, arg3), qsize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0) */
    public <T,U,V> WorkerTask offerTask(TaskSpi3<T,U,V> spi, T arg1, U arg2, V arg3)
    {return offerTask(spi, arg1, arg2, arg3, taskQueueSize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0,int) */
    public <T,U,V,W> WorkerTask offerTask(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4, int qsize)
    {return offerTask(new Task4(spi, arg1, arg2, arg3, arg4), qsize);}
    /** @see TaskWorkers#offerTask(TaskWorkers.TaskSpi0) */
    public <T,U,V,W> WorkerTask offerTask(TaskSpi4<T,U,V,W> spi, T arg1, U arg2, V arg3, W arg4)
    {return offerTask(spi, arg1, arg2, arg3, arg4, taskQueueSize);}


    /** タスクがワーカスレッドに割り当てられる前に実行を優先させます。
     * @param task タスク識別子。
     */
    public void moveTaskToAhead(WorkerTask task)
    {
	// Does nothing if a worker has already taken the task, or if it was never queued.
	if (task != null && task_queue.remove(task)) {
	    // While the queue is drained it is briefly empty; keep-alive stops a non-keep-alive worker
	    // from seeing that and exiting.
	    boolean ka = setWorkerKeepAlive(true);
	    ArrayList<WorkerTask> tasks = new ArrayList<>();
	    task_queue.drainTo(tasks);
	    task_queue.offer(task);
	    // Puts the task in front and keeps the others in order; for example, moving C in [A, B, C]
	    // gives [C, A, B].
	    task_queue.addAll(tasks);
	    setWorkerKeepAlive(ka);
	    // The result is ignored; if no permit is free, the task simply waits at the head.
	    createExecutor(false);
	}

    }

    // === 完了を待つスレッド処理群

    /**
     * 全てのワーカのタスクが完了するのを待機します。
     * 待機中は、呼び出したスレッドもキューに溜まっているタスクを実行します。
     * <P>
     * 待機中は keepAlive が off に設定され、ワーカは仕事が無くなった時点で
     * 終了します。完了後に keepAlive は元の値に戻されます。
     */
    public void waitForWorkers()
    {
	// With keep-alive off, workers exit once the queue is empty, so active_workers can drain and
	// the loop can end.
	boolean ka = setWorkerKeepAlive(false);
	Thread self = Thread.currentThread();
	// add returns false when this thread is already registered by an enclosing wait, and that
	// outer wait then keeps the registration at the end.
	boolean isListener = !task_queue_listeners.add(self);
	while (!ordered_tasks.isEmpty() || !active_workers.isEmpty()) {
	    if (!task_queue.isEmpty()) {
		// With more than one task queued, a new worker is tried first; with one left, the caller
		// runs it instead of starting a thread.
		if (task_queue.size() > 1 && createExecutor(false)) {
		    try { Thread.sleep(100); } catch (InterruptedException ex2) {}
		    continue;
		} else if (executeTaskBySelf()) {
		    continue;
		}
	    }
	    // Cut short by the interrupt from execute_a_task whenever some task starts.
	    try { Thread.sleep(100); } catch (InterruptedException ex2) {}
	}
	setWorkerKeepAlive(ka);
	if (!isListener) task_queue_listeners.remove(self);
	// Clears any wake-up interrupt left over so it does not reach the caller.
	Thread.interrupted();
    }
    /**
     * 指定されたタスクの完了を待機します。
     * assist が true の場合、待機中は呼び出したスレッドも
     * キューに溜まっているタスクを実行します。
     *
     * @param task タスク識別子。
     * @param assist true ならキューのタスクを自ら実行して手伝います
     */
    public void waitForTask(WorkerTask task, boolean assist)
    {
	// A null handle returns at once, as waitForTasks relies on for null entries.
	if (task == null) return;
	Thread self = Thread.currentThread();
	boolean isListener = !task_queue_listeners.add(self);
	// Waits until the task has run, not just until it leaves the queue.
	while (ordered_tasks.contains(task)) {
	    if (!task_queue.isEmpty()) {
		// Without assist, a worker is started even for a single queued task, because the caller
		// must not run it.
		if ((task_queue.size() > 1 || !assist) && createExecutor(false)) {
		    // ワーカを起動できたのでしばらく待つ
		    try { Thread.sleep(100); } catch (InterruptedException ex2) {}
		    continue;
		} else if (assist && executeTaskBySelf()) {
		    continue;
		}
	    }
	    try { Thread.sleep(100); } catch (InterruptedException ex2) {}
	}
	// Only the wait that registered the thread removes it.
	if (!isListener) task_queue_listeners.remove(self);
	Thread.interrupted();
    }
    /**
     * リストで指定されたタスクの完了を待機します。
     * assist が true の場合、待機中は呼び出したスレッドも
     * キューに溜まっているタスクを実行します。
     *
     * @param tasks タスク識別子リスト。
     * @param assist true ならキューのタスクを自ら実行して手伝います
     */
    public void waitForTasks(Collection<WorkerTask> tasks, boolean assist)
    {
	// Waits in list order; tasks that have already finished return at once, so the total time is
	// set by the slowest one.
	if (tasks == null || tasks.isEmpty()) return;
	for (WorkerTask task : tasks)
	    waitForTask(task, assist);
    }
    /** タスクを持っているかどうかを返します。 */
    public boolean hasTasks()
    { return !ordered_tasks.isEmpty(); }

    // === 監視や情報収集を行う群
    /** タスクワーカに関する統計情報をリセットします。 */
    public void resetWorkersStatistics()
    {
	// Each counter is reset on its own, so a report made at the same time may mix old and new
	// values.
	stat_workers_executed.set(0);
	stat_threads_executed.set(0);
	stat_max_queue_length.set(0);
	stat_coworkers_executed.set(0);
	stat_helper_helped.set(0);
    }
    /**
     * Produces a single line such as "[printWorkersStatistics(): tasks: 10, threads: 3, maxQLen:
     * 5, helps: 0, helped: 0]".
     */
    private CharSequence createStatistics()
    {
	StringWriter sw = new StringWriter();
	// Closing the PrintWriter flushes it into sw; the text is still available from the
	// StringWriter afterwards.
	try (PrintWriter pw = new PrintWriter(sw))
	{
	    pw.print("[printWorkersStatistics(): ");
	    pw.print("tasks: " + stat_workers_executed.get());
	    pw.print(", threads: " + stat_threads_executed.get());
	    pw.print(", maxQLen: " + stat_max_queue_length.get());
	    pw.print(", helps: " + stat_coworkers_executed.get());
	    pw.print(", helped: " + stat_helper_helped.get());
	    pw.print("]");
	}
	return sw.toString();
    }
    /** タスクワーカに関する統計情報を指定ストリームに出力します。 */
    public void printWorkersStatistics(PrintStream out)
    {
	out.println(createStatistics());
    }
    /** タスクワーカに関する統計情報を指定ストリームに出力します。 */
    public void printWorkersStatistics(PrintWriter out)
    {
	out.println(createStatistics());
    }
}
