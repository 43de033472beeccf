/*
 * Supplies DTD text to an XML parser as a SAX EntityResolver and caches it per system id in a
 * synchronized map. Ids under EdbXML.EDB_DTD_URI ending in ".dtd" are resolved by asking
 * edbgate.command_DTD for the name between prefix and suffix. If that gives nothing, the system id
 * is read as a URL. If both fail, a bare InputSource with the system id is returned.
 */
package jp.ac.ixteria.edb;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class EdbDTD  implements EntityResolver{
	private Map<String,String> dtd_cache = Collections.synchronizedMap( new HashMap<>() );
	EDB edb;
	
	EdbDTD( EDB _edb ){
		edb = _edb;
	}

	@Override
	public InputSource resolveEntity(String id, String systemId) {
		String dtd = dtd_cache.get( systemId );
		if( dtd == null && systemId.startsWith(EdbXML.EDB_DTD_URI) && systemId.endsWith(".dtd") ){
			String xn = systemId.substring( EdbXML.EDB_DTD_URI.length() );
			// Drops ".dtd", e.g. a remainder "X.dtd" leaves "X".
			xn = xn.substring(0, xn.length()-4 );
			dtd = edb.edbgate.command_DTD( xn );
			if( TextUtility.textIsValid(dtd) ){
				dtd_cache.put( systemId, dtd );
			} else {
				// Invalid text is treated as a miss so the URL fallback below runs.
				dtd = null;
			}
		}
		
		if( dtd == null ){
			try {
				URL url = new URL( systemId );
				InputStreamReader reader = new InputStreamReader( url.openStream() );
				if( reader != null ){
					StringBuilder sb = new StringBuilder();
					dtd = "";
					char[] buf = new char[10240];
					for( int len;  ( len = reader.read(buf) ) >= 0; ){
						sb.append( buf, 0, len );
					}
					reader.close();
					dtd = sb.toString();
					// Cached so repeat lookups skip the network read.
					dtd_cache.put( systemId, dtd );
				}
			} catch (IOException ex) {
				// The error is printed, not thrown, and control falls through to the bare
				// InputSource at the end.
				System.err.println( ex );
			}
		}
		
		
		if( dtd != null ){
			InputSource is = new InputSource( new StringReader( dtd ) );
			is.setEncoding("UTF-8");
			is.setPublicId(id);
			is.setSystemId(systemId);
			return is;
		}
		return new InputSource( systemId );
	}
	

}
