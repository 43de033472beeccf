/*
 * Builds Excel workbooks through Apache POI, and reads workbooks back into USS tables. The cell
 * helpers create typed cells in the protected workbook with preset styles, attach http/https
 * hyperlinks up to a per-sheet cap, and size and filter columns. Because they rely on the workbook
 * and style fields, those fields must be set before use. For reading, loadAsUSS wraps a file or
 * stream in a WorkbookToUSS MediaOp and runs it through Media.executeGridOps. That operation
 * parses the workbook bytes in the Variable into a USS: it finds a header row per sheet, then
 * reads one value per header column for each data row.
 */
package jp.ac.ixteria.db.media;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.content.UFalse;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.content.UTrue;
import jp.ac.ixteria.edb.doc.HTML;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Excel文書作成ユーティリティ(byte配列)
 */
public class UWorkbook {
	static {
		// Runs once at class initialization, before any member of this class can be used.
		ClassUtility.poiXSSFLoader.download();
	}

	/**
	 * Font applied by createDefaultCellStyle; a font missing on the viewing machine is left to the
	 * spreadsheet application.
	 */
	protected static String DEFAULT_FONT_NAME = "メイリオ";
	/**
	 * Converted to twentieths of a point for POI: 12 × 20 = 240.
	 */
	protected static int DEFAULT_FONT_POINT = 12;

	/**
	 * Target of createSheet, setHyperlink, save and write; it must be non-null before those are
	 * called.
	 */
	protected Workbook workbook;
	/**
	 * Used for string cells and as the default style of columns set by setDefaultColumnStyle.
	 */
	protected CellStyle cellStyle_standard;
	protected CellStyle cellStyle_header;
	protected CellStyle cellStyle_numeral;
	/**
	 * Applied to integer cells created by createNumericCell(long).
	 */
	protected CellStyle cellStyle_numeral_3g;
	protected CellStyle cellStyle_numeral_3gf1;
	protected CellStyle cellStyle_numeral_3gf2;
	/**
	 * Applied to real cells created by createNumericCell(double).
	 */
	protected CellStyle cellStyle_numeral_3gf3;
	protected DataFormat dataFormat;

	/**
	 * Each call makes a new style and a new font, both with wrapping text.
	 */
	protected static CellStyle createDefaultCellStyle(Workbook book) {
		CellStyle cstyle = book.createCellStyle();
		Font font = book.createFont();
		font.setFontName(DEFAULT_FONT_NAME);
		font.setFontHeight((short) (DEFAULT_FONT_POINT * 20));
		cstyle.setFont(font);
		cstyle.setWrapText(true);
		return cstyle;
	}

	/**
	 * シート作成
	 * 
	 * @param name
	 *            シート名
	 * @return シート
	 */
	public Sheet createSheet(String name) {
		// Every '/' becomes '-', since Excel rejects '/' in sheet names.
		name = name.replaceAll("/", "-");
		Sheet sheet = workbook.createSheet(name);
		// The hyperlink cap is counted from the most recent createSheet, so each new sheet starts
		// again at zero.
		cnt_hyperlinks = 0;
		sheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
		return sheet;
	}

	/**
	 * シートの定形セルスタイルを設定
	 * 
	 * @param sheet
	 *            シート
	 * @param cols
	 *            行セル数
	 */
	public void setDefaultColumnStyle(Sheet sheet, int cols) {
		// Gives columns 0 to cols-1 the standard style; nothing happens when cols is zero or
		// negative.
		for (int c = 0; c < cols; c++) {
			sheet.setDefaultColumnStyle(c, cellStyle_standard);
		}
	}

	/**
	 * 行作成
	 * 
	 * @param sheet
	 *            シート
	 * @param r
	 *            行番号
	 * @return 行
	 */
	public Row createRow(Sheet sheet, int r) {
		return sheet.createRow(r);
	}

