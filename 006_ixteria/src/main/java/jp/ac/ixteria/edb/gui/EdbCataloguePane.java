/*
 * Shows a catalogue, which is a list of EIDs that may carry cached objects, as a Swing table whose
 * visible columns the user picks, and lets that table act as a drag source and a drop target for
 * catalogues. The constructor registers a fixed set of base columns and then one column per table
 * column; each column's visibility and width are restored from EdbPreferences or from an initial
 * view list. TupleValueMatrix reads ca_objects and the visible ViewColumn sequence on every cell
 * request, fetching objects as phantoms and relying on phantomLoaded to repaint once they arrive.
 * Edit methods either change ca_objects in place or replace it, set the modified flag and fire a
 * TableModelEvent, which tableChanged forwards to the owner. Right clicks on the header or on rows
 * build menus through the browser's popupMake, popupAdd and popupShow sequence.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbPermission;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.PLAIN;

/**
 * One instance is the table model's parent, the phantom listener passed to getPhantom and
 * EdbPrint, the table's mouse and selection listener, the drag gesture listener and the
 * Transferable for outgoing drags, so all of these callbacks share the fields below.
 */
public class EdbCataloguePane implements EdbDnD.EdbDnDCatalogueXYDropTarget, EdbPhantomListener, TableModelListener, ListSelectionListener, MouseListener, DragSourceListener, DragGestureListener, Transferable {

    EdbBrowser browser;

    EdbCatalogueOwner myOwner;

    TupleValueMatrix tableModel;

    /**
     * Used only inside mousePopupShow as scratch state: it is reset to EdbEID.NULL before the
     * pointer row is read and again before the selected row is read.
     */
    EdbEID selectedEID = EdbEID.NULL;
    DragGestureRecognizer dgr;

    /**
     * Keyed by each column's xn; LinkedHashMap keeps insertion order, and that order is the
     * display order. Hidden columns stay in the map and are simply skipped by getViewColumn and
     * getViewColumnNum, so toggling visibility never loses a column's width or sort order.
     */
    private Map<String, ViewColumn> viewColumns = new LinkedHashMap<>();

    /**
     * May be null when the pane shows a catalogue with no single table; then no table columns are
     * created, and preference keys that need a table prefix are neither read nor written.
     */
    EdbTable table;
    /**
     * Read by edbDnDDropTargetIsReady, so drops are accepted only while this is true.
     */
    private boolean editable = false;

    /**
     * These strings are the xn keys of the base columns; getValueAt and getColumnClass both
     * dispatch on them, so a new base column needs a branch in each.
     */
    static final String CN_STATUS = "STATUS";
    static final String CN_BASE_EID = "base.eid";
    static final String CN_BASE_EOID = "base.eoid";
    static final String CN_BASE_MAPTO = "base.mapto";
    static final String CN_BASE_FROMTO = "base.FromTo";
    static final String CN_BASE_MTIME = "base.mtime";
    static final String CN_BASE_OPERATOR = "base.operator";
    static final String CN_BASE_AVAIL = "base.avail";
    static final String CN_BASE_OWNER = "base.owner";
    static final String CN_BASE_RDL = "base.rdl";
    static final String CN_BASE_WRL = "base.wrl";
    static final String CN_BASE_DEL = "base.del";
    static final String CN_TABLE = "TABLE";
    static final String CN_CAPTION_PLAIN = "CAPTION.PLAIN";
    static final String CN_CAPTION_HTML = "CAPTION.HTML";

    /**
     * Appended to a header name by getColumnName to show the sort order: up for order > 0, down
     * for order < 0.
     */
    private static final String TRIANGLE_UP = "\u25b2";
    private static final String TRIANGLE_DOWN = "\u25bc";

    /**
     * Multiplier for narrow table columns: a column of size 10 gets maxWidth 10 * 8 = 80, and
     * adjustColumnWidth caps it at twice that, 160.
     */
    private static final int CS = 8;

    CatalogueTable catalogueTable;

    /**
     * Replaced as a whole by convertNewSelectedCatalogue, insertCatalogue and updateCatalogue, so
     * code that needs the current list reads this field again instead of holding an old reference.
     */
    private EdbCatalogue ca_objects;

    /**
     * Picks the flavors the drop listener accepts: the local catalogue flavor is added only when
     * editable. dropListener is assigned at the end of the constructor, so this has to be called
     * after construction.
     */
    public void setEditable(boolean e) {
        this.editable = e;
        if (this.editable) {
            dropListener.setDesiredDataFlavors(new DataFlavor[]{
                EdbDnD.DataFlavorCatalogueLocal,
                EdbDnD.DataFlavorCatalogue,
                EdbDnD.DataFlavorTuple,
                EdbDnD.DataFlavorEID
            });
        } else {
            dropListener.setDesiredDataFlavors(new DataFlavor[]{
                EdbDnD.DataFlavorCatalogue,
                EdbDnD.DataFlavorTuple,
                EdbDnD.DataFlavorEID
            });
        }
    }

    /**
     * A checkbox menu item whose checked state is the column's visibility. The same object also
     * stores the sort order, the width cap and the last width the user left, and it saves these to
     * preferences.
     */
    class ViewColumn extends EdbMenu.CBItem implements ActionListener {

        /**
         * Header text; for table columns it is bracketed and prefixed by the parent columns'
         * names.
         */
        MLText name;
        String xn;
        /**
         * Set only for base columns that pass it and for table columns that are not extra;
         * setOrder and the header sort menu act only when this is valid text.
         */
        String on;
        EdbColumn ci;
        /**
         * True for columns from the table's extra column list; getValueAt reads those through
         * getExtraColumnValue rather than seek.
         */
        boolean extra;
        /**
         * Sort direction: 0 none, 1 ascending, -1 descending.
         */
        int order = 0;
        /**
         * 0 means no cap; adjustColumnWidth applies twice this value as the TableColumn maximum.
         */
        int maxWidth = 0;
        /**
         * Last width the user left on screen, saved and restored through EdbPreferences; 0 means
         * nothing stored, and then the preferred width is left untouched.
         */
        int cwidth = 0;

        /**
         * Default visibility when the pane has no table (dv_catalogue) or has one (dv_table);
         * setVisibleState starts from one of them.
         */
        boolean dv_catalogue, dv_table;

        /**
         * Builds the label from the column and its ancestors: a non-extra column "title" whose
         * parent is "article" gives "[article].[title]", while an extra one gives
         * "[article].title". The bracketed text passed to super is replaced by setText once the
         * full name is built.
         */
        ViewColumn(EdbColumn ci, boolean e, boolean dv_catalogue, boolean dv_table) {
            super(new MLText(new MLText("["), ci.getMLName(), new MLText("]")), false);
            this.ci = ci;
            this.extra = e;
            this.dv_catalogue = dv_catalogue;
            this.dv_table = dv_table;
            this.xn = ci.getXN();
            // Extra columns keep on as null, so they offer no sort menu.
            if (!this.extra) {
                this.on = this.xn;
            }
            // Only columns declared narrower than 40 get a width cap; wider ones stay uncapped at
            // 0.
            if (ci.getSize() < 40) {
                this.maxWidth = ci.getSize() * CS;
            }
            this.name = ci.getMLName();
            if (!this.extra) {
                this.name = new MLText(new MLText("["), this.name, new MLText("]"));
            }
            // Walks up through getParent until null, putting each ancestor's name at the front, so
            // the outermost ancestor ends up first.
            for (EdbColumn sci = ci.getParent(); sci != null; sci = sci.getParent()) {
                this.name = new MLText(new MLText("["), sci.getMLName(), new MLText("]."), this.name);
            }
            this.setText(this.name);
            this.order = ci.getOrder();
            this.setFont(EdbGUI.MENU_FONT);
            this.addActionListener(this);
            this.setActionCommand(Act_View);
        }

