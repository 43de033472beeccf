package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.edb.EID;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * EDB EIDを保持するオブジェクトが実装すべきインターフェース
 */
public interface EdbEIDHolder {
	/**
	 * EDB EIDを返す
	 * @return EIDオブジェクト
	 */
	public EdbEID eid();
	/**
	 * EDB EIDが有効か否か
	 * @return 有効か否か
	 */
	public default boolean eidIsValid(){
		// Validity is judged by EDB on the integer value.
		return eid().isValid();
	}
	/**
	 * EDB EIDからLogistics.Idを生成する
	 * @return Logistics.Id
	 */
	public default Logistics.Id createLogisticsId(){
		// The ID handler receives the decimal text of the EID, as produced by toString.
		return EID.idHandler.createId(eid().toString());
	}
	/**
	 * EDB EIDからUTLF形式のIDを生成する
	 * @param formName フォーム名
	 * @return UTLF形式のID
	 */
	public default UTLFId createFormedUTLFId(String formName){
		// The EID is appended through its toString, e.g. form "X" and EID 42 give "Form=X/EID=42".
		return new UTLFId("Form=" + formName +"/EID=" + eid(),"EDB.db.example");
	}
}
