/*
 * Builds, stores and reads back a faculty evaluation sheet for one person and one year, and opens
 * the window that edits it. A fixed array of seven ESCategory2005 objects, each made from a list
 * of section item classes, holds the sheet's content. makeEvalSheetXML writes the person, the year
 * and every category into an XML document with root EvalSheet; save and upload render that
 * document to text, and three parseEvalSheetData overloads read it back into the same fields. The
 * state they share is thisYear, thisDay, personEID and myCategories. The constructor sets the year
 * and person before building the title, menus and main pane.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.awt.Color;
import java.awt.Container;
import java.awt.dnd.DropTarget;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.WindowConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.common.XMLUtility.XMLElement;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.EdbAction;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbHelpViewer;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.dnd.EdbDnDFileListDropListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

////////////////////////////////////////////////////////////////////////////////////////
//                          【　教員業績評価プログラム　】                            //
////////////////////////////////////////////////////////////////////////////////////////

/**
 * <TT>EvalSheet</TT>
 *
 */
@SuppressWarnings("serial")
public class EvalSheet2005 extends EvalSheet {
    //////////////////////
    // 定数
    //////////////////////
    /**
     * ＵＲＩ
     */
    public static final String EvalSheet_dist_DIR = "http://cms.example/dist/EDB/Java/EvalSheet";
    /**
     * EvalSheet_dist_Howto, EvalSheet_dist_HowtoPDF, EvalSheet_dist_HowtoVideo and
     * EvalSheet_Outline are the targets of the help menu actions built in addMenus.
     */
    public static final String EvalSheet_dist_Howto = "http://cms.example/dist/EDB/Java/EvalSheet/index.html";
    public static final String EvalSheet_dist_HowtoVideo = "http://cms.example/EDB/video/EvalSheet/index.html";
    public static final String EvalSheet_dist_HowtoPDF = "http://cms.example/dist/EDB/Java/EvalSheet/evalsheet.pdf";
    public static final String EvalSheet_Outline = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/gyoseki.htm";
    public static final String EvalSheet_Attention_H19 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2008.htm";
    public static final String EvalSheet_Attention_H20 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2009.htm";
    public static final String EvalSheet_Attention_H21 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4%20ryuiten2010.htm";
    public static final String EvalSheet_Attention_H22 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2011.htm";
    public static final String EvalSheet_Attention_H23 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2012.htm";
    public static final String EvalSheet_Attention_H24 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2013.htm";
    public static final String EvalSheet_Attention_H25 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/4_ryuiten2014.htm";
    public static final String EvalSheet_Material_4_56 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/zengakuiinkai.pdf";
    public static final String EvalSheet_Material_4_56_H19Meibo = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h19meibo/index.htm";
    public static final String EvalSheet_Material_4_56_H20Meibo = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h20meibo/index.htm";
    public static final String EvalSheet_Material_4_56_H21Meibo = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h21meibo/index.htm";
    public static final String EvalSheet_Material_4_56_H22Meibo = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h22meibo/index.htm";
    public static final String EvalSheet_Material_4_56_H23Meibo = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h23meibo/index.htm";
    public static final String EvalSheet_Material_4_56_H24Meibo = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h24meibo/index.htm";
    public static final String EvalSheet_Material_4_56_H25Meibo = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/h25meibo/index.htm";
    public static final String EvalSheet_Material_5 = "http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/siengyoum.pdf";

    /**
     * プログラムバージョン
     */
    public static final String EvalSheet_VERSION = "2.000";

    @Override
    String getVersion() { return EvalSheet_VERSION; }

    /**
     * 保存されたデータファイルのファイル拡張子
     */
    static final String FILE_EXTENSION = "xml";
    /**
     * Returns the bare extension without a leading dot.
     */
    @Override
    public final String getDataFileExtension() { return FILE_EXTENSION; }

    //////////////////////
    // XML要素の名前の定義
    //////////////////////
    static final String ES_EN_PERSON = "Person";
    /**
     * makeEvalSheetXML writes Person and Year, and the parsers match child tags against these same
     * strings, so renaming one stops files written earlier from being read.
     */
    static final String ES_EN_YEAR = "Year";
    static final String ES_EN_CATEGORY = "Category";
    static final String ES_EN_SECTION = "Section";
    static final String ES_EN_ITEM = "Item";
    static final String ES_EN_ID = "ID";

