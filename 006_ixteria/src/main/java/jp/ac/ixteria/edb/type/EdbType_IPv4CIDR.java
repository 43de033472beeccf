/*
 * Declares the "IPv4CIDR" network-address type on EdbType_TEXT1, supplying its name, descriptions
 * and explanation through the EdbTypeSpi getters. Normalisation is inherited unchanged, and its
 * own check accepts every datum.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * ネットワークアドレス(IPv4)を保持する型です
 */
public class EdbType_IPv4CIDR extends EdbType_TEXT1 {

	/** 型の名前 */
	public static final String NameOfType="IPv4CIDR";

	/**
	 * コンストラクタ
	 */
	public EdbType_IPv4CIDR() {
		super();
	}
	
	private static final boolean multilingual=false;
	private static final MLText description=new MLText("ネットワークアドレス","Network Address");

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

	private static final String longdescription="ネットワークアドレス(IPv4)";

	/**
	 * 型の長い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getLongDescription(){
		return longdescription;
	}

	/**
	 * Only the English explanation names CIDR; the Japanese text and longdescription say network
	 * address (IPv4).
	 */
	private static final EdbBText explain=new EdbBText("Type for storing the IPv4 network address (CIDR)",
			"ネットワークアドレス(IPv4)を記憶するための型です．");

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
		// Always true, and the parent's check is not consulted, so a datum of any form passes
		// here.
		return true;
	}
}
