/*
 * Generates a manual of the database's regular tables. main connects, takes one command from the
 * first argument, and walks the catalogue of regular tables, passing each table to one of three
 * writers. The list and detail writers emit LaTeX environments to standard output through an
 * EdbPrint built on a TeX document. The guide writer creates one HTML page per table in the
 * working directory. Every writer uses the shared static edb, so edb_connect must run first, and
 * all table reads happen between egBegin and egEnd.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbColumn;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.TeX;

public class EdbManual {

    private final static double EdbManual_VERSION= 1.00;

    /**
     * Set by edb_connect and read by main and printTableGuide; it stays null until a connection is
     * attempted.
     */
    private static EDB edb;

    private static String[] usage= {
        "Usage: EdbManual -version",
    };

    /**
     * Also called when connecting or building the printer fails, and it exits with status 0 in
     * those cases too.
     */
    private static void usage_and_exit() {
        for (int i= 0; i < usage.length; ++i) System.err.println(usage[i]);
        System.exit(0);
    }

    /**
     * Replaces edb with a new EDB on each call and reports failure on stderr rather than throwing.
     */
    private static boolean edb_connect() {
        edb= new EDB();
        if (edb.connect() == false) {
            System.err.println("Cannot connect to EDB");
            return false;
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        // Rewraps both streams as auto-flushing UTF-8, so the Japanese macro names and captions
        // are written in UTF-8.
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        System.setErr(new PrintStream(System.err, true, "UTF-8"));

        // Checked before connecting, so -version works without a database.
        if (args.length >= 1 && args[0].equals("-version")) {
            System.out.println(Double.toString(EdbManual_VERSION));
            System.exit(0);
        }
        if (!edb_connect()) usage_and_exit();
        // With no argument the table list is produced; an unrecognised command prints nothing but
        // still opens and closes the session.
        String cmd= "-table-list";
        if (args.length >= 1) cmd= args[0];
        edb.egBegin();
        {
            String style= "LaTeX";
            Class<? extends EdbDocSpi> dml= TeX.class;
            EdbCatalogue ca_tables= edb.getRegularTables();
            // A null printer ends the run before any output is written.
            EdbPrint ep= EdbPrint.getInstance(edb, style, EdbDoc.getInstance(edb, dml, System.out));
            if (ep == null) usage_and_exit();
            int size= ca_tables.size();
            if (cmd.equals("-table-list")) {
                ep.puts("\\begin{TABLELIST}\n");
                for (int i= 0; i < size; ++i)
                    printTableList(ep, edb.getTable(ca_tables.eid(i)));
                ep.puts("\\end{TABLELIST}\n\n");
            } else if (cmd.equals("-table-detail")) {
                for (int i= 0; i < size; ++i)
                    printTable(ep, edb.getTable(ca_tables.eid(i)));
            } else if (cmd.equals("-table-guide")) {
                for (int i= 0; i < size; ++i)
                    printTableGuide(edb.getTable(ca_tables.eid(i)));
            }
        }
        edb.egEnd();
        edb.egClose();
        System.exit(0);
    }

    /**
     * Appends two buttons for eid: one opens the web browser URL in a new window, the other sends
     * the current window to the EdbClient URL.
     */
    private static void linkToEID(EdbPrint ep, EdbEID eid) {
        ep.puts(" ");
        ep.print(HTML.createInput_button(new EdbDoc.Text("\u2192EDB"), HTML.Attr.v_onclick("window.open('" + EDB.createWebBrowserURL(eid).toString() + "','_blank');"), EdbDoc.TextSize.p90));
        ep.print(HTML.createInput_button(new EdbDoc.Text("\u2192EdbClient"), HTML.Attr.v_onclick("window.location='" + EDB.createEdbClientURL(eid).toString() + "';"), EdbDoc.TextSize.p90));
    }

    private static void printTableList(EdbPrint ep, EdbTable ti) {
        {
            // Fixed TeX markup goes in RawText and the table's own strings go in Text; the TABLE
            // environment takes the XN, the EID and the caption.
            ep.print(new EdbDoc.RawText("\\begin{TABLE}{" + ti.getXN() + "}{" + ti.eid() + "}{"), new EdbDoc.Text(ti.makeCaption()), new EdbDoc.RawText("}\n"));
            ep.print(new EdbDoc.RawText("\\説明{"), new EdbDoc.Text(ti.getDescription()), new EdbDoc.RawText("}\n"));
            ep.print(new EdbDoc.RawText("\\解説{"), new EdbDoc.Text(ti.getExplain()), new EdbDoc.RawText("}\n"));
        }
        ep.puts("\\end{TABLE}\n\n");
    }

    private static void printTable(EdbPrint ep, EdbTable ti) {
        // Nesting depth: the table's column list is tagged 1, lists of its columns' children 2,
        // the next level down 3, and so on.
        int layer= 1;
        {
            ep.print(new EdbDoc.RawText("\\begin{TABLE}{" + ti.getXN() + "}{" + ti.eid() + "}{"), new EdbDoc.Text(ti.makeCaption()), new EdbDoc.RawText("}\n"));
            ep.print(new EdbDoc.RawText("\\説明{"), new EdbDoc.Text(ti.getDescription()), new EdbDoc.RawText("}\n"));
            ep.print(new EdbDoc.RawText("\\解説{"), new EdbDoc.Text(ti.getExplain()), new EdbDoc.RawText("}\n"));
        }
        ep.puts("\\begin{COLUMNLIST}{" + layer + "}\n");
        // Iterating ti yields its top-level columns.
        for (EdbColumn ci : ti) printColumn(ep, ci, layer + 1);
        ep.puts("\\end{COLUMNLIST}\n");
        ep.puts("\\end{TABLE}\n\n");
    }

    // Prints a column and, recursively, its child columns one nesting level deeper.
    private static void printColumn(EdbPrint ep, EdbColumn ci, int layer) {
        {
            ep.print(new EdbDoc.RawText("\\begin{COLUMN}{" + ci.getXN() + "}{"), new EdbDoc.Text(ci.makeCaption()), new EdbDoc.RawText("}\n"));
            ep.print(new EdbDoc.RawText("\\説明{"), new EdbDoc.Text(ci.getDescription()), new EdbDoc.RawText("}\n"));
            ep.print(new EdbDoc.RawText("\\解説{"), new EdbDoc.Text(ci.getExplain()), new EdbDoc.RawText("}\n"));
            ep.print(new EdbDoc.RawText("\\型{"), new EdbDoc.Text(ci.getType().getMLDescription().get()), new EdbDoc.RawText("}\n"));
        }
        ep.puts("\\end{COLUMN}\n");
        // The child list opens only after the parent's COLUMN environment has closed, so nested
        // lists sit between sibling columns, not inside them.
        if (ci.hasChildren()) {
            ep.puts("\\begin{COLUMNLIST}{" + layer + "}\n");
            for (EdbColumn cci : ci) printColumn(ep, cci, layer + 1);
            ep.puts("\\end{COLUMNLIST}\n");
        }
    }

    public static void printTableGuide(EdbTable ti) {
        // If the file cannot be created, the FileNotFoundException is swallowed and that table
        // gets no page.
        try {
            // Names the page after the table's XN; try-with-resources closes the writer even if
            // printing throws.
            try (PrintWriter pw= IOUtility.openPrintWriter(new File(ti.getXN() + ".html"))) {
                // Uses the shared edb, so it depends on edb_connect having already run.
                EdbPrint ep= EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, pw));
                if (ep == null) return;
                ep.puts("<html>\n");
                ep.puts("<head>\n");
                ep.puts("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
                ep.puts("<link rel=\"stylesheet\" type=\"text/css\" href=\"../guide.css\" title=\"EDB/Guide\" />\n");
                ep.puts("<title>EDB :【" + ti.makeCaption() + "】情報</title>\n");
                ep.puts("</head>\n");
                ep.puts("<body bgcolor=\"#ffffff\" text=\"#000000\" link=\"#0000ff\" vlink=\"#0000ff\" alink=\"#ff0000\" style=\"margin: 0px 5%\">\n");
                ep.puts("<blockquote>\n");
                ep.print(HTML.Text.NewLine, HTML.RawText.NewLine);
                ep.print(EdbDoc.createHeading(1, "【" + ti.makeCaption() + "】情報"));
                ep.puts("\n");
                ep.print(HTML.HorizontalRule);
                ep.puts("<font size=\"-1\"><i>EDB working group &lt;admin@mail.example&gt; $Id: EdbManual.java,v 1.12 2022/12/13 09:06:11 maintainer Exp $</i></font>\n");
                ep.puts("</blockquote>\n");
                ep.puts("</body>\n");
                ep.puts("</html>\n");
            }
        } catch (FileNotFoundException ignore) {
        }
    }
}
