/*
 * Shows the people tied to one organization. The people can be narrowed by a caption search and by
 * the organization's classify pane at a chosen present date, and the selected person can be
 * previewed in a tuple editor on the right. openOrganizationBrowser keeps one window per
 * organization EID and builds a new one on its own thread through run(). updateClassifyCondition
 * is the single refresh path: it rebuilds the person list, stores it in ca_tuples for the save and
 * output actions, and updates the status count. Changes to the organization table only set a flag,
 * and that flag triggers a forced refresh the next time the window is activated.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.MenuEvent;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;

/**
 * 関連組織を閲覧/捜索するためのビューア(ブラウザ)
 */
public class EdbOrganizationBrowser extends EdbCatalogueOwner implements EdbTableListener {
    /**
     * Starts as EdbEID.NULL and is set once by the constructor. The title, the prefetch queries
     * and the classify pane all use it.
     */
    private EdbEID organizationEID = EdbEID.NULL;// 関連組織のEID

    /**
     * Preferred window size. WIDTH is also the first divider location, which
     * tuplePreviewControl(false) then moves to the far right.
     */
    private static final int WIDTH = 1024;
    private static final int HEIGHT = 768;
    /**
     * Open browsers keyed by the string form of their organization EID, so each organization gets
     * at most one window. Entries are never removed here, because closing only hides a window, so
     * a reopened key finds the same instance.
     */
    private static Map<String, EdbOrganizationBrowser> conditionList =
        Collections.synchronizedMap(new HashMap<String, EdbOrganizationBrowser>());

    private EdbTableCondition tableCondition;

    /**
     * Built in run() for the organization table. getSelectionPersons() is the set that
     * updateClassifyCondition intersects with the caption-search result.
     */
    EdbOrganizationClassifyPane organizationClassifyPane;// 分類器

    private boolean isSeeker;// 属性の検索用モードの場合
    private EdbEIDListener eidListener;

    private ControlPanel controlPanel;// 絞り込みの設定パネル
    private EdbTextField searchText;// 絞り込みの設定テキスト
    private EdbLabel statusLabel;

    JSplitPane lowerSplitPane;

    private JPanel classifyPanel;// 分類器用パネル

    public EdbObject getObject() {
        return table;
    }

    public EdbEID eid() {
        return table.eid();
    }

    private String modeOfInterest = "";

    /**
     * Set by the organization-table listener and cleared on WINDOW_ACTIVATED. Table events
     * therefore cost one refresh per activation instead of one per event.
     */
    private boolean table_tuples_are_changed = false;
    protected EdbAction openWebAction;

    /**
     * Only records that a change happened. The list is refreshed later, from processWindowEvent.
     */
    public void edbTableTupleChanged(EdbTableEvent ev) {
        table_tuples_are_changed = true;
    }

    public void browserRedraw(boolean force) {
    }

    /**
     * ControlPanel.registEditorObject ends by calling this, so edit focus is also passed to the
     * tuple editor when one exists.
     */
    public void registEditorObject(EdbEditorObject eo) {
        if (tupleEditor != null) {
            tupleEditor.registEditorObject(eo);
        }
    }

    JMenuBar mainMenuBar = new JMenuBar();
    protected EdbMenu.EditMenu editMenu;
    protected EdbMenu tableMenu;
    protected EdbMenu dataMenu;
    protected EdbMenu viewMenu;
    protected EdbMenu selectedDataMenu;

    /**
     * The catalogue now listed in tvp, replaced by every updateClassifyCondition call. The Save,
     * Save As and Output actions write out exactly this list.
     */
    EdbCatalogue ca_tuples;

    private EdbCatalogue makeTVPObjects(EdbTableCondition tcon, String order) {
        setTitle(EdbGUI.mlt_OrganizationBrowser + " (" + edb.makeCaption(organizationEID) + ")");
        ca_tuples = edb.egLook(tcon, order);
        return ca_tuples;
    }

