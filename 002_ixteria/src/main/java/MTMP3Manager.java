/*
 * Runs as a command-line tool over a storage directory in which every record name is a
 * subdirectory of timestamped .utlf versions, and reading a name means loading its
 * lexicographically greatest version. In server mode, main reads all of standard input, then runs
 * GET (prints Base64 of the requested records) or PUT (decodes Base64 from standard input, applies
 * permission and fixed-field rules, stores a new version). With -local as the first argument it
 * opens an EDB session and runs update-acl, print (report files written by worker threads) or
 * upload (CSV columns copied into records). The static fields storage, storageDir, operatorID and
 * dryRun are set by main before any operation and are shared by every operation and worker.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
import jp.ac.ixteria.db.mtmp2.Category3;
import jp.ac.ixteria.db.mtmp2.MMPrinter;
import jp.ac.ixteria.db.mtmp2.MTMPEditorInf;
import jp.ac.ixteria.db.mtmp2.MTMPMaster;
import jp.ac.ixteria.db.mtmp2.MTMPStorage;
import jp.ac.ixteria.db.mtmp2.MTextPane;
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

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Instances exist only in local mode, where the inherited worker machinery runs the print jobs;
 * server-mode operations are all static and use only the shared static fields.
 */
public class MTMP3Manager extends TaskWorkers implements MTMPEditorInf<Category3> {

  final static String MTMP3Manager_dist_DIR = "http://dist.example/EDB/Java/MTMP3Manager";
  final static String MTMP3Manager_dist_URL = MTMP3Manager_dist_DIR + "/MTMP3Manager.jar";
  final static String MTMP3Manager_dist_VER = MTMP3Manager_dist_DIR + "/MTMP3Manager.version";
  final static double MTMP3Manager_VERSION = 1.0;

  /**
   * Never returns, because System.exit ends the process with status 1, so main needs no return
   * after the validation checks that call it.
   */
  static private void usage_and_exit() {
    System.err.println("Usage: MTMP3Manager -operator <op> -dir <dir> command arguments");
    System.exit(1);
  }

  /**
   * The three progress callbacks are empty, so batch runs report no progress.
   */
  @Override
  public void editorProgressReset(int i) {}

  @Override
  public void editorProgressIncrement() {}

  @Override
  public void editorProgressSetDeterminate(boolean d) {}

  /**
   * Fixed names under storageDir: a marker file, the directories holding the maintainer and master
   * records, and the directory that receives the printed reports.
   */
  static final String INNOVATED = "innovated";
  static final String MAINTAINER = "maintainer";
  static final String MASTER = "master";
  static final String FOR_DIRECTORs = "for-directors";

  /**
   * Creates the marker as an empty file, or truncates it if it exists; main calls this after every
   * PUT, whether the PUT succeeded or not, and an IOException only prints and returns false.
   */
  static private boolean markInnovated() {
    try {
      IOUtility.openWriter(new File(storageDir, INNOVATED)).close();
      return true;
    } catch (IOException ex) {
      System.err.println(ex);
    }
    return false;
  }

  /**
   * Writes a .htsacc file for dir. A null readers list emits "Require valid-user" for the read
   * methods; otherwise one "Require group S<id>" line per reader, with id taken by getLocalId
   * using pattern EID=(\d+) and group 1. Writers get the same kind of lines for every other
   * method. The file is first written under a temporary name in the same directory and then
   * renamed, so a half-written file never appears under the final name. A UTLFException or
   * IOException prints and returns false.
   */
  static private boolean createACL(File dir, List<UReference> readers, List<UReference> writers) {
    try {
      // createTempFile with a null suffix gives a name like ".htsacc<random>.tmp" inside dir; it
      // throws IOException if dir does not exist.
      File htsacc = File.createTempFile(".htsacc", null, dir);
      PrintWriter pw = IOUtility.openPrintWriter(htsacc);
      pw.println("<Limit GET PROPFIND OPTIONS>");
      if (readers == null) {
        pw.println("Require valid-user");
      } else {
        for (UReference ur : readers) {
          String id = (new UTLFId(ur.getText())).getLocalId("EID=(\\d+)", 1);
          pw.println("Require group S" + id);
        }
      }
      pw.println("</Limit>");
      pw.println("<LimitExcept GET PROPFIND OPTIONS>");
      for (UReference ur : writers) {
        String id = (new UTLFId(ur.getText())).getLocalId("EID=(\\d+)", 1);
        pw.println("Require group S" + id);
      }
      pw.println("</LimitExcept>");
      pw.println("AddDescription \"<p style=\\\"font-size:80%; color:green; text-align:center\\\">フォルダ，ファイルには特別なアクセス制限が適用されています．</p>\"       \"*\"");
      pw.close();
      htsacc.renameTo(new File(dir, ".htsacc"));
      return true;
    } catch (UTLFException | IOException ex) {
      System.err.println(ex);
    }
    return false;
  }

  /**
   * Assigned once in main, to a ServerStorage with or without EDB and grapher depending on the
   * mode; every static operation, CategoryToUString and every print worker read it.
   */
  static MTMPStorage<Category3> storage;

  @Override
  public MTMPStorage<Category3> getStorage() {
    return storage;
  }

  /**
   * Reads and writes the versioned directory layout. A read picks the greatest matching file name,
   * and a write adds a new file named after the current time. canRead and canWrite always return
   * true, so the callers do the access checks through Category. The graph methods draw only when a
   * GraphPlotter config was given, which happens in local mode with -graph-conf.
   */
  private static class ServerStorage extends MTMPStorage.MTMP3 {

    GraphPlotter.Config grapher;
    /**
     * Filled once in the constructor from the reference list in the listOfDocuments file;
     * getListOfDocuments only reads it afterwards.
     */
    HashSet<String> s_listOfDocuments = new HashSet<>();

    ServerStorage(EDB ec, GraphPlotter.Config g) {
      super(ec);
      grapher = g;
      // listOfDocuments is relative to storageDir, and main sets both before constructing, so
      // option parsing must come first; if reading fails, the error is printed and the set stays
      // empty.
      if (MTMP3Manager.listOfDocuments != null) {
        try {
          UTLF u = new UTLF(new File(storageDir, MTMP3Manager.listOfDocuments));
          for (UReference ur : u.getObjectList(UReference.class)) {
            s_listOfDocuments.add(ur.getText());
          }
        } catch (UTLFException | IOException ex) {
          System.err.println(ex);
        }
      }
    }

    /**
     * dir.list() returns null when dir is missing or unreadable, and then null is returned; a null
     * result also means no name matched. Comparing whole names as strings follows time order only
     * while every numeric field has the same width in all names.
     */
    private String getLatestFile(File dir) {
      String last = null;
      String[] files = dir.list();
      if (files == null) {
        return null;
      }
      for (String f : files) {
        if (f.matches("^(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+):(\\d+),(\\d+)Z\\.utlf$")) {
          if (last == null || last.compareTo(f) < 0) {
            last = f;
          }
        }
      }
      return last;

    }

    /**
     * Returns version names without ".utlf", newest first: sorting ascending and then inserting
     * each name at index 0 reverses the order, so names sorted as A, B, C come back as C, B, A.
     * With zero or one match the list is returned as built, and a missing directory gives an empty
     * list.
     */
    @Override
    public List<String> retrieveContentHistory(String name) {
      List<String> list = new ArrayList<>();
      File dir = new File(storageDir, name);
      String[] files = dir.list();
      if (files == null) {
        return list;
      }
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
        for (String f : fnlist) {
          list.add(0, f);
        }
      }
      return list;
    }

    /**
     * Loads one exact version by its timestamp; any UTLFException or IOException from loading is
     * printed and turns into null.
     */
    private UTLF retrieveFile(String name, String timestamp) {
      try {
        File dir = new File(storageDir, name);
        UTLF u = new UTLF(new File(dir, timestamp + ".utlf"));
        return u;
      } catch (UTLFException | IOException ex) {
        System.err.println(ex);
      }
      return null;
    }

    @Override
    public UTLF retrieveContent(String name, String timestamp) {
      return retrieveFile(name, timestamp);
    }

