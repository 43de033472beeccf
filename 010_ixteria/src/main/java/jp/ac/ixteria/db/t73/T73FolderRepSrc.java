/*
 * Builds an HTML table showing, for each visible subfolder and file of a folder, where it was
 * replicated or imported from, or marking it as original. makeRepNote creates a RepNoteMaker,
 * whose make first collects the folder's entries and then runs the maker itself as a grid media
 * operation through T73.executeGridOps. The operation's doOperation renders the table into a
 * string buffer, which make returns and the page writes between an optional header and footer.
 * makeReplicatedNote visits folders before files and calls makeReplicatedNote1 once per entry. If
 * no entry turns out to be replicated, a fallback notice replaces the whole rendered output.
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

/**
 * 複製の元のリスト
 */
public class T73FolderRepSrc extends T73FolderNote {

	static final String ID_FOLDER_NOTE = "folder-replicated-source";
	@Override
	String getFolderNoteID() { return ID_FOLDER_NOTE; }

	/**
	 * Appends the rows for one entry and returns true when it has replication or import sets.
	 * Replication sets take priority, and import sets are shown only when there are none. Each row
	 * has three columns: the source, an arrow cell, and the entry itself.
	 */
	private static boolean makeReplicatedNote1(EdbDoc.Container tbody,T73Realm realm,T73.T73Location loc,T73File myDir,T73File aFile,boolean isDir) {
		boolean replicated = false;
		String fn = aFile.getName();
		List<T73Replication.RSet> rsets = realm.getSetOfReplicatedSource(aFile);
		List<T73Replication.ISet> isets = realm.getSetOfImportedSource(aFile);
		if(rsets.isEmpty() && isets.isEmpty()) {
			// オリジナル
			EdbDoc.Container tr = EdbDoc.createTableRow();
			// The original label spans one row and two columns, filling both the source column and
			// the arrow column.
			tr.add(EdbDoc.createCell(1,2,"(オリジナル)",EdbDoc.TextAlign.Center).bgc("#e0e0e0"));
			EdbDoc.Container con = new EdbDoc.Container();
			if(isDir) con.add(FTV_folder,HTML.RawText.NBSpace);
			con.add(new EdbDoc.Text(fn + (isDir?"/":"")));
			// The entry cell is green on the T73IN server and white elsewhere; the same rule is
			// repeated for the spanning cells below.
			tr.add(EdbDoc.createCell(con,EdbDoc.TextAlign.Left).bgc(loc==T73.T73IN?"#d0ffd0":"#ffffff"));
			tbody.add(tr);
			replicated = false;
		} else if(!rsets.isEmpty()) {
			// このフォルダ/ファイルに対する複製セットのリスト
			int rows = rsets.size();
			// Keeps the row span at least 1 so the spanning entry cell stays valid.
			if(rows==0) rows = 1;
			int r = 0;
			for(T73Replication.RSet ds : rsets) {
				T73File src = ds.getSource();
				T73File cause = ds.getCause();
				CharSequence causedby = "";
				// A tooltip naming the settings workbook is added only when the cause is that
				// workbook and this realm governs it.
				if("@T73複製設定.xls".equals(cause.getName()) && realm.isGovernor(cause)) {
					causedby = EdbDoc.textToDMLText(T73.edb,HTML.class,"複製設定: (ホーム)/" + realm.webToLocalPath(cause));
				}

				EdbDoc.Container tr = EdbDoc.createTableRow();
				// 複製元フォルダへのリンク
				T73File dir = src.getParentT73File();
				EdbDoc.Container td1 = EdbDoc.createCell(EdbDoc.TextAlign.Left).bgc("#d0ffd0");
				if(TextUtility.textIsValid(causedby)) td1.add(HTML.Attr.v_title(causedby));
				if(isDir) td1.add(FTV_folder, HTML.RawText.NBSpace);
				HTML.Tag linkto = new HTML.Tag("a");
				// On T73IN the link is the encoded relative path. Its label is "(ホーム)" for this
				// realm's own folders, the governing realm's name in brackets for another realm,
				// or the raw path when no governor is found.
				if(loc==T73.T73IN) {
					linkto.add(HTML.Attr.v_href(T73Folder.makeEncodedLink(dir) + "/"));
					if(realm.isGovernor(dir)) {
						linkto.add(new EdbDoc.Text("(ホーム)").fgc("#ff8000"));
						String lp = realm.webToLocalPath(dir);
						if(TextUtility.textIsValid(lp)) linkto.addText("/" + lp);
					} else {
						T73Realm div = realm.manager.getGovernor(src);
						if(div != null) {
							td1.add(HTML.Attr.v_title("集積"));
							linkto.add(new EdbDoc.Text("〔" + div.getName() + "〕").fgc("#ff8000"));
							String lp = realm.webToLocalPath(dir);
							if(TextUtility.textIsValid(lp)) linkto.addText("/" + lp);
						} else {
							linkto.addText(dir.toString());
						}
					}
				} else {
					// Off T73IN the link uses the absolute T73IN server URL and is always labelled
					// as home.
					td1.add(HTML.Attr.v_title("事務外閲覧")).addText("情報登録用サーバ:");
					linkto.add(HTML.Attr.v_href(T73.getServerURL(T73.T73IN,true) + T73Folder.makeEncodedLink(dir) + "/"));
					linkto.add(new EdbDoc.Text("(ホーム)").fgc("#ff8000"));
					String lp = realm.webToLocalPath(dir);
					if(TextUtility.textIsValid(lp)) linkto.addText("/" + lp);
				}
				// A trailing slash closes the folder path, and the link opens in the top frame.
				td1.add(linkto.addText("/").add(HTML.Attr.Target_top));
				// ファイル or フォルダ
				if(isDir) {
					td1.addText(src.getName() + "/");
				} else {
					String name = src.getName();
					// A source file with the same name as the entry is shown as "(同名)", for
					// example a.xls copied to a.xls.
					if(fn.equals(name)) {
						td1.add(new EdbDoc.Text("(同名)").fgc("#ff8000"));
					} else {
						td1.addText(name);
					}
				}
				tr.add(td1);
				EdbDoc.Container td2 = EdbDoc.createCell(EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap).bgc("white");
				if(TextUtility.textIsValid(causedby)) td2.add(HTML.Attr.v_title(causedby));
				// The final-version and PDF-conversion markers apply only to files, never to
				// folders.
				if(!isDir && ds.isFinalVersion()) {
					td2.add(EdbDoc.createBlock("(最終版)",EdbDoc.TextSize.p90));
				}
				if(!isDir && ds.isPDFConversion()) {
					td2.add(EdbDoc.createBlock("(PDF変換)",EdbDoc.TextSize.p90));
				}
				td2.addText("→");
				tr.add(td2);
				// this
				if(r == 0) {
					EdbDoc.Container td3 = EdbDoc.createCell(rows,1,EdbDoc.TextAlign.Left).bgc(loc==T73.T73IN?"#d0ffd0":"#ffffff");
					if(isDir) td3.add(FTV_folder, HTML.RawText.NBSpace);
					td3.addText(fn + (isDir?"/":""));
					tr.add(td3);
				}
				tbody.add(tr);
				r++;
			}
			replicated = true;
		} else {
			// このフォルダ/ファイルに対する集積セットのリスト
			int rows = isets.size();
			if(rows==0) rows = 1;
			int r = 0;
			// Import sources are plain strings, so they are shown as unlinked text on white.
			for(T73Replication.ISet ds : isets) {
				String src = ds.getSource();
				T73File cause = ds.getCause();
				CharSequence causedby = "";
				if("@T73複製設定.xls".equals(cause.getName()) && realm.isGovernor(cause)) {
					causedby = EdbDoc.textToDMLText(T73.edb,HTML.class,"複製設定: (ホーム)/" + realm.webToLocalPath(cause));
				}

				EdbDoc.Container tr = EdbDoc.createTableRow();
				EdbDoc.Container td1 = EdbDoc.createCell(EdbDoc.TextAlign.Left).bgc("#ffffff");
				if(isDir) td1.add(FTV_folder, HTML.RawText.NBSpace);
				td1.addText(src);
				EdbDoc.Container td2 = EdbDoc.createCell(EdbDoc.TextAlign.Center).bgc("white").addText("→");
				if(TextUtility.textIsValid(causedby)) {
					td1.add(HTML.Attr.v_title(causedby));
					td2.add(HTML.Attr.v_title(causedby));
				}
				tr.add(td1, td2);
				// this
				if(r == 0) {
					EdbDoc.Container td3 = EdbDoc.createCell(rows,1,EdbDoc.TextAlign.Left).bgc(loc==T73.T73IN?"#d0ffd0":"#ffffff");
					if(isDir) td3.add(FTV_folder, HTML.RawText.NBSpace);
					td3.addText(fn + (isDir?"/":""));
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
	 * The location is computed once from myDir and shared by all rows. The table is always
	 * printed, and the boolean tells the caller whether any entry had sets.
	 */
	private static boolean makeReplicatedNote(EdbDoc doc,T73Realm realm,T73File myDir,List<T73File>dirList,List<T73File>fileList) {
		T73.T73Location loc = T73.whereIsIn(myDir);
		boolean replicated = false;

		EdbDoc.Container body = EdbDoc.createTableBody();
		for(T73File aFile : dirList) {
			if(makeReplicatedNote1(body,realm,loc,myDir,aFile,true)) replicated = true;
		}
		for(T73File aFile : fileList) {
			if(makeReplicatedNote1(body,realm,loc,myDir,aFile,false)) replicated = true;
		}

		doc.print(
			EdbDoc.createTable(HTML.Attr.v_class("repinfo"),HTML.Style.Width_p100,EdbDoc.TextSize.p85).bgc(T73Folder.getBGC(loc)).add(
				EdbDoc.createTableHead().add(
					EdbDoc.createTableRow().add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("複製元"),
												EdbDoc.createCell(EdbDoc.CellType.Header,HTML.Style.v_width("1px")),
												EdbDoc.createCell(EdbDoc.CellType.Header).addText("ファイル/フォルダ"))),
				body));

		return replicated;
	}

	/**
	 * Runs as a grid operation, so the dirList and fileList fields must be filled by make before
	 * execution, because doOperation reads them.
	 */
	private static class RepNoteMaker extends MediaOp implements Serializable {
		T73File dir;
		int depth;
		T73User user;
		RepNoteMaker(T73File f,int d,T73User u) {
			dir = f;
			depth = d;
			user = u;
		}
		List<T73File> dirList;
		List<T73File> fileList;
		@Override
		public boolean doOperation(MediaOp.Variable variable,PrintWriter err) throws RMGridException {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			EdbDoc doc = EdbDoc.getInstance(T73.edb,"HTML",pw);
			boolean replicated = false;
			// The governing realm is looked up through the folder's "." child.
			T73Realm realm  = T73.t73manager.getGovernor(new T73File(dir,"."));
			if(realm != null) {
				// Content is shown when there is no user, when the folder is the realm's home, or
				// when the user can read it.
				if(user==null || realm.isHome(dir) || T73.t73manager.isReadableBy(dir,user)) {
					T73Page.createCSS("#container .contents table.repinfo thead tr th,",
									  "#container .contents table.repinfo thead tr td,",
									  "#container .contents table.repinfo tbody tr th,",
									  "#container .contents table.repinfo tbody tr td { border-width:1px; border-style:solid; }",
									  "#container .contents img { margin-top:0px; margin-bottom:0px; }"
									  ).print(doc);
					doc.puts("<div class=\"contents\" style=\"border:none;\">\n");
					replicated = makeReplicatedNote(doc,realm,dir,dirList,fileList);
					doc.puts("</div>\n");
				} else {
					doc.print(EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません",EdbDoc.TextSize.p200));
					// Set to true so the access-denied message is kept rather than replaced by the
					// fallback notice.
					replicated = true;
				}
			} else {
				// With no governor, replicated stays false, so the fallback notice is emitted
				// instead.
				err.println("RepNoteMaker.doOperation: \"" + dir + "\"'s governor is not found.");
			}
			pw.close(); // 忘れないでください，お願いします．
			// A fresh writer discards the table rendered so far, leaving only the "nothing
			// replicated" notice.
			if(!replicated) {
				sw = new StringWriter();
				pw = new PrintWriter(sw);
				doc = EdbDoc.getInstance(T73.edb,"HTML",pw);
				new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents,HTML.Style.Border_none,new HTML.Style("margin","auto")).bgc(T73Folder.getBGC(T73.whereIsIn(dir))).add(
					EdbDoc.createParagraph("他の場所から自動的に複製されたファイル/フォルダはありません．"),
					new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_infoBox).add(
						EdbDoc.createParagraph("フォルダはフォルダ単位での複製の意味であり，フォルダ内にあるファイルについては，個別に複製されている可能性があります．"))
					).print(doc);
				pw.close(); // 忘れないでください，お願いします．
			}
			// The rendered text is passed back through the variable, and the operation always
			// reports success.
			variable.setStringBuffer(new StringBuffer(sw.getBuffer()));
			return true;
		}
		/**
		 * Fills the entry lists, executes this object as a grid operation, and returns its
		 * rendered HTML, or null if the grid call fails.
		 */
		public StringBuffer make() {
			// populate file list
			fileList = new ArrayList<T73File>();
			dirList = new ArrayList<T73File>();
			String[] list = dir.sortedList();
			if(list != null && list.length > 0) {
				for(String fn : list) {
					// Dot-names are always skipped. Files starting with "@" are also excluded, but
					// folders starting with "@" are kept.
					if(fn.startsWith(".")) continue; // 隠しファイルを除く
					T73File aFile = dir.concatenate(fn);
					if(aFile.exists()) {
						if(aFile.isFile()) {
							if(!fn.startsWith("@")) fileList.add(aFile);
						} else if(aFile.isDirectory()) {
							dirList.add(aFile);
						}
					}
				}
			}

			StringBuffer sb = null;
			try {
				MediaOps task = new MediaOps(new MediaOp.Variable(),this);
				MediaOp.Variable variable = T73.executeGridOps(task);
				// A null or error result is turned into an exception, which is caught below, so sb
				// stays null.
				if(variable == null || variable.isError()) {
					throw new RMGridException("Failed to create RepSrc.");
				}
				sb = variable.getStringBuffer();
			} catch(RMGridException ex) { System.err.println("RepNoteMaker.make: " + ex); }

			return sb;
		}
	}

	public T73FolderRepSrc(T73File folder) {
		super(folder);
	}

	/**
	 * The header and footer are written only when the note is not at the top level.
	 */
	public void makeRepNote(T73Page page,int depth,T73User user,boolean top) {
		EdbDoc doc = page.getDoc();
		// header
		if(!top) putFolderNoteHeader(doc,"Replication Source",folder);

		// create the body in operation.
		RepNoteMaker repMaker = new RepNoteMaker(folder,depth,user);
		StringBuffer sb = repMaker.make();
		doc.puts(sb);

		// footer
		if(!top) putFolderNoteFooter(doc,folder);
	}
}
