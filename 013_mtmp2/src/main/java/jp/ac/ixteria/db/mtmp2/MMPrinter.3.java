package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.HashMap;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbPrint;

abstract public class MMPrinter<C extends Category> {
	
	MTMPEditorInf<C> editor;

	
	// 必要資源
	
	EDB edb;
	EdbDoc doc;
	EdbPrint ep;
	
	public String getAchievementTitle(MTMPStorage<C> storage, int mode) {
		String title = "";
		// The mode values 64, 8 and 4 match the bits tested in prefetchYearlyData. These are exact
		// comparisons, so a combined mode falls through to the generic title.
		if (mode == 64) {
			title += "共通の観点等に対する《取組状況》";
		} else if (mode== 8) {
			title = "特定の中期計画に依らない《特記事項》";
		} else if (mode == 4) {
			title = editor.getStorage().getNameOfMTMP() + "期間 部局等取組 達成状況確認シート";
		} else {
			title = editor.getStorage().getNameOfMTMP() + " 達成状況確認シート";
		}
		return title;
	}
	
	public String getAchievementTitle(MTMPStorage<C> storage, C cat) {
		String title = "";
		if (cat.isIndexMeasure()) {
			title += "共通の観点等に対する《取組状況》";
		} else if (cat.isSpecialMention()) {
			title = "特定の中期計画に依らない《特記事項》";
		} else if (cat.isDivision()) {
			title = editor.getStorage().getNameOfMTMP() + "期間 部局等取組 達成状況確認シート";
		} else {
			title = editor.getStorage().getNameOfMTMP() + " 達成状況確認シート";
		}
		// Example: a code name of A-1 with a division name of X gives a suffix of （計画コード: A-1; X）.
		title += "（計画コード: " + cat.getCodeName();
		if (cat.isDivisioned()) title += "; " + cat.getDivisionName();
		title += "）";
		return title;
	}
	
	protected void prefetchYearlyData(C cat, int mode) {
		// Bit 4 fetches content for every visited node. Without it, division children are skipped,
		// and only the recursion is done.
		if ((mode & 4) != 0) {
			cat.setStorage(editor.getStorage());
			cat.prefetchContent();
		}
		for (C c : Category.getChildren(cat)) {
			// Division children are reached only when bit 4 is set. Special mentions (bit 8) and
			// common views (bit 0x40) are walked only when their own bits are set.
			if ((mode & 4) == 0 && c.isDivision()) continue;
			prefetchYearlyData(c, mode);
		}
		if ((mode & 8) != 0) {
			for (C c : Category.getSpecialMentions(cat)) {
				prefetchYearlyData(c, mode);
			}
		}
		if ((mode & 0x40) != 0) {
			for (C c : Category.getCommonViews(cat)) {
				prefetchYearlyData(c, mode);
			}
		}
	}

	protected void prefetchYearlyData(int mode) {
		for (C c : editor.getMaster().getTopCategories()) {
			prefetchYearlyData(c, mode);
		}
	}
	
	/**
	 * Draft data always yields 0. Common views and special mentions yield 3 when their single text
	 * item is valid and 0 otherwise, whatever the names passed in.
	 */
	protected int getGrade(C cat, YSet yset, String[] names) {
		int grade = 0;
		if (yset.isDraft()) {
			// 案情報
			return 0;	// 情報なし
		} else if (cat.isIndexMeasure()) {
			// 共通の観点
			MValue mv = yset.getItemDisplayValue(yset.getItemByName("取組状況"));
			return mv.valueIsValid() ? 3 : 0;
		} else if (cat.isSpecialMention()) {
			// 特記事項
			MValue mv = yset.getItemDisplayValue(yset.getItemByName("特記事項"));
			return mv.valueIsValid() ? 3 : 0;
		}
		return yset.getGrade(names);
	}

	protected int getGrade(C cat, YSet yset) {
		// The name order gives the priority used by YSet.getGrade, with the officer's judgment
		// listed before the self-assessed progress.
		return getGrade(cat, yset, new String[] {"役員判定", "進捗状況"});
	}

	protected int getGradeBySelf(C cat, YSet yset) {
		return getGrade(cat, yset, new String[] {"進捗状況"});
	}

	protected int getGradeByDirector(C cat, YSet yset) {
		return getGrade(cat, yset, new String[] {"役員判定"});
	}
	
	protected int getLevel(C cat, ASet aset) {
		// The director's judgment is listed before the self judgment. A null ASet counts as level
		// 0 rather than failing.
		return aset == null ? 0 : aset.getLevel(new String[] {"理事判定", "自己判定"});
	}
	
