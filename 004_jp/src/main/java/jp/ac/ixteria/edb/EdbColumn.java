/*
 * Turns one column definition in the XML database schema into an in-memory node, and can write
 * that node back out as XML. The constructor reads the element's children in a fixed order and
 * builds one child column for each nested column element, linking each to the same table and to
 * this column as its parent. makeXML writes the fields in nearly the same order and recurses
 * through the children, so a parsed tree can be written out again. The element-count helpers walk
 * the parent links upward. getExtDBHandler maps an EXTID column to a handler for an external
 * database, built on first call and cached.
 */
package jp.ac.ixteria.edb;

import java.util.Iterator;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.extdb.EdbExtDB_CiNii;
import jp.ac.ixteria.edb.extdb.EdbExtDB_DOI;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ERAD;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ORCID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_PubMed;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Researchmap;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.extdb.EdbExtDB_StudentCode;
import jp.ac.ixteria.edb.extdb.EdbExtDB_TUIR;
import jp.ac.ixteria.edb.extdb.EdbExtDB_UTLFID;
import jp.ac.ixteria.edb.extdb.EdbExtDB_WebOfScience;

import org.w3c.dom.Element;

// EDBのデータベース定義 - カラム
public class EdbColumn extends EdbList<EdbColumn> implements Iterable<EdbColumn>, EdbXMLSpi {

    /**
     * Change checks are delegated to the owning table; a column with no table performs no check
     * here.
     */
    @Override
    public final void checkChangable() {
        if (ti != null) ti.checkChangable();
    }

    public EdbColumn getParent() {
        return sci;
    }

    @Override
    public Iterator<EdbColumn> iterator() {
        // Iteration starts at firstChild, so a for-each over a column visits its nested columns,
        // not the column itself; makeXML relies on this to recurse.
        return new EdbListIterator<>(this.firstChild);
    }

    /**
     * Lets callers loop over the children of a column that may be null; a null column yields an
     * iterable over an empty chain instead of throwing.
     */
    static final Iterable<EdbColumn> beValidIterable(EdbColumn c) {
        return c != null ? c : new EdbListIterable<>(null);
    }

    public Iterable<EdbMaplookup> maplookups() {
        return new EdbListIterable<>(this.firstMaplookup);
    }

    public boolean hasChildren() {
        return this.firstChild != null;
    }

    /**
     * Package-visible copy of the column tag name; EN_COLUMN holds the same text and is used both
     * for nested child tags and for the enclosing node in makeXML.
     */
    static final String XML_EN_COLUMN = "column";
    private static final String EN_XN = "xmlname";
    private static final String EN_SN = "sqlname";
    private static final String EN_TYPE = "type";
    private static final String EN_NAME = "name";
    private static final String EN_DESC = "description";
    private static final String EN_EXPLAIN = "explain";
    private static final String EN_ELEMENTS = "elements";
    private static final String EN_ELASTICITY = "elasticity";
    private static final String EN_PTUPLE = "permtuple";
    private static final String EN_ATTRIBUTE = "attribute";
    private static final String EN_CONDUCTOR = "conductor";
    private static final String EN_MAPLOOKUP = "maplookup";
    private static final String EN_CAPTION = "caption";
    private static final String EN_PREFIX = "prefix";
    private static final String EN_SUFFIX = "suffix";
    private static final String EN_ORDER = "order";
    private static final String EN_SIZE = "size";
    private static final String EN_COLUMN = "column";
    private static final String EN_MINIMUM = "minimum";
    private static final String EN_MAXIMUM = "maximum";
    private static final String EN_DEFAULT = "default";
    private static final String EN_CRYPTOGRAPHY = "cryptography";

