/*
 * Shows one shared window that lists each regular and auxiliary table that edb.getTable resolves,
 * one grid row per table, with its name, description, count of information, the counts that refer
 * to, grant permission to, or are owned by the logged-in operator, and an explanation column. open
 * builds the window once, and makeMainPanel lays out a two-row header and the table rows with "?"
 * as placeholder counts. A database change event, or the first open, sets databaseIsChanged. The
 * next window activation then starts run on a new thread, which queries the counts and writes them
 * into each row's labels. Each row's cells answer mouse hover with assistance messages and a popup
 * menu for browsing the table, and close unregisters the listener and discards the window.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.event.EdbDatabaseEvent;
import jp.ac.ixteria.edb.event.EdbDatabaseListener;

// <editor-fold desc="public class EdbTableCatalogueBrowser">
/**
 * テーブルカタログを得るブラウザ
 *
 */
public class EdbTableCatalogueBrowser extends EdbBrowser implements EdbDatabaseListener, EdbMenu.EditMenuListener {

    /**
     * Preferred window size, passed to EdbGUI.getPreferredBounds in the constructor.
     */
    private static final int WIDTH = 1024;
    private static final int HEIGHT = 768;

    /**
     * No single object backs this browser, so getObject returns null.
     */
    public EdbObject getObject() {
        return null;
    }

    public EdbBrowser getBrowser() {
        return this;
    }

    @Override
    public void browserRedraw(boolean force) {
    }

    @Override
    public void registEditorObject(EdbEditorObject eo) {
    }

    /**
     * Set by every database change event and by open on first creation. processWindowEvent checks
     * and clears it on window activation to decide whether to recount in the background.
     */
    boolean databaseIsChanged = false;

    @Override
    public void edbDatabaseChanged(EdbDatabaseEvent ev) {
        // Only marks the counts as stale, so further change events while the window is inactive
        // add no work; the recount waits for the next activation.
        databaseIsChanged = true;
    }

    @Override
    public void editorStateChanged(EdbEditor editor) {
    }

    /**
     * Private, so the only instance is the one open creates and keeps in tcBrowser.
     */
    private EdbTableCatalogueBrowser(EDB ec) {
        super(ec, "テーブルカタログブラウザ");
        setBounds(EdbGUI.getPreferredBounds(WIDTH, HEIGHT));
        makeMainPanel();
        EdbMenu.addWindow(this);
        // Hiding instead of disposing keeps the single instance alive, so a later open only shows
        // it again, with the counts it already had.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        edb.addDatabaseListener(this);
    }
    /**
     * テーブルカタログブラウザのクラスインスタンス
     */
    static EdbTableCatalogueBrowser tcBrowser = null;

    /**
     * テーブルカタログブラウザを開く
     */
    static public void open(EDB edb) {
        // The first call creates the window, and later calls reuse it. Raising databaseIsChanged
        // makes the first activation start run, which replaces the "?" placeholders with real
        // counts.
        if (tcBrowser == null) {
            tcBrowser = new EdbTableCatalogueBrowser(edb);
            tcBrowser.databaseIsChanged = true; // 内容を更新する
        }
        tcBrowser.setVisible(true);
    }

    /**
     * Must follow open, because it dereferences tcBrowser directly.
     */
    static public void close() {
        // Removing the listener before dispose stops change events from reaching the discarded
        // frame. Resetting tcBrowser lets the next open build a fresh window.
        tcBrowser.edb.removeDatabaseListener(tcBrowser);
        tcBrowser.dispose();
        tcBrowser = null;
    }
    /**
     * The header uses two grid rows: the top row holds the group heading over three columns, and
     * the second row holds its three sub-headings. Table rows therefore start at row HEADER_ROWS.
     */
    private static final int HEADER_ROWS = 2;
    /**
     * Holds one TableInformation per table, keyed by table EID, regular tables first and then
     * auxiliary ones. Index order equals row order, and run walks it by index.
     */
    EdbCatalogue ca_all_tables;

    /**
     * テーブルに関する情報
     */
    private class TableInformation implements MouseListener {

