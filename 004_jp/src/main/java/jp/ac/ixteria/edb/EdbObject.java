package jp.ac.ixteria.edb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.MLText;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
*	EDB base object (super class)
*
*/
public class EdbObject implements EdbXMLSpi, EdbEIDHolder, EdbCensorSpi {
	protected boolean fixed = false;
	/**
	 *	Is Fixed Entity ? 
	 * @return	boolean 
	 */
	public final boolean isFixed(){ return fixed; }
	/**
	 *	Check Changable or Fixed-exception
	 * @throws	EdbFixedObjectException
	 */
	@Override
	public final void checkChangable(){
		// Fixed objects reject every change; the message carries the EID when a base exists.
		if(fixed) throw new EdbFixedObjectException(base!=null?"EID="+base.eid():"");
	}
	int age = 0;
	/**
	 *	 get age
	 */
	public final int getAge(){ return age; }

	protected EDB edb;
	EdbBase base;

	// EdbTable
	private static Map<String,Class<? extends EdbTableSpi>> tableSpiPackages =
		Collections.synchronizedMap(new HashMap<String,Class<? extends EdbTableSpi>>());
	/**
	 *	SPI add table
	 */
	static void tableSpiAdd(String xn, Class<? extends EdbTableSpi> c){
		// Registers a table class per XML name; parseXMLObject uses it in place of plain EdbTable
		// when the name matches.
		tableSpiPackages.put(xn,c);	
	}

	// EdbTuple
	private static Map<String,Class<? extends EdbTupleSpi>> tupleSpiPackages =
		Collections.synchronizedMap(new HashMap<String,Class<? extends EdbTupleSpi>>());
	/**
	 *	SPI add tuple
	 */
	static void tupleSpiAdd(String xn, Class<? extends EdbTupleSpi> c){
		tupleSpiPackages.put(xn,c);	
	}

	// CONSTRUCTOR
	EdbObject(EDB ec, int eid){edb=ec;base = new EdbBase(this,eid);}
	EdbObject(EDB ec){edb=ec;base = new EdbBase(this);}
	EdbObject(EDB ec, Element root){edb=ec;base = new EdbBase(this,EdbXML.getElementNode(root,"base"));}

	/**
	 *	duplicate object via XML
	 */
	EdbObject duplicate(EDB ec){
		// Binds edb to ec only while the XML is made, then restores this object's own edb.
		EDB saved = edb;
		StringBuilder xml;
		try { edb = ec; xml = makeXML(); }
		finally { edb = saved; }
		return ec.parseXML(xml);
	}

	/**
	 *	XML -> EdbObject
	 */
	static EdbObject parseXMLObject(EDB ec, Element elem){
		EdbObject obj = null;
		// Element names must have exactly one colon, as in "prefix:table"; anything else gives
		// null.
		String[] rootxn = elem.getNodeName().split(":");
		if(rootxn.length != 2) return null;
		if( rootxn[1].equals("table") ) {
			// For tables, the SPI is looked up by the xmlname child element; for tuples, by the
			// local part of the element name.
			String xn = EdbXML.getNodeText(EdbXML.getElementNode(elem,"xmlname"));
			Class<? extends EdbTableSpi> c = tableSpiPackages.get(xn);	
			if(c!=null) {
				obj = EdbTableSpi.newTable(c,ec,elem);
			} else {
				obj = new EdbTable(ec,elem);
			}
		} else {
			Class<? extends EdbTupleSpi> c = tupleSpiPackages.get(rootxn[1]);
			if(c!=null) {
				obj = EdbTupleSpi.newTuple(c,ec,elem);
			} else {
				obj = new EdbTuple(ec,elem);
			}
		}
		return obj;
	}

	/**
	 *	new EdbTuple (factory method)
	 */
	static EdbTuple createTuple( EDB ec, EdbTable table ){
		EdbTuple tuple = null;
		String txn = table.getXN();
		// Tuples of tables with a registered SPI class are built through that class; others become
		// plain EdbTuple.
		Class<? extends EdbTupleSpi> c = tupleSpiPackages.get(txn);
		if(c != null) {
			tuple = EdbTupleSpi.newTuple(c,ec,table);
		} else {
			tuple = new EdbTuple(ec,table);
		}
		return tuple;
	}

