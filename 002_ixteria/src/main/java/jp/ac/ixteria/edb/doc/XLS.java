/*
 * Writes EDB content as an Excel 97-2003 workbook through POI's HSSF classes, supplying the
 * format-specific steps of POISS. workbookBegin must create the workbook before createSheet can
 * open a sheet context sized from the current table. Within that context, createRow and then
 * createCell move the cursor, and createRichTextString takes its base font from the cell that
 * createCell last set.
 */
package jp.ac.ixteria.edb.doc;

import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * EDBの内容をMicrosoft Excel形式(97-2003)で書き出すアダプタ
 */
public class XLS extends POISS<HSSFWorkbook, HSSFSheet, HSSFRow, HSSFCell> {
	/**
	 * XLSのDML名
	 */
	public static final String engineDMLName = "XLS";
	@Override public String engineGetDML() { return engineDMLName; }
	@Override public Set<String> engineGetDMLSet() {
		Set<String> s_dml = super.engineGetDMLSet();
		s_dml.add("XLS");
		return s_dml;
	}

	@Override public String engineGetDefaultFileExtension() {
		return "xls";
	}

	/**
	 * 指定したRGB値に最も近いExcelの色インデックスを求める.
	 * HSSFColorPredefinedを参照する.
	 * @param rgb RGB値
	 * @return 色インデックス
	 */
	@Override
	short getNearestColorIndex(int rgb) {
		// Black at a distance of 768 is the default and is kept when no predefined color scores
		// lower; an exact match (distance 0) returns at once.
		short nearIndex = IndexedColors.BLACK.getIndex();
		double distance = 256 * 3;
		for(HSSFColor.HSSFColorPredefined pColor : HSSFColor.HSSFColorPredefined.values()) {
			String[] rgb16 = pColor.getHexString().split(":");
			if (rgb16.length != 3) continue;
			// Each channel is a 16-bit hex value, so >>8 keeps the high byte: "FFFF" gives 0xFF.
			int r = (Integer.parseInt(rgb16[0], 16)>>8)&0xff;
			int g = (Integer.parseInt(rgb16[1], 16)>>8)&0xff;
			int b = (Integer.parseInt(rgb16[2], 16)>>8)&0xff;
			double d = colorDistance(rgb, (r<<16)|(g<<8)|b);
			if (d < distance) {
				nearIndex = pColor.getIndex();
				distance = d;
			}
			if (distance == 0.0) return nearIndex;
		}
		return nearIndex;
	}

	/**
	 * 現在のワークブック
	 */
	protected HSSFWorkbook hssfWorkbook;
	@Override protected void workbookBegin() {
		// The inherited field and the typed field both point at the same new workbook.
		this.workbook = this.hssfWorkbook = new HSSFWorkbook();
	}
	@Override protected void workbookEnd() {
	}
	
	/**
	 * 処理中シート情報
	 */
	protected class HSheetContext extends SheetContext {
		/**
		 * シートを生成・参照し処理中シート情報を生成する
		 * @param w 印刷幅
		 * @param ws 列幅
		 */
		HSheetContext(double w, double[] ws) {
			super(w, ws);
		}
		/**
		 * 行を生成(または参照)する.
		 * @return 生成(参照)された行
		 */
		@Override HSSFRow createRow() {
			// An existing row at rowCount is reused when the last row index reaches rowCount and
			// the row is present; otherwise a new row is created at rowCount.
			if (sheet.getLastRowNum() >= rowCount && sheet.getRow(rowCount) != null) {
				row = sheet.getRow(rowCount);
			} else {
				row = sheet.createRow(rowCount);
			}
			// A new row restarts the cell cursor at column 0, and merged cells for this row index
			// are prepared before any cell is placed.
			cellCount = 0;
			prepareMergedCells(rowCount);
			return (HSSFRow)row;
		}
		/**
		 * 現在位置に新しい位置にセルを生成する.
		 * またセルの結合を登録する.
		 * @param rows セル結合の行数
		 * @param cols セル結合の列数
		 * @return 生成した新しいセル
		 */
		@Override HSSFCell createCell(int rows, int cols) {
			// getLastCellNum is one past the last cell index: cells 0..2 give 3, so cellCount 2
			// reuses a cell and cellCount 3 creates one.
			if (row.getLastCellNum() > cellCount) {
				cell = row.getCell(cellCount);
			} else {
				cell = row.createCell(cellCount);
			}
			// Only spans larger than 1x1 are merged, anchored at row rowCount - 1 and column
			// cellCount; this method does not advance cellCount.
			if (rows > 1 || cols > 1) {
				addCellMergeRegion(rowCount - 1, cellCount, rows, cols);
			}
			return (HSSFCell)cell;
		}
	}
	
	/**
	 * 現在の表に対応するシートを生成する
	 * @return 生成されたシート
	 */
	@Override HSSFSheet createSheet() {
		// With no workbook, no new context is made and the previous context's sheet is returned.
		if (hssfWorkbook != null) {
			currentSSContext = new HSheetContext(current_context.table_width, current_context.table_column_widths);
			currentSSContext.sheet = hssfWorkbook.createSheet();
		}
		return (HSSFSheet)currentSSContext.sheet;
	}
	
	@Override HSSFRichTextString createRichTextString(List<TextChunk> cvcs) {
		// テキストの計算と位置の確認
		StringBuilder cb = new StringBuilder();
		for(TextChunk ch : cvcs) {
			// Stores each chunk's offsets in the joined text: chunks "ab", "", "cd" get 0-2, 2-2
			// and 2-4.
			ch.start = cb.length();
			cb.append(ch.value);
			ch.end = cb.length();
		}
		HSSFRichTextString richTextString = new HSSFRichTextString(cb.toString());
		// セルのスタイル
		Font cfont = standardFont;
		// The base font is the current cell's style font, or standardFont when the cell has no
		// style; HSSF resolves that font through the workbook.
		HSSFCellStyle style = currentSSContext.cell.getCellStyle();
		if (style != null) cfont = style.getFont(hssfWorkbook);
		richTextString.applyFont(cfont);
		// 修飾情報の設定
		for(TextChunk ch : cvcs) {
			// Empty chunks and normal chunks keep the base font; every other chunk gets a font
			// derived from it over its own range.
			if (ch.start != ch.end && !ch.ch_normal)
				richTextString.applyFont(ch.start, ch.end, ch.getFont(cfont, hssfWorkbook));
		}
		return richTextString;
	}

}
