/*
 * Shows one boolean value, or null, as a label that is swapped for a three-item combo box while it
 * is being edited. A click registers the band with the editor, which drives startEdit and endEdit;
 * endEdit maps the chosen item back to UTrue, UFalse or null. Text changes go through setText,
 * which pushes the previous value's text onto the editor's undo stack so that undo can restore
 * both text and value. Drag, drop, clipboard and popup-menu actions all work on the text in
 * myText.
 */
package jp.ac.ixteria.db.utlf.gui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.JComboBox;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UBoolean;
import jp.ac.ixteria.db.utlf.content.UFalse;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UTrue;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbDnD;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbUndo;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDStringDropTarget;

/**
 * 一般オブジェクトエディタの真偽オブジェクトバンド
 */
public class BooleanPane extends ObjectPane
implements EdbDnDStringDropTarget, EdbUndo.Undoable, ClipboardOwner, DragSourceListener, DragGestureListener, MouseListener
{
  //####################### フォント系

  /**
   * テキストで使用するフォント
   */
  public static Font TEXT_FONT = new Font("sansSerif", Font.PLAIN, 12);

  //####################### レイアウト系

  /**
   * 項目を越えるまでの必要ピクセル数
   */
  public static int SHRINK_WIDTH = 16;

  //####################### データ系

  /**
   * テキスト編集・表示用パネル
   */
  protected EdbLabel textBox;

  /**
   * 値編集用ComboBox
   */
  protected BooleanEditor booleanEditor;

  /**
   * 表す真偽値オブジェクト
   */
  UBoolean uboolean;

  /**
   * Returns a fresh object rather than the held one: null becomes UNull, a UTrue a new UTrue, and
   * any other value a new UFalse.
   */
  @Override
  UObject getObject() {
    if (uboolean == null)
      return new UNull();
    if (uboolean instanceof UTrue)
      return new UTrue();
    else
      return new UFalse();
  }

  /**
   * 真偽値テキスト
   */
  String myText;
  
  /**
   * These strings are both the combo items and the label text, and endEdit and undo parse them
   * back, so any other string maps to null.
   */
  static final String ITEM_TRUE = "true", ITEM_FALSE = "false", ITEM_NULL = "(null)"; 
  private String toText(UBoolean ub) {
    if (ub == null)
      return ITEM_NULL;
    if (ub instanceof UTrue)
      return ITEM_TRUE;
    else
      return ITEM_FALSE;
  }
  
  //####################### コンストラクタ系

  /**
   * BooleanPaneを作成する.
   * @param ed 親のエディタ
   * @param value 表す真偽値オブジェクト
   */
  BooleanPane(UTLFGeneralEditor ed, UBoolean value) {
    super(ed, Color.WHITE);
    uboolean = value;
    myText = toText(uboolean);
    textBox = new EdbLabel(TEXT_FONT);
    add(0, 0, textBox);
    setBorder(EdbGUI.etchedBorder);
    textBox.addMouseListener(this);
    // The tooltip shows the value's basis URI when it has one.
    if (uboolean != null) {
      URI basis = uboolean.getBasis();
      if (basis != null)
	textBox.setToolTipText(basis.toString());
    }
    // A drag may start on the band or on the label and only copies; drops land on the label and
    // arrive through edbDnDDropString.
    EdbDnD.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, this);
    EdbDnD.createDefaultDragGestureRecognizer(textBox, DnDConstants.ACTION_COPY, this);
    new DropTarget(textBox, new EdbDnDStringDropListener(this));
  }

  @Override
  void makeComponents() {}

  //####################### 編集機能

  /**
   * 真偽値編集用ComboBox
   */
  private class BooleanEditor extends JComboBox<String> {
    BooleanEditor() {
      super();
      addItem(ITEM_TRUE);
      addItem(ITEM_FALSE);
      addItem(ITEM_NULL);
    }

    String getBoolean() { return (String)getSelectedItem(); }

    void setBoolean(String t) { setSelectedItem(t); }
  }

  @Override
  public void setToolTipText(String t) { textBox.setToolTipText(t); }

  public void setFgc(Color c) { textBox.setForeground(c); }

  @Override
  boolean startEdit() {
    // Calling this again while the combo is open does nothing but return true.
    if (booleanEditor != null)
      return true;
    textBox.setVisible(false);
    booleanEditor = new BooleanEditor();
    String tip = textBox.getToolTipText();
    if (TextUtility.textIsValid(tip))
      booleanEditor.setToolTipText(tip);
    // Because the combo is not editable, a text that is not one of its items, such as the empty
    // text, leaves the first added item, "true", selected.
    booleanEditor.setBoolean(myText);
    booleanEditor.setFont(textBox.getFont());
    add(0, 0, booleanEditor);
    booleanEditor.requestFocusInWindow();
    return true;
  }

  @Override
  boolean endEdit() {
    boolean changed = false;
    if (booleanEditor != null) {
      // The combo is detached before it is read, so the label alone fills the cell afterwards.
      if (booleanEditor.getParent() != null)
	booleanEditor.getParent().remove(booleanEditor);
      String s = booleanEditor.getBoolean();
      // setText runs before booleanEditor is cleared, so its showText call keeps the chosen text
      // instead of re-deriving it from the old value.
      changed = ! myText.equals(s);
      if (changed)
	setText(s);
      // Anything other than "true" or "false", including "(null)", stores null.
      if (ITEM_TRUE.equals(s))
	uboolean = new UTrue();
      else if (ITEM_FALSE.equals(s))
	uboolean = new UFalse();
      else
	uboolean = null;
      // Clearing booleanEditor lets showText and paint rebuild the label text again.
      booleanEditor = null;
    }
    textBox.setVisible(true);
    // Listeners are notified only when the chosen item differs from the previous text.
    if (changed)
      editorObjectNotifyChanged();
    return changed;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    Component co = e.getComponent();
    // Only a simple button-1 click on the label itself starts editing.
    if (co == textBox && editor.isSimpleButton1Click(e))
      editor.registEditorObject(this);
  }

  protected void edit() { editor.registEditorObject(this); }

  @Override
  void showBasis() {
    URI basis = uboolean != null ? uboolean.getBasis() : null;
    if (basis == null)
      return;
    editor.showBasis(basis);
  }

  /**
   * Cut and Copy are enabled only when there is text, Paste only when the clipboard holds text,
   * and Show Basis only when the value has a basis URI.
   */
  protected void mousePopupShow(MouseEvent e) {
    editor.popupMake(e);
    editor.popupAdd(new EdbMenu.Item
		    (EdbGUI.mlt_Edit, this, "jp.ac.ixteria.edb.gui.EdbGUI.Edit"));
    editor.popupAdd(new EdbMenu.Item
		    (EdbGUI.mlt_Cut, this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut",
		     TextUtility.textIsValid(myText)));
    editor.popupAdd(new EdbMenu.Item
		    (EdbGUI.mlt_Copy, this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy",
		     TextUtility.textIsValid(myText)));
    editor.popupAdd(new EdbMenu.Item
		    (EdbGUI.mlt_Paste, this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste",
		     pastable()));
    editor.popupAdd(new EdbMenu.Item
		    (EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));
    editor.popupSeparator();
    editor.popupAdd(new EdbMenu.Item
		    (new MLText("Show Basis"), this, "jp.ac.ixteria.db.utlf.gui.general.ObjectPane.ShowBasis",
		     uboolean != null && uboolean.getBasis() != null));
    editor.popupShow(e);
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Each menu item's command routes to its handler here; unmatched commands, including Show
    // Basis, go to ObjectPane.actionPerformed.
    switch (ae.getActionCommand()) {
    case "jp.ac.ixteria.edb.gui.EdbGUI.Edit":
      edit(); break;
    case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
      cut(); break;
    case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
      copy(); break;
    case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
      paste(); break;
    case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
      delete(); break;
    default:
      super.actionPerformed(ae); break;
    }
  }

  /**
   * The popup is checked on both press and release, because AWT platforms differ in which of the
   * two reports isPopupTrigger.
   */
  @Override
  public void mousePressed(MouseEvent e) {
    if (e.isPopupTrigger())
      mousePopupShow(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger())
      mousePopupShow(e);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    EdbCursor.setHandCursor(e);
    EdbGUI.clearAssistanceMessage();
    EdbGUI.showAssistanceMessage(new MLText(textBox.getToolTipText()));
    EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
    EdbGUI.showAssistanceMessage(EdbGUI.mlt_ClickStartEditting);
  }

  @Override
  public void mouseExited(MouseEvent e) {
    EdbCursor.setNormalCursor(e);
  }

  /**
   * With no combo open, myText is rebuilt from uboolean, so the label follows the stored value;
   * while editing, the text set by endEdit is kept.
   */
  void showText() {
    if (booleanEditor == null)
      myText = toText(uboolean);
    setVisible(true);
    repaint();
  }

  @Override
  public void paint(Graphics g) {
    // Each paint outside editing rewrites the label text and resets its color to black, overriding
    // any color given through setFgc.
    if (booleanEditor == null) {
      textBox.setText(myText);
      textBox.setForeground(Color.BLACK);
    }
    super.paint(g);
  }

  /**
   * The undo entry is the text of the value held before this call, pushed only when it differs
   * from t; an invalid t is stored as the empty text.
   */
  public boolean setText(String t) {
    String s = toText(uboolean);
    if (! s.equals(t))
      editor.editorUndoPush(this, s);
    myText = t;
    if (! TextUtility.textIsValid(myText))
      myText = "";
    showText();
    return true;
  }

  @Override
  public boolean undo(Object o) {
    // Accepts only the String entries pushed by setText; undoing to "true" stores a new UTrue,
    // while "(null)" or empty text stores null.
    if (! (o instanceof String))
      return false;
    myText = (String)o;
    if (! TextUtility.textIsValid(myText))
      myText = "";
    if (ITEM_TRUE.equals(myText))
      uboolean = new UTrue();
    else if (ITEM_FALSE.equals(myText))
      uboolean = new UFalse();
    else
      uboolean = null;
    showText();
    return true;
  }

  public String getText() { return myText; }

  // DnD Gesture
  
  @Override
  public void dragGestureRecognized(DragGestureEvent dge) {
    // No drag starts unless myText is valid text, and the drag carries it as a plain string.
    if (TextUtility.textIsValid(myText)) {
      Transferable tr = new StringSelection(myText);
      EdbDnD.startDrag(dge, DragSource.DefaultCopyDrop, textBox, tr, this);
    }
  }

  @Override
  public void dragEnter(DragSourceDragEvent dsde) {}
  @Override
  public void dragExit(DragSourceEvent dse) {}
  @Override
  public void dragOver(DragSourceDragEvent dsde) {}
  @Override
  public void dragDropEnd(DragSourceDropEvent dsde) {}
  @Override
  public void dropActionChanged(DragSourceDragEvent dsde) {}

  // DnD Drop Target

  @Override
  public boolean edbDnDDropTargetIsReady() { return true; }

  @Override
  public void edbDnDDropTargetSelected(boolean sel) { setSelected(sel); }

  @Override
  public void edbDnDDropString(String s) {
    // Dropping the same text is ignored, so no undo entry or change notice results.
    if (myText.equals(s))
      return;
    setText(s);
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }

  // Dummy Clipboard Owner
  
  @Override
  public void lostOwnership(Clipboard cb, Transferable tr) {
    // 何もしない.
  }

  // Copy&Paste Operations
  
  protected void cut() {
    // 内部をクリップボードに移す
    if (! TextUtility.textIsValid(myText))
      return;
    // The text is copied before it is cleared, and clearing through setText records the old value
    // for undo.
    EdbGUI.clipboardPutString(myText, this);
    setText("");
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }

  protected void copy() {
    // 内部をクリップボードにコピーする
    if (! TextUtility.textIsValid(myText))
      return;
    EdbGUI.clipboardPutString(myText, this);
  }

  /**
   * This is called while the popup is being built, so the Paste item reflects the clipboard at
   * that moment.
   */
  protected boolean pastable() {
    String s = EdbGUI.clipboardGetString();
    return TextUtility.textIsValid(s);
  }

  /**
   * Paste reuses the drop path, so it shares the same-text check and the notifications.
   */
  protected void paste() {
    String s = EdbGUI.clipboardGetString();
    if (TextUtility.textIsValid(s))
      edbDnDDropString(s);
  }

  /**
   * Clears the text through setText, which records the previous value for undo, then notifies and
   * refreshes the editor.
   */
  protected void delete() {
    setText("");
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }

  /**
   * 親エディタの編集状況を変える.
   */
  public void editorObjectInnovateEditor() {
    editor.editorInnovate();
  }

  /**
   * フォーカスを移す.
   * @param next 次に移すときはtrue、前に移すときはfalse
   */
  public void editorObjectRotateFocus(boolean next) { }
  
  /**
   * 内容が変更されたことを通知する.
   * 継承先でイベントクラスと共に用いて適当に実装する.
   */
  public void editorObjectNotifyChanged() { }
}
