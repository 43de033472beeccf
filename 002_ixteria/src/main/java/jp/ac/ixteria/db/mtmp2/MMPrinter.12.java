package jp.ac.ixteria.db.mtmp2;
import static jp.ac.ixteria.edb.EdbDoc.CT.Division;
import static jp.ac.ixteria.edb.EdbDoc.CT.TableBody;
import static jp.ac.ixteria.edb.EdbDoc.CT.TableHead;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RowSpan;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;

/**
 * 中期目標管理に関する情報を出力
 */
public abstract class MMPrinter<C extends Category> {
	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;
	
	protected boolean doLink;

	public static class HTML<C extends Category> extends MMPrinter<C> {
		/******************************************************** マークアップ用 **/
		private final static Attr		Attr_class_contents	= Attr.Class_contents;
		private final static Attr		Attr_width_100		= Attr.Width_p100;
		private final static Style		Style_padding_2px	= new Style("padding", "2px");
		
		/**
		 * Row background colours indexed by grade. Index 0 is applied to data rows whose first
		 * cell spans several rows.
		 */
		final static String[]			GradeBGC			= new String[] {"#f0f0f0", "#ffe0e0", "#ffffc0", "#e0ffe0", "#c0ffff"};
		
		/** 担当者・ユーザID対応表HTMLを参考資料出力する。
		 * @return 正常に生成できたらtrue
		 */
		@Override
		public boolean printMaintainer() {
			MTMPStorage<C> storage = editor.getStorage();
			Maintainer maintainer = Maintainer.retrieveMaintainer(storage);
			EdbDoc.Container container = createContainer(-1);
			container.add(createHeader("中期目標・中期計画 担当者-USER 対応表", false, null));
			
			if(doLink)
				container.add(createLinktoDivision().add(createLinkToHierarchy(null, null, 0, 0, false, false), createLinkToOtherMedia(128)));
			
			UDict dict = maintainer.maintainers;
			EdbDoc.Container thead = new EdbDoc.Container();
			thead.add(EdbDoc.createCell("担当者", CellType.Header, Attr.v_width("25%")), EdbDoc.createCell("USER", CellType.Header, Attr.v_width("75%")));
			EdbDoc.Container tbody = new EdbDoc.Container();
			for(String n : dict.getSortedKeyList()) {
				EdbDoc.Container user = new EdbDoc.Container();
				for(UReference u : dict.getNodeObjectList(UReference.class, n)) {
					user.delimit(new EdbDoc.Text("，"), RawText.NewLine);
					EdbEID eid = MTMPCommon.reference2eid(u);
					user.add(new EdbDoc.Text(edb.getCaption(eid).getMain()).linkTo(EDB.createWebBrowserURL(eid), Attr.Target_blank, Attribute.NoWrap));
				}
				tbody.add(EdbDoc.createTableRow().add(EdbDoc.createCell(n, TextWeight.Bold), EdbDoc.createCell(user)));
			}
			container.add(EdbDoc.createTable(Attr_width_100).add(thead.enclosedBy(TableHead), tbody.enclosedBy(TableBody)).enclosedBy(Division, Attr_class_contents));
			
			container.add(createFooter());
			container.print(doc);
			return true;
		}
		private EdbDoc.Content createDirectors(Maintainer maintainers, String anc) {
			List<UReference> directors = maintainers.getDirectors();
			EdbDoc.Container dl = EdbDoc.createListing(ListingType.Definition);
			dl.add(EdbDoc.createDefinitionTerm(Attr.v_id(anc)).addText("(DIRECTOR)…"));
			EdbDoc.Container dd = EdbDoc.createDefinitionDescription(TextSize.p85);
			EdbDoc.Container obj = null;
			for(UReference ur : directors) {
				// After the first director, a comma is appended to the previous name before the
				// line break. This way the last name carries no trailing comma.
				if(obj != null) {
					obj.addText("，");
					dd.add(RawText.NewLine);
				}
				dd.add(obj = new EdbDoc.Text(getCaption(ur).getMain()).add(Attribute.NoWrap));
			}
			dl.add(dd);
			return dl;
		}

