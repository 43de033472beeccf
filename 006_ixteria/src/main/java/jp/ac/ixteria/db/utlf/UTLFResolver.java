/*
 * Base class for a chain of UTLF resolvers with an optional LRU cache. Each resolve overload asks
 * the subclass whether it owns the id. If it does, the call is answered from the cache or from the
 * matching retrieveUTLF overload; if not, the call is delegated to the default resolver, and null
 * is returned when there is none. Cache entries are keyed by id, option and depth. Null results
 * are cached as well, so a repeated miss is answered without retrieving again.
 */
package jp.ac.ixteria.db.utlf;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.LRUCache;

/**
 * UTLF引き出しプロトコルごとに実装される
 * UTLFの解決機構
 * キャッシュ機能に対応
 */
public abstract
class UTLFResolver {

  /**
   * 引き出し元UTLFリゾルバを指定して構築
   */
  public UTLFResolver(UTLFResolver resolver)
  { defaultResolver = resolver; }

  /**
   * Next resolver in the chain; ids this one does not own are passed to it, and a null value ends
   * the chain with a null result.
   */
  private UTLFResolver defaultResolver;

  /**
   * キャッシュ容量
   */
  protected int cacheCapacity = -1;

  /**
   * キャッシュ用Map
   */
  protected Map<ResArgs,UTLF> rep_cache;
  /**
   * The same LRUCache object that rep_cache wraps, kept so its capacity can still be changed
   * through the synchronized wrapper.
   */
  private LRUCache<ResArgs,UTLF> lru_cache;

  /**
   * キャッシュの容量を設定する
   * cap が負の場合はキャッシュを無効にする
   */
  public final synchronized void setCacheCapacity(int cap) {
    cacheCapacity = cap;
    // A negative capacity discards both maps and every cached entry.
    if (cacheCapacity < 0) {
      rep_cache = null;
      lru_cache = null;
    }
    else  if (rep_cache == null) {
      // The first non-negative capacity builds the cache; for example, setCacheCapacity(100)
      // followed by setCacheCapacity(50) resizes that same cache, while -1 followed by 50 builds a
      // new empty one.
      rep_cache = (Map<ResArgs,UTLF>)
                 Collections.synchronizedMap(
                   lru_cache = new LRUCache<ResArgs,UTLF>(cap)
                 );
    } else if (lru_cache != null)
      lru_cache.setCapacity(cap);
  }

  public final int getCacheCapacity()
  { return cacheCapacity; }

  public final boolean cacheIsEnabled()
  { return cacheCapacity >= 0; }

  // 引き出し元
  public UTLFResolver setDefaultResolver(UTLFResolver resolver) {
    // Returns the resolver it replaced, so a caller can restore it later.
    UTLFResolver res = defaultResolver;
    defaultResolver = resolver;
    return res;
  }

  public UTLFResolver getDefaultResolver()
  { return defaultResolver; }

  /**
   * リント先が自分をリントするかどうかを判断する (継承仕様)
   * @param id リント先UTLFid
   * @return リント先が自分をリントするかどうか
   */
  protected abstract boolean isResolverOf(UTLFId id);

  /**
   * UTLF を取得する (継承仕様)
   * @param id リント先UTLFid
   * @param opt 引き出しオプション
   * @param dep 引き出しの深さ
   * @return リント先UTLF
   */
  protected abstract UTLF retrieveUTLF(UTLFId id, int opt, int dep)
  throws UTLFException, IOException;

  /**
   * UTLF を取得する (継承仕様)
   * @param id リント先UTLFid
   * @param opt 引き出しオプション
   * @return リント先UTLF
   */
  protected abstract UTLF retrieveUTLF(UTLFId id, int opt)
  throws UTLFException, IOException;

  /**
   * UTLF を取得する (継承仕様)
   * @param id リント先UTLFid
   * @return リント先UTLF
   */
  protected abstract UTLF retrieveUTLF(UTLFId id)
  throws UTLFException, IOException;

