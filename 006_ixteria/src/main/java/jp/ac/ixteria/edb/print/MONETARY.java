/*
 * For every XN ("*") under print type MONETARY, prints the datum's real number as monetary text in
 * the current language, while captions otherwise follow CAPTION behaviour.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * 印刷TYPEはMONETARY
 *
 */
public class MONETARY {
    static final String TYPE="MONETARY";
    static{
        EdbPrint.registerTypeSpi("*",TYPE,captionMonetary.class);
    }
    public static class captionMonetary extends CAPTION{
        @Override
        protected EdbDoc.Content epCreateValue(EdbDatum datum) {
            if(datum==null) return EdbDoc.Text.Blank;
            return new EdbDoc.MonetaryText(datum.getReal(),ep.languageIsEnglish());
        }
    }
}
