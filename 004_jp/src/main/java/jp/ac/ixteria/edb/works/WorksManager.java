package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;

/**
 * 業績評価の管理クラス(基底クラス)
 *
 * It holds the EDB, the evaluated term (a run of years), the graph configuration and the
 * successor relations between organizations, and it is the worker pool the retrievers and
 * strata use. Periods are handled by the month: a month starts at day 0 and ends at day 99, and
 * the first and last month of a year are written as month 0 and month 99, so back-to-back
 * periods differ by one in their intValue.
 */
public abstract class WorksManager extends TaskWorkers {

    /**
     * 業績本体の生成
     *
     * @param <B> 業績本体のクラス
     */
    @FunctionalInterface
    public interface WorksBodyCreator<B extends WorksBody> {
        /**
         * Returns the body for eid over period, or null when there is none to list.
         */
        B create(WorksManager mgr, EdbEID eid, EdbDate2 period);
    }

    private EDB edb;

    public void setEDB(EDB ec) {
        edb = ec;
    }

    public EDB getEDB() {
        return edb;
    }

    /**
     * Until setTerm is called, the period runs from DATE_MIN to DATE_MAX and years is 0.
     */
    private EdbDate2 period = new EdbDate2(EdbDate.DATE_MIN, EdbDate.DATE_MAX);
    private int years = 0;

    /**
     * 評価期間を年単位で設定します。
     *
     * @param from 最初の年
     * @param to 最後の年 (この年を含む)
     * @param fiscal 年度 (4月〜翌3月) なら true、暦年なら false
     */
    public void setTerm(int from, int to, boolean fiscal) {
        // Both ends count, so 2019 to 2021 gives 3. A to before from gives 0 or less.
        years = to - from + 1;
        if (fiscal) {
            // Runs from the start of the first year to the end of the last one, so fiscal 2019 to
            // 2020 covers two April-to-March years.
            period = new EdbDate2(EdbDate2.createFiscalYear(from).getDateFrom(), EdbDate2.createFiscalYear(to).getDateTo());
        } else {
            period = new EdbDate2(EdbDate2.createCivilYear(from).getDateFrom(), EdbDate2.createCivilYear(to).getDateTo());
        }
    }

    /**
     * 評価期間を取得します。
     *
     * @return 期間
     */
    public EdbDate2 getPeriod() {
        return period;
    }

    /**
     * 評価期間の年数を取得します。
     *
     * @return 年数
     */
    public int getYears() {
        return years;
    }

    /**
     * Rounds a date down to the start of its month, day 0; January becomes month 0, the start of
     * the year. For example 20200415 gives 20200400 and 20210110 gives 20210000.
     */
    public EdbDate dateFloor(EdbDate d) {
        int y = d.year();
        int m = d.month();
        // Months 1 and below all become month 0.
        if (m <= 1) {
            m = 0;
        }
        return new EdbDate(y, m, 0);
    }

    /**
     * Rounds a date up to the end of its month, day 99; December becomes month 99, the end of the
     * year. For example 20200315 gives 20200399 and 20201231 gives 20209999.
     */
    public EdbDate dateCeil(EdbDate d) {
        int y = d.year();
        int m = d.month();
        // Months 12 and above all become month 99.
        if (m >= 12) {
            m = 99;
        }
        return new EdbDate(y, m, 99);
    }

    /**
     * Widens a period to whole months. An empty period is returned as it is, and a null period
     * stays null.
     */
    public EdbDate2 periodExpand(EdbDate2 p) {
        if (p == null || p.isEmpty()) {
            return p;
        }
        return new EdbDate2(dateFloor(p.getDateFrom()), dateCeil(p.getDateTo()));
    }

