/*
 * Connects DOI identifiers to the public DOI resolver. The class is built around DOI.doiHandler
 * and opens either the DOI home page or the resolver page for one identifier through EdbFile.open.
 * Search, import and tuple creation do nothing here and return null or nothing.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbExtDB_DOI extends EdbExtDBSpi {
  static String NAME = "DOI";
  public String getName() { return NAME; }
  public Color getColor() { return null; }

  static String WWWHOME = "http://www.doi.org";
  static String SEARCH = "https://doi.org/$doi$";
  static String HELPPAGE = "http://guide.example/EDB/guide/DOIToEDB.pdf";

  /**
   * Parses the constant as a URI and converts it to a URL. On a parse failure it prints the
   * exception and returns null, so callers must handle null.
   */
  @Override public URL getHelpPage() {
    try { return new URI(HELPPAGE).toURL(); }
    catch(URISyntaxException | MalformedURLException ex){ System.err.println(ex);}
    return null;
  }

  public EdbExtDB_DOI(EDB ec){super(ec, DOI.doiHandler);}

  public void openHome(){
    try { EdbFile.open(new URI(EdbExtDB_DOI.WWWHOME).toURL()); }
    catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
  }

  @Override
  public void openPage(String doi){
    doi = modifyIDText(doi);
    // If the processed identifier holds characters a URI cannot contain, such as a space,
    // URISyntaxException is traced and no page opens.
    try { EdbFile.open(new URI(SEARCH.replace("$doi$",doi)).toURL()); }
    catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
  }

  @Override
  public URL importURL(String pmid){ return null; }

  @Override
  public void search(String term){ }

  @Override
  public EdbTuple createTuple(String id){ return null; }
}
