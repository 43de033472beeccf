/*
 * Builds an HTML table that shows, for each visible subfolder and file of a folder, where it was
 * replicated or imported from, or marks it as an original. makeRepNote hands off to
 * RepNoteMaker.make, which sorts the folder's entries into directory and file lists. It then
 * submits the maker itself as the sole grid operation, and doOperation renders the table into a
 * string buffer returned through the shared MediaOp.Variable. When no entry is replicated, the
 * rendered table is discarded and an explanatory note is returned instead.
 */
package jp.ac.ixteria.db.t73;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

public class T73FolderRepSrc extends T73FolderNote {

    /**
     * Identifier returned by getFolderNoteID for this kind of folder note.
     */
    static final String ID_FOLDER_NOTE = "folder-replicated-source";
    
    /**
     * Appends one or more rows for aFile to tbody and returns true only when it has replication or
     * import sets; replication sets win, so import sets are shown only when there are no
     * replication sets.
     */
    private static boolean makeReplicatedNote1(EdbDoc.Container tbody, T73Realm realm, T73.T73Location loc, T73File myDir, T73File aFile, boolean isDir) {
	String fn = aFile.getName();
	List<T73Replication.RSet> rsets = realm.getSetOfReplicatedSource(aFile);
	List<T73Replication.ISet> isets = realm.getSetOfImportedSource(aFile);
	boolean replicated = false;
	// Neither kind of set: one row whose first cell spans the source and arrow columns, followed
	// by the target name.
	if (rsets.isEmpty() && isets.isEmpty()) {
	    EdbDoc.Container tr = EdbDoc.createTableRow();
	    tr.add(
		EdbDoc.createCell(1, 2, "(オリジナル)", EdbDoc.TextAlign.Center)
		.bgc("#e0e0e0")
	    );
	    EdbDoc.Container con = new EdbDoc.Container();
	    if (isDir)
		con.add(FTV_folder, HTML.RawText.NBSpace);
	    con.add(new EdbDoc.Text(fn + (isDir ? "/" : "")));	
	    tr.add(EdbDoc.createCell(con, EdbDoc.TextAlign.Left).bgc(loc == T73.T73IN ? "#d0ffd0" : "#ffffff"));
	    tbody.add(tr);
	    replicated = false;
	} else if (!rsets.isEmpty()) {
	    int rows = rsets.size();
	    if (rows == 0) rows = 1;
	    int r = 0;
	    // One row per replication source; the target cell is added only on the first row and spans
	    // all rows, so with three sets the first row's target cell has rowspan 3.
	    for (T73Replication.RSet ds : rsets) {
		final T73File src = ds.getSource();
		final T73File cause = ds.getCause();
		CharSequence causedby = "";
		// The tooltip naming the replication settings sheet is attached only when the cause has
		// exactly that name and lies under this realm's governance.
		if ("@T73複製設定.xls".equals(cause.getName()) && realm.isGovernor(cause)) {
		    causedby = EdbDoc.textToDMLText(T73.edb, HTML.class, "複製設定: (ホーム)/" + realm.webToLocalPath(cause));
		}
		final EdbDoc.Container tr = EdbDoc.createTableRow();
		final T73File     dir = src.getParentT73File();
		final EdbDoc.Container td1 = EdbDoc.createCell(EdbDoc.TextAlign.Left).bgc("#d0ffd0");
		if (TextUtility.textIsValid(causedby))
		    td1.add(HTML.Attr.v_title(causedby));
		if (isDir)
		    td1.add(FTV_folder, HTML.RawText.NBSpace);
		final HTML.Tag linkto = new HTML.Tag("a");
		// On the T73IN location the link goes straight to the source's parent folder, labelled as
		// home plus local path, as another governor's name in brackets, or as the raw path when no
		// governor is found.
		if (loc == T73.T73IN) {
                    linkto.add(HTML.Attr.v_href(T73Folder.makeEncodedLink(dir) + "/"));
		    if (realm.isGovernor(dir)) {
			linkto.add(new EdbDoc.Text("(ホーム)").fgc("#ff8000"));
			final String lp = realm.webToLocalPath(dir);
			if (TextUtility.textIsValid(lp))
			    linkto.addText("/" + lp);
		    } else {
			T73Realm div = realm.manager.getGovernor(src);
			if (div != null) {
			    td1.add(HTML.Attr.v_title("集積"));
			    linkto.add(new EdbDoc.Text("〔" + div.getName() + "〕").fgc("#ff8000"));
			    final String lp = realm.webToLocalPath(dir);
			    if (TextUtility.textIsValid(lp))
				linkto.addText("/" + lp);
			} else {
			    linkto.addText(dir.toString());
			}
		    }
		} else {
		    // Outside T73IN the link is built from the T73IN server URL, so the source always
		    // opens on the registration server.
		    td1.add(HTML.Attr.v_title("事務外閲覧")).addText("情報登録用サーバ:");
                    linkto.add(HTML.Attr.v_href(T73.getServerURL(T73.T73IN, true) + T73Folder.makeEncodedLink(dir) + "/"));
                    linkto.add(new EdbDoc.Text("(ホーム)").fgc("#ff8000"));
		    final String lp = realm.webToLocalPath(dir);
		    if (TextUtility.textIsValid(lp))
			linkto.addText("/" + lp);
		}
		// The trailing slash is part of the link text, and the link opens in the top frame.
		td1.add(linkto.addText("/").add(HTML.Attr.Target_top));
		if (isDir) {
		    td1.addText(src.getName() + "/");
		} else {
		    // A source file with the same name as the target is shown as a same-name marker
		    // instead of repeating the name.
		    final String name = src.getName();
		    if (fn.equals(name))
			td1.add(new EdbDoc.Text("(同名)").fgc("#ff8000"));
		    else
			td1.addText(name);
		}
		tr.add(td1);
		final EdbDoc.Container td2 = 
		    EdbDoc.createCell(EdbDoc.TextAlign.Center, EdbDoc.Attribute.NoWrap)
		    .bgc("white");
		if (TextUtility.textIsValid(causedby))
		    td2.add(HTML.Attr.v_title(causedby));
		// Final-version and PDF-conversion markers apply to files only; folder rows show just the
		// arrow.
		if (!isDir) {
		    if (ds.isFinalVersion()) td2.add(EdbDoc.createBlock("(最終版)", EdbDoc.TextSize.p90));
		    if (ds.isPDFConversion()) td2.add(EdbDoc.createBlock("(PDF変換)", EdbDoc.TextSize.p90));
		}
		td2.addText("→");
		tr.add(td2);
		if (r == 0) {
		    final EdbDoc.Container td3 = EdbDoc.createCell(rows, 1, EdbDoc.TextAlign.Left)
			.bgc(loc == T73.T73IN ? "#d0ffd0" : "#ffffff");
		    if (isDir)
			td3.add(FTV_folder, HTML.RawText.NBSpace);
		    td3.addText(fn + (isDir ? "/" : ""));
		    tr.add(td3);
		}
		tbody.add(tr);
		r++;
	    }
	    replicated = true;
	} else {
	    int rows = isets.size();
	    if (rows == 0) rows = 1;
	    int r = 0;
	    // Import sources are plain strings, so they appear as unlinked text with a white
	    // background.
	    for (T73Replication.ISet ds : isets) {
		final String src = ds.getSource();
		final T73File cause = ds.getCause();
		CharSequence causedby = "";
		if ("@T73複製設定.xls".equals(cause.getName()) && realm.isGovernor(cause)) {
		    causedby = EdbDoc.textToDMLText(T73.edb, HTML.class, "複製設定: (ホーム)/" + realm.webToLocalPath(cause));
		}
		final EdbDoc.Container tr = EdbDoc.createTableRow();
		final EdbDoc.Container td1 = EdbDoc.createCell(EdbDoc.TextAlign.Left).bgc("#ffffff");
		if (isDir) td1.add(FTV_folder, HTML.RawText.NBSpace);
		td1.addText(src);
		final EdbDoc.Container td2 = EdbDoc.createCell(EdbDoc.TextAlign.Center).bgc("white").addText("→");
		if (TextUtility.textIsValid(causedby)) {
		    td1.add(HTML.Attr.v_title(causedby));
		    td2.add(HTML.Attr.v_title(causedby));
		}
		tr.add(td1, td2);
		if (r == 0) {
		    final EdbDoc.Container td3 = EdbDoc.createCell(rows, 1, EdbDoc.TextAlign.Left)
			.bgc(loc == T73.T73IN ? "#d0ffd0" : "#ffffff");
		    if (isDir) td3.add(FTV_folder, HTML.RawText.NBSpace);
		    td3.addText(fn + (isDir ? "/" : ""));
		    tr.add(td3);
		}
		tbody.add(tr);
		r++;
	    }
	    replicated = true;
	}
	return replicated;
    }
    
