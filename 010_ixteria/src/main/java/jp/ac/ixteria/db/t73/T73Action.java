/*
 * Defines the abstract base for configured actions: each action is built from one named entry of a
 * UTLF dictionary, whose rows become Parameter objects. parseAction reads the row named by
 * CV_ActionType to choose a concrete subclass, and falls back to T73ActionNull when the type is
 * blank or unknown. load splits a configuration file into one action per top-level key, and
 * ActionSet stores those actions in a database table keyed by folder and cause, with per-key
 * caches in front of it. createParametersInHTML renders an action's parameters as an HTML table,
 * and ActionWorkbookCreator writes them to a workbook with one sheet per action.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.action.CSVtoEXCEL;
import jp.ac.ixteria.db.t73.action.ExcelIntegration;
import jp.ac.ixteria.db.t73.action.MT4Evaluation;
import jp.ac.ixteria.db.t73.action.PDFConversion;
import jp.ac.ixteria.db.t73.action.PDFImageConversion;
import jp.ac.ixteria.db.t73.action.PPSimulate;
import jp.ac.ixteria.db.t73.action.WordFieldExtraction;
import jp.ac.ixteria.db.t73.action.WordLink;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Each instance holds its name, its source dictionary, the configuration file it came from
 * (cause), its parsed parameters and an accumulated status text with an error flag; subclasses
 * supply doAction and the type, description and documentation URL.
 */
public abstract class T73Action extends T73RDBSet.DSet<T73Action> implements Serializable,T73.T73StatusListener{
    /**
     * Column labels used three ways: as the keys read from each parameter entry of the dictionary,
     * as the HTML table header, and as the workbook header.
     */
    protected static final String CN_Parameter = "項目";
    protected static final String CN_Description = "説明";
    protected static final String CN_Value = "値";
    protected static final String CN_Value2 = "値2";
    protected static final String CN_Option = "オプション";
    protected static final String CN_Status = "状態";

    /**
     * CV_ActionType names the parameter row whose value picks the subclass in parseAction; a row
     * named Config_SubFolder sets processSubFolder in the constructor.
     */
    protected static final String CV_ActionType = "処理";
    protected static final String Config_SubFolder = "下位フォルダ";
    
    /**
     * Row and column limits of the xls (256 x 65536) and xlsx (16384 x 1048576) sheet formats,
     * available to subclasses.
     */
    protected static final int XLS_MAX_COLUMNs = 256;
    protected static final int XLS_MAX_ROWs = 65536;
    protected static final int XLSX_MAX_COLUMNs = 16384;
    protected static final int XLSX_MAX_ROWs = 1048576;

	

    /**
     * When true, retrieveByFolder also applies this action to folders below the one that holds its
     * configuration file.
     */
    protected T73Boolean processSubFolder = new T73Boolean();

    protected String name;

    public List<Parameter> getParameters(){
	return parameters;
    }

    protected String getName(){
	return name;
    }

    /**
     * Parameters keep the order of the entries in the dictionary; cause is the configuration file
     * the action was loaded from.
     */
    protected List<Parameter> parameters;
    protected T73File cause;
    protected StringBuilder status;
    protected boolean error;

    /**
     * Wraps action_context, the same dictionary passed to the constructor, in a fresh UTLF;
     * register serializes it to RDF for storage.
     */
    UTLF getContext() throws UTLFException{
	UTLF u = new UTLF();
	u.setContentDict(action_context);
	return u;
    }

    protected UDict actionDict;

    protected T73User.UID uid;

    protected T73File getCause(){
	return cause;
    }

    /**
     * A newline is added only when status already has text, so the first message has no leading
     * line break.
     */
    @Override
    public void addStatus(String st){
	if(TextUtility.textIsValid(status)) status.append("\n");
	status.append(st);
    }
    @Override
    public void addError(String st){
	addStatus(st);
	error = true;
    }

    @Override
    public boolean hasError(){
	return error;
    }
    private String option;
    String getOption() { return option; }

    private Set<String> options;

    /**
     * The folder that holds the configuration file; ActionSet uses it as the folder key.
     */
    protected T73File getFolder(){
	return cause.getParentT73File();
    }

    // remove obsolete Action output
    // conditions
    //  if a source file of action output is not exist,
    //   then lost output
    //  if a result file of action output is not exist,
    //   then lost output

