/*
 * Follows the same pattern as DATE for the DATE2 type. Each class wraps datum.getDate2() in a
 * Date2Text with a year-month or year-only format, in English or Japanese according to the
 * printer's language. Only captionYM is registered, under style "*".
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * DATE2 型スタイルクラスを束ねるプライベートクラス
 * @see EdbPrint
 * @see EdbPrintTypeSpi
 */
public class DATE2 {

	//編修対象の型名
	static final String TYPE = "DATE2";

	static {
		EdbPrint.registerTypeSpi("*",TYPE,captionYM.class);
	}

	/**
	 * DATE2 型スタイルクラス（YM表記）<br>
	 * @see EdbPrint
	 * @see EdbPrintTypeSpi
	 */
	public static class captionYM extends CAPTION {
		@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
			if( datum == null )	return EdbDoc.Text.Blank;
			// No usability check is made here; only a null datum short-circuits to blank.
			return new EdbDoc.Date2Text(datum.getDate2(),ep.languageIsEnglish()?EdbDate.FMT.en_YM:EdbDate.FMT.ja_YM);
		}
	}

	/**
	 * DATE2 型スタイルクラス（Y表記）<br>
	 * @see EdbPrint
	 * @see EdbPrintTypeSpi
	 */
	public static class captionY extends CAPTION {
		@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
			if( datum == null )	return EdbDoc.Text.Blank;
			return new EdbDoc.Date2Text(datum.getDate2(),ep.languageIsEnglish()?EdbDate.FMT.en_Y:EdbDate.FMT.ja_Y);
		}
	}
}
