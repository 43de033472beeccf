/*
 * Holds an in-memory spreadsheet model and converts it to UTLF, XLS, XLSX, CSV and TSV. The model
 * is a list of named sheets, each with an ordered column list and rows whose values are matched to
 * columns by position. UTLF output turns each sheet into a dict, and the UTLF constructor reads
 * that dict layout back, so the two round-trip. XLS and XLSX building walks rows cell by cell and
 * moves on to extra numbered sheets at a row limit, while CSV and TSV both go through
 * printSpreadSheet into an EdbPrint. Saving starts one Saver per bit set in a format mask, either
 * as joinable threads or as tasks on a SaverMgr pool, and save_option set by that call is read
 * when CSV and TSV text is built.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.CSV;
import jp.ac.ixteria.edb.doc.TSV;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class USS implements UXLS.Creator, UXLSX.Creator, UCSV.Creator, UTSV.Creator, Iterable<USS.USheet>, Serializable {

	/**
	 * The order of this list is the order in which createUTLF, createXLS, createXLSX and
	 * printSpreadSheet write the sheets.
	 */
	protected List<USheet> sheetList = new ArrayList<USheet>();
	public List<USheet> getSheetList() { return sheetList; }
	
	@Override
	public Iterator<USheet> iterator() { return sheetList.iterator(); }
	
	public USS() {}
	/**
	 * Each UDict that the UTLF yields is parsed into one sheet, keeping the order of the list.
	 */
	public USS(UTLF u) throws UTLFException {
		for(UDict dict: u.getObjectList(UDict.class))
			sheetList.add(USheet.parseDict(dict));
	}
	public USheet createSheet(String n) { USheet s = new USheet(n); sheetList.add(s); return s; }
	
	/**
	 * Incremented before use, so the first generated name is noname_1; generated names are not
	 * checked against names already in use, and getSheet(name) returns the first match.
	 */
	private int nonameno = 0;
	
	static final String kn_Columns = "Columns";
	static final String kn_Rows = "Rows";
	
	public USheet createSheet() {
		return createSheet("noname_"+(++nonameno));
	}
		
	/**
	 * Linear search that returns the first sheet with an equal name, or null when none matches; a
	 * null name throws NullPointerException at name.equals.
	 */
	public USheet getSheet(String name) {
		for(USheet sh: sheetList)
			if(name.equals(sh.name)) return sh;
		return null;
	}
	/**
	 * Out-of-range indexes, negative ones included, give null instead of throwing.
	 */
	public USheet getSheet(int n) {
		if(0<=n && n< sheetList.size()) return sheetList.get(n);
		return null;
	}

	
	/**
	 * Bit flags for the mask argument of saveSpreadSheets, where each set bit adds one output
	 * file; M_ALL is -1, so every bit is set.
	 */
	public static final int M_UTLF	= 0x01;
	public static final int M_XLS	= 0x02;

	public static final int M_CSV_utf8	= 0x04;
	public static final int M_CSV_sjis	= 0x08;
	public static final int M_TSV_utf8	= 0x10;
	public static final int M_TSV_sjis	= 0x20;
	public static final int M_XLSX	= 0x40;
	
	public static final int M_ALL	= -1;
	

	/**
	 * Bit flags for opt, kept in save_option: O_Flex goes to the CSV/TSV engines' setFlexValue,
	 * and O_OmitSheetNames suppresses the per-sheet titles.
	 */
	public static final int O_Flex = 0x01;
	public static final int O_OmitSheetNames = 0x02;

	
	/**
	 * Stamps the current date and uses an array of one dict per sheet as the content; the
	 * USS(UTLF) constructor parses that array back.
	 */
	public UTLF createUTLF() throws UTLFException {
		UTLF u = new UTLF();
		u.setDateNow();
		UTLFContent con = new UTLFContent(createArray());
		u.setContent(con);
		return u;
	}
	private UArray createArray() {
		UArray sheets = new UArray();
		for(USheet sheet: sheetList)
			sheets.addObject(sheet.createDict());
		return sheets;
	}
	
	//SHEET----------------------------------------------

	public static class USheet implements Iterable<URow>, Serializable {
		/**
		 * Column i gives the meaning of value i in every row; rows hold no names of their own.
		 */
		List<UColumn> columnList = new ArrayList<UColumn>();
		public List<UColumn> getColumns() { return columnList; }
		List<URow> rowList = new ArrayList<URow>();
		public List<URow> getRows() { return rowList; }
		@Override
		public Iterator<URow> iterator() { return rowList.iterator(); }
		String name = ""; //シート名
		public String getName() { return name; }
		public void setName(String n) { name = n; }
		
		/**
		 * True only when there are no columns and no rows.
		 */
		public boolean isEmpty() {
			return columnList.isEmpty() && rowList.isEmpty();
		}
				
		USheet(String n) {
			name = n;
		}
		
		public UColumn createColumn(String n) {
			UColumn c = new UColumn(n);
			columnList.add(c);
			return c;
		}
		
		public URow createRow() {
			URow r = new URow();
			rowList.add(r);
			return r;
		}
		
		/**
		 * Layout: the sheet name under the empty node key, "Columns" as an array of column-name
		 * strings, and "Rows" as an array of per-row dicts keyed by column name.
		 */
		private UDict createDict() {
			UDict dict = new UDict();
			dict.putNodeObject("", new UString(name));
			UArray columns = new UArray();
			for(UColumn c: columnList)
				columns.addObject(c.createObject());
			dict.putObject(kn_Columns, columns);
			UArray rows = new UArray();
			for(URow r: rowList)
				rows.addObject(r.createDict(this));
			dict.putObject(kn_Rows, rows);
			return dict;
		}
		
		/**
		 * Column entries may be plain strings or dicts (see UColumn.parseObject), and null entries
		 * are skipped; each row is rebuilt in this sheet's column order, so a key missing from a
		 * row dict becomes UNull.
		 */
		private static USheet parseDict(UDict dict) {
			UObject uo = dict.getNodeObject("");
			String name = uo.getText();
			USheet sheet = new USheet(name);
			for(UObject uoo : dict.getObjectList(UObject.class,kn_Columns))
				if(uoo!=null)
					sheet.columnList.add(UColumn.parseObject(uoo));
			for(UDict uoo : dict.getObjectList(UDict.class,kn_Rows))
				if(uoo!=null)
					sheet.rowList.add(URow.parseDict(sheet, uoo));
			return sheet;
		}
			
		//transposeしたUSSheetを作成
		public USheet transpose() {
			USheet usht = new USheet(name);
			// Needs at least one column: on an empty column list remove(0) throws
			// IndexOutOfBoundsException.
			List<UColumn> clist = new ArrayList<UColumn>(columnList);
			// Example: columns [id,a,b] with rows (x,1,2) and (y,3,4) give columns [id,x,y] with
			// rows (a,1,3) and (b,2,4); the first column's name stays the header of the first
			// column.
			String c11 = clist.remove(0).getName();
			usht.createColumn(c11);
			for(URow ur: rowList) {
				// The first-column value of each original row becomes a column name of the new
				// sheet.
				UObject uo = ur.getValue(this,c11);
				usht.createColumn(uo.getText());
			}
			for(UColumn c: clist) {
				URow row = usht.createRow();
				row.addValue(new UString(c.getName()));
				for(URow ur: rowList) {
					UObject uo = ur.getValue(this,c.getName());
					// A null value is replaced by a blank so that later values keep their
					// positions in the new row.
					if(uo!=null)
						row.addValue(uo);
					else row.addValue();
				}	
			}
			return usht;
		}
		
	}
		
	//COLUMN--------------------------------------------------
		
	public static class UColumn implements Serializable {
		String name = "";  //フィールド名
		public String getName() { return name; }
		
		public UColumn(String n) {
			name = n;
		}
		
		/**
		 * A column is written as a plain string holding only its name.
		 */
		private UObject createObject() {
			return new UString(name);
		}
	
		/**
		 * Accepts the dict form, with the name under the empty key, or any other object whose text
		 * is taken as the name.
		 */
		private static UColumn parseObject(UObject obj) {
			UColumn column = null;
			if(obj.isDict()) {
				UDict dict = obj.asDict();
				UObject uo = dict.getNodeObject("");
				String name = uo.getText();
				column = new UColumn(name);
			}
			else {
				column = new UColumn(obj.getText());
			}
			return column;
		}
		
		/**
		 * Columns compare equal by name alone; URow.getValue depends on this when it calls indexOf
		 * with a freshly built UColumn.
		 */
		public boolean equals(UColumn uc) { return name.equals(uc.name); }
		@Override
		public boolean equals(Object o) {
			if(o instanceof UColumn)
				return equals((UColumn)o);
			// Any other type falls back to Object identity.
			return super.equals(o);
		}
	}
		
	//Row--------------------------------------------------
		
	static class Decoration implements Serializable {
		String linkto = null;
		String fgc = null;
		String bgc = null;
	}

	interface DecoratedObject {
		public Decoration getDecoration();
	}
	
	/**
	 * These subclasses pair an ordinary UTLF value with a Decoration; the workbook builders find
	 * the decoration through the DecoratedObject interface.
	 */
	public static class USSUString extends UString implements DecoratedObject, Serializable {
		Decoration decoration;
		public USSUString(String s) { super(s); }
		public USSUString(String s, Decoration d) { super(s); decoration = d; }
		public Decoration getDecoration() { return decoration; }
	}
	public static class USSUInteger extends UInteger implements DecoratedObject, Serializable {
		Decoration decoration;
		public USSUInteger(long v) { super(v); }
		public USSUInteger(long v, Decoration d) { super(v); decoration = d; }
		public Decoration getDecoration() { return decoration; }
	}
	public static class USSUReal extends UReal implements DecoratedObject, Serializable {
		Decoration decoration;
		public USSUReal(double v) { super(v); }
		public USSUReal(double v, Decoration d) { super(v); decoration = d; }
		public Decoration getDecoration() { return decoration; }
	}
	
	public static class URow implements Serializable {
		List<UObject> values = new ArrayList<UObject>();
		public List<UObject> getValues() { return values; }
		URow() {}
		
		/**
		 * Returns null when the sheet has no such column and UNull when this row has fewer values
		 * than the column's index, because rows may be shorter than the column list.
		 */
		public UObject getValue(USheet usheet, String name) {
			int idx = usheet.columnList.indexOf(new UColumn(name));
			if(idx<0) return null;
			if(values.size()<=idx) return new UNull();
			return values.get(idx);
		}
		
		public void addValue(UObject uo) { values.add(uo); }
		
		/**
		 * A row with no values at all also counts as empty.
		 */
		public boolean isEmpty() {
			for(UObject uo: values)
				if(!uo.isNull()) return false;
			return true;
		}		
		/**
		 * Text that TextUtility.textIsValid rejects is stored as UNull, and any decoration is
		 * dropped in that case.
		 */
		public void addValue(String s, Decoration deco) {
			if(TextUtility.textIsValid(s)) {
				if(deco!=null)
					values.add(new USSUString(s,deco));
				else values.add(new UString(s));
			}
			else  values.add(new UNull());
		}
		public void addValue(String s) {
			addValue(s,null);
		}
		
		/**
		 * A decoration selects the decorated subclass; without one a plain UInteger is stored.
		 */
		public void addValue(long v, Decoration deco) {
			if(deco!=null)
				values.add(new USSUInteger(v,deco));
			else values.add(new UInteger(v));
		}
		public void addValue(long v) {
			addValue(v,null);
		}

		public void addValue(double v, Decoration deco) {
			if(deco!=null)
				values.add(new USSUReal(v,deco));
			else values.add(new UReal(v));
		}
		public void addValue(double v) {
			addValue(v,null);
		}
		
		public void addValue() { values.add(new UNull()); }

		/**
		 * Value n pairs with column n; values beyond the column count are dropped, and null or
		 * UNull values are left out so parseDict turns them back into UNull. Example: columns
		 * [a,b,c] with values [1,UNull] give {a:1}.
		 */
		private UDict createDict(USheet sheet) {
			UDict dict = new UDict();
			int n = 0;
			for(UColumn c: sheet.columnList) {
				UObject uo = null;
				if(n<values.size()) uo = values.get(n++);
				if(uo!=null && !uo.isNull())
					dict.putNodeObject(c.name, uo);			
			}
			return dict;
		}
		
		private static URow parseDict(USheet sheet, UDict dict) {
			URow row = new URow();
			for(UColumn col: sheet.columnList) {
				UObject uo = dict.getNodeObject(col.name);
				if(uo!=null)
					row.values.add(uo);
				else row.values.add(new UNull());
			}
			return row;
		}
	}
	
	//XLS出力--------------------------------------------------
	
	public UXLS createXLS(PrintWriter err) {
		// A model with no sheets still produces a workbook holding one sheet named "Sheet". A
		// sheet with no columns is created but gets no header or rows.
		UXLS book = new UXLS();
		if(sheetList==null || sheetList.isEmpty()) {
			//sheet無しの場合
			book.createSheet("Sheet");
			return book;
		}
		for(USheet usheet: sheetList) {
			Sheet sheet = book.createSheet(usheet.getName());
			int colsize = usheet.getColumns().size();
			if(colsize==0) continue; //columnなし
			
			book.setDefaultColumnStyle(sheet,colsize);
			// Numbers the overflow sheets, so the first continuation is named name_2.
			int sno = 1; //XLSは65536行以上扱えない
			int rows = 0;
			
			book.createHeader(sheet,rows++,usheet.getColumns());
			for(URow urow: usheet.getRows()) {
				Row row1 = book.createRow(sheet,rows++);
				int cols = 0;
				for(UObject uo: urow.getValues()) {
					try {

						Cell cell = null;
						Decoration deco = null;
						if(uo instanceof DecoratedObject)
							deco = ((DecoratedObject)uo).getDecoration();
						// Integer is tested before real, and null before text, so each value gets
						// exactly one cell type.
						if(uo.isInteger()) cell = book.createNumericCell(row1,cols,uo.asInteger().getInteger(),deco);
						else if(uo.isReal()) cell = book.createNumericCell(row1,cols,uo.getReal(),deco);
						else if(uo.isNull()) cell = book.createBlankCell(row1,cols,deco);
						else {
							String s = uo.getText();
							// Text longer than 16384 characters is replaced in the cell by an
							// error marker and reported on System.err.
							if(TextUtility.textIsValid(s) && s.length()>16384) {
								cell = book.createStringCell(row1,cols,"(ERROR : > 16384)",deco);
								System.err.println("createWorkbook: ERROR : > 16384");
							}
							else cell = book.createStringCell(row1,cols,s,deco);
						}
					} catch(UTLFException ex) {
						// A failed cell is reported to err and left out; cols still advances, so
						// the later cells stay under their columns.
						err.println(ex);
					}
					cols++;
				}
				// rows includes the header, so after k data rows it equals k+1 and the switch
				// happens after the 65000th data row; the full sheet gets auto sizing and a
				// filter, and the new sheet repeats the header.
				if(rows>65000) { //新しいシートを作成
					book.autoSizeColumn(sheet,colsize);
					book.setAutoFilter(sheet,colsize);
					sheet = book.createSheet(usheet.getName()+"_"+(++sno));
					book.setDefaultColumnStyle(sheet,colsize);
					rows = 0;
					book.createHeader(sheet,rows++,usheet.getColumns());
				}
			}
			// The last sheet in use, which may be an overflow sheet, is finished in the same way.
			book.autoSizeColumn(sheet,colsize);
			book.setAutoFilter(sheet,colsize);
		}
		return book;
	}
	

	//XLSX出力--------------------------------------------------
		
	public UXLSX createXLSX(PrintWriter err) {
		// Same steps as createXLS; only the row limit differs.
		UXLSX book = new UXLSX();
		if(sheetList==null || sheetList.isEmpty()) {
			//sheet無しの場合
			book.createSheet("Sheet");
			return book;
		}
		for(USheet usheet: sheetList) {
			Sheet sheet = book.createSheet(usheet.getName());
			int colsize = usheet.getColumns().size();
			if(colsize==0) continue; //columnなし
			
			book.setDefaultColumnStyle(sheet,colsize);
			int sno = 1;
			int rows = 0;
			
			book.createHeader(sheet,rows++,usheet.getColumns());
			for(URow urow: usheet.getRows()) {
				Row row1 = book.createRow(sheet,rows++);
				int cols = 0;
				for(UObject uo: urow.getValues()) {
					try {
						Cell cell = null;
						Decoration deco = null;
						if(uo instanceof DecoratedObject)
							deco = ((DecoratedObject)uo).getDecoration();
						if(uo.isInteger()) cell = book.createNumericCell(row1,cols,uo.asInteger().getInteger(),deco);
						else if(uo.isReal()) cell = book.createNumericCell(row1,cols,uo.getReal(),deco);
						else if(uo.isNull()) cell = book.createBlankCell(row1,cols,deco);
						else {
							String s = uo.getText();
							if(TextUtility.textIsValid(s) && s.length()>16384) {
								cell = book.createStringCell(row1,cols,"(ERROR : > 16384)",deco);
								System.err.println("createWorkbook: ERROR : > 16384");
							}
							else cell = book.createStringCell(row1,cols,s,deco);
						}
					} catch(UTLFException ex) {
						err.println(ex);
					}
					cols++;
				}
				// Switch happens after the 1,048,000th data row, since rows counts the header too
				// (rows reaches 1048001).
				if(rows>1048000L) { //新しいシートを作成
					book.autoSizeColumn(sheet,colsize);
					book.setAutoFilter(sheet,colsize);
					sheet = book.createSheet(usheet.getName()+"_"+(++sno));
					book.setDefaultColumnStyle(sheet,colsize);
					rows = 0;
					book.createHeader(sheet,rows++,usheet.getColumns());
				}
			}
			book.autoSizeColumn(sheet,colsize);
			book.setAutoFilter(sheet,colsize);
		}
		return book;
	}
	
	
	/**
	 * All sheets go into one table of the given EdbDoc: an optional title per sheet (only with
	 * more than one sheet and O_OmitSheetNames clear), a head row of column names, then a body
	 * with one table row per URow. With no sheets it only opens and closes an empty table.
	 */
	private void printSpreadSheet(EDB edb, EdbDoc doc, PrintWriter err) {
		EdbPrint ep = EdbPrint.getInstance(edb,"SPREADSHEET",doc);
		if (sheetList == null || sheetList.isEmpty()) { //sheet無しの場合
			ep.printStart();
			ep.tableStart(0,0);
				if((save_option & O_OmitSheetNames)==0 && sheetList.size()>1) //シート名表示
					ep.print(EdbDoc.createTableTitle("Sheet"));
			ep.tableEnd();
			ep.printEnd();
			return;
		}
		ep.printStart();
		ep.tableStart(0,0);
		for(USheet usheet: sheetList) {
			if((save_option & O_OmitSheetNames)==0 && sheetList.size()>1) //シート名表示
				ep.print(EdbDoc.createTableTitle(usheet.getName()));
			EdbDoc.Container row = EdbDoc.createTableRow();
			for(UColumn col: usheet.getColumns())
				 row.add(EdbDoc.createCell(col.getName()));
			ep.print(row.enclosedBy(EdbDoc.CT.TableHead));
			ep.tableBodyStart();
			for(URow urow: usheet.getRows()) {
				EdbDoc.Container row1 = EdbDoc.createTableRow();
				for(UObject uo: urow.getValues()) {
					try {
						// Reals are printed through RealText with 3 as its first argument;
						// decorations are ignored here.
						if(uo.isInteger())
							row1.add(EdbDoc.createCell(new EdbDoc.IntegerText(uo.asInteger().getInteger())));
						else if(uo.isReal())
							row1.add(EdbDoc.createCell(new EdbDoc.RealText(3,uo.getReal())));
						else if(uo.isNull())
							row1.add(EdbDoc.BlankCell);
						else
							row1.add(EdbDoc.createCell(uo.getText()));
					} catch(UTLFException ex) {
						// Unlike the workbook builders, a failed cell adds nothing here, so the
						// later cells of this row shift one place left.
						err.println(ex);
					}
				}
				ep.print(row1);
			}
			ep.tableBodyEnd();
		}
		ep.tableEnd();
		ep.printEnd();
	}
	
	//CSV出力--------------------------------------------------
	
	public StringBuffer createCSV(PrintWriter err) {
		// O_Flex turns on the engine's flex values, and sheet names are omitted when
		// O_OmitSheetNames is set or there is at most one sheet.
		EDB edb = Media.getEDB();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbDoc csvDoc = EdbDoc.getInstance(edb,"CSV",pw);
		((CSV)csvDoc.getEngine()).setFlexValue((save_option & O_Flex)!=0);
		((CSV)csvDoc.getEngine()).setOmitSheetNames((save_option & O_OmitSheetNames)!=0 || sheetList==null || sheetList.size()<=1);

		printSpreadSheet(edb,csvDoc,err);
		// Closing the writer flushes it before the buffered text is read.
		pw.close();
		
		return new StringBuffer(sw.toString());
	}
	

	//TSV出力--------------------------------------------------
	
	public StringBuffer createTSV(PrintWriter err) {
		// Same steps as createCSV, but with the TSV engine.
		EDB edb = Media.getEDB();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		EdbDoc tsvDoc = EdbDoc.getInstance(edb,"TSV",pw);
		((TSV)tsvDoc.getEngine()).setFlexValue((save_option & O_Flex)!=0);
		((TSV)tsvDoc.getEngine()).setOmitSheetNames((save_option & O_OmitSheetNames)!=0 || sheetList==null || sheetList.size()<=1);
		printSpreadSheet(edb,tsvDoc,err);
		pw.close();
		return new StringBuffer(sw.toString());
	}
	

	//UTLF出力--------------------------------------------------
	
	public static class ToUTLF extends MediaOp implements Serializable {
		/**
		 * The model is converted only when doOperation runs.
		 */
		USS uss;
		public ToUTLF(USS u) { uss = u; }
		/**
		 * Stores the UTLF in var and reports success; a UTLFException is rethrown wrapped in
		 * RMGridException.
		 */
		public boolean doOperation(Variable var, PrintWriter err) throws RMGridException {
			try {
				var.setUTLF(uss.createUTLF());
				return true;
			} catch(UTLFException ex) {
				throw new RMGridException(ex);
			}
		}
	}

	public static class SaverMgr extends TaskWorkers {

		public SaverMgr(int n) {
			super(n);
			// Allows 16 queued tasks per worker, so 4 workers get a queue of 64.
			setTaskQueueSize(n*16);
		}
	}
	
	/**
	 * Each subclass writes one format to file. run() (thread use) stores an IOException in ioex
	 * for waitForSpreadSheetSavers, while saveToFile (pool use) only prints it.
	 */
	public abstract class Saver extends Thread {
		TaskWorkers.WorkerTask task;
		USS uss; File file; UTLFException uex = null; IOException ioex = null;
		Saver(USS u, File f) {
			uss = u; file = f;
		}
		public void run() {
			try {
				doSave();
			} catch(IOException ex) { ioex = ex; }
			// Drops the reference to the model once the save has finished.
			uss = null;
		}
		abstract void doSave() throws IOException;
		/**
		 * Errors here go to System.err and nothing is stored, so a pool caller never sees them.
		 */
		void saveToFile() {
			try {
				doSave();
			} catch(IOException ex) { System.err.println(ex); }
		}
	}
	private class SaveUTLF extends Saver {
		SaveUTLF(USS u, File f) { super(u,f); }
		public void doSave() throws IOException {
			try {
				// The UTLF is produced by running a ToUTLF operation through Media.executeGridOps;
				// a grid failure becomes an IOException, while a UTLFException is kept in uex.
				UTLF u = Media.executeGridOps(new MediaOps(new ToUTLF(uss))).getUTLF();
				File tmp = new File(file+".tmp");
				if(tmp==null)return;
				UTLFFactory.save(tmp,u); Files.move(tmp.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING);  //一時ファイルに書いてから置き換える
			} catch(UTLFException ex) { uex = ex; }
			catch(RMGridException ex) { throw new IOException(ex); }
		}
	}
	private class SaveXLS extends Saver {
		SaveXLS(USS u, File f) { super(u,f); }
		/**
		 * Writing is delegated to the Saver of the matching format; the CSV and TSV variants also
		 * pass their charset name.
		 */
		public void doSave() throws IOException { new UXLS.Saver(uss).save(file); }
	}
	private class SaveXLSX extends Saver {
		SaveXLSX(USS u, File f) { super(u,f); }
		public void doSave() throws IOException { new UXLSX.Saver(uss).save(file); }
	}
	private class SaveCSV extends Saver {
		String charset;
		SaveCSV(USS u, File f, String cset) { super(u,f); charset = cset; }
		public void doSave() throws IOException { new UCSV.Saver(uss,charset).save(file); }
	}
	private class SaveTSV extends Saver {
		String charset;
		SaveTSV(USS u, File f, String cset) { super(u,f); charset = cset; }
		public void doSave() throws IOException { new UTSV.Saver(uss,charset).save(file); }
	}
	
	/**
	 * Holds opt from the latest saveSpreadSheets call; savers read it while they run, so it is
	 * shared by all of this model's savers.
	 */
	private int save_option = 0;	

	/**
	 * With a null manager this falls back to the thread version and waits. Otherwise each selected
	 * format is queued on the pool and the call returns at once. Upper-case .CSV/.TSV are MS932
	 * and lower-case .csv/.tsv are UTF-8; e.g. fn "out" with M_XLS|M_CSV_utf8 gives out.xls and
	 * out.csv.
	 */
	public void saveSpreadSheets(File fn, int mask, int opt, SaverMgr mgr) throws IOException {
		if(mgr==null) {
			saveSpreadSheets(fn,mask,opt,true);
			return;
		}
		save_option = opt;
		if((mask & M_UTLF)!=0)
			mgr.startWorker(new SaveUTLF(this,new File(fn+".utlf"))::saveToFile);
		if((mask & M_XLS)!=0)
			mgr.startWorker(new SaveXLS(this,new File(fn+".xls"))::saveToFile);
		if((mask & M_XLSX)!=0)
			mgr.startWorker(new SaveXLSX(this,new File(fn+".xlsx"))::saveToFile);
		if((mask & M_CSV_sjis)!=0)
			mgr.startWorker(new SaveCSV(this,new File(fn+".CSV"),IOUtility.CS_MS932.name())::saveToFile);
		if((mask & M_CSV_utf8)!=0)
			mgr.startWorker(new SaveCSV(this,new File(fn+".csv"),IOUtility.CS_UTF8.name())::saveToFile);
		if((mask & M_TSV_sjis)!=0)
			mgr.startWorker(new SaveTSV(this,new File(fn+".TSV"),IOUtility.CS_MS932.name())::saveToFile);
		if((mask & M_TSV_utf8)!=0)
			mgr.startWorker(new SaveTSV(this,new File(fn+".tsv"),IOUtility.CS_UTF8.name())::saveToFile);
	}
	public void saveSpreadSheets(File fn, int mask, SaverMgr mgr) throws IOException {
		saveSpreadSheets(fn,mask,0,mgr);
	}

	/**
	 * Each selected format is saved on its own thread. With wait set, this blocks until all
	 * finish, rethrows the first stored error as an IOException and returns an empty list; otherwise the
	 * running threads are returned for waitForSpreadSheetSavers.
	 */
	public List<Saver> saveSpreadSheets(File fn, int mask, int opt, boolean wait) throws IOException {
		// Set before any thread starts, so every saver sees this call's options.
		save_option = opt;
		List<Saver> savers = new ArrayList<Saver>();
		if((mask & M_UTLF)!=0)
			savers.add(new SaveUTLF(this,new File(fn+".utlf")));
		if((mask & M_XLS)!=0)
			savers.add(new SaveXLS(this,new File(fn+".xls")));
		if((mask & M_XLSX)!=0)
			savers.add(new SaveXLSX(this,new File(fn+".xlsx")));
		if((mask & M_CSV_sjis)!=0) 
			savers.add(new SaveCSV(this,new File(fn+".CSV"),IOUtility.CS_MS932.name()));
		if((mask & M_CSV_utf8)!=0) 
			savers.add(new SaveCSV(this,new File(fn+".csv"),IOUtility.CS_UTF8.name()));
		if((mask & M_TSV_sjis)!=0) 
			savers.add(new SaveTSV(this,new File(fn+".TSV"),IOUtility.CS_MS932.name()));
		if((mask & M_TSV_utf8)!=0) 
			savers.add(new SaveTSV(this,new File(fn+".tsv"),IOUtility.CS_UTF8.name()));
		// Every saver is created before any is started, so the threads run concurrently.
		for(Saver s: savers)
			s.start();
		if(wait) {
			waitForSpreadSheetSavers(savers);
			return new ArrayList<Saver>();
		}
		else return savers;
	}

	/**
	 * Joins each thread, retrying after an interrupt until it has ended. The first saver in list
	 * order with an error decides the outcome: its IOException is rethrown as it is and a
	 * UTLFException is wrapped; errors of later savers are not reported.
	 */
	public static void waitForSpreadSheetSavers(List<Saver> savers) throws IOException {
		for(Saver s: savers)
			while(s.isAlive())
				try { s.join(); } catch(InterruptedException ex) {} 
		for(Saver s: savers) {
			if(s.ioex!=null) throw s.ioex;
			if(s.uex!=null) throw new IOException(s.uex);
		}
	}
	
	public List<Saver> saveSpreadSheets(File fn, int mask, boolean wait) throws IOException {
		return saveSpreadSheets(fn,mask,0,wait);
	}
	/**
	 * These overloads default opt to 0 and/or wait to true.
	 */
	public List<Saver> saveSpreadSheets(File fn, int mask) throws IOException {
		return saveSpreadSheets(fn,mask,0,true);
	}
	public List<Saver> saveSpreadSheets(File fn, int mask, int opt) throws IOException {
		return saveSpreadSheets(fn,mask,opt,true);
	}
	


}
