/*
 * Renders an EdbDoc document into an Apache POI spreadsheet workbook, and leaves the concrete
 * workbook, sheet, row and cell types and their creation to subclasses. Each table, listing or
 * page becomes a sheet whose current row, cell and counters live in currentSSContext. Cell text
 * collects code point by code point in cellValueBuffer and is cut into TextChunk runs whenever a
 * character attribute changes; at cell end the runs become a rich text string, or the cell gets a
 * number. The document header must come first, because it starts the workbook and builds the
 * shared styles; the trailer writes the whole workbook as bytes to the output.
 */
package jp.ac.ixteria.edb.doc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

public abstract class POISS<W extends Workbook, S extends Sheet, R extends Row, C extends Cell>
        extends EdbDocSpi<POISS.POISSContext>
{

    @Override
    public String engineGetDML() {
        // The name is the fixed constant "POISS", shared by all subclasses.
        return engineDMLName;
    }

    @Override
    public Set<String> engineGetDMLSet() {
        // Adds this renderer's name to whatever set the superclass returns, so callers see it
        // alongside inherited names.
        final Set<String> s_dml = super.engineGetDMLSet();
        s_dml.add(engineDMLName);
        return s_dml;
    }

    /**
     * Creates the copy in this renderer's workbook, so the caller can change it without touching
     * the shared style it came from.
     */
    CellStyle duplicateCellStyle(CellStyle cs) {
        final CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.cloneStyleFrom(cs);
        return cellStyle;
    }

    /**
     * Must run after the workbook exists; enginePutDocumentHeader calls it right after
     * workbookBegin. Each derived style clones its parent first, so every numeral variant keeps
     * the font, wrap, borders and right alignment and changes only its number format. For example,
     * "#,##0.0" shows 1234.56 as 1,234.6.
     */
    void poiss_createCellStyles(Workbook workbook) {
        standardFont = workbook.createFont();
        standardFont.setFontName("Meiryo");
        standardFont.setFontHeightInPoints((short) 10);

        dataFormat = workbook.createDataFormat();

        // Base for every other style: top-left aligned, wrapping, with a thin border on all four
        // sides.
        cellStyle_standard = workbook.createCellStyle();
        cellStyle_standard.setFont(standardFont);
        cellStyle_standard.setAlignment(HorizontalAlignment.LEFT);
        cellStyle_standard.setVerticalAlignment(VerticalAlignment.TOP);
        cellStyle_standard.setWrapText(true);
        cellStyle_standard.setBorderTop(BorderStyle.THIN);
        cellStyle_standard.setBorderBottom(BorderStyle.THIN);
        cellStyle_standard.setBorderLeft(BorderStyle.THIN);
        cellStyle_standard.setBorderRight(BorderStyle.THIN);

        cellStyle_numeral = workbook.createCellStyle();
        cellStyle_numeral.cloneStyleFrom(cellStyle_standard);
        cellStyle_numeral.setAlignment(HorizontalAlignment.RIGHT);

        cellStyle_numeral_3g = workbook.createCellStyle();
        cellStyle_numeral_3g.cloneStyleFrom(cellStyle_numeral);
        cellStyle_numeral_3g.setDataFormat(dataFormat.getFormat("#,##0"));

        cellStyle_numeral_3gf1 = workbook.createCellStyle();
        cellStyle_numeral_3gf1.cloneStyleFrom(cellStyle_numeral);
        cellStyle_numeral_3gf1.setDataFormat(dataFormat.getFormat("#,##0.0"));

        cellStyle_numeral_3gf2 = workbook.createCellStyle();
        cellStyle_numeral_3gf2.cloneStyleFrom(cellStyle_numeral);
        cellStyle_numeral_3gf2.setDataFormat(dataFormat.getFormat("#,##0.00"));

        cellStyle_numeral_3gf3 = workbook.createCellStyle();
        cellStyle_numeral_3gf3.cloneStyleFrom(cellStyle_numeral);
        cellStyle_numeral_3gf3.setDataFormat(dataFormat.getFormat("#,##0.000"));

        // Header cells are centered on a solid light grey fill.
        cellStyle_header = workbook.createCellStyle();
        cellStyle_header.cloneStyleFrom(cellStyle_standard);
        cellStyle_header.setAlignment(HorizontalAlignment.CENTER);
        cellStyle_header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle_header.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        cellStyle_header.setFillBackgroundColor(IndexedColors.WHITE.getIndex());
    }

    /**
     * Euclidean distance between two 0xRRGGBB colors; bits above the low 24 are ignored. For
     * example, 0xFF0000 against 0 gives 255, and black against white gives sqrt(3 × 255²) ≈ 441.7.
     */
    protected static double colorDistance(int c1, int c2) {
        final double r = ((c1 >> 16) & 255) - ((c2 >> 16) & 255);
        final double g = ((c1 >> 8) & 255) - ((c2 >> 8) & 255);
        final double b = ((c1 >> 0) & 255) - ((c2 >> 0) & 255);
        return Math.sqrt(r * r + g * g + b * b);
    }

    /**
     * Maps a 24-bit RGB value to a palette index; TextChunk.getFont uses it to pick a font color.
     */
    abstract short getNearestColorIndex(int color);

    /**
     * A run of text with one set of character attributes, copied from the renderer's current flags
     * when the chunk is built.
     */
    protected class TextChunk
    {

        StringBuilder value = new StringBuilder();
        int start = 0;
        int end = 0;
        boolean ch_normal = true;
        boolean ch_underline = false;
        boolean ch_bold = false;
        boolean ch_italic = false;
        boolean ch_superscript = false;
        boolean ch_subscript = false;
        boolean ch_strikeout = false;
        int ch_color = 0;

        /**
         * The text is appended, so the chunk keeps its own copy of the buffer. ch_normal is true
         * only when no flag is set and the color is 0.
         */
        TextChunk(CharSequence cs) {
            value.append(cs);
            ch_underline = underline;
            ch_bold = bold;
            ch_italic = italic;
            ch_superscript = superscript;
            ch_subscript = subscript;
            ch_strikeout = strikeout;
            ch_color = desiredColor;

            ch_normal = (!ch_underline
                         && !ch_bold
                         && !ch_italic
                         && !ch_superscript
                         && !ch_subscript
                         && !ch_strikeout
                         && (ch_color == 0)
            );
        }

        /**
         * Compares all flags and the color, but not the text; flushToParagraph uses it to merge
         * neighbouring runs.
         */
        boolean hasSameAttribute(POISS<W, S, R, C>.TextChunk ch) {
            return (ch_underline == ch.ch_underline
                    && ch_bold == ch.ch_bold
                    && ch_italic == ch.ch_italic
                    && ch_superscript == ch.ch_superscript
                    && ch_subscript == ch.ch_subscript
                    && ch_strikeout == ch.ch_strikeout
                    && ch_color == ch.ch_color
            );
        }

        /**
         * Reuses a workbook font with exactly these attributes through findFont and creates one
         * only when none matches, which keeps the workbook's font count down. Height and font name
         * always come from cfont. If both superscript and subscript are set, superscript wins.
         */
        Font getFont(Font cfont, Workbook workbook) {
            final short height = cfont.getFontHeight();
            short offset = 0;
            if (ch_superscript || ch_subscript) {
                offset = (ch_superscript) ? Font.SS_SUPER : Font.SS_SUB;
            }
            final short cIndex;
            cIndex = getNearestColorIndex(ch_color);
            Font font = workbook.findFont(ch_bold, cIndex, height, cfont.getFontName(), ch_italic, ch_strikeout, offset, ch_underline ? Font.U_SINGLE
                    : Font.U_NONE
            );
            if (font == null) {
                font = workbook.createFont();
                font.setBold(ch_bold);
                font.setColor(cIndex);
                font.setFontHeight(height);
                font.setFontName(cfont.getFontName());
                font.setItalic(ch_italic);
                font.setStrikeout(ch_strikeout);
                font.setTypeOffset(offset);
                font.setUnderline(ch_underline ? Font.U_SINGLE : Font.U_NONE);
            }
            return font;
        }

    }

    /**
     * A rectangle to merge, given by a zero-based top-left row and column and spans of at least 1.
     */
    static class CellMergeRegion {

        int row;
        int col;
        int rowspan;
        int colspan;

        CellMergeRegion(int row, int col, int rowspan, int colspan) {
            this.row = row;
            this.col = col;
            this.rowspan = rowspan;
            this.colspan = colspan;
        }

        /**
         * Spans become inclusive end indexes: row 2 with rowspan 3 covers rows 2 to 4. The
         * top-left cell's style is then copied to every existing cell in the area so borders show
         * around the whole merged block; without a top-left cell or style, only the merge is done.
         */
        void doMergeCells(Sheet sheet) {
            sheet.addMergedRegion(new CellRangeAddress(row, row + rowspan - 1, col, col + colspan - 1)
            );
            CellStyle style = null;
            Cell cell = sheet.getRow(row).getCell(col);
            if (cell != null) {
                style = cell.getCellStyle();
            }
            if (style == null) {
                return;
            }
            for (int r = 0; r < rowspan; r++) {
                for (int c = 0; c < colspan; c++) {
                    Cell cell1 = sheet.getRow((row + r)).getCell((col + c));
                    if (cell1 != null) {
                        cell1.setCellStyle(style);
                    }
                }
            }

        }

    }

    /**
     * Per-table state: the sheet, the current row and cell, row and cell counters, pending merges
     * and the hyperlink count. engineTableCellBegin reads cell right after createCell, so
     * implementations are expected to store each new row and cell in these fields.
     */
    public abstract class SheetContext
    {

        public S sheet;
        public R row;
        public C cell;
        /**
         * Set by enginePrintContent when a Cell container holds a single IntegerText or RealText,
         * so that the cell end can store a number instead of text.
         */
        EdbDoc.Content cell_content1;
        public int rowCount = 0;
        public int cellCount = 0;
        /**
         * Link targets for the current cell; cleared at cell begin and end. A hyperlink is made
         * only when it holds exactly one entry.
         */
        public Set<String> s_cell_linkto = null;
        /**
         * When both are given, autoSizeColumn sizes columns by their share of sheetWidth instead
         * of by content.
         */
        double sheetWidth;
        double[] columnWidths;

        SheetContext(double w, double[] ws) {
            sheetWidth = w;
            columnWidths = ws;
        }

        abstract R createRow();

        abstract C createCell(int rowspan, int colspan);

        /**
         * Merges are recorded while the table is built and applied only at table end, when all
         * cells exist.
         */
        List<CellMergeRegion> l_cellMergeRegions = null;

        void addCellMergeRegion(int row, int col, int rowspan, int colspan) {
            if (l_cellMergeRegions == null) {
                l_cellMergeRegions = new ArrayList<>();
            }
            l_cellMergeRegions.add(new CellMergeRegion(row, col, rowspan, colspan));
        }

        void mergeCellRegion() {
            if (l_cellMergeRegions == null) {
                return;
            }
            for (CellMergeRegion cmr : l_cellMergeRegions) {
                cmr.doMergeCells(sheet);
            }
        }

        /**
         * Called after each cell with the zero-based current row. If the next column index,
         * cellCount, falls inside a recorded region, it adds 1×1 filler cells up to the region's
         * right edge so the next real cell lands after the span. Example: region at row 0, col 1,
         * rowspan 2, colspan 3; on row 1 after cell 0, cellCount is 1, so cells 1 to 3 are filled
         * and cellCount becomes 4. The third test leaves the region's own top-left cell to be
         * created as a real cell.
         */
        void prepareMergedCells(int row) {
            if (l_cellMergeRegions == null) {
                return;
            }
            for (CellMergeRegion cmr : l_cellMergeRegions) {
                if ((cmr.row <= row && row < cmr.row + cmr.rowspan)
                    && (cmr.col <= cellCount && cellCount < cmr.col + cmr.colspan)
                    && ((cmr.row != row) || (cmr.col != cellCount))
                ) {
                    while (cellCount < cmr.col + cmr.colspan) {
                        createCell(1, 1);
                        cellCount++;
                    }
                }
            }
        }

        /**
         * getLastCellNum is one past the last cell index, so the maximum over all present rows is
         * a column count; missing rows are skipped.
         */
        int getNumberOfColumns() {
            int cols = 0;
            final int rows = sheet.getLastRowNum();
            for (int r = 0; r <= rows; r++) {
                final Row row = sheet.getRow(r);
                if (row != null) {
                    final int cells = row.getLastCellNum();
                    if (cols < cells) {
                        cols = cells;
                    }
                }
            }
            return cols;
        }

        protected int cnt_hyperlinks = 0;
        /**
         * Caps hyperlinks per sheet; after the cap, cells keep their text without a link.
         */
        protected final static int MaxHyperlinks = 65000;
        /**
         * Widths are in 1/256 of a character: the minimum is 8 characters and the maximum 128,
         * both taken before the 1.5× widening.
         */
        protected final static int ColumnMinWidth = 256 * 8;
        protected final static int ColumnMaxWidth = 256 * 128;

        /**
         * テーブル列の幅の最適化を行う
         */
        public void autoSizeColumn() {
            // Proportional branch. With columnWidths[c] = 20 and sheetWidth = 100, the width is
            // 256·80·0.2 = 4096, which is above the minimum; ×3/2 gives 6144, or 24 characters.
            // Because the minimum is applied before widening, the smallest result is 3072.
            if (sheetWidth > 0 && columnWidths != null) {
                final int cols = getNumberOfColumns();
                // Columns beyond the end of columnWidths keep their default width.
                for (int c = 0; c < cols && c < columnWidths.length; c++) {
                    int wid = (int) (256 * 80 * columnWidths[c] / sheetWidth);
                    if (wid < ColumnMinWidth) {
                        wid = ColumnMinWidth;
                    }
                    wid = wid * 3 / 2;
                    if (wid >= ColumnMaxWidth) {
                        wid = ColumnMaxWidth;
                    }
                    sheet.setColumnWidth(c, wid);
                }
            } else {
                final int cols = getNumberOfColumns();
                for (int c = 0; c < cols; c++) {
                    // POI measures the column's content; the same minimum, widening and cap as
                    // above follow.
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
        }

        /**
         * POI's createSafeSheetName replaces characters that are not allowed and shortens the
         * name. The sheet is renamed only if no other sheet already has that name; otherwise the
         * old name stays, because sheet names must be unique.
         */
        protected void setTableTitle(CharSequence title) {
            if (workbook != null && sheet != null) {
                final int index = workbook.getSheetIndex(sheet);
                final String name = WorkbookUtil.createSafeSheetName((title == null) ? "" : title.toString());
                final int other = workbook.getSheetIndex(name);
                if (other < 0 || other == index) {
                    workbook.setSheetName(index, name);
                }
            }
        }

    }

    /**
     * Acts only on the current cell of the open table; needs currentSSContext to be set.
     */
    protected void setCellStyle(CellStyle cs) {
        if (currentSSContext.cell != null) {
            currentSSContext.cell.setCellStyle(cs);
        }
    }

    /**
     * Looks up a style registered by makeCellStyle; an unknown name does nothing.
     */
    protected void setCellStyle(String name) {
        final CellStyle cs = m_cellStyles.get(name);
        if (cs != null) {
            setCellStyle(cs);
        }
    }

    /**
     * engineTableBegin ignores the returned value and then reads currentSSContext, so an
     * implementation must put a fresh SheetContext there.
     */
    abstract S createSheet();

    @Override
    protected void engineTableBegin(int cols) {
        createSheet();
        if (currentSSContext.sheet != null) {
            currentSSContext.sheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
        }
        // rowCount restarts per sheet; engineTableCellEnd relies on it to know the current row
        // index.
        currentSSContext.rowCount = 0;
    }

    @Override
    protected void engineTableEnd() {
        if (currentSSContext != null) {
            if (currentSSContext.sheet != null) {
                // Merging comes before column sizing; afterwards the context is cleared, so row
                // events arriving before the next table begin are ignored.
                currentSSContext.mergeCellRegion();
                currentSSContext.autoSizeColumn();
            }
        }
        currentSSContext = null;
    }

    @Override
    protected void engineTableRowBegin() {
        if (currentSSContext == null) {
            return;
        }
        if (currentSSContext.sheet != null) {
            currentSSContext.createRow();
            currentSSContext.rowCount++;
        }
        if (currentSSContext.sheet != null && currentSSContext.row != null) {
            // A height of -1 resets the row to the default height instead of a fixed one.
            currentSSContext.row.setHeight((short) -1);
        }
        // Special attributes such as POISSCellStyle run after the row has been created.
        applyAttributes(current_context.l_specials);
    }

    @Override
    protected void engineTableRowEnd() {
    }

    @Override
    protected void engineTableCellBegin() {
        if (currentSSContext != null) {
            if (currentSSContext.row != null) {
                currentSSContext.s_cell_linkto = null;
                // The spans come from the cell's context; merge regions themselves are recorded
                // elsewhere through addCellMergeRegion.
                currentSSContext.createCell(current_context.cell_rowspan, current_context.cell_colspan);
                currentSSContext.cellCount++;
                final CellStyle cs;
                // A table-wide header flag or a per-cell header flag selects the grey header
                // style.
                if (tableHeader || current_context.cell_is_header) {
                    cs = cellStyle_header;
                } else {
                    cs = cellStyle_standard;
                }
                currentSSContext.cell.setCellStyle(cs);
            }
        }
        // A fresh chunk list and buffer per cell keep text from leaking between cells; special
        // attributes run last so a named style replaces the default one.
        cellValueChunks = new ArrayList<>();
        cellValueBuffer = new StringBuilder();
        applyAttributes(current_context.l_specials);
    }

    @Override
    protected void engineTableCellEnd() {
        // Flushing first makes sure the last run of text is in cellValueChunks before the value is
        // built.
        flushToParagraph();
        if (currentSSContext != null) {
            if (currentSSContext.cell != null) {
                // A single numeric content is stored as a number, so the spreadsheet can calculate
                // with it; the field is then cleared so it does not carry over to the next cell.
                if (currentSSContext.cell_content1 != null) {
                    if (currentSSContext.cell_content1 instanceof EdbDoc.IntegerText) {
                        currentSSContext.cell.setCellValue(((EdbDoc.IntegerText) currentSSContext.cell_content1).getValue());
                    } else if (currentSSContext.cell_content1 instanceof EdbDoc.RealText) {
                        currentSSContext.cell.setCellValue(((EdbDoc.RealText) currentSSContext.cell_content1).getValue());
                    } else {
                        currentSSContext.cell.setCellValue(createRichTextString(cellValueChunks));
                    }
                    currentSSContext.cell_content1 = null;
                } else {
                    currentSSContext.cell.setCellValue(createRichTextString(cellValueChunks));
                }
                if (currentSSContext.s_cell_linkto != null) {
                    // A link is added only when there is exactly one target; it is URL-encoded and
                    // counted against MaxHyperlinks.
                    if (currentSSContext.s_cell_linkto.size() == 1) {
                        if (currentSSContext.cnt_hyperlinks < SheetContext.MaxHyperlinks) {
                            currentSSContext.cnt_hyperlinks++;
                            final Hyperlink hyperlink = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
                            if (hyperlink != null) {
                                hyperlink.setAddress(HTML.url_encode((new ArrayList<>(currentSSContext.s_cell_linkto)).get(0)).toString());
                                currentSSContext.cell.setHyperlink(hyperlink);
                            }
                        }
                    }
                }
                currentSSContext.s_cell_linkto = null;
                // rowCount was already incremented at row begin, so minus one is the zero-based
                // index of the current row.
                currentSSContext.prepareMergedCells((currentSSContext.rowCount - 1));
            }
        }
    }

    /**
     * A null list does nothing; attributes that are not POISSAttribute are skipped.
     */
    void applyAttributes(List<EdbDoc.Attribute> attrs) {
        if (attrs == null) {
            return;
        }
        for (EdbDoc.Attribute a : attrs) {
            if (!(a instanceof POISSAttribute)) {
                continue;
            }
            ((POISSAttribute) a).apply(this);
        }
    }

    /**
     * Turns the cell's chunks into a rich text value, with a font for each run.
     */
    abstract RichTextString createRichTextString(List<POISS<W, S, R, C>.TextChunk> chunks);

    protected ArrayList<POISS<W, S, R, C>.TextChunk> cellValueChunks = new ArrayList<>();
    protected StringBuilder cellValueBuffer = new StringBuilder();

    /**
     * Wraps the buffered text in a chunk carrying the current flags and merges it into the
     * previous chunk when the attributes match. For example, plain "Hello " and then bold on gives
     * one plain chunk; "world" and then bold off gives a bold chunk. An empty buffer returns
     * early, so toggling attributes without text makes no empty chunks.
     */
    protected void flushToParagraph() {
        if (cellValueBuffer.length() == 0) {
            return;
        }
        final POISS<W, S, R, C>.TextChunk ch = new TextChunk(cellValueBuffer);
        final int size = cellValueChunks.size();
        final POISS<W, S, R, C>.TextChunk last;
        last = (size > 0) ? cellValueChunks.get(size - 1) : null;
        if (last != null && last.hasSameAttribute(ch)) {
            last.value.append(ch.value);
        } else {
            cellValueChunks.add(ch);
        }
        cellValueBuffer = new StringBuilder();
    }

    @Override
    protected void enginePutc(int cp) {
        // lastcp lets engineParagraphBegin avoid adding a second line break.
        cellValueBuffer.appendCodePoint(cp);
        lastcp = cp;
    }

    @Override
    protected void engineTextPutc(int cp) {
        cellValueBuffer.appendCodePoint(cp);
        lastcp = cp;
    }

    /**
     * Current character attributes. Each setter flushes first, so buffered text keeps the
     * attributes that were active while it was written; setting an unchanged value returns early
     * and does not split the run.
     */
    protected boolean underline = false;
    protected boolean bold = false;
    protected boolean italic = false;
    protected boolean superscript = false;
    protected boolean subscript = false;
    protected boolean strikeout = false;
    protected int desiredColor = 0;

    protected void setColor(int v) {
        if (desiredColor == v) {
            return;
        }
        flushToParagraph();
        desiredColor = v;
    }

    protected void setUnderline(boolean v) {
        if (underline == v) {
            return;
        }
        flushToParagraph();
        underline = v;
    }

    protected void setItalic(boolean v) {
        if (italic == v) {
            return;
        }
        flushToParagraph();
        italic = v;
    }

    protected void setBold(boolean v) {
        if (bold == v) {
            return;
        }
        flushToParagraph();
        bold = v;
    }

    protected void setStrikeThru(boolean v) {
        if (strikeout == v) {
            return;
        }
        flushToParagraph();
        strikeout = v;
    }

    protected void setSup(boolean v) {
        if (superscript == v) {
            return;
        }
        flushToParagraph();
        superscript = v;
    }

    protected void setSub(boolean v) {
        if (subscript == v) {
            return;
        }
        flushToParagraph();
        subscript = v;
    }

    /**
     * Empty hook; it is called before the trailer and before each page break.
     */
    void flush() {
    }

    protected abstract void workbookBegin();

    protected abstract void workbookEnd();

    @Override
    protected void enginePutDocumentHeader(CharSequence title) {
        // workbookBegin must set workbook before styles are built from it; the title is not used.
        workbookBegin();
        poiss_createCellStyles(workbook);
    }

    /**
     * Builds a named fill style on top of the standard style for POISSCellStyle to use; it does
     * nothing before a workbook exists, and reusing a name replaces the earlier style.
     */
    protected void makeCellStyle(String name, FillPatternType pattern, short cindex) {
        if (workbook != null) {
            final CellStyle cellStyle = workbook.createCellStyle();
            cellStyle.cloneStyleFrom(cellStyle_standard);
            cellStyle.setFillPattern(pattern);
            cellStyle.setFillForegroundColor(cindex);
            cellStyle.setFillBackgroundColor(IndexedColors.WHITE.getIndex());
            m_cellStyles.put(name, cellStyle);
        }
    }

    @Override
    protected void enginePutDocumentTrailer() {
        flush();
        workbookEnd();
        // The workbook is written to memory and appended as one byte block; on IOException the
        // error is traced and nothing is appended.
        try {
            if (workbook != null) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                workbook.write(baos);
                append(baos.toByteArray());
            }
        } catch (IOException ex) {
            edb.trace(ex);
        }
    }

    @Override
    protected void engineMathEnter() {
        // Math is shown only as italic text.
        setItalic(true);
    }

    @Override
    protected void engineMathLeave() {
        setItalic(false);
    }

    /**
     * sc selects how s is rendered. Braces and backslash are output literally, and 'L' becomes a
     * newline. After that, text that TextUtility rejects produces nothing.
     */
    @Override
    protected void engineTextParse(int sc, CharSequence s) {
        if (sc == '{' || sc == '}' || sc == '\\') {
            engineTextPutc(sc);
            return;
        }
        if (sc == 'L') {
            enginePuts("\n");
            return;
        }
        if (!TextUtility.textIsValid(s)) {
            return;
        }
        if (sc == 'A') {
            // The text is wrapped in a fixed color, and the color is reset to 0 afterwards.
            engineColorBegin(0x00FF0000);
            engineTextPuts(s);
            engineColorEnd();
        } else {
            if (sc == 'C') {
                // The name is first converted to display text through edbtext.
                enginePuts(edbtext.ccNameToText(s));
            } else if (sc == 'M') {
                setItalic(true);
                engineTextPuts(s);
                setItalic(false);
            } else if (sc == '_') {
                setSub(true);
                engineTextPuts(s);
                setSub(false);
            } else if (sc == '^') {
                setSup(true);
                engineTextPuts(s);
                setSup(false);
            } else if (sc == 'P') {
                setUnderline(true);
                // Emits a fixed address prefix followed by s, all underlined.
                enginePuts("https://db.example/cgi-bin/edb_browse?ACT=PICTURE&EID=");
                engineTextPuts(s);
                setUnderline(false);
            } else if (sc == 'N') {
                setItalic(true);
                engineTextPuts(s);
                setItalic(false);
            } else if (sc == 'D') {
                // 'D' produces no output
            } else if (sc == 'I') {
                engineTextPuts(s);
            } else {
                engineTextPuts(s);
            }
        }
    }

    @Override
    protected void enginePutComment(CharSequence s) {
        // Comments go into the cell as ordinary text.
        engineTextPuts(s);
    }

    @Override
    protected void engineParagraphBegin() {
        // Skips the break when the text already ends in a newline, so no blank lines pile up.
        if (lastcp == '\n') {
            return;
        }
        flushToParagraph();
        // A newline goes only between paragraphs; the first paragraph in a cell gets no leading
        // break.
        if (cellValueChunks.size() > 0) {
            engineTextPutc('\n');
        }
    }

    @Override
    protected void engineParagraphEnd() {
    }

    @Override
    protected EdbDoc.Content engineCreateAND() {
        // Rendered as the word " and " in italics.
        return new EdbDoc.Text(" and ").add(EdbDoc.TextShape.Italic);
    }

    @Override
    protected void engineUnderlineBegin() {
        setUnderline(true);
    }

    @Override
    protected void engineUnderlineEnd() {
        setUnderline(false);
    }

    @Override
    protected void engineLineThroughBegin() {
        setStrikeThru(true);
    }

    @Override
    protected void engineLineThroughEnd() {
        setStrikeThru(false);
    }

    @Override
    protected void engineBoldBegin() {
        setBold(true);
    }

    @Override
    protected void engineBoldEnd() {
        setBold(false);
    }

    @Override
    protected void engineItalicBegin() {
        setItalic(true);
    }

    @Override
    protected void engineItalicEnd() {
        setItalic(false);
    }

    @Override
    protected EdbDoc.Content engineCreateEMAIL(CharSequence s) {
        return new EdbDoc.Text(s).add(EdbDoc.TextShape.Italic);
    }

    @Override
    protected EdbDoc.Content engineCreateURL(CharSequence s) {
        return new EdbDoc.Text(s).add(EdbDoc.TextShape.Oblique, EdbDoc.TextDecoration.Underline);
    }

    @Override
    protected void engineListingBegin(boolean o) {
        // A listing reuses the table path: it becomes its own sheet and each item a row.
        engineTableBegin(0);
    }

    @Override
    protected void engineListingEnd(boolean o) {
        engineTableEnd();
    }

    @Override
    protected void engineListingItemBegin(CharSequence s) {
        engineTableRowBegin();
    }

    @Override
    protected void engineListingItemEnd(CharSequence s) {
        engineTableRowEnd();
    }

    @Override
    protected void engineColorBegin(int fgc) {
        setColor(fgc);
    }

    @Override
    protected void engineColorEnd() {
        setColor(0);
    }

    @Override
    protected void engineNewPage() {
        // A page break closes the current sheet and starts a new one.
        flush();
        engineTableEnd();
        engineTableBegin(0);
    }

    @Override
    protected void engineTableTitle(CharSequence title) {
        if (currentSSContext != null) {
            // A title renames the current sheet; without an open table it is ignored.
            currentSSContext.setTableTitle(title);
        }
    }

    @Override
    protected void engineListingTitle(CharSequence title) {
        if (currentSSContext != null) {
            currentSSContext.setTableTitle(title);
        }
    }

    /**
     * Named styles from makeCellStyle, looked up by POISSCellStyle.
     */
    protected Map<String, CellStyle> m_cellStyles = new HashMap<>();

    /**
     * A Special attribute that acts directly on the renderer when applyAttributes runs at row or
     * cell begin.
     */
    protected static abstract class POISSAttribute extends EdbDoc.Attribute
    {

        protected POISSAttribute() {
            super(EdbDoc.ATT.Special, "");
        }

        public abstract void apply(POISS spi);
    }

    public static class POISSContext extends EdbDocSpi.ContentPrinterContext
    {

        /**
         * The clone clears l_specials, so special attributes apply only to the context that
         * declared them and not to nested ones.
         */
        @Override
        public POISSContext duplicate() {
            POISSContext nctxt = null;
            try {
                nctxt = (POISSContext) clone();
            } catch (CloneNotSupportedException ex) {
                System.err.println(ex);
            }
            nctxt.l_specials = null;
            return nctxt;
        }
    }

    @Override
    protected POISSContext createContext() {
        return new POISSContext();
    }

    public static class POISSCellStyle extends POISS.POISSAttribute
    {

        String name;

        public POISSCellStyle(String name) {
            super();
            this.name = name;
        }

        @Override
        public void apply(POISS spi) {
            // Applies the named style to the current cell.
            spi.setCellStyle(name);
        }
    }

    /**
     * A Cell container records a single numeric content and then prints through the superclass as
     * usual. Superscript and subscript containers set the flag, print their children and return
     * without calling the superclass.
     */
    @Override
    public void enginePrintContent(EdbDoc.Content content) {
        if (content == null) {
            return;
        }
        if (content instanceof EdbDoc.Container) {
            EdbDoc.Container con = (EdbDoc.Container) content;
            switch (con.getType()) {
                case Cell: {
                    currentSSContext.cell_content1 = null;
                    EdbDoc.Content c = con.getContentIfSingle();
                    if (c == null) {
                    } else if (c instanceof EdbDoc.IntegerText) {
                        currentSSContext.cell_content1 = c;
                    } else if (c instanceof EdbDoc.RealText) {
                        currentSSContext.cell_content1 = c;
                    }
                }
                break;
                case Superscript:
                    setSup(true);
                    printContainerContents(con);
                    setSup(false);
                    return;
                case Subscript:
                    setSub(true);
                    printContainerContents(con);
                    setSub(false);
                    return;
            }
        }
        super.enginePrintContent(content);
    }

    /**
     * Must be set by workbookBegin; the header, the styles and the trailer all use it.
     */
    public W workbook;
    protected Font standardFont;
    protected DataFormat dataFormat;
    protected CellStyle cellStyle_header;
    protected CellStyle cellStyle_standard;
    protected CellStyle cellStyle_numeral;
    protected CellStyle cellStyle_numeral_3g;
    protected CellStyle cellStyle_numeral_3gf1;
    protected CellStyle cellStyle_numeral_3gf2;
    protected CellStyle cellStyle_numeral_3gf3;
    public static final String engineDMLName = "POISS";
    /**
     * The open table's context; it is null between tables.
     */
    protected POISS<W, S, R, C>.SheetContext currentSSContext;
}