    /**
     * The classify pane calls this when its selection changes. It refreshes without force.
     */
    public void classifyConditionChanged(EdbTableClassify classify) {
        remakeClassify(classify);
        updateClassifyCondition(false);
    }

    public void classifyStateChanged(EdbTableClassify classify) {
    }

    private void remakeClassify(EdbTableClassify excvp) {
    }

    /**
     * The classify argument is ignored. The condition covers the person table and gets a regex on
     * the CAP column only when the search text is valid, so with an empty field every person
     * matches before classify filtering.
     */
    public EdbTableCondition makeAllCondition(EdbTableClassify excvp) {
        EdbTableCondition tcon = new EdbTableCondition(table);
        String s = searchText.getText();
        if (TextUtility.textIsValid(s)) {
            tcon.addCondition(EdbColumnCondition.createRegexCondition(table, "CAP",
                EdbText.toRegexCaption(s)));
        }
        return tcon;
    }

    String previousCondition = "";

    /**
     * Mirrors the catalogue selection into the small caption pane under the list. A valid
     * selection also goes to setTuplePane. With no valid selection the caption pane is cleared,
     * but the tuple preview keeps its last tuple.
     */
    public void cataloguePaneSelectedEIDChanged() {
        EdbEID eid = tvp.getSelectedEID();
        if (eid.isValid()) {
            selectedEIDObject.setTuple(edb.getTuple(eid));
            setTuplePane(edb.getTuple(eid));
        } else {
            selectedEIDObject.setTuple((EdbTuple)null);
        }
        selectedEIDObject.show();
    }

    /**
     * Passes an acceptable EID to the listener and then hides the window. With one acceptable EID
     * that EID is sent. With several, the first acceptable EID in selection order is sent. With
     * none, nothing is sent. This needs eidListener to be non-null.
     */
    public void cataloguePaneEIDSelectedAction() {
        EdbCatalogue ca = tvp.getSelectedCatalogue(true);
        int siz = ca.size();
        int selEID[] = new int[siz];
        int anum = 0;
        int aeid = 0;
        int i = 0;
        // Every catalogue entry takes one slot in selEID, in order, so i ends equal to siz.
        // Rejected entries get 0, and the first accepted EID is kept in aeid.
        for (EdbEID eid : ca.eidList()) {
            if (eidListener.acceptableEID(eid)) {
                selEID[i++] = eid.get();
                if (anum++ == 0) aeid = eid.get();
            } else selEID[i++] = 0;
        }
        if (anum == 1) {
            eidListener.eidListenerSetEID(new EdbEID(aeid));
        } else if (anum > 1) {
            eidListener.eidListenerSetEID(new EdbEID(aeid));
        }
        invisible();
    }

    public void cataloguePaneOrderChanged(boolean force) {
        updateClassifyCondition(force);
    }

    /**
     * The present date from the control panel is pushed to the classify pane before its selection
     * is read. The list is then the caption-search result limited to the classified people. For
     * example, 8 search hits of which 3 are in the classify selection show 3 rows and a status of
     * "(3件)".
     */
    public void updateClassifyCondition(boolean force) {
        organizationClassifyPane.setPresentDate(new EdbDate(presentDatePane.getDate()));
        EdbTableCondition tcon = makeAllCondition(null);
        String cons = tcon.makeEGCondition();
        previousCondition = cons;
        EdbCursor.setWaitCursor(this);
        EdbCatalogue ca_selected_persons = organizationClassifyPane.getSelectionPersons();
        EdbCatalogue ca = new EdbCatalogue();
        // This keeps the order of the egLook result, not the order of the classify selection.
        for (EdbEID eid : edb.egLook(tcon).eidList()) {
            if (ca_selected_persons.contains(eid)) ca.add(eid);
        }
        tvp.updateCatalogue(ca_tuples = ca);
        this.statusLabel.setText(table.makeCaption() + " : ("
            + this.tvp.getCatalogue().size() + "件)");
        EdbCursor.setNormalCursor(this);
    }

