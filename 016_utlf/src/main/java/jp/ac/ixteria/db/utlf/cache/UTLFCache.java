/*
 * Caches whole documents by URL string, reading each once as UTF-8 text, then returning a fresh
 * StringReader per call so callers never share read position.
 */
package jp.ac.ixteria.db.utlf.cache;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UTLFCache {
	private Map<String,String> utlf_cache = Collections.synchronizedMap(new HashMap<String,String>());

	public StringReader retrieve(URL url) {
		// The key is the URL's text, so differently spelled URLs for one resource are cached
		// separately.
		String content = utlf_cache.get(url.toString());
		if (content==null) {
			try {
				InputStreamReader reader = new InputStreamReader(url.openStream(),"UTF-8");
				if (reader!=null) {
					StringBuilder sb = new StringBuilder();
					char[] buf = new char[10240];
					int len;
					while((len=reader.read(buf))>=0){
						sb.append(buf,0,len);
					}
					reader.close();
					content=sb.toString();
					utlf_cache.put(url.toString(),content);
				}
			}catch (IOException ex) {
				System.err.println(ex);
			}
		}
		if (content!=null) {
			return new StringReader(content);
		}else{
			// After a failed read, callers get an empty reader and nothing is cached, so a later
			// call retries.
			return new StringReader("");
		}
	}
}
