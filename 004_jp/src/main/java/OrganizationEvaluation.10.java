import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.WorksPage;

public class OrganizationEvaluation extends Evaluation {
    EdbCatalogue ca_children;
    List<OrganizationEvaluation> al_children = new ArrayList<>();

    boolean evaluated = false;

    String organizationID = null;
    int    organizationEID = 0;

    static EdbCatalogue ca_all_organization_evaluation = new EdbCatalogue();
    static Map<String, OrganizationEvaluation> ht_all_organization_evaluation
            = Collections.synchronizedMap(new HashMap<String, OrganizationEvaluation>());
    static List<OrganizationEvaluation> l_all_organization_evaluation = new ArrayList<OrganizationEvaluation>();
    private Set<EdbEID> s_expand;
    EdbCatalogue ca_rperson;
    EdbCatalogue ca_aperson;

    /** create
     * @param      eid        組織のEID
     *
     */
    static OrganizationEvaluation create(boolean isGroup, int eid, String id, EdbDate2 peri) {
        // Looks up by ID first, then by EID, and creates a new evaluation only when both miss. The
        // period is set only on first creation, so later calls for the same organization with a
        // different period keep the first one.
        OrganizationEvaluation oe = null;
        if (id != null) {
            oe = ht_all_organization_evaluation.get(id);
        }
        if ((oe == null) && (eid != 0)) {
            oe = (OrganizationEvaluation)ca_all_organization_evaluation.getObject(eid);
        }
        if (oe == null) {
            oe = (isGroup) ? new GroupEvaluation(null) : new OrganizationEvaluation(null);
            // The new evaluation is registered under its EID (even 0), under its ID when given,
            // and in the overall list. With a null ID and EID 0, every call creates and registers
            // another instance.
            ca_all_organization_evaluation.add(eid, oe);
            if (id != null) {
                ht_all_organization_evaluation.put(id, oe);
            }
            l_all_organization_evaluation.add(oe);
            oe.organizationEID = eid;
            oe.organizationID = id;
            oe.period = manager.periodExpand(peri);
        }
        return oe;
    }

    UDict makeOrganizationDict(OrganizationEvaluation oe) {
        UDict dict = new UDict();
        int eid = this.organizationEID;
        dict.putNodeObject("EID", new UInteger(eid));
        dict.putNodeObject("組織ID", new UString(oe.listing.getID()));
        // From and To are written as the integer values of this evaluation's period dates.
        dict.putNodeObject("From", new UInteger(period.getDateFrom().intValue()));
        dict.putNodeObject("To", new UInteger(period.getDateTo().intValue()));
        return dict;
    }

    static class Hierarchy {
        EDB edb;
        int eid;
        EdbOrganization organization;
        Set<EdbEID> s_expand = new HashSet<EdbEID>();
        EdbDate2 period;
        EdbCatalogue ca_children = new EdbCatalogue();

        EdbCatalogue ca_rperson = new EdbCatalogue();
        EdbCatalogue ca_aperson = new EdbCatalogue();

        boolean collected = false;

        private Hierarchy(EDB ec, EdbOrganization o, EdbDate2 p) {
            edb = ec;
            organization = o;
            eid = (organization != null) ? organization.eid().get() : 0;
            period = manager.periodExpand(p);
        }

        static Map<Integer,Hierarchy> ht_hierarchies = java.util.Collections.synchronizedMap(new HashMap<Integer,Hierarchy>());

        /**
         * Hierarchies are cached by organization EID, so the period passed on the first call wins
         * and later periods are ignored. A null organization gets a fresh, uncached node with EID
         * 0.
         */
        static Hierarchy create(EDB ec, EdbOrganization o, EdbDate2 p) {
            if (o == null) {
                return new Hierarchy(ec, o, p);
            }

            Hierarchy hier = ht_hierarchies.get(o.eid().get());
            if (hier == null) {
                ht_hierarchies.put(o.eid().get(), hier = new Hierarchy(ec, o, p));
            }
            return hier;
        }

