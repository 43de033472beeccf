package jp.ac.ixteria.db.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字列操作
 */
public
class TextUtility {
	/**
	 * 警告表示の禁止
	 */
	public static boolean text_operation_force_silent = false;

	/**
	 * 文字コード定数
	 */
	public static final int UCS4_NULL = 0;
	/**
	 * Integer.MIN_VALUE is negative and lies below every range checked in this class;
	 * textIsJapanese still returns true for it, because that method only rejects the ranges it
	 * lists.
	 */
	public static final int UCS4_INVALID = Integer.MIN_VALUE;
	public static final int UCS4_TAB = 9;
	public static final int UCS4_NL = 10;
	public static final int UCS4_CR = 13;
	public static final int UCS4_SPACE = 32;
	public static final int UCS4_ASCII_upperbound = 127;
	public static final int UCS4_WSPACE = 12288;
	public static final int UCS4_checkmark = 10003;
	public static final int UCS4_W0 = 65296;
	public static final int UCS4_W1 = 65297;
	public static final int UCS4_W2 = 65298;
	public static final int UCS4_W3 = 65299;
	public static final int UCS4_W4 = 65300;
	public static final int UCS4_W5 = 65301;
	public static final int UCS4_W6 = 65302;
	public static final int UCS4_W7 = 65303;
	public static final int UCS4_W8 = 65304;
	public static final int UCS4_W9 = 65305;
	public static final int UCS4_WKvm = 12441;
	public static final int UCS4_WKsvm = 12442;
	public static final int UCS4_Kvm = 65438;
	public static final int UCS4_Ksvm = 65439;
	public static final int UCS4_WKxa = 12449;
	public static final int UCS4_WKxi = 12451;
	public static final int UCS4_WKxu = 12453;
	public static final int UCS4_WKxe = 12455;
	public static final int UCS4_WKxo = 12457;
	public static final int UCS4_WKBA = 12496;
	public static final int UCS4_WKBI = 12499;
	public static final int UCS4_WKBU = 12502;
	public static final int UCS4_WKBE = 12505;
	public static final int UCS4_WKBO = 12508;
	public static final int UCS4_WKVU = 12532;
	public static final int UCS4_WA = 65313;
	public static final int UCS4_WZ = 65338;
	public static final int UCS4_Wa = 65345;
	public static final int UCS4_Wz = 65370;
	public static final int UCS4_WLONG_VOWEL = 12540;
	/**
	 * Inclusive bounds that cover both halves of a pair, which is why textIsSurrogate is true for
	 * a leading unit and a trailing unit alike.
	 */
	public static final int UTF16_SURROGATE_BEGIN = 55296;
	public static final int UTF16_SURROGATE_END = 57343;
	public static final int UCS4_BOM = 65279;
	public static final int UCS4_BOM_BE = 65279;
	public static final int UCS4_BOM_LE = 65534;
	public static final int UTF8_EI0 = 239;
	public static final int UTF8_EI1 = 187;
	public static final int UTF8_EI2 = 191;
	/**
	 * These three inclusive ranges are checked by textIsPrivateUse after Character.getType.
	 * textIsJapanese rejects the same ranges, written there as literals.
	 */
	public static final int UCS4_PrivateUseArea_BEGIN = 57344;
	public static final int UCS4_PrivateUseArea_END = 63743;
	public static final int UCS4_PrivateUseAreaA_BEGIN = 983040;
	public static final int UCS4_PrivateUseAreaA_END = 1048573;
	public static final int UCS4_PrivateUseAreaB_BEGIN = 1048576;
	public static final int UCS4_PrivateUseAreaB_END = 1114109;

	/**
	 * 文字変換テーブル
	 */
	private static final class CharacterConversion {
		/**
		 * Columns of one table row, in order: the name used in \C{...} escapes and by the ccName
		 * helpers, the input form that textConversion looks up for each code point, the inner form
		 * written to the output, and the HTML and TeX renderings. An empty string marks a column
		 * that the row leaves out.
		 */
		String name;
		String input;
		String inner;
		String html;
		String tex;

		CharacterConversion(String na, String inp, String inn, String h, String t) {
			this.name = na;
			this.input = inp;
			this.inner = inn;
			this.html = h;
			this.tex = t;
		}
	}
	/**
	 * 文字変換テーブルの変換の追加
	 */
	private static final void addConversion(CharacterConversion cc) {
		// Only non-empty keys are indexed, so a row can be reached through any subset of name,
		// input and inner. A later row with the same key replaces the earlier one in that map.
		// html and tex are never keys and can only be read from an entry found by another key.
		if (textIsValid(cc.name)) {
			cc_name.put(cc.name, cc);
		}
		if (textIsValid(cc.input)) {
			cc_input.put(cc.input, cc);
		}
		if (textIsValid(cc.inner)) {
			cc_inner.put(cc.inner, cc);
		}
	}
	/**
	 * 文字変換テーブルの文字→TeXによる変換
	 */
	private static final String ccUnicodeToTeX(char c) {
		// Keyed by a single char, so only code points that fit in one UTF-16 unit can be found. A
		// missing entry yields "", the same result as an entry that has no TeX column.
		CharacterConversion cc = cc_inner.get(Character.toString(c));
		if (cc == null) {
			return "";
		} else {
			return cc.tex;
		}
	}
	/**
	 * 文字変換テーブルの文字→HTMLによる変換
	 */
	private static final String ccUnicodeToHTML(char c) {
		// Same single-char lookup as ccUnicodeToTeX; an unknown char and a row without an HTML
		// column both give "".
		CharacterConversion cc = cc_inner.get(Character.toString(c));
		if (cc == null) {
			return "";
		} else {
			return cc.html;
		}
	}
	/**
	 * 文字変換テーブルの名前→TeXによる変換
	 */
	private static final String ccNameToTeX(String name) {
		// An unknown name and a row with an empty TeX column both return "", so callers cannot
		// tell the two apart.
		CharacterConversion cc = cc_name.get(name);
		if (cc == null) {
			return "";
		} else {
			return cc.tex;
		}
	}
	/**
	 * 文字変換テーブルの名前→テキストによる変換
	 */
	private static final String ccNameToText(String name) {
		// Returns the inner form, which is the same text textConversion substitutes for a \C{name}
		// escape.
		CharacterConversion cc = cc_name.get(name);
		if (cc == null) {
			return "";
		} else {
			return cc.inner;
		}
	}
	/**
	 * 文字変換テーブルの名前→HTMLによる変換
	 */
	private static final String ccNameToHTML(String name) {
		// Like ccNameToTeX, an unknown name and an empty HTML column both give "".
		CharacterConversion cc = cc_name.get(name);
		if (cc == null) {
			return "";
		} else {
			return cc.html;
		}
	}
	/**
	 * 文字変換テーブル名前定義
	 */
	private static Map<String,CharacterConversion> cc_name=
			   Collections.synchronizedMap(new HashMap<String,CharacterConversion>());
	/**
	 * 文字変換テーブル入力定義
	 */
	private static Map<String,CharacterConversion> cc_input=
			   Collections.synchronizedMap(new HashMap<String,CharacterConversion>());
	/**
	 * 文字変換テーブルの内部定義
	 */
	private static Map<String,CharacterConversion> cc_inner=
			   Collections.synchronizedMap(new HashMap<String,CharacterConversion>());

