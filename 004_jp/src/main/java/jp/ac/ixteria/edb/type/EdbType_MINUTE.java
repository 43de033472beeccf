/*
 * Stores a duration in whole minutes on top of EdbType_INTEGER. The number is held in the English
 * text. The check adds a non-negative rule to the parent's check, and the correction rewrites the
 * number into a plain decimal form. Each method calls the INTEGER version first, so the parent's
 * rules still apply before this type's own.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * 時間を分の単位で記憶するデータ型です．
 * 内部的にはINTEGER型として分単位で時間を記憶します．値は0以上の整数です．
 * @see EdbType_INTEGER
 */
public class EdbType_MINUTE extends EdbType_INTEGER
{
    /**
     * EntryDBでこのデータ型が利用される際のデータ型名です．
     */
    public static final String NameOfType = "MINUTE";
    /**
     * 多言語対応型か否かを指定します．
     * このデータ型は常に多言語非対応型です．すなわちfalseです．
     */
    private static final boolean multilingual=false;
    /**
     * データ型の表示名(短名)です．
     */
    private static final MLText description=new MLText("分", "Minute");
    /**
     * データ型の表示名(長名)です．
     */
    private static final MLText longdescription=new MLText("分（範囲: 0〜）", "Minutes (0-)");
    /**
     * データ型の説明文です．
     */
    private static final MLText explain=new MLText("時間を分単位で記憶するための型です．",
                                          "Type for storing the minute value.");
    /**
     * データ型名の取得
     * @return データ型名
     */
    @Override
    public String edbtype_getName() { return NameOfType; }
    /**
     * 多言語対応型か否かを取得
     * @return 常にfalse
     */
    @Override
    public boolean edbtype_isMultilingual() { return multilingual; }
    /**
     * 多言語対応のデータ型の短名の取得
     * @return データ型の短名
     */
    @Override
    public MLText edbtype_getMLDescription() { return description; }
    /**
     * 多言語対応のデータ型の長名の取得
     * @return データ型の長名
     */
    @Override
    public MLText edbtype_getMLLongDescription() { return longdescription; }
    /**
     * データ型の説明文の取得
     * @return データ型の説明文
     */
    @Override
    public MLText edbtype_getMLExplain(){ return explain; }
    /**
     * データ型に記憶されたデータの妥当性のチェック
     * このメソッドは，データをデータ型に記録する前に，引数に与えられたデータの妥当性を調べます．
     * @param datum データ
     * @return 要素データが適切ならばtrue. 不適切な場合にはfalse.
     */
    @Override
    public boolean edbtype_checkDatum(EdbDatum datum)
    {
	// The INTEGER check has to pass first, and a failure there ends the check before the sign is
	// looked at.
	if(!super.edbtype_checkDatum(datum)) return false;
	// Text that textIsValid rejects is accepted as it stands, so an absent value is allowed; the
	// integer is read only from valid text.
	int m; if(!TextUtility.textIsValid(datum.getEnglish())) return true;
	m=TextUtility.textToInteger(datum.getEnglish());
	// Only negatives fail, so 0 and 45 both pass here.
	if(m<0) return false;
	return true;
    }
    /**
     * データ型に記憶されたデータの補正
     * このメソッドは，データをデータ型に記録する直前に，引数に与えられたデータの補正を行います．
     * @param datum 補正を受けるデータ．補正後のデータが引数に戻り値として設定されます．
     */
    @Override
    public void edbtype_modifyDatum(EdbDatum datum)
    {
	// The INTEGER correction runs first, so the text tested below is the one the parent has
	// already corrected.
	super.edbtype_modifyDatum(datum);
	int m;
	if(TextUtility.textIsInteger(datum.getEnglish())){
	    m=TextUtility.textToInteger(datum.getEnglish());
	    // Zero and negatives are cleared to empty text, so a 0 that passed the check is stored as
	    // empty. A positive value is rewritten by Integer.toString, so text parsed to 90 becomes
	    // "90".
	    if(m<=0){
		datumSetEnglish(datum, "");
	    }else{
		datumSetEnglish(datum, Integer.toString(m));
	    }
	}else{
	    // Text that is not an integer is cleared as well, leaving the field empty.
	    datumSetEnglish(datum, "");
	}
    }
}