    /**
     * Loads the newest version of name; a missing directory or no matching file gives null without
     * a message.
     */
    private UTLF retrieveFile(String name) {
      try {
        File dir = new File(storageDir, name);
        String fn = getLatestFile(dir);
        if (fn != null) {
          UTLF u = new UTLF(new File(dir, fn));
          return u;
        }
      } catch (UTLFException | IOException ex) {
        System.err.println(ex);
      }
      return null;
    }

    @Override
    public UTLF retrieveContent(String name) {
      return retrieveFile(name);
    }

    /**
     * Reads nothing and returns a new empty TreeMap each time.
     */
    @Override
    public Map<String, UTLF> retrieveContentAll() {
      return new TreeMap<>();
    }

    @Override
    public UTLF retrieveMaster() {
      return retrieveFile(MASTER);
    }

    @Override
    public UTLF retrieveMaintainer() {
      return retrieveFile(MAINTAINER);
    }

    /**
     * Names the new version from UDate.present() and writes it to a temporary file in the same
     * directory first, so readers never pick a partial .utlf file as the newest. In dry-run mode
     * the temp file is deleted after a successful save and true is still returned, so callers
     * cannot tell a dry run from a real store. A missing directory makes createTempFile throw,
     * which returns false.
     */
    private boolean storeFile(String name, UTLF u) {
      try {
        File dir = new File(storageDir, name);
        String fn = UDate.present().getFullText() + ".utlf";
        File file = File.createTempFile(fn, null, dir);
        u.save(file);
        if (!dryRun) {
          file.renameTo(new File(dir, fn));
        } else {
          file.delete();
        }
        return true;
      } catch (UTLFException | IOException ex) {
        System.err.println(ex);
      }
      return false;
    }

    @Override
    public boolean storeContent(String name, UTLF u) {
      return storeFile(name, u);
    }

    @Override
    public boolean storeMaster(UTLF u) {
      return storeFile(MASTER, u);
    }

    @Override
    public boolean storeMaintainer(UTLF u) {
      return storeFile(MAINTAINER, u);
    }

    @Override
    public boolean canRead(Category cat) {
      return true;
    }

    @Override
    public boolean canWrite(Category cat) {
      return true;
    }

    /**
     * Returns at once when no grapher was configured, as in server mode. acts and plans must have
     * at least xvalues.length entries, or the fill loops go out of bounds. Actual values form the
     * only histogram series and plans form the reference series. A non-positive l_yMax leaves the
     * y range to the plotter, and the last option draws a fixed line at 100.
     */
    @Override
    public void makeAchievementGraph(String fn, String title, String[] xvalues, double[] plans, double[] acts, double l_yMax) {
      if (grapher == null) {
        return;
      }
      int n_xvalues = xvalues.length;
      String[] xv = new String[n_xvalues];
      for (int x = 0; x < n_xvalues; x++) {
        xv[x] = xvalues[x];
      }
      GraphPlotter gp = new GraphPlotter.GP_Histogram(grapher, title, "年度", xv,
              "達成率 ［％］", new String[]{"実績"});
      if (l_yMax > 0) {
        gp.setYMax(l_yMax);
      }
      gp.legend_margin = 1.5;
      for (int x = 0; x < n_xvalues; x++) {
        gp.data[0].values[x] = acts[x];
        gp.data[0].str[x] = "" + gp.data[0].values[x];
        gp.data[0].chk[x] = true;
      }
      gp.rdata = new GraphPlotter.Data("計画", n_xvalues);
      for (int x = 0; x < n_xvalues; x++) {
        gp.rdata.values[x] = plans[x];
        gp.rdata.str[x] = "" + gp.rdata.values[x];
        gp.rdata.chk[x] = true;
      }
      gp.makeOnPNG(new File(storageDir, fn),
              new GraphPlotter.Option_Front("set format x \"\""),
              new GraphPlotter.Option_Front("set xlabel \"\""),
              new GraphPlotter.Option_Front("set bmargin 3.2"),
              new GraphPlotter.Option_Colors("", new String[]{"cyan", "red", "blue"}),
              new GraphPlotter.Option_Front("plot 100 lw 2 lc \"red\"")
      );
    }

    /**
     * Draws five series, one per grade index 0 to 4, each as a percentage of the per-x total, for
     * example plan[g]=3 and plans=12 gives 100*3/12 = 25.0. The division flag switches both the
     * count and the total to the division arrays. A total of zero gives NaN (0/0) or Infinity in
     * double arithmetic, with no exception. gcs needs at least xvalues.length entries, each with
     * five counts.
     */
    @Override
    public void makeGradeCountGraph(String fn, String title, String[] xvalues, MMPrinter.GradeCount[] gcs, boolean division) {
      if (grapher == null) {
        return;
      }
      int n_xvalues = xvalues.length;
      String[] xv = new String[n_xvalues];
      for (int x = 0; x < n_xvalues; x++) {
        xv[x] = xvalues[x];
      }
      GraphPlotter gp = new GraphPlotter.GP_Histogram(grapher, title, "分野", xv,
              "進捗状況", new String[]{"未定義", "未実施", "不十分", "十分", "上回る"});
      gp.setYMax(110.);
      gp.legend_margin = 1.5;
      for (int g = 0; g < 5; g++) {
        for (int x = 0; x < n_xvalues; x++) {
          if (!division) {
            gp.data[g].values[x] = 100. * gcs[x].plan[g] / gcs[x].plans;
          } else {
            gp.data[g].values[x] = 100. * gcs[x].division[g] / gcs[x].divisions;
          }
          gp.data[g].str[x] = "" + gp.data[g].values[x];
          gp.data[g].chk[x] = true;
        }
      }
      gp.makeOnPNG(new File(storageDir, fn),
              new GraphPlotter.Option_Front("set format x \"\""),
              new GraphPlotter.Option_Front("set xlabel \"\""),
              new GraphPlotter.Option_Front("set bmargin 3.2"),
              new GraphPlotter.Option_Colors("", new String[]{"#c0c0c0", "#ffc0c0", "#ffffc0", "#c0ffc0", "#c0ffff"})
      );
    }

