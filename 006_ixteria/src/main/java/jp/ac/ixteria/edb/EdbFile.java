package jp.ac.ixteria.edb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;

/**
 * EDBを外部のアプリ(ブラウザなど)で開く.
 */
public class EdbFile
{
    

    /**
     * NullOutputStream classの実装.
     * {@code /dev/null} へ出力と同等のこと
     */
    private static class NullOutputStream extends OutputStream
    {
	@Override
	public void write(int b) throws IOException{}
	@Override
	public void write(byte[] b) throws IOException{}
	@Override
	public void write(byte[] b, int off, int len) throws IOException{}
	@Override
	public void flush() throws IOException{}
	@Override
	public void close() throws IOException{}
    };

    /**
     * OutputStreamを開き PrintStreamを生成する
     * @param f ファイル
     * @param enc 文字コード
     * @return PrintStream オブジェクト
     * @exception java.io.FileNotFoundException file not found
     * @exception java.lang.SecurityException bad privilege
     * @exception java.io.UnsupportedEncodingException bad encoding
     */
    public static PrintStream openPrintStream(File f,String enc) throws java.io.FileNotFoundException,java.lang.SecurityException,java.io.UnsupportedEncodingException
    {
	// A null file yields a stream that discards its output instead of throwing, so callers need no
	// null check.
	if(f!=null)
	    return new PrintStream(new BufferedOutputStream(new FileOutputStream(f)),false,enc);
	else
	    return new PrintStream(new BufferedOutputStream(new NullOutputStream()),false,enc);
    }

    /**
     * OutputStreamを開き PrintStreamを生成する
     * @param f ファイル
     * @return PrintStream オブジェクト
     * @exception java.io.FileNotFoundException file not found
     * @exception java.lang.SecurityException bad privilege
     * @exception java.io.UnsupportedEncodingException bad encoding
     */
    public static PrintStream openPrintStream(File f) throws java.io.FileNotFoundException,java.lang.SecurityException,java.io.UnsupportedEncodingException
    { return openPrintStream(f, "UTF-8"); }

    /**
     * InputStreamを開く
     * @param f ファイル
     * @return InputStream オブジェクト
     * @exception java.io.FileNotFoundException file not found
     * @exception java.lang.SecurityException bad privilege
     */
    public static BufferedInputStream openForRead(File f) throws java.io.FileNotFoundException,java.lang.SecurityException
    { return new BufferedInputStream(new FileInputStream(f)); }
    


    /**
     * EdbObjectをファイルに保存する
     *
     * @param f ファイル
     * @param mode モード
     * @param obj EdbObject
     * @return ステータス
     */
    public static boolean save(File f,int mode,EdbObject obj)
    {
	// The stream is not closed if makeXML or println throws; failures are traced and reported as
	// false.
	try {
	    PrintStream ps=openPrintStream(f);
	    ps.println(obj.makeXML(mode));
	    ps.close();
	} catch(Exception ex) {
	    obj.getEDB().trace(ex);
	    return false;
	}
	return true;
    }

    /**
     * How many EIDs ahead of the write position are prefetched as phantoms while saving a
     * catalogue.
     */
    private static final int REVOLVER=512;
    /**
     * EdbCatalogueをファイルに保存する
     *
     * @param f ファイル
     * @param mode モード
     * @param ca EdbCatalogue
     * @return ステータス
     */
    public static boolean save(File f,int mode,EdbCatalogue ca)
    {
	EDB edb=ca.getEDB();
	// Bit 0 of the mode is always cleared for catalogue output, whatever the caller passes.
	mode&=~1;
	try {
	    PrintStream ps=openPrintStream(f);
	    int size=ca.size();
	    // Prime the first REVOLVER entries (all of them if the catalogue is smaller) before any
	    // object is written.
	    for(int i=0;i<size && i<REVOLVER ;i++){
		EdbEID eid=ca.eid(i);
		if(eid.isValid())edb.getPhantom(eid);
	    }
	    for(int i=0;i<size;i++) {
		// Keep the prefetch window REVOLVER entries ahead; for 1000 entries, writing entry 10
		// prefetches entry 522.
		if(i+REVOLVER<size){
		    EdbEID eid=ca.eid(i+REVOLVER);
		    if(eid.isValid()) edb.getPhantom(eid);
		}
		EdbEID eid=ca.eid(i);
		if(eid.isValid()) {
		    EdbObject obj=edb.getObject(eid);
		    // Only tuples and tables are written; other object kinds and invalid EIDs are skipped
		    // silently.
		    if(obj.isTuple() || obj.isTable())
			ps.println(obj.makeXML(mode));
		}
	    }
	    ps.close();
	} catch(Exception ex) {
	    edb.trace(ex);
	    return false;
	}
	return true;
    }