    /**
     * Owning table; the constructor dereferences it, so a column cannot be built without one.
     */
    EdbTable ti;
    /**
     * Null for a top-level column; equalsXN and the element-count walks use it to tell nesting.
     */
    EdbColumn sci;           // parent column
    private EdbColumn firstChild;
    String xmlname;
    String sqlname;
    EdbType type;
    boolean authorize;
    /**
     * Set from attribute text by exact case: "CLASSIFY" gives PRIMARY and "classify" gives
     * SECONDARY; if both appear, the later one wins.
     */
    final public static int CLASSIFY_NONE = 0;
    public final static int CLASSIFY_PRIMARY = 1;
    public final static int CLASSIFY_SECONDARY = 2;
    int classify;
    boolean alias;
    boolean chronological;  // 時系列データならtrue
    boolean conductor;
    public boolean isAlias() {
        return this.alias;
    }
    public boolean isChronological() {
        return this.chronological;
    }
    public boolean isConductor() {
        return this.conductor;
    }
    /**
     * Stays UNKNOWN unless a usage attribute is present; makeXML writes it back only when
     * isValid() holds.
     */
    EdbUsage usage = EdbUsage.UNKNOWN;
    public EdbUsage getUsage() {return this.usage;}
    EdbUsage conductor_usage = EdbUsage.UNKNOWN;
    boolean obsoleted;
    boolean exclusive;
    boolean hierarchyparent;
    boolean multilingualcaption;
    boolean personname;
    boolean sometimesStudent;
    boolean pagenumber;
    boolean patentnumber;
    boolean canbeNothing;
    /**
     * 0 stands for "*", an unbounded count; makeXML turns 0 back into "*", and getElements returns
     * 0 whenever any level in the walk is 0.
     */
    int elements;
    String elasticity;
    int elements_base;
    int elements_delta;
    protected EdbMaplookup firstMaplookup;
    EdbPermission perm_tuple;
    EdbMText name;
    EdbBText desc;
    EdbBText explain;
    EdbBText prefix;
    EdbBText suffix;
    /**
     * Caption modes; the caption field is parsed directly as an integer, so the XML must hold the
     * numeric value.
     */
    public final static int EDB_CAPTION_NONE = 0;
    public final static int EDB_CAPTION_SHORT = 1;
    public final static int EDB_CAPTION_LONG = 2;
    int caption;
    int order;
    int size;

    public EdbUsage getConductorUsage() {
        return this.conductor_usage;
    }

    public boolean isObsoleted() {
        return this.obsoleted;
    }

    public boolean isHierarchyparent() {return this.hierarchyparent;}

    public boolean isPersonname() {
        return this.personname;
    }

    public boolean isSometimesStudent() {
        return this.sometimesStudent;
    }

    public boolean isPagenumber() {return this.pagenumber;}
    public boolean isPatentnumber() {return this.patentnumber;}
    public boolean canbeNothing() {
        return this.canbeNothing;
    }
    /**
     * Matches the mapping table's XN exactly against xn; maplookups whose mapping table is null
     * are skipped rather than failing. The local ti shadows the field.
     */
    public boolean hasMaplookup(String xn) {
        for (EdbMaplookup map : maplookups()) {
            EdbTable ti = map.getMappingTable();
            if (ti != null && ti.getXN().equals(xn)) return true;
        }
        return false;
    }

    public boolean hasMaplookup() {
       return this.firstMaplookup != null;
    }

    public int getOrder() {
        return order;
    }

    public int getSize() {
        return size;
    }

