/*
 * Links EDB to the DOI resolver. It opens the home page and opens a DOI's page by substituting the
 * ID into the resolver URL. Importing, searching and tuple creation return null or do nothing. ID
 * handling comes from ID.idHandler, which is given to the base class.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.doi.ID;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * Digital Object Identifier web service interface.
 */
public class DOI extends EdbExtDBSpi {
	/** Name of this database */
	static String NAME="DOI";
	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public Color getColor() {
		return null;
	}
	/** Home page */
	static String WWWHOME="http://www.doi.org";
	/** Search page */
	static String SEARCH="https://dx.doi.org/$doi$";
	/** Help page */
	static String HELPPAGE="http://cms.db.example/EDB/guide/DOIToEDB.pdf";
	@Override
	public URL getHelpPage() {
		try {
			// A malformed URL is printed to stderr and null is returned.
			return new URL(HELPPAGE);
		} catch (MalformedURLException ex) {
			System.err.println(ex);
		}
		return null;
	}
	
	/**
	 * Constructor requires a EDB instance.
	 * @param ec EDB
	 */
	public DOI(EDB ec) {
		super(ec,ID.idHandler);
	}
	
	@Override
	public void openHome() {
		try {
			EdbFile.open(new URL(WWWHOME));
		} catch (MalformedURLException ex) {
			edb.trace(ex);
		}
	}
	@Override
	public void openPage(String doi) {
		doi=modifyIDText(doi);
		try {
			EdbFile.open(new URL(SEARCH.replace("$doi$",doi)));
		} catch (MalformedURLException ex) {
			edb.trace(ex);
		}
	}
	@Override
	public URL importURL(String pmid) {
		return null;
	}
	@Override
	public void search(String term) {
	}
	@Override
	public EdbTuple createTuple(String id) {
		return null;
	}
}
