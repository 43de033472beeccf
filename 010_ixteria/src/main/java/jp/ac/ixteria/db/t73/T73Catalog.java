/*
 * Reads a folder's catalog ("目録") entries into T73Catalog records keyed by their FILE/FOLDER text,
 * and writes such a map back out as a workbook. The constructor normalizes and checks each path,
 * and records messages in a status string that save writes into the 状態 column. CatalogSet mirrors
 * the records in an RDB table, one row per name and catalog file. Each retrieveBy* method checks a
 * spur first, then a per-key cache, and only then queries the table, always ordering by order,
 * cause and path. register and remove invalidate the affected caches before they write.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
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

/**
 * 目録
 *
 */
class T73Catalog extends T73RDBSet.DSet<T73Catalog> implements Serializable, T73.T73StatusListener {

	/**
	 * These strings serve as the sheet name and the dictionary keys read by load, and as the
	 * header row written by createWorkbook, so a change alters both the read and the written
	 * format.
	 */
	private static final String SN_catalog = "目録";
	private static final String CN_File = "FILE/FOLDER";
	private static final String CN_Category = "カテゴリ";
	private static final String CN_Title = "タイトル";
	private static final String CN_Description = "説明";
	private static final String CN_Keyword = "キーワード";
	private static final String CN_StdDay = "基準日";
	private static final String CN_Option = "オプション";
	private static final String CN_Status = "状態";

	/**
	 * These are the values recognized in the comma-separated オプション text by useGlobalIndex and
	 * usePageIndex.
	 */
	static final String Opt_GlobalIndexOnly = "GlobalIndexOnly";
	static final String Opt_PageIndexOnly = "PageIndexOnly";

	// データ
	private T73File path; // 明示的に設定されたフルパス
	private String name;
	private String category;
	private String title;
	private String description;
	private String keyword;
	/**
	 * This stays null unless the keyword text is non-empty; options follows the same rule.
	 */
	private Set<String> keywords;
	private String stdday;
	private String option;
	private Set<String> options;
	/**
	 * This is 1-based in load, and each entry read takes the next number.
	 */
	private int order; // 順序: 目録内での出現順序

        String getName() {
	    return name;
	}

        String getCategory() {
	    return category;
	}

        String getTitle() {
	    return title;
	}

        String getDescription() {
	    return description;
	}

        String getKeyword() {
	    return keyword;
	}

        Set<String> getKeywords() {
	    return keywords;
	}

        String getStdDay() {
	    return stdday;
	}

        String getOption() {
	    return option;
	}

        /**
         * This is true when no options are set or when GlobalIndexOnly is listed. With
         * "PageIndexOnly" alone it is false, with both options listed it is true, and with an
         * unrelated option alone it is false; usePageIndex mirrors this.
         */
        boolean useGlobalIndex() {
	    if ( options==null || options.isEmpty() ) return true;
	    else if ( options.contains( Opt_GlobalIndexOnly ) ) return true;
	    else return false;
	}

        boolean usePageIndex() {
	    if ( options==null || options.isEmpty() ) return true;
	    else if ( options.contains( Opt_PageIndexOnly ) ) return true;
	    else return false;
	}

        T73File getCause() {
	    return cause;
	}

        int getOrder() {
	    return order;
	}

    void setPath( T73File file ) {
	path = file;
    }

    /**
     * An explicitly set path wins. Otherwise the result is cause.replaceName(name), the entry name
     * resolved next to the catalog file that listed it.
     */
    String getPath() {
	if ( path!=null ) return path.getPath();
	return cause.replaceName( name ).getPath();
    }

    /**
     * Unlike getPath, this ignores any explicit path set through setPath.
     */
    T73File getT73File() {
	return cause.replaceName( name );
    }

    /**
     * This returns the parent of the catalog file, not of the entry's own path; register stores it
     * as c_dir.
     */
    T73File getDir() {
	return cause.getParentT73File();
    }

    // 状態
    private T73File cause; // 原因の目録ファイル
    private String status;
    private boolean error;

    @Override
	public void addStatus( String st ) {
	// The newline is added only when text is already present, so messages end up newline-separated
	// with no leading blank line.
	if ( TextUtility.textIsValid( status ) ) status += "\n";
	status += st;
    }

