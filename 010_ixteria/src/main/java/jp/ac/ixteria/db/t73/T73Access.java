/*
 * Holds one access-rights entry from a per-directory settings file and moves it between three
 * forms: the parsed settings dictionary, a spreadsheet and rows of a database table. load reads
 * the settings array into a map keyed by the trimmed FILE/FOLDER text, building each entry with
 * the constructor, which normalizes separators and records messages through the status-listener
 * methods. save lists the parent directory of the target and passes those names with the map to a
 * workbook creator. AccessSet stores entries in a table and caches lookups by path and by settings
 * file; register and remove clear the affected caches before changing rows.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
 * アクセス権設定（．T73アクセス）の一項目を保持します．
 */
class T73Access extends T73RDBSet.DSet<T73Access> implements Serializable, T73.T73StatusListener
{
	/**
	 * Used as the sheet name, as the settings key and inside the settings file name; the CN_
	 * strings below serve as dictionary keys and as spreadsheet headers.
	 */
	private static final String SN_access = "アクセス";
	private static final String CN_File = "FILE/FOLDER";
	private static final String CN_Writer = "書グループ";
	private static final String CN_InReader = "読グループ";
	private static final String CN_OutReader = "事務外読グループ";
	private static final String CN_Export = "事務外閲覧";
	private static final String CN_Option = "オプション";
	private static final String CN_Notify = "通知アドレス";
	private static final String CN_Status = "状態";

	/**
	 * Fallback text for missing dictionary fields; the entry stored under this key also supplies
	 * default cells in save for listed names that have no entry of their own.
	 */
	private static final String FN_default = "";

	/**
	 * Set only through setPath; while null, getPath derives the path from cause and name.
	 */
	private T73File path;
	private String name;
	private T73GroupList writer;
	private T73GroupList inReader;
	private T73GroupList outReader;
	private T73Boolean export;
	private String option;
	/**
	 * Filled only when the option text is valid, so it stays null otherwise.
	 */
	private Set<String> options;
	private T73GroupList notify;
	/**
	 * The settings file the entry came from; name is resolved against it with replaceName.
	 */
	private T73File cause;
	/**
	 * Messages from addStatus, separated by newlines; this text fills the 状態 column.
	 */
	private String status;
	private boolean error;

	String getName()
	{
		return name;
	}

	String getWriter()
	{
		return writer.getContent();
	}

	String getInReader()
	{
		return inReader.getContent();
	}
	String getOutReader()
	{
		return outReader.getContent();
	}

	List<String> getWriterList()
	{
		return writer.getList();
	}
	List<String> getInReaderList()
	{
		return inReader.getList();
	}
	List<String> getOutReaderList()
	{
		return outReader.getList();
	}

	public T73GroupList getNotify()
	{
		return notify;
	}

	T73Group getNotifyGroup(T73Group.GroupResolver resolver,T73.T73StatusListener listener)
	{
		return ( notify.getGroup(resolver,listener) );
	}

	T73Boolean getExport()
	{
		return export;
	}

	String getOption()
	{
		return option;
	}

	T73File getCause()
	{
		return cause;
	}

	void setPath(T73File path)
	{
		this.path = path;
	}

	/**
	 * Without an explicit path the result depends on cause, so cause must be non-null whenever
	 * setPath was never called.
	 */
	String getPath()
	{
		if ( path != null ) {
			return path.getPath();
		} else {
			return cause.replaceName(name).getPath();
		}
	}

	T73File getT73File()
	{
		return cause.replaceName(name);
	}

	// ステータスを追加します．
	@Override
	public void addStatus(final String message)
	{
		// The separator is added only when text already exists, so the first message has no
		// leading newline.
		if ( TextUtility.textIsValid(status) ) {
			status += "\n";
		}
		status += message;
	}
	@Override
	public void addError(final String message)
	{
		// error is set here and never reset, so one failed check marks the entry for good.
		addStatus(message);
		error = true;
	}
	@Override
	public boolean hasError()
	{
		return error;
	}

	/**
	 * True only when every setting is unset; name and cause are not checked, and export counts as
	 * set when it is either true or false.
	 */
	boolean isEmpty()
	{
		if ( ! writer.isEmpty() ) {
			return false;
		}
		if ( ! inReader.isEmpty() ) {
			return false;
		}
		if ( ! outReader.isEmpty() ) {
			return false;
		}
		if ( export.isTrue() ) {
			return false;
		}
		if ( export.isFalse() ) {
			return false;
		}
		if ( TextUtility.textIsValid(option) ) {
			return false;
		}
		if ( ! notify.isEmpty() ) {
			return false;
		}
		return true;
	}

