package jp.ac.ixteria.db.utlf.repository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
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
import jp.ac.ixteria.db.rmi.RMI;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFEqIdPair;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;

/***
 *  UTLF リポジトリのクライアント側機能クラス
 ***/
public class UTLFRepositoryClient {
	private static final long PENALTY = (60*1000); // msec
	private Server[] get_servers;	// get サーバー群
	private Server[] put_servers;	// put サーバー群
	/***
	 * UTLF リポジトリ呼び出し属性
	 ***/
	private class Server {
		String url;
		AtomicLong elap = new AtomicLong();
		AtomicLong elap0 = new AtomicLong(1000); // 1 sec
		Server(String u) { url = u; }
		synchronized long use() {
			long e0 = elap0.get();
			elap.addAndGet(e0);
			return e0;
		}
		synchronized void used(long e,long e0) {
			elap.addAndGet(e-e0);
			elap0.set(e);
		}
	}
	/***
	 * 直接サーバー群を指定するサーバー初期化
	 * @param gets 参照用サーバー
	 * @param puts 更新用サーバー
	 * @param servers RMI で接続するリポジトリサーバー
	 * @param ssl RMI SSL 接続
	 ***/
	public UTLFRepositoryClient(String[] gets,String[] puts,String[] servers,boolean ssl) {
		// HTTP(S) UTLF リポジトリ
		if (gets != null) {
			get_servers = new Server[gets.length];
			for (int i = 0; i < gets.length; ++i) {
				get_servers[i] = new Server(gets[i]);
			}
		}
		if (puts != null) {
			put_servers = new Server[puts.length];
			for (int i = 0; i < puts.length; ++i) {
				put_servers[i] = new Server(puts[i]);
			}
		}
		// RMI UTLF リポジトリ
		if (servers != null) {
			List<String> servs = new ArrayList<String>();
			for (String s: servers) servs.add(s);
			connectUTLFRepository(servs,ssl);
		}
	}
	public UTLFRepositoryClient(List<String> gets,List<String> puts,List<String> servers,boolean ssl) {
		this(
			(gets!=null ? gets.toArray(new String[0]) : null),
			(puts!=null ? puts.toArray(new String[0]) : null),
			(servers!=null ? servers.toArray(new String[0]) : null),
			ssl
		);
	}
	/***
	 * リモートマシン群 (UTLF リポジトリ)
	 ***/
	private class RepositoryGrid extends RMGrid<UTLFRepository> {
		/***
		 * リモートマシン群初期化
		 * @param servers RMI リポジトリ一覧
		 * @param ssl 接続時に SSL を使う
		 ***/
		RepositoryGrid(List<String> servers,boolean ssl) {
			super(servers,ssl,UTLFRepository.class.getName(),null);
		}
		/***
		 * リモートマシン群初期化
		 * @param gridDict リモートマシン群構成指定
		 * @param spec リモートマシン仕様
		 * @param init リモートマシン側での初期処理指定
		 * @throws UTLFException UTLF 例外
		 ***/
		RepositoryGrid(UDict gridDict,
					   UTLFFactory.RemoteMachineSpec spec,
					   RMInitializer init) throws UTLFException {
			super(true);
			boolean default_ssl = gridDict.getBoolean("SSL",false);
			for (UDict sDict: gridDict.getObjectList(UDict.class,"Servers")) {
				String server = sDict.getText("Name", null);
				if (server == null) continue;
				boolean ssl = sDict.getBoolean("SSL",default_ssl);
				addMachine(server, ssl,
						spec.get(ssl),
						sDict.getReal("Weight", 1.0),
						sDict.getReal("Bias", 0.0),
						init);
			}
			waitForReady();
			shuffle();		
		}

