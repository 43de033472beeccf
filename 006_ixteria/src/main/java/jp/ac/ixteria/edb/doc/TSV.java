/*
 * Writes table output as tab-separated text by reusing the CSV engine and changing only the cell
 * separator and the quoting of cell values. Each cell's text collects in cellValue between the
 * begin and end hooks and is appended when the cell closes.
 */
package jp.ac.ixteria.edb.doc;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * TSV (Tab-separated Value) format data
 */
public class TSV extends CSV
{
    /**
     * the name of this data converting processor
     */
    public static final String engineDMLName="TSV";
    @Override public String engineGetDML(){return engineDMLName;}
    @Override public Set<String> engineGetDMLSet(){Set<String> s_dml=super.engineGetDMLSet();s_dml.add(engineDMLName);return(s_dml);}

    private String p_quote=Pattern.quote("\"");
    private String r_quote=Matcher.quoteReplacement("\"\"");
    private String adjustCellValue(String value)
    {
        // When flexValue is set and the value has no tab, quote, CR or LF, it is written bare;
        // otherwise it is wrapped in quotes with each inner quote doubled, so a"b becomes "a""b".
        if(flexValue && (value.indexOf('\t')<0) && (value.indexOf('\"')<0) && (value.indexOf('\r')<0) && (value.indexOf('\n')<0)) return(value);
        return("\""+value.replaceAll(p_quote,r_quote)+"\"");
    }
    
    @Override protected void engineTableCellBegin(){if(nthcol>0)enginePutc('\t');insideCell=true;}
    @Override protected void engineTableCellEnd(){insideCell=false;if(TextUtility.textIsValid(cellValue))append(adjustCellValue(cellValue.toString()));cellValue=new StringBuilder();nthcol++;}

}