    protected void sweepDepends(T73Realm realm){
	// Each pass re-reads this cause's dependencies and handles only those tagged "action". A
	// missing destination has its record removed and is queued for PROCESS. When the destination
	// exists but its source is gone, the records for that source are removed, the destination is
	// deleted and queued for PROCESS. changed is set only when a delete succeeds, so the loop
	// repeats until a pass deletes nothing.
	boolean changed;
	do{
	    changed = false;
	    for(T73Depends dep : realm.getDependsByCause(cause)){
		if(!"action".equals(dep.getTag())) continue;

		T73File dst = dep.getDestination();
		if(!dst.exists()){
		    realm.removeDepends(dst,null,"action",cause);
		    realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS,dst,null));
		    continue;
		}
		
		T73File src = dep.getSource();
		if(!src.exists()){
		    realm.removeDepends(null,src,"action",cause);
			if(dst.exists() && dst.delete()){
			    changed = true;
			}
		    realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS,dst,null));
		}
	    }
	}while(changed);
    }

    public abstract void doAction(T73Realm realm);


    /**
     * Prints without a line break and ends with " .... ", so a later printEnding finishes the same
     * console line with the time and DONE.
     */
    protected void printOpening(PrintStream out,String msg){
	out.print(T73.getTimeString() + " ExecuteAction: " + getName() + "(" + getActionType() + ") : " + getFolder() + (msg!=null ? " : " + msg : "") + " .... ");
    }
    protected void printEnding(PrintStream out){
	out.println(T73.getTimeString() + " DONE.");
    }
    /**
     * Returns true for anything that is not a regular file, for names starting with "." or "@",
     * and for files whose hasNoReplicateName is true.
     */
    protected boolean isIgnoreFileForAction(T73File file){
	String fn = file.getName();
	if(!file.isFile()) return true;
	if(fn.startsWith(".") || fn.startsWith("@")) return true;

	if(file.hasNoReplicateName()) return true;
		
	return false;
    }

    /**
     * Blank or unregistered names get a new ParamDef with an empty description and one required
     * value, so every Parameter ends up with a non-null def.
     */
    protected ParamDef getParamDef(String name){
	if(!TextUtility.textIsValid(name)) return new ParamDef(name,"");
	return 
	    m_baseParamDefs.containsKey(name)
	    ? m_baseParamDefs.get(name) 
	    : new ParamDef(name,"");
    }

    /**
     * The largest reqArgs among the registered definitions, or 0 if none are registered; both
     * definitions added in the static block require 1, so the result exceeds 1 only if more
     * definitions are put into the shared static map.
     */
    protected int configMaxNArgsOfParameter(){
	int max = 0;
	for(ParamDef def : m_baseParamDefs.values()){
	    if(max < def.requireArgs()) max = def.requireArgs();
	}
	return max;
    }

    public abstract String getActionDocumentURL();

    /**
     * Builds a description paragraph, a link to the configuration file when cause is set, and a
     * table with one row per parameter; the Value2 column appears only when some definition
     * requires more than one value.
     */
    public EdbDoc.Content createParametersInHTML(String htmlclass){
	EdbDoc.Container container = new EdbDoc.Container();
	container.add(EdbDoc.createParagraph(getActionDescription()));
	T73File cause = getCause();
	if(cause != null){
	    container.add(EdbDoc.createParagraph().
			  add(new EdbDoc.Text("（"),
			      new EdbDoc.Text("設定ファイル: ").enclosedBy("b"),
			      new EdbDoc.Text("" + cause).linkTo(cause.urlEncoded()),
			      new EdbDoc.Text("）")));
	}

	int maxNArgs = configMaxNArgsOfParameter();

	EdbDoc.Container thead = EdbDoc.createTableHead().add(EdbDoc.createTableRow().add
							      (EdbDoc.createCell(CN_Parameter,EdbDoc.CellType.Header),
							       EdbDoc.createCell(CN_Description,EdbDoc.CellType.Header),
							       EdbDoc.createCell(CN_Value,EdbDoc.CellType.Header),
							       (maxNArgs > 1) ? EdbDoc.createCell(CN_Value2,EdbDoc.CellType.Header) : null,
							       EdbDoc.createCell(CN_Option,EdbDoc.CellType.Header),
							       EdbDoc.createCell(CN_Status,EdbDoc.CellType.Header)));
	EdbDoc.Container tbody = EdbDoc.createTableBody();
	for(Parameter p : parameters){
	    EdbDoc.Container tr = EdbDoc.createTableRow();
	    tr.add(EdbDoc.createCell(p.getName(),EdbDoc.CellType.Header));
	    tr.add(EdbDoc.createCell(p.getDescription()).add(EdbDoc.TextSize.p90));
	    // The action-type row shows its value as a header cell, linked to the documentation URL in
	    // a new window when that URL is non-empty.
	    if(CV_ActionType.equals(p.getName())){
		String url = getActionDocumentURL();
		EdbDoc.Content con = new EdbDoc.Text(p.value);
		if(TextUtility.textIsValid(url)){
		    con = con.linkTo(url,HTML.Attr.Target_blank);
		}
		tr.add(EdbDoc.createCell(con,EdbDoc.CellType.Header));
	    }else{
		tr.add(EdbDoc.createCell(p.value));
	    }
	    // Keeps the body rows in step with the header: parameters needing only one value get a
	    // grey empty cell in the Value2 column.
	    if(maxNArgs > 1){
		tr.add(((p.getDef().requireArgs() > 1) ? 	EdbDoc.createCell(p.value2) : EdbDoc.createCell().bgc("#e0e0e0")));
	    }
	    tr.add(EdbDoc.createCell(p.option));
	    tr.add(EdbDoc.createCell(p.status).fgc(p.error?"red":null));
	    tbody.add(tr);
	}

	container.add(EdbDoc.createTable(HTML.Attr.v_class(htmlclass)).
			 add(thead,tbody));
	return container;
    }

    /**
     * With no prefixes, isMatched returns the flag given to the constructor; otherwise it is true
     * when the name starts with any prefix, so prefixes {"ab"} match "abc" but not "xab", and an
     * empty-string prefix matches every name.
     */
    public static class NameMatcher implements Serializable{
	private HashSet<String> prefixes = new HashSet<>();
	public Set<String> getPrefixes(){ return prefixes; }
	private boolean emptyIsMatch = false;
	public NameMatcher(boolean m){
	    emptyIsMatch = m;
	}
	public boolean addPrefix(String p){
	    return prefixes.add(p);
	}
	public boolean removePrefix(String p){
	    return prefixes.remove(p);
	}
	public boolean isMatched(String name){
	    if(prefixes.size() == 0) return emptyIsMatch;
	    for(String p : prefixes){
		if(name.startsWith(p)) return true;
	    }
	    return false;
	}
    }

    /**
     * Describes a known parameter: its name, its description shown in tables, and how many values
     * it takes (1 unless given); more than 1 enables the Value2 column.
     */
    public static class ParamDef implements Serializable{
	String name;
	String description;
	int reqArgs;
	public ParamDef(String n,String d,int ra){
	    name = n;
	    description = d;
	    reqArgs = ra;
	}
	public ParamDef(String n,String d){
	    this(n,d,1);
	}
	public String getName(){ return name; }
	public String getDescription(){ return description; }
	public int requireArgs(){ return reqArgs; }
    }

    /**
     * Fallback when no type matches: the constructor marks the action-type parameter with an error
     * quoting its value and flags the action itself, and doAction does nothing.
     */
    private static class T73ActionNull extends T73Action{
	static final String TYPE = "NULL";
	@Override public String getActionType(){ return TYPE; }
	@Override public String getActionDescription(){ return "無処理"; }
	@Override public String getActionDocumentURL(){  return null; }
	T73ActionNull(String n,UDict dict,T73File c){
	    super(n,dict,c);
	    for(Parameter p : parameters){
		if(CV_ActionType.equals(p.name)){
		    p.addError("\"" + p.value + "\"にマッチする処理が見つかりません．");
		}
	    }
	    addError("実行処理名にマッチする処理が見つかりません．");
	}
	@Override
	public void doAction(T73Realm realm){
	}
    }

    /**
     * Scans every dictionary entry in the array under n; when several rows name the action type,
     * the last one wins. Every path builds a new object, so this never returns null; a missing
     * array, a blank type or an unknown type all yield T73ActionNull.
     */
    private static T73Action parseAction(String n,UDict dict,T73File c){
	UObject uo = dict.getObject(n);
	if(uo == null || !uo.isArray()) return new T73ActionNull(n,dict,c);
	String type = "";
	for(UObject uoo : uo.asArray()){
	    if(uoo == null || !uoo.isDict()) continue;
	    UDict aDict = uoo.asDict();
	    String t = aDict.getText(CN_Parameter,"").trim(); 
	    String v = aDict.getText(CN_Value,"").trim();
	    if(CV_ActionType.equals(t)) type = v;
	}

	if(TextUtility.textIsValid(type)){
	    switch(type){
	    case "エクセル突合": return new ExcelIntegration(n,dict,c);
	    case "PDF変換": return new PDFConversion(n,dict,c);
	    case "PDF(画像)変換": return new PDFImageConversion(n,dict,c);
	    case "CSV-EXCEL変換": return new CSVtoEXCEL(n,dict,c);
	    case "ワードのリンク処理": return new WordLink(n,dict,c);
		case "ワードのフィールド抽出" : return new WordFieldExtraction(n,dict,c);
	    case "人事ポイント": return new PPSimulate(n,dict,c);
		case "第4期評価":return new MT4Evaluation(n,dict,c);
	    default:break;
	    }
	}
	return new T73ActionNull(n,dict,c);
    }


    /**
     * Rebuilds the action from the same name, dictionary and cause, so the worker starts with
     * empty status and no error flag, then gives it the user id.
     */
    public T73Action createWorker(T73User.UID u){
	T73Action act = parseAction(name,actionDict,cause);
	act.uid = u;
	return act;
    }



    /**
     * The ex flag is passed straight to the realm lock; unlockRealm takes the same flag so lock
     * and unlock calls can be paired.
     */
    protected void lockRealm(T73Realm r,boolean ex){
	r.realmLock(ex);
    }
    protected void unlockRealm(T73Realm r,boolean ex){
	r.realmUnlock(ex);
    }

    /**
     * One configuration row with its definition, values and option; status and error work the same
     * way as on the action.
     */
    public static class Parameter implements Serializable,T73.T73StatusListener{
	public ParamDef def;
	public String name;
	public String value;
	public String value2;
	public String option;
	
	public StringBuilder status = new StringBuilder();
	public boolean error = false;

	public Parameter(String n,ParamDef d,String v,String v2,String o){
	    name = n; def = d; value = v; value2 = v2; option = o;
	}
	public String getName(){ return name; }
	public ParamDef getDef(){ return def; }
	public String getDescription(){ return def.getDescription(); }
	public String getValue(){ return value; }
	public String getValue2(){ return value2; }
	public String getOption(){ return option; }
	public CharSequence getStatus(){ return status; }

	@Override
	public void addStatus(String st){
	    if(TextUtility.textIsValid(status)) status.append("\n");
	    status.append(st);
	}
	@Override
	public void addError(String st){
	    addStatus(st);
	    error = true;
	}

	@Override
	public boolean hasError(){
	    return error;
	}
    }

    /**
     * Static and shared by every subclass, so definitions put here apply to all action types.
     */
    protected static HashMap<String,ParamDef> m_baseParamDefs = new HashMap<>();

    static{
	m_baseParamDefs.put
	    (CV_ActionType,
	     new ParamDef(CV_ActionType,"実行する処理を指定する．")
	     );
	m_baseParamDefs.put
	    (Config_SubFolder,
	     new ParamDef(Config_SubFolder,"下位フォルダも対象に含める．（○…含める）"));
    }

    UDict action_context;

    public abstract String getActionType();
    public abstract String getActionDescription();

    /**
     * Action生成のコンストラクタ．
     * コンストラクタ内でUTLFに録されているActionの内容を，Parameterに変換する．
    */
    public T73Action(String n,UDict dict,T73File c){
	name = n;
	actionDict = dict;
	parameters = new ArrayList<>();
	cause = c;
	status = new StringBuilder();
	error = false;
	action_context = dict;

	// Without an array under the action name, parameters stays empty. Otherwise each field is
	// trimmed and a missing field becomes "", and if the sub-folder row appears more than once,
	// the last value wins.
	UObject uoa = dict.getObject(name);
	if(uoa == null || !uoa.isArray()) return;
	for(UDict pdict : uoa.asArray().getObjectList(UDict.class)){
	    String pname = pdict.getText(CN_Parameter,"").trim();
	    ParamDef pdef = getParamDef(pname);
	    Parameter p = new Parameter(pname,pdef,pdict.getText(CN_Value,"").trim(),pdict.getText(CN_Value2,"").trim(),pdict.getText(CN_Option,"").trim());
	    parameters.add(p);
	    if(Config_SubFolder.equals(p.name)) processSubFolder = T73Boolean.parse(p.value);
	}
    }

    @Override
    boolean equivalentTo(T73Action act){
	if(act == null) return false;
	if(!name.equals(act.name)) return false;
	if(!Objects.equals(option,act.option)) return false;
	if(!cause.equals(act.cause)) return false;

	return true;
    }


    static Map<String,T73Action> load(T73Realm realm,T73File home,T73File actfn,boolean refresh) throws UTLFException,IOException{
	// Returns null when no configuration dictionary is obtained from T73.loadConfigContext, which
	// is given the file and a companion file name built with replaceName.
	UDict dict = T73.loadConfigContext(realm,actfn,actfn.replaceName(".T73アクション.utlf"),refresh);
	if(dict == null) return null;

	// 重複を避けるため，辞書の要素に応じた辞書の生成が必要
	Map<String,T73Action> map_action = new HashMap<>();
	// Each key is copied into a new dictionary holding only that key, so an action's context, and
	// therefore what register stores, contains only its own entry.
	for(String name : dict.getKeySet()){
	    UObject uo = dict.getObject(name);
	    UDict ndict = new UDict();
	    ndict.putObject(name,uo);
	    T73Action act = parseAction(name,ndict,actfn);
	    if(act != null) map_action.put(name,act);
	}
	return map_action;
    }
    /**
     * An IOException is printed to standard error and not rethrown, so the caller cannot tell that
     * the workbook was not written.
     */
    static void save(T73File wfn,Map<String,T73Action> map){
	try{
	    new ActionWorkbookCreator(map).save(wfn);
	}catch(IOException ex){
	    System.err.println(ex);
	}
    }
    private static class ActionWorkbookCreator extends T73Workbook.WorkbookCreator{
	Map<String,T73Action> map;
	ActionWorkbookCreator(Map<String,T73Action> m){ map = m; }
	@Override
	public T73Workbook createWorkbook(PrintWriter err){

	    String[] header1 = new String[]{CN_Parameter,CN_Description,CN_Value,CN_Option,CN_Status};
	    String[] header2 = new String[]{CN_Parameter,CN_Description,CN_Value,CN_Value2,CN_Option,CN_Status};
	    T73Workbook book = new T73Workbook();
	    
	    // Sorting makes the sheet order alphabetical by action name, independent of the map's
	    // iteration order.
	    String[] actions = map.keySet().toArray(new String[0]);
	    Arrays.sort(actions);
	    for(String name : actions){
		Sheet sheet = book.createSheet(name);

		T73Action action = map.get(name);

		int maxNArgs = action.configMaxNArgsOfParameter();
		String[] header = (maxNArgs > 1) ? header2 : header1;
		book.setDefaultColumnStyle(sheet,header.length);

		// Row 0 holds the header; parameter rows start at row 1.
		int rows = 0;
		book.createHeader(sheet,rows++,header);

		for(Parameter p : action.parameters){
		    Row row = book.createRow(sheet,rows++);
		    int cols = 0;
		    book.createStringCell(row,cols++,p.getName());
		    book.createStringCell(row,cols++,p.getDescription());
		    book.createStringCell(row,cols++,p.getValue());
		    if(maxNArgs > 1){
			book.createStringCell(row,cols++,(p.getDef().requireArgs() > 1) ? p.getValue2() : "");
		    }
		    book.createStringCell(row,cols++,p.getOption());
		    book.createStringCell(row,cols++,p.getStatus());
		}
		book.autoSizeColumn(sheet,header.length);
		book.setAutoFilter(sheet,header.length);
	    }
	    return book;
	}
    }

    
    /**
     * Persists actions in a table with folder, name, serialized context, option and cause columns.
     * folderSpur and causeSpur record which keys are known, so lookups for other keys return empty
     * without querying the database.
     */
    static class ActionSet extends T73RDBSet<T73Action>{
	private PgRDB.Column ct_folder = new PgRDB.Column("c_folder");
	private PgRDB.Column ct_name = new PgRDB.Column("c_name");
	private PgRDB.Column ct_context = new PgRDB.Column("c_context");
	private PgRDB.Column ct_opt = new PgRDB.Column("c_opt");

	private ColumnSpur folderSpur;

	ActionSet(String tn){
	    super(tn);
	    folderSpur = new ColumnSpur(ct_folder);
	}

	/**
	 * Caches map a folder or cause to its actions. An empty result is stored as the shared
	 * emptyActions so a miss is cached too, and callers always receive a copy, so their changes
	 * never reach the cache.
	 */
	private Map<T73File,List<T73Action>> byFolderCache = Collections.synchronizedMap(new T73FileToList<T73Action>());
	private Map<T73File,List<T73Action>> byCauseCache = Collections.synchronizedMap(new T73FileToList<T73Action>());
	private static List<T73Action> emptyActions = new ArrayList<>();
	@Override
	public void clearCache(){
	    super.clearCache();
	    byFolderCache.clear();
	    byCauseCache.clear();
	}
	/**
	 * Drops only the entries for the given folder and cause, or the whole map when that argument
	 * is null, besides clearing the superclass cache.
	 */
	private void clearCache(T73File folder,T73File cause){
	    super.clearCache();
	    if(folder != null) byFolderCache.remove(folder);
	    else byFolderCache.clear();
	    if(cause != null) byCauseCache.remove(cause);
	    else byCauseCache.clear();
	}
	@Override
	public void clearSpur(){
	    super.clearSpur();
	    folderSpur.clear();
	}

	/**
	 * Drops and recreates the table when renew is set or the table does not exist, then indexes
	 * folder and cause for the two lookup paths.
	 */
	void createTable(boolean renew) throws SQLException{
	    if(renew || !T73.t73rdb_cluster.exists(rdbTable)){
		T73.t73rdb_cluster.dropTable(rdbTable);
		T73.t73rdb_cluster.createTable(rdbTable,ct_folder,ct_name,ct_context,ct_opt,ct_cause);
		T73.t73rdb_cluster.createIndex(rdbTable,ct_folder,false);
		T73.t73rdb_cluster.createIndex(rdbTable,ct_cause,false);
	    }
	}

	boolean register(T73Action act){
	    // Invalidates caches for this folder and cause, records both keys as known, then replaces
	    // any row with the same name and cause. The context is stored as Base64 of its UTF-8 RDF
	    // text; if serialization throws, an empty context is still written. Returns false only on
	    // an SQL failure.
	    rdbUpdated = true;
	    clearCache(act.getFolder(),act.getCause());
	    folderSpur.add(act.getFolder());
	    causeSpur.add(act.cause);
	    CharSequence context = "";
	    try{
		context = act.getContext().getRDF();
	    }catch(UTLFException ex){
		System.err.println(ex);
	    }

	    try{
		T73.t73rdb_cluster.deleteAndInsert
		    (rdbTable,removeWhere(act.getName(),act.getCause()),
		     ct_folder.createValue(act.getFolder().getPath()),
		     ct_name.createValue(act.getName()),
		     ct_context.createValue(Base64.encode(context.toString().getBytes(IOUtility.CS_UTF8))),
		     ct_opt.createValue(act.getOption()),
		     ct_cause.createValue(act.getCause().getPath()));
		return true;
	    }catch(SQLException ex){
		T73RDB.printSQLError(System.err,getClass() + ".register()",ex);
	    }
	    return false;
	}
	/**
	 * A null name or cause leaves that condition out of the WHERE clause.
	 */
	private PgRDB.Where removeWhere(String name,T73File cause){
	    PgRDB.Where where = new PgRDB.Where();
	    if(name != null) where.append(ct_name.eq(name));
	    if(cause != null) where.append(ct_cause.eq(cause.getPath()));
	    return where;
	}
	boolean remove(String name,T73File cause){
	    // The folder of the removed rows is not known here, so the whole folder cache is cleared
	    // along with the entry for the cause.
	    rdbUpdated = true;
	    clearCache(null,cause);
	    try{
		T73.t73rdb_cluster.deleteFrom(rdbTable,removeWhere(name,cause));
		return true;
	    }catch(SQLException ex){
		T73RDB.printSQLError(System.err,getClass() + ".remove()",ex);
	    }
	    return false;
	}

	/**
	 * Rows with fewer than four fields are skipped. The context is decoded back into a UTLF and
	 * reparsed with the stored cause path, so the folder follows from the cause and is not read
	 * from the c_folder column. A row that fails to parse is printed and skipped.
	 */
	private List<T73Action> retrieveData(PgRDB.Where conditions,PgRDB.OrderBy order) throws SQLException{
	    List<T73Action> acts = new ArrayList<>();
	    for(List<String> r : T73.t73rdb_cluster.select
		    (new PgRDB.Fields(ct_name,ct_context,ct_opt,ct_cause),
		     new PgRDB.From(rdbTable),
		     conditions,order) ){
		if(r.size() < 4) continue;
		try{

		UTLF u = null;
		try(StringReader rdr = new StringReader(new String(Base64.decode(r.get(1)),IOUtility.CS_UTF8))){
		    u = new UTLF(rdr);
		}
		T73Action act = T73Action.parseAction(r.get(0),u.getContentDict(),new T73File(r.get(3)));
		if(act != null) acts.add(act);

		}catch(UTLFException | IOException ex){
		    System.err.println(ex);
		}
	    }
	    return acts;
	}
	private List<T73Action> retrieveByFolderOne(T73File folder){
	    // An unknown folder returns a new empty list at once; otherwise results are read through
	    // the cache, and a failed query returns an empty list without caching anything.
	    if(!folderSpur.exists(folder)) return new ArrayList<>();
	    Map<T73File,List<T73Action>> cache = byFolderCache;
	    List<T73Action> acts = cache.get(folder);
	    if(acts == null){
		try{
		    acts = retrieveData(new PgRDB.Where(ct_folder.eq(folder.getPath())),new PgRDB.OrderBy(ct_name,ct_cause));
		}catch(SQLException ex){
		    T73RDB.printSQLError(System.err,getClass() + ".retrievebyFolderOne()",ex);
		    return new ArrayList<>();
		}
		cache.put(folder,acts.isEmpty() ? emptyActions : acts);
	    }
	    return new ArrayList<>(acts);
	}
	// folder above processSubFolder
	List<T73Action> retrieveByFolder(T73File folder){
	    // Starts with every action configured in the folder itself, then walks up through valid
	    // ancestors and adds only those actions with processSubFolder true; for /a/b that gives
	    // all of /a/b's actions, then the sub-folder actions of /a, and so on upward.
	    List<T73Action> acts = retrieveByFolderOne(folder);
	    while((folder = folder.getParentT73File()).isValid()){
		for(T73Action act : retrieveByFolderOne(folder)){
		    if(act.processSubFolder.isTrue()) acts.add(act);
		}
	    }
	    return acts;
	}

	@Override
	List<T73Action> retrieveByCause(T73File cause){
	    // Same gate-and-cache pattern as the folder lookup, keyed by cause and ordered by folder.
	    if(!causeSpur.exists(cause)) return new ArrayList<>();
	    Map<T73File,List<T73Action>> cache = byCauseCache;
	    List<T73Action> acts = cache.get(cause);
	    if(acts == null){
		try{
		    acts = retrieveData(new PgRDB.Where(ct_cause.eq(cause.getPath())),new PgRDB.OrderBy(ct_folder));
		}catch(SQLException ex){
		    T73RDB.printSQLError(System.err,getClass() + ".retrieveByCause()",ex);
		    return new ArrayList<>();
		}
		cache.put(cause,acts.isEmpty() ? emptyActions : acts);
	    }
	    return new ArrayList<>(acts);
	}

	@Override
	List<T73Action> retrieveAll(){
	    // Reads the whole table and replaces both cache maps with newly built ones, resetting each
	    // spur to exactly the keys found; on an SQL error the caches are left as they were and an
	    // empty list is returned.
	    List<T73Action> psData = null;
	    try{
		psData = retrieveData(null,new PgRDB.OrderBy(ct_folder,ct_cause));
		T73FileToList<T73Action> by_folder = new T73FileToList<>();
		T73FileToList<T73Action> by_cause = new T73FileToList<>();
		for(T73Action psd : psData){
		    by_folder.add(psd.getFolder(),psd);
		    by_cause.add(psd.getCause(),psd);
		}
		byFolderCache = Collections.synchronizedMap(by_folder);
		synchronized(byFolderCache){
		    folderSpur.set(new HashSet<>(byFolderCache.keySet()));
		}
		byCauseCache = Collections.synchronizedMap(by_cause);
		synchronized(byCauseCache){
		    causeSpur.set(new HashSet<>(byCauseCache.keySet()));
		}
		return new ArrayList<>(psData);
	    }catch(SQLException ex){
		T73RDB.printSQLError(System.err,getClass() + ".retrieveAll()",ex);
	    }
	    return new ArrayList<>();
	}
    }

}