	/**
	 * 表ヘッダ行作成
	 * 
	 * @param sheet
	 *            シート
	 * @param r
	 *            行番号
	 * @param header
	 *            ヘッダ
	 * @return 行
	 */
	public Row createHeader(Sheet sheet, int r, String[] header) {
		Row row = createRow(sheet, r);
		for (int cols = 0; cols < header.length; cols++) {
			createHeaderCell(row, cols, header[cols], null);
		}
		return row;
	}

	/**
	 * 表ヘッダ行作成
	 * 
	 * @param sheet
	 *            シート
	 * @param r
	 *            行番号
	 * @param header
	 *            ヘッダ
	 * @return 行
	 */
	public Row createHeader(Sheet sheet, int r, List<USS.UColumn> header) {
		Row row = createRow(sheet, r);
		int cols = 0;
		// Post-increment places the first header name in column 0.
		for (USS.UColumn col : header) {
			createHeaderCell(row, cols++, col.getName(), null);
		}
		return row;
	}

	/**
	 * ブランクセル作成
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param deco
	 *            セル装飾
	 * @return セル
	 */
	public Cell createBlankCell(Row row, int c, USS.Decoration deco) {
		Cell cell = row.createCell(c, CellType.BLANK);
		// A link is added only when a decoration with non-empty linkto is given; setHyperlink then
		// filters the URL further.
		if (deco != null && TextUtility.textIsValid(deco.linkto) && cell != null) {
			setHyperlink(cell, deco.linkto);
		}
		return cell;
	}

	/**
	 * ブランクセル作成
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @return セル
	 */
	public Cell createBlankCell(Row row, int c) {
		return createBlankCell(row, c, null);
	}

	/**
	 * ヘッダセル作成
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @param deco
	 *            セル装飾
	 * @return セル
	 */
	public Cell createHeaderCell(Row row, int c, String v, USS.Decoration deco) {
		Cell cell = row.createCell(c, CellType.STRING);
		cell.setCellStyle(cellStyle_header);
		// Text that fails textIsValid is stored as an empty string, so the cell is always of
		// string type.
		cell.setCellValue(TextUtility.textIsValid(v) ? v : "");
		if (deco != null && TextUtility.textIsValid(deco.linkto) && cell != null) {
			setHyperlink(cell, deco.linkto);
		}
		return cell;
	}

	/**
	 * ヘッダセル作成
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @return セル
	 */
	public Cell createHeaderCell(Row row, int c, String v) {
		return createHeaderCell(row, c, v, null);
	}

	/**
	 * テキストセル作成
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @param deco
	 *            セル装飾
	 * @return セル
	 */
	public Cell createStringCell(Row row, int c, CharSequence v, USS.Decoration deco) {
		Cell cell = row.createCell(c, CellType.STRING);
		cell.setCellStyle(cellStyle_standard);
		// Only text that passes textIsValid is kept; anything else becomes "".
		cell.setCellValue(TextUtility.textIsValid(v) ? v.toString() : "");
		if (deco != null && TextUtility.textIsValid(deco.linkto) && cell != null) {
			setHyperlink(cell, deco.linkto);
		}
		return cell;
	}

	/**
	 * テキストセル作成
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @return セル
	 */
	public Cell createStringCell(Row row, int c, CharSequence v) {
		return createStringCell(row, c, v, null);
	}

	/**
	 * 数値セル作成（整数）
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @param deco
	 *            セル装飾
	 * @return セル
	 */
	public Cell createNumericCell(Row row, int c, long v, USS.Decoration deco) {
		Cell cell = row.createCell(c, CellType.NUMERIC);
		cell.setCellStyle(cellStyle_numeral_3g);
		// The long is widened to double, so values beyond 2^53 lose precision; for example
		// 9007199254740993 is stored as 9007199254740992.
		cell.setCellValue(v);
		if (deco != null && TextUtility.textIsValid(deco.linkto) && cell != null) {
			setHyperlink(cell, deco.linkto);
		}
		return cell;
	}

