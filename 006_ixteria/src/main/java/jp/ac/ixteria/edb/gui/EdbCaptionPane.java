/*
 * Shows a caption for one record, given either as a tuple or only as an EID, as an HTML label
 * inside a bordered panel, and lets the user open the record, pop up actions for it, or drag it.
 * The constructors set the tuple and EID fields and then call initialize, which builds the label,
 * wires the mouse and drag recognizers and calls show. setTuple and setEID replace those fields
 * and call show again. show renders through EdbPrint in "CAPTION" mode with this pane as phantom
 * listener, so phantomLoaded can redraw it. A drag copies the current EID and tuple into separate
 * fields, which the Transferable methods then read.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.border.Border;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * EDB ブラウザウィンドウ用キャプション部品
 */
public class EdbCaptionPane implements EdbEIDHolder,EdbPhantomListener,MouseListener,DragSourceListener,DragGestureListener, Transferable {

    EdbBrowser browser;
    protected EdbTuple myTuple;
    protected EdbEID myEID = EdbEID.NULL;
    protected EdbPanel panel;
    protected EdbLabel eidLabel;
    EdbPanel getPanel() { return panel; }
    protected boolean editable = false;
    
    /**
     * A small caption uses the medium font; otherwise it uses the menu font.
     */
    void setSmall(boolean small) {
        setLabelFont(small ? EdbGUI.MEDIUM_FONT : EdbGUI.MENU_FONT);
    }
    
    /**
     * Only the tuple constructor applies this titled border; the EID constructor uses the plain
     * etched border.
     */
    private Border captionBorder = EdbGUI.createTitledEtchedBorder("caption", EdbGUI.MENU_FONT);
    
    /**
     * A null tuple leaves the EID as EdbEID.NULL, so show draws the blank placeholder.
     */
    EdbCaptionPane(EdbBrowser owner, EdbTuple tuple) {
        this.browser = owner;
        this.myTuple = tuple;
        this.myEID = tuple != null ? tuple.eid() : EdbEID.NULL;
        this.panel = new EdbPanel();
        this.panel.setBorder(this.captionBorder);
        this.initialize();
    }
    
    /**
     * myTuple stays null here, so show takes its EID branch.
     */
    EdbCaptionPane(EdbBrowser owner, EdbEID eid) {
        this.browser = owner;
        this.myEID = eid;
        this.panel = new EdbPanel();
        this.panel.setBorder(EdbGUI.etchedBorder);
        this.initialize();
    }

    private void initialize() {
        // The label is the only child added here; registering this pane on it routes clicks and
        // hover events to the handlers below.
        this.panel.add(0, 0,1.0,this.eidLabel = new EdbLabel());
        this.eidLabel.addMouseListener(this);
        // DnD
        EdbDnD.createDefaultDragGestureRecognizer(this.panel,DnDConstants.ACTION_COPY,this);
        EdbDnD.createDefaultDragGestureRecognizer(this.eidLabel,DnDConstants.ACTION_COPY,this);
        this.setToolTipText("情報の見出し (EID="+this.myEID+")");
        // show must come after the label exists because it writes into eidLabel.
        this.show();
    }
    
    public void setToolTipText(String text) {
        this.eidLabel.setToolTipText(text);
    }
    
    public void setLabelFont(Font font) {
        this.eidLabel.setFont(font);
    }
    /**
     * The caption has only the one label, so this and setSubFgc change nothing.
     */
    public void setSubFont(Font font) {
    }
    public void setFont(Font font) {
        this.eidLabel.setFont(font);
    }
    
    /**
     * Extra listeners are attached to the label only, not to the surrounding panel.
     */
    void addMouseListener(MouseListener listener) {
        this.eidLabel.addMouseListener(listener);
    }

    public void setVisible(boolean visible) {
        this.panel.setVisible(visible);
    }
    public boolean isVisible() {
        return this.panel.isVisible();
    }

