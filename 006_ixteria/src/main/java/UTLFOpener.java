/*
 * Opens UTLF documents named on the command line, by local path or by URL, and hands each to an
 * editor handler chosen by the document's format. main first tries to pass its arguments to an
 * already running instance over IPC; if that fails, it becomes the instance itself, registering
 * the IPC server and processing the arguments. Each document is read on its own thread behind a
 * small progress window, UTLFLoader. For the two MTMP formats, the handler comes from a class
 * loaded out of a remote jar; every other format uses the general handler. All open editors,
 * loaders included, share the static editorList, and the process exits when that list becomes
 * empty.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.gui.UTLFEditor;
import jp.ac.ixteria.db.utlf.gui.UTLFHandler;
import jp.ac.ixteria.db.utlf.gui.UTLFManager;
import jp.ac.ixteria.db.utlf.gui.general.UTLFGeneralHandler;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbPreferences;
import jp.ac.ixteria.edb.client.EdbIPC;
import jp.ac.ixteria.edb.gui.EdbCursor;
import jp.ac.ixteria.edb.gui.EdbGUI;

public class UTLFOpener implements UTLFManager, EdbIPC.IPCListener {

    static final String UTLFOpener_dist_DIR =
        "http://cms.example/dist/EDB/Java/UTLFOpener";
    static final String UTLFOpener_dist_URL =
        UTLFOpener_dist_DIR + "/UTLFOpener.jar";
    static final String UTLFOpener_dist_VER =
        UTLFOpener_dist_DIR + "/UTLFOpener.version";
    /**
     * Printed by the -version option, which then exits before any IPC or window is created.
     */
    static final double UTLFOpener_VERSION = 1.0;
    private static final String MTMPEditorJAR =
        "jar:https://cms.example/dist/EDB/Java/MTMPEditor/MTMPEditor.jar!/";

    private static void usage_and_exit() {
        System.err.println("Usage: UTLFOpener [-version]");
        System.exit(0);
    }

    URI mtmpFormat = URI.create("http://cms.db.tokushima-u.ac.jp/UTLF/form/MTMP2004/mtmp.utlf");
    private static final String MTMP2EditorJAR =
        "jar:https://cms.example/dist/EDB/Java/MTMP2Editor/MTMP2Editor.jar!/";
    URI mtmp2MasterFormat = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2010/master.utlf");
    URI mtmp2PlanFormat = URI.create("http://utlf.db.tokushima-u.ac.jp/UTLF/form/MTMP2010/plan.utlf");
    /**
     * Created on first use and cached, so later documents of a matching format reuse the same
     * handler.
     */
    UTLFHandler mtmpHandler;
    UTLFHandler generalHandler;
    private static EDB edb;

    /**
     * Called directly at startup and by the IPC server when another launch forwards its arguments.
     * Each -open or -openurl consumes the next argument, while unknown flags, or a flag with no
     * value after it, are skipped. For example, ["-open", "\"a b.utlf\""] opens the file a b.utlf.
     */
    @Override
    public int ipcListenerPerformed(String[] args) {
	for ( int i = 0; i < args.length; i++ ) {
	    System.err.println("args[" + i + "] = " + args[i]);
	}
	for ( int i = 0; i < args.length; i++ ) {
	    if ( "-open".equals(args[i]) && i+1 < args.length ) {
		String arg = args[i+1];
		// strip surrounding double quotes
		if ( arg.charAt(0) == '"' ) {
		    arg = arg.substring(1);
		    int idx = arg.lastIndexOf('"');
		    // Anything after the last quote is dropped too, so "x.utlf"y becomes x.utlf.
		    if ( idx >= 0 ) arg = arg.substring(0, idx);
		}
		utlfManagerOpenFile(new File(arg));
		// Skips the value just consumed so it is not read as a flag.
		i++;
	    } else if ( "-openurl".equals(args[i]) && i+1 < args.length ) {
		String arg = args[i+1];
		if ( arg.charAt(0) == '"' ) {
		    arg = arg.substring(1);
		    int idx = arg.lastIndexOf('"');
		    if ( idx >= 0 ) arg = arg.substring(0, idx);
		}
		try {
		    utlfManagerOpenURL(new URL(arg));
		} catch ( MalformedURLException ex ) {
		    EdbGUI.showAlert(null, new MLText("URLの記述が正しくありません．\n" +
						      arg + "\n" + ex,
						      "URL is invalid.\n" +
						      arg + "\n" + ex));
		}
		i++;
	    }
	}
	return 0;
    }

    /**
     * Registers under the same name main sends to, so later launches deliver their arguments to
     * this instance.
     */
    UTLFOpener() {
	EdbIPC.createIPCServer("UTLFOpener", this);
    }

    /**
     * Like main, but without the version check or IPC forwarding; it sets up EDB in standalone
     * mode first and returns the listener's result.
     */
    public static int clmain(String[] args) {
	try {
	    // Autoflushing UTF-8 streams keep the Japanese messages readable; if UTF-8 is refused, the
	    // original streams remain.
	    System.setOut(new PrintStream(System.out, true, "UTF-8"));
	    System.setErr(new PrintStream(System.err, true, "UTF-8"));
	} catch ( UnsupportedEncodingException ex ) {
	    System.err.println(ex);
	}
	edb = new EDB();
	edb.standalone();
	UTLFOpener cl = new UTLFOpener();
	return cl.ipcListenerPerformed(args);
    }

    public static void main(String[] args) {
	try {
	    System.setOut(new PrintStream(System.out, true, "UTF-8"));
	    System.setErr(new PrintStream(System.err, true, "UTF-8"));
	} catch ( UnsupportedEncodingException ex ) {
	    System.err.println(ex);
	}
	if ( args.length >=1 && args[0].equals("-version") ) {
	    System.out.println(Double.toString(UTLFOpener_VERSION));
	    System.exit(0);
	}
	// a running UTLFOpener opens the files itself
	if ( EdbIPC.sendMessage("UTLFOpener", args) >= 0 ) return;
	UTLFOpener cl = new UTLFOpener();
	cl.ipcListenerPerformed(args);
    }

    /**
     * Vector's synchronized methods let loader threads and the UI add and remove entries.
     */
    private static Vector<UTLFEditor> editorList = new Vector<UTLFEditor>();

    public void utlfManagerOpenAnyFile(File file) {
	// The dialog starts in the warehouse directory, with the given file preselected when one is
	// passed.
	JFileChooser chooser =
	    new JFileChooser(EdbPreferences.getWarehouseDirectory());
	chooser.setDialogTitle("ファイルを開く");
	if ( file != null ) chooser.setSelectedFile(file);
	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	int result = chooser.showOpenDialog(null);
	if ( result == JFileChooser.CANCEL_OPTION ) return;
	utlfManagerOpenFile(chooser.getSelectedFile());
    }

    public void utlfManagerOpenFile(File file) {
	// The loader is registered before its thread starts, so the list is not empty while reading,
	// and closing the loader cannot trigger exit too early.
	UTLFLoader loader = new UTLFLoader(this, file);
	utlfManagerEditorOpened(loader);
	(new Thread(loader)).start();
    }

    public void utlfManagerOpenURL(URL url) {
	UTLFLoader loader = new UTLFLoader(this, url);
	utlfManagerEditorOpened(loader);
	(new Thread(loader)).start();
    }

    /**
     * A progress frame that reads one document, is counted as an editor while it works, and closes
     * itself at the end of run.
     */
    class UTLFLoader extends JFrame implements UTLFEditor, Runnable {
	private static final int WIDTH = 512;
	private static final int HEIGHT = 128;
	UTLFManager manager;
	File file;
	URL url;

	UTLFLoader(UTLFManager mgr, File f) {
	    super("ファイルの読み込み");
	    manager = mgr;
	    file = f;
	    // Centred on screen; for a width of 1920, x = (1920 - 512) / 2 = 704.
	    setBounds((EdbGUI.getScreenWidth()-WIDTH)/2,
		      (EdbGUI.getScreenHeight()-HEIGHT)/2, WIDTH, HEIGHT);
	    JPanel panel = new JPanel();
	    panel.add(new JLabel("ファイルを読み込んでいます．"));
	    panel.add(new JLabel(file.toString()));
	    getContentPane().add(panel);
	    setVisible(true);
	}

	UTLFLoader(UTLFManager mgr, URL u) {
	    super("ファイルの読み込み");
	    manager = mgr;
	    url = u;
	    setBounds((EdbGUI.getScreenWidth()-WIDTH)/2,
		      (EdbGUI.getScreenHeight()-HEIGHT)/2, WIDTH, HEIGHT);
	    JPanel panel = new JPanel();
	    panel.add(new JLabel("ファイルを読み込んでいます．"));
	    panel.add(new JLabel(url.toString()));
	    getContentPane().add(panel);
	    setVisible(true);
	}

	/**
	 * Parses the document, then picks a handler by format URI and opens the editor. Reflection
	 * failures show "Editor is not found", while parse or IO failures leave utlf null and produce
	 * the read-failure alert with the reason.
	 */
	public void run() {
	    EdbCursor.setWaitCursor(this);
	    UTLF utlf = null;
	    String reason = "";
	    try {
		if ( file != null ) {
		    utlf = new UTLF(file);
		} else if ( url != null ) {
		    utlf = new UTLF(url);
		}
		UTLFHandler handler = null;
		if ( utlf != null ) {
		    URI format = utlf.getFormat();
		    if ( mtmpFormat.equals(format) ) {
			// load the editor's handler from its distributed jar
			if ( mtmpHandler == null ) {
			    // The parent is this class's loader, so the jar's Main sees the same UTLFHandler
			    // and UTLFManager types, and the cast below succeeds.
			    URLClassLoader ucl =
				URLClassLoader.newInstance(new URL[] {new URL(MTMPEditorJAR)},
							   getClass().getClassLoader());
			    Class<?> c = ucl.loadClass("Main");
			    Method mm =
				c.getMethod("newUTLFHandler", new Class[] {UTLFManager.class});
			    // null is the receiver because newUTLFHandler is invoked as a static method.
			    mtmpHandler = (UTLFHandler)mm.invoke(null, manager);
			}
			handler = mtmpHandler;
		    } else if ( mtmp2MasterFormat.equals(format) || mtmp2PlanFormat.equals(format) ) {
			if ( mtmpHandler == null ) {
			    URLClassLoader ucl =
				URLClassLoader.newInstance(new URL[] {new URL(MTMP2EditorJAR)},
							   getClass().getClassLoader());
			    Class<?> c = ucl.loadClass("Main");
			    Method mm =
				c.getMethod("newUTLFHandler", new Class[] {UTLFManager.class});
			    mtmpHandler = (UTLFHandler)mm.invoke(null, manager);
			}
			handler = mtmpHandler;
		    } else {
			// Created once, then reused for every document not in an MTMP format.
			if ( generalHandler == null)
			    generalHandler = UTLFGeneralHandler.newUTLFHandler(manager);
			handler = generalHandler;
		    }
		    // The handler is null only if a factory returned null.
		    if ( handler != null ) {
			if ( file != null ) {
			    handler.utlfHandlerOpenEditor(file, utlf);
			} else {
			    handler.utlfHandlerOpenEditor(url, utlf);
			}
		    } else {
			EdbGUI.showAlert(this, new MLText("エディタが見付かりません．\n" + file,
							  "Editor is not found.\n" + file));
		    }
		}
	    } catch ( IllegalAccessException ex ) {
		System.err.println(ex);
		EdbGUI.showAlert(this, new MLText("エディタが見付かりません．\n" + ex, "Editor is not found.\n" + ex));
	    } catch ( InvocationTargetException ex ) {
		System.err.println(ex);
		EdbGUI.showAlert(this, new MLText("エディタが見付かりません．\n" + ex, "Editor is not found.\n" + ex));
	    } catch ( MalformedURLException ex ) {
		System.err.println(ex);
		EdbGUI.showAlert(this, new MLText("エディタが見付かりません．\n" + ex, "Editor is not found.\n" + ex));
	    } catch ( NoSuchMethodException ex ) {
		System.err.println(ex);
		EdbGUI.showAlert(this, new MLText("エディタが見付かりません．\n" + ex, "Editor is not found.\n" + ex));
	    } catch ( ClassNotFoundException ex ) {
		System.err.println(ex);
		EdbGUI.showAlert(this, new MLText("エディタが見付かりません．\n" + ex, "Editor is not found.\n" + ex));
	    } catch ( UTLFException ex ) {
		reason = ex.toString();
	    } catch ( IOException ex ) {
		reason = ex.toString();
	    }
	    // The cursor is restored before any alert so the dialog is not shown under a wait cursor.
	    EdbCursor.setNormalCursor(this);
	    // If parsing succeeded but loading an editor failed, utlf is set, so only the editor alert
	    // above appears.
	    if ( utlf == null ) {
		EdbGUI.showAlert(this, new MLText("ファイルの読み込みに失敗しました．\n" + file + "\n" + reason,
						  "Failed to read file.\n" + file + "\n" + reason));
	    }
	    // Runs on every path; if no editor was registered meanwhile, this removal empties the list
	    // and ends the process.
	    utlfEditorClose();
	}

	public void utlfEditorClose() {
	    utlfManagerEditorClosed(this);
	    dispose();
	}

	/**
	 * A loader holds no edits, so it never reports unsaved changes.
	 */
	public boolean utlfEditorIsModified() {
	    return false;
	}

    }

    public void utlfManagerEditorOpened(UTLFEditor w) {
	// Duplicates are allowed; each add must be matched by one close.
	editorList.add(w);
    }

    public void utlfManagerEditorClosed(UTLFEditor w) {
	// Removes one matching entry; closing an editor that is not listed still reaches the size
	// check.
	editorList.remove(w);
	// exit once the last open editor is closed
	if ( editorList.size() == 0 ) {
	    System.exit(0);
	}
    }

}