	/**
	 * 数値セル作成（整数）
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @return セル
	 */
	public Cell createNumericCell(Row row, int c, long v) {
		return createNumericCell(row, c, v, null);
	}

	/**
	 * 数値セル作成(実数)
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @param deco
	 *            セル装飾
	 * @return セル
	 */
	public Cell createNumericCell(Row row, int c, double v, USS.Decoration deco) {
		Cell cell = row.createCell(c, CellType.NUMERIC);
		// Reals get the 3gf3 style, whereas integers get 3g.
		cell.setCellStyle(cellStyle_numeral_3gf3);
		cell.setCellValue(v);
		if (deco != null && TextUtility.textIsValid(deco.linkto) && cell != null) {
			setHyperlink(cell, deco.linkto);
		}
		return cell;
	}

	/**
	 * 数値セル作成(実数)
	 * 
	 * @param row
	 *            行
	 * @param c
	 *            列番号
	 * @param v
	 *            セル内容
	 * @return セル
	 */
	public Cell createNumericCell(Row row, int c, double v) {
		return createNumericCell(row, c, v, null);
	}

	/**
	 * セルにハイパーリンク設定
	 * 
	 * @param cell
	 *            セル
	 * @param linkto
	 *            URL
	 */
	public void setHyperlink(Cell cell, String linkto) {
		if (cell == null) {
			return;
		}
		if (!TextUtility.textIsValid(linkto)) {
			return;
		}
		if (!linkto.startsWith("http:") && !linkto.startsWith("https:")) {
			return;
		}
		// The counter rises before the URL is checked, so a malformed link also uses up one slot
		// of the cap.
		if (cnt_hyperlinks < MaxHyperlinks) {
			cnt_hyperlinks++;
			try {
				Hyperlink hyperlink = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
				if (hyperlink != null) {
					// The URL is encoded, then run through URL → URI → URL; a string that fails
					// either parse is printed and the cell is left without a link.
					hyperlink.setAddress(new URL(HTML.url_encode(linkto).toString()).toURI().toURL().toString());
					cell.setHyperlink(hyperlink);
				}
			} catch (URISyntaxException | MalformedURLException ex) {
				System.err.println(ex + " : " + linkto);
			}
		}
	}

	/**
	 * Reset by createSheet and checked against MaxHyperlinks in setHyperlink.
	 */
	protected int cnt_hyperlinks = 0;
	protected static final int MaxHyperlinks = 65000;
	/**
	 * Widths are in 1/256 of a character, so 2048 is eight characters and 32768 is 128.
	 */
	protected static final int ColumnMinWidth = 2048;
	protected static final int ColumnMaxWidth = 32768;

	/**
	 * シートのセルサイズを内容に応じて調整
	 * 
	 * @param sheet
	 *            シート
	 * @param cols
	 *            行セル数
	 */
	public void autoSizeColumn(Sheet sheet, int cols) {
		// Each column is auto-sized, raised to at least ColumnMinWidth, widened by half and
		// capped. For example, 1000 → 2048 → 3072, and 30000 → 45000 → 32768. Because the minimum
		// is applied first, no column ends up narrower than 3072.
		for (int c = 0; c < cols; c++) {
			sheet.autoSizeColumn(c);
			int wid = sheet.getColumnWidth(c);
			if (wid < ColumnMinWidth) {
				wid = ColumnMinWidth;
			}
			wid = wid * 3 / 2;
			if (wid >= ColumnMaxWidth) {
				wid = ColumnMaxWidth;
			}
			sheet.setColumnWidth(c, wid);
		}
	}

	/**
	 * シートに自動フィルタ設定
	 * 
	 * @param sheet
	 *            シート
	 * @param cols
	 *            行セル数
	 */
	public void setAutoFilter(Sheet sheet, int cols) {
		// The filter covers row 0, columns 0 to cols-1, so it assumes the header is in the first
		// row; with cols ≤ 0 no filter is set.
		if (cols > 0) {
			sheet.setAutoFilter(new CellRangeAddress(0, 0, 0, cols - 1));
		}
	}

