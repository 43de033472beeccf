/*
 * Extends the PostgreSQL RDB layer with tables that carry two common bigint columns, a
 * registration time (c_age) and a retrieval time (c_retr), and with columns whose values are
 * Logistics IDs. An ExtRDBTable collects delete/insert requests in a buffer under a lock. Once the
 * buffer reaches its threshold, it is moved as one batch into a bounded queue. Batches are run
 * against the cluster by whichever thread calls tryRegist, limited by a semaphore, and the
 * executed request count builds toward a threshold that triggers ANALYZE. create must be called
 * first, because every other table operation does nothing while the cluster is unset.
 */
package jp.ac.ixteria.db.logistics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * 拡張RDB.
 */
public class ExtRDB extends PgRDB {

	/**
	 * 登録時刻を保持するカラム.
	 */
	public static Column c_age = new Column("c_age", "bigint").notNull();
	/**
	 * 抽出(Retrieve)時刻を保持するカラム.
	 */
	public static Column c_retr = new Column("c_retr", "bigint").notNull();

	/**
	 * 遅延削除/挿入リストをキューへ渡す基準サイズ.
	 */
	private static final int SQL_BUFSIZE = 512;
	/**
	 * 実行待ちキューのサイズ.
	 */
	private static final int REGIST_QUEUE_SIZE = 64;
	/**
	 * パラレルレジスト数の初期値.
	 */
	private static final int NUM_REGISTERs = 1;
	/**
	 * 解析しきい値の初期値.
	 */
	private static final long ANALYZE_LIMIT = 65536L;

	/**
	 * コンストラクタ.
	 * @param url RDBの接続URL.
	 */
	public ExtRDB(String url) {
		super(url);
	}

	/**
	 * 共通の値セット.
	 */
	public static class CommonValues {
		/**
		 * 抽出(Retrieve)時刻.
		 */
		public long v_retr;

		/**
		 * 抽出(Retrieve)時刻の設定.
		 * @param retr 抽出(Retrieve)時刻.
		 */
		public void setRetrieved(long retr) {
			v_retr = retr;
		}

		/**
		 * 抽出(Retrieve)時刻の設定.
		 * @param retr 抽出(Retrieve)時刻.
		 */
		public void setRetrieved(String retr) {
			// Conversion is left to TextUtility.textToLong, so the result for text that is not a
			// number is decided there.
			v_retr = TextUtility.textToLong(retr);
		}

		/**
		 * 抽出(Retrieve)時刻の取得.
		 * @return 抽出(Retrieve)時刻.
		 */
		public long getRetrieved() {
			return v_retr;
		}
	}

	/**
	 * 共通の値セットを追加.
	 * @param now 挿入時刻 
	 * @param retr 抽出時刻
	 * @param values カラム値の集合 
	 * @return 共通の値セットを追加後のカラム値集合
	 */
	protected static Collection<Value> addCommonValues(long now, long retr,
			Collection<Value> values) {
		// The two common values always come first, followed by the caller's values; with null
		// values the result holds only c_age and c_retr.
		ArrayList<Value> cvs = new ArrayList<Value>();
		cvs.add(c_age.createValue(now));
		cvs.add(c_retr.createValue(retr));
		if (values != null) {
			cvs.addAll(values);
		}
		return cvs;
	}

	/**
	 * Column whose values are the first local part of Logistics IDs, checked through an optional
	 * ID handler; without a handler the ID-based methods throw NullPointerException and parsing
	 * returns an empty list.
	 */
	public static class ExtRDBColumn extends Column {
		/**
		 * コンストラクタ.
		 * @param name カラム名.
		 * @param type カラムの型.
		 * @param isArray 配列なら{@code true}.
		 * @param hdr ID種別ハンドラ.
		 */
		public ExtRDBColumn(String name, String type, boolean isArray, Logistics.IdHandler hdr) {
			super(name, type, isArray);
			this.idHdr = hdr;
		}

		/**
		 * コンストラクタ.
		 * @param name カラム名.
		 * @param hdr ID種別ハンドラ.
		 */
		public ExtRDBColumn(String name, Logistics.IdHandler hdr) {
			super(name);
			this.idHdr = hdr;
		}

		/**
		 * ID種別ハンドラ.
		 */
		Logistics.IdHandler idHdr = null;

		/**
		 * ID種別ハンドラがあるかどうかの問い合わせ.
		 * @return true : あり. false : なし.
		 */
		public boolean hasIdHandler() {
			return (idHdr != null);
		}