    /**
     * Private, so windows are only made through openOrganizationBrowser. The UI is built later in
     * run(). The three egLook calls prefetch the sub-organizations whose upper is this EID and the
     * persons and personifications whose affiliation is this EID, so later lookups of them are
     * already loaded.
     */
    private EdbOrganizationBrowser(EDB ec, EdbEID eid) {
        super(ec, EdbGUI.mlt_OrganizationBrowser + "(EID=" + eid+")");
        organizationEID = eid;
        tableCondition = new EdbTableCondition(edb, "person");
        table = edb.getTable("person");
        edb.getTable("organization");
        edb.egLook("organization.{@.upper=\\E{" + organizationEID + "}}").prefetchObjects();
        edb.egLook("person.{@.affiliation=\\E{" + organizationEID + "}}").prefetchObjects();
        edb.egLook("personification.{@.affiliation=\\E{" + organizationEID + "}}").prefetchObjects();
    }

    /**
     * The tuple last passed to setTuplePane. It is recorded even while the preview is hidden, so
     * tuplePreviewControl(true) can show it later.
     */
    EdbTuple currentTuple = null;

    JPanel selectedPanel;
    EdbCaptionPane selectedEIDObject;

    JSplitPane mainPanel;
    JPanel mainLeftPanel;
    JPanel mainRightPanel;
    EdbDatePane presentDatePane;

    public EdbTuple getTuple() {
        return currentTuple;
    }

    public void editorStateChanged(EdbEditor e) {
    }

    /**
     * Returns early for the same tuple, for null, or while the preview is hidden, but currentTuple
     * is updated first in the last two cases. Each shown tuple gets a fresh EdbTupleEditor, whose
     * panel replaces the right pane. The selected-data menu is renamed with the EID and enabled.
     */
    void setTuplePane(EdbTuple tuple) {
        if (currentTuple == tuple) return;
        currentTuple = tuple;
        if (tuple == null) return;
        if (!tuplePane.isVisible()) return;
        tupleEditor = new EdbTupleEditor(this);
        mainRightPanel.removeAll();
        mainRightPanel.add(tuplePane = tupleEditor.getPanel(), BorderLayout.CENTER);
        selectedDataMenu.setText(new MLText(EdbGUI.mlt_SelectedInformation, new MLText("(EID="
            + tuple.eid() + ")")));
        selectedDataMenu.setEnabled(true);
        tupleEditor.setTuple(tuple.duplicate());
        tuplePane.revalidate();
    }

    /**
     * A divider at 1.0 gives the whole width to the list. On showing, the current tuple is loaded
     * again into the existing editor, because setTuplePane skipped building one while the preview
     * was hidden.
     */
    void tuplePreviewControl(boolean v) {
        tuplePane.setVisible(v);
        mainPanel.setDividerLocation(v ? 0.5 : 1.0);
        if (v && currentTuple != null) {
            tupleEditor.setTuple(currentTuple.duplicate());
        }
    }

    /**
     * Grid panel holding the present-date pane, the search field and the status label. It acts as
     * the editor owner for the date pane, and most of the editor callbacks do nothing.
     */
    class ControlPanel extends EdbPanel implements EdbEditor {
        EdbBrowser browser;

        ControlPanel(EdbBrowser b) {
            browser = b;
            addMouseListener(this);
        }

        public boolean editorOwnerIsEditable() {
            return true;
        }

        public void editorOwnerObjectWillChange(Object o) {
        }

        public void editorOwnerObjectChanged(Object o) {
        }

        public void editorOwnerObjectVisibleRequested(Object o) {
        }

        public void editorOwnerDuplicateObject(Object o, boolean undoable) {
        }

        public void editorOwnerInsertObject(Object o, Object n, boolean after, boolean undoable) {
        }

        public void editorOwnerRemoveObject(Object o, boolean undoable) {
        }

        public void editorOwnerReplaceObject(Object o, Object n, boolean undoable) {
        }

        public boolean editorOwnerRotateFocus(Object o, boolean next) {
            return false;
        }

