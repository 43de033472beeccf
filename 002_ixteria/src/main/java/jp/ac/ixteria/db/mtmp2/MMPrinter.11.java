package jp.ac.ixteria.db.mtmp2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.tuple.EdbPerson;

public abstract class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    int mtmpVersion;
    /**
     * Static, so it switches the achievement graph on or off for every printer at once.
     */
    public static boolean grapher_enable = false;

    protected boolean  doLink;
    protected boolean  makeHistory;

    static public class GradeCount {
        public int	plans;
        /**
         * Five counters per kind, indexed by grade 0–4.
         */
        public int[]	plan = new int[5];
        public int	divisions;
        public int[]	division = new int[5];
        public HashMap<String,GradeCount1> mgrs = new HashMap<>();
    }

    /**
     * A non-static inner class, so it can only be created from an MMPrinter instance such as HTML.
     */
    public class LevelCount {
        int	plans;
        int[]	plan = new int[5];
        int	divisions;
        int[]	division = new int[5];
        HashMap<String,LevelCount1> mgrs = new HashMap<>();
    }

    public static class HTML<C extends Category> extends MMPrinter<C> {

        static final private Attr Attr_class_contents = Attr.Class_contents;
        static final private Attr Attr_width_100 = Attr.Width_p100;

        /**
         * Background per achievement level, indexed 0–4. Index 0 is also used when no level is
         * shown.
         */
        static final String[] LevelBGC = {"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff", };

        /**
         * 達成状況サマリの見出し行を作成する。YSet・ASet上の項目は config で選択されたものだけを並べる。
         */
        private EdbDoc.Container createASummaryHeaderRow(YSet yset, ASet aset, Config config) {
            // Name column widths come from the number of selected items, clamped to 25–50. For
            // example, 4 items give 80, clamped to 50, so 中期目標 gets 50*2/8 = 12% and 中期計画 gets
            // 50*3/8 = 18%. 16 items give 20, raised to 25, so the columns get 6% and 9%.
            int wp = 100-config.s_items.size()*5;
            if(wp < 25) wp = 25;
            if(wp > 50) wp = 50;
            EdbDoc.Container con = EdbDoc.createTableRow();
            con.add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width(wp*2/8+"%")).addText("中期目標"));
            con.add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width(wp*3/8+"%")).addText("中期計画"));
            if(config.isSelectedItem("計画コード"))
                con.add(
                    EdbDoc.createCell(EdbDoc.CellType.Header,
                            Style.v_width("1%"),
                            EdbDoc.Attribute.NoWrap
                    ).addText("計画コード")
                );
            for(MItem mi: yset.getItems()) {
                final String n = mi.getName();
                if(config.isSelectedItem(n))
                    con.add(
                            EdbDoc.createCell(EdbDoc.CellType.Header)
                            .addText(mi.getTitle())
                    );
            }
            for(MItem mi: aset.getItems()) {
                final String n = mi.getName();
                if(config.isSelectedItem(n))
                    con.add(
                            EdbDoc.createCell(EdbDoc.CellType.Header)
                            .addText(mi.getTitle())
                    );
            }
            if(config.isSelectedItem("担当者"))
                con.add(
                    EdbDoc.createCell(EdbDoc.CellType.Header,
                            Style.v_width("10%")
                    ).addText("担当者")
                );
            if(config.isSelectedItem("WRITER"))
                con.add(
                    EdbDoc.createCell(EdbDoc.CellType.Header,
                            Style.v_width("15%")
                    ).addText("WRITER")
                );
            if(config.isSelectedItem("READER"))
                con.add(
                    EdbDoc.createCell(EdbDoc.CellType.Header,
                            Style.v_width("5%")
                    ).addText("READER")
                );
            if(config.isSelectedItem("達成状況"))
                con.add(
                    EdbDoc.createCell(EdbDoc.CellType.Header,
                            Style.v_width("5%")
                    ).addText("達成状況")
                );
            if(config.isSelectedItem("更新"))
                con.add(
                    EdbDoc.createCell(EdbDoc.CellType.Header,
                            Style.v_width("5%")
                    ).addText("更新")
                );
            return EdbDoc.createTableHead().add(con);
        }

        @Override
        public boolean printASummary(final int a, final Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            try {
                // The progress total is computed with the same withDivision choice that selects
                // which categories are printed.
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision?127:123));
                int no = 0;
                for(C cat: editor.getMaster().getTopCategories()) {
                    // Progress advances for every top category, including ones skipped below, so
                    // it reaches the total set above.
                    editor.editorProgressIncrement();
                    if(!config.toBePrinted(cat)) continue;

                    // Every category after the first that passes toBePrinted starts with a page
                    // break. This happens even if the category is then skipped for lacking a YSet
                    // or ASet.
                    if(no++ > 0) newPage(true);
                    cat.retrieveContent();
                    MItem item = cat.getItemByName("中期目標");
                    final int y = a2y(a);
                    YSet yset = cat.getYSet(y);
                    // Categories with no YSet or ASet for this period produce no output.
                    if(yset == null) continue;
                    ASet  aset = cat.getASet(a);
                    if(aset == null) continue;
                    // The goal's number is used both as the header anchor and as the fragment of
                    // the cross-link below.
                    String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
                    EdbDoc.Container container = createContainer(-1);
                    container.add(
                        createHeader(
                            "中期計画達成状況サマリ【"+storage.getNameOfJAchievement(a)+"】　：　"+
                            getText(cat.getItemDisplayValue(item)), false, anc
                        )
                    );
                    if(doLink)
                        container.add(
                            createLinktoDivision()
                            .add(
                                createLinkToHierarchy(
                                    null,cat.getNameOfJYear(y),
                                    0,
                                    y, config.withDivision, makeHistory
                                ), new EdbDoc.Text(" ("),
                                createLinktoMTMP(
                                    cat.getDataDir()+"/for-directors/achievement"
                                    +(config.withDivision ? "":"-with-division")
                                    +cat.getKeyOfAchievement(a)
                                    +".html#"+anc,
                                    (config.withDivision ?"−":"＋")+"部局等取組",
                                    true
                                ), new EdbDoc.Text(")"),
                                createLinkToOtherMedia(128)
                            )
                        );

                    Container div = new EdbDoc.Container(CT.Division,Attr_class_contents);
                    if(config.isSelectedItem("達成状況"))
                        div.add(createLevelCount(getLevelCount(new LevelCount(),cat,y,config.withDivision), config.withDivision, false));
                    Maintainer maintainers = new Maintainer(storage);
                    div.add(
                        EdbDoc.createTable(Attr_width_100)
                        .add(
                            createASummaryHeaderRow(yset,aset,config),
                            EdbDoc.createTableBody()
                            .add(createASummary(cat,a,null,maintainers,config))
                        )
                    );
                    if(config.isSelectedItem("READER"))
                        div.add(createDirectors(maintainers, "director"));

                    container.add(div);
                    container.add(createFooter());
                    container.print(doc);
                }
                // The progress bar is reset again so it does not stay at its final value.
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision?127:123));
            } catch (UTLFException ex) {
                edb.trace(ex);
            }
            // Always reports true. A UTLFException is only traced, and categories printed before
            // it stay in the output.
            return true;
        }

        private ArrayList<EdbDoc.Content> createASummary(final C cat, final int a, EdbDoc.Container row, Maintainer maintainers, Config config) {
            ArrayList<EdbDoc.Content> list = new ArrayList<>();
            // Callers already skip categories that are not printed. This also returns nothing when
            // called directly for such a category.
            if(!config.toBePrinted(cat)) return list;

            EdbDoc.Container td_rowspan = null;
            cat.retrieveContent();
            cat.getCategoryClass();
            // The span of full-width rows: the two fixed name columns plus one per selected item.
            int fullcolsize = 2+config.s_items.size();
            final int y = a2y(a);
            YSet yset = cat.getYSet(y);
            if(yset == null) return list;
            ASet  aset = cat.getASet(a);
            if(aset == null) return list;
            // Void periods and the top category get no row of their own. Their children are still
            // walked below, with any pending row passed down.
            if(cat.yearIsVoid(y) || cat.achievementIsVoid(a) || cat.parent == null) {
                // この行自体は出力しない（子カテゴリは下で処理する）
            } else if(cat.isCommonView()){
                {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
                    // A pending row from the parent is flushed first, so the full-width row does
                    // not absorb its cells. row is then cleared so the next content starts a fresh
                    // row.
                    if(row != null) list.add(row);
                    row = EdbDoc.createTableRow().add(
                            EdbDoc.createCell(1,fullcolsize
                            ,EdbDoc.TextWeight.Bold).fgc("purple").addText("《共通観点等》").addText(mv));
                    list.add(row);
                    row = null;
                }
            } else if(cat.isIndex()){
                {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                    // The cell is put into a row that the children will fill. Its row span is set
                    // at the end, once the number of child rows is known.
                    if(row == null) row = EdbDoc.createTableRow();
                    row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).fgc("purple").bgc("white").addText("《指標》").addText(mv));
                }
            } else if(!cat.isYearly()) {
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                if(mv.isNumbered()) {
                    if(row != null) list.add(row);
                    row = EdbDoc.createTableRow().add(EdbDoc.createCell(1,fullcolsize).addText(mv));
                    list.add(row);
                    row = null;
                } else {
                    if(row == null) row = EdbDoc.createTableRow();
                    row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(mv));
                }
            } else {
                if(row == null) row = EdbDoc.createTableRow();
                int level = 0;
                if(config.isSelectedItem("達成状況"))
                    level = getLevel(cat, aset);
                // LevelBGC has five entries, so level must be 0–4. When 達成状況 is not selected,
                // level stays 0 and the row gets the first colour.
                row.bgc(LevelBGC[level]);
                if(cat.isPlan()) {
                    Container con = EdbDoc.createCell(TextAlign.Top);
                    // Only the outermost plan in a chain of plans shows the linked plan text.
                    // Nested plans get an empty cell.
                    if(!cat.parent.isPlan()) {
                        con.add(
                            createLinktoMTMP(
                                cat.getDataDir()+"/"+cat.getCodeName()+"/state"+(config.withDivision?"-with-division":"")+".html",
                                cat.getItemDisplayValue(cat.getItemByName("中期計画"),y),doLink
                            )
                        );
                    }
                    row.add(con);
                } else  {
                    Container td = EdbDoc.createCell(TextAlign.Top,TextAlign.Right).bgc("white");
                    if(cat.isSpecialMention()) {
                        td.fgc("maroon");
                    } else if(cat.isIndexMeasure()) {
                        td.fgc("purple");
                    }
                    row.add(td.addText("("+cat.getDivisionName()+")"));
                }
                if(config.isSelectedItem("計画コード"))
                    row.add(
                        EdbDoc.createCell(
                            Attr.v_id(cat.getCodeName()),
                            TextAlign.Center, EdbDoc.Attribute.NoWrap
                        ).add(createLinktoMTMP(
                            cat.getDataDir()+"/"+cat.getCodeName()+"/state.html", cat.getCodeName(),
                            doLink
                        ))
                    );
                for(MItem mi: yset.getItems()) {
                    final String n = mi.getName();
                    if(config.isSelectedItem(n)) {
                        final int width = mi.getWidth();
                        Container con = EdbDoc.createCell();
                        // Narrow items (<20) are centred and unwrapped, except 作成者, which may
                        // wrap. Items of width 20–39 are centred, and wider ones are top-aligned.
                        if(width < 20 && !"作成者".equals(n)) {
                            con.add(TextAlign.Center).add(EdbDoc.Attribute.NoWrap);
                        } else if(width < 40) {
                            con.add(TextAlign.Center);
                        } else {
                            con.add(TextAlign.Top);
                        }
                        row.add(con.addText(yset.getItemDisplayValue(yset.getItemByName(n))));
                    }
                }
                for(MItem mi: aset.getItems()) {
                    final String n = mi.getName();
                    // 達成状況 is skipped here because it has its own cell further down.
                    if(!"達成状況".equals(n) && config.isSelectedItem(n)) {
                        final int width = mi.getWidth();
                        Container con = EdbDoc.createCell();
                        if(width < 20 && !"作成者".equals(n)) {
                            con.add(TextAlign.Center).add(EdbDoc.Attribute.NoWrap);
                        } else if(width < 40) {
                            con.add(TextAlign.Center);
                        } else {
                            con.add(TextAlign.Top);
                        }
                        row.add(con.addText(yset.getItemDisplayValue(yset.getItemByName(n))));
                    }
                }
                if(config.isSelectedItem("担当者"))
                    row.add(createChargersCell(cat.dict.getObjectList(UString.class,cat.getItemByName("担当者").getPath())));
                if(config.isSelectedItem("WRITER"))
                    row.add(createWritersCell(cat.getWriters(maintainers, false))
                        .add(TextAlign.Top,TextSize.p85)
                    );
                if(config.isSelectedItem("READER")) {
                    List<UReference> writers = new ArrayList<>();
                    // The writers list is only filled when the WRITER column is shown. Otherwise
                    // createReadersCell gets an empty list.
                    if(config.isSelectedItem("WRITER")) writers = cat.getWriters(maintainers, false);
                    row.add(createReadersCell(cat.getReaders(maintainers, false), maintainers, writers)
                        .add(TextAlign.Top,TextSize.p85)
                    );
                }
                if(config.isSelectedItem("達成状況")) {
                    Container td = EdbDoc.createCell(
                        TextAlign.Center, TextAlign.Middle,
                        new Style("line-height","1"),
                        EdbDoc.Attribute.NoWrap
                    );
                    if(aset.isDraft()) {
                        td.add(
                            EdbDoc.createBlock("(責任者承認待ち)",
                                EdbDoc.Attribute.NoWrap,
                                TextSize.p70
                            ).fgc("red")
                        );
                        td.addText("\n");
                    }
                    final int l = getLevel(cat, aset);
                    // Level 0 prints an empty cell rather than "0".
                    td.addText(l>0 ? (""+l) : "");
                    // The achievement graph is added only for version 3 or later, with
                    // grapher_enable set, and only for plan categories. The image path is relative
                    // to the page's directory.
                    if(mtmpVersion >= 3) {
                        if(grapher_enable && cat.isPlan())
                            td.addText("\n")
                                .add(
                                    createImageLink(
                                        "../"+cat.getCodeName()+"/"+"achievement"+".png",
                                        "3cm","3cm"
                                    ),
                                    RawText.NewLine,
                                    createAchievementRatioContent(cat, y)
                                );
                    }
                    row.add(td);
                }
                if(config.isSelectedItem("更新")) {
                    Container td = EdbDoc.createCell(
                        TextAlign.Center, TextAlign.Middle,new Style("line-height","1"),EdbDoc.Attribute.NoWrap
                    );
                    // Fixed achievements are marked by the cell background.
                    if(cat.achievementIsFixed(a))
                        td.bgc("#d0d0ff");
                    td.add(createLastUpdateDate(cat.getLastUpdateA(a)));
                    row.add(td);
                }

                list.add(row);
                row = null;
            }
            ArrayList<EdbDoc.Content> clist = new ArrayList<>();
            if(cat.isPlan()) {
                if(row != null) list.add(row);
                row = null;  //プランはデータセルを分ける
            }
            for (C c : cat.getChildren(cat)) {
                if(!config.toBePrinted(c)) continue;
                clist.addAll(createASummary(c, a, row, maintainers, config));
                // Once any child has produced content, later children start a new row. The shared
                // row has then already been added by that child.
                if(clist.size() > 0) row = null;
            }
            for (C c : cat.getDivisions(cat)) {
                if(!config.toBePrinted(c)) continue;
                clist.addAll(createASummary(c, a, row, maintainers, config));
                // Division children never continue a row left open by an earlier sibling.
                row = null;
            }

            // The cell opened for an index or unnumbered goal spans every row its children
            // produced. That row object was handed to the first child, which appends its cells and
            // adds it to the list, so clist includes the row holding this cell.
            if(td_rowspan != null) td_rowspan.add(new EdbDoc.RowSpan(clist.size()));
            list.addAll(clist);
            return list;
        }

        EdbCaption getCaption(UReference ur) {
            EdbPerson p = edb.getPerson(MTMPCommon.reference2eid(ur));
            // Falls back to the reference's own text when no person is found for the reference.
            if(p != null)
                return p.getCaption(67);
            EdbCaption cap = new EdbCaption();
            cap.concatenate(ur.getText());
            return cap;
        }

        @Override
        public boolean printCharger() {
            MTMPStorage<C> storage = editor.getStorage();
            Set<String> printItems = new HashSet<>(
                Arrays.asList(
                    new String[] { "計画コード", "担当者", "WRITER", "READER" }
                )
            );
            try {
                // Only the present year is summarised.
                int y = getPresentYth(editor.getMaster());
                for(C cat: editor.getMaster().getTopCategories()) {
                    // Each top category gets a fixed Config: division rows included and only the
                    // four columns in printItems selected.
                    Config config = new Config(127, printItems, true, null);
                    cat.retrieveContent();
                    YSet yset = cat.getYSet(y);
                    MItem item = cat.getItemByName("中期目標");
                    String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
                    EdbDoc.Container container = createContainer(-1);
                    container.add(
                        createHeader(
                            "年度計画【"+cat.getNameOfJYear(y)+"】進捗状況サマリ　：　"+
                            getText(cat.getItemDisplayValue(item)), false, anc
                        )
                    );
                    if(doLink)
                        container.add(
                            createLinktoDivision()
                            .add(
                                createLinkToHierarchy(
                                    null,cat.getNameOfJYear(y),
                                    0,
                                    y, config.withDivision, makeHistory
                                ), new EdbDoc.Text(" ("),
                                createLinktoMTMP(
                                    cat.getDataDir()+"/for-directors/progress"
                                    +(config.withDivision ? "":"-with-division")
                                    +cat.getKeyOfYear(y)
                                    +".html#"+anc,
                                    (config.withDivision ?"−":"＋")+"部局等取組",
                                    true
                                ), new EdbDoc.Text(")"),
                                createLinkToOtherMedia(128),
                                new RawText(" &nbsp;&nbsp;/&nbsp;&nbsp; ["),
                                createLinktoMTMP("@University/maintainer"+mtmpVersion+".html",
                                    "担当者-USER",true
                                ),
                                new EdbDoc.Text("]")
                            )
                        );

                    Container div = new EdbDoc.Container(CT.Division,Attr_class_contents);
                    if(config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定"))
                        div.add(createGradeCount(getGradeCount(new GradeCount(),cat,y,config.withDivision), config.withDivision, false));
                    Maintainer maintainers = new Maintainer(storage);
                    div.add(
                        EdbDoc.createTable(Attr_width_100)
                        .add(
                            createYSummaryHeaderRow(yset,config),
                            EdbDoc.createTableBody()
                                    .add(createYSummary(cat,y,null, maintainers, config))
                        )
                    );
                    if(config.isSelectedItem("READER"))
                        div.add(createDirectors(maintainers, "director"));

                    container.add(div);
                    container.add(createFooter());
                    container.print(doc);
                }
                // Returns false only when a UTLFException interrupted printing. Earlier categories
                // are already printed by then.
                return true;
            } catch (UTLFException ex) {
                edb.trace(ex);
            }
            return false;
        }
    }
}