        void init() {
            EdbOrganization o = organization;

            // The period is first widened to the union of the available periods of every
            // organization in the expand set. Children are then filtered against this widened
            // period, not the one passed to the constructor.
            s_expand = o.getExpand();
            for (EdbEID eid: s_expand) {
                EdbOrganization co = edb.getOrganization(eid);
                if (co == null) continue;
                period = period.union(manager.periodExpand(co.getAvailablePeriod()));
            }

            ca_children = new EdbCatalogue();
            for (EdbDatum datum: o.members()) {
                if (!datum.eidIsValid()) continue;
                EdbDate2 datum_p = datum.getAvailablePeriod();
                // Members whose availability never touches the period are skipped. The rest get
                // the overlap as their own period, but a child already cached keeps its first
                // period.
                if (!period.isOverlap(datum_p)) continue;

                EdbOrganization co = edb.getOrganization(datum);
                if (co == null) continue;

                datum_p = manager.periodExpand(datum_p).intersection(period);
                ca_children.add(co.eid(), OrganizationEvaluation.Hierarchy.create(edb, co, datum_p));
            }
        }

        void addPerson(EdbCatalogue ca, EdbEID eid, EdbDate2 period) {
            // A person already in the catalogue has the old and new periods merged. The entry is
            // then replaced by a fresh PersonEvaluation over the union. If creation returns null,
            // the earlier entry stays.
            PersonEvaluation p = (PersonEvaluation)ca.lookup(eid);
            if (p != null) {
                period = period.union(p.period);
            }
            p = PersonEvaluation.create(edb, eid, period);
            if (p != null) {
                ca.add(eid, p);
            }
        }

        /**
         * Pulls the child's regular and all-teacher lists into this node, merging periods per
         * person. A person reached through several children therefore ends up with one entry.
         */
        void mergePerson(Hierarchy ch) {
            EdbCatalogue ca;
            PersonEvaluation p;
            ca = ch.ca_rperson;
            for (EdbEID e: ca.eidList()) {
                p = (PersonEvaluation)ca.lookup(e);
                if (p == null) continue;
                addPerson(ca_rperson, new EdbEID(p.eid), p.period);
            }

            ca = ch.ca_aperson;
            for (EdbEID e: ca.eidList()) {
                p = (PersonEvaluation)ca.lookup(e);
                if (p == null) continue;
                addPerson(ca_aperson, new EdbEID(p.eid), p.period);
            }
        }

        /**
         * Visits every organization in the expand set, not just this one. Only valid members
         * overlapping the given period count, and each title is clipped to the member's clipped
         * period.
         */
        void collectPerson(EdbDate2 peri) {
            for (EdbEID ee: s_expand) {
                EdbTuple o = edb.getTuple(ee);
                if (o == null) continue;

                for (EdbDatum datum: o.iterable("@.member")) {
                    if (!datum.eidIsValid()) continue;
                    if (!peri.isOverlap(datum.getAvailablePeriod())) continue;

                    EdbDate2 datum_p = manager.periodExpand(datum.getAvailablePeriod()).intersection(peri);

                    EdbPerson p = edb.getPerson(datum);
                    if (p == null) continue;

                    // The first pass fills the regular-teacher list and the second fills the wider
                    // teacher list. Several matching titles for one person are merged into one
                    // period by addPerson.
                    for (EdbDatum td: datum.iterable("@.title")) {
                        if (!td.eidIsValid()) continue;
                        if (!edb.titleIsRegularTeacher(td)) continue;
                        if (!td.overlapPeriod(datum_p)) continue;

                        EdbDate2 p2 = manager.periodExpand(td.getAvailablePeriod()).intersection(datum_p);
                        addPerson(ca_rperson, p.eid(), p2);
                    }

                    for (EdbDatum td: datum.iterable("@.title")) {
                        if (!td.eidIsValid()) continue;
                        if (!edb.titleIsTeacher(td)) continue;
                        if (!td.overlapPeriod(datum_p)) continue;

                        EdbDate2 p2 = manager.periodExpand(td.getAvailablePeriod()).intersection(datum_p);
                        addPerson(ca_aperson, p.eid(), p2);
                    }
                }
            }
        }

