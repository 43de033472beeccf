/*
 * Picture column type that reuses the plain Latin text type for its name lookup and normalization,
 * but accepts every datum in validation.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDatum;

/**
   画像を保存するための型です．
*/
public class EdbType_PICTURE extends EdbType_TEXT {

    public static final String NameOfType = "PICTURE";

    public String edbtype_getName() {
	return NameOfType;
    }

    private static final boolean multilingual = false;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("画像","Picture");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("イメージ","Image");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    private static final MLText explain = new MLText("画像を記憶するための型です．",
						     "Type for storing the picture");

    public MLText edbtype_getMLExplain() {
	return explain;
    }

    /**
     * Returns true without calling the parent check, so Japanese or pronunciation text is not
     * rejected here. The inherited modify step still clears both parts.
     */
    public boolean edbtype_checkDatum(EdbDatum datum) {
	return true;
    }
}
