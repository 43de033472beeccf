/*
 * Reads the copy ("複製") and external-import ("外部取込") entries of a config file named .T73複製設定.utlf
 * beside a given file, checks each entry in its constructor, and can write all entries back to a
 * workbook with their status messages. load turns each dictionary in the two config arrays into a
 * Replication or Import, and save hands the lists to ReplicationWorkbookCreator, which builds one
 * sheet per kind. ProcessSet and ImportSet store registered entries as rows of a database table
 * through T73.t73rdb_cluster. Every register or remove clears the affected per-key caches before
 * writing. Lookups consult a key set (spur) first, then the cache, and only then run a query.
 */
package jp.ac.ixteria.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
 * Holds the parsed entries of one config file: copy entries in replications and external imports
 * in imports.
 */
class T73Replication implements Serializable
{
	//----------------------------------------------------------------
	//	複製・取込設定の共通部分
	//----------------------------------------------------------------

	static class RepImp implements Serializable,T73.T73StatusListener
	{
		/**
		 * Used both as the dictionary key read by load and as the sheet header written by the
		 * workbook creator, for both entry kinds.
		 */
		protected static final String CN_opt = "オプション";

		/**
		 * Only the workbook writes this header, and load never reads it, so status text is output
		 * only.
		 */
		protected static final String CN_status = "状態";

		/**
		 * Raw destination text, trimmed by load. The subclass constructors may rewrite yen signs
		 * and backslashes in it to slashes.
		 */
		protected String destination;
		String getDestination(){ return destination; }

		/**
		 * Path of the config file that declared the entry (load passes wfn.getPath()). Relative
		 * source and destination names are resolved against it through replaceName.
		 */
		protected String cause;
		String getCause(){ return cause; }

		protected String option;
		String getOption(){ return option; }

		/**
		 * Stays null when the option text is not valid, which is why every option test checks for
		 * null first.
		 */
		protected Set<String> options;

		protected String status;
		/**
		 * Appends a message. A newline is added only when status already holds valid text, so the
		 * first message has no leading newline, since the constructor starts status as "".
		 */
		public void addStatus(String st)
		{
			if(TextUtility.textIsValid(status))status += "\n";
			status += st;
		}

		/**
		 * Set by addError. The subclass constructors test it after normalization to skip the later
		 * checks once a required field is missing.
		 */
		protected boolean error;
		public void addError(String st){ addStatus(st); error=true; }
		public boolean hasError(){ return error; }

		/**
		 * Subclass constructors call this first, so destination, option and status are set before
		 * any normalization or check runs.
		 */
		RepImp(String d,String o, String c)
		{
			destination = d;
			option = o;
			cause = c;
			status = "";
			error = false;
			if(TextUtility.textIsValid(option))options = T73.csv2set(option);
		}
	}

	//----------------------------------------------------------------
	//	ファイル複製
	//----------------------------------------------------------------

	static class Replication extends RepImp implements Serializable
	{
		/**
		 * Serves as both the config key of the copy array and the name of its workbook sheet.
		 */
		private static final String SN_rep = "複製";

		private static final String CN_src = "参照元";
		private static final String CN_dst = "行き先";

		private String source;
		String getSource(){ return source; }

		/**
		 * Option keywords are matched exactly against the comma-separated set parsed into options.
		 */
		private static final String opt_FinalVersion = "最終版";
		boolean isFinalVersion()
		{ return options != null && options.contains(opt_FinalVersion); }

		private static final String opt_PDFConversion = "PDF変換";
		boolean isPDFConversion()
		{ return options != null && options.contains(opt_PDFConversion); }

		//----------------------------------------------------------------
		//	ファイル取得
		//----------------------------------------------------------------

		T73File getSourceFile(T73File home)
		{
			// Resolves source next to the config file: the cause path gets its name replaced by
			// the source text. The home argument plays no part in the result.
			T73File src = new T73File(cause).replaceName(source);
			return src;
		}

		/**
		 * Derives the target name. An empty destination takes the source's file name, and a
		 * destination ending in the separator gets that name appended, e.g. "out/" with source
		 * "doc/a.txt" gives "out/a.txt". Names starting with the separator are joined onto home.
		 * Others are resolved against the cause file and made canonical.
		 */
		T73File getDestinationFile(T73File home)
		{
			String fn = destination;
			if(!TextUtility.textIsValid(fn))fn = getSourceFile(home).getName();
			else if(fn.endsWith(File.separator))fn += getSourceFile(home).getName();
			T73File dst;
			if(fn.startsWith(File.separator)){
				dst = home.concatenate(fn);
			} else {

				dst = new T73File(cause).replaceName(fn).getCanonicalT73File();

			}
			return dst;
		}

