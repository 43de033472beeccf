package jp.ac.ixteria.db.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.RMGridException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Excel workbook archive(xls).
 */
public class UXLS extends UWorkbook {
    /**
     *　Excel workbook creator.
     */
    public interface Creator {
	/**
	 * Create Excel workbook.
	 * @param err error log.
	 * @return Excel workbook.
	 */
	public UXLS createXLS(PrintWriter err);
    }

    /**
     * Create Excel workbook.
     */
    public UXLS() {
	// HSSFWorkbook produces the binary .xls format, so styles and fonts created below are limited
	// by that format's caps on their counts.
	workbook = new HSSFWorkbook();
	dataFormat = workbook.createDataFormat();

	cellStyle_standard = createDefaultCellStyle(workbook);
        cellStyle_standard.setVerticalAlignment(VerticalAlignment.CENTER);

	cellStyle_header = workbook.createCellStyle();
	// Each derived style first copies the standard one, so it inherits the vertical centering and
	// default font; later settings override only what they touch.
	cellStyle_header.cloneStyleFrom(cellStyle_standard);
	cellStyle_header.setAlignment(HorizontalAlignment.CENTER);
	cellStyle_header.setFillBackgroundColor(IndexedColors.GREY_80_PERCENT.getIndex());
	Font font = workbook.createFont();
	font.setFontName(DEFAULT_FONT_NAME);
	// POI font height is in twentieths of a point, so a size of 10 points becomes 200.
	font.setFontHeight((short)(DEFAULT_FONT_POINT*20));
	font.setBold(true);
	cellStyle_header.setFont(font);

	cellStyle_numeral = workbook.createCellStyle();
	cellStyle_numeral.cloneStyleFrom(cellStyle_standard);
	cellStyle_numeral.setAlignment(HorizontalAlignment.RIGHT);

	cellStyle_numeral_3g = workbook.createCellStyle();
	// Cloned from the numeral style rather than the standard one, so the right alignment carries
	// over into every grouped-number style.
	cellStyle_numeral_3g.cloneStyleFrom(cellStyle_numeral);
	// "#,##0" groups thousands with no decimals: 1234567 shows as 1,234,567.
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
   }

    @Override
    public boolean write(OutputStream out) throws IOException {
	workbook.write(out);
	return true;
    }

    /**
     *　Saver of Excel workbook.
     */
    public static class Saver extends MediaOp implements Serializable {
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
		UXLS book = creator.createXLS(err);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole workbook is buffered in memory before it goes into the variable, so the result
		// must fit in a byte array.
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
		// Failure to build the bytes is only printed to standard error; the caller sees false
		// rather than an exception.
		if (var == null || var.isError())
		    throw new RMGridException("Failed to create file list workbook(xls).");
		ba = var.getByteArray();
            } catch (RMGridException ex) {
		System.err.println(ex);
	    }
	    if (ba == null) return false;

	    // Bytes go to a sibling ".tmp" file first and are then renamed, so a partial write does
	    // not replace an existing target under its final name.
	    File tmp = new File(file + ".tmp");
	    if (tmp == null) return false;

	    IOUtility.byteArrayToFile(tmp, ba);
	    // The move replaces an existing target; if it fails, the temp file is removed and the
	    // error is thrown.
	    try {
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	    } catch (IOException ex) {
		tmp.delete();
		throw ex;
	    }

	    return true;
	}
    }
}
