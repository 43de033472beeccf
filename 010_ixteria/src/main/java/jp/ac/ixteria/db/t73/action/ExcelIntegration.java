/*
 * Merges rows from the Excel workbooks (xls or xlsx) in the action's folder into one output
 * workbook, joining rows on a primary key column or, when that cell is empty, on a secondary key
 * column. doAction resets every per-run field, parses the parameters, and collects the input files
 * along with their latest timestamp. It then decides whether to run by checking the output's
 * timestamp and the recorded dependencies. When it runs, it preloads the workbooks in parallel and
 * processes the files one at a time into columnNames and dataMap, then writes the settings,
 * processing-information, warning and data sheets. The fields are shared mutable state, so parsing
 * must come before loading, and loading must come before output.
 */
package jp.ac.ixteria.db.t73.action;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73Depends;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.t73.T73Workbook;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UNull;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UString;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * エクセル突合
 */
public class ExcelIntegration extends T73Action implements Serializable, T73.T73StatusListener {

    /**
     * Returned by getActionType and also written as the value of the 処理 row in the settings sheet.
     */
    public static final String TYPE = "エクセル突合";

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public String getActionDescription() {
        return "フォルダに登録されたエクセルファイルの内容を指定したキーで突合し，エクセルファイルに出力します．";
    }

    public ExcelIntegration(String n, UDict dict, T73File c) {
        super(n, dict, c);
    }

    @Override
    public String getActionDocumentURL() {
        return T73.getDocumentURL() + "actions/ExcelIntegration.html";
    }

    /**
     * Column names whose values from every file and sheet go into a single output column named
     * just by the column; parseConfigure also adds the primary and secondary keys here.
     */
    Set<String> mergeColumns;
    /**
     * When non-empty, only these columns (besides merge columns) are gathered; when empty, every
     * non-merge column is gathered.
     */
    Set<String> collectColumns;
    List<T73File> infiles;
    String primaryKey;
    String secondaryKey;
    /**
     * Cell texts treated as empty: they are blanked in values and ignored when checking whether a
     * keyless row holds data.
     */
    HashSet<String> ignoreValues;
    /**
     * Files never read as input: the output file and everything the realm lists as its products.
     */
    HashSet<T73File> excludeFiles;
    NameMatcher nm_targetFile;
    NameMatcher nm_excludeFile;
    NameMatcher nm_targetSheet;
    NameMatcher nm_excludeSheet;
    T73File outfile;
    T73File processDir;
    /**
     * Name of an optional extra column that holds all gathered non-merge values of a row
     * concatenated; empty means no such column.
     */
    String aggregateColumn;

