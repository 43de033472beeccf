/*
 * Base for one unit of works evaluation: subclasses supply its period, captions, main page and the
 * request, retrieve and classify steps, while the base converts periods to months through the
 * shared WorksManager. Per-person affiliation periods held in m_personAffiliatePeriod drive the
 * person-month and head-count helpers. When a subclass provides a WorksStratum, the combined
 * period comes from the stratum, and createTargetOrganizationTable lists this unit together with
 * the buddies collected through the stratum's children and buddies. Each listed organization is
 * followed along its chain of successor organizations.
 */
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

/**
 * 業績評価の本体クラス(基底クラス)
 */
public abstract class WorksBody {

    WorksManager manager;

    public WorksBody(WorksManager mgr) {
        manager = mgr;
    }

    /**
     * The default is null, so getCombinedPeriod falls back to getPeriod; collectBuddies and
     * createTargetOrganizationTable dereference the stratum, so they need a subclass that returns
     * one.
     */
    public WorksStratum<? extends WorksBody, ? extends WorksBody> getWorksStratum() {
        return null;
    }

    /**
     * 業績の期間を取得します。
     *
     * @return 期間
     */
    public abstract EdbDate2 getPeriod();

    /**
     * 業績の簡易タイトルを取得します。
     *
     * @return 簡易タイトル
     */
    public abstract CharSequence getCaption();

    /**
     * 業績の正式タイトルを取得します。
     *
     * @return 正式タイトル
     */
    public abstract CharSequence getLongCaption();

    /**
     * 業績の主ページを取得します。
     *
     * @return 主ページ
     */
    public abstract WorksPage getMainPage();

    /**
     * 業績情報を要求します。
     */
    public abstract void requestWorks();

    /**
     * 業績情報を取得します。
     */
    public abstract void retrieveWorks();

    /**
     * 業績情報を分類します。
     */
    public abstract void classifyWorks();

    /**
     * With a stratum, the combined period starts from the stratum's worksPeriod and is passed a
     * fresh empty set on every call.
     */
    public final EdbDate2 getCombinedPeriod() {
        WorksStratum<? extends WorksBody, ? extends WorksBody> ws = getWorksStratum();
        if (ws != null) {
            return ws.getCombinedPeriod(new HashSet<>(), ws.worksPeriod);
        }
        return getPeriod();
    }

    public double getMonths() {
        return manager.periodToMonths(getPeriod());
    }

    public double getCombinedMonths() {
        return manager.periodToMonths(getCombinedPeriod());
    }

    /**
     * Keyed by person EID, so one person has one affiliation entry; the helpers below iterate it
     * and do nothing with an empty map.
     */
    public Map<EdbEID, AffiliatePeriod> m_personAffiliatePeriod = new HashMap<>();

    /**
     * Sums each person's months of the given type within base, e.g. persons with 12 and 6 months
     * give 18.0.
     */
    protected double getPersonMonths(AffiliatePeriod.Type type, EdbDate2 base) {
        double months = 0;
        for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
            months += entry.getValue().getMonths(type, base);
        }
        return months;
    }

    /**
     * Counts only the persons with a positive month total, so a person whose affiliation lies
     * outside base is not counted.
     */
    protected int getNumberOfPersons(AffiliatePeriod.Type type, EdbDate2 base) {
        int num = 0;
        for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
            if (entry.getValue().getMonths(type, base) > 0) {
                num++;
            }
        }
        return num;
    }

    protected int getNumberOfPersonsAt(AffiliatePeriod.Type type, EdbDate date) {
        int num = 0;
        for (Map.Entry<EdbEID, AffiliatePeriod> entry : m_personAffiliatePeriod.entrySet()) {
            if (entry.getValue().affiliatedAt(type, date)) {
                num++;
            }
        }
        return num;
    }

    /**
     * Adds the buddies of each child (not the children themselves), then each buddy followed by
     * that buddy's own buddies, recursively; after the recursion it adds this stratum's
     * descendants to s_omits. The list may contain duplicates, which the caller removes by EID.
     */
    private List<WorksBody> collectBuddies(Set<EdbEID> s_omits) {
        ArrayList<WorksBody> l_buddies = new ArrayList<>();
        for (WorksBody body : getWorksStratum().m_children.values()) {
            l_buddies.addAll(body.collectBuddies(s_omits));
        }
        for (WorksBody body : getWorksStratum().m_buddies.values()) {
            l_buddies.add(body);
            l_buddies.addAll(body.collectBuddies(s_omits));
        }
        s_omits.addAll(getWorksStratum().getDecendants());
        return l_buddies;
    }

    /**
     * The first list item is this unit's plain caption and period; each following item links to a
     * collected buddy's main page, with its period in smaller text.
     */
    protected EdbDoc.Content createTargetOrganizationTable(WorksPage fromPage, CharSequence caption) {
        EdbDoc.Container container = new EdbDoc.Container();
        container.add(new EdbDoc.Text(caption));
        EdbDoc.Container list
                = EdbDoc.createListing(EdbDoc.ListingType.Unordered);
        list.add(EdbDoc.createListItem().add(
                new EdbDoc.Text(getCaption()),
                EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
                        new EdbDoc.Text(" ("),
                        manager.createPeriodContent(getPeriod(), WorksPage.F_HTML, getPeriod()),
                        new EdbDoc.Text(")")
                )
        ));
        HashSet<EdbEID> s_omits = new HashSet<>();
        for (WorksBody body : collectBuddies(s_omits)) {
            EdbEID beid = body.getWorksStratum().eid();
            // s_omits holds the descendants gathered by collectBuddies plus every EID already
            // listed, so a buddy that is also a descendant, or repeats, is skipped.
            if (s_omits.contains(beid)) {
                continue;
            }
            s_omits.add(beid);
            EdbDoc.Container item = EdbDoc.createListItem()
                    .add(fromPage.createLinkTo(
                            body.getMainPage(), null, null, body.getLongCaption()),
                            EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
                                    new EdbDoc.Text(" ("),
                                    manager.createPeriodContent(body.getPeriod(), WorksPage.F_HTML, body.getPeriod()),
                                    new EdbDoc.Text(")")
                            )
                    );
            // follow the chain of successor organizations
            EdbOrganization org = manager.getEDB().getOrganization(beid);
            // Appends " → caption" for each successor and stops when the successor EID is invalid,
            // its organization is not found, or the successor is already in s_omits; that last
            // successor is still shown before the break.
            while (org != null) {
                EdbEID oeid = org.getSuccessor();
                if (!oeid.isValid()) {
                    break;
                }
                org = manager.getEDB().getOrganization(oeid);
                if (org != null) {
                    item.add(new EdbDoc.Text(" → " + org.makeCaption(1)));
                }
                if (s_omits.contains(oeid)) {
                    break;
                }
            }
            list.add(item);
        }
        container.add(list);
        return container;
    }
}