	/**
	 * 英大文字の判定
	 *
	 * @param c 文字
	 * @return ASCIIの英大文字のときtrue
	 */
	public static final boolean textIsUpper(int c) {
		return ('A'<=c)&&(c<='Z');
	}
	/**
	 * 英小文字の判定
	 *
	 * @param c 文字
	 * @return ASCIIの英小文字のときtrue
	 */
	public static final boolean textIsLower(int c) {
		return ('a'<=c)&&(c<='z');
	}
	/**
	 * 英大文字への変換
	 *
	 * @param c 文字
	 * @return ASCIIの英小文字のときに英大文字を返す
	 */
	public static final int textToUpper(int c) {
		if (textIsLower(c)) {
			// 'A'-'a' is -32, so 'q' (113) becomes 'Q' (81). Anything outside a..z comes back
			// unchanged, full-width letters included.
			return c+('A'-'a');
		}
		return c;
	}
	/**
	 * 英小文字への変換
	 *
	 * @param c 文字
	 * @return ASCIIの英大文字のときに英小文字を返す
	 */
	public static final int textToLower(int c) {
		if (textIsUpper(c)) {
			// 'a'-'A' is +32, so 'Q' (81) becomes 'q' (113).
			return c+('a'-'A');
		}
		return c;
	}
	/**
	 * 全角英大文字の判定
	 *
	 * @param c 文字
	 * @return ASCIIの全角英大文字のときtrue
	 */
	public static final boolean textIsWUpper(int c) {
		return ((UCS4_WA)<=c)&&(c<=(UCS4_WZ));
	}
	/**
	 * 全角英小文字の判定
	 *
	 * @param c 文字
	 * @return ASCIIの全角英小文字のときtrue
	 */
	public static final boolean textIsWLower(int c) {
		return ((UCS4_Wa)<=c)&&(c<=(UCS4_Wz));
	}
	/**
	 * 全角英大文字への変換
	 *
	 * @param c 文字
	 * @return ASCIIの全角英小文字のときに英大文字を返す
	 */
	public static final int textToWUpper(int c) {
		if (textIsWLower(c)) {
			// The ASCII offset of -32 also holds for these codes: UCS4_Wa (65345) maps to 65313,
			// which is UCS4_WA, and UCS4_Wz (65370) maps to 65338, which is UCS4_WZ.
			return c+('A'-'a');
		}
		return c;
	}
	/**
	 * 全角英小文字への変換
	 *
	 * @param c 文字
	 * @return ASCIIの全角英大文字のときに英小文字を返す
	 */
	public static final int textToWLower(int c) {
		if (textIsWUpper(c)) {
			// +32 takes UCS4_WA (65313) to UCS4_Wa (65345).
			return c+('a'-'A');
		}
		return c;
	}
	/**
	 * ASCIIの可視文字の判定
	 *
	 * @param c 文字
	 * @return ASCIIの可視文字のときtrue
	 */
	public static final boolean textIsAscii(int c) {
		// Accepts 32 through 126 only. Tab, newline and 127 are rejected, so textConversion sends
		// them to its table branch instead of copying them straight through.
		return (' '<=c)&&(c<0x7f);
	}
	/**
	 * ASCIIの英字文字の判定
	 *
	 * @param c 文字
	 * @return  ASCIIの英字文字のときtrue
	 */
	public static final boolean textIsAlpha(int c) {
		return textIsUpper(c)||textIsLower(c);
	}
	/**
	 * ASCIIの全角英字文字の判定
	 *
	 * @param c 文字
	 * @return  ASCIIの全角英字文字のときtrue
	 */
	public static final boolean textIsWAlpha(int c) {
		return textIsWUpper(c)||textIsWLower(c);
	}
	/**
	 * ASCIIの数字の判定
	 *
	 * @param c 文字
	 * @return  ASCIIの数字のときtrue
	 */
	public static final boolean textIsDigit(int c) {
		return ('0'<=c)&&(c<='9');
	}
	/**
	 * ASCIIの全角数字の判定
	 *
	 * @param c 文字
	 * @return  ASCIIの全角数字のときtrue
	 */
	public static final boolean textIsWDigit(int c) {
		return ((UCS4_W0)<=c)&&(c<=(UCS4_W9));
	}
	/**
	 * ASCIIの英数字文字の判定
	 *
	 * @param c 文字
	 * @return  ASCIIの英字もしくは数字のときtrue
	 */
	public static final boolean textIsAlNum(int c) {
		return textIsAlpha(c)||textIsDigit(c);
	}
	/**
	 * ASCIIの半角/全角英数字文字の判定
	 *
	 * @param c 文字
	 * @return  ASCIIの全角英字もしくは数字のときtrue
	 */
	public static final boolean textIsWAlNum(int c) {
		return textIsWAlpha(c)||textIsWDigit(c);
	}
	/**
	 * 空白文字の判定
	 *
	 * @param c 文字
	 * @return 半角/全角スペースのときtrue
	 */
	public static final boolean textIsWhiteSpace(int c) {
		// Covers space, tab and UCS4_WSPACE but not newline or carriage return. The char overload
		// further down accepts only space and tab.
		return (c==UCS4_SPACE)||(c==UCS4_WSPACE)||(c==UCS4_TAB);
	}

	/**
	 * ひらがなの判定
	 *
	 * @param c 文字
	 * @return ひらがなのときtrue
	 */
	public static final boolean textIsHiragana(int c) {
		// The single extra code 12540 is UCS4_WLONG_VOWEL, which both this method and
		// textIsKatakana accept.
		return (12353<=c && c<=12438) || (c==12540);
	}
	/**
	 * カタカナの判定
	 *
	 * @param c 文字
	 * @return カタカナのときtrue
	 */
	public static final boolean textIsKatakana(int c) {
		return (12449<=c && c<=12534) || (c==12540);
	}
	/**
	 * ひらがなのカタカナへの変換
	 *
	 * @param c 文字
	 * @return ひらがなのときにカタカナを返す
	 */
	public static final int textToKatakana(int c) {
		if (12353<=c && c<=12438) {
			// Shifts by 12449-12353 = 96, so 12353 becomes 12449 and 12438 becomes 12534, which is
			// the range textIsKatakana tests. 12540 is outside the shifted range and is returned
			// as is.
			return c+(12449-12353);
		}
		return c;
	}
	/**
	 * カタカナのひらがなへの変換
	 *
	 * @param c 文字
	 * @return カタカナのときにひらがなを返す
	 */
	public static final int textToHiragana(int c) {
		if (12449<=c && c<=12534) {
			// Inverse shift by 96. Codes from 12535 upward, 12540 included, come back unchanged.
			return c-(12449-12353);
		}
		return c;
	}
	/**
	 * 英語の判定
	 *
	 * @param c 文字
	 * @return 英語として認められるコードのときtrue
	 */
	public static final boolean textIsEnglish(int c) {
		// Every code from 32 to 126 is accepted, so textToEnglish keeps all visible ASCII.
		if (32<=c && c<127) {	// 英数字記号
			return true;
		}
		// LatinI
		if (161<=c && c<=563 && c!=173 && c!=545) {
			return true;
		}
		// Greek
		if (913<=c && c<=1014 && c!=930 && c!=975) {
			return true;
		}
		// 文字様記号
		if (8448<=c && c<=8523 && c!=8507 && c!=8508) {
			return true;
		}
		// 矢印
		if ((8592<=c && c<=8595)
		 || c==8658
		 || c==8660) {
			return true;
		}
		// 数学記号
		if (8704<=c && c<=8959) {
			return true;
		}
		return false;
	}
	/**
	 * 日本語の判定
	 *
	 * @param c 文字
	 * @return 日本語として認められるコードのときtrue
	 */
	public static final boolean textIsJapanese(int c) {
		// Works by exclusion. Any code point outside the listed ranges is accepted, including
		// ASCII and negative values.
		if ((65377<=c && c<=65503)	// 半角形
		 || (65511<=c && c<=65519)) {
			return false;
		}
		// 個人領域
		if (57344<=c && c<=63743) {
			return false;
		}
		// 特殊面領域A
		if (983040<=c && c<=1048573) {
			return false;
		}
		// 特殊面領域B
		if (1048576<=c && c<=1114109) {
			return false;
		}
		return true;
	}
	/**
	 * 読み仮名の判定
	 *
	 * @param c 文字
	 * @return 読み方として認められるコードのときtrue
	 */
	public static final boolean textIsPronounce(int c) {
		// 32 is the ASCII space, so a reading may contain words separated by spaces but may not
		// contain UCS4_WSPACE.
		return textIsHiragana(c) || textIsKatakana(c) || c==32;
	}
	/**
	 * サロゲートペアの判定
	 * 
	 * @param c UTF-16の文字
	 * @return サロゲートペアのときtrue
	 */
	public static final boolean textIsSurrogate(char c) {
		// True for either half of a pair; it does not tell a leading unit from a trailing one.
		return UTF16_SURROGATE_BEGIN<=c && c<=UTF16_SURROGATE_END;
	}
	/**
	 * サロゲートペアのUCS-4への変換
	 * 
	 * @param h 上位文字
	 * @param l 下位文字
	 * @return 文字
	 */
	public static final int textSurrogateToUCS4(char h, char l) {
		// Decodes with no validation of h or l. For example, h=55296 and l=56320 (0xdc00) give
		// (0<<10)+0+0x10000 = 65536. Nothing checks that h is a leading unit and l a trailing one.
		return (((h-UTF16_SURROGATE_BEGIN)<<10)+(l-0xdc00)+(0x10000));
	}