    /**
     * Counts the months of a period, both end months included: a fiscal year gives 12, June to
     * October 5. A null or empty period gives 0.
     */
    public double periodToMonths(EdbDate2 p) {
        if (p == null || p.isEmpty()) {
            return 0;
        }
        EdbDate f = dateFloor(p.getDateFrom());
        EdbDate t = dateCeil(p.getDateTo());
        // Months 0 and 99 are clamped back to 1 and 12 before counting. June to October 2020 gives
        // 0*12 + 10 - 6 + 1 = 5, and April 2019 to March 2020 gives 12 + 3 - 4 + 1 = 12.
        int fm = Math.min(Math.max(f.month(), 1), 12);
        int tm = Math.min(Math.max(t.month(), 1), 12);
        int months = (t.year() - f.year()) * 12 + tm - fm + 1;
        // A period ending before it starts gives 0, not a negative count.
        return months > 0 ? months : 0;
    }

    /**
     * 期間の表示内容を作成します。
     *
     * @param p 期間
     * @param fmt 出力フォーマット (表示内容はどのフォーマットにも同じテキスト)
     * @param base 基準期間: この外側にある端点は表示せず、開いた端として扱います
     * @return 表示内容 (例: 2019年4月〜2021年3月)
     */
    public EdbDoc.Content createPeriodContent(EdbDate2 p, WorksPage.FMT fmt, EdbDate2 base) {
        if (p == null) {
            return EdbDoc.Text.Blank;
        }
        StringBuilder sb = new StringBuilder();
        EdbDate f = p.getDateFrom();
        // An end outside base is left out as an open end. With base starting April 2019, a period
        // from October 2018 to March 2021 prints as "〜2021年3月".
        if (base == null || f.compareTo(base.getDateFrom()) >= 0) {
            sb.append(f.toText(EdbDate.FMT.ja_YM));
        }
        sb.append("〜");
        EdbDate t = p.getDateTo();
        if (base == null || t.compareTo(base.getDateTo()) <= 0) {
            sb.append(t.toText(EdbDate.FMT.ja_YM));
        }
        return new EdbDoc.Text(sb);
    }

    private WorksGraph.Config grapher;

    public void setGrapher(WorksGraph.Config config) {
        grapher = config;
    }

    public WorksGraph.Config getGrapher() {
        return grapher;
    }

    /**
     * successor EID → (predecessor EID → 前身組織の WorksStratum)
     */
    private final Map<EdbEID, Map<EdbEID, WorksStratum<? extends WorksBody, ? extends WorksBody>>> m_predecessors
            = Collections.synchronizedMap(new HashMap<>());

    /**
     * 後継組織を登録します。ws は successor の前身組織として、successor の buddy になります。
     */
    public void registSuccessor(WorksStratum<? extends WorksBody, ? extends WorksBody> ws, EdbEID successor) {
        synchronized (m_predecessors) {
            // The inner LinkedHashMap keeps registration order. Registering the same predecessor
            // EID again replaces its stratum but keeps its place.
            m_predecessors.computeIfAbsent(successor, k -> new LinkedHashMap<>()).put(ws.eid(), ws);
        }
    }

    /**
     * Returns the EIDs of the organizations registered with eid as their successor, in the order
     * they were registered; none gives an empty list.
     */
    public List<EdbEID> getBuddies(EdbEID eid) {
        synchronized (m_predecessors) {
            Map<EdbEID, WorksStratum<? extends WorksBody, ? extends WorksBody>> m = m_predecessors.get(eid);
            // Returns a copy, so a caller can change it without touching the registry.
            return m != null ? new ArrayList<>(m.keySet()) : new ArrayList<>();
        }
    }

    /**
     * Returns the stratum of the predecessor beid registered for the successor eid, or null.
     */
    public WorksStratum<? extends WorksBody, ? extends WorksBody> getPredecessor(EdbEID eid, EdbEID beid) {
        synchronized (m_predecessors) {
            Map<EdbEID, WorksStratum<? extends WorksBody, ? extends WorksBody>> m = m_predecessors.get(eid);
            return m != null ? m.get(beid) : null;
        }
    }

    /**
     * 評価から除外するかどうか
     */
    public abstract boolean isOmitted(EdbEIDHolder eh);

    /**
     * ページのヘッダを作成します。
     */
    public abstract EdbDoc.Content createHTMLHeader(WorksPage page, String title);

    /**
     * ページのフッタを作成します。
     */
    public abstract EdbDoc.Content createHTMLFooter(WorksPage page);
}
