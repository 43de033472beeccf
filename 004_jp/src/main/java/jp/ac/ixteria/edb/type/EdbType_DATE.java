/*
 * Turns EdbType_INTEGER into a date field whose English text holds one integer that EdbDate.round
 * leaves unchanged. Validation and normalisation both start with the INTEGER rules and then
 * tighten them. edbtype_checkDatum rejects any integer that round would alter, and
 * edbtype_modifyDatum rewrites the text through EdbDate.round and EdbDate.toString. The two
 * document-content methods render datum.getDate() as an EdbDoc.DateText.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * 西暦年/月/日を扱うタイプ．
 *
 */
public class EdbType_DATE extends EdbType_INTEGER {
    static public final String NameOfType = "DATE";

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
            "日付",
            "Date"
        );
    private static final MLText longdescription = new MLText(
            "日付（西暦年/月/日）",
            "Date (YYYY/MM/DD)"
        );
    private static final MLText explain = new MLText(
            "日付（西暦年/月/日）を記憶するための型です．\nデータベースでのデータ処理時に必要に応じて和歴に変換します．",
            "Type for storing the date."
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
        int date = TextUtility.textToInteger(datum.getEnglish());
        // A value is accepted only when EdbDate.round maps it to itself; any integer that round
        // would adjust is rejected.
        if(date!=EdbDate.round(date)) return false;
        return true;
    }

    @Override
    public void edbtype_modifyDatum(EdbDatum datum) {
        super.edbtype_modifyDatum(datum);
        if(TextUtility.textIsInteger(datum.getEnglish())) {
            int date = TextUtility.textToInteger(datum.getEnglish());
            // Values below 10000, for example 9999 or 123, are cleared instead of rounded.
            if(date<10000) {
                datumSetEnglish(datum, "");
            } else {
                // Values of 10000 or more are stored as the EdbDate.toString form of the rounded
                // value, so the stored text can differ from the input digits.
                datumSetEnglish(datum, EdbDate.toString(EdbDate.round(date)));
            }
        } else {
            datumSetEnglish(datum, "");
        }
    }

    @Override
    protected EdbDoc.Content edbtype_docContentEnglish(EdbDatum datum) { 
        return new EdbDoc.DateText(datum.getDate(), EdbDate.FMT.en_YMD);
    }

    @Override
    protected EdbDoc.Content edbtype_docContentJapanese(EdbDatum datum) {
        return new EdbDoc.DateText(datum.getDate(), EdbDate.FMT.en_YMD);
    }
}
