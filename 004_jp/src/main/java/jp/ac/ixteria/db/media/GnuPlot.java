/*
 * Turns gnuplot scripts into image bytes by running gnuplot as pooled child processes. initialize
 * reads the plotter path, temporary and font directories, fonts, idle time and process count from
 * a dictionary, then fills and starts a GnuPlotCluster of that many instances. It must succeed
 * before plots run, and terminate stops the cluster. plot wraps the script in a Plotter operation
 * run through Media.executeGridOps. Plotter calls the cluster, which reserves an instance, writes
 * the script to its process's stdin, waits on its stderr for a marker line, then reads back the
 * temporary output file. All instances share the static settings.
 */
package jp.ac.ixteria.db.media;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.SharableResource;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;

public class GnuPlot extends SharableResource {

    /**
     * Placeholders that doPlot0 replaces in the init command: the font one with fontDir, the PNG
     * one with fontDir + "/" + pngFont, and the EPS one with epsFont as is.
     */
    public final static String Env_FontDir = "$GnuPlotFontDir";
    public final static String Env_PNGFont = "$GnuPlotPNGFont";
    public final static String Env_EPSFont = "$GnuPlotEPSFont";
    
    static final String P_Plotter = "Plotter";
    static final String P_TempDir = "TemporaryDirectory";
    static final String P_FontDir = "FontDirectory";
    
    static String gnuplotPath;
    static File tempDir;
    static File fontDir;
    static String pngFont = "OTF/HiraginoMaruGoProN-W4.otf";
    static String epsFont = "GothicBBB-Medium-UniJIS-UTF8-H";

    static GnuPlotCluster cluster;
    /**
     * Number of gnuplot instances put in the cluster. A configured value of zero or less becomes
     * 1.
     */
    static int maxProcesses = 1;

    /**
     * Returns false without creating a cluster when the dictionary is null or any of Plotter,
     * TemporaryDirectory or FontDirectory is not valid text. tempDir may already be set when a
     * later key fails, while gnuplotPath is set only after all three pass. The fonts default to
     * their current static values.
     */
    public static boolean initialize(UDict dict) {
        if (dict == null) return false;

        String path = dict.getText(new UPath(P_Plotter),null);
        if (!TextUtility.textIsValid(path))
            return false;
        
        String temp = dict.getText(new UPath(P_TempDir),null);
        if (!TextUtility.textIsValid(temp))
            return false;
        tempDir = new File(temp);
        
        String fontdir = dict.getText(new UPath(P_FontDir),null);
        if (!TextUtility.textIsValid(fontdir))
            return false;
        fontDir = new File(fontdir);
        gnuplotPath = path;

        pngFont = dict.getText(new UPath("PNG","Font"),pngFont);
        epsFont = dict.getText(new UPath("EPS","Font"),epsFont);
        
        long ttp = 0l;
        // A UTLFException from either integer lookup keeps the values read so far: ttp stays 0 if
        // the first lookup fails, and maxProcesses keeps its previous value.
        try {
            ttp = dict.getInteger(new UPath("TimeToPreserveIdlingConnection"),ttp);
            maxProcesses = (int)dict.getInteger(new UPath("MaxProcesses"),(long)maxProcesses);
            if (maxProcesses <= 0) maxProcesses = 1;
        } catch(UTLFException ex) {
        }
        cluster = new GnuPlotCluster(ttp);
        for (int i = 0; i < maxProcesses; i++)
            cluster.add(new GnuPlot());
        cluster.start();
        return true; 
    }
    
    public static void terminate() {
        if (cluster != null)
            cluster.terminate();
    }

    /**
     * Grid operation that replaces the variable's string buffer with the plot's bytes, which are
     * null if the process ended early. With no plotter path configured, it leaves the variable as
     * it is and still returns true. IOException is rethrown wrapped in RMGridException.
     */
    public static class Plotter extends MediaOp implements Serializable {
        String initcmd = "";
        public Plotter(String ic) {
            initcmd = ic;
        }
        @Override
        public boolean doOperation(MediaOp.Variable var, PrintWriter err) throws RMGridException {
            try {
                if (TextUtility.textIsValid(GnuPlot.gnuplotPath)) {
                    StringBuffer content = var.getStringBuffer();
                    // The script is taken out before clear, because clear drops the string buffer.
                    var.clear();
                    var.setByteArray(GnuPlot.cluster.doPlot(initcmd, content, err));
                }
                return true;
            } catch (IOException ex) {
                throw new RMGridException(ex);
            }
        }
    }
    
