/*
 * Holds one parsed record, keyed by category, section and number and tagged with its source file
 * and line, with text fields content, basis, page and note and a count of how often it was used.
 * It compares records by value and prints them either as a one-line trace or as bracketed text
 * into an EdbPrint document.
 */
import java.io.PrintStream;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

public
class WorkAdditional {
    String file;
    int line;
    int category,section,number;
    String sname,content,basis,page,note;
    int used=0;
    WorkAdditional(String file,int line,int category,int section,int number,String sname,String content,String basis,String page,String note) {
        this.file=file;
        this.line=line;
        this.category=category;
        this.section=section;
        this.number=number;
        // The regex removes every literal backslash followed by L from sname; note is stripped the
        // same way, while content, basis and page are stored exactly as passed.
        this.sname=sname.replaceAll("\\\\L","");
        this.content=content;
        this.basis=basis;
        this.page=page;
        this.note=note.replaceAll("\\\\L","");
    }
    /**
     * Compares field by field with String.equals, so file, line and the used count are ignored and
     * two records from different source positions can match.
     */
    boolean equals(WorkAdditional wa) {
        if (category!=wa.category) return false;
        if (section!=wa.section) return false;
        if (number!=wa.number) return false;
        if (!sname.equals(wa.sname)) return false;
        if (!content.equals(wa.content)) return false;
        if (!basis.equals(wa.basis)) return false;
        if (!page.equals(wa.page)) return false;
        if (!note.equals(wa.note)) return false;
        return true;
    }
    void use() { ++used; }
    boolean isUsed() { return used>0; }
    /**
     * Empty means none of content, basis, page or note is valid text according to
     * TextUtility.textIsValid; category, section, number and sname are not checked at all.
     */
    boolean isEmpty() {
        if (TextUtility.textIsValid(content)) return false;
        if (TextUtility.textIsValid(basis)) return false;
        if (TextUtility.textIsValid(page)) return false;
        if (TextUtility.textIsValid(note)) return false;
        return true;
    }
    void print(PrintStream out) {
        out.println(file+"#"+line+" : "+category+"."+section+"#"+number+" : "+sname+" : "+content+" : "+basis+" : "+page+" : "+note);
    }
    void print(PrintStream out,String m) {
        out.println(m+" : "+file+"#"+line+" : "+category+"."+section+"#"+number+" : "+sname+" : "+content+" : "+basis+" : "+page+" : "+note);
    }
    void print(EdbPrint ep) {
        ep.print(new EdbDoc.Text("["+content+" : "+basis+" : "+page+" : "+note+"]"));
    }
}