	protected int getLevelBySelf(C cat, ASet aset) {
		return aset == null ? 0 : aset.getLevel(new String[] {"自己判定"});
	}
	
	protected int getLevelByDirector(C cat, ASet aset) {
		return aset == null ? 0 : aset.getLevel(new String[] {"理事判定"});
	}
	
	protected ZonedDateTime getPresent() {
		return ChronoUtility.nowAsUTCDateTime();
	}
	
	protected String getPresentDate() {
		// This uses the system zone, while getPresent uses UTC, so near midnight the footer date
		// and the current year may differ.
		return getDateString(ZonedDateTime.now(ZoneId.systemDefault()));
	}
	
	protected String getDateString(Temporal temp) {
		return ChronoUtility.toDateTimeText(temp).toString();
	}
	
	protected int getPresentYth(MTMPMaster<C> master) {
		ZonedDateTime dt = getPresent();
		int y = dt.get(ChronoField.YEAR) - master.getStartYear();
		// Before April the previous academic year is still current, so the year counts back by
		// one. Example: start year 2016, now February 2019 gives 3 - 1 = 2, and the result is
		// clamped to 0..getNumberOfYears()-1.
		if (dt.get(ChronoField.MONTH_OF_YEAR) <= 3) y--;
		if (y < 0) y = 0;
		int years = master.getNumberOfYears();
		if (y >= years) y = years - 1;
		return y;
	}

	// 評価結果集計
	static public class GradeCount1 {
		int num;
		int[] count = new int[5];
	}
	
	static public class GradeCount {
		public int plans;
		public int[] plan = new int[5];
		public int divisions;
		public int[] division = new int[5];
		public HashMap<String, GradeCount1> mgrs = new HashMap<String, GradeCount1>();
	}

	public GradeCount getGradeCount(GradeCount gc, C cat, int y, boolean withDivision) {
		cat.retrieveContent();
		YSet yset = cat.getYSet(y);
		if (yset == null) return gc;
		// A missing YSet stops descent into children and divisions, but a void year only skips
		// counting this node; its children are still visited.
		if (!cat.yearIsVoid(y)) {
			String mgr = getText(yset.getItemDisplayValue(yset.getItemByName("責任者")));
			GradeCount1 mgc = gc.mgrs.get(mgr);
			// Entries are keyed by the text of 責任者 and created on first use, so records with the
			// same manager text share one counter.
			if (mgc == null) gc.mgrs.put(mgr, mgc = new GradeCount1());
			if (cat.isPlan()) {
				int grade = getGrade(cat, yset);
				// The grade indexes a five-slot array, so getGrade must return 0..4. The draft,
				// common-view and special-mention branches of getGrade return only 0 or 3.
				gc.plan[grade]++; gc.plans++;
				mgc.num++; mgc.count[grade]++;
			} else if (cat.isDivision()) {
				int grade = getGrade(cat, yset);
				gc.division[grade]++; gc.divisions++;
				mgc.num++; mgc.count[grade]++;
			}

		}
		for (C c : Category.getChildren(cat)) {
			getGradeCount(gc, c, y, withDivision);
		}
		if (withDivision) {
			for (C c : Category.getDivisions(cat)) {
				getGradeCount(gc, c, y, withDivision);
			}
		}
		return gc;
	}
	
	// 達成度診断集計
	public class LevelCount1 {
		int num;
		int[] count = new int[5];
	}
	
	public class LevelCount {
		int plans;
		int[] plan = new int[5];
		int divisions;
		int[] division = new int[5];
		HashMap<String, LevelCount1> mgrs = new HashMap<String, LevelCount1>();
	}

	public LevelCount getLevelCount(LevelCount lc, C cat, int achievement, boolean withDivision) {
		cat.retrieveContent();
		if (cat.hasAchievement()) {
			int y = a2y(achievement);
			YSet yset = cat.getYSet(y);
			ASet aset = cat.getASet(achievement);
			// A missing YSet or ASet returns before the children are visited, so their levels are
			// left out of the counts as well.
			if (yset == null || aset == null) return lc;
			if (!cat.yearIsVoid(y) && !cat.achievementIsVoid(achievement)) {
				String mgr = getText(yset.getItemDisplayValue(yset.getItemByName("責任者")));
				LevelCount1 mlc = lc.mgrs.get(mgr);
				if (mlc == null) lc.mgrs.put(mgr, mlc = new LevelCount1());
				if (cat.isPlan()) {
					int level = getLevel(cat, aset);
					// The level indexes a five-slot array, so getLevel must return 0..4. A null
					// ASet counts as level 0.
					lc.plan[level]++; lc.plans++;
					mlc.num++; mlc.count[level]++;
				} else if (cat.isDivision()) {
					int level = getLevel(cat, aset);
					lc.division[level]++; lc.divisions++;
					mlc.num++; mlc.count[level]++;
				}
				
			}
		}
		for (C c : Category.getChildren(cat)) {
			getLevelCount(lc, c, achievement, withDivision);
		}
		if (withDivision) {
			for (C c : Category.getDivisions(cat)) {
				getLevelCount(lc, c, achievement, withDivision);
			}
		}
		return lc;
	}

	
	static class MextReportContext {
		
