package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * 中期目標・中期計画のPrinterクラス
 */
public abstract class MMPrinter<C extends Category> {
  MTMPEditorInf<C> editor;
  EDB edb;
  EdbDoc doc;
  EdbPrint ep;
  protected boolean bigdigit;
  protected boolean doLink;
  protected boolean makeHistory;
  
	public static class HTML<C extends Category> extends MMPrinter<C> {

    private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
    private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
    private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
    private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_80 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("80%");

		class RecentChange  implements Comparable<RecentChange>{
      ZonedDateTime dateTime;
      C category;
      RecentChange(ZonedDateTime dt,C cat){
        dateTime=dt;
        category=cat;
      }
      /**
       * Newest first, with ties broken by code name. A TreeSet built from these keeps only one
       * entry per equal date and code name.
       */
      @Override public int compareTo(RecentChange o) {
        int v = -dateTime.compareTo(o.dateTime);
        if(v!=0)return v;
        return category.getCodeName().compareTo(o.category.getCodeName());
      }
    }
    @Override public boolean printRecentChanges(int seconds){
      editor.getStorage();
      
      List<RecentChange> recentChanges = new ArrayList<>();
      for(C cat:editor.getMaster().getAllCategories(127)){
        ZonedDateTime dt = cat.getLastUpdate();
        // Keeps changes made less than seconds ago. A date after getPresent() gives a negative
        // span and is kept too.
        if(dt!=null && dt.until(getPresent(), ChronoUnit.SECONDS)<seconds){
          recentChanges.add(new RecentChange(dt,cat));
        }
      }
      
      // With no recent change, a single page reading "なし" is printed in place of per-category
      // pages.
      if(recentChanges.size()>0){
        for(RecentChange rc:new TreeSet<>(recentChanges)){
          createRecentChanges(rc.category,seconds).print(doc);
        }
      }else{
        createContainer(-1).add(
            createHeader("中期目標・中期計画 (最近の変更箇所)",false,null),
            new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(
                EdbDoc.createParagraph("なし")),
             createFooter()).print(doc);
      }
      return true;
    }
    
    public EdbDoc.Content createRecentChanges(C cat,int seconds){
      editor.getStorage();
      cat.retrieveContent();
      MTMPCommon.CategoryClass cc = cat.getCategoryClass();
      
      EdbDoc.Container container = createContainer(-1);
      container.add(
          createHeader("中期目標・中期計画 (最近の変更箇所) (計画コード: "+cat.getCodeName()+")",false,null));
             
      if(doLink){
        container.add(
            createLinktoDivision().add(
                createLinkToHierarchy(cat,"最近の変更箇所","state",52,-1,true,makeHistory)
                ));
      }
      
      EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents);
      
      EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
      table.add(EdbDoc.createTableRow().add(
          EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("項目"),
          EdbDoc.createCell(Style_width_10,EdbDoc.TextAlign.Center).addText(cc.classCode),
          EdbDoc.createCell(Style_width_80).addText(cc.classTitle)));
      MItem item = cat.getItemByName("中期目標");
      table.add(EdbDoc.createTableRow().add(
          EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText(item.getTitle()),
          EdbDoc.createCell(Style_width_10,EdbDoc.TextAlign.Center).addText(cc.code),
          EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
      item = cat.getItemByName("中期計画");
      table.add(EdbDoc.createTableRow().add(
          EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText(item.getTitle()),
          EdbDoc.createCell(Style_width_10,EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
          EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
      div.add(table);
      
      EdbDoc.Container thead = EdbDoc.createTableHead().add(
          EdbDoc.createTableRow().add(
              EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("年度/達成状況"),
              EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("項目"),
              EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("40%")).addText("変更前"),
              EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("40%")).addText("変更後")
          )
      );
      
      EdbDoc.Container tbody = EdbDoc.createTableBody();
      
      ZonedDateTime dt = cat.getLastUpdate();
      List<String> histories = cat.retrieveContentHistory();
      // Drops the first history entry, so the list must not be empty. The loop starts from
      // getLastUpdate(), which must be non-null.
      histories.remove(0);

      // 新しい履歴から順に，指定秒数以内の変更を並べる
      for(String h:histories){
        // Dates are shown in the system default zone.
        ZonedDateTime dt2 = dt.withZoneSameInstant(ZoneId.systemDefault());
        tbody.add(EdbDoc.createTableRow().add(
            EdbDoc.createCell(1,4).addText(getDateString(dt2))
        ));
        C cat0 = Category.getPast(cat,h);
        tbody.add(createRecentChangeYA(cat0,cat));
        cat = cat0;
        dt = ChronoUtility.ISO8601toDateTime(h);
        if(dt==null || dt.until(getPresent(), ChronoUnit.SECONDS)>seconds)break;
      }
      div.add(EdbDoc.createTable(Attr_width_100).add(thead,tbody));
      div.add(EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)",EdbDoc.TextSize.p80));
      container.add(div);
      container.add(createFooter());
      return container;
    }
    
    private EdbDoc.Content createRecentChange_status(int catmode,
        String name,String link,MSet set,MSet set0,String bgc
        ){
      boolean dr = set.isDraft();
      boolean dr0 = set0.isDraft();
      
      EdbDoc.Container list = new EdbDoc.Container();
      
      // A state row appears only when the draft flag differs between the two versions. An item row
      // appears only for enabled items whose text changed.
      if(dr!=dr0){
        list.add(EdbDoc.createTableRow().add(
            EdbDoc.createCell(EdbDoc.CellType.Header).addText(name),
            EdbDoc.createCell(EdbDoc.CellType.Header).addText("(状態)"),
            EdbDoc.createCell(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Center).bgc(bgc).add(dr0 ? new EdbDoc.Text("(案)").fgc("red").bgc("#ffe0e0") : EdbDoc.Text.Blank),
            EdbDoc.createCell(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Center).bgc(bgc).add(dr ? new EdbDoc.Text("(案)").fgc("red").bgc("#ffe0e0") : EdbDoc.Text.Blank)
        ));
      }
      for(MItem it:set.getItems()){
        if(!it.isEnabled(catmode))continue;
        String str0 = getText(set0.getItemDisplayValue(it));
        String str = getText(set.getItemDisplayValue(it));
        if(str0.equals(str))continue;
        List<String> lstr0 = new ArrayList<>(Arrays.asList(str0.split("\n")));
        List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));
        
        EdbDoc.Content con = new EdbDoc.Text(name);
        if(TextUtility.textIsValid(link)){
          con = con.linkTo(link);
        }
        
        EdbDoc.Container tr = EdbDoc.createTableRow().add(
            EdbDoc.createCell(EdbDoc.CellType.Header).add(con),
            EdbDoc.createCell(EdbDoc.CellType.Header).addText(it.getTitle()),
            EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).add(
                createHighlightTextContent(lstr0,lstr))
            ,EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).add(
                createHighlightTextContent(lstr,lstr0))
        );
      
