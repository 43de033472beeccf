/*
 * Shows an ISSN text field and, each time the pane is shown, looks up that ISSN on a background
 * thread through the ISSN context. The result is a summary in an attached info label: identifiers,
 * titles, publisher, and one table of yearly Scopus metrics per Scopus entry. Text stored by
 * setText and read by getText both pass through issnContext.modifyIDText, so the two always agree
 * on one form. The pane's click and popup open the ISSN page or repository data. The label's popup
 * offers viewers for the record's ExtraID entries, matched against the static template table. The
 * label's getInfo must run before its showPopup, because it fills the myISSN and issnDict fields
 * that the popup reads.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Miscellaneous;
import jp.ac.ixteria.db.logistics.scopus.Source;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;

/**
 *<strong>ISSN入力領域活性表示部品</strong>。
 */
public class EdbISSNPane extends EdbTextPane {
  /**
   * Used for lookups, page opening and ID-text normalization; the info label is given the same
   * context.
   */
  EdbExtDB_ISSN issnContext;
  /**
   * Last ISSN handed to a lookup by show's thread; when the text equals it, a later show skips the
   * lookup. It is cleared for empty or non-ISSN text, so a later valid ISSN is resolved again.
   */
  String myISSN=null;
  ISSNInfoLabel issnInfoLabel=null;

  public EdbISSNPane(EdbEditorOwner eo, MLText tit,
                          String pre,String text,String post,
                          EdbExtDB_ISSN issnCtxt) {
    super(eo,false, tit,pre,text,post);
    this.issnContext=issnCtxt;
    // The browser doubles as the label's popup maker, so the label's menus use the same popup
    // machinery as the pane.
    issnInfoLabel=new ISSNInfoLabel(getBrowser(),this.issnContext);
    panel.add(0,5,issnInfoLabel);
  }
  
  @Override
  public void mouseClicked(MouseEvent e) {
    // Only a plain button-1 click outside editing opens the ISSN page; clicks while editing and
    // other clicks keep the superclass behaviour.
    if(!isEditable()&&isSimpleButton1Click2(e)){
      // 非編集時のクリック
      String issn=getText();
      // Text that is not an ISSN makes the click do nothing.
      if(TextUtility.textIsISSN(issn)){
        this.issnContext.openPage(issn);
      }
    }
    // その他
    else
      super.mouseClicked(e);
  }
  
  /**
   * Action command strings matched in actionPerformed; the class-qualified names keep them apart
   * from commands the superclass handles.
   */
  public static final String Act_WatchDataOfISSN=
    "jp.ac.ixteria.edb.gui.EdbISSNPane.WatchDataOfISSN";
  public static final String Act_WatchDataOfISSN_Serial=
    "jp.ac.ixteria.edb.gui.EdbISSNPane.WatchDataOfISSN_Serial";
  public static final String Act_WatchDataOfISSN_CiteScore=
    "jp.ac.ixteria.edb.gui.EdbISSNPane.WatchDataOfISSN_CiteScore";

  private static final String WebOfScience_BGC="#ffe0c0";
  private static final String Scopus_BGC="#c0ffe0";
  