    ////////////////////////
    // システムファイルの入出力
    ////////////////////////
    /**
     * <TT>EvalSheet</TT> の XML表現を得る
     *
     * @return ＸＭＬ表現（Document形式）
     */
    public Document makeEvalSheetXML() {
        // A new empty Document is made on each call, so every save or upload serializes the
        // current state from scratch.
        Document doc = XMLUtility.xmlCreateBuilder(true, false, false, null).newDocument();

        // All three parsers reject any root not named exactly EvalSheet, so this name is what ties
        // written files to readable ones.
        Element root = doc.createElement("EvalSheet");
        doc.appendChild(root);

        {
            Node person = doc.createElement(ES_EN_PERSON);
            // The person is stored as the text of personEID.toString(), and the parsers rebuild it
            // with TextUtility.textToInteger, so reading it back needs that text to be an integer.
            person.appendChild(doc.createTextNode(personEID.toString()));
            root.appendChild(person);
        }

        {
            Node year = doc.createElement(ES_EN_YEAR);
            // The year is written in decimal, e.g. thisYear 2008 becomes the text 2008.
            year.appendChild(doc.createTextNode(Integer.toString(thisYear)));
            root.appendChild(year);
        }

        // Categories follow Person and Year in array order, and each category builds its own
        // subtree from the shared doc.
        for (ESCategory2005 cat: myCategories) root.appendChild(cat.makeXML(doc));

        return doc;
    }

    /**
     * 指定したファイルから <TT>EvalSheet</TT> のデータを得る
     *
     * @param file ファイルオブジェクト
     * @return true:成功 false:失敗
     */
    @Override
    public boolean parseEvalSheetData(File file, int asYear) {
        Document doc = null;
        // A parse failure is printed to standard error and gives false before any field has
        // changed.
        try { doc = XMLUtility.xmlCreateBuilder(true, false, false, null).parse(file); }
        catch (Exception ex) { System.err.println(ex); return false; }

        XMLElement root = new XMLElement(doc.getDocumentElement());
        // The root is checked before any state changes, so a file with a different root leaves the
        // sheet as it was.
        if (root.node() == null) return false;
        if (!root.name().equals("EvalSheet")) return false;

        // A positive asYear is applied before the children are read and also keeps the Year
        // element from overriding it.
        if (asYear > 0) thisYear = asYear;

        // Children are handled in document order, and tags other than Category, Person and Year
        // are skipped.
        for (XMLElement child: root) {
            String tagname = child.name();
            if (tagname.equals(ES_EN_CATEGORY)) {
                // The existing myCategories array is passed in, so the parsed category element is
                // applied against the categories this frame already holds.
                ESCategory2005.parseXML(edb, myCategories, child);
            } else if (tagname.equals(ES_EN_PERSON)) {
                String text = child.text();
                // Blank person text leaves the previous personEID in place, and the validity check
                // below then runs on that earlier value.
                if (TextUtility.textIsValid(text)) personEID = new EdbEID(TextUtility.textToInteger(text));
                if (personEID.isValid()) edb.getPhantom(personEID);
            } else if (tagname.equals(ES_EN_YEAR)) {
                String text = child.text();
                // The stored year is taken only when no positive override was given. For example,
                // with asYear 2010 and Year text 2008, thisYear stays 2010.
                if (asYear <= 0 && TextUtility.textIsValid(text)) thisYear = TextUtility.textToInteger(text);
                // The reference day is always the first of May of thisYear, e.g. EdbDate(2008, 5,
                // 1). It is set only when a Year element is present, and it uses the override year
                // if one was given.
                thisDay = new EdbDate(thisYear, 5, 1);
            }
        }

        return true;
    }