        /**
         * Constructor for the base columns, which have no EdbColumn; the caller gives the name,
         * the width cap and the defaults directly, and order stays 0.
         */
        ViewColumn(String xn, MLText na, String on, int w, boolean dv_catalogue, boolean dv_table) {
            super(na, false);
            this.ci = null;
            this.xn = xn;
            this.on = on;
            this.name = na;
            this.maxWidth = w;
            this.dv_catalogue = dv_catalogue;
            this.dv_table = dv_table;
            this.setFont(EdbGUI.MENU_FONT);
            this.addActionListener(this);
            this.setActionCommand(Act_View);
        }

        /**
         * Does nothing when the order is unchanged or the column has no valid on. Widths are saved
         * before the HEADER_ROW event, because that event rebuilds the table's columns from the
         * model and the user's widths would otherwise be lost; adjustColumnWidth then puts them
         * back.
         */
        public void setOrder(int o) {
            if (o != this.order) {
                if (TextUtility.textIsValid(this.on)) {
                    this.order = o;
                    storeColumnWidth();
                    myOwner.cataloguePaneOrderChanged(true);
                    catalogueTable.tableChanged(new TableModelEvent(tableModel, TableModelEvent.HEADER_ROW));
                    adjustColumnWidth();
                }
            }
        }

        /**
         * Act_View is the command of the checkbox itself; the other three come from the header
         * popup built by addPopupMenu.
         */
        static final String Act_View = "jp.ac.ixteria.edb.gui.EdbCataloguePane.ViewColumn.View";
        static final String Act_NoOrder = "jp.ac.ixteria.edb.gui.EdbCataloguePane.ViewColumn.NoOrder";
        static final String Act_Ascent = "jp.ac.ixteria.edb.gui.EdbCataloguePane.ViewColumn.Ascent";
        static final String Act_Descent = "jp.ac.ixteria.edb.gui.EdbCataloguePane.ViewColumn.Descent";

        /**
         * Each branch ends with storeViewStatus, so the visibility picked from a menu persists for
         * the next pane on the same table.
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            switch (ae.getActionCommand()) {
                // The checkbox state has already flipped when this runs, so the HEADER_ROW event
                // makes getColumnCount return the new visible count and the columns are rebuilt
                // with the column added or removed.
                case Act_View:
                    storeColumnWidth();
                    catalogueTable.tableChanged(new TableModelEvent(tableModel, TableModelEvent.HEADER_ROW));
                    adjustColumnWidth();
                    storeViewStatus();
                    break;
                case Act_NoOrder:
                    setOrder(0);
                    storeViewStatus();
                    break;
                case Act_Ascent:
                    setOrder(1);
                    storeViewStatus();
                    break;
                case Act_Descent:
                    setOrder(-1);
                    storeViewStatus();
                    break;
                default:
                    // Commands not listed here go to the GUI's shared handler.
                    EdbGUI.defaultActionPerformed(ae);
                    break;
            }
        }

        /**
         * Adds the three sort choices; the last argument is false for the choice matching the
         * current order, e.g. with order 1 only the "Ascent" item gets false.
         */
        public void addPopupMenu(EdbBrowser br) {
            br.popupAdd(new EdbMenu.Item(new MLText("無順", "No Order"), this, Act_NoOrder, order != 0));
            br.popupAdd(new EdbMenu.Item(new MLText("昇順 (" + TRIANGLE_UP + ")", "Ascent (" + TRIANGLE_UP + ")"), this, Act_Ascent, order != 1));
            br.popupAdd(new EdbMenu.Item(new MLText("降順 (" + TRIANGLE_DOWN + ")", "Descent (" + TRIANGLE_DOWN + ")"), this, Act_Descent, order != -1));
        }

        /**
         * Table columns are stored under their own xn; base columns under the table's xn plus "."
         * plus the column key, e.g. "article" and "base.eid" give "article.base.eid". With no
         * table and no EdbColumn nothing is stored.
         */
        public void storeViewStatus() {
            if (ci != null) {
                EdbPreferences.putViewState(ci.getXN(), this.getState());
                EdbPreferences.putViewWidth(ci.getXN(), this.cwidth);
            } else if (TextUtility.textIsValid(this.xn) && table != null) {
                EdbPreferences.putViewState(table.getXN() + "." + this.xn, this.getState());
                EdbPreferences.putViewWidth(table.getXN() + "." + this.xn, this.cwidth);
            }
        }

        /**
         * Given a views list, a column named in it is made visible, while a column not named keeps
         * its default, since the loop can only switch def to true; widths are not restored in this
         * case. With views null, the stored state and width are read, using the default and the
         * current cwidth as fallbacks.
         */
        void setVisibleState(String[] views, EdbTable ti) {
            boolean def = (ti == null) ? dv_catalogue : dv_table;
            if (views != null) {
                for (String v : views) {
                    // A view entry matches either the column key itself or, for table columns,
                    // whatever equalsXN accepts.
                    if (this.xn.equals(v) || (ci != null && ci.equalsXN(v))) {
                        def = true;
                        break;
                    }
                }
            } else {
                if (ci != null) {
                    def = EdbPreferences.getViewState(ci.getXN(), def);
                    this.cwidth = EdbPreferences.getViewWidth(ci.getXN(), this.cwidth);
                } else if (table != null && TextUtility.textIsValid(this.xn)) {
                    def = EdbPreferences.getViewState(table.getXN() + "." + this.xn, def);
                    this.cwidth = EdbPreferences.getViewWidth(table.getXN() + "." + this.xn, this.cwidth);
                }
            }
            // Checks or unchecks the menu item; getViewColumn later reads this state as
            // visibility.
            this.setState(def);
        }

    }

    /**
     * The chronological column is shown by default only for tables reporting isChronological.
     */
    class ViewColumn_Chronological extends ViewColumn {

        ViewColumn_Chronological(String xn, MLText na, String on, int w, boolean dv_catalogue, boolean dv_table) {
            super(xn, na, on, w, dv_catalogue, dv_table);
        }

        @Override
        void setVisibleState(String[] views, EdbTable ti) {
            // For other tables ti becomes null, so the default falls back to dv_catalogue, which
            // the constructor sets to false for this column; a stored preference can still turn it
            // on.
            super.setVisibleState(views, (ti == null || !ti.isChronological()) ? null : ti);
        }

    }

    /**
     * Cell value for table columns: text plus alignment and optional colors. A null color tells
     * CatalogueCellRenderer to use the table's own color.
     */
    static class DatumCell {

        Color fgc, bgc;
        String text;
        int align = SwingConstants.LEFT;

        DatumCell(String t, int a, Color f, Color b) {
            this.text = t;
            this.align = a;
            this.fgc = f;
            this.bgc = b;
        }

        DatumCell(String t, Color f, Color b) {
            this(t, SwingConstants.LEFT, f, b);
        }

        public String getText() {
            return text;
        }

        public Color getFGC() {
            return fgc;
        }

        public Color getBGC() {
            return bgc;
        }

        public int getAlignment() {
            return align;
        }

    }

    /**
     * Model over ca_objects and the visible view columns; it keeps no copy of either, so every
     * call reflects the current catalogue and the current checkbox states.
     */
    public class TupleValueMatrix extends AbstractTableModel {

        EdbCataloguePane parent;

        TupleValueMatrix(EdbCataloguePane p) {
            this.parent = p;
        }

        /**
         * -1 means no placeholder. Otherwise it is the row where an empty line is shown during a
         * drag, e.g. with 2 here view row 2 is blank and view row 3 shows catalogue row 2.
         */
        int skipRowForDnD = -1;

        @Override
        public int getRowCount() {
            // The placeholder adds one line, so 5 entries give 6 rows during a drag.
            if (this.skipRowForDnD >= 0) {
                return this.parent.ca_objects.size() + 1;
            } else {
                return this.parent.ca_objects.size();
            }
        }

        @Override
        public int getColumnCount() {
            // Column count follows the checkboxes, so a visibility change needs a HEADER_ROW event
            // to take effect.
            return getViewColumnNum();
        }

