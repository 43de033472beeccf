package jp.ac.ixteria.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.sql.SQLException;
import java.util.Arrays;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.grid.T73Grid;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * 73式 情報管理活用システムの常駐サービス。
 * 設定を読み込んで管理クラスとレルムを作り，遅延移動・索引作成・通知のスレッドを起動して，
 * データベースのWebDAV操作のキューと制御コマンドのキューをレルムのコマンドにして実行する。
 * <pre>
 * Usage: T73Daemon -conf &lt;config-file&gt;
 * </pre>
 */
public class T73Daemon {

	/**
	 * サービスの管理クラス：通知はT73Messageに渡し，設定の変更はグリッドのマシンに伝える。
	 */
	static class Manager extends T73MachineManager {
		T73Message message = new T73Message();
		/**
		 * Set whenever a message is queued; poll sends the messages only on a pass that found no
		 * other work.
		 */
		boolean dispatched = false;

		@Override
		public void notifyContextChanged() {
			T73.updateMachineManager();
		}

		@Override
		public void dispatchMessage(T73User.UID recip, T73File path, T73User.UID op, String com) {
			message.dispatchMessage(recip, path, op, com);
			dispatched = true;
		}
	}

	private static final long IDLING = 1000;

	private static UDict config;
	private static Manager manager;

	public static void main(String[] args) throws Exception {
		// The output streams are replaced with UTF-8 streams that flush automatically, so Japanese
		// messages do not depend on the platform encoding.
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		System.setErr(new PrintStream(System.err, true, "UTF-8"));
		String conffile = null;
		for(int i = 0; i < args.length; i++) {
			// A trailing -conf with no file falls to the else branch and exits as an unknown
			// option.
			if("-conf".equals(args[i]) && i + 1 < args.length) {
				conffile = args[++i];
			} else {
				System.err.println("Unknown option: " + args[i]);
				System.exit(1);
			}
		}
		if(!TextUtility.textIsValid(conffile)) {
			System.err.println("Usage: T73Daemon -conf <config-file>");
			System.exit(1);
		}
		config = new UTLF(new File(conffile)).getContentDict();
		// A file with no content dictionary and a rejected configuration both end the process with
		// status 1.
		if(config == null || !T73.configure(config)) {
			System.err.println("Cannot load config file.");
			System.exit(1);
		}
		T73.initialize();
		start();
		connectGrid();
		System.err.println(T73.getTimeString() + " T73Daemon: started.");
		// This loop never ends. It sleeps IDLING (1000 ms) only after a pass that did nothing, so
		// queued work runs back to back.
		for(;;) {
			if(!poll()) Thread.sleep(IDLING);
		}
	}

	/**
	 * グリッドの一覧（システムプロパティ jp.ac.ixteria.db.t73.servers のURL）に
	 * マシンがあればそのグリッドを使う。
	 */
	static void connectGrid() {
		try {
			T73Grid grid = T73.createT73Grid(T73.getRemoteMachineGrid(new URI(System.getProperty("jp.ac.ixteria.db.t73.servers", T73.DefaultT73MachineGridListURL)).toURL(), "Private"), config);
			// A null or empty grid keeps the current grid. Errors are printed and the daemon runs
			// on without a grid.
			if(grid != null && grid.size() > 0) T73.setT73Grid(grid);
		} catch(UTLFException | URISyntaxException | IOException | NotBoundException ex) {
			System.err.println(ex);
		}
	}

	/**
	 * テーブルと全体の設定を用意し，管理クラスとスレッドを起動してレルムを初期化する。
	 */
	static void start() throws SQLException, UTLFException, IOException {
		// The tables must exist before loadGlobalConfig reads global_context.
		T73.global_context.createTable(false);
		WebDAVOperation.createTable(T73.rdbDAVOperations);
		T73Control.createTable(T73.rdbType73Control);
		loadGlobalConfig(false);

		// The manager is registered before groups load, because loadGlobalGroup needs its normal
		// divisions.
		manager = new Manager();
		T73.setManager(manager);
		T73User.load(false);
		T73Group.loadGlobalGroup(false, manager.getNormalDivisions());

		manager.delayMover = new DelayMover();
		manager.delayMover.start();
		manager.indexMaker = new IndexMaker();
		manager.indexMaker.start(T73.rdbURL);
		manager.message.start(T73.rdbURL);

		manager.initializeAllRealms();
	}

	/**
	 * 全体設定 @設定.xls を読み込んで登録する（refreshがfalseなら登録済みのものを使う）。
	 */
	private static void loadGlobalConfig(boolean refresh) throws IOException {
		T73File ufn = T73File.GlobalConfigDir.concatenate(T73.SpecialFile_GLOBAL_CONFIG_UTLF);
		if(!refresh && T73.global_context.retrieveUTLF(ufn) != null) return;
		UTLF u = T73Workbook.load(T73File.GlobalConfigDir.concatenate(T73.SpecialFile_GLOBAL_CONFIG));
		// If the workbook cannot be loaded, the earlier registration stays.
		if(u != null) T73.global_context.registerUTLF(ufn, u);
	}