        list.add(tr);
      }      
      return list;
    }
    
    private EdbDoc.Content createRecentChangeYA(C cat0,C cat){
      editor.getStorage();
      cat.retrieveContent();
      
      int catmode = cat.getMode();
      EdbDoc.Container list = new EdbDoc.Container();
      // Always six year slots. Void years and void achievements get a grey background.
      for(int y=0;y<6;y++){
        list.add(createRecentChange_status(catmode,
            cat.getNameOfJYear(y),
            "../"+cat.getCodeName()+"/report"+cat.getKeyOfYear(y)+".html",
            cat.getYSet(y),cat0.getYSet(y),cat.yearIsVoid(y)?"#c0c0c0":"white"
            ));
      }
      int achs = cat.getNumberOfAchievements();
      for(int a=0;a<achs;a++){
        list.add(createRecentChange_status(catmode,
            cat.getNameOfJAchievement(a),
            null,
            cat.getASet(a),cat0.getASet(a),cat.achievementIsVoid(a)?"#c0c0c0":"white"
            ));
      }
      return list;
    }
    
    // lref に対応する行が無い lstr の行を背景色で強調する
    private EdbDoc.Content createHighlightTextContent(List<String> lstr,List<String> lref){
      // Work on copies, because the loop below consumes both lists and the callers pass the same
      // pair again in swapped order.
      lstr=new ArrayList<>(lstr);
      lref=new ArrayList<>(lref);
      // String.split never yields an empty list ("".split("\n") gives [""]), so this branch is
      // reached only when a caller passes an empty list directly.
      if(lstr.size()>0 && lref.size()==0){
        return new EdbDoc.Text("《削除》").fgc("red");
      }else{
        EdbDoc.Container con = new EdbDoc.Container();
        while(lstr.size()>0 && lref.size()>0){
          String s = lstr.remove(0);
          String r = lref.get(0);
          if(s.equals(r)){
            con.addText(s);
            lref.remove(0);
          }else if(lref.contains(s)){
            int idx = lref.indexOf(s);
            con.addText(s);
            for(int i=0;i<=idx;i++){
              if(lref.size()>0)lref.remove(0);
            }
          }else{
            con.add(new EdbDoc.Text(s).bgc("#ffe0e0"));
          }
          // Separators go between lines only, never after the last one.
          if(lstr.size()>0)con.addText("\n");
        }
        while(lstr.size()>0){
          String s = lstr.remove(0);
          con.add(new EdbDoc.Text(s).bgc("#ffe0e0"));
          if(lstr.size()>0)con.addText("\n");
        }
        return con;
      }
    }
    
    
    private EdbDoc.Content createHighlightMValueContent(MValue mv1,MValue ref){
      String str = getText(mv1);
      String sref = getText(ref);
      List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));
      List<String> lsref = new ArrayList<>(Arrays.asList(sref.split("\n")));
      return createHighlightTextContent(lstr,lsref);
    }

    /**
     * HTML output is not produced here; false is returned.
     */
    @Override public boolean printMextYearPlan(int y) {
      return false;
    }
		
	}
  
	public static class DOCX<C extends Category> extends MMPrinter<C> {
    boolean A3=false;
    boolean landscape=false;
    float charPoint = 8f;

	  @Override public boolean is(String name){
	    return "DOCX".equals(name);
	  }
	  @Override public String getExtension(){
	    return ".docx";
	  }
	  
	  @Override protected String conversion(String text){
	    // A text that is only a half-width or full-width full stop becomes empty.
	    if(".".equals(text) || "．".equals(text)){
	      // 句点だけのテキストは出力しない
	      return "";
	    }
	    // Replaces U+223C (tilde operator) with U+301C (wave dash) everywhere in the text.
	    return text.replaceAll("\u223c", "\u301c");
    }
    
    private MyDOCX myDOCX;
    private PrintStream ps;
    /**
     * MyDOCX is built here from charPoint, bigdigit, A3 and landscape, so setCharPoint must be
     * called before open to take effect.
     */
    @Override public void open(File file)throws IOException {
      ps = EdbFile.openPrintStream(file);
      ep=EdbPrint.getInstance(edb,"STANDARD",
          doc = EdbDoc.getInstance(edb,myDOCX = new MyDOCX(
              charPoint,bigdigit,A3,landscape
              ),
              ps));
    }
    /**
     * ファイルを閉じる
     */
    @Override public void close() {
        ps.close();
    }
    
    @Override
    public void start(String title){
      ep.printStart(title);
    }
    @Override
    public void end(){
      ep.printEnd();
    }
	  
    @Override public void header(String title) {
    }
    
    @Override public void footer() {
    }
    
    @Override
    public void newPage(){
      newPage(false);
    }
    /**
     * force has no effect; every call adds a page break.
     */
    @Override
    public void newPage(boolean force){
      ep.print(EdbDoc.createNewPage());
    }
    @Override
    public void setPageTitle(String title){
    }
    
    /**
     * コンストラクタ
     */
    public DOCX(MTMPEditorInf<C> edt,EDB e,boolean a3,boolean ls){
      super(edt,e);
      A3 = a3;
      landscape = ls;
    }
    /**
     * A3 and landscape stay false with this constructor.
     */
    public DOCX(MTMPEditorInf<C> edt,EdbPrint p){
      super(edt,p);
    }
    public void setCharPoint(float p){
      charPoint = p;
    }
	  
    private EdbDoc.Container createCellNoBorder(int rows,int cols,EdbDoc.CellAlign align,Color back){
      // Border width 0.0 removes the cell border.
      EdbDoc.Container cell = EdbDoc.createCell(rows,cols,align,new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,null));
      if(back!=null)cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor(back));
      return cell;
    }
    private EdbDoc.Container createCell(int rows,int cols,EdbDoc.CellAlign align,Color back){
      EdbDoc.Container cell = EdbDoc.createCell(rows,cols,align);
      if(back!=null)cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor(back));
      return cell;
    }
    private EdbDoc.Container createCell(MMPrinter.MMCell mmcell,Color back){
      EdbDoc.Container cell = EdbDoc.createCell(mmcell.rows,mmcell.cols,mmcell.align);
      if(back!=null)cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor(back));
      return cell;
    }
    private EdbDoc.Container createCell(EdbDoc.CellAlign align,Color back){
      EdbDoc.Container cell = createCell(1,1,align,back);
      return cell;
    }
    private EdbDoc.Container createCell(String text,EdbDoc.CellAlign align,Color back){
      return createCell(align,back).addText(text);
    }
    private EdbDoc.Container createCell(int rows,int cols,String text,EdbDoc.CellAlign align,Color back){
      return createCell(rows,cols,align,back).addText(text);
    }
    private EdbDoc.Content createCell(MMPrinter.MMCell mmcell,String text,Color back){
      return createCell(mmcell,back).addText(text);
    }
    private EdbDoc.Content createCellNoBorder(int rows,int cols,String text,EdbDoc.CellAlign align,Color back){
      return createCellNoBorder(rows,cols,align,back).addText(text);
    }
    private EdbDoc.Container createCell(MValue mv,EdbDoc.CellAlign align,Color back){
      return createCell(getText(mv),align,back);
    }
    private EdbDoc.Content createCell(int rows,int cols,MValue mv,EdbDoc.CellAlign align,Color back){
      return createCell(rows,cols,getText(mv),align,back);
    }
      
    /**
     * DOCX master output is not produced here; false is returned.
     */
    @Override public boolean printMaster(C cat) {
			return false;
		}
    
    /**
     * getGrade and its variants must return 0 to 4, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] GradeBGC=new int[]{0xf0f0f0,0xffe0e0,0xffffc0,0xe0ffe0,0xc0ffff};
    Color getGradeBGC(C cat,YSet yset){
      return new Color(GradeBGC[getGrade(cat,yset)]);
    }
    Color getGradeBySelfBGC(C cat,YSet yset){
      return new Color(GradeBGC[getGradeBySelf(cat,yset)]);
    }
    Color getGradeByDirectorBGC(C cat,YSet yset){
      return new Color(GradeBGC[getGradeByDirector(cat,yset)]);
    }
    
    /**
     * getLevel and its variants must return 0 to 4, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] LevelBGC=new int[]{0xf0f0f0,0xffe0e0,0xffffc0,0xe0ffe0,0xc0ffff};
    Color getLevelBGC(C cat,ASet aset){
      return new Color(LevelBGC[getLevel(cat,aset)]);
    }
    Color getLevelBySelfBGC(C cat,ASet aset){
      return new Color(LevelBGC[getLevelBySelf(cat,aset)]);
    }
    Color getLevelByDirectorBGC(C cat,ASet aset){
      return new Color(LevelBGC[getLevelByDirector(cat,aset)]);
    }

    /**
     * Returns two bare cells, title and value, so the caller supplies the enclosing row. attrs are
     * applied to both cells.
     */
    private EdbDoc.Content createYearReport_item(MSet mset,
        String name,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2,EdbDoc.Attribute... attrs){
      MItem item = mset.getItemByName(name);
      return new EdbDoc.Container(
            createCell(item.getTitle(),align1,bgc1).add(attrs),
            createCell(getText(mset.getItemDisplayValue(item)),align2,bgc2).add(attrs)
        );
    }
    /**
     * Title and value go in two separate rows, title above value.
     */
    private EdbDoc.Container createYearReport_item2(MSet mset,
        String name,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2){
      MItem item = mset.getItemByName(name);
      return new EdbDoc.Container(
          EdbDoc.createTableRow().add(
              createCell(item.getTitle(),align1,bgc1)),
            EdbDoc.createTableRow().add(
                createCell(getText(mset.getItemDisplayValue(item)),align2,bgc2))
        );
    }
    private EdbDoc.Container createYearReport_item2(MSet mset,
        String name,EdbDoc.Container value,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2){
      MItem item = mset.getItemByName(name);
      return new EdbDoc.Container(
          EdbDoc.createTableRow().add(
              createCell(item.getTitle(),align1,bgc1)),
              EdbDoc.createTableRow().add(
                  createCell(align2,bgc2).add(value))
        );
    }
    
    private EdbDoc.Container createYearReport_type73archive(C cat,
        String name,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2,int y){
      EdbDoc.Container container = new EdbDoc.Container();
      MItem item = cat.getItemByName(name);
      container.add(createCell(align1,bgc1).addText(item.getTitle()));
      EdbDoc.Container cell = createCell(align2,bgc2).add(
        new EdbDoc.Text("登録用》 "),
        new EdbDoc.Text(cat.getType73ResourceURL(y,true)).linkTo(cat.getType73ResourceURL(y,true)),
        EdbDoc.Text.NewLine,
        new EdbDoc.Text("閲覧用》 "),
        new EdbDoc.Text(cat.getType73ResourceURL(y,false)).linkTo(cat.getType73ResourceURL(y,false))
    );
      // Document names are sorted with duplicates removed, one per line, after two full-width
      // spaces.
      for(String s:new TreeSet<>(editor.getStorage().getListOfDocuments(cat.getType73ResourcePath(y,true)))){
        cell.addText("\n　　"+s);
      }
      container.add(cell);
      return container;
    }
	}

	
}
