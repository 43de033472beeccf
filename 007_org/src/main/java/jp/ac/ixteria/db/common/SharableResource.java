/*
 * Guards a resource with a fair reentrant lock so one thread at a time uses it, and records when
 * it was last released so idle resources can be found. Cluster pools such resources with a fair
 * semaphore that holds one permit per resource not handed out. reserveResource takes a permit,
 * then locks and if needed opens a free resource; releaseResource unlocks it and returns the
 * permit. The cluster's own daemon thread closes resources left idle too long. Each
 * reserveResource must be paired with a releaseResource on the same thread, because only the
 * owning thread can unlock.
 */
package jp.ac.ixteria.db.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SharableResource {
    
    /**
     * Fairness hands the lock to waiting threads in arrival order, and reentrancy lets one thread
     * reserve the same resource again.
     */
    private ReentrantLock locker=new ReentrantLock(true);
    private long lastUsed=ChronoUtility.nowAsEpochMillisecond();
    
    public final void reserve() {
        locker.lock();
    }
    
    public final boolean tryReserve() {
        return locker.tryLock();
    }
    
    public final boolean isReserved() {
        return locker.isLocked();
    }

    public final boolean isReservedByMe() {
        return locker.isHeldByCurrentThread();
    }

    /**
     * Must run on the reserving thread. The timestamp starts the idle period that idlingTime
     * measures.
     */
    public final void release() {
        lastUsed=ChronoUtility.nowAsEpochMillisecond();
        locker.unlock();
    }
    
    public final long idlingTime() {
        // A held resource counts as not idle, so the idle check in run skips resources in use.
        if (locker.isLocked()) return 0;
        return ChronoUtility.nowAsEpochMillisecond()-lastUsed;
    }

    public abstract boolean open();
    public abstract void close();
    public abstract boolean isAvailable();

    
    public static class Cluster<R extends SharableResource> extends Thread {

        private Vector<R> resources=new Vector<>();
        private Semaphore reserved=new Semaphore(0,true);
        private boolean terminateFlag=false;
        /**
         * Being static, this idle limit in milliseconds is set by each Cluster constructor and
         * shared by all clusters.
         */
        private static long TimeToPreserveIdlingConnection=600_000;

        protected Cluster(long ttp) {
            TimeToPreserveIdlingConnection=ttp;
            setDaemon(true);
        }

        public void add(R r) {
            resources.add(r);
            reserved.release(1);
        }

        public void addAll(Collection<R> ress) {
            resources.addAll(ress);
            reserved.release(ress.size());
        }

        /**
         * Sets the flag so run stops after its current sleep. It then waits for each open resource
         * to become free before closing it.
         */
        public void terminate() {
            terminateFlag=true;
            for (R r:resources) {
                if (!r.isAvailable()) continue;
                r.reserve();
                try {r.close();}
                finally {r.release();}
            }
        }

        protected R reserveResource() {
            // a resource already held by this thread is re-entered without taking a permit
            for (R r:resources) {
                if (r.isReservedByMe()) {
                    if (r.tryReserve()) {
                        try {
                            if (r.isAvailable()) return r;
                            if (r.open()) return r;
                        } catch (Exception ex) {
                            System.err.println("SharableResouce.Cluster.reserveResouce()"+ex);
                        }
                        r.release();
                    }
                }
            }
            // Each permit stands for one unreserved resource. If no resource can be locked, for
            // instance while the idle check briefly holds one, the permit is returned and the wait
            // repeats. A locked resource that is closed gets reopened, and one that fails to open
            // is unlocked again.
            for (;;) {
                reserved.acquireUninterruptibly();
                for (R r:resources) {
                    if (r.tryReserve()) {
                        try {
                            if (r.isAvailable()) return r;
                            if (r.open()) return r;
                        } catch (Exception ex) {
                            System.err.println("SharableResouce.Cluster.reserveResouce()"+ex);
                        }
                        r.release();
                    }
                }
                reserved.release();
            }
        }

        protected void releaseResource(R r) {
            r.release();
            // A thread that reserved the same resource twice still holds it after the first
            // release. The permit therefore comes back only on the final release, matching the
            // reentrant branch of reserveResource that took none.
            if (!r.isReservedByMe()) reserved.release();
        }
        
        @Override
        public void run() {
            while (!terminateFlag) {
                for (R r:new ArrayList<R>(resources)) {
                    // Every 10 seconds, resources idle at least the limit are locked without
                    // waiting, closed if open, and released, which also restarts their idle time.
                    // Iterating over a copy lets add run during the scan.
                    if (r.idlingTime()>=TimeToPreserveIdlingConnection) {
                        if (r.tryReserve()) {
                            try {
                                if (r.isAvailable()) {
                                    r.close();
                                }
                            } finally {
                                r.release();
                            }
                        }
                    }
                }
                try {Thread.sleep(10_000);} catch (InterruptedException e) {}
            }
        }
    }
}