    @Override
	public void addError( String st ) {
	addStatus( st );
	error = true;
    }

    @Override
	public boolean hasError() {
	return error;
    }

    // 空である場合
    boolean isEmpty(){
	// The name is not considered, so an entry that gives only FILE/FOLDER counts as empty.
	if ( TextUtility.textIsValid( category ) ) return false;
	if ( TextUtility.textIsValid( title ) ) return false;
	if ( TextUtility.textIsValid( description ) ) return false;
	if ( TextUtility.textIsValid( keyword ) ) return false;
	if ( TextUtility.textIsValid( stdday ) ) return false;
	if ( TextUtility.textIsValid( option ) ) return false;
	return true;
    }

    // 生成
    T73Catalog( String pathName, String categoryText, String titleText, String descText, String keywordText, String stdDayText, String optionText, T73File causeFile, int orderNo ) {
        name = pathName;
        category = categoryText;
	title = titleText;
        description = descText;
        keyword = keywordText;
	// csv2set runs only on non-empty text, so keywords and options remain null for blank cells,
	// which the index checks above treat as "no options".
	if ( TextUtility.textIsValid( keyword ) ) keywords = T73.csv2set( keyword );
        stdday = stdDayText;
        option = optionText;
	if ( TextUtility.textIsValid( option ) ) options = T73.csv2set( option );
	cause = causeFile;
	order = orderNo;
	// status must be set to "" before the conversions below call addStatus; otherwise the first
	// message would be appended to null.
	status = "";
	error = false;

	// '¥' を '/' に変換
	if ( name.indexOf( '\u00A5' ) >= 0 ) {
	    // Both separator conversions run before the path checks, so forms like "sub¥..¥a" become
	    // "sub/../a" and are caught by the /../ check.
	    name = name.replaceAll( "\u00A5", "/" );
	    addStatus( "¥を/に置き換えました．" );
	}
	// '\' を '/' に変換
	if ( name.indexOf( '\\' ) >= 0 ) {
	    name = name.replaceAll( "\\\\", "/" );
	    addStatus( "\\を/に置き換えました．" );
	}
	// '/' で始まるパスを禁止
	if ( name.startsWith( "/" ) ) {
	    // This is an else-if chain, so at most one error is recorded even if several rules are
	    // broken; the object is still built and only flagged through hasError.
	    addError( "（エラー）/で始まるFILE/FOLDERは許可されていません．" );
	}
	// '..' で始まるパスを禁止
	else if ( name.equals( ".." ) || name.startsWith( "../" ) ) {
	    addError( "（エラー）..で始まるFILE/FOLDERは許可されていません．" );
	}
	// 途中に '/../' を含むパスを禁止
	else if ( name.indexOf( "/../" ) >=0 ) {
	    addError( "（エラー）..を含むFILE/FOLDERは許可されていません．" );
	}
	// 途中に '//' を含むパスを禁止
	else if ( name.indexOf( "//" ) >= 0 ) {
	    addError( "（エラー）//を含むFILE/FOLDERは許可されていません．" );
	}
    }

    @Override
	boolean equivalentTo( T73Catalog cat ) {
	if ( cat==null ) return false;
        if ( !name.equals( cat.name ) ) return false;
        if ( !category.equals( cat.category ) ) return false;
        if ( !title.equals( cat.title ) ) return false;
        if ( !description.equals( cat.description ) ) return false;
        if ( !keyword.equals( cat.keyword ) ) return false;
        if ( !stdday.equals( cat.stdday ) ) return false;
        if ( !option.equals( cat.option ) ) return false;
	if ( !cause.equals( cat.cause ) ) return false;
	return true;
    }