		/**
		 * Checks run in order. A missing source records an error, and otherwise yen signs and
		 * backslashes in source and destination become slashes, each with a status note. Only when
		 * no error was recorded are the path rules checked. An entry with errors is still built,
		 * so load keeps it and its status reaches the workbook.
		 */
		Replication(T73File home,String s,String d,String o,String c)
		{
			super(d,o,c);
			source = s;
			if(!TextUtility.textIsValid(source)){
				addError("（エラー）参照元が指定されていません．");
			} else {
				if(source.indexOf('¥') >= 0){
					// replaceAll takes a regular expression. "¥" has no special meaning there, so
					// it is replaced literally.
					source = source.replaceAll("¥","/");
					addStatus("¥を/に置き換えました．");
				}
				if(source.indexOf('\\') >= 0){
					// The pattern "\\\\" is the regex for one literal backslash. Written as "\\"
					// it would be an incomplete escape and fail.
					source = source.replaceAll("\\\\","/");
					addStatus("\\を/に置き換えました．");
				}
				// destination is non-null here because load supplies "" for a missing key.
				if(destination.indexOf('¥') >= 0){
					destination = destination.replaceAll("¥","/");
					addStatus("¥を/に置き換えました．");
				}
				if(destination.indexOf('\\') >= 0){
					destination = destination.replaceAll("\\\\","/");
					addStatus("\\を/に置き換えました．");
				}
			}
			if(!error){
				// The source checks form an else-if chain, so only the first violated rule is
				// reported for the source.
				if(source.startsWith("/")){
					addError("（エラー）/で始まる参照元は使えません．現在のフォルダからの相対パス名を指定してください．");
				} else if(source.equals("..") || source.startsWith("../")){
					addError("（エラー）親フォルダー（..）で始まる参照元は許可されていません．");
				} else if(hasParentSegment(source)){
					addError("（エラー）親フォルダー（..）を含む参照元は許可されていません．");
				}
				// Destinations starting with the separator are screened by text. All others are
				// made canonical against the cause file, and they must then lie under home.
				if(destination.startsWith(File.separator)){
					if(destination.equals("..") || destination.startsWith("../")){
						addError("（エラー）親フォルダー（..）で始まる行き先は許可されていません．");
					} else if(hasParentSegment(destination)){
						addError("（エラー）親フォルダー（..）を含む行き先は許可されていません．");
					} else if(destination.indexOf("//") >= 0){
						addError("（エラー）（//）を含む行き先は許可されていません．");
					}
				} else {
					T73File dst = new T73File(cause).replaceName(destination).getCanonicalT73File();
					// Canonicalizing first means an entry like "../../x" that climbs above home is
					// rejected, even though the text itself is never scanned for "..".
					if(!home.isAncestorOf(dst)){
						addError("（エラー）範囲外の行き先が指定されています．");
					}
				}
			}
		}
	}
	/**
	 * True when any "/"-separated segment is exactly "..". "a/../b" matches, but "a/..b" and
	 * "a/.../b" do not, because their segments are "..b" and "...".
	 */
	private static boolean hasParentSegment(String path)
	{
		for(String segment : path.split("/")){
			if(segment.equals(".."))return true;
		}
		return false;
	}

	/**
	 * Returns opt unchanged when it is not valid text. Otherwise it parses the comma-separated
	 * options, drops the PDF変換 keyword, and rejoins the rest with T73.collection2csv, e.g.
	 * "最終版,PDF変換" keeps only 最終版.
	 */
	static String removeOptionPDFConversion(String opt)
	{
		if(!TextUtility.textIsValid(opt))return opt;
		Set<String> opts = T73.csv2set(opt);
		opts.remove(Replication.opt_PDFConversion);
		return T73.collection2csv(opts);
	}

	//----------------------------------------------------------------
	//	外部取り込み
	//----------------------------------------------------------------

	static class Import extends RepImp implements Serializable
	{
		/**
		 * Serves as both the config key of the import array and its workbook sheet name.
		 */
		private static final String SN_imports = "外部取込";

		private static final String CN_url = "URL";
		private static final String CN_dst = "行き先";

		/**
		 * Kept as written. Unlike Replication's source it is never rewritten, and only destination
		 * gets slash normalization.
		 */
		private String url;
		String getSource(){ return url; }

		/**
		 * Prints the exception and returns null for text that java.net.URL rejects. The
		 * constructor records an error for the same condition, so entries without errors always
		 * yield a URL here.
		 */
		URL getSourceURL()
		{
			try {
				return new URL(url);
			} catch(MalformedURLException ex){
				System.err.println(ex);
				return null;
			}
		}

		T73File getDestinationFile(T73File home)
		{
			String fn = destination;
			if(!TextUtility.textIsValid(fn)){
				String path = getSourceURL().getFile();
				if(TextUtility.textIsValid(path) && !path.endsWith(File.separator)){
					fn = (new File(path)).getName();
				}
			} else if(fn.endsWith(File.separator)){
				String path = getSourceURL().getFile();
				if(TextUtility.textIsValid(path) && !path.endsWith(File.separator)){
					fn += (new File(path)).getName();
				}
			}
			T73File dst;
			if(fn.startsWith(File.separator)){
				dst = home.concatenate(fn);
			} else {
				dst = new T73File(cause).replaceName(fn);
			}
			return dst;
		}

