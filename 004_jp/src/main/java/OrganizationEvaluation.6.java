import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.DatabookConfiguration;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFContent;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;

public class OrganizationEvaluation extends Evaluation {

    /**
     * The map gives lookup by ID; the list keeps the order printList and terminate iterate in.
     */
    static Map<String, OrganizationEvaluation> ht_all_organization_evaluation = Collections.synchronizedMap(new HashMap<>());
    static List<OrganizationEvaluation> l_all_organization_evaluation = new ArrayList<OrganizationEvaluation>();

    static EdbCatalogue ca_listing_organization;
    static Map<String, OrganizationEvaluation> ht_listing_organization = Collections.synchronizedMap(new HashMap<>());

    Listing listing;

    UDict myDictionary;

    WASection[] wa_education;         //IMPORTANT for #. of student

    private WASection[][] wa_categories;

    private boolean[] doEvaluate;

    /**
     * Walks nested dictionaries depth-first, extending the path by each key; null and
     * non-dictionary values are skipped.
     */
    private void printWASummaryFromDict(WorksPage page, UPath path, UDict dict) {
        for (String kn : dict.getKeySet()) {
            UObject uo = dict.getObject(kn);
            if (uo == null || !uo.isDict()) {
                continue;
            }
            UPath npath = new UPath(path);
            npath = new UPath(npath, kn);
            printWASummaryFromDict(page, npath, uo.asDict());
        }
    }
    public void printWASummary(WorksPage page, OrganizationEvaluation o) {
        printWASummaryFromDict(page, new UPath(), getDictionary());      
    }

    public void printWADetail(EdbPrint ep, OrganizationEvaluation o) {

        // doEvaluate must be at least as long as wa_categories; categories with a false flag are
        // skipped.
        for (int c = 0; c < wa_categories.length; c++) {
            if (doEvaluate[c]) {
                for (int i = 0; i < wa_categories[c].length; i++) {
                    wa_categories[c][i].printDetail(ep, o);
                }
            }
        }
    }

    public int getNumberOfStudents(int y) {
        // wa_education needs at least 11 entries; the picked number is truncated to int.
        return (int) wa_education[10].pickupNum(y, 21);
    }

    public void evaluateWA() {
        // Same category filter as printWADetail, so only evaluated categories are printed.
        for (int c = 0; c < wa_categories.length; c++) {
            if (doEvaluate[c]) {
                for (int i = 0; i < wa_categories[c].length; i++) {
                    wa_categories[c][i].evaluate(this);
                }
            }
        }

    }

    private static UDict organizationEvaluationDict = new UDict();
    /**
     * Maps a NIAD code to the hierarchical ID built in initialize.
     */
    private static Map<String, String> niad2id = Collections.synchronizedMap(new HashMap<>());

