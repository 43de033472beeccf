package jp.ac.ixteria.db.mtmp2;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {
    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    int mtmpVersion;

    public static boolean grapher_enable = false;
    protected boolean doLink;
    protected boolean makeHistory;

    static class MMRow {
        MMCell[] cells;

        MMRow(MMCell... cs) {
            cells = cs;
        }

        double[] makeWidthArray() {
            double[] widths = new double[cells.length];
            for (int c = 0; c < cells.length; c++) {
                widths[c] = cells[c].width;
            }
            return widths;
        }
    }

    static class MMTable {
        String title = "";
        MMRow header;
        ArrayList<MMRow> contents = new ArrayList<>();

        MMTable(String t, MMRow h, MMRow... rs) {
            title = t;
            header = h;
            for (MMRow r : rs) {
                contents.add(r);
            }
        }

        /**
         * Column widths come from the header only, so body rows are expected to follow the
         * header's column layout.
         */
        double[] makeWidthArray() {
            return header.makeWidthArray();
        }
    }

    public static class HTML<C extends Category> extends MMPrinter<C> {

        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
        private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
        private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_80 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("80%");

        static final String[] GradeBGC = {"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff"};

        static final String[] LevelBGC = {"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff"};

        private EdbDoc.Content createCategoryHierarchyContent(C cat, boolean withCharger, boolean linkToImage) {
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90);
            ArrayList<MTMPCommon.CategoryClass> cclist = new ArrayList<MTMPCommon.CategoryClass>();
            // Walks up to the root but skips the root itself (the one whose parent is null).
            // Inserting at index 0 orders the list from the top level down to the direct parent.
            for (C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)) {
                if (cat0.parent == null) ;
                else cclist.add(0, cat0.getCategoryClass());
            }
            for (MTMPCommon.CategoryClass c : cclist) {
                String itname = "項目";
                switch (c.level) {
                    case 0: itname = "分野"; break;
                    case 1: itname = "大項目"; break;
                    case 2: itname = "中項目"; break;
                    case 3: itname = "小項目"; break;
                    default: break;
                }
                EdbDoc.Container tr = EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(itname),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(c.classCode),
                        EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(c.classTitle));
                // The image cell spans every ancestor row plus the two rows added after the loop,
                // so it is placed in the first row only and the flag is cleared. If the category
                // has no ancestors below the root, no image cell is emitted.
                if (linkToImage && mtmpVersion >= 3 && grapher_enable && cat.isPlan()) {
                    tr.add(EdbDoc.createCell(cclist.size() + 2, 1,
                            new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%")})
                            .add(createImageLink("../" + cat.getCodeName() + "/" + "achievement" + ".png", "256", "4cm")));
                    linkToImage = false;
                }
                table.add(tr);
            }
            // Index-measure categories show the common viewpoint and index rows instead of the
            // goal and plan rows.
            if (cat.isIndexMeasure()) {
                MItem item = cat.getItemByName("共通観点");
                table.add(EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("CVCODE")),
                        EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item))));
                item = cat.getItemByName("指標");
                table.add(EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("ICODE")),
                        EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item))));
            } else {
                MItem item1 = cat.getItemByName("中期目標");
                EdbDoc.Container tr1 = EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("小項目"),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cc.code));
                MItem item2 = cat.getItemByName("中期計画");
                EdbDoc.Container tr2 = EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item2.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cat.getPCodeName()));
                if (withCharger) {
                    // latest year that names a valid charger wins
                    MValue mv = null;
                    // Checks year 5 down to 0. If no year holds a valid value, `mv` keeps the last
                    // value read, which may be invalid or null, and that is still printed.
                    for (int y = 5; y >= 0; y--) {
                        YSet yset = cat.getYSet(y);
                        if (yset == null) continue;
                        MItem item = yset.getItemByName("担当部署");
                        if (item == null) continue;
                        mv = yset.getItemDisplayValue(item);
                        if (mv != null && mv.isValid()) break;
                    }
                    // With a charger the row has four cells (10% + 10% + 70% + 10%); without one,
                    // the single cell spans two columns at 80%. Either way the widths total 100%.
                    tr1.add(EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Style.v_width("70%")).addText(cat.getItemDisplayValue(item1)),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("担当部署"));
                    tr2.add(EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Style.v_width("70%")).addText(cat.getItemDisplayValue(item2)),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(mv));
                } else {
                    tr1.add(EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item1)));
                    tr2.add(EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item2)));
                }
                table.add(tr1, tr2);
            }
            return table;
        }

        @Override
        public boolean printAchievement(C cat, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            cat.getCategoryClass();
            EdbDoc.Container container = createContainer(-1);
            container.add(createHeader(getAchievementTitle(storage, cat) + (makeHistory ? " (変更履歴)" : ""), false, null));
            if (doLink) {
                EdbDoc.Container div = createLinktoDivision().add(createLinkToHierarchy(cat, "",
                        36, -1, config.withDivision, makeHistory));
                // Links to other media are omitted from the history page.
                if (!makeHistory)
                    div.add(createLinkToOtherMedia(64));
                container.add(div);
            }
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            div.add(createCategoryHierarchyContent(cat, true, true));
            container.add(div);
            if (!makeHistory) {
                // Writes the graph image before the sheet is added; the hierarchy table already
                // links to that image.
                createAchievementGraph(cat, config.withDivision);
                div.add(createAchievementSheet(cat, config.withDivision, null));
            } else {
                List<String> histories = cat.retrieveContentHistory();
                int history = 0;
                // Consumes the history list from the front. Each snapshot is rendered against the
                // next entry as its predecessor; the last entry gets a null predecessor and so is
                // shown without comparison.
                while (histories.size() > 0) {
                    String h = histories.remove(0);
                    C c = Category.getPast(cat, h);
                    C p = (histories.size() > 0) ? Category.getPast(cat, histories.get(0)) : null;
                    ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault());
                    EdbDoc.Container h2 = EdbDoc.createHeading(2);
                    // A fresh division per snapshot. From here on `div` no longer refers to the
                    // division holding the hierarchy table.
                    div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    // Only the first entry is shown and labelled as the latest. Later entries are
                    // hidden under the id "history-N" and toggled by the button tied to that same
                    // id, so the two strings must stay identical.
                    if (history == 0) h2.addText("最新 (" + getDateString(zdt) + ")");
                    else {
                        h2.addText("変更履歴 (" + getDateString(zdt) + ")");
                        h2.add(createBlockOnOffButton("history-" + history));
                        div.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-" + history),
                                jp.ac.ixteria.edb.doc.HTML.Style.Display_none);
                    }
                    container.add(h2);
                    container.add(div.add(createAchievementSheet(c, config.withDivision, p)));
                    ++history;
                }
            }
            // Each division that passes the config filter gets its own heading and sheet. When
            // linking is on, the heading points at that division's state page.
            for (C d : Category.getDivisions(cat)) {
                if (!config.toBePrinted(d)) continue;
                EdbDoc.Content con = new EdbDoc.Text(getAchievementTitle(storage, d));
                if (doLink) con = con.linkTo("../" + d.getCodeName() + "/state.html");
                container.add(con.enclosedBy(EdbDoc.CT.Heading2),
                        createAchievementSheet(d, config.withDivision, null).enclosedBy(EdbDoc.CT.Division, Attr_class_contents));
            }
            container.add(createAchievementDescription(cat), createFooter());
            container.print(doc);
            return true;
        }

        private EdbDoc.Container createCell(EdbDoc.Attribute cell_attr, MMCell mmcell, String bgc) {
            EdbDoc.Container cell = EdbDoc.createCell(mmcell.rows, mmcell.cols, new EdbDoc.AttributeSpi[]{cell_attr});
            // A font size of exactly 100 means the default, so no size attribute is emitted.
            if (mmcell.fontsize != 100f) {
                cell.add(new EdbDoc.TextSize(TextUtility.textFromReal(0, mmcell.fontsize) + "%"));
            }
            cell.add(mmcell.align, mmcell.align.toTextAlign());
            if (TextUtility.textIsValid(bgc)) cell.bgc(bgc);
            // A negative width means no width style is set.
            if (mmcell.width >= 0) cell.add(jp.ac.ixteria.edb.doc.HTML.Style.v_width(mmcell.width + "%"));
            return cell;
        }

        private EdbDoc.Container createAchievementDescription(C cat) {
            // Version 3 and later choose the legend by whether the category is for NIAD; earlier
            // versions use the version 2 legend.
            MMTable mmTable = AchievementSheet2_description1;
            if (mtmpVersion >= 3)
                mmTable = cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1;
            // The 74% and 25% inline tables sit side by side.
            EdbDoc.Container table1 = EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("74%"), EdbDoc.TextSize.p80,
                    jp.ac.ixteria.edb.doc.HTML.Style.Display_inlineTable);
                EdbDoc.Container tr = EdbDoc.createTableRow();
                for (MMCell mmcell : mmTable.header.cells) {
                    tr.add(createCell(EdbDoc.CellType.Header, mmcell, null).addText(mmcell.name));
                }
            EdbDoc.Container thead = tr.enclosedBy(EdbDoc.CT.TableHead);
            EdbDoc.Container tbody = EdbDoc.createTableBody();
                for (MMRow mmRow : mmTable.contents) {
                    tr = EdbDoc.createTableRow().add(
                            createCell(null, mmRow.cells[0], LevelBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
                            createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name));
                    // Columns from index 2 onward are drawn with single line height and no
                    // vertical padding.
                    for (int i = 2; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        tr.add(createCell(null, mmcell, null)
                                .add(new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),
                                        new jp.ac.ixteria.edb.doc.HTML.Style("padding-top", "0px"),
                                        new jp.ac.ixteria.edb.doc.HTML.Style("padding-bottom", "0px"))
                                .addText(mmcell.name));
                    }
                    tbody.add(tr);
                }
            table1.add(thead, tbody);
            mmTable = AchievementSheet_description2;
            EdbDoc.Container table2 = EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("25%"), EdbDoc.TextSize.p80,
                    jp.ac.ixteria.edb.doc.HTML.Style.Display_inlineTable);
                EdbDoc.Container tr1 = EdbDoc.createTableRow();
                for (MMCell mmcell : mmTable.header.cells) {
                    tr1.add(createCell(EdbDoc.CellType.Header, mmcell, null).addText(mmcell.name));
                }
            EdbDoc.Container thead1 = tr1.enclosedBy(EdbDoc.CT.TableHead);
            EdbDoc.Container tbody1 = EdbDoc.createTableBody();
                for (MMRow mmRow : mmTable.contents) {
                    tbody1.add(EdbDoc.createTableRow().add(
                            createCell(null, mmRow.cells[0], GradeBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
                            createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name)));
                }
            table2.add(thead1, tbody1);
            return new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents, EdbDoc.TextSize.p90, EdbDoc.TextAlign.Left,
                    new jp.ac.ixteria.edb.doc.HTML.Style("border-width", "0px"))
                    .add(table1, table2);
        }

        private EdbDoc.Container createAchievementHeaderCell(MMCell mmcell, MSet set, String name) {
            EdbDoc.Container cell = createCell(EdbDoc.CellType.Header, mmcell, null)
                    .add(new jp.ac.ixteria.edb.doc.HTML.Style("white-space", "normal"));
            // Without a set the raw name is the header text. With a set the item title is used,
            // and an unknown name leaves the header cell empty.
            if (set == null) cell.addText(name);
            else {
                MItem it = set.getItemByName(name);
                if (it != null) cell.addText(it.getTitle());
            }
            return cell;
        }
        private EdbDoc.Container createAchievementHeaderRow(MMRow header, MSet set) {
            EdbDoc.Container tr = EdbDoc.createTableRow();
                // The first header cell always shows its own name and never looks up an item
                // title.
                tr.add(createCell(EdbDoc.CellType.Header, header.cells[0], null).addText(header.cells[0].name));
                for (int i = 1; i < header.cells.length; i++) {
                    MMCell mmcell = header.cells[i];
                    tr.add(createAchievementHeaderCell(mmcell, set, mmcell.name));
                }
            return EdbDoc.createTableHead().add(tr);
        }

        private EdbDoc.Container createAchievementCell(MMCell mmcell, String prefix, MSet set, MSet pset, String name, int catmode, String bgc) {
            EdbDoc.Container td = createCell(null, mmcell, bgc);
            if (TextUtility.textIsValid(prefix)) td.add(EdbDoc.createBlock(prefix + "\n", EdbDoc.TextSize.p80));
            if (set != null) {
                MItem it = set.getItemByName(name);
                if (it != null) {
                    // Items disabled for this category mode leave the cell empty apart from any
                    // prefix.
                    if (!it.isEnabled(catmode)) ;
                    else {
                        td.add(createReportBodyContent(it, set, pset));
                        // Only when there is no earlier snapshot to compare with. An empty or
                        // invalid value gets one blank line after a prefix, or two without one, so
                        // empty cells keep a visible height.
                        if (pset == null) {
                            // keep empty cells at a visible height
                            MValue mv = set.getItemDisplayValue(it);
                            if (mv == null || !mv.valueIsValid()) {
                                td.add(new jp.ac.ixteria.edb.doc.HTML.RawText(TextUtility.textIsValid(prefix)
                                        ? "&nbsp;<br />" : "&nbsp;<br />&nbsp;<br />"));
                            }
                        }
                    }
                }
            }
            return td;
        }

        private EdbDoc.Content createAchievementRatioContent(Category cat, int y) {
            EdbDoc.Container con = new EdbDoc.Container();
            double plan = cat.getAchievementRatio(y, "達成率計画");
            double act = cat.getAchievementRatio(y, "達成率実績");
            con.add(new EdbDoc.Text("[実績] " + TextUtility.textFromReal(0, act) + "%"));
            String fgc = "black";
            // Exact double comparison picks the sign and colour. For example, actual 75 against
            // plan 80 gives "<" in red; equal values give "=" in green.
            if (act < plan) {
                con.add(new EdbDoc.Text(" < "));
                fgc = "red";
            } else if (act > plan) {
                con.add(new EdbDoc.Text(" > "));
                fgc = "cyan";
            } else {
                con.add(new EdbDoc.Text(" = "));
                fgc = "green";
            }
            con.add(new EdbDoc.Text(TextUtility.textFromReal(0, plan) + "% [計画]"));
            return con.fgc(fgc);
        }

        private void createAchievementGraph(C cat, boolean withDivision) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            if (!cat.hasAchievement()) return;
            // Same gate as the image link in the hierarchy table, except that division output
            // suppresses the graph.
            if (mtmpVersion >= 3 && !withDivision && grapher_enable && cat.isPlan()) {
                String[] achi_years = new String[6];
                double[] achi_plans = new double[6];
                double[] achi_acts  = new double[6];
                // Always six years, 0 to 5. A year without an achievement set plots as 0 for both
                // plan and actual, so the series keep equal length.
                for (int y = 0; y < 6; ++y) {
                    achi_years[y] = cat.getNameOfJYear(y);
                    achi_plans[y] = 0;
                    achi_acts[y] = 0;
                    ASet aset = cat.getASet(y);
                    if (aset == null) continue;
                    achi_plans[y] = cat.getAchievementRatio(y, "達成率計画");
                    achi_acts[y] = cat.getAchievementRatio(y, "達成率実績");
                }
                // This path must stay in step with the "../<code>/achievement.png" link built in
                // createCategoryHierarchyContent.
                String code = cat.getCodeName();
                String fn = code + "/" + "achievement";
                storage.makeAchievementGraph(fn, "中期計画（" + code + "）の達成率", achi_years, achi_plans, achi_acts, 150.0);
            }
        }
    }
}
