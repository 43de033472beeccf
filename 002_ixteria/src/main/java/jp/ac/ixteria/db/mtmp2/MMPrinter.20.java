package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.TeX;

/**
 * Subclasses return false from any print method they do not support.
 */
public abstract class MMPrinter<C extends Category> {
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    EdbPrint ep;



    public static class XLS<C extends Category> extends MMPrinter<C> {
        @Override public boolean printMaintainer() {
            MTMPStorage<C> storage = editor.getStorage();
            Maintainer maintainer = Maintainer.retrieveMaintainer(storage);
            // Header widths are 25 for the maintainer column and 200 for the user list.
            setPageTitle("担当者-USER");
            ep.print(EdbDoc.createTableRow().add(createHead("担当者",25),createHead("USER",200)));
            UDict dict = maintainer.maintainers;
            // Sorted keys give a stable row order from one export to the next.
            for(String n:dict.getSortedKeyList()) {
                EdbDoc.Container row = EdbDoc.createTableRow();
                row.add(createCell(n));
                StringBuilder sb = new StringBuilder();
                // A maintainer with no references still gets a row, with an empty USER cell.
                for(UReference u:dict.getNodeObjectList(UReference.class,n)) {
                    // The separator goes in only once the builder holds text, so the first user
                    // gets no leading newline.
                    if(TextUtility.textIsValid(sb)) sb.append("\n");
                    EdbCaption cap = edb.getCaption(MTMPCommon.reference2eid(u), 9);
                    sb.append(cap.getMainJapanese()).append(" @ ").append(cap.getSubJapanese());
                }
                row.add(createCell(sb));
                ep.print(row);
            }
            return true;
        }
        @Override public boolean printLinkIndex() {return false;}
        @Override public boolean printRecentChanges(int seconds) {return false;}
        @Override public boolean printMextYearPlan(int y) {return false;}
    }



    public static class LaTeX<C extends Category> extends MMPrinter<C> {
        private PrintWriter pw;

        public LaTeX(MTMPEditorInf<C> edt,EDB e) {
            super(edt,e);
        }
        public LaTeX(MTMPEditorInf<C> edt,EdbPrint p) {
            super(edt,p);
        }
        @Override public boolean is(String name) {return "LaTeX".equals(name);}
        @Override public String getExtension() {return ".tex";}
        // A lone period becomes empty; newlines become \L and the tilde operator a wave dash.
        @Override protected String conversion(String text) {
            if(".".equals(text)||"\uff0e".equals(text)) return "";
            return text.replaceAll("\\n","\\\\L").replaceAll("\u223c","\u301C");
        }

        /**
         * Must run before start, print or close: it binds the writer, ep and doc for this file.
         */
        @Override public void open(File file) throws IOException {
            pw = IOUtility.openPrintWriter(file, IOUtility.CS_UTF8);
            ep = EdbPrint.getInstance(edb,"LaTeX",EdbDoc.getInstance(edb,TeX.class,pw));
            doc = ep.getDoc();
        }
        @Override public void close() {
            // Closes only the writer opened in open, so open must have been called first.
            pw.close();
        }
        @Override public void start(String title) {
            ep.printStart(title);
        }
        @Override public void end() {
            ep.printEnd();
        }
        @Override public void header(String title) {

        }
        @Override public void footer() {

        }
        @Override public void newPage() {
        }
        @Override public void newPage(boolean force) {
        }
        @Override public void setPageTitle(String title) {
        }