		int number = 0, snumber = 0;
		int labelColor = 0xff0000, textColor = 0x40;
		String currentLabel = null;
		int branchLabel = 1;

		String getLabel() {
			currentLabel = null;
			// Each new label resets the branch counter, so branch labels restart at -1 under each
			// main label. Example: 【3】, then 【3-1】, 【3-2】.
			int n = ++number;
			currentLabel = "" + n;
			branchLabel = 1;
			return "【" + currentLabel + "】";
		}

		String getBranchLabel() {
			// This is meant to be called after getLabel. Before that, currentLabel is null and the
			// label shows "null".
			return "【" + currentLabel + "-" + (branchLabel++) + "】";
		}
	}


	public static class HTML<C extends Category> extends MMPrinter<C> {

		public HTML(MTMPEditorInf<C> edt, EDB e) {
			super(edt, e);
		}

		public HTML(MTMPEditorInf<C> edt, EdbPrint p) {
			super(edt, p);
		}

		@Override
		public boolean is(String name) {
			return "HTML".equals(name);
		}
		
		@Override
		public String getExtension() {
			return ".html";
		}

		@Override
		protected String conversion(String text) {
			// ドットのみのテキストは空にする
			if (".".equals(text) || "．".equals(text)) return "";
			return text;
		}

		// リンクの相対パス深度
		private int directoryDepth = -1;

		public void setSSL(boolean s) {
			isSSL = s;
		}
		private boolean isSSL;

		public void setDirectoryDepth(int depth) {
			this.directoryDepth = depth;
		}

		private File filename;

		protected PrintWriter pw;

		@Override
		public void open(File file) throws IOException {
			filename = file;
			pw = IOUtility.openPrintWriter(file, IOUtility.CS_UTF8);
			// The doc field is assigned here as a side effect. header, footer and newPage print to
			// it, so open must run before them.
			ep = EdbPrint.getInstance(edb, "STANDARD", doc = EdbDoc.getInstance(edb, MyHTML.class, pw));

			EdbDocSpi spi = ep.getDoc().getEngine();
			// SSL and depth are copied into the engine at open time, so setSSL and
			// setDirectoryDepth must be called before open to take effect.
			if (spi instanceof MyHTML) {
				((MyHTML)spi).setSSL(isSSL);
				((MyHTML)spi).setDepth(directoryDepth);
			}
		}

		@Override
		public void close() {
			// This fails if open was never called, because pw is still null.
			pw.close();
		}

		@Override
		public void start(String title) {
			ep.printStart(title);
		}

		@Override
		public void end() {
			ep.printEnd();
		}

		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents = jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;
		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100 = jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_20 = jp.ac.ixteria.edb.doc.HTML.Attr.v_width("20%");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_80 = jp.ac.ixteria.edb.doc.HTML.Style.v_width("80%");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_padding_2px = new jp.ac.ixteria.edb.doc.HTML.Style("padding", "2px");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_border_none = jp.ac.ixteria.edb.doc.HTML.Style.Border_none;

		@Override
		public void header(String title) {
			header(title, -1, false, null);
		}

		private void header(String title, int grade, boolean draft, String anc) {
			// The id is container followed by the grade, or just container when the grade is
			// negative. header(String) passes -1, and footer closes this div.
			new jp.ac.ixteria.edb.doc.HTML.Tag("div", jp.ac.ixteria.edb.doc.HTML.Attr.v_id("container" + (grade >= 0 ? "" + grade : ""))).begin(doc);
			createHeader(title, draft, anc).print(doc);
		}

		@Override
		public void footer() {
			createFooter().print(doc);
			new jp.ac.ixteria.edb.doc.HTML.Tag("div").end(doc);
		}

