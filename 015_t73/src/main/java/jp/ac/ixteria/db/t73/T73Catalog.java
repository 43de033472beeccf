/*
 * Holds one entry of a catalog (目録) configuration file, which is a file or folder name with
 * category, title, description, keywords, reference day and options, plus the catalog file it came
 * from and its position in that file. load reads the catalog sheet from a UTL/F dictionary into an
 * insertion-ordered map keyed by the trimmed name, and the constructor normalises separators and
 * records status and errors on each entry. save writes a workbook with the existing entries first,
 * followed by blank rows for directory entries not yet catalogued. CatalogSet keeps entries in a
 * database table and caches lookups by path, by folder and by source catalog file, using spur sets
 * to return an empty list without querying.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/** T/Makoto目録ファイルに対応するクラス．
 * T/Makoto目録ファイルはUTL/Fで定義された設定ファイルの一種． */
class T73Catalog extends T73RDBSet.DSet<T73Catalog> implements Serializable,T73.T73StatusListener{
    /**
     * The sheet name and column headers are shared by load and by CatalogWorkbookCreator, so
     * renaming one changes both the format that is read and the format that is written; SN_catalog
     * also forms the companion config file name in load.
     */
    private static final String SN_catalog="目録";// 目録
    private static final String CN_File="FILE/FOLDER";
    private static final String CN_Category="カテゴリ";
    private static final String CN_Title="タイトル";
    private static final String CN_Description="説明";
    private static final String CN_Keyword="キーワード";
    private static final String CN_StdDay="基準日";
    private static final String CN_Option="オプション";
    private static final String CN_Status="状態";

