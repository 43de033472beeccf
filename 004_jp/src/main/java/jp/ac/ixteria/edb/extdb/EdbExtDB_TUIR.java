/*
 * Links the editor to an external article repository. It reports a display name and a background
 * colour created on first request, and builds the help URL. It opens the repository home, or the
 * page for one ID, in a browser; for a page, the ID is first normalised by modifyIDText and then
 * put in place of $repid$ in the search template.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 機関リポジトリ外部DB
 *
 */
public class EdbExtDB_TUIR extends EdbExtDBSpi {

  static String NAME = "Example Archive";

  @Override
  public String getName() {
    return NAME;
  }

  public static final boolean isEngaged = true;

  @Override
  public boolean isEngaged() {
    return isEngaged;
  }

  public static final String HTML_BGC = "#c4e3ff";

  private Color Color_BGC = null;

  @Override
  public synchronized Color getColor() {
    // The colour is built only on the first call; the method is synchronized so that concurrent
    // first calls share one instance.
    if (Color_BGC == null)
      Color_BGC = new Color(0.76862746F, 0.8901961F, 1.0F);
    return Color_BGC;
  }

  static String WWWHOME = "https://archive.example/";
  static String SEARCH = "https://archive.example/$repid$";
  static String HELPPAGE = "https://archive-help.example/";

  @Override
  public java.net.URL getHelpPage() {
    try {
      // If the constant cannot be parsed, the exception is printed and null is returned, so
      // callers must handle a missing help page.
      return new URL(HELPPAGE);
    } catch (MalformedURLException ex) {
      System.err.println(ex);
      return null;
    }
  }

  // 入口
  public EdbExtDB_TUIR(EDB ec) {
    super(ec, ArticleID.idHandler);
  }

  // データベースホームを開く
  @Override
  public void openHome() {
    try {
      EdbFile.open(new URL(WWWHOME));
    } catch (MalformedURLException ex) {
      edb.trace(ex);
    }
  }

  // 指定IDのページを開く
  @Override
  public void openPage(String repid) {
    repid = modifyIDText(repid);
    try {
      EdbFile.open(new URL(SEARCH.replace("$repid$", repid)));
    } catch (MalformedURLException ex) {
      edb.trace(ex);
    }
  }

  // IDから取得先URLを生成する
  @Override
  public URL importURL(String pmid) {
    return null;
  }

  // 検索
  @Override
  public void search(String term) {
  }

  // インポートの実行
  @Override
  public EdbTuple createTuple(String id) {
    return null;
  }

}
