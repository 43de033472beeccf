/*
 * Links researcher numbers to external pages and gives this source a fixed display color. It is
 * built around ERAD.eradHandler. openPage fills a number into the researcher-page template and
 * opens it through EdbFile.open. Search, import and tuple creation are empty.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbExtDB_ERAD extends EdbExtDBSpi {
  static String NAME = "ERAD";
  public String getName() { return NAME; }

  public static final String HTML_BGC = "#8090ff";
  private Color Color_BGC = null;
  /**
   * The Color is created on first call and reused after that. Because the method is synchronized,
   * concurrent first callers share one instance.
   */
  public synchronized Color getColor() { if(Color_BGC == null) Color_BGC = new Color(+0.5f,+0.6f,+1.0f); return Color_BGC; }

  static String WWWHOME = "https://www.e-rad.go.jp/";
  /**
   * "$rid$" sits after the fixed "10000" prefix. For example, an id that modifyIDText leaves as
   * "12345" opens ".../nrid/1000012345/".
   */
  static String SEARCH = "https://nrid.nii.ac.jp/nrid/10000$rid$/";
  static String HELPPAGE = "https://www.e-rad.go.jp/";

  /**
   * Returns null after printing the error if the constant fails to parse as a URI.
   */
  @Override public URL getHelpPage() {
    try { return new URI(HELPPAGE).toURL(); }
    catch(URISyntaxException | MalformedURLException ex){ System.err.println(ex);}
    return null;
  }

  public EdbExtDB_ERAD(EDB ec){super(ec, ERAD.eradHandler);}

  public void openHome(){
    try { EdbFile.open(new URI(EdbExtDB_ERAD.WWWHOME).toURL()); }
    catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
  }

  @Override
  public void openPage(String rid){
    rid = modifyIDText(rid);
    // A malformed id is traced through edb.trace and no page opens.
    try { EdbFile.open(new URI(SEARCH.replace("$rid$",rid)).toURL()); }
    catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
  }

  @Override
  public URL importURL(String pmid){ return null; }

  @Override
  public void search(String term){ }

  @Override
  public EdbTuple createTuple(String id){ return null; }
}
