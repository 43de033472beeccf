/*
 * Adds plug-in jars to the running class path on demand and prints serialVersionUID declarations
 * for classes. Each Downloader holds jar URLs plus prerequisite downloaders, and download() adds
 * its own jars once, then recurses into its prerequisites. addDownloadableJar does the actual
 * adding through reflection and records every URL it has handled in a shared synchronized set. The
 * static loaders form a dependency graph that must be built in declaration order.
 */
package jp.ac.ixteria.db.common;

import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClassUtility {

	//-- Serial Version UID --//
	public static long getSerialVersionUID(Class<?> clas) {
		// lookup returns null for classes that are not serializable, so those yield 0.
		ObjectStreamClass osc = ObjectStreamClass.lookup(clas);
		return osc == null ? 0 : osc.getSerialVersionUID();
	}
	
	public static void makeSerialVersionUID(Class<?> clas,PrintStream out) {
		// Prints a ready-to-paste field line, for example "private static final long
		// serialVersionUID = 42L;" followed by a tab and a comment with the class name.
		out.println("\tprivate static final long serialVersionUID = "+ClassUtility.getSerialVersionUID(clas)+"L;\t// "+clas.getName());
	}

	//-- plug-in load --//
	private static Set<String> s_downloadedNetworkJars = Collections.synchronizedSet(new HashSet<String>());

	private static final String POI_Jar_BaseURL = "https://cms.db.example/dist/EDB/Java/poi/jar/";

	public static void addDownloadableJar(String url,PrintWriter err){
		// Locking the set makes the check and the later add one atomic step, so two threads cannot
		// both add the same URL.
		synchronized(s_downloadedNetworkJars){
			if(s_downloadedNetworkJars.contains(url)) {
				return;
			}
			err.println("ClassUtility.add: " + url);
			URLClassLoader classLoader = null;
			ClassLoader cl = ClassLoader.getSystemClassLoader();
			// If the system loader is not a URLClassLoader, no jar is added, but the URL is still
			// recorded below.
			if (cl instanceof java.net.URLClassLoader) {
				if (classLoader == null) {
					classLoader = (java.net.URLClassLoader) cl;
				}
				Class<?> sysClass = java.net.URLClassLoader.class;
				try {
					Method method = sysClass.getDeclaredMethod("addURL", java.net.URL.class);
					// addURL is protected on URLClassLoader, so it must be made accessible before
					// it can be invoked.
					method.setAccessible(true);
					method.invoke(classLoader, new java.net.URI(url).toURL());
				}
				catch(java.net.URISyntaxException | java.net.MalformedURLException | java.lang.NoSuchMethodException | java.lang.IllegalAccessException | java.lang.reflect.InvocationTargetException ex){
					err.println(ex);
				}
			}
			// Recorded even when adding failed, so a failing URL is not tried again.
			s_downloadedNetworkJars.add(url);
		}
	}

	/**
	 * The downloaded flag starts true when the expected class already resolves, which skips this
	 * loader's own jars.
	 */
	public static class Downloader {
		AtomicBoolean		downloaded;
		String[]		jarURLs;
		Downloader[]	prerequisities;
		public Downloader(boolean exists,String[] jars,Downloader[] reqs){
			downloaded = new AtomicBoolean(exists);
			jarURLs = jars;
			prerequisities = reqs;
		}
		public void download() {
			// Wraps System.err and flushes it at the end, whereas the overload leaves flushing to
			// its caller.
			PrintWriter err = new PrintWriter(System.err);
			// getAndSet makes only the first caller add the jars. Prerequisites are still visited
			// on every call, but their own flags stop repeated adding.
			if(! downloaded.getAndSet(true) && jarURLs != null) {
				for(String u : jarURLs) {
					ClassUtility.addDownloadableJar(u, err);
				}
			}
			if(prerequisities != null) {
				for(Downloader dl : prerequisities) {
					dl.download(err);
				}
			}
			err.flush();
		}
		public void download(PrintWriter err) {
			if(! downloaded.getAndSet(true) && jarURLs != null) {
				for(String u : jarURLs) {
					ClassUtility.addDownloadableJar(u, err);
				}
			}
			if(prerequisities != null) {
				for(Downloader dl : prerequisities) {
					dl.download(err);
				}
			}
		}
	}
	
	/**
	 * For example, if org.apache.poi.POIDocument resolves, poiMainLoader skips its seven jars but
	 * still visits poiOOXmlLoader.
	 */
	public static Downloader createDownloader(String expectedClass,String[] urls,Downloader[] reqs) {
		boolean found = false;
		try {
			Class.forName(expectedClass);
			found = true;
		}catch(ClassNotFoundException ex) {
		}
		return new Downloader(found,urls,reqs);
	}

	
	//-- xmlBeans --//
	public static Downloader xmlBeansLoader = createDownloader("org.apache.xmlbeans.XmlObject",
			new String[] {
				POI_Jar_BaseURL+"xmlbeans.jar"
			},
			null
			);

	//-- OOXML --//
	public static Downloader openXMLSchemaLoader = null;
	static {
		// load POI OOXML schema
		openXMLSchemaLoader = createDownloader("org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1",
				new String[] {
					POI_Jar_BaseURL+"ooxml-schemas.jar",
					POI_Jar_BaseURL+"ooxml-security.jar"
				},
				new Downloader[] {
					xmlBeansLoader
				}
				);
	}

	//-- OOXML --//
	public static Downloader poiOOXmlLoader = createDownloader("org.apache.poi.ooxml.POIXMLDocument",
			new String[] {
				POI_Jar_BaseURL+"poi-ooxml.jar",
				POI_Jar_BaseURL+"SparseBitSet.jar",
				POI_Jar_BaseURL+"commons-compress.jar"
			},
			null
			);

	//-- POI Main / Scratch Pad --//
	public static Downloader poiMainLoader = createDownloader("org.apache.poi.POIDocument",
			new String[] {
				POI_Jar_BaseURL+"poi.jar",
				POI_Jar_BaseURL+"commons-logging.jar",
				POI_Jar_BaseURL+"commons-codec.jar",
				POI_Jar_BaseURL+"commons-collections4.jar",
				POI_Jar_BaseURL+"commons-math3.jar",
				POI_Jar_BaseURL+"log4j.jar",
				POI_Jar_BaseURL+"junit.jar"
			},
			new Downloader[] {
				poiOOXmlLoader
			}
			);
	/**
	 * Its prerequisites must already be initialized above. A forward reference would put null into
	 * the array, and download would then fail on it.
	 */
	public static Downloader poiScratchPadLoader = createDownloader("org.apache.poi.hwpf.HWPFDocument",
			new String[] {
				POI_Jar_BaseURL+"poi-scratchpad.jar"
			},
			new Downloader[] {
				poiMainLoader,
				openXMLSchemaLoader
			}
			);

	//-- POI FS --//
	public static Downloader poiFSLoader = poiMainLoader;

	//-- POI HSSF --//
	public static Downloader poiHSSFLoader = poiMainLoader;

	//-- POI WORD PROCESSING --//
	public static Downloader poiWPSFLoader = poiScratchPadLoader;

	//-- POI XSSF --//
	public static Downloader poiXSSFLoader = createDownloader("org.apache.poi.POIDocument",
			new String[] {},
			new Downloader[] {
				poiMainLoader,
				openXMLSchemaLoader
			}
			);

	//-- POI XWPF --//
	public static Downloader poiXWPFLoader = createDownloader("org.apache.poi.POIDocument",
			new String[] {},
			new Downloader[] {
				poiMainLoader,
				openXMLSchemaLoader
			}
			);

}
