/*
 * Reads legacy binary .xls workbooks with Apache POI HSSF into string tables, and writes a string
 * table back out as a one-sheet .xls. The three readers share one cell-to-text conversion:
 * booleans become "1"/"0", numbers lose a trailing ".0", and the two list-returning readers also
 * turn date cells into year/month/day text. Those two readers fall back to XMLtoarray when POI
 * cannot read the file, which handles Excel's XML spreadsheet format. All methods are static and
 * stateless, and errors are printed rather than thrown.
 */
package jp.ac.ixteria.edb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DateUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EDB用のExcelユーティリティ
 */
public class EdbExcel {

	/**
	 * Excel 解析
	 *
	 * @param file 対象ファイル
	 * @return テーブル情報
	 */
	public static String[][] parse(File file){
		// contents stays null when no row yields any entry or reading fails, so callers must check
		// for null rather than an empty array.
		String[][] contents = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file.getPath());
			POIFSFileSystem fs = new POIFSFileSystem(fis);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			int sheets = wb.getNumberOfSheets();
			List<String[]> totalList = new ArrayList<>();
			// Rows from every sheet go into one list, so sheet boundaries are lost in the result.
			for (int sheetIdx = 0; sheetIdx < sheets; sheetIdx++) {
				HSSFSheet sheet = wb.getSheetAt(sheetIdx);
				int firstRow = sheet.getFirstRowNum();
				int lastRow = sheet.getLastRowNum();
				for(int rowIdx = firstRow; rowIdx <= lastRow; rowIdx++){
					HSSFRow row = sheet.getRow(rowIdx);
					if (row != null) {
						int firstCell = row.getFirstCellNum();
						int lastCell = row.getLastCellNum();
						List<String> colList = new ArrayList<>();
						for(int cellIdx = firstCell, icell = 0; cellIdx <= lastCell; cellIdx++, icell++){
							String data = "";
							HSSFCell cell = row.getCell(cellIdx);
							// A missing cell becomes an empty string, but cell types other than
							// boolean, numeric and string fall to the default branch and add no
							// entry at all.
							if (cell == null) {
								colList.add("");
								continue;
							}
							switch (cell.getCellType()){
								case BOOLEAN:
									boolean bdata = cell.getBooleanCellValue();
									data = bdata ? "1" : "0";
									colList.add(data);
									break;
								case NUMERIC:
									double ddata = cell.getNumericCellValue();
									// Negative zero compares equal to 0.0, so this branch also
									// yields "0" instead of "-0.0".
									if(ddata == 0.0 ){
										data="0";
									}else {
										data=String.valueOf(ddata);
									}
									// Whole numbers drop their fraction, for example 42.0 gives
									// "42.0" from String.valueOf and then "42".
									if(data.endsWith(".0")){
										data = data.replaceAll("\\Q.0", "");
									}
									if((data.length() > 2)&&(data.charAt(data.length()-2) == 'E')){
										data = data.replaceAll("\\Q.","");
										data = data.substring(0, data.length()-2);
									}
									colList.add(data);
									break;
								case STRING:
									data = cell.getRichStringCellValue().getString();
									colList.add(data);
									break;
								default:
									break;
							}
						}
						// Rows that produced no entries are left out of the table.
						if(colList.size() > 0){
							String colDatas[] = colList.toArray(new String[colList.size()]);
							totalList.add(colDatas);
						}
					}
				}
			}
			if (totalList != null && totalList.size() > 0) {
				contents = totalList.toArray(new String[totalList.size()][]);
			}
		} catch (Exception ex) {
			// Any failure discards rows already read and returns null after printing the
			// exception.
			contents = null;
			System.out.println("array: " + ex);
		} finally {
			// The stream is closed in finally; an error here is only printed.
			try {
				fis.close();
			} catch (Exception ex) {
				System.out.println("array: " + ex);
			}
		}
		return contents;
	}


	/**
	 * Excel 解析
	 *
	 * @param file 対象ファイル
	 * @return テーブル情報
	 */
	public static List<String> parsetoarray(File file) {
		// Builds one comma-joined line per row, ending in a newline, across all sheets; on any
		// failure the file is reread through XMLtoarray instead.
		List<String> contents = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file.getPath());
			POIFSFileSystem fs = new POIFSFileSystem(fis);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			int sheets = wb.getNumberOfSheets();
			contents = new ArrayList<>();
			for (int sheetIdx = 0; sheetIdx < sheets; sheetIdx++) {
				HSSFSheet sheet = wb.getSheetAt(sheetIdx);
				int firstRow = sheet.getFirstRowNum();
				int lastRow = sheet.getLastRowNum();
				for(int rowIdx = firstRow; rowIdx <= lastRow; rowIdx++){
					HSSFRow row = sheet.getRow(rowIdx);
					if (row != null) {
						int firstCell = row.getFirstCellNum();
						int lastCell = row.getLastCellNum();
						StringBuilder sb = new StringBuilder();
						for(int cellIdx = firstCell; cellIdx <= lastCell; cellIdx++){
							String data = "";
							HSSFCell cell = row.getCell(cellIdx);
							// A null cell is skipped without adding a comma, so later values shift
							// one column left in the line.
							if (cell == null) {
								continue;
							}
							switch (cell.getCellType()){
								case BOOLEAN:
									boolean bdata = cell.getBooleanCellValue();
									data = bdata ? "1" : "0";
									break;
								case NUMERIC:
									double ddata = cell.getNumericCellValue();
									// Date-formatted numbers become year/month/day in the system
									// default zone without zero padding, so March 5 gives month 3
									// and day 5.
									if(DateUtil.isCellDateFormatted(cell)){
										LocalDateTime dt = LocalDateTime.ofInstant(cell.getDateCellValue().toInstant(), ZoneId.systemDefault());
										data = dt.getYear() + "/" + dt.getMonthValue() + "/" + dt.getDayOfMonth();
									}else{
										if(ddata == 0.0 ){
											data="0";
										}else {
											data=String.valueOf(ddata);
										}
										if(data.endsWith(".0")){
											data = data.replaceAll("\\Q.0", "");
										}
										if((data.length() > 2)&&(data.charAt(data.length()-2) == 'E')){
											data = data.replaceAll("\\Q.","");
											data = data.substring(0, data.length()-2);
										}
									}
									break;
								case STRING:
									String str = cell.getRichStringCellValue().getString();
									// Embedded quotes are doubled in CSV style, so He said "hi"
									// becomes He said ""hi"".
									str = str.replaceAll("\"", "\"\"");
									// split drops trailing empty pieces, so "a\nb" gives two
									// pieces and is wrapped in quotes, while "a\n" gives one piece
									// and stays unquoted.
									if(str.split("\\Q\n").length > 1){
										data = "\"" + str + "\"";
									}else{
										data = str;
									}
									break;
								default:
									data="";
									break;
							}
							sb.append(data);
							// The comma goes between cells and is not written after the cell at
							// lastCell.
							if(cellIdx != lastCell)
								sb.append(",");
						}
						sb.append("\n");
						contents.add(sb.toString());
					}
				}
			}
		}catch (Exception ex){
			// Any exception, including input that is not binary .xls, switches to XML parsing with
			// a comma delimiter; the finally block still runs before this return.
			contents = XMLtoarray(file,',');
			return contents;
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
				System.out.println("parsetoarray: " + ex);
			}
		}
		return contents;
	}


	/**
	 * Excel 解析
	 *
	 * @param file 対象ファイル
	 * @return テーブル情報
	 */
	public static List<List<String>> parseToArray(File file) {
		// Returns one list of cell strings per row, so each position matches a cell rather than a
		// joined line; cell text is converted as in parsetoarray.
		List<List<String>> contents = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file.getPath());
			POIFSFileSystem fs = new POIFSFileSystem(fis);
			HSSFWorkbook wb = new HSSFWorkbook(fs);
			int sheets = wb.getNumberOfSheets();
			contents = new ArrayList<>();
			for (int sheetIdx = 0; sheetIdx < sheets; sheetIdx++) {
				HSSFSheet sheet = wb.getSheetAt(sheetIdx);
				int firstRow = sheet.getFirstRowNum();
				int lastRow = sheet.getLastRowNum();
				for(int rowIdx = firstRow; rowIdx <= lastRow; rowIdx++){
					HSSFRow row = sheet.getRow(rowIdx);
					if (row != null) {
						int firstCell = row.getFirstCellNum();
						int lastCell = row.getLastCellNum();
						List<String> line = new ArrayList<String>();
						// Leading empty strings keep list indexes equal to sheet column indexes,
						// for example firstCell 2 adds two "" entries before the first value.
						for(int i=0;i<firstCell;i++)
							line.add("");
						for(int cellIdx = firstCell; cellIdx <= lastCell; cellIdx++){
							String data = "";
							HSSFCell cell = row.getCell(cellIdx);
							// Unlike parsetoarray, a null cell keeps its slot as an empty string.
							if(cell == null){
								line.add("");
								continue;
							}
							switch (cell.getCellType()){
								case BOOLEAN:
									boolean bdata = cell.getBooleanCellValue();
									data = bdata ? "1" : "0";
									break;
								case NUMERIC:
									double ddata = cell.getNumericCellValue();
									if(DateUtil.isCellDateFormatted(cell)){
										LocalDateTime dt = LocalDateTime.ofInstant(cell.getDateCellValue().toInstant(), ZoneId.systemDefault());
										data = dt.getYear() + "/" + dt.getMonthValue() + "/" + dt.getDayOfMonth();
									}else{
										if(ddata == 0.0 ){
											data="0";
										}else {
											data=String.valueOf(ddata);
										}
										if(data.endsWith(".0")){
											data = data.replaceAll("\\Q.0", "");
										}
										if((data.length() > 2)&&(data.charAt(data.length()-2) == 'E')){
											data = data.replaceAll("\\Q.","");
											data = data.substring(0, data.length()-2);
										}
									}
									break;
								case STRING:
									String str = cell.getRichStringCellValue().getString();
									str = str.replaceAll("\"", "\"\"");
									if(str.split("\\Q\n").length > 1){
										data = "\"" + str + "\"";
									}else{
										data = str;
									}
									break;
								default:
									data="";
									break;
							}
							line.add(data);
						}
						// A row is added even when every entry is empty.
						contents.add(line);
					}
				}
			}
		}catch (Exception ex){
			// On fallback the whole XML result becomes a single inner list, so each element is a
			// comma-joined row line, not a cell.
			contents =  new ArrayList<List<String>>();
			contents.add(XMLtoarray(file,','));
			return contents;
		} finally {
			try {
				fis.close();
			} catch (Exception ex) {
				System.out.println("parsetoarray: " + ex);
			}
		}
		return contents;
	}
	/**
	 * Excel (XML形式) 解析
	 *
	 * @param file 対象ファイル
	 * @param delimiter 区切り文字
	 * @return 行ごとのテキスト
	 */
	public static List<String> XMLtoarray(File file, char delimiter) {
		// Each cell's text is followed by the delimiter, including the last cell, so cells a and
		// b,c give the line a,"b,c", with a trailing comma.
		List<String> contents = new ArrayList<>();
		try {
			Document doc = XMLUtility.xmlCreateBuilder(false, false, false, null).parse(file);
			Element root = doc.getDocumentElement();
			// Prefixed element names are tried first, then unprefixed ones, so both forms of the
			// XML spreadsheet are read.
			NodeList rlist = root.getElementsByTagName("ss:Row");
			if(rlist.getLength() == 0){
				rlist = root.getElementsByTagName("Row");
			}
			for(int r = 0; r < rlist.getLength(); r++){
				StringBuilder line = new StringBuilder();
				Element row = (Element)rlist.item(r);
				NodeList clist = row.getElementsByTagName("ss:Cell");
				if(clist.getLength() == 0){
					clist = row.getElementsByTagName("Cell");
				}
				for(int c = 0; c < clist.getLength(); c++){
					Element element = (Element)clist.item(c);
					NodeList titleList = element.getElementsByTagName("ss:Data");
					if(titleList.getLength() == 0){
						titleList = element.getElementsByTagName("Data");
					}
					// A cell with no Data element leaves title null; the resulting exception ends
					// parsing and the rows gathered so far are returned.
					Element title = (Element)titleList.item(0);
					if(title.hasChildNodes() && title.getFirstChild().getNodeType() == Node.TEXT_NODE){
						String str = title.getFirstChild().getNodeValue();
						// Text containing the delimiter is wrapped in quotes; quotes inside it are
						// not doubled.
						if(str.indexOf(delimiter) < 0){
							line.append(str);
						}else{
							line.append("\"");
							line.append(str);
							line.append("\"");
						}
						line.append(delimiter);
					}else{
						// A cell with no text child still writes the delimiter, keeping column
						// positions.
						line.append(delimiter);
					}
				}
				contents.add(line.toString());
			}
		} catch (Exception e) {
			// Parse errors are printed, and the list holds whatever rows were completed before the
			// failure.
			e.printStackTrace();
		}
		return contents;
	}
	/**
	 * ファイル保存
	 * @param file ファイル
	 * @param ws ワークシート名
	 * @param contents 内容
	 */
	public static void saveXLS(File file,String ws,String[][] contents){
		// A null table returns at once and no file is created.
		if (contents == null) {
			return;
		}
		try {
			HSSFWorkbook wb = new HSSFWorkbook();
			FileOutputStream fileOut = new FileOutputStream(file.getPath());
			HSSFSheet sheet1 = wb.createSheet();
			// The workbook has exactly one sheet, at index 0, named by ws.
			wb.setSheetName(0, ws);
			for (int row = 0; row < contents.length; row++) {
				HSSFRow trow = sheet1.createRow(row);
				for (int col = 0; col < contents[row].length; col++) {
					HSSFCell cell = trow.createCell(col);
					// null, empty and the literal text "null" are all written as empty text cells.
					if (contents[row][col] == null
							|| contents[row][col].equals("")
							|| contents[row][col].equals("null")) {
						cell.setCellValue(new HSSFRichTextString(""));
					} else {
						// Values that pass TextUtility's numeric checks are stored as number
						// cells; all others are stored as rich text.
						if (TextUtility.textIsInteger(contents[row][col])) {
							cell.setCellValue(Integer.parseInt(contents[row][col]));
						}
						if (TextUtility.textIsReal(contents[row][col])) {
							cell.setCellValue(Double.parseDouble(contents[row][col]));
						} else {
							cell.setCellValue(new HSSFRichTextString(contents[row][col]));
						}
					}
				}
			}
			wb.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * ファイル保存
	 * @param file ファイル
	 * @param contents 内容
	 */
	public static void saveXLS(File file,String[][] contents){
		// Saves using the sheet name "Sheet1".
		saveXLS(file,"Sheet1",contents);
	}
}
