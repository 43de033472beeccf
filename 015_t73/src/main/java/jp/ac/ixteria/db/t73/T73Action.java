/*
 * Defines the abstract base for actions read from a UTLF settings file, with a database-backed
 * store of those actions. The constructor reads the parameter rows stored under the action's own
 * name into a list of Parameter objects and sets the subfolder flag. parseAction picks a concrete
 * subclass from the value of the action-type row, or falls back to a no-op action that records
 * errors. load builds one action per top-level key of a settings file, and save writes each action
 * to its own workbook sheet. ActionSet stores actions in a table keyed by name and cause file, and
 * keeps per-folder and per-cause caches in front of it.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.PgRDB.Column;
import jp.ac.ixteria.db.common.PgRDB.Fields;
import jp.ac.ixteria.db.common.PgRDB.From;
import jp.ac.ixteria.db.common.PgRDB.OrderBy;
import jp.ac.ixteria.db.common.PgRDB.Where;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.action.CSVtoEXCEL;
import jp.ac.ixteria.db.t73.action.ExcelIntegration;
import jp.ac.ixteria.db.t73.action.MT4Evaluation;
import jp.ac.ixteria.db.t73.action.PDFConversion;
import jp.ac.ixteria.db.t73.action.PDFImageConversion;
import jp.ac.ixteria.db.t73.action.PPSimulate;
import jp.ac.ixteria.db.t73.action.WordFieldExtraction;
import jp.ac.ixteria.db.t73.action.WordLink;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.CellType;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;
import jp.ac.ixteria.edb.EdbDoc.Text;
import jp.ac.ixteria.edb.EdbDoc.TextSize;
import jp.ac.ixteria.edb.doc.HTML;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 処理（T73Action）を表す抽象スーパークラス
 */