	/**
	 * ファイルの処理をそのファイルを管理するレルムに依頼する。
	 * 全体設定フォルダのファイルはその設定を読み直す。
	 */
	private static void process(T73File file, T73User.UID uid) {
		if(file == null || !file.isValid()) return;
		T73Realm realm = manager.getGovernor(file);
		// A file that a realm governs is queued to that realm. Only files outside every realm can
		// trigger a reload of the global settings.
		if(realm != null) {
			realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, file, uid));
			return;
		}
		if(!T73File.GlobalConfigDir.isParentOf(file)) return;
		try {
			switch(file.getName()) {
			case T73.SpecialFile_USER:
				T73User.load(true);
				break;
			case T73.SpecialFile_GROUP:
				T73Group.loadGlobalGroup(true, manager.getNormalDivisions());
				break;
			case T73.SpecialFile_GLOBAL_CONFIG:
				loadGlobalConfig(true);
				break;
			// Other files in the settings folder return without notifying the machines.
			default:
				return;
			}
			manager.notifyContextChanged();
		} catch(UTLFException | IOException ex) {
			System.err.println(file + " : " + ex);
		}
	}

	/**
	 * WebDAVの操作で変更されたファイルを処理する。
	 */
	private static void execute(WebDAVOperation op) {
		if(op.isError()) return;
		String user = op.getUser();
		T73User.UID uid = TextUtility.textIsValid(user) ? new T73User.UID(user) : null;
		// String.valueOf turns a null command into "null", which falls to default instead of
		// failing in the switch.
		switch(String.valueOf(op.getRequestCommand())) {
		case "PUT":
		case "MKCOL":
		case "DELETE":
			process(op.getTarget(), uid);
			break;
		case "MOVE":
			// MOVE processes the old path, so its index is dropped, and the new path. COPY leaves
			// the source unchanged, so only the destination is processed.
			process(op.getTarget(), uid);
			process(op.getDestination(), uid);
			break;
		case "COPY":
			process(op.getDestination(), uid);
			break;
		default:
			break;
		}
	}

	/**
	 * 制御コマンド（"コマンド 引数..."）を実行する。
	 * コマンドは T73Realm.OP の名前（引数はレルムのID，なければ全レルム；PROCESSの引数はファイル），
	 * SWEEP（索引の掃除），EXPORT_INDEX フォルダ（組織のファイル索引の出力）。
	 */
	private static void execute(T73Control ctl) {
		String com = ctl.getCommand();
		String[] args = ctl.getArguments();
		switch(com) {
		case "SWEEP":
			manager.indexMaker.sweep();
			return;
		case "EXPORT_INDEX":
			manager.indexMaker.exportIndex(new File(ctl.getArgument(0)), manager);
			return;
		default:
			break;
		}
		T73Realm.OP op;
		try {
			// An unknown name throws IllegalArgumentException here; it is reported and the control
			// is dropped.
			op = T73Realm.OP.valueOf(com);
		} catch(IllegalArgumentException ex) {
			System.err.println("T73Daemon: unknown control: " + ctl.getControl());
			return;
		}
		if(op == T73Realm.OP.PROCESS) {
			// PROCESS arguments are file paths, processed with no user.
			for(String fn : args) process(new T73File(fn), null);
			return;
		}
		for(T73Realm realm : manager.allRealms) {
			// With no arguments the command goes to every realm.
			if(args.length > 0 && !Arrays.asList(args).contains(realm.getID())) continue;
			realm.addCommand(new T73Realm.Command(op, null, null));
		}
	}

	/**
	 * キューを1件ずつ読み出し，レルムの仕事を実行する。
	 * @return 何か実行した場合はtrue
	 */
	static boolean poll() {
		boolean busy = false;
		WebDAVOperation op = WebDAVOperation.getOldestOperation(T73.rdbDAVOperations);
		if(op != null) {
			execute(op);
			// The row is deleted only after execute returns.
			op.delete();
			busy = true;
		}
		T73Control ctl = T73Control.getOldestControl(T73.rdbType73Control);
		if(ctl != null) {
			execute(ctl);
			ctl.delete();
			busy = true;
		}
		for(T73Realm realm : manager.allRealms) {
			// IDLING is queued only when the realm's queue is empty, so idle commands never pile
			// up ahead of real ones.
			if(realm.hasIdlingJob() && realm.commandQueueIsEmpty()) realm.addCommand(new T73Realm.Command(T73Realm.OP.IDLING, null, null));
			if(realm.hasJob()) {
				realm.execute();
				busy = true;
			}
		}
		IndexMaker.makeIndexPages(manager, false);
		// Messages are sent only once a pass finds no work, so one burst of changes leads to one
		// notification round.
		if(!busy && manager.dispatched) {
			manager.dispatched = false;
			manager.message.notifyMessages();
		}
		return busy;
	}
}