        /**
         * Wraps text in an HTML span with the given CSS colors, escaping angle brackets; with
         * neither color valid the text is returned unchanged and unescaped.
         */
        private String textToHTML(String fgc, String bgc, String text) {
            if (!TextUtility.textIsValid(fgc) && !TextUtility.textIsValid(bgc)) {
                return text;
            }
            StringBuilder style = new StringBuilder();
            if (TextUtility.textIsValid(fgc)) {
                style.append("color:").append(fgc).append(";");
            }
            if (TextUtility.textIsValid(bgc)) {
                style.append("background-color:").append(bgc).append(";");
            }
            return "<html><span style=\"" + style + "\">"
                    + text.replaceAll("<", "&lt;").replaceAll(">", "&gt;")
                    + "</span></html>";
        }

        /**
         * Returns a DatumCell for table columns, an Integer for EID and EOID, and a String or
         * CharSequence otherwise; these must agree with getColumnClass for JTable to choose the
         * right renderer.
         */
        @Override
        public Object getValueAt(int _row, int column) {
            int row = _row;
            // skip the placeholder row shown while dragging over the table
            if (this.skipRowForDnD >= 0) {
                if (row == this.skipRowForDnD) {
                    return "";
                }
                if (row > this.skipRowForDnD) {
                    --row;
                }
            }
            // Looked up after the placeholder shift, so the index refers to the catalogue, not to
            // the view.
            final EdbEID eid = this.parent.ca_objects.eid(row);

            EdbObject obj = null, dbobj = null, caobj = null;

            // The copy held in the catalogue wins over the database version for display; caobj and
            // dbobj are both kept so the STATUS column can compare them.
            final Object o = this.parent.ca_objects.lookup(eid);
            if (o instanceof EdbObject) {
                obj = caobj = (EdbObject) o;
            }
            if (eid.isValid()) {
                // The pane is passed as listener, so when a phantom finishes loading phantomLoaded
                // repaints and this method runs again with the real object.
                dbobj = browser.edb.getPhantom(eid, this.parent);
            }
            if (obj == null) {
                obj = dbobj;
            }

            // Everything below needs a loaded object, so a phantom yields a placeholder string
            // until then.
            if (obj.isPhantom()) {
                return "(loading...)";
            }

            // A column index past the visible columns gives null here and a blank cell.
            final ViewColumn vc = getViewColumn(column);
            if (vc == null) {
                return "";
            }
            if (vc.ci != null) {
                // The object is loaded but is not a tuple, so no column value can be read yet.
                if (!obj.isTuple()) {
                    return new DatumCell("(loading...)", null, null);
                }

                EdbTuple tuple = (EdbTuple) obj;

                tuple.mapping(this.parent);

                if (!vc.extra) {
                    String value = "";

                    EdbTC tc = tuple.seek(vc.ci);

                    Color fgc = null, bgc = null;

                    if (tc != null) {
                        // Certificate columns show only the generation that EdbPKI reports for the
                        // stored text, not the text itself; an empty certificate leaves the cell
                        // blank.
                        if (vc.ci.getTypeName().equals("CERTIFICATE")) {
                            String cert = tuple.getPrimaryText(vc.ci.getXN());
                            if (TextUtility.textIsValid(cert)) {
                                switch (EdbPKI.getCertificateGeneration(tuple.getEDB(), cert)) {
                                    case 1:
                                        value = "EDB/PKI 1st Generation Certificate";
                                        break;
                                    case 2:
                                        value = "EDB/PKI 2nd Generation Certificate";
                                        break;
                                    default:
                                        value = "Unknown Certificate";
                                        break;
                                }
                            }
                        } else {
                            // The caption's main text is shown and the column's color becomes the
                            // cell background.
                            value = tc.getCaption(this.parent).getMain();
                            bgc = tc.getColor(this.parent);
                        }
                    } else if (tuple.maptoIsValid() && !tuple.isMapped()) {
                        value = "(loading...)";
                    }

                    // Unavailable tuples take UNAVAIL_COLOR, and that takes precedence over the
                    // mapto color check below.
                    if (tuple.getAvailable() == false) {
                        fgc = EdbGUI.UNAVAIL_COLOR;
                    } else if (tc != null) {
                        EdbColumn ci = tc.getColumn();
                        // A column holding a single element, on a tuple that is either unmapped or
                        // already mapped, is drawn in MAPTO_COLOR when its first datum points to a
                        // valid EID.
                        if (ci.getElements(null) == 1 && (!tuple.maptoIsValid() || tuple.isMapped())) {
                            EdbDatum datum = tc.getFirstDatum();
                            if (datum != null && datum.eidIsValid()) {
                                fgc = EdbGUI.MAPTO_COLOR;
                            }
                        }
                    }

                    return new DatumCell(value, fgc, bgc);
                } else {
                    // Extra columns are computed by the tuple; a null value still keeps the
                    // background color in the blank cell.
                    Object vobj = tuple.getExtraColumnValue(vc.ci.getXN(), this.parent);
                    Color bgc = tuple.getExtraColumnColor(vc.ci.getXN());
                    if (vobj == null) {
                        return new DatumCell("", null, bgc);
                    }
                    String value = vobj.toString();
                    int align = SwingConstants.LEFT;
                    Color fgc = null;
                    // Numbers are formatted by TextUtility and right aligned; Integer and Long
                    // share textFromLong3g.
                    if (vobj instanceof Integer) {
                        value = TextUtility.textFromLong3g(((Integer) vobj).intValue());
                        align = SwingConstants.RIGHT;
                    } else if (vobj instanceof Long) {
                        value = TextUtility.textFromLong3g((Long) vobj);
                        align = SwingConstants.RIGHT;
                    } else if (vobj instanceof Double) {
                        // Doubles get 3 fraction digits, except the one named column, which gets
                        // 2.
                        int fraction = 3;
                        if (vc.ci.equalsXN("article._fwci_scopus")) {
                            fraction = 2;
                        }
                        value = TextUtility.textFromReal3g(fraction, (Double) vobj);
                        align = SwingConstants.RIGHT;
                    } else {
                        // non-numeric values are drawn without the column color
                        bgc = null;
                    }
                    return new DatumCell(value, align, fgc, bgc);
                }
            }

            // Compares the catalogue row with the stored object: an invalid EID means the row
            // exists only in the catalogue and gets a red mark.
            if (CN_STATUS.equals(vc.xn)) {
                if (!eid.isValid()) {
                    return "<html><span style=\"color:red;\">未</span></html>";
                } else if (dbobj.isTuple()) {
                    // A null caobj means the row holds just the EID, so what is displayed is the
                    // database version and counts as matching.
                    if (caobj == null || caobj.equivalents(dbobj)) {
                        return "⇔";
                    } else {
                        // A higher EOID in the database than in the catalogue copy gets the red
                        // "greater" mark; any other difference gets the red "not equal" mark.
                        if (dbobj.getEOID() > caobj.getEOID()) {
                            return "<html><span style=\"color:red;\">＞</span></html>";
                        } else {
                            return "<html><span style=\"color:red;\">≠</span></html>";
                        }
                    }
                } else {
                    // Covers the case where the stored object is not a tuple yet, such as while it
                    // is still loading.
                    return "(checking...)";
                }
            }

            if (CN_BASE_EID.equals(vc.xn)) {
                // Returned as Integer to match getColumnClass, so JTable's default number renderer
                // right-aligns it.
                return new Integer(obj.eid().get());
            }

            if (CN_BASE_EOID.equals(vc.xn)) {
                return new Integer(obj.getEOID());
            }

            if (CN_BASE_MAPTO.equals(vc.xn)) {
                // No mapping gives a blank cell; otherwise the mapped tuple is fetched as a
                // phantom and its caption shown in brackets once loaded.
                if (!obj.maptoIsValid()) {
                    return "";
                }
                EdbObject mobj = browser.edb.getPhantom(obj.mapto(), this.parent);
                if (!mobj.isTuple()) {
                    return "(loading...)";
                }
                return "[" + ((EdbTuple) mobj).makeCaption(this.parent) + "]";
            }

            if (CN_BASE_FROMTO.equals(vc.xn)) {
                EdbDate f = obj.getDateFrom(), t = obj.getDateTo();
                // Blank only when neither date is usable; if only one is usable both are still
                // printed around the wave dash.
                if (!f.isUsable() && !t.isUsable()) {
                    return "";
                }
                return f.toString() + "\u301c" + t.toString();
            }

            if (CN_BASE_MTIME.equals(vc.xn)) {
                // getMTime is multiplied by 1000 because Date expects milliseconds, e.g. 1,000,000
                // becomes 1,000,000,000 ms.
                return (new Date(obj.getMTime() * 1000L)).toString();
            }

            if (CN_BASE_OPERATOR.equals(vc.xn)) {
                // Same phantom pattern as the mapto column, applied to the operator EID.
                if (!obj.operator().isValid()) {
                    return "";
                }
                EdbObject oobj = browser.edb.getPhantom(obj.operator(), this.parent);
                if (!oobj.isTuple()) {
                    return "(loading...)";
                }
                return "[" + ((EdbTuple) oobj).makeCaption(this.parent) + "]";
            }

            if (CN_BASE_AVAIL.equals(vc.xn)) {
                // Available objects show plain text; unavailable ones are wrapped in grey HTML.
                return obj.getAvailable() ? "有効" : "<html><span style=\"color:gray;\">無効</span></html>";
            }

            if (CN_BASE_OWNER.equals(vc.xn)) {
                if (!obj.owner().isValid()) {
                    return "";
                }
                EdbObject oobj = browser.edb.getPhantom(obj.owner(), this.parent);
                if (!oobj.isTuple()) {
                    return "(loading...)";
                }
                return "[" + ((EdbTuple) oobj).makeCaption(this.parent) + "]";
            }

            if (CN_BASE_RDL.equals(vc.xn)) {
                // A permission of 0 is shown plain; any other value is shown in red.
                int p = obj.getBase().getRead();
                if (p == 0) {
                    return EdbPermission.getString(p, false);
                } else {
                    return "<html><span style=\"color:red;\">" + EdbPermission.getString(p, false) + "</span></html>";
                }
            }

            if (CN_BASE_WRL.equals(vc.xn)) {
                int p = obj.getBase().getWrite();
                if (p == 0) {
                    return EdbPermission.getString(p, false);
                } else {
                    return "<html><span style=\"color:red;\">" + EdbPermission.getString(p, false) + "</span></html>";
                }
            }

            if (CN_BASE_DEL.equals(vc.xn)) {
                int p = obj.getBase().getDelete();
                if (p == 0) {
                    return EdbPermission.getString(p, false);
                } else {
                    return "<html><span style=\"color:red;\">" + EdbPermission.getString(p, false) + "</span></html>";
                }
            }

            if (CN_TABLE.equals(vc.xn)) {
                // Only tuples have a table; other objects show a blank cell.
                if (obj.isTuple()) {
                    EdbTuple tuple = (EdbTuple) obj;
                    return "【" + tuple.getTable().makeCaption() + "】";
                } else {
                    return "";
                }
            }

            if (CN_CAPTION_PLAIN.equals(vc.xn)) {
                // A print engine is obtained per cell; the pane is registered as its phantom
                // listener, so objects it has to fetch cause a repaint when they arrive.
                EdbPrint ep = EdbPrint.getInstance(browser.edb, "CAPTION", EdbDoc.getInstance(browser.edb, PLAIN.class));
                ep.setPhantomListener(this.parent);
                ep.setPrintAlert(true);
                ep.print(ep.createContent(obj));
                CharSequence s = ep.getOutputSequence();
                // Plain output is returned as it is for available objects and wrapped in grey HTML
                // otherwise.
                return obj.getAvailable() ? s : "<html><span style=\"color:gray;\">" + s + "</span></html>";
            }

            if (CN_CAPTION_HTML.equals(vc.xn)) {
                // The HTML output is wrapped in an html tag so the label renders it as markup;
                // showing this column also makes CatalogueTable double the row height.
                EdbPrint ep = EdbPrint.getInstance(browser.edb, "CAPTION", EdbDoc.getInstance(browser.edb, HTML.class));
                ep.setPhantomListener(this.parent);
                ep.setPrintAlert(true);
                ep.print(ep.createContent(obj));
                CharSequence s = ep.getOutputSequence();
                return obj.getAvailable() ? "<html>" + s + "</html>" : "<html><span style=\"color:gray;\">" + s + "</span></html>";
            }

            // A column key with no branch above gives a blank cell.
            return "";
        }