    // 目録ファイルから目録データをロード
    static Map<String,T73Catalog> load( T73Realm realm, T73File home, T73File catfn, boolean refresh ) throws UTLFException, IOException {
	// Dictionary is null when nothing could be loaded, and the method then returns null; it also
	// returns null when the 目録 entry is missing or is not an array.
	UDict dict = T73.loadConfigContext( realm, catfn, catfn.replaceName( ".T73目録.utlf" ), refresh );
	if ( dict==null ) return null;
	UObject uo = dict.getObject( SN_catalog );
	if ( uo==null || !uo.isArray() ) return null;
	Map<String,T73Catalog> map_catalog = new LinkedHashMap<>();
	// 目録データをロード
	int order = 1;
	// A repeated FILE/FOLDER replaces the earlier value, which keeps its first map position while
	// order still advances. For rows a, b, a the map holds a (order 3) then b (order 2).
	for ( UDict aDict : uo.asArray().getObjectList( UDict.class ) ) {
	    // 順序は目録に現れる順序
	    String fn = aDict.getText( CN_File, "" ).trim();
	    // Only 基準日 and オプション have full-width spaces removed throughout; the other fields are only
	    // trimmed.
	    map_catalog.put( fn, new T73Catalog( fn,
						 aDict.getText( CN_Category, "" ).trim(),
						 aDict.getText( CN_Title, "" ).trim(),
						 aDict.getText( CN_Description, "" ).trim(),
						 aDict.getText( CN_Keyword, "" ).trim(),
						 aDict.getText( CN_StdDay, "" ).replaceAll( "\u3000","" ).trim(),
						 aDict.getText( CN_Option, "" ).replaceAll( "\u3000","" ).trim(),
						 catfn, order++ ) );
	}
	return map_catalog;
    }

    // 目録ファイルの保存
    static void save( T73File wfn, Map<String, T73Catalog> map ) {
	// On an IOException the error is printed and nothing is written.
	try {
	    // ローカルファイル名のリスト
	    String[] list = null;
	    // 対象ファイルと同じディレクトリ
	    T73File dir = wfn.getParentT73File();
	    List<String> fnList = new ArrayList<>();
	    if ( dir!=null ) {
		list = dir.sortedList();
		for ( String fn : list ) {
		    // Names starting with "." are left out of the listing.
		    if ( fn.startsWith( "." ) ) continue;
		    // Only files starting with "@" are skipped; folders with that prefix are still listed.
		    if ( dir.concatenate( fn ).isFile() && fn.startsWith( "@" ) ) continue; // @で始まるファイルは省く．
		    fnList.add( fn );
		}
	    }
	    // 出力
	    new CatalogWorkbookCreator( map, dir, fnList ).save( wfn );
	} catch ( IOException ex ){
	    System.err.println( ex );
	}
    }

    // 目録ファイルへの保存用Workbook
    private static class CatalogWorkbookCreator extends T73Workbook.WorkbookCreator {
	Map<String, T73Catalog> map;
	T73File dir;
	List<String> fnList;

	CatalogWorkbookCreator( Map<String, T73Catalog> catalogMap, T73File folder, List<String> names ) {
	    map = catalogMap;
	    dir = folder;
	    fnList = names;
	}

	@Override
	public T73Workbook createWorkbook( PrintWriter err ) {
	    // ヘッダ
	    String[] header = { CN_File, CN_Category, CN_Title, CN_Description, CN_Keyword, CN_StdDay, CN_Option, CN_Status };
	    // 本体
	    T73Workbook book = new T73Workbook();
	    Sheet sheet = book.createSheet( SN_catalog );
	    book.setDefaultColumnStyle( sheet, header.length );
	    int rows = 0;
	    // The header takes row 0, so data rows start at row 1.
	    book.createHeader( sheet, rows++, header );
	    // まずデータから出力
	    for ( String fn : map.keySet() ) {
		T73Catalog cat = map.get( fn );
		// Null values are skipped without using up a row.
		if ( cat==null ) continue;
		Row row = book.createRow( sheet, rows++ );
		int cols = 0;
		book.createStringCell( row, cols++, cat.name );
		book.createStringCell( row, cols++, cat.category );
		book.createStringCell( row, cols++, cat.title );
		book.createStringCell( row, cols++, cat.description );
		book.createStringCell( row, cols++, cat.keyword );
		book.createStringCell( row, cols++, cat.stdday );
		book.createStringCell( row, cols++, cat.option );
		book.createStringCell( row, cols++, cat.status );
	    }
	    // ファイルフォルダ
	    if ( dir!=null && fnList!=null ) {
		for ( String fn : fnList ){
		    // Names already present as map keys are not listed again. For a map from load, those
		    // keys are the trimmed text as read, before ¥ or \ conversion.
		    if ( map.containsKey( fn ) ) continue;
		    // ファイルとフォルダ
		    Row row = book.createRow( sheet, rows++ );
		    int cols = 0;
		    book.createStringCell( row, cols++, fn );
		    book.createStringCell( row, cols++, "" );
		    book.createStringCell( row, cols++, "" );
		    book.createStringCell( row, cols++, "" );
		    book.createStringCell( row, cols++, "" );
		    book.createStringCell( row, cols++, "" );
		    book.createStringCell( row, cols++, "" );
		    book.createStringCell( row, cols++, "" );
		    book.createStringCell( row, cols++, "" );
		}
	    }
	    // Column sizing and the auto filter run after all rows exist, so they cover every written
	    // row.
	    book.autoSizeColumn( sheet, header.length );
	    book.setAutoFilter( sheet, header.length );
	    return book;
	}
    }

