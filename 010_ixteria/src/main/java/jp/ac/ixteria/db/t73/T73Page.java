/*
 * Builds one HTML page through an EdbDoc writer. When a destination file is given, the output is
 * staged in a temporary stream that is handed to the shared delayed mover on close. A caller
 * constructs the page and calls open, or open with its own PrintWriter. It then emits begin,
 * header, body content, footer and end in that order, and finishes with one of close,
 * closeAndCheckBody or dispose. The fields doc, printWriter and temp_o carry the open state
 * between these calls, and a null doc marks a page that is not open. The static and navigation
 * factories build reusable script, style, button and menu fragments for page bodies.
 */
package jp.ac.ixteria.db.t73;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

/**
 * ページテンプレートを作成するためのクラス
 *
 */
public class T73Page {
	/** ページに適用するスタイルシート */
	String style;

	/** 一時ファイル用出力ストリーム */
	private T73File.TempOutputStream temp_o;

	/** 文書記述オブジェクト */
	EdbDoc doc;

	/** 出力ファイル */
	T73File dstFile;

	/** 文書記述オブジェクトに付加された出力ストリーム */
	PrintWriter printWriter;

	/** 出力ストリームが外部から指定されたものであるか */
	boolean writerIsGiven=false;

	/**
	 * コンストラクタ
	 * @param st ページに適用するスタイルシート
	 * @param name 出力ファイル名
	 * @param dir 出力先ディレクトリ
	 */
	public T73Page(String st, String name, T73File dir) {
		style=st;
		// With a file name, the destination is resolved inside dir and a temporary output stream
		// is created at once, so everything written is staged there until close. With a null name
		// both stay null, and open falls back to IOUtility.openPrintWriter(null).
		if (name!=null) {
			dstFile=dir.concatenate(name);
			temp_o=dstFile.createTempOutputStream(65536);
		}
		else {
			dstFile=null;
			temp_o=null;
		}
	}

	/**
	 * コンストラクタ
	 * @param st ページに適用するスタイルシート
	 */
	public T73Page(String st) {
		// Leaves dstFile and temp_o null, so open writes through IOUtility.openPrintWriter(null)
		// and close queues no move.
		style=st;
	}

	/**
	 * 文書記述オブジェクトを得る
	 * @return 文書記述オブジェクト
	 */
	public EdbDoc getDoc() {
		return doc;
	}

	/** ページを開く
	 * @return 成功したか
	 */
	public boolean open() {
		// A null doc means createDocForAbsolute caught an IOException. doc stays null, so close
		// and dispose on this page then return at once.
		doc=createDocForAbsolute(style, temp_o);
		if (doc==null) {
			System.err.println("T73Page.open: cannot open page for ("+dstFile+")\n");
			return false;
		}
		return true;
	}

	/** 出力ストリームを指定してページを開く
	 * @param pw 書き込み用ストリーム
	 * @return 成功したか
	 */
	public boolean open(PrintWriter pw) {
		printWriter=pw;
		// Marks the writer as owned by the caller, so close and closeAndCheckBody flush it but
		// never close it; output goes straight to pw instead of into temp_o.
		writerIsGiven=true;
		doc=EdbDoc.getInstance(T73.edb, style, printWriter);
		return true;
	}

	/**
	 * ページを閉じ、ファイルに書き込む
	 * @param delay 遅延期間
	 */
	public void close(long delay) {
		// Returns at once when the page was never opened or is already closed, so a second close
		// is a no-op.
		if (doc==null) return;
		// Flushing first matters for a caller-given writer, which is not closed below.
		flush();
		if (!writerIsGiven) doc.getWriter().close();
		doc=null;
		// Clearing doc marks the page closed. The staged content is then reached only through
		// temp_o, whose createFile result update queues for moving onto dstFile after delay.
		if (temp_o!=null && dstFile!=null) update(temp_o.createFile(), delay);
		temp_o=null;
	}

	/**
	 * plain page を閉じ、ファイルに書き込む(遅延なし)
	 */
	public void close() {
		close(0);
	}

	/**
	 * ファイルを更新する
	 * @param temp 新しい内容を含む一時ファイル
	 * @param delay 遅延期間
	 */
	private void update(File temp, long delay) {
		// A null file means nothing is queued; otherwise the move onto dstFile is handed to the
		// shared delayMover with the given delay.
		if (temp==null) return;
		T73.t73manager.delayMover.addTask(temp, dstFile, false, true, delay);
	}

