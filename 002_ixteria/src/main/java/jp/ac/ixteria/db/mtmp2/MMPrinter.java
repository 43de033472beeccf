/*
 * Renders mid-term goal and plan data (中期目標・中期計画) from an editor's category tree into HTML, DOCX,
 * XLS or LaTeX output. The abstract base holds the shared state: the editor, the EDB context, the
 * document and its EdbPrint, and the storage version that decides year/achievement indexing and
 * column sets. It also holds the helpers every format uses: text conversion, Config-based
 * selection, grade and level tallies, title builders and static MMTable layouts. A caller picks a
 * nested subclass and calls open, start, one or more print* methods, end and close, in that order.
 * open is what creates ep and doc, so nothing can be printed before it.
 */
package jp.ac.ixteria.db.mtmp2;
import static jp.ac.ixteria.edb.EdbDoc.CT.Division;
import static jp.ac.ixteria.edb.EdbDoc.CT.TableBody;
import static jp.ac.ixteria.edb.EdbDoc.CT.TableHead;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellAlign;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RowSpan;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.doc.TeX;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * 中期目標管理に関する情報を出力
 */
public abstract class MMPrinter<C extends Category> {
    /**
     * Source of the storage, the category master and the progress counters; every print method
     * reaches its data through this editor.
     */
    MTMPEditorInf<C> editor;
    /**
     * Set only by the EDB constructor and used by getText to toggle verbose text operations, so
     * printers built with the EdbPrint constructor must not take any path through getText.
     */
    EDB edb;
    /**
     * Document being written; subclasses assign it in open, and HTML builders print their
     * containers directly into it.
     */
    EdbDoc doc;
	/**
	 * Print front end: supplied by one constructor or created by a subclass's open, and used by
	 * print() and by DOCX/XLS output.
	 */
	EdbPrint ep;
    /**
     * Storage layout version read once at construction; versions up to 2 use half-step achievement
     * indexing and shorter item lists, and 3 and later add achievement ratios, graphs and 役員判定
     * columns.
     */
    int mtmpVersion;


    /**
     * Uses an existing print front end; edb and doc stay unset here.
     */
    MMPrinter(MTMPEditorInf<C> edt, EdbPrint p){
	editor = edt;
	ep = p;
	mtmpVersion = editor.getStorage().getVersion();
    }

    /**
     * Keeps the EDB context; ep and doc are created later by the subclass's open.
     */
    MMPrinter(MTMPEditorInf<C> edt, EDB ec){
	editor = edt;
	edb = ec;
	mtmpVersion = editor.getStorage().getVersion();
    }

    /**
     * File extension for the produced output; each subclass overrides it with its own format's
     * extension.
     */
    public String getExtension(){ return ".txt"; }

    /**
     * Hook applied to every text that leaves getText and the numbered-text getters; the base class
     * returns the text unchanged, and subclasses blank lone periods or replace characters.
     */
    protected String conversion(String text){ return text; }


	/**
	 * Global switch shared by all printer instances: when false, the HTML and DOCX code neither
	 * generates achievement graphs nor links to their images.
	 */
	public static boolean grapher_enable = false;
	static final String AchievementGraph = "achievement";
	static final int AchievementGraphWidth = 256;
	static final String AchievementGraphMinWidth = "4cm";
	static final double AchievementGraphYMax = 150.0;
	static final String GradeCountGraph = "grade-count";
	static final int GradeCountGraphWidth = 384;
	static final String GradeCountGraphMinWidth = "6cm";
	static final double GradeCountGraphYMax = 150.0;
	/**
	 * Section titles reused by the table layouts; title_AchievementStatus is only a starting
	 * value, because the sheet code reassigns the table title from the storage's term title before
	 * printing.
	 */
	static String title_YearlyStatus = " 【年度毎の状況】";
	static String title_AchievementStatus = " 【第?期中期目標期間（平成??〜??年度）全体に係る（現時点の）状況】";
	// Storage versions up to 2 store the index in half steps starting from year 4
	int a2y(int a){
		// Worked example for version 2: achievement 0 or 1 maps to year 4, and achievement 2 or 3
		// maps to year 5.
		if(mtmpVersion<=2)
			return 4+a/2;
		else
			return a;
	}

    /**
     * Returns "" for a null value. Otherwise the stored text passes through
     * MTextPane.textConversion and then this printer's conversion hook.
     */
    public String getText(MValue mv){
	if(mv==null) return "";
	String text = mv.getText();

	// The verbose flag is saved and turned off only for the conversion call, then restored, so
	// conversions done while printing leave no trace output and the caller's setting is kept.
	boolean tov = edb.getTextOperationVerbose();
	edb.setTextOperationVerbose(false);
	text = MTextPane.textConversion(edb, text);
	edb.setTextOperationVerbose(tov);

	return conversion(text);
    }

    /**
     * Number part of a numbered text such as a goal number, converted like any other output text;
     * null yields "".
     */
    public String getNumberOfNumberedText(MValue mv){
	return (mv==null) ? "" :  conversion(mv.getNumberOfNumberedText());
    }
    /**
     * Body part of a numbered text without its number, converted; null yields "".
     */
    public String getBodyOfNumberedText(MValue mv){
	return (mv==null) ? "" : conversion(mv.getBodyOfNumberedText());
    }


    /**
     * Hands the contents straight to the print front end, so open must already have run.
     */
    public boolean print(EdbDoc.Content... cons){ return ep.print(cons);	}
    public EdbDoc.Content createMValue(MValue mv){
	return new EdbDoc.Text(getText(mv));
    }
    /**
     * The prefix and suffix go in as raw text rather than as escaped text, which lets LaTeX output
     * wrap a value in braces; the value itself is still converted through getText.
     */
    public EdbDoc.Content createMValue(CharSequence pre, MValue mv, CharSequence post){
	return new EdbDoc.Container
	    (new EdbDoc.RawText(pre),new EdbDoc.Text(getText(mv)),new EdbDoc.RawText(post));
    }

    /**
     * Output switches set before printing: bigdigit is only read when the DOCX printer opens its
     * engine, doLink adds navigation links and hyperlinks in HTML, and makeHistory makes HTML
     * pages show every stored version of a category.
     */
    protected boolean bigdigit, doLink, makeHistory;
    public void setBigDigit(boolean bd){ bigdigit = bd; }
    public void setLink(boolean link){ doLink = link; }
    public void makeHistory(boolean mh){ makeHistory = mh; }


    /**
     * Lifecycle the caller drives: open creates the engine, start/end bracket the document,
     * header/footer and newPage/setPageTitle shape pages, and close releases the file.
     */
    public abstract void open(File out) throws IOException;
    public abstract void close();
    public abstract void start(String cmd);
    public abstract void end();

    public abstract void header(String title);
    public abstract void footer();
    public abstract void newPage();
	public abstract void newPage(boolean visible);
    public abstract void setPageTitle(String name);

    /**
     * Identifies the output format by name; the base answers only "TEXT", and each subclass
     * answers its own name.
     */
    public boolean is(String name){ return "TEXT".equals(name); }


	/**
	 * Selection rules for one print run: which output modes, items, divisions and categories get
	 * printed. A null item set or division set means everything is selected.
	 */
	public static class Config{

		/**
		 * Bit mask of output modes tested with modeToBePrinted; bit 8 covers special mentions and
		 * bit 16 common views in the selection code, while XLS headers compare the whole value
		 * with 64 or 8.
		 */
		int mode;
		boolean withDivision;
		/**
		 * s_items names the selected columns and must be non-null for the summary builders, which
		 * read its size; s_specified holds category code names once setSpecified has run.
		 */
		Set<String> s_items, s_divisionNames, s_specified;
		
		boolean onlyDivisionConcerned = false, onlyDivisionSelected = false, onlySpecifiedCategories = false;
		public boolean yearsBeArrangedInRow = false, onlyPlanning=false, includeDivisions=false, withAchievement=true;
		
		/**
		 * Only the mode, items, the division switch and division names are set here; the remaining
		 * flags keep their defaults until the caller changes them.
		 */
		public Config(int m, Set<String> its, boolean wd, Set<String> dnames){
			mode=m; s_items=its; withDivision=wd; s_divisionNames=dnames;
		}

		/**
		 * True when any bit of m is present in mode; for example mode 127 with m = 8 gives true,
		 * and mode 123 with m = 4 gives false.
		 */
		boolean modeToBePrinted(int m){ return (mode & m) != 0; }

		/**
		 * A null item set selects every item; otherwise only the named columns pass.
		 */
		boolean isSelectedItem(String name){
			if(s_items==null) return true;
			return s_items.contains(name);
		}
		/**
		 * A null division set selects every division name.
		 */
		boolean isSelectedDivision(String dname){
			if(s_divisionNames==null) return true;
			return s_divisionNames.contains(dname);
		}
		boolean isSelected(Category div){
			return isSelectedDivision(div.getDivisionName());
		}
		/**
		 * Decides whether a category or anything beneath it concerns a selected division. A
		 * division answers for itself. Any other category passes when its own division name is
		 * valid and selected, or when any child, division, or (depending on mode bits 8 and 16)
		 * special mention or common view passes recursively.
		 */
		boolean hasToBePrinted(Category cat){
			if(cat.isDivision())
				return isSelected(cat);
			else{
				String dname = cat.getDivisionName();
				if(TextUtility.textIsValid(dname)&&isSelectedDivision(dname)) return true;
				for(Category c:cat.getChildren()) if(hasToBePrinted(c)) return true;
				for(Category c:cat.getDivisions()) if(hasToBePrinted(c)) return true;
				// mode 8: special mentions
				if(modeToBePrinted(8))
					for(Category c:cat.getSpecialMentions()) if(hasToBePrinted(c)) return true;
				// mode 16: common views
				if(modeToBePrinted(16))
					for(Category c:cat.getCommonViews()) if(hasToBePrinted(c)) return true;
			}
			return false;
		}

		/**
		 * Replaces any earlier selection with the code names of the given categories; it only
		 * takes effect when onlySpecifiedCategories is set.
		 */
		void setSpecified(Collection<? extends Category> categories)
		{
			s_specified = new HashSet<String>();
			for(Category c:categories) s_specified.add(c.getCodeName());

		}
		/**
		 * With no specified set everything passes. A 中期目標 kind category passes when any child
		 * passes, searched recursively; every other category must have its own code name in the
		 * set.
		 */
		boolean isSpecified(Category cat){
			if(s_specified==null) return true;
			if("中期目標".equals(cat.getKindName()))
			{
				for(Category c:cat.getChildren()) if(isSpecified(c)) return true;
				return false;
			}
			else
				return s_specified.contains(cat.getCodeName());
		}

		/**
		 * Final print decision for one category. The checks run in order: specified codes,
		 * division handling, mode bits for special mentions and common views, then the division
		 * filters. Example: a special mention under mode 127 passes the mode check because bit 8
		 * is set, and with no division filter the method returns true.
		 */
		boolean toBePrinted(Category cat){
			
			if(onlySpecifiedCategories && !isSpecified(cat)) return false;
			
			// Divisions are printed only when withDivision is on, and then only if selected when
			// onlyDivisionSelected is set.
			if(cat.isDivision()){
				if(!withDivision) return false;
				if(onlyDivisionSelected)
					return isSelected(cat);
				else
					return true;
			}

			if(cat.isSpecialMention()){ if(!modeToBePrinted(8)) return false; }
			else if(cat.isCommonView()){ if(!modeToBePrinted(16)) return false; }

			// With both division switches on, the category is printed only when it or a descendant
			// concerns a selected division.
			if(withDivision&&onlyDivisionConcerned)
				return hasToBePrinted(cat);
			else if(onlyDivisionSelected){
				if(hasToBePrinted(cat)) return true;
				String dname = cat.getDivisionName();
				if(TextUtility.textIsValid(dname))
					if(dname.equals("集積")) return true;
					else return isSelectedDivision(dname);
			}
			return true;
		}
		/**
		 * True as soon as any category in the list is printable; an empty list gives false.
		 */
		boolean toBePrinted(List<? extends Category> s_cat){
			for(Category c:s_cat) if(toBePrinted(c)) return true;
			return false;
		}
	}
	

    /**
     * Output operations each format implements. Each returns whether it produced output; the
     * header methods default to producing nothing, and formats that do not support an operation
     * return false.
     */
    public abstract boolean printMaster(C cat);
    public boolean printYearReportHeader(Config config){ return false; }
    public abstract boolean printYearReport(C cat, int y, Config config);
    public boolean printOutputHeader(Config config, int y){ return false; }
    public abstract boolean printOutput(C cat, int y, int index, Config config);
    public boolean printAchievementHeader(Config config){ return false; }
    public abstract boolean printAchievement(C cat, Config config);
    public abstract boolean printChange(C cat, int y, boolean planning);
    public boolean printPlanChangeHeader(){ return false; }
    public boolean printPlanChange(C cat, int y){ return false; }
    public abstract boolean printMextYearReport(int y);
    public abstract boolean printYSummaryPrefix(int y, MMPrinter.Config config);
    public abstract boolean printYSummary(int y, MMPrinter.Config config);
    public abstract boolean printASummaryPrefix(int y, MMPrinter.Config config);
    public abstract boolean printASummary(int y, MMPrinter.Config config);
    public abstract boolean printCharger();
    public abstract boolean printMaintainer();
    public abstract boolean printLinkIndex();
    public abstract boolean printRecentChanges(int count);
    public abstract boolean printMextYearPlan(int y);

	
	/**
	 * Builds the division breakdown shown under a plan's item. For each division whose year is not
	 * void it adds two line breaks, the division's 担当部署 value in 《》, another line break and that
	 * division's value for the same item. The division's content is loaded first because its sets
	 * are read straight away.
	 */
	EdbDoc.Container createDivisionsContent(C cat, int y, MItem item){
		EdbDoc.Container container = new EdbDoc.Container();
		for(C d:Category.getDivisions(cat)){
			d.retrieveContent();
			if(d.yearIsVoid(y)) continue;
			YSet yset2 = d.getYSet(y);
			container.add(
				EdbDoc.Text.NewLine,EdbDoc.Text.NewLine
				,new EdbDoc.Text("《")
				,new EdbDoc.Text(getText(yset2.getItemDisplayValue(yset2.getItemByName("担当部署"))))
				,new EdbDoc.Text("》")
				,EdbDoc.Text.NewLine
				,new EdbDoc.Text(yset2.getItemDisplayValue(item))
			);
		}
		return container;
	}

	/**
	 * Layout description of one table cell. level picks the background color index in the judgment
	 * legends, rows and cols are spans, width is a percentage where -1 means no explicit width,
	 * and fontsize is a percentage where 100 means unchanged. name serves both as the printed
	 * label and as the item name looked up in a data set.
	 */
	static class MMCell{
		int level;
		int rows=1;
		int cols=1;
		EdbDoc.CellAlign align=EdbDoc.CellAlign.TopBoth;
		int width=100;
		float fontsize=100.0f;
		String name="";
		MMCell(String n, int w){ name=n; width=w; }
		MMCell(String n, int w, int r, int c){ name=n; width=w; rows=r; cols=c; }
		MMCell(String n, int w, int r, int c, EdbDoc.CellAlign a){
			name=n; width=w; rows=r; cols=c; align=a;
		}
		MMCell(int l, String n, int w, int r, int c, EdbDoc.CellAlign a){
			level=l; name=n; width=w; rows=r; cols=c; align=a;
		}
		MMCell(String n, int w, int r, int c, EdbDoc.CellAlign a, float fs){
			name=n; width=w; rows=r; cols=c; align=a; fontsize=fs;
		}
	}
	
	/**
	 * Row of cells; makeWidthArray returns the cell widths as doubles in order, which DOCX tables
	 * use as column proportions.
	 */
	static class MMRow{
		MMCell[] cells;
		MMRow(MMCell... cs){ cells=cs; }
		double[] makeWidthArray()
		{
			double[] widths = new double[cells.length];
			for(int c=0;c<cells.length;c++){
				widths[c]=(double)cells[c].width;
			}
			return widths;
		}
	}

	/**
	 * Titled table layout; column widths always come from the header row, while content rows
	 * describe the data cells, whose widths are usually -1.
	 */
	static class MMTable{
		String title = "";
		MMRow header;
		ArrayList<MMRow> contents = new ArrayList<MMRow>();
		MMTable(String t, MMRow h, MMRow... rs){
			title=t; header=h;
			for(MMRow r:rs) contents.add(r);
		}
		double[] makeWidthArray(){
			return header.makeWidthArray();
		}
	}

