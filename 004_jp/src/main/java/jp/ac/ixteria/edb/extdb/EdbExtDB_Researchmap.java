/*
 * Links EDB to Researchmap profiles identified through RID.idHandler. getCaption and getPermalink
 * both build an RID.ProfilePublic from the record that edb.egRepGet returns for the id. openPage
 * substitutes the permalink into the SEARCH template and opens it. The nested Location source
 * shares the home, help and page constants but puts its own id text straight into the template.
 * Import, search and tuple creation are not supported, and these methods return null or do
 * nothing.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.researchmap.RID;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 *	Researchmapとの連携
 */
public class EdbExtDB_Researchmap extends EdbExtDBSpi
{
	static String NAME = "Researchmap";
	@Override
	public String getName() { return NAME; }
	public static final String HTML_BGC = "#eaeef1";
	private Color Color_BGC = null;
	/**
	 * Builds the color on first call; synchronization keeps concurrent callers from creating it
	 * twice.
	 */
	@Override
	public synchronized Color getColor() { if (Color_BGC==null) { Color_BGC = new Color(0.91f,0.93f,0.94f); } return Color_BGC; }

	static String WWWHOME = "https://researchmap.jp/";
	/**
	 * "$rid$" is replaced by a permalink, or by the location text in Location.
	 */
	static String SEARCH =	"https://researchmap.jp/$rid$";
	static String HELPPAGE = "https://researchmap.jp/";

	@Override
	public URL getHelpPage()
	{
		try {
			return new URL(HELPPAGE);
		} catch (MalformedURLException ex) {
			System.err.println(ex);
			return null;
		}
	}

	public EdbExtDB_Researchmap(EDB ec)
	{
		super(ec,RID.idHandler);
	}

	@Override
	public void openHome()
	{
		try {
			EdbFile.open(new URL(WWWHOME));
		} catch (MalformedURLException ex) {
			edb.trace(ex);
		}
	}

	@Override
	public void openPage(String rid)
	{
		// The id is normalized first. An empty permalink, as when no available profile is found,
		// opens nothing.
		rid = modifyIDText(rid);
		try {
			String permalink = getPermalink(rid);
			if (TextUtility.textIsValid(permalink)) { EdbFile.open(new URL(SEARCH.replace("$rid$", permalink))); }
		} catch (MalformedURLException ex) {
			edb.trace(ex);
		}
	}

	@Override
	public URL importURL(String rid)
	{
		return null;
	}

	@Override
	public void search(String term)
	{
	}

	@Override
	public EdbTuple createTuple(String rid)
	{
		return null;
	}

	/**
	 * リンク先名称の解決
	 * @param id	Researchmap ID
	 * @return	リンク先名称
	 */
	@Override
	public String getCaption(String id)
	{
		// Gives the profile's full name, or an empty string when the profile is not available.
		RID.ProfilePublic profile = new RID.ProfilePublic(edb.egRepGet(RID.ProfilePublic.idHandler.createId(id)),null);
		return (
			(profile!=null)&&(profile.isAvailable()) ?
			profile.getFullName() : ""
		);
	}

	/**
	 * パーマリンクへの変換
	 * @param id	Researchmap ID
	 * @return	パーマリンク
	 */
	public String getPermalink(String id)
	{
		RID.ProfilePublic profile = new RID.ProfilePublic(edb.egRepGet(RID.ProfilePublic.idHandler.createId(id)),null);
		return (
			(profile!=null)&&(profile.isAvailable()) ?
			profile.getPermalink() : ""
		);
	}

	/**
	 * Researchmap/Location
	 */
	static public class Location extends EdbExtDBSpi
	{
		static String NAME = "Researchmap/Location";
		@Override
		public String getName() { return NAME; }
		public Location(EDB ec)
		{
			super(ec,jp.ac.ixteria.db.logistics.researchmap.Location.idHandler);
		}
		private Color Color_BGC = null;
		@Override
		public synchronized Color getColor() { if (Color_BGC==null) { Color_BGC = new Color(0.91f,0.93f,0.94f); } return Color_BGC; }
		@Override
		public URL getHelpPage()
		{
			try {
				return new URL(EdbExtDB_Researchmap.HELPPAGE);
			} catch (MalformedURLException ex) {
				System.err.println(ex);
				return null;
			}
		}
		@Override
		public void openHome()
		{
			try {
				EdbFile.open(new URL(EdbExtDB_Researchmap.WWWHOME));
			} catch (MalformedURLException ex) {
				edb.trace(ex);
			}
		}
		@Override
		public void openPage(String loc)
		{
			// Unlike the outer class, the normalized location text is used directly as the path,
			// with no profile lookup.
			loc = modifyIDText(loc);
			try {
				if (TextUtility.textIsValid(loc)) { EdbFile.open(new URL(EdbExtDB_Researchmap.SEARCH.replace("$rid$", loc))); }
			} catch (MalformedURLException ex) {
				edb.trace(ex);
			}
		}
		@Override
		public URL importURL(String rid)
		{
			return null;
		}
		@Override
		public void search(String term)
		{
		}
		@Override
		public EdbTuple createTuple(String rid)
		{
			return null;
		}
	}

}
