/*
 * Collects file-change notices for recipients and mails each recipient a digest of them from a
 * background thread. dispatchMessage only queues a notice in memory. The run loop moves queued
 * notices into the type73_message table. Once notifyMessages has raised doNotify, each pass builds
 * one mail for a single recipient and deletes that recipient's rows as it reads them. start
 * creates the table before the thread runs, so register finds it, and terminate lets the loop
 * drain the queue before the thread ends.
 */
package jp.ac.ixteria.db.t73;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;

/**
 * 通知メッセージを扱うクラス
 */
public class T73Message extends Thread {
	
	/**
	 * メッセージを保存するテーブル
	 */
	private static PgRDB.Table rdbTable=new PgRDB.Table("type73_message");
	/**
	 * 情報登録UNIX時刻
	 */
	private static PgRDB.Column c_Age=new PgRDB.Column("c_age","bigint");
	/**
	 * 受信者
	 */
	private static PgRDB.Column c_Recipient=new PgRDB.Column("c_recipient");
	/**
	 * 対象ファイル
	 */
	private static PgRDB.Column c_Path=new PgRDB.Column("c_path");
	/**
	 * 操作者
	 */
	private static PgRDB.Column c_Operator=new PgRDB.Column("c_op");
	/**
	 * コメント
	 */
	private static PgRDB.Column c_Comment=new PgRDB.Column("c_comment");

	/**
	 * テーブルを作成する
	 * @param renew 新規に作成する場合は true
	 * @throws SQLException SQL例外
	 */
	private static void createTable(boolean renew) throws SQLException{
		// With renew false the table is built only when missing and its rows are kept; with renew
		// true it is dropped and rebuilt with the five columns.
		if (renew || !T73.t73rdb_cluster.exists(rdbTable)) {
			T73.t73rdb_cluster.dropTable(rdbTable);
			T73.t73rdb_cluster.createTable(rdbTable,c_Age,c_Recipient,c_Path,c_Operator,c_Comment);
		}
	}

	/**
	 * 登録情報
	 */
	public static class MessageContent implements Serializable {
		/**
		 * 情報登録UNIX時刻
		 */
		public long age;
		/**
		 * 受信者
		 */
		public T73User.UID recipient;
		/**
		 * 対象ファイル
		 */
		public T73File path;
		/**
		 * 操作者
		 */
		public T73User.UID operator;
		/**
		 * コメント
		 */
		public String comment="";
		/**
		 * コンストラクタ
		 */
		MessageContent(){
			// Used when a row is read back; executeNotify then overwrites age and every other
			// field with the stored values.
			this.age=ChronoUtility.nowAsEpochMillisecond();
		}
		/**
		 * コンストラクタ
		 */
		MessageContent(T73User.UID r,T73File p,T73User.UID o,String c){
			this.age=ChronoUtility.nowAsEpochMillisecond();
			this.recipient=r;
			this.path=p;
			this.operator=o;
			this.comment=c;
		}
		/**
		 * 登録用の値を生成する
		 */
		List<PgRDB.Value> createValues(){
			// recipient, path and operator must be non-null here, or the toString and getPath
			// calls throw.
			var values=new ArrayList<PgRDB.Value>();
			values.add(c_Age.createValue(this.age));
			values.add(c_Recipient.createValue(this.recipient.toString()));
			values.add(c_Path.createValue(this.path.getPath()));
			values.add(c_Operator.createValue(this.operator.toString()));
			values.add(c_Comment.createValue(this.comment));
			return values;
		}
	}

	/**
	 * メッセージをデータベースに登録する
	 * @param ci 登録情報
	 */
	static boolean register(MessageContent ci){
		try {
			T73.t73rdb_cluster.insertInto(rdbTable,ci.createValues());
			return true;
		} catch (SQLException ex) {
			// A failure is only logged and reported as false; the caller has already taken the
			// notice off the queue, so it is not retried.
			T73RDB.printSQLError(System.err,"T73Message.register()",ex);
			return false;
		}
	}