		/**
		 * A missing URL records an error. Otherwise only destination is normalized to slashes. The
		 * later checks are separate if statements, so one entry can collect several errors, e.g.
		 * both a malformed URL and a trailing separator.
		 */
		Import(T73File home,String u,String d,String o,String c)
		{
			super(d,o,c);
			url = u;
			if(!TextUtility.textIsValid(url)){
				addError("（エラー）URLが指定されていません．");
			} else {
				if(destination.indexOf('¥') >= 0){
					destination = destination.replaceAll("¥","/");
					addStatus("¥を/に置き換えました．");
				}
				if(destination.indexOf('\\') >= 0){
					destination = destination.replaceAll("\\\\","/");
					addStatus("\\を/に置き換えました．");
				}
			}
			if(!error){
				try {
					// The URL object is built only to test parsing and is discarded. getSourceURL
					// parses again when needed.
					new URL(url);
				} catch(MalformedURLException ex){
					addError("（エラー）URLの記述にエラーがあります．");
				}
				if(url.endsWith(File.separator)){
					addError("（エラー）URLがファイル名まで記述されていません．");
				}
				// Destination rules are checked whether or not the destination starts with the
				// separator. There is no home-ancestry test as in Replication.
				if(destination.equals("..") || destination.startsWith("../")){
					addError("（エラー）親フォルダー（..）で始まる行き先は許可されていません．");
				} else if(hasParentSegment(destination)){
					addError("（エラー）親フォルダー（..）を含む行き先は許可されていません．");
				} else if(destination.indexOf("//") >= 0){
					addError("（エラー）（//）を含む行き先は許可されていません．");
				}
			}
		}
	}

	//----------------------------------------------------------------
	//	設定ファイル
	//----------------------------------------------------------------

	List<Replication> replications;
	/**
	 * Filled by load in config order. The workbook writes rows in this same order.
	 */
	List<Import> imports;

	T73Replication(){ replications = new ArrayList<Replication>(); imports = new ArrayList<Import>(); }

	/**
	 * Returns null when T73.loadConfigContext yields no dictionary. Otherwise each UDict element
	 * of the "複製" and "外部取込" arrays becomes one entry. Missing keys read as "" and are trimmed,
	 * and the cause is wfn's path. Entries that failed validation are included together with their
	 * error status.
	 */
	static T73Replication load(T73Realm realm,T73File home,T73File wfn,boolean refresh) throws UTLFException,IOException
	{
		T73Replication configFile = new T73Replication();
		configFile.replications = new ArrayList<Replication>();

		// The config file sits beside wfn under the fixed name .T73複製設定.utlf, and refresh is
		// passed through unchanged.
		UDict dict = T73.loadConfigContext(realm,wfn,wfn.replaceName(".T73複製設定.utlf"),refresh);
		if(dict == null)return null;

		UObject repObject = dict.getObject(Replication.SN_rep);
		// A missing key or a non-array value simply leaves that list empty.
		if(repObject != null && repObject.isArray()){
			for(UDict aDict : repObject.asArray().getObjectList(UDict.class)){
				configFile.replications.add(new Replication(
					home,
					aDict.getText(Replication.CN_src,"").trim(),
					aDict.getText(Replication.CN_dst,"").trim(),
					aDict.getText(Replication.CN_opt,"").trim(),
					wfn.getPath()
				));
			}
		}

		UObject impObject = dict.getObject(Import.SN_imports);
		if(impObject != null && impObject.isArray()){
			for(UDict aDict : impObject.asArray().getObjectList(UDict.class)){
				configFile.imports.add(new Import(
					home,
					aDict.getText(Import.CN_url,"").trim(),
					aDict.getText(Import.CN_dst,"").trim(),
					aDict.getText(Import.CN_opt,"").trim(),
					wfn.getPath()
				));
			}
		}

		return configFile;
	}

	/**
	 * Writes the workbook to wfn. An IOException is only printed to standard error, so the caller
	 * cannot tell that the save failed.
	 */
	void save(T73File wfn)
	{
		try {
			(new ReplicationWorkbookCreator(this)).save(wfn);
		} catch(IOException ex){
			System.err.println(ex);
		}
	}

	//----------------------------------------------------------------
	//	ワークブックの作成
	//----------------------------------------------------------------

	private static class ReplicationWorkbookCreator extends T73Workbook.WorkbookCreator
	{
		/**
		 * Source of both entry lists. The creator only reads it.
		 */
		T73Replication t73rep;

		ReplicationWorkbookCreator(T73Replication r){ t73rep = r; }

		/**
		 * Builds the copy sheet first and the import sheet second, so the sheets appear in that
		 * order.
		 */
		public T73Workbook createWorkbook(PrintWriter err)
		{
			T73Workbook book = new T73Workbook();
			createReplicationSheet(book);
			createImportSheet(book);
			return book;
		}