  /**
   * Cache key: hashCode hashes a string built from the id's toString, the option and the depth,
   * and equals compares id, option and depth.
   */
  public static class ResArgs implements Serializable {
    UTLFId utlfid; int option; int depth;
    public ResArgs(UTLFId id, int opt, int dep) {
      utlfid = id;
      option = opt;
      depth  = dep;
    }
    public int hashCode() {
      return
      (
        ((utlfid != null) ? utlfid.toString() : "")
        + "&OPT=" + option
        + "&DEPTH=" + depth
      ) .hashCode();
    }
    public boolean equals(Object o) {
      if (o instanceof ResArgs)
        return
        utlfid.equals(((ResArgs)o).utlfid) &&
        option == ((ResArgs)o).option &&
        depth  == ((ResArgs)o).depth;
      else return super.equals(o);
    }
  }

  /**
   * The lookup runs under the cache's lock, but the retrieval does not, so two threads that both
   * miss may both retrieve, and the later put wins. A hit returns the result of duplicate() on the
   * cached entry rather than the entry itself.
   */
  public UTLF resolve(UTLFId id, int opt, int depth)
  throws UTLFException, IOException {
    if (isResolverOf(id)) {
      Map<ResArgs,UTLF> cache = rep_cache;
      if (cache != null) {
        ResArgs key = new ResArgs(id, opt, depth);
        UTLF u = null;
        synchronized (cache) {
          if (cache.containsKey(key))
            if ((u = cache.get(key)) == null) return null;
        }
        if (u != null) return u.duplicate();
        u = retrieveUTLF(id, opt, depth);
        cache.put(key, u);
        return (u != null) ? u.duplicate() : null;
      } else return retrieveUTLF(id, opt, depth);
    } else if (defaultResolver != null)
      return defaultResolver.resolve(id, opt, depth);
    else return null;
  }

  /**
   * The key uses depth 0, so resolve(id, 2) and resolve(id, 2, 0) share a cache entry even though
   * they call different retrieveUTLF overloads.
   */
  public UTLF resolve(UTLFId id, int opt)
  throws UTLFException, IOException {
    if (isResolverOf(id)) {
      Map<ResArgs,UTLF> cache = rep_cache;
      if (cache != null) {
        ResArgs key = new ResArgs(id, opt, 0);
        UTLF u = null;
        synchronized (cache) {
          if (cache.containsKey(key))
            if ((u = cache.get(key)) == null) return null;
        }
        if (u != null) return u.duplicate();
        u = retrieveUTLF(id, opt);
        cache.put(key, u);
        return (u != null) ? u.duplicate() : null;
      } else return retrieveUTLF(id, opt);
    } else if (defaultResolver != null)
      return defaultResolver.resolve(id, opt);
    else return null;
  }

  /**
   * The key is (id, 0, 0), which is the same entry used by resolve(id, 0) and resolve(id, 0, 0).
   */
  public UTLF resolve(UTLFId id)
  throws UTLFException, IOException {
    if (isResolverOf(id)) {
      Map<ResArgs,UTLF> cache = rep_cache;
      if (cache != null) {
        ResArgs key = new ResArgs(id, 0, 0);
        UTLF u = null;
        synchronized (cache) {
          if (cache.containsKey(key))
            if ((u = cache.get(key)) == null) return null;
        }
        if (u != null) return u.duplicate();
        u = retrieveUTLF(id);
        cache.put(key, u);
        return (u != null) ? u.duplicate() : null;
      } else return retrieveUTLF(id);
    } else if (defaultResolver != null)
      return defaultResolver.resolve(id);
    else return null;
  }

  // リント先の等価性判断

  /**
   * 等価なるリント先UTLFidの集合を返す (継承仕様)
   * @param  id リント先UTLFid
   * @return リント先UTLFid (上記引数を含む等価なるUTLFidの集合)
   */
  public abstract Set<UTLFId> retrieveEquivalentIds(UTLFId id)
  throws UTLFException;

}
