/*
 * Holds the base record of an EDB object: identifiers, modification time, operator, availability,
 * a validity date range, owner, censor level and read, write and delete permission bytes. It is
 * built empty, from an eid, or from the attributes of a DOM node, and makeXML writes it back as a
 * single self-closing base element. Every setter first calls checkChangable, which defers to the
 * owning EdbObject when one is attached, so that object decides whether edits are allowed.
 * duplicate copies the fields and rebinds the copy to another owner object.
 */
package jp.ac.ixteria.edb;

import org.w3c.dom.Node;

public class EdbBase implements EdbXMLSpi, Cloneable{
    EdbObject object;

    /**
     * Public short field names; the XML_AN_BASE_ names below are the attribute names actually read
     * and written, and several differ from these (mapto, operator, avail, date.from, date.to,
     * read, write, delete).
     */
    static public final String EDB_BASE_EID = "eid";
    static public final String EDB_BASE_EOID = "eoid";
    static public final String EDB_BASE_MAPTO_EID = "mapto_eid";
    static public final String EDB_BASE_PARENT_EID = "parent_eid";
    static public final String EDB_BASE_MTIME = "mtime";
    static public final String EDB_BASE_AVAILABLE = "av";
    static public final String EDB_BASE_DATE_FROM = "date_from";
    static public final String EDB_BASE_DATE_TO = "date_to";
    static public final String EDB_BASE_CENSOR = "censor";
    static public final String EDB_BASE_OPERATOR = "op";
    static public final String EDB_BASE_OWNER = "owner";
    static public final String EDB_BASE_RDL = "rd";
    static public final String EDB_BASE_WRL = "wr";
    static public final String EDB_BASE_DEL = "de";
    static final String XML_AN_BASE_EID = EDB_BASE_EID;
    static final String XML_AN_BASE_EOID = EDB_BASE_EOID;
    static final String XML_AN_BASE_MAPTO = "mapto";
    static final String XML_AN_BASE_PARENT = "parent";
    static final String XML_AN_BASE_MTIME = EDB_BASE_MTIME;
    static final String XML_AN_BASE_OPERATOR = "operator";
    static final String XML_AN_BASE_AVAIL = "avail";
    static final String XML_AN_BASE_DATE_FROM = "date.from";
    static final String XML_AN_BASE_DATE_TO = "date.to";
    static final String XML_AN_BASE_CENSOR = "censor";
    static final String XML_AN_BASE_OWNER = "owner";
    static final String XML_AN_BASE_READ = "read";
    static final String XML_AN_BASE_WRITE = "write";
    static final String XML_AN_BASE_DELETE = "delete";

    
    /**
     * Each pseudo-column name is the prefix base followed by the matching XML attribute name, e.g.
     * basedate.from.
     */
    static public final String PseudoColumn_EID = "baseeid";
    static public final String PseudoColumn_EOID = "baseeoid";
    static public final String PseudoColumn_MAPTO = "basemapto";
    static public final String PseudoColumn_MTIME = "basemtime";
    static public final String PseudoColumn_OPERATOR = "baseoperator";
    static public final String PseudoColumn_AVAIL = "baseavail";
    static public final String PseudoColumn_DATE_FROM = "basedate.from";
    static public final String PseudoColumn_DATE_TO = "basedate.to";
	static public final String PseudoColumn_OWNER = "baseowner";

	
    
    private int eid;
    private int eoid;
    private int mapto;
    private int parent;
    private int mtime;
    private int op;
    private boolean av;
    /**
     * Dates are integers; 0 and 99999999 serve as the open lower and upper bounds that the
     * constructors set and that makeXML leaves out of its output.
     */
    private int date_from;
    private int date_to;
    private int owner;
    /**
     * Permission levels are stored as bytes; the setters accept only values 0 to 7.
     */
    private byte censor;
    private byte rdl;
    private byte wrl;
    private byte del;

        
    /**
     * Delegates to the owning object; when no owner is attached there is nothing to check and any
     * change goes through.
     */
    @Override
    public final void checkChangable(){
    	if(object != null) object.checkChangable();
    }
    
    EdbBase(EdbObject obj){
        object = obj;
		date_from = 0;
        date_to = 99999999;
    }

