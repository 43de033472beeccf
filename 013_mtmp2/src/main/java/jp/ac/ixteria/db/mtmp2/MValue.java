/*
 * Holds one item value of a management record as a string, together with a flag saying whether it
 * was copied from outside. It can be used directly as a CharSequence, because charAt, length,
 * subSequence and toString all delegate to the held text. Besides validity checks, it splits a
 * "numbered" text into its number prefix and its body. A prefix is either a token of one to four
 * characters ended by the first space, or a single leading circled digit.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 管理記録項目の値.各カテゴリ項目の値
 * EdbEditorUnitではない.
 */
public class MValue implements CharSequence {

    private String text;	// フィールドの値
    private boolean copied;	// 外部からコピーされた場合はtrue

    /**
     * コンストラクタ.(値をコピーする)
     * @param p 項目
     * @param v 値
     * @param f コピーである場合はtrue
     */
    MValue(UPath p, String v, boolean f) {
        text = v;
        copied = f;
    }

    /**
     * 有効かどうか.
     * @return 有効な場合はtrue
     */
    boolean isValid() {
        return TextUtility.textIsValid(text);
    }

    /**
     * 値として有効かどうか.(ピリオドのみの値は無効)
     * @return 有効な場合はtrue
     */
    boolean valueIsValid() {
        // A lone ASCII period or a lone full-width period is rejected before the general text
        // check is applied.
        if (".".equals(text) || "．".equals(text)) {
            return false;
        }
        return TextUtility.textIsValid(text);
    }

    /**
     * 入力文字列の取得.
     * @return 入力文字列
     */
    public String getText() {
        return text;
    }

    /**
     * コピーである否か.
     *
     * @return コピーである場合にtrue
     */
    boolean isCopied() {
        return copied;
    }

    /**
     * コピーかどうかの設定.
     *
     * @param f コピーである場合にtrueを指定すること
     */
    void setCopied(boolean f) {
        copied = f;
    }

    /**
     * 正規表現による評価.
     * @param p 正規表現のパターン
     * @return マッチする場合はtrue
     */
    boolean match(Pattern p) {
        Matcher m;
        // matches() requires the whole text to fit the pattern, not just a substring of it.
        if ((m = p.matcher(text)) != null && m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 先頭がマル付き数字かどうか.
     * @return マル付き数字で始まる場合はtrue
     */
    private boolean firstIsMaruDigit() {
        if (text.length() >= 1) {
            char c = text.charAt(0);
            // This Unicode range runs from circled one (U+2460) up to circled nineteen; U+2473
            // itself is excluded.
            if (0x2460 <= c && c < 0x2473) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first space must sit at index 1 to 4, so a space-delimited number prefix is one to four
     * characters long.
     */
    private static final int MAX_NUMBER_WIDTH = 5;

    /**
     * For example, "12 abc" has its space at index 2, so it is numbered. " abc" (space at index 0)
     * and "abcde f" (space at index 5) are numbered only if they begin with a circled digit.
     */
    boolean isNumbered() {
        int idx = text.indexOf(' ');
        if (1 <= idx && idx < MAX_NUMBER_WIDTH) {
            return true;
        }
        return firstIsMaruDigit();
    }

    /**
     * For example, "12 abc" gives "12" and "①abc" gives "①". Any text that isNumbered rejects
     * gives the empty string.
     */
    String getNumberOfNumberedText() {
        int idx = text.indexOf(' ');
        if (1 <= idx && idx < MAX_NUMBER_WIDTH) {
            return text.substring(0, idx);
        }
        if (firstIsMaruDigit()) {
            return text.substring(0, 1);
        }
        return "";
    }

    /**
     * This mirrors getNumberOfNumberedText. "12 abc" gives "abc", because exactly the one space
     * after the number is dropped. "①abc" also gives "abc", and an unnumbered text is returned
     * whole.
     */
    String getBodyOfNumberedText() {
        int idx = text.indexOf(' ');
        if (1 <= idx && idx < MAX_NUMBER_WIDTH) {
            return text.substring(idx + 1);
        }
        if (firstIsMaruDigit()) {
            return text.substring(1);
        }
        return text;
    }

    @Override
    public char charAt(int index) {
        return text.charAt(index);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return text.subSequence(start, end);
    }

    /**
     * 現在の値.
     * @return 現在の値
     */
    @Override
    public String toString() {
        return text;
    }
}
