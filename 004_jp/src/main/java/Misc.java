/*
 * Static helpers for the report generators. They parse numbers while ignoring commas and percent
 * signs, build EDB links and show/hide buttons for the generated HTML, and do small formatting and
 * filtering checks.
 */
import java.io.PrintStream;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;

/**
 * 雑多な共通関数だよ
 */
public class Misc {
	/**文字列の double 値への変換 (カンマと%記号は取り除く)
	   @param s 数値を表す文字列
	   @return s で表される値*/
	static double atof(String s) {
		// Commas and percent signs are dropped first, so "1,234.5%" parses as 1234.5. The percent
		// sign does not scale the value.
		s = s.replaceAll(",", "").replaceAll("%", "");
		return TextUtility.textToReal(s);
	}
	/**カンマや%記号が付いていても実数として解析可能なら true
	   @param s 実数にしたい文字列
	   @return s が実数だったら真*/
	static boolean isReal(String s) {
		s = s.replaceAll(",", "").replaceAll("%", "");
		return TextUtility.textIsReal(s);
	}
	/**文字列の int 値への変換
	   @param s 符号の付いた10進数表現の文字列
	   @return int 値*/
	static int atoi(String s) {
		// Only commas are removed here. Percent signs reach textToInteger unchanged.
		s = s.replaceAll(",", "");
		return TextUtility.textToInteger(s);
	}
	/**カンマや%記号が付いていても整数として解析可能なら true
	   @param s 整数にしたい文字列
	   @return s が整数だったら真*/
	static boolean isInteger(String s) {
		s = s.replaceAll(",", "");
		s = s.replaceAll("%", "");
		return TextUtility.textIsInteger(s);
	}

	/**EDB EID へのリンクアンカーの内容を返す*/
	static EdbDoc.Content createLinkToEDB(EdbEID eid, String s) {
		// A missing or invalid label falls back to the EID's text. An invalid EID gives plain text
		// with no link.
		if(!TextUtility.textIsValid(s)) s = ""+eid;
		if(eid.isValid())
			return new EdbDoc.Text(s).linkTo(EDB.createWebBrowserURL(eid), HTML.Attr.Target_blank);
		else
			return new EdbDoc.Text(s);
	}
	/**EDB EID へのリンクアンカーの内容を返す (aタグの両隣にそのまま paste するテキスト付き)*/
	static EdbDoc.Content createLinkToEDB3(String pre, EdbEID eid, String s, String post) {
		return new EdbDoc.Container(new EdbDoc.RawText(pre), Misc.createLinkToEDB(eid, s), new EdbDoc.RawText(post));
	}

	/**業績の帰属が無効かどうか
	   @param niad 業績の帰属
	   @return 無効なら真*/
	static boolean tobeIgnoreNIAD(String niad) {
		// Null, empty and one fixed attribution value are all treated as having no usable
		// attribution.
		if(niad == null) return true;
		if("".equals(niad)) return true;
		if("0344250000000000".equals(niad)) return true;
		return false;
	}

	/**期間を出力する*/
	static void printPeriod(PrintStream ps, EdbDate2 p) {
		if(p == null) return;
		// Bounds at or below 0 and at or above 99999999 are left out of the output. When both
		// bounds are left out, nothing is printed.
		if(p.getDateFrom().compareTo(0) <= 0 && p.getDateTo().compareTo(99999999) >= 0) return;
		String s = "〜";
		// Each bound appears only when it lies inside those limits, giving "(from〜to)", "(from〜)"
		// or "(〜to)".
		if(p.getDateFrom().compareTo(0) > 0)
			s = p.getDateFrom() + s;
		if(p.getDateTo().compareTo(99999999) < 0)
			s = s + p.getDateTo();
		ps.print("("+s+")");
	}
	/**表示・非表示切替用のスクリプトを出力する*/
	static void putExpanderScript(WorksPage page) {
		// The blockonoff function switches the element between display none and dp, and flips the
		// button label between ▶ and ▼. It must be on the page before any button from makeExpander
		// is clicked.
		page.print(WorksPage.F_HTML, HTML.createJavaScript(
			"function blockonoff(b, id, dp) {",
			"\tid = document.getElementById(id);",
			"\tif(id.style.display != 'none'){",
			"\t\tid.style.display = 'none';",
			"\t\tb.value = '▶';",
			"\t} else {",
			"\t\tid.style.display = dp;",
			"\t\tb.value = '▼';",
			"\t}",
			"}"
		));
	}
	/**表示・非表示切替ボタンを出力する*/
	static void putExpander(WorksPage page, String id, String dp) {
		page.getHTML().print(makeExpander(id, dp, false));
	}
	/**表示・非表示切替ボタンを作成する*/
	static EdbDoc.Content makeExpander(String id, String dp, boolean initOpen) {
		// initOpen only picks the starting label. The target element's own starting display has to
		// agree with it, because blockonoff decides from the display alone.
		return new HTML.Tag("input",
			HTML.Attr.v_onclick("blockonoff(this, '"+id+"', '"+dp+"')"),
			HTML.Attr.v_type("button"),
			HTML.Attr.v_value(initOpen ? "▼" : "▶"),
			EdbDoc.TextSize.p80
		);
	}
}
