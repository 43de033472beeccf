package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/*
 * Paragraph 型
 */
public class EdbType_PARAGRAPH extends EdbTypeSpi{
	/** type name */
	public static final String NameOfType = "PARAGRAPH" ;
	/** true if multilingual type */
	private static final boolean multilingual = true ;
	/** type possible multilingual description */
	private static final MLText description = new MLText("段落","Paragraph") ;
	/** type possible multilingual long description */
	private static final String longdescription = "英文，和文のセット" ;
	/** type possible multilingual explain */
	private static final EdbBText explain = new EdbBText(
		"Type for storing the paragraph."
		,"段落を記憶するための型です．\n英文テキストと和文テキストから成ります．\n英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicodeコード文字を記述することができます．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．\n") ;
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
		// Returns the description in whichever language MLText.get() selects; callers needing both
		// languages should use the MLText form below.
		return description.get() ;
	}
	/** Get type possible multilingual description */
	@Override
	public MLText edbtype_getMLDescription(){
		return description ;
	}
	/** Get type long description */
	@Override
	public String edbtype_getLongDescription(){
		return longdescription ;
	}
	/** Get type explain */
	@Override
	public EdbBText edbtype_getExplain(){
		return explain ;
	}
	//---------------------------------------
	//---------------------------------------
	/** Check datum if acceptable or not */
	@Override
	public boolean edbtype_checkDatum(EdbDatum datum){
		// English
		// if valid english text
		if(TextUtility.textIsValid(datum.getEnglish())){
			// if not english text
			if(!TextUtility.textIsEnglish(datum.getEnglish())){
				// English text is only checked when it is valid, so an empty English part passes
				// and is accepted.
				return false ;
			}
		}
		// Japanese
		// if valid japanese text
		if(TextUtility.textIsValid(datum.getJapanese())){
			// if not japanese text
			if(!TextUtility.textIsJapanese(datum.getJapanese())){
				// Same rule for Japanese: an absent Japanese part is accepted, and checkDatum does
				// not fill it from English.
				return false ;
			}
		}
		// Pronounce
		// if valid pronounce text
		if(TextUtility.textIsValid(datum.getPronounce())){
			// Paragraphs carry no pronunciation, so any valid pronounce text rejects the datum
			// outright.
			return false ;
		}
		// Reached when each language part is either absent or matches its character set and no
		// pronounce text is present.
		return true ;
	}
	/** Modify datum to fix */
	@Override
	public void edbtype_modifyDatum(EdbDatum datum){
		// English
		datumSetEnglish(datum,TextUtility.textToOneLine(edb.textToEnglish(edb.textConversion(datum.getEnglish())))) ;
		// Japanese
		datumSetJapanese(datum,TextUtility.textToOneLine((edb.textToJapanese(edb.textConversion(datum.getJapanese())))));
		// Pronounce
		datumSetPronounce(datum,"") ;
	}
	//---------------------------------------

}
