/*
 * Renders DATE-typed values in caption style. captionYM formats year and month and captionY only
 * the year, each using an English or Japanese format picked by the printer's language. plainDate
 * prints the date's own toString instead. Only captionYM is registered, under the style key "*".
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * DATE 型スタイルクラスを束ねるプライベートクラス
 * @see EdbPrint
 * @see EdbPrintTypeSpi
 */
public class DATE {

	//編修対象の型名
	static final String TYPE = "DATE";

	static {
		EdbPrint.registerTypeSpi("*",TYPE,captionYM.class);
	}

	/**
	 * DATE 型スタイルクラス（YM表記）<br>
	 * @see EdbPrint
	 * @see EdbPrintTypeSpi
	 */
	public static class captionYM extends CAPTION {
		@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
			// A null datum yields a blank text rather than an exception.
			if( datum == null )	return EdbDoc.Text.Blank;
			EdbDate date = datum.getDate();
			return new EdbDoc.DateText(date,ep.languageIsEnglish()?EdbDate.FMT.en_YM:EdbDate.FMT.ja_YM);
		}
	}

	/**
	 * DATE 型スタイルクラス（Y表記）<br>
	 * @see EdbPrint
	 * @see EdbPrintTypeSpi
	 */
	public static class captionY extends CAPTION {
		@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
			if( datum == null )	return EdbDoc.Text.Blank;
			EdbDate date = datum.getDate();
			return new EdbDoc.DateText(date,ep.languageIsEnglish()?EdbDate.FMT.en_Y:EdbDate.FMT.ja_Y);
		}
	}

	/**
	 * Unlike the other two classes, this one skips dates that are not usable and ignores the
	 * output language.
	 */
	public static class plainDate extends CAPTION {
		/**
		 * この書誌編修スタイルが編修対象とするタプル要素項目のすべての値を記述する断片文章を作成します<br>
		 * @param	datum	編修対象の型値
		 * @return	編修された断片文章
		 */
		@Override protected EdbDoc.Content epCreateValue(EdbDatum datum){
			if( datum == null )	return EdbDoc.Text.Blank;
			EdbDate date = datum.getDate();
			if( !date.isUsable() )	return EdbDoc.Text.Blank;
			return new EdbDoc.Text(date.toString());
		}
	}
}
