/*
 * Links the EDB to ISSN journal records. openPage opens a summary page, alternating between two
 * mirror URLs. The getUTLF and getDict calls fetch the ISSN's UTLF record through edb.egRepGet,
 * and the lookup methods read Scopus SNIP or JCR impact factors from it. getColor with a listener
 * returns white at once and hands the real work to a ColorDecider on a shared daemon worker pool,
 * which later fills a static per-ISSN map and notifies the waiting phantoms. Without a listener,
 * the colour is computed on the calling thread.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * That is a link to ISSN.org.
 */
public class EdbExtDB_ISSN extends EdbExtDBSpi {

	static String NAME = "ISSN";
	public static final String SysId = "ISSN.org";
	@Override
	public String getName() { return NAME; }
	@Override
	public Color getColor() { return null; }

	static String WWWHOME = "http://www.issn.org";
	/**
	 * Mirror templates are picked by idx++ % SUMMARY.length, so the first call uses entry 0, the
	 * second entry 1 and the third entry 0 again.
	 */
	static String[] SUMMARY = new String[]{
		"http://utlf1.db.example/cgi-bin/rep-print?ID=utlf:ISSN=$issn$/"+SysId,
		"http://utlf2.db.example/cgi-bin/rep-print?ID=utlf:ISSN=$issn$/"+SysId
	};
	public static final int JCR_YEAR_begin=2004;
	public static final int JCR_YEAR_end=2014;
	public static final int Scopus_YEAR_end=2024;
	public static final int Scopus_YEAR_begin=2015;
	
	/**
	 * Rotation counter for SUMMARY, advanced only by openPage on each page it opens.
	 */
	private int idx = 0;
	
	static String HELPPAGE = "http://cms.db.example/EDB/guide/PubMedToEDB.pdf";
	
	@Override
	public URL getHelpPage() {
		try { return new URL( HELPPAGE ); } catch ( MalformedURLException ex ) { System.err.println( ex ); return null; }
	}

	/**
	 * Construct an object linked with an EDB.
	 * @param ec EDB linked
	 */
	public EdbExtDB_ISSN( EDB ec ) { super( ec, ISSN.issnHandler ); }
	/**
	 * open the main portal with a browser
	 */
	@Override public void openHome() { 
		try { EdbFile.open( new URL( WWWHOME ) ); } catch( MalformedURLException ex ) { edb.trace( ex ); }
	}
	@Override public URL importURL( String pmid ) { return null; }
	/**
	 * open the summary page of the ISSN with a browser
	 * @param issn ISSN
	 */
	@Override public void openPage( String issn ) {
		// Text that fails textIsISSN opens nothing; it is normalized by textBeISSN before being
		// substituted.
		if( TextUtility.textIsISSN( issn ) ){
			issn = TextUtility.textBeISSN( issn );
			try { EdbFile.open( new URL( SUMMARY[ idx++ % SUMMARY.length ].replace( "$issn$", issn ) ) ); } catch ( MalformedURLException ex ) { edb.trace( ex ); }
		}
	}
	@Override public void search( String term ) { }
	/**
	 * Do not use this method. It always returns null.
	 */
	@Override public EdbTuple createTuple( String id ) { return null; }

	/**
	 * Returns null for non-ISSN text; the record id is "ISSN=" plus the normalized ISSN under
	 * SysId, and a positive depth uses the egRepGet overload taking 2 and depth.
	 */
	public UTLF getUTLF( String issn, int depth ) {
		if( !TextUtility.textIsISSN( issn ) ) return null;
		if( depth > 0 ){
			return edb.egRepGet( new UTLFId( "ISSN=$issn$".replace( "$issn$", TextUtility.textBeISSN( issn ) ), SysId ), 2, depth );
		}
		return edb.egRepGet( new UTLFId( "ISSN=$issn$".replace( "$issn$", TextUtility.textBeISSN( issn ) ), SysId ) );
	}
	public UTLF getUTLF( String issn ) {
		return getUTLF( issn, 1 );
	}
	public UDict getDict( String issn, int depth ){
		UTLF u_issn = getUTLF( issn, depth );
		if( u_issn != null ) return u_issn.getContentDict();
		return null;
	}
	public UDict getDict( String issn ){
		return getDict( issn, 1 );
	}

