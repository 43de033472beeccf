package jp.ac.ixteria.db.mtmp2;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CellAlign;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.RawText;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbPrint;

public abstract class MMPrinter<C extends Category> {

  MTMPEditorInf<C> editor;
  EDB edb;
  EdbDoc doc;
  EdbPrint ep;
  int mtmpVersion;

  MMPrinter(MTMPEditorInf<C> edt, EdbPrint p) {
    editor = edt;
    ep = p;
    mtmpVersion = editor.getStorage().getVersion();
  }

  MMPrinter(MTMPEditorInf<C> edt, EDB ec) {
    editor = edt;
    edb = ec;
    mtmpVersion = editor.getStorage().getVersion();
  }

  public String getExtension() {
    return ".txt";
  }

  /**
   * This hook lets a subclass escape or reformat every value before output; the base class returns
   * the text unchanged.
   */
  protected String conversion(String text) {
    return text;
  }

  // 旧版（version 2 以下）では値から年度を求める
  int a2y(int a) {
    // Storage version 2 or lower keeps a coded value rather than the year itself, so it is mapped
    // as 4 + a/2 with integer division; for example a = 20 gives 14 and a = 21 also gives 14. From
    // version 3 on the value is returned unchanged.
    if (mtmpVersion <= 2) {
      return 4 + a / 2;
    }
    return a;
  }

  public String getText(MValue mv) {
    if (null == mv) {
      return "";
    }
    String text = mv.getText();
    // The edb verbose flag is switched off only around the conversion and then put back, so the
    // caller's setting survives; this needs edb, so it fails with a null pointer when the EdbPrint
    // constructor was used.
    boolean tov = edb.getTextOperationVerbose();
    // If textConversion throws, the flag stays false because there is no finally block.
    edb.setTextOperationVerbose(false);
    text = MTextPane.textConversion(edb, text);
    edb.setTextOperationVerbose(tov);
    return conversion(text);
  }

  public String getNumberOfNumberedText(MValue mv) {

    return null == mv ? "" : conversion(mv.getNumberOfNumberedText());
  }

  public String getBodyOfNumberedText(MValue mv) {
    return null == mv ? "" : conversion(mv.getBodyOfNumberedText());
  }

  public boolean print(Content... cons) {
    return ep.print(cons);
  }

  public Content createMValue(MValue mv) {
    return new Text(getText(mv));
  }

  public Content createMValue(CharSequence pre, MValue mv, CharSequence post) {
    return new Container(new RawText(pre), new Text(getText(mv)), new RawText(post));
  }

  protected boolean bigdigit, doLink, makeHistory;

  public void setBigDigit(boolean bd) {
    bigdigit = bd;
  }

  public void setLink(boolean link) {
    doLink = link;
  }

  public void makeHistory(boolean mh) {
    makeHistory = mh;
  }

  public abstract void open(File file) throws IOException;

  public abstract void close();

  public abstract void start(String title);

  public abstract void end();

  public abstract void header(String title);

  public abstract void footer();

  public abstract void newPage();

  public abstract void newPage(boolean withTitle);

  public abstract void setPageTitle(String title);

  /**
   * Only the plain text printer answers true to "TEXT"; a subclass can override this to report its
   * own format name.
   */
  public boolean is(String name) {
    return "TEXT".equals(name);
  }

  public abstract boolean printMaster(C c);

  public boolean printYearReportHeader(Config config) {
    return false;
  }

  public abstract boolean printYearReport(C c, int _year, Config cfg);

  public boolean printOutputHeader(Config config, int year) {
    return false;
  }

  public abstract boolean printOutput(C c, int _type, int _year, Config cfg);

  public boolean printAchievementHeader(Config config) {
    return false;
  }

  public abstract boolean printAchievement(C c, Config cfg);

  public abstract boolean printChange(C c, int _user, boolean first);

  public boolean printPlanChangeHeader() {
    return false;
  }

  public boolean printPlanChange(C c, int _user) {
    return false;
  }

  public abstract boolean printMextYearReport(int _year);

  public abstract boolean printYSummaryPrefix(int user, Config config);