		boolean register(UTLF u,String registrant) throws RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return rmc.getRM().utlfRepositoryRegister(u,registrant);
			} catch (ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch (RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		UTLF retrieve(String id,int opt,int depth) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return rmc.getRM().utlfRepositoryRetrieve(
						new UTLFId(id),
						(opt&1)!=0,
						((opt&2)!=0 && depth > 0) ? depth : 0
					);
			} catch (ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch (RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		Set<UTLFId> retrieveEqIds(UTLFId id) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return rmc.getRM().utlfRepositoryRetrieveEqIds(id);
			} catch (ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch (RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		Set<UTLFEqIdPair> retrieveEqIdPairs(UTLFId id) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return rmc.getRM().utlfRepositoryRetrieveEqIdPairs(id);
			} catch (ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch (RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
		boolean registerEqIdPairs(Collection<UTLFEqIdPair> pairs,String orgin,String registrant) throws UTLFException, RemoteException {
			RMC rmc = getRemoteMachineContext();
			try {
				return rmc.getRM().utlfRepositoryRegisterEqIdPairs(pairs,orgin,registrant);
			} catch (ConnectIOException ex) {
				rmc.countConnectException(ex);
				throw ex;
			} catch (RemoteException ex) {
				rmc.countException(ex);
				throw ex;
			} finally {
				rmc.releaseExecution();
			}
		}
	}
	private RepositoryGrid utlfRepositoryGrid = null; // UTLF リポジトリの RMGrid コンテキスト
	/***
	 * リソース URL
	 ***/
	static public final String DefaultRepositoryGridListURL = "https://utlf-config.example/dist/EDB/Java/UTLFDBManager/config/servers.utlf";
	static public final String DefaultRepositoryConfigurationURL = "https://utlf-config.example/dist/EDB/Java/UTLFDBManager/config/configuration.utlf";
	/***
	 * UTLF リポジトリ RMI サーバに接続
	 * @param servers RMI サーバ名 (ホスト名[:ポート])
	 * @param ssl SSL 接続 (new method)
	 * @return 接続成功したか
	 */
	private boolean connectUTLFRepository(List<String> servers,boolean ssl) {
		// new method
		try {
			utlfRepositoryGrid = new RepositoryGrid(
				UTLFFactory.getRemoteMachineGrid(
					new URI(DefaultRepositoryGridListURL).toURL(), ssl ? "Public" : "Private"
				),
				UTLFFactory.getRemoteMachineSpec(ssl, null,
					new URI(DefaultRepositoryConfigurationURL).toURL()
				),
				null
			);
			if (utlfRepositoryGrid.size() > 0 && RMI.getVerbose()) {
				System.err.println("connectUTLFRepository: success by new method (size="+utlfRepositoryGrid.size()+")");
			}
		} catch (IOException|URISyntaxException|UTLFException ex) {
			System.err.println(ex);
		}
		// old method
		if (utlfRepositoryGrid == null || utlfRepositoryGrid.size() == 0) {
			utlfRepositoryGrid = new RepositoryGrid(servers,ssl);
		}
		if (utlfRepositoryGrid != null && utlfRepositoryGrid.size() != 0) {
			return true;
		} else {
			utlfRepositoryGrid = null;
			return false;
		}
	}
	/***
	 * UTLF リポジトリに登録 (glb_rdf形式)
	 * @param u 登録するUTLF
	 * @param registrant 登録者
	 * @return 登録の成否
	 * @throws UTLFException UTLF 例外
	 * @throws IOException リポジトリ処理時に発生した IO 例外
	 ***/
	public boolean register(UTLF u,String registrant) throws UTLFException, IOException {
		return register(u,registrant,false);
	}
	/***
	 * UTLF リポジトリに登録 (glb_rdf形式)
	 * @param u 登録するUTLF
	 * @param registrant 登録者
	 * @param force 同じものがあっても強制的に登録する
	 * @return 登録の成否
	 * @throws UTLFException UTLF 例外
	 * @throws IOException リポジトリ処理時に発生した IO 例外
	 ***/
	public boolean register(UTLF u,String registrant,boolean force) throws UTLFException, IOException {
		IOException ioex = null;
		if (!force) {
			// 既存フェッチして同じなら処理中止
			UTLF old;
			try {
				old = retrieve(u.getID());
				if (old != null && old.equivalentTo(u, 0)) return true;
			} catch (IOException ex) {}
		}
		// 従来の RMI 処理
		if (utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for (int i = 0; i < retries; ++i) {
				try {
					return utlfRepositoryGrid.register(u, registrant);
				} catch (RemoteException ex) {}
			}
		}
		// 新しい HTTP(S) 処理
		if (put_servers == null || put_servers.length == 0) return false;
		Server ps = put_servers[chooseServer(put_servers)];
		long e0 = ps.use();
		try {
			URL url = new URI(ps.url).toURL();
			long t = ChronoUtility.nowAsEpochMillisecond();
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(TextUtility.textURLEncode("UTLF")+"="+TextUtility.textURLEncode(u.getRDF()));
			wr.flush();
			wr.close();
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
			String s;	// 応答は無視
			while ((s = rd.readLine()) != null) {
				System.err.println("HTTPS: "+s);
			}
			rd.close();
			ps.used(ChronoUtility.nowAsEpochMillisecond()-t,e0);
			// 応答
			String status = conn.getHeaderField(0);
			if (status == null) return false;
			return status.matches("^HTTP/\\d+.\\d+\\s2\\d\\d.*$");
		} catch (URISyntaxException|MalformedURLException ex) {
			throw new UTLFException(ex);
		} catch (IOException ex) {
			ioex = ex;
			ps.used(PENALTY,e0);
		}
		if (ioex != null) throw ioex;
		return false;
	}
	/***
	 * フェッチ結果キャッシュのフラグ
	 ***/
	private ConcurrentHashMap<String, UTLF> cache = new ConcurrentHashMap<String, UTLF>();
	private boolean doCache = false;
	/***
	 * 指定 ID の UTLF フェッチ結果をキャッシュするかどうかの設定
	 * @param cache キャッシュするなら true
	 **/
	public void setDoCache(boolean cache) {
		this.doCache = cache;
	}
	/**
	 * フェッチ結果のキャッシュ設定を返す
	 * @return キャッシュするなら true
	 */
	public boolean getDoCache(boolean cache) {
		return doCache;
	}
	synchronized int chooseServer(Server[] servers) {
		int idx = 0;
		for (int i = 1; i < servers.length; ++i) {
			if (servers[i].elap.get() < servers[idx].elap.get()) idx = i;
		}
		return idx;
	}
	/***
	 *　UTLF リポジトリから指定 ID の UTLF をフェッチ
	 * @param id 指定 ID
	 * @return フェッチされた UTLF
	 * @throws UTLFException UTLF 例外
	 ***/
	public UTLF retrieve(UTLFId id) throws UTLFException, IOException {
		return retrieve(id.toString(), 0, 0);
	}	
	/***
	 *　UTLF リポジトリから指定 ID の UTLF をフェッチ
	 * @param id 指定 ID
	 * @param opt retrieve オプション (1: replaces, 2: 参照展開)
	 * @return フェッチされた UTLF
	 * @throws UTLFException UTLF 例外
	 ***/
	public UTLF retrieve(UTLFId id,int opt) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, 0);
	}
	/***
	 *　UTLF リポジトリから指定 ID の UTLF をフェッチ
	 * @param id 指定 ID
	 * @param opt retrieve オプション (1: replaces, 2: 参照展開)
	 * @param depth 参照展開する場合の階層
	 * @return フェッチされた UTLF
	 * @throws UTLFException UTLF 例外
	 ***/
	public UTLF retrieve(UTLFId id,int opt,int depth) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, depth);
	}
	/***
	 *　UTLF リポジトリから指定 ID の UTLF をフェッチ
	 * @param id 指定 ID
	 * @return フェッチされた UTLF
	 * @throws UTLFException UTLF 例外
	 ***/
	public UTLF retrieve(URI id) throws UTLFException, IOException {
		return retrieve(id.toString(), 0, 0);
	}
	/***
	 *　UTLF リポジトリから指定 ID の UTLF をフェッチ
	 * @param id 指定 ID
	 * @param opt retrieve オプション (1: replaces, 2: 参照展開)
	 * @return フェッチされた UTLF
	 * @throws UTLFException UTLF 例外
	 ***/
	public UTLF retrieve(URI id,int opt) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, 0);
	}
	/***
	 *　UTLF リポジトリから指定 ID の UTLF をフェッチ
	 * @param id 指定 ID
	 * @param opt retrieve オプション (1: replaces, 2: 参照展開)
	 * @param depth 参照展開する場合の階層
	 * @return フェッチされた UTLF
	 * @throws UTLFException UTLF 例外
	 ***/
	public UTLF retrieve(URI id,int opt,int depth) throws UTLFException, IOException {
		return retrieve(id.toString(), opt, depth);
	}
	/***
	 *　UTLF リポジトリから指定 ID の UTLF をフェッチ
	 * @param id 指定 ID
	 * @param opt retrieve オプション (1: replaces, 2: 参照展開)
	 * @param depth 参照展開する場合の階層
	 * @return フェッチされた UTLF
	 * @throws UTLFException UTLF 例外
	 ***/
	private UTLF retrieve(String id,int opt,int depth) throws UTLFException, IOException {
		// 旧 RMI 処理
		if (utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for (int i = 0; i < retries; ++i) {
				try {
					return utlfRepositoryGrid.retrieve(id,opt,depth);
				} catch (RemoteException ex) {}
			}
		}
		// 新 HTTP(S) 処理
		IOException ioex = null;
		if (get_servers == null) return null;
		UTLF utlf = null;
		String key = id+"#"+opt+"#"+depth;
		if (doCache) utlf = cache.get(key);
		if (utlf != null) return utlf;
		int idx = chooseServer(get_servers);
		for (int i = 0; i < get_servers.length; ++i) {
			Server gs = get_servers[(idx+i)%get_servers.length];
			long e0 = gs.use();
			try {
				String s = gs.url+"?ID="+TextUtility.textURLEncode(id);
				if ((opt&1)!=0)
					s += "&OPT=replaces";
				if ((opt&2)!=0 && depth > 0)
					s += "&DEPTH="+depth;
				URL url = new URI(s).toURL();
				long t = ChronoUtility.nowAsEpochMillisecond();
				utlf = new UTLF(url);
				gs.used(ChronoUtility.nowAsEpochMillisecond()-t,e0);
				if (utlf == null) continue;
				if (doCache) cache.put(key,utlf);
				return utlf;
			} catch (URISyntaxException|MalformedURLException ex) {
				throw new UTLFException(ex);
			} catch (IOException ex) {
				ioex = ex;
				gs.used(PENALTY,e0);
			}
		}
		if (ioex != null) throw ioex;
		return null;
	}
	/***
	 *　UTLFId equivalent exact マップ
	 ***/
	public Set<UTLFId> retrieveEqIds(UTLFId id) throws UTLFException {
		if (utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for (int i = 0; i < retries; ++i) {
				try {
					return utlfRepositoryGrid.retrieveEqIds(id);
				} catch (RemoteException ex) {}
			}
		}
		return new HashSet<UTLFId>(Arrays.asList(id));
	}
	public Set<UTLFEqIdPair> retrieveEqIdPairs(UTLFId id) throws UTLFException {
		if (utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for (int i = 0; i < retries; ++i) {
				try {
					return utlfRepositoryGrid.retrieveEqIdPairs(id);
				} catch (RemoteException ex) {}
			}
		}
		return null;
	}
	public boolean registerEqIdPairs(Collection<UTLFEqIdPair> pairs,String orgin,String registrant) throws UTLFException {
		if (utlfRepositoryGrid != null) {
			int retries = utlfRepositoryGrid.preferredRetries();
			for (int i = 0; i < retries; ++i) {
				try {
					return utlfRepositoryGrid.registerEqIdPairs(pairs, orgin, registrant);
				} catch (RemoteException ex) {}
			}
		}
		return false;
	}
}
