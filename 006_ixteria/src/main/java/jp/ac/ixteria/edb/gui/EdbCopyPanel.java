/*
 * Collects dropped, pasted or loaded material in a Swing panel as a column of labels, each holding
 * text, an image, a certificate, a date, an EID reference or a draft tuple, which the user can
 * edit, split, convert and drag elsewhere. Input arrives through the panel's drop listener, the
 * Paste popup item or addMessage; dropped files are dispatched by extension to readers for text,
 * CSV, HTML, RTF, Word, Excel and XML, and the resulting lines become labels through add_string.
 * With an EDB, two background threads fill the table EID/caption lists and the static
 * organisation-suffix list, and an input whose first line matches a table caption in 【】 is turned
 * into new tuples by TupleAnalyzer threads and shown in a catalogue browser. The loaded field goes
 * from 0 (start-up labels) to 1 (start-up finished) to 2 (first later label has cleared the
 * panel), and each label copies it to decide whether it becomes editable, a drop target and
 * draggable.
 */
package jp.ac.ixteria.edb.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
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
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.parsers.DocumentBuilder;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.media.MediaRTF;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCKEncoding;
import jp.ac.ixteria.edb.EdbCSV;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocumentHandler;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbExcel;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbMaplookup;
import jp.ac.ixteria.edb.EdbObject;
import jp.ac.ixteria.edb.EdbPKI;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbText;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * テキストコピー用ペインクラス
 */
public class EdbCopyPanel extends JPanel implements ActionListener, ComponentListener, MouseListener {
    /**
     * Width used for the start-up tables in init_labels, reduced by the parent insets; for
     * example, with insets of 8 on each side the table is 384 - 16 = 368 wide.
     */
    private static final int WIDTH = 384; //振り分け基準サイズ
    /**
     * Each character is a separator candidate for the label's Split menu; makeSplitMenu quotes it
     * with \Q so that characters like | or / are matched literally rather than as regex syntax.
     */
    private static final String SPLIT_PATTERN = "\t,;:|/、・。，．：；／";
    /**
     * Kinds searched with the whole label text in findMatch when a name is treated as a person, in
     * addition to the per-word searches.
     */
    private static final String[] matchXN = {"person", "organization", "city"};
    /**
     * Foreground colours: tupleColor marks labels whose target is a draft EdbTuple, nameColor
     * marks labels classified as names.
     */
    private static final Color tupleColor = new Color(187, 85, 51);
    private static final Color nameColor = new Color(0, 170, 0);
    /**
     * Short captions of every organisation-attribute entry, used by findMatch as suffixes that
     * mark a name as an organisation. It is static, so it is shared by all panels; it stays null
     * until some panel with an EDB has run collect_orgattrs, and each such panel replaces it with
     * a fresh list.
     */
    private static List<String> ORGS_PATTERN;

    //使い方のURL
    private static final String usageHP = "http://edb-docs.example/dist/EDB/CSV/usage.html";

    //---------------
    //Instance Fields
    //---------------

    //振り分け用登録情報
    private EDB edb;
    /**
     * Catalogue of the EDB's regular tables, fetched in initialize on the constructing thread
     * before the collect_tables thread starts, so that thread never sees it unset.
     */
    private EdbCatalogue ca_table;
    /**
     * Parallel lists filled in step by collect_tables: index i in both lists describes the same
     * table. checkTableHeader and makeRegistMenu walk them together and stop at the shorter one,
     * because they can be read while the loader thread is still appending.
     */
    private List<EdbEID> l_tableeid = new ArrayList<>();
    private List<String> l_tablecap = new ArrayList<>();

    private String title = ""; //パネルタイトル
    private String body = ""; //本文
    /**
     * Text of the label most recently asked for plain-string flavours during a drag;
     * LabelDropListener compares it with each label's text so that dragging over a label with the
     * same text does not open that label's editor.
     */
    private String dragString = ""; //ドラッグ時の値

    /**
     * The parent container supplies the fallback width and its insets are subtracted in getWidth;
     * the scroll pane and bars stay null until setScroll is called, and panel is set to this panel
     * itself in initialize.
     */
    private Container pane; //親コンポーネント
    private Insets insets; //親のInset
    private JPanel panel; //モザイク用パネル
    private JScrollBar sbh; //水平スクロールバー
    private JScrollBar sbv; //垂直スクロールバー
    private JScrollPane jsp; //モザイクペインのスクロールペイン
    private TitledBorder tb; //モザイク用パネルタイトル

    /**
     * Panel-wide drop target; initialize gives it a single PanelDropListener and installs it on
     * the panel.
     */
    private DropTarget target = new DropTarget(); //ドロップ対象となるパネル (labels)
    /**
     * Wrap width handed to every MyLabel; setWidth recomputes it as the viewport (or panel) width
     * minus a 32-pixel margin.
     */
    private int labelWidth = 0; //Label用の折り返し基準サイズ
    private Color bgColor = null; //パネルのカラー
    /**
     * 0 while init_labels is still building the start-up labels, 1 once they are shown, 2 after
     * the first label created later has cleared them. Each MyLabel copies the value at creation
     * into myState.
     */
    private int loaded = 0; //読み込み状態:0-未完, 1-完了, 2-ラベル追加済
    /**
     * When true, add_object and add_fileobject jump the scroll bars to the bottom-left after
     * adding, so that the new label is visible.
     */
    private boolean scroll = false; //スクロール設定の有無
    /**
     * b_edb records whether an EDB was supplied; init_labels polls b_load1 and b_load2, which the
     * two loader threads set, and b_load becomes true once the start-up labels are shown, which is
     * when dropToPanel starts accepting drops.
     */
    private boolean b_edb = false; //EDBが有効かどうか
    private boolean b_load = false; //初期表示済かどうか
    private boolean b_load1 = false; //EDBテーブルロード済かどうか
    private boolean b_load2 = false; //EDBオルガナイザアトリビュートロード済かどうか

    /**
     * Command shared by the panel popup and the label popups; both handlers only call refresh,
     * which re-wraps every label to the current width.
     */
    static final String Act_Rearrange = "jp.ac.ixteria.edb.gui.EdbCopyPanel.Rearrange";

    //--------------
    //Constructors
    //--------------
    public EdbCopyPanel(Container pane) {
        // Every constructor only chooses the layout and then hands the parent, title and optional
        // initial body to initialize; constructors without an EDB leave lookups, tuple creation
        // and certificate checks disabled.
        super.setLayout(new FlowLayout());
        initialize(null, pane, "", null);
    }

    public EdbCopyPanel(Container pane, String body) {
        super.setLayout(new FlowLayout());
        initialize(null, pane, "", body);
    }

    public EdbCopyPanel(Container pane, String title, String body) {
        super.setLayout(new FlowLayout());
        initialize(null, pane, title, body);
    }

    /**
     * A non-zero cols gives a GridLayout with that many columns and as many rows as needed (0
     * rows); for example, cols 2 with five labels gives three rows.
     */
    public EdbCopyPanel(Container pane, String body, int cols) {
        if (cols != 0) {
            super.setLayout(new GridLayout(0, cols));
        }
        else {
            super.setLayout(new FlowLayout());
        }
        initialize(null, pane, "", body);
    }

    public EdbCopyPanel(Container pane,
                        String title, String body, int cols) {
        if (cols != 0) {
            super.setLayout(new GridLayout(0, cols));
        }
        else {
            super.setLayout(new FlowLayout());
        }
        initialize(null, pane, title, body);
    }

    /**
     * Constructors taking an EDB enable the caption lookups, the table-header detection and the
     * background loading of table and organisation lists.
     */
    public EdbCopyPanel(EDB edb, Container pane) {
        super.setLayout(new FlowLayout());
        initialize(edb, pane, "", null);
    }

    public EdbCopyPanel(EDB edb, Container pane, String body) {
        super.setLayout(new FlowLayout());
        initialize(edb, pane, "", body);
    }

    public EdbCopyPanel(EDB edb, Container pane, String title, String body) {
        super.setLayout(new FlowLayout());
        initialize(edb, pane, title, body);
    }

    public EdbCopyPanel(EDB edb, Container pane, String body, int cols) {
        if (cols != 0) {
            super.setLayout(new FlowLayout());
        }
        else {
            super.setLayout(new FlowLayout());
        }
        initialize(edb, pane, "", body);
    }

    public EdbCopyPanel(EDB edb, Container pane,
                        String title, String body, int cols) {
        if (cols != 0) {
            super.setLayout(new FlowLayout());
        }
        else {
            super.setLayout(new FlowLayout());
        }
        initialize(edb, pane, title, body);
    }

    //------------------
    //ユーティリティ
    //------------------
    void trace(Exception ex) {
        trace(ex.toString());
    }

    /**
     * Routes messages to the EDB's trace output when an EDB is present, otherwise to standard
     * error.
     */
    void trace(String s) {
        if (edb != null) {
            edb.trace(s);
        }
        else {
            System.err.println(s);
        }
    }

    private boolean isReturnCode(char c) {
        return c == '\r' || c == '\n';
    }

    /**
     * True as soon as one character is not CR/LF, a Unicode space character or an ISO control
     * character; for example, " \t\r\n" yields false and " a" yields true, and an empty string
     * yields false.
     */
    private boolean isVisible(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!isReturnCode(c) && !Character.isSpaceChar(c) && !Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every Unicode space character, such as the ideographic space or a no-break space,
     * with an ASCII space; tabs are not space characters and stay unchanged.
     */
    private String convertSpace(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            sb.append(Character.isSpaceChar(c) ? ' ' : c);
        }
        return sb.toString();
    }

    //NewMI
    private EdbMenu.Item newMI(MLText name, ActionListener al, String cmd) {
        return new EdbMenu.Item(name, al, cmd, true);
    }

    //Caption
    private String getShortCaption(EdbEID eid) {
        // Returns an empty string without an EDB; the short and long caption helpers differ only
        // in the level argument passed to getCaption.
        if (edb == null) {
            return "";
        }
        EdbCaption cap = edb.getCaption(eid, 2);
        return cap.getMain();
    }

    private String getLongCaption(EdbEID eid) {
        if (edb == null) {
            return "";
        }
        EdbCaption cap = edb.getCaption(eid, 1);
        return cap.getMain();
    }

    /**
     * Builds the caption shown in name-match menus and hover hints: a person gets its affiliation
     * in parentheses, a city its nation, and organisations and any other kind get the plain long
     * caption, as in "Caption(Affiliation)".
     */
    private String getMainCaption(EdbEID eid) {
        String xn = getXN(eid);
        String cap;
        if (xn.equals("person")) {
            cap = getLongCaption(eid)+"("+getXNInfo(eid, "@.affiliation")+")";
        }
        else if (xn.equals("organization")) {
            cap = getLongCaption(eid);
        }
        else if (xn.equals("city")) {
            cap = getLongCaption(eid)+"("+getXNInfo(eid, "@.nation")+")";
        }
        else {
            cap = getLongCaption(eid);
        }
        return cap;
    }

    //Tuple Information
    private String getXN(EdbEID eid) {
        // Returns an empty string without an EDB or when the tuple is not found, so getMainCaption
        // then takes its plain-caption branch.
        if (edb == null) {
            return "";
        }
        EdbTuple tuple = edb.getTuple(eid);
        if (tuple == null) {
            return "";
        }
        return tuple.getXN();
    }

    private String getXNInfo(EdbEID eid, String xs) {
        // Returns null when the EID has no tuple; otherwise the tuple path is resolved by
        // getTupleInfo.
        EdbTuple tuple = edb.getTuple(eid);
        if (tuple == null) {
            return null;
        }
        return getTupleInfo(tuple, xs);
    }

    /**
     * Resolves a path such as "@.affiliation" on the tuple: null when the path is absent, an empty
     * string when it exists but holds no datum, otherwise the caption of the first datum only.
     */
    private String getTupleInfo(EdbTuple tuple, String xs) {
        if (tuple == null) {
            return null;
        }
        EdbTC tc = tuple.seek(xs);
        if (tc == null) {
            return null;
        }
        EdbDatum datum = tc.getFirstDatum();
        if (datum == null) {
            return "";
        }
        return datum.makeCaption();
    }

    //-------------------------
    //LoadEDB用Lookup
    //-------------------------
    private void collect_tables() {
        // Runs on a background thread started by initialize; the caption is appended right after
        // its EID so both lists keep the same index for each table, and b_load1 is set only after
        // the whole catalogue has been copied.
        for (EdbEID eid: ca_table.eidList()) {
            l_tableeid.add(eid);
            l_tablecap.add(getShortCaption(eid));
        }
        b_load1 = true;
    }

    /**
     * Runs on a background thread; it rebuilds the shared ORGS_PATTERN list from scratch and
     * signals completion through b_load2, which init_labels waits for.
     */
    private void collect_orgattrs() {
        if (edb == null) {
            return;
        }
        ORGS_PATTERN = new ArrayList<>();
        List<EdbEID> list = edbWhois(edb, "", "organizationattribute");
        for (EdbEID i: list) {
            ORGS_PATTERN.add(getShortCaption(i));
        }
        b_load2 = true;
    }

    //名前で登録情報を検索
    private List<EdbEID> edbWhois(EDB edb, String name, String xn) {
        // Apostrophes are removed and the name is wrapped with Pattern.quote so that it is matched
        // literally inside the query. For xn "person" and name "abc" the query becomes person.{
        // CAP~"\Qabc\E"}.OR{\Qabc\E}; an empty name queries the whole kind. The result is never
        // null, only possibly empty.
        if (TextUtility.textIsValid(name)) {
            name = name.replaceAll("'", "");
            name = Pattern.quote(name);
        }
        EdbCatalogue ca;
        if (TextUtility.textIsValid(name)) {
            ca = edb.egLook(xn + ".{ CAP~\"" + name + "\"}.OR{" + name + "}");
        }
        else {
            ca = edb.egLook(xn);
        }
        int size = ca.size();
        List<EdbEID> list = new ArrayList<>();
        if (size == 0) {
            //未登録
            return list;
        }
        list.addAll(ca.eidList());
        return list;
    }

    //--------------
    //画像処理関連
    //--------------
    //画像読み込み&待機
    private boolean loadPicture(Image pic) {
        // Blocks the calling thread until the image with id 0 has finished loading or failed; an
        // interruption is ignored and the method returns true in every case.
        MediaTracker mt = new MediaTracker(new JLabel());
        mt.addImage(pic, 0);
        try {
            mt.waitForID(0);
        }
        catch(InterruptedException e) {}
        return true;
    }

    //画像サイズを取得
    private String getImageInfo(Image pic, long size) {
        // Produces three lines with width, height and byte size, for example "xsize = 640
        // [pixels]", "ysize = 480 [pixels]" and "size = 52000 [bytes]"; when the image did not
        // load and a dimension is not positive, the result is an empty string.
        StringBuilder s = new StringBuilder();
        int xs = -1;
        int ys = -1;
        int cnt = 0;
        loadPicture(pic);
        xs = pic.getWidth(this);
        ys = pic.getHeight(this);
        if (xs > 0 && ys > 0) {
            s.append("xsize = ").append(xs).append(" [pixels]\n");
            s.append("ysize = ").append(ys).append(" [pixels]\n");
            s.append("size = ").append(size).append(" [bytes]");
        }
        return s.toString();
    }

    //画像タイプの拡張子を取得
    private String pictureTypeExtension(byte[] body) {
        // Sniffs the leading bytes for the signatures labelled below, masking with & 255 so that
        // Java's signed bytes compare as 0..255. Each branch checks the length first so short
        // arrays cannot index out of range, and anything unmatched, including text, is reported as
        // ".txt".
        if (body.length > 2 &&
            (body[0] & 255) == 255 &&
            (body[1] & 255) == 216 &&
            (body[2] & 255) == 255) {
            //JPEG
            return ".jpg";
        }
        else if (body.length > 3 &&
                 (body[0] & 255) == 137 &&
                 body[1] == 80 && /* 'P' */
                 body[2] == 78 && /* 'N' */
                 body[3] == 71) { /* 'G' */
            //PNG
            return ".png";
        }
        else if (body.length >5 &&
                 ((body[0] == 71 && /* 'G' */
                   body[1] == 73 && /* 'I' */
                   body[2] == 70 && /* 'F' */
                   body[3] == 56 && /* '8' */
                   body[4] == 57 && /* '9' */
                   body[5] == 97) || /* 'a' */
                  (body[0] == 71 && /* 'G' */
                   body[1] == 73 && /* 'I' */
                   body[2] == 70 && /* 'F' */
                   body[3] == 56 && /* '8' */
                   body[4] == 55 && /* '7' */
                   body[5] == 97))) { /* 'a' */
            //GIF
            return ".gif";
        }
        //TEXT
        return ".txt";
    }

    //---------------
    //パネル単位
    //---------------
    //パネル(MyPanel)に文字列を追加
    public void addMessage(String str) {
        // If start-up has not finished, init_labels runs synchronously on the caller's thread and
        // polls until the lookup lists are loaded; blank or whitespace-only input becomes null in
        // readString and adds nothing.
        if (loaded == 0) {
            init_labels();
        }
        add_stringlist(readString(str));
    }