public abstract class T73Action
        extends T73RDBSet.DSet<T73Action>
        implements Serializable, T73.T73StatusListener {

    //処理設定ファイル　項目名
    /**
     * パラメータ名項目
     *
     */
    protected static final String CN_Parameter = "項目";
    /**
     * 説明項目
     *
     */
    protected static final String CN_Description = "説明";
    /**
     * 値項目
     *
     */
    protected static final String CN_Value = "値";
    /**
     * 値2項目
     *
     */
    protected static final String CN_Value2 = "値2";
    /**
     * オプション項目
     *
     */
    protected static final String CN_Option = "オプション";
    /**
     * 状態項目
     *
     */
    protected static final String CN_Status = "状態";
    //処理設定ファイル　パラメータ名
    /**
     * 処理種別
     *
     */
    protected static final String CV_ActionType = "処理";
    //処理設定ファイル　設定値
    /**
     * サブフォルダを含める
     *
     */
    protected static final String Config_SubFolder = "下位フォルダ";

    /**
     * 下位フォルダも処理対象に含めるフラグ
     *
     */
    protected T73Boolean processSubFolder = new T73Boolean();

    /**
     * 処理名
     */
    protected String name;
    /**
     * 処理パラメータ
     *
     */
    protected List<Parameter> parameters;
    /**
     * 処理根拠ファイル
     */
    protected T73File cause;
    /**
     * 処理状態
     *
     */
    protected StringBuilder status;
    /**
     * エラー発生フラグ
     *
     */
    protected boolean error;
    /**
     * 処理情報辞書
     */
    protected UDict actionDict;
    /**
     * ユーザID
     *
     */
    protected T73User.UID uid;

    protected static final int XLS_MAX_COLUMNs = 256;
    protected static final int XLS_MAX_ROWs = 65536;
    protected static final int XLSX_MAX_COLUMNs = 16384;
    protected static final int XLSX_MAX_ROWs = 1048576;

    /**
     * 処理パラメータを取得する．
     *
     * @return 処理パラメータのリストを返す．
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    /**
     * 処理名を取得する．
     *
     * @return 処理名を返す．
     */
    protected String getName() {
        return name;
    }

    /**
     * Wraps the dictionary the action was built from in a new UTLF. ActionSet.register serialises
     * it to RDF text, so retrieveData can later rebuild the same action from the stored row.
     */
    UTLF getContext() throws UTLFException {
        UTLF u = new UTLF();
        u.setContentDict(action_context);
        return u;
    }

    /**
     * 処理根拠ファイルを取得する．
     *
     * @return 処理根拠ファイルを返す．
     */
    protected T73File getCause() {
        return cause;
    }

    /**
     * 処理状態に状態情報を追加する．
     *
     * @param st 処理状態に追加するメッセージ
     */
    @Override
    public void addStatus(String st) {
        // A newline is inserted only when earlier text exists, so the first message has no leading
        // blank line; messages appear in call order, e.g. "a" then "b" gives "a\nb".
        if (TextUtility.textIsValid(status)) {
            status.append("\n");
        }
        status.append(st);
    }

    /**
     * 処理状態にエラー情報を追加する．
     *
     * @param st 処理状態に追加するエラーメッセージ
     */
    @Override
    public void addError(String st) {
        // The error flag is only ever set here, never cleared, so one error marks the whole action
        // as failed for the life of this instance.
        addStatus(st);
        error = true;
    }

    /**
     * エラーが発生したかを検査する．
     *
     * @return エラーが発生したかを返す．
     */
    @Override
    public boolean hasError() {
        return error;
    }

    /**
     * Compared by equivalentTo and written to the c_opt column by ActionSet.register.
     */
    private String option;
    private Set<String> options;

    /**
     * オプションを取得する．
     *
     * @return 関連するオプションを返す．
     */
    String getOption() {
        return option;
    }

    /**
     * 処理が属するフォルダを取得する．
     *
     * @return 処理が属するフォルダを返す．
     */
    protected T73File getFolder() {
        // The folder is the parent of the cause file, so a null cause throws NullPointerException
        // here; printOpening, register and retrieveAll all go through this method.
        return cause.getParentT73File();
    }

    /**
     * 処理根拠に基づく依存関係を整理し，元ファイルが存在しない派生ファイルを削除する．
     *
     * @param realm 実領域を指定する．
     */
    protected void sweepDepends(T73Realm realm) {
        // Repeats full passes over this cause's dependencies until a pass deletes nothing.
        // Deleting one derived file can leave another dependency of the same cause with a missing
        // source, and only the next pass sees that.
        boolean changed;
        do {
            changed = false;
            for (T73Depends dep : realm.getDependsByCause(cause)) {
                // Dependencies with any tag other than "action" are left untouched.
                if (!"action".equals(dep.getTag())) {
                    continue;
                }
                T73File dst = dep.getDestination();
                // Destination already gone: its dependency records are dropped and a PROCESS
                // command is queued for that path.
                if (!dst.exists()) {
                    realm.removeDepends(dst, null, "action", cause);
                    realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, dst, null));
                } else {
                    T73File src = dep.getSource();
                    if (!src.exists()) {
                        // Source gone: records from that source are dropped and the derived file
                        // is deleted. Only a successful delete sets changed, so a file that cannot
                        // be deleted does not keep the loop running. PROCESS is queued whether or
                        // not the delete succeeded.
                        realm.removeDepends(null, src, "action", cause);
                        if (dst.exists()) {
                            if (dst.delete()) {
                                changed = true;
                            }
                        }
                        realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, dst, null));
                    }
                }
            }
        } while (changed);
    }

    /**
     * 処理を実行する．
     *
     * @param realm 実領域を指定する．
     */
    public abstract void doAction(T73Realm realm);

    /**
     * プレフィクスによる名前フィルター
     */
    public static class NameMatcher implements Serializable {

        /**
         * Prefixes tested by isMatched; duplicates collapse because this is a set.
         */
        private HashSet<String> prefixes = new HashSet<String>();

        /**
         * 一致させるプレフィクスの集合を取得する．
         *
         * @return プレフィクスの集合を返す．
         */
        public Set<String> getPrefixes() {
            return prefixes;
        }
        /**
         * Result of isMatched while the prefix set is empty, fixed at construction.
         */
        private boolean emptyIsMatch = false;

        /**
         * 名前フィルターを構築する．
         *
         * @param m 空の場合のフィルター一致可否を指定する．
         */
        public NameMatcher(boolean m) {
            emptyIsMatch = m;
        }

        /**
         * プレフィクスを追加する．
         *
         * @param p 一致させるべきプレフィクスを指定する．
         * @return 集合に要素が追加された場合に true を返す．
         */
        public boolean addPrefix(String p) {
            return prefixes.add(p);
        }

        /**
         * プレフィクスを削除する．
         *
         * @param p 削除するプレフィクスを指定する．
         * @return 集合から要素が削除された場合に true を返す．
         */
        public boolean removePrefix(String p) {
            return prefixes.remove(p);
        }

        /**
         * 一致するかを検査する．
         *
         * @param name 一致検査する名前を指定する．
         * @return 集合に含まれるプレフィクスにマッチした場合に true を返す．
         */
        public boolean isMatched(String name) {
            // With no prefixes the constructor flag decides, so new NameMatcher(true) accepts
            // every name until a prefix is added. Otherwise it is a plain startsWith test: with
            // {"ab"}, "abc" matches and "xab" does not.
            if (prefixes.size() == 0) {
                return emptyIsMatch;
            }
            for (String p : prefixes) {
                if (name.startsWith(p)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * パラメータ定義を表すクラス
     *
     */
    public static class ParamDef implements Serializable {

        /**
         * 名前
         */
        String name;
        /**
         * 説明
         */
        String description;
        /**
         * 必要パラメータ数
         */
        int reqArgs;

        /**
         * パラメータ定義を構築する．
         *
         * @param n 名前を指定する．
         * @param d 説明文を指定する．
         * @param ra 必要なパラメータ数を指定する．
         */
        public ParamDef(String n, String d, int ra) {
            // reqArgs is the number of value columns the parameter uses; a value above 1 makes the
            // value2 column meaningful in createParametersInHTML and the saved workbook.
            name = n;
            description = d;
            reqArgs = ra;
        }

        /**
         * パラメータ定義を構築する．
         *
         * @param n 名前を指定する．
         * @param d 説明文を指定する．
         */
        public ParamDef(String n, String d) {
            // The default of one argument means only the value column is used for this parameter.
            this(n, d, 1);
        }

        /**
         * 名前を取得する．
         *
         * @return 名前を返す．
         */
        public String getName() {
            return name;
        }

        /**
         * パラメータ定義の説明文を取得する．
         *
         * @return 説明文を返す．
         */
        public String getDescription() {
            return description;
        }

        /**
         * 必要なパラメータ数を取得する．
         *
         * @return 必要なパラメータ数を返す．
         */
        public int requireArgs() {
            return reqArgs;
        }
    }

    /**
     * 基本的なパラメータ定義
     */
    protected static HashMap<String, ParamDef> m_baseParamDefs = new HashMap<>();

    static {
        // Both base definitions use the two-argument constructor, so each requires exactly one
        // value. The map is static and shared by every action instance.
        m_baseParamDefs.put(
                CV_ActionType,
                new ParamDef(
                        CV_ActionType,
                        "実行する処理を指定する．"
                )
        );
        m_baseParamDefs.put(
                Config_SubFolder,
                new ParamDef(
                        Config_SubFolder,
                        "下位フォルダも対象に含める．（○…含める）"
                )
        );
    }
    /**
     * Holds the same dictionary as actionDict, assigned in the constructor; getContext serialises
     * it for storage.
     */
    UDict action_context;

    /**
     * パラメータ定義を取得する．
     *
     * @param name 名前を指定する．
     * @return パラメータ定義を返す．
     */
    protected ParamDef getParamDef(String name) {
        // Empty or null names, and names not in the base map, get a fresh definition with an empty
        // description and one required argument. Every parameter row therefore has a non-null
        // definition.
        if (!TextUtility.textIsValid(name)) {
            return new ParamDef(name, "");
        }
        return m_baseParamDefs.containsKey(name) ? m_baseParamDefs.get(name) : new ParamDef(name, "");
    }

    /**
     * パラメータの最大の設定値数を求める．
     *
     * @return 最大の設定値数を返す．
     */
    protected int configMaxNArgsOfParameter() {
        // Scans only the static base definitions, not this action's parameters. With just the two
        // entries from the static block the result is 1, which hides the value2 column.
        int max = 0;
        for (ParamDef def : m_baseParamDefs.values()) {
            if (max < (def.requireArgs())) {
                max = (def.requireArgs());
            }
        }
        return max;
    }

    /**
     * 処理文書のURLを取得する．
     *
     * @return 処理文書のURLを返す．
     */
    public abstract String getActionDocumentURL();

    /**
     * 処理種別を取得する．
     *
     * @return 処理種別を返す．
     */
    public abstract String getActionType();

    /**
     * 処理の説明を取得する．
     *
     * @return 処理の説明を返す．
     */
    public abstract String getActionDescription();

    /**
     * 処理パラメータを表すクラス
     */
    public static class Parameter implements Serializable, T73.T73StatusListener {

        /**
         * パラメータ定義
         */
        public ParamDef def;
        /**
         * パラメータ名
         */
        public String name;
        /**
         * 値
         */
        public String value;
        /**
         * 値2
         */
        public String value2;
        /**
         * オプション
         */
        public String option;
        /**
         * 状態
         */
        public StringBuilder status = new StringBuilder();
        /**
         * エラーフラグ
         */
        public boolean error = false;

        /**
         * パラメータを構築する．
         *
         * @param n パラメータ名を指定する．
         * @param d パラメータ定義を指定する．
         * @param v 値を指定する．
         * @param v2 値2を指定する．
         * @param o オプションを指定する．
         */
        public Parameter(String n, ParamDef d, String v, String v2, String o) {
            name = n;
            def = d;
            value = v;
            value2 = v2;
            option = o;
        }

        /**
         * パラメータ名を取得する．
         *
         * @return パラメータ名を返す．
         */
        public String getName() {
            return name;
        }

        /**
         * パラメータ定義を取得する．
         *
         * @return パラメータ定義を返す．
         */
        public ParamDef getDef() {
            return def;
        }

        /**
         * パラメータ定義の説明文を取得する．
         *
         * @return パラメータ定義の説明文を返す．
         */
        public String getDescription() {
            return def.getDescription();
        }

        /**
         * 値を取得する．
         *
         * @return 値を返す．
         */
        public String getValue() {
            return value;
        }

        /**
         * 値2を取得する．
         *
         * @return 値2を返す．
         */
        public String getValue2() {
            return value2;
        }

        /**
         * オプションを取得する．
         *
         * @return オプションを返す．
         */
        public String getOption() {
            return option;
        }

        /**
         * 処理状態を取得する．
         *
         * @return 処理状態を返す．
         */
        public CharSequence getStatus() {
            return status;
        }

        /**
         * 処理状態に情報を加える．
         *
         * @param st 処理状態に加えるメッセージを指定する．
         */
        @Override
        public void addStatus(String st) {
            // Same separator rule as the action-level addStatus, but this status and error flag
            // belong to the single parameter row.
            if (TextUtility.textIsValid(status)) {
                status.append("\n");
            }
            status.append(st);
        }

        /**
         * 処理状態にエラーを加える．
         *
         * @param st 処理状態に加えるエラーメッセージを指定する．
         */
        @Override
        public void addError(String st) {
            addStatus(st);
            error = true;
        }

        /**
         * エラーが存在するときに真を返す．
         *
         * @return エラーが存在するときに真を返す．
         */
        @Override
        public boolean hasError() {
            return error;
        }
    }

    /**
     * Prints without a line terminator, so printEnding finishes the same console line. Example
     * shape: "<time> ExecuteAction: name(type) : folder : msg .... ".
     */
    protected void printOpening(PrintStream out, String msg) {
        out.print(
                T73.getTimeString()
                + " " + "ExecuteAction: " + getName() + "(" + getActionType() + ")"
                + " : " + getFolder() + (msg != null ? " : " + msg : "") + " ....");
        out.print(" ");
    }

    protected void printEnding(PrintStream out) {
        out.println(T73.getTimeString() + " DONE.");
    }

    /**
     * Checks run in order: non-regular files, then names starting with "." or "@", then files
     * whose hasNoReplicateName is true. Any hit returns true and the action skips that file.
     */
    protected boolean isIgnoreFileForAction(T73File file) {
        String fn = file.getName();

        if (!file.isFile()) {
            return true;
        }

        //隠しファイルの検出
        if (fn.startsWith(".") || fn.startsWith("@")) {
            return true;
        }

        if (file.hasNoReplicateName()) {
            return true;
        }

        return false;
    }

    /**
     * HTMLのコンテンツで設定定義を作成する。
     *
     * @param htmlclass 表に付けるHTMLのクラスを指定する．
     * @return 処理の説明とパラメータ表からなるコンテンツを返す．
     */
    public Content createParametersInHTML(String htmlclass) {
        // Builds the action description paragraph, a bold-labelled link to the settings file when
        // a cause exists, and then one table row per parameter.
        Container container = new Container();
        container.add(
                EdbDoc.createParagraph(
                        getActionDescription()
                )
        );
        T73File cause = getCause();
        if (cause != null) {
            container.add(
                    EdbDoc.createParagraph()
                    .add(
                            new Text("（"),
                            new Text("設定ファイル: ")
                            .enclosedBy("b"),
                            new Text("" + cause)
                            .linkTo(cause.urlEncoded()),
                            new Text("）")
                    )
            );
        }

        // The value2 header cell is added only when maxNArgs exceeds 1. Each row applies the same
        // test, so row cell counts match the header.
        int maxNArgs = configMaxNArgsOfParameter();
        Container thead = EdbDoc.createTableHead()
                .add(
                        EdbDoc.createTableRow()
                        .add(
                                EdbDoc.createCell("項目", CellType.Header),
                                EdbDoc.createCell("説明", CellType.Header),
                                EdbDoc.createCell("値", CellType.Header),
                                maxNArgs > 1 ? EdbDoc.createCell("値2", CellType.Header) : null,
                                EdbDoc.createCell("オプション", CellType.Header),
                                EdbDoc.createCell("状態", CellType.Header)
                        ));

        Container tbody = EdbDoc.createTableBody();
        for (Parameter p : parameters) {
            Container tr = EdbDoc.createTableRow();
            tr.add(
                    EdbDoc.createCell(p.getName(), CellType.Header)
            );
            tr.add(
                    EdbDoc.createCell(p.getDescription()).add(TextSize.p90)
            );
            // The action-type row shows its value as a header cell, linked to the action document
            // in a new window only when that URL is valid text.
            if (CV_ActionType.equals(p.getName())) {
                String url = getActionDocumentURL();
                Content con = new Text(p.value);
                if (TextUtility.textIsValid(url)) {
                    con = con.linkTo(url, HTML.Attr.Target_blank);
                }
                tr.add(
                        EdbDoc.createCell(con, CellType.Header)
                );
            } else {
                tr.add(
                        EdbDoc.createCell(p.value)
                );
            }
            if (maxNArgs > 1) {
                // In the value2 column, parameters needing one argument get a grey empty cell
                // instead of their value2.
                tr.add(
                        p.getDef().requireArgs() > 1
                        ? EdbDoc.createCell(p.value2)
                        : EdbDoc.createCell().bgc("#e0e0e0")
                );
            }
            tr.add(
                    EdbDoc.createCell(p.option)
            );
            // The status cell is coloured red only when this parameter's own error flag is set.
            tr.add(
                    EdbDoc.createCell(p.status)
                    .fgc(p.error ? "red" : null)
            );
            tbody.add(tr);
        }

        container.add(
                EdbDoc.createTable(HTML.Attr.v_class(htmlclass))
                .add(thead, tbody)
        );
        return container;
    }

    /**
     * 処理を構築する．
     *
     * @param n 名前を指定する．
     * @param dict 処理情報辞書を指定する．
     * @param c 処理根拠を指定する．
     */
    public T73Action(String n, UDict dict, T73File c) {
        // Reads the array stored under this action's name in dict. If the entry is missing or not
        // an array, the parameter list stays empty and no error is recorded. Text fields are
        // trimmed and missing keys become "". getParamDef is called during construction, so a
        // subclass override runs before that subclass's own field initialisers.
        name = n;
        actionDict = dict;
        parameters = new ArrayList<>();
        cause = c;
        status = new StringBuilder();
        error = false;
        action_context = dict;

        UObject uoa = dict.getObject(name);
        if (uoa == null) {
            return;
        }
        if (!uoa.isArray()) {
            return;
        }
        for (UDict pdict : uoa.asArray().getObjectList(UDict.class)) {
            String pname = pdict.getText(T73Action.CN_Parameter, "").trim();
            ParamDef pdef = getParamDef(pname);
            Parameter p
                    = new Parameter(
                            pname,
                            pdef,
                            pdict.getText(T73Action.CN_Value, "").trim(),
                            pdict.getText(T73Action.CN_Value2, "").trim(),
                            pdict.getText(T73Action.CN_Option, "").trim()
                    );
            parameters.add(p);
            // A later subfolder row overwrites the flag set by an earlier one, so the last row
            // wins.
            if (Config_SubFolder.equals(p.name)) {
                processSubFolder = T73Boolean.parse(p.value);
            }
        }
    }

    /**
     * Fallback used by parseAction when no action type matches. The constructor flags each
     * action-type row with the unmatched value, then flags the action itself. doAction does
     * nothing.
     */
    private static class T73ActionNull
            extends T73Action
            implements Serializable, T73.T73StatusListener {

        static final String TYPE = "NULL";

        @Override
        public String getActionType() {
            return TYPE;
        }

        @Override
        public String getActionDescription() {
            return "無処理";
        }

        T73ActionNull(String n, UDict dict, T73File c) {
            super(n, dict, c);
            for (Parameter p : parameters) {
                if (T73Action.CV_ActionType.equals(p.name)) {
                    p.addError("\"" + p.value + "\"にマッチする処理が見つかりません．");
                }
            }
            addError("実行処理名にマッチする処理が見つかりません．");
        }

        @Override
        public String getActionDocumentURL() {
            return null;
        }

        @Override
        public void doAction(T73Realm realm) {
        }
    }

    /**
     * Returns the no-op action when the entry is missing or not an array. Non-dictionary elements
     * are skipped, and if several rows name the action type the last one decides. Example: a row
     * with the action-type item and value "PDF変換" yields a PDFConversion. An empty or unknown type
     * yields T73ActionNull.
     */
    private static T73Action parseAction(String n, UDict dict, T73File c) {

        UObject uo = dict.getObject(n);
        if (uo == null || (!uo.isArray())) {
            return new T73ActionNull(n, dict, c);
        }

        String type = "";
        for (UObject uoo : uo.asArray()) {
            if (uoo == null || (!uoo.isDict())) {
                continue;
            }
            UDict aDict = uoo.asDict();
            String t = aDict.getText(T73Action.CN_Parameter, "").trim();
            String v = aDict.getText(T73Action.CN_Value, "").trim();
            if (T73Action.CV_ActionType.equals(t)) {
                type = v;
            }
        }

        if (TextUtility.textIsValid(type)) {
            switch (type) {
                case "エクセル突合":
                    return new ExcelIntegration(n, dict, c);
                case "PDF変換":
                    return new PDFConversion(n, dict, c);
                case "PDF(画像)変換":
                    return new PDFImageConversion(n, dict, c);
                case "CSV-EXCEL変換":
                    return new CSVtoEXCEL(n, dict, c);
                case "ワードのリンク処理":
                    return new WordLink(n, dict, c);
                case "ワードのフィールド抽出":
                    return new WordFieldExtraction(n, dict, c);
                case "人事ポイント":
                    return new PPSimulate(n, dict, c);
                case "第4期評価":
                    return new MT4Evaluation(n, dict, c);
                default:
                    break;
            }
        }
        return new T73ActionNull(n, dict, c);
    }

    /**
     * 処理実行作業用のコピーを作成する．
     *
     * @param u ユーザ情報を指定する．
     * @return コピーを返す．
     */
    public T73Action createWorker(T73User.UID u) {
        // Re-parses from the stored name, dictionary and cause, so the worker gets a fresh
        // parameter list, status and error flag while sharing the dictionary. The user id is set
        // only on the copy.
        T73Action act = parseAction(this.name, this.actionDict, this.cause);
        act.uid = u;
        return act;
    }

    protected void lockRealm(T73Realm r, boolean ex) {
        r.realmLock(ex);
    }

    protected void unlockRealm(T73Realm r, boolean ex) {
        r.realmUnlock(ex);
    }

    /**
     * 同等かどうかを調べる．
     *
     * @param act 比較する処理を指定する．
     * @return 同等な場合に真を返す．
     */
    @Override
    boolean equivalentTo(T73Action act) {
        // Only name, option (null-safe) and cause are compared; parameters, status and uid are
        // ignored. A null name or cause on this instance throws NullPointerException.
        if (act == null) {
            return false;
        }
        if (!this.name.equals(act.name)) {
            return false;
        }
        if (!Objects.equals(this.option, act.option)) {
            return false;
        }
        if (!this.cause.equals(act.cause)) {
            return false;
        }
        return true;
    }

    /**
     * 処理ファイル(T73File)からT73Actionを構築する．
     *
     * @param realm 実領域を指定する．
     * @param home ホームフォルダを指定する．
     * @param actfn 処理設定ファイル(T73File)を指定する．
     * @param refresh 設定の読み込みに渡す更新フラグ．
     * @return 処理名,T73Actionからなるマップを返す．設定が得られない場合は null を返す．
     * @throws UTLFException UTLF文法に誤りがある場合に投げられる．
     * @throws IOException ファイル入出力エラー．
     */
    static Map<String, T73Action> load(T73Realm realm, T73File home, T73File actfn, boolean refresh) throws UTLFException, IOException {

        // The config context is loaded from actfn together with a sibling path made by
        // replaceName. A null result yields null rather than an empty map.
        UDict dict = T73.loadConfigContext(
                realm,
                actfn,
                actfn.replaceName(".T73アクション.utlf"),
                refresh);
        if (dict == null) {
            return null;
        }

        Map<String, T73Action> map_action = new HashMap<>();

        // Each top-level key is wrapped in its own single-entry dictionary, so an action's
        // context, and the RDF register stores, holds only its own entry. Every action from one
        // file shares actfn as its cause.
        for (String name : dict.getKeySet()) {
            UObject uo = dict.getObject(name);
            UDict ndict = new UDict();
            ndict.putObject(name, uo);
            T73Action act = parseAction(name, ndict, actfn);
            if (act != null) {
                map_action.put(name, act);
            }
        }

        return map_action;
    }

    /**
     * 処理を保存する．
     *
     * @param wfn 出力先のファイルを指定する．
     * @param map 対象となる実行処理を保持するマップを指定する．
     */
    static void save(T73File wfn, Map<String, T73Action> map) {
        // An IOException is printed to standard error and not rethrown, so the caller cannot tell
        // whether the workbook was written.
        try {
            new ActionWorkbookCreator(map).save(wfn);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    }

    private static class ActionWorkbookCreator extends T73Workbook.WorkbookCreator {

        Map<String, T73Action> map;

        ActionWorkbookCreator(Map<String, T73Action> m) {
            super();
            map = m;
        }

        @Override
        public T73Workbook createWorkbook(PrintWriter err) {
            // The two headers differ only by the value2 column; each sheet picks one through
            // configMaxNArgsOfParameter.
            String[] header1
                    = {
                        T73Action.CN_Parameter,
                        T73Action.CN_Description,
                        T73Action.CN_Value,
                        T73Action.CN_Option,
                        T73Action.CN_Status
                    };
            String[] header2
                    = {
                        T73Action.CN_Parameter,
                        T73Action.CN_Description,
                        T73Action.CN_Value,
                        T73Action.CN_Value2,
                        T73Action.CN_Option,
                        T73Action.CN_Status
                    };

            T73Workbook xwb = new T73Workbook();

            // Sorting the keys makes sheet order alphabetical and repeatable, whatever the map's
            // own order.
            String[] actions = map.keySet().toArray(new String[0]);
            Arrays.sort(actions);
            for (String name : actions) {
                Sheet sheet = xwb.createSheet(name);
                T73Action action = map.get(name);
                int maxNArgs = action.configMaxNArgsOfParameter();
                String[] header = maxNArgs > 1 ? header2 : header1;

                xwb.setDefaultColumnStyle(sheet, header.length);

                // The header goes in row 0, and parameters follow from row 1 in list order.
                int rows = 0;
                xwb.createHeader(sheet, rows++, header);
                for (T73Action.Parameter p : action.parameters) {
                    Row row = xwb.createRow(sheet, rows++);
                    int cols = 0;
                    xwb.createStringCell(row, cols++, p.getName());
                    xwb.createStringCell(row, cols++, p.getDescription());
                    xwb.createStringCell(row, cols++, p.getValue());
                    if (maxNArgs > 1) {
                        // The value2 cell is blank for parameters needing one argument, mirroring
                        // the grey cell in the HTML table.
                        xwb.createStringCell(row, cols++, p.getDef().requireArgs() > 1 ? p.getValue2() : "");
                    }
                    xwb.createStringCell(row, cols++, p.getOption());
                    xwb.createStringCell(row, cols++, p.getStatus());
                }
                xwb.autoSizeColumn(sheet, header.length);
                xwb.setAutoFilter(sheet, header.length);
            }

            return xwb;
        }
    }

    // T73Action
    static class ActionSet extends T73RDBSet<T73Action> {

        /**
         * Table columns for folder path, action name, Base64 context, option and, added in
         * createTable, the cause path. ct_cause and causeSpur are not declared here.
         */
        private Column ct_folder = new Column("c_folder");
        private Column ct_name = new Column("c_name");
        private Column ct_context = new Column("c_context");
        private Column ct_opt = new Column("c_opt");

        /**
         * Set of folders known to have rows. retrieveByFolderOne skips the database entirely for
         * folders it does not contain. Filled by register and reset by retrieveAll.
         */
        private ColumnSpur folderSpur;

        ActionSet(String tn) {
            super(tn);
            folderSpur = new ColumnSpur(ct_folder);
        }

        //cache
        private Map<T73File, List<T73Action>> byFolderCache
                = Collections.synchronizedMap(new T73FileToList<T73Action>());
        /**
         * Cause-to-actions cache, filled lazily by retrieveByCause and invalidated per cause by
         * register and remove.
         */
        private Map<T73File, List<T73Action>> byCauseCache
                = Collections.synchronizedMap(new T73FileToList<T73Action>());

        /**
         * Shared marker stored for empty query results. Callers always receive a new ArrayList
         * copy, so this instance is never handed out.
         */
        private static List<T73Action> emptyActions = new ArrayList<>();

        @Override
        public void clearCache() {
            super.clearCache();
            byFolderCache.clear();
            byCauseCache.clear();
        }

        /**
         * A null folder or cause clears the whole corresponding map instead of a single entry; the
         * inherited cache is cleared in both cases.
         */
        private void clearCache(T73File folder, T73File cause) {
            super.clearCache();
            if (folder != null) {
                byFolderCache.remove(folder);
            } else {
                byFolderCache.clear();
            }
            if (cause != null) {
                byCauseCache.remove(cause);
            } else {
                byCauseCache.clear();
            }
        }

        @Override
        public void clearSpur() {
            super.clearSpur();
            folderSpur.clear();
        }

        /**
         * When renew is true or the table is missing, it is dropped and recreated with non-unique
         * indexes on folder and cause; renew discards every stored row.
         */
        void createTable(boolean renew) throws SQLException {
            if (renew || !T73.t73rdb_cluster.exists(this.rdbTable)) {
                T73.t73rdb_cluster.dropTable(this.rdbTable);
                T73.t73rdb_cluster.createTable(
                        this.rdbTable,
                        ct_folder,
                        ct_name,
                        ct_context,
                        ct_opt,
                        ct_cause
                );
                T73.t73rdb_cluster.createIndex(this.rdbTable, ct_folder, false);
                T73.t73rdb_cluster.createIndex(this.rdbTable, ct_cause, false);
            }
        }

        /**
         * Caches for the action's folder and cause are invalidated and both keys added to the
         * spurs before writing, so later lookups query the database. The context is RDF text,
         * UTF-8 encoded then Base64. If serialisation fails, an empty context is still stored.
         * deleteAndInsert with removeWhere(name, cause) replaces any earlier row with the same
         * name and cause.
         */
        boolean register(T73Action act) {
            rdbUpdated = true;

            clearCache(act.getFolder(), act.getCause());
            folderSpur.add(act.getFolder());
            causeSpur.add(act.cause);

            CharSequence context = "";
            try {
                context = act.getContext().getRDF();
            } catch (UTLFException ex) {
                System.err.println(ex);
            }

            try {
                T73.t73rdb_cluster.deleteAndInsert(
                        this.rdbTable,
                        removeWhere(act.getName(), act.getCause()),
                        ct_folder.createValue(act.getFolder().getPath()),
                        ct_name.createValue(act.getName()),
                        ct_context.createValue(Base64.encode(context.toString().getBytes(IOUtility.CS_UTF8))),
                        ct_opt.createValue(act.getOption()),
                        ct_cause.createValue(act.getCause().getPath())
                );
                return true;
            } catch (SQLException ex) {
                T73RDB.printSQLError(System.err, getClass() + ".register()", ex);
                return false;
            }
        }

        /**
         * A null name or cause omits that condition, so removeWhere(null, cause) matches every
         * action of one settings file.
         */
        private Where removeWhere(String name, T73File cause) {
            Where where = new Where();
            if (name != null) {
                where.append(ct_name.eq(name));
            }
            if (cause != null) {
                where.append(ct_cause.eq(cause.getPath()));
            }
            return where;
        }

        /**
         * The folder is not known here, so the whole folder cache is cleared. The spurs keep their
         * entries; later lookups just query and find nothing.
         */
        boolean remove(String name, T73File cause) {
            rdbUpdated = true;

            clearCache(null, cause);

            try {
                T73.t73rdb_cluster.deleteFrom(this.rdbTable, removeWhere(name, cause));
                return true;
            } catch (SQLException ex) {
                T73RDB.printSQLError(System.err, getClass() + ".remove()", ex);
                return false;
            }
        }

        /**
         * Selects name, context, option and cause, skipping rows with fewer than four fields. The
         * context is decoded the reverse way register encoded it, and the action is re-parsed with
         * the stored cause path. A failing row is printed and skipped without losing the others.
         */
        private List<T73Action> retrieveData(Where conditions, OrderBy order) throws SQLException {
            List<T73Action> acts = new ArrayList<>();
            for (List<String> r : T73.t73rdb_cluster.select(
                    new Fields(
                            ct_name,
                            ct_context,
                            ct_opt,
                            ct_cause),
                    new From(this.rdbTable),
                    conditions,
                    order
            )) {
                if (r.size() < 4) {
                    continue;
                }
                try {
                    UTLF u;
                    try (Reader rdr = new StringReader(new String(Base64.decode(r.get(1)), IOUtility.CS_UTF8))) {
                        u = new UTLF(rdr);
                    }
                    T73Action act
                            = T73Action.parseAction(
                                    r.get(0),
                                    u.getContentDict(),
                                    new T73File(r.get(3))
                            );
                    if (act != null) {
                        acts.add(act);
                    }
                } catch (UTLFException | IOException ex) {
                    System.err.println(ex);
                }
            }
            return acts;
        }

        /**
         * Results are ordered by name then cause and cached. The caller gets a copy, so additions
         * made by retrieveByFolder never reach the cache. On SQL failure an empty list is returned
         * and nothing is cached.
         */
        private List<T73Action> retrieveByFolderOne(T73File folder) {
            if (!folderSpur.exists(folder)) {
                return new ArrayList<>();
            }
            Map<T73File, List<T73Action>> cache = byFolderCache;
            List<T73Action> acts = cache.get(folder);
            if (acts == null) {
                try {
                    acts = retrieveData(
                            new Where(ct_folder.eq(folder.getPath())),
                            new OrderBy(ct_name, ct_cause)
                    );
                } catch (SQLException ex) {
                    T73RDB.printSQLError(System.err, getClass() + ".retrievebyFolderOne()", ex);
                    return new ArrayList<>();
                }
                cache.put(folder, acts.isEmpty() ? emptyActions : acts);
            }
            return new ArrayList<>(acts);
        }

        /**
         * Starts with the folder's own actions, then climbs through parents while they are valid,
         * adding only ancestor actions whose subfolder flag is true. Example: for /a/b, all
         * actions of /a/b plus flagged actions of /a and any further valid ancestors.
         */
        List<T73Action> retrieveByFolder(T73File folder) {
            List<T73Action> acts = retrieveByFolderOne(folder);
            while ((folder = folder.getParentT73File()).isValid()) {
                for (T73Action act : retrieveByFolderOne(folder)) {
                    if (act.processSubFolder.isTrue()) {
                        acts.add(act);
                    }
                }

            }
            return acts;
        }

        /**
         * Same spur, cache and copy pattern as retrieveByFolderOne, keyed by cause path and
         * ordered by folder.
         */
        @Override
        List<T73Action> retrieveByCause(T73File cause) {
            if (!causeSpur.exists(cause)) {
                return new ArrayList<>();
            }
            Map<T73File, List<T73Action>> cache = byCauseCache;
            List<T73Action> acts = cache.get(cause);
            if (acts == null) {
                try {
                    acts = retrieveData(
                            new Where(ct_cause.eq(cause.getPath())),
                            new OrderBy(ct_folder)
                    );
                } catch (SQLException ex) {
                    T73RDB.printSQLError(System.err, getClass() + ".retrieveByCause()", ex);
                    return new ArrayList<>();
                }
                cache.put(cause, acts.isEmpty() ? emptyActions : acts);
            }
            return new ArrayList<>(acts);
        }

        /**
         * Reads every row and rebuilds both caches from scratch, then resets each spur to exactly
         * the keys found. On SQL failure an empty list is returned and the existing caches and
         * spurs are left as they were.
         */
        @Override
        List<T73Action> retrieveAll() {
            List<T73Action> psData = null;
            try {
                psData = retrieveData(null, new OrderBy(ct_folder, ct_cause));

                T73FileToList<T73Action> by_folder = new T73FileToList<>();
                T73FileToList<T73Action> by_cause = new T73FileToList<>();

                for (T73Action psd : psData) {
                    by_folder.add(psd.getFolder(), psd);
                    by_cause.add(psd.getCause(), psd);
                }
                byFolderCache = Collections.synchronizedMap(by_folder);
                // Copying keys from a synchronised map's view requires holding the map's own lock.
                synchronized (byFolderCache) {
                    folderSpur.set(new HashSet<>(byFolderCache.keySet()));
                }
                byCauseCache = Collections.synchronizedMap(by_cause);
                synchronized (byCauseCache) {
                    causeSpur.set(new HashSet<>(byCauseCache.keySet()));
                }
                return new ArrayList<>(psData);
            } catch (SQLException ex) {
                T73RDB.printSQLError(System.err, getClass() + ".retrieveAll()", ex);
            }
            return new ArrayList<>();
        }

    }
}