    EdbBase(EdbObject obj,int eid)
    {
        object = obj;
        this.eid = eid;
        date_from = 0;
        date_to = 99999999;
    }
    
    /**
     * Starts from the one-argument constructor's defaults, so a null node leaves zero ids with the
     * open date range. Missing attributes take defaults: avail true, read 0, write 2. Both dates
     * then pass through EdbDate.round.
     */
    EdbBase(EdbObject obj, Node base)
    {
    	this(obj);
        if (base == null) return;

        eid = EdbXML.getAttribute(base, XML_AN_BASE_EID, 0);
        eoid = EdbXML.getAttribute(base, XML_AN_BASE_EOID, 0);
        mapto = EdbXML.getAttribute(base, XML_AN_BASE_MAPTO, 0);
        mtime = EdbXML.getAttribute(base, XML_AN_BASE_MTIME, 0);
        op = EdbXML.getAttribute(base, XML_AN_BASE_OPERATOR, 0);
        av = EdbXML.getAttribute(base, XML_AN_BASE_AVAIL, true);
        			
        date_from = EdbXML.getAttribute(base, XML_AN_BASE_DATE_FROM, 0);
        date_to = EdbXML.getAttribute(base, XML_AN_BASE_DATE_TO, 99999999);

        censor = (byte) EdbXML.getAttribute(base, XML_AN_BASE_CENSOR, 0);
        owner = EdbXML.getAttribute(base, XML_AN_BASE_OWNER,0);
        rdl = EdbXML.getPermission(base, XML_AN_BASE_READ, (byte) 0);
        wrl = EdbXML.getPermission(base, XML_AN_BASE_WRITE, (byte) 2);
        // Delete falls back to the write permission already resolved, so this line must come after
        // the write line.
        del = EdbXML.getPermission(base, XML_AN_BASE_DELETE, wrl);
        date_from = EdbDate.round(date_from);
        date_to = EdbDate.round(date_to);
		
    }
        
    /**
     * The class implements Cloneable, so clone copies every field; all of them are primitives
     * except object, which is then rebound to obj so the copy runs checkChangable through its new
     * owner.
     */
    EdbBase duplicate(EdbObject obj, EDB edb){
    	EdbBase b = null;
    	try {
			b = (EdbBase) clone();
		} catch (CloneNotSupportedException e) {
			edb.trace(e);
		}
    	b.object = obj;
    	return b;
    }
    
        @Override
        public String getXN() {
            return "base";
        }
    @Override
    public boolean equalsXN(String xn)
    {
        return getXN().equals(xn);
    }
        
    /**
     * Writes one self-closing element under the namespaced name base; mode only decides whether a
     * newline follows, and last is passed to EdbPermission.getXMLString for each permission. Dates
     * appear only when they are narrower than the open bounds, e.g. 0 and 99999999 produce neither
     * attribute, which matches the defaults the node constructor applies when reading.
     */
    public StringBuilder makeXML(int mode, boolean last){
        StringBuilder xml = new StringBuilder();
        
        xml.append("<").append(EdbXML.makeNSElementName("base"));
        xml.append(" ").append(XML_AN_BASE_EID).append("=\"").append(eid).append("\"");
        xml.append(" ").append(XML_AN_BASE_EOID).append("=\"").append(eoid).append("\"");
        xml.append(" ").append(XML_AN_BASE_MAPTO).append("=\"").append(mapto).append("\"");
        xml.append(" ").append(XML_AN_BASE_MTIME).append("=\"").append(mtime).append("\"");
        xml.append(" ").append(XML_AN_BASE_OPERATOR).append("=\"").append(op).append("\"");
        xml.append(" ").append(XML_AN_BASE_AVAIL).append("=\"").append(av).append("\"");
        if(date_from>0)
            xml.append(" ").append(XML_AN_BASE_DATE_FROM).append("=\"").append(String.valueOf(date_from)).append("\"");
        if(date_to<99999999)
            xml.append(" ").append(XML_AN_BASE_DATE_TO).append("=\"").append(String.valueOf(date_to)).append("\"");
        xml.append(" ").append(XML_AN_BASE_CENSOR).append("=\"").append(censor).append("\"");
        xml.append(" ").append(XML_AN_BASE_OWNER).append("=\"").append(owner).append("\"");
        xml.append(" ").append(XML_AN_BASE_READ).append("=\"").append(EdbPermission.getXMLString(rdl, last)).append("\"");
        xml.append(" ").append(XML_AN_BASE_WRITE).append("=\"").append(EdbPermission.getXMLString(wrl, last)).append("\"");
        xml.append(" ").append(XML_AN_BASE_DELETE).append("=\"").append(EdbPermission.getXMLString(del, last)).append("\"");
        xml.append("/>");
        if(EdbXML.isMultiLine(mode)) xml.append("\n");
        return xml;
    }