	/**
	 *	XML -> EdbCatalogue EDB
	 * @param	ec	EDB
	 * @param	root	Element
	 * @return	EdbCatalogue
	 */
	static EdbCatalogue parseDefinition(EDB ec, Element root){
		return parseDatabase(ec,root);
	}
	/**
	 *	XML -> EdbCatalogue DB
	 * @param	ec	EDB
	 * @param	root	Element
	 * @return	EdbCatalogue	objects without valid EID get id -n
	 */
	static EdbCatalogue parseDatabase(EDB ec, Element root){
		int neid = 0;
		EdbCatalogue ca = new EdbCatalogue(ec);
		for(Node node=root.getFirstChild(); node!=null; node=node.getNextSibling()){
			if(node.getNodeType() != Node.ELEMENT_NODE ) continue;
			EdbObject obj = parseXMLObject(ec,(Element)node);
			if(obj != null) {
				// Objects without a valid EID get keys -1, -2, ... in document order, so they do
				// not collide with each other or with real EIDs.
				if(obj.eidIsValid()) {
					ca.add(obj);
				} else {
					neid--; ca.add(neid,obj);
				}
			}
		}
		return ca;
	}

	/**
	 *	create Phantom Object
	 */
	protected final EdbPhantom createPhantom(){
		return new EdbPhantom(edb,eid().get());
	}

	//============
	// Working
	//============
	/**
	 *	EDB
	 * @return	EDB
	 */
	public final EDB getEDB(){ return edb; }

	/**
	 *	is Table object of EDB ?
	 */
	public boolean isTable(){ return false; }
	/**
	 *	is Tuple object of EDB ?
	 */
	public boolean isTuple(){ return false; }
	/**
	 *	is Phantom object of EDB ?
	 */
	public boolean isPhantom(){ return false; }

	/**
	 *	get Base of EDB Entity
	 * @return	EdbBase
	 */
	public final EdbBase getBase(){ return base; }
	/**
	 *	get EDB Entity Integer ID
	 * @return	int
	 */
	final int getEID(){ return base.getEID(); }
	/**
	 *	get EDB Entity ID Object
	 * @return	EdbEID
	 */
	@Override
	public final EdbEID eid(){ return base.eid(); }
	/**
	 *	get origin of EOID
	 * @return	int
	 */
	public final int getEOID(){ return base.getEOID(); }
	/**
	 *	get Mapto
	 * @return	EdbEID
	 */
	public final EdbEID mapto(){ return base.mapto(); }
	/**
	 *	Mapto is valid ?
	 * @return	boolean
	 */
	public final boolean maptoIsValid(){ return base.mapto().isValid(); }
	/**
	 *	get Mtime
	 * @return	int 
	 */
	public final int getMTime(){ return base.getMTime(); }
	/**
	 *	Operator : EID 
	 * @return	EdbEID
	 */
	public final EdbEID operator(){ return base.operator(); }
	/**
	 *	get Available
	 * @return	boolean
	 */
	public final boolean getAvailable(){ return base.getAvailable(); }
	/**
	 *	get Censor
	 * @return	EdbCensor
	 */
	@Override
	public final EdbCensor censor(){ return base.censor(); }
	/**
	 *	get Date From
	 */
	public final EdbDate getDateFrom(){ return base.getDateFrom(); }
	/**
	 *	get Date To
	 */
	public final EdbDate getDateTo(){ return base.getDateTo(); }
	/**
	 *	get Owner EID
	 */
	public final EdbEID owner(){ return base.owner(); }

	/**
	 *	XML NAME 
	 */
	@Override
	public String getXN(){
		return "";
	}
	/**
	 *	XN EQUALS 
	 */
	@Override
	public final boolean equalsXN(String xn){
		return getXN().equals(xn);
	}

	//============
	// Instances
	//============
	/**
	 *	EdbObject -> XML
	 */
	@Override
	public StringBuilder makeXML(){
		return new StringBuilder();
	}
	/**
	 *	EdbObject -> COMPLETE XML
	 */
	@Override
	public StringBuilder makeCompletedXML(){ 
		return new StringBuilder();
	}
	/**
	 *	EdbObject -> XML
	 * @param	mode	output mode
	 */
	@Override
	public StringBuilder makeXML(int mode){
		return new StringBuilder();
	}

