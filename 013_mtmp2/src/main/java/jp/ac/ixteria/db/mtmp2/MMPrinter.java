package jp.ac.ixteria.db.mtmp2;
import static jp.ac.ixteria.edb.EdbDoc.*;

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
import jp.ac.ixteria.db.mtmp2.MTMPCommon.CategoryClass;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDoc.*;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.CellAlign;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.ListingType;
import jp.ac.ixteria.edb.EdbDoc.RowSpan;
import jp.ac.ixteria.edb.EdbDoc.TableWidth;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextAlign;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.EdbDoc.TextWeight;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDocSpi;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.DOCX.CellBackgroundColor;
import jp.ac.ixteria.edb.doc.DOCX.CellBorder;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.doc.TeX;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * プリンタ
 *
 * MTMPの帳票を印刷する
 *
 * 中期計画・年度計画のレポートの印刷
 * 
 * Printer of MTMP/YPlan
 *
 * 計画の出力
 *
 * Base printer for the achievement and output sheets. The static MMTable layouts are shared by
 * every instance, so any change to them, such as a title, is visible to all later prints.
 *
 * @param <C> 目標カテゴリクラス
 * @see EdbPrint
 */
@SuppressWarnings("PMD")
public abstract class MMPrinter<C extends Category> {

    /**
     * エディタインターフェイス
     */
    MTMPEditorInf<C> editor;
  EDB edb;
  EdbDoc doc;
    
    /**
     * 印刷用ユーティリティ
     */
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
    return new Container(new EdbDoc.RawText(pre), new Text(getText(mv)), new EdbDoc.RawText(post));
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
  static MMTable AchievementSheet_table0 = new MMTable("", new MMRow(new MMCell("「個性の伸長に向けた取組」の有無", 80, 1, 1, CellAlign.MiddleCenter), new MMCell("有無", 20, 1, 1, CellAlign.MiddleCenter)));

    /**
     * Heading for the per-year table in printOutput. It is printed as is, including the leading
     * full-width space.
     */
    static String title_YearlyStatus = " 【年度毎の状況】";
  static String title_AchievementStatus = " 【第?期中期目標期間（平成??〜??年度）全体に係る（現時点の）状況】";
  static MMTable AchievementSheet_table1 = new MMTable(title_YearlyStatus, new MMRow(new MMCell("年度", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("年度計画", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("判断理由", 28, 1, 1, CellAlign.MiddleCenter), new MMCell("実施事項", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("進捗状況", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("特記事項", 25, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("年度", -1, 1, 1, CellAlign.MiddleCenter), new MMCell("年度計画", -1), new MMCell("判断理由", -1), new MMCell("実施事項", -1), new MMCell("進捗状況", -1, 1, 1, CellAlign.MiddleCenter, 200), new MMCell("特記事項", -1)));
  static MMTable AchievementSheet_table2_v2 = new MMTable(MMPrinter.title_AchievementStatus, new MMRow(new MMCell("実施時期", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("実施状況", 28, 1, 1, CellAlign.MiddleCenter), new MMCell("自己判定", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("判断理由", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("向上取組", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("断念理由", 20, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("実施時期", -1, 1, 1, CellAlign.MiddleCenter), new MMCell("実施状況", -1), new MMCell("自己判定", -1, 1, 1, CellAlign.MiddleCenter, 200), new MMCell("判断理由", -1), new MMCell("向上取組", -1), new MMCell("断念理由", -1)));
  static MMTable AchievementSheet_table2_v3 = new MMTable(MMPrinter.title_AchievementStatus, new MMRow(new MMCell("実施時期", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("達成目標", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("達成率計画", 4, 1, 1, CellAlign.MiddleCenter), new MMCell("達成率実績", 4, 1, 1, CellAlign.MiddleCenter), new MMCell("実施状況", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("自己判定", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("判断理由", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("向上取組", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("断念理由", 15, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("実施時期", -1, 1, 1, CellAlign.MiddleCenter), new MMCell("達成目標", -1), new MMCell("達成率計画", -1, 1, 1, CellAlign.MiddleCenter, 150), new MMCell("達成率実績", -1, 1, 1, CellAlign.MiddleCenter, 150), new MMCell("実施状況", -1), new MMCell("自己判定", -1, 1, 1, CellAlign.MiddleCenter, 200), new MMCell("判断理由", -1), new MMCell("向上取組", -1), new MMCell("断念理由", -1)));
  static MMTable AchievementSheet_table3 = new MMTable("【成果等】", new MMRow(new MMCell("実施時期", 7, 1, 1, CellAlign.MiddleCenter), new MMCell("優点", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("特色点", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("改善点", 15, 1, 1, CellAlign.MiddleCenter), new MMCell("個性伸長", 20, 1, 1, CellAlign.MiddleCenter), new MMCell("理事判定", 5, 1, 1, CellAlign.MiddleCenter), new MMCell("コメント", 13, 1, 1, CellAlign.MiddleCenter)), new MMRow(new MMCell("実施時期", -1, 2, 1, CellAlign.MiddleCenter), new MMCell("優点", -1), new MMCell("特色点", -1), new MMCell("改善点", -1, 2, 1), new MMCell("個性伸長", -1), new MMCell("理事判定", -1, 2, 1, CellAlign.MiddleCenter, 200), new MMCell("コメント", -1, 2, 1)), new MMRow(null, new MMCell("優点根拠", -1), new MMCell("特色点根拠", -1), null, new MMCell("個性伸長根拠", -1), null, null));

    /**
     * Header layout for the relation table. The second cell's name is also the item name looked up
     * in each ASet, so renaming it changes which value is printed.
     */
    static MMTable AchievementSheet_table4 = new MMTable("",
            new MMRow(new MMCell("関連", 20, 1, 1, EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("関連", 80)));
    
    // 達成状況判定/判断基準
    static MMTable AchievementSheet2_description1 = new MMTable("",new MMRow(
            new MMCell("達成状況判定",20,1,2,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,2,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"4",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("非常に優れている",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が特筆すべきものである",30,1,1),
                    new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n　①教育研究の大きな質の向上\n　②国際的な視点から判断してきわめて高い教育研究水準の実現\n　③個性の伸長への大きな寄与",50,1,1)
            ),
            new MMRow(
                    new MMCell(3,"3",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("良好",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が優れている",-1,1,2)
            ),
            new MMRow(
                    new MMCell(2,"2",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("おおむね良好",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が相応である",-1,1,2)
            ),
            new MMRow(
                    new MMCell(1,"1",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("不十分",-1),
                    new MMCell("次のいずれかに該当する場合\n１．計画の実施状況が不十分である\n２．計画は実施されているが，得られた成果が不十分である",-1,1,2)
            )
    );
            
    // 達成状況判定/判断基準
    static MMTable AchievementSheet3_ERSI_description1 = new MMTable("",new MMRow(
            new MMCell("達成状況判定",20,1,2,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,2,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"3",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を実施し，優れた実績を上げている",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が特筆すべきものである",30,1,1),
                    new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n　①教育研究の大きな質の向上\n　②国際的な視点から判断してきわめて高い教育研究水準の実現\n　③個性の伸長への大きな寄与",50,1,1)
            ),
            new MMRow(
                    new MMCell(3,"2",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を実施している",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，相応の成果が得られている",-1,1,2)
            ),
            new MMRow(
                    new MMCell(1,"1",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を十分に実施しているとはいえない",-1),
                    new MMCell("次のいずれかに該当する場合\n１．計画の実施状況が不十分である\n２．計画は実施されているが，得られた成果が不十分である",-1,1,2)
            )
    );
    
    // 達成状況判定/判断基準
    static MMTable AchievementSheet3_Management_description1 = new MMTable("",new MMRow(
            new MMCell("達成状況判定",20,1,2,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,2,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"IV",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を上回って実施している",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，得られた成果が特筆すべきものである",30,1,1),
                    new MMCell("※「特筆すべき成果」とは，以下のいずれかに該当する場合\n　①教育研究の大きな質の向上\n　②国際的な視点から判断してきわめて高い教育研究水準の実現\n　③個性の伸長への大きな寄与",50,1,1)
            ),
            new MMRow(
                    new MMCell(3,"III",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を十分に実施している",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，相応の成果が得られている",-1,1,2)
            ),
            new MMRow(
                    new MMCell(2,"II",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を十分には実施していない",-1),
                    new MMCell("次の２つの条件を満たす場合\n１．計画が実施されている\n２．計画を実施した結果，相応の成果が得られていない",-1,1,2)
            ),
            new MMRow(
                    new MMCell(1,"I",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("中期計画を実施しているとはいえない",-1),
                    new MMCell("次のいずれかに該当する場合\n１．計画の実施状況が不十分である\n２．計画は実施されているが，得られた成果が不十分である",-1,1,2)
            )
    );

    // 進捗状況判定/判断基準
    static MMTable AchievementSheet_description2 = new MMTable("",new MMRow(
            new MMCell("進捗状況判定",20,1,1,EdbDoc.CellAlign.MiddleCenter),
            new MMCell("判断基準",80,1,1,EdbDoc.CellAlign.MiddleCenter)
    ),
            new MMRow(
                    new MMCell(4,"IV",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を上回って実施している",-1)
            ),
            new MMRow(
                    new MMCell(3,"III",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を十分に実施している",-1)
            ),
            new MMRow(
                    new MMCell(2,"II",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を十分には実施していない",-1)
            ),
            new MMRow(
                    new MMCell(1,"I",-1,1,1,EdbDoc.CellAlign.MiddleCenter),
                    new MMCell("年度計画を実施していない",-1)
            )
    );
    
    /**
     * Shared constants: both are 5.
     */
    static final int GRADEs = 5;
    static final int LEVELs = 5;
    
    /**
     * このカテゴリは個性伸長の実績を含むか?
     */
    protected boolean hasIndividualityAction(C cat){
        boolean exists = false;
        // A category with no achievements answers false before its mode or sets are read.
        if(!cat.hasAchievement())return false;
        int catmode = cat.getMode();
        // Walks achievement sets from the last index down to 0, so the newest set that carries a
        // value decides the result; older sets are consulted only while newer ones have none.
        for(int a=cat.getNumberOfAchievements()-1;a>=0;a--){
            ASet aset = cat.getASet(a);
            if(aset!=null){
                MItem it = aset.getItemByName("個性伸長");
                // Sets without this item, or where it is disabled for the category's mode, are
                // skipped rather than ending the scan.
                if(it==null)continue;
                if(!it.isEnabled(catmode))continue;
                
                MValue mv = aset.getItemDisplayValue(it);
                if(mv!=null&&mv.valueIsValid())exists = true;
                // valueIsValid and isValid are separate checks: a value that only valueIsValid
                // accepts sets the flag but the scan keeps going to earlier sets, while the first
                // value isValid accepts ends the scan with whatever the flag holds by then.
                if(mv!=null&&mv.isValid())break;    // 値が書いてあればこれで終了
            }
        }
        return exists;
    }

    // 年度報告向けタイトル
    public String getYearReportTitle(MTMPStorage<C> storage,int mode,int y){
        String title = "";
        // Only mode values 8 and 64 get their own heading; any other mode, including 4, falls back
        // to the annual plan report heading.
        switch(mode){
            case 8:
                title = "特定の中期計画に依らない《特記事項》";
                break;
            case 64:
                title = "共通の観点等に対する《取組状況》";
                break;
            default:
                title = "年度計画 実績報告";
                break;
        }
        title += " "+storage.getNameOfADJYear(y);
        return title;
    }
    
    /**
     * @param withCode true: コード情報も付加する 
     */
    public String getYearReportTitle(MTMPStorage<C> storage,C cat,int y,boolean withCode){
        String title = "";
        // The category flags are tested in a fixed order, so the first flag that is true wins;
        // every branch puts the category's own year name in the brackets.
        if(cat.isIndexMeasure())        title = "共通の観点等に対する《取組状況》【"+cat.getNameOfJYear(y)+"】";
        else if(cat.isSpecialMention()) title = "特定の中期計画に依らない《特記事項》【"+cat.getNameOfJYear(y)+"】";
        else if(cat.isDivision())       title = "部局等取組状況【"+cat.getNameOfJYear(y)+"】";
        else                            title = "年度計画【"+cat.getNameOfJYear(y)+"】実績報告";
        if(withCode){
            title += "(計画コード: "+cat.getCodeName();
            // The division name is added only for divisioned categories and sits inside the same
            // brackets as the plan code.
            if(cat.isDivisioned())title += "; "+cat.getDivisionName();
            title += ")";
        }
        return title;
    }
    
    // 中期計画進捗の出力向けタイトル
    public String getOutputTitle(MTMPStorage<C> storage,int mode,int years){
        String title = "";
        // Uses += where the other branches assign; both give the same result because title starts
        // empty.
        if(mode == 64)title += "共通の観点等に対する《取組状況》";
        else if(mode == 8)title = "特定の中期計画に依らない《特記事項》";
        else if(mode == 4)title = "部局等取組状況";
        else title = "中期計画進捗状況";
        // The period label comes from years-1, so years is a count and the label names its last
        // year; with years = 3 it asks for the label of year index 2.
        title += "【"+storage.getNameOfUntilYear(years-1)+"】";
        return title;
    }
    
    // 中期計画進捗の出力向けタイトル
    public String getOutputTitle(MTMPStorage<C> storage,C cat,int years){
        String title = "";
        // The category's own flags pick the title here, checked in this order, so a category with
        // more than one flag set gets the first matching title.
        if( cat.isIndexMeasure())title += "共通の観点等に対する《取組状況》";
        else if(cat.isSpecialMention())title = "特定の中期計画に依らない《特記事項》";
        else if(cat.isDivision())title = "部局等取組状況";
        else title = "中期計画進捗状況";
        // Same rule as the mode-based overload: years is a count and years-1 is the last year it
        // covers.
        title += "【"+cat.getNameOfUntilYear(years-1)+"】";
        title += "(計画コード: "+cat.getCodeName();
        if(cat.isDivisioned())title += "; "+cat.getDivisionName();
        title += ")";
        return title;
    }
	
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
    /**
     * Counts per grade, indexed 0 (undefined) to 4 (grade IV), for plans and for division efforts;
     * plans and divisions hold the totals shown in the row headings.
     */
    public static class GradeCount {
        public int plans;
        public int[] plan = new int[5];
        public int divisions;
        public int[] division = new int[5];
        public HashMap<String, GradeCount1> mgrs = new HashMap<>();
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
	
	// PRINTING A LEVEL COUNT
	public class LevelCount {
	int plans;
	/**
	 * Counts indexed by progress level 0 to 4, with 0 as undefined; the printed rows read these by
	 * the same index.
	 */
	int[] plan=new int[5];												// 本部の指定予測の進捗度
	int divisions;
	int[] division=new int[5];											// 全部局の指定予測の進捗度
	HashMap<String,LevelCount1> mgrs=new HashMap<>();	// 進捗担当部局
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
        int number = 0;
        int snumber = 0;
        int labelColor = 0xff0000;
        int textColor = 0x40;

        String currentLabel = null;
        int    branchLabel = 1;
        
        /**
         * Starts a new top-level label and resets the branch counter. A plan's branch labels are
         * therefore numbered 1, 2, ... under the most recent main label, e.g. 【3】 followed by
         * 【3-1】, 【3-2】.
         */
        String getLabel() {
            currentLabel = null;
            currentLabel = ""+(++number);
            branchLabel = 1;
            return "【"+currentLabel+"】";
        }

        /**
         * If getLabel has never been called, currentLabel is null and the result reads "【null-1】".
         * A plan row whose 中期計画 is copied or invalid reuses the previous main label and takes the
         * next branch number.
         */
        String getBranchLabel() {
            return "【"+currentLabel+"-"+(branchLabel++)+"】";
        }
    }



	/**************************************************************************
	 * HTML
	 *************************************************************************/
	// PRINTING IN HTML/MTMP FORMAT
	/**
	 * HTML プリンタ
	 */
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

		/**
		 * One background colour per level index, 0 to 4, matching the plan and division counts in
		 * LevelCount; index 0 is the undefined level.
		 */
		static final String[] LevelBGC=new String[] {"#f0f0f0","#ffe0e0","#ffffc0","#e0ffe0","#c0ffff"};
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
	       
	/**
	 * Lists the registration and viewing links for year y, then the documents stored under the
	 * registration path, one per indented line.
	 */
	private Container createType73ArchiveInfo(C cat, int y){
	    Container td = EdbDoc.createCell();
	    td.add(new Text("(登録用) "), 
		createType73ArchiveURL(cat, y, true),
		new RawText("&nbsp;&nbsp;&nbsp;&nbsp;"),
		new Text("(閲覧用) "),
		createType73ArchiveURL(cat, y, false));
	    // The TreeSet sorts the stored document names and drops duplicates before they are listed.
	    for(String s: new TreeSet<String>(editor.getStorage().getListOfDocuments(cat.getType73ResourcePath(y, true)))){
		td.add(Text.NewLine, 
		    RawText.NBSpace,
		    RawText.NBSpace,
		    RawText.NBSpace,
		    RawText.NBSpace).addText("　　" + s);
	    }
	    return td;
	}

	private Content createCategoryHierarchyContent(C cat, boolean withCharger, boolean linkToImage){
	    CategoryClass cc = cat.getCategoryClass();
	    Container table = EdbDoc.createTable(Attr_width_100, TextSize.p90);
	    ArrayList<CategoryClass> cclist = new ArrayList<>();
	    // Walks up from the parent and inserts at the front, so cclist runs from the topmost class
	    // down; an ancestor whose own parent is null, the root, is left out.
	    for(C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)){
		if(cat0.parent != null){
		    cclist.add(0, cat0.getCategoryClass());
		}
	    }
	    for(CategoryClass c: cclist){
		String itname = "項目";
		// Levels 0 to 3 have their own labels; any other level falls back to "項目".
		switch(c.level){
		case 0: itname = "分野";break;
		case 1: itname = "大項目";break;
		case 2: itname = "中項目";break;
		case 3: itname = "小項目";break;
		default: break;
		}
		Container tr = EdbDoc.createTableRow();
		tr.add(new Content[]{
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(itname),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(c.classCode),
		    EdbDoc.createCell(1, 2, Style_width_80).addText(c.classTitle)
		});
		// The image cell spans all hierarchy rows plus the two rows added below, which is why its
		// row span is cclist.size() + 2; clearing linkToImage keeps it to the first row only.
		if(linkToImage && mtmpVersion >= 3 && grapher_enable && cat.isPlan()){
		    tr.add(EdbDoc.createCell(cclist.size() + 2, 1, Style.v_width("20%"))
			.add(createImageLink("../" + cat.getCodeName() + "/" + "achievement" + ".png", "256", "4cm")));
		    linkToImage = false;
		}
		table.add(tr);
	    }
	    if(cat.isIndexMeasure()){
		MItem item = cat.getItemByName("共通観点");
		table.add(EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getItemDisplayValue("CVCODE")),
		    EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item))
		));
		item = cat.getItemByName("指標");
		table.add(EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getItemDisplayValue("ICODE")),
		    EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item))
		));
	    }else{
		MItem item1 = cat.getItemByName("中期目標");
		Container tr1 = EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText("小項目"),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.code)
		);
		MItem item2 = cat.getItemByName("中期計画");
		Container tr2 = EdbDoc.createTableRow().add(
		    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item2.getTitle()),
		    EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getPCodeName())
		);
		if(withCharger){
		    MValue mv = null;
		    // Scans years 5 down to 0 and keeps the first valid "担当部署" value, so the latest year
		    // that has one wins; if none is valid, mv holds the last non-null value found, or
		    // null.
		    for(int y = 5; y >= 0; y--){
			YSet yset = cat.getYSet(y);
			if(yset == null) continue;
			MItem item = yset.getItemByName("担当部署");
			if(item == null) continue;
			mv = yset.getItemDisplayValue(item);
			if(mv != null && mv.isValid()) break;
		    }
		    tr1.add(
			EdbDoc.createCell(Style.v_width("70%")).addText(cat.getItemDisplayValue(item1)),
			EdbDoc.createCell(CellType.Header, Style_width_10).addText("担当部署")
		    );
		    tr2.add(
			EdbDoc.createCell(Style.v_width("70%")).addText(cat.getItemDisplayValue(item2)),
			EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(mv)
		    );
		}else{
		    tr1.add(EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item1)));
		    tr2.add(EdbDoc.createCell(1, 2, Style_width_80).addText(cat.getItemDisplayValue(item2)));
		}
		table.add(tr1, tr2);
	    }
	    return table;
	}

	@Override
	public boolean printAchievement(C cat, Config config) {

	    MTMPStorage<C> storage = editor.getStorage();
	    cat.retrieveContent();
	    // Returns a value that is not used here; the call is kept before the page is built.
	    cat.getCategoryClass();

	    Container container = createContainer(-1);
	    container.add(createHeader(getAchievementTitle(storage, cat) + (makeHistory ? " (変更履歴)" : ""), false, null));

	    if(doLink){
		Container div = createLinktoDivision();
		div.add(createLinkToHierarchy(cat, "", 36, -1, config.withDivision, makeHistory));
		if(!makeHistory){
		    div.add(createLinkToOtherMedia(64));
		}
		container.add(div);
	    }

	    Container div = new Container(EdbDoc.CT.Division, Attr_class_contents);
	    div.add(createCategoryHierarchyContent(cat, true, true));
	    container.add(div);
	    
	    // The normal page shows only the current sheet; history mode shows one sheet per stored
	    // revision instead and leaves out the graph.
	    if(!makeHistory){
		createAchievementGraph(cat, config.withDivision);
		div.add(createAchievementSheet(cat, config.withDivision, null));
	    }else{
		List<String> histories = cat.retrieveContentHistory();
		int history = 0;
		// Histories are consumed from the front; the next remaining entry is passed as the
		// previous state p, so each sheet is compared with the one after it and the last one has
		// no predecessor.
		while(histories.size() > 0){
		    String h = histories.remove(0);
		    C c = Category.getPast(cat, h);
		    C p = (histories.size() > 0 ? Category.getPast(cat, histories.get(0)) : null);
		    ZonedDateTime zdt = ChronoUtility.ISO8601toDateTime(h, ZoneId.systemDefault());
		    Container h2 = EdbDoc.createHeading(2);
		    div = new Container(EdbDoc.CT.Division, Attr_class_contents);
		    // The first history entry is shown open as the latest; every later one gets a toggle
		    // button and a division hidden by default, tied together by the id "history-N".
		    if(history == 0){
			h2.addText("最新 (" + getDateString(zdt) + ")");
		    }else{
			h2.addText("変更履歴 (" + getDateString(zdt) + ")");
			h2.add(createBlockOnOffButton("history-" +  history));
			div.add(Attr.v_id("history-" + history), Style.Display_none);
		    }
		    container.add(h2);
		    container.add(div.add(createAchievementSheet(c, config.withDivision, p)));
		    history++;
		}
	    }

	    // Each division selected by the config is appended after the main sheet, and its heading
	    // links to that division's state page only when links are on.
	    for(C d : Category.getDivisions(cat)){
		if(config.toBePrinted(d)){
		    Content con = new Text(getAchievementTitle(storage, d));
		    if(doLink){
			con = con.linkTo("../" + d.getCodeName() + "/state.html");
		    }
		    container.add(con.enclosedBy(EdbDoc.CT.Heading2),
			createAchievementSheet(d, config.withDivision, null).enclosedBy(EdbDoc.CT.Division, Attr_class_contents));
		}
	    }
	    
	    container.add(createAchievementDescription(cat), createFooter());
	    container.print(doc);
	    return true;
	}
	
	private Container createCell(Attribute cell_attr, MMCell mmcell, String bgc){
	    Container cell = EdbDoc.createCell(mmcell.rows, mmcell.cols, cell_attr);
	    // The size is written only when it differs from 100, so cells at the default size carry no
	    // size attribute.
	    if(mmcell.fontsize != 100f){
		cell.add(new TextSize(TextUtility.textFromReal(0, mmcell.fontsize) + "%"));
	    }
	    cell.add(
		mmcell.align, 
		mmcell.align.toTextAlign());
	    if(TextUtility.textIsValid(bgc)){
		cell.bgc(bgc);
	    }
	    // A negative width means no width style is written.
	    if(mmcell.width >= 0){
		cell.add(Style.v_width(mmcell.width + "%"));
	    }
	    return cell;
	}
	
	private Container createAchievementDescription(C cat){

	    // Version 3 and later picks the description table by whether the category is for NIAD;
	    // older versions always use the version 2 table.
	    MMTable mmTable = AchievementSheet2_description1;
	    if(mtmpVersion >= 3){
		mmTable = (cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1);
	    }
	    
	    //
	    // 分野、大、中、小の表
	    //
	    Container table1 = EdbDoc.createTable(
		Attr.v_width("74%"),
		TextSize.p80,
		Style.Display_inlineTable);
	    Container tr = EdbDoc.createTableRow();
	    for(MMCell mmcell: mmTable.header.cells){
		tr.add(createCell(CellType.Header, mmcell, null).addText(mmcell.name));
	    }
	    Container thead = tr.enclosedBy(EdbDoc.CT.TableHead);
	    Container tbody = EdbDoc.createTableBody();
	    for(MMRow mmRow: mmTable.contents){
		// cells[0].level indexes LevelBGC, so every content row's first cell must have a level
		// from 0 to 4 or the lookup throws.
		tr = EdbDoc.createTableRow().add(
		    createCell(null, mmRow.cells[0], LevelBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
		    createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name)
		);
		for(int i=2;i<mmRow.cells.length;i++){
		    MMCell mmcell = mmRow.cells[i];
		    tr.add(createCell(null, mmcell, null).add(
			new Style("line-height", "1"),
			new Style("padding-top", "0px"),
			new Style("padding-bottom", "0px"))
			.addText(mmcell.name));
		}
		tbody.add(tr);
	    }
	    table1.add(thead, tbody);
	    
	    //
	    // 評定の表
	    //
	    mmTable = AchievementSheet_description2;
	    Container table2 = EdbDoc.createTable(
		Attr.v_width("25%"),
		TextSize.p80,
		Style.Display_inlineTable);
	    Container tr1 = EdbDoc.createTableRow();
	    for(MMCell mmcell: mmTable.header.cells){
		tr1.add(createCell(CellType.Header, mmcell, null).addText(mmcell.name));
	    }
	    Container thead1 = tr1.enclosedBy(EdbDoc.CT.TableHead);
	    Container tbody1 = EdbDoc.createTableBody();
	    for(MMRow mmRow: mmTable.contents){
		// cells[0].level indexes GradeBGC here, so it must also be from 0 to 4.
		tbody1.add(EdbDoc.createTableRow().add(
		    createCell(null, mmRow.cells[0], GradeBGC[mmRow.cells[0].level]).addText(mmRow.cells[0].name),
		    createCell(null, mmRow.cells[1], null).addText(mmRow.cells[1].name)
		));
	    }
	    table2.add(thead1, tbody1);

	    return new Container(EdbDoc.CT.Division,
		    Attr_class_contents, 
		    TextSize.p90,
		    TextAlign.Left, 
		    new Style("border-width","0px"))
		.add(table1, table2);
	}
	
	private Container createAchievementHeaderCell(MMCell mmcell, MSet set, String name){
	    Container cell = createCell(CellType.Header, mmcell, null).add(new Style("white-space", "normal"));
	    if(set == null){
		cell.addText(name);
	    }else{
		MItem it = set.getItemByName(name);
		// A name the set does not know leaves the header cell empty.
		if(it != null) cell.addText(it.getTitle());
	    }
	    return cell;
	}

	private Container createAchievementHeaderRow(MMRow header, MSet set){
	    Container tr = EdbDoc.createTableRow();
	    // The first header cell always shows the fixed cell name; the other cells take their item
	    // title from the set when one is given.
	    tr.add(createCell(CellType.Header, header.cells[0], null).addText(header.cells[0].name));
	    for(int i=1;i<header.cells.length;i++){
		MMCell mmcell = header.cells[i];
		tr.add(createAchievementHeaderCell(mmcell, set, mmcell.name));
	    }
	    return EdbDoc.createTableHead().add(tr);
	}

	private Container createAchievementCell(MMCell mmcell, String prefix, MSet set, MSet pset, String name, int catmode, String bgc){
	    Container td = createCell(null, mmcell, bgc);
	    if(TextUtility.textIsValid(prefix)){
		td.add(EdbDoc.createBlock(prefix + "\n", TextSize.p80));
	    }
	    if(set != null){
		MItem it = set.getItemByName(name);
		if(it != null && it.isEnabled(catmode)){
		    td.add(createReportBodyContent(it, set, pset));
		    // Without a previous set, an empty or invalid value gets blank lines so the cell keeps
		    // some height; one fewer line is added when a prefix block already fills space.
		    if(pset == null){
			MValue mv = set.getItemDisplayValue(it);
			if(mv == null || !mv.valueIsValid()){
			    td.add(new RawText(TextUtility.textIsValid(prefix) ? "&nbsp;<br />" : "&nbsp;<br />&nbsp;<br />"));
			}
		    }
		}
	    }
	    return td;
	}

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
					tr.add(createAchievementCell(mmcell, "", yset, prev != null ? prev.getYSet(y) : null, mmcell.name, catmode,
							name.equals("進捗状況") ? baseBGC : bgc1));
				}
				tbody.add(tr);
			}
			MItem item = cat.getItemByName("情報管理活用システム");
			EdbDoc.Container tr = EdbDoc.createTableRow().add(
					EdbDoc.createCell(1, 2, EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Attr.v_width("5%"))
					.addText(item.getTitle()),
					createType73ArchiveInfo(cat, -1)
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
				EdbDoc.Container thead1 = createAchievementHeaderRow(mmTable.header, aset0);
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
						tr1.add(createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode,
								name.equals("自己判定") ? getLevelBySelfBGC(cat, aset) : bgc1));
					}
					tbody1.add(tr1);
				}
				list.add(EdbDoc.createHeading(4, mmTable.title),
						EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead1, tbody1));

				mmTable = AchievementSheet_table3;
				EdbDoc.Container thead2 = createAchievementHeaderRow(mmTable.header, aset0);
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
						tr1.add(createAchievementCell(mmcell, "", aset, prev != null ? prev.getASet(a) : null, mmcell.name, catmode,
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
							tr1.add(createAchievementCell(mmcell, "【根拠資料】", aset, prev != null ? prev.getASet(a) : null,
									mmcell.name, catmode, bgc1));
						}
					}
					tbody2.add(tr1);
				}
				list.add(EdbDoc.createHeading(4, mmTable.title),
						EdbDoc.createTable(Attr_width_100, EdbDoc.TextSize.p90).add(thead2, tbody2));

				mmTable = AchievementSheet_table4;
				MItem it = aset0.getItemByName(mmTable.header.cells[0].name);
				EdbDoc.Container th = createCell(EdbDoc.CellType.Header, mmTable.header.cells[0], null)
						.addText(it != null ? it.getTitle() : "");
				EdbDoc.Container td = createCell(null, mmTable.header.cells[1], "white");
				// 最後の達成度から遡り、有効な値が見つかるまで追加する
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
			EdbDoc.Container container = createContainer(-1);
			container.add(createHeader(getOutputTitle(storage, cat, years)
					+ (makeHistory ? " (変更履歴)" : ""), false, null));
			if (doLink) {
				EdbDoc.Container div = createLinktoDivision()
						.add(createLinkToHierarchy(cat, "", 48, -1, config.withDivision, makeHistory));
				// Links to other media are offered only in the normal view, not in the history
				// view.
				if (!makeHistory) {
					div.add(createLinkToOtherMedia(192));
				}
				container.add(div);
			}
			EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
			div.add(createCategoryHierarchyContent(cat, true, true));
			container.add(div);
			if (!makeHistory) {
				div.add(createOutputYearPlans(cat, years, achievements, config.withDivision, null));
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
						h2.add(createBlockOnOffButton("history-" + history));
						div2.add(jp.ac.ixteria.edb.doc.HTML.Attr.v_id("history-" + history),
								jp.ac.ixteria.edb.doc.HTML.Style.Display_none);
					}
					container.add(h2);
					container.add(div2.add(createOutputYearPlans(c, years, achievements, config.withDivision, p)));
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
						createOutputYearPlans(d, years, achievements, config.withDivision, null)
						.enclosedBy(EdbDoc.CT.Division, Attr_class_contents));
			}
			container.add(createFooter());
			container.print(doc);
			return true;
		}

        private EdbDoc.Content createOutputYearPlans(C cat, int years, int achievements, boolean collaboration, C prev) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();
            Container list = new Container();
            Container table, tr;
            table = createTable(Attr_width_100, EdbDoc.TextSize.p90);
            tr = createTableRow();
            tr.add(EdbDoc.createCell(CellType.Header, Attr.v_width("10%")).addText(""));
            for (int y = 0; y < years; ++y) {
                YSet yset = cat.getYSet(y);
                String bgc = getGradeBGC(cat, yset);
                if (cat.yearIsVoid(y)) {
                    bgc = "#c0c0c0";
                }
                Content con = new Text(cat.getNameOfADJYear(y));
                if (!cat.yearIsVoid(y) && doLink) {
                    // The link target gets the "-with-division" suffix only when collaboration is
                    // on and the category is a plan, or an index measure with divisions.
                    con = con.linkTo("../" + cat.getCodeName() + "/report" + (!cat.isPlan() && (!cat.isIndexMeasure() || !cat.hasDivisions()) || !collaboration ? "" : "-with-division") + cat.getKeyOfYear(y) + ".html");
                }
                // Each year column gets 90/years percent, using integer division. For example, 7
                // years gives 12% each (84% in all), so the columns may not fill the remaining
                // 90%.
                Container th = EdbDoc.createCell(CellType.Header, Style.v_width((90 / years) + "%")).bgc(bgc).add(con);
                if (yset.isDraft()) {
                    th.add(Text.Space).add(new Text("(案)").fgc("red"));
                }
                tr.add(th);
            }
            table.add(tr);
            {
                // Row titles come from year 0 only, so all years are assumed to share year 0's
                // item list; items enabled in other years but not in year 0 get no row.
                YSet yset = cat.getYSet(0);
                for (MItem it : yset.getItems()) {
                    if (it.isEnabled(catmode)) {
                        tr = createTableRow().add(EdbDoc.createCell(CellType.Header, Attr.v_width("10%"), new Style("white-space", "normal")).addText(it.getTitle()));
                        for (int y = 0; y < years; ++y) {
                            String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";
                            YSet set = cat.getYSet(y);
                            // A null YSet gives a blank cell. prev supplies the matching year of
                            // another category for comparison, or null when there is none.
                            Container td = EdbDoc.createCell(TextAlign.Top).bgc(bgc).add(set == null ? Text.Blank : createReportBodyContent(it, set, prev != null ? prev.getYSet(y) : null));
                            tr.add(td);
                        }
                        table.add(tr);
                    }
                }
            }
            {
                // getItemByName must find this item; a null result would throw at getTitle.
                MItem item = cat.getItemByName("情報管理活用システム");
                table.add(
                        createTableRow().add(
                                EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                createType73ArchiveInfo(cat, -1).add(new ColSpan(years), TextAlign.Left)
                        )
                );
            }
            list.add(
                    createHeading(4, title_YearlyStatus),
                    table
            );
            // The achievement table is built only when at least one achievement period is
            // requested and the category has achievements.
            if (achievements > 0 && cat.hasAchievement()) {
                table = createTable(Attr_width_100, EdbDoc.TextSize.p90);
                tr = createTableRow().add(EdbDoc.createCell(CellType.Header, Style_width_10).addText(""));
                for (int a = 0; a < achievements; ++a) {
                    ASet aset = cat.getASet(a);
                    String bgc = getLevelBGC(cat, aset);
                    if (cat.achievementIsVoid(a)) {
                        bgc = "#c0c0c0";
                    }
                    Content con = new Text(cat.getNameOfADJAchievement(a));
                    // Same integer split as the year columns, over the achievement count.
                    Container th = EdbDoc.createCell(CellType.Header, Style.v_width((90 / achievements) + "%")).bgc(bgc).add(con);
                    if (aset.isDraft()) {
                        th.add(Text.Space).add(new Text("(案)").fgc("red"));
                    }
                    tr.add(th);
                }
                table.add(tr);
                {
                    // As with years, achievement row titles come from the first ASet.
                    ASet aset = cat.getASet(0);
                    for (MItem it : aset.getItems()) {
                        if (it.isEnabled(catmode)) {
                            tr = createTableRow().add(EdbDoc.createCell(CellType.Header, Style_width_10, new Style("white-space", "normal")).addText(it.getTitle()));
                            for (int a = 0; a < achievements; ++a) {
                                String bgc = cat.achievementIsVoid(a) ? "#c0c0c0" : "white";
                                ASet set = cat.getASet(a);
                                Container td = EdbDoc.createCell(TextAlign.Top).bgc(bgc).add(set == null ? Text.Blank : createReportBodyContent(it, set, prev != null ? prev.getASet(a) : null));
                                tr.add(td);
                            }
                            table.add(tr);
                        }
                    }
                }
                list.add(
                        createHeading(4, "【" + storage.getTermTitleOfMTMP() + "全体に係る（現時点の）状況】"),
                        table
                );
            }
            return list;
        }

        @Override public boolean printChange(C cat, int year, boolean collaboration) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            Container container = createContainer(-1);
            // Divisions add their division name to the heading so that it can be told apart from
            // the parent plan.
            if (cat.isDivision()) {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】" + "(計画コード: " + cat.getCodeName() + "; " + cat.getDivisionName() + ")", false, null));
            } else {
                container.add(createHeader("取組内容等の変化状況【" + storage.getNameOfADJYear(year) + "】" + "(計画コード: " + cat.getCodeName() + ")", false, null));
            }
            if (doLink) {
                // The number 52 is passed through as given.
                container.add(createLinktoDivision().add(createLinkToHierarchy(cat, "", 52, year, collaboration, makeHistory)));
            }
            Container div = new Container(CT.Division, Attr_class_contents);
            Container table;
            table = createTable(Attr_width_100);
            table.add(
                    createTableRow().add(
                            EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
                            EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.classCode),
                            EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                    )
            );
            {
                MItem item = cat.getItemByName("中期目標");
                table.add(
                        createTableRow().add(
                                EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.code),
                                EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                        )
                );
            }
            {
                MItem item = cat.getItemByName("中期計画");
                table.add(
                        createTableRow().add(
                                EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cat.getPCodeName()),
                                EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item, year))
                        )
                );
            }
            div.add(table);
            table = createTable(Attr_width_100);
            table.add(
                    createTableHead().add(
                            createTableRow().add(
                                    EdbDoc.createCell(CellType.Header, Style_width_10).addText("計画コード"),
                                    EdbDoc.createCell(CellType.Header, Style.v_width("20%")).addText("年度計画"),
                                    EdbDoc.createCell(CellType.Header, Style.v_width("35%")).addText("年度当初の取組内容"),
                                    EdbDoc.createCell(CellType.Header, Style.v_width("35%")).addText("現在の取組内容")
                            )
                    )
            );
            Container tbody = createTableBody();
            // Prefix of an ISO-like timestamp. For a year key "2020" it gives "2020-04-01T", which
            // compares as a string against snapshot stamps, so the stamps must share this format.
            String year0401 = storage.getKeyOfYear(year) + "-04-01T";
            {
                List<String> hists = cat.retrieveContentHistory();
                // Throws on an empty history; every category shown here must have at least one
                // recorded content snapshot.
                String ts = hists.get(0);
                // The loop tests ts, not h, so ts becomes the first entry after the one that first
                // fails the test; once ts is before year0401, it stops changing. For entries in
                // ascending order, this picks the first snapshot stamped before April 1 of the
                // year, or the last entry when none is.
                for (String h : hists) {
                    if (year0401.compareTo(ts) <= 0) {
                        ts = h;
                    }
                }
                C cat0 = Category.getPast(cat, ts);
                tbody.add(createChangeYearPlans(cat0, cat, year));
            }
            // With collaboration, each division gets its own row, compared against its own
            // history.
            if (collaboration) {
                for (C d : Category.getDivisions(cat)) {
                    List<String> hists = d.retrieveContentHistory();
                    String ts = hists.get(0);
                    for (String h : hists) {
                        // Same selection rule as for the plan itself, applied to each division's
                        // own history.
                        if (year0401.compareTo(ts) <= 0) {
                            ts = h;
                        }
                    }
                    C dc0 = Category.getPast(d, ts);
                    tbody.add(createChangeYearPlans(dc0, d, year));
                }
            }
            table.add(tbody);
            div.add(table);
            div.add(createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)", TextSize.p80));

            container.add(div);
            container.add(createFooter());
            container.print(doc);
            return true;
        }

        // Compares the converted texts of both values, ignoring all whitespace.
        private boolean printChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            // Conversion runs with verbose text operations switched off, and the previous setting
            // is restored afterwards. An exception in textConversion would leave it switched off.
            boolean tov = edb.getTextOperationVerbose();
            edb.setTextOperationVerbose(false);
            // The ideographic space is removed first because "\\s" only matches ASCII whitespace;
            // without it, a change in full-width spacing alone would count as a change.
            s1 = MTextPane.textConversion(edb, s1).replaceAll("　", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("　", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            return !s1.equals(s2);
        }

        private Container createChangeYearPlans(C cat0, C cat, int year) {
            editor.getStorage();
            cat.retrieveContent();
            // Both lookups use the same year index, so the past snapshot must have a YSet for that
            // year, or the getItemDisplayValue calls fail.
            YSet yset = cat.getYSet(year), yset0 = cat0.getYSet(year);
            String bgc = cat.yearIsVoid(year) ? "#c0c0c0" : "white";
            Container tr = createTableRow();
            {
                tr.add(EdbDoc.createCell(CellType.Header).addText(cat.getCodeName()));
                if (cat.isPlan()) {
                    MItem it = yset.getItemByName("年度計画");
                    // The 年度計画 cell is marked red only when the text differs from the snapshot at
                    // the start of the year.
                    boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                    tr.add(EdbDoc.createCell(TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
                } else {
                    tr.add(
                            EdbDoc.createCell(TextAlign.Right, TextAlign.Top)
                                    .addText("(").addText(cat.getDivisionName()).addText(")")
                    );
                }
            }
            {
                MItem it = yset.getItemByName("取組内容");
                boolean change = printChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                // The left cell always shows the start-of-year text in the normal colour. Only the
                // current text on the right is marked when it differs.
                tr.add(EdbDoc.createCell(TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it)));
                tr.add(EdbDoc.createCell(TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it)));
            }
            return tr;
        }

        @Override
        public boolean printPlanChange(C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();

            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            // Only plan categories have a year plan history; anything else returns false and
            // prints nothing.
            if (cat.isPlan() == false) {
                return false;
            }
            EdbDoc.Container container = createContainer(-1);
            container.add(
                createHeader("行動計画・年度計画の変化状況 (計画コード: " + cat.getCodeName() + ")", false, null)
            );

            if (doLink) {
                container.add(
                    createLinktoDivision().add(
                        createLinkToHierarchy(cat, "", 0x34, -1, false, makeHistory),
                        createLinkToOtherMedia(0x80)
                    )
                );
            }
            Container div = new Container(CT.Division, Attr_class_contents);
            {
                Container table = EdbDoc.createTable(Attr_width_100);
                table.add(
                    EdbDoc.createTableRow().add(
                        EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
                        EdbDoc.createCell(Style_width_10, TextAlign.Center).addText(cc.classCode),
                        EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                    )
                );
                MItem item = cat.getItemByName("中期目標");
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
                        EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                    )
                );
                div.add(table);
            }
            {
                Container table = EdbDoc.createTable(Attr_width_100);
                table.add(
                    EdbDoc.createTableHead().add(
                        EdbDoc.createTableRow().add(
                            EdbDoc.createCell(CellType.Header, Style_width_10).addText("年度"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("45%")).addText("当初の行動計画"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("45%")).addText("年度計画の内容")
                        )
                    )
                );
                Container tbody = EdbDoc.createTableBody();
                List<String> histories = cat.retrieveContentHistory();
                // The last entry of the content history is taken as the baseline, the "original"
                // plan compared against; this assumes the history list is not empty.
                C cat0 = Category.getPast(cat, histories.get(histories.size() - 1));
                tbody.add(createPlanChangeYearPlans(cat0, cat, years));
                table.add(tbody);
                div.add(table
                );
            }
            div.add(
                EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)", TextSize.p80)
            );
            container.add(div);
            container.add(createFooter());
            container.print(doc);
            return true;
        }
        private boolean printPlanChange_check_change(MValue mv1, MValue mv2) {
            String s1 = getText(mv1);
            String s2 = getText(mv2);
            // Verbose text operations are switched off only for the two conversions and the
            // previous setting is restored afterwards; an exception in textConversion would leave
            // it off.
            boolean tov = edb.getTextOperationVerbose();
            edb.setTextOperationVerbose(false);
            // Both sides pass the same conversion, then lose full-width spaces and all whitespace,
            // so a difference in spacing or line breaks alone never counts as a change.
            s1 = MTextPane.textConversion(edb, s1).replaceAll("　", "").replaceAll("\\s", "");
            s2 = MTextPane.textConversion(edb, s2).replaceAll("　", "").replaceAll("\\s", "");
            edb.setTextOperationVerbose(tov);
            // True means the two plan texts differ after normalisation.
            return s1.equals(s2) == false;
        }
        private Content createPlanChangeYearPlans(C cat0, C cat, int years) {
            editor.getStorage();
            cat.retrieveContent();
            Container list = new Container();
            // Six fiscal years are always listed; year indexes 0 to 5 must be valid for both the
            // current category and the baseline.
            for (int y = 0; y < 6; ++y) {
                YSet yset = cat.getYSet(y);
                YSet yset0 = cat0.getYSet(y);
                // Void years are greyed out in every cell of the row; the change highlight below
                // only overrides the colour of the current-plan cell.
                String bgc = cat.yearIsVoid(y) ? "#c0c0c0" : "white";

                Container tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(CellType.Header).addText(cat.getNameOfJYear(y))
                );
                MItem it = yset.getItemByName("年度計画");
                // The change flag is computed for every year, but only years before the years
                // argument display it.
                boolean change = printPlanChange_check_change(yset0.getItemDisplayValue(it), yset.getItemDisplayValue(it));
                tr.add(
                    EdbDoc.createCell(TextAlign.Top).bgc(bgc).addText(yset0.getItemDisplayValue(it))
                );
                // Years at or after the years argument get an empty current-plan cell, so years
                // not yet reached show only the original plan.
                tr.add(
                    y < years
                    ? EdbDoc.createCell(TextAlign.Top).bgc(change ? "#ffe0e0" : bgc).addText(yset.getItemDisplayValue(it))
                    : EdbDoc.createCell(TextAlign.Top).bgc(bgc).addText("")
                );
                list.add(tr);
            }
            return list;
        }
        @Override
        public boolean printMextYearReport(int y) {
            // This printer produces no yearly report and always returns false.
            return false;
        }

