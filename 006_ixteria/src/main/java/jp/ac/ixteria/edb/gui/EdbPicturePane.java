/*
 * Shows and edits a picture kept as Base64 text in myText, decoded by setText into an AWT Image
 * that the pane itself observes to learn its pixel size. A picture enters only by dropping an
 * image file: dropImage checks size, JPEG or PNG signature and decodability before encoding the
 * bytes back into text through the undoable setText. It leaves as a drag or clipboard copy
 * offering the Image and a temporary file holding the decoded bytes. show draws a scaled thumbnail
 * with a size summary, or a drop hint when there is no picture. The pictureLoaded flag, reset on
 * each setText and set by imageUpdate, gates the size summary and the transfer flavors.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropListener;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDAnyDropTarget;

//******************************************************************************
//●〔画像パネル〕
//******************************************************************************
public class EdbPicturePane extends EdbEditorObject
  implements EdbUndo.Undoable,FocusListener,ImageObserver,ClipboardOwner,
             DragGestureListener,EdbDnDAnyDropTarget,Transferable
{
  //============================================================================
  // ■変数
  //============================================================================
  protected String myText;
  /**
   * Decoded form of myText; set to null whenever setText receives empty or invalid text.
   */
  protected Image myPicture;
  protected boolean editable = true;
  /**
   * Width and height come from imageUpdate and the byte count from text2image; the sizes are
   * meaningful only while pictureLoaded is true.
   */
  protected int pictureXsize,pictureYsize,pictureBytes;
  public EdbPanel getPanel() { return panel; }
  //----------------------------------------------------------------------
  protected EdbPanel panel;
  protected EdbPanel picturePanel;
  protected MLText title;
  protected String prefix,postfix;
  protected EdbLabel titleLabel;
  protected EdbLabel prefixLabel,postfixLabel;
  protected EdbLabel pictureBox,descriptionBox;
  //============================================================================
  // ■外観
  //============================================================================
  private boolean pictureLoaded = false;
  private static final MLText mlt_InvalidPictureFormat = new MLText("画像のフォーマットが不適切です．","Invalid picture format.");
  /**
   * Called by AWT as image data arrives. Either all bits or both dimensions mark the picture as
   * loaded, after which the reported width and height are kept; returning false then tells AWT no
   * further updates are wanted, while true keeps them coming.
   */
  public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,int height) {
    if((infoflags & ALLBITS)!=0) {
      pictureLoaded = true;
    } else
      if((infoflags & (WIDTH|HEIGHT))==(WIDTH|HEIGHT)) { pictureLoaded = true; }
    if(pictureLoaded) { pictureXsize=width; pictureYsize=height; }
    return !pictureLoaded;
  }
  Image text2image(String text) {
    // Records the decoded length before creating the image, so pictureBytes follows the last
    // decoded text; four Base64 characters decode to three bytes, so 24 unbroken characters give
    // 18.
    byte[] b = Base64.decode(text);
    pictureBytes = b.length;
    return Toolkit.getDefaultToolkit().createImage(b);
  }
  //============================================================================
  // ■初期化
  //============================================================================
  public EdbPicturePane(EdbEditorOwner eo,MLText tit,String pre,String text,String post) {
    super(eo);
    // The constructor only stores the text; myPicture stays null until setText decodes it, so show
    // displays the drop hint until then.
    myText = text;
    title = tit;
    prefix = pre;
    postfix = post;
    panel = new EdbPanel();
    //--------------------------------------------------------------------
    if(!TextUtility.textIsValid(myText)) myText = "";
    picturePanel = new EdbPanel();
    pictureBox = new EdbLabel(EdbGUI.NORMAL_FONT,Color.WHITE);
    picturePanel.add(0,0,pictureBox);
    descriptionBox = new EdbLabel(EdbGUI.SUPPLEMENT_FONT);
    picturePanel.add(0,1,descriptionBox);
    pictureBox.setBorder(EdbGUI.etchedBorder);
    panel.add(0,0,titleLabel = new EdbLabel(title,EdbGUI.SUPPLEMENT_FONT));
    panel.add(0,1,prefixLabel = new EdbLabel(prefix,EdbGUI.SMALL_FONT));
    panel.add(0,2,picturePanel);
    panel.add(0,4,postfixLabel = new EdbLabel(postfix,EdbGUI.SMALL_FONT));
    //--------------------------------------------------------------------
    picturePanel.addFocusListener(this);
    pictureBox.addMouseListener(this);
    picturePanel.addMouseListener(this);
    // Only the picture box starts a drag of this pane's own data; the picture panel is the drop
    // target.
    EdbDnD.createDefaultDragGestureRecognizer(pictureBox,DnDConstants.ACTION_COPY,this);
    new DropTarget(picturePanel,new EdbDnDAnyDropListener(this));
  }
  //----------------------------------------------------------------------
  public void registProxyDragGestureRecognizer(int act,DragGestureListener lis) {
    // Title, prefix, postfix and outer panel forward drag gestures to the caller's listener,
    // leaving the picture box to drag the picture itself.
    EdbDnD.createDefaultDragGestureRecognizer(titleLabel,act,lis);
    EdbDnD.createDefaultDragGestureRecognizer(prefixLabel,act,lis);
    EdbDnD.createDefaultDragGestureRecognizer(postfixLabel,act,lis);
    EdbDnD.createDefaultDragGestureRecognizer(panel,act,lis);
  }
  //----------------------------------------------------------------------
  public void addMouseListener(MouseListener ml) { panel.addMouseListener(ml); }
  //============================================================================
  // ■表示情報の変更
  //============================================================================
  public void setToolTipText(String t) { pictureBox.setToolTipText(t); }
  public void setLabelFont(Font f) { pictureBox.setFont(f); }
  /**
   * The sub font covers prefix, description and postfix but not the title, which setTitleFont
   * handles; setFont applies all three.
   */
  public void setSubFont(Font f) { prefixLabel.setFont(f); descriptionBox.setFont(f); postfixLabel.setFont(f); }
  public void setTitleFont(Font f) { titleLabel.setFont(f); }
  public void setFont(Font f) { setLabelFont(f); setSubFont(f); setTitleFont(f); }
  public void setLabelFgc(Color c) { pictureBox.setForeground(c); }
  /**
   * Unlike setSubFont, the sub colour also reaches the title label.
   */
  public void setSubFgc(Color c) { titleLabel.setForeground(c); prefixLabel.setForeground(c); descriptionBox.setForeground(c); postfixLabel.setForeground(c); }
  public void setFgc(Color c) { setLabelFgc(c); setSubFgc(c); }
  //============================================================================
  // ■イベント処理
  //============================================================================
  public void focusGained(FocusEvent e) { }
  public void focusLost(FocusEvent e) { }
  public void mouseClicked(MouseEvent e) { }
  protected boolean mousePopupShow(MouseEvent e) {
    // The menu is rebuilt on each popup. The flag passed with each item is false for Cut, whether
    // a picture exists for Copy, isEditable together with pastable for Paste, and isEditable for
    // Delete.
    EdbBrowser browser = getBrowser();
    //--------------------------------------------------------------------
    browser.popupMake(e);
    MLText mlt_Cut = EdbGUI.mlt_Cut;
    if(isEditable() && myPicture!=null) {
    }
    browser.popupAdd(new EdbMenu.Item(mlt_Cut,this,"jp.ac.ixteria.edb.gui.EdbGUI.Cut",false));
    browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Copy,this,"jp.ac.ixteria.edb.gui.EdbGUI.Copy",myPicture!=null));
    browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Paste,this,"jp.ac.ixteria.edb.gui.EdbGUI.Paste",isEditable()&&pastable()));
    browser.popupAdd(new EdbMenu.Item(EdbGUI.mlt_Delete,this,"jp.ac.ixteria.edb.gui.EdbGUI.Delete",isEditable()));
    //--------------------------------------------------------------------
    return browser.popupShow(e);
  }
  public void mouseEntered(MouseEvent e) { EdbCursor.setHandCursor(e); }
  public void mouseExited(MouseEvent e) { EdbCursor.setNormalCursor(e); }
  //============================================================================
  // ■表示と変更
  //============================================================================
  private boolean loadPicture() {
    // Blocks until the tracker is done with myPicture, loaded or failed; an interruption ends the
    // wait early, and the result is always true. A throwaway label serves as the tracker's
    // component.
    java.awt.MediaTracker mt = new MediaTracker(new EdbLabel());
    mt.addImage(myPicture,0);
    try { mt.waitForID(0); } catch(InterruptedException e) {}
    return true;
  }
  public void show() {
    if(myPicture!=null) {
      // The thumbnail is scaled to a width of 128 adjusted by applySlightMagnification, and the
      // height of -1 keeps the aspect ratio.
      pictureBox.setIcon(new ImageIcon(myPicture.getScaledInstance(EdbGUI.applySlightMagnification(128),-1,0)));
      // The size summary is written only once imageUpdate has reported dimensions; until then the
      // description keeps its previous text.
      if(pictureLoaded) {
        descriptionBox.setText("<html>xsize = "+pictureXsize+" [pixels]<br>ysize = "+pictureYsize+" [pixels]<br>size = "+pictureBytes+" [bytes]</html>");
      }
      pictureBox.setText("");
    } else {
      pictureBox.setIcon(null);
      pictureBox.setText("    ");
      descriptionBox.setText("←(ここに画像をドロップ)");
    }
    setVisible(true);
  }
  public boolean setText(String t,boolean undoable) {
    // The previous text is pushed only when undo is asked for and the text differs, so delete on
    // an already empty pane records nothing.
    if(undoable && !myText.equals(t)) {
      editorObjectUndoPush(this,myText);
    }
    myText = t;
    // Cleared before decoding so that the size summary and transfer flavors wait for imageUpdate
    // to report on the new image.
    pictureLoaded = false;
    if(TextUtility.textIsValid(myText)) {
      myPicture = text2image(myText);
      // Asking for the size with this pane as observer starts the AWT callbacks into imageUpdate,
      // which fill in the pixel dimensions.
      myPicture.getWidth(this);
      myPicture.getHeight(this);
    } else {
      // Invalid text clears both text and picture, so show falls back to the drop hint.
      myText = "";
      myPicture = null;
    }
    return true;
  }
  public boolean setText(String t) {
    return setText(t,false);
  }
  public boolean undo(Object o) {
    // Only a String pushed by setText is accepted; restoring goes through the non-undoable setText
    // so it pushes nothing, then redraws and reports the change.
    if(!(o instanceof String)) { return false; }
    setText((String)o);
    show();
    editorObjectNotifyChanged();
    return true;
  }
  public String getText() {
    return myText;
  }
  public void setEditable(boolean e) {
    editable = e;
  }
  public boolean isEditable() {
    // Requires both the pane's own flag and an editor in editing mode; it governs drops and the
    // Paste and Delete menu entries.
    return editable && getEditor().isEditting();
  }
  public boolean startEdit() { return false; }
  public boolean endEdit() { return false; }
  public void edit() { }
  private String pictureTypeExtension(byte[] body) {
    // Recognises the file type by its leading bytes: FF D8 FF gives .jpg and 89 'P' 'N' 'G' gives
    // .png. Anything else, including input too short to check, yields .txt, which dropImage treats
    // as an unsupported format.
    if(body.length>2 && (body[0]&0xff)==0xff && (body[1]&0xff)==0xd8 && (body[2]&0xff)==0xff) {
      return ".jpg";
    }
    if(body.length>3 && (body[0]&0xff)==0x89 && body[1]==0x50 && body[2]==0x4e && body[3]==0x47) {
      return ".png";
    }
    return ".txt";
  }
  //----------------------------------------------------------------------
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    // Accepts image and file-list flavors whether or not a picture is currently loaded.
    if(flavor.match(DataFlavor.imageFlavor)) { return true; }
    if(flavor.isFlavorJavaFileListType()) { return true; }
    return false;
  }
  //----------------------------------------------------------------------
  public Object getTransferData(DataFlavor flavor) {
    // Returns null when there is no picture, for an image request before loading has completed,
    // for an unsupported flavor, or when writing the file fails.
    if(!TextUtility.textIsValid(myText)) { return null; }
    //--------------------------------------------------------------------
    if(flavor.match(DataFlavor.imageFlavor)) {
      if(myPicture!=null && pictureLoaded) { return myPicture; }
    } else
    if(flavor.isFlavorJavaFileListType()) {
      try {
        // Each file-list request writes the decoded bytes to a new temporary file named after the
        // editor id, with the extension from pictureTypeExtension, and marks it for deletion when
        // the JVM exits.
        byte[] body = Base64.decode(myText);
        java.io.File file = java.io.File.createTempFile("EDB"+getEditor().eid()+'-',pictureTypeExtension(body));
        file.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(body);
        fos.close();
        List<File> list = new ArrayList<File>();
        list.add(file);
        return list;
      } catch(IOException ex) { System.err.println(ex); }
    }
    return null;
  }
  //----------------------------------------------------------------------
  public DataFlavor[] getTransferDataFlavors() {
    // Offers flavors only after imageUpdate has marked the picture loaded; otherwise null.
    if(myPicture!=null && pictureLoaded) {
      return new DataFlavor[] { DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor };
    }
    return null;
  }
  //----------------------------------------------------------------------
  public void dragGestureRecognized(DragGestureEvent dge) {
    // Waits for the picture before starting the drag so its data can be transferred; without a
    // picture no drag starts.
    if(myPicture!=null && loadPicture()) {
      EdbDnD.startDrag(dge,DragSource.DefaultCopyDrop,picturePanel,this,this);
    }
  }
  public boolean edbDnDDropTargetIsReady() { return isEditable(); }
  public void edbDnDDropTargetSelected(boolean s) { picturePanel.setSelected(s); }
  public boolean edbDnDDropAcceptable(DropTargetDragEvent dtde) { return true; }
  //----------------------------------------------------------------------
  public boolean edbDnDDrop(DropTargetDropEvent dtde) throws Exception {
    // The drop is accepted before the data is inspected. Each file-list flavor contributes the
    // first file of its list, loaded through EdbFile and handed to dropImage; other flavors are
    // ignored, and the drop is always completed as successful.
    dtde.acceptDrop(DnDConstants.ACTION_COPY);
    for(DataFlavor flavor:dtde.getCurrentDataFlavors()) {
      if(flavor.isFlavorJavaFileListType()) {
        List list = (List)dtde.getTransferable().getTransferData(flavor);
        if(!list.isEmpty()) {
          byte[] b = EdbFile.loadBinary(getEDB(),(File)list.get(0));
          dropImage(b);
        }
      }
    }
    //--------------------------------------------------------------------
    dtde.dropComplete(true);
    return false;
  }
  private void dropImage(byte[] b) {
    // The browser lock is held for the whole check-and-store sequence and released in finally,
    // including on each early return.
    lockBrowser();
    try {
      EdbGUI.clearAssistanceMessage();
      // 64*4096 is 262144 bytes, the limit named in the messages; a 300000-byte file is rejected
      // with an assistance alert and a dialog before any decoding.
      if(b.length>64*4096) {
        EdbGUI.showAssistanceAlert(new MLText("画像のサイズが大きすぎます．(上限: 262144バイト)","Picture size is too large (up to 262144 bytes)"));
        EdbGUI.showAlert(picturePanel,new MLText("画像のサイズが大きすぎます．\n(上限: 262144バイト)","Picture size is too large (up to 262144 bytes)"));
        return;
      }
      // The signature check comes before decoding, so only JPEG or PNG bytes reach createImage.
      if(pictureTypeExtension(b).equals(".txt")) {
        EdbGUI.showAssistanceAlert(mlt_InvalidPictureFormat);
        EdbGUI.showAssistanceMessage(new MLText("JPEGまたはPNGフォーマットの画像をドロップして下さい","Please drop JPEG or PNG formatted picture."));
        EdbGUI.showAlert(picturePanel,new MLText(mlt_InvalidPictureFormat,new MLText("\nJPEGまたはPNGフォーマットの画像をドロップして下さい","\nPlease drop JPEG or PNG formatted picture.")));
        return;
      }
      Image image = Toolkit.getDefaultToolkit().createImage(b);
      if(image==null) {
        EdbGUI.showAssistanceAlert(mlt_InvalidPictureFormat);
        EdbGUI.showAlert(picturePanel,mlt_InvalidPictureFormat);
        return;
      }
      // The tracker waits for the decode to finish; a decoding error is reported with a hint about
      // RGB mode and leaves the current picture unchanged.
      java.awt.MediaTracker mt = new MediaTracker(new EdbLabel());
      mt.addImage(image,0);
      try { mt.waitForID(0); } catch(InterruptedException e) { System.err.println(e); }
      if(mt.isErrorAny()) {
        MLText msg = new MLText(mlt_InvalidPictureFormat,new MLText("\n(RGBモードになっているかどうかをチェックして下さい．)","\n(Please verify the picture mode is set with RGB.)"));
        EdbGUI.showAssistanceAlert(msg);
        EdbGUI.showAlert(picturePanel,msg);
        return;
      }
      //--------------------------------------------------------------------
      setText(Base64.encode(b,(char)0x20),true);
      //--------------------------------------------------------------------
      editorObjectNotifyChanged();
      editorObjectInnovateEditor();
    }
    finally { unlockBrowser(); }
  }
  //============================================================================
  // ■編集処理
  //============================================================================
  public void cut() {
  }
  public void copy() {
    // Nothing is copied without a picture; otherwise the pane waits for the image and then places
    // itself on the clipboard as both contents and owner.
    if(myPicture==null) { return; }
    loadPicture();
    EdbGUI.clipboardPut(this,this);
  }
  public boolean pastable() { return false; }
  public void paste() {
  }
  public void delete() {
    // Clears text and picture with an undo entry for the old text, then announces the change and
    // refreshes the editor.
    setText("",true);
    editorObjectNotifyChanged();
    editorObjectInnovateEditor();
  }
  public void lostOwnership(Clipboard cb,Transferable tr) { }
}
//******************************************************************************
