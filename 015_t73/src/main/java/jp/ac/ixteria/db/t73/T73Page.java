/*
 * Builds an XHTML page through an EdbDoc and writes it either to a PrintWriter the caller supplies
 * or to a temporary buffer that a delayed mover later places at a destination file. A page is used
 * in order: construct, open, then begin, header, body content, footer and end, and finally close,
 * closeAndCheckBody or dispose. The doc, printWriter, temp_o and dstFile fields carry that state
 * between the calls. A null doc marks a page that is not open, so the closing methods return at
 * once. The static helpers and the createNavi* methods build script, stylesheet, button and
 * navigation content for callers to add to the page.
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
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.AttributeSpi;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.doc.HTML.Tag;

public class T73Page
{
    /**
     * Passed unchanged to EdbDoc.getInstance whenever a doc is created.
     */
    String style;
    private T73File.TempOutputStream temp_o;
    /**
     * Non-null only between a successful open and close, closeAndCheckBody or dispose.
     */
    EdbDoc doc;
    T73File dstFile;
    PrintWriter printWriter; 
    /**
     * True when open(PrintWriter) supplied the writer, which close and closeAndCheckBody then
     * leave open for the caller.
     */
    boolean writerIsGiven = false;
    
    /**
     * With a non-null name the destination is resolved inside dir and a buffer is created for the
     * body. With a null name dir is not used, open falls back to IOUtility.openPrintWriter(null),
     * and close schedules no move.
     */
    public T73Page(String st, String name, T73File dir)
    {
        style = st;
        if (name != null) {
            dstFile = dir.concatenate(name);
            this.temp_o = dstFile.createTempOutputStream(65536);
        }
        else {
            dstFile = null;
            this.temp_o = null;
        }
    }

    /**
     * Leaves dstFile and temp_o null, so this form suits open(PrintWriter), and closing moves no
     * file.
     */
    public T73Page(String st)
    {
        style = st;
    }

    public EdbDoc getDoc() { return doc; }

    /**
     * Returns false when createDocForAbsolute caught an IOException; doc stays null, so a later
     * close does nothing.
     */
    public boolean open()
    {
        doc = createDocForAbsolute(style, temp_o);
        if (doc == null) {
            System.err.println("T73Page.open: cannot open page for (" + dstFile + ")\n");
            return false;
        }
        return true;
    }

    /**
     * Always returns true; the writer stays owned by the caller.
     */
    public boolean open(PrintWriter pw)
    {
        this.printWriter = pw;
        this.writerIsGiven = true;
        
        doc = EdbDoc.getInstance(T73.edb, style, printWriter);
        return true;
    }

    /**
     * Flushes, closes the writer unless the caller owns it, and then turns the buffer into a file
     * that the delay mover places at dstFile after delay.
     */
    public void close(long delay)
    {
        if (doc == null) return;

        // For a caller-owned writer this is the only flush, because that writer is not closed
        // here.
        flush();

        if (!writerIsGiven) {
            doc.getWriter().close();
        }
        
        // Clearing doc before scheduling the move makes a second close return at the first check.
        doc = null;

        if (this.temp_o != null && this.dstFile != null)
        {
            update(this.temp_o.createFile(), delay);
        }

        // The buffer is dropped so that this page cannot write into it again.
        this.temp_o = null;
    }

    public void close()
    {
        close(0);
    }

    private void update(File temp, long delay)
    {
        // A null file from createFile means there is nothing to move, so no task is queued.
        if (temp != null) {
            T73.t73manager.delayMover.addTask(temp, this.dstFile, false, true, delay);
        }
    }

    /**
     * Works like close, except that a body still held in memory is compared with the current
     * destination file. If the two are equal, the buffer is discarded and the destination is left
     * untouched.
     */
    public void closeAndCheckBody(long delay)
    {
        if (doc == null) return;
        
        flush();

        if (!writerIsGiven) {
            doc.getWriter().close();
        }
        
        doc = null;

        if (this.temp_o != null && this.dstFile != null)
        {
            File tempFile = this.temp_o.getFile();
            // A non-null backing file is scheduled directly, without the comparison.
            if (tempFile == null) {
                // body is still in memory: skip the update when it matches the existing file
                if (DelayMover.hasEquivalentBody(this.temp_o.getByteArray(), this.dstFile.getUnixFile())) {
                    // cancel update
                    T73.t73manager.delayMover.cancelTask(this.dstFile);
                    this.temp_o.dispose();
                }
                else {
                    update(this.temp_o.createFile(), delay);
                }
            }
            else {
                update(tempFile, delay);
            }
        }

        this.temp_o = null;
    }

    /**
     * Does nothing when no writer was ever opened, for example on a page that was constructed but
     * never opened.
     */
    public void flush()
    {
        if (this.printWriter != null) {
            this.printWriter.flush();
        }
    }

    /**
     * Abandons the page: closes the doc's writer, frees the buffer and schedules no move.
     */
    public void dispose()
    {
        if (doc == null) return;

        doc.getWriter().close();
        doc = null;
        if (temp_o != null) {
            temp_o.dispose();
        }
        temp_o = null;
    }

    /**
     * Wraps the buffer in a buffered UTF-8 writer. With no buffer it opens
     * IOUtility.openPrintWriter(null) instead. An IOException is printed and null is returned,
     * which open reports as failure.
     */
    private EdbDoc createDocForAbsolute(String style, T73File.TempOutputStream temp)
    {
        EdbDoc doc = null;

        try {
            if (temp != null) {
                // Because of the BufferedOutputStream, bytes reach the buffer only on flush or
                // close, which is why close and closeAndCheckBody flush before moving the file.
                this.printWriter =
                    new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(temp), IOUtility.CS_UTF8));
            }
            else {
                this.printWriter = IOUtility.openPrintWriter(null);
            }
            doc = EdbDoc.getInstance(T73.edb, style, printWriter);
        }
        catch (IOException ex) {
            System.err.println(ex);
        }

        return doc;
    }

    /**
     * Writes the XML declaration, doctype, html start tag, head and body opening, and then opens
     * div#container, which only end() closes. Call it right after open, since it uses doc.
     */
    public void begin(String title, String bgc)
    {
        doc.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        doc.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        doc.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");

        HTML.Tag head =
            new HTML.Tag("head")
            .add(new HTML.Tag("meta", new Attr("http-equiv", "Content-Type"), new Attr("content", "text/html; charset=utf-8")))
            .add(
                (T73.WebPageRefreshCycle > 0)
                ? new HTML.Tag("meta", new Attr("http-equiv", "refresh"), new Attr("content", "" + T73.WebPageRefreshCycle))
                : null)
            .add(new HTML.Tag("meta", new Attr("http-equiv", "Pragma"), new Attr("content", "no-cache")))
            .add(new HTML.Tag("meta", new Attr("http-equiv", "expires"), new Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")))
            .add(new HTML.Tag("meta", new Attr("http-equiv", "date"), new Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")))
            .add(new HTML.Tag("meta", new Attr("http-equiv", "Cache-Control"), new Attr("content", "no-cache")))
            .add(new HTML.Tag("meta", new Attr("http-equiv", "X-UA-Compatible"), new Attr("content", "IE=10")))
            .add(new Text(title).enclosedBy("title"))
            .add(new HTML.Tag("link", new Attr("rel", "stylesheet"), Attr.v_type("text/css"), Attr.v_href("/css/type73.css"), Attr.v_title("type73")))
            ;

        head.print(doc);
        
        // The bgc value is concatenated as given into the style attribute. An invalid value falls
        // back to bgcolor="white".
        if (TextUtility.textIsValid(bgc)) {
            doc.puts("<body text=\"black\" style=\"background-color:"+bgc+";\">\n");
        }
        else {
            doc.puts("<body text=\"black\" bgcolor=\"white\">\n");
        }
        
        // The script element for /js/type73.js sits inside an anchor named page.top.
        createJavaScript_source("/js/type73.js")
            .enclosedBy("a", Attr.v_name("page.top"))
            .print(doc);

        RawText.NBSpace.print(doc);
        doc.puts("<div id=\"container\">\n");
    }

    /**
     * The class_ forms are complete attribute text for raw output; the cn_ forms are bare class
     * names used with v_class.
     */
    public static final String class_CURRENT = " class=\"timetravel-current\"";
    public static final String class_PAST = " class=\"timetravel-past\"";
    public static final String cn_CURRENT = "timetravel-current";
    public static final String cn_PAST = "timetravel-past";

    /**
     * Prints div#header holding a borderless full-width table row: a logo cell linking to "/" and
     * a titlebar cell. The title1 block and its line break appear only when title1 is valid;
     * title2 is always a level-1 heading.
     */
    public void header(String title1, String title2)
    {
        EdbDoc.createTableRow(new AttributeSpi[]{new HTML.Attr("valign", "top")})
            .add(
                EdbDoc.createCell(2, 1, new AttributeSpi[]{HTML.Style.v_width("1px")})
                .add(
                    EdbDoc.createImage("/img/type73.png",
                                new AttributeSpi[]{
                                    HTML.Attr.v_alt("73式"),
                                    HTML.Attr.v_width("64")
                                })
                    .linkTo("/", new HTML.Style("border-style", "none"))
                    )
                )
            .add(
                EdbDoc.createCell(new AttributeSpi[]{HTML.Attr.v_class("titlebar")})
                .add(
                    TextUtility.textIsValid(title1)
                    ? EdbDoc.createBlock(
                        title1,
                        new AttributeSpi[]{new HTML.Style("padding-left", "5px"), TextWeight.Bold})
                    : null
                    )
                .add(
                    TextUtility.textIsValid(title1)
                    ? Text.NewLine
                    : null
                    )
                .add(
                    EdbDoc.createHeading(
                        1,
                        title2,
                        new AttributeSpi[]{new HTML.Style("padding-left", "10px"), new HTML.Style("padding-top", "0px")})
                    )
                )
            .enclosedBy(EdbDoc.CT.Table, HTML.Style.Border_none, HTML.Style.Width_p100)
            .enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("header"))
            .print(doc);
    }

    /**
     * Prints a colophon paragraph inside div#footer. With showTimestamp the current local date and
     * time are appended after " --- ", and a period always ends the text.
     */
    public void footer(boolean showTimestamp)
    {
        Container con =
            new Container(
                new Text("This content area is provided by "),
                new Text("サンプル組織"))
            ;
        if (showTimestamp) {
            con.addText(" --- " + ChronoUtility.toDateTimeText(ChronoUtility.nowAsLocalDateTime()));
        }
        con.addText(".");
        con.enclosedBy(EdbDoc.CT.Paragraph, HTML.Attr.v_class("colophon"))
            .enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("footer"))
            .print(doc);
    }

    /**
     * Closes the container div opened by begin, then body and html.
     */
    public void end()
    {
        doc.puts("</div>\n");
        doc.puts("</body>\n");
        doc.puts("</html>\n");
    }

    /**
     * Returns an empty list with id navi, to be filled with the list items from the createNavi*
     * methods.
     */
    public Container createNavigationFrame()
    {
        return
            new Container(
                EdbDoc.CT.UnorderedList,
                HTML.Attr.v_id("navi"), HTML.Attr.v_class("clearfix"));
    }

    /**
     * The item's anchor holds an inline script that calls menu_type73().
     */
    public Content createNaviMenuType73()
    {
        return
            new Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("サーバページへ移動"))
            .add(createJavaScript("menu_type73();").enclosedBy("a"))
            ;
    }

    public Content createNaviText(String text)
    {
        return
            new Container(EdbDoc.CT.ListItem, Attribute.NoWrap)
            .add(
                new Text(text)
                .enclosedBy("a")
                .fgc("black")
                )
            ;
    }

    /**
     * The link is the server URL for loc, then the URL-encoded folder path, then a slash.
     */
    public Content createNaviLinkToFolder(T73.T73Location loc, T73File dir, String title)
    {
        return
            new Container(EdbDoc.CT.ListItem, HTML.Attr.v_title(title), Attribute.NoWrap)
            .add(
                new Text(title)
                .linkTo(T73.getServerURL(loc, false) + dir.urlEncoded() + "/")
                )
            ;
    }
    
    public Content createNaviLinkToHome(String id)
    {
        // The id is placed inside a JavaScript string literal in the call to moveto_home.
        return
            new Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("この組織のホームフォルダへ移動"), Attribute.NoWrap)
            .add(createJavaScript("moveto_home('"+id+"');").enclosedBy("a"))
            ;
    }

    /**
     * Produces a relative link to the encoded path, with no server part.
     */
    public Content createNaviLinkToFolder(T73File dir, String title)
    {
        return
            new Container(EdbDoc.CT.ListItem, HTML.Attr.v_title(title), Attribute.NoWrap)
            .add(
                new Text(title)
                .linkTo(dir.urlEncoded() + "/")
                )
            ;
    }

    public Content createNaviLinkToDocument()
    {
        return 
            new Container(EdbDoc.CT.ListItem, HTML.Attr.v_title("本システムのドキュメント，マニュアルなど"), Attribute.NoWrap)
            .add(
                new Text("ドキュメント")
                .linkTo(T73.getDocumentURL(), Attr.Target_blank)
                );
    }

    /**
     * Builds an inline POST form to /cgi-bin/search. The WORD field is 4 wide and grows to 20 on
     * focus. A hidden FOLDER field is added only when dir is non-null.
     */
    public Content createNaviLinkToSearch(T73File dir)
    {
        HTML.Tag form = 
            new HTML.Tag("form", new Attr("method", "POST"), new Attr("action", "/cgi-bin/search"), new Attr("enctype", "application/x-www-form-urlencoded"), Style.Display_inline);

        form.addText("検索:");
        form.add(
            new HTML.Tag("input", Attr.v_type("text"), Attr.v_name("WORD"), Attr.v_value(""), Attr.v_size(4), 
                         new Attr("onfocus", "this.setAttribute('size', 20);"),
                         new Attr("onblur", "this.setAttribute('size', 4);")
                         )
            );
        if (dir != null) {
            form.add(HTML.createInput_hidden("FOLDER", new Text(dir.getPath())));
        }
        form.add(
            HTML.createInput_submit(
                new Text("Go"),
                HTML.Attr.v_class("button1"))
            );
        return
            new Container(EdbDoc.CT.ListItem, HTML.Attr.v_class(cn_CURRENT), HTML.Attr.v_title("検索"), Attribute.NoWrap)
            .add(form.enclosedBy("a").fgc("black"))
            ;
    }

    /**
     * A block whose iframe loads /cgi-bin/process-status with DIV set to realmId; Text.Blank gives
     * the iframe a child.
     */
    public Content createRealmStatus(String realmId)
    {
        return
            EdbDoc.createBlock(
                HTML.Attr.v_class(cn_CURRENT),
                HTML.Attr.v_title("処理状態")
                )
            .add(
                (new HTML.Tag("iframe", HTML.Attr.v_src("/cgi-bin/process-status?DIV="+realmId), HTML.Attr.v_width("50px"), HTML.Attr.v_height("16px"), new Attr("frameborder", "0"), new Attr("scrolling", "no"), new Attr("marginwidth", "0"), new Attr("marginheight", "0")))
                .bgc("transparent")
                .add(Text.Blank)
                )
            ;
    }

    /**
     * Holds the same status iframe as createRealmStatus, placed inside a black anchor in a list
     * item.
     */
    public Content createNaviStatus(String realmId)
    {
        return
            new Container(EdbDoc.CT.ListItem, HTML.Attr.v_class(cn_CURRENT), HTML.Attr.v_title("処理状態"))
            .add(
                new HTML.Tag("a")
                .fgc("black")
                .add(
                    (new HTML.Tag("iframe", HTML.Attr.v_src("/cgi-bin/process-status?DIV="+realmId), HTML.Attr.v_width("50px"), HTML.Attr.v_height("16px"), new Attr("frameborder", "0"), new Attr("scrolling", "no"), new Attr("marginwidth", "0"), new Attr("marginheight", "0")))
                    .bgc("transparent")
                    .add(Text.Blank)
                    )
                );
    }

    static public Content createJavaScript_source(String src)
    {
        return new HTML.Tag("script", HTML.Attr.v_language("JavaScript"), HTML.Attr.v_type("text/javascript"), HTML.Attr.v_src(src))
            .add(Text.Blank)
            ;
    }

    /**
     * Each string goes on its own tab-indented line between HTML comment markers; with no
     * arguments only the markers remain.
     */
    static public Content createJavaScript(String... ss)
    {
        HTML.Tag script = 
            new HTML.Tag("script", HTML.Attr.v_language("JavaScript"), HTML.Attr.v_type("text/javascript"))
            .add(new HTML.RawText("<!--\n"));

        for (String s : ss) {
            script.add(HTML.RawText.Tab, new HTML.RawText(s), HTML.RawText.NewLine);
        }
        return script.add(new HTML.RawText("// -->"));
    }

    static public Content createCSS(String... ss)
    {
        return HTML.createStyleSheet(ss);
    }
    
    /**
     * The button calls type73_blockonoff with itself, id and dp. Its label reads 非表示 when on and
     * 表示 otherwise.
     */
    public static Content createExpanderButton(String id, String dp, boolean on)
    {
        return new Tag("input",
                 HTML.Attr.v_onclick("type73_blockonoff(this, '"+id+"', '"+dp+"');"),
                 HTML.Attr.v_type("button"),
                 HTML.Attr.v_value((on ? "非表示" : "表示")),
                 EdbDoc.TextSize.p80);
    }
}