        public EdbEditor getEditor() {
            return this;
        }

        /**
         * A click on the panel background ends any edit in progress.
         */
        public void mouseClicked(MouseEvent e) {
            registEditorObject(null);
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public boolean isEditting() {
            return true;
        }

        public boolean isModified() {
            return false;
        }

        public EdbBrowser getBrowser() {
            return browser;
        }

        public EDB getEDB() {
            return browser.getEDB();
        }

        EdbEditorObject editorObject = null;

        /**
         * Switching to the same object does nothing. If ending the previous edit reports true,
         * editorInnovate forces a list refresh, so committing a new present date refilters the
         * people. A new object is scrolled into view only when startEdit accepts it; otherwise
         * focus returns to the browser window.
         */
        public void registEditorObject(EdbEditorObject eo) {
            if (editorObject == eo) return;
            if (editorObject != null) {
                if (editorObject.endEdit()) editorInnovate();
                presentDatePane.show();
                editorObject = null;
            }
            if (eo != null && eo.startEdit()) {
                (editorObject = eo).getPanel().scrollRectToVisible(eo.getPanel().getBounds(null));
            } else getBrowser().requestFocusInWindow();
            browser.registEditorObject(eo);
        }

        public EdbObject getObject() {
            return null;
        }

        public EdbTuple getTuple() {
            return null;
        }

        public EdbEID eid() {
            return EdbEID.NULL;
        }

        /**
         * The refresh is forced because an edit has been committed.
         */
        public void editorInnovate() {
            EdbOrganizationBrowser.this.updateClassifyCondition(true);
        }

        public void editorUndoPush(EdbUndo.Undoable undoable, Object o) {
        }

        public boolean editorUndoable() {
            return false;
        }

        public void editorUndoExecute() {
        }
    }

    /**
     * Run on the thread started by openOrganizationBrowser. tvp must exist before viewMenu because
     * the view menu lists tvp's columns, and makeMenus adds that viewMenu. The table listener is
     * registered last, after the refresh path it leads to has been built.
     */
    public void run() {
        setBounds(EdbGUI.getPreferredBounds(WIDTH, HEIGHT));
        setVisible(true);
        EdbCursor.setWaitCursor(this);

        tvp = new EdbCataloguePane(this, this, null, new EdbCatalogue(edb));

        viewMenu = new EdbMenu(EdbGUI.mlt_View, EdbGUI.MENUBAR_FONT);
        viewMenu.add(cbmi_ViewSelected = new EdbMenu.CBItem(EdbGUI.mlt_ViewSelected, false));
        cbmi_ViewSelected.addItemListener(this);
        viewMenu.addSeparator();
        for (EdbCataloguePane.ViewColumn vc : tvp.getViewColumns())
            viewMenu.add(vc);

        controlPanel = new ControlPanel(this);
        // Row 0 of the grid: date, search label, search field, spacer, status. The last cell has
        // weight 1.0 and takes up the spare width.
        controlPanel.add(0, 0, (presentDatePane =
            new EdbDatePane(controlPanel, new MLText("現在", "Present"), "", edb.presentDate, ""))
            .getPanel());
        presentDatePane.show();
        controlPanel.add(0, 1, new EdbLabel(new MLText("見出し語検索: ", "Find (in caption): ")));
        controlPanel.add(0, 2, (searchText = new EdbTextField(10)));
        controlPanel.add(0, 3, new EdbLabel(" "));
        controlPanel.add(0, 4, (statusLabel = new EdbLabel(table.makeCaption())));
        controlPanel.add(0, 5, 1.0, new EdbLabel());
        // Pressing Enter in the search field sends this action command to this browser's action
        // handling.
        searchText.addActionListener(this);
        searchText.setActionCommand("jp.ac.ixteria.edb.gui." + "EdbCatalogueOwner"
            + ".UpdateClassifyCondition");

        selectedEIDObject = new EdbCaptionPane(this, (EdbTuple)null);
        selectedEIDObject.setSmall(true);
        selectedEIDObject.setSubFont(EdbGUI.SMALL_FONT);
        selectedEIDObject.setToolTipText("(選択)");
        selectedEIDObject.setEditable(false);
        selectedEIDObject.setVisible(true);
        
        classifyPanel = new JPanel(new GridLayout(0, 1));
        
        EdbTable otable = edb.getTable("organization");
        organizationClassifyPane = new EdbOrganizationClassifyPane(this, otable, this, organizationEID, new EdbDate(edb.presentDate));
        classifyPanel.add(organizationClassifyPane.pane);
        // setState(true) switches the classify pane on.
        organizationClassifyPane.setState(true);

        tvpScrollPane = new EdbScrollPane(tvp.getPane());
        
        lowerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, classifyPanel, tvpScrollPane);

