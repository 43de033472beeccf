/*
 * Defines the YEAR type, an integer type limited to the years 1 through 9999, on top of
 * EdbType_INTEGER. edbtype_checkDatum runs the parent check and then accepts a value only when its
 * integer lies in that range. edbtype_modifyDatum runs the parent fix-up and then clamps or clears
 * the value so that it fits.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * EDB/TYPE: 西暦年型
 */
public class EdbType_YEAR extends EdbType_INTEGER {

    //タイプ名
    public static final String NameOfType = "YEAR";
    //多言語サポート有無
    private static final boolean multilingual = false;

    //タイプ説明
    private static final MLText description = new MLText("西暦年","Year(A.D.)");
    //タイプの説明文
    private static final String longdescription = "西暦年（範囲: 西暦1\u301c9999年）";
    //型説明
    private static final EdbBText explain = new EdbBText(
	"Type for storing the year (A.D.) value.",
	"西暦年（範囲: 西暦1\u301c9999年）を記憶するための型です．"
	);
    @Override
    public String edbtype_getName()
    {
	return NameOfType;
    }
    @Override
    public boolean edbtype_isMultilingual()
    {
	return multilingual;
    }
    @Override
    public String edbtype_getDescription()
    {
	return description.get();
    }
    @Override
    public MLText edbtype_getMLDescription()
    {
	return description;
    }
    @Override
    public String edbtype_getLongDescription()
    {
	return longdescription;
    }
    @Override
    public EdbBText edbtype_getExplain()
    {
	return explain;
    }

    //データチェック
    @Override
    public boolean edbtype_checkDatum(EdbDatum datum)
    {
	if(!super.edbtype_checkDatum(datum)){
	    return false;
	}
	// Values that textIsValid rejects are accepted without a range test.
	if(!TextUtility.textIsValid(datum.getEnglish())){
	    return true;
	}
	int y = TextUtility.textToInteger(datum.getEnglish());
	// Both ends are inclusive: 1 and 9999 pass, while 0 and 10000 fail.
	if(1 <= y && 9999 >= y){
	    return true;
	}
	//その他のunexpected error
	return false;
    }

    //データ修正
    @Override
    public void edbtype_modifyDatum(EdbDatum datum)
    {
	super.edbtype_modifyDatum(datum);

	// Text that is not an integer is cleared rather than kept, so "abc" becomes "".
	if(TextUtility.textIsInteger(datum.getEnglish())){
	    int y = TextUtility.textToInteger(datum.getEnglish());
	    // Values below 1 are cleared, not raised: "0" becomes "".
	    if(y < 1){
		datumSetEnglish(datum, "");
	    } else {
		// Values above the range are clamped rather than cleared: "12000" is stored as "9999", so
		// modify repairs a value that check would reject.
		if(y > 9999){
		    y = 9999;
		}
		// The stored text is rewritten from the parsed int, so "500" stays "500".
		datumSetEnglish(datum, Integer.toString(y));
	    }
	} else {
	    datumSetEnglish(datum, "");
	}
    }

}