		private void createReplicationSheet(T73Workbook book)
		{
			// The header order must match the order in which the loop below writes cells: source,
			// destination, option, status.
			String[] header = new String[]{
				Replication.CN_src,
				Replication.CN_dst,
				Replication.CN_opt,
				Replication.CN_status
			};
			Sheet sheet = book.createSheet(Replication.SN_rep);
			book.setDefaultColumnStyle(sheet,header.length);

			// Row 0 holds the header, so entry n lands in row n+1.
			int rows = 0;
			book.createHeader(sheet,rows++,header);
			for(Replication rep : t73rep.replications){
				Row row = book.createRow(sheet,rows++);
				int cols = 0;
				// Writes the fields as normalized by the constructor, so a source typed with
				// backslashes appears with slashes, and status carries every accumulated note.
				book.createStringCell(row,cols++,rep.source);
				book.createStringCell(row,cols++,rep.destination);
				book.createStringCell(row,cols++,rep.option);
				book.createStringCell(row,cols++,rep.status);
			}

			// Sizing and the filter are applied after all rows exist, so column widths reflect the
			// data.
			book.autoSizeColumn(sheet,header.length);
			book.setAutoFilter(sheet,header.length);
		}

		private void createImportSheet(T73Workbook book)
		{
			// Same layout as the copy sheet, with the URL in the first column.
			String[] header = new String[]{
				Import.CN_url,
				Import.CN_dst,
				Import.CN_opt,
				Import.CN_status
			};
			Sheet sheet = book.createSheet(Import.SN_imports);
			book.setDefaultColumnStyle(sheet,header.length);

			int rows = 0;
			book.createHeader(sheet,rows++,header);
			for(Import imp : t73rep.imports){
				Row row = book.createRow(sheet,rows++);
				int cols = 0;
				book.createStringCell(row,cols++,imp.url);
				book.createStringCell(row,cols++,imp.destination);
				book.createStringCell(row,cols++,imp.option);
				book.createStringCell(row,cols++,imp.status);
			}

			book.autoSizeColumn(sheet,header.length);
			book.setAutoFilter(sheet,header.length);
		}
	}

//----------------------------------------------------------------
//	データベースのセット
//----------------------------------------------------------------

	static class RSet extends T73RDBSet.DSet<RSet>
	{
		/**
		 * A database row turned into paths. Each column string is wrapped as a T73File.
		 */
		private T73File ds_source;
		private T73File ds_destination;
		private String ds_option;
		private T73File ds_cause;

		/**
		 * Compares all four stored fields. A null argument gives false.
		 */
		@Override
		boolean equivalentTo(RSet ds)
		{
			if(ds == null)return false;
			if(!ds_source.equals(ds.ds_source))return false;
			if(!ds_destination.equals(ds.ds_destination))return false;
			if(!ds_option.equals(ds.ds_option))return false;
			if(!ds_cause.equals(ds.ds_cause))return false;
			return true;
		}

		T73File getSource(){ return ds_source; }
		T73File getDestination(){ return ds_destination; }
		String getOption(){ return ds_option; }
		T73File getCause(){ return ds_cause; }
		/**
		 * Parsed from ds_option only when it is valid text. Otherwise it stays null, and both
		 * option tests then return false.
		 */
		private Set<String> ds_options; 

		/**
		 * Arguments follow the column order of retrieveData: source, destination, option, cause.
		 */
		RSet(String s,String d,String o,String c)
		{
			ds_source = new T73File(s);
			ds_destination = new T73File(d);
			ds_option = o;
			ds_cause = new T73File(c);
			if(TextUtility.textIsValid(ds_option)){
				ds_options = T73.csv2set(ds_option);
			}
		}

		boolean isFinalVersion()
		{ return ds_options != null && ds_options.contains(Replication.opt_FinalVersion); }

		boolean isPDFConversion()
		{ return ds_options != null && ds_options.contains(Replication.opt_PDFConversion); }
	}

	static class ProcessSet extends T73RDBSet<RSet>
	{
		/**
		 * ct_cause and causeSpur come from T73RDBSet. Only these three columns are declared here.
		 */
		private PgRDB.Column ct_src = new PgRDB.Column("c_src");
		private PgRDB.Column ct_dst = new PgRDB.Column("c_dst");
		private PgRDB.Column ct_opt = new PgRDB.Column("c_opt");

		/**
		 * When true, lookups by source or destination also gather rows registered for every valid
		 * ancestor folder.
		 */
		private boolean recurse;

		/**
		 * Key sets checked before any query. A key they lack is answered with an empty list
		 * without touching the database.
		 */
		private ColumnSpur srcSpur;
		private ColumnSpur dstSpur;

		ProcessSet(String tn, boolean r)
		{
			super(tn);
			recurse = r;
			srcSpur = new T73RDBSet.ColumnSpur(ct_src);
			dstSpur = new T73RDBSet.ColumnSpur(ct_dst);
		}

		//----------------------------------------------------------------
		//	キャッシュ管理
		//----------------------------------------------------------------

		private Map<T73File,List<RSet>> bySourceCache = Collections.synchronizedMap(new T73FileToList<RSet>());
		/**
		 * Per-key caches of query results. retrieveAll replaces these maps wholesale, so callers
		 * must not keep references to them.
		 */
		private Map<T73File,List<RSet>> byDestinationCache = Collections.synchronizedMap(new T73FileToList<RSet>());
		private Map<T73File,List<RSet>> byCauseCache = Collections.synchronizedMap(new T73FileToList<RSet>());