    /**
     * Reads every required child through EdbXML; a missing or non-numeric elements, caption, order
     * or size value makes Integer.parseInt throw and aborts construction of this column and of any
     * parent being built.
     */
    EdbColumn(EdbTable ti, EdbColumn sci, Element root) {
        this.ti = ti;
        this.sci = sci;
        this.xmlname = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_XN));
        this.sqlname = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_SN));
        this.name = EdbXML.getNodeMText(EdbXML.getElementNode(root, EN_NAME));
        this.desc = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_DESC));
        this.explain = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_EXPLAIN));
        String typename = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_TYPE));
        // The type is resolved through the table's EDB, and the minimum, maximum, default and
        // cryptography values from the XML are then set on the returned type object.
        type = EdbType.getInstance(ti.getEDB(), typename);
        type.setMinimum(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_MINIMUM)));
        type.setMaximum(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_MAXIMUM)));
        type.setDefault(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_DEFAULT)));
        type.setCryptography(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_CRYPTOGRAPHY)));
        String s = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_ELEMENTS));
        // "*" maps to 0 (unbounded); any other text must parse as an integer, e.g. "3" gives 3,
        // while empty text throws.
        if (s.equals("*")) this.elements = 0;
        else this.elements = Integer.parseInt(s);
        this.elasticity = EdbXML.getNodeText(EdbXML.getElementNode(root, EN_ELASTICITY));
        this.perm_tuple = EdbXML.getNodePermission(EdbXML.getElementNode(root, EN_PTUPLE));
        // attribute
        for (Element node : EdbXML.getElementNodeList(root, EN_ATTRIBUTE)) {
            String n1 = EdbXML.getNodeText(node);
            if (n1.equalsIgnoreCase("authorize")) this.authorize = true;
            else if (n1.equalsIgnoreCase("exclusive")) this.exclusive = true;
            else if (n1.equalsIgnoreCase("hierarchyparent")) {
                // hierarchyparent is silently ignored unless the owning table is hierarchical.
                if (ti.hierarchical) this.hierarchyparent = true;
            } else if (n1.equalsIgnoreCase("multilingualcaption")) this.multilingualcaption = true;
            else if (n1.equalsIgnoreCase("personname")) this.personname = true;
            else if (n1.equalsIgnoreCase("student")) this.sometimesStudent = true;
            else if (n1.equalsIgnoreCase("pagenumber")) this.pagenumber = true;
            else if (n1.equalsIgnoreCase("patentnumber")) this.patentnumber = true;
            else if (n1.equalsIgnoreCase("nothing")) this.canbeNothing = true;
            else if (n1.equals("CLASSIFY")) this.classify = CLASSIFY_PRIMARY;
            else if (n1.equals("classify")) this.classify = CLASSIFY_SECONDARY;
            else if (n1.equals("alias")) this.alias = true;
            else if (n1.equals("chronological")) this.chronological = true;
            else if (n1.equals("conductor")) {
                this.conductor = true;
                // Registers with the table while still being constructed, so the table sees this
                // column before its maplookups and children are parsed.
                ti.addConductor(this);
            } else if (n1.equals("required")) this.usage = EdbUsage.REQUIRED;
            else if (n1.equals("preferred")) this.usage = EdbUsage.PREFERRED;
            else if (n1.equals("optional")) this.usage = EdbUsage.OPTIONAL;
            else if (n1.equals("unused")) this.usage = EdbUsage.UNUSED;
            else if (n1.equals("obsoleted")) this.obsoleted = true;
            else System.err.println("edb_table_column_body_parse_xml: unknown attribute (" + n1 + ")");
        }
        // conductor
        for (Element node : EdbXML.getElementNodeList(root, EN_CONDUCTOR)) {
            // If several conductor elements exist, only the last parsed value is kept.
            String n1 = EdbXML.getNodeText(node);
            this.conductor_usage = EdbUsage.parse(n1);
        }
        // maplookup
        for (Element node : EdbXML.getElementNodeList(root, EN_MAPLOOKUP)) {
            // The list is built by handing each new maplookup and the current head to
            // edbListConcatenate, then reversed once below; dropping the reverse would flip the
            // resulting order.
            this.firstMaplookup = edbListConcatenate(new EdbMaplookup(ti.getEDB(), this, EdbXML.getNodeText(node)), this.firstMaplookup);
        }
        this.firstMaplookup = edbListReverse(this.firstMaplookup);
        // caption, order and size are mandatory integers here, unlike prefix and suffix, which may
        // be empty.
        this.caption = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_CAPTION)));
        this.prefix = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_PREFIX));
        // An empty prefix is stored as null so makeXML omits the element and the prefix getters
        // fall back to "".
        if (this.prefix.isEmpty()) this.prefix = null;
        this.suffix = EdbXML.getNodeBText(EdbXML.getElementNode(root, EN_SUFFIX));
        if (this.suffix.isEmpty()) this.suffix = null;
        this.order = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_ORDER)));
        this.size = Integer.parseInt(EdbXML.getNodeText(EdbXML.getElementNode(root, EN_SIZE)));
        // COLUMN tag
        for (Element node : EdbXML.getElementNodeList(root, EN_COLUMN)) {
            // Recursive construction: each nested column shares this table and gets this column as
            // parent, and its own conductor attribute registers with the same table.
            this.firstChild = edbListConcatenate(new EdbColumn(ti, this, node), this.firstChild);
        }
        this.firstChild = edbListReverse(this.firstChild);
    }

    // EdbXMLSpi
    @Override
    public StringBuilder makeXML(int mode) {
        // Appends child elements in the order the constructor reads them, so output can be parsed
        // back; the mode value is passed unchanged to every helper and to nested columns.
        StringBuilder xml = new StringBuilder();
        // (xmlname)
        xml.append(EdbXML.makeStringElement(EN_XN, mode, this.xmlname));
        // (sqlname)
        xml.append(EdbXML.makeStringElement(EN_SN, mode, this.sqlname));
        // (name)
        xml.append(this.name.getXMLString(EN_NAME, mode));
        // (description)
        xml.append(this.desc.getXMLString(EN_DESC, mode));
        // (explain)
        xml.append(this.explain.getXMLString(EN_EXPLAIN, mode));
        // (type)
        xml.append(EdbXML.makeStringElement(EN_TYPE, mode, this.type.getName()));
        // (minimum)
        xml.append(EdbXML.makeStringElement(EN_MINIMUM, mode, this.type.getMinimum()));
        // (maximum)
        xml.append(EdbXML.makeStringElement(EN_MAXIMUM, mode, this.type.getMaximum()));
        // (default)
        xml.append(EdbXML.makeStringElement(EN_DEFAULT, mode, this.type.getDefault()));
        // (cryptography)
        xml.append(EdbXML.makeStringElement(EN_CRYPTOGRAPHY, mode, this.type.getCryptography()));
        // (elements)
        if (this.elements == 0) xml.append(EdbXML.makeStringElement(EN_ELEMENTS, mode, "*"));
        else xml.append(EdbXML.makeStringElement(EN_ELEMENTS, mode, String.valueOf(this.elements)));
        // (elasticity)
        if (this.elements == 0 && this.elasticity != null && !this.elasticity.equals(""))
            xml.append(EdbXML.makeStringElement(EN_ELASTICITY, mode, this.elasticity));
        // (permtuple)
        xml.append(this.perm_tuple.getXMLString("permtuple", mode, false));
        // attributes
        if (this.authorize)
            xml.append(EdbXML.makeStringElement("attribute", mode, "authorize"));
        // Each true flag becomes its own attribute element using the same spelling the constructor
        // accepts.
        if (this.exclusive)
            xml.append(EdbXML.makeStringElement("attribute", mode, "exclusive"));
        if (this.hierarchyparent)
            xml.append(EdbXML.makeStringElement("attribute", mode, "hierarchyparent"));
        if (this.multilingualcaption)
            xml.append(EdbXML.makeStringElement("attribute", mode, "multilingualcaption"));
        if (this.personname)
            xml.append(EdbXML.makeStringElement("attribute", mode, "personname"));
        if (this.sometimesStudent)
            xml.append(EdbXML.makeStringElement("attribute", mode, "student"));
        if (this.pagenumber)
            xml.append(EdbXML.makeStringElement("attribute", mode, "pagenumber"));
        if (this.patentnumber)
            xml.append(EdbXML.makeStringElement("attribute", mode, "patentnumber"));
        if (this.canbeNothing)
            xml.append(EdbXML.makeStringElement("attribute", mode, "nothing"));
        // Written with the exact case the constructor distinguishes; CLASSIFY_NONE writes nothing.
        if (this.classify == CLASSIFY_PRIMARY)
            xml.append(EdbXML.makeStringElement("attribute", mode, "CLASSIFY"));
        else if (this.classify == CLASSIFY_SECONDARY)
            xml.append(EdbXML.makeStringElement("attribute", mode, "classify"));
        if (this.alias)
            xml.append(EdbXML.makeStringElement("attribute", mode, "alias"));
        if (this.chronological)
            xml.append(EdbXML.makeStringElement("attribute", mode, "chronological"));
        if (this.conductor)
            xml.append(EdbXML.makeStringElement("attribute", mode, "conductor"));
        // A usage that fails isValid(), such as the UNKNOWN default, produces no attribute.
        if (this.usage.isValid())
            xml.append(EdbXML.makeStringElement("attribute", mode, this.usage.getXMLString()));
        if (this.obsoleted) xml.append(EdbXML.makeStringElement("attribute", mode, "obsoleted"));
        // (conductor)
        if (this.conductor_usage.isValid())
            xml.append(EdbXML.makeStringElement("conductor", mode, this.conductor_usage.getXMLString()));
        // maplookup
        for (EdbMaplookup map : this.maplookups()) {
            // Maplookups are written in list order, each through its own makeXML.
            xml.append(map.makeXML(mode));
        }
        // (caption)
        xml.append(EdbXML.makeStringElement("caption", mode, String.valueOf(this.caption)));
        // (prefix)
        if (this.prefix != null)
            xml.append(this.prefix.getXMLString("prefix", mode));
        // (suffix)
        if (this.suffix != null)
            xml.append(this.suffix.getXMLString("suffix", mode));
        // (order)
        xml.append(EdbXML.makeStringElement("order", mode, String.valueOf(this.order)));
        // (size)
        xml.append(EdbXML.makeStringElement("size", mode, String.valueOf(this.size)));
        // COLUMN Tags
        for (EdbColumn ci : this) {
            xml.append(ci.makeXML(mode));
        }
        // The whole body is wrapped in a single column element.
        return EdbXML.makeEncloseNode(EN_COLUMN, mode, xml);
    }

    @Override
    public StringBuilder makeCompletedXML() {
        // Same output as makeXML(int) with mode 2; makeXML() below uses mode 0.
        return this.makeXML(2);
    }

    @Override
    public StringBuilder makeXML() {
        return this.makeXML(0);
    }

    public EDB getEDB() {
        return this.ti.getEDB();
    }

    @Override
    public String getXN() {
        return this.xmlname;
    }

    @Override
    public boolean equalsXN(String xn) {
        // The candidate name is first normalised relative to the parent column, or to the table
        // for a top-level column, and then compared exactly with xmlname.
        if (this.sci != null)
            return this.xmlname.equals(EDB.normalizeXN(this.sci, xn));
        else
            return this.xmlname.equals(EDB.normalizeXN(this.ti, xn));
    }

    public int captionMode() {
        return this.caption;
    }

    /**
     * Returns the Japanese name regardless of the caption mode.
     */
    public String makeCaption() {
        return this.name.japanese;
    }
    
    public String getName() {
        return this.name.japanese;
    }

    public MLText getMLName() {
        return new MLText(this.name.japanese, this.name.english);
    }

    public MLText getMLDescription() {
        // A null description yields an empty MLText instead of null.
        if (this.desc != null)
            return new MLText(this.desc.japanese, this.desc.english);
        else return new MLText();
    }

    public MLText getMLExplain() {
        if (this.explain == null) {
            return new MLText();
        } else {
            return new MLText(this.explain.japanese, this.explain.english);
        }
    }

    public EdbType getType() {
        return this.type;
    }

    public String getTypeName() {
        return this.type.getName();
    }

    public String getEnglishPrefix() {
        // Returns "" both when no prefix was given and when the English text is not valid per
        // TextUtility; the other three getters follow the same rule.
        if (this.prefix != null && TextUtility.textIsValid(this.prefix.english))
            return this.prefix.english;
        else
            return "";
    }

    public String getJapanesePrefix() {
        if (this.prefix != null && TextUtility.textIsValid(this.prefix.japanese))
            return this.prefix.japanese;
        else
            return "";
    }

    public String getEnglishSuffix() {
        if (this.suffix != null && TextUtility.textIsValid(this.suffix.english))
            return this.suffix.english;
        else
            return "";
    }

    public String getJapaneseSuffix() {
        if (this.suffix != null && TextUtility.textIsValid(this.suffix.japanese))
            return this.suffix.japanese;
        else
            return "";
    }

    public boolean isAuthorize() {
        return this.authorize;
    }

    public int getClassify() {
        return this.classify;
    }

    /**
     * Multiplies element counts from this column up through its parents, stopping before super_ci,
     * or at the root when super_ci is null or not an ancestor. Example: this has 3, its parent 2
     * and super_ci is the grandparent, giving 6. Any unbounded level, or a chronological one,
     * makes the result 0.
     */
    public int getXMLElements(EdbColumn super_ci) {
        int elements = 1;
        EdbColumn ssci = this;
        while ((elements != 0) && (ssci != null) && (ssci != super_ci)) {
            elements *= ssci.elements;
            if (ssci.chronological) elements = 0;
            // 境界条件
            if (elements == 0) return 0;
            // next
            ssci = ssci.sci;
        }
        return elements;
    }

    /**
     * Same walk as getXMLElements but chronological columns do not force 0; only an unbounded
     * level does.
     */
    public int getElements(EdbColumn super_ci) {
        int elements = 1;
        EdbColumn ssci = this;
        while ((elements != 0) && (ssci != null) && (ssci != super_ci)) {
            elements *= ssci.elements;
            // 境界条件
            if (elements == 0) return 0;
            // next
            ssci = ssci.sci;
        }
        return elements;
    }

    /**
     * The four permission getters read straight from the tuple permission parsed from permtuple.
     */
    public int getReadPermission() {
        return this.perm_tuple.read;
    }

    public int getCreatePermission() {
        return this.perm_tuple.create;
    }

    public int getWritePermission() {
        return this.perm_tuple.write;
    }

    public int getDeletePermission() {
        return this.perm_tuple.delete;
    }

    /**
     * True only for an EXTID column named studentcode relative to its parent, whose parent carries
     * the student attribute; a top-level column never qualifies.
     */
    public boolean isStudentCode() {
        return this.type.getName().equals("EXTID")
                && sci != null && sci.sometimesStudent
                && equalsXN(CXN_STUDENT_CODE)
                ;
    }
    private final static String CXN_STUDENT_CODE = "@.studentcode";
    private EdbExtDBSpi extdbHandler = null;

    /**
     * Synchronized so concurrent callers see one cached handler. Only a non-null result is cached,
     * so a column with no matching case repeats the checks on every call and returns null.
     */
    public synchronized EdbExtDBSpi getExtDBHandler() {
        if (extdbHandler != null) return extdbHandler;
        if ("EXTID".equals(type.getName())) {
            EDB edb = this.getEDB();
            // The student-code case is tested before the xmlname switch, so it takes precedence
            // over any name match.
            if (isStudentCode()) {
                extdbHandler = new EdbExtDB_StudentCode(edb);
            } else {
                // Matches the full stored xmlname exactly; names not listed leave the handler
                // null.
                switch (xmlname) {
                    case "magazine.issn":
                    case "magazine.eissn":
                    case "article.magazine.issn":
                        extdbHandler = new EdbExtDB_ISSN(edb);
                        break;
                    case "article.doi":
                        extdbHandler = new EdbExtDB_DOI(edb);
                        break;
                    case "article.pmid":
                        extdbHandler = new EdbExtDB_PubMed(edb);
                        break;
                    case "article.crid":
                        // The same CiNii handler class serves two identifier kinds, told apart by
                        // the boolean argument.
                        extdbHandler = new EdbExtDB_CiNii(edb, true);
                        break;
                    case "article.naid":
                        extdbHandler = new EdbExtDB_CiNii(edb, false);
                        break;
                    case "article.wos":
                        extdbHandler = new EdbExtDB_WebOfScience(edb);
                        break;
                    case "article.scopus":
                        extdbHandler = new EdbExtDB_Scopus(edb);
                        break;
                    case "article.tuir":
                        extdbHandler = new EdbExtDB_TUIR(edb);
                        break;
                    case "article.researchmap":
                        extdbHandler = new EdbExtDB_Researchmap.Location(edb);
                        break;
                    case "person.gasr":
                        extdbHandler = new EdbExtDB_ERAD(edb);
                        break;
                    case "person.personnelnumber":
                        extdbHandler = new EdbExtDB_UTLFID.PAPersonnel(edb);
                        break;
                    case "person.sastaffid":
                        extdbHandler = new EdbExtDB_UTLFID.SAStaff(edb);
                        break;
                    case "person.wos":
                        extdbHandler = new EdbExtDB_WebOfScience.Researcher(edb);
                        break;
                    case "person.scopus":
                        extdbHandler = new EdbExtDB_Scopus.Author(edb);
                        break;
                    case "person.researchmap":
                        extdbHandler = new EdbExtDB_Researchmap(edb);
                        break;
                    case "person.orcid":
                        extdbHandler = new EdbExtDB_ORCID(edb);
                        break;
                    case "person.aituid":
                    case "personification.aituid":
                        extdbHandler = new EdbExtDB_UTLFID.AITUID(edb);
                        break;
                }
            }
        }
        return extdbHandler;
    }

    public Logistics.IdHandler getExtIdHandler() {
        EdbExtDBSpi spi = getExtDBHandler();
        // Returns null when this column has no external database handler.
        return spi != null ? spi.getIdHandler() : null;
    }
}