    // 集合クラス: 目録のRDBキャッシュ
    static class CatalogSet extends T73RDBSet<T73Catalog> {

	// RDB列
	private PgRDB.Column ct_path = new PgRDB.Column( "c_path" ); // 目録に登録されているパス
	private PgRDB.Column ct_dir  = new PgRDB.Column( "c_dir" ); // 目録に登録されているパスの親ディレクトリ
	private PgRDB.Column ct_name = new PgRDB.Column( "c_name" ); // 目録記載のFILE/FOLDER
	private PgRDB.Column ct_category = new PgRDB.Column( "c_category" );
	private PgRDB.Column ct_title = new PgRDB.Column( "c_title" );
	private PgRDB.Column ct_desc = new PgRDB.Column( "c_description" );
	private PgRDB.Column ct_keyword = new PgRDB.Column( "c_keyword" );
	private PgRDB.Column ct_stdday = new PgRDB.Column( "c_stdday" );
	private PgRDB.Column ct_opt = new PgRDB.Column( "c_opt" );
	private PgRDB.Column ct_order = new PgRDB.Column( "c_order", "integer" );

	// path, folder に関する Spur
	private ColumnSpur pathSpur;
	/**
	 * A spur gates queries: when retrieveBy* finds a key absent from its spur, it returns an empty
	 * list without touching the database.
	 */
	private ColumnSpur folderSpur;

	/**
	 * The spurs are built here because they wrap the column fields initialized above.
	 */
	CatalogSet( String tn ) {
	    super( tn );
	    pathSpur = new ColumnSpur( ct_path );
	    folderSpur = new ColumnSpur( ct_dir );
	}

	// path, folder, cause ごとの検索結果キャッシュ
	private Map<T73File, List<T73Catalog>> byPathCache =
	    Collections.synchronizedMap( new T73FileToList<>() );
	/**
	 * Cache entries are keyed by T73File and hold either the query result or the shared
	 * emptyCatalog.
	 */
	private Map<T73File, List<T73Catalog>> byFolderCache =
	    Collections.synchronizedMap( new T73FileToList<>() );
	private Map<T73File, List<T73Catalog>> byCauseCache =
	    Collections.synchronizedMap( new T73FileToList<>() );
	/**
	 * This single instance stands for every cached empty result; because callers always receive a
	 * copy, it is never handed out.
	 */
	private static List<T73Catalog> emptyCatalog = new ArrayList<>();

	@Override
	    public void clearCache() {
	    super.clearCache();
	    byPathCache.clear();
	    byFolderCache.clear();
	    byCauseCache.clear();
	}
	// cause と path に関しキャッシュの一部をクリア
	private void clearCache( T73File path, T73File cause ) {
	    // The folder cache is always cleared in full. A null path or cause clears that whole cache
	    // rather than a single entry.
	    super.clearCache();
	    if ( path!=null ) byPathCache.remove( path );
	    else byPathCache.clear();
	    byFolderCache.clear();
	    if ( cause!=null ) byCauseCache.remove( cause );
	    else byCauseCache.clear();
	}

	@Override
	    public void clearSpur() {
	    super.clearSpur();
	    pathSpur.clear();
	    folderSpur.clear();
	}

