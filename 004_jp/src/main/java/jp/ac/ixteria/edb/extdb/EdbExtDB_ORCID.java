package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.orcid.Person;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * That is a link to ORCID.org
 * @see ORCID
 */
public class EdbExtDB_ORCID extends EdbExtDBSpi {

	static String NAME = "ORCID";
	@Override public String getName() { return NAME; }
	public static final String HTML_BGC = "#78c3c3";
	private Color Color_BGC = null;
	@Override public synchronized Color getColor() {
		// Built once on first use; synchronized makes every caller get the same instance. The
		// components approximate HTML_BGC #78c3c3: 120/255≈0.47, 195/255≈0.76.
		if( Color_BGC == null ){
			Color_BGC = new Color( 0.48f, 0.75f, 0.75f );
		}
		return Color_BGC;
	}

	static String WWWHOME = "https://orcid.org/";
	static String SEARCH = "https://orcid.org/$id$";
	static String HELPPAGE = "https://orcid.org/";
	@Override
	public URL getHelpPage() {
		try { return new URL( HELPPAGE ); } catch ( MalformedURLException ex ) { System.err.println( ex ); return null; }
	}
	/**
	 * Construct an object linked with an EDB.
	 * @param ec EDB linked
	 */
	public EdbExtDB_ORCID(EDB ec) { super( ec, ORCID.orcidHandler ); }
	/**
	 * open the main portal with a browser
	 */
	@Override
	public void openHome() {
		try { EdbFile.open( new URL( WWWHOME ) ); } catch ( MalformedURLException ex ) { edb.trace( ex ); }
	}
	/**
	 * open the page of the ORCID iD with a browser
	 * @param id ORCID iD
	 */
	@Override
	public void openPage( String id ) {
		// Empty or invalid text opens nothing. The URL is built by the handler from the normalised
		// ID, not from the SEARCH template.
		if( TextUtility.textIsValid( id ) ){
			EdbFile.open( idhdr.createId( idhdr.modifyIDText( id ) ).createURL() );
		}
	}
	@Override
	public URL importURL(String id) { return null; }
	@Override
	public void search(String term) { }
	/**
	 * Do not use this method. It always returns null.
	 */
	@Override
	public EdbTuple createTuple(String id) {
		return null;
	}

	@Override
	public String getCaption( String id ){
		// Fetches the person record from the repository on every call; no result is cached here.
		Person person = new Person( edb.egRepGet( Person.idHandler.createId( id ) ) );
		// Gives an empty string when the record is not available.
		return person != null && person.isAvailable()? person.getFullName() : "";
	}

}
