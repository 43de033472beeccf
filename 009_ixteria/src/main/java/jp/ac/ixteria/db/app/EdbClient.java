/*
 * Runs a desktop client for an EDB database. A launch first asks an already running client over
 * IPC to take its arguments; otherwise it checks the Java version and a published client version,
 * connects, and builds a frame of category tabs under a shared static menu bar. edb_connect sets
 * the static edb, tracer and personEID, which the constructor and addMenus then read, so
 * connection must come first. Startup arguments and later IPC messages both pass through
 * ipcListenerPerformed, which splits each into a command word and the rest and dispatches it in
 * performCommand. Popups are built by calling popupMake, popupAdd, popupSeparator and popupShow in
 * turn on the shared popupMenu field, whose null state means no popup is open.
 */
package jp.ac.ixteria.db.app;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.client.EdbIPC;
import jp.ac.ixteria.edb.evalsheet.EvalSheet;
import jp.ac.ixteria.edb.gui.EdbAction;
import jp.ac.ixteria.edb.gui.EdbBrowser;
import jp.ac.ixteria.edb.gui.EdbCatalogueBrowser;
import jp.ac.ixteria.edb.gui.EdbConnect;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;
import jp.ac.ixteria.edb.gui.EdbHelpViewer;
import jp.ac.ixteria.edb.gui.EdbMenu;
import jp.ac.ixteria.edb.gui.EdbPopupMaker;
import jp.ac.ixteria.edb.gui.EdbTableBrowser;
import jp.ac.ixteria.edb.gui.EdbTracer;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;
import jp.ac.ixteria.edb.gui.EdbWindow;

@SuppressWarnings("serial")
public class EdbClient extends JFrame implements ActionListener, ChangeListener, PopupMenuListener, EdbWindow, EdbPopupMaker, EdbIPC.IPCListener {

    /**
     * Base location of the distribution: the jar, the version file and the help index sit beneath
     * it, and version_check opens it when a newer release is published.
     */
    static final String EdbClient_dist_DIR = "http://dist.example/dist/EDB/Java/EdbClient";
    static final String EdbClient_dist_URL = EdbClient_dist_DIR + "/EdbClient.jar";
    static final String EdbClient_dist_VER = EdbClient_dist_DIR + "/EdbClient.version";

    
    /**
     * Compared as a double with the first line of the published version file; a larger published
     * value ends startup in version_check.
     */
    static final double EdbClient_VERSION=1.361;

    
    /**
     * Compared as a string against the java.version property, so for example "1.7.0_80" sorts
     * below "1.8" and is refused.
     */
    static final String REQUIRED_JAVA_VERSION = "1.8";    
    
    /**
     * Base frame size before EdbGUI.applySlightMagnification; the constructor places the frame at
     * the top of the screen, flush with its right edge.
     */
    private static final int WIDTH=512;
    private static final int HEIGHT=384;
    
    static {
        // Static initializer, so this call runs once when the class loads, before main or clmain
        // handle any argument.
        ClassUtility.poiMainLoader.download();
    }

    static EdbTracer tracer;
    static EDB edb;
    /**
     * Stays EdbEID.NULL until a login path in edb_connect stores the operator; with -nologin it
     * remains invalid, so the title suffix and the person menu are left out.
     */
    static EdbEID personEID=EdbEID.NULL;
    
    //  MENU BAR of this browser
    JTabbedPane categoryTabbedPane;
    /**
     * One static bar shared by the class; addMenus clears it with removeAll before refilling, so
     * each call rebuilds it rather than appending.
     */
    static final JMenuBar mainMenuBar=new JMenuBar();
    protected EdbMenu edbClientMenu;

    //
    //  EdbWindow interface
    //
    @Override
    public void edbWindowSetVisible(boolean v){
        setVisible(v);
    }

    @Override
    public MLText edbWindowGetTitle(){
        return new MLText(getTitle());
    }

    @Override
    public void edbWindowRedraw() {
        // Staff mode is shown by tinting the frame, each menu on the bar and the tab pane with
        // STAFF_COLOR; otherwise they are white.
        Color bgc=(edb.isStaff()?EdbGUI.STAFF_COLOR:Color.WHITE);
        setBackground(bgc);
        JMenuBar mm=this.getJMenuBar();
        if(mm!=null){
            mm.setBackground(bgc);
            int n=mm.getMenuCount();
            for(int i=0;i<n;i++){
                mm.getMenu(i).setBackground(bgc);
            }
        }        
        categoryTabbedPane.setBackground(bgc);
    }
    
