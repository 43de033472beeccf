/*
 * Defines a non-multilingual integer field type on EdbType_TEXT1 whose English text holds a
 * decimal integer or is cleared. edbtype_checkDatum accepts text that textIsInteger recognises.
 * edbtype_modifyDatum parses the value, clamps it to the minimum and maximum read from ctype, and
 * writes it back with Integer.toString. EdbType_DATE builds on both methods.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * 整数値を扱うタイプ．-2147483648 (-2^31) から 2147483647 (2^31-1) の範囲で指定できる．
 * <p>
 * Maximum/Minimumにより範囲を制限することができる．
 * </p>
 *
 */
public class EdbType_INTEGER extends EdbType_TEXT1 {
    static public final String NameOfType = "INTEGER";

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
            "整数",
            "Integer"
    );
    private static final MLText longdescription = new MLText(
            "整数（範囲: -20億〜20億）",
            "Integer Number"
    );
    private static final MLText explain = new MLText(
            "整数値（範囲: -2**31〜0〜2**31-1）を記憶するための型です．",
            "Type for storing the integer value."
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
        if(!super.edbtype_checkDatum(datum)) return false;
        if(!TextUtility.textIsValid(datum.getEnglish())) return true;
        { if(TextUtility.textIsInteger(datum.getEnglish())) return true; }
        return false;
    }

    @Override
    public void edbtype_modifyDatum(EdbDatum datum) {
        super.edbtype_modifyDatum(datum);
        { if(TextUtility.textIsInteger(datum.getEnglish())) {
            int value = TextUtility.textToInteger(datum.getEnglish());
            int limit;
            // With a minimum of 0 and a maximum of 100, an input of -5 becomes 0 and 150 becomes
            // 100. The minimum is applied before the maximum, so if the minimum exceeds the
            // maximum, the maximum wins: with a minimum of 10 and a maximum of 5, an input of 3
            // ends as 5.
            if(value < (limit = ctype.getMinimumAsInteger())) value = limit;
            if(value > (limit = ctype.getMaximumAsInteger())) value = limit;
            datumSetEnglish(datum, Integer.toString(value));
        } else {
            // Text that textIsInteger rejects is cleared rather than kept.
            datumSetEnglish(datum, "");
        }}
    }

}
