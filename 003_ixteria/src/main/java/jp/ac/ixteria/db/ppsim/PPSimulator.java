/*
 * Projects staffing of one organization over a sorted set of dates. From today on, it schedules
 * promotions, move-outs and anonymous hires so that each job-kind total stays at the level seen on
 * the last past date, within the point budget. execute builds one State per date. calculateStates
 * fills each State from the organization's base, added and reserved points and from every person's
 * history and pending scheduled change at that date. promote and moveOut add scheduled changes to
 * the shared PPSimBase or new persons to the shared map, and execute then recalculates the current
 * and later states so the next decision sees the updated budget and totals.
 */
package jp.ac.ixteria.db.ppsim;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;

public class PPSimulator {
    PPSimBase ppsim;
    PPSimOrganization organization;
    /**
     * Accepts only histories matching this organization's affiliation and cluster; built once in
     * the constructor and used by every total and candidate search.
     */
    PPSimCommon.PPSimOrganizationFilter organizationFilter;
    /**
     * Same map object the caller passed in; promote adds anonymous persons to it, so the caller
     * sees them after execute.
     */
    Map<UTLFId,PPSimPerson> m_persons;

    /**
     * 自動昇任モード
     */
    public static enum PromoteMode {
        PromoteNothing,
        PromoteImmediately,
        PromoteStandardYears,
        PromoteStandardYearsOrMoveOut,
        PromoteStandardYearsOrMoveInOut,
    }

    /**
     * Maps a text name to a mode. An unknown name is reported on standard error and falls back to
     * PromoteNothing, while a null name makes the String switch throw NullPointerException.
     */
    static PromoteMode parsePromoteMode(String mode) {
        switch(mode) {
        case "Nothing":
            return PromoteMode.PromoteNothing;
        case "Immediately":
            return PromoteMode.PromoteImmediately;
        case "StandardYears":
            return PromoteMode.PromoteStandardYears;
        case "StandardYearsOrMoveOut":
            return PromoteMode.PromoteStandardYearsOrMoveOut;
        case "StandardYearsOrMoveInOut":
            return PromoteMode.PromoteStandardYearsOrMoveInOut;
        default:
            System.err.println("Unknown PromotionMoe: " + mode);
        }
        return PromoteMode.PromoteNothing;
    }
    
    /**
     * パラメタ
     */
    public static class SimParams {
        /**
         * Dates to simulate, in ascending order; execute needs at least one, since first() throws
         * NoSuchElementException on an empty set.
         */
        public TreeSet<UDate> s_dates = new TreeSet<>();
        /**
         * Years in the lower job kind before a promotion may happen; promote turns them into whole
         * months by truncation, so 4.6 becomes 55 months and 5.8 becomes 69.
         */
        double promotion2to1years = 7.0;
        double promotion3to2years = 4.6;
        double promotion4to3years = 5.8;
        /**
         * Move-out thresholds are 1.5 times the promotion years, fixed when the object is created,
         * so later changes to the promotion fields do not change them; 7.0 gives 10.5 years, i.e.
         * 126 months.
         */
        double abandon2to1years = promotion2to1years * 1.5;
        double abandon3to2years = promotion3to2years * 1.5;
        double abandon4to3years = promotion4to3years * 1.5;

        /**
         * execute adds one here for each anonymous hire at that level; the counters are never
         * reset, so reusing one SimParams across runs accumulates them.
         */
        public int moveIn1 = 0;
        public int moveIn2 = 0;
        public int moveIn3 = 0;
        public int moveIn4 = 0;

        /**
         * Counts of people scheduled to leave per level, increased by the value moveOut returns.
         */
        public int moveOut1 = 0;
        public int moveOut2 = 0;
        public int moveOut3 = 0;
        public int moveOut4 = 0;
    }

    /**
     * コンストラクタ
     */
    public PPSimulator(PPSimBase pp, PPSimOrganization org, Map<UTLFId,PPSimPerson> m_p) {
        this.ppsim = pp;
        this.organization = org;
        this.organizationFilter = new PPSimCommon.PPSimOrganizationFilter(
            organization.getAffiliation1(),
            organization.getCluster()
        );
        this.m_persons = m_p;
    }