		/**
		 * カラム値(String)からLogisticsIDのリストへの変換.
		 * @param value カラム値.
		 * @return 変換されたLogisticsIDのリスト.
		 */
		public List<Logistics.Id> parseToLogisticsIds(String value) {
			// Texts the handler rejects are dropped silently, so the list can be shorter than the
			// input; e.g. an array of three texts with one invalid yields two IDs.
			List<Logistics.Id> list = new ArrayList<>();
			if (idHdr == null) {
				return list;
			}
			if (isArray()) {
				for (String v :  parseArrayValue(value)) {
					if (idHdr.checkIDText(v)) {
						list.add(idHdr.createId(v));
					}
				}
			} else {
				if (idHdr.checkIDText(value)) {
					list.add(idHdr.createId(value));
				}
			}
			return list;
		}

		/**
		 * LogisticsIdに対応したカラム値の作成.
		 * NULLかどうかの判定のため通常はsuper.createValueを使うが,LogisticsIDのチェックも行い,ID種別ハンドラがセットされていないなら例外が発生する.
		 * @param id
		 * @return カラム値
		 */
		public Value createValue(Logistics.Id id) {
			if (idHdr == null) {
				throw new NullPointerException("ExtRDBColumn(" + getName()
							+ ").createValue().idHdr is not defined.");
			}
			// An ID of another kind only prints a warning; the value is still built from its first
			// local part.
			if (!idHdr.isHandlerOf(id)) {
				System.err.println("ExtRDBColumn(" + getName()
							+ ").createValue().idHdr cannot not Handle :" + id);
			}
			return super.createValue(id.getLocalId(1));
		}

		/**
		 * LogisticsIDに対応したカラム(配列)値の作成.
		 * NULLかどうかの判定のため通常はsuper.createValueを使うが,LogisticsIDのチェックも行い,ID種別ハンドラがセットされていないなら例外が発生する.
		 * @param ids
		 * @return カラム値
		 */
		public Value createValue(Collection<Logistics.Id> ids) {
			if (idHdr == null) {
				throw new NullPointerException("ExtRDBColumn(" + getName()
							+ ").createValue().idHdr is not defined.");
			}
			List<String> list = new ArrayList<>();
			for (Logistics.Id id : ids) {
				if (!idHdr.isHandlerOf(id)) {
					System.err.println("ExtRDBColumn(" + getName()
								+ ").createValue().idHdr cannot not Handle :" + id);
				}
				list.add(id.getLocalId(1));
			}
			// Passed as a String array so the parent builds an array-typed value; an empty
			// collection gives an empty array.
			return super.createValue(list.toArray(new String[0]));

		}

		/**
		 * LogisticsIDに対する等号(=)の述語生成.
		 * NULLかどうかの判定のため通常はsuper.eqを使うが,LogisticsIDのチェックも行い,ID種別ハンドラがセットされていないなら例外が発生する.
		 * @param id LogisticsID.
		 * @return ColumnとLogisticsIDの等号(=)述語.
		 */
		public Condition eq(Logistics.Id id) {
			if (idHdr == null) {
				throw new NullPointerException("ExtRDBColumn(" + getName()
					+ ").createValue().idHdr is not defined.");
			}
			if (!idHdr.isHandlerOf(id)) {
				System.err.println("ExtRDBColumn(" + getName()
					+ ").eq().idHdr cannot not Handle :" + id);
			}
			return super.eq(id.getLocalId(1));
		}
	};

	/**
	 * 拡張データベースのテーブル.
	 */
	public static class ExtRDBTable implements ExtRDBCluster.TableInf {
		/**
		 * Set by create; while it is null, every queue, index and delete method returns without
		 * acting.
		 */
		private ExtRDBCluster<ExtRDB> extrdbCluster;
		private Table table;
		public Table getTable() { return table; }
		public String getName() { return table.getName(); }
		/**
		 * Holds the user columns only; c_age and c_retr are put in front of them when the table is
		 * created.
		 */
		private ArrayList<Column> l_columns = new ArrayList<Column>();
		/**
		 * コンストラクター.
		 * c_age,c_retrは自動的に追加される.
		 * @param ta
		 * @param columns
		 */
		public ExtRDBTable(Table ta, Column... columns) {
			table = ta;
			for (Column c : columns) {
				l_columns.add(c);
			}
		}
		/**
		 * コンストラクター.
		 * c_age,c_retrは自動的に追加される.
		 * @param name
		 * @param columns
		 */
		public ExtRDBTable(String name, Column... columns) {
			this(new Table(name),columns);
		}

