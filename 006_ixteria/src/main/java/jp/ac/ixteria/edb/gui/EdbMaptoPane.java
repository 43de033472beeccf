/*
 * A Swing pane that shows and edits one reference (an EdbEID) to another record. It wraps the
 * inherited EID label in its own one-row panel, between prefix, status and postfix labels. A new
 * reference can come from popup items built with this pane as their EdbEIDListener, from a
 * drag-and-drop, or from the Clear Reference command, and each of these ends in setEID. setEID
 * checks the forbidden set and the null-EID flag and records the old EID for undo. show() rebuilds
 * captions, colours and the warning icon from the current EID and the candidate catalogue, and it
 * runs again after an undo and when a phantom loads. The popup also offers browsing, web searches
 * and external database searches on the record's English caption.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.PLAIN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.extdb.EdbExtDB_WebOfScience;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDEIDDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDEIDDropTarget;
import jp.ac.ixteria.edb.tuple.EdbMagazine;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * Acts as its own drop target, undo target, EID listener and phantom listener, so every way of
 * changing the reference is handled inside this class.
 */
public class EdbMaptoPane extends EdbEIDPane implements EdbDnDEIDDropTarget,EdbUndo.Undoable,EdbEIDListener,EdbPhantomListener {
    /**
     * Decides which EIDs may be referenced. The constructor and setMaplookup replace null with an
     * empty list, so this is never null afterwards. With an empty list, acceptableEID returns
     * false for every EID.
     */
    protected Iterable<EdbMaplookup> maplookups;
    /**
     * Key for per-kind footprints in the preferences. It is also used to build the mapto selector
     * when there is no myDatum.
     */
    protected String myXN;
    /**
     * When false, setEID refuses an EID whose get() is 0, and the edit popup leaves out the Clear
     * Reference item.
     */
    protected boolean acceptNullEID=false;
    /**
     * Created lazily by addForbiddenEID. Both acceptableEID and setEID reject EIDs held in this
     * set.
     */
    protected HashSet<EdbEID> forbiddenEID;
    /**
     * Matched candidates supplied by setCandidate. When the set is non-empty and the EID is
     * invalid, show displays a warning icon and the popup lists the candidates.
     */
    protected EdbCatalogue ca_candidate;
    /**
     * Set only by the datum constructor. When present, the mapto selector is built from it instead
     * of from myXN.
     */
    protected EdbDatum myDatum;
    /**
     * Passed to getCaption in show. The sub-caption request ORs it with 0x40.
     */
    private int captionMode=3;

    /**
     * Outer panel laid out in one row as prefix, inherited EID panel, status, postfix. getPanel
     * returns this outer panel, and getEIDPanel returns the inner one.
     */
    EdbPanel myPanel;
    EdbLabel myPrefix,myStatus,myPostfix;

    
    public EdbPanel getPanel() { return myPanel;}
    EdbPanel getEIDPanel() { return super.getPanel();}
    /**
     * Cleared at the start of every show and set there only when candidates exist for an invalid
     * EID. mouseEntered shows it as a warning.
     */
    MLText warningReason=null;
    
    /**
     * The superclass draws the EID between "[" and "]". The drop target sits on the inner EID
     * panel only, so drops land there. The coloured background is applied only when at least one
     * lookup exists. Prefix and postfix clicks go to the editor owner, while status clicks come to
     * this pane.
     */
    public EdbMaptoPane(EdbEditorOwner eo,Iterable<EdbMaplookup> maps,String xn,String pre,EdbEID map,String post) {
        super(eo,"[",map,"]");
        maplookups=maps;
        if (maplookups==null) maplookups=new ArrayList<EdbMaplookup>();
        myXN=xn;
        myPanel=new EdbPanel();
        myPanel.add(0,0,myPrefix=new EdbLabel(pre));
        myPanel.add(0,1,super.getPanel());
        myPanel.add(0,2,myStatus=new EdbLabel());
        myPanel.add(0,3,myPostfix=new EdbLabel(post));
        super.setFgc(EdbGUI.MAPTO_COLOR);
        new DropTarget(super.getPanel(),new EdbDnDEIDDropListener(this));
        if (maplookups.iterator().hasNext()) super.getPanel().setBackground(panelBGC);

        setToolTipText("マップ");
        myPrefix.addMouseListener(eo);
        myStatus.addMouseListener(this);
        myPostfix.addMouseListener(eo);
    }
    /**
     * Registers the same drag gesture on the prefix, the postfix and the outer panel, so dragging
     * from any part of the composite starts the same drag.
     */
    public void registProxyDragGestureRecognizer(int act,DragGestureListener lis) {
        super.registProxyDragGestureRecognizer(act,lis);
        EdbDnD.createDefaultDragGestureRecognizer(myPrefix,act,lis);
        EdbDnD.createDefaultDragGestureRecognizer(myPostfix,act,lis);
        EdbDnD.createDefaultDragGestureRecognizer(myPanel,act,lis);
    }
    /**
     * myDatum is assigned only after this(...) returns, so it is still null while the delegated
     * constructor runs.
     */
    public EdbMaptoPane(EdbEditorOwner eo,Iterable<EdbMaplookup> maps,String pre,EdbDatum datum,String post) {
        this(eo,maps,datum.getXN(),pre,datum.eid(),post);
        myDatum=datum;
    }
    /**
     * Unlike the constructor, this also clears the background to null when the new lookups are
     * empty.
     */
    public void setMaplookup(Iterable<EdbMaplookup> maps) {
        maplookups=maps;
        if (maplookups==null) maplookups=new ArrayList<EdbMaplookup>();
        super.getPanel().setBackground(maplookups.iterator().hasNext()?panelBGC:null);
    }
    public void setXN(String xn) {myXN=xn;}

