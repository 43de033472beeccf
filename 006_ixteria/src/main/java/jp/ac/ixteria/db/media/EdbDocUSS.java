/*
 * Renders an EdbDoc into a USS spreadsheet held in memory. The document header creates the USS,
 * each table or listing opens a new sheet, and each new page starts another sheet. Within a sheet,
 * cell text is gathered into cellValueBuffer between cell begin and cell end; cells of the first
 * row or of header rows become column names, and cells of later rows become row values. Formatting
 * callbacks such as bold, italic and colour reach only flushToParagraph, whose body is empty, so
 * cells keep plain text. enginePrintContent handles numeric cells and hyperlinks before the
 * superclass sees them.
 */
package jp.ac.ixteria.db.media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

/**
 * EdbDocのUTLF(USS)出力。
 */
public class EdbDocUSS extends EdbDocSpi<EdbDocSpi.ContentPrinterContext> {

    public static final String engineDMLName = "EdbDocUSS";

    @Override
    public String engineGetDML() {
        return EdbDocUSS.engineDMLName;
    }

    @Override
    public Set<String> engineGetDMLSet() {
        // Adds this engine's name to the superclass set, so Text content recognises this engine
        // through collectText.
        Set<String> s_dml = super.engineGetDMLSet();
        s_dml.add(EdbDocUSS.engineDMLName);
        return s_dml;
    }

    @Override
    public String engineGetDefaultFileExtension() {
        return "uss";
    }

    protected StringBuilder cellValueBuffer = new StringBuilder();
    protected USS utlfss;
    protected USS.USheet currentSheet;
    protected USS.URow currentRow;

    /**
     * Null until enginePutDocumentHeader has run.
     */
    public USS getUSS() {
        return utlfss;
    }

    /**
     * Count of finished rows in the current sheet; while it is 0, the row being written supplies
     * the column names.
     */
    protected int rows = 0;

    protected void ssBegin() {
        utlfss = new USS();
    }

    protected void ssEnd() {
    }

    protected boolean sup = false;
    protected boolean sub = false;

    protected void setUnderline(boolean v) {
        flushToParagraph();
    }

    protected void setItalic(boolean v) {
        flushToParagraph();
    }

    protected void setBold(boolean v) {
        flushToParagraph();
    }

    protected void setStrikeThru(boolean v) {
        flushToParagraph();
    }

    protected void setSup(boolean v) {
    }

    protected void setSub(boolean v) {
    }

    protected void cell_puts(CharSequence s) {
        cellValueBuffer.append(s);
    }

    protected void flushToParagraph() {
    }

    @Override
    protected void engineNewPage() {
        // Ending and beginning a table here opens a fresh sheet with rows reset to 0, so the first
        // row after a page break again becomes column names.
        flush();
        engineTableEnd();
        engineTableBegin(0);
    }

    void flush() {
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
        cell_puts(String.valueOf(Character.toChars(cp)));
        // lastcp records the last code point written through enginePutc; engineTextPutc does not
        // update it.
        lastcp = cp;
    }
    
    @Override
    protected void engineTextPutc(int cp) {
        cell_puts(String.valueOf(Character.toChars(cp)));
    }

