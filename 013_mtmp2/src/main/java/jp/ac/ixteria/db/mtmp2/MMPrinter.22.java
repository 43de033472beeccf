package jp.ac.ixteria.db.mtmp2;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * 計画の出力
 *
 * @param <C> 目標カテゴリクラス
 */
@SuppressWarnings("PMD")
public abstract class MMPrinter<C extends Category> {

    MTMPEditorInf<C> editor;
    EDB edb;
    EdbDoc doc;
    EdbPrint ep;
    int mtmpVersion;

    public static class DOCX<C extends Category> extends MMPrinter<C> {

        /**
         * 年度計画をファイルに出力
         *
         * @param y 年度
         * @return 正常終了の場合、真
         */
        @Override
        public boolean printMextYearPlan(int y) {
            MTMPStorage<C> storage = editor.getStorage();
            // Yearly data is prefetched before the walk, because each category's content is loaded
            // lazily through retrieveContent.
            prefetchYearlyData(2);
            // Progress is sized from the category count and advanced once per category visited
            // during the recursive walk.
            editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));

            // 表紙
            print(EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine);
            ep.print(EdbDoc.createParagraph(storage.getNameOfJYear(y),
                    new EdbDoc.TextSize("200%"), EdbDoc.TextWeight.Bold,
                    EdbDoc.TextAlign.Center, new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
            print(EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine);
            ep.print(EdbDoc.createParagraph("サンプル学園 年度計画",
                    new EdbDoc.TextSize("200%"), EdbDoc.TextWeight.Bold,
                    EdbDoc.TextAlign.Center, new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
            print(EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine);
            ep.print(EdbDoc.createParagraph(storage.getNameOfJEraOnlyYear(y) + "年3月31日",
                    new EdbDoc.TextSize("200%"), EdbDoc.TextWeight.Bold,
                    EdbDoc.TextAlign.Center, new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
            print(EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine, EdbDoc.Text.NewLine);

            // 整形についての注記
            String[] msg = {"年度計画が複数にわたる行は，1行にまとめた．",
                    "行頭の「・」は削除した．",
                    "行頭の「\u3000」(全角空白)は削除し，その後年度計画の行頭に「\u3000」(全角空白)を挿入した．"};
            // The formatting notes go in a one-level list on the cover page, before the forced
            // page break.
            ep.listingStart(1);
            for (String s : msg) {
                print(EdbDoc.createListItem(s));
            }
            ep.listingEnd();
            newPage(true);

            // 本文
            print(EdbDoc.createParagraph(storage.getNameOfJYear(y) + " サンプル学園 年度計画",
                    EdbDoc.TextWeight.Bold, EdbDoc.TextAlign.Center));
            print(EdbDoc.Text.NewLine);
            YearPlanPrinter printer = new YearPlanPrinter();
            // The full-width space is used as the list symbol, so nested levels get no visible
            // bullet.
            EdbDoc.Container listing = EdbDoc.createListing(EdbDoc.ListingType.Unordered,
                    new jp.ac.ixteria.edb.doc.DOCX.ListSymbol("\u3000"));
            for (C c : editor.getMaster().getTopCategories()) {
                createMextYearPlanForEachCategory(c, y, printer, listing);
            }
            printer.terminate();
            ep.print(listing);
            // The count reflects only items that passed the copied/valid check in the category
            // walk.
            print(new EdbDoc.Text(printer.yearPlans + "個の年度計画を出力しました．\n"));
            // Progress is reset again so that a later run starts from zero.
            editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
            return true;
        }

        /**
         * 年度計画の整形
         */
        class YearPlanPrinter {

            int yearPlans = 0;

            /**
             * 中期計画（太字）
             *
             * @param mv MValue
             * @return コンテント
             */
            EdbDoc.Content createMiddlePlan(MValue mv) {
                EdbDoc.Content con = new EdbDoc.Container(new EdbDoc.Text(getText(mv))
                        .add(EdbDoc.TextWeight.Bold), EdbDoc.Text.NewLine);
                return con;
            }

            /**
             * 年度計画（1行にまとめ，行頭に全角空白）
             *
             * @param mv MValue
             * @return リスト項目
             */
            EdbDoc.Content createMextYearPlan(MValue mv) {
                String s = mv.getText();
                // Only one leading "・" is removed at the start, then all leading full-width
                // spaces; a single full-width space is put back when the item is built.
                s = s.replaceAll("^・", "");
                s = s.replaceAll("^[\u3000]*", "");
                // Bullets at the start of continuation lines go with their newline, and the
                // remaining newlines are dropped, so a plan spread over several lines becomes one
                // line.
                s = s.replaceAll("\n・", "");
                s = s.replaceAll("\n", "");
                // Counts every item built, including one whose text ends up empty; the total is
                // printed after the listing.
                yearPlans++;
                return EdbDoc.createListItem()
                        .add(new EdbDoc.Container(new EdbDoc.Text("\u3000"), new EdbDoc.Text(s)),
                                EdbDoc.Text.NewLine);
            }

            boolean terminate() {
                return true;
            }
        }

        /**
         * カテゴリごとに年度計画を出力（子カテゴリも再帰的に）
         *
         * @param cat カテゴリ
         * @param y 年度
         * @param printer 整形
         * @param listing 出力先リスト
         */
        private void createMextYearPlanForEachCategory(C cat, int y, YearPlanPrinter printer,
                EdbDoc.Container listing) {
            cat.retrieveContent();
            boolean status = false;
            editor.editorProgressIncrement();
            // Non-plan categories contribute only their middle-plan heading; year plans come from
            // plan categories, and a void year is skipped entirely.
            if (!cat.isPlan()) {
                MValue mv = cat.getItemDisplayValue(new UPath("中期計画"), y);
                // Copied or invalid values are left out, so a category that inherits its middle
                // plan opens no new nested list.
                if (!mv.isCopied() && mv.valueIsValid()) {
                    listing.add(EdbDoc.createListItem().add(printer.createMiddlePlan(mv)));
                    // 以降の年度計画は入れ子のリストに入れる
                    EdbDoc.Container listing2 = EdbDoc.createListing(EdbDoc.ListingType.Unordered,
                            new jp.ac.ixteria.edb.doc.DOCX.ListSymbol("\u3000"));
                    listing.add(listing2);
                    // From here on, year plans of this category and of all its descendants go into
                    // the nested list under the middle plan; the caller's list stays unchanged.
                    listing = listing2;
                }
            } else if (!cat.yearIsVoid(y)) {
                YSet yset = cat.getYSet(y);
                MValue mv = yset.getItemDisplayValue(new UPath("年度計画"));
                if (!mv.isCopied() && mv.valueIsValid()) {
                    listing.add(printer.createMextYearPlan(mv));
                }
            }
            if (cat.hasChildren()) {
                for (C c : Category.getChildren(cat)) {
                    createMextYearPlanForEachCategory(c, y, printer, listing);
                }
            }
        }
    }

    public static class XLS<C extends Category> extends MMPrinter<C> {

        private MyXLS myXLS;
        private PrintStream ps;

        /**
         * コンストラクタ
         *
         * @param edt エディタ
         * @param e 環境
         */
        public XLS(MTMPEditorInf<C> edt, EDB e) {
            super(edt, e);
        }

        /**
         * コンストラクタ
         *
         * @param edt エディタ
         * @param p 印刷環境
         */
        public XLS(MTMPEditorInf<C> edt, EdbPrint p) {
            super(edt, p);
        }

        /**
         * フォーマット名比較
         *
         * @param fname フォーマット名
         * @return フォーマット名が一致する場合、真
         */
        @Override
        public boolean is(String fname) {
            return "XLS".equals(fname);
        }

        /**
         * 拡張子名取得
         *
         * @return 拡張子名
         */
        @Override
        public String getExtension() {
            return ".xls";
        }

        /**
         * 文字列の文字コード変換
         *
         * @param text 文字列
         * @return 変換後の文字列
         */
        @Override
        protected String conversion(String text) {
            // A lone half- or full-width period counts as an empty value and prints as a blank
            // cell.
            if (".".equals(text) || "．".equals(text)) {
                return "";
            }
            // U+223C (tilde operator) becomes U+301C (wave dash), so a range written with the
            // tilde shows the usual Japanese wave dash in the sheet.
            return text.replaceAll("\u223c", "\u301c"); // チルダ記号を波ダッシュに置換
        }

        /**
         * ファイル出力の準備
         *
         * @param file ファイルオブジェクト
         * @throws IOException 例外
         */
        @Override
        public void open(File file) throws IOException {
            ps = EdbFile.openPrintStream(file);
            // Holds myXLS and ps for later use: start() builds cell styles through myXLS and
            // close() closes ps.
            ep = EdbPrint.getInstance(edb, "STANDARD", doc = EdbDoc.getInstance(edb, myXLS = new MyXLS(), ps));
        }

        /**
         * ファイル出力の終了
         */
        @Override
        public void close() {
            ps.close();
        }

        /**
         * 1目標の開始
         *
         * @param t タイトル
         */
        @Override
        public void start(String t) {
            // Cell styles are made after the table is started, so each target sheet gets its own
            // styles.
            ep.printStart(t);
            ep.tableStart(0, 0);
            myXLS.makeCellStyles();
        }

        /**
         * 1目標の終了
         */
        @Override
        public void end() {
            ep.tableEnd();
            ep.printEnd();
        }

        /**
         * ヘッダーの出力
         *
         * @param sub 補助タイトル
         */
        @Override
        public void header(String sub) {
        }

        /**
         * フッターの出力
         */
        @Override
        public void footer() {
        }

        /**
         * 改ページ
         */
        @Override
        public void newPage() {
            newPage(false);
        }

        /**
         * 改ページ（前ページでスペースが必要な場合）
         *
         * @param force 強制する場合、真
         */
        @Override
        public void newPage(boolean force) {
            // Without force no break is written, since the sheets are already separated by
            // start/end.
            if (force) {
                ep.print(EdbDoc.createNewPage());
            }
        }

        private int sheetNo = 1;

        /**
         * 重複回避設定
         *
         * @param title タイトル
         */
        @Override
        public void setPageTitle(String title) {
            // An invalid title falls back to "sheet-N"; the counter also advances for valid
            // titles, so the fallback numbers match each sheet's position, for example the third
            // sheet becomes "sheet-3".
            if (!TextUtility.textIsValid(title)) {
                title = "sheet-" + sheetNo;
            }
            sheetNo++;
            myXLS.setSheetTitle(title);
        }

        /**
         * 目標情報をファイルに出力（1）
         *
         * @param cat カテゴリ
         * @return 正常終了の場合、真
         */
        @Override
        public boolean printMaster(C cat) {
            return false;
        }

        /**
         * 目標情報をファイルに出力（2）
         *
         * @param y 年度
         * @return 正常終了の場合、真
         */
        @Override
        public boolean printMextYearReport(int y) {
            return false;
        }

        /**
         * タイトル行を作る
         *
         * @param text タイトル
         * @param width 幅
         * @return セルコンテント
         */
        private EdbDoc.Content createHead(String text, int width) {
            // Widths above 48 are halved, so the 64-wide text columns become 32.
            if (width > 48) {
                width /= 2;
            }
            return EdbDoc.createCell(text, EdbDoc.CellType.Header, myXLS.attribute_CellColumnWidth(width));
        }

        /**
         * セル作成（スタイルなし）
         *
         * @param text 書式なしテキスト
         * @return セルコンテント
         */
        private EdbDoc.Content createCell(CharSequence text) {
            return EdbDoc.createCell(text);
        }

        /**
         * セル作成（スタイルあり）
         *
         * @param text 書式なしテキスト
         * @return セルコンテント
         */
        private EdbDoc.Content createCell(CharSequence text, int grade) {
            return EdbDoc.createCell(text, myXLS.attribute_CellStyle("" + grade));
        }

        /**
         * セル作成（スタイルなし）
         *
         * @param mv MValue
         * @return セルコンテント
         */
        private EdbDoc.Content createCell(MValue mv) {
            return EdbDoc.createCell(getText(mv));
        }

        /**
         * セル作成（スタイルあり）
         *
         * @param mv MValue
         * @return セルコンテント
         */
        private EdbDoc.Content createCell(MValue mv, int grade) {
            return EdbDoc.createCell(getText(mv), myXLS.attribute_CellStyle("" + grade));
        }

        /**
         * セル作成（灰色）
         *
         * @param mv MValue
         * @return セルコンテント
         */
        private EdbDoc.Content createVoidCell(MValue mv) {
            return EdbDoc.createCell(getText(mv), myXLS.attribute_CellStyle("VOID"));
        }

        /**
         * セル作成（セル結合）
         *
         * @param cols 結合セル数
         * @param text 書式なしテキスト
         * @return セルコンテント
         */
        private EdbDoc.Content createCell(int cols, CharSequence text) {
            return EdbDoc.createCell(text, myXLS.attribute_CellColumns(cols));
        }

        /**
         * セル作成（セル結合）
         *
         * @param cols 結合セル数
         * @param mv MValue
         * @return セルコンテント
         */
        private EdbDoc.Content createCell(int cols, MValue mv) {
            return EdbDoc.createCell(getText(mv), myXLS.attribute_CellColumns(cols));
        }

        /**
         * セル作成（セル結合／スタイル指定）
         *
         * @param cols 結合セル数
         * @param mv MValue
         * @return セルコンテント
         */
        private EdbDoc.Content createCell(int cols, MValue mv, int grade) {
            return EdbDoc.createCell(getText(mv), myXLS.attribute_CellStyle("" + grade), myXLS.attribute_CellColumns(cols));
        }

        /**
         * 年度報告ヘッダーの出力
         *
         * @param config 構成
         * @return 正常終了の場合、真
         */
        @Override
        public boolean printYearReportHeader(Config config) {
            editor.getStorage();

            // 項目のタイトルを出力
            EdbDoc.Container row = EdbDoc.createTableRow();
            YSet yset = editor.createEmptyYSet();
            // Modes 64 and 8 relabel the four fixed columns; these must stay the same as the row
            // cells written in printYearReport and printOutputHeader.
            if (config.mode == 64) {
                row.add(createHead("コード", 10), createHead("指標", 64),
                        createHead("コード", 10), createHead("部局名等", 64));

            } else if (config.mode == 8) {
                row.add(createHead("コード", 10), createHead("種別", 64),
                        createHead("コード", 10), createHead("部局名等", 64));

            } else {
                row.add(createHead("コード", 10), createHead("中期目標", 64),
                        createHead("計画コード", 10), createHead("中期計画", 64));
            }
            // YSet and then ASet item titles follow in the same order and with the same isEnabled
            // filter as the value cells, so the columns line up.
            for (MItem item : yset.getItems()) {
                if (item.isEnabled(config.mode)) {
                    row.add(createHead(item.getTitle(), item.getWidth()));
                }
            }

            ASet aset = editor.createEmptyASet();
            for (MItem item : aset.getItems()) {
                if (item.isEnabled(config.mode)) {
                    row.add(createHead(item.getTitle(), item.getWidth()));
                }
            }

            ep.print(row);
            return true;
        }

        /**
         * 年度報告出力
         *
         * @param cat カテゴリ
         * @param y 年度
         * @param config 構成
         * @return 正常終了の場合、真
         */
        @Override
        public boolean printYearReport(C cat, int y, Config config) {
            editor.getStorage();
            cat.retrieveContent();

            YSet yset;
            ASet aset;

            yset = cat.getYSet(y);
            // Grade picks the cell style for the whole YSet row; the achievement cells use the
            // separate level instead.
            int grade = getGrade(cat, yset);
            // 中期目標（＋項目）
            EdbDoc.Container row = EdbDoc.createTableRow();
            if (config.mode == 64) {
                row.add(
                        createCell(cat.getItemDisplayValue("ICODE"), grade),
                        createCell(cat.getItemDisplayValue("指標"), grade),
                        createCell(cat.getCodeName(), grade),
                        createCell("(" + cat.getDivisionName() + ")", grade));

            } else if (config.mode == 8) {
                row.add(
                        createCell(cat.getTCodeName(), grade),
                        createCell(cat.getKindName(), grade),
                        createCell(cat.getCodeName(), grade),
                        createCell("(" + cat.getDivisionName() + ")", grade));

            } else {
                row.add(
                        createCell(cat.getTCodeName(), grade),
                        createCell(cat.getItemDisplayValue("中期目標"), grade),
                        createCell(cat.getCodeName(), grade),
                        createCell(cat.getItemDisplayValue("中期計画", y), grade));
            }
            for (MItem item : yset.getItems()) {
                if (item.isEnabled(config.mode)) {
                    row.add(createCell(yset.getItemDisplayValue(item), grade));
                }
            }
            // Achievement cells are added only from version 3 on, or from year 4 on in older
            // versions, so rows for earlier years in versions 1/2 end after the YSet columns.
            if (cat.hasAchievement() && ((mtmpVersion >= 3) || (y >= 4))) {
                int achIndex = y;
                aset = null;
                if (mtmpVersion >= 3) {
                    aset = cat.getASet(achIndex);
                } else { // ヴァージョン1/2では2つあるASetのうち、非空のほうを使う
                    // Before version 3 each year from year 4 on has two ASet slots; for example y
                    // = 5 gives slots 2 and 3, and the odd slot (achIndex + 1) is preferred when
                    // it holds data.
                    achIndex = (y - 4) * 2;
                    aset = cat.getASet(achIndex + 1);
                    if (aset != null && !aset.isEmpty()) {
                        achIndex += 1;
                    } else {
                        aset = cat.getASet(achIndex);
                    }
                }
                int level = getLevel(cat, aset);
                // aset is dereferenced here without a null check, so getASet must return a
                // non-null set for the chosen index; only the odd slot in versions 1/2 is tested
                // for null.
                for (MItem item : aset.getItems()) {
                    if (item.isEnabled(config.mode)) {
                        row.add(createCell(aset.getItemDisplayValue(item), level));
                    }
                }
            }
            ep.print(row);

            // 部局横断
            for (C d : Category.getDivisions(cat)) {
                // Divisions with a void year or excluded by config produce no row at all, and
                // their content is retrieved only after this check.
                if (d.yearIsVoid(y) || !config.toBePrinted(d)) {
                    continue;
                }
                d.retrieveContent();
                yset = d.getYSet(y);
                grade = getGrade(d, yset);
                EdbDoc.Container row1 = EdbDoc.createTableRow();
                // Two blank cells keep the division's code and name under the plan code and plan
                // columns of the header, leaving the target columns empty.
                row1.add(EdbDoc.BlankCell);
                row1.add(EdbDoc.BlankCell);
                row1.add(
                        createCell(d.getCodeName(), grade),
                        createCell("(" + d.getDivisionName() + ")", grade));
                for (MItem item : yset.getItems()) {
                    if (item.isEnabled(config.mode)) {
                        row1.add(createCell(yset.getItemDisplayValue(item), grade));
                    }
                }
                if (d.hasAchievement() && ((mtmpVersion >= 3) || (y >= 4))) {
                    int achIndex = y;
                    aset = null;
                    if (mtmpVersion >= 3) {
                        aset = d.getASet(achIndex);
                    } else {
                        // Same slot mapping as for the main category: two ASet slots per year
                        // counted from year 4, the odd one taking precedence when non-empty.
                        achIndex = (y - 4) * 2;
                        aset = d.getASet(achIndex + 1);
                        if (aset != null && !aset.isEmpty()) {
                            achIndex += 1;
                        } else {
                            aset = d.getASet(achIndex);
                        }
                    }
                    int level = getLevel(d, aset);
                    for (MItem item : aset.getItems()) {
                        if (item.isEnabled(config.mode)) {
                            row1.add(createCell(aset.getItemDisplayValue(item), level));
                        }
                    }
                }
                ep.print(row1);
            }
            return true;
        }

        /**
         * 達成基準の出力
         *
         * @param cat カテゴリ
         * @param config 構成
         * @return 正常終了の場合、真
         */
        @Override
        public boolean printAchievement(C cat, Config config) {
            return false;
        }

        /**
         * 登録情報を一覧表に出力
         *
         * @param config 構成
         * @param years 年数
         * @return 正常終了の場合、真
         */
        @Override
        public boolean printOutputHeader(Config config, int years) {
            MTMPStorage<C> storage = editor.getStorage();

            YSet yset = editor.createEmptyYSet();
            ASet aset = editor.createEmptyASet();
            int size;

            // With years in separate columns, an extra top row spans each year title over as many
            // cells as there are enabled items; the first four blank cells sit over the fixed
            // columns.
            if (!config.yearsBeArrangedInRow) { // 年度が複数列の場合
                EdbDoc.Container row = EdbDoc.createTableRow();
                row.repeatAdd(4, EdbDoc.BlankCell);

                // 計画（作業データ）の年度タイトル
                size = 0;
                for (MItem item : yset.getItems()) {
                    if (item.isEnabled(config.mode)) {
                        ++size;
                    }
                }
                // When no item is enabled, no year titles are written, because a span of zero
                // cells would give no column.
                if (size > 0) {
                    for (int y = 0; y < years; ++y) {
                        row.add(createCell(size, storage.getNameOfJYear(y)));
                    }
                }

                // 達成基準の年度タイトル
                size = 0;
                for (MItem item : aset.getItems()) {
                    if (item.isEnabled(config.mode)) {
                        ++size;
                    }
                }
                if (size > 0) {
                    int achs = storage.getNumberOfAchievements();
                    for (int a = 0; a < achs; ++a) {
                        row.add(createCell(size, storage.getNameOfJAchievement(a)));
                    }
                }
                ep.print(row);
            }

            // 項目のタイトル
            EdbDoc.Container row = EdbDoc.createTableRow();

            if (config.mode == 64) {
                row.add(createHead("コード", 10), createHead("指標", 64),
                        createHead("コード", 10), createHead("部局名等", 64));

            } else if (config.mode == 8) {
                row.add(createHead("コード", 10), createHead("種別", 64),
                        createHead("コード", 10), createHead("部局名等", 64));

            } else {
                row.add(createHead("コード", 10), createHead("中期目標", 64),
                        createHead("計画コード", 10), createHead("中期計画", 64));
            }

            // With years in one row a single "年度" column comes before each item group, so each
            // year presumably takes its own row in the body.
            if (config.yearsBeArrangedInRow) { // 1行の場合、年度も1行
                row.add(
                        createHead("年度", 10),
                        createOutputYearPlans_SetTitle(yset, config),
                        createHead("年度", 10),
                        createOutputYearPlans_SetTitle(aset, config));
            } else {
                for (int y = 0; y < years; ++y) {
                    row.add(createOutputYearPlans_SetTitle(yset, config));
                }
                int achs = storage.getNumberOfAchievements();
                for (int a = 0; a < achs; ++a) {
                    row.add(createOutputYearPlans_SetTitle(aset, config));
                }
            }
            ep.print(row);
            return true;
        }

        /**
         * YSet/ASet セット（タイトル）
         *
         * @param set YSet/ASet
         * @param config 構成
         * @return セルコンテント
         */
        private EdbDoc.Container createOutputYearPlans_SetTitle(MSet set, Config config) {
            EdbDoc.Container container = new EdbDoc.Container();
            for (MItem item : set.getItems()) {
                if (item.isEnabled(config.mode)) {
                    container.add(createHead(item.getTitle(), item.getWidth()));
                }
            }
            return container;
        }

        /**
         * YSet/ASet セット（値）
         *
         * @param set YSet/ASet
         * @param grade 濃度（VOID は負）
         * @param config 構成
         * @return セルコンテント
         */
        private EdbDoc.Container createOutputYearPlans_SetValue(MSet set, int grade, Config config) {
            EdbDoc.Container container = new EdbDoc.Container();
            for (MItem item : set.getItems()) {
                if (item.isEnabled(config.mode)) {
                    // A negative grade marks a void year and gives grey VOID cells; otherwise the
                    // grade is used as the style name.
                    if (grade < 0) {
                        container.add(createVoidCell(set.getItemDisplayValue(item)));
                    } else {
                        container.add(createCell(set.getItemDisplayValue(item), grade));
                    }
                }
            }
            return container;
        }
    }
}
