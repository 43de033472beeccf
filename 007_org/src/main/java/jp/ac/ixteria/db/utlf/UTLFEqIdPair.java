package jp.ac.ixteria.db.utlf;

import java.io.Serializable;

/**
 * Id equality pairs
 */
public class UTLFEqIdPair implements Comparable, Serializable {
	
	/** id 1 */
	public UTLFId v_id1;
	/** title 1 */
	public String v_title1;
	/** id 2 */
	public UTLFId v_id2;
	/** title 2 */
	public String v_title2;
	/** origin */
	public String v_origin;
	
	/** get id 1
	 * @return id 1.
	 */	
	public UTLFId getId1() { return v_id1; }
	/** get id 2
	 * @return id 2.
	 */	
	public UTLFId getId2() { return v_id2; }
	/** get title 1
	 * @return title 1.
	 */	
	public String getTitle1() { return (v_title1!=null)?v_title1:""; }
	/** get title 2
	 * @return title 2.
	 */	
	public String getTitle2() { return (v_title2!=null)?v_title2:""; }
	/** get origin
	 * @return origin.
	 */	
	public String getOrigin() { return (v_origin!=null)?v_origin:""; }
		
	/** set id 1
	 * @param id id 1.
	 */	
	public void setId1(UTLFId id) { v_id1 = id; }
	/** set id 2
	 * @param id id 2.
	 */	
	public void setId2(UTLFId id) { v_id2 = id; }
	/** set title 1
	 * @param t title 1.
	 */	
	public void setTitle1(String t) { v_title1 = t; }
	/** set title 2
	 * @param t title 2.
	 */	
	public void setTitle2(String t) { v_title2 = t; }
	/** set origin
	 * @param o origin.
	 */	
	public void setOrigin(String o) { v_origin = o; }
		
	/** constructor with two records
	 * @param id1 id 1.
	 * @param t1 title 1.
	 * @param id2 id 2.
	 * @param t2 title 2.
	 * @param origin origin.
	 */	
	public UTLFEqIdPair(UTLFId id1,String t1,UTLFId id2,String t2,String origin) {
		v_id1 = id1;
		v_title1 = t1;
		v_id2 = id2;
		v_title2 = t2;
		v_origin = origin;
	}

	/** constructor with two records without origin
	 * @param id1 id 1.
	 * @param t1 title 1.
	 * @param id2 id 2.
	 * @param t2 title 2.
	 */	
	public UTLFEqIdPair(UTLFId id1,String t1,UTLFId id2,String t2) {
		this(id1,t1,id2,t2,"");
	}
	
	/** get hash code. The same id (sum) has the same hash code.
	 * @return hash code.
	 */	
	@Override
	public int hashCode() {
		int hc = 0;
		// The hash is the sum of both id hashes, so it does not depend on which slot holds which
		// id, while equals does compare by slot.
		if (v_id1!=null) hc += v_id1.hashCode();
		if (v_id2!=null) hc += v_id2.hashCode();
		return hc;
	}
	
	/** check equality. The same id (sum) has the same hash code.
	 * @return equality.
	 */	
	@Override
	public boolean equals(Object o) {
		if (o instanceof UTLFEqIdPair) {
			UTLFEqIdPair e = (UTLFEqIdPair) o;
			if (v_id1!=null) {
				if (e.v_id1==null || !(v_id1.equals(e.v_id1))) return false;
			} else {
				if (e.v_id1!=null) return false;
			}
			if (v_id2!=null) {
				if (e.v_id2==null || !(v_id2.equals(e.v_id2))) return false;
			} else {
				if (e.v_id2!=null) return false;
			}
			
			return true;
		}
		// Objects of other types fall back to identity comparison.
		return super.equals(o);
	}
	
	/** compare
	 * @return compare order
	 */	
	public int compareTo(UTLFEqIdPair o) {
		// Null sorts before any pair, and a null id sorts before a non-null one; ordering is by id
		// 1, then id 2.
		if (o==null) return 1;
		
		int st = 0;
		if (v_id1!=null) {
			if (o.v_id1==null) return 1;
			st = v_id1.compareTo(o.v_id1);
		} else {
			if (o.v_id1!=null) return -1;
			st = 0;
		}
		if (st!=0) return st;
		
		if (v_id2!=null) {
			if (o.v_id2==null) return 1;
			st = v_id2.compareTo(o.v_id2);
		} else {
			if (o.v_id2!=null) return -1;
			st = 0;
		}
		return st;
	}
    
    /** compare
     * @return compare order
     */ 
	@Override
	public int compareTo(Object o) {
		if (o==null) return 1;
		if (o instanceof UTLFEqIdPair) return compareTo((UTLFEqIdPair) o);
		throw new ClassCastException();
	}

}
