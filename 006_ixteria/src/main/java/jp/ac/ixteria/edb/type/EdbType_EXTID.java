/*
 * Stores an external database identifier as one word of English text. modifyDatum rewrites the
 * input through a chain of conversions, and edbtype_checkDatum rejects any value that still
 * contains a space.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

public class EdbType_EXTID extends EdbType_TEXT {
	static public final String	NameOfType="EXTID";
	//
	static private final boolean multilingual=false;
	static private final MLText description=new MLText("外部DB識別子","External ID");
	static private final String longdescription="外部DBの識別子";
	static private final EdbBText explain=new EdbBText("Type for storing external database identifier (only Latin character string).",
													"外部DBの識別子を記憶するための型です．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n");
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
		if (!TextUtility.textIsValid(datum.getEnglish())) { return true; }
		// Only the ASCII space character is tested; tabs and other whitespace are not checked
		// here.
		if (datum.getEnglish().indexOf(' ')<0) { return true; }
		return false;
	}
	@Override public void edbtype_modifyDatum(final EdbDatum datum) {
		super.edbtype_modifyDatum(datum);
		// After the parent's normalisation, the conversions run from inner to outer:
		// textConversion on the raw text, then textToEnglish through the inherited edb helper,
		// then textToOneWord.
		datumSetEnglish(datum,TextUtility.textToOneWord(edb.textToEnglish(edb.textConversion(datum.getEnglish()))));
	}
}
