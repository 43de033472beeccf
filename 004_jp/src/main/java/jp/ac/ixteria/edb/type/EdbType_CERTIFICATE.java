/*
 * Declares a non-multilingual certificate field type that reuses EdbType_TEXT for everything
 * except its name, labels and validation. The MLText fields feed the three description getters.
 * edbtype_checkDatum is overridden to accept every datum, so no EdbType_TEXT check runs at
 * validation time.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * X.509証明書を扱うタイプ．
 *
 */
public class EdbType_CERTIFICATE extends EdbType_TEXT {
    static public final String NameOfType = "CERTIFICATE";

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
            "証明書",
            "Certificate"
        );
    private static final MLText longdescription = new MLText(
            "X.509証明書(PEM形式)",
            "X.509 Certificate"
        );
    private static final MLText explain = new MLText(
            "サーバ証明書やユーザ証明書などのX.509証明書を記憶するための型です．",
            "Type(paste) for storing the X.509 certificate of server or user."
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
        // Every datum passes, whatever its content, because the superclass check is not called;
        // only the inherited edbtype_modifyDatum still acts on the text.
        return true;
    }
}
