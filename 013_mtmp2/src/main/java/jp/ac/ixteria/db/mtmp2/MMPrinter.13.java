package jp.ac.ixteria.db.mtmp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public abstract class MMPrinter<C extends Category> {

  MTMPEditorInf<C> editor;
  
  EDB edb;
  EdbDoc doc;
  int mtmpVersion;

  public static boolean grapher_enable = false;

  protected boolean doLink;
  protected boolean makeHistory;

  public static class GradeCount {
    public int plans;
    public int[] plan = new int[5];
    public int divisions;
    public int[] division = new int[5];
    public HashMap<String,MMPrinter.GradeCount1> mgrs = new HashMap<String,MMPrinter.GradeCount1>();
  }

  public static class HTML<C extends Category> extends MMPrinter<C> {
  
    private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
    private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;

    static final String[] LevelBGC = { "#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff" };

    private ArrayList<EdbDoc.Content> createASummary(C cat, int a, EdbDoc.Container row, Maintainer maintainers, Config config){
      ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content>();
      if(!config.toBePrinted(cat)) return list;
      EdbDoc.Container td_rowspan = null;
      cat.retrieveContent();
      cat.getCategoryClass();
      // Two fixed leading columns plus one per selected item; full-width rows span all of them.
      int fullcolsize = 2 + config.s_items.size();
  
      int y = a2y(a);
      YSet yset = cat.getYSet(y);
      if(yset == null) return list;
      ASet aset = cat.getASet(a);
      if(aset == null) return list;
  
      // Void years, void achievements and the root category produce no row of their own, but their
      // children and divisions are still printed below.
      if(cat.yearIsVoid(y) || cat.achievementIsVoid(a) || cat.parent == null){
        // the category itself gets no row; only its children are printed
      }else if(cat.isCommonView()){
        // A common-view row occupies the whole width, so any pending row is flushed before it and
        // no row is left open afterwards.
        MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
        if(row != null){list.add(row);}
        row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
          .add(new EdbDoc.Content[]{EdbDoc.createCell(1,fullcolsize,new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold}).fgc("purple")
          .addText("《共通観点等》").addText(mv)});
        list.add(row);
        row = null;
      }else if(cat.isIndex()){
        MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
        if(row == null) row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
        // The index cell stays open in the current row so its children fill the remaining columns;
        // its rowspan is set at the end.
        row.add(new EdbDoc.Content[]{td_rowspan = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top}).fgc("purple").bgc("white").addText("《指標》").addText(mv)});
      }else if(!cat.isYearly()){
        MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
        // A numbered objective is a full-width heading row; otherwise it becomes a leading cell
        // shared with its children.
        if(mv.isNumbered()){
          if(row != null) list.add(row);
          row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
            .add(new EdbDoc.Content[]{EdbDoc.createCell(1,fullcolsize,new EdbDoc.AttributeSpi[]{}).addText(mv)});
          list.add(row);
          row = null;
        }else{
          if(row == null){ row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);}
          row.add(new EdbDoc.Content[]{td_rowspan = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top}).bgc("white").addText(mv)});
        }
      }else{
        if(row == null) row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
        int level = 0;
        if(config.isSelectedItem("達成状況")){
          level = getLevel(cat,aset);
        }
        // The level indexes LevelBGC, so getLevel must return 0 to 4; level stays 0 (grey) when
        // the achievement column is not selected.
        row.bgc(LevelBGC[level]);
        if(cat.isPlan()){
          EdbDoc.Container con = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top});
          // Only the topmost plan in a chain of plans carries the linked plan text; nested plans
          // get an empty cell to keep the columns aligned.
          if(!cat.parent.isPlan()){
            con.add(new EdbDoc.Content[]{createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state"+(config.withDivision ? "-with-division" : "")+".html",cat.getItemDisplayValue(cat.getItemByName("中期計画"),y),doLink)});
          }
          row.add(new EdbDoc.Content[]{con});
        }else{
          EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Right}).bgc("white");
          if(cat.isSpecialMention()) td.fgc("maroon");
          else if(cat.isIndexMeasure()) td.fgc("purple");
          row.add(new EdbDoc.Content[]{td.addText("("+cat.getDivisionName()+")")});
        }
        if(config.isSelectedItem("計画コード")){
          row.add(new EdbDoc.Content[]{EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Attr.v_id(cat.getCodeName()),EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap}).add(new EdbDoc.Content[]{createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state.html",cat.getCodeName(),doLink)})});
        }
        for(MItem mi : yset.getItems()){
          String n = mi.getName();
          if(config.isSelectedItem(n)){
            int width = mi.getWidth();
            EdbDoc.Container con = EdbDoc.createCell(new EdbDoc.AttributeSpi[0]);
            // Narrow items (width under 20) are centred and unwrapped, except the author column,
            // which may wrap; up to 40 they are centred, wider ones are top-aligned.
            if(width < 20 && !"作成者".equals(n)) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).add(new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap});
            else if(width < 40) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center});
            else con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top});
            row.add(new EdbDoc.Content[]{con.addText(yset.getItemDisplayValue(yset.getItemByName(n)))});
          }
        }
        for(MItem mi : aset.getItems()){
          String n = mi.getName();
          // The achievement status has its own dedicated column further on, so it is skipped here
          // to avoid printing it twice.
          if("達成状況".equals(n)) continue;
          if(config.isSelectedItem(n)){
            int width = mi.getWidth();
            EdbDoc.Container con = EdbDoc.createCell(new EdbDoc.AttributeSpi[0]);
            if(width < 20  && !"作成者".equals(n)) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).add(new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap});
            else if(width < 40) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center});
            else con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top});
            row.add(new EdbDoc.Content[]{con.addText(yset.getItemDisplayValue(yset.getItemByName(n)))});
          }
        }
        if(config.isSelectedItem("担当者")){
          row.add(new EdbDoc.Content[]{createChargersCell(cat.dict.getObjectList(UString.class,cat.getItemByName("担当者").getPath()))});
        }
        if(config.isSelectedItem("WRITER")){
          row.add(new EdbDoc.Content[]{createWritersCell(cat.getWriters(maintainers,false)).add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top,EdbDoc.TextSize.p85})});
        }
        if(config.isSelectedItem("READER")){
          List<UReference> writers = new ArrayList<UReference>();
          // Writers are passed only when the writer column is shown, so the reader cell can relate
          // readers to them; otherwise the list stays empty.
          if(config.isSelectedItem("WRITER")) writers = cat.getWriters(maintainers,false);
          row.add(new EdbDoc.Content[]{createReadersCell(cat.getReaders(maintainers,false),maintainers,writers).add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top,EdbDoc.TextSize.p85})});
        }
        if(config.isSelectedItem("達成状況")){
          EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.TextAlign.Middle,new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),EdbDoc.Attribute.NoWrap});
          if(aset.isDraft()){
            td.add(new EdbDoc.Content[]{EdbDoc.createBlock("(責任者承認待ち)",new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap,EdbDoc.TextSize.p70}).fgc("red")});
            td.addText("\n");
          }
          int l = getLevel(cat,aset);
          // Level 0 means no rating and leaves the cell blank.
          td.addText(l > 0 ? ""+l : "");
          // The graph image and ratio are only added for plans, from format version 3 on, with
          // graphing switched on.
          if(mtmpVersion >= 3 && grapher_enable && cat.isPlan()){ // for Graphing
            td.addText("\n").add(new EdbDoc.Content[]{createImageLink("../"+cat.getCodeName()+"/"+"achievement"+".png","3cm","3cm"),jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,createAchievementRatioContent(cat,y)});
          }
          row.add(new EdbDoc.Content[]{td});
        }
        if(config.isSelectedItem("更新")) {
          EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.TextAlign.Middle,new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),EdbDoc.Attribute.NoWrap});
          if(cat.achievementIsFixed(a)) {
            // A fixed achievement is marked by a blue background on the update cell.
            td.bgc("#d0d0ff");
          }
          td.add(new EdbDoc.Content[]{createLastUpdateDate(cat.getLastUpdateA(a))});
          row.add(new EdbDoc.Content[]{td});
        }
        list.add(row);
        row = null;
      }
      ArrayList<EdbDoc.Content> clist = new ArrayList<EdbDoc.Content>();
      {
        // A plan never lends its pending row to its children, so it is flushed into the list
        // first.
        if(cat.isPlan()){
          if(row != null) list.add(row);
          row = null;
        }
        for(C ccat : Category.getChildren(cat)){
          if(!config.toBePrinted(ccat)) continue;
          // A pending row is handed to the first child so its cells continue that row; once any
          // child has produced output, the row has been consumed and later children start fresh.
          clist.addAll(createASummary(ccat,a,row,maintainers,config));
          if(clist.size() > 0) row = null;
        }
      }
      {
        for(C dcat : Category.getDivisions(cat)){
          if(!config.toBePrinted(dcat)) continue;          
          clist.addAll(createASummary(dcat,a,row,maintainers,config));
          // Division entries always start a new row, whether or not the previous call returned
          // anything.
          row = null;
        }
      }
      // The rowspan is only known after the children are built: the index or objective cell spans
      // one row per child entry, e.g. three child rows give rowspan 3. An empty child list yields
      // rowspan 0.
      if(td_rowspan != null) td_rowspan.add(new EdbDoc.AttributeSpi[]{new EdbDoc.RowSpan(clist.size())});
      list.addAll(clist);
      return list;
    }

    EdbCaption getCaption(UReference ur){
      EdbPerson p = edb.getPerson(MTMPCommon.reference2eid(ur));
      // Falls back to the raw reference text when the EID does not resolve to a person.
      if(p != null) return p.getCaption(67);
      EdbCaption cap = new EdbCaption(); cap.concatenate(ur.getText());
      return cap;
    }

    /**
     * Writes one page per top category, each showing code, charger, writer and reader columns for
     * the current year.
     */
    @Override
    public boolean printCharger(){
      MTMPStorage<C> storage = editor.getStorage();
      Set<String> printItems = new HashSet<String>(Arrays.asList(new String[]{"計画コード","担当者","WRITER","READER"}));
      try{
        int y = getPresentYth(editor.getMaster());
        for(C cat : editor.getMaster().getTopCategories()) {
          // The selection list names no grading item, so the grade count block below is only
          // emitted if Config adds one itself.
          Config config = new Config(127,printItems,true,null);
          cat.retrieveContent();
          YSet yset = cat.getYSet(y);
          MItem item = cat.getItemByName("中期目標");
          String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
  
          EdbDoc.Container container = createContainer(-1);
          {
            container.add(new EdbDoc.Content[]{
              createHeader("年度計画【"+cat.getNameOfJYear(y)+"】進捗状況サマリ　：　"+getText(cat.getItemDisplayValue(item)),false,anc)
            });
            if(doLink) container.add(new EdbDoc.Content[]{
              createLinktoDivision().add(new EdbDoc.Content[]{
                createLinkToHierarchy(null,cat.getNameOfJYear(y),0,y,config.withDivision,makeHistory)
                ,new EdbDoc.Text(" (")
                ,createLinktoMTMP(cat.getDataDir()+"/for-directors/progress"+(!config.withDivision ? "-with-division" : "")+cat.getKeyOfYear(y)+".html#"+anc,(config.withDivision ? "−" : "＋")+"部局等取組",true)
                ,new EdbDoc.Text(")")
                ,createLinkToOtherMedia(128)
                ,new jp.ac.ixteria.edb.doc.HTML.RawText(" &nbsp;&nbsp;/&nbsp;&nbsp; [")
                ,createLinktoMTMP("@University/maintainer"+mtmpVersion+".html","担当者-USER",true)
                ,new EdbDoc.Text("]")
              })
            });
          }
          EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,new EdbDoc.AttributeSpi[]{Attr_class_contents});
          if(config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) { // for Grading
            div.add(new EdbDoc.Content[]{
              createGradeCount(getGradeCount(new MMPrinter.GradeCount(),cat,y,config.withDivision),config.withDivision,false)
            });
          }
          // Maintainer data is built once per category and shared by the summary rows and the
          // director list.
          Maintainer maintainers = new Maintainer(storage);
          div.add(new EdbDoc.Content[]{
            EdbDoc.createTable(new EdbDoc.AttributeSpi[]{Attr_width_100})
            .add(new EdbDoc.Content[]{
              createYSummaryHeaderRow(yset,config)
              ,EdbDoc.createTableBody(new EdbDoc.AttributeSpi[]{})
              .add(createYSummary(cat,y,null,maintainers,config))
            })
          });
          if(config.isSelectedItem("READER")){
            div.add(new EdbDoc.Content[]{
              createDirectors(maintainers,"director")
            });
          }
          container.add(new EdbDoc.Content[]{div});
  
          container.add(new EdbDoc.Content[]{
            createFooter()
          });
          container.print(doc);

        }
        return true;
      }catch(UTLFException ex){
        edb.trace(ex);
      }
      return false;
    }
  
    @Override
    public boolean printMaintainer(){
      MTMPStorage<C> storage = editor.getStorage();
      Maintainer maintainer = Maintainer.retrieveMaintainer(storage);
      EdbDoc.Container container = createContainer(-1);
      {
        container.add(new EdbDoc.Content[]{
          createHeader("中期目標・中期計画 担当者-USER 対応表",false,null)
        });
        if(doLink) container.add(new EdbDoc.Content[]{
          createLinktoDivision()
          .add(new EdbDoc.Content[]{
            createLinkToHierarchy(null,null,0,0,false,false)
            ,createLinkToOtherMedia(128)
          })
        });
      }
      UDict dict = maintainer.maintainers;
      EdbDoc.Container thead = new EdbDoc.Container(new EdbDoc.Content[]{});
      {
        thead.add(new EdbDoc.Content[]{
          EdbDoc.createCell("担当者",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Attr.v_width("25%")})
          ,EdbDoc.createCell("USER",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Attr.v_width("75%")})
        });
      }
      EdbDoc.Container tbody = new EdbDoc.Container(new EdbDoc.Content[]{});
      for(String n : dict.getSortedKeyList()){
        EdbDoc.Container user = new EdbDoc.Container(new EdbDoc.Content[]{});
        for(UReference u : dict.getNodeObjectList(UReference.class,n)){
          // The delimiter goes between entries, so a single user gets no leading comma.
          user.delimit(new EdbDoc.Content[]{new EdbDoc.Text("，"),jp.ac.ixteria.edb.doc.HTML.RawText.NewLine});
          EdbEID eid = MTMPCommon.reference2eid(u);
          user.add(new EdbDoc.Content[]{
            new EdbDoc.Text(edb.getCaption(eid).getMain()).linkTo(EDB.createWebBrowserURL(eid),new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Attr.Target_blank,EdbDoc.Attribute.NoWrap})
          });
        }
        tbody.add(new EdbDoc.Content[]{
          EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
          .add(new EdbDoc.Content[]{
            EdbDoc.createCell(n,new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold})
            ,EdbDoc.createCell(user,new EdbDoc.AttributeSpi[]{})
          })
        });
      }
      container.add(new EdbDoc.Content[]{
        EdbDoc.createTable(new EdbDoc.AttributeSpi[]{Attr_width_100})
        .add(new EdbDoc.Content[]{
          thead.enclosedBy(EdbDoc.CT.TableHead,new EdbDoc.AttributeSpi[]{})
          ,tbody.enclosedBy(EdbDoc.CT.TableBody,new EdbDoc.AttributeSpi[]{})
        })
        .enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[]{Attr_class_contents})
      });
      container.add(new EdbDoc.Content[]{
        createFooter()
      });
      container.print(doc);
      return true;
    }
  
    private EdbDoc.Content createDirectors(Maintainer maintainers, String anc){
      List<UReference> directors = maintainers.getDirectors();
      EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition,new EdbDoc.AttributeSpi[]{});
      dl.add(new EdbDoc.Content[]{
        EdbDoc.createDefinitionTerm(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Attr.v_id(anc)}).addText("(DIRECTOR)…")
      });
      EdbDoc.Container dd = EdbDoc.createDefinitionDescription(new EdbDoc.AttributeSpi[]{EdbDoc.TextSize.p85});
      {
        EdbDoc.Container obj = null;
        for(UReference ur : directors){
          // A comma and line break go before every director except the first, so the list has no
          // trailing comma.
          if(obj != null){
            obj.addText("，");
            dd.add(new EdbDoc.Content[]{jp.ac.ixteria.edb.doc.HTML.RawText.NewLine});
          }
          obj = new EdbDoc.Text(getCaption(ur).getMain()).add(new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap});
          dd.add(new EdbDoc.Content[]{obj});
        }
        dl.add(new EdbDoc.Content[]{
          dd
        });
      }
      return dl;
    }
  }
  
}
