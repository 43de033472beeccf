/*
 * Static helpers move EDB data between memory and files and hand files and URLs to the operating
 * system. The save methods write an object, or the tuples and tables of a catalogue, as XML
 * through openPrintStream. A null file gives a stream over NullOutputStream, so saving still runs
 * but its output is discarded. The load method parses a file back into a catalogue or null, and
 * the launcher methods write a JNLP document whose argument is built from one or many EIDs.
 */
package jp.ac.ixteria.edb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Collection;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;

/**
*	CAPSULE for FILE  
*
*/
public class EdbFile {
	/** number of entries prefetched ahead while saving */
	private static final int REVOLVER = 512;

	/**
	 *	Null OutputStream
	 *
	 */
	private static class NullOutputStream extends OutputStream {
		/**
		 *	Discards the byte
		 *
		 * @param	b	byte
		 */
		@Override
		public void write(int b) throws IOException {
		}
		/**
		 *	Discards the bytes
		 *
		 * @param	b	byte[]
		 */
		@Override
		public void write(byte[] b) throws IOException {
		}
		/**
		 *	Discards the bytes
		 *
		 * @param	b	byte[]
		 * @param	off	int offset
		 * @param	len	int length 
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
		}
		/**
		 *	Does nothing
		 */
		@Override
		public void flush() throws IOException {
		}
		/**
		 *	Does nothing
		 */
		@Override
		public void close() throws IOException {
		}
	}

	/**
	 *	open PrintStream (null file -> discarding stream)
	 */
	public static PrintStream openPrintStream(File file, String enc) throws FileNotFoundException, SecurityException, UnsupportedEncodingException {
		// Output is buffered and autoflush is off, so text reaches the file only on flush or
		// close; an unknown enc raises UnsupportedEncodingException.
		if(file != null) return new PrintStream(new BufferedOutputStream(new FileOutputStream(file)), false, enc);
		return new PrintStream(new BufferedOutputStream(new NullOutputStream()), false, enc);
	}
	/**
	 *	open PrintStream (UTF-8)
	 */
	public static PrintStream openPrintStream(File file) throws FileNotFoundException, SecurityException, UnsupportedEncodingException {
		return openPrintStream(file, "UTF-8");
	}
	/**
	 *	open for read
	 */
	public static BufferedInputStream openForRead(File file) throws FileNotFoundException, SecurityException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 *	save EdbObject
	 */
	public static boolean save(File file, int mode, EdbObject obj){
		// Any failure, from opening the file to building the XML, is traced through the object's
		// EDB and returned as false instead of thrown.
		try {
			PrintStream ps = openPrintStream(file);
			ps.println(obj.makeXML(mode));
			ps.close();
			return true;
		} catch(Exception ex) {
			obj.getEDB().trace(ex);
			return false;
		}
	}
	/**
	 *	save EdbCatalogue
	 */
	public static boolean save(File file, int mode, EdbCatalogue ca){
		EDB edb = ca.getEDB();
		// Clears the lowest bit of the caller's mode for every entry, so mode 3 is written as 2
		// and mode 1 as 0.
		mode &= ~1;
		try {
			PrintStream ps = openPrintStream(file);
			int size = ca.size();
			// Requests phantoms for up to the first REVOLVER entries; the loop below keeps these
			// requests REVOLVER positions ahead of the entry being written.
			for(int i=0; i<size && i<REVOLVER; i++){
				EdbEID eid = ca.eid(i);
				if(eid.isValid()) edb.getPhantom(eid);
			}
			for(int i=0; i<size; i++){
				// With 1000 entries, the warm-up covered entries 0 to 511. Step 0 here requests
				// 512 and step 487 requests 999, and later steps have nothing left to request.
				if(i+REVOLVER < size) {
					EdbEID eid = ca.eid(i+REVOLVER);
					if(eid.isValid()) edb.getPhantom(eid);
				}
				EdbEID eid = ca.eid(i);
				if(eid.isValid()) {
					EdbObject obj = edb.getObject(eid);
					// Only tuples and tables are written, one XML per line; invalid EIDs and other
					// object kinds are skipped.
					if(obj.isTuple() || obj.isTable()) ps.println(obj.makeXML(mode));
				}
			}
			ps.close();
			return true;
		} catch(Exception ex) {
			edb.trace(ex);
			return false;
		}
	}

	/**
	 *	load EdbCatalogue
	 */
	public static EdbCatalogue load(EDB edb, File file){
		Object obj = null;
		// Try-with-resources closes the stream; a read or parse failure is traced and leaves obj
		// null, so the method returns null.
		try(BufferedInputStream is = openForRead(file)) {
			obj = edb.parseMultipleXML(edb.getXMLParser(), is);
		} catch(Exception ex) {
			edb.trace(ex);
		}
		if(obj != null) {
			if(obj instanceof EdbCatalogue) return (EdbCatalogue)obj;
			// A file holding a single object is wrapped in a new catalogue keyed by that object's
			// EID.
			if(obj instanceof EdbObject) {
				EdbCatalogue ca = new EdbCatalogue(edb);
				EdbObject o = (EdbObject)obj;
				ca.add(o.eid(), o);
				return ca;
			}
		}
		return null;
	}

