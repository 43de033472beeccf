/*
 * Rewrites the hyperlinks embedded in .docx documents under an action's folder and records the
 * results in a log workbook. doAction resets per-run state and has parseConfigure fill the name
 * filters, replacement patterns, log file and output folder name. It then gathers target documents
 * with getInFileList and decides from timestamps and registered dependencies whether a run is
 * needed. For each target, processFile runs a WordLinkProcessor, which reads the document with
 * Apache POI, walks paragraphs and table cells, applies every ReplacePattern in order to each
 * hyperlink URL, relinks the run and writes a copy into the output folder. The collected
 * HyperlinkInfo entries and ProcessLog errors become sheets of the log workbook, and dependencies
 * and PROCESS commands are registered with the realm.
 */
package jp.ac.ixteria.db.t73.action;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73Depends;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.t73.T73Workbook;
import jp.ac.ixteria.db.utlf.content.UDict;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * ハイパーリンクの処理
 * 
 */
public class WordLink extends T73Action implements Serializable, T73.T73StatusListener {

    /**
     * アクションタイプ
     */
    public static final String TYPE = "ワードのリンク処理";

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public String getActionDescription() {
        return "フォルダに登録されたワードファイル(.docx)に埋め込まれているハイパーリンクに対して処理を行います．";
    }

    /**
     * オブジェクトの生成
     * 
     * @param name アクション名称
     * @param dict アクション定義
     * @param cause フォルダ
     */
    public WordLink(String name, UDict dict, T73File cause) {
        super(name, dict, cause);
    }

    @Override
    public String getActionDocumentURL() {
        return T73.getDocumentURL() + "actions/WordLink.html";
    }

    /**
     * 置換パターン情報
     */
    static class ReplacePattern implements java.io.Serializable {
        String source;
        String destination;
        boolean forward;
        /**
         * Quoted form of source, so regex metacharacters in a link prefix or suffix such as "." or
         * "\" match literally.
         */
        String qSource;
        String qDestination;
        /**
         * Anchored pattern that must cover the whole link: forward mode captures everything after
         * source, backward mode everything before it.
         */
        Pattern pattern;

        /**
         * 置換パターン生成
         * 
         * @param srcText 置換対象のテキスト
         * @param dstText 置換後のテキスト
         * @param isForward 前方置換の場合 true，後方置換の場合 false
         */
        ReplacePattern(String srcText, String dstText, boolean isForward) {
            source = srcText;
            destination = dstText;
            forward = isForward;
            qSource = Pattern.quote(source);
            qDestination = Matcher.quoteReplacement(destination);
            pattern = Pattern.compile(forward ? "^" + qSource + "(.*)$" : "^(.*)" + qSource + "$");
        }

        /**
         * リンクの置換処理を行う
         * 
         * @param value 置換対象となるリンク
         * @return 置換後のリンク文字列（ファイルパス）
         */
        String apply(String value) {
            // matches() needs the whole value to fit, and "." does not cross line terminators by
            // default, so a value with a newline is returned unchanged.
            Matcher m = pattern.matcher(value);
            if (!m.matches()) {
                return value;
            }
            if (forward) {
                return destination + m.group(1);
            }
            return m.group(1) + destination;
        }
    }

    /**
     * リンクの置換処理を行う置換パターン
     */
    ArrayList<ReplacePattern> l_replaces = new ArrayList<>();

    /**
     * 処理
     */
    static final String Config_ProcessName = "処理";
    /**
     * 対象ファイル
     */
    static final String Config_TargetFile = "対象ファイル";
    /**
     * 除外ファイル
     */
    static final String Config_ExcludeFile = "除外ファイル";
    /**
     * 処理情報出力
     */
    static final String Config_Destination = "処理情報出力";
    /**
     * 出力フォルダ
     */
    static final String Config_OutputFolder = "出力フォルダ";
    /**
     * 前方置換
     */
    static final String Config_ForwardReplace = "前方置換";
    /**
     * 後方置換
     */
    static final String Config_BackwardReplace = "後方置換";

    Set<String> collectColumns;

    /**
     * 処理対象リスト
     */
    List<T73File> l_targetFiles;

    /**
     * 除外ファイルリスト
     */
    HashSet<T73File> excludeFiles;

    /**
     * 対象ファイル名称フィルタ
     */
    NameMatcher nm_targetFile;

