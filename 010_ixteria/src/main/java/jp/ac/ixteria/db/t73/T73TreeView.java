/*
 * Renders a folder's subfolders and files as a collapsible HTML table for a folder note.
 * makeTreeView optionally wraps the output in the folder-note header and footer and gets the table
 * text from TreeViewMaker.make(). make() submits the maker as a grid operation through
 * T73.executeGridOps, and doOperation then does the work. doOperation finds the folder's governing
 * realm, checks that the folder may be viewed, and fetches its usage tree. It then calls
 * makeTreeViewFolder, which recurses one layer per nested table down to tv_depth. The finished
 * HTML is returned as a StringBuffer in the Variable.
 */
package jp.ac.ixteria.db.t73;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

public class T73TreeView extends T73FolderNote {
  /**
   * Prefix for the ids of expandable rows and also the folder-note id returned by getFolderNoteID;
   * the top folder's third child row, for example, gets "folder-tree-view-2".
   */
  static final String ID_FOLDER_NOTE = "folder-tree-view";
  /**
   * Serializable because it is shipped as a grid operation; its three fields are its only input.
   */
  private static class TreeViewMaker extends MediaOp implements Serializable {
    T73File tv_folder;
    /**
     * Deepest layer that is rendered, where layer 0 holds the top folder's direct children; a
     * folder at the limit is summarised with icon counts instead of being expanded.
     */
    int tv_depth;
    /**
     * Null means no viewing user: the read check is skipped and links are relative; a non-null
     * user makes links absolute.
     */
    T73User tv_user;
    TreeViewMaker(T73File f, int d, T73User u) {
      tv_folder = f;
      tv_depth = d;
      tv_user = u;
    }
    @Override
    public boolean doOperation(Variable var, PrintWriter err) throws RMGridException {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      EdbDoc doc = EdbDoc.getInstance(T73.edb,"HTML",pw);
      T73Realm realm = T73.t73manager.getGovernor(new T73File(tv_folder,"."));
      if (realm!=null) {
        // Viewing is allowed when there is no user, when the folder is the realm's home, or when
        // the user can read it; otherwise a fixed notice is printed instead of the table.
        if (tv_user==null || realm.isHome(tv_folder) || T73.t73manager.isReadableBy(tv_folder,tv_user)) {
          T73FolderInfo.Usage usage = realm.retrieveFolderInfo(tv_folder);
          if (usage!=null) {
            T73.T73Location loc = T73.whereIsIn(tv_folder);
            // The background colour depends on where the folder lies, as reported by whereIsIn.
            doc.puts("<table style=\"width:100%; background-color:"+T73Folder.getBGC(loc)+"; font-size:8pt; font-weight:bold;\">\n");
            makeTreeViewFolder(doc, tv_folder, usage, 0, true, ID_FOLDER_NOTE);
            doc.puts("</table>\n");
          }
          else
            EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません",EdbDoc.TextSize.p200).print(doc);
        }
        else
          EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません",EdbDoc.TextSize.p200).print(doc);
      }
      else
        err.println("TreeViewMaker.doOperation: \""+tv_folder+"\"'s governor is not found.");
      // Closing the writer flushes it before its buffer is copied. This method returns true on
      // every path, so a missing governor yields an empty buffer plus a message on err.
      pw.close();
      var.setStringBuffer(new StringBuffer(sw.getBuffer()));
      return true;
    }
    /**
     * Returns the rendered HTML, or null after printing to stderr when the grid call fails or
     * reports an error.
     */
    public StringBuffer make() {
      StringBuffer sb = null;
      try {
        MediaOps task = new MediaOps(new MediaOp.Variable(), this);
        MediaOp.Variable var = T73.executeGridOps(task);
        if (var!=null && !var.isError())
          sb = var.getStringBuffer();
        else
          throw new RMGridException("Failed to create TreeView.");
      } catch(RMGridException ex) {
        System.err.println("TreeViewMaker.make: "+ex);
      }
      return sb;
    }
    /**
     * Emits one table row per subfolder, then this folder's files. Returns false without output
     * when layer exceeds tv_depth or usage is null. Example with tv_depth 1: children at layer 0
     * expand, their children at layer 1 are drawn, and grandchildren are only counted because
     * layer+1 = 2 exceeds 1.
     */
    private boolean makeTreeViewFolder(EdbDoc doc, T73File myDir, T73FolderInfo.Usage usage, int layer, boolean showFilenames, String folderId) {
      if (layer>tv_depth)
        return false;
      if (usage==null)
        return false;
      int no = 0;
      // consecutive empty folders below the top layer share one row
      boolean contRow = false;
      for (T73FolderInfo.Usage fi : usage.subFolders) {
        boolean showBelow = false;
        boolean containsFile = fi.containsFile();
        // Appending the child index to the parent's id keeps ids unique along each path and ties
        // the expander to the nested row it toggles.
        String id = folderId+"-"+(no++);
        // After an empty folder below the top layer, its cell stays open. A further empty folder
        // joins the same cell after two spaces, while a non-empty one closes that row and starts a
        // new one.
        if (contRow) {
          if (fi.isEmpty())
            doc.print(HTML.RawText.NBSpace,HTML.RawText.NBSpace);
          else {
            doc.puts("</td></tr>\n<tr><td colspan=\"2\">");
            contRow = false;
          }
        } else
          doc.puts("<tr><td colspan=\"2\">");
        // Without a user, a folder whose read restriction changed still gets a link, but its
        // contents are not listed.
        if (fi.readChanged && tv_user==null) {
          new EdbDoc.Container(
              EdbDoc.createBlock(EdbDoc.Attribute.NoWrap).add(
                  folderTreeViewLinkToFolder(myDir,fi.folder,fi.folder.getName(),tv_user!=null),
                  EdbDoc.createBlock("…(閲覧制限が変化しているためフォルダ内表示は省略)",EdbDoc.TextSize.p80,EdbDoc.TextWeight.Normal))
          ,HTML.RawText.NewLine).print(doc);
        }
        else if (fi.readChanged && !T73.t73manager.isReadableBy(fi.folder,tv_user)) {
          // A user who cannot read such a folder sees its name without a link.
          new EdbDoc.Container(
              EdbDoc.createBlock(EdbDoc.Attribute.NoWrap).add(
                  folderTreeViewNotLinkToFolder(myDir,fi.folder,fi.folder.getName(),tv_user!=null),
                  EdbDoc.createBlock("…(閲覧権限がありません)",EdbDoc.TextSize.p80,EdbDoc.TextWeight.Normal))
          ,HTML.RawText.NewLine).print(doc);
        }
        else if (fi.isEmpty()) {
          new EdbDoc.Container(
              EdbDoc.createBlock(EdbDoc.Attribute.NoWrap).add(
                  folderTreeViewLinkToFolder(myDir,fi.folder,fi.folder.getName(),tv_user!=null),
                  EdbDoc.createBlock("…(空)",EdbDoc.TextSize.p80,EdbDoc.TextWeight.Normal))
          ,HTML.RawText.NewLine).print(doc);
          // Below the top layer, continue skips the row close at the end of the loop, so the next
          // empty folder can share the open cell.
          if (layer>0) {
            contRow = true;
            continue;
          }
        }
        else if (layer+1>tv_depth) {
          // At the depth limit, the folder shows up to 10 folder icons and up to 10 file icons in
          // parentheses, separated by a comma only when both kinds are present.
          int size = fi.subFolders.size();
          EdbDoc.Container container = new EdbDoc.Container(HTML.RawText.NBSpace,new EdbDoc.Text("…("));
          if (size>0)
            container.add(folderTreeViewShowFolderIcons(size,10));
          if (size>0 && !fi.fileList.isEmpty())
            container.addText("，");
          if (!fi.fileList.isEmpty())
            container.add(folderTreeViewShowFileIcons(fi.fileList.size(),10));
          container.add(new EdbDoc.Text(")"),HTML.RawText.NBSpace);
          new EdbDoc.Container(folderTreeViewLinkToFolder(myDir,fi.folder,fi.folder.getName(),tv_user!=null),
              EdbDoc.createBlock(container,EdbDoc.TextSize.p80,EdbDoc.TextWeight.Normal)
          ).print(doc);
        }
        else {
          // A leaf folder with only files, when file names are not shown, gets up to 20 file icons
          // instead of an expander.
          if (fi.subFolders.isEmpty() && !showFilenames) {
            new EdbDoc.Container(
                folderTreeViewLinkToFolder(myDir,fi.folder,fi.folder.getName(),tv_user!=null),
                EdbDoc.createBlock(
                    new EdbDoc.Container(HTML.RawText.NBSpace,new EdbDoc.Text("…"),HTML.RawText.NBSpace),
                    EdbDoc.TextSize.p80,EdbDoc.TextWeight.Normal)
                ,folderTreeViewShowFileIcons(fi.fileList.size(),20),HTML.RawText.NBSpace
            ).print(doc);
          }
          else {
            folderTreeViewLinkToFolder(myDir,fi.folder,fi.folder.getName(),tv_user!=null).print(doc);
            doc.puts("&nbsp;");
            // The expander controls the nested row with this id; containsFile is passed here and
            // also decides whether that row starts visible.
            T73Folder.create_folder_expander(id, "table-row", containsFile).print(doc);
            showBelow = true;
          }
        }
        doc.puts("</td></tr>\n");
        contRow = false;
        if (showBelow) {
          // The nested row is shown initially only when the folder contains a file; otherwise it
          // starts with display:none.
          doc.puts("<tr id=\""+id+"\" style=\"display:"+(containsFile?"table-row":"none")+";\">");
          doc.print(EdbDoc.createCell(HTML.Style.v_width("24pt")).add(HTML.RawText.NBSpace,HTML.RawText.NBSpace));
          doc.puts("<td style=\"padding:0px;\">\n");
          doc.puts("<table style=\"width:100%; padding:0px; margin:0px;\">");
          // myDir stays the top folder through the recursion, so relative links from every depth
          // are resolved against the same directory.
          makeTreeViewFolder(doc, myDir, fi, layer+1, showFilenames, id);
          doc.puts("</table>");
          doc.puts("</td></tr>\n");
        }
      }
      // Closes a shared row left open when the loop ended on an empty folder.
      if (contRow)
        doc.puts("</td></tr>\n");
      // Files follow the subfolders, one two-column row per file name, or a single row of up to 20
      // icons when names are hidden.
      if (!usage.fileList.isEmpty()) {
        EdbDoc.Container container = new EdbDoc.Container();
        if (!showFilenames) {
          container.add(
              EdbDoc.createTableRow().add(
                  EdbDoc.createCell(1,2,folderTreeViewShowFileIcons(usage.fileList.size(),20))));
        }
        else {
          for (String fn : usage.fileList) {
            container.add(EdbDoc.createTableRow().add(
                    EdbDoc.createCell(1,2,folderTreeViewFile(usage.folder,fn,tv_user!=null),EdbDoc.TextWeight.Normal)));
          }
        }
        container.print(doc);
      }
      return true;
    }
  }