	/**
	 * ページを閉じる。ただし、本文の内容が現状のファイルと異なる場合のみ、ファイルに書き込む。
	 * @param delay 遅延期間
	 */
	public void closeAndCheckBody(long delay) {
		if (doc==null) return;
		flush();
		if (!writerIsGiven) doc.getWriter().close();
		doc=null;
		if (temp_o!=null && dstFile!=null) {
			File tempFile=temp_o.getFile();
			// When the staged content has no backing file, its bytes are compared with the current
			// destination. Identical content cancels any pending move for dstFile and discards the
			// buffer, so an unchanged page leaves the file as it is. Content that already has a
			// backing file is queued without comparison.
			if (tempFile==null) { // non-file stream -> check identity
				if (DelayMover.hasEquivalentBody(temp_o.getByteArray(), dstFile.getUnixFile())) {
					T73.t73manager.delayMover.cancelTask(dstFile);
					temp_o.dispose();
				} else {
					update(temp_o.createFile(), delay);
				}
			}
			else update(tempFile, delay);
		}
		temp_o=null;
	}

	/** 出力後フラッシュ */
	public void flush() {
		// Only printWriter is flushed; it is set by createDocForAbsolute or open(PrintWriter), so
		// before any open this does nothing.
		if (printWriter!=null) printWriter.flush();
	}

	/**
	 *
	 * ファイルを書き込まない場合フレームを破棄する．
	 * <br>Anyway call this is a safety, especially when exception occursed.
	 * <br>Call before new open().
	 */
	public void dispose() {
		// Discards the page without writing: the writer is closed and the staged content is
		// disposed instead of being moved to dstFile. Like close, it returns at once when doc is
		// already null.
		if (doc==null) return;
		doc.getWriter().close();
		doc=null;
		if (temp_o!=null) temp_o.dispose();
		temp_o=null;
	}








