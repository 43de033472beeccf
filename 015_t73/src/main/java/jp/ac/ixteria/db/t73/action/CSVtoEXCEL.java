/*
 * Converts CSV files found under the action's folder into .xls workbooks. doAction locks the
 * realm, sweeps dependencies and walks the folder through executeTaskFolder, which recurses into
 * subfolders only when processSubFolder is true. For each CSV whose workbook is missing or older,
 * doConversion decodes the file as MS932 text and hands it to Converter. Converter parses the text
 * with the Excel CSV format into sheets named CSV, CSV1, CSV2 and so on. Only when the save
 * succeeds is the workbook stamped with the CSV's time, registered as depending on it and queued
 * for processing.
 */
package jp.ac.ixteria.db.t73.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.t73.T73Workbook;
import jp.ac.ixteria.db.utlf.content.UDict;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class CSVtoEXCEL extends T73Action implements Serializable, T73.T73StatusListener {

	public static final String TYPE = "CSV-EXCEL変換";
	@Override
	public String getActionType() {
		return TYPE;
	}
	@Override
	public String getActionDescription() {
		return "フォルダに登録されたCSVファイルをエクセルに変換します．";
	}
	
	private static final char CSV_DELIM = ',';
	private static final char CSV_QUOTE = '"';
	
	public CSVtoEXCEL(String name, UDict dict, T73File cause) {
		super(name, dict, cause);
	}

	@Override
	public String getActionDocumentURL() {
		return T73.getDocumentURL()+"actions/CSVtoExcel.html";
	}
	
	/**
	 * フォルダ内にあるオリジナルを処理する．
	 * 
	 * @param realm realm
	 * @param folder フォルダ
	 */
	private void executeTaskFolder(T73Realm realm,T73File folder){
		String[] list = folder.sortedList();
		for(String fn : list){
			T73File file = new T73File(folder,fn);
			if(file.isDirectory()){
				if(processSubFolder.isTrue()) executeTaskFolder(realm,file);
			} else {
				if(isIgnoreFileForAction(file)) continue;
				String ext = file.getExtension();
				// The extension test ignores case, so "CSV" and "Csv" files are converted as well.
				if(TextUtility.textIsValid(ext) && "csv".equalsIgnoreCase(ext)){
					// Files whose dependency chain is deeper than the realm's replication limit
					// are skipped.
					if(realm.getDependenciesDepth(file)>realm.maxReplicationDepth) continue;
					T73File xlsFile = file.replaceExtension("xls");
					Set<T73File> products = realm.getProducts(xlsFile);
					// Skips the CSV when the realm lists it among the products of its own target
					// workbook, so neither file is rebuilt from the other in a loop.
					if(products.contains(file)) continue;
					if(!xlsFile.exists() || xlsFile.lastModified()-file.lastModified()<0){
						printOpening(System.err,file.toString());
						doConversion(realm, file, xlsFile);
						printEnding(System.err);
					}
				}
			}
		}
	}
	
	/**
	 * Action実行．
	 */
	@Override
	public void doAction(T73Realm realm){
		// The lock spans the whole walk, and the finally block releases it even on the early
		// return for a missing folder.
		lockRealm(realm,true);
		try {
			sweepDepends(realm);
			T73File folder = getFolder();
			if(!folder.exists()) return;
			executeTaskFolder(realm,folder);
		} finally {
			unlockRealm(realm,true);
		}
	}

	/**
	 * CSV変換の実処理
	 * 
	 * @param realm realm
	 * @param src CSVファイル
	 * @param dst 出力先ファイル
	 */
	private void doConversion(T73Realm realm,T73File src,T73File dst){
		src.replicateTo(dst, false, true);
		try {
			// The whole file is read into memory and decoded as MS932, so files in other encodings
			// decode wrongly.
			String body = new String(IOUtility.fileToByteArray(src.getUnixFile()),IOUtility.CS_MS932);
			if(new Converter(new StringBuilder(body)).save(dst)){
				dst.setLastModified(src.lastModified());
				realm.registerDepends(dst, src, "action", getName(), cause);
				realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, dst, uid));
			}
		} catch (IOException ex) {
			// An I/O failure is only logged, and nothing is registered or queued for that file.
			System.err.println(ex);
		}
	}
	
	/**
	 * Workbook createorの実装
	 */
	private static class Converter extends T73Workbook.WorkbookCreator {

		StringBuilder csvBody;
		
		/**
		 * コンストラクター
		 * 
		 * @param src CSV body
		 */
		Converter(StringBuilder src){
			csvBody = src;
			// Trimming drops the builder's spare capacity, because the body is held for the life
			// of the converter.
			if(csvBody != null) csvBody.trimToSize();
		}
		
		/**
		 * Workbookを作成する．
		 */
		@Override
		public T73Workbook createWorkbook(PrintWriter err) {
			if(csvBody==null) return null;
			// CRLF is replaced before lone CR. In the reverse order each CRLF would become two
			// newlines and produce empty records.
			String csv = Pattern.compile("\r\n").matcher(csvBody).replaceAll("\n").replaceAll("\r", "\n");
			try(CSVParser csvp = new CSVParser(new StringReader(csv),CSVFormat.EXCEL)){
				T73Workbook book = new T73Workbook();
				Sheet sheet = book.createSheet("CSV");
				int rows = 0;
				int sno = 1;
				String[] header = null;
				for(CSVRecord rec : csvp){
					// The first record becomes the header, and its length sets how many columns
					// are styled, sized and filtered.
					if(header==null){
						ArrayList<String> values = new ArrayList<>();
						for(String v : rec) values.add(v);
						header = values.toArray(new String[0]);
						book.setDefaultColumnStyle(sheet, header.length);
						book.createHeader(sheet, rows++, header);
					} else {
						Row row = book.createRow(sheet, rows++);
						int cols = 0;
						for(String v : rec) book.createStringCell(row, cols++, v);
						// シートの行数上限に達したら次のシートへ
						if(rows>=65536){
							book.autoSizeColumn(sheet, header.length);
				  			book.setAutoFilter(sheet, header.length);
				  			rows = 0;
				  			sheet = book.createSheet("CSV"+(sno++));
							book.setDefaultColumnStyle(sheet, header.length);
				  			book.createHeader(sheet,rows++,header);
						}
					}
				}
				// Input with no records yields no workbook.
				if(header==null) return null;
				book.autoSizeColumn(sheet, header.length);
	  			book.setAutoFilter(sheet, header.length);
				return book;
			} catch (IOException ex) {
				// Parse and read errors go to the supplied writer, and the method then returns
				// null.
				err.println(ex);
			}
			return null;
		}
	}
	
}