  public T73TreeView(T73File folder) { super(folder); }
  /**
   * When top is true the header and footer are omitted and only the table is written.
   */
  public void makeTreeView(T73Page page, int depth, T73User user, boolean top) {
    T73.whereIsIn(folder);
    EdbDoc doc = page.getDoc();
    if (!top)
      putFolderNoteHeader(doc,"Folder Tree View",folder);
    doc.puts(new TreeViewMaker(folder,depth,user).make());
    if (!top)
      putFolderNoteFooter(doc,folder);
  }
  @Override
  String getFolderNoteID() { return ID_FOLDER_NOTE; }
  /**
   * Folder names get a trailing "/". With absolute true, the link points to the target itself;
   * otherwise it points to the target's path below myDir. Both open in a new window.
   */
  private static EdbDoc.Content folderTreeViewLinkToFolder(T73File myDir, T73File target, String name, boolean absolute) {
    EdbDoc.Content con = new EdbDoc.Text(name+"/");
    if (absolute)
      con = con.linkTo(T73Folder.makeEncodedLink(target),HTML.Attr.Target_blank);
    else
      con = con.linkTo(T73Folder.makeEncodedLink(target.getDecendantPath(myDir)),HTML.Attr.Target_blank);
    return new EdbDoc.Container(FTV_folder,HTML.RawText.NBSpace,con);
  }
  private static EdbDoc.Content folderTreeViewNotLinkToFolder(T73File myDir, T73File target, String name, boolean absolute) {
    return new EdbDoc.Container(FTV_folder,HTML.RawText.NBSpace,new EdbDoc.Text(name+"/"));
  }
  private static EdbDoc.Content folderTreeViewFile(String name) {
    return new EdbDoc.Container(FTV_file_s,HTML.RawText.NBSpace,new EdbDoc.Text(name));
  }
  /**
   * With absolute true, only the base name is linked and the extension follows unlinked, so
   * "report.pdf" shows a "report" link then ".pdf". A dot is prepended only when the extension is
   * valid text.
   */
  private static EdbDoc.Content folderTreeViewFile(T73File folder, String name, boolean absolute) {
    if (absolute) {
      T73File path = new T73File(folder,name);
      String ext = path.getExtension();
      if (TextUtility.textIsValid(ext))
        ext = "."+ext;
      return new EdbDoc.Container(FTV_file_s,HTML.RawText.NBSpace,HTML.RawText.NBSpace,
              new EdbDoc.Text(path.getBaseName()).linkTo(
                      T73Folder.makeEncodedLink(path),new HTML.Style("margin-left","2em"),new HTML.Style("margin-right","2em")),
              new EdbDoc.Text(ext));
    }
    else
      return new EdbDoc.Container(FTV_file_s,HTML.RawText.NBSpace,new EdbDoc.Text(name));
  }
  /**
   * Draws at most max-1 icons, then adds "…" when num > max+1 and one more icon when num > max.
   * Traced with max 10: num 12 gives 9 icons, "…", 1 icon and "(12 folders)"; num 11 gives 10
   * icons; num 10 gives 9 icons; num 3 gives 3 icons.
   */
  private static EdbDoc.Content folderTreeViewShowFolderIcons(int num, int max) {
    EdbDoc.Container container = new EdbDoc.Container();
    for (int i=0; i<num && i<max-1; i++)
      container.add(FTV_folder);
    if (num>max+1)
      container.addText("…");
    if (num>max)
      container.add(FTV_folder);
    container.add(EdbDoc.createBlock("("+num+" folder"+(num>1?"s":"")+")",EdbDoc.TextSize.p90));
    return container;
  }
  /**
   * Same icon rule as folderTreeViewShowFolderIcons, using file icons and a "file(s)" label.
   */
  private static EdbDoc.Content folderTreeViewShowFileIcons(int num, int max) {
    EdbDoc.Container container = new EdbDoc.Container();
    for (int i=0; i<num && i<max-1; i++)
      container.add(FTV_file);
    if (num>max+1)
      container.addText("…");
    if (num>max)
      container.add(FTV_file);
    container.add(EdbDoc.createBlock("("+num+" file"+(num>1?"s":"")+")",EdbDoc.TextSize.p90));
    return container;
  }
}
