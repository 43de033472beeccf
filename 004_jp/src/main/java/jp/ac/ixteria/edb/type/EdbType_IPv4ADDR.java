/*
 * Defines a non-multilingual IPv4 address field type on EdbType_TEXT1; it adds only a type name,
 * Japanese and English labels, and a validation override.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * IPv4アドレスを扱うタイプ．
 *
 */
public class EdbType_IPv4ADDR extends EdbType_TEXT1 {
    static public final String NameOfType = "IPv4ADDR";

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
            "IPアドレス",
            "IP Address"
    );
    private static final MLText longdescription = new MLText(
            "IPアドレス(IPv4)",
            "IP-address (IPv4)"
    );
    private static final MLText explain = new MLText(
            "IPv4アドレスを記憶するための型です．",
            "Type for storing the IPv4 address"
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
        // Accepts every datum without calling the TEXT1 check, so this method never tests the text
        // for an address format.
        return true;
    }
}
