package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/*
 * Text 型
 */
public class EdbType_TEXT extends EdbTypeSpi{
	/** type name */
	public static final String NameOfType = "TEXT" ;
	/** true if multilingual type */
	private static final boolean multilingual = false ;
	/** type possible multilingual description */
	private static final MLText description = new MLText("テキスト","Text") ;
	/** type possible multilingual long description */
	private static final String longdescription = "普通のテキスト（Latin文字）" ;
	/** type possible multilingual explain */
	private static final EdbBText explain = new EdbBText(
		"Type for storing text (only Latin character string)."
		,"Latin文字のみからなるテキストを記憶するための型です．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n"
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
		// Label comes from MLText, so the language of the returned text depends on MLText.get().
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
		// Unlike PARAGRAPH, the English test is not guarded by textIsValid, so acceptance of an
		// empty value rests on textIsEnglish.
		if(!TextUtility.textIsEnglish(datum.getEnglish())){
			return false ;
		}
		// Single-language type: any valid Japanese text rejects the datum.
		if(TextUtility.textIsValid(datum.getJapanese())){
			return false ;
		}
		// Pronounce text is not allowed either.
		if(TextUtility.textIsValid(datum.getPronounce())){
			return false ;
		}
		return true ;
	}
	/** Modify datum to fix */
	@Override
	public void edbtype_modifyDatum(EdbDatum datum){
		// Converts, forces English form, then joins into one line; line breaks do not survive.
		datumSetEnglish(datum,TextUtility.textToOneLine(edb.textToEnglish(edb.textConversion(datum.getEnglish())))) ;
		// Japanese and pronounce parts are always cleared, matching what checkDatum requires.
		datumSetJapanese(datum,"");
		datumSetPronounce(datum,"") ;
	}
	//---------------------------------------

}
