/*
 * Queues file-change messages in memory, stores them in the type73_message table from a background
 * thread, and on request turns stored rows into notification mails. dispatchMessage blocks until
 * the queue accepts a message. Each cycle, run drains the queue into the table. Once
 * notifyMessages has set doNotify and interrupted the sleep, run also calls executeNotify, which
 * reads and deletes one recipient's rows, formats them into a mail body and sends it. start must
 * be called so the table exists before the thread runs, and after terminate the loop keeps going
 * until the queue is empty.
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

public class T73Message extends Thread {
    
    /**
     * c_age is declared bigint; the other columns use the Column default type.
     */
    private static PgRDB.Table rdbTable = new PgRDB.Table("type73_message");
    private static PgRDB.Column c_Age = new PgRDB.Column("c_age","bigint");
    private static PgRDB.Column c_Recipient = new PgRDB.Column("c_recipient");
    private static PgRDB.Column c_Path = new PgRDB.Column("c_path");
    private static PgRDB.Column c_Operator= new PgRDB.Column("c_op");
    private static PgRDB.Column c_Comment = new PgRDB.Column("c_comment");
    
    private static void createTable(boolean renew) throws SQLException {
        // With renew false the table is dropped and recreated only when it does not exist yet;
        // with renew true any existing rows are discarded.
        if (renew || !T73.t73rdb_cluster.exists(rdbTable)){
            T73.t73rdb_cluster.dropTable(rdbTable);
            T73.t73rdb_cluster.createTable(rdbTable,new PgRDB.Column[]{c_Age,c_Recipient,c_Path,c_Operator,c_Comment});
        }
    }
    
    /**
     * One queued or stored message; age is stamped with the current epoch milliseconds at
     * construction, not at insertion.
     */
    public static class MessageContent implements Serializable {
        public long age;
        public T73User.UID recipient;
        public T73File path;
        public T73User.UID operator;
        public String comment = "";
        MessageContent() { age = ChronoUtility.nowAsEpochMillisecond(); }
        MessageContent(T73User.UID recipient,T73File path,T73User.UID operator,String comment){
            this.age = ChronoUtility.nowAsEpochMillisecond();
            this.recipient = recipient;
            this.path = path;
            this.operator = operator;
            this.comment = comment;
        }
        /**
         * Value order must match the column order given to createTable; recipient, path and
         * operator are dereferenced, so they must be non-null.
         */
        List<PgRDB.Value> createValues(){
            ArrayList<PgRDB.Value> values = new ArrayList<>();
            values.add(c_Age.createValue(age));
            values.add(c_Recipient.createValue(recipient.toString()));
            values.add(c_Path.createValue(path.getPath()));
            values.add(c_Operator.createValue(operator.toString()));
            values.add(c_Comment.createValue(comment));
            return values;
        }
    }
    
    /**
     * SQL failures are printed to stderr and reported as false rather than thrown.
     */
    static boolean register(MessageContent ci){
        try {
            T73.t73rdb_cluster.insertInto(rdbTable,ci.createValues());
            return true;
        } catch (SQLException ex) {
            T73RDB.printSQLError(System.err, "T73Message.register()", ex);
            return false;
        }
    }
    static boolean remove(T73User.UID recipient,T73File path){
        try {
            PgRDB.Where where = new PgRDB.Where();
            where.append(c_Recipient.eq(recipient.toString()));
            // A null path deletes every row for the recipient; otherwise only rows with that exact
            // path are deleted.
            if (path != null){
                where.append(c_Path.eq(path.getPath()));
            }
            T73.t73rdb_cluster.deleteFrom(rdbTable, where);
            return true;
        } catch (SQLException ex) {
            T73RDB.printSQLError(System.err, "T73Message.remove()",ex);
            return false;
        }
    }
    
    
    /**
     * Sleep between cycles of run, in milliseconds; notifyMessages and terminate cut it short by
     * interrupting.
     */
    private final long IDLING = 10000; // 10sec
    private boolean terminate = false;
    
    private boolean doNotify = false;
    /**
     * Recipients that executeNotify skips when picking whom to mail; notifyMessages resets it to
     * empty.
     */
    private Set<String> notifiedRecipient = new HashSet<>();
    public T73Message(){}
    
    public void start(String rdbURL) throws SQLException {
        createTable(false);
        // The table is created before the worker thread starts, so run never inserts into a
        // missing table.
        super.start();
    }
    
    public void terminate() throws SQLException {
        terminate = true;
        // The interrupt ends the current sleep, and the loop still drains queued messages before
        // exiting; join is retried until the thread has died.
        this.interrupt();
        while(isAlive()){
            try {
                this.join();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Unbounded queue shared by callers of dispatchMessage and the worker thread.
     */
    private BlockingQueue<MessageContent> messages = new LinkedBlockingQueue<>();

    public void dispatchMessage(T73User.UID recipient,T73File path,T73User.UID operator,String comment){
        MessageContent mc = new MessageContent(recipient, path, operator, comment);

        while (true) {
            try {
                // offer is retried every second and an interrupt only restarts the wait, so the
                // call returns only once the message is queued.
                while (!messages.offer(mc,1000,TimeUnit.MILLISECONDS)) {
                }
                break;
            } catch (InterruptedException ex) {
            }
        }
    }
    
    private void messageToQueue(){
        // Stops when the queue looks empty, and a poll that times out just rechecks. A message
        // whose register fails is dropped after logging.
        while (!messages.isEmpty()) {
            MessageContent mc;
            try {
                mc = messages.poll(1000,TimeUnit.MILLISECONDS);
                if (mc == null){ continue; }
                register(mc);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    private static final String SEPARATOR = "================================================================================";

    private void executeNotify(){
        T73User.UID recipient = null;
        Map<T73File,MessageContent> mcs = new LinkedHashMap<>();
        try {
            // Walks the distinct recipients in ascending order, skipping blank ones and those in
            // notifiedRecipient. recipient ends as the last one left: for example, rows for u1 and
            // u2 pick u2.
            for(String recip : T73.t73rdb_cluster.select1(new PgRDB.SQLPhrase[]{
                    new PgRDB.Fields(c_Recipient),
                    new PgRDB.From(rdbTable),
                    new PgRDB.GroupBy(c_Recipient),
                    new PgRDB.OrderBy(c_Recipient)
            })){
                if (!TextUtility.textIsValid(recip) || notifiedRecipient.contains(recip)){ continue; }
                recipient = new T73User.UID(recip);
            }
            
            if (recipient != null){
                // Rows come oldest first, and each is deleted as it is read. Putting by path keeps
                // one entry per file: it holds the newest message's values but stays at the
                // position where that file first appeared.
                for(List<String> res : T73.t73rdb_cluster.select(new PgRDB.SQLPhrase[]{
                        new PgRDB.Fields(c_Age,c_Recipient,c_Path,c_Operator,c_Comment),
                        new PgRDB.From(rdbTable),
                        new PgRDB.Where(c_Recipient.eq(recipient.toString())),
                        new PgRDB.OrderBy(c_Age)
                })){
                    // Rows without exactly the five selected columns are skipped and stay in the
                    // table.
                    if (res.size() != 5){ continue; }
                    MessageContent mc = new MessageContent();
                    int i = 0;
                    mc.age = TextUtility.textToLong(res.get(i++));
                    mc.recipient = new T73User.UID(res.get(i++));
                    mc.path = new T73File(res.get(i++));
                    mc.operator = new T73User.UID(res.get(i++));
                    mc.comment = res.get(i++);
                    mcs.put(mc.path, mc);
                    remove(mc.recipient, mc.path);
                }
            }
        } catch (SQLException ex) {
            T73RDB.printSQLError(System.err, this.getClass()+".executeNotify()",ex);
        }

        // doNotify is cleared only when nothing was collected. While a recipient with rows is
        // found, run keeps calling this each cycle, one recipient at a time, until no rows remain
        // or a query fails.
        if (recipient == null || mcs.size() <= 0){ doNotify = false; return; }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        T73User recip = T73User.get(recipient);
        if (recip != null){ pw.print(recip.getLifeName()+"（"+recipient+"）"); }
        else { pw.print(recipient); }
        pw.println(" 殿");
        pw.println();
        pw.println("平素より「情報管理活用システム」の運用に御協力頂きありがとうございます．");
        pw.println("さて，貴方が通知先として設定されているエリアに下記のファイル登録または更新がありましたことをお知らせします．");
        pw.println();
        int notifies = 0;
        for(MessageContent mc : mcs.values()){
            // The recipient's own changes, and paths that are no longer regular files, are left
            // out of the mail, though their rows were already deleted above.
            if (recipient.equals(mc.operator)){ continue; } // operator is the recipient.
            if (!mc.path.isFile()){ continue; }
            pw.println(SEPARATOR);
            T73File folder = mc.path.getParentT73File();
            T73Realm realm = T73.t73manager.getGovernor(mc.path);
            // Files with a governing realm get the location name and server URL prefix; others
            // show only the folder path.
            if (realm != null){
                T73.T73Location loc = T73.whereIsIn(mc.path);
                pw.println("サーバ(場所):   "+T73.getLocationName(loc));
                pw.println("フォルダ:          "+T73.getServerURL(loc, false)+folder+"/");
            } else {
                pw.println("フォルダ:          "+folder+"/");
            }
            pw.println("ファイル名:       "+mc.path.getName());
            pw.print("操作者:          ");
            final T73User op = T73User.get(mc.operator);
            if (op != null){ pw.print(op.getLifeName()+"（"+mc.operator+"）"); }
            else { pw.print(mc.operator); }
            pw.println();
            // age is converted from epoch milliseconds to the system default zone before
            // formatting.
            pw.println("操作日時:       "+ChronoUtility.toDateTimeText(ChronoUtility.epochMillisecondToDateTime(mc.age).withZoneSameInstant(ZoneId.systemDefault())));
            notifies += 1;
        }
        pw.println(SEPARATOR);
        pw.println();
        pw.println("（注）削除されたファイルについての通知は行っていません．");
        pw.println();
        pw.println("--- " + T73.MailSenderLifename);
        pw.close();
        // No mail is sent when every entry was filtered out; otherwise the same body goes to the
        // recipient and to the configured sender address.
        if (notifies > 0){
            T73Notifier.sendMessage(recipient + "@univ.example", "【お知らせ】情報管理活用システム", sw.getBuffer());
            T73Notifier.sendMessage(T73.MailSenderAddress, "【お知らせ】情報管理活用システム", sw.getBuffer());
        }
    }
    
    @Override
    public void run(){
        // After terminate the loop keeps running until the in-memory queue is empty, so queued
        // messages are still written to the table.
        while (!terminate || !messages.isEmpty()){
            if (!messages.isEmpty()){ messageToQueue(); }
                    
            if (doNotify){
                executeNotify();
            }
            
            try { sleep(IDLING); } catch (InterruptedException ex) { }
        }
    }

    public void notifyMessages(){
        // Replaces the skip set, sets the flag and wakes the worker, so executeNotify runs without
        // waiting out the idle period.
        notifiedRecipient = new HashSet<>();
        doNotify = true;
        this.interrupt();
    }
}