    @Override
    public StringBuilder makeXML(){
    	return makeXML(0, false);
    }
    
    @Override
    public StringBuilder makeXML(int mode){
    	return makeXML(mode, false);
    }

    /**
     * Uses mode 2 with the given last flag; makeCompletedXML() does the same with last false.
     */
    public StringBuilder makeCompletedXML(boolean last){
    	return makeXML(2, last);
    }
    
    @Override
    public StringBuilder makeCompletedXML(){
    	return makeXML(2, false);
    }
	
	final int getEID(){
		return eid;
	}

    /**
     * These accessors wrap the raw ints in a new EdbEID or EdbDate on every call; only the
     * package-private getEID returns the raw int.
     */
    final public EdbEID eid(){
		return new EdbEID(eid);
	}
	
    final public boolean eidIsValid(){
		return EDB.EIDisValid(eid);
	}
    
    final public int getEOID(){
    	return eoid;
    }
    
    final public EdbEID mapto(){
    	return new EdbEID(mapto);
    }
    
    final public int getMTime(){
    	return mtime;
    }
    
    final public EdbEID operator(){
    	return new EdbEID(op);
    }
    
    final public boolean getAvailable(){
    	return av;
    }
    
    final public EdbDate getDateFrom(){
    	return new EdbDate(date_from);
    }
    
    final public EdbDate getDateTo(){
    	return new EdbDate(date_to);
    }
    
    final public EdbEID owner(){
    	return new EdbEID(owner);
    }
    
    final public int getRead(){
    	return rdl;
    }
    
    final public int getWrite(){
    	return wrl;
    }
    
    final public int getDelete(){
    	return del;
    }
    
    final void setEID(EdbEID e){
    	checkChangable();
    	eid = e.get();
    }
    
    final void setEOID(int e){
    	checkChangable();
    	eoid = e;
    }
    
    final void setMTime(int t){
    	checkChangable();
    	mtime = t;
    }
    
    /**
     * Resets eid, eoid and mtime to 0 and keeps mapto, owner, dates, availability and permissions.
     */
    final public void clearID(){
    	checkChangable();
    	eoid = 0;
    	eid = 0;
    	mtime = 0;
    }
    
    final public void setMapto(EdbEID eid){
    	checkChangable();
    	mapto = eid.get();
    }
    
    final public void setOperator(EdbEID e){
    	checkChangable();
    	op = e.get();
    }
    
    final public void setAvailable(boolean v){
    	checkChangable();
    	av = v;
    }
    
    /**
     * Unlike the node constructor, the date setters store the value without passing it through
     * EdbDate.round.
     */
    final public void setDateFrom(int d){
    	checkChangable();
    	date_from = d;
    }
    
    final public void setDateTo(int d){
    	checkChangable();
    	date_to = d;
    }
    
    final public void setDateFrom(EdbDate d){
    	checkChangable();
    	date_from = d.intValue();
    }
    
    final public void setDateTo(EdbDate d){
    	checkChangable();
    	date_to = d.intValue();
    }
    
    final public void setOwner(EdbEID eid){
    	checkChangable();
    	owner = eid.get();
    }
    
    /**
     * A value outside 0..7 is silently ignored and the previous permission is kept; e.g.
     * setRead(8) changes nothing, though checkChangable still runs first.
     */
    final public void setRead(int p){
    	checkChangable();
    	if(0 <= p && p < 8){
    		rdl = (byte)p;
    	}
    }
    
    final public void setWrite(int p){
    	checkChangable();
    	if(0 <= p && p < 8){
    		wrl = (byte)p;
    	}
    }
    
    final public void setDelete(int p){
    	checkChangable();
    	if(0 <= p && p < 8){
    		del = (byte)p;
    	}
    }
    
}
