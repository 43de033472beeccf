/*
 * Stores a period as two dates in one English text: the start, a space, then the end. modifyDatum
 * turns input into that pair. edbtype_checkDatum then requires each end to be eight characters
 * long and already in EdbDate.round form, with the start not after the end.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;

public class EdbType_DATE2 extends EdbType_TEXT2 {
	static public final String	NameOfType="DATE2";
	//
	static private final boolean multilingual=false;
	static private final MLText description=new MLText("期間","Period");
	static private final String longdescription="期間（西暦年/月/日〜西暦年/月/日）";
	static private final EdbBText explain=new EdbBText("Type for storing the period.","期間（西暦年/月/日〜西暦年/月/日）を記憶するための型です．最終日が未定の場合などには，西暦9999年99月99日を指定してください．\nデータベースでのデータ処理時に必要に応じて和歴に変換します．");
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
		String	s;
		int date1,date2;
		// The head of the text split by textCar is the start; it must be exactly eight characters
		// before it is parsed.
		s=TextUtility.textCar(datum.getEnglish());
		if (s.length()!=8) { return false; }
		date1=TextUtility.textToInteger(s);
		if (date1!=EdbDate.round(date1)) { return false; }
		s=TextUtility.textCdr(datum.getEnglish());
		// A missing rest fails here, so a lone date passes only after modifyDatum has doubled it.
		if (s==null || s.length()!=8) { return false; }
		date2=TextUtility.textToInteger(s);
		if (date2!=EdbDate.round(date2)) { return false; }
		// Reversed periods are rejected; modifyDatum prevents them by raising the end.
		if (date1>date2) { return false; }
		return true;
	}
	@Override public void edbtype_modifyDatum(final EdbDatum d) {
		super.edbtype_modifyDatum(d);
		String s1=TextUtility.textCar(d.getEnglish());
		String s2=TextUtility.textCdr(d.getEnglish());
		// A lone date becomes a one-day period, e.g. 20200101 is stored with both ends equal.
		if (!TextUtility.textIsValid(s2)) { s2=s1; }
		if (TextUtility.textIsInteger(s1)) {
			int date1=TextUtility.textToInteger(s1);
			int date2=TextUtility.textToInteger(s2);
			// The period is cleared only when both ends are below 10000; one usable end keeps it.
			if (date1<10000 && date2<10000) {
				datumSetEnglish(d,"");
			}
			else {
				// An end before the start is raised to the start, e.g. 20200301 20200101 ends up
				// with 20200301 at both ends.
				if (date2<date1) { date2=date1; }
				datumSetEnglish(d,EdbDate.toString(EdbDate.round(date1))+" "+EdbDate.toString(EdbDate.round(date2)));
			}
		}
		else {
			// Text whose start is not an integer is cleared, whatever the end holds.
			datumSetEnglish(d,"");
		}
	}
	@Override protected EdbDoc.Content edbtype_docContentEnglish(final EdbDatum d) {
		return new EdbDoc.Date2Text(d.getDate2(),EdbDate.FMT.en_YMD);
	}
	@Override protected EdbDoc.Content edbtype_docContentJapanese(final EdbDatum d) {
		return new EdbDoc.Date2Text(d.getDate2(),EdbDate.FMT.ja_YMD);
	}
}
