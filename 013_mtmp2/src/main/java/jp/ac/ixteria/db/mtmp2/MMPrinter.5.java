package jp.ac.ixteria.db.mtmp2;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;

public abstract class MMPrinter<C extends Category> {
	
	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;
	int mtmpVersion;
	
	public static boolean grapher_enable = false;
	
	protected boolean doLink;

	/**************************************************************************
	 * HTML
	 *************************************************************************/
	public static class HTML<C extends Category> extends MMPrinter<C> {

		private static final Attr Attr_width_100 = Attr.Width_p100;
		private static final Style Style_width_10 = Style.v_width("10%");
		private static final Style Style_width_80 = Style.v_width("80%");

		/**
		 * Builds one year's report for a category. pcat, if not null, supplies the values that
		 * this report is highlighted against. suppressHeader drops the category identity rows and
		 * the archive row. Every item looked up by name is used without a null check, so each name
		 * must exist in its set.
		 */
		private EdbDoc.Content createYearReportBody(C cat, int y, boolean suppressHeader, C pcat, Config config) {
			// The return value is discarded here; the storage is fetched again for the heading
			// title later.
			editor.getStorage();
			// Contents are loaded before any set or item is read, for both the category and its
			// comparison category.
			cat.retrieveContent();
			if (pcat != null) pcat.retrieveContent();

			MTMPCommon.CategoryClass cc = cat.getCategoryClass();
			YSet yset = cat.getYSet(y);
			YSet pyset = pcat != null ? pcat.getYSet(y) : null; 
			int catmode = cat.getMode();
			

			
			EdbDoc.Container list = new EdbDoc.Container();



			// The creation date floats right above the main table, and the clearing break keeps
			// the following tables from wrapping beside it.
			MItem item = yset.getItemByName("作成年月日");
			list.add(
					EdbDoc.createTable(Style.v_width("30%"), new Style("float", "right"), new Style("margin-right", "0px"))
							.add(EdbDoc.createTableRow().add(
									EdbDoc.createCell(CellType.Header, Style.v_width("50%")).addText(item.getTitle()),
									EdbDoc.createCell(Style.v_width("50%"), TextAlign.Center).add(createReportBodyContent(item, yset, pyset))
							)),
					
					MyHTML.BR_clear_all
			);
			
			EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);

			if (!suppressHeader) {
				// Index-measure categories show common viewpoint and indicator rows; other
				// categories show mid-term goal and plan rows.
				if (cat.isIndexMeasure()) {
					table.add(
							EdbDoc.createTableRow().add(
									EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
									EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.classCode),
									EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
									)
					);
					
					item = cat.getItemByName("共通観点");
					table.add(
							EdbDoc.createTableRow().add(
									EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
									EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getItemDisplayValue("CVCODE")),
									EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
									)
					);
					
