/*
 * Reports a class's serialization version and prints it as a serialVersionUID source line, and
 * adds jar URLs at runtime to the system class loader. Downloader objects form a dependency graph.
 * Each is built already marked done if its probe class loads, and otherwise adds its own jars on
 * the first download call and then walks its prerequisites. addDownloadableJar records each URL it
 * handles in a shared synchronized set, so a repeated URL returns early. The static loaders are
 * declared after the loaders they depend on, because field initializers run in text order and a
 * prerequisite must already be non-null.
 */
package jp.ac.ixteria.db.common;

import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * java.lang.Class計算
 */
public class ClassUtility
{

  /**
   * 対象クラスのシリアル版数を取得する
   * @param clas 対象クラス
   */
  public static long getSerialVersionUID(Class<?> clas){
    // ObjectStreamClass.lookup returns null for a class that is not Serializable, so such a class
    // yields 0 here.
    ObjectStreamClass osc = ObjectStreamClass.lookup(clas);
    return (osc == null) ? 0 : osc.getSerialVersionUID();
  }

  /**
   * 対象クラスのSerialVersionUID行のソースコードを生成する
   * @param clas 対象クラス
   * @param out ソースコードの出力先
   */
  public static void makeSerialVersionUID(Class<?> clas, PrintStream out){
    // Example: a serializable class whose computed id is 42 gives a tab, the declaration ending in
    // "42L;", and a trailing comment with the class name. A non-serializable class gives 0L.
    out.println("\tprivate static final long serialVersionUID = " + getSerialVersionUID(clas) + "L;\t// " + clas.getName());
  }

//======================================================================
// 新規クラスローダの動的インストール
//======================================================================
  /**
   * 動的なクラスローダにより読み込まれたクラス情報
   * @see addDownloadableJar
   */
  private static Set<String> s_downloadedNetworkJars = Collections.synchronizedSet(new HashSet<String>());

  /**
   * 動的なクラスローダにより読み込まれるクラス用のjarの入手先
   */
  private static final String POI_Jar_BaseURL = "https://jars.example/poi/jar/";

  /**
   * 動的なクラスローダを有効化する
   * @param url クラスを取得するURL
   * @param err エラーの出力先
   */
  public static void addDownloadableJar(String url, PrintWriter err){
    // Locking the synchronized set itself, which is its own mutex, makes the contains check and
    // the later add one atomic step across threads.
    synchronized(s_downloadedNetworkJars){
      if(s_downloadedNetworkJars.contains(url)){ return; }

      err.println("ClassUtility.add: " + url);
 
      URLClassLoader classLoader = null;
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      if(cl instanceof URLClassLoader){
	// classLoader is still null at this point, so it always takes the system loader.
	if(classLoader == null){ classLoader = (URLClassLoader) cl; }
	Class<?> sysClass = URLClassLoader.class;
	try {
	  // addURL is protected in URLClassLoader, so it is reached through reflection and
	  // setAccessible rather than a direct call.
	  Method method = sysClass.getDeclaredMethod("addURL", new Class[] {java.net.URL.class});
	  method.setAccessible(true);
	  method.invoke(classLoader, new Object[] {new URL(url)});
	} catch (MalformedURLException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ex){
	  // Failures are only printed to err, and the method never throws them to its caller.
	  err.println(ex);
	}
      }
      // The URL is recorded even when the loader was not a URLClassLoader or the call failed, so
      // later calls with the same URL stop early without retrying.
      s_downloadedNetworkJars.add(url);
    }
  }

  /**
   * 動的に追加されるクラスローダを管理する
   */
  public static class Downloader{
    /**
     * Set to true once this loader's jars have been added or its probe class was found. getAndSet
     * lets only one caller win.
     */
    AtomicBoolean downloaded;
    String[] jarURLs;
    Downloader[] prerequisities;

    /**
     * @param exists 既にクラスが存在している場合はtrue
     * @param jars ロードするjarのURL
     * @param reqs 依存する他のローダ
     */
    public Downloader(boolean exists, String[] jars, Downloader[] reqs){
      downloaded = new AtomicBoolean(exists);
      jarURLs = jars; prerequisities = reqs;
    }
    /**
     * ローダを動的に追加する。依存しているローダも同時に追加される。
     */
    public void download(){
      // System.err is wrapped in a PrintWriter, which buffers, so the flush at the end is needed
      // for messages to appear.
      PrintWriter err = new PrintWriter(System.err);

      // getAndSet both tests and marks this loader, so its jars are added at most once even under
      // concurrent calls. A null jarURLs skips this step but still marks the loader.
      if(!downloaded.getAndSet(true) && jarURLs != null){
	for(String u: jarURLs){ ClassUtility.addDownloadableJar(u, err); }
      }
      if(prerequisities != null){
	// Prerequisites are visited on every call, even after this loader is done, and their own flags
	// stop repeat work. This loader's jars are added before those of its prerequisites.
	for(Downloader dl: prerequisities){ dl.download(err); }
      }

      err.flush();
    }