    /**
     * 除外ファイル名称フィルタ
     */
    NameMatcher nm_excludeFile;

    /**
     * 処理情報出力ファイル
     */
    T73File logFile;

    /**
     * 処理対象フォルダ
     */
    T73File processDir;

    /**
     * 出力フォルダ
     */
    String outFolder;

    /**
     * 処理指定分ファイルリストの取得
     * 
     * @param l_targetFiles 対象ファイルリスト
     * @param realm Tree状況オブジェクト
     * @param dir 処理対象フォルダ
     * @return リスト中での最新のタイムスタンプ
     */
    private long getInFileList(List<T73File> l_targetFiles, T73Realm realm, T73File dir) {
        // Recursive; returns the newest lastModified among accepted files at any depth, or 0 when
        // nothing is accepted.
        long ts_latest = 0;
        for (String fn : dir.sortedList()) {
            T73File file = new T73File(dir, fn);
            if (file.isDirectory()) {
                // Subfolders are entered only when the 下位フォルダ flag is set, and any folder named
                // like outFolder is skipped at every depth. Copies are written into such folders,
                // so skipping them keeps earlier outputs from becoming inputs.
                if (processSubFolder.isTrue() && !outFolder.equals(fn)) {
                    long ts = getInFileList(l_targetFiles, realm, file);
                    // Subtraction test: true exactly when ts is newer than ts_latest.
                    if (ts_latest - ts < 0) {
                        ts_latest = ts;
                    }
                }
                continue;
            }
            // A file must pass the ignore check, match the target prefixes and match no exclude
            // prefix.
            if (isIgnoreFileForAction(file) || !nm_targetFile.isMatched(fn) || nm_excludeFile.isMatched(fn)) {
                continue;
            }
            String ext = file.getExtension();
            // Only the docx extension in any case passes, so "A.DOCX" is taken while "a.doc" or a
            // name without an extension is dropped.
            if (!TextUtility.textIsValid(ext) || !"docx".equalsIgnoreCase(ext)) {
                continue;
            }
            // Holds the log file and the realm's products of it, as filled by doAction.
            if (excludeFiles.contains(file)) {
                continue;
            }
            // Files whose dependency depth in the realm exceeds realm.maxReplicationDepth are not
            // processed.
            if (realm.getDependenciesDepth(file) > realm.maxReplicationDepth) {
                continue;
            }

            l_targetFiles.add(file);
            // Only files that are actually accepted contribute to the returned timestamp.
            long ts = file.lastModified();
            if (ts_latest - ts < 0) {
                ts_latest = ts;
            }
        }
        return ts_latest;
    }

