package jp.ac.ixteria.edb.extdb;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCKEncoding;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/**
 * That is a link to JAMAS.
 */
public class EdbExtDB_JAMAS extends EdbExtDB_ReferBibIX {

	static String NAME = "医学中央雑誌";
	@Override
	public String getName() { return NAME; }

	/**
	 * Construct an object linked with the EDB.
	 * @param ec EDB linked
	 */
	public EdbExtDB_JAMAS(EDB ec) { super( ec, null ); }

	static String WWWHOME = "http://www.jamas.or.jp/";
	/** open the main portal with a browser */
	@Override
	public void openHome() {
		try { EdbFile.open( new URL( WWWHOME ) ); } catch ( MalformedURLException ex ) { edb.trace( ex ); }
	}
	@Override
	public void openPage( String id ) {  }
	/**
	 * Does nothing.
	 * @param id eid
	 */
	public void openEFetch( String id ) throws MalformedURLException {  }
	/**
	 * create articles from the file.
	 * @param file target file
	 */
	public List<EdbArticle> createTuple( File file ){ return createArticle( file ); }
	/**
	 * create articles from the file.
	 * <p></p>
	 * detect file encoding with EdbCKEncoding (SJIS if unknown), and read with it.
	 * @param file target file
	 * @see EdbCKEncoding
	 */
	public List<EdbArticle> createArticle( File file ){
		EdbCKEncoding ckenc = new EdbCKEncoding( file );
		String enc = ckenc.getEncoding();
		// The detector may report null or the text "null"; both fall back to SJIS. The trace
		// records which encoding was used for the file.
		if( enc == null || enc.equals( "null" ) ){
			enc = "SJIS";
			edb.trace( file.getPath() + ": unknown encoding, using " + enc );
		}else{
			edb.trace( file.getPath() + ": " + enc );
		}
		return createArticle( file, enc );
	}
}