        /**
         * テーブル
         */
        EdbTable table;
        /*
         * テーブル内の登録情報数
         */
        int numberOfInformation = -1;
        /**
         * 貴方を参照しているテーブル内の登録情報の数
         */
        int numberOfRef = -1;
        /**
         * 貴方が権限を持つテーブル内の登録情報の数
         */
        int numberOfPerm = -1;
        /**
         * 貴方が所有するテーブル内の登録情報の数
         */
        int numberOfOwn = -1;
        /**
         * テーブル内の登録情報数のラベル
         */
        EdbLabel labelInfo;
        /**
         * 貴方を参照しているテーブル内の登録情報の数のラベル
         */
        EdbLabel labelRef;
        /**
         * 貴方が権限を持つテーブル内の登録情報の数のラベル
         */
        EdbLabel labelPerm;
        /**
         * 貴方が所有するテーブル内の登録情報の数のラベル
         */
        EdbLabel labelOwn;
        /**
         * 登録情報数などを数値でフォーマットするためのフォーマッタ
         */
        NumberFormat numberFormatter = NumberFormat.getIntegerInstance();

        /**
         * A null table makes this object the header row; every null check in the class relies on
         * that.
         */
        TableInformation(EdbTable ti) {
            table = ti;
        }

        /**
         * Adds a light gray heading cell and hands the span to addFill as cols then rows. For
         * example, 名前 spans one column and both header rows, and 貴方に関係する情報 spans three columns of
         * one row.
         */
        EdbPanel showHeader(EdbPanel panel, int row, int col, int rows, int cols, String s) {
            EdbPanel p = new EdbPanel(Color.LIGHT_GRAY);
            p.setBorder(EdbGUI.etchedBorder);
            p.add(0, 0, new EdbLabel(s, EdbGUI.MENU_FONT));
            panel.addFill(row, col, cols, rows, p, GridBagConstraints.WEST);
            p.addMouseListener(this);
            return p;
        }

        /**
         * Uses a white background for regular tables and light gray for other tables and for the
         * header. For a table row, a blank label with weight 1.0 in column 1 takes the spare
         * width, which keeps the text at the left.
         */
        EdbPanel showCell(EdbPanel panel, int row, int col, String s, Font f) {
            Color bgc = Color.WHITE;
            if (table == null) {
                bgc = Color.LIGHT_GRAY;
            } else if (table.isRegular()) {
                bgc = Color.WHITE;
            } else {
                bgc = Color.LIGHT_GRAY;
            }
            EdbPanel p = new EdbPanel(bgc);
            p.setBorder(EdbGUI.etchedBorder);
            p.add(0, 0, new EdbLabel(s, f), GridBagConstraints.WEST);
            if (table != null) {
                p.add(0, 1, 1.0, new EdbLabel("", f));
            }
            panel.addFill(row, col, p, GridBagConstraints.WEST);
            p.addMouseListener(this);
            return p;
        }

        /**
         * Same cell drawn in EdbGUI.NORMAL_FONT.
         */
        EdbPanel showCell(EdbPanel panel, int row, int col, String s) {
            return showCell(panel, row, col, s, EdbGUI.NORMAL_FONT);
        }

        /**
         * A negative count, such as the initial -1, shows as "?". Other counts use the default
         * locale's integer grouping, so 12345 becomes "12,345" where commas group digits.
         */
        String makeLabelString(int num) {
            return num < 0 ? "?" : numberFormatter.format(num);
        }

        EdbLabel makeLabel(int num) {
            return new EdbLabel(makeLabelString(num));
        }

        /**
         * Mirror of the text cell: the weighted blank label sits in column 0, so the count in
         * column 1 is pushed right. The font is set on the caller's label itself, because that
         * same object is the one refresh later updates.
         */
        EdbPanel showCell(EdbPanel panel, int row, int col, EdbLabel label, Font f) {
            Color bgc = Color.WHITE;
            if (table == null) {
                bgc = Color.LIGHT_GRAY;
            } else if (table.isRegular()) {
                bgc = Color.WHITE;
            } else {
                bgc = Color.LIGHT_GRAY;
            }
            EdbPanel p = new EdbPanel(bgc);
            p.setBorder(EdbGUI.etchedBorder);
            p.add(0, 0, 1.0, new EdbLabel("", f));
            label.setFont(f);
            p.add(0, 1, label, GridBagConstraints.WEST);
            panel.addFill(row, col, p, GridBagConstraints.WEST);
            p.addMouseListener(this);
            return p;
        }

        EdbPanel showCell(EdbPanel panel, int row, int col, EdbLabel label) {
            return showCell(panel, row, col, label, EdbGUI.NORMAL_FONT);
        }

