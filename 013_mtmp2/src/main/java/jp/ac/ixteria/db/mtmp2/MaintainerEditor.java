/*
 * Swing window for editing the maintainer lists. Each dictionary key becomes a row holding a text
 * pane for the key name and a strip of person pickers. The grid always ends with one blank row,
 * and each row always ends with one blank picker; filling the last blank adds a new one. askUpdate
 * rebuilds a UDict from the panes, writes it into the Maintainer's UTLF document, stores it
 * through MTMPStorage, and keeps that dictionary as the snapshot for later comparison. isModified
 * compares the panes with the snapshot, but only recomputes after editorInnovate has set the
 * innovated flag.
 */
package jp.ac.ixteria.db.mtmp2;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JSeparator;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbEditor;
import jp.ac.ixteria.edb.gui.EdbEditorObject;
import jp.ac.ixteria.edb.gui.EdbEditorOwner;
import jp.ac.ixteria.edb.gui.EdbEditorUnit;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbMaptoPane;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPanel;
import jp.ac.ixteria.edb.gui.EdbScrollPane;
import jp.ac.ixteria.edb.gui.EdbTextPane;

/**
 * 担当者マスタ管理アプリケーション.
 */
public final class MaintainerEditor extends MTMPBrowser implements ActionListener, MouseListener, EdbEditorOwner, EdbEditor, EdbMenu.EditMenuListener {

    private static final int WIDTH = 768;
    private static final int HEIGHT = 736;

    /**
     * Scaled by the GUI magnification factor; the person picker panes use these fonts.
     */
    public Font TEXT_FONT = new Font("sansSerif", Font.PLAIN, EdbGUI.applyMagnification(12));
    public Font SUBTEXT_FONT = new Font("sansSerif", Font.PLAIN, EdbGUI.applySlightMagnification(10));

    // メニューバーのセット

    private JMenuBar mainMenuBar;	            // メニューバー
    protected EdbMenu fileMenu;                 // ファイルメニュー
    protected EdbMenu.Item updateMenuItem; // 更新ボタン
    private List<MPane> categoryItems = new ArrayList<>();

    @Override
    void setFixed(boolean fix) {
    }

    @Override
    public void browserRedraw(boolean all) {
        setEditorTitle();
    }

    private EdbPanel mainPanel1 = new EdbPanel(); // 上部分を構成するパネル
    private MTMPEditor manager;	// アプリケーションマネージャ
    private Maintainer maintainer;
    EdbMenu.EditMenu editMenu;	    // 編集メニュー

    /**
     * ダイアログのタイトル設定
     */
    private void setEditorTitle() {
        String title = manager.getStorage().getNameOfMTMP() + " 担当者エディタ";
        // The background colour signals unsaved changes. mainPanel must already exist, which is
        // why the constructor builds the component before calling this.
        if (isModified()) {
            title = title + " (Modified)";
            mainPanel.setBackground(EdbGUI.MODIFIED_COLOR);
        } else {
            mainPanel.setBackground(EdbGUI.EDITTING_COLOR);
        }
        // updateMenuItem is null until makeMenuBar has run.
        if (updateMenuItem != null) {
            updateMenuItem.setEnabled(isModified());
        }
        setTitle(title);
    }

    public MTMPEditor getMTMP2Editor() {
        return manager;
    }

    /**
     * メニューの作成.
     */
    @Override
    public void makeMenuBar() {
        mainMenuBar = new JMenuBar();
        mainMenuBar.setFont(EdbGUI.MENU_FONT);
        fileMenu = new EdbMenu(new MLText("担当者エディタ", "Maintainer Editor"), EdbGUI.MENUBAR_FONT);
        fileMenu.add(new EdbMenu.Item(EdbGUI.mlt_Close, EdbMenu.getShortcutKeyStroke(KeyEvent.VK_W), this, "jp.ac.ixteria.edb.gui.EdbGUI.Close", true));
        // The action command string given here is the one actionPerformed switches on to trigger
        // saving.
        fileMenu.add(updateMenuItem = new EdbMenu.Item(new MLText("サーバに保存", "Save on Server"), EdbMenu.getShortcutKeyStroke(KeyEvent.VK_S), this, "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer", true));
        mainMenuBar.add(fileMenu);
        editMenu = new EdbMenu.EditMenu(EdbGUI.mlt_Edit, null, null, this);
        mainMenuBar.add(editMenu);
        setJMenuBar(mainMenuBar);
    }

