/*
 * Declares the "NAME" type, which stores a datum as three texts: English, Japanese and a reading.
 * Unlike the EdbType_TEXT1 types, it extends EdbTypeSpi directly and reports itself as
 * multilingual. edbtype_checkDatum tests each present part against that part's own character rule.
 * edbtype_modifyDatum rewrites all three parts independently through the same chain of
 * conversions.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/**
 * 名前を記憶するための型です．
 * 英文テキストと和文テキスト，和文テキストの読みから成ります．
 * 英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字，
 * 読みにはUnicode文字の平仮名，片仮名と「ー」（長音），空白文字を記述することができます．
 * Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．
 * 和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，
 * OSに依存する特殊文字を除いた文字集合です．
 * 読みは主にデータベース検索結果出力時のソート（並べ換え）に利用されます．
 * 読みには漢字や仮名文字，英単語の部分の読みを書き，記号，数字などに対応する部分は空白をいれておくと，
 * 通常の索引に近い順に並べられます．
 * 上付き文字，下付き文字はそれぞれ\^{superscript}, \_{subscript}のように記入してください．
 * 「{A\^{x}}」は「A\^{x}」，「{B\_{y}}」は「B\_{y}」のようになります．
 * 記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．
 * 英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．
 * 特別な場合として他の情報を参照するための情報参照子（データ型: EID）を記憶する場合があります．
 */
public class EdbType_NAME extends EdbTypeSpi {

	/** 型の名前 */
	public static final String NameOfType="NAME";

	/**
	 * コンストラクタ
	 */
	public EdbType_NAME() {
		super();
	}
	
	private static final boolean multilingual=true;
	private static final MLText description=new MLText("名称","Name");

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
	
	private static final String longdescription="英名，和名，和名読みのセット";

	/**
	 * 型の長い解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public String edbtype_getLongDescription(){
		return longdescription;
	}
	
	/**
	 * Inside the Java literal "\\\\^{x}" yields the run-time text \\^{x} and "\\^{x}" yields
	 * \^{x}. The explanation thus holds both the doubled and the single-backslash forms.
	 */
	private static final EdbBText explain=new EdbBText(
			"Type for storing the name.",
			"名前を記憶するための型です．\n"+
			"英文テキストと和文テキスト，和文テキストの読みから成ります．\n"+
			"英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字，読みにはUnicode文字の平仮名，片仮名と「ー」（長音），空白文字を記述することができます．\n"+
			"Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n"+
			"和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n"+
			"全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n"+
			"読みは主にデータベース検索結果出力時のソート（並べ換え）に利用されます．\n"+
			"読みには漢字や仮名文字，英単語の部分の読みを書き，記号，数字などに対応する部分は空白をいれておくと，通常の索引に近い順に並べられます．\n"+
			"上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n"+
			"記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n"+
			"英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．\n"+
			"特別な場合として他の情報を参照するための情報参照子（データ型: EID）を記憶する場合があります．");

	/**
	 * 型の詳しい解説を取得します
	 *【EdbTypeSpi抽象メソッドの実装】
	 */
	public EdbBText edbtype_getExplain(){
		return explain;
	}
	
	/**
	 * 【EdbTypeSpi抽象メソッドの実装】
	 */
	public boolean edbtype_checkDatum(EdbDatum d){
		// A part is tested only when textIsValid accepts it, so a missing English, Japanese or
		// reading text never causes rejection. Any present part that breaks its rule fails the
		// whole datum.
		if(TextUtility.textIsValid(d.getEnglish())){
			if(!TextUtility.textIsEnglish(d.getEnglish())) return false;
		}
		if(TextUtility.textIsValid(d.getJapanese())){
			if(!TextUtility.textIsJapanese(d.getJapanese())) return false;
		}
		if(TextUtility.textIsValid(d.getPronounce())){
			if(!TextUtility.textIsPronounce(d.getPronounce())) return false;
		}
		return true;
	}
	
	/**
	 * 【EdbTypeSpi抽象メソッドの実装】
	 */
	public void edbtype_modifyDatum(EdbDatum d){
		// Each part passes through edb.textConversion first, then the edb conversion for its
		// language, then textToOneLine, so every stored part ends up on a single line. No part's
		// text is copied into another.
		datumSetEnglish(d,TextUtility.textToOneLine(edb.textToEnglish(edb.textConversion(d.getEnglish()))));
		datumSetJapanese(d,TextUtility.textToOneLine(edb.textToJapanese(edb.textConversion(d.getJapanese()))));
		datumSetPronounce(d,TextUtility.textToOneLine(edb.textToPronounce(edb.textConversion(d.getPronounce()))));
	}

}