		private EdbDoc.Container createContainer(int grade) {
			return new EdbDoc.Container(EdbDoc.CT.Division, jp.ac.ixteria.edb.doc.HTML.Attr.v_id("container" + (grade >= 0 ? "" + grade : "")));
		}
		
		private EdbDoc.Content createHeader(String title, boolean draft, String anc) {
			EdbDoc.Content con = new EdbDoc.Text(title);
			// A draft adds a red (案) marker after the title. The anchor id is applied only when
			// anc is non-empty.
			if (draft) con = new EdbDoc.Container(con, EdbDoc.Text.Space, new EdbDoc.Text("(案)").fgc("red"));
			if (TextUtility.textIsValid(anc)) con = con.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id(anc));
			return new EdbDoc.Container(EdbDoc.CT.Division, jp.ac.ixteria.edb.doc.HTML.Attr.v_id("header")).add(
					con.enclosedBy(EdbDoc.CT.Heading1, EdbDoc.TextAlign.Center)
					);
		}

		private EdbDoc.Content createFooter() {
			return EdbDoc.createParagraph("サンプル学院 IR室 / Institutional Research Office, Sample Institute @ ")
					.addText(getPresentDate())
					.enclosedBy(EdbDoc.CT.Division, jp.ac.ixteria.edb.doc.HTML.Attr.v_id("footer"))
					;
		}

		@Override
		public void newPage() {
			newPage(false);
		}

		@Override
		public void newPage(boolean force) {
			EdbDoc.Container cont =
				new EdbDoc.Container(jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
						EdbDoc.createParagraph(new jp.ac.ixteria.edb.doc.HTML.Style("page-break-before", "always")),
						jp.ac.ixteria.edb.doc.HTML.RawText.NewLine, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine, jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
						);
			cont.print(doc);
		}

		private EdbDoc.Content createLinktoMTMP(String page, MValue mv, boolean active) {
			return createLinktoMTMP(page, mv.getText(), active);
		}

		private EdbDoc.Content createLinktoMTMP(String page, String title, boolean active) {
			// Inactive links are rendered as plain text blocks.
			if (!active) return EdbDoc.createBlock(title);
			// A non-negative depth produces a plain relative link with that many ../ prefixes.
			// Example: depth 2 links to ../../page. A negative depth, the default, emits an inline
			// script call to linktoMTMP instead.
			if (directoryDepth >= 0) {
				StringBuilder topDir = new StringBuilder();
				for (int i = 0; i < directoryDepth; i++) topDir.append("../");
				return new EdbDoc.Text(title).linkTo(topDir + page);
			}
			return new jp.ac.ixteria.edb.doc.HTML.Tag("script", jp.ac.ixteria.edb.doc.HTML.Attr.v_language("JavaScript"), jp.ac.ixteria.edb.doc.HTML.Attr.v_type("text/javascript")).
					add(
							new jp.ac.ixteria.edb.doc.HTML.RawText("<!--\n" +
									"linktoMTMP('" + page + "', '"),
							new EdbDoc.Text(title),
							new jp.ac.ixteria.edb.doc.HTML.RawText("', " + (active ? "true" : "false") + ");" + "\t// -->")
					);
		}
		
		private jp.ac.ixteria.edb.doc.HTML.Tag createBlockOnOffButton(String id) {
			return new jp.ac.ixteria.edb.doc.HTML.Tag("input", jp.ac.ixteria.edb.doc.HTML.Attr.v_onclick("blockOnOff(this, '" + id + "');"), jp.ac.ixteria.edb.doc.HTML.Attr.v_type("button"), jp.ac.ixteria.edb.doc.HTML.Attr.v_value("▶"), EdbDoc.TextSize.p80);
		}
		

		// ページタイトルの設定
		@Override
		public void setPageTitle(String title) {
		}

		
		private final int LINK_STATE = 4;
		private final int LINK_ACHIEVEMENT = 16;
		private final int LINK_EDIT = 32;
		private final int LINK_WP = 64;
		private final int LINK_SS = 128;

		private EdbDoc.Container createLinktoDivision() {
			return new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents, EdbDoc.TextSize.p80, EdbDoc.TextWeight.Bold, 
					new jp.ac.ixteria.edb.doc.HTML.Style("padding-top", "2px"),
					new jp.ac.ixteria.edb.doc.HTML.Style("padding-bottom", "2px")
					);
		}

		private EdbDoc.Content createLinkToHierarchy(C cat, String cname, int type, int year, boolean withDivision, boolean withHistory) {
			return createLinkToHierarchy(cat, cname, null, type, year, withDivision, withHistory);
		}
		

	}

}