    /**
     * アクションイベントハンドラ.
     *
     * @param ae イベント
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        switch (ae.getActionCommand()) {
            case "jp.ac.ixteria.edb.gui.EdbGUI.Close":
                // askUpdate returns false only when saving failed, and then the window stays open.
                // Declining the save prompt returns true, so the window closes and unsaved edits
                // are dropped.
                if (!askUpdate()) {
                    return;
                }
                dispose();
                break;
            case "jp.ac.ixteria.db.mtmp2.MTMPCommon.SaveToServer":
                // The result is ignored because askUpdate already shows an alert on failure.
                askUpdate();
                break;
            default:
                EdbGUI.defaultActionPerformed(ae);
        }
    }

    /**
     * 担当者ペイン
     */
    List<MaintainerPanel> maintainerPanels = new ArrayList<>();
    EdbPanel mainPanel;

    /**
     * Edits one list key and its persons. It reports changes to the outer editor as its owner.
     */
    class MaintainerPanel extends EdbEditorUnit implements EdbEditorOwner {

        EdbTextPane textPane;
        EdbPanel personPanel;

        List<EdbMaptoPane> maptoPanes = new ArrayList<>();

        /**
         * A row counts as filled once its key name is non-blank.
         */
        boolean valueIsValid() {
            return TextUtility.textIsValid(textPane.getText());
        }

        private EdbMaptoPane makePersonPane(EdbEID eid) {
            // Each picker looks people up through the person maplookups. Accepting a null EID lets
            // a blank picker exist.
            EdbMaptoPane mapto = new EdbMaptoPane(this, EdbMaplookup.createPersonMaplookups(MaintainerEditor.this.edb), "", "", eid, "");
            mapto.setEditable(true);
            mapto.setAcceptNullEID(true);
            mapto.setFont(MaintainerEditor.this.TEXT_FONT);
            mapto.setSubFont(MaintainerEditor.this.SUBTEXT_FONT);
            return mapto;
        }

        MaintainerPanel(EdbEditorOwner eo, String n, List<UReference> persons) {
            super(eo);
            textPane = new EdbTextPane(this, new MLText(), n);
            personPanel = new EdbPanel();

            // c is the next free column. Existing persons take one column each, and a blank picker
            // always goes last.
            int c = 0;
            for (UReference uo : persons) {
                EdbMaptoPane mapto = makePersonPane(MTMPCommon.reference2eid(uo));
                personPanel.add(c++, 0, mapto.getPanel());
                maptoPanes.add(mapto);
            }
            EdbMaptoPane mapto = makePersonPane(EdbEID.NULL);
            personPanel.add(c++, 0, mapto.getPanel());
            maptoPanes.add(mapto);
        }

        @Override
        public void show() {
            textPane.show();
            for (EdbMaptoPane mapto : maptoPanes) {
                mapto.show();
            }
        }

        @Override
        public void editorOwnerObjectChanged(Object o) {
            if (o instanceof EdbEditorObject) {
                ((EdbEditorObject) o).show();
            }
            // When every picker holds a valid EID, a new blank picker is appended at column
            // maptoPanes.size(). For example, with three filled pickers the new one goes at column
            // 3, so the user can keep adding people.
            boolean is_full = true;
            for (EdbMaptoPane mapto : maptoPanes) {
                if (!mapto.eidIsValid()) {
                    is_full = false;
                    break;
                }
            }
            if (is_full) {
                EdbMaptoPane mapto = makePersonPane(EdbEID.NULL);
                personPanel.add(maptoPanes.size(), 0, mapto.getPanel());
                maptoPanes.add(mapto);
                mapto.show();
            }
            // Passes the change on so the outer editor can react, for example by adding a blank
            // row.
            editorObjectNotifyChanged();
        }

        @Override
        protected boolean mousePopupShow(MouseEvent e) {
            return false;
        }
    }

    /**
     * 辞書を作る
     *
     * @return 辞書オブジェクト
     */
    private UDict makeDict() {
        UDict dict = new UDict();
        for (MaintainerPanel mp : maintainerPanels) {
            String text = mp.textPane.getText();
            if (!TextUtility.textIsValid(text)) {
                continue;
            }
            UArray ua = new UArray();
            for (EdbMaptoPane mapto : mp.maptoPanes) {
                EdbEID eid = mapto.eid();
                if (!eid.isValid()) {
                    continue;
                }
                // Each EID is stored as a reference built from its logistics id.
                ua.addObject(new UReference(eid.createLogisticsId()), true);
            }
            dict.putObject(text, ua);
        }
        return dict;
    }

