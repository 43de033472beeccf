/*
 * Prints keyword tuples for the CAPTION and STANDARD styles by joining the @.word values with ",
 * ". In non-English output the same words are printed again in the other language, in parentheses.
 * This is done with a push, setLanguage(1) and pop around a second createContent call. The caption
 * and standard classes are identical, and both defer to createKeyword.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 正規化:キーワード
 * (caption/standard)
 */
public class Keyword {
    /**
     * XN 名
     */
    static final String XN = "keyword";

    /**
     * static 定義子
     */
    static {
	EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
	EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
    }

    /**
     * CAPTION:キーワードタプル
     * - {@val @.word},{@val @.word} ({@val @.word},{@val @.word})
     *   - 日本語表示では英語を括弧付きで後置する
     */
    public static class caption extends CAPTION {
	@Override
	protected int epDecideLanguage(EdbTuple tuple) {
	    // A result of 0 means the words did not decide the language, so 2 is used instead.
	    int l = decideLanguageByDatumText(tuple, "@.word");
	    if (l != 0) return l;
	    return 2;
	}
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    return createKeyword(ep, tuple);
	}
	@Override
	protected EdbDoc.Content epCreateValue(EdbDatum datum) {
	    // Unlike LEDGER, a datum without usable text in the current language prints blank rather
	    // than falling back to the other language.
	    if (!datum.isUsable()) return EdbDoc.Text.Blank;
	    if (ep.languageIsEnglish()) {
		return datum.EnglishIsUsable()? EdbPrint.createEnglish(datum): EdbDoc.Text.Blank;
	    } else {
		return datum.JapaneseIsUsable()? EdbPrint.createJapanese(datum): EdbDoc.Text.Blank;
	    }
	}
    }

    /**
     * STANDARD:キーワードタプル
     * - {@val @.word},{@val @.word} ({@val @.word},{@val @.word})
     *   - 日本語表示では英語を括弧付きで後置する
     */
    public static class standard extends STANDARD {
	@Override
	protected int epDecideLanguage(EdbTuple tuple) {
	    int l = decideLanguageByDatumText(tuple, "@.word");
	    if (l != 0) return l;
	    return 2;
	}
	@Override
	protected EdbDoc.Content epCreate(EdbTuple tuple) {
	    return createKeyword(ep, tuple);
	}
	@Override
	protected EdbDoc.Content epCreateValue(EdbDatum datum) {
	    if (!datum.isUsable()) return EdbDoc.Text.Blank;
	    if (ep.languageIsEnglish()) {
		return datum.EnglishIsUsable()? EdbPrint.createEnglish(datum): EdbDoc.Text.Blank;
	    } else {
		return datum.JapaneseIsUsable()? EdbPrint.createJapanese(datum): EdbDoc.Text.Blank;
	    }
	}
    }

    /**
     * Keywordタプルを生成します．
     * @param ep EdbPrint インタフェース
     * @param tuple タプル
     * @return 生成したコンテンツ
     */
    private static EdbDoc.Content createKeyword(EdbPrint ep, EdbTuple tuple) {
	EdbDoc.Container ret = new EdbDoc.Container();
	// For Japanese words 木 and 森 with English tree and forest, this call and the bracketed one
	// below build "木, 森 (tree, forest)".
	ret.add(ep.createContent(tuple, null, null, "@.word", ", ", null, 2));
	if (!ep.languageIsEnglish()) {
	    ep.push();
	    ep.setLanguage(1);
	    //英語を括弧付きで追加
	    ret.add(ep.createContent(tuple, " (", null, "@.word", ", ", ")", 2));
	    // pop restores the language, so output after this call is unaffected by the switch.
	    ep.pop();
	}
	return ret;
    }
}
