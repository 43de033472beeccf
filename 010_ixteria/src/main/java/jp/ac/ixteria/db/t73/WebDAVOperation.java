/*
 * Represents one WebDAV access-log record kept as a row in a database table, read oldest-first and
 * parsed into request fields. getOldestOperation selects the row with the smallest c_id from the
 * named table and stores its id, the table name and the raw log text. It then calls setValues,
 * which splits the tab-separated line into fields and decodes the paths. Callers read the command,
 * user, target and destination from the result, and delete removes that row by c_id so the next
 * fetch returns the following record; clearAll empties the whole table.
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

public class WebDAVOperation
{
    String tablename;
    int id;
    String log;
    String ip;
    String remote_logname;
    String uid;
    String time;
    String request;
    String r_command;
    String r_argument;
    String r_protocol;
    String destination;
    String r_code;
    String r_bytes;
    String referer;
    String user_agent;
    public String getRequestCommand(){return r_command;}
    /**
     * Set when the object is constructed, not taken from the log's own time field.
     */
    long timestamp=ChronoUtility.nowAsEpochMillisecond();
    public long getTimestamp(){return timestamp;}
    public boolean isError(){
        // Compares strings, not numbers: "404" and "500" sort at or after "400" and return true,
        // while "207" returns false; this ordering matches numeric order only for three-digit
        // codes.
        return TextUtility.textIsValid(r_code) && "400".compareTo(r_code)<=0;
    }
    public void delete(){
        try{
            // Uses the tablename and id set by getOldestOperation; a failure is only printed, so
            // the row may remain.
            T73.t73rdb_cluster.deleteFrom(new PgRDB.Table(tablename),
                new PgRDB.Where(new PgRDB.Column("c_id","integer").eq(id)));
        }
        catch(SQLException ex){
            T73RDB.printSQLError(System.err,getClass()+".delete()",ex);
        }
    }
    public void print(PrintStream out,boolean all){
        out.println("------------------------------------------------------");
        if(all){
            out.println("ID: "+id);
            out.println("IP: "+ip);
            out.println("rLog: "+remote_logname);
            out.println("UID: "+uid);
            out.println("Time: "+time);
            out.println("Request: "+request);
            out.println("Request.Command: "+r_command);
            out.println("Request.Argument: "+r_argument);
            out.println("Request.Protocol: "+r_protocol);
            out.println("Destination: "+destination);
            out.println("rCode: "+r_code);
            out.println("rBytes: "+r_bytes);
            out.println("Referer: "+referer);
            out.println("UserAgent: "+user_agent);
        }
        else{
            out.print("ID="+id);
            out.print("("+uid+")");
            out.print(" "+r_command);
            out.print(" "+r_argument);
            if(TextUtility.textIsValid(destination))
                out.print(" "+destination);
            out.println(" "+r_code);
        }
        out.println("------------------------------------------------------");
    }
    public void print(PrintStream out){
        print(out,false);
    }
    public String getUser(){
        // "-" is the log's placeholder for no user, so it yields "" like a missing uid.
        if(TextUtility.textIsValid(uid) && !"-".equals(uid))
            return uid;
        return "";
    }
    public T73File getTarget(){
        return new T73File(TextUtility.textIsValid(r_argument)? r_argument : "");
    }
    public T73File getDestination(){
        if(!TextUtility.textIsValid(destination))
            return new T73File("");
        final String[] ss=destination.split("/");
        String path="";
        // skip the scheme and host parts of the destination URL
        for(int i=3;i<ss.length;i++){
            path+="/"+ss[i];
        }
        return new T73File(path);
    }
    // parses a tab-separated access log line
    private void setValues(){
        if(log==null)
            return;
        // Fields in order: ip, remote logname, uid, time, request line, destination, status,
        // bytes, referer, user agent; missing trailing fields stay null.
        String[] ss=log.split("\t");
        if(ss.length>=1)
            ip=removeQuote(ss[0]);
        if(ss.length>=2)
            remote_logname=removeQuote(ss[1]);
        if(ss.length>=3)
            uid=removeQuote(ss[2]);
        if(ss.length>=4)
            time=removeQuote(ss[3]);
        if(ss.length>=5)
            request=removeQuote(ss[4]);
        if(ss.length>=6)
            destination=removeQuote(ss[5]);
        if(ss.length>=7)
            r_code=removeQuote(ss[6]);
        if(ss.length>=8)
            r_bytes=removeQuote(ss[7]);
        if(ss.length>=9)
            referer=removeQuote(ss[8]);
        if(ss.length>=10)
            user_agent=removeQuote(ss[9]);
        if(!TextUtility.textIsValid(remote_logname) || remote_logname.equals("-"))
            remote_logname="";
        if(!TextUtility.textIsValid(r_bytes) || r_bytes.equals("-"))
            r_bytes="";
        if(!TextUtility.textIsValid(referer) || referer.equals("-"))
            referer="";
        if(!TextUtility.textIsValid(destination) || destination.equals("-"))
            destination="";
        if(TextUtility.textIsValid(request)){
            // For "PUT /dav/my file.txt HTTP/1.1" the command is PUT, the protocol is HTTP/1.1,
            // and the middle tokens rejoin to "/dav/my file.txt". With a single token, that token
            // becomes both command and protocol, and the argument is empty.
            final String[] ds=request.split(" ");
            if(ds.length>0) r_command=ds[0];
            r_argument="";
            for(int i=1;i<ds.length-1;i++){
                r_argument=r_argument+" "+ds[i];
            }
            r_argument=r_argument.trim();
            r_protocol=ds[ds.length-1];
        }
        // Decoding runs after the request line is split on spaces, so encoded spaces cannot change
        // how it is tokenized.
        if(TextUtility.textIsValid(r_argument))
            r_argument=pathDecode(r_argument);
        if(TextUtility.textIsValid(destination))
            destination=pathDecode(destination);
        if(TextUtility.textIsValid(referer))
            referer=TextUtility.textURLDecode(referer);
    }
    private static String removeQuote(String s){
        if(s.startsWith("\""))
            s=s.substring(1);
        if(s.endsWith("\"") && s.length()>0)
            s=s.substring(0,s.length()-1);
        return s;
    }
    // keeps a literal '+' in paths from being decoded as a space
    private static String pathDecode(String p){
        // For "a+b%20c", '+' becomes "%2B" first, and decoding then yields "a+b c".
        return TextUtility.textURLDecode(p.replaceAll(Pattern.quote("+"),Matcher.quoteReplacement("%2B")));
    }
    public static void clearAll(String tn){
        try{
            T73.t73rdb_cluster.deleteFrom(new PgRDB.Table(tn));
        }
        catch(SQLException ex){
            T73RDB.printSQLError(System.err,"WebDAVOperation.clearAll("+tn+")",ex);
        }
    }
    public static WebDAVOperation getOldestOperation(String tn){
        try{
            // The table name is joined directly into the SQL text; ordering by c_id with LIMIT 1
            // returns the row with the smallest id.
            List<List<String>> results=T73.t73rdb_cluster.select("c_id,c_operation FROM "+tn+" ORDER BY c_id LIMIT 1 OFFSET 0");
            if(results.isEmpty())
                return null;
            final WebDAVOperation op=new WebDAVOperation();
            op.tablename=tn;
            List<String> result=results.get(0);
            // A null row gives null, the same result as an empty table.
            if(result==null)
                return null;
            if(result.size()>=1)
                op.id=TextUtility.textToInteger(result.get(0));
            if(result.size()>=2)
                op.log=result.get(1);
            op.setValues();
            return op;
        }
        catch(SQLException e){
            // On an SQL error this waits 30 seconds and then returns null, so the caller sees the
            // same result as when the table is empty.
            try{Thread.sleep(30000);}catch(InterruptedException ie){}
        } 
        return null;
    }    

}
