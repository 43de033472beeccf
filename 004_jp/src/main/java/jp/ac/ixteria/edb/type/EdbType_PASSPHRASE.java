/*
 * Stores a secret text such as a passphrase as a single-language subtype of EdbType_TEXT. It
 * overrides the name, the display texts and the multilingual flag, and its check accepts any
 * datum. The inherited minimum and maximum markers are replaced with the fixed strings returned at
 * the end of the class.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * パスフレーズなどの秘密性を保持したテキストを記憶するためのデータ型です．
 * @see EdbType_TEXT
 */
public class EdbType_PASSPHRASE extends EdbType_TEXT
{
    /**
     * EntryDBでこのデータ型が利用される際のデータ型名です．
     */
    public static final String NameOfType = "PASSPHRASE";
    /**
     * 多言語対応型か否かを指定します．
     * このデータ型は常に多言語非対応型です．すなわちfalseです．
     */
    private static final boolean multilingual=false;
    /**
     * データ型の表示名(短名)です．
     */
    private static final MLText description=new MLText("パスフレーズ", "Passphrase");
    /**
     * データ型の表示名(長名)です．
     */
    private static final MLText longdescription=new MLText("認証のためのパスフレーズ", "Passphrase for Authentication");
    /**
     * データ型の説明文です．
     */
    private static final MLText explain=new MLText("パスフレーズなどの秘密性を保持したテキストを記憶するための型です．",
                                          "Type for storing the secret text, ex. passphrase.");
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
     * このデータ型では常に適切とみなします．
     * @param datum データ
     * @return 常にtrue
     */
    @Override
    public boolean edbtype_checkDatum(EdbDatum datum)
    {
	// Returns true for every datum and does not call the EdbType_TEXT check, so no passphrase
	// content is rejected here. The minimum and maximum markers below are returned as strings and
	// are not applied by this method.
	return true;
    }
    /**
     * 最小値記号の取得
     * @return 最小値記号
     */
    @Override
    public String edbtype_getMinimum() { return "1"; }
    /**
     * 最大値記号の取得
     * @return 最大値記号
     */
    @Override
    public String edbtype_getMaximum() { return "128"; }
}
