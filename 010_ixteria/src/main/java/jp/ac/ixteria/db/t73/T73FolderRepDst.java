/*
 * Renders, for each visible subfolder and file of a folder, a table of the places its replication
 * settings copy it to. makeRepNote asks RepNoteMaker.make for the markup and writes it to the
 * page, adding the base class header and footer when the note is a standalone page. make fills the
 * maker's dirList and fileList and then passes the maker, wrapped in MediaOps, to
 * T73.executeGridOps. That execution runs doOperation, which reads those lists, renders into a
 * string and stores it in the result Variable. Because doOperation depends on the lists, make must
 * fill them before execution. When no entry has a destination, a short message block replaces the
 * table.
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

public class T73FolderRepDst
	extends T73FolderNote
{
static final String ID_FOLDER_NOTE = "folder-replicated-destination";
/**
 * Adds the table rows for one entry and returns true only if it has at least one destination. With
 * no destinations, it writes one row whose grey cell spans the arrow and destination columns.
 * Otherwise it writes one row per destination, and the first row's name cell spans all of them.
 * For example, three destinations give a name cell with rowspan 3 and two further rows holding
 * only the arrow and destination cells.
 */
private static boolean makeReplicatedNote1(
	EdbDoc.Container tbody, T73Realm realm, T73.T73Location loc,
	T73File myDir, T73File aFile, boolean isDir)
{
	String fn = aFile.getName();
	List<T73Replication.RSet> dsts =
		realm.getSetOfReplicatedDestination(aFile, isDir);
	boolean replicated = false;
	if (dsts.isEmpty()) {
		// Green when the listed folder's location is T73.T73IN, white otherwise; the same rule
		// colours the spanning name cell below.
		EdbDoc.Container td =
			EdbDoc.createCell(EdbDoc.TextAlign.Left)
			.bgc((loc == T73.T73IN)?
				 "#d0ffd0": "#ffffff");
		if (isDir)
			td.add(FTV_folder, HTML.RawText.NBSpace);
		td.addText(fn + (isDir? "/": ""));
		tbody.add(EdbDoc.createTableRow()
				  .add(td, EdbDoc.createCell(1, 2, "(なし)", EdbDoc.TextAlign.Center)
					   .bgc("#e0e0e0")));
		replicated = false;
	} else {
		int rows = dsts.size(), r = 0;
		if (rows == 0)
			rows = 1;
		for (T73Replication.RSet ds: dsts) {
			T73File dst = ds.getDestination();
			T73File cause = ds.getCause();
			CharSequence causedby = "";
			// A tooltip naming the cause is built only when the cause is the governing realm's
			// replication settings sheet, shown by its path under the home folder.
			if ("@T73複製設定.xls".equals(cause.getName()) &&
				realm.isGovernor(cause))
				causedby = EdbDoc.textToDMLText(T73.edb, HTML.class,
											 "複製設定: (ホーム)/" +
											 realm.webToLocalPath(cause));
			EdbDoc.Container tr = EdbDoc.createTableRow();
			// Only the first row gets the name cell, so the later rows line up under its row span.
			if (r == 0) {
				EdbDoc.Container td1 =
					EdbDoc.createCell(rows, 1, EdbDoc.TextAlign.Left)
					.bgc((loc == T73.T73IN)?
						 "#d0ffd0": "#ffffff");
				if (isDir)
					td1.add(FTV_folder, HTML.RawText.NBSpace);
				td1.addText(fn + (isDir? "/": ""));
				tr.add(td1);
			}
			EdbDoc.Container td2 =
				EdbDoc.createCell(EdbDoc.TextAlign.Center, EdbDoc.Attribute.NoWrap)
				.bgc("white");
			if (TextUtility.textIsValid(causedby))
				td2.add(HTML.Attr.v_title(causedby));
			// The final-version and PDF-conversion markers apply only to files, never to folders.
			if (!isDir && ds.isFinalVersion())
				td2.add(EdbDoc.createBlock("(最終版)", EdbDoc.TextSize.p90));
			if (!isDir && ds.isPDFConversion())
				td2.add(EdbDoc.createBlock("(PDF変換)", EdbDoc.TextSize.p90));
			td2.addText("→");
			tr.add(td2);
			T73File dir = dst.getParentT73File();
			EdbDoc.Container td3 = EdbDoc.createCell(EdbDoc.TextAlign.Left);
			if (TextUtility.textIsValid(causedby))
				td3.add(HTML.Attr.v_title(causedby));
			if (isDir)
				td3.add(FTV_folder, HTML.RawText.NBSpace);
			HTML.Tag linkto = new HTML.Tag("a");
			// Destinations governed by this realm link home-relative. If they are in the outside
			// area, the link is prefixed with the outside server URL and given a white cell.
			// Otherwise the cell is green and the link relative. Destinations under another
			// governor show that realm's name in brackets, and those with no governor show the raw
			// directory path.
			if (realm.isGovernor(dst)) {
				if (realm.isInOutside(dst)) {
					td3.bgc("#ffffff");
					td3.add(HTML.Attr.v_title("事務外閲覧"))
						.addText("情報閲覧用サーバ:");
					linkto.add(HTML.Attr.v_href(T73.getServerURL(T73.T73OUT, false) +
												T73Folder.makeEncodedLink(dir) + "/"));
				} else {
					td3.bgc("#d0ffd0");
					linkto.add(HTML.Attr.v_href(T73Folder.makeEncodedLink(dir) + "/"));
				}
				linkto.add(new EdbDoc.Text("(ホーム)").fgc("#ff8000"));
				String lp = realm.webToLocalPath(dir);
				if (TextUtility.textIsValid(lp))
					linkto.addText("/" + lp);
			} else {
				td3.bgc("#d0ffd0");
				linkto.add(HTML.Attr.v_href(T73Folder.makeEncodedLink(dir) + "/"));
				T73Realm div = realm.manager.getGovernor(dst);
				if (div != null) {
					td3.add(HTML.Attr.v_title("集積"));
					linkto.add(new EdbDoc.Text("〔" + div.getName() + "〕").fgc("#ff8000"));
					String lp = realm.webToLocalPath(dir);
					if (TextUtility.textIsValid(lp))
						linkto.addText("/" + lp);
				} else
					linkto.addText(dir.toString());
			}
			td3.add(linkto
					.addText("/")
					.add(HTML.Attr.Target_top));
			// A file copied under its own name shows a marker instead of repeating the name.
			if (isDir)
				td3.addText(dst.getName() + "/");
			else {
				String name = dst.getName();
				if (fn.equals(name))
					td3.add(new EdbDoc.Text("(同名)").fgc("#ff8000"));
				else
					td3.addText(name);
			}
			tr.add(td3);
			tbody.add(tr);
			r ++;
		}
		replicated = true;
	}
	return replicated;
}
/**
 * Lists folders before files, all in one table body, and prints the table even when no row has a
 * destination. Returns true if any entry was replicated.
 */
