/*
 * Provides the shared base for per-folder note pages. Static helpers write the XHTML page wrapper
 * and supply small icons for folder and file entries. Each note is identified by its subclass's
 * note ID together with its folder. Callers must write the header, then the body content, then the
 * footer, because the header opens the html, body and container elements that the footer closes.
 */
package jp.ac.ixteria.db.t73;

import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

public abstract class T73FolderNote {
/**
 * Icons sized to sit inline with the text, top-aligned; subclasses put the folder icon and a
 * non-breaking space before a folder name.
 */
protected static final EdbDoc.Container FTV_folder =
	EdbDoc.createImage("/icons/folder.png", HTML.Style.Display_inline, EdbDoc.TextAlign.Top, HTML.Style.v_height("12pt"));
protected static final EdbDoc.Container FTV_file_s =
	EdbDoc.createImage("/icons/text.png", HTML.Style.Display_inline, EdbDoc.TextAlign.Top, HTML.Style.v_height("12pt"));
/**
 * Same image as FTV_file_s, but sized in pixels (22px) rather than 12pt.
 */
protected static final EdbDoc.Container FTV_file =
	EdbDoc.createImage("/icons/text.png", HTML.Style.Display_inline, EdbDoc.TextAlign.Top, HTML.Style.v_height("22px"));
protected static void putFolderNoteHeader(EdbDoc doc, String title, T73File dir) {
	// The folder's location decides the page background colour written into the body tag below.
	T73.T73Location loc = T73.whereIsIn(dir);
	doc.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
	doc.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"" +
			 " \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
	doc.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\"" +
			 " xml:lang=\"ja\" lang=\"ja\">\n");
	new HTML.Tag("head")
		.add(new HTML.Tag("meta",
						  new HTML.Attr("http-equiv", "Content-Type"),
						  new HTML.Attr("content", "text/html; charset=utf-8")),
			 new HTML.Tag("meta",
						  new HTML.Attr("http-equiv", "Pragma"),
						  new HTML.Attr("content", "no-cache")),
			 new HTML.Tag("meta",
						  new HTML.Attr("http-equiv", "expires"),
						  new HTML.Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
			 new HTML.Tag("meta",
						  new HTML.Attr("http-equiv", "date"),
						  new HTML.Attr("content", "Tue, 01, Jan 2013 00:00:00 GMT")),
			 new HTML.Tag("meta",
						  new HTML.Attr("http-equiv", "Cache-Control"),
						  new HTML.Attr("content", "no-cache")),
			 new HTML.Tag("meta",
						  new HTML.Attr("http-equiv", "X-UA-Compatible"),
						  new HTML.Attr("content", "IE=10")),
			 new EdbDoc.Text(title).enclosedBy("title"),
			 new HTML.Tag("link",
						  new HTML.Attr("rel", "stylesheet"),
						  HTML.Attr.v_type("text/css"),
						  HTML.Attr.v_href("/css/type73.css"),
						  HTML.Attr.v_title("type73")))
		.print(doc);
	doc.puts("<body text=\"black\" style=\"background-color:" + T73Folder.getPageBGC(loc) + ";\">\n");
	// The script include is wrapped in an anchor named page.top, giving the page a jump target at
	// its top.
	T73Page.createJavaScript_source("/js/type73.js")
		.enclosedBy("a", HTML.Attr.v_name("page.top"))
		.print(doc);
	HTML.RawText.NewLine.print(doc);
	// Opens the container div that putFolderNoteFooter closes; every header must be paired with
	// exactly one footer.
	doc.puts("<div id=\"container\" style=\"width:100%; margin:0px; padding:0px;" +
			 " border-width:0px; border:none; background-color:transparent;\">\n");
}
protected static void putFolderNoteFooter(EdbDoc doc, T73File dir) {
	// Closes the container div, body and html in reverse order of opening.
	doc.puts("</div>\n");
	doc.puts("</body>\n");
	doc.puts("</html>\n");
}
T73File folder;
T73FolderNote(T73File folder) {
	this.folder = folder;
}
abstract String getFolderNoteID();
/**
 * The hash combines the note ID with the folder's string form, so two notes of different kinds on
 * the same folder hash apart.
 */
public int hashCode() {
	return (getFolderNoteID() + ":" + folder).hashCode();
}
/**
 * Notes are equal only when they share both the note ID and an equal folder; a null argument
 * throws NullPointerException here.
 */
public boolean equals(T73FolderNote o) {
	if (!getFolderNoteID().equals(o.getFolderNoteID()))
		return false;
	return folder.equals(o.folder);
}
public boolean equals(Object o) {
	// Dispatches non-null notes to the typed overload; null and any other type give false.
	if (o instanceof T73FolderNote)
		return equals((T73FolderNote)o);
	return false;
}
}
