/*
 * Abstract base for browser windows that list a catalogue of records in an EdbCataloguePane, with
 * an optional tuple editor as preview. It answers edit-menu enable checks and performs copy,
 * select-all and undo from the pane's selection and the editor, builds the data menu, and
 * dispatches action commands in actionPerformed, passing unknown ones up to EdbBrowser. Subclasses
 * supply selection, drag, preview and classify behaviour through the abstract hooks. tvp must be
 * set before the edit checks or the selection actions run.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.dnd.DragGestureEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTable;

/**
 * EDB カタログブラウザ抽象クラス
 */
public abstract class EdbCatalogueOwner extends EdbBrowser implements ItemListener,EdbMenu.EditMenuListener,EdbMenu.EdbMenuListener,
    EdbTableClassify.ClassifyListener {

    /**
     * Null means no table-specific work: createExcelAndEdit and CreateNewAndEdit do nothing, and
     * the import items are left out of the data menu.
     */
    protected EdbTable table = null;

    // 部品
    protected EdbCataloguePane tvp;
    protected JScrollPane tvpScrollPane;
    protected EdbTupleEditor  tupleEditor;
    protected JComponent tuplePane;
    /**
     * itemStateChanged compares event items with this field to toggle the preview.
     */
    protected EdbMenu.CBItem cbmi_ViewSelected;
    
    // コンストラクタ
    EdbCatalogueOwner(EDB edb,String title) {
        super(edb,title);
    }
    
    public EdbBrowser getBrowser() { return this; }
    
    // 派生クラス用ユーティリティメソッド:レコード
    abstract boolean isEIDChooser();
    abstract void cataloguePaneSelectedEIDChanged();
    abstract void cataloguePaneEIDSelectedAction();
    abstract void cataloguePaneOrderChanged(boolean outdated);
    abstract void cataloguePaneStartDrag(DragGestureEvent dge,EdbCataloguePane tvp);

    /**
     * Keeps both the editor and its panel; once tupleEditor is set, undo can be enabled.
     */
    protected JComponent makeTuplePane() {
        this.tupleEditor = new EdbTupleEditor(this);
        this.tuplePane = this.tupleEditor.getPanel();
        this.tuplePane.revalidate();
        return this.tuplePane;
    }
    abstract void tuplePreviewControl(boolean flag);
    
    //////////////////////////////////////////////////////////////////////
    // リスナ
    // 項目の状態変化
    @Override public void itemStateChanged(ItemEvent e) {
        if (e.getItem() == this.cbmi_ViewSelected) {
            // Selecting the check item turns the preview on; deselecting turns it off.
            this.tuplePreviewControl(e.getStateChange() == ItemEvent.SELECTED);
        }
    }

    /**
     * New and Open are disabled for these windows, while Close, Save, Save As and Output are
     * enabled.
     */
    @Override public boolean browserActionEnabledNew() { return false; }
    @Override public boolean browserActionEnabledOpen() { return false; }
    @Override public boolean browserActionEnabledClose() { return true; }
    @Override public boolean browserActionEnabledSave() { return true; }
    @Override public boolean browserActionEnabledSaveAs() { return true; }
    @Override public boolean browserActionEnabledOutput() { return true; }
    
    //////////////////////////////////////////////////////////////////////
    // 編集メニュー
    public boolean editActionEnabledCut() { return false; }
    /**
     * Copy is enabled only when at least one row is selected.
     */
    public boolean editActionEnabledCopy() { return this.tvp.getSelectedCount() > 0; }
    public boolean editActionEnabledPaste() { return false; }
    public boolean editActionEnabledClear() { return false; }
    public boolean editActionEnabledDuplicate() { return false; }
    /**
     * Select All needs a catalogue that exists and has at least one record.
     */
    public boolean editActionEnabledSelectAll() {
        EdbCatalogue ca = this.tvp.getCatalogue();
        return (ca != null && ca.size() > 0);
    }
    public boolean editActionEnabledUndo() {
        // With no editor built yet, undo is disabled and editActionPerformUndo does nothing.
        if (this.tupleEditor == null) {
            return false;
        }
        return this.tupleEditor.editorUndoable();
    }

    public void editActionPerformUndo() {
        if (this.tupleEditor != null) {
            this.tupleEditor.editorUndoExecute();
        }
    }

    public void editActionPerformCut() {
    }
    public void editActionPerformCopy() {
        // 選択されたレコードを持つカタログをClipboardにコピー
        EdbClip.catalogueClip = this.tvp.getSelectedCatalogue(false);
    }
    public void editActionPerformPaste() {
    }
    public void editActionPerformClear() {
    }
    public void editActionPerformDuplicate() {
    }
    public void editActionPerformSelectAll() {
        this.tvp.selectAllCatalogue();
    }
        
    //////////////////////////////////////////////////////////////////////
    // レコードメニュー
    
    // 機能部品 テーブルの項目名を並べたCSVを作成して開く
    void createExcelAndEdit() {
        if (this.table == null) {
            return;
        }
        try {
            File file = File.createTempFile("EDBNewTuple", ".csv");
            PrintWriter writer = IOUtility.openPrintWriter(file, IOUtility.CS_MS932);
            writer.println("【"+this.table.getName()+"】");
            for (EdbColumn ci : this.table) {
                if (ci.isObsoleted()) {
                    continue;
                }
                // For columns A (children a1, a2) and B, this writes "A," and the loop below
                // writes "a1," and "a2,", then "B" with no comma, giving "A,a1,a2,B".
                String sp = (ci.hasNext() || ci.hasChildren()) ? "," : "";
                writer.print(ci.getName()+sp);
                if (!ci.hasChildren()) {
                    continue;
                }
                for (EdbColumn cii : ci) {
                    if (cii.isObsoleted()) {
                        continue;
                    }
                    // A child's trailing comma is dropped only when both the child and its parent
                    // are last.
                    sp = (!ci.hasNext() && !cii.hasNext()) ? "" : ",";
                    writer.print(cii.getName()+sp);
                }
            }
            writer.println();
            writer.close();
            EdbFile.open(file);
        } catch (IOException ex) {
            // On an I/O failure the error is printed to stderr and no file is opened.
            System.err.println(ex);
        }
    }
    
    /**
     * enable sets whether the item starts enabled; the command string is handled in
     * actionPerformed.
     */
    EdbMenu.Item createMenuItem_StartEditting(boolean enable) {
        return new EdbMenu.Item(EdbGUI.mlt_StartEditting, this, "jp.ac.ixteria.edb.gui.EdbGUI.StartEditting", enable);
    }    
    EdbMenu.Item createMenuItem_ReplicateAndEdit(boolean enable) {
        return new EdbMenu.Item(EdbGUI.mlt_ReplicateAndEdit, this, "jp.ac.ixteria.edb.gui.EdbGUI.ReplicateAndEdit", enable);
    }

    protected EdbMenu createDataMenu() {
        EdbMenu dataMenu = new EdbMenu(EdbGUI.mlt_Data, EdbGUI.MENUBAR_FONT);
            
        // 情報の作成
        dataMenu.add(new EdbMenu.Item(EdbGUI.mlt_CreateNewAndEdit, this,"jp.ac.ixteria.edb.gui.EdbGUI.CreateNewAndEdit"));
        // This item uses this class's own command constant, so it is handled by the first case in
        // actionPerformed.
        dataMenu.add(new EdbMenu.Item(new MLText("エクセルを開いて編集","Create Excel and Edit"), this,Act_CreateExcelAndEdit));
        // PubMed and CiNii import items appear only for article tables.
        if (this.table != null && this.table.isArticle()) {
            dataMenu.addSeparator();
            dataMenu.add(new EdbMenu.Item(EdbGUI.mlt_ImportPubMed, this,"jp.ac.ixteria.edb.gui.EdbGUI.ImportPubMed"));
            dataMenu.add(new EdbMenu.Item(EdbGUI.mlt_ImportCiNii_CRID, this,"jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_CRID"));
            dataMenu.add(new EdbMenu.Item(EdbGUI.mlt_ImportCiNii_NAID, this,"jp.ac.ixteria.edb.gui.EdbGUI.ImportCiNii_NAID"));
        }
                           
        dataMenu.addSeparator();
        // 選択ツール
        dataMenu.add(new EdbMenu.Item(EdbGUI.mlt_NewCatalogueWithSelected, this, "jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogueWithSelected"));
        dataMenu.add(new EdbMenu.Item(EdbGUI.mlt_BrowseSelected, this,"jp.ac.ixteria.edb.gui.EdbGUI.BrowseSelected"));

        return dataMenu;
    }

    //////////////////////////////////////////////////////////////////////
    // アクションコマンド
    static final String Act_CreateExcelAndEdit = "jp.ac.ixteria.edb.gui.EdbCatalogueOwner.CreateExcelAndEdit";
    static final String Act_UpdateClassifyCondition = "jp.ac.ixteria.edb.gui.EdbCatalogueOwner.UpdateClassifyCondition";

    ////////////////////////////////////////////////////////////////////////
    // 表示更新
    abstract void updateClassifyCondition(boolean fireListener);
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Cases match the command strings given to the menu items above, so both must change
        // together.
        switch (ae.getActionCommand()) {

            //////////////////////////////////////////////////////////////
            // レコードメニュー
            // 機能部品
        case Act_CreateExcelAndEdit:
            this.createExcelAndEdit();
            break;

        case "jp.ac.ixteria.edb.gui.EdbGUI.CreateNewAndEdit":
            if (this.table != null) {
                EdbTupleBrowser.createTupleAndEdit(this.edb, this.table, EdbEID.NULL);
            }
            break;

            // 選択情報で新しいカタログを開く
        case "jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogueWithSelected":
        {
            EdbCatalogueBrowser.openCatalogueBrowser(this.edb, this.tvp.getSelectedCatalogue(false));
        }
        break;

            // 選択情報の表示
        case "jp.ac.ixteria.edb.gui.EdbGUI.BrowseSelected":
        {
            EdbCatalogue ca = this.tvp.getSelectedCatalogue(false);
            // At 32 or more selected records a confirmation is shown; for example, 40 selected
            // asks first, and declining opens no windows.
            int size = ca.size();
            if (size >= 32 && !EdbGUI.confirm(new MLText(""+size+"個のウィンドウを開きます．","" +size+ " windows will be opened."))) {
                break;
            }
            for (EdbEID eid : ca.eidList()) {
                EdbCatalogueBrowser.openBrowser(this.edb, eid);
            }
        }
        break;

            // 情報の編集
        case "jp.ac.ixteria.edb.gui.EdbGUI.StartEditting":
        {
            EdbTupleBrowser.openTupleEditor(this.edb, this.tvp.getSelectedEID());
        }
        break;
        
            // 複製して編集
        case "jp.ac.ixteria.edb.gui.EdbGUI.ReplicateAndEdit":
        {
            // A null table makes the new tuple a replica of the selected record.
            EdbTupleBrowser.createTupleAndEdit(this.edb, (EdbTable)null, this.tvp.getSelectedEID());
        }
        break;
        
        //////////////////////////////////////////////////////////
        // リストメニュー
        case Act_UpdateClassifyCondition:
            this.updateClassifyCondition(true);
            break;
            
            
        default:
            // Any command not handled here is passed to EdbBrowser.
            super.actionPerformed(ae);
            break;
        }
    }
    
}