	// テーブル生成
	void createTable( boolean renew ) throws SQLException {
	    // The table is dropped and rebuilt when renew is set or the table is absent, so renew
	    // discards all stored rows.
	    if ( renew || !T73.t73rdb_cluster.exists( rdbTable ) ) {
		T73.t73rdb_cluster.dropTable( rdbTable );
		T73.t73rdb_cluster.createTable( rdbTable, ct_path, ct_dir, ct_name,
					    ct_category, ct_title, ct_desc, ct_keyword, ct_stdday, ct_opt,
					    ct_order, ct_cause );
			T73.t73rdb_cluster.createIndex( rdbTable, ct_path, false );
			T73.t73rdb_cluster.createIndex( rdbTable, ct_dir, false );
			T73.t73rdb_cluster.createIndex( rdbTable, ct_cause, false );
	    }
	}

	// 登録
	boolean register( T73Catalog cat ) {
	    // Caches are invalidated and spurs extended before the write, so even if the insert fails,
	    // later reads will query the table rather than trust the stale cache.
	    rdbUpdated = true;
	    clearCache( new T73File( cat.getPath() ), cat.getCause() );
	    pathSpur.add( new T73File( cat.getPath() ) );
	    folderSpur.add( new T73File( cat.getDir().getPath() ) );
	    causeSpur.add( cat.getCause() );
	    try {
		// Deleting by name and cause first keeps one row per FILE/FOLDER per catalog file, so
		// re-registering replaces the entry.
		T73.t73rdb_cluster.deleteAndInsert( rdbTable, removeWhere( cat.getName(), cat.getCause() ),
				    ct_path.createValue( cat.getPath() ),
				    ct_dir.createValue( cat.getDir().getPath() ),
				    ct_name.createValue( cat.getName() ),
				    ct_category.createValue( cat.getCategory() ),
				    ct_title.createValue( cat.getTitle() ),
				    ct_desc.createValue( cat.getDescription() ),
				    ct_keyword.createValue( cat.getKeyword() ),
				    ct_stdday.createValue( cat.getStdDay() ),
				    ct_opt.createValue( cat.getOption() ),
				    ct_order.createValue( cat.getOrder() ),
				    ct_cause.createValue( cat.getCause().getPath() ) );
		return true;
	    } catch ( SQLException ex ) {
		T73RDB.printSQLError( System.err, getClass() + ".register()", ex );
		return false;
	    }
	}

	// 削除用Where句パラメータの設定
	private PgRDB.Where removeWhere( String name, T73File cause ) {
	    // A null argument adds no condition. remove(null, cause) therefore matches every entry of
	    // that catalog file.
	    PgRDB.Where where = new PgRDB.Where();
	    if ( name!=null ) where.append( ct_name.eq( name ) );
	    if ( cause!=null ) where.append( ct_cause.eq( cause.getPath() ) );
	    return where;
	}

	// 削除
	boolean remove( String name, T73File cause ) {
	    rdbUpdated = true;
	    // The path is unknown from the arguments, so the whole path cache is cleared.
	    clearCache( null, cause );
	    try {
		T73.t73rdb_cluster.deleteFrom( rdbTable, removeWhere( name, cause ) );
		return true;
	    } catch ( SQLException ex ) {
		T73RDB.printSQLError( System.err, getClass() + ".remove()", ex );
		return false;
	    }
	}

	// 選択・抽出
	private List<T73Catalog> retrieveData( PgRDB.Where conditions,
					       PgRDB.OrderBy order ) throws SQLException {
	    // The field order here must match the constructor's parameter order; r.get(7) is the cause
	    // path and r.get(8) the order.
	    List<T73Catalog> catalog = new ArrayList<>();
	    for ( List<String> r : T73.t73rdb_cluster.select( new PgRDB.Fields( ct_name, ct_category, ct_title, ct_desc, ct_keyword, ct_stdday, ct_opt, ct_cause, ct_order ),
							  new PgRDB.From( rdbTable ),
							  conditions,
							  order ) ) {
		if ( r.size() < 9 ) continue;
		// Rows pass through the constructor again, so normalization, validation and status are
		// recomputed. No explicit path is set, so getPath derives from cause and name.
		catalog.add( new T73Catalog( r.get( 0 ), r.get( 1 ), r.get( 2 ), r.get( 3 ), r.get( 4 ), r.get( 5 ), r.get( 6 ), new T73File( r.get( 7 ) ), TextUtility.textToInteger( r.get( 8 ) ) ) );
	    }
	    return catalog;
	}