  public abstract boolean printYSummary(int _user, Config config);

  public abstract boolean printASummaryPrefix(int user, Config config);

  public abstract boolean printASummary(int _user, Config config);

  public abstract boolean printCharger();

  public abstract boolean printMaintainer();

  public abstract boolean printLinkIndex();

  public abstract boolean printRecentChanges(int _user);

  public abstract boolean printMextYearPlan(int _user);

  // 各部署の担当部署名と項目の内容を並べる（無効な年度の部署は除く）
  Container createDivisionsContent(C cat, int y, MItem item) {
    Container container = new Container();
    // Each division's content is loaded before its year is checked, since yearIsVoid and getYSet
    // read that content.
    for (C d : Category.getDivisions(cat)) {
      d.retrieveContent();
      if (d.yearIsVoid(y)) {
        continue;
      }
      YSet yset = d.getYSet(y);
      // Each division adds two blank lines, the value of its "担当部署" item in 《》 brackets, a new
      // line and then the display value of the given item; divisions whose year is void are left
      // out.
      container.add(Text.NewLine, Text.NewLine, new Text("《"),
          new Text(getText(yset.getItemDisplayValue(yset.getItemByName("担当部署")))),
          new Text("》"), Text.NewLine, new Text(yset.getItemDisplayValue(item)));
    }
    return container;
  }

  public static class Config {

    int mode;
    boolean withDivision;
    Set<String> s_items, s_specified;
    Set<String> s_divisionNames;
    boolean onlyDivisionConcerned = false;
    boolean onlyDivisionSelected = false;
    boolean onlySpecifiedCategories = false;
    //使いかって
    public boolean yearsBeArrangedInRow = false;
    public boolean onlyPlanning = false;
    public boolean includeDivisions = false;
    public boolean withAchievement = true;

    public Config(int m, Set<String> its, boolean wd, Set<String> dnames) {
      mode = m;
      s_items = its;
      withDivision = wd;
      s_divisionNames = dnames;
    }

    /**
     * mode is a bit mask, and any shared bit counts as a match; 8 stands for special mentions and
     * 16 for common views in the checks below.
     */
    boolean modeToBePrinted(int m) {
      return (mode & m) != 0;
    }

    /**
     * A null item or division set means no filter, so every name is accepted; an empty set accepts
     * none.
     */
    boolean isSelectedItem(String name) {
      if (s_items == null) {
        return true;
      }
      return s_items.contains(name);
    }

    boolean isSelectedDivision(String dname) {
      if (s_divisionNames == null) {
        return true;
      }
      return s_divisionNames.contains(dname);
    }

    boolean isSelected(Category div) {
      return isSelectedDivision(div.getDivisionName());
    }