	/**
	 * 指定受信者・対象ファイルに相当するメッセージをデータベースから削除する
	 * @param recipient 受信者UID
	 * @param path 対象ファイル
	 */
	static boolean remove(T73User.UID recipient,T73File path){
		try {
			PgRDB.Where where=new PgRDB.Where();
			where.append(c_Recipient.eq(recipient.toString()));
			// A null path widens the delete to every stored message for the recipient.
			if (path!=null) where.append(c_Path.eq(path.getPath()));
			T73.t73rdb_cluster.deleteFrom(rdbTable,where);
			return true;
		} catch (SQLException ex) {
			T73RDB.printSQLError(System.err,"T73Message.remove()",ex);
			return false;
		}
	}

	/**
	 * サービス待機間隔(ms)
	 */
	private final long IDLING=10000;
	/**
	 * スレッド終了指示
	 */
	private boolean terminate=false;
	/**
	 * 即時通知実行指示
	 */
	private boolean doNotify=false;
	/**
	 * 通知済みの受信者
	 */
	private Set<String> notifiedRecipient=new HashSet<>();

	/**
	 * スレッドを開始する
	 */
	public void start(String rdbURL) throws SQLException{
		createTable(false);
		super.start();
	}

	/**
	 * スレッドを終了する
	 */
	public void terminate() throws SQLException{
		// The flag is set before the interrupt so the woken loop exits once the queue is empty;
		// join is retried because an interrupt of the caller would otherwise end the wait early.
		terminate=true;
		interrupt();
		while (isAlive()) {
			try {
				join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * メッセージキュー
	 */
	private BlockingQueue<MessageContent> messages=new LinkedBlockingQueue<>();

	/**
	 * 通知メッセージを受け付ける
	 * @param recipient 受信者
	 * @param path 対象ファイル
	 * @param operator 操作者
	 * @param comment コメント
	 */
	public void dispatchMessage(T73User.UID recipient,T73File path,T73User.UID operator,String comment){
		MessageContent mc=new MessageContent(recipient,path,operator,comment);
		while(true){
			try {
				// The queue is an unbounded LinkedBlockingQueue, so offer normally succeeds at
				// once; the retry only matters when the caller is interrupted, and that interrupt
				// is swallowed.
				boolean offered=messages.offer(mc,1000,TimeUnit.MILLISECONDS);
				if (offered) break;
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * セパレータ
	 */
	private static final String SEPARATOR="================================================================================";
	/**
	 * メッセージキューをデータベースに登録する
	 */
	private void messageToQueue(){
		while(!messages.isEmpty()){
			try {
				// A poll that times out or is interrupted, for example by notifyMessages, just
				// loops again, so every notice taken is passed to register.
				MessageContent mc=messages.poll(1000,TimeUnit.MILLISECONDS);
				if (mc==null) continue;
				register(mc);
			} catch (InterruptedException e) {
			}
		}
	}
	/**
	 * 通知を実行する
	 */
	private void executeNotify(){
		T73User.UID recipient=null;
		Map<T73File,MessageContent> mcs=new LinkedHashMap<>();
		try {
			// Recipients arrive grouped in ascending order, and recipient is overwritten each
			// time. The last valid one not in notifiedRecipient wins: for a, b and c it picks c.
			for(String recip:T73.t73rdb_cluster.select1(new PgRDB.Fields(c_Recipient),new PgRDB.From(rdbTable),new PgRDB.GroupBy(c_Recipient),new PgRDB.OrderBy(c_Recipient))){
				if(!TextUtility.textIsValid(recip) || notifiedRecipient.contains(recip)) continue;
				recipient=new T73User.UID(recip);
			}
			if(recipient!=null){
				// Rows come oldest first. A later row for the same file replaces the earlier value
				// in mcs but keeps its first position, so each file appears once with its newest
				// operator and time.
				for(List<String> res:T73.t73rdb_cluster.select(new PgRDB.Fields(c_Age,c_Recipient,c_Path,c_Operator,c_Comment),new PgRDB.From(rdbTable),new PgRDB.Where(c_Recipient.eq(recipient.toString())),new PgRDB.OrderBy(c_Age))){
					if(res.size()!=5) continue;
					MessageContent mc=new MessageContent();
					int i=0;
					mc.age=TextUtility.textToLong(res.get(i++));
					mc.recipient=new T73User.UID(res.get(i++));
					mc.path=new T73File(res.get(i++));
					mc.operator=new T73User.UID(res.get(i++));
					mc.comment=res.get(i++);
					mcs.put(mc.path,mc);
					// The rows are deleted as they are read, before the mail is built, so a notice
					// filtered out below is not kept for a later pass.
					remove(mc.recipient,mc.path);
				}
			}
		} catch (SQLException ex) {
			T73RDB.printSQLError(System.err,this.getClass()+".executeNotify()",ex);
		}
		// doNotify is cleared only when nothing was found; otherwise run calls again next cycle
		// and takes the next recipient left in the table.
		if (recipient==null || mcs.size()<=0) {
			doNotify=false;
			return;
		}
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		T73User recip=T73User.get(recipient);
		if (recip!=null) pw.print(recip.getLifeName()+"（"+recipient+"）"); else pw.print(recipient);
		pw.println(" 殿");
		pw.println();
		pw.println("平素より「情報管理活用システム」の運用に御協力頂きありがとうございます．");
		pw.println("さて，貴方が通知先として設定されているエリアに下記のファイル登録または更新がありましたことをお知らせします．");
		pw.println();
		int notifies=0;
		for(MessageContent mc:mcs.values()){
			// Changes made by the recipient themself and files that no longer exist are left out
			// and do not count toward notifies.
			if (recipient.equals(mc.operator)) continue;
			if (!mc.path.isFile()) continue; // ファイルが既に削除されている場合は通知しない
			pw.println(SEPARATOR);
			T73File folder=mc.path.getParentT73File();
			T73Realm realm=T73.t73manager.getGovernor(mc.path);
			if (realm!=null) {
				T73.T73Location loc=T73.whereIsIn(mc.path);
				pw.println("サーバ(場所):   "+T73.getLocationName(loc));
				pw.println("フォルダ:          "+T73.getServerURL(loc, false)+folder+"/");
			} else {
				pw.println("フォルダ:          "+folder+"/");
			}
			pw.println("ファイル名:       "+mc.path.getName());
			pw.print("操作者:          ");
			T73User op=T73User.get(mc.operator);
			if (op!=null) pw.print(op.getLifeName()+"（"+mc.operator+"）"); else pw.print(mc.operator);
			pw.println();
			// age is in epoch milliseconds and is shown in the server's default time zone.
			pw.println("操作日時:       "+ChronoUtility.toDateTimeText(ChronoUtility.epochMillisecondToDateTime(mc.age).withZoneSameInstant(ZoneId.systemDefault())));
			notifies++;
		}
		pw.println(SEPARATOR);
		pw.println();
		pw.println("（注）削除されたファイルについての通知は行っていません．");
		pw.println();
		pw.println("--- "+T73.MailSenderLifename);
		pw.close();
		// The body is always built, but mail goes out only if at least one entry passed the
		// filters above.
		if (notifies>0){
			T73Notifier.sendMessage(recipient+"@university.example","【お知らせ】情報管理活用システム",sw.getBuffer());
			// 送信者アドレスにも控えを送る
			T73Notifier.sendMessage(T73.MailSenderAddress,"【お知らせ】情報管理活用システム",sw.getBuffer());
		}
	}
	/**
	 * サービス実行
	 */
	public void run(){
		// The queue is flushed before executeNotify so notices dispatched earlier are in the table
		// when it is read.
		while (!terminate || !messages.isEmpty()) {
			if (!messages.isEmpty()) messageToQueue();
			if (doNotify) executeNotify();
			try {
				this.sleep(IDLING);
			} catch (InterruptedException e) {}
		}
	}
	/**
	 * 通知の実行を指示する
	 */
	public void notifyMessages(){
		// A fresh set makes every recipient eligible again, and the interrupt cuts the 10 second
		// sleep short so notification starts at once.
		this.notifiedRecipient=new HashSet<>();
		this.doNotify=true;
		this.interrupt();
	}

}