		/**
		 * テーブルのセットアップ.
		 * ExtRDBTableを使う場合は必ず実行すること.
		 * @param cluster 接続クラスタ.
		 * @param renew テーブルが存在する場合に消去して再生成する場合に{@code true}を指定する.
		 * @return テーブルの生成(またはリフレッシュ)に成功した場合は{@code true}.
		 */
		public boolean create(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
			// The cluster is stored and the table registered before the existence check, so an
			// existing table is still usable when false is returned.
			extrdbCluster = cluster;
			if (extrdbCluster == null) {
				return false;
			}
			cluster.defineTable(this);
			try {
				if (!renew && extrdbCluster.exists(table)) {
					return false;
				}
				// Reached when renew is true or the table is missing; any existing table and its
				// rows are dropped first.
				extrdbCluster.dropTable(table);
				ArrayList<Column> cols = new ArrayList<>();
				cols.add(c_age);
				cols.add(c_retr);
				cols.addAll(l_columns);
				extrdbCluster.createTable(table, cols);
				extrdbCluster.createIndex(table, c_age, false);
				extrdbCluster.createIndex(table, c_retr, false);
				// SELECT is granted to PUBLIC, so every database role can read the created table.
				extrdbCluster.grantTableTo(table, "SELECT", "PUBLIC");
				return true;
			} catch (SQLException ex) {
				printSQLError(System.err, "create(" + table.getName() + ")", ex);
				return false;
			}
		}

		/**
		 * 1カラムからなる索引の定義.
		 * @param col 索引のカラム.
		 * @param unique 重複は存在しないなら{@code true}.
		 * @return 索引作成用SQL.
		 */
		public String createIndex(Column col, boolean unique) {
			if (extrdbCluster == null) {
				return null;
			}
			try {
				// Returns the SQL text the cluster produced, or null when the cluster is unset or
				// the statement fails.
				return extrdbCluster.createIndex(table, col, unique);
			} catch (SQLException ex) {
				printSQLError(System.err, "createIndex(" + table.getName() + ")", ex);
				return null;
			}
		}

		/**
		 * 複数カラムからなる索引の定義.
		 * @param unique 重複は存在しないなら{@code true}.
		 * @param cols 索引のカラム.
		 * @return 索引作成用SQL.
		 */
		public String createIndex(boolean unique, Column... cols) {
			if (extrdbCluster == null) {
				return null;
			}
			try {
				return extrdbCluster.createIndex(table, unique, cols);
			} catch (SQLException ex) {
				printSQLError(System.err, "createIndex(" + table.getName() + ")", ex);
				return null;
			}
		}

		/**
		 * レプリカの同一性を決める索引の再定義.
		 * @param indexName 索引名.
		 */
		public void setReplicaIdentity(String indexName) {
			if (extrdbCluster == null || !TextUtility.textIsValid(indexName)) {
				return;
			}
			try {
				// REPLICA IDENTITY is changed outside a transaction; a failure is only printed.
				extrdbCluster.executeCommandOutsideOfTransaction("ALTER TABLE " + table.getName()
						+ " REPLICA IDENTITY USING INDEX " + indexName);
			} catch (SQLException ex) {
				printSQLError(System.err, "createReplicaIdentity(" + table.getName() + ")", ex);
				return;
			}
		}

		/**
		 * 遅延削除/挿入リスト.
		 */
		private ArrayList<DeleteInsert> l_deleteInserts = new ArrayList<>();