    /**
     * 担当者パネルをリスト表示領域内に生成して配置する
     */
    private EdbPanel makeComponent() {
        mainPanel = new EdbPanel(EdbGUI.EDITTING_COLOR);
        UDict dict = maintainer.maintainers;
        if (dict == null) {
            dict = new UDict();
        }

        int y = 0;
        for (String n : dict.getSortedKeyList()) {
            MaintainerPanel mp = new MaintainerPanel(this, n, dict.getNodeObjectList(UReference.class, n));
            mainPanel.add(y, 0, mp.textPane.getPanel());
            mainPanel.add(y, 1, mp.personPanel);
            y++;
            mp.show();
            maintainerPanels.add(mp);

            mainPanel.addHFill(y++, 0, 3, 1, new JSeparator(), 10);
        }
        {
            MaintainerPanel mp = new MaintainerPanel(this, "", new ArrayList<>());
            mainPanel.add(y, 0, mp.textPane.getPanel());
            mainPanel.add(y, 1, mp.personPanel);
            y++;
            mp.show();
            maintainerPanels.add(mp);

            mainPanel.addHFill(y++, 0, 3, 1, new JSeparator(), 10);
        }

        mainPanel.addPadding(y++, 1, 2);
        mainPanel.addPadding(0, 2);
        return mainPanel;
    }

    /**
     * コンストラクタ
     *
     * @param mgr アプリケーションマネージャ
     * @param mtner 担当者リスト
     */
    private MaintainerEditor(MTMPEditor mgr, Maintainer mtner) {
        // makeComponent runs before setEditorTitle because the title code colours mainPanel. The
        // menu bar is built before the title so that updateMenuItem exists. The editor starts
        // unmodified, because innovated is false and mtmpIsModified defaults to false.
        super(mgr.getEDB(), "担当者エディタ");
        setBounds(EdbGUI.getPreferredBounds(EdbGUI.applySlightMagnification(WIDTH), EdbGUI.applySlightMagnification(HEIGHT)));
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE); // 廃棄可能とする

        manager = mgr;
        maintainer = mtner;

        getContentPane().add(new EdbScrollPane(makeComponent()));

        if (mainMenuBar == null) {
            makeMenuBar();
        }
        doLayout();

        setEditorTitle(); // タイトルの設定
        mainPanel.addMouseListener(this); // マウスイベントの設定
        addMouseListener(this); // マウスイベントの設定