        /**
         * Adds the sort triangle for a nonzero order; with order 0 the plain name is returned
         * through get().
         */
        @Override
        public String getColumnName(int column) {
            ViewColumn vc = getViewColumn(column);
            if (vc != null) {
                if (vc.order > 0) {
                    return vc.name + " " + TRIANGLE_UP;
                } else if (vc.order < 0) {
                    return vc.name + " " + TRIANGLE_DOWN;
                } else {
                    return vc.name.get();
                }
            }
            return "";
        }

        /**
         * Table columns report DatumCell so JTable picks the CatalogueCellRenderer registered for
         * that class; EID and EOID report Integer; every other case reports String.
         */
        @Override
        public Class getColumnClass(int column) {
            ViewColumn vc = getViewColumn(column);
            if (vc == null) {
                return String.class;
            }
            if (vc.ci != null) {
                return DatumCell.class;
            }
            if (CN_STATUS.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_EID.equals(vc.xn)) {
                return Integer.class;
            }
            if (CN_BASE_EOID.equals(vc.xn)) {
                return Integer.class;
            }
            if (CN_BASE_MAPTO.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_FROMTO.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_MTIME.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_OPERATOR.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_AVAIL.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_OWNER.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_RDL.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_WRL.equals(vc.xn)) {
                return String.class;
            }
            if (CN_BASE_DEL.equals(vc.xn)) {
                return String.class;
            }
            if (CN_CAPTION_PLAIN.equals(vc.xn)) {
                return String.class;
            }
            if (CN_CAPTION_HTML.equals(vc.xn)) {
                return String.class;
            }
            return String.class;
        }

    }

    /**
     * Returns the nth visible column in map order, or null when fewer are visible; e.g. with A
     * shown, B hidden and C shown, nth 1 gives C.
     */
    ViewColumn getViewColumn(int nth) {
        int n = 0;
        for (ViewColumn vc : this.viewColumns.values()) {
            if (vc.getState() == false) {
                continue;
            }
            if (n == nth) {
                return vc;
            }
            ++n;
        }
        return null;
    }

    /**
     * Same walk as getViewColumn; the two must skip the same columns or the column count and the
     * cell lookup would disagree.
     */
    int getViewColumnNum() {
        int n = 0;
        for (ViewColumn vc : this.viewColumns.values()) {
            if (vc.getState() == false) {
                continue;
            }
            ++n;
        }
        return n;
    }

    /**
     * Returns a new list, so callers can iterate it while the map changes.
     */
    List<ViewColumn> getViewColumns() {
        return new ArrayList<>(this.viewColumns.values());
    }

    /**
     * Counts the visible columns that come before c; if c is hidden the count is still returned,
     * and -1 means c is not in the map.
     */
    int getColumnIndex(ViewColumn c) {
        int n = 0;
        for (ViewColumn vc : this.viewColumns.values()) {
            if (c == vc) {
                return n;
            }
            if (vc.getState() == false) {
                continue;
            }
            ++n;
        }
        return -1;
    }

    /**
     * Draws DatumCell values with their own colors and alignment; any other value goes through the
     * default renderer unchanged.
     */
    private class CatalogueCellRenderer extends DefaultTableCellRenderer {

        private final Color bgColor = new Color(0, 0, 255);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof DatumCell) {
                DatumCell dc = (DatumCell) value;
                // Only the text goes to the default renderer, so the label is set up as for a
                // plain string before the colors are applied.
                super.getTableCellRendererComponent(table, dc.getText(), isSelected, hasFocus, row, column);
                // Selection colors take precedence over the DatumCell colors, so selected rows
                // look the same in every column.
                if (isSelected) {
                    setForeground(table.getSelectionForeground());
                    setBackground(table.getSelectionBackground());
                } else {
                    setForeground(dc.getFGC() != null ? dc.getFGC() : table.getForeground());
                    setBackground(dc.getBGC() != null ? dc.getBGC() : table.getBackground());
                }
                // The alignment is set on every call because the renderer is one shared label and
                // would otherwise keep the alignment of the previous cell.
                setHorizontalAlignment(dc.getAlignment());
            } else {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }

