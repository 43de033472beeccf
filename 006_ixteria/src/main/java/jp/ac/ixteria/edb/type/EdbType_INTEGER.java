/*
 * Declares the "INTEGER" type, which keeps a datum's English text as a decimal integer.
 * edbtype_checkDatum runs the EdbType_TEXT1 check and then accepts only absent or integer text.
 * edbtype_modifyDatum runs the parent's normalisation and then either clamps the number into the
 * bounds held by ctype or clears the text.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * 整数値を記憶するための型です．
 */
public class EdbType_INTEGER extends EdbType_TEXT1 {

	/** 型の名前 */
	public static final String NameOfType="INTEGER";

	/**
	 * コンストラクタ
	 */
	public EdbType_INTEGER() {
		super();
	}
	
	private static final boolean multilingual=false;
	private static final MLText description=new MLText("整数","Integer");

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
	
	private static final String longdescription="整数（範囲: -20億〜20億）";

	/**
	 * 型の長い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getLongDescription(){
		return longdescription;
	}
	
	private static final EdbBText explain=new EdbBText("Type for storing the integer value.",
			"整数値（範囲: -2**31〜0〜2**31-1）を記憶するための型です．");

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
		// Text that textIsValid rejects counts as no value and passes; only text that is present
		// must parse as an integer.
		if(!TextUtility.textIsValid(d.getEnglish())) return true;
		if(TextUtility.textIsInteger(d.getEnglish())) return true;
		return false;
	}

	/**
	 * 【抽象メソッドの既定値実装】
	 */
	public void edbtype_modifyDatum(EdbDatum d){
		super.edbtype_modifyDatum(d);
		if(TextUtility.textIsInteger(d.getEnglish())){
			int v=TextUtility.textToInteger(d.getEnglish());
			int m;
			// Clamps to ctype's bounds, not the full int range named in longdescription; with
			// minimum 0 and maximum 100, "150" is stored as "100" and "-3" as "0".
			m=ctype.getMinimumAsInteger();
			if(v<m) v=m;
			m=ctype.getMaximumAsInteger();
			if(v>m) v=m;
			datumSetEnglish(d,Integer.toString(v));
		}
		else{
			// Text that is not an integer is replaced by an empty string here instead of being
			// rejected.
			datumSetEnglish(d,"");
		}
	}
}
