package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;

/**
 * 金額を千円の単位で記憶するデータ型です．
 * 内部的にはREAL型として記憶されます．
 * @see EdbType_REAL
 */
public class EdbType_MONETARY extends EdbType_REAL
{
    /**
     * EntryDBでこのデータ型が利用される際のデータ型名です．
     */
    public static final String NameOfType = "MONETARY";
    /**
     * 多言語対応型か否かを指定します．
     * このデータ型は常に多言語非対応型です．すなわちfalseです．
     */
    private static final boolean multilingual=false;
    /**
     * データ型の表示名(短名)です．
     */
    private static final MLText description=new MLText("金額", "Monetary");
    /**
     * データ型の表示名(長名)です．
     */
    private static final MLText longdescription=new MLText("金額（千円）", "Monetary (JPY x1000)");
    /**
     * データ型の説明文です．
     */
    private static final MLText explain=new MLText("金額（単位: 千円）を記憶するための型です．",
                                          "Type for storing the monetary value. Unit is thousand of Japanese Yen.");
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
}