	/**
	 *	open file with system handler
	 */
	public static boolean open(File file){
		boolean success = true;
		try {
			// start only launches the process, so success means the command started, not that the
			// file opened. An IOException falls through to the rundll32 handler.
			new ProcessBuilder("open", file.toString()).start();
		} catch(IOException ex) {
			System.err.println(ex);
			success = false;
		}
		if(success) return true;
		success = true;
		try {
			new ProcessBuilder("rundll32.exe", "url.dll,FileProtocolHandler", file.toString()).start();
		} catch(IOException ex) {
			System.err.println(ex);
			success = false;
		}
		return success;
	}
	/**
	 *	open URL with system handler
	 */
	public static boolean open(URL url, PrintWriter err){
		boolean success = true;
		try {
			new ProcessBuilder("open", url.toString()).start();
		} catch(IOException ex) {
			// Errors go to err when it is given and to System.err otherwise.
			if(err != null) err.println(ex); else System.err.println(ex);
			success = false;
		}
		if(success) return true;
		success = true;
		try {
			new ProcessBuilder("rundll32.exe", "url.dll,FileProtocolHandler", url.toString()).start();
		} catch(IOException ex) {
			if(err != null) err.println(ex); else System.err.println(ex);
			success = false;
		}
		return success;
	}
	/**
	 *	open URL with system handler
	 */
	public static boolean open(URL url){
		return open(url, null);
	}
	/**
	 *	open URL string
	 */
	public static boolean openURL(String u, PrintWriter err){
		boolean st = false;
		try {
			// A malformed string raises MalformedURLException, an IOException, so it is reported
			// and yields false.
			st = open(new URL(u), err);
		} catch(IOException ex) {
			if(err != null) err.println(ex); else System.err.println(ex);
		}
		return st;
	}
	/**
	 *	open mail address
	 */
	public static boolean openEMail(String m, PrintWriter err){
		boolean st = false;
		try {
			st = open(new URL("mailto:" + m), err);
		} catch(IOException ex) {
			if(err != null) err.println(ex); else System.err.println(ex);
		}
		return st;
	}

	/**
	 * Fixed values spliced into the JNLP document: codebase, jar, title, vendor, main class,
	 * required Java versions and maximum heap size.
	 */
	private static String EdbCL_CodeBase = "http://cms.db.example/dist/EDB/Java/EdbCL";
	private static String EdbCL_Ref = "EdbCL-signed.jar";
	private static String EdbCL_Name = "EdbClient";
	private static String EdbCL_Vendor = "Example Vendor";
	private static String EdbCL_Class = "EdbCL";
	private static String EdbCL_NeedVersion = "1.7+ 1.8+";
	private static String EdbCL_HeapSize = "1024m";

	/**
	 *	create JNLP launcher of EDB client
	 */
	public static void createEdbClientLauncher(File file, CharSequence arg) throws IOException {
		PrintWriter pw = IOUtility.openPrintWriter(file);
		pw.println("<jnlp spec=\"1.0+\" codebase=\"" + EdbCL_CodeBase + "\">");
		pw.println("\t<information>");
		pw.println("\t\t<title>" + EdbCL_Name + "</title>");
		pw.println("\t\t<vendor>" + EdbCL_Vendor + "</vendor>");
		pw.println("\t</information>");
		pw.println("\t<resources>");
		pw.println("\t\t<j2se version=\"" + EdbCL_NeedVersion + "\" max-heap-size=\"" + EdbCL_HeapSize + "\"/>");
		pw.println("\t\t<jar href=\"" + EdbCL_Ref + "\"/>");
		pw.println("\t</resources>");
		pw.println("\t<security>");
		pw.println("\t\t<all-permissions/>");
		pw.println("\t</security>");
		pw.println("\t<application-desc main-class=\"" + EdbCL_Class + "\">");
		pw.println("\t\t<argument>" + arg + "</argument>");
		pw.println("\t</application-desc>");
		pw.println("</jnlp>");
		pw.close();
	}
	/**
	 *	create JNLP launcher of EDB client (EID)
	 */
	public static void createEdbClientLauncher(File file, EdbEID eid) throws IOException {
		createEdbClientLauncher(file, "" + eid);
	}
	/**
	 *	create JNLP launcher of EDB client (catalogue of EIDs)
	 */
	public static void createEdbClientLauncher(File file, Collection<EdbEID> eids) throws IOException {
		StringBuilder sb = new StringBuilder();
		for(EdbEID e : eids) {
			// A comma goes before each EID once TextUtility.textIsValid accepts the text built so
			// far, which gives "catalogue " followed by a comma-separated list; an empty
			// collection gives "catalogue " alone.
			if(TextUtility.textIsValid(sb)) sb.append(",");
			sb.append("").append(e);
		}
		createEdbClientLauncher(file, "catalogue " + sb);
	}
}
