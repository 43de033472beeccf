package jp.ac.ixteria.db.logistics.fa;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;

import jp.ac.ixteria.db.logistics.FA;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * 【科研利用システム】予算情報ハンドラ
 *
 */
public class Budget extends Logistics.UTLFHandler {
    /**
     * identifier handler
     */
    public static final FA.BIDHandler idHandler = new FA.BIDHandler();

    /**
     * 木の中の経路 財源
     */
    public static final UPath Path_SourceCode = new UPath("財源");
    /**
     * 木の中の経路 財源 名称
     */
    public static final UPath Path_SourceName = new UPath("財源", "名称");
    /**
     * 木の中の経路 予算年度
     */
    public static final UPath Path_FiscalYear = new UPath("予算年度");
    /**
     * 木の中の経路 プロジェクト
     */
    public static final UPath Path_ProjectCode = new UPath("プロジェクト");
    /**
     * 木の中の経路 プロジェクト 名称
     */
    public static final UPath Path_ProjectName = new UPath("プロジェクト", "名称");
    /**
     * 木の中の経路 代表者
     */
    public static final UPath Path_ExecutorCode = new UPath("代表者");
    /**
     * 木の中の経路 代表者 名称
     */
    public static final UPath Path_ExecutorName = new UPath("代表者", "名称");
    /**
     * 木の中の経路 予算 当初額
     */
    public static final UPath Path_BeginAmount = new UPath("予算", "当初額");

    /**
     * コンストラクタ
     *
     * @param u UTLFインスタンス
     * @param log PrintWriterログ
     */
    public Budget(UTLF u, final PrintWriter log) {
        super(u, log);
    }

    /**
     * Codes that count as indirect-cost sources. Matching is exact string equality, so a code with
     * padding or a different number of digits is not recognised.
     */
    private static HashSet<String> indirectSourceCodes = new HashSet<>(Arrays.asList(
            "1052500",
            "1053500",
            "1053600"
    ));

    /**
     * 間接経費財源か調べる
     *
     * @param source 財源コード
     * @return 判定結果
     */
    public static boolean isIndirectSource(final String source) {
        // A null source returns false here, because HashSet accepts a null lookup and the set
        // holds no null.
        return indirectSourceCodes.contains(source);
    }
}
