/*
 * Renders a folder and its subfolders as a nested HTML table tree, down to a given depth, for
 * display inside a folder note. makeTreeView builds a TreeViewMaker, and its make runs the maker's
 * doOperation through T73.executeGridOps. doOperation checks the folder's realm and read access,
 * then calls makeTreeViewFolder, which recurses once per expandable subfolder and writes rows
 * straight into the EdbDoc. The static helpers build the per-folder and per-file fragments (links,
 * icons, counts) that the recursion places into those rows.
 */
package jp.ac.ixteria.db.t73;

import java.io.PrintWriter;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

//TREE_VIEW
public class T73TreeView extends T73FolderNote {
    /**
     * Also used as the root of every expandable row id, so the first subfolder of the first
     * top-level subfolder gets "folder-tree-view-0-0".
     */
    static final String ID_FOLDER_NOTE = "folder-tree-view";

    /**
     * With absolute true the link points at the target itself; otherwise it points at the target's
     * path relative to myDir. Callers pass absolute as tv_user != null, so anonymous views get
     * relative links.
     */
    private static EdbDoc.Content folderTreeViewLinkToFolder(T73File myDir, T73File target, String name, boolean absolute) {
	EdbDoc.Content con;
	con = new EdbDoc.Text(name + "/");
	if (absolute) {
	    con = con.linkTo(T73Folder.makeEncodedLink(target), HTML.Attr.Target_blank);
	} else {
	    con = con.linkTo(T73Folder.makeEncodedLink(target.getDecendantPath(myDir)), HTML.Attr.Target_blank);
	}
	return new EdbDoc.Container(FTV_folder, HTML.RawText.NBSpace, con);
    }
    private static EdbDoc.Content folderTreeViewNotLinkToFolder(T73File myDir, T73File target, String name, boolean absolute) {
	return new EdbDoc.Container(FTV_folder, HTML.RawText.NBSpace, new EdbDoc.Text(name + "/"));
    }
    private static EdbDoc.Content folderTreeViewFile(String name) {
	return new EdbDoc.Container(FTV_file_s, HTML.RawText.NBSpace, new EdbDoc.Text(name));
    }
    /**
     * Only absolute (user-specific) views link files. The base name becomes the link and the
     * extension is appended unlinked after a dot, so if getExtension yields "pdf" for "a.pdf" the
     * output is link "a" then ".pdf"; an invalid extension is appended as it stands.
     */
    private static EdbDoc.Content folderTreeViewFile(T73File folder, String name, boolean absolute) {
	if (absolute) {
	    T73File path = new T73File(folder, name);
	    String ext = path.getExtension();
	    if (TextUtility.textIsValid(ext)) {
		ext = "." + ext;
	    }
	    return new EdbDoc.Container(FTV_file_s, HTML.RawText.NBSpace, HTML.RawText.NBSpace,
					new EdbDoc.Text(path.getBaseName()).linkTo(T73Folder.makeEncodedLink(path), new HTML.Style("margin-left", "2em"), new HTML.Style("margin-right", "2em")),
					new EdbDoc.Text(ext));
	} else {
	    return new EdbDoc.Container(FTV_file_s, HTML.RawText.NBSpace, new EdbDoc.Text(name));
	}
    }
    /**
     * Caps the icons at about max: for num=12 and max=10 the loop adds 9 icons, then "…", then one
     * last icon, then "(12 folders)". For num=3 it adds 3 icons and "(3 folders)".
     */
    private static EdbDoc.Content folderTreeViewShowFolderIcons(int num, int max) {
	EdbDoc.Container container = new EdbDoc.Container();
	for (int i = 0; i < num && i < max - 1; ++i) {
	    container.add(FTV_folder);
	}
	if (num > max + 1) {
	    container.addText("\u2026");
	}
	if (num > max) {
	    container.add(FTV_folder);
	}
	container.add(EdbDoc.createBlock("(" + num + " folder" + (num > 1 ? "s" : "") + ")", EdbDoc.TextSize.p90));
	return container;
    }
    /**
     * Same capping as the folder version, but with file icons and a "file"/"files" count.
     */
    private static EdbDoc.Content folderTreeViewShowFileIcons(int num, int max) {
	EdbDoc.Container container = new EdbDoc.Container();
	for (int i = 0; i < num && i < max - 1; ++i) {
	    container.add(FTV_file);
	}
	if (num > max + 1) {
	    container.addText("\u2026");
	}
	if (num > max) {
	    container.add(FTV_file);
	}
	container.add(EdbDoc.createBlock("(" + num + " file" + (num > 1 ? "s" : "") + ")", EdbDoc.TextSize.p90));
	return container;
    }

    // FolderNote内でこのクラスの識別子を与えることに注意
    String getFolderNoteID() {
	return ID_FOLDER_NOTE;
    }

    private static class TreeViewMaker extends MediaOp implements java.io.Serializable {
	T73File tv_folder;
	int tv_depth;
	T73User tv_user;

