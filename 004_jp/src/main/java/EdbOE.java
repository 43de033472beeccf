/*
 * Command-line driver that reads a UTLF configuration, picks an operation by name, connects to EDB
 * or runs it standalone, and then runs one OrganizationEvaluation step, such as building the base
 * file, importing data, evaluating or printing. main parses options into static fields. execute
 * then loads the graph configuration and the chosen operation's dictionary, sets the year range
 * and the present date, and dispatches on the command string. Most branches follow the same order:
 * initialize OrganizationEvaluation from the base and list files, do the work, then call terminate
 * with the base file or null. Optional groups are read from a UTLF file at a URL, kept in a static
 * list, and evaluated alongside the top organization.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.ArticleSorter;
import jp.ac.ixteria.db.databook.IDConversion;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.works.WorksGraph;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;

public class EdbOE extends WorksManager {
    private static final double EdbOE_VERSION = 2021.0;
    private static EDB edb;
    private static String usage[] = {
        "Usage: EdbOE -version",
        "Usage: EdbOE list-file additional-dir evalsheet",
    };

    /**
     * Answers false for every holder, so no holder is reported as omitted.
     */
    @Override
    public boolean isOmitted(EdbEIDHolder eh) { return false; }
    
    /**
     * Prints each usage line to stderr and ends the process; callers depend on it not returning.
     */
    private static void usage_and_exit(){
        for(int i=0;i<usage.length;i++)  System.err.println(usage[i]);
        System.exit(0);
    }

    /**
     * Replaces the static edb with a new instance; in standalone mode it reports success,
     * otherwise it returns false only when connect fails. connectEDB must already be read from the
     * operation dictionary.
     */
    private static boolean edb_connect(){
        edb=new EDB();
        if(!connectEDB)
            edb.standalone();//スタンドアローン
        else if(!edb.connect()){
            System.err.println("Cannot connect to EDB");
            return false;
        }
        return true;
    }

    /**
     * Shared by both makeGroup overloads and looked up by name, so each distinct name yields one
     * group.
     */
    static List<GroupEvaluation> groups = new ArrayList<GroupEvaluation> ();
    /**
     * Finds the group by exact name or creates and appends one, then adds each EID string after
     * converting it with TextUtility.textToInteger. Repeated calls with the same name add their
     * members to the same group.
     */
    private static void makeGroup(String name,String[] eids)
    {
	GroupEvaluation gw0 = null;
	for(GroupEvaluation gw : groups){
	    if(gw.name.equals(name)){
		gw0 = gw;
		break;
	    }
	}
	if(gw0==null){
	    gw0 = new GroupEvaluation(edb,name);
	    groups.add(gw0);
	}
	for(int i=0;i<eids.length;++i){
	    gw0.add(TextUtility.textToInteger(eids[i]));
	}
    }

    /**
     * Each dictionary in the content is a group with a Name and a list of Member references.
     * Members that are not UTLF ids are skipped, and the text captured by EID=(.*) from a member's
     * local id gives the EID strings.
     */
    private static void makeGroup(UTLF utlf)throws UTLFException
    {
	UDict dict = utlf.getContentDict();
	for(UDict gdict:dict.getObjectList(UDict.class, "")){
	    String name = gdict.getNodeObject(new UPath("Name")).getText();
	    for(UReference member:gdict.getNodeObjectList(UReference.class, new UPath("Member"))) {
		if(!member.isUTLFId()) continue;
		UTLFId id = member.toUTLFId();
		String[] lid = id.getLocalId("EID=(.*)");
		makeGroup(name,lid);
	    }
	}
    }
    
    /**
     * Year index y used by Works arrays maps to YEAR[y], so index 0 is 2005 and TARGET_YEAR 2021
     * is index 16.
     */
    static final int[] YEAR = {
        2005,2006,2007,2008,2009,2010,2011,2012,2013,2014,2015,2016,2017,2018,2019,2020,2021,2022
    };
    static final int YEARs = YEAR.length;
    static final int[] PrintYEAR = {
        2005,2006,2007,2008,2009,2010,2011,2012,2013,2014,2015,2016,2017,2018,2019,2020,2021,2022
    };
    static final int PrintYEARs = PrintYEAR.length;
    static final int TARGET_YEAR = 2021;
    /**
     * Set in execute to run from April of the first year through March after the last year.
     */
    static EdbDate2 period;

    static boolean debug = false;
    static boolean nograph = false;
    static boolean getEDBworks = false;
    /**
     * These defaults can be overridden per operation by connect-EDB and GetEDBWorks.
     */
    static boolean connectEDB = false;

    /**
     * Defaults that -printdir, -datadir and -databookurl replace.
     */
    static String PRINT_DIR = "print";
    static String DATA_DIR = "data";
    static String DATABOOK_URL = "databook";

    static String title = "";
    static String title_suffix = "";

    /**
     * The configuration is required; main exits with usage when -conf is not given.
     */
    static File conffile = null;
    static UTLF config = null;
    static UDict configDict = null;

    static File graphConfigFile = null;

    static EdbOE evaluator;

    static String gridName;
    
    private static WorksGraph.Config graphConfig;

    public static void main(String arg[])  throws Exception {
	// Autoflushing UTF-8 wrappers let Japanese text print correctly whatever the platform default
	// encoding is.
	System.setOut(new PrintStream(System.out,true,"UTF-8"));
	System.setErr(new PrintStream(System.err,true,"UTF-8"));

	// -version is honored only as the first argument.
	if(arg.length>=1 && arg[0].equals("-version")) {
	    System.out.println(Double.toString(EdbOE_VERSION));
	    System.exit(0);
	}

	String cmd = "";
	File basefile = new File("organization-evaluation.utlf");
	File organization_list_file = new File("organization-list.utlf");

	// An option that takes a value consumes the next argument only when one exists. Otherwise the
	// option itself can fall through to become the command.
	for(int i=0; i<arg.length; i++){
	    if("-printdir".equals(arg[i]) && i+1<arg.length)
		PRINT_DIR = arg[++i];
	    else if("-datadir".equals(arg[i]) && i+1<arg.length)
		DATA_DIR = arg[++i];
	    else if("-databookurl".equals(arg[i]) && i+1<arg.length)
		DATABOOK_URL = arg[++i];
	    else if("-conf".equals(arg[i]) && i+1<arg.length){
		// The configuration is parsed during option scanning, so a bad -conf file fails before
		// anything else runs.
		conffile = new File(arg[++i]);
		config = new UTLF(conffile);
		configDict = config.getContentDict();
	    }
	    else if("-graph-conf".equals(arg[i]) && i+1<arg.length){
		graphConfigFile = new File(arg[++i]);
	    }
	    else if("-debug".equals(arg[i]))
		debug = true;
	    else if("-nograph".equals(arg[i]))
		nograph = true;
	    else if(arg[i].equals("-grid") && i+1<arg.length){
		gridName = arg[++i];
	    }
	    else if(!TextUtility.textIsValid(cmd)){
		cmd = arg[i];
	    }
	}
	if(configDict == null){
	    usage_and_exit();
	}

	if(TextUtility.textIsValid(gridName)){
	    Media.setupDefaultGrid(gridName);
	}
	
	// Publishes the instance as the shared manager for Evaluation objects before any evaluation
	// runs.
	evaluator = new EdbOE();
	Evaluation.manager = evaluator;
	evaluator.execute(cmd,basefile,organization_list_file);
	
	System.exit(0);
    }
    
    void execute(String cmd,File basefile,File organization_list_file)throws Exception {

	WorksPage.initialize(PRINT_DIR);
	WorksPage.setStyleSheet(new File("css/common.css"));
	WorksPage.setJavaScript(null);

	// A graph configuration is required; a missing option or an unreadable file ends the run with
	// status 1.
	if(graphConfigFile!=null){
	    try{
		UTLF u = new UTLF(graphConfigFile);
		if(u!=null){
		    graphConfig = new WorksGraph.Config(u.getContentDict());
		    graphConfig.setNumberOfMakers(64);
		}
	    }catch(UTLFException|IOException ex){
		System.err.println(ex);
		System.exit(1);
	    }
	}
	else{
	    System.err.println("Option -graph-conf must be set.");
	    System.exit(1);
	}

	// Finds the index of TARGET_YEAR in YEAR; with 2005 to 2022 the target becomes 16.
	for(int x=0;x<YEARs;x++) {
	    if(YEAR[x] == TARGET_YEAR) graphConfig.target = x;
	}
	setGrapher(graphConfig);

	// -nograph skips initialize, but graphConfig.terminate is still called at the end of execute.
	if(!nograph) {
	    graphConfig.initialize();
	}
	
	// Groups are loaded before the EDB connection exists, so branches assign g.edb before using a
	// group.
	String group_url = configDict.getText("group", null);
	if(group_url != null){
	    UTLF utlf = new UTLF(new URL(group_url));
	    if(utlf != null){
		makeGroup(utlf);
	    }
	}

  	title = configDict.getText("title",""); 
	
	// Defaults to EDB.EID_MyOrganizationTop when organization-EID is absent.
	EdbEID topEID = new EdbEID((int)configDict.getInteger("organization-EID",EDB.EID_MyOrganizationTop.get()));
	System.err.println("\torganization-EID: "+topEID);
	// Configured file names are relative to DATA_DIR. With no key the built-in names are kept; for
	// example, base becomes data/organization-evaluation.utlf.
	organization_list_file = new File(DATA_DIR+"/"+configDict.getText("organization-list",organization_list_file.toString()));
	System.err.println("\torganization-list: "+organization_list_file);
	basefile = new File(DATA_DIR+"/"+configDict.getText("base",basefile.toString()));
	System.err.println("\tbase: "+basefile);

	// Looks up operation/<cmd> and exits with usage when it is missing or not a dictionary. Its
	// command key can map the operation name to another command, so an operation named build with
	// command make-base runs make-base.
	UObject uo = configDict.getObject(new UPath("operation",cmd));
	if(uo==null || !uo.isDict()){
	    usage_and_exit();
	}
	UDict cmdDict = uo.asDict();

	cmd=cmdDict.getText("command", cmd);

	// Both settings are read before edb_connect, because the connection mode depends on
	// connectEDB.
	connectEDB = cmdDict.getBoolean("connect-EDB",connectEDB);
	System.err.println("\tconnectEDB: "+connectEDB);
	getEDBworks = cmdDict.getBoolean("GetEDBWorks",getEDBworks);
	System.err.println("\tGetEDBWorks: "+getEDBworks);
	
	//EDBに接続する
	if(!edb_connect()) usage_and_exit();
	setEDB(edb);

	// Assumes YEAR is contiguous; here the term is 2005 to 2022.
	setTerm(YEAR[0],YEAR[0]+YEARs-1,true);
	edb.egBegin();
	// The present date is May 1 of the target year.
	edb.setPresent(new EdbDate(TARGET_YEAR,5,1).intValue());

	period = new EdbDate2(new EdbDate(YEAR[0],4,0),new EdbDate(YEAR[YEARs-1]+1,3,99));

	// An optional ID conversion table is loaded from DATA_DIR before any command runs.
	String conf = configDict.getText("ID-conversion",null);
	if(conf != null){
	    IDConversion.loadTable(new File(DATA_DIR+"/"+conf));
	    System.err.println("\tID-conversion: "+conf);
	}

	// Stays null when the NIAD-DB organization-column key is absent.
	OrganizationEvaluation.NIAD_SOSHIKI_CD = configDict.getText(new UPath("NIAD-DB","organization-column"),null);

	System.err.println("\tCommand: "+cmd);
	// Works is initialized only when EDB is connected.
	if(connectEDB){
	    Works.initialize(this);
	}
	// make-base passes null as the base file, so initialize starts from the organization list
	// alone, and the result is written to basefile.
	if(cmd.equals("make-base")){
	    if(!OrganizationEvaluation.initialize(edb,null,organization_list_file))
		usage_and_exit();
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("clear-dictionary")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    OrganizationEvaluation.clearDictionaries();
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("make-hierarchy")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    // The top organization must be present in the loaded data; groups get their hierarchies
	    // after it.
	    OrganizationEvaluation top = OrganizationEvaluation.getOrganizationEvaluationByEID(topEID);
	    if(top==null)   usage_and_exit();
	    OrganizationEvaluation.makeHierarchy(OrganizationEvaluation.Hierarchy.create(edb,edb.getOrganization(topEID),period),0);
	    for(GroupEvaluation g:groups){
		g.edb = edb;
		g.makeHierarchy(period,0);
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("append-request")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    // Without a year key, append-request uses 2021. The -to and -native variants default to 0,
	    // which fails the year>=YEAR[0] check and skips every source.
	    int year = (int)cmdDict.getInteger("year",2021);
	    for(UString fn:cmdDict.getNodeObjectList(UString.class,"source")){
		System.err.println("Append: "+fn.getText());
		OrganizationEvaluation.appendRequest(year,new File(DATA_DIR+"/"+fn.getText()));
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("append-request-to")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    int year = (int)cmdDict.getInteger("year",0);
	    if(year>=YEAR[0]){
		for(UString fn:cmdDict.getNodeObjectList(UString.class,"source")){
		    System.err.println("Append: "+fn.getText());
		    OrganizationEvaluation.appendRequestTo(year,new File(DATA_DIR+"/"+fn.getText()));
		}
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("append-request-native")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    int year = (int)cmdDict.getInteger("year",0);
	    if(year>=YEAR[0]){
		for(UString fn:cmdDict.getNodeObjectList(UString.class,"source")){
		    System.err.println("Append: "+fn.getText());
		    OrganizationEvaluation.appendRequestNative(year,new File(DATA_DIR+"/"+fn.getText()));
		}
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("import")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    // Each source dictionary needs a file key, and entries without one are skipped. The whole
	    // dictionary is passed along as import options.
	    for(UDict o:cmdDict.getObjectList(UDict.class,"source")){
		String fn =o.asDict().getText("file", null);
		if(fn==null)  continue;
		System.err.println("Import: "+fn);
		OrganizationEvaluation.importUTLF(new File(DATA_DIR+"/"+fn),o.asDict());
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("import-comment")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    String fn =cmdDict.getText("source", null);
	    if(TextUtility.textIsValid(fn)){
		OrganizationEvaluation.importComment(edb,new File(DATA_DIR+"/"+fn));
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("export-comment")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    String fn =cmdDict.getText("destination", null);
	    if(TextUtility.textIsValid(fn)){
		OrganizationEvaluation.exportComment(edb,new File(DATA_DIR+"/"+fn));
	    }
	    // export-comment and print pass null to terminate, unlike the branches that pass the base
	    // file.
	    OrganizationEvaluation.terminate(null);
	}else if(cmd.equals("append")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    // Scans each source directory, skipping hidden entries and taking only .xls files. A
	    // directory that cannot be listed gives null and is skipped.
	    for(UString dir:cmdDict.getNodeObjectList(UString.class,"source")){
		String dn = DATA_DIR+"/"+dir.getText();
		String[] files = (new File(dn)).list();
		if(files != null){
		    for(String fn : files) {
			if(fn.startsWith(".")) continue;
			if(fn.endsWith(".xls")) {
			    System.err.println("File: "+fn);
			    OrganizationEvaluation.appendOrganizationData(edb,new File(dn,fn));
			}
		    }
		}
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("import-EDB")){
	    // import-EDB loads the ArticleSorter configuration before initializing.
	    conf = configDict.getText("ArticleSorter",null);
	    if(conf != null){
		ArticleSorter.loadArticleSorterConfiguration(new File(DATA_DIR+"/"+conf));
		System.err.println("\tArticleSorter: "+conf);
	    }
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    // The summary page is opened and cleared before evaluation. The top organization and then
	    // each group write into it, and it is closed before the detail HTML pages are produced.
	    WorksPage page = new WorksPage(edb,"contents2");
	    if(!page.open("",WorksPage.F_HTML))  usage_and_exit();
	    page.clearEOI();
	    OrganizationEvaluation top = OrganizationEvaluation.getOrganizationEvaluationByEID(topEID);
	    if(top==null)   usage_and_exit();
	    top.evaluate(edb,period,0);
	    for(GroupEvaluation g:groups){
		g.edb = edb;
		g.evaluate(edb,period,0);
	    }

	    top.printSummary(page,new OrganizationEvaluation[0],0);
	    for(GroupEvaluation g:groups){
		g.printSummary(page,new OrganizationEvaluation[0],0);
	    }

	    page.close();

	    top.printDetailInHTML();
	    for(GroupEvaluation g:groups){
		g.printDetailInHTML();
	    }
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("process")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    OrganizationEvaluation.process();
	    OrganizationEvaluation.terminate(basefile);
	}else if(cmd.equals("print")){
	    if(!OrganizationEvaluation.initialize(edb,basefile,organization_list_file))
		usage_and_exit();
	    // The form is read from the URL in the system property edboe.form when it is set.
	    OrganizationEvaluation.printList(edb,new URL(System.getProperty("edboe.form","http://utlf.example/UTLF/form/UE/OE2021.utlf")));
	    OrganizationEvaluation.terminate(null);
	}else{
	    System.err.println("Unknown command : "+cmd);
	}
	// Background workers of EDB and of this manager finish before the EDB session and the graph
	// configuration are closed.
	edb.waitForWorkers();
	waitForWorkers();
	edb.egEnd();
	edb.egClose();
	graphConfig.terminate();
    }

    /**
     * Header and footer are empty containers.
     */
    @Override
    public EdbDoc.Content createHTMLHeader(WorksPage page,String title){
        return new EdbDoc.Container();
    }
    @Override
    public EdbDoc.Content createHTMLFooter(WorksPage page){
        return new EdbDoc.Container();
    }
    
}
