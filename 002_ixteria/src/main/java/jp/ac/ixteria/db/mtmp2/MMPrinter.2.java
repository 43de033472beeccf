package jp.ac.ixteria.db.mtmp2;
import java.util.ArrayList;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {

	static class MMRow {
		MMCell[] cells;

		MMRow(MMCell... cs) {
			// The varargs array is stored, not copied, so a caller that passes its own array
			// shares it with this row.
			cells = cs;
		}

		double[] makeWidthArray() {
			// One entry per cell, in cell order; a width of -1 is copied unchanged.
			double[] widths = new double[cells.length];
			for (int c = 0; c < cells.length; ++c) {
				widths[c] = cells[c].width;
			}
			return widths;
		}
	}

	static class MMTable {
		String title = "";
		MMRow header;
		ArrayList<MMRow> contents = new ArrayList<>();

		/**
		 * The header is required: a null header makes makeWidthArray throw a NullPointerException.
		 */
		MMTable(String t, MMRow h, MMRow... rs) {
			title = t;
			header = h;
			for (MMRow r : rs) {
				contents.add(r);
			}
		}

		double[] makeWidthArray() {
			// Column widths come only from the header row, so body rows with more cells do not
			// lengthen the array. For the headers below this gives {20.0, 80.0}.
			return header.makeWidthArray();
		}
	}

	/**
	 * These tables are static and not final, so every printer shares the same instances, and a
	 * reassignment affects all of them.
	 */
	static MMTable AchievementSheet2_description1 =
		new MMTable(
				"",
				new MMRow(
						new MMCell("達成状況判定", 20, 1, 2, EdbDoc.CellAlign.MiddleCenter),
						new MMCell("判断基準", 80, 1, 2, EdbDoc.CellAlign.MiddleCenter)
				),
				new MMRow(
						new MMCell(4, "4", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
						new MMCell("非常に優れている", -1),
						new MMCell("次の２つの条件を満たす場合\n"
								+ "１．計画が実施されている\n"
								+ "２．計画を実施した結果，得られた成果が特筆すべきものである", 30, 1, 1),
						new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n"
								+ "　①教育研究の大きな質の向上\n"
								+ "　②国際的な視点から判断してきわめて高い教育研究水準の実現\n"
								+ "　③個性の伸長への大きな寄与", 50, 1, 1)
				),
				new MMRow(
						new MMCell(3, "3", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
						new MMCell("良好", -1),
						new MMCell("次の２つの条件を満たす場合\n"
								+ "１．計画が実施されている\n"
								+ "２．計画を実施した結果，得られた成果が優れている", -1, 1, 2)
				),
				new MMRow(
						new MMCell(2, "2", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
						new MMCell("おおむね良好", -1),
						new MMCell("次の２つの条件を満たす場合\n"
								+ "１．計画が実施されている\n"
								+ "２．計画を実施した結果，得られた成果が相応である", -1, 1, 2)
				),
				new MMRow(
						new MMCell(1, "1", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
						new MMCell("不十分", -1),
						new MMCell("次のいずれかに該当する場合\n"
								+ "１．計画の実施状況が不十分である\n"
								+ "２．計画は実施されているが，得られた成果が不十分である", -1, 1, 2)
				)
			);

	static MMTable AchievementSheet3_ERSI_description1 =
			new MMTable(
					"",
					new MMRow(
							new MMCell("達成状況判定", 20, 1, 2, EdbDoc.CellAlign.MiddleCenter),
							new MMCell("判断基準", 80, 1, 2, EdbDoc.CellAlign.MiddleCenter)
							),
							new MMRow(
									new MMCell(4, "3", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
									new MMCell("中期計画を実施し，優れた実績を上げている", -1),
									new MMCell("次の２つの条件を満たす場合\n"
											+ "１．計画が実施されている\n"
											+ "２．計画を実施した結果，得られた成果が特筆すべきものである", 30, 1, 1),
									new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n"
											+ "　①教育研究の大きな質の向上\n"
											+ "　②国際的な視点から判断してきわめて高い教育研究水準の実現\n"
											+ "　③個性の伸長への大きな寄与", 50, 1, 1)
									),
									new MMRow(
											new MMCell(3, "2", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
											new MMCell("中期計画を実施している", -1),
											new MMCell("次の２つの条件を満たす場合\n"
													+ "１．計画が実施されている\n"
													+ "２．計画を実施した結果，相応の成果が得られている", -1, 1, 2)
											),
											new MMRow(
													new MMCell(1, "1", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
													new MMCell("中期計画を十分に実施しているとはいえない", -1),
													new MMCell("次のいずれかに該当する場合\n"
															+ "１．計画の実施状況が不十分である\n"
															+ "２．計画は実施されているが，得られた成果が不十分である", -1, 1, 2)
													)
			);

	static MMTable AchievementSheet3_Management_description1 =
			new MMTable(
					"",
					new MMRow(
							new MMCell("達成状況判定", 20, 1, 2, EdbDoc.CellAlign.MiddleCenter),
							new MMCell("判断基準", 80, 1, 2, EdbDoc.CellAlign.MiddleCenter)
							),
							new MMRow(
									new MMCell(4, "IV", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
									new MMCell("中期計画を上回って実施している", -1),
									new MMCell("次の２つの条件を満たす場合\n"
											+ "１．計画が実施されている\n"
											+ "２．計画を実施した結果，得られた成果が特筆すべきものである", 30, 1, 1),
									new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n"
											+ "　①教育研究の大きな質の向上\n"
											+ "　②国際的な視点から判断してきわめて高い教育研究水準の実現\n"
											+ "　③個性の伸長への大きな寄与", 50, 1, 1)
									),
									new MMRow(
											new MMCell(3, "III", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
											new MMCell("中期計画を十分に実施している", -1),
											new MMCell("次の２つの条件を満たす場合\n"
													+ "１．計画が実施されている\n"
													+ "２．計画を実施した結果，相応の成果が得られている", -1, 1, 2)
											),
											new MMRow(
													new MMCell(2, "II", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
													new MMCell("中期計画を十分には実施していない", -1),
													new MMCell("次の２つの条件を満たす場合\n"
															+ "１．計画が実施されている\n"
															+ "２．計画を実施した結果，相応の成果が得られていない", -1, 1, 2)
													),
													new MMRow(
															new MMCell(1, "I", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
															new MMCell("中期計画を実施しているとはいえない", -1),
															new MMCell("次のいずれかに該当する場合\n"
																	+ "１．計画の実施状況が不十分である\n"
																	+ "２．計画は実施されているが，得られた成果が不十分である", -1, 1, 2)
															)
			);

	static MMTable AchievementSheet_description2 =
			new MMTable(
					"",
					new MMRow(
							new MMCell("進捗状況判定", 20, 1, 1, EdbDoc.CellAlign.MiddleCenter),
							new MMCell("判断基準", 80, 1, 1, EdbDoc.CellAlign.MiddleCenter)
							),
							new MMRow(
									new MMCell(4, "IV", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
									new MMCell("年度計画を上回って実施している", -1)
									),
									new MMRow(
											new MMCell(3, "III", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
											new MMCell("年度計画を十分に実施している", -1)
											),
											new MMRow(
													new MMCell(2, "II", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
													new MMCell("年度計画を十分には実施していない", -1)
													),
													new MMRow(
															new MMCell(1, "I", -1, 1, 1, EdbDoc.CellAlign.MiddleCenter),
															new MMCell("年度計画を実施していない", -1)
															)
	);
	static final int GRADEs = 5;
	static final int LEVELs = 5;

	/**
	 *  個性の伸長対応項目があるか
	 */
	protected boolean hasIndividualityAction(C cat) {
		// Stays false when the category has no achievement, or when no set has the item enabled
		// for the category's mode.
		boolean exists = false;
		if (!cat.hasAchievement())
			return false;
		final int catmode = cat.getMode();
		// Scans achievement sets from the last index down to 0, so later sets are checked first;
		// null sets are skipped.
		for (int i = cat.getNumberOfAchievements() - 1; i >= 0; --i) {
			ASet aset = cat.getASet(i);
			if (aset == null)
				continue;
			final MItem it = aset.getItemByName("個性伸長");
			if (it != null && it.isEnabled(catmode)) {
				MValue mv = aset.getItemDisplayValue(it);
				if (mv != null && mv.valueIsValid()) {  // 個性の伸長が有効な回答で記述されているかどうか
					exists = true;
				}
				// The scan stops at the first set, counting from the end, whose display value is
				// valid. An individuality answer in an earlier set counts only if every later set
				// with the item enabled had no valid value.
				if (mv != null && mv.isValid()) {  // 伸長以外で有効な回答で自己評価がなされているなら終了
					break;
				}
				// 伸長以外で有効な回答がないなら，次を参照
			}
		}
		return exists;
	}

	/**
	 * 年度報告書表題（実年度指定）
	 * @param y 年度
	 */
	public String getYearReportTitle(MTMPStorage<C> storage, int mode, int y) {
		String title;
		// Any mode other than 64 and 8, including 4, falls through to the default yearly-plan
		// title.
		switch (mode) {
		case 64:
			title = "共通の観点等に対する《取組状況》";
			break;
		case 8:
			title = "特定の中期計画に依らない《特記事項》";
			break;
		default:
			title = "年度計画 実績報告";
			break;
		}
		title += " "  + storage.getNameOfADJYear(y);
		return title;
	}

	public String getYearReportTitle(MTMPStorage<C> storage, C cat, int y, boolean withCode) {
		String title;
		// The checks run in this order, so a category that is both an index measure and a division
		// gets the index-measure title.
		if (cat.isIndexMeasure()) {
			title = "共通の観点等に対する《取組状況》【" + cat.getNameOfJYear(y) + "】";
		} else if (cat.isSpecialMention()) {
			title = "特定の中期計画に依らない《特記事項》【" + cat.getNameOfJYear(y) + "】";
		} else if (cat.isDivision()) {
			title = "部局等取組状況【" + cat.getNameOfJYear(y) + "】";
		} else {
			title = "年度計画【" + cat.getNameOfJYear(y) + "】実績報告";
		}
		// The division name is added only when the category is divisioned. Otherwise the suffix
		// holds just the code.
		if (withCode) {
			title += "(計画コード: " + cat.getCodeName();
			if (cat.isDivisioned())
				title += "; " + cat.getDivisionName();
			title += ")";
		}
		return title;
	}

	/**
	 * 教育研究活動等実績評価報告書等出力表題（集計年度）(累計版)
	 */
	public String getOutputTitle(MTMPStorage<C> storage, int mode, int years) {
		String title = "";
		if (mode == 64) {
			title += "共通の観点等に対する《取組状況》";
		} else if (mode == 8) {
			title = "特定の中期計画に依らない《特記事項》";
		} else if (mode == 4) {
			title = "部局等取組状況";
		} else {
			title = "中期計画進捗状況";
		}
		// The period name is taken for years - 1; for example, years = 3 asks storage for index 2.
		title += "【" + storage.getNameOfUntilYear(years - 1) + "】";
		return title;
	}

	/**
	 * 教育研究活動等実績評価報告書等出力表題（集計年度，計画）(累計版)
	 */
	public String getOutputTitle(MTMPStorage<C> storage, C cat, int years) {
		String title = "";
		if (cat.isIndexMeasure()) {
			title += "共通の観点等に対する《取組状況》";
		} else if (cat.isSpecialMention()) {
			title = "特定の中期計画に依らない《特記事項》";
		} else if (cat.isDivision()) {
			title = "部局等取組状況";
		} else {
			title = "中期計画進捗状況";
		}
		// The plan code is always appended here; unlike getYearReportTitle, this method has no
		// withCode switch.
		title += "【" + cat.getNameOfUntilYear(years - 1) + "】(計画コード: " + cat.getCodeName();
		if (cat.isDivisioned()) {
			title += "; " + cat.getDivisionName();
		}
		title += ")";
		return title;
	}
}