	List<T73Catalog> retrieveByFile( T73File file ) {
	    // The returned list is always a fresh copy, so callers may modify it without affecting the
	    // cache.
	    if ( !pathSpur.exists( file ) ) return new ArrayList<T73Catalog>();
	    Map<T73File, List<T73Catalog>> cache = byPathCache;
	    List<T73Catalog> catalog = cache.get( file );
	    if ( catalog==null ) {
		try {
		    catalog = retrieveData( new PgRDB.Where( ct_path.eq( file.getPath() ) ),
				    new PgRDB.OrderBy( ct_order, ct_cause, ct_path ) );
		} catch ( SQLException ex ) {
		    T73RDB.printSQLError( System.err, getClass() + ".retrieveByFile()", ex );
		    return new ArrayList<T73Catalog>();
		}
		// A failed query returns an empty list without caching it; empty results share one
		// static list, which is never returned
		// directly because callers get a copy.
		cache.put( file, catalog.isEmpty() ? emptyCatalog : catalog );
	    }
	    // Copying here also protects the cached list from callers.
	    return new ArrayList<T73Catalog>( catalog );
	}

	List<T73Catalog> retrieveByFolder( T73File folder ) {
	    // This works the same way as retrieveByFile, but is keyed by the c_dir value that register
	    // stored from getDir.
	    if ( !folderSpur.exists( folder ) ) return new ArrayList<T73Catalog>();
	    Map<T73File, List<T73Catalog>> cache = byFolderCache;
	    List<T73Catalog> catalog = cache.get( folder );
	    if ( catalog==null ) {
		try {
		    catalog = retrieveData( new PgRDB.Where( ct_dir.eq( folder.getPath() ) ),
				    new PgRDB.OrderBy( ct_order, ct_cause, ct_path ) );
		} catch ( SQLException ex ) {
		    T73RDB.printSQLError( System.err, getClass() + ".retrieveByFolder()", ex );
		    return new ArrayList<T73Catalog>();
		}
		cache.put( folder, catalog.isEmpty() ? emptyCatalog : catalog );
	    }
	    return new ArrayList<T73Catalog>( catalog );
	}

	@Override
	    List<T73Catalog> retrieveByCause( T73File cause ) {
	    // This follows the same cache-then-query scheme, keyed by the catalog file path.
	    if ( !causeSpur.exists( cause ) ) return new ArrayList<T73Catalog>();
	    Map<T73File, List<T73Catalog>> cache = byCauseCache;
	    List<T73Catalog> catalog = cache.get( cause );
	    if ( catalog==null ) {
		try {
		    catalog = retrieveData( new PgRDB.Where( ct_cause.eq( cause.getPath() ) ),
						new PgRDB.OrderBy( ct_order, ct_cause, ct_path ) );
		} catch ( SQLException ex ) {
		    T73RDB.printSQLError( System.err, getClass() + ".retrieveByCause()", ex );
		    return new ArrayList<T73Catalog>();
		}
		cache.put( cause, catalog.isEmpty() ? emptyCatalog : catalog );
	    }
	    return new ArrayList<T73Catalog>( catalog );
	}

	// 全抽出
	@Override
	    List<T73Catalog> retrieveAll() {
	    // One full query rebuilds the cause cache and resets causeSpur to exactly the causes
	    // found, so a catalog with no rows drops out of the spur. The path and folder caches are
	    // left as they are.
	    List<T73Catalog> psData = null;
	    try {
		psData = retrieveData( null, new PgRDB.OrderBy( ct_order, ct_cause, ct_path ) );
		T73FileToList<T73Catalog> by_cause = new T73FileToList<>();
		for ( T73Catalog psd : psData ) {
		    by_cause.add( psd.getCause(), psd );
		}
		byCauseCache = Collections.synchronizedMap( by_cause );
		// Iterating the key set of a synchronized map requires holding its lock while the copy is
		// taken.
		synchronized ( byCauseCache ) {
		    causeSpur.set( new HashSet<T73File>( byCauseCache.keySet() ) );
		}
		return new ArrayList<T73Catalog>( psData );
	    } catch ( SQLException ex ) {
		T73RDB.printSQLError( System.err, getClass() + ".retrieveAll()", ex );
		return new ArrayList<T73Catalog>();
	    }
	}
    }

}
