/*
 * Base column type for single-line Latin text. The one-word, two-word, picture and, through the
 * one-word type, the phone, real and URL types extend it. Validation accepts a datum only when its
 * Japanese and pronunciation parts hold no valid text. Normalization converts the English part,
 * collapses it to one line and empties the other two parts.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/**
   普通のテキスト（Latin文字）を保存するための型です．
*/
public class EdbType_TEXT extends EdbTypeSpi {

    public static final String NameOfType = "TEXT";

    /**
     * Each subclass redeclares NameOfType and overrides this method. A static field is hidden, not
     * overridden, so an inherited getter would still return this class's name.
     */
    public String edbtype_getName() {
	return NameOfType;
    }

    private static final boolean multilingual = false;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("テキスト","Text");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("普通のテキスト（Latin文字）","Text (Latin characters)");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    private static final MLText explain = new MLText("Latin文字のみからなるテキストを記憶するための型です．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n",
						     "Type for storing text (only Latin character string).");

    public MLText edbtype_getMLExplain() {
	return explain;
    }

    /**
     * A Japanese part passes only when it is Latin-only and also fails textIsValid. In effect it
     * must be empty.
     */
    public boolean edbtype_checkDatum(EdbDatum datum) {
	if ( ! TextUtility.textIsEnglish(datum.getJapanese()) ) return false;
	if ( TextUtility.textIsValid(datum.getJapanese()) ) return false;
	if ( TextUtility.textIsValid(datum.getPronounce()) ) return false;

	return true;
    }

    public void edbtype_modifyDatum(EdbDatum datum) {
	datumSetEnglish(datum,TextUtility.textToOneLine(edb.textToEnglish(edb.textConversion(datum.getEnglish()))));
	datumSetJapanese(datum,"");
	datumSetPronounce(datum,"");
    }
}
