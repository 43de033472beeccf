/*
 * Wraps one PostgreSQL JDBC connection and builds SQL text from small composable objects. Table,
 * Column and Value render names and quoted literals, Phrase subclasses such as Fields, From,
 * Where, OrderBy and Limit render clause fragments, and Condition nests comparisons with AND or
 * OR. Queries concatenate phrases after SELECT and return cells as strings. Writes send BEGIN, an
 * exclusive table lock, the data statements and END as one JDBC batch. The nested Cluster reserves
 * a pooled instance per call, renews it after an SQLException and releases it in finally. open
 * must succeed before any statement method runs, since those dereference the connection field.
 */
package jp.ac.ixteria.db.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PgRDB extends SharableResource {

	/**
	 * Name of PostgreSQL's pg_tables catalog view and its tablename column; exists queries them to
	 * test whether a table is present.
	 */
	protected static final String PG_TABLES = "pg_tables";
	protected static final Table PgTables = new Table(PG_TABLES);
	protected static final String PG_TABLES_tablename = "tablename";
	protected static final Column PgTables_tablename = new Column(PG_TABLES_tablename);

	/**
	 * JDBC URL handed unchanged to DriverManager.getConnection each time open runs.
	 */
	String database_url;

	/**
	 * Null until open succeeds and again after close; every statement method dereferences it
	 * directly, and isAvailable tests only this null state.
	 */
	protected Connection connection;

	/**
	 * PostgreSQL type names used as Column types; Column.isNumeral and isBoolean compare against
	 * the same literal strings, so a new numeric type must be added there as well to get numeric
	 * treatment.
	 */
	public static final String CT_Integer = "integer";
	public static final String CT_Long = "bigint";
	public static final String CT_Real = "real";
	public static final String CT_Double = "double precision";
	public static final String CT_String = "text";
	public static final String CT_Boolean = "boolean";

	protected PgRDB getRDB(){
		return this;
	}
	public Connection getConnection() { return connection; }

	public PgRDB(String url){
		database_url = url;
	}

	/**
	 * Loads the driver class by name, then connects; a failed driver load is only printed and the
	 * connection attempt still runs. On success the isolation level is set and true is returned;
	 * on SQLException the exception chain is printed with the URL as label, false is returned and
	 * the field keeps its earlier value.
	 */
	public boolean open(){
		try {
			Class.forName("org.postgresql.Driver");
		} catch (Exception ex) {
			System.err.println(ex);
		}
		try {
			connection = DriverManager.getConnection(database_url);
			connection.setTransactionIsolation(8);
			return true;
		} catch (SQLException ex) {
			printSQLError(System.err,"PgRDB.open(\""+database_url+"\")",ex);
			return false;
		}
	}

	/**
	 * Does nothing when never opened; the finally block clears the field even when closing throws,
	 * so isAvailable reports false afterwards and open can be called again.
	 */
	public void close(){
		if(connection==null){ return; }
		try {
			connection.close();
		} catch (SQLException ex) {
			printSQLError(System.err,"PgSQL.close()",ex);
		} finally {
			connection = null;
		}
	}

	/**
	 * Reports only whether a Connection object is held, not whether the server still answers.
	 */
	public boolean isAvailable(){
		if(connection==null){ return false; }
		return true;
	}

	/**
	 * Builds a PostgreSQL escape-string literal: backslashes are doubled first, then single quotes
	 * doubled, and null becomes an empty literal. Example: it's becomes E'it''s', and a single
	 * backslash in the input becomes two inside the E'...' string.
	 */
	protected static String textToLiteral(String s){
		if(s==null){s="";}
		s = s.replaceAll("\\\\", "\\\\\\\\");
		s = s.replaceAll("'","''");
		return "E'"+s+"'";
	}
	/**
	 * A null URI yields the empty literal E'' directly; otherwise the URI's string form is escaped
	 * like any text.
	 */
	protected String textToLiteral(URI uri){
		if(uri==null){ return "E''"; }
		return textToLiteral(uri.toString());
	}

	/**
	 * Prepares one array element for use inside an outer E'...' string, wrapping it in double
	 * quotes so commas and braces inside it are not read as separators. Backslashes are doubled
	 * both before and after the quote step. Example: a lone " becomes \" then \\", which the
	 * string parser turns into \" and the array parser into a literal quote; a lone backslash
	 * becomes four, then two, then one.
	 */
	private static String textToLiteralForArray(String s){
		if(s==null){s="";}
		s = s.replaceAll("\\\\", "\\\\\\\\");
		s = s.replaceAll("'","''");
		s = s.replaceAll("\"","\\\\\"");
		s = s.replaceAll("\\\\", "\\\\\\\\");
		return "\""+s+"\"";
	}

	/**
	 * Joins the prepared elements with commas inside braces in one E'...' string. Example:
	 * {"a","b"} becomes E'{"a","b"}', and an empty array gives E'{}'.
	 */
	protected static String textToLiteral(String[] s){
		String v = "";
		for(int i=0;i<s.length;i++){
			if(i>0){ v += ","; }
			v += textToLiteralForArray(s[i]);
		}
		return "E'{"+v+"}'";
	}

	/**
	 * Parses text in PostgreSQL array output form. Text rejected by textIsValid gives an empty
	 * array, and text not starting with a brace is returned as one element. Otherwise the outer
	 * braces are stripped and a scan splits on commas outside double quotes, with a backslash
	 * taking the next character literally. Example: {a,"b,c"} yields a and b,c.
	 */
	protected static String[] literalToTextArray(String s){
		if(!TextUtility.textIsValid(s)){ return new String[0]; }
		if(!s.startsWith("{")){
			return new String[]{s};
		}
		s = s.substring(1);
		if(s.endsWith("}")){
			s = s.substring(0,s.length()-1);
		}
		List<String> list = new ArrayList<String>();

		// quoted tracks whether the scan is inside a double-quoted element; escaped is set by a
		// backslash and cleared after the next character is copied.
		boolean quoted = false;
		boolean escaped = false;

		StringBuilder sb = new StringBuilder();
		for(int ch:s.codePoints().toArray()){
			if(escaped){
				sb.appendCodePoint(ch);
				escaped = false;
			} else if(ch=='\\'){
				escaped = true;
			} else if(ch=='"'){
				// Either branch ends up toggling the quoted state, and the quote character itself
				// is never copied into the element.
				if(!quoted && !TextUtility.textIsValid(sb)){
					quoted = true;
				} else {
					quoted = !quoted;
				}
			} else if(ch==','){
				// Each separator outside quotes closes the current element, including an empty one
				// between two adjacent commas.
				if(!quoted){
					list.add(sb.toString());
					sb = new StringBuilder();
					quoted = false;
				} else {
					sb.appendCodePoint(ch);
				}
			} else {
				sb.appendCodePoint(ch);
			}
		}
		// The last element is added only when textIsValid accepts it, so a trailing element it
		// rejects is dropped although the same element in the middle would have been kept.
		if(TextUtility.textIsValid(sb)){
			list.add(sb.toString());
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Renders LOCK TABLE with the bare table name; exclusive selects ACCESS EXCLUSIVE, otherwise
	 * ACCESS SHARE. Every caller here passes true.
	 */
	private String pg_LOCK_TABLE(SQLText table,boolean exclusive){
		return "LOCK TABLE "+table.toString(false)+" IN "+(exclusive?"ACCESS EXCLUSIVE":"ACCESS SHARE")+" MODE";
	}

	/**
	 * Runs one statement through executeUpdate and reports whether any rows were affected;
	 * statements that return no row count, such as CREATE TABLE, give false, which the callers in
	 * this class ignore.
	 */
	boolean executeCommand(CharSequence cmd) throws SQLException {
		Statement st = connection.createStatement();
		int result = st.executeUpdate(cmd.toString());
		st.close();
		return result!=0;
	}

	/**
	 * Same body as executeCommand; it is the public entry used for VACUUM and ANALYZE, including
	 * those issued through Table.
	 */
	public boolean executeCommandOutsideOfTransaction(CharSequence cmd) throws SQLException {
		Statement st = connection.createStatement();
		int result = st.executeUpdate(cmd.toString());
		st.close();
		return result!=0;
	}

	/**
	 * Queues each non-null command in order on one Statement and runs them as a single JDBC batch.
	 * The per-command update counts are summed, and true means the sum is non-zero. On
	 * SQLException a rollback is attempted, its own failure ignored, and the original exception
	 * rethrown.
	 */
	public boolean executeBatch(CharSequence ... cmds) throws SQLException {
		int results = 0;
		try {
			Statement st = connection.createStatement();
			for(CharSequence cmd : cmds){
				if(cmd==null){ continue; }
				st.addBatch(cmd.toString());
			}
			int[] result = st.executeBatch();
			st.close();
			for(int r : result){
				results += r;
			}
		} catch(SQLException ex){
			try { connection.rollback(); } catch(SQLException e){}
			throw ex;
		}
		return results!=0;
	}
	/**
	 * List form of the varargs batch with the same behaviour; the multiple-row writers use it
	 * because their command count is known only at run time.
	 */
	public boolean executeBatch(List<CharSequence> cmds) throws SQLException {
		int results = 0;
		try {
			Statement st = connection.createStatement();
			for(CharSequence cmd : cmds){
				if(cmd==null){ continue; }
				st.addBatch(cmd.toString());
			}
			int[] result = st.executeBatch();
			st.close();
			for(int r : result){
				results += r;
			}
		} catch(SQLException ex){
			try { connection.rollback(); } catch(SQLException e){}
			throw ex;
		}
		return results!=0;
	}

	/**
	 * VACUUM FULL ANALYZE on the whole database; the Table overload delegates to Table.vacuum,
	 * which names the table without its alias.
	 */
	public boolean vacuum() throws SQLException {
		return executeCommandOutsideOfTransaction("VACUUM FULL ANALYZE");
	}
	public boolean vacuum(Table table) throws SQLException {
		return table.vacuum(this);
	}
	public boolean analyze() throws SQLException {
		return executeCommandOutsideOfTransaction("ANALYZE");
	}
	public boolean analyze(Table table) throws SQLException {
		return table.analyze(this);
	}
	
	/**
	 * Counts pg_tables rows whose tablename equals the table's bare name; the literal is built
	 * through Column.createCondition, so quotes in the name are escaped. The schema is not part of
	 * the match.
	 */
	public boolean exists(Table table) throws SQLException {
		return count(
			new From(PgTables),
			new Where(PgTables_tablename.createCondition("=",table.getName()))
		)>0;
	}

	/**
	 * Builds CREATE TABLE name (col type,...) in iteration order from bare names and getSQLType.
	 * Example: Column("id",CT_Integer).notNull() and Column("tags",CT_String,true) give CREATE
	 * TABLE t (id integer NOT NULL,tags text[]).
	 */
	public void createTable(Table table,Collection<Column> columns) throws SQLException {
		StringBuilder command = new StringBuilder();
		command.append("CREATE TABLE ").append(table.toString(false)).append(" (");
		String delim = "";
		for(Column ct : columns){
			command.append(delim).append(ct.toString(false)).append(" ").append(ct.getSQLType());
			if(!ct.nullable){ command.append(" NOT NULL"); }
			delim = ",";
		}
		command.append(")");
		executeCommand(command);
	}

	/**
	 * Varargs twin of the collection form, producing the same command.
	 */
	public void createTable(Table table,Column ... columns) throws SQLException {
		StringBuilder command = new StringBuilder();
		command.append("CREATE TABLE ").append(table.toString(false)).append(" (");
		String delim = "";
		for(Column ct : columns){
			command.append(delim).append(ct.toString(false)).append(" ").append(ct.getSQLType());
			if(!ct.nullable){ command.append(" NOT NULL"); }
			delim = ",";
		}
		command.append(")");
		executeCommand(command);
	}

	/**
	 * Checks exists first, so dropping a table that pg_tables does not list returns quietly
	 * instead of failing.
	 */
	public void dropTable(Table table)
		throws SQLException
	{
		if(!exists(table)){ return; }
		StringBuilder command = new StringBuilder();
		command.append("DROP TABLE ").append(table.toString(false));
		executeCommand(command);
	}

	/**
	 * Skips tables that do not exist; privilege and grantee are placed into the command as given,
	 * so they must already be valid SQL words such as SELECT or a role name.
	 */
	public void grantTableTo(Table table,String privilege,String to)
		throws SQLException
	{
		if(!exists(table)){ return; }
		StringBuilder command = new StringBuilder();
		command.append("GRANT "+privilege+" ON TABLE ").append(table.toString(false))
		.append(" TO "+to);
		executeCommand(command);
	}

	/**
	 * Names the index table__column from the bare names and returns that name. Example: table
	 * items, column id and unique true give CREATE UNIQUE INDEX items__id ON items(id).
	 */
	public String createIndex(Table table,Column ct,boolean unique)
		throws SQLException
	{
		StringBuilder command = new StringBuilder();
		command.append("CREATE ");
		if(unique){
			command.append("UNIQUE ");
		}
		String indexName = table.toString(false)+"__"+ct.toString(false);
		command.append("INDEX ")
			.append(indexName)
			.append(" ON ")
			.append(table.toString(false))
			.append("(")
			.append(ct.toString(false))
			.append(")");
		executeCommand(command);
		return indexName;
	}

	/**
	 * The name starts with the table and one underscore, and each column adds another underscore
	 * plus its name, so a single column matches the other overload. Example: table items with
	 * columns a and b gives INDEX items__a_b ON items(a,b).
	 */
	public String createIndex(Table table,boolean unique,Column ... columns)
		throws SQLException
	{
		StringBuilder command = new StringBuilder();
		command.append("CREATE ");
		if(unique){
			command.append("UNIQUE ");
		}
		StringBuilder indexName = new StringBuilder();
		indexName.append(table.toString(false)).append("_");
		for(Column ct : columns){ indexName.append("_").append(ct.toString(false)); }
		command.append("INDEX ")
			.append(indexName)
			.append(" ON ")
			.append(table.toString(false))
			.append("(");
		// no counts the columns already written, so only the first is not preceded by a comma.
		int no=0;
		for(Column ct : columns){
			command.append(no++>0?",":"").append(ct.toString(false));
		}
		command.append(")");
		executeCommand(command);
		return indexName.toString();
	}

	/**
	 * Prefixes SELECT to the given text, prints any statement warnings to standard error, and
	 * copies every row into a list of strings read with getString, so SQL NULL cells become null
	 * entries. On failure it attempts a rollback, prints the query text and rethrows.
	 */
	public List<List<String>> select(CharSequence query) throws SQLException {
		List<List<String>> results = new ArrayList<List<String>>();
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT "+query);
			for (SQLWarning warn = st.getWarnings(); warn != null; warn = warn.getNextWarning()){
				System.err.println(warn);
			}
			// The column count is read once from the metadata, so every row list has the same
			// width.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for(int i=1;i<=n;i++){ row.add(rs.getString(i)); }
				results.add(row);
			}
			rs.close();
			st.close();
		}catch(SQLException ex){
			try { connection.rollback(); } catch(SQLException e){}
			System.err.println(query);
			throw ex;
		}
		return results;
	}

	/**
	 * Concatenates the non-null phrases with nothing between them; each Phrase pads its own output
	 * with spaces, so callers pass them in SQL clause order, for example Fields, From, Where,
	 * OrderBy, Limit.
	 */
	public List<List<String>> select(SQLPhrase ... phrases) throws SQLException {
		StringBuilder query = new StringBuilder();
		for(SQLPhrase ph : phrases){
			if(ph==null){ continue; }
			query.append(ph);
		}
		return select(query);
	}

	/**
	 * First row of the result, or null when there are no rows; the whole result is still fetched.
	 */
	public List<String> select1row(CharSequence query) throws SQLException {
		List<List<String>> listlist = select(query);
		if(listlist.size() >= 1){
			return listlist.get(0);
		}
		return null;
	}

	public List<String> select1row(SQLPhrase ... phrases) throws SQLException {
		List<List<String>> listlist = select(phrases);
		if(listlist.size() >= 1){
			return listlist.get(0);
		}
		return null;
	}


	/**
	 * Like select but keeps only the first column, giving one string per row.
	 */
	public List<String> select1(CharSequence query) throws SQLException {
		List<String> results = new ArrayList<String>();
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT "+query);
			for (SQLWarning warn = st.getWarnings(); warn != null; warn = warn.getNextWarning()){
				System.err.println(warn);
			}
			while (rs.next()) {
				results.add(rs.getString(1));
			}
			rs.close();
			st.close();
		}catch(SQLException ex){
			try { connection.rollback(); } catch(SQLException e){}
			System.err.println(query);
			throw ex;
		}
		return results;
	}

	public List<String> select1(SQLPhrase ... phrases) throws SQLException {
		StringBuilder query = new StringBuilder();
		for(SQLPhrase ph : phrases){
			if(ph==null){ continue; }
			query.append(ph);
		}
		return select1(query);
	}

	/**
	 * Runs SELECT COUNT(*) with the given FROM and WHERE and parses the single cell with
	 * textToInteger; an empty result list gives 0, and a null where is skipped by select1.
	 */
	public int count(From table,Where where) throws SQLException {
		List<String> results = select1(
				new Fields("COUNT(*)"),
				table,
				where
		);
		if(results.isEmpty()){
			return 0;
		} else {
			return TextUtility.textToInteger(results.get(0));
		}
	}
	/**
	 * Counts all rows of the table with no WHERE clause.
	 */
	public int count(Table table) throws SQLException {
		List<String> results = select1(
				new Fields("COUNT(*)"),
				new From(table)
		);
		if(results.isEmpty()){
			return 0;
		} else {
			return TextUtility.textToInteger(results.get(0));
		}
	}

	/**
	 * Returns the column's maximum as text. An aggregate over an empty table still returns one row
	 * holding NULL, so that case gives null; the empty string appears only if no row comes back at
	 * all. The column keeps its alias qualifier, matching the From, which renders the table with
	 * its alias.
	 */
	public String max(Column c,Table table) throws SQLException {
		List<String> results = select1(
				new Fields("MAX(" + c + ")"),
				new From(table)
		);
		if(results.isEmpty()){
			return "";
		} else {
			return results.get(0);
		}
	}

	/**
	 * Mirror of max using MIN, with the same empty and NULL results.
	 */
	public String min(Column c,Table table) throws SQLException {
		List<String> results = select1(
				new Fields("MIN(" + c + ")"),
				new From(table)
		);
		if(results.isEmpty()){
			return "";
		} else {
			return results.get(0);
		}
	}

	/**
	 * Renders INSERT INTO with the bare table name followed by the column and VALUES lists from
	 * createInsertValue.
	 */
	private String pg_INSERT_INTO(Table table,Collection<Value> cvs){
		return "INSERT INTO "+table.toString(false)+" "+createInsertValue(cvs);
	}
	private String pg_INSERT_INTO(Table table,Value ... cvs){
		return "INSERT INTO "+table.toString(false)+" "+createInsertValue(cvs);
	}
	/**
	 * Sends BEGIN, an ACCESS EXCLUSIVE lock on the table, the INSERT and END as one batch, so the
	 * row is written while other sessions are held off the table; a failure makes executeBatch
	 * attempt a rollback and rethrow.
	 */
	public void insertInto(Table table,Collection<Value> cvs)
		throws SQLException
	{
		executeBatch(
				"BEGIN",
				pg_LOCK_TABLE(table,true),
				pg_INSERT_INTO(table,cvs),
				"END"
			);
	}
	public void insertInto(Table table,Value ... cvs)
		throws SQLException
	{
		executeBatch(
				"BEGIN",
				pg_LOCK_TABLE(table,true),
				pg_INSERT_INTO(table,cvs),
				"END"
			);
	}

	/**
	 * One locked transaction holding one INSERT per inner collection, in iteration order; an empty
	 * outer collection still sends BEGIN, the lock and END.
	 */
	public void multipleInsertInto(Table table,Collection<Collection<Value>> cvss)
		throws SQLException
	{
		List<CharSequence> l_cmds = new ArrayList<CharSequence>();
		l_cmds.add("BEGIN");
		l_cmds.add(pg_LOCK_TABLE(table,true));
		for(Collection<Value> cvs : cvss){
			l_cmds.add(pg_INSERT_INTO(table,cvs));
		}
		l_cmds.add("END");
		executeBatch(l_cmds);
	}

	private StringBuilder pg_DELETE(From from,Where where){
		StringBuilder cmd = new StringBuilder();
		cmd.append("DELETE ").append(from);
		if(where!=null){
			cmd.append(" ");
			cmd.append(where);
		}
		return cmd;
	}
	/**
	 * Renders DELETE FROM with the table's full form, including any AS alias, then the Where text.
	 * A null where leaves the clause out and an empty Where renders as nothing, so both delete
	 * every row.
	 */
	private StringBuilder pg_DELETE_FROM(Table table,Where where){
		StringBuilder cmd = new StringBuilder();
		cmd.append("DELETE FROM ").append(table);
		if(where!=null){
			cmd.append(" ");
			cmd.append(where);
		}
		return cmd;
	}
	/**
	 * Delete inside one locked transaction like insertInto; the one-argument overload passes a
	 * null Where and so empties the table.
	 */
	public void deleteFrom(Table table,Where where)
		throws SQLException
	{
		executeBatch(
				"BEGIN",
				pg_LOCK_TABLE(table,true),
				pg_DELETE_FROM(table,where),
				"END"
			);
	}
	public void deleteFrom(Table table)
		throws SQLException
	{
		deleteFrom(table,null);
	}

	/**
	 * Builds two parallel lists: column names rendered with use_as false, so without alias, and
	 * value literals. Null values are skipped, and so is a numeric column whose Value isEmpty,
	 * leaving that column out rather than sending a quoted empty string to a number column.
	 * Values, numbers included, go out as quoted literals that PostgreSQL converts to the column
	 * type.
	 */
	private Phrase createInsertValue(Collection<Value> cvs){
		Phrase columns = new Phrase(",",false);
		Phrase values  = new Phrase(",");
		for(Value cv:cvs){
			if(cv==null){ continue; }
			if(cv.getColumn().isNumeral() && cv.isEmpty()){ continue; }
			columns.append(cv.getColumn());
			values.append(cv);
		}
		// Example: values id=5 and name=bob render as ( id,name ) VALUES ( E'5',E'bob' ), spacing
		// aside.
		return new Phrase("(",") VALUES (",")").append(columns).append(values);
	}
	/**
	 * Varargs twin with the same skipping rules.
	 */
	private Phrase createInsertValue(Value ... cvs){
		Phrase columns = new Phrase(",",false);
		Phrase values  = new Phrase(",");
		for(Value cv:cvs){
			if(cv==null){ continue; }
			if(cv.getColumn().isNumeral() && cv.isEmpty()){ continue; }
			columns.append(cv.getColumn());
			values.append(cv);
		}
		return new Phrase("(",") VALUES (",")").append(columns).append(values);
	}

	/**
	 * Deletes the matching rows and inserts the new one in the same locked transaction, so other
	 * sessions never see the table between the two steps.
	 */
	public void deleteAndInsert(Table table,Where where,Collection<Value> cvs)
		throws SQLException
	{
		executeBatch(
				"BEGIN",
				pg_LOCK_TABLE(table,true),
				pg_DELETE_FROM(table,where),
				pg_INSERT_INTO(table,cvs),
				"END"
			);
	}
	public void deleteAndInsert(Table table,Where where,Value... cvs)
		throws SQLException
	{
		executeBatch(
				"BEGIN",
				pg_LOCK_TABLE(table,true),
				pg_DELETE_FROM(table,where),
				pg_INSERT_INTO(table,cvs),
				"END"
			);
	}
	/**
	 * One DELETE followed by one INSERT per inner collection, all under a single lock and
	 * transaction.
	 */
	public void deleteAndMultipleInsert(Table table,Where where,Collection<? extends Collection<Value>> cvss)
		throws SQLException
	{
		List<CharSequence> l_cmds = new ArrayList<CharSequence>();
		l_cmds.add("BEGIN");
		l_cmds.add(pg_LOCK_TABLE(table,true));
		l_cmds.add(pg_DELETE_FROM(table,where));
		for(Collection<Value> cvs : cvss){
			l_cmds.add(pg_INSERT_INTO(table,cvs));
		}
		l_cmds.add("END");
		executeBatch(l_cmds);
	}

	/**
	 * Applies each DeleteInsert in order, its DELETE before its INSERT, skipping whichever part is
	 * null; all pairs share one lock and one batch, and a failure in any command makes
	 * executeBatch attempt a rollback.
	 */
	public void multipleDeleteAndInsert(Table table,Collection<DeleteInsert> delins)
		throws SQLException
	{
		List<CharSequence> l_cmds = new ArrayList<CharSequence>();
		l_cmds.add("BEGIN");
		l_cmds.add(pg_LOCK_TABLE(table,true));
		for(DeleteInsert di : delins){
			if(di.delete!=null){
				l_cmds.add(pg_DELETE_FROM(table,di.delete));
			}
			if(di.values!=null){
				l_cmds.add(pg_INSERT_INTO(table,di.values));
			}
		}
		l_cmds.add("END");
		executeBatch(l_cmds);
	}




	/**
	 * Anything that renders itself as SQL text; toString(boolean) chooses whether table aliases
	 * are written, and isEmpty reports whether there is anything to render.
	 */
	public interface SQLText {
		@Override
		public String toString();
		public String toString(boolean use_as);
		public boolean isEmpty();
	}
	/**
	 * Marker for the top-level clause objects that select, select1 and select1row accept.
	 */
	public interface SQLPhrase 
	{
		
	}
	
	/**
	 * Fixed SQL text written as given in both toString forms; it counts as empty only when the
	 * text is null.
	 */
	public static class Word
		implements SQLText,Serializable
	{
		private String word = "";
		public Word(String w) { word = w; }
		@Override
		public String toString() { return word; }
		@Override
		public String toString(boolean use_as) { return toString(); }
		@Override
		public boolean isEmpty(){ return word==null; }
	}
	/**
	 * Table name plus optional alias: toString() writes name AS alias, while toString(false)
	 * writes the bare name used by the DDL, lock and insert builders.
	 */
	public static class Table
		extends Word
		implements Cloneable,Serializable
	{
		private String name;
		private String as;
		public Table(String tn) { super(tn); name=tn; }
		/**
		 * Returns a copy carrying the alias and leaves this instance unchanged; if cloning fails
		 * the error is printed and null returned.
		 */
		public Table as(String alias) {
			Table ta = null;
			try {
				ta = (Table)clone();
				ta.as=alias;
			} catch (CloneNotSupportedException ex){ System.err.println(ex); }
			return ta;
		}
		public String getName() { return name; }
		public String getAs() { return as; }
		@Override
		public String toString() {
			if(TextUtility.textIsValid(as)){ return super.toString()+" AS "+as; }
			return super.toString();
		}
		@Override
		public String toString(boolean use_as) {
			if(use_as){ return toString(); }
			return name;
		}

		/**
		 * Route through the given connection's deleteFrom, so they take the same exclusive lock.
		 */
		public void delete(PgRDB rdb,Where where)
			throws SQLException
		{
			rdb.deleteFrom(this,where);
		}
		public void deleteAll(PgRDB rdb)
			throws SQLException
		{
			rdb.deleteFrom(this,null);
		}
		
		/**
		 * Uses the bare name without alias and runs through executeCommandOutsideOfTransaction.
		 */
		public boolean vacuum(PgRDB rdb) throws SQLException {
			return rdb.executeCommandOutsideOfTransaction("VACUUM FULL ANALYZE "+name);
		}
		public boolean analyze(PgRDB rdb) throws SQLException {
			return rdb.executeCommandOutsideOfTransaction("ANALYZE "+name);
		}
	}
	/**
	 * Column name, SQL type, array flag, nullability and an optional owning table whose alias, if
	 * set, qualifies the name. Besides rendering itself it builds Values for inserts and
	 * Conditions for WHERE clauses, choosing literal forms from its type and array flag.
	 */
	public static class Column
		extends Word
		implements Cloneable,Serializable
	{
		private Table table;
		private String name;
		private String type;
		private boolean is_array;
		/**
		 * Read only by createTable; notNull gives a copy with it cleared.
		 */
		private boolean nullable = true;


		/**
		 * Constructors without a type default to text, without the flag to a scalar, and without a
		 * table to no alias qualifier.
		 */
		public Column(Table tn,String cn,String t,boolean a) { super(cn); table=tn; name=cn; type=t; is_array=a; }
		public Column(String cn,String t,boolean a) { this((Table)null,cn,t,a); }
		public Column(Table tn,String cn,String t) { this(tn,cn,t,false); }
		public Column(Table tn,String cn) { this(tn,cn,"text",false); }
		public Column(String cn,String t) { this((Table)null,cn,t,false); }
		public Column(String cn) { this((Table)null,cn,"text",false); }

		/**
		 * Copy with nullable false; the receiver is unchanged, and a failed clone prints the error
		 * and returns null.
		 */
		public Column notNull() {
			Column col = null;
			try {
				col = (Column)clone();
				col.nullable=false;
			} catch (CloneNotSupportedException ex){ System.err.println(ex); }
			return col;
		}

		/**
		 * Copy bound to the given table so toString prefixes its alias; for example column c of
		 * t.as("x") renders as x.c.
		 */
		public Column of(Table ta) {
			Column col = null;
			try {
				col = (Column)clone();
				col.table=ta;
			} catch (CloneNotSupportedException ex){ System.err.println(ex); }
			return col;
		}

		public String getName() { return name; }
		public String getType() { return type; }
		/**
		 * Matched by literal type name, so a type written another way, such as int4, is not
		 * treated as numeric.
		 */
		public boolean isNumeral() { return "integer".equals(type)||"bigint".equals(type)||"real".equals(type)||"double precision".equals(type); }
		public boolean isBoolean() { return "boolean".equals(type); }
		public boolean isArray() { return is_array; }

		/**
		 * Example: type text with the array flag gives text[] for CREATE TABLE.
		 */
		public String getSQLType() {
			return type+(is_array?"[]":"");
		}

		@Override
		public String toString() {
			if(table!=null){
				String as = table.getAs();
				if(TextUtility.textIsValid(as)){ return as+"."+super.toString(); }
			}
			return super.toString();
		}
		/**
		 * With use_as false the bare name is returned even when the table has an alias; the insert
		 * column list relies on this.
		 */
		@Override
		public String toString(boolean use_as) {
			if(use_as && table!=null){
				String as = table.getAs();
				if(TextUtility.textIsValid(as)){ return as+"."+super.toString(); }
			}
			return super.toString();
		}

		/**
		 * Numbers are stored as decimal text and booleans as t or f; Value later quotes them all
		 * as text literals.
		 */
		public Value createValue(String v) { return new Value(this,v); }
		public Value createValue(int v) { return new Value(this,""+v); }
		public Value createValue(long v) { return new Value(this,""+v); }
		public Value createValue(boolean v) { return new Value(this,v?"t":"f"); }
		public Value createValue(String[] v) { return new Value(this,v); }
		/**
		 * Each int becomes decimal text and the result is an array Value, so {1,2} is stored as
		 * the strings 1 and 2.
		 */
		public Value createValue(int[] v) {
			String[] s=new String[v.length];
			for(int i=0;i<v.length;i++){ s[i]=""+v[i]; }
			return new Value(this,s);
		}

		/**
		 * Splits text read from this column: blank text gives no elements, a scalar column gives
		 * the text as one element, and an array column is parsed by literalToTextArray.
		 */
		public String[] parseArrayValue(String v) {
			if(!TextUtility.textIsValid(v)){ return new String[0]; }
			if(!isArray()){ return new String[]{v}; }
			return literalToTextArray(v);
		}

		/**
		 * Joins column and quoted literal with the operator as delimiter. For an array column the
		 * value becomes a one-element array literal, so eq("x") compares the array with {"x"}.
		 */
		public Condition createCondition(String op,String v) {
			Phrase phrase = new Phrase(op).append(this);
			if(isArray()){
				phrase.append(textToLiteral(new String[]{v}));
			} else {
				phrase.append(textToLiteral(v));
			}
			return new Condition(phrase);
		}

		/**
		 * Non-numeric columns fall back to the quoted text form. Numeric columns get the bare
		 * number, or '{v}' for arrays; gt(5) on an integer column yields id>5, spacing aside.
		 */
		public Condition createCondition(String op,int v) {
			if(!isNumeral()){
				return createCondition(op,""+v);
			}
			Phrase phrase = new Phrase(op).append(this);
			if(isArray()){
				phrase.append("'{"+v+"}'");
			} else {
				phrase.append(""+v);
			}
			return new Condition(phrase);
		}

		/**
		 * Long counterpart of the int form, with the same branches.
		 */
		public Condition createCondition(String op,long v) {
			if(!isNumeral()){ return createCondition(op,""+v); }
			Phrase phrase = new Phrase(op).append(this);
			if(isArray()){
				phrase.append("'{"+v+"}'");
			} else {
				phrase.append(""+v);
			}
			return new Condition(phrase);
		}

		/**
		 * Compares with another SQL fragment such as a column rendered with its alias, which lets
		 * a condition join two tables.
		 */
		public Condition createCondition(String op,SQLText right) {
			return new Condition(new Phrase(op).append(this).append(right));
		}

		/**
		 * For array columns all values form one array literal compared with op; for scalar columns
		 * each value gets its own comparison and they are ORed in parentheses. Example: eq with a
		 * and b on a text column name gives (name=E'a' OR name=E'b').
		 */
		public Condition createCondition(String op,String[] vs) {
			Phrase phrase = null;
			if(isArray()){
				phrase = new Phrase(op).append(this).append(textToLiteral(vs));
			} else {
				phrase = new Phrase("(" ," OR ",")");
				for(String v:vs){
					phrase.append(new Phrase(op).append(this).append(textToLiteral(v)));
				}
			}
			return new Condition(phrase);
		}

		/**
		 * Only boolean columns produce a condition, the bare column name; other types get null,
		 * which Phrase.toString skips when appended.
		 */
		public final Condition isTrue() {
			if(isBoolean()){
				return new Condition(new Phrase("").append(this));
			}
			return null;
		}
		/**
		 * NOT prefix followed by the column; null for non-boolean columns.
		 */
		public final Condition isFalse() {
			if(isBoolean()){
				return new Condition(new Phrase("NOT","","").append(this));
			}
			return null;
		}

		public final Condition eq(int v) { return createCondition("=",v); }
		public final Condition eq(long v) { return createCondition("=",v); }
		public final Condition eq(String v) { return createCondition("=",v); }
		public final Condition eq(SQLText right) { return createCondition("=",right); }

		/**
		 * Renders int values inside the given brackets: bare numbers for numeric columns,
		 * otherwise a quoted literal cast to integer.
		 */
		private Phrase makeArrayValues(String pr,String d,String po,int[] vs) {
			Phrase values = new Phrase(pr,d,po);
			for(int v:vs){
				values.append(isNumeral()?(""+v):textToLiteral(""+v)+"::integer");
			}
			return values;
		}

		/**
		 * Integer columns parse each string with textToInteger, other numeric columns get a quoted
		 * literal cast to the column type, such as E'1.5'::real, and the rest get quoted text.
		 */
		private Phrase makeArrayValues(String pr,String d,String po,String[] vs) {
			Phrase values = new Phrase(pr,d,po);
			for(String v:vs){
				values.append(CT_Integer.equals(type)?(""+TextUtility.textToInteger(v)):isNumeral()?(textToLiteral(v)+"::"+type):textToLiteral(v));
			}
			return values;
		}

		/**
		 * Same rules as the String[] form, applied to each element's toString.
		 */
		private Phrase makeArrayValues(String pr,String d,String po,Collection<? extends Object> vs) {
			Phrase values = new Phrase(pr,d,po);
			for(Object v:vs){
				values.append(CT_Integer.equals(type)?(""+TextUtility.textToInteger(v.toString())):isNumeral()?(textToLiteral(v.toString())+"::"+type):textToLiteral(v.toString()));
			}
			return values;
		}

		/**
		 * Builds column op ARRAY[...] for array columns and column op (...) for scalars; in and
		 * overlaps pick between them.
		 */
		private Condition conditionArrayArray(String op,int[] vs) {
			Phrase phrase = new Phrase(op).append(this);
			phrase.append(makeArrayValues("ARRAY[",", ","]",vs));
			return new Condition(phrase);
		}
		private Condition conditionRowArray(String op,int[] vs) {
			Phrase phrase = new Phrase(op).append(this);
			phrase.append(makeArrayValues("(",", ",")",vs));
			return new Condition(phrase);
		}
		private Condition conditionArrayArray(String op,String[] vs) {
			Phrase phrase = new Phrase(op).append(this);
			phrase.append(makeArrayValues("ARRAY[",", ","]",vs));
			return new Condition(phrase);
		}
		private Condition conditionRowArray(String op,String[] vs) {
			Phrase phrase = new Phrase(op).append(this);
			phrase.append(makeArrayValues("(",", ",")",vs));
			return new Condition(phrase);
		}
		private Condition conditionArrayArray(String op,Collection<? extends Object> vs) {
			Phrase phrase = new Phrase(op).append(this);
			phrase.append(makeArrayValues("ARRAY[",", ","]",vs));
			return new Condition(phrase);
		}
		private Condition conditionRowArray(String op,Collection<? extends Object> vs) {
			Phrase phrase = new Phrase(op).append(this);
			phrase.append(makeArrayValues("(",", ",")",vs));
			return new Condition(phrase);
		}

		/**
		 * Array columns test containment with <@, every element of the column being in the list;
		 * scalar columns use IN. Example: in(new int[]{1,2}) on an integer column gives id IN (1,
		 * 2).
		 */
		public final Condition in(int[] vs) { return isArray()?conditionArrayArray("<@",vs):conditionRowArray(" IN ",vs); }
		public final Condition in(String[] vs) { return isArray()?conditionArrayArray("<@",vs):conditionRowArray(" IN ",vs); }
		public final Condition in(Collection<? extends Object> vs) { return isArray()?conditionArrayArray("<@",vs):conditionRowArray(" IN ",vs); }

		/**
		 * Array columns use && for any shared element; a scalar column falls back to the same IN
		 * test as in.
		 */
		public final Condition overlaps(int[] vs) { return isArray()?conditionArrayArray("&&",vs):conditionRowArray(" IN ",vs); }
		public final Condition overlaps(String[] vs) { return isArray()?conditionArrayArray("&&",vs):conditionRowArray(" IN ",vs); }
		public final Condition overlaps(Collection<? extends Object> vs) { return isArray()?conditionArrayArray("&&",vs):conditionRowArray(" IN ",vs); }

		public final Condition neq(int v) { return createCondition("!=",v); }
		public final Condition neq(long v) { return createCondition("!=",v); }
		public final Condition neq(String v) { return createCondition("!=",v); }
		public final Condition neq(SQLText right) { return createCondition("!=",right); }

		public final Condition gt(int v) { return createCondition(">",v); }
		public final Condition gt(long v) { return createCondition(">",v); }
		public final Condition gt(String v) { return createCondition(">",v); }
		public final Condition gt(SQLText right) { return createCondition(">",right); }

		public final Condition geq(int v) { return createCondition(">=",v); }
		public final Condition geq(long v) { return createCondition(">=",v); }
		public final Condition geq(String v) { return createCondition(">=",v); }
		public final Condition geq(SQLText right) { return createCondition(">=",right); }

		public final Condition lt(int v) { return createCondition("<",v); }
		public final Condition lt(long v) { return createCondition("<",v); }
		public final Condition lt(String v) { return createCondition("<",v); }
		public final Condition lt(SQLText right) { return createCondition("<",right); }

		public final Condition leq(int v) { return createCondition("<=",v); }
		public final Condition leq(long v) { return createCondition("<=",v); }
		public final Condition leq(String v) { return createCondition("<=",v); }
		public final Condition leq(SQLText right) { return createCondition("<=",right); }

		/**
		 * PostgreSQL operator spellings: ~~ is LIKE, ~~* ILIKE, and ~ and ~* regular-expression
		 * matches; patterns are quoted as ordinary text literals.
		 */
		public final Condition likes(String v) { return createCondition("~~",v); }
		public final Condition likesIgnoreCase(String v) { return createCondition("~~*",v); }
		public final Condition notLikes(String v) { return createCondition("!~~",v); }
		public final Condition notLikesIgnoreCase(String v) { return createCondition("!~~*",v); }
		public final Condition matches(String v) { return createCondition("~",v); }
		public final Condition matchesIgnoreCase(String v) { return createCondition("~*",v); }
		public final Condition notMatches(String v) { return createCondition("!~",v); }
		public final Condition notMatchesIgnoreCase(String v) { return createCondition("!~*",v); }

		/**
		 * Inclusive range as an AND of geq and leq; between(1,9) gives (id>=1 AND id<=9).
		 */
		public final Condition between(int v1,int v2) { return new Condition(geq(v1),leq(v2)); }
		public final Condition between(long v1,long v2) { return new Condition(geq(v1),leq(v2)); }
		public final Condition between(String v1,String v2) { return new Condition(geq(v1),leq(v2)); }
		public final Condition between(SQLText v1,SQLText v2) { return new Condition(geq(v1),leq(v2)); }
	}


	/**
	 * A column paired with one or more text values, rendered as a quoted literal for insert lists.
	 */
	public static class Value
		implements SQLText,Serializable
	{

		private Column column;
		private String[] values;
		public Value(Column ct,String v) { column=ct; values = new String[]{v}; }
		public Value(Column ct,String[] v) { column=ct; values = v; }
		public Column getColumn(){ return column; }
		@Override
		public String toString() {
			// Array columns render all values as one array literal; otherwise only the first value
			// is used, so extra values given to a scalar column are ignored.
			if(column!=null && column.isArray()){
				return textToLiteral(values);
			} else {
				return textToLiteral(values[0]);
			}
		}
		@Override
		public String toString(boolean use_as) { return toString(); }
		@Override
		public boolean isEmpty(){
			if(values == null){ return true; }
			for(String v : values){
				if(TextUtility.textIsValid(v)){ return false; }
			}
			return true;
		}
	}

	/**
	 * A list of SQLText pieces joined by a delimiter and framed by an optional prefix and postfix.
	 * use_as is passed to each child's toString(boolean), so one flag decides whether the children
	 * show aliases.
	 */
	protected static class Phrase 
		implements SQLText,Serializable
	{
		private String prefix = "";
		private String delimiter = ", ";
		private String postfix = "";
		private boolean use_as;
		/**
		 * Children in render order; Condition.duplicate passes this list to a new Phrase, which
		 * copies the references into its own list.
		 */
		protected List<SQLText> texts = new ArrayList<SQLText>();

		protected Phrase(String pr,String d,String po,boolean as){ prefix=pr; delimiter=d; postfix=po; use_as=as; }
		protected Phrase(String pr,String d,String po) { this(pr,d,po,true); }
		protected Phrase(String d,boolean as) { this("",d,"",as); }
		protected Phrase(String d) { this("",d,"",true); }
		protected Phrase(String pr,String d,Collection<SQLText> txts,String po,boolean as) {
			this(pr,d,po,as);
			for(SQLText t : txts){
				texts.add(t);
			}
		}
		protected Phrase(String pr,String d,Collection<SQLText> txts,String po) { this(pr,d,txts,po,true); }
		public SQLText getFirst() {
			if(texts.size()>0){ return texts.get(0); }
			return null;
		}
		protected Phrase append(SQLText txt) { texts.add(txt); return this; }
		protected Phrase insert(int offset,SQLText txt) { texts.add(offset,txt); return this; }
		protected Phrase append(String w) { return append(new Word(w)); }
		@Override
		public String toString() {
			if(texts.isEmpty()){ return ""; }
			StringBuilder sb = new StringBuilder();
			for(SQLText txt : texts){
				if(txt==null){ continue; }
				if(sb.length()>0){ sb.append(delimiter); }
				sb.append(txt.toString(use_as));
			}
			// Output starts and ends with a space, plus spaced prefix and postfix when textIsValid
			// accepts them, so phrases concatenated with no separator stay apart. Null children
			// are skipped, and an empty list renders as nothing, prefix included.
			return (TextUtility.textIsValid(prefix) ? " " + prefix : "")+" "+sb+" "+(TextUtility.textIsValid(postfix)?postfix+" ":"");
		}
		@Override
		public String toString(boolean use_as) { return toString(); }
		@Override
		public boolean isEmpty() { return texts.isEmpty(); }
	}

	/**
	 * Select list; strings are wrapped as Words and joined with commas.
	 */
	public static class Fields
		extends Phrase
		implements SQLPhrase,Serializable
	{
		public Fields(String ... txts){
			super(", ");
			for(String t : txts){
				append(new Word(t));
			}
		}
		public Fields(SQLText ... txts){
			super(", ");
			for(SQLText t : txts){
				append(t);
			}
		}

	}

	/**
	 * FROM clause listing the tables with their aliases.
	 */
	public static class From
		extends Phrase
		implements SQLPhrase,Serializable
	{
		public From(Table ... ts){
			super("FROM",", ","");
			for(Table t : ts){
				append(t);
			}
		}
	}


	/**
	 * Only AND gets its own delimiter; OR, XOR and NOT all join children with OR, and NOT
	 * additionally wraps the result.
	 */
	public enum Logic {
		AND,
		OR,
		XOR,
		NOT
	}

	/**
	 * Parenthesised group of child conditions joined by AND or OR according to logic; constructors
	 * without a Logic use AND.
	 */
	public static class Condition
		extends Phrase
		implements Serializable
	{
		Logic logic;
		public Condition(Logic lo) { super("(",(lo==Logic.AND?" AND ":" OR "),")"); logic=lo; }
		public Condition(Logic logic,SQLText ... cs){
			this(logic);
			for(SQLText c : cs){
				append(c);
			}
		}
		public Condition(Logic logic,Collection<SQLText> cs){
			this(logic);
			for(SQLText c : cs){
				append(c);
			}
		}
		public Condition(SQLText ... cs){
			this(Logic.AND,cs);
		}
		public Condition(Collection<SQLText> cs){
			this(Logic.AND,cs);
		}
		
		public Condition append(Condition c){ super.append(c); return this; }
		public Condition insert(int offset,Condition c){ super.insert(offset,c); return this; }
		/**
		 * New Condition with the same logic and the same child objects in a fresh list, so
		 * appending to the copy does not change this one.
		 */
		public Condition duplicate(){ return new Condition(logic,texts); }
		/**
		 * Wraps this condition as the only child of a NOT condition, rendering NOT(( ... )).
		 */
		public Condition negate(){ return new Condition(Logic.NOT,this); }
		@Override
		public String toString() {
			if(logic == Logic.NOT){
				return "NOT("+super.toString()+")";
			}
			return super.toString();
		}

		/**
		 * Constants rendering as (true) and (false), usable as always-matching or never-matching
		 * children.
		 */
		public static final Condition True  = new Condition(new Word("true"));
		public static final Condition False = new Condition(new Word("false"));
	}

	/**
	 * The WHERE clause: a Condition that adds the WHERE keyword, or renders nothing when it has no
	 * children or its text is rejected by textIsValid, so an empty Where can be passed wherever
	 * the clause is optional.
	 */
	public static class Where
		extends Condition
		implements SQLPhrase ,Serializable
	{
		public Where(Logic logic) { super(logic); }
		public Where() { super(Logic.AND); }
		public Where(Logic logic,SQLText ... cs){
			super(logic,cs);
		}
		public Where(SQLText ... cs){
			super(cs);
		}
		public Where(Logic logic,Collection<SQLText> cs){
			super(logic,cs);
		}
		public Where(Collection<SQLText> cs){
			super(cs);
		}
		
		public Where append(Condition c){ super.append(c); return this; }
		public Where insert(int offset,Condition c){ super.insert(offset,c); return this; }
		/**
		 * Keeps the Where type so the copy still prints the WHERE keyword.
		 */
		public Where duplicate(){ return new Where(logic,texts); }

		@Override
		public String toString() {
			if(isEmpty()){ return ""; }
			String s = super.toString();
			if(TextUtility.textIsValid(s)){
				return "WHERE "+s;
			} else {
				return "";
			}
		}
	}



	/**
	 * ORDER BY list whose constructor columns are ascending. Numeric columns sort USING < or >,
	 * others USING ~<~ or ~>~, which compare text character by character rather than by collation.
	 */
	public static class OrderBy
		extends Phrase
		implements SQLPhrase ,Serializable
	{
		public OrderBy(Column ... ct){
			super("ORDER BY",", ","");
			for(Column c : ct){
				append(c,true);
			}
		}
		
		public OrderBy append(Column ct,boolean asc){
			if(ct.isNumeral()){
				// The column, with its alias qualifier, and the operator text become a single
				// Word.
				append(ct+(asc?" USING <":" USING >"));
			} else {
				append(ct+(asc?" USING ~<~":" USING ~>~"));
			}
			return this;
		}
	}

	/**
	 * GROUP BY list from raw strings or SQL fragments.
	 */
	public static class GroupBy
		extends Phrase
		implements SQLPhrase ,Serializable
	{
		public GroupBy(String ... gs){
			super("GROUP BY",", ","");
			for(String g : gs){
				append(g);
			}
		}

		public GroupBy(SQLText ... gs){
			super("GROUP BY",", ","");
			for(SQLText g : gs){
				append(g);
			}
		}

	}


	/**
	 * Example: Limit(10,20) renders LIMIT 10 OFFSET 20 with extra spaces; Limit(n) always adds
	 * OFFSET 0.
	 */
	public static class Limit
		extends Phrase
		implements SQLPhrase ,Serializable
	{
		public Limit(int lim,int off){
			super("LIMIT ","","OFFSET "+off);
			append(""+lim);
		}
		public Limit(int lim){ this(lim,0); }
	}
	
	/**
	 * Subquery test rendered as EXISTS (SELECT 1 followed by the children with no delimiter, such
	 * as a From and a Where, and a closing parenthesis; usable as a Condition child.
	 */
	public static class Exists
		extends Phrase
		implements SQLPhrase ,Serializable
	{
		public Exists(SQLText ... texts){
			super("EXISTS (SELECT 1 ","",")");
			for(SQLText t : texts){
				append(t);
			}
		}
	}

	/**
	 * Same as Exists but negated.
	 */
	public static class NotExists
		extends Phrase
		implements SQLPhrase ,Serializable
	{
		public NotExists(SQLText ... texts){
			super("NOT EXISTS (SELECT 1 ","",")");
			for(SQLText t : texts){
				append(t);
			}
		}
	}
	
	/**
	 * Parenthesised subquery whose children, such as Fields, From and Where, follow SELECT in
	 * order.
	 */
	public static class Select
		extends Phrase
		implements SQLPhrase ,Serializable
	{
		public Select(SQLText ... texts){
			super("(SELECT ","",")");
			for(SQLText t : texts){
				append(t);
			}
		}
	}
	


	/**
	 * Prints the label once, then every exception along the getNextException chain, one per line.
	 */
	public static void printSQLError(PrintStream err,String n,SQLException ex){
		if(TextUtility.textIsValid(n)){ err.print(n+" : "); }
		for( ; ex != null; ex = ex.getNextException() ){
			err.println(ex);
		}
	}
	/**
	 * Same output to a PrintWriter.
	 */
	public static void printSQLError(PrintWriter err,String n,SQLException ex){
		if(TextUtility.textIsValid(n)){ err.print(n+" : "); }
		for( ; ex != null; ex = ex.getNextException() ){
			err.println(ex);
		}
	}


	/**
	 * One step for multipleDeleteAndInsert: rows matching delete are removed, then values
	 * inserted; either may be null to skip that part.
	 */
	static public class DeleteInsert
		implements Serializable
	{
		Where delete;
		Collection<Value> values;
		public DeleteInsert(Where del,Collection<Value> cvs){
			delete = del;
			values = cvs;
		}
	}



	/**
	 * Pool of PgRDB instances built on SharableResource.Cluster. Each operation reserves an
	 * instance, delegates to it, calls renew on that instance when an SQLException escapes before
	 * rethrowing it, and releases it in finally so it goes back on every path.
	 */
	static public class Cluster<R extends PgRDB> extends SharableResource.Cluster<R> {
		public Cluster(long ttp){ super(ttp); }
		public R reserveRDB(){ return reserveResource(); }
		public void releaseRDB(R r){ releaseResource(r); }

		public boolean exists(Table table)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				return r.exists(table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void createTable(Table table,Collection<Column> columns)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.createTable(table,columns);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void createTable(Table table,Column ... columns)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.createTable(table,columns);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void dropTable(Table table)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.dropTable(table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void grantTableTo(Table table,String privilege,String to)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.grantTableTo(table,privilege,to);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public String createIndex(Table table,Column ct,boolean unique)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				return r.createIndex(table,ct,unique);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public String createIndex(Table table,boolean unique,Column ... columns)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				return r.createIndex(table,unique,columns);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		/**
		 * Reaches the package-private executeCommand because the Cluster is nested in PgRDB.
		 */
		public boolean executeCommand(CharSequence command)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				return r.executeCommand(command);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public boolean executeCommandOutsideOfTransaction(CharSequence command)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				return r.executeCommandOutsideOfTransaction(command);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public List<List<String>> select(SQLPhrase ... phrases) throws SQLException {
			R r = reserveRDB();
			try {
				return r.select(phrases);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public List<List<String>> select(CharSequence query) throws SQLException {
			R r = reserveRDB();
			try {
				return r.select(query);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public List<String> select1row(SQLPhrase ... phrases) throws SQLException {
			R r = reserveRDB();
			try {
				return r.select1row(phrases);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public List<String> select1row(CharSequence query) throws SQLException {
			R r = reserveRDB();
			try {
				return r.select1row(query);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public List<String> select1(SQLPhrase ... phrases) throws SQLException {
			R r = reserveRDB();
			try {
				return r.select1(phrases);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public List<String> select1(CharSequence query) throws SQLException {
			R r = reserveRDB();
			try {
				return r.select1(query);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public int count(Table table) throws SQLException {
			R r = reserveRDB();
			try {
				return r.count(table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public int count(From from,Where where) throws SQLException {
			R r = reserveRDB();
			try {
				return r.count(from,where);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public void insertInto(Table table,Collection<Value> cvs)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.insertInto(table,cvs);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void insertInto(Table table,Value ... cvs) throws SQLException {
			R r = reserveRDB();
			try {
				r.insertInto(table,cvs);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void multipleInsertInto(Table table,Collection<Collection<Value>> cvs)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.multipleInsertInto(table,cvs);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void deleteFrom(Table table,Where where)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.deleteFrom(table,where);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void deleteFrom(Table table)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.deleteFrom(table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void deleteAndInsert(Table table,Where where,Collection<Value> cvs)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.deleteAndInsert(table,where,cvs);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void deleteAndInsert(Table table,Where where,Value ... cvs)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.deleteAndInsert(table,where,cvs);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void deleteAndMultipleInsert(Table table,Where where,Collection<? extends Collection<Value>> cvs)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.deleteAndMultipleInsert(table,where,cvs);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void multipleDeleteAndInsert(Table table,Collection<DeleteInsert> delins)
			throws SQLException
		{
			R r = reserveRDB();
			try {
				r.multipleDeleteAndInsert(table,delins);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		public String max(Column column,Table table) throws SQLException {
			R r = reserveRDB();
			try {
				return r.max(column,table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public String min(Column column,Table table) throws SQLException {
			R r = reserveRDB();
			try {
				return r.min(column,table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}

		/**
		 * Unlike PgRDB.vacuum and analyze, these pooled forms return nothing; the boolean result
		 * is dropped.
		 */
		public void vacuum(Table table) throws SQLException {
			R r = reserveRDB();
			try {
				r.vacuum(table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void vacuum() throws SQLException {
			R r = reserveRDB();
			try {
				r.vacuum();
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void analyze(Table table) throws SQLException {
			R r = reserveRDB();
			try {
				r.analyze(table);
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
		public void analyze() throws SQLException {
			R r = reserveRDB();
			try {
				r.analyze();
			} catch(SQLException ex){
				r.renew();
				throw ex;
			} finally {
				releaseRDB(r);
			}
		}
	
		
	}

	/**
	 * Factory for pool members from a URL; a constructor reference such as PgRDB::new fits.
	 */
	@FunctionalInterface
	public interface RDBCreator<R>{
		R create(String url);
	}

	/**
	 * Creates the pool and adds num instances made from the same URL; none is opened here, and num
	 * of zero or less gives an empty pool.
	 */
	static public <R extends PgRDB> Cluster<R> createCluster(RDBCreator<R> creator,String url,int num,long ttp){
		Cluster<R> cluster = new Cluster<>(ttp);
		for(int i=0;i<num;i++){
			cluster.add(creator.create(url));
		}
		return cluster;
	}

}
