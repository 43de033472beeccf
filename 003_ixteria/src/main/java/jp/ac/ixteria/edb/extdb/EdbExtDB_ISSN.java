/*
 * Links ISSN identifiers to repository records and derives journal metrics and display colors from
 * them. Records are fetched through edb.egRepGet under the key "ISSN=<issn>" with system id
 * ISSN.org. Metrics are read by probing years around the requested one. Colors are cached in a
 * static map that holds either a finished Color or a pending ColorDecider. A request with a
 * listener queues the decider on a shared worker pool, returns white at once, and notifies every
 * waiting phantom once the color is known. A request without a listener computes the color
 * synchronously.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbExtDB_ISSN extends EdbExtDBSpi {
  static String NAME = "ISSN";
  public String getName() { return NAME; }
  public Color getColor() { return null; }

  public static final String SysId = "ISSN.org";

  static String WWWHOME = "http://www.issn.org";
  /**
   * openPage alternates between these two templates using idx.
   */
  static String[] SUMMARY = {
    "http://repo1.example/cgi-bin/rep-print?ID=utlf:ISSN=$issn$/ISSN.org",
    "http://repo2.example/cgi-bin/rep-print?ID=utlf:ISSN=$issn$/ISSN.org",
  };
  public static final int JCR_YEAR_begin = 2004;
  public static final int JCR_YEAR_end   = 2014;
  public static final int Scopus_YEAR_end = 2025;
  public static final int Scopus_YEAR_begin  = 2016;

  /**
   * This is the round-robin counter. The first call uses SUMMARY[0], the second SUMMARY[1], and
   * the third wraps back to SUMMARY[0].
   */
  private int idx=0;
  static String HELPPAGE = "http://guide.example/EDB/guide/PubMedToEDB.pdf";

  @Override public URL getHelpPage() {
    try { return new URI(HELPPAGE).toURL(); }
    catch(URISyntaxException | MalformedURLException ex){ System.err.println(ex);}
    return null;
  }

  public EdbExtDB_ISSN(EDB ec){super(ec, ISSN.issnHandler);}

  public void openHome(){
    try {
      EdbFile.open(new URI(EdbExtDB_ISSN.WWWHOME).toURL());
    } catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
  }

  @Override
  public URL importURL(String pmid){ return null; }

  @Override
  public void openPage(String issn){
    // Text that fails textIsISSN is ignored silently and no page opens.
    if(TextUtility.textIsISSN(issn)){
      issn = TextUtility.textBeISSN(issn);
      try {
        EdbFile.open(new URI(SUMMARY[(idx++)%SUMMARY.length].replace("$issn$",issn)).toURL());
      } catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
    }
  }

  @Override
  public void search(String term){ }

  @Override
  public EdbTuple createTuple(String id){ return null; }

  /**
   * Returns null for non-ISSN text. A positive depth uses the three-argument egRepGet overload,
   * passing 2 and depth. A depth of 0, as used by decideColor, uses the single-argument overload.
   * The key is always built from the textBeISSN form.
   */
  public UTLF getUTLF(String issn, int depth){
    if(!TextUtility.textIsISSN(issn)) return null;
    if(depth > 0)
      return edb.egRepGet(
        new UTLFId(
          "ISSN=$issn$".replace("$issn$", TextUtility.textBeISSN(issn)),
          SysId
        ), 2, depth
      );
    return edb.egRepGet(
      new UTLFId(
        "ISSN=$issn$".replace("$issn$", TextUtility.textBeISSN(issn)),
        SysId
      )
    );
  }
  public UTLF getUTLF(String issn){ return getUTLF(issn, 1); }

  /**
   * Returns the content dictionary of the fetched record, or null when no record comes back.
   */
  public UDict getDict(String issn, int depth){
    UTLF u_issn = getUTLF(issn, depth);
    if(u_issn != null) return u_issn.getContentDict();
    return null;
  }
  public UDict getDict(String issn){ return getDict(issn, 1); }

  /**
   * This is the search radius in years. The requested year is tried first, then year+1 and year-1,
   * and so on out to ±10.
   */
  private final int MetricCheckYears = 10;
  private static final int SimultaneousResolvers = 16;

  /**
   * For each dictionary listed under base, the loop probes year+y and then year-y until it finds a
   * value of 0 or more. It keeps the largest value across all entries. Each miss passes the
   * previous result back as the default, so the negative sentinel survives until a real value
   * turns up. For example, with year 2020 and values only for 2019 and 2022, it tries y=0 (2020,
   * missing), then 2021 (missing), then 2019 (found), and stops there.
   */
  private double lookupMetric(UDict dict, UPath base, int year, String name, double dvalue, StringBuilder log){
    double value = dvalue;
    String vsource = null;
    for(UDict mdict: dict.getObjectList(UDict.class, base)){
      double metric = dvalue;
      String src = null;
      for(int y=0; y<=MetricCheckYears; y++){
        try{ metric = mdict.getReal(new UPath(""+(year+y), name), metric); } catch(UTLFException e){}
        // Only a non-negative result counts as found, so a stored negative value is treated as
        // absent. The source text takes Title and ISSN from the outer dict, not from mdict.
        if(metric >= 0.0){
          src = dict.getText(new UPath("Title"), "")
                + " (" + dict.getText(new UPath("ISSN"), "") + ") @ " + (year+y); break;
        }
        // The guard stops y=0 from probing the requested year twice.
        if(y != 0){
          try{ metric = mdict.getReal(new UPath(""+(year-y), name), metric); } catch(UTLFException e){}
          if(metric >= 0.0){
            src = dict.getText(new UPath("Title"), "")
                  + " (" + dict.getText(new UPath("ISSN"), "") + ") @ " + (year-y); break;
          }
        }
      }
      // The comparison is strict, so on a tie the earlier entry wins. If nothing is found, dvalue
      // is returned and vsource stays null, which leaves log untouched.
      if(metric > value){
        value = metric;
        vsource = src;
      }
    }
    if((log != null) && TextUtility.textIsValid(vsource)) log.append(vsource);
    return value;
  }

  /**
   * Returns -1.0 for an invalid ISSN, unacceptable id text or a missing record. Otherwise it
   * returns the best SNIP under "Scopus", fetched at depth 1.
   */
  public double lookupSNIP(ISSN issn, int year, StringBuilder log){
    if(!Logistics.isValid(issn)) return -1.0;
    String txt = modifyIDText(issn.getLocalId(1));
    if(!checkIDText(txt)) return -1.0;
    UDict issnDict = getDict(txt);
    if(issnDict == null) return -1.0;
    return lookupMetric(issnDict, new UPath("Scopus"), year, "SNIP", -1.0, log);
  }
  public double lookupSNIP(ISSN issn, int year){ return lookupSNIP(issn, year, null); }

  /**
   * Works the same as lookupSNIP but reads "ImpactFactor" under "JCR".
   */
  public double lookupImpactFactor(ISSN issn, int year, StringBuilder log){
    if(!Logistics.isValid(issn)) return -1.0;
    String txt = modifyIDText(issn.getLocalId(1));
    if(!checkIDText(txt)) return -1.0;
    UDict issnDict = getDict(txt);
    if(issnDict == null) return -1.0;
    return lookupMetric(issnDict, new UPath("JCR"), year, "ImpactFactor", -1.0, log);
  }
  public double lookupImpactFactor(ISSN issn, int year){ return lookupImpactFactor(issn, year, null); }

  /**
   * This pool is shared by all instances. It is sized with SimultaneousResolvers (16) and set to
   * run its workers as daemons.
   */
  private static class ColorDeciderMgr extends TaskWorkers {
    ColorDeciderMgr(){
      super(SimultaneousResolvers);
      setWorkerAsDaemon(true);
    }
  }

  private static ColorDeciderMgr colorDeciderMgr = new ColorDeciderMgr();
  /**
   * The key is the checked ISSN text. The value is a Color once decided, or a ColorDecider while a
   * lookup is pending.
   */
  private static Map<String,Object> m_issnColors = Collections.synchronizedMap(new HashMap<>());
  /**
   * This lock is held while a caller joins an existing decider or creates and starts a new one.
   */
  private static ReentrantLock issnColor_locker = new ReentrantLock();

  /**
   * Collects the phantoms waiting on one ISSN's color and resolves that color on a pool worker.
   */
  private class ColorDecider {
    TaskWorkers.WorkerTask task;
    Vector<EdbPhantom> phantoms = new Vector<>();
    String issn;

    ColorDecider(String i){ issn = i; }

    /**
     * Computes and stores the color unless a Color is already cached. The stored Color replaces
     * the decider in the map. It then drains the phantom list and notifies each one, and finally
     * clears task.
     */
    public void decide(){
      new EdbExtDB_ISSN(EdbExtDB_ISSN.this.getEDB());
      Object color = m_issnColors.get(issn);
      if((color == null) || !(color instanceof Color)){
        m_issnColors.put(issn, decideColor(issn));
      }
      // The drain runs after the map update, so a listener that calls getColor again gets the
      // cached Color rather than white.
      while(!phantoms.isEmpty()){
        EdbPhantom p = phantoms.remove(0);
        if(p == null) continue;
        p.notifyListener();
      }
      task = null;
    }
  }

  /**
   * Returns white for an invalid or unacceptable ISSN, and returns the cached Color when one
   * exists. When a listener is given, it returns white as a placeholder and lets the decider
   * notify the phantom later. When no listener is given, it blocks on the repository fetch and
   * caches the result.
   */
  public Color getColor(EdbPhantom phantom, ISSN issn0, EdbPhantomListener lis){
    if(!Logistics.isValid(issn0)) return Color.WHITE;
    String issn = modifyIDText(issn0.getLocalId(1));
    if(!checkIDText(issn)) return Color.WHITE;
    Object obj = m_issnColors.get(issn);
    if((obj != null) && (obj instanceof Color)) return (Color)obj;
    if(lis != null){
      issnColor_locker.lock();
      try {
        ColorDecider cd = null;
        if((obj != null) && (obj instanceof ColorDecider)){
          cd = (ColorDecider)obj;
          phantom.addListener(lis);
          cd.phantoms.add(phantom);
        } else {
          cd = new ColorDecider(issn);
          m_issnColors.put(issn, cd);
          phantom.addListener(lis);
          cd.phantoms.add(phantom);
          cd.task = colorDeciderMgr.startWorker(cd::decide, 0);
        }
        // While the task has not finished, the pool is asked to move it ahead so the ISSN just
        // requested resolves sooner.
        if(cd.task != null) colorDeciderMgr.moveTaskToAhead(cd.task);
        return Color.WHITE;
      } finally { issnColor_locker.unlock(); }
    }
    Color color = decideColor(issn);
    m_issnColors.put(issn, color);
    return color;
  }

  /**
   * These colors are built lazily from the other sources' getColor and shared by all instances.
   */
  private static Color w_color = null;
  private static Color s_color = null;
  private static Color ws_color = null;

  /**
   * Fetches the record at depth 0. If any "Scopus" entry exists, the result is the Scopus color;
   * otherwise it stays white.
   */
  private Color decideColor(String issn){
    Color color = Color.WHITE;
    UDict issnDict = getDict(issn, 0);
    if(issnDict != null){
      boolean scopus = issnDict.getObjectList(UObject.class, "Scopus").size() > 0;
      boolean wos = false; // Web of Science coloring is disabled
      if(wos && (w_color == null)) w_color = new EdbExtDB_WebOfScience(this.edb).getColor();
      if(scopus && (s_color == null)) s_color = new EdbExtDB_Scopus(this.edb).getColor();
      if(wos && scopus){
        if(ws_color == null){
          float[] c1 = w_color.getRGBComponents(null);
          float[] c2 = s_color.getRGBComponents(null);
          ws_color = new Color(
            (c1[0]+c2[0]) / 2.0f, (c1[1]+c2[1]) / 2.0f, (c1[2]+c2[2]) / 2.0f
          );
        }
        color = ws_color;
      } else if(wos){
        color = w_color;
      } else if(scopus){
        color = s_color;
      }
    }
    return color;
  }
}
