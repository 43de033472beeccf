/*
 * Base for per-folder HTML note pages: each subclass names its note through getFolderNoteID, and
 * equality and hashing use that ID together with the folder. The static helpers write a page's
 * frame, and callers must emit putFolderNoteHeader, then the body content, then
 * putFolderNoteFooter, since the header opens html, body and a container div that only the footer
 * closes. The shared icon images are built once and are small enough to inline beside text.
 */
package jp.ac.ixteria.db.t73;

import jp.ac.ixteria.db.t73.T73.T73Location;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.doc.HTML.Tag;

public abstract class T73FolderNote {

    protected static final Container FTV_folder = EdbDoc.createImage(
            "/icons/folder.png",
            Style.Display_inline,
            EdbDoc.TextAlign.Top,
            Style.v_height("12pt")
    );
    /**
     * The two text icons share one image file and differ only in height.
     */
    protected static final Container FTV_file_s = EdbDoc.createImage(
            "/icons/text.png",
            Style.Display_inline,
            EdbDoc.TextAlign.Top,
            Style.v_height("12pt")
    );
    protected static final Container FTV_file = EdbDoc.createImage(
            "/icons/text.png",
            Style.Display_inline,
            EdbDoc.TextAlign.Top,
            Style.v_height("22px")
    );

    T73File folder;

    protected static void putFolderNoteHeader(EdbDoc doc, String title, T73File dir) {
        // The folder's location is looked up only to choose the page background colour.
        T73Location loc = T73.whereIsIn(dir);
        doc.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        doc.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        doc.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
        // Besides the title and stylesheet, the meta tags mark the page as not to be cached.
        new Tag("head").add(
                new Tag("meta", new Attr("http-equiv", "Content-Type"), new Attr("content", "text/html; charset=utf-8")),
                new Tag("meta", new Attr("http-equiv", "Pragma"), new Attr("content", "no-cache")),
                new Tag("meta", new Attr("http-equiv", "expires"), new Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
                new Tag("meta", new Attr("http-equiv", "date"), new Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
                new Tag("meta", new Attr("http-equiv", "Cache-Control"), new Attr("content", "no-cache")),
                new Tag("meta", new Attr("http-equiv", "X-UA-Compatible"), new Attr("content", "IE=10")),
                new Text(title).enclosedBy("title"),
                new Tag("link", new Attr("rel", "stylesheet"), Attr.v_type("text/css"), Attr.v_href("/css/type73.css"), Attr.v_title("type73"))
        ).print(doc);
        doc.puts("<body text=\"black\" style=\"background-color:"
                + T73Folder.getPageBGC(loc) + ";\">\n"
        );
        // The script tag is wrapped in an anchor named page.top, which gives the page a jump
        // target at its start.
        T73Page.createJavaScript_source("/js/type73.js").enclosedBy("a", Attr.v_name("page.top")).print(doc);
        RawText.NewLine.print(doc);
        doc.puts("<div id=\"container\" style=\"width:100%; margin:0px; padding:0px; border-width:0px; border:none; background-color:transparent;\">\n");
    }

    protected static void putFolderNoteFooter(EdbDoc doc, T73File dir) {
        doc.puts("</div>\n");
        doc.puts("</body>\n");
        doc.puts("</html>\n");
    }

    T73FolderNote(T73File f) {
        folder = f;
    }

    abstract String getFolderNoteID();

    @Override
    public int hashCode() {
        // Built from the same two parts that equals compares, so notes that are equal also hash
        // alike.
        return (getFolderNoteID() + ":" + folder).hashCode();
    }

    /**
     * Overload used by equals(Object) after its type check; it compares the note ID first, then
     * the folder.
     */
    public boolean equals(T73FolderNote o) {
        if (!getFolderNoteID().equals(o.getFolderNoteID())) {
            return false;
        }
        return folder.equals(o.folder);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof T73FolderNote) {
            return equals((T73FolderNote) o);
        }
        return false;
    }

}
