/*
 * Prints article tuples in five styles, registered when the class loads. Every style picks the
 * language from the language column's EID, then from the title text, and otherwise uses code 2.
 * CAPTION and STANDARD also build the text through createArticle. It looks up the article's kind
 * in a table of bit masks that says which columns to print and which of two DATE printers to use.
 * Those two styles also color student authors.
 */
package jp.ac.ixteria.edb.print;

import java.util.HashMap;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;

/** 
 * Article タプルにおける文字列表現。
 * 
 * <p>
 * 種別(kind)の EID ごとに、表示する項目と日付の表現を切り替えます。
 */
public class Article {
	final static String XN = "article";

	// Kind ごとの編集モードです。
	private static final int ARTICLE_KIND = 1;
	/**
	 * Each flag is a distinct power of two, so a kind's mode is the OR of its flags and isMode
	 * tests one bit.
	 */
	private static final int ARTICLE_AUTHOR = 2;
	private static final int ARTICLE_TITLE = 4;
	private static final int ARTICLE_SUBTITLE = 8;
	private static final int ARTICLE_MAGAZINE = 16;
	private static final int ARTICLE_VOLUME = 32;
	private static final int ARTICLE_NUMBER = 64;
	private static final int ARTICLE_PAGE = 128;
	private static final int ARTICLE_PUBLISHER = 256;
	private static final int ARTICLE_PLACE = 512;
	private static final int ARTICLE_DATE = 1024;

	static HashMap<EdbEID, KindMode> m_kind2mode;

