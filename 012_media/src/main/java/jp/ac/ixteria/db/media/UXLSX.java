/*
 * Builds an xlsx workbook holding a standard cell style, plus header and number styles cloned from
 * it, and saves such workbooks through the grid. save packs the Saver into a MediaOps task for
 * Media.executeGridOps. doOperation has the Creator build the workbook, serializes it to bytes and
 * stores them in the Variable. save then reads the bytes from the returned Variable and writes
 * them to disk.
 */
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
 * XLSX(Excel2007以降)ワークブック生成クラス．
 * 
 * @see <a href="https://poi.apache.org/">Apache POI</a>
 */
public class UXLSX extends UWorkbook {

  /**
   * XLSX(Excel2007以降)ワークブック生成クラスを生成する．
   */
  public UXLSX() {
    super();
    XSSFWorkbook book = new XSSFWorkbook();
    this.workbook = book;

    this.dataFormat = workbook.createDataFormat();

    this.cellStyle_standard = createDefaultCellStyle(book);
    // This is set before any clone below, because cloneStyleFrom copies the style as it is at the
    // time of the call, so the header and number styles inherit the vertical centering.
    this.cellStyle_standard.setVerticalAlignment(VerticalAlignment.CENTER);
    
    XSSFCellStyle header = book.createCellStyle();
    this.cellStyle_header = header;
    // The clone also takes the standard style's font, so the header gets a new Font object below
    // instead of bolding the one it shares with the standard style.
    header.cloneStyleFrom(this.cellStyle_standard);
    header.setAlignment(HorizontalAlignment.CENTER);
    header.setFillBackgroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    Font header_font = workbook.createFont();
    header_font.setFontName(DEFAULT_FONT_NAME);
    // Font height is in twentieths of a point, so a 10-point setting becomes 200.
    header_font.setFontHeight((short) (DEFAULT_FONT_POINT * 20));
    header_font.setBold(true);
    header.setFont(header_font);
    
    
    
    // This is the right-aligned base for the number styles; the grouped variants clone it and only
    // add a display format.
    cellStyle_numeral = workbook.createCellStyle();
    cellStyle_numeral.cloneStyleFrom(this.cellStyle_standard);
    cellStyle_numeral.setAlignment(HorizontalAlignment.RIGHT);
    
    cellStyle_numeral_3g = workbook.createCellStyle();
    cellStyle_numeral_3g.cloneStyleFrom(cellStyle_numeral);
    // getFormat returns the format's index and adds the pattern if the workbook lacks it. With
    // this pattern 1234.5 shows as 1,235; the patterns below keep one to three decimals.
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

  /**
   * XLSX(Excel2007以降)ワークブックを生成するインタフェース．
   */
  public static interface Creator {
    UXLSX createXLSX(PrintWriter pw);
  }

  /**
   * XLSX(Excel2007以降)ワークブック保存クラス．
   */
  public static class Saver extends MediaOp implements Serializable {

    Creator creator;

    /**
     * XLSX(Excel2007以降)ワークブック保存クラスを生成する．
     *
     * @param cr XLSX(Excel2007以降)ワークブック生成クラス
     */
    public Saver(Creator cr) {
      this.creator = cr;
    }

    /**
     * リモートグリッド側でXLSX(Excel2007以降)ワークブックを生成する．
     *
     * @param var 返値となるオブジェクト
     * @param pw リモートグリッド側での出力先のPrintWriter
     */
    @Override
    public boolean doOperation(Variable var, PrintWriter pw) throws RMGridException {
      try {
        // The Creator gets the same PrintWriter. The workbook is written into memory so the result
        // can go back as a byte array in var, and an IOException is rethrown as RMGridException.
        UXLSX xlsx = this.creator.createXLSX(pw);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        xlsx.write(baos);
        var.setByteArray(baos.toByteArray());
        return true;
      } catch (IOException ex) {
        throw new RMGridException(ex);
      }
    }

    /**
     * グリッドを利用してXLSX(Excel2007以降)形式のファイル保存を行う．
     *
     * @param file ファイル名
     * @return 成功すれば<tt>true</tt>
     * @throws IOException 入出力エラーが発生した場合
     */
    public boolean save(File file) throws IOException {
      byte[] ba = null;
      try {
        MediaOps task = new MediaOps( new MediaOp.Variable() , this);
        MediaOp.Variable var = Media.executeGridOps(task);
        // A null or error Variable becomes an RMGridException, which is caught just below and only
        // printed, so ba stays null and save returns false.
        if (var == null || var.isError()) {
          throw new RMGridException("Failed to create file list workbook(xlsx).");
        } else {
          ba = var.getByteArray();
        }
      } catch (RMGridException ex) {
        System.err.println(ex);
      }

      if (ba == null) {
        return false;
      }
      // Bytes go to a ".tmp" sibling first and are then renamed over the target, so the target is
      // not left half written; if the rename fails the ".tmp" file is removed and save returns false.
      File tmp = new File(file + ".tmp");
      if (tmp == null) {
        return false;
      }
      IOUtility.byteArrayToFile(tmp, ba);
      if (!tmp.renameTo(file)) {
        tmp.delete();
        return false;
      }
      return true;
    }
  } // Saver
}