	/**
	 * 文字判定式の抽象実装
	 *
	 * @param cs 判定対象文字列
	 * @param others 文字判定の論理式
	 * @return 文字判定
	 */
	public static final boolean textIs(CharSequence cs, IntPredicate others) {
		// allMatch is true on an empty stream, so every CharSequence overload below returns true
		// for "". A null sequence throws NullPointerException at codePoints().
		return cs.codePoints().allMatch(others);
	}
	/**
	 * ASCIIの可視文字の判定
	 *
	 * @param s 文字
	 * @return ASCIIの可視文字のときtrue
	 */
	public static final boolean textIsAscii(CharSequence s) {
		return textIs(s, TextUtility::textIsAscii);
	}
	/**
	 * ASCIIの英字文字の判定
	 *
	 * @param s 文字
	 * @return ASCIIの英字文字のときtrue
	 */
	public static final boolean textIsAlpha(CharSequence s) {
		return textIs(s, TextUtility::textIsAlpha);
	}
	/**
	 * ASCIIの英数字文字の判定
	 *
	 * @param s 文字
	 * @return ASCIIの英字もしくは数字のときtrue
	 */
	public static final boolean textIsAlNum(CharSequence s) {
		return textIs(s, TextUtility::textIsAlNum);
	}
	/**
	 * ASCIIの半角/全角英数字文字の判定
	 *
	 * @param s 文字
	 * @return  ASCIIの全角英字もしくは数字のときtrue
	 */
	public static final boolean textIsWAlNum(CharSequence s) {
		return textIs(s, TextUtility::textIsWAlNum);
	}
	/**
	 * ASCIIの英大文字の判定
	 *
	 * @param s 文字
	 * @return ASCIIの英大文字のときtrue
	 */
	public static final boolean textIsUpper(CharSequence s) {
		return textIs(s, TextUtility::textIsUpper);
	}
	/**
	 * ASCIIの英小文字の判定
	 *
	 * @param s 文字
	 * @return ASCIIの英小文字のときtrue
	 */
	public static final boolean textIsLower(CharSequence s) {
		return textIs(s, TextUtility::textIsLower);
	}
	/**
	 * ASCIIの数字の判定
	 *
	 * @param s 文字
	 * @return  ASCIIの数字のときtrue
	 */
	public static final boolean textIsDigit(CharSequence s) {
		return textIs(s, TextUtility::textIsDigit);
	}
	/**
	 * 英語の判定
	 *
	 * @param s 文字列
	 * @return 英語として認められるコードのときtrue
	 */
	public static final boolean textIsEnglish(CharSequence s) {
		return textIs(s, TextUtility::textIsEnglish);
	}
	/**
	 * 英数字コードへの変換
	 */
	public static final CharSequence textToEnglish(
			  CharSequence s,
			  PrintWriter err) {
		// Null or empty input returns "" before any reporting.
		if (!textIsValid(s)) { return ""; }
		// A rejected code point is replaced by a space rather than removed, so the result has as
		// many code points as the input. The report goes to err only when err is non-null and
		// text_operation_force_silent is false.
		final IntUnaryOperator checkOut = cp -> {
			if (!textIsEnglish(cp)) {
				if ((err != null)&&(!text_operation_force_silent)) {
					err.println("character is deleted (english) : \""
							+String.valueOf(Character.toChars(cp))+"\"(0x"+Integer.toHexString(cp)+")");
				}
				cp = UCS4_SPACE;
			}
			return cp;
		};
		// codePoints() joins surrogate pairs, so a supplementary character is tested and reported
		// as one code point. The collected StringBuilder itself is returned as the CharSequence.
		return s.codePoints().map(checkOut)
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
	}
	/**
	 * 日本語の判定
	 *
	 * @param s 文字列
	 * @return 日本語として認められるコードのときtrue
	 */
	public static final boolean textIsJapanese(CharSequence s) {
		return textIs(s, TextUtility::textIsJapanese);
	}
	/**
	 * 日本語コードへの変換
	 */
	public static final CharSequence textToJapanese(
			  CharSequence s,
			  PrintWriter err) {
		// Null or empty input returns "" without reporting.
		if (!textIsValid(s)) { return ""; }
		// Same flow as textToEnglish, but with textIsJapanese as the test, so only code points in
		// the listed excluded ranges become spaces.
		final IntUnaryOperator checkOut = cp -> {
			if (!textIsJapanese(cp)) {
				if ((err != null)&&(!text_operation_force_silent)) {
					err.println("character is deleted (japanese) : \""
							+String.valueOf(Character.toChars(cp))+"\"(0x"+Integer.toHexString(cp)+")");
				}
				cp = UCS4_SPACE;
			}
			return cp;
		};
		return s.codePoints().map(checkOut)
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
	}

	/**
	 * 読み仮名の判定
	 *
	 * @param s 文字列
	 * @return 読み方として認められるコードのときtrue
	 */
	public static final boolean textIsPronounce(CharSequence s) {
		return textIs(s, TextUtility::textIsPronounce);
	}
	/**
	 * 読み仮名コードへの変換
	 */
	public static final CharSequence textToPronounce(
			  CharSequence s,
			  PrintWriter err) {
		// Null or empty input returns "" without reporting.
		if (!textIsValid(s)) { return ""; }
		// Same flow, but with textIsPronounce as the test: everything except kana and the ASCII
		// space, line breaks included, becomes a space.
		final IntUnaryOperator checkOut = cp -> {
			if (!textIsPronounce(cp)) {
				if ((err != null)&&(!text_operation_force_silent)) {
					err.println("character is deleted (pronounce) : \""
							+String.valueOf(Character.toChars(cp))+"\"(0x"+Integer.toHexString(cp)+")");
				}
				cp = UCS4_SPACE;
			}
			return cp;
		};
		return s.codePoints().map(checkOut)
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
	}

	/**
	 * カタカナのひらがなへの一括変換
	 *
	 * @param s 文字
	 * @return カタカナをひらがなに変換した文字列
	 */
	public static final CharSequence textKatakanaToHiragana(CharSequence s) {
		if (!textIsValid(s)) { return ""; }
		final IntUnaryOperator conv = cp -> {
			// textIsKatakana also accepts 12540, but textToHiragana leaves that code unchanged, so
			// it passes through the conversion as it is.
			return textIsKatakana(cp) ? textToHiragana(cp) : cp;
		};
		return s.codePoints().map(conv)
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
	}
	/**
	 * ひらがなのカタカナへの一括変換
	 *
	 * @param s 文字
	 * @return ひらがなをカタカナに変換した文字列
	 */
	public static final CharSequence textHiraganaToKatakana(CharSequence s) {
		if (!textIsValid(s)) { return ""; }
		final IntUnaryOperator conv = cp -> {
			// 12540 passes textIsHiragana but lies outside the range textToKatakana shifts, so it
			// is copied unchanged.
			return textIsHiragana(cp) ? textToKatakana(cp) : cp;
		};
		return s.codePoints().map(conv)
				.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append);
	}

//------------------------------------------------------------------------------------

	/**
	 * 文字変換テーブル: 濁点付き文字の変換表
	 */
	public static final int[] text_conversion_WKvm = {
		0,0,0,0,0,0,12436,0,
		0,0,0,12364,0,12366,0,12368,
		0,12370,0,12372,0,12374,0,12376,
		0,12378,0,12380,0,12382,0,12384,
		0,12386,0,0,12389,0,12391,0,
		12393,0,0,0,0,0,0,12400,
		0,0,12403,0,0,12406,0,0,
		12409,0,0,12412,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,12446,0,0,
		0,0,0,0,0,0,12532,0,
		0,0,0,12460,0,12462,0,12464,
		0,12466,0,12468,0,12470,0,12472,
		0,12474,0,12476,0,12478,0,12480,
		0,12482,0,0,12485,0,12487,0,
		12489,0,0,0,0,0,0,12496,
		0,0,12499,0,0,12502,0,0,
		12505,0,0,12508,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,12535,
		12536,12537,12538,0,0,0,0,0,
		0,0,0,0,0,12542,0,0};

	/**
	 * 文字変換テーブル: 半濁点付き文字の変換表
	 */
	public static final int[] text_conversion_WKsvm = {
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,12401,
		0,0,12404,0,0,12407,0,0,
		12410,0,0,12413,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,12497,
		0,0,12500,0,0,12503,0,0,
		12506,0,0,12509,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0};

//------------------------------------------------------------------------------------

	private static final String EMAIL_PATTERN =
			"^[\\w\\.\\+\\-]+@[\\w\\-]+(\\.[\\w\\-]+)+$";
	private static Pattern email_pattern = Pattern.compile(EMAIL_PATTERN);

//------------------------------------------------------------------------------------

	private static final String INETHOST_PATTERN =
			"^[\\w\\-]+(\\.[\\w\\-]+)+$";
	/**
	 * Needs at least two dot-separated labels made of word characters or hyphens: "a.b" matches
	 * and "localhost" does not.
	 */
	private static Pattern inethost_pattern = Pattern.compile(INETHOST_PATTERN);

//------------------------------------------------------------------------------------

	private static final String PHONE_PATTERN =
			"^[\\d\\-\\+]+$";
	/**
	 * Only ASCII digits, '-' and '+', in any order and any number, so "+81-3" passes and "03 1234"
	 * fails on the space.
	 */
	private static Pattern phone_pattern = Pattern.compile(PHONE_PATTERN);

