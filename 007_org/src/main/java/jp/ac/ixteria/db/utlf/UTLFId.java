package jp.ac.ixteria.db.utlf;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * UTLF-Id
 */
public class UTLFId  implements Comparable, Serializable {
	
	/**
	 * scheme name: {@value}
	 */
	public static final String UTLF_scheme = "utlf";
	
	private String local_id = "";
	private String system_id = "";
	
	/** instance with (local_id, system_id).
	 * @param loc_id local ID.
	 * @param sys_id system ID.
	 */	
	public UTLFId(String loc_id,String sys_id) {
		local_id = loc_id;
		system_id = sys_id;
	}
		
	/** instance constructor with string.
	 * @param id UTLFId string.
	 * @throws UTLFException UTLF error.
	 */	
	public UTLFId(String id) throws UTLFException {
		if (!isUTLFId(id)) throw new UTLFException("Not UTLF-Id:"+id);
		
		
		// Only the scheme and colon are removed; the rest is split at the last slash into a local
		// part and a system part.
		id = id.substring(UTLF_scheme.length()+1);  // strip the "utlf:" prefix

		int idx = id.lastIndexOf('/');
		// Without a slash the whole remainder is the system id, e.g. "utlf:abc" gives local "" and
		// system "abc"; "utlf:a/b/c" gives local "a/b" and system "c".
		if (idx<0) {
			local_id = "";
			system_id = id;
		} else {
			local_id = id.substring(0, idx);
			system_id = id.substring(idx+1);
			
			// A trailing slash such as "utlf:x/" is rejected because the system part would be
			// empty.
			if (system_id.length()==0) throw new UTLFException("System ID is not defined.");
		}
	}

	/** instance constructor with UReference.
	 * @param ur UReference.
	 * @throws UTLFException UTLF error.
	 */	
	public UTLFId(UReference ur) throws UTLFException {
		this(ur.getText());
	}
	
	/** instance constructor with URI.
	 * @param uri URI represented by UTLF-Id.
	 * @throws UTLFException UTLF error.
	 */	
	public UTLFId(URI uri) throws UTLFException {
		this(uri.toString());
	}
	
	/** get system part.
	 * @return system part.
	 */	
	public String getSystemId() {
		return system_id;
	}

	/** get local part.
	 * @return local part.
	 */	
	public String getLocalId() {
		return local_id;
	}
	
	/** get local part groups with pattern.
	 * @param p Pattern.
	 * @return local part groups.
	 */	
	public String[] getLocalId(Pattern p) {
		Matcher m = p.matcher(local_id);
		if (!m.matches()) return null;
		int groups = m.groupCount();
		String[] s = new String[groups];
		// Group 0, the whole match, is left out, so element i holds group i+1.
		for (int i=0;i<groups;++i) {
			s[i] = m.group(i+1);
		}
		return s;		
	}
	
	/** get local part groups with pattern(string).
	 * @param regex String for Pattern.
	 * @return local part groups.
	 */	
	public String[] getLocalId(String regex) {
		return getLocalId(Pattern.compile(regex));
	}

	/** get local part group with pattern.
	 * @param p Pattern.
	 * @param n group number (starting with 1).
	 * @return local part group.
	 */	
	public String getLocalId(Pattern p,int n) {
		Matcher m = p.matcher(local_id);
		if (!m.matches()) return null;
		if (m.groupCount()<n) return null;
		return m.group(n);
	}

	/** get local part group with pattern(String).
	 * @param regex String for Pattern.
	 * @param n group number (starting with 1).
	 * @return local part group.
	 */	
	public String getLocalId(String regex,int n) {
		return getLocalId(Pattern.compile(regex),n);
	}
	
	/** get id string.
	 * @return id string.
	 */	
	 @Override
	public String toString() {
		// A null or empty local part is written without a slash, the inverse of the string
		// constructor.
		if (local_id==null || "".equals(local_id)) return UTLF_scheme+":"+system_id;
		return UTLF_scheme+":"+local_id+"/"+system_id;
	}

	/** get id URI.
	 * @return id URI.
	 */	
	public URI toURI() {
		return URI.create(toString());
	}
	
	/** check URI is UTLF-Id
	 * @param uri uri to be checked
	 * @return UTLF-Id or not
	 */	
	public static boolean isUTLFId(URI uri) {
		return UTLF_scheme.equals(uri.getScheme());
	}
	
	/** check string is UTLF-Id
	 * @param id id to be checked
	 * @return UTLF-Id or not
	 */	
	public static boolean isUTLFId(String id) {
		return id.startsWith(UTLF_scheme+":");
	}
	
	/** get hash code. The same string has the same hash code.
	 * @return hash code.
	 */	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	/** check equality. The same string has the same hash code.
	 * @return equality.
	 */	
	@Override
	public boolean equals(Object o) {
		// Equality compares both parts directly; a null local part equals only another null local part.
		if (o instanceof UTLFId) return Objects.equals(local_id, ((UTLFId) o).local_id) && system_id.equals(((UTLFId) o).system_id);
		return super.equals(o);
	}
	
	/** compare
	 * @return compare order
	 */	
	public int compareTo(UTLFId o) {
		if (o==null) return 1;
		
		int st = 0;;
		// Ordering is by system id first, then local id, with null ranking lowest.
		if (system_id!=null && o.system_id!=null) {

			st = system_id.compareTo(o.system_id);
		} else if (o.system_id==null) st = 1;
		 else if (system_id==null) st = -1;
		if (st!=0) return st;

		if (local_id!=null && o.local_id!=null) {
			st = local_id.compareTo(o.local_id);
		} else if (o.local_id==null) st = (local_id==null) ? 0 : 1;
		 else if (local_id==null) st = -1;
		
		return st;
	}
    
    /** compare
     * @return compare order
     */ 
	@Override
	public int compareTo(Object o) {
		if (o==null) return 1;
		if (o instanceof UTLFId) return compareTo((UTLFId) o);
		throw new ClassCastException();
	}

}