    @Override
    protected void engineTextParse(int sc, CharSequence s) {
        // sc chooses how s is written: braces, backslash and L produce fixed text even when s is
        // empty, while every later branch needs a valid s.
        if (sc == '{' || sc == '}') {
            cell_puts(String.valueOf(Character.toChars(sc)));
        } else if (sc == '\\') {
            cell_puts(String.valueOf(Character.toChars(sc)));
        } else if (sc == 'L') {
            cell_puts("\n");
        } else if (!TextUtility.textIsValid(s)) {
        } else if (sc == 'A') {
            engineColorBegin(0xff0000);
            cell_puts(s);
            engineColorEnd();
        } else if (sc == 'C') {
            // C passes s through edbtext.ccNameToText and writes the returned text.
            cell_puts(this.edbtext.ccNameToText(s));
        } else if (sc == 'M') {
            setItalic(true);
            cell_puts(s);
            setItalic(false);
        } else if (sc == '_') {
            setSub(true);
            cell_puts(s);
            setSub(false);
        } else if (sc == '^') {
            setSup(true);
            cell_puts(s);
            setSup(false);
        } else if (sc == 'P') {
            // P writes a fixed URL prefix followed by s, so the cell holds the link as plain text.
            setUnderline(true);
            cell_puts("https://web.example/cgi-bin/edb_browse?ACT=PICTURE&EID=");
            cell_puts(s);
            setUnderline(false);
        } else if (sc == 'N') {
            setItalic(true);
            cell_puts(s);
            setItalic(false);
        } else if (sc == 'D') {
            // nothing is output
        } else if (sc == 'I') {
            cell_puts(s);
        } else {
            cell_puts(s);
        }
    }

    @Override
    protected void enginePutComment(CharSequence s) {
        cell_puts(s);
    }

    @Override
    protected EdbDoc.Content engineCreateAND() {
        return (new EdbDoc.Text(" and ")).add(EdbDoc.TextShape.Italic);
    }

    @Override
    protected void enginePutDocumentHeader(CharSequence title) {
        ssBegin();
    }

    @Override
    protected void enginePutDocumentTrailer() {
        flush();
        ssEnd();
    }

    @Override
    protected void engineListingBegin(boolean o) {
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
        flushToParagraph();
    }

    @Override
    protected void engineColorEnd() {
        flushToParagraph();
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
        return new EdbDoc.Text(s).add(EdbDoc.TextShape.Italic);
    }

    @Override
    protected EdbDoc.Content engineCreateURL(CharSequence s) {
        return new EdbDoc.Text(s).add(EdbDoc.TextShape.Oblique, EdbDoc.TextDecoration.Underline);
    }

    @Override
    protected void engineTableBegin(int cols) {
        if (utlfss != null) {
            // A sheet is made only once the document header has created the USS; before that no
            // sheet exists and the cells that follow are dropped.
            currentSheet = utlfss.createSheet();
            rows = 0;
        }
    }

    @Override
    protected void engineTableEnd() {
    }

    @Override
    protected void engineTableRowBegin() {
        // No row object is made for the first row or for header rows, since their cells become
        // columns; e.g. in a three-row table the first row names the columns and rows two and
        // three each get a URow.
        if (currentSheet!=null && !tableHeader && rows>0) {
            currentRow = currentSheet.createRow();
        }
    }

    @Override
    protected void engineTableRowEnd() {
        // Header rows are counted too, so rows only tells whether any row has finished.
        rows++;
    }

    /**
     * Link targets collected from LinkTo content inside the current cell; cleared at each cell
     * begin and cell end.
     */
    ArrayList<String> l_linkto = null;

    @Override
    protected void engineTableCellBegin() {
        l_linkto = null;
        cellValueBuffer = new StringBuilder();
    }

    @Override
    protected void engineTableCellEnd() {
        String s = cellValueBuffer.toString();
        if (tableHeader || rows==0) {
            if (currentSheet != null) {
                currentSheet.createColumn(s);
            }
        } else if (currentRow != null) {
            // A link is attached only when exactly one was collected; none or several give a plain
            // value.
            if (l_linkto != null && l_linkto.size() == 1) {
                USS.Decoration deco = new USS.Decoration();
                deco.linkto = l_linkto.get(0);
                currentRow.addValue(s, deco);
            } else {
                currentRow.addValue(s);
            }
        }
        l_linkto = null;
    }

    /**
     * Numeric form of engineTableCellEnd: a column name gets the decimal text, e.g. 42 gives "42",
     * while a data row keeps the number as a UInteger.
     */
    protected void putTableCell(long v) {
        if (tableHeader || rows==0) {
            if (currentSheet != null) {
                currentSheet.createColumn("" + v);
            }
        } else if (currentRow != null) {
            currentRow.addValue(new UInteger(v));
        }
    }