	/**
	 * 指定されたスタイルに従い文書記述オブジェクトを作成し、出力ストリームを付加する
	 * @param style スタイル名
	 * @param temp 一時ファイル用出力ストリーム
	 * @return 新しい文書記述オブジェクト
	 */
	private EdbDoc createDocForAbsolute(String style, T73File.TempOutputStream temp) {
		EdbDoc doc=null;
		try {
			// Stores the writer in printWriter as a side effect so flush can reach it later.
			// Staged output is buffered and encoded as UTF-8, matching the charset that begin
			// declares.
			if (temp!=null) printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(temp), IOUtility.CS_UTF8));
			else printWriter = IOUtility.openPrintWriter(null);
			doc=EdbDoc.getInstance(T73.edb, style, printWriter);
		}
		catch(IOException ex) {
			// The exception is only printed; doc stays null, so open reports failure.
			System.err.println(ex);
		}
		return doc;
	}

	/**
	 * HTMLの共通部分を生成する．
	 *
	 * @param title ページタイトル
	 * @param bgc 本文に適用する背景色
	 */
	public void begin(String title, String bgc) {
		// Must run right after open: it writes the XML declaration, the XHTML Strict doctype and
		// the html element, and leaves body and the container div open for end to close.
		doc.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		doc.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
		doc.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
		HTML.Tag head=new HTML.Tag("head").add(
				new HTML.Tag("meta", new HTML.Attr("http-equiv", "Content-Type"), new HTML.Attr("content", "text/html; charset=utf-8")),
				T73.WebPageRefreshCycle>0 ? new HTML.Tag("meta", new HTML.Attr("http-equiv", "refresh"), new HTML.Attr("content", ""+T73.WebPageRefreshCycle)) : null,
				new HTML.Tag("meta", new HTML.Attr("http-equiv", "Pragma"), new HTML.Attr("content", "no-cache")),
				new HTML.Tag("meta", new HTML.Attr("http-equiv", "expires"), new HTML.Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
				new HTML.Tag("meta", new HTML.Attr("http-equiv", "date"), new HTML.Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
				new HTML.Tag("meta", new HTML.Attr("http-equiv", "Cache-Control"), new HTML.Attr("content", "no-cache")),
				new HTML.Tag("meta", new HTML.Attr("http-equiv", "X-UA-Compatible"), new HTML.Attr("content", "IE=10")),
				new EdbDoc.Text(title).enclosedBy("title"),
				new HTML.Tag("link", new HTML.Attr("rel", "stylesheet"), HTML.Attr.v_type("text/css"), HTML.Attr.v_href("/css/type73.css"), HTML.Attr.v_title("type73"))
			);
		head.print(doc);

		// A valid bgc is written into an inline style as given, e.g. "#eef" yields
		// style="background-color:#eef;". Null or invalid text falls back to bgcolor white.
		if (TextUtility.textIsValid(bgc)) doc.puts("<body text=\"black\" style=\"background-color:"+bgc+";\">\n");
		else doc.puts("<body text=\"black\" bgcolor=\"white\">\n");

		// The site script is loaded inside an anchor named page.top, followed by a non-breaking
		// space and the container div that end closes.
		createJavaScript_source("/js/type73.js").enclosedBy("a", HTML.Attr.v_name("page.top")).print(doc);
		HTML.RawText.NBSpace.print(doc);
		doc.puts("<div id=\"container\">\n");
	}

	/**
	 * ページヘッダを生成する．
	 * @param title1 (上部に配置する)タイトル文字列
	 * @param title2 (下部に配置する)タイトル文字列
	 */
	public void header(	String title1, String title2) {
		// The header is a full-width borderless table inside div#header. One cell holds the logo
		// linking to the site root. The titlebar cell shows title1 as a bold block with a line
		// break only when title1 is valid, then title2 as a level-1 heading.
		EdbDoc.createTableRow(new HTML.Attr("valign", "top")).add(
				EdbDoc.createCell(2, 1, HTML.Style.v_width("1px") ).add(
					EdbDoc.createImage("/img/type73.png", HTML.Attr.v_alt("73式"), HTML.Attr.v_width("64") )
					.linkTo("/", new HTML.Style("border-style", "none") )
				),
				EdbDoc.createCell(HTML.Attr.v_class("titlebar")).add(
					(TextUtility.textIsValid(title1) ? EdbDoc.createBlock(title1, new HTML.Style("padding-left", "5px"), EdbDoc.TextWeight.Bold) : null),
					(TextUtility.textIsValid(title1) ? EdbDoc.Text.NewLine : null),
					EdbDoc.createHeading(1, title2, new HTML.Style("padding-left", "10px"), new HTML.Style("padding-top", "0px"))
				) ).enclosedBy(EdbDoc.CT.Table, HTML.Style.Border_none, HTML.Style.Width_p100)
				.enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header"))
				.print(doc);
	}

	/**
	 * ページフッタを生成する
	 * @param showTimestamp 時刻を表示するなら true
	 */
	public void footer(boolean showTimestamp) {
		// The colophon text is fixed. With showTimestamp the current local date and time is
		// appended after " --- ", and a final period always closes the sentence.
		EdbDoc.Container con=new EdbDoc.Container(new EdbDoc.Text("This content area is provided by "), new EdbDoc.Text("架空研究機構 データ管理チーム"));
		if (showTimestamp) con.addText(" --- "+ChronoUtility.toDateTimeText(ChronoUtility.nowAsLocalDateTime()));
		con.addText(".");
		con
			.enclosedBy(EdbDoc.CT.Paragraph, HTML.Attr.v_class("colophon"))
			.enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("footer"))
			.print(doc);
	}

	/**
	 * HTMLの末尾
	 */
	public void end() {
		// Closes, in reverse order, the container div, body and html opened by begin.
		doc.puts("</div>\n");
		doc.puts("</body>\n");
		doc.puts("</html>\n");
	}












	/**
	 * ナビゲーションフレームを生成する．
	 *
	 * @return ナビゲーションフレーム文書記述断片
	 */
	public EdbDoc.Container createNavigationFrame() {
		// Returns an empty ul#navi.clearfix; callers add the list items built by the createNavi
		// methods.
		return new EdbDoc.Container(EdbDoc.CT.UnorderedList, HTML.Attr.v_id("navi"), HTML.Attr.v_class("clearfix"));
	}

	/** menu_type73スクリプトを呼び出すメニュー項目
	 *
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviMenuType73() {
		// The menu item's anchor holds only an inline script that calls menu_type73().
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("サーバページへ移動"))
			.add(createJavaScript("menu_type73();").enclosedBy("a"));
	}

	/**
	 * ナビゲーションフレーム用のテキストメニュー項目断片を作成する．
	 *
	 * @param text 項目文字列
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviText(String text) {
		return new EdbDoc.Container(EdbDoc.CT.ListItem, EdbDoc.Attribute.NoWrap)
			.add(new EdbDoc.Text(text).enclosedBy("a").fgc("black"));
	}

	/**
	 * ナビゲーションフレーム用にフォルダへのリンクを含むメニュー項目断片を作成する．
	 *
	 * @param loc ホスト記述
	 * @param dir フォルダ
	 * @param title 項目文字列
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviLinkToFolder(T73.T73Location loc, T73File dir, String title) {
		// Builds an absolute URL from three parts: the server URL for loc, the URL-encoded folder
		// path, and a trailing slash.
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title(title), EdbDoc.Attribute.NoWrap)
			.add(new EdbDoc.Text(title).linkTo(T73.getServerURL(loc, false)+dir.urlEncoded()+"/"));
	}

	/**
	 * ナビゲーションフレーム用にホームフォルダへのリンクを含むメニュー項目断片を作成する．
	 *
	 * @param id 組織の識別子
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviLinkToHome(String id) {
		// The id is placed between single quotes as given, e.g. id abc yields moveto_home('abc');.
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("この組織のホームフォルダへ移動"), EdbDoc.Attribute.NoWrap)
			.add(createJavaScript("moveto_home('"+id+"');").enclosedBy("a"));
	}

	/**
	 * ナビゲーションフレーム用にフォルダへのリンクを含むメニュー項目断片を作成する．
	 *
	 * @param dir フォルダ
	 * @param title 項目文字列
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviLinkToFolder(T73File dir, String title) {
		// Unlike the overload taking a location, this link is relative to the current server: only
		// the URL-encoded path plus a trailing slash.
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title(title), EdbDoc.Attribute.NoWrap)
			.add(new EdbDoc.Text(title).linkTo(dir.urlEncoded()+"/"));
	}

	/**
	 * ナビゲーションフレーム用にドキュメントのページへのリンクを含むメニュー項目断片を作成する．
	 *
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviLinkToDocument() {
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("本システムのドキュメント，マニュアルなど"), EdbDoc.Attribute.NoWrap)
			.add(new EdbDoc.Text("ドキュメント").linkTo(T73.getDocumentURL(), HTML.Attr.Target_blank));
	}

	/**
	 * ナビゲーションフレーム用に検索フォームを含むメニュー項目断片を作成する．
	 *
	 * @param dir 指定された場合，指定フォルダ内で直接検索する．
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviLinkToSearch(T73File dir) {
		// Builds an inline POST form to /cgi-bin/search. Its WORD field widens from 4 to 20
		// characters while focused and shrinks back on blur.
		HTML.Tag form=new HTML.Tag("form", new HTML.Attr("method", "POST"), new HTML.Attr("action", "/cgi-bin/search"),
				new HTML.Attr("enctype", "application/x-www-form-urlencoded"),
				HTML.Style.Display_inline);
		form.addText("検索:");
		form.add(new HTML.Tag(	"input", HTML.Attr.v_type("text"), HTML.Attr.v_name("WORD"), HTML.Attr.v_value(""), HTML.Attr.v_size(4),
				new HTML.Attr("onfocus", "this.setAttribute('size', 20);"),
				new HTML.Attr("onblur", "this.setAttribute('size', 4);")
			));
		// A hidden FOLDER field with the folder path is added only when dir is given; with null
		// the form carries only WORD.
		if (dir!=null) form.add(HTML.createInput_hidden("FOLDER", new EdbDoc.Text(dir.getPath())));
		form.add(HTML.createInput_submit(new EdbDoc.Text("Go"), HTML.Attr.v_class("button1")));
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class(cn_CURRENT), HTML.Attr.v_title("検索"), EdbDoc.Attribute.NoWrap)
			.add(form.enclosedBy("a").fgc("black"));
	}

	/**
	 * The class_ constants are ready-made attribute strings with a leading space for raw HTML,
	 * while the cn_ constants hold the bare class names passed to HTML.Attr.v_class.
	 */
	public static final String class_CURRENT=" class=\"timetravel-current\"";
	public static final String class_PAST=" class=\"timetravel-past\"";
	public static final String cn_CURRENT="timetravel-current";
	public static final String cn_PAST="timetravel-past";

	/**
	 * 処理状態確認のブロック断片を作成する．
	 *
	 * @param realmId 確認する対象記述
	 * @return ブロックの文書記述断片
	 */
	public EdbDoc.Content createRealmStatus(String realmId) {
		// Embeds the process-status CGI page for realmId in a 50 by 16 pixel borderless,
		// non-scrolling, transparent iframe inside a block. createNaviStatus wraps the same iframe
		// in a list item for the navigation frame.
		return EdbDoc.createBlock(HTML.Attr.v_class(cn_CURRENT), HTML.Attr.v_title("処理状態"))
				.add(new HTML.Tag("iframe", HTML.Attr.v_src("/cgi-bin/process-status?DIV="+realmId),
						HTML.Attr.v_width("50px"), HTML.Attr.v_height("16px"),
						new HTML.Attr("frameborder", "0"), new HTML.Attr("scrolling", "no"), new HTML.Attr("marginwidth", "0"), new HTML.Attr("marginheight", "0")
						).bgc("transparent").add(EdbDoc.Text.Blank));
	}

	/**
	 * ナビゲーションフレーム用に処理状態確認のメニュー項目断片を作成する．
	 *
	 * @param realmId 確認する対象記述
	 * @return メニュー項目の文書記述断片
	 */
	public EdbDoc.Content createNaviStatus(String realmId) {
		return new EdbDoc.Container(EdbDoc.CT.ListItem, HTML.Attr.v_class(cn_CURRENT), HTML.Attr.v_title("処理状態"))
				.add(new HTML.Tag("a").fgc("black")
						.add(new HTML.Tag("iframe", HTML.Attr.v_src("/cgi-bin/process-status?DIV="+realmId),
								HTML.Attr.v_width("50px"), HTML.Attr.v_height("16px"),
								new HTML.Attr("frameborder", "0"), new HTML.Attr("scrolling", "no"), new HTML.Attr("marginwidth", "0"), new HTML.Attr("marginheight", "0")
								).bgc("transparent").add(EdbDoc.Text.Blank)));
	}

	/**
	 * JavaScriptを出力する指定のURLのスクリプトを呼び出す。
	 * @param src スクリプトURL
	 * @return スクリプト呼び出し文書記述断片
	 */
	public static EdbDoc.Content createJavaScript_source(String src) {
		// begin uses this to load /js/type73.js.
		return new HTML.Tag("script", HTML.Attr.v_language("JavaScript"), HTML.Attr.v_type("text/javascript"), HTML.Attr.v_src(src))
				.add(EdbDoc.Text.Blank);
	}

	/**
	 * JavaScriptを出力する。
	 * スクリプトを「&lt;!--」と「// --&gt;」の間に配置する。
	 * <br>HTML4 文書記述断片を返す。
	 * @param ss スクリプト
	 * @return スクリプト文書記述断片
	 */
	public static EdbDoc.Content createJavaScript(String ... ss) {
		// Each string becomes one tab-indented line inside an HTML comment. For example,
		// createJavaScript("a();", "b();") emits <!--, then a tab, a(); and a newline, then a tab,
		// b(); and a newline, and finally // --> inside the script element. The // keeps the
		// closing marker out of the script code.
		HTML.Tag script=new HTML.Tag("script", HTML.Attr.v_language("JavaScript"), HTML.Attr.v_type("text/javascript"))
				.add(new HTML.RawText("<!--\n"));
		for(String s : ss) script.add(HTML.RawText.Tab, new HTML.RawText(s), HTML.RawText.NewLine);
		return script.add(new HTML.RawText("// -->"));
	}

	/**
	 * スタイルを記述する。
	 * <br>HTML4 文書記述断片を返す。
	 * @param ss スタイル記述
	 * @return スタイルに関する文書記述断片
	 */
	public static EdbDoc.Content createCSS(String ... ss) {
		return HTML.createStyleSheet(ss);
	}



	/** 表示/非表示 ボタン要素
	 *
	 * @param id 表示を切り替える要素のID
	 * @param dp 表示時の表示形式
	 * @param on 現在表示中なら true
	 * @return ボタンの文書記述断片
	 */
	public static EdbDoc.Content createExpanderButton(String id, String dp, boolean on) {
		// The label reflects the current state: on shows 非表示 and off shows 表示. The click calls
		// type73_blockonoff with the button, the element id and the display value dp, quoted as
		// given.
		return new HTML.Tag("input", HTML.Attr.v_onclick("type73_blockonoff(this, '"+id+"', '"+dp+"');"),
				HTML.Attr.v_type("button"), HTML.Attr.v_value(on ? "非表示" : "表示"), EdbDoc.TextSize.p80
				);
	}

}
