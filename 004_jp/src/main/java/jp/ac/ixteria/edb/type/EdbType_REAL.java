/*
 * Real-number column type on the one-word text base. Validation adds a real-number test for
 * non-empty English values. Normalization does the inherited one-word cleanup and then parses,
 * clamps and rewrites the value.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
   実数を保存するための型です．
*/
public class EdbType_REAL extends EdbType_TEXT1 {

    public static final String NameOfType = "REAL";

    public String edbtype_getName() {
	return NameOfType;
    }

    private static final boolean multilingual = false;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("実数","Real Number");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("浮動小数点実数（有効桁数: 16桁）","Real Number");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    private static final MLText explain = new MLText("実数値（浮動小数点実数，有効桁数: 16桁）を記憶するための型です．",
						     "Type for storing the real value.");

    public MLText edbtype_getMLExplain() {
	return explain;
    }

    public boolean edbtype_checkDatum(EdbDatum datum) {
	if ( ! super.edbtype_checkDatum(datum) ) return false;
	// A blank value is allowed, so the column may stay empty.
	if ( ! TextUtility.textIsValid(datum.getEnglish()) ) return true;

	if ( TextUtility.textIsReal(datum.getEnglish()) ) return true;

	return false;
    }

    /**
     * The parent runs first, so the real-number test sees text that is already normalized.
     * Example: with a column maximum of 100, "250" is clamped and stored as "100.0", which is the
     * Double.toString form. Text that is not a real number is stored as an empty string.
     */
    public void edbtype_modifyDatum(EdbDatum datum) {
	super.edbtype_modifyDatum(datum);

	if ( TextUtility.textIsReal(datum.getEnglish()) ) {
	    double value = TextUtility.textToReal(datum.getEnglish());
	    // clamp the value into the range of the column type
	    double limit;
	    if ( value < (limit = ctype.getMinimumAsReal()) ) value = limit;
	    if ( value > (limit = ctype.getMaximumAsReal()) ) value = limit;
	    datumSetEnglish(datum,Double.toString(value));
	} else {
	    datumSetEnglish(datum,"");
	}
    }
}