  @Override
  protected boolean mousePopupShow(MouseEvent e) {
    // ポップアップメニュー表示
    String text=TextUtility.textToOneLine(getText());
    String[] ss=text.split(" ");
    int n=ss.length;
    EdbBrowser browser=getBrowser();
    browser.popupMake(e);
    // Every ISSN item here is enabled only when the current text passes textIsISSN, so the actions
    // below run only on ISSN text when they come from this menu.
    browser.popupAdd(new EdbMenu.Item
                         (new MLText("ISSNのデータを見る",
                                     "Watch data of ISSN"),
                          this,Act_WatchDataOfISSN,
                          TextUtility.textIsISSN(getText())));
    browser.popupSeparator();
    // Inherited menu items sit between the two separators, between the page item and the
    // repository items.
    popupAddMenuSetECCPD();
    browser.popupSeparator();
    browser.popupAdd
      (new EdbMenu.Item
       (new MLText("収録データ(serial)",
                   "Retrieved Data (serial)"),
        this,Act_WatchDataOfISSN_Serial,
        TextUtility.textIsISSN(getText())));
    browser.popupAdd
      (new EdbMenu.Item
       (new MLText("収録データ(citescore)",
                   "Retrieved Data (citescore)"),
        this,Act_WatchDataOfISSN_CiteScore,
        TextUtility.textIsISSN(getText())));
    return browser.popupShow(e);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // String switch; the constants are compile-time constants, which case labels require.
    switch(ae.getActionCommand()){
    case Act_WatchDataOfISSN:
      {
        String issn=getText();
        if(TextUtility.textIsISSN(issn))
          this.issnContext.openPage(issn);
      }
      break;
    case Act_WatchDataOfISSN_Serial:
      // Normalized text goes straight into the ID, e.g. text 1234-5678 gives
      // utlf:content=serial/ISSN=1234-5678/Scopus.com. Unlike the first case, there is no ISSN
      // check here.
      openRepositoryDecapsulate("utlf:content=serial/ISSN="+getText()+"/Scopus.com");
      break;
    case Act_WatchDataOfISSN_CiteScore:
      openRepositoryDecapsulate("utlf:content=serial-citescore/ISSN="+getText()+"/Scopus.com");
      break;
    default:
      super.actionPerformed(ae);
    }
  }

  /**
   * Adds the ID and the decapsulate option as query parameters and opens the URL through EdbFile
   * with this pane's EDB; the host is one of two, picked with even odds on each call.
   */
  private void openRepositoryDecapsulate(String id){
    // 2台のリポジトリサーバのどちらかを無作為に選ぶ
    EdbFile.openURL(getEDB(),"http://utlf"+(Math.random()<0.5?"1":"2")+".db.example/cgi-bin"+
                    "/rep-get?ID="+id+"&OPT=decapsulate");
  }

  @Override
  public boolean setText(String t,boolean undoable){
    // Normalizes before storing, so the display and the undo history hold the same form that
    // getText returns.
    t=this.issnContext.modifyIDText(t);
    boolean st=super.setText(t,undoable);
    return st;
  }
  
  @Override
  public String getText(){
    // Normalizes again on read, so text typed straight into the pane also comes back in normalized
    // form.
    return this.issnContext.modifyIDText(super.getText());
  }
  
  @Override
  public void show(boolean forceVisible){
    // The superclass shows the pane first on the calling thread; each call then starts its own
    // lookup thread.
    super.show(forceVisible);
    // ISSN検索結果をキャッシュし表示
    Thread submitThread=new Thread(){
      public void run(){
        // This default stays when the text is an ISSN but getInfo finds no record.
        String label="(not resolved)";
        String issn=getText();
        // Empty or invalid text clears the label instead of showing a message.
        if(!TextUtility.textIsValid(issn)){
          label="";
          myISSN="";
        }
        else if(issn.equals(myISSN)){
          // no change
          return;
        }
        else if(!TextUtility.textIsISSN(issn)){
          // Text present but not an ISSN gets a short note and no lookup.
          label="(not ISSN)";
          myISSN="";
        }
        else{
          // Set before the slow lookup, so a show call made while it runs sees a match and returns
          // early.
          myISSN=issn;
          // Interim progress text is set without the browser lock, unlike the final update below.
          issnInfoLabel.setText("(Resolving "+issn+"...)");
          CharSequence info=null;
          // Blocks on the lookup; as a side effect the label keeps the record for its popup.
          info=issnInfoLabel.getInfo(myISSN);
          // Wrapping in html makes the label render the returned markup instead of showing tags.
          if(info!=null)
            label="<html>"+info+"</html>\n";
        }
        // The final label text and relayout happen under the browser lock; the finally releases it
        // even if setText or revalidate throws.
        lockBrowser();
        try{
          issnInfoLabel.setText(label);
          panel.revalidate();
        }finally{
          unlockBrowser();
        }
      }
    };
    // Started without a join; show returns at once, and several threads may run if show is called
    // repeatedly.
    submitThread.start();
  }
  
