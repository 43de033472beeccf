/*
 * Declares the "MONETARY" type, an EdbType_REAL whose values are amounts in thousands of yen. It
 * supplies only its name, descriptions and explanation. Checking and modifying of data are
 * inherited from EdbType_REAL unchanged.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;

/**
 * 金額データを記憶するための型です．
 * 単位は千円です．
 */
public class EdbType_MONETARY extends EdbType_REAL {

	/** 型の名前 */
	public static final String NameOfType="MONETARY";

	/**
	 * コンストラクタ
	 */
	public EdbType_MONETARY() {
		super();
	}
	
	private static final boolean multilingual=false;
	private static final MLText description=new MLText("金額","Monetary");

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
	
	/**
	 * The unit, thousands of yen, appears only in these texts. Nothing here scales a value, so a
	 * stored 1500 stands for 1,500,000 yen.
	 */
	private static final String longdescription="金額（千円）";

	/**
	 * 型の長い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getLongDescription(){
		return longdescription;
	}
	
	private static final EdbBText explain=new EdbBText("Type for storing the monetary value. Unit is thousand of Japanese Yen.",
			"金額（単位: 千円）を記憶するための型です．");

	/**
	 * 型の詳しい解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public EdbBText edbtype_getExplain(){
		return explain;
	}
}
