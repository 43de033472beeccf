/*
 * Keeps a registry that maps type names to EdbTypeSpi implementation classes and builds
 * per-element EdbType objects from it. The registry is filled by a static block when the class
 * loads and can be extended through add. getInstance creates a new EdbType and a new SPI instance
 * on each call and links them both ways. The EdbType then forwards naming, descriptions, datum
 * checking and modification, and document rendering to its SPI. Each EdbType also holds its own
 * minimum, maximum, default and cryptography strings; minimum and maximum fall back to the SPI's
 * values when unset.
 */
package jp.ac.ixteria.edb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.type.EdbType_BOOL;
import jp.ac.ixteria.edb.type.EdbType_CERTIFICATE;
import jp.ac.ixteria.edb.type.EdbType_DATE;
import jp.ac.ixteria.edb.type.EdbType_DATE2;
import jp.ac.ixteria.edb.type.EdbType_EID;
import jp.ac.ixteria.edb.type.EdbType_EMAIL;
import jp.ac.ixteria.edb.type.EdbType_EXTID;
import jp.ac.ixteria.edb.type.EdbType_INETFQDN;
import jp.ac.ixteria.edb.type.EdbType_INETNAME;
import jp.ac.ixteria.edb.type.EdbType_INTEGER;
import jp.ac.ixteria.edb.type.EdbType_IPv4ADDR;
import jp.ac.ixteria.edb.type.EdbType_IPv4CIDR;
import jp.ac.ixteria.edb.type.EdbType_MINUTE;
import jp.ac.ixteria.edb.type.EdbType_MONETARY;
import jp.ac.ixteria.edb.type.EdbType_NAME;
import jp.ac.ixteria.edb.type.EdbType_PARAGRAPH;
import jp.ac.ixteria.edb.type.EdbType_PASSPHRASE;
import jp.ac.ixteria.edb.type.EdbType_PHONE;
import jp.ac.ixteria.edb.type.EdbType_PICTURE;
import jp.ac.ixteria.edb.type.EdbType_REAL;
import jp.ac.ixteria.edb.type.EdbType_SENTENCE;
import jp.ac.ixteria.edb.type.EdbType_TEXT;
import jp.ac.ixteria.edb.type.EdbType_TEXT2;
import jp.ac.ixteria.edb.type.EdbType_URL;
import jp.ac.ixteria.edb.type.EdbType_YEAR;

/**
 * General Type of the Element
 * <p>
 * Including:
 * <ul>
 * <li>Information of the type</li>
 * <li>Checking of the value</li>
 * <li>Information for the document</li>
 * </ul>
 */
public class EdbType {
	
	/**
	 * Returns null when the name is not registered or the SPI cannot be built. Because each call
	 * makes a new SPI and EdbType, the bounds and defaults set on one instance never reach another
	 * instance of the same type.
	 */
	static EdbType getInstance( EDB edb , String caller_name ){
		EdbType obj = null;
		EdbTypeSpi spi = null;
		try{
			Class<? extends EdbTypeSpi> c = edb_types.get(caller_name);
			if( c != null )
				spi = c.getDeclaredConstructor().newInstance();
		} catch (Exception ex){
			// Reflection failures are only traced, so the caller sees them as the same null result
			// as an unknown name.
			edb.trace( ex );
		}
		if( spi == null ){
			System.err.println("Type " + caller_name + " is not found.");
		} else {
			obj = new EdbType();
			// The SPI gets the database and a back-reference to its wrapper before the wrapper
			// gets the SPI, so the pair is fully linked before obj is returned.
			spi.edb = edb;
			spi.ctype = obj;
			obj.spi = spi;
		}
		return obj;
	}

	// types
	private final static Map<String,Class<? extends EdbTypeSpi>> edb_types = Collections.synchronizedMap(new HashMap<String,Class<? extends EdbTypeSpi>>());
	/**
	 * Builds one throwaway instance only to ask its name, which becomes the key. A second class
	 * reporting the same name replaces the first, because put overwrites. A class that fails to
	 * instantiate is printed to stderr and left unregistered.
	 */
	public static void add( Class<? extends EdbTypeSpi> c){
		try{
			EdbTypeSpi spi = c.getDeclaredConstructor().newInstance();
			edb_types.put( spi.edbtype_getName() , c );
		} catch (Exception ex){
			System.err.println( ex );
		}
	}
	static {
		// Built-in types are registered at class load, in this order, so a later entry with the
		// same name would win.
		add(EdbType_TEXT.class);
		add(EdbType_TEXT2.class);
		add(EdbType_EID.class);
		add(EdbType_BOOL.class);
		add(EdbType_INTEGER.class);
		add(EdbType_YEAR.class);
		add(EdbType_MINUTE.class);
		add(EdbType_REAL.class);
		add(EdbType_MONETARY.class);
		add(EdbType_NAME.class);
		add(EdbType_SENTENCE.class);
		add(EdbType_PARAGRAPH.class);
		add(EdbType_PASSPHRASE.class);
		add(EdbType_EMAIL.class);
		add(EdbType_URL.class);
		add(EdbType_PHONE.class);
		add(EdbType_DATE.class);
		add(EdbType_DATE2.class);
		add(EdbType_PICTURE.class);
		add(EdbType_IPv4CIDR.class);
		add(EdbType_IPv4ADDR.class);
		add(EdbType_INETNAME.class);
		add(EdbType_INETFQDN.class);
		add(EdbType_CERTIFICATE.class);
		add(EdbType_EXTID.class);
	};

