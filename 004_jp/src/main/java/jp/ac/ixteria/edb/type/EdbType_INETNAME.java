/*
 * Defines a non-multilingual DNS name field type on EdbType_TEXT1 that adds only a name, labels
 * and a validation override. The short and long descriptions are each built from one string, while
 * the explanation carries separate Japanese and English text.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * DNS名(1層)を扱うタイプ．
 *
 */
public class EdbType_INETNAME extends EdbType_TEXT1 {
    static public final String NameOfType = "INETNAME";

    @Override
    public String edbtype_getName() {
        return NameOfType;
    }

    // タイプが多言語対応かのフラグ．

    private static final boolean multilingual = false;    

    @Override
    public boolean edbtype_isMultilingual() {
        return multilingual;
    }

    private static final MLText description = new MLText(
            "InetName"
        );
    private static final MLText longdescription = new MLText(
            "InetName"
        );
    private static final MLText explain = new MLText(
            "DNS名(1層)を記憶するための型です．",
            "Type for storing the DNS name"
        );

    @Override
    public MLText edbtype_getMLDescription() {
        return description;
    }

    @Override
    public MLText edbtype_getMLLongDescription() {
        return longdescription;
    }

    @Override
    public MLText edbtype_getMLExplain() {
        return explain;
    }

    @Override
    public boolean edbtype_checkDatum(EdbDatum datum) {
        // Returns true for every datum without calling the TEXT1 check, so the stored text is not
        // tested against any name syntax.
        return true;
    }
}
