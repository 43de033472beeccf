package jp.ac.ixteria.db.utlf;

import java.io.Serializable;

/**
 * <p>このクラスは同一対象の異なるUTLF-Idに関する情報を収録します。</p>
 */
public class UTLFEqIdPair implements Comparable<UTLFEqIdPair>, Serializable{
	/**
	 * UTLF-Id 1
	 */
	 public UTLFId v_id1;
	/**
	 * タイトル 1
	 */
	 public String v_title1;
	/**
	 * UTLF-Id 2
	 */
	 public UTLFId v_id2;
	/**
	 * タイトル 2
	 */
	 public String v_title2;
	/**
	 * データ提供者
	 */
	 public String v_origin;

	/**
	 * <p>UTLF-Id 1を取得します。</p>
	 * @return UTLF-Id
	 */
	public  UTLFId getId1() { return v_id1; }
	/**
	 * <p>UTLF-Id 2を取得します。</p>
	 * @return UTLF-Id
	 */
	public  UTLFId getId2() { return v_id2; }
	/**
	 * <p>UTLFのタイトル1を取得します。</p>
	 * @return UTLFのタイトル
	 */
	public String getTitle1() { return (v_title1 != null)? v_title1: ""; }
	/**
	 * <p>UTLFのタイトル2を取得します。</p>
	 * @return UTLFのタイトル
	 */
	public String getTitle2() { return (v_title2 != null)? v_title2: ""; }
	/**
	 * <p>同定情報を提供している個人、団体、プロジェクトなどの提供者を取得します。</p>
	 * @return データ提供者
	 */
	public String getOrigin() { return (v_origin != null)? v_origin: ""; }

	/**
	 * <p>UTLF-Id 1を変更します。</p>
	 * @param id 新UTLF-Id
	 */
	public void setId1(UTLFId id){ v_id1 = id; }
	/**
	 * <p>UTLF-Id 2を変更します。</p>
	 * @param id 新UTLF-Id
	 */
	public void setId2(UTLFId id){ v_id2 = id; }
	/**
	 * <p>UTLFのタイトル1を変更します。</p>
	 * @param t 新UTLFのタイトル1
	 */
	public void setTitle1(String t){ v_title1 = t; }
	/**
	 * <p>UTLFのタイトル2を変更します。</p>
	 * @param t 新UTLFのタイトル2
	 */
	public void setTitle2(String t){ v_title2 = t; }
	/**
	 * <p>データの提供者を変更します。</p>
	 * @param o 新データ提供者
	 */
	public void setOrigin(String o){ v_origin = o; }

	/**
	 * <p>UTLF-Idに関する情報を与えてインスタンスを作成します。</p>
	 * @param id1　UTLF-Id 1
	 * @param t1 UTLFのタイトル1
	 * @param id2 UTLF-Id 2
	 * @param t2 UTLFのタイトル2
	 * @param origin データ提供者
	 */
	public UTLFEqIdPair(UTLFId id1, String t1, UTLFId id2, String t2, String origin){
		v_id1 = id1; v_title1=t1; v_id2 = id2; v_title2 = t2; v_origin = origin;
	}

	/**
	 * <p>UTLF-Idに関する情報を与えてインスタンスを作成します。データ提供者は空です。</p>
	 * @param id1　UTLF-Id 1
	 * @param t1 UTLFのタイトル1
	 * @param id2 UTLF-Id 2
	 * @param t2 UTLFのタイトル2
	 */
	public UTLFEqIdPair(UTLFId id1, String t1, UTLFId id2, String t2){
		this(id1,t1,id2,t2,"");
	}

	/**
	 * The id hashes are summed, so swapping id1 and id2 gives the same hash. equals stays
	 * order-sensitive, which remains consistent because equal pairs still hash alike.
	 */
	@Override
	public int hashCode(){
		int hc = 0;
		if( v_id1 != null ) hc += v_id1.hashCode();
		if( v_id2 != null ) hc += v_id2.hashCode();
		return hc;
	}

	@Override
	public boolean equals(Object o){
		// Titles and origin are ignored; two pairs are equal exactly when both ids match, with
		// null equal only to null.
		if(o instanceof UTLFEqIdPair){
			UTLFEqIdPair e = (UTLFEqIdPair) o;
			if(v_id1 != null){
				if(e.v_id1 != null && v_id1.equals(e.v_id1)){
					;//defined and equals
				}else{
					return false;
				}
			}else{
				if(e.v_id1 != null){
					return false;
				}else{
					;//both are null
				}
			}
			if(v_id2 != null){
				if(e.v_id2 != null && v_id2.equals(e.v_id2)){
					;//defined and equals
				}else{
					return false;
				}
			}else{
				if(e.v_id2 != null){
					return false;
				}else{
					;//both are null
				}
			}
			return true;
		}
		return super.equals(o);
	}

	@Override
	public int compareTo(UTLFEqIdPair o){
		// Ordering is by id1 first, then id2; a null id sorts before any non-null id.
		if(o == null) return 1;
		int st = 0;
		if( v_id1 != null ){
			if( o.v_id1 != null ) st = v_id1.compareTo(o.v_id1);
			else return 1;
		} else {
			if( o.v_id1 != null ) return -1;
			else st=0;
		}
		if (st != 0) return st;
		if( v_id2 != null ){
			if( o.v_id2 != null ) st = v_id2.compareTo(o.v_id2);
			else return 1;
		} else {
			if( o.v_id2 != null ) return -1;
			else st=0;
		}
		return st;
	}

}