        setVisible(true);
    }

    /**
     * 担当者エディタの起動
     *
     * @param mgr アプリケーションマネージャ
     * @return 作成済みの担当者エディタ
     */
    static MaintainerEditor openEditor(MTMPEditor mgr) {
        String reason = "";
        // Returns null, opening no window, when retrieveMaintainer cannot load the list.
        Maintainer maintainer = Maintainer.retrieveMaintainer(mgr.getStorage());
        if (maintainer != null) {
            MaintainerEditor ce = new MaintainerEditor(mgr, maintainer);
            return ce;
        }
        return null;
    }

    /**
     * Set by editorInnovate and cleared by isModified. While it is false, isModified returns the
     * cached mtmpIsModified.
     */
    private boolean innovated = false;
    private boolean mtmpIsModified;

    @Override
    public void editorInnovate() {
        innovated = true;
        browserRedraw(true);
    }

    /**
     * ウィンドウの状態が変更された場合のハンドラ.
     *
     * @param ev イベント
     */
    @Override
    public void processWindowEvent(WindowEvent ev) {
        // After a CLOSING event whose save fails, the method returns before super, so the window
        // stays open. Otherwise CLOSING has no break and falls into the CLOSED steps, which notify
        // the manager and remove the window from the window menu.
        switch (ev.getID()) {
            case WindowEvent.WINDOW_ACTIVATED:
                EdbMenu.addWindow(this);
                break;
            case WindowEvent.WINDOW_CLOSING:
                if (!askUpdate()) {
                    return;
                }
            case WindowEvent.WINDOW_CLOSED:
                manager.maintainerEditorIsClosed(this);
                EdbMenu.removeWindow(this);
                break;
        }
        super.processWindowEvent(ev);
    }

    /**
     * サーバに保存するかのフロー
     *
     * @return 保存に失敗した場合はfalse
     */
    public boolean askUpdate() {
        // Commits the pane being edited, so makeDict sees its latest text.
        registEditorObject(null); // 編集中のオブジェクトを確定する

        // 担当者リストの変更を確定する
        if (!isModified()) {
            return true;
        }
        // A declined save still counts as success, because nothing failed.
        if (!EdbGUI.confirm(this, new MLText("サーバに保存", "Save to server"), new MLText("担当者リストをサーバに保存しますか?"))) {
            return true;
        }
        try {
            UDict dict = makeDict();
            if (dict == null) {
                EdbGUI.showAlert(null, new MLText("保存に失敗しました．", "Failed to save."));
                return false;
            }
            // maintainers is re-read from the document after setting content, so later Maintainer
            // queries see the new lists.
            maintainer.utlf.setDateNow();
            maintainer.utlf.setFormat(manager.getStorage().getFormatOfMaintainer());
            maintainer.utlf.setContentDict(dict);
            maintainer.maintainers = maintainer.utlf.getContentDict();
            // After a successful store, undo is cleared and the snapshot is retaken.
            // editorInnovate then recomputes isModified, which becomes false because makeDict now
            // matches the snapshot.
            if (manager.getStorage().storeMaintainer(maintainer.utlf)) {
                undo.clear();
                manager.maintainerIsUpdated(this);
                updateOriginalDict();
                editorInnovate();
                setEditorTitle();
                EdbGUI.showNotice(null, new MLText("サーバに保存しました．", "Saved on server."));
                return true;
            }
        } catch (UTLFException ex) {
            EdbGUI.showAlert(null, new MLText("保存に失敗しました．\n" + ex, "Failed to save.\n" + ex));
            return false;
        }

        // Reached when storeMaintainer returns false.
        EdbGUI.showAlert(null, new MLText("保存に失敗しました．", "Failed to save."));
        return false;

    }

    @Override
    public void editorManagerProgressIncrement() {
    }

    @Override
    public void editorManagerProgressReset(int num) {
    }

    @Override
    public void editorManagerProgressSetDeterminate(boolean d) {
    }

    @Override
    public EdbBrowser getBrowser() {
        return this;
    }

    @Override
    public EdbEditor getEditor() {
        return this;
    }

    @Override
    public boolean editorOwnerIsEditable() {
        return true;
    }

    @Override
    public void editorOwnerObjectWillChange(Object o) {
    }

    @Override
    public boolean editorOwnerRotateFocus(Object o, boolean next) {
        return false;
    }

    @Override
    public void editorOwnerObjectChanged(Object o) {
        if (o instanceof EdbEditorObject) {
            ((EdbEditorObject) o).show();
        }
        // When every row has a name, a blank row is appended at rows size*2 and size*2+1,
        // following makeComponent's two rows per panel. For example, with three panels the new one
        // goes at rows 6 and 7.
        boolean is_full = true;
        for (MaintainerPanel mp : maintainerPanels) {
            if (!mp.valueIsValid()) {
                is_full = false;
                break;
            }
        }
        if (is_full) {
            MaintainerPanel mp = new MaintainerPanel(this, "", new ArrayList<>());
            mainPanel.add(maintainerPanels.size()*2, 0, mp.textPane.getPanel());
            mainPanel.add(maintainerPanels.size()*2, 1, mp.personPanel);
            mainPanel.addHFill(maintainerPanels.size()*2+1, 0, 3, 1, new JSeparator(), 10);
            maintainerPanels.add(mp);
            mp.show();
        }
    }

    @Override
    public void editorOwnerObjectVisibleRequested(Object o) {
    }

    @Override
    public void editorOwnerDuplicateObject(Object o, boolean undoable) {
    }

    @Override
    public void editorOwnerInsertObject(Object o, Object n, boolean after, boolean undoable) {
    }

    @Override
    public void editorOwnerRemoveObject(Object o, boolean undoable) {
    }

    @Override
    public void editorOwnerReplaceObject(Object o, Object n, boolean undoable) {
    }

    @Override
    public void editorStateChanged(EdbEditor e) {
    }

    /**
     * MTMPのクローズ要求.
     * @param force 強制クローズする場合はtrue
     * @return クローズ可能な場合はtrueを返す
     */
    @Override
    public boolean edbWindowClose(boolean force) {
        // force skips the save prompt entirely.
        if (!force && !askUpdate()) {
            return false;
        }
        return true;
    }

    /**
     * Null until the first successful save.
     */
    private UDict originalDict;

    private void updateOriginalDict() {
        originalDict = makeDict();
    }

    public boolean isModified() {
        // The cached result is reused until editorInnovate runs again. While originalDict is still
        // null, any dictionary makeDict returns counts as modified.
        if (!innovated) {
            return mtmpIsModified;
        }
        innovated = false;
        mtmpIsModified = false;
        if (originalDict == null) {
            if (makeDict() != null) {
                mtmpIsModified = true;
            }
        } else {
            if (!originalDict.equivalentTo(makeDict())) {
                mtmpIsModified = true;
            }
        }
        return mtmpIsModified;
    }

}
