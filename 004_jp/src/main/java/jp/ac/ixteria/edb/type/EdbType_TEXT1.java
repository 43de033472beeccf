/*
 * Package-private one-word Latin text type that the phone, real and URL types build on. It adds a
 * no-space rule to the inherited checks. After the parent's one-line normalization, it cuts the
 * English text down to one word.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
   一語のテキスト（Latin文字）を保存するための型です．
*/
class EdbType_TEXT1 extends EdbType_TEXT {

    public static final String NameOfType = "TEXT1";

    public String edbtype_getName() {
	return NameOfType;
    }

    private static final boolean multilingual = false;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("テキスト1語","Text(1)");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("1語のテキスト（Latin文字）","One Word");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    private static final MLText explain = new MLText("Latin文字のみからなる1語テキストを記憶するための型です．\n"+
						     "Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n",
						     "Type for storing one word text (only Latin character string).");

    public MLText edbtype_getMLExplain() {
	return explain;
    }

    public boolean edbtype_checkDatum(EdbDatum datum) {
	if ( ! super.edbtype_checkDatum(datum) ) return false;
	// Blank English passes, so every subclass can leave the field empty.
	if ( ! TextUtility.textIsValid(datum.getEnglish()) ) return true;

	// Only the ASCII space character is searched for.
	if ( datum.getEnglish().indexOf(' ') < 0 ) return true;

	return false;
    }

    public void edbtype_modifyDatum(EdbDatum datum) {
	super.edbtype_modifyDatum(datum);
	// Conversion is applied again to the parent's result, and the text is then cut to one word.
	// Subclasses that call this first work on that single word.
	datumSetEnglish(datum,TextUtility.textToOneWord(edb.textToEnglish(edb.textConversion(datum.getEnglish()))));
    }
}