        UDict makeOrganizationDict(OrganizationEvaluation oe) {
            UDict dict = new UDict();
            dict.putNodeObject("EID", new UInteger(oe.organizationEID));
            dict.putNodeObject("組織ID", new UString(oe.listing.getID()));
            dict.putNodeObject("From", new UInteger(period.getDateFrom().intValue()));
            dict.putNodeObject("To", new UInteger(period.getDateTo().intValue()));
            return dict;
        }
    }


    static void makeHierarchy(Hierarchy hier, int layer) {
        // The collected flag makes a subtree shared by several parents be built only once.
        if (hier.collected) return;
        String caption = "";

        EdbOrganization o = hier.organization;
        if (o != null) {
            caption = o.makeCaption(2);
            EdbTC tc = o.seek("@.course");
            if (tc != null) {
                EdbEID eid = tc.getFirstValidEID();
                if (eid.isValid()) {
                    caption += " (" + hier.edb.makeCaption(eid) + ")";
                }
            }
        }

        OrganizationEvaluation oe = OrganizationEvaluation.getOrganizationEvaluationByEID(o.eid().get());
        // init must run before printing and before the child loop, since it widens the period and
        // builds the child catalogue.
        hier.init();

        if (oe != null) {
            System.err.print("makeHierarchy: " + oe + " (" + caption + ")");
        } else {
            System.err.print("\t(" + caption + ")");
        }
        Misc.printPeriod(System.err, hier.period);
        System.err.println();

        // Children are finished first so their person lists are complete when merged. This node's
        // own members are collected afterwards over its widened period.
        for (EdbEID e: hier.ca_children.eidList()) {
            OrganizationEvaluation.Hierarchy chier = (OrganizationEvaluation.Hierarchy)hier.ca_children.lookup(e);
            makeHierarchy(chier, layer+1);
            hier.mergePerson(chier);
        }
        hier.collectPerson(hier.period);

        // Only organizations that already have an evaluation get their hierarchy written to the
        // dictionary.
        if (oe != null) {
            appendHierarchyToDictionary(hier, oe);
        }
        hier.collected = true;
    }

    /** evaluate 評価
     * @param    ec   データベース
     * @param    p    評価期間
     *
     */
    void evaluate(EDB ec, EdbDate2 p, int layer) {
        // edb is updated on every call, but the flag is set before any work, so a second call or a
        // cycle through children returns at once.
        edb = ec;
        if (evaluated) return;
        evaluated = true;

        resetWorks();
        if (EDB.EIDisValid(organizationEID)) {
            subject = edb.getOrganization(new EdbEID(organizationEID));
        }

        getHierarchyFromDictionary();

        System.err.print("Importing from EDB: " + this + " (" + caption + ")");
        Misc.printPeriod(System.err, period);
        System.err.println();

        // Children are evaluated and their works merged before this node requests its own.
        for (OrganizationEvaluation oe: al_children) {
            oe.evaluate(edb, p, layer+1);
            mergeWorks(oe);
        }

        // Groups take their works only from their children; person and period works are added only
        // for non-group organizations.
        if (!isGroup()) {
            requestPersonWorks();
            requestWorks(period);
            mergePersonWorks();
        }
        classifyWorks();

        postEvaluate();
    }

