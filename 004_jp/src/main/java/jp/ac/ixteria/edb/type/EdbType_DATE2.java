/*
 * Defines a period field on EdbType_TEXT2 whose English text holds a start and an end integer,
 * written back separated by a space. edbtype_checkDatum splits the text with TextUtility.textCar
 * and textCdr, then checks each part's length, its stability under EdbDate.round, and the order of
 * the two parts. edbtype_modifyDatum uses the same split to rebuild the text. The document-content
 * methods render datum.getDate2() with en_YMD for English and ja_YMD for Japanese.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * 期間（西暦年/月/日〜西暦年/月/日）を扱うタイプ．
 *
 */
public class EdbType_DATE2 extends EdbType_TEXT2 {
    static public final String NameOfType = "DATE2";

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
            "期間",
            "Period"
            );
    private static final MLText longdescription = new MLText(
            "期間（西暦年/月/日〜西暦年/月/日）",
            "Period (YYYYMMDD YYYYMMDD)"
            );
    private static final MLText explain = new MLText(
            "期間（西暦年/月/日〜西暦年/月/日）を記憶するための型です．最終日が未定の場合などには，西暦9999年99月99日を指定してください．\nデータベースでのデータ処理時に必要に応じて和歴に変換します．",
            "Type for storing the period."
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
        {
            String s1 = TextUtility.textCar(datum.getEnglish());
            // Each part must be exactly eight characters long, so a shorter or longer integer
            // fails before any date check.
            if(s1.length()!=8) return false;
            int date1 = TextUtility.textToInteger(s1);
            if(date1!=EdbDate.round(date1)) return false;
            String s2 = TextUtility.textCdr(datum.getEnglish());
            // A missing end part falls back to the start, so a single value is checked as a range
            // whose start equals its end.
            if(!TextUtility.textIsValid(s2)) s2=s1;
            if(s2.length()!=8) return false;
            int date2 = TextUtility.textToInteger(s2);
            if(date2!=EdbDate.round(date2)) return false;
            // The start may equal the end but must not be greater than it.
            if(date1>date2) return false;
        }
        return true;
    }
    
    @Override
    public void edbtype_modifyDatum(EdbDatum datum) {
        super.edbtype_modifyDatum(datum);
        String s1 = TextUtility.textCar(datum.getEnglish());
        String s2 = TextUtility.textCdr(datum.getEnglish());
        // Same fallback as in edbtype_checkDatum: without a valid end part, the start value is
        // reused.
        if(!TextUtility.textIsValid(s2)) s2=s1;
        if(TextUtility.textIsInteger(s1)) {
            int date1 = TextUtility.textToInteger(s1);
            int date2 = TextUtility.textToInteger(s2);
            // The pair is cleared only when both values are below 10000; if either value is 10000
            // or more, the period is kept.
            if(date1<10000&&date2<10000) {
                datumSetEnglish(datum, "");
            } else {
                // An end smaller than the start is raised to the start before rounding, so an end
                // of 20000000 with a start of 30000000 becomes 30000000.
                if(date2<date1) date2=date1;
                datumSetEnglish(datum, (EdbDate.toString(EdbDate.round(date1))+" "+EdbDate.toString(EdbDate.round(date2))));
            }
        } else {
            datumSetEnglish(datum, "");
        }
    }

    @Override
    protected EdbDoc.Content edbtype_docContentEnglish(EdbDatum datum) {
        return new EdbDoc.Date2Text(datum.getDate2(), EdbDate.FMT.en_YMD);
    }

    @Override
    protected EdbDoc.Content edbtype_docContentJapanese(EdbDatum datum) {
        return new EdbDoc.Date2Text(datum.getDate2(), EdbDate.FMT.ja_YMD);
    }
}
