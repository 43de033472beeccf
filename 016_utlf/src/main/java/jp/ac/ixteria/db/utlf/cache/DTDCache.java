/*
 * Resolves XML external entities such as DTDs from an in-memory map keyed by system identifier.
 * The map is seeded at construction with one DTD, decoded from a bundled Base64 string as UTF-8.
 * On a miss, resolveEntity downloads the text from the system identifier's URL, using a
 * caller-supplied SSL socket factory for HTTPS if one was given. It stores that text and serves it
 * from memory on later calls. If the download fails, the parser gets a bare InputSource for the
 * same system identifier.
 */
package jp.ac.ixteria.db.utlf.cache;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DTDCache implements EntityResolver {
	/**
	 * Maps each system identifier to its full DTD text, and entries are never removed. The
	 * synchronized wrapper makes single get and put calls thread-safe. They are still separate
	 * calls, so two threads that miss together may both download, and the last put wins.
	 */
	private Map<String,String> dtd_cache = Collections.synchronizedMap(new HashMap<String,String>());

	/**
	 * Null leaves every connection with its default SSL setup.
	 */
	private SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * Seeds the cache as the no-argument constructor does, and also keeps the factory applied to
	 * later HTTPS downloads.
	 */
	public DTDCache(SSLSocketFactory sf) {
		//Bundled DTD
		dtd_cache.put(UTLFContentDTD_URL,new String(Base64.decode(UTLFContentDTD_B64),IOUtility.CS_UTF8));
		this.sslSocketFactory = sf;
	}
	
	public DTDCache() {
		//Bundled DTD
		dtd_cache.put(UTLFContentDTD_URL,new String(Base64.decode(UTLFContentDTD_B64),IOUtility.CS_UTF8));
	}
	
	@Override
	public InputSource resolveEntity(String id, String systemId) {
		String dtd = dtd_cache.get(systemId);
		if (dtd==null) {
			try {
				URL url=new URL(systemId);
				URLConnection conn = url.openConnection();
				// Only HTTPS connections take the custom factory; plain HTTP and other URL schemes
				// ignore it.
				if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
					((HttpsURLConnection)conn).setSSLSocketFactory(sslSocketFactory);
				}
				InputStreamReader reader = new InputStreamReader(conn.getInputStream());
				if (reader!=null) {
					StringBuilder sb = new StringBuilder();
					char[] buf = new char[10240];
					int len;				
					// read returns -1 at end of stream, so the loop gathers the whole body. For
					// example, a 25000-char DTD takes reads of 10240, 10240 and 4520 before -1.
					while((len=reader.read(buf))>=0){
						sb.append(buf,0,len);
					}
					reader.close();
					dtd=sb.toString();
					// Only a fully read body reaches the map. An IOException earlier leaves the
					// map unchanged, so the next call for that identifier tries the download
					// again.
					dtd_cache.put(systemId,dtd);
				}
			}catch (IOException ex) {
				// The error is printed rather than thrown, so parsing goes on with the fallback
				// below.
				System.err.println(ex);
			}
		}
		if (dtd!=null) {
			InputSource is = new InputSource(new StringReader(dtd));
			// The text is already characters, so the encoding is only a label. Keeping the public
			// and system identifiers lets the parser resolve relative references inside the DTD
			// against its original location.
			is.setEncoding("UTF-8");
			is.setPublicId(id);
			is.setSystemId(systemId);
			return is;
		}
		// Fallback lets the parser open the system identifier itself.
		return new InputSource(systemId);
	}
	
	/**
	 * Both fields are final and set from string literals, so they are constant variables. The
	 * constructors can read them even though they are declared after them.
	 */
	private final String UTLFContentDTD_URL = "http://utlf.db.tokushima-u.ac.jp/UTLF/content.dtd";
	private final String UTLFContentDTD_B64 = "PCFFTlRJVFkgJSBjb250ZW50T2JqZWN0ICIodXRsZjphcnJheSB8IHV0bGY6ZGF0YSB8IHV0bGY6ZGF0ZSB8IHV0bGY6ZGljdCB8IHV0bGY6cmVhbCB8IHV0bGY6aW50ZWdlciB8IHV0bGY6c3RyaW5nIHwgdXRsZjp0cnVlIHwgdXRsZjpmYWxzZSB8IHV0bGY6bnVsbCB8IHV0bGY6cmVmZXJlbmNlICkiPgo8IUVOVElUWSAlIGNvbnRlbnRBdHRyICIKCQl4bWxuczp1dGxmCQlDREFUQQkjSU1QTElFRAoJCXV0bGY6YmFzaXMJCUNEQVRBCSNJTVBMSUVECgkJdXRsZjpzZWVBbHNvCUNEQVRBCSNJTVBMSUVECgkJdXRsZjpzY29wZQkJQ0RBVEEJI0lNUExJRUQKIj4KCjwhRUxFTUVOVAl1dGxmOmNvbnRlbnQJKCh1dGxmOmtleSwgJWNvbnRlbnRPYmplY3Q7KSogfCAlY29udGVudE9iamVjdDspPgo8IUFUVExJU1QJdXRsZjpjb250ZW50CSVjb250ZW50QXR0cjs+Cgo8IS0tIENvbGxlY3Rpb25zIC0tPgo8IUVMRU1FTlQJdXRsZjphcnJheQkoJWNvbnRlbnRPYmplY3Q7KSo+CjwhQVRUTElTVAl1dGxmOmFycmF5CSVjb250ZW50QXR0cjs+Cgo8IUVMRU1FTlQJdXRsZjpkaWN0CSh1dGxmOmtleSwgJWNvbnRlbnRPYmplY3Q7KSo+CjwhQVRUTElTVAl1dGxmOmRpY3QJJWNvbnRlbnRBdHRyOz4KCjwhRUxFTUVOVAl1dGxmOmtleQkoI1BDREFUQSk+CjwhQVRUTElTVAl1dGxmOmtleQklY29udGVudEF0dHI7Pgo8IUFUVExJU1QJdXRsZjprZXkJdXRsZjprZXkuZm9ybQkoSW50LUlEIHwgRXh0LUlEKQkjSU1QTElFRD4KCjwhLS0gUHJpbWl0aXZlIHR5cGVzIC0tPgo8IUVMRU1FTlQJdXRsZjpzdHJpbmcJKCNQQ0RBVEEpPgo8IUFUVExJU1QJdXRsZjpzdHJpbmcJJWNvbnRlbnRBdHRyOz4KCjwhRUxFTUVOVAl1dGxmOmRhdGEJKCNQQ0RBVEEpPgk8IS0tIENvbnRlbnRzIGludGVycHJldGVkIGFzIEJhc2UtNjQgZW5jb2RlZCAtLT4KPCFBVFRMSVNUCXV0bGY6ZGF0YQl1dGxmOmRhdGEudHlwZQlDREFUQQkjSU1QTElFRD4KPCFBVFRMSVNUCXV0bGY6ZGF0YQl1dGxmOmRhdGEubmFtZQlDREFUQQkjSU1QTElFRD4KPCFBVFRMSVNUCXV0bGY6ZGF0YQl1dGxmOmRhdGEuY2hhcnNldAlDREFUQQkjSU1QTElFRD4KPCFBVFRMSVNUCXV0bGY6ZGF0YQl1dGxmOmRhdGEuZm9ybWF0CUNEQVRBCSNJTVBMSUVEPgo8IUFUVExJU1QJdXRsZjpkYXRhCSVjb250ZW50QXR0cjs+Cgo8IUVMRU1FTlQJdXRsZjpkYXRlCSgjUENEQVRBKT4JPCEtLSBDb250ZW50cyBzaG91bGQgY29uZm9ybSB0byBhIHN1YnNldCBvZiBJU08gODYwMSAoaW4gcGFydGljdWxhciwgWVlZWSAnLScgTU0gJy0nIEREICdUJyBISCAnOicgTU0gJzonIFNTICdaJy4gIFNtYWxsZXIgdW5pdHMgbWF5IGJlIG9taXR0ZWQgd2l0aCBhIGxvc3Mgb2YgcHJlY2lzaW9uKSAtLT4KPCFBVFRMSVNUCXV0bGY6ZGF0ZQklY29udGVudEF0dHI7PgoKPCFFTEVNRU5UCXV0bGY6dHJ1ZQlFTVBUWT4JPCEtLSBCb29sZWFuIGNvbnN0YW50IHRydWUgLS0+CjwhQVRUTElTVAl1dGxmOnRydWUJJWNvbnRlbnRBdHRyOz4KCjwhRUxFTUVOVAl1dGxmOmZhbHNlCUVNUFRZPgk8IS0tIEJvb2xlYW4gY29uc3RhbnQgZmFsc2UgLS0+CjwhQVRUTElTVAl1dGxmOmZhbHNlCSVjb250ZW50QXR0cjs+Cgo8IUVMRU1FTlQJdXRsZjpudWxsCUVNUFRZPgk8IS0tIG51bGwgdmFsdWUgLS0+CjwhQVRUTElTVAl1dGxmOm51bGwJJWNvbnRlbnRBdHRyOz4KCjwhLS0gTnVtZXJpY2FsIHByaW1pdGl2ZXMgLS0+CjwhRUxFTUVOVAl1dGxmOnJlYWwJKCNQQ0RBVEEpPgk8IS0tIENvbnRlbnRzIHNob3VsZCByZXByZXNlbnQgYSBmbG9hdGluZyBwb2ludCBudW1iZXIgbWF0Y2hpbmcgKCIrIiB8ICItIik/IGQrICgiLiJkKik/ICgiRSIgKCIrIiB8ICItIikgZCspPyB3aGVyZSBkIGlzIGEgZGlnaXQgMC05LiAtLT4KPCFBVFRMSVNUCXV0bGY6cmVhbAklY29udGVudEF0dHI7PgoKPCFFTEVNRU5UCXV0bGY6aW50ZWdlcgkoI1BDREFUQSk+CTwhLS0gQ29udGVudHMgc2hvdWxkIHJlcHJlc2VudCBhIChwb3NzaWJseSBzaWduZWQpIGludGVnZXIgbnVtYmVyIGluIGJhc2UgMTAgLS0+CjwhQVRUTElTVAl1dGxmOmludGVnZXIJJWNvbnRlbnRBdHRyOz4KCjwhLS0gUmVmZXJlbmNlIHR5cGVzIC0tPgo8IUVMRU1FTlQJdXRsZjpyZWZlcmVuY2UJKCNQQ0RBVEEpPgo8IUFUVExJU1QJdXRsZjpyZWZlcmVuY2UJJWNvbnRlbnRBdHRyOz4KCgo=";
}
