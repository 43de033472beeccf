/*
 * Defines a year type on top of the integer type, with a fixed name, a monolingual flag and
 * bilingual descriptions. A datum is accepted only if the parent integer check passes and, when
 * its English text passes TextUtility.textIsValid, that value lies in 1..9999. Modifying a datum
 * runs the parent normalisation first, then clears values below 1 and clamps values above 9999.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * 西暦年型定義クラス
 *
 */
public class EdbType_YEAR extends EdbType_INTEGER {
	public static final String NameOfType = "YEAR";
	private static final boolean multilingual = false;
	private static final MLText description = new MLText("西暦年","Year(A.D.)");
	private static final MLText longdescription = new MLText("西暦年（範囲: 西暦1〜9999年）","Year (1-9999A.D.)");
	private static final MLText explain = new MLText("西暦年（範囲: 西暦1〜9999年）を記憶するための型です．", "Type for storing the year (A.D.) value.");
	public EdbType_YEAR() {
	}
	@Override
	public String edbtype_getName() {
		return NameOfType;
	}
	@Override
	public boolean edbtype_isMultilingual() {
		return multilingual;
	}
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
		// The parent check runs first, so the range test only sees text the integer type already
		// accepts.
		if (!super.edbtype_checkDatum(datum)) {
			return false;
		}
		// English text that fails the validity test is accepted as is, with no range test.
		if (!TextUtility.textIsValid(datum.getEnglish())) {
			return true;
		}
		final int y = TextUtility.textToInteger(datum.getEnglish());
		if (1 > y || 9999 < y) {
			return false;
		}
		return true;
	}

	@Override
	public void edbtype_modifyDatum(EdbDatum datum) {
		super.edbtype_modifyDatum(datum);
		// Examples: "0" becomes empty, "12000" becomes "9999", "2024" stays, and non-integer text
		// becomes empty.
		if (TextUtility.textIsInteger(datum.getEnglish())) {
			int y = TextUtility.textToInteger(datum.getEnglish());
			if (1 > y) {
				datumSetEnglish(datum,"");
			} else {
				if (9999 < y) {
					y = 9999;
				}
				datumSetEnglish(datum,Integer.toString(y));
			}
		} else {
			datumSetEnglish(datum,"");
		}
	}
}