    /**
     * Walks dir recursively in sortedList order, appends each accepted xls/xlsx file to infiles,
     * and returns the latest lastModified among the accepted files, or 0 when none is accepted.
     * Subfolders are entered only when processSubFolder is true.
     */
    private long getInFileList(List<T73File> infiles, T73Realm realm, T73File dir) {
        long ts_latest = 0L;

        for (String fn : dir.sortedList()) {
            T73File file = new T73File(dir, fn);
            if (file.isDirectory()) {
                if (processSubFolder.isTrue()) {
                    long ts = getInFileList(infiles, realm, file);
                    // A subfolder's result takes part in the comparison, so the returned time
                    // covers the whole subtree, not just this level.
                    if (ts_latest - ts < 0L) {
                        ts_latest = ts;
                    }
                }
            } else if (!isIgnoreFileForAction(file) && nm_targetFile.isMatched(fn) && !nm_excludeFile.isMatched(fn)) {
                String ext = file.getExtension();
                // The extension check ignores case, so "Data.XLSX" is accepted; files with any
                // other extension or no extension are skipped without a message.
                if (TextUtility.textIsValid(ext) && ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext))) {
                    // Besides explicit exclusions, files whose dependency depth in the realm
                    // exceeds maxReplicationDepth are dropped, which limits how deep derived files
                    // are fed back in.
                    if (!excludeFiles.contains(file) && realm.getDependenciesDepth(file) <= realm.maxReplicationDepth) {
                        infiles.add(file);

                        // Only accepted files contribute a timestamp, so skipped files never force
                        // a re-run.
                        long ts = file.lastModified();
                        if (ts_latest - ts < 0L) {
                            ts_latest = ts;
                        }
                    }
                }
            }
        }

        return ts_latest;
    }

    @Override
    public void doAction(T73Realm realm) {
        // The realm stays locked for the whole action; the finally block unlocks it, including on
        // the early returns below.
        lockRealm(realm, true);
        try {
            sweepDepends(realm);

            // Every per-run field is recreated here, so running the same instance again does not
            // carry keys, columns or rows over from the previous run.
            mergeColumns = new HashSet<>(); // 集約カラム
            collectColumns = new HashSet<>(); // 収集カラム
            infiles = new ArrayList<>();
            primaryKey = "";
            secondaryKey = "";
            ignoreValues = new HashSet<>(); // 無視する値リスト
            excludeFiles = new HashSet<>();
            nm_targetFile = new NameMatcher(true);
            nm_excludeFile = new NameMatcher(false);
            nm_targetSheet = new NameMatcher(true);
            nm_excludeSheet = new NameMatcher(false);
            outfile = null;
            processDir = null;
            aggregateColumn = "";

            // 一時
            process_logs = new ArrayList<>();
            warnings = new ArrayList<>();
            columnNames = new ArrayList<>();
            dataMap = new LinkedHashMap<>();
            secondariesWithPrimary = new HashSet<>();
            secondaries = new HashSet<>();

            // Must run after the resets above, because it adds to the fresh sets and matchers and
            // assigns processDir from getFolder.
            parseConfigure(parameters);

            // Nothing happens when the folder is missing; no output is created.
            if (!processDir.exists()) {
                return;
            }

            // Without a usable 出力 parameter, outfile stays null and the action ends silently.
            if (outfile == null) {
                return;
            }
            // Whatever extension was configured is replaced by xls, which matches the 256-column
            // and 65536-row limits checked when writing.
            outfile = outfile.replaceExtension("xls"); // とりあえず
            // Excluding the output and its products keeps the merge from reading its own earlier
            // result as input on the next run.
            excludeFiles.add(outfile); // 処理ファイルを除外
            for (T73File file : realm.getProducts(outfile)) { // 出力ファイルの生成物を除外
                excludeFiles.add(file);
            }
            // ts_latest is the newest modification time among the accepted inputs.
            long ts_latest = getInFileList(infiles, realm, processDir);
            if (infiles.size() == 0) {
                return; // 処理対象なし
            }
            // 出力ファイルが存在しない場合には，処理対象あり
            boolean needToExecute = false;
            // Re-run when the output is older than the newest input. For example, inputs up to
            // 1000 and output at 900 trigger a run, while output at 1000 does not.
            if (outfile.exists()) {
                long ts = outfile.lastModified();
                if (ts - ts_latest < 0L) {
                    needToExecute = true;
                }
            } else {
                needToExecute = true;
            }
            // 処理対象に変更がないか確認
            if (!needToExecute) {
                Set<T73File> newFiles = new HashSet<>(infiles);
                for (T73Depends dep : realm.getDependsByCause(cause)) {
                    if (!"action".equals(dep.getTag()) || !getName().equals(dep.getOption())) {
                        continue;
                    }
                    newFiles.remove(dep.getSource());
                }
                if (newFiles.size() > 0) {
                    needToExecute = true;
                }
            }
            if (needToExecute) {

                // 実行
                printOpening(System.err, null);

                // 出力ファイルのタイムスタンプを設定しておく
                outfile.touch(ts_latest);

                // スレッドを準備
                USSLoaderMgr mgr = new USSLoaderMgr(realm);
                for (T73File file : infiles) {
                    mgr.startWorker(mgr::load, realm.getReplicationOriginal(file));
                }
                // All loads finish before any file is processed. Processing is sequential in
                // infiles order, which fixes the order of output columns and rows.
                mgr.waitForWorkers();
                for (T73File file : infiles) {
                    processFile(realm, file, mgr.uss_sources);
                }

                try {
                    // Sheets are created in this order. The warning sheet reads the sizes of
                    // columnNames and dataMap, so every file has already been processed by now.
                    if (new T73Workbook.WorkbookCreator() {
                        @Override
                        public T73Workbook createWorkbook(PrintWriter err) {
                            T73Workbook book = new T73Workbook();

                            outputConfiguration(book);
                            outputProcessingInformation(book);
                            outputWarning(book);
                            outputData(book);

                            return book;
                        }
                    }.save(outfile)) {
                        // Runs only when save reports success. The output gets ts_latest as its
                        // time so the next timestamp check sees it as current, and each input is
                        // registered as a dependency for the new-file check above. The output is
                        // then queued for processing.
                        outfile.setLastModified(ts_latest);

                        for (T73File file : infiles) {
                            realm.registerDepends(outfile, file, "action", getName(), cause);
                        }

                        realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, outfile, uid));
                    }
                } catch (IOException ex) {
                    // A failed save is only printed; no dependencies are registered, so the next
                    // run evaluates the inputs again.
                    System.err.println(ex);
                }

                printEnding(System.err);
            }
        } finally {
            unlockRealm(realm, true);
        }
    }

    /**
     * Loads workbooks concurrently on up to 32 worker threads. Results go into a synchronized map
     * because workers write to it at the same time. Zero-length files are not loaded, and
     * IOExceptions are swallowed, so a missing entry only means loadFile retries or reports the
     * file itself.
     */
    static class USSLoaderMgr extends TaskWorkers {

        Map<T73File, USS> uss_sources = Collections.synchronizedMap(new HashMap<>());
        T73Realm realm;

        USSLoaderMgr(T73Realm r) {
            super(32); // 最大32個スレッドでファイルの読み込み
            realm = r;
        }

        public void load(T73File file) {
            try {
                if (file.length() > 0L) {
                    uss_sources.put(file, UWorkbook.loadAsUSS(file.getUnixFile(), 0, 0, null, 0));
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * One log per sheet that passed the sheet filters. status and error each hold
     * newline-separated messages, and columns lists the non-merge columns taken from the sheet.
     * Errors appear in the warning sheet; status appears in the processing-information sheet.
     */
    static class ProcessLog implements Serializable, T73.T73StatusListener {

        String file;
        String sheet;
        ArrayList<String> columns; // 処理されたカラム
        StringBuilder status;
        StringBuilder error;

        ProcessLog(String fn, String sn) {
            columns = new ArrayList<>();
            status = new StringBuilder();
            error = new StringBuilder();
            file = fn;
            sheet = sn;
        }

        @Override
        public void addStatus(String st) {
            // A newline is inserted only between messages, so "a" then "b" gives "a\nb" with no
            // leading break.
            if (TextUtility.textIsValid(status)) {
                status.append("\n");
            }
            status.append(st);
        }

        @Override
        public void addError(String st) {
            if (TextUtility.textIsValid(error)) {
                error.append("\n");
            }
            error.append(st);
        }

        @Override
        public boolean hasError() {
            // True as soon as any error has been added; loadFile uses this to stop handling the
            // sheet.
            return TextUtility.textIsValid(error);
        }
    }

    /**
     * Parameter names as they appear in the action's configuration. parseConfigure matches on
     * them, and the settings sheet looks up their descriptions.
     */
    static final String Config_ProcessName = "処理";
    static final String Config_Primarykey = "主キー";
    static final String Config_Secondarykey = "副キー";
    static final String Config_IgonoreValue = "無視";
    static final String Config_TargetFile = "対象ファイル";
    static final String Config_ExcludeFile = "除外ファイル";
    static final String Config_TargetSheet = "対象シート";
    static final String Config_ExcludeSheet = "除外シート";
    static final String Config_MergeColumn = "集約カラム";
    static final String Config_CollectColumn = "収集カラム";
    static final String Config_AggregateColumn = "集積カラム";
    static final String Config_Destination = "出力";

    /**
     * Static and shared by every instance; filled once by the initializer below and consulted
     * before the base class definitions.
     */
    static Map<String, ParamDef> m_paramDefs = new HashMap<>(); // パラメータの定義

    static {
        m_paramDefs.put(Config_ProcessName, new ParamDef(Config_ProcessName, "実行する処理"));
        // This name has no case in parseConfigure; the folder walk reads processSubFolder instead.
        m_paramDefs.put("下位フォルダ", new ParamDef("下位フォルダ", "下位フォルダを処理に含む（○…含む）"));
        m_paramDefs.put(Config_Destination, new ParamDef(Config_Destination, "出力先のエクセルファイル"));
        m_paramDefs.put(Config_Primarykey, new ParamDef(Config_Primarykey, "突合の第1キー"));
        m_paramDefs.put(Config_Secondarykey, new ParamDef(Config_Secondarykey, "突合の第2キー（主キーの値が空の時に利用されるキー）"));
        m_paramDefs.put(Config_IgonoreValue, new ParamDef(Config_IgonoreValue, "無視するセルの値"));
        m_paramDefs.put(Config_TargetFile, new ParamDef(Config_TargetFile, "対象ファイル（前方一致）を指定する．指定されない場合には全ファイルが対象となる．（省略可）"));
        m_paramDefs.put(Config_ExcludeFile, new ParamDef(Config_ExcludeFile, "除外ファイル（前方一致）を指定する．（省略可）"));
        m_paramDefs.put(Config_TargetSheet, new ParamDef(Config_TargetSheet, "対象とするシート名（前方一致）を指定する．指定されない場合には全シートが対象となる．（省略可）"));
        m_paramDefs.put(Config_ExcludeSheet, new ParamDef(Config_ExcludeSheet, "除外とするシート名（前方一致）を指定する．（省略可）"));
        m_paramDefs.put(Config_MergeColumn, new ParamDef(Config_MergeColumn, "統合において，一つのセルに値を集約するカラム"));
        m_paramDefs.put(Config_CollectColumn, new ParamDef(Config_CollectColumn, "統合において，収集対象とするカラム"));
        m_paramDefs.put(Config_AggregateColumn, new ParamDef(Config_AggregateColumn, "（集約カラム以外の）収集された値を全て集積した値を入れるカラム"));
    }

    @Override
    protected int configMaxNArgsOfParameter() {
        int max = super.configMaxNArgsOfParameter();
        for (ParamDef def : m_paramDefs.values()) {
            if (max < def.requireArgs()) {
                max = def.requireArgs();
            }
        }
        return max;
    }

    @Override
    protected ParamDef getParamDef(String name) {
        // A definition here takes precedence over the base class for the same name.
        return m_paramDefs.containsKey(name) ? m_paramDefs.get(name) : super.getParamDef(name);
    }

    /**
     * Parameters with an empty name or value are skipped, and unknown names fall through the
     * switch. Single-valued settings such as 主キー keep the last value given; list settings
     * accumulate every value.
     */
    void parseConfigure(List<Parameter> params) {
        processDir = getFolder();
        for (Parameter p : params) {
            String name = p.name;
            String value = p.value;
            if (!TextUtility.textIsValid(name) || !TextUtility.textIsValid(value)) {
                continue;
            }
            switch (name) {
                case Config_Destination: {
                    // Only the last path segment is kept, so the output always lands in
                    // processDir; "sub/result.xls" becomes "result.xls".
                    int idx = value.lastIndexOf("/");
                    if (idx > 0) {
                        value = value.substring(idx + 1);
                    }
                    // A value ending in "/" leaves an empty name, so outfile stays null and
                    // doAction returns without output.
                    if (TextUtility.textIsValid(value)) {
                        outfile = new T73File(processDir, value);
                    }
                    break;
                }
                case Config_Primarykey:
                    primaryKey = value;
                    break;
                case Config_Secondarykey:
                    secondaryKey = value;
                    break;
                case Config_IgonoreValue:
                    ignoreValues.add(value);
                    break;
                case Config_MergeColumn:
                    mergeColumns.add(value);
                    break;
                case Config_CollectColumn:
                    collectColumns.add(value);
                    break;
                case Config_TargetFile:
                    nm_targetFile.addPrefix(value);
                    break;
                case Config_ExcludeFile:
                    nm_excludeFile.addPrefix(value);
                    break;
                case Config_TargetSheet:
                    nm_targetSheet.addPrefix(value);
                    break;
                case Config_ExcludeSheet:
                    nm_excludeSheet.addPrefix(value);
                    break;
                case Config_AggregateColumn:
                    aggregateColumn = value;
                    break;
            }
        }

        // 集約カラムに主キーと副キーを追加
        if (TextUtility.textIsValid(primaryKey)) {
            mergeColumns.add(primaryKey);
        }
        if (TextUtility.textIsValid(secondaryKey)) {
            mergeColumns.add(secondaryKey);
        }
    }

    /**
     * Output column names in first-seen order. Merge columns appear under their own name; other
     * columns appear as "file:sheet:column".
     */
    ArrayList<String> columnNames = new ArrayList<>();
    /**
     * Key value mapped to the row's values grouped by column name. Insertion order keeps rows in
     * the order their keys first appear. Rows with no key value all share the entry for the empty
     * key.
     */
    Map<String, UDict> dataMap = new LinkedHashMap<>();
    /**
     * Secondary values seen next to a primary value versus secondary values that were used as the
     * key; their intersection is reported in the warning sheet.
     */
    Set<String> secondariesWithPrimary = new HashSet<>();
    Set<String> secondaries = new HashSet<>();
    List<ProcessLog> process_logs;
    List<CharSequence> warnings;

    private String columnValueConversion(String value) {
        // Ignored values become "", which callers treat as no content.
        if (ignoreValues.contains(value)) {
            return "";
        }
        return value;
    }

    private String columnValueConversion(UObject uo) {
        if (uo == null) {
            return "";
        }
        return columnValueConversion(uo.getText());
    }

    /**
     * Returns "" when no key name is configured or the cell is missing or null; otherwise it
     * returns the cell text normalized by TextUtility.textToOneWord, so key matching uses that
     * normalized form.
     */
    private String getKeyValue(USS.USheet us, USS.URow ur, String key) {
        String value = "";
        if (TextUtility.textIsValid(key)) {
            UObject uo = ur.getValue(us, key);
            if (uo != null && !uo.isNull()) {
                value = TextUtility.textToOneWord(uo.getText());
            }
        }
        return value;
    }

    /**
     * Records a status message, not an error, for each repeated non-empty value, so the sheet is
     * still processed. Values A, B, A, A give two messages for A. The duplicate rows later merge
     * into one output row.
     */
    private void checkKeyValueUniqueness(USS.USheet us, String key, ProcessLog log) {
        HashSet<String> values = new HashSet<>();
        for (USS.URow ur : us.getRows()) {
            String kn = getKeyValue(us, ur, key);
            if (!TextUtility.textIsValid(kn)) {
                continue;
            }
            if (values.contains(kn)) {
                log.addStatus("キー(" + key + ")の値に重複値(" + kn + ")があります．");
            }
            values.add(kn);
        }
    }

    /**
     * A missing primary key column is always an error; the secondary key column is checked only
     * when a secondary key is configured.
     */
    private void checkSheetHeader(USS.USheet us, ProcessLog log) {
        List<String> header = new ArrayList<String>();
        for (USS.UColumn uc : us.getColumns()) {
            header.add(uc.getName());
        }
        if (!header.contains(primaryKey)) {
            log.addError("ヘッダーに主キー(" + primaryKey + ")が見付かりません．");
        }
        if (TextUtility.textIsValid(secondaryKey) && !header.contains(secondaryKey)) {
            log.addError("ヘッダーに副キー(" + secondaryKey + ")が見付かりません．");
        }
    }

    /**
     * file is the listed file and ofile its replication original, which is the one actually read.
     * fn, the path relative to processDir, labels logs and node names. Text written to err becomes
     * a warning for this file.
     */
    private void loadFile(T73File file, T73File ofile, Map<T73File, USS> m_preloaded, PrintWriter err) throws IOException {
        String fn = file.getDecendantPath(processDir);
        // USSの読み込み
        USS uss = m_preloaded.get(ofile);
        // A fallback load when preloading skipped or failed this file; an empty file is reported
        // instead of loaded.
        if (uss == null) { // 読み込みできていなければここで読み込み
            if (ofile.length() <= 0L) {
                err.println("ファイル(" + fn + ")の読み込みに失敗しました．（ファイルサイズ=0）");
                return;
            }
            System.err.println("loading: " + ofile);
            uss = UWorkbook.loadAsUSS(ofile.getUnixFile(), 0, 0, null, 0);
        }
        if (uss == null) {
            err.println("ファイル(" + fn + ")の読み込みに失敗しました．");
            return;
        }
        // Dropping the entry releases the preloaded workbook. If two listed files share an
        // original, the second one falls back to loading it again.
        m_preloaded.remove(ofile); // マップから削除

        for (USS.USheet us : uss.getSheetList()) {
            String sn = us.getName();

            // 対象シートの判定
            if (!nm_targetSheet.isMatched(sn) || nm_excludeSheet.isMatched(sn)) {
                continue;
            }

            ProcessLog log = new ProcessLog(fn, sn);
            process_logs.add(log);

            if (us.isEmpty()) {
                log.addError("シートが空です．（処理対象外）");
                continue;
            }

            // ヘッダーのチェック
            checkSheetHeader(us, log);
            // Header errors stop only this sheet; the remaining sheets and files are still
            // processed.
            if (log.hasError()) {
                log.addError("処理を中断しました．");
                continue; // 致命的エラーが，ヘッダーの処理で発生
            }

            // 主キーの重複チェック
            checkKeyValueUniqueness(us, primaryKey, log);

            // カラムリストの作成
            for (USS.UColumn uc : us.getColumns()) {
                String cn = uc.getName();
                if (mergeColumns.contains(cn)) {
                    continue;
                }
                if (collectColumns.size() > 0 && !collectColumns.contains(cn)) {
                    continue; // 対象外カラムの除外
                }
                log.columns.add(cn);
            }

            // データ行の処理
            int rowno = 0;
            for (USS.URow ur : us.getRows()) {
                rowno++;

                String kn; // 主キー or 副キーの値が格納
                // 主キーおよび副キーの値を取得
                String kn1 = getKeyValue(us, ur, primaryKey); // 主キー値
                String kn2 = getKeyValue(us, ur, secondaryKey); // 副キー値
                // 主キー値があれば，主キー値を採用
                kn = kn1;
                if (TextUtility.textIsValid(kn)) {
                    if (TextUtility.textIsValid(kn2)) {
                        secondariesWithPrimary.add(kn2);
                    }
                } else if (TextUtility.textIsValid(kn2)) { // 主キー値がなければ，副キー値を採用
                    kn = kn2;
                    secondaries.add(kn2);
                }

                // キーの値が空かつセルの値が空でない場合にエラーを出力
                if (!TextUtility.textIsValid(kn) && !ur.isEmpty()) {
                    boolean empty = true;
                    for (UObject o1 : ur.getValues()) {
                        if (o1.isNull() || !TextUtility.textIsValid(columnValueConversion(o1))) {
                            continue; // 何もしない
                        }
                        empty = false;
                        break;
                    }
                    if (!empty) {
                        err.print("統合のためのキーがありません．");
                        err.println("（ファイル: " + fn + "，シート: " + sn + "，行: " + (rowno + 1) + "）");
                    }
                }

                // Rows with equal key values from any file or sheet share one UDict; this sharing
                // is what joins them.
                UDict dict = dataMap.get(kn);
                if (dict == null) {
                    dict = new UDict();
                    dataMap.put(kn, dict);
                }

                for (USS.UColumn uc : us.getColumns()) {
                    String cn = uc.getName();

                    // For example, "a/b.xls:Sheet1:Price" keeps each file's Price separate, while
                    // a merge column such as the key uses its bare name, so every file's values
                    // land in the same node.
                    String nodename = fn + ":" + sn + ":" + cn; // 集約または収集の対象カラムで，ファイル名:シート名:カラム名
                    // カラムの処理対象を判定
                    if (mergeColumns.contains(cn)) { // 集約カラムは統合
                        nodename = cn;
                    } else if (collectColumns.size() > 0 && !collectColumns.contains(cn)) { // 収集対象カラムの指定があり，その指定と異なる場合は除外
                        continue;
                    }

                    // ノード名が未登録の場合は登録
                    if (!columnNames.contains(nodename)) {
                        columnNames.add(nodename);
                    }

                    UObject uo = ur.getValue(us, cn);
                    // Missing cells and cells whose text is ignored are stored as UNull rather
                    // than as their text.
                    if (uo == null || ignoreValues.contains(uo.getText())) {
                        uo = new UNull();
                    }
                    // ノードへ追加（重複を許す）
                    dict.addNodeObject(nodename, uo, true);
                }
            }
        }

    }

    /**
     * Buffers loadFile's messages so that all of one file's messages become a single warnings
     * entry. An IOException becomes its own warning naming the file, and the remaining files
     * continue.
     */
    private void processFile(T73Realm realm, T73File file, Map<T73File, USS> m_preloaded) {
        try {
            // エラー情報の保存
            StringWriter sw = new StringWriter();
            PrintWriter err = new PrintWriter(sw);

            // 実処理
            loadFile(file, realm.getReplicationOriginal(file), m_preloaded, err);
            err.close();
            StringBuffer sb = sw.getBuffer();
            if (sb.length() > 0) {
                warnings.add(sb.toString());
            }
        } catch (IOException ex) { // 何らかの例外発生
            warnings.add("ファイル(" + file.getName() + ")の読み込みに失敗しました．" + ex);
        }
    }

    /**
     * Writes every value as a string cell from column 0 onward; null becomes an empty string, and
     * builders are written through toString.
     */
    private void outputRowCells(T73Workbook book, Row row, Object... values) {
        int cols = 0;
        for (Object v : values) {
            book.createStringCell(row, cols++, v != null ? v.toString() : "");
        }
    }

    private void outputParameterRow(T73Workbook book, Row row, String name, CharSequence value) {
        // The description cell comes from the parameter definition, so name must be defined here
        // or in the base class.
        outputRowCells(book, row, name, getParamDef(name).getDescription(), value);
    }
    static final String SN_ConfigurationInformation = "設定";
    static final String SN_ProcessingInformation = "処理情報";
    static final String SN_Warning = "警告";
    static final String SN_Data = "統合データ";

    /**
     * Writes one row per configured value, with each list parameter on its own row; HashSet
     * iteration decides the order of those rows. The keys are listed again under 集約カラム because
     * parseConfigure added them there.
     */
    void outputConfiguration(T73Workbook book) {
        Sheet sheet = book.createSheet(SN_ConfigurationInformation);
        String[] header = new String[]{"項目", "説明", "値"};

        book.setDefaultColumnStyle(sheet, header.length);
        int rows = 0;

        book.createHeader(sheet, rows++, header);
        outputParameterRow(book, book.createRow(sheet, rows++), Config_ProcessName, TYPE);
        outputParameterRow(book, book.createRow(sheet, rows++), "下位フォルダ", processSubFolder.toString());
        outputParameterRow(book, book.createRow(sheet, rows++), Config_Destination, outfile != null ? outfile.getName() : "");
        for (String fn : nm_targetFile.getPrefixes()) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_TargetFile, fn);
        }
        for (String fn : nm_excludeFile.getPrefixes()) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_ExcludeFile, fn);
        }
        for (String fn : nm_targetSheet.getPrefixes()) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_TargetSheet, fn);
        }
        for (String fn : nm_excludeSheet.getPrefixes()) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_ExcludeSheet, fn);
        }
        if (TextUtility.textIsValid(primaryKey)) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_Primarykey, primaryKey);
        }
        if (TextUtility.textIsValid(secondaryKey)) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_Secondarykey, secondaryKey);
        }
        for (String value : ignoreValues) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_IgonoreValue, value);
        }
        for (String cn : mergeColumns) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_MergeColumn, cn);
        }
        for (String cn : collectColumns) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_CollectColumn, cn);
        }
        if (TextUtility.textIsValid(aggregateColumn)) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_AggregateColumn, aggregateColumn);
        }

        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);
    }

    /**
     * One row per processed sheet. Its columns are quoted and comma-joined, as in "A","B", and the
     * state column shows only status messages, since errors go to the warning sheet.
     */
    void outputProcessingInformation(T73Workbook book) {
        Sheet sheet = book.createSheet(SN_ProcessingInformation);
        String[] header = new String[]{"ファイル", "シート", "カラム", "状態"};

        book.setDefaultColumnStyle(sheet, header.length);
        int rows = 0;

        book.createHeader(sheet, rows++, header);
        for (ProcessLog log : process_logs) {
            Row row1 = book.createRow(sheet, rows++);
            StringBuilder sb = new StringBuilder();
            for (String cn : log.columns) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("\"").append(cn).append("\"");
            }
            outputRowCells(book, row1, log.file, log.sheet, sb, log.status);
        }

        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);
    }

    /**
     * The first row is always written, holding the secondary values that were both used as a key
     * and seen next to a primary key, or "(なし)" when there are none.
     */
    private void outputWarning(T73Workbook book) {
        Sheet sheet = book.createSheet(SN_Warning);
        String[] header = new String[]{"項目", "警告"};

        book.setDefaultColumnStyle(sheet, header.length);
        int rows = 0;

        book.createHeader(sheet, rows++, header);

        // 主キーの無い副キーで重複の可能性のあるもの
        StringBuilder sb = new StringBuilder();
        for (String kn : secondaries) {
            if (secondariesWithPrimary.contains(kn)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("\"" + kn + "\"");
            }
        }
        if (sb.length() == 0) {
            sb.append("(なし)");
        }
        Row row1 = book.createRow(sheet, rows++);
        outputRowCells(book, row1, "主キーのない副キーで重複の可能性があるもの", sb);

        // Only sheets that had errors get a row, labelled "file:sheet".
        for (ProcessLog log : process_logs) {
            if (!log.hasError()) {
                continue;
            }
            row1 = book.createRow(sheet, rows++);
            outputRowCells(book, row1, log.file + ":" + log.sheet, log.error);
        }

        // The thresholds correspond to the xls limits of 256 columns and 65536 rows.
        if (columnNames.size() >= 256) {
            row1 = book.createRow(sheet, rows++);
            outputRowCells(book, row1, "その他の警告", "エクセルの列数の制限値を越えています（複数のシートに分割して出力します）．");
        }
        if (dataMap.size() >= 65536) {
            row1 = book.createRow(sheet, rows++);
            outputRowCells(book, row1, "その他の警告", "エクセルの行数の制限値を越え，全てのデータが出力さていません．");
        }

        for (CharSequence warn : warnings) {
            row1 = book.createRow(sheet, rows++);
            outputRowCells(book, row1, "その他の警告", warn);
        }
        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);
    }

    /**
     * Uses a single data sheet when there are fewer than 255 column names; otherwise the columns
     * are spread over several numbered sheets, with an optional separate aggregate sheet.
     */
    private void outputData(T73Workbook book) {
        if (columnNames.size() < 255) {
            Sheet sheet = book.createSheet(SN_Data);
            String[] header;
            // The aggregate column, when configured, is one extra column after all gathered
            // columns.
            if (TextUtility.textIsValid(aggregateColumn)) {
                header = new String[columnNames.size() + 1];
            } else {
                header = new String[columnNames.size()];
            }
            int i = 0;
            for (String cn : columnNames) {
                header[i++] = cn;
            }
            if (TextUtility.textIsValid(aggregateColumn)) {
                header[i++] = aggregateColumn;
            }
            book.setDefaultColumnStyle(sheet, header.length);
            int rows = 0;
            int cols = 0;

            book.createHeader(sheet, rows++, header);
            for (UDict dict : dataMap.values()) {
                // The header counts toward the 65536-row limit, so at most 65535 keys are written
                // and later keys are dropped.
                if (rows >= 65536) {
                    break; // データ行の制限を超える場合
                }
                Row row1 = book.createRow(sheet, rows++);

                cols = 0;
                StringBuilder asb = new StringBuilder();
                for (String cn : columnNames) {
                    // All values in a node are joined by newlines with empty texts skipped, so
                    // "x", "", "y" becomes "x\ny".
                    StringBuilder sb = new StringBuilder();
                    for (UString uo : dict.getNodeObjectList(UString.class, cn)) {
                        String text = uo.getText();
                        if (!TextUtility.textIsValid(text)) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(text);
                    }
                    if (sb.length() > 0) {
                        book.createStringCell(row1, cols++, sb.toString());
                    } else {
                        book.createBlankCell(row1, cols++);
                    }
                    // The aggregate text concatenates the non-merge cells of the row with no
                    // separator between cells, so "x\ny" followed by "z" gives "x\nyz".
                    if (!mergeColumns.contains(cn)) {
                        asb.append(sb);
                    }
                }

                if (TextUtility.textIsValid(aggregateColumn)) {
                    book.createStringCell(row1, cols++, asb.toString());
                }
            }
            book.autoSizeColumn(sheet, header.length);
            book.setAutoFilter(sheet, header.length);
        } else {
            // 列数の制限を超える場合は複数のシートに分割
            ArrayList<String> mcolumns = new ArrayList<>();
            ArrayList<String> columns = new ArrayList<>();
            for (String cn : columnNames) {
                if (mergeColumns.contains(cn)) {
                    mcolumns.add(cn);
                } else {
                    columns.add(cn);
                }
            }

            // Per-key aggregate text built up across all split sheets, keyed like dataMap; the
            // aggregate sheet reads it afterwards.
            Map<String, StringBuilder> asbMap = new LinkedHashMap<>();

            int nsht = 1;
            while (columns.size() > 0) {
                Sheet sheet = book.createSheet(SN_Data + "(" + (nsht++) + ")");
                // Each sheet holds at most 255 columns. With 3 merge and 600 other columns, the
                // sheets take 252, 252 and 96 other columns, each after the same 3 merge columns.
                int ncols = mcolumns.size() + columns.size();
                if (ncols > 255) {
                    ncols = 255;
                }
                String[] header = new String[ncols];
                int i = 0;
                for (String cn : mcolumns) {
                    header[i++] = cn;
                }
                // remove(0) consumes the placed columns, which is what ends the while loop.
                for (; i < 255 && i < header.length; i++) {
                    if (columns.size() > 0) {
                        header[i] = columns.remove(0);
                    }
                }
                book.setDefaultColumnStyle(sheet, header.length);
                int rows = 0;

                book.createHeader(sheet, rows++, header);
                for (String kn : dataMap.keySet()) {
                    if (rows >= 65536) {
                        break; // データ行の制限を超える場合
                    }
                    Row row1 = book.createRow(sheet, rows++);
                    UDict dict = dataMap.get(kn);
                    // The builder is created on the first sheet that reaches this key and keeps
                    // growing on later sheets.
                    StringBuilder asb = asbMap.get(kn);
                    if (asb == null) {
                        asbMap.put(kn, asb = new StringBuilder());
                    }

                    int cols = 0;
                    for (String cn : header) {
                        // 集約する値の処理
                        StringBuilder sb = new StringBuilder();
                        for (UString uo : dict.getNodeObjectList(UString.class, cn)) {
                            String text = uo.getText();
                            if (!TextUtility.textIsValid(text)) {
                                continue;
                            }
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(text);
                        }
                        if (sb.length() > 0) {
                            book.createStringCell(row1, cols++, sb.toString());
                        } else {
                            book.createBlankCell(row1, cols++);
                        }
                        if (!mcolumns.contains(cn)) {
                            asb.append(sb);
                        }
                    }
                }

                book.autoSizeColumn(sheet, header.length);
                book.setAutoFilter(sheet, header.length);
            }

            // A separate sheet holds the merge columns plus the aggregate text, because the
            // aggregate cannot share the split sheets' column budget.
            if (TextUtility.textIsValid(aggregateColumn)) {
                Sheet sheet = book.createSheet(SN_Data + "(集計)");
                int ncols = mcolumns.size() + 1;
                if (ncols > 255) {
                    ncols = 255;
                }
                String[] header = new String[ncols];
                int i = 0;
                for (String cn : mcolumns) {
                    header[i++] = cn;
                }
                // i equals the number of merge columns here, so the aggregate column is always
                // last.
                header[i] = aggregateColumn;
                book.setDefaultColumnStyle(sheet, header.length);
                int rows = 0;

                book.createHeader(sheet, rows++, header);
                for (String kn : dataMap.keySet()) {
                    if (rows >= 65536) {
                        break; // データ行の制限を超える場合
                    }
                    Row row1 = book.createRow(sheet, rows++);
                    UDict dict = dataMap.get(kn);
                    StringBuilder asb = asbMap.get(kn);
                    if (asb == null) {
                        asbMap.put(kn, asb = new StringBuilder());
                    }

                    int cols = 0;
                    for (String cn : mcolumns) {
                        // 集約する値の処理
                        StringBuilder sb = new StringBuilder();
                        for (UString uo : dict.getNodeObjectList(UString.class, cn)) {
                            String text = uo.getText();
                            if (!TextUtility.textIsValid(text)) {
                                continue;
                            }
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(text);
                        }
                        if (sb.length() > 0) {
                            book.createStringCell(row1, cols++, sb.toString());
                        } else {
                            book.createBlankCell(row1, cols++);
                        }
                    }
                    // Holds every non-merge value gathered for this key across all split sheets,
                    // in sheet order.
                    book.createStringCell(row1, cols++, asb.toString());
                }

                book.autoSizeColumn(sheet, header.length);
                book.setAutoFilter(sheet, header.length);
            }

        }
    }
}