//------------------------------------------------------------------------------------

	private static final String YEAR_PATTERN =
			"^[\\d]{4}$";
	/**
	 * Exactly four ASCII digits; textIsYear adds the upper limit.
	 */
	private static Pattern year_pattern = Pattern.compile(YEAR_PATTERN);

//------------------------------------------------------------------------------------

	private static final String INETCIDR_PATTERN =
			"^[\\w\\-]+(\\.[\\w\\-]+)+(/[\\d]+)+$";
	private static Pattern inetcidr_pattern = Pattern.compile(INETCIDR_PATTERN);

//------------------------------------------------------------------------------------

	private static final String ISSN_PATTERN1 =
			"^[\\d]{4}-[\\d]{3}[\\d,X]$";
	/**
	 * The form with a hyphen after four digits; textIsISSN strips the hyphen before computing the
	 * check digit.
	 */
	private static Pattern issn_pattern1 = Pattern.compile(ISSN_PATTERN1);

//------------------------------------------------------------------------------------

	private static final String ISSN_PATTERN2 =
			"^[\\d]{7}[\\d,X]$";
	/**
	 * The same eight characters without the hyphen.
	 */
	private static Pattern issn_pattern2 = Pattern.compile(ISSN_PATTERN2);

//------------------------------------------------------------------------------------

	private static final String DOI_PATTERN =
			"^[\\d]{2}\\.[\\d]*/[\\S]+";
	/**
	 * Two digits, a dot, any number of digits, a slash and a suffix with no blanks: "10.1000/xyz"
	 * matches.
	 */
	private static Pattern doi_pattern = Pattern.compile(DOI_PATTERN);

	/**
	 * 読み音のための変換表
	 */
	private static final char pronounce_30xx[] = {
		/* 0x3040 */ 0x3040,0x30a2,0x30a2,0x30a4,0x30a4,0x30a6,
		/* 0x3046 */ 0x30a6,0x30a8,0x30a8,0x30aa,0x30aa,0x30ab,
		/* 0x304c */ 0x30ab,0x30ad,0x30ad,0x30af,0x30af,0x30b1,
		/* 0x3052 */ 0x30b1,0x30b3,0x30b3,0x30b5,0x30b5,0x30b7,
		/* 0x3058 */ 0x30b7,0x30b9,0x30b9,0x30bb,0x30bb,0x30bd,
		/* 0x305e */ 0x30bd,0x30bf,0x30bf,0x30c1,0x30c1,0x30c4,
		/* 0x3064 */ 0x30c4,0x30c4,0x30c6,0x30c6,0x30c8,0x30c8,
		/* 0x306a */ 0x30ca,0x30cb,0x30cc,0x30cd,0x30ce,0x30cf,
		/* 0x3070 */ 0x30cf,0x30cf,0x30d2,0x30d2,0x30d2,0x30d5,
		/* 0x3076 */ 0x30d5,0x30d5,0x30d8,0x30d8,0x30d8,0x30db,
		/* 0x307c */ 0x30db,0x30db,0x30de,0x30df,0x30e0,0x30e1,
		/* 0x3082 */ 0x30e2,0x30e4,0x30e4,0x30e6,0x30e6,0x30e8,
		/* 0x3088 */ 0x30e8,0x30e9,0x30ea,0x30eb,0x30ec,0x30ed,
		/* 0x308e */ 0x30ef,0x30ef,0x30f0,0x30f1,0x30f2,0x30f3,
		/* 0x3094 */ 0x30a6,0x30ab,0x30ab,0x3097,0x3098,0x3099,
		/* 0x309a */ 0x309a,0x309b,0x309c,0x309d,0x309e,0x309f,
		/* 0x30a0 */ 0x30a0,0x30a2,0x30a2,0x30a4,0x30a4,0x30a6,
		/* 0x30a6 */ 0x30a6,0x30a8,0x30a8,0x30aa,0x30aa,0x30ab,
		/* 0x30ac */ 0x30ab,0x30ad,0x30ad,0x30af,0x30af,0x30b1,
		/* 0x30b2 */ 0x30b1,0x30b3,0x30b3,0x30b5,0x30b5,0x30b7,
		/* 0x30b8 */ 0x30b7,0x30b9,0x30b9,0x30bb,0x30bb,0x30bd,
		/* 0x30be */ 0x30bd,0x30bf,0x30bf,0x30c1,0x30c1,0x30c4,
		/* 0x30c4 */ 0x30c4,0x30c4,0x30c6,0x30c6,0x30c8,0x30c8,
		/* 0x30ca */ 0x30ca,0x30cb,0x30cc,0x30cd,0x30ce,0x30cf,
		/* 0x30d0 */ 0x30cf,0x30cf,0x30d2,0x30d2,0x30d2,0x30d5,
		/* 0x30d6 */ 0x30d5,0x30d5,0x30d8,0x30d8,0x30d8,0x30db,
		/* 0x30dc */ 0x30db,0x30db,0x30de,0x30df,0x30e0,0x30e1,
		/* 0x30e2 */ 0x30e2,0x30e4,0x30e4,0x30e6,0x30e6,0x30e8,
		/* 0x30e8 */ 0x30e8,0x30e9,0x30ea,0x30eb,0x30ec,0x30ed,
		/* 0x30ee */ 0x30ef,0x30ef,0x30f0,0x30f1,0x30f2,0x30f3,
		/* 0x30f4 */ 0x30a6,0x30ab,0x30ab,0x30ef,0x30f0,0x30f1,
		/* 0x30fa */ 0x30f2,0x30fb,0x30fc,0x30fd,0x30fe,0x30ff};

	/**
	 * 読み音のための変換表(長音表記)
	 */
	private static final char pronounce_30xx_long_vowel[] = {
		/* 0x3040 */ 0x30fc,0x30a2,0x30a2,0x30a4,0x30a4,0x30a6,
		/* 0x3046 */ 0x30a6,0x30a8,0x30a8,0x30aa,0x30aa,0x30a2,
		/* 0x304c */ 0x30a2,0x30a4,0x30a4,0x30a6,0x30a6,0x30a8,
		/* 0x3052 */ 0x30a8,0x30aa,0x30aa,0x30a2,0x30a2,0x30a4,
		/* 0x3058 */ 0x30a4,0x30a6,0x30a6,0x30a8,0x30a8,0x30aa,
		/* 0x305e */ 0x30aa,0x30a2,0x30a2,0x30a4,0x30a4,0x30a6,
		/* 0x3064 */ 0x30a6,0x30a6,0x30a8,0x30a8,0x30aa,0x30aa,
		/* 0x306a */ 0x30a2,0x30a4,0x30a6,0x30a8,0x30aa,0x30a2,
		/* 0x3070 */ 0x30a2,0x30a2,0x30a4,0x30a4,0x30a4,0x30a6,
		/* 0x3076 */ 0x30a6,0x30a6,0x30a8,0x30a8,0x30a8,0x30aa,
		/* 0x307c */ 0x30aa,0x30aa,0x30a2,0x30a4,0x30a6,0x30a8,
		/* 0x3082 */ 0x30aa,0x30a2,0x30a2,0x30a6,0x30a6,0x30aa,
		/* 0x3088 */ 0x30aa,0x30a2,0x30a4,0x30a6,0x30a8,0x30aa,
		/* 0x308e */ 0x30a2,0x30a2,0x30a4,0x30a8,0x30aa,0x30fc,
		/* 0x3094 */ 0x30a6,0x30a2,0x30a2,0x30fc,0x30fc,0x30fc,
		/* 0x309a */ 0x30fc,0x30fc,0x30fc,0x30fc,0x30fc,0x30fc,
		/* 0x30a0 */ 0x30fc,0x30a2,0x30a2,0x30a4,0x30a4,0x30a6,
		/* 0x30a6 */ 0x30a6,0x30a8,0x30a8,0x30aa,0x30aa,0x30a2,
		/* 0x30ac */ 0x30a2,0x30a4,0x30a4,0x30a6,0x30a6,0x30a8,
		/* 0x30b2 */ 0x30a8,0x30aa,0x30aa,0x30a2,0x30a2,0x30a4,
		/* 0x30b8 */ 0x30a4,0x30a6,0x30a6,0x30a8,0x30a8,0x30aa,
		/* 0x30be */ 0x30aa,0x30a2,0x30a2,0x30a4,0x30a4,0x30a6,
		/* 0x30c4 */ 0x30a6,0x30a6,0x30a8,0x30a8,0x30aa,0x30aa,
		/* 0x30ca */ 0x30a2,0x30a4,0x30a6,0x30a8,0x30aa,0x30a2,
		/* 0x30d0 */ 0x30a2,0x30a2,0x30a4,0x30a4,0x30a4,0x30a6,
		/* 0x30d6 */ 0x30a6,0x30a6,0x30a8,0x30a8,0x30a8,0x30aa,
		/* 0x30dc */ 0x30aa,0x30aa,0x30a2,0x30a4,0x30a6,0x30a8,
		/* 0x30e2 */ 0x30aa,0x30a2,0x30a2,0x30a6,0x30a6,0x30aa,
		/* 0x30e8 */ 0x30aa,0x30a2,0x30a4,0x30a6,0x30a8,0x30aa,
		/* 0x30ee */ 0x30a2,0x30a2,0x30a4,0x30a8,0x30aa,0x30fc,
		/* 0x30f4 */ 0x30a6,0x30a2,0x30a2,0x30a2,0x30a4,0x30a8,
		/* 0x30fa */ 0x30aa,0x30fc,0x30fc,0x30fc,0x30fc,0x30fc};

	static {
		// This block must stay below the declarations of cc_name, cc_input and cc_inner. Static
		// initializers run in textual order, so moving it above them would make addConversion call
		// put on null maps.
		String tbl[] = TextConversionTable.default_text_conversion_table;
		for (int i=0;i<tbl.length;i++) {
			// Empty lines and lines starting with '#' are skipped; every other line is split on
			// tabs into up to five columns.
			if (tbl[i].length()==0) {
				continue;
			}
			if (tbl[i].charAt(0)=='#') {
				continue;
			}
			String ss[] = tbl[i].split("\t");
			// A missing column, or one holding just ".", becomes "", which addConversion then
			// leaves unindexed. Columns beyond the fifth are ignored.
			CharacterConversion cc = new CharacterConversion(
				(((ss.length>0)&&(!".".equals(ss[0])))?ss[0]:""),
				(((ss.length>1)&&(!".".equals(ss[1])))?ss[1]:""),
				(((ss.length>2)&&(!".".equals(ss[2])))?ss[2]:""),
				(((ss.length>3)&&(!".".equals(ss[3])))?ss[3]:""),
				(((ss.length>4)&&(!".".equals(ss[4])))?ss[4]:""));
			addConversion(cc);
		}
	}

	/**
	 * 文字列の理想的な文字の並びへの変換(baseに対する文字の修飾)
	 * <p>
	 * 文字操作は順列ではなくデータ処理上整理された順序にて行う
	 *
	 * @param s  ソース
	 * @param err 問題があった場合の表示
	 * @return 理想順序(データ処理上)の文字列
	 */
	public static final String textConversion(String s, PrintWriter err) {
		// The text is held as an int array of code points, so lookahead at i+1, i+2 and i+3 sees
		// whole characters even across surrogate pairs. The builder is only pre-sized by the char
		// length.
		int acp[] = s.codePoints().toArray();
		final StringBuilder out = new StringBuilder(s.length());
		final int len = acp.length;
		for (int i=0; i<len; i++) {
			int cp = acp[i];
			// Escape form \C{name}, which needs at least one code point after the brace. The
			// search for '}' starts at i+4, so the name always includes the code point at i+3.
			// With no '}', j reaches len, the name runs to the end and the loop finishes. For
			// example, "\C{ab}" has len 6, j=5 and the name "ab".
			if ((cp == '\\') && ((i+3)<len) && (acp[i+1]=='C') && (acp[i+2]=='{')) {
				int j;
				for (j=i+4; j<len; j++) {
					if (acp[j]=='}') { break; }
				}
				CharacterConversion cc = cc_name.get(new String(acp, i+3, j-(i+3)));
				// An unknown name, or a row with no inner column, drops the whole escape from the
				// output without a report.
				if ((cc != null) && textIsValid(cc.inner)) {
					out.append(cc.inner);
				}
				// Setting i to j and then the loop's i++ moves past the closing brace.
				i = j;
			} else if (textIsAscii(cp)) {
				// Visible ASCII (32 to 126) is copied without a table lookup, so table rows whose
				// input is such a character are never applied here.
				out.appendCodePoint(cp);
			} else if ((0x3040<cp) && (cp<=0x3000+0x00ff)
					   && ((i+1)<len)) { // 濁点つき文字の処理(濁点付きを文字に変換)
				// Reached for 0x3041..0x30ff when another code point follows. The index cp-0x3040
				// then runs 1..191, inside the 192 entries of each combination table, so both
				// tables must keep at least 192 entries. A zero entry means there is no combined
				// form. The last code point of the text in this range fails i+1<len and goes to
				// the table branch instead.
				int vmc;
				if (((acp[i+1]==UCS4_WKvm) || (acp[i+1]==UCS4_Kvm))
						 && (0!=(vmc=text_conversion_WKvm[cp-0x3040]))) { // 濁点付きの変換
					// The combined code replaces both code points, so i++ consumes the mark.
					out.appendCodePoint(vmc);
					i++;
				} else {
					int vmc1;
					// Checked only when the voiced combination did not apply. If neither applies,
					// the base is copied and the next iteration handles the following code point
					// on its own.
					if (((acp[i+1]==UCS4_WKsvm) || (acp[i+1]==UCS4_Ksvm))
							&& (0!=(vmc1=text_conversion_WKsvm[cp-0x3040]))) { // 半濁点付きの変換
						out.appendCodePoint(vmc1);
						i++;
					} else {
						out.appendCodePoint(cp);
					}
				}
			} else {
				// Code points outside the two branches above, control characters included, are
				// looked up by their own text in the input map.
				CharacterConversion cc = cc_input.get(String.valueOf(Character.toChars(cp)));
				// Half-width path. For cp in (0xff61, UCS4_Ksvm] with another code point after it,
				// a row whose inner form is one code point in 0x3041..0x30ff is combined with a
				// following mark through the same tables. A half-width base and its mark can thus
				// become one character.
				if (((0xff61<cp) && (cp<=(UCS4_Ksvm)))
						&& ((i+1)<len)
						&& (cc!=null) && textIsValid(cc.inner) && (cc.inner.codePointCount(0,cc.inner.length())==1)) {
					int ccp = cc.inner.codePointAt(0);
					// When the inner code point is outside that range, control falls through to
					// the general substitution below.
					if ((0x3040<ccp) && (ccp<=0x3000+0x00ff)) {
						cp = ccp;
						int vmc;
						if (((acp[i+1]==UCS4_WKvm) || (acp[i+1]==UCS4_Kvm))
								 && (0!=(vmc=text_conversion_WKvm[cp-0x3040]))) { // 濁点付きの変換
							out.appendCodePoint(vmc);
							i++;
						} else {
							int vmc1;
							if (((acp[i+1]==UCS4_WKsvm) || (acp[i+1]==UCS4_Ksvm))
									&& (0!=(vmc1=text_conversion_WKsvm[cp-0x3040]))) { // 半濁点付きの変換
								out.appendCodePoint(vmc1);
								i++;
							} else {
								out.appendCodePoint(cp);
							}
						}
						// continue skips the general append below, which would otherwise emit the
						// inner form a second time.
						continue;
					}
				}
				// General case: the inner form replaces the code point. A report is printed only
				// when err is non-null and the text actually changed, and unlike the textTo
				// filters this check does not consult text_operation_force_silent.
				if ((cc != null) && textIsValid(cc.inner)) {
					out.append(cc.inner);
					if (err != null) {
						String src = String.valueOf(Character.toChars(cp));
						if (!cc.inner.equals(src)) {
							err.println("Modify: character (" + src + ") -> (" + cc.inner + ")");
						}
					}
				} else {
					// No usable row, so the code point is kept as is.
					out.appendCodePoint(cp);
				}
			}
		}
		return out.toString();
	}
	/**
	 * 変換処理を行い、変換内容を標準エラーに出力する
	 * 
	 */
	private static final String conversion(String s) {
		// Collects the reports in memory so they can be written to System.err in one print.
		StringWriter wr = new StringWriter();
		try (PrintWriter err = new PrintWriter(wr)) {
			// try-with-resources closes err, which flushes it, before finally reads wr. finally
			// runs both after the return value is computed and when textConversion throws, so
			// collected reports are printed in either case.
			return (textConversion(s, err));
		} finally {
			String e = wr.toString();
			if (textIsValid(e)) {
				System.err.print(e);
			}
		}
	}
	/**
	 * 文字列の理想的な文字の並びへの変換
	 * <p>
	 * 文字操作は順列ではなくデータ処理上整理された順序にて行う
	 *
	 * @param s   ソース
	 * @param verbose 変換内容を標準エラーに表示するときtrue
	 * @return 理想順序(データ処理上)の文字列
	 */
	public static final String textConversionOL(String s, boolean verbose) {
		// s must not be null, because textToOneLine calls toString on it. Flattening first makes
		// an all-blank input return "" here.
		s = textToOneLine(s);
		if (!textIsValid(s)) { return ""; }
		if (verbose) {
			// The result is flattened again, so whitespace introduced by inner forms from the
			// table is collapsed as well.
			s = textToOneLine(TextUtility.conversion(s));
		} else {
			s = textToOneLine(TextUtility.textConversion(s, null));
		}
		return s;
	}