    /**
     * 指定した文字列から <TT>EvalSheet</TT> のデータを得る
     *
     * @param xml 文字列（XML形式）
     * @return true:成功 false:失敗
     */
    @Override
    public boolean parseEvalSheetData(String xml, int asYear) {
        Document doc = null;
        // Same steps as the File overload, except that the string is wrapped in an InputSource
        // over a StringReader.
        try { doc = XMLUtility.xmlCreateBuilder(true, false, false, null).parse(new InputSource(new StringReader(xml))); }
        catch (Exception ex) { System.err.println(ex); return false; }

        XMLElement root = new XMLElement(doc.getDocumentElement());
        if (root.node() == null) return false;
        if (!root.name().equals("EvalSheet")) return false;

        if (asYear > 0) thisYear = asYear;

        for (XMLElement child: root) {
            String tagname = child.name();
            if (tagname.equals(ES_EN_CATEGORY)) {
                ESCategory2005.parseXML(edb, myCategories, child);
            } else if (tagname.equals(ES_EN_PERSON)) {
                String text = child.text();
                if (TextUtility.textIsValid(text)) personEID = new EdbEID(TextUtility.textToInteger(text));
                if (personEID.isValid()) edb.getPhantom(personEID);
            } else if (tagname.equals(ES_EN_YEAR)) {
                String text = child.text();
                // Here the Year text is read only when asYear is exactly 0. A negative asYear
                // changes thisYear in neither step, and the stored year is ignored.
                if (asYear == 0 && TextUtility.textIsValid(text)) thisYear = TextUtility.textToInteger(text);
                thisDay = new EdbDate(thisYear, 5, 1);
            }
        }

        return true;
    }

    /**
     * 指定したＸＭＬから <TT>EvalSheet</TT> のデータを得る
     *
     * @param doc ＸＭＬ文書
     * @return true:成功 false:失敗
     */
    public boolean parseEvalSheetData(Document doc) {
        // There is no year override in this overload: any valid Year text replaces thisYear. No
        // parse step runs here, so only the root name can make it return false.
        XMLElement root = new XMLElement(doc.getDocumentElement());
        if (root.node() == null) return false;
        if (!root.name().equals("EvalSheet")) return false;

        for (XMLElement child: root) {
            String tagname = child.name();
            if (tagname.equals(ES_EN_CATEGORY)) {
                ESCategory2005.parseXML(edb, myCategories, child);
            } else if (tagname.equals(ES_EN_PERSON)) {
                String text = child.text();
                if (TextUtility.textIsValid(text)) personEID = new EdbEID(TextUtility.textToInteger(text));
                if (personEID.isValid()) edb.getPhantom(personEID);
            } else if (tagname.equals(ES_EN_YEAR)) {
                String text = child.text();
                if (TextUtility.textIsValid(text)) thisYear = TextUtility.textToInteger(text);
                thisDay = new EdbDate(thisYear, 5, 1);
            }
        }

        return true;
    }

    /**
     * 業績評価をアップロードする
     *  @param year 年
     *  @param user ユーザ
     *  @return true:成功 false:失敗
     */
    @Override
    public boolean upload(int year, EdbEID user) {
        // Upload and save build the same document, so the server and a local file get identical
        // XML.
        Document doc = makeEvalSheetXML();

        StringWriter sw = new StringWriter();
        try {
            Transformer transformer = null;
            // The XMLUtility lock is held only while the transformer is created and configured.
            // The finally releases it even when the factory throws, and the transform itself runs
            // unlocked.
            XMLUtility.xml_module_lock();
            try {
                transformer = TransformerFactory.newInstance().newTransformer();
                // The output gets a standalone declaration and indentation, and the declaration
                // names UTF-8. Because the target is a StringWriter, the result is a Java string,
                // and the encoding only names the charset in that declaration.
                transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            } finally { XMLUtility.xml_module_unlock();	}

            Source source = new DOMSource(doc);
            Result output = new StreamResult(sw);

            // The transform can throw TransformerException, which skips the upload and falls
            // through to return false.
            transformer.transform(source, output);
            sw.flush();

            // If uploadData fails, the modified flag stays set, so the sheet still counts as
            // unsaved.
            if (!uploadData(year, user, sw.toString())) return false;

            // The flag is cleared only after the server accepted the data.
            setModified(false);
            return true;

        } catch (TransformerException ex) { System.err.println(ex); }

        return false;
    }