    /**
     * 各時点での状態
     */
    class State {
        UDate date;
        double basePoint = 0.0;
        double addPoint = 0.0;
        double reservedPoint = 0.0;
        double usedPoint = 0.0;
        /**
         * Per-level totals summed from each counted history's JobKindPoint shares; pJobAll is
         * their sum and is set at the end of calculateStates.
         */
        double pJob1 = 0.0;
        double pJob2 = 0.0;
        double pJob3 = 0.0;
        double pJob4 = 0.0;
        double pJobAll = 0.0;

        double remainPoint() {
            // Rounds the balance to two decimals, e.g. 10 + 0.5 - 1 - 3.123 = 6.377 gives
            // round(637.7) = 638, so 6.38; promote compares this rounded value against costs.
            return Math.round((basePoint + addPoint - reservedPoint - usedPoint) * 100.0) / 100.0;
        }

        /**
         * Charges one history's point to usedPoint and adds its per-level shares; pJobAll is left
         * for the caller to recompute.
         */
        void addJKP(PPSimCommon.JobKindPoint jkp) {
            usedPoint += jkp.point;
            pJob1 += jkp.pJob1;
            pJob2 += jkp.pJob2;
            pJob3 += jkp.pJob3;
            pJob4 += jkp.pJob4;
        }
    }

    /**
     * Recomputes every state dated on or after fromDate from scratch, leaving earlier ones
     * untouched. execute calls it after each change with the current date so the change also
     * reaches all later dates.
     */
    private void calculateStates(State[] states, UDate fromDate) {
        //基本ポイント・付加ポイント
        for (int idx = 0; idx < states.length; ++idx) {
            UDate date = states[idx].date;
            if (date.compareTo(fromDate) >= 0) {
                State stat = states[idx];

                stat.basePoint = organization.getBasePoint(ppsim, date);
                stat.addPoint = organization.getAddPoint(ppsim, date, m_persons);
                stat.reservedPoint = organization.getReservedPoint(ppsim, date);
                // Reset before summing; otherwise each recalculation would add the same histories
                // again.
                stat.pJobAll = stat.pJob4 = stat.pJob3 = stat.pJob2 = stat.pJob1 = stat.usedPoint = 0.0;
                //任命
                for (PPSimPerson person: m_persons.values()) {
                    PPSimPerson.History history = person.findHistoryScheduledAt(ppsim, date);
                    // Only histories in this organization that count as employees are charged.
                    if (history != null && organizationFilter.test(history) && history.isEmployee(ppsim)) {
                        if (history.jkp != null)
                            stat.addJKP(history.jkp);
                    }
                }

                //予約
                for (PPSimScheduled sch: ppsim.getScheduledList(null)) {
                    // Pending scheduled changes are charged only for dates strictly after TODAY
                    // and within their period, using the history applyScheduled returns for this
                    // date; the employee check is not applied here.
                    if (PPSimCommon.TODAY.compareTo(date) < 0 && sch.periodIncludes(date)) {
                        PPSimPerson.History history = sch.applyScheduled(ppsim, date);
                        if (history != null && organizationFilter.test(history)) 
                            if (history.jkp != null)
                                stat.addJKP(history.jkp);
                    }
                }
                //職種の集計
                stat.pJobAll = stat.pJob1 + stat.pJob2 + stat.pJob3 + stat.pJob4;
            }
        }
    }

    /**
     * Matches a history whose job name or, failing that, job kind equals the point entry's name;
     * texts that fail textIsValid are not compared.
     */
    static class HistoryFilter implements Predicate<PPSimPerson.History> {
        PPSimCommon.JobKindPoint jkp;

        HistoryFilter(PPSimCommon.JobKindPoint p) {
            jkp = p;
        }

        @Override
        public boolean test(PPSimPerson.History history) {
            if (TextUtility.textIsValid(history.v_jobname) && jkp.name.equals(history.v_jobname))
                return true;
            if (TextUtility.textIsValid(history.v_jobkind) && jkp.name.equals(history.v_jobkind))
                return true;
            return false;
        }
    }