    /**
     * ファイルからEdbCatalogueを読み込む.  
     *
     * @param edb EDB
     * @param f ファイル
     * @return EdbCatalogue
     */
    public static EdbCatalogue load(EDB edb,File f)
    {
	Object obj=null;
	try (BufferedInputStream is=openForRead(f)) {
	    // A parse error is traced and leaves obj null, so the method returns null instead of
	    // throwing.
	    obj=edb.parseMultipleXML(edb.getXMLParser(),is);
	} catch(Exception ex) {
	    edb.trace(ex);
	}
	if(obj!=null) {
	    if(obj instanceof EdbCatalogue) {
		return (EdbCatalogue)obj;
	    } else if(obj instanceof EdbObject) {
		EdbCatalogue ca=new EdbCatalogue(edb);
		EdbObject o=(EdbObject)obj;
		ca.add(o.eid(),o);
		return ca;
	    }
	}
	return null;
    }

    /**
     * ファイルからバイナリデータを読み込む.
     *
     * @param edb EDB
     * @param f ファイル
     * @return byte配列
     */
    public static byte[] loadBinary(EDB edb,File f)
    {
	BufferedInputStream is=null;
	try {
	    // The buffer starts at 1024 bytes and grows by 1024 whenever less than 1024 bytes of space
	    // remain.
	    int size=1024,len=0;
	    byte[] body=new byte[size];
	    for(is=openForRead(f); is.available()>=0 ; ) {
		// The read never overruns, because at least 1024 bytes of space are kept free after each
		// read.
		int l=is.read(body,len,size-len);
		if(l<0)break;
		len+=l;
		if(size-len<1024){
		    size+=1024;
		    byte []b=new byte[size];
		    System.arraycopy(body,0,b,0,len);
		    body=b;
		}
	    }
	    is.close();
	    // Trim the result to the bytes actually read; an empty file gives a zero-length array.
	    byte []b=new byte[len];
	    System.arraycopy(body,0,b,0,len);
	    return b;
	} catch(IOException ex) {
	    edb.trace(ex);
	}
	return null;
    }
    
    /**
     * ファイルから文字列配列を読み込む.
     *
     * @param edb EDB
     * @param f ファイル
     * @return 文字列配列
     */
    public static String[] loadStringArray(EDB edb,File f)
    {
	BufferedInputStream is=null;
	List<String> al=new ArrayList<>();
	try {
	    // Lines are decoded as UTF-8 with their terminators removed.
	    for(BufferedReader sin=new BufferedReader(new InputStreamReader(openForRead(f),"UTF-8")); ;){
		String s=sin.readLine();
		if(s==null)
		    {sin.close();break;}
		al.add(s);
	    }
	} catch(IOException ex) {
	    edb.trace(ex);
	}
	String[] la=new String[al.size()];
	for(int i=0 ; i<la.length ; i++) la[i]=al.get(i);
	return la;
    }
    
    /**
     * file をオープンする.
     *
     * @param file オープンするファイル
     * @return オープン成功で true 失敗すると false
     */
    public static boolean open(File file)
    {
	boolean success=true;
	
	//macでの実行.
	try{
	    // Tries the macOS "open" command first; only a failure to start the process counts as
	    // failure, not the command's exit status.
	    new ProcessBuilder("open",file.toString()).start();
	}catch(IOException ex){System.err.println(ex); success=false;}
	
        if(success) return true;

	//macでエラーがでたときにwinとして実行
	success=true;

	try {
	    // Falls back to the Windows URL handler if "open" could not be started.
	    new ProcessBuilder("rundll32.exe","url.dll,FileProtocolHandler",file.toString()).start();
	} catch(IOException ex) {
	    System.err.println(ex); success=false;
	}
	
        return success;
    }

