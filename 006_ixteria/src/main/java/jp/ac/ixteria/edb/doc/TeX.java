/*
 * Renders document content as LaTeX source, escaping TeX special characters and moving in and out
 * of math mode as symbols require. Plain characters go through engineTextPutc, which escapes them
 * or maps them with edbtext and opens an implicit math section for math-only symbols. Marked spans
 * go through engineTextParse, chosen by a code letter. Single characters are finally written by
 * enginePutc, which remembers the last code point. Tables become longtable environments whose
 * column count is worked out from the content tree before printing.
 */
package jp.ac.ixteria.edb.doc;

import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;

/**
 * TeX format text
 */
public class TeX extends EdbDocSpi<EdbDocSpi.ContentPrinterContext>
{
    /**
     * the name of this data converting processor
     */
    public static final String engineDMLName="TeX";
    @Override public String engineGetDML(){return(engineDMLName);}
    @Override public Set<String> engineGetDMLSet(){Set<String> s_dml=super.engineGetDMLSet();s_dml.add(engineDMLName);return(s_dml);}

    @Override public String engineGetDefaultFileExtension(){return("tex");}

    @Override protected void engineMathEnter(){enginePutc('$');}
    @Override protected void engineMathLeave(){enginePutc('$');}

    /**
     * A space goes between $ and a following $ so two math shifts don't merge into $$, and between
     * ? or ! and a backquote so TeX doesn't form those ligatures; lastcp is updated for every code
     * point written here.
     */
    @Override protected void enginePutc(int cp){if(((lastcp=='$')&&(cp=='$'))||((lastcp=='?')&&(cp=='`'))||((lastcp=='!')&&(cp=='`')))append(' ');lastcp=cp;append(cp);}
    @Override protected void engineTextPutc(int cp)
    {
        // An implicit math section is closed before each character is handled; the symbol branch
        // below reopens it when a math-only symbol follows.
        if(isMathImplicit())mathLeave();
        switch(cp)
        {
        case ' ':
            // After a period outside math, a space is written as a control space so TeX does not
            // treat it as the end of a sentence.
            if((!isMath())&&(lastcp=='.'))enginePutc('\\');
            enginePutc(' ');
            break;
        case '#':
            enginePuts("\\#");
            break;
        case '$':
            enginePuts("\\$");
            break;
        case '%':
            enginePuts("\\%");
            break;
        case '&':
            enginePuts("\\&");
            break;
        case '_':
            enginePuts("\\_");
            break;
        case '{':
            enginePuts("\\{");
            break;
        case '}':
            enginePuts("\\}");
            break;
        case '~':
            enginePuts(isMath()?"\\tilde{}":"\\~{}");
            break;
        case '^':
            enginePuts(isMath()?"\\hat{}":"\\^{}");
            break;
        case '<':
            // Outside math, < and > are wrapped in a small math group because they do not print as
            // themselves in text fonts.
            enginePuts(isMath()?"<":"{$<$}");
            break;
        case '>':
            enginePuts(isMath()?">":"{$>$}");
            break;
        case '\\':
            enginePuts(isMath()?"\\backslash{}":"{$\\backslash$}");
            break;
        default:
            {
            // Other characters are mapped by ccUnicodeToTeX. An empty result writes the character
            // unchanged. A result starting with $ is a math-only command, written without the $
            // inside an implicit math section. A result starting with a backslash is a text
            // command, written outside math. Anything else is written as is. The {} after each
            // command ends the control word, so a following letter is not absorbed into it.
            String u=edbtext.ccUnicodeToTeX(cp);
            if(!TextUtility.textIsValid(u))
                enginePutc(cp);
            else
            if(u.charAt(0)=='$')
            {
                if(!isMath())mathEnter(MATH.IMPL);
                enginePuts(u.substring(1)+"{}");
            }
            else
            if(u.charAt(0)=='\\')
            {
                // Only explicit math is reopened after a text command; an implicit section stays
                // closed until another math-only symbol reopens it.
                MATH msave=getMathMode();
                mathLeave();
                enginePuts(u+"{}");
                if(msave==MATH.EXPL)mathEnter(MATH.EXPL);
            }
            else
                enginePuts(u);
            }
        }
    }

