package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.time.ZoneId;
import java.util.List;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;

public abstract class MMPrinter<C extends Category> {
	
	MTMPEditorInf<C> editor;
	EDB edb;
	EdbDoc doc;

	protected boolean doLink;
	protected boolean makeHistory;

	public static class HTML<C extends Category> extends MMPrinter<C> {
		
		private File filename;
		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;

		private EdbDoc.Content createLinkToHierarchy(C cat, String cname, String bname, int type, int year, boolean withDivision, boolean withHistory) {
			EdbDoc.Container container = new EdbDoc.Container();
			container.add(createLinktoMTMP(editor.getStorage().getProgressHTML(), "TOP", true));
			String delim = "&nbsp;&nbsp;\u300b&nbsp;";
			
			// Year indexes 0 to 5 are treated as report years; any other value, such as -1, drops
			// the yearly progress link and selects state/achievement pages below.
			if (cat != null && 0 <= year && year < 6) {
				boolean wd = withDivision;
				// A division category always links to the with-division progress page, whatever
				// the caller passed.
				if (cat != null && cat.isDivision())
					wd = true;
				String anc = cat.isYearly()?"#"+cat.getCodeName():"";
				container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), createLinktoMTMP(cat.getDataDir() + "/for-directors/progress" + (wd?"-with-division":"") + cat.getKeyOfYear(year) + ".html" + anc, cat.getNameOfJYear(year), true));
				// After the first crumb the separator loses its trailing space, so only the link
				// after "TOP" is padded on both sides.
				delim = "&nbsp;&nbsp;\u300b";
			}
			if (TextUtility.textIsValid(cname)) {
				container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), new EdbDoc.Text(cname));
				delim = "&nbsp;&nbsp;\u300b";
			}
			if (cat != null) {

				String code = cat.getCodeName();
				String codedir = cat.getDataDir() + "/" + code;
				String name = this.filename.getName();
				if (TextUtility.textIsValid(bname))
					name = bname;
				else {
					int idx = name.indexOf(".");
					if (idx > 0)
						name = name.substring(0, idx);
				}
				EdbDoc.Text bracketL = new EdbDoc.Text(" (");
				EdbDoc.Text bracketR = new EdbDoc.Text(")");

				if (!cat.isIndexMeasure() && !cat.isSpecialMention()) {
					if (cat.isDivision()) {
						String pcode = cat.getPCodeName();
						container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), createLinktoMTMP(cat.getDataDir() + "/" + pcode + "/" + name+".html", pcode, true));
						delim = "&nbsp;&nbsp;\u300b";
					}
				}
				container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), new EdbDoc.Text(code));
				delim = "&nbsp;";
				
				if (!withHistory && (cat.isPlan() || cat.isIndexMeasure() && cat.hasDivisions())) {
					// The link points to the opposite view: with division shown it strips the
					// suffix and is labelled "−", otherwise it adds "-with-division" and is
					// labelled "＋".
					String withext = withDivision ? "" : "-with-division";
					String withsign = withDivision ? "−" : "＋";

					container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
					if (0 <= year && year < 6) {
						container.add(bracketL, createLinktoMTMP(codedir + "/report" + withext + cat.getKeyOfYear(year) + ".html", withsign + "部局等取組", true), bracketR);
					} else {
						// In type, bit 4 marks the state page and bit 0x10 the achievement sheet;
						// when a bit is set the page gets a direct link below instead of a toggle
						// here.
						if ((type & 4) == 0)
							container.add(bracketL, createLinktoMTMP(codedir + "/state" + withext + ".html", withsign + "部局等取組", true), bracketR);
						if ((type & 0x10) == 0)
							container.add(bracketL, createLinktoMTMP(codedir + "/achievement" + withext + ".html", withsign + "部局等取組", true), bracketR);
					}
				}
				
				// These flags stop the direct links below from repeating a page already linked as
				// a history view.
				boolean stateIsLinked = false;
				boolean achievementIsLinked = false;
				if (withHistory) {
					container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
					if (0 <= year && year < 6) {
						container.add(bracketL, createLinktoMTMP(codedir + "/report" + cat.getKeyOfYear(year) + ".html", "−変更履歴", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
					} else {
						if ((type & 4) == 0) { 
							container.add(bracketL, createLinktoMTMP(codedir + "/state.html", "−変更履歴", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
							stateIsLinked = true;
						}
						if ((type & 0x10) == 0) { 
							container.add(bracketL, createLinktoMTMP(codedir + "/achievement.html", "−変更履歴", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
							achievementIsLinked = true;
						}
					}
				} else if (!withDivision) { 
					container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
					if (0 <= year && year < 6) {
						container.add(bracketL, createLinktoMTMP(codedir + "/report-with-history" + cat.getKeyOfYear(year) + ".html", "＋変更履歴", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
					} else {
						if ((type & 4) == 0)
							container.add(bracketL, createLinktoMTMP(codedir + "/state-with-history.html", "＋変更履歴", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
						if ((type & 0x10) == 0)
							container.add(bracketL, createLinktoMTMP(codedir + "/achievement-with-history.html", "＋変更履歴", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
					}
				}
				
				if (!stateIsLinked && (type & 4) != 0) {
					container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), bracketL, createLinktoMTMP(codedir + "/state.html", "進捗状況", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
					delim = "&nbsp;&nbsp;";
				}
				if (!achievementIsLinked && (type & 0x10) != 0) {
					container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), bracketL, createLinktoMTMP(codedir + "/achievement.html", "達成状況確認シート", true), bracketR, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
					delim = "&nbsp;&nbsp;";
				}
				// Bit 0x20 adds a link to the editor for this category's code.
				if ((type & 0x20) != 0) {
					container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), new EdbDoc.Text("\t["), new EdbDoc.Text("実績報告を編集").linkTo(editor.getStorage().createEditorURL(code)), new EdbDoc.Text("]"), jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
					delim = "&nbsp;&nbsp;";
				}
				
			}
			return container;
		}
		/**
		 * Builds download links named after the output file with everything from its first dot
		 * removed, so "a.b.html" gives "a.docx". Empty when no file name is set.
		 */
		private EdbDoc.Content createLinkToOtherMedia(int type) {
			EdbDoc.Container container = new EdbDoc.Container();
			if (filename == null)
				return container;
			String name = filename.getName();
			int idx = name.indexOf(".");
			if (idx > 0)
				name = name.substring(0, idx);
			String delim = "&nbsp;&nbsp;/";

			if ((type & 0x40) != 0) {
				container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), new jp.ac.ixteria.edb.doc.HTML.RawText("\t&nbsp;&nbsp;"), new EdbDoc.Text("DOCX").linkTo(name + ".docx"), jp.ac.ixteria.edb.doc.HTML.RawText.NewLine, new EdbDoc.Text("(for Microsoft Word)").add(EdbDoc.TextSize.p80));
				// Once DOCX is listed, an XLS link that follows is separated by a comma instead of
				// the slash.
				delim = ",\n";
			}
			if ((type & 0x80) != 0)
				container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim), new jp.ac.ixteria.edb.doc.HTML.RawText("\t&nbsp;&nbsp;"), new EdbDoc.Text("XLS").linkTo(name + ".xls"), jp.ac.ixteria.edb.doc.HTML.RawText.NewLine, new EdbDoc.Text("(for Microsoft Excel)").add(EdbDoc.TextSize.p80));
			return container;
		}
		
		
		@Override
		public boolean printMaster(C cat) {
			createMaster(cat, 2).print(doc);
			return true;
		}
		/**
		 * Recursively renders the category tree. Non-plan nodes become headings one level deeper
		 * per layer, or "dt" when unnumbered; plan nodes become table rows linking to their
		 * with-division state page.
		 */
		private EdbDoc.Content createMaster(C cat, int layer) {
			editor.getStorage();
			EdbDoc.Container contents = new EdbDoc.Container();
			if (!cat.isPlan()) {
				
				MValue mv = cat.getItemDisplayValue(new UPath("中期目標"));
				boolean numbered = mv.isNumbered();
				jp.ac.ixteria.edb.doc.HTML.Tag ht = new jp.ac.ixteria.edb.doc.HTML.Tag(numbered ? ("h" + layer) : "dt");
				ht.addText(getText(mv.isCopied() ? null : mv));
				
				mv = cat.getItemDisplayValue(new UPath("中期計画"));
				if (!mv.isCopied() && mv.valueIsValid())
					ht.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal, EdbDoc.TextSize.p80)
							.addText("\u301c ").addText(getBodyOfNumberedText(mv)));
				contents.add(ht);
				
				// The first child decides how every child is wrapped: plans go in an inline table
				// and anything else in a content division.
				if (cat.hasChildren()) {
					C c0 = Category.getChildren(cat).get(0);
					MValue c0mv = c0.getItemDisplayValue(new UPath("中期目標"));
					EdbDoc.Container list = new EdbDoc.Container();
					for (C c: Category.getChildren(cat))
						list.add(createMaster(c, layer + 1));
					
					EdbDoc.Container con;
					if (!c0.isPlan()) {
						con = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents).add(list);
					} else {
						con = EdbDoc.createDefinitionDescription()
								.add(EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_class("mtmp2plan"), jp.ac.ixteria.edb.doc.HTML.Style.Display_inline)
										.add(list));
					}
					
					// A numbered parent over unnumbered children needs a definition list to hold
					// the "dt" items those children produce.
					if (numbered && !c0mv.isNumbered()) {
						con = EdbDoc.createListing(EdbDoc.ListingType.Definition).add(con);
					}
					contents.add(con);
				}
			} else {
				MValue mv = cat.getItemDisplayValue(new UPath("中期計画"));
				contents.add(EdbDoc.createTableRow()
						.add(EdbDoc.createCell().addText(mv.isNumbered() ? getNumberOfNumberedText(mv) : "○")
								, EdbDoc.createCell().add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state-with-division" + ".html", getBodyOfNumberedText(mv.isCopied() ? null : mv), true))
							));
				for (C c: Category.getChildren(cat))
					contents.add(createMaster(c, layer + 1));
			}
			return contents;
		}
		
		/**
		 * Grade and level values index these arrays directly, so they must stay within 0 to 4.
		 */
		static final String[] GradeBGC = new String[] {"#f0f0f0", "#ffe0e0", "#ffffc0",  "#e0ffe0",  "#c0ffff"};
		String getGradeBGC(C cat, YSet yset) {
			return GradeBGC[getGrade(cat, yset)];
		}
		String getGradeBySelfBGC(C cat, YSet yset) {
			return GradeBGC[getGradeBySelf(cat, yset)];
		}
		String getGradeByDirectorBGC(C cat, YSet yset) {
			return GradeBGC[getGradeByDirector(cat, yset)];
		}

		static final String[] LevelBGC = new String[] {"#f0f0f0", "#ffe0e0", "#ffffc0",  "#e0ffe0",  "#c0ffff"};
		String getLevelBGC(C cat, ASet aset) {
			return LevelBGC[getLevel(cat, aset)];
		}
		String getLevelBySelfBGC(C cat, ASet aset) {
			return LevelBGC[getLevelBySelf(cat, aset)];
		}
		String getLevelByDirectorBGC(C cat, ASet aset) {
			return LevelBGC[getLevelByDirector(cat, aset)];
		}
		@Override
		public boolean printYearReport(C cat, int y, Config config) {
			
			MTMPStorage<C> storage = editor.getStorage();
			cat.retrieveContent();
			YSet yset = cat.getYSet(y);
			if (yset == null) {
				return false;
			}
			// Placeholder with grade -1; it is replaced by a graded container whenever the year
			// has content.
			EdbDoc.Container container = createContainer(-1);
			boolean printed = false;
			
			if (!cat.yearIsVoid(y)) {
				container = createContainer(getGrade(cat, yset));
				container.add(createHeader(getYearReportTitle(storage, cat, y, true) + (makeHistory ? " (変更履歴)" : ""), yset.isDraft(), null));
				if (doLink) {
					// Type 52 sets bits 4, 0x10 and 0x20, so the header links to the state page,
					// the achievement sheet and the editor instead of their "-with-history" or
					// division variants.
					EdbDoc.Container div = createLinktoDivision().add(createLinkToHierarchy(cat, "", 52, y, config.withDivision, makeHistory));
					if (!makeHistory)
						div.add(createLinkToOtherMedia(192));
					container.add(div);
				}
				
				if (!makeHistory) {
					// The body is printed with no previous version to compare against, so no
					// differences are marked.
					container.add(createYearReportBody(cat, y, false, (C)null, config).enclosedBy(EdbDoc.CT.Division, Attr_class_contents), createFooter()).print(doc);
				} else {
					container.print(doc);
					
					List<String> histories = cat.retrieveContentHistory();
					int history = 0;
					// Histories are consumed from the front, so the first entry taken is shown as
					// the latest and every later one is shown collapsed behind an on/off button
					// keyed by its running index.
					while (histories.size() > 0) {
						String h = histories.remove(0);
						@SuppressWarnings("unchecked")
						C c = (C)Category.getPast(cat, h);
						YSet cyset = c.getYSet(y);
						@SuppressWarnings("unchecked")
						C p = histories.size() > 0 ? (C)Category.getPast(cat, histories.get(0)) : null;
						// skip past versions whose content for year y is unchanged
						while (p != null && !printYearReport_diff(c, p, y) && histories.size() > 0) {
							h = histories.remove(0);
							c = p;
							@SuppressWarnings("unchecked")
							C tmp = histories.size() > 0 ? (C)Category.getPast(cat, histories.get(0)) : null;
							p = tmp;
						}
						
						EdbDoc.Container h2 = EdbDoc.createHeading(2, (history == 0 ? "最新" : "変更履歴") + " (" + getDateString(ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault())) + ")");
						if (cyset.isDraft())
							h2.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
						if (history > 0)
							h2.add(createBlockOnOffButton("history-"+history));
						EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
						if (history > 0)
							div.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-"+history), jp.ac.ixteria.edb.doc.HTML.Style.Display_none);
						div.add(createYearReportBody(c, y, history > 0, p, config));
						
						createContainer(getGrade(c, cyset)).add(h2, div).print(doc);
						history++;
					}
					// The footer is printed only after all history sections.
					createContainer(getGrade(cat, yset)).add(createFooter()).print(doc);
				}
				printed = true;
			}
			
			for (C d: Category.getDivisions(cat)) {
				if (d.yearIsVoid(y))
					continue;
				if (!config.toBePrinted(d))
					continue;
				// A page break is inserted only between consecutive printed reports.
				if (printed)
					newPage();
				d.retrieveContent();
				yset = d.getYSet(y);
				if (yset == null)
					continue;
				EdbDoc.Content con = new EdbDoc.Text(getYearReportTitle(storage, d, y, true));
				if (doLink)
					con = con.linkTo(("../" + d.getCodeName() + "/report" + d.getKeyOfYear(y) + ".html"));
				EdbDoc.Container h2 = con.enclosedBy(EdbDoc.CT.Heading2);
				if (yset.isDraft())
					h2.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
				
				createContainer(getGrade(d, yset))
					.add(h2, createYearReportBody(d, y, true, (C)null, config).enclosedBy(EdbDoc.CT.Division, Attr_class_contents), createFooter())
					.print(doc);
				// Once a division is printed the flag is cleared, so the method returns true only
				// when the category's own report was printed and no division report was printed
				// after it.
				printed = false;
			}
			
			return printed;
		}
		
		private boolean mvDiff(MValue m1, MValue m2) {
			String s1 = getText(m1);
			String s2 = getText(m2);
			// The reference check only short-circuits when both texts are the same object or both
			// null; if s1 is null and s2 is not, equals throws.
			return s1 != s2 && !s1.equals(s2);
		}
		// cat1とcat2の年度yの内容に差異があるかを判定する。
		private boolean printYearReport_diff(C cat1, C cat2, int y) {
			editor.getStorage();
			cat1.retrieveContent();
			cat2.retrieveContent();
			int catmode = cat1.getMode();
			YSet yset1 = cat1.getYSet(y);
			YSet yset2 = cat2.getYSet(y);
			if (cat1.yearIsVoid(y) != cat2.yearIsVoid(y))
				return true;
			if (yset1.isDraft() != yset2.isDraft())
				return true;
			
			for (MItem it: yset1.getItems()) {
				if (!it.isEnabled(catmode))
					continue;
				if (mvDiff(yset1.getItemDisplayValue(it), yset2.getItemDisplayValue(it)))
					return true;
			}
			
			return false;
		}
		
	}
		
}
