package jp.ac.ixteria.db.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.RMGridException;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel workbook archive.
 */
public class UXLSX extends UWorkbook {
    /**
     *　Excel workbook creator.
     */
    public interface Creator {
	/**
	 * Create Excel workbook.
	 * @param err error log.
	 * @return Excel workbook.
	 */
	public UXLSX createXLSX(PrintWriter err);
    }

    /**
     * Create Excel workbook.
     */
    public UXLSX() {
	// Kept as an XSSFWorkbook local so the header style can be made as an XSSFCellStyle without a
	// cast.
	XSSFWorkbook book = new XSSFWorkbook();
	workbook = book;
	dataFormat = workbook.createDataFormat();

	cellStyle_standard = createDefaultCellStyle(book);
        cellStyle_standard.setVerticalAlignment(VerticalAlignment.CENTER);

	XSSFCellStyle header = book.createCellStyle();
	cellStyle_header = header;
	// Copying the standard style first keeps its vertical centering and default font; only the
	// settings after this differ.
	header.cloneStyleFrom(cellStyle_standard);
	header.setAlignment(HorizontalAlignment.CENTER);
	header.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
	Font font = workbook.createFont();
	font.setFontName(DEFAULT_FONT_NAME);
	// POI font height is in twentieths of a point, so a size of 10 points becomes 200.
	font.setFontHeight((short)(DEFAULT_FONT_POINT*20));
	font.setBold(true);
	header.setFont(font);

	cellStyle_numeral = workbook.createCellStyle();
	cellStyle_numeral.cloneStyleFrom(cellStyle_standard);
	cellStyle_numeral.setAlignment(HorizontalAlignment.RIGHT);

	cellStyle_numeral_3g = workbook.createCellStyle();
	// Cloned from the numeral style so right alignment is shared by all the grouped-number styles.
	cellStyle_numeral_3g.cloneStyleFrom(cellStyle_numeral);
	cellStyle_numeral_3g.setDataFormat(dataFormat.getFormat("#,##0"));

	cellStyle_numeral_3gf1 = workbook.createCellStyle();
	cellStyle_numeral_3gf1.cloneStyleFrom(cellStyle_numeral);
	// "#,##0.0" groups thousands and keeps one decimal: 1234.56 shows as 1,234.6.
	cellStyle_numeral_3gf1.setDataFormat(dataFormat.getFormat("#,##0.0"));

	cellStyle_numeral_3gf2 = workbook.createCellStyle();
	cellStyle_numeral_3gf2.cloneStyleFrom(cellStyle_numeral);
	cellStyle_numeral_3gf2.setDataFormat(dataFormat.getFormat("#,##0.00"));

	cellStyle_numeral_3gf3 = workbook.createCellStyle();
	cellStyle_numeral_3gf3.cloneStyleFrom(cellStyle_numeral);
	cellStyle_numeral_3gf3.setDataFormat(dataFormat.getFormat("#,##0.000"));
   }

    /**
     *　Saver of Excel workbook.
     */
    public static class Saver implements MediaOp,Serializable {
        Creator creator;

        /**
         * Create a Saver.
         *
         * @param creator excel book creator.
         */
        public Saver(Creator creator) {
	    this.creator = creator;
	}
        /**
         * Create a Excel workbook and store its bytes in the variable.
         *
         * @param var work variable.
         * @param err error log.
         * @return true if succeeded.
         * @throws RMGridException on error.
         */
        @Override
        public boolean doOperation(Variable var, PrintWriter err) throws RMGridException {
	    try {
		UXLSX book = creator.createXLSX(err);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The workbook is written through the base class write, and the full output is held in
		// memory.
		book.write(baos);
		var.setByteArray(baos.toByteArray());
		return true;
            } catch (IOException ex) {
		throw new RMGridException(ex);
	    }
	}
        /**
         * Create a Excel workbook on Media and save to File.
         *
         * @param file A file.
         * @return true if succeeded.
         * @throws IOException on error.
         */
        public boolean save(File file) throws IOException {
	    byte[] ba = null;
	    try {
		MediaOps task = new MediaOps(new Variable(),this);
		Variable var = Media.executeGridOps(task);
		// A null variable and an error flag are treated alike; both end in false after printing
		// the cause to standard error.
		if (var == null || var.isError())
		    throw new RMGridException("Failed to create file list workbook(xlsx).");
		ba = var.getByteArray();
            } catch (RMGridException ex) {
		System.err.println(ex);
	    }
	    if (ba == null) return false;

	    // Writing to a ".tmp" sibling and then renaming keeps a half-written file from appearing
	    // under the target name.
	    File tmp = new File(file + ".tmp");
	    if (tmp == null) return false;

	    IOUtility.byteArrayToFile(tmp, ba);
	    // If the rename fails, the temp file is removed and false is returned.
	    if (!tmp.renameTo(file)) {
		tmp.delete();
		return false;
	    }

	    return true;
	}
    }
}
