/*
 * Builds the printed citation of a patent record for the caption, standard and LaTeX print styles,
 * which are registered under the "patent" namespace when the class loads. The caption and standard
 * printers share createPatent, which lays out inventors, title, application, disclosure and
 * registration parts and then a closing period. isPatent reads the kind column to decide how the
 * application part is printed. All three printers take the language from the name datum and fall
 * back to 2, and the caption and standard printers pass inventor data flagged as students through
 * fgc(32768).
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbUsage;
import jp.ac.ixteria.edb.tuple.EdbPatent;

/**
 * 特許の出版形態
 *
 */
public class Patent {

	// XML名前空間
	static final String XN = "patent";

	// 種別(特許/実案)の判断用ID
	static final int PATENT_KIND_EID = 10463;
	static final int PRACTICALMODEL_KIND_EID = 10464;
	static final int DESIGN_KIND_EID = 373934;
	static {
		// Each print style finds these printers through the "patent" namespace; the registration
		// runs once, when the class is first loaded.
		EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
		EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
		EdbPrint.registerXNSpi("LaTeX", XN, latex.class);
	}

	// 発明者を非表示とする
	private static boolean noauthor = false;

	/**
	 * 指定のレコードが特許か否かの判断
	 * @param tuple
	 * @return trueのとき特許
	 */
	private static boolean isPatent(EdbTuple tuple) {
		// A record counts as a patent when it has no kind column or no kind datum with a valid
		// EID; otherwise the first datum with a valid EID alone decides.
		EdbTC tc = tuple.seek("@.kind");
		if (tc == null)
			return true;
		for (EdbDatum d : tc) {
			if (!d.eidIsValid())
				continue;
			return d.eid().equals(PATENT_KIND_EID);
		}
		return true;
	}

	/**
	 * キャプション印字クラス
	 *
	 */
	public static class caption extends CAPTION {

		/**
		 * A nonzero language found from the name datum is used; 0 means the text left the language
		 * open, and 2 is returned in that case.
		 */
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			// 名前で判断
			int lang = decideLanguageByDatumText(tuple, "@.name");
			if (lang != 0)
				return lang;
			// その他、言語確定なし
			return 2;
		}

		@Override
		protected EdbDoc.Content epCreate(EdbTuple tuple) {
			return createPatent(ep, tuple);
		}

		// 学生の発明
		@Override
		protected EdbDoc.Content epCreate(EdbDatum datum) {
			// Inventor data that EdbPatent flags as a student get the inherited printer's output
			// passed through fgc(32768); all other data print unchanged.
			if (datum.equalsXN("@.inventor")) {
				if (EdbPatent.inventorIsStudent(datum)) {
					return super.epCreate(datum).fgc(32768);
				}
			}
			return super.epCreate(datum);
		}

	}

	/**
	 * 標準の印字クラス
	 */
	public static class standard extends STANDARD {

		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			// 名前で判断
			int lang = decideLanguageByDatumText(tuple, "@.name");
			if (lang != 0)
				return lang;
			// その他、言語確定なし
			return 2;
		}

		@Override
		protected EdbDoc.Content epCreate(EdbTuple tuple) {
			return createPatent(ep, tuple);
		}

		// 学生の発明
		@Override
		protected EdbDoc.Content epCreate(EdbDatum datum) {
			if (datum.equalsXN("@.inventor")) {
				if (EdbPatent.inventorIsStudent(datum)) {
					return super.epCreate(datum).fgc(32768);
				}
			}
			return super.epCreate(datum);
		}

	}

	/**
	 * 特許・標準書式
	 * @param ep
	 * @param tuple
	 * @return コンテンツ
	 */
	private static EdbDoc.Content createPatent(EdbPrint ep, EdbTuple tuple) {
		EdbDoc.Container container = new EdbDoc.Container();
		// 分類の判断
		boolean patent = isPatent(tuple);
		// 発明者
		if (!noauthor) {
			// Inventors are joined with ", " and followed by " : ", printed in bold, and setAND is
			// turned on only when the language is English.
			EdbPrint.TCPrint tcp = new EdbPrint.TCPrint(tuple, null, null, "@.inventor", new EdbDoc.Text(", "), new EdbDoc.Text(" : "), null, 2);
			tcp.setAND(ep.languageIsEnglish());
			container.add(ep.createContent(tcp).add(EdbDoc.TextWeight.Bold));
		}
		// タイトル
		container.add(ep.createContent(tuple, null, null, "@.name", ", ", ", ", 2));
		// 申請
		EdbColumn ci = tuple.getTable().seek("@.apply");
		// A part prints only if the table has the column and the record's usage of it ranks above
		// UNUSED; the application number carries its date in parentheses, and its last argument is
		// 2 for patents and 1 for other kinds.
		if (ci != null && tuple.getUsage(ci).compareTo(EdbUsage.UNUSED) > 0)
			container.add(
					ep.createContent(tuple, null, null, ci.getXN(),
							new EdbPrint.TCPrint(tuple, new EdbDoc.Text(" ("), null, "@.date", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 2),
							new EdbDoc.RawText(", "), new EdbDoc.RawText(", "), patent ? 2 : 1)
			);
		// 公開
		ci = tuple.getTable().seek("@.disclosure");
		if (ci != null && tuple.getUsage(ci).compareTo(EdbUsage.UNUSED) > 0)
			container.add(
					ep.createContent(tuple, null, null, ci.getXN(),
							new EdbPrint.TCPrint(tuple, new EdbDoc.Text(" ("), null, "@.date", new EdbDoc.Text(", "), new EdbDoc.Text(")"), null, 2),
							new EdbDoc.RawText(", "), new EdbDoc.RawText(", "), 1)
			);
		// 登録
		ci = tuple.getTable().seek("@.number");
		if (ci != null && tuple.getUsage(ci).compareTo(EdbUsage.UNUSED) > 0) {
			EdbDoc.Content con;
			container.add((con = ep.createContent(tuple, null, null, ci.getXN(), ", ", null, 1)));
			// The registration date is added only when the number produced content, so a record
			// without a number prints no stray date.
			if (con.hasContent())
				container.add(ep.createContent(tuple, " (", null, "@.date", ", ", ")", 2));
		}
		// 終端コード
		container.add(new EdbDoc.Text("."));
		// 出力
		return container;
	}

	/**
	 * LaTeX用の印字クラス
	 *
	 */
	public static class latex extends LaTeX {

		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			// 名前で判断
			int lang = decideLanguageByDatumText(tuple, "@.name");
			if (lang != 0)
				return lang;
			// その他、言語確定なし
			return 2;
		}

	}

}
