/*
 * Reads article records from an exported file for this source. It is built on EdbExtDB_ReferBibIX
 * with no id handler. openPage and openEFetch do nothing. createTuple(File) hands off to
 * createArticle, which detects the file's encoding and passes it to the inherited two-argument
 * createArticle.
 */
package jp.ac.ixteria.edb.extdb;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCKEncoding;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public class EdbExtDB_JAMAS extends EdbExtDB_ReferBibIX {
  static String NAME = "医学中央雑誌";
  public String getName(){ return NAME; }

  public EdbExtDB_JAMAS(EDB ec){ super(ec, null); }

  static String WWWHOME = "http://www.jamas.or.jp/";

  public void openHome(){
    try { EdbFile.open(new URI(EdbExtDB_JAMAS.WWWHOME).toURL()); }
    catch(URISyntaxException | MalformedURLException ex){ edb.trace(ex); }
  }

  public void openPage(String id){ }
  public void openEFetch(String id) throws MalformedURLException { }

  public List<EdbArticle> createTuple(File file){ return createArticle(file); }

  /**
   * The encoding comes from EdbCKEncoding. Either way the choice is traced, so the log shows which
   * encoding each file was parsed with.
   */
  public List<EdbArticle> createArticle(File file){
    EdbCKEncoding ckenc = new EdbCKEncoding(file);
    String enc = ckenc.getEncoding();
    // Both a null result and the literal text "null" count as unknown, and SJIS is used as the
    // fallback.
    if((enc == null) || enc.equals("null")){
      enc = "SJIS";
      edb.trace(file.getPath() + ": unknown encoding, using " + enc);
    } else {
      edb.trace(file.getPath() + ": " + enc);
    }
    return createArticle(file, enc);
  }
}
