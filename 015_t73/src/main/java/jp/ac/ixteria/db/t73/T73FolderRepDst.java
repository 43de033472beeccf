/*
 * Builds an HTML note for a folder that lists, for each visible subfolder and file in it, the
 * places where replication copies it, or a notice when nothing is copied. makeRepNote creates a
 * RepNoteMaker. Its make() gathers the entries and runs the maker itself as a single MediaOp
 * through T73.executeGridOps. doOperation renders the HTML into a string and returns it as the
 * operation result. makeReplicatedNote adds table rows through makeReplicatedNote1, directories
 * first and then files. The resulting string goes into the page, wrapped in the folder-note header
 * and footer unless the note is at the top.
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
 * 複製先一覧
 */
public class T73FolderRepDst extends T73FolderNote{
  //複製先注記のID
  static final String ID_FOLDER_NOTE="folder-replicated-destination";
  @Override String getFolderNoteID(){return ID_FOLDER_NOTE;}
  //
  private static boolean makeReplicatedNote1(EdbDoc.Container tbody,T73Realm realm,T73.T73Location loc,T73File myDir,T73File aFile,boolean isDir){
    String fn=aFile.getName();
    //複製されたものは複数の所に行くことがある
    List<T73Replication.RSet> dsts=realm.getSetOfReplicatedDestination(aFile,isDir);
    boolean replicated;
    // With no destination, one row holds the name cell and a grey "(なし)" cell spanning two
    // columns, so it covers both the arrow column and the destination column.
    if(dsts.isEmpty()){
      replicated=false;
      EdbDoc.Container td=EdbDoc.createCell(EdbDoc.TextAlign.Left).bgc(loc==T73.T73IN?"#d0ffd0":"#ffffff");
      if(isDir)td.add(FTV_folder,HTML.RawText.NBSpace);
      td.addText(fn+(isDir?"/":""));
      tbody.add(EdbDoc.createTableRow().add(
        td,
        EdbDoc.createCell(1,2,"(なし)",EdbDoc.TextAlign.Center).bgc("#e0e0e0")
      ));
    }else{//複製あり
      replicated=true;
      // rows becomes the rowspan of the name cell, so three destinations give a name cell that is
      // three rows tall.
      int rows=dsts.size();
      int r=0;
      if(rows==0)rows=1;
      for(T73Replication.RSet ds:dsts){
        T73File dst=ds.getDestination();
        T73File cause=ds.getCause();
        CharSequence causedby="";
        // A tooltip text is built only when the cause is the governed settings file
        // "@T73複製設定.xls". Otherwise causedby stays empty and no title attributes are added to the
        // arrow and destination cells.
        if("@T73複製設定.xls".equals(cause.getName())&&realm.isGovernor(cause)){
          causedby=EdbDoc.textToDMLText(T73.edb,HTML.class,"複製設定: (ホーム)/"+realm.webToLocalPath(cause));
        }
        EdbDoc.Container tr=EdbDoc.createTableRow();
        // Only the first row of a source emits the name cell. Later rows rely on its rowspan, and
        // emitting it again would shift their columns.
        if(r==0){//最初の一行目ならば通常レイアウトしてよい
          EdbDoc.Container td1=EdbDoc.createCell(rows,1,EdbDoc.TextAlign.Left).bgc(loc==T73.T73IN?"#d0ffd0":"#ffffff");
          if(isDir)td1.add(FTV_folder,HTML.RawText.NBSpace);
          td1.addText(fn+(isDir?"/":""));
          tr.add(td1);
        }
        //
        EdbDoc.Container td2=EdbDoc.createCell(EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap).bgc("white");
        if(TextUtility.textIsValid(causedby))td2.add(HTML.Attr.v_title(causedby));
        // The final-version and PDF-conversion markers are shown only for files, never for
        // directories.
        if(!isDir&&ds.isFinalVersion())td2.add(EdbDoc.createBlock("(最終版)",EdbDoc.TextSize.p90));
        if(!isDir&&ds.isPDFConversion())td2.add(EdbDoc.createBlock("(PDF変換)",EdbDoc.TextSize.p90));
        td2.addText("→");
        tr.add(td2);
        T73File dir=dst.getParentT73File();
        EdbDoc.Container td3=EdbDoc.createCell(EdbDoc.TextAlign.Left);
        if(TextUtility.textIsValid(causedby))td3.add(HTML.Attr.v_title(causedby));
        if(isDir)td3.add(FTV_folder,HTML.RawText.NBSpace);
        HTML.Tag linkto=new HTML.Tag("a");
        // For a destination governed by this realm, the link reads "(ホーム)" plus the local path.
        // Outside destinations get an absolute link to the T73OUT server on white. Inside
        // destinations get a relative link on green.
        if(realm.isGovernor(dst)){
          if(realm.isInOutside(dst)){
            td3.bgc("#ffffff");
            td3.add(HTML.Attr.v_title("事務外閲覧")).addText("情報閲覧用サーバ:");
            linkto.add(HTML.Attr.v_href(T73.getServerURL(T73.T73OUT,false)+T73Folder.makeEncodedLink(dir)+"/"));
          }else{
            td3.bgc("#d0ffd0");
            linkto.add(HTML.Attr.v_href(T73Folder.makeEncodedLink(dir)+"/"));
          }
          linkto.add(new EdbDoc.Text("(ホーム)").fgc("#ff8000"));
          String lp=realm.webToLocalPath(dir);
          if(TextUtility.textIsValid(lp))linkto.addText("/"+lp);
        }else{
          td3.bgc("#d0ffd0");
          linkto.add(HTML.Attr.v_href(T73Folder.makeEncodedLink(dir)+"/"));
          // For a destination in another realm, that realm's name is shown in brackets. If no
          // governor is found, the raw directory path is shown instead.
          T73Realm div=realm.manager.getGovernor(dst);
          if(div!=null){
            td3.add(HTML.Attr.v_title("集積"));
            linkto.add(new EdbDoc.Text("\u3014"+div.getName()+"\u3015").fgc("#ff8000"));
            String lp=realm.webToLocalPath(dir);
            if(TextUtility.textIsValid(lp))linkto.addText("/"+lp);
          }else{
            linkto.addText(dir.toString());
          }
        }
        // The link text always ends with "/" and opens in the top frame. The destination name
        // follows outside the link.
        td3.add(linkto.addText("/").add(HTML.Attr.Target_top));
        if(isDir){
          td3.addText(dst.getName()+"/");
        }else{
          String name=dst.getName();
          // A file copied under its source's name is shown as "(同名)" rather than repeating the
          // name.
          if(fn.equals(name)){
            td3.add(new EdbDoc.Text("(同名)").fgc("#ff8000"));
          }else{
            td3.addText(name);
          }
        }
        tr.add(td3);
        //
        tbody.add(tr);
        r++;
      }
    }
    // True only when at least one destination row was added for this entry.
    return replicated;
  }
  //
  private static boolean makeReplicatedNote(EdbDoc doc,T73Realm realm,T73File myDir,List<T73File> dirList,List<T73File> fileList){
    // loc picks the background colours for both the rows and the table.
    T73.T73Location loc=T73.whereIsIn(myDir);
    boolean replicated=false;
    EdbDoc.Container body=EdbDoc.createTableBody();
    // Every entry gets a row. replicated becomes true if any entry has at least one destination.
    for(T73File aFile:dirList){
      if(makeReplicatedNote1(body,realm,loc,myDir,aFile,true))replicated=true;
    }
    for(T73File aFile:fileList){
      if(makeReplicatedNote1(body,realm,loc,myDir,aFile,false))replicated=true;
    }
    //
    doc.print(
      EdbDoc.createTable(HTML.Attr.v_class("repinfo"),HTML.Style.Width_p100,EdbDoc.TextSize.p90).bgc(T73Folder.getBGC(loc)).add(
        EdbDoc.createTableHead().add(
          EdbDoc.createTableRow().add(
            EdbDoc.createCell(EdbDoc.CellType.Header).addText("ファイル/フォルダ"),
            EdbDoc.createCell(EdbDoc.CellType.Header,HTML.Style.v_width("1px")),
            EdbDoc.createCell(EdbDoc.CellType.Header).addText("複製先")
          )
        ),
        body
      )
    );
    return replicated;
  }
  //
  private static class RepNoteMaker extends MediaOp implements Serializable{
    T73File dir;
    int depth;
    T73User user;
    /**
     * Filled by make() before the operation is submitted; doOperation reads them, so make must run
     * first.
     */
    List<T73File> dirList,fileList;
    //
    RepNoteMaker(T73File f,int d,T73User u){dir=f;depth=d;user=u;}
    @Override public boolean doOperation(Variable result,PrintWriter err)throws RMGridException{
      StringWriter sw=new StringWriter();
      PrintWriter pw=new PrintWriter(sw);
      EdbDoc doc=EdbDoc.getInstance(T73.edb,"HTML",pw);
      //
      boolean replicated=false;
      // The governor is looked up for the folder's "." entry. If none is found, only an error line
      // is written, replicated stays false, and the no-replication notice is produced instead.
      T73Realm realm=T73.t73manager.getGovernor(new T73File(dir,"."));
      if(realm!=null){
        // The table is shown when there is no user, when the folder is the realm's home, or when
        // the user can read it.
        if(user==null||realm.isHome(dir)||T73.t73manager.isReadableBy(dir,user)){
          T73Page.createCSS(
            "#container .contents table.repinfo thead tr th,",
            "#container .contents table.repinfo thead tr td,",
            "#container .contents table.repinfo tbody tr th,",
            "#container .contents table.repinfo tbody tr td { border-width:1px; border-style:solid; }",
            "#container .contents img { margin-top:0px; margin-bottom:0px; }"
          ).print(doc);
          doc.puts("<div class=\"contents\" style=\"border:none;\">\n");
          replicated=makeReplicatedNote(doc,realm,dir,dirList,fileList);
          doc.puts("</div>\n");
        }else{
          doc.print(EdbDoc.createBlock("フォルダが無い，または閲覧権限がありません",EdbDoc.TextSize.p200));
          // Setting replicated to true keeps the access message from being replaced by the
          // no-replication notice below.
          replicated=true;//例外のときにはフォルダや転送があるようにしておく
        }
      }else{
        err.println("RepNoteMaker.doOperation: \""+dir+"\"'s governor is not found.");
      }
      pw.close();
      //
      if(!replicated){
        sw=new StringWriter();
        pw=new PrintWriter(sw);
        doc=EdbDoc.getInstance(T73.edb,"HTML",pw);
        //
        new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents,HTML.Style.Border_none,new HTML.Style("margin","auto")).bgc(T73Folder.getBGC(T73.whereIsIn(dir))).add(
          EdbDoc.createParagraph("他の場所に自動的に複製されているファイル/フォルダはありません．"),
          new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_infoBox).add(
            EdbDoc.createParagraph("フォルダはフォルダ単位での複製の意味であり，フォルダ内にあるファイルについては，個別に複製されている可能性があります．")
          )
        ).print(doc);
        pw.close();
      }
      //
      result.setStringBuffer(new StringBuffer(sw.getBuffer()));
      return true;
    }
    public StringBuffer make(){
      fileList=new ArrayList<T73File>();
      dirList=new ArrayList<T73File>();
      String[] list=dir.sortedList();
      // sortedList may return null, which leaves both lists empty.
      if(list!=null&&list.length>0){//有効なファイル名だけを上げる
        for(String fn:list){
          // Names starting with "." are skipped for both files and directories.
          if(fn.startsWith("."))continue;
          T73File aFile=dir.concatenate(fn);
          if(aFile.exists()){
            if(aFile.isFile()){
              // Only files starting with "@" are skipped; directories starting with "@" are still
              // listed.
              if(fn.startsWith("@"))continue;//@で始まるファイルは無視
              fileList.add(aFile);
            }else if(aFile.isDirectory())dirList.add(aFile);
          }
        }
      }
      //
      StringBuffer sb=null;
      try{
        MediaOps task=new MediaOps(new Variable(),new MediaOp[]{this});
        Variable result=T73.executeGridOps(task);
        // A null or error result is turned into an exception, which is caught below, so make
        // returns null.
        if(result==null||result.isError())throw new RMGridException("Failed to create RepDst.");
        sb=result.getStringBuffer();
      }catch(RMGridException ex){
        System.err.println("RepNoteMaker.make: "+ex);
      }
      return sb;
    }
  }
  //
  public T73FolderRepDst(T73File folder){
    super(folder);
  }
  /**
   * When top is true, the header and footer are left out and only the generated note is written.
   */
  public void makeRepNote(T73Page page,int depth,T73User user,boolean top){
    EdbDoc doc=page.getDoc();
    if(!top)putFolderNoteHeader(doc,"Replication Destination",folder);
    //
    doc.puts(new RepNoteMaker(folder,depth,user).make());
    //
    if(!top)putFolderNoteFooter(doc,folder);
  }
}