    //パネルの内容をクリア
    public void clearMessage() {
        // Removes every child component, including open LabelEditors, and then re-lays out the
        // panel.
        panel.removeAll();
        refresh();
    }

    //クリップボードに文字があるか？
    private boolean isPastable() {
        return TextUtility.textIsValid(EdbGUI.clipboardGetString());
    }

    //クリップボードから文字列をコピー
    private String paste() {
        return EdbGUI.clipboardGetString();
    }

    //背景色のセット
    public void setColor(Color c) {
        // The stored colour is also what the drag handlers restore after their selection
        // highlight.
        bgColor = c;
        refresh();
    }

    //スクロールペインのセット
    public void setScroll(JScrollPane sp) {
        // Must be called for scroll-following to work: it sets the flag read by add_object, keeps
        // both scroll bars, and listens to viewport resizes so that componentResized re-wraps the
        // labels.
        scroll = true;
        jsp = sp;
        sbh = jsp.getHorizontalScrollBar();
        sbv = jsp.getVerticalScrollBar();
        jsp.getViewport().addComponentListener(this);
    }

    //スクロールペインのサイズを変更
    @Override
    public void componentShown(ComponentEvent evt) {}

    @Override
    public void componentResized(ComponentEvent evt) {
        // Re-wraps every label whenever the scroll viewport changes size.
        refresh();
    }

    @Override
    public void componentHidden(ComponentEvent evt) {}

    @Override
    public void componentMoved(ComponentEvent evt) {}

    //ラベルの行幅を再設定
    private void setWidth() {
        // With no children the panel's preferred size is collapsed to zero; otherwise every
        // MyLabel is re-wrapped to labelWidth. With a scroll pane, the preferred height is then
        // the bottom edge of the last child plus 16, so the viewport can scroll to it.
        if (getComponentCount() <= 0) {
            panel.setPreferredSize(new Dimension(0, 0));
            return;
        }
        // For example, a viewport 500 pixels wide gives a wrap width of 468, and the preferred
        // width set below becomes 468 + 32 = 500 again.
        labelWidth = (jsp != null ?
                      jsp.getViewport().getWidth() - 32 :
                      getWidth() - 32);
        if (getComponentCount() <= 0) {
            return;
        }
        for (int i = 0; i < getComponentCount(); i++) {
            if (getComponentCount() >= i) {
                //コンポーネントが削除された可能性あり！
                Component c = getComponent(i);
                if (c instanceof MyLabel) {
                    ((MyLabel)c).setWidth(labelWidth);
                }
            }
        }
        if (getComponentCount() <= 0) {
            return;
        }
        // The last child is used as the bottom edge because children are laid out in insertion
        // order.
        Component lastc = getComponent(getComponentCount()-1);
        if (jsp != null) {
            // For example, a last child at y 900 with height 40 gives a preferred height of 956.
            int height = lastc.getY() + lastc.getHeight() + 16;
            panel.setPreferredSize(new Dimension(labelWidth+32, height));
        }
    }

    //パネルの幅を取得
    @Override
    public int getWidth() {
        // Overrides the component width with the viewport width (or the parent width) minus the
        // parent's left and right insets, never less than 32; for example, a parent 300 wide with
        // insets of 5 gives 290, and a parent 20 wide gives 32.
        int w = (jsp != null ? jsp.getViewport().getWidth() : pane.getWidth())
            - (insets.left + insets.right);
        if (w < 32) {
            w = 32;
        }
        return w;
    }

    //---------------
    //パネル初期化
    //---------------
    //コンポーネント初期化
    //DnD設定
    private void initialize(EDB edb, Container pane, String title, String body) {
        // The order matters: the parent and its insets must be set before getWidth is used, the
        // drop target is installed before labels appear, and ca_table is fetched before the loader
        // threads start.
        b_edb = (edb != null);
        this.edb = edb;

        // The panel field points to this panel itself, so panel.add and getComponent work on the
        // same child list.
        panel = this;
        this.pane = pane;
        insets = pane.getInsets();
        this.title = title;
        if (!title.equals("")) {
            tb = BorderFactory.createTitledBorder(
                     EdbGUI.etchedBorder, title);
            setBorder(tb);
        }
        // Uses the overridden getWidth, so the initial wrap width follows the parent's current
        // width.
        labelWidth = getWidth();
        this.body = body;

        //パネルでのドロップ
        try {
            // A DropTarget accepts a single listener; this one is new, so the exception is only
            // traced.
            target.addDropTargetListener(new PanelDropListener());
        }
        catch (TooManyListenersException e) {
            trace(e);
        }
        panel.setDropTarget(target);
        panel.setBackground(bgColor);
        panel.addMouseListener(this);

        //ラベル初期化
        Thread thread_label = new Thread() {
            @Override
            public void run() {
                init_labels();
            }
        };
        thread_label.start();

        //Lookup用登録データのロード
        if (this.edb != null) {
            // Caption lookups run in two independent threads; init_labels waits for both flags
            // before showing the initial body or the help text.
            ca_table = edb.getRegularTables();
            Thread thread1 = new Thread() {
                @Override
                public void run() {
                    collect_tables();
                }
            };
            thread1.start();

            Thread thread2 = new Thread() {
                @Override
                public void run() {
                    collect_orgattrs();
                }
            };
            thread2.start();
        }
    }

    //パネルリロード
    public void refresh() {
        // Re-wraps labels, restores the background and asks the parent to re-lay out and repaint;
        // the drop handlers and most add paths call it after changing children.
        setWidth();
        panel.setBackground(bgColor);
        panel.repaint();
        pane.revalidate();
        pane.repaint();
    }

    //リセット
    private void init_labels() {
        // Shows a "(loading..)" placeholder, then polls every 500 ms until there is no EDB or both
        // loader flags are set. It then clears the panel and shows either the initial body lines
        // (first start-up only) or the help text. Labels built here are created while loaded is
        // still 0, so they get no editor, drop target or drag support.
        boolean b_disp = false;
        // For example, WIDTH 384 with insets of 10 on each side gives a table width of 364.
        int w = WIDTH - (insets.left+insets.right);
        add_string("<html><table width=\"" + w + "\">"
                       +"<tr>"
                       +"<td align=center>"
                       +"<br><br><br>"
                       +"(loading..)"
                       +"<br><br><br><br>"
                       +"</td>"
                       +"</tr>"
                       +"</html>", true);
        int count = 0;
        while (!b_disp) {
            // With an EDB present, the loop keeps waiting while either lookup list is still
            // loading; without one it passes on the first iteration.
            if (b_edb && (!b_load1 || !b_load2 || edb == null)) {
                //loading..
            }
            else {
                clearMessage();
                // b_load is still false during the first start-up, so the initial body is shown
                // only then; any later call shows the help text instead.
                if (body != null && !b_load) {
                    add_stringlist(readString(body));
                }
                else {
                    add_string("<html><table width=\"" + w + "\">"
                                   +"<tr>"
                                   +"<td align=center>"
                                   +"<br>こ"
                  +"こに文字列を追加することができます．<br>"
                  +"(テキスト(.txt), XML記述(業績評価シート, カタログ: .xml), <br>"
                  +"Word(.rtf, .doc, .docx), EXCEL(.csv, .xls) ファイルに対応)<br>"
                  +"Excel/Wordによる一括登録の方法は "
                        +"<a href=\""+usageHP+"\">こちら</a> "
                        +"を参照してください．<br>"
                        +"（ダブルクリックでリンクが開きます）"
                        +"<br><br>"
                                   +"</td>"
                                   +"</tr>"
                                   +"</html>", true);
                }
                // Setting loaded to 1 only after the start-up labels exist means the next MyLabel
                // constructed clears them and moves loaded to 2.
                loaded = 1; //start complete
                b_disp = true;
            }
            try {
                // The sleep also runs after the final pass, so the closing refresh comes about 500
                // ms after the labels were shown.
                Thread.sleep(500);
            }
            catch (Exception e) {}
        }
        // From here on, dropToPanel accepts drops.
        b_load = true;
        refresh();
    }

    //当該URLのバイト配列取得
    private byte[] url2byte(URL url) {
        // Downloads the whole resource one byte at a time under a wait cursor and then copies the
        // bytes into an array; on any failure the cursor is restored, the exception traced and
        // null returned.
        EdbCursor.setWaitCursor(this);
        InputStream in;
        int d;
        int size;
        List<Integer> html = new ArrayList<>();
        try {
            in = new BufferedInputStream(url.openStream());
            while ((d = in.read()) != -1) {
                html.add(new Integer(d));
            }
            in.close();
        }
        catch (Exception ex) {
            EdbCursor.setNormalCursor(this);
            trace(ex);
            return null;
        }
        size = html.size();
        byte[] b = new byte[size];
        for(int i=0; i<size; i++) {
            b[i] = html.get(i).byteValue();
        }
        EdbCursor.setNormalCursor(this);
        return b;
    }

    //URL用一時ファイル作成
    private File url2file(URL url, String type) {
        // Builds a temporary file name from the last path segment. For example, "/docs/report.pdf"
        // gives prefix "report-" and suffix ".pdf"; a segment without an extension gives
        // "URLCache" with ".html" for text or "URLImage" with the sniffed image suffix. Returns
        // null if the file cannot be created.
        File file = null;
        String path = url.getPath();
        String ext = "";
        if (path.lastIndexOf("/")>0) {
            path = path.substring(path.lastIndexOf("/")+1);
        }
        if (path.lastIndexOf(".")>0) {
            ext = path.substring(path.lastIndexOf("."));
            path = path.substring(0, path.lastIndexOf("."));
        }
        else {
            if (type.equals(".txt")) {
                path = "URLCache";
                ext = ".html";
            }
            else {
                path = "URLImage";
                ext = type;
            }
        }
        // File.createTempFile needs a prefix of at least three characters, so short names are
        // lengthened; for example, "ab" becomes "URLCacheab".
        if (path.equals("") || path.length() < 5) {
            path = "URLCache" + path;
        }
        // Names longer than 64 characters are replaced by the fixed prefix.
        if (path.length() > 64) {
            path = "URLCache";
        }
        ext = ext.toLowerCase();
        try {
            file = File.createTempFile(path + "-", ext);
            file.deleteOnExit();
        }
        catch (IOException ex) {
            trace(ex);
        }
        return file;
    }

    //URL追加＝ローカルファイルならファイル追加
    private boolean add_url(URL url) {
        // A localhost URL is loaded as a local file from its path. Anything else is downloaded,
        // sniffed, saved to a temporary file and shown as a file-backed label whose target is the
        // URL for text content or an Image for image content. The method returns false only when
        // the download fails, and getDropObject then shows the bare URL instead.
        if (url.getHost().equals("localhost")) {
            return add_file(new File(url.getPath()));
        }
        byte[] b = url2byte(url);
        if (b == null) {
            return false;
        }
        // Only the leading bytes decide the branch, so an HTML page or any other non-image content
        // takes the text branch.
        String type = pictureTypeExtension(b);
        if (type.equals(".txt")) {
            try {
                File file = url2file(url, type);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(b);
                fos.close();
                // For text content the label shows the URL string and keeps the URL as its drag
                // payload, while the saved copy provides the file-list flavour.
                add_fileobject(url.toString(), url, file.getPath());
            }
            catch (IOException ex) {
                trace(ex);
                add_object(url.toString(), url);
            }
        }
        else {
            Image pic = Toolkit.getDefaultToolkit().createImage(b);
            try {
                File file = url2file(url, type);
                file.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(b);
                fos.close();
                add_fileobject(getImageInfo(pic, b.length), pic, file.getPath());
            }
            catch (IOException ex) {
                trace(ex);
                add_object(getImageInfo(pic, b.length), pic);
            }
        }
        return true;
    }

    //-------------------
    //テキスト部分の処理
    //-------------------
    //行毎に分割(\r\n, \r, \n 対応)
    private static List<String> splitLine(String s) {
        // CRLF is replaced before lone CR so that a Windows line break becomes one newline rather
        // than two; String.split then drops trailing empty strings, so "a\r\nb\r\n\r\n" yields
        // ["a", "b"].
        String[] ss;
        String body = s;
        body = body.replaceAll("\\Q\r\n", "\n");
        body = body.replaceAll("\\Q\r", "\n");
        ss = body.split("\\Q\n");
        List<String> v = new ArrayList<>();
        for (int i = 0; i < ss.length; i++) {
            v.add(ss[i]);
        }
        return v;
    }