	// オブジェクトを作成します．
	T73Access(final String nm,final String wr,final String ir,final String or,final String exp,final String opt,final String noti,final T73File cs)
	{
		// Group lists and the export flag are parsed from raw text; options is built only from
		// valid option text.
		name = nm;
		writer = new T73GroupList(wr);
		inReader = new T73GroupList(ir);
		outReader = new T73GroupList(or);
		export = T73Boolean.parse(exp);
		option = opt;
		if ( TextUtility.textIsValid(option) ) {
			options = T73.csv2set(option);
		}
		notify = new T73GroupList(noti);
		cause = cs;

		status = "";
		error = false;

		// Yen signs become slashes, for example "a¥b" to "a/b"; this only adds a status note, not
		// an error.
		if ( name.indexOf(0xA5) >= 0 ) {
			name = name.replaceAll("\u00A5","/");
			addStatus("\u00A5を/に置き換えました．");
		}
		// The regex "\\\\" matches one backslash, so "a\b" becomes "a/b".
		if ( name.indexOf('\\') >= 0 ) {
			name = name.replaceAll("\\\\","/");
			addStatus("\\を/に置き換えました．");
		}
		// These checks run after normalization, so "..\x" becomes "../x" and is rejected; the
		// else-if chain reports only the first rule that matches.
		if ( name.startsWith("/") ) {
			addError("（エラー）/で始まるFILE/FOLDERは許可されていません．");
		} else if ( name.equals("..") || name.startsWith("../") ) {
			addError("（エラー）..で始まるFILE/FOLDERは許可されていません．");
		} else if ( name.indexOf("/../") >= 0 ) {
			addError("（エラー）..を含むFILE/FOLDERは許可されていません．");
		} else if ( name.indexOf("//") >= 0 ) {
			addError("（エラー）//を含むFILE/FOLDERは許可されていません．");
		}
	}

	/**
	 * Compares the parsed settings and the source file; path, options, status and error are not
	 * part of the comparison.
	 */
	@Override
	boolean equivalentTo(final T73Access t)
	{
		if ( t == null ) {
			return false;
		}

		if ( ! name.equals(t.name) ) {
			return false;
		}
		if ( ! writer.equals(t.writer) ) {
			return false;
		}
		if ( ! inReader.equals(t.inReader) ) {
			return false;
		}
		if ( ! outReader.equals(t.outReader) ) {
			return false;
		}
		if ( ! export.equals(t.export) ) {
			return false;
		}
		if ( ! option.equals(t.option) ) {
			return false;
		}
		if ( ! notify.equals(t.notify) ) {
			return false;
		}
		if ( ! cause.equals(t.cause) ) {
			return false;
		}

		return true;
	}

	/**
	 * An empty list gives null without asking the resolver; getInReaderGroup and getOutReaderGroup
	 * follow the same rule, while getNotifyGroup has no such check.
	 */
	T73Group getWriterGroup(T73Group.GroupResolver resolver,T73.T73StatusListener listener)
	{
		if ( writer.isEmpty() ) {
			return ( null );
		}
		return ( writer.getGroup(resolver,listener) );
	}

	T73Group getInReaderGroup(T73Group.GroupResolver resolver,T73.T73StatusListener listener)
	{
		if ( inReader.isEmpty() ) {
			return ( null );
		}
		return ( inReader.getGroup(resolver,listener) );
	}

	T73Group getOutReaderGroup(T73Group.GroupResolver resolver,T73.T73StatusListener listener)
	{
		if ( outReader.isEmpty() ) {
			return ( null );
		}
		return ( outReader.getGroup(resolver,listener) );
	}

	// すべての．T73アクセスを読み出します．
	static Map<String, T73Access> load(final T73Realm realm,final T73File home,final T73File tf,final boolean isUpdate) throws UTLFException, IOException
	{
		// The settings file is the sibling of tf named ".T73アクセス.utlf"; null is returned when
		// there is no dictionary or the key does not hold an array.
		UDict dict = T73.loadConfigContext(realm,tf,tf.replaceName(".T73" + SN_access + ".utlf"),isUpdate);
		if ( dict == null ) {
			return null;
		}

		UObject Popular = dict.getObject(SN_access);
		if ( Popular == null || ! Popular.isArray() ) {
			return null;
		}

		Map<String,T73Access> map = new HashMap<String,T73Access>();
		// Elements that are not dictionaries are skipped; when two elements share a FILE/FOLDER
		// name, put keeps the later one.
		for ( UObject u : Popular.asArray() ) {
			if ( u != null && u.isDict() ) {
				UDict d = u.asDict();
				// Every field is trimmed, and full-width spaces are also removed from export,
				// option and notify, but not from the name or group fields.
				final String fn = d.getText(CN_File,FN_default).trim();
				map.put( fn, 
					 new T73Access( fn, 
							d.getText(CN_Writer,FN_default).trim(),
							d.getText(CN_InReader,FN_default).trim(),
							d.getText(CN_OutReader,FN_default).trim(),
							d.getText(CN_Export,FN_default).replaceAll("　","").trim(),
							d.getText(CN_Option,FN_default).replaceAll("　","").trim(),
							d.getText(CN_Notify,FN_default).replaceAll("　","").trim(),
							tf));
			}
		}

		return ( map );
	}