					item = cat.getItemByName("指標");
					table.add(
							EdbDoc.createTableRow().add(
									EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
									EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getItemDisplayValue("ICODE")),
									EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
									)
					);

				} else {
					EdbDoc.Container tr = EdbDoc.createTableRow().add(
							EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
							EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.classCode),
							EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
					);
					// The achievement graph cell spans four rows so it sits beside the header,
					// goal, plan and yearly plan rows.
					if (grapher_enable && mtmpVersion >= 3 && cat.isPlan()) {
						tr.add(
								EdbDoc.createCell(4, 1, Style.v_width("20%"), TextAlign.Center).add(
										createImageLink("../" + cat.getCodeName() + "/" + "achievement" + ".png", "256", "4cm"),
										RawText.NewLine,
										createAchievementRatioContent(cat, y)
										)
								);
					}
					table.add(tr);
					
					item = cat.getItemByName("中期目標");
					table.add(
							EdbDoc.createTableRow().add(
									EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
									EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.code),
									EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
									)
					);

					item = cat.getItemByName("中期計画");
					table.add(
							EdbDoc.createTableRow().add(
									EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
									EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getPCodeName()),
									EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item, y))
									)
					);

				}

			}

			item = yset.getItemByName("年度計画");
			if (item.isEnabled(catmode)) {
				table.add(
						EdbDoc.createTableRow().add(
								EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
								EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getYPCodeName()),
								EdbDoc.createCell(Style_width_80).add(createReportBodyContent(item, yset, pyset))
								)
						);
			}
			
			list.add(table);


			
			
			
			EdbDoc.Container tr = EdbDoc.createTableRow();
			item = yset.getItemByName("責任者");
			tr.add(
					EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
					EdbDoc.createCell(Style.v_width("20%"), TextAlign.Center).add(createReportBodyContent(item, yset, pyset))
					);
			item = yset.getItemByName("担当部署");
			tr.add(
					EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
					EdbDoc.createCell(Style.v_width("30%"), TextAlign.Center).add(createReportBodyContent(item, yset, pyset))
					);
			item = yset.getItemByName("作成者");
			tr.add(
					EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
					EdbDoc.createCell(Style.v_width("20%"), TextAlign.Center).add(createReportBodyContent(item, yset, pyset))
					);
			
			list.add(
					EdbDoc.createTable(Attr_width_100)
					.add(
							tr
							)
			);
			
			// The item order here is the order the sections appear in the report. onlyPlanning
			// limits output to background and content; "役員判定" exists only from version 3 on.
			String outputItems[];
			if (config.onlyPlanning) {
				outputItems = new String[] {
						"背景", "取組内容"
				};
			}
			else if (mtmpVersion >= 3) {
				outputItems = new String[] {
						"背景", "取組内容", "取組状況", "実施事項", "進捗状況", "判断理由", "特記事項", "改善計画", "役員判定", "コメント"
				};
			}
			else {
				outputItems = new String[] {
						"背景", "取組内容", "取組状況", "実施事項", "進捗状況", "判断理由", "特記事項", "改善計画", "コメント"
				};
			}
			for (String s : outputItems) {
				item = yset.getItemByName(s);
				if (item.isEnabled(catmode)) {
					// Status and judgement are short values, shown as a small left-floated box
					// instead of a full-width section.
					if ("進捗状況".equals(s) || "役員判定".equals(s)) {
						list.add(
								EdbDoc.createTable(Style.v_width("20%"), new Style("float", "left"), new Style("margin-left", "0px"))
									.add(
											EdbDoc.createTableRow().add(
													EdbDoc.createCell(CellType.Header, Style.v_width("50%"), TextAlign.Left).addText(item.getTitle()),
													EdbDoc.createCell(Style.v_width("50%"), TextAlign.Center).add(createReportBodyContent(item, yset, pyset))
											)
									),
									MyHTML.BR_clear_all
								);
					}
					else if ("取組内容".equals(s) && cat.isPlan() && config.includeDivisions) {
						EdbDoc.Container cell = EdbDoc.createCell().add(
								createReportBodyContent(item, yset, pyset),
								createDivisionsContent(cat, y, item),
								EdbDoc.Text.NewLine
								);
						list.add(
								EdbDoc.createTable(Attr_width_100)
								.add(
										EdbDoc.createTableRow().add(
												EdbDoc.createCell(CellType.Header, TextAlign.Left).addText(item.getTitle())
												),
										EdbDoc.createTableRow().add(
												cell
												)
										)						
						);
					}
					else {
						list.add(
								EdbDoc.createTable(Attr_width_100)
								.add(
										EdbDoc.createTableRow().add(
												EdbDoc.createCell(CellType.Header, TextAlign.Left).addText(item.getTitle())
												),
										EdbDoc.createTableRow().add(
												EdbDoc.createCell().add(
														createReportBodyContent(item, yset, pyset),
														EdbDoc.Text.NewLine
														)
												)
										)						
						);
					}
				}
			}
			
			
			
			// The archive row belongs to the full report only, not to planning-only or
			// header-suppressed output.
			if (!suppressHeader && !config.onlyPlanning) {
				item = cat.getItemByName("情報管理活用システム");
				list.add(
					EdbDoc.createTable(Attr_width_100).add(
						EdbDoc.createTableRow().add(
								EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
								createType73ArchiveInfo(cat, y).add(Attr.v_width("90%"), TextAlign.Left)
								)
						)
				);
			}
			
			// Achievements appear for mtmpVersion 3 and later, or for older versions only from
			// year index 4 on, since the index arithmetic below would give a negative set index
			// for earlier years.
			if (config.withAchievement && cat.hasAchievement() && (mtmpVersion >= 3 || y >= 4)) {
				int a = y;
				ASet aset = null;
				// From version 3 on there is one achievement set per year and the year index maps
				// straight to the set index.
				if (mtmpVersion >= 3) {
					aset = cat.getASet(a);
				}
				else {
					// Two achievement sets per year: use the later one if it has content
					a = (y - 4) * 2;
					aset = cat.getASet(a + 1);
					if (aset != null && !aset.isEmpty()) {
						a++;
					}
					else {
						aset = cat.getASet(a);
					}
				}
				
				// The comparison set must use the same index a as aset, or highlighted differences
				// would compare unrelated sets.
				ASet paset = pcat != null ? pcat.getASet(a) : null;
					
				list.add(EdbDoc.createHeading(4, "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】" + "（" + cat.getNameOfJAchievement(a) + "）"));
				
				String[] printItems;
				if (mtmpVersion <= 2) {
					printItems = new String[]{
							"実施状況","自己判定","判断理由","向上取組","断念理由",
							"優点","優点根拠","特色点","特色点根拠","改善点",
							"個性伸長","個性伸長根拠","理事判定","コメント", "関連"
					};
				}
				else {
					printItems = new String[]{
							"達成目標","達成率計画","達成率実績","実施状況","自己判定","判断理由","向上取組","断念理由",
							"優点","優点根拠","特色点","特色点根拠","改善点",
							"個性伸長","個性伸長根拠","理事判定","コメント", "関連"
					};
				}
				// aset is dereferenced without a null check, so getASet must return a set for
				// every index reached here.
				for (String s : printItems) {
					item = aset.getItemByName(s);
					if (item.isEnabled(catmode)) {
						// MCItem values render as a small left-floated label box with a clearing
						// break; all other items get a full-width title row over a content row.
						if (item instanceof MCItem) {
							list.add(
									EdbDoc.createTable(Style.v_width("20%"), new Style("float", "left"), new Style("margin-left", "0px"))
										.add(
												EdbDoc.createTableRow().add(
														EdbDoc.createCell(CellType.Header, Style.v_width("50%"), TextAlign.Left).addText(item.getTitle()),
														EdbDoc.createCell(Style.v_width("50%"), TextAlign.Center).add(createReportBodyContent(item, aset, paset))
												)
										),
										MyHTML.BR_clear_all
									);
						}
						else {
							list.add(
									EdbDoc.createTable(Attr_width_100)
									.add(
											EdbDoc.createTableRow().add(
													EdbDoc.createCell(CellType.Header, TextAlign.Left).addText(item.getTitle())
													),
											EdbDoc.createTableRow().add(
													EdbDoc.createCell().add(
															createReportBodyContent(item, aset, paset),
															EdbDoc.Text.NewLine
															)
													)
											)						
							);
						}
					}
				}
			}
			
			
			return list;
		}

		private EdbDoc.Content createReportBodyContent(MItem item, MSet set, MSet pset) {
			// When a comparison set is given, the value is rendered with differences from the
			// previous value highlighted; otherwise as plain text.
			if (pset != null) {
				return createHighlightMValueContent(set.getItemDisplayValue(item), pset.getItemDisplayValue(item));
			}
			else {
				return new EdbDoc.Text(set.getItemDisplayValue(item));
			}
		}
		
		/**
		 * The URL is shown as text, and made a link only when doLink is set.
		 */
		private EdbDoc.Content createType73ArchiveURL(C cat, int y, boolean in) {
			EdbDoc.Content con = new EdbDoc.Text(cat.getType73ResourceURL(y, in));
			if (doLink) con = con.linkTo(cat.getType73ResourceURL(y, in));
			return con;
		}
		
		
	}


}