	/**
	 *	Make Caption
	 * @return	String
	 */
	public final String makeCaption(){
		return makeCaption(0,null);
	}
	/**
	 *	Make Caption
	 * @param	mode	Caption mode seq-flags
	 * @param	listener	EdbPhantomListener
	 * @return	String
	 */
	public String makeCaption(int mode, EdbPhantomListener listener){
		return "";
	}
	/**
	 *	Make Caption
	 * @param	mode	Caption mode seq-flags
	 * @return	String
	 */
	public final String makeCaption(int mode){
		return makeCaption(mode,null);
	}
	/**
	 *	Make Caption
	 * @param	listener	EdbPhantomListener
	 * @return	String
	 */
	public final String makeCaption(EdbPhantomListener listener){
		return makeCaption(0,listener);
	}
	/**
	 *	get ML Name
	 */
	public final MLText getMLName(){
		return getMLName(0,null);
	}
	/**
	 *	get ML Name
	 * @param	mode	Caption mode seq-flags
	 * @param	listener	EdbPhantomListener
	 * @return	MLText
	 */
	public MLText getMLName(int mode, EdbPhantomListener listener){
		return new MLText();
	}
	/**
	 *	get ML Name
	 * @param	mode	Caption mode seq-flags
	 * @return	MLText
	 */
	public final MLText getMLName(int mode){
		return getMLName(mode,null);
	}
	/**
	 *	get ML Name
	 * @param	listener	EdbPhantomListener
	 * @return	MLText
	 */
	public final MLText getMLName(EdbPhantomListener listener){
		return getMLName(0,listener);
	}
	/**
	 *	Get EDB Caption
	 */
	EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse){
		EdbCaption cap = new EdbCaption(mode);
		// Default caption names only the runtime class; subclasses give the real caption.
		cap.concatenate("("+getClass()+")");
		return cap;
	}
	public EdbCaption getCaption(int mode, EdbPhantomListener lis){
		// The default recursion limit for nested captions is 10.
		return getCaption(mode,lis,10);
	}
	public EdbCaption getCaption(EdbPhantomListener lis){
		return getCaption(0,lis);
	}
	/**
	 *	Get EDB Caption
	 */
	public EdbCaption getCaption(int mode){
		return getCaption(mode,null);
	}
	/**
	 *	Get EDB Caption
	 */
	public EdbCaption getCaption(){
		return getCaption(0,null);
	}

	//--------------------
	// Always OVERRIDE it
	//--------------------
	public boolean equals(EdbObject obj){
		if(this == obj) return true;
		if(obj == null) return false; 
		// Equality compares the plain XML text, so two objects with identical XML are equal even
		// with different identity.
		return makeXML().toString().equals(obj.makeXML().toString());
	}
	@Override
	public final int hashCode(){
		// The hash is the integer EID, so objects with the same EID share one hash bucket.
		return base.eid().get();
	}

	//--------------------
	// Equivalent EdbObject
	//--------------------
	/**
	 *	EQUIVALENTS
	 * absolutly the same except EOID and MTime and OPERATOR
	 */
	public boolean equivalents(EdbObject obj){
		if(equals(obj)) return true;
		if(obj == null) return false; 
		// A copy is changed, so obj itself keeps its EOID, mtime and operator.
		obj = obj.duplicate(obj.getEDB());
		// Copying this object's EOID, mtime and operator onto the copy makes those fields drop out
		// of the XML comparison.
		obj.base.setEOID(getEOID());
		obj.base.setMTime(getMTime());
		obj.base.setOperator(operator());
		return equals(obj);
	}

	//--------------------
	// Date constraint
	//--------------------
	// 1 date inside period
	/**
	 *	in Period
	 * @param	d	(int)EdbDate
	 * @return	boolean
	 */
	public boolean inPeriod(int d){
		// The check uses the dates' int values and the range [from, to] taken from this object's
		// base.
		return EdbDate.isInner(d,getDateFrom().intValue(),getDateTo().intValue());	
	}
	/**
	 *	in Period
	 * @param	d	EdbDate
	 * @return	boolean
	 */
	public boolean inPeriod(EdbDate d){
		return d.isInner(getDateFrom(),getDateTo());	
	}
	/**
	 *	check 'at present'
	 * @return	boolean
	 */
	public boolean atPresent(){
		return inPeriod(getEDB().presentDate);
	}
	// 2 overlap with EdbDate period 
	/**
	 *	overlap with period 
	 */
	public boolean overlapPeriod(int f,int t){
		return EdbDate.isOverlap(f,t,getDateFrom().intValue(),getDateTo().intValue());
	}
	/**
	 *	overlap with period 
	 */
	public boolean overlapPeriod(final EdbDate2 p){
		return overlapPeriod(p.getDateFrom().intValue(),p.getDateTo().intValue());
	}
	/**
	 *	get Available period
	 */
	public EdbDate2 getAvailablePeriod(){
		return getAvailablePeriod(null);
	}
	/**
	 *	get Available period
	 */
	public EdbDate2 getAvailablePeriod(final EdbDate2 period){
		if(period==null) return new EdbDate2(getDateFrom(),getDateTo());
		// With no period given, the object's own from-to range is returned; otherwise it is
		// narrowed to its intersection with that period.
		return new EdbDate2(getDateFrom(),getDateTo()).intersection(period);
	}
}
