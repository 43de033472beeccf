/*
 * Defines a boolean field type on EdbType_TEXT1 whose English text is kept as exactly "true" or
 * "false", or as text that fails TextUtility.textIsValid. edbtype_checkDatum and
 * edbtype_modifyDatum both run the superclass version first and then apply this narrower rule. The
 * MLText fields only supply the labels returned by the description getters.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * 真・偽を扱うタイプ．
 *
 */
public class EdbType_BOOL extends EdbType_TEXT1 {
    static public final String NameOfType = "BOOL";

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
            "論理値",
            "Boolean"
        );
    private static final MLText longdescription = new MLText(
            "論理値（true:真，false:偽）",
            "Boolean (true, false)"
        );
    private static final MLText explain = new MLText(
            "論理値（真，偽）を記憶するための型です．",
            "Type for storing the boolean value."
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
        // The TEXT1 rules must pass first, so a datum they reject stays rejected here.
        if(!super.edbtype_checkDatum(datum)) return false;
        if(!TextUtility.textIsValid(datum.getEnglish())) return true;
        { if(datum.getEnglish().equals("true")) return true; }
        { if(datum.getEnglish().equals("false")) return true; }
        // Any other text fails, including "TRUE" or "yes", because equals is case-sensitive.
        return false;
    }

    @Override
    public void edbtype_modifyDatum(EdbDatum datum) {
        super.edbtype_modifyDatum(datum);
        { if(datum.getEnglish().equals("true")) return; }
        { if(datum.getEnglish().equals("false")) return; }
        // Text other than the two exact literals is replaced with an empty string, so "True" is
        // cleared rather than kept.
        datumSetEnglish(datum, "");
    }
}