    /** フォルダ名，ファイル名 */
    String getName(){return this.name;} private String name;
    /** カテゴリ */
    String getCategory(){return this.category;} private String category;
    /** タイトル */
    String getTitle(){return this.title;} private String title;
    /** 説明 */
    String getDescription(){return this.description;} private String description;
    /** キーワード */
    String getKeyword(){return this.keyword;} private String keyword;
    /** キーワードCSVのHashSet化 */
    Set<String> getKeywords(){return this.keywords;} private Set<String> keywords;
    /** 基準日 */
    String getStdDay(){return this.stdday;} private String stdday;
    /** オプション */
    String getOption(){return this.option;} private String option;
    /**
     * These values are matched against the option CSV after it has been split into the options
     * set.
     */
    static final String Opt_GlobalIndexOnly="GlobalIndexOnly";
    static final String Opt_PageIndexOnly="PageIndexOnly";
    /** グローバル目次に登録するオプション */
    boolean useGlobalIndex(){
	// With no options at all, the entry goes into both indexes; naming one of the two restricts it
	// to that index. For example, option "PageIndexOnly" makes useGlobalIndex false and
	// usePageIndex true, and an unrelated option makes both false.
	if(options==null||options.isEmpty())return true;
	else if(options.contains(Opt_GlobalIndexOnly))return true;
	else return false;
    }
    /** ページ内目次に表示するオプション */
    boolean usePageIndex(){
	if(options==null||options.isEmpty())return true;
	else if(options.contains(Opt_PageIndexOnly))return true;
	else return false;
    }
    /** オプションのHashSet化 */
    private Set<String> options;
    /** 目録ファイル自身 */
    T73File getCause(){return this.cause;} private T73File cause;
    /** 目録ファイルの中での項目の順位 */
    int getOrder(){return this.order;} private int order;
    /** ファイル/フォルダ */
    private T73File path;
    /**
     * A path set here overrides the location derived from the name, and getPath prefers it.
     */
    void setPath(T73File file){this.path=file;}
    /**
     * Without a set path, the path comes from the catalog file with its name replaced by this
     * entry's name, which is the same value getT73File computes.
     */
    String getPath(){
	if(this.path!=null) return this.path.getPath();
	else return this.cause.replaceName(this.name).getPath();
    }
    T73File getT73File(){
	return this.cause.replaceName(this.name);
    }
    T73File getDir(){
	return this.cause.getParentT73File();
    }
    /**
     * Messages are joined with a newline, with no separator before the first. status starts as ""
     * in the constructor, so += never meets null.
     */
    public void addStatus(String st){
	if(TextUtility.textIsValid(this.status)) this.status+="\n";
	this.status+=st;
    }
    /**
     * The error flag is only ever set, never cleared, so one error marks the entry for its whole
     * lifetime.
     */
    public void addError(String st){
	addStatus(st);
	this.error=true;
    }
    public boolean hasError(){return this.error;}
    private String status;
    private boolean error;
    /**
     * The name is not checked, so an entry that has only a FILE/FOLDER value counts as empty.
     */
    boolean isEmpty(){
	if(TextUtility.textIsValid(this.category))return false;
	else if(TextUtility.textIsValid(this.title))return false;
	else if(TextUtility.textIsValid(this.description))return false;
	else if(TextUtility.textIsValid(this.keyword))return false;
	else if(TextUtility.textIsValid(this.stdday))return false;
	else if(TextUtility.textIsValid(this.option))return false;
	else return true;
    }
    /**
     * keywords and options stay null when their text is empty; useGlobalIndex and usePageIndex
     * treat null as no options.
     */
    T73Catalog(String fn,String category,String title,String description,String keyword,String stdday,String option,
	T73File cause,int order
    ){
	this.name=fn;
	this.category=category;
	this.title=title;
	this.description=description;
	this.keyword=keyword;
	if(TextUtility.textIsValid(this.keyword))
	    this.keywords=T73.csv2set(this.keyword);
	this.stdday=stdday;
	this.option=option;
	if(TextUtility.textIsValid(this.option))
	    this.options=T73.csv2set(this.option);
	this.cause=cause;
	this.order=order;
	this.status="";
	this.error=false;
	// The yen sign is replaced before the backslash, and both are replaced before validation, so
	// the checks below only ever see forward slashes.
	if(this.name.indexOf('\u00a5')>=0){
	    this.name=this.name.replaceAll("\u00a5","/");
	    addStatus("\u00a5を/に置き換えました．");
	}
	if(this.name.indexOf('\\')>=0){
	    // The regex "\\\\" matches one literal backslash, so "a\b" becomes "a/b".
	    this.name=this.name.replaceAll("\\\\","/");
	    addStatus("\\を/に置き換えました．");
	}

	// Only the first failing rule is reported. For example, "x\..\y" has already become "x/../y"
	// and fails the "/../" check.
	if(this.name.startsWith("/")){
	    addError("（エラー）/で始まるFILE/FOLDERは許可されていません．");
	}else if(this.name.equals("..")||this.name.startsWith("../")){
	    addError("（エラー）..で始まるFILE/FOLDERは許可されていません．");
	}else if(this.name.indexOf("/../")>=0){
	    addError("（エラー）..を含むFILE/FOLDERは許可されていません．");
	}else if(this.name.indexOf("//")>=0){
	    addError("（エラー）//を含むFILE/FOLDERは許可されていません．");
	}
    }
    /** 同一性判定 */
    boolean equivalentTo(T73Catalog cat){
	// Compares name, text fields and source catalog file; order, status, error flag and any path
	// set through setPath are ignored.
	if(cat==null)
	    return false;
	else if(!this.name.equals(cat.name))
	    return false;
	else if(!this.category.equals(cat.category))
	    return false;
	else if(!this.title.equals(cat.title))
	    return false;
	else if(!this.description.equals(cat.description))
	    return false;
	else if(!this.keyword.equals(cat.keyword))
	    return false;
	else if(!this.stdday.equals(cat.stdday))
	    return false;
	else if(!this.option.equals(cat.option))
	    return false;
	else if(!this.cause.equals(cat.cause))
	    return false;
	else
	    return true;
    }

