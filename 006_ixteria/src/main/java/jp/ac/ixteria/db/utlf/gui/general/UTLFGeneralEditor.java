/*
 * Shows one UTLF document in a Swing window as nested expandable panes and writes the edited
 * content back to a file. The constructors store the manager, location and document, then
 * initialize reads the document's form, and makePanel builds either one array pane (when the
 * content dictionary is single and null-keyed) or one root dictionary pane. save rebuilds a
 * UTLFContent from those panes, so the singleAndNullKeyed flag and the pane fields set in
 * makePanel decide what is written. Panes coordinate through the popup helpers, through
 * registEditorObject, which tracks the pane currently in edit, and through the undo stack, which
 * also decides the modified mark and the Undo menu item's state.
 */
package jp.ac.ixteria.db.utlf.gui.general;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.gui.UTLFEditor;
import jp.ac.ixteria.db.utlf.gui.UTLFManager;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbLabel;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbUndo;

public final class UTLFGeneralEditor
  extends JFrame
  implements UTLFEditor, ActionListener, MouseListener
{
  /**
   * Default window size, passed to EdbGUI.getPreferredBounds when makePanel lays out the frame.
   */
  static final int WIDTH = 1024, HEIGHT = 736;
  private JMenuBar mainMenuBar = new JMenuBar();
  protected EdbMenu editorMenu;
  protected EdbMenu editMenu;
  protected EdbMenu.Item undoMenuItem;
  protected UTLFForm form;

  private File utlfFile;
  private URL utlfURL;
  private UTLF utlf;
  private UTLFManager manager;

  private void redraw()
  {}
  
  public static Font TEXT_FONT = new Font("sansSerif", Font.PLAIN, 11);
  /**
   * Top-level dictionary panes: save writes a single entry as a bare dictionary and wraps any
   * other count in an array, so an empty list saves as an empty array.
   */
  private List<DictPane> dictPanes;
  private ArrayPane arrayPane;
  private String originalString;
  private EdbPanel topPanel;
  private EdbLabel rootLabel;
  /**
   * Set in makePanel from the content dictionary and checked again in save: true means the content
   * is edited and saved through arrayPane, false means through dictPanes.
   */
  private boolean singleAndNullKeyed;
  
  /**
   * The title shows the file, which is null before a first save or when opened from a URL, plus a
   * Modified mark whenever the undo stack holds entries.
   */
  void setEditorTitle()
  {
    String title = "UTLFエディタ: " + utlfFile;
    if (utlfEditorIsModified()) {
      title += " (Modified)";
    }
    setTitle(title);
  }
  
  /**
   * Opens an editor for a local file; utlfURL stays null.
   */
  UTLFGeneralEditor(UTLFManager mgr, File file, UTLF u)
  {
    super("UTLFエディタ");
    dictPanes = new ArrayList<DictPane>();
    arrayPane = null;
    
    manager = mgr;
    utlfFile = file;
    utlf = u;
    initialize();
  }
  
  /**
   * Opens a document read from a URL; utlfFile stays null, so the first Save always asks for a
   * file through the chooser.
   */
  UTLFGeneralEditor(UTLFManager mgr, URL url, UTLF u)
  {
    super("UTLFエディタ");
    dictPanes = new ArrayList<DictPane>();
    arrayPane = null;
    
    manager = mgr;
    utlfURL = url;
    utlf = u;
    initialize();
  }
  
  private void initialize()
  {
    // A form that fails to load is only printed; form then keeps its default of null, and the
    // panes are built without column definitions or a caption.
    try
    {
      form = utlf.getForm();
      if (form != null)
      {
        form.printSummary(System.out);
      }
    }
    catch (UTLFException ex)
    {
      System.err.println(ex);
    }
    makePanel();
  }
  
  void makePanel()
  {
    originalString = "";
    topPanel = new EdbPanel();
    
    UTLFContent content = utlf.getContent();
    if (content != null)
    {
      int y = 0;
      
      // A single, null-keyed content dictionary is shown under a Root label as one array built
      // from the content's object list, instead of as a dictionary.
      singleAndNullKeyed = content.getDict().isSingleAndNullKeyed();
      if (singleAndNullKeyed)
      {
        UArray ua = new UArray(content.getObjectList(UObject.class));
        rootLabel = new EdbLabel("Root");
        rootLabel.setBorder(EdbGUI.etchedBorder);
        rootLabel.setFont(EdbGUI.SMALL_FONT);
        // Grid columns are 0 for the label, 1 for the expand label, 2 for the scroll bar and 3 for
        // the pane; y advances only on the last cell of the row.
        topPanel.add(y, 0, rootLabel);
        
        arrayPane = new ArrayPane(this, ua);
        topPanel.add(y, 2, arrayPane.getScrollBar());
        topPanel.add(y, 1, arrayPane.getExpandLabel(), 18);
        topPanel.add(y++, 3, arrayPane);
      }
      else
      {
        UDict udict = content.getDict();
        if (form != null)
        {
          // The label is the concatenated text of each caption column's value in the root
          // dictionary; for example, columns holding "A" and "B" give "AB".
          if (form.hasCaptionColumn())
          {
            String cap = "";
            List<UTLFForm.Column> cols = form.getCaptionColumns();
            for (UTLFForm.Column c : cols) {
              cap = cap + udict.getObject(c.getName()).getText();
            }
            rootLabel = new EdbLabel(cap);
          }
          else
          {
            rootLabel = new EdbLabel(form.getName());
          }
        }
        else
        {
          rootLabel = new EdbLabel("Root");
        }
        rootLabel.setBorder(EdbGUI.etchedBorder);
        rootLabel.setFont(EdbGUI.SMALL_FONT);
        topPanel.add(y, 0, rootLabel);
        
        DictPane dp = new DictPane(this, udict, form != null ? form.getColumns() : null, true);
        dictPanes.add(dp);
        topPanel.add(y, 2, dp.getScrollBar());
        topPanel.add(y, 1, dp.getExpandLabel(), 18);
        // An optional null-keyed pane takes column 3, which is why the dictionary pane goes in
        // column 4 here.
        EdbPanel np = dp.getNullKeyedPane();
        if (np != null) {
          topPanel.add(y, 3, np, 17);
        }
        topPanel.add(y++, 4, dp);
      }
      topPanel.addPadding(y++, 16);
    }
    JScrollPane sp = new JScrollPane(topPanel);
    getContentPane().add(sp);
    setBounds(EdbGUI.getPreferredBounds(WIDTH, HEIGHT));
    // 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window disposes the frame, which
    // raises the WINDOW_CLOSED event handled in processWindowEvent.
    setDefaultCloseOperation(2);
    
    addMenus();
    setJMenuBar(mainMenuBar);
    
    // Panes are expanded only after the frame is visible, and only when exactly one top-level pane
    // exists.
    setVisible(true);
    
    // Clicks on the frame outside any pane end the current pane edit through mouseClicked.
    addMouseListener(this);
    if (dictPanes.size() == 1) {
      dictPanes.get(0).setExpand(true);
    }
    if (arrayPane != null) {
      arrayPane.setExpand(true);
    }
  }
  
  public boolean save(File file)
  {
    try
    {
      UTLFContent content;
      // The content is rebuilt from the panes rather than taken from utlf, so pane edits become
      // the saved content.
      if (singleAndNullKeyed)
      {
        content = new UTLFContent(arrayPane.getArray());
      }
      else
      {
        UArray ua;
        if (dictPanes.size() == 1)
        {
          content = new UTLFContent(dictPanes.get(0).getDict());
        }
        else
        {
          ua = new UArray();
          for (DictPane dp : dictPanes) {
            ua.addObject(dp.getDict());
          }
          content = new UTLFContent(ua);
        }
      }
      // The date is stamped, and the form ID is recorded as the format when a form was loaded,
      // before the content is replaced and written.
      utlf.setDateNow();
      if (form != null) {
        utlf.setFormat(form.getFormID());
      }
      utlf.setContent(content);
      utlf.save(file);
      setEditorTitle();
      return true;
    }
    catch (UTLFException|IOException ex)
    {
      // A UTLF or I/O failure shows a bilingual alert and returns false, leaving the title
      // unchanged.
      EdbGUI.showAlert(null, new MLText("保存に失敗しました．\n" + ex, "Failed to save.\n" + ex));
    }
    return false;
  }
  
  boolean saveProcedure(boolean as)
  {
    // The chooser appears for Save As or when no file is known yet; otherwise the current file is
    // overwritten without asking.
    if ((as) || (utlfFile == null))
    {
      JFileChooser chooser = new JFileChooser(EdbPreferences.getWarehouseDirectory());
      File prevFile = utlfFile;
      if (utlfFile == null)
      {
        utlfFile = new File("Untitled." + "utlf");
      }
      chooser.setSelectedFile(utlfFile);
      // Only Save As starts in the current file's folder; a plain first save starts in the
      // warehouse directory.
      if (as && utlfFile.getParent() != null) {
        chooser.setCurrentDirectory(new File(utlfFile.getParent()));
      }
      int result = chooser.showSaveDialog(this);
      // 1 is JFileChooser.CANCEL_OPTION. The guessed name is dropped again when the user
      // cancels.
      if (result == 1) {
        utlfFile = prevFile;
        return false;
      }
      utlfFile = chooser.getSelectedFile();
      // 46 is '.', so a name with no dot gets .utlf appended: "data" becomes "data.utlf", while
      // "data.txt" is kept as it is.
      int i = utlfFile.getName().lastIndexOf(46);
      if (i < 0) {
        utlfFile = new File(utlfFile.getPath() + "." + "utlf");
      }
    }
    // save reports its own UTLF and I/O errors, so those failures still restore the normal cursor.
    EdbCursor.setWaitCursor(this);
    boolean st = save(utlfFile);
    EdbCursor.setNormalCursor(this);
    return st;
  }
  
  public void addMenus()
  {
    mainMenuBar.setFont(EdbGUI.MENU_FONT);
    
    editorMenu = new EdbMenu(new MLText("UTLFエディタ", "UTLF Editor"), EdbGUI.MENUBAR_FONT);
    // These action command strings must match the cases in actionPerformed; any other command
    // falls through to EdbGUI.defaultActionPerformed.
    editorMenu.add(new EdbMenu.Item(EdbGUI.mlt_Close, EdbMenu.getShortcutKeyStroke(87), this, "jp.ac.ixteria.edb.gui.EdbGUI.Close"));
    editorMenu.add(new EdbMenu.Item(EdbGUI.mlt_Save, EdbMenu.getShortcutKeyStroke(83), this, "jp.ac.ixteria.edb.gui.EdbGUI.Save"));
    editorMenu.add(new EdbMenu.Item(EdbGUI.mlt_SaveAs, EdbMenu.getShortcutKeyStroke(83, true), this, "jp.ac.ixteria.edb.gui.EdbGUI.SaveAs"));
    mainMenuBar.add(editorMenu);
    
    editMenu = new EdbMenu(new MLText("編集", "Edit"), EdbGUI.MENUBAR_FONT);
    // The Undo item is kept in undoMenuItem so that editorUndoPush and editorUndo can enable it
    // according to whether the stack is empty.
    editMenu.add(undoMenuItem = new EdbMenu.Item(EdbGUI.mlt_Undo, EdbMenu.getShortcutKeyStroke(90), this, "jp.ac.ixteria.edb.gui.EdbGUI.Undo", false));
    mainMenuBar.add(editMenu);
  }
  
  public void actionPerformed(ActionEvent ae)
  {
    switch (ae.getActionCommand())
    {
    case "jp.ac.ixteria.edb.gui.EdbGUI.Close": 
      closeEditor();
      break;
    case "jp.ac.ixteria.edb.gui.EdbGUI.Save": 
      saveProcedure(false);
      break;
    case "jp.ac.ixteria.edb.gui.EdbGUI.SaveAs": 
      saveProcedure(true);
      break;
    case "jp.ac.ixteria.edb.gui.EdbGUI.Undo": 
      editorUndo();
      break;
    default: 
      EdbGUI.defaultActionPerformed(ae);
    }
  }
  
  /**
   * Non-null only while a popup is being built or shown; the listener clears it when the menu
   * closes, which is what isPopupShown reports.
   */
  JPopupMenu popupMenu;
  
  /**
   * Panes call these in order: popupMake ends any current edit and starts a fresh menu, popupAdd
   * and popupSeparator fill it, and popupShow displays it.
   */
  void popupMake(MouseEvent e)
  {
    registEditorObject(null);
    
    popupMenu = new JPopupMenu();
    popupMenu.addPopupMenuListener(new PopupMenuListener()
    {
      public void popupMenuCanceled(PopupMenuEvent e)
      {
        UTLFGeneralEditor.this.popupMenu = null;
      }
      
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
      
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        UTLFGeneralEditor.this.popupMenu = null;
      }
    });
  }
  
  void popupAdd(JMenu m)
  {
    popupMenu.add(m);
  }
  
  void popupAdd(JMenuItem m)
  {
    popupMenu.add(m);
  }
  
  /**
   * A separator is added only after existing items, so this method never puts one first.
   */
  void popupSeparator()
  {
    if (popupMenu.getComponentCount() > 0) {
      popupMenu.add(new JSeparator());
    }
  }
  
  void popupShow(MouseEvent e)
  {
    // An empty menu is dropped instead of shown, which keeps isPopupShown false.
    if (popupMenu.getComponentCount() > 0) {
      popupMenu.show(e.getComponent(), e.getX() + 8, e.getY());
    } else {
      popupMenu = null;
    }
  }
  
  boolean isPopupShown()
  {
    return popupMenu != null;
  }
  
  /**
   * A left-button single click while no popup is open and the event is not itself a popup trigger;
   * the next method tests the same for a double click.
   */
  boolean isSimpleButton1Click(MouseEvent e)
  {
    return (e.getButton() == 1) && (!isPopupShown()) && (!e.isPopupTrigger()) && (e.getClickCount() == 1);
  }
  
  boolean isSimpleButton1Click2(MouseEvent e)
  {
    return (e.getButton() == 1) && (!isPopupShown()) && (!e.isPopupTrigger()) && (e.getClickCount() == 2);
  }
  
  public String edbWindowGetTitle()
  {
    return getTitle();
  }
  
  public void edbWindowSetVisible(boolean v)
  {
    setVisible(v);
  }
  
  void browserRedraw(boolean all) {}
  
  public void mouseClicked(MouseEvent e)
  {
    registEditorObject(null);
  }

  public void mousePressed(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {}

  public void mouseEntered(MouseEvent e) {}

  public void mouseExited(MouseEvent e) {}
  
  void editorInnovate()
  {
    redraw();
  }
  
  public void closeEditor()
  {
    utlfEditorClose();
    dispose();
  }
  
  ObjectPane editorObject = null;
  
  /**
   * Keeps at most one pane in edit: the previous pane ends its edit first, with a redraw when
   * endEdit returns true. The new pane becomes current only if startEdit succeeds; passing null,
   * or a pane that refuses, leaves none and returns focus to the frame.
   */
  public void registEditorObject(ObjectPane eo)
  {
    if (editorObject == eo) {
      return;
    }
    if (editorObject != null)
    {
      if (editorObject.endEdit()) {
        editorInnovate();
      }
      editorObject = null;
    }
    if ((eo != null) && (eo.startEdit())) {
      editorObject = eo;
    } else {
      requestFocusInWindow();
    }
  }
  
  public void processWindowEvent(WindowEvent ev)
  {
    switch (ev.getID())
    {
    // 202 is WindowEvent.WINDOW_CLOSED; the manager is told before the default handling runs.
    case 202: 
      utlfEditorClose();
    }
    super.processWindowEvent(ev);
  }
  
  void printHTML()
  {
    registEditorObject(null);
  }
  
  private EdbUndo undo = new EdbUndo();
  
  /**
   * Modified means only that the undo stack is not empty.
   */
  public boolean utlfEditorIsModified()
  {
    return !undo.isEmpty();
  }
  
  void editorUndoPush(EdbUndo.Undoable mtp, Object value)
  {
    undo.push(mtp, value);
    undoMenuItem.setEnabled(!undo.isEmpty());
  }
  
  void editorUndo()
  {
    // The current edit is ended before undo.doUndo runs, and the menu item is then set according
    // to whether entries remain.
    registEditorObject(null);
    if (undo.doUndo()) {
      editorInnovate();
    }
    undoMenuItem.setEnabled(!undo.isEmpty());
  }
  
  public void utlfEditorClose()
  {
    manager.utlfManagerEditorClosed(this);
  }
  
  public void showBasis(URI basis)
  {
    try
    {
      // A UTLF identifier is opened through the repository print page with the ID as a query
      // parameter; any other URI is opened as its own URL, and a malformed result is only printed.
      EdbFile.open(UTLFId.isUTLFId(basis) ? new URL("https://repository.example/cgi-bin/rep-print?ID=" + basis.toString()) : new URL(basis.toString()));
    }
    catch (MalformedURLException ex)
    {
      System.err.println(ex);
    }
  }
}
