/*
 * Builds a Word DOCX file from the formatting callbacks of the EDB document printer, using Apache
 * POI. The constructor loads a template document, whose bytes are cached per template string. It
 * copies the font and the paragraph spacing and indentation from the template's first paragraphs
 * into a TextSetting, clears those paragraphs and sets the page size. Text then builds up in a
 * buffer and is flushed as one run into the current paragraph whenever a style changes, a
 * paragraph ends or a table starts, so each run carries the style in force when it was written.
 * Tables are tracked by a stack of TableContext objects, and their recorded cell merges are
 * applied when each table ends; lists get their own numbering definitions. Special attributes only
 * set fields on the current context, which the paragraph, run, table and cell code reads later;
 * the trailer writes the finished document as bytes.
 */
package jp.ac.ixteria.edb.doc;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.LRUCache;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableWidthType;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.VerticalAlign;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

/**
 * EDBドキュメントのエクスポート(Microsoft Word - DOCX Format)
 *
 */
public class DOCX extends EdbDocSpi<DOCX.DOCXContext> {

    /**
     * DML名称
     */
    public static final String engineDMLName = "DOCX";

    @Override
    public String engineGetDML() {
        return engineDMLName;
    }

    @Override
    public Set<String> engineGetDMLSet() {
        // Takes the set of names from the base class and adds this engine's own name, so callers
        // see both the inherited names and the DOCX one.
        var s_dml = super.engineGetDMLSet();
        s_dml.add(engineDMLName);
        return s_dml;
    }

    /**
     * デフォルト拡張子を取得します.
     *
     * @return docx
     */
    @Override
    public String engineGetDefaultFileExtension() {
        return "docx";
    }

    /*-------------------------------------------------------------------------------------------*/
    //デバッグメッセージ出力フラグ
    static final boolean DEBUG = false;

    /*-------------------------------------------------------------------------------------------*/
    //環境情報

    /**
     * デフォルトフォントサイズ
     */
    protected static double DEFAULT_FONT_SIZE = 10.0;
    /**
     * フォントサイズ
     */
    protected double baseFontSize = DEFAULT_FONT_SIZE;

    /*-------------------------------------------------------------------------------------------*/
    //ドキュメント生成情報

    /**
     * デフォルトテンプレート
     *
     * <br>
     * テンプレートを指定します.<br>
     * 規定では A4P.docx を使用します
     */
    static String defaultTemplate = System.getProperty("jp.ac.ixteria.edb.doc.docx.template", "http://cms.example/dist/EDB/Java/poi/template/A4P.docx");
    /**
     * ドキュメント
     *
     * <br>
     * EDBで使用する部分は以下のとおりです.<br>
     * ・段落:XWPFParagraph<br>
     * ・表:XWPFTable<br>
     * ・表の行:XWPFTableRow<br>
     * ・表のセル:XWPFTableCell
     */
    protected XWPFDocument document;

    /**
     * バッファ<br>
     * 段落の出力に用いる文字のバッファ
     */
    protected StringBuilder buffer = new StringBuilder();
    /**
     * 文字スタイル
     */
    protected int fontStyle = 0;
    /**
     * フォントの色<br>
     *
     * RRGGBB 形式で指定します
     */
    protected String fontColor = "000000";
    /**
     * 現在の段落<br>
     *
     * 次に文字列を送るのに使用します.<br>
     * currentParagraph が null の場合、改段落や出力モードの変化(下線やイタリック体の有効/無効も含む)
     * があった場合に、段落の設定情報を基に新しい段落を作成します.<br>
     *
     */
    protected XWPFParagraph currentParagraph;

    public static final double BorderWidthMin = 0.25;

    /**
     * {@inheritDoc}
     * <br>
     * エンジンコンテキスト.<br>
     * セルの色や罫線の太さ・色等のためのコンテキスト項目(プロパティ)を定義します.<br>
     */
    public static class DOCXContext extends EdbDocSpi.ContentPrinterContext {

        /**
         * Background colour given to each cell closed while this is set, as six hex digits; null
         * leaves the cell's colour untouched.
         */
        public Color cellBGC = null;

        /**
         * Outer border width for the next table, in points; engineTableBegin multiplies it by 8
         * for Word's eighth-point border size, so 0.5 becomes 4. A negative value means no table
         * border is set, 0 means the outer borders are removed, and the field is reset to -1 as
         * soon as a table begins.
         */
        public double tableBorderWidth = -1;
        public Color tableBorderColor = null;

        /**
         * Only the sign is used: 0 removes all four borders of each cell that closes, a positive
         * value gives all four a single line, and -1 falls through to the per-side fields below.
         * engineTableBegin resets all five width fields to -1, so cell border attributes must be
         * applied after the table begins to reach its cells.
         */
        public int cellBorderWidth = -1;
        /**
         * Per-side widths, read only when cellBorderWidth is negative; each side above 0 gets a
         * single line and the others are left as they are.
         */
        public int cellBorderWidthTop = -1;
        public int cellBorderWidthBottom = -1;
        public int cellBorderWidthLeft = -1;
        public int cellBorderWidthRight = -1;
        public Color cellBorderColor = null;

        /**
         * Height given to each row that begins while this is set, truncated to int;
         * engineTableBegin clears it.
         */
        public Double rowHeight = null;
        /**
         * Passed to setRepeatHeader for each new row; engineTableBegin resets it to FALSE.
         */
        public Boolean rowRepeatHeader = Boolean.FALSE;

        /**
         * Character scale factor applied to every run; setup(XWPFRun) multiplies it by 100, so 1.5
         * becomes 150, and null writes no scale.
         */
        public Double textScale = null;
        /**
         * Tri-state flag: null leaves the paragraph's wordWrap element alone, while TRUE or FALSE
         * writes ON or OFF.
         */
        public Boolean wordWrapped = null;
        /**
         * Defaults to FALSE rather than null, so each paragraph gets autoSpaceDE and autoSpaceDN
         * switched OFF unless an attribute sets it to TRUE.
         */
        public Boolean textAutoSpace = Boolean.FALSE;

        /**
         * When positive, ParagraphSetting.setup gives every new paragraph exact line spacing of
         * this height instead of automatic spacing.
         */
        public Double lineHeight = null;

        public String listSymbol = null;

        /**
         * Actions run in insertion order by enginePostProcessings with this instance as their
         * argument; created lazily by addPostProcessing.
         */
        public List<Consumer<DOCX>> l_post_processings = null;

        public String paragraphStyle;
        public String runStyle;

        @Override
        public DOCXContext duplicate() {
            // The copy starts with no post-processing list, so actions added to a parent context
            // are not run a second time for the copy.
            var nctxt = (DOCXContext) super.duplicate();
            nctxt.l_post_processings = null;
            return nctxt;
        }
    }

    @Override
    protected DOCXContext createContext() {
        var ctxt = new DOCXContext();

        return ctxt;
    }

    /**
     * Creates the list on first use and appends to the list of the context that is current now, so
     * the action runs only when that same context is post-processed.
     */
    public void addPostProcessing(Consumer<DOCX> proc) {
        if (current_context.l_post_processings == null) {
            current_context.l_post_processings = new ArrayList<>();
        }
        current_context.l_post_processings.add(proc);
    }

    @Override
    protected void enginePostProcessings() {
        // With no list ever created there is nothing to run.
        if (current_context.l_post_processings == null) {
            return;
        }
        for (var proc : current_context.l_post_processings) {
            proc.accept(this);
        }
    }

    /*-------------------------------------------------------------------------------------------*/
    /*
	 * 表
	 */
    static class CellMergeRegion {

        /**
         * Zero-based row and cell index of the region's top-left cell, taken from rowCount and
         * cellCount when the spanning cell was created.
         */
        int row;
        int col;
        int rowspan;
        int colspan;

        CellMergeRegion(int startRow, int startCol, int rs, int cs) {
            row = startRow;
            col = startCol;
            rowspan = rs;
            colspan = cs;
        }

