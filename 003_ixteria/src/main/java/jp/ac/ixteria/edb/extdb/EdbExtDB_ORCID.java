/*
 * Links ORCID identifiers to their profile pages and captions. The outer class opens a profile by
 * building the URL through its id handler. getCaption loads a Person record from the repository
 * and returns the full name. The nested Work class covers ORCID works: it shares the home page,
 * help page and color values, and opens the public API URL for a work.
 */
package jp.ac.ixteria.edb.extdb;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.orcid.Person;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbExtDBSpi;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbTuple;

public class EdbExtDB_ORCID extends EdbExtDBSpi {
  static String NAME = "ORCID";
  public String getName() { return NAME; }

  public static final String HTML_BGC = "#78c3c3";
  private Color Color_BGC = null;
  /**
   * The Color is created lazily under the instance lock, so concurrent first callers share one
   * instance.
   */
  public synchronized Color getColor() { if(Color_BGC == null) Color_BGC = new Color(+0.48f,+0.75f,+0.75f); return Color_BGC; }

  static String WWWHOME = "https://orcid.org/";
  static String SEARCH = "https://orcid.org/$id$";
  /**
   * Work.openPage fills in "$id$" with the processed work location.
   */
  static String SEARCH_API = "https://pub.orcid.org/v3.0/$id$";
  static String HELPPAGE = "https://orcid.org/";

  @Override public URL getHelpPage() {
    try { return new URI(HELPPAGE).toURL(); }
    catch(URISyntaxException | MalformedURLException ex){ System.err.println(ex);}
    return null;
  }

  public EdbExtDB_ORCID(EDB ec){super(ec, ORCID.orcidHandler);}

  public void openHome(){
    try { EdbFile.open(new URI(EdbExtDB_ORCID.WWWHOME).toURL()); }
    catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
  }

  @Override
  public void openPage(String id){
    // Null or invalid text opens nothing. The URL comes from the handler's createId and createURL
    // rather than from the SEARCH template, so no URI exceptions are caught here.
    if(TextUtility.textIsValid(id))
      EdbFile.open(idhdr.createId(idhdr.modifyIDText(id)).createURL());
  }

  @Override
  public URL importURL(String id){ return null; }

  @Override
  public void search(String term){ }

  @Override
  public EdbTuple createTuple(String id){ return null; }

  /**
   * Looks up the Person record for the id. The caption is empty when that record is not available.
   */
  @Override public String getCaption(String id){
    Person person = new Person(edb.egRepGet(Person.idHandler.createId(id)));
    return ((person == null) || !person.isAvailable()) ? "" : person.getFullName();
  }

  /**
   * Covers ORCID work records through the Work idHandler and reuses the outer class's constants.
   */
  public static class Work extends EdbExtDBSpi {
    static String NAME = "ORCID/Work";
    public String getName() { return NAME; }

    public Work(EDB ec){super(ec, jp.ac.ixteria.db.logistics.orcid.Work.idHandler);}

    private Color Color_BGC = null;
    /**
     * Uses the same components as the outer class but keeps its own cached instance.
     */
    public synchronized Color getColor() { if(Color_BGC == null) Color_BGC = new Color(+0.48f,+0.75f,+0.75f); return Color_BGC; }

    @Override public URL getHelpPage() {
      try { return new URI(EdbExtDB_ORCID.HELPPAGE).toURL(); }
      catch(URISyntaxException | MalformedURLException ex){ System.err.println(ex);}
      return null;
    }

    public void openHome(){
      try { EdbFile.open(new URI(EdbExtDB_ORCID.WWWHOME).toURL()); }
      catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
    }

    @Override
    public void openPage(String loc){
      // The location is processed first and checked for validity before any URL is built. A
      // malformed result is traced and nothing opens.
      loc = modifyIDText(loc);
      try { 
        if(TextUtility.textIsValid(loc)) EdbFile.open(new URI(EdbExtDB_ORCID.SEARCH_API.replace("$id$", loc)).toURL());
      } catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
    }

    @Override
    public URL importURL(String rid){ return null; }

    @Override
    public void search(String term){ }

    @Override
    public EdbTuple createTuple(String rid){ return null; }
  }
}
