/*
 * Defines the TEXT1 type, which holds a single word of Latin text on top of EdbType_TEXT.
 * edbtype_checkDatum runs the parent check first and then rejects any English value that contains
 * a space. edbtype_modifyDatum runs the parent fix-up first and then rewrites the English value as
 * one word.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * EDB/TYPE: テキスト1語型
 */
class EdbType_TEXT1 extends EdbType_TEXT {

    //タイプ名
    public static final String NameOfType = "TEXT1";
    //多言語サポート有無
    private static final boolean multilingual = false;

    //タイプ説明
    private static final MLText description = new MLText("テキスト1語", "Text(1)");
    //タイプの説明文
    private static final String longdescription = "1語のテキスト（Latin文字）";
    //型説明
    private static final EdbBText explain = new EdbBText(
	"Type for storing one word text (only Latin character string).",
	"Latin文字のみからなる1語テキストを記憶するための型です．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n"
	);
    @Override
    public String edbtype_getName()
    {
	return NameOfType;
    }
    @Override
    public boolean edbtype_isMultilingual()
    {
	return multilingual;
    }
    @Override
    public String edbtype_getDescription()
    {
	return description.get();
    }
    @Override
    public MLText edbtype_getMLDescription()
    {
	return description;
    }
    @Override
    public String edbtype_getLongDescription()
    {
	return longdescription;
    }
    @Override
    public EdbBText edbtype_getExplain()
    {
	return explain;
    }

    //データチェック
    @Override
    public boolean edbtype_checkDatum(EdbDatum datum)
    {
	// Parent rules come first, so a value they reject is never accepted here.
	if(!super.edbtype_checkDatum(datum)){
	    return false;
	}
	// A value that textIsValid rejects is accepted, so the one-word rule applies only to values
	// with content.
	if(!TextUtility.textIsValid(datum.getEnglish())){
	    return true;
	}

	//空白を含まなければ1語として有効
	if(datum.getEnglish().indexOf(' ') < 0){
	    return true;
	}
	
	//その他のunexpected error
	return false;
    }

    //データ修正
    @Override
    public void edbtype_modifyDatum(EdbDatum datum)
    {
	super.edbtype_modifyDatum(datum);

	// The calls nest, so edb.textConversion runs first, then textToEnglish, then textToOneWord,
	// all after the parent's own changes.
	datumSetEnglish(datum, TextUtility.textToOneWord(edb.textToEnglish(
	    edb.textConversion(datum.getEnglish()))));
    }

}
