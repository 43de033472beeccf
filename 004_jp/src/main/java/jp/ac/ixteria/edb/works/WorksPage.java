/*
 * Writes one report page to several output formats at once. Each PageWriter pairs a file path, a
 * PrintWriter and an EdbPrint for one format. WorksPage forwards print, table, listing, buffer and
 * EOI calls to the writers whose bit is set both in the FMT given to open() and in the call's own
 * FMT filter. A page is constructed, which fixes its paths under the static storeDir, then open()
 * creates the files and writes headers, content is emitted, and close() ends each output. With
 * delayed writing on, waitWriters() blocks until the background closes and saves finish.
 */
package jp.ac.ixteria.edb.works;

import static jp.ac.ixteria.edb.doc.HTML.HorizontalRule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.print.Article;

/**
 *	ページ生成
 *
 */

public class WorksPage {
  public static String LightGRAY="#e0e0e0";
  public static String GRAY="#c0c0c0";

  /**
   * dir is storeDir joined with dir0, dir0 is the page's subdirectory relative to storeDir (null
   * for the shorter constructors), and fn is the base file name that each writer extends with its
   * own extension.
   */
  File dir;
  File dir0;
  String fn;
  public static final int MODE_3G=1;

  public File getDir(){ return dir; }
  public File getDir0(){ return dir0; }
  public String getFilename(){ return fn; }

   /**
    * Output state for one format: fmt is its single bit, name and forApp are the captions
    * createLinkToMedia shows, extension is added to the base path and encode is the file charset.
    * The PrintWriter exists only between open() and close(), and WorksPage.open() creates the
    * EdbPrint after the stream is opened.
    */
   static class PageWriter {
    private File path;
    private File path_tmp;
    private PrintWriter pw;
    EdbPrint ep;
    String name;
    String forApp;
    int fmt;
    private String extension;
    private String encode;
    private int mode;
    boolean isOpened(){ return pw!=null; }
    PageWriter(int f,String n,String fa,String e,String enc,int m){
      fmt=f;
      name=n;
      forApp=fa;
      extension=e;
      encode=enc;
      mode=m;
    }
    /**
     * A null base name leaves path null, which makes open() call openPrintWriter(null) and makes
     * close() skip the rename; e.g. base "out/list" with extension ".html" gives out/list.html.
     */
    void setPath(String fn){
      if(fn!=null) path=new File(fn+extension);
      else path=null;
    }
    /**
     * Output goes to path plus ".tmp" and only takes the final name when close() renames it. A
     * writer with no path, or with a null charset like the USS writer, is opened through
     * openPrintWriter(null), so it still counts as opened.
     */
    void open() throws FileNotFoundException,UnsupportedEncodingException {
      if(path==null || encode==null){
	pw=IOUtility.openPrintWriter(null);
      }else{
	path_tmp=new File(path+".tmp");
	pw=IOUtility.openPrintWriter(path_tmp,encode);
      }
    }
    /**
     * Clearing the EdbPrint makes isEnabled() false afterwards, so later print calls on the page
     * skip this writer.
     */
    void close(){
      if(pw!=null) pw.close();
      if(path!=null && path_tmp!=null) path_tmp.renameTo(path);
      path_tmp=null;
      pw=null;
      ep=null;
    }
    /**
     * Buffer filled by append(), separate from the stream; null entries are dropped, and get()
     * wraps the buffered items in a new Container.
     */
    private ArrayList<Content> l_contents=new ArrayList<Content>();
    public void append(Content ...cons){
      for(Content c:cons){
	if(c!=null) l_contents.add(c);
      }
    }
    public Container get(){
      return (new Container()).add(l_contents);
    }
    public void clear(){
      l_contents=new ArrayList<Content>();
    }
    public void put(Content ...contents){ clear(); append(contents); }
    /**
     * Builds the document on the current PrintWriter, so this has to run after open().
     */
    void createEdbPrint(EDB edb,String style,String dml){
      ep=EdbPrint.getInstance(edb,style,EdbDoc.getInstance(edb,dml,pw));
    }
    /**
     * Takes a ready-made document that does not write to the PrintWriter; open() uses it for the
     * USS writer.
     */
    void createEdbPrint(EDB edb,String style,EdbDoc doc){
      ep=EdbPrint.getInstance(edb,style,doc);
    }
    /**
     * True only when an EdbPrint exists and every given FMT shares a bit with this writer's single
     * bit; with no arguments it reduces to a null check. E.g. for the TEXT writer (bit 2) with
     * format HTML|TEXT, isEnabled(format,F_HTML) is false because F_HTML&2 is 0.
     */
    boolean isEnabled(FMT ...fmts){
      if(ep==null) return false;
      for(FMT f:fmts){
        if((f.fmt&fmt)==0){ return false; }
      }
      return true;
    }
  }
  /**
   * One writer per output format. The upper-case .CSV variant uses the MS932 charset, the binary
   * spreadsheet and word-processor formats use ISO-8859-1, and the USS writer has an empty
   * extension and no charset.
   */
  private PageWriter html=new PageWriter(FMT_HTML,"HTML","Web Browser",".html","UTF-8",MODE_3G);
  private PageWriter txt=new PageWriter(FMT_TEXT,"TEXT","Text Editor",".txt","UTF-8",MODE_3G);
  private PageWriter docx=new PageWriter(FMT_DOCX,"DOCX","Microsoft Word",".docx","ISO-8859-1",MODE_3G);
  private PageWriter csv_utf8=new PageWriter(FMT_CSV_utf8,"CSV(UTF-8)","Apple Numbers",".csv","UTF-8",0);
  private PageWriter csv_sjis=new PageWriter(FMT_CSV_sjis,"CSV","Microsoft Excel",".CSV","MS932",0);
  private PageWriter xls=new PageWriter(FMT_XLS,"XLS","Microsoft Excel",".xls","ISO-8859-1",0);
  private PageWriter xlsx=new PageWriter(FMT_XLSX,"XLSX","Microsoft Excel",".xlsx","ISO-8859-1",0);
  private PageWriter latex=new PageWriter(FMT_LaTeX,"TeX","LaTeX",".tex","UTF-8",MODE_3G);
  private PageWriter uss=new PageWriter(FMT_USS,"SS","UTLF","",null,0);
  /**
   * These return null before open() and after close(), because PageWriter.close() clears the
   * EdbPrint.
   */
  public EdbPrint getHTML(){ return html.ep; }
  public EdbPrint getTEXT(){ return txt.ep; }
  public EdbPrint getDOCX(){ return docx.ep; }
  public EdbPrint getXLSX(){ return xlsx.ep; }
  public EdbPrint getLaTeX(){ return latex.ep; }
  public EdbPrint getUSS(){ return uss.ep; }
  /**
   * Replacing the EdbPrint does not open the writer, and close() still skips writers that are not
   * opened.
   */
  public void setLaTeX(EdbPrint ep){ latex.ep=ep; }
  public void setUSS(EdbPrint ep){ uss.ep=ep; }
  /**
   * format is assigned only in open(), so this has to follow open(). Returns the bit's previous
   * state; e.g. with format HTML|TEXT, setEnable(F_TEXT,false) returns true and leaves HTML. Only
   * calls that pass format to isEnabled see the change; close() and createContent() ignore it.
   */
  public boolean setEnable(FMT f,boolean e){
    boolean p=(format.fmt&f.fmt)!=0;
    if(e) format.fmt|=f.fmt;
    else format.fmt&=~f.fmt;
    return p;
  }
  /**
   * Takes a raw int mask and is true when any bit is shared.
   */
  public boolean getEnabled(int f){ return (format.fmt&f)!=0; }
  /**
   * This order fixes every loop: createContent(EdbTuple) uses the first enabled writer in it, and
   * createLinkToMedia lists links in it. Java rejects a forward reference in a field initializer,
   * so this array has to stay below the writer fields.
   */
  private PageWriter[] writers={ uss, html, txt, docx, xls, xlsx, csv_utf8, csv_sjis, latex };