    /**
     * Returns false when the grid run fails, reports an error or yields a null byte array. Grid
     * failures are printed, not thrown, while an IOException from writing the file still
     * propagates.
     */
    public static boolean plot(File file,String initcmd,StringBuffer sb) throws IOException {
        
        byte[] ba = null;
        try {
            MediaOps task = new MediaOps(new MediaOp.Variable(sb),new Plotter(initcmd));
            MediaOp.Variable var = Media.executeGridOps(task);
            if (var == null||var.isError()) throw new RMGridException("failed to plot.");
            ba = var.getByteArray();
        }
        catch ( RMGridException ex ) {
            System.err.println(ex);
        }
        if (ba == null) return false;

        // Writes to a ".tmp" sibling, then renames, so readers never see a partly written file.
        // If the rename fails, the ".tmp" file is removed and false is returned.
        File tmp = new File(file+".tmp");
        if (tmp == null) return false;
        IOUtility.byteArrayToFile(tmp, ba);
        if (!tmp.renameTo(file)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    /**
     * The caller must hold this instance alone, as the cluster does through reserveResource,
     * because every plot drives the same process. Leftover stderr output is drained first so it is
     * not taken for this plot's messages. Returns the output file, or null when stderr ends; the
     * process is then destroyed and its fields nulled, so isAvailable reports false.
     */
    File doPlot0(String initcmd,StringBuffer sb,PrintWriter err) throws IOException {
        while(reader.ready()) {
            reader.read();
        }
        File tempFile = File.createTempFile("gnuplot", null, tempDir);

        // "reset" clears settings left by the previous plot on this reused process before the new
        // init command is sent.
        writer.println("reset");
        writer.flush();

        initcmd = initcmd.replaceAll(Pattern.quote(Env_FontDir), Matcher.quoteReplacement(fontDir.toString()));
        initcmd = initcmd.replaceAll(Pattern.quote(Env_PNGFont), Matcher.quoteReplacement(fontDir+"/"+pngFont));
        initcmd = initcmd.replaceAll(Pattern.quote(Env_EPSFont), Matcher.quoteReplacement(epsFont));
        writer.println(initcmd);
        // Each plot writes to its own new temp file in tempDir, so instances running at the same
        // time never share an output file.
        writer.println("set output \""+tempFile+"\"");
        writer.flush();
        
        writer.flush();
        writer.println(sb);
        writer.println();
        writer.flush();

        // The marker holds the unique temp file name, so only this plot's line can match it. It is
        // awaited on the error stream that reader wraps, and every line before it is copied to err
        // as plot messages.
        String waitstr = "end-of-plot: "+tempFile.getName();
        writer.println("print \""+waitstr+"\"");
        writer.println();
        writer.flush();
                
        while(true) {
            String s = reader.readLine();
            if (s == null) {
                process.destroy();
                process = null;
                writer = null;
                reader = null;
                tempFile.delete();
                return null;
            }
            if (s.indexOf(waitstr) >= 0) break;
            err.println(s);
        }
        return tempFile;
    }

    /**
     * Runs a plot on this instance directly, without the cluster's reservation, and returns null
     * when doPlot0 does.
     */
    public byte[] doPlot(String initcmd,StringBuffer sb,PrintWriter err) throws IOException {
        File temp = doPlot0(initcmd,sb,err);
        if (temp == null) return null;
        byte[] body = IOUtility.fileToByteArray(temp);
        temp.delete();
        return body;
    }

    private Process process = null;
    private PrintWriter writer = null;
    private BufferedReader reader = null;
    
    /**
     * Starts the process and wraps its stdin as a UTF-8 writer and its stderr as the reader.
     * Creation is synchronized on the gnuplotPath string that all instances share.
     */
    @Override
    public boolean open() {  
        try {
            synchronized (gnuplotPath) {
                process = new ProcessBuilder(gnuplotPath).start();
                writer = new PrintWriter(new OutputStreamWriter(process.getOutputStream(),IOUtility.CS_UTF8));
                reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            }
            while (reader.ready()) {
                reader.read();
            }
            return true;
        }
        catch (IOException ex) {
            System.err.println("GnuPlot.open(): "+ex);
            return false;
        }
    }

    /**
     * Sends "quit", closes stdin and waits for the process to exit, retrying after each
     * interruption. process is set to null even if this throws.
     */
    @Override
    public void close() {
        if (process == null) return;
        try {
            writer.println();
            writer.println("quit");
            writer.close();
            while(true) {
                try {
                    process.waitFor();
                    break;
                }
                catch (InterruptedException ex) {
                }
            }
        }
        finally {
            process = null;
        }
    }

    @Override
    public boolean isAvailable() {
        if (process == null) return false;
        return true;
    }
    
    /**
     * Pool of GnuPlot instances. doPlot releases the reserved instance in finally, even when
     * doPlot0 throws, and reads and deletes the output file only after release, so the instance is
     * free during the copy.
     */
    public static class GnuPlotCluster extends SharableResource.Cluster<GnuPlot> {
        GnuPlotCluster(long ttp) {
            super(ttp);
        }
        public byte[] doPlot(String initcmd,StringBuffer sb,PrintWriter err) throws IOException {
            File temp = null;
            GnuPlot r  = reserveResource();
            try {
                temp = r.doPlot0(initcmd,sb,err);
            }
            finally {
                releaseResource(r);
            }
            if (temp == null) return null;
            byte[] body = IOUtility.fileToByteArray(temp);
            temp.delete();
            return body;
        }
    }
}