		/**
		 * 遅延削除/挿入リクエストの登録(単一).
		 * @param retr 抽出時刻.
		 * @param delete 削除述語(この述語に一致するものを一旦削除する.ただし{@code null}なら削除しない).
		 * @param values カラムの値(この値で挿入するが,{@code null}なら挿入しない)
		 */
		public void deleteAndInsert(long retr, Where delete, Collection<Value> values) {
			if (extrdbCluster == null) {
				return;
			}
			// Rows queued by one call share this registration time.
			long now = ChronoUtility.nowAsEpochMillisecond();
			ArrayList<DeleteInsert> list = null;
			synchronized (l_deleteInserts) {
				// Appending and taking the batch happen under one lock, so two threads cannot take
				// the same requests; the batch is then queued outside the lock.
				l_deleteInserts.add(new DeleteInsert(delete, addCommonValues(now, retr, values)));
				// A batch is taken only when the buffer holds at least 512 times the scale
				// requests; e.g. scale 0.5 gives 256, and a smaller buffer waits for a later call
				// or for flush.
				list = retrieveList((int)(SQL_BUFSIZE * sql_bufferScale));
			}
			offerRegist(list);
		}
		/**
		 * 遅延削除/多重挿入リクエストの登録(複数).
		 * @param retr 抽出時刻.
		 * @param delete 削除述語(この述語に一致するものを一旦削除する.ただし{@code null}なら削除しない).最初の挿入時のみ有効.
		 * @param valuess カラムの値のリスト(この値で挿入する).
		 */
		public void deleteAndMultipleInsert(long retr, Where delete, Collection<? extends Collection<Value>> valuess) {
			if (extrdbCluster == null) {
				return;
			}
			long now = ChronoUtility.nowAsEpochMillisecond();
			ArrayList<DeleteInsert> list = null;
			synchronized (l_deleteInserts) {
				for (Collection<Value> values : valuess) {
					// now++ gives each row its own registration time, e.g. three rows get now,
					// now+1 and now+2. delete is cleared after the first request, so the deletion
					// runs once, ahead of all inserts.
					l_deleteInserts.add(new DeleteInsert(delete, addCommonValues(now++, retr, values)));
					delete = null;
				}
				list = retrieveList((int)(SQL_BUFSIZE * sql_bufferScale));
			}
			offerRegist(list);
		}
		
		/**
		 * 遅延削除リクエストの登録.
		 * @param delete 削除述語.
		 */
		public void delete(Where delete) {
			if (extrdbCluster == null) {
				return;
			}
			ArrayList<DeleteInsert> list = null;
			synchronized (l_deleteInserts) {
				// A null value collection makes this a delete-only request.
				l_deleteInserts.add(new DeleteInsert(delete, null));
				list = retrieveList((int)(SQL_BUFSIZE * sql_bufferScale));
			}
			offerRegist(list);
		}

		/**
		 * 遅延削除/挿入リストの獲得.
		 * @param reqSize 要求数.既に登録されたリストサイズがこの値未満の場合は{@code null}(指定値が{@code 0}の場合は無条件)
		 * @return 遅延削除/挿入リスト(空の場合は{@code null})
		 */
		private ArrayList<PgRDB.DeleteInsert> retrieveList(int reqSize) {
			// A reqSize of 0 takes any non-empty buffer, which flush relies on; a copy is returned
			// and the buffer cleared so later requests start a new batch.
			synchronized (l_deleteInserts) {
				if (l_deleteInserts.isEmpty()) {
					return null;
				}
				if (l_deleteInserts.size() < reqSize) {
					return null;
				}
				ArrayList<PgRDB.DeleteInsert> list = new ArrayList<>(l_deleteInserts);
				l_deleteInserts.clear();
				return list;
			}
		}

		/**
		 * 遅延削除/挿入の実行待ちキュー.
		 */
		private LinkedBlockingQueue<ArrayList<DeleteInsert>> queue_regist_list 
			= new LinkedBlockingQueue<>(REGIST_QUEUE_SIZE);
		/**
		 * 遅延削除/挿入リストの登録.
		 * @param list 遅延削除/挿入リスト
		 */
		private void offerRegist(ArrayList<DeleteInsert> list) {
			// While the 64-slot queue is full, the caller runs one queued batch itself, waiting up
			// to 100 ms for a permit, until its own batch fits.
			if (list != null && !list.isEmpty()) {
				while (!queue_regist_list.offer(list)) {
					tryRegist(false, 100);
				}
			}
			// Callers also help drain once the queue is at least half full: 32 queued batches give
			// one try and 64 give two; the loop stops at the first try that runs nothing.
			int tries = queue_regist_list.size() * 2 / REGIST_QUEUE_SIZE;
			for (int i = 0; i < tries && tryRegist(false, 0); i++) {
			}
		}

		/**
		 * Multiplies SQL_BUFSIZE to give the batch threshold used by the request methods.
		 */
		private double sql_bufferScale = 1.0;

		/**
		 * SQLバッファサイズの設定.
		 * @param s スケール値
		 */
		public void setSQLBufferScale(double s) {
			sql_bufferScale = s;
		}

		/**
		 * Executed request count that triggers ANALYZE; idling checks against a quarter of it.
		 */
		private long analyze_limit = ANALYZE_LIMIT;