    /**
     * URLをオープンする.
     * @param edb EDB
     * @param url オープンするURL
     * @return オープン成功で true 失敗すると false
     */
    public static boolean open(EDB edb,URL url)
    {
	boolean success=true;
	
	//はじめにmacのOSでここが通る.
	try{
	    // Success means only that the process started; whether the URL actually opened is not
	    // checked.
	    new ProcessBuilder("open",url.toString()).start();
	}catch(IOException ex){
	    if(edb!=null) edb.trace(ex);
	    else System.err.println(ex);
	    success=false;	    
	}

	if(success)return true; //open して成功すれば終わり

	//open してエラーとなるときはwinと判定しrundllしてみる
	success=true;

	try {
	    new ProcessBuilder("rundll32.exe","url.dll,FileProtocolHandler",url.toString()).start();
	} catch(IOException ex) {
	    if(edb!=null) edb.trace(ex);
	    else System.err.println(ex);
	    success=false;
	}

	return success;
    }
    public static boolean open(URL url)
    { return open(null,url); }

    /**
     * URIをオープンする
     * @param edb EDB
     * @param u オープンするURI
     * @return オープン成功で true 失敗すると false
     */
    public static boolean openURL(EDB edb,String u)
    {
	boolean st=false;
	try {
	    // A malformed URL string is caught here as an IOException and gives false.
	    st=open(edb,new URL(u));
	} catch(IOException ex) {
	    if(edb!=null) edb.trace(ex);
	    else System.err.println(ex);
	}
	return st;
    }
    
    /**
     * 電子メールをオープンする
     * @param edb EDB
     * @param m オープンするメール
     * @return オープン成功で true 失敗すると false
     */
    public static boolean openEMail(EDB edb,String m)
    {
	boolean st=false;
	try {
	    // The address is added after "mailto:" without escaping.
	    st=open(edb,new URL("mailto:"+m));
	} catch(IOException ex) {
	    if(edb!=null) edb.trace(ex);
	    else System.err.println(ex);
	}

	return st;
    }

    private static String EdbCL_CodeBase="http://launcher.example/dist/EDB/Java/EdbCL";
    private static String EdbCL_Ref="EdbCL-signed.jar";
    private static String EdbCL_Name="EdbClient";
    private static String EdbCL_Vendor="Example Vendor";
    private static String EdbCL_Class="EdbCL";
    private static String EdbCL_NeedVersion="1.7+ 1.8+";
    private static String EdbCL_HeapSize="1024m";


    /**
     * EdbClient用起動ファイルを作成する
     * @param f 生成ファイル
     * @param arg EdbClientに与る引数
     * @throws IOException 出力に問題
     */
    public static void createEdbClientLauncher(File f,CharSequence arg) throws IOException
    {
	// Builds a JNLP file that asks for all permissions; arg is inserted without XML escaping.
	PrintWriter pw=IOUtility.openPrintWriter(f);
	pw.println("<jnlp spec=\"1.0+\" codebase=\""+EdbCL_CodeBase+"\">");
	pw.println("\t<information>");
	pw.println("\t\t<title>"+EdbCL_Name+"</title>");
	pw.println("\t\t<vendor>"+EdbCL_Vendor+"</vendor>");
	pw.println("\t</information>");
	pw.println("\t<resources>");
	pw.println("\t\t<j2se version=\""+EdbCL_NeedVersion+"\" max-heap-size=\""+EdbCL_HeapSize+"\"/>");
	pw.println("\t\t<jar href=\""+EdbCL_Ref+"\"/>");
	pw.println("\t</resources>");
	pw.println("\t<security>");
	pw.println("\t\t<all-permissions/>");
	pw.println("\t</security>");
	pw.println("\t<application-desc main-class=\""+EdbCL_Class+"\">");
	pw.println("\t\t<argument>"+arg+"</argument>");
	pw.println("\t</application-desc>");
	pw.println("</jnlp>");
	pw.close();
    }
    
    /**
     * EdbClient用起動ファイルを作成する
     * @param f 生成ファイル
     * @param eid EdbClientに与えるEID
     * @throws IOException 出力に問題
     */
    public static void createEdbClientLauncher(File f,EdbEID eid) throws IOException
    { createEdbClientLauncher(f, ""+eid); }
    
    public static void createEdbClientLauncher(File f,Collection<EdbEID> eids) throws IOException
    {
	StringBuilder sb=new StringBuilder();
	for(EdbEID e : eids){
	    // EIDs are joined with commas and no separator before the first, e.g. "catalogue 1,2,3".
	    if(TextUtility.textIsValid(sb)) sb.append(",");
	    sb.append("").append(e);
	}
	createEdbClientLauncher(f,"catalogue "+sb);
    }
    

}