    /**
     * アクションの実行処理
     * 
     * @param realm 対象Treeの状況情報
     */
    @Override
    public void doAction(T73Realm realm) {
        // Paired with the unlock in the finally block, so every early return below still releases
        // the realm.
        lockRealm(realm, true);
        try {
            sweepDepends(realm);

            // Fresh collections for each run, so filters, logs and links from an earlier run do
            // not leak into this run's workbook.
            l_targetFiles = new ArrayList<>();
            excludeFiles = new HashSet<>();
            nm_targetFile = new NameMatcher(true);
            nm_excludeFile = new NameMatcher(false);

            logFile = null;
            processDir = null;
            process_logs = new ArrayList<>();
            l_replaces.clear();
            s_hyperlinks.clear();

            // Must follow the resets above, because it adds prefixes and patterns into the new
            // objects and sets processDir and logFile.
            parseConfigure(parameters);

            // configure情報のチェック
            if (!processDir.exists()) {
                return;
            }

            // Without a 処理情報出力 parameter the action does nothing.
            if (logFile == null) {
                return;
            }

            // The log name is given the xls extension through replaceExtension, and the log is
            // excluded from the targets together with its products below.
            logFile = logFile.replaceExtension("xls");
            excludeFiles.add(logFile);

            // 依存関係から処理進行状況対象外に設定
            for (T73File file : realm.getProducts(logFile)) {
                excludeFiles.add(file);
            }

            // 処理対象ファイルの一覧取得
            long ts_latest = getInFileList(l_targetFiles, realm, processDir);
            // When no document qualifies, no log workbook is written.
            if (l_targetFiles.size() == 0) {
                return;
            }

            // 実行有無の判定

            // ログファイルが無い，タイムスタンプの差がある場合に実行
            boolean needToExecute = false;
            // A run is needed when the log is missing or older than the newest target. Example:
            // log 100, newest source 120 gives 100 - 120 < 0, so a run is needed. After a save the
            // log is stamped with ts_latest, so equal times mean no run.
            if (logFile.exists()) {
                long ts = logFile.lastModified();
                if (ts - ts_latest < 0) {
                    needToExecute = true;
                }
            } else {
                needToExecute = true;
            }
            if (!needToExecute) { // 出力ファイルの存在およびタイムスタンプの確認
                // Otherwise each output copy is checked; a missing copy or one older than its
                // source triggers a run. processHyperlink gives each copy its source's time, so an
                // up-to-date copy compares equal and passes.
                for (T73File src : l_targetFiles) {
                    T73File dst = createDestinationFile(src);
                    if (!dst.exists()) {
                        needToExecute = true;
                    } else {
                        // タイムスタンプの差を確認
                        if (dst.lastModified() - src.lastModified() < 0) {
                            needToExecute = true;
                        }
                    }
                    if (needToExecute) {
                        break;
                    }
                }
            }

            if (needToExecute) { // このアクション情報に登録されているリストと現在のリストの比較
                Set<T73File> newFiles = new HashSet<>(l_targetFiles);
                // Removes from the candidate set each source already registered under the cause
                // with tag "action" and this action's name, leaving only the files not yet
                // recorded.
                for (T73Depends dep : realm.getDependsByCause(cause)) {
                    if (!"action".equals(dep.getTag())) {
                        continue;
                    }
                    if (!getName().equals(dep.getOption())) {
                        continue;
                    }
                    newFiles.remove(dep.getSource());
                }
                if (newFiles.size() > 0) {
                    needToExecute = true;
                }
            }

            if (needToExecute) {
                printOpening(System.err, null);

                logFile.touch(ts_latest);
                for (T73File file : l_targetFiles) {
                    // Each target is first mapped through realm.getReplicationOriginal; that
                    // mapped file is read and its destination path derived.
                    processFile(realm, realm.getReplicationOriginal(file));
                }
                printEnding(System.err);

                try {
                    // The workbook gets three sheets, in this order: configuration, embedded links
                    // and warnings, all built from state filled by the processFile calls above.
                    T73Workbook.WorkbookCreator wc = new T73Workbook.WorkbookCreator() {
                        @Override
                        public T73Workbook createWorkbook(PrintWriter err) {
                            T73Workbook book = new T73Workbook();
                            outputConfiguration(book);
                            outputHyperlinkInformation(book);
                            outputWarning(book);
                            return book;
                        }
                    };
                    // Only after a successful save is the log stamped with ts_latest, registered
                    // as depending on every target and queued for PROCESS. An IOException is only
                    // printed, and none of this happens.
                    if (wc.save(logFile)) {
                        logFile.setLastModified(ts_latest);
                        for (T73File file : l_targetFiles) {
                            realm.registerDepends(logFile, file, "action", getName(), cause);
                        }
                        realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, logFile, uid));
                    }
                } catch (IOException ex) {
                    System.err.println(ex);
                }
            }
        } finally {
            unlockRealm(realm, true);
        }
    }

    /**
     * 処理ログ情報
     */
    static class ProcessLog implements Serializable, T73.T73StatusListener {

        /**
         * 対象ファイル名
         */
        String file;
        /**
         * 処理状況
         */
        StringBuilder status = new StringBuilder();
        /**
         * エラー情報
         */
        StringBuilder error = new StringBuilder();

        /**
         * ログ情報の生成
         * 
         * @param fn ファイル名
         */
        ProcessLog(String fn) {
            file = fn;
        }

        @Override
        public void addStatus(String st) {
            // A newline is added only between entries, so adding "a" and then "b" gives "a\nb"
            // with no leading separator.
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
            // Reports whether any error text has been collected, as judged by
            // TextUtility.textIsValid.
            return TextUtility.textIsValid(error);
        }
    }

    /**
     * ログ
     */
    List<ProcessLog> process_logs;

    /**
     * 設定可能なパラメータ
     */
    static Map<String, ParamDef> m_paramDefs = new HashMap<>();
    static {
        // Static and shared by all instances; these definitions supply the descriptions written to
        // the configuration sheet.
        m_paramDefs.put(Config_ProcessName, new ParamDef(Config_ProcessName, "実行する処理を指定する．"));
        m_paramDefs.put("下位フォルダ", new ParamDef("下位フォルダ", "下位フォルダを処理に含む（○…含む）"));
        m_paramDefs.put(Config_Destination, new ParamDef(Config_Destination, "処理情報出力先のエクセルファイル"));
        m_paramDefs.put(Config_OutputFolder,
                new ParamDef(Config_OutputFolder, "変換後のワードファイルを保存するフォルダ"));
        m_paramDefs.put(Config_TargetFile,
                new ParamDef(Config_TargetFile, "対象ファイル（前方一致）を指定する．指定されない場合には全ファイルが対象となる．（省略可，複数指定化）"));
        m_paramDefs.put(Config_ExcludeFile, new ParamDef(Config_ExcludeFile, "除外ファイル（前方一致）を指定する．（省略可，複数指定化）"));
        // The two replacement parameters declare 2 arguments, which are read in parseConfigure as
        // value (the matched part) and value2 (the replacement).
        m_paramDefs.put(Config_ForwardReplace, new ParamDef(Config_ForwardReplace,
                "リンクの最初の部分が「値」にマッチする場合，その部分を「値2」に置換する．（省略可，複数指定化）", 2));
        m_paramDefs.put(Config_BackwardReplace, new ParamDef(Config_BackwardReplace,
                "リンクの最後の部分が「値」にマッチする場合，その部分を「値2」に置換する．（省略可，複数指定化）", 2));
    }

    /**
     * 設定可能パラメータ中の引数最大数を取得
     */
    @Override
    protected int configMaxNArgsOfParameter() {
        // Takes the larger of the superclass maximum and every local requireArgs, so with the
        // replacement entries the result is at least 2.
        int max = super.configMaxNArgsOfParameter();
        for (ParamDef def : m_paramDefs.values()) {
            if (max < def.requireArgs()) {
                max = def.requireArgs();
            }
        }
        return max;
    }

    /**
     * 指定のパラメータ名から定義の取得
     */
    @Override
    protected ParamDef getParamDef(String name) {
        // Local definitions take precedence over a superclass definition with the same name.
        return m_paramDefs.containsKey(name) ? m_paramDefs.get(name) : super.getParamDef(name);
    }

    /**
     * 制御情報の解析
     * 
     * @param params 処理制御情報
     */
    void parseConfigure(List<Parameter> params) {

        // Set first, because the log file below is created relative to this folder.
        processDir = getFolder();

        for (Parameter p : params) {
            String name = p.name;
            String value = p.value;
            String value2 = p.value2;

            // Entries with an empty name or value are skipped; value2 is not checked here.
            if (!TextUtility.textIsValid(name) || !TextUtility.textIsValid(value)) {
                continue;
            }

            switch (name) {
            // The 処理 entry only names the action type and carries no setting.
            case Config_ProcessName:// 処理・・・実行する処理
                break;
            case Config_Destination:// 処理情報出力
                // Only the last path segment is kept, so "sub/log.xls" becomes "log.xls" inside
                // processDir. With idx > 0, a lone leading slash as in "/log.xls" (idx 0) is left
                // in place.
                int idx = value.lastIndexOf("/");
                if (idx > 0) {
                    value = value.substring(idx + 1);
                }

                if (TextUtility.textIsValid(value)) {
                    // If this parameter appears more than once, the last valid value wins, whereas
                    // target and exclude prefixes and replacements accumulate.
                    logFile = new T73File(processDir, value);
                }
                break;
            case Config_OutputFolder:// 出力フォルダ
                // Stripped the same way; the result is a single folder name that
                // createDestinationFile puts under each source's own folder.
                idx = value.lastIndexOf("/");
                if (idx > 0) {
                    value = value.substring(idx + 1);
                }

                if (TextUtility.textIsValid(value)) {
                    outFolder = value;
                }
                break;
            case Config_TargetFile:// 対象ファイル（前方一致）
                nm_targetFile.addPrefix(value);
                break;
            case Config_ExcludeFile:// 除外ファイル（前方一致）
                nm_excludeFile.addPrefix(value);
                break;
            case Config_ForwardReplace:// 前方置換:value,value2
                // Replacements are added in parameter order, which is also the order in which they
                // are applied to each link.
                l_replaces.add(new ReplacePattern(value, value2, true));
                break;
            case Config_BackwardReplace:// 後方置換
                l_replaces.add(new ReplacePattern(value, value2, false));
                break;
            }
        }
    }

    /**
     * 指定のオブジェクト要素を Excel上のセルにテキストとして出力する
     * 
     * @param book Excelワークブック
     * @param row 対象行
     * @param values 出力する値
     */
    private void outputRowCells(T73Workbook book, Row row, Object... values) {
        // Values fill consecutive columns from 0, and null becomes an empty string: (name, desc,
        // null, "x") gives "name", "desc", "", "x".
        int cols = 0;
        for (Object v : values) {
            book.createStringCell(row, cols++, (v != null) ? v.toString() : "");
        }
    }

    /**
     * 指定のパラメータを出力する
     * 
     * @param book Excelワークブック
     * @param row 対象行
     * @param name パラメータ名
     * @param value1 値１
     * @param value2 値２
     */
    private void outputParameterRow(T73Workbook book, Row row, String name, CharSequence value1, CharSequence value2) {
        // Writes four cells matching the configuration header: name, description from getParamDef,
        // value and value2.
        outputRowCells(book, row, name, getParamDef(name).getDescription(), value1, value2);
    }

    /**
     * 設定情報の出力
     * 
     * @param book Excelワークブック
     */
    void outputConfiguration(T73Workbook book) {
        Sheet sheet = book.createSheet(SN_ConfigurationInformation);
        String[] header = {"項目", "説明", "値", "値2"};

        book.setDefaultColumnStyle(sheet, header.length);
        int rows = 0;

        // Row 0 holds the header; rows++ then hands out the following row indexes in sequence.
        book.createHeader(sheet, rows++, header);

        outputParameterRow(book, book.createRow(sheet, rows++), Config_ProcessName, TYPE, "");
        outputParameterRow(book, book.createRow(sheet, rows++), "下位フォルダ", processSubFolder.toString(), "");
        outputParameterRow(book, book.createRow(sheet, rows++), Config_Destination,
                logFile != null ? logFile.getName() : "", "");
        // Each prefix and each replacement gets its own row, so repeated parameters can be read
        // back as configured.
        for (String fn : nm_targetFile.getPrefixes()) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_TargetFile, fn, "");
        }
        for (String fn : nm_excludeFile.getPrefixes()) {
            outputParameterRow(book, book.createRow(sheet, rows++), Config_ExcludeFile, fn, "");
        }

        for (ReplacePattern p : l_replaces) {
            // The pattern's direction picks which parameter name is shown, with the source in 値
            // and the destination in 値2.
            outputParameterRow(book, book.createRow(sheet, rows++), p.forward ? Config_ForwardReplace
                    : Config_BackwardReplace, p.source, p.destination);
        }

        // Column sizing and the filter are applied after all rows exist so that they cover the
        // written data.
        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);
    }

    /**
     * 処理情報の出力
     * 
     * @param book Excelワークブック
     */
    void outputProcessingInformation(T73Workbook book) {
        Sheet sheet = book.createSheet(SN_ProcessingInformation);
        String[] header = {"ファイル", "状態"};

        book.setDefaultColumnStyle(sheet, header.length);
        int rows = 0;

        book.createHeader(sheet, rows++, header);

        // One row per collected ProcessLog, showing its file path and status text.
        for (ProcessLog log : process_logs) {
            Row row = book.createRow(sheet, rows++);

            outputRowCells(book, row, log.file, log.status);
        }

        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);

    }

    /**
     * 警告情報の出力
     * 
     * @param book Excelワークブック
     */
    private void outputWarning(T73Workbook book) {
        Sheet sheet = book.createSheet(SN_Warning);
        String[] header = {"項目", "警告"};

        book.setDefaultColumnStyle(sheet, header.length);
        int rows = 0;

        book.createHeader(sheet, rows++, header);

        // Only logs with error text get a row; multi-line errors stay in a single cell joined by
        // newlines.
        for (ProcessLog log : process_logs) {
            if (!log.hasError()) {
                continue;
            }

            Row row = book.createRow(sheet, rows++);

            outputRowCells(book, row, log.file, log.error);
        }

        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);
    }

    /**
     * シート名：設定
     */
    static final String SN_ConfigurationInformation = "設定";
    /**
     * シート名：埋込リンク
     */
    static final String SN_HyperlinkInformation = "埋込リンク";
    /**
     * シート名：処理情報
     */
    static final String SN_ProcessingInformation = "処理情報";
    /**
     * シート名：警告
     */
    static final String SN_Warning = "警告";

    /**
     * 埋込リンク情報
     */
    TreeSet<HyperlinkInfo> s_hyperlinks = new TreeSet<>();

    /**
     * 埋込リンク補助情報
     */
    static class HyperlinkInfo implements Comparable<HyperlinkInfo>, Serializable {
        T73File src;
        String id;
        String text;
        String url;
        String replacedUrl;

        /**
         * オブジェクトの生成
         * 
         * @param srcFile 対象ファイル
         * @param linkId リンクID
         * @param linkText リンクテキスト
         * @param linkUrl 本来のリンクURL
         */
        HyperlinkInfo(T73File srcFile, String linkId, String linkText, String linkUrl) {
            src = srcFile;
            id = linkId;
            text = linkText;
            url = linkUrl;
            // Starts equal to the original URL and is overwritten only when replacement yields
            // valid text, so unchanged links show the same value in both columns.
            replacedUrl = linkUrl;
        }

        @Override
        public int compareTo(HyperlinkInfo other) {
            int v;
            // Compares the document first, then id, text, original URL and replaced URL; the first
            // difference decides the order.
            if ((v = src.compareTo(other.src)) != 0) {
                return v;
            }
            if ((v = id.compareTo(other.id)) != 0) {
                return v;
            }
            if ((v = text.compareTo(other.text)) != 0) {
                return v;
            }
            if ((v = url.compareTo(other.url)) != 0) {
                return v;
            }
            if ((v = replacedUrl.compareTo(other.replacedUrl)) != 0) {
                return v;
            }
            return 0;
        }
    }

    /**
     * 埋込リンク情報について出力
     * 
     * @param book Excelワークブック
     */
    void outputHyperlinkInformation(T73Workbook book) {
        Sheet sheet = book.createSheet(SN_HyperlinkInformation);
        String[] header = {"File", "Id", "Text", "URL", "Replaced"};

        book.setDefaultColumnStyle(sheet, header.length);
        int rows = 0;

        book.createHeader(sheet, rows++, header);

        for (HyperlinkInfo info : s_hyperlinks) {
            Row row = book.createRow(sheet, rows++);
            // The document is shown relative to processDir; the original URL is decoded for
            // display, while replacedUrl is already decoded text.
            outputRowCells(book, row, info.src.getDecendantPath(processDir), info.id, info.text,
                    TextUtility.textURLDecode(info.url), info.replacedUrl);
        }

        book.autoSizeColumn(sheet, header.length);
        book.setAutoFilter(sheet, header.length);

    }

    /**
     * ワードリンクの処理
     */
    static class WordLinkProcessor implements Serializable {

        /**
         * オブジェクトの生成
         * 
         * @param realmIn Tree操作用オブジェクト
         * @param srcIn 変換対象ファイル
         * @param dstIn 変換後ファイルの保存先
         * @param repsIn リンク処理の置換パターン情報
         * @param errIn エラー情報出力先
         */
        WordLinkProcessor(T73Realm realmIn, T73File srcIn, T73File dstIn, ArrayList<ReplacePattern> repsIn,
                PrintWriter errIn) {
            // One processor handles one document; it reads the source, rewrites its links and
            // writes the copy to dstIn.
            realm = realmIn;
            srcFile = srcIn;
            dstFile = dstIn;
            l_reps = repsIn;
            err = errIn;
        }

        T73Realm realm;
        T73File srcFile;
        T73File dstFile;
        /**
         * Filled with every hyperlink id before the walk, with each handled id removed; ids left
         * over are reported as missed.
         */
        HashSet<String> s_hyperlink_ids = new HashSet<>();
        ArrayList<ReplacePattern> l_reps;

        PrintWriter err;

        XWPFDocument document = null;

        /**
         * Handed back to processFile, which merges these entries into the action's sorted link
         * set.
         */
        ArrayList<HyperlinkInfo> l_hyperlinks = new ArrayList<>();

        /**
         * リンク指定を適切なURIへの解釈ができるようにエンコードする
         * 
         * @param url ハイパーリンク
         * @return エンコード後のURIとして解釈可能なURI文字列．
         */
        private String encodeURL(String url) {
            // File name encode for url
            StringBuilder sb = new StringBuilder();
            // scheme
            String[] parts = url.split("/", -2);
            for (int i = 0; i < 3 && i < parts.length; i++) {
                sb.append(parts[i]);
                if (i + 1 < parts.length) {
                    sb.append("/");
                }
            }
            for (int i = 3; i < parts.length; i++) {
                // Later segments are split on spaces; each piece goes through textURLEncode and
                // the pieces are joined with a literal "%20". So "a b.docx" becomes the encoded
                // "a", then "%20", then the encoded "b.docx".
                String[] names = parts[i].split(" ", -2);
                for (int j = 0; j < names.length; j++) {
                    sb.append(TextUtility.textURLEncode(names[j])).append(j + 1 < names.length ? "%20" : "");
                }
                if (i + 1 < parts.length) {
                    sb.append("/");
                }
            }

            return sb.toString();
        }

        /**
         * Word文書ファイル内のリンクテキストに対して処理を施す．
         * 
         * @param run ラン要素（テキスト）
         */
        void processHyperlink(XWPFRun run) {
            if (run == null) {
                return;
            }

            // Only hyperlink runs are handled; plain runs are left as they are.
            if (run instanceof XWPFHyperlinkRun) { // ハイパーリンクの場合
                XWPFHyperlinkRun hrun = (XWPFHyperlinkRun) run;
                XWPFHyperlink link = hrun.getHyperlink(document);
                // A run whose link cannot be resolved is skipped, and its id stays in
                // s_hyperlink_ids, so it is reported as missed.
                if (link == null) {
                    return;
                }
                // Recorded with the original URL before any replacement, so the sheet shows both
                // values.
                HyperlinkInfo hyperlink = new HyperlinkInfo(srcFile, link.getId(), run.text(), link.getURL());
                s_hyperlink_ids.remove(link.getId());
                l_hyperlinks.add(hyperlink);

                // Decoded before matching, so patterns can be written in plain text, including
                // spaces and non-ASCII characters.
                String url = TextUtility.textURLDecode(link.getURL());

                for (ReplacePattern p : l_reps) {
                    url = p.apply(url);
                }
                // When replacement leaves no valid text, the run keeps its original relationship,
                // and replacedUrl stays equal to the original URL.
                if (!TextUtility.textIsValid(url)) {
                    return;
                }
                hyperlink.replacedUrl = url;
                
                // A URL containing "://" is treated as a full URI and encoded segment by segment.
                // The new external relationship is added first to get its id, then the old one is
                // removed and the run points to the new id.
                if (url.indexOf("://") >= 0) { // file:// ... %xx
                    String id = document.getPackagePart()
                            .addExternalRelationship(encodeURL(url), XWPFRelation.HYPERLINK.getRelation()).getId();
                    document.getPackagePart().removeRelationship(link.getId());
                    hrun.setHyperlinkId(id);
                } else { // ローカルファイルの場合
                    // For a local path, only the ASCII space and the ideographic space U+3000 are
                    // escaped, the latter as its UTF-8 bytes %E3%80%80; all other characters are
                    // kept as they are.
                    url = url.replaceAll(Pattern.quote(" "), Matcher.quoteReplacement("%20"));
                    url = url.replaceAll(Pattern.quote("　"), Matcher.quoteReplacement("%E3%80%80"));
                    String id = document.getPackagePart().addExternalRelationship(url, XWPFRelation.HYPERLINK.getRelation())
                            .getId();
                    document.getPackagePart().removeRelationship(link.getId());
                    hrun.setHyperlinkId(id);
                } // ローカルファイルの場合
            } // ハイパーリンクの場合
        }

        /**
         * パラグラフに含まれるハイパーリンクに対して処理を行う
         * 
         * @param p パラグラフ
         */
        void processHyperlink(XWPFParagraph p) {
            if (p == null) {
                return;
            }
            for (XWPFRun run : p.getRuns()) {
                processHyperlink(run);
            }
        }

        void processHyperlink(XWPFTableCell cell) {
            if (cell == null) {
                return;
            }
            // Only the paragraphs directly in the cell are walked.
            for (XWPFParagraph para : cell.getParagraphs()) {
                processHyperlink(para);
            }
        }

        void processHyperlink(XWPFTableRow row) {
            if (row == null) {
                return;
            }
            for (XWPFTableCell cell : row.getTableCells()) {
                processHyperlink(cell);
            }
        }

        /**
         * ボデイ項目について処理を行う．
         * 
         * @param ibody ボデイ項目（テキストまたは表）
         */
        void processHyperlink(IBodyElement ibody) {
            if (ibody == null) {
                return;
            }

            // Tables are walked row by row, then cell by cell, down to runs; body elements other
            // than tables and paragraphs are not visited.
            if (ibody instanceof XWPFTable) { // 表の場合
                for (XWPFTableRow row : ((XWPFTable) ibody).getRows()) {
                    processHyperlink(row);
                }
            } else if (ibody instanceof XWPFParagraph) { // 文章の場合
                processHyperlink((XWPFParagraph) ibody);
            }
        }

        /**
         * ワードファイル内のハイパーリンクを処理し，出力先に保存する
         * 
         * @throws IOException
         */
        void processHyperlink() throws IOException {
            // The input stream is closed as soon as parsing ends; the document stays in memory for
            // the rewrite and the save.
            try (FileInputStream fis = new FileInputStream(srcFile.getUnixFile())) {

                document = new XWPFDocument(fis);
            }

            if (document == null) {
                return;
            }

            // 処理漏れの確認用に全リンクIDを記録する
            for (XWPFHyperlink link : document.getHyperlinks()) {
                s_hyperlink_ids.add(link.getId());
            }

            for (IBodyElement ibody : document.getBodyElements()) {
                processHyperlink(ibody);
            }

            if (!s_hyperlink_ids.isEmpty()) {
                // Each missed id is written to err on its own line; processFile turns that text
                // into a warning for this file.
                for (String id : s_hyperlink_ids) {
                    err.println(srcFile.getName() + " : 処理から洩れたハイパーリンクがあります．(" + id + ")["
                            + TextUtility.textURLDecode(document.getHyperlinkByID(id).getURL()) + "]");
                }
            }

            if (dstFile != null) {
                // A missing output folder is created with mkdir, which makes only one level, and
                // the copy is written only if the folder exists afterwards.
                T73File dir = dstFile.getParentT73File();
                if (!dir.exists()) {
                    dir.mkdir();
                }
                if (dir.exists()) {
                    try (FileOutputStream fos = new FileOutputStream(dstFile.getUnixFile())) {
                        document.write(fos);
                    }
                    // The copy gets the source's timestamp, and the staleness check in doAction
                    // compares against it.
                    dstFile.setLastModified(srcFile.lastModified());
                }
            }
        }
    }

    /**
     * 生成されるワードファイル名のルール
     * 
     * @param src 元のワードファイル
     * @return 出力フォルダ内の同名ファイル
     */
    private T73File createDestinationFile(T73File src) {
        // Example: source docs/a.docx with outFolder "out" gives docs/out/a.docx, so each folder
        // gets its own output subfolder.
        return new T73File(new T73File(src.getParentT73File(), outFolder), src.getName());
    }

    /**
     * ファイル内のハイパーリンクを処理し，依存関係の登録を行う
     * 
     * @param realm Tree状況オブジェクト
     * @param file 対象ファイル
     */
    private void processFile(T73Realm realm, T73File file) {

        // The log entry is named by the path relative to processDir.
        ProcessLog plog = new ProcessLog(file.getDecendantPath(processDir));

        try {
            // Everything the processor reports is buffered here and becomes this file's error
            // text.
            StringWriter sw = new StringWriter();
            PrintWriter err = new PrintWriter(sw);

            WordLinkProcessor wlp = new WordLinkProcessor(realm, file, createDestinationFile(file), l_replaces, err);
            wlp.processHyperlink();

            // The dependency of the copy on its source and the PROCESS command are added only when
            // the copy exists.
            if (wlp.dstFile.exists()) {
                realm.registerDepends(wlp.dstFile, wlp.srcFile, "action", getName(), cause);
                realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, wlp.dstFile, uid));
            }

            // Reached only if no exception was thrown, so the links of a file that fails to read
            // or write are missing from the link sheet.
            s_hyperlinks.addAll(wlp.l_hyperlinks);

            // Closing flushes the PrintWriter, so the buffer holds every line before its length is
            // checked.
            err.close();
            StringBuffer sb = sw.getBuffer();
            if (sb.length() > 0) {
                plog.addError(sb.toString());
            }

        } catch (IOException ex) {
            plog.addError("ファイルの読み込みに失敗しました．" + ex);
        }

        // Only logs that carry errors are kept, so process_logs lists just the files with
        // problems.
        if (plog.hasError()) {
            process_logs.add(plog);
        }
    }

}