	static void save(final T73File xf,final Map<String,T73Access> accesses)
	{
		try {
			String[] list =  null;
			// With no parent the file list stays empty and dir is null, so the workbook holds only
			// the map's entries.
			T73File pf = xf.getParentT73File();
			List<String> filelist = new ArrayList<String>();
			if ( pf != null ) {
				list = pf.sortedList();
				for ( String n : list ) {
					// Dot-prefixed names are skipped always; names starting with "@" are skipped
					// only for files, so such folders still get rows.
					if ( n.startsWith(".") ) continue;
					T73File f = pf.concatenate(n);
					if ( f.isFile() ) {
						if ( n.startsWith("@") ) continue;
					}
					filelist.add(n);
				}
			}
 
			T73Workbook.WorkbookCreator creator = new AccessWorkbookCreator(accesses,pf,filelist);
			creator.save(xf);
		} catch ( IOException e ) {
			System.err.println(e);
		}
	}

	private static class AccessWorkbookCreator extends T73Workbook.WorkbookCreator
	{
		Map<String,T73Access> accesses;
		T73File dir;
		List<String> filelist;

		AccessWorkbookCreator(final Map<String,T73Access> map,final T73File d,final List<String> fl)
		{
			accesses = map;
			dir = d;
			filelist = fl;
		}

		@Override
		public T73Workbook createWorkbook(PrintWriter errpw)
		{
			// The order of these headers must match the order of cells written in each row below.
			String[] header = {
				CN_File,
				CN_Writer,
				CN_InReader,
				CN_OutReader,
				CN_Export,
				CN_Option,
				CN_Notify,
				CN_Status
			};
			T73Workbook xlsx = new T73Workbook();
			Sheet sheet = xlsx.createSheet(SN_access);
			xlsx.setDefaultColumnStyle(sheet,header.length);
			// i is the next free row index; the header takes row 0.
			int i=0;
			xlsx.createHeader(sheet,i++,header);
			// For an empty map the array still has one null slot; when get returns null for it,
			// the acc == null check skips the row.
			String[] list = accesses.keySet().toArray(new String[1]);
			if ( list.length > 1 ) {
				// Case-insensitive order, so keys "b" and "A" are written as "A" then "b".
				Arrays.sort(list,new Comparator<String>(){
					@Override
					public int compare(String a,String b) {
						return a.compareToIgnoreCase(b);
					}
				});
			}
			for ( String k : list ) {
				T73Access acc = accesses.get(k);
				if ( acc == null ) {
					continue;
				}
				Row row = xlsx.createRow(sheet,i++);
				int j=0;
				xlsx.createStringCell(row,j++,acc.name);
				xlsx.createStringCell(row,j++,acc.writer.getContent());
				xlsx.createStringCell(row,j++,acc.inReader.getContent());
				xlsx.createStringCell(row,j++,acc.outReader.getContent());
				xlsx.createStringCell(row,j++,acc.export.toString());
				xlsx.createStringCell(row,j++,acc.option);
				xlsx.createStringCell(row,j++,acc.notify.getContent());
				xlsx.createStringCell(row,j++,acc.status);
			}
			// Listed names without their own entry get the default entry's cells, including its
			// status text, or blank cells when there is no default entry.
			if ( dir != null && filelist != null ) {
				T73Access acc = accesses.get(FN_default);
				for ( String f : filelist ) {
					if ( accesses.containsKey(f) ) {
						continue;
					}
					Row row = xlsx.createRow(sheet,i++);
					int j=0;
					xlsx.createStringCell(row,j++,f);
					xlsx.createStringCell(row,j++,( acc != null ? acc.writer.getContent() : "" ));
					xlsx.createStringCell(row,j++,( acc != null ? acc.inReader.getContent() : "" ));
					xlsx.createStringCell(row,j++,( acc != null ? acc.outReader.getContent() : "" ));
					xlsx.createStringCell(row,j++,( acc != null ? acc.export.toString() : "" ));
					xlsx.createStringCell(row,j++,( acc != null ? acc.option : "" ));
					xlsx.createStringCell(row,j++,( acc != null ? acc.notify.getContent() : "" ));
					xlsx.createStringCell(row,j++,( acc != null ? acc.status : "" ));
				}
			}
			xlsx.autoSizeColumn(sheet,header.length);
			xlsx.setAutoFilter(sheet,header.length);
			return ( xlsx );
		}
	}
	
