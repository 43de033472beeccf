/*
 * Holds a multilingual paragraph as English and Japanese texts only. The check tests each
 * filled-in text with the TextUtility rule for its language and rejects any datum that carries a
 * reading. The correction normalises both texts through the inherited edb helper and empties the
 * reading, so a corrected datum always has no reading.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/**
 * 段落を記憶するためのデータ型です．
 * データは英文テキストと和文テキストから構成されます．
 * 英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicodeコード文字を記述することができます．
 * 段落は多言語対応しています．
 * @see EdbTypeSpi
 */
public class EdbType_PARAGRAPH extends EdbTypeSpi
{
    /**
     * EntryDBでこのデータ型が利用される際のデータ型名です．
     */
    public static final String NameOfType = "PARAGRAPH";
    /**
     * 多言語対応型か否かを指定します．
     */
    private static final boolean multilingual=true;
    /**
     * データ型の表示名(短名)です．
     */
    private static final MLText description=new MLText("段落", "Paragraph");
    /**
     * データ型の表示名(長名)です．
     */
    private static final MLText longdescription=new MLText("英文，和文のセット", "Set of English, Japanese");
    /**
     * データ型の説明文です．
     */
    private static final MLText explain=new MLText("段落を記憶するための型です．\n英文テキストと和文テキストから成ります．\n英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicodeコード文字を記述することができます．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．",
                                          "Type for storing the paragraph.");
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
     * このメソッドは，データをデータ型に記録する前に，引数に与えられたデータの妥当性を調べます．
     * 読みが記入されている場合は不適切とみなします．
     * @param data データ
     * @return データが適切ならばtrue. 不適切な場合にはfalse.
     */
    @Override
    public boolean edbtype_checkDatum(EdbDatum data)
    {
	// An empty English or Japanese text is not tested and so never fails.
	if(TextUtility.textIsValid(data.getEnglish())&&!TextUtility.textIsEnglish(data.getEnglish())) return false;
	if(TextUtility.textIsValid(data.getJapanese())&&!TextUtility.textIsJapanese(data.getJapanese())) return false;
	// Any reading that textIsValid accepts makes the datum invalid, because this type has no
	// reading slot. The correction below clears it to empty text.
	if(TextUtility.textIsValid(data.getPronounce())) return false;
	// Both language texts passed or were empty, and no reading was given.
	return true;
    }
    /**
     * データ型に記憶されたデータの補正
     * このメソッドは，データをデータ型に記録する直前に，引数に与えられたデータの補正を行います．
     * @param data 補正を受けるデータ．補正後のデータが引数に戻り値として設定されます．
     */
    @Override
    public void edbtype_modifyDatum(EdbDatum data)
    {
	// The English text is brought to the general standard form, then to the English form, and
	// textToOneLine is applied as the last step. The Japanese line below follows the same order.
	datumSetEnglish(data, TextUtility.textToOneLine(edb.textToEnglish(edb.textConversion(data.getEnglish()))));
	datumSetJapanese(data, TextUtility.textToOneLine(edb.textToJapanese(edb.textConversion(data.getJapanese()))));
	// The reading is emptied on every correction, which keeps the stored datum consistent with the
	// check that refuses a reading.
	datumSetPronounce(data, "");
    }
}