    /**
     * 現時点の業績評価を保存する
     *
     * @param file 保存先ファイル
     * @return true:成功 false:失敗
     */
    @Override
    public boolean save(File file) {
        // Same serialization as upload, but written straight to the file through StreamResult.
        Document doc = makeEvalSheetXML();

        try {
            Transformer transformer = null;
            XMLUtility.xml_module_lock();
            try {
                transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            } finally { XMLUtility.xml_module_unlock();	}

            Source source = new DOMSource(doc);
            Result output = new StreamResult(file);

            // On a TransformerException the error is printed, false is returned and the modified
            // flag stays set.
            transformer.transform(source, output);

            // The flag is reset only after the transform finished writing the file.
            setModified(false);
            return true;

        } catch (TransformerException ex) {	System.err.println(ex);	}

        return false;
    }

    ////////////////////////
    // 大分類
    ////////////////////////
    private ESCategory2005[] myCategories = {
        new ESCategory2005(this, 0, true, "(1)", "教育",
            new Class<?>[]{
                SectionItem2005.Education1.class,
                SectionItem2005.Education2.class,
                SectionItem2005.Education3.class,
                SectionItem2005.Education4.class,
                SectionItem2005.Education5.class,
                SectionItem2005.Education6.class,
                SectionItem2005.Education7.class,
                SectionItem2005.Education8.class,
                SectionItem2005.Education9.class,
                SectionItem2005.Education10.class }),

        new ESCategory2005(this, 1, true, "(2)", "研究",
            new Class<?>[]{
                SectionItem2005.Research1.class,
                SectionItem2005.Research2.class,
                SectionItem2005.Research3.class,
                SectionItem2005.Research4.class,
                SectionItem2005.Research5.class,
                SectionItem2005.Research6.class }),

        new ESCategory2005(this, 2, true, "(3)", "社会貢献",
            new Class<?>[]{
                SectionItem2005.SocialContribution1.class,
                SectionItem2005.SocialContribution2.class,
                SectionItem2005.SocialContribution3.class,
                SectionItem2005.SocialContribution4.class,
                SectionItem2005.SocialContribution5.class,
                SectionItem2005.SocialContribution6.class }),

        new ESCategory2005(this, 3, true, "(4)", "組織運営",
            new Class<?>[]{
                SectionItem2005.Management1.class,
                SectionItem2005.Management2.class,
                SectionItem2005.Management3.class,
                SectionItem2005.Management4.class,
                SectionItem2005.Management5.class,
                SectionItem2005.Management6.class,
                SectionItem2005.Management7.class,
                SectionItem2005.Management8.class,
                SectionItem2005.Management9.class,
                SectionItem2005.Management10.class }),

        new ESCategory2005(this, 4, true, "(5)", "支援業務",
            new Class<?>[]{
                SectionItem2005.Support1.class }),

        new ESCategory2005(this, 5, true, "(6)", "診療活動",
            new Class<?>[]{
                SectionItem2005.Diagnosis1.class,
                SectionItem2005.Diagnosis2.class,
                SectionItem2005.Diagnosis3.class }),

        new ESCategory2005(this, 6, false, "(A)", "補足",
            new Class<?>[]{
                SectionItem2005.SupplementA.class }),
    };

    /**
     * 大分類のリスト（ArrayList形式）
     */
    @Override
    public List<ESCategory2005> getCategories() {
        // Returns a new list over the array, so callers can add or remove entries without changing
        // myCategories. The category objects themselves are shared, not copied.
        return new ArrayList<ESCategory2005>(Arrays.asList(myCategories));
    }