		/** リンク配置図HTMLを参考資料出力する。
		 * @return 正常に生成できたらtrue
		 */
		@Override
		public boolean printLinkIndex() {
			MTMPStorage<C> storage = editor.getStorage();
			try {
				EdbDoc.Container container = createContainer(-1);
				container.add(createHeader("中期目標・中期計画 進捗状況・実績報告 (中期計画毎)", false, null));
				
				// 目次
				container.add(EdbDoc.createHeading(2, "目次"));
				EdbDoc.Container dl = EdbDoc.createListing(ListingType.Definition);
				for(C c : editor.getMaster().getTopCategories())
					dl.add(createLinkIndexTOC(c, 0));
				container.add(new EdbDoc.Container(Division, Attr_class_contents).add(dl));
				
				// 本表
				container.add(EdbDoc.createHeading(2, "中期目標・中期計画 進捗状況・実績報告 (中期計画毎)"));
				EdbDoc.Container thead = EdbDoc.createTableHead().add(EdbDoc.createTableRow().add(
						EdbDoc.createCell(CellType.Header, Style.v_width("15%")).addText("中期目標"), EdbDoc.createCell(CellType.Header, Style.v_width("20%")).addText("中期計画"),
						EdbDoc.createCell(CellType.Header, Attribute.NoWrap).addText("計画コード"), EdbDoc.createCell(CellType.Header, Style.v_width("15%"), Attribute.NoWrap).addText("担当者"),
						EdbDoc.createCell(CellType.Header, Attribute.NoWrap).addText("進捗状況"), EdbDoc.createCell(CellType.Header, Attribute.NoWrap).addText("実績報告"), EdbDoc.createCell(CellType.Header, Attribute.NoWrap).addText("編集"),
						EdbDoc.createCell(CellType.Header, Style.v_width("20%"), Attribute.NoWrap).addText("編集可能ユーザ")));
				EdbDoc.Container tbody = EdbDoc.createTableBody();
				Maintainer maintainers = new Maintainer(storage);
				for(C c : editor.getMaster().getTopCategories())
					tbody.add(createLinkIndexBody(c, null, maintainers));
				container.add(new EdbDoc.Container(Division, Attr_class_contents).add(EdbDoc.createTable(Attr_width_100).add(thead, tbody), createDirectors(maintainers, "director")));
				
				container.add(createFooter());
				container.print(doc);
				return true;
			} catch(UTLFException ex) {
				edb.trace(ex);
				return false;
			}
		}
		private String getLinkIndexAnchor(C cat) {
			MTMPCommon.CategoryClass cc = cat.getCategoryClass();
			MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
			String name = cc.classCode;
			// With class code "A" and number 3 the anchor is "A-3". Without a valid class code it
			// is just the number.
			if(TextUtility.textIsValid(name))
				name += "-";
			name += mv.getNumberOfNumberedText();
			return name;
		}
		private EdbDoc.Container createLinkIndexTOC(C cat, int layer) {
			EdbDoc.Container list = new EdbDoc.Container();
			EdbDoc.Container dt =  EdbDoc.createDefinitionTerm();
			String name = getLinkIndexAnchor(cat);
			MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
			dt.add(new EdbDoc.Text(mv).linkTo("#" + name));
			// Children are listed only if at least one non-yearly child has a numbered 中期目標. The
			// loop stops at the first such child, and then every child is recursed into.
			boolean hasChild = false;
			for(C c : Category.getChildren(cat)) {
				if(!c.isYearly()) {
					mv = c.getItemDisplayValue(c.getItemByName("中期目標"));
					if(mv.isNumbered())
						hasChild = true;
				}
				if(hasChild)
					break;
			}
			list.add(dt);
			ArrayList<EdbDoc.Content> l_children = new ArrayList<>();
			if(hasChild)
				for(C c : Category.getChildren(cat))
					l_children.add(createLinkIndexTOC(c, layer + 1));
			if(cat.hasSpecialMentions())
				l_children.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("《特記事項》").linkTo("#" + name + "-sm")));
			if(cat.hasCommonViews())
				l_children.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("《共通の観点等》").linkTo("#" + name + "-cv")));
			if(!l_children.isEmpty())
				list.add(EdbDoc.createDefinitionDescription().add(EdbDoc.createListing(ListingType.Definition).add(l_children)));
			return list;
		}
		private List<EdbDoc.Container> createLinkIndexBody(C cat, EdbDoc.Container tr, Maintainer maintainers) {
			ArrayList<EdbDoc.Container> list = new ArrayList<EdbDoc.Container>();
			EdbDoc.Container td_rowspan = null;
			// This must match the eight header columns built in printLinkIndex, so full-width
			// cells span the whole table.
			int fullcolsize = 8;
			String anc = getLinkIndexAnchor(cat);
			// A top category becomes a full-width bold heading row carrying the anchor used by the
			// table of contents. The row is closed so that children start new rows.
			if(cat.parent == null) {
				MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
				if(tr == null)
					tr = EdbDoc.createTableRow();
				tr.add(EdbDoc.createCell(1, fullcolsize, Attr.v_id(anc), TextSize.p120, TextWeight.Bold).addText(mv));
				list.add(tr);
				tr = null;
			} else if(cat.isCommonView()) {
				MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
				if(tr == null)
					tr = EdbDoc.createTableRow();
				tr.add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).fgc("purple").addText("《共通観点等》").addText(mv));
				list.add(tr);
				tr = null;
			} else if(cat.isIndex()) {
				MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
				if(tr == null)
					tr = EdbDoc.createTableRow().bgc(GradeBGC[0]);
				tr.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).fgc("purple").bgc("white").addText("《指標》").addText(mv));
			} else if(!cat.isYearly()) {
				MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
				// A row handed down by the parent is closed here as a row of its own. This
				// category then starts a fresh row instead of adding cells to it.
				if(tr != null) {
					list.add(tr);
					tr = null;
				}
				if(tr == null)
					tr = EdbDoc.createTableRow();
				if(mv.isNumbered()) {
					tr.add(EdbDoc.createCell(1, fullcolsize, Attr.v_id(anc), TextWeight.Bold).addText(mv));
					list.add(tr);
					tr = null;
				} else {
					tr.bgc(GradeBGC[0]);
					tr.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(mv));
				}
			} else {
				if(tr == null)
					tr = EdbDoc.createTableRow().bgc(GradeBGC[0]);
				Container td = EdbDoc.createCell(TextAlign.Top);
				if(cat.isPlan()) {
					// A plan nested under another plan gets an empty cell, so only the outermost
					// plan shows its caption and link.
					if(!cat.parent.isPlan())
						td.add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state-with-division.html", cat.getItemDisplayValue(cat.getItemByName("中期計画")), true));
					else
						td.addText("");
				} else {
					Content con = new Text(cat.getDivisionName());
					// Special mentions are shown in maroon and index measures in purple; other
					// divisions keep the default colour.
					if(cat.isSpecialMention())
						con = con.fgc("maroon");
					else if(cat.isIndexMeasure())
						con = con.fgc("purple");
					td.add(TextAlign.Right).bgc("white").addText("(").add(con).addText(")");
				}
				tr.add(td);
				tr.add(EdbDoc.createCell(TextAlign.Center, Attribute.NoWrap).add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state.html", cat.getCodeName(), true)));
				tr.add(createChargersCell(cat.dict.getObjectList(UString.class, cat.getItemByName("担当者").getPath())).add(TextAlign.Middle));
				// The "-with-division" page is used for plans and for index measures that have
				// divisions. Every other category links to plain state.html; the report links
				// below follow the same rule.
				tr.add(EdbDoc.createCell(TextAlign.Center, Style_padding_2px, Attribute.NoWrap).add(
						createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state" + (!cat.isPlan() && (!cat.isIndexMeasure() || !cat.hasDivisions()) ? "" : "-with-division") + ".html", "進捗状況", true), 
								Text.NewLine, new Text("("), 
								createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state-with-history.html", "変更履歴", true),
								new Text(")")));
				String today = getPresentDate();
				Container tt = EdbDoc.createTable(Style.Border_none, new Style("line-height", "1"));
				Container tttr = null;
				// There are six year cells, two per inner row (the row is reset after each odd y),
				// giving three rows.
				for(int y = 0; y < 6; y++) {
					if(tttr == null)
						tt.add(tttr = EdbDoc.createTableRow());
					Content con = new Text(cat.getNameOfJYear(y));
					if(cat.yearIsVoid(y))
						con = con.fgc("#c0c0c0");
					else {
						// 前年12月以降になった年度の報告のみリンクを有効にする
						boolean doL = (TextUtility.textToInteger(cat.getKeyOfYear(y)) - 1 + "-12-00").compareTo(today) < 0;
						con = createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/report" + (!cat.isPlan() && (!cat.isIndexMeasure() || !cat.hasDivisions()) ? ""
								: "-with-division") + cat.getKeyOfYear(y) + ".html", cat.getNameOfJYear(y), doL);
					}
					tttr.add(EdbDoc.createCell(Style.Border_none, Style_padding_2px).add(con));
					if(y % 2 == 1)
						tttr = null;
				}
				if(tttr != null)
					tt.add(tttr);
				tr.add(EdbDoc.createCell(TextAlign.Center, new Style("padding", "0px")).add(tt));
				tr.add(EdbDoc.createCell(TextAlign.Center, Style_padding_2px, Attribute.NoWrap).add(new Text("編集").linkTo(editor.getStorage().createEditorURL(cat.getCodeName()))));
				tr.add(createWritersCell(cat.getWriters(maintainers, false)).add(TextAlign.Middle, TextSize.p85));
				list.add(tr);
				tr = null;
			}
			
			// For a plan, any pending row is emitted first, so its children never share a row with
			// it.
			if(cat.isPlan()) {
				if(tr != null) {
					list.add(tr);
				}
				tr = null;
			}
			ArrayList<EdbDoc.Container> clist = new ArrayList<>();
			for(C c : Category.getChildren(cat)) {
				// Only the first child receives the pending row, so its cells continue the row
				// that holds this category's spanning cell. Later children always start new rows.
				clist.addAll(createLinkIndexBody(c, tr, maintainers));
				tr = null;
			}
			if(tr != null) {
				list.add(tr);
			}
			tr = null;
			for(C c : Category.getDivisions(cat)) {
				clist.addAll(createLinkIndexBody(c, null, maintainers));
			}
			if(cat.hasSpecialMentions()) {
				Content con = new Text("《特記事項》(特定の中期計画に依らない特記事項)").fgc("maroon");
				if(TextUtility.textIsValid(anc))
					con = con.add(Attr.v_id(anc + "-sm"));
				clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).add(con)));
				tr = EdbDoc.createTableRow().bgc(GradeBGC[0]);
				Container td_rows = null;
				tr.add(td_rows = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(""));
				int rows = 0;
				for(C s : Category.getSpecialMentions(cat)) {
					// The first special mention joins the row holding the blank spanning cell. The
					// rows each call returns are summed into that cell's rowspan.
					List<EdbDoc.Container> l = createLinkIndexBody(s, tr, maintainers);
					if(l != null)
						rows += l.size();
					clist.addAll(l);
					tr = null;
				}
				if(td_rows != null)
					td_rows.add(new RowSpan(rows));
			}
			if(cat.hasCommonViews()) {
				Content con = new Text("《共通の観点等》(共通の観点等に対する取組状況)").fgc("purple");
				if(TextUtility.textIsValid(anc))
					con = con.add(Attr.v_id(anc + "-cv"));
				clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).add(con)));
				for(C s : Category.getCommonViews(cat)) {
					clist.addAll(createLinkIndexBody(s, null, maintainers));
				}
			}
			// The spanning cell is counted from the row it shares with the first child. It
			// therefore spans exactly the rows the children, divisions, special mentions and
			// common views produced.
			if(td_rowspan != null)
				td_rowspan.add(new RowSpan(clist.size()));
			list.addAll(clist);
			return list;
		}
		
		/** 更新日時の新しい順、同日時ならコード名順に並ぶ変更記録 */
		class RecentChange implements Comparable<RecentChange> {
			ZonedDateTime dateTime;
			C category;
			RecentChange(ZonedDateTime dt, C cat) {
				dateTime = dt;
				category = cat;
			}
			@Override
			public int compareTo(RecentChange o) {
				// The comparison is negated so that newer date-times sort first; equal date-times
				// fall back to ascending code names.
				int v = -dateTime.compareTo(o.dateTime);
				if(v != 0)
					return v;
				return category.getCodeName().compareTo(o.category.getCodeName());
			}
	
		}
		
	}

}
