package jp.ac.ixteria.db.common;

import java.io.Serializable;

/**
 * 多言語テキスト（日本語・英語）
 */
public
class MLText implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 言語．Primary と Secondary はその時の主言語とそれ以外の言語を指す．
	 */
	public enum ML { JA, EN, Primary, Secondary }

	public static final ML JA = ML.JA;
	public static final ML EN = ML.EN;
	public static final ML Primary = ML.Primary;
	public static final ML Secondary = ML.Secondary;

	/**
	 * Only JA or EN is kept here, because setPrimaryLanguage resolves Primary and Secondary first.
	 */
	private static ML primaryLanguage = ML.JA;

	/**
	 * 主言語を得る
	 * @return JA または EN
	 */
	public static ML getPrimaryLanguage() {
		return primaryLanguage;
	}

	/**
	 * 主言語を設定する
	 * @param ml 言語
	 */
	public static void setPrimaryLanguage(ML ml) {
		primaryLanguage = resolve(ml);
	}

	/**
	 * 言語の名前
	 * @param ml 言語
	 * @return 言語の名前
	 */
	public static MLText getHumanReadableName(ML ml) {
		return resolve(ml) == ML.EN ? new MLText("英語", "English") : new MLText("日本語", "Japanese");
	}

	/**
	 * Primary, Secondary を JA, EN に解決する
	 */
	private static ML resolve(ML ml) {
		if( ml == ML.Primary ) return primaryLanguage;
		// Secondary is always the other of the two, so it is EN whenever the primary is JA.
		if( ml == ML.Secondary ) return primaryLanguage == ML.EN ? ML.JA : ML.EN;
		return ml;
	}

	protected String ja;
	protected String en;

	public MLText() {
		this.ja = "";
		this.en = "";
	}

	/**
	 * 両言語で同じテキスト
	 */
	public MLText(String text) {
		// Null becomes an empty string, so get, equals and hashCode never meet a null field.
		this.ja = text == null ? "" : text;
		this.en = this.ja;
	}

	public MLText(CharSequence ja, CharSequence en) {
		this.ja = ja == null ? "" : ja.toString();
		this.en = en == null ? "" : en.toString();
	}

	/**
	 * 連結
	 */
	public MLText(MLText... texts) {
		// Null parts are skipped, and no arguments give empty text in both languages.
		StringBuilder j = new StringBuilder(), e = new StringBuilder();
		for( MLText t : texts ) {
			if( t == null ) continue;
			j.append(t.ja);
			e.append(t.en);
		}
		this.ja = j.toString();
		this.en = e.toString();
	}

	/**
	 * 主言語のテキスト．主言語のテキストが空であれば他の言語のもの．
	 */
	public String get() {
		return get(ML.Primary);
	}

	/**
	 * 指定言語のテキスト．空であれば他の言語のもの．
	 */
	public String get(ML ml) {
		ML l = resolve(ml);
		String s = l == ML.EN ? en : ja;
		// Falls back to the other language, so an empty string comes back only when both texts are
		// empty.
		if( s.isEmpty() ) s = l == ML.EN ? ja : en;
		return s;
	}

	/**
	 * 両言語のテキストが同じか，一方が空であるか
	 */
	public boolean isMonolingual() {
		return ja.isEmpty() || en.isEmpty() || ja.equals(en);
	}

	/**
	 * テキストを持つか
	 */
	public boolean isValid() {
		return !ja.isEmpty() || !en.isEmpty();
	}

	@Override
	public String toString() {
		return get();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MLText && ja.equals(((MLText)o).ja) && en.equals(((MLText)o).en);
	}

	@Override
	public int hashCode() {
		// Uses both fields, matching equals, which compares both.
		return ja.hashCode() * 31 + en.hashCode();
	}
}
