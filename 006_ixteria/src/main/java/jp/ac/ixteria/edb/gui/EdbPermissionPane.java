/*
 * Shows and edits a single integer permission range, held in myPerm together with the myLast flag,
 * as a value label between fixed prefix and postfix labels on a white etched panel. A value
 * arrives through setPermission, through a popup selector offered while the editor is editing, or
 * by dragging another such pane onto this one. The pane is itself the Transferable, so a drop
 * simply reads the source pane's getPermission. Undoable changes push the previous value as an
 * Integer, which undo feeds back through the non-undoable setPermission. The label text changes
 * only when show is called.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropTarget;

//******************************************************************************
//●〔利用者および利用目的の範囲限定入力パネル〕
//******************************************************************************
public class EdbPermissionPane extends EdbEditorObject
  implements EdbUndo.Undoable,DragGestureListener,EdbDnDAnyDropTarget,Transferable
{
  //============================================================================
  // ■変数
  //============================================================================
  protected int myPerm = 0;
  /**
   * This is only one of two conditions: isEditable also requires the owning editor to be in
   * editing mode.
   */
  public void setEditable(boolean e) { editable = e; }
  /**
   * The pane has no text or edit session of its own, so these four members report false or an
   * empty string and ignore their input.
   */
  public boolean startEdit() { return false; }
  public boolean endEdit() { return false; }
  public boolean setText(String t) { return false; }
  public String getText() { return ""; }
  /**
   * Registers the listener on the panel and all three labels, so a press anywhere on the pane
   * reaches it; the constructor uses this to route the pane's own popup and cursor handlers.
   */
  public void addMouseListener(MouseListener ml) {
    prefix.addMouseListener(ml);
    label.addMouseListener(ml);
    postfix.addMouseListener(ml);
    panel.addMouseListener(ml);
  }
  public EdbPanel getPanel() { return panel; }
  //----------------------------------------------------------------------
  protected boolean myLast = false;
  protected boolean editable = true;
  protected EdbPanel panel;
  protected EdbLabel prefix;
  protected EdbLabel label;
  protected EdbLabel postfix;
  //============================================================================
  // ■初期化
  //============================================================================
  public EdbPermissionPane(EdbEditorOwner eo,String pre,int perm,boolean last,String post) {
    super(eo);
    //--------------------------------------------------------------------
    myPerm = perm;
    myLast = last;
    panel = new EdbPanel(Color.WHITE);
    panel.setBorder(EdbGUI.etchedBorder);
    panel.add(0,0,prefix=new EdbLabel(pre));
    panel.add(0,1,label=new EdbLabel());
    panel.add(0,2,postfix=new EdbLabel(post));
    addMouseListener(this);
    // All four components recognise a copy drag, each handled by dragGestureRecognized, so the
    // pane can be dragged from any part of it.
    EdbDnD.createDefaultDragGestureRecognizer(panel,DnDConstants.ACTION_COPY,this);
    EdbDnD.createDefaultDragGestureRecognizer(label,DnDConstants.ACTION_COPY,this);
    EdbDnD.createDefaultDragGestureRecognizer(prefix,DnDConstants.ACTION_COPY,this);
    EdbDnD.createDefaultDragGestureRecognizer(postfix,DnDConstants.ACTION_COPY,this);
    setToolTipText("範囲");
    // Only the outer panel accepts drops; the listener is built on this pane, whose edbDnD methods
    // below decide readiness, highlighting and the drop itself.
    new DropTarget(panel,new EdbDnDAnyDropListener(this));
  }
  //----------------------------------------------------------------------
  public void registProxyDragGestureRecognizer(int act,DragGestureListener lis) {
  }
  //============================================================================
  // ■表示情報の変更
  //============================================================================
  public void setToolTipText(String t) { label.setToolTipText(t); }
  public void setLabelFont(Font f) { label.setFont(f); }
  public void setSubFont(Font f) { prefix.setFont(f); postfix.setFont(f); }
  /**
   * Applies one font to the value label and both surrounding labels; setFgc does the same for the
   * foreground colour.
   */
  public void setFont(Font f) { setLabelFont(f); setSubFont(f); }
  public void setLabelFgc(Color c) { label.setForeground(c); }
  public void setSubFgc(Color c) { prefix.setForeground(c); postfix.setForeground(c); }
  public void setFgc(Color c) { setLabelFgc(c); setSubFgc(c); }
  //============================================================================
  // ■イベント処理に関する定義
  //============================================================================
  static final String Act_ChangePermission = "jp.ac.ixteria.edb.gui.EdbPermissionPane.ChangePermission";
  //----------------------------------------------------------------------
  public void actionPerformed(ActionEvent ae) {
    switch(ae.getActionCommand()) {
    //--------------------------------------------------
    case Act_ChangePermission:
      Object co = ae.getSource();
      // Only items of the permission selector carry a value; any other source sending this command
      // is ignored.
      if(co instanceof EdbMenu.PermissionItem) {
        // Assigned directly rather than through setPermission, so a menu choice records no undo
        // entry before the change is announced.
        myPerm = ((EdbMenu.PermissionItem)co).getValue();
        notifyObjectChanged();
      }
      break;
    //--------------------------------------------------
    default: super.actionPerformed(ae);
    }
  }
  //----------------------------------------------------------------------
  private void notifyObjectChanged() {
    // Reports the modification first and then asks the editor to refresh.
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }
  //============================================================================
  // ■マウス入力
  //============================================================================
  public void mouseClicked(MouseEvent me) { }
  protected boolean mousePopupShow(MouseEvent me) {
    EdbEditor editor = getEditor();
    //--------------------------------------------------------------------
    EdbBrowser browser = getBrowser();
    // The popup is rebuilt on every request, and the permission selector is added to it only while
    // the editor is editing.
    browser.popupMake(me);
    //--------------------------------------------------------------------
    if(editor.isEditting()) {
      // The selector is built around the current myPerm and myLast and reports a choice back to
      // actionPerformed with Act_ChangePermission.
      browser.popupAdd(EdbMenu.createPermissionSelector(myPerm,myLast,this,Act_ChangePermission));
    }
    //--------------------------------------------------------------------
    return browser.popupShow(me);
  }
  public void mouseEntered(MouseEvent me) { EdbCursor.setHandCursor(me); }
  public void mouseExited(MouseEvent me) { EdbCursor.setNormalCursor(me); }
  //============================================================================
  // ■表示と変更
  //============================================================================
  public void show() {
    label.setText( EdbPermission.getMLName(myPerm,myLast) );
  }
  public boolean setPermission(int d,boolean undoable) {
    // An entry is pushed only when undo is requested and the value really changes: with myPerm 3,
    // setPermission(5,true) pushes 3, while setPermission(3,true) pushes nothing. The value is
    // stored either way and the method always returns true.
    if(undoable && myPerm!=d) {
      editorObjectUndoPush(this,new Integer(myPerm));
    }
    myPerm = d;
    return true;
  }
  public boolean setPermission(int d) {
    // Used by undo, so restoring an old value never pushes a fresh entry of its own.
    return setPermission(d,false);
  }
  public boolean undo(Object o) {
    // Rejects any saved state that is not the Integer pushed by setPermission; otherwise restores
    // it, redraws the label and reports the change.
    if(!(o instanceof Integer)) { return false; }
    setPermission(((Integer)o).intValue());
    show();
    editorObjectNotifyChanged();
    return true;
  }
  public int getPermission() {
    return myPerm;
  }
  public boolean isEditable() {
    return editable && editorOwner.getEditor().isEditting();
  }
  //============================================================================
  // ■入力処理
  //============================================================================
  //************************************************************************
  //■Transferable
  //************************************************************************
  public Object getTransferData(DataFlavor flavor) { return this; }
  public DataFlavor[] getTransferDataFlavors() {
    // A new flavor tied to this class is built on each call; isDataFlavorSupported matches against
    // it, and getTransferData returns the pane itself for any flavor.
    return new DataFlavor[] { new DataFlavor(EdbPermissionPane.class,"EdbPermissionPane") };
  }
  public boolean isDataFlavorSupported( DataFlavor flavor ){
    for(DataFlavor f:getTransferDataFlavors()) { if(f!=null && flavor.match(f)) { return true; } }
    return false;
  }
  //----------------------------------------------------------------------
  //■DragGestureListener
  //----------------------------------------------------------------------
  public void dragGestureRecognized(DragGestureEvent dge) {
    // The pane serves as both drag listener and transferable, so the receiver gets this object and
    // reads its current permission from it.
    EdbDnD.startDrag(dge,DragSource.DefaultCopyDrop,label,this,this);
  }
  //----------------------------------------------------------------------
  //■DropTarget
  //----------------------------------------------------------------------
  public boolean edbDnDDropTargetIsReady() { return isEditable(); }
  /**
   * Highlights the panel while a drag hovers over it; drops are taken only when isEditable holds.
   */
  public void edbDnDDropTargetSelected(boolean s) { panel.setSelected(s); }
  public boolean edbDnDDropAcceptable(DropTargetDragEvent dtde) { return true; }
  //----------------------------------------------------------------------
  public boolean edbDnDDrop(DropTargetDropEvent dtde) throws Exception {
    // Remote-object flavors are skipped; the first other flavor decides the outcome and ends the
    // loop with true, whether its data is a permission pane (value copied, drop completed as
    // successful) or anything else (drop completed as failed). False is returned only when no
    // flavor, or only remote ones, are offered.
    for(DataFlavor flavor:dtde.getCurrentDataFlavors()) {
      if(flavor.isFlavorRemoteObjectType()) { continue; }
      Object o = dtde.getTransferable().getTransferData(flavor);
      //------------------------------------------------------------------
      if(o instanceof EdbPermissionPane) {
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        EdbPermissionPane pobj = (EdbPermissionPane)o;
        dropPermission(pobj.getPermission());
        dtde.dropComplete(true);
      }
      //------------------------------------------------------------------
      else {
        dtde.dropComplete(false);
      }
      return true;
    }
    return false;
  }
  private void dropPermission(int p) {
    // The browser lock is released in finally, so an exception while applying or announcing the
    // change cannot leave it locked.
    lockBrowser();
    try {
      // Undoable, so dropping a different value can be reverted; dropping an equal value pushes
      // nothing.
      setPermission(p,true);
      //----------------------------------------------------------------
      editorObjectNotifyChanged();
      editorObjectInnovateEditor();
    }
    finally { unlockBrowser(); }
  }
}