    @Override
    public boolean edbWindowClose(boolean force) {
        // Returns true whatever force is; the close button is handled separately in
        // processWindowEvent.
        return true;
    }
    
    /**
     * Array order fixes tab order: makeMainFrame adds one tab per entry in sequence and
     * stateChanged maps the selected tab index straight back into this array. The initializer runs
     * before the constructor body and passes this to each category.
     */
    ECCategory[] myCategories={
        new ECCategory(this,new MLText("全般","General"),ECSection.section_general),
        new ECCategory(this,new MLText("認証","Authentication"),ECSection.section_authentication),
        new ECCategory(this,new MLText("個人","Personnal"),ECSection.section_person),
        new ECCategory(this,new MLText("教育","Education"),ECSection.section_education),
        new ECCategory(this,new MLText("研究","Research"),ECSection.section_research),
        new ECCategory(this,new MLText("貢献","Contribution"),ECSection.section_contribution),
        new ECCategory(this,new MLText("評価","Evaluation"),ECSection.section_evaluation),
        new ECCategory(this,new MLText("UE"),ECSection.section_universityEvaluation),
        new ECCategory(this,new MLText("DNS"),ECSection.section_DNS),
    };

    @Override
    public void stateChanged(ChangeEvent ce) {
        int idx=categoryTabbedPane.getSelectedIndex();
        // getSelectedIndex gives -1 when no tab is selected, which this range check skips.
        if(0<=idx && idx< myCategories.length ){
            myCategories[idx].showComponent();
        }
    }
    
    private void makeMainFrame(){
        categoryTabbedPane=new JTabbedPane();
        categoryTabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        categoryTabbedPane.setFont(EdbGUI.MENU_FONT);
        categoryTabbedPane.addChangeListener(this);
        for(int i=0;i<myCategories.length;i++){
            myCategories[i].makePane(categoryTabbedPane);
            // The tooltip is the MLText.Secondary text of the category name, for example
            // "Research" for the fifth tab.
            categoryTabbedPane.setToolTipTextAt(i, myCategories[i].getName().get(MLText.Secondary));
        }
        // The first category's component is shown directly so the starting tab has content without
        // a selection change.
        myCategories[0].showComponent();
        getContentPane().add(categoryTabbedPane);
        setBackground(Color.WHITE);
        getContentPane().setBackground(null);
    }

    
    /**
     * Non-null only from popupMake until the popup is hidden, canceled or found empty in
     * popupShow; isPopupShown reports this.
     */
    protected JPopupMenu popupMenu;
    
    public EdbClient(){
        super("");

        // Registers under the class name that main sends to, so later launches reach
        // ipcListenerPerformed on this instance.
        EdbIPC.createIPCServer( "jp.ac.ixteria.db.app.EdbClient",this);
        
        EdbCursor.setWaitCursor(this);
        String title="EdbClient (Ver."+EdbClient_VERSION+")";
        // Reads personEID and edb, which edb_connect must already have set.
        if(personEID.isValid()){
            title=title+new MLText(" --- 操作者: "," --- Operator: ")+edb.getPerson(personEID).getName();
        }
        setTitle(title);

        int wid=EdbGUI.applySlightMagnification(WIDTH);
        // x is the screen width minus the magnified width; for a 1920 pixel screen and an
        // unchanged 512 width the frame starts at x=1408.
        setBounds(EdbGUI.getScreenWidth()-wid,0,wid,EdbGUI.applySlightMagnification(HEIGHT));
        setVisible(true);    
        addMenus();
        makeMainFrame();
        // Together with processWindowEvent, this makes the close box do nothing; the Quit action
        // is the way out.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        
        EdbMenu.addWindow(this);
        setVisible(true);

        EdbCursor.setNormalCursor(this);

        // Converts the maximum heap from bytes to megabytes by dividing by 1,000,000;
        // 4,294,967,296 bytes is logged as 4294 MB.
        edb.trace("Heap: "+TextUtility.textFromLong3g(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()/1000000)+"MB");
    }