    @Override protected void engineTextParse(int sc,CharSequence s)
    {
        // Brace and backslash codes write that literal character through the escaping path, and L
        // writes a TeX line break followed by {}. For every other code an empty payload writes
        // nothing.
        if((sc=='{')||(sc=='}')||(sc=='\\'))engineTextPutc(sc);else
        if(sc=='L')enginePuts("\\\\{}");
        else
        {
            if(!TextUtility.textIsValid(s))return;
            // msave keeps the math mode on entry so each branch can restore it after switching
            // modes.
            MATH msave=getMathMode();
            if(sc=='A')
            {
                engineTextPuts3("\\EdbAttention{",s,"}");
            }
            else
            if(sc=='C')
            {
                // Named characters follow the same $, backslash and plain rule as in
                // engineTextPutc, except that plain names also get a trailing {}.
                String d=edbtext.ccNameToTeX(s);
                if(d.charAt(0)=='$')
                {
                    if(!isMath())mathEnter(MATH.IMPL);
                    enginePuts(d.substring(1)+"{}");
                }
                else
                if(d.charAt(0)=='\\')
                {
                    mathLeave();
                    enginePuts(d+"{}");
                    if(msave==MATH.EXPL)mathEnter(MATH.EXPL);
                }
                else
                    enginePuts(d+"{}");
            }
            else
            if(sc=='M')
            {
                // Outside math, an M span is written in explicit math and then lowered to
                // implicit, so the next ordinary character closes the section.
                if(!isMath())
                {
                    mathEnter(MATH.EXPL);
                    engineTextPuts(s);
                    mathEnter(MATH.IMPL);
                }
                else
                if(isMathExplicit())
                {
                    // Inside explicit math, the span is written as text in \mbox with the mode
                    // cleared, and the saved explicit mode is restored after the closing brace.
                    enginePuts("\\mbox{");
                    setMathMode(MATH.NONE);
                    engineTextPuts(s);
                    mathLeave();
                    enginePuts("}");
                    setMathMode(msave);
                }
                else
                {
                    // Inside implicit math, the span is raised to explicit for its duration and
                    // then set back to implicit.
                    mathEnter(MATH.EXPL);
                    engineTextPuts(s);
                    setMathMode(msave);
                }
            }
            else
            if(sc=='_')
            {
                // Subscripts need math mode. When starting from text, the mode to restore becomes
                // IMPL, so the section stays open as implicit and a later ordinary character
                // closes it.
                if(!isMath())msave=MATH.IMPL;
                mathEnter(MATH.EXPL);
                engineTextPuts3("_{",s,"}");
                setMathMode(msave);
            }
            else
            if(sc=='^')
            {
                // Same handling as subscripts, with ^ in place of _.
                if(!isMath())msave=MATH.IMPL;
                mathEnter(MATH.EXPL);
                engineTextPuts3("^{",s,"}");
                setMathMode(msave);
            }
            else
            if(sc=='P')
                engineTextPuts(s);
            else
            if(sc=='N')
                engineTextPuts3("{\\itshape ",s,"}");
            else
            if(sc=='D')
                engineTextPuts3("\\EdbDelete{",s,"}");
            else
            if(sc=='I')
                engineTextPuts3("\\EdbInsert{",s,"}");
            else
                engineTextPuts(s);
        }
    }

    @Override protected void enginePutComment(CharSequence s){enginePuts("% "+s+"\n");}

