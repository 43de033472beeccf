package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * collaboration.* - 地域連携プロジェクトに関する編修スタイルクラスを束ねるプライベートクラス
 * @see EdbPrint
 * @see EdbPrintXNSpi
 */
public class Collaboration {

	//編修対象のXN
	static final String XN = "collaboration";

	static {
		// Registers both styles for the XN "collaboration"; both delegate to createCollaboration
		// for the tuple layout.
		EdbPrint.registerXNSpi("CAPTION",XN,caption.class);
		EdbPrint.registerXNSpi("STANDARD",XN,standard.class);
	}

	/**
	 * collaboration.caption - 地域連携プロジェクトに関する編修スタイルクラス<br>
	 * <br>
	 * <big>organization (担当者), テーマ, (時期).</big><br>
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
			return Collaboration.createCollaboration(ep,tuple);
		}
		@Override protected EdbDoc.Content epCreate(EdbDatum datum){
			// A datum that refers to another record is printed as that record's caption; pop runs
			// in finally so the style stack stays balanced even if createContent throws.
			if( datum.eidIsValid() ){//EIDが有効ならCAPTIONで編修
				ep.push("CAPTION");
				try{
					return ep.createContent(datum.eid());
				}finally{
					ep.pop();
				}
			}
			// Without a valid EID the datum's own value is printed.
			return ep.createValue(datum);
		}
		@Override protected int epDecideLanguage(EdbTuple tuple){
			return 2;
		}
	}

	/**
	 * collaboration.standard - 地域連携プロジェクトに関する編修スタイルクラス<br>
	 * <br>
	 * <big>organization (担当者), テーマ, (時期).</big><br>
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
			return Collaboration.createCollaboration(ep,tuple);
		}
		@Override protected int epDecideLanguage(EdbTuple tuple){
			return 2;
		}
	}

	//collaboration.* - 地域連携プロジェクトに関する編修スタイルクラスを束ねるプライベートクラス：本体
	private static EdbDoc.Content createCollaboration(EdbPrint ep,EdbTuple tuple){
		// The researcher list is wrapped in " (" and ")" and joined by ", ", so the organization
		// prints as "organization (r1, r2)", followed by theme and period, ending with ".".
		return new EdbDoc.Container(ep.createContent(tuple,null,null,"@.organization",
											  new EdbPrint.TCPrint(tuple,new EdbDoc.Text(" ("),null,"@.researcher",new EdbDoc.Text(", "),new EdbDoc.Text(")"),null,2),
											  new EdbDoc.RawText(", "),new EdbDoc.RawText(", "),2),
							 ep.createContent(tuple,null,null,"@.theme",", ",", ",2),
							 ep.createContent(tuple,null,null,"@.period",", ",".",2));
	}

}
