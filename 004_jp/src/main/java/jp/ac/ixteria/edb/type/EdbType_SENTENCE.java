/*
 * Bilingual sentence column type that takes all checking and normalization from the paragraph
 * type. It supplies only its own name, a multilingual flag of true, and its descriptions.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;

/**
   文を記憶するための型です．
*/
public class EdbType_SENTENCE extends EdbType_PARAGRAPH {

    public static final String NameOfType = "SENTENCE";

    public String edbtype_getName() {
	return NameOfType;
    }

    /**
     * True, so unlike the Latin-only text types, callers are told that this type keeps separate
     * English and Japanese text.
     */
    private static final boolean multilingual = true;

    public boolean edbtype_isMultilingual() {
	return multilingual;
    }

    private static final MLText description = new MLText("文","Paragraph");

    public MLText edbtype_getMLDescription() {
	return description;
    }

    private static final MLText longdescription = new MLText("英文，和文のセット","Set of English, Japanse)");

    public MLText edbtype_getMLLongDescription() {
	return longdescription;
    }

    /**
     * Each doubled backslash in the source is a single backslash in the help text. Users therefore
     * see \\^{x} and \\_{y} as the forms to type, and the examples show how they render.
     */
    private static final MLText explain = new MLText("文を記憶するための型です．\n"+
						     "英文テキストと和文テキストから成ります．\n"+
						     "英文テキストにはLatin文字のみ，和文テキストにはLatin文字と和文に関連するUnicode文字を記述することができます．\n"+
						     "Latin文字とは日本文化圏でいわゆる半角英数記号文字として知られている文字です．\n"+
						     "和文に関連するUnicode文字とは日本文化圏でいわゆる全角文字として知られている文字のうち，OSに依存する特殊文字を除いた文字集合です．\n"+
						     "全角文字を入力しても，データベース内での標準形に変換する際にLatin文字に変換されることがあります．\n"+
						     "上付き文字，下付き文字はそれぞれ\\\\^{superscript}, \\\\_{subscript}のように記入してください．"+
						     "「A\\\\^{x}」は「A\\^{x}」，「B\\\\_{y}」は「B\\_{y}」のようになります．\n"+
						     "記述内容が英文のみの場合には，英文テキストのみを記入し，和文テキストを記入する必要はありません．\n"+
						     "英文テキストのみ記入され，和文テキストが省略された場合には，和文参照時に英文テキストの内容が参照されます．",
						     "Type for storing the sentence.");

    public MLText edbtype_getMLExplain() {
	return explain;
    }
}
