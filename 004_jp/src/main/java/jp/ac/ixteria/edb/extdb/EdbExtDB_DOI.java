package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/*
 * That is a link to DOI.org
 * @see DOI
 */
public class EdbExtDB_DOI extends EdbExtDBSpi {

	/**
	 * Display name of this external database, returned by getName.
	 */
	static String NAME = "DOI";
	@Override
	public String getName() { return NAME; }
	@Override
	public Color getColor() { return null; }

	static String WWWHOME = "http://www.doi.org";
	static String SEARCH = "https://doi.org/$doi$";
	static String HELPPAGE = "http://cms.db.example/EDB/guide/DOIToEDB.pdf";
	@Override
	public URL getHelpPage() {
		// A malformed help URL is printed to stderr and gives null, so callers must allow for no
		// help page.
		try { return new URL( HELPPAGE ); } catch ( MalformedURLException ex ) { System.err.println( ex ); return null; }
	}
	/**
	 * Construct an object linked with an EDB.
	 * @param ec EDB linked
	 */
	public EdbExtDB_DOI(EDB ec) { super( ec, DOI.doiHandler ); }
	/**
	 * open the main portal with a browser
	 */
	@Override
	public void openHome() {
		try { EdbFile.open( new URL( WWWHOME ) ); } catch ( MalformedURLException ex ) { edb.trace( ex ); }
	}
	/**
	 * open the page of the DOI with a browser
	 * @param doi DOI
	 */
	@Override
	public void openPage( String doi ) {
		// The ID is passed through modifyIDText before substitution, so the URL carries the
		// handler's form of the DOI, not the raw argument.
		doi = modifyIDText( doi );
		// String.replace substitutes "$doi$" literally, not as a regex. A malformed result is only
		// traced and no browser opens.
		try { EdbFile.open( new URL( SEARCH.replace( "$doi$", doi ) ) ); } catch ( MalformedURLException ex ) { edb.trace( ex ); }
	}
	@Override
	public URL importURL(String pmid) { return null; }
	@Override
	public void search(String term) { }
	/**
	 * Do not use this method. It always returns null.
	 */
	@Override
	public EdbTuple createTuple(String id) {
		return null;
	}
}
