package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;

/*
 * Sentence 型
 */
public class EdbType_SENTENCE extends EdbType_PARAGRAPH{
	/** type name */
	public static final String NameOfType = "SENTENCE" ;
	/** true if multilingual type */
	private static final boolean multilingual = true ;
	/** type possible multilingual description */
	private static final MLText description = new MLText("文","Sentence") ;
	/** type possible multilingual long description */
	private static final String longdescription = "英文，和文のセット" ;
	/** type possible multilingual explain */
	private static final EdbBText explain = new EdbBText(
		"Type for storing the sentence."
		,"文を記憶するための型です．\n英文テキストと和文テキストから成ります．\n英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字を記述することができます．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．\n"
		) ;
	//---------------------------------------
	/** Get type name */
	@Override
	public String edbtype_getName(){return NameOfType ;}
	/** True if multilingual type */
	@Override
	public boolean edbtype_isMultilingual(){return multilingual ;}
	/** Get type description */
	@Override
	public String edbtype_getDescription(){
		// Only the labels differ from PARAGRAPH; checking and modifying are inherited unchanged.
		return description.get() ;
	}
	/** Get type possible multilingual description */
	@Override
	public MLText edbtype_getMLDescription(){
		// Returns the shared static instance, so both language labels of the sentence type are
		// read from it.
		return description ;
	}
	/** Get type long description */
	@Override
	public String edbtype_getLongDescription(){
		// Same long description text as PARAGRAPH.
		return longdescription ;
	}
	/** Get type explain */
	@Override
	public EdbBText edbtype_getExplain(){
		// Explain text repeats the paragraph rules because validation is the same as PARAGRAPH.
		return explain ;
	}
	//---------------------------------------
	//---------------------------------------

}