	/**
	 * ct_cause and causeSpur come from the superclass; the table stores every field except notify.
	 */
	static class AccessSet extends T73RDBSet<T73Access>
	{
		private PgRDB.Column ct_path = new PgRDB.Column("c_path");
		private PgRDB.Column ct_name = new PgRDB.Column("c_name");
		private PgRDB.Column ct_wr = new PgRDB.Column("c_writer");
		private PgRDB.Column ct_ir = new PgRDB.Column("c_ireader");
		private PgRDB.Column ct_or = new PgRDB.Column("c_oreader");
		private PgRDB.Column ct_exp = new PgRDB.Column("c_exp");
		private PgRDB.Column ct_opt = new PgRDB.Column("c_opt");

		/**
		 * Tracks paths known to have rows, so retrieveByFile can return an empty list without
		 * running a query.
		 */
		private T73RDBSet<T73Access>.ColumnSpur pathSpur = new T73RDBSet.ColumnSpur(ct_path);

		AccessSet(final String tn)
		{
			super(tn);
		}

		/**
		 * Lookup caches keyed by entry path and by settings file; callers always receive copies of
		 * the cached lists.
		 */
		private Map<T73File,List<T73Access>> byPathCache = Collections.synchronizedMap(new T73RDBSet.T73FileToList<T73Access>());
		private Map<T73File,List<T73Access>> byCauseCache = Collections.synchronizedMap(new T73RDBSet.T73FileToList<T73Access>());
		/**
		 * Shared placeholder cached for empty results; it is copied before being returned, so it
		 * is never handed out directly.
		 */
		private static List<T73Access> emptyAccesses = new ArrayList<T73Access>();

		@Override
		public void clearCache()
		{
			super.clearCache();

			byPathCache.clear();
			byCauseCache.clear();
		}
		/**
		 * A null key clears the whole cache, since the affected entries cannot be singled out.
		 */
		private void clearCache(final T73File path,final T73File cause)
		{
			super.clearCache();

			if ( path != null ) {
				byPathCache.remove(path);
			} else {
				byPathCache.clear();
			}
			if ( cause != null ) {
				byCauseCache.remove(cause);
			} else {
				byCauseCache.clear();
			}
		}
		@Override
		public void clearSpur()
		{
			super.clearSpur();

			pathSpur.clear();
		}

		/**
		 * Drops and rebuilds the table when renew is set or the table is missing; the two indexes
		 * serve the lookups by path and by cause.
		 */
		void createTable(final boolean renew) throws SQLException
		{
			if ( renew || ! T73.t73rdb_cluster.exists(rdbTable) ) {
				T73.t73rdb_cluster.dropTable(rdbTable);
				T73.t73rdb_cluster.createTable(rdbTable,ct_path,ct_name,ct_wr,ct_ir,ct_or,ct_exp,ct_opt,ct_cause);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_path,false);
				T73.t73rdb_cluster.createIndex(rdbTable,ct_cause,false);
			}
		}

		/**
		 * The spurs are updated before the write, so they still list the path and cause if the SQL
		 * fails.
		 */
		boolean register(final T73Access acc)
		{
			rdbUpdated = true;
			clearCache(new T73File(acc.getPath()),acc.getCause());
			pathSpur.add(new T73File(acc.getPath()));
			causeSpur.add(acc.getCause());
			try {
				// Rows matching this entry's name and cause are deleted first, so registering the
				// same entry again replaces its row instead of duplicating it.
				T73.t73rdb_cluster.deleteAndInsert(rdbTable,removeWhere(acc.getName(),acc.getCause()),
						ct_path.createValue(acc.getPath()),
						ct_name.createValue(acc.getName()),
						ct_wr.createValue(acc.getWriter()),
						ct_ir.createValue(acc.getInReader()),
						ct_or.createValue(acc.getOutReader()),
						ct_exp.createValue(acc.getExport().toString()),
						ct_opt.createValue(acc.getOption()),
						ct_cause.createValue(acc.getCause().getPath())
					);
				return ( true );
			} catch ( SQLException e ) {
				T73RDB.printSQLError(System.err,getClass() + ".register()",e);
				return ( false );
			}
		}