    /** 目録ファイルの読み込み */
    static Map<String,T73Catalog> load(T73Realm realm, T73File home, T73File catfn, boolean refresh) throws UTLFException,IOException{
	// Returns null when no dictionary is obtained. Its companion name is ".T73目録.utlf", placed
	// beside catfn through replaceName.
	UDict dict=T73.loadConfigContext(realm,catfn,catfn.replaceName(".T73"+SN_catalog+".utlf"),refresh);
	if(dict==null)return null;

	// 目録
	UObject uo=dict.getObject(SN_catalog);
	// A missing or non-array catalog sheet yields null, not an empty map, so callers must handle
	// both.
	if(uo==null||!uo.isArray()) return null;

	// The LinkedHashMap keeps the rows in file order. A duplicate name overwrites the earlier
	// entry but keeps the position of the first key, while carrying the later row's order number.
	Map<String,T73Catalog> map_catalog=new LinkedHashMap<String,T73Catalog>();
	// order starts at 1 and advances for every row, including rows with an empty name.
	int order=1;
	for(UDict aDict:uo.asArray().getObjectList(UDict.class)){
	    String fn=aDict.getText(CN_File,"").trim();
	    map_catalog.put(fn,new T73Catalog(
		fn,
		aDict.getText(CN_Category,"").trim(),
		aDict.getText(CN_Title,"").trim(),
		aDict.getText(CN_Description,"").trim(),
		aDict.getText(CN_Keyword,"").trim(),
		aDict.getText(CN_StdDay,"").replaceAll("　","").trim(),
		aDict.getText(CN_Option,"").replaceAll("　","").trim(),
		catfn,order++
	    ));
	}
	return map_catalog;
    }

    /** 目録ファイルの上書き保存 */
    static void save(T73File wfn,Map<String,T73Catalog> map){
	try{
	    String[] list=null;
	    T73File dir=wfn.getParentT73File();
	    List<String> fnList=new ArrayList<String>();
	    if(dir!=null){
	        list=dir.sortedList();
		for(String fn:list){
		    // Names starting with "." are skipped whether they are files or folders.
		    if(fn.startsWith("."))continue; // 隠しファイルは除く
		    T73File fn1=dir.concatenate(fn);
		    // isFile restricts this exclusion to files, so folders whose names start with "@" are
		    // still listed.
		    if(fn1.isFile()&&fn.startsWith("@"))continue; // @で始まるファイルは除く
		    fnList.add(fn);
		}
	    }
	    new CatalogWorkbookCreator(map,dir,fnList).save(wfn);
	}catch(java.io.IOException ex){ System.err.println(ex); }
    }

    /** 目録ワークブックの生成 */
    private static class CatalogWorkbookCreator extends T73Workbook.WorkbookCreator{
	Map<String,T73Catalog> map;
	T73File dir;
	List<String> fnList;
	CatalogWorkbookCreator(Map<String,T73Catalog> map,T73File dir,List<String> fnList){
	    this.map=map; this.dir=dir; this.fnList=fnList;
	}
	/**
	 * Row 0 holds the header. After it come the map entries in map order with their status text,
	 * then one row with blank cells for each listed name that has no map entry, so the written
	 * catalog offers uncatalogued files for filling in.
	 */
	@Override public T73Workbook createWorkbook(PrintWriter err){
	    final String[] header={
		CN_File,CN_Category,CN_Title,CN_Description,CN_Keyword,CN_StdDay,CN_Option,CN_Status
	    };
	    T73Workbook book=new T73Workbook();
	    Sheet sheet=book.createSheet(SN_catalog);
	    book.setDefaultColumnStyle(sheet,header.length);
	    int rows=0, cols;
	    book.createHeader(sheet,rows++,header);
	    for(String fn:map.keySet()){
		T73Catalog cat=map.get(fn);
		// Null map values are skipped without consuming a row number.
		if(cat==null)continue;
		Row row=book.createRow(sheet,rows++);
		cols=0;
		book.createStringCell(row,cols++,cat.name);
		book.createStringCell(row,cols++,cat.category);
		book.createStringCell(row,cols++,cat.title);
		book.createStringCell(row,cols++,cat.description);
		book.createStringCell(row,cols++,cat.keyword);
		book.createStringCell(row,cols++,cat.stdday);
		book.createStringCell(row,cols++,cat.option);
		book.createStringCell(row,cols++,cat.status);
	    }
	    // fnList is empty when the catalog file has no parent directory, so only map entries are
	    // written in that case.
	    if(dir!=null&&fnList!=null){
		for(String fn:fnList){
		    if(this.map.containsKey(fn))continue;
		    Row row=book.createRow(sheet,rows++);
		    cols=0;
		    book.createStringCell(row,cols++,fn);
		    book.createStringCell(row,cols++,"");
		    book.createStringCell(row,cols++,"");
		    book.createStringCell(row,cols++,"");
		    book.createStringCell(row,cols++,"");
		    book.createStringCell(row,cols++,"");
		    book.createStringCell(row,cols++,"");
		    book.createStringCell(row,cols++,"");
		    book.createStringCell(row,cols++,"");
		}
	    }
	    book.autoSizeColumn(sheet,header.length);
	    book.setAutoFilter(sheet,header.length);
	    return book;
	}
    }