    /**
     * Keeps only stored entries that start with dir and returns what follows the prefix, so
     * "a/b/x.pdf" with dir "a/b/" yields "x.pdf". An empty dir returns every entry unchanged.
     */
    @Override
    public Set<String> getListOfDocuments(String dir) {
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

  /**
   * All four patterns are used with matches(), so the whole code must fit. With both quantifiers
   * as *, this one also accepts "-" alone. Examples that pass, in order: "12-3", "1-S2", "1A23",
   * "1A,B-2"; CASE_INSENSITIVE lets lowercase letters through as well.
   */
  static Pattern division_pattern = Pattern.compile("[0-9]*-[0-9]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
  static Pattern specialmention_pattern = Pattern.compile("[0-9]*-S[0-9]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
  static Pattern indexmeasure_pattern = Pattern.compile("[0-9][A-Z][0-9]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
  static Pattern indexmeasure_pattern2 = Pattern.compile("[0-9][0-9,A-Z]*-[0-9]*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);

  /**
   * Holds one category's result for one worker thread. The worker sets code and ustring, and the
   * collecting thread reads them only after waitForTask. Both stay null when the operator may not
   * read the category, and ustring stays null when no version is stored; callers skip such
   * entries.
   */
  private static class CategoryToUString<C extends Category> {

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
     * Needs operatorID set, which main does before GET runs. The value is the newest version's RDF
     * text as UTF-8 bytes, Base64-encoded, so GET output nests Base64 inside Base64. A
     * UTLFException is printed and leaves the fields as they were.
     */
    public void convert(MTMPStorage<C> storage) {
      try {
        if (!category.canBeReadBy(new UReference(operatorID), maintainer, true)) {
          return;
        }
        code = category.getCodeName();
        UTLF uu = storage.retrieveContent(code);
        if (uu != null) {
          String b64 = Base64.encode(uu.getRDF().toString().getBytes(IOUtility.CS_UTF8));
          if (TextUtility.textIsValid(b64)) {
            ustring = new UString(b64);
          }
        }
      } catch (UTLFException ex) {
        System.err.println(ex);
      }
    }
  }

  /**
   * Chooses by the first argument: "ALL" gathers every category under mask 127 in parallel. A name
   * with no directory fails. maintainer or master returns that record as stored, without any
   * category permission check. Two or more arguments treat every argument, the first included, as
   * a category code. A single code checks read permission and returns its newest version. Each
   * success prints one Base64 string of the RDF to standard output; a false return becomes exit
   * status 1.
   */
  private static boolean opGET(List<String> args) {
    if (args.size() < 1) {
      return false;
    }
    String name = args.get(0);
    try {
      UTLF u = null;
      Maintainer m = new Maintainer(storage);
      // "ALL" is tested before the directory check, so it needs no directory of that name.
      if ("ALL".equals(name)) {
        MTMPMaster<Category3> master = new MTMPMaster<>(storage);
        TaskWorkers taskMgr = new TaskWorkers(null, 32);
        ArrayList<CategoryToUString<Category3>> tasks = new ArrayList<>();
        for (Category3 cat : master.getAllCategories(127)) {
          CategoryToUString<Category3> cl = new CategoryToUString<>(master, m, cat);
          tasks.add(cl);
          cl.task = taskMgr.startWorker(cl::convert, storage);
        }
        UDict dict = new UDict();
        // Results are gathered in the order the tasks were started; waiting first makes sure each
        // worker has finished writing its fields before they are read.
        for (CategoryToUString<Category3> cl : tasks) {
          taskMgr.waitForTask(cl.task, true);
          if (TextUtility.textIsValid(cl.code) && cl.ustring != null) {
            dict.putObject(cl.code, cl.ustring);
          }
        }
        u = new UTLF();
        u.setContentDict(dict);
      } else if (!(new File(storageDir, name)).exists()) {
        System.err.println("保存先がありません．");
        return false;
      } else if (MAINTAINER.equals(name)) {
        u = storage.retrieveMaintainer();
      } else if (MASTER.equals(name)) {
        u = storage.retrieveMaster();
      } else if (args.size() > 1) {
        MTMPMaster<Category3> master = new MTMPMaster<>(storage);
        TaskWorkers taskMgr = new TaskWorkers(null, 32);
        ArrayList<CategoryToUString<Category3>> tasks = new ArrayList<>();
        // Unlike the single-code path, codes here that fail every pattern or name no category are
        // skipped silently, so a GET can succeed with an empty dictionary.
        for (String code : args) {
          Matcher mat;
          if (!TextUtility.textIsDigit(code)) {
            if ((mat = division_pattern.matcher(code)) == null || !mat.matches()) {
              if ((mat = specialmention_pattern.matcher(code)) == null || !mat.matches()) {
                if ((mat = indexmeasure_pattern.matcher(code)) == null || !mat.matches()) {
                  if ((mat = indexmeasure_pattern2.matcher(code)) == null || !mat.matches()) {
                    continue;
                  }
                }
              }
            }
          }
          Category3 cat = master.findCategoryByCode(code);
          if (cat == null) {
            continue;
          }
          CategoryToUString<Category3> cl = new CategoryToUString<>(master, m, cat);
          tasks.add(cl);
          cl.task = taskMgr.startWorker(cl::convert, storage);
        }
        UDict dict = new UDict();
        for (CategoryToUString<Category3> cl : tasks) {
          taskMgr.waitForTask(cl.task, true);
          if (TextUtility.textIsValid(cl.code) && cl.ustring != null) {
            dict.putObject(cl.code, cl.ustring);
          }
        }
        u = new UTLF();
        u.setContentDict(dict);
      } else {
        Matcher mat;
        // All-digit codes skip the patterns; any other code must match one of the four patterns in
        // full, or GET fails with no message.
        if (!TextUtility.textIsDigit(name)) {
          if ((mat = division_pattern.matcher(name)) == null || !mat.matches()) {
            if ((mat = specialmention_pattern.matcher(name)) == null || !mat.matches()) {
              if ((mat = indexmeasure_pattern.matcher(name)) == null || !mat.matches()) {
                if ((mat = indexmeasure_pattern2.matcher(name)) == null || !mat.matches()) {
                  return false;
                }
              }
            }
          }
        }
        MTMPMaster<Category3> master = new MTMPMaster<>(storage);
        Category3 cat = master.findCategoryByCode(name);
        // An unknown code or a category the operator may not read leaves u null, which returns
        // false below with no message.
        if (cat != null && cat.canBeReadBy(new UReference(operatorID), m, true)) {
          u = storage.retrieveContent(name);
        }
      }
      if (u == null) {
        return false;
      }
      System.out.print(Base64.encode(u.getRDF().toString().getBytes("UTF-8")));
      System.out.flush();
      return true;
    } catch (UTLFException | IOException ex) {
      System.err.println(ex);
    }
    return false;
  }

  /**
   * Gives every valid user read access and the maintainer's supervisors write access on the
   * storage root, the maintainer, master and report directories, and on the directory of each
   * category that has content. A failure on one directory does not stop the others; it only makes
   * the result false.
   */
  private static boolean updateACL() throws UTLFException {
    boolean st = true;
    Maintainer m = new Maintainer(storage);
    if (!createACL(storageDir, null, m.getSupervisors())) {
      st = false;
    }
    if (!createACL(new File(storageDir, MAINTAINER), null, m.getSupervisors())) {
      st = false;
    }
    if (!createACL(new File(storageDir, MASTER), null, m.getSupervisors())) {
      st = false;
    }
    if (!createACL(new File(storageDir, FOR_DIRECTORs), null, m.getSupervisors())) {
      st = false;
    }
    MTMPMaster<Category3> master = new MTMPMaster<>(storage);
    for (Category3 c : master.getAllCategories(127)) {
      if (!c.hasContent()) {
        continue;
      }
      File dir = new File(storageDir, "" + c.getCodeName());
      if (!createACL(dir, null, m.getSupervisors())) {
        st = false;
      }
    }
    return st;
  }

  /**
   * The lines read from standard input are joined with newlines, Base64-decoded and parsed as
   * UTLF, then stamped with the operator as creator and the current date. A version equivalent to
   * the stored one counts as success without storing anything. The maintainer and master records
   * need a supervisor and are followed by updateACL, since the supervisor list may have changed.
   * Category records need write permission, and for non-supervisors the fixed parts are put back
   * as they were before storing.
   */
  private static boolean opPUT(List<String> args, List<String> b64) {
    if (args.size() < 1) {
      return false;
    }
    String name = args.get(0);
    boolean st = false;
    try {
      StringBuilder data = new StringBuilder("");
      for (String s : b64) {
        data.append(s + "\n");
      }
      String xml = new String(Base64.decode(data.toString()), "UTF-8");
      UTLF u = null;
      try (StringReader rdr = new StringReader(xml)) {
        u = new UTLF(rdr);
      }
      u.setCreator(operatorID);
      u.setDateNow();
      Maintainer m = new Maintainer(storage);
      // PUT never creates a directory; the name must already exist under storageDir.
      if (!(new File(storageDir, name)).exists()) {
        System.err.println("保存先がありません．");
        return false;
      } else if (MAINTAINER.equals(name)) {
        UTLF old = storage.retrieveMaintainer();
        if (old != null && old.equivalentTo(u)) {
          System.err.println("変更がありませんでした．");
          st = true;
        } else if (m.isSupervisor(new UReference(operatorID))) {
          u.setFormat(storage.getFormatOfMaintainer());
          st = storage.storeMaintainer(u);
          // storeMaintainer runs before updateACL, so the new ACLs use the supervisor list just
          // stored; a failure to write an ACL makes the whole PUT fail even when the store worked.
          if (!updateACL()) {
            st = false;
          }
        } else {
          System.err.println("SUPERVISORの権限が必要です．");
          st = false;
        }
      } else if (MASTER.equals(name)) {
        UTLF old = storage.retrieveMaster();
        if (old != null && old.equivalentTo(u)) {
          System.err.println("変更がありませんでした．");
          st = true;
        } else if (m.isSupervisor(new UReference(operatorID))) {
          u.setFormat(storage.getFormatOfMaster());
          st = storage.storeMaster(u);
          if (!updateACL()) {
            st = false;
          }
        } else {
          System.err.println("SUPERVISORの権限が必要です．");
          st = false;
        }
      } else {
        // The same code check as in GET; a malformed name returns false before any storage read.
        Matcher mat;
        if (!TextUtility.textIsDigit(name)) {
          if ((mat = division_pattern.matcher(name)) == null || !mat.matches()) {
            if ((mat = specialmention_pattern.matcher(name)) == null || !mat.matches()) {
              if ((mat = indexmeasure_pattern.matcher(name)) == null || !mat.matches()) {
                if ((mat = indexmeasure_pattern2.matcher(name)) == null || !mat.matches()) {
                  return false;
                }
              }
            }
          }
        }
        MTMPMaster<Category3> master = new MTMPMaster<>(storage);
        Category3 cat = master.findCategoryByCode(name);
        UTLF old = storage.retrieveContent(name);
        if (old != null && old.equivalentTo(u)) {
          System.err.println("変更がありませんでした．");
          st = true;
        } else if (cat == null || !cat.canBeWrittenBy(new UReference(operatorID), m, true)) {
          System.err.println("書き込み権限が必要です．");
          st = false;
        } else {
          boolean bad = false;
          // non-supervisors cannot change fixed years or fixed achievements; the old entries are restored
          if (!m.isSupervisor(new UReference(operatorID))) {
            // A non-supervisor with no stored version fails, because fixed parts cannot be checked
            // against anything.
            if (old != null) {
              UDict dict = u.getContentDict();
              UDict odict = old.getContentDict();
              if (cat.isYearly()) {
                // Year indices 0 to 5 match the six years used by the print loops. For each fixed
                // year whose list of objects differs from the stored one, the submitted entry is
                // replaced by the stored entry and a notice is printed, so the rest of the
                // submission is still saved.
                for (int y = 0; y < 6; y++) {
                  if (cat.yearIsFixed(y) && odict != null) {
                    String kn = storage.getKeyOfYear(y);
                    UArray oua = new UArray(odict.getObjectList(UObject.class, kn));
                    if (!oua.equivalentTo(new UArray(dict.getObjectList(UObject.class, kn)))) {
                      dict.removeObject(kn);
                      if (odict != null) {
                        dict.putObject(kn, odict.getObject(kn));
                      }
                      System.err.println("確定された年度(" + kn + ")の記述変更を無視しました．");
                    }
                  }
                }
              }
              if (cat.hasAchievement()) {
                int achs = storage.getNumberOfAchievements();
                for (int a = 0; a < achs; a++) {
                  // The same restoring is done per achievement, under the path made of "達成状況" and
                  // that achievement's key, for as many achievements as storage reports.
                  if (cat.achievementIsFixed(a) && odict != null) {
                    UPath path = new UPath("達成状況", storage.getKeyOfAchievement(a));
                    UArray oua = new UArray(odict.getObjectList(UObject.class, path));
                    if (!oua.equivalentTo(new UArray(dict.getObjectList(UObject.class, path)))) {
                      dict.removeObject(path);
                      if (odict != null) {
                        dict.putObject(path, odict.getObject(path));
                      }
                      System.err.println("確定された達成状況(" + path.getString("/") + ")の記述変更を無視しました．");
                    }
                  }
                }
              }
            } else {
              System.err.println("変更履歴を見つけられませんでした．");
              bad = true;
            }
          }
          if (!bad) {
            // Checked again because putting fixed parts back can make the submission identical to
            // the stored version; a PUT that only touched fixed parts ends as "no change" and
            // stores nothing.
            if (old != null && old.equivalentTo(u)) {
              System.err.println("変更がありませんでした．");
              st = true;
            } else {
              u.setFormat(storage.getFormatOfPlan());
              st = storage.storeContent(name, u);
            }
          } else {
            st = false;
          }
        }
      }
    } catch (UTLFException | IOException ex) {
      System.err.println(ex);
      return false;
    }
    return st;
  }

  /**
   * EdbEID.NULL is not valid, so the first -operator is taken and later ones fall through into the
   * command arguments.
   */
  private static EdbEID operator = EdbEID.NULL;
  /**
   * Derived from operator in server mode only; local mode leaves it null.
   */
  private static UTLFId operatorID;
  /**
   * The first -dir wins, as later ones fail the null check; server mode requires it to exist.
   */
  private static File storageDir;
  private static String listOfDocuments;
  /**
   * Every line of standard input in server mode: the Base64 payload for PUT, and echoed to
   * standard error at the end.
   */
  private static List<String> query_list = new ArrayList<>();
  private static UDict graph_config = null;
  /**
   * Set by -dry-run; storeFile then deletes each written version instead of keeping it.
   */
  private static boolean dryRun = false;
  EDB edb;
  MTMPMaster<Category3> master;

  /**
   * Standard output and error are replaced by auto-flushing UTF-8 streams before anything prints,
   * so the Base64 response and the Japanese messages are written as UTF-8.
   */
  public static void main(String[] args) {
    try {
      System.setOut(new PrintStream(System.out, true, "UTF-8"));
      System.setErr(new PrintStream(System.err, true, "UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      System.err.println(ex);
    }
    if (args.length == 0) {
      usage_and_exit();
    }
    boolean local_mode = false;
    boolean useGrid = false;
    List<String> rargs = new ArrayList<>();
    int i = 0;
    // parsing args
    for (i = 0; i < args.length; i++) {
      // -local counts only as the first argument; anywhere else it becomes a command argument.
      if ("-local".equals(args[i]) && (i == 0)) {
        local_mode = true;
      } else if (args[i].equals("-use-utlfgrid")) {
        useGrid = true;
      } else if (args[i].equals("-use-grid")) {
        useGrid = true;
      } else if (args[i].equals("-no-utlfgrid")) {
        useGrid = false;
      } else if (args[i].equals("-no-grid")) {
        useGrid = false;
      } else if (args[i].equals("-dry-run")) {
        dryRun = true;
      } else if ("-operator".equals(args[i]) && i + 1 < args.length && !operator.isValid()) {
        operator = new EdbEID(TextUtility.textToInteger(args[++i]));
      } else if ("-dir".equals(args[i]) && i + 1 < args.length && storageDir == null) {
        storageDir = new File(args[++i]);
      } else if ("-graph-conf".equals(args[i]) && i + 1 < args.length) {
        try {
          UTLF u = new UTLF(new File(args[++i]));
          if (u != null) {
            graph_config = u.getContentDict();
          }
        } catch (UTLFException | IOException ex) {
          System.err.println(ex);
        }
      } else if ("-list-of-documents".equals(args[i]) && i + 1 < args.length && listOfDocuments == null) {
        listOfDocuments = args[++i];
      } else {
        rargs.add(args[i]);
      }
    }
    // local mode
    if (local_mode) {
      // Local mode ends in System.exit, so the server-mode code below never runs after it. rargs
      // must hold a command, because operateAtLocal removes its first element and an empty list
      // throws. The EDB session is ended and closed only after operateAtLocal returns; print waits
      // for its workers before returning, so they finish before the session closes.
      if (useGrid) {
        setupGrid();
      }
      EDB edb = new EDB();
      edb.connect();
      edb.egBegin();
      GraphPlotter.Config grapher = null;
      if (graph_config != null) {
        grapher = new GraphPlotter.Config(graph_config);
        grapher.target = -1;
        grapher.initialize();
      }
      // Graph drawing is switched on in local mode; the storage still draws nothing unless a
      // grapher was configured.
      MMPrinter.grapher_enable = true;
      storage = new ServerStorage(edb, grapher);
      MTMP3Manager mgr = new MTMP3Manager(edb, storage);
      boolean status = mgr.operateAtLocal(rargs);
      edb.egEnd();
      edb.egClose();
      if (grapher != null) {
        grapher.terminate();
      }
      grapher = null;
      if (mediaGrid != null) {
        mediaGrid.vacuum();
      }
      System.exit(status ? 0 : 1);
    }
    // server mode
    storage = new ServerStorage(null, null);
    // Server mode builds storage without EDB or grapher, so both graph methods return at once;
    // operatorID is derived before the operator is validated below.
    operatorID = operator.createLogisticsId();
    try {
      // Standard input is read to its end before the operator or directory is checked, so the
      // caller's input is consumed even when the run is rejected.
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      String s;
      while ((s = br.readLine()) != null) {
        query_list.add(s);
      }
    } catch (IOException ex) {
      System.err.println(ex);
    }
    if (!operator.isValid()) {
      System.err.println("MTMP3Manager: Invalid operator (" + operator + ").");
      usage_and_exit();
    }
    if (storageDir == null || !storageDir.exists()) {
      System.err.println("MTMP3Manager: Storage directory is not found (" + storageDir + ").");
      usage_and_exit();
    }
    System.err.print("MTMP3Manager:");
    for (String s : rargs) {
      System.err.print(" " + s);
    }
    System.err.println();
    System.err.flush();
    // Arguments Check
    if (rargs.size() < 2) {
      System.err.println("MTMP3Manager: Insufficient Arguments.");
      usage_and_exit();
    }
    // After the command is removed, rargs holds only names or codes, the form opGET and opPUT
    // expect.
    String cmd = rargs.remove(0);

    boolean status = true;
    if ("GET".equals(cmd)) {
      status = opGET(rargs);
    } else if ("PUT".equals(cmd)) {
      status = opPUT(rargs, query_list);
      // Runs after every PUT, so the marker is touched even for failed or unchanged submissions.
      markInnovated();
    } else if ("HISTORY".equals(cmd)) {
      System.err.println("MTMP3Manager: HISTORY is not implemented yet.");
      status = false;
    } else {
      System.err.println("MTMP3Manager: Unknown Command.");
      status = false;
    }

    // The received input lines are echoed to standard error after the response.
    for (String s : query_list) {
      System.err.println("MTMP3Manager.in: " + s);
    }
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
  public MTMPMaster<Category3> getMaster() {
    return master;
  }

  /**
   * Loads the master record through storage, so storage must be built first, as main does before
   * creating the manager.
   */
  MTMP3Manager(EDB ec, MTMPStorage<Category3> storage) {
    super(40);
    edb = ec;
    master = MTMPMaster.retrieveMaster3(storage);
  }

  private static MediaGrid<MediaMachine> mediaGrid = null;

  /**
   * The system property jp.ac.ixteria.db.rmi.servers, when set, replaces the built-in config
   * location. The grid is installed only if it has at least one machine; otherwise, or on any of
   * the four caught exceptions, mediaGrid stays null and main skips vacuum().
   */
  private static void setupGrid() {
    try {
      mediaGrid = Media.createMediaGrid(Media.getRemoteMachineGrid(new URL(System.getProperty("jp.ac.ixteria.db.rmi.servers", "http://dist.example/EDB/Java/lib/rmi/config/servers.utlf")), "Private"));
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
   * Every print helper below uses the same sequence: create a temp file in dir with name as prefix
   * and the printer's extension as suffix, then open, start with a title, write header and body,
   * end, close, and rename to name. Only a complete file ever gets the final name. An IOException,
   * such as a missing dir, prints a message and leaves the earlier file in place.
   */
  private void printYearReport(MTMPMaster<Category3> master, Category3 category, MMPrinter<Category3> mmp, File dir,
          String name, int year, boolean withDivision) {
    try {
      MMPrinter.Config mmpConfig = new MMPrinter.Config(category.getMode(), null, withDivision, null);
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start(mmp.getYearReportTitle(storage, category, year, true));
      mmp.printYearReportHeader(mmpConfig);
      mmp.printYearReport(category, year, mmpConfig);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  private void printOutput(MTMPMaster<Category3> master, Category3 category, MMPrinter<Category3> mmp, File dir,
          String name, int years, boolean withDivision) {
    try {
      MMPrinter.Config mmpConfig = new MMPrinter.Config(category.getMode(), null, withDivision, null);
      // Only the per-category output listing sets this, so each year forms a row.
      mmpConfig.yearsBeArrangedInRow = true;
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start(mmp.getOutputTitle(storage, category, years));
      mmp.printOutputHeader(mmpConfig, years);
      mmp.printOutput(category, years, years, mmpConfig);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  private void printAchievement(MTMPMaster<Category3> master, Category3 category, MMPrinter<Category3> mmp, File dir,
          String name, boolean withDivision) {
    try {
      MMPrinter.Config mmpConfig = new MMPrinter.Config(category.getMode(), null, withDivision, null);
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start(mmp.getAchievementTitle(storage, category));
      mmp.printAchievementHeader(mmpConfig);
      mmp.printAchievement(category, mmpConfig);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * Walks categories in master order. A category without a parent opens a section: it breaks the
   * page if the previous section printed something, resets the counter, prints the header and sets
   * the page title from the "中期目標" item. This happens even when that category's mode bits miss the
   * mask. A category is printed only if its mode ANDed with mode is non-zero, so mask 2 prints
   * mode 3 but skips mode 8. The counter is reset when printYearReport returns false, so no page
   * break follows a report that printed nothing.
   */
  private void printYearReportAll(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir,
          String name, int year, boolean withDivision, int mode) {
    try {
      MMPrinter.Config mmpConfig = new MMPrinter.Config(mode, null, withDivision, null);
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start(mmp.getYearReportTitle(storage, mode, year));
      int no = 0;
      for (Category3 cat : master.getAllCategories(mode)) {
        if (!cat.hasParent()) {
          if (no > 0) {
            mmp.newPage(true);
          }
          no = 0;
          mmp.printYearReportHeader(mmpConfig);
          mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
        }
        if ((cat.getMode() & mode) == 0) {
          continue;
        }
        if (no > 0) {
          mmp.newPage(false);
        }
        boolean st = mmp.printYearReport(cat, year, mmpConfig);
        if (st) {
          no++;
        } else {
          no = 0;
        }
      }
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * Like printYearReportAll, except that the header is printed once at the start and again after
   * each section break, and the counter always goes up after printOutput.
   */
  private void printOutputAll(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir,
          String name, int years, boolean withDivision, int mode) {
    try {
      MMPrinter.Config mmpConfig = new MMPrinter.Config(mode, null, withDivision, null);
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start(mmp.getOutputTitle(storage, mode, years));
      mmp.printOutputHeader(mmpConfig, years);
      int no = 0;
      for (Category3 cat : master.getAllCategories(mode)) {
        if (!cat.hasParent()) {
          if (no > 0) {
            mmp.newPage(true);
            mmp.printOutputHeader(mmpConfig, years);
          }
          no = 0;
          mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
        }
        if ((cat.getMode() & mode) == 0) {
          continue;
        }
        if (no > 0) {
          mmp.newPage(false);
        }
        mmp.printOutput(cat, years, years, mmpConfig);
        no++;
      }
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * Same section and mask rules as printOutputAll, with the achievement header repeated after each
   * section break.
   */
  private void printAchievementAll(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir,
          String name, boolean withDivision, int mode) {
    try {
      MMPrinter.Config mmpConfig = new MMPrinter.Config(mode, null, withDivision, null);
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start(mmp.getAchievementTitle(storage, mode));
      mmp.printAchievementHeader(mmpConfig);
      int no = 0;
      for (Category3 cat : master.getAllCategories(mode)) {
        if (!cat.hasParent()) {
          if (no > 0) {
            mmp.newPage(true);
            mmp.printAchievementHeader(mmpConfig);
          }
          no = 0;
          mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
        }
        if ((cat.getMode() & mode) == 0) {
          continue;
        }
        if (no > 0) {
          mmp.newPage(false);
        }
        mmp.printAchievement(cat, mmpConfig);
        no++;
      }
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * Always lists mask 2 and filters with isPlan() instead of the mode bits; section headings still
   * come from categories without a parent.
   */
  private void printChangeAll(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir,
          String name, int year, boolean withDivision) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("取組内容等の変更状況 " + storage.getNameOfADJYear(year));
      int no = 0;
      for (Category3 cat : master.getAllCategories(2)) {
        if (!cat.hasParent()) {
          if (no > 0) {
            mmp.newPage(true);
          }
          no = 0;
          mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
        }
        if (!cat.isPlan()) {
          continue;
        }
        if (no > 0) {
          mmp.newPage(false);
        }
        mmp.printChange(cat, year, withDivision);
        no++;
      }
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * Has no mode or plan filter, and the counter goes up only when printPlanChange reports output,
   * so a category that printed nothing adds no page break after it. The title uses years - 1 as
   * the last year covered.
   */
  private void printPlanChangeAll(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir,
          String name, int years) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("行動計画・年度計画の変更状況 " + storage.getNameOfUntilYear(years - 1));
      mmp.printPlanChangeHeader();
      int no = 0;
      for (Category3 cat : master.getAllCategories(2)) {
        if (!cat.hasParent()) {
          if (no > 0) {
            mmp.newPage(true);
            mmp.printPlanChangeHeader();
          }
          no = 0;
          mmp.setPageTitle(cat.getItemDisplayValue(cat.getItemByName("中期目標")).getText());
        }
        if (no > 0) {
          mmp.newPage(false);
        }
        if (mmp.printPlanChange(cat, years)) {
          no++;
        }
      }
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * printItems limits the columns, and mask 127 lets every mode bit through.
   */
  private void printYSummary(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name, int year, boolean withDivision) {
    Set<String> printItems = new HashSet<>(Arrays.asList(new String[]{"年度計画", "作成年月日", "計画コード", "担当部署", "作成者", "進捗状況", "責任者", "更新"}));
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("年度計画 進捗状況サマリ " + storage.getNameOfADJYear(year));
      int no = 0;
      MMPrinter.Config config = new MMPrinter.Config(127, printItems, withDivision, null);
      mmp.printYSummaryPrefix(year, config);
      mmp.printYSummary(year, config);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * Same layout as printYSummary, with a column set and title for one achievement index.
   */
  private void printASummary(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name, int achievement, boolean withDivision) {
    Set<String> printItems = new HashSet<>(Arrays.asList(new String[]{"計画コード", "担当部署", "担当者" ,"責任者", "達成状況", "更新"}));
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("中期計画 達成状況サマリ " + storage.getNameOfADJAchievement(achievement));
      int no = 0;
      MMPrinter.Config config = new MMPrinter.Config(127, printItems, withDivision, null);
      mmp.printASummaryPrefix(achievement, config);
      mmp.printASummary(achievement, config);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  private void printCharger(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("中期目標・中期計画 担当者一覧");
      mmp.printCharger();
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  private void printMaintainer(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("担当者-USER");
      mmp.printMaintainer();
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * seconds sets the window of recent changes; print passes 86400 * 7 = 604800, which is seven
   * days.
   */
  private void printRecentChanges(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name, int seconds) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("中期目標・中期計画 (最近の変更箇所)");
      mmp.printRecentChanges(seconds);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  private void printLinkIndex(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("中期目標・中期計画 進捗状況・実績報告 (中期計画毎)");
      int no = 0;
      mmp.printLinkIndex();
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  private void printMextYearPlan(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name, int year) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start("国立大学法人サンプル大学 年度計画" + storage.getNameOfADJYear(year));
      mmp.printMextYearPlan(year);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  private void printMextYearReport(MTMPMaster<Category3> master, MMPrinter<Category3> mmp, File dir, String name, int year) {
    try {
      File file = File.createTempFile(name, mmp.getExtension(), dir);
      mmp.open(file);
      mmp.start(storage.getNameOfJEraOnlyYear(year) + "事業年度に係る業務の実績に関する報告書");
      mmp.printMextYearReport(year);
      mmp.end();
      mmp.close();
      file.renameTo((new File(dir, name)));
    } catch (IOException ex) {
      System.err.println("ファイルの作成に失敗しました．\n" + ex);
    }
  }

  /**
   * update-acl rewrites the ACL files. print starts workers for year summaries, achievement
   * summaries, year reports, outputs, achievements and each category with content, while this
   * thread writes the shared indexes, the yearly DOCX plans and reports and the recent-changes
   * page. upload copies CSV columns into records. An unknown command returns false.
   */
  private boolean operateAtLocal(List<String> args) {
    boolean status = true;

    String cmd = args.remove(0);
    try {
      if ("update-acl".equals(cmd)) {
        status = updateACL();
      } else if ("print".equals(cmd)) {
        int achs = storage.getNumberOfAchievements();
        for (int y = 0; y < 6; y++) {
          startWorker(this::printYSummaries, this, (Integer) y);
        }
        for (int a = 0; a < achs; a++) {
          startWorker(this::printASummaries, this, (Integer) a);
        }
        for (int y = 0; y < 6; y++) {
          startWorker(this::printYearReportAll, this, (Integer) y);
        }
        for (int y = 0; y < 6; y++) {
          startWorker(this::printOutputs, this, (Integer) y);
        }
        startWorker(this::printAchievements, this);

        for (Category3 cat : master.getAllCategories(127)) {
          if (!cat.hasContent()) {
            continue;
          }
          startWorker(this::printCategory, this, cat);
        }
        MMPrinter.HTML<Category3> html = new MMPrinter.HTML<>(this, edb);
        MMPrinter.XLS<Category3> xls = new MMPrinter.XLS<>(this, edb);
        html.setSSL(true);
        html.setLink(true);
        // "../@University" is a sibling of the storage directory; the charger, maintainer and link
        // pages are written there in HTML and, for the first two, also in XLS.
        printCharger(master, (MMPrinter<Category3>) html, new File(storageDir, "../@University"), "charger3" + html.getExtension());
        printCharger(master, (MMPrinter<Category3>) xls, new File(storageDir, "../@University"), "charger3" + xls.getExtension());
        printMaintainer(master, (MMPrinter<Category3>) html, new File(storageDir, "../@University"), "maintainer3" + html.getExtension());
        printMaintainer(master, (MMPrinter<Category3>) xls, new File(storageDir, "../@University"), "maintainer3" + xls.getExtension());
        printLinkIndex(master, (MMPrinter<Category3>) html, new File(storageDir, "../@University"), "links3" + html.getExtension());

        html.setDirectoryDepth(2);
        for (int y = 0; y < 6; y++) {
          // A new DOCX printer per year, so each yearly file starts with fresh printer settings.
          MMPrinter.DOCX<Category3> docxa4p = new MMPrinter.DOCX<>(this, edb, false, false);
          docxa4p.setBigDigit(true);
          docxa4p.setCharPoint(12);
          printMextYearPlan(master, (MMPrinter<Category3>) docxa4p, new File(storageDir, FOR_DIRECTORs), "year-plan" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y);
        }
        for (int y = 0; y < 6; y++) {
          MMPrinter.DOCX<Category3> docxa4p = new MMPrinter.DOCX<>(this, edb, false, true);
          docxa4p.setBigDigit(true);
          printMextYearReport(master, (MMPrinter<Category3>) docxa4p, new File(storageDir, FOR_DIRECTORs), "year-report" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y);
        }
        MMPrinter.HTML<Category3> html1 = new MMPrinter.HTML<>(this, edb);
        html1.setSSL(true);
        html1.setDirectoryDepth(2);
        html1.setLink(true);
        printRecentChanges(master, (MMPrinter<Category3>) html1, new File(storageDir, FOR_DIRECTORs), "recent-changes" + html1.getExtension(), 86400 * 7);
        // Blocks until every started worker has finished, so main's egEnd and egClose run only
        // after all report files are done.
        waitForWorkers();

      } else if ("upload".equals(cmd)) {
        // Expects the CSV path, the header of the code column, and then any number of
        // slash-separated record paths. With fewer than two arguments nothing happens and the
        // command still succeeds.
        if (args.size() >= 2) {
          File source = new File(args.remove(0));
          System.err.println("Source file: " + source);
          String codeName = args.remove(0);
          System.err.println("CodeName: " + codeName);
          ArrayList<UPath> paths = new ArrayList<>();
          while (args.size() > 0) {
            paths.add(new UPath((args.remove(0)).split("/")));
          }
          for (UPath p : paths) {
            System.err.println("Upload column: " + p.getString(" / "));
          }
          uploadData(source, codeName, paths);
        }
      } else {
        System.err.println("unknown command: " + cmd);
        status = false;
      }
    } catch (UTLFException ex) {
      System.err.println(ex);
      status = false;
    }
    return status;
  }

  /**
   * Reads the CSV with its first record as the header. Each row whose code is all digits and names
   * a category with a stored version gets every listed path overwritten: a blank cell removes the
   * node, and any other value is converted and stored as a UString. The result is printed to
   * standard output and stored as a new version, so dryRun applies. A path with no matching header
   * makes CSVRecord.get throw IllegalArgumentException, which is not caught here.
   */
  private void uploadData(File file, String codename, ArrayList<UPath> paths) {
    getEDB().setTextOperationVerbose(false);
    MTMPMaster<Category3> master = getMaster();
    try {
      try (CSVParser parser = new CSVParser(new FileReader(file), CSVFormat.DEFAULT.withFirstRecordAsHeader())) {
        for (CSVRecord record : parser.getRecords()) {
          String name = record.get(codename);
          if (!TextUtility.textIsDigit(name)) {
            System.err.println("Code is not digits: " + name);
            continue;
          }
          System.err.print("Uploading Code: " + name +"...");
          Category3 cat = master.findCategoryByCode(name);
          UTLF u = null;
          if (cat != null) {
            u = storage.retrieveContent(name);
          }
          if (u != null) {
            UDict dict = u.getContentDict();
            if (dict != null) {
              for (UPath p : paths) {
                // The CSV column is looked up by the path joined with "/", so "A/B" on the command
                // line reads the column headed exactly "A/B".
                String value = record.get(p.getString("/"));
                if (!TextUtility.textIsValid(value)) {
                  value = "";
                }
                // Carriage returns become line breaks; a CRLF pair becomes a single line break.
                value = MTextPane.textConversion(getEDB(), value.replaceAll("\r\n?", Matcher.quoteReplacement("\n")));
                // Checked again after conversion, so a cell that converts to an invalid text
                // removes the node instead of storing it.
                if (TextUtility.textIsValid(value)) {
                  dict.putNodeObject(p, new UString(value));
                } else {
                  dict.removeNodeObject(p);
                }
              }
              if (u != null) {
                try {
                  // Every uploaded version is stamped with this fixed creator id and the current
                  // date, not with an operator from the command line.
                  u.setCreator(new UTLFId("EID=100001", "edb.example"));
                  u.setDateNow();
                  System.out.println(u.getRDF());
                  storage.storeContent(name, u);
                } catch (UTLFException ex) {
                  System.err.println(ex);
                }
              }
            }
          }
          // Printed for every digit code, including rows whose category or stored version was not
          // found and so were not changed.
          System.err.println("done.");
        }
      }
    } catch (IOException ex) {
      System.err.println(ex);
    }
  }

  /**
   * Worker body for year index y. Each worker builds its own printers and uses each one for one
   * file at a time, since open and close bracket a single output. It writes progress and
   * progress-with-division summaries, each as HTML and XLS, named with the storage key of year y.
   */
  private void printYSummaries(MTMP3Manager mgr, int y) {
    EDB edb = mgr.getEDB();
    MTMPMaster<Category3> master = mgr.getMaster();
    MMPrinter.HTML<Category3> html = new MMPrinter.HTML<>(mgr, edb);
    MMPrinter.XLS<Category3> xls = new MMPrinter.XLS<>(mgr, edb);
    html.setSSL(true);
    html.setDirectoryDepth(2);
    html.setLink(true);

    printYSummary(master, (MMPrinter<Category3>) html, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "progress" + storage.getKeyOfYear(y) + html.getExtension(), y, false);
    printYSummary(master, (MMPrinter<Category3>) html, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "progress-with-division" + storage.getKeyOfYear(y) + html.getExtension(), y, true);
    printYSummary(master, (MMPrinter<Category3>) xls, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "progress" + storage.getKeyOfYear(y) + xls.getExtension(), y, false);
    printYSummary(master, (MMPrinter<Category3>) xls, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "progress-with-division" + storage.getKeyOfYear(y) + xls.getExtension(), y, true);
  }

  /**
   * Worker body for achievement index a; the same four-file pattern as printYSummaries, named with
   * that achievement's key.
   */
  private void printASummaries(MTMP3Manager mgr, int a) {
    EDB edb = mgr.getEDB();
    MTMPMaster<Category3> master = mgr.getMaster();
    MMPrinter.HTML<Category3> html = new MMPrinter.HTML<>(mgr, edb);
    MMPrinter.XLS<Category3> xls = new MMPrinter.XLS<>(mgr, edb);
    html.setSSL(true);
    html.setDirectoryDepth(2);
    html.setLink(true);

    printASummary(master, (MMPrinter<Category3>) html, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "achievement" + storage.getKeyOfAchievement(a) + html.getExtension(), a, false);
    printASummary(master, (MMPrinter<Category3>) html, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "achievement-with-division" + storage.getKeyOfAchievement(a) + html.getExtension(), a, true);
    printASummary(master, (MMPrinter<Category3>) xls, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "achievement" + storage.getKeyOfAchievement(a) + xls.getExtension(), a, false);
    printASummary(master, (MMPrinter<Category3>) xls, new File(storageDir, MTMP3Manager.FOR_DIRECTORs), "achievement-with-division" + storage.getKeyOfAchievement(a) + xls.getExtension(), a, true);
  }

  /**
   * Writes three report sets for year y, each as HTML, DOCX and XLS: prefix report with mask 2
   * (also with divisions), special-mention-report with mask 8, and common-view-report with mask
   * 64.
   */
  private void printYearReportAll(MTMP3Manager mgr, int y) {
    EDB edb = mgr.getEDB();
    MTMPMaster<Category3> master = mgr.getMaster();
    MMPrinter.HTML<Category3> html = new MMPrinter.HTML<>(mgr, edb);
    MMPrinter.DOCX<Category3> docxa4p = new MMPrinter.DOCX<>(mgr, edb, false, false);
    MMPrinter.XLS<Category3> xls = new MMPrinter.XLS<>(mgr, edb);
    html.setSSL(true);
    html.setDirectoryDepth(2);
    html.setLink(true);

    printYearReportAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "report" + storage.getKeyOfYear(y) + html.getExtension(), y, false, 2);
    printYearReportAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "report-with-division" + storage.getKeyOfYear(y) + html.getExtension(), y, true, 2);
    printYearReportAll(master, (MMPrinter<Category3>) docxa4p, new File(storageDir, FOR_DIRECTORs), "report" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y, false, 2);
    printYearReportAll(master, (MMPrinter<Category3>) docxa4p, new File(storageDir, FOR_DIRECTORs), "report-with-division" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y, true, 2);
    printYearReportAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "report" + storage.getKeyOfYear(y) + xls.getExtension(), y, false, 2);
    printYearReportAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "report-with-division" + storage.getKeyOfYear(y) + xls.getExtension(), y, true, 2);
    printYearReportAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "special-mention-report" + storage.getKeyOfYear(y) + html.getExtension(), y, false, 8);
    printYearReportAll(master, (MMPrinter<Category3>) docxa4p, new File(storageDir, FOR_DIRECTORs), "special-mention-report" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y, false, 8);
    printYearReportAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "special-mention-report" + storage.getKeyOfYear(y) + xls.getExtension(), y, false, 8);
    printYearReportAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "common-view-report" + storage.getKeyOfYear(y) + html.getExtension(), y, false, 64);
    printYearReportAll(master, (MMPrinter<Category3>) docxa4p, new File(storageDir, FOR_DIRECTORs), "common-view-report" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y, false, 64);
    printYearReportAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "common-view-report" + storage.getKeyOfYear(y) + xls.getExtension(), y, false, 64);
  }

  /**
   * Output files are numbered y + 1 and pass y + 1 as the year count, so y = 0 writes state1
   * covering one year; the change files use year index y with its storage key, and plan-change
   * uses y + 1 like the outputs.
   */
  private void printOutputs(MTMP3Manager mgr, int y) {
    EDB edb = mgr.getEDB();
    MTMPMaster<Category3> master = mgr.getMaster();
    MMPrinter.HTML<Category3> html = new MMPrinter.HTML<>(mgr, edb);
    MMPrinter.DOCX<Category3> docxa3l = new MMPrinter.DOCX<>(mgr, edb, true, true);
    MMPrinter.XLS<Category3> xls = new MMPrinter.XLS<>(mgr, edb);
    html.setSSL(true);
    html.setDirectoryDepth(2);
    html.setLink(true);
    printOutputAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "state" + (y + 1) + html.getExtension(), y + 1, false, 2);
    printOutputAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "state-with-division" + (y + 1) + html.getExtension(), y + 1, true, 2);
    printOutputAll(master, (MMPrinter<Category3>) docxa3l, new File(storageDir, FOR_DIRECTORs), "state" + (y + 1) + docxa3l.getExtension(), y + 1, false, 2);
    printOutputAll(master, (MMPrinter<Category3>) docxa3l, new File(storageDir, FOR_DIRECTORs), "state-with-division" + (y + 1) + docxa3l.getExtension(), y + 1, true, 2);
    printOutputAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "state" + (y + 1) + xls.getExtension(), y + 1, false, 2);
    printOutputAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "state-with-division" + (y + 1) + xls.getExtension(), y + 1, true, 2);
    printOutputAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "special-mention-state" + (y + 1) + html.getExtension(), y + 1, false, 8);
    printOutputAll(master, (MMPrinter<Category3>) docxa3l, new File(storageDir, FOR_DIRECTORs), "special-mention-state" + (y + 1) + docxa3l.getExtension(), y + 1, false, 8);
    printOutputAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "special-mention-state" + (y + 1) + xls.getExtension(), y + 1, false, 8);
    printOutputAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "common-view-state" + (y + 1) + html.getExtension(), y + 1, false, 64);
    printOutputAll(master, (MMPrinter<Category3>) docxa3l, new File(storageDir, FOR_DIRECTORs), "common-view-state" + (y + 1) + docxa3l.getExtension(), y + 1, false, 64);
    printOutputAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "common-view-state" + (y + 1) + xls.getExtension(), y + 1, false, 64);
    printChangeAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "change" + storage.getKeyOfYear(y) + html.getExtension(), y, false);
    printChangeAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "change-with-division" + storage.getKeyOfYear(y) + html.getExtension(), y, true);
    printPlanChangeAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "plan-change" + (y + 1) + html.getExtension(), y + 1);
    printPlanChangeAll(master, (MMPrinter<Category3>) xls, new File(storageDir, FOR_DIRECTORs), "plan-change" + (y + 1) + xls.getExtension(), y + 1);
  }

  /**
   * Runs once as a single worker and writes the whole-institution achievement listing, with and
   * without divisions, as HTML and as 7-point DOCX.
   */
  private void printAchievements(MTMP3Manager mgr) {
    EDB edb = mgr.getEDB();
    MTMPMaster<Category3> master = mgr.getMaster();
    MMPrinter.HTML<Category3> html = new MMPrinter.HTML<>(mgr, edb);
    MMPrinter.DOCX<Category3> docxa3p = new MMPrinter.DOCX<>(mgr, edb, true, false);
    docxa3p.setCharPoint(7);
    MMPrinter.XLS<Category3> xls = new MMPrinter.XLS<>(mgr, edb);
    html.setSSL(true);
    html.setDirectoryDepth(2);
    html.setLink(true);
    printAchievementAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "achievement" + html.getExtension(), false, 2);
    printAchievementAll(master, (MMPrinter<Category3>) html, new File(storageDir, FOR_DIRECTORs), "achievement-with-division" + html.getExtension(), true, 2);
    printAchievementAll(master, (MMPrinter<Category3>) docxa3p, new File(storageDir, FOR_DIRECTORs), "achievement" + docxa3p.getExtension(), false, 2);
    printAchievementAll(master, (MMPrinter<Category3>) docxa3p, new File(storageDir, FOR_DIRECTORs), "achievement-with-division" + docxa3p.getExtension(), true, 2);
  }

  /**
   * Writes every file for one category into the directory named by its code. The HTML history flag
   * persists between calls, so it is set before the -with-history files and cleared before the
   * plain ones, both here and again on each year. Division variants are written for plan
   * categories and for index-measure categories that have divisions. A missing category directory
   * makes each helper print an error and skip that file.
   */
  private void printCategory(MTMP3Manager mgr, Category3 cat) {
    EDB edb = mgr.getEDB();
    MTMPMaster<Category3> master = mgr.getMaster();
    MMPrinter.HTML<Category3> html = new MMPrinter.HTML<>(mgr, edb);
    MMPrinter.DOCX<Category3> docxa4p = new MMPrinter.DOCX<>(mgr, edb, false, false);
    MMPrinter.DOCX<Category3> docxa3l = new MMPrinter.DOCX<>(mgr, edb, true, true);
    MMPrinter.DOCX<Category3> docxa3p = new MMPrinter.DOCX<>(mgr, edb, true, false);
    docxa3p.setCharPoint(7);
    MMPrinter.XLS<Category3> xls = new MMPrinter.XLS<>(mgr, edb);
    html.setSSL(true);
    html.setDirectoryDepth(2);
    html.setLink(true);
    html.makeHistory(true);
    printOutput(master, cat, html, new File(storageDir, cat.getCodeName()), "state-with-history" + html.getExtension(), 6, false);
    printAchievement(master, cat, html, new File(storageDir, cat.getCodeName()), "achievement-with-history" + html.getExtension(), false);
    html.makeHistory(false);
    printOutput(master, cat, html, new File(storageDir, cat.getCodeName()), "state" + html.getExtension(), 6, false);
    printOutput(master, cat, docxa3l, new File(storageDir, cat.getCodeName()), "state" + docxa3l.getExtension(), 6, false);
    printOutput(master, cat, xls, new File(storageDir, cat.getCodeName()), "state" + xls.getExtension(), 6, false);
    printAchievement(master, cat, html, new File(storageDir, cat.getCodeName()), "achievement" + html.getExtension(), false);
    printAchievement(master, cat, docxa3p, new File(storageDir, cat.getCodeName()), "achievement" + docxa3p.getExtension(), false);
    if (cat.isPlan()) {
      printOutput(master, cat, html, new File(storageDir, cat.getCodeName()), "state-with-division" + html.getExtension(), 6, true);
      printOutput(master, cat, docxa3l, new File(storageDir, cat.getCodeName()), "state-with-division" + docxa3l.getExtension(), 6, true);
      printOutput(master, cat, xls, new File(storageDir, cat.getCodeName()), "state-with-division" + xls.getExtension(), 6, true);
      printAchievement(master, cat, html, new File(storageDir, cat.getCodeName()), "achievement-with-division" + html.getExtension(), true);
      printAchievement(master, cat, docxa3l, new File(storageDir, cat.getCodeName()), "achievement-with-division" + docxa3l.getExtension(), true);
      printAchievement(master, cat, xls, new File(storageDir, cat.getCodeName()), "achievement-with-division" + xls.getExtension(), true);
    } else if (cat.isIndexMeasure() && cat.hasDivisions()) {
      printOutput(master, cat, html, new File(storageDir, cat.getCodeName()), "state-with-division" + html.getExtension(), 6, true);
      printOutput(master, cat, docxa3l, new File(storageDir, cat.getCodeName()), "state-with-division" + docxa3l.getExtension(), 6, true);
      printOutput(master, cat, xls, new File(storageDir, cat.getCodeName()), "state-with-division" + xls.getExtension(), 6, true);
    }
    for (int y = 0; y < 6; y++) {
      html.makeHistory(true);
      printYearReport(master, cat, html, new File(storageDir, cat.getCodeName()), "report-with-history" + storage.getKeyOfYear(y) + html.getExtension(), y, false);
      html.makeHistory(false);
      printYearReport(master, cat, html, new File(storageDir, cat.getCodeName()), "report" + storage.getKeyOfYear(y) + html.getExtension(), y, false);
      printYearReport(master, cat, docxa4p, new File(storageDir, cat.getCodeName()), "report" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y, false);
      printYearReport(master, cat, xls, new File(storageDir, cat.getCodeName()), "report" + storage.getKeyOfYear(y) + xls.getExtension(), y, false);
      if (cat.isPlan() || (cat.isIndexMeasure() && cat.hasDivisions())) {
        printYearReport(master, cat, html, new File(storageDir, cat.getCodeName()), "report-with-division" + storage.getKeyOfYear(y) + html.getExtension(), y, true);
        printYearReport(master, cat, docxa4p, new File(storageDir, cat.getCodeName()), "report-with-division" + storage.getKeyOfYear(y) + docxa4p.getExtension(), y, true);
        printYearReport(master, cat, xls, new File(storageDir, cat.getCodeName()), "report-with-division" + storage.getKeyOfYear(y) + xls.getExtension(), y, true);
      }
    }
  }

}