//------------------------------------------------------------------------------------

	/**
	 * PrivateUse領域の文字の判定
	 * <br>widthは領域別にこだわらないので、まとめて扱う。
	 *
	 * @param cp 文字コード
	 * @return PrivateUseなときtrue
	 */
	public static boolean textIsPrivateUse(int cp) {
		// Character.getType reports what the platform's Unicode data marks as private use. The
		// explicit ranges below then accept the listed blocks regardless of that result.
		if (Character.getType(cp) == Character.PRIVATE_USE) {
			return true;
		}
		// 個人領域
		if (UCS4_PrivateUseArea_BEGIN <= cp && cp <= UCS4_PrivateUseArea_END) {
			return true;
		}
		// 特殊面領域A
		if (UCS4_PrivateUseAreaA_BEGIN <= cp && cp <= UCS4_PrivateUseAreaA_END) {
			return true;
		}
		// 特殊面領域B
		if (UCS4_PrivateUseAreaB_BEGIN <= cp && cp <= UCS4_PrivateUseAreaB_END) {
			return true;
		}
		return false;
	}
	/**
	 * PrivateUseを含む場合は削除する。
	 * <br>streamで処理する。
	 * 
	 * @param src 処理する文字列
	 * @return dstとして処理された文字列
	 */
	public static CharSequence textEliminatePrivateUse(CharSequence src) {
		if (!textIsValid(src)) {
			return "";
		}
		// The method reference is cast to IntPredicate so that negate() has a target type to work
		// on.
		StringBuilder dst =
				src.codePoints()
				.filter(((IntPredicate) TextUtility::textIsPrivateUse).negate())
				.collect(StringBuilder::new,
						StringBuilder::appendCodePoint, StringBuilder::append);
		// Filtering only removes code points, so equal char lengths mean nothing was removed, and
		// the caller then gets its own src instance back instead of a copy.
		return (dst.length() == src.length()) ? src : dst;
	}

