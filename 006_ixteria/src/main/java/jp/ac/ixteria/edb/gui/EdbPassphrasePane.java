/*
 * Shows a stored passphrase as a labelled field inside an editor and lets the user replace it.
 * Normally the text cell shows only a placeholder label. A plain click, once editing is possible,
 * brings up a password field in that cell via startEdit. endEdit reads the field, checks its
 * length against the configured minimum and maximum, and stores it with an undo entry. The stored
 * text lives in myText; setText, undo and delete all change it and then call show to refresh the
 * label.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.dnd.DragGestureListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;

public class EdbPassphrasePane extends EdbEditorObject implements EdbUndo.Undoable {
  /**
   * Stored passphrase; the constructor, setText and undo replace any text that
   * TextUtility.textIsValid rejects with an empty string, so it is never null.
   */
  protected String myText;
  protected boolean editable=true;
  protected EdbPanel panel,textPanel;
  @Override
  public EdbPanel getPanel() { return panel; }
  protected MLText title;
  protected String prefix,postfix;
  protected EdbLabel titleLabel,prefixLabel,postfixLabel,textBox;
  protected PassphraseEditor passphraseEditor;
  protected JComponent passphraseEditorPane;
  private boolean editting=false;
  /**
   * Inclusive length bounds, used for the postfix label, the editor's column count and the check
   * in endEdit.
   */
  private int minimumLength,maximumLength;

  public EdbPassphrasePane(EdbEditorOwner eo,MLText tit,String pre,String text,String post,int minL,int maxL) {
    super(eo);
    myText=text;
    title=tit;
    prefix=pre;
    postfix=post;
    minimumLength=minL;
    maximumLength=maxL;
    panel=new EdbPanel();
    if(!TextUtility.textIsValid(myText)) myText="";
    // the postfix always shows the allowed length range
    postfix="("+minimumLength+"文字以上，"+maximumLength+"文字以下)";
    textBox=new EdbLabel(EdbGUI.NORMAL_FONT);
    // The white background marks the cell as editable; setEditable(false) passes null, which
    // EdbPanel turns into a transparent panel.
    textPanel=new EdbPanel(Color.white);
    textPanel.add(textBox);
    textPanel.setBorder(EdbGUI.etchedBorder);
    // One grid row: title, prefix, text cell and postfix in columns 0 to 3.
    panel.add(0,0,titleLabel=new EdbLabel(title,EdbGUI.SUPPLEMENT_FONT));
    panel.add(0,1,prefixLabel=new EdbLabel(prefix,EdbGUI.SMALL_FONT));
    panel.add(0,2,textPanel);
    panel.add(0,3,postfixLabel=new EdbLabel(postfix,EdbGUI.SUPPLEMENT_FONT));
    // Only the text label gets this listener, and mouseClicked checks for it, so only clicks there
    // can start editing.
    textBox.addMouseListener(this);
  }

  @Override
  public void registProxyDragGestureRecognizer(int act,DragGestureListener lis) {
    // Drag recognizers go on the labels and the outer panel; the text label gets none.
    EdbDnD.createDefaultDragGestureRecognizer(titleLabel,act,lis);
    EdbDnD.createDefaultDragGestureRecognizer(prefixLabel,act,lis);
    EdbDnD.createDefaultDragGestureRecognizer(postfixLabel,act,lis);
    EdbDnD.createDefaultDragGestureRecognizer(panel,act,lis);
  }
  @Override
  public void addMouseListener(MouseListener ml) {
    // Listeners are attached to the outer panel, not to this object.
    panel.addMouseListener(ml);
  }

  /**
   * PassphraseEditor class
   */
  private class PassphraseEditor extends JPasswordField implements ActionListener,MouseListener {
    private JPopupMenu pm;
    /**
     * Enter ends editing, and Tab or Shift-Tab moves focus forward or back; the field is made
     * maximumLength columns wide.
     */
    PassphraseEditor() {
      Keymap km=getKeymap();
      km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),createAction_EndOfEdit());
      km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,0),createAction_RotateFocus(true));
      km.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_TAB,KeyEvent.SHIFT_DOWN_MASK),createAction_RotateFocus(false));
      setColumns(maximumLength);
      addMouseListener(this);
    }
    @Override
    public void mouseClicked(MouseEvent e) {}
    /**
     * A new popup is built on each trigger; Clear is enabled only while the field holds valid
     * text.
     */
    private boolean mousePopupShow(MouseEvent e) {
      pm=new JPopupMenu();
      String s=new String(getPassword());
      pm.add(new EdbMenu.Item(EdbGUI.mlt_QuitEditting,createAction_EndOfEdit()));
      pm.addSeparator();
      pm.add(new EdbMenu.Item(EdbGUI.mlt_Clear,this,"jp.ac.ixteria.edb.gui.EdbGUI.Clear",TextUtility.textIsValid(s)));
      if(pm.getComponentCount()>0) {
	pm.show(e.getComponent(),e.getX()+8,e.getY());
      } else {
	pm=null;
	return false;
      }
      return true;
    }
    @Override
    public void actionPerformed(ActionEvent ae) {
      switch(ae.getActionCommand()) {
	case "jp.ac.ixteria.edb.gui.EdbGUI.Clear":
	  setText("");
	  break;
	default:
	  EdbGUI.defaultActionPerformed(ae);
	  break;
      }
    }
    @Override
    public void mousePressed(MouseEvent me) {
      if(me.isPopupTrigger()) mousePopupShow(me);
    }
    @Override
    public void mouseReleased(MouseEvent me) {
      if(me.isPopupTrigger()) mousePopupShow(me);
    }
    @Override
    public void mouseEntered(MouseEvent me) {}
    @Override
    public void mouseExited(MouseEvent me) {}
  }
  @Override
  public void setToolTipText(String t) {
    textBox.setToolTipText(t);
  }
  public void setLabelFont(Font f) {
    textBox.setFont(f);
  }
  @Override
  public void setSubFont(Font f) {
    prefixLabel.setFont(f);
    postfixLabel.setFont(f);
  }
  public void setTitleFont(Font f) {
    titleLabel.setFont(f);
  }
  @Override
  public void setFont(Font f) {
    setLabelFont(f);
    setSubFont(f);
    setTitleFont(f);
  }
  public void setLabelFgc(Color c) {
    textBox.setForeground(c);
  }
  @Override
  public void setSubFgc(Color c) {
    titleLabel.setForeground(c);
    prefixLabel.setForeground(c);
    postfixLabel.setForeground(c);
  }
  @Override
  public void setFgc(Color c) {
    setLabelFgc(c);
    setSubFgc(c);
  }
  @Override
  public boolean isEditable() {
    // Editing needs both the local flag and the owning editor being in editing mode.
    return editable && getEditor().isEditting();
  }
  @Override
  public void setEditable(boolean e) {
    editable=e;
    if(textPanel!=null) textPanel.setBackground(editable ? Color.white : null);
  }
  @Override
  public boolean startEdit() {
    // A second call while the field is open reuses it instead of creating another.
    if(passphraseEditor!=null) return true;
    textBox.setVisible(false);
    passphraseEditor=new PassphraseEditor();
    String tip=textBox.getToolTipText();
    if(TextUtility.textIsValid(tip)) passphraseEditor.setToolTipText(tip);
    // The field always starts empty; the stored passphrase is never loaded into it.
    passphraseEditor.setText("");
    passphraseEditor.setFont(textBox.getFont());
    passphraseEditor.setBorder(EdbGUI.etchedBorder);
    passphraseEditor.setEditable(true);
    // The field takes cell 0,0 of the text panel while the hidden label stays in place, to be
    // shown again by endEdit.
    textPanel.add(0,0,passphraseEditor);
    passphraseEditorPane=passphraseEditor;
    passphraseEditorPane.requestFocusInWindow();;
    return true;
  }
  @Override
  public boolean endEdit() {
    boolean changed=false;
    if(passphraseEditor!=null) {
      // The field is detached before its contents are read; its text is flattened to one line.
      if(passphraseEditorPane.getParent()!=null) passphraseEditorPane.getParent().remove(passphraseEditorPane);
      String s=TextUtility.textToOneLine(new String(passphraseEditor.getPassword()));
      // Empty input keeps the old value without an alert. With bounds 8 and 16, a 5-character
      // entry gives the too-short alert and returns false, while a 10-character one is stored with
      // an undo entry.
      if(s.length()>0) {
	if(s.length()<minimumLength) {
	  EdbGUI.showAlert(getBrowser(),new MLText("文字列が短すぎます．","Passphrase is too short."));
	} else if(s.length()>maximumLength) {
	  EdbGUI.showAlert(getBrowser(),new MLText("文字列が長過ぎます．","Passphrase is too long."));
	} else {
	  changed=true;
	  setText(s,true);
	}
      }
      passphraseEditorPane=null;
      passphraseEditor=null;
    }
    // The label is shown again whether or not the value changed, and change listeners are told
    // only on success.
    textBox.setVisible(true);
    if(changed) editorObjectNotifyChanged();
    return changed;
  }
  @Override
  public void mouseClicked(MouseEvent e) {
    Component co=e.getComponent();
    // A simple button-1 click on the text label, while editable, registers this object with the
    // editor.
    if(isEditable() && co==textBox && isSimpleButton1Click(e)) getEditor().registEditorObject(this);
  }

  @Override
  protected boolean mousePopupShow(MouseEvent e) {
    String s=TextUtility.textToOneLine(getText());
    EdbBrowser browser=getBrowser();
    browser.popupMake(e);
    browser.popupAdd(createMenuItem_Edit(isEditable()));
    // Edit and Delete are enabled only when isEditable is true.
    browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Delete,this,"jp.ac.ixteria.edb.gui.EdbGUI.Delete",isEditable()));
    return browser.popupShow(e);
  }

  @Override
  public void mouseEntered(MouseEvent me) {
    EdbCursor.setHandCursor(me);
    EdbGUI.clearAssistanceMessage();
    EdbGUI.showAssistanceMessage(new MLText(textBox.getToolTipText()));
    EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
    // The hint depends on whether the editor is in editing mode; the length hint repeats the
    // bounds from the postfix.
    if(getEditor().isEditting()) {
      EdbGUI.showAssistanceMessage(new MLText("クリックで新しいパスワードを登録します．","Click, then register new passphrase."));
      EdbGUI.showAssistanceAlert(new MLText(minimumLength+"文字以上，"+maximumLength+"文字以下の文字列を入力して下さい．","Please enter the string (at least "+minimumLength+", up to "+maximumLength+")."));
    } else {
      EdbGUI.showAssistanceMessage(new MLText("変更するにはプルダウンメニューから「編集開始」を選択してください．","To change, choose 「Start Editting」 in pull down menu."));
    }
  }
  @Override
  public void mouseExited(MouseEvent me) {
    EdbCursor.setNormalCursor(me);
  }

  /*-------- Object manipulations --------*/

  @Override
  public void show() {
    // The label shows a fixed placeholder when a passphrase is set and blanks otherwise, never the
    // text itself; while the field is open the label is left alone.
    if(passphraseEditor==null) {
      textBox.setText(TextUtility.textIsValid(myText) ? " (PASSPHRASE) " : "    ");
      setVisible(true);
    }
    setVisible(true);
  }
  public boolean setText(String t,boolean undoable) {
    if(!TextUtility.textIsValid(t)) t="";
    // An undo entry holding the old value is pushed only when undoable is set and the text really
    // changes.
    if(undoable) if(!myText.equals(t)) editorObjectUndoPush(this,myText);
    myText=t;
    if(!TextUtility.textIsValid(myText)) myText="";
    show();
    return true;
  }
  @Override
  public boolean setText(String t) {
    return setText(t,false);
  }
  @Override
  public boolean undo(Object o) {
    // Undo entries are the old strings pushed by setText; anything else is refused. Restoring also
    // notifies listeners, unlike setText.
    if(!(o instanceof String)) return false;
    myText=(String)o;
    if(!TextUtility.textIsValid(myText)) myText="";
    show();
    editorObjectNotifyChanged();
    return true;
  }
  @Override
  public String getText() { return myText; }

  /**
   * Clipboard actions do nothing, and pastable always reports false.
   */
  public void cut() {}
  public void copy() {}
  public boolean pastable() { return false; }
  public void paste() {}
  public void delete() {
    // Deleting clears the value with an undo entry, then notifies listeners and calls
    // editorObjectInnovateEditor.
    setText("",true);
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }
}