        mainLeftPanel = new JPanel(new BorderLayout());
        mainLeftPanel.add(controlPanel, BorderLayout.NORTH);
        mainLeftPanel.add(lowerSplitPane, BorderLayout.CENTER);

        selectedPanel = new JPanel(new GridLayout(1, 1));
        selectedPanel.add(selectedEIDObject.getPanel());
        mainLeftPanel.add(selectedPanel, BorderLayout.SOUTH);

        mainRightPanel = new JPanel(new BorderLayout());
        mainRightPanel.add(makeTuplePane(), BorderLayout.CENTER);

        mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainLeftPanel, mainRightPanel);

        getContentPane().add(mainPanel);

        mainPanel.revalidate();
        getContentPane().revalidate();
        mainPanel.setDividerLocation(WIDTH);

        // Starts with the preview hidden. The first setTuplePane call then only records the tuple.
        tuplePreviewControl(false);

        setBackground(Color.WHITE);
        makeMenus();
        EdbCursor.setNormalCursor(this);
        EdbMenu.addWindow(this);
        setVisible(true);

        otable.addTableListener(this);
    }

    private void invisible() {
        setVisible(false);
    }

    /**
     * True only when the browser works in seek mode and has a listener to receive the chosen EID.
     */
    public boolean isEIDChooser() {
        return isSeeker && eidListener != null;
    }


    /**
     * The cache lookup and put are separate calls, so the map's synchronization covers each call
     * but not the pair. Reopening a cached window adds it back to the window menu, because
     * WINDOW_CLOSING removed it while the instance stayed in conditionList.
     */
    public static EdbOrganizationBrowser openOrganizationBrowser(EDB edb,EdbEID organization_eid) {
        String id = "" + organization_eid;
        EdbOrganizationBrowser tb = conditionList.get(id);
        if (tb == null) {
            conditionList.put(id, tb = new EdbOrganizationBrowser(edb, organization_eid));
            new Thread(tb).start();
        } else {
            EdbMenu.addWindow(tb);
            tb.setVisible(true);
        }
        return tb;
    }

    /**
     * The selected-data menu stays disabled until setTuplePane shows a tuple. userStateChanged
     * runs last, after the menu bar has been installed.
     */
    public void makeMenus() {
        mainMenuBar.setFont(EdbGUI.MENUBAR_FONT);
        mainMenuBar.add(tableMenu = makeMainMenu(EdbGUI.mlt_OrganizationBrowser));
        tableMenu.addEdbMenuListener(this);
        mainMenuBar.add(dataMenu = createDataMenu());
        mainMenuBar.add(editMenu = new EdbMenu.EditMenu(EdbGUI.mlt_Edit, null, null, this));
        mainMenuBar.add(viewMenu);
        mainMenuBar.add(new EdbMenu.TableMenu(edb));
        mainMenuBar.add(new EdbMenu.WindowMenu(edb, this));
        mainMenuBar.add(new EdbMenu.HelpMenu(
            edb,
            new EdbAction[] { new EdbHelpViewer.Action(edb, EdbGUI.mlt_OrganizationBrowser,
                            "http://cms.db.example/dist/EDB/Java/lib/gui/doc/OrganizationBrowser.html") },
                            EdbHelpViewer.createHelpActions(edb.getTable("organization")),
                            EdbHelpViewer.createHelpActions(table)));
        selectedDataMenu = new EdbMenu(EdbGUI.mlt_SelectedInformation, EdbGUI.MENUBAR_FONT);
        selectedDataMenu.addEdbMenuListener(this);
        selectedDataMenu.setEnabled(false);
        mainMenuBar.add(selectedDataMenu);
        setJMenuBar(mainMenuBar);
        userStateChanged();
    }

    /**
     * Both menus are rebuilt each time they open. For the selected-data menu, v enables or
     * disables each item for the current selection, so no stale EID is offered.
     */
    public void edbMenuSelected(EdbMenu menu, MenuEvent e) {
        if (menu == tableMenu) {
            makeMainMenuItem(
                menu,
                new EdbMenu.Item[] { EdbMenu.createItem_BrowseWeb(getEDB(), table, true) }, null);
        } else if (menu == selectedDataMenu) {
            menu.removeAll();
            boolean v = tvp.getSelectedEID().isValid();
            EdbEID eid = tvp.getSelectedEID();
            menu.add(EdbMenu.createItem_BrowseEdbAssistance(getEDB(), eid, v));
            menu.add(EdbMenu.createItem_BrowseWeb(getEDB(), eid, v));
            menu.add(EdbMenu.createItem_BrowseHistoryWeb(getEDB(), eid, v));
            menu.addSeparator();
            menu.add(createMenuItem_StartEditting(v));
            menu.add(createMenuItem_ReplicateAndEdit(v));
        }
    }

    public void browserActionPerformNew() {
    }

    public void browserActionPerformOpen() {
    }

    public void browserActionPerformClose() {
        setVisible(false);
    }

    public void browserActionPerformSave() {
        // Save and Save As differ only in the flag passed to saveObject. An empty or not-yet-built
        // list is skipped.
        if (ca_tuples != null && ca_tuples.size() > 0) saveObject(ca_tuples, false);
    }

    public void browserActionPerformSaveAs() {
        if (ca_tuples != null && ca_tuples.size() > 0) saveObject(ca_tuples, true);
    }

    public void browserActionPerformOutput() {
        if (ca_tuples != null && ca_tuples.size() > 0) outputObject(ca_tuples, true);
    }

    /**
     * Menu or toolbar action that opens, or brings back, the browser for the EID bound to the
     * action.
     */
    public static class OpenAction extends EdbAction {
        public OpenAction(EDB ec, MLText text, EdbEID eid) {
            super(ec, text, eid);
        }

        public void actionPerformed(ActionEvent e) {
            openOrganizationBrowser(edb, eid());
        }
    }

    /**
     * Only hides the window, so the cached instance in conditionList keeps its state for reuse.
     */
    public boolean edbWindowClose(boolean force) {
        setVisible(false);
        return true;
    }

    public void processWindowEvent(WindowEvent ev) {
        switch (ev.getID()) {
        case WindowEvent.WINDOW_CLOSING:
            EdbMenu.removeWindow(this);
            break;
        case WindowEvent.WINDOW_ACTIVATED:
            // A forced refresh runs only when the organization table changed while the window was
            // inactive. The flag is cleared either way.
            if (table_tuples_are_changed) updateClassifyCondition(true);
            table_tuples_are_changed = false;
            break;
        }
        super.processWindowEvent(ev);
    }

    /**
     * A single selection drags through the caption pane's own gesture handling. A multiple
     * selection starts a copy drag with the catalogue pane as both the transferable and the drag
     * listener.
     */
    public void cataloguePaneStartDrag(DragGestureEvent dge, EdbCataloguePane cp) {
    	if(tvp.getSelectedCount() == 1)
    		selectedEIDObject.dragGestureRecognized(dge);
    	else {
    		EdbGUI.clearAssistanceMessage();
    		dge.getDragSource().startDrag(dge, DragSource.DefaultCopyDrop, cp, cp);
    	}
    }
}