	/**
	 * Widest distance in years that lookupMetric searches around the requested year.
	 */
	private final int MetricCheckYears = 10;
	private static final int SimultaneousResolvers=16;

	/**
	 * For each dict under base, probes year, year+1, year-1, year+2, year-2 and so on up to ten
	 * years away, stopping at the first non-negative value. It keeps the largest such value across
	 * dicts. For example, with year 2020, if 2020 and 2021 are absent and 2019 holds 1.5, it
	 * returns 1.5 and logs "Title (ISSN) @ 2019".
	 */
	private double lookupMetric( UDict dict, UPath base, int year, String name, double dvalue, StringBuilder log ){
		double value = dvalue;
		String vsource = null;
		for( UDict mdict : dict.getObjectList( UDict.class, base ) ){
			double metric = dvalue;
			String src = null;
			for( int y = 0; y <= MetricCheckYears; ++y ){
				// The previous probe's value is the default, and a UTLFException is ignored, so a
				// missing year leaves the earlier negative value in place.
				try{ metric = mdict.getReal( new UPath( "" + (year + y), name ), metric ); } catch( UTLFException e ){ }
				if( metric >= 0.0 ){
					src = dict.getText( new UPath( "Title" ), "" ) + " (" + dict.getText( new UPath( "ISSN" ), "" ) + ") @ " + (year+y);
					break;
				}
				// Offset zero has no backward twin, so the requested year is read only once.
				if( y == 0 ) continue;
				try{ metric = mdict.getReal( new UPath( "" + (year - y), name ), metric ); } catch( UTLFException e ){ }
				if( metric >= 0.0 ){
					src = dict.getText( new UPath( "Title" ), "" ) + " (" + dict.getText( new UPath( "ISSN" ), "" ) + ") @ " + (year-y);
					break;
				}
			}
			// A strict comparison means ties keep the first dict, and a dict with no year found
			// never replaces dvalue.
			if( metric > value ){ value = metric; vsource = src; }
		}
		if( log != null && TextUtility.textIsValid( vsource ) ) log.append( vsource );
		return value;
	}
	/**
	 * Returns -1.0 when the ISSN is invalid, its id text fails checkIDText, or no record exists;
	 * otherwise reads SNIP from the Scopus section.
	 */
	public double lookupSNIP( ISSN issn, int year, StringBuilder log ){
		if( !Logistics.isValid( issn ) ) return -1.0;
		String txt = modifyIDText( issn.getLocalId( 1 ) );
		if( !checkIDText( txt ) ) return -1.0;
		UDict issnDict = getDict( txt );
		if( issnDict == null ) return -1.0;
		return lookupMetric( issnDict, new UPath( "Scopus" ), year, "SNIP", -1.0, log );
	}
	public double lookupSNIP( ISSN issn, int year ){
		return lookupSNIP( issn, year, null );
	}
	/**
	 * Same checks and -1.0 result as lookupSNIP, but reads ImpactFactor from the JCR section.
	 */
	public double lookupImpactFactor( ISSN issn, int year, StringBuilder log ){
		if( !Logistics.isValid( issn ) ) return -1.0;
		String txt = modifyIDText( issn.getLocalId( 1 ) );
		if( !checkIDText( txt ) ) return -1.0;
		UDict issnDict = getDict( txt );
		if( issnDict == null ) return -1.0;
		return lookupMetric( issnDict, new UPath( "JCR" ), year, "ImpactFactor", -1.0, log );
	}
	public double lookupImpactFactor( ISSN issn, int year ){
		return lookupImpactFactor( issn, year, null );
	}
	
