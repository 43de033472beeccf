import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;

public class OrganizationEvaluation extends Evaluation {

    static class PrintContext {

        /**
         * Fills a width for every printed year index. This requires EdbOE.PrintYEAR to have at
         * least PrintYEARs entries.
         */
        PrintContext() {
            for (int y = 0; y < Evaluation.PrintYEARs; y++) {
                if (2019 <= EdbOE.PrintYEAR[y] && EdbOE.PrintYEAR[y] <= 2021) {
                    yearWidth[y] = "8%";
                } else {
                    yearWidth[y] = "8%";
                }
            }
        }

        String cid = null;
        List<UPath> cpath = new ArrayList<>();
        List<UTLFForm.Column> ccolumn = new ArrayList<>();
        List<UTLFForm.Column> ucolumn = new ArrayList<>();
        String[] yearWidth = new String[Evaluation.PrintYEARs];
        int cidx = 0;
        String fn_img;
        int fn_rows;

        int html_graph_remain_rows;
        UPath prev_path;
        int columns;
        int layer = 0;

        String rdir;
    }
    
    static class OmitItem {
        int attrMask;
        int category;
        UPath path;

        OmitItem(int m, int c, UPath p){
            this.attrMask = m;
            this.category = c;
            this.path = p;
        }
    }

    /**
     * Recursively walks dict along the form's columns. Nothing here returns after layer is
     * incremented, so layer always returns to its entry value.
     */
    private void printContentFromDictInXXXX(
            WorksPage page, int cat, UTLFForm.Column column, UPath path, UDict dict,
            PrintContext pctxt, boolean force) {
        for (OmitItem oi : omitItems) {
            // An omit entry matches only when the category is equal, the path compares equal, and
            // at least one bit of its mask is also set in attribute. A matched node and its whole
            // subtree are skipped.
            if ((oi.category == cat) && (path.compareTo(oi.path) == 0) && ((attribute & oi.attrMask) != 0)) {
                return;
            }
        }
        pctxt.layer++;
        boolean isNative = (cat == 7);
        if (column != null) {
            if (TextUtility.textIsValid(column.getType())) {
                // The call with a null page is a dry run that only reports whether the node is
                // active. The real print follows only when forced or active.
                boolean active = printContent1FromDictInXXXX(null, cat, column, path, dict, pctxt, force, 0);
                if (force || active) {
                    printContent1FromDictInXXXX(page, cat, column, path, dict, pctxt, force || active, 0);
                }
            }
            if (column.hasSubColumn()) {
                // ucolumn holds the enclosing columns of the nodes below this one. The top layer
                // is never pushed, and the remove after the children keeps the list balanced.
                if (pctxt.layer > 1) {
                    pctxt.ucolumn.add(column);
                }
                Set<String> printed = new HashSet<>();
                UObject nullo;
                if ((dict != null) && ((nullo = dict.getObject("")) != null) && nullo.isDict()) {
                    UPath npath = new UPath(path);
                    npath = new UPath(npath, "");
                    boolean active = printContent1FromDictInXXXX(null, cat, column, npath, nullo.asDict(), pctxt, force, 0);
                    if (force || active) {
                        printContent1FromDictInXXXX(page, cat, column, npath, nullo.asDict(), pctxt, force || active, 0);
                    }
                    // Recording printed keys stops the leftover-key loop from walking them a
                    // second time.
                    printed.add("");
                }
                for (UTLFForm.Column cc : column.getSubColumns()) {
                    String na = cc.getName();
                    printed.add(na);

                    UDict ud = null;
                    if (dict != null) {
                        UObject uo = dict.getObject(na);
                        if ((uo != null) && uo.isDict()) {
                            ud = uo.asDict();
                        }
                    }
                    UPath npath = new UPath(path, na);

                    if (ud == null) {
                        // A sub-column with no dict of its own is printed only when forced, and it
                        // is then printed without force.
                        if (force) {
                            printContent1FromDictInXXXX(page, cat, cc, npath, null, pctxt, false, 0);
                        }
                    } else {
                        printContentFromDictInXXXX(page, cat, cc, npath, ud, pctxt, force);
                    }
                }

                if (dict != null) {
                    for (String kn : dict.getKeySet()) {
                        // The "教員業績" key is never walked as a leftover.
                        if (printed.contains(kn) || "教員業績".equals(kn)) {
                            continue;
                        }
                        UPath npath = new UPath(path, kn);
                        UObject uo = dict.getObject(kn);
                        if ((uo != null) && uo.isDict()) {
                            // Leftover keys recurse with no column, so they print only under
                            // force.
                            printContentFromDictInXXXX(page, cat, null, npath, uo.asDict(), pctxt, force);
                        }
                    }
                }
                if (pctxt.layer > 1) {
                    pctxt.ucolumn.remove(column);
                }
            }
        } else if (dict != null) {
            // With no column, nothing at all is printed unless forced.
            if (force) {
                if (hasYearData(dict)) {
                    printContent1FromDictInXXXX(page, cat, null, path, dict, pctxt, force, 0);
                }
                for (String kn : dict.getSortedKeyList()) {
                    UObject uo = dict.getObject(kn);
                    // Year nodes were already covered by the row printed from hasYearData, so they
                    // are not recursed into.
                    if (isYearNode(kn) || (uo == null)) {
                        continue;
                    }
                    if (uo.isDict()) {
                        UPath npath = new UPath(path);
                        npath = new UPath(npath, kn);
                        printContentFromDictInXXXX(page, cat, null, npath, uo.asDict(), pctxt, force);
                    } else if (uo.isArray()) {
                        for (UObject o : uo.asArray()) {
                            page.print(WorksPage.F_HTML, EdbDoc.createTableRow(EdbDoc.TextSize.p80).bgc("orange").add(
                                    EdbDoc.createCell().add(new EdbDoc.Text(concatenate(path)), new EdbDoc.Text(kn)),
                                    EdbDoc.BlankCell,
                                    EdbDoc.createCell(o.getText())
                            ));
                        }
                    } else {
                        page.print(WorksPage.F_HTML, EdbDoc.createTableRow(EdbDoc.TextSize.p80).bgc("orange").add(
                                EdbDoc.createCell().add(new EdbDoc.Text(concatenate(path)), new EdbDoc.Text(kn)),
                                EdbDoc.BlankCell,
                                EdbDoc.createCell(uo.getText())
                        ));
                    }
                }
            }
        }
        pctxt.layer--;
    }