	// methods
	protected EdbTypeSpi spi;
	public String getName(){
		return spi.edbtype_getName();
	}
	public boolean isMultilingual(){
		return spi.edbtype_isMultilingual();
	}
	public MLText getMLDescription(){
		return spi.edbtype_getMLDescription();
	}
	public MLText getMLLongDescription(){
		return spi.edbtype_getMLLongDescription();
	}
	public MLText getMLExplain(){
		return spi.edbtype_getMLExplain();
	}
	public boolean checkDatum( EdbDatum datum ){
		return spi.edbtype_checkDatum( datum );
	}
	public void modifyDatum( EdbDatum datum ){
		spi.edbtype_modifyDatum( datum );
	}
	/**
	 * Equals 262144.
	 */
	public static final int EDB_PICTURE_MAXSIZ = 1024 * 256;

	// parameters
	protected String v_minimum; // minimum available
	protected String v_maximum; // maximum available
	protected String v_default; // default value
	protected String cryptography;

	/**
	 * A per-instance minimum takes precedence, and the SPI's own minimum is used only when
	 * TextUtility.textIsValid rejects it.
	 */
	public String getMinimum(){
		String v = v_minimum;
		if( !TextUtility.textIsValid(v) )
			v = spi.edbtype_getMinimum();
		return v;
	}
	/**
	 * Missing or unparsable minimums give Integer.MIN_VALUE, so the range is open below; for
	 * example "12.5" makes parseInt throw and yields Integer.MIN_VALUE.
	 */
	public int getMinimumAsInteger(){
		String v = getMinimum();
		if( !TextUtility.textIsValid(v) )
			return Integer.MIN_VALUE;
		try{
			return Integer.parseInt(v);
		} catch ( NumberFormatException ex ){
			return Integer.MIN_VALUE;
		}
	}
	/**
	 * Missing or non-numeric minimums yield -Double.MAX_VALUE, so range checks treat them as
	 * unbounded below.
	 */
	public double getMinimumAsReal(){
		String v = getMinimum();
		if( !TextUtility.textIsValid(v) )
			return -Double.MAX_VALUE;
		try{
			return Double.parseDouble(v);
		} catch ( NumberFormatException ex ){
			return -Double.MAX_VALUE;
		}
	}

	public String getMaximum(){
		String v = v_maximum;
		if( !TextUtility.textIsValid(v) )
			v = spi.edbtype_getMaximum();
		return v;
	}
	/**
	 * Mirrors the minimum case: missing or unparsable values give Integer.MAX_VALUE, so the range
	 * is open above.
	 */
	public int getMaximumAsInteger(){
		String v = getMaximum();
		if( !TextUtility.textIsValid(v) )
			return Integer.MAX_VALUE;
		try{
			return Integer.parseInt(v);
		} catch ( NumberFormatException ex ){
			return Integer.MAX_VALUE;
		}
	}
	/**
	 * Missing or non-numeric maximums yield Double.MAX_VALUE, so range checks treat them as
	 * unbounded above.
	 */
	public double getMaximumAsReal(){
		String v = getMaximum();
		if( !TextUtility.textIsValid(v) )
			return Double.MAX_VALUE;
		try{
			return Double.parseDouble(v);
		} catch ( NumberFormatException ex ){
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Unlike the bounds, the default has no SPI fallback and stays null until setDefault is
	 * called.
	 */
	public String getDefault(){
		return v_default;
	}
	public String getCryptography(){
		return cryptography;
	}

	/**
	 * These setters are package-private, so only code in this package can set an instance's
	 * parameters.
	 */
	void setMinimum( String v ){
		v_minimum = v;
	}
	void setMaximum( String v ){
		v_maximum = v;
	}
	void setDefault( String v ){
		v_default = v;
	}
	void setCryptography( String v ){
		cryptography = v;
	};

	// methods for EdbDoc
	public EdbDoc.Content docContentEnglish(final EdbDatum datum){
		return spi.edbtype_docContentEnglish(datum);
	}
	public EdbDoc.Content docContentJapanese(final EdbDatum datum){
		return spi.edbtype_docContentJapanese(datum);
	}
	public EdbDoc.Content docContentPronounce(final EdbDatum datum){
		return spi.edbtype_docContentPronounce(datum);
	}

}