    @Override protected EdbDoc.Content engineCreateSMGBegin(){return(new EdbDoc.RawText("\\EdbSMG{"));}
    @Override protected EdbDoc.Content engineCreateSMGDelimiter(boolean after_file_list){return(new EdbDoc.RawText("}{"));}
    @Override protected EdbDoc.Content engineCreateSMGEnd(){return(new EdbDoc.RawText("}"));}
    @Override protected EdbDoc.Content engineCreateGMSBegin(){return(new EdbDoc.RawText("\\EdbGMS{"));}
    @Override protected EdbDoc.Content engineCreateGMSDelimiter(boolean after_file_list){return(new EdbDoc.RawText("}{"));}
    @Override protected EdbDoc.Content engineCreateGMSEnd(){return(new EdbDoc.RawText("}"));}
    @Override protected EdbDoc.Content engineCreateAND(){return(new EdbDoc.RawText("\\EdbAND "));}
    @Override protected void engineNewPage(){enginePuts("\\newpage\n");}
    @Override protected void enginePutDocumentHeader(CharSequence title){engineTextPuts3("% ",title,"\n");}
    @Override protected void enginePutDocumentTrailer(){}
    @Override protected void engineListingBegin(boolean o){enginePuts(o?"\\begin{enumerate}%\n":"\\begin{itemize}%\n");}
    @Override protected void engineListingEnd(boolean o){enginePuts(o?"\\end{enumerate}%\n":"\\end{itemize}%\n");}
    @Override protected void engineListingItemBegin(CharSequence s){if(TextUtility.textIsValid(s))engineTextPuts3("\\item[",s,"] ");else enginePuts("\\item{} ");}
    @Override protected void engineListingItemEnd(CharSequence s){enginePuts("\n");}
    /**
     * the number of columns of the content-built table about to begin (the base engine begins it with 0 columns)
     */
    private int contentTableColumns;
    /**
     * A TableRow counts its Cell children, a Cell counts as 0, and any other container takes the
     * widest row found below it. Rows of 2 and 3 cells give 3.
     */
    private static int countTableColumns(EdbDoc.Content c){if(!(c instanceof EdbDoc.Container))return(0);EdbDoc.Container con=(EdbDoc.Container)c;int n=0;if(con.getType()==EdbDoc.CT.TableRow){for(EdbDoc.Content x:con)if((x instanceof EdbDoc.Container)&&(((EdbDoc.Container)x).getType()==EdbDoc.CT.Cell))n++;}else if(con.getType()!=EdbDoc.CT.Cell){for(EdbDoc.Content x:con)n=Math.max(n,countTableColumns(x));}return(n);}
    /**
     * The count must be stored before super prints the table, because engineTableBegin writes the
     * longtable column spec as soon as the table opens.
     */
    @Override protected void enginePrintContent(EdbDoc.Content c){if((c instanceof EdbDoc.Container)&&(((EdbDoc.Container)c).getType()==EdbDoc.CT.Table))contentTableColumns=countTableColumns(c);super.enginePrintContent(c);}
    @Override protected void engineTableBegin(){engineTableBegin(contentTableColumns);}
    /**
     * For cols=3 this writes a spec of three centred columns with vertical rules on both sides.
     */
    @Override protected void engineTableBegin(int cols){super.engineTableBegin(cols);enginePuts("\\begin{longtable}{|*{"+cols+"}{c|}}\n");enginePuts("\\hline\n");}
    @Override protected void engineTableEnd(){enginePuts("\\end{longtable}\n");super.engineTableEnd();}
    @Override protected void engineTableRowEnd(){enginePuts("\\\\\\hline\n");super.engineTableRowEnd();}
    /**
     * The ampersand separates cells, so it follows every cell except the last in a row; with 3
     * columns, cells 0 and 1 get one and cell 2 does not.
     */
    @Override protected void engineTableCellEnd(){enginePuts((tableColumnIndex+1)<numberOfTableColumns?"&":"");super.engineTableCellEnd();}
    @Override protected void engineUnderlineBegin(){enginePuts("\\underline{");}
    @Override protected void engineUnderlineEnd(){enginePuts("}");}
    @Override protected void engineBoldBegin(){enginePuts("{\\bfseries ");}
    @Override protected void engineBoldEnd(){enginePuts("}");}
    @Override protected void engineItalicBegin(){enginePuts("{\\itshape ");}
    @Override protected void engineItalicEnd(){enginePuts("}");}
    @Override protected EdbDoc.Content engineCreateDATE(EdbDate d,EdbDate.FMT fmt){return(new EdbDoc.Container(new EdbDoc.RawText("\\EdbDate{"),new EdbDoc.Text(d.toString()),new EdbDoc.RawText("}")));}
    /**
     * page must hold at least two entries; both are passed as Text, so they are escaped.
     */
    @Override protected EdbDoc.Content engineCreatePageNumber(String[] page,boolean latin){return(new EdbDoc.Container(new EdbDoc.RawText("\\EdbPage{"),new EdbDoc.Text(page[0]),new EdbDoc.RawText("}{"),new EdbDoc.Text(page[1]),new EdbDoc.RawText("}")));}
    /**
     * Percent and hash are escaped by hand in the address argument because it is raw text. The
     * second argument is Text and goes through normal escaping.
     */
    @Override protected EdbDoc.Content engineCreateEMAIL(CharSequence s){return(new EdbDoc.Container(new EdbDoc.RawText("\\EdbEMAIL{"+s.toString().replaceAll("%","\\\\%").replaceAll("#","\\\\#")+"}{"),new EdbDoc.Text(s),new EdbDoc.RawText("}")));}
    @Override protected EdbDoc.Content engineCreateURL(CharSequence s){return(new EdbDoc.Container(new EdbDoc.RawText("\\EdbURL{"+s.toString().replaceAll("%","\\\\%").replaceAll("#","\\\\#")+"}{"),new EdbDoc.Text(s),new EdbDoc.RawText("}")));}

}