        /**
         * Header trace: 名前 col 0, 説明 col 1, 登録情報数 col 2, the group heading at col 3 without
         * advancing, 参照 col 3, 権限 col 4, 所有 col 5, 解説 col 6. A data row fills the same seven
         * columns: name 0, description 1, counts 2 to 5, explanation 6.
         */
        void show(EdbPanel panel, int row) {
            int col = 0;
            if (table == null) {
                showHeader(panel, row, col++, HEADER_ROWS, 1, "名前");
                showHeader(panel, row, col++, HEADER_ROWS, 1, "説明");
                showHeader(panel, row, col++, HEADER_ROWS, 1, "登録情報数");
                showHeader(panel, row, col, 1, 3, "貴方に関係する情報");
                showHeader(panel, row + 1, col++, 1, 1, "参照");
                showHeader(panel, row + 1, col++, 1, 1, "権限");
                showHeader(panel, row + 1, col++, 1, 1, "所有");
                showHeader(panel, row, col++, HEADER_ROWS, 1, "解説");
            } else {
                // The tooltip gives the table's XN and EID, which the cell itself does not show.
                EdbPanel p = showCell(panel, row, col++, "【" + table.getName() + "】");
                p.setToolTipText("XN=" + table.getXN() + ", EID=" + table.eid());
                p = showCell(panel, row, col++, table.getDescription());
                // s feeds both the description cell's tooltip and the final column, with "(none)"
                // when the text is not valid.
                String s = table.getExplain();
                p.setToolTipText((TextUtility.textIsValid(s) ? s : "(none)"));
                // Keeps each count label in a field so refresh can change its text in place
                // without rebuilding the row.
                p = showCell(panel, row, col++, labelInfo = makeLabel(numberOfInformation));
                p.setToolTipText("有効な全情報の数です．");
                p = showCell(panel, row, col++, labelRef = makeLabel(numberOfRef));
                p.setToolTipText("貴方を参照している情報の数です．");
                p = showCell(panel, row, col++, labelPerm = makeLabel(numberOfPerm));
                p.setToolTipText("貴方が権限を持っている情報の数です．");
                p = showCell(panel, row, col++, labelOwn = makeLabel(numberOfOwn));
                p.setToolTipText("貴方が所有している情報の数です．");
                showCell(panel, row, col++, (TextUtility.textIsValid(s) ? s : "(none)"), EdbGUI.MEDIUM_FONT);
            }
        }

        /**
         * Valid only after show has run for a table row; on the header row, or before show, the
         * labels are null.
         */
        void refresh() {
            labelInfo.setText(makeLabelString(numberOfInformation));
            labelRef.setText(makeLabelString(numberOfRef));
            labelPerm.setText(makeLabelString(numberOfPerm));
            labelOwn.setText(makeLabelString(numberOfOwn));
        }

