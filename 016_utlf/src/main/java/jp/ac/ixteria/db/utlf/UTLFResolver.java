package jp.ac.ixteria.db.utlf;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.LRUCache;

/**
 * <p>このクラスはUTLF-Idを使用したUTLF文書の解決を担います。</p>
 * <p>
 * 解決機能を実装する場合は，このクラスを継承する形式で作成します。
 * </p>
 */
public abstract class UTLFResolver {

	private UTLFResolver defaultResolver;

	/**
	 * 参照先を与えてこのクラスのインスタンスを作成します。
	 * @param resolver 参照先のUTLFResolver
	 */
	public UTLFResolver( UTLFResolver resolver ){ defaultResolver = resolver; }

	protected int cacheCapacity = -1;

	protected Map<ResArgs,UTLF> rep_cache;
	private LRUCache<ResArgs,UTLF> lru_cache;

	/**
	 * UTLFの解決を行う際にUTLF-Idの検索結果をキャッシュするよう設定します。
	 * このキャッシュはLRUキャッシュ方式で保守されます。
	 * @param cap キャッシュ容量。キャッシュを無効にするなら負の値を指定してください。
	 */
	public final synchronized
	void setCacheCapacity(int cap){
		cacheCapacity = cap;
		// A negative capacity disables the cache and drops all entries.
		if( cacheCapacity < 0 ){
			rep_cache = null;
			lru_cache = null;
		} else if( rep_cache == null ){
			// The map is created only on the first enable, and re-enabling later resets to a new
			// empty cache.
			rep_cache = Collections.synchronizedMap( lru_cache = new LRUCache<ResArgs,UTLF>( cap ) );
		} else if ( lru_cache != null ){
			lru_cache.setCapacity( cap );
		}
	}
	/**
	 * @return 現在のキャッシュ容量。負の場合はキャッシュ無効
	 */
	public final int getCacheCapacity(){ return cacheCapacity; }
	/**
	 * @return キャッシュが有効の場合は真
	 */
	public final boolean cacheIsEnabled(){ return cacheCapacity >= 0; }

	/**
	 * <p>登録されている参照先のUTLFResolverを変更します。</p>
	 * @param resolver 新UTLFResolver
	 * @return　もとのUTLFResolver
	 */
	public UTLFResolver setDefaultResolver( UTLFResolver resolver ){
		UTLFResolver res = defaultResolver;
		defaultResolver = resolver;
		return res;
	}
	/**
	 * @return 参照先のUTLFResolver
	 */
	public UTLFResolver getDefaultResolver(){ return defaultResolver; }
	/**
	 * サブクラスで実装する本体です。
	 * UTLFIdがこのResolverに割り当てられているか判定します。
	 * @param id UTLFId
	 * @return 割り当てられていればtrue
	 */
	protected abstract boolean isResolverOf( UTLFId id );
	/**
	 * サブクラスで実装する本体です。
	 * 3つの引数をもちます。
	 * @param id 解決するID
	 * @param opt オプション
	 * @param depth 深さ
	 * @return UTLFオブジェクト
	 */
	protected abstract UTLF retrieveUTLF(
		UTLFId id, int opt, int depth )throws UTLFException, IOException;
	/**
	 * サブクラスで実装する本体です。
	 * 2つの引数をもちます。
	 * @param id 解決するID
	 * @param opt オプション
	 * @return UTLFオブジェクト
	 */
	protected abstract UTLF retrieveUTLF(
		UTLFId id, int opt )throws UTLFException, IOException;
	/**
	 * サブクラスで実装する本体です。
	 * 1つの引数とします。
	 * @param id 解決するID
	 * @return UTLFオブジェクト
	 */
	protected abstract UTLF retrieveUTLF(
		UTLFId id )throws UTLFException, IOException;
	/**
	 * <p>同値関係にあるIdを取得します。</p>
	 * @param id リソースを指定するUTLF-Id
	 * @return 指定Idに同値関係にある全てUTLF-Idからなる集合
	 * @throws UTLFException 取得に失敗した場合
	 */
	public abstract Set<UTLFId> retrieveEquivalentIds(UTLFId id) 
			throws UTLFException;