        void doMergeCells(XWPFTable table) {
            // A restart marker for the first column or row of the region and a continue marker for
            // the rest, one pair per direction.
            CTHMerge hMergeRestart = CTHMerge.Factory.newInstance();
            hMergeRestart.setVal(STMerge.RESTART);
            CTHMerge hMergeContinue = CTHMerge.Factory.newInstance();
            hMergeContinue.setVal(STMerge.CONTINUE);

            CTVMerge vMergeRestart = CTVMerge.Factory.newInstance();
            vMergeRestart.setVal(STMerge.RESTART);
            CTVMerge vMergeContinue = CTVMerge.Factory.newInstance();
            vMergeContinue.setVal(STMerge.CONTINUE);

            // The top-left cell's borders, if it has any, are copied to every other cell in the
            // region, so the merged area shows the same borders on every side.
            CTTcBorders borders00 = null;
            {
                var cell0 = table.getRow(row).getCell(col);
                if (cell0 != null && cell0.getCTTc().isSetTcPr() && cell0.getCTTc().getTcPr().isSetTcBorders()) {
                    borders00 = cell0.getCTTc().getTcPr().getTcBorders();
                }
            }

            // Example: row 1, col 2, rowspan 2, colspan 3 visits six cells; (1,2) gets horizontal
            // and vertical restart, (1,3) horizontal continue with vertical restart, and (2,2)
            // horizontal restart with vertical continue. A span of 1 in a direction writes no
            // marker in that direction.
            for (int r = 0; r < rowspan; r++) {
                for (int c = 0; c < colspan; c++) {
                    var cell = table.getRow(row + r).getCell(col + c);
                    // Positions the row does not reach are skipped.
                    if (cell != null) {
                        var cttc = cell.getCTTc();
                        var tcpr = GetOrNew(cttc::getTcPr, cttc::addNewTcPr);
                        if (colspan > 1) {
                            tcpr.setHMerge(c == 0 ? hMergeRestart : hMergeContinue);
                        }
                        if (rowspan > 1) {
                            tcpr.setVMerge(r == 0 ? vMergeRestart : vMergeContinue);
                        }
                        if (r != 0 || c != 0) {
                            if (borders00 != null) {
                                tcpr.setTcBorders(borders00);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-table state: the requested width and column widths, both treated as percentages, plus
     * the row and cell being filled and their indexes. Instances are pushed on tableStack while a
     * nested table is open.
     */
    public static class TableContext {

        public double width;
        public double[] columnWidths;

        public XWPFTable table;

        public XWPFTableRow row;
        public XWPFTableCell cell;

        public int rowCount = 0;
        public int cellCount = 0;

        TableContext(double w, double[] ws) {
            width = w;
            columnWidths = ws;
        }

        /**
         * Reuses a row the table already holds at index rowCount and otherwise appends one.
         * cellCount then restarts at 0 and makeMergedCells adds filler cells where a region from
         * an earlier row covers the start of this row.
         */
        XWPFTableRow createRow() {
            if (table.getRows().size() > rowCount) {
                row = table.getRow(rowCount);
            } else {
                row = table.createRow();
            }
            cellCount = 0;

            makeMergedCells();

            return row;
        }

        /**
         * Reuses or appends the cell at index cellCount. A span over one row or column is only
         * recorded here; the merge markers are written by mergeCellRegion when the table ends,
         * after every covered cell exists.
         */
        XWPFTableCell createCell(int rows, int cols) {
            if (row.getTableCells().size() > cellCount) {
                cell = row.getCell(cellCount);
            } else {
                cell = row.createCell();
            }
            if (rows > 1 || cols > 1) {
                addCellMergeRegion(rowCount, cellCount, rows, cols);
            }

            return cell;
        }
        /**
         * Regions recorded while the table is filled, in creation order; null until the first
         * spanning cell.
         */
        List<CellMergeRegion> l_cellMergeRegions = null;

        void addCellMergeRegion(int row, int col, int rows, int cols) {
            if (l_cellMergeRegions == null) {
                l_cellMergeRegions = new ArrayList<>();
            }

            l_cellMergeRegions.add(new CellMergeRegion(row, col, rows, cols));
        }

        /**
         * Called from engineTableEnd, while the table still sits in the document body.
         */
        void mergeCellRegion() {
            if (l_cellMergeRegions == null) {
                return;
            }

            for (var cmr : l_cellMergeRegions) {
                cmr.doMergeCells(table);
            }
        }

        /**
         * Sets the width of the cell at column loc as a percentage string from columnWidths; a
         * null array or a loc past its end leaves the width unset.
         */
        void setCellWidth(XWPFTableCell cell, int loc) {
            if (columnWidths != null && loc < columnWidths.length) {
                cell.setWidthType(TableWidthType.PCT);
                cell.setWidth(TextUtility.textFromReal3g(2, columnWidths[loc]) + "%");
            }
        }

        /**
         * Adds up the widths of the spanned columns and stops at the end of the array. Example:
         * widths {20, 30, 50}, loc 1, cols 2 gives 80%, and loc 2, cols 2 gives 50%. A total of 0
         * leaves the width unset.
         */
        void setCellWidth(XWPFTableCell cell, int loc, int cols) {
            if (columnWidths == null) {
                return;
            }
            double width = 0;
            for (int c = loc; c < loc + cols && c < columnWidths.length; c++) {
                width += columnWidths[c];
            }
            if (width > 0) {
                cell.setWidthType(TableWidthType.PCT);
                cell.setWidth(TextUtility.textFromReal3g(2, width) + "%");
            }
        }

        /**
         * When the next position falls inside a recorded region, plain cells are added up to the
         * region's last column, so the next real cell lands after it. Example: a region at row 0,
         * col 1, spanning 2 by 2. In row 0 the spanning cell ends with cellCount at 2, so cell 2
         * is added. In row 1, after cell 0 ends, cells 1 and 2 are added and cellCount becomes 3.
         * Filler cells are created with spans of 1, so no region is added to the list while it is
         * iterated.
         */
        void makeMergedCells() {
            if (l_cellMergeRegions == null) {
                return;
            }

            for (var cmr : l_cellMergeRegions) {
                if (cmr.row <= rowCount && rowCount < cmr.row + cmr.rowspan && cmr.col <= cellCount && cellCount < cmr.col + cmr.colspan) {
                    while (cellCount < cmr.col + cmr.colspan) {
                        cell = createCell(1, 1);
                        setCellWidth(cell, cellCount);
                        cellCount++;
                    }
                }
            }
        }
    }
    /**
     * 表コンテキストを積むためのスタック
     */
    public Stack<TableContext> tableStack = new Stack<>();
    /**
     * 現在の表コンテキスト(アクティブな表、セル)
     */
    protected TableContext curTableCtxt = null;

    /*-------------------------------------------------------------------------------------------*/
    /*
	 * リスト
	 */
    protected class ListingContext {

        /**
         * Numbering part, abstract numbering definition and the ids created for one open list;
         * nested lists keep their enclosing context on listingStack.
         */
        protected XWPFNumbering currentNumbering = null;
        protected CTAbstractNum cTAbstractNum = null;
        protected XWPFAbstractNum currentNumAbstract = null;
        protected BigInteger abstractNumID;
        protected BigInteger currentNumID;

        protected ListingContext() {
        }
    }
    Stack<ListingContext> listingStack = new Stack<>();
    ListingContext listing = null;

    /**
     * Returns the existing XML child from getFunc, or creates it with newFunc when absent, so
     * repeated calls edit one element instead of adding duplicates; for example
     * GetOrNew(ppr::getJc, ppr::addNewJc) yields the paragraph's single justification element.
     */
    protected static <T> T GetOrNew(Supplier<T> getFunc, Supplier<T> newFunc) {
        var obj = getFunc.get();
        if (obj == null) {
            obj = newFunc.get();
        }
        return obj;
    }

    /**
     * Spacing and indentation copied from a template paragraph and reapplied to every new
     * paragraph; TextSetting holds one copy for ordinary paragraphs and one for list paragraphs.
     * Negative values count as unset and are skipped in setup.
     */
    class ParagraphSetting implements Cloneable {

        // 行間
        LineSpacingRule spacingLineRule = LineSpacingRule.AUTO;
        String style;
        // 段落の前の間隔(twip) setSpacingBefore(), getSpacingBefore()
        double spacingBefore;
        double spacingBeforeLines;
        double spacingAfter;
        double spacingAfterLines;
        /**
         * Line spacing multiple passed to setSpacingBetween together with spacingLineRule; 1 is
         * single spacing.
         */
        double spacingBetween = 1;

        double firstLineIndent;
        double indentationFirstLine;
        double indentFromLeft;
        double indentationLeft;
        double indentFromRight;
        double indentationRight;

        ParagraphSetting() {
        }

        /**
         * Copies the values straight from the template paragraph, including any negative values
         * the getters report.
         */
        void retrieve(XWPFParagraph p) {
            style = p.getStyle();
            spacingBefore = (double) p.getSpacingBefore();
            spacingBeforeLines = (double) p.getSpacingBeforeLines();
            spacingAfter = (double) p.getSpacingAfter();
            spacingAfterLines = (double) p.getSpacingAfterLines();
            spacingBetween = p.getSpacingBetween();
            spacingLineRule = p.getSpacingLineRule();

            firstLineIndent = (double) p.getFirstLineIndent();
            indentationFirstLine = (double) p.getIndentationFirstLine();
            indentationLeft = (double) p.getIndentationLeft();
            indentationRight = (double) p.getIndentationRight();
            indentFromLeft = (double) p.getIndentFromLeft();
            indentFromRight = (double) p.getIndentFromRight();
        }

        /**
         * Applies the copied values to p and then the context's line height, auto-space and
         * word-wrap options; p's numbering id must already be set, because the left indent
         * fallback depends on it.
         */
        void setup(XWPFParagraph p) {
            if (spacingBefore >= 0) {
                p.setSpacingBefore((int) spacingBefore);
            }
            if (spacingAfter >= 0) {
                p.setSpacingAfter((int) spacingAfter);
            }
            p.setSpacingBetween(spacingBetween, spacingLineRule);
            //固定間隔
            if (current_context.lineHeight != null && current_context.lineHeight > 0) {
                var ctp = p.getCTP();
                var ppr = GetOrNew(ctp::getPPr, ctp::addNewPPr);
                var spacing = GetOrNew(ppr::getSpacing, ppr::addNewSpacing);
                spacing.setAfter(BigInteger.valueOf(0));
                spacing.setBefore(BigInteger.valueOf(0));
                spacing.setLineRule(STLineSpacingRule.EXACT);
                spacing.setLine(BigInteger.valueOf(1));
                p.setSpacingBetween(current_context.lineHeight, LineSpacingRule.EXACT);
            } else {//自動間隔

                // Without a positive line height the rule is forced back to automatic, even if the
                // template's rule was different.
                p.setSpacingLineRule(LineSpacingRule.AUTO);
            }

            // 文字間隔の自動調整をON/OFFする(日本語と英数字の間など)
            if (current_context.textAutoSpace != null) {
                var ctp = p.getCTP();
                var ppr = GetOrNew(ctp::getPPr, ctp::addNewPPr);
                var val = current_context.textAutoSpace.booleanValue() ? STOnOff1.ON : STOnOff1.OFF;
                GetOrNew(ppr::getAutoSpaceDE, ppr::addNewAutoSpaceDE).setVal(val);
                GetOrNew(ppr::getAutoSpaceDN, ppr::addNewAutoSpaceDN).setVal(val);
            }
            // 単語の途中で折り返しをON/OFFする
            if (current_context.wordWrapped != null) {
                var ctp = p.getCTP();
                var ppr = GetOrNew(ctp::getPPr, ctp::addNewPPr);
                GetOrNew(ppr::getWordWrap, ppr::addNewWordWrap).setVal(
                        current_context.wordWrapped.booleanValue() ? STOnOff1.ON : STOnOff1.OFF);
            }

            if (firstLineIndent >= 0) {
                p.setFirstLineIndent((int) firstLineIndent);
            }
            if (indentationFirstLine >= 0) {
                p.setIndentationFirstLine((int) indentationFirstLine);
            }
            // An unset left indentation falls back to three times the font size for list
            // paragraphs (font size 10 gives 30) and to 0 for other paragraphs, so list items keep
            // an indent even when the template defines none.
            if (indentationLeft >= 0) {
                p.setIndentationLeft((int) indentationLeft);
            } else if (p.getNumID() != null) {
                p.setIndentationLeft((int) (textSetting.fontSize * 3));
            } else {
                p.setIndentationLeft(0);
            }
            if (indentFromLeft >= 0) {
                p.setIndentFromLeft((int) indentFromLeft);
            } else if (p.getNumID() != null) {
                p.setIndentFromLeft((int) (textSetting.fontSize * 3));
            } else {
                p.setIndentFromLeft(0);
            }

            if (indentationRight >= 0) {
                p.setIndentationRight((int) indentationRight);
            }
            if (indentFromLeft >= 0) {
                p.setIndentFromLeft((int) indentFromLeft);
            }
            if (indentFromRight >= 0) {
                p.setIndentFromRight((int) indentFromRight);
            }
        }

        /**
         * A shallow clone is enough because every field is a primitive, an enum or a String; it
         * returns null only if clone throws.
         */
        ParagraphSetting duplicate() {
            ParagraphSetting ps = null;
            try {
                ps = (ParagraphSetting) this.clone();
            } catch (CloneNotSupportedException ex) {
                System.err.println(ex);
            }
            return ps;
        }

    }

    /**
     * Font and character toggles for the runs being written, plus the paragraph settings for
     * ordinary and list paragraphs. Copies are pushed on textSettingStack around coloured or
     * styled spans.
     */
    class TextSetting implements Cloneable {

        // フォント
        String fontFamily = "メイリオ";
        String fontName = "メイリオ";
        /**
         * Read when the object is built, so baseFontSize must already hold the requested size; the
         * constructor sets it before retrieveSetting creates the first instance.
         */
        double fontSize = baseFontSize;
        /**
         * RGB value as an int; 0 gives black through getRGB.
         */
        int color;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strikeThrough;
        boolean superscript;
        boolean subscript;
        ParagraphSetting normal = new ParagraphSetting();
        ParagraphSetting list = new ParagraphSetting();

        TextSetting() {
        }

        /**
         * Only the font family and name come from the template run; size and toggles keep their
         * own values.
         */
        void retrieve(XWPFRun run) {
            fontFamily = run.getFontFamily();
            fontName = run.getFontName();
        }

        /**
         * Also duplicates the two ParagraphSetting objects so that a copy pushed on the stack and
         * the live one share nothing that can change.
         */
        TextSetting duplicate() {
            TextSetting ts = null;
            try {
                ts = (TextSetting) this.clone();
                ts.normal = this.normal.duplicate();;
                ts.list = this.list.duplicate();;
            } catch (CloneNotSupportedException ex) {
                System.err.println(ex);
            }
            return ts;
        }

        /**
         * Pads the hex form to at least six digits and keeps the last six; 0xff gives 0000ff.
         */
        String getRGB() {
            String rgb = "000000" + Integer.toHexString(color);
            return rgb.substring(rgb.length() - 6);
        }
    }
    Stack<TextSetting> textSettingStack = new Stack<>();
    TextSetting textSetting = null;

    /**
     * Word stores run size in half-points, so 10.5 pt is written as 21; the first size element is
     * reused or created when missing.
     */
    private void setRunFontSize(XWPFRun run, double fs) {
        var r = run.getCTR();
        var rpr = GetOrNew(r::getRPr, r::addNewRPr);
        GetOrNew(() -> rpr.sizeOfSzArray() > 0 ? rpr.getSzArray(0) : null, rpr::addNewSz).setVal(BigInteger.valueOf(Math.round(fs * 2)));
    }

    /**
     * Applies the current TextSetting to a run. A context text size ending in % scales the base
     * size, so 80% with font size 10 gives 8 pt; any other value uses the size unchanged.
     */
    XWPFRun setup(XWPFRun run) {
        run.setFontFamily(textSetting.fontFamily);
        if (TextUtility.textIsValid(current_context.textSize)
                && current_context.textSize.endsWith("%")) {
            double ratio = TextUtility.textToReal(current_context.textSize.substring(0,
                    current_context.textSize.length() - 1)) / 100.0;
            setRunFontSize(run, textSetting.fontSize * ratio);
        } else {
            setRunFontSize(run, textSetting.fontSize);
        }

        // VerticalAlign
        if (textSetting.superscript) {
            run.setSubscript(VerticalAlign.SUPERSCRIPT);
        } else if (textSetting.subscript) {
            run.setSubscript(VerticalAlign.SUBSCRIPT);
        }

        // テキストの拡大縮小
        if (current_context.textScale != null) {
            run.setTextScale((int) (current_context.textScale * 100));
        }

        run.setColor(textSetting.getRGB());
        run.setBold(textSetting.bold);
        run.setItalic(textSetting.italic);
        run.setUnderline(textSetting.underline ? UnderlinePatterns.SINGLE : UnderlinePatterns.NONE);
        run.setStrikeThrough(textSetting.strikeThrough);
        return run;
    }

    /**
     * Picks the list settings when p already carries a numbering id and the ordinary settings
     * otherwise, so a caller that adds a numbering id afterwards must call this again.
     */
    XWPFParagraph setup(XWPFParagraph p) {
        if (p.getNumID() == null) {
            textSetting.normal.setup(p);
        } else {
            textSetting.list.setup(p);
        }
        return p;
    }

    /*-------------------------------------------------------------------------------------------*/
    /**全角数字を扱う*/
    protected boolean bigdigit = false;
    /**
     * Page dimensions in points; setPageSize converts them to twips with ptToMetric.
     */
    protected static final int A4_Width_Pt = 595;
    protected static final int A4_Height_Pt = 842;
    protected static final int A3_Width_Pt = 842;
    protected static final int A3_Height_Pt = 1190;

    /*-------------------------------------------------------------------------------------------*/
    /**
     * インスタンス構築前処理
     */
    static {
        // Runs once when the class is initialised, before any constructor.
        ClassUtility.poiXWPFLoader.download();
    }

    /**
     * Template bytes keyed by the template string, holding up to 8 entries and shared by all
     * instances; access goes through openTemplate, which locks on it.
     */
    private static LRUCache<String, ByteArrayHolder> m_template_cache = new LRUCache<>(8);

    /**
     * テンプレートから書式設定を取得し、段落をクリアします.
     */
    private void retrieveSetting() {
        textSetting = new TextSetting();

        for (XWPFParagraph p : document.getParagraphs()) {
            XWPFRun run = null;
            for (XWPFRun r : p.getRuns()) {
                run = r;
                break;
            }
            if (run != null) {
                textSetting.retrieve(run);
            }
            break;
        }
        for (XWPFParagraph p : document.getParagraphs()) {
            if (p.getNumID() == null) {
                textSetting.normal.retrieve(p);
                break;
            }
        }
        for (XWPFParagraph p : document.getParagraphs()) {
            if (p.getNumID() != null) {
                textSetting.list.retrieve(p);
                break;
            }
        }
        //段落をクリアする
        while (document.getParagraphs().size() > 0) {
            document.removeBodyElement(document.getPosOfParagraph(document.getLastParagraph()));
        }
    }

    /**
     * Example: "A4" in landscape swaps to 842 by 595 points, written as 16840 by 11900 twips. The
     * name is lower-cased before matching, and an unknown name prints a warning and keeps A4.
     */
    private void setPageSize(String size, boolean landscape) {
        var doc1 = document.getDocument();
        var body = doc1.getBody();
        var section = GetOrNew(body::getSectPr, body::addNewSectPr);
        var pageSize = GetOrNew(section::getPgSz, section::addNewPgSz);
        pageSize.setOrient(landscape ? STPageOrientation.LANDSCAPE : STPageOrientation.PORTRAIT);
        int w = A4_Width_Pt;
        int h = A4_Height_Pt;
        switch (size.toLowerCase()) {
            case "a3":
                w = A3_Width_Pt;
                h = A3_Height_Pt;
                break;
            case "a4":
                w = A4_Width_Pt;
                h = A4_Height_Pt;
                break;
            default:
                System.err.println("DOCX: Warning : Unknown page size : " + size);
                break;
        }
        if (landscape) {
            int t = w;
            w = h;
            h = t;
        }
        pageSize.setW(BigInteger.valueOf(ptToMetric(w)));
        pageSize.setH(BigInteger.valueOf(ptToMetric(h)));
    }

    /**
     * Writes the same fixed value to all four margins, creating the section and pgMar elements if
     * missing.
     */
    private void setPageMargin(int top, int bottom, int left, int right) {
        var doc1 = document.getDocument();
        var body = doc1.getBody();
        var section = GetOrNew(body::getSectPr, body::addNewSectPr);
        var pageMar = GetOrNew(section::getPgMar, section::addNewPgMar);
        pageMar.setTop(BigInteger.valueOf(851));
        pageMar.setBottom(BigInteger.valueOf(851));
        pageMar.setLeft(BigInteger.valueOf(851));
        pageMar.setRight(BigInteger.valueOf(851));
    }

    /**
     * Writes one fixed value to both the header and footer distances of the page margin element.
     */
    private void setPageHeaderSize(int header, int footer) {
        var doc1 = document.getDocument();
        var body = doc1.getBody();
        var section = GetOrNew(body::getSectPr, body::addNewSectPr);
        var pageMar = GetOrNew(section::getPgMar, section::addNewPgMar);
        pageMar.setHeader(BigInteger.valueOf(851));
        pageMar.setFooter(BigInteger.valueOf(851));
    }

    private static class ByteArrayHolder {

        byte[] body;

        ByteArrayHolder(byte[] bytes) {
            body = bytes;
        }
    }

    /**
     * The first request for a template string reads the whole resource into memory and caches it.
     * Each call returns a fresh stream over the cached bytes, so instances read independently. A
     * read failure throws before anything is put in the cache, so a later call tries again.
     */
    private static InputStream openTemplate(String template) throws IOException {
        synchronized (m_template_cache) {
            byte[] body = null;
            if (m_template_cache.containsKey(template)) {
                body = m_template_cache.get(template).body;
            } else {
                try ( var in = new URL(template).openStream()) {
                    body = IOUtility.inputStreamToByteArray(in);
                }
                m_template_cache.put(template, new ByteArrayHolder(body));
            }
            return new ByteArrayInputStream(body);
        }
    }

    /**
     * ドキュメントを作成します.
     *
     * <br>
     * 指定されたテンプレートを基にドキュメントを作成します.
     * テンプレートを読み込めない場合は空のドキュメントを作成します.<br>
     *
     * @param template テンプレート
     * @param pageSz 用紙サイズ
     * @param fs フォントサイズ
     * @param land 横モード
     * @param bd 全角数字変換
     */
    public DOCX(String template, String pageSz, double fs, boolean land, boolean bd) {
        bigdigit = bd;
        baseFontSize = fs;

        try ( var in = new BufferedInputStream(openTemplate(template))) {
            document = new XWPFDocument(in);
        } catch (IOException ex) {
            System.err.println(ex);
            document = new XWPFDocument();
        }

        retrieveSetting();
        setPageSize(pageSz, land);
    }

    public DOCX(String pageSz, double fs, boolean land, boolean bd) {
        this(defaultTemplate, pageSz, fs, land, bd);
    }

    public DOCX(String pageSz, boolean land, boolean bd) {
        this(pageSz, DEFAULT_FONT_SIZE, land, bd);
    }

    public DOCX() {
        this("A4", false, false);
    }

    /**
     * The chained constructor builds the TextSetting at the default size; both the base size and
     * that TextSetting are then overwritten, so fs 12 gives 12 pt runs.
     */
    public DOCX(double fs, boolean bd) {
        this("A4", false, bd);
        baseFontSize = fs;
        textSetting.fontSize = fs;
    }

    ///////////////////////////////////////////////////////////////////////////
    /*-------------------------------------------------------------------------------------------*/
    /**
     * アンダーラインON/OFF
     *
     * @param v
     */
    protected void setUnderline(boolean v) {
        // Flushing first gives text buffered so far a run with the old style; only later text
        // picks up the new setting. The other toggles below follow the same pattern.
        flushToParagraph();
        textSetting.underline = v;
    }

    /**
     * イタリック文字ON/OFF
     *
     * @param v
     */
    protected void setItalic(boolean v) {
        flushToParagraph();
        textSetting.italic = v;
    }

    /**
     * 太字ON/OFF
     *
     * @param v
     */
    protected void setBold(boolean v) {
        flushToParagraph();
        textSetting.bold = v;
    }

    /**
     * 取り消し線ON/OFF
     *
     * @param v
     */
    protected void setStrikeThru(boolean v) {
        flushToParagraph();
        textSetting.strikeThrough = v;
    }

    /**
     * 上付文字ON/OFF
     *
     * @param v
     */
    protected void setSup(boolean v) {
        flushToParagraph();
        textSetting.superscript = v;
    }

    /**
     * 下付き文字ON/OFF
     *
     * @param v
     */
    protected void setSub(boolean v) {
        flushToParagraph();
        textSetting.subscript = v;
    }

    /**
     * 半角数字判定(カンマとピリオドを含む)
     *
     * @param c
     * @return 半角数字なら真
     */
    protected boolean isDigit(int c) {
        // Commas and periods count as digits so that numbers such as 1,000 or 3.5 are treated as
        // one run of digits.
        return TextUtility.textIsDigit(c) || c == ',' || c == '.';
    }

    /**
     * 前後が数字でない単独の半角数字を全角に変換.<br>
     * 但し、文字列の終端の文字は変換しない
     *
     * @param buf 変換対象の文字列
     */
    protected void toBigDigit(StringBuilder buf) {
        // Example with the flag on: "a1b" becomes a full-width 1, while "12a" and a final "x 5"
        // are left as they are. The loop changes only the first character of a run of digits, and
        // only when a character follows it that is not a digit.
        if (!bigdigit) {
            return;
        }
        int length = buf.length();
        int n = 0;
        for (int i = 0; i < length; i++) {
            int c = buf.charAt(i);
            if (!isDigit(c)) {
                n = 0;
                continue;
            }
            // n counts the position inside the current run of digits, so only a run of length one
            // at a non-final position is converted.
            if (n != 0 || i + 1 >= length || isDigit(buf.charAt(i + 1))) {
                // 連続した数字や終端の文字は変換しない
            } else {
                // Shifts from the ASCII digit block to the full-width block by the distance
                // between the two zero characters.
                buf.setCharAt(i, (char) (c + '０' - '0'));
            }

            n++;
        }
    }

    /**
     * Unlisted alignment values fall back to CENTER.
     */
    private void setHorizontalAlignment(XWPFParagraph p, EdbDoc.ALIGN halign) {
        ParagraphAlignment align = ParagraphAlignment.LEFT;
        switch (halign) {
            case LEFT:
                align = ParagraphAlignment.LEFT;
                break;
            case CENTER:
                align = ParagraphAlignment.CENTER;
                break;
            case RIGHT:
                align = ParagraphAlignment.RIGHT;
                break;
            case BOTH:
                align = ParagraphAlignment.BOTH;
                break;
            default:
                align = ParagraphAlignment.CENTER;
                break;
        }
        p.setAlignment(align);
    }

    /**
     * Inside an open table cell the paragraph is appended to that cell and takes the cell's
     * horizontal alignment; otherwise it is appended to the document body. The caller decides
     * whether it becomes currentParagraph.
     */
    protected XWPFParagraph createNewParagraph() {
        XWPFParagraph paragraph = null;

        if (curTableCtxt != null && curTableCtxt.cell != null) {
            paragraph = curTableCtxt.cell.addParagraph();
            setHorizontalAlignment(paragraph, current_context.cell_horizontal_align);
        } else {
            paragraph = document.createParagraph();
        }
        for (XWPFRun r : paragraph.getRuns()) {
            setup(r);
        }

        return setup(paragraph);
    }

    protected void flushToParagraph() {
        // An empty buffer writes nothing, so style changes with no text between them create no
        // empty runs.
        if (!TextUtility.textIsValid(buffer)) {
            return;
        }

        if (currentParagraph == null) {
            currentParagraph = createNewParagraph();
        }
        // Converts digits in place before the run is created.
        toBigDigit(buffer);

        // Each flush adds exactly one run styled with the current TextSetting, then starts a new
        // buffer.
        var r = setup(currentParagraph.createRun());
        r.setText(buffer.toString());
        buffer = new StringBuilder();
    }

    /**
     * Registers url as an external hyperlink relationship and places a hyperlink element with a
     * single run holding text into the current paragraph. The run gets the current style and is
     * then coloured blue.
     */
    protected void addHyperlinkRun(String text, String url) {
        flushToParagraph();

        String rId = document.getPackagePart().addExternalRelationship(
                url,
                XWPFRelation.HYPERLINK.getRelation()).getId();

        // The hyperlink is attached to currentParagraph, which is created here when no text was
        // buffered before the link.
        if (currentParagraph == null) {
            currentParagraph = createNewParagraph();
        }
        var cthyperLink = currentParagraph.getCTP().addNewHyperlink();
        cthyperLink.setId(rId);
        cthyperLink.addNewR();

        var hRun = new XWPFHyperlinkRun(cthyperLink, cthyperLink.getRArray(0), currentParagraph);
        hRun.setText(text);

        // The blue colour is set after setup, which would otherwise replace it with the text
        // colour.
        setup(hRun);
        hRun.setColor("0000ff");
    }

    @Override
    protected void engineParagraphBegin() {
    }

    @Override
    protected void engineParagraphEnd() {
        // Clearing currentParagraph makes the next flushed text start a new paragraph.
        flushToParagraph();
        currentParagraph = null;
    }

    @Override
    protected void engineNewPage() {
        // Buffered text is written first, so it goes before the break; the break goes in a
        // separate paragraph holding one run.
        flush();
        createNewParagraph().createRun().addBreak(BreakType.PAGE);
        flush();
    }

    protected void flush() {
        flushToParagraph();
    }

    @Override
    protected void engineMathEnter() {
        setItalic(true);
    }

    @Override
    protected void engineMathLeave() {
        setItalic(false);
    }

    @Override
    protected void enginePutc(int cp) {
        // Appends the code point without treating a newline specially, unlike engineTextPutc.
        buffer.appendCodePoint(cp);
        lastcp = cp;
    }

    @Override
    protected void engineTextPutc(int cp) {
        // A newline closes the current paragraph. Example "a\n\nb": the first newline flushes "a",
        // and the second finds an empty buffer and no paragraph, so an empty paragraph with one
        // empty run is added and the blank line shows in the output.
        if (cp == '\n') {
            if (!TextUtility.textIsValid(buffer)
                    && (currentParagraph == null || currentParagraph.getRuns().size() <= 0)) {
                currentParagraph = createNewParagraph();
                setup(currentParagraph.createRun());
            } else {
                flushToParagraph();
            }
            currentParagraph = null;
        } else {
            buffer.appendCodePoint(cp);
        }
        lastcp = cp;
    }

    @Override
    protected void engineTextParse(int sc, CharSequence s) {
        // Braces and backslash are written as literal characters, whatever the argument.
        if (sc == '{' || sc == '}' || sc == '\\') {
            engineTextPutc(sc);
            return;
        }
        // Code 76 is 'L' and produces a paragraph break.
        if (sc == 76) { //'L'
            enginePuts("\n");
            return;
        }
        if (!TextUtility.textIsValid(s)) {
            return;
        }

        // The current TextSetting is saved and a copy is used for the span, so changes inside any
        // case do not leak past it; the original is restored after the switch.
        textSettingStack.push(textSetting);
        textSetting = textSetting.duplicate();
        switch (sc) {
            // The colour pair pushes and pops its own setting on top of the copy made above.
            case 'A': //赤色
                engineColorBegin(0xff0000);
                engineTextPuts(s);
                engineColorEnd();
                break;
            case 'C': //文字コード名をテキストに変換
                // The argument is a character code name, turned into text by edbtext and written
                // without further parsing.
                enginePuts(edbtext.ccNameToText(s));
                break;
            case 'D': //取り消し線
                setStrikeThru(true);
                engineTextPuts(s);
                setStrikeThru(false);
                break;
            case 'I':
                engineTextPuts(s);
                break;
            case 'M': //イタリック
                setItalic(true);
                engineTextPuts(s);
                setItalic(false);
                break;
            case 'N': //イタリック
                setItalic(true);
                engineTextPuts(s);
                setItalic(false);
                break;
            case 'P': //画像リンク
                // Writes a fixed address prefix followed by the argument, both underlined; no
                // hyperlink element is created.
                setUnderline(true);
                enginePuts("https://web.example/cgi-bin/edb_browse?ACT=PICTURE&EID=");
                engineTextPuts(s);
                setUnderline(false);
                break;
            case '^': //上付文字
                setSup(true);
                engineTextPuts(s);
                setSup(false);
                break;
            case '_': //下付き文字
                setSub(true);
                engineTextPuts(s);
                setSub(false);
                break;
            default:
                engineTextPuts(s);
                break;
        }
        textSetting = textSettingStack.pop();
    }

    @Override
    protected void enginePutComment(CharSequence s) {
    }

    @Override
    protected EdbDoc.Content engineCreateAND() {
        // The conjunction is returned as content with italic shape, for the base printer to
        // render.
        return new EdbDoc.Text(" and ").add(EdbDoc.TextShape.Italic);
    }

    @Override
    protected void enginePutDocumentHeader(CharSequence title) {
    }

    @Override
    protected void enginePutDocumentTrailer() {
        // Buffered text is flushed before writing, or it would be missing from the output. The
        // document is closed after writing, so this instance cannot write again. On an IOException
        // the error is printed and whatever bytes the stream holds are still appended.
        flush();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            document.write(os);
            document.close();
            os.close();
        } catch (IOException ex) {
            System.err.println(ex);
        }
        append(os.toByteArray());
    }

    @Override
    protected void engineListingBegin(boolean o) {
        // Saving the open list lets engineListingEnd return to it when a nested list ends.
        if (listing != null) {
            listingStack.push(listing);
        }
        listing = new ListingContext();
        listing.currentNumbering = document.createNumbering();
        listing.cTAbstractNum = CTAbstractNum.Factory.newInstance();
        // Probes ids from 0 upwards until one is free; with abstract definitions 0 and 1 already
        // present, the new one gets 2.
        long absNumId = 0;
        while (listing.currentNumbering.getAbstractNum(BigInteger.valueOf(absNumId)) != null) {
            absNumId++;
        }
        listing.cTAbstractNum.setAbstractNumId(BigInteger.valueOf(absNumId));
        // Ordered lists get decimal numbering shown as "1.", "2." and so on, starting at 1;
        // unordered lists get a bullet. Only level 0 is defined.
        if (o) {
            CTLvl cTLvl = listing.cTAbstractNum.addNewLvl();
            cTLvl.addNewNumFmt().setVal(STNumberFormat.DECIMAL);
            cTLvl.addNewLvlText().setVal("%1.");
            cTLvl.addNewStart().setVal(BigInteger.valueOf(1));
        } else {
            CTLvl cTLvl = listing.cTAbstractNum.addNewLvl();
            cTLvl.addNewNumFmt().setVal(STNumberFormat.BULLET);
            cTLvl.addNewLvlText().setVal("•");
        }
        // Clears the current thread's interrupt status before the numbering calls below.
        Thread.interrupted();
        listing.currentNumAbstract = new XWPFAbstractNum(listing.cTAbstractNum);
        // The abstract definition is registered first, and a new numbering instance referring to
        // it gives the id that list item paragraphs carry.
        listing.abstractNumID = listing.currentNumbering.addAbstractNum(listing.currentNumAbstract);
        listing.currentNumID = listing.currentNumbering.addNum(listing.abstractNumID);
    }

    @Override
    protected void engineListingEnd(boolean o) {
        // Returns to the enclosing list, or to no list at the outermost level.
        listing = listingStack.empty() ? null : listingStack.pop();
    }

    @Override
    protected void engineListingItemBegin(CharSequence s) {
        // createNewParagraph applied the ordinary settings because the paragraph had no numbering
        // id yet. After setNumID, setup is called again so the list settings, and the list
        // fallback for the left indent, take effect.
        currentParagraph = createNewParagraph();
        currentParagraph.setNumID(listing.currentNumID);
        for (var r : currentParagraph.getRuns()) {
            setRunFontSize(r, textSetting.fontSize);
        }
        setup(currentParagraph);
    }

    @Override
    protected void engineListingItemEnd(CharSequence s) {
        // Clearing currentParagraph makes the next item or text start a new paragraph.
        flushToParagraph();
        currentParagraph = null;
    }

    /**
     * Color.getRGB puts alpha in the top byte, so only the last six hex digits are kept: an opaque
     * colour 0x336699 gives "336699". A null colour returns dv.
     */
    private String colorToRRGGBB(Color color, String dv) {
        if (color == null) {
            return dv;
        }
        String hex = "000000" + Integer.toHexString(color.getRGB());
        return hex.substring(hex.length() - 6);
    }

    @Override
    protected void engineTableBegin(int cols) {
        // Pending text is flushed before the table so it stays above it.
        flush();

        // An enclosing table is pushed; this table is still created in the document body and moved
        // into the enclosing cell by engineTableEnd.
        if (curTableCtxt != null) {
            tableStack.push(curTableCtxt);
        }
        curTableCtxt = new TableContext(current_context.table_width, current_context.table_column_widths);

        curTableCtxt.table = document.createTable(0, cols);
        curTableCtxt.rowCount = 0;
        curTableCtxt.table.setWidthType(TableWidthType.PCT);
        // A width of 0 or less from the context gives the table 100% width.
        if (curTableCtxt.width > 0) {
            curTableCtxt.table.setWidth(TextUtility.textFromReal3g(2, curTableCtxt.width) + "%");
        } else {
            curTableCtxt.table.setWidth("100.00%");
        }

        // 表の罫線
        if (current_context.tableBorderWidth >= 0) {
            // Width in eighths of a point, truncated, so 0.25 gives 2. A width of exactly 0 uses
            // border type NONE, and inside borders are always removed on this path.
            int width = (int) (current_context.tableBorderWidth * 8);
            String rrggbb = colorToRRGGBB(current_context.tableBorderColor, "auto");
            XWPFTable.XWPFBorderType type = current_context.tableBorderWidth > 0
                    ? XWPFTable.XWPFBorderType.SINGLE : XWPFTable.XWPFBorderType.NONE;
            curTableCtxt.table.setTopBorder(type,
                    width, 0, rrggbb);
            curTableCtxt.table.setLeftBorder(type,
                    width, 0, rrggbb);
            curTableCtxt.table.setRightBorder(type,
                    width, 0, rrggbb);
            curTableCtxt.table.setBottomBorder(type,
                    width, 0, rrggbb);

            curTableCtxt.table.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");
            curTableCtxt.table.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");
        } else if (current_context.cellBorderWidth == 0) {
            curTableCtxt.table.setTopBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");
            curTableCtxt.table.setLeftBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");
            curTableCtxt.table.setRightBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");
            curTableCtxt.table.setBottomBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");

            curTableCtxt.table.setInsideHBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");
            curTableCtxt.table.setInsideVBorder(XWPFTable.XWPFBorderType.NONE, 0, 0, "auto");
        }
        // These one-shot settings are reset once the table is set up, so they do not carry over to
        // its cells or to the next table; row and cell attributes must be applied after this call.
        current_context.tableBorderWidth = -1;

        current_context.cellBorderWidth = -1;
        current_context.cellBorderWidthTop = -1;
        current_context.cellBorderWidthBottom = -1;
        current_context.cellBorderWidthLeft = -1;
        current_context.cellBorderWidthRight = -1;

        current_context.rowHeight = null;
        current_context.rowRepeatHeader = Boolean.FALSE;
    }

    @Override
    protected void engineTableEnd() {
        // Merges are applied before the table is moved, while the table object's rows are still
        // the ones the regions refer to.
        curTableCtxt.mergeCellRegion();

        var ctxt = curTableCtxt;
        // The enclosing table context, if any, must be restored before the move below, because
        // createNewParagraph places its paragraph in curTableCtxt.cell.
        curTableCtxt = tableStack.empty() ? null : tableStack.pop();

        if (curTableCtxt != null) {
            // A nested table is created in the document body, then moved into the cell of the
            // enclosing table that is currently open. That cell must still be open, meaning
            // engineTableCellEnd has not run for it yet.
            var cttbl = curTableCtxt.cell.getCTTc().addNewTbl();
            // Copies the nested table's XML into a new table element of the enclosing cell, then
            // removes the original from the body.
            cttbl.set(ctxt.table.getCTTbl());
            document.removeBodyElement(document.getPosOfTable(ctxt.table));
            curTableCtxt.cell.insertTable(curTableCtxt.cell.getBodyElements().size(), new XWPFTable(cttbl, curTableCtxt.cell));
            // A fresh paragraph after the nested table becomes currentParagraph, so text written
            // later in the same cell goes below it.
            currentParagraph = createNewParagraph();
        }
    }

    @Override
    protected void engineTableRowBegin() {
        // Text still buffered from the previous cell or from before the table is flushed before
        // the new row starts.
        flush();

        XWPFTableRow row = curTableCtxt.createRow();
        if (current_context.rowHeight != null) {
            row.setHeight((int) (double) current_context.rowHeight);
        }
        if (current_context.rowRepeatHeader != null) {
            row.setRepeatHeader(current_context.rowRepeatHeader);
        }
    }

    @Override
    protected void engineTableRowEnd() {
        // rowCount is the index createRow reuses next and the row coordinate for merge regions
        // recorded in the next row.
        curTableCtxt.row = null;
        curTableCtxt.rowCount++;
    }

    @Override
    protected void engineTableCellBegin() {
        // Row and column spans come from the context; a span over 1 records a merge region at the
        // current position.
        curTableCtxt.createCell(current_context.cell_rowspan, current_context.cell_colspan);

        // A new cell may already hold a paragraph; the first one becomes currentParagraph, so text
        // fills it instead of adding a leading empty paragraph.
        for (var p : curTableCtxt.cell.getParagraphs()) {
            currentParagraph = p;
            setup(currentParagraph);
            break;
        }
    }

    @Override
    protected void engineTableCellEnd() {
        // Flushes the cell's text before the cell is closed.
        flushToParagraph();
        currentParagraph = null;
        var cell = curTableCtxt.cell;
        var cttc = cell.getCTTc();
        // Horizontal alignment is written only to the cell's first paragraph; paragraphs added
        // later already took the cell alignment in createNewParagraph. Unlisted values fall back
        // to CENTER.
        var ctp = cttc.getPList().get(0);
        var ppr = GetOrNew(ctp::getPPr, ctp::addNewPPr);
        var ctjc = GetOrNew(ppr::getJc, ppr::addNewJc);
        STJc.Enum jc = STJc.CENTER;
        switch (current_context.cell_horizontal_align) {
            case LEFT:
                jc = STJc.LEFT;
                break;
            case CENTER:
                jc = STJc.CENTER;
                break;
            case RIGHT:
                jc = STJc.RIGHT;
                break;
            case BOTH:
                jc = STJc.BOTH;
                break;
            default:
                jc = STJc.CENTER;
                break;
        }
        ctjc.setVal(jc);
        // MIDDLE maps to POI's CENTER, and unlisted values fall back to TOP.
        XWPFTableCell.XWPFVertAlign valign = XWPFTableCell.XWPFVertAlign.TOP;
        switch (current_context.cell_vertical_align) {
            case TOP:
                valign = XWPFTableCell.XWPFVertAlign.TOP;
                break;
            case MIDDLE:
                valign = XWPFTableCell.XWPFVertAlign.CENTER;
                break;
            case BOTTOM:
                valign = XWPFTableCell.XWPFVertAlign.BOTTOM;
                break;
            default:
                valign = XWPFTableCell.XWPFVertAlign.TOP;
                break;
        }
        cell.setVerticalAlignment(valign);

        if (current_context.cellBGC != null) {
            cell.setColor(colorToRRGGBB(current_context.cellBGC, "ffffff"));
        }

        // cellCount still holds this cell's own column index, so the width adds up the columns it
        // spans; colspan 2 at column 1 adds widths 1 and 2.
        curTableCtxt.setCellWidth(cell, curTableCtxt.cellCount, current_context.cell_colspan);

        // Sides are only switched between single and none; the width and colour fields are not
        // written to the cell.
        if (current_context.cellBorderWidth > 0) {
            var tcpr = GetOrNew(cttc::getTcPr, cttc::addNewTcPr);
            var borders = GetOrNew(tcpr::getTcBorders, tcpr::addNewTcBorders);
            GetOrNew(borders::getRight, borders::addNewRight).setVal(STBorder.SINGLE);
            GetOrNew(borders::getLeft, borders::addNewLeft).setVal(STBorder.SINGLE);
            GetOrNew(borders::getTop, borders::addNewTop).setVal(STBorder.SINGLE);
            GetOrNew(borders::getBottom, borders::addNewBottom).setVal(STBorder.SINGLE);
        } else if (current_context.cellBorderWidth == 0) {
            var tcpr = GetOrNew(cttc::getTcPr, cttc::addNewTcPr);
            var borders = GetOrNew(tcpr::getTcBorders, tcpr::addNewTcBorders);
            GetOrNew(borders::getRight, borders::addNewRight).setVal(STBorder.NONE);
            GetOrNew(borders::getLeft, borders::addNewLeft).setVal(STBorder.NONE);
            GetOrNew(borders::getTop, borders::addNewTop).setVal(STBorder.NONE);
            GetOrNew(borders::getBottom, borders::addNewBottom).setVal(STBorder.NONE);
        } else if (current_context.cellBorderWidthTop > 0 || current_context.cellBorderWidthBottom > 0
                || current_context.cellBorderWidthLeft > 0 || current_context.cellBorderWidthRight > 0) {
            var tcpr = GetOrNew(cttc::getTcPr, cttc::addNewTcPr);
            var borders = GetOrNew(tcpr::getTcBorders, tcpr::addNewTcBorders);
            if (current_context.cellBorderWidthTop > 0) {
                GetOrNew(borders::getTop, borders::addNewTop).setVal(STBorder.SINGLE);
            }
            if (current_context.cellBorderWidthBottom > 0) {
                GetOrNew(borders::getBottom, borders::addNewBottom).setVal(STBorder.SINGLE);
            }
            if (current_context.cellBorderWidthLeft > 0) {
                GetOrNew(borders::getLeft, borders::addNewLeft).setVal(STBorder.SINGLE);
            }
            if (current_context.cellBorderWidthRight > 0) {
                GetOrNew(borders::getRight, borders::addNewRight).setVal(STBorder.SINGLE);
            }
        }

        // Advancing cellCount and then adding filler cells leaves the next engineTableCellBegin at
        // the first column not covered by a merge region.
        curTableCtxt.cell = null;
        curTableCtxt.cellCount++;

        curTableCtxt.makeMergedCells();
    }

    @Override
    protected void engineColorBegin(int fgc) {
        // Text written so far keeps the old colour; a copy of the setting with the new colour is
        // pushed and must be matched by engineColorEnd.
        flushToParagraph();

        textSettingStack.push(textSetting);
        textSetting = textSetting.duplicate();
        textSetting.color = fgc;
    }

    @Override
    protected void engineColorEnd() {
        // Flushes the coloured text while the coloured setting is still active, then restores the
        // saved one.
        flushToParagraph();
        textSetting = textSettingStack.pop();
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
        // The address is returned as italic text content for the base printer, without a hyperlink
        // element.
        return new EdbDoc.Text(s).add(EdbDoc.TextShape.Italic);
    }

    @Override
    protected EdbDoc.Content engineCreateURL(CharSequence s) {
        // Returned as oblique, underlined text content for the base printer.
        return new EdbDoc.Text(s).add(EdbDoc.TextShape.Oblique, EdbDoc.TextDecoration.Underline);
    }

    /**
     * セルの位置を中央揃えにします.
     *
     * @param cell
     * @return
     */
    protected XWPFTableCell setAlignCenter(XWPFTableCell cell) {
        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        return cell;
    }

    /**
     * ポイントをtwip(1/20ポイント)に変換します.
     *
     * @param v
     * @return
     */
    protected static int ptToMetric(double v) {
        // One point is 20 twips, and the result is truncated: 595 gives 11900 and 10.25 gives 205.
        return (int) (v * 20);
    }

    /**
     * ミリメートルをtwipに変換します.
     *
     * @param v
     * @return
     */
    protected static int mmToMetric(double v) {
        // Converts through points at 72 per inch and 25.4 mm per inch, so 25.4 mm gives 72 pt and
        // 1440 twips.
        return ptToMetric(v * 72 / 25.4);
    }

    /**
     * Writes two paragraphs at 8 pt, then a 40-row table with five cells per row into a table
     * created with one column. The first two rows repeat as headers, and the first row's cells get
     * widths of 50, 100, 150, 200 and 250 pt. It then merges rows 2 to 5 over columns 1 to 3.
     */
    private void testTable() {
        textSetting.fontSize = 8.0;
        engineTextPuts("This is first paragraph.\nThis is second paragraph.\n");

        engineTableBegin(1);
        for (int r = 1; r <= 40; r++) {
            engineTableRowBegin();
            if (r <= 2) {
                curTableCtxt.row.setRepeatHeader(true);
            }
            for (int c = 1; c <= 5; c++) {
                engineTableCellBegin();
                if (r == 1) {
                    var cttc = curTableCtxt.cell.getCTTc();
                    var tcpr = GetOrNew(cttc::getTcPr, cttc::addNewTcPr);
                    GetOrNew(tcpr::getTcW, tcpr::addNewTcW).setW(BigInteger.valueOf(ptToMetric(c * 50)));
                }
                engineTextPuts("Very Very Long Cell(" + r + "," + c + ")");
                engineTableCellEnd();
            }
            engineTableRowEnd();
        }
        mergeCells(2, 1, 4, 3);
        engineTableEnd();
    }

    /**
     * Works directly on curTableCtxt.table. Unlike CellMergeRegion it writes both horizontal and
     * vertical markers even when a span is 1, and copies no borders.
     */
    private void mergeCells(int row, int col, int rowspan, int colspan) {
        CTHMerge hMerge0 = CTHMerge.Factory.newInstance();
        hMerge0.setVal(STMerge.RESTART);
        CTHMerge hMerge1 = CTHMerge.Factory.newInstance();
        hMerge1.setVal(STMerge.CONTINUE);

        CTVMerge vMerge0 = CTVMerge.Factory.newInstance();
        vMerge0.setVal(STMerge.RESTART);
        CTVMerge vMerge1 = CTVMerge.Factory.newInstance();
        vMerge1.setVal(STMerge.CONTINUE);

        for (int r = 0; r < rowspan; r++) {
            for (int c = 0; c < colspan; c++) {
                XWPFTableCell cell = curTableCtxt.table.getRow(row + r).getCell(col + c);
                if (cell != null) {
                    CTTc cttc = cell.getCTTc();
                    var tcpr = GetOrNew(cttc::getTcPr, cttc::addNewTcPr);
                    tcpr.setHMerge(c == 0 ? hMerge0 : hMerge1);
                    tcpr.setVMerge(r == 0 ? vMerge0 : vMerge1);
                }
            }
        }
    }
    
    /**
     * Base for DOCX-only attributes. Each subclass's apply only stores a value in the current
     * context, and the paragraph, run, table and cell code reads that value later; the attribute
     * itself has type Special and an empty value.
     */
    protected static abstract class DOCXAttribute extends EdbDoc.Attribute {
        
        protected DOCXAttribute() {
            super(EdbDoc.ATT.Special, "");
        }
        
        /**
         * スペシャル属性の適用処理です。
         * @param spi DOCXスペシャル
         */
        public abstract void apply(DOCX spi);
    }
    
    @Override
    protected void engineImportSpecialAttributes(List<EdbDoc.Attribute> l_specials) {
        // Flushing first keeps text buffered before the attributes under the settings that were in
        // force when it was written.
        flush();
        applyAttributes(l_specials);
    }

    /**
     * Attributes that are not DOCXAttribute instances are skipped; the rest are applied in list
     * order, so a later attribute overrides an earlier one of the same kind.
     */
    private void applyAttributes(List<EdbDoc.Attribute> attrs) {
        if (attrs == null) {
            return;
        }
        for (var a : attrs) {
            if (! (a instanceof DOCXAttribute)) {
                continue;
            }
            ((DOCXAttribute)a).apply(this);
        }
    }

    /**
     * Counts the document's relation parts whose relationship type equals the given relation's
     * type string, for example the hyperlinks added by addHyperlinkRun.
     */
    public int countRelationships(XWPFRelation relation) {
        int cnt = 0;
        for (var rp: document.getRelationParts()) {
            if (rp.getRelationship().getRelationshipType().equals(relation.getRelation())) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Stores the symbol in the context's listSymbol field.
     */
    public static class ListSymbol extends DOCXAttribute {
        
        String symbol;

        public ListSymbol(String s) {
            symbol = s;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.listSymbol = symbol;
        }
    }

    /**
     * Sets the colour engineTableCellEnd gives each cell that closes while this context is
     * current.
     */
    public static class CellBackgroundColor extends DOCXAttribute {
        
        Color bgc;

        public CellBackgroundColor(Color c) {
            bgc = c;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.cellBGC = bgc;
        }
    }

    /**
     * Read by the next engineTableBegin and then cleared; a width of 0 removes the outer borders,
     * and the colour defaults to black.
     */
    public static class TableBorder extends DOCXAttribute {
        
        double borderWidth;
        Color borderColor;

        public TableBorder(double width, Color color) {
            borderWidth = width;
            borderColor = color;
        }

        public TableBorder(double width) {
            this(width, Color.BLACK);
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.tableBorderWidth = borderWidth;
            spi.current_context.tableBorderColor = borderColor;
        }
    }

    /**
     * The direction chooses which width field is set; ALL and any other value set the overall cell
     * border width. The width is truncated to int, so 0.5 becomes 0, which for ALL removes the
     * borders instead of drawing them. The colour is stored for every direction.
     */
    public static class CellBorder extends DOCXAttribute {
        
        EdbDoc.DIRECTION direction;
        double borderWidth;
        Color borderColor;

        public CellBorder(EdbDoc.DIRECTION dir, double width, Color color) {
            direction = dir;
            borderWidth = width;
            borderColor = color;
        }

        public CellBorder(EdbDoc.DIRECTION dir, double width) {
            this(dir, width, Color.BLACK);
        }

        public CellBorder(double width, Color color) {
            this(EdbDoc.DIRECTION.ALL, width, color);
        }

        public CellBorder(double width) {
            this(EdbDoc.DIRECTION.ALL, width, Color.BLACK);
        }

        @Override
        public void apply(DOCX spi) {
            switch (direction) {
                case TOP:
                    spi.current_context.cellBorderWidthTop = (int) borderWidth;
                    spi.current_context.cellBorderColor = borderColor;
                    break;
                case BOTTOM:
                    spi.current_context.cellBorderWidthBottom = (int) borderWidth;
                    spi.current_context.cellBorderColor = borderColor;
                    break;
                case LEFT:
                    spi.current_context.cellBorderWidthLeft = (int) borderWidth;
                    spi.current_context.cellBorderColor = borderColor;
                    break;
                case RIGHT:
                    spi.current_context.cellBorderWidthRight = (int) borderWidth;
                    spi.current_context.cellBorderColor = borderColor;
                    break;
                default:
                    spi.current_context.cellBorderWidth = (int) borderWidth;
                    spi.current_context.cellBorderColor = borderColor;
                    break;
            }
        }
    }

    /**
     * A positive height switches new paragraphs to exact spacing in ParagraphSetting.setup; 0 or
     * less leaves automatic spacing.
     */
    public static class LineHeight extends DOCXAttribute {
        
        double height;

        public LineHeight(double h) {
            height = h;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.lineHeight = height;
        }
    }

    /**
     * Read by each engineTableRowBegin and truncated to int; engineTableBegin clears it, so it
     * must be applied after the table begins.
     */
    public static class RowHeight extends DOCXAttribute {
        
        double height;

        public RowHeight(double h) {
            height = h;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.rowHeight = height;
        }
    }
/**
 * Sets whether each row that begins afterwards repeats as a header row; engineTableBegin resets it
 * to FALSE.
 */
public static class RepeatHeader extends DOCXAttribute {
        
        boolean repeatHeader;

        public RepeatHeader(boolean r) {
            repeatHeader = r;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.rowRepeatHeader = repeatHeader? Boolean.TRUE: Boolean.FALSE;
        }
    }

    /**
     * Factor multiplied by 100 for each run, so 0.9 gives a scale of 90.
     */
    public static class TextScale extends DOCXAttribute {
        
        double scale;

        public TextScale(double s) {
            scale = s;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.textScale = scale;
        }
    }
    /**
     * Stored as a non-null Boolean, so every paragraph created afterwards gets an explicit
     * wordWrap ON or OFF.
     */
    public static class WordWrapped extends DOCXAttribute {
        
        boolean wrapped;

        public WordWrapped(boolean wr) {
            wrapped = wr;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.wordWrapped = wrapped ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Decides whether setup switches autoSpaceDE and autoSpaceDN ON or OFF for new paragraphs.
     */
    public static class TextAutoSpace extends DOCXAttribute {
        
        boolean autoSpace;

        public TextAutoSpace(boolean as) {
            autoSpace = as;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.textAutoSpace = autoSpace? Boolean.TRUE: Boolean.FALSE;
        }
    }

    /**
     * Stores the style name in the context's paragraphStyle field.
     */
    public static class ParagraphStyle extends DOCXAttribute {
        
        String style;

        public ParagraphStyle(String s) {
            style = s;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.paragraphStyle = style;
        }
    }

    /**
     * Stores the style name in the context's runStyle field.
     */
    public static class RunStyle extends DOCXAttribute {
        
        String style;

        public RunStyle(String s) {
            style = s;
        }

        @Override
        public void apply(DOCX spi) {
            spi.current_context.runStyle = style;
        }
    }

    @Override
    protected void enginePrintContent(EdbDoc.Content content) {
        // Null content prints nothing.
        if (content == null) {
            return;
        }
        
        if (content instanceof EdbDoc.Container) {
            var con = (EdbDoc.Container) content;
            switch (con.getType()) {
                case LinkTo: {
                    String url = "";
                    // The last HyperReference attribute with a non-empty value becomes the target
                    // address.
                    for (var a: con.getAttributes()) {
                        if (! (a instanceof EdbDoc.Attribute)) {
                            continue;
                        }
                        switch (((EdbDoc.Attribute) a).getType()) {
                            case HyperReference: {
                                CharSequence cs = a.getValue();
                                if (TextUtility.textIsValid(cs)) {
                                    url = cs.toString();
                                }
                            }
                                break;
                            default:
                                break;
                        }
                    }
                    // When both the address and the collected text are non-empty, the link is
                    // written as a single hyperlink run and the children are not printed again.
                    // Otherwise the container falls through to normal printing without a link.
                    if (TextUtility.textIsValid(url)) {
                        var cs = collectText(con);
                        if (TextUtility.textIsValid(cs)) {
                            addHyperlinkRun(cs.toString(), url);
                            return;
                        }
                    }
                }
                    break;
                default:
                    break;
            }
        }
        // All other content, and links without an address or text, go to the base printer, which
        // calls back into the engine methods above.
        super.enginePrintContent(content);
    }
    

}
