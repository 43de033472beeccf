/*
 * Abstract evaluation-sheet category that aggregates a list of sections supplied by a subclass
 * through getSections(). Counts, totals, state, import and refresh are all computed by looping
 * over those sections, skipping disabled or unused ones where it matters. makePane builds the
 * Swing view: a description label, one tab per section and a box of section total panels placed
 * inside the category total panel. Clicking a section total panel selects its tab, and a tab
 * change re-marks which section is selected. tabbedPane is assigned only in makePane, so
 * getSelectedSection, selectSection, and refresh on a non-empty category need makePane to have run
 * first. The print methods emit the same sections as HTML, LaTeX or CSV.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbScrollPane;

public abstract class ESCategory implements MouseListener,ChangeListener{
    JTabbedPane tabbedPane;
    protected JPanel categoryPanel;
    protected ESCommon.TotalPanel categoryTotal;
    ESCommon.TotalPanel getTotalPanel(){return categoryTotal;}
    abstract EvalSheet getEvalSheet();
    String categoryDescription=null;
    protected boolean summable;
    String id;
    MLText name;
    protected int myIndex;
    EdbPanel sectionTotalBox;
    int getThisYear(){return getEvalSheet().getThisYear();}
    public boolean isSummable(){return summable;}
    public String getID(){return id;}
    public MLText getName(){return name;}
    int getIndex(){return myIndex;}
    public abstract List<? extends ESSection> getSections();
    //--------
    String getDescription(){return categoryDescription;}
    /**
     * The text is stored even before makePane creates the label. Once the label exists, valid text
     * is wrapped in a 1024-wide HTML table so the JLabel lays it out at that width; invalid text
     * clears the label.
     */
    void setDescription(String s){
        categoryDescription=s;
        if(categoryDescriptionLabel!=null){
            if(TextUtility.textIsValid(categoryDescription))categoryDescriptionLabel.setText("<html><table width=\"1024\"><tr><td>"+categoryDescription+"</td></tr></table></html>");
            else categoryDescriptionLabel.setText("");
        }
    }
    //--------
    public boolean toBeUsed(){
        // Outside IAMS mode every category is used. In IAMS mode a category is used only if one of
        // its sections is, so a category with no sections returns false.
        if(ESCommon.processingMode!=ESCommon.ProcessingMode.IAMS)return true;
        for(ESSection sec:getSections()) if(sec.toBeUsed())return true;
        return false;
    }
    //--------
    public String getNameForFile(){
        // Uses the English name. Pattern.quote is needed because replaceAll takes a regex and
        // parentheses are metacharacters. Example: "A1 Research (Papers)" becomes "A1 Research
        // Papers)", then "A1 Research Papers-", then "A1ResearchPapers-".
        String n=name.get(MLText.ML.EN);
        n=n.replaceAll(Pattern.quote("("),"").replaceAll(Pattern.quote(")"),"-").replaceAll(" ","");
        return n;
    }
    //--------
    void inspect(){
        for(ESSection sec:getSections()) sec.inspect();
    }
    public void clearItem(){
        for(ESSection sec:getSections()) sec.clearItem();
    }
    //--------
    public int importItem(boolean master){
        // Returns 0 without prompting when no section supports import. Only a master call shows
        // the confirmation, the wait cursor and the result notice; sections are always called with
        // false so they stay silent.
        if(!importItemCheck())return 0;
        if(master)
            if(!EdbGUI.confirm(getEvalSheet(),
                    ESCommon.mlt_ImportInformation,
                    new MLText(
                            "現在のカテゴリの全てのセクションについてEDB等の情報システムから候補となりそうな情報をインポートします．\n"+
                            "ただし，情報抽出は完全ではありませんので，\n"+
                            "必ずインポートされたリストの確認をお願いします．\n"+
                            "(情報抽出の条件は広めに設定してありますので，\n"+
                            "余計な情報が含まれている可能性があります．)"
                            ))
                    )return 0;
        int all=0;
        if(master)EdbCursor.setWaitCursor(getEvalSheet());
        for(ESSection sec:getSections()){
            // Each section's count is added to the total, and its pane is refreshed right after
            // its own import.
            all+=sec.importItem(false);
            sec.refreshPane();
        }
        if(master){
            EdbCursor.setNormalCursor(getEvalSheet());
            if(all==0)
                EdbGUI.showNotice(getEvalSheet(),
                        new MLText(
                                "追加する情報が見つかりませんでした．",
                                "No information was found."));
            else
                EdbGUI.showNotice(getEvalSheet(),
                        new MLText(
                                all+"個の情報を発見し，アイテムに追加しました．",
                                all+" information were found, and added as item."));
        }
        // Values are refreshed once, after every section has imported.
        refreshValue();
        return all;
    }
    //--------
    public void refreshTotal(){refresh();
    getEvalSheet().refresh();}
    public void refresh(){
        // Pushes each section's current total into its total panel, then re-marks the selected
        // section.
        for(ESSection sec:getSections())sec.getTotalPanel().setValue(sec.getTotal());
        resetSections();
    }
    //------
    void setSelected(boolean sel){
        // The background colour comes from the category's worst state. Deselecting also deselects
        // every section, and the section total box is visible only while the category is selected.
        Color bgc=ESCommon.ES_getBGC(getState());
        if(sel)getTotalPanel().setBackground(ESCommon.ColorCSel,bgc);
        else{
            getTotalPanel().setBackground(bgc,bgc);
            for(ESSection sec:getSections())sec.setSelected(false);
        }
        refreshSectionTotalBoxAndTabs();
        if(sectionTotalBox!=null)sectionTotalBox.setVisible(sel);
    }
    /**
     * Rebuilds the box from empty. secNo counts only enabled sections, so the labels and tab
     * titles number consecutively while positions use sec.getIndex(). For example, with section 1
     * disabled, section 2 gets number 1 and stays at index 2.
     */
    private void refreshSectionTotalBoxAndTabs(){
        //section total box
        if(sectionTotalBox!=null){
            sectionTotalBox.removeAll();
            sectionTotalBox.setBackground(null);
            int secNo=0;
            for(ESSection sec:getSections()){
                if(!sec.sectionIsEnabled())continue;
                sectionTotalBox.add(sec.getIndex(),0,new EdbLabel("　"));
                ESCommon.TotalPanel tp=sec.getTotalPanel();if(tp.label!=null)tp.label.setText(ESCommon.getMaruDigit(secNo++));
                sectionTotalBox.add(sec.getIndex(),1,sec.getTotalPanel(),13);
            }
        }
        //section tab
        if(tabbedPane!=null){
            int secNo=0;
            for(ESSection sec:getSections()){
                if(sec.sectionIsEnabled()){
                    MLText title=sec.getTitle(secNo++);
                    // This relies on tab index equalling section index, which holds because
                    // makePane adds exactly one tab per section, in order.
                    tabbedPane.setTitleAt(sec.getIndex(),title.get());
                    // For bilingual titles, the secondary language goes into the tooltip.
                    if(!title.isMonolingual())tabbedPane.setToolTipTextAt(sec.getIndex(),title.get(MLText.Secondary));
                    tabbedPane.setEnabledAt(sec.getIndex(),true);
                }
                else{
                    tabbedPane.setTitleAt(sec.getIndex(),"");
                    tabbedPane.setEnabledAt(sec.getIndex(),false);
                }
            }
        }        
    }
    //--------
    EdbLabel categoryDescriptionLabel=null;
    JPanel makePane(){
        categoryPanel=new JPanel();
        // Panels are opaque only in batch processing. Mouse listeners are attached only outside
        // batch mode, so clicks there never select sections.
        categoryPanel.setOpaque(ESCommon.batchProcessing);
        //---sectionTotalBox---
        sectionTotalBox=new EdbPanel();sectionTotalBox.setBackground(null);
        for(ESSection sec:getSections())
            if(!ESCommon.batchProcessing)sec.getTotalPanel().addMouseListener(this);
        // The section total box is attached only for summable categories; otherwise it is built
        // but never shown.
        if(isSummable())categoryTotal.add(1,0,sectionTotalBox);
        //---
        categoryPanel.add(categoryDescriptionLabel=new EdbLabel());
        if(TextUtility.textIsValid(categoryDescription))categoryDescriptionLabel.setText("<html><table width=\"1024\"><tr><td>"+categoryDescription+"</td></tr></table></html>");
        tabbedPane=new JTabbedPane();
        tabbedPane.addChangeListener(this);
        tabbedPane.setFont(EdbGUI.MENU_FONT);
        {
            int secNo=0;
            for(ESSection sec:getSections()){
                if(sec.sectionIsEnabled()){
                    MLText title=sec.getTitle(secNo++);
                    tabbedPane.addTab(title.get(),sec.makePane());
                    if(!title.isMonolingual())tabbedPane.setToolTipTextAt(sec.getIndex(),title.get(MLText.Secondary));
                    tabbedPane.setEnabledAt(sec.getIndex(),true);
                }
                else{//無効なセクションは空の無効タブとして追加する
                    // The placeholder tab keeps tab positions aligned with section indices, which
                    // setTitleAt, getSelectedSection and selectSection all depend on.
                    tabbedPane.addTab("",sec.makePane());
                    tabbedPane.setEnabledAt(sec.getIndex(),false);
                }
            }
        }
        //表示用パネルにセクション一覧
        refreshSectionTotalBoxAndTabs();
        // The description scrolls at the top, and the tabs fill the centre.
        JPanel pane=new JPanel();
        pane.setOpaque(ESCommon.batchProcessing);
        pane.setLayout(new BorderLayout());
        pane.add(new EdbScrollPane(categoryPanel),BorderLayout.NORTH);
        pane.add(tabbedPane,BorderLayout.CENTER);
        return pane;
    }
    ESSection getSelectedSection(){
        // getSelectedIndex returns -1 when there are no tabs, which yields null here.
        int secIdx=tabbedPane.getSelectedIndex();
        List<? extends ESSection> sections=getSections();
        if(secIdx>=0 && secIdx<sections.size())return sections.get(secIdx);
        return null;
    }
    //--------
    public boolean importItemCheck(){
        // True as soon as any one section supports import.
        for(ESSection sec:getSections())
            if(sec.importItemCheck())return true;
        return false;
    }
    public int getCount(){
        int count=0;
        for(ESSection sec:getSections()) count+=sec.getCount();
        return count;
    }
    /**
     * Only sections that are both used and enabled add to the total, so disabled sections never
     * count.
     */
    public double getTotal(){
        double total=0.0;
        getThisYear();
        for(ESSection sec:getSections()){
            if(!sec.toBeUsed() || !sec.sectionIsEnabled())continue;
            total+=sec.getTotal();
        }
        return total;
    }
    /**
     * Starts from Normal and combines each enabled section's state with ES_maxState, so an empty
     * or fully disabled category is Normal.
     */
    ESCommon.ES_State getState(){
        ESCommon.ES_State st=ESCommon.ES_State.Normal;
        getThisYear();
        for(ESSection sec:getSections()){
            if(!sec.sectionIsEnabled())continue;
            st=ESCommon.ES_maxState(st,sec.getState());
        }
        return st;
    }
    //--------
    void refreshValue(){
        for(ESSection sec:getSections())sec.refreshValue();        
    }
    void refreshPane(){
        for(ESSection sec:getSections()){
            sec.refreshPane();//ESSection.refreshPane
            sec.refresh();//ESSection.refresh
        }
    }
    //--------
    public void printHTML(EdbPrint ep){printHTML(ep,false,null);}
    /**
     * value is set only when summable, so non-summable categories never get a graph link. With
     * prefix "x" and file name "A1ResearchPapers-", the image and link are
     * "x-A1ResearchPapers-.png".
     */
    public void printHTML(EdbPrint ep,boolean linktograph,String linkprefix){
        double value=0;
        ep.print(EdbDoc.createHeading(2).add(new EdbDoc.Text(getName().get()),
                isSummable()?new EdbDoc.Text(" (合計: "+TextUtility.textFromReal3g(1,value=getTotal())+")"):EdbDoc.Text.Blank
                ));
        ep.puts("<div class=\"contents\">\n");
        int secNo=0;
        for(ESSection sec:getSections()){
            if(!sec.sectionIsEnabled()||!sec.toBeUsed())continue;
            // Section numbers count only the sections actually printed.
            sec.printHTML(ep,secNo++);
        }
        if(linktograph && isSummable() && value>0.0){
            String fn=getNameForFile();
            if(TextUtility.textIsValid(linkprefix))fn=linkprefix+"-"+fn;
            ep.print(
            EdbDoc.createImage(fn+".png").linkTo(fn+".png",HTML.Attr.Target_blank)
            );
        }
        ep.puts("</div>\n");
    }
    public void printLaTeX(EdbPrint ep){
        double value=0.0;
        if(isSummable())
            ep.print(new EdbDoc.RawText("\\begin{ESCategory}{"),new EdbDoc.Text(getName().get()),
                new EdbDoc.RawText("}{"+TextUtility.textFromReal3g(1,value=getTotal())+"}%\n"));
        else 
            ep.print(new EdbDoc.RawText("\\begin{ESCategory}{"),new EdbDoc.Text(getName().get()),
                new EdbDoc.RawText("}{}%\n"));
        int secNo=0;
        for(ESSection sec:getSections()){
            if(!sec.sectionIsEnabled()||!sec.toBeUsed())continue;            
            sec.printLaTeX(ep,secNo++);
        }
        // The graph is referenced by the 1-based category index (myIndex 0 gives \ShowGraph{1})
        // and is omitted in IAMS mode or when the total is not positive.
        if(ESCommon.processingMode!=ESCommon.ProcessingMode.IAMS && isSummable() && value>0.0){
            ep.puts("\\ShowGraph{"+(myIndex+1)+"}%\n");
        }
        ep.puts("\\end{ESCategory}%\n\n");
    }
    public void printCSVAll(EdbPrint ep, String[] prefix){
        // Copies the prefix with one extra slot for the 1-based section index. The same array goes
        // to every section, with only that last slot changed between calls.
        String[] myPrefix=new String[prefix.length+1];
        System.arraycopy(prefix,0,myPrefix,0,prefix.length);
        for(ESSection sec:getSections()){
            myPrefix[prefix.length]=""+(sec.getIndex()+1);
            sec.printCSVAll(ep,myPrefix);
        }
    }
    //--------
    public void mouseClicked(MouseEvent e){selectSection(e.getComponent());}
    public void mousePressed(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    void resetSections(){
        // Marks only the section matching the selected tab as selected; with no sections, nothing
        // happens.
        if(getSections().isEmpty())return;
        ESSection selSec=getSelectedSection();
        for(ESSection sec:getSections())sec.setSelected(sec==selSec);
    }
    void selectSection(Component co){
        // The first section whose total panel contains the clicked component wins; a click
        // matching none changes nothing.
        for(ESSection sec:getSections())
            if(sec.getTotalPanel().hasComponent(co)){
                tabbedPane.setSelectedIndex(sec.getIndex());
                break;
            }
    }
    @Override public void stateChanged(ChangeEvent e){
        // A tab switch re-marks section selection so the total panels follow the tabs.
        resetSections();
    }
    
    ESCommon.ESC_Summary getSummary(){
        // Collects count, total and state, plus one summary per section, including disabled ones.
        ESCommon.ESC_Summary summary=new ESCommon.ESC_Summary();
        summary.count=getCount();
        summary.value=getTotal();
        summary.state=getState();
        for(ESSection sec:getSections())summary.sections.add(sec.getSummary());
        return summary;
    }    
}