    /**
     * Schedules a move-out, a scheduled change with a null target name, for every person in this
     * organization currently in src whose earliest appointment to src lies at least abandonYears
     * before the state date, and returns how many. A null src does nothing and returns 0. Unlike
     * promote, it does not check the point budget.
     */
    private int moveOut(State cState, PPSimCommon.JobKindPoint src, double abandonYears) {
        int out = 0;
        if (src != null) {
            HistoryFilter historyFilter = new HistoryFilter(src);
            PPSimPerson.History eldestHistory = null;
            UDate eldestDate = null;
            for (PPSimPerson person: m_persons.values()) {
                PPSimPerson.History hist = person.findHistoryScheduledAt(ppsim, cState.date);
                if (hist == null || hist.jkp == null) //任命なし、又は、ポイント未対応
                    continue;
                if (!organizationFilter.test(hist)) //所属外
                    continue;
                if (!historyFilter.test(hist)) //職種不一致
                    continue;
                UDate d = person.getEarliestAppDate(ppsim, historyFilter.jkp);
                // The threshold is truncated to whole months: 6.9 years gives 82 months, so
                // someone first appointed 82 months before the date qualifies.
                if (d == null || d.plusMonths((long)(abandonYears * 12)).compareTo(cState.date) > 0) //条件年限未達
                    continue;
                PPSimScheduled sch = new PPSimScheduled(ppsim, hist, cState.date, null);
                ppsim.addScheduled(person.utlfid, sch);
                System.err.println("\tPPSimulate.promote: (" + TextUtility.textFromReal3g(2, cState.remainPoint()) + ") 転出 " + sch.print());
                ++out;
            }
        }
        return out;
    }
        