		/**
		 * 解析しきい値の設定.
		 * @param limit 解析しきい値
		 */
		public void setAnalyzeLimit(long limit) {
			analyze_limit = limit;
		}

		/**
		 * パラレルレジスト数.
		 */
		private int num_registers = NUM_REGISTERs;
		/**
		 *  パラレルレジスト用セマフォ.
		 */
		private Semaphore sem_registers = new Semaphore(num_registers, true);

		/**
		 * パラレルレジスト数の設定.
		 * 本クラスでは遅延実行のために「実行キュー」を内部保持している.
		 * @param n パラレルレジスト数(1以上の値)
		 */
		public void setRegisters(int n) {
			// Permits change by the difference; lowering the count takes permits uninterruptibly,
			// so it blocks until enough running batches release theirs.
			int diff = n - num_registers;
			if (diff > 0) {
				sem_registers.release(diff);
			} else if (diff < 0) {
				sem_registers.acquireUninterruptibly(-diff);
			}
			num_registers = n;
		}

		/**
		 * Attempts per batch before its last SQL error is printed and the batch is dropped.
		 */
		int RETRYs = 16;

		/**
		 * Requests executed since the last ANALYZE.
		 */
		AtomicLong cnt_updates = new AtomicLong(0);

		/**
		 * 更新数が発動値に達したらテーブルの統計情報を再生成する.
		 * @param inc カウント値(0なら解析を専用に行う)
		 * @param limit 発動値
		 * @return 統計情報を再生成した場合は{@code true}.
		 */
		private boolean checkpoint_doAnalyze(long inc, long limit) {
			// The limit is subtracted first, so the sign tells whether the threshold is reached.
			// E.g. count 65000, inc 600, limit 65536: cnt is 64, the count drops to 0 and ANALYZE
			// runs. Below the threshold the limit is added back, leaving count plus inc; if
			// ANALYZE fails, the count is left at the limit, so the next call tries again.
			long cnt = cnt_updates.addAndGet(inc - limit);
			if (cnt >= 0) {
				cnt_updates.addAndGet(-cnt);
				try {
					extrdbCluster.analyze(table);
					return true;
				} catch (SQLException ex) {
					printSQLError(System.err, "checkpoint_doAnalyze(" + table.getName() + ")", ex);
				}
			}
			cnt_updates.addAndGet(limit);
			return false;
		}

		/**
		 * 遅延削除/挿入リストの実行.
		 * @param force キューが空になるまで待機して実行する場合は{@code true}.
		 * @param wait {@code force}が{@code false}の場合,他の実行が終わるのを待つ時間(ミリ秒)
		 * @return 実行されたリストがあれば{@code true}.
		 */
		private boolean tryRegist(boolean force, long wait) {
			if (extrdbCluster == null) {
				return false;
			}
			int cnt = 0;
			// Without force, one batch is run per call after waiting at most wait ms for a permit;
			// with force, the thread blocks for permits and drains the queue until it is empty.
			while (!queue_regist_list.isEmpty()) {
				boolean acquired = false;
				if (!force) {
					try {
						if (!(acquired = sem_registers.tryAcquire(wait, TimeUnit.MILLISECONDS))) {
							return false;
						}
					} catch (InterruptedException ex) {
						return false;
					}

				}
				if (!acquired) {
					sem_registers.acquireUninterruptibly();
				}
				try {
					// Another thread may take the last batch between the isEmpty check and this
					// poll, so null simply ends the call.
					ArrayList<DeleteInsert> list = queue_regist_list.poll();
					if (list == null) {
						return false;
					}
					if (!list.isEmpty()) {
						SQLException sqlEx = null;
						// Up to 16 attempts; each failure sleeps (i+1) seconds times a random
						// factor between 0.5 and 1.5, e.g. 0.5 to 1.5 s after the first and 1 to 3
						// s after the second.
						for (int i = 0; i < RETRYs; ++i) {
							sqlEx = null;
							try {
								extrdbCluster.multipleDeleteAndInsert(table, list);
							} catch (SQLException ex) {
								sqlEx = ex;
								try {
									Thread.sleep((long)((i+1)*1000*(0.5+Math.random())));
								} catch (InterruptedException ex2) {
								}
								continue;
							}
							break;
						}
						if (sqlEx != null) {
							printSQLError(System.err, "tryRegist(" + table.getName() + ")", sqlEx);
						}
						// The batch is counted and added to the ANALYZE count whether or not its
						// last attempt succeeded.
						++cnt;
						checkpoint_doAnalyze(list.size(), analyze_limit);
					}
				} finally {
					// Released in finally, so the permit is returned on every exit path.
					sem_registers.release();
				}
				if (!force) {
					break;
				}
			}
			return (cnt > 0);
		}
		