    //RTF読み込み
    @SuppressWarnings("resource")
    private static List<String> readRTF(File file) {
        // The file is first passed through MediaRTF.ConvertJapanese and the returned file is read
        // with Swing's RTF kit; an empty document or any exception shows a dialog and returns
        // null, otherwise the plain text is split into lines.
        StringBuilder sb = new StringBuilder();
        File tmpfile = MediaRTF.ConvertJapanese(file);
        try {
            InputStream is = new FileInputStream(tmpfile);
            InputStreamReader isr = new InputStreamReader(is);
            RTFEditorKit rtf = new RTFEditorKit();
            Document doc = rtf.createDefaultDocument();
            rtf.read(isr, doc, 0);
            if (doc.getLength()==0) {
                JOptionPane.showMessageDialog(null, "対応しないRTFフォーマットです．");
                return null;
            }
            sb.append(doc.getText(0, doc.getLength()));
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "対応しないRTFフォーマットです．");
            System.err.println("RTF read error: " + ex);
            return null;
        }
        return splitLine(sb.toString());
    }

    //ファイル追加
    private boolean add_file(File file) {
        // Rejects empty files silently and files over 256000 bytes with an alert, then dispatches
        // on the lower-cased extension under a wait cursor. Several branches both create tuples
        // (when the first line is a table header) and show every line as a label. Returns true
        // when the file was handed to a reader.
        String filepath = file.getPath();
        // The extension is taken from the last dot of the whole path, including the dot; for
        // example, "C:\data\Book.XLS" gives ".xls", and a path without a dot gives an empty
        // string, which falls to the plain-text branch.
        String ext = (filepath.lastIndexOf('.') >= 0 ? filepath.substring(filepath.lastIndexOf('.')) : "").toLowerCase();
        // Note that a size of exactly 256000 bytes is still accepted.
        if (file.length() == 0) {
            return false;
        }
        else if (file.length() > 256000) {
            //ファイルサイズ制限
            EdbGUI.showAlert(null,
                             new MLText("ファイルサイズが大きすぎます．[max 256K]",
                                        "File size is too large. [max 256K]"));
            return false;
        }
        EdbCursor.setWaitCursor(this);
        // Rows from EdbExcel are already split into cells; when the first row is a known table
        // header the rows also become tuples, and every cell is shown as its own label in either
        // case.
        if (ext.equals(".xls")) {
            //add EXCEL
            List<List<String>> v = EdbExcel.parseToArray(file);
            if (v.size() > 0) {
                if (checkTableHeader(v.get(0)).isValid()) {
                    addTableList2(v);
                }
                add_stringlist2(v);
            }
        }
        else if (ext.equals(".xlsx")) {
            //add EXCEL2007
            bookGetXML(file);
        }
        else if (ext.equals(".csv")) {
            //add CSV
            add_stringlist(readCSV(file));
        }
        else if (ext.equals(".txt")) {
            //add TEXT
            add_stringlist(loadFile(file));
        }
        else if (ext.equals(".jpg") || ext.equals(".png") || ext.equals(".gif")) {
            //add IMAGE
            Image pic = getToolkit().getImage(file.getPath());
            add_fileobject(getImageInfo(pic, file.length()), pic, file.getPath());
        }
        else if (ext.equals(".crt") || ext.equals(".p12")) {
            //add CERTIFICATE
            add_certificate(file);
        }
        else if (ext.equals(".xml")) {
            //add XML/EDB/FIG/BMP
            if (isXML(file)) {
                add_stringlist(readXML(file));
            }
            else {
                add_stringlist(loadFile(file));
            }
        }
        else if (ext.equals(".rdf")) {
            //add XML/EDB/FIG/BMP
            add_stringlist(readXML(file));
        }
        else if (ext.equals(".html")) {
            //add HTML
            add_stringlist(readHTML(file));
        }
        else if (ext.equals(".rtf")) {
            //add RTFform
            List<String> rtf = readRTF(file);
            // readRTF returns null for unsupported input, so the header check runs only on a real
            // list; add_stringlist ignores null.
            if (rtf != null && checkTableHeader(rtf.get(0)).isValid()) {
                addTableList(rtf);
            }
            add_stringlist(rtf);
        }
        else if (ext.equals(".doc")) {
            //add WORDform
            List<String> xml = readXML(file);
            // A ".doc" file is first tried as XML (for example, Word XML saved under that
            // extension); only when XML parsing yields nothing is the binary Word reader used.
            if (xml != null) {
                if (checkTableHeader(xml.get(0)).isValid()) {
                    addTableList(xml);
                }
                add_stringlist(xml);
            }
            else {
                List<String> word = readWord(file);
                if (word == null) {
                    EdbCursor.setNormalCursor(this);
                    EdbGUI.showAlert(null,
                                     new MLText("対応しない"
                                                     + ext
                                                     + "フォーマットです．",
                                                ext
                                                        + " format is not supported."));
                    return false;
                }
                if (checkTableHeader(word.get(0)).isValid()) {
                    addTableList(word);
                }
                add_stringlist(word);
            }
        }
        else if (ext.equals(".docx")) {
            //add WORD2007.xml
            String contents = docGetXML(file);
            // docGetXML returns null for an empty or unreadable archive, which is reported as an
            // unsupported format.
            if (contents == null) {
                EdbCursor.setNormalCursor(this);
                EdbGUI.showAlert(null,
                                 new MLText("対応しない"
                                                + ext
                                                + "フォーマットです．",
                                           ext
                                                   + " format is not supported."));
                return false;
            }
            // The concatenated document.xml is written to a UTF-8 temporary file so that readXML
            // can parse it like any other XML file.
            File docx = null;
            try {
                docx = File.createTempFile("wordx2007-", ".xml");
                docx.deleteOnExit();
                BufferedWriter writer
                = new BufferedWriter(new OutputStreamWriter(EdbFile.openPrintStream(docx), "UTF-8"));
                writer.write(contents, 0, contents.length());
                writer.close();
            }
            catch (IOException e) {
                trace(e);
                return false;
            }
            List<String> xml = readXML(docx);
            if (xml == null) {
                return false;
            }
            if (checkTableHeader(xml.get(0)).isValid()) {
                addTableList(xml);
            }
            add_stringlist(xml);
        }
        else {
            add_stringlist(loadFile(file));
        }
        EdbCursor.setNormalCursor(this);
        return true;
    }

    //文字列を行に分割
    private List<String> readString(String s) {
        // Returns null for null, blank or invisible input; otherwise splits on CRLF, CR or LF like
        // splitLine. Empty lines in the middle are kept here and are dropped later by add_string's
        // visibility check.
        if (s == null || !TextUtility.textIsValid(s) || !isVisible(s)) {
            return null;
        }
        List<String> v = new ArrayList<>();
        String[] ss = s.replaceAll("\\Q\r\n", "\n")
                       .replaceAll("\\Q\r", "\n")
                       .split("\\Q\n");
        for (int i = 0; i < ss.length; i++) {
            v.add(ss[i]);
        }
        return v;
    }

    //ファイルから文字列を読み込み
    @SuppressWarnings("resource")
    private String readString(File file) {
        // Detects the file's encoding first; an undetected encoding, or one reported as the string
        // "null", yields an empty string. Each line is re-joined with "\n", so non-empty content
        // ends with a newline, and failures also yield an empty string rather than null.
        String str = "";
        List<String> v = new ArrayList<>();
        EdbCKEncoding enc = new EdbCKEncoding(file);
        if (enc.getEncoding()==null) {
            return "";
        }
        else if (enc.getEncoding().equals("null")) {
            trace("文字コードが対応していません．");
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            str = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(EdbFile.openForRead(file), enc.getEncoding()));
            // readLine removes any CR or LF, so the output uses only "\n" line breaks whatever the
            // file used.
            while ((str = br.readLine()) != null) {
                sb.append(str).append("\n");
            }
            br.close();
        }
        catch (Exception ex) {
            trace(ex);
            return "";
        }
        return sb.toString();
    }

    //XMLファイルか否か
    private boolean isXML(File file) {
        // readString(File) returns an empty string rather than null on failure, so in practice
        // only the declaration prefix check decides.
        String str = readString(file);
        if (str == null) {
            return false;
        }
        else if (str.startsWith("<?xml")) {
            return true;
        }
        return false;
    }

    //ファイル読み込み
    private List<String> loadFile(File file) {
        // Reads the file as text and splits it into lines. Lines made of exactly three
        // tab-separated fields whose third field starts with the XML declaration are parsed as EDB
        // objects, and tuples are taken out of the list. If any tuple was found, they open in a
        // catalogue browser and null is returned, so no labels are added.
        List<String> v = readString(readString(file));
        if (v == null) {
            return null;
        }
        //add XML/EDB/FIG/BMP
        EdbCatalogue ca = new EdbCatalogue(edb);
        // The index is decremented after each removal so that the line moved into slot i is
        // examined next.
        for (int i = 0; i < v.size(); i++) {
            String str = v.get(i);
            String[] ss = str.split("\t");
            if (ss.length == 3 && ss[2].length() >= 5 &&
                ss[2].substring(0,5).equals("<?xml")) {
                EdbObject o = edb.parseXML(ss[2]);
                if (o instanceof EdbTuple) {
                    // A tuple with EID 0 is added under one less than the catalogue's current
                    // minimum EID instead of under 0.
                    if (o.eid().equals(0)) {
                        ca.add(ca.getMinimumEID()-1, o);
                    }
                    else {
                        ca.add(o);
                    }
                    v.remove(i--);
                }
            }
        }
        if (ca.size() > 0) {
            EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
            return null;
        }
        // The list is not empty here: readString returned at least one line, and lines are only
        // removed when a tuple was found, which already returned above.
        if (checkTableHeader(v.get(0)).isValid()) {
            addTableList(v);
        }
        return v;
    }

    //ファイルコピー
    @SuppressWarnings("resource")
    private File xmlFileCopy(File file) {
        // Returns the original file when the encoding is unknown, or when it is UTF-8 or ASCII and
        // the path has no '#'. Otherwise the content is re-encoded line by line into a UTF-8
        // temporary file, which is returned; a failure during copying falls back to the original
        // file.
        File tempfile = null;
        EdbCKEncoding enc = new EdbCKEncoding(file);
        if (enc.getEncoding()==null) {
            return file;
        }
        else if (enc.getEncoding().equals("null")) {
            trace("文字コードが対応していません．");
            return file;
        }
        else if ((enc.getEncoding().equals("UTF-8") ||
                  enc.getEncoding().equals("ASCII")) &&
                 file.getPath().indexOf("#") < 0) {
            //複製不要
            return file;
        }
        // Line breaks are normalised to "\n" in the copy because readLine drops the original
        // terminators.
        try {
            tempfile = File.createTempFile("edbtmp-", ".xml");
            tempfile.deleteOnExit();
            String str = "";
            BufferedReader ibr = new BufferedReader(new InputStreamReader(EdbFile.openForRead(file), enc.getEncoding()));
            BufferedWriter obr = new BufferedWriter(new OutputStreamWriter(EdbFile.openPrintStream(tempfile), "UTF-8"));
            while ((str = ibr.readLine()) != null) {
                obr.write(str, 0, str.length());
                obr.write("\n", 0, 1);
            }
            ibr.close();
            obr.close();
            return tempfile;
        }
        catch (Exception ex) {
            trace(ex);
            return file;
        }
    }

    //CSV読み込み
    private List<String> readCSV(File file) {
        // EdbCSV supplies one string per line; a recognised table header on the first line also
        // creates tuples from the rows below it.
        List<String> v = EdbCSV.readCSV(file);
        if (v == null) {
            return null;
        }
        if (checkTableHeader(v.get(0)).isValid()) {
            addTableList(v);
        }
        return v;
    }

    //Word2007xml読み込み
    private String docGetXML(File file) {
        // Opens the file as a ZIP archive and concatenates the lines of word/document.xml without
        // separators. An empty archive or an I/O error gives null; an archive without that entry
        // gives an empty string.
        String str = "";
        String contents = "";
        StringBuilder sb = new StringBuilder();
        //圧縮ファイル解凍
        try {
            ZipFile zipFile = new ZipFile(file);
            if (zipFile.size() == 0) {
                return null;
            }
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Entries at the archive root have no parent directory and are skipped, so only
                // nested paths such as word/document.xml are read.
                File parent = new File(entry.getName()).getParentFile();
                if (parent != null) {
                    if (entry.getName().equals("word/document.xml")) {
                        InputStream in = zipFile.getInputStream(entry);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        while ((str  = br.readLine()) != null) {
                            sb.append(str);
                        }
                        br.close();
                    }
                }
            }
            contents = sb.toString();
        } catch (IOException e) {
            return null;
        }
        return contents;
    }

    //Excel2007xml読み込み
    private String bookGetXML(File file) {
        // Reads the first worksheet and the shared-string table from the archive, writes each to a
        // UTF-8 temporary file and tokenises both with readXML. The tokens are merged into
        // comma-joined rows, which may create tuples and are added as labels. Every path returns
        // null.
        String str = "";
        String styles = "";
        String strs = "";
        //圧縮ファイル解凍
        try {
            ZipFile zipFile = new ZipFile(file);
            if (zipFile.size() == 0) {
                return null;
            }
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            StringBuilder sb;
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                File parent = new File(entry.getName()).getParentFile();
                if (parent == null) {
                    continue;
                }
                // startsWith is used, so any entry whose name begins with the first worksheet's
                // path is appended to the sheet text.
                if (entry.getName().startsWith("xl/worksheets/sheet1.xml")) {
                    sb = new StringBuilder();
                    InputStream in = zipFile.getInputStream(entry);
                    BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    while ((str  = br.readLine()) != null) {
                        sb.append(str);
                    }
                    br.close();
                    styles += sb.toString();
                }
                if (entry.getName().equals("xl/sharedStrings.xml")) {
                    sb = new StringBuilder();
                    InputStream in = zipFile.getInputStream(entry);
                    BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    while ((str  = br.readLine()) != null) {
                        sb.append(str);
                    }
                    br.close();
                    strs = sb.toString();
                }
            }
            // The XML strings are written back to files because readXML works on files and detects
            // the root element (worksheet or sst) to pick its tokenising mode.
            File fstyle = null;
            File fstr = null;
            try {
                fstyle = File.createTempFile("excelx2007_sheet-", ".xml");
                fstyle.deleteOnExit();
                fstr   = File.createTempFile("excelx2007_string-", ".xml");
                fstr.deleteOnExit();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(EdbFile.openPrintStream(fstyle), "UTF-8"));
                writer.write(styles, 0, styles.length());
                writer.close();
                writer = new BufferedWriter(new OutputStreamWriter(EdbFile.openPrintStream(fstr), "UTF-8"));
                writer.write(strs, 0, strs.length());
                writer.close();
            }
            catch (IOException e) {
                trace(e);
                return null;
            }
            List<String> xstyle = readXML(fstyle);
            List<String> xstr = readXML(fstr);
            // si is the read position in the shared-string list, advanced once per "text" marker.
            int si = 0;
            List<String> v = new ArrayList<>();
            StringBuilder sb2 = new StringBuilder();
            // Worksheet tokens are decoded as follows: "text" takes the next shared string, "\n"
            // closes the current row, and any other token is a literal cell value. For example,
            // tokens ["text", "42", "\n"] with shared strings ["Name"] give the row "Name,42,"
            // with a trailing comma after each cell.
            for (int i=0; i<xstyle.size(); i++) {
                if ("text".equals(xstyle.get(i))) {
                    if (si < xstr.size()) {
                        sb2.append(xstr.get(si++)).append(",");
                    }
                }
                else if ("\n".equals(xstyle.get(i))) {
                    v.add(sb2.toString());
                    sb2 = new StringBuilder();
                }
                else {
                    sb2.append(xstyle.get(i)).append(",");
                }
            }
            if (v.size()>0) {
                if (checkTableHeader(v.get(0)).isValid()) {
                    addTableList(v);
                }
                add_stringlist(v);
            }
        } catch (IOException e) {
            trace(e);
            return null;
        }
        return null;
    }

    //列名からEID検索
    private List<EdbEID> ColumnSearch(EdbColumn col,
                                      String str) {
        // Queries the EDB once per map lookup of the column, using that lookup's table kind, and
        // keeps only the last result; a column without map lookups yields null.
        List<EdbEID> list = null;
        for (EdbMaplookup m: col.maplookups()) {
            list = edbWhois(edb, str, m.getMappingTable().getXN());
        }
        return list;
    }

    //Datumセット
    private EdbDatum setDatum(EdbDatum datum, EdbColumn col, EdbTC tc, String str) {
        // Fills the datum by column type, passing English, Japanese and pronunciation in that
        // order after the EID. A DATE column gets the normalised date in all three text slots, or
        // nothing if the text is not a date. EID and NAME columns are resolved by lookup. Other
        // columns put the text into the English, pronunciation or Japanese slot depending on how
        // it reads.
        EdbEID eid = EdbEID.NULL;
        if (datum == null) {
            return null;
        }
        // For text that is not a date, the datum is returned without anything set.
        if (col.getTypeName().equals("DATE")) {
            if (EdbText.isDate(str)) {
                str = EdbText.toDate(str).toString();
                datum.set(EdbEID.NULL,
                          str,
                          str,
                          str);
            }
        }
        else if (col.getTypeName().equals("EID") ||
                 col.getTypeName().equals("NAME")){
            List<EdbEID> list = ColumnSearch(col, str);
            // No map lookup at all: the raw text is kept in the Japanese slot only.
            if (list == null) {
                //None
                datum.set(EdbEID.NULL,
                          "",
                          str,
                          "");
            }
            else if (list.size() == 1) {
                // Exactly one match: the datum takes that EID and the caption's English, Japanese
                // and pronunciation parts.
                eid = list.get(0);
                EdbCaption cap = edb.getCaption(eid, 2);
                if (cap != null) {
                    datum.set(eid,
                              cap.getMainEnglish(),
                              cap.getMainJapanese(),
                              cap.getMainPronounce());
                }
                else {
                    datum.set(EdbEID.NULL,
                              "",
                              str,
                              "");
                }
            }
            else {
                // An empty or multi-match result keeps only the text. With exactly two matches,
                // both are also offered as reference labels in the panel, so the user can pick
                // one; three or more matches add no labels.
                if (list.size() < 3) {
                    for (EdbEID i: list) {
                        eid = i;
                        add_object(getLongCaption(eid)+"("+eid+")", eid);
                    }
                }
                // English-looking text goes into both the English and Japanese slots; otherwise
                // only into the Japanese slot.
                if (TextUtility.textIsEnglish(str)) {
                    datum.set(EdbEID.NULL,
                              str,
                              str,
                              "");
                }
                else {
                    datum.set(EdbEID.NULL,
                              "",
                              str,
                              "");
                }
            }
        }
        else {
            // For ordinary columns, English-looking text fills only the English slot and
            // pronunciation-looking text only the pronunciation slot; everything else goes into
            // the Japanese slot.
            if (TextUtility.textIsEnglish(str)) {
                datum.set(EdbEID.NULL,
                          str,
                          "",
                          "");
            }
            else if (TextUtility.textIsPronounce(str)) {
                datum.set(EdbEID.NULL,
                          "",
                          "",
                          str);
            }
            else {
                //EnglishやPronounceの情報がない場合は保留！
                datum.set(EdbEID.NULL,
                          "",
                          str,
                          "");
            }
        }
        return datum;
    }

    //Datum取得
    private List<EdbDatum> getDatum(EdbColumn col,
                                    EdbTC tc,
                                    String str) {
        // Returns null without an EDB, without a column or for blank text; otherwise one datum per
        // ';'-separated value.
        if (edb == null) {
            return null;
        }
        if (col == null) {
            return null;
        }
        if (!TextUtility.textIsValid(str)) {
            return null;
        }
        String[] ss;
        List<EdbDatum> list = new ArrayList<>();
        // For example, "a;b" gives two data; "a;" splits into just ["a"] because trailing empty
        // strings are dropped, so the whole "a;" is kept as a single value.
        ss = str.split("\\Q;");
        if (ss.length > 1) {
            for (String s: ss) {
                list.add(setDatum(new EdbDatum(tc), col, tc, s));
            }
        }
        else {
            list.add(setDatum(new EdbDatum(tc), col, tc, str));
        }
        return list;
    }

    //セル内分析スレッド
    class TupleAnalyzer extends Thread {
        /**
         * Thread that fills one new tuple from one data row: fctype holds the header cells naming
         * the columns, tctype the table's columns, and vv the row's cells by the same index. end
         * is set in a finally block, so the waiting loop in addTableList also stops when the
         * analysis throws.
         */
        EdbTuple tuple;
        List<String> fctype;
        Iterable<EdbColumn> tctype;
        List<String> vv;
        boolean end = false;
        TupleAnalyzer(EdbTuple t, List<String> fc, Iterable<EdbColumn> tc, List<String> v) {
            tuple = t;
            fctype = fc;
            tctype = tc;
            vv = v;
        }
        @Override
        public void run() {
            try {
                // Only indexes present in both the header and the row are used; each header cell
                // is matched by name against every non-obsolete table column, and each match gets
                // a new TC appended to the tuple even if the cell yields no data.
                for (int f=0; f<fctype.size() && f<vv.size(); f++) {
                    String s = vv.get(f);
                    String fs = fctype.get(f);
                    for (EdbColumn ci: tctype) {
                        if (ci.isObsoleted()) {
                            continue;
                        }
                        else if (fs.equals(ci.getName())) {
                            // The TC is appended before its data is known, so an empty or blank
                            // cell still leaves an empty TC on the tuple.
                            EdbTC tc = new EdbTC(tuple, ci);
                            tuple.append(tc);
                            List<EdbDatum> datums = getDatum(ci, tc, s);
                            if (datums == null) {
                                continue;
                            }
                            for (EdbDatum d: datums) {
                                tc.add(d);
                            }
                            //子/Daughter要素がある場合
                            if (ci.hasChildren()) {
                                // For a column with child columns, the first header cell named
                                // like a child supplies a value, stored as a child TC on the first
                                // datum of the parent. Once such a child is found, ff jumps past
                                // the end and cii is set to null so that the outer loop stops;
                                // children after that first match are not filled.
                                for (EdbColumn cii: ci) {
                                    for (int ff=0; ff<fctype.size(); ff++) {
                                        if (cii.getName().equals(fctype.get(ff))) {
                                            String ss = vv.get(ff);
                                            EdbDatum datum = datums.get(0);
                                            EdbTC ttc = new EdbTC(datum, cii);
                                            List<EdbDatum> ddatums = getDatum(cii, ttc, ss);
                                            if (ddatums != null) {
                                                for (EdbDatum dd: ddatums) {
                                                    ttc.add(dd);
                                                }
                                                datum.append(ttc);
                                            }
                                            ff = fctype.size();
                                            cii = null;
                                        }
                                    }
                                    if (cii == null) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            finally {
                end = true;
            }
        }
    }

    //表登録追記
    @SuppressWarnings("unused")
    private boolean addTableList(List<String> v) {
        // Walks the lines as blocks: a line recognised as 【table caption】 selects that table, the
        // next line is read as comma-separated column names, and each later visible line becomes a
        // new tuple filled by its own TupleAnalyzer thread. After all threads finish, the tuples
        // are shown together in a catalogue browser; without an EDB it returns false at once.
        if (edb == null) return false;

        //登録new
        EdbCatalogue ca = new EdbCatalogue(edb);
        EdbEID eid = EdbEID.NULL;
        EdbEID teid = EdbEID.NULL;
        EdbTable table = null;
        EdbTuple tuple = null;
        Iterable<EdbColumn> tctype = null;
        List<String> fctype = null;
        ArrayList<TupleAnalyzer> analyzers = new ArrayList<>();

        // For example, the lines 【T】, "name,year" and "abc,2001" produce one tuple of table T
        // whose "name" and "year" columns receive "abc" and "2001".
        for (int l=0; l<v.size(); l++) {
            String str = v.get(l);
            // The header check also accepts a header followed by CSV cells, such as "【T】,,", which
            // spreadsheets produce.
            if ((eid = checkTableHeader(str)).isValid()) {
                teid = eid;
                table = edb.getTable(teid);
                // This tuple only marks that a table block is active; each data row below creates
                // its own tuple.
                tuple = table.createTuple();
                tuple.getBase().setAvailable(true);
                tctype = table;
                // The column-name line is consumed here by advancing l; a header on the last line
                // leaves fctype as it was.
                if (l + 1 < v.size()) {
                    fctype = EdbCSV.parsetoarray(v.get(l+1), ',');
                    l++;
                }
            }
            else if (!isVisible(str)) {
                continue;
            }
            else if (tuple == null || table == null) {
                continue;
            }
            else if (fctype == null || fctype.size() == 0) {
                continue;
            }
            else if (tctype != null){
                // Each row is parsed as CSV with ',' so quoted cells containing commas stay whole.
                List<String> vv = EdbCSV.parsetoarray(str, ',');
                tuple = table.createTuple();
                tuple.getBase().setAvailable(true);
                System.err.println("addTableList:"+vv);
                TupleAnalyzer ta = new TupleAnalyzer(tuple,
                                                     fctype,
                                                     tctype,
                                                     vv);
                analyzers.add(ta);
                ta.start();
            }
        }
        // Waits on every analyzer in start order; the loop repeats the join after an interruption
        // until the thread has ended and has set end.
        for (TupleAnalyzer ta : analyzers) {
            while (ta.isAlive() || !ta.end) {
                try {
                    ta.join(); //wait...
                }
                catch (InterruptedException e) {}
            }
        }
        // Tuples still without an EID are added under one less than the catalogue's current
        // minimum EID, as in loadFile.
        for (TupleAnalyzer ta : analyzers) {
            if (ta.tuple.eid().equals(0)) {
                ca.add(ca.getMinimumEID()-1, ta.tuple);
            }
            else {
                ca.add(ta.tuple);
            }
        }
        // The browser is opened even when no rows produced a tuple.
        EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
        return true;
    }

    //表登録追記
    private boolean addTableList2(List<List<String>> v) {
        // Same block walk as addTableList, but spreadsheet rows arrive already split into cells;
        // there is no visibility check, so every row after a column-name row, even an empty one,
        // starts an analyzer.
        if (edb == null) {
            return false;
        }
        //登録new
        EdbCatalogue ca = new EdbCatalogue(edb);
        EdbEID eid = EdbEID.NULL;
        EdbEID teid = EdbEID.NULL;
        EdbTable table = null;
        EdbTuple tuple = null;
        Iterable<EdbColumn> tctype = null;
        List<String> fctype = null;
        ArrayList<TupleAnalyzer> analyzers = new ArrayList<>();
        for (int l=0; l<v.size(); l++) {
            // A row's first cell is what checkTableHeader inspects.
            List<String> vv = v.get(l);
            if ((eid = checkTableHeader(vv)).isValid()) {
                teid = eid;
                table = edb.getTable(teid);
                tuple = table.createTuple();
                tuple.getBase().setAvailable(true);
                tctype = table;
                if (l + 1 < v.size()) {
                    fctype = v.get(l+1);
                    l++;
                }
            }
            else if (tuple == null || table == null) {
                continue;
            }
            else if (fctype == null || fctype.size() == 0) {
                continue;
            }
            else if (tctype != null){
                // Each data row gets its own new tuple, so threads never share one.
                tuple = table.createTuple();
                tuple.getBase().setAvailable(true);
                System.err.println("addTableList2:"+vv);
                TupleAnalyzer ta = new TupleAnalyzer(tuple,
                                                     fctype,
                                                     tctype,
                                                     vv);
                analyzers.add(ta);
                ta.start();
            }
        }
        for (TupleAnalyzer ta : analyzers) {
            while (ta.isAlive() || !ta.end) {
                try {
                    ta.join(); //wait...
                }
                catch (InterruptedException e) {}
            }
        }
        for (TupleAnalyzer ta : analyzers) {
            if (ta.tuple.eid().equals(0)) {
                ca.add(ca.getMinimumEID()-1, ta.tuple);
            }
            else {
                ca.add(ta.tuple);
            }
        }
        EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
        return true;
    }

    //登録情報表ヘッダ検査
    private EdbEID checkTableHeader(String header) {
        // Recognises a table header: the text must start with 【, and if it does not end with 】 its
        // first CSV cell is used instead, so "【T】,a,b" is checked as "【T】". The first loaded table
        // whose short caption in 【】 matches wins; otherwise EdbEID.NULL. Before collect_tables has
        // filled the lists, or without an EDB, nothing matches.
        if (!header.startsWith("【")) {
            return EdbEID.NULL;
        }
        String hstr = header;
        if (!hstr.endsWith("】")) {
            List<String> v = EdbCSV.parsetoarray(header);
            hstr = v.get(0);
            if (!hstr.endsWith("】")) {
                return EdbEID.NULL;
            }
        }
        // The shorter list bounds the loop because the loader thread may have appended an EID but
        // not yet its caption.
        for (int i=0; i<l_tableeid.size(); i++) {
            EdbEID eid = l_tableeid.get(i);
            if (i >= l_tablecap.size()) {
                break;
            }
            String tab = "【" + l_tablecap.get(i) + "】";
            if (tab.equals(hstr)) {
                return eid;
            }
        }
        return EdbEID.NULL;
    }

    //登録情報表ヘッダ検査(配列渡し)->配列の先頭のみのチェック
    private EdbEID checkTableHeader(List<String> header) {
        // Only the first cell of the row is examined.
        return checkTableHeader(header.get(0));
    }

    //HTML読み込み
    private List<String> readHTML(File file) {
        // Detects the file encoding, parses with Swing's HTML kit and returns the document's plain
        // text split into lines; an unsupported encoding, a charset change or any parse failure is
        // traced and returns null.
        StringBuilder sb = new StringBuilder();
        EdbCKEncoding enc = new EdbCKEncoding(file);
        if (enc.getEncoding().equals("null")) {
            trace("文字コードが対応していません\r\n"
                          +"EUC/SJIS/UTF-8等 に変換して下さい．");
            return null;
        }
        try {
            InputStream is = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(is, enc.getEncoding());
            HTMLEditorKit html = new HTMLEditorKit();
            HTMLDocument doc = (HTMLDocument)html.createDefaultDocument();
            // Without this property, Swing's HTML reader throws ChangedCharSetException when a
            // meta tag declares a charset; setting it makes the reader keep the detected encoding.
            doc.putProperty("IgnoreCharsetDirective", new Boolean(true));
            html.read(isr, doc, 0);
            if(doc.getLength()!=0) {
                sb.append(doc.getText(0, doc.getLength()));
            }
        }
        catch(ChangedCharSetException ex) {
            trace(ex + ": " + ex.getCharSetSpec());
            return null;
        }
        catch (Exception ex) {
            trace("Invalid HTML format.");
            return null;
        }
        return readString(sb.toString());
    }

    //Node読み込み (再帰処理)
    private List<String> readXMLNode(Element root, int depth, String delim, String rNN) {
        // Recursively collects text fragments in document order. A w:p element (Word paragraph)
        // joins the visible fragments of its children with delim into a single entry. In sheetData
        // mode (rNN is the name of the starting node) every cell with a t attribute is replaced by
        // a "text" marker, and each row is followed by a "\n" marker, which bookGetXML decodes.
        List<String> contents = new ArrayList<>();
        if(!root.hasChildNodes()) {
            return contents;
        }
        try{
            NodeList nodes = root.getChildNodes();
            Node node = null;
            StringBuilder sb = new StringBuilder();
            // The loop runs until item(i) returns null, which a DOM NodeList does past its last
            // index.
            for (int i = 0; (node = nodes.item(i)) != null; i++) {
                if(node.getNodeType() == Node.TEXT_NODE) {
                    if(node.getNodeValue()!=null) {
                        // Both branches add the raw text value; text nodes are handled the same in
                        // every mode.
                        if (rNN.equals("sheetData")) {
                            contents.add(node.getNodeValue());
                        }
                        else {
                            contents.add(node.getNodeValue());
                        }
                    }
                }
                else if(node.getNodeType() == Node.ELEMENT_NODE) {
                    List<String> c = readXMLNode((Element)node, depth + 1, delim, rNN);
                    // Inside a paragraph, the children's visible fragments are collected into sb
                    // instead of being added one by one.
                    if ("w:p".equals(root.getNodeName())) {
                        for (int ci=0; ci<c.size(); ci++) {
                            if (isVisible(c.get(ci))) {
                                sb.append(c.get(ci)).append(delim);
                            }
                        }
                    }
                    else {
                        for (int ci=0; ci<c.size(); ci++) {
                            if (rNN.equals("sheetData")) {
                                // For example, in sheetData mode the row <row><c
                                // t="s"><v>0</v></c><c><v>42</v></c></row> gives the tokens
                                // "text", "42" and "\n": the first cell has a t attribute, so its
                                // value becomes the marker.
                                if(XMLUtility.xml_getAttribute(node, "t") != null) {
                                    contents.add("text");
                                }
                                else {
                                    contents.add(c.get(ci));
                                }
                            }
                            else {
                                contents.add(c.get(ci));
                            }
                        }
                    }
                    // The row marker is added after the row's own tokens, once per row element.
                    if (rNN.equals("sheetData") && node.getNodeName() == "row") {
                        contents.add("\n");
                    }
                }
            }
            // The paragraph's joined text is added once, after all its children.
            if ("w:p".equals(root.getNodeName())) {
                contents.add(sb.toString());
            }
        }
        catch (Exception e) {
            trace(e);
        }
        return contents;
    }

    //XML読み込み
    @SuppressWarnings("unused")
    private List<String> readXML(File file) {
        // Re-encodes the file to UTF-8 if needed, parses it to a DOM and dispatches on the root
        // element: SpreadsheetML workbooks, Word XML, shared strings and worksheets are tokenised
        // here. Any other root is handed to a matching document handler, opened as an EDB
        // catalogue, or reduced to its text. A null result means nothing is to be shown, either
        // because another component took the document or because parsing failed.
        File rfile = xmlFileCopy(file);
        List<String> contents = new ArrayList<>();
        EdbDocumentHandler hdr;
        try {
            //DOMパーサの取得
            DocumentBuilder builder =
                XMLUtility.xmlCreateBuilder(false, false, false, null);
            org.w3c.dom.Document doc = builder.parse(rfile);
            Element root = doc.getDocumentElement();

            // For a SpreadsheetML workbook the original file is read by EdbExcel; a header line
            // creates tuples and returns the rows unchanged, otherwise every CSV cell of every row
            // becomes a separate entry.
            if ("Workbook".equals(root.getNodeName()) ||
                "ss:Workbook".equals(root.getNodeName())) {
                List<String> xml = EdbExcel.XMLtoarray(file, ',');
                if (checkTableHeader(xml.get(0)).isValid()) {
                    addTableList(xml);
                    return xml;
                }
                for (String str: xml) {
                    List<String> lines = EdbCSV.parsetoarray(str, ',');
                    for (int ii=0; ii<lines.size(); ii++) {
                        str = lines.get(ii);
                        contents.add(str);
                    }
                }
                return contents;
            }
            else if ("w:wordDocument".equals(root.getNodeName()) ||
                root.getElementsByTagName("w:document").item(0) != null) {
                // getElementsByTagName searches below the root, so a w:document element nested in
                // the file is preferred; otherwise the first w:body of a w:wordDocument root is
                // read.
                NodeList wdnode = root.getElementsByTagName("w:document");
                Element node;
                if (wdnode.item(0) != null) {
                    node = (Element)wdnode.item(0);
                }
                else {
                    NodeList nodes = root.getElementsByTagName("w:body");
                    node = (Element)nodes.item(0);
                }
                List<String> c = readXMLNode(node, 0, "", node.getNodeName());
                for (int ci=0; ci<c.size(); ci++) {
                    contents.add(c.get(ci));
                }
                if (checkTableHeader(contents.get(0)).isValid()) {
                    addTableList(contents);
                }
                return contents;
            }
            else if ("sst".equals(root.getNodeName())) {
                // The shared-string table is reduced to one entry per text node, in order, so that
                // bookGetXML can index it by the "text" markers.
                List<String> c = readXMLNode(root, 0, "\t", root.getNodeName());
                for (int ci=0; ci<c.size(); ci++) {
                    contents.add(c.get(ci));
                }
                return contents;
            }
            else if ("worksheet".equals(root.getNodeName())) {
                // The worksheet is tokenised from its sheetData element with the sheetData name as
                // the mode, producing the cell and row markers.
                NodeList nodes = root.getElementsByTagName("sheetData");
                if (nodes.item(0) != null) {
                    List<String> c = readXMLNode((Element)nodes.item(0), 0, "\t", nodes.item(0).getNodeName());
                    for (int ci=0; ci<c.size(); ci++) {
                        contents.add(c.get(ci));
                    }
                }
                return contents;
            }

            // Roots whose name begins with "edb:" are loaded as an EDB catalogue and opened in a
            // browser; the method then returns null.
            if("edb:".equals(root.getNodeName().substring(0,4))) {
                EdbCatalogueBrowser.openCatalogueBrowser(edb, EdbFile.load(edb, rfile));
            }
            else if((hdr = EDB.lookupDocumentHandler(edb, doc)) == null) {
                // Without a registered handler, the text of all nodes is returned so the document
                // is still shown as labels; paragraph joining still applies to any w:p elements
                // found.
                trace("unknown xml format");
                List<String> c = readXMLNode(root, 0, "\t", root.getNodeName());
                for (int ci=0; ci<c.size(); ci++) {
                    contents.add(c.get(ci));
                }
                return contents;
            }
            else {
                // A registered handler consumes the whole document, so nothing is returned for
                // labels.
                hdr.edbDocumentHandlerProcessDocument(edb, doc);
                return null;
            }
        }
        catch (SAXParseException e) {
            trace(e);
            return null;
        }
        catch (Exception e) {
            trace(e);
            return null;
        }
        return null;
    }

    //Word読み込み
    @SuppressWarnings("resource")
    private List<String> readWord(File file) {
        // The POI support is loaded through ClassUtility before the Word extractor is used. The
        // text extracted from the document is split into lines; blank text gives null.
        ClassUtility.poiScratchPadLoader.download();
        POIFSFileSystem fs;
        WordExtractor extractor;
        List<String> contents = null;
        try {
            try {
                fs = new POIFSFileSystem(new FileInputStream(file));
                extractor = new WordExtractor(fs);
                contents = readString(extractor.getText());
            }
            catch (OutOfMemoryError e) {
                // An OutOfMemoryError while opening is reported as a password-locked document; any
                // other throwable is traced and yields null.
                EdbGUI.showAlert(null,
                                 new MLText("パスワードでロックされています．",
                                            "Locked by password."));
                return null;
            }
            catch(Throwable t) {
                trace(t.toString());
                return null;
            }
        }
        catch (Exception e) {
            trace(e);
        }
        if (contents != null) {
            return contents;
        }
        return null;
    }

    //配列文字列の追加
    private void add_string(String str, boolean b_refresh) {
        // Position -1 means append.
        add_string(-1, str, b_refresh);
    }

    //配列文字列の追加
    private boolean add_string(int lpos, String str, boolean b_refresh) {
        // Turns one string into a label. Blank or invisible strings are refused with false. PEM
        // certificate text, with or without the "[証明書] " prefix, is shown as a certificate. Text
        // whose Base64-decoded bytes begin with an image signature becomes an image label.
        // Everything else becomes a text label at lpos.
        byte b[];
        String type;
        if (str == null || !TextUtility.textIsValid(str) || !isVisible(str)) {
            return false;
        }
        // The prefixed form, which a certificate label produces, drops lpos and is appended at the
        // end.
        if (str.startsWith("[証明書] -----BEGIN CERTIFICATE-----") &&
            str.endsWith("-----END CERTIFICATE-----")) {
            //証明書処理
            add_certificate(str.substring("[証明書] ".length()));
            return true;
        }
        else if (str.startsWith("-----BEGIN CERTIFICATE-----") &&
                 str.endsWith("-----END CERTIFICATE-----")) {
            //証明書処理
            add_certificate(lpos, str);
            return true;
        }
        // Base64 decoding is applied to every string; when the decoded bytes carry no image
        // signature, the original string is used as text.
        b = Base64.decode(str);
        type = pictureTypeExtension(b);
        if (type.equals(".txt")) {
            //OK: str is text format.
            MyLabel ta = new MyLabel(convertSpace(str));
            // Container.add with index -1 appends at the end, so lpos -1 and any lpos at or past
            // the child count both append; other values insert before that index.
            if (lpos < getComponentCount()) {
                panel.add(ta, lpos);
            }
            else {
                panel.add(ta);
            }
            if (b_refresh) refresh();
            return true;
        }
        else {
            //OK: str is picture format.
            Image pic = Toolkit.getDefaultToolkit().createImage(b);
            // Image labels ignore lpos and are appended; the decoded bytes are saved so the label
            // can offer a file-list flavour when dragged.
            try {
                File file = File.createTempFile("EDBimage-", type);
                file.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(b);
                fos.close();
                add_fileobject(getImageInfo(pic, b.length), pic, file.getPath());
            }
            catch (IOException ex) {
                add_object(getImageInfo(pic, b.length), pic);
                trace(ex);
            }
            return true;
        }
    }

    //文字列のAppend
    private void add_stringlist(List<String> sarray) {
        // Null entries are skipped and refresh runs once at the end rather than per label.
        if (sarray == null || sarray.size() == 0) {
            return;
        }
        for (String s: sarray) {
            if (s == null) {
                continue;
            }
            add_string(String.valueOf(s), false);
        }
        refresh();
    }

    //文字列のAppend(リスト用)
    private void add_stringlist2(List<List<String>> sarray) {
        // Each row's cells become separate labels, with one refresh per row.
        if (sarray == null || sarray.size() == 0) {
            return;
        }
        for (List<String> ss: sarray) {
            add_stringlist(ss);
        }
    }

    //文字列のinsert
    private void add_stringlist(MyLabel c,
                                List<String> sarray) {
        // Inserts the strings as labels right after label c, in order. The position of c is found
        // by identity; if c is no longer a child, nothing is inserted. lno advances only when a
        // label was really added, so skipped blank pieces leave no gaps; for example, c at index 3
        // split into "a,,b" puts a at 4 and b at 5.
        if (sarray == null || sarray.size() == 0) {
            return;
        }
        int lno = -1;
        for (int i=0; i<getComponentCount(); i++) {
            if (getComponent(i) instanceof MyLabel) {
                if (c == (MyLabel)getComponent(i)) {
                    lno = i;
                }
            }
        }
        if (lno == -1) {
            return;
        }
        lno++;
        for (String s: sarray) {
            if (s == null) {
                continue;
            }
            if (add_string((lno), String.valueOf(s), false)) {
                lno++;
            }
        }
        refresh();
    }

    //オブジェクトラベル追記
    private void add_object(String s, Object o) {
        // Object labels are appended at the end and keep o as their drag payload.
        MyLabel ta = new MyLabel(s, o);
        panel.add(ta);
        refresh();
        // With scrolling enabled, the view jumps to the left edge and the bottom so that the new
        // label is visible.
        if (scroll) {
            sbh.setValue(0);
            sbv.setValue(sbv.getMaximum());
        }
    }

    //ファイルオブジェクトラベル追記
    private void add_fileobject(String s, Object o, String path) {
        add_fileobject(-1, s, o, path);
    }

    //オブジェクトラベル追記
    private void add_fileobject(int lpos, String s, Object o, String path) {
        // Only a position above 0 inserts; 0 and -1 both append.
        MyLabel ta = new MyLabel(s, o, path);
        if (lpos > 0) {
            panel.add(ta, lpos);
        }
        else {
            panel.add(ta);
        }
        refresh();
        if (scroll) {
            sbh.setValue(0);
            sbv.setValue(sbv.getMaximum());
        }
    }

    //証明書追記(ファイル)
    private void add_certificate(File file) {
        // Reads the file with the platform default charset and accepts it only when it is PEM
        // text, starting with the BEGIN line and ending with the END line followed by a newline,
        // which the line loop always appends. Anything else, such as binary certificate data,
        // produces an alert.
        StringBuilder crt = new StringBuilder();
        String str;
        //ファイルの読み込み
        try {
            str = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(EdbFile.openForRead(file)));
            while ((str = br.readLine()) != null) {
                crt.append(str).append("\n");
            }
            br.close();
        }
        catch (Exception ex) {
            trace(ex);
            return;
        }
        str = crt.toString();
        // The string passed on keeps its final newline.
        if (str.startsWith("-----BEGIN CERTIFICATE-----") &&
            str.endsWith("-----END CERTIFICATE-----\n")) {
            add_certificate(str);
        }
        else {
            EdbGUI.showAlert(null, new MLText("対応しない証明書の形式です．",
                                              "The format of certificate is not supported."));
        }
    }

    //証明書追記(文字列)
    private void add_certificate(String str) {
        add_certificate(-1, str);
    }

    //証明書追記(文字列)
    private void add_certificate(int lpos, String str) {
        // Without an EDB the certificate cannot be decoded, so it is handed to add_string as plain
        // text.
        if (edb == null) {
            add_string(str, true);
            return;
        }
        // The revocation check decides which certificate icon the label shows.
        X509Certificate certificate = EdbPKI.generateX509Certificate(edb, str);
        boolean revoked = !EdbPKI.checkValidate(edb, certificate);
        Image pic = (revoked ? EdbGUI.ICON_IMAGE_CERTIFICATE_REVOKED :
                                    EdbGUI.ICON_IMAGE_CERTIFICATE);
        try {
            String crt = "cert.crt";
            File file = null;
            // The label text becomes the subject DN and the temporary file is named after its CN;
            // for example, "CN=abc, O=xyz" gives a file prefix "abc-". Without a decoded
            // certificate the label reads "cert.crt" and the prefix is "cert-".
            if (certificate != null) {
                String CN = "";
                crt = certificate.getSubjectDN().getName();
                String[] ss = crt.split(", ");
                for (int i=0; i<ss.length; i++) {
                    if (ss[i].startsWith("CN=")) {
                        CN = ss[i].substring(3);
                        break;
                    }
                }
                file = File.createTempFile(CN + "-", ".crt");
            }
            else {
                file = File.createTempFile("cert-", ".crt");
            }
            file.deleteOnExit();
            PrintStream ps = EdbFile.openPrintStream(file);
            ps.print(EdbPKI.certificate2pem(edb, str));
            ps.close();
            add_fileobject(lpos, crt, pic, file.getPath());
        }
        catch (IOException ex) {
            trace(ex);
        }
        refresh();
    }

    //文字列ラベルの削除
    void deleteText(MyLabel c) {
        // Removes the first child that is this very label (identity comparison) and re-lays out
        // the panel; a label that is not a child leaves the panel unchanged.
        for (int i=0; i<getComponentCount(); i++) {
            if (getComponent(i) instanceof MyLabel) {
                if (c == (MyLabel)getComponent(i)) {
                    panel.remove(i);
                    refresh();
                    return;
                }
            }
        }
    }

    //ラベルからエディタへスイッチ
    void switchToEditor(MyLabel c) {
        // Replaces the label by its LabelEditor at the same index so that the layout order is
        // kept; the editor keeps a reference to the label, which switchToLabel uses to swap it
        // back.
        for (int i=0; i<getComponentCount(); i++) {
            if (getComponent(i) instanceof MyLabel) {
                if (c == getComponent(i)) {
                    c.setEditState(true);
                    LabelEditor nowEditor = c.getEditor();
                    remove(i);
                    add(nowEditor, i);
                    refresh();
                    // A synthetic focus-gained event is posted for the editor and the caret is
                    // placed at the start of the text.
                    FocusEvent aEvent = new FocusEvent(nowEditor, FocusEvent.FOCUS_GAINED);
                    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(aEvent);
                    nowEditor.setCaret();
                    return;
                }
            }
        }
    }

    //エディタからラベルへスイッチ
    void switchToLabel(MyLabel c, LabelEditor ed) {
        // Copies the edited text back into the label, reclassifies it through setEditState(false),
        // and puts the label back at the editor's index.
        for (int i=0; i<getComponentCount(); i++) {
            if (getComponent(i) instanceof LabelEditor) {
                if (ed == getComponent(i)) {
                    c.setText(ed.getText());
                    c.setEditState(false);
                    remove(i);
                    add(c, i);
                    refresh();
                    return;
                }
            }
        }
    }

    //-----------------------------------
    //イベントリスナ（マウス/ドラッグ）
    //----------------------------------

    //マウスポップアップの表示
    @Override
    public void mousePressed(MouseEvent e) {
        // The popup trigger is checked on both press and release because platforms signal it on
        // different events.
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    //マウスポップアップの表示
    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    //編集中のエディタをラベルに戻す
    @Override
    public void mouseClicked(MouseEvent e) {
        // A click on the empty panel area closes every open editor, writing its text back into its
        // label.
        FocusEvent aEvent = new FocusEvent(this, FocusEvent.FOCUS_GAINED);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(aEvent);
        for (int i=0; i<getComponentCount(); i++) {
            if (getComponent(i) instanceof LabelEditor) {
                LabelEditor ed = (LabelEditor)getComponent(i);
                FocusEvent bEvent = new FocusEvent(ed, FocusEvent.FOCUS_LOST);
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(bEvent);
                ed.toLabel();
                refresh();
            }
        }
    }

    //無操作
    @Override
    public void mouseEntered(MouseEvent e) {}

    //無操作
    @Override
    public void mouseExited(MouseEvent e) {}

    //-------- ------------
    //ポップアップメニュー
    //-------- ------------
    //パネルのポップアップ
    private void showPopup(MouseEvent e) {
        Component com = (Component) e.getSource();
        JPopupMenu pm = new JPopupMenu();

        //Paste -------------
        if (isPastable()) {
            // Paste is offered only when the clipboard holds non-blank text.
            pm.add(newMI(EdbGUI.mlt_Paste,
                         this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste"));
        }

        //Clear -------------
        pm.add(newMI(EdbGUI.mlt_Clear,
                     this, "jp.ac.ixteria.edb.gui.EdbGUI.Clear"));

        //再配置 -------------
        pm.add(newMI(new MLText("再配置", "Rearrange"),
                             this, Act_Rearrange));

        //show ---------------
        pm.show(com, e.getX(), e.getY());
    }

    //項目選択
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Panel popup commands: paste adds clipboard text like addMessage, clear empties the
        // panel, rearrange re-wraps; unknown commands go to the default handler.
        switch(ae.getActionCommand()) {
        case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
            addMessage(paste());
            break;
        case "jp.ac.ixteria.edb.gui.EdbGUI.Clear":
            clearMessage();
            break;
        case Act_Rearrange:
            refresh();
            break;
        default:
            EdbGUI.defaultActionPerformed(ae);
            break;
        }
    }

    //--------------------
    //イベントリスナ(DnD)
    //--------------------

    //パネルのドロップ処理
    public class PanelDropListener extends DropTargetAdapter {
        //ドロップ可能なパネル情報を描画
        @Override
        public void dragEnter(DropTargetDragEvent dtde){
            // The background is tinted while a drag is over the panel and restored from bgColor
            // when it leaves or ends in dropEnd.
            panel.setBackground(EdbGUI.SELECTION_COLOR);
        }

        //背景色を戻す
        @Override
        public void dragExit(DropTargetEvent dte) {
            panel.setBackground(bgColor);
        }

        //ドロップ後の処理
        @Override
        public void drop(DropTargetDropEvent e) {
            dropToPanel(e);
        }
    }

    //ドロップ処理
    public void dropToPanel(DropTargetDropEvent e) {
        // Drops before start-up has finished are ignored. Otherwise the drop is accepted as a copy
        // and the first matching handler wins: text when a file list and a string are both
        // offered; for file lists, a serialised URL flavour if present, else the first file only.
        // Anything else is tried flavour by flavour through getDropObject. Failure completes the
        // drop with false.
        if (!b_load) {
            panel.setBackground(bgColor);
            return;
        }
        try {
            DataFlavor flavors[] = e.getCurrentDataFlavors();
            // The drop is accepted before the data is read, as DropTargetDropEvent requires.
            e.acceptDrop(DnDConstants.ACTION_COPY);
            // When both flavours are offered, the string is used instead of reading the files.
            if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
                e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                //AND条件
                Transferable tr = e.getTransferable();
                trace("javaFileListFlavor && stringFlavor");
                add_string((String)tr.getTransferData(DataFlavor.stringFlavor), true);
                dropEnd(e, true);
                return;
            }
            else if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                //File引渡
                Transferable tr = e.getTransferable();
                // A serialised flavour whose data is a URL is taken first and added as text.
                for(int i=0; i < flavors.length; i++) {
                    Object o = tr.getTransferData(flavors[i]);
                    if (flavors[i].isFlavorSerializedObjectType() && o instanceof URL) {
                        trace(flavors[i].getMimeType());
                        add_string(((URL)o).toString(), true);
                        dropEnd(e, true);
                        return;
                    }
                }
                trace(DataFlavor.javaFileListFlavor.getMimeType());
                // The loop returns after the first file, so in a multi-file drop only the first
                // file is added.
                for (Iterator<?> iterator=((List<?>)tr.getTransferData(DataFlavor.javaFileListFlavor)).iterator(); iterator.hasNext();) {
                    Object o = iterator.next();
                    add_file((File)o);
                    dropEnd(e, true);
                    return;
                }
            }
            // Flavours are tried in the order the source offers them; the first one getDropObject
            // handles completes the drop.
            for(int i=0; i < flavors.length; i++) {
                if (getDropObject(e, flavors[i])) {
                    dropEnd(e, true);
                    return;
                }
            }
        }
        catch (Exception ex) {
            trace(ex);
        }
        dropEnd(e, false);
    }

    /**
     * Invalid EIDs are ignored; with an EDB the label shows the short caption, otherwise the EID
     * number.
     */
    private void dropEdbEID(EdbEID eid) {
        if (eid.isValid()) {
            if (edb != null) {
                add_object(getShortCaption(eid), eid);
            }
            else {
                add_object(String.valueOf(eid.get()), eid);
            }
        }
    }

    private void dropEdbDate(EdbDate date) {
        add_object(date.toString(), date);
    }


    /**
     * A datum with a valid EID becomes a reference label; otherwise each valid text part (English,
     * Japanese, pronunciation) becomes its own label.
     */
    private void dropEdbDatum(EdbDatum datum) {
        if (datum.eidIsValid()) {
            dropEdbEID(datum.eid());
        }
        else {
            if (datum.EnglishIsValid()) {
                add_string(datum.getEnglish(), true);
            }
            if (datum.JapaneseIsValid()) {
                add_string(datum.getJapanese(), true);
            }
            if (datum.PronounceIsValid()) {
                add_string(datum.getPronounce(), true);
            }
        }
    }

    /**
     * A pane with a valid EID is added as a reference; otherwise its datum's text parts are added.
     */
    private void dropEdbDatumPane(EdbDatumPane edo) {
        if (!edo.eidIsValid()) {
            dropEdbDatum(edo.getDatum());
        }
        else {
            dropEdbEID(edo.eid());
        }
    }

    /**
     * Every EID of a dropped catalogue becomes its own reference label.
     */
    private void dropEdbCatalogue(EdbCatalogue ca) {
        for(EdbEID eid: ca.eidList()) {
            dropEdbEID(eid);
        }
    }

    private void dropEdbColumnPane(EdbColumnPane cobj) {
        // collect is called before getTC so the TC reflects the pane; a pane without a TC adds
        // nothing.
        cobj.collect();
        EdbTC tc = cobj.getTC();
        if (tc == null) {
            return;
        }
        for (EdbDatum d: tc) {
            dropEdbDatum(d);
        }
    }

    //有効フレーバーの処理
    private boolean getDropObject(DropTargetDropEvent e, DataFlavor flavor) {
        // Reads the data for one flavour and adds it by payload type. Images, catalogues, EIDs,
        // dates, datum and column panes, and URLs are added directly; text flavours are read from
        // a String or a Reader. Returns false when reading fails or the flavour is not handled, so
        // the caller tries the next flavour.
        Transferable tr = e.getTransferable();
        Object o = null;
        try {
            o = tr.getTransferData(flavor);
        }
        catch (Exception ex) {
            trace(ex);
            return false;
        }
        if (o == null) {
            return false;
        }

        trace(flavor.getMimeType());
        // Dropped images get an empty caption and no file path.
        if (o instanceof Image) {
            add_object("", o);
            return true;
        }
        if (o instanceof EdbCatalogue) {
            dropEdbCatalogue((EdbCatalogue)o);
            return true;
        }
        if (o instanceof EdbEID) {
            dropEdbEID((EdbEID)o);
            return true;
        }
        if (o instanceof EdbDate) {
            dropEdbDate((EdbDate)o);
            return true;
        }
        if (o instanceof EdbDatumPane) {
            dropEdbDatumPane((EdbDatumPane)o);
            return true;
        }
        if (o instanceof EdbColumnPane) {
            dropEdbColumnPane((EdbColumnPane)o);
            return true;
        }
        // A URL that cannot be downloaded is still added as a label showing the URL.
        if (o instanceof URL) {
            if (!add_url((URL)o)) {
                add_object(((URL)o).toString(), o);
            }
            return true;
        }
        // Text is split into lines, each becoming a label; blank text adds nothing but still
        // counts as handled.
        if (flavor.isFlavorTextType()) {
            String str;
            Reader reader;
            BufferedReader buffReader;
            StringBuilder drag_text = new StringBuilder();
            if (o instanceof String) {
                try {
                    drag_text.append((String)o);
                    add_stringlist(readString(drag_text.toString()));
                }
                catch (Exception ex) {
                    trace(ex);
                    return false;
                }
                return true;
            }
            else if (o instanceof Reader) {
                try {
                    str = "";
                    // For a Reader payload the text is read again through the plain-text Unicode
                    // flavour's reader, and lines are re-joined with "\n".
                    reader = DataFlavor.getTextPlainUnicodeFlavor().getReaderForText(tr);
                    buffReader = new BufferedReader(reader);
                    while ((str = buffReader.readLine()) != null) {
                        drag_text.append(str).append("\n");
                    }
                    buffReader.close();
                    add_stringlist(readString(drag_text.toString()));
                }
                catch (Exception ex) {
                    trace(ex);
                    return false;
                }
                return true;
            }
            return false;
        }
        trace(flavor.getMimeType() + ": not supported.");
        return false;
    }

    //後始末
    private void dropEnd(DropTargetDropEvent e, boolean b_comp) {
        // Reports the drop result to the source, restores the background and re-lays out the
        // panel.
        e.dropComplete(b_comp);
        panel.setBackground(bgColor);
        refresh();
    }

    //----
    //Label
    //----
    //DnD追加処理
    public class LabelDropListener extends DropTargetAdapter {
        /**
         * Drop listener installed on string labels: when a text drag enters such a label after
         * start-up, the label is switched to its editor and the highlights are reset.
         */
        MyLabel parent;

        public LabelDropListener(MyLabel c) {
            parent = c;
        }

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            // Labels ignore drags while start-up is still running.
            if (loaded == 0) {
                return;
            }
            if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                // The comparison is by text, so the label being dragged, and any other label with
                // identical text, stays closed.
                if (parent.toString().equals(dragString)) {
                    return;
                }
                panel.setBackground(EdbGUI.SELECTION_COLOR);
                parent.setBackground(Color.blue);
                switchToEditor(parent);
                panel.setBackground(bgColor);
                refresh();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            parent.setBackground(bgColor);
        }

        @Override
        public void drop(DropTargetDropEvent e) {
            e.dropComplete(true);
            e.rejectDrop();
        }
    }

    //----
    //Textエリア
    //----
    private class LabelEditor extends JTextArea implements ActionListener, KeyListener, FocusListener, MouseListener, DropTargetListener {
        /**
         * Text editor that temporarily replaces a label. myText is the text at the moment the
         * editor was created and is what Rewind restores and what decides whether Rewind is
         * enabled.
         */
        MyLabel label;
        private String myText;
        private JPopupMenu pm; //ポップアップメニュー

        /**
         * The editor starts with the label's text and size, wraps at word boundaries and uses the
         * menu font.
         */
        LabelEditor(MyLabel c, String body, Dimension size) {
            label = c;
            myText = body;
            setText(body);
            setSize(size);
            setEditable(true);
            setLineWrap(true);
            setWrapStyleWord(true);
            setFont(EdbGUI.MENU_FONT);
            addKeyListener(this);
            addFocusListener(this);
            addMouseListener(this);
        }

        /**
         * Makes the caret visible at the start of the text after the editor has been swapped in.
         */
        public void setCaret() {
            getCaret().setVisible(true);
            getCaret().setDot(0);
        }

        /**
         * Hands the editor and its label to the panel, which writes the text back and restores the
         * label.
         */
        public void toLabel() {
            switchToLabel(label, this);
        }

        @Override
        public void focusGained(FocusEvent e) {}

        @Override
        public void focusLost(FocusEvent e) {}

        @Override
        public void keyPressed(KeyEvent e) {
        }

        //ESCまたは改行で編集終了
        @Override
        public void keyTyped(KeyEvent e) {
            char c = e.getKeyChar();
            if (c == '\u001b' ||
                c == '\n') {
                toLabel();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {}

        //DnD追加処理
        @Override
        public void drop(DropTargetDropEvent e) {
            e.dropComplete(true);
            e.rejectDrop();
        }

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            // Leaving the editor during a drag ends editing as well.
            toLabel();
        }

        @Override
        public void mouseClicked(MouseEvent e) {}

        //文字列属性の付与
        public void beAttributed(String s, String e) {
            // Inserts the closing mark at the selection end before the opening mark at the start,
            // so the start offset is not shifted by the first insert. For example, "abc" with "b"
            // selected becomes "a\^{b}c"; with no selection both marks land at the caret as
            // "\^{}". Insertion errors are ignored.
            int st = getSelectionStart();
            int en = getSelectionEnd();
            try {
                Document d = getDocument();
                d.insertString(en, e, null);
                d.insertString(st, s, null);
            }
            catch (Exception e1) {
            }
        }

        //ポップアップの表示
        private void mousePopupShow(MouseEvent e) {
            String s, text;
            String[] ss;
            int n;
            // Builds a new menu on each popup trigger. The one-line text is split on spaces into n
            // words; reverse and rotate are enabled only for valid text with more than one word,
            // and the selection-based items only when text is selected.
            pm = new JPopupMenu();
            s = getSelectedText();
            text = TextUtility.textToOneLine(getText());
            ss = text.split(" ");
            n = ss.length;

            pm.add(new EdbMenu.Item(EdbGUI.mlt_QuitEditting,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting"));
            pm.addSeparator();

            //文字列選択メニュー
            pm.add(new EdbMenu.Item(EdbGUI.mlt_Cut,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Cut", TextUtility.textIsValid(s)));
            pm.add(new EdbMenu.Item(EdbGUI.mlt_Copy,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Copy", TextUtility.textIsValid(s)));
            pm.add(new EdbMenu.Item(EdbGUI.mlt_Paste,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste", EdbCopyPanel.this.isPastable()));
            pm.add(new EdbMenu.Item(EdbGUI.mlt_Delete,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete", TextUtility.textIsValid(s)));

            //文字列回転メニュー (全文選択)
            pm.addSeparator();
            // Rewind is enabled once the current one-line text differs from the text the editor
            // started with.
            pm.add(new EdbMenu.Item(EdbGUI.mlt_Rewind,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Rewind", !myText.equals(text)));
            pm.add(new EdbMenu.Item(EdbGUI.mlt_ReverseOrder,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder", TextUtility.textIsValid(text) && n > 1));
            pm.add(new EdbMenu.Item(EdbGUI.mlt_RotateLeft,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft", TextUtility.textIsValid(text) && n > 1));
            pm.add(new EdbMenu.Item(EdbGUI.mlt_RotateRight,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight", TextUtility.textIsValid(text) && n > 1));

            //文字列属性メニュー (選択文字に対する処理)
            pm.addSeparator();
            pm.add(new EdbMenu.Item(EdbGUI.mlt_Superscript,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Superscript")); // \\^{ }
            pm.add(new EdbMenu.Item(EdbGUI.mlt_Subscript,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Subscript")); // \\_{ }
            pm.add(new EdbMenu.Item(EdbGUI.mlt_MathFormula,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula")); // \\M{ }
            pm.add(new EdbMenu.Item(EdbGUI.mlt_TechTerm,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm")); // \\N{ }
            pm.add(new EdbMenu.Item(EdbGUI.mlt_DeleteLine,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine")); // \\D{ }
            pm.add(new EdbMenu.Item(EdbGUI.mlt_InsertMark,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark")); // \\I{ }

            //表示
            if (pm.getComponentCount() > 0) {
                pm.show(e.getComponent(),
                        e.getX()+8, e.getY());
            }
            else {
                pm = null;
            }
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Editor popup commands: Cut, Copy and Paste resolve to JTextArea's inherited methods,
            // whose names shadow the panel's own paste inside this inner class; the markup
            // commands wrap the selection with beAttributed.
            switch(ae.getActionCommand()) {
            case "jp.ac.ixteria.edb.gui.EdbGUI.QuitEditting":
                toLabel();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Cut":
                cut();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
                copy();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
                paste();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
                delete();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Rewind":
                rewind();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.ReverseOrder":
                reverse();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.RotateLeft":
                rotateLeft();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.RotateRight":
                rotateRight();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Superscript":
                beAttributed("\\^{","}");
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Subscript":
                beAttributed("\\_{", "}");
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.MathFormula":
                beAttributed("\\M{", "}");
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.TechTerm":
                beAttributed("\\N{", "}");
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.DeleteLine":
                beAttributed("\\D{", "}");
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.InsertMark":
                beAttributed("\\I{", "}");
                break;
            default:
                EdbGUI.defaultActionPerformed(ae);
                break;
            }
        }

        /**
         * Restores the original text padded with one space on each side.
         */
        public void rewind() {
            setText(" "+myText+" ");
        }

        public boolean pastable() {
            return isPastable();
        }

        /**
         * Replaces the whole text with four spaces, which become the label's text once editing
         * ends.
         */
        public void delete() {
            setText("    ");
        }

        public void reverse() {
            // Reverses the word order of the one-line text; for example, words "a b c" come back
            // in the order c, b, a, padded with spaces.
            String text = TextUtility.textToOneLine(getText());
            String[] ss = text.split(" ");
            String s = "";
            for (int i=ss.length-1; i>=0; i--) {
                s += (" "+ss[i]);
            }
            setText(" "+TextUtility.textToOneLine(s)+" ");
        }

        public void rotateLeft() {
            // Moves the first word to the end, so words "a b c" become b, c, a.
            String text = TextUtility.textToOneLine(getText());
            String[] ss = text.split(" ");
            String s = "";
            for (int i=1; i<ss.length; i++) {
                s += (" "+ss[i]);
            }
            s += (" "+ss[0]);
            setText(" "+TextUtility.textToOneLine(s)+" ");
        }

        public void rotateRight() {
            // Moves the last word to the front, so words "a b c" become c, a, b.
            String text = TextUtility.textToOneLine(getText());
            String[] ss = text.split(" ");
            String s = "";
            s += (" "+ss[ss.length-1]);
            for (int i=0; i<ss.length-1; i++) {
                s += (" "+ss[i]);
            }
            setText(" "+TextUtility.textToOneLine(s)+" ");
        }

        //Mouse Popup
        @Override
        public void mousePressed(MouseEvent e) {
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

        @Override
        public void mouseEntered(MouseEvent e) {}

        @Override
        public void mouseExited(MouseEvent e) {}
    }

    //----------------------
    //Labels and properties
    //---------------------
    private class MyLabel extends JLabel implements ActionListener, Transferable, DragGestureListener, DragSourceListener, PopupMenuListener, MouseListener {
        //parameter
        String myText; //EID変換したテキスト
        /**
         * myType holds the type text shown as tooltip, which most branches below compare against;
         * myHtml is the HTML form of the text used when re-wrapping; filepath is set only for
         * labels backed by a saved file.
         */
        String myType; //ToolTipsの表示内容
        String myHtml; //Htmlに書き換えられたJLabel用テキスト
        String filepath = null; //画像ファイルのパス
        //dragObject
        EdbEID myEID = EdbEID.NULL;
        /**
         * myState is the panel's loaded value when this label was built; 0 marks a start-up label,
         * which gets no editor, drop target or drag support.
         */
        int myState; //生成時の読み込み状態
        /**
         * Filled asynchronously by findMatch threads; the copy-on-write list allows those threads
         * to add while the popup or hover code iterates it, and it is null for labels that are not
         * names.
         */
        List<EdbEID> nameEids; //名称と一致する情報のEID
        DropTarget dropTarget;
        /**
         * The payload that drives typing, menus and drag flavours: the text itself, or an Image,
         * URL, EdbEID, EdbDate, EdbTuple or another dropped object.
         */
        Object target; //dragtype
        LabelEditor myEditor;
        /**
         * bDragged toggles on each recognised gesture and is reset when the drag ends; popupMenu
         * is non-null only while this label's popup is open, which suppresses double-click
         * actions.
         */
        boolean bDragged = false;
        boolean bEditor = false;
        JPopupMenu popupMenu = null;

        /**
         * Popup commands specific to labels; actionPerformed matches them alongside the shared
         * EdbGUI commands.
         */
        final static String Act_ConvertToEID = "jp.ac.ixteria.edb.gui.EdbCopyPanel.MyLabel.ConvertToEID";
        final static String Act_RevertToNumber = "jp.ac.ixteria.edb.gui.EdbCopyPanel.MyLabel.RevertToNumber";
        final static String Act_RegistToEDB = "jp.ac.ixteria.edb.gui.EdbCopyPanel.MyLabel.RegistToEDB";
        final static String Act_ViewCatalogue = "jp.ac.ixteria.edb.gui.EdbCopyPanel.MyLabel.ViewCatalogue";

        //Entrance
        MyLabel(String body) {
            // Each constructor goes through initialize; the path variant records the saved file
            // first, because set_target checks it to tell certificates from images.
            initialize(body, null);
        }

        MyLabel(String body, Object target) {
            initialize(body, target);
        }

        MyLabel(String body, Object target, String path) {
            filepath = path;
            initialize(body, target);
        }

        @Override
        public String toString() {
            // Returns the label text, which LabelDropListener compares with dragString.
            return myText;
        }

        public void setColor(Color c) {
            setForeground(c);
        }

        //init_label(初期設定)
        private void initialize(String body, Object target) {
            // Sets the look, snapshots loaded, classifies the content, and for labels created
            // after start-up adds drop, drag and editor support.
            setBorder(EdbGUI.etchedBorder);
            super.setFont(EdbGUI.MENU_FONT);
            super.setBackground(null);
            // The first label created after start-up clears the start-up labels here, before the
            // caller adds it, so the new label itself survives; loaded then becomes 2 and no later
            // label clears the panel.
            myState = loaded;
            if (loaded == 1) {
                clearMessage();
                loaded = 2;
            }
            set_target(body, target);
            // Editing paths rely on this: myEditor stays null for start-up labels, and both
            // mouseClicked and makePopup check myState before offering editing.
            if (myState != 0) {
                // Only plain-text labels that are not URLs become drop targets for text drags.
                if (this.target instanceof String) {
                    if (!myType.equals("データ型：URL")) {
                        dropTarget = new DropTarget();
                        try {
                            dropTarget.addDropTargetListener(new LabelDropListener(this));
                        }
                        catch (TooManyListenersException e) {
                            trace(e);
                        }
                        setDropTarget(dropTarget);
                    }
                }
                EdbDnD.createDefaultDragGestureRecognizer(this,
                                                          DnDConstants.ACTION_COPY,
                                                          this);
                // The editor is created once and refreshed with the current text and size each
                // time getEditor is called.
                myEditor = new LabelEditor(this, myText, getSize());
            }
            addMouseListener(this);
        }

        //テキストから属性の識別
        private void set_target(String body, Object target) {
            // Sets the text and classifies it. Without a target the text itself becomes the target
            // and its type comes from EdbText. An Image target gets a thumbnail and an image or
            // certificate type, and other targets are typed by their text. The type then selects
            // reference conversion, tuple, URL, name search or date handling, and the final type
            // becomes the tooltip.
            if (body == null) {
                myText = "";
            }
            else {
                myText = body;
            }
            setLabel(myText);
            setForeground(Color.black);

            // A null body becomes the empty string, but this.target keeps the original body
            // reference, which may be null.
            if (target == null) {
                this.target = body;
                myType = EdbText.get_jtextType(edb, body);
            }
            else {
                if (target instanceof Image) {
                    Image i = (Image)target;
                    // The thumbnail is 100 pixels wide; a height of -1 keeps the aspect ratio, and
                    // hint 0 is Image.SCALE_DEFAULT.
                    super.setIcon(new ImageIcon(i.getScaledInstance(100, -1, 0)));
                    if (filepath == null) {
                        myType = "データ型：画像";
                    }
                    else if (filepath.endsWith(".crt")) {
                        // An image icon backed by a ".crt" file is how add_certificate marks
                        // certificate labels.
                        myType = "データ型：証明書";
                    }
                    else {
                        myType = "データ型：画像";
                    }
                }
                else {
                    myType = EdbText.get_jtextType(edb, myText);
                }
                this.target = target;
            }
            // A reference text or an EdbEID target is converted to a caption right away;
            // afterwards the type text carries the EID in parentheses, so later checks for
            // references rely on the EdbEID target.
            if (myType.equals("データ型：参照") ||
                this.target instanceof EdbEID) {
                //参照型 lookup info
                toEID();
            }
            else if (target instanceof EdbTuple) {
                setForeground(tupleColor);
                myType = "データ型：登録情報";
            }
            else if (myType.equals("データ型：URL")) {
                setForeground(Color.blue);
            }
            else if (myType.equals("データ型：名称")) {
                // Name labels start background searches for matching entries as soon as they are
                // created.
                setForeground(nameColor);
                findMatch(); //名称情報のWHOIS検索
            }
            else if (myType.equals("データ型：日付") ||
                     this.target instanceof EdbDate) {
                setForeground(Color.blue);
                // Date text is replaced by a parsed EdbDate target when it parses, so dragging
                // offers the date flavour.
                if (this.target instanceof String) {
                    EdbDate date = EdbText.toDate(body);
                    if (date != null) {
                        this.target = date;
                    }
                }
            }
            setToolTipText(myType);
        }

        //名前で登録情報を検索
        public void findMatch() {
            // Decides between organisation and person by the text's suffix, then starts one thread
            // per search, all adding to nameEids, so menus and hints show whatever has arrived
            // when they are opened. The same EID may be added by several searches.
            String nameXN = "person";
            // Any matching suffix switches the kind; later matches do not switch it back.
            for (int i=0; i<ORGS_PATTERN.size(); i++) {
                if (myText.endsWith(ORGS_PATTERN.get(i).toString())) {
                    nameXN = "organization";
                }
            }
            // A new list is created on each call, so results from earlier calls are dropped.
            nameEids = new CopyOnWriteArrayList<>();
            if (nameXN.equals("organization")) {
                // An organisation name with several space-separated words is searched word by word
                // and as a whole; a single-word organisation name starts no search and nameEids
                // stays empty.
                String[] ss = myText.split(" ");
                if (ss.length > 1) {
                    for (int i=0; i<ss.length; i++) {
                        String name = ss[i];
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                nameEids.addAll(edbWhois(edb,
                                                         name,
                                                         "organization"));
                            }
                        };
                        thread.start();
                    }
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            nameEids.addAll(edbWhois(edb,
                                                     myText,
                                                     "organization"));
                        }
                    };
                    thread.start();
                }
            }
            else {
                // A single-word person name is tried at every split point; for example, "abcd"
                // searches "a bcd", "ab cd" and "abc d" as persons.
                if (myText.split(" ").length == 1) {
                    // Together with the three whole-text searches below, a name of length L starts
                    // L - 1 + 3 threads; "abcd" starts six.
                    for (int i=1; i<myText.length(); i++) {
                        final String name = myText.substring(0,i) +
                            " " + myText.substring(i, myText.length());
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                nameEids.addAll(edbWhois(edb,
                                                         name,
                                                         "person"));
                            }
                        };
                        thread.start();
                    }
                }
                else {
                    // A multi-word person name searches each word as an organisation.
                    String[] ss = myText.split(" ");
                    if (ss.length > 1) {
                        for (int i=0; i<ss.length; i++) {
                            final String name = ss[i];
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    nameEids.addAll(edbWhois(edb,
                                                             name,
                                                             "organization"));
                                }
                            };
                            thread.start();
                        }
                    }
                }
                // Every person-path name is also searched as a whole against person, organisation
                // and city.
                for (int i=0; i<matchXN.length; i++) {
                    final String xn = matchXN[i];
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            nameEids.addAll(edbWhois(edb,
                                                     myText,
                                                     xn));
                        }
                    };
                    thread.start();
                }
            }
        }

        public boolean isEditor() {
            return bEditor;
        }

        /**
         * Refreshes the editor with the current text and label size before it is swapped in.
         */
        public LabelEditor getEditor() {
            myEditor.setText(myText);
            myEditor.setSize(getSize());
            return myEditor;
        }

        public void setEditState(boolean b) {
            // Leaving edit mode reclassifies the edited text with the text itself as the target,
            // so an edited reference or date is typed again from its text.
            bEditor = b;
            if (!bEditor) {
                set_target(myText, myText);
                setBackground(null);
            }
        }

        //文字データのセット
        @Override
        public void setText(String s) {
            // Keeps myText in step with the displayed HTML; switchToLabel relies on this to store
            // the edited text.
            myText = s;
            setLabel(s);
        }

        //LongTextにより打切り
        private void setLabel(String s) {
            EdbDoc doc = null;
            // Without an EDB, or for start-up labels, the raw text is used as the label HTML.
            myHtml = s;
            // With an EDB, the text is rendered through the EDB's HTML document generator so that
            // it displays as text rather than as markup.
            if (edb != null && myState != 0) {
                doc = EdbDoc.getInstance(edb, HTML.class);
                //HTMLされないように調整
                if (s.startsWith("/")) {
                    // Text starting with "/" is padded with a non-breaking space on both sides
                    // before rendering.
                    doc.puts("&nbsp;");
                    doc.print(new EdbDoc.Text(s));
                    doc.puts("&nbsp;");
                }
                else {
                    doc.print(new EdbDoc.Text(s));
                }
                myHtml = doc.getSequence().toString();
            }
            if (myHtml == null) {
                myHtml = s;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            // The text is wrapped in a fixed-width table once the label's own width plus 16
            // reaches the wrap width; for example, with labelWidth 468 a label 460 wide wraps and
            // one 200 wide stays on one line.
            if (getWidth()+16 >= labelWidth) {
                sb.append("<table width=\"")
                  .append(labelWidth)
                  .append("\"><tr><td>")
                  .append(myHtml)
                  .append("</td></tr>");
            }
            else {
                sb.append(myHtml);
            }
            sb.append("</html>");
            super.setText(sb.toString());
        }

        //LongTextにより打切り
        public void setWidth(int width) {
            // Re-applies the width rule of setLabel with a new width, reusing the stored myHtml
            // instead of rendering the text again.
            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            if (getWidth()+16 >= width) {
                sb.append("<table width=\"")
                  .append(width)
                  .append("\"><tr><td>")
                  .append(myHtml)
                  .append("</td></tr>");
            }
            else {
                sb.append(myHtml);
            }
            sb.append("</html>");
            super.setText(sb.toString());
        }

        //EIDをキャプションに変換
        private String getCaption() {
            // Non-numeric text is kept and only takes myEID from an EdbEID target; numeric text
            // that the EDB knows as an EID sets myEID and returns its short caption, so "12345"
            // shows the caption of EID 12345. Other numbers stay as they are.
            if (!TextUtility.textIsInteger(myText)) {
                //名称によるEID指定
                if (target instanceof EdbEID) {
                    myEID = (EdbEID)target;
                }
                return myText;
            }
            // Integer.parseInt runs only after textIsInteger has accepted the text.
            if (EdbText.isEID(edb, Integer.parseInt(myText))) {
                myEID = new EdbEID(Integer.parseInt(myText));
                return getShortCaption(myEID);
            }
            return myText;
        }

        //テキストの消去
        private void delete() {
            deleteText(this);
        }

        //クリップボードにコピー
        private void mycopy() {
            if (!TextUtility.textIsValid(myText)) return;
            EdbGUI.clipboardPutString(myText, null);
        }

        //ラベル追記
        private void split(char sp) {
            // The pieces are inserted after this label, which itself stays unchanged.
            add_stringlist(this, EdbCSV.parsetoarray(myText, sp));
        }

        //EDB内情報をOpen
        private void openeid() {
            if (edb != null) {
                EdbTupleBrowser.openTupleBrowser(edb, myEID);
            }
        }

        //Web経由の情報をOpen
        private void openwebeid() {
            // Without an EDB a web URL for the EID is built and opened directly.
            if (edb != null) {
                EdbBrowser.openWebBrowser(edb, myEID);
            }
            else {
                EdbFile.openURL(edb, EDB.createWebBrowserURL(myEID).toString());
            }
        }

        //登録情報をOpen
        private void opentuple() {
            ((EdbTuple)target).getBase().setAvailable(true);
            // The editor receives the whole text and then each CSV piece of it as candidates.
            EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb, (EdbTuple)target);
            if (tb != null) {
                tb.addCandidateString(myText);
                List<String> ss = EdbCSV.parsetoarray(myText);
                for (String s: ss) {
                    tb.addCandidateString(s);
                }
            }
        }

        //Editor Switch
        private void editStart() {
            switchToEditor(this);
        }

        //テキストからEID型へのスイッチ
        private void toEID() {
            // Converts the current text to a reference. A string target is replaced by myEID; the
            // type text, colour and tooltip mark the label as a reference.
            myText = getCaption();
            if (target instanceof String) {
                target = myEID;
            }
            setLabel(myText);
            myType = "データ型：参照("+myEID+")";
            setForeground(Color.blue);
            setToolTipText(myType);
        }

        //EIDのtoEID
        private void toEID(EdbEID eid) {
            // Used by the name-match menu: the chosen EID replaces the text with its short
            // caption.
            myEID = eid;
            myText = getShortCaption(myEID);
            if (target instanceof String) {
                target = myEID;
            }
            setLabel(myText);
            myType = "データ型：参照("+myEID+")";
            setForeground(Color.blue);
            setToolTipText(myType);
        }

        //EIDから数値型への変更
        private void backtonum() {
            // Shows the EID number as orange integer text with a string target, so the Convert to
            // EID item is offered again.
            myText = myEID.toString();
            setLabel(myText);
            target = myText;
            myType = "データ型：整数";
            setForeground(Color.orange);
            setToolTipText(myType);
        }

        //登録情報の追加Edit
        private void addTable(EdbEID eid) {
            if (edb == null) {
                return;
            }
            // Opens an editor for a new tuple of the chosen table, seeded with this label's text.
            EdbTable ti = edb.getTable(eid);
            EdbTuple tuple = ti.createTuple();
            tuple.getBase().setAvailable(true);
            EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb, tuple);
            if (tb != null) {
                tb.addCandidateString(myText);
                List<String> ss = EdbCSV.parsetoarray(myText);
                // CSV pieces are added as further candidates only when the text splits into more
                // than one piece.
                if (ss.size() == 1) {
                    return;
                }
                for (String s: ss) {
                    tb.addCandidateString(s);
                }
            }
        }

        private void view_catalogue() {
            if (edb == null) {
                return;
            }
            // Opens all collected name matches together, used when they do not fit in the popup
            // submenu.
            EdbCatalogue ca = new EdbCatalogue(edb);
            for (EdbEID i: nameEids) {
                ca.add(i);
            }
            EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
        }

        //シンプルクリック2ならば
        private boolean isPopupShown() {
            return popupMenu != null;
        }

        /**
         * A plain left double-click while no popup is open and the event is not itself a popup
         * trigger.
         */
        private boolean isSimpleButton1Click2(MouseEvent e) {
            return (e.getButton() == MouseEvent.BUTTON1 &&
                    !isPopupShown() &&
                    !e.isPopupTrigger() &&
                    e.getClickCount() == 2);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // Start-up labels respond only to a double-click, which opens the usage page held in
            // usageHP.
            if (myState == 0) {
                if (isSimpleButton1Click2(e)) {
                    EdbFile.openURL(edb, usageHP);
                }
                return;
            }
            // A double-click browses a reference, opens a URL, edits a draft tuple, or switches
            // text and date labels to the editor, checked in that order.
            if (isSimpleButton1Click2(e)) {
                if (target instanceof EdbEID) {
                    openeid();
                }
                else if (myType.equals("データ型：URL")) {
                    EdbFile.openURL(edb, myText);
                }
                else if (target instanceof EdbTuple) {
                    opentuple();
                }
                else if (target instanceof String ||
                         target instanceof EdbDate) {
                    editStart();
                }
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            // Highlights the label and shows help text for its type; the checks run in a fixed
            // order, so an EdbEID target is described as a reference even if its type text says
            // otherwise.
            setBackground(Color.BLUE);
            EdbCursor.setHandCursor(e);
            EdbGUI.clearAssistanceMessage();
            if (myType.equals("データ型：画像")) {
                EdbGUI.showAssistanceMessage(new MLText("選択された項目は画像です．",
                                                        "Selected item is a picture."));
                EdbGUI.showAssistanceMessage(new MLText("【画像】のテーブルの [本体] に貼付けることができます．",
                                                        "This item can be pasted to 【Picture】.[body]."));
            }
            else if (myType.equals("データ型：証明書")) {
                EdbGUI.showAssistanceMessage(new MLText("選択された項目は証明書です．",
                                                        "Selected item is a certificate."));
                EdbGUI.showAssistanceMessage(new MLText("【個人】のテーブルの [証明書] に貼付けることができます．",
                                                        "This item can be pasted to 【Person】.[certificate]."));
            }
            else if (myType.equals("データ型：参照") ||
                     target instanceof EdbEID) {
                // Reached only for EdbEID targets in practice, because reference-typed text is
                // converted to an EdbEID target in set_target.
                EdbGUI.showAssistanceMessage(new MLText(getMainCaption((EdbEID)target)));
                EdbGUI.showAssistanceMessage(new MLText("選択された項目はEIDにより割り当てられた参照型のテキストです．",
                                                        "Selected item is a reference."));
                EdbGUI.showAssistanceMessage(new MLText("(参照)⇒ と表示された項目に貼付けることができます．",
                                                        "Selected item can be pasted to (Refer)⇒[   ]"));
                EdbGUI.showAssistanceMessage(new MLText("ダブルクリックにより情報を閲覧することができます．",
                                                        "Double click, then browse the reference information."));
                EdbGUI.showAssistanceMessage(new MLText("EID（数値）に戻す場合は，ポップアップメニューの [数値に戻す] を選択してください．",
                                                        "To revert to numerical number, please select [Revert to Number] of popup-menu."));
            }
            else if (target instanceof EdbTuple) {
                EdbGUI.showAssistanceMessage(new MLText("選択された項目は新規に登録することができる情報です．",
                                                        "Selected item is new updatable information."));
                EdbGUI.showAssistanceMessage(new MLText("ダブルクリックにより編集画面を開くことができます．",
                                                        "Double click, the open the editting window."));
            }
            else if (myType.equals("データ型：URL")) {
                EdbGUI.showAssistanceMessage(new MLText("選択された項目はURL情報です．",
                                                        "Selected item is a URL."));
                EdbGUI.showAssistanceMessage(new MLText("ダブルクリックによりサイトを開くことができます．",
                                                        "Double click, then open the web page pointed by URL."));
            }
            else if (myType.equals("データ型：名称")) {
                EdbGUI.showAssistanceMessage(new MLText("選択された項目は名称です．",
                                                        "Selected item is a name."));
                // nameEids is set for every name-typed label by findMatch, and its size grows as
                // the search threads report.
                if (nameEids.size() > 0) {
                    EdbGUI.showAssistanceMessage(new MLText("EDBに登録されている情報とマッチする項目が見つかりました．",
                                                            "Matched information was found on EDB."));
                    EdbGUI.showAssistanceMessage(new MLText("右クリックの [マッチした候補に変換] から候補を選択し，参照型のテキストに変換することができます．",
                                                            "To convert to reference, please select [Replace with matched candidate] of popup-menu."));
                }
            }
            else if (myType.equals("データ型：日付") ||
                     target instanceof EdbDate) {
                EdbGUI.showAssistanceMessage(new MLText("選択された項目は日付型のテキストです．",
                                                        "Selected item is a date."));
                EdbGUI.showAssistanceMessage(new MLText("(日付) と表示された項目に貼付けることができます．",
                                                        "This item can be pasted to (Date)."));
            }
            else if (myType.equals("データ型：整数") &&
                     target instanceof String &&
                     edb != null &&
                     EdbText.EIDisValid(edb, Integer.parseInt(myText))) {
                // The && chain tests the integer type before parsing, so parseInt only sees text
                // already typed as an integer.
                EdbGUI.showAssistanceMessage(new MLText("選択された項目は EID として登録されている数値です．",
                                                        "Selected item is a EID."));
                EdbGUI.showAssistanceMessage(new MLText("対応する EID に対する参照型テキストに変換する場合は，ポップアップメニューの [EIDに変換] を選択してください．",
                                                        "To convert to EID, please select [Convert to EID] of popup-menu."));
            }
            else {
                EdbGUI.showAssistanceMessage(new MLText("テキストのドロップ もしくは ポップアップメニューの [ペースト] からテキストを追加することができます．テキストファイルや EXCEL, WORD ファイルをドロップすることもできます．",
                                                        "New item can be appended by drop of text, paste of popup-menu. And text-file, EXCEL, and WORD file can be dropped."));
                EdbGUI.showAssistanceMessage(new MLText("また，テキストのドラッグにより他のテキスト部にコピーすることができます．",
                                                        "Drag-and-Drop is enabled."));
                EdbGUI.showAssistanceMessage(new MLText("追加されたテキストはダブルクリックにより編集することができます．",
                                                        "Added text can be editted by double click."));
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            setBackground(null);
            EdbGUI.clearAssistanceMessage();
            EdbGUI.showAssistanceMessage(new MLText("テキストのドロップ もしくは ポップアップメニューの [ペースト] からテキストを追加することができます．テキストファイルや EXCEL, WORD ファイルをドロップすることもできます．",
                                                    "New item can be appended by drop of text, paste of popup-menu. And text-file, EXCEL, and WORD file can be dropped."));
            EdbGUI.showAssistanceMessage(new MLText("また，テキストのドラッグにより他のテキスト部にコピーすることができます．",
                                                    "Drag-and-Drop is enabled."));
            EdbGUI.showAssistanceMessage(new MLText("追加されたテキストはダブルクリックにより編集することができます．",
                                                    "Added text can be editted by double click."));
        }

        //ポップアップメニューの表示
        private void showPopup(MouseEvent e) {
            // Builds a fresh popup for every trigger and shows it at the mouse position.
            Component com = (Component) e.getSource();
            makePopup(e);
            popupMenu.show(com, e.getX(), e.getY());
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            // Clearing popupMenu when the menu closes lets double-clicks work again.
            popupMenu = null;
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            popupMenu = null;
        }

        //ポップアップメニューの追加
        private void makePopup(MouseEvent e) {
            // Items depend on the target type and on myState; start-up labels get only paste,
            // clear, delete, rearrange and the type-independent entries.
            popupMenu = new JPopupMenu();
            popupMenu.addPopupMenuListener(this);

            //Paste ------------
            if (EdbCopyPanel.this.isPastable()) {
                popupMenu.add(newMI(EdbGUI.mlt_Paste,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.Paste"));
            }

            //Clear ------------
            popupMenu.add(newMI(EdbGUI.mlt_Clear,
                                this, "jp.ac.ixteria.edb.gui.EdbGUI.Clear"));

            //Edit for String --
            if (target instanceof String ||
                target instanceof EdbDate) {
                // Editing is offered only for labels built after start-up, which are the only ones
                // with an editor.
                if (myState != 0) {
                    popupMenu.add(newMI(EdbGUI.mlt_Edit,
                                        this, "jp.ac.ixteria.edb.gui.EdbGUI.Edit"));
                }
            }

            //EDBに情報を登録 --
            if (target instanceof EdbTuple) {
                popupMenu.add(newMI(new MLText("EDBに登録", "Register to EDB"),
                                    this, Act_RegistToEDB));
            }

            //Open -------------
            if (myType.equals("データ型：参照") ||
                target instanceof EdbEID) {
                if (edb != null) {
                    popupMenu.add(newMI(EdbGUI.mlt_ref_Browse(myEID),
                                        this,
                                        "jp.ac.ixteria.edb.gui.EdbGUI.Browse"));
                }
                popupMenu.add(newMI(EdbGUI.mlt_ref_BrowseWeb(myEID),
                                    this,
                                    "jp.ac.ixteria.edb.gui.EdbGUI.BrowseWeb"));
            }

            //Open for URL -----
            if (myType.equals("データ型：URL")) {
                popupMenu.add(newMI(EdbGUI.mlt_BrowseURL,
                                    this, "jp.ac.ixteria.edb.gui.EdbGUI.BrowseURL"));
            }

            //コピー（文字列型のみ対応）
            if (target instanceof String) {
                if (myState != 0) {
                    popupMenu.add(newMI(EdbGUI.mlt_Copy,
                                        this,
                                        "jp.ac.ixteria.edb.gui.EdbGUI.Copy"));
                }
            }

            //convert to EID
            if (myType.equals("データ型：整数") &&
                target instanceof String &&
                edb != null &&
                EdbText.EIDisValid(edb, Integer.parseInt(myText))) {
                popupMenu.add(newMI(new MLText("EIDに変換", "Convert to EID"),
                                    this, Act_ConvertToEID));
            }

            //revert to number
            if (myType.equals("データ型：参照") ||
                target instanceof EdbEID) {
                popupMenu.add(newMI(new MLText("数値に戻す", "Revert to Number"),
                                    this, Act_RevertToNumber));
            }

            //Delete -----------
            popupMenu.add(newMI(EdbGUI.mlt_Delete, this, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));

            //再配置 -------------
            popupMenu.add(newMI(new MLText("再配置", "Rearrange"),
                                this, Act_Rearrange));

            //EDBにデータを登録
            if (target instanceof String) {
                if (myState != 0) {
                    makeRegistMenu(e, popupMenu);
                }
            }

            //項目 分割
            if (target instanceof String) {
                if (myState != 0) {
                    makeSplitMenu(popupMenu);
                }
            }

            //EID選択
            if (myType.equals("データ型：名称")) {
                if (myState != 0) {
                    makeNameMenu(e, popupMenu);
                }
            }
        }

        //アクションの割り当て
        final EdbGUI.ActCmdWithArgs Act_AddTable = new EdbGUI.ActCmdWithArgs(EdbCopyPanel.class.getName()+".MyLabel.AddTable");
        /**
         * Commands carrying an argument (table EID, separator character or chosen EID): create
         * encodes the argument into the command string and parse returns the decoded arguments, or
         * null when the command is of another kind.
         */
        final EdbGUI.ActCmdWithArgs Act_Split = new EdbGUI.ActCmdWithArgs(EdbCopyPanel.class.getName()+".MyLabel.Split");
        final EdbGUI.ActCmdWithArgs Act_ToEID = new EdbGUI.ActCmdWithArgs(EdbCopyPanel.class.getName()+".MyLabel.ToEID");

        //項目選択
        @Override
        public void actionPerformed(ActionEvent ae) {
            EdbGUI.ActCmdWithArgs acwa;
            // Fixed commands are matched first; parameterised ones are decoded in the default
            // branch.
            String cmd = ae.getActionCommand();
            switch(cmd) {
            case "jp.ac.ixteria.edb.gui.EdbGUI.Copy":
                mycopy();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Paste":
                EdbCopyPanel.this.addMessage(EdbCopyPanel.this.paste());
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Clear":
                EdbCopyPanel.this.clearMessage();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Delete":
                delete();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Browse":
                openeid();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.BrowseWeb":
                openwebeid();
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.BrowseURL":
                EdbFile.openURL(edb, myText);
                break;
            case "jp.ac.ixteria.edb.gui.EdbGUI.Edit":
                editStart();
                break;
            case Act_Rearrange:
                refresh();
                break;
            case Act_ConvertToEID:
                toEID();
                break;
            case Act_RevertToNumber:
                backtonum();
                break;
            case Act_RegistToEDB:
                opentuple();
                break;
            case Act_ViewCatalogue:
                view_catalogue();
                break;
            default:
                // Each decoded argument is applied in turn; an empty split argument is skipped.
                if ((acwa = Act_AddTable.parse(cmd)) != null) {
                    for (String s: acwa) {
                        addTable(new EdbEID(TextUtility.textToInteger(s)));
                    }
                }
                else if ((acwa = Act_Split.parse(cmd)) != null) {
                    for (String s: acwa) {
                        if (s.length() > 0) {
                            split(s.charAt(0));
                        }
                    }
                }
                else if ((acwa = Act_ToEID.parse(cmd)) != null) {
                    for (String s: acwa) {
                        toEID(new EdbEID(TextUtility.textToInteger(s)));
                    }
                }
                else {
                    EdbGUI.defaultActionPerformed(ae);
                }
                break;
            }
        }

        //登録情報メニュー作成
        private void makeRegistMenu(MouseEvent e, JPopupMenu p) {
            if (edb == null) {
                return;
            }
            // Items per submenu are limited by the screen height below the click at 30 pixels per
            // item; for example, a 1080-pixel screen clicked at y 600 gives 16 items before an
            // "(others...)" submenu continues the list.
            int MENU_MAX_ITEMS = (EdbGUI.getScreenHeight() - e.getY()) / 30;
            EdbMenu spm = new EdbMenu(new MLText("新規登録", "New Information"));
            EdbMenu m;
            EdbMenu cm = spm;
            int num = 0;
            for (int i=0; i<l_tableeid.size() &&
                     i<l_tablecap.size(); i++) {
                EdbEID eid = l_tableeid.get(i);
                String dsp = "【" + l_tablecap.get(i) + "】";
                // Each overflow adds a nested submenu and continues filling it, so long table
                // lists form a chain of submenus.
                if (num >= MENU_MAX_ITEMS) {
                    cm.add(m = new EdbMenu(new MLText("(その他...)", "(others...)")));
                    cm = m;
                    num = 0;
                }
                cm.add(newMI(new MLText(dsp),
                         this, Act_AddTable.create(eid.toString())));
                num++;
            }
            p.add(spm);
        }

        //--------------
        // 文字列の分割
        //--------------
        private void makeSplitMenu(JPopupMenu p) {
            //SPLIT情報のカウント
            int count = 0;
            // Counts separator occurrences as split pieces minus one over all candidates; trailing
            // separators give no piece, so "a,b," counts one comma.
            for (int i=0; i<SPLIT_PATTERN.length(); i++) {
                count += myText.split("\\Q" + SPLIT_PATTERN.charAt(i)).length - 1;
            }
            if (count > 0) {
                EdbMenu spm = new EdbMenu(new MLText("文字列の分割", "Split String"));
                for (int i=0; i<SPLIT_PATTERN.length(); i++) {
                    char split_char = SPLIT_PATTERN.charAt(i);
                    // One item per separator that actually splits the text; the tab is shown as
                    // \t.
                    if (myText.split("\\Q" + split_char).length > 1) {
                        String dsp = ""+split_char;
                        if (split_char == '\t') {
                            dsp = "\\t";
                        }
                        spm.add(newMI(new MLText("["+dsp+"]で分割", "Split by ["+dsp+"]"),
                                      this,
                                      Act_Split.create(""+split_char)));
                    }
                }
                p.add(spm);
            }
        }

        //名前一致メニュー作成
        private void makeNameMenu(MouseEvent e, JPopupMenu p) {
            if (edb == null) {
                return;
            }
            // Same height rule as makeRegistMenu; for example, a 1080-pixel screen clicked at y
            // 900 leaves room for 6 items.
            int MENU_MAX_ITEMS = (EdbGUI.getScreenHeight() - e.getY()) / 30;
            EdbMenu spm = new EdbMenu(new MLText("マッチした候補に変換", "Replace with matched candidate"));
            // When more matches exist than fit, only the first ones are listed, followed by an
            // item that opens all of them in a catalogue.
            if (nameEids.size() > MENU_MAX_ITEMS) {
                for (int i=0; i<MENU_MAX_ITEMS; i++) {
                    EdbEID eid = nameEids.get(i);
                    spm.add(newMI(new MLText(getMainCaption(eid)),
                         this, Act_ToEID.create(eid.toString())));
                }
                spm.add(newMI(new MLText("他: "+nameEids.size()+"件",
                                         "Other: "+nameEids.size()+" information"),
                              this,
                              Act_ViewCatalogue));
            }
            else {
                for (EdbEID eid: nameEids) {
                    spm.add(newMI(new MLText(getMainCaption(eid)),
                                  this,
                                  Act_ToEID.create(eid.toString())));
                }
            }
            // The submenu is still added when there are no matches yet, but drawn greyed.
            if (nameEids.size() == 0) {
                spm.setForeground(Color.darkGray);
            }
            p.add(spm);
        }

        //------------
        //処理群
        //------------
        //DnDListenerの対応
        @Override
        public void dragExit(DragSourceEvent dse) {}

        @Override
        public void dragEnter(DragSourceDragEvent dsde) {}

        @Override
        public void dragOver(DragSourceDragEvent dsde) {}

        @Override
        public void dropActionChanged(DragSourceDragEvent dsde) {}

        //DnD後処理
        @Override
        public void dragDropEnd(DragSourceDropEvent dsde) {
            // Clears the drag flag and highlight whether or not the drop succeeded.
            if (dsde.getDropSuccess()) {
            }
            bDragged = false;
            setBackground(null);
        }

        //Transfer情報の引渡
        //有効フレーバの処理利用
        @Override
        public Object getTransferData(DataFlavor flavor) {
            // Returns the payload for the requested flavour. Images and URLs backed by a saved
            // file give a one-element file list, URLs, dates, tuples and EIDs give themselves or
            // their text, and everything else falls through to the target or, when it is null, the
            // text.
            if (target instanceof Image) {
                if (filepath != null) {
                    if (flavor.isFlavorJavaFileListType()) {
                        List<File> list = new ArrayList<>();
                        list.add(new File(filepath));
                        return list;
                    }
                }
            }
            else if (target instanceof URL) {
                if (flavor.match(new DataFlavor(URL.class, "URL"))) {
                    return target;
                }
                else if (flavor.isFlavorTextType()) {
                    return ((URL)target).toString();
                }
                else if (filepath != null) {
                    if (flavor.isFlavorJavaFileListType()) {
                        List<File> list = new ArrayList<>();
                        list.add(new File(filepath));
                        return list;
                    }
                }
            }
            else if (target instanceof EdbDate) {
                if (flavor.match(new DataFlavor(EdbDate.class, "EdbDate"))) {
                    return target;
                }
                else if (flavor.isFlavorTextType()) {
                    return target.toString();
                }
            }
            else if (target instanceof EdbTuple) {
                if (flavor.match(EdbDnD.DataFlavorTuple)) {
                    return target;
                }
                else if (flavor.isFlavorTextType()) {
                    return myText;
                }
            }
            else if (target instanceof EdbEID) {
                if (flavor.match(EdbDnD.DataFlavorEID)) {
                    return target;
                }
                else if (flavor.isFlavorTextType()) {
                    return myText;
                }
            }
            // A request not matched above returns the target itself, for example an Image for the
            // image flavour.
            if (target == null) {
                return myText;
            }
            return target;
        }

        //サポートフレーバーの設定
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Support is decided by equality with the flavours this label currently offers.
            for (DataFlavor f : getTransferDataFlavors()) {
                if (flavor.equals(f)) {
                    return true;
                }
            }
            return false;
        }

        //Flavorの設定
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Offers flavours by target type; file-backed images also offer a file list. Plain
            // text targets fall through to the string flavour.
            if (target instanceof Image) {
                if (filepath != null) {
                    return new DataFlavor[] {DataFlavor.javaFileListFlavor,
                                             DataFlavor.imageFlavor};
                }
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }
            else if (target instanceof URL) {
                return new DataFlavor[] {new DataFlavor(URL.class, "URL"), DataFlavor.stringFlavor, DataFlavor.javaFileListFlavor};
            }
            else if (target instanceof EdbEID) {
                return new DataFlavor[] {EdbDnD.DataFlavorEID, new DataFlavor(String.class, "String")};
            }
            else if (target instanceof EdbDate) {
                return new DataFlavor[] {new DataFlavor(EdbDate.class, "EdbDate"), new DataFlavor(String.class, "String")};
            }
            else if (target instanceof EdbTuple) {
                return new DataFlavor[] {EdbDnD.DataFlavorTuple, new DataFlavor(String.class, "String")};
            }
            //DnD for DataObject
            else if (target instanceof EdbCatalogue) {
                return new DataFlavor[] {EdbDnD.DataFlavorCatalogue};
            }
            else if (target instanceof EdbDatumPane) {
                return new DataFlavor[] {EdbDatumPane.dataFlavor_EdbDatumPane};
            }
            else if (target instanceof EdbColumnPane) {
                return new DataFlavor[] {EdbColumnPane.dataFlavor_EdbColumnPane};
            }
            // Side effect read by LabelDropListener: the text being offered is recorded as the
            // current drag string.
            dragString = myText;
            return new DataFlavor[] {DataFlavor.stringFlavor};
        }

        //DnD開始
        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            // A gesture recognised while bDragged is still set resets the recognizer and clears
            // the flag instead of starting a second drag.
            if (bDragged) {
                dge.getSourceAsDragGestureRecognizer().resetRecognizer();
                bDragged = false;
                return;
            }
            if ((dge.getDragAction() | DnDConstants.ACTION_COPY_OR_MOVE) != 0){
                bDragged = true;
                // ドラッグ処理を始める
                EdbDnD.startDrag(dge,
                                 DragSource.DefaultCopyDrop,
                                 this,
                                 this,
                                 this);
            }
        }
    }
}
