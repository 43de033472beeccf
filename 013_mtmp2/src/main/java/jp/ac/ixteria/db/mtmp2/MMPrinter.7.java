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
		MMRow (MMCell... cs) {
			this.cells = cs;
		}
		double[] makeWidthArray () {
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
		MMTable (String t, MMRow h, MMRow... rs) {
			this.title = t;
			this.header = h;
			for (MMRow r : rs) {
				this.contents.add(r);
			}
		}
		double[] makeWidthArray () {
			return header.makeWidthArray();
		}
	}

	static MMTable AchievementSheet_table4 = new MMTable(
			"",
			new MMRow(new MMCell("関連", 20, 1, 1, EdbDoc.CellAlign.MiddleCenter), new MMCell("関連", 80))
			);

	public static class HTML<C extends Category> extends MMPrinter<C> {

		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;

		/**
		 * This renders actual against plan for year y in a single line. The colour is red when
		 * behind plan, cyan when ahead, and green when equal.
		 */
		private EdbDoc.Content createAchievementRatioContent (Category cat, int y) {
			EdbDoc.Container container = new EdbDoc.Container(new EdbDoc.Content[0]);
			double plan = cat.getAchievementRatio(y, "達成率計画");
			double act = cat.getAchievementRatio(y, "達成率実績");
			container.add(new EdbDoc.Text("[実績] " + TextUtility.textFromReal(0, act) + "%"));
			String fgc = "black";
			// The comparison is exact on doubles, so "=" and green appear only when plan and
			// actual are identical. A mere rounding match from textFromReal(0, ...) still shows
			// "<" or ">".
			if (act < plan) {
				container.add(new EdbDoc.Text(" < "));
				fgc = "red";
			} else if (act > plan) {
				container.add(new EdbDoc.Text(" > "));
				fgc = "cyan";
			} else {
				container.add(new EdbDoc.Text(" = "));
				fgc = "green";
			}
			container.add(new EdbDoc.Text(TextUtility.textFromReal(0, plan) + "% [計画]"));
			return container.fgc(fgc);
		}

		private void createAchievementGraph (C cat, boolean withDivision) {
			MTMPStorage<C> storage = editor.getStorage();
			cat.retrieveContent();
			if (!cat.hasAchievement()) {
				return;
			}
			// The graph is built only for version 3 or later, without divisions, with the static
			// grapher switch on, and for plan categories. Any other case does nothing after the
			// content is loaded.
			if (mtmpVersion >= 3 && !withDivision && grapher_enable && cat.isPlan()) {
				String[] achi_years = new String[6];
				double[] achi_plans = new double[6];
				double[] achi_acts = new double[6];
				// All six year slots are always filled. A year with no ASet plots 0.0 for both
				// plan and actual instead of being skipped, so the arrays stay aligned with
				// achi_years.
				for (int y = 0; y < 6; y++) {
					achi_years[y] = cat.getNameOfJYear(y);
					achi_plans[y] = 0.0;
					achi_acts[y] = 0.0;
					ASet aset = cat.getASet(y);
					if (aset != null) {
						achi_plans[y] = cat.getAchievementRatio(y, "達成率計画");
						achi_acts[y] = cat.getAchievementRatio(y, "達成率実績");
					}
				}
				String code = cat.getCodeName();
				String fn = code + "/" + "achievement";
				storage.makeAchievementGraph(fn,
						"中期計画（" + code + "）の達成率", achi_years,
						achi_plans, achi_acts, 150.0);
			}
		}

		private EdbDoc.Content createAchievementSheet (C cat, boolean withDivision, C prev) {
			editor.getStorage();
			cat.retrieveContent();
			int catmode = cat.getMode();
			EdbDoc.Container list = new EdbDoc.Container(new EdbDoc.Content[0]);
			MMPrinter.MMTable mmTable = AchievementSheet_table0;
			// The individuality table is added only when achievements exist. Its mark "○" depends
			// on hasIndividualityAction.
			if (cat.hasAchievement()) {
				list.add(EdbDoc.Text.NewLine,
						new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Left).add(
								EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("20%"),
										EdbDoc.TextSize.p90, jp.ac.ixteria.edb.doc.HTML.Style.Display_inline).add(
										EdbDoc.createTableRow().add(
												super.createCell(EdbDoc.CellType.Header, mmTable.header.cells[0], null)
												.addText(mmTable.header.cells[0].name),
												super.createCell(null, mmTable.header.cells[1], null)
												.addText(hasIndividualityAction(cat) ? "○" : "")
												)
										)
								)
						);
			}

			mmTable = AchievementSheet_table1;
			YSet yset0 = cat.getYSet(0);
			EdbDoc.Container thead = super.createAchievementHeaderRow(mmTable.header, yset0);
			EdbDoc.Container tbody = EdbDoc.createTableBody();
			MMPrinter.MMRow mmRow = mmTable.contents.get(0);
			for (int y = 0; y < 6; y++) {
				EdbDoc.Container tr = EdbDoc.createTableRow();
				YSet yset = cat.getYSet(y);
				String baseBGC = getGradeBGC(cat, yset);
				// A void year overrides the grade colour with grey, so the grey has to be applied
				// after getGradeBGC.
				if (cat.yearIsVoid(y)) {
					baseBGC = "#c0c0c0";
				}
				EdbDoc.Container th = EdbDoc.createCell(EdbDoc.CellType.Header).bgc(baseBGC);
				EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfJYear(y));
				// Void years get no link even when linking is enabled. The "-with-division" suffix
				// is added only when withDivision is set and the category is a plan, or an index
				// measure that has divisions.
				if (!cat.yearIsVoid(y) && doLink) {
					con = con.linkTo("../" + cat.getCodeName()
						+ "/report"
						+ ((cat.isPlan() || (cat.isIndexMeasure() && cat.hasDivisions())) && withDivision ?
								"-with-division" : "")
						+ cat.getKeyOfYear(y) + ".html");
				}
				th.add(con);
				if (yset.isDraft()) {
					th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
				}
				tr.add(th);
				String bgc1 = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
				// Column 0 is the year header cell built above, so data cells start at index 1.
				// Only the 進捗状況 column takes the grade colour; the rest are white, or grey for a
				// void year.
				for (int i = 1; i < mmRow.cells.length; i++) {
					MMPrinter.MMCell mmcell = mmRow.cells[i];
					String name = mmcell.name;
					tr.add(super.createAchievementCell(mmcell, "", yset, prev != null ? prev.getYSet(y) : null, mmcell.name, catmode,
							name.equals("進捗状況") ? baseBGC : bgc1));
				}
				tbody.add(tr);
			}
			MItem item = cat.getItemByName("情報管理活用システム");
			EdbDoc.Container tr = EdbDoc.createTableRow().add(
					EdbDoc.createCell(1, 2, EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("5%"))
					.addText(item.getTitle()),
					super.createType73ArchiveInfo(cat, -1)
					.add(new EdbDoc.ColSpan(mmTable.header.cells.length - 2), EdbDoc.TextAlign.Left)
					);
			tbody.add(tr);
			list.add(EdbDoc.createHeading(4, mmTable.title),
					EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead, tbody));

			if (cat.hasAchievement()) {
				ASet aset0 = cat.getASet(0);
				int achs = cat.getNumberOfAchievements();

				// The v3 column layout is chosen only for plan categories at version 3 or later.
				// Every other case uses the v2 layout.
				mmTable = mtmpVersion >= 3 && cat.isPlan() ? AchievementSheet_table2_v3 : AchievementSheet_table2_v2;
				// This writes the title into a shared static table, so the text persists for later
				// calls and is visible to every printer instance.
				mmTable.title = "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】";
				EdbDoc.Container thead1 = super.createAchievementHeaderRow(mmTable.header, aset0);
				EdbDoc.Container tbody1 = EdbDoc.createTableBody();
				MMPrinter.MMRow mmRow1 = mmTable.contents.get(0);
				for (int a = 0; a < achs; a++) {
					EdbDoc.Container tr1 = EdbDoc.createTableRow();
					ASet aset = cat.getASet(a);
					String baseBGC = getLevelBGC(cat, aset);
					if (cat.achievementIsVoid(a)) {
						baseBGC = "#c0c0c0";
					}
					EdbDoc.Container th = EdbDoc.createCell(EdbDoc.CellType.Header).bgc(baseBGC);
					th.addText(cat.getNameOfJAchievement(a));
					if (aset.isDraft()) {
						th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
					}
					tr1.add(th);
					String bgc1 = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
					for (int i = 1; i < mmRow1.cells.length; i++) {
						MMPrinter.MMCell mmcell = mmRow1.cells[i];
						String name = mmcell.name;
						tr1.add(super.createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode,
								name.equals("自己判定") ? getLevelBySelfBGC(cat, aset) : bgc1));
					}
					tbody1.add(tr1);
				}
				list.add(EdbDoc.createHeading(4, mmTable.title),
						EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead1, tbody1));

				mmTable = AchievementSheet_table3;
				EdbDoc.Container thead2 = super.createAchievementHeaderRow(mmTable.header, aset0);
				EdbDoc.Container tbody2 = EdbDoc.createTableBody();
				for (int a = 0; a < achs; a++) {
					EdbDoc.Container tr1 = EdbDoc.createTableRow();
					ASet aset = cat.getASet(a);
					String baseBGC = getLevelBGC(cat, aset);
					if (cat.achievementIsVoid(a)) {
						baseBGC = "#c0c0c0";
					}
					// The header spans two rows, covering the 理事判定 row and the 根拠資料 row added
					// below. This is why the second row starts data cells at index 1 with no
					// header of its own.
					EdbDoc.Container th = EdbDoc.createCell(2, 1, EdbDoc.CellType.Header).bgc(baseBGC);
					th.addText(cat.getNameOfJAchievement(a));
					if (aset.isDraft()) {
						th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
					}
					tr1.add(th);
					String bgc1 = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
					// 1行目: 理事判定
					MMPrinter.MMRow mmRow2 = mmTable.contents.get(0);
					for (int i = 1; i < mmRow2.cells.length; i++) {
						MMPrinter.MMCell mmcell = mmRow2.cells[i];
						String name = mmcell.name;
						tr1.add(super.createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode,
								name.equals("理事判定") ? getLevelByDirectorBGC(cat, aset) : bgc1));
					}
					tbody2.add(tr1);
					// 2行目: 根拠資料
					mmRow2 = mmTable.contents.get(1);
					tr1 = EdbDoc.createTableRow();
					for (int i = 1; i < mmRow2.cells.length; i++) {
						MMPrinter.MMCell mmcell = mmRow2.cells[i];
						// Null cells in the second content row are skipped, so that row can have
						// fewer cells than the header.
						if (mmcell != null) {
							tr1.add(super.createAchievementCell(mmcell, "【根拠資料】", aset, prev != null ? prev.getASet(a) : null,
									mmcell.name, catmode, bgc1));
						}
					}
					tbody2.add(tr1);
				}
				list.add(EdbDoc.createHeading(4, mmTable.title),
						EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead2, tbody2));

				mmTable = AchievementSheet_table4;
				MItem it = aset0.getItemByName(mmTable.header.cells[0].name);
				EdbDoc.Container th = super.createCell(EdbDoc.CellType.Header, mmTable.header.cells[0], null)
						.addText(it != null ? it.getTitle() : "");
				EdbDoc.Container td = super.createCell(null, mmTable.header.cells[1], "white");
				// 最後の達成度から遡り、有効な値が見つかるまで追加する
				for (int a = cat.getNumberOfAchievements() - 1; a >= 0; a--) {
					ASet aset = cat.getASet(a);
					if (aset != null) {
						it = aset.getItemByName(mmTable.header.cells[1].name);
						if (it != null && it.isEnabled(catmode)) {
							MValue mv = aset.getItemDisplayValue(it);
							td.add(super.createReportBodyContent(it, aset, prev != null ? prev.getASet(a) : null));
							if (mv != null && mv.isValid()) {
								break;
							}
						}
					}
				}
				list.add(EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90)
						.add(EdbDoc.createTableRow().add(th, td)));
				return list;
			}
			return list;
		}

		@Override
		public boolean printOutput (C cat, int years, int achievements, MMPrinter.Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			cat.retrieveContent();
			cat.getCategoryClass();
			EdbDoc.Container container = super.createContainer(-1);
			container.add(super.createHeader(getOutputTitle(storage, cat, years)
					+ (makeHistory ? " (変更履歴)" : ""), false, null));
			if (doLink) {
				EdbDoc.Container div = super.createLinktoDivision()
						.add(super.createLinkToHierarchy(cat, "", 48, -1, config.withDivision, makeHistory));
				// Links to other media are offered only in the normal view, not in the history
				// view.
				if (!makeHistory) {
					div.add(super.createLinkToOtherMedia(192));
				}
				container.add(div);
			}
			EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
			div.add(super.createCategoryHierarchyContent(cat, true, true));
			container.add(div);
			if (!makeHistory) {
				div.add(super.createOutputYearPlans(cat, years, achievements, config.withDivision, null));
			} else {
				// 最新から順に、各版を一つ前の版と比較して出力する
				List<String> histories = cat.retrieveContentHistory();
				int history = 0;
				// Each pass removes the newest remaining version and pairs it with the next older
				// one (p), so changes show against the version before. The oldest version gets a
				// null p and nothing to compare with.
				while (histories.size() > 0) {
					String h = histories.remove(0);
					C c = Category.getPast(cat, h);
					C p = histories.size() > 0 ? Category.getPast(cat, histories.get(0)) : null;
					ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault());
					EdbDoc.Container h2 = EdbDoc.createHeading(2);
					EdbDoc.Container div2 = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
					// Only the first pass (history 0) is the newest version and stays visible.
					// Every older version gets a toggle button and a division hidden by default,
					// keyed by a unique id "history-N".
					if (history == 0) {
						h2.addText("最新 (" + getDateString(zdt) + ")");
					} else {
						h2.addText("変更履歴 (" + getDateString(zdt) + ")");
						h2.add(super.createBlockOnOffButton("history-" + history));
						div2.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-" + history),
								jp.ac.ixteria.edb.doc.HTML.Style.Display_none);
					}
					container.add(h2);
					container.add(div2.add(super.createOutputYearPlans(c, years, achievements, config.withDivision, p)));
					history++;
				}
			}
			// Divisions that config excludes are skipped. Each printed division links to its own
			// state page when linking is enabled.
			for (C d : Category.getDivisions(cat)) {
				if (!config.toBePrinted(d)) {
					continue;
				}
				EdbDoc.Content con = new EdbDoc.Text(getOutputTitle(storage, d, years));
				if (doLink) {
					con = con.linkTo("../" + d.getCodeName() + "/state.html");
				}
				container.add(con.enclosedBy(EdbDoc.CT.Heading2),
						super.createOutputYearPlans(d, years, achievements, config.withDivision, null)
						.enclosedBy(EdbDoc.CT.Division, Attr_class_contents));
			}
			container.add(super.createFooter());
			container.print(doc);
			return true;
		}
	}

}

/* end of MMPrinter.java */