            return this;
        }
    }

    /**
     * JTable that installs the DatumCell renderer and makes rows taller while the HTML caption
     * column is visible.
     */
    private class CatalogueTable extends JTable {

        /**
         * Base row height; e.g. if the magnification returns 17, rows are 17 pixels, or 34 with
         * the HTML caption shown.
         */
        int minimumRowHeight = EdbGUI.applySlightMagnification(17);

        CatalogueTable(TableModel model) {
            super(model);
            this.rowHeight = minimumRowHeight;
            setDefaultRenderer(DatumCell.class, new CatalogueCellRenderer());
        }

        /**
         * Computes the wanted height for the row and stores it through setRowHeight when it
         * differs from what the table holds, so later calls find it already set.
         */
        @Override
        public int getRowHeight(int row) {
            int ch = super.getRowHeight(row);
            int height = minimumRowHeight;
            ViewColumn vc = viewColumns.get(CN_CAPTION_HTML);
            if (vc != null && vc.getState()) {
                // While HTML captions show, rows are twice the base height, and renderers that are
                // labels are aligned to the top so multi-line captions start at the top of the
                // row.
                height = minimumRowHeight * 2;

                TableColumnModel tcm = getColumnModel();
                int cols = tcm.getColumnCount();
                for (int c = 0; c < cols; ++c) {
                    TableCellRenderer tcr = getCellRenderer(row, c);
                    if (tcr instanceof JLabel) {
                        ((JLabel) tcr).setVerticalAlignment(SwingConstants.TOP);
                    }
                }
            }
            if (ch != height) {
                ch = height;
                setRowHeight(row, height);
            }
            return ch;
        }
    }

    /**
     * The table is the component callers place on screen; this class itself is not a component.
     */
    public JTable getPane() {
        return this.catalogueTable;
    }

    /**
     * Set by the edit methods below, cleared by resetModified and updateCatalogue.
     */
    private boolean modified = false;

    boolean isModified() {
        return this.modified;
    }

    void resetModified() {
        this.modified = false;
    }

    EdbCatalogue getCatalogue() {
        return this.ca_objects;
    }

    /**
     * True when every tuple, whether cached or fetched by EID, has the same getXN; entries with an
     * invalid EID are skipped, an empty catalogue gives true, and any other entry type gives false
     * at once. prefetchObjects runs first, ahead of the getTuple calls.
     */
    public boolean catalogueTableIsUnity(EdbCatalogue ca) {
        String xn = null;
        ca.prefetchObjects(browser.edb);
        for (Object o : ca.toList()) {
            if (o instanceof EdbTuple) {
                String xnn = ((EdbTuple) o).getXN();
                if (xn == null) {
                    xn = xnn;
                } else {
                    if (!xn.equals(xnn)) {
                        return false;
                    }
                }
            } else if (o instanceof EdbEID) {
                EdbEID eid = (EdbEID) o;
                if (eid.isValid()) {
                    EdbTuple tuple = browser.edb.getTuple(eid);
                    String xnn = tuple.getXN();
                    if (xn == null) {
                        xn = xnn;
                    } else {
                        if (!xn.equals(xnn)) {
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public int getSelectedCount() {
        return this.catalogueTable.getSelectedRowCount();
    }

    /**
     * getSelectedRow gives the lowest selected index or -1; the bounds check turns -1 and the drag
     * placeholder row into EdbEID.NULL.
     */
    public EdbEID getSelectedEID() {
        int idx = this.catalogueTable.getSelectedRow();
        EdbCatalogue ca = ca_objects;
        if (0 <= idx && idx < ca.size()) {
            return ca.eid(idx);
        }
        return EdbEID.NULL;
    }

    public EdbTuple getSelectedTuple() {
        EdbEID eid = getSelectedEID();
        Object o;
        // A tuple held in the catalogue wins over the database version; a row without one falls
        // back to getTuple when its EID is valid, and otherwise null is returned.
        if ((o = this.ca_objects.lookup(eid)) instanceof EdbTuple) {
            return (EdbTuple) o;
        }
        if (eid.isValid()) {
            return browser.edb.getTuple(eid);
        }
        return null;
    }

    /**
     * With valid true only stored EIDs are copied, without their objects, which is what a drag
     * carries; with false every selected entry is copied along with its object.
     */
    public EdbCatalogue getSelectedCatalogue(boolean valid) {
        int[] selRows = this.catalogueTable.getSelectedRows();
        EdbCatalogue ca = ca_objects;
        EdbCatalogue ca_sel = new EdbCatalogue();
        for (int i = 0; i < selRows.length; ++i) {
            int idx = selRows[i];
            if (0 <= idx && idx < ca.size()) {
                EdbEID eid = ca.eid(idx);
                if (valid && !eid.isValid()) {
                    continue;
                }
                if (valid) {
                    ca_sel.add(eid);
                } else {
                    ca_sel.add(eid, ca.getObject(idx));
                }
            }
        }
        return ca_sel;
    }

    public void selectAllCatalogue() {
        this.catalogueTable.selectAll();
    }

    /**
     * EIDs are collected first because removing entries shifts the row numbers. The selection is
     * cleared and the owner told before removal, so nothing reads a selected row that is about to
     * disappear.
     */
    public void deleteSelectedCatalogue() {
        int[] selRows = this.catalogueTable.getSelectedRows();
        EdbEID[] selEID = new EdbEID[selRows.length];
        EdbCatalogue ca = ca_objects;
        for (int i = 0; i < selRows.length; ++i) {
            int idx = selRows[i];
            if (0 <= idx && idx < ca_objects.size()) {
                selEID[i] = ca.eid(idx);
            }
        }
        this.catalogueTable.clearSelection();
        myOwner.cataloguePaneSelectedEIDChanged();
        for (int i = 0; i < selEID.length; ++i) {
            this.ca_objects.remove(selEID[i]);
            this.modified = true;
        }
        this.catalogueTable.tableChanged(new TableModelEvent(this.tableModel));
    }

    /**
     * Each selected tuple is copied through its table's createTuple, removeUnchangable is applied,
     * and the copy is added under one below the catalogue's minimum EID, e.g. a minimum of -3
     * gives -4.
     */
    public void duplicateSelectedCatalogue() {
        int[] selRows = this.catalogueTable.getSelectedRows();
        EdbEID[] selEID = new EdbEID[selRows.length];
        EdbCatalogue ca = ca_objects;
        for (int i = 0; i < selRows.length; ++i) {
            int idx = selRows[i];
            if (0 <= idx && idx < ca_objects.size()) {
                selEID[i] = ca.eid(idx);
            }
        }
        for (int i = 0; i < selEID.length; ++i) {
            EdbEID eid = selEID[i];
            EdbTuple tuple = null;
            Object obj = ca_objects.lookup(eid);
            if (obj instanceof EdbTuple) {
                tuple = (EdbTuple) obj;
            } else if (eid.isValid()) {
                // A row holding only an EID is fetched from the database so it can still be
                // copied; an invalid EID with no tuple is skipped.
                tuple = browser.edb.getTuple(eid);
            }
            if (tuple != null) {
                tuple = tuple.getTable().createTuple(tuple);
                tuple.removeUnchangable();
                ca_objects.add(ca_objects.getMinimumEID() - 1, tuple);
                this.modified = true;
            }
        }
        this.catalogueTable.tableChanged(new TableModelEvent(this.tableModel));
    }

    /**
     * Rebuilds the catalogue in the same order, replacing each selected row by a fresh copy under
     * a new key while keeping the other rows; the result becomes ca_objects, so the old catalogue
     * object is no longer used by the pane.
     */
    public void convertNewSelectedCatalogue() {
        int[] selRows = this.catalogueTable.getSelectedRows();
        EdbCatalogue ca = ca_objects;
        int size = ca.size();
        EdbCatalogue ca_new = new EdbCatalogue(ca_objects.getEDB());
        for (int idx = 0; idx < size; ++idx) {
            boolean match = false;
            // Linear search of the selection for every row, so the cost is rows times selected
            // rows.
            for (int i = 0; i < selRows.length && !match; ++i) {
                if (selRows[i] == idx) {
                    match = true;
                }
            }
            EdbEID eid = ca.eid(idx);
            if (match) {
                EdbTuple tuple = null;
                Object obj = ca.getObject(idx);
                if (obj instanceof EdbTuple) {
                    tuple = (EdbTuple) obj;
                } else if (eid.isValid()) {
                    tuple = browser.edb.getTuple(eid);
                }
                if (tuple != null) {
                    tuple = tuple.getTable().createTuple(tuple);
                    tuple.removeUnchangable();
                    ca_new.add(ca_new.getMinimumEID() - 1, tuple);
                    continue;
                }
            }
            // Unselected entries keep their EID; those with an invalid EID are renumbered below
            // ca_new's current minimum so their keys do not collide with the copies.
            if (eid.isValid()) {
                ca_new.add(eid, ca.getObject(idx));
            } else {
                ca_new.add(ca_new.getMinimumEID() - 1, ca.getObject(idx));
            }
        }
        this.ca_objects = ca_new;
        this.modified = true;
        this.catalogueTable.tableChanged(new TableModelEvent(this.tableModel));
    }

    /**
     * Skips entries already present, as in the two-argument form with replace false.
     */
    public void appendCatalogue(EdbCatalogue ca) {
        appendCatalogue(ca, false);
    }

    /**
     * Entries with a valid EID are added unless already present, or always added when replace is
     * true; an entry whose object is not a tuple is added as a bare EID. Entries with an invalid
     * EID are kept only if they carry a tuple, under a new key below the minimum.
     */
    public void appendCatalogue(EdbCatalogue ca, boolean replace) {
        final int siz0 = this.ca_objects.size();
        int size = ca.size();
        this.catalogueTable.clearSelection();
        for (int i = 0; i < size; ++i) {
            final EdbEID eid = ca.eid(i);
            final Object o = ca.getObject(i);
            if (eid.isValid()) {
                if (!replace && this.ca_objects.contains(eid)) {
                    continue;
                }
                if (o instanceof EdbTuple) {
                    this.ca_objects.add(eid, o);
                } else {
                    this.ca_objects.add(eid);
                }
                this.modified = true;
            } else if (o instanceof EdbTuple) {
                this.ca_objects.add(ca_objects.getMinimumEID() - 1, o);
                this.modified = true;
            }
        }
        this.catalogueTable.tableChanged(new TableModelEvent(this.tableModel));
        // Selects the added rows, e.g. 5 rows before and 3 added selects rows 5 to 7; nothing is
        // selected if nothing was added.
        if (siz0 < this.ca_objects.size()) {
            this.catalogueTable.setRowSelectionInterval(siz0, this.ca_objects.size() - 1);
        }
        myOwner.cataloguePaneSelectedEIDChanged();
    }

    /**
     * Builds a new catalogue in three passes: current rows before idx, then the incoming rows,
     * then current rows from idx on. With replace, current entries also present in ca are dropped
     * from both sides, so the incoming ones take their place, which moves rows when dragging
     * inside one pane. Without replace, incoming entries already present are skipped.
     */
    public void insertCatalogue(int idx, EdbCatalogue ca, boolean replace) {
        final int siz0 = this.ca_objects.size();
        // A negative index, such as -1 from rowAtPoint below the last row, means appending at the
        // end.
        if (idx < 0) {
            idx = siz0;
        }
        {
            {
                EdbCatalogue ca0 = new EdbCatalogue();
                int size = this.ca_objects.size();
                int sel = 0, num = 0;
                this.catalogueTable.clearSelection();
                for (int i = 0; i < idx; ++i) {
                    final EdbEID eid = this.ca_objects.eid(i);
                    final Object o = this.ca_objects.getObject(i);
                    if (eid.isValid()) {
                        if (replace && ca.contains(eid)) {
                            continue;
                        }
                        if (o instanceof EdbTuple) {
                            ca0.add(eid, o);
                        } else {
                            ca0.add(eid);
                        }
                    } else if (o instanceof EdbTuple) {
                        if (replace && ca.containsObject(o)) {
                            continue;
                        }
                        ca0.add(ca0.getMinimumEID() - 1, o);
                    }
                }
                // sel is where the incoming rows start, after any rows dropped before idx; num
                // counts how many of them were added.
                sel = ca0.size();
                size = ca.size();
                for (int i = 0; i < size; ++i) {
                    final EdbEID eid = ca.eid(i);
                    final Object o = ca.getObject(i);
                    if (eid.isValid()) {
                        if (!replace && this.ca_objects.contains(eid)) {
                            continue;
                        }
                        if (o instanceof EdbTuple) {
                            // Incoming tuples are passed through duplicate() before being stored
                            // here.
                            ca0.add(eid, ((EdbTuple) o).duplicate());
                        } else {
                            ca0.add(eid);
                        }
                        ++num;
                        this.modified = true;
                    } else if (o instanceof EdbTuple) {
                        if (!replace && this.ca_objects.containsObject(o)) {
                            continue;
                        }
                        ca0.add(ca0.getMinimumEID() - 1, ((EdbTuple) o).duplicate());
                        ++num;
                        this.modified = true;
                    }
                }
                size = ca_objects.size();

                for (int i = idx; i < size; ++i) {
                    final EdbEID eid = ca_objects.eid(i);
                    final Object o = ca_objects.getObject(i);
                    if (eid.isValid()) {
                        if (replace && ca.contains(eid)) {
                            continue;
                        }
                        if (o instanceof EdbTuple) {
                            ca0.add(eid, o);
                        } else {
                            ca0.add(eid);
                        }
                    } else if (o instanceof EdbTuple) {
                        if (replace && ca.containsObject(o)) {
                            continue;
                        }
                        ca0.add(ca0.getMinimumEID() - 1, o);
                    }
                }
                this.ca_objects = ca0;
                this.catalogueTable.tableChanged(new TableModelEvent(this.tableModel));
                // Selects the inserted block, e.g. sel 2 and num 3 selects rows 2 to 4; with none
                // inserted the selection stays empty.
                if (sel < this.ca_objects.size() && num > 0) {
                    this.catalogueTable.setRowSelectionInterval(sel, sel + num - 1);
                }
                myOwner.cataloguePaneSelectedEIDChanged();
            }
        }
    }

    /**
     * When the EID changes, such as a key below the minimum being replaced by the EID the database
     * assigned, the old entry is removed before the tuple is added under the new one.
     */
    void replaceTuple(EdbEID id, EdbEID nid, EdbTuple tuple) {
        if (!id.equals(nid)) {
            this.ca_objects.remove(id);
        }
        this.ca_objects.add(nid, tuple);
        this.modified = true;
    }

    Object lookupObject(EdbEID id) {
        return this.ca_objects.lookup(id);
    }

    EdbCataloguePane(EdbBrowser b, EdbCatalogueOwner o, EdbTable ta, EdbCatalogue ca) {
        this(b, o, ta, ca, null);
    }

    /**
     * Order matters here: the model and table are created first so the listeners can attach, then
     * every column is registered, and only then are visibilities applied; the drag and drop setup
     * comes last, so dropListener is null until the constructor ends.
     */
    EdbCataloguePane(EdbBrowser b, EdbCatalogueOwner o, EdbTable ta, EdbCatalogue ca, String[] initialView) {

        browser = b;
        myOwner = o;
        table = ta;

        this.ca_objects = ca;

        this.tableModel = new TupleValueMatrix(this);

        this.catalogueTable = new CatalogueTable(this.tableModel);
        this.catalogueTable.addMouseListener(this);

        this.tableModel.addTableModelListener(this);

        this.catalogueTable.setFont(EdbGUI.MENU_FONT);
        this.catalogueTable.getSelectionModel().addListSelectionListener(this);

        final JTableHeader header = this.catalogueTable.getTableHeader();
        header.setFont(EdbGUI.MENU_FONT);
        // Popups are checked on both press and release because isPopupTrigger is true on one or
        // the other depending on the platform.
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }

            private void mousePopupShow(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                // Clears a header drag that the press started, so the column does not keep moving
                // while the menu is open.
                final TableColumn tc = catalogueTable.getTableHeader().getDraggedColumn();
                if (tc != null) {
                    catalogueTable.getTableHeader().setDraggedColumn(null);
                }
                browser.popupMake(e);
                // columnAtPoint gives a view index that convertColumnIndexToModel maps to the
                // model index, which getViewColumn resolves to the nth visible column.
                final ViewColumn vc = getViewColumn(catalogueTable.convertColumnIndexToModel(catalogueTable.getTableHeader().columnAtPoint(new Point(e.getX(), e.getY()))));
                if (vc != null) {
                    browser.popupSeparator();
                    // Sort choices are offered only for columns with a valid on.
                    if (TextUtility.textIsValid(vc.on)) {
                        vc.addPopupMenu(browser);
                    }
                }
                browser.popupShow(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                mousePopupShow(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mousePopupShow(e);
            }
        });

        // Arguments after the name are on, the width cap, and the defaults without and with a
        // table; e.g. the status column is shown by default only without a table.
        this.viewColumns.put(CN_STATUS, new ViewColumn(CN_STATUS, new MLText("状態", "Status"), null, 32, true, false));
        // EID, EOID and MTIME get an on value only when there is a table, so they can be sorted
        // only then.
        this.viewColumns.put(CN_BASE_EID, new ViewColumn(CN_BASE_EID, new MLText("EID"), table == null ? null : "EID", 48, true, true));
        this.viewColumns.put(CN_BASE_EOID, new ViewColumn(CN_BASE_EOID, new MLText("EOID"), table == null ? null : "EOID", 48, false, false));
        this.viewColumns.put(CN_BASE_MAPTO, new ViewColumn(CN_BASE_MAPTO, new MLText("Mapto"), null, 64, false, false));
        // Uses the chronological subclass so its default depends on whether the table is
        // chronological.
        this.viewColumns.put(CN_BASE_FROMTO, new ViewColumn_Chronological(CN_BASE_FROMTO, new MLText("Chronological"), null, 128, false, true));
        this.viewColumns.put(CN_BASE_MTIME, new ViewColumn(CN_BASE_MTIME, new MLText("MTime"), table == null ? null : "MTIME", 64, false, false));
        this.viewColumns.put(CN_BASE_OPERATOR, new ViewColumn(CN_BASE_OPERATOR, new MLText("Operator"), null, 64, false, false));
        this.viewColumns.put(CN_BASE_AVAIL, new ViewColumn(CN_BASE_AVAIL, new MLText("Available"), null, 32, false, false));
        this.viewColumns.put(CN_BASE_OWNER, new ViewColumn(CN_BASE_OWNER, new MLText("Owner"), null, 64, true, true));
        this.viewColumns.put(CN_BASE_RDL, new ViewColumn(CN_BASE_RDL, new MLText("Read"), null, 32, false, false));
        this.viewColumns.put(CN_BASE_WRL, new ViewColumn(CN_BASE_WRL, new MLText("Write"), null, 32, false, false));
        this.viewColumns.put(CN_BASE_DEL, new ViewColumn(CN_BASE_DEL, new MLText("Delete"), null, 32, false, false));
        this.viewColumns.put(CN_TABLE, new ViewColumn(CN_TABLE, new MLText("テーブル", "Table"), null, 64, true, false));
        this.viewColumns.put(CN_CAPTION_PLAIN, new ViewColumn(CN_CAPTION_PLAIN, new MLText("見出し(PLAIN)", "Caption (PLAIN)"), null, 0, false, false));
        this.viewColumns.put(CN_CAPTION_HTML, new ViewColumn(CN_CAPTION_HTML, new MLText("見出し(HTML)", "Caption (HTML)"), null, 0, true, false));

        // Table columns are added after the base columns, so they appear to their right.
        if (table != null) {
            createViewColumns(table.getColumnList(), initialView, false);
            createViewColumns(table.getExtraColumnList(), initialView, true);
        }

        for (ViewColumn vc : this.viewColumns.values()) {
            vc.setVisibleState(initialView, table);
        }

        // Drags from the table offer only the copy action; the drop target uses the listener that
        // setEditable configures.
        dgr = EdbDnD.createDefaultDragGestureRecognizer(catalogueTable, DnDConstants.ACTION_COPY, this);
        dropListener = new EdbDnD.EdbDnDCatalogueXYDropListener(this);
        new DropTarget(catalogueTable, dropListener);
    }

    /**
     * Skips obsolete columns. Table columns are hidden by default without a table and shown with
     * one when captionMode is nonzero. Child columns are added as well, but only when the parent's
     * getXMLElements is 1.
     */
    private void createViewColumns(List<EdbColumn> columns, String[] initialView, boolean extra) {
        for (EdbColumn ci : columns) {
            if (ci.isObsoleted()) {
                continue;
            }
            ViewColumn vc = new ViewColumn(ci, extra, false, ci.captionMode() != 0);
            this.viewColumns.put(vc.xn, vc);
            if (ci.getXMLElements(null) != 1) {
                continue;
            }
            for (EdbColumn cci : ci) {
                if (cci.isObsoleted()) {
                    continue;
                }
                vc = new ViewColumn(cci, extra, false, cci.captionMode() != 0);
                this.viewColumns.put(vc.xn, vc);
            }
        }
    }

    /**
     * Created at the end of the constructor; setEditable changes the flavors it accepts.
     */
    EdbDnD.EdbDnDCatalogueXYDropListener dropListener = null;

    /**
     * Reads the current on-screen width of every column in the table and saves it through
     * storeViewStatus, keyed through the column's model index.
     */
    private void storeColumnWidth() {
        Enumeration<TableColumn> c = catalogueTable.getTableHeader().getColumnModel().getColumns();
        while (c.hasMoreElements()) {
            TableColumn column = c.nextElement();
            ViewColumn vc = getViewColumn(column.getModelIndex());
            if (vc != null) {
                vc.cwidth = column.getWidth();
                vc.storeViewStatus();
            }
        }
    }

    /**
     * Applies twice maxWidth as the maximum width and cwidth as the preferred width, skipping
     * whichever value is 0.
     */
    private void adjustColumnWidth() {
        Enumeration<TableColumn> c = catalogueTable.getTableHeader().getColumnModel().getColumns();
        while (c.hasMoreElements()) {
            TableColumn column = c.nextElement();
            ViewColumn vc = getViewColumn(column.getModelIndex());
            if (vc != null) {
                if (vc.maxWidth > 0) {
                    column.setMaxWidth(vc.maxWidth * 2);
                }
                if (vc.cwidth > 0) {
                    column.setPreferredWidth(vc.cwidth);
                }
            }
        }
    }

    /**
     * Removes the stored states for this table, then recomputes visibility from the defaults; with
     * no table there are no stored states and nothing happens.
     */
    public void clearColumnViewStatus() {
        if (table != null) {
            EdbPreferences.clearViewStatus(table.getXN());
            for (ViewColumn vc : this.viewColumns.values()) {
                vc.setVisibleState(null, table);
            }
            catalogueTable.tableChanged(new TableModelEvent(this.tableModel, TableModelEvent.HEADER_ROW));
        }
    }

    /**
     * The new contents count as unmodified. Widths are saved before the header refresh and
     * reapplied after it, for the same reason as in setOrder.
     */
    void updateCatalogue(EdbCatalogue ca) {
        this.ca_objects = ca;
        this.modified = false;
        storeColumnWidth();
        catalogueTable.tableChanged(new TableModelEvent(this.tableModel, TableModelEvent.HEADER_ROW));
        adjustColumnWidth();
    }

    /**
     * Every model event reaches the owner, including the refreshes fired during drag over.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        myOwner.cataloguePaneOrderChanged(true);
    }

    /**
     * A repaint calls getValueAt again, which now finds the loaded object.
     */
    @Override
    public void phantomLoaded(EdbPhantom p) {
        if (this.catalogueTable != null) {
            this.catalogueTable.repaint();
        }
    }

    /**
     * Repaints the table so cells are read again.
     */
    public void redraw(boolean force) {
        if (this.catalogueTable != null) {
            this.catalogueTable.repaint();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        setSelectedEID();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // When the browser's isSimpleButton1Click2 test accepts the event, the first selected
        // row's tuple opens in a tuple browser; a row without a valid EID opens nothing.
        if (this.browser.isSimpleButton1Click2(e)) {
            EdbEID eid = EdbEID.NULL;
            int selectedRows = this.catalogueTable.getSelectedRowCount();
            if (selectedRows == 0) {
                return;
            }
            int idx = this.catalogueTable.getSelectedRow();
            EdbCatalogue ca = ca_objects;
            if (0 <= idx && idx < ca.size()) {
                eid = ca.eid(idx);
            }
            if (eid.isValid()) {
                EdbTupleBrowser.openTupleBrowser(browser.edb, eid);
            }
        }
    }

    void setSelectedEID() {
        myOwner.cataloguePaneSelectedEIDChanged();
    }

    /**
     * Builds a menu from two sources: items for the row under the pointer, then a submenu for the
     * first selected row, which may be a different row; selectedEID is reset before each so one
     * does not leak into the other.
     */
    protected void mousePopupShow(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }

        this.selectedEID = EdbEID.NULL;
        int row = this.catalogueTable.rowAtPoint(new Point(e.getX(), e.getY()));
        if (row >= 0) {
            EdbCatalogue ca = ca_objects;
            // Rows past the catalogue size, such as the drag placeholder, yield no EID.
            if (0 <= row && row < ca.size()) {
                this.selectedEID = ca.eid(row);
            }
        }
        browser.popupMake(e);
        if (this.selectedEID.isValid()) {
            EdbTuple tuple = browser.edb.getTuple(selectedEID);
            browser.popupAdd(EdbMenu.createItem_Browse(browser.edb, selectedEID, true));
            browser.popupAdd(EdbMenu.createItem_BrowseEdbAssistance(browser.edb, selectedEID, true));
            browser.popupAdd(EdbMenu.createItem_BrowseWeb(browser.edb, selectedEID, true));
            browser.popupAdd(new EdbMenu.Item(new EdbBrowser.EditAction(browser.edb, selectedEID)));
            browser.popupAdd(new EdbMenu.Item(new EdbTupleBrowser.CreateAndEditAction(browser.edb, tuple.getTable(), selectedEID)));
            browser.popupAdd(new EdbMenu.RelationalMenu(browser.edb, new MLText("EID=" + selectedEID + "関連情報", "Related to EID=" + selectedEID), selectedEID, true));
        }
        this.selectedEID = EdbEID.NULL;
        int selectedRows = this.catalogueTable.getSelectedRowCount();
        if (selectedRows != 0) {
            int idx = this.catalogueTable.getSelectedRow();
            EdbCatalogue ca = ca_objects;
            if (0 <= idx && idx < ca.size()) {
                this.selectedEID = ca.eid(idx);
            }
        }
        if (this.selectedEID.isValid()) {
            EdbTuple tuple = browser.edb.getTuple(selectedEID);
            browser.popupSeparator();
            EdbMenu mi;
            browser.popupAdd(mi = new EdbMenu(new MLText("選択情報について", "Selected Information")));
            mi.add(EdbMenu.createItem_Browse(browser.edb, selectedEID, true));
            mi.add(EdbMenu.createItem_BrowseEdbAssistance(browser.edb, selectedEID, true));
            mi.add(EdbMenu.createItem_BrowseWeb(browser.edb, selectedEID, true));
            mi.add(new EdbMenu.Item(new EdbBrowser.EditAction(browser.edb, selectedEID)));
            mi.add(new EdbMenu.Item(new EdbTupleBrowser.CreateAndEditAction(browser.edb, tuple.getTable(), selectedEID)));
            mi.add(new EdbMenu.RelationalMenu(browser.edb, new MLText("EID=" + selectedEID + "関連情報", "Related to EID=" + selectedEID), selectedEID, true));
        }

        browser.popupShow(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        mousePopupShow(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        mousePopupShow(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public boolean edbDnDDropTargetIsReady() {
        return editable;
    }

    /**
     * Highlights the table while it is the chosen drop target; on leaving, the placeholder index
     * is reset so the extra row stops being counted.
     */
    @Override
    public void edbDnDDropTargetSelected(boolean sel) {
        if (sel) {
            getPane().setBackground(EdbGUI.SELECTION_COLOR);
        } else {
            getPane().setBackground(Color.WHITE);
            tableModel.skipRowForDnD = -1;
        }
    }

    /**
     * The model is refreshed only when the row under the pointer changes, not on every mouse move;
     * -1 below the last row hides the placeholder.
     */
    @Override
    public void edbDnDDropTargetDragOver(DropTargetDragEvent dtde) {
        if (catalogueTable != null) {
            int row = catalogueTable.rowAtPoint(dtde.getLocation());
            if (row != tableModel.skipRowForDnD) {
                tableModel.skipRowForDnD = row;
                catalogueTable.tableChanged(new TableModelEvent(tableModel));
            }
        }
    }

    /**
     * The browser stays locked while the catalogue is appended and is unlocked in finally even if
     * appending throws.
     */
    @Override
    public void edbDnDDropCatalogue(EdbCatalogue ca) {
        browser.lockBrowser();
        try {
            appendCatalogue(ca);
        } finally {
            browser.unlockBrowser();
        }
    }

    /**
     * Inserts at the row under the drop point with replace true, so rows dropped back onto the
     * same pane are moved instead of doubled; with no table the catalogue is appended.
     */
    @Override
    public void edbDnDDropCatalogue(DropTargetDropEvent dtde, EdbCatalogue ca) {
        if (catalogueTable != null) {
            int row = catalogueTable.rowAtPoint(dtde.getLocation());
            boolean myself = (this.draggingCatalogue == ca);
            insertCatalogue(row, ca, true);
        } else {
            appendCatalogue(ca);
        }
    }

    /*
     * Transferable interface
     */
    @Override
    public Object getTransferData(DataFlavor flavor) {
        // The shared catalogue flavor gives data only when the dragged catalogue was marked
        // serializable; the local flavor gives data in any case. An absent or empty catalogue
        // gives null.
        if ((EdbDnD.DataFlavorCatalogue.equals(flavor) && this.draggingCatalogueIsSerializable) || EdbDnD.DataFlavorCatalogueLocal.equals(flavor)) {
            EdbCatalogue ca = this.draggingCatalogue;
            if (ca != null && !ca.isEmpty()) {
                return ca;
            }
        }
        return null;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Both flavors are always advertised, even when getTransferData would return null for the
        // shared one.
        return new DataFlavor[]{
            EdbDnD.DataFlavorCatalogue,
            EdbDnD.DataFlavorCatalogueLocal
        };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (EdbDnD.DataFlavorCatalogue.equals(flavor)) {
            return true;
        }
        if (EdbDnD.DataFlavorCatalogueLocal.equals(flavor)) {
            return true;
        }
        return false;
    }

    /* 
     * DragGestureListener interface
     */
    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {
        // Only selected rows with valid EIDs are put in the drag, marked serializable; the owner
        // starts the actual drag with this pane as the Transferable.
        setSelectedEID();
        setDraggingCatalogue(getSelectedCatalogue(true), true);
        myOwner.cataloguePaneStartDrag(dge, this);
    }

    /**
     * What getTransferData hands out; it stays set after the drag, since nothing below clears it.
     */
    private EdbCatalogue draggingCatalogue = null;
    private boolean draggingCatalogueIsSerializable = false;

    /**
     * The owner may set a catalogue directly; with serializable false only the local flavor
     * returns it.
     */
    void setDraggingCatalogue(EdbCatalogue ca, boolean serializable) {
        this.draggingCatalogue = ca;
        this.draggingCatalogueIsSerializable = serializable;
    }

    /*
     * DragSourceListener
     */
    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    /**
     * The drag source callbacks need no handling here, so all of them are empty.
     */
    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

}
