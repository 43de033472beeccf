/*
 * Caches database objects by EID, indexes tables by EID and by XML name, and runs as a background
 * thread that fills the cache. A lookup that misses stores an EdbPhantom placeholder and queues
 * it. The thread keeps up to SIMULTANEOUS_REQUEST GET requests in flight, parses each reply,
 * replaces the phantom with the real object and notifies its listeners. When no request comes
 * within a minute, it polls the server age and reloads changed objects that are already cached.
 * Callers and the thread coordinate through this object's monitor with wait and notifyAll.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.ac.ixteria.db.common.LRUCache;
import jp.ac.ixteria.edb.event.EdbDatabaseEvent;
import jp.ac.ixteria.edb.event.EdbTableEvent;

/*package*/ class EdbCache extends Thread {
	private EDB edb;

	/**
	 * Keeps non-tuples out of eviction. When the parent cache would drop its eldest entry and that
	 * entry is not a tuple, the first null or tuple entry in iteration order is removed instead
	 * and the eldest stays. If no such entry exists, nothing is removed and the map grows by one.
	 */
	private class LRUObjectCache extends LRUCache<EdbEID, EdbObject> {
		LRUObjectCache() {
			super(0);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<EdbEID, EdbObject> eldest) {
			boolean toBeRemoved = super.removeEldestEntry(eldest);
			if (toBeRemoved) {
				EdbObject obj = eldest.getValue();
				if (obj != null && !obj.isTuple()) {
					for (Map.Entry<EdbEID, EdbObject> entry : new ArrayList<Map.Entry<EdbEID, EdbObject>>(this.entrySet())) {
						obj = entry.getValue();
						if (obj == null || obj.isTuple()) {
							remove(entry.getKey());
							break;
						}
					}
					return false;
				}
			}
			return toBeRemoved;
		}
	}

	private LRUObjectCache edb_lru_objects = new LRUObjectCache();
	private Map<EdbEID, EdbObject> edb_objects = Collections.synchronizedMap(edb_lru_objects);
	/**
	 * Tables are kept here too, so they stay reachable after removeObject or eviction drops them
	 * from edb_objects; hasObject and getPhantom check both maps.
	 */
	private Map<EdbEID, EdbTable> edb_tables_eid = Collections.synchronizedMap(new HashMap<EdbEID, EdbTable>());
	private Map<String, EdbTable> edb_tables_xn = Collections.synchronizedMap(new HashMap<String, EdbTable>());
	int myAge;

	void setCacheCapacity(int cap) {
		edb_lru_objects.setCapacity(cap);
	}

	boolean terminateFlag = false;

	private static final int SIMULTANEOUS_REQUEST = 64;

	EdbCache(EDB edb) {
		this.edb = edb;
		terminateFlag = false;
	}

	void terminate() {
		terminateFlag = true;
	}

	/**
	 * Overwrites any entry with the same EID, usually a phantom, and returns it; tables are also
	 * indexed by EID and XML name.
	 */
	private EdbObject putObject(EdbObject obj) {
		obj.fixed = true;
		EdbObject old = edb_objects.put(obj.eid(), obj);
		if (obj.isTable()) {
			edb_tables_eid.put(obj.eid(), (EdbTable)obj);
			edb_tables_xn.put(((EdbTable)obj).xmlname, (EdbTable)obj);
		}
		return old;
	}
	
	/**
	 * Removes only from the object cache, so a table stays in both table indexes.
	 */
	void removeObject(EdbEID eid) {
		EdbObject obj = edb_objects.remove(eid);
		if (obj != null) {
			obj.fixed = false;
		}
	}

	private boolean hasObject(EdbEID eid) {
		return (edb_objects.containsKey(eid) || edb_tables_eid.containsKey(eid));
	}

	void purgeObjects() {
		// クリアじゃダメ。テーブル残さなきゃ。
		synchronized(edb_objects) {
			for (EdbEID eid : new ArrayList<EdbEID>(edb_objects.keySet())) {
				EdbObject obj = edb_objects.get(eid);
				if (obj.isTuple()) {
					removeObject(eid);
				}
			}
		}
		// そのあとGCをやる
		System.gc();
		System.err.println("cache_size: "+edb_objects.size());
	}

	/**
	 * While getPhantom still returns a phantom, waits up to 100 ms for a notifyAll from a finished
	 * request and asks again, which also moves the phantom back to the front of the queue.
	 */
	EdbObject getObject(EdbEID eid) {
		EdbObject obj;
		do {
			obj = getPhantom(eid, 0, null);
			if (obj == null) { break; }
			if (!obj.isPhantom()) { break; }
			waitRequestedPhantom();
		} while (obj.isPhantom());			
		return obj;
	}
	EdbTable getObject(String xn) {
		EdbTable obj = edb_tables_xn.get(xn);
		if (obj == null) {
			EdbGate.ResEETX res = edb.edbgate.command_GET(xn);
			if (res != null && res.content != null) {
				obj = (EdbTable)edb.parseXML(res.content);
			}
			if (obj != null) {
				obj.age = edb.edbgate.getAge();
				putObject(obj);
			}
		}
		if (obj != null) {
			// LRUの参照順を更新
			edb_objects.get(obj.eid());
		}
		return obj;
	}

	/**
	 * On a miss, the phantom is stored under eid so later lookups share it; depth sets how many
	 * levels of references the thread fetches once it resolves.
	 */
	EdbObject getPhantom(EdbEID eid, int depth, EdbPhantomListener listener) {
		EdbObject obj = edb_objects.get(eid);
		if (obj == null) {
			obj = edb_tables_eid.get(eid);
		}
		if (obj == null) {
			EdbPhantom phantom = new EdbPhantom(edb, eid.get(), depth);
			if (listener != null) {
				phantom.addListener(listener);
			}
			putObject(phantom);
			addWaitingPhantom(phantom);
			obj = phantom;
		} else if (obj.isPhantom()) {
			if (listener != null) {
				((EdbPhantom)obj).addListener(listener);
			}
			addWaitingPhantom((EdbPhantom)obj);
		}
		return obj;
	}

	/**
	 * waitingPhantoms holds queued lookups, newest first; requestedPhantoms holds those with a GET
	 * in flight.
	 */
	private Vector<EdbPhantom> waitingPhantoms = new Vector<EdbPhantom>();
	private ConcurrentLinkedQueue<EdbPhantom> requestedPhantoms = new ConcurrentLinkedQueue<EdbPhantom>();

	/**
	 * Called only from synchronized methods. Moves phantoms from the front of the waiting list
	 * into the in-flight queue, starting a non-blocking GET where none exists, until 64 are in
	 * flight.
	 */
	private boolean movePhantom() {
		boolean moved = false;
		while (requestedPhantoms.size() < SIMULTANEOUS_REQUEST && !waitingPhantoms.isEmpty()) {
			EdbPhantom p = waitingPhantoms.remove(0);
			if (p == null) { break; }
			if (p.request == null) {
				p.request = edb.edbgate.command_GET_nowait(p.getEID());
			}
			requestedPhantoms.offer(p);
			moved = true;
		}
		return moved;
	}
	/**
	 * A phantom already requested is left alone; otherwise it moves to the front so the latest
	 * lookup is served first, and the thread is woken if anything started.
	 */
	private synchronized void addWaitingPhantom(EdbPhantom phantom) {
		if (phantom.request != null) { return; }
		if (requestedPhantoms.contains(phantom)) { return; }
		waitingPhantoms.remove(phantom);
		waitingPhantoms.add(0, phantom);
		if (movePhantom()) {
			notifyAll();
		}
	}

	private synchronized void removeRequestedPhantom(EdbPhantom phantom) {
		if (requestedPhantoms.remove(phantom)) {
			notifyAll();
		}
		if (movePhantom()) {
			notifyAll();
		}
	}
	private synchronized void waitRequestedPhantom() {
		try {wait(100);
		} catch (InterruptedException ex) { }
	}
	/**
	 * Peeks rather than polls, so the phantom stays in flight, counting toward the limit and
	 * blocking re-queueing, until notifyToPhantomListener removes it. After 60 s with nothing
	 * queued it may return null, which sends run into age polling.
	 */
	private synchronized EdbPhantom getRequestedPhantom() {
		movePhantom();
		try {
			if (requestedPhantoms.isEmpty()) {
				wait(60000);
			}
		} catch (InterruptedException ex) {
			waitingPhantoms.trimToSize();
		}
		return requestedPhantoms.peek();
	}
	public void run() {
		while(!terminateFlag) {
			EdbPhantom phantom = getRequestedPhantom();
			if (phantom != null) {

				EdbObject obj = null;
				EdbGate.ResEETX res;
				if (phantom.request != null) {
					res = edb.edbgate.command_GET_result(phantom.request);
				} else {
					res = edb.edbgate.command_GET(phantom.getEID());
				}
				if (res != null && res.content != null) {
					obj = edb.parseXML(edb.getXMLParser(), res.content);
					if (obj != null && obj.isTuple()) {
						((EdbTuple)obj).setAuthLevel(res.getAuthLevel());
					}
				}
				// A failed fetch still yields an object marked unavailable, so the phantom is
				// replaced and getObject callers stop waiting.
				if (obj == null) {
					obj = new EdbObject(edb, phantom.getEID());
					if (obj != null) {
						obj.base.setAvailable(false);
					}
				}
				notifyToPhantomListener(obj, phantom);
			} else {
				// GC
				System.runFinalization();
				System.gc();

				// タプル取り込み
				int age = edb.edbgate.command_AGE();
				// Example: with myAge 5 and server age 8, ages 6, 7 and 8 are fetched in order;
				// myAge advances even when a fetch returns nothing.
				while(myAge < age) {
					EdbGate.ResEETX res = edb.edbgate.command_GET(0, myAge + 1);
					if (res != null) {
						if (edb.maxEID < res.eid) {
							edb.maxEID = res.eid;
						}
						EdbObject obj = null;
						if (res.content != null) {
							obj = edb.parseXML(edb.getXMLParser(), res.content);
						}
						if (obj != null) {
							// 挿入処理
							EdbObject old = null;
							obj.age = edb.edbgate.getAge();
							// AuthLevelは取得したときの値に上書き
							if (obj.isTuple()) {
								((EdbTuple)obj).setAuthLevel(res.getAuthLevel());
							}
							// Only objects already cached, or tables, are replaced; others are not
							// added, though listeners are still notified.
							if (hasObject(res.eid())) {
								old = putObject(obj);
							}
							notifyToListener(obj);
							if (old != null && old.isPhantom()) {
								((EdbPhantom)old).notifyListener();
							}
						}
					}
					edb.trace("Current age = "+(myAge + 1)+", Size="+edb_objects.size());
					myAge++;
				}
			}
		}
	}

	private void notifyToListener(EdbObject obj) {
		if (obj.isTuple() && obj.getEOID() > myAge) {
			EdbTable ti = ((EdbTuple)obj).getTable();
			EdbTableEvent te = new EdbTableEvent(ti, EdbDatabaseEvent.Type.TUPLE_CHANGED, myAge);
			ti.notifyTableListener(te);
			edb.notifyDatabaseListener(te);
		}
	}
	/**
	 * Stores obj before notifying so listeners find the real object in the cache. With depth 3,
	 * the tuple's references are requested at depth 2 and theirs at depth 1, where the chain
	 * stops. Removing the phantom frees an in-flight slot and wakes waiting getObject calls.
	 */
	private void notifyToPhantomListener(EdbObject obj, EdbPhantom phantom) {
		if (obj != null) {
			obj.age = edb.edbgate.getAge();
			putObject(obj);
			notifyToListener(obj);
		}
		int depth = phantom.getDepth();
		if (depth > 1 && obj != null && obj.isTuple()) {
			((EdbTuple)obj).getReferenceAsPhantom(depth - 1, phantom);
		}
		removeRequestedPhantom(phantom);
		phantom.notifyListener();
	}
}
