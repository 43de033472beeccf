/*
 * Extends UXLS to write spreadsheets to files and to read them into UTLF documents. Reading maps
 * each sheet name to an array of row dictionaries keyed by the sheet's first-row header cells.
 * File loads run as grid operations: UTLFCreator is submitted with a Variable built from the file
 * and followed by ClearByteArray, and its doOperation parses the Variable's byte array into a
 * UTLF. WorkbookCreator subclasses build a workbook inside a grid operation, return it as bytes,
 * and save it locally. Files are always written to a temporary file first and then renamed onto
 * the target; load failures are printed and yield null.
 */
package jp.ac.ixteria.db.t73;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.MediaOp;
import jp.ac.ixteria.db.media.MediaOps;
import jp.ac.ixteria.db.media.UXLS;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class T73Workbook extends UXLS {
  @Override
  public Cell createStringCell(Row row, int c, CharSequence v) {
    Cell cell;
    if (TextUtility.textIsValid(v))
      cell = super.createStringCell(row, c, v);
    else
      cell = super.createBlankCell(row, c);
    return cell;
  }
  
  /**
   * The workbook is written in full to a temporary file before the rename, so the target is
   * touched only after writing ends. Returns false when no temporary file can be created.
   */
  public boolean save(T73File wfile) throws IOException {
    File tmp = wfile.createTempFile();
    if (tmp==null)
      return false;
    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
    workbook.write(out);
    out.close();
    tmp.renameTo(wfile.getUnixFile());
    return true;
  }
  /**
   * Returns null for a missing or zero-length file, and also for any exception, which is printed
   * with the file name.
   */
  public static UTLF load(T73File wfile) throws IOException {
    try {
      if (wfile.exists()) {
        if (wfile.length()==0L)
          return null;
        else
          return new UTLFCreator().create(wfile);
      }
    } catch(Exception ex) {
      System.err.print(wfile+" : ");
      System.err.println(ex);
    }
    return null;
  }
  /**
   * Row 0 supplies the keys. Later rows become dictionaries holding only cells with valid text
   * whose column falls within the header; rows that end up empty are dropped. Example: header
   * Name, Age and row "Ann", "" give {Name: Ann}. A sheet with no rows maps to an empty array.
   */
  public static UTLF createUTLF(InputStream ins, PrintWriter err) throws IOException {
    try {
      Workbook book = WorkbookFactory.create(ins);
      if (book==null)
        return null;
      UTLF utlf = new UTLF();
      utlf.setTitle("Workbook");
      int sheets = book.getNumberOfSheets();
      UDict dict = new UDict();
      for (int s=0; s<sheets; s++) {
        String sheetName = book.getSheetName(s);
        Sheet sheet = book.getSheetAt(s);
        // The physical row count only detects an empty sheet. Iteration runs to getLastRowNum and
        // skips null rows, because rows can be sparse.
        int rows = sheet.getPhysicalNumberOfRows();
        UArray array = new UArray();
        if (rows>=1) {
          Row row = sheet.getRow(0);
          // getLastCellNum is one past the last cell index, so the header covers every column up
          // to the last cell of row 0.
          int cells = (row==null) ? 0 : row.getLastCellNum();
          List<String> header = new ArrayList<>();
          for (int c=0; c<cells; c++) {
            String cn = getCellString(row.getCell(c));
            header.add(cn);
          }
          int lastRowNum = sheet.getLastRowNum();
          for (int r=1; r<=lastRowNum; r++) {
            row = sheet.getRow(r);
            if (row!=null) {
              cells = header.size();
              UDict rdict = new UDict();
              for (int c=0; c<cells; c++) {
                Cell cell = row.getCell(c);
                if (cell!=null) {
                  String v = getCellString(cell);
                  if (TextUtility.textIsValid(v))
                    rdict.addNodeObject(header.get(c), new UString(v));
                }
              }
              if (!rdict.isEmpty())
                array.addObject(rdict);
            }
          }
        }
        dict.addObject(sheetName, array);
      }
      utlf.setContentDict(dict);
      return utlf;
    } catch(Exception ex) {
      err.println(ex);
    }
    return null;
  }
  
  public static UTLF loadMarked(T73File wfile, String markColumn, T73Boolean mark) throws IOException {
    try {
      if (wfile.exists()) {
        if (wfile.length()==0L)
          return null;
        else
          return new UTLFCreator(markColumn,mark).create(wfile);
      }
    } catch(Exception ex) {
      System.err.print(wfile+" : ");
      System.err.println(ex);
    }
    return null;
  }
  /**
   * Keeps a row only when its markColumn cell holds valid text that T73Boolean parses to a value
   * equal to mark. markColumn must be non-null because equals is called on it.
   */
  public static UTLF createUTLFMarked(InputStream ins, String markColumn, T73Boolean mark, PrintWriter err) throws IOException {
    try {
      Workbook book = WorkbookFactory.create(ins);
      if (book==null)
        return null;
      UTLF utlf = new UTLF();
      utlf.setTitle("Workbook");
      int sheets = book.getNumberOfSheets();
      UDict dict = new UDict();
      for (int s=0; s<sheets; s++) {
        String sheetName = book.getSheetName(s);
        Sheet sheet = book.getSheetAt(s);
        int rows = sheet.getPhysicalNumberOfRows();
        UArray array = new UArray();
        if (rows>=1) {
          Row row = sheet.getRow(0);
          int cells = (row==null) ? 0 : row.getLastCellNum();
          List<String> header = new ArrayList<>();
          for (int c=0; c<cells; c++) {
            String cn = getCellString(row.getCell(c));
            header.add(cn);
          }
          int lastRowNum = sheet.getLastRowNum();
          for (int r=1; r<=lastRowNum; r++) {
            row = sheet.getRow(r);
            if (row!=null) {
              cells = header.size();
              UDict rdict = new UDict();
              boolean marked = false;
              for (int c=0; c<cells; c++) {
                Cell cell = row.getCell(c);
                if (cell!=null) {
                  String v = getCellString(cell);
                  String cn = header.get(c);
                  if (TextUtility.textIsValid(v)) {
                    rdict.addNodeObject(cn, new UString(v));
                    if (markColumn.equals(cn) && (T73Boolean.parse(v).equals(mark)))
                      marked = true;
                  }
                }
              }
              if (marked)
                array.addObject(rdict);
            }
          }
        }
        dict.addObject(sheetName, array);
      }
      utlf.setContentDict(dict);
      return utlf;
    } catch(Exception ex) {
      err.println(ex);
    }
    return null;
  }
  /**
   * Subclasses supply createWorkbook. doOperation serialises the result into the Variable's byte
   * array and wraps IOException as RMGridException.
   */
  public static abstract class WorkbookCreator extends MediaOp implements Serializable {
    public abstract T73Workbook createWorkbook(PrintWriter err);
    @Override
    public boolean doOperation(Variable var, PrintWriter err) throws RMGridException {
      try {
        T73Workbook book = createWorkbook(err);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        book.write(baos);
        var.setByteArray(baos.toByteArray());
        return true;
      } catch (IOException ex) {
        throw new RMGridException(ex);
      }
    }
    /**
     * Returns false when the grid run fails (the error is printed), when no bytes come back, or
     * when no temporary file can be made.
     */
    public boolean save(T73File file) throws IOException {
      byte[] ba = null;
      try {
        MediaOps task = new MediaOps(new MediaOp.Variable(), this);
        Variable var = T73.executeGridOps(task);
        if (var==null || var.isError())
          throw new RMGridException("Failed to create file list workbook.");
        ba = var.getByteArray();
      } catch(RMGridException ex) {
        System.err.print(file+" : ");
        System.err.println("WorkbookCreator.save: "+ex);
      }
      if (ba==null)
        return false;
      File tmp = file.createTempFile();
      if (tmp==null)
        return false;
      IOUtility.byteArrayToFile(tmp,ba);
      tmp.renameTo(file.getUnixFile());
      return true;
    }
  }
  /**
   * Filtering by mark applies only when both markColumn and mark are set; if either is null, every
   * non-empty row is kept.
   */
  private static class UTLFCreator extends MediaOp implements Serializable {
    String markColumn = null;
    T73Boolean mark = null;
    UTLFCreator() {}
    UTLFCreator(String mc, T73Boolean b) {
      markColumn = mc;
      mark = b;
    }
    @Override
    public boolean doOperation(Variable var, PrintWriter err) throws RMGridException {
      try {
        if (markColumn!=null && mark!=null)
          var.setUTLF(createUTLFMarked(new ByteArrayInputStream(var.getByteArray()),markColumn,mark,err));
        else
          var.setUTLF(createUTLF(new ByteArrayInputStream(var.getByteArray()),err));
        return true;
      } catch (IOException ex) {
        throw new RMGridException(ex);
      }
    }
    UTLF create(T73File file) throws UTLFException, IOException {
      try {
        // doOperation reads its input from the Variable's byte array, so the task starts from a
        // Variable built on the file and runs ClearByteArray after this operation.
        MediaOps task = new MediaOps(new MediaOp.Variable(file.getUnixFile()),this,new ClearByteArray());
        Variable var = T73.executeGridOps(task);
        if (var==null || var.isError())
          throw new RMGridException("Failed to load : "+file);
        return var.getUTLF();
      } catch(RMGridException ex) {
        System.err.println("UTLFCreator.create: ");
        System.err.print(file+" : ");
        System.err.println(ex);
        return null;
      }
    }
  }
}