    /**
     * Renders all directories first, then all files, into one table body; the table is printed
     * even when nothing is replicated, and the return value tells the caller whether any row had a
     * source.
     */
    private static boolean makeReplicatedNote(EdbDoc doc, T73Realm realm, T73File myDir, List<T73File> dirList, List<T73File> fileList) {
	T73.T73Location loc = T73.whereIsIn(myDir);
	boolean replicated = false;
	final EdbDoc.Container body = EdbDoc.createTableBody();
	for (T73File aFile : dirList) {
	    if (makeReplicatedNote1(body, realm, loc, myDir, aFile, true)) replicated = true;
	}
	for (T73File aFile : fileList) {
	    if (makeReplicatedNote1(body, realm, loc, myDir, aFile, false)) replicated = true;
	}
	doc.print(
	    EdbDoc.createTable(HTML.Attr.v_class("repinfo"), HTML.Style.Width_p100, EdbDoc.TextSize.p85).bgc(T73Folder.getBGC(loc)).add(
		EdbDoc.createTableHead().add(
		    EdbDoc.createTableRow().add(
			EdbDoc.createCell(EdbDoc.CellType.Header).addText("複製元"),
			EdbDoc.createCell(EdbDoc.CellType.Header, HTML.Style.v_width("1px")),
			EdbDoc.createCell(EdbDoc.CellType.Header).addText("ファイル/フォルダ")
		    )
		),
		body
	    )
	);
	return replicated;
    }