    /**
     * Only the last path segment selects the colour. Inactive rows are always grey.
     */
    static String getBGC(UPath path, boolean active) {
        if (!active) {
            return "#f0f0f0";
        }
        String bgc = "#ffffff";
        if ("本務".equals(path.getLast())) {
            bgc = "#ffc0c0";
        }
        if ("女性".equals(path.getLast())) {
            bgc = "#ffe0e0";
        }
        return bgc;
    }

    /**
     * Each segment gets a trailing colon, so a key appended after it reads as one more segment.
     * For example, [a, b] gives "a:b:", and an empty path gives "".
     */
    static String concatenate(UPath path) {
        String n = "";
        for (String s : path) {
            n += s + ":";
        }
        return n;
    }

    static String CSS_CATEGORY
            = "font-size:120%;";

    File docdir;

    private static final int MaxLayers = 100;

    /**
     * Builds the header row, with one year cell per PrintYEARs unless horizontal. pctxt.yearWidth
     * must hold PrintYEARs entries, which PrintContext guarantees.
     */
    public EdbDoc.Container createContentItemHeader(WorksPage page, PrintContext pctxt, boolean sub, boolean horizontal) {
        EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextSize.p80).bgc("#e0e0e0");
        if (sub) {
            row.add(EdbDoc.createCell("下位組織", new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, new HTML.Style("padding", "2px")}));
            row.add(EdbDoc.createCell("項目", new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, HTML.Style.v_width("20%"), new HTML.Style("padding", "2px")}));
        } else {
            row.add(EdbDoc.createCell(1, 2, "項目", EdbDoc.CellType.Header, HTML.Style.v_width("20%"), new HTML.Style("padding", "2px")));
        }
        if (horizontal) {
            row.add(EdbDoc.createCell(1, PrintYEARs, EdbDoc.Text.Blank, EdbDoc.CellType.Header));
        } else {
            for (int y = 0; y < PrintYEARs; y++) {
                row.add(EdbDoc.createCell("" + EdbOE.PrintYEAR[y], new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, HTML.Style.v_width(pctxt.yearWidth[y]), new HTML.Style("padding", "2px")}));
            }
        }
        row.add(EdbDoc.createCell(1, 3, "変化", EdbDoc.CellType.Header, HTML.Style.v_width("10%"), new HTML.Style("padding", "2px")));
        row.add(EdbDoc.createCell("平年値", new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, HTML.Style.v_width("7%"), new HTML.Style("padding", "2px")}));
        return row;
    }
}