		/**
		 * 統計情報の再生成.
		 * @param force 他の実行が終わるまで待機する場合は{@code true}.
		 * @param limit この値回数処理を行うまで実行を控える.
		 * @param wait {@code force}が{@code false}の場合,他の実行が終わるのを待つ時間(ミリ秒)
		 * @return 実行された.
		 */
		private boolean tryAnalyze(boolean force, long limit, long wait) {
			if (extrdbCluster == null) {
				return false;
			}
			// Takes a permit the same way tryRegist does, so with the default single permit
			// ANALYZE and batch execution never overlap.
			boolean acquired = false;
			if (!force) {
				try {
					if (!(acquired = sem_registers.tryAcquire(wait, TimeUnit.MILLISECONDS))) {
						return false;
					}
				} catch (InterruptedException ex) {
					return false;
				}
			}
			if (!acquired) {
				sem_registers.acquireUninterruptibly();
			}
			try {
				// inc 0 only compares the current count with limit.
				return checkpoint_doAnalyze(0, limit);
			} finally {
				sem_registers.release();
			}
		}

		/**
		 * アイドリング処理.
		 * @return 0以外ならアイドリング処理継続(リストの残)
		 */
		@Override
		public int idling() {
			// Queued batches come first; only an empty queue lets an idle pass try ANALYZE at a
			// quarter of the threshold, e.g. 16384 for the default 65536. The returned queue
			// length tells the cluster whether work remains.
			if (!queue_regist_list.isEmpty()) {
				tryRegist(false, 100);
			} else {
				tryAnalyze(false, analyze_limit / 4, 100);
			}
			return queue_regist_list.size();
		}

		/**
		 * キューの強制実行・リフレッシュ.
		 */
		@Override
		public void flush() {
			if (extrdbCluster == null) {
				return;
			}
			ArrayList<DeleteInsert> list = null;
			synchronized (l_deleteInserts) {
				// Size 0 takes whatever is buffered, so requests below the threshold are queued
				// too before the queue is drained with force.
				list = retrieveList(0);
			}
			offerRegist(list);
			tryRegist(true, 0);
		}

		/**
		 * 指定の時刻より前に登録されたデータを削除する.
		 * @param before 指定の時刻
		 */
		@Override
		public void sweep(long before) {
			if (extrdbCluster == null) {
				return;
			}
			synchronized (l_deleteInserts) {
				// The delete of rows registered before the given time is appended without taking a
				// batch; flush then queues and runs it together with everything else buffered.
				l_deleteInserts.add(new DeleteInsert(
						new Where(c_age.lt(before)), null));
			}
			flush();
		}
	}
	
	/**
	 * 拡張DBに格納したコンテントをカプセル化形式(Encapsulated UTLF)で取得する.
	 * @param id UTLFのID
	 * @param title タイトル
	 * @param table テーブル
	 * @param c_content コンテントのカラム
	 * @param condition 抽出条件
	 * @param mimetype コンテントのMIMEタイプ
	 * @param scope スコープ
	 * @return コンテント(日付は抽出時刻).見つからない場合やエラーの場合は{@code null}.
	 */
	public static UTLF extrdbRetrieveContentAsEncapsulatedUTLF(UTLFId id, String title, 
			ExtRDBTable table, Column c_content, Condition condition, String mimetype, String scope) {
		try {
			// Reads c_retr and the content column of a matching row through the shared Logistics
			// cluster; fewer than two fields gives null.
			List<String> list = Logistics.extrdbCluster.select1row(new Fields(c_retr, c_content), new From(table.getTable()), new Where(condition));
			if (list == null || list.size() < 2) {
				return null;
			}
			long tm_retr = TextUtility.textToLong(list.get(0));
			String content = list.get(1);
			UTLF u = UTLFFactory.createEncapsulatedUTLF(id, title, content, mimetype, scope);
			// The UTLF date is the retrieval time stored in the row, not the current time.
			u.setDate(ChronoUtility.epochMillisecondToDateTime(tm_retr));
			return u;
		} catch (SQLException ex) {
			printSQLError(System.err, "ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF", ex);
			return null;
		} catch (UTLFException ex) {
			// A UTLF construction error is printed and falls through to return null.
			ex.printStackTrace(System.err);
		}
		return null;
	}
}