    //////////////////////////
    // メインパネル
    //////////////////////////
    /**
     * <TT>EvalSheet</TT> のメインフレームのコンストラクタ
     */
    public EvalSheet2005(EDB ec, int year, EdbEID person) {
        // The title passed up is empty. setFrameTitle sets the real title once year and person are
        // known.
        super(ec, "");

        // thisYear and thisDay are set before anything reads them. For example, year 2008 gives
        // the reference day EdbDate(2008, 5, 1).
        thisYear = year;
        thisDay = new EdbDate(thisYear, 5, 1);

        personEID = person;

        ////////////////////////////////////////////
        //  起動時はウェイトカーソルに
        ////////////////////////////////////////////
        Container content = getContentPane();
        // A null background makes the content pane take its parent's background.
        content.setBackground(null);
        // The wait cursor stays on until every menu, the pane and the refresh are built.
        EdbCursor.setWaitCursor(this);

        setFrameTitle();

        // The frame is at least 1024x768 and grows to 80% of the screen width and 90% of its
        // height. A 1920x1080 screen gives 1536x972. A 1280x800 screen gives 1024 (1280*4/5 is not
        // larger) by 768 (720 is smaller).
        int xsize = 1024;
        int ysize = 768;
        int xs = EdbGUI.getScreenWidth();
        int ys = EdbGUI.getScreenHeight();

        if ((xs * 4 / 5) > xsize) xsize = xs * 4 / 5;
        if ((ys * 9 / 10) > ysize) ysize = ys * 9 / 10;

        setBounds(EdbGUI.getPreferredBounds(xsize, ysize));
        setBackground(Color.WHITE);
        // Closing disposes only this frame.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The frame is shown before its content is added, which is why revalidate is called after
        // the main pane is in place.
        setVisible(true);

        // mainMenuBar is filled before it is installed as the frame's menu bar.
        addMenus();	// メニューの生成

        setJMenuBar(mainMenuBar);

        // In batch processing the dummy data, drop target and assistance are skipped. In
        // interactive use, dummy data is made before makeMainPane runs.
        if (!ESCommon.batchProcessing) makeDummyData();

        mainPane = makeMainPane();
        getContentPane().add(mainPane);

        // Files dropped on the main pane go to an EdbDnDFileListDropListener bound to this frame.
        if (!ESCommon.batchProcessing) new DropTarget(mainPane, new EdbDnDFileListDropListener(this));

        // refresh runs only after the main pane has been added to the content pane.
        refresh();

        if (!ESCommon.batchProcessing) EdbGUI.makeAssistance();

        // This is needed because components were added after setVisible.
        revalidate();

        ////////////////////////////////////////////
        //  ウェイトカーソル終了
        ////////////////////////////////////////////
        EdbCursor.setNormalCursor(this);

        // The frame is registered with EdbMenu's window list only after it is fully built.
        EdbMenu.addWindow(this);
    }

    /**
     * 業績評価プログラムのメニューを生成し、設定する
     */
    public void addMenus() {
        ////////////////////////////////////////////
        //  メニューの生成
        ////////////////////////////////////////////
        mainMenuBar.setFont(EdbGUI.MENU_FONT);
        // The menus appear left to right in the order added: file, category, section, item, table,
        // help.
        mainMenuBar.add(new FileMenu());
        mainMenuBar.add(new CategoryMenu());
        mainMenuBar.add(new SectionMenu());
        mainMenuBar.add(new ItemMenu());
        mainMenuBar.add(new EdbMenu.TableMenu(edb));
        // The help menu gets a single row of actions. Each non-null action pairs a Japanese and
        // English label through MLText with one of the URL constants above, and the row starts
        // with a null entry.
        mainMenuBar.add(new EdbMenu.HelpMenu(edb, new EdbAction[][] {{
                null,
                new EdbHelpViewer.Action(edb, new MLText("業績報告書プログラムについて(WWW)","About This Program"), EvalSheet_dist_Howto),
                new EdbHelpViewer.Action(edb, new MLText("利用の手引き(PDF)","Manual (PDF)"), EvalSheet_dist_HowtoPDF),
                new EdbHelpViewer.Action(edb, new MLText("操作ガイド(動画)","Operation Guide (Moview)"), EvalSheet_dist_HowtoVideo),
                new EdbHelpViewer.Action(edb, new MLText("教員業績評価実施要領など","Reference Materials (provided by Personnel Affairs)"), EvalSheet_Outline),
        }}));
    }

    /**
     * Empty override: this sheet does nothing extra after a file is opened.
     */
    @Override
    void postOpenProcessing() {
    }
}