  /* 登録情報 */
  EDB edb;
  public EDB getEDB(){ return edb; }
  /**
   * Number of "../" steps from the page's directory up to storeDir, used for cross-directory links
   * and for the stylesheet and script paths.
   */
  int depth;
  public int getDepth(){ return depth; }

  /* WP -- WorksPage */
  String title="";
  public String getTitle(){ return title; }
  FMT format;
  public FMT getFormat(){ return format; }
  /**
   * Each format is one bit so sets combine with |; FMT_CSV is 16|32=48, FMT_SS is 8|48=56, and
   * FMT_ALL is (1<<10)-1=1023, covering bits 0 to 9.
   */
  public static final int FMT_none=0;
  public static final int FMT_HTML=1;
  public static final int FMT_TEXT=2;
  private static final int FMT_XLS=8;
  private static final int FMT_CSV_utf8=16;
  private static final int FMT_CSV_sjis=32;
  private static final int FMT_CSV=FMT_CSV_utf8|FMT_CSV_sjis;
  private static final int FMT_SS=FMT_XLS|FMT_CSV;
  public static final int FMT_LaTeX=64;
  public static final int FMT_USS=128;
  public static final int FMT_DOCX=256;
  public static final int FMT_XLSX=512;
  private static final int FMT_ALL=(1<<10)-1;
  /**
   * 1|2|64|128|256 = 451; FMT_WP below is 2|256 = 258.
   */
  public static final int FMT_UALL=FMT_HTML|FMT_TEXT|FMT_LaTeX|FMT_USS|FMT_DOCX;
  private static final int FMT_TCR = FMT_TEXT | FMT_CSV | FMT_DOCX;
  public static final int FMT_WP = FMT_TEXT | FMT_DOCX;
  /**
   * Bit-set wrapper; matches() is true when any bit is shared. The varargs constructors OR their
   * arguments, so an empty FMT array yields 0, which matches nothing.
   */
  public static class FMT {
    int fmt;
    public int getFMT(){ return fmt; }
    public boolean matches(int f){ return (fmt&f)!=0; }
    public boolean matches(FMT f){ return (fmt&f.fmt)!=0; }
    public FMT(int m){ fmt=m; }
    public FMT(int ...ms){ for(int m:ms) fmt|=m; }
    public FMT(FMT ...fmts){ for(FMT f:fmts) fmt|=f.fmt; }
  }
  /**
   * Default filter of the unfiltered print, table, append and EOI methods, so they reach every
   * format chosen at open().
   */
  private static final FMT F_ALL=new FMT(FMT_ALL);
  public static final FMT F_HTML=new FMT(FMT_HTML);
  public static final FMT F_TEXT=new FMT(FMT_TEXT);
  public static final FMT F_DOCX=new FMT(FMT_DOCX);
  public static final FMT F_LaTeX=new FMT(FMT_LaTeX);
  public static final FMT F_USS=new FMT(FMT_USS);
  public static final FMT F_XLSX=new FMT(FMT_XLSX);
  public static final FMT F_UALL=new FMT(FMT_UALL);
  public static final FMT F_WP=new FMT(FMT_WP);