    public void setLabelFgc(java.awt.Color fgc) {
        this.eidLabel.setForeground(fgc);
    }
    public void setSubFgc(java.awt.Color fgc) {
    }
    public void setFgc(java.awt.Color fgc) {
        this.eidLabel.setForeground(fgc);
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        // On the label with a valid EID, a click that passes isSimpleButton1Click2 opens a
        // browser; anywhere else (the panel, or a label with no valid EID) the same test shows the
        // popup instead.
        Component c = e.getComponent();
        if (c == this.eidLabel &&  this.myEID.isValid()) {
            if (this.browser.isSimpleButton1Click2(e)) {
                EdbBrowser.openBrowser(this.browser.getEDB(), this.myEID);
            }
        }
        else {
            if (this.browser.isSimpleButton1Click2(e)) {
                this.mousePopupShow(e);
            }
        }
    }
    // ポップアップメニューの表示
    private boolean mousePopupShow(MouseEvent e) {
        Component c = e.getComponent();
        this.browser.popupMake(e);
        this.browser.popupSeparator();
        this.browser.popupAdd(EdbMenu.createItem_Browse(this.browser.getEDB(), this.myEID, this.myEID.isValid()));
        this.browser.popupAdd(EdbMenu.createItem_BrowseWeb(this.browser.getEDB(), this.myEID, this.myEID.isValid()));
        this.browser.popupAdd(EdbMenu.createItem_BrowseHistoryWeb(this.browser.getEDB(), this.myEID, this.myEID.isValid()));
        this.browser.popupAdd(new EdbMenu.RelationalMenu(this.browser.getEDB(), EdbGUI.mlt_info_Related(this.myEID), this.myEID, this.myEID.isValid()));
        return this.browser.popupShow(e);
    }
    @Override
    public void mousePressed(MouseEvent e) {
        // The popup trigger is checked on both press and release because Swing reports it on
        // different events depending on the platform.
        if (e.isPopupTrigger()) {
            this.mousePopupShow(e);
        }
    }
    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            this.mousePopupShow(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // The old assistance text is cleared first; then the tooltip, the bilingual caption line,
        // the double-click hint and the popup notice are added in that order.
        EdbCursor.setHandCursor(e);
        EdbGUI.clearAssistanceMessage();
        EdbGUI.showAssistanceMessage(new MLText(this.eidLabel.getToolTipText()));
        EdbGUI.showAssistanceMessage(new MLText("情報(EID="+this.myEID+")の見出しです","Caption of EID="+this.myEID+""));
        EdbGUI.showAssistanceMessage(new MLText("ダブルクリックすると情報ブラウザを開きます．",
                                                "Double click, then open the Information Browser window."));
        EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
    }
    
    @Override
    public void mouseExited(MouseEvent e) {
        EdbCursor.setNormalCursor(e);
    }
    
    ////////////////////////////////////////////////////////////////////
    // 表示更新
    @Override
    public void phantomLoaded(EdbPhantom phantom) {
        this.show();
    }

    /**
     * getPhantom is given this pane as listener, so a record not yet loaded triggers phantomLoaded
     * and a second call here.
     */
    void show() {
        EDB edb = this.browser.getEDB();
        boolean isUser = false;
        EdbObject obj = edb.getPhantom(this.myEID, this);
        // The "(user)" marker is added only when logged in and the object is a person tuple that
        // reports isUser.
        if (edb.loggedIn() && obj.isTuple() && ((EdbTuple)obj).isPerson() && ((EdbPerson)obj).isUser()) {
            isUser = true;
        }
        // 表示
        if (this.myTuple != null) {
            EdbPrint ep = EdbPrint.getInstance(edb,"CAPTION",EdbDoc.getInstance(edb, HTML.class));
            ep.setPhantomListener(this);
            ep.setPrintAlert(true);
            ep.print(ep.createContent(this.myTuple));
            CharSequence output = ep.getOutputSequence();
            // For example, output "X" for a user gives "<html>X <span
            // style=\"color:red;\">(user)</span></html>"; for a non-user it gives
            // "<html>X</html>".
            this.eidLabel.setText("<html>"+output+(isUser?" <span style=\"color:red;\">(user)</span>":"")+"</html>");
            // A tuple that is not available is shaded light gray; a null background restores the
            // default.
            this.eidLabel.setBackground(this.myTuple.getAvailable() ? null : java.awt.Color.LIGHT_GRAY);
        }
        else if (this.myEID.isValid()) {
            EdbPrint ep = EdbPrint.getInstance(edb,"CAPTION",EdbDoc.getInstance(edb, HTML.class));
            ep.setPhantomListener(this);
            ep.setPrintAlert(true);
            ep.print(ep.createContent(this.myEID));
            CharSequence output = ep.getOutputSequence();
            this.eidLabel.setText("<html>"+output+(isUser?" <span style=\"color:red;\">(user)</span>":"")+"</html>");
            // The phantom is fetched again without a listener, only to read whether the record is
            // available.
            obj = edb.getPhantom(this.myEID);
            this.eidLabel.setBackground(obj.isTuple() && !obj.getAvailable() ? java.awt.Color.LIGHT_GRAY : null);
        }
        else {
            // With neither a tuple nor a valid EID, the label gets four spaces and the default
            // background.
            this.eidLabel.setText("    ");
            this.eidLabel.setBackground(null);
        }
    }

