/*
 * Describes one database table, built from an XML definition element, and gives access to its
 * columns, map lookups, captions and listeners. The constructor reads names, permissions,
 * attribute flags, map lookups and columns from the element, and makeXML writes them back in the
 * same order. Columns and map lookups are held as linked lists that start at firstColumn and
 * firstMaplookup. Counting and listing tuples is handed to the EDB's edbgate. Nested columns are
 * reached through the depth-first columnCallback walk, which getAllColumns and seek use.
 */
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
 * Iterating over a table yields only its top-level columns; columns nested under them are reached
 * through columnCallback.
 */
public class EdbTable
	extends EdbObject
	implements
		Iterable<EdbColumn>,
		EdbXMLSpi
{
	
	/**
	 * Root element name and DTD name that makeEncloseRoot uses to wrap the output of makeXML.
	 */
	static final String XML_EN_TABLE = "table";
	static final String XML_DTD_TABLE = "table";
	
	static final String EN_XN = "xmlname";
	protected static final String EN_SN = "sqlname";
	protected static final String EN_NAME = "name";
	protected static final String EN_DESC = "description";
	protected static final String EN_EXPLAIN = "explain";
	protected static final String EN_PTUPLE = "permtuple";
	protected static final String EN_PCOLUMN = "permcolumn";
	protected static final String EN_ATTRIBUTE = "attribute";
	protected static final String EN_MODULE = "module";
	protected static final String EN_MAPLOOKUP = "maplookup";
	protected static final String EN_COLUMN = "column";

	
	/**
	 * Fixed xmlname values that isPerson, isPersonification, isOrganization and isArticle compare
	 * against getXN().
	 */
	public static final String Person_XN = "person";
	public static final String Personification_XN = "personification";
	public static final String Organization_XN = "organization";
	public static final String Article_XN = "article";
	public static final String Patent_XN = "patent";
	public static final String Keyword_XN = "keyword";
	public static final String Prize_XN = "prize";
	
	
	public final boolean isTable(){ return true; }
	
	
	
	public boolean isChronological(){
		return chronological;
	}
	
	@Override
	public Iterator<EdbColumn> iterator(){
		return new EdbList.EdbListIterator<EdbColumn>(this.firstColumn);
	}
	
	public Iterable<EdbMaplookup> maplookups(){
		return new EdbList.EdbListIterable<EdbMaplookup>(this.firstMaplookup);
	}
	
	public EdbColumn getFirstExtraColumn(){ return null; }
	
	
	
	String xmlname;
	String sqlname;
	EdbMText name;
	EdbBText desc;
    EdbBText explain;
    protected EdbMaplookup firstMaplookup;
	EdbPermission perm_tuple;
	EdbPermission perm_column;
	/**
	 * These four flags stay false unless the constructor finds an attribute element whose text
	 * matches the flag's name.
	 */
	boolean auxiliary;
	boolean hierarchical;
	boolean censorship;
	boolean chronological;
	protected String module;
	
	protected EdbColumn firstColumn;
	
	
	
	/**
	 * Reads every field from the child elements of root, so the element must already hold this
	 * table's definition.
	 */
	EdbTable(EDB ec, Element root){
		super(ec,root);
		
		this.xmlname			= EdbXML.getNodeText(EdbXML.getElementNode(root,EN_XN));
		this.sqlname			= EdbXML.getNodeText(EdbXML.getElementNode(root,EN_SN));
		this.name				= EdbXML.getNodeMText(EdbXML.getElementNode(root,EN_NAME));
		this.desc				= EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_DESC));
		this.explain			= EdbXML.getNodeBText(EdbXML.getElementNode(root,EN_EXPLAIN));
		this.perm_tuple			= EdbXML.getNodePermission(EdbXML.getElementNode(root,EN_PTUPLE));
		this.perm_column		= EdbXML.getNodePermission(EdbXML.getElementNode(root,EN_PCOLUMN));
		
		// Attribute text that matches none of the four names is ignored, and a repeated attribute
		// just sets the same flag again.
		for( Element node : EdbXML.getElementNodeList(root,EN_ATTRIBUTE) ){
			String n = EdbXML.getNodeText(node);
			if( n.equals("auxiliary") == true )auxiliary = true;
			else if( n.equals("hierarchical") == true )hierarchical = true;
			else if( n.equals("censorship") == true )censorship = true;
			else if( n.equals("chronological") == true )chronological = true;
		}
		
		this.module				= EdbXML.getNodeText(EdbXML.getElementNode(root,EN_MODULE));
		for( Element node : EdbXML.getElementNodeList(root,EN_MAPLOOKUP) ){
			// Each new map lookup is prepended, which builds the list backwards, and the reverse
			// below restores document order: elements A, B, C give C, B, A and then A, B, C.
			this.firstMaplookup = EdbList.edbListConcatenate(new EdbMaplookup(this.edb,this,EdbXML.getNodeText(node)),this.firstMaplookup);
		}
		this.firstMaplookup = EdbList.edbListReverse(this.firstMaplookup);
		// Columns are built the same way, prepended and then reversed, so iteration follows the
		// order of the column elements in the definition.
		for( Element node : EdbXML.getElementNodeList(root,EN_COLUMN) ){
			this.firstColumn = EdbList.edbListConcatenate(new EdbColumn(this,(EdbColumn)null,node),this.firstColumn);
		}
		this.firstColumn = EdbList.edbListReverse(this.firstColumn);
	}
	
	
	/**
	 * Writes the fields in the order the constructor reads them, so the result can be parsed back
	 * into an equal table. The mode value is passed unchanged to every nested writer.
	 */
	public StringBuilder makeXML(int mode){
		StringBuilder xml = new StringBuilder();
		xml.append(base.makeXML(mode,true));
		xml.append(EdbXML.makeStringElement(EN_XN,mode,xmlname));
		xml.append(EdbXML.makeStringElement(EN_SN,mode,sqlname));
		xml.append(name.getXMLString(EN_NAME,mode));
		xml.append(desc.getXMLString(EN_DESC,mode));
		xml.append(explain.getXMLString(EN_EXPLAIN,mode));
		xml.append(perm_tuple.getXMLString(EN_PTUPLE,mode));
		xml.append(perm_column.getXMLString(EN_PCOLUMN,mode));
		if( auxiliary == true )
			xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"auxiliary"));
		if( hierarchical == true )
			xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"hierarchical"));
		if( censorship == true )
			xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"censorship"));
		if( chronological == true )
			xml.append(EdbXML.makeStringElement(EN_ATTRIBUTE,mode,"chronological"));
		// The module element is written only when module is neither null nor empty.
		if( module != null && !module.equals("") )
			xml.append(EdbXML.makeStringElement(EN_MODULE,mode,module));
		for( EdbMaplookup map : this.maplookups() ){
			xml.append(map.makeXML(mode));
		}
		for( EdbColumn ci : this ){
			xml.append(ci.makeXML(mode));
		}
		return EdbXML.makeEncloseRoot(XML_EN_TABLE,XML_DTD_TABLE,mode,xml);
	}
	public StringBuilder makeCompletedXML(){ return makeXML(2); }
	public StringBuilder makeXML(){ return makeXML(0); }
	
	/**
	 * The mode and listener arguments are not used; the result always comes from the stored name.
	 */
	public MLText getMLName(int mode, EdbPhantomListener lis){ return new MLText(this.name.japanese, this.name.english);}
	public MLText getMLDescription(){ return new MLText(this.desc.japanese, this.desc.english);}	
	public MLText getMLExplain(){return new MLText(this.explain.japanese, this.explain.english);}
	
	
	public String getXN(){ return this.xmlname; }
	
	
	public String makeCaption(int mode, EdbPhantomListener lis){ return this.name.japanese; }
	/**
	 * The table name becomes the main caption and the description becomes the sub caption, in both
	 * languages.
	 */
	EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse){
		EdbCaption cap = new EdbCaption(mode);
		cap.main_en = this.name.english;
		cap.main_ja = this.name.japanese;
		cap.sub_en = this.desc.english;
		cap.sub_ja = this.desc.japanese;
		return cap;
	}
	public EdbCaption getCaption(int mode, EdbPhantomListener lis){
		return getCaption(mode,lis,0);
	}
	
	public boolean isRegular(){ return !auxiliary; }
	public boolean isAuxiliary(){ return auxiliary; }

	
	public List<EdbColumn> getColumnList(){
		return EdbList.edbListToArrayList(firstColumn);
	}
	public EdbColumn[] getColumnArray(){
		return EdbList.edbListToArray(firstColumn,new EdbColumn[0]);
	}
	public List<EdbColumn> getExtraColumnList(){
		ArrayList<EdbColumn> al = new ArrayList<EdbColumn>();
		return al;
	}
	
	
	public boolean isPerson(){
		return getXN().equals(Person_XN);
	}
	public boolean isPersonification(){
		return getXN().equals(Personification_XN);
	}
	public boolean isOrganization(){
		return getXN().equals(Organization_XN);
	}
	public boolean isArticle(){
		return getXN().equals(Article_XN);
	}
	
	
	/**
	 * Asks edbgate to count tuples per value of column ci. When a condition is given it is
	 * attached to the table name: table "article" with condition "x" is sent as "article.{x}".
	 * Returns null if the gate returns null. The map keeps the gate's result order, and an id that
	 * appears twice keeps its last count.
	 */
	public LinkedHashMap<Integer,Integer> classify(EdbColumn ci, String condition, String[] opts){
		List<EdbGate.ResCLASSIFY> list = null;
		if( TextUtility.textIsValid(condition) ){
			list = this.getEDB().edbgate.command_CLASSIFY(ci.getXN(),this.getXN()+".{"+condition+"}",opts);
		} else {
			list = this.getEDB().edbgate.command_CLASSIFY(ci.getXN(),this.getXN(),opts);
		}
		if( list == null )return null;
		LinkedHashMap<Integer,Integer> map = new LinkedHashMap<Integer,Integer>();
		for( EdbGate.ResCLASSIFY res : list ){
			map.put(TextUtility.textToInteger(res.id),new Integer(res.count));
		}
		return map;
	}
	public LinkedHashMap<Integer,Integer> classify(EdbColumn ci, String condition){
		return classify(ci,condition,null);
	}
	public LinkedHashMap<Integer,Integer> classify(EdbColumn ci){
		return classify(ci,null,null);
	}
	
	
	
	/**
	 * Collects the EID of every tuple the gate's LOOK command returns for this table, or returns
	 * null if that command returns null.
	 */
	public EdbCatalogue getAllTuples(){
		EdbCatalogue ca = new EdbCatalogue(this.getEDB());
		List<EdbGate.ResEETX> list = this.getEDB().edbgate.command_LOOK(this.getXN());
		if( list == null )return null;
		for( EdbGate.ResEETX res : list ){
			ca.add(res.eid());
		}
		return ca;
	}
	
	
	public boolean isHierarchical(){
		return hierarchical;
	}
	
	/**
	 * Looks only at top-level columns and returns the first one whose hierarchyparent flag is set,
	 * or null if none is.
	 */
	public EdbColumn getHierarchyColumn(){
		for( EdbColumn ci : this ){
			if( ci.hierarchyparent == true )return ci;
		}
		return null;
	}
	
	
	public EdbTuple createTuple(){
		return EdbObject.createTuple(this.getEDB(),this);
	}
	
	/**
	 * Works on the duplicate returned by tuple.duplicate() and sets that copy's EID to EdbEID.NULL
	 * before returning it.
	 */
	public EdbTuple createTuple(EdbTuple tuple){
		tuple = tuple.duplicate();
		tuple.base.setEID(EdbEID.NULL);
		return tuple;
	}
	
	
	/**
	 * The set is synchronized because listeners may be added or removed while notifyTableListener
	 * runs; add and remove both ignore null.
	 */
	protected Set<EdbTableListener> tableListeners
		= Collections.synchronizedSet(new HashSet<EdbTableListener>());
	public void addTableListener(EdbTableListener listener){
		if( listener == null )return;
		this.tableListeners.add(listener);
	}
	
	public void removeTableListener(EdbTableListener listener){
		if( listener == null )return;
		this.tableListeners.remove(listener);
	}
	
	void notifyTableListener(final EdbTableEvent te){
		// Iterating over a synchronizedSet needs its lock held. Each listener is not called here
		// but queued through dispatchNotifyTask, so the lock is held only while the tasks are
		// submitted.
		synchronized(this.tableListeners){
			for( final EdbTableListener lis : this.tableListeners ){
				this.getEDB().dispatchNotifyTask((ec) -> { lis.edbTableTupleChanged(te); });
			}
		}
	}
	
	
	public String normalizeXN(EdbColumn ci, String xn){
		return EDB.normalizeXN(this,ci,xn);
	}
	
	public String normalizeXN(String xn){
		return EDB.normalizeXN(this,xn);
	}
	
	
	/**
	 * The context object carries state from one callback call to the next. Returning false from
	 * callback asks columnCallback to stop the walk.
	 */
	public static abstract class ColumnCallbackListener<T> {
		private T context;
		public ColumnCallbackListener(T ct){ context = ct; }
		protected T getContext(){ return this.context; }
		public abstract boolean callback(EdbColumn ci);
	};
	
	/**
	 * Walks the columns depth-first, parent before children. With pcolumn null the walk starts at
	 * the table's top-level columns, otherwise at pcolumn's children. Once a callback returns
	 * false, the current column's children are still visited before the loop breaks. The result is
	 * false if the walk stopped early.
	 */
	public boolean columnCallback(EdbColumn pcolumn, ColumnCallbackListener listener){
		Iterable<EdbColumn> cis = pcolumn==null ? this : pcolumn;
		boolean cont = true;
		for( EdbColumn ci : cis ){
			if( listener.callback(ci) == false )cont = false;
			if( columnCallback(ci,listener) == false )cont = false;
			if( cont == false )break;
		}
		return cont;
	}
	
	public boolean columnCallback(ColumnCallbackListener listener){
		return columnCallback(null,listener);
	}
	
	private static class CBD_allColumn {
		List<EdbColumn> columnList = new ArrayList<EdbColumn>();
	}
	
	/**
	 * Returns every column at any depth, each parent listed before its children.
	 */
	public List<EdbColumn> getAllColumns(){
		CBD_allColumn cbd_all = new CBD_allColumn();
		columnCallback(new ColumnCallbackListener<CBD_allColumn>(cbd_all){
			public boolean callback(EdbColumn ci){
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
		CBD_seekColumn(String xn){ this.xn = xn; }
	}
	
	/**
	 * Normalizes xn against pcolumn first and then looks for an exact match below pcolumn, or in
	 * the whole table when pcolumn is null. Returns null if no column matches.
	 */
	public EdbColumn seek(EdbColumn pcolumn, String xn){
		xn = normalizeXN(pcolumn,xn);
		CBD_seekColumn cbd_seek = new CBD_seekColumn(xn);
		columnCallback(pcolumn,new ColumnCallbackListener<CBD_seekColumn>(cbd_seek){
			public boolean callback(EdbColumn ci){
				CBD_seekColumn cbd = getContext();
				if( ci.getXN().equals(cbd.xn) == true ){
					cbd.column = ci;
					return false;
				}
				return true;
			}
		});
		return cbd_seek.column;
	}
	
	public EdbColumn seek(String xn){
		return seek(null,xn);
	}
	
	/**
	 * Checks only top-level columns and returns the first one whose type name is "CERTIFICATE", or
	 * null if none is.
	 */
	public EdbColumn getCertificateColumn(){
		for( EdbColumn ci : this ){
			if( ci.getTypeName().equals("CERTIFICATE") == true )return ci;
		}
		return null;
	}
	
	/**
	 * Stays null until addConductor is called, and hasConductor only tests whether it is non-null.
	 */
	List<EdbColumn> conductorColumns;
	void addConductor(EdbColumn ci){
		this.conductorColumns = new ArrayList<EdbColumn>();
		this.conductorColumns.add(ci);
	}
	public boolean hasConductor(){
		return this.conductorColumns!=null;
	}
	
}
