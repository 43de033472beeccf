/*
 * Builds Office Open XML Excel workbooks through Apache POI XSSF, mirroring the HSSF writer. It
 * supplies the workbook, sheets, rows, cells, rich text and indexed colour lookup to the
 * spreadsheet base. workbookBegin must run before createSheet, which stores a fresh sheet context
 * in currentSSContext. That context's row and cell factories reuse existing rows or cells at the
 * running counters and register merged regions for spanning cells.
 */
package jp.ac.ixteria.edb.doc;

import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.ClassUtility;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * XLSX (MS Excel) format data
 */
public class XLSX extends POISS<XSSFWorkbook,XSSFSheet,XSSFRow,XSSFCell>
{
    static
    {
        // Runs once when the class is initialised, before any workbook of this type is built.
        ClassUtility.poiXSSFLoader.download();
    }

    /**
     * the name of this data converting processor
     */
    public static final String engineDMLName="XLSX";
    @Override public String engineGetDML(){return(engineDMLName);}
    @Override public Set<String> engineGetDMLSet(){Set<String> s_dml=super.engineGetDMLSet();s_dml.add(engineDMLName);return(s_dml);}

    @Override public String engineGetDefaultFileExtension(){return("xlsx");}

    // color
    @Override short getNearestColorIndex(int color)
    {
        // Walks IndexedColors, looks up each index's default RGB bytes, and skips indices that
        // have none. It keeps the closest colour by colorDistance, starting from black at distance
        // 768, and returns at once on an exact match.
        short nearIndex=IndexedColors.BLACK.getIndex();
        double distance=256+256+256;
        for(IndexedColors iColor:IndexedColors.values())
        {
            short idx=iColor.getIndex();
            byte[] rgb=DefaultIndexedColorMap.getDefaultRGB(idx);
            if(rgb==null)continue;
            // Bytes are masked with 0xff because Java bytes are signed; without the mask 0xFF
            // would read as -1 and corrupt the packed value.
            double d=colorDistance(color,((rgb[0]&0xff)<<16)|((rgb[1]&0xff)<<8)|(rgb[2]&0xff));
            if(d<distance)
            {
                nearIndex=idx;
                distance=d;
                if(distance==0)return(nearIndex);
            }
        }
        return(nearIndex);
    }

    /**
     * XSSF workbook
     */
    protected XSSFWorkbook xssfWorkbook;

    @Override protected void workbookBegin(){workbook=xssfWorkbook=new XSSFWorkbook();}
    @Override protected void workbookEnd(){}
    
    protected class XSheetContext extends SheetContext
    {
        XSheetContext(double width,double[] widths)
        {
            super(width,widths);
        }
        @Override XSSFRow createRow()
        {
            // A row already present at rowCount is reused; cellCount restarts at 0 and the row's
            // merged cells are prepared.
            if(sheet.getLastRowNum()>=rowCount&&sheet.getRow(rowCount)!=null)
                row=sheet.getRow(rowCount);
            else
                row=sheet.createRow(rowCount);
            cellCount=0;
            prepareMergedCells(rowCount);
            return(row);
        }
        @Override XSSFCell createCell(int rows,int cols)
        {
            // getLastCellNum is one past the last cell, so an existing cell is reused only when
            // the row already reaches cellCount.
            if(row.getLastCellNum()>cellCount)
                cell=row.getCell(cellCount);
            else
                cell=row.createCell(cellCount);
            // Only multi-row or multi-column cells get a merge region, anchored at row rowCount-1
            // and column cellCount.
            if((rows>1)||(cols>1))
                addCellMergeRegion(rowCount-1,cellCount,rows,cols);
            return(cell);
        }
    }
    @Override XSSFSheet createSheet()
    {
        // With no workbook yet, the existing context's sheet is returned unchanged.
        if(xssfWorkbook!=null)
        {
            currentSSContext=new XSheetContext(current_context.table_width,current_context.table_column_widths);
            currentSSContext.sheet=xssfWorkbook.createSheet();
        }
        return(currentSSContext.sheet);
    }
    @Override XSSFRichTextString createRichTextString(List<TextChunk> chunks)
    {
        // The chunks are joined while recording each one's offsets; "AB" then "CDE" gives ranges
        // 0-2 and 2-5.
        StringBuilder cb=new StringBuilder();
        for(TextChunk chunk:chunks)
        {
            chunk.start=cb.length();cb.append(chunk.value);chunk.end=cb.length();
        }
        XSSFRichTextString richTextString=new XSSFRichTextString(cb.toString());
        Font standardFont=this.standardFont;
        XSSFCellStyle style=currentSSContext.cell.getCellStyle();
        // The XSSF style returns its font directly, without the workbook argument HSSF needs; that
        // font, or standardFont, covers the whole string before chunk fonts are overlaid.
        if(style!=null)standardFont=style.getFont();
        richTextString.applyFont(standardFont);
        for(TextChunk chunk:chunks)
        {
            if((chunk.start==chunk.end)||chunk.ch_normal)continue;
            richTextString.applyFont(chunk.start,chunk.end,chunk.getFont(standardFont,xssfWorkbook));
        }
        return(richTextString);
    }
}