        private EdbDoc.Content createLastUpdateDate(ZonedDateTime zdt) {
            if (zdt != null) {
                // Fractional days are truncated by ChronoUnit, so d is a whole number of days
                // between the update and the present, negative if the timestamp is later than the
                // present.
                double d = zdt.until(getPresent(), ChronoUnit.DAYS);
                // Font size shrinks 3 points per day after the first week: 7 days or less gives
                // 100% or more, 10 days gives 91%, and 24 days or more reaches the 50% floor set
                // below.
                int size = (int)(100 - (d - 7) * 3);
                if (size >= 100) {
                    size = 100;
                }
                if (size < 50) {
                    size = 50;
                }
                String date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault()));
                // Updates older than one day show only the date part before the first space;
                // recent ones keep the full string, with the space turned into a line break, in
                // bold dark red.
                if (d > 1) {
                    int n = date.indexOf(" ");
                    if (n > 0) {
                        date = date.substring(0, n);
                    }
                    return new Text(date)
                        .add(new TextSize(size + "%"))
                    ;
                } else {
                    date = getDateString(zdt.withZoneSameInstant(ZoneId.systemDefault())).replaceAll(" ", "\n");
                    return new Text(date).add(TextWeight.Bold, new TextSize(size + "%")).fgc("#800000");
                }
            } else {
                // A missing timestamp yields an empty text so the caller can still place a cell.
                return new Text("");
            }
        }

        public Content createGradeCount(GradeCount gc, boolean withDivision, boolean printManager) {
            // With this false, the undefined column is never added and the count loops below start
            // at grade 1, keeping header and count columns aligned.
            boolean printUndefined = false;

            Container contents = new Container();

            Container table = EdbDoc.createTable(Attr_width_100, TextWeight.Bold);
            Container tag_td = EdbDoc.createCell(Style.v_width("15%"), TextAlign.Center, Style_padding_2px);
            Container tag_span80 = EdbDoc.createBlock(TextSize.p80);

            Container tr = EdbDoc.createTableRow().add(
                EdbDoc.createCell(CellType.Header, Attr_width_20, Style_padding_2px).addText(withDivision ? "中期計画 / 部局等取組" : "")
            );
            {
                ArrayList<Content> l_grades = new ArrayList<>();
                if (printUndefined) {
                    // The undefined header goes straight into the row ahead of the grade list, so
                    // it stays the first column when the list is appended.
                    tr.add(
                        tag_td.duplicate().bgc(GradeBGC[0]).addText("未定義\n").add(tag_span80.duplicate().addText("(責任者承認待ちを含む)"))
                    );
                }
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[1]).addText("I …").add(tag_span80.duplicate().addText("年度計画を\n実施していない"))
                );
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[2]).addText("II …").add(tag_span80.duplicate().addText("年度計画を\n十分には実施していない"))
                );
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[3]).addText("III …").add(tag_span80.duplicate().addText("年度計画を\n十分に実施している"))
                );
                l_grades.add(
                    tag_td.duplicate().bgc(GradeBGC[4]).addText("IV …").add(tag_span80.duplicate().addText("年度計画を\n上回って実施している"))
                );
                table.add(tr.add(l_grades));
            }
            {
                tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(CellType.Header, Style_padding_2px).addText("中期計画の進捗状況 (" + gc.plans + "計画)")
                );
                for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                    tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.plan[g]));
                }
                table.add(tr);
            }
            if (withDivision) {
                tr = EdbDoc.createTableRow().add(
                    EdbDoc.createCell(CellType.Header, Style_padding_2px).addText("部局等取組の進捗状況 (" + gc.divisions + "取組)")
                );
                for (int g = printUndefined ? 0 : 1; g < 5; ++g) {
                    tr.add(tag_td.duplicate().bgc(GradeBGC[g]).addText("" + gc.division[g]));
                }
                table.add(tr);
            }
            contents.add(table);

            return contents;
        }
        @Override
        public boolean printYSummaryPrefix(int y, Config config) {
            MTMPStorage<C> sto = editor.getStorage();
            Container container = createContainer(-1);
            container.add(
                createHeader("年度計画【" + sto.getNameOfJYear(y) + "】進捗状況サマリ", false, null)
            );

            {
                if (doLink) {
                    container.add(
                        createLinktoDivision().add(
                            createLinkToHierarchy(null, sto.getNameOfJYear(y), 0x00, y, config.withDivision, makeHistory),
                            new Text(" ("),
                            createLinktoMTMP(sto.getDataDir() + "/for-directors/progress" + (!config.withDivision ? "-with-division" : "") + sto.getKeyOfYear(y) + ".html", (config.withDivision ? "−" : "＋") + "部局等取組", true),
                            new Text(")"),
                            createLinkToOtherMedia(0x80)
                        )
                    );
                }

                if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                    container.add(
                        EdbDoc.createHeading(2, "全体の進捗状況")
                    );
                    Container div = new Container(CT.Division, Attr_class_contents);
                    GradeCount gc = new GradeCount();
                    for (C cat : editor.getMaster().getTopCategories()) {
                        getGradeCount(gc, cat, y, config.withDivision);
                    }
                    div.add(
                        createGradeCount(gc, config.withDivision, true)
                    );
                    container.add(div);
                }

                container.add(
                    EdbDoc.createHeading(2, "目次")
                );
                {
                    GradeCount[] gcs = null;
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        // Five slots match the five graph field names below; more than five top
                        // categories would overflow this array.
                        gcs = new GradeCount[5];
                    }
                    Container con = EdbDoc.createListing(ListingType.Definition);
                    int ngc = 0;
                    for (C cat : editor.getMaster().getTopCategories()) {
                        MItem item = cat.getItemByName("中期目標");
                        con.add(
                            EdbDoc.createDefinitionTerm(TextWeight.Bold)
                                .add(
                                     new Text(getText(cat.getItemDisplayValue(item))).linkTo("#" + cat.getItemDisplayValue(item).getNumberOfNumberedText())));
                        if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                            GradeCount gc = new GradeCount();
                            // gcs is non-null exactly when the same selection test holds, so every
                            // counted category also fills a graph slot in order.
                            if (gcs != null) {
                                gcs[ngc++] = gc;
                            }
                            getGradeCount(gc, cat, y, config.withDivision);
                            con.add(
                                EdbDoc.createDefinitionDescription().add(createGradeCount(gc, config.withDivision, false))
                            );
                        }
                    }
                    // graph of the grade counts of the top categories, placed beside the listing
                    if (gcs != null) {
                        String year = sto.getKeyOfYear(y);
                        String graphname = "grade-count" + (config.withDivision ? "-with-division" : "") + year;
                        String[] gc_fields = new String[]{"I.教育研究等", "II.業務運営", "III.財務内容", "IV.点検・評価", "V.その他"};
                        String graphtitle = "";
                        if (config.withDivision == false) {
                            graphtitle = "中期計画の進捗状況(" + sto.getNameOfJYear(y) + ")";
                        } else {
                            graphtitle = "部局等取組の進捗状況(" + sto.getNameOfJYear(y) + ")";
                        }
                        sto.makeGradeCountGraph("for-directors/" + graphname, graphtitle, gc_fields, gcs, config.withDivision);
                        // When a graph is made, the listing is wrapped in a borderless table cell,
                        // with the images in a second cell beside it.
                        con = EdbDoc.createCell(Style_border_none).add(con);
                        Container obj = EdbDoc.createCell(Style_border_none);
                        if (config.withDivision) {
                            // The division view also shows the plan-only graph above its own; that
                            // image is the file written under the same year key when the view is
                            // without division efforts.
                            obj.add(createImageLink("../for-directors/grade-count" + year + ".png", "384", "6cm")).add(Text.NewLine);
                        }
                        obj.add(createImageLink("../for-directors/" + graphname + ".png", "384", "6cm"));
                        con = EdbDoc.createTable(Attr_width_100, TextSize.p100, Style_border_none).add(EdbDoc.createTableRow().add(con, obj));
                    }
                    container.add(con.enclosedBy(CT.Division, Attr_class_contents));
                }
            }
            container.add(createFooter());
            container.print(doc);
            newPage();
            // The summary prefix always reports false, even after printing.
            return false;
        }

        @Override
        public boolean printYSummary(int y,MMPrinter.Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            try {
                // The progress bar is sized from the category count for one of two selectors,
                // chosen by withDivision; it is reset again after the loop so a finished run
                // leaves no partial progress.
                editor.editorProgressReset(editor.getMaster().getNumberOfCategories(config.withDivision?127:123));
                int no = 0;
                for (C cat : editor.getMaster().getTopCategories()) {
                    editor.editorProgressIncrement();
                    if (!config.toBePrinted(cat))continue;
                    // A page break goes before every printed category except the first, so skipped
                    // categories never leave blank pages.
                    if (no++ > 0) newPage(true);
                    cat.retrieveContent();
                    YSet yset = cat.getYSet(y);
                    // Categories without data for year y are skipped after the page break has
                    // already been issued.
                    if (yset == null) continue;
                    MItem item = cat.getItemByName("中期目標");
                    // The numbered text of the mid-term objective serves as the anchor for the
                    // header and as the fragment of the division-view link.
                    String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
                    
                    EdbDoc.Container container = createContainer(-1);
                    container.add(createHeader("年度計画【"+cat.getNameOfJYear(y)+"】進捗状況サマリ　：　"+getText(cat.getItemDisplayValue(item)), false, anc));
                    if (doLink) {
                        container.add(createLinktoDivision().add(
                                createLinkToHierarchy(null,cat.getNameOfJYear(y),0,y,config.withDivision,makeHistory),
                                new EdbDoc.Text(" ("),                                
                                createLinktoMTMP(cat.getDataDir()+"/for-directors/progress"+(config.withDivision?"":"-with-division")+cat.getKeyOfYear(y)+".html#"+anc,(config.withDivision?"−":"＋")+"部局等取組",true),
                                new EdbDoc.Text(")"),
                                createLinkToOtherMedia(128)
                        ));
                    }
                    EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, Attr_class_contents);
                    // Grade counts are shown only when progress or executive judgement is among
                    // the selected items.
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) div.add(createGradeCount(getGradeCount(new MMPrinter.GradeCount(),cat,y,config.withDivision),config.withDivision,false));
                    
                    // The maintainer set is filled while the summary rows are built, so the
                    // directors list must be added after the table.
                    Maintainer maintainers = new Maintainer(storage);
                    div.add(
                            EdbDoc.createTable(Attr_width_100).add(
                                    createYSummaryHeaderRow(yset,config),
                                    EdbDoc.createTableBody()
                                        .add(createYSummary(cat,y,null,maintainers,config))
                            )
                    );
                    if (config.isSelectedItem("READER")) {
                        div.add(createDirectors(maintainers,"director"));
                    }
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
         * Builds the header row; column order must match the cells produced by createYSummary,
         * since both follow the same selection checks. Example: 6 selected items give wp = 100-30
         * = 70, clamped to 50.
         */
        private EdbDoc.Container createYSummaryHeaderRow(YSet yset,MMPrinter.Config config) {
            // share of the width left for the plan columns, kept between 25% and 50%
            int wp = 100 - config.s_items.size()*5;
            if (wp < 25) wp = 25;
            if (wp > 50) wp = 50;
            EdbDoc.Container con = EdbDoc.createTableRow();
            // The objective column gets 2/8 of wp and the plan columns 3/8 each, so with wp = 50
            // these are 12%, 18% and 18%; integer division drops fractions.
            con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp*2/8+"%")).addText("中期目標"));
            con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp*3/8+"%")).addText("中期計画"));
            if (config.isSelectedItem("計画コード")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width("1%"),EdbDoc.Attribute.NoWrap).addText("計画コード"));                    
            }
            if (config.isSelectedItem("年度計画")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header, jp.ac.ixteria.edb.doc.HTML.Style.v_width(wp*3/8+"%")).addText(yset.getItemByName("年度計画").getTitle()));
            }
            // The year plan column is already placed after the plan code, so it is skipped here to
            // avoid a duplicate header.
            for (MItem mi : yset.getItems()) {
                String n = mi.getName();
                if ("年度計画".equals(n)) continue;
                if (config.isSelectedItem(n)) {
                    con.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText(mi.getTitle()));
                }
            }
            if (config.isSelectedItem("担当者")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,Style_width_10).addText("担当者"));
            }
            if (config.isSelectedItem("WRITER")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("15%")).addText("WRITER"));
            }
            if (config.isSelectedItem("READER")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")).addText("READER"));
            }
            if (config.isSelectedItem("更新")) {
                con.add(EdbDoc.createCell(EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Style.v_width("5%")).addText("更新"));
            }
            return EdbDoc.createTableHead().add(con);
        }

        /**
         * Builds the table rows for one category and year, then recurses into its children,
         * divisions, special mentions and common views. The incoming row is an open row that this
         * call may extend with more cells. A category that contributes a leading cell stores it in
         * td_rowspan, and that cell is later spanned over all rows produced by the descendants.
         * Returns an empty list when the category is not printed or has no YSet for the year; the
         * caller's open row is then left pending.
         */
        private ArrayList<Content> createYSummary(C cat, int y, Container row, Maintainer maintainers, Config config) {
            ArrayList<Content> list = new ArrayList<>();
            Container td_rowspan = null;
            if (!config.toBePrinted(cat)) return list;
            cat.retrieveContent();

            cat.getCategoryClass();
            // The span for full-width header cells is two fixed columns plus one per selected
            // item, so three selected items give a span of 5.
            int fullcolsize = 2 + config.s_items.size();

            YSet yset = cat.getYSet(y);
            if (yset == null) return list;

            // Nothing is emitted for the category itself when the year is void or it is the root.
            // Its descendants are still walked below.
            if (!cat.yearIsVoid(y) && cat.parent != null) {
                if (cat.isCommonView()) {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));

                    // A pending row is flushed first so the full-width common-view row is not
                    // merged into it.
                    if (row != null) list.add(row);
                    list.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).fgc("purple").addText("《共通観点等》").addText(mv)));
                    row = null;
                } else if (cat.isIndex()) {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));

                    if (row == null) row = EdbDoc.createTableRow();
                    row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).fgc("purple").bgc("white").addText("《指標》").addText(mv));
                } else if (!cat.isYearly()) {
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));

                    // A numbered goal becomes its own full-width row. Any other goal becomes a
                    // leading cell, and the rows of its descendants continue beside it.
                    if (mv.isNumbered()) {
                        if (row != null) list.add(row);
                        row = EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize).addText(mv));
                        list.add(row);
                        row = null;
                    } else {
                        if (row == null) row = EdbDoc.createTableRow();
                        row.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(mv));
                    }
                } else {
                    if (row == null) row = EdbDoc.createTableRow();
                    int grade = 0;
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        grade = getGrade(cat, yset);
                    }
                    // The grade indexes GradeBGC, so it must stay within 0..4. It stays 0 (grey)
                    // unless a progress or board-judgement column is selected.
                    row.bgc(GradeBGC[grade]);
                    if (cat.isPlan()) {
                        row.add(EdbDoc.createCell(TextAlign.Top)
                                .add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state" + (config.withDivision ? "-with-division" : "") + ".html",
                                        cat.getItemDisplayValue(cat.getItemByName("中期計画"), y), doLink)));
                    } else {
                        // When the yearly-plan column is shown, the division name is printed there
                        // instead, so this leading cell is left empty.
                        if (config.isSelectedItem("年度計画")) {
                            row.add(EdbDoc.createCell(TextAlign.Top, TextAlign.Right).bgc("white").addText(""));
                        } else {
                            Container td = EdbDoc.createCell(TextAlign.Top, TextAlign.Right).bgc("white");
                            if (cat.isSpecialMention()) {
                                td.fgc("maroon");
                            } else if (cat.isIndexMeasure()) {
                                td.fgc("purple");
                            }
                            row.add(td.addText("(" + cat.getDivisionName() + ")"));
                        }
                    }
                    if (config.isSelectedItem("計画コード")) {
                        row.add(EdbDoc.createCell(jp.ac.ixteria.edb.doc.HTML.Attr.v_id(cat.getCodeName()), TextAlign.Center, Attribute.NoWrap)
                                .add(createLinktoMTMP(cat.getDataDir() + "/" + cat.getCodeName() + "/state.html", cat.getCodeName(), doLink)));
                    }
                    if (config.isSelectedItem("年度計画")) {
                        Content con = null;
                        if (cat.isPlan()) {
                            con = new Text(yset.getItemDisplayValue(yset.getItemByName("年度計画")));
                            if (doLink) {
                                con = con.linkTo("../" + cat.getCodeName() + "/report" + (config.withDivision ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                            }
                            con = EdbDoc.createCell(TextAlign.Top).add(con);
                        } else {
                            con = new Text(cat.getDivisionName());
                            if (doLink) {
                                // The "-with-division" report exists only for index measures that
                                // have divisions, so other non-plan categories always link to the
                                // plain report.
                                con = con.linkTo("../" + cat.getCodeName() + "/report" + ((cat.isIndexMeasure() && cat.hasDivisions() && config.withDivision) ? "-with-division" : "") + cat.getKeyOfYear(y) + ".html");
                            }
                            con = new Container(new Text("("), con, new Text(")"));
                            if (cat.isSpecialMention()) {
                                con = con.fgc("maroon");
                            } else if (cat.isIndexMeasure()) {
                                con = con.fgc("purple");
                            }
                            con = EdbDoc.createCell(TextAlign.Top, TextAlign.Right).add(con);
                        }
                        row.add(con);
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("年度計画".equals(n)) continue;
                        if (!config.isSelectedItem(n)) continue;
                        int width = mi.getWidth();
                        Container con = EdbDoc.createCell();
                        // Narrow items are centred and kept on one line, except the author item,
                        // which may wrap. Items below 40 are only centred, and wider ones are
                        // top-aligned.
                        if ((width < 20) && !"作成者".equals(n)) {
                            con.add(TextAlign.Center).add(Attribute.NoWrap);
                        } else if (width < 40) {
                            con.add(TextAlign.Center);
                        } else {
                            con.add(TextAlign.Top);
                        }
                        if (yset.isDraft()) {
                            con.add(EdbDoc.createBlock("(責任者承認待ち)", Attribute.NoWrap, TextSize.p70).fgc("red"));
                            con.addText("\n");
                        }
                        con.addText(yset.getItemDisplayValue(yset.getItemByName(n)));

                        // From version 3, when the board-judgement column is not shown, a valid
                        // board judgement is appended under the self judgement. Drafts are
                        // excluded.
                        if ("進捗状況".equals(n) && mtmpVersion >= 3 && !yset.isDraft() && !config.isSelectedItem("役員判定")) {
                            MValue mv = yset.getItemDisplayValue(yset.getItemByName("役員判定"));
                            if (mv.isValid()) {
                                con.addText("（自己判定）\n").addText(mv + "（役員会判定）");
                            }
                        }
                        if ("進捗状況".equals(n) && mtmpVersion >= 3 && grapher_enable && cat.isPlan()) {
                            con.addText("\n").add(
                                    createImageLink("../" + cat.getCodeName() + "/" + "achievement" + ".png", "3cm", "3cm"),
                                    jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,
                                    createAchievementRatioContent(cat, y));
                        }
                        row.add(con);
                    }
                    if (config.isSelectedItem("担当者")) {
                        row.add(createChargersCell(cat.dict.getObjectList(UString.class, cat.getItemByName("担当者").getPath())));
                    }
                    if (config.isSelectedItem("WRITER")) {
                        Content td_writer =
                                createWritersCell(cat.getWriters(maintainers, false))
                                .add(TextAlign.Top, TextSize.p85);
                        row.add(td_writer);
                    }
                    if (config.isSelectedItem("READER")) {
                        List<UReference> writers = new ArrayList<>();
                        // The writer list is passed only when the writer column is also shown;
                        // otherwise an empty list is used.
                        if (config.isSelectedItem("WRITER")) {
                            writers = cat.getWriters(maintainers, false);
                        }
                        Content td_readers =
                                createReadersCell(cat.getReaders(maintainers, false), maintainers, writers)
                                .add(TextAlign.Top, TextSize.p85);
                        row.add(td_readers);
                    }
                    if (config.isSelectedItem("更新")) {
                        Container td = EdbDoc.createCell(TextAlign.Center, TextAlign.Middle,
                                new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),
                                Attribute.NoWrap);
                        if (cat.yearIsFixed(y)) {
                            td.bgc("#d0d0ff");
                        }
                        td.add(createLastUpdateDate(cat.getLastUpdateY(y)));
                        row.add(td);
                    }
                    // A yearly row is always closed here, so descendants start fresh rows.
                    list.add(row);
                    row = null;
                }
            }

            ArrayList<Content> clist = new ArrayList<>();
            // A plan's pending row is flushed so that its children never continue it.
            if (cat.isPlan()) {
                if (row != null) list.add(row);
                row = null;
            }
            for (C c : Category.getChildren(cat)) {
                if (!config.toBePrinted(c)) continue;
                clist.addAll(createYSummary(c, y, row, maintainers, config));
                // The open row is kept until a child actually produces rows. This lets a skipped
                // or empty child leave the leading cells for the next child.
                if (clist.size() > 0) row = null;
            }
            for (C c : Category.getDivisions(cat)) {
                if (!config.toBePrinted(c)) continue;
                clist.addAll(createYSummary(c, y, row, maintainers, config));
                // Unlike children, each division clears the open row, even if it produced nothing.
                row = null;
            }
            if (cat.hasSpecialMentions() && config.toBePrinted(Category.getSpecialMentions(cat))) {
                if (row != null) clist.add(row);
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).fgc("maroon")
                        .addText("《特記事項》(特定の中期計画に依らない特記事項)")));
                // leading blank cell spanning all special-mention rows
                row = EdbDoc.createTableRow();
                Container td_rows = null;
                row.add(td_rows = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(""));

                // Counts every row produced by the special mentions, which becomes the rowspan of
                // the blank cell; for example, three mentions yielding one row each give a span of
                // 3.
                int rows = 0;
                for (C s : Category.getSpecialMentions(cat)) {
                    ArrayList<Content> l = createYSummary(s, y, row, maintainers, config);
                    rows += l.size();
                    clist.addAll(l);
                    row = null;
                }
                if (td_rows != null) {
                    td_rows.add(new RowSpan(rows));
                }
            }
            if (cat.hasCommonViews() && config.toBePrinted(Category.getCommonViews(cat))) {
                // A pending row is flushed before the full-width common-view header, and each
                // common view then starts with no open row.
                if (row != null) {
                    clist.add(row);
                    row = null;
                }
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1, fullcolsize, TextWeight.Bold).fgc("purple")
                        .addText("《共通の観点等》(共通の観点等に対する取組状況)")));

                for (C s : Category.getCommonViews(cat)) {
                    clist.addAll(createYSummary(s, y, null, maintainers, config));
                }
            }
            // The leading cell spans every row produced beneath this category. Its own row is not
            // counted separately because the first descendant row continues it.
            if (td_rowspan != null) {
                td_rowspan.add(new RowSpan(clist.size()));
            }
            list.addAll(clist);
            return list;
        }

        /**
         * Renders an image at the given width with a minimum width, linked to the same file in a
         * new window.
         */
        private Container createImageLink(String fn, String w, String minw) {
            return EdbDoc.createImage(fn).add(jp.ac.ixteria.edb.doc.HTML.Attr.v_width(w),
                            new jp.ac.ixteria.edb.doc.HTML.Style("min-width", minw),
                            new jp.ac.ixteria.edb.doc.HTML.Style("margin", "0px"))
                    .linkTo(fn, jp.ac.ixteria.edb.doc.HTML.Attr.Target_blank);
        }

        private Container createChargersCell(List<UString> list) {
            Container con = EdbDoc.createCell();
            // The first person is marked with "○" and every later one with "・" on a new line.
            String prefix = "○ ";
            for (UString uo : list) {
                con.addText(prefix).addText(uo.getText());
                prefix = "\n・ ";
            }
            return con;
        }

        private Content createWritersCell(List<UReference> writers) {
            Container con = EdbDoc.createCell();
            Container obj = null;
            for (UReference ur : writers) {
                // The comma is appended to the previous name before the line break, so the last
                // name never carries one.
                if (obj != null) {
                    obj.addText("，");
                    con.add(jp.ac.ixteria.edb.doc.HTML.RawText.NewLine);
                }
                obj = new Text(getCaption(ur).getMain()).add(Attribute.NoWrap);
                con.add(obj);
            }
            return con;
        }

        private Content createReadersCell(List<UReference> readers, Maintainer maintainers, List<UReference> writers) {
            // Shows a fixed director link plus all persons in charge; the lists passed in do not
            // change the output.
            Container con = EdbDoc.createCell().addText("(");
            con.add(new Text("DIRECTOR").linkTo("#director"));
            con.addText(")");
            con.addText(" + (全担当者)");
            return con;
        }
		// Print level count
		public Content createLevelCount(LevelCount lc,boolean withDivision,boolean printManager) {
			// While this is false, the undefined column and index 0 of the counts are left out, so
			// the header and data rows both start at level 1 and stay aligned.
			boolean printUndefined=false;
			Container contents=new Container();
			Container table=EdbDoc.createTable(Attr_width_100,TextWeight.Bold);
			Container tag_td=EdbDoc.createCell(Style.v_width("15%"),EdbDoc.TextAlign.Center,Style_padding_2px);
			Container tag_span80=EdbDoc.createBlock(EdbDoc.TextSize.p80);
			Container tr=EdbDoc.createTableRow().add(EdbDoc.createCell(CellType.Header,Attr_width_20,Style_padding_2px).addText(withDivision?"中期計画 / 部局等取組":""));
			ArrayList<Content> l_levels=new ArrayList<>();
			if (printUndefined) l_levels.add(tag_td.duplicate().bgc(LevelBGC[0]).addText("未定義\n").add(tag_span80.duplicate().addText("(責任者承認待ちを含む)")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[1]).addText("1 …").add(tag_span80.duplicate().addText("不十分")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[2]).addText("2 …").add(tag_span80.duplicate().addText("おおむね良好")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[3]).addText("3 …").add(tag_span80.duplicate().addText("良好")));
			l_levels.add(tag_td.duplicate().bgc(LevelBGC[4]).addText("4 …").add(tag_span80.duplicate().addText("非常に優れている")));
			table.add(tr.add(l_levels));
			tr=EdbDoc.createTableRow().add(EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("中期計画の達成状況 ("+lc.plans+"計画)"));
			// Must start at the same index as the header cells above, or the counts shift one
			// column against their labels.
			for (int g=(printUndefined)?0:1;g<5;g++) tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.plan[g]));
			table.add(tr);
			if (withDivision) {
				tr=EdbDoc.createTableRow().add(EdbDoc.createCell(CellType.Header,Style_padding_2px).addText("部局等取組の達成状況 ("+lc.divisions+"取組)"));
				for (int g=(printUndefined)?0:1;g<5;g++) tr.add(tag_td.duplicate().bgc(LevelBGC[g]).addText(""+lc.division[g]));
				table.add(tr);
			}
			contents.add(table);
			return(contents);
		}

		/** 達成状況サマリの表紙(全体の達成状況と目次)を出力する */
		@Override public boolean printASummaryPrefix(int a,Config config) {
			MTMPStorage<C> storage=editor.getStorage();
			Container container=createContainer(-1);
			container.add(createHeader("中期計画達成状況サマリ【"+storage.getNameOfJAchievement(a)+"】",false,null));
			if (doLink) container.add(
				createLinktoDivision().add(
					createLinkToHierarchy(null,storage.getNameOfJAchievement(a),0,a,config.withDivision,makeHistory),
					new Text(" ("),createLinktoMTMP(storage.getDataDir()+"/for-directors/achievement"+((!config.withDivision)?"-with-division":"")+storage.getKeyOfAchievement(a)+".html",((config.withDivision)?"−":"＋")+"部局等取組",true),new Text(")"),
					createLinkToOtherMedia(128)
				)
			);
			if (config.isSelectedItem("達成状況")) {
				container.add(EdbDoc.createHeading(2,"全体の達成状況"));
				LevelCount lc=new LevelCount();
				// One LevelCount is shared across all top categories, so this row totals every
				// category; the table of contents below uses a fresh count per category.
				for (C cat:editor.getMaster().getTopCategories()) getLevelCount(lc,cat,a,config.withDivision);
				container.add(new Container(CT.Division,Attr_class_contents).add(createLevelCount(lc,config.withDivision,true)));
			}
			container.add(EdbDoc.createHeading(2,"目次"));
			Container con=EdbDoc.createListing(ListingType.Definition);
			for (C cat:editor.getMaster().getTopCategories()) {
				MItem item=cat.getItemByName("中期目標");
				con.add(EdbDoc.createListing(ListingType.Definition,TextWeight.Bold)
					.add(new Text(getText(cat.getItemDisplayValue(item))).linkTo("#"+cat.getItemDisplayValue(item).getNumberOfNumberedText())));
				if (config.isSelectedItem("達成状況"))
					con.add(EdbDoc.createDefinitionDescription()
						.add(createLevelCount(getLevelCount(new LevelCount(),cat,a,config.withDivision),config.withDivision,false)));
			}
			container.add(con.enclosedBy(CT.Division,Attr_class_contents));
			container.add(createFooter());
			container.print(doc);
			// The cover sheet always ends with a page break so the first category summary starts
			// on its own page.
			newPage();
			return(false);
		}
		private Container createASummaryHeaderRow(YSet yset,ASet aset,Config config) {
			// Plan columns shrink by 5% per selected item, clamped to 25 to 50. For example, 4
			// items give 80, clamped to 50, so the columns are 50*2/8=12% and 50*3/8=18%. 16 items
			// give 20, raised to 25, so they are 6% and 9%, because integer division truncates.
			int wp=(100-config.s_items.size()*5);
			if (wp<25) wp=25;
			if (wp>50) wp=50;
			Container con=EdbDoc.createTableRow();
			// The columns are added in the same order that createASummary fills its cells, so
			// header and body stay aligned.
			con.add(EdbDoc.createCell(CellType.Header,Style.v_width((wp*2/8)+"%")).addText("中期目標"));
			con.add(EdbDoc.createCell(CellType.Header,Style.v_width((wp*3/8)+"%")).addText("中期計画"));
			if (config.isSelectedItem("計画コード"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("1%"),EdbDoc.Attribute.NoWrap).addText("計画コード"));
			for (MItem mi:yset.getItems()) {
				String n=mi.getName();
				if (!config.isSelectedItem(n)) continue;
				con.add(EdbDoc.createCell(CellType.Header).addText(mi.getTitle()));
			}
			for (MItem mi:aset.getItems()) {
				String n=mi.getName();
				if (!config.isSelectedItem(n)) continue;
				con.add(EdbDoc.createCell(CellType.Header).addText(mi.getTitle()));
			}
			if (config.isSelectedItem("担当者"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("10%")).addText("担当者"));
			if (config.isSelectedItem("WRITER"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("15%")).addText("WRITER"));
			if (config.isSelectedItem("READER"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("5%")).addText("READER"));
			if (config.isSelectedItem("達成状況"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("5%")).addText("達成状況"));
			if (config.isSelectedItem("更新"))
				con.add(EdbDoc.createCell(CellType.Header,Style.v_width("5%")).addText("更新"));
			return(EdbDoc.createTableHead().add(con));
		}
		@Override public boolean printASummary(int a,Config config) {
			MTMPStorage<C> storage=editor.getStorage();
			try {
				editor.editorProgressReset(editor.getMaster().getNumberOfCategories((config.withDivision)?127:0x7b));
				int no=0;
				for (C cat:editor.getMaster().getTopCategories()) {
					editor.editorProgressIncrement();
					// The progress counter advances before the filter, so skipped categories still
					// count toward the total set above.
					if (!config.toBePrinted(cat)) continue;
					// Breaks the page before every printed category except the first. The counter
					// rises before the YSet and ASet checks, so a category skipped for missing
					// data still causes a break before the next one.
					if (no++>0) newPage(true);
					// Content is loaded before any item value, YSet or ASet is read from the
					// category.
					cat.retrieveContent();
					MItem item=cat.getItemByName("中期目標"); int y=a2y(a);
					YSet yset=cat.getYSet(y); if (yset==null) continue;
					ASet aset=cat.getASet(a); if (aset==null) continue;
					// Used both as the heading anchor and as the link fragment, which matches the
					// "#" links in the summary's table of contents.
					String anc=cat.getItemDisplayValue(item).getNumberOfNumberedText();
					Container container=createContainer(-1);
					container.add(createHeader("中期計画達成状況サマリ【"+storage.getNameOfJAchievement(a)+"】　："+"　"+getText(cat.getItemDisplayValue(item)),
									false,anc));
					if (doLink) container.add(
						createLinktoDivision().add(
							createLinkToHierarchy(null,cat.getNameOfJYear(y),0,y,config.withDivision,makeHistory),
							new Text(" ("),createLinktoMTMP(cat.getDataDir()+"/for-directors/achievement"+((!config.withDivision)?"-with-division":"")+cat.getKeyOfAchievement(a)+".html#"+anc,((config.withDivision)?"−":"＋")+"部局等取組",true),new Text(")"),
							createLinkToOtherMedia(128)
						)
					);
					Container div=new Container(CT.Division,Attr_class_contents);
					if (config.isSelectedItem("達成状況"))
						div.add(createLevelCount(getLevelCount(new LevelCount(),cat,y,config.withDivision),config.withDivision,false));
					// createASummary fills this collector while building rows, so the READER list
					// below must be built after the table.
					Maintainer maintainers=new Maintainer(storage);
					div.add(EdbDoc.createTable(Attr_width_100).add(
							createASummaryHeaderRow(yset,aset,config),
							EdbDoc.createTableBody().add(createASummary(cat,a,null,maintainers,config))
					));
					if (config.isSelectedItem("READER")) div.add(createDirectors(maintainers,"director"));
					container.add(div);
					container.add(createFooter());
					container.print(doc);
				}
				editor.editorProgressReset((editor.getMaster().getNumberOfCategories((config.withDivision)?127:0x7b)));
			} catch (UTLFException ex) { edb.trace(ex); }
			return(true);
		}

    private ArrayList<EdbDoc.Content> createASummary(C cat, int a, EdbDoc.Container row, Maintainer maintainers, Config config){
      ArrayList<EdbDoc.Content> list = new ArrayList<EdbDoc.Content>();
      if(!config.toBePrinted(cat)) return list;
      EdbDoc.Container td_rowspan = null;
      cat.retrieveContent();
      cat.getCategoryClass();
      // Two fixed leading columns plus one per selected item; full-width rows span all of them.
      int fullcolsize = 2 + config.s_items.size();
  
      int y = a2y(a);
      YSet yset = cat.getYSet(y);
      if(yset == null) return list;
      ASet aset = cat.getASet(a);
      if(aset == null) return list;
  
      // Void years, void achievements and the root category produce no row of their own, but their
      // children and divisions are still printed below.
      if(cat.yearIsVoid(y) || cat.achievementIsVoid(a) || cat.parent == null){
        // the category itself gets no row; only its children are printed
      }else if(cat.isCommonView()){
        // A common-view row occupies the whole width, so any pending row is flushed before it and
        // no row is left open afterwards.
        MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
        if(row != null){list.add(row);}
        row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
          .add(new EdbDoc.Content[]{EdbDoc.createCell(1,fullcolsize,new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold}).fgc("purple")
          .addText("《共通観点等》").addText(mv)});
        list.add(row);
        row = null;
      }else if(cat.isIndex()){
        MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
        if(row == null) row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
        // The index cell stays open in the current row so its children fill the remaining columns;
        // its rowspan is set at the end.
        row.add(new EdbDoc.Content[]{td_rowspan = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top}).fgc("purple").bgc("white").addText("《指標》").addText(mv)});
      }else if(!cat.isYearly()){
        MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
        // A numbered objective is a full-width heading row; otherwise it becomes a leading cell
        // shared with its children.
        if(mv.isNumbered()){
          if(row != null) list.add(row);
          row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
            .add(new EdbDoc.Content[]{EdbDoc.createCell(1,fullcolsize,new EdbDoc.AttributeSpi[]{}).addText(mv)});
          list.add(row);
          row = null;
        }else{
          if(row == null){ row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);}
          row.add(new EdbDoc.Content[]{td_rowspan = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top}).bgc("white").addText(mv)});
        }
      }else{
        if(row == null) row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
        int level = 0;
        if(config.isSelectedItem("達成状況")){
          level = getLevel(cat,aset);
        }
        // The level indexes LevelBGC, so getLevel must return 0 to 4; level stays 0 (grey) when
        // the achievement column is not selected.
        row.bgc(LevelBGC[level]);
        if(cat.isPlan()){
          EdbDoc.Container con = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top});
          // Only the topmost plan in a chain of plans carries the linked plan text; nested plans
          // get an empty cell to keep the columns aligned.
          if(!cat.parent.isPlan()){
            con.add(new EdbDoc.Content[]{createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state"+(config.withDivision ? "-with-division" : "")+".html",cat.getItemDisplayValue(cat.getItemByName("中期計画"),y),doLink)});
          }
          row.add(new EdbDoc.Content[]{con});
        }else{
          EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Right}).bgc("white");
          if(cat.isSpecialMention()) td.fgc("maroon");
          else if(cat.isIndexMeasure()) td.fgc("purple");
          row.add(new EdbDoc.Content[]{td.addText("("+cat.getDivisionName()+")")});
        }
        if(config.isSelectedItem("計画コード")){
          row.add(new EdbDoc.Content[]{EdbDoc.createCell(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Attr.v_id(cat.getCodeName()),EdbDoc.TextAlign.Center,EdbDoc.Attribute.NoWrap}).add(new EdbDoc.Content[]{createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state.html",cat.getCodeName(),doLink)})});
        }
        for(MItem mi : yset.getItems()){
          String n = mi.getName();
          if(config.isSelectedItem(n)){
            int width = mi.getWidth();
            EdbDoc.Container con = EdbDoc.createCell(new EdbDoc.AttributeSpi[0]);
            // Narrow items (width under 20) are centred and unwrapped, except the author column,
            // which may wrap; up to 40 they are centred, wider ones are top-aligned.
            if(width < 20 && !"作成者".equals(n)) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).add(new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap});
            else if(width < 40) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center});
            else con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top});
            row.add(new EdbDoc.Content[]{con.addText(yset.getItemDisplayValue(yset.getItemByName(n)))});
          }
        }
        for(MItem mi : aset.getItems()){
          String n = mi.getName();
          // The achievement status has its own dedicated column further on, so it is skipped here
          // to avoid printing it twice.
          if("達成状況".equals(n)) continue;
          if(config.isSelectedItem(n)){
            int width = mi.getWidth();
            EdbDoc.Container con = EdbDoc.createCell(new EdbDoc.AttributeSpi[0]);
            if(width < 20  && !"作成者".equals(n)) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).add(new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap});
            else if(width < 40) con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center});
            else con.add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top});
            row.add(new EdbDoc.Content[]{con.addText(yset.getItemDisplayValue(yset.getItemByName(n)))});
          }
        }
        if(config.isSelectedItem("担当者")){
          row.add(new EdbDoc.Content[]{createChargersCell(cat.dict.getObjectList(UString.class,cat.getItemByName("担当者").getPath()))});
        }
        if(config.isSelectedItem("WRITER")){
          row.add(new EdbDoc.Content[]{createWritersCell(cat.getWriters(maintainers,false)).add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top,EdbDoc.TextSize.p85})});
        }
        if(config.isSelectedItem("READER")){
          List<UReference> writers = new ArrayList<UReference>();
          // Writers are passed only when the writer column is shown, so the reader cell can relate
          // readers to them; otherwise the list stays empty.
          if(config.isSelectedItem("WRITER")) writers = cat.getWriters(maintainers,false);
          row.add(new EdbDoc.Content[]{createReadersCell(cat.getReaders(maintainers,false),maintainers,writers).add(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Top,EdbDoc.TextSize.p85})});
        }
        if(config.isSelectedItem("達成状況")){
          EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.TextAlign.Middle,new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),EdbDoc.Attribute.NoWrap});
          if(aset.isDraft()){
            td.add(new EdbDoc.Content[]{EdbDoc.createBlock("(責任者承認待ち)",new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap,EdbDoc.TextSize.p70}).fgc("red")});
            td.addText("\n");
          }
          int l = getLevel(cat,aset);
          // Level 0 means no rating and leaves the cell blank.
          td.addText(l > 0 ? ""+l : "");
          // The graph image and ratio are only added for plans, from format version 3 on, with
          // graphing switched on.
          if(mtmpVersion >= 3 && grapher_enable && cat.isPlan()){ // for Graphing
            td.addText("\n").add(new EdbDoc.Content[]{createImageLink("../"+cat.getCodeName()+"/"+"achievement"+".png","3cm","3cm"),jp.ac.ixteria.edb.doc.HTML.RawText.NewLine,createAchievementRatioContent(cat,y)});
          }
          row.add(new EdbDoc.Content[]{td});
        }
        if(config.isSelectedItem("更新")) {
          EdbDoc.Container td = EdbDoc.createCell(new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center,EdbDoc.TextAlign.Middle,new jp.ac.ixteria.edb.doc.HTML.Style("line-height", "1"),EdbDoc.Attribute.NoWrap});
          if(cat.achievementIsFixed(a)) {
            // A fixed achievement is marked by a blue background on the update cell.
            td.bgc("#d0d0ff");
          }
          td.add(new EdbDoc.Content[]{createLastUpdateDate(cat.getLastUpdateA(a))});
          row.add(new EdbDoc.Content[]{td});
        }
        list.add(row);
        row = null;
      }
      ArrayList<EdbDoc.Content> clist = new ArrayList<EdbDoc.Content>();
      {
        // A plan never lends its pending row to its children, so it is flushed into the list
        // first.
        if(cat.isPlan()){
          if(row != null) list.add(row);
          row = null;
        }
        for(C ccat : Category.getChildren(cat)){
          if(!config.toBePrinted(ccat)) continue;
          // A pending row is handed to the first child so its cells continue that row; once any
          // child has produced output, the row has been consumed and later children start fresh.
          clist.addAll(createASummary(ccat,a,row,maintainers,config));
          if(clist.size() > 0) row = null;
        }
      }
      {
        for(C dcat : Category.getDivisions(cat)){
          if(!config.toBePrinted(dcat)) continue;          
          clist.addAll(createASummary(dcat,a,row,maintainers,config));
          // Division entries always start a new row, whether or not the previous call returned
          // anything.
          row = null;
        }
      }
      // The rowspan is only known after the children are built: the index or objective cell spans
      // one row per child entry, e.g. three child rows give rowspan 3. An empty child list yields
      // rowspan 0.
      if(td_rowspan != null) td_rowspan.add(new EdbDoc.AttributeSpi[]{new EdbDoc.RowSpan(clist.size())});
      list.addAll(clist);
      return list;
    }

    EdbCaption getCaption(UReference ur){
      EdbPerson p = edb.getPerson(MTMPCommon.reference2eid(ur));
      // Falls back to the raw reference text when the EID does not resolve to a person.
      if(p != null) return p.getCaption(67);
      EdbCaption cap = new EdbCaption(); cap.concatenate(ur.getText());
      return cap;
    }

    /**
     * Writes one page per top category, each showing code, charger, writer and reader columns for
     * the current year.
     */
    @Override
    public boolean printCharger(){
      MTMPStorage<C> storage = editor.getStorage();
      Set<String> printItems = new HashSet<String>(Arrays.asList(new String[]{"計画コード","担当者","WRITER","READER"}));
      try{
        int y = getPresentYth(editor.getMaster());
        for(C cat : editor.getMaster().getTopCategories()) {
          // The selection list names no grading item, so the grade count block below is only
          // emitted if Config adds one itself.
          Config config = new Config(127,printItems,true,null);
          cat.retrieveContent();
          YSet yset = cat.getYSet(y);
          MItem item = cat.getItemByName("中期目標");
          String anc = cat.getItemDisplayValue(item).getNumberOfNumberedText();
  
          EdbDoc.Container container = createContainer(-1);
          {
            container.add(new EdbDoc.Content[]{
              createHeader("年度計画【"+cat.getNameOfJYear(y)+"】進捗状況サマリ　：　"+getText(cat.getItemDisplayValue(item)),false,anc)
            });
            if(doLink) container.add(new EdbDoc.Content[]{
              createLinktoDivision().add(new EdbDoc.Content[]{
                createLinkToHierarchy(null,cat.getNameOfJYear(y),0,y,config.withDivision,makeHistory)
                ,new EdbDoc.Text(" (")
                ,createLinktoMTMP(cat.getDataDir()+"/for-directors/progress"+(!config.withDivision ? "-with-division" : "")+cat.getKeyOfYear(y)+".html#"+anc,(config.withDivision ? "−" : "＋")+"部局等取組",true)
                ,new EdbDoc.Text(")")
                ,createLinkToOtherMedia(128)
                ,new jp.ac.ixteria.edb.doc.HTML.RawText(" &nbsp;&nbsp;/&nbsp;&nbsp; [")
                ,createLinktoMTMP("@University/maintainer"+mtmpVersion+".html","担当者-USER",true)
                ,new EdbDoc.Text("]")
              })
            });
          }
          EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division,new EdbDoc.AttributeSpi[]{Attr_class_contents});
          if(config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) { // for Grading
            div.add(new EdbDoc.Content[]{
              createGradeCount(getGradeCount(new MMPrinter.GradeCount(),cat,y,config.withDivision),config.withDivision,false)
            });
          }
          // Maintainer data is built once per category and shared by the summary rows and the
          // director list.
          Maintainer maintainers = new Maintainer(storage);
          div.add(new EdbDoc.Content[]{
            EdbDoc.createTable(new EdbDoc.AttributeSpi[]{Attr_width_100})
            .add(new EdbDoc.Content[]{
              createYSummaryHeaderRow(yset,config)
              ,EdbDoc.createTableBody(new EdbDoc.AttributeSpi[]{})
              .add(createYSummary(cat,y,null,maintainers,config))
            })
          });
          if(config.isSelectedItem("READER")){
            div.add(new EdbDoc.Content[]{
              createDirectors(maintainers,"director")
            });
          }
          container.add(new EdbDoc.Content[]{div});
  
          container.add(new EdbDoc.Content[]{
            createFooter()
          });
          container.print(doc);

        }
        return true;
      }catch(UTLFException ex){
        edb.trace(ex);
      }
      return false;
    }
  
    @Override
    public boolean printMaintainer(){
      MTMPStorage<C> storage = editor.getStorage();
      Maintainer maintainer = Maintainer.retrieveMaintainer(storage);
      EdbDoc.Container container = createContainer(-1);
      {
        container.add(new EdbDoc.Content[]{
          createHeader("中期目標・中期計画 担当者-USER 対応表",false,null)
        });
        if(doLink) container.add(new EdbDoc.Content[]{
          createLinktoDivision()
          .add(new EdbDoc.Content[]{
            createLinkToHierarchy(null,null,0,0,false,false)
            ,createLinkToOtherMedia(128)
          })
        });
      }
      UDict dict = maintainer.maintainers;
      EdbDoc.Container thead = new EdbDoc.Container(new EdbDoc.Content[]{});
      {
        thead.add(new EdbDoc.Content[]{
          EdbDoc.createCell("担当者",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Attr.v_width("25%")})
          ,EdbDoc.createCell("USER",new EdbDoc.AttributeSpi[]{EdbDoc.CellType.Header,jp.ac.ixteria.edb.doc.HTML.Attr.v_width("75%")})
        });
      }
      EdbDoc.Container tbody = new EdbDoc.Container(new EdbDoc.Content[]{});
      for(String n : dict.getSortedKeyList()){
        EdbDoc.Container user = new EdbDoc.Container(new EdbDoc.Content[]{});
        for(UReference u : dict.getNodeObjectList(UReference.class,n)){
          // The delimiter goes between entries, so a single user gets no leading comma.
          user.delimit(new EdbDoc.Content[]{new EdbDoc.Text("，"),jp.ac.ixteria.edb.doc.HTML.RawText.NewLine});
          EdbEID eid = MTMPCommon.reference2eid(u);
          user.add(new EdbDoc.Content[]{
            new EdbDoc.Text(edb.getCaption(eid).getMain()).linkTo(EDB.createWebBrowserURL(eid),new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Attr.Target_blank,EdbDoc.Attribute.NoWrap})
          });
        }
        tbody.add(new EdbDoc.Content[]{
          EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0])
          .add(new EdbDoc.Content[]{
            EdbDoc.createCell(n,new EdbDoc.AttributeSpi[]{EdbDoc.TextWeight.Bold})
            ,EdbDoc.createCell(user,new EdbDoc.AttributeSpi[]{})
          })
        });
      }
      container.add(new EdbDoc.Content[]{
        EdbDoc.createTable(new EdbDoc.AttributeSpi[]{Attr_width_100})
        .add(new EdbDoc.Content[]{
          thead.enclosedBy(EdbDoc.CT.TableHead,new EdbDoc.AttributeSpi[]{})
          ,tbody.enclosedBy(EdbDoc.CT.TableBody,new EdbDoc.AttributeSpi[]{})
        })
        .enclosedBy(EdbDoc.CT.Division, new EdbDoc.AttributeSpi[]{Attr_class_contents})
      });
      container.add(new EdbDoc.Content[]{
        createFooter()
      });
      container.print(doc);
      return true;
    }
  
    private EdbDoc.Content createDirectors(Maintainer maintainers, String anc){
      List<UReference> directors = maintainers.getDirectors();
      EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition,new EdbDoc.AttributeSpi[]{});
      dl.add(new EdbDoc.Content[]{
        EdbDoc.createDefinitionTerm(new EdbDoc.AttributeSpi[]{jp.ac.ixteria.edb.doc.HTML.Attr.v_id(anc)}).addText("(DIRECTOR)…")
      });
      EdbDoc.Container dd = EdbDoc.createDefinitionDescription(new EdbDoc.AttributeSpi[]{EdbDoc.TextSize.p85});
      {
        EdbDoc.Container obj = null;
        for(UReference ur : directors){
          // A comma and line break go before every director except the first, so the list has no
          // trailing comma.
          if(obj != null){
            obj.addText("，");
            dd.add(new EdbDoc.Content[]{jp.ac.ixteria.edb.doc.HTML.RawText.NewLine});
          }
          obj = new EdbDoc.Text(getCaption(ur).getMain()).add(new EdbDoc.AttributeSpi[]{EdbDoc.Attribute.NoWrap});
          dd.add(new EdbDoc.Content[]{obj});
        }
        dl.add(new EdbDoc.Content[]{
          dd
        });
      }
      return dl;
    }

        @Override
        public boolean printLinkIndex(){
            MTMPStorage<C> storage = editor.getStorage();
            try{
                EdbDoc.Container container = createContainer(-1)
                .add(createHeader("中期目標・中期計画 進捗状況・実績報告 (中期計画毎)",false,null));
                //Output TOC
                container.add(EdbDoc.createHeading(2,"目次"));
                EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition);
                // Contents and table body iterate the same top categories, so every contents link
                // has a matching id in the table.
                for(C c : editor.getMaster().getTopCategories()){
                    dl.add(createLinkIndexTOC(c,0));
                }
                container.add(new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(dl));
                container.add(EdbDoc.createHeading(2,"中期目標・中期計画 進捗状況・実績報告 (中期計画毎)"));

                EdbDoc.Container thead = EdbDoc.createTableHead().add(EdbDoc.createTableRow()
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("15%")).addText("中期目標"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("20%")).addText("中期計画"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("計画コード"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("15%"),Attribute.NoWrap).addText("担当者"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("進捗状況"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("実績報告"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Attribute.NoWrap).addText("編集"))
                .add(EdbDoc.createCell(EdbDoc.CellType.Header,Style.v_width("20%"),Attribute.NoWrap).addText("編集可能ユーザ"))
                );

                EdbDoc.Container tbody = EdbDoc.createTableBody();

                // A single Maintainer instance is shared by every row and the directors section,
                // so writers are resolved against the same storage snapshot.
                Maintainer maintainers = new Maintainer(storage);

                for(C c : editor.getMaster().getTopCategories()){
                    tbody.add(createLinkIndexBody(c,null,maintainers));
                }
                container.add(new EdbDoc.Container(EdbDoc.CT.Division,Attr_class_contents).add(
                EdbDoc.createTable(Attr_width_100).add(thead).add(tbody),
                createDirectors(maintainers,"director")));

                container.add(createFooter());

                container.print(doc);
                return true;
            }
            catch(UTLFException ex){
                edb.trace(ex);
                return false;
            }
        }

        private String getLinkIndexAnchor(C cat){
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
            String name = cc.classCode;
            // The class code becomes the anchor prefix only when it is non-empty, so anchors are
            // either "code-number" or just the number. The "-sm" and "-cv" suffixes used below are
            // derived from this value and must stay in sync.
            if(TextUtility.textIsValid(name)){ name += "-"; }
            name += mv.getNumberOfNumberedText();
            return name;
        }

        private EdbDoc.Container createLinkIndexTOC(C cat,int layer)
        {
            EdbDoc.Container list = new EdbDoc.Container();
            EdbDoc.Container dt = EdbDoc.createDefinitionTerm();
            String name = getLinkIndexAnchor(cat);

            MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
            dt.add(new EdbDoc.Text(mv).linkTo("#"+name));

                //下位項目調査
                boolean hasChild = false;
                // A category's children are listed in the contents only if at least one non-yearly
                // child has a numbered objective; yearly children are skipped in this check but
                // still listed when it passes.
                for(C c : Category.getChildren(cat)){
                    if(c.isYearly()){ continue; }
                    mv = c.getItemDisplayValue(c.getItemByName("中期目標"));
                    if(mv.isNumbered()){ hasChild = true; }
                    if(hasChild){ break; }
                }
                list.add(dt);
                ArrayList<EdbDoc.Content> l_children = new ArrayList<EdbDoc.Content>();
                if(hasChild){
                    for(C c : Category.getChildren(cat)){
                        l_children.add(createLinkIndexTOC(c,layer+1));
                    }
                }
                if(cat.hasSpecialMentions()){
                    l_children.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("《特記事項》").linkTo("#"+name+"-sm")));
                }
                if(cat.hasCommonViews()){
                    l_children.add(EdbDoc.createDefinitionTerm().add(new EdbDoc.Text("《共通の観点等》").linkTo("#"+name+"-cv")));
                }
                // The nested list is emitted only when there is something under the term, which
                // avoids empty definition lists.
                if(!l_children.isEmpty()){
                    list.add(EdbDoc.createDefinitionDescription()
                    .add(EdbDoc.createListing(EdbDoc.ListingType.Definition)
                    .add(l_children)));
                }

            return list;
        }

        private List<EdbDoc.Container> createLinkIndexBody(C cat,EdbDoc.Container tr,Maintainer maintainers){
            ArrayList<EdbDoc.Container> list = new ArrayList<EdbDoc.Container>();
            EdbDoc.Container td_rowspan = null;
            // Must equal the number of header columns in printLinkIndex (eight), because heading
            // rows span the full table width.
            int fullcolsize = 8;
            String anc = getLinkIndexAnchor(cat);
            if(cat.parent==null){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                if(tr==null){ tr = EdbDoc.createTableRow(); }
                tr.add(EdbDoc.createCell(1,fullcolsize,Attr.v_id(anc),TextSize.p120,TextWeight.Bold)
                .addText(mv));
                list.add(tr); tr = null;
            }
            else if(cat.isCommonView()){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("共通観点"));
                if(tr==null){ tr = EdbDoc.createTableRow(); }
                tr.add(
                    EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).fgc("purple")
                    .addText("《共通観点等》").addText(mv));
                list.add(tr); tr = null;
            }
            else if(cat.isIndex()){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                // Index and plan rows keep their first cell open (td_rowspan) so later rows, whose
                // leading cell is omitted, line up under the remaining columns.
                if(tr==null){ tr = EdbDoc.createTableRow().bgc(GradeBGC[0]); }
                tr.add(
                    td_rowspan = EdbDoc.createCell(TextAlign.Top)
                    .fgc("purple").bgc("white")
                    .addText("《指標》").addText(mv));
            }
            else if(!cat.isYearly()){
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                // A numbered or plan row always starts fresh; any pending row from the caller is
                // emitted first rather than extended.
                if(tr!=null){ list.add(tr); tr = null; }
                if(tr==null){ tr = EdbDoc.createTableRow(); }
                if(mv.isNumbered()){ //中期目標
                    tr.add(EdbDoc.createCell(1,fullcolsize,Attr.v_id(anc),TextWeight.Bold)
                    .addText(mv));
                    list.add(tr); tr = null;
                }
                else{ //計画
                    tr.bgc(GradeBGC[0]);
                    tr.add(td_rowspan = EdbDoc.createCell(TextAlign.Top).bgc("white")
                    .addText(mv));
                }
            }
            else{
                if(tr==null){ tr = EdbDoc.createTableRow().bgc(GradeBGC[0]); }
                EdbDoc.Container td = EdbDoc.createCell(TextAlign.Top);
                    if(cat.isPlan()){
                        // Only the topmost plan in a chain of plans shows the plan text and link;
                        // nested plans leave the cell empty because the parent's text already
                        // covers them.
                        if(!cat.parent.isPlan()){
                            td.add(
                                createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state-with-division.html",
                                cat.getItemDisplayValue(cat.getItemByName("中期計画")),true));
                        }
                        else{
                            td.addText("");
                        }
                    }
                    else{
                        EdbDoc.Content con = new EdbDoc.Text(cat.getDivisionName());
                        if(cat.isSpecialMention()){ con = con.fgc("maroon"); }
                        else if(cat.isIndexMeasure()){ con = con.fgc("purple"); }
                        td.add(TextAlign.Right).bgc("white")
                        .addText("(").add(con).addText(")");
                    }
                tr.add(td);

                //計画コード
                tr.add(EdbDoc.createCell(TextAlign.Center,Attribute.NoWrap)
                .add(createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state.html",
                    cat.getCodeName(),true))
                );

                //担当者
                tr.add(createChargersCell(cat.dict.getObjectList(UString.class,cat.getItemByName("担当者").getPath())).add(TextAlign.Middle));

                //進捗状況
                tr.add(EdbDoc.createCell(TextAlign.Center,Style_padding_2px,Attribute.NoWrap).add(
                    createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state"+(cat.isPlan()||cat.isIndexMeasure()&&cat.hasDivisions() ? "-with-division" : "")+".html","進捗状況",true),
                    EdbDoc.Text.NewLine,
                    new EdbDoc.Text("("),
                    createLinktoMTMP(cat.getDataDir()+"/"+cat.getCodeName()+"/state-with-history.html","変更履歴",true),
                    new EdbDoc.Text(")")
                ));

                String today = getPresentDate();

                EdbDoc.Container tt = EdbDoc.createTable(Style.Border_none,new Style("line-height","1"));
                EdbDoc.Container tttr = null;
                // Six years are laid out two per row in a small inner table; the row reference is
                // cleared after each odd index, so y=0,1 share a row, then y=2,3, then y=4,5.
                for(int y = 0;y<6;y++){
                    if(tttr==null){
                        tt.add(tttr = EdbDoc.createTableRow());
                    }
                    EdbDoc.Content con = new EdbDoc.Text(cat.getNameOfJYear(y));
                    if(cat.yearIsVoid(y)){
                        con = con.fgc("#c0c0c0");
                    }
                    else{
                        // Report links are enabled once the date passes December of the year
                        // before the plan year: for year key 2020 the threshold string is
                        // "2019-12-00", and day 00 sorts before every real December date, so any
                        // date in that month or later compares greater. This relies on
                        // getPresentDate returning ISO-style text.
                        boolean doL = ((TextUtility.textToInteger(cat.getKeyOfYear(y))-1)+"-12-00").compareTo(today)<0; //計画年度の前年12月以降はリンクを有効にする

                        con = createLinktoMTMP(
                            cat.getDataDir()+"/"+cat.getCodeName()+"/report"+(cat.isPlan()||cat.isIndexMeasure()&&cat.hasDivisions() ? "-with-division" : "")+(cat.getKeyOfYear(y))+".html",
                            cat.getNameOfJYear(y),doL);
                    }
                    tttr.add(EdbDoc.createCell(Style.Border_none,Style_padding_2px).add(con));
                    if(y%2==1){
                        tttr = null;
                    }
                }
                // With an even year count the final row is already closed, so this only catches a
                // row left open if the count changes.
                if(tttr!=null){
                    tt.add(tttr);
                }

                tr.add(EdbDoc.createCell(TextAlign.Center,new Style("padding","0px")).add(tt));
                tr.add(EdbDoc.createCell(TextAlign.Center,Style_padding_2px,Attribute.NoWrap).add(
                new EdbDoc.Text("編集").linkTo(editor.getStorage().createEditorURL(cat.getCodeName())) ));
                //編集可能ユーザ
                tr.add(createWritersCell(cat.getWriters(maintainers,false)).add(TextAlign.Middle,TextSize.p85));
                list.add(tr); tr = null;
            }

            if(cat.isPlan()){
                // A plan whose row was not consumed by its own branch is flushed before its
                // children are rendered, so children never append cells to it.
                if(tr!=null){ list.add(tr); }
                tr = null;
            }


            ArrayList<EdbDoc.Container> clist = new ArrayList<EdbDoc.Container>();
            //中期計画を順に表示
            for(C c : Category.getChildren(cat)){
                // The pending row is passed only to the first child, which fills in its remaining
                // cells; later children start new rows. This is why tr is cleared after each call.
                clist.addAll(createLinkIndexBody(c,tr,maintainers));
                tr = null;
            }

            if(tr!=null){ list.add(tr); }
            tr = null;

            for(C c : Category.getDivisions(cat)){
                clist.addAll(createLinkIndexBody(c,null,maintainers));
            }

            if(cat.hasSpecialMentions()){
                EdbDoc.Content con = new EdbDoc.Text("《特記事項》(特定の中期計画に依らない特記事項)").fgc("maroon");
                // The id is attached only for a valid anchor, which avoids duplicate or empty ids
                // in the page.
                if(TextUtility.textIsValid(anc)){
                    con = con.add(Attr.v_id(anc+"-sm"));
                }
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).add(con)));
                tr = EdbDoc.createTableRow().bgc(GradeBGC[0]);
                EdbDoc.Container td_rows = null;
                tr.add(td_rows = EdbDoc.createCell(TextAlign.Top).bgc("white").addText(""));
                int rows = 0;
                for(C s : Category.getSpecialMentions(cat)){
                    // The first special mention shares the row that already holds the blank
                    // leading cell; that cell's rowspan is then set to the total number of rows
                    // the mentions produced.
                    List<EdbDoc.Container> l = createLinkIndexBody(s,tr,maintainers);
                    // Rows counted here must match the rows added to clist, or the blank cell
                    // would span the wrong number of table rows.
                    if(l!=null){ rows += l.size(); }
                    clist.addAll(l);
                    tr = null;
                }
                if(td_rows!=null){
                    td_rows.add(new EdbDoc.RowSpan(rows));
                }
            }

            if(cat.hasCommonViews()){
                EdbDoc.Content con = new EdbDoc.Text("《共通の観点等》(共通の観点等に対する取組状況)").fgc("purple");
                if(TextUtility.textIsValid(anc)){
                    con = con.add(Attr.v_id(anc+"-cv"));
                }
                clist.add(EdbDoc.createTableRow().add(EdbDoc.createCell(1,fullcolsize,TextWeight.Bold).add(con)));
                for(C s : Category.getCommonViews(cat)){
                    clist.addAll(createLinkIndexBody(s,null,maintainers));
                }
            }

            if(td_rowspan!=null){
                // Every row collected under this category (children, divisions, special mentions,
                // common views) sits beside the shared first cell, so its rowspan equals the
                // number of those rows; for example, three child plans with one row each give a
                // rowspan of 3.
                td_rowspan.add(new EdbDoc.RowSpan(clist.size()));
            }

            list.addAll(clist);
            return list;
        }

        class RecentChange implements Comparable<RecentChange>{
            ZonedDateTime dateTime;
            C category;
            RecentChange(ZonedDateTime dt,C cat){
                dateTime = dt;
                category = cat;
            }

            @Override
            public int compareTo(RecentChange o){
                // Ordering is newest first; ties on time are broken by code name ascending, so the
                // order stays total and stable.
                int v = -this.dateTime.compareTo(o.dateTime);
                if(v!=0){ return v; }
                return category.getCodeName().compareTo(o.category.getCodeName());
            }
        }

        @Override
        public boolean printRecentChanges(int seconds) {
            editor.getStorage();

            List<RecentChange> recentChanges = new ArrayList<>();
            // Categories without a last update time are skipped and never listed.
            for (C cat : editor.getMaster().getAllCategories(127)) {
                ZonedDateTime dt = cat.getLastUpdate();
                if (dt == null) {
                    continue;
                }
                // Counts a category as recent when fewer than seconds have passed since its last
                // update; a future timestamp gives a negative span and also counts.
                if (dt.until(getPresent(), ChronoUnit.SECONDS) < seconds) {
                    recentChanges.add(new RecentChange(dt, cat));
                }
            }

            // With nothing recent, a single page with the body "なし" is still printed, so output
            // always has a header and footer.
            if (recentChanges.size() > 0) {
                // The TreeSet orders by compareTo, so a category appears once per distinct (time,
                // code name) pair, newest first.
                for (RecentChange rc : new TreeSet<RecentChange>(recentChanges)) {
                    createRecentChanges(rc.category, seconds).print(doc);
                }
            } else {

                createContainer(-1).add(
                        // ヘッダ
                        createHeader("中期目標・中期計画 (最近の変更箇所)", false, null),
                        new Container(CT.Division, Attr_class_contents).add(
                                EdbDoc.createParagraph("なし")
                        ),
                        // フッタ
                        createFooter()
                ).print(doc);
            }

            return true;
        }

        /**
         * 最近の変更箇所のレポートを書き出す
         *
         * @param cat 計画カテゴリ
         * @param seconds この秒数以内の変更を対象とする
         * @return 書き出しオブジェクト
         */
        public Content createRecentChanges(C cat, int seconds) {
            editor.getStorage();
            cat.retrieveContent();  // 最新のコンテント取得
            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            Container container = createContainer(-1);
            container.add(
                    // ヘッダ
                    createHeader("中期目標・中期計画 (最近の変更箇所) (計画コード: " + cat.getCodeName() + ")", false, null)
            );
            // 目次へのリンク
            if (doLink) {
                container.add(
                        createLinktoDivision().add(
                                createLinkToHierarchy(cat, "最近の変更箇所", "state", 0x34, -1, true, makeHistory)
                        )
                );
            }

            Container div = new Container(CT.Division, Attr_class_contents);

            //  見出し共通
            {
                Container table = EdbDoc.createTable(Attr_width_100);
                table.add(
                        EdbDoc.createTableRow().add(
                                EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
                                EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.classCode),
                                EdbDoc.createCell(Style_width_80).addText(cc.classTitle)
                        ));
                {
                    MItem item = cat.getItemByName("中期目標");
                    table.add(
                            EdbDoc.createTableRow().add(
                                    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cc.code),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            ));
                }

                {
                    MItem item = cat.getItemByName("中期計画");
                    table.add(
                            EdbDoc.createTableRow().add(
                                    EdbDoc.createCell(CellType.Header, Style_width_10).addText(item.getTitle()),
                                    EdbDoc.createCell(Style_width_10, EdbDoc.TextAlign.Center).addText(cat.getPCodeName()),
                                    EdbDoc.createCell(Style_width_80).addText(cat.getItemDisplayValue(item))
                            ));
                }
                div.add(table);
            }

            // タイトル
            Container thead = EdbDoc.createTableHead();
            thead.add(
                    EdbDoc.createTableRow().add(
                            EdbDoc.createCell(CellType.Header, Style_width_10).addText("年度/達成状況"),
                            EdbDoc.createCell(CellType.Header, Style_width_10).addText("項目"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("40%")).addText("変更前"),
                            EdbDoc.createCell(CellType.Header, Style.v_width("40%")).addText("変更後")
                    )
            );

            Container tbody = EdbDoc.createTableBody();

            ZonedDateTime dt = cat.getLastUpdate();
            List<String> histories = cat.retrieveContentHistory();
            // The first history entry is dropped so the loop starts one step back, with the row
            // for the newest change comparing that older state against the current content; on a
            // list with no entries, remove(0) throws IndexOutOfBoundsException.
            histories.remove(0);  // 先頭の要素を除く
            for (String h : histories) {

                // Converted to the system zone only for display; the window test below works on
                // instants, so zones do not affect it.
                ZonedDateTime dt2 = dt.withZoneSameInstant(ZoneId.systemDefault());

                tbody.add(
                        EdbDoc.createTableRow().add(
                                EdbDoc.createCell(1, 4).addText(getDateString(dt2))
                        )
                );

                // Loads the category as it was at history entry h, so the row compares that older
                // state with the newer one.
                C cat0 = Category.getPast(cat, h);
                tbody.add(
                        createRecentChangeYA(cat0, cat)
                );

                cat = cat0;
                dt = ChronoUtility.ISO8601toDateTime(h);
                // An unparsable history timestamp ends the walk, since there is no time to print
                // for the next row or to test against the window.
                if (dt == null) {
                    break;  // 日時が得られない場合
                }
                // Stops once the older entry lies outside the window, but only after its own
                // change row has been printed, so the last row shown can be the first change older
                // than the limit.
                if (dt.until(getPresent(), ChronoUnit.SECONDS) > seconds) {
                    break;
                }
            }

            div.add(
                    EdbDoc.createTable(Attr_width_100).add(
                            thead,
                            tbody
                    )
            );

            div.add(
                    EdbDoc.createParagraph("背景色=赤は変化していることを示す．(プログラム抽出なので，1文字でも異なれば変化とみなされる)", TextSize.p80)
            );

            container.add(div);

            container.add(createFooter());

            return container;
        }

        private Content createRecentChange_status(
                int catmode, String name, String link, MSet set, MSet set0, String bgc
        ) {

            boolean dr = set.isDraft();
            boolean dr0 = set0.isDraft();
            Container list = new Container();

            // A row for draft status is emitted only when the draft flag itself changed; the "(案)"
            // marker is shown on whichever side was a draft.
            if (dr != dr0) {  // 案の変化
                list.add(
                        EdbDoc.createTableRow().add(
                                EdbDoc.createCell(CellType.Header).addText(name),
                                EdbDoc.createCell(CellType.Header).addText("(状態)"),
                                EdbDoc.createCell(TextAlign.Top, TextAlign.Center).bgc(bgc).add(
                                        dr0 ? new Text("(案)").fgc("red").bgc("#ffe0e0") : Text.Blank
                                ),
                                EdbDoc.createCell(TextAlign.Top, TextAlign.Center).bgc(bgc).add(
                                        dr ? new Text("(案)").fgc("red").bgc("#ffe0e0") : Text.Blank
                                )
                        )
                );
            }

            // Only items enabled for the category mode are compared; the others are never listed,
            // even when they changed.
            for (MItem it : set.getItems()) {
                if (!it.isEnabled(catmode)) {
                    continue;
                }

                String str0 = getText(set0.getItemDisplayValue(it));  // 変更前
                String str = getText(set.getItemDisplayValue(it));  // 変更後
                // Any difference in the rendered text, even a single character, produces a row,
                // which matches the note printed under the table.
                if (!str0.equals(str)) {

                    List<String> lstr0 = new ArrayList<>(Arrays.asList(str0.split("\n")));
                    List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));

                    Content con = new Text(name);

                    // The name is linked only when the link text is valid; achievement rows pass
                    // null and so are never linked.
                    if (TextUtility.textIsValid(link)) {
                        con = con.linkTo(link);
                    }
                    Container tr = EdbDoc.createTableRow().add(
                            EdbDoc.createCell(CellType.Header).add(
                                    con
                            ),
                            EdbDoc.createCell(CellType.Header).addText(it.getTitle()),
                            EdbDoc.createCell(TextAlign.Top).bgc(bgc).add(
                                    createHighlightTextContent(lstr0, lstr)
                            ),
                            EdbDoc.createCell(TextAlign.Top).bgc(bgc).add(
                                    createHighlightTextContent(lstr, lstr0)
                            )
                    );

                    list.add(tr);
                }
            }

            return list;
        }

        private Content createRecentChangeYA(C cat0, C cat) {
            editor.getStorage();
            cat.retrieveContent();  // 最新のコンテント取得

            int catmode = cat.getMode();

            Container list = new Container();

            // 年度
            for (int y = 0; y < 6; ++y) {
                list.add(
                        createRecentChange_status(
                                catmode,
                                cat.getNameOfJYear(y),
                                "../" + cat.getCodeName() + "/report" + cat.getKeyOfYear(y) + ".html",
                                cat.getYSet(y), cat0.getYSet(y),
                                cat.yearIsVoid(y) ? "#c0c0c0" : "white"
                        )
                );
            }

            // 達成度
            {
                int achs = cat.getNumberOfAchievements();
                for (int a = 0; a < achs; ++a) {
                    list.add(
                            createRecentChange_status(
                                    catmode,
                                    cat.getNameOfJAchievement(a),
                                    null,
                                    cat.getASet(a), cat0.getASet(a),
                                    cat.achievementIsVoid(a) ? "#c0c0c0" : "white"
                            )
                    );
                }
            }

            return list;

        }

        /**
         * Builds the displayed text for one side of a change: lines of lstr are shown in order,
         * and those not matched in lref get a pink background. Both lists are copied first, so the
         * caller's lists stay unchanged, and each side is called with its arguments swapped.
         */
        private Content createHighlightTextContent(List<String> lstr, List<String> lref) {
            lstr = new ArrayList<>(lstr);
            lref = new ArrayList<>(lref);

            // 行が削除された場合
            if (lstr.size() > 0 && lref.size() == 0) {
                return (new Text("《削除》").fgc("red"));
            }

            // 内容を比較
            Container con = new Container();
            while (lstr.size() > 0 && lref.size() > 0) {
                String s = lstr.remove(0);
                String r = lref.get(0);
                if (s.equals(r)) {  // 一致
                    con.addText(s);
                    lref.remove(0);

                } else if (lref.contains(s)) {  // 2行以上の削除
                    int idx = lref.indexOf(s);
                    con.addText(s);
                    for (int i = 0; i <= idx; ++i) {
                        if (lref.size() > 0) {
                            lref.remove(0);
                        }
                    }
                } else {  // 変化は単なる文字列の加除

                    con.add(new Text(s).bgc("#ffe0e0"));
                }
                // A newline goes only between lines, never after the last one.
                if (lstr.size() > 0) {
                    con.addText("\n");
                }
            }

            // 変化の行が追加された
            while (lstr.size() > 0) {

                String s = lstr.remove(0);
                con.add(new Text(s).bgc("#ffe0e0"));
                if (lstr.size() > 0) {
                    con.addText("\n");
                }
            }

            return con;
        }

        private Content createHighlightMValueContent(MValue mv1, MValue ref) {
            String str = getText(mv1);
            String sref = getText(ref);
            List<String> lstr = new ArrayList<>(Arrays.asList(str.split("\n")));
            List<String> lsref = new ArrayList<>(Arrays.asList(sref.split("\n")));
            return (createHighlightTextContent(lstr, lsref));
        }

        @Override
        public boolean printMextYearPlan(int y) {
            return false;
        }

    }


    /**
     * DOCX プリンタ
     *
     * 印刷クラス(DOCX)
     * @param <C> Category
     * @see MMPrinter
     */
    public static class DOCX<C extends Category> extends MMPrinter<C> {

        boolean A3 = false;
        boolean landscape = false;
        float charPoint = 8.0f;

        public DOCX(MTMPEditorInf<C> edt, EDB e, boolean a3, boolean ls) {
            super(edt, e);
            A3 = a3;
            landscape = ls;
        }

        /**
         * This constructor leaves A3 and landscape at false and charPoint at its default of 8.0.
         */
        public DOCX(MTMPEditorInf<C> edt, EdbPrint p) {
            super(edt, p);
        }

        public void setCharPoint(float p) {
            charPoint = p;
        }

        @Override
        public boolean is(String name) {
            return "DOCX".equals(name);
        }

        @Override
        public String getExtension() {
            return ".docx";
        }

        @Override
        protected String conversion(String text) {
            // A lone half-width or full-width period is rendered as empty text in DOCX output.
            if (".".equals(text) || "．".equals(text)) {
                return "";
            } else {
                // U+223C is replaced with U+301C; every other character passes through unchanged.
                return text.replaceAll("\u223C", "\u301C");  // "∼" を WAVE DASH に置換
            }
        }

        private MyDOCX myDOCX;
        private PrintStream ps;

        @Override
        public void open(File file) throws IOException {
            ps = EdbFile.openPrintStream(file);
            // The character size and flags are read here, so setCharPoint must be called before
            // open to take effect.
            myDOCX = new MyDOCX(charPoint, bigdigit, A3, landscape);
            doc = EdbDoc.getInstance(edb, myDOCX, ps);
            ep = EdbPrint.getInstance(edb, "STANDARD", doc);
        }

        @Override
        public void close() {
            ps.close();
        }

        @Override
        public void start(String title) {
            ep.printStart(title);
        }

        @Override
        public void end() {
            ep.printEnd();
        }

        @Override
        public void header(String title) {
        }

        @Override
        public void footer() {
        }

        @Override
        public void newPage() {
            newPage(false);
        }

        /**
         * The force flag is ignored, so every call emits a page break.
         */
        @Override
        public void newPage(boolean force) {
            ep.print(
                    EdbDoc.createNewPage()
            );
        }

        @Override
        public void setPageTitle(String title) {
        }

        @Override
        public boolean printMaster(C cat) {
            return false;
        }

        /**
         * 年度計画報告書の書き出し補助
         */
        private Content createYearReport_item(MSet mset, String name, CellAlign align1, Color bgc1, CellAlign align2, Color bgc2, Attribute... attrs) {

            MItem item = mset.getItemByName(name);
            return
                    new Container(
                            createCell(item.getTitle(), align1, bgc1).add(attrs),
                            createCell(getText(mset.getItemDisplayValue(item)), align2, bgc2).add(attrs)
                    );

        }

        // 年度計画関連のセル色
        static final int[] GradeBGC;

        static {
            GradeBGC = new int[]{
                0xf0f0f0,  // grey
                0xffe0e0,  // pink
                0xffffc0,  // yellow
                0xe0ffe0,  // green
                0xc0ffff   // cyan
            };
        }

        Color getGradeBGC(C cat, YSet yset) {
            // The grade is used directly as an index, so it must lie in 0..4; any other value
            // throws ArrayIndexOutOfBoundsException.
            return new Color(GradeBGC[getGrade(cat, yset)]);
        }

        Color getGradeBySelfBGC(C cat, YSet yset) {
            return new Color(GradeBGC[getGradeBySelf(cat, yset)]);
        }

        Color getGradeByDirectorBGC(C cat, YSet yset) {
            return new Color(GradeBGC[getGradeByDirector(cat, yset)]);
        }

        // 達成参考メモレベル関連のセル色

        static final int[] LevelBGC;

        static {
            LevelBGC = new int[]{
                0xf0f0f0,  // grey
                0xffe0e0,  // pink
                0xffffc0,  // yellow
                0xe0ffe0,  // green
                0xc0ffff   // cyan
            };
        }

        Color getLevelBGC(C cat, ASet aset) {
            // The level is used directly as an index into LevelBGC, so it must lie in 0..4.
            return new Color(LevelBGC[getLevel(cat, aset)]);
        }

        Color getLevelBySelfBGC(C cat, ASet aset) {
            return new Color(LevelBGC[getLevelBySelf(cat, aset)]);
        }

        Color getLevelByDirectorBGC(C cat, ASet aset) {
            return new Color(LevelBGC[getLevelByDirector(cat, aset)]);
        }

        // DOCXのセル補助

        private Container createCellNoBorder(int rows, int cols, CellAlign align, Color bgc) {
            // Same as createCell, except the cell is given a border of width 0.
            Container cell = EdbDoc.createCell(rows, cols, align, new CellBorder(0, null));
            // A null colour leaves the cell's default background.
            if (bgc != null) {
                cell.add(new CellBackgroundColor(bgc));
            }
            return cell;
        }

        private Container createCell(int rows, int cols, CellAlign align, Color bgc) {
            Container cell = EdbDoc.createCell(rows, cols, align);
            if (bgc != null) {
                cell.add(new CellBackgroundColor(bgc));
            }
            return cell;
        }

        private Container createCell(MMCell mmcell, Color bgc) {
            Container cell = EdbDoc.createCell(mmcell.rows, mmcell.cols, mmcell.align);
            if (bgc != null) {
                cell.add(new CellBackgroundColor(bgc));
            }
            return cell;
        }

        private Container createCell(CellAlign align, Color bgc) {
            return createCell(1, 1, align, bgc);
        }

        private Container createCell(String text, CellAlign align, Color bgc) {
            return createCell(align, bgc).addText(text);
        }

        private Container createCell(int rows, int cols, String text, CellAlign align, Color bgc) {
            return createCell(rows, cols, align, bgc).addText(text);
        }

        private Content createCell(MMCell mmcell, String text, Color bgc) {
            return createCell(mmcell, bgc).addText(text);
        }

        private Content createCellNoBorder(int rows, int cols, String text, CellAlign align, Color bgc) {
            return createCellNoBorder(rows, cols, align, bgc).addText(text);
        }

        private Container createCell(MValue mv, CellAlign align, Color bgc) {
            return createCell(getText(mv), align, bgc);
        }

        private Content createCell(int rows, int cols, MValue mv, CellAlign align, Color bgc) {
            return createCell(rows, cols, getText(mv), align, bgc);
        }
        
        /**
         * Builds two rows, the item title above its display value; the name must match an item in
         * the set.
         */
        private EdbDoc.Container createYearReport_item2(MSet mset, String name, EdbDoc.CellAlign align1, Color bgc1, EdbDoc.CellAlign align2, Color bgc2) {
            MItem item = mset.getItemByName(name);
            return new EdbDoc.Container(
                    EdbDoc.createTableRow().
                            add(createCell(item.getTitle(), align1, bgc1)),
                    EdbDoc.createTableRow().
                            add(createCell(getText(mset.getItemDisplayValue(item)), align2, bgc2))
            );
        }
        
        /**
         * Same layout as the overload above, but the value cell holds prebuilt content instead of
         * the item's display text.
         */
        private EdbDoc.Container createYearReport_item2(MSet mset, String name, EdbDoc.Container value, EdbDoc.CellAlign align1, Color bgc1, EdbDoc.CellAlign align2, Color bgc2) {
            MItem item = mset.getItemByName(name);
            return new EdbDoc.Container(
                    EdbDoc.createTableRow().
                            add(createCell(item.getTitle(), align1, bgc1)),
                    EdbDoc.createTableRow().
                            add(createCell(align2, bgc2).add(value))
            );
        }
        
        /**
         * Builds one row holding the item title and a cell for year y.
         */
        private EdbDoc.Container createYearReport_type73archive(C cat, String name, EdbDoc.CellAlign align1, Color bgc1, EdbDoc.CellAlign align2, Color bgc2, final int y) {
            EdbDoc.Container container = new EdbDoc.Container();
            final MItem item = cat.getItemByName(name);
            container.add(createCell(align1, bgc1).addText(item.getTitle()));
            // The registration link comes first and the viewing link second; each shows its URL as
            // text and also links to it.
            EdbDoc.Container cell = createCell(align2, bgc2).add(
                    new EdbDoc.Text("登録用》 "),
                    new EdbDoc.Text(cat.getType73ResourceURL(y, true)).
                            linkTo(cat.getType73ResourceURL(y, true)),
                    EdbDoc.Text.NewLine,
                    new EdbDoc.Text("閲覧用》 "),
                    new EdbDoc.Text(cat.getType73ResourceURL(y, false)).
                            linkTo(cat.getType73ResourceURL(y, false))
            );
            // list the stored documents in sorted order
            for (String d : new TreeSet<String>(
                    editor.getStorage().getListOfDocuments(
                            cat.getType73ResourcePath(y, true)))) {
                // Each document name goes on its own line, indented with two full-width spaces,
                // below the two links.
                cell.addText("\n　　" + d);
            }
            container.add(cell);
            return container;
        }
		
		@Override
		public boolean printYearReport(C cat, int y, Config config) {
			MTMPStorage<C> storage =editor.getStorage();
			final int catmode = cat.getMode();
			cat.retrieveContent();
			boolean printed = false;
			if(!cat.yearIsVoid(y)){
				MTMPCommon.CategoryClass cc = cat.getCategoryClass();
				Color grayColor = new Color(0xf0f0f0);
				YSet yset = cat.getYSet(y);
				// The grade indexes GradeBGC, so it must stay within 0 to 4; the gray initialised
				// above is always replaced here.
				int grade = getGrade(cat,yset);
				grayColor = new Color(GradeBGC[grade]);
				EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{70.0,15.0,15.0}),new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,null));
				{
					EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextSize.p150,new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,null));
					cell.add(EdbDoc.createBlock(getYearReportTitle(storage,cat,y,false)));
					// Draft sets get a red suffix after the title.
					if(yset.isDraft()) cell.add(new EdbDoc.Text(" (案)").fgc(0xff0000));
					cell.add(new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0,Color.WHITE));
					cell.add(EdbDoc.CellAlign.MiddleCenter);
					table.add(EdbDoc.createTableRow().add(
						cell,
						createYearReport_item(yset,"作成年月日",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null,new jp.ac.ixteria.edb.doc.DOCX.CellBorder(1.0,Color.BLACK))
					));
				}				
				ep.print(table);
				ep.print(myDOCX.ThinLine);
				table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{10.0,10.0,80.0}),EdbDoc.TableAlign.Center);
				{
					table.add(EdbDoc.createTableRow().add(
						createCell("項目",EdbDoc.CellAlign.MiddleCenter,grayColor),
						createCell(cc.classCode,EdbDoc.CellAlign.MiddleCenter,null),
						createCell(cc.classTitle,EdbDoc.CellAlign.MiddleBoth,null)
					));
					// Index-measure categories show the common viewpoint and index rows; other
					// categories show the goal, plan and yearly plan rows.
					if(cat.isIndexMeasure()) {
						MItem item1 = cat.getItemByName("共通観点");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cat.getItemDisplayValue("CVCODE"),EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1),EdbDoc.CellAlign.MiddleBoth,null)
						));
						item1 = cat.getItemByName("指標");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cat.getItemDisplayValue("ICODE"),EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1,y),EdbDoc.CellAlign.MiddleBoth,null)
						));
					} else {
						MItem item1 = cat.getItemByName("中期目標");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cc.code,EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1),EdbDoc.CellAlign.MiddleBoth,null)
						));
						item1 = cat.getItemByName("中期計画");
						table.add(EdbDoc.createTableRow().add(
							createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
							createCell(cat.getPCodeName(),EdbDoc.CellAlign.MiddleCenter,null),
							createCell(cat.getItemDisplayValue(item1,y),EdbDoc.CellAlign.MiddleBoth,null)
						));
						item1 = yset.getItemByName("年度計画");
						// The yearly plan row is omitted when the item is disabled for this
						// category mode.
						if(item1.isEnabled(catmode))
							table.add(EdbDoc.createTableRow().add(
								createCell(item1.getTitle(),EdbDoc.CellAlign.MiddleCenter,grayColor),
								createCell(cat.getYPCodeName(),EdbDoc.CellAlign.MiddleCenter,null),
								createCell(yset.getItemDisplayValue(item1),EdbDoc.CellAlign.MiddleBoth,null)
							));
					}
				}				
				ep.print(table);
				ep.print(myDOCX.ThinLine);
				table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{10.0,20.0,10.0,30.0,10.0,20.0}));
				table.add(EdbDoc.createTableRow().add(
					createYearReport_item(yset,"責任者",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null),
					createYearReport_item(yset,"担当部署",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleLeft,null),
					createYearReport_item(yset,"作成者",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
				));
				ep.print(table);
				ep.print(myDOCX.ThinLine);
				MItem item = yset.getItemByName("背景");
				if(item.isEnabled(catmode)) {
					ep.print(
						EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
							createYearReport_item2(yset,"背景",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
					));
					ep.print(myDOCX.ThinLine);
				}

				item = yset.getItemByName("取組内容");
				if(item.isEnabled(catmode)) {
					EdbDoc.Container table2 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0}));
					// For plans with divisions included, the division contents are appended below
					// the category's own text inside the same cell.
					if(cat.isPlan()&&config.includeDivisions) {
						EdbDoc.Container con = new EdbDoc.Container(
							new EdbDoc.Text(yset.getItemDisplayValue(item).getText()),
							createDivisionsContent(cat,y,item),
							EdbDoc.Text.NewLine
							);
						table2.add(createYearReport_item2(yset,"取組内容",con,EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null));
					} else {
						table2.add(createYearReport_item2(yset,"取組内容",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null));
					}
					ep.print(table2);
					ep.print(myDOCX.ThinLine);
				}
				// When only planning is requested, all progress and evaluation sections and the
				// archive row are left out; achievements may still print below.
				if(!config.onlyPlanning) {
					item = yset.getItemByName("取組状況");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"取組状況",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("実施事項");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"実施事項",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("進捗状況");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(20.0,new double[]{50.0,50.0})).add(
								EdbDoc.createTableRow().add(
									createYearReport_item(yset,"進捗状況",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
						)));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("判断理由");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"判断理由",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("特記事項");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"特記事項",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					item = yset.getItemByName("改善計画");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"改善計画",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					// The officer judgement item is printed only from version 3 on.
					if(mtmpVersion>=3) {
						item = yset.getItemByName("役員判定");
						if(item.isEnabled(catmode)) {
							ep.print(
									EdbDoc.createTable(new EdbDoc.TableWidth(30.0,new double[]{70.0,30.0})).add(
											EdbDoc.createTableRow().add(
											createYearReport_item(yset,"役員判定",EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
									)));
							ep.print(myDOCX.ThinLine);
						}						
					}
					item = yset.getItemByName("コメント");
					if(item.isEnabled(catmode)) {
						ep.print(
							EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
								createYearReport_item2(yset,"コメント",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
						));
						ep.print(myDOCX.ThinLine);
					}
					ep.print(
						EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{10.0,90.0})).add(
							EdbDoc.createTableRow().add(
								createYearReport_type73archive(cat,"情報管理活用システム",EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null,y)
					)));
					ep.print(myDOCX.ThinLine);
				}
				// Printed is set even when only the planning sections appeared, so divisions that
				// follow start on a new page.
				printed = true;
				// Before version 3 there are no achievement sets for years below 4, so the slot
				// formula would go negative; version 3 and later index achievement sets by year
				// directly.
				if(config.withAchievement && cat.hasAchievement() && (mtmpVersion >= 3 || y>=4)) {
					int achIndex = y; ASet aset;
					if(mtmpVersion >= 3) {
						aset = cat.getASet(achIndex);
					} else {
						// two achievement sets per year from year 4 on; prefer the later one if present
						achIndex = (y-4)*2;
						aset = cat.getASet(achIndex+1);
						// Falls back to the earlier slot when the later one is missing or empty;
						// achIndex is advanced only when the later slot is kept, so the void check
						// and the heading name the set actually printed.
						if(aset==null||aset.isEmpty()) {
							aset = cat.getASet(achIndex);
						} else {
							achIndex = achIndex+1;
						}
					}
					// A void achievement index prints nothing, not even the heading, so the
					// section disappears rather than showing empty items.
					if(!cat.achievementIsVoid(achIndex)) {
						print(EdbDoc.createParagraph().add(new EdbDoc.Text("【"+editor.getStorage().getTermTitleOfMTMP()+"全体に係る（現時点の）状況】（"+cat.getNameOfJAchievement(achIndex)+"）")));
						String[] printItems;
						if(mtmpVersion<=2) {
							printItems = new String[]{
									"実施状況",
									"自己判定",
									"判断理由",
									"向上取組",
									"断念理由",
									"優点",
									"優点根拠",
									"特色点",
									"特色点根拠",
									"改善点",
									"個性伸長",
									"個性伸長根拠",
									"理事判定",
									"コメント",
									"関連"
							};
						} else {
							printItems = new String[]{
									"達成目標",
									"達成率計画",
									"達成率実績",
									"実施状況",
									"自己判定",
									"判断理由",
									"向上取組",
									"断念理由",
									"優点",
									"優点根拠",
									"特色点",
									"特色点根拠",
									"改善点",
									"個性伸長",
									"個性伸長根拠",
									"理事判定",
									"コメント",
									"関連"
							};
						}
						for(String name: printItems) {
							item = aset.getItemByName(name);
							// Items are looked up by fixed name and must exist in the set; a
							// disabled item for this category mode is skipped along with its
							// separator line.
							if(item.isEnabled(catmode)) {
								// Choice items get a narrow two-column row of 35% width, while
								// every other item spans the full width as a title-over-body
								// block.
								if(item instanceof MCItem) {
									ep.print(
										EdbDoc.createTable(new EdbDoc.TableWidth(35.0,new double[]{50.0,50.0})).add(
											EdbDoc.createTableRow().add(
												createYearReport_item(aset,name,EdbDoc.CellAlign.MiddleCenter,grayColor,EdbDoc.CellAlign.MiddleCenter,null)
										)));
								} else {
									ep.print(
										EdbDoc.createTable(new EdbDoc.TableWidth(100.0,new double[]{100.0})).add(
											createYearReport_item2(aset,name,EdbDoc.CellAlign.TopLeft,grayColor,EdbDoc.CellAlign.TopBoth,null)
									));
								}
								ep.print(myDOCX.ThinLine);
							}
						}
					}
				}
			}
			// Divisions are printed after the parent, each recursively with its own divisions, and
			// each starts on a new page only if something was already printed.
			for(C d: Category.getDivisions(cat)) {
				// Divisions with a void year or excluded by the config are skipped and do not set
				// printed.
				if(d.yearIsVoid(y) || !config.toBePrinted(d)) continue;
				if(printed) newPage();
				print(new EdbDoc.Text(getYearReportTitle(storage,d,y,true)));
				// Flushes the buffered title before recursing so it lands ahead of the division's
				// own tables.
				myDOCX.flush();
				printYearReport(d, y, config);
				printed = true;
			}
			// True if this category or any division produced output; a void year with no printable
			// divisions returns false.
			return printed;
		}

		private void printCategoryHierarchy(C cat, boolean withCharger) {
			MTMPCommon.CategoryClass cc = cat.getCategoryClass();
			Color grayColor = new Color(0xf0f0f0);
			// Five width weights; the 1,2 cells below span the last two columns, so every row
			// fills all four data columns.
			EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100, 10, 10, 70, 10));
			ArrayList<MTMPCommon.CategoryClass> cclist = new ArrayList<>();
			// Walks from the parent up to the root; the root itself (parent == null) is skipped,
			// and inserting at index 0 puts the outermost ancestor first so rows read top-down.
			for (C cat0 = Category.getParent(cat); cat0 != null; cat0 = Category.getParent(cat0)) {
				if (cat0.parent != null) cclist.add(0, cat0.getCategoryClass());
			}
			for (MTMPCommon.CategoryClass c : cclist) {
				String itname = "項目";
				// Levels 0 to 3 get specific labels; any deeper level keeps the generic label set
				// above.
				switch (c.level) {
				case 0:
					itname = "分野";
					break;
				case 1:
					itname = "大項目";
					break;
				case 2:
					itname = "中項目";
					break;
				case 3:
					itname = "小項目";
					break;
				default:
					break;
				}
				table.add(EdbDoc.createTableRow().add(createCell(itname, EdbDoc.CellAlign.MiddleCenter, grayColor),
						createCell(c.classCode, EdbDoc.CellAlign.MiddleCenter, null),
						createCell(1, 2, c.classTitle, EdbDoc.CellAlign.MiddleBoth, null)));
			}
			MItem item;
			if (cat.isIndexMeasure()) {
				item = cat.getItemByName("共通観点");
				table.add(EdbDoc.createTableRow().add(createCell(item.getTitle(), EdbDoc.CellAlign.MiddleCenter,
						grayColor), createCell(cat.getItemDisplayValue("CVCODE"), EdbDoc.CellAlign.MiddleCenter,
						null), createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null)));
				item = cat.getItemByName("指標");
				table.add(EdbDoc.createTableRow().add(createCell(item.getTitle(), EdbDoc.CellAlign.MiddleCenter,
						grayColor), createCell(cat.getItemDisplayValue("ICODE"), EdbDoc.CellAlign.MiddleCenter,
						null), createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null)));
			} else {
				EdbDoc.Container row = EdbDoc.createTableRow();
				item = cat.getItemByName("中期目標");
				row.add(createCell("小項目", EdbDoc.CellAlign.MiddleCenter, grayColor));
				row.add(createCell(cc.code, EdbDoc.CellAlign.MiddleCenter, null));
				// With a charger column the objective cell no longer spans, leaving the last
				// column for the department header, which lines up with the department value in
				// the next row.
				if (withCharger) {
					row.add(createCell(cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
					row.add(createCell("担当部署", EdbDoc.CellAlign.MiddleCenter, grayColor));
				} else {
					row.add(createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
				}
				table.add(row);
				row = EdbDoc.createTableRow();
				item = cat.getItemByName("中期計画");
				row.add(createCell(item.getTitle(), EdbDoc.CellAlign.MiddleCenter, grayColor));
				row.add(createCell(cat.getPCodeName(), EdbDoc.CellAlign.MiddleCenter, null));
				if (withCharger) {
					row.add(createCell(cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
					// take the department from the latest year that has a valid one
					MValue mv = null;
					// Scans year sets 5 down to 0 and stops at the first valid department; if none
					// is valid, mv keeps the last non-null value seen, or null when no year has
					// the item.
					for (int y = 5; y >= 0; y--) {
						YSet yset = cat.getYSet(y);
						if (yset != null) {
							item = yset.getItemByName("担当部署");
							if (item != null) {
								mv = yset.getItemDisplayValue(item);
								if (mv != null && mv.isValid()) break;
							}
						}
					}
					row.add(createCell(mv, EdbDoc.CellAlign.MiddleCenter, null));
				} else {
					row.add(createCell(1, 2, cat.getItemDisplayValue(item), EdbDoc.CellAlign.MiddleBoth, null));
				}
				table.add(row);
			}

			ep.print(table);
		}

		private EdbDoc.Content createAchievementHeaderCell(MMCell mmcell, MSet set, String name, Color bgc) {
			String text = name;
			if (set != null) {
				MItem it = set.getItemByName(name);
				if (it != null) text = it.getTitle();
			}
			return createCell(mmcell, bgc).addText(text);
		}

		private EdbDoc.Content createAchievementHeaderRow(MMRow header, MSet set, Color bgc) {
			EdbDoc.Container row = EdbDoc.createTableRow();
			// The first header cell ignores the set, so its text is always the cell's own name
			// rather than an item title.
			row.add(createAchievementHeaderCell(header.cells[0], null, header.cells[0].name, bgc));
			for (int i = 1; i < header.cells.length; i++) {
				MMCell mmcell = header.cells[i];
				row.add(createAchievementHeaderCell(mmcell, set, mmcell.name, bgc));
			}
			return row;
		}

		private EdbDoc.Content createAchievementCell(MMCell mmcell, String prefix, MSet set, String name,
				int catmode, Color bgc) {
			EdbDoc.Container cell = createCell(mmcell, bgc);
			// Only sizes above 100 get an explicit percentage; 100 or less uses the default size.
			if (mmcell.fontsize > 100f) {
				cell.add(new EdbDoc.TextSize(TextUtility.textFromReal(1, mmcell.fontsize) + "%"));
			}
			if (TextUtility.textIsValid(prefix)) cell.addText(prefix + "\n");
			if (set != null) {
				MItem it = set.getItemByName(name);
				// Items disabled for this category mode are left blank, though the prefix is still
				// written.
				if (it != null && it.isEnabled(catmode)) {
					MValue mv = set.getItemDisplayValue(it);
					cell.addText(getText(mv));
					// An empty or invalid value gets two line breaks so the cell keeps some height
					// in the document.
					if (mv == null || !mv.valueIsValid()) {
						cell.add(EdbDoc.RawText.NewLine, EdbDoc.RawText.NewLine);
					}
				}
			}
			return cell;
		}

		/**
		 * Builds three stacked tables for the achievement sheet: the level criteria, the grade
		 * legend and the field guidance, separated by thin lines.
		 */
		private EdbDoc.Container createAchievementDescription(C cat) {
			Color grayColor = new Color(0xF0F0F0);
			var table = AchievementSheet2_description1;
			// Version 3 and above choose the sheet by whether the category is for NIAD; older
			// versions keep the version 2 sheet.
			if (this.mtmpVersion >= 3) {
				table = cat.isForNIAD() ? AchievementSheet3_ERSI_description1 : AchievementSheet3_Management_description1;
			}
			// Column widths 5, 15, 30 and 50 add up to 100, split across 74 percent of the page,
			// so row cells are expected to match these four columns.
			var t1 = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {new EdbDoc.TableWidth(74.0, new double[] {5.0, 15.0, 30.0, 50.0}), EdbDoc.TableAlign.Left});
			var row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
			for (var cell : table.header.cells) {
				row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.MiddleCenter, grayColor)});
			}
			t1.add(new EdbDoc.Content[] {row});
			for (var r : table.contents) {
				row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
				// First cell's level picks its background from LevelBGC, so level must be 0..4 or
				// the lookup throws ArrayIndexOutOfBoundsException; later cells get no fill.
				row.add(new EdbDoc.Content[] {createCell(r.cells[0].rows, r.cells[0].cols, r.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(LevelBGC[r.cells[0].level]))});
				for (var i = 1; i < r.cells.length; i++) {
					var cell = r.cells[i];
					row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.TopLeft, null)});
				}
				t1.add(new EdbDoc.Content[] {row});
			}
			// 度数の対応（Grade)のテーブル
			table = AchievementSheet_description2;
			var t2 = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {new EdbDoc.TableWidth(25.0, new double[] {40.0, 60.0}), EdbDoc.TableAlign.Left});
			row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
			for (var cell : table.header.cells) {
				row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.MiddleCenter, grayColor)});
			}
			t2.add(new EdbDoc.Content[] {row});
			for (var r : table.contents) {
				row = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
				// Grade rows index GradeBGC by the first cell's level, so levels above 4 or below
				// 0 throw here as well.
				row.add(new EdbDoc.Content[] {createCell(r.cells[0].rows, r.cells[0].cols, r.cells[0].name, EdbDoc.CellAlign.MiddleCenter, new Color(GradeBGC[r.cells[0].level]))});
				for (var i = 1; i < r.cells.length; i++) {
					var cell = r.cells[i];
					row.add(new EdbDoc.Content[] {createCell(cell.rows, cell.cols, cell.name, EdbDoc.CellAlign.TopLeft, null)});
				}
				t2.add(new EdbDoc.Content[] {row});
			}
			// 説明用のテーブル
			var table2 = EdbDoc.createTable(new EdbDoc.AttributeSpi[] {new EdbDoc.TableWidth(100.0, new double[] {100.0}), new jp.ac.ixteria.edb.doc.DOCX.CellBorder(0.0, Color.WHITE)});
			var row2 = EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]);
			// Only version exactly 2 gets the second-period wording with a bordered cell; every
			// other version, including 1, gets the third-period text without borders.
			if (this.mtmpVersion == 2) {
				row2.add(new EdbDoc.Content[] {createCell(1, 1, "項目の説明\n【年度ごとの状況】\n　・「実施した事項」以外の項目は進捗状況管理システムから転記（平成25年度実績まで）しています。\n　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n\n【第２期中期目標期間（平成22〜27年度）全体に係る（現時点の）状況）\n　・「自己判定」は左記の基準を参考に４段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。（達成状況報告書では，３段階判定ですが，評価では４段階で判定されます）\n　・自己判定が１〜３の場合は，「判定を「４：非常に優れている」にするために取り組むべきこと」を具体的に入力してください。\n　・自己判定を４にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成22年度〜27年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n　・「根拠資料」には，資料名またはURLを入力してください。\n　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n\n「評価担当理事による判定」「コメント」は，調査票への回答を受けて判定いたします。", EdbDoc.CellAlign.TopLeft, null)});
			} else {
				row2.add(new EdbDoc.Content[] {createCellNoBorder(1, 1,
					"項目の説明\n"
						+ "【年度ごとの状況】\n"
						+ "　・「実施した事項」以外の項目は進捗状況管理システムから転記（令和元年度実績まで）しています。\n"
						+ "　・「実施した事項」には，主な取組を箇条書きで簡潔に記載してください。\n"
						+ "　・「実施状況のまとめ」には，６年間の実施状況を記載してください。\n\n"
						+ "【第３期中期目標期間（平成28〜令和3年度）全体に係る（現時点の）状況）\n"
						+ "　・「自己判定」は左記の基準を参考に３段階で判定してください。年度計画の進捗状況とは観点が異なることに注意してください。\n"
						+ "　・自己判定が１〜２の場合は，「判定を「３：中期計画を実施し，優れた実績を上げている」にするために取り組むべきこと」を具体的に入力してください。\n"
						+ "　・自己判定を３にできない場合は，できない理由を「自己判定以上の評価が望めない理由」に具体的に入力してください。\n"
						+ "　・「優れた点」「特色ある点」「改善を要する点」「個性の伸長に向けた取組」については，平成28年度〜令和3年度６年間で実施した取組を入力してください。実施年度がわかるよう配慮してください。\n"
						+ "　・「根拠資料」には，資料名またはURLを入力してください。\n"
						+ "　・「現況調査／研究業績との関連」には，関連する学部・研究科・センター等と，現況調査の関係する観点名または研究業績の番号及び研究テーマを記載してください。\n\n"
						+ "「役員会による判定」「役員会コメント」は，調査票への回答を受けて判定いたします。",
					EdbDoc.CellAlign.TopLeft, null)});
			}
			table2.add(new EdbDoc.Content[] {row2});
			table2.add(new EdbDoc.Content[] {EdbDoc.createTableRow(new EdbDoc.AttributeSpi[0]).add(new EdbDoc.Content[] {createCellNoBorder(1, 1, "【成果等】を記入する際の留意点\n"
							+ "　・「・・・した結果，〜に繋がった」「○が増加した」など具体的な成果（何が，どうなったか）を入れてください。\n"
							+ "　・成果が客観的に確認できる経年変化等の根拠資料が必要となります。（資料までは，現時点では求めません）\n"
							+ "　・「特色ある点」には，ユニークな取組のほかに，結果的に十分な成果が出ていなくても，先進的な取組や戦略性が高い目標・計画に係る取組も含みます。",
						EdbDoc.CellAlign.TopLeft, null)})});
			return new EdbDoc.Container(
				new EdbDoc.Content[] {t1,
					MyDOCX.ThinLine,
					t2,
					MyDOCX.ThinLine,
					table2
				}
			);
		}

        @Override
        public boolean printAchievement(C cat, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();

            Color devBGColor = new Color(0xF0F0F0);

            // Only these kinds get their title here. Divisions get theirs from the parent's
            // division loop before the recursive call, so it is not printed twice.
            if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                print(new EdbDoc.Text(getAchievementTitle(storage, cat)));
                myDOCX.flush();
            }

            printCategoryHierarchy(cat, true);
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 個性化の取組の有無
            //////////////////////////////////////////////////////////////////////

            MMTable mmTable;

            mmTable = AchievementSheet_table0;
            if (cat.hasAchievement()) {
                // A narrow table (total width 20) aligned left. The second cell is a mark when
                // hasIndividualityAction is true and empty otherwise.
                ep.print(EdbDoc.createTable(new EdbDoc.TableWidth(20.0, mmTable.makeWidthArray()), EdbDoc.TableAlign.Left)
                        .add(EdbDoc.createTableRow()
                                .add(createCell(mmTable.header.cells[0], mmTable.header.cells[0].name, devBGColor))
                                .add(createCell(mmTable.header.cells[1], hasIndividualityAction(cat) ? "○" : "", null))
                        ));
            }
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 年度毎の表
            //////////////////////////////////////////////////////////////////////

            mmTable = AchievementSheet_table1;
            ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
            ep.print(myDOCX.ThinLine);
            EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
            {
                YSet yset0 = cat.getYSet(0);
                table.add(createAchievementHeaderRow(mmTable.header, yset0, devBGColor));
                MMRow mmRow = mmTable.contents.get(0);
                // The per-year table always has exactly six rows, whatever the category holds, so
                // getYSet must accept indices 0 to 5.
                for (int y = 0; y < 6; y++) {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    final YSet yset = cat.getYSet(y);
                    // A void year overrides the grade colour for the name cell with grey.
                    Color bgc = getGradeBGC(cat, yset);
                    if (cat.yearIsVoid(y)) {
                        bgc = devBGColor;
                    }
                    EdbDoc.Container cell = createCell(mmRow.cells[0], bgc);
                    cell.addText(cat.getNameOfJYear(y));
                    if (yset.isDraft()) {
                        cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                    }
                    row.add(cell);
                    // In a void year every data cell is grey, except the 進捗状況 column, which keeps
                    // the grade colour computed above, or grey if the year is void.
                    Color bgc1 = cat.yearIsVoid(y) ? devBGColor : null;
                    for (int i = 1; i < mmRow.cells.length; i++) {
                        MMCell mmcell = mmRow.cells[i];
                        Color bgc2 = bgc1;
                        if (mmcell.name.equals("進捗状況")) {
                            bgc2 = bgc;
                        }
                        row.add(createAchievementCell(mmcell, "", yset, mmcell.name, catmode, bgc2));

                    }
                    table.add(row);
                }
            }
            ep.print(table);
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 全体に係る状況の表
            //////////////////////////////////////////////////////////////////////

            if (cat.hasAchievement()) {

                ASet aset0 = cat.getASet(0);

                // Version 3 layouts apply only to plan categories. All other cases, including
                // version 3 non-plans, use the v2 layout.
                mmTable = (mtmpVersion >= 3 && cat.isPlan()) ? AchievementSheet_table2_v3 : AchievementSheet_table2_v2;

                // This writes the title into a shared static table. It is rebuilt on every call
                // from the storage's term title, so it stays current across storages.
                mmTable.title = "【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】";
                ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
                ep.print(myDOCX.ThinLine);

                // The same count drives both the overall table and the director/evidence table, so
                // their rows line up one to one.
                int achs = cat.getNumberOfAchievements();
                {
                    EdbDoc.Container table1 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                    table1.add(createAchievementHeaderRow(mmTable.header, aset0, devBGColor));
                    MMRow mmRow = mmTable.contents.get(0);
                    for (int a = 0; a < achs; a++) {
                        EdbDoc.Container row1 = EdbDoc.createTableRow();

                        final ASet aset = cat.getASet(a);
                        Color bgc = getLevelBGC(cat, aset);
                        if (cat.achievementIsVoid(a)) {
                            bgc = devBGColor;
                        }
                        EdbDoc.Container cell = createCell(mmRow.cells[0], bgc);
                        cell.addText(cat.getNameOfJAchievement(a));
                        if (aset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row1.add(cell);

                        bgc = cat.achievementIsVoid(a) ? devBGColor : null;
                        for (int i = 1; i < mmRow.cells.length; i++) {
                            MMCell mmcell = mmRow.cells[i];
                            Color bgc2 = bgc;
                            // The self-judgement column is always coloured by its level, even when
                            // the achievement is void.
                            if (mmcell.name.equals("自己判定")) {
                                bgc2 = getLevelBySelfBGC(cat, aset);
                            }
                            row1.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc2));
                        }
                        table1.add(row1);
                    }
                    ep.print(table1);
                }
                ep.print(myDOCX.ThinLine);

                //////////////////////////////////////////////////////////////////////
                // 理事判定と根拠資料の表
                {

                    mmTable = AchievementSheet_table3;

                    ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(mmTable.title)));
                    ep.print(myDOCX.ThinLine);

                    EdbDoc.Container table2 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                    table2.add(createAchievementHeaderRow(mmTable.header, aset0, devBGColor));
                    for (int a = 0; a < achs; a++) {
                        EdbDoc.Container row2 = EdbDoc.createTableRow();
                        // Row 0 of the layout is the judgement row and row 1 is the evidence row.
                        // Each achievement produces two table rows.
                        MMRow mmRow2 = mmTable.contents.get(0);

                        MMCell mmcell = mmRow2.cells[0];
                        final ASet aset = cat.getASet(a);
                        Color bgc = getLevelBGC(cat, aset);
                        if (cat.achievementIsVoid(a)) {
                            bgc = devBGColor;
                        }
                        EdbDoc.Container cell = createCell(mmcell, bgc);
                        cell.addText(cat.getNameOfJAchievement(a));
                        if (aset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row2.add(cell);

                        bgc = cat.achievementIsVoid(a) ? devBGColor : null;
                        for (int i = 1; i < mmRow2.cells.length; i++) {
                            mmcell = mmRow2.cells[i];
                            Color bgc2 = bgc;
                            // The director-judgement column is always coloured by its level, like
                            // the self-judgement column above.
                            if (mmcell.name.equals("理事判定")) {
                                bgc2 = getLevelByDirectorBGC(cat, aset);
                            }
                            row2.add(createAchievementCell(mmcell, "", aset, mmcell.name, catmode, bgc2));
                        }
                        table2.add(row2);

                        // 根拠資料
                        mmRow2 = mmTable.contents.get(1);
                        row2 = EdbDoc.createTableRow();
                        for (int i = 0; i < mmRow2.cells.length; i++) {
                            mmcell = mmRow2.cells[i];
                            // A null template cell means no cell is emitted there, leaving the
                            // slot to a neighbouring cell that spans it.
                            if (mmcell == null) {
                                continue;
                            }
                            // Here bgc is only grey for a void achievement, or null. Level
                            // colouring does not apply to evidence rows.
                            row2.add(createAchievementCell(mmcell, "【根拠資料】", aset, mmcell.name, catmode, bgc));
                        }
                        table2.add(row2);
                    }
                    ep.print(table2);
                    ep.print(myDOCX.ThinLine);
                }

                // 関連の表: 最後の有効な値まで後ろから辿る
                {
                    mmTable = AchievementSheet_table4;
                    EdbDoc.Container table1 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, mmTable.makeWidthArray()));
                    {
                        EdbDoc.Container row2 = EdbDoc.createTableRow();
                        row2.add(createAchievementHeaderCell(mmTable.header.cells[0], aset0, mmTable.header.cells[0].name, devBGColor));
                        EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleBoth, null);
                        // This scans from the last achievement down to the first. It skips null
                        // sets and items that are absent or disabled for this mode. The text of
                        // each remaining value is appended, and the scan stops after the first
                        // valid one. Invalid later values therefore also appear before the valid
                        // value. With no valid value, the text of all enabled values is appended.
                        for (int a = cat.getNumberOfAchievements() - 1; a >= 0; a--) {
                            final ASet aset = cat.getASet(a);
                            if (aset == null) {
                                continue;
                            }
                            MItem it = aset.getItemByName(mmTable.header.cells[1].name);
                            if (it == null || !it.isEnabled(catmode)) {
                                continue;
                            }
                            MValue mv = aset.getItemDisplayValue(it);
                            cell.addText(getText(mv));
                            if (mv != null && mv.isValid()) {
                                break;
                            }
                        }
                        row2.add(cell);
                        table1.add(row2);

                    }
                    ep.print(table1);
                    ep.print(myDOCX.ThinLine);
                }

            }

            ep.print(createAchievementDescription(cat).add(EdbDoc.TextSize.p80));
            ep.print(myDOCX.ThinLine);

            //////////////////////////////////////////////////////////////////////
            // 内訳
            //////////////////////////////////////////////////////////////////////
            for (C d : Category.getDivisions(cat)) {
                // Divisions not selected by config are skipped along with their whole subtree,
                // since recursion happens only below this check.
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

        @Override
        public boolean printOutput(C cat, int years, int achievements, Config config) {
            MTMPStorage<C> storage = editor.getStorage();
            cat.retrieveContent();
            int catmode = cat.getMode();
            cat.getCategoryClass();

            Color devBGColor = new Color(0xF0F0F0);

            if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                print(new EdbDoc.Text(getOutputTitle(storage, cat, years)));
                myDOCX.flush();
            }

            printCategoryHierarchy(cat, true);
            ep.print(myDOCX.ThinLine);

            {
                // Column 0 takes 10% and the rest share 90% equally. For example, years = 6 gives
                // 15.0 per column. A years value of 0 leaves only the label column; achievements
                // follows the same rule below.
                double w[] = new double[years + 1];
                w[0] = 10.0;
                for (int y = 0; y < years; y++) {
                    w[y + 1] = 90.f / years;
                }
                ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text(title_YearlyStatus)));
                ep.print(myDOCX.ThinLine);
                EdbDoc.Container table = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, w));
                {
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    row.add(EdbDoc.BlankCell);
                    for (int y = 0; y < years; y++) {
                        final YSet yset = cat.getYSet(y);
                        final int grade = getGrade(cat, yset);
                        // getGrade must return 0 to 4 to index GradeBGC. Any other value throws
                        // ArrayIndexOutOfBoundsException.
                        Color bgc = new Color(GradeBGC[grade]);
                        EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgc);
                        cell.addText(cat.getNameOfADJYear(y));
                        if (yset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row.add(cell);
                    }
                    table.add(row);
                }
                ep.print(myDOCX.ThinLine);
                // The item rows follow the items of year 0. Each later year is looked up by that
                // same MItem, so all years are assumed to share one item list.
                for (MItem it : cat.getYSet(0).getItems()) {
                    if (!it.isEnabled(catmode)) {
                        continue;
                    }
                    EdbDoc.Container row = EdbDoc.createTableRow();
                    row.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, devBGColor));
                    for (int y = 0; y < years; y++) {
                        final YSet yset = cat.getYSet(y);
                        row.add(createCell(yset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table.add(row);
                }
                ep.print(table);
                ep.print(myDOCX.ThinLine);
            }

            // The achievement table is printed only when both a positive count is requested and
            // the category has achievements.
            if (achievements > 0 && cat.hasAchievement()) {
                double w[] = new double[achievements + 1];
                w[0] = 10.0;
                for (int a = 0; a < achievements; a++) {
                    w[a + 1] = 90.f / achievements;
                }
                ep.print(EdbDoc.createParagraph().add(new EdbDoc.Text("【" + editor.getStorage().getTermTitleOfMTMP() + "全体に係る（現時点の）状況】")));
                ep.print(myDOCX.ThinLine);
                EdbDoc.Container table1 = EdbDoc.createTable(new EdbDoc.TableWidth(100.0, w));
                {
                    EdbDoc.Container row1 = EdbDoc.createTableRow();
                    row1.add(EdbDoc.BlankCell);
                    for (int a = 0; a < achievements; a++) {
                        final ASet aset = cat.getASet(a);
                        int level = getLevel(cat, aset);
                        // The level indexes the same five-colour table as grades, so it must also
                        // lie in 0 to 4.
                        Color bgc = new Color(GradeBGC[level]);
                        EdbDoc.Container cell = createCell("", EdbDoc.CellAlign.MiddleCenter, bgc);
                        cell.addText(cat.getNameOfADJAchievement(a));
                        if (aset.isDraft()) {
                            cell.add(new EdbDoc.Text(" (案)").fgc(0xFF0000));
                        }
                        row1.add(cell);
                    }
                    table1.add(row1);
                }
                // As with years, the item list of achievement 0 defines the rows for every
                // achievement.
                for (MItem it : cat.getASet(0).getItems()) {
                    if (!it.isEnabled(catmode)) {
                        continue;
                    }
                    EdbDoc.Container row2 = EdbDoc.createTableRow();
                    row2.add(createCell(it.getTitle(), EdbDoc.CellAlign.MiddleCenter, devBGColor));
                    for (int a = 0; a < achievements; a++) {
                        final ASet aset = cat.getASet(a);
                        row2.add(createCell(aset.getItemDisplayValue(it), EdbDoc.CellAlign.TopBoth, null));
                    }
                    table1.add(row2);
                }
                ep.print(table1);
                ep.print(myDOCX.ThinLine);
            }

            //////////////////////////////////////////////////////////////////////
            // 内訳
            //////////////////////////////////////////////////////////////////////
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
        public boolean printChange(C cat, int years, boolean includeDiv) {
            return false;
        }

        /**
         * Prints a fixed note list about post-editing the generated document, then starts a new
         * page so the sheets that follow begin cleanly.
         */
        public void printMextNotice() {
            String[] memorize = {
                "字体が乱れたり文字化けしているのは，読み込みソフト(MSWord等)の所為．→ 全て選択して，フォント指定を行なう．使っているフォントは1種類なので，途中までは見やすいフォントを利用して，最終提出稿を作成するときに明朝体にすれば良い．)",
                "ラベルは赤字で，書き込んだテキストは青字で表示．→最終提出稿を作成するときには全て選んで文字色を黒にする．",
                "「\u301cまでの実施状況概要」「\u301c年度の実施状況」および「\u301cの実施予定」欄のテキストは，最初および途中の改行後に全て全角の「\u3000」(空白)を挿入して字下げしてある．→不要な空白は手作業で取り除く．",
                "ラベルの後ろの「・」は削除し，字下げもしない．"
            };
            print(new EdbDoc.Text("《実績報告書のプログラム出力に関するメモ》\n"));
            myDOCX.flush();
            // Items printed between listingStart and listingEnd form one list, so the two calls
            // must stay paired around the loop.
            ep.listingStart(1);
            for (int i = 0; i < memorize.length; i++) {
                print(EdbDoc.createListItem(memorize[i]));
            }
            ep.listingEnd();
            newPage();
        }

        /**
         * The name overload reads the value from the category itself. deleteFirstDot strips a
         * leading "・" and trims the text. indent prefixes each line after a newline with a
         * full-width space, and the first line too unless the dot was removed.
         */
        private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix, String name, boolean indent, boolean deleteFirstDot) {
            EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
            if (prefix != null)  cell.add(prefix);
            String text = getText(cat.getItemDisplayValue(name));
            if (deleteFirstDot && text != null) {
                text = text.replaceAll("^・", "").trim();
            }
            // If getText returns null, text is still null here. With indent set, calling
            // replaceAll on it would throw.
            if (indent)  text = (deleteFirstDot?"":"　")+text.replaceAll("\\n", "\n　");
            cell.add(new Text(text).fgc(rc.textColor));
            return cell;
        }
        private EdbDoc.Content createMextYearReportCell(C cat, MextReportContext rc, int rows, int cols, EdbDoc.Content prefix, YSet yset, UPath path, boolean indent, boolean deleteFirstDot) {
            EdbDoc.Container cell = EdbDoc.createCell(rows, cols);
            if (prefix != null)  cell.add(prefix);
            String text = "";
            // With no YSet for the year, the cell gets empty text instead of reading a value.
            if (yset != null) text = getText(yset.getItemDisplayValue(path));
            if (deleteFirstDot && text != null) {
                text = text.replaceAll("^・", "").trim();
            }
            if (indent)  text = (deleteFirstDot?"":"　")+text.replaceAll("\\n", "\n　");
            cell.add(new Text(text).fgc(rc.textColor));
            return cell;
        }

        /**
         * Same lookup as the YSet overload, but the result is centred and has no prefix or indent.
         * It is used for the single-value progress column.
         */
        private EdbDoc.Content createMextYearReportCCell(MextReportContext rc, int rows, int cols, YSet yset, UPath path) {
            String text = "";
            if (yset != null) text = getText(yset.getItemDisplayValue(path));
            return EdbDoc.createCell(rows, cols, new Text(text).fgc(rc.textColor), EdbDoc.TextAlign.Center);
        }

        private static final Color HeaderColor = Color.WHITE;
        private EdbDoc.Container createReportHeader(MextReportContext rc, C cat, int y) {
            return EdbDoc.createTableRow()
                    .add(createCell("中期計画", CellAlign.MiddleCenter, HeaderColor))
                    .add(createCell("年度計画", CellAlign.MiddleCenter, HeaderColor))
                    .add(createCell("進捗状況", CellAlign.MiddleCenter, HeaderColor))
                    .add(createCell("ウェイト", CellAlign.MiddleCenter, HeaderColor));
        }

        /**
         * layer 0 gives "（n+1）". layer 1 gives a circled digit starting at U+2460, so n=0 is ① and
         * n=2 is ③; this only covers a limited run of n. Deeper layers give "n+1．". A non-empty
         * title is followed by a newline before the number.
         */
        private String getMextTitle(String title, C cat, int layer, int n) {
            if (TextUtility.textIsValid(title)) title += "\n";
            switch (layer) {
                case 0 : title += "（"+(n+1)+"）";  break;
                case 1 : title += "　"+(char)(0x2460+n);  break;
                default: title += "　　"+(n+1)+"．";  break;
            }
            title += cat.getItemDisplayValue("中期目標").getBodyOfNumberedText();
            return title;
        }

        @Override
        public boolean printMextYearReport(int y) {
            // 127 is passed both here and to getNumberOfCategories below, so the prefetch and the
            // progress total cover the same category set; change them together.
            prefetchYearlyData(127);
            MextReportContext repctxt = new MextReportContext();

            printMextNotice();
            editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{20.0}
                    )).add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(
                            new EdbDoc.Text("○ 全体的な状況").add(EdbDoc.TextWeight.Bold)
            ))));
            EdbDoc.Container cell = EdbDoc.createCell();
            cell.add(new Text("１．教育研究等の質の向上の状況（附属病院，附属学校および全国共同利用の附置研究所・研究施設を設置する法人は，これらに係る状況も含む。）\n")
                    .add(TextWeight.Bold));
            cell.add(createMextCommonView(editor.getMaster().getTopCategories().get(0), y, 0));
            cell.add(new Text("２．業務運営・財務内容等の状況\n")
                    .add(TextWeight.Bold));
            int n = 0;
            for (C c : editor.getMaster().getTopCategories()) {
                // The first top category is printed only once, in section 1 above. This loop and
                // the one under "項目別の状況" skip it, and every later top category is listed under
                // section 2.
                if (n++ == 0)  continue;
                cell.addText(getText(c.getItemDisplayValue("中期目標")));
                cell.add(Text.NewLine);
                cell.add(createMextCommonView(c, y, 0));
            }
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{20.0}
                    )).add(EdbDoc.createTableRow()
                    .add(cell)));
            newPage();
    
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{20.0}
                    )).add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(
                            new Text("○ 項目別の状況").add(TextWeight.Bold)
            ))));
            n = 0;
            String title = "Ⅰ 業務運営・財務内容等の状況";
            for (C c : editor.getMaster().getTopCategories()) {
                if (n++ == 0)  continue;
                // n has already been incremented past the skipped first category, so n-2 makes the
                // second top category number 0. getMextTitle then renders it as "（1）".
                printMextYearReport(getMextTitle(title, c, 0, n-2), c, repctxt, y, 0);
                printMextSpecialMention(getMextTitle("", c, 0, n-2), c, repctxt, y, 0);
            }
            editor.editorProgressReset(editor.getMaster().getNumberOfCategories(127));
            return true;
        }
        public boolean printMextYearReport(String title, C cat, MextReportContext rc, int y, int layer) {
            editor.getStorage();

            cat.retrieveContent();
            // Layers 0 and below print nothing themselves and only recurse into their children
            // with numbered titles. Output happens only from layer 1 downward, with one table
            // block and one page per category.
            if (layer < 1) {
                int n = 0;
                for (C c : Category.getChildren(cat)) {
                    printMextYearReport(getMextTitle(title, c, layer+1, n), c, rc, y, layer+1);
                    n++;
                }
                return true;
            }
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{50.0}
                        )).add(EdbDoc.createTableRow()
                        .add(EdbDoc.createCell(
                                new Text(title).add(TextWeight.Bold).fgc(rc.textColor)
            ))));
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell(new Text("中\n期\n目\n標").add(TextWeight.Bold)));
            EdbDoc.Container rcell = new EdbDoc.Container();
            String prefix = "";
            // The first target gets an empty prefix, so the list starts with no blank line. Later
            // siblings are separated by a newline.
            for (C c : Category.getChildren(cat)) {
                rcell.add(createMextTarget(c, rc, prefix));
                prefix = "\n";
            }
            row.add(rcell.fgc(rc.textColor).enclosedBy(CT.Cell));
            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{3.0, 97.0}
                )).add(row));
            
            EdbDoc.Container table = EdbDoc.createTable(new TableWidth(100.0, new double[]{40.0, 50.0, 5.0, 5.0}));
            table.add(createReportHeader(rc, cat, y));
            // Each child expands recursively into plan rows. Only plan categories that are not
            // void for year y produce a row; see createMextYearReportYear.
            for (C c : Category.getChildren(cat)) {
                table.add(createMextYearReport(c, rc, y));
            }
            ep.print(table);
            newPage();
            return true;
        }
        public boolean printMextSpecialMention(String title, C cat, MextReportContext rc, int y, int layer) {
            editor.getStorage();

            cat.retrieveContent();

            ep.print(
                EdbDoc.createTable(new TableWidth(100.0, new double[]{50.0}
                    )).add(EdbDoc.createTableRow()
                    .add(EdbDoc.createCell(
                            new Text(title).add(TextWeight.Bold).fgc(rc.textColor)
            ))));

            EdbDoc.Container cell = EdbDoc.createCell();
            for (C c : Category.getChildren(cat)) {
                cell.add(createMextSpecialMention(c, rc, y));
            }
            ep.print(
                    cell.enclosedBy(CT.TableRow).enclosedBy(CT.Table, new TableWidth(100.0, new double[]{100.0})));
            
            newPage();
            return true;
        }

        /**
         * Walks children first, then common views, adding one line per common view, index or index
         * measure. Index measures show the y-year 取組状況 only when it is not copied and is valid.
         */
        public EdbDoc.Container createMextCommonView(C cat, int y, int layer) {
            EdbDoc.Container container = new EdbDoc.Container();
            if (cat.isCommonView()) {
                container.addText(cat.getKindName());
                container.addText(getText(cat.getItemDisplayValue("観点")));
                container.add(Text.NewLine);
            } else if (cat.isIndex()) {
                container.addText(cat.getKindName());
                container.addText(getText(cat.getItemDisplayValue("指標")));
                container.add(Text.NewLine);
            } else if (cat.isIndexMeasure()) {
                cat.retrieveContent();
                // This assumes an index measure always has a YSet for y. If getYSet returns null,
                // the next line throws.
                YSet yset = cat.getYSet(y);
                MValue mv = yset.getItemDisplayValue("取組状況");
                container.addText("("+cat.getCodeName()+"; "+cat.getDivisionName()+")");
                if (!mv.isCopied() && mv.valueIsValid()) {
                    container.addText(getText(mv));
                }
                container.add(Text.NewLine);
            }
            for (C c : Category.getChildren(cat))
                container.add(createMextCommonView(c, y, layer+1));
            for (C c : Category.getCommonViews(cat))
                container.add(createMextCommonView(c, y, layer+1));
            return container;
        }

        private EdbDoc.Container createMextTarget(C cat, MextReportContext rc, String prefix) {
            EdbDoc.Container container = new EdbDoc.Container();
            MValue mv = cat.getItemDisplayValue("中期目標");
            // Copied or invalid goals are skipped, but their children are still visited. A goal
            // only passes "\n" on to its children if it printed something itself.
            if (!mv.isCopied() && mv.valueIsValid()) {
                container.addText(prefix);
                if (!mv.isNumbered())  container.addText("・");
                container.addText(getText(mv));
                prefix = "\n";
            }
            for (C c : Category.getChildren(cat))
                container.add(createMextTarget(c, rc, prefix));
            return container;
        }
        private EdbDoc.Container createMextYearReport(C cat, MextReportContext rc, int y) {
            EdbDoc.Container rows = new EdbDoc.Container();
            rows.add(createMextYearReportYear(cat, rc, y));
            for (C c : Category.getChildren(cat))
                rows.add(createMextYearReport(c, rc, y));
            return rows;
        }

        private EdbDoc.Content createLabel(MextReportContext rc, String label) {
            return new EdbDoc.RawText(label).fgc(rc.labelColor);
        }

        private EdbDoc.Container createMextYearReportYear(C cat, MextReportContext rc, int y) {
            editor.getStorage();

            // Progress advances once per category visited, not once per printed row. This matches
            // the total set from getNumberOfCategories.
            editor.editorProgressIncrement();
            
            EdbDoc.Container rows = new EdbDoc.Container();
            if (cat.isPlan() && !cat.yearIsVoid(y)) {
                cat.retrieveContent();

                EdbDoc.Container row = EdbDoc.createTableRow();

                // A new main label is drawn only when this year's 中期計画 has its own valid value.
                // Otherwise the cell is blank and the plan shares the previous label through the
                // branch label.
                MValue mv = cat.getItemDisplayValue("中期計画", y);
                if (!mv.isCopied() && mv.valueIsValid()) {
                    String label = rc.getLabel();
                    row.add(createMextYearReportCell(cat, rc, 1, 1, createLabel(rc, label), "中期計画", false, true));
                } else {
                    row.add(createCell("", CellAlign.TopLeft, HeaderColor));
                }
                String label = rc.getBranchLabel();
                row.add(createMextYearReportCell(cat, rc, 1, 1, createLabel(rc, label), cat.getYSet(y), new UPath("年度計画"), false, true));
                // From version 3, a valid 役員判定 overrides 進捗状況 in the progress column. Older
                // versions always show 進捗状況.
                if (mtmpVersion >= 3) {
                    YSet yset = cat.getYSet(y);
                    if (yset != null && yset.getItemDisplayValue(yset.getItemByName("役員判定")).isValid()) {
                        row.add(createMextYearReportCCell(rc, 1, 1, yset, new UPath("役員判定")));
                    } else {
                        row.add(createMextYearReportCCell(rc, 1, 1, yset, new UPath("進捗状況")));
                    }
                } else {
                    row.add(createMextYearReportCCell(rc, 1, 1, cat.getYSet(y), new UPath("進捗状況")));
                }
                // The weight column is always left blank.
                row.add(createCell("", CellAlign.MiddleCenter, HeaderColor));
                rows.add(row);
            }
            return rows;
        }

        /**
         * Order is the node itself, then divisions, children and special mentions, each recursing
         * fully.
         */
        private EdbDoc.Container createMextSpecialMention(C cat, MextReportContext rc, int y) {
            EdbDoc.Container container = new EdbDoc.Container();
            container.add(createMextSpecialMentionYear(cat, rc, y));
            for (C d : Category.getDivisions(cat))
                container.add(createMextSpecialMention(d, rc, y));
            for (C c : Category.getChildren(cat))
                container.add(createMextSpecialMention(c, rc, y));
            for (C s : Category.getSpecialMentions(cat))
                container.add(createMextSpecialMention(s, rc, y));
            return container;
        }

        private EdbDoc.Content createMextSpecialMentionYear(C cat, MextReportContext rc, int y) {
            EdbDoc.Container container = new EdbDoc.Container();
            // Only yearly categories that are not void for y are considered. An entry appears only
            // when 特記事項 is not copied and is valid.
            if (cat.isYearly() && !cat.yearIsVoid(y)) {
                cat.retrieveContent();
                YSet yset = cat.getYSet(y);
                MValue mv = yset.getItemDisplayValue("特記事項");
                if (!mv.isCopied() && mv.valueIsValid()) {
                    container.add(new EdbDoc.RawText("("), new Text(cat.getCodeName()+"; "+cat.getDivisionName()), new EdbDoc.RawText(")\n"));
                    container.add(new Text(getText(mv)));
                    container.add(Text.NewLine, Text.NewLine);
                }
            }
            return container;
        }
        
        /**
         * This format supports only the yearly report. Every other print request returns false.
         */
        @Override public boolean printYSummaryPrefix(int y, Config config) { return false; }
        @Override public boolean printYSummary(int y, Config config) { return false; }
        @Override public boolean printASummaryPrefix(int a, Config config) { return false; }
        @Override public boolean printASummary(int a, Config config) { return false; }
        @Override public boolean printCharger() { return false; }
        @Override public boolean printMaintainer() { return false; }
        @Override public boolean printLinkIndex() { return false; }
        @Override public boolean printRecentChanges(int seconds) { return false; }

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


    /**
     * MTMPをXLS形式の帳票で印刷
     *
     * Excel output
     * @param <C> Category class
     */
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

        @Override
        public boolean printOutput(C cat, int years, int achievements, Config config) {
            this.editor.getStorage();

            cat.retrieveContent();

            EdbDoc.Container row = EdbDoc.createTableRow();
            // Mode 64 prints the index columns, mode 8 kind columns, and any other mode the
            // 中期目標/中期計画 columns.
            if (config.mode == 64) {
                row.add(
                    createCell(cat.getItemDisplayValue("ICODE")), 
                    createCell(cat.getItemDisplayValue("指標")), 
                    createCell(cat.getCodeName()),
                    createCell("(" + cat.getDivisionName() + ")")
                );
            } else if (config.mode == 8) {
                row.add(
                    createCell(cat.getTCodeName()), 
                    createCell(cat.getKindName()),
                    createCell(cat.getCodeName()), 
                    createCell("(" + cat.getDivisionName() + ")")
                );
            } else {
                row.add(
                    createCell(cat.getTCodeName()),
                    createCell(cat.getItemDisplayValue("中期目標")), // 文字列指定可
                    createCell(cat.getCodeName()), 
                    createCell(cat.getItemDisplayValue("中期計画"))
                );
            }

            this.ep.print(createOutputYearPlans(row, cat, years, config));

            // Divisions follow their parent with the first two cells blank, so their cells line up
            // under the parent's code and division columns.
            for (C d : Category.getDivisions(cat)) {
                if (!config.toBePrinted(d)) continue;
                this.ep.print(
                    createOutputYearPlans(
                        EdbDoc.createTableRow()
                            .add(
                                EdbDoc.BlankCell, 
                                EdbDoc.BlankCell, 
                                createCell(d.getCodeName()),
                                createCell("(" + d.getDivisionName() + ")")
                            ),
                            d, years, config
                    )
                );
            }
            return true;
        }

        private EdbDoc.Container createOutputYearPlans(
            EdbDoc.Container row, C cat, int years, Config config) {

            MTMPStorage<C> storage = (MTMPStorage<C>)this.editor.getStorage();

            YSet yset;
            ASet aset;

            cat.retrieveContent();

            // The first row is already held in the container; later rows are appended as they are
            // made.
            EdbDoc.Container rows = new EdbDoc.Container(row);

            // In row mode every year gets its own row; the first row carries the category cells
            // and each later row is padded with 4 blanks to stay aligned under them.
            if (config.yearsBeArrangedInRow) {
                for (int y = 0; y < years; ++ y) {
                    yset = cat.getYSet(y);
                    int grade = this.getGrade(cat, yset);
                    row.add(createCell(storage.getNameOfJYear(y)));
                    // A void year is printed with grade -1 so it gets its own style.
                    if (cat.yearIsVoid(y)) {
                        grade = -1;
                    }
                    row.add(createOutputYearPlans_SetValue(yset, grade, config));
                    if (cat.hasAchievement()) {
                        int achs = cat.getNumberOfAchievements();
                        // Achievements are paired with years by index; only years below the
                        // achievement count get an achievement cell.
                        if (y < achs) {
                            int a = y;
                            aset = cat.getASet(a);
                            int level = this.getLevel(cat, aset);
                            row.add(createCell(storage.getNameOfJAchievement(a)));
                            if (cat.achievementIsVoid(a)) {
                                level = -1;
                            }
                            row.add(createOutputYearPlans_SetValue(aset, level, config));
                        }
                    }
                    // No extra row is started after the last year, so no trailing blank row is
                    // printed.
                    if (y < years - 1) {
                        row = EdbDoc.createTableRow();
                        rows.add(row);
                        row.repeatAdd(4, EdbDoc.BlankCell);
                    }
                }
            }
            else {
                for (int y = 0; y < years; ++ y) {
                    yset = cat.getYSet(y);
                    int grade = this.getGrade(cat, yset);
                    if (cat.yearIsVoid(y)) {
                        grade = -1;
                    }
                    row.add(
                        createOutputYearPlans_SetValue(yset, grade, config)
                    );
                }
                if (cat.hasAchievement()) {
                    int achs = cat.getNumberOfAchievements();
                    for (int a = 0; a < achs; ++ a) {
                        aset = cat.getASet(a);
                        int level = this.getLevel(cat, aset);
                        if (cat.achievementIsVoid(a)) {
                            level = -1;
                        }
                        row.add(
                            createOutputYearPlans_SetValue(aset, level, config)
                        );
                    }
                }
            }
            return rows;
        }

        @Override
        public boolean printChange(C cat, int years, boolean withDivision) {
            return false;
        }

        /**
         * 計画変更の表題部分を印刷
         */
        public boolean printPlanChangeHeader() {
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(
                createHead("中期目標・中期計画", 64),
                createHead("コード", 10), 
                createHead("", 14)
            );
            for (int y = 0; y < 6; ++ y) {
                row.add(createHead(this.editor.getStorage().getNameOfJYear(y), 64));
            }
            this.ep.print(row);
            return true;
        }

        public boolean printPlanChange(C cat, int years) {
            this.editor.getStorage();
            
            cat.retrieveContent(); // データ処理

            cat.getCategoryClass();

            MItem item;
            if (! cat.isPlan()) {
                MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期計画"));
                // If the plan text is missing or copied from elsewhere, the goal text is printed
                // instead.
                if (mv == null || mv.isCopied()) {
                    mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                }
                this.ep.print(
                    EdbDoc.createTableRow()
                    .add(createCell(9, mv))
                );
            } 
            else {
                EdbDoc.Container row = EdbDoc.createTableRow();
                row.add(createCell(cat.getItemDisplayValue(cat.getItemByName("中期計画"))));
                row.add(createCell(cat.getCodeName()));

                // The last history entry is taken as the initial plan; an empty history list would
                // throw here.
                List<String> histories = cat.retrieveContentHistory();
                    C c1= Category.getPast(cat, histories.get(histories.size() - 1));
                    c1.retrieveContent();
                    row.add(createCell("当初の行動計画"));
                    // Six years are printed in the initial plan row, matching the six year columns
                    // in the header.
                    for (int y = 0; y < 6; ++ y) {
                        YSet yset = c1.getYSet(y);
                        row.add(createCell(yset.getItemDisplayValue(yset.getItemByName("年度計画"))));
                    }
                    this.ep.print(row);

                    row = EdbDoc.createTableRow();
                    row.add(EdbDoc.BlankCell);
                    row.add(EdbDoc.BlankCell);

                // The current content is reloaded after reading the past version so the second row
                // shows current plans.
                cat.retrieveContent();
                row.add(createCell("年度計画の内容"));
                for (int y = 0; y < 6; ++ y) {
                    YSet yset = cat.getYSet(y);
                    item = yset.getItemByName("年度計画");
                    // A void year gets an empty cell with style 0, years at or beyond the given
                    // count are blank.
                    if (cat.yearIsVoid(y)) {
                        row.add(createCell("", 0)); // 取扱注意
                    }
                    else if (y < years) {
                        row.add(createCell(yset.getItemDisplayValue(item)));
                    } else {
                        row.add(EdbDoc.BlankCell);
                    }
                }
                this.ep.print(row);
            }
    
            return true;
        }

        private String dateTime2LastUpdateDate(ZonedDateTime dt) {
            String date = "";
            // A missing date gives an empty string; otherwise the instant is shown in the system's
            // default time zone.
            if (dt != null) {
                date = this.getDateString(
                    dt.withZoneSameInstant(ZoneId.systemDefault())
                );
            }
            return date;
        }

        public boolean printYSummaryPrefix(int y, Config config) {
            
            return false;
        }

        public boolean printYSummary(int y, Config config) {

            MTMPStorage<C> storage = (MTMPStorage<C>)editor.getStorage();
            
            try {

            // The progress bar is sized from the category count, with 127 including divisions and
            // 123 leaving them out.
            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            int no = 0;
            for (C cat : editor.getMaster().getTopCategories()) {
                editor.editorProgressIncrement(); 
                
                if (! config.toBePrinted(cat)) continue;

                // Every top category after the first starts on a new page.
                if (no ++ > 0) {
                    this.newPage(true);
                }

                MItem item = cat.getItemByName("中期目標");
                this.setPageTitle(this.getText(cat.getItemDisplayValue(item)));

                ArrayList<EdbDoc.Content> list = createYSummary(
                    "年度計画【" + storage.getNameOfJYear(y) + "】進捗状況サマリ",
                    cat, y,
                    null,
                    new Maintainer(storage), config
                );

                for (EdbDoc.Content c : list) {
                    this.ep.print(c);
                }
            }
            // The progress bar is reset again once all categories are done.
            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            }
            catch (UTLFException ex) {
                this.edb.trace(ex);
                return false;
            }
            return true;
        }


        private ArrayList<EdbDoc.Content> createYSummary(String title, C cat, int y, EdbDoc.Container row, Maintainer maintainers, Config config) {

            ArrayList<EdbDoc.Content> list = new ArrayList<>();

            // A category not selected for printing returns an empty list, and its children are not
            // visited either.
            if (! config.toBePrinted(cat)) {
                return list;
            }

            cat.retrieveContent();

            cat.getCategoryClass();

            // Two fixed columns plus one per selected item; title and 共通観点 rows span this many
            // columns.
            int fullcolsize = 2 + config.s_items.size();

            YSet yset = cat.getYSet(y);
            // Without a year set for y, nothing is printed for this category or its descendants.
            if (yset == null) return list;

            MItem item;

            // A void year prints nothing for this category itself, but its children, divisions,
            // special mentions and common views are still visited below.
            if (! cat.yearIsVoid(y)) {

                // A top category emits the header row and then the title row, so each page starts
                // with its own header.
                if (cat.parent == null) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    row.add(createHead(
                        "中期目標",
                        cat.getItemByName("中期目標").getWidth()
                    ));
                    row.add(createHead(
                        "中期計画",
                        cat.getItemByName("中期計画").getWidth()
                    ));
                    if (config.isSelectedItem("計画コード")) {
                        row.add(createHead("計画コード", 10));
                    }
                    if (config.isSelectedItem("年度計画")) {
                        row.add(createHead(
                            yset.getItemByName("年度計画").getTitle(),
                            yset.getItemByName("年度計画").getWidth()
                        ));
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("年度計画".equals(n)) continue;
                        if (config.isSelectedItem(n)) {
                            row.add(createHead(
                                mi.getTitle(), 
                                mi.getWidth()
                            ));
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        row.add(createHead("担当者", 24));
                    }
                    if (config.isSelectedItem("WRITER")) {
                        row.add(createHead("WRITER", 64));
                    }
                    if (config.isSelectedItem("READER")) {
                        row.add(createHead("READER", 64));
                    }
                    if (config.isSelectedItem("更新")) {
                        row.add(createHead("更新", 24));
                    }
                    list.add(row);
                    row = null;

                    list.add(EdbDoc.createTableRow().add(
                        createCell(fullcolsize, title + "　：　" + this.getText(cat.getItemDisplayValue(cat.getItemByName("中期目標"))))
                    ));

                } // parent == null
                else if (cat.isCommonView()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    list.add(EdbDoc.createTableRow().add(
                        createCell(fullcolsize, cat.getItemDisplayValue(cat.getItemByName("共通観点")))
                    ));
                }
                else if (cat.isIndex()) { // 法人の指標
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    item = cat.getItemByName("指標");
                    MValue mv = cat.getItemDisplayValue(item);
                    row.add(createCell(mv));

                }
                else if (! cat.isYearly()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    item = cat.getItemByName("中期目標");
                    MValue mv = cat.getItemDisplayValue(item);
                    // A numbered 中期目標 takes the whole row width; otherwise only its first cell is
                    // filled and the row is left open for a child to finish.
                    if (mv.isNumbered()) {
                        row.add(createCell(fullcolsize, mv));
                    }
                    else {
                        // This grade is computed only when progress or board judgment columns are
                        // selected and is not used further here.
                        int grade = 0;
                        if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                            grade = getGrade(cat, yset);
                        }
                        row.add(createCell(mv));
                    }
                }
                else {

                    int grade = 0;
                    if (config.isSelectedItem("進捗状況") || config.isSelectedItem("役員判定")) {
                        grade = getGrade(cat, yset);
                    }

                    // A yearly category with no row from its parent starts one with a blank first
                    // cell, filling the 中期目標 column of the header.
                    if (row == null) {
                        row = EdbDoc.createTableRow();
                        row.add(EdbDoc.BlankCell);
                    }

                    if (cat.isPlan()) {
                        EdbDoc.Container cell = EdbDoc.createCell();
                        // When the parent is itself a plan, the cell is added empty so the 中期計画
                        // column is not repeated under nested plans.
                        if (! cat.parent.isPlan()) {
                            // The cell style name is the grade as text, e.g. grade 3 gives style
                            // "3"; a void year never reaches here, so -1 is not used as a style in
                            // this method.
                            cell.add(myXLS.attribute_CellStyle(""+grade));
                            item = cat.getItemByName("中期計画"); 
                            MValue mv = cat.getItemDisplayValue(item, y);
                            cell.addText(this.getText(mv));
                        }
                        row.add(cell);
                    }
                    else if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                        row.add(createCell(cat.getKindName()));
                    }
                    else if (config.isSelectedItem("年度計画")) {
                        row.add(EdbDoc.BlankCell);
                    } else {
                        row.add(createCell("(" + cat.getDivisionName() + ")"));
                    }

                    if (config.isSelectedItem("計画コード")) {
                        row.add(createCell(cat.getCodeName(), grade));
                    }
                    if (config.isSelectedItem("年度計画")) {
                        if (cat.isPlan()) {
                            item = yset.getItemByName("年度計画"); 
                            MValue mv = yset.getItemDisplayValue(item);
                            row.add(createCell(mv, grade));
                        }
                        else {
                            row.add(createCell("(" + cat.getDivisionName() + ")", grade));
                        }
                    }

                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("年度計画".equals(n)) continue;
                        if (config.isSelectedItem(n)) {
                            // From version 3 on, for non-draft years and when 役員判定 has no column
                            // of its own, the board judgment is folded into the 進捗状況 cell under
                            // the self-assessment.
                            if (n.equals("進捗状況") && !config.isSelectedItem("役員判定") && this.mtmpVersion >= 3 && ! yset.isDraft()) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(yset.getItemDisplayValue(yset.getItemByName(n)).toString());
                                MValue mv = yset.getItemDisplayValue(yset.getItemByName("役員判定"));
                                if (mv.isValid()) {
                                    sb.append("（自己判定）\n").append(mv.toString()).append("（役員会判定）");
                                }
                                row.add(createCell(sb, grade));
                            }
                            else {
                                row.add(createCell(yset.getItemDisplayValue(yset.getItemByName(n)), grade));
                            }
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        item = cat.getItemByName("担当者");
                        EdbDoc.Container cell = EdbDoc.createCell().add(myXLS.attribute_CellStyle(""+grade));
                        int idx = 0;
                        // The first person is marked with ○ and the rest with ・, one per line.
                        for (UString uo : cat.dict.getObjectList(UString.class, item.getPath())) {
                            if (idx > 0) cell.add(EdbDoc.RawText.NewLine);
                            cell.addText((idx == 0 ? "○" : "・") + " " + uo.getText());
                            ++ idx;
                        }
                        row.add(cell);
                    }
                    if (config.isSelectedItem("WRITER")) {
                        List<UReference> writers = cat.getWriters(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell().add(myXLS.attribute_CellStyle(""+grade));
                        int idx = 0;
                        for (UReference ur : writers) {
                            // Names are joined with a full-width comma, none before the first.
                            cell.add(
                                new EdbDoc.RawText((idx ++ > 0 ? "，" : ""))
                            );
                            cell.addText(this.getCaption(ur).getMain());
                        }
                        row.add(cell);
                    }
                    if (config.isSelectedItem("READER")) {
                        List<UReference> writers = new ArrayList<>();
                        if (config.isSelectedItem("WRITER")) writers = cat.getWriters(maintainers, false);
                        cat.getReaders(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell().add(myXLS.attribute_CellStyle(""+grade));
                        cell.addText("全担当者");
                        row.add(cell);
                    }
                    if (config.isSelectedItem("更新")) {
                        row.add(createCell(dateTime2LastUpdateDate(cat.getLastUpdateY(y)), grade));
                    }

                    list.add(row);
                    row = null;
                } // else 
            } // isVoid

            // A plan flushes any row it still holds before recursing, so children of a plan never
            // append cells to the plan's own row.
            if (cat.isPlan()) {
                if (row != null) {
                    list.add(row);
                }
                row = null;
            }

            // NOTE 処理順に注意
            for (C child : Category.getChildren(cat)) {
                if (! config.toBePrinted(child)) continue;
                // The same row is passed into each child, so a leading cell started by a void-year
                // parent (or a plan parent whose row was not flushed) is completed by the first
                // child that does not skip the year; a child that skips year y leaves the row
                // pending for the next sibling.
                list.addAll(createYSummary(title, child, y, row, maintainers, config));
                // Only a child that actually printed year y consumed the row, so the pending row
                // is dropped only then; otherwise it stays for the next child.
                if (! child.yearIsVoid(y)) row = null;
            }

            for (C division : Category.getDivisions(cat)) {
                if (! config.toBePrinted(division)) continue;
                list.addAll(createYSummary(title, division, y, row, maintainers, config));
                // Divisions, special mentions and common views always start their own row, so any
                // pending row is discarded after each one.
                row = null;
            }

            // Special mentions and common views are printed without the toBePrinted filter.
            for (C sp : Category.getSpecialMentions(cat)) {
                list.addAll(createYSummary(title, sp, y, row, maintainers, config));
                row = null;
            }
            
            for (C common : Category.getCommonViews(cat)) {
                list.addAll(createYSummary(title, common, y, row, maintainers, config));
                row = null;
            }

            return list;
        }

        public boolean printASummaryPrefix(int a, Config config) {
            
            return false;
        }

        public boolean printASummary(int a, Config config) {

            MTMPStorage<C> storage = (MTMPStorage<C>)editor.getStorage();
            
            try {

            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            int no = 0;
            for (C cat : editor.getMaster().getTopCategories()) {
                editor.editorProgressIncrement(); 
                
                if (! config.toBePrinted(cat)) continue;

                if (no ++ > 0) {
                    this.newPage(true);
                }

                MItem item = cat.getItemByName("中期目標");
                this.setPageTitle(this.getText(cat.getItemDisplayValue(item)));

                ArrayList<EdbDoc.Content> list = createASummary(
                    "中期計画達成状況サマリ【" + cat.getNameOfJAchievement(a) + "】",
                    cat, a,
                    null,
                    new Maintainer(storage), config
                );

                for (EdbDoc.Content c : list) {
                    this.ep.print(c);
                }

            }
            editor.editorProgressReset(this.editor.getMaster().getNumberOfCategories(
                config.withDivision ? 127 : 123
                ));
            }
            catch (UTLFException ex) {
                this.edb.trace(ex);
                return false;
            }
            return true;
        }

        /**
         * Builds the table rows for one category and, recursively, its children and divisions for
         * achievement index a. The row argument is a row still being filled by the caller (e.g.
         * one holding only the goal cell); it is either completed here or flushed into the
         * returned list. The result is empty when the category is not to be printed or has no year
         * or achievement set.
         */
        private ArrayList<EdbDoc.Content> createASummary(String title, C cat, int a, EdbDoc.Container row, Maintainer maintainers, MMPrinter.Config config) {
            ArrayList<EdbDoc.Content> list = new ArrayList<>();
            if (!config.toBePrinted(cat)) {
                return list; // not print
            }
            cat.retrieveContent();
            cat.getCategoryClass();

            // column span covering the whole row
            final int fullcolsize = 2 + config.s_items.size();

            int y = a2y(a);
            YSet yset = cat.getYSet(y);
            if (yset == null) {
                return list;
            }
            ASet aset = cat.getASet(a);
            if (aset == null) {
                return list;
            }
            // Categories whose year is void add no row of their own, but their children and
            // divisions are still visited below.
            if (!cat.yearIsVoid(y)) {
                // A top category first flushes any pending row, then writes the header row and a
                // full-width title row, so every top category starts its own header block.
                if (cat.parent == null) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    row.add(createHead("中期目標", cat.getItemByName("中期目標").getWidth()));
                    row.add(createHead("中期計画", cat.getItemByName("中期計画").getWidth()));
                    if (config.isSelectedItem("計画コード")) {
                        row.add(createHead("計画コード", 10));
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        // The achievement status is left out of both item loops because it has a
                        // fixed column after the person in charge, in both the header and the data
                        // rows.
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createHead(mi.getTitle(), mi.getWidth()));
                        }
                    }
                    for (MItem mi : aset.getItems()) {
                        String n = mi.getName();
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createHead(mi.getTitle(), mi.getWidth()));
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        row.add(createHead("担当者", 24));
                    }
                    if (config.isSelectedItem("達成状況")) {
                        row.add(createHead("達成状況", 10));
                    }
                    if (config.isSelectedItem("WRITER")) {
                        row.add(createHead("WRITER", 64));
                    }
                    if (config.isSelectedItem("READER")) {
                        row.add(createHead("READER", 64));
                    }
                    if (config.isSelectedItem("更新")) {
                        row.add(createHead("更新", 24));
                    }
                    list.add(row);

                    list.add(
                            EdbDoc.createTableRow()
                                    .add(createCell(fullcolsize,
                                            title
                                                    + "　：　" + getText(cat.getItemDisplayValue(cat.getItemByName("中期目標")))
                                    ))
                    );
                } else if (cat.isCommonView()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    list.add(
                            EdbDoc.createTableRow()
                                    .add(createCell(fullcolsize, cat.getItemDisplayValue(cat.getItemByName("共通観点"))))
                    );
                } else if (cat.isIndex()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    // An index row stays open (it is not added to the list) so that a child can
                    // append its columns to it.
                    row = EdbDoc.createTableRow();
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("指標"));
                    row.add(createCell(mv));
                } else if (!cat.isYearly()) {
                    if (row != null) {
                        list.add(row);
                        row = null;
                    }
                    row = EdbDoc.createTableRow();
                    MValue mv = cat.getItemDisplayValue(cat.getItemByName("中期目標"));
                    // A numbered goal spans the whole row; otherwise the row is left open for the
                    // child rows that follow.
                    if (mv.isNumbered()) {
                        row.add(createCell(fullcolsize, mv));
                    } else {
                        int level = 0;
                        if (config.isSelectedItem("達成状況")) {
                            level = getLevel(cat, aset);
                        }
                        row.add(createCell(mv));
                    }
                } else {
                    int level = 0;
                    if (config.isSelectedItem("達成状況")) {
                        level = getLevel(cat, aset);
                    }
                    // With no pending row from a parent, a blank cell takes the place of the goal
                    // column so the remaining cells line up under the headers.
                    if (row == null) {
                        row = EdbDoc.createTableRow();
                        row.add(EdbDoc.BlankCell);
                    }
                    if (cat.isPlan()) {
                        EdbDoc.Container cell = EdbDoc.createCell();
                        // A plan nested under another plan leaves its plan cell empty, so only the
                        // outermost plan text is shown.
                        if (!cat.parent.isPlan()) {
                            cell.add(myXLS.attribute_CellStyle("" + level)).addText(getText(cat.getItemDisplayValue(cat.getItemByName("中期計画"), y)));
                        }
                        row.add(cell);
                    } else if (cat.isSpecialMention() || cat.isIndexMeasure()) {
                        row.add(createCell(cat.getKindName()));
                    } else {
                        // When the year plan column is selected, its text already appears in the
                        // item cells, so the division name is not repeated here.
                        if (config.isSelectedItem("年度計画")) {
                            row.add(EdbDoc.BlankCell);
                        } else {
                            row.add(createCell("(" + cat.getDivisionName() + ")"));
                        }
                    }
                    if (config.isSelectedItem("計画コード")) {
                        row.add(createCell(cat.getCodeName(), level));
                    }
                    for (MItem mi : yset.getItems()) {
                        String n = mi.getName();
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createCell(yset.getItemDisplayValue(yset.getItemByName(n)), level));
                        }
                    }
                    for (MItem mi : aset.getItems()) {
                        String n = mi.getName();
                        if ("達成状況".equals(n)) {
                            continue;
                        }
                        if (config.isSelectedItem(n)) {
                            row.add(createCell(aset.getItemDisplayValue(aset.getItemByName(n)), level));
                        }
                    }
                    if (config.isSelectedItem("担当者")) {
                        MItem it = cat.getItemByName("担当者");
                        EdbDoc.Container cell = EdbDoc.createCell(myXLS.attribute_CellStyle("" + level));
                        // The first person is marked with ○ and the rest with ・, one per line.
                        int idx = 0;
                        for (UString uo : cat.dict.getObjectList(UString.class, it.getPath())) {
                            if (idx > 0) {
                                cell.add(EdbDoc.RawText.NewLine);
                            }
                            cell.addText((idx == 0 ? "○" : "・") + " " + uo.getText());
                            idx++;
                        }
                        row.add(cell);
                    }

                    if (config.isSelectedItem("達成状況")) {
                        row.add(createCell(aset.getItemDisplayValue(aset.getItemByName("達成状況")), level));
                    }

                    if (config.isSelectedItem("WRITER")) {
                        List<UReference> writers = cat.getWriters(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell(myXLS.attribute_CellStyle("" + level));
                        int idx = 0;
                        for (UReference ur : writers) {
                            // The full-width comma goes before every writer except the first.
                            cell.add(new EdbDoc.RawText((idx++ > 0 ? "，" : "")));
                            cell.addText(getCaption(ur).getMain());
                        }
                        row.add(cell);
                    }
                    if (config.isSelectedItem("READER")) {
                        List<UReference> writers = new ArrayList<>();
                        if (config.isSelectedItem("WRITER")) {
                            writers = cat.getWriters(maintainers, false);
                        }
                        cat.getReaders(maintainers, false);
                        EdbDoc.Container cell = EdbDoc.createCell(myXLS.attribute_CellStyle("" + level));
                        cell.addText("全担当者");
                        row.add(cell);
                    }

                    if (config.isSelectedItem("更新")) {
                        row.add(createCell(dateTime2LastUpdateDate(cat.getLastUpdateA(a)), level));
                    }
                    list.add(row);
                    // A yearly row is complete once added; clearing it keeps the next sibling from
                    // appending to it.
                    row = null;
                }
            }
            // A plan category flushes any pending row so its children start fresh rows rather than
            // extending it.
            if (cat.isPlan()) {
                if (row != null) {
                    list.add(row);
                }
                row = null;
            }
            for (C c : Category.getChildren(cat)) {
                if (!config.toBePrinted(c)) {
                    continue;
                }
                list.addAll(createASummary(title, c, a, row, maintainers, config));
                // The pending row is handed to each child, and is cleared only after a child that
                // actually wrote a row for this year; a void child leaves it for the next sibling.
                if (!c.yearIsVoid(y)) {
                    row = null;
                }
            }
            for (C c : Category.getDivisions(cat)) {
                if (!config.toBePrinted(c)) {
                    continue;
                }
                list.addAll(createASummary(title, c, a, row, maintainers, config));
                // Divisions always consume the pending row.
                row = null;
            }
            return list;
        }

        /**
         * Resolves a reference to a person caption through the numeric id captured by the EID
         * pattern. If there is no such person or the id cannot be read, the reference text itself
         * becomes the caption.
         */
        EdbCaption getCaption(UReference ur) {
            try {
                EdbPerson p = edb.getPerson(new EdbEID(TextUtility.textToInteger(ur.toUTLFId().getLocalId("EID=(\\d+)", 1))));
                if (p != null) {
                    return p.getCaption(0b1000011);
                }
            } catch (UTLFException e) {
            }
            EdbCaption cap = new EdbCaption();
            cap.concatenate(ur.getText());
            return cap;
        }

        @Override
        public boolean printCharger() {
            MTMPStorage<C> storage = editor.getStorage();
            // The charger list shows only these columns, whatever the caller's selection.
            Set<String> printItems = new HashSet<>(Arrays.asList(new String[]{"計画コード","担当者","WRITER","READER"}));
            try {
                int no = 0;
                int y = getPresentYth(editor.getMaster());
                for (C cat : editor.getMaster().getTopCategories()) {
                    // A page break goes between top categories, never before the first one.
                    if (no++ > 0) {
                        newPage(true);
                    }
                    MItem item = cat.getItemByName("中期目標");
                    setPageTitle(getText(cat.getItemDisplayValue(item)));
                    ArrayList<EdbDoc.Content> list
                            = createYSummary("中期目標・中期計画 担当者一覧", cat, y, null, new Maintainer(storage), new MMPrinter.Config(127, printItems, true, null));
                    for (EdbDoc.Content c : list) {
                        ep.print(c);
                    }
                }
                return true;
            } catch (UTLFException ex) {
                edb.trace(ex);
                return false;
            }
        }

        @Override
        public boolean printMaintainer() {
            MTMPStorage<C> storage = editor.getStorage();
            Maintainer maintainer = Maintainer.retrieveMaintainer(storage);
            setPageTitle("担当者-USER");
            ep.print(
                    EdbDoc.createTableRow().add(
                            createHead("担当者", 25), createHead("USER", 200)
                    )
            );
            UDict dict = maintainer.maintainers;
            // Keys are sorted so the listing order does not depend on how the dictionary was
            // stored.
            for (String n : dict.getSortedKeyList()) {
                EdbDoc.Container row = EdbDoc.createTableRow();
                row.add(createCell(n));
                StringBuilder sb = new StringBuilder();
                for (UReference u : dict.getNodeObjectList(UReference.class, n)) {
                    // Users of one key share a cell, separated by newlines, with no newline before
                    // the first.
                    if (TextUtility.textIsValid(sb)) {
                        sb.append("\n");
                    }
                    EdbCaption cap = edb.getCaption(MTMPCommon.reference2eid(u), 9);
                    sb.append(cap.getMainJapanese()).append(" @ ").append(cap.getSubJapanese());
                }
                row.add(createCell(sb));
                ep.print(row);
            }
            return true;
        }

        @Override
        public boolean printLinkIndex() {
            return false;
        }

        @Override
        public boolean printRecentChanges(int seconds) {
            return false;
        }

        @Override
        public boolean printMextYearPlan(int y) {
            return false; // not supported
        }

    }

    /**
     * LaTeX出力
     * @param <C> Category class
     */
    public static class LaTeX<C extends Category> extends MMPrinter<C> {

        private PrintWriter pw;

        /**
         * The EDB form relies on open to create the print target; the EdbPrint form uses the one
         * it is given.
         */
        public LaTeX(MTMPEditorInf<C> edt, EDB e) {
            super(edt, e);
        }

        public LaTeX(MTMPEditorInf<C> edt, EdbPrint p) {
            super(edt, p);
        }

        @Override
        public boolean is(String name) {
            return "LaTeX".equals(name);
        }

        @Override
        public String getExtension() {
            return ".tex";
        }

        /**
         * A text that is only a full stop, half or full width, prints as nothing. Newlines become
         * the \L macro and ∼ is replaced by 〜 so that the TeX output gets the character it
         * expects.
         */
        @Override
        protected String conversion(String text) {
            if (".".equals(text) || "．".equals(text)) {
                return "";
            }
            return text
                    .replaceAll("\\n", "\\\\L")
                    .replaceAll("∼", "〜")
                    ;
        }

        @Override
        public void open(File file) throws IOException {
            // The writer is kept so that close can release the file; open must run before close,
            // start, end or any print call.
            pw = IOUtility.openPrintWriter(file, IOUtility.CS_UTF8);
            ep = EdbPrint.getInstance(edb, "LaTeX", EdbDoc.getInstance(edb, TeX.class, pw));
            doc = ep.getDoc();
        }

        @Override
        public void close() {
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

        @Override
        public void header(String title) {
            // nothing to do
        }

        @Override
        public void footer() {
            // nothing to do
        }

        @Override
        public void newPage() {
            // 用途無し
        }

        @Override
        public void newPage(boolean force) {
            // 用途無し
        }

        @Override
        public void setPageTitle(String title) {
            // 用途無し
        }

        @Override
        public boolean printMaster(C cat) {
            return false;
        }

        @Override
        public boolean printYearReport(C cat, int y, Config config) {
            return false;
        }

        /**
         * Prints the goal, plan and judgement of cat and its descendants down to depth limit.
         * Depth 0 is the category itself, so a limit of 2 prints three levels.
         */
        public void printYSummaryLaTeX(C cat, int layer, int limit) {
            if (layer > limit) {
                return;
            }

            // The layer number and code name are the first two arguments of the macro; the three
            // values after it supply the rest.
            print(new EdbDoc.RawText("\\目標計画評価指標{" + layer + "}{" + cat.getCodeName() + "}"));
            print(createMValue("{", cat.getItemDisplayValue(new UPath("中期目標")), "}"));
            print(createMValue("{", cat.getItemDisplayValue(new UPath("中期計画")), "}\n"));
            print(createMValue("{", cat.getItemDisplayValue(new UPath("判定")), "}\n"));

            for (C c : Category.getChildren(cat)) {
                printYSummaryLaTeX(c, layer + 1, limit);
            }
        }

        @Override
        public boolean printAchievement(C cat, Config config) {
            return false;
        }

        /**
         * Writes the goal and plan overview of all top categories, each to three levels, inside
         * one environment.
         */
        @Override
        public boolean printOutputHeader(Config config, int years) {
            editor.getStorage();

            print(new EdbDoc.RawText("\\begin{中期目標・中期計画}\n"));

            for (C c : editor.getMaster().getTopCategories()) {
                printYSummaryLaTeX(c, 0, 2);
            }
            print(new EdbDoc.RawText("\\end{中期目標・中期計画}\n"));
            return true;
        }

        @Override
        public boolean printOutput(C cat, int years, int achievements, Config config) {
            editor.getStorage();

            // The content is loaded before any item value is read.
            cat.retrieveContent();
            print(new EdbDoc.RawText("\n\\begin{MTMP}{" + cat.getCodeName() + "}{}\n"));

            MTMPCommon.CategoryClass cc = cat.getCategoryClass();
            print(new EdbDoc.RawText("\\定義{項目CODE}{" + cc.classCode + "}%\n"));
            print(new EdbDoc.RawText("\\定義{項目}{"), new EdbDoc.Text(cc.classTitle), new EdbDoc.RawText("}%\n"));

            MValue mv = cat.getItemDisplayValue(new UPath("中期目標"));
            print(new EdbDoc.RawText("\\定義{目標CODE}{" + cc.code + "}%\n"));
            print(new EdbDoc.RawText("\\定義{目標}{"));
            // An invalid value leaves the braces empty, so the macro always gets the same number
            // of arguments.
            if (mv.valueIsValid()) {
                print(createMValue(mv));
            }
            print(new EdbDoc.RawText("}%\n"));

            mv = cat.getItemDisplayValue(new UPath("中期計画"));
            print(new EdbDoc.RawText("\\定義{計画CODE}{" + cat.getPCodeName() + "}%\n"));
            print(new EdbDoc.RawText("\\定義{計画}{"));
            if (mv.valueIsValid()) {
                print(createMValue(mv));
            }
            print(new EdbDoc.RawText("}%\n"));

            mv = cat.getItemDisplayValue(new UPath("判定"));
            print(new EdbDoc.RawText("\\定義{判定}{}{"));
            if (mv.valueIsValid()) {
                print(createMValue(mv));
            }
            print(new EdbDoc.RawText("}%\n"));

            // Six year sets, indexes 0 to 5, are written for every category.
            for (int y = 0; y < 6; y++) {
                YSet yset = cat.getYSet(y);
                yset.printOutputLaTeX(this, cat.getKeyOfYear(y), y);
            }
            // Achievement sets are written only for categories that have them, one per achievement
            // index.
            if (cat.hasAchievement()) {
                int achs = cat.getNumberOfAchievements();
                for (int a = 0; a < achs; a++) {
                    cat.getASet(a).printOutputLaTeX(this, cat.getKeyOfAchievement(a), a);
                }
            }

            print(new EdbDoc.RawText("\\end{MTMP}\n\n"));
            // This macro follows every category block, after the environment ends.
            print(new EdbDoc.RawText("\\TERMPF\n\n"));
            return true;
        }

        @Override
        public boolean printChange(C cat, int years, boolean withDivision) {
            return false;
        }

        @Override
        public boolean printMextYearReport(int y) {
            return false;
        }

        @Override
        public boolean printYSummaryPrefix(int y, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printYSummary(int y, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printASummaryPrefix(int a, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printASummary(int a, Config config) {
            return false; // not supported
        }

        @Override
        public boolean printCharger() {
            return false; // not supported
        }

        @Override
        public boolean printMaintainer() {
            return false; // not supported
        }

        @Override
        public boolean printLinkIndex() {
            return false; // not supported
        }

        @Override
        public boolean printRecentChanges(int seconds) {
            return false; // not supported
        }

        @Override
        public boolean printMextYearPlan(int y) {
            return false; // not supported
        }
    }

}

/* end of MMPrinter.java */
