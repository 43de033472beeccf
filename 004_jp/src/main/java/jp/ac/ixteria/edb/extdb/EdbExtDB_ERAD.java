package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/*
 * That is a link to e-rad.
 * @see ERAD
 */
public class EdbExtDB_ERAD extends EdbExtDBSpi {

	static String NAME = "ERAD";
	@Override
	public String getName() { return NAME; }
	public static final String HTML_BGC = "#8090ff";
	private Color Color_BGC = null;
	@Override
	public synchronized Color getColor() {
		if( Color_BGC == null ){
			// Built once on first use; synchronized makes every caller get the same instance. The
			// components approximate HTML_BGC #8090ff: 128/255≈0.5, 144/255≈0.56, 255/255=1.0.
			Color_BGC = new Color( 0.5f, 0.6f, 1.0f );
		}
		return Color_BGC;
	}

	static String WWWHOME = "https://www.e-rad.go.jp/";
	/**
	 * The researcher number follows the fixed "10000" prefix; rid "12345678" gives
	 * ".../nrid/1000012345678/".
	 */
	static String SEARCH = "https://nrid.nii.ac.jp/nrid/10000$rid$/";
	static String HELPPAGE = "https://www.e-rad.go.jp/";
	@Override
	public URL getHelpPage() {
		try { return new URL( HELPPAGE ); } catch ( MalformedURLException ex ) { System.err.println( ex ); return null; }
	}
	/**
	 * Construct an object linked with an EDB.
	 * @param ec EDB linked
	 */
	public EdbExtDB_ERAD(EDB ec) { super( ec, ERAD.eradHandler ); }
	/**
	 * open the main portal with a browser
	 */
	@Override
	public void openHome() {
		try { EdbFile.open( new URL( WWWHOME ) ); } catch ( MalformedURLException ex ) { edb.trace( ex ); }
	}
	/**
	 * open the page of the researcher with a browser
	 * @param rid rid
	 */
	@Override
	public void openPage( String rid ) {
		// The ID is normalised by modifyIDText before it is placed in SEARCH.
		rid = modifyIDText( rid );
		// A malformed URL is only traced; nothing opens.
		try { EdbFile.open( new URL( SEARCH.replace( "$rid$", rid ) ) ); } catch ( MalformedURLException ex ) { edb.trace( ex ); }
	}
	@Override
	public URL importURL(String pmid) { return null; }
	
	@Override
	public void search(String term) { }
	
	//Do not use this method. It always returns null.
	@Override
	public EdbTuple createTuple(String id) {
		return null;
	}
}
