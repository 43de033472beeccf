/*
 * Provides a lockable resource base and a pool that hands resources to threads and closes those
 * left idle. Each resource is guarded by a fair reentrant lock. The Cluster's semaphore holds one
 * permit per resource not held by any thread, so reserveResource blocks until one is free, and
 * releaseResource returns the permit when the caller's last hold is dropped. Subclasses supply
 * open, close and isAvailable. As a daemon thread, the Cluster periodically closes resources idle
 * past a time limit.
 */
package jp.ac.ixteria.db.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SharableResource{
    /**
     * Fair, so waiting threads get the lock in arrival order; reentrant, so one thread may reserve
     * the same resource several times and must release it as often.
     */
    private ReentrantLock locker=new ReentrantLock(true);
    private long lastUsed=ChronoUtility.nowAsEpochMillisecond();

    public final void reserve(){
        locker.lock();
    }

    public final boolean tryReserve(){
        return locker.tryLock();
    }

    public final boolean isReserved(){
        return locker.isLocked();
    }

    public final boolean isReservedByMe(){
        return locker.isHeldByCurrentThread();
    }
    
    public final void release(){
        // The idle clock restarts at every release, even one that leaves a nested hold in place.
        lastUsed=ChronoUtility.nowAsEpochMillisecond();
        locker.unlock();
    }

    public final long idlingTime(){
        // A locked resource always reports zero idle time, so the sweep never closes one in use.
        if (locker.isLocked()) return 0;
        return ChronoUtility.nowAsEpochMillisecond()-lastUsed;
    }
    
    /**
     * Only sets a flag: reserveResource closes the resource on its next reservation, before
     * checking isAvailable and reopening it.
     */
    boolean renewRequested=false;
    public void renew(){
        renewRequested=true;
    }

    public abstract boolean open();
    public abstract void close();
    public abstract boolean isAvailable();
    
    
    public static class Cluster<R extends SharableResource> extends Thread{
        private Vector<R> sharable_resources=new Vector<>();
        private Semaphore sem_reserved=new Semaphore(0,true);
        private boolean terminateFlag=false;
        /**
         * Static, so the ttp passed to the most recently constructed Cluster applies to every
         * Cluster; in milliseconds, ten minutes by default.
         */
        private static long TimeToPreserveIdlingConnection=10*60*1000;

        protected Cluster(long ttp){
            TimeToPreserveIdlingConnection=ttp;
            setDaemon(true);
        }

        public void add(R r){
            sharable_resources.add(r);
            // One permit per added resource keeps the permit count equal to the number of
            // resources nobody holds.
            sem_reserved.release(1);
        }

        public void addAll(Collection<R> ress){
            sharable_resources.addAll(ress);
            sem_reserved.release(ress.size());
        }

        /**
         * Sets the flag the sweep loop checks, then closes each open resource, blocking on reserve
         * until its current holder releases it; permits are not touched.
         */
        public void terminate(){
            terminateFlag=true;

            for (R r:sharable_resources){
                if(!r.isAvailable()) continue;
                r.reserve();
                try{
                    r.close();
                    r.renewRequested=false;
                } finally {
                    r.release();
                }
            }
        }
        
        protected R reserveResource(){
            // first reuse a resource this thread already holds (the lock is reentrant)
            for (R r:sharable_resources){
                // tryReserve on a lock this thread already holds only raises the hold count, so no
                // permit is taken here, and releaseResource will not return one.
                if(!r.isReservedByMe()) continue;
                if(r.tryReserve()==false) continue;
                try{
                    if(r.renewRequested){
                        r.close();
                        r.renewRequested=false;
                    }
                    if((r.isAvailable())||(r.open())) return r;
                }   catch (Exception ex){
                    System.err.println("SharableResouce.Cluster.reserveResouce()"+ex);
                }
                r.release();
            }
            // Takes one permit, then claims the first resource that locks and is, or can be made,
            // available; that permit stays consumed until releaseResource. If none succeeds, the
            // permit is put back and the search repeats at once.
            for(;;){
                sem_reserved.acquireUninterruptibly();
                synchronized (sharable_resources) {
                    for (R r:sharable_resources){
                        if(r.tryReserve()==false) continue;
                        try{
                            if(r.renewRequested){
                                r.close();
                                r.renewRequested=false;
                            }
                            // An exception from close or open is logged, and the resource is
                            // released so the next one is tried.
                            if((r.isAvailable())||(r.open())) return r;
                        }   catch (Exception ex){
                            System.err.println("SharableResouce.Cluster.reserveResouce()"+ex);
                        }
                        r.release();
                    }
                }
                sem_reserved.release();
            }
        }

        protected void releaseResource(R r){
            r.release();
            // The permit comes back only once this thread no longer holds the lock, that is, after
            // the outermost of nested reservations is released.
            if(r.isReservedByMe()==false) sem_reserved.release();
        }

        public void run(){
            while(terminateFlag==false){
                // The sweep borrows a permit while it scans a snapshot of the list. Resources it
                // cannot lock are skipped until the next pass, ten seconds later.
                sem_reserved.acquireUninterruptibly();
                synchronized (sharable_resources) {
                    for (R r:new ArrayList<R>(sharable_resources)){
                        if(r.idlingTime()<TimeToPreserveIdlingConnection) continue;
                        if(r.tryReserve()==false) continue;
                        try{
                            if(r.isAvailable()){
                                r.close();
                                r.renewRequested=false;
                            }
                        }   finally {
                            r.release();
                        }
                    }
                }
                sem_reserved.release();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {}
            }
        }
    }
}
