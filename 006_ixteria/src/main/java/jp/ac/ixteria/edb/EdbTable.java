package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.event.EdbTableEvent;
import jp.ac.ixteria.edb.event.EdbTableListener;

import org.w3c.dom.Element;

/**
 * The Table abstraction for EDB application.
 * 
 */
public class EdbTable extends EdbObject implements Iterable<EdbColumn>, EdbXMLSpi {

    final static String XML_EN_TABLE = "table";
    final static String XML_DTD_TABLE = "table";
    final static String EN_XN = "xmlname";
    protected final static String EN_SN = "sqlname";
    protected final static String EN_NAME = "name";
    protected final static String EN_DESC = "description";
    protected final static String EN_EXPLAIN = "explain";
    protected final static String EN_PTUPLE = "permtuple";
    protected final static String EN_PCOLUMN = "permcolumn";
    protected final static String EN_ATTRIBUTE = "attribute";
    protected final static String EN_MODULE = "module";
    protected final static String EN_MAPLOOKUP = "maplookup";
    protected final static String EN_COLUMN = "column";

    /**
     * Getting whether this object is a table.
     * 
     * @return Always true
     */
    @Override
    public final boolean isTable() {
	return true;
    }

    /**
     * Getting chronological.
     * 
     * @return chronological
     */
    public boolean isChronological() {
	return chronological;
    }

    /**
     * Getting an iterator of columns.
     * 
     * @return An iterator of columns
     * @see EdbColumn
     */
    @Override
    public Iterator<EdbColumn> iterator() {
	return new EdbList.EdbListIterator<>(firstColumn);
    }
    /**
     * Getting an iterator of maplookups.
     * 
     * @return An iterable of maplookups
     * @see EdbMaplookup
     */
    public Iterable<EdbMaplookup> maplookups() {
	return new EdbList.EdbListIterable<>(firstMaplookup);
    }

    /**
     * Getting the first column.
     * 
     * @return The first column
     * @see EdbColumn
     */
    public EdbColumn getFirstColumn() {
	return firstColumn;
    }
    public EdbColumn getFirstExtraColumn() {
	return null;
    }

    /**
     * Reads the table definition from its XML element. An element that is absent falls to whatever
     * the EdbXML getters return for a null node.
     */
    EdbTable(EDB ec, Element n) {
	super(ec, n);
	Element node;
	String str;

	node = EdbXML.getElementNode(n, EN_XN);
	xmlname = EdbXML.getNodeText(node);
	node = EdbXML.getElementNode(n, EN_SN);
	sqlname = EdbXML.getNodeText(node);
	node = EdbXML.getElementNode(n, EN_NAME);
	name = EdbXML.getNodeMText(node);
	node = EdbXML.getElementNode(n, EN_DESC);
	desc = EdbXML.getNodeBText(node);
	node = EdbXML.getElementNode(n, EN_EXPLAIN);
	explain = EdbXML.getNodeBText(node);
	node = EdbXML.getElementNode(n, EN_PTUPLE);
	perm_tuple = EdbXML.getNodePermission(node);
	node = EdbXML.getElementNode(n, EN_PCOLUMN);
	perm_column = EdbXML.getNodePermission(node);

	for (Element nti : EdbXML.getElementNodeList(n, EN_ATTRIBUTE)) {
	    str = EdbXML.getNodeText(nti);
	    // Only these four attribute texts set a flag; any other text is ignored. If no attribute
	    // element is present, all four flags stay false.
	    if (str.equals("auxiliary")) {
		auxiliary = true;
	    } else if (str.equals("hierarchical")) {
		hierarchical = true;
	    } else if (str.equals("censorship")) {
		censorship = true;
	    } else if (str.equals("chronological")) {
		chronological = true;
	    }
	}
	node = EdbXML.getElementNode(n, EN_MODULE);
	module = EdbXML.getNodeText(node);

	// Each maplookup is prepended to the list, so after the loop the list is in reverse document
	// order; the reverse below restores the order of the XML.
	for (Element nti : EdbXML.getElementNodeList(n, EN_MAPLOOKUP)) {
	    firstMaplookup = EdbList.edbListConcatenate(new EdbMaplookup(edb, this, EdbXML.getNodeText(nti)),
		    firstMaplookup);
	}
	// Reversing here makes maplookups() and makeXML walk the entries in the same order as they
	// were read.
	firstMaplookup = EdbList.edbListReverse(firstMaplookup);

	// Columns are built the same way: they are prepended, then reversed, so iteration,
	// getColumnList and makeXML follow document order.
	for (Element nci : EdbXML.getElementNodeList(n, EN_COLUMN)) {
	    firstColumn = EdbList.edbListConcatenate(new EdbColumn(this, (EdbColumn) null, nci), firstColumn);
	}
	firstColumn = EdbList.edbListReverse(firstColumn);
    }