	static {
		EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
		EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
		EdbPrint.registerXNSpi("SPREADSHEET", XN, spreadsheet.class);
		EdbPrint.registerXNSpi("CSV", XN, csv.class);
		EdbPrint.registerXNSpi("LaTeX", XN, latex.class);

		// EIDによるkindごとの編集モード -------.
		m_kind2mode = new HashMap<EdbEID, KindMode>();
		// Kind 10442 has author, title, subtitle, publisher, place and date, giving mode
		// 2+4+8+256+512+1024 = 1806. Since 1806 & 16 is 0, no magazine is printed for it. No entry
		// in this table sets ARTICLE_KIND.
		m_kind2mode.put(new EdbEID(10442), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_PUBLISHER | ARTICLE_PLACE | ARTICLE_DATE, true));
		m_kind2mode.put(new EdbEID(10443), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, false));
		m_kind2mode.put(new EdbEID(60752), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, false));
		m_kind2mode.put(new EdbEID(10444), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, false));
		m_kind2mode.put(new EdbEID(10445), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
		m_kind2mode.put(new EdbEID(10446), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_PLACE
				| ARTICLE_DATE, true));
		m_kind2mode.put(new EdbEID(20015), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
		m_kind2mode.put(new EdbEID(60753), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_PLACE
				| ARTICLE_DATE, true));
		m_kind2mode.put(new EdbEID(60746), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
		m_kind2mode.put(new EdbEID(10447), new KindMode(ARTICLE_AUTHOR | ARTICLE_TITLE | ARTICLE_SUBTITLE
				| ARTICLE_MAGAZINE | ARTICLE_VOLUME | ARTICLE_NUMBER | ARTICLE_PAGE | ARTICLE_DATE, true));
	}

	/**
	 * Pairs a column bit mask with the flag that chooses the DATE printer.
	 */
	static class KindMode {
		int mode;
		boolean ym;

		KindMode(int mode, boolean ym) {
			this.mode = mode;
			this.ym = ym;
		}

		boolean isMode(int m) {
			return ((mode & m) != 0);
		}

		boolean isYM() {
			return ym;
		}
	}

	/**
	 * CAPTION モードの EdbPrintSpi.
	 */
	public static class caption extends CAPTION {
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			// A return of 0 means undecided, so the next source is tried, and language code 2 is
			// the final fallback.
			int lang;
			lang = decideLanguageByDatumEID(tuple, "@.language");
			if (lang != 0)
				return lang;
			lang = decideLanguageByDatumText(tuple, "@.title");
			if (lang != 0)
				return lang;
			return 2;
		}

		@Override
		protected EdbDoc.Content epCreate(EdbTuple tuple) {
			return createArticle(ep, tuple);
		}

		@Override
		protected EdbDoc.Content epCreate(EdbDatum datum) {
			// Author data that EdbArticle flags as a student get foreground color 0x8000; all
			// other data print as in the base style.
			if (datum.equalsXN("@.author") && EdbArticle.authorIsStudent(datum))
				return super.epCreate(datum).fgc(0x8000);
			return super.epCreate(datum);
		}
	}

	/**
	 * STANDARD モードの EdbPrintSpi.
	 */
	public static class standard extends STANDARD {
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			int lang;
			lang = decideLanguageByDatumEID(tuple, "@.language");
			if (lang != 0)
				return lang;
			lang = decideLanguageByDatumText(tuple, "@.title");
			if (lang != 0)
				return lang;
			return 2;
		}

		@Override
		protected EdbDoc.Content epCreate(EdbTuple tuple) {
			return createArticle(ep, tuple);
		}

		@Override
		protected EdbDoc.Content epCreate(EdbDatum datum) {
			if (datum.equalsXN("@.author") && EdbArticle.authorIsStudent(datum))
				return super.epCreate(datum).fgc(0x8000);
			return super.epCreate(datum);
		}
	}

	/**
	 * タプルの文字列表現を作る(内部処理)。
	 * 
	 * @param ep 文字列表現担当。
	 * @param tuple タプル。
	 * @return 文字表現。
	 */
	private static EdbDoc.Content createArticle(EdbPrint ep, EdbTuple tuple) {
		// Only EdbArticle tuples are handled; any other tuple returns blank before the first push,
		// so no pop is owed.
		if (!(tuple instanceof EdbArticle))
			return EdbDoc.Text.Blank;
		EdbArticle article = (EdbArticle) tuple;
		EdbEID kind = article.getKind();
		KindMode km = null;
		ep.push();
		EdbDoc.Container container = new EdbDoc.Container();
		// An invalid kind, or one absent from the table, falls back to mode -1, which has every
		// bit set. Every column is then printed, the kind line included, and the year-month DATE
		// printer is used.
		if (kind.isValid())
			km = m_kind2mode.get(kind);
		if (km == null)
			km = new KindMode(-1, true);
		// ymの有無でDATEのTypeSpiを切り替える
		ep.addTypeSpi(ep.getStyle(), "DATE", km.isYM() ? DATE.captionYM.class : DATE.captionY.class);
		// The inner push and pop confine language code 2 to the kind line.
		ep.push();
		ep.setLanguage(2);
		if (km.isMode(ARTICLE_KIND))
			container.add(ep.createContent(tuple, null, null, "@.kind", ", ", " : ", 2));
		ep.pop();
		// The author block is printed for every kind without a mode check, in bold, and setAND is
		// enabled only for English output.
		EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(tuple, null, null, "@.author", new EdbDoc.Text(", "), new EdbDoc.Text(" : "), null,
				2);
		tcp.setAND(ep.languageIsEnglish());
		container.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
		// With luxury spacing on, a line break follows the author block, and another follows the
		// title block.
		if (ep.getUseLuxurySpace())
			container.add(EdbDoc.Text.NewLine);
		if (km.isMode(ARTICLE_TITLE))
			container.add(ep.createContent(tuple, null, null, "@.title", ", ", ", ", 2));
		if (km.isMode(ARTICLE_SUBTITLE)) {
			EdbTC tc = tuple.seek("@.subtitle");
			if (tc != null) {
				EdbDatum datum = tc.getFirstDatum();
				// The subtitle is printed only if its first datum is usable in the current output
				// language, English or Japanese, and it is framed by dashes.
				if (datum != null && ((ep.languageIsEnglish() && datum.EnglishIsUsable()) || (ep.languageIsJapanese() && datum.JapaneseIsUsable()))) {
					container.add(ep.createContent(tuple, new EdbDoc.RawText("--- "), new EdbDoc.RawText(" --- "), "@.subtitle",
							new EdbDoc.RawText(" ---, "), new EdbDoc.RawText(" ---, "), null, 1));
				}
			}
		}
		if (ep.getUseLuxurySpace())
			container.add(EdbDoc.Text.NewLine);
		if (km.isMode(ARTICLE_MAGAZINE)) {
			tcp = new EdbPrint.TCPrint(tuple, null, null, "@.magazine", new EdbDoc.Text(", "), new EdbDoc.Text(", "), null, 2);
			// The magazine name is set oblique, while volume is bold and number italic below.
			container.add(ep.createContent(tcp).add(EdbDoc.TextShape.Oblique));
		}
		if (km.isMode(ARTICLE_VOLUME))
			container.add(ep.createContent(tuple, null, null, "@.volume", new EdbDoc.Text(", "), new EdbDoc.Text(", "), null, 1).add(EdbDoc.TextWeight.Bold));
		if (km.isMode(ARTICLE_NUMBER))
			container.add(ep.createContent(tuple, null, null, "@.number", new EdbDoc.Text(", "), new EdbDoc.Text(", "), null, 1).add(EdbDoc.TextShape.Italic));
		if (km.isMode(ARTICLE_PAGE))
			container.add(ep.createContent(tuple, null, null, "@.page", ", ", ", ", 1));
		if (km.isMode(ARTICLE_PUBLISHER))
			container.add(ep.createContent(tuple, null, null, "@.publisher", ", ", ", ", 2));
		if (km.isMode(ARTICLE_PLACE))
			container.add(ep.createContent(tuple, null, null, "@.city", ", ", ", ", 2));
		// The date comes last and closes the entry with a period.
		if (km.isMode(ARTICLE_DATE))
			container.add(ep.createContent(tuple, null, null, "@.date", ", ", ".", 2));
		ep.pop();
		return container;
	}

	/**
	 * SPREADSHEET モードの EdbPrintSpi.
	 */
	public static class spreadsheet extends SPREADSHEET {
		/**
		 * SPREADSHEET, CSV and LaTeX override only the language choice and leave the content to
		 * their base styles.
		 */
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			int lang;
			lang = decideLanguageByDatumEID(tuple, "@.language");
			if (lang != 0)
				return lang;
			lang = decideLanguageByDatumText(tuple, "@.title");
			if (lang != 0)
				return lang;
			return 2;
		}
	}

	/**
	 * CSV モードの EdbPrintSpi.
	 */
	public static class csv extends CSV {
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			int lang;
			lang = decideLanguageByDatumEID(tuple, "@.language");
			if (lang != 0)
				return lang;
			lang = decideLanguageByDatumText(tuple, "@.title");
			if (lang != 0)
				return lang;
			return 2;
		}
	}

	/**
	 * LaTeX モードの EdbPrintSpi.
	 */
	public static class latex extends LaTeX {
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			int lang;
			lang = decideLanguageByDatumEID(tuple, "@.language");
			if (lang != 0)
				return lang;
			lang = decideLanguageByDatumText(tuple, "@.title");
			if (lang != 0)
				return lang;
			return 2;
		}
	}
}