	/**
	 * @hidden
	 */
	static public class ResArgs implements Serializable {
		UTLFId utlfid; int option, depth;
		/**
		 * @hidden
		 */
		public ResArgs( UTLFId id, int opt, int dep ){ utlfid=id; option=opt; depth=dep; }
		/**
		 * {@inheritDoc}
		 */
		public int hashCode(){ return (((utlfid!=null)?utlfid.toString():"")+"&OPT="+option+"&DEPTH="+depth).hashCode(); }
		/**
		 * {@inheritDoc}
		 */
		public boolean equals( Object o ){
			// Throws if this key's utlfid is null but the other key's is not.
			if( o instanceof ResArgs ) return utlfid.equals( ((ResArgs)o).utlfid )&&
				option==((ResArgs)o).option&&depth==((ResArgs)o).depth;
			return super.equals( o );
		}
	}
	/**
	 * <p>UTLF-IdがこのResolverに適合しているか判定します。もし，適合していなければ
	 * 参照先のリゾルバに解決を委ねます。
	 * </p>
	 * @param id 解決するID
	 * @param opt オプション
	 * @param depth 深さ
	 * @return UTLFオブジェクト
	 */
	public UTLF resolve( UTLFId id, int opt, int depth)
		throws UTLFException, IOException {
			if(isResolverOf( id )){
				// The field is read once so a concurrent disable cannot null it out during this
				// call.
				Map<ResArgs,UTLF> cache = rep_cache;
				if( cache != null ){
					ResArgs key = new ResArgs( id, opt, depth );
					UTLF u = null;
					synchronized(cache){
						// containsKey separates a cached null, meaning a lookup that found
						// nothing, from a missing entry.
						if( cache.containsKey( key ) ){
							u = cache.get( key );
							if( u == null ) return null;
						}
					}
					// Callers get a duplicate, so changes they make do not alter the cached copy.
					if( u != null ) return u.duplicate();
					u = retrieveUTLF( id, opt, depth );
					// The lookup runs outside the lock, so two threads may both fetch and store
					// it. The first caller also receives a duplicate of the instance it stores.
					cache.put( key, u );
					return (u != null) ? u.duplicate() : null;
				} else return retrieveUTLF( id, opt, depth );
			}
			// Ids this resolver does not own go down the chain; at the chain's end the result is
			// null.
			if( defaultResolver != null ) return defaultResolver.resolve( id, opt, depth );
			return null;
		}

    public UTLF resolve(UTLFId id) throws UTLFException, IOException{
		if(isResolverOf(id)){
			Map<ResArgs,UTLF> cache = rep_cache;
			if( cache != null ){
				// The one-argument form is cached under option 0 and depth 0, the same key used by
				// the three-argument form with zeros. The two forms can therefore return each
				// other's cached result.
				ResArgs key = new ResArgs( id, 0, 0 );
				UTLF u = null;
				synchronized(cache){
					if( cache.containsKey( key ) ){
						u = cache.get( key );
						if( u == null ) return null;
					}
				}
				if( u != null ) return u.duplicate();
				u = retrieveUTLF( id);
				cache.put( key, u );
				return (u != null) ? u.duplicate() : null;
			} else return retrieveUTLF(id);
		}
		if( defaultResolver != null ) return defaultResolver.resolve(id);
		return null;
	  }

    public UTLF resolve( UTLFId id, int opt)
    		throws UTLFException, IOException {
    			if(isResolverOf( id )){
    				Map<ResArgs,UTLF> cache = rep_cache;
    				if( cache != null ){
    					// Shares a key with the three-argument form at depth 0.
    					ResArgs key = new ResArgs( id, opt, 0 );
    					UTLF u = null;
    					synchronized(cache){
    						if( cache.containsKey( key ) ){
    							u = cache.get( key );
    							if( u == null ) return null;
    						}
    					}
    					if( u != null ) return u.duplicate();
    					u = retrieveUTLF( id, opt);
    					cache.put( key, u );
    					return (u != null) ? u.duplicate() : null;
    				} else return retrieveUTLF( id, opt);
    			}
    			if( defaultResolver != null ) return defaultResolver.resolve( id, opt);
    			return null;
    		}
}