    void getHierarchyFromDictionary() {
        UDict oeDict = getDictionary();
        UString uo;
        // Only the first Name entry is used. With none, caption keeps its previous value.
        for (Iterator iterator = oeDict.getObjectList(UString.class, "Name").iterator(); iterator.hasNext();) {
            uo = (UString) iterator.next();

            caption = uo.getText();
            break;
        }

        s_expand = new HashSet<EdbEID>();
        for (UInteger uo2: oeDict.getObjectList(UInteger.class, "Map")) {
            try {
                // Map entries that fail integer conversion are logged and skipped.
                s_expand.add(new EdbEID((int)uo2.asInteger().getInteger()));
            } catch(UTLFException ex) {
                System.err.println(ex);
                continue;
            }
        }

        ca_children = new EdbCatalogue();
        al_children = new ArrayList<OrganizationEvaluation>();
        for (UString uo2: oeDict.getObjectList(UString.class, "Child")) {
            OrganizationEvaluation oe = getOrganizationEvaluationByID(uo2.getText());
            ca_children.add(oe.organizationEID, oe);
            al_children.add(oe);
        }

        ca_rperson = new EdbCatalogue();
        PersonEvaluation pe;
        for (UDict uo2: oeDict.getObjectList(UDict.class, "RPerson")) {
            pe = PersonEvaluation.create(edb, uo2);
            ca_rperson.add(pe.eid, pe);
        }

        ca_aperson = new EdbCatalogue();
        PersonEvaluation pe2;
        for (UDict uo2: oeDict.getObjectList(UDict.class, "APerson")) {
            pe2 = PersonEvaluation.create(edb, uo2);
            ca_aperson.add(pe2.eid, pe2);
        }
    }

    static void appendHierarchyToDictionary(Hierarchy hier, OrganizationEvaluation oe) {
        // The stored period is a copy of the hierarchy's widened period. The keys written here
        // (Child, Map, RPerson, APerson) are the ones read back by getHierarchyFromDictionary.
        oe.period = hier.period.duplicate();
        UDict oeDict = oe.getDictionary();
        UArray array;

        array = new UArray();
        for (EdbEID eid: hier.ca_children.eidList()) {
            OrganizationEvaluation clo;
            clo = OrganizationEvaluation.getOrganizationEvaluationByEID(eid.get());
            // Children without an evaluation are left out of the Child list.
            if (clo == null) continue;
            array.addObject(new UString(clo.listing.nameid));
        }
        oeDict.putObject("Child", array);

        array = new UArray();
        for (EdbEID e: hier.s_expand) {
            // The organization's own EID is excluded from Map.
            if (hier.eid == e.get()) continue;
            array.addObject(new UInteger(e.get()));
        }
        oeDict.putObject("Map", array);


        array = new UArray();
        for (EdbEID eid: hier.ca_rperson.eidList()) {
            PersonEvaluation pe;
            pe = (PersonEvaluation)hier.ca_rperson.lookup(eid);
            if (pe == null) continue;
            array.addObject(pe.makePersonDict());
        }
        oeDict.putObject("RPerson", array);

        array = new UArray();
        for (EdbEID eid: hier.ca_aperson.eidList()) {
            PersonEvaluation pe;
            pe = (PersonEvaluation)hier.ca_aperson.lookup(eid);
            if (pe == null) continue;
            array.addObject(pe.makePersonDict());
        }
        oeDict.putObject("APerson", array);
    }

    void requestPersonWorks() {
        PersonEvaluation p;
        int size = ca_rperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_rperson.getObject(i);
            if (p != null) p.requestWorks();
        }