  /* ROOT directory for storing pages */
  static String storeDir=".";

  public static void initialize(String dir){
    storeDir=dir;
  }
  /**
   * -1 sets every bit; each page copies this value in its constructor, so changing it later does
   * not affect pages already built.
   */
  static int globalUSSOutputMask=-1;
  public static void setGlobalUSSOutputMask(int mask){
    globalUSSOutputMask=mask;
  }
  /**
   * Passed to saveSpreadSheets in close() and tested in createLinkToMedia, where bit 2 adds an xls
   * link, 0x40 an xlsx link, 4 a .csv link and 8 a .CSV link.
   */
  int ussOutputMask=-1;
  public void setUSSOutputMask(int mask){
    ussOutputMask=mask;
  }

  private static USS.SaverMgr ussSaverMgr=null;
  private static TaskWorkers writerCloserMgr=null;

  static boolean delayWrite=false;
  /**
   * The pools are created once and never removed. close() tests writerCloserMgr, not delayWrite,
   * so after setDelayWrite(false) writers are still closed on the pool, while the USS saver is
   * passed only while delayWrite is true.
   */
  public static void setDelayWrite(boolean d){
    delayWrite=d;
    /* create worker manager */
    if(delayWrite && ussSaverMgr==null){
      ussSaverMgr=new USS.SaverMgr(64);
    }
    if(delayWrite && writerCloserMgr==null){
      writerCloserMgr=new TaskWorkers(16);
      writerCloserMgr.setTaskQueueSize(256);
    }
  }

  /**
   * Blocks until pending spreadsheet saves and queued writer closes have run.
   */
  public static void waitWriters(){
    if(ussSaverMgr!=null) ussSaverMgr.waitForWorkers();
    if(writerCloserMgr!=null) writerCloserMgr.waitForWorkers();
  }

  /**
   *	WorksPageの生成
   *	@param	ec	登録情報システム
   *	@param	d0	dir
   *	@param	dep	深さ
   *	@param	fn	ファイル名（拡張子抜き）
   */
  public WorksPage(EDB ec,File d0,int dep,String fn){
    edb=ec;
    this.fn=fn;
    dir0=d0;
    // E.g. storeDir "out", d0 "dept/a", dep 2, fn "list" gives out/dept/a/list.html,
    // out/dept/a/list.txt and so on, and depth 2 turns stylesheet links into "../../".
    dir=new File(storeDir+"/"+dir0);
    // Paths are fixed here, so changing storeDir later does not move this page.
    for(PageWriter wr:writers){
      wr.setPath(dir+"/"+fn);
    }
    depth=dep;
    ussOutputMask=globalUSSOutputMask;
  }

  /**
   *	WorksPageの生成
   *	@param	ec	登録情報システム
   *	@param	fn	ファイル名（拡張子抜き）
   */
  public WorksPage(EDB ec,String fn){
    edb=ec;
    this.fn=fn;
    // dir0 stays null, so links from other directories into this page add no subdirectory after
    // the "../" steps.
    dir=new File(storeDir);
    for(PageWriter wr:writers){
      wr.setPath(dir+"/"+fn);
    }
    depth=0;
    ussOutputMask=globalUSSOutputMask;
  }

  /**
   * Every path is null, so open() uses openPrintWriter(null) for each writer, and
   * createLinkToMedia lists no files for this page.
   */
  public WorksPage(EDB ec){
    edb=ec;
    this.fn=null;
    dir=new File(storeDir);
    for(PageWriter wr:writers){
      wr.setPath(null);
    }
    depth=0;
    ussOutputMask=globalUSSOutputMask;
  }

  /**
   *	LinkToの生成
   *	@param lpage	リンク先WorksPage
   *	@param anc	アンカー
   *	@param target	ターゲット
   *	@param text	テキスト
   *	@return  生成された Content
   */
  public Content createLinkTo(WorksPage lpage,String anc,String target,Content text){
    // A null target returns the text unlinked. Same-directory targets get a bare file name;
    // otherwise the URL climbs this page's depth and then enters the target's dir0. E.g. depth 1,
    // target dir0 "b", fn "x", anchor "s2" gives "../b/x.html#s2".
    if(lpage==null){ return text; }
    StringBuilder rurl=new StringBuilder();
    if(!dir.equals(lpage.dir)){
      for(int l=0;l<depth;l++){ rurl.append("../"); }
      if(lpage.dir0!=null){ rurl.append(lpage.dir0+"/"); }
    }
    rurl.append(lpage.fn.toString()+".html");
    if(TextUtility.textIsValid(anc)){
      rurl.append("#").append(anc);
    }
    Container con=text.linkTo(rurl);
    if(TextUtility.textIsValid(target)){
       con.add(HTML.Attr.v_target(target));
    }
    return con;
  }
  /**
   * Same URL rule as createLinkTo, but ending in .xlsx, with no anchor or target attribute.
   */
  public Content createLinkToXLSX(WorksPage lpage,Content text){
    if(lpage==null){ return text; }
    StringBuilder rurl=new StringBuilder();
    if(!dir.equals(lpage.dir)){
      for(int l=0;l<depth;l++){ rurl.append("../"); }
      if(lpage.dir0!=null){ rurl.append(lpage.dir0+"/"); }
    }
    rurl.append(lpage.fn.toString()+".xlsx");
    Container con=text.linkTo(rurl);
    return con;
  }
  public Content createLinkTo(WorksPage lpage,String anc,String target,CharSequence cap){
    return createLinkTo(lpage,anc,target,new Text(cap));
  }