        @Override public boolean printMaster(C cat) {
            return false;
        }
        @Override public boolean printYearReport(C cat,int y,MMPrinter.Config config) {
            return false;
        }
        public void printYSummaryLaTeX(C cat,int layer,int limit) {
            // Depth cutoff: called with layer 0 and limit 2, this writes top categories, their
            // children and their grandchildren, then stops.
            if(layer>limit) return ;
            print(new EdbDoc.RawText("\\目標計画評価指標{"+layer+"}{"+cat.getCodeName()+"}"));
            print(createMValue("{",cat.getItemDisplayValue(new UPath("中期目標")),"}"));
            // The plan and judgement arguments end with a newline, while the goal argument does
            // not.
            print(createMValue("{",cat.getItemDisplayValue(new UPath("中期計画")),"}\n"));
            print(createMValue("{",cat.getItemDisplayValue(new UPath("判定")),"}\n"));
            for(C c:Category.getChildren(cat)) {
                printYSummaryLaTeX(c,layer+1,limit);
            }
        }
        @Override public boolean printAchievement(C cat,MMPrinter.Config config) {
            return false;
        }
        @Override public boolean printOutputHeader(MMPrinter.Config config,int years) {
            editor.getStorage();
            print(new EdbDoc.RawText("\\begin{中期目標・中期計画}\n"));
            for(C c:editor.getMaster().getTopCategories()) {
                printYSummaryLaTeX(c,0,2);
            }
            print(new EdbDoc.RawText("\\end{中期目標・中期計画}\n"));
            return true;
        }
        @Override public boolean printOutput(C cat,int years,int achievements,MMPrinter.Config config) {
            editor.getStorage();
            cat.retrieveContent();
            // Each category is wrapped in its own MTMP environment and followed by TERMPF.
            print(new EdbDoc.RawText("\n\\begin{MTMP}{"+cat.getCodeName()+"}{}\n"));
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            print(new EdbDoc.RawText("\\定義{項目CODE}{"+cc.classCode+"}%\n"));
            // The codes are spliced into raw TeX, while the title goes through EdbDoc.Text like
            // the other values.
            print(new EdbDoc.RawText("\\定義{項目}{"),new EdbDoc.Text(cc.classTitle),new EdbDoc.RawText("}%\n"));
            MValue mv = cat.getItemDisplayValue(new UPath("中期目標"));
            print(new EdbDoc.RawText("\\定義{目標CODE}{"+cc.code+"}%\n"));
            print(new EdbDoc.RawText("\\定義{目標}{"));
            // On an invalid value the braces are still written empty, so the macro always gets its
            // argument.
            if(mv.valueIsValid()) print(createMValue(mv));
            print(new EdbDoc.RawText("}%\n"));
            mv = cat.getItemDisplayValue(new UPath("中期計画"));
            print(new EdbDoc.RawText("\\定義{計画CODE}{"+cat.getPCodeName()+"}%\n"));
            print(new EdbDoc.RawText("\\定義{計画}{"));
            if(mv.valueIsValid()) print(createMValue(mv));
            print(new EdbDoc.RawText("}%\n"));
            mv = cat.getItemDisplayValue(new UPath("判定"));
            print(new EdbDoc.RawText("\\定義{判定}{}{"));
            if(mv.valueIsValid()) print(createMValue(mv));
            print(new EdbDoc.RawText("}%\n"));
            // Always emits six yearly sets, y from 0 to 5, whatever the years argument says.
            for(int y=0;y<6;y++) cat.getYSet(y).printOutputLaTeX(this,cat.getKeyOfYear(y),y);
            // Achievement sets come after all yearly sets, and only when the category has any.
            if(cat.hasAchievement()) {
                int achs = cat.getNumberOfAchievements();
                for(int a=0;a<achs;a++) {
                    cat.getASet(a).printOutputLaTeX(this,cat.getKeyOfAchievement(a),a);
                }
            }
            print(new EdbDoc.RawText("\\end{MTMP}\n\n"));
            print(new EdbDoc.RawText("\\TERMPF\n\n"));
            return true;
        }
        @Override public boolean printChange(C cat,int years,boolean withDivision) {
            return false;
        }
        @Override public boolean printMextYearReport(int y) {return false;}
        @Override public boolean printYSummaryPrefix(int y,MMPrinter.Config config) {return false;}
        @Override public boolean printYSummary(int y,MMPrinter.Config config) {return false;}
        @Override public boolean printASummaryPrefix(int a,MMPrinter.Config config) {return false;}
        @Override public boolean printASummary(int a,MMPrinter.Config config) {return false;}
        @Override public boolean printCharger() {return false;}
        @Override public boolean printMaintainer() {return false;}
        @Override public boolean printLinkIndex() {return false;}
        @Override public boolean printRecentChanges(int seconds) {return false;}
        @Override public boolean printMextYearPlan(int y) {return false;}
    }
}