        size = ca_aperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_aperson.getObject(i);
            if (p != null) p.requestWorks();
        }
    }

    void mergePersonWorks() {
        PersonEvaluation p;
        int size = ca_rperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_rperson.getObject(i);
            if (p != null) {
                // Each person's works are classified before being merged into this organization.
                p.classifyWorks();
                mergeRWorks(p);
            }
        }

        size = ca_aperson.size();
        for (int i = 0; i < size; i ++) {
            p = (PersonEvaluation)ca_aperson.getObject(i);
            if (p != null) {
                p.classifyWorks();
                mergeAWorks(p);
            }
        }
    }


    void postEvaluate() {
        int y;
        PersonEvaluation person;
        for (y = 0; y < YEARs; y ++) {
            int size = ca_rperson.size();
            // Counters are cleared per year before recounting, so repeated calls do not
            // double-count.
            yearValues[y].rTeacher.clear();
            for (int i = 0; i < size; i ++) {
                person = (PersonEvaluation)ca_rperson.getObject(i);
                if (person == null) continue;
                person.getESValue();
                double monthes = person.getMonthes(y);
                // People with no months in that year are not counted at all.
                if (monthes <= 0.0) continue;
                yearValues[y].rTeacher.numberOfPersons ++;
                yearValues[y].rTeacher.personMonthes += monthes;
                if (person.hasDoctoralDegree(y)) {
                    yearValues[y].rTeacher.numberOfDoctors ++;
                }
                if (person.hasESValue(y)) {
                    yearValues[y].rTeacher.esCount ++;
                }
                // esCount counts only people with an ES value for the year. esValues receives a
                // value with weight 1.0 for every counted person.
                yearValues[y].rTeacher.esValues.addValues(person.getESValue(y),1.0);
            }

            size = ca_aperson.size();
            yearValues[y].aTeacher.clear();
            for (int i = 0; i < size; i ++) {
                person = (PersonEvaluation)ca_aperson.getObject(i);
                if (person == null) continue;
                person.getESValue();
                double monthes = person.getMonthes(y);
                if (monthes <= 0.0) continue;
                yearValues[y].aTeacher.numberOfPersons ++;
                yearValues[y].aTeacher.personMonthes += monthes;
                if (person.hasDoctoralDegree(y)) {
                    yearValues[y].aTeacher.numberOfDoctors ++;
                }
                if (person.hasESValue(y)) {
                    yearValues[y].aTeacher.esCount ++;
                }
                yearValues[y].aTeacher.esValues.addValues(person.getESValue(y),1.0);
            }
        }
        for (y = 0; y < YEARs; y ++) {
            // Student counts are filled for all YEARs after the teacher figures.
            yearValues[y].numberOfStudents = getNumberOfStudents(y);
        }

        evaluateWA();
    }


    private OrganizationEvaluation[] getChildren() {
        int size = ca_children.size();
        OrganizationEvaluation[] oe = new OrganizationEvaluation[size];
        int n = 0;
        for (int i = 0; i < size; i ++) {
            OrganizationEvaluation o = (OrganizationEvaluation)ca_children.getObject(i);
            oe[n ++] = o;
        }
        if (n == size) {
            return oe;
        }

        OrganizationEvaluation[] noe = new OrganizationEvaluation[n];
        System.arraycopy(oe, 0, noe, 0, n);
        return noe;
    }

    /** printSummaryBody サマリーを印字する．
     */
    protected void printSummaryBody(WorksPage page, OrganizationEvaluation[] parents, int layer) {
        setupMode(page, this);

        for (int y = 0; y < PrintYEARs; y ++) {
            yearValues[y].printSummary(page, this, getID(), EdbOE.PrintYEAR[y]);
        }

        addSummaryWorks(getDictionary());
        addWASummaryToDict(this);

        printWASummary(page, this);
    }

    /** printSummary サマリーを下位組織も含めて印字する．
     */
    void printSummary(WorksPage page, OrganizationEvaluation[] parents, int layer) {
        int y;
        // Student counts are refreshed for the printed years before the summary body uses them.
        for (y = 0; y < PrintYEARs; y ++) {
            yearValues[y].numberOfStudents = getNumberOfStudents(y);
        }
        printSummaryBody(page, parents, layer);

        OrganizationEvaluation oe;
        // Children receive the path of ancestors with this organization appended, one level
        // deeper.
        OrganizationEvaluation[] p = new OrganizationEvaluation[parents.length+1];
        System.arraycopy(parents, 0, p, 0, parents.length);
        p[parents.length] = this;

        int size = ca_children.size();
        for (int i = 0; i < size; i ++) {
            oe = (OrganizationEvaluation)ca_children.getObject(i);
            if (oe != null) oe.printSummary(page, p, layer + 1);
        }
    }

    /** createDetailBodyInHTML
     * @param    y   年度
     */
    protected EdbDoc.Content createDetailBodyInHTML(WorksPage page, int y) {
        EdbDoc.Container table, div;
        EdbDoc.Container container = new EdbDoc.Container();

        container.add(EdbDoc.createHeading(2, "教員構成", HTML.Attr.v_id("aTeacher")));
        div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
        if (ca_aperson.size() > 0) {
            table = EdbDoc.createTable(HTML.Attr.Width_p100);
            table.add(EdbDoc.createTableRow()
                .add(EdbDoc.createCell("EID")
                    ,EdbDoc.createCell("Name")
                    ,EdbDoc.createCell("Title")
                    ,EdbDoc.createCell("Degree")
                    ,EdbDoc.createCell("From")
                    ,EdbDoc.createCell("To")
                    ,EdbDoc.createCell("Monthes")
                ).enclosedBy(EdbDoc.CT.TableHead)
            );
            PersonEvaluation person;
            // Rows follow the order of Works.tbl_person.l_all rather than catalogue order. People
            // absent from that list get no row.
            for (EdbEID peid: Works.tbl_person.l_all) {
                person = (PersonEvaluation)ca_aperson.lookup(peid);
                if (person == null) continue;
                table.add(person.createDetailInHTML(page, this, y));
            }
            div.add(table);
        }
        container.add(div);

        container.add(EdbDoc.createHeading(2, "教員構成(本務)", HTML.Attr.v_id("rTeacher")));
        div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
        if (ca_rperson.size() > 0) {
            table = EdbDoc.createTable(HTML.Attr.Width_p100);
            table.add(EdbDoc.createTableRow()
                .add(EdbDoc.createCell("EID")
                    ,EdbDoc.createCell("Name")
                    ,EdbDoc.createCell("Title")
                    ,EdbDoc.createCell("Degree")
                    ,EdbDoc.createCell("From")
                    ,EdbDoc.createCell("To")
                    ,EdbDoc.createCell("Monthes")
                ).enclosedBy(EdbDoc.CT.TableHead)
            );
            PersonEvaluation person;
            for (EdbEID peid: Works.tbl_person.l_all) {
                person = (PersonEvaluation)ca_rperson.lookup(peid);
                if (person == null) continue;
                table.add(person.createDetailInHTML(page, this, y));
            }
            div.add(table);
        }
        container.add(div);

        // While the detail works are built, the EOI set holds the teachers with months in year y.
        // It is cleared afterwards so later output does not inherit it.
        page.clearEOI();
        int psize = ca_aperson.size();
        for (int i = 0; i < psize; i ++) {
            PersonEvaluation person = (PersonEvaluation)ca_aperson.getObject(i);
            if (person.getMonthes(y) > 0) {
                page.addEOI(new EdbEID(person.eid));
            }
        }

        container.add(EdbDoc.createHeading(2, "詳細データ"),
                      createDetailWorksInHTML(page, y)
                          .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
        page.clearEOI();

        container.add(EdbDoc.RawText.NewLine);
        return container;
    }

    void printDetailInHTML() throws FileNotFoundException {

        // One HTML page is written per printed year, with student counts refreshed first. The loop
        // after it recurses into every child.
        for (int y = 0; y < PrintYEARs; y ++) {
            String yString = "" + EdbOE.PrintYEAR[y];
            WorksPage page = new WorksPage(edb, getDirectory(), 2, yString);
            page.omitHeader(true);
            page.omitFooter(true);

            if (page.open(caption + " (" + yString + "年度)", WorksPage.F_HTML)) {
                page.clearEOI();

                EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_id("container"));
                div.add(createHTMLHeader(caption + " (" + yString + "年度)"));

                yearValues[y].numberOfStudents = getNumberOfStudents(y);
                div.add(createDetailBodyInHTML(page, y)
                            .enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));

                div.add(createHTMLFooter());
                page.print(WorksPage.F_HTML, div);
                page.close();
            }
        }

        OrganizationEvaluation oe;
        int size = ca_children.size();
        for (int i = 0; i < size; i ++) {
            oe = (OrganizationEvaluation)ca_children.getObject(i);
            if (oe != null) oe.printDetailInHTML();
        }
    }

    YearValue[] yearValues = new YearValue[YEARs];

    Listing listing;
}
