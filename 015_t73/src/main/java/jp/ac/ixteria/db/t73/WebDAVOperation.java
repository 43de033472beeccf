/*
 * Represents one WebDAV access-log entry that is queued as a row in a database table with a serial
 * c_id and the raw log line in c_operation. createTable prepares the table, getOldestOperation
 * reads the row with the lowest c_id and builds an instance, and setValues splits its
 * tab-separated line into the fields. Accessors then derive the user, the target path and the
 * destination path. delete removes that same row, so it depends on tablename and id having been
 * filled in by getOldestOperation.
 */
package jp.ac.ixteria.db.t73;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;

// WebDAVOperation：WebDAV操作クラス
public class WebDAVOperation
{
	String tablename;
	int id;
		String log;
	String ip;
		String remoteLogname;
		String uid;
		String time;
			String request;
			String requestCommand;
			String requestArgument;
			String requestProtocol;
		String destination;
		String rCode;
		String rBytes;
		String referer;
		String userAgent;
	public String getRequestCommand(){return requestCommand;}
	/**
	 * Set when the object is created, in milliseconds since the epoch, not taken from the logged
	 * time.
	 */
	long timestamp;
	public long getTimestamp(){return this.timestamp;}
	{ timestamp = ChronoUtility.nowAsEpochMillisecond(); }
	/**
	 * Compares the strings, not numbers, so "404" and "500" count as errors while "200" and "304"
	 * do not.
	 */
	public boolean isError(){return TextUtility.textIsValid(rCode) && "400".compareTo(rCode)<=0; }
	//delete
	//	削除実行
	public void delete()
	{
		try {
			// Deletes only the row whose c_id matches this entry; a failure is printed to standard
			// error and not rethrown.
			T73.t73rdb_cluster.deleteFrom(new PgRDB.Table(tablename), new PgRDB.Where(new PgRDB.Column("c_id","integer").eq(id)));
		} catch (SQLException ex) {
			T73RDB.printSQLError(System.err,this.getClass()+".delete()",ex);
		}
	}
	//print
	//	内容出力
	//	@param out 出力ストリーム
	//	@param detail 詳細出力の場合true
	public void print(PrintStream out, boolean detail)
	{
		out.println("------------------------------------------------------");
		if( detail ){
				out.println("ID: "+this.id);
				out.println("IP: "+this.ip);
				out.println("rLog: "+this.remoteLogname);
				out.println("UID: "+this.uid);
				out.println("Time: "+this.time);
				out.println("Request: "+this.request);
				out.println("Request.Command: "+this.requestCommand);
				out.println("Request.Argument: "+this.requestArgument);
				out.println("Request.Protocol: "+this.requestProtocol);
				out.println("Destination: "+this.destination);
				out.println("rCode: "+this.rCode);
				out.println("rBytes: "+this.rBytes);
				out.println("Referer: "+this.referer);
				out.println("UserAgent: "+this.userAgent);
		}
		else{
			out.print("ID="+this.id);
			out.print("("+this.uid+")");
			out.print(" "+this.requestCommand);
			out.print(" "+this.requestArgument);
			if( TextUtility.textIsValid(this.destination) ) out.print(" "+this.destination);
			out.println(" "+this.rCode);
		}
		out.println("------------------------------------------------------");
	}
	//print
	//	内容出力
	//	@param out 出力ストリーム
	public void print(PrintStream out)
	{
		this.print(out, false);
	}
	//getUser
	//	ユーザID取得
	public String getUser()
	{
		// A "-" in the log means no authenticated user, so it maps to an empty string.
		if( TextUtility.textIsValid(this.uid) && !"-".equals(this.uid) ) return this.uid;
		return "";
	}
	//getTarget
	//	ターゲット取得
	public T73File getTarget()
	{
		return new T73File(TextUtility.textIsValid(this.requestArgument) ? this.requestArgument : "");
	}
	//getDestination
	//	転送先取得
	public T73File getDestination()
	{
		if( !TextUtility.textIsValid(this.destination) ) return new T73File("");
		String[] ss = this.destination.split("/");
		String path = "";
		for(int i=3;i<ss.length;++i){ path += "/"+ss[i]; }
		return new T73File(path);
	}
	//setValues
	//	ログをもとに値を設定
	private void setValues()
	{
		if( this.log == null ) return;
		// Fields are expected in the order ip, remote logname, uid, time, request, destination,
		// status, bytes, referer, user agent; missing trailing fields leave their members null.
		String[] fields = this.log.split("\t");
		if( fields.length >= 1 ) this.ip = removeQuote(fields[0]);
		if( fields.length >= 2 ) this.remoteLogname = removeQuote(fields[1]);
		if( fields.length >= 3 ) this.uid = removeQuote(fields[2]);
		if( fields.length >= 4 ) this.time = removeQuote(fields[3]);
		if( fields.length >= 5 ) this.request = removeQuote(fields[4]);
		if( fields.length >= 6 ) this.destination = removeQuote(fields[5]);
		if( fields.length >= 7 ) this.rCode = removeQuote(fields[6]);
		if( fields.length >= 8 ) this.rBytes = removeQuote(fields[7]);
		if( fields.length >= 9 ) this.referer = removeQuote(fields[8]);
		if( fields.length >= 10 ) this.userAgent = removeQuote(fields[9]);
		// "-" marks an absent value in the log and is turned into an empty string; uid keeps its
		// "-" and is handled in getUser instead.
		if( !TextUtility.textIsValid(this.remoteLogname) || this.remoteLogname.equals("-") ) this.remoteLogname = "";
		if( !TextUtility.textIsValid(this.rBytes) || this.rBytes.equals("-") ) this.rBytes = "";
		if( !TextUtility.textIsValid(this.referer) || this.referer.equals("-") ) this.referer = "";
		if( !TextUtility.textIsValid(this.destination) || this.destination.equals("-") ) this.destination = "";
		if( TextUtility.textIsValid(this.request) ){
			// "PUT /a b.txt HTTP/1.1" gives command PUT, argument "/a b.txt" and protocol
			// HTTP/1.1; inner tokens are rejoined so paths with spaces survive, while a one-token
			// request sets the protocol to the command as well.
			String[] f = this.request.split(" ");
			if( f.length > 0 ) this.requestCommand = f[0];
			this.requestArgument = "";
			for(int i=1;i<f.length-1;++i){ this.requestArgument += " "+f[i]; }
			this.requestArgument = this.requestArgument.trim();
			this.requestProtocol = f[f.length-1];
		}
		if( TextUtility.textIsValid(this.requestArgument) ) this.requestArgument = pathDecode(this.requestArgument);
		if( TextUtility.textIsValid(this.destination) ) this.destination = pathDecode(this.destination);
		if( TextUtility.textIsValid(this.referer) ) this.referer = TextUtility.textURLDecode(this.referer);
	}
	//removeQuote
	//	前後の引用符を除去
	private static String removeQuote(String s)
	{
		if( s.startsWith("\"") ) s = s.substring(1);
		if( s.endsWith("\"") && s.length() > 0 ) s = s.substring(0, s.length()-1);
		return s;
	}
	//pathDecode
	//	"+"を保ったままURLデコード
	private static String pathDecode(String p)
	{
		// Encoding "+" as %2B first makes the decoder yield a literal "+" instead of a space, so
		// "/a+b%20c" becomes "/a+b c".
		return TextUtility.textURLDecode(p.replaceAll(Pattern.quote("+"),Matcher.quoteReplacement("%2B")));
	}
	//createTable
	//	テーブルがなければ作成（c_id: 通し番号, c_operation: WebDAVのログ行）
	public static void createTable(String tn) throws SQLException
	{
		PgRDB.Table table = new PgRDB.Table(tn);
		if( !T73.t73rdb_cluster.exists(table) ){
			// c_id is serial, so newer rows get larger ids, which getOldestOperation relies on
			// when it sorts by c_id.
			T73.t73rdb_cluster.createTable(table, new PgRDB.Column[]{ new PgRDB.Column("c_id","serial"), new PgRDB.Column("c_operation") });
		}
	}
	//clearAll
	//	全消去
	public static void clearAll(String tn)
	{
		try {
			T73.t73rdb_cluster.deleteFrom(new PgRDB.Table(tn));
		} catch (SQLException ex) {
			T73RDB.printSQLError(System.err,"WebDAVOperation.clearAll(" + tn + ")",ex);
		}
	}
	//getOldestOperation
	//	最古の操作取得
	public static WebDAVOperation getOldestOperation(String tn)
	{
		try {
			// Sorting by c_id and taking one row returns the earliest inserted operation, or an
			// empty result when the table is empty.
			List<List<String>> results = T73.t73rdb_cluster.select("c_id,c_operation FROM "+tn+" ORDER BY c_id LIMIT 1 OFFSET 0");
			if( results.isEmpty() ) return null;
			WebDAVOperation op = new WebDAVOperation();
			op.tablename = tn;
			List<String> result = results.get(0);
			if( result == null ) return null;
			if( result.size() >= 1 ) op.id = TextUtility.textToInteger(result.get(0));
			if( result.size() >= 2 ) op.log = result.get(1);
			op.setValues();
			return op;
		} catch (SQLException e) {
			// After a database error it waits 30 seconds before returning null, which throttles
			// callers that keep polling for the next operation.
			try { Thread.sleep(30000); } catch (InterruptedException e1) { }
			return null;
		}
	}
}
