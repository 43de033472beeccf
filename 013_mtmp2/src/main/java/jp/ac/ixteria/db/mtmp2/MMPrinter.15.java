package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellAlign;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor;
import jp.ac.ixteria.edb.doc.DOCX.CellBorder;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.Style;

/**
 * プリンタ
 *
 */
public abstract class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    EdbPrint ep;
    protected boolean bigdigit;
    protected boolean doLink;
    protected boolean makeHistory;

    /**
     * HTML プリンタ
     */
    static public class HTML<C extends Category> extends MMPrinter<C> {

        private static final Attr Attr_class_contents = Attr.Class_contents;
        private static final Attr Attr_width_100 = Attr.Width_p100;
        private static final Style Style_width_10 = Style.v_width("10%");
        private static final Style Style_width_80 = Style.v_width("80%");

        class RecentChange implements Comparable<RecentChange> {

            ZonedDateTime dateTime;
            C category;

            RecentChange(ZonedDateTime dt, C cat) {
                dateTime = dt;
                category = cat;
            }

            public int compareTo(RecentChange o) {
                // Negated so newer changes sort first; ties fall back to the code name, which also
                // keeps two categories with the same timestamp from counting as duplicates in a
                // TreeSet.
                int v = -(this.dateTime.compareTo(o.dateTime));
                if (v != 0) {
                    return v;
                }
                return this.category.getCodeName().compareTo(o.category.getCodeName());
            }
        }

        @Override
        public boolean printRecentChanges(int seconds) {
            editor.getStorage();

            List<RecentChange> recentChanges = new ArrayList<>();
            // Categories without a last update time are skipped and never listed.
            for (C cat : editor.getMaster().getAllCategories(127)) {
                ZonedDateTime dt = cat.getLastUpdate();
                if (dt == null) {
                    continue;
                }
                // Counts a category as recent when fewer than seconds have passed since its last
                // update; a future timestamp gives a negative span and also counts.
                if (dt.until(getPresent(), ChronoUnit.SECONDS) < seconds) {
                    recentChanges.add(new RecentChange(dt, cat));
                }
            }

            // With nothing recent, a single page with the body "なし" is still printed, so output
            // always has a header and footer.
            if (recentChanges.size() > 0) {
                // The TreeSet orders by compareTo, so a category appears once per distinct (time,
                // code name) pair, newest first.
                for (RecentChange rc : new TreeSet<RecentChange>(recentChanges)) {
                    createRecentChanges(rc.category, seconds).print(doc);
                }
            } else {

                super.createContainer(-1).add(
                        // ヘッダ
                        super.createHeader("中期目標・中期計画 (最近の変更箇所)", false, null),
                        new Container(CT.Division, Attr_class_contents).add(
                                EdbDoc.createParagraph("なし")
                        ),
                        // フッタ
                        super.createFooter()
                ).print(doc);
            }

            return true;
        }

        /**
         * 最近の変更箇所のレポートを書き出す
         *
         * @param cat 計画カテゴリ
         * @param seconds この秒数以内の変更を対象とする
         * @return 書き出しオブジェクト
         */
        public Content createRecentChanges(C cat, int seconds) {
            editor.getStorage();
            cat.retrieveContent();  // 最新のコンテント取得
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            Container container = super.createContainer(-1);
            container.add(
                    // ヘッダ
                    super.createHeader("中期目標・中期計画 (最近の変更箇所) (計画コード: " + cat.getCodeName() + ")", false, null)
            );
            // 目次へのリンク
            if (doLink) {
                container.add(
                        super.createLinktoDivision().add(
                                super.createLinkToHierarchy(cat, "最近の変更箇所", "state", 0x34, -1, true, makeHistory)
                        )
                );
            }

            Container div = new Container(CT.Division, Attr_class_contents);

            //  見出し共通
            {
                Container table = EdbDoc.createTable(Attr_width_100);
                table.add(
                        EdbDoc.createTableRow().add(
                                EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
                                EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.classCode),
                                EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                        ));
                {
                    MItem item = cat.getItemByName("中期目標");
                    table.add(
                            EdbDoc.createTableRow().add(
                                    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.code),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            ));
                }

                {
                    MItem item = cat.getItemByName("中期計画");
                    table.add(
                            EdbDoc.createTableRow().add(
                                    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            ));
                }
                div.add(table);
            }

            // タイトル
            Container thead = EdbDoc.createTableHead();
            thead.add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(CellType.Header, Style_width_10).addText("年度/達成状況"),
                            EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("40%")).addText("変更前"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("40%")).addText("変更後")
                    )
            );

            Container tbody = EdbDoc.createTableBody();

            ZonedDateTime dt = cat.getLastUpdate();
            List<String> histories = cat.retrieveContentHistory();
            // The first history entry is dropped so the loop starts one step back, with the row
            // for the newest change comparing that older state against the current content; on a
            // list with no entries, remove(0) throws IndexOutOfBoundsException.
            histories.remove(0);  // 先頭の要素を除く
            for (String h : histories) {

                // Converted to the system zone only for display; the window test below works on
                // instants, so zones do not affect it.
                ZonedDateTime dt2 = dt.withZoneSameInstant(ZoneId.systemDefault());

                tbody.add(
                        EdbDoc.createTableRow().add(
                                EdbDoc.createCell(1, 4).addText(getDateString(dt2))
                        )
                );

                // Loads the category as it was at history entry h, so the row compares that older
                // state with the newer one.
                C cat0 = Category.getPast(cat, h);
                tbody.add(
                        createRecentChangeYA(cat0, cat)
                );

                cat = cat0;
                dt = ChronoUtility.ISO8601toDateTime(h);
                // An unparsable history timestamp ends the walk, since there is no time to print
                // for the next row or to test against the window.
                if (dt == null) {
                    break;  // 日時が得られない場合
                }
                // Stops once the older entry lies outside the window, but only after its own
                // change row has been printed, so the last row shown can be the first change older
                // than the limit.
                if (dt.until(getPresent(), ChronoUnit.SECONDS) > seconds) {
                    break;
                }
            }

            div.add(
                    EdbDoc.createTable(Attr_width_100).add(
                            thead,
                            tbody
                    )
            );

            div.add(
                    EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)", TextSize.p80)
            );

            container.add(div);

            container.add(super.createFooter());

            return container;
        }

        private Content createRecentChange_status(
                int catmode, String name, String link, MSet set, MSet set0, String bgc
        ) {

            boolean dr = set.isDraft();
            boolean dr0 = set0.isDraft();
            Container list = new Container();

            // A row for draft status is emitted only when the draft flag itself changed; the "(案)"
            // marker is shown on whichever side was a draft.
            if (dr != dr0) {  // 案の変化
                list.add(
                        EdbDoc.createTableRow().add(
                                EdbDoc.createCell(CellType.Header).addText(name),
                                EdbDoc.createCell(CellType.Header).addText("(状態)"),
                                EdbDoc.createCell(TextAlign.Top, TextAlign.Center).bgc(bgc).add(
                                        dr0 ? new Text("(案)").fgc("red").bgc("#ffe0e0") : Text.Blank
                                ),
                                EdbDoc.createCell(TextAlign.Top, TextAlign.Center).bgc(bgc).add(
                                        dr ? new Text("(案)").fgc("red").bgc("#ffe0e0") : Text.Blank
                                )
                        )
                );
            }

            // Only items enabled for the category mode are compared; the others are never listed,
            // even when they changed.
            for (MItem it : set.getItems()) {
                if (!it.isEnabled(catmode)) {
                    continue;
                }

                String str0 = getText(set0.getItemDisplayValue(it));  // 変更前
                String str = getText(set.getItemDisplayValue(it));  // 変更後
                // Any difference in the rendered text, even a single character, produces a row,
                // which matches the note printed under the table.
                if (!str0.equals(str)) {

                    List<String> lstr0 = new ArrayList<>(Arrays.asList(str0.split("\n")));
                    List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));

                    Content con = new Text(name);

                    // The name is linked only when the link text is valid; achievement rows pass
                    // null and so are never linked.
                    if (TextUtility.textIsValid(link)) {
                        con = con.linkTo(link);
                    }
                    Container tr = EdbDoc.createTableRow().add(
                            EdbDoc.createCell(CellType.Header).add(
                                    con
                            ),
                            EdbDoc.createCell(CellType.Header).addText(it.getTitle()),
                            EdbDoc.createCell(TextAlign.Top).bgc(bgc).add(
                                    createHighlightTextContent(lstr0, lstr)
                            ),
                            EdbDoc.createCell(TextAlign.Top).bgc(bgc).add(
                                    createHighlightTextContent(lstr, lstr0)
                            )
                    );

                    list.add(tr);
                }
            }

            return list;
        }

        private Content createRecentChangeYA(C cat0, C cat) {
            editor.getStorage();
            cat.retrieveContent();  // 最新のコンテント取得

            int catmode = cat.getMode();

            Container list = new Container();

            // 年度
            for (int y = 0; y < 6; ++y) {
                list.add(
                        createRecentChange_status(
                                catmode,
                                cat.getNameOfJYear(y),
                                "../" + cat.getCodeName() + "/report" + cat.getKeyOfYear(y) + ".html",
                                cat.getYSet(y), cat0.getYSet(y),
                                cat.yearIsVoid(y) ? "#c0c0c0" : "white"
                        )
                );
            }

            // 達成度
            {
                int achs = cat.getNumberOfAchievements();
                for (int a = 0; a < achs; ++a) {
                    list.add(
                            createRecentChange_status(
                                    catmode,
                                    cat.getNameOfJAchievement(a),
                                    null,
                                    cat.getASet(a), cat0.getASet(a),
                                    cat.achievementIsVoid(a) ? "#c0c0c0" : "white"
                            )
                    );
                }
            }

            return list;

        }

        /**
         * Builds the displayed text for one side of a change: lines of lstr are shown in order,
         * and those not matched in lref get a pink background. Both lists are copied first, so the
         * caller's lists stay unchanged, and each side is called with its arguments swapped.
         */
        private Content createHighlightTextContent(List<String> lstr, List<String> lref) {
            lstr = new ArrayList<>(lstr);
            lref = new ArrayList<>(lref);

            // 行が削除された場合
            if (lstr.size() > 0 && lref.size() == 0) {
                return (new Text("《削除》").fgc("red"));
            }

            // 内容を比較
            Container con = new Container();
            while (lstr.size() > 0 && lref.size() > 0) {
                String s = lstr.remove(0);
                String r = lref.get(0);
                if (s.equals(r)) {  // 一致
                    con.addText(s);
                    lref.remove(0);

                } else if (lref.contains(s)) {  // 2行以上の削除
                    int idx = lref.indexOf(s);
                    con.addText(s);
                    for (int i = 0; i <= idx; ++i) {
                        if (lref.size() > 0) {
                            lref.remove(0);
                        }
                    }
                } else {  // 変化は単なる文字列の加除

                    con.add(new Text(s).bgc("#ffe0e0"));
                }
                // A newline goes only between lines, never after the last one.
                if (lstr.size() > 0) {
                    con.addText("\n");
                }
            }

            // 変化の行が追加された
            while (lstr.size() > 0) {

                String s = lstr.remove(0);
                con.add(new Text(s).bgc("#ffe0e0"));
                if (lstr.size() > 0) {
                    con.addText("\n");
                }
            }

            return con;
        }

        private Content createHighlightMValueContent(MValue mv1, MValue ref) {
            String str = getText(mv1);
            String sref = getText(ref);
            List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));
            List<String> lsref = new ArrayList<>(Arrays.asList(sref.split("\n")));
            return (createHighlightTextContent(lstr, lsref));
        }

        @Override
        public boolean printMextYearPlan(int y) {
            return false;
        }

    }

    /**
     * DOCX プリンタ
     */
    static public class DOCX<C extends Category> extends MMPrinter<C> {

        boolean A3 = false;
        boolean landscape = false;
        float charPoint = 8.0f;

        public DOCX(MTMPEditorInf<C> edt, EDB e, boolean a3, boolean ls) {
            super(edt, e);
            A3 = a3;
            landscape = ls;
        }

        /**
         * This constructor leaves A3 and landscape at false and charPoint at its default of 8.0.
         */
        public DOCX(MTMPEditorInf<C> edt, EdbPrint p) {
            super(edt, p);
        }

        public void setCharPoint(float p) {
            charPoint = p;
        }

        @Override
        public boolean is(String name) {
            return "DOCX".equals(name);
        }

        @Override
        public String getExtension() {
            return ".docx";
        }

        @Override
        protected String conversion(String text) {
            // A lone half-width or full-width period is rendered as empty text in DOCX output.
            if (".".equals(text) || "．".equals(text)) {
                return "";
            } else {
                // U+223C is replaced with U+301C; every other character passes through unchanged.
                return text.replaceAll("\u223C", "\u301C");  // "∼" を WAVE DASH に置換
            }
        }

        private MyDOCX myDOCX;
        private PrintStream ps;

        @Override
        public void open(File file) throws IOException {
            ps = EdbFile.openPrintStream(file);
            // The character size and flags are read here, so setCharPoint must be called before
            // open to take effect.
            myDOCX = new MyDOCX(charPoint, bigdigit, A3, landscape);
            doc = EdbDoc.getInstance(edb, myDOCX, ps);
            ep = EdbPrint.getInstance(edb, "STANDARD", doc);
        }

        @Override
        public void close() {
            ps.close();
        }

        @Override
        public void start(String title) {
            ep.printStart(title);
        }

        @Override
        public void end() {
            ep.printEnd();
        }

        @Override
        public void header(String title) {
        }

        @Override
        public void footer() {
        }

        @Override
        public void newPage() {
            newPage(false);
        }

        /**
         * The force flag is ignored, so every call emits a page break.
         */
        @Override
        public void newPage(boolean force) {
            ep.print(
                    EdbDoc.createNewPage()
            );
        }

        @Override
        public void setPageTitle(String title) {
        }

        @Override
        public boolean printMaster(C cat) {
            return false;
        }

        /**
         * 年度計画報告書の書き出し補助
         */
        private Content createYearReport_item(MSet mset, String name, CellAlign align1, Color bgc1, CellAlign align2, Color bgc2, Attribute... attrs) {

            MItem item = mset.getItemByName(name);
            return
                    new Container(
                            createCell(item.getTitle(), align1, bgc1).add(attrs),
                            createCell(getText(mset.getItemDisplayValue(item)), align2, bgc2).add(attrs)
                    );

        }

        // 年度計画関連のセル色
        static final int[] GradeBGC;

        static {
            GradeBGC = new int[]{
                0xf0f0f0,  // grey
                0xffe0e0,  // pink
                0xffffc0,  // yellow
                0xe0ffe0,  // green
                0xc0ffff   // cyan
            };
        }

        Color getGradeBGC(C cat, YSet yset) {
            // The grade is used directly as an index, so it must lie in 0..4; any other value
            // throws ArrayIndexOutOfBoundsException.
            return new Color(GradeBGC[getGrade(cat, yset)]);
        }

        Color getGradeBySelfBGC(C cat, YSet yset) {
            return new Color(GradeBGC[getGradeBySelf(cat, yset)]);
        }

        Color getGradeByDirectorBGC(C cat, YSet yset) {
            return new Color(GradeBGC[getGradeByDirector(cat, yset)]);
        }

        // 達成参考メモレベル関連のセル色

        static final int[] LevelBGC;

        static {
            LevelBGC = new int[]{
                0xf0f0f0,  // grey
                0xffe0e0,  // pink
                0xffffc0,  // yellow
                0xe0ffe0,  // green
                0xc0ffff   // cyan
            };
        }

        Color getLevelBGC(C cat, ASet aset) {
            // The level is used directly as an index into LevelBGC, so it must lie in 0..4.
            return new Color(LevelBGC[getLevel(cat, aset)]);
        }

        Color getLevelBySelfBGC(C cat, ASet aset) {
            return new Color(LevelBGC[getLevelBySelf(cat, aset)]);
        }

        Color getLevelByDirectorBGC(C cat, ASet aset) {
            return new Color(LevelBGC[getLevelByDirector(cat, aset)]);
        }

        // DOCXのセル補助

        private Container createCellNoBorder(int rows, int cols, CellAlign align, Color bgc) {
            // Same as createCell, except the cell is given a border of width 0.
            Container cell = EdbDoc.createCell(rows, cols, align, new CellBorder(0, null));
            // A null colour leaves the cell's default background.
            if (bgc != null) {
                cell.add(new CellBackgroundColor(bgc));
            }
            return cell;
        }

        private Container createCell(int rows, int cols, CellAlign align, Color bgc) {
            Container cell = EdbDoc.createCell(rows, cols, align);
            if (bgc != null) {
                cell.add(new CellBackgroundColor(bgc));
            }
            return cell;
        }

        private Container createCell(MMCell mmcell, Color bgc) {
            Container cell = EdbDoc.createCell(mmcell.rows, mmcell.cols, mmcell.align);
            if (bgc != null) {
                cell.add(new CellBackgroundColor(bgc));
            }
            return cell;
        }

        private Container createCell(CellAlign align, Color bgc) {
            return createCell(1, 1, align, bgc);
        }

        private Container createCell(String text, CellAlign align, Color bgc) {
            return createCell(align, bgc).addText(text);
        }

        private Container createCell(int rows, int cols, String text, CellAlign align, Color bgc) {
            return createCell(rows, cols, align, bgc).addText(text);
        }

        private Content createCell(MMCell mmcell, String text, Color bgc) {
            return createCell(mmcell, bgc).addText(text);
        }

        private Content createCellNoBorder(int rows, int cols, String text, CellAlign align, Color bgc) {
            return createCellNoBorder(rows, cols, align, bgc).addText(text);
        }

        private Container createCell(MValue mv, CellAlign align, Color bgc) {
            return createCell(getText(mv), align, bgc);
        }

        private Content createCell(int rows, int cols, MValue mv, CellAlign align, Color bgc) {
            return createCell(rows, cols, getText(mv), align, bgc);
        }

    }

}
