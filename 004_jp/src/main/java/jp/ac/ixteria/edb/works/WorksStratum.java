/*
 * Builds one organization node for a period from the organization's member list. Member
 * organizations become works bodies in m_children, each with its affiliation period. Member
 * persons get periods derived from their titles and are kept only if a person body can be created.
 * A valid successor is registered with the manager. Once every stratum is registered,
 * adjustBuddies adds buddy bodies. The hierarchy walks then recurse through each body's
 * getWorksStratum, using a visited set to stop on cycles.
 */
package jp.ac.ixteria.edb.works;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbEIDHolder;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/** EdbOrganization を基礎に構築する、組織データ構造体。 **/
public class WorksStratum<O extends WorksBody, P extends WorksBody> implements EdbEIDHolder {

    public EdbOrganization organization;
    private O worksBody;
    public EdbDate2 worksPeriod;

    @Override
    public EdbEID eid() {
        return organization.eid();
    }

    public O getWorksBody() {
        return worksBody;
    }

    /**
     * Linked maps keep member-list order even though the declared type is HashMap.
     */
    public HashMap<EdbEID, O> m_children = new LinkedHashMap<EdbEID, O>();
    public HashMap<EdbEID, O> m_buddies = new LinkedHashMap<EdbEID, O>();
    public HashMap<EdbEID, AffiliatePeriod> m_childPeriod = new HashMap<EdbEID, AffiliatePeriod>();
    public HashMap<EdbEID, AffiliatePeriod> m_personPeriod = new HashMap<EdbEID, AffiliatePeriod>();

    public WorksStratum(WorksManager mgr, O body, EdbOrganization o, EdbDate2 peri, WorksManager.WorksBodyCreator<O> organizationCreator, WorksManager.WorksBodyCreator<P> personCreator) {
        worksBody = body;
        EDB edb = mgr.getEDB();
        organization = o;
        // worksPeriod is the expanded form of peri; members are filtered on the raw peri but
        // clipped to the expanded period.
        worksPeriod = mgr.periodExpand(peri);
        for (EdbDatum datum : organization.members()) {
            if (!datum.eidIsValid()) {
                continue;
            }
            if (!peri.isOverlap(datum.getAvailablePeriod())) {
                continue;
            }
            EdbDate2 p1 = mgr.periodExpand(datum.getAvailablePeriod());
            p1 = p1.intersection(worksPeriod);

            // Each member is tried as an organization first and as a person only if that lookup
            // returns null.
            EdbOrganization co = mgr.getEDB().getOrganization(datum);
            if (co != null) {
                AffiliatePeriod childPeriod = m_childPeriod.get(co.eid());
                // An organization listed twice reuses its stored AffiliatePeriod, so periods add
                // up. m_children keeps the body from the last entry.
                if (childPeriod == null) {
                    childPeriod = new AffiliatePeriod(mgr);
                }
                O ow = organizationCreator.create(mgr, co.eid(), p1);
                if (ow != null) {
                    m_children.put(co.eid(), ow);
                    childPeriod.add(AffiliatePeriod.Type.REGULAR, p1);
                    if (!childPeriod.isEmpty() && !m_childPeriod.containsKey(co.eid())) {
                        if (ow != null) {
                            m_childPeriod.put(co.eid(), childPeriod);
                        }
                    }
                }
            } else {
                EdbPerson p = mgr.getEDB().getPerson(datum);
                if (p != null) {
                    AffiliatePeriod personPeriod = m_personPeriod.get(p.eid());
                    if (personPeriod == null) {
                        personPeriod = new AffiliatePeriod(mgr);
                    }
                    //  職名ごとの期間を所属期間と対応させる。
                    if (organization.isResearchCluster()) {
                        personPeriod.add(AffiliatePeriod.Type.CLUSTER, worksPeriod);
                    } else {
                        for (EdbDatum td : datum.iterable("@.title")) {
                            AffiliatePeriod.Type type = AffiliatePeriod.Type.ANY;
                            {
                                if (!td.eidIsValid()) {
                                    continue;
                                }
                                if (edb.titleIsRegularTeacher(td)) {
                                    type = AffiliatePeriod.Type.REGULAR;
                                } else if (edb.titleIsTeacher(td)) {
                                    type = AffiliatePeriod.Type.MEMBER;
                                } else {
                                    continue;
                                }
                                if (!td.overlapPeriod(p1)) {
                                    continue;
                                }
                                EdbDate2 pp1 = mgr.periodExpand(td.getAvailablePeriod());
                                pp1 = pp1.intersection(p1);
                                if (!pp1.isEmpty()) {
                                    personPeriod.add(type, pp1);
                                }
                            }
                        }
                    }
                    // A person is recorded only if some period was added and the creator accepts
                    // the ANY union of those periods.
                    if (!personPeriod.isEmpty() && !m_personPeriod.containsKey(p.eid())) {
                        if (personCreator.create(mgr, p.eid(), personPeriod.union(AffiliatePeriod.Type.ANY)) != null) {
                            m_personPeriod.put(p.eid(), personPeriod);
                        }
                    }
                }
            }
        }
        EdbEID successor = organization.getSuccessor();
        if (successor.isValid()) {
            mgr.registSuccessor(this, successor);
        }
    }