	/**
	 * One-row layout recording whether an action for 個性の伸長 exists; the second cell is filled with
	 * "○" or left empty.
	 */
	static MMTable AchievementSheet_table0
		= new MMTable(""
			,new MMRow(
					new MMCell("「個性の伸長に向けた取組」の有無",80,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("有無",20,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
		);
	/**
	 * Yearly status layout; header widths 7+15+28+20+5+25 add up to 100, and the data row enlarges
	 * the 進捗状況 text to 200%.
	 */
	static MMTable AchievementSheet_table1
		= new MMTable(title_YearlyStatus
			,new MMRow(
				new MMCell("年度",7,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("年度計画",15,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("判断理由",28,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("実施事項",20,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("進捗状況",5,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("特記事項",25,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
				new MMCell("年度",-1,1,1,EdbDoc.CellAlign.MiddleCenter)
				,new MMCell("年度計画",-1)
				,new MMCell("判断理由",-1)
				,new MMCell("実施事項",-1)
				,new MMCell("進捗状況",-1,1,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
				,new MMCell("特記事項",-1)
			)
		);
	/**
	 * Achievement status layout used before version 3 and for non-plan categories; widths
	 * 7+28+5+20+20+20 add up to 100.
	 */
	static MMTable AchievementSheet_table2_v2
		= new MMTable(MMPrinter.title_AchievementStatus
			,new MMRow(
					new MMCell("実施時期",7,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("実施状況",28,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("自己判定",5,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("判断理由",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("向上取組",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("断念理由",20,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
					new MMCell("実施時期",-1,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("実施状況",-1)
					,new MMCell("自己判定",-1,1,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
					,new MMCell("判断理由",-1)
					,new MMCell("向上取組",-1)
					,new MMCell("断念理由",-1)
			)
		);
	/**
	 * Achievement status layout for plans at version 3 and later, adding the goal and the planned
	 * and actual ratio columns; widths 7+15+4+4+20+5+15+15+15 add up to 100.
	 */
	static MMTable AchievementSheet_table2_v3
		= new MMTable(MMPrinter.title_AchievementStatus
			,new MMRow(
					new MMCell("実施時期",7,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成目標",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成率計画",4,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成率実績",4,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("実施状況",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("自己判定",5,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("判断理由",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("向上取組",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("断念理由",15,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
					new MMCell("実施時期",-1,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("達成目標",-1)
					,new MMCell("達成率計画",-1,1,1,EdbDoc.CellAlign.MiddleCenter,150.0f)
					,new MMCell("達成率実績",-1,1,1,EdbDoc.CellAlign.MiddleCenter,150.0f)
					,new MMCell("実施状況",-1)
					,new MMCell("自己判定",-1,1,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
					,new MMCell("判断理由",-1)
					,new MMCell("向上取組",-1)
					,new MMCell("断念理由",-1)
			)
		);
	/**
	 * Results layout with two data rows per achievement. Cells with rows = 2 in the first row
	 * (実施時期, 改善点, 理事判定, コメント) span down into the second, so the second row holds null at those
	 * same positions and only the three evidence (根拠) cells are real.
	 */
	static MMTable AchievementSheet_table3
		= new MMTable("【成果等】"
			,new MMRow(
					new MMCell("実施時期",7,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("優点",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("特色点",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("改善点",15,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("個性伸長",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("理事判定",5,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("コメント",13,1,1,EdbDoc.CellAlign.MiddleCenter)
			)
			,new MMRow(
					new MMCell("実施時期",-1,2,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("優点",-1)
					,new MMCell("特色点",-1)
					,new MMCell("改善点",-1,2,1)
					,new MMCell("個性伸長",-1)
					,new MMCell("理事判定",-1,2,1,EdbDoc.CellAlign.MiddleCenter,200.0f)
					,new MMCell("コメント",-1,2,1)
			)
			,new MMRow(
					null
					,new MMCell("優点根拠",-1)
					,new MMCell("特色点根拠",-1)
					,null
					,new MMCell("個性伸長根拠",-1)
					,null
					,null
			)
		);
	/**
	 * Single-row layout for the 関連 item: a 20% label cell and an 80% value cell.
	 */
	static MMTable AchievementSheet_table4
		= new MMTable(""
			,new MMRow(
					new MMCell("関連",20,1,1,EdbDoc.CellAlign.MiddleCenter)
					,new MMCell("関連",80)
			)
		);

	/**
	 * Legend for the four-step achievement judgment used before version 3. The header cells each
	 * span two columns. The first data row splits its criteria into a 30% and a 50% cell, while
	 * the other rows use one cell spanning both, so every row covers four columns.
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

	/**
	 * Three-step legend used for categories where isForNIAD is true. The level field (4, 3, 1)
	 * picks the background color while the printed labels read 3, 2, 1, so colors line up with the
	 * four-step legend rather than with the labels.
	 */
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

	/**
	 * Four-step legend with Roman numerals, used at version 3 for categories not covered by the
	 * previous legend.
	 */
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

	/**
	 * Legend for the yearly progress grades; each row's level indexes the grade colors.
	 */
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
	/**
	 * Number of grade and level slots, 0 to 4; slot 0 is the undefined or draft state, matching
	 * the five-entry count arrays and color tables.
	 */
	static final int GRADEs = 5;
	static final int LEVELs = 5;

	/**
	 *  個性の伸長対応項目があるか
	 */
	protected boolean hasIndividualityAction(C cat) {
		// The scan runs from the newest achievement backwards. An entry can set exists, and the
		// first entry whose value is valid in the isValid sense ends the scan. Example: with three
		// sets where the newest has no valid value and the middle one has a valid, described
		// value, exists becomes true and the scan stops there without reading the oldest set.
		boolean exists = false;
		if (!cat.hasAchievement())
			return false;
		final int catmode = cat.getMode();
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

	/**
	 * Chooses the title by category kind, checked in order: index measure, special mention,
	 * division, then plan. With withCode the code is appended, and for divisioned categories the
	 * division name too, for example "年度計画【…】実績報告(計画コード: C; D)".
	 */
	public String getYearReportTitle(MTMPStorage<C> storage, C cat, int y, boolean withCode) {
		String title;
		if (cat.isIndexMeasure()) {
			title = "共通の観点等に対する《取組状況》【" + cat.getNameOfJYear(y) + "】";
		} else if (cat.isSpecialMention()) {
			title = "特定の中期計画に依らない《特記事項》【" + cat.getNameOfJYear(y) + "】";
		} else if (cat.isDivision()) {
			title = "部局等取組状況【" + cat.getNameOfJYear(y) + "】";
		} else {
			title = "年度計画【" + cat.getNameOfJYear(y) + "】実績報告";
		}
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
		title += "【" + cat.getNameOfUntilYear(years - 1) + "】(計画コード: " + cat.getCodeName();
		if (cat.isDivisioned()) {
			title += "; " + cat.getDivisionName();
		}
		title += ")";
		return title;
	}

	//////////////////////////////////////////////////////////////////////
	// getAchievementTitle
	//////////////////////////////////////////////////////////////////////
	
	/** 
	 * 達成状況確認シートのタイトルを作成する．
	 * 
	 * @param storage ストレージ．
	 * @param mode セクションの出力モードを示す値．
	 * @return タイトル．
	 */
	public String getAchievementTitle(MTMPStorage<C> storage, int mode){
		String title="";
		if(mode==64){
			title+="共通の観点等に対する《取組状況》";
		}else if(mode==8){
			title+="特定の中期計画に依らない《特記事項》";
		}else if(mode==4){
			title+=editor.getStorage().getNameOfMTMP()+"期間 部局等取組 達成状況確認シート";
		}else{
			title+=editor.getStorage().getNameOfMTMP()+" 達成状況確認シート";
		}
		return title;
	}
	/**
	 * Category form of the sheet title; the code suffix uses full-width parentheses, unlike the
	 * year and output titles.
	 */
	public String getAchievementTitle(MTMPStorage<C> storage, C cat){
		String title="";
		if(cat.isIndexMeasure()){
			title+="共通の観点等に対する《取組状況》";
		}else if(cat.isSpecialMention()){
			title+="特定の中期計画に依らない《特記事項》";
		}else if(cat.isDivision()){
			title+=editor.getStorage().getNameOfMTMP()+"期間 部局等取組 達成状況確認シート";
		}else{
			title+=editor.getStorage().getNameOfMTMP()+" 達成状況確認シート";
		}
		title+="（計画コード: "+cat.getCodeName();
		if(cat.isDivisioned()) title+= ("; "+cat.getDivisionName());
		title+="）";
		return title;
	}

	//////////////////////////////////////////////////////////////////////
	// getGrade/Count
	//////////////////////////////////////////////////////////////////////

	// prefetchContent
	// 配下のツリー構造のコンテントを事前取得しておく．
	protected void prefetchYearlyData(C cat, int mode){
		// Content is fetched only when mode bit 4 is set; the storage is attached first because
		// prefetchContent runs on the category itself.
		if((mode&4)!=0){
			cat.setStorage(editor.getStorage());
			cat.prefetchContent();
		}

		// ツリー構造で配下を辿って，コンテントを取得する．
		for(C c: Category.getChildren(cat)){
			if(((mode&4)==0) && c.isDivision()) continue; // モード4を含まないときは，部局対応を辿らない．
			prefetchYearlyData(c, mode);
		}

		if((mode&8)!=0){
			// 《特記事項》も対処する．
			for(C c: Category.getSpecialMentions(cat))
				prefetchYearlyData(c, mode);
		}

		// Common views use bit 0x40 here, whereas Config tests bit 16 for them.
		if((mode&0x40)!=0){
			// 《共通の観点等》も対処する．
			for(C c: Category.getCommonViews(cat))
				prefetchYearlyData(c, mode);
		}
	}
	/**
	 * Starts the prefetch from every top category of the master.
	 */
	protected void prefetchYearlyData(int mode){
		// トップレベルのカテゴリを取得する．
		for(C c: editor.getMaster().getTopCategories()){
			prefetchYearlyData(c, mode);
		}
	}
	
	// getGrade
	protected int getGrade(C cat, YSet yset, String[] names){
		// Grade in the range 0 to 4 used to index the color tables. A draft always counts as 0.
		// Index measures and special mentions have no graded item, so a valid 取組状況 or 特記事項 value
		// counts as 3. Plans and divisions take the grade from the named items via YSet.getGrade.
		int grade=0;
		if(yset.isDraft()){
			return 0;
		} else if(cat.isIndexMeasure()){
			MValue mv=yset.getItemDisplayValue(yset.getItemByName("取組状況"));
			return mv.valueIsValid() ? 3 : 0;
		} else if(cat.isSpecialMention()){
			MValue mv=yset.getItemDisplayValue(yset.getItemByName("特記事項"));
			return mv.valueIsValid() ? 3 : 0;
		}else{
			return yset.getGrade(names);
		}
	}
	protected int getGrade(C cat, YSet yset){
		// Passes the director's judgment (役員判定) and the self-assessed progress (進捗状況) together, in
		// that order.
		return getGrade(cat, yset, new String[]{ "役員判定", "進捗状況" }); 
	}
	protected int getGradeBySelf(C cat, YSet yset){
		return getGrade(cat, yset, new String[]{ "進捗状況" }); 
	}
	protected int getGradeByDirector(C cat, YSet yset){
		return getGrade(cat, yset, new String[]{ "役員判定" }); 
	}
	
	// getLevel
	protected int getLevel(C cat, ASet aset){
		// Achievement level from the director (理事判定) and self (自己判定) items; a missing set counts
		// as level 0.
		return aset==null ? 0 :
			aset.getLevel(new String[] { "理事判定", "自己判定" });
	}
	protected int getLevelBySelf(C cat, ASet aset){
		return aset==null ? 0 : aset.getLevel(new String[] { "自己判定" });
	}
	protected int getLevelByDirector(C cat, ASet aset){
		return aset==null ? 0 : aset.getLevel(new String[] { "理事判定" });
	}
	
	// getPresentDate/YTH
	protected ZonedDateTime getPresent(){
		// Current instant in UTC, used for elapsed-time checks; display dates use the system zone
		// instead.
		return ChronoUtility.nowAsUTCDateTime();
	}
	protected String getPresentDate(){
		return getDateString(ZonedDateTime.now(ZoneId.systemDefault()));
	}
	protected String getDateString(Temporal temp){
		return ChronoUtility.toDateTimeText(temp).toString();
	}
	protected int getPresentYth(MTMPMaster<C> master){
		// Year index within the plan period. The calendar year is offset from the start year, and
		// January to March count as the previous year. The result is clamped to 0 through years -
		// 1. Example: start year 2016 and a February 2018 date give 2 - 1 = 1.
		ZonedDateTime dt=getPresent();
		int y=dt.get(ChronoField.YEAR)-master.getStartYear();
		if(dt.get(ChronoField.MONTH_OF_YEAR)<=3) y--;
		if(y<0) y=0;
		int years=master.getNumberOfYears();
		if(y>=years) y=years-1;
		return y;
	}

	//////////////////////////////////////////////////////////////////////
	// GradeCount
	//////////////////////////////////////////////////////////////////////

	public static class GradeCount1 {
		int num;
		int[] count=new int[5];
	}
	/**
	 * Totals for one year: plans and plan[] cover plan categories, divisions and division[] cover
	 * divisions, and mgrs maps the 責任者 text to a per-person tally.
	 */
	public static class GradeCount {
		public int plans;
		public int[] plan=new int[5];
		public int divisions;
		public int[] division=new int [5];
		public HashMap<String, GradeCount1> mgrs=new HashMap<String, GradeCount1>();
	}

	/**
	 * Adds the grades of cat and its subtree for year y to gc and returns the same object, so
	 * callers can pass new GradeCount() inline.
	 */
	public GradeCount getGradeCount(GradeCount gc, C cat, int y, boolean withDivision){
		
		cat.retrieveContent();
		
		YSet yset=cat.getYSet(y);
		// A missing year set ends the visit here, and the subtree below is not counted either.
		if(yset==null) return gc;
		
		if(!cat.yearIsVoid(y)){
			// The tally entry is keyed by the converted 責任者 text; non-void categories that are
			// neither plans nor divisions still create an entry, but add no counts to it.
			String mgr=getText(yset.getItemDisplayValue(yset.getItemByName("責任者")));
			GradeCount1 mgc=gc.mgrs.get(mgr);
			if(mgc==null) gc.mgrs.put(mgr, mgc=new GradeCount1());
			
			if(cat.isPlan()){
				int grade=getGrade(cat, yset);
				gc.plan[grade]++;
				gc.plans++;
				mgc.num++;
				mgc.count[grade]++;
			}else if(cat.isDivision()){
				int grade=getGrade(cat, yset);
				gc.division[grade]++;
				gc.divisions++;
				mgc.num++;
				mgc.count[grade]++;
			}
		}
		
		// Divisions are visited only with withDivision on; children are always visited.
		for(C c: Category.getChildren(cat)){
			getGradeCount(gc, c, y, withDivision);
		}
		
		if(withDivision){
			for(C c: Category.getDivisions(cat)){
				getGradeCount(gc, c, y, withDivision);
			}
		}
		
		return gc;
	}

	//////////////////////////////////////////////////////////////////////
	// LevelCount
	//////////////////////////////////////////////////////////////////////

	public class LevelCount1 {
		int num;
		int[] count=new int[5];
	}
	public class LevelCount {
		int plans;
		int[] plan=new int[5];
		int divisions;
		int[] division=new int [5];
		HashMap<String, MMPrinter<C>.LevelCount1> mgrs=new HashMap<String, MMPrinter<C>.LevelCount1>();
	}

	/**
	 * Level tally for one achievement period. The year paired with the achievement is found with
	 * a2y, and a category counts only when both its year and its achievement are non-void.
	 */
	public LevelCount getLevelCount(LevelCount lc, C cat, int achievement, boolean withDivision){
		
		cat.retrieveContent();
		
		if(!cat.hasAchievement()){
			// 実績を持たないカテゴリは集計せず，配下のみ辿る．
		}else{
			int y=a2y(achievement);
			YSet yset=cat.getYSet(y);
			ASet aset=cat.getASet(achievement);
			// A missing year or achievement set stops the visit, including the subtree, as in
			// getGradeCount.
			if(yset==null || aset==null) return lc;
			
			if(!cat.yearIsVoid(y) && !cat.achievementIsVoid(achievement)){
				String mgr=getText(yset.getItemDisplayValue(yset.getItemByName("責任者")));
				MMPrinter<C>.LevelCount1 mlc=lc.mgrs.get(mgr);
				if(mlc==null) lc.mgrs.put(mgr, mlc=new LevelCount1());
				
				if(cat.isPlan()){
					int level=getLevel(cat, aset);
					lc.plan[level]++;
					lc.plans++;
					mlc.num++;
					mlc.count[level]++;
				}else if(cat.isDivision()){
					int level=getLevel(cat, aset);
					lc.division[level]++;
					lc.divisions++;
					mlc.num++;
					mlc.count[level]++;
				}
			}
		}
		
		for(C c: Category.getChildren(cat)){
			getLevelCount(lc, c, achievement, withDivision);
		}
		
		if(withDivision){
			for(C c: Category.getDivisions(cat)){
				getLevelCount(lc, c, achievement, withDivision);
			}
		}
		
		return lc;
	}

	//////////////////////////////////////////////////////////////////////
	// MextReportContext
	//////////////////////////////////////////////////////////////////////
	
	static class MextReportContext {
		
		int number=0;
		int snumber=0;
		
		/**
		 * Color values passed to fgc for labels and for body text of the report.
		 */
		int labelColor=0xff0000;
		int textColor=0x40;
		
		String currentLabel=null;
		int branchLabel=1;
		
		/**
		 * Starts a new main label and resets branch numbering. Example: the first call returns
		 * "【1】", after which getBranchLabel returns "【1-1】" and then "【1-2】".
		 */
		String getLabel(){
			currentLabel=null;
			currentLabel=""+(++number);
			branchLabel=1;
			return("【"+currentLabel+"】");
		}
		/**
		 * Sub-label under the most recent main label; it keeps counting until getLabel is called
		 * again.
		 */
		String getBranchLabel(){
			return("【"+currentLabel+"-"+(branchLabel++)+"】");
		}
	}

	//////////////////////////////////////////////////////////////////////
	// HTML
	//////////////////////////////////////////////////////////////////////
	
	static public class HTML<C extends Category> extends MMPrinter<C> {
		public HTML(MTMPEditorInf<C> editor, EDB edb) { super(editor, edb); }
		public HTML(MTMPEditorInf<C> editor, EdbPrint printer) { super(editor, printer); }

		@Override public boolean is(String name) { return "HTML".equals(name); }
		
		/**
		 * A lone half-width or full-width period counts as no entry and is printed as an empty
		 * string.
		 */
		@Override protected String conversion(String text) {
			if(".".equals(text) || "．".equals(text)) return "";
			else return text; 
		}

		@Override public String getExtension() { return ".html"; }

		/**
		 * Number of directory levels between the page and the output root; -1 means unknown, and
		 * links are then built by a script in the page.
		 */
		private int directoryDepth=-1; 
		private File filename;
		protected PrintWriter pw;
		private boolean isSSL;
		public void setSSL(boolean isSSL){ this.isSSL=isSSL; }
		public void setDirectoryDepth(int directoryDepth){ this.directoryDepth=directoryDepth; }
		/**
		 * Opens the file as UTF-8 and builds the document on the MyHTML engine. The SSL flag and
		 * directory depth are copied to the engine here, so setSSL and setDirectoryDepth must be
		 * called before open.
		 */
		@Override public void open(File file) throws IOException {
			filename=file;
			pw=IOUtility.openPrintWriter(
					file,
					IOUtility.CS_UTF8);
			ep=EdbPrint.getInstance(edb, "STANDARD", doc=EdbDoc.getInstance(edb, MyHTML.class, pw));
			EdbDocSpi spi=ep.getDoc().getEngine();
			if(spi instanceof MyHTML){ ((MyHTML)spi).setSSL(isSSL); ((MyHTML)spi).setDepth(directoryDepth); }
		}
		/**
		 * Closes the writer opened by open.
		 */
		@Override public void close(){ pw.close(); }

		@Override public void start(String title){ ep.printStart(title); }
		@Override public void end(){ ep.printEnd(); }

		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_class_contents=jp.ac.ixteria.edb.doc.HTML.Attr.Class_contents;

		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_100=jp.ac.ixteria.edb.doc.HTML.Attr.Width_p100;
		private static final jp.ac.ixteria.edb.doc.HTML.Attr Attr_width_20=jp.ac.ixteria.edb.doc.HTML.Attr.v_width("20%");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_10=jp.ac.ixteria.edb.doc.HTML.Style.v_width("10%");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_width_80=jp.ac.ixteria.edb.doc.HTML.Style.v_width("80%");
		
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_padding_2px=new jp.ac.ixteria.edb.doc.HTML.Style("padding", "2px");
		private static final jp.ac.ixteria.edb.doc.HTML.Style Style_border_none=jp.ac.ixteria.edb.doc.HTML.Style.Border_none;

		@Override
		public void header(String title){ header(title, -1, false, null); }
		/**
		 * Opens a div whose id is "container" followed by the grade, such as "container3", or just
		 * "container" for a negative grade, and prints the header inside it; footer closes that
		 * div, so the two must be called in pairs.
		 */
		private void header(String title, int grade, boolean draft, String anc){ 
			new jp.ac.ixteria.edb.doc.HTML.Tag("div",
					jp.ac.ixteria.edb.doc.HTML.Attr.v_id("container"+(grade>=0 ? grade : ""))).begin(doc);
			createHeader(title, draft, anc).print(doc);
		}
				
		@Override
		public void footer(){
			createFooter().print(doc);
			(new jp.ac.ixteria.edb.doc.HTML.Tag("div")).end(doc);
		}
		
		/**
		 * Returns a div with the same id scheme as header, for example grade -1 gives "container"
		 * and grade 2 gives "container2", so a page's grade can be selected through its id.
		 */
		private EdbDoc.Container createContainer(int grade){
			return new EdbDoc.Container(
					EdbDoc.CT.Division,
					jp.ac.ixteria.edb.doc.HTML.Attr.v_id("container"+(grade>=0 ? grade : "")));
		}
		
		/**
		 * Title as a centered first-level heading inside the div with id "header". A draft adds a
		 * red "(案)" mark, and a valid anchor puts an id on the title so table-of-contents links
		 * can reach it.
		 */
		private EdbDoc.Content createHeader(String title, boolean draft, String anc){
			EdbDoc.Content con=new EdbDoc.Text(title);
			if(draft) con=(new EdbDoc.Container(con, EdbDoc.Text.Space, new EdbDoc.Text("(案)").fgc("red")));
			if(TextUtility.textIsValid(anc)) con=con.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id(anc));
			return (new EdbDoc.Container(EdbDoc.CT.Division, jp.ac.ixteria.edb.doc.HTML.Attr.v_id("header"))
					.add(con.enclosedBy(EdbDoc.CT.Heading1, EdbDoc.TextAlign.Center)));
		}
		/**
		 * Footer paragraph ending with the current local date, inside the div with id "footer".
		 */
		private EdbDoc.Content createFooter(){
			return(EdbDoc.createParagraph("サンプル学院 IR室 / Institutional Research Office, Example Institute @ ")
					.addText(getPresentDate())
					.enclosedBy(EdbDoc.CT.Division, jp.ac.ixteria.edb.doc.HTML.Attr.v_id("footer")));
		}

		@Override
		public void newPage(){ newPage(false); }
		/**
		 * The force flag is ignored here: every call emits a paragraph with page-break-before,
		 * surrounded by newlines.
		 */
		@Override
		public void newPage(boolean force){
			(new EdbDoc.Container(jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
					EdbDoc.createParagraph(new jp.ac.ixteria.edb.doc.HTML.Style("page-break-before", "always")),
					jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
					jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
					jp.ac.ixteria.edb.doc.HTML.RawText.NewLine)).print(doc);
		}
		
		private EdbDoc.Content createLinkToHierarchy(
				C cat, String cname, int type,
				int year,
				boolean withDivision,
				boolean withHistory){
			return createLinkToHierarchy(cat, cname, null, type, year, withDivision, withHistory);
		}
		/**
		 * Uses the value's stored text directly, without getText's conversion.
		 */
		private EdbDoc.Content createLinktoMTMP(String page, MValue mv, boolean active){
			return createLinktoMTMP(page, mv.getText(), active);
		}
		/**
		 * Builds a link to a page under the output root. Inactive links become plain blocks. With
		 * a known depth the path gets one "../" per level, so depth 2 and "a/b.html" give
		 * "../../a/b.html". With an unknown depth a script call to linktoMTMP in the page builds
		 * the link.
		 */
		private EdbDoc.Content createLinktoMTMP(String page, String title, boolean active){
			if(!active){
				return EdbDoc.createBlock(title);
			}else if(directoryDepth>=0){
				StringBuilder topDir=new StringBuilder();
				for(int i=0; i<directoryDepth; i++)
					topDir.append("../");
				return (new EdbDoc.Text(title)).linkTo(topDir+page);
			}else{
				// 階層の深さが不明なときは，ページ側のスクリプトでリンクを生成する．
				return new jp.ac.ixteria.edb.doc.HTML.Tag("script",
						jp.ac.ixteria.edb.doc.HTML.Attr.v_language("JavaScript"),
						jp.ac.ixteria.edb.doc.HTML.Attr.v_type("text/javascript"))
						.add(new jp.ac.ixteria.edb.doc.HTML.RawText("<!--\n"+"linktoMTMP('"+page+"', '"),
							new EdbDoc.Text(title),
							new jp.ac.ixteria.edb.doc.HTML.RawText("', "+(active ? "true" : "false")+");\t// -->"));
			}
		}
		/**
		 * Small button that calls the page's blockOnOff script to show or hide the element with
		 * the given id; it pairs with the history divs, which start hidden.
		 */
		private jp.ac.ixteria.edb.doc.HTML.Tag createBlockOnOffButton(String id){
			return new jp.ac.ixteria.edb.doc.HTML.Tag("input",
					jp.ac.ixteria.edb.doc.HTML.Attr.v_onclick("blockOnOff(this, '"+id+"');"),
					jp.ac.ixteria.edb.doc.HTML.Attr.v_type("button"),
					jp.ac.ixteria.edb.doc.HTML.Attr.v_value("▶"),
					EdbDoc.TextSize.p80);
		}

		@Override
		public void setPageTitle(String title){}

		/**
		 * Bit values of the link-type masks; the call sites pass the same bits as literals (4
		 * state, 16 achievement, 32 edit, 64 DOCX, 128 XLS).
		 */
		private final int LINK_STATE=0x4;
		private final int LINK_ACHIEVEMENT=0x10;
		private final int LINK_EDIT=0x20;
		private final int LINK_WP=0x40;
		private final int LINK_SS=0x80;
		
		/**
		 * Container for the navigation bar, in small bold text.
		 */
		private EdbDoc.Container createLinktoDivision(){
			return new EdbDoc.Container(
					EdbDoc.CT.Division,
					Attr_class_contents,
					EdbDoc.TextSize.p80,
					EdbDoc.TextWeight.Bold,
					new jp.ac.ixteria.edb.doc.HTML.Style("padding-top", "2px"),
					new jp.ac.ixteria.edb.doc.HTML.Style("padding-bottom", "2px"));
		}
    
    /**
     * Builds the breadcrumb and toggle links above a page. It lists TOP, the year overview, an
     * optional caption, the parent code for divisions and the category code. Then come the
     * division and history toggles, and the state, achievement and edit links chosen by the type
     * bits. delim changes as items are added so separators stay consistent.
     */
    private EdbDoc.Content createLinkToHierarchy(C cat, String cname, String bname, int type, int year, boolean withDivision, boolean withHistory) {
      EdbDoc.Container container=new EdbDoc.Container();
      container.add(createLinktoMTMP(editor.getStorage().getProgressHTML(),"TOP",true));
      String delim="&nbsp;&nbsp;》&nbsp;";
      // A year from 0 to 5 links to that year's overview; a negative year, used for multi-year
      // pages, leaves the year link out.
      if(cat!=null && 0<=year && year<6) {
        // A division's overview link always uses the with-division variant.
        boolean wd=withDivision; if(cat!=null && cat.isDivision()) wd=true;
        // Only yearly categories carry an anchor on the overview page, so the link jumps to the
        // category's row.
        String anc=(cat.isYearly()?"#"+cat.getCodeName():"");
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          createLinktoMTMP(cat.getDataDir()+"/for-directors/progress"+(wd?"-with-division":"")+cat.getKeyOfYear(year)+".html"+anc,cat.getNameOfJYear(year),true)
        );
        delim="&nbsp;&nbsp;》";
      }
      if(TextUtility.textIsValid(cname)) {
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new EdbDoc.Text(cname)
        );
        delim="&nbsp;&nbsp;》";
      }
      if(cat!=null) {
        String code=cat.getCodeName();
        String codedir=cat.getDataDir()+"/"+code;
        // The base name of the current output file, such as "state" for "state.html", is reused
        // for the parent link unless bname overrides it; this reads filename, so open must have
        // run.
        String name=filename.getName();
        if(TextUtility.textIsValid(bname)) name=bname;
        else {
          int idx=name.indexOf("."); if(idx>0) name=name.substring(0,idx);
        }
        EdbDoc.Text bracketL=new EdbDoc.Text(" (");
        EdbDoc.Text bracketR=new EdbDoc.Text(")");
        // A division also links to its parent plan's page of the same base name before its own
        // code.
        if(!cat.isIndexMeasure() && !cat.isSpecialMention() && cat.isDivision()) { // data for the parent unit
          String pcode=cat.getPCodeName();
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            createLinktoMTMP(cat.getDataDir()+"/"+pcode+"/"+name+".html",pcode,true)
          );
          delim="&nbsp;&nbsp;》";
        }
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new EdbDoc.Text(code)
        );
        delim="&nbsp;";
        // The toggle points to the opposite division view. When the page already includes
        // divisions, the link drops the suffix and reads "−部局等取組"; otherwise it adds
        // "-with-division" and reads "＋部局等取組". Example: year 2 without divisions links
        // report-with-division plus the year key plus ".html".
        if(!withHistory && (cat.isPlan() || (cat.isIndexMeasure() && cat.hasDivisions()))) {
          String withext=withDivision?"":"-with-division";
          String withsign=withDivision?"−":"＋";
          container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
          if(0<=year && year<6) {
            container.add(
              bracketL,
              createLinktoMTMP(codedir+"/report"+withext+cat.getKeyOfYear(year)+".html",withsign+"部局等取組",true),
              bracketR
            );
          } else {
            if((type&4)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/state"+withext+".html",withsign+"部局等取組",true),
              bracketR
            );
            if((type&16)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/achievement"+withext+".html",withsign+"部局等取組",true),
              bracketR
            );
          }
        }
        // Remember which of state and achievement already got a history link, so the plain links
        // below are not added twice.
        boolean stateIsLinked=false;
        boolean achievementIsLinked=false;
        if(withHistory) {
          container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
          if(0<=year && year<6) {
            container.add(
              bracketL,
              createLinktoMTMP(codedir+"/report"+cat.getKeyOfYear(year)+".html","−変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
          } else {
            if((type&4)==0) {
              container.add(
                bracketL,
                createLinktoMTMP(codedir+"/state.html","−変更履歴",true),
                bracketR,
                jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
              );
              stateIsLinked=true;
            }
            if((type&16)==0) {
              container.add(
                bracketL,
                createLinktoMTMP(codedir+"/achievement.html","−変更履歴",true),
                bracketR,
                jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
              );
              achievementIsLinked=true;
            }
          }
        } else if(!withDivision) {
          container.add(new jp.ac.ixteria.edb.doc.HTML.RawText(delim));
          if(0<=year && year<6) {
            container.add(
              bracketL,
              createLinktoMTMP(codedir+"/report-with-history"+cat.getKeyOfYear(year)+".html","＋変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
          } else {
            if((type&4)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/state-with-history.html","＋変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
            if((type&16)==0) container.add(
              bracketL,
              createLinktoMTMP(codedir+"/achievement-with-history.html","＋変更履歴",true),
              bracketR,
              jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
            );
          }
        }
        if(!stateIsLinked && (type&4)!=0) {
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            bracketL,
            createLinktoMTMP(codedir+"/state.html","進捗状況",true),
            bracketR,
            jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
          );
          delim="&nbsp;&nbsp;";
        }
        if(!achievementIsLinked && (type&16)!=0) {
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            bracketL,
            createLinktoMTMP(codedir+"/achievement.html","達成状況確認シート",true),
            bracketR,
            jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
          );
          delim="&nbsp;&nbsp;";
        }
        // Bit 32 adds a link to the editor for this code, built by the storage.
        if((type&32)!=0) {
          container.add(
            new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
            new EdbDoc.Text("\t["),
            new EdbDoc.Text("実績報告を編集").linkTo(editor.getStorage().createEditorURL(code)),
            new EdbDoc.Text("]"),
            jp.ac.ixteria.edb.doc.HTML.RawText.NewLine
          );
          delim="&nbsp;&nbsp;";
        }
      }
      return container;
    }
    
    /**
     * Links to DOCX (bit 64) and XLS (bit 128) files with the same base name as this HTML file;
     * with no open file it returns an empty container.
     */
    private EdbDoc.Content createLinkToOtherMedia(int type) {
      EdbDoc.Container container=new EdbDoc.Container();
      if(filename==null) return container;
      String name=filename.getName();
      int idx=name.indexOf("."); if(idx>0) name=name.substring(0,idx);
      String delim="&nbsp;&nbsp;/";
      if((type&64)!=0) {
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new jp.ac.ixteria.edb.doc.HTML.RawText("\t&nbsp;&nbsp;"),
          new EdbDoc.Text("DOCX").linkTo(name+".docx"),
          jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
          new EdbDoc.Text("(for Microsoft Word)").add(EdbDoc.TextSize.p80)
        );
        delim=",\n";
      }
      if((type&128)!=0) {
        container.add(
          new jp.ac.ixteria.edb.doc.HTML.RawText(delim),
          new jp.ac.ixteria.edb.doc.HTML.RawText("\t&nbsp;&nbsp;"),
          new EdbDoc.Text("XLS").linkTo(name+".xls"),
          jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
          new EdbDoc.Text("(for Microsoft Excel)").add(EdbDoc.TextSize.p80)
        );
      }
      return container;
    }
        
    /**
     * Starts the master outline at heading level 2.
     */
    @Override
    public boolean printMaster(C cat) {
      createMaster(cat,2).print(doc);
      return true;
    }
    
    /**
     * Recursively renders the goal/plan outline. A non-plan category prints its 中期目標 as an
     * h-heading when numbered, or as a definition term otherwise, followed by its own 中期計画
     * summary. A plan prints a table row with its number, or "○", and a link to its state page.
     */
    private EdbDoc.Content createMaster(C cat,int layer) {
      editor.getStorage();
      EdbDoc.Container contents=new EdbDoc.Container();
      if(!cat.isPlan()) {
        MValue mv=cat.getItemDisplayValue(new UPath("中期目標"));
        boolean numbered=mv.isNumbered();
        EdbDoc.Container con=new jp.ac.ixteria.edb.doc.HTML.Tag(numbered?"h"+layer:"dt");
        // A copied goal value is replaced by null, so the heading is empty and the inherited text
        // is not repeated.
        con.addText(getText(mv.isCopied()?null:mv));
        mv=cat.getItemDisplayValue(new UPath("中期計画"));
        if(!mv.isCopied() && mv.valueIsValid())
          con.add(EdbDoc.createBlock(EdbDoc.TextWeight.Normal, EdbDoc.TextSize.p80).addText("〜 ").addText(getBodyOfNumberedText(mv)));
        contents.add(con);
        if(cat.hasChildren()) {
          // The first child decides the layout for every child: a nested content div for non-plan
          // children, a plan table for plan children.
          C c0=Category.getChildren(cat).get(0);
          MValue c0mv=c0.getItemDisplayValue(new UPath("中期目標"));
          EdbDoc.Container list=new EdbDoc.Container(); for(C c : Category.getChildren(cat)) list.add(createMaster(c,layer+1));
          if(!c0.isPlan()) {
            con=new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(list);
          } else {
            con=EdbDoc.createDefinitionDescription().add(
              EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_class("mtmp2plan"),jp.ac.ixteria.edb.doc.HTML.Style.Display_inline).add(
                list
              )
            );
          }
          // A numbered parent whose children are unnumbered wraps them in a definition list so
          // they indent under the heading.
          if(numbered && !c0mv.isNumbered()) con=EdbDoc.createListing(EdbDoc.ListingType.Definition).add(con);
          contents.add(con);
        }
      } else {
        MValue mv=cat.getItemDisplayValue(new UPath("中期計画"));
        contents.add(
          EdbDoc.createTableRow().add(
            EdbDoc.createCell().addText(mv.isNumbered()?getNumberOfNumberedText(mv):"○"),
            EdbDoc.createCell().add(
              createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state-with-division.html",getBodyOfNumberedText(mv.isCopied()?null:mv),true)
            )
          )
        );
        for(C c : Category.getChildren(cat)) contents.add(createMaster(c,layer+1));
      }
      return contents;
    }

    /**
     * Background colors indexed by grade 0 to 4; index 0 is used for undefined or draft entries.
     */
    static final String[] GradeBGC=new String[]{"#f0f0f0","#ffe0e0","#ffffc0","#e0ffe0","#c0ffff"};
    String getGradeBGC(C cat, YSet yset) { return GradeBGC[getGrade(cat,yset)]; }
    String getGradeBySelfBGC(C cat, YSet yset) { return GradeBGC[getGradeBySelf(cat,yset)]; }
    String getGradeByDirectorBGC(C cat, YSet yset) { return GradeBGC[getGradeByDirector(cat,yset)]; }
    
    /**
     * Background colors indexed by achievement level 0 to 4, with the same values as the grade
     * colors.
     */
    static final String[] LevelBGC=new String[]{"#f0f0f0","#ffe0e0","#ffffc0","#e0ffe0","#c0ffff"};
    String getLevelBGC(C cat, ASet aset) { return LevelBGC[getLevel(cat,aset)]; }
    String getLevelBySelfBGC(C cat, ASet aset) { return LevelBGC[getLevelBySelf(cat,aset)]; }
    String getLevelByDirectorBGC(C cat, ASet aset) { return LevelBGC[getLevelByDirector(cat,aset)]; }
    
    /**
     * Prints a plan's yearly report page, then each printable division's report. In history mode,
     * one block is printed per stored version: the latest is visible, and older ones sit in hidden
     * divs with toggle buttons. Changed lines are highlighted against the next older version.
     */
    @Override
    public boolean printYearReport(C cat, int y, Config config) {
      MTMPStorage<C> storage=editor.getStorage();
      cat.retrieveContent();
      YSet yset=cat.getYSet(y);
      // Without a year set nothing is printed and the divisions are not visited.
      if(yset==null) return false;
      EdbDoc.Container container=createContainer(-1);
      boolean printed=false;
      if(!cat.yearIsVoid(y)) {
        container=createContainer(getGrade(cat,yset));
        container.add(
          createHeader(getYearReportTitle(storage,cat,y,true)+(makeHistory?" (変更履歴)":""),yset.isDraft(),null)
        );
        if(doLink) {
          // Type 4|16|32 adds the state, achievement and edit links; 64|128 adds the DOCX and XLS
          // links.
          EdbDoc.Container div=createLinktoDivision().add(createLinkToHierarchy(cat,"",(1<<2)|(1<<4)|(1<<5),y,config.withDivision,makeHistory));
          if(!makeHistory) div.add(createLinkToOtherMedia((1<<6)|(1<<7)));
          container.add(div);
        }
        if(!makeHistory) {
          container.add(
            createYearReportBody(cat,y,false,null,config).enclosedBy(EdbDoc.CT.Division,Attr_class_contents),
            createFooter()
          ).print(doc);
        } else {
          container.print(doc);
          // Entries are consumed from the front; the first one is labelled as the latest, and each
          // entry is compared with the one after it.
          List<String> histories=cat.retrieveContentHistory();
          int history=0;
          while(histories.size()>0) {
            String h=histories.remove(0);
            C c=Category.getPast(cat,h);
            YSet cyset=c.getYSet(y);
            C p=histories.size()>0?Category.getPast(cat,histories.get(0)):null;
            // skip past versions that do not differ from the next one
            while(p!=null && !printYearReport_diff(c,p,y) && histories.size()>0) {
              h=histories.remove(0);
              c=p;
              p=histories.size()>0?Category.getPast(cat,histories.get(0)):null;
            }
            EdbDoc.Container h2=EdbDoc.createHeading(2,(history==0?"最新":"変更履歴")+" ("+getDateString(ChronoUtility.ISO8601toDateTime(h,ZoneId.systemDefault()))+")");
            if(cyset.isDraft()) h2.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
            // Every block after the first gets a toggle button and a hidden div with the id
            // history-N, so older versions are collapsed when the page opens.
            if(history>0) h2.add(createBlockOnOffButton("history-"+history));
            EdbDoc.Container div=new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents);
            if(history>0) div.add(
              jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-"+history),
              jp.ac.ixteria.edb.doc.HTML.Style.Display_none
            );
            div.add(createYearReportBody(c,y,history>0,p,config));
            createContainer(getGrade(c,cyset)).add(h2,div).print(doc);
            history++;
          }
          createContainer(getGrade(cat,yset)).add(createFooter()).print(doc);
        }
        printed=true;
      }
      // Divisions follow the main report. A page break comes only before the first division after
      // a printed report, because printed is reset after each division; the method returns false
      // whenever a division was printed last.
      for(C d : Category.getDivisions(cat)) {
        if(d.yearIsVoid(y) || !config.toBePrinted(d)) continue;
        if(printed) newPage();
        d.retrieveContent();
        yset=d.getYSet(y);
        if(yset==null) continue;
        EdbDoc.Content con=new EdbDoc.Text(getYearReportTitle(storage,d,y,true));
        if(doLink) con=con.linkTo("../"+d.getCodeName()+"/report"+d.getKeyOfYear(y)+".html");
        EdbDoc.Container h2=con.enclosedBy(EdbDoc.CT.Heading2);
        if(yset.isDraft()) h2.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
        createContainer(getGrade(d,yset)).add(
          h2,
          createYearReportBody(d,y,true,null,config).enclosedBy(EdbDoc.CT.Division,Attr_class_contents),
          createFooter()
        ).print(doc);
        printed=false;
      }
      return printed;
    }

    /**
     * Compares converted texts; getText never returns null, so equals can be called directly.
     */
    private boolean mvDiff(MValue m1, MValue m2) {
      String s1=getText(m1);
      String s2=getText(m2);
      return (s1!=s2 && !s1.equals(s2));
    }
    
    /**
     * True when the two versions differ in void state, in draft state or in the converted text of
     * any enabled item of year y; items are taken from the first version's set and enabled by its
     * mode.
     */
    private boolean printYearReport_diff(C cat1, C cat2, int y) {
      editor.getStorage();
      cat1.retrieveContent();
      cat2.retrieveContent();
      int catmode=cat1.getMode();
      YSet yset1=cat1.getYSet(y);
      YSet yset2=cat2.getYSet(y);
      if(cat1.yearIsVoid(y)!=cat2.yearIsVoid(y)) return true;
      if(yset1.isDraft()!=yset2.isDraft()) return true;
      for(MItem it : yset1.getItems()) {
        if(!it.isEnabled(catmode)) continue;
        if(mvDiff(yset1.getItemDisplayValue(it),yset2.getItemDisplayValue(it))) return true;
      }
      return false;
    }

        /**
         * With a previous set, lines missing from the previous value are highlighted; without one,
         * the value is printed as plain text.
         */
        private EdbDoc.Content createReportBodyContent(MItem item, MSet set, MSet pset){
            if(pset != null)
                return createHighlightMValueContent(set.getItemDisplayValue(item), pset.getItemDisplayValue(item));
            else
                return new EdbDoc.Text(set.getItemDisplayValue(item));
        }
        
        /**
         * URL of the archive area for year y: in=true gives the registration address and false the
         * viewing address; it becomes a hyperlink only when links are enabled.
         */
        private EdbDoc.Content createType73ArchiveURL(C cat,int y, boolean in){
            EdbDoc.Content con = new EdbDoc.Text(cat.getType73ResourceURL(y,in));
            if(doLink) con = con.linkTo(cat.getType73ResourceURL(y,in));
            return con;
        }
        
        /**
         * Cell with both archive URLs followed by the document names stored under the registration
         * path. The TreeSet sorts the names and drops duplicates.
         */
        private EdbDoc.Container createType73ArchiveInfo(C cat, int y){
            EdbDoc.Container td = EdbDoc.createCell()
                    .add(new EdbDoc.Text("(登録用) "),createType73ArchiveURL(cat,y,true),
                    new jp.ac.ixteria.edb.doc.HTML.RawText("&nbsp;&nbsp;&nbsp;&nbsp;"),
                    new EdbDoc.Text("(閲覧用) "),createType73ArchiveURL(cat,y,false));
            for(String s:new TreeSet<String>(editor.getStorage().getListOfDocuments(cat.getType73ResourcePath(y, true)))){
                td.add(EdbDoc.Text.NewLine,jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace, jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace,
                        jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace, jp.ac.ixteria.edb.doc.HTML.RawText.NBSpace).addText("　　"+s);
            }
            return td;
        }

        /**
         * Builds the body of a yearly report. It has a floating creation-date box, the
         * classification table (skipped when suppressHeader is set, except for the 年度計画 row), the
         * person row, the item tables, the archive row and, when applicable, the achievement
         * section. When prev is given, each value is highlighted against the previous version.
         */
        private EdbDoc.Content createYearReportBody(C cat, int y, boolean suppressHeader, C prev, Config config){
            editor.getStorage();
            cat.retrieveContent();
            if(prev != null)prev.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            MItem item;
            
            YSet yset = cat.getYSet(y);
            YSet pyset = prev!=null?prev.getYSet(y):null;
            int catmode = cat.getMode();
            
            EdbDoc.Container list = new EdbDoc.Container();
            
            item = yset.getItemByName("作成年月日");
            list.add(EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Style.v_width("30%"),
                        new jp.ac.ixteria.edb.doc.HTML.Style("float", "right"),
                        new jp.ac.ixteria.edb.doc.HTML.Style("margin-right", "0px"))
                    .add(EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%")}).addText(item.getTitle()),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)))),MyHTML.BR_clear_all);

            //共通(カテゴリ登録内容報告)
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
            if(!suppressHeader){
                if(cat.isIndexMeasure()){
                    //大分類記号・名称
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText("項目"),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cc.classCode),
                        EdbDoc.createCell(Style_width_80).addText(cc.classTitle)));
                    //共通観点
                    item = cat.getItemByName("共通観点");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("CVCODE")),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
                    //指標
                    item = cat.getItemByName("指標");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("ICODE")),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
                }
                else{
                    EdbDoc.Container tr = EdbDoc.createTableRow()
                        //項目記号・名称
                        .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText("項目"),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cc.classCode),
                            EdbDoc.createCell(Style_width_80).addText(cc.classTitle));
                    // At version 3 with graphs enabled, a plan's first row gains a cell spanning
                    // four rows that holds its achievement graph and the ratio text.
                    if(mtmpVersion >= 3 && grapher_enable){
                        //中期目標の画像と達成率曲線
                        if(cat.isPlan()){
                            tr.add(EdbDoc.createCell(4,1,new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),EdbDoc.TextAlign.Center})
                                .add(createImageLink("../"+cat.getCodeName()+"/"+"achievement"+".png","256","4cm"),
                                        jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
                                        createAchievementRatioContent(cat,y)));
                        }
                    }
                    table.add(tr);
                    //中期目標
                    item = cat.getItemByName("中期目標");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cc.code),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
                    //中期計画
                    item = cat.getItemByName("中期計画");
                    table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getPCodeName()),
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item,y))));
                }
            }
            //年度計画
            item = yset.getItemByName("年度計画");
            if(item.isEnabled(catmode)){
                table.add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10,EdbDoc.TextAlign.Center}).addText(cat.getYPCodeName()),
                        EdbDoc.createCell(Style_width_80).add(this.createReportBodyContent(item, yset, pyset))));
            }
            list.add(table);

            //責任者等
            EdbDoc.Container tr = EdbDoc.createTableRow();
            item = yset.getItemByName("責任者");
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)));
            item = yset.getItemByName("担当部署");
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("30%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)));
            item = yset.getItemByName("作成者");
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)));
            list.add(EdbDoc.createTable(Attr_width_100).add(tr));
            
            // Planning-only output keeps just 背景 and 取組内容; version 3 adds the director's judgment
            // (役員判定) to the full list.
            String[] outputItems;
            if(config.onlyPlanning){
                outputItems = new String[]{"背景","取組内容"};
            }
            else{
                if(mtmpVersion >= 3){
                    outputItems = new String[]{"背景","取組内容","取組状況","実施事項","進捗状況","判断理由","特記事項","改善計画","役員判定","コメント"};
                }
                else{
                    outputItems = new String[]{"背景","取組内容","取組状況","実施事項","進捗状況","判断理由","特記事項","改善計画","コメント"};
                }
            }
            for(String name: outputItems){
                item = yset.getItemByName(name);
                if(item.isEnabled(catmode)){
                    // Judgment items are shown as a small 20% box floated left and followed by a
                    // clearing break, instead of a full-width block.
                    if("進捗状況".equals(name) || "役員判定".equals(name)){
                        list.add(EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),
                                new jp.ac.ixteria.edb.doc.HTML.Style("float", "left"),
                                new jp.ac.ixteria.edb.doc.HTML.Style("margin-left", "0px"))
                            .add(EdbDoc.createTableRow()
                                .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Left}).addText(item.getTitle()),
                                    EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, yset, pyset)))
                                    ),MyHTML.BR_clear_all);
                    }
                    else if("取組内容".equals(name) && cat.isPlan() && config.includeDivisions){
                        EdbDoc.Container cell = EdbDoc.createCell();
                        
                        cell.add(createReportBodyContent(item, yset, pyset), createDivisionsContent(cat,y,item),EdbDoc.Text.NewLine);
                        list.add(EdbDoc.createTable(Attr_width_100)
                        .add(EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Left}).addText(item.getTitle())),
                            EdbDoc.createTableRow().add(cell)));
                    }
                    else{
                        list.add(EdbDoc.createTable(Attr_width_100)
                        .add(EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Left}).addText(item.getTitle())),
                            EdbDoc.createTableRow().add(EdbDoc.createCell()
                                .add(this.createReportBodyContent(item, yset, pyset),EdbDoc.Text.NewLine)
                            )));
                    }
                }
            }
            if(!suppressHeader  && !config.onlyPlanning){
                item = cat.getItemByName("情報管理活用システム");
                list.add(EdbDoc.createTable(Attr_width_100)
                    .add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,Style_width_10}).addText(item.getTitle()),
                        createType73ArchiveInfo(cat,y).add(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("90%"),EdbDoc.TextAlign.Left)
                    )));
            }


            //達成状況報告
            if(config.withAchievement && cat.hasAchievement() && (mtmpVersion >= 3 || y>=4)){
                int a = y;
                ASet aset = null;
                if(mtmpVersion >= 3){
                    aset = cat.getASet(a);
                }
                else{
                    a=(y-4)*2;
                    aset = cat.getASet(a+1);
                    if(aset == null || aset.isEmpty()){
                        aset = cat.getASet(a);
                    }
                    else{
                        a++;
                    }
                }
                ASet paset = prev!=null?prev.getASet(a):null;
                list.add(EdbDoc.createHeading(4,"【"+editor.getStorage().getTermTitleOfMTMP()+"全体に係る（現時点の）状況】（"+cat.getNameOfJAchievement(a)+"）"));

                String[] printItems;
                if(mtmpVersion <= 2){
                    printItems = new String[]{"実施状況","自己判定","判断理由","向上取組","断念理由","優点","優点根拠","特色点","特色点根拠","改善点","個性伸長","個性伸長根拠","理事判定","コメント","関連"};
                }
                else{
                    printItems = new String[]{"達成目標","達成率計画","達成率実績","実施状況","自己判定","判断理由","向上取組","断念理由","優点","優点根拠","特色点","特色点根拠","改善点","個性伸長","個性伸長根拠","理事判定","コメント","関連"};
                }
                for(String name: printItems){
                    item = aset.getItemByName(name);
                    if(item.isEnabled(catmode)){
                        // Items of type MCItem get the compact floating box; every other item gets
                        // a full-width titled block.
                        if(item instanceof MCItem){
                            list.add(EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%"),
                                    new jp.ac.ixteria.edb.doc.HTML.Style("float", "left"),
                                    new jp.ac.ixteria.edb.doc.HTML.Style("margin-left", "0px"))
                                .add(EdbDoc.createTableRow()
                                    .add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Left}).addText(item.getTitle()),
                                    EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("50%"),EdbDoc.TextAlign.Center}).add(this.createReportBodyContent(item, aset, paset)))
                                        ),MyHTML.BR_clear_all);
                        }
                        else{
                            list.add(EdbDoc.createTable(Attr_width_100)
                            .add(EdbDoc.createTableRow().add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, EdbDoc.TextAlign.Left}).addText(item.getTitle())),
                            EdbDoc.createTableRow().add(EdbDoc.createCell()
                                .add(this.createReportBodyContent(item, aset, paset),EdbDoc.Text.NewLine)
                            )));
                        }
                    }
                }
            }
            return list;
        }

        /**
         * Classification table. It has one row per ancestor, except the root, labelled by level (0
         * 分野, 1 大項目, 2 中項目, 3 小項目, deeper 項目), then the goal and plan rows, or for index measures
         * the viewpoint and indicator rows.
         */
        private EdbDoc.Content createCategoryHierarchyContent(C cat, boolean withCharger, boolean linkToImage) {
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90);
            ArrayList<MTMPCommon.CategoryClass> cclist = new ArrayList<MTMPCommon.CategoryClass>();
            for (C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)) {
                // The root category, whose parent is null, contributes no row; the others are
                // inserted at the front so the list reads from the top down.
                if (cat0.parent == null) ;
                else cclist.add(0, cat0.getCategoryClass());
            }
            for (MTMPCommon.CategoryClass c : cclist) {
                String itname = "項目";
                switch (c.level) {
                    case 0: itname = "分野"; break;
                    case 1: itname = "大項目"; break;
                    case 2: itname = "中項目"; break;
                    case 3: itname = "小項目"; break;
                    default: break;
                }
                EdbDoc.Container tr = EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(itname),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(c.classCode),
                        EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(c.classTitle));
                // The graph cell is added once, on the first ancestor row, and spans every
                // ancestor row plus the two goal/plan rows.
                if (linkToImage && mtmpVersion >= 3 && grapher_enable && cat.isPlan()) {
                    tr.add(EdbDoc.createCell(cclist.size() + 2, 1,
                            new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%")})
                            .add(createImageLink("../" + cat.getCodeName() + "/" + "achievement" + ".png", "256", "4cm")));
                    linkToImage = false;
                }
                table.add(tr);
            }
            if (cat.isIndexMeasure()) {
                MItem item = cat.getItemByName("共通観点");
                table.add(EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("CVCODE")),
                        EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item))));
                item = cat.getItemByName("指標");
                table.add(EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cat.getItemDisplayValue("ICODE")),
                        EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item))));
            } else {
                MItem item1 = cat.getItemByName("中期目標");
                EdbDoc.Container tr1 = EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("小項目"),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cc.code));
                MItem item2 = cat.getItemByName("中期計画");
                EdbDoc.Container tr2 = EdbDoc.createTableRow().add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item2.getTitle()),
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(cat.getPCodeName()));
                if (withCharger) {
                    // latest year that names a valid charger wins
                    MValue mv = null;
                    // The charger column shows 担当部署 from the latest year, searching 5 down to 0
                    // and stopping at the first valid value; if none is valid, the last value
                    // read, or null, is shown.
                    for (int y = 5; y >= 0; y--) {
                        YSet yset = cat.getYSet(y);
                        if (yset == null) continue;
                        MItem item = yset.getItemByName("担当部署");
                        if (item == null) continue;
                        mv = yset.getItemDisplayValue(item);
                        if (mv != null && mv.isValid()) break;
                    }
                    tr1.add(EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Style.v_width("70%")).addText(cat.getItemDisplayValue(item1)),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("担当部署"));
                    tr2.add(EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Style.v_width("70%")).addText(cat.getItemDisplayValue(item2)),
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{Style_width_10, EdbDoc.TextAlign.Center}).addText(mv));
                } else {
                    tr1.add(EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item1)));
                    tr2.add(EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{Style_width_80}).addText(cat.getItemDisplayValue(item2)));
                }
                table.add(tr1, tr2);
            }
            return table;
        }

        /**
         * Prints the achievement confirmation sheet for a category, then each printable division's
         * sheet and the judgment legends. In history mode one sheet is printed per stored version
         * and older ones are collapsed; unlike the yearly report, versions are not merged.
         */
        @Override
        public boolean printAchievement(C cat, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            cat.getCategoryClass();
            EdbDoc.Container container = createContainer(-1);
            container.add(createHeader(getAchievementTitle(storage, cat) + (makeHistory ? " (変更履歴)" : ""), false, null));
            if (doLink) {
                EdbDoc.Container div = createLinktoDivision().add(createLinkToHierarchy(cat, "",
                        36, -1, config.withDivision, makeHistory));
                if (!makeHistory)
                    div.add(createLinkToOtherMedia(64));
                container.add(div);
            }
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            div.add(createCategoryHierarchyContent(cat, true, true));
            container.add(div);
            if (!makeHistory) {
                // The graph image file is regenerated before the sheet that links to it is
                // printed.
                createAchievementGraph(cat, config.withDivision);
                div.add(createAchievementSheet(cat, config.withDivision, null));
            } else {
                List<String> histories = cat.retrieveContentHistory();
                int history = 0;
                while (histories.size() > 0) {
                    String h = histories.remove(0);
                    C c = Category.getPast(cat, h);
                    C p = (histories.size() > 0) ? Category.getPast(cat, histories.get(0)) : null;
                    ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault());
                    EdbDoc.Container h2 = EdbDoc.createHeading(2);
                    div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    if (history == 0) h2.addText("最新 (" + getDateString(zdt) + ")");
                    else {
                        h2.addText("変更履歴 (" + getDateString(zdt) + ")");
                        h2.add(createBlockOnOffButton("history-" + history));
                        div.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-" + history),
                                jp.ac.ixteria.edb.doc.HTML.Style.Display_none);
                    }
                    container.add(h2);
                    container.add(div.add(createAchievementSheet(c, config.withDivision, p)));
                    ++history;
                }
            }
            for (C d : Category.getDivisions(cat)) {
                if (!config.toBePrinted(d)) continue;
                EdbDoc.Content con = new EdbDoc.Text(getAchievementTitle(storage, d));
                if (doLink) con = con.linkTo("../" + d.getCodeName() + "/state.html");
                container.add(con.enclosedBy(EdbDoc.CT.Heading2),
                        createAchievementSheet(d, config.withDivision, null).enclosedBy(EdbDoc.CT.Division, Attr_class_contents));
            }
            container.add(createAchievementDescription(cat), createFooter());
            container.print(doc);
            return true;
        }

        /**
         * Cell from a layout entry: spans come from the entry, the font size is added only when it
         * differs from 100, the alignment is applied both as cell and as text alignment, and the
         * width only when non-negative, so -1 cells take their width from the header.
         */
        private EdbDoc.Container createCell(EdbDoc.Attribute cell_attr, MMCell mmcell, String bgc) {
            EdbDoc.Container cell = EdbDoc.createCell(mmcell.rows, mmcell.cols, new EdbDoc.AttributeSpi[]{cell_attr});
            if (mmcell.fontsize != 100f) {
                cell.add(new EdbDoc.TextSize(TextUtility.textFromReal(0, mmcell.fontsize) + "%"));
            }
            cell.add(mmcell.align, mmcell.align.toTextAlign());
            if (TextUtility.textIsValid(bgc)) cell.bgc(bgc);
            if (mmcell.width >= 0) cell.add(jp.ac.ixteria.edb.doc.HTML.Style.v_width(mmcell.width + "%"));
            return cell;
        }

        /**
         * Side-by-side legends: the achievement judgment table at 74% and the progress grade table
         * at 25%, both displayed as inline tables. Version 3 uses the three-step legend for
         * categories where isForNIAD is true and the four-step Roman legend otherwise.
         */
        private EdbDoc.Container createAchievementDescription(C cat) {
            MMTable mmTable = AchievementSheet2_description1;
            if (mtmpVersion >= 3)
                mmTable = cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1;
            EdbDoc.Container table1 = EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("74%"), EdbDoc.TextSize.p80,
                    jp.ac.ixteria.edb.doc.HTML.Style.Display_inlineTable);
                EdbDoc.Container tr = EdbDoc.createTableRow();
                for (MMCell mmcell : mmTable.header.cells) {
                    tr.add(createCell(EdbDoc.CellType.Header, mmcell, null).addText(mmcell.name));
                }
            EdbDoc.Container thead = tr.enclosedBy(EdbDoc.CT.TableHead);
            EdbDoc.Container tbody = EdbDoc.createTableBody();
                for (MMRow mmRow : mmTable.contents) {
                    tr = EdbDoc.createTableRow().add(
                            createCell(null, mmRow.cells[0], LevelBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
                            createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name));
                    // Criteria cells from the third column on are printed with tight line height
                    // and no vertical padding to keep the legend compact.
                    for (int i = 2; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        tr.add(createCell(null, mmcell, null)
                                .add(new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),
                                        new jp.ac.ixteria.edb.doc.HTML.Style("padding-top", "0px"),
                                        new jp.ac.ixteria.edb.doc.HTML.Style("padding-bottom", "0px"))
                                .addText(mmcell.name));
                    }
                    tbody.add(tr);
                }
            table1.add(thead, tbody);
            mmTable = AchievementSheet_description2;
            EdbDoc.Container table2 = EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("25%"), EdbDoc.TextSize.p80,
                    jp.ac.ixteria.edb.doc.HTML.Style.Display_inlineTable);
                EdbDoc.Container tr1 = EdbDoc.createTableRow();
                for (MMCell mmcell : mmTable.header.cells) {
                    tr1.add(createCell(EdbDoc.CellType.Header, mmcell, null).addText(mmcell.name));
                }
            EdbDoc.Container thead1 = tr1.enclosedBy(EdbDoc.CT.TableHead);
            EdbDoc.Container tbody1 = EdbDoc.createTableBody();
                for (MMRow mmRow : mmTable.contents) {
                    tbody1.add(EdbDoc.createTableRow().add(
                            createCell(null, mmRow.cells[0], GradeBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
                            createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name)));
                }
            table2.add(thead1, tbody1);
            return new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents, EdbDoc.TextSize.p90, EdbDoc.TextAlign.Left,
                    new jp.ac.ixteria.edb.doc.HTML.Style("border-width", "0px"))
                    .add(table1, table2);
        }

        /**
         * Header label taken from the data set's item title when a set is given; with a set but no
         * matching item the cell stays empty, and without a set the layout name is used.
         */
        private EdbDoc.Container createAchievementHeaderCell(MMCell mmcell, MSet set, String name) {
            EdbDoc.Container cell = createCell(EdbDoc.CellType.Header, mmcell, null)
                    .add(new jp.ac.ixteria.edb.doc.HTML.Style("white-space", "normal"));
            if (set == null) cell.addText(name);
            else {
                MItem it = set.getItemByName(name);
                if (it != null) cell.addText(it.getTitle());
            }
            return cell;
        }
        /**
         * The first header cell always uses the layout name; the rest use the item titles.
         */
        private EdbDoc.Container createAchievementHeaderRow(MMRow header, MSet set) {
            EdbDoc.Container tr = EdbDoc.createTableRow();
                tr.add(createCell(EdbDoc.CellType.Header, header.cells[0], null).addText(header.cells[0].name));
                for (int i = 1; i < header.cells.length; i++) {
                    MMCell mmcell = header.cells[i];
                    tr.add(createAchievementHeaderCell(mmcell, set, mmcell.name));
                }
            return EdbDoc.createTableHead().add(tr);
        }

        /**
         * Data cell for one item. A disabled item leaves the cell empty. Without a previous set,
         * an empty value is padded with non-breaking lines (one when a prefix is shown, two
         * otherwise) so empty rows keep a visible height.
         */
        private EdbDoc.Container createAchievementCell(MMCell mmcell, String prefix, MSet set, MSet pset, String name, int catmode, String bgc) {
            EdbDoc.Container td = createCell(null, mmcell, bgc);
            if (TextUtility.textIsValid(prefix)) td.add(EdbDoc.createBlock(prefix + "\n", EdbDoc.TextSize.p80));
            if (set != null) {
                MItem it = set.getItemByName(name);
                if (it != null) {
                    if (!it.isEnabled(catmode)) ;
                    else {
                        td.add(createReportBodyContent(it, set, pset));
                        if (pset == null) {
                            // keep empty cells at a visible height
                            MValue mv = set.getItemDisplayValue(it);
                            if (mv == null || !mv.valueIsValid()) {
                                td.add(new jp.ac.ixteria.edb.doc.HTML.RawText(TextUtility.textIsValid(prefix)
                                        ? "&nbsp;<br />" : "&nbsp;<br />&nbsp;<br />"));
                            }
                        }
                    }
                }
            }
            return td;
        }

        /**
         * Ratio line such as "[実績] 80% < 100% [計画]". The comparison sign and color follow the
         * values: below plan is red, above is cyan and equal is green.
         */
        private EdbDoc.Content createAchievementRatioContent(Category cat, int y) {
            EdbDoc.Container con = new EdbDoc.Container();
            double plan = cat.getAchievementRatio(y, "達成率計画");
            double act = cat.getAchievementRatio(y, "達成率実績");
            con.add(new EdbDoc.Text("[実績] " + TextUtility.textFromReal(0, act) + "%"));
            String fgc = "black";
            if (act < plan) {
                con.add(new EdbDoc.Text(" < "));
                fgc = "red";
            } else if (act > plan) {
                con.add(new EdbDoc.Text(" > "));
                fgc = "cyan";
            } else {
                con.add(new EdbDoc.Text(" = "));
                fgc = "green";
            }
            con.add(new EdbDoc.Text(TextUtility.textFromReal(0, plan) + "% [計画]"));
            return con.fgc(fgc);
        }

        /**
         * Writes the six-year achievement graph image for a plan, only at version 3, without
         * divisions and with graphs enabled. Years without an achievement set plot 0 for both
         * series, and the y axis is capped at 150.
         */
        private void createAchievementGraph(C cat, boolean withDivision) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            if (!cat.hasAchievement()) return;
            if (mtmpVersion >= 3 && !withDivision && grapher_enable && cat.isPlan()) {
                String[] achi_years = new String[6];
                double[] achi_plans = new double[6];
                double[] achi_acts  = new double[6];
                for (int y = 0; y < 6; ++y) {
                    achi_years[y] = cat.getNameOfJYear(y);
                    achi_plans[y] = 0;
                    achi_acts[y] = 0;
                    ASet aset = cat.getASet(y);
                    if (aset == null) continue;
                    achi_plans[y] = cat.getAchievementRatio(y, "達成率計画");
                    achi_acts[y] = cat.getAchievementRatio(y, "達成率実績");
                }
                String code = cat.getCodeName();
                String fn = code + "/" + "achievement";
                storage.makeAchievementGraph(fn, "中期計画（" + code + "）の達成率", achi_years, achi_plans, achi_acts, 150.0);
            }
        }

        /**
         * Builds the achievement sheet: the 個性の伸長 indicator, the six-year status table with an
         * archive row, and, for categories with achievements, the overall status, results and 関連
         * tables. prev enables line highlighting against an older version.
         */
        private EdbDoc.Content createAchievementSheet(C cat, boolean withDivision, C prev) {
            editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();

            EdbDoc.Container list = new EdbDoc.Container();

            MMTable mmTable = AchievementSheet_table0;
            if (cat.hasAchievement()) {
                list.add(
                        EdbDoc.Text.NewLine,
                        new EdbDoc.Container(EdbDoc.CT.Division, EdbDoc.TextAlign.Left)
                                .add(
                                        EdbDoc.createTable(jp.ac.ixteria.edb.doc.HTML.Attr.v_width("20%"), EdbDoc.TextSize.p90, jp.ac.ixteria.edb.doc.HTML.Style.Display_inline)
                                                .add(
                                                        EdbDoc.createTableRow()
                                                                .add(
                                                                        createCell(EdbDoc.CellType.Header, mmTable.header.cells[0], null)
                                                                                .addText(mmTable.header.cells[0].name),
                                                                        createCell(null, mmTable.header.cells[1], null)
                                                                                .addText(hasIndividualityAction(cat) ? "○" : "")
                                                                )
                                                )
                                )
                );
            }

            mmTable = AchievementSheet_table1;
            YSet yset0 = cat.getYSet(0);
            EdbDoc.Container thead = createAchievementHeaderRow(mmTable.header, yset0);
            EdbDoc.Container tbody = EdbDoc.createTableBody();
            MMRow mmRow = mmTable.contents.get(0);
            for (int y = 0; y < 6; y++) {
                EdbDoc.Container tr = EdbDoc.createTableRow();
                YSet yset = cat.getYSet(y);

                // Every year 0 to 5 must have a set, because its grade is read before the void
                // check.
                String baseBGC = getGradeBGC(cat, yset);
                if (cat.yearIsVoid(y)) {
                    baseBGC = "#c0c0c0";
                }

                EdbDoc.Container th = EdbDoc.createCell(EdbDoc.CellType.Header).bgc(baseBGC);

                EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfJYear(y));
                if (!cat.yearIsVoid(y) && doLink) {
                    // The report link uses the with-division variant only when divisions are shown
                    // and the category is a plan, or an index measure that has divisions.
                    con = con.linkTo("../" + cat.getCodeName() + "/report" + ((cat.isPlan() || cat.isIndexMeasure() && cat.hasDivisions()) && withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                }
                th.add(con);
                if (yset.isDraft()) {
                    th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
                }
                tr.add(th);

                String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                for (int i = 1; i < mmRow.cells.length; i++) {
                    MMCell mmcell = mmRow.cells[i];
                    String name = mmcell.name;
                    // The progress cell takes the grade color of the year; the other cells are
                    // white, or the void color for void years.
                    tr.add(createAchievementCell(mmcell, "", yset, prev != null ? prev.getYSet(y) : null, mmcell.name, catmode, name.equals("進捗状況") ? baseBGC : bgc));
                }

                tbody.add(tr);
            }

            // 情報管理活用システムの行
            MItem item = cat.getItemByName("情報管理活用システム");
            // The archive label spans two columns and the value spans the header length minus 2;
            // with the six-column layout that is 2 + 4, covering the whole row.
            EdbDoc.Container tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("5%")}).addText(item.getTitle()),
                    createType73ArchiveInfo(cat, -1).add(new EdbDoc.ColSpan(mmTable.header.cells.length - 2), EdbDoc.TextAlign.Left)
            );
            tbody.add(tr);

            list.add(
                    EdbDoc.createHeading(4, mmTable.title),
                    EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead, tbody)
            );
            if (cat.hasAchievement()) {
                ASet aset0 = cat.getASet(0);
                int achs = cat.getNumberOfAchievements();

                mmTable = mtmpVersion >= 3 && cat.isPlan() ? AchievementSheet_table2_v3 : AchievementSheet_table2_v2;
                // This assigns to the shared static layout object, so the title stays set for
                // later calls and for the other printers that use the same table.
                mmTable.title = "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】";

                thead = createAchievementHeaderRow(mmTable.header, aset0);
                tbody = EdbDoc.createTableBody();

                mmRow = mmTable.contents.get(0);
                for (int a = 0; a < achs; a++) {
                    tr = EdbDoc.createTableRow();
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
                    tr.add(th);

                    String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        String name = mmcell.name;
                        // The self-judgment cell is colored by the self level alone, independent
                        // of the row's combined level.
                        tr.add(createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode, name.equals("自己判定") ? getLevelBySelfBGC(cat, aset) : bgc));
                    }

                    tbody.add(tr);
                }

                list.add(
                        EdbDoc.createHeading(4, mmTable.title),
                        EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead, tbody)
                );

                mmTable = AchievementSheet_table3;
                thead = createAchievementHeaderRow(mmTable.header, aset0);
                tbody = EdbDoc.createTableBody();

                for (int a = 0; a < achs; a++) {
                    tr = EdbDoc.createTableRow();
                    ASet aset = cat.getASet(a);

                    String baseBGC = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        baseBGC = "#c0c0c0";
                    }

                    // The label cell spans two rows so it covers both the results row and the
                    // evidence row below it.
                    EdbDoc.Container th = EdbDoc.createCell(2, 1, new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header}).bgc(baseBGC);

                    th.addText(cat.getNameOfJAchievement(a));
                    if (aset.isDraft()) {
                        th.addText(" ").add(new EdbDoc.Text("(案)").fgc("red"));
                    }
                    tr.add(th);

                    String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";

                    mmRow = mmTable.contents.get(0);
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        String name = mmcell.name;
                        tr.add(createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode, name.equals("理事判定") ? getLevelByDirectorBGC(cat, aset) : bgc));
                    }

                    tbody.add(tr);

                    // Evidence row: null layout entries are positions covered by two-row cells
                    // above and are skipped; the others are prefixed with "【根拠資料】".
                    mmRow = mmTable.contents.get(1);
                    tr = EdbDoc.createTableRow();
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        if (mmcell != null) {
                            tr.add(createAchievementCell(mmcell, "【根拠資料】", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode, bgc));
                        }
                    }
                    tbody.add(tr);
                }

                list.add(
                        EdbDoc.createHeading(4, mmTable.title),
                        EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead, tbody)
                );

                mmTable = AchievementSheet_table4;

                MItem it = aset0.getItemByName(mmTable.header.cells[0].name);
                EdbDoc.Container th = createCell(EdbDoc.CellType.Header, mmTable.header.cells[0], null).addText(it != null ? it.getTitle() : "");
                EdbDoc.Container td = createCell(null, mmTable.header.cells[1], "white");
                // 最後の達成期から遡り、有効な値が見つかるまで追加する
                for (int a = cat.getNumberOfAchievements() - 1; a >= 0; a--) {
                    ASet aset = cat.getASet(a);
                    if (aset != null) {
                        it = aset.getItemByName(mmTable.header.cells[1].name);
                        if (it != null && it.isEnabled(catmode)) {
                            MValue mv = aset.getItemDisplayValue(it);
                            td.add(createReportBodyContent(it, aset, prev != null ? prev.getASet(a) : null));
                            if (mv != null && mv.isValid()) {
                                break;
                            }
                        }
                    }
                }

                list.add(
                        EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90)
                                .add(EdbDoc.createTableRow().add(th, td))
                );
            }

            return list;
        }

        /**
         * Multi-year output page for a category: yearly and achievement columns side by side, with
         * per-version blocks in history mode, followed by each printable division's table.
         */
        @Override
        public boolean printOutput(C cat, int years, int achievements, MMPrinter.Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            cat.getCategoryClass();

            EdbDoc.Container container = createContainer(-1);

            // 見出し
            container.add(createHeader(getOutputTitle(storage, cat, years) + (makeHistory ? " (変更履歴)" : ""), false, null));

            // 関連ページへのリンク
            if (doLink) {
                // Type 48 is 16|32, the achievement and edit links; 192 offers both DOCX and XLS.
                EdbDoc.Container div = createLinktoDivision().add(createLinkToHierarchy(cat, "", 48, -1, config.withDivision, makeHistory));
                if (!makeHistory) {
                    div.add(createLinkToOtherMedia(192));
                }
                container.add(div);
            }

            // 階層
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            div.add(createCategoryHierarchyContent(cat, true, true));
            container.add(div);

            // 各年度の状況
            if (!makeHistory) {
                // 最新で出力
                div.add(createOutputYearPlans(cat, years, achievements, config.withDivision, null));
            } else {
                // 変更履歴ごとに出力
                List<String> histories = cat.retrieveContentHistory();
                int history = 0;
                while (histories.size() > 0) {
                    String h = histories.remove(0);
                    C c = Category.getPast(cat, h);
                    C p = histories.size() > 0 ? Category.getPast(cat, histories.get(0)) : null;
                    ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault());
                    EdbDoc.Container h2 = EdbDoc.createHeading(2);
                    EdbDoc.Container div2 = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    if (history == 0) {
                        h2.addText("最新 (" + getDateString(zdt) + ")");
                    } else {
                        h2.addText("変更履歴 (" + getDateString(zdt) + ")");
                        h2.add(createBlockOnOffButton("history-" + history));
                        div2.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-" + history), jp.ac.ixteria.edb.doc.HTML.Style.Display_none);
                    }
                    container.add(h2);
                    container.add(div2.add(createOutputYearPlans(c, years, achievements, config.withDivision, p)));
                    ++history;
                }
            }

            // 各所属
            for (C d : Category.getDivisions(cat)) {
                if (!config.toBePrinted(d)) {
                    continue;
                }
                EdbDoc.Content con = new EdbDoc.Text(getOutputTitle(storage, d, years));
                if (doLink) {
                    con = con.linkTo("../" + d.getCodeName() + "/state.html");
                }
                container.add(
                        con.enclosedBy(EdbDoc.CT.Heading2),
                        createOutputYearPlans(d, years, achievements, config.withDivision, null).enclosedBy(EdbDoc.CT.Division, Attr_class_contents)
                );
            }

            // フッター
            container.add(createFooter());

            container.print(doc);
            return true;
        }

        /**
         * Table with one column per year up to years, then an achievement table when achievements
         * is positive. Rows follow the enabled items of year 0's set, and each year's header cell
         * is colored by that year's grade.
         */
        private EdbDoc.Content createOutputYearPlans(C cat, int years, int achievements, boolean withDivision, C prev) {
            editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();

            EdbDoc.Container list = new EdbDoc.Container();

            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90);
            EdbDoc.Container tr = EdbDoc.createTableRow();
            tr.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("10%")}).addText(""));

            for (int y = 0; y < years; y++) {
                YSet yset = cat.getYSet(y);

                String bgc = getGradeBGC(cat, yset);
                if (cat.yearIsVoid(y)) {
                    bgc = "#c0c0c0";
                }

                EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfADJYear(y));
                if (!cat.yearIsVoid(y) && doLink) {
                    con = con.linkTo("../" + cat.getCodeName() + "/report" + ((cat.isPlan() || cat.isIndexMeasure() && cat.hasDivisions()) && withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                }

                // Year columns share 90% by integer division; years = 4 gives 22% each.
                EdbDoc.Container th = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(90 / years + "%")}).bgc(bgc).add(con);
                if (yset.isDraft()) {
                    th.add(EdbDoc.Text.Space, new EdbDoc.Text("(案)").fgc("red"));
                }
                tr.add(th);
            }
            table.add(tr);

            YSet yset = cat.getYSet(0);
            for (MItem it : yset.getItems()) {
                if (it.isEnabled(catmode)) {
                    tr = EdbDoc.createTableRow();
                    tr.add(
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("10%"), new jp.ac.ixteria.edb.doc.HTML.Style("white-space", "normal")}).addText(it.getTitle())
                    );

                    for (int y = 0; y < years; y++) {
                        String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                        YSet set = cat.getYSet(y);
                        EdbDoc.Container td = EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc)
                                .add(set == null
                                                ? EdbDoc.Text.Blank
                                                : createReportBodyContent(it, set, prev != null ? prev.getYSet(y) : null)
                                );
                        tr.add(td);
                    }
                    table.add(tr);
                }
            }

            // 情報管理活用システムの行
            MItem item = cat.getItemByName("情報管理活用システム");
            table.add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText(item.getTitle()),
                            createType73ArchiveInfo(cat, -1).add(new EdbDoc.ColSpan(years), EdbDoc.TextAlign.Left)
                    )
            );

            // The archive row spans all year columns after its 10% label.
            list.add(
                    EdbDoc.createHeading(4, title_YearlyStatus),
                    table
            );

            if (achievements > 0 && cat.hasAchievement()) {
                table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90);

                tr = EdbDoc.createTableRow();
                tr.add(
                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("")
                );

                for (int a = 0; a < achievements; a++) {
                    ASet aset = cat.getASet(a);

                    String bgc = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgc = "#c0c0c0";
                    }

                    EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfADJAchievement(a));

                    EdbDoc.Container th = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(90 / achievements + "%")}).bgc(bgc).add(con);
                    if (aset.isDraft()) {
                        th.add(EdbDoc.Text.Space, new EdbDoc.Text("(案)").fgc("red"));
                    }
                    tr.add(th);
                }
                table.add(tr);

                ASet aset = cat.getASet(0);

                for (MItem it : aset.getItems()) {
                    if (it.isEnabled(catmode)) {
                        tr = EdbDoc.createTableRow()
                                .add(
                                        EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10, new jp.ac.ixteria.edb.doc.HTML.Style("white-space", "normal")})
                                                .addText(it.getTitle())
                                );

                        for (int a = 0; a < achievements; a++) {
                            String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
                            ASet set = cat.getASet(a);

                            EdbDoc.Container td = EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc)
                                    .add(set == null
                                                    ? EdbDoc.Text.Blank
                                                    : createReportBodyContent(it, set, prev != null ? prev.getASet(a) : null)
                                    );
                            tr.add(td);
                        }
                        table.add(tr);
                    }
                }

                list.add(
                        EdbDoc.createHeading(4, "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】"),
                        table
                );
            }

            return list;
        }

        /**
         * Compares, for one fiscal year, each plan's 年度計画 and 取組内容 as they stood at the start of
         * that year with their current values; changed cells are marked with #ffe0e0.
         */
        @Override
        public boolean printChange(C cat, int year, boolean withDivision) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            EdbDoc.Container container = createContainer(-1);
            if (cat.isDivision()) {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】(計画コード: " + cat.getCodeName() + "; " + cat.getDivisionName() + ")", false, null));
            } else {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】(計画コード: " + cat.getCodeName() + ")", false, null));
            }
            if (doLink) {
                container.add(
                        createLinktoDivision()
                                .add(
                                        createLinkToHierarchy(cat, "", 52, year, withDivision, makeHistory)
                                )
                );
            }
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("項目"),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.classCode),
                                    EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                            )
            );
            MItem item = cat.getItemByName("中期目標");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.code),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            )
            );
            item = cat.getItemByName("中期計画");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item, year))
                            )
            );
            div.add(table);
            // Check changes
            table = EdbDoc.createTable(Attr_width_100);
            table.add(EdbDoc.createTableHead().add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("計画コード"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("20%")).addText("年度計画"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("35%")).addText("年度当初の取組内容"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("35%")).addText("現在の取組内容")
                    )
            ));
            EdbDoc.Container tbody = EdbDoc.createTableBody();
            // Timestamps are compared as strings against "YYYY-04-01T", which works because
            // ISO-8601 text sorts in time order.
            String year0401 = (storage.getStartYear() + year) + "-04-01T";
            List<String> histories = cat.retrieveContentHistory();
            // With no stored version there is nothing to compare, and the category is compared
            // with itself.
            String ts = histories.isEmpty() ? null : histories.get(0);
            // ts advances while it is still on or after April 1, so it ends on the entry just
            // after the last one dated on or after the start. Example: entries 2020-06, 2020-03
            // and 2019-12 with start "2020-04-01T" leave ts at 2020-03. If every entry is later,
            // the last one is used.
            for (String h: histories) {
                if (year0401.compareTo(ts) <= 0) {
                    ts = h;
                }
            }
            C cat0 = (ts == null) ? cat : Category.getPast(cat, ts);
            tbody.add(createChangeYearPlans(cat0, cat, year));
            // Divisions get the same baseline search on their own histories, one row each.
            if (withDivision) {
                for (C d: Category.getDivisions(cat)) {
                    histories = d.retrieveContentHistory();
                    ts = histories.isEmpty() ? null : histories.get(0);
                    for (String h: histories) {
                        if (year0401.compareTo(ts) <= 0) {
                            ts = h;
                        }
                    }
                    C d0 = (ts == null) ? d : Category.getPast(d, ts);
                    tbody.add(createChangeYearPlans(d0, d, year));
                }
            }
            table.add(tbody);
            div.add(table);
            div.add(
                    EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)",
                            EdbDoc.TextSize.p80));
            container.add(div);
            container.add(createFooter());
            container.print(doc);
            return true;
        }

        /**
         * Changes are detected after removing full-width spaces and all whitespace, so reflowed
         * lines or added indentation do not count as changes.
         */
        private boolean printChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            boolean tov = edb.getTextOperationVerbose();
            edb.setTextOperationVerbose(false);
            s1 = MTextPane.textConversion(edb, s1).replaceAll("\u3000", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("\u3000", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            return !s1.equals(s2);
        }

        /**
         * Table row: code, then 年度計画 for plans or the division name for others, then the initial
         * and current 取組内容, with the current cell marked when its text changed.
         */
        private EdbDoc.Container createChangeYearPlans(C cat0, C cat, int year) {
            editor.getStorage();
            cat.retrieveContent();
            YSet yset = cat.getYSet(year);
            YSet yset0 = cat0.getYSet(year);
            String bgc = cat.yearIsVoid(year) ? "#c0c0c0" : "white";
            EdbDoc.Container tr = EdbDoc.createTableRow();
            tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(cat.getCodeName()));
            if (cat.isPlan()) {
                MItem it = yset.getItemByName("年度計画");
                boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
            } else {
                tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right, EdbDoc.TextAlign.Top).addText("(").addText(cat.getDivisionName()).addText(")"));
            }
            MItem it = yset.getItemByName("取組内容");
            boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
            tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it)));
            tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
            return tr;
        }

        /**
         * Compares every year's 年度計画 in the baseline version, taken from the last history entry,
         * with the current version; non-plan categories print nothing and return false.
         */
        @Override
        public boolean printPlanChange(C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            if (!cat.isPlan()) {
                return false;
            }
            EdbDoc.Container container = createContainer(-1);
            container.add(createHeader("行動計画・年度計画の変化状況 (計画コード: " + cat.getCodeName() + ")", false, null));
            if (doLink) {
                container.add(
                        createLinktoDivision()
                                .add(
                                        createLinkToHierarchy(cat, "", 52, -1, false, makeHistory),
                                        createLinkToOtherMedia(128)
                                )
                );
            }
            EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("項目"),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.classCode),
                                    EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                            )
            );
            MItem item = cat.getItemByName("中期目標");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.code),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            )
            );
            item = cat.getItemByName("中期計画");
            table.add(
                    EdbDoc.createTableRow()
                            .add(
                                    EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            )
            );
            div.add(table);
            // Check changes
            table = EdbDoc.createTable(Attr_width_100);
            table.add(EdbDoc.createTableHead().add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(EdbDoc.CellType.Header, Style_width_10).addText("年度"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("45%")).addText("当初の行動計画"),
                            EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("45%")).addText("年度計画の内容")
                    )
            ));
            EdbDoc.Container tbody = EdbDoc.createTableBody();
            List<String> histories = cat.retrieveContentHistory();
            // The baseline "当初" column comes from the last timestamp in the history list; with no
            // stored version the category is its own baseline.
            C cat0 = histories.isEmpty() ? cat : Category.getPast(cat, histories.get(histories.size() - 1));
            tbody.add(createPlanChangeYearPlans(cat0, cat, years));
            div.add(table.add(tbody));
            div.add(
                    EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)",
                            EdbDoc.TextSize.p80));
            container.add(div);
            container.add(createFooter());
            container.print(doc);
            return true;
        }

        private boolean printPlanChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            boolean tov = edb.getTextOperationVerbose();
            edb.setTextOperationVerbose(false);
            s1 = MTextPane.textConversion(edb, s1).replaceAll("\u3000", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("\u3000", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            return !s1.equals(s2);
        }

        /**
         * Six rows, one per year; years at or beyond years show an empty current cell.
         */
        private EdbDoc.Content createPlanChangeYearPlans(C cat0, C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();
            EdbDoc.Container list = new EdbDoc.Container();
            for (int y = 0; y < 6; ++y) {
                YSet yset = cat.getYSet(y);
                YSet yset0 = cat0.getYSet(y);
                String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                EdbDoc.Container tr
                        = EdbDoc.createTableRow()
                                .add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(cat.getNameOfJYear(y))
                                );
                MItem it = yset.getItemByName("年度計画");
                boolean change = printPlanChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it)));
                if (y < years) {
                    tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
                } else {
                    tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).addText(""));
                }
                list.add(tr);
            }
            return list;
        }

        /**
         * Not produced in HTML; always returns false without output.
         */
        @Override
        public boolean printMextYearReport(int adjYear) {
            return false;
        }

        /**
         * Last-update cell that shrinks as the date ages: size = 100 - (days - 7) * 3, clamped to
         * 50 through 100. Example: 10 days gives 91%, 30 days gives 50%, and anything within a
         * week stays 100%.
         */
        private EdbDoc.Content createLastUpdateDate(ZonedDateTime zdt) {
            if (zdt != null) {
                double days = zdt.until(getPresent(), ChronoUnit.DAYS);
                int size = (int) (100.0 - (days - 7) * 3);
                if (size >= 100) {
                    size = 100;
                }
                if (size < 50) {
                    size = 50;
                }
                String date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault()));
                // Older than a day shows only the date part before the first space; otherwise the
                // full date and time is shown bold and colored, with the space turned into a line
                // break.
                if (days > 1) {
                    int n = date.indexOf(" ");
                    if (n > 0) {
                        date = date.substring(0, n);
                    }
                    return new EdbDoc.Text(date).add(new EdbDoc.TextSize(size + "%"));
                } else {
                    date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault())).replaceAll(" ", "\n");
                    return new EdbDoc.Text(date).add(EdbDoc.TextWeight.Bold, new EdbDoc.TextSize(size + "%")).fgc("#800000");
                }
            } else {
                return new EdbDoc.Text("");
            }
        }

        public EdbDoc.Content createGradeCount(GradeCount gc, boolean withDivision, boolean printManager) {
            boolean printUndefined = false;
            EdbDoc.Container contents = new EdbDoc.Container();
            EdbDoc.Container table = EdbDoc.createTable(Attr_width_100, EdbDoc.TextWeight.Bold);
            EdbDoc.Container tag_td = EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Style.v_width("15%"), EdbDoc.TextAlign.Center, Style_padding_2px);
            EdbDoc.Container tag_span80 = EdbDoc.createBlock(EdbDoc.TextSize.p80);
            EdbDoc.Container tr
                    = EdbDoc.createTableRow()
                            .add(EdbDoc.createCell(EdbDoc.CellType.Header, Attr_width_20, Style_padding_2px).addText(withDivision ? "中期計画 / 部局等取組" : ""));
            ArrayList<EdbDoc.Content> l_grades = new ArrayList<>();
            if (printUndefined) {
                tr.add(tag_td.duplicate().bgc(GradeBGC[0]).addText("未定義\n").add(tag_span80.duplicate().addText("(責任者承認待ちを含む)")));
            }
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[1]).addText("I …").add(tag_span80.duplicate().addText("年度計画を\n実施していない")));
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[2]).addText("II …").add(tag_span80.duplicate().addText("年度計画を\n十分には実施していない")));
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[3]).addText("III …").add(tag_span80.duplicate().addText("年度計画を\n十分に実施している")));
            l_grades.add(tag_td.duplicate().bgc(GradeBGC[4]).addText("IV …").add(tag_span80.duplicate().addText("年度計画を\n上回って実施している")));
            table.add(tr.add(l_grades));
            tr = EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(EdbDoc.CellType.Header, Style_padding_2px).addText("中期計画の進捗状況 (" + gc.plans + "計画)"));
            for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.plan[g]));
            }
            table.add(tr);
            if (withDivision) {
                tr = EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(EdbDoc.CellType.Header, Style_padding_2px).addText("部局等取組の進捗状況 (" + gc.divisions + "取組)"));
                for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                    tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.division[g]));
                }
                table.add(tr);
            }
            contents.add(table);
            return contents;

        }

        /**
         * Front page of the yearly summary: overall grade counts, a table of contents with counts
         * per top category, and grade-count graph images generated through the storage. A page
         * break follows, and false is returned.
         */
        @Override
        public boolean printYSummaryPrefix(int y, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            EdbDoc.Container container = createContainer(-1);
            container.add(createHeader("年度計画【" + storage.getNameOfJYear(y) + "】進捗状況サマリ", false, null));
            if (doLink) {
                container.add(createLinktoDivision()
                        .add(createLinkToHierarchy(null, storage.getNameOfJYear(y), 0, y, config.withDivision, makeHistory),
                                new EdbDoc.Text(" ("),
                                createLinktoMTMP(storage.getDataDir() + "/for-directors/progress"
                                        + (!config.withDivision ? "-with-division" : "")
                                        + storage.getKeyOfYear(y) + ".html",
                                        (config.withDivision ? "−" : "＋") + "部局等取組", true),
                                new EdbDoc.Text(")"),
                                createLinkToOtherMedia(128)
                        ));
            }
            if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                container.add(EdbDoc.createHeading(2, "全体の進捗状況"));
                GradeCount gc = new GradeCount();
                for (C cat : editor.getMaster().getTopCategories()) {
                    getGradeCount(gc, cat, y, config.withDivision);
                }
                container.add(new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents)
                        .add(createGradeCount(gc, config.withDivision, true)));
            }
            container.add(EdbDoc.createHeading(2, "目次"));
            GradeCount[] gcs = null;
            if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                // gcs has five slots, one per label in gc_fields, and is filled in top-category
                // order.
                gcs = new GradeCount[5];
            }
            EdbDoc.Container con = EdbDoc.createListing(EdbDoc.ListingType.Definition);
            {
                int ngc = 0;
                for (C cat : editor.getMaster().getTopCategories()) {
                    MItem item = cat.getItemByName("中期目標");
                    con.add(EdbDoc.createDefinitionTerm(EdbDoc.TextWeight.Bold)
                            .add(new EdbDoc.Text(getText(cat.getItemDisplayValue(item)))
                                    .linkTo("#" + cat.getItemDisplayValue(item).getNumberOfNumberedText())));
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        GradeCount gc = new GradeCount();
                        if (gcs != null) {
                            gcs[ngc++] = gc;
                        }
                        getGradeCount(gc, cat, y, config.withDivision);
                        con.add(EdbDoc.createDefinitionDescription()
                                .add(createGradeCount(gc, config.withDivision, false)));
                    }
                }
            }
            if (gcs != null) {
                String year = storage.getKeyOfYear(y);
                // Graph file names follow "grade-count", optionally "-with-division", plus the
                // year key; the plain graph is also shown above the division graph when divisions
                // are included.
                String graphname = "grade-count" + (config.withDivision ? "-with-division" : "") + year;
                String[] gc_fields = {"I.教育研究等", "II.業務運営", "III.財務内容", "IV.点検・評価", "V.その他"};
                String graphtitle = "";
                if (!config.withDivision) {
                    graphtitle = "中期計画の進捗状況(" + storage.getNameOfJYear(y) + ")";
                } else {
                    graphtitle = "部局等取組の進捗状況(" + storage.getNameOfJYear(y) + ")";
                }
                storage.makeGradeCountGraph("for-directors/" + graphname, graphtitle, gc_fields, gcs, config.withDivision);
                con = EdbDoc.createCell(Style_border_none).add(con);
                EdbDoc.Container obj = EdbDoc.createCell(Style_border_none);
                if (config.withDivision) {
                    // With divisions, the plain graph is shown above the division graph
                    obj.add(createImageLink("../for-directors/grade-count" + year + ".png", "384", "6cm"))
                            .add(EdbDoc.Text.NewLine);
                }
                obj.add(createImageLink("../for-directors/" + graphname + ".png", "384", "6cm"));
                con = EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p100, Style_border_none)
                        .add(EdbDoc.createTableRow()
                                .add(con, obj));
            }
            container.add(con.enclosedBy(EdbDoc.CT.Division, Attr_class_contents));

            container.add(createFooter());
            container.print(doc);

            newPage();
            return false;
        }

        /**
         * Header row of the summary table. wp = 100 - 5 per selected item, clamped to 25 through
         * 50, and the goal and plan columns take 2/8 and 3/8 of it. Example: 8 items give 60,
         * clamped to 50, so 12% and 18%.
         */
        private EdbDoc.Container createYSummaryHeaderRow(YSet yset, Config config) {
            int wp = 100 - config.s_items.size() * 5;
            if (wp < 25) {
                wp = 25;
            }
            if (wp > 50) {
                wp = 50;
            }
            EdbDoc.Container con = EdbDoc.createTableRow();
            con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp * 2 / 8 + "%")}).addText("中期目標"));
            con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp * 3 / 8 + "%")}).addText("中期計画"));
            if (config.isSelectedItem("計画コード")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("1%"), EdbDoc.Attribute.NoWrap}).addText("計画コード"));
            }
            if (config.isSelectedItem("年度計画")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp * 3 / 8 + "%")})
                        .addText(yset.getItemByName("年度計画").getTitle()));
            }
            for (MItem mi : yset.getItems()) {
                String n = mi.getName();
                if ("年度計画".equals(n)) {
                    continue;
                }
                if (config.isSelectedItem(n)) {
                    con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(mi.getTitle()));
                }
            }
            if (config.isSelectedItem("担当者")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, Style_width_10}).addText("担当者"));
            }
            if (config.isSelectedItem("WRITER")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("15%")}).addText("WRITER"));
            }
            if (config.isSelectedItem("READER")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")}).addText("READER"));
            }
            if (config.isSelectedItem("更新")) {
                con.add(EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")}).addText("更新"));
            }
            return EdbDoc.createTableHead().add(con);
        }

        /**
         * One summary page per printable top category, with its grade counts, the row table and,
         * when READER is selected, the director list; the progress counter is reset before and
         * after.
         */
        @Override
        public boolean printYSummary(int y, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            try {
                // 127 counts categories including divisions; 123 is the same mask without bit 4.
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
                int no = 0;
                for (C cat : editor.getMaster().getTopCategories()) {
                    editor.editorProgressIncrement();
                    if (!config.toBePrinted(cat)) {
                        continue;
                    }
                    // no is incremented before the year-set check, so a category that prints
                    // nothing still causes a page break before the next one.
                    if (no++ > 0) {
                        newPage(true);
                    }
                    cat.retrieveContent();
                    YSet yset = cat.getYSet(y);
                    if (yset == null) {
                        continue;
                    }
                    MItem item = cat.getItemByName("中期目標");
                    String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
                    EdbDoc.Container container = createContainer(-1);
                    container.add(createHeader("年度計画【" + cat.getNameOfJYear(y) + "】進捗状況サマリ　：　"
                            + getText(cat.getItemDisplayValue(item)), false, anc));
                    if (doLink) {
                        container.add(createLinktoDivision()
                                .add(createLinkToHierarchy(null, cat.getNameOfJYear(y), 0, y, config.withDivision, makeHistory),
                                        new EdbDoc.Text(" ("),
                                        createLinktoMTMP(cat.getDataDir() + "/for-directors/"
                                                + "progress" + (!config.withDivision ? "-with-division" : "")
                                                + cat.getKeyOfYear(y) + ".html#" + anc,
                                                (config.withDivision ? "−" : "＋") + "部局等取組", true),
                                        new EdbDoc.Text(")"),
                                        createLinkToOtherMedia(128)
                                ));
                    }
                    EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        div.add(createGradeCount(getGradeCount(new GradeCount(), cat, y, config.withDivision),
                                config.withDivision, false));
                    }
                    // A fresh maintainer lookup per category feeds the WRITER/READER cells and the
                    // director list.
                    Maintainer maintainers = new Maintainer(storage);
                    div.add(EdbDoc.createTable(Attr_width_100)
                            .add(createYSummaryHeaderRow(yset, config),
                                    EdbDoc.createTableBody().add(createYSummary(cat, y, null, maintainers, config))));
                    if (config.isSelectedItem("READER")) {
                        div.add(createDirectors(maintainers, "director"));
                    }
                    container.add(div);
                    container.add(createFooter());
                    container.print(doc);
                }
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
            } catch (UTLFException ex) {
                edb.trace(ex);
            }
            return true;
        }
		
		
		/*######################################################################
		 * 年度（y）指定された中期計画進捗状況要旨を作成。ツリー構造を持つ
		 */
		private ArrayList<Content> createYSummary(C cat, int y, Container row, Maintainer maintainers, Config config) {
			// Builds the summary rows for cat and its subtree. row is an open row from the parent
			// into which this category may put its leading cells. A leading cell (td_rowspan) is
			// then given a row span equal to the number of rows its descendants produce. Returns
			// the rows in print order.
			ArrayList<Content> list = new ArrayList<Content>();
			Container td_rowspan = null;
			if (!config.toBePrinted(cat)) {
				return list;
			}
			
			cat.retrieveContent();
			cat.getCategoryClass();
			// Full-width rows span the two goal/plan columns plus one per selected item.
			int fullcolsize = 2 + config.s_items.size();
			
			YSet yset = cat.getYSet(y);
			if (yset == null) return list;
			
			/* cat のYSetがある場合 *********************************************************/
			if (!cat.yearIsVoid(y) && cat.parent != null) {

				if (cat.isCommonView()) {
					MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
					if (row != null) list.add(row);
					list.add(
						EdbDoc.createTableRow().add(
							EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("purple").addText("《共通観点等》").addText(mv)
						)
					);
					row = null;
				} else if (cat.isIndex()) {
					MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
					if (row == null) row = EdbDoc.createTableRow();
					row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).fgc("purple").bgc("white").addText("《指標》").addText(mv));
					
				} else if (!cat.isYearly()) {
					MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
					if (mv.isNumbered()) {
						if (row != null) list.add(row);
						row = EdbDoc.createTableRow().add(EdbDoc.createCell(1,fullcolsize).addText(mv));
						list.add(row);
						row = null;
					} else {
						if (row == null) row = EdbDoc.createTableRow();
						row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(mv));
					}
					
				} else /* isYearly */ {
					if (row == null) row = EdbDoc.createTableRow();
					
					int grade = 0;
					if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) grade = getGrade(cat,yset);
					// The row is colored by grade only when a graded column is selected; otherwise
					// it uses color 0.
					row.bgc(GradeBGC[grade]);
					
					if (cat.isPlan()) {
						row.add(
							EdbDoc.createCell(TextAlign.Top).add(
								createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state" + (config.withDivision ? "-with-division" : "") + ".html",
												cat.getItemDisplayValue(cat.getItemByName("中期計画"),y), doLink))
						);
					} else {
						if (config.isSelectedItem("年度計画")) {
							row.add(
								EdbDoc.createCell(TextAlign.Top,TextAlign.Right).bgc("white").addText("")
							);
						} else {
							Container td = EdbDoc.createCell(TextAlign.Top,TextAlign.Right).bgc("white");
							if (cat.isSpecialMention()) td.fgc("maroon");
							else 
							if (cat.isIndexMeasure()) td.fgc("purple");
							row.add(td.addText("(" + cat.getDivisionName() + ")"));
						}
					}
					if (config.isSelectedItem("計画コード")) {
						row.add(EdbDoc.createCell(Attr.v_id(cat.getCodeName()),TextAlign.Center,Attribute.NoWrap).add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state.html",cat.getCodeName(), doLink)));
					}
					if (config.isSelectedItem("年度計画")) {
						Content con = null;
						if (cat.isPlan()) {
							con = new Text(yset.getItemDisplayValue(yset.getItemByName("年度計画")));
							if (doLink) con = con.linkTo("../" + cat.getCodeName() + "/report" + (config.withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
							con = EdbDoc.createCell(TextAlign.Top).add(con);
						} else {
							con = new Text(cat.getDivisionName());
							if (doLink) con = con.linkTo("../" + cat.getCodeName() + "/report" + (cat.isIndexMeasure() && cat.hasDivisions() && config.withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
							con = new Container(new Text("("), con, new Text(")"));
							if (cat.isSpecialMention()) con = con.fgc("maroon");
							else
							if (cat.isIndexMeasure()) con = con.fgc("purple");
							con = EdbDoc.createCell(TextAlign.Top,TextAlign.Right).add(con);
						}
						row.add(con);
					}

					/*/ 
					 * 計画コード、年度計画以外の項目
					 */
					for (MItem mi : yset.getItems()) {
						String n = mi.getName();
						if ("年度計画".equals(n)) continue;
						if (config.isSelectedItem(n)) {
							int width = mi.getWidth();
							Container con = EdbDoc.createCell();
							// Alignment follows the item's width: under 20 (except 作成者) centered
							// without wrapping, under 40 centered, otherwise top-aligned. Example:
							// width 10 gives a centered no-wrap cell.
							if (width < 20 && !"作成者".equals(n)) con.add(TextAlign.Center).add(Attribute.NoWrap);
							else if (width < 40) con.add(TextAlign.Center);
							else con.add(TextAlign.Top);
							if (yset.isDraft()) {
								con.add(EdbDoc.createBlock("(責任者承認待ち)",Attribute.NoWrap,TextSize.p70).fgc("red"));
								con.addText("\n");
							}
							con.addText(yset.getItemDisplayValue(yset.getItemByName(n)));
							/*/ 
							 * 進捗状況に、進捗状況＋役員判定をつける
							 */
							if ("進捗状況".equals(n) && mtmpVersion >= 3) {
								if (!yset.isDraft()) {
									if (!config.isSelectedItem("役員判定")) {
										MValue mv2 = yset.getItemDisplayValue(yset.getItemByName("役員判定"));
										if (mv2.isValid()) {
											con.addText("（自己判定）\n").addText(mv2 + "（役員会判定）");
										}
									}
								}
							}
							/*/
							 * グラフ画像を追加
							 */
							if ("進捗状況".equals(n) && mtmpVersion >= 3 && grapher_enable && cat.isPlan()) {
								con.addText("\n")
								.add(createImageLink("../"+cat.getCodeName()+"/"+"achievement"+".png", "3cm", "3cm"),
									RawText.NewLine,
									createAchievementRatioContent(cat, y));
							}
							row.add(con);
						}
					}

					if (config.isSelectedItem("担当者")) { 
						// Charger names are read straight from the category's dictionary at the
						// 担当者 item path.
						row.add(createChargersCell(cat.dict.getObjectList(UString.class, cat.getItemByName("担当者").getPath())));
					}
					if (config.isSelectedItem("WRITER")) {
						row.add(createWritersCell(cat.getWriters(maintainers, false)).add(TextAlign.Top,TextSize.p85));
					}
					if (config.isSelectedItem("READER")) {
						List<UReference> writers = new ArrayList<UReference>();
						if (config.isSelectedItem("WRITER")) writers = cat.getWriters(maintainers, false);
						row.add(createReadersCell(cat.getReaders(maintainers, false), maintainers, writers).add(TextAlign.Top,TextSize.p85));
					}
					if (config.isSelectedItem("更新")) {
						Container td = EdbDoc.createCell(TextAlign.Center,TextAlign.Middle,new Style("line-height","1"),Attribute.NoWrap);
						// A fixed year gets the colored background on its update cell.
						if (cat.yearIsFixed(y)) {
							td.bgc("#d0d0ff");
						}
						td.add(createLastUpdateDate(cat.getLastUpdateY(y)));
						row.add(td);
					}
					list.add(row);
					row = null;
				}
			}
			
			ArrayList<Content> clist = new ArrayList<Content>();
			/* 階層下位 ****************************************************************************/
			if (cat.isPlan()) {
				if (row != null) list.add(row);
				row = null;
			}
				
			for (C c : Category.getChildren(cat)) {
				if (!config.toBePrinted(c)) continue;
				clist.addAll(createYSummary(c,y,row,maintainers,config));
				// The open row is handed to children until one returns rows; after that the rest
				// start fresh rows.
				if (clist.size() > 0) row = null;
			}
			
			for (C c : Category.getDivisions(cat)) {
				if (!config.toBePrinted(c)) continue;
				clist.addAll(createYSummary(c,y,row,maintainers,config));
				row = null;
			}
			
			// Special mentions get a heading row and then a row whose empty leading cell spans
			// every row they produce.
			if (cat.hasSpecialMentions() && config.toBePrinted(Category.getSpecialMentions(cat))) {
				if (row != null) clist.add(row);
				clist.add(
					EdbDoc.createTableRow().add(
						EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("maroon").addText("《特記事項》(特定の中期計画に依らない特記事項)")
					)
				);
				row = EdbDoc.createTableRow();
				Container td_rows = null;
				row.add(td_rows = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(""));
				int rows = 0;
				for (C s : Category.getSpecialMentions(cat)) {
					ArrayList<Content> l = createYSummary(s,y,row,maintainers,config);
					rows += l.size();
					clist.addAll(l);
					row = null;
				}
				if (td_rows != null) td_rows.add(new RowSpan(rows));
			}
			
			if (cat.hasCommonViews() && config.toBePrinted(Category.getCommonViews(cat))) {
				if (row != null) { 
					clist.add(row);
					row = null;
				}
				clist.add(
					EdbDoc.createTableRow().add(
						EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("purple").addText("《共通の観点等》(共通の観点等に対する取組状況)")
					)
				);
				for (C s : Category.getCommonViews(cat)) {
					clist.addAll(createYSummary(s,y,null,maintainers,config));
				}
			}
			// The leading cell spans all descendant rows, including the row it sits in, which the
			// first child emitted.
			if (td_rowspan != null) td_rowspan.add(new RowSpan(clist.size()));
			list.addAll(clist);

			return list;
		}
		
		/*/ 
		 * 画像リンク
		 */
		private Container createImageLink(String fn, String w, String minw) {
			return 
				EdbDoc.createImage(fn)
				.add(Attr.v_width(w),new Style("min-width",minw),new Style("margin","0px"))
				.linkTo(fn, Attr.Target_blank);
		}
		
		/*/
		 * 担当者セルのコンテンツ
		 */
		private Container createChargersCell(List<UString> list) {
			Container con = EdbDoc.createCell();
			String prefix = "○ ";
			for (UString uo : list) {
				con.addText(prefix).addText(uo.getText());
				prefix = "\n・ ";
			}
			return con;
		}
		
		/*/
		 * 作成者セルのコンテンツ
		 */
		private EdbDoc.Content createWritersCell(List<UReference> writers) {
			Container con = EdbDoc.createCell();
			Container obj = null;
			for (UReference ur : writers) {
				if (obj != null) {
					obj.addText("，");
					con.add(RawText.NewLine);
				}
				con.add(obj = new Text(getCaption(ur).getMain()).add(Attribute.NoWrap));
			}
			return con;
		}
		
		/*/
		 * 権限者セルのコンテンツ
		 */
		private EdbDoc.Content createReadersCell(List<UReference> readers, Maintainer maintainers, List<UReference> writers) {
			Container con = EdbDoc.createCell().addText("(").add(new Text("DIRECTOR").linkTo("#director")).addText(")");
			con.addText(" + (全担当者)");
			return con;
		}
		
		
		
		/*######################################################################
		 * 達成状況集計表
		 */
		public Content createLevelCount(LevelCount lc, boolean withDivision, boolean printManager) {
			boolean printUndefined = false;
			
			Container contents = new Container();
			
			Container table = EdbDoc.createTable(Attr_width_100,TextWeight.Bold);
			Container tr;
			Container tag_td = EdbDoc.createCell(Style.v_width("15%"),TextAlign.Center,Style_padding_2px);
			Container tag_span80 = EdbDoc.createBlock(TextSize.p80);
			
			tr = EdbDoc.createTableRow().add(
				EdbDoc.createCell(CellType.Header,Attr_width_20, Style_padding_2px).addText(withDivision ? "中期計画 / 部局等取組" : "")
			);
			
			ArrayList<Content> l_levels = new ArrayList<Content>();
			if (printUndefined) l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[0]).addText("未定義\n").add(
				tag_span80.duplicate().addText("(責任者承認待ちを含む)")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[1]).addText("1 …").add(
				tag_span80.duplicate().addText("不十分")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[2]).addText("2 …").add(
				tag_span80.duplicate().addText("おおむね良好")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[3]).addText("3 …").add(
				tag_span80.duplicate().addText("良好")
			));
			l_levels.add(
			tag_td.duplicate().bgc(LevelBGC[4]).addText("4 …").add(
				tag_span80.duplicate().addText("非常に優れている")
			));
			table.add(tr.add(l_levels));

			/* 中期計画 ************************************************************************************/
			tr = EdbDoc.createTableRow().add(
				EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("中期計画の達成状況 (" + lc.plans + "計画)")
			);
			for (int g = printUndefined ? 0 : 1; g < 5; g++) {
				tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.plan[g]));
			}
			table.add(tr);

			/* 部局等取組 *****************************************************************/
			if (withDivision) {
				tr =
				EdbDoc.createTableRow().add(
					EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("部局等取組の達成状況 (" + lc.divisions + "取組)")
				);
				for (int g = printUndefined ? 0 : 1; g < 5; g++) {
					tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.division[g]));
				}
				table.add(tr);
			}
			
			contents.add(table);
			return contents;
		}
		
		
		
		/**
		 * Front page of the achievement summary: the overall level tally when 達成状況 is selected,
		 * then a contents list per top category; a page break follows and false is returned.
		 */
		@Override
		public boolean printASummaryPrefix(int achievement, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			
			Container container = createContainer(-1);
			container.add(createHeader("中期計画達成状況サマリ【" + storage.getNameOfJAchievement(achievement) + "】",false,null));
			if (doLink) {
				container.add(
					createLinktoDivision()
					.add(createLinkToHierarchy(null, storage.getNameOfJAchievement(achievement), 0, achievement, config.withDivision, makeHistory),
						 new Text(" ("), 
						 createLinktoMTMP(storage.getDataDir() + "/for-directors/achievement"
										+ (config.withDivision ? "" : "-with-division") + storage.getKeyOfAchievement(achievement)+".html",
										(config.withDivision ? "−" : "＋") + "部局等取組", true),
						 new Text(")"),
						 createLinkToOtherMedia(128)));
			}
			
			/*/ 
			 * 集計表
			 */
			
			if (config.isSelectedItem("達成状況")) {
				container.add(EdbDoc.createHeading(2,"全体の達成状況"));
				LevelCount lc = new LevelCount();
				for (C cat:editor.getMaster().getTopCategories()) {
					getLevelCount(lc,cat,achievement,config.withDivision);
				}
				container.add(
					new Container(EdbDoc.CT.Division,Attr_class_contents)
					.add(createLevelCount(lc,config.withDivision,true))
				);
			}
			
			/*/ 
			 * 目次
			 */
			container.add(EdbDoc.createHeading(2,"目次"));
			
			Container con = EdbDoc.createListing(ListingType.Definition);
			for (C cat:editor.getMaster().getTopCategories()) {
				MItem item = cat.getItemByName("中期目標");
				con.add(
					EdbDoc.createListing(
						ListingType.Definition,TextWeight.Bold)
						.add(new Text(getText(cat.getItemDisplayValue(item))).linkTo("#"+cat.getItemDisplayValue(item).getNumberOfNumberedText())));
				if (config.isSelectedItem("達成状況")) {
					con.add(
					EdbDoc.createDefinitionDescription()
					.add(createLevelCount(getLevelCount(new LevelCount(),cat,achievement,config.withDivision),config.withDivision,false))
					);
				}
			}
			container.add(con.enclosedBy(EdbDoc.CT.Division,Attr_class_contents));
			
			container.add(createFooter());
			container.print(doc);
			newPage();
			return false;
		}

        /**
         * 達成状況サマリの見出し行を作成する。YSet・ASet上の項目は config で選択されたものだけを並べる。
         */
        private EdbDoc.Container createASummaryHeaderRow(YSet yset, ASet aset, Config config) {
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

        /**
         * One achievement summary page per printable top category, using the year paired with the
         * achievement via a2y; categories lacking either set are skipped after the page break.
         */
        @Override
        public boolean printASummary(final int a, final Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            try {
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision?127:123));
                int no = 0;
                for(C cat: editor.getMaster().getTopCategories()) {
                    editor.editorProgressIncrement();
                    if(!config.toBePrinted(cat)) continue;

                    if(no++ > 0) newPage(true);
                    cat.retrieveContent();
                    MItem item = cat.getItemByName("中期目標");
                    final int y = a2y(a);
                    YSet yset = cat.getYSet(y);
                    if(yset == null) continue;
                    ASet  aset = cat.getASet(a);
                    if(aset == null) continue;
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
                        div.add(createLevelCount(getLevelCount(new LevelCount(),cat,a,config.withDivision), config.withDivision, false));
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
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision?127:123));
            } catch (UTLFException ex) {
                edb.trace(ex);
            }
            return true;
        }

        /**
         * Row builder for the achievement summary. It follows the same open-row and row-span rules
         * as createYSummary, colors rows by level, and adds a 達成状況 cell with the level number and
         * optional graph.
         */
        private ArrayList<EdbDoc.Content> createASummary(final C cat, final int a, EdbDoc.Container row, Maintainer maintainers, Config config) {
            ArrayList<EdbDoc.Content> list = new ArrayList<>();
            if(!config.toBePrinted(cat)) return list;

            EdbDoc.Container td_rowspan = null;
            cat.retrieveContent();
            cat.getCategoryClass();
            int fullcolsize = 2+config.s_items.size();
            final int y = a2y(a);
            YSet yset = cat.getYSet(y);
            if(yset == null) return list;
            ASet  aset = cat.getASet(a);
            if(aset == null) return list;
            // Void years or achievements and the root produce no row, but their children are still
            // processed below.
            if(cat.yearIsVoid(y) || cat.achievementIsVoid(a) || cat.parent == null) {
                // この行自体は出力しない（子カテゴリは下で処理する）
            } else if(cat.isCommonView()){
                {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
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
                row.bgc(LevelBGC[level]);
                if(cat.isPlan()) {
                    Container con = EdbDoc.createCell(TextAlign.Top);
                    // A plan under another plan leaves the plan cell empty so the text is not
                    // repeated.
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
                    // Level 0 (undefined) shows as an empty cell rather than "0".
                    final int l = getLevel(cat, aset);
                    td.addText(l>0 ? (""+l) : "");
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
                if(clist.size() > 0) row = null;
            }
            for (C c : cat.getDivisions(cat)) {
                if(!config.toBePrinted(c)) continue;
                clist.addAll(createASummary(c, a, row, maintainers, config));
                row = null;
            }

            if(td_rowspan != null) td_rowspan.add(new EdbDoc.RowSpan(clist.size()));
            list.addAll(clist);
            return list;
        }

        /**
         * Person caption looked up through the reference's EID, falling back to the reference text
         * when no person is found.
         */
        EdbCaption getCaption(UReference ur) {
            EdbPerson p = edb.getPerson(MTMPCommon.reference2eid(ur));
            if(p != null)
                return p.getCaption(67);
            EdbCaption cap = new EdbCaption();
            cap.concatenate(ur.getText());
            return cap;
        }

        /**
         * Charger overview for the current fiscal-year index: one block per top category with
         * code, charger, writer and reader columns, using division mode and all modes. Returns
         * false only when a UTLFException occurs.
         */
        @Override
        public boolean printCharger() {
            MTMPStorage<C> storage = editor.getStorage();
            Set<String> printItems = new HashSet<>(
                Arrays.asList(
                    new String[] { "計画コード", "担当者", "WRITER", "READER" }
                )
            );
            try {
                int y = getPresentYth(editor.getMaster());
                for(C cat: editor.getMaster().getTopCategories()) {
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
                return true;
            } catch (UTLFException ex) {
                edb.trace(ex);
            }
            return false;
        }
		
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
		/**
		 * Definition list of directors whose term carries the anchor id, so the "(DIRECTOR)" links
		 * in reader cells jump here.
		 */
		private EdbDoc.Content createDirectors(Maintainer maintainers, String anc) {
			List<UReference> directors = maintainers.getDirectors();
			EdbDoc.Container dl = EdbDoc.createListing(ListingType.Definition);
			dl.add(EdbDoc.createDefinitionTerm(Attr.v_id(anc)).addText("(DIRECTOR)…"));
			EdbDoc.Container dd = EdbDoc.createDefinitionDescription(TextSize.p85);
			EdbDoc.Container obj = null;
			for(UReference ur : directors) {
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
				// Eight header columns, matching the fullcolsize of 8 that createLinkIndexBody
				// uses for full-width rows.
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
		/**
		 * Anchor built from the class code and the goal number, such as "A-1", or only the number
		 * when the class code is empty; the -sm and -cv suffixes added elsewhere depend on it.
		 */
		private String getLinkIndexAnchor(C cat) {
			MTMPCommon.CategoryClass cc = cat.getCategoryClass();
			MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
			String name = cc.classCode;
			if(TextUtility.textIsValid(name))
				name += "-";
			name += mv.getNumberOfNumberedText();
			return name;
		}
		/**
		 * Contents entry for a category. Children are listed only when some non-yearly child has a
		 * numbered goal, and special mentions and common views get entries linking to the "-sm"
		 * and "-cv" anchors.
		 */
		private EdbDoc.Container createLinkIndexTOC(C cat, int layer) {
			EdbDoc.Container list = new EdbDoc.Container();
			EdbDoc.Container dt =  EdbDoc.createDefinitionTerm();
			String name = getLinkIndexAnchor(cat);
			MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
			dt.add(new EdbDoc.Text(mv).linkTo("#" + name));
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
		/**
		 * Table rows for the link index, using the same open-row and row-span scheme as the
		 * summaries; yearly categories get a full row of links.
		 */
		private List<EdbDoc.Container> createLinkIndexBody(C cat, EdbDoc.Container tr, Maintainer maintainers) {
			ArrayList<EdbDoc.Container> list = new ArrayList<EdbDoc.Container>();
			EdbDoc.Container td_rowspan = null;
			int fullcolsize = 8;
			String anc = getLinkIndexAnchor(cat);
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
					if(!cat.parent.isPlan())
						td.add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state-with-division.html", cat.getItemDisplayValue(cat.getItemByName("中期計画")), true));
					else
						td.addText("");
				} else {
					Content con = new Text(cat.getDivisionName());
					if(cat.isSpecialMention())
						con = con.fgc("maroon");
					else if(cat.isIndexMeasure())
						con = con.fgc("purple");
					td.add(TextAlign.Right).bgc("white").addText("(").add(con).addText(")");
				}
				tr.add(td);
				tr.add(EdbDoc.createCell(TextAlign.Center, Attribute.NoWrap).add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state.html", cat.getCodeName(), true)));
				tr.add(createChargersCell(cat.dict.getObjectList(UString.class, cat.getItemByName("担当者").getPath())).add(TextAlign.Middle));
				tr.add(EdbDoc.createCell(TextAlign.Center, Style_padding_2px, Attribute.NoWrap).add(
						createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state" + (!cat.isPlan() && (!cat.isIndexMeasure() || !cat.hasDivisions()) ? "" : "-with-division") + ".html", "進捗状況", true), 
								Text.NewLine, new Text("("), 
								createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state-with-history.html", "変更履歴", true),
								new Text(")")));
				String today = getPresentDate();
				Container tt = EdbDoc.createTable(Style.Border_none, new Style("line-height", "1"));
				Container tttr = null;
				// Year links are laid out two per row, closing a row after each odd index, so six
				// years fill three rows.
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
			
			if(cat.isPlan()) {
				if(tr != null) {
					list.add(tr);
				}
				tr = null;
			}
			ArrayList<EdbDoc.Container> clist = new ArrayList<>();
			for(C c : Category.getChildren(cat)) {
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
				int v = -dateTime.compareTo(o.dateTime);
				if(v != 0)
					return v;
				return category.getCodeName().compareTo(o.category.getCodeName());
			}
	
		}
    /**
     * Lists categories updated within the last seconds, newest first, each as its own section;
     * with none it prints a "なし" page.
     */
    @Override public boolean printRecentChanges(int seconds){
      editor.getStorage();
      
      List<RecentChange> recentChanges = new ArrayList<>();
      for(C cat:editor.getMaster().getAllCategories(127)){
        ZonedDateTime dt = cat.getLastUpdate();
        if(dt!=null && dt.until(getPresent(), ChronoUnit.SECONDS)<seconds){
          recentChanges.add(new RecentChange(dt,cat));
        }
      }
      
      if(recentChanges.size()>0){
        for(RecentChange rc:new TreeSet<>(recentChanges)){
          createRecentChanges(rc.category,seconds).print(doc);
        }
      }else{
        createContainer(-1).add(
            createHeader("中期目標・中期計画 (最近の変更箇所)",false,null),
            new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(
                EdbDoc.createParagraph("なし")),
             createFooter()).print(doc);
      }
      return true;
    }
    
    /**
     * Change section for one category. The first history entry, the current state, is dropped, and
     * each older entry is paired with the version after it. Each pair is shown under the newer
     * version's date, and the walk stops at the first version older than the window.
     */
    public EdbDoc.Content createRecentChanges(C cat,int seconds){
      editor.getStorage();
      cat.retrieveContent();
      MTMPCommon.CategoryClass cc = cat.getCategoryClass();
      
      EdbDoc.Container container = createContainer(-1);
      container.add(
          createHeader("中期目標・中期計画 (最近の変更箇所) (計画コード: "+cat.getCodeName()+")",false,null));
             
      if(doLink){
        container.add(
            createLinktoDivision().add(
                createLinkToHierarchy(cat,"最近の変更箇所","state",52,-1,true,makeHistory)
                ));
      }
      
      EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents);
      
      EdbDoc.Container table = EdbDoc.createTable(Attr_width_100);
      table.add(EdbDoc.createTableRow().add(
          EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("項目"),
          EdbDoc.createCell(Style_width_10,EdbDoc.TextAlign.Center).addText(cc.classCode),
          EdbDoc.createCell(Style_width_80).addText(cc.classTitle)));
      MItem item = cat.getItemByName("中期目標");
      table.add(EdbDoc.createTableRow().add(
          EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText(item.getTitle()),
          EdbDoc.createCell(Style_width_10,EdbDoc.TextAlign.Center).addText(cc.code),
          EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
      item = cat.getItemByName("中期計画");
      table.add(EdbDoc.createTableRow().add(
          EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText(item.getTitle()),
          EdbDoc.createCell(Style_width_10,EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
          EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))));
      div.add(table);
      
      EdbDoc.Container thead = EdbDoc.createTableHead().add(
          EdbDoc.createTableRow().add(
              EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("年度/達成状況"),
              EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("項目"),
              EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("40%")).addText("変更前"),
              EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("40%")).addText("変更後")
          )
      );
      
      EdbDoc.Container tbody = EdbDoc.createTableBody();
      
      ZonedDateTime dt = cat.getLastUpdate();
      List<String> histories = cat.retrieveContentHistory();
      // The first history entry is removed here, so at least one stored version must exist.
      histories.remove(0);

      // 新しい履歴から順に，指定秒数以内の変更を並べる
      for(String h:histories){
        ZonedDateTime dt2 = dt.withZoneSameInstant(ZoneId.systemDefault());
        tbody.add(EdbDoc.createTableRow().add(
            EdbDoc.createCell(1,4).addText(getDateString(dt2))
        ));
        C cat0 = Category.getPast(cat,h);
        tbody.add(createRecentChangeYA(cat0,cat));
        // Step back one version: the older one becomes the newer side of the next comparison, and
        // dt becomes its timestamp.
        cat = cat0;
        dt = ChronoUtility.ISO8601toDateTime(h);
        if(dt==null || dt.until(getPresent(), ChronoUnit.SECONDS)>seconds)break;
      }
      div.add(EdbDoc.createTable(Attr_width_100).add(thead,tbody));
      div.add(EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)",EdbDoc.TextSize.p80));
      container.add(div);
      container.add(createFooter());
      return container;
    }
    
    /**
     * Change rows for one year or achievement: a status row when the draft state differs, then one
     * row per enabled item whose converted text changed, with the older value on the left.
     */
    private EdbDoc.Content createRecentChange_status(int catmode,
        String name,String link,MSet set,MSet set0,String bgc
        ){
      boolean dr = set.isDraft();
      boolean dr0 = set0.isDraft();
      
      EdbDoc.Container list = new EdbDoc.Container();
      
      if(dr!=dr0){
        list.add(EdbDoc.createTableRow().add(
            EdbDoc.createCell(EdbDoc.CellType.Header).addText(name),
            EdbDoc.createCell(EdbDoc.CellType.Header).addText("(状態)"),
            EdbDoc.createCell(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Center).bgc(bgc).add(dr0 ? new EdbDoc.Text("(案)").fgc("red").bgc("#ffe0e0") : EdbDoc.Text.Blank),
            EdbDoc.createCell(EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Center).bgc(bgc).add(dr ? new EdbDoc.Text("(案)").fgc("red").bgc("#ffe0e0") : EdbDoc.Text.Blank)
        ));
      }
      for(MItem it:set.getItems()){
        if(!it.isEnabled(catmode))continue;
        String str0 = getText(set0.getItemDisplayValue(it));
        String str = getText(set.getItemDisplayValue(it));
        if(str0.equals(str))continue;
        List<String> lstr0 = new ArrayList<>(Arrays.asList(str0.split("\n")));
        List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));
        
        EdbDoc.Content con = new EdbDoc.Text(name);
        if(TextUtility.textIsValid(link)){
          con = con.linkTo(link);
        }
        
        EdbDoc.Container tr = EdbDoc.createTableRow().add(
            EdbDoc.createCell(EdbDoc.CellType.Header).add(con),
            EdbDoc.createCell(EdbDoc.CellType.Header).addText(it.getTitle()),
            EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).add(
                createHighlightTextContent(lstr0,lstr))
            ,EdbDoc.createCell(EdbDoc.TextAlign.Top).bgc(bgc).add(
                createHighlightTextContent(lstr,lstr0))
        );
      
        list.add(tr);
      }      
      return list;
    }
    
    /**
     * Compares all six years and then every achievement of the two versions.
     */
    private EdbDoc.Content createRecentChangeYA(C cat0,C cat){
      editor.getStorage();
      cat.retrieveContent();
      
      int catmode = cat.getMode();
      EdbDoc.Container list = new EdbDoc.Container();
      for(int y=0;y<6;y++){
        list.add(createRecentChange_status(catmode,
            cat.getNameOfJYear(y),
            "../"+cat.getCodeName()+"/report"+cat.getKeyOfYear(y)+".html",
            cat.getYSet(y),cat0.getYSet(y),cat.yearIsVoid(y)?"#c0c0c0":"white"
            ));
      }
      int achs = cat.getNumberOfAchievements();
      for(int a=0;a<achs;a++){
        list.add(createRecentChange_status(catmode,
            cat.getNameOfJAchievement(a),
            null,
            cat.getASet(a),cat0.getASet(a),cat.achievementIsVoid(a)?"#c0c0c0":"white"
            ));
      }
      return list;
    }
    
    // lref に対応する行が無い lstr の行を背景色で強調する
    private EdbDoc.Content createHighlightTextContent(List<String> lstr,List<String> lref){
      lstr=new ArrayList<>(lstr);
      lref=new ArrayList<>(lref);
      // An empty reference list marks the whole entry as deleted.
      if(lstr.size()>0 && lref.size()==0){
        return new EdbDoc.Text("《削除》").fgc("red");
      }else{
        EdbDoc.Container con = new EdbDoc.Container();
        while(lstr.size()>0 && lref.size()>0){
          String s = lstr.remove(0);
          String r = lref.get(0);
          if(s.equals(r)){
            con.addText(s);
            lref.remove(0);
          }else if(lref.contains(s)){
            int idx = lref.indexOf(s);
            con.addText(s);
            for(int i=0;i<=idx;i++){
              if(lref.size()>0)lref.remove(0);
            }
          }else{
            con.add(new EdbDoc.Text(s).bgc("#ffe0e0"));
          }
          if(lstr.size()>0)con.addText("\n");
        }
        while(lstr.size()>0){
          String s = lstr.remove(0);
          con.add(new EdbDoc.Text(s).bgc("#ffe0e0"));
          if(lstr.size()>0)con.addText("\n");
        }
        return con;
      }
    }
    
    
    private EdbDoc.Content createHighlightMValueContent(MValue mv1,MValue ref){
      String str = getText(mv1);
      String sref = getText(ref);
      List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));
      List<String> lsref = new ArrayList<>(Arrays.asList(sref.split("\n")));
      return createHighlightTextContent(lstr,lsref);
    }

    @Override public boolean printMextYearPlan(int y) {
      return false;
    }
	}

	/**
	 * DOCX printer. Content is streamed through ep as separate tables divided by thin lines, and
	 * divisions are printed recursively after their parent.
	 */
	public static class DOCX<C extends Category> extends MMPrinter<C> {
    /**
     * Page options handed to MyDOCX in open, so they must be set before opening.
     */
    boolean A3=false;
    boolean landscape=false;
    float charPoint = 8f;

	  @Override public boolean is(String name){
	    return "DOCX".equals(name);
	  }
	  @Override public String getExtension(){
	    return ".docx";
	  }
	  
	  /**
	   * Besides blanking lone periods, replaces the tilde operator character with the wave dash.
	   */
	  @Override protected String conversion(String text){
	    if(".".equals(text) || "．".equals(text)){
	      // 句点だけのテキストは出力しない
	      return "";
	    }
	    return text.replaceAll("\u223c", "\u301c");
    }
    
    private MyDOCX myDOCX;
    private PrintStream ps;
    /**
     * Creates the MyDOCX engine with the point size, big-digit flag, paper size and orientation,
     * then the document and print front end.
     */
    @Override public void open(File file)throws IOException {
      ps = EdbFile.openPrintStream(file);
      ep=EdbPrint.getInstance(edb,"STANDARD",
          doc = EdbDoc.getInstance(edb,myDOCX = new MyDOCX(
              charPoint,bigdigit,A3,landscape
              ),
              ps));
    }
    /**
     * ファイルを閉じる
     */
    @Override public void close() {
        ps.close();
    }
    
    @Override
    public void start(String title){
      ep.printStart(title);
    }
    @Override
    public void end(){
      ep.printEnd();
    }
	  
    @Override public void header(String title) {
    }
    
    @Override public void footer() {
    }
    
    @Override
    public void newPage(){
      newPage(false);
    }
    /**
     * Always inserts a page break, ignoring force.
     */
    @Override
    public void newPage(boolean force){
      ep.print(EdbDoc.createNewPage());
    }
    @Override
    public void setPageTitle(String title){
    }
    
    /**
     * コンストラクタ
     */
    public DOCX(MTMPEditorInf<C> edt,EDB e,boolean a3,boolean ls){
      super(edt,e);
      A3 = a3;
      landscape = ls;
    }
    public DOCX(MTMPEditorInf<C> edt,EdbPrint p){
      super(edt,p);
    }
    public void setCharPoint(float p){
      charPoint = p;
    }
	  
    /**
     * Cell with a zero-width border and an optional background color.
     */
    private EdbDoc.Container createCellNoBorder(int rows,int cols,EdbDoc.CellAlign align,Color back){
      EdbDoc.Container cell = EdbDoc.createCell(rows,cols,align,new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,null));
      if(back!=null)cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor(back));
      return cell;
    }
    /**
     * Plain cell overloads; a null color leaves the background unset.
     */
    private EdbDoc.Container createCell(int rows,int cols,EdbDoc.CellAlign align,Color back){
      EdbDoc.Container cell = EdbDoc.createCell(rows,cols,align);
      if(back!=null)cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor(back));
      return cell;
    }
    private EdbDoc.Container createCell(MMPrinter.MMCell mmcell,Color back){
      EdbDoc.Container cell = EdbDoc.createCell(mmcell.rows,mmcell.cols,mmcell.align);
      if(back!=null)cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor(back));
      return cell;
    }
    private EdbDoc.Container createCell(EdbDoc.CellAlign align,Color back){
      EdbDoc.Container cell = createCell(1,1,align,back);
      return cell;
    }
    private EdbDoc.Container createCell(String text,EdbDoc.CellAlign align,Color back){
      return createCell(align,back).addText(text);
    }
    private EdbDoc.Container createCell(int rows,int cols,String text,EdbDoc.CellAlign align,Color back){
      return createCell(rows,cols,align,back).addText(text);
    }
    private EdbDoc.Content createCell(MMPrinter.MMCell mmcell,String text,Color back){
      return createCell(mmcell,back).addText(text);
    }
    private EdbDoc.Content createCellNoBorder(int rows,int cols,String text,EdbDoc.CellAlign align,Color back){
      return createCellNoBorder(rows,cols,align,back).addText(text);
    }
    private EdbDoc.Container createCell(MValue mv,EdbDoc.CellAlign align,Color back){
      return createCell(getText(mv),align,back);
    }
    private EdbDoc.Content createCell(int rows,int cols,MValue mv,EdbDoc.CellAlign align,Color back){
      return createCell(rows,cols,getText(mv),align,back);
    }
      
    @Override public boolean printMaster(C cat) {
			return false;
		}
    
    /**
     * Same color values as the HTML tables, as ints turned into Color objects per cell.
     */
    static final int[] GradeBGC=new int[]{0xf0f0f0,0xffe0e0,0xffffc0,0xe0ffe0,0xc0ffff};
    Color getGradeBGC(C cat,YSet yset){
      return new Color(GradeBGC[getGrade(cat,yset)]);
    }
    Color getGradeBySelfBGC(C cat,YSet yset){
      return new Color(GradeBGC[getGradeBySelf(cat,yset)]);
    }
    Color getGradeByDirectorBGC(C cat,YSet yset){
      return new Color(GradeBGC[getGradeByDirector(cat,yset)]);
    }
    
    static final int[] LevelBGC=new int[]{0xf0f0f0,0xffe0e0,0xffffc0,0xe0ffe0,0xc0ffff};
    Color getLevelBGC(C cat,ASet aset){
      return new Color(LevelBGC[getLevel(cat,aset)]);
    }
    Color getLevelBySelfBGC(C cat,ASet aset){
      return new Color(LevelBGC[getLevelBySelf(cat,aset)]);
    }
    Color getLevelByDirectorBGC(C cat,ASet aset){
      return new Color(LevelBGC[getLevelByDirector(cat,aset)]);
    }

    /**
     * Title cell and value cell for one item side by side; the extra attributes go on both.
     */
    private EdbDoc.Content createYearReport_item(MSet mset,
        String name,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2,EdbDoc.Attribute... attrs){
      MItem item = mset.getItemByName(name);
      return new EdbDoc.Container(
            createCell(item.getTitle(),align1,bgc1).add(attrs),
            createCell(getText(mset.getItemDisplayValue(item)),align2,bgc2).add(attrs)
        );
    }
    /**
     * Title row above a value row, for long text items.
     */
    private EdbDoc.Container createYearReport_item2(MSet mset,
        String name,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2){
      MItem item = mset.getItemByName(name);
      return new EdbDoc.Container(
          EdbDoc.createTableRow().add(
              createCell(item.getTitle(),align1,bgc1)),
            EdbDoc.createTableRow().add(
                createCell(getText(mset.getItemDisplayValue(item)),align2,bgc2))
        );
    }
    private EdbDoc.Container createYearReport_item2(MSet mset,
        String name,EdbDoc.Container value,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2){
      MItem item = mset.getItemByName(name);
      return new EdbDoc.Container(
          EdbDoc.createTableRow().add(
              createCell(item.getTitle(),align1,bgc1)),
              EdbDoc.createTableRow().add(
                  createCell(align2,bgc2).add(value))
        );
    }
    
    /**
     * Archive label cell plus a cell with both addresses and the sorted document names.
     */
    private EdbDoc.Container createYearReport_type73archive(C cat,
        String name,EdbDoc.CellAlign align1,Color bgc1,EdbDoc.CellAlign align2,Color bgc2,int y){
      EdbDoc.Container container = new EdbDoc.Container();
      MItem item = cat.getItemByName(name);
      container.add(createCell(align1,bgc1).addText(item.getTitle()));
      EdbDoc.Container cell = createCell(align2,bgc2).add(
        new EdbDoc.Text("登録用》 "),
        new EdbDoc.Text(cat.getType73ResourceURL(y,true)).linkTo(cat.getType73ResourceURL(y,true)),
        EdbDoc.Text.NewLine,
        new EdbDoc.Text("閲覧用》 "),
        new EdbDoc.Text(cat.getType73ResourceURL(y,false)).linkTo(cat.getType73ResourceURL(y,false))
    );
      for(String s:new TreeSet<>(editor.getStorage().getListOfDocuments(cat.getType73ResourcePath(y,true)))){
        cell.addText("\n　　"+s);
      }
      container.add(cell);
      return container;
    }

		/**
		 * Prints a yearly report as a sequence of tables: the title with the date, the
		 * classification, the persons, then each enabled item, and the achievement items when
		 * applicable. Each printable, non-void division then follows on a new page through
		 * recursion.
		 */
		@Override
		public boolean printYearReport(C _cat, int y, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			int catmode = _cat.getMode();
			final C cat = _cat;
			cat.retrieveContent();

			boolean printed = false;
			if (!cat.yearIsVoid(y)) {
				MTMPCommon.CategoryClass cc = cat.getCategoryClass();
				Color grayColor = new Color(0xf0f0f0);

				YSet yset = cat.getYSet(y);
				int grade = getGrade(cat, yset);
				// Label cells use the year's grade color rather than a fixed gray.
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

				// Planning-only output stops after 取組内容; the remaining items and the archive row
				// appear only in full output.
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
					if (!cat.achievementIsVoid(a)) {
						print(EdbDoc.createParagraph()
							.add(new EdbDoc.Text("【" + editor.getStorage().getTermTitleOfMTMP()
								+ "全体に係る（現時点の）状況】（" + cat.getNameOfJAchievement(a) + "）"))
						);
						String[] printItems;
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
				myDOCX.flush();
				// Recursion also prints the division's own divisions, each after a page break once
				// something has been printed.
				printYearReport(d, y, config);
				printed = true;
			}
			return printed;
		}

		/**
		 * Classification table with columns 10/10/70/10; ancestors are listed from the top down,
		 * skipping the root. With the charger flag, the last column shows the latest valid 担当部署.
		 */
		private void printCategoryHierarchy(C cat, boolean wantChargerForFinerCatgoryls) {
			MTMPCommon.CategoryClass cc = cat.getCategoryClass();
			Color grayColor = new Color(0xf0f0f0);

			EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, new double[] { 10.0, 10.0, 70.0, 10.0, }));
			// この項目の上位項目についての分類コード，分類名を表示する。
			ArrayList<MTMPCommon.CategoryClass> cclist = new ArrayList<>();
			for (C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)) {
				if (cat0.parent != null) {
					cclist.add(0, cat0.getCategoryClass());
				}
			}
			for (MTMPCommon.CategoryClass c : cclist) {
				String itname = "項目";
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
							// The search runs from year 5 down to 0 and stops at the first valid
							// value; if none is valid the last value read, or null, is shown.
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

        private EdbDoc.Content createAchievementHeaderRow(MMRow header, MSet set, Color bgc) {
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(createAchievementHeaderCell(header.cells[0], null, header.cells[0].name, bgc));
            for (int i = 1; i < header.cells.length; i++) {
                MMCell mmcell = header.cells[i];
                row.add(createAchievementHeaderCell(mmcell, set, mmcell.name, bgc));
            }
            return row;
        }

        /**
         * Data cell from a layout entry; only sizes above 100% are applied, and an empty or
         * invalid value adds two line breaks so empty rows keep some height.
         */
        private EdbDoc.Content createAchievementCell(MMCell mmcell, String prefix, MSet set, String name, int catmode, Color bgc) {
            EdbDoc.Container cell = createCell(mmcell, bgc);
            if (mmcell.fontsize > 100) {
                cell.add(new EdbDoc.TextSize(TextUtility.textFromReal(1, mmcell.fontsize) + "%"));
            }
            if (TextUtility.textIsValid(prefix)) {
                cell.addText(prefix + "\n");
            }
            if (set != null) {
                MItem it = set.getItemByName(name);
                if (it != null && it.isEnabled(catmode)) {
                    MValue mv = set.getItemDisplayValue(it);
                    cell.addText(getText(mv));
                    if (mv == null || !mv.valueIsValid()) {
                        cell.add(EdbDoc.RawText.NewLine, EdbDoc.RawText.NewLine);
                    }
                }
            }
            return cell;
        }

        /**
         * Legend tables as in HTML, followed by explanatory notes; t1's column proportions
         * 5/15/30/50 give the four legend columns.
         */
        private EdbDoc.Container createAchievementDescription(C cat) {
            Color grayColor = new Color(0xf0f0f0);

            MMTable mmTable;

            mmTable = AchievementSheet2_description1;
            if (mtmpVersion >= 3) {
                mmTable = cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1;
            }
            EdbDoc.Container t1 = EdbDoc.createTable(
                    new EdbDoc.TableWidth(74.0, new double[]{5.0, 15.0, 30.0, 50.0}),
                    EdbDoc.TableAlign.Left
            );
            EdbDoc.Container row = EdbDoc.createTableRow();
            for (MMCell mmcell : mmTable.header.cells) {
                row.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.MiddleCenter, grayColor));
            }
            t1.add(row);
            for (MMRow mmRow : mmTable.contents) {
                EdbDoc.Container row1 = EdbDoc.createTableRow();
                row1.add(createCell(mmRow.cells[0].rows, mmRow.cells[0].cols, mmRow.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(LevelBGC[mmRow.cells[0].level])));
                for (int i = 1; i < mmRow.cells.length; i++) {
                    MMCell mmcell = mmRow.cells[i];
                    row1.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.TopLeft, null));
                }
                t1.add(row1);
            }

            mmTable = AchievementSheet_description2;
            EdbDoc.Container t2 = EdbDoc.createTable(
                    new EdbDoc.TableWidth(25.0, new double[]{40.0, 60.0}),
                    EdbDoc.TableAlign.Left
            );
            EdbDoc.Container row1 = EdbDoc.createTableRow();
            for (MMCell mmcell : mmTable.header.cells) {
                row1.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.MiddleCenter, grayColor));
            }
            t2.add(row1);
            for (MMRow mmRow : mmTable.contents) {
                EdbDoc.Container row2 = EdbDoc.createTableRow();
                row2.add(createCell(mmRow.cells[0].rows, mmRow.cells[0].cols, mmRow.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(GradeBGC[mmRow.cells[0].level])));
                for (int i = 1; i < mmRow.cells.length; i++) {
                    MMCell mmcell = mmRow.cells[i];
                    row2.add(createCell(mmcell.rows, mmcell.cols, mmcell.name, EdbDoc.CellAlign.TopLeft, null));
                }
                t2.add(row2);
            }

            EdbDoc.Container table = EdbDoc.createTable(
                    new EdbDoc.TableWidth(100.0, new double[]{100.0}),
                    new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0, Color.WHITE)
            );
            EdbDoc.Container row2 = EdbDoc.createTableRow();

            // Only version 2 gets the first note with borders; every other version gets the second
            // note without borders.
            if (mtmpVersion == 2) {
                row2.add(createCell(1, 1,
                        "項目の説明\n" +
                                "【年度ごとの状況】\n" +
                                "　・「実施した事項」以外の項目は進捗状況管理システムから転記（平成25年度実績まで）しています。\n" +
                                "　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n" +
                                "　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n" +
                                "\n" +
                                "【第２期中期目標期間（平成22〜27年度）全体に係る（現時点の）状況）\n" +
                                "　・「自己判定」は左記の基準を参考に４段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。（達成状況報告書では，３段階判定ですが，評価では４段階で判定されます）\n" +
                                "　・自己判定が１〜３の場合は，「判定を「４：非常に優れている」にするために取り組むべきこと」を具体的に入力してください。\n" +
                                "　・自己判定を４にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n" +
                                "　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成22年度〜27年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n" +
                                "　・「根拠資料」には，資料名またはURLを入力してください。\n" +
                                "　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n" +
                                "\n" +
                                "「評価担当理事による判定」「コメント」は，調査票への回答を受けて判定いたします。"
                        , EdbDoc.CellAlign.TopLeft, null));
            } else {
                row2.add(createCellNoBorder(1, 1,
                        "項目の説明\n" +
                                "【年度ごとの状況】\n" +
                                "　・「実施した事項」以外の項目は進捗状況管理システムから転記（令和元年度実績まで）しています。\n" +
                                "　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n" +
                                "　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n" +
                                "\n" +
                                "【第３期中期目標期間（平成28〜令和3年度）全体に係る（現時点の）状況）\n" +
                                "　・「自己判定」は左記の基準を参考に３段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。\n" +
                                "　・自己判定が１〜２の場合は，「判定を「３：中期計画を実施し，優れた実績を上げている」にするために取り組むべきこと」を具体的に入力してください。\n" +
                                "　・自己判定を３にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n" +
                                "　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成28年度〜令和3年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n" +
                                "　・「根拠資料」には，資料名またはURLを入力してください。\n" +
                                "　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n" +
                                "\n" +
                                "「役員会による判定」「役員会コメント」は，調査票への回答を受けて判定いたします。"
                        , EdbDoc.CellAlign.TopLeft, null));
            }
            table.add(row2);

            table.add(EdbDoc.createTableRow().add(createCellNoBorder(1, 1,
                    "【成果等】を記入する際の留意点\n" +
                            "　・「・・・した結果，〜に繋がった」「○が増加した」など具体的な成果（何が，どうなったか）を入れてください。\n" +
                            "　・成果が客観的に確認できる経年変化等の根拠資料が必要となります。（資料までは，現時点では求めません）\n" +
                            "　・「特色ある点」には，ユニークな取組のほかに，結果的に十分な成果が出ていなくても，先進的な取組や戦略性が高い目標・計画に係る取組も含みます。",
                    EdbDoc.CellAlign.TopLeft, null)));

            return new EdbDoc.Container(t1, MyDOCX.ThinLine, t2, MyDOCX.ThinLine, table);
        }

    /**
     * Achievement sheet in DOCX. It prints the indicator, yearly status, overall status, results
     * and 関連 sections, then the legends, and then each printable division on a new page through
     * recursion.
     */
    @Override
    public boolean printAchievement(C cat, Config config) {
        MTMPStorage<C> storage = editor.getStorage();
        cat.retrieveContent();
        int catmode = cat.getMode();
        Color grayColor = new Color(0xf0f0f0);

        if (cat.isSpecialMention() || cat.isIndexMeasure()) {
            // 項目
            print(new EdbDoc.Text(getAchievementTitle(storage, cat)));
            myDOCX.flush();
        }
        // set titles
        printCategoryHierarchy(cat, true);
        ep.print(myDOCX.ThinLine);

        // 〔0〕hasIndividualityAction の有無
        {
            MMTable mmTable = AchievementSheet_table0;
            if (cat.hasAchievement()) {
                ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(20.0, mmTable.makeWidthArray()), EdbDoc.TableAlign.Left)
                        .add(EdbDoc.createTableRow()
                                .add(createCell(mmTable.header.cells[0], mmTable.header.cells[0].name, grayColor),
                                        createCell(mmTable.header.cells[1], (this.hasIndividualityAction(cat) ? "○" : ""), null)
                                )));
            }
        }
        ep.print(myDOCX.ThinLine);

        // 〔1〕年度毎の状況
        {
            MMTable mmTable = AchievementSheet_table1;
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);

            // header
            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
            YSet yset0 = cat.getYSet(0);
            table.add(createAchievementHeaderRow(mmTable.header, yset0, grayColor));

            MMRow mmRow = mmTable.contents.get(0);
            for (int y = 0; y < 6; ++y) {
                EdbDoc.Container row = EdbDoc.createTableRow();
                YSet yset = cat.getYSet(y);
                Color bgcColor = getGradeBGC(cat, yset);
                if (cat.yearIsVoid(y)) {
                    bgcColor = grayColor;
                }

                // 年度ラベル
                EdbDoc.Container cell = createCell(mmRow.cells[0], bgcColor);
                cell.addText(cat.getNameOfJYear(y));
                if (yset.isDraft()) {
                    cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                }
                row.add(cell);

                Color bgc1 = (cat.yearIsVoid(y) ? grayColor : null);
                for (int i = 1; i < mmRow.cells.length; ++i) {
                    MMCell mmcell = mmRow.cells[i];
                    Color bgc = bgc1;
                    if (mmcell.name.equals("進捗状況")) {
                        bgc = bgcColor;
                    }
                    row.add(createAchievementCell(mmcell, "", yset, mmcell.name, catmode, bgc));
                }
                table.add(row);
            }
            ep.print(table);
        }
        ep.print(myDOCX.ThinLine);

        if (cat.hasAchievement()) {
            // 〔2〕全体に係る（現時点の）状況
            ASet aset0 = cat.getASet(0);
            MMTable mmTable = (mtmpVersion >= 3 && cat.isPlan() ? AchievementSheet_table2_v3 : AchievementSheet_table2_v2);
            mmTable.title = "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】";
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);

            // header
            int achs = cat.getNumberOfAchievements();
            {
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                table.add(createAchievementHeaderRow(mmTable.header, aset0, grayColor));

                MMRow mmRow = mmTable.contents.get(0);
                for (int a = 0; a < achs; ++a) {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    ASet aset = cat.getASet(a);
                    Color bgcColor = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgcColor = grayColor;
                    }

                    // 目標ラベル
                    EdbDoc.Container cell = createCell(mmRow.cells[0], bgcColor);
                    cell.addText(cat.getNameOfJAchievement(a));
                    if (aset.isDraft()) {
                        cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                    }
                    row.add(cell);

                    Color bgc = (cat.achievementIsVoid(a) ? grayColor : null);
                    for (int i = 1; i < mmRow.cells.length; ++i) {
                        MMCell mmcell = mmRow.cells[i];
                        Color bgc1 = bgc;
                        if (mmcell.name.equals("自己判定")) {
                            bgc1 = getLevelBySelfBGC(cat, aset);
                        }
                        row.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc1));
                    }
                    table.add(row);
                }
                ep.print(table);
            }
            ep.print(myDOCX.ThinLine);

            // 〔3〕理事判定と根拠資料
            mmTable = AchievementSheet_table3;
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);

            // header
            {
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                table.add(createAchievementHeaderRow(mmTable.header, aset0, grayColor));

                for (int a = 0; a < achs; ++a) {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    MMRow mmRow = mmTable.contents.get(0);
                    MMCell mmcell = mmRow.cells[0];
                    ASet aset = cat.getASet(a);
                    Color bgcColor = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgcColor = grayColor;
                    }

                    // 目標ラベル
                    EdbDoc.Container cell = createCell(mmcell, bgcColor);
                    cell.addText(cat.getNameOfJAchievement(a));
                    if (aset.isDraft()) {
                        cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                    }
                    row.add(cell);

                    Color bgc = (cat.achievementIsVoid(a) ? grayColor : null);
                    for (int i = 1; i < mmRow.cells.length; ++i) {
                        mmcell = mmRow.cells[i];
                        Color bgc1 = bgc;
                        if (mmcell.name.equals("理事判定")) {
                            bgc1 = getLevelByDirectorBGC(cat, aset);
                        }
                        row.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc1));
                    }
                    table.add(row);

                    mmRow = mmTable.contents.get(1);
                    row = EdbDoc.createTableRow();
                    // Evidence row: the loop starts at the first position, whose entry is null in
                    // the layout, so the null check is what skips it.
                    for (int i = 0; i < mmRow.cells.length; ++i) {
                        mmcell = mmRow.cells[i];
                        if (mmcell != null) {
                            row.add(createAchievementCell(mmcell, "【根拠資料】", aset, mmcell.name, catmode, bgc));
                        }
                    }
                    table.add(row);
                }
                ep.print(table);
            }
            ep.print(myDOCX.ThinLine);

            // 〔4〕関連項目
            mmTable = AchievementSheet_table4;
            {
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));

                EdbDoc.Container row = EdbDoc.createTableRow();

                // ヘッダ行
                row.add(createAchievementHeaderCell(mmTable.header.cells[0], aset0, mmTable.header.cells[0].name, grayColor));

                // 最後の達成状況から遡り，有効な関連項目情報が見つかるまで表示
                EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleBoth, null);
                // Values are appended from the newest achievement backwards until a valid one is
                // found, as in HTML.
                for (int a = cat.getNumberOfAchievements() - 1; a >= 0; --a) {
                    ASet aset = cat.getASet(a);
                    if (aset != null) {
                        MItem it = aset.getItemByName(mmTable.header.cells[1].name);
                        if (it != null && it.isEnabled(catmode)) {
                            MValue mv = aset.getItemDisplayValue(it);
                            cell.addText(getText(mv));
                            if (mv != null && mv.isValid()) {
                                break;
                            }
                        }
                    }
                }
                row.add(cell);
                table.add(row);
                ep.print(table);
            }
            ep.print(myDOCX.ThinLine);
        }

        // 項目説明
        ep.print(createAchievementDescription(cat).add(EdbDoc.TextSize.p80));
        ep.print(myDOCX.ThinLine);

        // 下位カテゴリの出力
        for (C d : Category.getDivisions(cat)) {
            if (!config.toBePrinted(d)) {
                continue;
            }
            newPage();
            print(new EdbDoc.Text(getAchievementTitle(storage, d)));
            myDOCX.flush();

            printAchievement(d, config);
        }
        return true;
    }

    /**
     * Multi-year output in DOCX: a 10% label column plus equal shares of 90% per year, so years =
     * 3 gives 10/30/30/30; achievements are laid out the same way.
     */
    @Override
    public boolean printOutput(C cat, int years, int achievements, Config config) {
        MTMPStorage<C> storage = editor.getStorage();
        cat.retrieveContent();
        int catmode = cat.getMode();
        cat.getCategoryClass();
        Color grayColor = new Color(0xf0f0f0);
        if (cat.isSpecialMention() || cat.isIndexMeasure()) {
            // 項目
            print(new EdbDoc.Text(getOutputTitle(storage, cat, years)));
            myDOCX.flush();
        }
        // set titles
        printCategoryHierarchy(cat, true);
        ep.print(myDOCX.ThinLine);

        // 年度毎の状況
        {
            double[] widths = new double[1 + years];
            widths[0] = 10.0f;
            for (int y = 0; y < years; ++y) {
                widths[y + 1] = 90.f / years;
            }
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(title_YearlyStatus)));
            ep.print(myDOCX.ThinLine);

            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, widths));
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.BlankCell);
            for (int y = 0; y < years; ++y) {
                YSet yset = cat.getYSet(y);
                int grade = getGrade(cat, yset);
                Color bgcColor = new Color(GradeBGC[grade]);

                EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgcColor);
                cell.addText(cat.getNameOfADJYear(y));
                if (yset.isDraft()) {
                    cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                }
                row.add(cell);
            }
            table.add(row);

            ep.print(myDOCX.ThinLine);

            for (MItem it : cat.getYSet(0).getItems()) {
                if (it.isEnabled(catmode)) {
                    row = EdbDoc.createTableRow();
                    row.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, grayColor));
                    for (int y = 0; y < years; ++y) {
                        YSet yset = cat.getYSet(y);
                        row.add(createCell(yset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table.add(row);
                }
            }
            ep.print(table);
        }
        ep.print(myDOCX.ThinLine);

        // 全体に係る（現時点の）状況
        if (achievements > 0 && cat.hasAchievement()) {
            double[] widths = new double[1 + achievements];
            widths[0] = 10.0f;
            for (int a = 0; a < achievements; ++a) {
                widths[a + 1] = 90.f / achievements;
            }
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text("【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】")));
            ep.print(myDOCX.ThinLine);

            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, widths));
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.BlankCell);
            for (int a = 0; a < achievements; ++a) {
                ASet aset = cat.getASet(a);
                int level = getLevel(cat, aset);
                // Level colors come from GradeBGC here; both tables hold the same values.
                Color bgcColor = new Color(GradeBGC[level]);

                EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgcColor);
                cell.addText(cat.getNameOfADJAchievement(a));
                if (aset.isDraft()) {
                    cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
                }
                row.add(cell);
            }
            table.add(row);

            for (MItem it : cat.getASet(0).getItems()) {
                if (it.isEnabled(catmode)) {
                    row = EdbDoc.createTableRow();
                    row.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, grayColor));
                    for (int a = 0; a < achievements; ++a) {
                        ASet aset = cat.getASet(a);
                        row.add(createCell(aset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table.add(row);
                }
            }
            ep.print(table);
            ep.print(myDOCX.ThinLine);
        }

        // 下位カテゴリの出力
        for (C d : Category.getDivisions(cat)) {
            if (!config.toBePrinted(d)) {
                continue;
            }
            newPage();
            print(new EdbDoc.Text(getOutputTitle(storage, d, years)));
            myDOCX.flush();

            printOutput(d, years, achievements, config);
        }
        return true;
    }

    @Override
    public boolean printChange(C cat, int years, boolean withDivision) {
        return false;
    }

    /**
     * Prints the notes about the MEXT report output as a list, followed by a page break.
     */
    public void printMextNotice() {
        String[] memorize = {
            "字体が乱れたり文字化けしているのは，読み込みソフト(MSWord等)の所為．→ 全て選択して，フォント指定を行なう．使っているフォントは1種類なので，途中までは見やすいフォントを利用して，最終提出稿を作成するときに明朝体にすれば良い．)",
            "ラベルは赤字で，書き込んだテキストは青字で表示．→最終提出稿を作成するときには全て選んで文字色を黒にする．",
            "「〜までの実施状況概要」「〜年度の実施状況」および「〜の実施予定」欄のテキストは，最初および途中の改行後に全て全角の「　」(空白)を挿入して字下げしてある．→不要な空白は手作業で取り除く．",
            "ラベルの後ろの「・」は削除し，字下げもしない．"
        };

        print(new EdbDoc.Text("《実績報告書のプログラム出力に関するメモ》\n"));
        myDOCX.flush();

        ep.listingStart(1);
        for (int i = 0; i < memorize.length; ++i) {
            print(EdbDoc.createListItem(memorize[i]));
        }
        ep.listingEnd();

        newPage();
    }

    private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix,
            String name, boolean indent, boolean deleteFirstDot) {
        EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
        if (prefix != null) {
            cell.add(prefix);
        }

        // 名前に対する表示値を取り出す
        String text = this.getText(cat.getItemDisplayValue(name));

        // 先頭文字が「・」のときは削除
        if (deleteFirstDot && text != null) {
            text = text.replaceAll("^・", "").trim();
        }
        // 改行後にも字下げ
        if (indent) {
            text = (deleteFirstDot ? "" : "　") + text.replaceAll("\\n", "\n　");
        }
        cell.add(
                new EdbDoc.Text(text).fgc(rc.textColor)
        );
        return cell;
    }

    private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix,
            YSet yset, UPath path, boolean indent, boolean deleteFirstDot) {
        EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
        if (prefix != null) {
            cell.add(prefix);
        }
        String text = "";
        if (yset != null) {
            // YSetから指定パスの記述を探す
            text = this.getText(yset.getItemDisplayValue(path));
        }

        // 先頭文字が「・」のときは削除
        if (deleteFirstDot && text != null) {
            text = text.replaceAll("^・", "").trim();
        }

        // 2行目以降の先頭にも字下げ
        if (indent) {
            text = (deleteFirstDot ? "" : "　") + text.replaceAll("\\n", "\n　");
        }

        cell.add(
                new EdbDoc.Text(text).fgc(rc.textColor)
        );
        return cell;
    }

    /**
     * Centered cell for a path in the year set; a null set yields an empty cell.
     */
    private EdbDoc.Content createMextYearReportCCell(MextReportContext rc, int rows, int cols, YSet yset, UPath path) {
        String text = "";
        if (yset != null) {
            // YSetから指定パスの記述を探す
            text = this.getText(yset.getItemDisplayValue(path));
        }
        return EdbDoc.createCell(rows, cols,
                new EdbDoc.Text(text).fgc(rc.textColor),
                EdbDoc.TextAlign.Center
        );
    }

    /**
     * Fixed header for the report table: 中期計画, 年度計画, 進捗状況, ウェイト.
     */
    private EdbDoc.Container createReportHeader(MextReportContext rc, C cat, int y) {
        return EdbDoc.createTableRow()
                .add(
                        createCell("中期計画", EdbDoc.CellAlign.MiddleCenter, Color.WHITE),
                        createCell("年度計画", EdbDoc.CellAlign.MiddleCenter, Color.WHITE),
                        createCell("進捗状況", EdbDoc.CellAlign.MiddleCenter, Color.WHITE),
                        createCell("ウェイト", EdbDoc.CellAlign.MiddleCenter, Color.WHITE)
                );
    }
		
		/**
		 * タイトルに項目番号と中期目標を付加する
		 */
		private String getMextTitle(String title,C cat,int layer,int n){
			if(TextUtility.textIsValid(title)){
				title+="\n";
			}
			switch(layer){
			case 0:
				title+="（"+(n+1)+"）";
				break;
			case 1:
				title += "　"+String.valueOf((char)('①'+n));
				break;
			default:
				title += "　　"+(n+1)+"．";
				break;
			}
			title += cat.getItemDisplayValue("中期目標").getBodyOfNumberedText();
			return title;
		}
		/**
		 * MEXT yearly report. It prefetches with mode 127, prints the notes and an overall-status
		 * box built from the common views, then the item-by-item report for every top category
		 * after the first. Each category is followed by its special mentions.
		 */
		@Override
		public boolean printMextYearReport(int y){
			
			prefetchYearlyData(127);

			MextReportContext repctxt=new MextReportContext();
			printMextNotice();

			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));

			//　冒頭の文章
			// 大項目見出し（全体的な状況）
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,20))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text("○ 全体的な状況").add(EdbDoc.TextWeight.Bold))))
					);

			EdbDoc.Container cell=EdbDoc.createCell();
			// １．教育研究等の質の向上の状況の出力
			cell.add(new EdbDoc.Text("１．教育研究等の質の向上の状況（附属病院，附属学校および全国共同利用の附置研究所・研究施設を設置する法人は，これらに係る状況も含む。）\n").add(EdbDoc.TextWeight.Bold));
			// The first top category covers part 1 of the overall status; the others follow under
			// part 2 with their goal titles.
			cell.add(createMextCommonView(editor.getMaster().getTopCategories().get(0),y,0));
			// ２．業務運営・財務内容等の状況の出力
			cell.add(new EdbDoc.Text("２．業務運営・財務内容等の状況\n").add(EdbDoc.TextWeight.Bold));
			int n=0;
			for(C c:editor.getMaster().getTopCategories()){
				if(n++ == 0)continue;
				cell.addText(getText(c.getItemDisplayValue("中期目標")));
				cell.add(EdbDoc.Text.NewLine,createMextCommonView(c,y,0));
			}
			//テーブル完成
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,20))
					.add(EdbDoc.createTableRow()
							.add(cell)));
			newPage();

			//データ本体
			//大項目見出し（項目別の状況）
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,20))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text("○ 項目別の状況").add(EdbDoc.TextWeight.Bold))))
					);

			// Ⅰ 業務運営・財務内容等の状況 以降（先頭のカテゴリは除く）
			n=0;
			String title="Ⅰ 業務運営・財務内容等の状況";
			for(C c:editor.getMaster().getTopCategories()){
				if(n++ == 0)continue;
				// n is incremented before the skip, so the first category printed has n = 2 and is
				// numbered with index 0, i.e. "（1）".
				printMextYearReport(getMextTitle(title,c,0,n-2),c,repctxt,y,0);
				printMextSpecialMention(getMextTitle("",c,0,n-2),c,repctxt,y,0);
			}
			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
			return true;
		}
		/**
		 * Below layer 1 only numbered titles are passed down to the children. At layer 1 and
		 * deeper it prints the title, a goal box and a table with one row per descendant plan,
		 * then a page break.
		 */
		public boolean printMextYearReport(String title,C cat,MextReportContext rc,int y,int layer){
			MTMPStorage<C> storage=editor.getStorage();
			cat.retrieveContent();
			if(layer<1){
				int n=0;
				for(C c:Category.getChildren(cat)){
					printMextYearReport(getMextTitle(title,c,layer+1,n),c,rc,y,layer+1);
					n++;
				}
				return true;
			}
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,50))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text(title).add(EdbDoc.TextWeight.Bold).fgc(rc.textColor)))));

			EdbDoc.Container row=EdbDoc.createTableRow();
			row.add(EdbDoc.createCell(new EdbDoc.Text("中\n期\n目\n標").add(EdbDoc.TextWeight.Bold)));
			EdbDoc.Container container=new EdbDoc.Container();
			String prefix="";
			for(C c:Category.getChildren(cat)){
				container.add(createMextTarget(c,rc,prefix));
				prefix="\n";
			}
			row.add(container.fgc(rc.textColor).enclosedBy(EdbDoc.CT.Cell));
			// Goal box split 3/97: a narrow vertical label cell and the goals cell.
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,3,97))
					.add(row));

			EdbDoc.Container table;
			table=EdbDoc.createTable(new EdbDoc.TableWidth(100,40,50,5,5));

			table.add(createReportHeader(rc,cat,y));
			for(C c:Category.getChildren(cat)){
				table.add(createMextYearReport(c,rc,y));
			}
			ep.print(table);
			newPage();
			return true;
		}
		public boolean printMextSpecialMention(String title,C cat,MextReportContext rc,int y,int layer){
			MTMPStorage<C> storage=editor.getStorage();
			cat.retrieveContent();
			ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(100,50))
					.add(EdbDoc.createTableRow()
							.add(EdbDoc.createCell(new EdbDoc.Text(title).add(EdbDoc.TextWeight.Bold).fgc(rc.textColor)))));

			EdbDoc.Container cell=EdbDoc.createCell();

			for(C c:Category.getChildren(cat)){
				cell.add(createMextSpecialMention(c,rc,y));
			}
			ep.print(cell.enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.Table,new EdbDoc.TableWidth(100,100)));
			newPage();
			return true;
		}

		/**
		 * Lines for the overall status: kind name and viewpoint for common views, kind name and
		 * indicator for indexes, and the code, division and own 取組状況 for index measures; children
		 * and common views follow recursively.
		 */
		public EdbDoc.Container createMextCommonView(C cat,int y,int layer) {
			EdbDoc.Container container=new EdbDoc.Container();
			if(cat.isCommonView()){
				container.addText(cat.getKindName());
				container.addText(getText(cat.getItemDisplayValue("観点")));
				container.add(EdbDoc.Text.NewLine);
			}else if(cat.isIndex()){
				container.addText(cat.getKindName());
				container.addText(getText(cat.getItemDisplayValue("指標")));
				container.add(EdbDoc.Text.NewLine);
			}else if(cat.isIndexMeasure()){
				cat.retrieveContent();
				YSet yset=cat.getYSet(y);
				MValue mv=yset.getItemDisplayValue("取組状況");
				container.addText("("+cat.getCodeName()+"; "+cat.getDivisionName()+")");
				if(!mv.isCopied() && mv.valueIsValid()){
					container.addText(getText(mv));
				}
				container.add(EdbDoc.Text.NewLine);
			}

			for(C c:Category.getChildren(cat)){
				container.add(createMextCommonView(c,y,layer+1));
			}
			for(C c:Category.getCommonViews(cat)){
				container.add(createMextCommonView(c,y,layer+1));
			}
			return container;
		}
		/**
		 * Collects the own goal texts of the subtree; unnumbered goals get "・", and entries after
		 * the first are separated by line breaks.
		 */
		private EdbDoc.Container createMextTarget(C cat,MextReportContext rc,String prefix){
			EdbDoc.Container container=new EdbDoc.Container();
			MValue mv;
			//中期目標
			mv=cat.getItemDisplayValue("中期目標");
			if(!mv.isCopied() && mv.valueIsValid()){
				container.addText(prefix);
				if(!mv.isNumbered())container.addText("・");
				container.addText(getText(mv));
				prefix="\n";
			}
			for(C c:Category.getChildren(cat)){
				container.add(createMextTarget(c,rc,prefix));
			}

			return container;
		}
		private EdbDoc.Container createMextYearReport(C cat,MextReportContext rc,int y){
			EdbDoc.Container rows=new EdbDoc.Container();
			rows.add(createMextYearReportYear(cat,rc,y));
			for(C c:Category.getChildren(cat)){
				rows.add(createMextYearReport(c,rc,y));
			}
			return rows;
		}

		private EdbDoc.Content createLabel(MextReportContext rc,String label){
			return new EdbDoc.RawText(label).fgc(rc.labelColor);
		}

		/**
		 * Table row for a non-void plan. A new main label is taken only when the plan has its own
		 * valid 中期計画, while the 年度計画 always takes a branch label. A plan that copies its 中期計画
		 * therefore continues the previous label, for example "【1-2】".
		 */
		private EdbDoc.Container createMextYearReportYear(C cat,MextReportContext rc,int y){
			@SuppressWarnings("unused")
			MTMPStorage<C> storage=editor.getStorage();
			editor.editorProgressIncrement();
			EdbDoc.Container rows=new EdbDoc.Container();
			String label;
			EdbDoc.Container row;
			if(cat.isPlan() && !cat.yearIsVoid(y)) {
				cat.retrieveContent();

				row=EdbDoc.createTableRow();


				//中期計画
				MValue mv=cat.getItemDisplayValue("中期計画",y);
				if(!mv.isCopied() && mv.valueIsValid()){
					label=rc.getLabel();
					row.add(createMextYearReportCell(cat,rc,1,1,createLabel(rc,label),"中期計画",false,true));
				}else{
					row.add(createCell("",EdbDoc.CellAlign.TopLeft,Color.WHITE));
				}
				//年度計画
				label=rc.getBranchLabel();
				row.add(createMextYearReportCell(cat,rc,1,1,createLabel(rc,label),cat.getYSet(y),new UPath("年度計画"),false,true));
				//進捗状況（バージョン3以降は役員判定を優先）
				if(mtmpVersion >= 3){
					YSet yset=cat.getYSet(y);
					if(yset!=null && yset.getItemDisplayValue(yset.getItemByName("役員判定")).isValid()){
						row.add(createMextYearReportCCell(rc,1,1,yset,new UPath("役員判定")));
					}else{
						row.add(createMextYearReportCCell(rc,1,1,yset,new UPath("進捗状況")));
					}
				}else{
					row.add(createMextYearReportCCell(rc,1,1,cat.getYSet(y),new UPath("進捗状況")));
				}
				row.add(createCell("",EdbDoc.CellAlign.MiddleCenter,Color.WHITE));
				rows.add(row);
			}

			return rows;
		}
		/**
		 * Collects special-mention text from the subtree in this order: the category itself, its
		 * divisions, its children, then its special mentions.
		 */
		private EdbDoc.Container createMextSpecialMention(C cat,MextReportContext rc,int y){
			EdbDoc.Container container;

			container=new EdbDoc.Container();
			container.add(createMextSpecialMentionYear(cat,rc,y));
			for(C d:Category.getDivisions(cat)){
				container.add(createMextSpecialMention(d,rc,y));
			}
			for(C c:Category.getChildren(cat)){
				container.add(createMextSpecialMention(c,rc,y));
			}
			for(C s:Category.getSpecialMentions(cat)){
				container.add(createMextSpecialMention(s,rc,y));
			}
			return container;
		}
		private EdbDoc.Content createMextSpecialMentionYear(C cat,MextReportContext rc,int y){
			EdbDoc.Container container=new EdbDoc.Container();
			MValue mv;
			YSet yset;
			// Only yearly, non-void categories with their own valid 特記事項 contribute, prefixed with
			// code and division.
			if(cat.isYearly() && !cat.yearIsVoid(y)){
				cat.retrieveContent();
				yset=cat.getYSet(y);
				mv=yset.getItemDisplayValue("特記事項");
				if(!mv.isCopied() && mv.valueIsValid()){
					container.add(new EdbDoc.RawText("("),new EdbDoc.Text(cat.getCodeName()+"; "+cat.getDivisionName()),new EdbDoc.RawText(")\n"));
					container.add(new EdbDoc.Text(getText(mv)));
					container.add(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
				}
			}

			return container;
		}

		/**
		 * Summary, charger, maintainer, link index and recent-change pages are not produced in
		 * DOCX; these return false.
		 */
		@Override	public boolean printYSummaryPrefix(int y,Config config){ return false; }
		@Override	public boolean printYSummary(int y,Config config){ return false; }
		@Override	public boolean printASummaryPrefix(int a,Config config){ return false; }
		@Override	public boolean printASummary(int a,Config config){ return false; }
		@Override	public boolean printCharger(){ return false; }
		@Override	public boolean printMaintainer(){ return false; }
		@Override	public boolean printLinkIndex(){ return false; }
		@Override	public boolean printRecentChanges(int seconds){ return false; }

		/**
		 * 年度計画の出力<br>
		 * 表紙と注意書きの後，各カテゴリの年度計画を一覧として出力する。
		 * @param y 対象年度
		 * @return 実行結果
		 */
		@Override
		public boolean printMextYearPlan(int y) {
			// Year plan document: cover page, notes, then one nested list of every plan's 年度計画 for
			// year y, ending with the count of plans printed.
			MTMPStorage<C> storage=editor.getStorage();
			prefetchYearlyData(2);

			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));

			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
			ep.print(EdbDoc.createParagraph(storage.getNameOfJYear(y),new EdbDoc.TextSize("200%"),EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center,new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
			ep.print(EdbDoc.createParagraph("サンプル学園 年度計画",new EdbDoc.TextSize("200%"),EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center,new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);
			ep.print(EdbDoc.createParagraph(storage.getNameOfJEraOnlyYear(y)+"年3月31日",new EdbDoc.TextSize("200%"),EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center,new jp.ac.ixteria.edb.doc.DOCX.LineHeight(28.0)));
			print(EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine,EdbDoc.Text.NewLine);

			String[] msg={
					"年度計画が複数にわたる行は，1行にまとめた．",
					"行頭の「・」は削除した．",
					"行頭の「　」(全角空白)は削除し，その後年度計画の行頭に「　」(全角空白)を挿入した．"
			};
			ep.listingStart(1);
			for(String s:msg){
				print(EdbDoc.createListItem(s));
			}
			ep.listingEnd();

			newPage(true);

			print(EdbDoc.createParagraph(
				storage.getNameOfJYear(y)+
				" サンプル学園 年度計画"
				,EdbDoc.TextWeight.Bold,EdbDoc.TextAlign.Center)
			);
			print(EdbDoc.Text.NewLine);

			YearPlanPrinter printer=new YearPlanPrinter();
			EdbDoc.Container listing=EdbDoc.createListing(EdbDoc.ListingType.Unordered,new jp.ac.ixteria.edb.doc.DOCX.ListSymbol("　"));
			
			for(C c:editor.getMaster().getTopCategories()){
				createMextYearPlanForEachCategory(c,y,printer,listing);
			}
			printer.terminate();
			
			ep.print(listing);
			print(new EdbDoc.Text(printer.yearPlans+"個の年度計画を出力しました．\n"));
			
			editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
			return true;
		}
		
		/**
		 * Formats list entries and counts the year plans that were emitted.
		 */
		class YearPlanPrinter {
			int yearPlans=0;
			EdbDoc.Content createMiddlePlan(MValue mv) {
				EdbDoc.Content con = new EdbDoc.Container(
					new EdbDoc.Text(getText(mv)).add(EdbDoc.TextWeight.Bold),EdbDoc.Text.NewLine
				);
				return con;
			}
			/**
			 * Flattens a year plan to one line. It drops a leading "・" and leading full-width
			 * spaces, removes "・" after line breaks and then all line breaks, and adds a
			 * full-width space in front. Example: "・A\n・B" becomes "AB".
			 */
			EdbDoc.Content createMextYearPlan(MValue mv){
				String s=mv.getText();
				s=s.replaceAll("^・","");
				s=s.replaceAll("^[　]*","");
				s=s.replaceAll("\n・","");
				s=s.replaceAll("\n","");
				yearPlans++;
				return EdbDoc.createListItem().add(new EdbDoc.Container(new EdbDoc.Text("　"),new EdbDoc.Text(s)),EdbDoc.Text.NewLine);
			}
			boolean terminate() {
				return true;
			}
		}
		
		/**
		 * 各カテゴリからの年度計画出力
		 * @param cat カテゴリ
		 * @param y 対象年度
		 * @param printer プリンタ
		 * @param listing リスティングセクション
		 */
		private void createMextYearPlanForEachCategory(C cat,int y,YearPlanPrinter printer, EdbDoc.Container listing) {
			cat.retrieveContent();
			boolean status=false;
			
			editor.editorProgressIncrement();
			if(!cat.isPlan()){
				MValue mv=cat.getItemDisplayValue(new UPath("中期計画"),y);
				if(!mv.isCopied() && mv.valueIsValid()){
					listing.add(EdbDoc.createListItem().add(printer.createMiddlePlan(mv)));
					EdbDoc.Container listing2 = EdbDoc.createListing(EdbDoc.ListingType.Unordered,new jp.ac.ixteria.edb.doc.DOCX.ListSymbol("　"));
					listing.add(listing2);
					listing = listing2;
				}
			}else if (!cat.yearIsVoid(y)){
				YSet yset=cat.getYSet(y);
				MValue mv=yset.getItemDisplayValue(new UPath("年度計画"));
				if(!mv.isCopied() && mv.valueIsValid()){
				listing.add(printer.createMextYearPlan(mv));
				}
			}
			if(cat.hasChildren()){
				for(C c:Category.getChildren(cat)){
					createMextYearPlanForEachCategory(c,y,printer,listing);
				}
			}
		}
	}
	/**
	 * XLS
	 */
	static public class XLS<C extends Category> extends MMPrinter<C>{
		public XLS(@SuppressWarnings("hiding") MTMPEditorInf<C> editor,EDB edb){
			super(editor,edb);
		}
		public XLS(@SuppressWarnings("hiding") MTMPEditorInf<C> editor,EdbPrint ep){
			super(editor,ep);
		}
		@Override	public boolean is(String type){ return "XLS".equals(type); }

		@Override	public String getExtension(){ return ".xls"; }
		/**
		 * Besides blanking lone periods, replaces "∼" with "〜".
		 */
		@Override	protected String conversion(String text){
			if(".".equals(text) || "．".equals(text)){
				return "";
			}
			return text.replaceAll("∼","〜");
		}
		private MyXLS myXLS;
		private PrintStream ps;
		@Override	public void open(File file) throws IOException { ps=EdbFile.openPrintStream(file); ep=EdbPrint.getInstance(edb,"STANDARD",doc=EdbDoc.getInstance(edb,myXLS=new MyXLS(),ps)); }
		@Override	public void close() { ps.close(); }
		/**
		 * The table is opened before the cell styles are created, and end closes it before ending
		 * the document.
		 */
		@Override	public void start(String title) {
			ep.printStart(title);
			ep.tableStart(0,0);
			myXLS.makeCellStyles();
		}
		@Override	public void header(String header) {
		}
		@Override	public void footer() {
		}
		@Override	public void newPage() { newPage(false); }
		/**
		 * Only a forced break starts a new sheet; plain newPage calls do nothing.
		 */
		@Override	public void newPage(boolean force) {
			if(force) ep.print(EdbDoc.createNewPage());
		}
		@Override	public void end() {
			ep.tableEnd();
			ep.printEnd();
		}
		private int sheetNo=1;
		
		/**
		 * Names the sheet; an empty title becomes "sheet-" plus a counter that increments on every
		 * call, so a first empty title gives "sheet-1" and an empty third call gives "sheet-3".
		 */
		@Override
		public void setPageTitle(String title) {
			if (!TextUtility.textIsValid(title)) {
				title = "sheet-" + sheetNo;
			}
			sheetNo += 1;
			myXLS.setSheetTitle(title);
		}
		
		@Override
		public boolean printMaster(C cat) {
			return false;
		}

		@Override
		public boolean printMextYearReport(int y) {
			return false;
		}

		/**
		 * Header cell whose width sets the column width; widths above 48 are halved, so 64 becomes
		 * 32.
		 */
		private EdbDoc.Content createHead(String text, int width) {
			if (width > 48) width /= 2;
			return EdbDoc.createCell(text, EdbDoc.CellType.Header, myXLS.attribute_CellColumnWidth(width));
		}
		private EdbDoc.Content createCell(CharSequence text) {
			return EdbDoc.createCell(text);
		}
		/**
		 * The grade or level is turned into a style key such as "3"; createVoidCell uses the
		 * "VOID" style.
		 */
		private EdbDoc.Content createCell(CharSequence text, int grade) {
			return EdbDoc.createCell(text, myXLS.attribute_CellStyle(""+grade));
		}
		private EdbDoc.Content createCell(MValue mv) {
			return EdbDoc.createCell(getText(mv));
		}
		private EdbDoc.Content createCell(MValue mv, int grade) {
			return EdbDoc.createCell(getText(mv),myXLS.attribute_CellStyle(""+grade));
		}
		private EdbDoc.Content createVoidCell(MValue mv) {
			return EdbDoc.createCell(getText(mv),myXLS.attribute_CellStyle("VOID"));
		}
		private EdbDoc.Content createCell(int cols, CharSequence text) {
			return EdbDoc.createCell(text, myXLS.attribute_CellColumns(cols));
		}
		private EdbDoc.Content createCell(int cols, MValue mv) {
			return EdbDoc.createCell(getText(mv), myXLS.attribute_CellColumns(cols));
		}
		private EdbDoc.Content createCell(int cols, MValue mv, int grade) {
			return EdbDoc.createCell(getText(mv), myXLS.attribute_CellStyle(""+grade), myXLS.attribute_CellColumns(cols));
		}

		// 年度報告
		@Override
		public boolean printYearReportHeader(Config config) {
			editor.getStorage();
			EdbDoc.Container row = EdbDoc.createTableRow();
			
			YSet yset = editor.createEmptyYSet();
			if (config.mode == 64) {
				row.add(createHead("コード", 10), createHead("指標", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else if (config.mode == 8) {
				row.add(createHead("コード", 10), createHead("種別", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else {
				row.add(createHead("コード", 10), createHead("中期目標", 64), createHead("計画コード", 10), createHead("中期計画", 64));
			}
			for (MItem item : yset.getItems()) {
				if (item.isEnabled(config.mode)) row.add(createHead(item.getTitle(),item.getWidth()));
			}
			ASet aset = editor.createEmptyASet();
			for (MItem item : aset.getItems()) {
				if (item.isEnabled(config.mode)) row.add(createHead(item.getTitle(),item.getWidth()));
			}
			
			ep.print(row);
			return true;
		}
		
		/**
		 * One row per category for year y, styled by grade, followed by one row per printable
		 * division with its first two columns blank; achievement columns use the same half-step
		 * mapping as the other reports.
		 */
		@Override
		public boolean printYearReport(C cat, int y, Config config) {
			editor.getStorage();
			cat.retrieveContent();
			
			// 全体分
			YSet yset = cat.getYSet(y);
			int grade = getGrade(cat,yset);

			EdbDoc.Container row = EdbDoc.createTableRow();
			if (config.mode == 64) {
				row.add(
						createCell(cat.getItemDisplayValue("ICODE"),grade),
						createCell(cat.getItemDisplayValue("指標"),grade),
						createCell(cat.getCodeName(),grade),
						createCell("("+cat.getDivisionName()+")", grade)
						);
			} else if (config.mode == 8) {
				row.add(
						createCell(cat.getTCodeName(),grade),
						createCell(cat.getKindName(),grade),
						createCell(cat.getCodeName(),grade),
						createCell("("+cat.getDivisionName()+")", grade)
						);
			} else {
				row.add(
						createCell(cat.getTCodeName(),grade),
						createCell(cat.getItemDisplayValue("中期目標"),grade),
						createCell(cat.getCodeName(),grade),
						createCell(cat.getItemDisplayValue("中期計画",y), grade)
						);
			}
			for (MItem item : yset.getItems()) {
				if (item.isEnabled(config.mode)) {
					row.add(createCell(yset.getItemDisplayValue(item), grade));
				}
			}
			if (cat.hasAchievement() && (mtmpVersion >= 3 || y >= 4)) {
				int a = y; ASet aset = null;
				if (mtmpVersion >= 3) {
					aset = cat.getASet(a);
				} else {
					a = (y - 4) * 2;
					aset = cat.getASet(a+1);
					if (aset != null && !aset.isEmpty()) {
						a = a + 1;
					} else {
						aset = cat.getASet(a);
					}
				}
				int level = getLevel(cat, aset);
				for (MItem item : aset.getItems()) {
					if (item.isEnabled(config.mode)) row.add(createCell(aset.getItemDisplayValue(item), level));
				}
			}
			ep.print(row);
			// 部分
			for (C d : Category.getDivisions(cat)) {
				if (d.yearIsVoid(y) || !config.toBePrinted(d)) continue;
				d.retrieveContent();
				yset = d.getYSet(y);
				grade = getGrade(d, yset);

				EdbDoc.Container row1 = EdbDoc.createTableRow();
				row1.add(EdbDoc.BlankCell,EdbDoc.BlankCell,createCell(d.getCodeName(),grade),createCell("("+d.getDivisionName()+")", grade));
				for (MItem item : yset.getItems()) {
					if (item.isEnabled(config.mode)) row1.add(createCell(yset.getItemDisplayValue(item), grade));
				}
				if (d.hasAchievement() && (mtmpVersion >= 3 || y >= 4)) {
					int a = y; ASet aset = null;
					if (mtmpVersion >= 3) {
						aset = d.getASet(a);
					} else {
						a = (y - 4) * 2;
						aset = d.getASet(a+1);
						if (aset != null && !aset.isEmpty()) {
							a = a + 1;
						} else {
							aset = d.getASet(a);
						}
					}
					int level = getLevel(d, aset);
					for (MItem item : aset.getItems()) {
						if (item.isEnabled(config.mode)) row1.add(createCell(aset.getItemDisplayValue(item), level));
					}
				}
				ep.print(row1);
			}
			return true;
		}

		@Override
		public boolean printAchievement(C cat, Config config) {
			return false;
		}

		// 様式
		@Override
		public boolean printOutputHeader(Config config, int years) {
			MTMPStorage<C> storage = editor.getStorage();
			YSet yset = editor.createEmptyYSet();
			ASet aset = editor.createEmptyASet();
			if (!config.yearsBeArrangedInRow) {
				EdbDoc.Container row = EdbDoc.createTableRow();
				row.repeatAdd(4,EdbDoc.BlankCell);
				int size = 0;
				for (MItem item : yset.getItems()) {
					if (item.isEnabled(config.mode)) size += 1;
				}
				if (size > 0) {
					for (int y = 0; y < years; ++y) {
						row.add(createCell(size, storage.getNameOfJYear(y)));
					}
				}
				size = 0;
				for (MItem item : aset.getItems()) {
					if (item.isEnabled(config.mode)) size += 1;
				}
				if (size > 0) {
					int achs = storage.getNumberOfAchievements();
					for (int a = 0; a < achs; ++a) {
						row.add(createCell(size, storage.getNameOfJAchievement(a)));
					}
				}
				ep.print(row);
			}
			EdbDoc.Container row = EdbDoc.createTableRow();
			if (config.mode == 64) {
				row.add(createHead("コード", 10), createHead("指標", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else if (config.mode == 8) {
				row.add(createHead("コード", 10), createHead("種別", 64), createHead("コード", 10), createHead("部局名等", 64));
			} else {
				row.add(createHead("コード", 10), createHead("中期目標", 64), createHead("計画コード", 10), createHead("中期計画", 64));
			}

			if (config.yearsBeArrangedInRow) {
				row.add(
						createHead("年度", 10), createOutputYearPlans_SetTitle(yset, config),
						createHead("年度", 10), createOutputYearPlans_SetTitle(aset, config)
						);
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
		 * Value cells for the enabled items; a negative grade selects the void style.
		 */
		private EdbDoc.Container createOutputYearPlans_SetValue(MSet set, int grade, Config config) {
			EdbDoc.Container container = new EdbDoc.Container();
			for (MItem item : set.getItems()) {
				if (item.isEnabled(config.mode)) {
					if (grade < 0) {
						container.add(createVoidCell(set.getItemDisplayValue(item)));
					} else {
						container.add(createCell(set.getItemDisplayValue(item), grade));
					}
				}
			}
			return container;
		}
		
		@Override
		public boolean printOutput(C cat, int years, int achievements, Config config) {
			editor.getStorage();
			cat.retrieveContent();
			
			EdbDoc.Container row = EdbDoc.createTableRow();
			if (config.mode == 64) {
				row.add(
						createCell(cat.getItemDisplayValue("ICODE")),
						createCell(cat.getItemDisplayValue("指標")),
						createCell(cat.getCodeName()),
						createCell("("+cat.getDivisionName()+")")
						);
			} else if (config.mode == 8) {
				row.add(
						createCell(cat.getTCodeName()),
						createCell(cat.getKindName()),
						createCell(cat.getCodeName()),
						createCell("("+cat.getDivisionName()+")")
						);
			} else {
				row.add(
						createCell(cat.getTCodeName()),
						createCell(cat.getItemDisplayValue("中期目標")),
						createCell(cat.getCodeName()),
						createCell(cat.getItemDisplayValue("中期計画"))
						);
			}
			ep.print(createOutputYearPlans(row,cat,years,config));
			
			// div
			for (C d : Category.getDivisions(cat)) {
				if (!config.toBePrinted(d)) continue;
				ep.print(
						createOutputYearPlans(
								EdbDoc.createTableRow().add(EdbDoc.BlankCell, EdbDoc.BlankCell, createCell(d.getCodeName()), createCell("("+d.getDivisionName()+")")),
								d,
								years,config
								)
						);
			}
			
			return true;
		}

		/**
		 * With yearsBeArrangedInRow each year gets its own row, continuation rows start with four
		 * blank cells, and achievement a = y is added while y is within the achievement count.
		 * Otherwise all years and achievements extend the one given row.
		 */
		private EdbDoc.Container createOutputYearPlans(EdbDoc.Container row, C cat, int years, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			cat.retrieveContent();
			
			EdbDoc.Container container = new EdbDoc.Container(row);

			if (config.yearsBeArrangedInRow) {
				for (int y = 0; y < years; ++y) {
					YSet yset = cat.getYSet(y);
					int grade = getGrade(cat,yset);
					row.add(createCell(storage.getNameOfJYear(y)));
					if (cat.yearIsVoid(y)) {
						grade = -1;
					}
					row.add(createOutputYearPlans_SetValue(yset, grade, config));
					if (cat.hasAchievement()) {
						int achs = cat.getNumberOfAchievements();
						if (y < achs) {
							int a = y;
							ASet aset = cat.getASet(a);
							int level = getLevel(cat,aset);
							row.add(createCell(storage.getNameOfJAchievement(a)));
							if (cat.achievementIsVoid(a)) {
								level = -1;
							}
							row.add(createOutputYearPlans_SetValue(aset, level, config));
						}
					}
					if (y < years - 1) {
						row = EdbDoc.createTableRow();
						container.add(row);
						row.repeatAdd(4, EdbDoc.BlankCell);
					}
				}
			} else {
				// ここには空セルを追加しない。
				for (int y = 0; y < years; ++y) {
					YSet yset = cat.getYSet(y);
					int grade = getGrade(cat,yset);
					if (cat.yearIsVoid(y)) grade = -1;
					row.add(createOutputYearPlans_SetValue(yset, grade, config));
				}
				if (cat.hasAchievement()) {
					int achs = cat.getNumberOfAchievements();
					for (int a = 0; a < achs; ++a) {
						ASet aset = cat.getASet(a);
						int level = getLevel(cat,aset);
						if (cat.achievementIsVoid(a)) level = -1;
						row.add(createOutputYearPlans_SetValue(aset, level, config));
					}
				}
			}
			return container;
		}

		// 変更状況
		@Override
		public boolean printChange(C cat, int years, boolean withDivision) {
			return false;
		}

		/**
		 * Header for the plan change sheet: label, code, a blank column and six year columns, nine
		 * columns in all.
		 */
		@Override
		public boolean printPlanChangeHeader() {
			EdbDoc.Container row = EdbDoc.createTableRow();
			row.add(createHead("中期目標・中期計画", 64));
			row.add(createHead("コード", 10),createHead("", 14));
			for (int y = 0; y < 6; ++y) {
				row.add(createHead(editor.getStorage().getNameOfJYear(y), 64));
			}
			ep.print(row);
			return true;
		}

		/**
		 * Non-plan categories get one cell spanning the nine header columns. Plans get two rows,
		 * the baseline from the last history entry and the current 年度計画 values, where void years
		 * get style 0 and years at or beyond years stay blank.
		 */
		@Override
		public boolean printPlanChange(C cat, int years) {
			editor.getStorage();
			cat.retrieveContent();
			cat.getCategoryClass();
			if (!cat.isPlan()) {
				// 中期目標
				MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期計画"));
				if (mv == null|| mv.isCopied()) {
					mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
				}
				ep.print(EdbDoc.createTableRow().add(createCell(9, mv)));
			} else {
				// 中期計画
				EdbDoc.Container row = EdbDoc.createTableRow();
				row.add(createCell(cat.getItemDisplayValue(cat.getItemByName("中期計画"))));
				row.add(createCell(cat.getCodeName()));
				// 原初
				List<String> histories = cat.retrieveContentHistory();
				// Treats the last history entry as the original content; with no stored version the
				// category is its own original.
				C cat0 = histories.isEmpty() ? cat : Category.getPast(cat, histories.get(histories.size()-1));		// 終端historyは原初(0)のはず。
				cat0.retrieveContent();
				row.add(createCell("当初の行動計画"));
				for (int y = 0; y < 6; ++y) {
					YSet yset = cat0.getYSet(y);
					row.add(createCell(yset.getItemDisplayValue(yset.getItemByName("年度計画"))));
				}
				ep.print(row);
				EdbDoc.Container row1 = EdbDoc.createTableRow();
				row1.add(EdbDoc.BlankCell);
				row1.add(EdbDoc.BlankCell);
				cat.retrieveContent();
				row1.add(createCell("年度計画の内容"));
				for (int y = 0; y < 6; ++y) {
					YSet yset = cat.getYSet(y);
					MItem it = yset.getItemByName("年度計画");
					if (cat.yearIsVoid(y)) {
						row1.add(createCell("",0));
					} else if (y < years) {
						row1.add(createCell(yset.getItemDisplayValue(it)));
					} else {
						row1.add(EdbDoc.BlankCell);
					}
				}
				ep.print(row1);
			}
			
			return true;
		}

		/**
		 * Local date-time text of the update, or "" when none is recorded.
		 */
		private String dateTime2LastUpdateDate(ZonedDateTime dt) {
			String date = "";
			if (dt != null) {
				date = getDateString(dt.withZoneSameInstant(ZoneId.systemDefault()));
			}
			return date;
		}

		@Override
		public boolean printYSummaryPrefix(int y, Config config) {
			return false;
		}
		/**
		 * One sheet per printable top category, named after its goal, holding the rows from
		 * createYSummary.
		 */
		@Override
		public boolean printYSummary(int y, Config config) {
			MTMPStorage<C> storage = editor.getStorage();
			   
			try {
				editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
				int no = 0;
				for (C cat : editor.getMaster().getTopCategories()) {
					editor.editorProgressIncrement();
					if (!config.toBePrinted(cat)) continue;
					if (no++ > 0) newPage(true);
					MItem item = cat.getItemByName("中期目標");
					setPageTitle(getText(cat.getItemDisplayValue(item)));
					ArrayList<EdbDoc.Content> list = createYSummary("年度計画【"+storage.getNameOfJYear(y)+"】進捗状況サマリ",cat,y,null,new Maintainer(storage),config);
					for (EdbDoc.Content c : list) {
						ep.print(c);
					}
				}
				editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision ? 127 : 123));
				return true;
			} catch (UTLFException ex) {
				edb.trace(ex);
				return false;
			}
		}

        @Override
        public boolean printASummaryPrefix( int achievement, MMPrinter.Config config ) {
            return false;
        }
        
        @Override
        public boolean printASummary( int achievement, MMPrinter.Config config ) {

            MTMPStorage<C> storage = editor.getStorage();
            try {

				// 1|2|8|16|32|64 equals 123, the full mask without bit 4.
				editor.editorProgressReset( editor.getMaster().getNumberOfCategories( config.withDivision ? 127 : (1|2|8|16|32|64) ) );
                int no = 0;
                for( C cat : editor.getMaster().getTopCategories() ) {
					editor.editorProgressIncrement();
					if( !config.toBePrinted( cat ) ) { continue; }
                    if( no++ > 0 ) newPage( true );
                    MItem item = cat.getItemByName( "中期目標" );
                    setPageTitle( getText( cat.getItemDisplayValue( item ) ) );
					ArrayList<EdbDoc.Content> list = createASummary(
                        "中期計画達成状況サマリ【" + cat.getNameOfJAchievement(achievement) + "】", cat, achievement, null, new Maintainer( storage ), config );
                    for( EdbDoc.Content c : list ) {
                        ep.print( c );
                    }

                }

				editor.editorProgressReset( editor.getMaster().getNumberOfCategories( config.withDivision ? 127 : (1|2|8|16|32|64) ) );

                return true;

            } catch( UTLFException ex ) {
                edb.trace( ex );
            }

            return false;

        }

        /**
         * Flat-row version of the achievement summary. The root writes a header row and a title
         * row, and plans get cells styled by level. The open row is handed down and cleared the
         * way the yearly version does.
         */
        private ArrayList<EdbDoc.Content> createASummary(
                String title, C cat, int achievement, EdbDoc.Container row,
                Maintainer maintainers, Config config ) {
            ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content>();
            if( !config.toBePrinted( cat ) ) { return list; }
            cat.retrieveContent();
            cat.getCategoryClass();
            int fullcolsize = ( 2 + config.s_items.size() );
            int y = a2y(achievement);
            YSet yset = cat.getYSet( y );
            if( yset != null ) {
                ASet aset = cat.getASet( achievement );
                if( aset != null ) {
                    if( !cat.yearIsVoid( y ) ) {
                        if( cat.parent == null ) {
                            // 中期計画大項目の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            row = EdbDoc.createTableRow();
                            row.add( this.createHead( "中期目標", cat.getItemByName( "中期目標" ).getWidth() ) );
                            row.add( this.createHead( "中期計画", cat.getItemByName( "中期計画" ).getWidth() ) );
                            if( config.isSelectedItem( "計画コード" ) ) row.add( this.createHead( "計画コード", 10 ) );
                            for( MItem mi : yset.getItems() ) {
                                String n = mi.getName();
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem(n) )
                                        row.add( this.createHead( mi.getTitle(), mi.getWidth() ) );
                                }
                            }
                            for( MItem mi : aset.getItems() ) {
                                String n = mi.getName();
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem(n) )
                                        row.add( this.createHead( mi.getTitle(), mi.getWidth() ) );
                                }
                            }
                            if( config.isSelectedItem( "担当者" ) ) row.add( this.createHead( "担当者", 24 ) );
                            if( config.isSelectedItem( "達成状況" ) ) row.add( this.createHead( "達成状況", 10 ) );
                            if( config.isSelectedItem( "WRITER" ) ) row.add( this.createHead( "WRITER", 64 ) );
                            if( config.isSelectedItem( "READER" ) ) row.add( this.createHead( "READER", 64 ) );
                            if( config.isSelectedItem( "更新" ) ) row.add( this.createHead( "更新", 24 ) );
                            list.add( row );
                            list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                        title + "　：　" + this.getText( cat.getItemDisplayValue(cat.getItemByName("中期目標")) ) ) ) );
                            row = null;
                        } else if( cat.isCommonView() ) {
                            // 共通視点の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                            cat.getItemDisplayValue(cat.getItemByName("共通観点")) ) ) );
                        } else if( cat.isIndex() ) {
                            // 指標　の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            row = EdbDoc.createTableRow();
                            MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                            row.add( this.createCell( mv ) );
                        } else if( !cat.isYearly() ) {
                            // 中期計画項目の場合
                            if( row != null ) {
                                list.add( row );
                                row = null;
                            }
                            row = EdbDoc.createTableRow();
                            MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                            if( mv.isNumbered() ) {
                                row.add( this.createCell( fullcolsize, mv ) );
                            } else {
                                int degradedness = 0;
                                if( config.isSelectedItem( "達成状況" ) ) {
                                    degradedness = getLevel( cat, aset );
                                }
                                row.add( this.createCell( mv ) );
                            }
                        } else {
                            // 中期計画の場合
                            int degradedness = 0;
                            if( config.isSelectedItem( "達成状況" ) ) {
                                degradedness = getLevel( cat, aset );
                            }
                            if( row == null ) {
                                row = EdbDoc.createTableRow();
                                row.add( EdbDoc.BlankCell );
                            }
                            if( cat.isPlan() ) {
                                EdbDoc.Container cell = EdbDoc.createCell();
                                if( cat.parent.isPlan() == false )
                                    cell.add( myXLS.attribute_CellStyle( ""+ degradedness ) ).addText( getText( cat.getItemDisplayValue(cat.getItemByName("中期計画"),y) ) );
                                row.add( cell );
                            } else if( cat.isSpecialMention() || cat.isIndexMeasure() ) {
                                row.add( this.createCell( cat.getKindName() ) );
                            } else {
                                if( config.isSelectedItem( "年度計画" ) ) {
                                    row.add( EdbDoc.BlankCell );
                                } else {
                                    row.add( this.createCell( "(" + cat.getDivisionName() + ")" ) );
                                }
                            }
                            if( config.isSelectedItem( "計画コード" ) ) row.add( this.createCell( cat.getCodeName(),degradedness ) );
                            for( MItem mi : yset.getItems() ) {
                                String n = mi.getName();
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem( n ) ) {
                                        row.add( this.createCell( yset.getItemDisplayValue(yset.getItemByName(n)),degradedness ) );
                                    }
                                }
                            }
                            for( MItem mi : aset.getItems() ) {
                                String n = mi.getName();
                                if( !"達成状況".equals(n) ) {
                                    if( config.isSelectedItem( n ) ) {
                                        row.add( this.createCell( aset.getItemDisplayValue(aset.getItemByName(n)),degradedness ) );
                                    }
                                }
                            }
                            if( config.isSelectedItem( "担当者" ) ) {
								MItem it = cat.getItemByName( "担当者" );
								EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
								int idx = 0;
								for( UString uo : cat.dict.getObjectList( UString.class, it.getPath() ) ) {
									if( idx > 0 ) cell.add( EdbDoc.RawText.NewLine );
									cell.addText( (idx == 0 ? "○":"・")+ " " + uo.getText() );
									idx++;
								}
                                row.add( cell );
							}
                            if( config.isSelectedItem( "達成状況" ) ) row.add( this.createCell(
                                    aset.getItemDisplayValue(aset.getItemByName("達成状況")), degradedness ) );
                            if( config.isSelectedItem( "WRITER" ) ) {
                                List<UReference> writers = cat.getWriters( maintainers, false );
                                EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                                int idx = 0;
                                for( UReference ur : writers ) {
									cell.add( new EdbDoc.RawText((idx++ > 0)? "，" : "") );
                                    cell.addText( getCaption( ur ).getMain() );
                                }
                                row.add( cell );
                            }
                            if( config.isSelectedItem( "READER" ) ) {
                                List<UReference> writers = new ArrayList<UReference>();
                                if( config.isSelectedItem( "WRITER" ) ) {
                                    writers = cat.getWriters( maintainers, false );
                                }
                                cat.getReaders( maintainers, false );
                                EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                                cell.addText( "全担当者" );
                                row.add( cell );
                            }
                            if( config.isSelectedItem( "更新" ) ) row.add( this.createCell( this.dateTime2LastUpdateDate( cat.getLastUpdateA(achievement) ), degradedness ) );
                            list.add( row );
                            row = null;
                        }
                    }
                    // 年度計画項目の時、
                    if( cat.isPlan() ) {
                        if( row != null ) { list.add( row ); }
                        row = null;
                    }
                    // 中期計画の「年度計画項目」
                    for( C c : Category.getChildren(cat) ) {
						if( !config.toBePrinted( c ) ) continue;
                        list.addAll( this.createASummary( title, c, achievement, row, maintainers, config ) );
                        // The open row is cleared only after a child whose year is not void, since
                        // void children add no cells.
                        if( !c.yearIsVoid( y ) ) {
                            row = null;
                        }
                    }
                    // 中期計画の「部局等の計画」
                    for( C c : Category.getDivisions(cat) ) {
						if( !config.toBePrinted( c ) ) continue;
                        list.addAll( this.createASummary( title, c, achievement, row, maintainers, config ) );
                        row = null;
                    }
                }
            }
            return list;
        }

        /**
         * Person caption via the digits after "EID=" in the reference's local id; any failure or
         * unknown person falls back to the reference text.
         */
        EdbCaption getCaption( UReference ur ) {
            try {
                EdbPerson p = edb.getPerson(
                        new EdbEID(
                        TextUtility.textToInteger(
                        ur.toUTLFId().getLocalId("EID=(\\d+)",1) ) ) );
                if( p != null ) {
                    return p.getCaption(67);
                }
            } catch( UTLFException ex ) {}
            EdbCaption cap = new EdbCaption();
            cap.concatenate( ur.getText() );
            return cap;
        }

		/**
		 * Charger sheets for the current fiscal-year index, one per top category, with code,
		 * charger, writer and reader columns.
		 */
		@Override
		public boolean printCharger() {

            MTMPStorage<C> storage = editor.getStorage();
			Set<String> printItems = new HashSet<String>(
				Arrays.asList( new String[]{
						"計画コード", "担当者", "WRITER", "READER"
					} ) );
            try {

                int no = 0;
                int y = getPresentYth( editor.getMaster() );

                for( C cat : editor.getMaster().getTopCategories() ) {
                    if( no++ > 0 ) newPage( true );
                    MItem item = cat.getItemByName( "中期目標" );
                    this.setPageTitle( getText( cat.getItemDisplayValue( item ) ) );
					ArrayList<EdbDoc.Content> list = createYSummary(
                        "中期目標・中期計画 担当者一覧", cat, y, null, new Maintainer( storage ),
							new Config( 127, printItems, true, null ) );
                    for( EdbDoc.Content c : list ) {
                        ep.print( c );
                    }

                }

                return true;

            } catch( UTLFException ex ) {
                edb.trace( ex );
            }

            return false;
		}


        /**
         * Flat-row yearly summary: header and title rows at the root, grade-styled plan rows and
         * appended cells for divisions. Special mentions and common views are always visited here,
         * without the print-selection check.
         */
        private ArrayList<EdbDoc.Content> createYSummary( String title, C cat, int y, EdbDoc.Container row, Maintainer maintainers, Config config ) {
            ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content>();
			if( !config.toBePrinted( cat ) ) { return list; }
            cat.retrieveContent();
            cat.getCategoryClass();
            int fullcolsize = ( 2 + config.s_items.size() );
            YSet yset = cat.getYSet( y );
            if( yset != null ) {
                if( !cat.yearIsVoid( y ) ) {
                    if( cat.parent == null ) {
                        // 中期計画大項目の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        row = EdbDoc.createTableRow();
                        row.add( this.createHead( "中期目標", cat.getItemByName( "中期目標" ).getWidth() ) );
                        row.add( this.createHead( "中期計画", cat.getItemByName( "中期計画" ).getWidth() ) );
                        if( config.isSelectedItem( "計画コード" ) ) row.add( this.createHead( "計画コード", 10 ) );
                        if( config.isSelectedItem( "年度計画" ) ) row.add( this.createHead( yset.getItemByName( "年度計画" ).getTitle(), yset.getItemByName( "年度計画" ).getWidth() ) );
                        for( MItem mi : yset.getItems() ) {
                            String n = mi.getName();
							if( !"年度計画".equals(n) && config.isSelectedItem( n ) ) {
                                row.add( this.createHead( mi.getTitle(), mi.getWidth() ) );
                            }
                        }
                        if( config.isSelectedItem( "担当者" ) ) row.add( this.createHead( "担当者", 24 ) );
                        if( config.isSelectedItem( "WRITER" ) ) row.add( this.createHead( "WRITER", 64 ) );
                        if( config.isSelectedItem( "READER" ) ) row.add( this.createHead( "READER", 64 ) );
                        if( config.isSelectedItem( "更新" ) ) row.add( this.createHead( "更新", 24 ) );
                        list.add( row );
                        list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                    title + "　：　" + this.getText( cat.getItemDisplayValue( cat.getItemByName("中期目標") ) ) ) ) );

                        row = null;
                    } else if( cat.isCommonView() ) {
                        // 共通視点の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        list.add( EdbDoc.createTableRow().add( this.createCell( fullcolsize,
                                        cat.getItemDisplayValue(cat.getItemByName("共通観点")) ) ) );
                    } else if( cat.isIndex() ) {
                        // 指標　の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        row = EdbDoc.createTableRow();
                        MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                        row.add( this.createCell( mv ) );
                    } else if( !cat.isYearly() ) {
                        // 中期計画項目の場合
                        if( row != null ) {
                            list.add( row );
                            row = null;
                        }
                        row = EdbDoc.createTableRow();
                        MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                        if( mv.isNumbered() ) {
                            row.add( this.createCell( fullcolsize, mv ) );
                        } else {
                            int degradedness = 0;
                            if( config.isSelectedItem( "進捗状況" ) || config.isSelectedItem( "役員判定" ) ) {
                                degradedness = getGrade( cat, yset );
                            }
                            row.add( this.createCell( mv ) );
                        }
                    } else {
                        // 中期計画の場合
                        int degradedness = 0;
                        if( config.isSelectedItem( "進捗状況" ) || config.isSelectedItem( "役員判定" ) ) {
                            degradedness = getGrade( cat, yset );
                        }
                        if( row == null ) {
                            row = EdbDoc.createTableRow();
                            row.add( EdbDoc.BlankCell );
                        }
                        if( cat.isPlan() ) {
                            EdbDoc.Container cell = EdbDoc.createCell();
                            if( cat.parent.isPlan() == false )
                                cell.add( myXLS.attribute_CellStyle( ""+ degradedness ) ).addText( getText( cat.getItemDisplayValue(cat.getItemByName("中期計画"),y) ) );
                            row.add( cell );
                        } else if( cat.isSpecialMention() || cat.isIndexMeasure() ) {
                            row.add( this.createCell( cat.getKindName() ) );
                        } else {
                            if( config.isSelectedItem( "年度計画" ) ) {
                                row.add( EdbDoc.BlankCell );
                            } else {
                                row.add( this.createCell( "(" + cat.getDivisionName() + ")" ) );
                            }
                        }
                        if( config.isSelectedItem( "計画コード" ) ) row.add( this.createCell( cat.getCodeName(),degradedness ) );
                        if( config.isSelectedItem( "年度計画" ) ) {
                            if( cat.isPlan() ) {
                                row.add( this.createCell( yset.getItemDisplayValue(
                                                yset.getItemByName("年度計画")),degradedness ) );
                            } else {
                                row.add( this.createCell( "(" + cat.getDivisionName() + ")" , degradedness ) );
                            }
                        }
                        for( MItem mi : yset.getItems() ) {
                            String n = mi.getName();
                            if( !"年度計画".equals(n) ) {
								if( config.isSelectedItem( n ) ) {
									// As in HTML, at version 3 a valid director judgment is
									// appended to a non-draft progress value when 役員判定 is not its
									// own column.
									if( n.equals("進捗状況") &&
                                        !config.isSelectedItem( "役員判定" ) &&
                                        mtmpVersion >= 3 &&
                                        !yset.isDraft() ) {
                                        StringBuilder sb = new StringBuilder();
                                        sb.append( yset.getItemDisplayValue(
                                                yset.getItemByName(n) ).toString() );
                                        MValue mv = yset.getItemDisplayValue(
                                                yset.getItemByName("役員判定") );
                                        if( mv.isValid() ) {
                                            sb.append("（自己判定）").append("\n");
                                            sb.append( mv.toString() );
                                            sb.append("（役員会判定）");
                                        }
                                        row.add( this.createCell( sb.toString(), degradedness ) );
                                    } else {
                                        row.add( this.createCell( yset.getItemDisplayValue(
                                                        yset.getItemByName(n)),degradedness ) );
                                    }
                                }
                            }
                        }
                        if( config.isSelectedItem( "担当者" ) ) {
                            MItem it = cat.getItemByName( "担当者" );
                            EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                            int idx = 0;
                            for( UString uo : cat.dict.getObjectList( UString.class, it.getPath() ) ) {
                                if( idx > 0 ) cell.add( EdbDoc.RawText.NewLine );
                                cell.addText( (idx == 0 ? "○":"・")+ " " + uo.getText() );
                                idx++;
                            }
                            row.add( cell );
                        }
                        if( config.isSelectedItem( "WRITER" ) ) {
                            List<UReference> writers = cat.getWriters( maintainers, false );
                            EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                            int idx = 0;
                            for( UReference ur : writers ) {
								cell.add( new EdbDoc.RawText((idx++ > 0)? "，" : "") );
                                cell.addText( getCaption( ur ).getMain() );
                            }
                            row.add( cell );
                        }
                        if( config.isSelectedItem( "READER" ) ) {
                            List<UReference> writers = new ArrayList<UReference>();
                            if( config.isSelectedItem( "WRITER" ) ) {
                                writers = cat.getWriters( maintainers, false );
                            }
                            cat.getReaders( maintainers, false );
                            EdbDoc.Container cell = EdbDoc.createCell( myXLS.attribute_CellStyle( ""+degradedness ) );
                            cell.addText( "全担当者" );
                            row.add( cell );
                        }
                        if( config.isSelectedItem( "更新" ) ) row.add( this.createCell( this.dateTime2LastUpdateDate( cat.getLastUpdateY(y) ), degradedness ) );
                        list.add( row );
                        row = null;
                    }
                }
                // 年度計画項目の時、
                if( cat.isPlan() ) {
                    if( row != null ) { list.add( row ); }
                    row = null;
                }
                // 中期計画の「年度計画項目」
                for( C c : Category.getChildren(cat) ) {
					if( !config.toBePrinted( c ) ) continue;
                    list.addAll( this.createYSummary( title, c, y, row, maintainers, config ) );
                    if( !c.yearIsVoid( y ) ) {
                        row = null;
                    }
                }
                // 中期計画の「部局等の計画」
                for( C c : Category.getDivisions(cat) ) {
					if( !config.toBePrinted( c ) ) continue;
                    list.addAll( this.createYSummary( title, c, y, row, maintainers, config ) );
                    row = null;
                }
                // 中期計画の「特に取り組む項目」
                for( C s : Category.getSpecialMentions(cat) ) {
                    list.addAll( this.createYSummary( title, s, y, row, maintainers, config ) );
                    row = null;
                }
                // 中期計画の「共通」
                for( C s : Category.getCommonViews(cat) ) {
                    list.addAll( this.createYSummary( title, s, y, row, maintainers, config ) );
                    row = null;
                }
            }
            return list;
        }
        /**
         * Sheet of chargers and their users, each user as main and sub caption joined by " @ ",
         * one per line.
         */
        @Override public boolean printMaintainer() {
            MTMPStorage<C> storage = editor.getStorage();
            Maintainer maintainer = Maintainer.retrieveMaintainer(storage);
            setPageTitle("担当者-USER");
            ep.print(EdbDoc.createTableRow().add(createHead("担当者",25),createHead("USER",200)));
            UDict dict = maintainer.maintainers;
            for(String n:dict.getSortedKeyList()) {
                EdbDoc.Container row = EdbDoc.createTableRow();
                row.add(createCell(n));
                StringBuilder sb = new StringBuilder();
                for(UReference u:dict.getNodeObjectList(UReference.class,n)) {
                    if(TextUtility.textIsValid(sb)) sb.append("\n");
                    EdbCaption cap = edb.getCaption(MTMPCommon.reference2eid(u), 9);
                    sb.append(cap.getMainJapanese()).append(" @ ").append(cap.getSubJapanese());
                }
                row.add(createCell(sb));
                ep.print(row);
            }
            return true;
        }
        @Override public boolean printLinkIndex() {return false;}
        @Override public boolean printRecentChanges(int seconds) {return false;}
        @Override public boolean printMextYearPlan(int y) {return false;}

	}



    /**
     * LaTeX printer: writes macro calls and environments that a matching LaTeX style interprets.
     */
    public static class LaTeX<C extends Category> extends MMPrinter<C> {
        private PrintWriter pw;

        public LaTeX(MTMPEditorInf<C> edt,EDB e) {
            super(edt,e);
        }
        public LaTeX(MTMPEditorInf<C> edt,EdbPrint p) {
            super(edt,p);
        }
        @Override public boolean is(String name) {return "LaTeX".equals(name);}
        @Override public String getExtension() {return ".tex";}
        // A lone period becomes empty; newlines become \L and the tilde operator a wave dash.
        @Override protected String conversion(String text) {
            if(".".equals(text)||"\uff0e".equals(text)) return "";
            return text.replaceAll("\\n","\\\\L").replaceAll("\u223c","\u301C");
        }

        @Override public void open(File file) throws IOException {
            pw = IOUtility.openPrintWriter(file, IOUtility.CS_UTF8);
            // The document comes from the print front end, which is built on the TeX engine.
            ep = EdbPrint.getInstance(edb,"LaTeX",EdbDoc.getInstance(edb,TeX.class,pw));
            doc = ep.getDoc();
        }
        @Override public void close() {
            pw.close();
        }
        @Override public void start(String title) {
            ep.printStart(title);
        }
        @Override public void end() {
            ep.printEnd();
        }
        @Override public void header(String title) {

        }
        @Override public void footer() {

        }
        @Override public void newPage() {
        }
        @Override public void newPage(boolean force) {
        }
        @Override public void setPageTitle(String title) {
        }

        @Override public boolean printMaster(C cat) {
            return false;
        }
        @Override public boolean printYearReport(C cat,int y,MMPrinter.Config config) {
            return false;
        }
        /**
         * Emits one macro per category with its layer and code, followed by brace groups for goal,
         * plan and judgment. It recurses until layer exceeds limit, so limit 2 covers layers 0 to
         * 2.
         */
        public void printYSummaryLaTeX(C cat,int layer,int limit) {
            if(layer>limit) return ;
            print(new EdbDoc.RawText("\\目標計画評価指標{"+layer+"}{"+cat.getCodeName()+"}"));
            print(createMValue("{",cat.getItemDisplayValue(new UPath("中期目標")),"}"));
            print(createMValue("{",cat.getItemDisplayValue(new UPath("中期計画")),"}\n"));
            print(createMValue("{",cat.getItemDisplayValue(new UPath("判定")),"}\n"));
            for(C c:Category.getChildren(cat)) {
                printYSummaryLaTeX(c,layer+1,limit);
            }
        }
        @Override public boolean printAchievement(C cat,MMPrinter.Config config) {
            return false;
        }
        @Override public boolean printOutputHeader(MMPrinter.Config config,int years) {
            editor.getStorage();
            print(new EdbDoc.RawText("\\begin{中期目標・中期計画}\n"));
            for(C c:editor.getMaster().getTopCategories()) {
                printYSummaryLaTeX(c,0,2);
            }
            print(new EdbDoc.RawText("\\end{中期目標・中期計画}\n"));
            return true;
        }
        /**
         * One MTMP environment per category with definition macros for class, goal, plan and
         * judgment. Each of the six year sets and each achievement set then writes itself through
         * printOutputLaTeX.
         */
        @Override public boolean printOutput(C cat,int years,int achievements,MMPrinter.Config config) {
            editor.getStorage();
            cat.retrieveContent();
            print(new EdbDoc.RawText("\n\\begin{MTMP}{"+cat.getCodeName()+"}{}\n"));
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            print(new EdbDoc.RawText("\\定義{項目CODE}{"+cc.classCode+"}%\n"));
            print(new EdbDoc.RawText("\\定義{項目}{"),new EdbDoc.Text(cc.classTitle),new EdbDoc.RawText("}%\n"));
            MValue mv = cat.getItemDisplayValue(new UPath("中期目標"));
            print(new EdbDoc.RawText("\\定義{目標CODE}{"+cc.code+"}%\n"));
            print(new EdbDoc.RawText("\\定義{目標}{"));
            if(mv.valueIsValid()) print(createMValue(mv));
            print(new EdbDoc.RawText("}%\n"));
            mv = cat.getItemDisplayValue(new UPath("中期計画"));
            print(new EdbDoc.RawText("\\定義{計画CODE}{"+cat.getPCodeName()+"}%\n"));
            print(new EdbDoc.RawText("\\定義{計画}{"));
            if(mv.valueIsValid()) print(createMValue(mv));
            print(new EdbDoc.RawText("}%\n"));
            mv = cat.getItemDisplayValue(new UPath("判定"));
            print(new EdbDoc.RawText("\\定義{判定}{}{"));
            if(mv.valueIsValid()) print(createMValue(mv));
            print(new EdbDoc.RawText("}%\n"));
            for(int y=0;y<6;y++) cat.getYSet(y).printOutputLaTeX(this,cat.getKeyOfYear(y),y);
            if(cat.hasAchievement()) {
                int achs = cat.getNumberOfAchievements();
                for(int a=0;a<achs;a++) {
                    cat.getASet(a).printOutputLaTeX(this,cat.getKeyOfAchievement(a),a);
                }
            }
            print(new EdbDoc.RawText("\\end{MTMP}\n\n"));
            print(new EdbDoc.RawText("\\TERMPF\n\n"));
            return true;
        }
        @Override public boolean printChange(C cat,int years,boolean withDivision) {
            return false;
        }
        @Override public boolean printMextYearReport(int y) {return false;}
        @Override public boolean printYSummaryPrefix(int y,MMPrinter.Config config) {return false;}
        @Override public boolean printYSummary(int y,MMPrinter.Config config) {return false;}
        @Override public boolean printASummaryPrefix(int a,MMPrinter.Config config) {return false;}
        @Override public boolean printASummary(int a,MMPrinter.Config config) {return false;}
        @Override public boolean printCharger() {return false;}
        @Override public boolean printMaintainer() {return false;}
        @Override public boolean printLinkIndex() {return false;}
        @Override public boolean printRecentChanges(int seconds) {return false;}
        @Override public boolean printMextYearPlan(int y) {return false;}
    }
}