  /**
     ISSN情報表示ラベル。
  */
  public static class ISSNInfoLabel extends EdbLabel
    implements ActionListener,MouseListener {
    
    /**
     * Taken from the context at construction.
     */
    EDB edb;
    EdbPopupMaker popupMaker;
    EdbExtDB_ISSN issnContext;
    /**
     * ISSN passed to the last getInfo call; the click, popup title and Look action all use it.
     */
    String myISSN;
    /**
     * Record from the last getInfo, or null when none was found; showPopup builds nothing while it
     * is null.
     */
    UDict issnDict;
    public ISSNInfoLabel(EdbPopupMaker pm,EdbExtDB_ISSN ctxt){
      super(EdbGUI.SMALL_FONT);
      this.popupMaker=pm;
      this.issnContext=ctxt;
      this.edb=ctxt.getEDB();
      setMaximumWidth(432);
      addMouseListener(this);
    }
    
    @Override
    public void mouseClicked(MouseEvent me){
      // Opens the page only when the last looked-up value is an ISSN; the same plain-click test as
      // the pane applies.
      if(popupMaker.isSimpleButton1Click2(me)&&
         TextUtility.textIsISSN(myISSN))
        this.issnContext.openPage(this.myISSN);
    }
    
    @Override
    public void mouseEntered(MouseEvent me){
      EdbCursor.setHandCursor(me);
      EdbGUI.clearAssistanceMessage();
      // Clears any earlier hint before showing the popup hint.
      EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
    }
    
    @Override
    public void mouseExited(MouseEvent me){
      EdbCursor.setNormalCursor(me);
    }
    
    @Override
    public void mouseReleased(MouseEvent me){
      // Checked on both press and release because Swing platforms differ on which of the two is
      // the popup trigger.
      if(me.isPopupTrigger())
        showPopup(me);
    }
    @Override
    public void mousePressed(MouseEvent me){
      if(me.isPopupTrigger())
        showPopup(me);
    }

    public static final String Act_LookISSN=
      "jp.ac.ixteria.edb.gui.EdbISSNPane.ISSNInfoLabel.LookISSN";

    /**
     * Each call duplicates the template so cells share no state; an n/a value is centred on a grey
     * background, and any other value is plain text.
     */
    private EdbDoc.Content createCell(EdbDoc.Container cell,String value){
      if("n/a".equals(value))
        return cell.duplicate().add(EdbDoc.TextAlign.Center)
          .bgc("#c0c0c0")
          .add(new EdbDoc.Text(value));
      else
        return cell.duplicate().add(new EdbDoc.Text(value));
    }

    private final static int JCR_YEAR_begin=2004;
    private final static int JCR_YEAR_end=2014;
    /**
     * Inclusive range: 2014 to 2023 gives 10 year columns, plus the header column makes the 11
     * columns that the title and Nature rows span.
     */
    private final static int Scopus_YEAR_begin=2014;
    private final static int Scopus_YEAR_end=2023;
    
    /**
     * Records issn in myISSN and caches the dictionary in issnDict, even when the lookup fails.
     * showPopup reads both fields later. Returns null when there is no record.
     */
    public CharSequence getInfo(String issn){
        // Both fields are written before anything can fail, so a missing record leaves issnDict
        // null and the popup stays empty.
        myISSN=issn;
        UTLF utlf=this.issnContext.getUTLF(issn);
        issnDict=(utlf!=null)?utlf.getContentDict():null;
        if(issnDict==null)
          return null;
        // HTML document; getSequence at the end returns its markup, which show wraps in html tags.
        EdbDoc doc=EdbDoc.getInstance(this.edb,HTML.class);
        // The ISSN line is printed whenever a record exists, blank if the key is absent.
        doc.print(new EdbDoc.Text("ISSN: "),
                  new EdbDoc.Text(issnDict.getText("ISSN",""))
                  .add(EdbDoc.TextWeight.Bold),
                  EdbDoc.RawText.NewLine);
        {
          String pissn=issnDict.getText("pISSN",null);
          String eissn=issnDict.getText("eISSN",null);
          // The parenthesized line appears only when at least one of the two is valid, with a
          // comma only when both are. Example: only eISSN present prints (eISSN: X) with no comma.
          if(TextUtility.textIsValid(pissn)||TextUtility.textIsValid(eissn)){
            doc.puts("(");
            {
              if(TextUtility.textIsValid(pissn))
                doc.print(new EdbDoc.Text("pISSN: "),
                          new EdbDoc.Text(pissn)
                          .add(EdbDoc.TextWeight.Bold));
            }
            if(TextUtility.textIsValid(pissn)&&TextUtility.textIsValid(eissn))
              doc.print(new EdbDoc.RawText(", "));
            if(TextUtility.textIsValid(eissn))
              doc.print(new EdbDoc.Text("eISSN: "),
                        new EdbDoc.Text(eissn)
                        .add(EdbDoc.TextWeight.Bold));
            doc.puts(")<br />");
          }
        }
        {
          // Each optional field below is printed with its label only when its value is valid.
          String t=issnDict.getText("Title",null);
          if(TextUtility.textIsValid(t))
            doc.print(new EdbDoc.Text("Title: "),
                      new EdbDoc.Text(t)
                      .add(EdbDoc.TextWeight.Bold),
                      EdbDoc.Text.NewLine);
        }
        {
          String t=issnDict.getText("IsoAbbr",null);
          if(TextUtility.textIsValid(t))
            doc.print(new EdbDoc.Text("Title(ISO): "),
                      new EdbDoc.Text(t)
                      .add(EdbDoc.TextWeight.Bold),
                      EdbDoc.Text.NewLine);
        }
        {
          String t=issnDict.getText("Supplier",null);
          if(TextUtility.textIsValid(t))
            doc.print(new EdbDoc.Text("Supplier: "),
                      new EdbDoc.Text(t)
                      .add(EdbDoc.TextWeight.Bold),
                      EdbDoc.Text.NewLine);
        }
        {
          String t=issnDict.getText("Publisher",null);
          if(TextUtility.textIsValid(t))
            doc.print(new EdbDoc.Text("Publisher: "),
                      new EdbDoc.Text(t)
                      .add(EdbDoc.TextWeight.Bold),
                      EdbDoc.Text.NewLine);
        }
        {
          // One table per Scopus entry; an empty list prints a note instead of a table.
          List<UDict> scopusList=issnDict.getObjectList(UDict.class,"Scopus");
          if(scopusList.size()==0)
            doc.print(new EdbDoc.Text("(No Scopus information.)"),
                      EdbDoc.Text.NewLine);
          else{
            for(UDict scopusDict:scopusList){
              // Bordered cell template; every cell below is a duplicate of it.
              EdbDoc.Container cell_template=EdbDoc.createCell(new HTML.Style("border-width","1px"),
                                                               new HTML.Style("border-style","solid"),
                                                               new HTML.Style("border-color","#808080")
                                                               );
              // Wraps the entry so percentiles and Nature indexing can be read from it.
              Source scopusSource=new Source(scopusDict,null);
              EdbDoc.Container table=EdbDoc.createTable(new HTML.Style("border-width","1px"),
                                                        new HTML.Style("font-size","8pt"),
                                                        new HTML.Style("border-spacing","0pt")
                                                        );
              {
                // Title row spanning all 11 columns, with a default text when the entry has no
                // title.
                table.add(EdbDoc.createTableRow()
                          .add(EdbDoc.createCell(1,11)
                               .bgc(Scopus_BGC)
                               .add(new EdbDoc.Text("Title (Scopus): "),
                                    new EdbDoc.Text(scopusDict.getText("Title","(not defined)"))
                                    .add(EdbDoc.TextWeight.Bold),
                                    EdbDoc.RawText.NewLine)));
              }
              {
                EdbDoc.Container row=EdbDoc.createTableRow();
                row.add(cell_template.duplicate()
                        .add(EdbDoc.CellType.Header)
                        .add(EdbDoc.Text.Blank));
                // Header row: a blank corner cell, then one header cell per year.
                for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++)
                  row.add(cell_template.duplicate()
                          .add(EdbDoc.CellType.Header)
                          .addText(""+y));
                table.add(row);
              }
              {
                EdbDoc.Container row=EdbDoc.createTableRow();
                row.add(cell_template.duplicate()
                        .add(EdbDoc.CellType.Header)
                        .addText("SJR"));
                for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++)
                  row.add(createCell(cell_template,scopusDict.getText(new UPath(""+y,"SJR"),"n/a")));
                table.add(row);
              }
              {
                EdbDoc.Container row=EdbDoc.createTableRow();
                row.add(cell_template.duplicate()
                        .add(EdbDoc.CellType.Header)
                        .addText("CiteScore"));
                for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++)
                  row.add(createCell(cell_template,scopusDict.getText(new UPath(""+y,"CiteScore"),"n/a")));
                table.add(row);
              }
              {
                EdbDoc.Container row=EdbDoc.createTableRow();
                row.add(cell_template.duplicate()
                        .add(EdbDoc.CellType.Header)
                        .addText("SNIP"));
                for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++)
                  row.add(createCell(cell_template,scopusDict.getText(new UPath(""+y,"SNIP"),"n/a")));
                table.add(row);
              }
              {
                EdbDoc.Container row=EdbDoc.createTableRow();
                row.add(cell_template.duplicate()
                        .add(EdbDoc.CellType.Header)
                        .addText("Percentile"));
                for(int y=Scopus_YEAR_begin;y<=Scopus_YEAR_end;y++){
                  // A negative result means no percentile for that year and gives n/a; otherwise
                  // the value from textFromReal with a % suffix is shown.
                  double p=scopusSource.getMaximumPercentile(y,null);
                  String value="n/a";
                  if(p>=0)
                    value=TextUtility.textFromReal(1,p)+"%";
                  row.add(createCell(cell_template,value));
                }
                table.add(row);
              }
              {
                // The extra full-width row is added only for entries the Source reports as Nature
                // indexed.
                if(scopusSource.isNatureIndexed()){
                  EdbDoc.Container row=EdbDoc.createTableRow();
                  EdbDoc.Container cell=cell_template.duplicate()
                    .add(EdbDoc.TextAlign.Center)
                    .bgc("#e0e0ff")
                    .addText("NATURE INDEXED");
                  cell.setColSpan(11);
                  table.add(row.add(cell));
                }
              }
              doc.print(table);
            }
          }
        }
        return doc.getSequence();
    }
    
    public void showPopup(MouseEvent me){
      // Events that are not popup triggers are ignored.
      if(!me.isPopupTrigger())
        return;
      // Local copy, because show's thread may replace the field while the menu is built.
      UDict dict=issnDict;
      if(dict==null)
        return;
      
      popupMaker.popupMake(me);
      // Title item added with false, shown as a heading rather than an action.
      popupMaker.popupAdd
        (new EdbMenu.Item
         (new MLText("雑誌情報を見る",
                     "Browse Journal Information"),
          false));
      popupMaker.popupSeparator();

      // ExtraID
      List<UString> idlist=dict.getNodeObjectList(UString.class,"ExtraID");
      for(UString ur:idlist){
        String lid;
        try{
          UTLFId uid=new UTLFId(ur.getText());
          String sysid=uid.getSystemId();
          lid=null;
          for(ExtraDBViewerTemplate evt:extraDBViewerTemplates){
            if(evt.idHdr.isHandlerOf(uid)&&
               (lid=evt.idHdr.getLocalId(uid,1))!=null){
              popupMaker.popupAdd
                (new EdbMenu.Item
                 (new ExtraDBViewer(edb,evt,lid)));
            }
          }
        }catch(UTLFException ex){
          edb.trace(ex);
        }
      }
      
      popupMaker.popupSeparator();
      // Enabled only when myISSN is an ISSN; actionPerformed relies on that and opens the page
      // without checking.
      popupMaker.popupAdd
        (new EdbMenu.Item
         (new MLText("ISSN="+myISSN+"収録データ",
                     "Look ISSN="+myISSN),
          this,Act_LookISSN, TextUtility.textIsISSN(myISSN)));
      popupMaker.popupShow(me);
    }
    
    @Override
    public void actionPerformed(ActionEvent ae){
      switch(ae.getActionCommand()){
      case Act_LookISSN:
        issnContext.openPage(myISSN);
        break;
      default:
        EdbGUI.defaultActionPerformed(ae);
      }
    }
  }

  /**
   * Menu action that opens an external catalog page for one local ID.
   */
  private static class ExtraDBViewer extends EdbAction {
    String url;
    public ExtraDBViewer(EDB ec,ExtraDBViewerTemplate evt,String id){
      // Menu label in the form ⇒ title (id).
      super(ec,new MLText(new MLText("⇒ "),evt.title,new MLText(" ("+id+")")));
      // replaceAll takes a regex; the escaped dollar matches the literal $id; marker, and every
      // occurrence is replaced. Example: id 12345 in the NLM template gives a URL ending in
      // /nlmcatalog/12345.
      this.url=evt.urlTemplate.replaceAll("\\$id;",id);
    }
    @Override
    public void actionPerformed(ActionEvent ae){
      // An empty or invalid URL does nothing.
      if(!TextUtility.textIsValid(url))
        return;
      EdbFile.openURL(null,url);
    }
  }
  /**
   * Pairs a display title with the ID handler that recognizes the ID and the URL pattern that
   * receives its local ID.
   */
  private static class ExtraDBViewerTemplate {
    MLText title;
    String urlTemplate;
    Logistics.IdHandler idHdr;
    public ExtraDBViewerTemplate(MLText tit,Logistics.IdHandler hdr,String temp){
      this.title=tit;
      this.idHdr=hdr;
      this.urlTemplate=temp;
    }
  }
  /**
   * Array order sets the order of viewer items for each ExtraID in showPopup.
   */
  static ExtraDBViewerTemplate[] extraDBViewerTemplates={
    new ExtraDBViewerTemplate
    (new MLText("NLM Catalog"),
     Miscellaneous.idHandler_NlmId,
     "https://www.ncbi.nlm.nih.gov/nlmcatalog/$id;"
     ),
    new ExtraDBViewerTemplate
    (new MLText("Webcat Plus刊行物"),
     CiNii.idHandler_NCID,
     "http://webcatplus.nii.ac.jp/webcatplus/details/book/ncid/NCID:$id;.html"
     ),
    new ExtraDBViewerTemplate
    (new MLText("医学中央雑誌Web"),
     Miscellaneous.idHandler_JAMAS_magazine_code,
     "http://www.jamas.or.jp/user/database/Search/detail/scode/$id;"),
    new ExtraDBViewerTemplate
    (new MLText("J-STAGE"),
     Miscellaneous.idHandler_JSTAGE_resource_code,
     "https://www.jstage.jst.go.jp/browse/$id;"
     ),
    new ExtraDBViewerTemplate
    (new MLText("IEEE Xplore"),
     Miscellaneous.idHandler_IEEE_punumber,
     "http://ieeexplore.ieee.org/xpl/RecentIssue.jsp?punumber=$id;"),
    new ExtraDBViewerTemplate
    (new MLText("CrossRef"),
     Miscellaneous.idHandler_CrossRef_ISSN,
     "http://www.crossref.org/titleList/?datatype=all&search=issn&journal=$id;"),
    new ExtraDBViewerTemplate
    (new MLText("Wiley"),
     Miscellaneous.idHandler_Wiley_DOI,
     "http://onlinelibrary.wiley.com/journal/$id;"),
    new ExtraDBViewerTemplate
    (new MLText("Scopus"),
     Source.idHandler,
     "https://www.scopus.com/source/sourceInfo.url?sourceId=$id;&origin=inward"
     )
  };

}
