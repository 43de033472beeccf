/*
 * Command-line tool that keeps versioned category documents in a storage directory and generates
 * report files from them. In server mode, main reads Base64 lines from standard input, checks
 * -operator and -dir, then sends GET to opGET, which prints stored documents as Base64 RDF, or PUT
 * to opPUT, which checks permissions through Maintainer and Category2 and stores a new timestamped
 * version. When -local is the first argument, main instead opens an EDB connection, builds an
 * MTMP2Manager and runs operateAtLocal. That method either rewrites the .htsacc access files or
 * fans report printing out to worker threads and waits for them. main sets the static fields
 * storage, storageDir and operatorID before any operation reads them, and file writes go to a
 * temporary file that is then renamed to its final name.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.GraphPlotter;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.media.grid.MediaGrid;
import jp.ac.ixteria.db.media.grid.MediaMachine;
import jp.ac.ixteria.db.mtmp2.ASet;
import jp.ac.ixteria.db.mtmp2.Category;
import jp.ac.ixteria.db.mtmp2.Category2;
import jp.ac.ixteria.db.mtmp2.MMPrinter;
import jp.ac.ixteria.db.mtmp2.MTMPEditorInf;
import jp.ac.ixteria.db.mtmp2.MTMPMaster;
import jp.ac.ixteria.db.mtmp2.MTMPStorage;
import jp.ac.ixteria.db.mtmp2.Maintainer;
import jp.ac.ixteria.db.mtmp2.YSet;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;

/**
 * Extends TaskWorkers so that operateAtLocal can queue printing jobs with startWorker and join
 * them with waitForWorkers. Implements MTMPEditorInf so the MMPrinter constructors can take this
 * object as their editor context and reach storage and master through it.
 */
public class MTMP2Manager extends TaskWorkers implements MTMPEditorInf<Category2> {
    static final String MTMP2Manager_dist_DIR = "http://dist.example/dist/EDB/Java/MTMP2Manager";
    static final String MTMP2Manager_dist_URL = MTMP2Manager_dist_DIR+"/MTMP2Manager.jar";
    static final String MTMP2Manager_dist_VER = MTMP2Manager_dist_DIR+"/MTMP2Manager.version";
    static final double MTMP2Manager_VERSION = 1.0;

    /**
     * Prints the usage line to standard error and ends the process with status 1; callers rely on
     * it not returning.
     */
    static private void usage_and_exit() {
        System.err.println("Usage: MTMP2Manager -operator <op> -dir <dir> command arguments");
        System.exit(1);
    }

    /**
     * Names of entries under storageDir: INNOVATED is a marker file, MAINTAINER and MASTER are
     * version directories, and FOR_DIRECTORs is the directory that receives the aggregate report
     * files.
     */
    static final String INNOVATED = "innovated";
    static final String MAINTAINER = "maintainer";
    static final String MASTER = "master";
    static final String FOR_DIRECTORs = "for-directors";

    /**
     * The progress callbacks required by MTMPEditorInf do nothing, because this tool shows no
     * progress display.
     */
    @Override
    public void editorProgressIncrement() {}
    @Override
    public void editorProgressReset(int num) {}
    @Override
    public void editorProgressSetDeterminate(boolean d) {}