    /**
     * initialize static members
     */
    public static boolean initialize(EDB edb, File basefile, File listfile) {
        // A failure reading basefile is only logged and the previous organizationEvaluationDict is
        // kept. The return value reflects only the listing file.
        try {
            if (basefile != null) {
                UTLF utlf = new UTLF(basefile);
                if (utlf != null) {
                    organizationEvaluationDict = utlf.getContentDict();
                }
            }
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
        }
        try {
            UTLF orgs = new UTLF(listfile);
            ca_listing_organization = new EdbCatalogue(edb);

            // Entries must come parent-first in depth order, and Layer must stay below 100.
            // lnames[k-1] holds the name of the latest entry at layer k, so idname joins layers
            // 1..layer with "|". For example, "A" at layer 1 followed by "B" at layer 2 gives
            // "A|B".
            String lnames[] = new String[100];
            OrganizationEvaluation layer_oe[] = new OrganizationEvaluation[100];
            for (UDict dict : orgs.getObjectList(UDict.class)) {
                int layer = (int) dict.getInteger("Layer", 0L);
                String name = dict.getText("Name", "");
                if (layer > 0) {
                    lnames[layer - 1] = name;
                }
                String idname = lnames[0];
                for (int i = 1; i < layer; i++) {
                    idname += "|" + lnames[i];
                }
                String idname2 = dict.getText("組織ID", "");
                // A mismatch is only logged. The entry is still created with idname but registered
                // in ht_listing_organization under the 組織ID text.
                if (!idname2.equals(idname)) {
                    System.err.println("idname is not hierarchical : " + idname);
                }
                String niad = dict.getText("NIAD", "");
                // The first listing entry for a NIAD code wins; later entries with the same code
                // are not mapped.
                if (!niad2id.containsKey(niad)) {
                    niad2id.put(niad, idname);
                }

                int eid;
                // The first argument is true exactly when the NIAD code starts with "G". A missing
                // EID gives 0 as the catalogue key but -1 as the fourth argument.
                OrganizationEvaluation oe
                        = createOrganizationEvaluation(
                                niad.startsWith("G"), layer,
                                eid = (int) dict.getInteger("EID", 0L), (int) dict.getInteger("EID", -1L),
                                name, idname,
                                niad,
                                dict
                        );
                // Every entry without an EID shares catalogue key 0.
                ca_listing_organization.add(eid, oe);
                ht_listing_organization.put(dict.getText("組織ID", ""), oe);

                // Each entry replaces the previous one at its layer, so the parent is the most
                // recent entry one layer up. Group entries are not attached here; they get their
                // children from EdbOE.groups below.
                layer_oe[layer] = oe;
                if (layer > 0 && layer_oe[layer - 1] != null && !oe.isGroup()) {
                    layer_oe[layer - 1].addChild(oe);
                }
                // set period
                if ((dict = oe.getMyDict()) != null) {
                    // Missing bounds default to 0 and 99999999, the widest range these integers
                    // allow.
                    oe.period = new EdbDate2(new EdbDate((int) dict.getInteger("From", 0L)),
                            new EdbDate((int) dict.getInteger("To", 99999999L)));
                }
            }
            // set children from EdbOE.groups
            List<GroupEvaluation> new_groups = new ArrayList<GroupEvaluation>();
            // Each group is swapped for the listing's own GroupEvaluation, which takes over the
            // group's child EID catalogue. Child EIDs absent from the listing are skipped. Groups
            // not found in the listing are logged and left out of the new list.
            for (GroupEvaluation g : EdbOE.groups) {
                String id = g.idname;
                OrganizationEvaluation oe = ht_listing_organization.get(id);
                if (oe != null && oe instanceof GroupEvaluation) {
                    GroupEvaluation goe = (GroupEvaluation) oe;
                    goe.ca_children_eid = g.ca_children_eid;
                    int size = g.ca_children_eid.size();
                    for (int i = 0; i < size; i++) {
                        int eid = g.ca_children_eid.getID(i);
                        OrganizationEvaluation coe = (OrganizationEvaluation) ca_listing_organization.lookup(eid);
                        if (coe != null) {
                            goe.addChild(coe);
                        }
                    }
                    new_groups.add(goe);
                } else {
                    System.err.println(id + " is not found");
                }
            }
            // From here on EdbOE.groups holds the listing instances, which printList iterates.
            EdbOE.groups = new_groups;
            return true;
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    /**
     * Each dictionary is reset to hold only 組織ID before addToDict fills it again.
     */
    public static void clearDictionaries() {
        for (OrganizationEvaluation oe : ht_all_organization_evaluation.values()) {
            oe.myDictionary = new UDict();
            oe.myDictionary.putObject("組織ID", new UString(oe.listing.getID()));
            oe.addToDict(oe.getDictionary());
        }
    }

    /**
     * layer grows by one per level of sub-columns.
     */
    private static EdbDoc.Content createFieldDescription(WorksPage page, UTLFForm.Column column, int layer) {
        EdbDoc.Container container = new EdbDoc.Container();
        if (column.hasSubColumn()) {
            for (UTLFForm.Column cc : column.getSubColumns()) {
                container.add(createFieldDescription(page, cc, layer + 1));
            }
        }
        return container;
    }

    private static EdbDoc.Content createDescription(WorksPage page, List<UTLFForm.Column> columns) {
        EdbDoc.Container container = new EdbDoc.Container();
        // Output follows the order of the first seven NameOfCategories, not column order. Columns
        // matching none of them are left out, and a column matching twice is added twice.
        for (int c = 0; c < 7; c++) {
            for (UTLFForm.Column cc : columns) {
                if (DatabookConfiguration.NameOfCategories[c].equals(cc.getName())) {
                    container.add(createFieldDescription(page, cc, 0));
                }
            }
        }
        return container;
    }

    public static boolean printList(EDB edb, URL url) throws Exception {
        UTLFForm form = UTLFForm.create(new UTLF(url));

        WorksPage dpage = new WorksPage(edb, "description");
        // The description page is written before the index page; if it cannot be opened, no index
        // is produced.
        if (!dpage.open(EdbOE.title + " 説明" + EdbOE.title_suffix, WorksPage.F_HTML)) {
            return false;
        }
        dpage.print(WorksPage.F_HTML,
                new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("container")).add(
                        createHTMLHeader(EdbOE.title),
                        createDescription(dpage, form.getColumns()).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents),
                        createHTMLFooter()
                )
        );

        dpage.close();

        WorksPage page = new WorksPage(edb, "index");
        page.omitHeader(true);
        page.omitFooter(true);
        if (!page.open(EdbOE.title + EdbOE.title_suffix, WorksPage.F_HTML)) {
            return false;
        }
        page.clearEOI();
        page.htmlPuts("\t<div id=\"container\">\n");

        page.print(WorksPage.F_HTML, createHTMLHeader(EdbOE.title));

        page.print(WorksPage.F_HTML,
                EdbDoc.createHeading(2, "はじめに")
                        .add(EdbDoc.Text.Space, EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
                                new EdbDoc.Text("→"),
                                new EdbDoc.Text("別窓").linkTo("introduction.html", HTML.Attr.Target_blank)
                        )),
                new HTML.Tag("iframe",
                        HTML.Attr.v_name("introduction"),
                        HTML.Attr.v_src("introduction.html"),
                        HTML.Attr.Width_p100, HTML.Attr.v_height("256px"),
                        new HTML.Attr("frameborder", "1")
                ).add(
                        new EdbDoc.Text("はじめに")
                                .linkTo("introduction.html", EdbDoc.TextWeight.Bold)
                                .enclosedBy(EdbDoc.CT.Division, EdbDoc.TextAlign.Center)
                ).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)
        );

        page.print(WorksPage.F_HTML, EdbDoc.createHeading(2, "組織評価"));
        page.htmlPuts("<div class=\"contents\">\n");
        page.htmlPuts("<table width=\"100%\">\n");
        printInHTMLHeader(page, "組織");

        // Only non-group organizations at layer 2 appear in the table.
        for (OrganizationEvaluation oe : l_all_organization_evaluation) {
            if (!oe.isGroup()) {
                if (oe.listing.layer == 2) {
                    oe.printInHTML(page, "", oe.listing.loID);
                }
                if (oe.listing.layer == 2) {
                    oe.makeContent(page, form.getColumns());
                }
            }
        }
        printInHTMLHeader(page, "複合組織");
        for (GroupEvaluation g : EdbOE.groups) {
            // Groups above layer 2 get no row, but makeContent still runs for every group.
            if (g.listing.layer <= 2) {
                g.printInHTML(page, "", g.listing.loID);
            }
            g.makeContent(page, form.getColumns());
        }

        page.htmlPuts("</table>\n");
        page.htmlPuts("</div>\n");

        page.print(WorksPage.F_HTML,
                EdbDoc.createHeading(2, "まとめ")
                        .add(EdbDoc.Text.Space, EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
                                new EdbDoc.Text("→"),
                                new EdbDoc.Text("別窓").linkTo("conclusion.html", HTML.Attr.Target_blank)
                        )),
                new HTML.Tag("iframe",
                        HTML.Attr.v_name("conclusion"),
                        HTML.Attr.v_src("conclusion.html"),
                        HTML.Attr.Width_p100, HTML.Attr.v_height("256px"),
                        new HTML.Attr("frameborder", "1")
                ).add(
                        new EdbDoc.Text("まとめ")
                                .linkTo("conclusion.html", EdbDoc.TextWeight.Bold)
                                .enclosedBy(EdbDoc.CT.Division, EdbDoc.TextAlign.Center)
                ).enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents)
        );

        page.htmlPuts("\t</div>\n\n");
        page.print(WorksPage.F_HTML, createHTMLFooter());

        page.htmlPuts("\t</div>\n");

        page.close();

        return true;
    }

    public static boolean appendOrganizationData(EDB edb, File file) {
        try {
            USS uss = UWorkbook.loadAsUSS(file, 0, 0, "分野", 0);
            // A null workbook means the load failed, and nothing is appended.
            if (uss == null) {
                return false;
            }
            UTLF utlf = uss.createUTLF();
            for (UDict dict : utlf.getObjectList(UDict.class)) {
                String id = dict.getNodeObject("").getText();
                System.err.println("\t" + id);
                appendOrganizationData1(id, dict.getObjectList(UDict.class, "Rows"));
            }
            return true;
        } catch (UTLFException | IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    public static boolean appendOrganizationData1(String id, List<UDict> array) throws UTLFException {
        // Lookup tries the raw id first and then its converted form.
        OrganizationEvaluation oevaluation = ht_all_organization_evaluation.get(id);
        if (oevaluation == null) {
            oevaluation = ht_all_organization_evaluation.get(tryToIDConversion(id));
        }
        if (oevaluation == null) {
            System.err.println("ERROR: cannot found : " + id);
            return false;
        }
        for (UDict dict : array) {
            String fn = dict.getText("分野", null);
            if (fn == null) {
                continue;
            }
            int cat = -1;
            // 固有評価 maps to category 7, past the print categories. If a name appears twice in
            // NameOfPrintCategories, the last index wins.
            if (fn.equals("固有評価")) {
                cat = 7;
            } else {
                for (int i = 0; i < DatabookConfiguration.NameOfPrintCategories.length; i++) {
                    if (fn.equals(DatabookConfiguration.NameOfPrintCategories[i])) {
                        cat = i;
                    }
                }
            }
            if (cat < 0) {
                System.err.println("ERROR : Invalid field name : " + fn);
                continue;
            }
            UDict catDict = oevaluation.getCategoryDict(cat);
            if (catDict == null) {
                System.err.println("ERROR : cannot found category : " + cat);
                continue;
            }
            String item = dict.getText("項目", null);
            if (item == null) {
                continue;
            }
            UPath path = new UPath(item.split(":"));
            for (int year : EdbOE.PrintYEAR) {
                String value = dict.getText(year + "年度", null);
                UPath ypath = new UPath(path, "" + year);
                // An empty year cell removes any stored value, so for every year in
                // EdbOE.PrintYEAR the sheet replaces what was there. Item "a:b" with year 2020
                // writes to path a/b/2020.
                if (value == null) {
                    catDict.removeNodeObject(ypath);
                } else {
                    catDict.putNodeObject(ypath, new UString(value));
                }
            }
        }
        return true;
    }

    /**
     * Runs only when basefile is given. Per-organization saves happen first, then every
     * organization writes into getMyDict() before the shared dictionary overwrites basefile.
     */
    public static void terminate(File basefile) {
        if (basefile != null) {
            for (OrganizationEvaluation oe : ht_all_organization_evaluation.values()) {
                if (oe.myDictionary != null) {
                    oe.addToDict(oe.getDictionary());
                    oe.saveDictionary();
                }
            }
            System.err.println();
            try {
                for (OrganizationEvaluation oe : l_all_organization_evaluation) {
                    oe.addToDict(oe.getMyDict());
                }
                UTLF utlf = new UTLF();
                utlf.setTitle("2021年度組織評価");
                utlf.setDateNow();
                utlf.setContent(new UTLFContent(organizationEvaluationDict));
                utlf.write(IOUtility.openWriter(basefile));
            } catch (UTLFException ex) {
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
    }

    /**
     * Recurses into nested dictionaries; the year is appended only as the last path element.
     */
    private static void appendRequestDict(UDict dst, int year, UPath path, UDict src) {
        for (String kn : src.getKeySet()) {
            UObject uo = src.getObject(kn);
            if (uo == null) {
                continue;
            }
            if (uo.isDict()) {
                UPath npath = new UPath(path);
                npath = new UPath(npath, kn);
                appendRequestDict(dst, year, npath, uo.asDict());
                continue;
            }
            String s = uo.getText();
            // Leaves with invalid text leave the destination untouched, unlike
            // appendOrganizationData1, which removes them. For src {A:{B:"x"}} and year 2019, dst
            // gets A/B/2019 = "x".
            if (TextUtility.textIsValid(s)) {
                UPath npath = new UPath(path);
                npath = new UPath(npath, kn);
                npath = new UPath(npath, "" + year);

                dst.putNodeObject(npath, new UString(s));
            }
        }
    }

    private static void appendRequestOrg(UDict dst, int year, UDict src) {
        for (int c = 0; c < 7; c++) {
            appendRequestDict(
                    UTLFUtil.makeDict(dst, DatabookConfiguration.NameOfCategories[c]),
                    year,
                    new UPath(),
                    UTLFUtil.makeDict(src, DatabookConfiguration.NameOfCategories[c])
            );
        }
    }

    /**
     * Expects the content dictionary to hold an array under the key "". Entries whose 組織名 does not
     * convert are skipped, and read errors are only logged.
     */
    public static void appendRequest(int year, File file) {
        try {
            UTLF u = new UTLF(file);
            UDict dict = u.getContentDict();
            if (dict == null) {
                return;
            }
            UObject uo = dict.getObject("");
            if (uo == null || !uo.isArray()) {
                return;
            }
            for (UObject o : uo.asArray()) {
                if (o != null && o.isDict()) {
                    UDict d = o.asDict();
                    String name = d.getObject("組織名").getText();
                    name = tryToIDConversion(name);
                    if (name == null) {
                        continue;
                    }
                    UDict odict = getDictionary(name);
                    if (odict == null) {
                        System.err.println("appendRequest: cannot find " + name);
                        continue;
                    }
                    appendRequestOrg(odict, year, d);
                }
            }
        } catch (UTLFException ex) {
            System.err.println(ex);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    static class AppendRequestOrgItem {

        String no;
        UPath path;

        AppendRequestOrgItem(String n, UPath p) {
            no = n;
            path = p;
        }
    }

    /**
     * Item numbers are kept as strings, so "2.3" and "2.30.2" stay distinct.
     */
    static AppendRequestOrgItem appendRequestOrg2007Items[] = {
        new AppendRequestOrgItem("2.29", new UPath(DatabookConfiguration.NameOfCategories[1], "学生の学会等発表数")),
        new AppendRequestOrgItem("2.3", new UPath(DatabookConfiguration.NameOfCategories[1], "学生の獲得した賞数")),
        new AppendRequestOrgItem("2.30.2", new UPath(DatabookConfiguration.NameOfCategories[1], "学生の表彰制度")),
        new AppendRequestOrgItem("2.32", new UPath(DatabookConfiguration.NameOfCategories[1], "安全教育実施状況")),
        new AppendRequestOrgItem("2.34", new UPath(DatabookConfiguration.NameOfCategories[1], "卒業(修了)生からの意見聴取状況")),
        new AppendRequestOrgItem("4.9", new UPath(DatabookConfiguration.NameOfCategories[3], "ボランティア活動件数")),
        new AppendRequestOrgItem("4.14", new UPath(DatabookConfiguration.NameOfCategories[3], "社会貢献推進のための方策")),
        new AppendRequestOrgItem("5.1", new UPath(DatabookConfiguration.NameOfCategories[4], "FDの取り組み状況")),
        new AppendRequestOrgItem("5.7", new UPath(DatabookConfiguration.NameOfCategories[4], "教員の表彰制度")),
        new AppendRequestOrgItem("6.1", new UPath(DatabookConfiguration.NameOfCategories[5], "外部評価の実施状況")),
        new AppendRequestOrgItem("6.11", new UPath(DatabookConfiguration.NameOfCategories[5], "自己点検・評価の実施状況")),
        new AppendRequestOrgItem("6.12", new UPath(DatabookConfiguration.NameOfCategories[5], "危機管理マニュアルの整備状況")),
        new AppendRequestOrgItem("6.13", new UPath(DatabookConfiguration.NameOfCategories[5], "安全管理")),
        new AppendRequestOrgItem("6.23", new UPath(DatabookConfiguration.NameOfCategories[5], "資金運用(インセンティブ)への取り組み")),
        new AppendRequestOrgItem("6.26", new UPath(DatabookConfiguration.NameOfCategories[5], "資産運用(共同利用設備)")),
        new AppendRequestOrgItem("6.28", new UPath(DatabookConfiguration.NameOfCategories[5], "環境問題への取り組み")),
        new AppendRequestOrgItem("6.29", new UPath(DatabookConfiguration.NameOfCategories[5], "SD(Staff Development)研修会")),
        new AppendRequestOrgItem("6.31", new UPath(DatabookConfiguration.NameOfCategories[5], "SD(Staff Development)研修参加"))
    };
}