    public void setAcceptNullEID(boolean b) {acceptNullEID=b;}
    public boolean getAcceptNullEID() {return acceptNullEID;}

    /**
     * Click dispatch: on an invalid EID label a simple click opens the popup; on a valid label the
     * Click2 test opens a browser on the referenced record; on the status icon a simple click
     * opens the popup; anywhere else the Click2 test opens the popup.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        Component c=e.getComponent();
        if (c==eidLabel && !eidIsValid()) { if (isSimpleButton1Click(e)) mousePopupShow(e);}
        else if (c==eidLabel && eidIsValid()) {
            if (isSimpleButton1Click2(e)) EdbBrowser.openBrowser(getEDB(),this);
        }
        else if (c==myStatus) {
            if (isSimpleButton1Click(e)) mousePopupShow(e);
        }
        else if (isSimpleButton1Click2(e)) mousePopupShow(e);
    }
    /**
     * Candidate lists this long or longer also get an item that opens them in a catalogue browser.
     * For example, 15 candidates are only listed in the menu, while 16 get the extra item and a
     * separator before the list.
     */
    final private int TOBE_MAKE_CANDIDATE_CATALOGUE_BROWSER=16;
    final static public String Act_ClearReference="jp.ac.ixteria.edb.gui.EdbMaptoPane.ClearReference";
    final static public String Act_BrowseCandidatesUsingCatalogueBrowser="jp.ac.ixteria.edb.gui.EdbMaptoPane.BrowseCandidatesUsingCatalogueBrowser";
    /**
     * Works on a local copy of the field, so the emptiness check and the use see the same
     * catalogue. Does nothing when there are no candidates.
     */
    private void makeCandidateCatalogueBrowser() {
        EdbCatalogue ca_can=ca_candidate;
        if (ca_can==null || ca_can.size()<=0) return;
        EdbCatalogueBrowser.openCatalogueBrowser(getEDB(),ca_can);
    }
    /**
     * Builds the popup in two modes. When a candidates submenu is added, dy switches to
     * POPUP_deltaY1L.
     */
    @Override
    protected boolean mousePopupShow(MouseEvent e) {
        Component c=e.getComponent();
        EdbBrowser browser=getBrowser();
        int dx=EdbGUI.POPUP_deltaX,dy=EdbGUI.POPUP_deltaY;
        browser.popupMake(e);

        // Edit mode needs both the editable flag and an editor that is currently editing.
        if (editable && getEditor().isEditting()) { // 編集モード用ポップアップ
            EdbCatalogue ca_can=ca_candidate;
            if (ca_can!=null && ca_can.size()>0) {
                int size=ca_can.size();
                EdbMenu cm=new EdbMenu(new MLText("⇒ マッチした候補から選択","⇒ Choose from Candidates"));
                if (size>=TOBE_MAKE_CANDIDATE_CATALOGUE_BROWSER) {
                    cm.add(new EdbMenu.Item(new MLText("リストをカタログブラウザで閲覧","Browse Candidates using Catalogue Browser"),
                                            this,EdbMaptoPane.Act_BrowseCandidatesUsingCatalogueBrowser));
                    cm.addSeparator();
                }
                // Each candidate item gets this pane as its EdbEIDListener, so choosing one goes
                // through this pane's listener methods.
                for (EdbEID eid:ca_can.eidList()) cm.add(new EdbMenu.ItemEID(getEDB(),eid,this));
                browser.popupAdd(cm);
                dy=EdbGUI.POPUP_deltaY1L;
            }
            // Present only when null EIDs are allowed, and enabled only while a valid EID is set.
            if (acceptNullEID) browser.popupAdd(new EdbMenu.Item(new MLText("参照を外す","Clear Reference"),this,EdbMaptoPane.Act_ClearReference,eidIsValid()));
            // Builds the selector from the datum when one was given, otherwise from the database
            // and myXN.
            if (this.myDatum!=null) browser.popupAdd(EdbMenu.createMaptoSelector(maplookups,myDatum,this));
            else browser.popupAdd(EdbMenu.createMaptoSelector(getEDB(),maplookups,myXN,this));
        }
        else { // 閲覧モード用ポップアップ
            EdbCatalogue ca_can=ca_candidate;
            if (ca_can!=null && ca_can.size()>0) {
                EdbMenu cm=new EdbMenu(new MLText("⇒ マッチした候補を閲覧","⇒ Browse Candidates"));
                int size=ca_can.size();
                if (size>=TOBE_MAKE_CANDIDATE_CATALOGUE_BROWSER) {
                    cm.add(new EdbMenu.Item(new MLText("リストをカタログブラウザで閲覧","Browse Candidates using Catalogue Browser"),
                                            this,EdbMaptoPane.Act_BrowseCandidatesUsingCatalogueBrowser));
                    cm.addSeparator();
                }
                // In browse mode, each item gets a listener that accepts any EID and opens a
                // browser on it instead of changing the reference. Its getter returns NULL, so no
                // candidate appears as the current one.
                for (EdbEID eid:ca_can.eidList()) cm.add(new EdbMenu.ItemEID(getEDB(),eid,new EdbEIDListener() {
                            public boolean acceptableEID(EdbEID eid) { return true;}
                            public boolean eidListenerSetEID(EdbEID eid) {EdbBrowser.openBrowser(EdbMaptoPane.this.getEDB(),eid); return true;}
                            public EdbEID eidListenerGetEID() { return EdbEID.NULL;}
                        }));
                browser.popupAdd(cm);
                dy=EdbGUI.POPUP_deltaY1L;
            }
        }
        // Opening the popup on a valid reference records footprints: per kind when myXN has text,
        // and always for the database as a whole.
        if (eidIsValid()) {
            if (TextUtility.textIsValid(myXN)) EdbPreferences.putFootprint(myXN,this);
            EdbPreferences.putFootprint(getEDB(),this);
        }

        browser.popupSeparator();
        // All browse and search items below are enabled only while the EID is valid.
        browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenAction(getEDB(),EdbGUI.mlt_ref_Browse(this),this),eidIsValid()));
        browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenEdbAssistanceAction(getEDB(),EdbGUI.mlt_ref_BrowseEdbAssistance(this),this),eidIsValid()));
        browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenWebAction(getEDB(),EdbGUI.mlt_ref_BrowseWeb(this),this),eidIsValid()));
        browser.popupAdd(new EdbMenu.Item(new EdbBrowser.OpenHistoryWebAction(getEDB(),EdbGUI.mlt_ref_BrowseHistoryWeb(this),this),eidIsValid()));
        browser.popupAdd(new EdbMenu.RelationalMenu(getEDB(),EdbGUI.mlt_ref_Related(this),this,eidIsValid()));
        
        EdbTuple tuple=getEDB().getTuple(this);
        browser.popupSeparator();
        browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchGoogle,this,EdbGUI.Act_SearchGoogle,eidIsValid()));
        browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchWikipedia,this,EdbGUI.Act_SearchWikipedia,eidIsValid()));
        browser.popupSeparator();
        browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchPubMed,this,EdbGUI.Act_SearchPubMed,eidIsValid()));
        browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchCiNii,this,EdbGUI.Act_SearchCiNii,eidIsValid()));
        browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_SearchScopus,this,EdbGUI.Act_SearchScopus,eidIsValid()));

        // Adds one item for each Scopus author ID on a person record. Each item opens that
        // author's Scopus page.
        if (tuple!=null && tuple.isPerson()) {
            for (String id:((EdbPerson)tuple).getScopus()) browser.popupAdd(new EdbMenu.Item(new MLText("  → Author ID ("+id+")"),new OpenScopusByAuthor(id),eidIsValid()));
        }
        
        return browser.popupShow(e,dx,dy);
    }
    /**
     * Clear Reference runs setEID between the will-change and changed notifications so the editor
     * tracks the edit. Commands not handled here go to the superclass.
     */
    public void actionPerformed(ActionEvent ae) {
        switch (ae.getActionCommand()) {
        case Act_ClearReference: editorObjectNotifyWillChange(); setEID(EdbEID.NULL,true); notifyObjectChanged(); break;
        case Act_BrowseCandidatesUsingCatalogueBrowser: makeCandidateCatalogueBrowser(); break;
        case EdbGUI.Act_SearchGoogle: openGoogleSearch(); break;
        case EdbGUI.Act_SearchWikipedia: openWikipedia(); break;
        case EdbGUI.Act_SearchPubMed: openPubMedSearch(); break;
        case EdbGUI.Act_SearchCiNii: openCiNiiSearch(); break;
        case EdbGUI.Act_SearchWebOfScience: openWebOfScienceSearch(); break;
        case EdbGUI.Act_SearchScopus: openScopusSearch(); break;
        default: super.actionPerformed(ae); break;
        }
    }
    /**
     * Opens a Web of Science researcher page for the stored ID. Does nothing when the ID has no
     * text.
     */
    private class OpenWOSByRID implements ActionListener {
        String rid;
        OpenWOSByRID(String id) { rid=id;}
        public void actionPerformed(ActionEvent e) {
            if (!TextUtility.textIsValid(rid)) return;
            EdbExtDB_WebOfScience.Researcher researcher=new EdbExtDB_WebOfScience.Researcher(getEDB());
            if (researcher!=null) researcher.openPage(rid);
        }
    }
    /**
     * Opens a Scopus author page for the stored ID. Does nothing when the ID has no text.
     */
    private class OpenScopusByAuthor implements ActionListener {
        String aid;
        OpenScopusByAuthor(String id) { aid=id;}
        public void actionPerformed(ActionEvent e) {
            if (!TextUtility.textIsValid(aid)) return;
            EdbExtDB_Scopus.Author author=new EdbExtDB_Scopus.Author(getEDB());
            if (author!=null) author.openPage(aid);
        }
    }
    /**
     * Builds the article name from the English main caption: converted to plain text, lowercased,
     * with spaces turned into underscores. The host is en when TextUtility judges the text
     * English, and ja otherwise. For example, the plain text "Machine Learning" becomes
     * en.wikipedia.org/wiki/machine_learning.
     */
    public void openWikipedia() {
        String text=getEDB().getCaption(this,128).getMainEnglish();
        if (!TextUtility.textIsValid(text)) return;
        text=EdbDoc.textToDMLText(getEDB(),PLAIN.class,text).toString();
        text=text.toLowerCase().replaceAll(" ","_");
        if (TextUtility.textIsValid(text)) EdbFile.openURL(getEDB(),"http://"+(TextUtility.textIsEnglish(text)?"en":"ja")+".wikipedia.org/wiki/"+TextUtility.textURLEncode(text));
    }
    /**
     * Searches the plain-text form of the English caption, URL-encoded, and asks Google for UTF-8
     * input and output.
     */
    public void openGoogleSearch() {
        String text=getEDB().getCaption(this,128).getMainEnglish();
        if (!TextUtility.textIsValid(text)) return;
        text=EdbDoc.textToDMLText(getEDB(),PLAIN.class,text).toString();
        EdbFile.openURL(getEDB(),"http://www.google.com/search?q="+TextUtility.textURLEncode(text)+"&ie=UTF-8&oe=UTF-8");
    }
    /**
     * Unlike the Google and Wikipedia searches, this passes the caption to PubMed unconverted.
     */
    public void openPubMedSearch() {
        String text=getEDB().getCaption(this,128).getMainEnglish();
        if (!TextUtility.textIsValid(text)) return;
        EdbExtDB_PubMed pubmed=new EdbExtDB_PubMed(getEDB());
        if (pubmed!=null) pubmed.search(text);
    }
    public void openCiNiiSearch() {
        String text=getEDB().getCaption(this,128).getMainEnglish();
        if (!TextUtility.textIsValid(text)) return;
        EdbExtDB_CiNii cinii=new EdbExtDB_CiNii(getEDB(),true);
        if (cinii!=null) cinii.search(text);
    }
    /**
     * Picks the search field by record type: AU for persons, SO for magazines, and TI otherwise,
     * which includes the case of no tuple.
     */
    public void openWebOfScienceSearch() {
        String text=getEDB().getCaption(this,128).getMainEnglish();
        if (!TextUtility.textIsValid(text)) return;
        EdbExtDB_WebOfScience wos=new EdbExtDB_WebOfScience(getEDB());
        if (wos!=null) {
            EdbTuple tuple=getEDB().getTuple(this);
            if (tuple!=null && tuple.isPerson()) wos.searchPage("AU",text);
            else if (tuple!=null && tuple instanceof EdbMagazine) wos.searchPage("SO",text);
            else wos.searchPage("TI",text);
        }
    }
    /**
     * Uses the same choice as the Web of Science search: AUTH for persons, SRCTITLE for magazines,
     * and TITLE otherwise.
     */
    public void openScopusSearch() {
        String text=getEDB().getCaption(this,128).getMainEnglish();
        if (!TextUtility.textIsValid(text)) return;
        EdbExtDB_Scopus scopus=new EdbExtDB_Scopus(getEDB());
        if (scopus!=null) {
            EdbTuple tuple=getEDB().getTuple(this);
            if (tuple!=null && tuple.isPerson()) scopus.searchPage("AUTH",text);
            else if (tuple!=null && tuple instanceof EdbMagazine) scopus.searchPage("SRCTITLE",text);
            else scopus.searchPage("TITLE",text);
        }
    }
    @Override
    public void mouseEntered(MouseEvent e) {
        EdbCursor.setHandCursor(e);
        EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(new MLText(eidLabel.getToolTipText()));
        EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
        if (eidIsValid()) EdbGUI.showAssistanceMessage(new MLText("ダブルクリックすると参照先の情報のウィンドウを表示します．",
                                                                  "Double click, then browse the reference information."));
        if (getEditor().isEditting()) EdbGUI.showAssistanceMessage(new MLText("編集にはポップアップメニューを利用してください．","To edit, use the popup-menu."));
        else EdbGUI.showAssistanceMessage(EdbGUI.mlt_StartEditPulldownMenu);
        if (warningReason!=null) EdbGUI.showAssistanceWarning(warningReason);

    }
    @Override
    public void mouseExited(MouseEvent e) {
        EdbCursor.setNormalCursor(e);
    }

    public boolean isEditting() { return getEditor().isEditting();}
    public void setLabelFont(Font f) {super.setFont(f);}
    public void setSubFont(Font f) {
        myPrefix.setFont(f);
        myPostfix.setFont(f);
    }
    public void setFont(Font f) {setLabelFont(f); setSubFont(f);}
    public void setSubFgc(Color c) {myPrefix.setForeground(c); myPostfix.setForeground(c);}

    public void setCaptionMode(int cap) { captionMode=cap;}

    /**
     * Redraws the pane from the current EID. A valid EID gets its caption, colour and bracketed
     * sub-caption. An invalid EID gets a blank label and hidden brackets, plus a warning when
     * candidates exist.
     */
    public void show() {
        warningReason=null;
        if (eidIsValid()) {
            EdbCaption cap=getEDB().getCaption(this,captionMode,this);
            Color bgc=getEDB().getColor(this,this);
            // Falls back to white when the database has no colour. The stored value is the colour
            // that drop highlighting returns to.
            panelBGC=(bgc!=null)?bgc:Color.WHITE;
            panel.setBackground(panelBGC);
            eidLabel.setText(cap.getMain());
            eidLabel.setToolTipText(cap.getMainEnglish());
            // A second caption request with 0x40 added to the mode supplies the sub text shown in
            // the postfix.
            cap=getEDB().getCaption(this,captionMode|0x40,this);
            // Newlines in the sub-caption become HTML breaks, so "A\nB" is shown as
            // "<html>(A<br>B)</html>". An empty sub-caption clears the postfix.
            myPostfix.setText(cap.subIsEmpty()?"":"<html>("+cap.getSub().replaceAll("\n","<br>")+")</html>");
            myPostfix.setToolTipText(cap.subIsEmpty()?"":("("+cap.getSubEnglish()+")"));
            this.prefix.setVisible(true);
            this.postfix.setVisible(true);
            myStatus.setIcon(null);
        }
        else {
            // Four spaces keep the empty label wide enough to click.
            eidLabel.setText("    ");
            myPostfix.setText("");
            prefix.setVisible(false);
            postfix.setVisible(false);

            EdbCatalogue ca_can=ca_candidate;
            if (ca_can!=null && ca_can.size()>0) {
                myStatus.setIcon(EdbGUI.ICON_WARNING);
                warningReason=new MLText("テキストにマッチする情報があります．ポップアップメニューで「マッチした候補」を御覧になりそれらの中に参照先として適切なものがあれば，それを選択してください．",
                                         "There are matched information. Please browse the matched information by popup menu, and choose one of them if suitable to be referred.");
                myStatus.setToolTipText(warningReason.get());
            }
            else {
                myStatus.setIcon(null);
                myStatus.setToolTipText("");
            }
        }
        myPanel.setVisible(true);
    }
    void collect() {
    }
    
    /**
     * Reports the change first, then refreshes the editor.
     */
    protected void notifyObjectChanged() {
        editorObjectNotifyChanged();
        editorObjectInnovateEditor();
    }

    /**
     * Runs show again so the captions and colour reflect the newly loaded data.
     */
    public void phantomLoaded(EdbPhantom p) {
        show();
    }

    public void addForbiddenEID(EdbEID e) {
        if (forbiddenEID==null) forbiddenEID=new HashSet<EdbEID>();
        if (!forbiddenEID.contains(e)) forbiddenEID.add(e);
    }
    public void setCandidate(EdbCatalogue ca) {ca_candidate=ca;}
    /**
     * Checks the forbidden set first, then accepts the EID if any lookup accepts it.
     */
    public boolean acceptableEID(EdbEID eid) {
        if (forbiddenEID!=null && forbiddenEID.contains(eid)) return false;
        for (EdbMaplookup map:maplookups) if (map.acceptableEID(eid)) return true;
        return false;
    }
    
    /**
     * When undoable is true and the EID differs, the current EID is pushed for undo. An EID whose
     * get() is 0 passes only with acceptNullEID, and forbidden EIDs are refused. The lookups are
     * not consulted here, and nothing is redisplayed or notified; callers do that.
     */
    public boolean setEID(EdbEID eid,boolean undoable) {
        if (undoable && !eid.equals(myEID)) editorObjectUndoPush(this,myEID);
        if (eid.get()==0) { if (!acceptNullEID) return false;}
        else if (forbiddenEID!=null && forbiddenEID.contains(eid)) return false;
        myEID=eid;
        return true;
    }
    public boolean setEID(EdbEID eid) {return setEID(eid,false);}
    /**
     * Restores a pushed EID without the setEID checks, then redisplays and notifies the change.
     * Objects that are not EIDs are refused.
     */
    public boolean undo(Object o) {
        if (!(o instanceof EdbEID)) return false;
        myEID=(EdbEID)o;
        show();
        editorObjectNotifyChanged();
        return true;
    }
 
    /**
     * Wraps setEID in change notifications and records footprints for valid EIDs. The editor is
     * refreshed even when the EID is refused.
     */
    public boolean eidListenerSetEID(EdbEID eid) {
        editorObjectNotifyWillChange();
        boolean st=setEID(eid,true);
        if (st) {
            editorObjectNotifyChanged();
            if (eid.isValid()) {
                if (TextUtility.textIsValid(myXN)) EdbPreferences.putFootprint(myXN,eid);
                EdbPreferences.putFootprint(getEDB(),eid);
            }
        }
        editorObjectInnovateEditor();
        return st;
    }
    
    public EdbEID eidListenerGetEID() {return eid();}
    // EdbDnDEIDDropTarget
    public boolean edbDnDDropTargetIsReady() { return editable && getEditor().isEditting();}
    /**
     * Shows light gray while a drag hovers over the pane and restores panelBGC afterwards. With no
     * lookups, the background stays null.
     */
    public void edbDnDDropTargetSelected(boolean sel) {panel.setBackground(maplookups.iterator().hasNext()?(sel?Color.LIGHT_GRAY:panelBGC):null);}
    public boolean edbDnDAcceptableEID(EdbEID eid) { return acceptableEID(eid);}
    /**
     * Locks the browser during the change. The finally block unlocks it even if setting the EID
     * throws.
     */
    public void edbDnDDropEID(EdbEID eid) {
        lockBrowser();
        try {
            eidListenerSetEID(eid);
        } finally {unlockBrowser();}
    }
    
}