    /**
     * Creates the marker file storageDir/innovated by opening a writer on it and closing it at
     * once; main calls this after every PUT, whatever the PUT result. It returns false and prints
     * the exception if the file cannot be opened.
     */
    static private boolean markInnovated() {
        try {
            IOUtility.openWriter(new File(storageDir, INNOVATED)).close();
            return true;
        } catch (IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    // Writes the directory's access control file: readers get GET/PROPFIND/OPTIONS, writers everything else.
    static private boolean createACL(File dir, List<UReference> readers, List<UReference> writers) {
        try {
            // The rules are written into a temporary file in the target directory and then renamed
            // to .htsacc, so the final name appears only after the content is complete. If the
            // directory does not exist, createTempFile throws, and the method returns false.
            File htsacc = File.createTempFile(".htsacc", null, dir);
            PrintWriter pw = IOUtility.openPrintWriter(htsacc);
            pw.println("<Limit GET PROPFIND OPTIONS>");
            // A null reader list grants reading to any valid user; a non-null list emits one group
            // line per reader instead.
            if (readers == null) {
                pw.println("Require valid-user");
            } else {
                for (UReference ur : readers) {
                    // The group id is the first capture group of EID=(\d+) taken from the
                    // reference text, so a reference containing EID=123 gives the line "Require
                    // group S123".
                    String id = new UTLFId(ur.getText()).getLocalId("EID=(\\d+)", 1);
                    pw.println("Require group S"+id);
                }
            }
            pw.println("</Limit>");
            pw.println("<LimitExcept GET PROPFIND OPTIONS>");
            // Writers are iterated without a null check, so every caller must pass a writer list;
            // updateACL passes the supervisors from Maintainer.
            for (UReference ur : writers) {
                String id = new UTLFId(ur.getText()).getLocalId("EID=(\\d+)", 1);
                pw.println("Require group S"+id);
            }
            pw.println("</LimitExcept>");
            pw.println("AddDescription \"<p style=\\\"font-size:80%; color:green; text-align:center\\\">フォルダ，ファイルには特別なアクセス制限が適用されています．</p>\"       \"*\"");
            pw.close();
            htsacc.renameTo(new File(dir, ".htsacc"));
            return true;
        } catch (UTLFException|IOException ex) {
            System.err.println(ex);
            return false;
        }
    }

    @Override
    public MTMPStorage<Category2> getStorage() { return storage; }
    static MTMPStorage<Category2> storage;

    /**
     * File-backed storage in which each document name maps to the subdirectory storageDir/name,
     * holding one .utlf file per saved version, named by its save timestamp. It takes no part in
     * access control, which GET and PUT enforce through Category2 instead.
     */
    static private class ServerStorage extends MTMPStorage.MTMP2 {
        /**
         * Graph settings given at construction; when null, makeGradeCountGraph returns without
         * drawing anything.
         */
        GraphPlotter.Config grapher;
        /**
         * Reference texts read from the listOfDocuments file; getListOfDocuments filters this set
         * by prefix.
         */
        HashSet<String> s_listOfDocuments = new HashSet<>();

        ServerStorage(EDB ec, GraphPlotter.Config g) {
            super(ec);
            grapher = g;
            // The listOfDocuments path is resolved against storageDir; a read or parse failure is
            // printed and leaves the set empty or partly filled.
            if (listOfDocuments != null) {
                try {
                    UTLF u = new UTLF(new File(storageDir, listOfDocuments));
                    for (UReference ur : u.getObjectList(UReference.class)) {
                        s_listOfDocuments.add(ur.getText());
                    }
                } catch (UTLFException | IOException ex) {
                    System.err.println(ex);
                }
            }
        }

        /**
         * Returns the name of the newest version file by plain string comparison of the names that
         * match the timestamp pattern. Temporary files and .htsacc do not match and are ignored.
         * String order follows time order only while the numeric fields have the same widths. The
         * method returns null when the directory is missing (list() gives null) or holds no
         * version.
         */
        private String getLatestFile(File dir) {
            String last = null;
            String[] files = dir.list();
            if (files == null) return null;
            for (String f : files) {
                if (f.matches("^(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+):(\\d+),(\\d+)Z\\.utlf$")) {
                    if (last == null || last.compareTo(f) < 0) last = f;
                }
            }
            return last;
        }

        /**
         * Loads the version file storageDir/name/timestamp.utlf, where timestamp is a name from
         * retrieveContentHistory without its extension; a missing or unreadable file gives null.
         */
        private UTLF retrieveFile(String name, String timestamp) {
            try {
                File dir = new File(storageDir, name);
                UTLF u = new UTLF(new File(dir, timestamp+".utlf"));
                return u;
            } catch (UTLFException|IOException ex) {
                System.err.println(ex);
                return null;
            }
        }

        /**
         * Loads the newest version as chosen by getLatestFile, or returns null when no version
         * exists or it fails to parse.
         */
        private UTLF retrieveFile(String name) {
            try {
                File dir = new File(storageDir, name);
                String fn = getLatestFile(dir);
                if (fn == null) return null;
                UTLF u = new UTLF(new File(dir, fn));
                return u;
            } catch (UTLFException|IOException ex) {
                System.err.println(ex);
                return null;
            }
        }

        /**
         * Lists the version timestamps of one document, newest first, with the .utlf suffix
         * removed. The names are sorted ascending and then each is inserted at index 0, so [b, a,
         * c] becomes [a, b, c] and then [c, b, a]. Lists of zero or one entry skip the sort.
         */
        @Override public List<String> retrieveContentHistory(String name) {
            List<String> list = new ArrayList<>();
            File dir = new File(storageDir, name);
            String[] files = dir.list();
            if (files == null) return list;
            for (String f : files) {
                if (f.matches("^(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+):(\\d+),(\\d+)Z\\.utlf$")) {
                    String fn = f.replaceAll("\\.utlf$", "");
                    list.add(fn);
                }
            }
            if (list.size() >= 2) {
                String[] fnlist = list.toArray(new String[1]);
                Arrays.sort(fnlist);
                list.clear();
                for (String f : fnlist) list.add(0, f);
            }
            return list;
        }

        @Override public UTLF retrieveContent(String name, String timestamp) {
            return retrieveFile(name, timestamp);
        }

        @Override public UTLF retrieveContent(String name) {
            return retrieveFile(name);
        }

        @Override public Map<String,UTLF> retrieveContentAll() {
            return new TreeMap<>();
        }

        /**
         * The master and the maintainer documents are read the same way as category content, from
         * their own version directories.
         */
        @Override public UTLF retrieveMaster() {
            return retrieveFile(MASTER);
        }

        @Override public UTLF retrieveMaintainer() {
            return retrieveFile(MAINTAINER);
        }

        /**
         * Saves u as a new version named by the current time's full text plus .utlf, writing it to
         * a temporary file first and renaming it into place. The version directory must already
         * exist, because createTempFile throws otherwise and the method returns false; opPUT
         * checks for it before calling.
         */
        private boolean storeFile(String name, UTLF u) {
            try {
                File dir = new File(storageDir, name);
                String fn = UDate.present().getFullText()+".utlf";
                File file = File.createTempFile(fn, null, dir);
                u.save(file);
                file.renameTo(new File(dir, fn));
                return true;
            } catch (UTLFException|IOException ex) {
                System.err.println(ex);
                return false;
            }
        }

        @Override public boolean storeContent(String name, UTLF u) {
            return storeFile(name, u);
        }

        @Override public boolean storeMaster(UTLF u) {
            return storeFile(MASTER, u);
        }

        @Override public boolean storeMaintainer(UTLF u) {
            return storeFile(MAINTAINER, u);
        }


        /**
         * Both checks return true for any category; readability and writability are decided in
         * opGET and opPUT through canBeReadBy and canBeWrittenBy.
         */
        @Override public boolean canRead(Category cat) {
            return true;
        }

        @Override public boolean canWrite(Category cat) {
            return true;
        }

        /**
         * Draws a histogram PNG at storageDir/fn. It has one bar series for each of the five grade
         * labels, and each x value shows the percentage of plans, or of divisions when division is
         * true, that have that grade. For example, plans=20 and plan[g]=5 give 100.0*5/20 = 25.0.
         * Because the numerator is a double, a zero count divides in floating point and gives NaN
         * or infinity instead of throwing.
         */
        @Override public void makeGradeCountGraph(String fn, String title, String[] xvalues, MMPrinter.GradeCount[] gcs, boolean division) {
            if (grapher == null) return;

            int n_xvalues = xvalues.length;
            String[] xv = new String[n_xvalues];
            // Copies the x labels into a fresh array of the same length, which is then passed to
            // the plotter.
            for (int x = 0; x < n_xvalues; x++) xv[x] = xvalues[x];

            GraphPlotter gp = new GraphPlotter.GP_Histogram(grapher, title, "分野", xv, "進捗状況", new String[] { "未定義", "未実施", "不十分", "十分", "上回る" });
            // A maximum of 110 leaves room above the 100 percent a full bar can reach.
            gp.setYMax(110.0);
            gp.legend_margin = 1.5;
            // The bound 5 matches the five grade labels given to GP_Histogram, so g indexes both
            // the series and gcs[x].plan or gcs[x].division.
            for (int g = 0; g < 5; g++) {
                for (int x = 0; x < n_xvalues; x++) {
                    if (!division) {
                        gp.data[g].values[x] = 100.0 * gcs[x].plan[g] / gcs[x].plans;
                    } else {
                        gp.data[g].values[x] = 100.0 * gcs[x].division[g] / gcs[x].divisions;
                    }
                    gp.data[g].str[x] = ""+gp.data[g].values[x];
                    gp.data[g].chk[x] = true;
                }
            }
            // The front options blank the x tick format and label and set the bottom margin; the
            // five colours are applied in grade order.
            gp.makeOnPNG(new File(storageDir, fn),
                    new GraphPlotter.Option_Front("set format x \"\""),
                    new GraphPlotter.Option_Front("set xlabel \"\""),
                    new GraphPlotter.Option_Front("set bmargin 3.2"),
                    new GraphPlotter.Option_Colors("", new String[] { 
                            "#c0c0c0", "#ffc0c0", "#ffffc0", "#c0ffc0", "#c0ffff",
                    })
            );
        }

        /**
         * Returns the loaded document references that begin with dir, with that prefix removed, so
         * dir "a/" and the entry "a/b.pdf" give "b.pdf". An empty dir returns every entry
         * unchanged.
         */
        @Override public Set<String> getListOfDocuments(String dir) {
            HashSet<String> set = new HashSet<>();
            int len = dir.length();
            for (String s : s_listOfDocuments) {
                if (s.startsWith(dir)) {
                    set.add(s.substring(len));
                }
            }
            return set;
        }
    }

    // Accepted category code forms besides plain digits
    static Pattern division_pattern = Pattern.compile("[0-9]*-[0-9]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    /**
     * Codes must match a pattern in full, since callers use matches(). "12-S3" fits this pattern,
     * and with CASE_INSENSITIVE so does "12-s3". The division pattern above allows both digit runs
     * to be empty, so a lone "-" also passes it.
     */
    static Pattern specialmention_pattern = Pattern.compile("[0-9]*-S[0-9]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
    /**
     * Fits codes such as "1A2" or "1a2": one digit, one letter, then any number of digits,
     * possibly none.
     */
    static Pattern indexmeasure_pattern = Pattern.compile("[0-9][A-Z][0-9]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);

    /**
     * One conversion job per category, run on a worker thread. convert fills code and ustring, and
     * the caller reads them only after waitForTask on task has returned. code stays null when the
     * operator cannot read the category, and ustring stays null when no content version exists.
     */
    static private class CategoryToUString<C extends Category> {
        TaskWorkers.WorkerTask task;
        MTMPMaster<C> master;
        Maintainer maintainer;
        C category;
        String code = null;
        UString ustring = null;

        CategoryToUString(MTMPMaster<C> mas, Maintainer ma, C cat) {
            master = mas;
            maintainer = ma;
            category = cat;
        }

        /**
         * Reads the latest content of the category and stores it as Base64 text of its UTF-8 RDF,
         * which is the same encoding opGET prints for single documents. Parse errors are printed
         * and leave ustring null.
         */
        public void convert(MTMPStorage<C> storage) {
            try {
                // operatorID is static and set by main before opGET runs, so every worker checks
                // against the same operator.
                if (!category.canBeReadBy(new UReference(operatorID), maintainer, true)) return;

                code = category.getCodeName();
                UTLF uu = storage.retrieveContent(code);
                if (uu == null) return;

                String b64 = Base64.encode(uu.getRDF().toString().getBytes(IOUtility.CS_UTF8));
                if (TextUtility.textIsValid(b64)) ustring = new UString(b64);
            } catch (UTLFException ex) {
                System.err.println(ex);
            }
        }
    }

    /**
     * Handles GET and prints one Base64 document on standard output. "ALL" gathers every readable
     * category into one dictionary keyed by code. An existing name equal to maintainer or master
     * returns that document's latest version. Several arguments gather the listed codes, and one
     * code returns that category's content. It returns false for missing arguments, a missing
     * directory, an unsupported name, or an empty result.
     */
    static private boolean opGET(List<String> args) {
        if (args.size() < 1) return false;

        String name = args.get(0);
        try {
            UTLF u = null;
            Maintainer m = new Maintainer(storage);
            // "ALL" is tested before the directory check, so it needs no storage entry of that
            // name.
            if ("ALL".equals(name)) {
                MTMPMaster<Category2>  master = new MTMPMaster<>(storage);

                // Each category is converted on the pool's workers while this thread queues the
                // rest. The tasks list keeps queue order, so results are collected in the order
                // getAllCategories returned them.
                TaskWorkers taskMgr = new TaskWorkers(null, 32);
                ArrayList<CategoryToUString<Category2>> tasks = new ArrayList<>();
                for (Category2 cat : master.getAllCategories(127)) {
                    CategoryToUString<Category2> cl = new CategoryToUString<>(master, m, cat);
                    tasks.add(cl);
                    cl.task = taskMgr.startWorker(cl::convert, storage);
                }

                UDict dict = new UDict();
                for (CategoryToUString<Category2> cl : tasks) {
                    // Blocks until that conversion finishes, which makes its code and ustring
                    // fields safe to read on this thread.
                    taskMgr.waitForTask(cl.task, true);
                    // Categories the operator cannot read, or that have no stored content, are
                    // left out of the dictionary without error.
                    if (TextUtility.textIsValid(cl.code) && cl.ustring != null) {
                        dict.putObject(cl.code, cl.ustring);
                    }
                }
                u = new UTLF();
                u.setContentDict(dict);
            } else if (!new File(storageDir, name).exists()) {
                System.err.println("保存先がありません．");
                return false;
            } else if (MAINTAINER.equals(name)) {
                u = storage.retrieveMaintainer();
            } else if (MASTER.equals(name)) {
                u = storage.retrieveMaster();
            } else if (args.size() > 1) {
                MTMPMaster<Category2>  master = new MTMPMaster<>(storage);

                TaskWorkers taskMgr = new TaskWorkers(null, 32);
                ArrayList<CategoryToUString<Category2>> tasks = new ArrayList<>();
                // The loop starts at the first argument again, so it is included in the result as
                // well. Arguments that fit no code form, or that name no category, are skipped
                // without an error.
                for (String code : args) {
                    Matcher mat;
                    // Pattern.matcher never returns null, so each != null test is always true and
                    // only lets the assignment sit inside the condition. The code qualifies if it
                    // is all digits or fully matches one of the three patterns.
                    if (TextUtility.textIsDigit(code) ||
                            (mat = division_pattern.matcher(code))!=null && mat.matches() ||
                            (mat = specialmention_pattern.matcher(code))!=null && mat.matches() ||
                            (mat = indexmeasure_pattern.matcher(code))!=null && mat.matches()) {

                        Category2 cat = master.findCategoryByCode(code);
                        if (cat == null) continue;
                        CategoryToUString<Category2> cl = new CategoryToUString<>(master, m, cat);
                        tasks.add(cl);
                        cl.task = taskMgr.startWorker(cl::convert, storage);
                    }
                }

                UDict dict = new UDict();
                for (CategoryToUString<Category2> cl : tasks) {
                    taskMgr.waitForTask(cl.task, true);
                    if (TextUtility.textIsValid(cl.code) && cl.ustring != null) {
                        dict.putObject(cl.code, cl.ustring);
                    }
                }
                u = new UTLF();
                u.setContentDict(dict);
            } else {
                Matcher mat;
                if (TextUtility.textIsDigit(name) ||
                        (mat = division_pattern.matcher(name))!=null && mat.matches() ||
                        (mat = specialmention_pattern.matcher(name))!=null && mat.matches() ||
                        (mat = indexmeasure_pattern.matcher(name))!=null && mat.matches()) {

                    MTMPMaster<Category2>  master = new MTMPMaster<>(storage);
                    Category2 cat = master.findCategoryByCode(name);
                    // With a single code, readability is checked here directly instead of in a
                    // worker; an unreadable or unknown category leaves u null, so the call returns
                    // false.
                    if (cat != null && cat.canBeReadBy(new UReference(operatorID), m, true)) {
                        u = storage.retrieveContent(name);
                    }
                } else {
                    return false;
                }
            }
    
            // A null u covers a version directory with no valid version file, a parse failure, and
            // a denied read.
            if (u == null) return false;

            // The document is printed without a trailing newline and flushed, since main ends the
            // process with System.exit soon after.
            System.out.print(Base64.encode(u.getRDF().toString().getBytes("UTF-8")));
            System.out.flush();
        } catch (UTLFException|IOException ex) {
            System.err.println(ex);
            return false;
        }
        return true;
    }

    /**
     * Rewrites the .htsacc files in storageDir, in the maintainer, master and for-directors
     * directories, and in the directory of each category that has content. In each one any valid
     * user may read and the current supervisors may write. Failures do not stop the run; they make
     * the result false.
     */
    private static boolean updateACL() throws UTLFException {
        boolean status = true;
        // A new Maintainer is built on every call, so the supervisor list comes from the storage
        // state at the time of the call, including a maintainer version stored just before by
        // opPUT.
        Maintainer m = new Maintainer(storage);
        if (!createACL(storageDir, null, m.getSupervisors())) status = false;

        if (!createACL(new File(storageDir, MAINTAINER), null, m.getSupervisors())) status = false;
        if (!createACL(new File(storageDir, MASTER), null, m.getSupervisors())) status = false;
        if (!createACL(new File(storageDir, FOR_DIRECTORs), null, m.getSupervisors())) status = false;

        MTMPMaster<Category2> master = new MTMPMaster<>(storage);
        for (Category2 c : master.getAllCategories(127)) {
            if (!c.hasContent()) continue;
            // The directory is named by the category code; a category with content but no
            // directory makes createACL fail and the result false.
            File dir = new File(storageDir, ""+c.getCodeName());
            if (!createACL(dir, null, m.getSupervisors())) status = false;
        }

        return status;
    }

    /**
     * Handles PUT. The standard-input lines are Base64 of a UTF-8 UTLF document, which is parsed
     * and stamped with the operator and the current time. An unchanged document is reported as a
     * success without writing. A maintainer or master document needs a supervisor and is followed
     * by an ACL refresh. Category content needs write permission, and for non-supervisors the
     * fixed parts are restored from the previous version before saving.
     */
    private static boolean opPUT(List<String> args, List<String> b64) {
        if (args.size() < 1) return false;

        String name = args.get(0);
        boolean st = false;
        try {
            StringBuilder data = new StringBuilder("");
            // The lines are joined with newlines again, so the Base64 text can arrive wrapped over
            // several input lines.
            for (String s : b64) data.append(s+"\n");
            String xml = new String(Base64.decode(data.toString()), "UTF-8");

            UTLF u = null;
            try (StringReader rdr = new StringReader(xml)) {
                u = new UTLF(rdr);
            }
            u.setCreator(operatorID);
            u.setDateNow();

            Maintainer m = new Maintainer(storage);
            // The target directory must already exist for maintainer and master too, because
            // storeFile cannot create it.
            if (!new File(storageDir, name).exists()) {
                System.err.println("保存先がありません．");
                return false;
            } else if (MAINTAINER.equals(name)) {
                UTLF old = storage.retrieveMaintainer();
                // When no earlier version exists, old is null and the request goes straight to the
                // supervisor check.
                if (old != null && old.equivalentTo(u)) {
                    System.err.println("変更がありませんでした．");
                    st = true;
                } else if (m.isSupervisor(new UReference(operatorID))) {
                    u.setFormat(storage.getFormatOfMaintainer());
                    st = storage.storeMaintainer(u);
                    // The ACL refresh follows a maintainer store so the .htsacc files list the new
                    // supervisors; an ACL failure turns the result false even though the document
                    // was saved.
                    if (!updateACL()) st = false;
                } else {
                    System.err.println("SUPERVISORの権限が必要です．");
                    st = false;
                }
            } else if (MASTER.equals(name)) {
                // The master document follows the same rules as the maintainer: equivalence first,
                // then supervisor only, then format, store and ACL refresh.
                UTLF old = storage.retrieveMaster();
                if (old != null && old.equivalentTo(u)) {
                    System.err.println("変更がありませんでした．");
                    st = true;
                } else if (m.isSupervisor(new UReference(operatorID))) {
                    u.setFormat(storage.getFormatOfMaster());
                    st = storage.storeMaster(u);
                    if (!updateACL()) st = false;
                } else {
                    System.err.println("SUPERVISORの権限が必要です．");
                    st = false;
                }
            } else {
                Matcher mat;
                if (TextUtility.textIsDigit(name) ||
                        (mat = division_pattern.matcher(name))!=null && mat.matches() ||
                        (mat = specialmention_pattern.matcher(name))!=null && mat.matches() ||
                        (mat = indexmeasure_pattern.matcher(name))!=null && mat.matches()) {

                    MTMPMaster<Category2>  master = new MTMPMaster<>(storage);
                    // cat may be null for a code that fits a pattern but is unknown. The
                    // equivalence test comes before the permission test, so an unchanged document
                    // is reported as a success even when writing would be denied.
                    Category2 cat = master.findCategoryByCode(name);
                    UTLF old = storage.retrieveContent(name);
                    if (old != null && old.equivalentTo(u)) {
                        System.err.println("変更がありませんでした．");
                        st = true;
                    } else if (cat != null && cat.canBeWrittenBy(new UReference(operatorID), m, true)) {

                        // Non-supervisors cannot change fixed years or fixed achievements; those parts are restored from the previous version.
                        boolean bad = false;
                        // Supervisors skip the restoration below and may change fixed years and
                        // fixed achievements.
                        if (!m.isSupervisor(new UReference(operatorID))) {
                            if (old != null) {
                                UDict dict = u.getContentDict();
                                UDict odict = old.getContentDict();
                                if (cat.isYearly()) {
                                    // Years are indexed 0 to 5, the same range the print jobs use,
                                    // and getKeyOfYear turns an index into the dictionary key.
                                    for (int y = 0; y < 6; y++) {
                                        if (cat.yearIsFixed(y) && odict != null) {
                                            String kn = storage.getKeyOfYear(y);
                                            // The old and new lists stored under the year key are
                                            // compared as UArrays. If they differ, the new value
                                            // is dropped and the old object is put back, so the
                                            // incoming edit of a fixed year is discarded.
                                            UArray oua = new UArray(odict.getObjectList(UObject.class, kn));
                                            if (!oua.equivalentTo(new UArray(dict.getObjectList(UObject.class, kn)))) {
                                                dict.removeObject(kn);
                                                if (odict != null) {
                                                    dict.putObject(kn, odict.getObject(kn));
                                                }
                                                System.err.println("確定された年度("+kn+")の記述変更を無視しました．");
                                            }
                                        }
                                    }
                                }
                                if (cat.hasAchievement()) {
                                    int achs = storage.getNumberOfAchievements();
                                    // Achievements are counted by storage.getNumberOfAchievements
                                    // and are stored under the two-level path formed by the
                                    // achievement section name and the achievement key.
                                    for (int a = 0; a < achs; a++) {
                                        if (cat.achievementIsFixed(a) && odict != null) {
                                            UPath path = new UPath("達成状況", storage.getKeyOfAchievement(a));
                                            UArray oua = new UArray(odict.getObjectList(UObject.class, path));
                                            if (!oua.equivalentTo(new UArray(dict.getObjectList(UObject.class, path)))) {
                                                dict.removeObject(path);
                                                if (odict != null) {
                                                    dict.putObject(path, odict.getObject(path));
                                                }
                                                System.err.println("確定された達成状況("+path.getString("/")+")の記述変更を無視しました．");
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A non-supervisor writing a category with no earlier version
                                // cannot be checked for fixed parts, so bad blocks the store and
                                // the result stays false.
                                System.err.println("変更履歴を見つけられませんでした．");
                                bad = true;
                            }
                        }

                        if (!bad) {
                            // The test is repeated after restoration, because an edit that touched
                            // only fixed parts now equals the old version and should not create a
                            // new one.
                            if (old != null && old.equivalentTo(u)) {
                                System.err.println("変更がありませんでした．");
                                st = true;
                            } else {
                                u.setFormat(storage.getFormatOfPlan());
                                st = storage.storeContent(name, u);
                            }
                        }
                    } else {
                        System.err.println("書き込み権限が必要です．");
                        st = false;
                    }
                } else {
                    return false;
                }
            }
        } catch (UTLFException|IOException ex) {
            System.err.println(ex);
            return false;
        }
        return st;
    }

    /**
     * Option state filled by main. operator starts invalid, and storageDir and listOfDocuments
     * start null, so the first -operator, -dir and -list-of-documents win. A repeated option fails
     * its guard and falls through to rargs together with its value. graph_config is replaced by
     * each later -graph-conf. query_list holds the standard-input lines.
     */
    private static EdbEID operator = EdbEID.NULL;
    private static UTLFId operatorID;
    private static File storageDir;
    private static String listOfDocuments;
    private static List<String> query_list = new ArrayList<>();
    private static UDict graph_config = null;

    /**
     * Per-instance handles that the print workers reach through getEDB and getMaster; they are set
     * once in the constructor.
     */
    EDB edb;
    MTMPMaster<Category2> master;
    public static void main(String[] args) {
        try {
            // Standard output and standard error are replaced with UTF-8 auto-flushing streams, so
            // Base64 output and Japanese messages use one known encoding.
            System.setOut(new PrintStream(System.out, true, "UTF-8"));
            System.setErr(new PrintStream(System.err, true, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            System.err.println(ex);
        }
        if (args.length == 0) usage_and_exit();

        boolean local_mode = false;
        boolean useGrid = false;
        List<String> rargs = new ArrayList<>();
        int i = 0;
        for (i = 0; i < args.length; i++) {
            // -local counts only as the very first argument; anywhere else it is passed on to
            // rargs as an ordinary word.
            if ("-local".equals(args[i]) && i == 0) {
                local_mode = true;
            } else if (args[i].equals("-use-utlfgrid")) {
                useGrid = true;
            } else if (args[i].equals("-use-grid")) {
                useGrid = true;
            } else if (args[i].equals("-no-utlfgrid")) {
                useGrid = false;
            } else if (args[i].equals("-no-grid")) {
                useGrid = false;
            } else if ("-operator".equals(args[i]) && i + 1 < args.length && !operator.isValid()) {
                operator = new EdbEID(TextUtility.textToInteger(args[++i]));
            } else if ("-dir".equals(args[i]) && i + 1 < args.length && storageDir == null) {
                storageDir = new File(args[++i]);
            } else if ("-graph-conf".equals(args[i]) && i + 1 < args.length) {
                try {
                    UTLF u = new UTLF(new File(args[++i]));
                    if (u != null) graph_config = u.getContentDict();
                } catch (UTLFException | IOException ex) {
                    System.err.println(ex);
                }
            } else if ("-list-of-documents".equals(args[i]) && i + 1 < args.length && listOfDocuments == null) {
                listOfDocuments = args[++i];
            } else {
                rargs.add(args[i]);
            }
        }

        // Local mode needs no operator and no standard input. It connects to EDB, brackets the
        // work with egBegin and egEnd, and ends the process with status 0 or 1, so the server path
        // below is not reached. operateAtLocal calls remove(0) on rargs, so a command word is
        // required.
        if (local_mode) {
            if (useGrid) setupGrid();
            EDB edb = new EDB();
            edb.connect();
            edb.egBegin();

            GraphPlotter.Config grapher = null;
            if (graph_config != null) {
                grapher = new GraphPlotter.Config(graph_config);
                // The configuration is built from the dictionary loaded by -graph-conf and
                // initialized before ServerStorage receives it.
                grapher.target = -1;
                grapher.initialize();
            }

            // ServerStorage reads listOfDocuments relative to storageDir in its constructor, so it
            // is created after option parsing has set both.
            storage = new ServerStorage(edb, grapher);

            MTMP2Manager mgr = new MTMP2Manager(edb, storage);
            boolean status = mgr.operateAtLocal(rargs);

            edb.egEnd();
            edb.egClose();
            if (mediaGrid != null) mediaGrid.vacuum();
            System.exit(status ? 0 : 1);
        }

        // Server mode has no EDB and no grapher, so grade graphs are not drawn on this path.
        storage = new ServerStorage(null, null);
        // operatorID is derived before the validity check; an invalid operator exits through
        // usage_and_exit below.
        operatorID = operator.createLogisticsId();

        try {
            // Standard input is read to its end before any check, so the PUT payload is fully
            // buffered and can be echoed to standard error later.
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String s;
            while ((s = br.readLine()) != null) {
                query_list.add(s);
            }
        } catch (IOException ex) {
            System.err.println(ex);
        }

        if (!operator.isValid()) {
            System.err.println("MTMP2Manager: Invalid operator ("+operator+").");
            usage_and_exit();
        }

        if (storageDir == null || !storageDir.exists()) {
            System.err.println("MTMP2Manager: Storage directory is not found ("+storageDir+").");
            usage_and_exit();
        }

        System.err.print("MTMP2Manager:");
        for (String s : rargs) System.err.print(" "+s);
        System.err.println();
        System.err.flush();

        // The command word plus at least one argument is required, so "GET" on its own is rejected
        // here.
        if (rargs.size() < 2) {
            System.err.println("MTMP2Manager: Insufficient Arguments.");
            usage_and_exit();
        }

        String cmd = rargs.remove(0);
        boolean status = true;
        if ("GET".equals(cmd)) {
            status = opGET(rargs);
        } else if ("PUT".equals(cmd)) {
            status = opPUT(rargs, query_list);
            // The marker file is touched after a PUT whether it succeeded or not.
            markInnovated();
        } else if ("HISTORY".equals(cmd)) {
            System.err.println("MTMP2Manager: HISTORY is not implemented yet.");
            status = false;
        } else {
            System.err.println("MTMP2Manager: Unknown Command.");
            status = false;
        }

        // Input lines are echoed to standard error after the command, so GET output is the
        // document alone.
        for (String s : query_list) System.err.println("MTMP2Manager.in: "+s);

        System.exit(status ? 0 : 1);
    }

    EDB getEDB() {
        return edb;
    }

    @Override
    public YSet createEmptyYSet() {
        return storage.createEmptyYSet();
    }

    @Override
    public ASet createEmptyASet() {
        return storage.createEmptyASet();
    }

    @Override
    public MTMPMaster<Category2> getMaster() { return master; }

    /**
     * super(40) sets up the worker pool inherited from TaskWorkers. The master is loaded once here
     * from the given storage and shared by every print job through getMaster.
     */
    MTMP2Manager(EDB ec, MTMPStorage<Category2> storage) {
        super(40);
        edb = ec;
        master = MTMPMaster.retrieveMaster2(storage);
    }

    private static MediaGrid<MediaMachine> mediaGrid = null;
    /**
     * Builds the media grid from the server list named by the system property
     * jp.ac.ixteria.db.rmi.servers, or from its default. It installs the grid with
     * Media.setMediaGrid only when the grid has at least one machine, and otherwise leaves
     * mediaGrid null. Errors are printed, and mediaGrid then stays null, so main skips vacuum.
     */
    private static void setupGrid() {
        try {
            mediaGrid = Media.createMediaGrid(Media.getRemoteMachineGrid(new URL(System.getProperty("jp.ac.ixteria.db.rmi.servers", "http://dist.example/dist/EDB/Java/lib/rmi/config/servers.utlf")), "Private"));
            if (mediaGrid != null && mediaGrid.size() > 0) {
                Media.setMediaGrid(mediaGrid);
            } else {
                mediaGrid = null;
            }
        } catch (RemoteException ex) {
            System.err.println(ex);
        } catch (UTLFException ex) {
            System.err.println(ex);
        } catch (IOException ex) {
            System.err.println(ex);
        } catch (NotBoundException ex) {
            System.err.println(ex);
        }
    }

    /**
     * Writes one year report for one category. The printer is opened on a temporary file in dir
     * named with the printer's extension, then start, header, body, end and close run in that
     * order, and the file is renamed to name. On IOException the message is printed and the final
     * name is not created.
     */
    private void printYearReport(MTMPMaster<Category2> master, Category2 category, MMPrinter<Category2> mmp, File dir, String name, int year, boolean withDivision) {
        try {
            MMPrinter.Config mmpConfig = new MMPrinter.Config(category.getMode(), null, withDivision, null);
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start(mmp.getYearReportTitle(storage, category, year, true));
            mmp.printYearReportHeader(mmpConfig);
            mmp.printYearReport(category, year, mmpConfig);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    private void printOutput(MTMPMaster<Category2> master, Category2 category, MMPrinter<Category2> mmp, File dir, String name, int years, boolean withDivision) {
        try {
            MMPrinter.Config mmpConfig = new MMPrinter.Config(category.getMode(), null, withDivision, null);
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start(mmp.getOutputTitle(storage, category, years));
            mmp.printOutputHeader(mmpConfig, years);
            // The third argument is (years-4)*2 from four years on and 0 below that, so 6 years
            // give 4, 5 give 2 and 4 give 0.
            mmp.printOutput(category, years, years >= 4 ? (years-4)*2 : 0, mmpConfig);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    private void printAchievement(MTMPMaster<Category2> master, Category2 category, MMPrinter<Category2> mmp, File dir, String name, boolean withDivision) {
        try {
            MMPrinter.Config mmpConfig = new MMPrinter.Config(category.getMode(), null, withDivision, null);
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start(mmp.getAchievementTitle(storage, category));
            mmp.printAchievementHeader(mmpConfig);
            mmp.printAchievement(category, mmpConfig);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * Prints the year reports of every category whose mode shares a bit with mode, grouped under
     * top-level categories. A category without a parent starts a group: if the last group printed
     * anything a new page begins, the header is repeated and the page title is set from its
     * display item. Items within a group are separated by newPage(false). A failed printYearReport
     * resets no to 0, so the next item does not start with a page break.
     */
    private void printYearReportAll(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int year, boolean withDivision, int mode) {
        try {
            MMPrinter.Config mmpConfig = new MMPrinter.Config(mode, null, withDivision, null);
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start(mmp.getYearReportTitle(storage, mode, year));
            int no = 0;
            for (Category2 cat : master.getAllCategories(mode)) {
                if (!cat.hasParent()) {
                    if (no > 0) mmp.newPage(true);
                    no = 0;
                    mmp.printYearReportHeader(mmpConfig);
                    mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
                }
                // The mode test is a bit mask, so with mode 2 a category of mode 3 is printed
                // (3&2=2) and one of mode 8 is skipped (8&2=0). A top-level category is checked
                // too, after it has set the page title.
                if ((cat.getMode() & mode)==0) continue;
                if (no > 0) mmp.newPage(false);
                boolean st = mmp.printYearReport(cat, year, mmpConfig);
                if (st) no++; else no = 0;
            }
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * Follows the same grouping as printYearReportAll, but prints the header once at the top and
     * again only after a group break. Every item counts as printed, whatever printOutput produced.
     */
    private void printOutputAll(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int years, boolean withDivision, int mode) {
        try {
            MMPrinter.Config mmpConfig = new MMPrinter.Config(mode, null, withDivision, null);
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start(mmp.getOutputTitle(storage, mode, years));
            mmp.printOutputHeader(mmpConfig, years);
            int no = 0;
            for (Category2 cat : master.getAllCategories(mode)) {
                if (!cat.hasParent()) {
                    if (no > 0) {
                        mmp.newPage(true);
                        mmp.printOutputHeader(mmpConfig, years);
                    }
                    no = 0;
                    mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
                }
                if ((cat.getMode() & mode)==0) continue;
                if (no > 0) mmp.newPage(false);
                mmp.printOutput(cat, years, years >= 4 ? (years-4)*2 : 0, mmpConfig);
                no++;
            }
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * Same grouping and mask as printOutputAll, using the achievement header, title and body.
     */
    private void printAchievementAll(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, boolean withDivision, int mode) {
        try {
            MMPrinter.Config mmpConfig = new MMPrinter.Config(mode, null, withDivision, null);
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start(mmp.getAchievementTitle(storage, mode));
            mmp.printAchievementHeader(mmpConfig);
            int no = 0;
            for (Category2 cat : master.getAllCategories(mode)) {
                if (!cat.hasParent()) {
                    if (no > 0) {
                        mmp.newPage(true);
                        mmp.printAchievementHeader(mmpConfig);
                    }
                    no = 0;
                    mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
                }
                if ((cat.getMode() & mode)==0) continue;
                if (no > 0) mmp.newPage(false);
                mmp.printAchievement(cat, mmpConfig);
                no++;
            }
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * Groups the categories returned for mode 2 and prints change records for those where isPlan
     * is true, instead of using the mode mask.
     */
    private void printChangeAll(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int year, boolean withDivision) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("取組内容等の変更状況 "+storage.getNameOfADJYear(year));
            int no = 0;
            for (Category2 cat : master.getAllCategories(2)) {
                if (!cat.hasParent()) {
                    if (no > 0) mmp.newPage(true);
                    no = 0;
                    mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
                }
                if (!cat.isPlan()) continue;
                if (no > 0) mmp.newPage(false);
                mmp.printChange(cat, year, withDivision);
                no++;
            }
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * The title and the period come from years-1, while printPlanChange receives years itself. No
     * category is filtered out; only a true result from printPlanChange counts toward no and
     * triggers page breaks.
     */
    private void printPlanChangeAll(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int years) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("行動計画・年度計画の変更状況 "+storage.getNameOfUntilYear(years-1));
            mmp.printPlanChangeHeader();
            int no = 0;
            for (Category2 cat : master.getAllCategories(2)) {
                if (!cat.hasParent()) {
                    if (no > 0) {
                        mmp.newPage(true);
                        mmp.printPlanChangeHeader();
                    }
                    no = 0;
                    mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
                }
                if (no > 0) mmp.newPage(false);
                if (mmp.printPlanChange(cat, years)) {
                    no++;
                }
            }
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * Prints a one-table progress summary for year index year, limited to the listed item names
     * through the Config item set; the prefix call comes before the summary body.
     */
    private void printYSummary(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int year, boolean withDivision) {
        Set<String> printItems = new HashSet<>(Arrays.asList(
                new String[] {"年度計画", "作成年月日", "計画コード", "担当部署", "作成者", "進捗状況", "責任者", "更新"}
        ));
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("年度計画 進捗状況サマリ "+storage.getNameOfADJYear(year));
            int no = 0;
            MMPrinter.Config config = new MMPrinter.Config(127, printItems, withDivision, null);
            mmp.printYSummaryPrefix(year, config);
            mmp.printYSummary(year, config);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * The achievement counterpart of printYSummary, keyed by achievement index and with its own
     * item list.
     */
    private void printASummary(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int achievement, boolean withDivision) {
        Set<String> printItems = new HashSet<>(Arrays.asList(
                new String[] {"計画コード", "担当部署", "担当者", "責任者", "達成状況", "更新"}
        ));
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("中期計画 達成状況サマリ "+storage.getNameOfADJAchievement(achievement));
            int no = 0;
            MMPrinter.Config config = new MMPrinter.Config(127, printItems, withDivision, null);
            mmp.printASummaryPrefix(achievement, config);
            mmp.printASummary(achievement, config);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * This printer and the ones that follow share the temporary-file, open, start, body, end,
     * close and rename sequence, and differ only in the title and the single body call.
     */
    private void printCharger(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("中期目標・中期計画 担当者一覧");
            mmp.printCharger();
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    private void printMaintainer(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("担当者-USER");
            mmp.printMaintainer();
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * seconds is passed through to printRecentChanges; operateAtLocal uses 7*24*3600 = 604800, one
     * week.
     */
    private void printRecentChanges(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int seconds) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("中期目標・中期計画 (最近の変更箇所)");
            mmp.printRecentChanges(seconds);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    private void printLinkIndex(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("中期目標・中期計画 進捗状況・実績報告 (中期計画毎)");
            int no = 0;
            mmp.printLinkIndex();
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    private void printMextYearPlan(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int year) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start("国立大学法人サンプル大学 年度計画"+storage.getNameOfADJYear(year));
            mmp.printMextYearPlan(year);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    private void printMextYearReport(MTMPMaster<Category2> master, MMPrinter<Category2> mmp, File dir, String name, int year) {
        try {
            File file = File.createTempFile(name, mmp.getExtension(), dir);
            mmp.open(file);

            mmp.start(storage.getNameOfJEraOnlyYear(year)+"事業年度に係る業務の実績に関する報告書");
            mmp.printMextYearReport(year);
            mmp.end();

            mmp.close();
            file.renameTo(new File(dir, name));
        }catch (IOException ex) {
            System.err.println("ファイルの作成に失敗しました．\n"+ex);
        }
    }

    /**
     * Runs a local command: "update-acl" rewrites the .htsacc files and "print" regenerates the
     * report files. A UTLFException or an unknown command gives false.
     */
    private boolean operateAtLocal(List<String> args) {
        boolean status = true;
        String cmd = args.remove(0);

        try {
            if ("update-acl".equals(cmd)) {
                status = updateACL();
            } else if ("print".equals(cmd)) {
                int achs = storage.getNumberOfAchievements();

                // startWorker(method, this, arg) queues a call of method(this, arg) on a worker.
                // Six year indexes and storage.getNumberOfAchievements() achievement indexes each
                // get their own job.
                for (int y = 0; y < 6; y++) startWorker(this::printYSummaries, this, y);
                for (int a = 0; a < achs; a++) startWorker(this::printASummaries, this, a);

                for (int y = 0; y < 6; y++) startWorker(this::printYearReportAll, this, y);
                for (int y = 0; y < 6; y++) startWorker(this::printOutputs, this, y);

                startWorker(this::printAchievements, this);

                // Categories without content get no directory of reports.
                for (Category2 cat : master.getAllCategories(127)) {
                    if (!cat.hasContent()) continue;
                    startWorker(this::printCategory, this, cat);
                }

                // While the workers run, this thread prints the University-wide lists and the DOCX
                // year documents with its own printer objects, separate from those each worker
                // creates.
                MMPrinter.HTML<Category2> html = new MMPrinter.HTML<>(this, edb);
                MMPrinter.XLS<Category2> xls = new MMPrinter.XLS<>(this, edb);
                html.setSSL(true);
                html.setLink(true);

                // University-level lists go to ../@University relative to storageDir, one file per
                // printer extension.
                printCharger(master, html, new File(storageDir, "../@University"), "charger2"+html.getExtension());
                printCharger(master, xls, new File(storageDir, "../@University"), "charger2"+xls.getExtension());

                printMaintainer(master, html, new File(storageDir, "../@University"), "maintainer2"+html.getExtension());
                printMaintainer(master, xls, new File(storageDir, "../@University"), "maintainer2"+xls.getExtension());

                printLinkIndex(master, html, new File(storageDir, "../@University"), "links2"+html.getExtension());

                html.setSSL(true);
                html.setDirectoryDepth(2);
                for (int y = 0; y < 6; y++) {
                    MMPrinter.DOCX<Category2> docxa4p = new MMPrinter.DOCX<>(this, edb, false, false);
                    docxa4p.setBigDigit(true);
                    docxa4p.setCharPoint(12);
                    // One file per year index, named with the year key and the DOCX extension.
                    printMextYearPlan(master, docxa4p, new File(storageDir, FOR_DIRECTORs), "year-plan"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y);
                }

                for (int y = 0; y < 6; y++) {
                    MMPrinter.DOCX<Category2> docxa4p = new MMPrinter.DOCX<>(this, edb, false, true);
                    docxa4p.setBigDigit(true);
                    printMextYearReport(master, docxa4p, new File(storageDir, FOR_DIRECTORs), "year-report"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y);
                }

                MMPrinter.HTML<Category2> html1 = new MMPrinter.HTML<>(this, edb);
                html1.setSSL(true);
                html1.setDirectoryDepth(2);
                html1.setLink(true);
                printRecentChanges(master, html1, new File(storageDir, FOR_DIRECTORs), "recent-changes"+html1.getExtension(), 7*24*3600);

                // Blocks until every queued print job has finished, so status is returned only
                // after the worker output is on disk.
                waitForWorkers();
            } else {
                System.err.println("unknown command: "+cmd);
                status = false;
            }
        } catch (UTLFException ex) {
            System.err.println(ex);
            status = false;
        }

        return status;
    }

    /**
     * Writes four summary files for one year index into for-directors: HTML and XLS, each plain
     * and with division, named progress plus the year key.
     */
    private void printYSummaries(MTMP2Manager mgr, int y) {
        EDB edb = mgr.getEDB();
        MTMPMaster<Category2> master = mgr.getMaster();
        MMPrinter.HTML<Category2> html = new MMPrinter.HTML<>(mgr, edb);
        MMPrinter.XLS<Category2> xls = new MMPrinter.XLS<>(mgr, edb);
        html.setSSL(true);
        html.setDirectoryDepth(2);
        html.setLink(true);
        printYSummary(master, html, new File(storageDir, FOR_DIRECTORs), "progress"+storage.getKeyOfYear(y)+html.getExtension(), y, false);
        printYSummary(master, html, new File(storageDir, FOR_DIRECTORs), "progress-with-division"+storage.getKeyOfYear(y)+html.getExtension(), y, true);
        printYSummary(master, xls, new File(storageDir, FOR_DIRECTORs), "progress"+storage.getKeyOfYear(y)+xls.getExtension(), y, false);
        printYSummary(master, xls, new File(storageDir, FOR_DIRECTORs), "progress-with-division"+storage.getKeyOfYear(y)+xls.getExtension(), y, true);
    }

    /**
     * Same four files for one achievement index, named with the achievement key; year keys and
     * achievement keys share the progress prefix, so they must not overlap.
     */
    private void printASummaries(MTMP2Manager mgr, int a) {
        EDB edb = mgr.getEDB();
        MTMPMaster<Category2> master = mgr.getMaster();
        MMPrinter.HTML<Category2> html = new MMPrinter.HTML<>(mgr, edb);
        MMPrinter.XLS<Category2> xls = new MMPrinter.XLS<>(mgr, edb);
        html.setSSL(true);
        html.setDirectoryDepth(2);
        html.setLink(true);
        printASummary(master, html, new File(storageDir, FOR_DIRECTORs), "progress"+storage.getKeyOfAchievement(a)+html.getExtension(), a, false);
        printASummary(master, html, new File(storageDir, FOR_DIRECTORs), "progress-with-division"+storage.getKeyOfAchievement(a)+html.getExtension(), a, true);
        printASummary(master, xls, new File(storageDir, FOR_DIRECTORs), "progress"+storage.getKeyOfAchievement(a)+xls.getExtension(), a, false);
        printASummary(master, xls, new File(storageDir, FOR_DIRECTORs), "progress-with-division"+storage.getKeyOfAchievement(a)+xls.getExtension(), a, true);
    }

    /**
     * Writes the aggregate year reports for one year index in HTML, DOCX and XLS. Mode 2 gets
     * plain and with-division variants, while modes 8 and 64 get plain files under the
     * special-mention and common-view prefixes.
     */
    private void printYearReportAll(MTMP2Manager mgr, int y) {
        EDB edb = mgr.getEDB();
        MTMPMaster<Category2> master = mgr.getMaster();
        MMPrinter.HTML<Category2> html = new MMPrinter.HTML<>(mgr, edb);
        MMPrinter.DOCX<Category2> docxa4p = new MMPrinter.DOCX<>(mgr, edb, false, false);
        MMPrinter.XLS<Category2> xls = new MMPrinter.XLS<>(mgr, edb);
        html.setSSL(true);
        html.setDirectoryDepth(2);
        html.setLink(true);
        printYearReportAll(master, html, new File(storageDir, FOR_DIRECTORs), "report"+storage.getKeyOfYear(y)+html.getExtension(), y, false, 2);
        printYearReportAll(master, html, new File(storageDir, FOR_DIRECTORs), "report-with-division"+storage.getKeyOfYear(y)+html.getExtension(), y, true, 2);
        printYearReportAll(master, docxa4p, new File(storageDir, FOR_DIRECTORs), "report"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y, false, 2);
        printYearReportAll(master, docxa4p, new File(storageDir, FOR_DIRECTORs), "report-with-division"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y, true, 2);
        printYearReportAll(master, xls, new File(storageDir, FOR_DIRECTORs), "report"+storage.getKeyOfYear(y)+xls.getExtension(), y, false, 2);
        printYearReportAll(master, xls, new File(storageDir, FOR_DIRECTORs), "report-with-division"+storage.getKeyOfYear(y)+xls.getExtension(), y, true, 2);

        printYearReportAll(master, html, new File(storageDir, FOR_DIRECTORs), "special-mention-report"+storage.getKeyOfYear(y)+html.getExtension(), y, false, 8);
        printYearReportAll(master, docxa4p, new File(storageDir, FOR_DIRECTORs), "special-mention-report"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y, false, 8);
        printYearReportAll(master, xls, new File(storageDir, FOR_DIRECTORs), "special-mention-report"+storage.getKeyOfYear(y)+xls.getExtension(), y, false, 8);

        printYearReportAll(master, html, new File(storageDir, FOR_DIRECTORs), "common-view-report"+storage.getKeyOfYear(y)+html.getExtension(), y, false, 64);
        printYearReportAll(master, docxa4p, new File(storageDir, FOR_DIRECTORs), "common-view-report"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y, false, 64);
        printYearReportAll(master, xls, new File(storageDir, FOR_DIRECTORs), "common-view-report"+storage.getKeyOfYear(y)+xls.getExtension(), y, false, 64);
    }

    /**
     * Writes aggregate output tables for y+1 years, so index 0 gives state1 and index 5 gives
     * state6. It also writes the change listings for year index y and the plan-change listings up
     * to y+1 years.
     */
    private void printOutputs(MTMP2Manager mgr, int y) {
        EDB edb = mgr.getEDB();
        MTMPMaster<Category2> master = mgr.getMaster();
        MMPrinter.HTML<Category2> html = new MMPrinter.HTML<>(mgr, edb);
        MMPrinter.DOCX<Category2> docxa3l = new MMPrinter.DOCX<>(mgr, edb, true, true);
        MMPrinter.XLS<Category2> xls = new MMPrinter.XLS<>(mgr, edb);
        html.setSSL(true);
        html.setDirectoryDepth(2);
        html.setLink(true);
        printOutputAll(master, html, new File(storageDir, FOR_DIRECTORs), "state"+(y+1)+html.getExtension(), y+1, false, 2);
        printOutputAll(master, html, new File(storageDir, FOR_DIRECTORs), "state-with-division"+(y+1)+html.getExtension(), y+1, true, 2);
        printOutputAll(master, docxa3l, new File(storageDir, FOR_DIRECTORs), "state"+(y+1)+docxa3l.getExtension(), y+1, false, 2);
        printOutputAll(master, docxa3l, new File(storageDir, FOR_DIRECTORs), "state-with-division"+(y+1)+docxa3l.getExtension(), y+1, true, 2);
        printOutputAll(master, xls, new File(storageDir, FOR_DIRECTORs), "state"+(y+1)+xls.getExtension(), y+1, false, 2);
        printOutputAll(master, xls, new File(storageDir, FOR_DIRECTORs), "state-with-division"+(y+1)+xls.getExtension(), y+1, true, 2);

        printOutputAll(master, html, new File(storageDir, FOR_DIRECTORs), "special-mention-state"+(y+1)+html.getExtension(), y+1, false, 8);
        printOutputAll(master, docxa3l, new File(storageDir, FOR_DIRECTORs), "special-mention-state"+(y+1)+docxa3l.getExtension(), y+1, false, 8);
        printOutputAll(master, xls, new File(storageDir, FOR_DIRECTORs), "special-mention-state"+(y+1)+xls.getExtension(), y+1, false, 8);

        printOutputAll(master, html, new File(storageDir, FOR_DIRECTORs), "common-view-state"+(y+1)+html.getExtension(), y+1, false, 64);
        printOutputAll(master, docxa3l, new File(storageDir, FOR_DIRECTORs), "common-view-state"+(y+1)+docxa3l.getExtension(), y+1, false, 64);
        printOutputAll(master, xls, new File(storageDir, FOR_DIRECTORs), "common-view-state"+(y+1)+xls.getExtension(), y+1, false, 64);

        printChangeAll(master, html, new File(storageDir, FOR_DIRECTORs), "change"+storage.getKeyOfYear(y)+html.getExtension(), y, false);
        printChangeAll(master, html, new File(storageDir, FOR_DIRECTORs), "change-with-division"+storage.getKeyOfYear(y)+html.getExtension(), y, true);

        printPlanChangeAll(master, html, new File(storageDir, FOR_DIRECTORs), "plan-change"+(y+1)+html.getExtension(), y+1);
        printPlanChangeAll(master, xls, new File(storageDir, FOR_DIRECTORs), "plan-change"+(y+1)+xls.getExtension(), y+1);
    }

    /**
     * Writes the aggregate achievement files for mode 2 in HTML and DOCX, each plain and with
     * division.
     */
    private void printAchievements(MTMP2Manager mgr) {
        EDB edb = mgr.getEDB();
        MTMPMaster<Category2> master = mgr.getMaster();
        MMPrinter.HTML<Category2> html = new MMPrinter.HTML<>(mgr, edb);
        MMPrinter.DOCX<Category2> docxa3p = new MMPrinter.DOCX<>(mgr, edb, true, false);
        docxa3p.setCharPoint(7);
        MMPrinter.XLS<Category2> xls = new MMPrinter.XLS<>(mgr, edb);
        html.setSSL(true);
        html.setDirectoryDepth(2);
        html.setLink(true);
        printAchievementAll(master, html, new File(storageDir, FOR_DIRECTORs), "achievement"+html.getExtension(), false, 2);
        printAchievementAll(master, html, new File(storageDir, FOR_DIRECTORs), "achievement-with-division"+html.getExtension(), true, 2);
        printAchievementAll(master, docxa3p, new File(storageDir, FOR_DIRECTORs), "achievement"+docxa3p.getExtension(), false, 2);
        printAchievementAll(master, docxa3p, new File(storageDir, FOR_DIRECTORs), "achievement-with-division"+docxa3p.getExtension(), true, 2);
    }

    /**
     * Writes one category's report files into its own code directory. The same HTML printer is
     * switched with makeHistory, so each switch must come before the files meant to have, or lack,
     * history. isPlan adds with-division variants, and the loop adds year reports for year indexes
     * 0 to 5.
     */
    private void printCategory(MTMP2Manager mgr, Category2 cat) {
        EDB edb = mgr.getEDB();
        MTMPMaster<Category2> master = mgr.getMaster();
        MMPrinter.HTML<Category2> html = new MMPrinter.HTML<>(mgr, edb);
        MMPrinter.DOCX<Category2> docxa4p = new MMPrinter.DOCX<>(mgr, edb, false, false);
        MMPrinter.DOCX<Category2> docxa3l = new MMPrinter.DOCX<>(mgr, edb, true, true);
        MMPrinter.DOCX<Category2> docxa3p = new MMPrinter.DOCX<>(mgr, edb, true, false);
        docxa3p.setCharPoint(7);
        MMPrinter.XLS<Category2> xls = new MMPrinter.XLS<>(mgr, edb);
        html.setSSL(true);
        html.setDirectoryDepth(2);
        html.setLink(true);
        html.makeHistory(true);
        printOutput(master, cat, html, new File(storageDir, cat.getCodeName()), "state-with-history"+html.getExtension(), 6, false);
        printAchievement(master, cat, html, new File(storageDir, cat.getCodeName()), "achievement-with-history"+html.getExtension(), false);

        html.makeHistory(false);
        printOutput(master, cat, html, new File(storageDir, cat.getCodeName()), "state"+html.getExtension(), 6, false);
        printOutput(master, cat, docxa3l, new File(storageDir, cat.getCodeName()), "state"+docxa3l.getExtension(), 6, false);
        printOutput(master, cat, xls, new File(storageDir, cat.getCodeName()), "state"+xls.getExtension(), 6, false);
        printAchievement(master, cat, html, new File(storageDir, cat.getCodeName()), "achievement"+html.getExtension(), false);
        printAchievement(master, cat, docxa3p, new File(storageDir, cat.getCodeName()), "achievement"+docxa3p.getExtension(), false);

        if (cat.isPlan()) {
            printOutput(master, cat, html, new File(storageDir, cat.getCodeName()), "state-with-division"+html.getExtension(), 6, true);
            printOutput(master, cat, docxa3l, new File(storageDir, cat.getCodeName()), "state-with-division"+docxa3l.getExtension(), 6, true);
            printOutput(master, cat, xls, new File(storageDir, cat.getCodeName()), "state-with-division"+xls.getExtension(), 6, true);
            printAchievement(master, cat, html, new File(storageDir, cat.getCodeName()), "achievement-with-division"+html.getExtension(), true);
            printAchievement(master, cat, docxa3l, new File(storageDir, cat.getCodeName()), "achievement-with-division"+docxa3l.getExtension(), true);
            printAchievement(master, cat, xls, new File(storageDir, cat.getCodeName()), "achievement-with-division"+xls.getExtension(), true);
        }
        for (int y = 0; y < 6; y++) {
            html.makeHistory(true);
            printYearReport(master, cat, html, new File(storageDir, cat.getCodeName()), "report-with-history"+storage.getKeyOfYear(y)+html.getExtension(), y, false);
            html.makeHistory(false);
            printYearReport(master, cat, html, new File(storageDir, cat.getCodeName()), "report"+storage.getKeyOfYear(y)+html.getExtension(), y, false);
            printYearReport(master, cat, docxa4p, new File(storageDir, cat.getCodeName()), "report"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y, false);
            printYearReport(master, cat, xls, new File(storageDir, cat.getCodeName()), "report"+storage.getKeyOfYear(y)+xls.getExtension(), y, false);
            if (cat.isPlan()) {
                printYearReport(master, cat, html, new File(storageDir, cat.getCodeName()), "report-with-division"+storage.getKeyOfYear(y)+html.getExtension(), y, true);
                printYearReport(master, cat, docxa4p, new File(storageDir, cat.getCodeName()), "report-with-division"+storage.getKeyOfYear(y)+docxa4p.getExtension(), y, true);
                printYearReport(master, cat, xls, new File(storageDir, cat.getCodeName()), "report-with-division"+storage.getKeyOfYear(y)+xls.getExtension(), y, true);
            }
        }
    }
}
