package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * circleassist.* - 地域連携支援に関する編修スタイルクラスを束ねるプライベートクラス
 * @see EdbPrint
 * @see EdbPrintXNSpi
 */
public class CircleAssist {

	//編修対象のXN
	static final String XN = "circleassist";

	static {
		// Registers both styles for the XN "circleassist"; the caption and standard variants share
		// one body, so changes to the layout go in createCircleAssist.
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}

	/**
	 * circleassist.caption - 地域連携支援に関する編修スタイルクラス<br>
	 * <br>
	 * <big>担当教員名, プロジェクト名, (時期).</big><br>
	 * <br>
	 * @see	EdbPrint
	 * @see	EdbPrintXNSpi
	 */
	public static class caption extends CAPTION {
		/**
		 * タプルから編修された書誌項目文章を作成します(依存)
		 * @param tuple	編修対象のレコード
		 * @return 編修された断片文章
		 */
		@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
			return CircleAssist.createCircleAssist(ep,tuple);
		}
		@Override protected int epDecideLanguage(EdbTuple tuple){
			// Language is fixed at 2 instead of being decided from the tuple, so every record uses
			// the same language setting.
			return 2;
		}
	}

	/**
	 * circleassist.standard - 地域連携支援に関する編修スタイルクラス<br>
	 * <br>
	 * <big>担当教員名, プロジェクト名, (時期).</big><br>
	 * <br>
	 * @see	EdbPrint
	 * @see	EdbPrintXNSpi
	 */
	public static class standard extends STANDARD {
		/**
		 * タプルから編修された文章を作成します(依存)
		 * @param tuple	編修対象のレコード
		 * @return 編修された断片文章
		 */
		@Override protected EdbDoc.Content epCreate(EdbTuple tuple){
			return CircleAssist.createCircleAssist(ep,tuple);
		}
		@Override protected int epDecideLanguage(EdbTuple tuple){
			return 2;
		}
	}

	//circleassist.* - 地域連携支援に関する編修スタイルクラスを束ねるプライベートクラス：本体
	private static EdbDoc.Content createCircleAssist(EdbPrint ep,EdbTuple tuple){
		// Teacher and name end with ", " and period ends with "."; each field is separated from
		// the previous one by ", ", giving "teacher, name, period.".
		return new EdbDoc.Container(ep.createContent(tuple,null,null,"@.teacher",", ",", ",2),
							 ep.createContent(tuple,null,null,"@.name",", ",", ",2),
							 ep.createContent(tuple,null,null,"@.period",", ",".",2));
	}

}
