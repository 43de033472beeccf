/*
 * Links EDB to e-Rad researcher pages. It opens the home page and opens a researcher's page by
 * inserting the ID into a fixed URL. It also supplies a display colour. Import, search and tuple
 * creation do nothing or return null, and ID handling comes from RID.idHandler.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.erad.RID;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * e-Rad researcher information web service interface.
 */
public class ERAD extends EdbExtDBSpi {
	/** Name of this database */
	static String NAME="ERAD";
	@Override
	public String getName() {
		return NAME;
	}
	
	/** BackGroundColor of e-Rad in HTML notation */
	public final static String HTML_BGC="#8090ff";
	/** BackGroundColor of e-Rad */
	private Color Color_BGC=null;
	@Override
	synchronized public Color getColor() {
		// The colour is created lazily and the method is synchronized, so only one instance is
		// built. Its components approximate HTML_BGC: 0x80/255≈0.50, 0x90/255≈0.56 and
		// 0xff/255=1.0.
		if(Color_BGC==null) Color_BGC=new Color(0.5F,0.6F,1.0F);
		return Color_BGC;
	}
	/** Home page */
	static String WWWHOME="https://www.e-rad.go.jp/";
	/** Search page */
	static String SEARCH="https://nrid.nii.ac.jp/nrid/10000$rid$/";
	/** Help page */
	static String HELPPAGE="https://www.e-rad.go.jp/";
	@Override
	public URL getHelpPage() {
		try {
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
	public ERAD(EDB ec) {
		super(ec,RID.idHandler);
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
	public void openPage(String rid) {
		rid=modifyIDText(rid);
		try {
			// The ID follows a fixed "10000" prefix, so "12345678" yields .../nrid/1000012345678/.
			EdbFile.open(new URL(SEARCH.replace("$rid$",rid)));
		} catch (MalformedURLException ex) {
			edb.trace(ex);
		}
	}
	
	@Override
	public URL importURL(String id) {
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