        /**
         * Clicks do nothing beyond the header check; actions come from the popup menu.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            if (table == null) {
                return;
            }
        }

        /**
         * Header cells get no menu. The outer browser's popupMake has to come before the items are
         * added and popupShow after them.
         */
        private void mousePopupShow(MouseEvent e) {
            if (table == null) {
                return;
            }
            e.getComponent();
            EdbBrowser browser = getBrowser();
            browser.popupMake(e);
            browser.popupSeparator();
            // 閲覧
            browser.popupAdd(new EdbMenu.Item(
                    new OpenAction(getEDB(), new MLText(
                                    new MLText("【", "Browse 【"),
                                    table.getMLName(),
                                    new MLText("】を閲覧", "】")),
                            table), true));
            // Second item opens the same table on the Web instead of in a local browser.
            browser.popupAdd(new EdbMenu.Item(new OpenWebAction(getEDB(), new MLText(
                            new MLText("【", "Browse 【"),
                            table.getMLName(),
                            new MLText("】をWeb閲覧", "】 on Web")),
                    table), true));
            browser.popupShow(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Checked on both press and release, because Swing reports the popup trigger on press
            // on some platforms and on release on others.
            if (e.isPopupTrigger()) {
                mousePopupShow(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                mousePopupShow(e);
            }
        }

        /**
         * Header cells are skipped. Table cells show a hand cursor and replace the assistance text
         * with the bracketed name, the description, the explanation if it is valid, and the popup
         * hint, in that order.
         */
        @Override
        public void mouseEntered(MouseEvent e) {
            if (table == null) {
                return;
            }
            EdbCursor.setHandCursor(e);
            EdbGUI.clearAssistanceMessage();
            EdbGUI.showAssistanceMessage(new MLText(
                    new MLText("【"),
                    table.getMLName(),
                    new MLText("】")));
            EdbGUI.showAssistanceMessage(table.getMLDescription());
            MLText s = table.getMLExplain();
            if (s.isValid()) {
                EdbGUI.showAssistanceMessage(s);
            }
            EdbGUI.showAssistanceMessage(EdbGUI.mlt_PopupWillBeShown);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Runs for header cells too, where it simply restores the cursor that was never
            // changed.
            EdbCursor.setNormalCursor(e);
        }
    }

    JMenuBar mainMenuBar;

    protected EdbMenu editMenu;

    protected EdbMenu tableMenu;

    /**
     * Runs once from the constructor under a wait cursor. Tables that getTable cannot resolve are
     * skipped, so ca_all_tables and the grid hold only resolvable tables. All counts start at -1
     * and show "?" until run completes.
     */
    public void makeMainPanel() {
        Container contentPane = getContentPane();
        EdbCursor.setWaitCursor(this);
        /*
         * main panel
         */
        EdbPanel panel = new EdbPanel(Color.WHITE);
        contentPane.add(new EdbScrollPane(panel));
        setBackground(Color.WHITE);
        /*
         * main menu bar
         */
        mainMenuBar = new JMenuBar();
        mainMenuBar.setFont(EdbGUI.MENUBAR_FONT);
        // tableMenu keeps the browser's own menu that makeMainMenu builds.
        mainMenuBar.add(tableMenu = makeMainMenu(new MLText("テーブルカタログブラウザ", "Table Catalogue Browser")));
        // edit menu
        mainMenuBar.add(editMenu = new EdbMenu.EditMenu(EdbGUI.mlt_Edit, null, null, this));
        // table menu
        mainMenuBar.add(new EdbMenu.TableMenu(edb));
        // ME menu
        if (edb.operator().isValid()) {
            // Added only when the operator is valid.
            mainMenuBar.add(new EdbMenu.PersonMenu(edb, edb.operator()));
        }
        // window menu
        mainMenuBar.add(new EdbMenu.WindowMenu(edb));
        // help menu
        mainMenuBar.add(new EdbMenu.HelpMenu(edb, new EdbAction[][]{
            {
                new EdbHelpViewer.Action(edb,
                        new MLText("テーブルカタログブラウザ", "Table Catalogue Browser"),
                        "http://docs.example/dist/EDB/Java/lib/gui/doc/TableCatalogueBrowser.html"),
                new EdbHelpViewer.Action(edb,
                        new MLText("登録情報の索引", "Index of Information"),
                        "http://web.example/index/index.html"),
            }
        }));
        setJMenuBar(mainMenuBar);
        // Called after the menu bar is installed, so it works on the final set of menus.
        userStateChanged();
        int row;
        row = 0;
        (new TableInformation(null)).show(panel, row++);
        ca_all_tables = new EdbCatalogue();
        for (EdbEID teid : edb.getRegularTables().eidList()) {
            EdbTable table = edb.getTable(teid);
            if (table == null) {
                continue;
            }
            TableInformation ti = new TableInformation(table);
            ca_all_tables.add(teid, ti);
        }
        for (EdbEID teid : edb.getAuxiliaryTables().eidList()) {
            EdbTable table = edb.getTable(teid);
            if (table == null) {
                continue;
            }
            TableInformation ti = new TableInformation(table);
            ca_all_tables.add(teid, ti);
        }
        // Table rows continue below the two header rows; for example, three tables land on rows 2,
        // 3 and 4.
        row = HEADER_ROWS;
        int size = ca_all_tables.size();
        for (int i = 0; i < size; ++i) {
            TableInformation ti = (TableInformation) ca_all_tables.getObject(i);
            ti.show(panel, row++);
        }
        contentPane.revalidate();
        revalidate();
        EdbCursor.setNormalCursor(this);
    }

    /**
     * Runs on the thread that processWindowEvent starts. For each table it counts all information
     * with a bare table condition. Only when the operator is valid does it make three more counts,
     * adding a REF, PERM or OWN column condition for that operator. refresh runs after each table,
     * so rows update one at a time rather than all at the end.
     */
    @Override
    public void run() {
        int size = ca_all_tables.size();
        // Without a login, op is EdbEID.NULL.
        EdbEID op = edb.loggedIn() ? edb.operator() : EdbEID.NULL;
        for (int i = 0; i < size; ++i) {
            TableInformation ti = (TableInformation) ca_all_tables.getObject(i);
            // 登録情報数
            EdbTableCondition tcon = new EdbTableCondition(ti.table);
            ti.numberOfInformation = edb.egCount(tcon);
            if (op.isValid()) {
                // 貴方を参照しているもの
                tcon = new EdbTableCondition(ti.table);
                tcon.addCondition(EdbColumnCondition.createCondition(edb, "REF", op));
                ti.numberOfRef = edb.egCount(tcon);
                // 貴方が権限を持っているもの
                tcon = new EdbTableCondition(ti.table);
                tcon.addCondition(EdbColumnCondition.createCondition(edb, "PERM", op));
                ti.numberOfPerm = edb.egCount(tcon);
                // 貴方が所有するもの
                tcon = new EdbTableCondition(ti.table);
                tcon.addCondition(EdbColumnCondition.createCondition(edb, "OWN", op));
                ti.numberOfOwn = edb.egCount(tcon);
            } else {
                // With no valid operator the personal counts become 0 instead of staying "?".
                ti.numberOfRef = 0;
                ti.numberOfPerm = 0;
                ti.numberOfOwn = 0;
            }
            ti.refresh();
        }
    }

    private void invisible() {
        setVisible(false);
    }

    ////////////////////////////////////////////////////////////////
    // browser action
    ///////////////////////////////
    @Override
    public boolean browserActionEnabledNew() {
        // The browser actions are all disabled here, because this window only displays counts.
        return false;
    }

    @Override
    public boolean browserActionEnabledOpen() {
        return false;
    }

    @Override
    public boolean browserActionEnabledClose() {
        return false;
    }

    @Override
    public boolean browserActionEnabledSave() {
        return false;
    }

    @Override
    public boolean browserActionEnabledSaveAs() {
        return false;
    }

    @Override
    public boolean browserActionEnabledOutput() {
        return false;
    }

    ///////////////////////////////
    @Override
    public void browserActionPerformNew() {
    }

    @Override
    public void browserActionPerformOpen() {
    }

    @Override
    public void browserActionPerformClose() {
        // Hides rather than disposes, keeping the single instance for open.
        setVisible(false);
    }

    @Override
    public void browserActionPerformSave() {
    }

    @Override
    public void browserActionPerformSaveAs() {
    }

    @Override
    public void browserActionPerformOutput() {
    }

    ////////////////////////////////////////////////////////////////
    // edit action
    ///////////////////////////////
    @Override
    public boolean editActionEnabledUndo() {
        // All edit actions are disabled, and their perform methods below do nothing.
        return false;
    }

    @Override
    public boolean editActionEnabledCut() {
        return false;
    }

    @Override
    public boolean editActionEnabledCopy() {
        return false;
    }

    @Override
    public boolean editActionEnabledPaste() {
        return false;
    }

    @Override
    public boolean editActionEnabledClear() {
        return false;
    }

    @Override
    public boolean editActionEnabledDuplicate() {
        return false;
    }

    @Override
    public boolean editActionEnabledSelectAll() {
        return false;
    }

    ///////////////////////////////
    @Override
    public void editActionPerformUndo() {
    }

    @Override
    public void editActionPerformCut() {
    }

    @Override
    public void editActionPerformCopy() {
    }

    @Override
    public void editActionPerformPaste() {
    }

    @Override
    public void editActionPerformClear() {
    }

    @Override
    public void editActionPerformDuplicate() {
    }

    @Override
    public void editActionPerformSelectAll() {
    }

    ////////////////////////////////////////////////////////////////
    // jframe action
    ///////////////////////////////
    @Override
    public boolean edbWindowClose(boolean force) {
        // Only hides the window and reports the close as handled; the instance and its listener
        // stay registered.
        setVisible(false);
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean isEditting() {
        return false;
    }

    public void innovate() {
    }

    ////////////////////////////////////////////////////////////////
    // event listeners
    ///////////////////////////////
    @Override
    public void processWindowEvent(WindowEvent ev) {
        // On activation with the flag set, the flag is cleared first, a recount starts only if the
        // window is visible, and the event is not passed to super. If the window is not visible at
        // that moment, the flag is cleared anyway and no count runs. Every other event goes to
        // super.
        switch (ev.getID()) {
            case WindowEvent.WINDOW_ACTIVATED:
                if (databaseIsChanged) {
                    databaseIsChanged = false;
                    if (isVisible()) {
                        new Thread(this).start();
                    }
                    return;
                }
                break;
        }
        super.processWindowEvent(ev);
    }
}
// </editor-fold>