	TreeViewMaker(T73File f, int d, T73User u) {
	    tv_folder = f;
	    tv_depth = d;
	    tv_user = u;
	}

	/**
	 * Builds the whole tree as HTML in a private StringWriter and hands it back through var. It
	 * returns true even when the realm is missing or access is denied; those cases only put a
	 * message into the error stream or the output.
	 */
	public boolean doOperation(MediaOp.Variable var, PrintWriter err) throws RMGridException {
	    java.io.StringWriter sw = new java.io.StringWriter();
	    java.io.PrintWriter pw = new java.io.PrintWriter(sw);
	    EdbDoc doc = EdbDoc.getInstance(T73.edb, "HTML", pw);
	    T73Realm realm = T73.t73manager.getGovernor(new T73File(tv_folder, "."));
	    if (realm == null) {
		err.println("TreeViewMaker.doOperation: \"" + tv_folder + "\"'s governor is not found.");
	    } else {
		// Access is granted when there is no user, when the folder is its realm's home, or when
		// the manager reports it readable by the user.
		if (tv_user == null || realm.isHome(tv_folder) || T73.t73manager.isReadableBy(tv_folder, tv_user)) {
		    T73FolderInfo.Usage usage = realm.retrieveFolderInfo(tv_folder);
		    if (usage != null) {
			T73.T73Location loc = T73.whereIsIn(tv_folder);
			doc.puts("<table style=\"width:100%; background-color:" + T73Folder.getBGC(loc) + "; font-size:8pt; font-weight:bold;\">\n");
			makeTreeViewFolder(doc, tv_folder, usage, 0, true, ID_FOLDER_NOTE);
			doc.puts("</table>\n");
		    } else {
			EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません", EdbDoc.TextSize.p200).print(doc);
		    }
		} else {
		    EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません", EdbDoc.TextSize.p200).print(doc);
		}
	    }
	    pw.close();
	    var.setStringBuffer(new StringBuffer(sw.getBuffer()));
	    return true;
	}

	/**
	 * Wraps this single op in a MediaOps task and runs it with T73.executeGridOps. A null or error
	 * result is turned into an RMGridException, printed to stderr, and reported as a null return.
	 */
	public StringBuffer make() {
	    StringBuffer sb = null;
	    try {
		MediaOps task = new MediaOps(new MediaOp.Variable(), new MediaOp[] { this });
		MediaOp.Variable var = T73.executeGridOps(task);
		if (var == null || var.isError()) {
		    throw new RMGridException("Failed to create TreeView.");
		}
		sb = var.getStringBuffer();
	    } catch (RMGridException ex) {
		System.err.println("TreeViewMaker.make: " + ex);
	    }
	    return sb;
	}


