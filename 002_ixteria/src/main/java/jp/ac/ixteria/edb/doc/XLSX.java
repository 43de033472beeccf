/*
 * Writes EDB content as an Excel .xlsx workbook through POI's XSSF classes, supplying the
 * format-specific steps of POISS. Class initialization first calls the XSSF loader's download.
 * workbookBegin creates the workbook that createSheet needs. Each sheet context places rows and
 * then cells, and rich text takes its base font from the cell that createCell last set.
 */
package jp.ac.ixteria.edb.doc;

import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.ClassUtility;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSX extends POISS<XSSFWorkbook, XSSFSheet, XSSFRow, XSSFCell> {
	/**
	 * XLSXのDML名
	 */
	public static final String engineDMLName = "XLSX";
	@Override public String engineGetDML() { return engineDMLName; }
	@Override public Set<String> engineGetDMLSet() {
		Set<String> s_dml = super.engineGetDMLSet();
		s_dml.add("XLSX");
		return s_dml;
	}

	@Override public String engineGetDefaultFileExtension() {
		return "xlsx";
	}

	static { ClassUtility.poiXSSFLoader.download(); }

	/**
	 * 指定したRGB値に最も近いExcelの色インデックスを求める.
	 * DefaultIndexedColorMapを参照する.
	 * @param rgb RGB値
	 * @return 色インデックス
	 */
	@Override
	short getNearestColorIndex(int rgb) {
		// Scans every IndexedColors entry and skips those without a default RGB; black at 768
		// stays when nothing scores lower, and a distance of 0 returns immediately.
		short nearIndex = IndexedColors.BLACK.getIndex();
		double distance = 256 * 3;
		for(IndexedColors iColor : IndexedColors.values()) {
			short idx = iColor.getIndex();
			byte[] rgb8 = DefaultIndexedColorMap.getDefaultRGB(idx);
			if (rgb8 != null) {
				// Java bytes are signed, so &0xff turns (byte)0xFF from -1 into 255 before the
				// channels are packed as 0xRRGGBB.
				double d = colorDistance(rgb, ((rgb8[0]&0xff)<<16)|((rgb8[1]&0xff)<<8)|(rgb8[2]&0xff));
				if (d < distance) {
					nearIndex = idx;
					distance = d;
				}
				if (distance == 0.0) return nearIndex;
			}
		}
		return nearIndex;
	}
	
	/**
	 * 現在のワークブック
	 */
	protected XSSFWorkbook xssfWorkbook;
	@Override protected void workbookBegin() {
		// The inherited field and the typed field share one workbook instance.
		this.workbook = this.xssfWorkbook = new XSSFWorkbook();
	}
	@Override protected void workbookEnd() {
	}
	
	/**
	 * 処理中シート情報
	 */
	protected class XSheetContext extends SheetContext {
		/**
		 * シートを生成・参照し処理中シート情報を生成する
		 * @param w 印刷幅
		 * @param ws 列幅
		 */
		XSheetContext(double w, double[] ws) {
			super(w, ws);
		}
		/**
		 * 行を生成(または参照)する.
		 * @return 生成(参照)された行
		 */
		@Override XSSFRow createRow() {
			// An existing row at rowCount is reused when the last row index reaches rowCount and
			// the row is present; otherwise a new row is created at rowCount.
			if (sheet.getLastRowNum() >= rowCount && sheet.getRow(rowCount) != null) {
				row = sheet.getRow(rowCount);
			} else {
				row = sheet.createRow(rowCount);
			}
			// The cell cursor restarts at 0, and merged cells for this row index are prepared
			// before any cell is placed.
			cellCount = 0;
			prepareMergedCells(rowCount);
			return (XSSFRow)row;
		}
		/**
		 * 現在位置に新しい位置にセルを生成する.
		 * またセルの結合を登録する.
		 * @param rows セル結合の行数
		 * @param cols セル結合の列数
		 * @return 生成した新しいセル
		 */
		@Override XSSFCell createCell(int rows, int cols) {
			// Reuses the cell when cellCount is below getLastCellNum, which is one past the last
			// index, for example 3 for cells 0..2.
			if (row.getLastCellNum() > cellCount) {
				cell = row.getCell(cellCount);
			} else {
				cell = row.createCell(cellCount);
			}
			// A 1x1 cell registers no merge; larger spans start at row rowCount - 1 and column
			// cellCount, and cellCount is not advanced here.
			if (rows > 1 || cols > 1) {
				addCellMergeRegion(rowCount - 1, cellCount, rows, cols);
			}
			return (XSSFCell)cell;
		}
	}
	
	/**
	 * 現在の表に対応するシートを生成する
	 * @return 生成されたシート
	 */
	@Override XSSFSheet createSheet() {
		// Without a workbook, the earlier context and its sheet remain in use.
		if (xssfWorkbook != null) {
			currentSSContext = new XSheetContext(current_context.table_width, current_context.table_column_widths);
			currentSSContext.sheet = xssfWorkbook.createSheet();
		}
		return (XSSFSheet)currentSSContext.sheet;
	}
	
	@Override XSSFRichTextString createRichTextString(List<TextChunk> cvcs) {
		// テキストの計算と位置の確認
		StringBuilder cb = new StringBuilder();
		for(TextChunk ch : cvcs) {
			// Offsets are cumulative: chunks "ab", "", "cd" get 0-2, 2-2 and 2-4.
			ch.start = cb.length();
			cb.append(ch.value);
			ch.end = cb.length();
		}
		XSSFRichTextString richTextString = new XSSFRichTextString(cb.toString());
		// セルのスタイル
		Font cfont = standardFont;
		// Falls back to standardFont when the current cell has no style; unlike HSSF, XSSF returns
		// the style's font without needing the workbook.
		XSSFCellStyle style = currentSSContext.cell.getCellStyle();
		if (style != null) cfont = style.getFont();
		richTextString.applyFont(cfont);
		// 修飾情報の設定
		for(TextChunk ch : cvcs) {
			// Only non-empty, non-normal chunks override the base font, each over its own range.
			if (ch.start != ch.end && !ch.ch_normal)
				richTextString.applyFont(ch.start, ch.end, ch.getFont(cfont, xssfWorkbook));
		}
		return richTextString;
	}
}