private static boolean makeReplicatedNote(
	EdbDoc doc, T73Realm realm, T73File myDir,
	List<T73File> dirList, List<T73File> fileList)
{
	T73.T73Location loc = T73.whereIsIn(myDir);
	boolean replicated = false;
	EdbDoc.Container body = EdbDoc.createTableBody();
	for (T73File aFile: dirList) {
		if (makeReplicatedNote1(body, realm, loc, myDir, aFile, true))
			replicated = true;
	}
	for (T73File aFile: fileList) {
		if (makeReplicatedNote1(body, realm, loc, myDir, aFile, false))
			replicated = true;
	}
	// Three header columns: the entry name, a 1px arrow column and the destination.
	doc.print(EdbDoc.createTable(HTML.Attr.v_class("repinfo"), HTML.Style.Width_p100, EdbDoc.TextSize.p90)
			  .bgc(T73Folder.getBGC(loc))
			  .add(EdbDoc.createTableHead()
				   .add(EdbDoc.createTableRow()
						.add(EdbDoc.createCell(EdbDoc.CellType.Header)
							 .addText("ファイル/フォルダ"),
							 EdbDoc.createCell(EdbDoc.CellType.Header, HTML.Style.v_width("1px")),
							 EdbDoc.createCell(EdbDoc.CellType.Header)
							 .addText("複製先"))),
				   body));
	return replicated;
}
@Override
String getFolderNoteID() {
	return ID_FOLDER_NOTE;
}
private static class RepNoteMaker
	extends MediaOp
	implements Serializable
{
T73File dir;
int depth;
T73User user;
List<T73File> dirList, fileList;
RepNoteMaker(T73File dir, int depth, T73User user)
{
	this.dir = dir;
	this.depth = depth;
	this.user = user;
}
/**
 * Renders into a private StringWriter, so the result carries the markup as text; the governing
 * realm is looked up through the folder's "." entry.
 */
public boolean doOperation(Variable result, PrintWriter err)
	throws RMGridException
{
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	EdbDoc doc = EdbDoc.getInstance(T73.edb, "HTML", pw);
	boolean replicated = false;
	T73Realm realm = T73.t73manager.getGovernor(new T73File(dir, "."));
	if (realm != null) {
		// A null user skips the permission check, and the realm's home folder is always shown.
		if (user == null || realm.isHome(dir) ||
			T73.t73manager.isReadableBy(dir, user)) {
			T73Page.createCSS("#container .contents table.repinfo thead tr th,",
							  "#container .contents table.repinfo thead tr td,",
							  "#container .contents table.repinfo tbody tr th,",
							  "#container .contents table.repinfo tbody tr td { border-width:1px; border-style:solid; }",
							  "#container .contents img { margin-top:0px; margin-bottom:0px; }")
				.print(doc);
			doc.puts("<div class=\"contents\" style=\"border:none;\">\n");
			replicated = makeReplicatedNote(doc, realm, dir, dirList, fileList);
			doc.puts("</div>\n");
		} else {
			doc.print(EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません",
									  EdbDoc.TextSize.p200));
			// The denial message counts as replicated so that the fallback below does not
			// overwrite it.
			replicated = true;
		}
	} else
		err.println("RepNoteMaker.doOperation: \"" + dir +
					"\"'s governor is not found.");
	pw.close();
	// With no replicated entry, or with no governor found, the output so far is discarded and
	// replaced by the fallback message. A table made only of no-destination rows is therefore
	// never returned.
	if (!replicated) {
		sw = new StringWriter();
		pw = new PrintWriter(sw);
		doc = EdbDoc.getInstance(T73.edb, "HTML", pw);
		new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents, HTML.Style.Border_none,
						  new HTML.Style("margin", "auto"))
			.bgc(T73Folder.getBGC(T73.whereIsIn(dir)))
			.add(EdbDoc.createParagraph("他の場所に自動的に複製されているファイル/フォルダはありません．"),
				 new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_infoBox)
				 .add(EdbDoc.createParagraph("フォルダはフォルダ単位での複製の意味であり，" +
										  "フォルダ内にあるファイルについては，" +
										  "個別に複製されている可能性があります．")))
			.print(doc);
		pw.close();
	}
	// Always reports success; a missing governor is reported only through err.
	result.setStringBuffer(new StringBuffer(sw.getBuffer()));
	return true;
}
/**
 * Skips every name starting with "." and any file starting with "@", while keeping folders that
 * start with "@". Entries that no longer exist after listing are dropped. Returns null if grid
 * execution fails, after printing the error to standard error.
 */
