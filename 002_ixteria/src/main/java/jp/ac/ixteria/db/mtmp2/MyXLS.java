/*
 * Excel .xls engine built on POI's HSSF classes and the shared XLS engine, registered as MyXLS. It
 * adds named fill styles, merging across columns, column widths and sheet renaming. Most features
 * come as POISS attributes whose apply acts on currentSSContext, the current sheet, row and cell,
 * and does nothing when no sheet is open. rowCount and cellCount run one past the current row and
 * cell, hence the -1 offsets.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.Set;

import jp.ac.ixteria.edb.doc.POISS;
import jp.ac.ixteria.edb.doc.XLS;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;

public class MyXLS extends XLS {

	public static final String engineDMLName = "MyXLS";
	@Override
	public String engineGetDML() { return engineDMLName; }
	@Override
	public Set<String> engineGetDMLSet() {
		Set<String> s_dml = super.engineGetDMLSet();
		s_dml.add(engineDMLName);
		return s_dml;
	}

	// Style
	void makeCellStyles() {
		makeCellStyle("0", FillPatternType.SPARSE_DOTS, IndexedColors.GREY_25_PERCENT.getIndex());
		makeCellStyle("1", FillPatternType.SOLID_FOREGROUND, IndexedColors.ROSE.getIndex());
		makeCellStyle("2", FillPatternType.SOLID_FOREGROUND, IndexedColors.LIGHT_YELLOW.getIndex());
		makeCellStyle("3", FillPatternType.SOLID_FOREGROUND, IndexedColors.LIGHT_GREEN.getIndex());
		makeCellStyle("4", FillPatternType.SOLID_FOREGROUND, IndexedColors.PALE_BLUE.getIndex());
		makeCellStyle("VOID", FillPatternType.SOLID_FOREGROUND, IndexedColors.GREY_25_PERCENT.getIndex());
	}

	/**
	 * Merges the current cell with the next cols-1 cells of its row, then creates those cells with
	 * the current cell's style and advances cellCount past them. With cellCount 3 and cols 3,
	 * columns 2 to 4 are merged, cells 3 and 4 are created and cellCount ends at 5. A cols of 1 or
	 * less changes nothing.
	 */
	void setCellColumns(int cols) {
		if (currentSSContext == null || currentSSContext.sheet == null) return;
		if (cols > 1) ((HSSFSheet)currentSSContext.sheet).addMergedRegion(new CellRangeAddress(	currentSSContext.rowCount - 1,
																					currentSSContext.rowCount - 1,
																					currentSSContext.cellCount - 1,
																					currentSSContext.cellCount - 1 + cols - 1
		));
		HSSFCell cell;
		for (int c = 0; c < cols - 1; c++)
		{
			cell = ((HSSFRow)currentSSContext.row).createCell(currentSSContext.cellCount ++);
			cell.setCellStyle(currentSSContext.cell.getCellStyle());
		}
	}

	// Sheet Title
	void setSheetTitle(String title) {
		engineTableTitle(title);
	}

	POISS.POISSAttribute attribute_CellStyle(String n) { return new POISS.POISSCellStyle(n); }

	protected class XLSCellColumnWidth extends POISS.POISSAttribute {
		int width;
		public XLSCellColumnWidth(int w) { width = w; }
		/**
		 * POI measures column width in 1/256 of a character, so w sets the current cell's column
		 * to w characters wide.
		 */
		public void apply(POISS spi) {
			if (currentSSContext == null || currentSSContext.sheet == null) return;
			((HSSFSheet)currentSSContext.sheet).setColumnWidth(currentSSContext.cellCount - 1, width * 256);
		}
	}
	POISS.POISSAttribute attribute_CellColumnWidth(int w) { return new XLSCellColumnWidth(w); }

	// 結合
	protected class XLSCellColumns extends POISS.POISSAttribute {
		int cols;
		public XLSCellColumns(int c) { cols = c; }
		/**
		 * Same merge and cell creation as setCellColumns, run as an attribute.
		 */
		public void apply(POISS spi) {
			if (currentSSContext == null || currentSSContext.sheet == null) return;
			if (cols > 1) ((HSSFSheet)currentSSContext.sheet).addMergedRegion(new CellRangeAddress(	currentSSContext.rowCount - 1,
																						currentSSContext.rowCount - 1,
																						currentSSContext.cellCount - 1,
																						currentSSContext.cellCount - 1 + cols - 1
			));
			HSSFCell cell;
			for (int c = 0; c < cols - 1; c++)
			{
				cell = ((HSSFRow)currentSSContext.row).createCell(currentSSContext.cellCount ++);
				cell.setCellStyle(currentSSContext.cell.getCellStyle());
			}
		}
	}
	POISS.POISSAttribute attribute_CellColumns(int c) { return new XLSCellColumns(c); }

	// Sheet Title
	protected class XLSSheetTitle extends POISS.POISSAttribute {
		String title;
		public XLSSheetTitle(String t) { title = t; }
		public void apply(POISS spi) {
			// Renames the current sheet by looking up its index in the workbook.
			if (workbook == null || currentSSContext == null || currentSSContext.sheet == null) return;
			workbook.setSheetName(workbook.getSheetIndex(currentSSContext.sheet), title);
		}
	}
	POISS.POISSAttribute attribute_SheetTitle(String title) { return new XLSSheetTitle(title); }

}
