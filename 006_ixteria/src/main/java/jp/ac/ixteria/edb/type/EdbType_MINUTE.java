/*
 * Declares the "MINUTE" type, an EdbType_INTEGER whose values count minutes. Both data hooks run
 * the EdbType_INTEGER version first and then narrow it: the check also rejects negative numbers,
 * and modification also clears zero and anything below it. After modification the stored text is
 * either empty or a positive integer.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * 分
 */
public class EdbType_MINUTE extends EdbType_INTEGER {

	/** 型の名前 */
	public static final String NameOfType="MINUTE";

	/**
	 * コンストラクタ
	 */
	public EdbType_MINUTE() {
		super();
	}
	
	/**
	 * The getters below are overridden so that they return this class's own private constants
	 * rather than those of EdbType_INTEGER.
	 */
	private static final boolean multilingual=false;
	private static final MLText description=new MLText("分","Minute");

	/**
	 * 型の名前を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getName() {
		return NameOfType;
	}

	/**
	 * 多言語モードかを取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public boolean edbtype_isMultilingual() {
		return multilingual;
	}
	
	/**
	 * 型の短い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getDescription(){
		return description.get();
	}
	
	/**
	 * 型の短い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public MLText edbtype_getMLDescription(){
		return description;
	}
	
	private static final String longdescription="分（範囲: 0〜）";

	/**
	 * 型の長い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getLongDescription(){
		return longdescription;
	}
	
	private static final EdbBText explain=new EdbBText("Type for storing the minute value.",
			"時間を分単位で記憶するための型です．");

	/**
	 * 型の詳しい解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public EdbBText edbtype_getExplain(){
		return explain;
	}
	
	/**
	 * 【抽象メソッドの既定値実装】
	 */
	public boolean edbtype_checkDatum(EdbDatum d){
		if(!super.edbtype_checkDatum(d)) return false;
		if(!TextUtility.textIsValid(d.getEnglish())) return true;
		// Parsing is reached only with valid text, which the EdbType_INTEGER check has already
		// required to be an integer.
		int m=TextUtility.textToInteger(d.getEnglish());
		if(m<0) return false;
		return true;
	}

	/**
	 * 【抽象メソッドの既定値実装】
	 */
	public void edbtype_modifyDatum(EdbDatum d){
		super.edbtype_modifyDatum(d);
		if(TextUtility.textIsInteger(d.getEnglish())){
			int m=TextUtility.textToInteger(d.getEnglish());
			// Zero passes edbtype_checkDatum but is cleared here: "0" and "-5" become "", while
			// "30" stays "30".
			if(m<=0)
				datumSetEnglish(d,"");
			else
				datumSetEnglish(d,Integer.toString(m));
		}
		else{
			datumSetEnglish(d,"");
		}
	}
}