		/**
		 * A null argument drops its condition, so a null name matches every row of the given
		 * cause.
		 */
		private PgRDB.Where removeWhere(final String name,final T73File cause)
		{
			PgRDB.Where where = new PgRDB.Where();
			if ( name != null ) {
				where.append( ct_name.eq(name) );
			}
			if ( cause != null ) {
				where.append( ct_cause.eq(cause.getPath()) );
			}
			return ( where );
		}

		boolean remove(final String name,final T73File cause)
		{
			rdbUpdated = true;
			// The path cache is cleared completely because the paths of the removed rows are not
			// known here.
			clearCache(null,cause);
			try {
				T73.t73rdb_cluster.deleteFrom(rdbTable,removeWhere(name,cause));
				return ( true );
			} catch ( SQLException e ) {
				T73RDB.printSQLError(System.err,getClass() + ".remove()",e);
				return ( false );
			}
		}

		private List<T73Access> retrieveData(final PgRDB.Where conditions,final PgRDB.OrderBy order) throws SQLException
		{
			List<T73Access> accs = new ArrayList<T73Access>();
			for ( List<String> r : T73.t73rdb_cluster.select(new PgRDB.Fields(ct_name,ct_wr,ct_ir,ct_or,ct_exp,ct_opt,ct_cause),
									new PgRDB.From(rdbTable),conditions,order) ) {
				// Rows with fewer than the seven selected fields are skipped; fields map by
				// position, name first and cause last.
				if ( r.size() < 7 ) continue;
				// notify is not stored, so it is rebuilt empty; path stays unset, and the
				// constructor runs its checks and status messages again.
				accs.add( new T73Access(r.get(0),r.get(1),r.get(2),r.get(3),r.get(4),r.get(5),"",new T73File(r.get(6))) );
			}
			return ( accs );
		}

		List<T73Access> retrieveByFile(final T73File file)
		{
			if ( ! pathSpur.exists(file) ) {
				return new ArrayList<T73Access>();
			} else {
				final Map<T73File,List<T73Access>> cache = byPathCache;
				List<T73Access> accs = cache.get(file);
				if ( accs == null ) {
					try {
						accs = retrieveData( new PgRDB.Where( ct_path.eq( file.getPath() ) ), new PgRDB.OrderBy(ct_path,ct_cause) );
					} catch ( SQLException e ) {
						T73RDB.printSQLError(System.err,getClass() + ".retrieveByFile()",e);
						return ( new ArrayList<T73Access>() );
					}
					cache.put( file,( accs.isEmpty() ? emptyAccesses : accs) );
				}
				return ( new ArrayList<T73Access>(accs) );
			}
		}

		// 設定ファイルごとのデータを取出します．
		@Override
		List<T73Access> retrieveByCause(final T73File cause)
		{
			if ( ! causeSpur.exists(cause) ) {
				return ( new ArrayList<T73Access>() );
			} else {
				final Map<T73File,List<T73Access>> cache = byCauseCache;
				List<T73Access> accs = cache.get(cause);
				if ( accs == null ) {
					try {
						accs = retrieveData( new PgRDB.Where( ct_cause.eq( cause.getPath() ) ), new PgRDB.OrderBy(ct_path) );
					} catch ( SQLException e ) {
						T73RDB.printSQLError(System.err,getClass() + ".retrieveByCause()",e);
						return ( new ArrayList<T73Access>() );
					}
					cache.put( cause,( accs.isEmpty() ? emptyAccesses : accs) );
				}
				return ( new ArrayList<T73Access>(accs) );
			}
		}

		// すべてのデータを取出します．
		@Override
		List<T73Access> retrieveAll()
		{
			List<T73Access> psData = null;

			try {
				psData = retrieveData(null,new PgRDB.OrderBy(ct_path,ct_cause));
				T73RDBSet.T73FileToList<T73Access> byCause = new T73RDBSet.T73FileToList<T73Access>();
				for ( T73Access a : psData ) {
					byCause.add( a.getCause(),a );
				}
				// The cause cache is rebuilt from the full result and replaces the old map; the
				// path cache is left as it is.
				byCauseCache = Collections.synchronizedMap(byCause);
				// Copying keySet of a synchronized map needs a manual lock on the map, otherwise a
				// concurrent change could break the copy.
				synchronized ( byCauseCache ) { 
					causeSpur.set( new HashSet<T73File>(byCauseCache.keySet()) );
				}
				return ( new ArrayList<T73Access>(psData) );
			} catch ( SQLException e ) {
				T73RDB.printSQLError(System.err,getClass() + ".retrieveAll()",e);
				return ( new ArrayList<T73Access>() );
			}
		}
	}

}