    /**
     * ローダを動的に追加する。依存しているローダも同時に追加される。
     * @param err エラーの出力先
     */
    public void download(PrintWriter err){
      // Same order as the no-argument form, but it never flushes, which leaves flushing to the
      // caller that owns err.
      if(!downloaded.getAndSet(true) && jarURLs != null){
	for(String u: jarURLs){ ClassUtility.addDownloadableJar(u, err); }
      }
      if(prerequisities != null){
	for(Downloader dl: prerequisities){ dl.download(err); }
      }
    }
  }

  /**
   * 対象クラスがクラスパスに存在してるか確認し、動的に追加するローダを生成して取得する
   * @param expectedClass 対象クラスの名
   * @param urls ロードするjarのURL
   * @param reqs 依存する他のローダ
   */
  public static Downloader createDownloader(String expectedClass, String[] urls, Downloader[] reqs){
    boolean found = false;
    try {
      // Only ClassNotFoundException is caught, and it leaves found false. Other linkage errors
      // from loading or initializing the class propagate.
      Class.forName(expectedClass);
      found = true;
    } catch(ClassNotFoundException ex){}
    // Example: if the probe class is already on the classpath, found is true, so this loader's
    // jars are never added, yet its prerequisites are still walked by download.
    return new Downloader(found, urls, reqs);
  }

  /**
   * apache-poiの動的ロード用のローダ: "org.apache.xmlbeans.XmlObject クラスを保有し、依存関係なし
   */
  public static Downloader xmlBeansLoader = createDownloader("org.apache.xmlbeans.XmlObject", new String[]{POI_Jar_BaseURL + "xmlbeans.jar"}, null);
  /**
   * apache-poiの動的ロード用のローダ: "org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1" クラスを保有し、xmlbeansに依存
   */
  public static Downloader openXMLSchemaLoader = createDownloader("org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1",
		new String[]{POI_Jar_BaseURL + "ooxml-schemas.jar",
			     POI_Jar_BaseURL + "ooxml-security.jar",},
	new Downloader[]{xmlBeansLoader});
  /**
   * apache-poiの動的ロード用のローダ: "org.apache.poi.ooxml.POIXMLDocument" クラスを保有し、依存関係なし
   */
  public static Downloader poiOOXmlLoader = createDownloader("org.apache.poi.ooxml.POIXMLDocument", new String[]{POI_Jar_BaseURL + "poi-ooxml.jar",
													       POI_Jar_BaseURL + "SparseBitSet.jar",
													       POI_Jar_BaseURL + "commons-compress.jar"}, null);
  /**
   * apache-poiの動的ロード用のローダ: "org.apache.poi.POIDocument" クラスを保有し、poiOOXmlLoaderに依存
   */
  public static Downloader poiMainLoader = createDownloader("org.apache.poi.POIDocument",
							    new String[]{POI_Jar_BaseURL + "poi.jar",
									 POI_Jar_BaseURL + "commons-logging.jar",
									 POI_Jar_BaseURL + "commons-codec.jar",
									 POI_Jar_BaseURL + "commons-collections4.jar",
									 POI_Jar_BaseURL + "commons-math3.jar",
									 POI_Jar_BaseURL + "log4j.jar",
									 POI_Jar_BaseURL + "junit.jar"},
							    new Downloader[]{poiOOXmlLoader});
  /**
   * apache-poiの動的ロード用のローダ: "org.apache.poi.hwpf.HWPFDocument" クラスを保有し、mainのpoiとopenXMLSchemaLoaderに依存
   */
  public static Downloader poiScratchPadLoader = createDownloader("org.apache.poi.hwpf.HWPFDocument", new String[]{POI_Jar_BaseURL + "poi-scratchpad.jar"}, new Downloader[]{poiMainLoader, openXMLSchemaLoader});

  /**
   * apache-poiの動的ロード用のローダ(→poiMainLoader: poi用)
   */
  public static Downloader poiFSLoader = poiMainLoader;

  /**
   * apache-poiの動的ロード用のローダ(→poiMainLoader: poi用)
   */
  public static Downloader poiHSSFLoader = poiMainLoader;

  /**
   * apache-poiの動的ロード用のローダ(→poiScratchPadLoader: poi-scratchpad用)
   */
  public static Downloader poiWPSFLoader = poiScratchPadLoader;

  /**
   * apache-poiの動的ロード用のローダ: "org.apache.poi.POIDocument" クラスを確認し、poiMainLoaderとopenXMLSchemaLoaderに依存
   */
  public static Downloader poiXSSFLoader = createDownloader("org.apache.poi.POIDocument", new String[]{
      }, new Downloader[]{poiMainLoader, openXMLSchemaLoader});

  /**
   * apache-poiの動的ロード用のローダ: "org.apache.poi.POIDocument" クラスを確認し、poiMainLoaderとopenXMLSchemaLoaderに依存
   */
  public static Downloader poiXWPFLoader = createDownloader("org.apache.poi.POIDocument", new String[]{
      }, new Downloader[]{poiMainLoader, openXMLSchemaLoader});

}