	/**
	 * Writes one table row per subfolder of usage, then the files of usage itself, and recurses
	 * into a nested table for expandable subfolders. myDir stays the tree's root throughout, so
	 * relative links are always taken from the root. It returns false without output past tv_depth
	 * or for null usage.
	 */
	private boolean makeTreeViewFolder(EdbDoc doc, T73File myDir, T73FolderInfo.Usage usage, int layer, boolean showFilenames, String folderId) {
	    if (layer > tv_depth) {
		return false;
	    }
	    if (usage == null) {
		return false;
	    }

	    int no = 0;
	    boolean contRow = false;
	    for (T73FolderInfo.Usage fi : usage.subFolders) {
		boolean showBelow = false;
		boolean containsFile = fi.containsFile();
		// Child ids extend the parent's id with this subfolder's position.
		String id = folderId + "-" + (no++);

		// At layer > 0, consecutive empty subfolders share one open row and are separated by two
		// non-breaking spaces. A non-empty folder closes that row and opens a new one.
		if (contRow) {
		    if (fi.isEmpty()) {
			doc.print(HTML.RawText.NBSpace, HTML.RawText.NBSpace);
		    } else {
			doc.puts("</td></tr>\n<tr><td colspan=\"2\">");
			contRow = false;
		    }
		} else {
		    doc.puts("<tr><td colspan=\"2\">");
		}

		// With no user, every folder whose read access changed is linked but not expanded. The
		// next branch is therefore reached only with a user, and it shows the name unlinked when
		// that user cannot read it.
		if (fi.readChanged && tv_user == null) {
		    new EdbDoc.Container(EdbDoc.createBlock(EdbDoc.Attribute.NoWrap).add(folderTreeViewLinkToFolder(myDir, fi.folder, fi.folder.getName(), tv_user != null),
										  EdbDoc.createBlock("…(閲覧制限が変化しているためフォルダ内表示は省略)", EdbDoc.TextSize.p80, EdbDoc.TextWeight.Normal)),
					 HTML.RawText.NewLine).print(doc);
		} else if (fi.readChanged && !T73.t73manager.isReadableBy(fi.folder, tv_user)) {
		    new EdbDoc.Container(EdbDoc.createBlock(EdbDoc.Attribute.NoWrap).add(folderTreeViewNotLinkToFolder(myDir, fi.folder, fi.folder.getName(), tv_user != null),
										  EdbDoc.createBlock("…(閲覧権限がありません)", EdbDoc.TextSize.p80, EdbDoc.TextWeight.Normal)),
					 HTML.RawText.NewLine).print(doc);
		} else if (fi.isEmpty()) {
		    new EdbDoc.Container(EdbDoc.createBlock(EdbDoc.Attribute.NoWrap).add(folderTreeViewLinkToFolder(myDir, fi.folder, fi.folder.getName(), tv_user != null),
										  EdbDoc.createBlock("…(空)", EdbDoc.TextSize.p80, EdbDoc.TextWeight.Normal)),
					 HTML.RawText.NewLine).print(doc);
		    // Keeps the row open so the next empty sibling can join it; at the top layer each
		    // empty folder gets its own row.
		    if (layer > 0) {
			contRow = true;
			continue;
		    }
		} else if (layer + 1 > tv_depth) {
		    int size = fi.subFolders.size();
		    EdbDoc.Container container = new EdbDoc.Container(HTML.RawText.NBSpace, new EdbDoc.Text("…("));
		    if (size > 0) {
			container.add(folderTreeViewShowFolderIcons(size, 10));
		    }
		    if (size > 0 && ! fi.fileList.isEmpty()) {
			container.addText("，");
		    }
		    if (! fi.fileList.isEmpty()) {
			container.add(folderTreeViewShowFileIcons(fi.fileList.size(), 10));
		    }
		    container.add(new EdbDoc.Text(")"), HTML.RawText.NBSpace);
		    new EdbDoc.Container(folderTreeViewLinkToFolder(myDir, fi.folder, fi.folder.getName(), tv_user != null),
					 EdbDoc.createBlock(container, EdbDoc.TextSize.p80, EdbDoc.TextWeight.Normal)
					 ).print(doc);
		} else if (fi.subFolders.isEmpty() && showFilenames == false) {
		    new EdbDoc.Container(folderTreeViewLinkToFolder(myDir, fi.folder, fi.folder.getName(), tv_user != null),
					 EdbDoc.createBlock(new EdbDoc.Container(HTML.RawText.NBSpace, new EdbDoc.Text("…"), HTML.RawText.NBSpace),
							    EdbDoc.TextSize.p80, EdbDoc.TextWeight.Normal),
					 folderTreeViewShowFileIcons(fi.fileList.size(), 20),
					 HTML.RawText.NBSpace
					 ).print(doc);
		} else {
		    folderTreeViewLinkToFolder(myDir, fi.folder, fi.folder.getName(), tv_user != null).print(doc);
		    doc.puts("&nbsp;");
		    // The expander toggles the child row whose id is id. That row starts visible only when
		    // the subfolder contains a file (see the display style below).
		    T73Folder.create_folder_expander(id, "table-row", containsFile).print(doc);
		    showBelow = true;
		}
		doc.puts("</td></tr>\n");
		contRow = false;

		if (! showBelow) {
		    continue;
		}
		doc.puts("<tr id=\"" + id + "\" style=\"display:" + (containsFile ? "table-row" : "none") + ";\">");
		doc.print(EdbDoc.createCell(HTML.Style.v_width("24pt")).add(HTML.RawText.NBSpace, HTML.RawText.NBSpace));
		doc.puts("<td style=\"padding:0px;\">\n");
		doc.puts("<table style=\"width:100%; padding:0px; margin:0px;\">");
		// Recurses with layer + 1 into a nested table placed in the second cell, after a 24pt
		// indent cell.
		makeTreeViewFolder(doc, myDir, fi, layer + 1, showFilenames, id);
		doc.puts("</table>");
		doc.puts("</td></tr>\n");
	    }
	    // Closes a row left open by trailing empty subfolders.
	    if (contRow) {
		doc.puts("</td></tr>\n");
	    }
	    // With showFilenames false the files of this folder collapse into a single row of up to 20
	    // icons; otherwise each file gets its own row.
	    if (! usage.fileList.isEmpty()) {
		EdbDoc.Container container = new EdbDoc.Container();
		if (showFilenames == false) {
		    container.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, 2, folderTreeViewShowFileIcons(usage.fileList.size(), 20))));
		} else {
		    for (String fn: usage.fileList) {
			container.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, 2,
										    folderTreeViewFile(usage.folder, fn, tv_user != null),
										    EdbDoc.TextWeight.Normal)));
		    }
		}
		container.print(doc);
	    }
	    return true;
	}
    }

    public T73TreeView(T73File folder) {
	super(folder);
    }

    /**
     * When top is true the folder-note header and footer are omitted and only the tree HTML is
     * appended to the page.
     */
    public void makeTreeView(T73Page page, int depth, T73User user, boolean top) {
	T73.whereIsIn(folder);
	EdbDoc doc = page.getDoc();
	if (! top) {
	    putFolderNoteHeader(doc, "Folder Tree View", folder);
	}
	doc.puts(new TreeViewMaker(folder, depth, user).make());
	if (! top) {
	    putFolderNoteFooter(doc, folder);
	}
    }
}
