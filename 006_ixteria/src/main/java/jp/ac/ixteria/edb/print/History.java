package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * history.* - 研究活動歴に関する編修スタイルクラスを束ねるプライベートクラス<br>
 * @see EdbPrint
 * @see EdbPrintXNSpi
 */
public class History {

	//編修対象のXN
	static final String XN = "history";

	static {
		// Registers both styles for the XN "history"; both share the createHistory layout.
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}

	/**
	 * history.caption - 研究活動歴に関する編修スタイルクラス<br>
	 * <br>
	 * subject : attribute : date, event.<br>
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
			return History.createHistory(ep,tuple);
		}
		@Override protected int epDecideLanguage(EdbTuple tuple){
			return 2;
		}
	}

	/**
	 * history.standard - 研究活動歴に関する編修スタイルクラス<br>
	 * <br>
	 * subject : attribute : date, event.<br>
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
			return History.createHistory(ep,tuple);
		}
		@Override protected int epDecideLanguage(EdbTuple tuple){
			return 2;
		}
	}

	//history.* - 研究活動歴に関する編修スタイルクラス
	private static EdbDoc.Content createHistory(EdbPrint ep,EdbTuple tuple){
		// Subject and attribute end with " : ", date with ", " and event with ".", giving "subject
		// : attribute : date, event.".
		return new EdbDoc.Container(ep.createContent(tuple,null,null,"@.subject",", "," : ",2),
							 ep.createContent(tuple,null,null,"@.attribute",", "," : ",2),
							 ep.createContent(tuple,null,null,"@.date",", ",", ",2),
							 ep.createContent(tuple,null,null,"@.event",", ",".",2)
							 );
	}

}
