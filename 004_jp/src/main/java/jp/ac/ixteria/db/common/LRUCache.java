package jp.ac.ixteria.db.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 容量を超えると最も以前に使われたものから捨てる Map．容量 0 以下は無制限．
 */
public
class LRUCache<K,V> extends LinkedHashMap<K,V> {
	private static final long serialVersionUID = 1L;

	private int capacity;

	/**
	 * @param capacity 容量
	 */
	public LRUCache(int capacity) {
		// Access order (true) makes get() and put() move an entry to the end, so the eldest entry
		// is the least recently used one.
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	/**
	 * 容量を設定する
	 * @param capacity 容量
	 */
	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
		return capacity > 0 && size() > capacity;
	}
}
