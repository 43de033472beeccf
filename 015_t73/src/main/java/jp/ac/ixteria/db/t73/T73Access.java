/*
 * Models one access entry for a file or folder name: writer, inReader and outReader group lists,
 * an export flag, option text and a notify list, tied to the configuration file (cause) it was
 * read from. load turns the access array of a configuration dictionary into entries keyed by
 * trimmed name. save writes those entries, plus the target's sibling files, as spreadsheet rows.
 * AccessSet stores entries in a relational table with per-path and per-cause caches. Each entry is
 * also its own status listener, so validation messages raised in the constructor end up in status
 * and error, which feed the spreadsheet status column.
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

class T73Access extends T73RDBSet.DSet<T73Access> implements Serializable,
		T73.T73StatusListener {

	private static final String SN_access="アクセス";

	private static final String CN_File="FILE/FOLDER";

	private static final String CN_Writer="書グループ";
	private static final String CN_InReader="読グループ";
	private static final String CN_OutReader="事務外読グループ";
	private static final String CN_Export="事務外閲覧";
	private static final String CN_Option="オプション";
	private static final String CN_Notify="通知アドレス";

	private static final String CN_Status="状態";

	private static final String FN_default="";

	private T73File path;
	private String name;
	private T73GroupList writer;
	private T73GroupList inReader;
	private T73GroupList outReader;
	private T73Boolean export;
	private String option;
	private Set<String> options;
	private T73GroupList notify;

	private T73File cause;

	private String status;
	private boolean error;

	String getName(){
		return name;
	}
	String getWriter(){
		return writer.getContent();
	}
	String getInReader(){
		return inReader.getContent();
	}
	String getOutReader(){
		return outReader.getContent();
	}
	List<String> getWriterList(){
		return writer.getList();
	}
	List<String> getInReaderList(){
		return inReader.getList();
	}
	List<String> getOutReaderList(){
		return outReader.getList();
	}
	public T73GroupList getNotify(){
		return notify;
	}

	T73Group getNotifyGroup(T73Group.GroupResolver gm,T73.T73StatusListener lis){
		return notify.getGroup(gm, lis);
	}

	T73Boolean getExport(){
		return export;
	}
	String getOption(){
		return option;
	}
	T73File getCause(){
		return cause;
	}
	void setPath(T73File file){
		path=file;
	}

	/**
	 * When no explicit path was set, resolves the name against the configuration file via
	 * replaceName, so an entry built from a table row (where setPath is never called) still yields
	 * a path.
	 */
	String getPath(){
		if(path!=null){
			return path.getPath();
		}
		return cause.replaceName(name).getPath();
	}
	T73File getT73File(){
		return cause.replaceName(name);
	}
	@Override
	public void addStatus(String st){
		// Joins messages with newlines; status starts as "", so the first message gets no
		// separator: adding "A" then "B" gives "A\nB".
		if(TextUtility.textIsValid(status)) status=status+"\n";
		status=status+st;
	}
	@Override
	public void addError(String st){
		// Errors are kept as status text as well, and error only ever moves from false to true.
		addStatus(st);
		error=true;
	}
	@Override
	public boolean hasError(){
		return error;
	}
	boolean isEmpty(){

		if(!writer.isEmpty()) return false;

		if(!inReader.isEmpty()) return false;

		if(!outReader.isEmpty()) return false;

		// An export value that is neither true nor false counts as unset.
		if(export.isTrue()||export.isFalse()) return false;

		if(TextUtility.textIsValid(option)) return false;

		if(!notify.isEmpty()) return false;

		return true;
	}

	T73Access(String n,String wr,String ird,String ord,String e,String opt,String no,T73File c){

		name=n;

		writer=new T73GroupList(wr);
		inReader=new T73GroupList(ird);
		outReader=new T73GroupList(ord);
		export=T73Boolean.parse(e);
		option=opt;
		// options is filled only for non-blank option text and stays null otherwise.
		if(TextUtility.textIsValid(option)){
			options=T73.csv2set(option);
		}

		notify=new T73GroupList(no);

		cause=c;

		// status must be "" before the name checks below, because addStatus appends to it.
		status="";
		error=false;

		// Yen signs and backslashes become slashes before validation, so a name like \x turns into
		// /x and is then rejected by the leading-slash check.
		if(name.indexOf('\u00a5')>=0){
			name=name.replaceAll("\u00a5", "/");
			addStatus("\u00a5を/に置き換えました．");
		}
		if(name.indexOf('\\')>=0){
			// The pattern "\\\\" is a regex matching a single backslash.
			name=name.replaceAll("\\\\", "/");
			addStatus("\\を/に置き換えました．");
		}

		// Only the first failing rule is reported because the checks form an else-if chain; for
		// example "../a//b" yields only the leading ".." error.
		if(name.startsWith("/")){
			addError("（エラー）/で始まるFILE/FOLDERは許可されていません．");
		}
		else if(name.equals("..")||name.startsWith("../")){
			addError("（エラー）..で始まるFILE/FOLDERは許可されていません．");
		}
		else if(name.indexOf("/../")>=0){
			addError("（エラー）..を含むFILE/FOLDERは許可されていません．");
		}
		else if(name.indexOf("//")>=0){
			addError("（エラー）//を含むFILE/FOLDERは許可されていません．");
		}
	}

	/**
	 * Compares name, all group lists, export, option, notify and cause; path, status and error are
	 * ignored.
	 */
	@Override boolean equivalentTo(T73Access acc){

		if(acc==null) return false;

		if(!name.equals(acc.name)) return false;

		if(!writer.equals(acc.writer)) return false;
		if(!inReader.equals(acc.inReader)) return false;
		if(!outReader.equals(acc.outReader)) return false;

		if(!export.equals(acc.export)) return false;
		if(!option.equals(acc.option)) return false;

		if(!notify.equals(acc.notify)) return false;

		if(!cause.equals(acc.cause)) return false;

		return true;
	}
	/**
	 * An empty list yields null instead of a resolved group; the two reader methods below follow
	 * the same rule.
	 */
	T73Group getWriterGroup(T73Group.GroupResolver gm,T73.T73StatusListener lis){
		if(writer.isEmpty()) return null;
		return writer.getGroup(gm, lis);
	}
	T73Group getInReaderGroup(T73Group.GroupResolver gm,T73.T73StatusListener lis){
		if(inReader.isEmpty()) return null;
		return inReader.getGroup(gm, lis);
	}
	T73Group getOutReaderGroup(T73Group.GroupResolver gm,T73.T73StatusListener lis){
		if(outReader.isEmpty()) return null;
		return outReader.getGroup(gm, lis);
	}

	/**
	 * Returns null when no configuration dictionary is available, or when its access entry is
	 * missing or not an array; non-dictionary elements are skipped. Entries are keyed by trimmed
	 * FILE/FOLDER text. A later duplicate name replaces an earlier one, and a blank name becomes
	 * the "" key that save uses as the default row.
	 */
	static Map<String,T73Access> load(T73Realm realm,T73File home,T73File accfn,boolean refresh) throws UTLFException,IOException {

		UDict dict=T73.loadConfigContext(realm,accfn,accfn.replaceName(".T73"+SN_access+".utlf"),refresh);

		if(dict==null) return null;

		UObject uo=dict.getObject(SN_access);
		if(uo==null||!uo.isArray()) return null;

		Map<String,T73Access> map_access=new HashMap<>();

		for(UObject uoo:uo.asArray()){
			if(uoo==null||!uoo.isDict()) continue;

			UDict aDict=uoo.asDict();

			String fn=aDict.getText(CN_File,"").trim();

			// Export, option and notify text also have full-width spaces (U+3000) stripped before
			// trimming.
			map_access.put(fn,new T73Access(
				fn,
				aDict.getText(CN_Writer,"").trim(),
				aDict.getText(CN_InReader,"").trim(),
				aDict.getText(CN_OutReader,"").trim(),
				aDict.getText(CN_Export,"").replaceAll("　","").trim(),
				aDict.getText(CN_Option,"").replaceAll("　","").trim(),
				aDict.getText(CN_Notify,"").replaceAll("　","").trim(),
					accfn
			));
		}

		return map_access;
	}

	/**
	 * Sibling names starting with "." and files starting with "@" are left out; if wfn has no
	 * parent, no sibling rows are produced. IO failures are printed to standard error and not
	 * rethrown.
	 */
	static void save(T73File wfn,Map<String,T73Access> map){

		try{
			T73File dir = null;
			List<String> fnList=new ArrayList<>();

			String[] list=null;
			dir = wfn.getParentT73File();
			if(dir!=null){
				list = dir.sortedList();
				for(String fn:list){
					if(fn.startsWith("."))continue;
					if( dir.concatenate(fn).isFile() && fn.startsWith("@")) continue;
					fnList.add(fn);
				}
			}
			new AccessWorkbookCreator(map,dir,fnList).save(wfn);
		}
		catch(IOException ex){
			System.err.println(ex);
		}

	}
	/**
	 * Builds the single access sheet: a header row, one row per map entry sorted
	 * case-insensitively by name, then one row per listed sibling without an entry, filled from
	 * the default entry under "" or left blank.
	 */
	private static class AccessWorkbookCreator extends T73Workbook.WorkbookCreator{
		Map<String,T73Access> map;
		T73File dir;
		List<String> fnList;
		AccessWorkbookCreator(Map<String,T73Access> m,T73File d,List<String> l){
			this.map=m;
			this.dir=d;
			this.fnList=l;
		}
		@Override
		public T73Workbook createWorkbook(PrintWriter err){
			String[] header={
				CN_File,
				CN_Writer,
				CN_InReader,
				CN_OutReader,
				CN_Export,
				CN_Option,
				CN_Notify,
				CN_Status,
			};
			T73Workbook book=new T73Workbook();
			Sheet sheet=book.createSheet(SN_access);
			book.setDefaultColumnStyle(sheet, header.length);

			int rows=0;
			book.createHeader(sheet,rows++,header);

			// For an empty map, toArray returns the one-slot array holding null. A HashMap such as
			// load builds returns null for that key, and the acc check below skips it, so only the
			// header is written.
			String[] list=map.keySet().toArray(new String[1]);
			if(list.length>1){
				Arrays.sort(list,new Comparator<String>() {@Override public int compare(String o1,String o2) {return o1.compareToIgnoreCase(o2); } });
			}
			for(String fn:list){
				T73Access acc=map.get(fn);
				if(acc==null) continue;
				Row row1=book.createRow(sheet, rows++);
				int cols=0;
				book.createStringCell(row1, cols++, acc.name);
				book.createStringCell(row1, cols++, acc.writer.getContent());
				book.createStringCell(row1, cols++, acc.inReader.getContent());
				book.createStringCell(row1, cols++, acc.outReader.getContent());
				book.createStringCell(row1, cols++, acc.export.toString());
				book.createStringCell(row1,cols++,acc.option);
				book.createStringCell(row1, cols++, acc.notify.getContent());
				book.createStringCell(row1, cols++, acc.status);
			}

			// Siblings already present in the map are skipped, so no name gets two rows.
			if(dir!=null&&fnList!=null){
				Row row1=null;
				T73Access acc=map.get(FN_default);
				for(String fn:fnList){
					if(map.containsKey(fn)) continue;
					row1=book.createRow(sheet, rows++);
					int cols=0;
					book.createStringCell(row1, cols++, fn);
					book.createStringCell(row1, cols++, acc!=null?acc.writer.getContent():"");
					book.createStringCell(row1, cols++, acc!=null?acc.inReader.getContent():"");
					book.createStringCell(row1, cols++, acc!=null?acc.outReader.getContent():"");
					book.createStringCell(row1, cols++, acc!=null?acc.export.toString():"");
					book.createStringCell(row1, cols++, acc!=null?acc.option:"");
					book.createStringCell(row1, cols++, acc!=null?acc.notify.getContent():"");
					book.createStringCell(row1, cols++, acc!=null?acc.status:"");
				}
			}

			book.autoSizeColumn(sheet, header.length);

			book.setAutoFilter(sheet, header.length);

			return book;
		}
	}

	/**
	 * Persists entries in a table looked up by path or by cause. The spurs act as existence
	 * filters checked before any query, and the two caches hold query results per path and per
	 * cause. register and remove invalidate the caches before touching the table.
	 */
	static class AccessSet extends T73RDBSet<T73Access>{

		private PgRDB.Column ct_path=new PgRDB.Column("c_path");
		private PgRDB.Column ct_name=new PgRDB.Column("c_name");
		private PgRDB.Column ct_wr=new PgRDB.Column("c_writer");
		private PgRDB.Column ct_ir=new PgRDB.Column("c_ireader");
		private PgRDB.Column ct_or=new PgRDB.Column("c_oreader");
		private PgRDB.Column ct_exp=new PgRDB.Column("c_exp");
		private PgRDB.Column ct_opt=new PgRDB.Column("c_opt");
		private ColumnSpur pathSpur;

		AccessSet(String tn){
			super(tn);
			pathSpur=new ColumnSpur(ct_path);
		}

		/**
		 * Synchronized maps so concurrent lookups can share them; retrieveAll replaces
		 * byCauseCache wholesale.
		 */
		private Map<T73File,List<T73Access>> byPathCache=Collections.synchronizedMap(new T73FileToList<T73Access>());
		private Map<T73File,List<T73Access>> byCauseCache=Collections.synchronizedMap(new T73FileToList<T73Access>());
		/**
		 * Shared marker cached for empty results, so a repeated lookup of an absent key skips the
		 * query; callers only ever receive copies.
		 */
		private static List<T73Access> emptyAccesses=new ArrayList<>();
		@Override
		public void clearCache(){
			super.clearCache();
			byPathCache.clear();
			byCauseCache.clear();
		}
		/**
		 * A null key clears that whole cache, since the affected entries cannot be located by key.
		 */
		private void clearCache(T73File path,T73File cause){
			super.clearCache();

			if(path!=null){
				byPathCache.remove(path);
			}
			else{
				byPathCache.clear();
			}
			if(cause!=null){
				byCauseCache.remove(cause);
			}
			else{
				byCauseCache.clear();
			}
		}
		@Override
		public void clearSpur(){
			super.clearSpur();
			pathSpur.clear();
		}

		void createTable(boolean renew) throws SQLException {

			// Drops and recreates the table when renew is set or the table is missing, indexing
			// path and cause for the two lookups.
			if(renew||!T73.t73rdb_cluster.exists(rdbTable)){

				T73.t73rdb_cluster.dropTable(rdbTable);

				T73.t73rdb_cluster.createTable(rdbTable,new PgRDB.Column[]{
					ct_path,ct_name,ct_wr,ct_ir,ct_or,ct_exp,ct_opt,ct_cause,
				});
				T73.t73rdb_cluster.createIndex(rdbTable, ct_path,false);
				T73.t73rdb_cluster.createIndex(rdbTable, ct_cause,false);
			}
		}

		/**
		 * Replaces any row with the same name and cause by delete-then-insert; the notify list is
		 * not stored. On SQL failure it prints the error and returns false, but by then the caches
		 * and spurs have already been updated.
		 */
		boolean register(T73Access acc){
			rdbUpdated=true;

			clearCache(new T73File(acc.getPath()),acc.getCause());
			pathSpur.add(new T73File(acc.getPath()));
			causeSpur.add(acc.getCause());

			try{
				T73.t73rdb_cluster.deleteAndInsert(rdbTable,
					removeWhere(acc.getName(),acc.getCause()),
					new PgRDB.Value[]{
						ct_path.createValue(acc.getPath()),
						ct_name.createValue(acc.getName()),
						ct_wr.createValue(acc.getWriter()),
						ct_ir.createValue(acc.getInReader()),
						ct_or.createValue(acc.getOutReader()),
						ct_exp.createValue(acc.getExport().toString()),
						ct_opt.createValue(acc.getOption()),
						ct_cause.createValue(acc.getCause().getPath()),
					}
				);
				return true;
			}catch(SQLException ex){
				T73RDB.printSQLError(System.err, getClass()+".register()", ex);
			}
			return false;
		}

		/**
		 * A null name or cause drops that condition from the filter.
		 */
		private PgRDB.Where removeWhere(String name,T73File cause){
			PgRDB.Where where=new PgRDB.Where();
			if(name!=null){
				where.append(ct_name.eq(name));
			}
			if(cause!=null){
				where.append(ct_cause.eq(cause.getPath()));
			}
			return where;
		}

		boolean remove(String name,T73File cause){
			rdbUpdated=true;

			// The removed entry's path is unknown here, so the whole path cache is cleared.
			clearCache(null,cause);

			try{
				T73.t73rdb_cluster.deleteFrom(rdbTable,removeWhere(name,cause));
				return true;
			}catch(SQLException ex){
				T73RDB.printSQLError(System.err, getClass()+".remove()", ex);
			}
			return false;
		}

		private List<T73Access> retrieveData(PgRDB.Where conditions,PgRDB.OrderBy order) throws SQLException{

			List<T73Access> accs=new ArrayList<T73Access>();

			for(List<String> r:T73.t73rdb_cluster.select(
				new PgRDB.Fields(
					ct_name,ct_wr,ct_ir,ct_or,ct_exp,
					ct_opt,ct_cause
				),
				new PgRDB.From(rdbTable),
				conditions,
				order
			)){

				// Rows with fewer than the seven selected fields are skipped. Notify is passed as
				// "" because it is not stored, and the constructor re-runs name validation on each
				// row.
				if(r.size()<7) continue;

				accs.add(new T73Access(r.get(0),r.get(1),r.get(2),r.get(3),r.get(4),
					r.get(5),"",new T73File(r.get(6))
				));
			}
			return accs;
		}
		List<T73Access> retrieveByFile(T73File file){

			// A path absent from the spur returns an empty list without querying. SQL errors also
			// return an empty list and are not cached, so the next call retries.
			if(!pathSpur.exists(file)){
				return new ArrayList<T73Access>();
			}

			Map<T73File,List<T73Access>> cache=byPathCache;
			List<T73Access> accs=cache.get(file);
			if(accs==null){
				try{
					accs=retrieveData(
						new PgRDB.Where(ct_path.eq(file.getPath())),
						new PgRDB.OrderBy(ct_path,ct_cause)
					);
				}catch(SQLException ex){
					T73RDB.printSQLError(System.err, getClass()+".retrieveByFile()", ex);
					return new ArrayList<T73Access>();
				}
				cache.put(file,accs.isEmpty()?emptyAccesses:accs);
			}
			return new ArrayList<T73Access>(accs);
		}
		@Override List<T73Access> retrieveByCause(T73File cause){

			if(!causeSpur.exists(cause)){
				return new ArrayList<T73Access>();
			}

			Map<T73File,List<T73Access>> cache=byCauseCache;
			List<T73Access> accs=cache.get(cause);
			if(accs==null){
				try{
					accs=retrieveData(
						new PgRDB.Where(ct_cause.eq(cause.getPath())),
						new PgRDB.OrderBy(ct_path)
					);
				}catch(SQLException ex){
					T73RDB.printSQLError(System.err, getClass()+".retrieveByCause()", ex);
					return new ArrayList<T73Access>();
				}
				cache.put(cause,accs.isEmpty()?emptyAccesses:accs);
			}
			return new ArrayList<T73Access>(accs);
		}
		/**
		 * Besides returning all rows ordered by path and cause, this rebuilds the cause cache from
		 * them and resets the cause spur to exactly the causes found; the path cache is untouched.
		 * On SQL failure it returns an empty list and leaves the cause cache and spur as they
		 * were.
		 */
		@Override List<T73Access> retrieveAll(){
			List<T73Access> psData=null;
			try{
				psData=retrieveData(
					null,
					new PgRDB.OrderBy(ct_path,ct_cause)
				);
				T73FileToList<T73Access> by_cause=new T73FileToList<>();
				for(T73Access psd:psData){
					by_cause.add(psd.getCause(),psd);
				}
				byCauseCache=Collections.synchronizedMap(by_cause);
				synchronized(byCauseCache){
					causeSpur.set(new HashSet<>(byCauseCache.keySet()));
				}
				return new ArrayList<T73Access>(psData);
			}catch(SQLException ex){
				T73RDB.printSQLError(System.err, getClass()+".retrieveAll()", ex);
			}
			return new ArrayList<>();
		}

	}
}
