/*
 * Two-word Latin text type. Validation requires a space after the first character of the English
 * text. Normalization splits the text into a leading part and the rest, keeps the leading part,
 * and reduces the rest to one word.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
   空白で区切られた2語のテキスト（Latin文字）を保存するための型です．
*/
public class EdbType_TEXT2 extends EdbType_TEXT {

    public static final String NameOfType = "TEXT2";

    public String edbtype_getName() {
	return NameOfType;
    }

    private static final boolean multilingual = false;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("テキスト2語","Text(2)");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("空白で区切られた2語のテキスト（Latin文字）","Two Words");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    private static final MLText explain = new MLText("Latin文字のみからなるテキストを記憶するための型です．\n"+
						     "Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n",
						     "Type for storing text (only Latin character string).");

    public MLText edbtype_getMLExplain() {
	return explain;
    }

    public boolean edbtype_checkDatum(EdbDatum datum) {
	if ( ! super.edbtype_checkDatum(datum) ) return false;
	if ( ! TextUtility.textIsValid(datum.getEnglish()) ) return true;

	// The test is greater than zero rather than non-negative, so a value that begins with a space
	// is rejected.
	if ( datum.getEnglish().indexOf(' ') > 0 ) return true;

	return false;
    }

    public void edbtype_modifyDatum(EdbDatum datum) {
	super.edbtype_modifyDatum(datum);
	String car = TextUtility.textCar(datum.getEnglish());
	String cdr = TextUtility.textCdr(datum.getEnglish());
	// With no usable second part, the first part is reused, so the stored value repeats it as its
	// second word.
	if ( ! TextUtility.textIsValid(cdr) ) cdr = car;
	// If the first part is invalid, the English text stays as the parent normalized it.
	if ( TextUtility.textIsValid(car) ) {
	    datumSetEnglish(datum,car + " " + TextUtility.textToOneWord(cdr));
	}
    }
}
