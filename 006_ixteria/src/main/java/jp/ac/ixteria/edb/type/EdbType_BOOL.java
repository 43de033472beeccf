/*
 * Stores a boolean as the English text of a datum, limited to the exact strings true and false, or
 * an empty value.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

public class EdbType_BOOL extends EdbType_TEXT1 {
	static public final String	NameOfType="BOOL";
	//
	static private final boolean multilingual=false;
	static private final MLText description=new MLText("論理値","Boolean");
	static private final String longdescription="論理値（true:真，false:偽）";
	static private final EdbBText explain=new EdbBText("Type for storing the boolean value.","論理値（真，偽）を記憶するための型です．");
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
		// Blank text passes, so an unset value is allowed; any other text must match exactly, case
		// included.
		if (!TextUtility.textIsValid(datum.getEnglish())) { return true; }
		if (datum.getEnglish().equals("true")) { return true; }
		if (datum.getEnglish().equals("false")) { return true; }
		return false;
	}
	@Override public void edbtype_modifyDatum(final EdbDatum d) {
		super.edbtype_modifyDatum(d);
		if (d.getEnglish().equals("true")) { return; }
		if (d.getEnglish().equals("false")) { return; }
		// Any other text left after the parent's normalisation is cleared, e.g. TRUE or 1 becomes
		// empty rather than being mapped to true.
		datumSetEnglish(d,"");
	}
	//
}
