package jp.ac.ixteria.edb;

import java.io.Serializable;

/**
 * EDB EID
 */
public final class EdbEID implements EdbEIDHolder,Comparable<EdbEID>,Serializable, Cloneable {
	private final int eid;
	/**
	 * EID値 0
	 */
	public static final EdbEID NULL = new EdbEID();
	/**
	 * EID値 0 で生成
	 */
	public EdbEID(){
		eid = 0;
	}
	/**
	 * EID値 指定
	 * @param e EID整数値
	 */
	public EdbEID(int e){
		eid = e;
	}
	/**
	 * EID EID整数値
	 * @return EID整数値
	 */
	public final int get(){
		return eid;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final EdbEID eid() {
		return this;
	}
	/**
	 * EIDの大小比較
	 * @param o 比較対象
	 * @return 比較結果
	 */
	@Override
	public int compareTo(EdbEID o){
		// A null argument sorts before every EID, including NULL.
		if(o == null){
			return 1;
		}else{
			// Ordering is by raw EID value; the plain int difference is relied on to stay in
			// range, so keep EIDs small enough that subtraction cannot overflow.
			return eid - o.eid;
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int hashCode(){
		// Hash equals the integer value, so equal EIDs always hash alike, as equals requires.
		return eid;
	}
	/**
	 * EID比較
	 * @param e EID整数値
	 * @return 比較結果
	 */
	public final boolean equals(int e){
		return eid == e;
	}
	/**
	 * EID比較
	 * @param e EID
	 * @return 比較結果
	 */
	public final boolean equals(EdbEID e){
		// Throws NullPointerException on a null argument; equals(Object) routes here only for
		// non-null instances.
		return eid == e.eid;
	}
	/**
	 * EID比較
	 * @param o 比較対象
	 * @return 比較結果
	 */
	@Override
	public final boolean equals(Object o){
		if(this == o){
			return true;
		}
		if(o instanceof EdbEID){
			return equals((EdbEID)o);
		}
		return false;
	}
	/**
	 * EIDが有効か否か
	 * @return 有効か否か
	 */
	public final boolean isValid(){
		return EDB.EIDisValid(eid);
	}
	/**
	 * EIDテキスト
	 * @return EIDテキスト
	 */
	@Override
	public final String toString(){
		return Integer.toString(eid);
	}
}
