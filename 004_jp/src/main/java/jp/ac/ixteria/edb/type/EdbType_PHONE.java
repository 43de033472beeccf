/*
 * Phone-number column type built on the one-word Latin text type, with its own name and bilingual
 * descriptions. Validation runs the inherited Latin-only and no-space checks, then requires any
 * non-empty English value to pass the phone-number test. Normalization is inherited unchanged: the
 * English text is reduced to one word and the Japanese and pronunciation parts are emptied.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
   電話番号を保存するための型です．
*/
public class EdbType_PHONE extends EdbType_TEXT1 {

    public static final String NameOfType = "PHONE";

    public String edbtype_getName() {
	return NameOfType;
    }

    private static final boolean multilingual = false;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("電話番号","Phone");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("電話番号","Phone Number");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    private static final MLText explain = new MLText("電話番号を記憶するための型です．\n公衆回線の場合には「市外局番-市内局番-番号」のように全て記入してください．\n"+
					     "内線の場合には単に「番号」のように記入してください．\n"+
					     "英文情報の作成時には自動的に「+81-00-000-????」のように国番号を挿入します．",
					     "Type for storing the telephone number");

    public MLText edbtype_getMLExplain() {
	return explain;
    }

    public boolean edbtype_checkDatum(EdbDatum datum) {
	if ( ! super.edbtype_checkDatum(datum) ) return false;
	// An empty or otherwise invalid English value is accepted, so a phone field may be left blank.
	if ( ! TextUtility.textIsValid(datum.getEnglish()) ) return true;

	if ( TextUtility.textIsPhone(datum.getEnglish()) ) return true;

	return false;
    }
}
