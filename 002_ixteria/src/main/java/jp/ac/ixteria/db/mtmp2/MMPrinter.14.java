package jp.ac.ixteria.db.mtmp2;

import java.awt.Color;
import java.util.ArrayList;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CellAlign;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * Prints the contents of categories through ep. Subclasses choose the output format.
 */
public abstract class MMPrinter<C extends Category> {
	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;
	EdbPrint ep;
	int mtmpVersion;

	public static class DOCX<C extends Category> extends MMPrinter<C> {
		private MyDOCX myDOCX;

		/**
		 * These are background colours indexed by grade, so getGrade must return 0–4.
		 */
		static final int[] GradeBGC = new int[] { 0xf0f0f0, 0xffe0e0, 0xffffc0, 0xe0ffe0, 0xc0ffff };

		@Override
		public boolean printYearReport(C _cat, int y, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			int catmode = _cat.getMode();
			final C cat = _cat;
			cat.retrieveContent();

			boolean printed = false;
			// A void year prints no report for this category itself, but its divisions are still
			// considered below.
			if (!cat.yearIsVoid(y)) {
				MTMPCommon.CategoryClass cc = cat.getCategoryClass();
				Color grayColor = new Color(0xf0f0f0);

				YSet yset = cat.getYSet(y);
				int grade = getGrade(cat, yset);
				// The grade colour replaces the default gray for every label cell in this report.
				grayColor = new Color(GradeBGC[grade]);
				{
					{
						EdbDoc.Container ct = EdbDoc.createTable(
							new EdbDoc.TableWidth(100.0, new double[] { 70.0, 15.0, 15.0 }), new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0, null)
						);
						EdbDoc.Container cell = EdbDoc.createCell(new EdbDoc.AttributeSpi[] {
							EdbDoc.TextSize.p150, new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0, null)
						});
						cell.add(EdbDoc.createBlock(getYearReportTitle(storage, cat, y, false)));
						// Draft year sets get a red " (案)" mark after the title.
						if (yset.isDraft()) {
							cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
						}
						cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0, Color.WHITE));
						cell.add(CellAlign.MiddleCenter);
						ct.add(EdbDoc.createTableRow()
							.add(cell,
								createYearReport_item(yset, "作成年月日", CellAlign.MiddleCenter, grayColor, CellAlign.MiddleCenter, null, new jp.ac.ixteria.edb.doc.DOCX.CellBorder(1.0, Color.BLACK)))
						);
						ep.print(ct);
					}
					ep.print(MyDOCX.ThinLine);
				}

				MItem item;
				// 項目一覧の表を出力する
				{
					EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 10.0, 10.0, 80.0 }), EdbDoc.TableAlign.Center);
					EdbDoc.Container tableRow = EdbDoc.createTableRow();
					tableRow.add(
						createCell("項目", CellAlign.MiddleCenter, grayColor),
						createCell(cc.classCode, CellAlign.MiddleCenter, null),
						createCell(cc.classTitle, CellAlign.MiddleBoth, null)
					);
					table.add(tableRow);
					// Index-measure categories show viewpoint and index rows instead of the
					// goal/plan rows.
					if (cat.isIndexMeasure()) {
						item = cat.getItemByName("共通観点");
						tableRow = EdbDoc.createTableRow();
						tableRow.add(
							createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor),
							createCell(cat.getItemDisplayValue("CVCODE"), CellAlign.MiddleCenter, null),
							createCell(cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null)
						);
						table.add(tableRow);
						item = cat.getItemByName("指標");
						tableRow = EdbDoc.createTableRow();
						tableRow.add(
							createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor),
							createCell(cat.getItemDisplayValue("ICODE"), CellAlign.MiddleCenter, null),
							createCell(cat.getItemDisplayValue(item, y), CellAlign.MiddleBoth, null)
						);
						table.add(tableRow);
					} else {
						item = cat.getItemByName("中期目標");
						tableRow = EdbDoc.createTableRow();
						tableRow.add(
							createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor),
							createCell(cc.code, CellAlign.MiddleCenter, null),
							createCell(cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null)
						);
						table.add(tableRow);
						item = cat.getItemByName("中期計画");
						tableRow = EdbDoc.createTableRow();
						tableRow.add(
							createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor),
							createCell(cat.getPCodeName(), CellAlign.MiddleCenter, null),
							createCell(cat.getItemDisplayValue(item, y), CellAlign.MiddleBoth, null)
						);
						table.add(tableRow);
						item = yset.getItemByName("年度計画");
						// The 年度計画 row appears only when that item is enabled for the category's
						// mode.
						if (item.isEnabled(catmode)) {
							tableRow = EdbDoc.createTableRow();
							tableRow.add(
								createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor),
								createCell(cat.getYPCodeName(), CellAlign.MiddleCenter, null),
								createCell(yset.getItemDisplayValue(item), CellAlign.MiddleBoth, null)
							);
							table.add(tableRow);
						}
					}
					ep.print(table);
					ep.print(MyDOCX.ThinLine);
				}

				// 責任者・担当部署・作成者欄を出力する
				{
					ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 10.0, 20.0, 10.0, 30.0, 10.0, 20.0 }))
						.add(EdbDoc.createTableRow()
							.add(
								createYearReport_item(yset, "責任者", CellAlign.MiddleCenter, grayColor, CellAlign.MiddleCenter, null),
								createYearReport_item(yset, "担当部署", CellAlign.MiddleCenter, grayColor, CellAlign.MiddleLeft, null),
								createYearReport_item(yset, "作成者", CellAlign.MiddleCenter, grayColor, CellAlign.MiddleCenter, null)
							)
						)
					);
					ep.print(MyDOCX.ThinLine);
				}

				// 背景を出力する
				{
					item = yset.getItemByName("背景");
					if (item.isEnabled(catmode)) {
						ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
							.add(createYearReport_item2(yset, "背景",
								 CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
						);
						ep.print(MyDOCX.ThinLine);
					}
				}

				// 取組内容を出力する
				{
					item = yset.getItemByName("取組内容");
					if (item.isEnabled(catmode)) {
						EdbDoc.Container ct = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }));
						// Division contents are appended under the main text only for plan
						// categories when the config asks for them.
						if (cat.isPlan() && config.includeDivisions) {
							EdbDoc.Container con = new EdbDoc.Container(
								new EdbDoc.Text(yset.getItemDisplayValue(item).getText()),
								createDivisionsContent(cat, y, item),
								EdbDoc.Text.NewLine
							);
							EdbDoc.Content cont = createYearReport_item2(yset, "取組内容", con, CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null);
							ct.add(cont);
						} else {
							ct.add(createYearReport_item2(yset, "取組内容", CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null));
						}
						ep.print(ct);
						ep.print(MyDOCX.ThinLine);
					}
				}

				// Planning-only output stops after 取組内容. The report still counts as printed.
				if (!config.onlyPlanning) {
					// 取組状況を出力する
					{
						item = yset.getItemByName("取組状況");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
								.add(createYearReport_item2(yset, "取組状況",
									CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					// 実施事項を出力する
					{
						item = yset.getItemByName("実施事項");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
								.add(createYearReport_item2(yset, "実施事項",
									CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					// 進捗状況を出力する
					{
						item = yset.getItemByName("進捗状況");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(20.0, new double[] { 50.0, 50.0, }))
								.add(EdbDoc.createTableRow().add(
									createYearReport_item(yset, "進捗状況", CellAlign.MiddleCenter, grayColor, CellAlign.MiddleCenter, null)
								))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					// 判断理由を出力する
					{
						item = yset.getItemByName("判断理由");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
								.add(createYearReport_item2(yset, "判断理由",
									CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					// 特記事項を出力する
					{
						item = yset.getItemByName("特記事項");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
								.add(createYearReport_item2(yset, "特記事項",
									CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					// 改善計画を出力する
					{
						item = yset.getItemByName("改善計画");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
								.add(createYearReport_item2(yset, "改善計画",
									CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					// 役員判定を出力する
					if (mtmpVersion >= 3) {
						item = yset.getItemByName("役員判定");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(30.0, new double[] { 70, 30, }))
								.add(EdbDoc.createTableRow().add(
									createYearReport_item(yset, "役員判定", CellAlign.MiddleCenter, grayColor, CellAlign.MiddleCenter, null)
								))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					// コメントを出力する
					{
						item = yset.getItemByName("コメント");
						if (item.isEnabled(catmode)) {
							ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
								.add(createYearReport_item2(yset, "コメント",
									CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
							);
							ep.print(MyDOCX.ThinLine);
						}
					}

					//情報管理活用システム
					ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 10.0, 90, }))
						.add(EdbDoc.createTableRow()
						    .add(createYearReport_type73archive(cat, "情報管理活用システム", CellAlign.TopLeft,
							    grayColor, CellAlign.TopBoth, null, y))));
					ep.print(MyDOCX.ThinLine);

				}
				printed = true;

				// 達成状況を出力する
				if (config.withAchievement && cat.hasAchievement() && (mtmpVersion >= 3 || y >= 4)) {
					int a = y;
					ASet aset = null;
					if (mtmpVersion >= 3) {
						aset = cat.getASet(a);
					} else {
						// 年度の後半の達成状況に内容があればそちらを使う
						a = (y - 4) * 2;
						aset = cat.getASet(a + 1);
						if (aset != null && !aset.isEmpty()) {
							a++;
						} else {
							aset = cat.getASet(a);
						}
					}
					// This checks a after any increment, so it tests the set that was actually
					// chosen, not necessarily (y-4)*2.
					if (!cat.achievementIsVoid(a)) {
						print(EdbDoc.createParagraph()
							.add(new EdbDoc.Text("【" + editor.getStorage().getTermTitleOfMTMP()
								+ "全体に係る（現時点の）状況】（" + cat.getNameOfJAchievement(a) + "）"))
						);
						String[] printItems;
						// Versions up to 2 have no target or rate items, so their list starts at
						// 実施状況.
						if (mtmpVersion <= 2) {
							printItems = new String[] {
								"実施状況", "自己判定", "判断理由", "向上取組", "断念理由",
								"優点", "優点根拠", "特色点", "特色点根拠", "改善点",
								"個性伸長", "個性伸長根拠", "理事判定", "コメント", "関連",
							};
						} else {
							printItems = new String[] {
								"達成目標", "達成率計画", "達成率実績",
								"実施状況", "自己判定", "判断理由", "向上取組", "断念理由",
								"優点", "優点根拠", "特色点", "特色点根拠", "改善点",
								"個性伸長", "個性伸長根拠", "理事判定", "コメント", "関連",
							};
						}
						for (String name : printItems) {
							item = aset.getItemByName(name);
							if (item.isEnabled(catmode)) {
								// Choice items print as a narrow two-column label/value row (35%
								// width). All other items get a full-width block.
								if (item instanceof MCItem) {
									ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(35.0, new double[] { 50.0, 50.0, }))
										.add(EdbDoc.createTableRow().add(
											createYearReport_item(aset, name, CellAlign.MiddleCenter, grayColor, CellAlign.MiddleCenter, null)
										))
									);
									ep.print(MyDOCX.ThinLine);
								} else {
									ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 100.0, }))
										.add(createYearReport_item2(aset, name,
											CellAlign.TopLeft, grayColor, CellAlign.TopBoth, null))
									);
									ep.print(MyDOCX.ThinLine);
								}
							}
						}
					}
				}
			}
			// Divisions are printed recursively even when this category's own year is void. A page
			// break is inserted only once something has been printed, so the first division never
			// starts with a blank page.
			for (C d : Category.getDivisions(cat)) {
				if (d.yearIsVoid(y)) {
					continue;
				} else if (!config.toBePrinted(d)) {
					continue;
				}
				if (printed) {
					newPage();
				}
				print(new EdbDoc.Text(getYearReportTitle(storage, d, y, true)));
				// The division title is flushed before the recursive call writes the division's
				// own report.
				myDOCX.flush();
				printYearReport(d, y, config);
				// This is set regardless of what the recursive call returns, because the title has
				// already been printed.
				printed = true;
			}
			return printed;
		}

		private void printCategoryHierarchy(C cat, boolean wantChargerForFinerCatgoryls) {
			MTMPCommon.CategoryClass cc = cat.getCategoryClass();
			Color grayColor = new Color(0xf0f0f0);

			EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 10.0, 10.0, 70.0, 10.0, }));
			// この項目の上位項目についての分類コード，分類名を表示する。
			ArrayList<MTMPCommon.CategoryClass> cclist = new ArrayList<>();
			// This walks up the ancestors but skips the root, which has no parent. Inserting at
			// index 0 lists them top-down. For a chain cat→P1→P2→root, cclist becomes [P2, P1].
			for (C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)) {
				if (cat0.parent != null) {
					cclist.add(0, cat0.getCategoryClass());
				}
			}
			for (MTMPCommon.CategoryClass c : cclist) {
				String itname = "項目";
				// Only levels 0–3 have their own labels; any deeper level keeps the generic "項目".
				switch(c.level) {
					case 0:	itname = "分野"; break;
					case 1:	itname = "大項目"; break;
					case 2:	itname = "中項目"; break;
					case 3:	itname = "小項目"; break;
					default: break;
				}
				table.add(EdbDoc.createTableRow().add(
					createCell(itname, CellAlign.MiddleCenter, grayColor),
					createCell(c.classCode, CellAlign.MiddleCenter, null),
					createCell(1, 2, c.classTitle, CellAlign.MiddleBoth, null)
				));
			}
			if (cat.isIndexMeasure()) {
				MItem item = cat.getItemByName("共通観点");
				table.add(EdbDoc.createTableRow().add(
					createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor),
					createCell(cat.getItemDisplayValue("CVCODE"), CellAlign.MiddleCenter, null),
					createCell(1, 2, cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null)
				));
				item = cat.getItemByName("指標");
				table.add(EdbDoc.createTableRow().add(
					createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor),
					createCell(cat.getItemDisplayValue("ICODE"), CellAlign.MiddleCenter, null),
					createCell(1, 2, cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null)
				));
			} else {
				EdbDoc.Container tableRow;
				MItem item;
				tableRow = EdbDoc.createTableRow();
					item = cat.getItemByName("中期目標");
					tableRow.add(createCell("小項目", CellAlign.MiddleCenter, grayColor));
					tableRow.add(createCell(cc.code, CellAlign.MiddleCenter, null));
					// With the charger column, the row uses all four widths (10/10/70/10) and the
					// last cell is the 担当部署 header. Without it, the value spans the last two
					// columns.
					if (wantChargerForFinerCatgoryls) {
						tableRow.add(createCell(cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null));
						tableRow.add(createCell("担当部署", CellAlign.MiddleCenter, grayColor));
					} else {
						tableRow.add(createCell(1, 2, cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null));
					}
				table.add(tableRow);
				tableRow = EdbDoc.createTableRow();
					item = cat.getItemByName("中期計画");
					tableRow.add(createCell(item.getTitle(), CellAlign.MiddleCenter, grayColor));
					tableRow.add(createCell(cat.getPCodeName(), CellAlign.MiddleCenter, null));
					if (wantChargerForFinerCatgoryls) {
						tableRow.add(createCell(cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null));
						{
							// 最も新しい年度の有効な担当部署を探す
							MValue mv = null;
							// This scans years 5 down to 0, so the newest valid charger wins. If
							// no year has a valid value, mv keeps the last value seen (possibly
							// invalid) or stays null.
							for (int y = 5; y >= 0; --y) {
								YSet yset = cat.getYSet(y);
								if (yset != null) {
									item = yset.getItemByName("担当部署");
									if (item != null) {
										mv = yset.getItemDisplayValue(item);
										if (mv != null && mv.isValid()) {
											break;
										}
									}
								}
							}
							tableRow.add(createCell(mv, CellAlign.MiddleCenter, null));
						}
					} else {
						tableRow.add(createCell(1, 2, cat.getItemDisplayValue(item), CellAlign.MiddleBoth, null));
					}
				table.add(tableRow);
			}
			ep.print(table);
		}

		/**
		 * The header falls back to the raw name when there is no set or no item by that name.
		 */
		private EdbDoc.Content createAchievementHeaderCell(MMCell mmcell, MSet set, String name, Color bgc) {
			String text = name;
			if (set != null) {
				final MItem it = set.getItemByName(name);
				if (it != null) {
					text = it.getTitle();
				}
			}
			return createCell(mmcell, bgc).addText(text);
		}
	}
}
