/*
 * Extends the XLS spreadsheet engine with its own DML name, a fixed set of named fill styles, and
 * attribute objects that merge cells, set a column width or rename the current sheet. Each
 * attribute_ factory returns a POISS.POISSAttribute whose apply works on currentSSContext. The
 * attribute therefore acts on the row and cell created most recently, and it must run after them.
 * When no sheet is open, apply returns without doing anything. setCellColumns performs the same
 * merge as XLSCellColumns, but directly rather than through an attribute.
 */
package jp.ac.ixteria.db.mtmp2;

import java.util.Set;

import jp.ac.ixteria.edb.doc.POISS;
import jp.ac.ixteria.edb.doc.XLS;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;

public class MyXLS extends XLS {

	public static final String engineDMLName = "MyXLS";

	public String engineGetDML() {
		return engineDMLName;
	}

	@Override
	public Set<String> engineGetDMLSet() {
		// Takes the set built by the parent and adds "MyXLS" to it, so the result holds the
		// inherited names plus this engine's name.
		Set<String> s_dml = super.engineGetDMLSet();
		s_dml.add(engineDMLName);
		return s_dml;
	}
	
	void makeCellStyles() {
		// Registers six styles by key through makeCellStyle: key "0" uses sparse dots, and "1" to
		// "4" and "VOID" use a solid fill in the given indexed colour.
		makeCellStyle("0",FillPatternType.SPARSE_DOTS,IndexedColors.GREY_25_PERCENT.getIndex());
		makeCellStyle("1",FillPatternType.SOLID_FOREGROUND, IndexedColors.ROSE.getIndex());
		makeCellStyle("2",FillPatternType.SOLID_FOREGROUND, IndexedColors.LIGHT_YELLOW.getIndex());
		makeCellStyle("3",FillPatternType.SOLID_FOREGROUND, IndexedColors.LIGHT_GREEN.getIndex());
		makeCellStyle("4",FillPatternType.SOLID_FOREGROUND, IndexedColors.PALE_BLUE.getIndex());
		makeCellStyle("VOID",FillPatternType.SOLID_FOREGROUND, IndexedColors.GREY_25_PERCENT.getIndex());
	}
	
	void setCellColumns(int cols) {
		// Does nothing when no sheet is open or cols is 1 or less.
		if (currentSSContext==null || currentSSContext.sheet==null || cols<=1) return;
		// The merge covers the current row (rowCount-1), from the most recently created cell
		// (cellCount-1) across cols cells; with cellCount 3 and cols 4, columns 2 to 5 are merged.
		currentSSContext.sheet.addMergedRegion(
				new CellRangeAddress(currentSSContext.rowCount-1, currentSSContext.rowCount-1,
									 currentSSContext.cellCount-1, currentSSContext.cellCount-1+cols-1));
		// Creates the cols-1 cells that the merge covers and copies the current cell's style onto
		// each one; in the example above this creates cells 3, 4 and 5 and leaves cellCount at 6.
		for (int c=0; c<cols-1; c++) {
			HSSFCell cell = currentSSContext.row.createCell(currentSSContext.cellCount++);
			cell.setCellStyle(currentSSContext.cell.getCellStyle());
		}
	}

	void setSheetTitle(String title) {
		// Delegates to the inherited engineTableTitle.
		engineTableTitle(title);
	}

	POISS.POISSAttribute attribute_CellStyle(String n) {
		return new POISS.POISSCellStyle(n);
	}

	protected class XLSCellColumnWidth extends POISS.POISSAttribute {
		int width;
		public XLSCellColumnWidth(int w) {
			width = w;
		}
		public void apply(POISS spi) {
			if (currentSSContext==null || currentSSContext.sheet==null) return;
			// POI column widths are in units of 1/256 of a character, so width 10 becomes 2560;
			// the width is set on the column of the most recently created cell.
			currentSSContext.sheet.setColumnWidth(currentSSContext.cellCount-1, width*256);
		}
	}

	POISS.POISSAttribute attribute_CellColumnWidth(int w) {
		return new XLSCellColumnWidth(w);
	}

	protected class XLSCellColumns extends POISS.POISSAttribute {
		int cols;
		public XLSCellColumns(int c) {
			cols = c;
		}
		public void apply(POISS spi) {
			// Same merge and cell creation as setCellColumns, but done when the attribute is
			// applied; cols of 1 or less does nothing.
			if (currentSSContext==null || currentSSContext.sheet==null || cols<=1) return;
			currentSSContext.sheet.addMergedRegion(
					new CellRangeAddress(currentSSContext.rowCount-1, currentSSContext.rowCount-1,
										 currentSSContext.cellCount-1, currentSSContext.cellCount-1+cols-1));
			for (int c=0; c<cols-1; c++) {
				HSSFCell cell = currentSSContext.row.createCell(currentSSContext.cellCount++);
				cell.setCellStyle(currentSSContext.cell.getCellStyle());
			}
		}
	}

	POISS.POISSAttribute attribute_CellColumns(int c) {
		return new XLSCellColumns(c);
	}

	protected class XLSSheetTitle extends POISS.POISSAttribute {
		String title;
		public XLSSheetTitle(String t) {
			title = t;
		}
		public void apply(POISS spi) {
			if (workbook==null || currentSSContext==null || currentSSContext.sheet==null) return;
			// Finds the current sheet's index in the workbook and renames the sheet at that index.
			workbook.setSheetName(workbook.getSheetIndex(currentSSContext.sheet), title);
		}
	}
	
	POISS.POISSAttribute attribute_SheetTitle(String title) {
		return new XLSSheetTitle(title);
	}
}