    /** buddies をここで補正する。
     *  したがって、同ファクトリーに必ず事前にすべての WorksStratum が登録されている事が条件。**/
    public void adjustBuddies(WorksManager mgr, WorksManager.WorksBodyCreator<O> organizationCreator) {
        // For each buddy, uses the predecessor stratum's worksPeriod when one exists, else the
        // manager's whole period; buddies with no created body are left out.
        for (EdbEID beid : mgr.getBuddies(eid())) {
            WorksStratum<? extends WorksBody, ? extends WorksBody> ws = mgr.getPredecessor(eid(), beid);
            O boe = organizationCreator.create(mgr, beid, ws != null ? ws.worksPeriod : mgr.getPeriod());
            if (boe != null) {
                m_buddies.put(beid, boe);
            }
        }
    }

    /**
     * set holds the path from the root to this node. Each child and buddy gets its own copy, so
     * two siblings sharing a descendant is fine. Only a node that reappears on its own path fails.
     * Example: A then B then A logs [A][B][A] and returns false.
     */
    public boolean checkHierarchy(Set<EdbEID> set) {
        EdbEID myEID = organization.eid();
        if (set.contains(myEID)) {
            System.err.print("(loop is detected: ");
            for (EdbEID e : set) {
                System.err.print("[" + e.get() + "]");
            }
            System.err.print("[" + myEID + "]");
            System.err.println(")");
            return false;
        }
        set.add(myEID);
        for (O ow : m_children.values()) {
            WorksStratum<? extends WorksBody, ? extends WorksBody> ws = ow.getWorksStratum();
            if (ws == null) {
                continue;
            }
            if (!ws.checkHierarchy(new LinkedHashSet<EdbEID>(set))) {
                return false;
            }
        }
        for (O ow : m_buddies.values()) {
            WorksStratum<? extends WorksBody, ? extends WorksBody> ws = ow.getWorksStratum();
            if (ws == null) {
                continue;
            }
            if (!ws.checkHierarchy(new LinkedHashSet<EdbEID>(set))) {
                return false;
            }
        }
        return true;
    }

    /**
     * One set is shared across the whole walk, so each node is visited once. Buddies are not
     * followed, and the node itself is removed before returning.
     */
    public Set<EdbEID> getDecendants() {
        Set<EdbEID> set = new HashSet<EdbEID>();
        getDecendants(set);
        set.remove(eid());
        return set;
    }

    void getDecendants(Set<EdbEID> set) {
        if (set.contains(eid())) {
            return;
        }
        set.add(eid());
        for (O ow : m_children.values()) {
            WorksStratum<? extends WorksBody, ? extends WorksBody> ws = ow.getWorksStratum();
            if (ws == null) {
                continue;
            }
            ws.getDecendants(set);
        }
    }

    /** グループとしての単独の担当期間を求める。**/
    public EdbDate2 getCombinedPeriod(Set<EdbEID> set, EdbDate2 period) {
        EdbDate2 p = worksPeriod.intersection(period);
        if (set.contains(eid())) {
            return p;
        }
        set.add(eid());
        for (O ow : m_children.values()) {
            if (p.equals(ow.manager.getPeriod())) {
                return p;
            }
            WorksStratum<? extends WorksBody, ? extends WorksBody> ws = ow.getWorksStratum();
            if (ws == null) {
                continue;
            }
            p = p.union(ws.getCombinedPeriod(set, p));
        }
        for (O ow : m_buddies.values()) {
            if (p.equals(ow.manager.getPeriod())) {
                return p;
            }
            WorksStratum<? extends WorksBody, ? extends WorksBody> ws = ow.getWorksStratum();
            if (ws == null) {
                continue;
            }
            p = p.union(ws.getCombinedPeriod(set, ow.manager.getPeriod()));
        }
        return p;
    }

}