    ////////////////////////////////////////////////////////////////////
    // ラベル設定
    public boolean setTuple(EdbTuple t) {
        // Always returns true; the tooltip is rebuilt so it shows the new EID.
        this.myTuple = t;
        this.myEID = t != null ? t.eid() : EdbEID.NULL;
        this.setToolTipText("情報の見出し (EID="+this.myEID+")");
        this.show();
        return true;
    }
    
    public boolean setEID(EdbEID eid) {
        // Clearing the tuple makes show use the EID branch and makes eid() return this EID.
        this.myTuple = null;
        this.myEID = eid;
        this.setToolTipText("情報の見出し (EID="+this.myEID+")");
        this.show();
        return true;
    }
    
    @Override public EdbEID eid() {
        // When a tuple is set, its own EID takes precedence over myEID.
        if (this.myTuple != null) {
            return this.myTuple.eid();
        }
        return this.myEID;
    }

    public EdbTuple getTuple() {
        return this.myTuple;
    }

    public String getText() {
        return this.eidLabel.getText();
    }

    ////////////////////////////////////////////////////////////////////
    // 編集パネル機能
    void setEditable(boolean editable) {
        // The flag is only stored; startEdit and endEdit always return false.
        this.editable = editable;
    }
    boolean isEditable() {
        return this.editable;
    }
    boolean startEdit() {
        return false;
    }
    boolean endEdit() {
        return false;
    }

    ////////////////////////////////////////////////////////////////////
    // DnD機能
    private EdbEID draggingEID = null;
    private EdbTuple draggingTuple = null;
    
    @Override
    public Object getTransferData(DataFlavor flavor) {
        // The tuple flavor yields draggingTuple, which may be null; any other flavor yields the
        // EID only when it is valid, and null otherwise.
        if (EdbDnD.DataFlavorTuple.equals(flavor)) {
            return this.draggingTuple;
        }
        else {
            return (this.draggingEID != null && this.draggingEID.isValid()) ? this.draggingEID : null;
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The tuple flavor is listed first, and only when a tuple is being dragged; the EID flavor
        // is always listed.
        ArrayList<DataFlavor> flavors = new ArrayList<>();
        if (this.draggingTuple != null) {
            flavors.add(EdbDnD.DataFlavorTuple);
        }
        flavors.add(EdbDnD.DataFlavorEID);
        return flavors.toArray(new DataFlavor[0]);
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // match is used here, while getTransferData compares with equals.
        if (this.draggingTuple != null && flavor.match(EdbDnD.DataFlavorTuple)) {
            return true;
        }
        return flavor.match(EdbDnD.DataFlavorEID);
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        // A drag starts only when there is a valid EID or a tuple; draggingTuple is reset first so
        // a previous drag's tuple is not offered.
        if (this.myEID.isValid() || this.myTuple != null) {
            this.draggingEID = this.myEID;
            this.draggingTuple = null;
            if (this.myTuple != null) {
                this.draggingTuple = this.myTuple;
            }
            // This pane serves as both the transferable and the drag source listener, with the
            // copy-drop cursor.
            EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, this.eidLabel, this, this);
        }
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
        // The drop result is checked but nothing follows, so a successful copy leaves the pane
        // unchanged.
        if (dsde.getDropSuccess()) {
        }
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }
}
