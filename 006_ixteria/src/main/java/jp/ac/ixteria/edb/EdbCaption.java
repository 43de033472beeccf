/*
 * Holds a caption in two languages: main text in English, Japanese and pronunciation, and sub text
 * in English and Japanese, plus a bitmask of CAP_ flags and a completeness flag. Captions are
 * built up by concatenate calls. These append only non-empty parts and put a delimiter only
 * between existing and new text, while the getters fall back from one language to the other.
 * complete is cleared by setComplete or by appending any incomplete caption.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.TextUtility;

public class EdbCaption {
	/**
	 * Each flag is a single bit combined with |; isCapRecurse and isCapReverse are true when the
	 * matching 'no' bit is clear.
	 */
	public static final int CAP_long = 1;
	public static final int CAP_norecurse = 2;
	public static final int CAP_nomapto = 4;
	public static final int CAP_nobracket = 8;
	public static final int CAP_noreverse = 16;
	public static final int CAP_delimiter_comma = 32;
	public static final int CAP_delimiter_newline = 64;
	public static final int CAP_lax_language = 128; // 言語違いの情報を許す
	static final int MAX_CAP_RECURSE = 10;

	public static boolean isCapLong(int mode) { return (mode & CAP_long) != 0; }
	public static boolean isCapRecurse(int mode) { return (mode & CAP_norecurse) == 0; }
	public static boolean isCapNoRecurse(int mode) { return (mode & CAP_norecurse) != 0; }
	public static boolean isCapNoMapto(int mode) { return (mode & CAP_nomapto) != 0; }
	public static boolean isCapNoBracket(int mode) { return (mode & CAP_nobracket) != 0; }
	public static boolean isCapReverse(int mode) { return (mode & CAP_noreverse) == 0; }
	public static boolean isCapNoReverse(int mode) { return (mode & CAP_noreverse) != 0; }
	public static boolean isCapDelimiterComma(int mode) { return (mode & CAP_delimiter_comma) != 0; }
	public static boolean isCapDelimiterNewline(int mode) { return (mode & CAP_delimiter_newline) != 0; }

	String main_en = "", main_ja = "", main_pr = "", sub_en = "", sub_ja = "";
	int mode;
	boolean complete = true;

	public EdbCaption() { this(0); }
	public EdbCaption(int m) { mode = m; }

	public boolean mainIsEmpty() {
		if (TextUtility.textIsValid(main_en)) { return false; }
		if (TextUtility.textIsValid(main_ja)) { return false; }
		if (TextUtility.textIsValid(main_pr)) { return false; }
		return true;
	}
	public boolean subIsEmpty() {
		if (TextUtility.textIsValid(sub_en)) { return false; }
		if (TextUtility.textIsValid(sub_ja)) { return false; }
		return true;
	}
	public boolean isEmpty() {
		if (!mainIsEmpty()) { return false; }
		if (!subIsEmpty()) { return false; }
		return true;
	}
	public String getMainEnglish() {
		// English falls back to Japanese only when CAP_lax_language is set, whereas Japanese
		// always falls back to English.
		if (!TextUtility.textIsValid(main_en) && ((mode & CAP_lax_language) != 0)) { return main_ja; }
		return main_en;
	}
	public String getMainJapanese() {
		return (TextUtility.textIsValid(main_ja) ? main_ja : main_en);
	}
	public String getMainPronounce() {
		return main_pr;
	}
	public String getMain() {
		return getMainJapanese();
	}
	public String getSubEnglish() {
		return sub_en;
	}
	public String getSubJapanese() {
		return (TextUtility.textIsValid(sub_ja) ? sub_ja : sub_en);
	}
	public String getSub() {
		return getSubJapanese();
	}

	public boolean isLoading() {
		return (!complete);
	}

	public boolean isComplete() {
		return complete;
	}
	public void setComplete(boolean c) {
		complete = c;
	}
	
	public int getMode() {
		return mode;
	}
	/**
	 * Clears the delimiter bits so nested captions join with '/'; e.g. mode 33 (long plus comma)
	 * gives 1.
	 */
	public int childMode() {
		return (mode & ~(CAP_delimiter_comma | CAP_delimiter_newline));
	}

	/**
	 * Uses the Japanese-preferring getters, giving 'Main (Sub)', or just 'Main' when there is no
	 * sub text.
	 */
	public String toString() {
		String sub = getSub();
		return getMain()+(TextUtility.textIsValid(sub) ? " ("+sub+")" : "");
	}

	/**
	 * Reads c through its getters, so their fallbacks apply: a c with only main_en 'X' adds 'X' to
	 * both main_en and main_ja. With delim ',', main_ja 'A' plus 'B' gives 'A,B', and an empty
	 * main_ja becomes just 'B'. complete stays true only if both captions were complete.
	 */
	public void concatenate(String delim, EdbCaption c) {
		String s = c.getMainEnglish();
		if (TextUtility.textIsValid(s)) { main_en += (TextUtility.textIsValid(main_en) ? delim : "") + s; }
		s = c.getMainJapanese();
		if (TextUtility.textIsValid(s)) { main_ja += (TextUtility.textIsValid(main_ja) ? delim : "") + s; }
		s = c.getMainPronounce();
		if (TextUtility.textIsValid(s)) { main_pr += (TextUtility.textIsValid(main_pr) ? delim : "") + s; }
		s = c.getSubEnglish();
		if (TextUtility.textIsValid(s)) { sub_en += (TextUtility.textIsValid(sub_en) ? delim : "") + s; }
		s = c.getSubJapanese();
		if (TextUtility.textIsValid(s)) { sub_ja += (TextUtility.textIsValid(sub_ja) ? delim : "") + s; }
		complete = complete && c.complete;
	}

	public void concatenate(EdbCaption c) {
		// Newline wins over comma when both flags are set; with neither, '/' is used.
		if (isCapDelimiterNewline(mode)) {
			concatenate("\n", c);
		} else if (isCapDelimiterComma(mode)) {
			concatenate(",", c);
		} else {
			concatenate("/", c);
		}
	}
	public void concatenate(String en, String ja) {
		if (TextUtility.textIsValid(en)) { main_en += (TextUtility.textIsValid(main_en) ? "/" : "") + en; }
		if (TextUtility.textIsValid(ja)) { main_ja += (TextUtility.textIsValid(main_ja) ? "/" : "") + ja; }
	}
	/**
	 * Pronunciation parts are joined with a space rather than '/'.
	 */
	public void concatenate(String en, String ja, String pr) {
		if (TextUtility.textIsValid(en)) { main_en += (TextUtility.textIsValid(main_en) ? "/" : "") + en; }
		if (TextUtility.textIsValid(ja)) { main_ja += (TextUtility.textIsValid(main_ja) ? "/" : "") + ja; }
		if (TextUtility.textIsValid(pr)) { main_pr += (TextUtility.textIsValid(main_pr) ? " " : "") + pr; }
	}
	public void concatenate(String s) {
		concatenate(s, s);
	}
	/**
	 * Appends c's main text, not its sub text, to this caption's sub fields; c's pronunciation is
	 * dropped.
	 */
	public void concatenateSub(String delim, EdbCaption c) {
		String s = c.getMainEnglish();
		if (TextUtility.textIsValid(s)) { sub_en += (TextUtility.textIsValid(sub_en) ? delim : "") + s; }
		s = c.getMainJapanese();
		if (TextUtility.textIsValid(s)) { sub_ja += (TextUtility.textIsValid(sub_ja) ? delim : "") + s; }
		complete = complete && c.complete;
	}
	/**
	 * This calls concatenateSub with "/", so c is appended to the sub fields.
	 */
	public void concatenateSub(EdbCaption c) {
		concatenateSub("/", c);
	}
	/**
	 * main_pr is left unchanged.
	 */
	public void mainToLowerCase() {
		main_en = main_en.toLowerCase();
		main_ja = main_ja.toLowerCase();
	}
	public void subToLowerCase() {
		sub_en = sub_en.toLowerCase();
		sub_ja = sub_ja.toLowerCase();
	}
	/**
	 * The new caption swaps English and Japanese but starts with mode 0 and complete true, so this
	 * caption's flags are not carried over.
	 */
	public EdbCaption exchangeLanguage(){
		EdbCaption cap = new EdbCaption();
		cap.main_en = main_ja;
		cap.main_ja = main_en;
		cap.main_pr = main_pr;
		cap.sub_en = sub_ja;
		cap.sub_ja = sub_en;
		return cap;
	}
}
