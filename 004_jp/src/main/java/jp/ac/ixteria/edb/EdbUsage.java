package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.MLText;

/**
 * EdbUsageクラスは拡張データベース(EDB)データの属性項目の入力状態の定義するクラス
 */
public final class EdbUsage implements Comparable<EdbUsage> {

    /** 定義数(unknownを含む) */
    private static final int NUMBER_OF_USAGE = 5;

    /** xml用unknown定義文字列 */
    static final String XML_UNKNOWN = "unknown";
    /** xml用unused定義文字列 */
    static final String XML_UNUSED = "unused";
    /** xml用optional定義文字列 */
    static final String XML_OPTIONAL = "optional";
    /** xml用preferred定義文字列 */
    static final String XML_PREFERRED = "preferred";
    /** xml用required定義文字列 */
    static final String XML_REQUIRED = "required";

    /** unknown入力状態 */
    public static final EdbUsage UNKNOWN = new EdbUsage(0,XML_UNKNOWN,new MLText("不明","unknown"));
    /** unused入力状態 */
    public static final EdbUsage UNUSED = new EdbUsage(1,XML_UNUSED,new MLText("不用","unused"));
    /** optional入力状態 */
    public static final EdbUsage OPTIONAL = new EdbUsage(2,XML_OPTIONAL,new MLText("任意","optional"));
    /** preferred入力状態 */
    public static final EdbUsage PREFERRED = new EdbUsage(3,XML_PREFERRED,new MLText("推奨","preferred"));
    /** required入力状態 */
    public static final EdbUsage REQUIRED = new EdbUsage(4,XML_REQUIRED,new MLText("必須","required"));

    /** 入力状態一覧 */
    private static final EdbUsage[] usages = {UNKNOWN,UNUSED,OPTIONAL,PREFERRED,REQUIRED};

    /** 入力状態値 */
    private final int usage;

    /** XML表記文字列 */
    private final String xml;

    /** 多言語表記文字列 */
    private final MLText mlt;

    /**
     * コンストラクタ
     * @param u usage値
     * @param x xml表記文字列
     * @param m 多言語表記文字列
     */
    private EdbUsage(int u,String x,MLText m) {
        usage = u;
        xml = x;
        mlt = m;
    }

    /**
     * XML表記文字列から入力状態を認識する
     * @param us xml入力状態値
     * @return 入力状態
     */
    static EdbUsage parse(String us) {
        // Matching is exact and case-sensitive, and equals on a null argument returns false, so
        // null or unrecognised XML text gives UNKNOWN.
        for (EdbUsage u : usages) {
            if (u.xml.equals(us)) return u;
        }
        return UNKNOWN;
    }

    /**
     * 入力状態の定義値同士の比較
     * @param u 比較対象(null可能)
     * @return difference
     */
    @Override
    public int compareTo(EdbUsage u) {
        // Null sorts below every usage.
        if (u == null) return 1;
        // The subtraction cannot overflow because usage values only run from 0 to 4, so ordering
        // follows strictness: for example, REQUIRED minus OPTIONAL is 4 - 2 = 2.
        return this.usage - u.usage;
    }

    /**
     * 入力状態の名前を返す
     * @return 入力状態名
     */
    @Override
    public String toString() {return mlt.get();}

    /**
     * 入力状態が有効かどうか
     * @return 有効ならtrue
     */
    public boolean isValid() {
        // UNKNOWN (0) is excluded, so only the four defined states count as valid.
        return 0 < usage && usage < NUMBER_OF_USAGE;
    }

    /**
     * 入力状態のXML表記文字列を返す．
     * @return XML表記文字列
     */
    String getXMLString() {return xml;}

    /**
     * 入力状態の多言語表記文字列を返す
     * @return 多言語表記文字列
     */
    public MLText getMLName() {return mlt;}
}
