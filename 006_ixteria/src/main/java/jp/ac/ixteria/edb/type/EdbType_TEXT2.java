/*
 * Defines the TEXT2 type, which holds Latin text made of two words separated by a space, on top of
 * EdbType_TEXT. Once the parent check passes, validation requires a space after the first
 * character. edbtype_modifyDatum splits the English value with textCar and textCdr. It rebuilds
 * the value as the first part, one space, and the second part put through textToOneWord.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * EDB/TYPE: テキスト2語型
 */
public class EdbType_TEXT2 extends EdbType_TEXT {

    //タイプ名
    public static final String NameOfType = "TEXT2";
    //多言語サポート有無
    private static final boolean multilingual = false;

    //タイプ説明
    private static final MLText description = new MLText("テキスト2語", "Text(2)");
    //タイプの説明文
    private static final String longdescription = "空白で区切られた2語のテキスト（Latin文字）";
    //型説明
    private static final EdbBText explain = new EdbBText(
	"Type for storing text (only Latin character string).",
	"Latin文字のみからなるテキストを記憶するための型です．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n"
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
	// A datum that the parent rejects is rejected here too.
	if(!super.edbtype_checkDatum(datum)){
	    return false;
	}
	// Values that textIsValid rejects pass, so the two-word rule applies only to values with
	// content.
	if(!TextUtility.textIsValid(datum.getEnglish())){
	    return true;
	}

	//空白で区切られていれば有効
	if(datum.getEnglish().indexOf(' ') > 0){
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

	String txt1 = TextUtility.textCar(datum.getEnglish());
	String txt2 = TextUtility.textCdr(datum.getEnglish());
	// When textCdr yields nothing valid, the textCar part is reused as the second word, so the
	// result still has two parts.
	if(!TextUtility.textIsValid(txt2)){
	    txt2 = txt1;
	}

	// If the first part is not valid, the English value is left as the parent's fix-up made it.
	if(TextUtility.textIsValid(txt1)){
	    // Only the second part goes through textToOneWord; the first part is kept as textCar
	    // returned it.
	    datumSetEnglish(datum, txt1 + " " + TextUtility.textToOneWord(txt2));
	}
    }

}
