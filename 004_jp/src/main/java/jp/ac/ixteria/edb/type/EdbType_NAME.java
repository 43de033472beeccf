/*
 * Holds a multilingual name as three texts: English, Japanese, and a reading used for sorting. The
 * check rejects any filled-in text that fails the TextUtility test for its own slot. The
 * correction normalises each slot through the inherited edb helper just before it is stored. The
 * reading is kept and validated here rather than cleared.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

/**
 * 名前を記憶するためのデータ型です．
 * データは英文テキスト，和文テキスト，読みテキストから構成されます．
 * 英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字，読みにはUnicode文字の平仮名，片仮名と「ー」（長音），空白文字を記述することができます．
 * 名前は多言語対応しています．
 * @see EdbTypeSpi
 */
public class EdbType_NAME extends EdbTypeSpi
{
    /**
     * EntryDBでこのデータ型が利用される際のデータ型名です．
     */
    public static final String NameOfType = "NAME";
    /**
     * 多言語対応型か否かを指定します．
     */
    private static final boolean multilingual=true;
    /**
     * データ型の表示名(短名)です．
     */
    private static final MLText description=new MLText("名称", "Name");
    /**
     * データ型の表示名(長名)です．
     */
    private static final MLText longdescription=new MLText("英名，和名，和名読みのセット", "Set of English, Japanese, Pronounce");
    /**
     * データ型の説明文です．
     */
    private static final MLText explain=new MLText("名前を記憶するための型です．\n英文テキストと和文テキスト，和文テキストの読みから成ります．\n英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字，読みにはUnicode文字の平仮名，片仮名と「ー」（長音），空白文字を記述することができます．\nLatin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n読みは主にデータベース検索結果出力時のソート（並べ替え）に利用されます．\n読みには漢字や仮名文字，英単語の部分の読みを書き，記号，数字などに対応する部分は空白をいれておくと，通常の索引に近い順に並べられます．\n上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．\n特別な場合として他の情報を参照するための情報参照子（データ型: EID）を記憶する場合があります．",
                                          "Type for storing the name.");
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
     * @param data データ
     * @return データが適切ならばtrue. 不適切な場合にはfalse.
     */
    @Override
    public boolean edbtype_checkDatum(EdbDatum data)
    {
	// Each slot is tested only when textIsValid holds for it, so an empty English, Japanese or
	// reading text never causes a rejection. A filled-in slot must pass its own language test.
	if(TextUtility.textIsValid(data.getEnglish())&&!TextUtility.textIsEnglish(data.getEnglish())) return false;
	if(TextUtility.textIsValid(data.getJapanese())&&!TextUtility.textIsJapanese(data.getJapanese())) return false;
	// The reading has its own character test, textIsPronounce, which is separate from the Japanese
	// one.
	if(TextUtility.textIsValid(data.getPronounce())&&!TextUtility.textIsPronounce(data.getPronounce())) return false;
	// Every slot either passed or was empty, so the name is accepted even when all three slots are
	// blank.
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
	// Each slot goes through the same three steps, innermost first. edb.textConversion produces
	// the general standard form, then the language-specific conversion for that slot runs, then
	// textToOneLine. The result replaces the slot through datumSetEnglish.
	datumSetEnglish(data, TextUtility.textToOneLine(edb.textToEnglish(edb.textConversion(data.getEnglish()))));
	// The Japanese slot uses the same order, with textToJapanese as the middle step.
	datumSetJapanese(data, TextUtility.textToOneLine(edb.textToJapanese(edb.textConversion(data.getJapanese()))));
	// The reading uses textToPronounce as the middle step and is stored through datumSetPronounce.
	datumSetPronounce(data, TextUtility.textToOneLine(edb.textToPronounce(edb.textConversion(data.getPronounce()))));
    }
}
