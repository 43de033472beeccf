/*
 * Declares the "INETNAME" type, a single-language text type built on EdbType_TEXT1. It gives its
 * name, descriptions and explanation to the EdbTypeSpi getters. Its check accepts every datum, so
 * the inherited edbtype_modifyDatum alone shapes the stored text.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * DNS名(1層)を記憶するための型です．
 * 英数文字からなる文字列でインターネット上の機器名として付加されるような名前です．
 */
public class EdbType_INETNAME extends EdbType_TEXT1 {

	/** 型の名前 */
	public static final String NameOfType="INETNAME";

	/**
	 * コンストラクタ
	 */
	public EdbType_INETNAME() {
		super();
	}
	
	/**
	 * Reported by edbtype_isMultilingual; false here, whereas EdbType_NAME reports true for its
	 * English, Japanese and reading parts.
	 */
	private static final boolean multilingual=false;
	private static final MLText description=new MLText("InetName");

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
	
	private static final String longdescription="InetName";

	/**
	 * 型の長い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getLongDescription(){
		return longdescription;
	}
	
	private static final EdbBText explain=new EdbBText("Type for storing the DNS name",
			"DNS名(1層)を記憶するための型です．");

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
		// Returns true without calling the EdbType_TEXT1 check, so no datum is rejected here,
		// whether empty or not.
		return true;
	}
}
