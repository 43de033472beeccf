/*
 * Registers the IPv4CIDR type as a single-language subtype of EdbType_TEXT1. The constants hold
 * its type name, its bilingual short and long display names and its explanation, and the overrides
 * return them unchanged. Storage, correction and display come from EdbType_TEXT1. Only the name,
 * the display texts, the multilingual flag and the validity check differ.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbDatum;

/**
 * ネットワークアドレス(IPv4)を表すデータ型です．
 * IPv4ネットワークアドレス(CIDR形式)を表す文字列を記憶します．
 * @see EdbType_TEXT1
 */
public class EdbType_IPv4CIDR extends EdbType_TEXT1
{
    /**
     * EntryDBでこのデータ型が利用される際のデータ型名です．
     */
    public static final String NameOfType = "IPv4CIDR";
    /**
     * 多言語対応型か否かを指定します．
     */
    private static final boolean multilingual=false;
    /**
     * データ型の表示名(短名)です．
     */
    private static final MLText description=new MLText("ネットワークアドレス", "Network Address");
    /**
     * データ型の表示名(長名)です．
     */
    private static final MLText longdescription=new MLText("ネットワークアドレス(IPv4)", "Network Address (IPv4)");
    /**
     * データ型の説明文です．
     */
    private static final MLText explain=new MLText("ネットワークアドレス(IPv4)を記憶するための型です．",
                                          "Type for storing the IPv4 network address (CIDR)");
    /**
     * データ型名の取得
     * @return データ型名
     */
    @Override
    public String edbtype_getName() { return NameOfType; }
    /**
     * 多言語対応型か否かを取得
     * @return データ型が多言語対応型の時にはtrue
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
	// Returns true for every datum and skips the EdbType_TEXT1 check, so the stored text is not
	// parsed as an address at this point.
	return true;
    }
}