    @Override
    String getFolderNoteID() {
        return ID_FOLDER_NOTE;
    }
    
    /**
     * Carries the folder and the entry lists into the grid operation; make must fill dirList and
     * fileList before it submits this object, because doOperation reads them.
     */
    private static class RepNoteMaker extends MediaOp implements Serializable {

	T73File dir;
	int     depth;
	T73User user;
	List<T73File> dirList;
	List<T73File> fileList;
	
	RepNoteMaker(T73File f, int d, T73User u) {
	    dir = f;
	    depth = d;
	    user = u;
	}

	@Override
	public boolean doOperation(MediaOp.Variable var, PrintWriter err) throws RMGridException {
	    StringWriter sw = new StringWriter();
	    PrintWriter  pw = new PrintWriter(sw);
	    EdbDoc doc = EdbDoc.getInstance(T73.edb, "HTML", pw);
	    boolean replicated = false;
	    // The governing realm is looked up through a "." child of the folder rather than the
	    // folder itself.
	    T73Realm realm = T73.t73manager.getGovernor(new T73File(dir, "."));
	    if (realm != null) {
                // Rendering proceeds when no user is given, when the folder is the realm's home,
                // or when the user may read it.
                if (user == null || realm.isHome(dir) || T73.t73manager.isReadableBy(dir, user)) {
		    T73Page.createCSS(
			"#container .contents table.repinfo thead tr th,",
			"#container .contents table.repinfo thead tr td,",
			"#container .contents table.repinfo tbody tr th,",
			"#container .contents table.repinfo tbody tr td { border-width:1px; border-style:solid; }",
			"#container .contents img { margin-top:0px; margin-bottom:0px; }"
		    ).print(doc);
		    doc.puts("<div class=\"contents\" style=\"border:none;\">\n");
		    replicated = T73FolderRepSrc.makeReplicatedNote(doc, realm, dir, dirList, fileList);
		    doc.puts("</div>\n");
		} else {
		    // Setting replicated here keeps this message from being replaced by the "nothing
		    // replicated" note below.
		    doc.print(EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません", EdbDoc.TextSize.p200));
		    replicated = true;
		}
	    } else {
		// Without a governor, replicated stays false, so the caller still receives the fallback
		// note.
		err.println("RepNoteMaker.doOperation: \"" + dir + "\"'s governor is not found.");
	    }
	    pw.close();
	    if (! replicated) {
		// Nothing was listed: replace the output with an explanatory note
		sw = new StringWriter();
		pw = new PrintWriter(sw);
		doc = EdbDoc.getInstance(T73.edb, "HTML", pw);
		// The fallback note says nothing was automatically replicated here and explains that
		// folder entries mean whole-folder replication, so files inside may still be replicated
		// individually.
		new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents, HTML.Style.Border_none, new HTML.Style("margin", "auto")).bgc(T73Folder.getBGC(T73.whereIsIn(dir))).add(
		    EdbDoc.createParagraph("他の場所から自動的に複製されたファイル/フォルダはありません．"),
		    new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_infoBox).add(
			EdbDoc.createParagraph("フォルダはフォルダ単位での複製の意味であり，フォルダ内にあるファイルについては，個別に複製されている可能性があります．")
		    )
		).print(doc);
		pw.close();
	    }
	    // The rendered text goes back only through the variable; the method returns true on every
	    // path, and problems are reported only on err.
	    var.setStringBuffer(new StringBuffer(sw.getBuffer()));
	    return true;
	}