//------------------------------------------------------------------------------------

	/**
	 * 改行の削除
	 *
	 * @param  s 改行を含むテキスト
	 * @return 改行を半角スペースにより一行に編成した文字列
	 */
	public static final String textToOneLine(CharSequence s) {
		// \s+ matches runs of space, tab, newline, vertical tab, form feed and carriage return, so
		// "a", two newlines, " b " becomes "a b". UCS4_WSPACE is not matched and stays. Null input
		// throws at toString.
		return s.toString().replaceAll("\\s+", " ").trim();
	}
	/**
	 * 半角スペースの削除
	 *
	 * @param  s 半角スペースを含むテキスト
	 * @return 半角スペースを単語化した文字列
	 */
	public static final String textToOneWord(CharSequence s) {
		// The same whitespace class is removed entirely: "a b", a tab, "c" becomes "abc".
		return s.toString().replaceAll("\\s+", "");
	}

//------------------------------------------------------------------------------------

	/**
	 * 文字列に値があるか否か
	 * 
	 * @param s 文字列
	 * @return 値を有しているときtrue
	 */
	public static final boolean textIsValid(CharSequence s) {
		// Rejects only null and zero length; a string of spaces counts as valid.
		return ((s != null) && (s.length()>0));
	}

	/**
	 * 文字列が文章として値を有しているか否か
	 * 
	 * @param s 文字列
	 * @return 値を有しているときtrue
	 */
	public static final boolean textIsUsable(CharSequence s) {
		// A lone "." is also rejected; it is the same marker the static initializer turns into an
		// empty column.
		return (textIsValid(s) && !(s.length() == 1 && s.charAt(0) == '.'));
	}

	/**
	 * 文章として値を有している場合は、その文字列を取得する
	 * 
	 * @param s 文字列
	 * @return Nullや不適切文字の場合空文字列
	 */
	public static final String textGetUsable(String s) {
		if (!textIsValid(s)) {
			return "";
		}
		// Strips exactly one leading '.', from any string and not only from ".": "." gives "",
		// ".ab" gives "ab" and "..ab" gives ".ab".
		if (s.charAt(0) == '.') {
			s = s.substring(1);
		}
		return s;
	}

	/**
	 * 非nullの文字列化
	 * 
	 * @param s 文字列
	 * @return 文字列(非null)
	 */
	public static final String textToNonNullString(CharSequence s) {
		return ((s != null) ? s.toString() : "");
	}

	/**
	 * 文字列が数値を表しているか否か
	 * 
	 * @param s 文字列
	 * @return 数値を表しているときtrue
	 */
	public static final boolean textIsInteger(CharSequence s) {
		if (!textIsValid(s)) {
			return false;
		}
		try {
			// parseInt accepts an optional leading sign but no blanks. "+5" and "-5" pass; " 5"
			// and the overflowing "2147483648" fail.
			Integer.parseInt((s).toString());
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}
	/**
	 * 文字列が数値を表しているか否か
	 * 
	 * @param s 文字列
	 * @return 数値を表しているときtrue
	 */
	public static final boolean textIsLong(CharSequence s) {
		if (!textIsValid(s)) {
			return false;
		}
		try {
			// Same rules over the long range, so "2147483648" passes here.
			Long.parseLong((s).toString());
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}
	/**
	 * 文字列が数値を表しているか否か
	 * 
	 * @param s 文字列
	 * @return 数値を表しているときtrue
	 */
	public static final boolean textIsReal(CharSequence s) {
		if (!textIsValid(s)) {
			return false;
		}
		try {
			// parseDouble ignores surrounding whitespace and accepts forms such as "1e3", "NaN"
			// and "Infinity", so this check is broader than the integer ones.
			Double.parseDouble((s).toString());
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;
	}
	/**
	 * 文字から数値への解釈
	 * 
	 * @param s 文字列
	 * @return 数値(値を持たない場合は0)
	 */
	public static final int textToInteger(CharSequence s) {
		// A failed parse leaves 0, so "0" and "abc" give the same result; the dv overload or
		// textIsInteger tells them apart.
		int d = 0;
		if (textIsValid(s)) {
			try {
				d = Integer.parseInt((s).toString());
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}
	/**
	 * 文字から数値への解釈
	 * 
	 * @param s 文字列
	 * @return 数値(値を持たない場合はdvで指定)
	 */
	public static final int textToInteger(CharSequence s, int dv) {
		// dv is returned for null, empty or unparsable input; for example, textToInteger("x", -1)
		// gives -1.
		int d = dv;
		if (textIsValid(s)) {
			try {
				d = Integer.parseInt((s).toString());
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}
	/**
	 * 文字から数値への解釈
	 * 
	 * @param s 文字列
	 * @return 数値(値を持たない場合は0)
	 */
	public static final long textToLong(CharSequence s) {
		// Overflow past the long range falls back to 0 as well, as does any other parse failure.
		long d = 0;
		if (textIsValid(s)) {
			try {
				d = Long.parseLong((s).toString());
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}
	/**
	 * 文字から数値への解釈
	 * 
	 * @param s 文字列
	 * @return 数値(値を持たない場合はdvで指定)
	 */
	public static final long textToLong(CharSequence s, long dv) {
		// dv is returned for null, empty or unparsable input.
		long d = dv;
		if (textIsValid(s)) {
			try {
				d = Long.parseLong((s).toString());
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}
	/**
	 * 文字から数値への解釈
	 * 
	 * @param s 文字列
	 * @return 数値(値を持たない場合は0)
	 */
	public static final double textToReal(CharSequence s) {
		// Any input parseDouble accepts, including "NaN", is returned as parsed; only failures
		// give 0.
		double d = 0;
		if (textIsValid(s)) {
			try {
				d = Double.parseDouble((s).toString());
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}
	/**
	 * 文字から数値への解釈
	 * 
	 * @param s 文字列
	 * @return 数値(値を持たない場合はdvで指定)
	 */
	public static final double textToReal(CharSequence s, double dv) {
		// dv is returned for null, empty or unparsable input.
		double d = dv;
		if (textIsValid(s)) {
			try {
				d = Double.parseDouble((s).toString());
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}
	/**
	 * リアル値の文字列化
	 * 小数点以下桁数を指定できる
	 * 
	 * @param d 小数点以下桁数
	 * @param v リアル値
	 * @return リアル値の文字列化値
	 */
	public static final String textFromReal(int d, double v) {
		// Builds a new default-locale NumberFormat on every call, so separators follow the JVM
		// locale and no formatter is shared between calls. Minimum and maximum fraction digits are
		// both d: d=2 and v=1234.5 give "1234.50" where the locale uses a period.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(d);
		nf.setMinimumFractionDigits(d);
		nf.setGroupingUsed(false);
		return nf.format(v);
	}
	/**
	 * リアル値の文字列化
	 * 小数点以下桁数を指定できる。3桁ごとにカンマ。
	 * 
	 * @param d 小数点以下桁数
	 * @param v リアル値
	 * @return リアル値の文字列化値
	 */
	public static final String textFromReal3g(int d, double v) {
		// Same as textFromReal with grouping on: d=2 and v=1234.5 give "1,234.50" in a locale that
		// groups with commas.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(d);
		nf.setMinimumFractionDigits(d);
		nf.setGroupingUsed(true);
		return nf.format(v);
	}
	/**
	 * ロング値の文字列化
	 * 3桁ごとにカンマ。
	 * 
	 * @param v ロング値
	 * @return ロング値の文字列化値
	 */
	public static final String textFromLong3g(long v) {
		// No fraction digits, so v=1234567 gives "1,234,567" under the same locale assumption.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		nf.setMinimumFractionDigits(0);
		nf.setGroupingUsed(true);
		return nf.format(v);
	}

//------------------------------------------------------------------------------------

	/**
	 * 文字列S中のCha区切り文字の前半部分を取り出す
	 * 
	 * @param s     文字列
	 * @param cha   区切り文字
	 * @return 前半部分
	 */
	public static final String textCar(String s, char cha) {
		int i;
		// 区切り文字が最初か無い場合は元の文字列を返す
		if ((i=s.indexOf(cha)) > 0) {
			// The first delimiter splits. The i > 0 test excludes a delimiter at index 0, so "ab
			// cd" gives "ab" while " ab" and "ab" come back whole.
			return s.substring(0, i);
		}
		return s;
	}
	/**
	 * 文字列S中のCha区切り文字の後半部分を取り出す
	 * 
	 * @param s     文字列
	 * @param cha   区切り文字
	 * @return 後半部分
	 */
	public static final String textCdr(String s, char cha) {
		int i;
		// Needs a delimiter after index 0 with at least one character after it. "ab cd ef" gives
		// "cd ef", while "ab ", " ab" and "ab" all give "", so textCar and textCdr do not always
		// rejoin to s.
		if (((i=s.indexOf(cha))>0)
		 && (i+1)<s.length()) {
			return s.substring(i+1);
		}
		return "";
	}
	/**
	 * 文字列S中のスペース区切り文字の前半部分を取り出す
	 * 
	 * @param s     文字列
	 * @return 前半部分
	 */
	public static final String textCar(String s) {
		// Splits on the first space; a tab is not a delimiter here.
		return textCar(s, ' ');
	}
	/**
	 * 文字列S中のスペース区切り文字の後半部分を取り出す
	 * 
	 * @param s     文字列
	 * @return 後半部分
	 */
	public static final String textCdr(String s) {
		return textCdr(s, ' ');
	}
	/**
	 * 文字列を単語逆順にする
	 * ソースの変更はしない
	 * 
	 * @param str   対象文字列
	 * @return 単語逆順文字列
	 */
	public static final String textReverseWords(CharSequence str) {
		// Flattening first leaves exactly one space between words, so split(" ") yields no empty
		// words except for an all-blank input.
		String text = textToOneLine(str);
		String ss[] = text.split(" ");
		String s = "";
		for (int i=ss.length-1;i>=0;i--) {
			// Each word is prefixed with a space and the final textToOneLine strips the leading
			// one. "a  b", a newline, "c" becomes "a b c", then " c b a", then "c b a"; empty or
			// blank input ends as "".
			s = s + " " + ss[i];
		}
		return textToOneLine(s);
	}

//------------------------------------------------------------------------------------

	/**
	 * EMailアドレスの書式の確認
	 * 
	 * @param s 文字列
	 * @return 適合するときtrue
	 */
	public static final boolean textIsEMail(CharSequence s) {
		Matcher matcher;
		// \w is ASCII-only here, so addresses containing non-ASCII letters are rejected. s must
		// not be null.
		if (((matcher = email_pattern.matcher(s)) != null)
		 && (matcher.matches())) {
			return true;
		} else {
			return false;
		}
	}

//------------------------------------------------------------------------------------

	/**
	 * ホスト名の書式の確認
	 * 
	 * @param s 文字列(ホスト名)
	 * @return 適合するときtrue
	 */
	public static final boolean textIsInetHost(CharSequence s) {
		Matcher matcher;
		if (((matcher= inethost_pattern.matcher(s)) != null)
		 && (matcher.matches())) {
			return true;
		}
		return false;
	}

	/**
	 * URLの書式の確認
	 * 
	 * @param s 文字列(URL)
	 * @return 適合するときtrue
	 */
	public static final boolean textIsURL(CharSequence s) {
		URL url = null;
		try {
			// Malformed input, including a protocol the URL class has no handler for, returns
			// false.
			url = new URL(s.toString());
		} catch (MalformedURLException ex) {
			return false;
		}
		String p = url.getProtocol();
		// Only these four protocol names pass; others such as mailto or file are rejected even
		// when URL parses them.
		if ((!p.equals("http")) && (!p.equals("https"))
		   && (!p.equals("gopher")) && (!p.equals("ftp"))) {
			return false;
		}
		String h = url.getHost();
		// The host must also pass textIsInetHost. Single-label hosts such as localhost and
		// bracketed IPv6 literals are therefore rejected, while dotted IPv4 addresses match the
		// word-character labels.
		if ((textIsValid(h)
		  && (textIsInetHost(h)))) {
			return true;
		}
		return false;
	}

//------------------------------------------------------------------------------------

	/**
	 * PHONE番号の書式の確認
	 * 
	 * @param s 文字列
	 * @return 適合するときtrue
	 */
	public static final boolean textIsPhone(CharSequence s) {
		Matcher matcher;
		if (((matcher= phone_pattern.matcher(s)) != null)
		 && (matcher.matches())) {
			return true;
		} else {
			return false;
		}
	}

//------------------------------------------------------------------------------------

	static boolean textIsWhiteSpace(char c) {
		// Only space and tab. This package-private char overload is the one textGetPhrase reaches:
		// a char argument matches it exactly instead of widening to the int overload, which also
		// accepts UCS4_WSPACE.
		return ((c==' ')||(c=='\t'));
	}
	/**
	 * 文字列からPhraseをS-Expressionとして切り出す
	 * 
	 * @param s 文字列
	 * @return Phraseとして切り出された文字列
	 */
	static final String textGetPhrase(String s) {
		int len = s.length();
		int i;
		// Skips leading space and tab; an empty or all-blank string returns "".
		for (i=0;i<len;i++) {
			if (!textIsWhiteSpace(s.charAt(i))) {
				break;
			}
		}
		if (i>=len) {
			return "";
		}
		// The quote flags toggle on every occurrence, and braces are counted even inside quotes.
		// The phrase ends at the first space or tab seen while brace depth is zero and neither
		// flag is set.
		boolean wquote = false;	// "
		boolean quote = false;	// '
		int brace = 0;
		for (;i<len;i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				wquote = !wquote;
				break;
			case '\'':
				quote = !quote;
				break;
			case '{':
				brace++;
				break;
			case '}':
				// Depth never drops below zero, so a stray '}' is ignored.
				if (brace>0) {
					brace--;
				}
				break;
			}
			if (brace==0) {
				if ((!quote) && (!wquote)) {
					if (textIsWhiteSpace(c)) {
						break;
					}
				}
			}
		}
		// The substring starts at 0, not at the first non-blank, so leading blanks skipped above
		// stay in the result. For "a{b c} d", the space at 3 is inside braces, depth returns to 0
		// at 5 and the space at 6 ends the phrase, giving "a{b c}". Input that ends inside quotes
		// or braces is returned whole.
		return s.substring(0, i);
	}

//------------------------------------------------------------------------------------

	/**
	 * 全角文字を半角に変換
	 * 
	 * @param s 文字列
	 * @return 文字列
	 */
	private static final String zk2han(CharSequence s) {
		// Works in place on UTF-16 units, so a surrogate pair is never touched.
		StringBuilder sb = new StringBuilder(s);
		for (int i=0; i<sb.length(); i++) {
			char c = sb.charAt(i);
			if ((c >= '\uff01') && (c <= '\uff5e')) {
				sb.setCharAt(i, (char)(c-'\uff01'+'!'));
			} else if (c == '\u3000') {
				sb.setCharAt(i, ' ');
			}
		}
		return sb.toString();
	}

//------------------------------------------------------------------------------------

	/**
	 * YEAR番号の書式の確認
	 * 
	 * @param s 文字列
	 * @return 適合するときtrue
	 */
	public static final boolean textIsYear(CharSequence s) {
		// Null or empty input is rejected before matching, unlike in textIsEMail and textIsPhone.
		if (!textIsValid(s)) {
			return false;
		}
		Matcher matcher;
		if (((matcher= year_pattern.matcher(s)) != null)
		 && (matcher.matches())) {
			// The pattern guarantees four ASCII digits, so parseInt cannot fail. "2100" passes and
			// "2101" fails; there is no lower bound, so "0000" passes.
			int y = Integer.parseInt(s.toString());
			if (y > 2100) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

//------------------------------------------------------------------------------------

	/**
	 * アドレスCIDRの書式の確認
	 * 
	 * @param s 文字列(ホスト名/サブネット)
	 * @return 適合するときtrue
	 */
	public static final boolean textIsInetCIDR(CharSequence s) {
		Matcher matcher;
		if (((matcher= inetcidr_pattern.matcher(s)) != null)
		 && (matcher.matches())) {
			return true;
		}
		return false;
	}

//------------------------------------------------------------------------------------

	/*
	 * ISSNチェックデジット
	 * 7桁の数字をa,b,..gとし
	 * (8*a+7*b+6*c+5*d+4*e+3*f+2*g)%11
	 * この結果をrとする。
	 * r=0のとき c=0
	 * r>0のとき c=11-r
	 * にチェックデジットcが一致することが必要(Xは10)
	 */
	/**
	 * ISSNの書式の確認
	 * 
	 * @param s 文字列(ISSN)
	 * @return 適合するときtrue
	 */
	public static final boolean textIsISSN(String s) {
		// Null or empty input returns false.
		if (!textIsValid(s)) {
			return false;
		}
		Matcher matcher;
		if (((   (matcher=  issn_pattern1.matcher(s)) != null)
		   && (matcher.matches()))
		  || ((  (matcher=  issn_pattern2.matcher(s)) != null)
		   && (matcher.matches()))) {
			// Both accepted forms leave exactly eight characters once the hyphen is removed, the
			// first seven being digits.
			String ss=s.replaceAll("-","");
			int sum = 0;
			for (int i=0;i<7;i++) {
				// Weights run from 8 down to 2. For "1234-5679": 1*8+2*7+3*6+4*5+5*4+6*3+7*2 =
				// 112, 112 % 11 = 2 and 11-2 = 9, which equals the last digit, so the ISSN is
				// accepted.
				sum += (ss.charAt(i)-'0')*(8-i);
			}
			int check1;
			char cs=ss.charAt(7);
			if (cs=='X') { check1 = 10; } else { check1 = cs-'0'; }
			// A remainder of 0 gives 11, which the next line folds to 0. A remainder of 1 gives
			// 10, which only a trailing 'X' matches.
			int check2 = 11-(sum%11);
			if (check2 == 11) { check2 = 0; }
			return (check1 == check2);
		} else {
			return false;
		}
	}
	/**
	 * ISSNの書式整備(nnnn-nnn[nX])
	 * 
	 * @param s 文字列(ISSN)
	 * @return 整備されたISSN
	 */
	public static final String textBeISSN(String s) {
		// Only reformats and never validates: "12345679" becomes "1234-5679", while a string
		// already hyphenated at index 4, or of length 4 or less, is returned as is.
		if (s.length()>4) {
			if (s.charAt(4) != '-') {
				s = s.substring(0, 4)+"-"+s.substring(4);
			}
		}
		return s;
	}

//------------------------------------------------------------------------------------

	/**
	 * DOIの書式の確認
	 * 
	 * @param t 文字列(DOI)
	 * @return 適合するときtrue
	 */
	public static boolean textIsDOI(CharSequence t) {
		Matcher matcher;
		// Whole-string match; "10./x" also passes, because the digits after the dot may be absent.
		return ((matcher=doi_pattern.matcher(t)) != null) && matcher.matches();
	}

//------------------------------------------------------------------------------------

	/**
	 * 読み音の順序への変換
	 * 
	 * @param pr 読み音を表現する文字列
	 * @return 文字順序としての読み音を表現する文字列
	 */
	public static final String textToPronounceOrder(String pr) {
		// Builds a sort key rather than readable text: one output char per input code point,
		// except for merged pairs and dropped half-width marks.
		int a[] = pr.codePoints().toArray();
		int len = a.length;
		// wp holds the previous code point after the UCS4_WKVU substitution, not its mapped
		// output. It starts at 0, so a leading UCS4_WLONG_VOWEL goes through the ordinary table.
		int wp = 0;	// 直前の文字
		StringBuilder out = new StringBuilder();
		for (int i=0; i<len; i++) {
			int wc = a[i];
			int wn = (i+1<len) ? a[i+1]:0;
			// UCS4_WKVU followed by one of the five UCS4_WKx codes merges into the matching
			// UCS4_WKB code and consumes the next code point. Alone, or before anything else, it
			// becomes UCS4_WKBU and the next code point is processed normally.
			if (wc==UCS4_WKVU) {
				switch (wn) {
				case UCS4_WKxa: wc = UCS4_WKBA; i++; break;
				case UCS4_WKxi: wc = UCS4_WKBI; i++; break;
				case UCS4_WKxu: wc = UCS4_WKBU; i++; break;
				case UCS4_WKxe: wc = UCS4_WKBE; i++; break;
				case UCS4_WKxo: wc = UCS4_WKBO; i++; break;
				default: wc = UCS4_WKBU; break;
				}
			}
			// Each table has 192 entries and covers 0x3040..0x30ff. A UCS4_WLONG_VOWEL after a
			// code point in that range takes the long-vowel entry of that previous code point:
			// after 0x30ab the key gets pronounce_30xx[0x6b] and then
			// pronounce_30xx_long_vowel[0x6b].
			if ((wc == UCS4_WLONG_VOWEL)
					 && ((0x3040 <= wp) && (wp < (0x3040 + pronounce_30xx_long_vowel.length)))) { // 長音表記を取り出す文字の変更
				out.append(pronounce_30xx_long_vowel[wp-0x3040]);
			} else if ((0x3040 <= wc) && (wc < (0x3040 + pronounce_30xx.length))) {
				out.append(pronounce_30xx[wc-0x3040]);
			} else if ((wc==(UCS4_Kvm)) || (wc==(UCS4_Ksvm))) {
				// 半角の濁点・半濁点は読みに含めない
			} else {
				// Anything outside the table range, ASCII and other scripts included, is copied
				// unchanged and still takes part in the comparison.
				out.appendCodePoint(wc);
			}
			// Updated even for dropped half-width marks, so a UCS4_WLONG_VOWEL right after one of
			// them falls back to the ordinary table.
			wp = wc;
		}
		return out.toString();
	}
	/**
	 * 読み仮名の比較
	 * 返値：equals型
	 * 
	 * @param p1 比較する読み音を表現する文字列1
	 * @param p2 比較する読み音を表現する文字列2
	 * @return 読み音の比較
	 */
	public static final int textPronounceCompare(String p1, String p2) {
		// null sorts before any string, and two nulls compare equal.
		if ((p1 == null) && (p2 == null)) {
			return 0;
		}
		if ((p1 == null) && (p2 != null)) {
			return -1;
		}
		if ((p1 != null) && (p2 == null)) {
			return 1;
		}
		// Reading keys give the primary order. Different inputs can yield the same key, so ties
		// are broken by comparing the inputs with hiragana turned into katakana, and 0 results
		// only when those strings are equal.
		int r = textToPronounceOrder(p1).compareTo(textToPronounceOrder(p2));
		if (r != 0) {
			return r;
		}
		return textHiraganaToKatakana(p1).toString()
			   .compareTo(textHiraganaToKatakana(p2).toString());
	}

	/**
	 * Form-encodes as UTF-8 through URLEncoder, so a space becomes '+' rather than %20. On any
	 * exception, the exception is printed to System.err and the input is returned unencoded.
	 */
	public static String textURLEncode(CharSequence s) {
		try {
			return URLEncoder.encode(s.toString(), "UTF-8");
		} catch (UnsupportedEncodingException |RuntimeException ex) {
			System.err.println(ex);
			return s.toString();
		}
	}
	/**
	 * URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
	 * sequence such as "%zz". That exception is caught, printed, and the input is returned
	 * undecoded.
	 */
	public static String textURLDecode(CharSequence s) {
		try {
			return URLDecoder.decode(s.toString(), "UTF-8");
		} catch (UnsupportedEncodingException |RuntimeException ex) {
			System.err.println(ex);
			return s.toString();
		}
	}

}