		/**
		 * Cached for keys that have no rows. Every getter returns a fresh copy, so this shared
		 * list is never handed out.
		 */
		private static List<RSet> emptyRSets = new ArrayList<RSet>();

		public void clearCache()
		{
			super.clearCache();
			bySourceCache.clear();
			byDestinationCache.clear();
			byCauseCache.clear();
		}

		/**
		 * A null argument clears that whole cache. remove(src,null,null), for example, drops only
		 * src from the source cache but empties the destination and cause caches, since the
		 * deleted rows could touch any of their keys.
		 */
		private void clearCache(T73File src,T73File dst,T73File cause)
		{
			super.clearCache();
			if(src != null)bySourceCache.remove(src); else bySourceCache.clear();
			if(dst != null)byDestinationCache.remove(dst); else byDestinationCache.clear();
			if(cause != null)byCauseCache.remove(cause); else byCauseCache.clear();
		}

		public void clearSpur()
		{
			super.clearSpur();
			srcSpur.clear();
			dstSpur.clear();
		}

		//----------------------------------------------------------------
		//	テーブルの作成
		//----------------------------------------------------------------

		void createTable(boolean renew) throws SQLException
		{
			// With renew, or when the table is absent, the table is dropped and recreated with the
			// four columns. Indexes go on source, destination and cause, the keys used by lookups;
			// option gets none.
			if(renew || !T73.t73rdb_cluster.exists(rdbTable)){
				T73.t73rdb_cluster.dropTable(rdbTable);
				T73.t73rdb_cluster.createTable(rdbTable,ct_src,ct_dst,ct_opt,ct_cause);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_src,false);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_dst,false);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_cause,false);
			}
		}

		//----------------------------------------------------------------
		//	プロセスの登録・削除
		//----------------------------------------------------------------

		boolean register(T73File src,T73File dst,String opt,T73File cause)
		{
			// Marks the table changed, clears the caches and adds the keys to the spurs before
			// writing, so the next lookup queries again. deleteAndInsert first removes rows with
			// the same source, destination and cause, so registering twice replaces the row. All
			// three file arguments must be non-null because getPath is called on each.
			rdbUpdated = true;
			clearCache(src,dst,cause);
			srcSpur.add(src);
			dstSpur.add(dst);
			causeSpur.add(cause);
			try {
				T73.t73rdb_cluster.deleteAndInsert(
					rdbTable,
					removeWhere(src,dst,cause),
					ct_src.createValue(src.getPath()),
					ct_dst.createValue(dst.getPath()),
					ct_opt.createValue(opt),
					ct_cause.createValue(cause.getPath())
				);
				return true;
			} catch(SQLException ex){
				// Returns false on a database error. The caches are already cleared and the spurs
				// already hold the keys, which only costs a later query.
				T73RDB.printSQLError(System.err,getClass() + ".register()",ex);
				return false;
			}
		}

		/**
		 * Null arguments are left out of the condition, so remove can match rows by any subset of
		 * the three keys.
		 */
		private PgRDB.Where removeWhere(T73File src,T73File dst,T73File cause)
		{
			PgRDB.Where where = new PgRDB.Where();
			if(src != null)where.append(ct_src.eq(src.getPath()));
			if(dst != null)where.append(ct_dst.eq(dst.getPath()));
			if(cause != null)where.append(ct_cause.eq(cause.getPath()));
			return where;
		}

		/**
		 * The spurs are not pruned. A removed key stays listed and a later lookup just queries and
		 * finds no rows.
		 */
		boolean remove(T73File src,T73File dst,T73File cause)
		{
			rdbUpdated = true;
			clearCache(src,dst,cause);
			try {
				T73.t73rdb_cluster.deleteFrom(
					rdbTable,
					removeWhere(src,dst,cause)
				);
				return true;
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".remove()",ex);
				return false;
			}
		}

		/**
		 * Rows with fewer than four values are skipped. Values map by position to source,
		 * destination, option and cause, as listed in Fields.
		 */
		private List<RSet> retrieveData(PgRDB.Where conditions,PgRDB.OrderBy order) throws SQLException
		{
			List<RSet> psData = new ArrayList<RSet>();
			for(List<String> result : T73.t73rdb_cluster.select(
				new PgRDB.Fields(ct_src,ct_dst,ct_opt,ct_cause),
				new PgRDB.From(rdbTable),
				conditions,
				order
			)){
				if(result.size() < 4)continue;
				psData.add(new RSet(
					result.get(0),
					result.get(1),
					result.get(2),
					result.get(3)
				));
			}
			return psData;
		}
		/**
		 * Checks the spur, then the cache, then the database. On a database error an empty list is
		 * cached, so the key reads as empty until a cache clear.
		 */
		private List<RSet> retrieveBySource1(T73File src)
		{
			if(!srcSpur.exists(src)){
				return new ArrayList<RSet>();
			}
			Map<T73File,List<RSet>> cache = bySourceCache;
			List<RSet> psData = cache.get(src);
			if(psData != null)return new ArrayList<RSet>(psData);
			psData = new ArrayList<RSet>();
			try {
				psData = retrieveData(
					new PgRDB.Where(ct_src.eq(src.getPath())),
					new PgRDB.OrderBy(ct_src,ct_dst,ct_cause)
				);
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveBySource()",ex);
			}
			cache.put(src,psData.isEmpty() ? emptyRSets : psData);
			return new ArrayList<RSet>(psData);
		}
		/**
		 * Recurses up to the topmost valid ancestor before adding the key's own rows, so for
		 * /a/b/c the result lists rows for /a, then /a/b, then /a/b/c.
		 */
		List<RSet> retrieveBySource(T73File src)
		{
			List<RSet> psData = new ArrayList<RSet>();
			if(recurse){
				T73File psrc = src.getParentT73File();
				if(psrc.isValid())psData = retrieveBySource(psrc);
			}
			psData.addAll(retrieveBySource1(src));
			return psData;
		}
		private List<RSet> retrieveByDestination1(T73File dst)
		{
			if(!dstSpur.exists(dst)){
				return new ArrayList<RSet>();
			}
			Map<T73File,List<RSet>> cache = byDestinationCache;
			List<RSet> psData = cache.get(dst);
			if(psData != null)return new ArrayList<RSet>(psData);
			psData = new ArrayList<RSet>();
			try {
				psData = retrieveData(
					new PgRDB.Where(ct_dst.eq(dst.getPath())),
					new PgRDB.OrderBy(ct_dst,ct_src,ct_cause)
				);
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveByDestination1()",ex);
			}
			cache.put(dst,psData.isEmpty() ? emptyRSets : psData);
			return new ArrayList<RSet>(psData);
		}
		List<RSet> retrieveByDestination(T73File dst)
		{
			List<RSet> psData = new ArrayList<RSet>();
			if(recurse){
				T73File pdst = dst.getParentT73File();
				if(pdst.isValid())psData = retrieveByDestination(pdst);
			}
			psData.addAll(retrieveByDestination1(dst));
			return psData;
		}
		/**
		 * Reads the whole table and keeps rows whose source equals src or lies below it. The
		 * result is not cached and no spur is consulted.
		 */
		List<RSet> retrieveBelowBySource(T73File src)
		{
			List<RSet> psData = new ArrayList<RSet>();
			try {
				List<RSet> psds = retrieveData(null,new PgRDB.OrderBy(ct_src,ct_dst,ct_cause));
				for(RSet psd : psds){
					if(!src.equals(psd.getSource()) && !src.isAncestorOf(psd.getSource()))continue;
					psData.add(psd);
				}
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveBelowBySource()",ex);
			}
			return psData;
		}
		List<RSet> retrieveBelowByDestination(T73File dst)
		{
			List<RSet> psData = new ArrayList<RSet>();
			try {
				List<RSet> psds = retrieveData(null,new PgRDB.OrderBy(ct_dst,ct_src,ct_cause));
				for(RSet psd : psds){
					if(!dst.equals(psd.getDestination()) && !dst.isAncestorOf(psd.getDestination()))continue;
					psData.add(psd);
				}
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveBelowByDestination()",ex);
			}
			return psData;
		}
		/**
		 * Answers from the source spur alone, without a query: src itself if listed, then the
		 * listed keys below it. Keys whose rows were removed can still appear.
		 */
		List<T73File> retrieveSources_Maybe_BelowBy(T73File src)
		{
			List<T73File> psFiles = new ArrayList<T73File>();
			if(srcSpur.exists(src))psFiles.add(src);
			psFiles.addAll(srcSpur.retrieveBelow(src));
			return psFiles;
		}
		List<T73File> retrieveDestinations_Maybe_BelowBy(T73File dst)
		{
			List<T73File> psFiles = new ArrayList<T73File>();
			if(dstSpur.exists(dst))psFiles.add(dst);
			psFiles.addAll(dstSpur.retrieveBelow(dst));
			return psFiles;
		}

		/**
		 * Same spur, cache, query sequence as the source lookup, without recursion.
		 */
		List<RSet> retrieveByCause(T73File cause)
		{
			if(!causeSpur.exists(cause)){
				return new ArrayList<RSet>();
			}
			Map<T73File,List<RSet>> cache = byCauseCache;
			List<RSet> psData = cache.get(cause);
			if(psData != null)return new ArrayList<RSet>(psData);
			psData = new ArrayList<RSet>();
			try {
				psData = retrieveData(
					new PgRDB.Where(ct_cause.eq(cause.getPath())),
					new PgRDB.OrderBy(ct_dst,ct_cause)
				);
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveByCause()",ex);
			}
			cache.put(cause,psData.isEmpty() ? emptyRSets : psData);
			return new ArrayList<RSet>(psData);
		}

		/**
		 * One full-table query rebuilds all three caches and spurs. Afterwards the spurs hold
		 * exactly the keys present in the table. On a database error the existing caches are kept
		 * and an empty list is returned.
		 */
		List<RSet> retrieveAll()
		{
			List<RSet> psData = null;
			try {
				psData = retrieveData(null,new PgRDB.OrderBy(ct_dst,ct_src,ct_cause));
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveAll()",ex);
				return new ArrayList<RSet>();
			}

			T73FileToList<RSet> by_src = new T73FileToList<RSet>();
			T73FileToList<RSet> by_dst = new T73FileToList<RSet>();
			T73FileToList<RSet> by_cause = new T73FileToList<RSet>();
			for(RSet psd : psData.toArray(new RSet[0])){
				by_src.add(psd.getSource(),psd);
				by_dst.add(psd.getDestination(),psd);
				by_cause.add(psd.getCause(),psd);
			}

			// The new map is assigned before its keys are copied into the spur under that map's
			// own lock.
			bySourceCache = Collections.synchronizedMap(by_src);
			synchronized(bySourceCache){
				srcSpur.set(new HashSet<T73File>(bySourceCache.keySet()));
			}
			byDestinationCache = Collections.synchronizedMap(by_dst);
			synchronized(byDestinationCache){
				dstSpur.set(new HashSet<T73File>(byDestinationCache.keySet()));
			}
			byCauseCache = Collections.synchronizedMap(by_cause);
			synchronized(byCauseCache){
				causeSpur.set(new HashSet<T73File>(byCauseCache.keySet()));
			}

			return new ArrayList<RSet>(psData);
		}
	}

	//----------------------------------------------------------------
	//	データベースの登録・取得メソッド
	//----------------------------------------------------------------

	static class ISet extends T73RDBSet.DSet<ISet>
	{
		/**
		 * The URL stays a plain string and is not wrapped as a T73File, since it is not a file
		 * path.
		 */
		private String ds_url;
		private T73File ds_destination;
		private String ds_option;
		private T73File ds_cause;

		@Override
		boolean equivalentTo(ISet ds)
		{
			if(ds == null)return false;
			if(!ds_url.equals(ds.ds_url))return false;
			if(!ds_destination.equals(ds.ds_destination))return false;
			if(!ds_option.equals(ds.ds_option))return false;
			if(!ds_cause.equals(ds.ds_cause))return false;
			return true;
		}

		String getSource(){ return ds_url; }
		T73File getDestination(){ return ds_destination; }
		String getOption(){ return ds_option; }
		T73File getCause(){ return ds_cause; }
		private Set<String> ds_options; 

		/**
		 * Arguments follow retrieveData's column order: URL, destination, option, cause.
		 */
		ISet(String s,String d,String o,String c)
		{
			ds_url = s;
			ds_destination = new T73File(d);
			ds_option = o;
			ds_cause = new T73File(c);
			if(TextUtility.textIsValid(ds_option)){
				ds_options = T73.csv2set(ds_option);
			}
		}
	}

	/**
	 * Unlike ProcessSet there is no URL cache or URL spur. Rows are looked up only by destination
	 * or cause, and the URL column is not indexed.
	 */
	static class ImportSet extends T73RDBSet<ISet>
	{
		private PgRDB.Column ct_url = new PgRDB.Column("c_url");
		private PgRDB.Column ct_dst = new PgRDB.Column("c_dst");
		private PgRDB.Column ct_opt = new PgRDB.Column("c_opt");

		private ColumnSpur dstSpur;

		ImportSet(String tn)
		{
			super(tn);
			dstSpur = new T73RDBSet.ColumnSpur(ct_dst);
		}

		//----------------------------------------------------------------
		//	キャッシュ管理
		//----------------------------------------------------------------

		private Map<T73File,List<ISet>> byDestinationCache = Collections.synchronizedMap(new T73FileToList<ISet>());
		/**
		 * Filled lazily by the lookups and replaced as a whole by retrieveAll.
		 */
		private Map<T73File,List<ISet>> byCauseCache = Collections.synchronizedMap(new T73FileToList<ISet>());

		private static List<ISet> emptyISets = new ArrayList<ISet>();

		public void clearCache()
		{
			super.clearCache();
			byDestinationCache.clear();
			byCauseCache.clear();
		}

		/**
		 * A null argument clears the whole matching cache instead of one key.
		 */
		private void clearCache(T73File dst,T73File cause)
		{
			super.clearCache();
			if(dst != null)byDestinationCache.remove(dst); else byDestinationCache.clear();
			if(cause != null)byCauseCache.remove(cause); else byCauseCache.clear();
		}

		public void clearSpur()
		{
			super.clearSpur();
			dstSpur.clear();
		}

		//----------------------------------------------------------------
		//	テーブルの作成
		//----------------------------------------------------------------

		void createTable(boolean renew) throws SQLException
		{
			// Recreates the table on renew or when it is absent, indexing only destination and
			// cause.
			if(renew || !T73.t73rdb_cluster.exists(rdbTable)){
				T73.t73rdb_cluster.dropTable(rdbTable);
				T73.t73rdb_cluster.createTable(rdbTable,ct_url,ct_dst,ct_opt,ct_cause);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_dst,false);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_cause,false);
			}
		}

		//----------------------------------------------------------------
		//	取り込みの登録・削除
		//----------------------------------------------------------------

		boolean register(String url,T73File dst,String opt,T73File cause)
		{
			// The URL takes part in the delete condition but goes into no spur. Rows with the same
			// URL, destination and cause are replaced.
			rdbUpdated = true;
			clearCache(dst,cause);
			dstSpur.add(dst);
			causeSpur.add(cause);
			try {
				T73.t73rdb_cluster.deleteAndInsert(
					rdbTable,
					removeWhere(url,dst,cause),
					ct_url.createValue(url),
					ct_dst.createValue(dst.getPath()),
					ct_opt.createValue(opt),
					ct_cause.createValue(cause.getPath())
				);
				return true;
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".register()",ex);
				return false;
			}
		}

		private PgRDB.Where removeWhere(String url,T73File dst,T73File cause)
		{
			PgRDB.Where where = new PgRDB.Where();
			if(url != null)where.append(ct_url.eq(url));
			if(dst != null)where.append(ct_dst.eq(dst.getPath()));
			if(cause != null)where.append(ct_cause.eq(cause.getPath()));
			return where;
		}

		/**
		 * With only url given, the caches are cleared entirely because both keys are null.
		 */
		boolean remove(String url,T73File dst,T73File cause)
		{
			rdbUpdated = true;
			clearCache(dst,cause);
			try {
				T73.t73rdb_cluster.deleteFrom(
					rdbTable,
					removeWhere(url,dst,cause)
				);
				return true;
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".remove()",ex);
				return false;
			}
		}

		private List<ISet> retrieveData(PgRDB.Where conditions,PgRDB.OrderBy order) throws SQLException
		{
			List<ISet> psData = new ArrayList<ISet>();
			for(List<String> result : T73.t73rdb_cluster.select(
				new PgRDB.Fields(ct_url,ct_dst,ct_opt,ct_cause),
				new PgRDB.From(rdbTable),
				conditions,
				order
			)){
				// Rows with fewer than four values are skipped, the same rule ProcessSet applies.
				if(result.size() < 4)continue;
				psData.add(new ISet(
					result.get(0),
					result.get(1),
					result.get(2),
					result.get(3)
				));
			}
			return psData;
		}
		/**
		 * Same spur, cache, query sequence as the cause lookup, written with a single null test.
		 * There is no ancestor recursion here.
		 */
		List<ISet> retrieveByDestination(T73File dst)
		{
			if(!dstSpur.exists(dst)){
				return new ArrayList<ISet>();
			}
			Map<T73File,List<ISet>> cache = byDestinationCache;
			List<ISet> psData = cache.get(dst);
			if(psData == null){
				psData = new ArrayList<ISet>();
				try {
					List<ISet> psds = retrieveData(
						new PgRDB.Where(ct_dst.eq(dst.getPath())),
						new PgRDB.OrderBy(ct_dst,ct_url,ct_cause)
					);
					psData.addAll(psds);
				} catch(SQLException ex){
					T73RDB.printSQLError(System.err,getClass() + ".retrieveByDestination()",ex);
				}
				cache.put(dst,psData.isEmpty() ? emptyISets : psData);
			}
			return new ArrayList<ISet>(psData);
		}
		List<ISet> retrieveByCause(T73File cause)
		{
			if(!causeSpur.exists(cause)){
				return new ArrayList<ISet>();
			}
			Map<T73File,List<ISet>> cache = byCauseCache;
			List<ISet> psData = cache.get(cause);
			if(psData != null)return new ArrayList<ISet>(psData);
			psData = new ArrayList<ISet>();
			try {
				psData = retrieveData(
					new PgRDB.Where(ct_cause.eq(cause.getPath())),
					new PgRDB.OrderBy(ct_dst,ct_cause)
				);
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveByCause()",ex);
			}
			cache.put(cause,psData.isEmpty() ? emptyISets : psData);
			return new ArrayList<ISet>(psData);
		}

		/**
		 * Unlike ProcessSet, the rebuild happens inside the try block. A database error therefore
		 * leaves the caches and spurs unchanged and returns an empty list.
		 */
		List<ISet> retrieveAll()
		{
			List<ISet> psData = null;
			try {
				psData = retrieveData(null,new PgRDB.OrderBy(ct_dst,ct_cause));
				T73FileToList<ISet> by_dst = new T73FileToList<ISet>();
				T73FileToList<ISet> by_cause = new T73FileToList<ISet>();
				for(ISet psd : psData){
					by_dst.add(psd.getDestination(),psd);
					by_cause.add(psd.getCause(),psd);
				}
				byDestinationCache = Collections.synchronizedMap(by_dst);
				synchronized(byDestinationCache){
					dstSpur.set(new HashSet<T73File>(byDestinationCache.keySet()));
				}
				byCauseCache = Collections.synchronizedMap(by_cause);
				synchronized(byCauseCache){
					causeSpur.set(new HashSet<T73File>(byCauseCache.keySet()));
				}
				return new ArrayList<ISet>(psData);
			} catch(SQLException ex){
				T73RDB.printSQLError(System.err,getClass() + ".retrieveAll()",ex);
				return new ArrayList<ISet>();
			}
		}
	}
}