	/**
	 * Entries starting with "." are skipped everywhere, and files starting with "@" are skipped
	 * too. Folders starting with "@" are kept, and entries that no longer exist are dropped.
	 */
	public StringBuffer make() {
	    fileList = new ArrayList<T73File>();
	    dirList  = new ArrayList<T73File>();
	    String [] list = dir.sortedList();
	    if (list != null && list.length >0) {
		for (String fn : list) {
		    if (fn.startsWith("."))
			continue;
		    final T73File aFile = dir.concatenate(fn);
		    if (aFile.exists()) {
			if (aFile.isFile()) {
			    if (! fn.startsWith("@"))
				fileList.add(aFile);
			} else if (aFile.isDirectory())
			    dirList.add(aFile);
		    }
		}
	    }
	    StringBuffer sb = null;
	    try {
		MediaOps task = new MediaOps(new MediaOp.Variable(), new MediaOp[] { this });
		// A null or error result is turned into an exception that is caught and logged, so make
		// returns null in that case.
		MediaOp.Variable  var  = T73.executeGridOps(task);
		if (var == null || var.isError()) {
		    throw new RMGridException("Failed to create RepSrc.");
		}
		sb = var.getStringBuffer();
	    } catch (RMGridException ex) {
		System.err.println("RepNoteMaker.make: " + ex);
	    }
	    return sb;
	}
    }

    public T73FolderRepSrc(T73File folder) {
	super(folder);
    }

    /**
     * Header and footer are added only when the note is not the top-level page.
     */
    public void makeRepNote(T73Page page, int depth, T73User user, boolean top) {
	final EdbDoc doc = page.getDoc();
	if (! top)
	    putFolderNoteHeader(doc, "Replication Source", folder);
	doc.puts(new RepNoteMaker(folder, depth, user).make());
	if (! top)
	    putFolderNoteFooter(doc, folder);
    }
}