public StringBuffer make() {
	fileList = new ArrayList<T73File>();
	dirList = new ArrayList<T73File>();
	String list[] = dir.sortedList();
	if (list != null && list.length > 0) {
		for (String fn: list) {
			if (fn.startsWith("."))
				continue;
			T73File aFile = dir.concatenate(fn);
			if (aFile.exists()) {
				if(aFile.isFile()) {
					if (!fn.startsWith("@"))
						fileList.add(aFile);
				} else if (aFile.isDirectory()) {
					dirList.add(aFile);
				}
			}
		}
	}
	StringBuffer sb = null;
	try {
		MediaOps task = new MediaOps(new MediaOp.Variable(), this);
		MediaOp.Variable result = T73.executeGridOps(task);
		// A null result and an error result are both turned into the exception, so one catch
		// handles them.
		if (result == null || result.isError())
			throw new RMGridException("Failed to create RepDst.");
		sb = result.getStringBuffer();
	} catch (RMGridException ex) {
		System.err.println("RepNoteMaker.make: " + ex);
	}
	return sb;
}
}
public T73FolderRepDst(T73File folder) {
	super(folder);
}
/**
 * When top is true, the markup is embedded in an existing page without a header or footer;
 * otherwise it forms a complete page.
 */
public void makeRepNote(T73Page page, int depth, T73User user, boolean top) {
	EdbDoc doc = page.getDoc();
	if (!top)
		putFolderNoteHeader(doc, "Replication Destination", folder);
	doc.puts(new RepNoteMaker(folder, depth, user).make());
	if (!top)
		putFolderNoteFooter(doc, folder);
}
}
