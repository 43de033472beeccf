package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.time.ZoneId;
import java.util.List;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

abstract public class MMPrinter<C extends Category> {

  MTMPEditorInf<C> editor;
  EDB edb;
  EdbDoc doc;

  protected boolean doLink;
  protected boolean makeHistory;

  public static class HTML<C extends Category>  extends MMPrinter<C> {
    private File filename;
    
    private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents=jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
    
    private EdbDoc.Content createLinkToHierarchy(C cat, String cname, String bname, int type, int year, boolean withDivision, boolean withHistory) {
      EdbDoc.Container container=new EdbDoc.Container();
      container.add(createLinktoMTMP(editor.getStorage().getProgressHTML(),"TOP",true));
      String delim="&nbsp;&nbsp;》&nbsp;";
      // Years 0 to 5 get year-specific pages; any other year, such as -1, falls back to the state
      // and achievement pages.
      if(cat!=null && 0<=year && year<6) {
        // A division category always links to the with-division progress page.
        boolean wd=withDivision; if(cat!=null && cat.isDivision()) wd=true;
        String anc=(cat.isYearly()?"#"+cat.getCodeName():"");
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          createLinktoMTMP(cat.getDataDir()+"/for-directors/progress"+(wd?"-with-division":"")+cat.getKeyOfYear(year)+".html"+anc,cat.getNameOfJYear(year),true)
        );
        delim="&nbsp;&nbsp;》";
      }
      if(TextUtility.textIsValid(cname)) {
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new EdbDoc.Text(cname)
        );
        delim="&nbsp;&nbsp;》";
      }
      if(cat!=null) {
        String code=cat.getCodeName();
        String codedir=cat.getDataDir()+"/"+code;
        String name=filename.getName();
        if(TextUtility.textIsValid(bname)) name=bname;
        else {
          // Cuts at the first dot, so "report1.html" gives "report1" and "a.b.html" gives "a"; a
          // name that starts with a dot is kept whole.
          int idx=name.indexOf("."); if(idx>0) name=name.substring(0,idx);
        }
        EdbDoc.Text bracketL=new EdbDoc.Text(" (");
        EdbDoc.Text bracketR=new EdbDoc.Text(")");
        if(!cat.isIndexMeasure() && !cat.isSpecialMention() && cat.isDivision()) { // data for the parent unit
          String pcode=cat.getPCodeName();
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            createLinktoMTMP(cat.getDataDir()+"/"+pcode+"/"+name+".html",pcode,true)
          );
          delim="&nbsp;&nbsp;》";
        }
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new EdbDoc.Text(code)
        );
        // From here on, the bracketed links are separated by a single space.
        delim="&nbsp;";
        if(!withHistory && (cat.isPlan() || (cat.isIndexMeasure() && cat.hasDivisions()))) {
          // Links to the opposite view: a with-division page links to the plain page marked −, and
          // a plain page links to the with-division page marked ＋.
          String withext=withDivision?"":"-with-division";
          String withsign=withDivision?"−":"＋";
          container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
          if(0<=year && year<6) {
            container.add(
              bracketL,
              createLinktoMTMP(codedir+"/report"+withext+cat.getKeyOfYear(year)+".html",withsign+"部局等取組",true),
              bracketR
            );
          } else {
            // Bit 4 set means the state page is linked by name further down instead of here; bit
            // 16 does the same for achievement.
            if((type&4)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/state"+withext+".html",withsign+"部局等取組",true),
              bracketR
            );
            if((type&16)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/achievement"+withext+".html",withsign+"部局等取組",true),
              bracketR
            );
          }
        }
        boolean stateIsLinked=false;
        boolean achievementIsLinked=false;
        if(withHistory) {
          container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
          if(0<=year && year<6) {
            container.add(
              bracketL,
              createLinktoMTMP(codedir+"/report"+cat.getKeyOfYear(year)+".html","−変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
          } else {
            if((type&4)==0) {
              container.add(
                bracketL,
                createLinktoMTMP(codedir+"/state.html","−変更履歴",true),
                bracketR,
                jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
              );
              stateIsLinked=true;
            }
            if((type&16)==0) {
              container.add(
                bracketL,
                createLinktoMTMP(codedir+"/achievement.html","−変更履歴",true),
                bracketR,
                jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
              );
              achievementIsLinked=true;
            }
          }
        } else if(!withDivision) {
          container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
          if(0<=year && year<6) {
            container.add(
              bracketL,
              createLinktoMTMP(codedir+"/report-with-history"+cat.getKeyOfYear(year)+".html","＋変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
          } else {
            if((type&4)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/state-with-history.html","＋変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
            if((type&16)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/achievement-with-history.html","＋変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
          }
        }
        // Skipped when the history branch already linked the state page.
        if(!stateIsLinked && (type&4)!=0) {
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            bracketL,
            createLinktoMTMP(codedir+"/state.html","進捗状況",true),
            bracketR,
            jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
          );
          delim="&nbsp;&nbsp;";
        }
        if(!achievementIsLinked && (type&16)!=0) {
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            bracketL,
            createLinktoMTMP(codedir+"/achievement.html","達成状況確認シート",true),
            bracketR,
            jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
          );
          delim="&nbsp;&nbsp;";
        }
        if((type&32)!=0) {
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            new EdbDoc.Text("\t["),
            new EdbDoc.Text("実績報告を編集").linkTo(editor.getStorage().createEditorURL(code)),
            new EdbDoc.Text("]"),
            jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
          );
          delim="&nbsp;&nbsp;";
        }
      }
      return container;
    }
    
    private EdbDoc.Content createLinkToOtherMedia(int type) {
      EdbDoc.Container container=new EdbDoc.Container();
      // With no file name there is nothing to link, so an empty container is returned.
      if(filename==null) return container;
      String name=filename.getName();
      int idx=name.indexOf("."); if(idx>0) name=name.substring(0,idx);
      String delim="&nbsp;&nbsp;/";
      if((type&64)!=0) {
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new jp.ac.ixteria.edb.doc.HTML.RawText("\t&nbsp;&nbsp;"),
          new EdbDoc.Text("DOCX").linkTo(name+".docx"),
          jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
          new EdbDoc.Text("(for Microsoft Word)").add(EdbDoc.TextSize.p80)
        );
        // After DOCX, any following XLS link is separated by a comma instead of a slash.
        delim=",\n";
      }
      if((type&128)!=0) {
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new jp.ac.ixteria.edb.doc.HTML.RawText("\t&nbsp;&nbsp;"),
          new EdbDoc.Text("XLS").linkTo(name+".xls"),
          jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
          new EdbDoc.Text("(for Microsoft Excel)").add(EdbDoc.TextSize.p80)
        );
      }
      return container;
    }
        
    @Override
    public boolean printMaster(C cat) {
      createMaster(cat,2).print(doc);
      return true;
    }
    
    /**
     * layer sets the heading level, so a top call with 2 gives h2 and its children h3.
     */
    private EdbDoc.Content createMaster(C cat,int layer) {
      editor.getStorage();
      EdbDoc.Container contents=new EdbDoc.Container();
      if(!cat.isPlan()) {
        MValue mv=cat.getItemDisplayValue(new UPath("中期目標"));
        boolean numbered=mv.isNumbered();
        // Numbered objectives become headings; unnumbered ones become dt entries.
        EdbDoc.Container con=new jp.ac.ixteria.edb.doc.HTML.Tag(numbered?"h"+layer:"dt");
        // A copied value is passed as null so its text is left out.
        con.addText(getText(mv.isCopied()?null:mv));
        mv=cat.getItemDisplayValue(new UPath("中期計画"));
        if(!mv.isCopied() && mv.valueIsValid())
          con.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal, EdbDoc.TextSize.p80).addText("〜 ").addText(getBodyOfNumberedText(mv)));
        contents.add(con);
        if(cat.hasChildren()) {
          // The first child decides the layout for all children: plan children go in a table
          // inside a dd, others in a contents division.
          C c0=Category.getChildren(cat).get(0);
          MValue c0mv=c0.getItemDisplayValue(new UPath("中期目標"));
          EdbDoc.Container list=new EdbDoc.Container(); for(C c : Category.getChildren(cat)) list.add(createMaster(c,layer+1));
          if(!c0.isPlan()) {
            con=new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(list);
          } else {
            con=EdbDoc.createDefinitionDescription().add(
              EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_class("mtmp2plan"),jp.ac.ixteria.edb.doc.HTML.Style.Display_inline).add(
                list
              )
            );
          }
          // Wrapping in a definition list keeps the unnumbered children's dt entries inside a dl
          // when the parent is a heading.
          if(numbered && !c0mv.isNumbered()) con=EdbDoc.createListing(EdbDoc.ListingType.Definition).add(con);
          contents.add(con);
        }
      } else {
        MValue mv=cat.getItemDisplayValue(new UPath("中期計画"));
        contents.add(
          EdbDoc.createTableRow().add(
            EdbDoc.createCell().addText(mv.isNumbered()?getNumberOfNumberedText(mv):"○"),
            EdbDoc.createCell().add(
              createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state-with-division.html",getBodyOfNumberedText(mv.isCopied()?null:mv),true)
            )
          )
        );
        for(C c : Category.getChildren(cat)) contents.add(createMaster(c,layer+1));
      }
      return contents;
    }

    /**
     * Indexed by grade, so the grade must be 0 to 4; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    static final String[] GradeBGC=new String[]{"#f0f0f0","#ffe0e0","#ffffc0","#e0ffe0","#c0ffff"};
    String getGradeBGC(C cat, YSet yset) { return GradeBGC[getGrade(cat,yset)]; }
    String getGradeBySelfBGC(C cat, YSet yset) { return GradeBGC[getGradeBySelf(cat,yset)]; }
    String getGradeByDirectorBGC(C cat, YSet yset) { return GradeBGC[getGradeByDirector(cat,yset)]; }
    
    /**
     * Indexed by level, so the level must be 0 to 4.
     */
    static final String[] LevelBGC=new String[]{"#f0f0f0","#ffe0e0","#ffffc0","#e0ffe0","#c0ffff"};
    String getLevelBGC(C cat, ASet aset) { return LevelBGC[getLevel(cat,aset)]; }
    String getLevelBySelfBGC(C cat, ASet aset) { return LevelBGC[getLevelBySelf(cat,aset)]; }
    String getLevelByDirectorBGC(C cat, ASet aset) { return LevelBGC[getLevelByDirector(cat,aset)]; }
    
    @Override
    public boolean printYearReport(C cat, int y, Config config) {
      MTMPStorage<C> storage=editor.getStorage();
      cat.retrieveContent();
      YSet yset=cat.getYSet(y);
      // With no year set, nothing is printed and false is returned.
      if(yset==null) return false;
      EdbDoc.Container container=createContainer(-1);
      boolean printed=false;
      if(!cat.yearIsVoid(y)) {
        container=createContainer(getGrade(cat,yset));
        container.add(
          createHeader(getYearReportTitle(storage,cat,y,true)+(makeHistory?" (変更履歴)":""),yset.isDraft(),null)
        );
        if(doLink) {
          // Bits 2, 4 and 5 ask for the state page, the achievement page and the editor link in
          // the hierarchy line.
          EdbDoc.Container div=createLinktoDivision().add(createLinkToHierarchy(cat,"",(1<<2)|(1<<4)|(1<<5),y,config.withDivision,makeHistory));
          // Bits 6 and 7 ask for the DOCX and XLS links; neither is offered on a history page.
          if(!makeHistory) div.add(createLinkToOtherMedia((1<<6)|(1<<7)));
          container.add(div);
        }
        if(!makeHistory) {
          container.add(
            createYearReportBody(cat,y,false,null,config).enclosedBy(EdbDoc.CT.Division,Attr_class_contents),
            createFooter()
          ).print(doc);
        } else {
          container.print(doc);
          List<String> histories=cat.retrieveContentHistory();
          int history=0;
          // The list is consumed from the front, so each pass takes the next version and looks
          // ahead one entry.
          while(histories.size()>0) {
            String h=histories.remove(0);
            C c=Category.getPast(cat,h);
            YSet cyset=c.getYSet(y);
            C p=histories.size()>0?Category.getPast(cat,histories.get(0)):null;
            // skip past versions that do not differ from the next one
            while(p!=null && !printYearReport_diff(c,p,y) && histories.size()>0) {
              h=histories.remove(0);
              c=p;
              p=histories.size()>0?Category.getPast(cat,histories.get(0)):null;
            }
            // The first entry printed is labelled as the latest; the timestamp is read as ISO 8601
            // in the system default zone.
            EdbDoc.Container h2=EdbDoc.createHeading(2,(history==0?"最新":"変更履歴")+" ("+getDateString(ChronoUtility.ISO8601toDateTime(h,ZoneId.systemDefault()))+")");
            if(cyset.isDraft()) h2.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
            // Older entries start hidden and get a button that toggles the block with the matching
            // "history-N" id.
            if(history>0) h2.add(createBlockOnOffButton("history-"+history));
            EdbDoc.Container div=new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents);
            if(history>0) div.add(
              jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-"+history),
              jp.ac.ixteria.edb.doc.HTML.Style.Display_none
            );
            // p is the version that follows in the list, or null for the final entry.
            div.add(createYearReportBody(c,y,history>0,p,config));
            createContainer(getGrade(c,cyset)).add(h2,div).print(doc);
            history++;
          }
          createContainer(getGrade(cat,yset)).add(createFooter()).print(doc);
        }
        printed=true;
      }
      for(C d : Category.getDivisions(cat)) {
        if(d.yearIsVoid(y) || !config.toBePrinted(d)) continue;
        // A new page is started only when something was printed just before this division.
        if(printed) newPage();
        d.retrieveContent();
        yset=d.getYSet(y);
        if(yset==null) continue;
        EdbDoc.Content con=new EdbDoc.Text(getYearReportTitle(storage,d,y,true));
        // The link is relative to a sibling code directory, e.g. "../<code>/report<key>.html".
        if(doLink) con=con.linkTo("../"+d.getCodeName()+"/report"+d.getKeyOfYear(y)+".html");
        EdbDoc.Container h2=con.enclosedBy(EdbDoc.CT.Heading2);
        if(yset.isDraft()) h2.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
        createContainer(getGrade(d,yset)).add(
          h2,
          createYearReportBody(d,y,true,null,config).enclosedBy(EdbDoc.CT.Division,Attr_class_contents),
          createFooter()
        ).print(doc);
        printed=false;
      }
      return printed;
    }

    private boolean mvDiff(MValue m1, MValue m2) {
      String s1=getText(m1);
      String s2=getText(m2);
      // Equal references, including two nulls, count as no difference.
      return (s1!=s2 && !s1.equals(s2));
    }
    
    private boolean printYearReport_diff(C cat1, C cat2, int y) {
      editor.getStorage();
      cat1.retrieveContent();
      cat2.retrieveContent();
      int catmode=cat1.getMode();
      YSet yset1=cat1.getYSet(y);
      YSet yset2=cat2.getYSet(y);
      // A change in the void flag or draft state counts as a difference before any item is
      // compared.
      if(cat1.yearIsVoid(y)!=cat2.yearIsVoid(y)) return true;
      if(yset1.isDraft()!=yset2.isDraft()) return true;
      for(MItem it : yset1.getItems()) {
        // Only items enabled in cat1's mode are compared.
        if(!it.isEnabled(catmode)) continue;
        if(mvDiff(yset1.getItemDisplayValue(it),yset2.getItemDisplayValue(it))) return true;
      }
      return false;
    }
    
  }
}