    /**
     * With a src, it picks the matching person in this organization with the earliest appointment
     * to src who fits the budget, and schedules a change to dst if the year limit allows. Without
     * a src, it adds an anonymous person directly in dst if dst.point fits. Returns whether
     * anything was added.
     */
    private boolean promote(State cState, PPSimCommon.JobKindPoint dst, PPSimCommon.JobKindPoint src, double promYears) {
        boolean changed = false;
        if (src != null) {
            PPSimPerson.History history = null;
            HistoryFilter historyFilter = new HistoryFilter(src);
            PPSimPerson.History eldestHistory = null;
            UDate eldestDate = null;
            for (PPSimPerson person: m_persons.values()) {
                PPSimPerson.History hist = person.findHistoryScheduledAt(ppsim, cState.date);
                if (hist == null || hist.jkp == null) //任命なし、又は、ポイント未対応
                    continue;
                if (!organizationFilter.test(hist)) //所属外
                    continue;
                if (!historyFilter.test(hist)) //職種不一致
                    continue;
                UDate d = person.getEarliestAppDate(ppsim, historyFilter.jkp);
                if (d == null) //人員／年限未設定
                    continue;
                // The move costs the point difference between the two kinds plus what the
                // organization charges for this person at the date; e.g. with 2.0 remaining, dst
                // 1.5, src 1.0 and person 0.3, it needs 0.8, so the person qualifies.
                if (cState.remainPoint() >= dst.point - src.point + organization.getAddPointByPerson(ppsim, cState.date, person)) { //次職種ポイントあり
                    // The strict comparison keeps the first one found among equal dates, so ties
                    // depend on the map's iteration order.
                    if (eldestDate == null || eldestDate.compareTo(d) > 0) {
                        eldestHistory = hist;
                        eldestDate = d;
                    }
                }
            }
            history = eldestHistory;
            if (history == null) //該当者なし
                ;
            else if (promYears <= 0.0 || history.person.getEarliestAppDate(ppsim, src).plusMonths((long)(promYears * 12)).compareTo(cState.date) <= 0) {
                PPSimScheduled sch = new PPSimScheduled(ppsim, history, cState.date, dst.name);
                ppsim.addScheduled(history.person.utlfid, sch);
                System.err.println("\tPPSimulate.promote: (" + TextUtility.textFromReal3g(2, cState.remainPoint()) + ") " + sch.print());
                changed = true;
            }
        } else {
            // Anonymous hire: only the full dst.point is compared, with no per-person added
            // points.
            if (cState.remainPoint() >= dst.point) {
                PPSimPerson newPerson = PPSimPerson.createAnonymousPerson();
                newPerson.addHistory(newPerson.createHistory(ppsim, organization, cState.date, dst));
                // Put into the shared map so calculateStates counts the new person at this and
                // later dates.
                m_persons.put(newPerson.getID(), newPerson);
                System.err.println("\tPPSimulate.promote: (" + TextUtility.textFromReal3g(2, cState.remainPoint()) + ") " + cState.date.getText() + ", " + organization.getAffiliation1() + ", " + organization.getCluster() + ", " + dst.name);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * メイン実行手順
     */
    public void execute(PromoteMode pmode, SimParams params) {
        System.err.println("PPSimulate.execute: " + pmode);
        ArrayList<State> l_states = new ArrayList<>();
        for (UDate date: params.s_dates) {
            State state = new State();
            state.date = date;
            l_states.add(state);
        }
        State[] states = l_states.toArray(new State[0]);
        // Computes all states once before any decision is made.
        calculateStates(states, params.s_dates.first());

        //昇任
        State refState = states[0];
        // States before TODAY only advance refState, so refState ends as the last past state, and
        // its totals become the targets for every later date. If no date precedes TODAY, states[0]
        // itself is the reference.
        for (int idx = 0; idx < states.length; ++idx) {
            if (states[idx].date.compareTo(PPSimCommon.TODAY) < 0) {
                refState = states[idx]; //現時点の状態は昇任をしたことにする
                continue;
            }
            State cState = states[idx];
            int num = 0;
            // Each promotion or hire is followed by recalculation from the current date, so the
            // loop conditions and remaining points reflect it before the next attempt.
            switch (pmode) {
            // Fills shortfalls top-down with no year limit: level 1 from 2, 2 from 3, 3 from 4,
            // then anonymous level-4 hires until the overall total reaches the reference. Each
            // loop stops as soon as promote fails.
            case PromoteImmediately: //ひとまず空くと代わる式
                while (cState.pJob1 < refState.pJob1) { //職種１が空いたので職種２が昇格
                    if (promote(cState, ppsim.JKP1, ppsim.JKP2, 0.0))
                        calculateStates(states, cState.date);
                    else
                        break;
                }
                while (cState.pJob2 < refState.pJob2) { //職種２が空いたので職種３が昇格
                    if (promote(cState, ppsim.JKP2, ppsim.JKP3, 0.0))
                        calculateStates(states, cState.date);
                    else
                        break;
                }
                while (cState.pJob3 < refState.pJob3) { //職種３が空いたので職種４が昇格
                    if (promote(cState, ppsim.JKP3, ppsim.JKP4, 0.0))
                        calculateStates(states, cState.date);
                    else
                        break;
                }
                //職種４が空いたので（無制限に）補充（登録されていなければ追加）
                while (cState.pJobAll < refState.pJobAll) {
                    if (promote(cState, ppsim.JKP4, null, 0)) {
                        params.moveIn4 += 1;
                        calculateStates(states, cState.date);
                    } else
                        break;
                }
                break;
            // No reference comparison here: each level promotes as long as promote succeeds, i.e.
            // while an eligible candidate meets the year limit and points remain, then hires at
            // level 4 while dst.point fits.
            case PromoteStandardYears: //標準年次にあわせて昇格・補充
                while (promote(cState, ppsim.JKP1, ppsim.JKP2, params.promotion2to1years)) //標準年限を満たすと昇格／補充
                    calculateStates(states, cState.date);
                while (promote(cState, ppsim.JKP2, ppsim.JKP3, params.promotion3to2years)) //標準年限を満たすと昇格／補充
                    calculateStates(states, cState.date);
                while (promote(cState, ppsim.JKP3, ppsim.JKP4, params.promotion4to3years)) //標準年限を満たすと昇格／補充
                    calculateStates(states, cState.date);
                while (promote(cState, ppsim.JKP4, null, 0.0)) { //補充
                    params.moveIn4 += 1;
                    calculateStates(states, cState.date);
                }
                break;
            // For each level, it first promotes upward to close the gap against the reference,
            // then moves out those past the abandon threshold, so a candidate gets the chance to
            // rise before being moved out. The overall shortfall is finally filled by level-4
            // hires.
            case PromoteStandardYearsOrMoveOut: //標準年次にあわせて昇格・転出
                while (cState.pJob1 < refState.pJob1) {
                    if (promote(cState, ppsim.JKP1, ppsim.JKP2, params.promotion2to1years)) //標準年限を満たすと昇格／補充
                        calculateStates(states, cState.date);
                    else
                        break;
                }
                if ((num = moveOut(cState, ppsim.JKP2, params.abandon2to1years)) > 0) { //標準年限を超過すると転出
                    params.moveOut2 += num;
                    calculateStates(states, cState.date);
                }
                while (cState.pJob2 < refState.pJob2) {
                    if (promote(cState, ppsim.JKP2, ppsim.JKP3, params.promotion3to2years)) { //標準年限を満たすと昇格／補充
                        calculateStates(states, cState.date);
                    } else
                        break;
                }
                if ((num = moveOut(cState, ppsim.JKP3, params.abandon3to2years)) > 0) { //標準年限を超過すると転出
                    params.moveOut3 += num;
                    calculateStates(states, cState.date);
                }
                while (cState.pJob3 < refState.pJob3) {
                    if (promote(cState, ppsim.JKP3, ppsim.JKP4, params.promotion4to3years)) { //標準年限を満たすと昇格／補充
                        calculateStates(states, cState.date);
                    } else
                        break;
                }
                if ((num = moveOut(cState, ppsim.JKP4, params.abandon4to3years)) > 0) { //標準年限を超過すると転出
                    params.moveOut4 += num;
                    calculateStates(states, cState.date);
                }
                while (cState.pJobAll < refState.pJobAll) {
                    if (promote(cState, ppsim.JKP4, null, 0)) { //補充
                        params.moveIn4 += 1;
                        calculateStates(states, cState.date);
                    } else
                        break;
                }
                break;
            // Same order as the previous mode, but when promotion cannot close a level's gap,
            // anonymous hires fill it directly at that level. The gap check runs before promote,
            // so no hire happens once the level is full.
            case PromoteStandardYearsOrMoveInOut: //標準年次にあわせて昇格・転入・転出
                while (cState.pJob1 < refState.pJob1) {
                    if (promote(cState, ppsim.JKP1, ppsim.JKP2, params.promotion2to1years)) //標準年限を満たすと昇格／補充
                        calculateStates(states, cState.date);
                    else
                        break;
                }
                while (cState.pJob1 < refState.pJob1 && promote(cState, ppsim.JKP1, null, 0.0)) {
                    params.moveIn1 += 1;
                    calculateStates(states, cState.date);
                }
                if ((num = moveOut(cState, ppsim.JKP2, params.abandon2to1years)) > 0) { //標準年限を超過すると転出
                    params.moveOut2 += num;
                    calculateStates(states, cState.date);
                }
                while (cState.pJob2 < refState.pJob2) {
                    if (promote(cState, ppsim.JKP2, ppsim.JKP3, params.promotion3to2years)) { //標準年限を満たすと昇格／補充
                        calculateStates(states, cState.date);
                    } else
                        break;
                }
                while (cState.pJob2 < refState.pJob2 && promote(cState, ppsim.JKP2, null, 0.0)) { //職種２が空いたので補充（登録されていなければ追加）
                    params.moveIn2 += 1;
                    calculateStates(states, cState.date);
                }
                if ((num = moveOut(cState, ppsim.JKP3, params.abandon3to2years)) > 0) { //標準年限を超過すると転出
                    params.moveOut3 += num;
                    calculateStates(states, cState.date);
                }
                while (cState.pJob3 < refState.pJob3) {
                    if (promote(cState, ppsim.JKP3, ppsim.JKP4, params.promotion4to3years)) { //標準年限を満たすと昇格／補充
                        calculateStates(states, cState.date);
                    } else
                        break;
                }
                while (cState.pJob3 < refState.pJob3 && promote(cState, ppsim.JKP3, null, 0.0)) {
                    params.moveIn3 += 1;
                    calculateStates(states, cState.date);
                }
                if ((num = moveOut(cState, ppsim.JKP4, params.abandon4to3years)) > 0) { //標準年限を超過すると転出
                    params.moveOut4 += num;
                    calculateStates(states, cState.date);
                }
                while (cState.pJobAll < refState.pJobAll) {
                    if (promote(cState, ppsim.JKP4, null, 0)) { //補充
                        params.moveIn4 += 1;
                        calculateStates(states, cState.date);
                    } else
                        break;
                }
                break;
            // No changes are scheduled; the states keep the values computed before the loop.
            case PromoteNothing:
            default:
                break;
            }
        }
    }
}