    /**
     * Decides whether a category or something beneath it belongs to a selected division: a
     * division is matched by name, while any other category matches through its own division name
     * or, recursively, through its children and divisions, and also through special mentions (mode
     * bit 8) or common views (mode bit 16) when those modes are on.
     */
    boolean hasToBePrinted(Category cat) {
      if (cat.isDivision()) {
        return isSelected(cat);
      }
      String dname = cat.getDivisionName();
      if (TextUtility.textIsValid(dname)) {
        if (isSelectedDivision(dname)) {
          return true;
        }
      }
      for (Category c : cat.getChildren()) {
        if (hasToBePrinted(c)) {
          return true;
        }
      }
      for (Category c : cat.getDivisions()) {
        if (hasToBePrinted(c)) {
          return true;
        }
      }
      if (modeToBePrinted(8)) {
        for (Category c : cat.getSpecialMentions()) {
          if (hasToBePrinted(c)) {
            return true;
          }
        }
      }
      if (modeToBePrinted(16)) {
        for (Category c : cat.getCommonViews()) {
          if (hasToBePrinted(c)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Only code names are kept, so categories that share a code name count as one.
     */
    void setSpecified(Collection<? extends Category> categories) {
      s_specified = new HashSet<>();
      for (Category c : categories) {
        s_specified.add(c.getCodeName());
      }
    }

    /**
     * A null s_specified means nothing was narrowed down, so every category counts as specified. A
     * "中期目標" category is judged only by its children and never by its own code name, so one with
     * no children is never specified.
     */
    boolean isSpecified(Category cat) {
      if (s_specified == null) {
        return true;
      }
      if ("中期目標".equals(cat.getKindName())) {
        for (Category c : cat.getChildren()) {
          if (isSpecified(c)) //子が選択されていたら、親も印刷する
          {
            return true;
          }
        }
        return false;
      }
      return s_specified.contains(cat.getCodeName());
    }

    /**
     * The checks run in a fixed order: the specified-category filter first, then the rules for
     * divisions, then the mode bits for special mentions and common views, and only after that the
     * division selection. Moving a check changes which rule wins.
     */
    boolean toBePrinted(Category cat) {
      if (onlySpecifiedCategories) {
        if (!isSpecified(cat)) {
          return false;
        }
      }
      if (cat.isDivision()) //対象が部署
      {
        if (!withDivision) //部署は印刷しない
        {
          return false;
        }
        if (this.onlyDivisionSelected) //部署が選択されていたら
        {
          return isSelected(cat);
        }
        return true;
      }
      if (cat.isSpecialMention()) {
        if (!modeToBePrinted(8)) {
          return false;
        }
      } else if (cat.isCommonView()) {
        if (!modeToBePrinted(16)) {
          return false;
        }
      }
      // When onlyDivisionConcerned is used with withDivision, only categories tied to a selected
      // division are printed.
      if (withDivision&&onlyDivisionConcerned)
      {
        return hasToBePrinted(cat);
      }
      // When onlyDivisionSelected is set, a category that fails hasToBePrinted is still printed if
      // it belongs to "集積" or to a selected division by its own name. A category with no valid
      // division name falls through to true.
      if (onlyDivisionSelected) {
        if (hasToBePrinted(cat)) {
          return true;
        }
        String dname = cat.getDivisionName();
        if (TextUtility.textIsValid(dname)) //部署に属している
        {
          if (dname.equals("集積")) {
            return true;
          }
          return isSelectedDivision(dname);
        }
      }
      return true;
    }

    /**
     * True as soon as any one category in the list is printed; an empty list gives false.
     */
    boolean toBePrinted(List<? extends Category> s_cat) {
      for (Category c : s_cat) {
        if (toBePrinted(c)) {
          return true;
        }
      }
      return false;
    }
  }

  ;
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
   * テーブル定義
   * Column width 合計100となる値を設定する
   */
  static class MMCell {
    int level;
    int rows = 1, cols = 1;
    CellAlign align = CellAlign.TopBoth;
    int width = 100;
    /**
     * The font size is a percentage, so 200 doubles the size for the grade cells.
     */
    float fontsize = 100;
    String name = "";

    MMCell(String n, int w) {
      name = n;
      width = w;
    }

    MMCell(String n, int w, int r, int c) {
      name = n;
      width = w;
      rows = r;
      cols = c;
    }

    MMCell(String n, int w, int r, int c, CellAlign a) {
      name = n;
      width = w;
      rows = r;
      cols = c;
      align = a;
    }

    MMCell(int l, String n, int w, int r, int c, CellAlign a) {
      level = l;
      name = n;
      width = w;
      rows = r;
      cols = c;
      align = a;
    }

    MMCell(String n, int w, int r, int c, CellAlign a, float fs) {
      name = n;
      width = w;
      rows = r;
      cols = c;
      align = a;
      fontsize = fs;
    }
  }

  ;
  /**
   * The widths come only from the header row, so the body cells use -1 as their width.
   */
  static class MMRow {
    MMCell cells[];

    MMRow(MMCell... cs) {
      cells = cs;
    }

    /**
     * The width array is built from the cells' own widths, with one entry per cell.
     */
    double[] makeWidthArray() {
      double[] widths = new double[cells.length];
      for (int c = 0; c < cells.length; c++) {
        widths[c] = cells[c].width;
      }
      return widths;
    }
  }

  ;
  /**
   * The header widths in each table add up to 100; for example table1 has 7+15+28+20+5+25 = 100. A
   * null cell in table3's third row is taken up by the cell above it, which spans 2 rows.
   */
  static class MMTable {
    String title = "";
    MMRow header;
    ArrayList<MMRow> contents = new ArrayList<>();

    MMTable(String t, MMRow h, MMRow... rs) {
      title = t;
      header = h;
      for (MMRow r : rs) {
        contents.add(r);
      }
    }

    double[] makeWidthArray() {
      return header.makeWidthArray();
    }
  }

  ;
  static MMTable AchievementSheet_table0 = new MMTable("", new MMRow(new MMCell("「個性の伸長に向けた取組」の有無", 80, 1, 1, CellAlign.MiddleCenter), new MMCell("有無", 20, 1, 1, CellAlign.MiddleCenter)));
  static String title_YearlyStatus = " 【年度毎の状況】";
  static String title_AchievementStatus = " 【第?期中期目標期間（平成??〜??年度）全体に係る（現時点の）状況】";
  static MMTable AchievementSheet_table1 = new MMTable(title_YearlyStatus, new MMRow(new MMCell("年度", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("年度計画", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("判断理由", 28, 1, 1, CellAlign.MiddleCenter), new MMCell("実施事項", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("進捗状況", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("特記事項", 25, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("年度", -1, 1, 1, CellAlign.MiddleCenter), new MMCell("年度計画", -1), new MMCell("判断理由", -1), new MMCell("実施事項", -1), new MMCell("進捗状況", -1, 1, 1, CellAlign.MiddleCenter, 200), new MMCell("特記事項", -1)));
  static MMTable AchievementSheet_table2_v2 = new MMTable(MMPrinter.title_AchievementStatus, new MMRow(new MMCell("実施時期", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("実施状況", 28, 1, 1, CellAlign.MiddleCenter), new MMCell("自己判定", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("判断理由", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("向上取組", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("断念理由", 20, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("実施時期", -1, 1, 1, CellAlign.MiddleCenter), new MMCell("実施状況", -1), new MMCell("自己判定", -1, 1, 1, CellAlign.MiddleCenter, 200), new MMCell("判断理由", -1), new MMCell("向上取組", -1), new MMCell("断念理由", -1)));
  static MMTable AchievementSheet_table2_v3 = new MMTable(MMPrinter.title_AchievementStatus, new MMRow(new MMCell("実施時期", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("達成目標", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("達成率計画", 4, 1, 1, CellAlign.MiddleCenter), new MMCell("達成率実績", 4, 1, 1, CellAlign.MiddleCenter), new MMCell("実施状況", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("自己判定", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("判断理由", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("向上取組", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("断念理由", 15, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("実施時期", -1, 1, 1, CellAlign.MiddleCenter), new MMCell("達成目標", -1), new MMCell("達成率計画", -1, 1, 1, CellAlign.MiddleCenter, 150), new MMCell("達成率実績", -1, 1, 1, CellAlign.MiddleCenter, 150), new MMCell("実施状況", -1), new MMCell("自己判定", -1, 1, 1, CellAlign.MiddleCenter, 200), new MMCell("判断理由", -1), new MMCell("向上取組", -1), new MMCell("断念理由", -1)));
  static MMTable AchievementSheet_table3 = new MMTable("【成果等】", new MMRow(new MMCell("実施時期", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("優点", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("特色点", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("改善点", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("個性伸長", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("理事判定", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("コメント", 13, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("実施時期", -1, 2, 1, CellAlign.MiddleCenter), new MMCell("優点", -1), new MMCell("特色点", -1), new MMCell("改善点", -1, 2, 1), new MMCell("個性伸長", -1), new MMCell("理事判定", -1, 2, 1, CellAlign.MiddleCenter, 200), new MMCell("コメント", -1, 2, 1)), new MMRow(null, new MMCell("優点根拠", -1), new MMCell("特色点根拠", -1), null, new MMCell("個性伸長根拠", -1), null, null));
  static MMTable AchievementSheet_table4 = new MMTable("", new MMRow(new MMCell("関連", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("関連", 80)));

}