    /**
     * Making XML.
     * 
     * @param mode The output mode.
     * @return return XML
     * @see EdbXMLSpi#makeXML(int)
     */
    @Override
    public StringBuilder makeXML(int mode) {
	StringBuilder xml = new StringBuilder();

	xml.append(base.makeXML(mode, true));
	xml.append(EdbXML.makeStringElement(EN_XN, mode, xmlname));
	xml.append(EdbXML.makeStringElement(EN_SN, mode, sqlname));
	xml.append(name.getXMLString(EN_NAME, mode));
	xml.append(desc.getXMLString(EN_DESC, mode));
	xml.append(explain.getXMLString(EN_EXPLAIN, mode));
	xml.append(perm_tuple.getXMLString(EN_PTUPLE, mode));
	xml.append(perm_column.getXMLString(EN_PCOLUMN, mode));
	if (auxiliary) {
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "auxiliary"));
	}
	if (hierarchical) {
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "hierarchical"));
	}
	if (censorship) {
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "censorship"));
	}
	if (chronological) {
	    xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE, mode, "chronological"));
	}
	// The module element is written only when the module is non-null and non-empty, so a table
	// without a module gives no empty element.
	if (module!=null && !module.equals("")) {
	    xml.append(EdbXML.makeStringElement(EN_MODULE, mode, module));
	}
	
	for (EdbMaplookup map : maplookups()) {
	    xml.append(map.makeXML(mode));
	}

	for (EdbColumn ci : this) {
	    xml.append(ci.makeXML(mode));
	}

	return EdbXML.makeEncloseRoot(XML_EN_TABLE, XML_DTD_TABLE, mode, xml);
    }

    /**
     * Making complete XML.
     * 
     * @return return XML
     * @see EdbTable#makeXML(int)
     * @see EdbObject#makeCompletedXML()
     */
    @Override
    public StringBuilder makeCompletedXML() {
	// Mode 2 is the mode used for the complete form; makeXML() uses mode 0.
	return makeXML(2);
    }

    /**
     * Making XML.
     * 
     * @return return XML
     * @see EdbTable#makeXML(int)
     * @see EdbXMLSpi#makeXML()
     */
    @Override
    public StringBuilder makeXML() {
	return makeXML(0);
    }

    /**
     * Getting the name(Japanese).
     * 
     * @return The name(Japanese)
     */
    public String getName() {
	return name.japanese;
    }

    /**
     * Getting the name in multi-language.
     * 
     * @return MLText
     * @see MLText
     */
    @Override
    public MLText getMLName(int mode, EdbPhantomListener lis) {
	return new MLText(name.japanese, name.english);
    }

    /**
     * Getting the discription(Japanese).
     * 
     * @return The discription(Japanese)
     */
    public String getDescription() {
	return desc.japanese;
    }

    /**
     * Getting the discription in multi-language.
     * 
     * @return MLText
     * @see MLText
     */
    public MLText getMLDescription() {
	return new MLText(desc.japanese, desc.english);
    }

    /**
     * Getting the explanation(Japanese).
     * 
     * @return The explanation(Japanese)
     */
    public String getExplain() {
	return explain.japanese;
    }

    /**
     * Getting the explanation in multi-language.
     * 
     * @return MLText
     * @see MLText
     */
    public MLText getMLExplain() {
	return new MLText(explain.japanese, explain.english);
    }

    /**
     * Getting the XML name.
     * 
     * @return The XML name(String)
     */
    @Override
    public String getXN() {
	return xmlname;
    }

    /**
     * Making the caption string.
     * 
     * @param mode
     * @param lis
     * @return The caption string (the Japanese name)
     */
    @Override
    public String makeCaption(int mode, EdbPhantomListener lis) {
	return name.japanese;
    }

    /**
     * Making the caption datum from the table name and description.
     * 
     * @param mode
     * @param lis
     * @param recurse
     * @return The caption datum
     * @see EdbTable#getCaption(int, EdbPhantomListener)
     */
    @Override
    EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse) {
	EdbCaption cap = new EdbCaption(mode);
	cap.main_en = name.english;
	cap.main_ja = name.japanese;
	cap.sub_en = desc.english;
	cap.sub_ja = desc.japanese;
	return cap;
    }

    /**
     * Making the caption datum from the table name and description.
     * 
     * @param mode
     * @param lis
     * @return The caption datum
     * @see EdbTable#getCaption(int, EdbPhantomListener, int)
     * @see EdbCaption
     */
    @Override
    public EdbCaption getCaption(int mode, EdbPhantomListener lis) {
	return getCaption(mode, lis, 0);
    }

    /**
     * Getting whether regular table or not.
     * 
     * @return result
     * @see #isAuxiliary()
     */
    public boolean isRegular() {
	return !auxiliary;
    }

    /**
     * Getting whether auxiliary table or not.
     * 
     * @return result
     * @see #isRegular()
     */
    public boolean isAuxiliary() {
	return auxiliary;
    }

    /**
     * Getting the list of columns.
     * 
     * @return The list of columns
     * @see '#getColumnArray() EdbTable#getColumnArray()'
     * @see EdbColumn
     */
    public List<EdbColumn> getColumnList() {
	return EdbList.edbListToArrayList(firstColumn);
    }

    /**
     * Getting the array of columns.
     * 
     * @return The array of columns
     * @see '#getColumnList() EdbTable#getColumnList()'
     * @see EdbColumn
     */
    public EdbColumn[] getColumnArray() {
	return EdbList.edbListToArray(firstColumn, new EdbColumn[0]);
    }

    /**
     * Getting the list of extra columns.
     * 
     * @return The list of columns
     * @see EdbColumn
     */
    public List<EdbColumn> getExtraColumnList() {
	return new ArrayList<EdbColumn>();
    }

    /**
     * Getting whether Person table or not.
     * 
     * @return result
     * @see #isPersonification()
     * @see #isOrganization()
     * @see #isArticle()
     */
    public boolean isPerson() {
	return getXN().equals(Person_XN);
    }

    /**
     * Getting whether Personification table or not.
     * 
     * @return result
     * @see #isPerson()
     * @see #isOrganization()
     * @see #isArticle()
     */
    public boolean isPersonification() {
	return getXN().equals(Personification_XN);
    }

    /**
     * Getting whether Organization table or not.
     * 
     * @return result
     * @see #isPerson()
     * @see #isPersonification()
     * @see #isArticle()
     */
    public boolean isOrganization() {
	return getXN().equals(Organization_XN);
    }

    /**
     * Getting whether Article table or not.
     * 
     * @return result
     * @see #isPerson()
     * @see #isPersonification()
     * @see #isOrganization()
     */
    public boolean isArticle() {
	return getXN().equals(Article_XN);
    }

    /**
     * The group results of a column.
     * 
     * @param ci The column whose group results to make.
     * @param condition The condition for selecting lines to make group results.
     * @param opts Options passed to the classify command.
     * @return The hash-map of groups and their sizes.
     */
    public LinkedHashMap<Integer, Integer> classify(EdbColumn ci, String condition, String[] opts) {
	List<EdbGate.ResCLASSIFY> list = null;
	if (TextUtility.textIsValid(condition)) {
	    list = getEDB().edbgate.command_CLASSIFY(ci.getXN(), getXN() + ".{" + condition + "}", opts);
	} else {
	    list = getEDB().edbgate.command_CLASSIFY(ci.getXN(), getXN(), opts);
	}
	// A null gate result is passed on as null, which is not the same as an empty map.
	if (list == null) {
	    return null;
	}
	// A LinkedHashMap keeps the groups in the order the gate returned them. A repeated id
	// overwrites the earlier count.
	LinkedHashMap<Integer, Integer> map = new LinkedHashMap<>();
	for (EdbGate.ResCLASSIFY res: list) {
	    map.put(TextUtility.textToInteger(res.id), new Integer(res.count));
	}
	return map;
    }

    /**
     * The group results of a column.
     * 
     * @param ci The column whose group results to make.
     * @param condition The condition for selecting lines to make group results.
     * @return The hash-map of groups and their sizes.
     * @see '#classify(EdbColumn,String,String[]) classify(EdbColumn,String,String[])'
     */
    public LinkedHashMap<Integer, Integer> classify(EdbColumn ci, String condition) {
	return classify(ci, condition, null);
    }

    /**
     * The group results of a column.
     * 
     * @param ci The column whose group results to make.
     * @return The hash-map of groups and their sizes.
     * @see '#classify(EdbColumn,String,String[]) classify(EdbColumn,String,String[])'
     */
    public LinkedHashMap<Integer, Integer> classify(EdbColumn ci) {
	return classify(ci, null, null);
    }

    /**
     * Getting all tuples in this table.
     * 
     * @return The EdbCatalogue instance
     * @see EdbCatalogue
     */
    public EdbCatalogue getAllTuples() {
	EdbCatalogue ca = new EdbCatalogue(getEDB());
	List<EdbGate.ResEETX> list = getEDB().edbgate.command_LOOK(getXN());
	if (list == null) {
	    return null;
	}
	for (EdbGate.ResEETX res : list) {
	    ca.add(res.eid());
	}
	return ca;
    }

    /**
     * Getting whether hierarchical table or not.
     * 
     * @return result
     */
    public boolean isHierarchical() {
	return hierarchical;
    }

    /**
     * Getting the hierarchy column.
     * 
     * @return The hierarchy column or null if there is no such column.
     * @see EdbColumn
     */
    public EdbColumn getHierarchyColumn() {
	for (EdbColumn ci : this) {
	    if (ci.hierarchyparent) {
		return ci;
	    }
	}
	return null;
    }

    /**
     * Getting the first maplookup.
     * 
     * @return The first maplookup.
     * @see EdbMaplookup
     */
    public EdbMaplookup getFirstMaplookup() {
	return firstMaplookup;
    }

    /**
     * Creating an empty tuple in this table.
     * 
     * @return A created tuple instance.
     * @see #createTuple(EdbTuple)
     * @see EdbTuple
     */
    public EdbTuple createTuple() {
	return EdbObject.createTuple(getEDB(), this);
    }

    /**
     * Cloning a source tuple.
     * 
     * @param tuple Source tuple instance
     * @return A created/cloned tuple instance.
     * @see #createTuple()
     * @see EdbTuple
     */
    public EdbTuple createTuple(EdbTuple tuple) {
	// The copy's EID is reset to NULL, so it is treated as a new tuple and not as the source.
	tuple = tuple.duplicate();
	tuple.base.setEID(EdbEID.NULL);
	return tuple;
    }

    /**
     * The set is synchronized because add and remove may run on other threads while notifications
     * are under way.
     */
    protected Set<EdbTableListener> tableListeners = Collections.synchronizedSet(new HashSet<EdbTableListener>());
    protected EdbColumn firstColumn;
    protected EdbMaplookup firstMaplookup;
    String xmlname;
    String sqlname;

    /**
     * Adding a table-listener which is to be cared of table changing.
     * 
     * @param listener The listener instance for adding.
     * @see EdbTableListener
     */
    public void addTableListener(EdbTableListener listener) {
	if (listener == null) {
	    return;
	}
	tableListeners.add(listener);
    }

    /**
     * Removing a table-listener.
     * 
     * @param listener The listener instance for removing.
     * @see EdbTableListener
     */
    public void removeTableListener(EdbTableListener listener) {
	if (listener == null) {
	    return;
	}
	tableListeners.remove(listener);
    }

    /**
     * Each listener is called through the EDB's notify dispatcher, not directly. The lock is held
     * only while the calls are queued, and the lock is needed because iterating over a
     * synchronized set is not atomic.
     */
    void notifyTableListener(EdbTableEvent te) {
	synchronized (tableListeners) {
	    for (EdbTableListener lis : tableListeners) {
		getEDB().dispatchNotifyTask((EDB ec) -> {
		    lis.edbTableTupleChanged(te);
		});
	    }
	}
    }

    public String normalizeXN(EdbColumn ci, String xn) {
	return EDB.normalizeXN(this, ci, xn);
    }
    public String normalizeXN(String xn) {
	return EDB.normalizeXN(this, xn);
    }

    EdbMText name;
    EdbBText desc;
    EdbBText explain;
    boolean auxiliary;
    boolean hierarchical;
    boolean censorship;
    boolean chronological;
    EdbPermission perm_tuple;
    EdbPermission perm_column;
    protected String module;

    public abstract static class ColumnCallbackListener<T> {
	private T context;
	public ColumnCallbackListener(T ct) {
	    context = ct;
	}
	protected T getContext() {
	    return context;
	}
	public abstract boolean callback(EdbColumn ci);
    }

    /**
     * Walks the columns depth first: each column is passed to the callback before its subcolumns.
     * With pcolumn null the walk starts at the top-level columns. When the callback or a deeper
     * walk returns false, the walk stops after finishing the current column, and false is passed
     * up to the caller.
     */
    public boolean columnCallback(EdbColumn pcolumn, ColumnCallbackListener listener) {
	Iterable<EdbColumn> cis = (pcolumn == null) ? this : pcolumn;
	boolean cont = true;
	for (EdbColumn ci : cis) {
	    if (listener.callback(ci) == false) {
		cont = false;
	    }
	    if (columnCallback(ci, listener) == false) {
		cont = false;
	    }
	    if (!cont) {
		break;
	    }
	}
	return cont;
    }

    public boolean columnCallback(ColumnCallbackListener listener) {
	return columnCallback(null, listener);
    }

    private static class CBD_allColumn {
	List<EdbColumn> columnList = new ArrayList<>();
    }

    /**
     * Collects every column at all depths, in walk order.
     */
    public List<EdbColumn> getAllColumns() {
	CBD_allColumn cbd_all = new CBD_allColumn();
	columnCallback(new ColumnCallbackListener<CBD_allColumn>(cbd_all) {
	    @Override
	    public boolean callback(EdbColumn ci) {
		CBD_allColumn cbd = getContext();
		cbd.columnList.add(ci);
		return true;
	    }
	});
	return cbd_all.columnList;
    }

    private static class CBD_seekColumn {
	EdbColumn column;
	String xn;
	CBD_seekColumn(String xn) { this.xn = xn; }
    }

    /**
     * The xn is normalised against pcolumn before matching, and only the first match is kept.
     * Returning false from the callback ends the whole walk. Returns null if nothing matches.
     */
    public EdbColumn seek(EdbColumn pcolumn, String xn) {
	xn = normalizeXN(pcolumn,xn);
	CBD_seekColumn cbd_seek = new CBD_seekColumn(xn);
	columnCallback(pcolumn, new ColumnCallbackListener<CBD_seekColumn>(cbd_seek) {
	    @Override
	    public boolean callback(EdbColumn column) {
		CBD_seekColumn cbd = getContext();
		if (column.getXN().equals(cbd.xn)) {
		    cbd.column = column;
		    return false;
		}
		return true;
	    }
	});
	return cbd_seek.column;
    }

    public EdbColumn seek(String xn) {
	return seek(null, xn);
    }

    public EdbColumn getCertificateColumn() {
	// Only top-level columns are checked, and the first one whose type name is CERTIFICATE is
	// returned.
	for (EdbColumn ci : this) {
	    if (ci.getTypeName().equals("CERTIFICATE")) {
		return ci;
	    }
	}
	return null;
    }

    /**
     * The list is created on first use, so hasConductor stays false until at least one conductor
     * has been added.
     */
    void addConductor(EdbColumn ci) {
	if (conductorColumns == null) {
	    conductorColumns = new ArrayList<>();
	}
	conductorColumns.add(ci);
    }
    List<EdbColumn> conductorColumns;

    public boolean hasConductor() {
	return conductorColumns != null;
    }

    public static final String Person_XN = "person";
    public static final String Personification_XN = "personification";
    public static final String Organization_XN = "organization";
    public static final String Article_XN = "article";
    public static final String Patent_XN = "patent";
    public static final String Keyword_XN = "keyword";
    public static final String Prize_XN = "prize";
}