	private static class ColorDeciderMgr extends TaskWorkers {
		ColorDeciderMgr(){
			super( 16 );
			setWorkerAsDaemon( true );
		}
	}
	private static ColorDeciderMgr colorDeciderMgr = new ColorDeciderMgr();
	/**
	 * Holds either a finished Color or a pending ColorDecider for each normalized ISSN, shared by
	 * all instances.
	 */
	private static Map<String,Object> m_issnColors = Collections.synchronizedMap( new HashMap<>() );
	private static ReentrantLock issnColor_locker = new ReentrantLock();
	public Color getColor( EdbPhantom phantom, ISSN issn0, EdbPhantomListener lis ){
		if( !Logistics.isValid( issn0 ) ) return Color.WHITE;
		String issn = modifyIDText( issn0.getLocalId( 1 ) );
		if( !checkIDText( issn ) ) return Color.WHITE;
		// A finished Color is returned directly; a ColorDecider means a lookup is still pending.
		Object obj = m_issnColors.get( issn );
		if( obj != null && obj instanceof Color ) return (Color)obj;
		if( lis != null ){
			// The lock makes sure only one ColorDecider is created and queued per ISSN, while
			// later callers just join its phantom list.
			issnColor_locker.lock();
			try{
				ColorDecider cd = null;
				if( obj != null && obj instanceof ColorDecider ){
					cd = (ColorDecider)obj;
					phantom.addListener( lis );
					cd.phantoms.add( phantom );
				}else{
					cd = new ColorDecider( issn );
					m_issnColors.put( issn, cd );
					phantom.addListener( lis );
					cd.phantoms.add( phantom );
					cd.task = colorDeciderMgr.startWorker( cd::decide, 0 );
				}
				// task is null once decide has finished; otherwise the pending task is moved ahead
				// so the latest request is resolved sooner.
				if( cd.task != null ) colorDeciderMgr.moveTaskToAhead( cd.task );
				return Color.WHITE;
			}finally{
				issnColor_locker.unlock();
			}
		}
		// Without a listener, the record is read and the colour is cached synchronously.
		Color color = decideColor( issn );
		m_issnColors.put( issn, color );
		return color;
	}
	/** WebOfScience Color */
	private static Color w_color = null;
	/** Scopus Color */
	private static Color s_color = null;
	/** WebOfScience/Scopus Color */
	private static Color ws_color = null;
	/**
	 * Reads the record at depth 0, so the result is white unless a Scopus section exists, in which
	 * case it is the Scopus colour.
	 */
	private Color decideColor( String issn ){
		Color color = Color.WHITE;
		UDict issnDict = getDict( issn, 0 );
		if( issnDict != null ){
			boolean scopus = issnDict.getObjectList( UObject.class, "Scopus" ).size() > 0;
			boolean wos = false;  //Web of Science is not checked.
			if( wos && w_color == null ) w_color = new EdbExtDB_WebOfScience( edb ).getColor();
			if( scopus && s_color == null ) s_color = new EdbExtDB_Scopus( edb ).getColor();
			if( wos && scopus ){
				if( ws_color == null ){
					float[] c1= w_color.getRGBComponents( null );
					float[] c2= s_color.getRGBComponents( null );
					// Each component is the mean of the two, so red 0.2 and 0.6 gives 0.4.
					ws_color = new Color( (c1[0]+c2[0])/2, (c1[1]+c2[1])/2, (c1[2]+c2[2])/2 );
				}
				color = ws_color;
			}else if( wos ){
				color = w_color;
			}else if( scopus ){
				color = s_color;
			}
		}
		return color;
	}
	private class ColorDecider {
		TaskWorkers.WorkerTask task;
		Vector<EdbPhantom> phantoms = new Vector<EdbPhantom>();
		String issn;
		ColorDecider( String i ){
			issn = i;
		}
		public void decide(){
			new EdbExtDB_ISSN( getEDB() );
			Object color = m_issnColors.get( issn );
			// The colour is computed only if no Color has been stored yet, so a colour written by
			// a synchronous getColor call is kept.
			if( color == null || !( color instanceof Color ) ){
				m_issnColors.put( issn, decideColor( issn ) );
			}
			// Each queued phantom is removed and notified, so listeners fire once after the colour
			// is in the map.
			while( !phantoms.isEmpty() ){
				EdbPhantom  p = phantoms.remove( 0 );
				if( p != null ) p.notifyListener();
			}
			// Clearing task stops later getColor calls from reprioritizing a finished worker.
			task = null;
		}
	}
}
