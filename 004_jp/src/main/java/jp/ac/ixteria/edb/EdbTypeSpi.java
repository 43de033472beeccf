/*
 * Abstract base that each data type extends. Subclasses supply the name, the multilingual flag,
 * the descriptions, validation and text changes. The defaults here give empty bounds and render a
 * datum's usable text for English, Japanese and pronunciation documents. edb and ctype are
 * assigned by EdbType.getInstance only after construction, so they are still null inside a
 * subclass constructor. The final datumSet helpers let subclasses write EdbDatum's fields
 * directly.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.MLText;

/**
 * EdbTypeSpiクラスは拡張データベース(EDB)データの型の定義を行う
 */
public abstract class EdbTypeSpi {

    /** Latin文字の説明 **/
    protected static final String DESC_LATIN
            = "Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n";

    /** 和文に関連するUnicode文字の説明 **/
    protected static final String DESC_UNICODE
            = "和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n";

    /** 漢字が使用されるフィールドの注意説明 **/
    protected static final String DESC_CONV
            = "全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n";

    /** 注意説明：上付き文字と下付き文字のLatex文法表記 */
    protected static final String DESC_ESCAPE
            = "上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n";

    /** edb */
    protected EDB edb;

    /** ctype */
    protected EdbType ctype;

    /**
     * データ型の識別者を得る
     * @return データ型識別者
     */
    public abstract String edbtype_getName();

    /**
     * 多言語を扱うかを判定する
     * @return trueなら多言語対応，falseなら単言語対応
     */
    public abstract boolean edbtype_isMultilingual();

    /**
     * 当データ型の短い名称説明を得る
     * @return データ型の短い名称説明
     */
    public abstract MLText edbtype_getMLDescription();

    /**
     * 当データ型の詳しい説明を得る
     * @return データ型の詳しい説明
     */
    public abstract MLText edbtype_getMLLongDescription();

    /**
     * 当データ型の詳細な説明を得る
     * @return データ型の詳細な説明
     */
    public abstract MLText edbtype_getMLExplain();

    /**
     * Subclasses override this to give a built-in lower bound; EdbType uses it only when no
     * minimum was set on the wrapper.
     */
    public String edbtype_getMinimum() {
        return "";
    }

    /**
     * Same as the minimum: a built-in upper bound, used only when the wrapper's own maximum is not
     * valid text.
     */
    public String edbtype_getMaximum() {
        return "";
    }

    /**
     * データの正当性を確認する．
     * <br/>確認したらエラー情報をデータに設定する．
     * @param d 確認するデータ
     * @return 正当ならばtrue，不当ならfalse
     */
    public abstract boolean edbtype_checkDatum(EdbDatum d);

    /**
     * データの文字表現を変更する．
     * @param d 対象データ
     */
    public abstract void edbtype_modifyDatum(EdbDatum d);

    /**
     * データを英語表記に基づくXML文書生成に使用するテキストに変換
     */
    protected EdbDoc.Content edbtype_docContentEnglish(EdbDatum datum) {
        // Falls back to the Japanese text when no usable English exists, so an English document
        // still shows the value.
        if (datum.EnglishIsUsable()) {
            return new EdbDoc.Text(datum.getUsableEnglish());
        } else {
            return new EdbDoc.Text(datum.getUsableJapanese());
        }
    }

    /**
     * データを和文表記に基づくXML文書生成に使用するテキストに変換
     */
    protected EdbDoc.Content edbtype_docContentJapanese(EdbDatum datum) {
        // Mirrors the English method: the English text is used when no usable Japanese exists.
        if (datum.JapaneseIsUsable()) {
            return new EdbDoc.Text(datum.getUsableJapanese());
        } else {
            return new EdbDoc.Text(datum.getUsableEnglish());
        }
    }

    /**
     * データを読み仮名表記に基づくXML文書生成に使用するテキストに変換
     */
    protected EdbDoc.Content edbtype_docContentPronounce(EdbDatum datum) {
        // Unlike the English and Japanese forms, there is no fallback to another language here.
        return new EdbDoc.Text(datum.getUsablePronounce());
    }

    /**
     * Final, so subclasses cannot change how these fields are written; edbtype_modifyDatum
     * implementations use these helpers to store the changed text and EID.
     */
    protected final void datumSetEID(EdbDatum datum,int eid) {
        datum.d_eid = eid;
    }
    protected final void datumSetEnglish(EdbDatum datum,String s) {
        datum.d_english = s;
    }
    protected final void datumSetJapanese(EdbDatum datum,String s) {
        datum.d_japanese = s;
    }
    protected final void datumSetPronounce(EdbDatum datum,String s) {
        datum.d_pronounce = s;
    }
}
