/*
 * Stores a single date as an integer in English text. It adds a date check on top of the integer
 * type's rules and renders the value through EdbDate for documents. modifyDatum normalises the
 * input, and edbtype_checkDatum then confirms the stored form.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

public class EdbType_DATE extends EdbType_INTEGER {
	static public final String	NameOfType="DATE";
	//
	static private final boolean multilingual=false;
	static private final MLText description=new MLText("日付","Date");
	static private final String longdescription="日付（西暦年/月/日）";
	static private final EdbBText explain=new EdbBText("Type for storing the date.","日付（西暦年/月/日）を記憶するための型です．\nデータベースでのデータ処理時に必要に応じて和歴に変換します．");
	//
	@Override public String edbtype_getName() { return NameOfType; }
	@Override public boolean edbtype_isMultilingual() { return multilingual; }
	@Override public String edbtype_getDescription() { return description.get(); }
	@Override public MLText edbtype_getMLDescription() { return description; }
	@Override public String edbtype_getLongDescription() { return longdescription; }
	@Override public EdbBText edbtype_getExplain() { return explain; }
	//
	@Override public boolean edbtype_checkDatum(final EdbDatum datum) {
		if (!super.edbtype_checkDatum(datum)) { return false; }
		// Blank text passes, so the date may be left unset.
		if (!TextUtility.textIsValid(datum.getEnglish())) { return true; }
		int date=TextUtility.textToInteger(datum.getEnglish());
		// The value must already be in EdbDate.round form; any integer that rounding would change
		// is rejected.
		if (date!=EdbDate.round(date)) { return false; }
		return true;
	}
	@Override public void edbtype_modifyDatum(final EdbDatum d) {
		super.edbtype_modifyDatum(d);
		if (TextUtility.textIsInteger(d.getEnglish())) {
			int date=TextUtility.textToInteger(d.getEnglish());
			// Integers below 10000 count as no date and are cleared, e.g. 999 becomes empty, while
			// 20200101 is rounded and rewritten through EdbDate.toString.
			if (date<10000) {
				datumSetEnglish(d,"");
			}
			else {
				datumSetEnglish(d,EdbDate.toString(EdbDate.round(date)));
			}
		}
		else {
			// Text that is not an integer, blank included, is cleared.
			datumSetEnglish(d,"");
		}
	}
	/**
	 * Document output builds a DateText from the datum's date, using the en_YMD format.
	 */
	@Override protected EdbDoc.Content edbtype_docContentEnglish(final EdbDatum d) {
		return new EdbDoc.DateText(d.getDate(),EdbDate.FMT.en_YMD);
	}
	@Override protected EdbDoc.Content edbtype_docContentJapanese(final EdbDatum d) {
		return new EdbDoc.DateText(d.getDate(),EdbDate.FMT.en_YMD);
	}
}
