/*
 * Describes one statistic column with a name, a description, a free-text detail, a source and
 * attributes. A column can hang under an upper column: it then takes a dotted full name built from
 * the chain and inherits the upper column's source when it has none. Each column renders as a
 * four-cell table row. createDescriptionTable gathers the rows from several column arrays under
 * one shared header row.
 */
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.EdbDoc.AttributeSpi;
import jp.ac.ixteria.edb.EdbDoc.CT;
import jp.ac.ixteria.edb.EdbDoc.Container;
import jp.ac.ixteria.edb.EdbDoc.Content;

/**
 * 業績評価の統計量を記述するクラス
 */
public class WorksColumn {

    /**
     * Parent in a name chain: a column "b" under "A" under "X" has the full name "X.A.b".
     */
    private WorksColumn upper = null;

    public WorksColumn getUpper() {
        return upper;
    }

    private String name = "";

    public String getName() {
        return name;
    }

    public String getFullName() {
        return upper != null ? (upper.getFullName() + "." + name) : name;
    }
    private String source;

    /**
     * Walks up the chain until a column with valid source text is found; the top column's source
     * is returned as it is, even when invalid.
     */
    public String getSource() {
        return !TextUtility.textIsValid(source) && upper != null ? upper.getSource() : source;
    }
    private String description = "";

    public String getDescription() {
        return this.description;
    }
    private StringBuilder detail = new StringBuilder();

    public CharSequence getDetail() {
        return this.detail;
    }

    /**
     * A single string is appended with no separator, e.g. "x" then addDetail("c") gives "xc".
     */
    public WorksColumn addDetail(String s) {
        this.detail.append(s);
        return this;
    }

    /**
     * Called with two or more strings, each is put on its own line, with a newline first whenever
     * detail is already non-empty: "x" then ("a", "b") gives "x\na\nb".
     */
    public WorksColumn addDetail(String... ss) {
        for (String s : ss) {
            if (TextUtility.textIsValid(this.detail)) {
                this.detail.append("\n");
            }
            this.detail.append(s);
        }
        return this;
    }
    ArrayList<Attribute> attributes = new ArrayList<>();

    /**
     * Returns a new array, so changing it does not change the column's list.
     */
    public Attribute[] getAttributes() {
        return attributes.toArray(new Attribute[]{});
    }

    /**
     * 統計量を記述するクラスを構築します。
     *
     * @param u 上位クラス
     * @param n 名前
     * @param d 説明
     * @param s 情報源
     */
    public WorksColumn(WorksColumn u, String n, String d, String s) {
        this.upper = u;
        this.name = n;
        this.description = d;
        this.source = s;
    }

    /**
     * 統計量を記述するクラスを構築します。
     *
     * @param u 上位クラス
     * @param n 名前
     * @param d 説明
     * @param s 情報源
     * @param attrs 属性
     */
    public WorksColumn(WorksColumn u, String n, String d, String s, Attribute... attrs) {
        this(u, n, d, s);
        for (Attribute o : attrs) {
            this.attributes.add(o);
        }
    }

    /**
     * 統計量を記述するクラスを構築します。
     *
     * @param n 名前
     * @param d 説明
     * @param s 情報源
     * @param attrs 属性
     */
    public WorksColumn(String n, String d, String s, Attribute... attrs) {
        // Builds a top-level column with no upper column.
        this(null, n, d, s, attrs);
    }

    /**
     * 統計量記述のテーブル行コンテントを構築します。
     *
     * @return コンテント
     */
    public Content createDescription() {
        return EdbDoc.createTableRow()
                .add(
                        EdbDoc.createCell(getFullName(), new AttributeSpi[]{EdbDoc.CellType.Header}),
                        EdbDoc.createCell(description),
                        EdbDoc.createCell(detail, new AttributeSpi[]{EdbDoc.TextSize.p80}),
                        EdbDoc.createCell(getSource())
                );
    }

    public static Content createDescriptionHeader() {
        return EdbDoc.createTableRow()
                .add(EdbDoc.createCell("名前"),
                        EdbDoc.createCell("説明"),
                        EdbDoc.createCell("説明（詳細）"),
                        EdbDoc.createCell("情報源")
                );
    }

    /**
     * 統計量表のコンテントを作成します。
     *
     * @param title タイトル
     * @param worksColumns 統計量記述データ(複数可能にしてある: 可変長引数)
     * @return コンテント
     */
    public static Content createDescriptionTable(String title, WorksColumn[]... worksColumns) {
        Container body = EdbDoc.createTableBody();
        for (WorksColumn[] columns : worksColumns) {
            if (columns != null) {
                for (WorksColumn wc : columns) {
                    body.add(wc.createDescription());
                }
            }
        }
        return EdbDoc.createTable().add(
                EdbDoc.createTableTitle(title),
                createDescriptionHeader().enclosedBy(CT.TableHead),
                body
        );
    }
}
