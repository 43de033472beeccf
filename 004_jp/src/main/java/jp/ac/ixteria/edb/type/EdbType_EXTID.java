/*
 * Defines a non-multilingual field type for an external database identifier, stored as one word in
 * the English text. edbtype_modifyDatum applies the EdbType_TEXT rules, then normalises the text
 * through the edb conversions and TextUtility.textToOneWord. edbtype_checkDatum rejects any text
 * that still contains a space.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * 外部DBの識別子を扱うタイプ．
 * <p>
 * 空白を含まない1単語の文字列として格納される．
 * </p>
 *
 */
public class EdbType_EXTID extends EdbType_TEXT {
    static public final String NameOfType = "EXTID";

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
            "外部DB識別子",
            "External ID"
        );
    private static final MLText longdescription = new MLText(
            "外部DBの識別子",
            "ID of External DBMS"
        );
    private static final MLText explain = new MLText(
            "外部DBの識別子を記憶するための型です．\n" +
            "Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n",
            "Type for storing external database identifier (only Latin character string)."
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
        // Only the ASCII space character is looked for; tabs and other whitespace are not tested
        // here.
        if(datum.getEnglish().indexOf(' ') < 0) return true;
        return false;
    }

    @Override
    public void edbtype_modifyDatum(EdbDatum datum) {
        super.edbtype_modifyDatum(datum);
        // The English text goes through edb.textConversion, then edb.textToEnglish, and finally
        // textToOneWord, and that result replaces it. textToOneWord therefore sees text the two
        // edb calls have already converted.
        datumSetEnglish(datum, TextUtility.textToOneWord(edb.textToEnglish(edb.textConversion(datum.getEnglish()))));
    }

}
