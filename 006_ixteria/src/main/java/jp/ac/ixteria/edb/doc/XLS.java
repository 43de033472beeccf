/*
 * Builds legacy binary Excel workbooks through Apache POI HSSF. It supplies the format-specific
 * parts the spreadsheet base needs: the workbook, sheets, rows, cells, rich text and palette
 * colour lookup. workbookBegin must run before createSheet, which stores a new sheet context,
 * built from the current table widths, in currentSSContext. The row and cell factories of that
 * context reuse any row or cell already present at the running counters, and they register merged
 * regions for cells that span.
 */
package jp.ac.ixteria.edb.doc;

import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * XLS (MS Excel) format data
 */
public class XLS extends POISS<HSSFWorkbook,HSSFSheet,HSSFRow,HSSFCell>
{
    /**
     * the name of this data converting processor
     */
    public static final String engineDMLName="XLS";
    @Override public String engineGetDML(){return(engineDMLName);}
    @Override public Set<String> engineGetDMLSet(){Set<String> s_dml=super.engineGetDMLSet();s_dml.add(engineDMLName);return(s_dml);}

    @Override public String engineGetDefaultFileExtension(){return("xls");}

    // color
    @Override short getNearestColorIndex(int color)
    {
        // Searches the predefined HSSF palette for the colour closest to a 24-bit RGB value by
        // colorDistance. It starts from black with a distance of 768 and returns at once on an
        // exact match.
        short nearIndex=IndexedColors.BLACK.getIndex();
        double distance=256+256+256;
        for(HSSFColor.HSSFColorPredefined pColor:HSSFColor.HSSFColorPredefined.values())
        {
            // getHexString gives each channel as a 16-bit hex group separated by colons, and
            // entries without three groups are skipped. Shifting right by 8 keeps the high byte,
            // so "FFFF:0:0" packs to 0xFF0000.
            String[] rgb16=pColor.getHexString().split(":");
            if(rgb16.length!=3)continue;
            int r=(Integer.parseInt(rgb16[0],16)>>8)&0xff;
            int g=(Integer.parseInt(rgb16[1],16)>>8)&0xff;
            int b=(Integer.parseInt(rgb16[2],16)>>8)&0xff;
            double d=colorDistance(color,((r&0xff)<<16)|((g&0xff)<<8)|(b&0xff));
            if(d<distance)
            {
                nearIndex=pColor.getIndex();
                distance=d;
                if(distance==0)return(nearIndex);
            }
        }
        return(nearIndex);
    }
    
    /**
     * HSSF workbook
     */
    protected HSSFWorkbook hssfWorkbook;

    @Override protected void workbookBegin(){workbook=hssfWorkbook=new HSSFWorkbook();}
    @Override protected void workbookEnd(){}
    
    protected class HSheetContext extends SheetContext
    {
        HSheetContext(double width,double[] widths)
        {
            super(width,widths);
        }
        @Override HSSFRow createRow()
        {
            // A row already present at rowCount is reused instead of replaced; cellCount restarts
            // at 0 and the row's merged cells are prepared.
            if(sheet.getLastRowNum()>=rowCount&&sheet.getRow(rowCount)!=null)
                row=sheet.getRow(rowCount);
            else
                row=sheet.createRow(rowCount);
            cellCount=0;
            prepareMergedCells(rowCount);
            return(row);
        }
        @Override HSSFCell createCell(int rows,int cols)
        {
            // getLastCellNum is one past the last cell, so a cell is reused only when the row
            // already reaches column cellCount.
            if(row.getLastCellNum()>cellCount)
                cell=row.getCell(cellCount);
            else
                cell=row.createCell(cellCount);
            // Only cells spanning more than one row or column get a merge region, anchored at row
            // rowCount-1 and column cellCount.
            if((rows>1)||(cols>1))
                addCellMergeRegion(rowCount-1,cellCount,rows,cols);
            return(cell);
        }
    }
    @Override HSSFSheet createSheet()
    {
        // With no workbook yet, no context is made and the sheet of the existing context is
        // returned.
        if(hssfWorkbook!=null)
        {
            currentSSContext=new HSheetContext(current_context.table_width,current_context.table_column_widths);
            currentSSContext.sheet=hssfWorkbook.createSheet();
        }
        return(currentSSContext.sheet);
    }
    @Override HSSFRichTextString createRichTextString(List<TextChunk> chunks)
    {
        // The chunks are joined first, recording each chunk's start and end offsets in the joined
        // string; chunks "AB" and "CDE" get 0-2 and 2-5.
        StringBuilder cb=new StringBuilder();
        for(TextChunk chunk:chunks)
        {
            chunk.start=cb.length();cb.append(chunk.value);chunk.end=cb.length();
        }
        HSSFRichTextString richTextString=new HSSFRichTextString(cb.toString());
        // The whole string first gets the cell style's font, or standardFont when the cell has no
        // style. Each non-empty chunk not marked normal is then overlaid with its own font derived
        // from that base, so the order of the two steps matters.
        Font standardFont=this.standardFont;
        HSSFCellStyle style=currentSSContext.cell.getCellStyle();
        if(style!=null)standardFont=style.getFont(hssfWorkbook);
        richTextString.applyFont(standardFont);
        for(TextChunk chunk:chunks)
        {
            if((chunk.start==chunk.end)||chunk.ch_normal)continue;
            richTextString.applyFont(chunk.start,chunk.end,chunk.getFont(standardFont,hssfWorkbook));
        }
        return(richTextString);
    }
}