    // RDB table
    static class CatalogSet extends T73RDBSet<T73Catalog>{
	private PgRDB.Column ct_path=new PgRDB.Column("c_path");
	private PgRDB.Column ct_dir=new PgRDB.Column("c_dir");
	private PgRDB.Column ct_name=new PgRDB.Column("c_name");
	private PgRDB.Column ct_category=new PgRDB.Column("c_category");
	private PgRDB.Column ct_title=new PgRDB.Column("c_title");
	private PgRDB.Column ct_desc=new PgRDB.Column("c_description");
	private PgRDB.Column ct_keyword=new PgRDB.Column("c_keyword");
	private PgRDB.Column ct_stdday=new PgRDB.Column("c_stdday");
	private PgRDB.Column ct_opt=new PgRDB.Column("c_opt");
	private PgRDB.Column ct_order=new PgRDB.Column("c_order","integer");
	/**
	 * These spurs hold the path and folder keys known to have rows; lookups return an empty list
	 * at once for keys they do not report.
	 */
	private T73RDBSet<T73Catalog>.ColumnSpur pathSpur;
	private T73RDBSet<T73Catalog>.ColumnSpur folderSpur;
	CatalogSet(String tn){
	    super(tn);
	    pathSpur=new ColumnSpur(ct_path);
	    folderSpur=new ColumnSpur(ct_dir);
	}
	/**
	 * Empty query results are stored as the shared emptyCatalog, and every lookup returns a fresh
	 * copy, so neither the cache nor that shared list is handed to callers.
	 */
	private Map<T73File,List<T73Catalog>> byPathCache=Collections.synchronizedMap(new T73RDBSet.T73FileToList<T73Catalog>());
	private Map<T73File,List<T73Catalog>> byFolderCache=Collections.synchronizedMap(new T73RDBSet.T73FileToList<T73Catalog>());
	private Map<T73File,List<T73Catalog>> byCauseCache=Collections.synchronizedMap(new T73RDBSet.T73FileToList<T73Catalog>());
	private static List<T73Catalog> emptyCatalog=new ArrayList<T73Catalog>();
	@Override public void clearCache(){
	    super.clearCache();
	    byPathCache.clear();
	    byFolderCache.clear();
	    byCauseCache.clear();
	}
	/**
	 * Targeted invalidation: a null argument clears the whole map. The folder cache is always
	 * fully cleared because no folder key is passed in.
	 */
	private void clearCache(T73File path,T73File cause){
	    super.clearCache(); 
	    if(path!=null)byPathCache.remove(path);
	    else byPathCache.clear();
	    byFolderCache.clear();
	    if(cause!=null)byCauseCache.remove(cause);
	    else byCauseCache.clear();
	}
	@Override public void clearSpur(){
	    super.clearSpur();
	    pathSpur.clear();
	    folderSpur.clear();
	}
	/**
	 * When renew is true or the table is missing, the table is dropped and recreated with indexes,
	 * which discards all existing rows.
	 */
	void createTable(boolean renew)throws java.sql.SQLException{
	    if(renew||!T73.t73rdb_cluster.exists(rdbTable)){
		T73.t73rdb_cluster.dropTable(rdbTable);
		T73.t73rdb_cluster.createTable(rdbTable,new PgRDB.Column[]{
		    ct_path,ct_dir,ct_name,ct_category,ct_title,ct_desc,ct_keyword,ct_stdday,ct_opt,ct_order,ct_cause
		});
		T73.t73rdb_cluster.createIndex(rdbTable,ct_path,false);
		T73.t73rdb_cluster.createIndex(rdbTable,ct_dir,false);
		T73.t73rdb_cluster.createIndex(rdbTable,ct_cause,false);
	    }
	}
	/**
	 * Caches are invalidated and keys added to the spurs before the write, so later lookups go to
	 * the database. deleteAndInsert replaces any row with the same name and source catalog file,
	 * which makes re-registering idempotent. Returns false on SQL failure.
	 */
	boolean register(T73Catalog cat){
	    rdbUpdated=true;
	    // getPath honours a path set through setPath, so the cache key matches the stored c_path.
	    clearCache(new T73File(cat.getPath()),cat.getCause());
	    pathSpur.add(new T73File(cat.getPath()));
	    folderSpur.add(new T73File(cat.getDir().getPath()));
	    causeSpur.add(cat.getCause());
	    try{
	        T73.t73rdb_cluster.deleteAndInsert(rdbTable,removeWhere(cat.getName(),cat.getCause()),new PgRDB.Value[]{
		    ct_path.createValue(cat.getPath()),
		    ct_dir.createValue(cat.getDir().getPath()),
		    ct_name.createValue(cat.getName()),
		    ct_category.createValue(cat.getCategory()),
		    ct_title.createValue(cat.getTitle()),
		    ct_desc.createValue(cat.getDescription()),
		    ct_keyword.createValue(cat.getKeyword()),
		    ct_stdday.createValue(cat.getStdDay()),
		    ct_opt.createValue(cat.getOption()),
		    ct_order.createValue(cat.getOrder()),
		    ct_cause.createValue(cat.getCause().getPath())
		});
	        return true;
	    }catch(java.sql.SQLException ex){
	        T73RDB.printSQLError(System.err,getClass()+".register()",ex);
		return false;
	    }
	}
	/**
	 * A condition is added only for each non-null argument.
	 */
	private PgRDB.Where removeWhere(String name,T73File cause){
	    PgRDB.Where where=new PgRDB.Where();
	    if(name!=null)where.append(ct_name.eq(name));
	    if(cause!=null)where.append(ct_cause.eq(cause.getPath()));
	    return where;
	}
	boolean remove(String name,T73File cause){
	    rdbUpdated=true;
	    // The entry's path is unknown here, so the whole path cache is dropped.
	    clearCache(null,cause);
	    try{
	        T73.t73rdb_cluster.deleteFrom(rdbTable,removeWhere(name,cause));
	        return true;
	    }catch(java.sql.SQLException ex){
	        T73RDB.printSQLError(System.err,getClass()+".remove()",ex);
		return false;
	    }
	}
	/**
	 * The select column order matches the constructor's argument order, and rows with fewer than 9
	 * values are skipped. Rebuilding through the constructor reapplies separator normalisation and
	 * validation, but any status from the original load is not stored in the table.
	 */
	private List<T73Catalog> retrieveData(PgRDB.Where conditions,PgRDB.OrderBy order)throws java.sql.SQLException{
	    List<T73Catalog> catalog=new ArrayList<T73Catalog>();
	    for(List<String> r:T73.t73rdb_cluster.select(new PgRDB.SQLPhrase[]{
		    new PgRDB.Fields(new PgRDB.SQLText[]{
			ct_name,ct_category,ct_title,ct_desc,ct_keyword,ct_stdday,ct_opt,ct_cause,ct_order
		    }),
		    new PgRDB.From(new PgRDB.Table[]{rdbTable}),
		    conditions,order
		})
	    ){
		if(r.size()<9)continue;
	        catalog.add(new T73Catalog(
		    r.get(0),
		    r.get(1),
		    r.get(2),
		    r.get(3),
		    r.get(4),
		    r.get(5),
		    r.get(6),
		    new T73File(r.get(7)),
		    TextUtility.textToInteger(r.get(8))
		));
	    }
	    return catalog;
	}
	/**
	 * The pattern is a spur check, then the cache, then the database. A failed query returns
	 * before caching, so it is retried on the next lookup.
	 */
	List<T73Catalog> retrieveByFile(T73File file){
	    if(!pathSpur.exists(file))return new ArrayList<T73Catalog>();
	    Map<T73File,List<T73Catalog>> cache=byPathCache;
	    List<T73Catalog> catalog=cache.get(file);
	    if(catalog==null) {
		try{
		    catalog=retrieveData(
			new PgRDB.Where(new PgRDB.SQLText[]{ct_path.eq(file.getPath())}),
			new PgRDB.OrderBy(new PgRDB.Column[]{ct_order,ct_cause,ct_path})
		    );
		}catch(java.sql.SQLException ex){
		    T73RDB.printSQLError(System.err,getClass()+".retrieveByFile()",ex);
		    return new ArrayList<T73Catalog>();
		}
		// A failed query returns above without caching, so it is tried again on the next lookup.
		cache.put(file,catalog.isEmpty()?emptyCatalog:catalog);
	    }
	    // A copy is returned so callers may modify it without touching the cached or shared empty
	    // list.
	    return new ArrayList<T73Catalog>(catalog);
	}
	List<T73Catalog> retrieveByFolder(T73File folder){
	    if(!folderSpur.exists(folder))return new ArrayList<T73Catalog>();
	    Map<T73File,List<T73Catalog>> cache=byFolderCache;
	    List<T73Catalog> catalog=cache.get(folder);
	    if(catalog==null) {
		try{
		    catalog=retrieveData(
			new PgRDB.Where(new PgRDB.SQLText[]{ct_dir.eq(folder.getPath())}),
			new PgRDB.OrderBy(new PgRDB.Column[]{ct_order,ct_cause,ct_path})
		    );
		}catch(java.sql.SQLException ex){
		    T73RDB.printSQLError(System.err,getClass()+".retrieveByFolder()",ex);
		    return new ArrayList<T73Catalog>();
		}
		cache.put(folder,catalog.isEmpty()?emptyCatalog:catalog);
	    }
	    return new ArrayList<T73Catalog>(catalog);
	}
	@Override List<T73Catalog> retrieveByCause(T73File cause){
	    if(!causeSpur.exists(cause))return new ArrayList<T73Catalog>();
	    Map<T73File,List<T73Catalog>> cache=byCauseCache;
	    List<T73Catalog> catalog=cache.get(cause);
	    if(catalog==null) {
		try{
		    catalog=retrieveData(
			new PgRDB.Where(new PgRDB.SQLText[]{ct_cause.eq(cause.getPath())}),
			new PgRDB.OrderBy(new PgRDB.Column[]{ct_order,ct_cause,ct_path})
		    );
		}catch(java.sql.SQLException ex){
		    T73RDB.printSQLError(System.err,getClass()+".retrieveByCause()",ex);
		    return new ArrayList<T73Catalog>();
		}
		cache.put(cause,catalog.isEmpty()?emptyCatalog:catalog);
	    }
	    return new ArrayList<T73Catalog>(catalog);
	}
	/**
	 * This query has no conditions and reads every row. Only the cause cache and causeSpur are
	 * rebuilt from the result, and causeSpur is reset to exactly the catalog files that have rows.
	 * The path and folder caches are left as they are. On failure an empty list is returned and
	 * the caches are unchanged.
	 */
	@Override List<T73Catalog> retrieveAll(){
	    List<T73Catalog> psData=null;
	    try{
		psData=retrieveData(
		    null,
		    new PgRDB.OrderBy(new PgRDB.Column[]{ct_order,ct_cause,ct_path})
		);
		T73RDBSet.T73FileToList<T73Catalog> by_cause=new T73RDBSet.T73FileToList<T73Catalog>();
		for(T73Catalog psd:psData)by_cause.add(psd.getCause(),psd);
		// The map object is replaced, not refilled, and keys are copied while holding the new
		// map's lock.
		byCauseCache=Collections.synchronizedMap(by_cause);
		synchronized(byCauseCache){
		    causeSpur.set(new HashSet<T73File>(byCauseCache.keySet()));
		}
		return new ArrayList<T73Catalog>(psData);
	    }catch(java.sql.SQLException ex){
		T73RDB.printSQLError(System.err,getClass()+".retrieveAll()",ex);
		return new ArrayList<T73Catalog>();
	    }
	}
    }
}