  /**
   * Returns only the directory prefix from this page to the other one, or "" when both share a
   * directory.
   */
  private String getRelativePath(WorksPage to){
    StringBuilder rpath=new StringBuilder();
    if(!dir.equals(to.dir)){
      for(int l=0;l<depth;l++){ rpath.append("../"); }
      if(to.dir0!=null){ rpath.append(to.dir0+"/"); }
    }
    return rpath.toString();
  }

  /**
   * Called on the target page. A writer is listed only if it has an EdbPrint and a path, and its
   * bit is in both the requested formats and this page's format. The USS writer yields one link
   * per set ussOutputMask bit; every other writer yields one link to its file.
   */
  public Container createLinkToMedia(WorksPage from,FMT ...fmts){
    FMT fmt=new FMT(fmts);
    boolean printed=false;
    Container container=new Container();
    // The prefix is computed from the linking page, so its depth decides how many "../" steps come
    // first.
    String rpath=from.getRelativePath(this);
    for(PageWriter wr:writers){
      if(wr.ep==null) continue;
      if(((fmt.fmt)&(format.fmt)&wr.fmt)==0) continue;
      if(wr.path==null) continue;
      // Puts a comma and newline before every entry but the first; the USS branch keeps its own
      // out flag for its inner links.
      if(printed) container.add(new Text(", "),RawText.NewLine);
      if(wr.fmt==FMT_USS){
	boolean out=false;
	if((ussOutputMask&2)!=0){
	  // The USS path has an empty extension, so its name is the base name and each spreadsheet
	  // extension is added here.
	  container.add(new Text("Excel(xls)").linkTo(rpath+wr.path.getName()+".xls"));
	  container.add(EdbDoc.createBlock(" for Microsoft Excel",TextSize.p80));
	  out=true;
	}
	if((ussOutputMask&0x40)!=0){
	  if(out) container.add(new Text(", "),RawText.NewLine);
	  container.add(new Text("Excel(xlsx)").linkTo(rpath+wr.path.getName()+".xlsx"));
	  container.add(EdbDoc.createBlock(" for Microsoft Excel",TextSize.p80));
	  out=true;
	}
	if((ussOutputMask&4)!=0){
	  if(out) container.add(new Text(", "),RawText.NewLine);
	  container.add(new Text("CSV(UTF-8)").linkTo(rpath+wr.path.getName()+".csv"));
	  container.add(EdbDoc.createBlock(" for Apple Numbers",TextSize.p80));
	  out=true;
	}
	if((ussOutputMask&8)!=0){
	  if(out) container.add(new Text(", "),RawText.NewLine);
	  container.add(new Text("CSV").linkTo(rpath+wr.path.getName()+".CSV"));
	  container.add(EdbDoc.createBlock(" for Microsoft Excel",TextSize.p80));
	  out=true;
	}
      }else{
	container.add(new Text(wr.name).linkTo(rpath+wr.path.getName()));
	if(wr.forApp!=null){
	  container.add(EdbDoc.createBlock(" for "+wr.forApp,TextSize.p80));
	}
      }
      printed=true;
    }
    return container;
  }

  /**
   * Calls push and setLanguage(2) before delegating, and pop in finally, so the language change
   * does not carry over to later columns even if the superclass call throws.
   */
  public static class SSJapaneseColumn extends Article.csv {
    protected Content epCreate(EdbTC tc){
      ep.push();
      try{
	ep.setLanguage(2);
	return super.epCreate(tc);
      }finally{
	ep.pop();
      }
    }
  }

  /**
   * omitHeader drops the heading block and the body margin style; omitFooter drops the footer text
   * and the closing blockquote.
   */
  private boolean omitHeader=false;
  private boolean omitFooter=false;
  public static final int Btn_Normal=1;
  public static final int Btn_Small=2;
  public static final int Btn_Tiny=3;

  public void omitHeader(boolean o){ omitHeader=o; }
  public void omitFooter(boolean o){ omitFooter=o; }