    /**
     * Same rule for reals, e.g. 2.5 names a column "2.5" or is stored as a UReal.
     */
    protected void putTableCell(double v) {
        if (tableHeader || rows==0) {
            if (currentSheet != null) {
                currentSheet.createColumn("" + v);
            }
        } else if (currentRow != null) {
            currentRow.addValue(new UReal(v));
        }
    }

    @Override
    protected void engineTableTitle(CharSequence title) {
        // The title renames the sheet opened by the last table or listing begin.
        if (utlfss != null && currentSheet != null) {
            currentSheet.setName(title.toString());
        }
    }

    @Override
    protected void engineListingTitle(CharSequence title) {
        if (utlfss != null && currentSheet != null) {
            currentSheet.setName(title.toString());
        }
    }

    /**
     * EdbDocのテキスト
     */
    public static class Text extends EdbDoc.Content implements Serializable {

        /**
         * Holds the sequence as given, without copying it; duplicate shares the same sequence.
         */
        CharSequence text;

        public Text(CharSequence t) {
            text = t;
        }

        public Text(MLText t) {
            text = t.get();
        }

        public CharSequence getText() {
            return text;
        }

        @Override
        public EdbDocUSS.Text duplicate() {
            return new Text(text);
        }

        @Override
        public boolean hasContent() {
            return TextUtility.textIsValid(text);
        }

        @Override
        public CharSequence collectText(EdbDocSpi spi) {
            // Gives its text only to an engine whose DML set includes this engine's name and an
            // empty string to any other, so this content shows only in output from engines that
            // list EdbDocUSS.
            return (spi != null && spi.engineGetDMLSet().contains(EdbDocUSS.engineDMLName)) ? getText(): "";
        }

        public static final EdbDocUSS.Text Space = new Text(" ");
        public static final EdbDocUSS.Text Blank = new Text("");
        public static final EdbDocUSS.Text NewLine = new Text("\n");
    }

    @Override
    protected void enginePrintContent(EdbDoc.Content content) {
        if (content == null) {
            return;
        } else if (content instanceof EdbDoc.Container) {
            EdbDoc.Container con = (EdbDoc.Container) content;
            switch (con.getType()) {
                // A cell holding a single integer or real is written as a typed number and returns
                // without passing the content to the superclass.
                case Cell: {
                    EdbDoc.Content c = con.getContentIfSingle();
                    if (c != null) {
                        if (c instanceof EdbDoc.IntegerText) {
                            putTableCell(((EdbDoc.IntegerText)c).getValue());
                            return;
                        } else if (c instanceof EdbDoc.RealText) {
                            putTableCell(((EdbDoc.RealText)c).getValue());
                            return;
                        }
                    }
                    break;
                }
                case LinkTo: {
                    CharSequence linkto = null;
                    // If several HyperReference attributes are present, the last one wins.
                    for (EdbDoc.AttributeSpi a : con.getAttributes()) {
                        if (a instanceof EdbDoc.Attribute) {
                            if (((EdbDoc.Attribute)a).getType() == EdbDoc.ATT.HyperReference) {
                                linkto = ((EdbDoc.Attribute)a).getValue();
                            }
                        }
                    }
                    if (TextUtility.textIsValid(linkto)) {
                        if (l_linkto == null) {
                            l_linkto = new ArrayList<>();
                        }
                        l_linkto.add(linkto.toString());
                    }
                    // After the link is recorded, the container still goes to the superclass
                    // below.
                    break;
                }
            }
        } else if (content instanceof Text) {
            // Text of this class is written directly through engineTextPuts and is not passed on.
            engineTextPuts(((Text)content).getText());
            return;
        }
        super.enginePrintContent(content);
    }

}