	/**
	 * 文書ファイルを保存
	 * 
	 * @param file
	 *            文書ファイル
	 * @return true if succeeded
	 * @throws IOException
	 *             例外
	 */
	public boolean save(File file) throws IOException {
		File tmp = new File(file + ".tmp");
		if (tmp == null) {
			return false;
		}

		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
		workbook.write(out);
		out.close();
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return true;
	}

	/**
	 * 文書をストリームに出力
	 * 
	 * @param out
	 *            出力ストリーム
	 * @return true if succeeded
	 * @throws IOException
	 *             例外
	 */
	public boolean write(OutputStream out) throws IOException {
		// The stream is not closed here; the caller keeps ownership of it.
		workbook.write(out);
		return true;
	}

	/**
	 * NUMERIC cells are cut to a long, so 3.7 reads as "3", but a formula with a cached 3.7 reads
	 * as "3.7". Date cells are NUMERIC and come back as serial numbers. Blank, error and null
	 * cells give "".
	 */
	protected static String getCellString(Cell cell) {
		if (cell == null) {
			return "";
		}

		String s = "";
		switch (cell.getCellType()) {
		case NUMERIC:
			s = "" + (long) cell.getNumericCellValue();
			break;
		case BOOLEAN:
			s = "" + cell.getBooleanCellValue();
			break;
		case STRING:
			s = cell.getStringCellValue();
			break;
		case FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case NUMERIC:
				s = "" + cell.getNumericCellValue();
				return s;
			case BOOLEAN:
				s = "" + cell.getBooleanCellValue();
				return s;
			case STRING:
				s = cell.getStringCellValue();
				return s;
			default:
				return s;
			}
		default:
			return s;
		}
		return s;
	}

	/**
	 * Same type mapping as getCellString, but as UObject values: numbers become UReal at full
	 * precision, booleans UTrue or UFalse, text UString, and anything else UNull.
	 */
	protected static UObject getCellObject(Cell cell) {
		if (cell == null) {
			return new UNull();
		}
		UObject s = new UNull();
		switch (cell.getCellType()) {
		case NUMERIC:
			s = new UReal(cell.getNumericCellValue());
			break;
		case BOOLEAN:
			s = (cell.getBooleanCellValue()) ? new UTrue() : new UFalse();
			break;
		case STRING:
			s = new UString(cell.getStringCellValue());
			break;
		case FORMULA:
			switch (cell.getCachedFormulaResultType()) {
			case NUMERIC:
				s = new UReal(cell.getNumericCellValue());
				return s;
			case BOOLEAN:
				s = cell.getBooleanCellValue() ? new UTrue() : new UFalse();
				return s;
			case STRING:
				s = new UString(cell.getStringCellValue());
				return s;
			default:
				return s;
			}
		default:
			return s;
		}
		return s;
	}

	/**
	 * Adds one column per cell from coff to cells-1; a missing cell still adds an empty-named
	 * column, so column positions stay aligned. The row must not be null.
	 */
	private static void loadHeaderValues(USS.USheet usheet, Row row, int coff, int cells) {
		for (int c = coff; c < cells; c++) {
			String v = "";
			Cell cell;

			cell = row.getCell(c);
			if (cell != null) {
				v = getCellString(cell);
				if (v == null) {
					v = "";
				}
				v = v.replaceAll("\n", " ").trim();
			}
			usheet.createColumn(v);
		}
	}

	/**
	 * A null row gives a run of empty strings, one per column, matching the header width.
	 */
	private static void loadColumnValues(USS.URow urow, Row row, int coff, int cells) {
		for (int c = coff; c < cells; c++) {
			String v = "";
			Cell cell;

			cell = (row != null) ? row.getCell(c) : null;
			if (cell != null) {
				v = getCellString(cell);
				if (v == null) {
					v = "";
				}
				v = v.replaceAll("\n", " ").trim();
			}
			urow.addValue(v);
		}
	}

	/**
	 * A null row gives UNull for every column, so blank spreadsheet rows still produce full-width
	 * USS rows.
	 */
	private static void loadColumnValueObjects(USS.URow urow, Row row, int coff, int cells) {
		for (int c = coff; c < cells; c++) {
			UObject v = new UNull();
			Cell cell;

			cell = (row != null) ? row.getCell(c) : null;
			if (cell != null) {
				v = getCellObject(cell);
				if (v == null) {
					v = new UNull();
				}
			}
			urow.addValue(v);
		}
	}

	/*
	 * Workbook => USS
	 */
	private static USS inWorkbookToUSS(InputStream in, int tsheet, int skiprows, String tvalue, int coffset)
			throws IOException {
		// tsheet 0 reads every sheet; any other value picks the 1-based sheet tsheet.
		USS uss = new USS();

		/*
		 * ブック
		 */
		Workbook book = WorkbookFactory.create(in);
		if (book == null) {
			return uss; // 入力ファイルエラー
		}

		int sheets = book.getNumberOfSheets();
		// A sheet number past the end returns an empty USS with no sheets.
		if (tsheet > sheets) {
			return uss; // 指定シートが存在しない
		}

		for (int sno = 0; sno < sheets; sno++) {
			/*
			 * シート
			 */
			if (tsheet == 0 || (tsheet - 1) == sno) { // シート指定あり？
				String sheetName = book.getSheetName(sno);
				USS.USheet usheet = uss.createSheet(sheetName);

				Sheet sheet = book.getSheetAt(sno);
				// getLastRowNum is a 0-based index, so the loop below runs to it inclusive.
				int rows = sheet.getLastRowNum();
				if (rows > skiprows) {
					boolean headerIsDefined = false;
					int cells = 0;
					int nullrows = 0;

					// Rows before skiprows are ignored. The first non-null row after them becomes
					// the header, unless tvalue is set. In that case rows are skipped until one
					// whose cell at coffset reads exactly tvalue. For example, with skiprows 2,
					// tvalue "ID" and coffset 1, the first row from index 2 with "ID" in column B
					// becomes the header.
					for (int r = skiprows; r <= rows; r++) {
						/*
						 * タブロー
						 */
						Row row = sheet.getRow(r);
						if (row == null) {
							if (headerIsDefined) {
								// Empty rows after the header are counted and emitted only when a
								// later row has data, so trailing empty rows are dropped.
								nullrows++;
							}
							continue;
						}

						if (!headerIsDefined) {
							/*
							 * ヘッダ
							 */
							cells = row.getLastCellNum();
							if (TextUtility.textIsValid(tvalue)) {
								// ヘッダの先頭セル値によるテーブル指定あり
								Cell cell = row.getCell(coffset);
								if (cell == null) {
									continue;
								}
								String v = getCellString(cell);
								if (!tvalue.equals(v)) {
									continue;
								}
							}
							loadHeaderValues(usheet, row, coffset, cells);
							headerIsDefined = true;
							continue;
						}

						/*
						 * 通常行
						 */
						for (int n = 0; n < nullrows; n++) {
							// Emits the empty rows counted so far, so row positions match the
							// sheet between the header and this row.
							loadColumnValueObjects(usheet.createRow(), null, coffset, cells);
						}
						nullrows = 0;
						loadColumnValueObjects(usheet.createRow(), row, coffset, cells);
					}
				}
			}
		}
		return uss;
	}

	/*
	 * byte[] => Workbook => USS
	 */
	private static USS baWorkbookToUSS(byte[] ba, int tsheet, int skiprows, String tvalue, int coffset)
			throws IOException {
		return inWorkbookToUSS(new ByteArrayInputStream(ba), tsheet, skiprows, tvalue, coffset);
	}

	/**
	 * ワークブック読み込みUSS変換(入力ストリーム)
	 * 
	 * @param in
	 *            入力ストリーム
	 * @param tsheet
	 *            テーブルシート番号
	 * @param skiprows
	 *            ヘッダまでのスキップ行数
	 * @param tvalue
	 *            指定ヘッダ内容の存在をテーブルの信号とする(nullならヘッダとみなす)
	 * @param coffset
	 *            ヘッダまでのスキップ列数
	 * @return USS変換文書
	 * @throws IOException
	 *             例外
	 */
	public static USS loadAsUSS(InputStream in, int tsheet, int skiprows, String tvalue, int coffset)
			throws IOException {
		// Returns null when the grid task fails; the error is printed rather than thrown.
		return (new WorkbookToUSS(in, tsheet, skiprows, tvalue, coffset)).convert();
	}

	/**
	 * ワークブック読み込みUSS変換(ファイル)
	 * 
	 * @param file
	 *            入力ファイル
	 * @param tsheet
	 *            テーブルシート番号
	 * @param skiprows
	 *            ヘッダまでのスキップ行数
	 * @param tvalue
	 *            指定ヘッダ内容の存在をテーブルの信号とする(nullならヘッダとみなす)
	 * @param coffset
	 *            ヘッダまでのスキップ列数
	 * @return USS変換文書
	 * @throws IOException
	 *             例外
	 */
	public static USS loadAsUSS(File file, int tsheet, int skiprows, String tvalue, int coffset) throws IOException {
		return (new WorkbookToUSS(file, tsheet, skiprows, tvalue, coffset)).convert();
	}

	/**
	 * Holds either a file or a stream as the source, plus the parsing parameters. convert builds a
	 * Variable from that source and runs this operation and ClearByteArray as one task, then
	 * returns the USS left in the Variable.
	 */
	private static class WorkbookToUSS extends MediaOp implements Serializable {
		File file;
		InputStream in;
		int tsheet;
		int skiprows;
		String tvalue;
		int coffset;

		public WorkbookToUSS(File f, int ts, int sr, String tv, int co) {
			// Both sources are cleared before one is set, so convert picks the file whenever it
			// was given one.
			file = null;
			in = null;
			file = f;
			tsheet = ts;
			skiprows = sr;
			tvalue = tv;
			coffset = co;
		}

		public WorkbookToUSS(InputStream i, int ts, int sr, String tv, int co) {
			file = null;
			in = null;
			in = i;
			tsheet = ts;
			skiprows = sr;
			tvalue = tv;
			coffset = co;
		}

		@Override
		public boolean doOperation(Variable var, PrintWriter err) throws RMGridException {
			try {
				// Reads the workbook from the Variable's byte array, so the Variable must already
				// hold the bytes.
				var.setUSS(baWorkbookToUSS(var.getByteArray(), tsheet, skiprows, tvalue, coffset));
			} catch (IOException ex) {
				throw new RMGridException(ex);
			}
			return true;
		}

		public USS convert() throws IOException {
			USS uss = null;

			try {
				MediaOps task;
				if (file != null) {
					task = new MediaOps(new Variable(file));
				} else {
					// After the stream is handed to the Variable, the field is cleared so this
					// operation no longer refers to it.
					task = new MediaOps(new Variable(in));
					in = null;
				}
				// Order matters: this operation parses the bytes first, then ClearByteArray drops
				// them. The reverse order would leave nothing to parse.
				task.addOp(this, new MediaOp.ClearByteArray());
				Variable var = Media.executeGridOps(task);
				if (var == null || var.isError()) {
					// Thrown only so the catch below prints it; in that case convert returns null.
					throw new RMGridException("Failed to convert workbook to USS.");
				}
				uss = var.getUSS();
			} catch (RMGridException ex) {
				System.err.println(ex);
			}
			return uss;
		}
	}

}
