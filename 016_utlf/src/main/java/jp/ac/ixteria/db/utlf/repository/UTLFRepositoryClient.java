package jp.ac.ixteria.db.utlf.repository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.rmi.RMGrid;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFEqIdPair;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * Client that tries the RMI grid first when one was connected, then falls back to plain HTTP
 * against the URL lists; the RMI and HTTP paths are independent and either may be absent.
 */
public class UTLFRepositoryClient {
	/**
	 * サーバへアクセスする場合のペナルティ時間を表す定数
	 */
	private final static long PENALTY = 60000L;
	/**
	 * UTLF取得用のリポジトリのURLの配列
	 */
	private UTLFRepositoryClient.Server[] get_servers;
	/**
	 * UTLF登録用のリポジトリのURLの配列
	 */
	private UTLFRepositoryClient.Server[] put_servers;
	/**
	 * サーバ内の所定の処理時間の計算を行うクラス
	 * 定数PENALTYを用いて、サーバの状態により当クラスで所定の実行結果(処理時間)を戻すことができる
	 */
	private class Server {
		/**
		 * サーバアドレス
		 */
		String url;
		/**
		 * サーバの処理時間
		 */
		AtomicLong elap;
		/**
		 * 直前の処理時間
		 */
		AtomicLong elap0;
		/**
		 * コンストラクタ
		 * @param u サーバアドレス
		 */
		Server(String u) {
			elap = new AtomicLong();
			// Initial estimate of 1000 ms, so a fresh server is charged that much on its first
			// use.
			elap0 = new AtomicLong(1000);
			url = u;
		}
		/**
		 * 処理開始時間の記録
		 * @return 直前の処理時間
		 */
		synchronized long use() {
			// Charges the previous duration up front so concurrent callers see this server as
			// busier before the request finishes; used() later swaps this estimate for the real
			// time.
			long e0 = elap0.get();
			elap.addAndGet(e0);
			return e0;
		}
		/**
		 * 
		 * @param e 所定の処理時間
		 * @param e0 開始時の処理時間
		 */
		synchronized void used(long e, long e0) {
			// Replaces the up-front estimate with the measured time: with e0 = 1000 and e = 300,
			// elap drops by 700 net and the next estimate become 300.
			elap.addAndGet(e - e0);
			elap0.set(e);
		}
	}
	/**
	 * コンストラクタ
	 * 
	 * @param g 取得
	 */
	public UTLFRepositoryClient(String[] g, String[] p, String[] servers, boolean ssl) {
		if(g != null) {
			this.get_servers = new Server[g.length];
			for(int i = 0; i < g.length; i++) {
				this.get_servers[i] = new Server(g[i]);
			}
		}
		if(p != null) {
			this.put_servers = new Server[p.length];
			for(int i = 0; i < p.length; i++) {
				this.put_servers[i] = new Server(p[i]);
			}
		}
		if(servers != null) {
			List<String> servs = new ArrayList<String>();
			for(String s : servers) {
				servs.add(s);
			}
			connectUTLFRepository(servs, ssl);
		}
	}
	/**
	 * コンストラクタ
	 * 
	 * @param g 取得
	 */
	public UTLFRepositoryClient(List<String> g, List<String> p, List<String> servers, boolean ssl) {
		// toArray(new String[0]) on an empty list returns an empty array, so an empty list yields
		// no servers.
		this(g != null ? g.toArray(new String[0]) : null, p != null ? p.toArray(new String[0]) : null,
				servers != null ? servers.toArray(new String[0]) : null, ssl);
	}
	/**
	 * UTLFをサーバから参照するためのクラス
	 */
	private class RepositoryGrid extends RMGrid<UTLFRepository> {
		RepositoryGrid(List<String> servers, boolean ssl) {
			super(servers, ssl, UTLFRepository.class.getName(), null);
		}
		boolean register(UTLF u, String registrant) throws RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return ((UTLFRepository)rmc.getRM()).utlfRepositoryRegister(u, registrant);
			} catch(ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch(RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		UTLF retrieve(String id, int opt, int depth) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return ((UTLFRepository)rmc.getRM()).utlfRepositoryRetrieve(
					new UTLFId(id)
				,	(opt & UTLFRepositoryOption.RepOpt_REPLACES) != 0
				,	((opt & UTLFRepositoryOption.RepOpt_EXPAND) != 0 && depth > 0) ? depth : 0
				);
			} catch(ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch(RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		Set<UTLFId> retrieveEqIds(UTLFId id) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return ((UTLFRepository)rmc.getRM()).utlfRepositoryRetrieveEqIds(id);
			} catch(ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch(RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		Set<UTLFEqIdPair> retrieveEqIdPairs(UTLFId id) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return ((UTLFRepository)rmc.getRM()).utlfRepositoryRetrieveEqIdPairs(id);
			} catch(ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch(RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		boolean registerEqIdPairs(Collection<UTLFEqIdPair> pairs,String orgin,String registrant) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return ((UTLFRepository)rmc.getRM()).utlfRepositoryRegisterEqIdPairs(pairs,orgin,registrant);
			} catch(ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch(RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
	}
	/**
	 * RepositoryGridクラスのインスタンス
	 */
	private RepositoryGrid utlfRepositoryGrid = null;
	/**
	 * RMIのリポジトリサーバへ接続する
	 * 
	 * @param servers サーバ
	 * @return 接続できるサーバがあるかどうか
	 */
	private boolean connectUTLFRepository(List<String> servers, boolean ssl) {
		utlfRepositoryGrid = new RepositoryGrid(servers, ssl);
		// The grid is kept only if it holds at least one server; otherwise the RMI path is
		// disabled and every call goes straight to HTTP.
		if(utlfRepositoryGrid == null || utlfRepositoryGrid.size() == 0) {
			utlfRepositoryGrid = null;
			return false;
		}
		return true;
	}
	public boolean register(UTLF u, String registrant) throws UTLFException, IOException {
		return register(u, registrant, false);
	}
	public boolean register(UTLF u, String registrant, boolean force) throws UTLFException, IOException {
		IOException ioex = null;
		// Unless forced, an already stored equivalent UTLF counts as success without writing; a
		// failed lookup is ignored and registration proceeds.
		if(!force) {
			UTLF old = null;
			try {
				old = retrieve(u.getID());
				if(old != null && old.equivalentTo(u)) return true;
			} catch(IOException ex) {
			}
		}
		if(utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			// Each RemoteException is swallowed and the call retried; after the retries run out
			// the HTTP put servers are tried instead.
			for(int i = 0; i < retries; i++) {
				try {
					return utlfRepositoryGrid.register(u, registrant);
				} catch(RemoteException ex) {
				}
			}
		}
		if(put_servers == null || put_servers.length == 0) return false;
		// Only the single fastest put server is tried; unlike retrieve there is no rotation to the
		// others on failure.
		Server ps = put_servers[chooseServer(put_servers)];
		long e0 = ps.use();
		try {
			URL url = new URL(ps.url);
			long t = ChronoUtility.nowAsEpochMillisecond();
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(TextUtility.textURLEncode("UTLF") + "=" + TextUtility.textURLEncode(u.getRDF()));
			wr.flush();
			wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
			for (String s; (s = rd.readLine()) != null;) {
				System.err.println("HTTPS: " + s);
			}
			rd.close();
			// Timing is recorded before the status check, so a non-2xx reply still counts as a
			// normal-speed response, not a penalty.
			ps.used(ChronoUtility.nowAsEpochMillisecond() - t, e0);
			String status = conn.getHeaderField(0);
			if(status == null) return false;
			// Success means a 2xx status line, e.g. "HTTP/1.1 200 OK".
			return status.matches("^HTTP/\\d+.\\d+\\s2\\d\\d.*$");
		} catch(MalformedURLException ex) {
			throw new UTLFException(ex);
		} catch(IOException ex) {
			ioex = ex;
		}
		// Only reached after an IOException; charging PENALTY (60 s) pushes this server behind the
		// others in chooseServer.
		ps.used(PENALTY, e0);
		if(ioex != null) throw ioex;
		return false;
	}
	/**
	 * UTLFをキャッシュ参照をするかどうか。デフォルトはキャッシュ参照を行わない
	 */
	private ConcurrentHashMap<String, UTLF> cache = new ConcurrentHashMap<String, UTLF>();
	private boolean doCache = false;
	/**
	 * UTLFをキャッシュ参照をするかどうか設定する
	 * 
	 * @param cache
	 *            キャッシュ参照をするかどうか
	 */
	public void setDoCache(boolean cache) {
		doCache = cache;
	}
	/**
	 * UTLFをキャッシュ参照をするかどうか返す
	 * 
	 * @param cache
	 *            キャッシュ参照をするかどうか
	 * @return キャッシュ参照をするかどうか
	 */
	public boolean getDoCache(boolean cache) {
		return doCache;
	}
	/**
	 * サーバ内の処理時間のうち最短の所定の実行結果(処理時間)のインデックスを返す
	 * サーバの状態により、当クラスの持つ処理時間のうち所定の処理時間を返す
	 * 
	 * @param servers 処理時間を持つサーバ
	 * @return 処理時間のうち最短のインデックス
	 */
	synchronized int chooseServer(UTLFRepositoryClient.Server[] servers) {
		int idx = 0;
		for(int i = 1; i < servers.length; i++) {
			if(servers[i].elap.get() < servers[idx].elap.get()) idx = i;
		}
		return idx;
	}
	/**
	 * UTLFを参照する
	 * 
	 * @param id UTLFのID
	 * @return UTLFのオブジェクト
	 * @throws UTLFException UTLFの解析エラーを返す
	 * @throws IOException　入出力エラーを返す
	 */
	public UTLF retrieve(UTLFId id) throws UTLFException, IOException {
		return retrieve(id.toString(), 0, 0);
	}
	/**
	 * UTLFを参照する
	 * 
	 * @param id UTLFのID
	 * @param opt オプション
	 * @return UTLFのオブジェクト
	 * @throws UTLFException UTLFの解析エラーを返す
	 * @throws IOException　入出力エラーを返す
	 */
	public UTLF retrieve(UTLFId id, int opt) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, 0);
	}
	/**
	 * UTLFを参照する
	 * 
	 * @param id UTLFのID
	 * @param opt オプション
	 * @param depth 
	 * @return UTLFのオブジェクト
	 * @throws UTLFException UTLFの解析エラーを返す
	 * @throws IOException　入出力エラーを返す
	 */
	public UTLF retrieve(UTLFId id, int opt, int depth) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, depth);
	}
	/**
	 * UTLFを参照する
	 * 
	 * @param id UTLFのID
	 * @return UTLFのオブジェクト
	 * @throws UTLFException UTLFの解析エラーを返す
	 * @throws IOException　入出力エラーを返す
	 */
	public UTLF retrieve(URI id) throws UTLFException, IOException {
		return retrieve(id.toString(), 0, 0);
	}
	/**
	 * UTLFを参照する
	 * 
	 * @param id UTLFのID
	 * @param opt オプション
	 * @return UTLFのオブジェクト
	 * @throws UTLFException UTLFの解析エラーを返す
	 * @throws IOException　入出力エラーを返す
	 */
	public UTLF retrieve(URI id, int opt) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, 0);
	}
	/**
	 * UTLFを参照する
	 * 
	 * @param id UTLFのID
	 * @param opt オプション
	 * @param depth 
	 * @return UTLFのオブジェクト
	 * @throws UTLFException UTLFの解析エラーを返す
	 * @throws IOException　入出力エラーを返す
	 */
	public UTLF retrieve(URI id, int opt, int depth) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, depth);
	}
	/**
	 * UTLFを参照する
	 * 
	 * @param id UTLFのID
	 * @param opt オプション
	 * @param depth 
	 * @return UTLFのオブジェクト
	 * @throws UTLFException UTLFの解析エラーを返す
	 * @throws IOException　入出力エラーを返す
	 */
	private UTLF retrieve(String id, int opt, int depth) throws UTLFException, IOException {
		if(utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for(int i = 0; i < retries; i++) {
				try {
					return utlfRepositoryGrid.retrieve(id, opt, depth);
				} catch(RemoteException ex) {
				}
			}
		}
		IOException ioex = null;
		// Without HTTP get servers the result is null even when caching is on, so the cache is
		// only consulted for the HTTP path.
		if(get_servers == null) return null;
		UTLF utlf = null;
		// Cached entries are keyed by the ID string together with opt and depth.
		String key = id + "#" + opt + "#" + depth;
		if(doCache) {
			utlf = cache.get(key);
		}
		if(utlf != null) return utlf;
		int idx = chooseServer(get_servers);
		// Starts at the fastest server and wraps around, trying each server at most once.
		for(int i = 0; i < get_servers.length; i++) {
			Server gs = get_servers[(idx + i) % get_servers.length];
			long e0 = gs.use();
			try {
				String s = gs.url + "?ID=" + TextUtility.textURLEncode(id);
				if((opt & UTLFRepositoryOption.RepOpt_REPLACES) != 0) {
					s = s + "&OPT=replaces";
				}
				if((opt & UTLFRepositoryOption.RepOpt_EXPAND) != 0 && depth > 0) {
					s = s + "&DEPTH=" + depth;
				}
				URL url = new URL(s);
				long t = ChronoUtility.nowAsEpochMillisecond();
				utlf = new UTLF(url);
				gs.used(ChronoUtility.nowAsEpochMillisecond() - t, e0);
				// Leaving here with continue skips the penalty below, so the loop moves on without
				// marking the server slow.
				if(utlf == null) continue;
				if(doCache) cache.put(key, utlf);
				return utlf;
			} catch(MalformedURLException ex) {
				throw new UTLFException(ex);
			} catch(IOException ex) {
				ioex = ex;
			}
			// Reached only after an IOException; later servers are still tried and only the last
			// IOException is rethrown.
			gs.used(PENALTY, e0);
		}
		if(ioex != null) throw ioex;
		return null;
	}
	/**
	 * Retrieves "Equivalent" UTLF IDs of the given UTLF ID in the database
	 * @param id UTLF ID
	 * @return set of "Equivalent" UTLF IDs in the DB which include the given UTLF ID itself.
	 * @throws UTLFException
	 * @see UTLFEqIdPair
	 */
	public Set<UTLFId> retrieveEqIds(UTLFId id) throws UTLFException {
		if(utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for(int i = 0; i < retries; i++) {
				try {
					return utlfRepositoryGrid.retrieveEqIds(id);
				} catch(RemoteException ex) {
				}
			}
		}
		// Fallback when RMI is unavailable or keeps failing: the ID is treated as equivalent only
		// to itself.
		return new HashSet<UTLFId>(Arrays.asList(id));
	}
	/**
	 * Retrieves "Equivalent" UTLF ID pairs of the given UTLF ID in the database
	 * @param id UTLF ID
	 * @return set of "Equivalent" UTLF ID pairs in the DB which include the given UTLF ID pairs themselves specified in the given ID.
	 * @throws UTLFException
	 * @see UTLFEqIdPair
	 */
	public Set<UTLFEqIdPair> retrieveEqIdPairs(UTLFId id) throws UTLFException {
		if(utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for(int i = 0; i < retries; i++) {
				try {
					return utlfRepositoryGrid.retrieveEqIdPairs(id);
				} catch(RemoteException ex) {
				}
			}
		}
		// Unlike retrieveEqIds there is no HTTP fallback; null means no RMI answer was obtained.
		return null;
	}
	/**
	 * Register "Equivalent" UTLF ID pairs
	 * @param pairs individual pairs of "Equivalent" UTLF IDs
	 * @param orgin data origin ID
	 * @param registrant who registers this
	 * @return true if the registration successfully completed.
	 * @throws UTLFException
	 */
	public boolean registerEqIdPairs(Collection<UTLFEqIdPair> pairs,String orgin,String registrant) throws UTLFException {
		if(utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for(int i = 0; i < retries; i++) {
				try {
					return utlfRepositoryGrid.registerEqIdPairs(pairs,orgin,registrant);
				} catch(RemoteException ex) {
				}
			}
		}
		// false covers both a refusal by the server and no reachable RMI server.
		return false;
	}
}
