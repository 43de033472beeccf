/*
 * Base for external databases that are keyed by internal management IDs. Each nested subclass
 * supplies only a name, a colour and the ID handler passed to the shared constructor, while the
 * outer class holds the shared URLs and the page-opening behaviour. Opening a page normalises the
 * ID, converts it through the handler's createId and fills the $id$ placeholder in the print URL.
 * This happens only when edb.isStaff() is true; otherwise the call opens nothing.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.logistics.SA;
import jp.ac.ixteria.db.logistics.ait.UID;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

/**
 * 管理用内部ID利用外部DB
 */
public abstract class EdbExtDB_UTLFID extends EdbExtDBSpi {

  /**
   * Package-private: only the nested subclasses below and classes in this package pass in the ID
   * handler for their kind of ID.
   */
  EdbExtDB_UTLFID(EDB ec, Logistics.IdHandler hdr) {
    super(ec, hdr);
  }

  public static class PAPersonnel extends EdbExtDB_UTLFID {

    // 拡張DB名
    static String NAME = "PID";

    @Override
    public String getName() {
      return NAME;
    }

    // HTML背景色
    public static final String HTML_BGC = "#ffa0a0";

    private Color Color_BGC = null;

    @Override
    public synchronized Color getColor() {
      // The colour is created lazily under the method's lock, and each subclass keeps its own
      // cached instance.
      if (Color_BGC == null)
        Color_BGC = new Color(1.0F, 0.7F, 0.7F);
      return Color_BGC;
    }

    // 入口
    public PAPersonnel(EDB ec) {
      super(ec, PA.idHandler_Personnel);
    }
  }

  public static class SAStaff extends EdbExtDB_UTLFID {

    // 拡張DB名
    static String NAME = "SASTAFF";

    @Override
    public String getName() {
      return NAME;
    }

    // HTML背景色
    public static final String HTML_BGC = "#a0ffa0";

    private Color Color_BGC = null;

    @Override
    public synchronized Color getColor() {
      if (Color_BGC == null)
        Color_BGC = new Color(0.7F, 1.0F, 0.7F);
      return Color_BGC;
    }

    // 入口
    public SAStaff(EDB ec) {
      super(ec, SA.idHandler_Staff);
    }
  }

  public static class AITUID extends EdbExtDB_UTLFID {

    // 拡張DB名
    static String NAME = "AITUID";

    @Override
    public String getName() {
      return NAME;
    }

    // HTML背景色
    public static final String HTML_BGC = "#ffffff";

    private Color Color_BGC = null;

    @Override
    public synchronized Color getColor() {
      if (Color_BGC == null)
        Color_BGC = new Color(1.0F, 1.0F, 1.0F);
      return Color_BGC;
    }

    // 入口
    public AITUID(EDB ec) {
      super(ec, UID.idHandler);
    }
  }

  static String WWWHOME = "http://idserver.example/";
  static String SEARCH = "https://idprint.example/cgi-bin/rep-print?ID=$id$";
  static String HELPPAGE = "http://idserver.example/";

  @Override
  public java.net.URL getHelpPage() {
    try {
      // If the constant cannot be parsed as a URL, the exception is printed and null is returned.
      return new URL(HELPPAGE);
    } catch (MalformedURLException ex) {
      System.err.println(ex);
      return null;
    }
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

  // 指定IDのページを開く (職員のみ)
  @Override
  public void openPage(String id) {
    // Normalisation happens before the staff check, so the text given to createId is always the
    // normalised form.
    id = modifyIDText(id);
    try {
      // Non-staff users get no page and no message; for staff, the toString of the handler's
      // parsed ID replaces $id$, so the URL carries the handler's form of the ID rather than the
      // raw text.
      if (edb.isStaff())
        EdbFile.open(new URL(SEARCH.replace("$id$", idhdr.createId(id).toString())));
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
