/*
 * Registers printers for the academicsocietyactivity table in the CAPTION and STANDARD styles when
 * the class is loaded. Both fix the language to code 2 and delegate to one shared builder. The
 * builder lines up the person, academic society and post columns in a container, with the period
 * nested inside the post part.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/** 
 * AcademicSocietyActivity タプルにおける文字列表現。
 * 
 */
public class AcademicSocietyActivity {
	final static String XN = "academicsocietyactivity";

	static {
		EdbPrint.registerXNSpi("CAPTION", XN, caption.class);
		EdbPrint.registerXNSpi("STANDARD", XN, standard.class);
	}

	/**
	 * CAPTION モードの EdbPrintSpi.
	 */
	public static class caption extends CAPTION {
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			return 2;
		}

		@Override
		protected EdbDoc.Content epCreate(EdbTuple tuple) {
			return createAcademicSocietyActivity(ep, tuple);
		}
	}

	/**
	 * STANDARD モードの EdbPrintSpi.
	 */
	public static class standard extends STANDARD {
		@Override
		protected int epDecideLanguage(EdbTuple tuple) {
			return 2;
		}

		@Override
		protected EdbDoc.Content epCreate(EdbTuple tuple) {
			return createAcademicSocietyActivity(ep, tuple);
		}
	}

	/**
	 * タプルの文字列表現を作る(内部処理)。
	 * 
	 * @param ep 文字列表現担当。
	 * @param tuple タプル。
	 * @return 文字表現。
	 */
	private static EdbDoc.Content createAcademicSocietyActivity(EdbPrint ep, EdbTuple tuple) {
		EdbDoc.Container container = new EdbDoc.Container();
		container.add(ep.createContent(tuple, null, null, "@.person", ", ", " : ", 2));
		container.add(ep.createContent(tuple, null, null, "@.academicsociety", ", ", ", ", 2));
		// The period column is passed as a nested TCPrint, so its bracketed text is produced
		// inside the post entry. The post part as a whole is framed by " (" and ").".
		container.add(ep.createContent(tuple, new EdbDoc.RawText(" ("), null, "@.post", 
			new EdbPrint.TCPrint(tuple, new EdbDoc.Text(" ["), null, "@.period", new EdbDoc.Text(", "), new EdbDoc.Text("]"),null,2),
			new EdbDoc.RawText(", "), new EdbDoc.RawText(")."), 0));
		return container;
	}
}