    @Override
    public void processWindowEvent(java.awt.event.WindowEvent ev){
        switch(ev.getID()) {
            case java.awt.event.WindowEvent.WINDOW_CLOSING:
                // WINDOW_CLOSING is dropped before JFrame sees it, and every other event goes to
                // the superclass.
                return;
            default:
                super.processWindowEvent(ev);
                return;
        }
    }
    
    @Override
    public void popupMenuCanceled(PopupMenuEvent e){
        popupMenu=null;
    }
    
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e){
    }
    
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
        popupMenu=null;
    }
    
    @Override
    public void popupMake(MouseEvent e){
        // Each call starts a fresh menu; popupAdd, popupSeparator and popupShow depend on it,
        // because popupMenu may be null before it.
        popupMenu=new JPopupMenu();
        popupMenu.addPopupMenuListener(this);
    }
    
    @Override 
    public void popupAdd(JMenuItem m){
        popupMenu.add(m);
    }
    
    @Override
    public void popupSeparator(){
        // No separator is added to an empty menu, so a popup never begins with one.
        if(popupMenu.getComponentCount()>0){
            popupMenu.add(new JSeparator());
        }
    }
    
    @Override
    public boolean popupShow(MouseEvent e){
        // An empty menu is not shown and the field is cleared, so isPopupShown stays false.
        if(popupMenu.getComponentCount()>0){
            // Shown 8 pixels to the right of the click point.
            popupMenu.show(e.getComponent(), e.getX()+8, e.getY());
            return true;
        }
        popupMenu=null;
        return false;
    }
    @Override
    public boolean isPopupShown(){
        return popupMenu != null;
    }
    @Override
    public boolean isSimpleButton1Click(MouseEvent e){
        // Counts only a plain left click while no popup is open and the event is not a popup
        // trigger; the Click2 variant differs only in requiring a click count of 2.
        return e.getButton()==MouseEvent.BUTTON1 && !isPopupShown() && !e.isPopupTrigger() && e.getClickCount()==1;
    }
    @Override
    public boolean isSimpleButton1Click2(MouseEvent e){
        return e.getButton()==MouseEvent.BUTTON1 && !isPopupShown() && !e.isPopupTrigger() && e.getClickCount()==2;
    }

    /**
     * Action command strings matched in actionPerformed's switch.
     */
    static final String Act_StaffOnOff = "jp.ac.ixteria.edb.app.EdbClient.StaffOnOff";
    static final String Act_Refresh="jp.ac.ixteria.edb.app.EdbClient.Refresh";
    static final String Act_Quit = "jp.ac.ixteria.edb.app.EdbClient.Quit";
    
    public void addMenus() { //// MAIN MENU EXTENSION
        mainMenuBar.removeAll();
        mainMenuBar.setFont(EdbGUI.MENU_FONT);
        
        edbClientMenu=new EdbMenu(new MLText("EdbClient"),EdbGUI.MENUBAR_FONT);
        edbClientMenu.add(new EdbMenu.Item(EdbGUI.mlt_BrowseByEID,this, "jp.ac.ixteria.edb.gui.EdbGUI.BrowseByEID"));
        edbClientMenu.addSeparator();
        edbClientMenu.add(new EdbMenu.Item(EdbGUI.mlt_NewCatalogue,this, "jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogue"));
        edbClientMenu.add(new EdbMenu.Item(EdbGUI.mlt_OpenCatalogue,this, "jp.ac.ixteria.edb.gui.EdbGUI.OpenCatalogue"));
        edbClientMenu.addSeparator();
        // The two staff items get edb.egIsStaff for the operator as an extra argument, while the
        // other items get none.
        edbClientMenu.add(new EdbMenu.Item(new MLText("STAFF権限 On/Off","Staff Authority On/Off"),this, Act_StaffOnOff,edb.egIsStaff(edb.operator())));
        edbClientMenu.add(new EdbMenu.Item(new MLText("Refresh"), this, Act_Refresh,edb.egIsStaff(edb.operator())));
        edbClientMenu.addSeparator();
        edbClientMenu.add(new EdbMenu.Item(new MLText("EdbClientを終了","Quit EdbClient"),EdbMenu.getShortcutKeyStroke(KeyEvent.VK_Q),this,Act_Quit));
        mainMenuBar.add(edbClientMenu);
        
        mainMenuBar.add(new EdbMenu.TableMenu(edb));

        // The person menu is added only when a login path has set a valid personEID.
        if(personEID.isValid()) mainMenuBar.add(new EdbMenu.PersonMenu(edb,personEID));

        mainMenuBar.add(new EdbMenu.WindowMenu(edb));
        
        // A single group of help actions; its null entry stands between the first four links and
        // the three import guides.
        mainMenuBar.add(new EdbMenu.HelpMenu(edb,new EdbAction[][]{
            {new EdbHelpViewer.Action(edb,new MLText("EdbClient"),EdbClient_dist_DIR+"/doc/index.html"),
            new EdbHelpViewer.Action(edb,new MLText("EDB/FAQ - EdbClient"),"http://dist.example/DAV/organization/133039/FAQ/"),
            new EdbHelpViewer.Action(edb,new MLText("情報の一括登録","Registering Multiple Information"),"http://dist.example/dist/EDB/CSV/usage.html"),
            new EdbHelpViewer.Action(edb,new MLText("登録情報の索引","Index of Information"),"http://index.example/index/index.html"),
            null,
            new EdbHelpViewer.Action(edb,new MLText("PubMedから情報をインポート","Import from PubMed"),"http://dist.example/EDB/guide/PubMedToEDB.pdf"),
            new EdbHelpViewer.Action(edb,new MLText("CiNiiから情報をインポート","Import from CiNii"),"http://dist.example/EDB/guide/CiNiiToEDB.pdf"),
            new EdbHelpViewer.Action(edb,new MLText("医中誌Webファイルをインポート","Import 医中誌Web File"),"http://dist.example/EDB/guide/JAMASToEDB.pdf"),
            }}));

        setJMenuBar(mainMenuBar);
    }
    
    /**
     * Returns null when the chooser is canceled or EdbFile.load yields null; the warehouse
     * directory preference is saved only after a load succeeds.
     */
    EdbCatalogue loadObject(){
        JFileChooser chooser=new JFileChooser(EdbPreferences.getWarehouseDirectory());
        int result=chooser.showOpenDialog(this);
        if(result==JFileChooser.CANCEL_OPTION) return null;
        File file = chooser.getSelectedFile();
        System.out.println("Loading file from " + file);
        EdbCursor.setWaitCursor(this);
        boolean st=false;
        EdbCatalogue ca=EdbFile.load(edb, file);
        if(ca!=null) st=true;
        EdbCursor.setNormalCursor(this);
        if(st) EdbPreferences.putWarehouseDirectory(file);
        return ca;
    }
    
    @Override //// ACTION LISTENER
    public void actionPerformed(ActionEvent ae) {
        switch(ae.getActionCommand()){
            case "jp.ac.ixteria.edb.gui.EdbGUI.BrowseByEID":
                EdbEID eid=EdbBrowser.askEID();
                // The EID from askEID is checked with isValid before a browser is opened.
                if(eid.isValid()){
                    EdbBrowser.openBrowser(edb,eid);
                }
                break;
                
            case "jp.ac.ixteria.edb.gui.EdbGUI.NewCatalogue":
                EdbCatalogueBrowser.openCatalogueBrowser(edb, new EdbCatalogue(edb));
                break;
                
            case "jp.ac.ixteria.edb.gui.EdbGUI.OpenCatalogue":
                EdbCatalogue ca=loadObject();
                if(ca!=null) EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
                break;
                
            case Act_StaffOnOff:
                procedureStaff();
                break;
                
            case Act_Refresh:
                // Refresh purges cached objects, requests finalization and garbage collection,
                // then resets preferred bounds; open windows are left as they are.
                edb.purgeObjects();
                Runtime.getRuntime().runFinalization();
                Runtime.getRuntime().gc();
                EdbGUI.resetPreferredBounds();
                break;
                
            case Act_Quit:
                procedureQuit();
                break;
                
            default:
                // Commands not matched above are handed to EdbGUI.defaultActionPerformed.
                EdbGUI.defaultActionPerformed(ae);
                break;
        }
    }

    public void procedureStaff() {
        // Toggles staff mode by logging in or out, then redraws the registered windows so their
        // staff colouring follows.
        if(!edb.isStaff()){
            EdbConnect.loginAsStaff(edb);
        } else {
            EdbConnect.logoutFromStaff(edb);
        }
        EdbMenu.redrawWindows();
    }
    
    public void procedureQuit() {
        // Exits only when closeWindows(false) returns true; otherwise the client keeps running.
        if(EdbMenu.closeWindows(false)){
            System.exit(0);
        }
    }

    
    private static void usage_and_exit(){
        System.err.println("Usage: EdbClient [-version]");
        // Exits with status 0 even when reached after a failed connection.
        System.exit(0);
    }
    private static void showSystemProperties(EdbTracer tr){
        Properties props=System.getProperties();
        for(String name : props.stringPropertyNames()){
            tr.edbTracePrint(name+" : "+props.getProperty(name));
        }
    }

    private static boolean edb_connect(String[] args){
        String pkcs12file=null;
        String pkcs12pass=null;
        boolean login=true;
        for(int i=0;i<args.length;i++){
            if(args[i].equals("-nologin")){
                login=false;
            } else if("-pkcs12".equals(args[i]) && i+1<args.length){
                pkcs12file=args[++i];
            } else if("-pass".equals(args[i]) && i+1<args.length){
                pkcs12pass=args[++i];
            }
        }

        edb=new EDB();
        tracer=new EdbTracer();
        edb.setTrace(tracer);
        showSystemProperties(tracer);

        if(login){
            // The PKCS#12 path is tried only when both values are set; the -pass value is read as
            // a file whose first line is the passphrase, and if that file has no line the
            // passphrase is read from standard input.
            if(TextUtility.textIsValid(pkcs12file)&& TextUtility.textIsValid(pkcs12pass)){
                try{
                    String s=null;
                    if(TextUtility.textIsValid(pkcs12pass)){
                        BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(new File(pkcs12pass))));
                        s=sin.readLine();
                        sin.close();
                    }
                    if(s==null){
                        BufferedReader sin = new BufferedReader(new InputStreamReader(System.in,"UTF-8"));
                        System.err.print("pkcs12 decryption password: ");
                        s = sin.readLine();
                    }
                    boolean st=false;
                    if(s!=null){
                        st=edb.connect(pkcs12file,s.toCharArray());
                    }
                    // A failed connect or an IOException falls through to the interactive
                    // EdbConnect dialog below.
                    if(st){
                        personEID=edb.operator();
                        return true;
                    }
                } catch(IOException ex){
                    System.err.println(ex);
                }
            }
            EdbConnect.connect(edb,true);
            // The assignment inside the condition stores the operator; the process exits if the
            // connection is missing or the operator is invalid.
            if(!edb.isConnected() || !(personEID=edb.operator()).isValid()) usage_and_exit();
            // The PKCS#12 path, when one was given, and the operator EID are saved as preferences.
            if (pkcs12file!=null){
                EdbPreferences.putAccountPKCS12(pkcs12file);
            }
            EdbPreferences.putAccountEID(personEID);
        } else {
            // Without login only edb.connect() is tried; personEID stays NULL, and a failure shows
            // an alert and exits.
            boolean st=edb.connect();
            if(!st){
                EdbGUI.showAlert(null,new MLText("EDBへの接続に失敗しました．","Failed to connect EDB"));
                usage_and_exit();
            }
        }
        return true;
    }
    
    private static boolean checkJavaVersion(){
        String verString=System.getProperty("java.version");
        // A missing java.version property is refused as well; false makes main exit.
        if(verString==null || verString.compareTo(REQUIRED_JAVA_VERSION)<0){
            EdbGUI.showAlert(
                null,
                new MLText(
                    "EdbClient:\n利用Javaのバージョン（"+verString+"）が低いため実行できません．\n最新のJAVA（"+REQUIRED_JAVA_VERSION+"以上）をインストールして下さい．",
                    "EdbClient:\nUsed Java Version ("+verString+") cannot execute this EdbClient.\nPlease install newest JAVA ("+REQUIRED_JAVA_VERSION+" or later)."
                )
            );
            return false;
        }
        return true;
    }

    /**
     * Returns true on every path that returns; when the published version is higher, the process
     * exits whichever button is pressed.
     */
    private static boolean version_check(){
        double ver=EdbClient_VERSION;
        try {
            // The system property edb.client.version.url may name another version file.
            URL url=new URL(System.getProperty("edb.client.version.url",EdbClient_dist_VER));
            Object o=null;
            o=url.getContent();
            // getContent's result type depends on the URL's handler; anything other than an
            // InputStream skips the comparison and lets startup continue.
            if(o instanceof InputStream){
                BufferedReader in=new BufferedReader(new InputStreamReader((InputStream)o,"UTF-8"));
                String vers=in.readLine();
                // An unparsable or empty first line leaves ver at the local version so startup
                // continues.
                try {
                    if(vers!=null) ver=Double.parseDouble(vers);
                } catch(NumberFormatException ex){
                    System.err.println(ex);
                }
            } else {
                return true;
            }
        } catch(IOException ex){
            System.err.println(ex);
        }
        // For example, a published "1.37" exceeds the local version, so the update dialog appears.
        if(ver>EdbClient_VERSION){
            int result=JOptionPane.showConfirmDialog( 
                null,
                "新しいバージョン(Ver."+ver+")が配布されています．\nお手数ですが新しいバージョンをダウンロードし，\nプログラムを再起動してください．",
                "バージョンの更新",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE
            );
            if(result==JOptionPane.YES_OPTION){
                boolean fail=false;
                JOptionPane.showMessageDialog(
                    null,
                    "新しいバージョンの\"EdbClient.jar\"をダウンロードし，\nプログラムを再起動してください．",
                    "ダウンロードと再起動",
                    JOptionPane.INFORMATION_MESSAGE
                );
                try {
                    // The "open" command is tried first, and rundll32's URL handler only when that
                    // cannot start; failures of both are only printed, since System.exit follows
                    // anyway.
                    new ProcessBuilder("open",EdbClient_dist_DIR).start();
                } catch(IOException ex){
                    System.err.println(ex);
                    fail=true;
                }
                if(fail){
                    try {
                        new ProcessBuilder("rundll32.exe","url.dll,FileProtocolHandler",EdbClient_dist_DIR).start();
                    } catch(IOException ex){
                        System.err.println(ex);
                        fail=true;
                    }
                }
                System.exit(0);
                return true;
            } else {
                System.exit(0);
                return true;
            }
        }
        return true;
    }
    
    /**
     * Returns 0 for handled or ignored commands, 1 when a command lacks its argument, and -1 when
     * browse names an unknown table. A command that is an integer, such as "12345", opens a
     * browser for that EID, and arg is split on single spaces.
     */
    private int performCommand(String cmd,String arg){
        String[] args=null;
        if(TextUtility.textIsValid(arg))args=arg.split(" ");
        else args=new String[0];
        int st=0;
        if(TextUtility.textIsInteger(cmd)){
            EdbBrowser.openBrowser(edb,new EdbEID(TextUtility.textToInteger(cmd)));
        } else {
            switch(cmd){
            case "browse":
                // browse takes an EID, $OPERATOR$, or a table name; each further argument after a
                // table becomes one column condition, and with none the table's getXN value is
                // opened.
                if(args.length>0){
                    if(TextUtility.textIsInteger(args[0])) EdbBrowser.openBrowser(edb,new EdbEID(TextUtility.textToInteger(args[0])));
                    else if(args[0].equals("$OPERATOR$")) EdbBrowser.openBrowser(edb,edb.operator());
                    else {
                        EdbTable ti=edb.getTable(args[0]);
                        if(ti==null) st=-1;
                        else if(args.length>=2){
                            EdbTableCondition tcon=new EdbTableCondition(ti);
                            for(int i=1;i<args.length;i++) tcon.addCondition(EdbColumnCondition.createConditionFromCommandLine(ti,args[i]));
                            EdbTableBrowser.openTableBrowser(edb,tcon);
                        } else {
                            EdbTableBrowser.openTableBrowser(edb,ti.getXN());
                        }
                    }
                } else st=1;
                break;

            case "catalogue":
                if(TextUtility.textIsValid(arg)){
                    // catalogue splits the raw argument on commas rather than spaces, so
                    // "catalogue 10,20,30" names three EIDs. A first pass fetches each phantom,
                    // the second pass fetches the tuples, and null tuples are skipped.
                    String[] eidstr=arg.split(",");
                    EdbCatalogue ca=new EdbCatalogue();
                    for(String eids:eidstr){ //pre-cache
                        edb.getPhantom(new EdbEID(TextUtility.textToInteger(eids)));
                    }
                    for(String eids:eidstr){
                        EdbTuple tuple=edb.getTuple(new EdbEID(TextUtility.textToInteger(eids)));
                        if(tuple!=null)ca.add(tuple);
                    }
                    EdbCatalogueBrowser.openCatalogueBrowser(edb, ca);
                } else st=1;
                break;

            case "evalsheet":
                if(args.length>0){
                    // An argument that is neither an integer nor $OPERATOR$ does nothing and
                    // leaves the status at 0.
                    if(TextUtility.textIsInteger(args[0])) EvalSheet.downloadEvalSheet(edb,new EdbEID(TextUtility.textToInteger(args[0])), 2023);
                    else if(args[0].equals("$OPERATOR$")) EvalSheet.downloadEvalSheet(edb,edb.operator(),2023);
                } else st=1;
                break;
            
            case "change-passphrase":
                // This and the following utility commands run on new threads, so performCommand
                // returns without waiting for them.
                new Thread(new Runnable(){
                    @Override public void run(){
                        ECUtility.changePassphrase(edb);
                    }
                }).start();
                break;
                
            case "change-person.password":
                new Thread(new Runnable(){
                    @Override public void run(){
                        ECUtility.changePersonPassword(edb);
                    }
                }).start();
                break;

            case "create-person.certificate":
                new Thread(new Runnable(){
                    @Override public void run(){
                        ECUtility.registPersonCertificate(edb,1);
                    }
                }).start();
                break;

            case "create-person.certificate2nd":
                new Thread(new Runnable(){
                    @Override public void run(){
                        ECUtility.registPersonCertificate(edb,2);
                    }
                }).start();
                break;
                
            case "mtmp2":
                new Thread( new ECUtility.MTMP2Edit(edb,args)).start();
                break;

            case "mtmp3":
                new Thread( new ECUtility.MTMP3Edit(edb,args)).start();
                break;

            default:
                // Unknown commands are only traced and return 0; a non-numeric login flag or its
                // value that reaches here is traced this way too.
                edb.trace(cmd+" "+arg);
                break;
            }
        }
        return st;
    }
    
    //
    // IPCListener implemented
    //
    @Override
    public int ipcListenerPerformed(String[] args){
        // Each argument is flattened to one line and split at its first space into command and
        // rest; only the last command's status is returned. checkProfile runs after the loop, even
        // for the empty array main sends as a probe.
        if(args==null) return 0;
        int st=0;
        for(int i=0;i<args.length;i++){
            String a=TextUtility.textToOneLine(args[i]);
            st=performCommand(TextUtility.textCar(a,' '),TextUtility.textCdr(a,' '));
        }
        ECUtility.checkProfile(edb);
        return st;
    }

    /**
     * Follows main's startup without the -version, IPC, Java and version checks, ignores
     * edb_connect's result, does not open the operator's record, and returns the status of the
     * last command.
     */
    public static int clmain(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        System.setErr(new PrintStream(System.err, true, "UTF-8"));                
        edb_connect(args);
        EdbGUI.makeStickies(edb);
        EdbClient cl=new EdbClient();
        return cl.ipcListenerPerformed(args);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        System.setErr(new PrintStream(System.err, true, "UTF-8"));
        
        // -version prints the local version and exits before any IPC or connection.
        if (args.length>=1){
            if(args[0].equals("-version")){
                System.out.println(Double.toString(EdbClient_VERSION));
                System.exit(0);
            }
        }
        
        // A running client answers an empty message with 0; it then takes the arguments as its
        // commands and this launch ends. Their status tells nothing here: a refused command
        // answers -1, as does no client.
        if(EdbIPC.sendMessage("jp.ac.ixteria.db.app.EdbClient",new String[0])==0){
            EdbIPC.sendMessage("jp.ac.ixteria.db.app.EdbClient",args);
            return;
        }
        
        // A Java version that is too old exits with status 0 after the alert.
        if (!checkJavaVersion()) System.exit(0);
        
        if(!version_check()) System.exit(0);

        edb_connect(args);
        EdbGUI.makeStickies(edb);
        
        EdbClient cl=new EdbClient();

        EdbEID op=edb.operator();        
        // When a login set an operator, that operator's own record opens in a tuple browser.
        if(op.isValid()){
            EdbTupleBrowser.openTupleBrowser(edb,op);
        }
        
        // The arguments are replayed as commands, as clmain does; this also checks the profile.
        cl.ipcListenerPerformed(args);
    }
    
}