   /**
    *	WPのOPEN/CLOSE
    */
  public boolean open(String tit){
    return open(tit,F_HTML);
  }
  public boolean open(String tit,FMT ...fmts){
    // format has to be set before the loop below and before setEnable or any print call; the
    // result of mkdirs is ignored.
    format=new FMT(fmts);
    /* タイトルの設定 */
    title=tit;
    /*	ディレクトリの作成	*/
    dir.mkdirs();
    /* file open */
    try{
      // On the first failure the remaining writers are not opened and false is returned.
      for(PageWriter wr:writers){
	if((format.fmt&wr.fmt)!=0) wr.open();
      }
    }catch(FileNotFoundException ex){
      System.err.println(ex);
      return false;
    }catch(UnsupportedEncodingException ex){
      System.err.println(ex);
      return false;
    }
    /* EdbPrintの生成 */
    if(html.isOpened()) html.createEdbPrint(edb,"STANDARD","HTML");
    if(txt.isOpened()) txt.createEdbPrint(edb,"STANDARD","PLAIN");
    if(docx.isOpened()) docx.createEdbPrint(edb,"STANDARD","DOCX");
    // Each spreadsheet writer registers SSJapaneseColumn for the same six article columns;
    // pw!=null is the same test as isOpened().
    if(xls.pw!=null){
      xls.createEdbPrint(edb,"SPREADSHEET","XLS");
      xls.ep.addXNSpi("SPREADSHEET","article.kind",SSJapaneseColumn.class);
      xls.ep.addXNSpi("SPREADSHEET","article.language",SSJapaneseColumn.class);
      xls.ep.addXNSpi("SPREADSHEET","article.invitation",SSJapaneseColumn.class);
      xls.ep.addXNSpi("SPREADSHEET","article.judge",SSJapaneseColumn.class);
      xls.ep.addXNSpi("SPREADSHEET","article.category",SSJapaneseColumn.class);
      xls.ep.addXNSpi("SPREADSHEET","article.organization",SSJapaneseColumn.class);
    }
    if(xlsx.pw!=null){
      xlsx.createEdbPrint(edb,"SPREADSHEET","XLSX");
      xlsx.ep.addXNSpi("SPREADSHEET","article.kind",SSJapaneseColumn.class);
      xlsx.ep.addXNSpi("SPREADSHEET","article.language",SSJapaneseColumn.class);
      xlsx.ep.addXNSpi("SPREADSHEET","article.invitation",SSJapaneseColumn.class);
      xlsx.ep.addXNSpi("SPREADSHEET","article.judge",SSJapaneseColumn.class);
      xlsx.ep.addXNSpi("SPREADSHEET","article.category",SSJapaneseColumn.class);
      xlsx.ep.addXNSpi("SPREADSHEET","article.organization",SSJapaneseColumn.class);
    }
    if(csv_utf8.isOpened()){
      csv_utf8.createEdbPrint(edb,"SPREADSHEET","CSV");
      csv_utf8.ep.addXNSpi("SPREADSHEET","article.kind",SSJapaneseColumn.class);
      csv_utf8.ep.addXNSpi("SPREADSHEET","article.language",SSJapaneseColumn.class);
      csv_utf8.ep.addXNSpi("SPREADSHEET","article.invitation",SSJapaneseColumn.class);
      csv_utf8.ep.addXNSpi("SPREADSHEET","article.judge",SSJapaneseColumn.class);
      csv_utf8.ep.addXNSpi("SPREADSHEET","article.category",SSJapaneseColumn.class);
      csv_utf8.ep.addXNSpi("SPREADSHEET","article.organization",SSJapaneseColumn.class);
    }
    if(csv_sjis.isOpened()){
      csv_sjis.createEdbPrint(edb,"SPREADSHEET","CSV");
      csv_sjis.ep.addXNSpi("SPREADSHEET","article.kind",SSJapaneseColumn.class);
      csv_sjis.ep.addXNSpi("SPREADSHEET","article.language",SSJapaneseColumn.class);
      csv_sjis.ep.addXNSpi("SPREADSHEET","article.invitation",SSJapaneseColumn.class);
      csv_sjis.ep.addXNSpi("SPREADSHEET","article.judge",SSJapaneseColumn.class);
      csv_sjis.ep.addXNSpi("SPREADSHEET","article.category",SSJapaneseColumn.class);
      csv_sjis.ep.addXNSpi("SPREADSHEET","article.organization",SSJapaneseColumn.class);
    }
    if(latex.isOpened()) latex.createEdbPrint(edb,"LaTeX","TeX");
    // This EdbPrint writes to an EdbDocUSS engine rather than the stream; close() saves that
    // engine's sheets to the base path.
    if(uss.pw!=null){
      uss.createEdbPrint(edb,"SPREADSHEET",EdbDoc.getInstance(edb,new EdbDocUSS()));
      uss.ep.addXNSpi("SPREADSHEET","article.kind",SSJapaneseColumn.class);
      uss.ep.addXNSpi("SPREADSHEET","article.language",SSJapaneseColumn.class);
      uss.ep.addXNSpi("SPREADSHEET","article.invitation",SSJapaneseColumn.class);
      uss.ep.addXNSpi("SPREADSHEET","article.judge",SSJapaneseColumn.class);
      uss.ep.addXNSpi("SPREADSHEET","article.category",SSJapaneseColumn.class);
      uss.ep.addXNSpi("SPREADSHEET","article.organization",SSJapaneseColumn.class);
    }
    /*	ページの書き始め	*/
    for(PageWriter wr:writers){
      // Every writer opened above has an EdbPrint by now; HTML is skipped because its prologue is
      // written by hand below.
      if(wr.isOpened() && wr.fmt!=FMT_HTML){ wr.ep.printStart(); }
    }
    // The HTML prologue is written only when the formats given to open() include FMT_HTML.
    if(html.ep==null) return true;
    html.ep.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
    html.ep.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
    html.ep.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
    html.ep.puts("\t<head>\n");
    html.ep.puts("\t\t<meta http-equiv=\"Pragma\" content=\"no-cache\" />\n");
    html.ep.puts("\t\t<meta http-equiv=\"Cache-Control\" content=\"no-cache\" />\n");
    html.ep.puts("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
    html.ep.puts("\t\t<meta http-equiv=\"Content-Style-Type\" content=\"text/css; charset=utf-8\" />\n");
    /* タイトルの作成 */
    html.ep.puts("\t\t<title>");
    html.ep.print(new Text(title));
    html.ep.puts("</title>\n");
    // The stylesheet href climbs depth levels so it resolves to the file makeCSS writes under
    // storeDir; e.g. depth 2 gives ../../edb-works.css. A null CSS_FN writes no link.
    if(CSS_FN!=null){
      html.ep.puts("\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"");
      for(int i=0;i<depth;i++) html.ep.puts("../");
      html.ep.puts(CSS_FN.toString());
      html.ep.puts("\" title=\"cms\">\n");
    }
    html.ep.puts("\t</head>\n");
    if(omitHeader) html.ep.puts("\t<body text=\"black\" bgcolor=\"white\">\n");
    else html.ep.puts("\t<body text=\"black\" bgcolor=\"white\" style=\"margin:0px 3%\">\n");
    // The script path is made relative in the same way as the stylesheet.
    if(JavaScript_FN!=null){
      StringBuilder path=new StringBuilder();
      for(int i=0;i<depth;i++) path.append("../");
      html.ep.print(HTML.createJavaScript(new File(path.toString()+JavaScript_FN)));
    }
    if(!omitHeader){
      html.ep.puts("<blockquote>\n");
      html.ep.print(EdbDoc.createHeading(2,title));
      // True when any format other than HTML was chosen; the bar then links to the sibling files
      // by bare name, since they share this page's directory.
      if((format.fmt&(~FMT_HTML))!=0){
	Container block=EdbDoc.createBlock(TextWeight.Bold).addText("[");
	if((format.fmt&FMT_TEXT)!=0) block.add(new Text("Text").linkTo(fn+".txt",Attr.Target_blank),new Text(" | "));
	if((format.fmt&FMT_DOCX)!=0) block.add(new Text("DOCX").linkTo(fn+".docx",Attr.Target_blank),new Text(" (for Microsoft Word) | "));
	if((format.fmt&FMT_XLSX)!=0) block.add(new Text("XLSX").linkTo(fn+".xlsx",Attr.Target_blank),new Text(" (for Microsoft Excel) | "));
	if((format.fmt&FMT_CSV_sjis)!=0) block.add(new Text("CSV").linkTo(fn+".CSV",Attr.Target_blank),new Text(" (for Microsoft Excel) | "));
	if((format.fmt&FMT_CSV_utf8)!=0) block.add(new Text("CSV").linkTo(fn+".csv",Attr.Target_blank),new Text(" (UTF8) | "));
	if((format.fmt&FMT_LaTeX)!=0) block.add(new Text("TeX").linkTo(fn+".tex",Attr.Target_blank),new Text(" | "),new Text("PDF").linkTo(fn+".pdf",Attr.Target_blank),new Text(" | "));
	if((format.fmt&FMT_USS)!=0) block.add(new Text("UTLF").linkTo(fn+".utlf",Attr.Target_blank),new Text(" | ") );
	block.add(new Text("(dir)").linkTo("./",Attr.Target_blank));
	html.ep.print(block.addText("]"));
      }
      html.ep.print(HorizontalRule);
    }
    return true;
  }

  /**
   * HTML gets its footer and closing tags; USS ends its document and saves its spreadsheets; the
   * others end and close either now or on the close pool.
   */
  public void close(){
    for(PageWriter wr:writers){
      if(!wr.isOpened()) continue;
      /*  ヘッダ/フッタの作成 */
      if(wr.fmt==FMT_HTML){
	if(wr.ep!=null){
	  if(!omitFooter){
	    wr.ep.print(HorizontalRule);
	    wr.ep.puts("<span style=\"font-size:small\">");
	    wr.ep.puts("本ページの内容は『徳島大学 教育・研究者情報データベース(EDB)』の登録内容を元に作成されています．");
	    wr.ep.puts("各組織のEDBへの情報登録が不完全な場合，実態を表す集計値になっていない可能性があります．");
	    // The timestamp comes from the EDB's current time, formatted by ChronoUtility.
	    wr.ep.puts("(Created by <b><i>徳島大学 IR室</i></b> at "+"<i>"+ChronoUtility.toDateTimeText(wr.ep.getEDB().getNow())+").");
	    wr.ep.puts("</span>\n");
	    wr.ep.puts("</blockquote>\n");
	  }
	  wr.ep.puts("\t</body>\n");
	  wr.ep.puts("</html>\n");
	}
	wr.close();
      }else if(wr.fmt==FMT_USS){
	if(wr.ep!=null){
	  wr.ep.printEnd();
	  if(wr.path!=null){
	    try{
	      // The engine is the EdbDocUSS set up in open(); an IOException from saving is printed
	      // and the writer is still closed below.
	      EdbDocUSS ss=(EdbDocUSS)wr.ep.getDoc().getEngine();
	      if(ss!=null){
		ss.getUSS().saveSpreadSheets(wr.path,ussOutputMask,delayWrite?ussSaverMgr:null);
	      }
	    }catch(IOException ex){
	      System.err.println(ex);
	    }
	  }
	}
	wr.close();
      }else if(wr.isEnabled()){
	if(writerCloserMgr!=null){
	  // The task receives wr as writer and does both printEnd and close, so close() can return
	  // before these files are complete; waitWriters() blocks until they are.
	  writerCloserMgr.startWorker((writer)->{
	    writer.ep.printEnd();
	    writer.close();
	  },wr,0);
	}else{
	  wr.ep.printEnd();
	  wr.close();
	}
      }
    }
  }

  /**
   *	リスト/表出力の開始/終了
   */
  public void listingStart(FMT fmt,int mode){
    for(PageWriter wr:writers){
      if(wr.isEnabled(format,fmt)){
	wr.ep.listingStart(mode);
      }
    }
  }
  public void listingEnd(FMT fmt){
    for(PageWriter wr:writers){
      if(wr.isEnabled(format,fmt)){
	wr.ep.listingEnd();
      }
    }
  }
  public void tableStart(FMT fmt,CharSequence name,int mode,int cols){
    for(PageWriter wr:writers){
      if(wr.isEnabled(format,fmt)){
	wr.ep.tableStart(mode,cols);
	// The title is printed right after each writer's table start.
	wr.ep.print(EdbDoc.createTableTitle(name));
      }
    }
  }
  public void tableEnd(FMT fmt){
    for(PageWriter wr:writers){
      if(wr.isEnabled(format,fmt)){
	wr.ep.tableEnd();
      }
    }
  }
  public void tableBodyStart(FMT fmt){
    for(PageWriter wr:writers){
      if(wr.isEnabled(format,fmt)){
	wr.ep.tableBodyStart();
      }
    }
  }
  public void tableBodyEnd(FMT fmt){
    for(PageWriter wr:writers){
      if(wr.isEnabled(format,fmt)){
	wr.ep.tableBodyEnd();
      }
    }
  }

  /**
   *	フォーマット制限
   */
  public Content limitFMT(FMT fmt,Content con){
    // Collects one DML name per matching writer; null is returned when none match, so callers can
    // skip the content.
    ArrayList<String> dmls=new ArrayList<String>();
    for(PageWriter wr:writers){
      if(wr.isEnabled(format,fmt)){ dmls.add(wr.ep.getDML()); }
    }
    if(dmls.isEmpty()) return null;
    return con.limitDML(dmls.toArray(new String[0]));
  }

  /**
   *	コンテンツ出力
   */
  public Content createContent(EdbEID e){
    // An invalid ID gives Text.Blank. Otherwise one copy is built per writer with an EdbPrint,
    // each limited to that writer's DML.
    if(!e.isValid()) return Text.Blank;
    Container container=new Container();
    for(PageWriter wr:writers){
      if(wr.isEnabled()){
	container.add(wr.ep.createContent(e).limitDML(wr.ep.getDML()));
      }
    }
    return container;
  }
  /**
   * Uses the document of the first writer in writers order that has an EdbPrint and returns
   * straight away. The edit links are limited to HTML, and Text.Blank is returned when no writer
   * is enabled.
   */
  public Content createContent(EdbTuple tuple){
    if(tuple==null) return Text.Blank;
    for(PageWriter wr:writers) if(wr.isEnabled()){
      Container container=new Container();
      container.add(EdbPrint.getInstance(edb,"STANDARD",wr.ep.getDoc()).createContent(tuple));
      /*  編集用リンクの添付  */
      if(tuple.eidIsValid()){
        container.add(
	  EdbDoc.createBlock(TextSize.p90).add(
	    new Text(" [")
	    ,new Text("EdbClient").linkTo(EDB.createEdbClientURL(tuple.eid()))
	    ,new Text(" | ")
	    ,new Text("EDB").linkTo(EDB.createWebBrowserURL(tuple.eid()),Attr.Target_blank)
	    ,new Text("]")
	    ).limitDML("HTML")
	);
      }
      return container;
    }
    return Text.Blank;
  }
  public Content createContent(EdbTuple tuple,String cxn){
    if(tuple==null) return Text.Blank;
    for(PageWriter wr:writers) if(wr.isEnabled()){
      return EdbPrint.getInstance(edb,"STANDARD",wr.ep.getDoc()).createContent(tuple,cxn);
    }
    return Text.Blank;
  }

  /**
   *	HTML出力
   */
  private void puts(FMT fmt,CharSequence s){
    // A null string is passed on as a null Content.
    for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.ep.print(s!=null?new RawText(s):null);
  }
  public void tableStart(CharSequence name,int mode,int cols){
    tableStart(F_ALL,name,mode,cols);
  }
  public void tableEnd(){
    tableEnd(F_ALL);
  }
  /**
   * Writes raw markup to the HTML writer only.
   */
  public void htmlPuts(CharSequence s){ puts(F_HTML,s); }

  /**
   *	コンテンツ出力
   */
  public void print(FMT fmt,Content ...contents){
    for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.ep.print(contents);
  }
  public void print(Content ...contents){ print(F_ALL,contents); }
  public void print(FMT fmt,Collection<Content> contents){
    // A null collection is ignored; it is converted to an array once for all writers.
    if(contents==null) return;
    Content[] array=contents.toArray(new Content[0]);
    for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.ep.print(array);
  }
  public void print(Collection<Content> contents){ print(F_ALL,contents); }

  /**
   *	コンテンツ追記
   */
  public void append(FMT fmt,Content ...contents){
    // Buffers into each matching writer's list instead of printing; get() reads the buffer back.
    for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.append(contents);
  }
  public void append(Content ...contents){ append(F_ALL,contents); }
  /**
   * Picks the writer by exact bit equality, so a combined mask such as FMT_CSV (48) matches none
   * and yields an empty Container.
   */
  public Container get(int fmt){
    for(PageWriter wr:writers) if(wr.fmt==fmt) return wr.get();
    return new Container();
  }
  public void put(FMT fmt,Content ...contents){
    for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.put(contents);
  }
  public void clear(FMT fmt){
    for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.clear();
  }

  /**
   *	EOIに関するメソッド群
   */
  public void clearEOI(FMT fmt){ for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.ep.clearEOI(); }
  public void clearEOI(){ clearEOI(F_ALL); }
  public void addEOI(FMT fmt,EdbEIDHolder eh){ for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.ep.addEOI(eh); }
  public void addEOI(EdbEIDHolder eh){ addEOI(F_ALL,eh); }
  public void addEOI(FMT fmt,Collection<EdbEID> eids){ for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.ep.addEOI(eids); }
  public void addEOI(Collection<EdbEID> eids){ addEOI(F_ALL,eids); }
  /**
   * Always copies from the other page's HTML EdbPrint, whatever formats are being filled here.
   */
  public void copyEOI(FMT fmt,WorksPage page){ for(PageWriter wr:writers) if(wr.isEnabled(format,fmt)) wr.ep.copyEOI(page.html.ep); }
  public void copyEOI(WorksPage page){ copyEOI(F_ALL,page); }

  /**
   *	リンクボタンの生成
   */
  public Content createLinkToEDB(EdbEIDHolder eh,int size){
    // Unknown sizes fall back to button1; e.g. Btn_Small gives the script call
    // linktoEDB(<eid>,'button2'); with eid()'s string form.
    String bn="button1";
    switch(size){
      case Btn_Normal: bn="button1"; break;
      case Btn_Small: bn="button2"; break;
      case Btn_Tiny: bn="button3"; break;
      default: bn="button1";
    }
    return HTML.createJavaScript("linktoEDB("+eh.eid()+",'"+bn+"');");
  }
  /**
   * Same size mapping as createLinkToEDB, calling linktoEdbClient instead.
   */
  public Content createLinkToEdbClient(EdbEIDHolder eh,int size){
    String bn="button1";
    switch(size){
      case Btn_Normal: bn="button1"; break;
      case Btn_Small: bn="button2"; break;
      case Btn_Tiny: bn="button3"; break;
      default: bn="button1";
    }
    return HTML.createJavaScript("linktoEdbClient("+eh.eid()+",'"+bn+"');");
  }
  /**
   * Same size mapping, calling edbSelector instead.
   */
  public Content createLinkToEDBBySelector(EdbEIDHolder eh,int size){
    String bn="button1";
    switch(size){
      case Btn_Normal: bn="button1"; break;
      case Btn_Small: bn="button2"; break;
      case Btn_Tiny: bn="button3"; break;
      default: bn="button1";
    }
    return HTML.createJavaScript("edbSelector("+eh.eid()+",'"+bn+"');");
  }

  /**
   * Both names are relative to storeDir; setting one to null removes the stylesheet link or script
   * from pages opened afterwards.
   */
  public static File CSS_FN=new File("edb-works.css");
  public static void setStyleSheet(File css){ CSS_FN=css; }
  public static File JavaScript_FN=new File("edb-works.js");
  public static void setJavaScript(File js){ JavaScript_FN=js; }

  /**
   * Writes through a ".tmp" file and renames it onto storeDir/fn; if the temporary file cannot be
   * opened the JVM exits with status 1.
   */
  private static void makeFile(File fn,CharSequence content){
    File path=new File(storeDir+"/"+fn);
    File path_tmp=new File(path+".tmp");
    PrintWriter pw=null;
    try{
      pw=IOUtility.openPrintWriter(path_tmp);
    }catch(FileNotFoundException ex){
      System.err.println(ex);
      System.exit(1);
    }
    pw.print(content);
    pw.close();
    path_tmp.renameTo(path);
  }
  /**
   * Writes to the current CSS_FN, so setStyleSheet has to come first when a different name is
   * wanted.
   */
  public static void makeCSS(CharSequence content){
    makeFile(CSS_FN,content);
  }
  public static void makeJavaScript(CharSequence content){
    makeFile(JavaScript_FN,content);
  }
}
