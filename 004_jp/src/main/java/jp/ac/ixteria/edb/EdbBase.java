/*
 * Holds the basic record of an EDB object: its IDs, modification time, operator, availability
 * flag, validity date range, censor state, owner and read/write/delete permission levels. An
 * instance is either built blank with default dates or filled from a base XML node, and makeXML
 * writes the same data back as one self-closing base element. Every setter first calls
 * checkChangable, which hands the decision to the owning EdbObject, so the owner controls whether
 * edits are allowed. The censor byte is exposed as an EdbCensor, which lets the EdbCensorSpi
 * default methods such as isConfirmed work on this class. duplicate copies the record and attaches
 * the copy to another owner.
 */
package jp.ac.ixteria.edb;

import org.w3c.dom.Node;

/**
 * EDBの基本情報部。全EDBオブジェクトはEdbBaseを持つ。
 */
public class EdbBase implements EdbXMLSpi, EdbCensorSpi, Cloneable {
	/**
	 * Owning object that checkChangable delegates to; when it is null, no check is made and
	 * setters always proceed.
	 */
	EdbObject object;

	/**エントリーID(EID)*/
	public static final String EDB_BASE_EID = "eid";
	/**EOID*/
	public static final String EDB_BASE_EOID = "eoid";
	/**意味のマッピング(EID)*/
	public static final String EDB_BASE_MAPTO_EID = "mapto_eid";
	/**親(EID)*/
	public static final String EDB_BASE_PARENT_EID = "parent_eid";
	/**修正時刻(UNIXTIME)*/
	public static final String EDB_BASE_MTIME = "mtime";
	/**有効(BOOLEAN)*/
	public static final String EDB_BASE_AVAILABLE = "av";
	/**有効日FROM(YYYYMMDD)*/
	public static final String EDB_BASE_DATE_FROM = "date_from";
	/**有効日TO(YYYYMMDD)*/
	public static final String EDB_BASE_DATE_TO = "date_to";
	/**審査(BYTE)*/
	public static final String EDB_BASE_CENSOR = "censor";
	/**操作者(EID)*/
	public static final String EDB_BASE_OPERATOR = "op";
	/**オーナー(EID)*/
	public static final String EDB_BASE_OWNER = "owner";
	/**読取レベル*/
	public static final String EDB_BASE_RDL = "rd";
	/**書込レベル*/
	public static final String EDB_BASE_WRL = "wr";
	/**消去レベル*/
	public static final String EDB_BASE_DEL = "de";

	/**基本情報XML属性名*/
	static final String XML_AN_BASE_EID="eid";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_EOID="eoid";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_MAPTO="mapto";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_PARENT="parent";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_MTIME="mtime";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_OPERATOR="operator";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_AVAIL="avail";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_DATE_FROM="date.from";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_DATE_TO="date.to";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_CENSOR="censor";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_OWNER="owner";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_READ="read";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_WRITE="write";
	/**基本情報XML属性名*/
	static final String XML_AN_BASE_DELETE="delete";

	/** "base.eid" */
	public static final String PseudoColumn_EID="base.eid";
	/** "base.eoid" */
	public static final String PseudoColumn_EOID="base.eoid";
	/** "base.mapto" */
	public static final String PseudoColumn_MAPTO="base.mapto";
	/** "base.mtime" */
	public static final String PseudoColumn_MTIME="base.mtime";
	/** "base.operator" */
	public static final String PseudoColumn_OPERATOR="base.operator";
	/** "base.avail" */
	public static final String PseudoColumn_AVAIL="base.avail";
	/** "base.date.from" */
	public static final String PseudoColumn_DATE_FROM="base.date.from";
	/** "base.date.to" */
	public static final String PseudoColumn_DATE_TO="base.date.to";
	/** "base.censor" */
	public static final String PseudoColumn_CENSOR="base.censor";
	/** "base.owner" */
	public static final String PseudoColumn_OWNER="base.owner";

	/**
	 * IDs are kept as raw ints and wrapped in a new EdbEID on each getter call, so callers never
	 * share a mutable field.
	 */
	private int eid,eoid,mapto,parent,mtime,op;
	private boolean av;
	private int date_from;
	private int date_to;
	private int owner;
	/**
	 * Permission levels are bytes; the setters only accept values from 0 to 7.
	 */
	private byte censor,rdl,wrl,del;

	/**
	 * フィールド編集権限確認
	 */
	@Override
	public final void checkChangable(){if(object!=null)object.checkChangable();}

	/**
	 * The defaults 0 and 99999999 mean an open validity range, and makeXML omits a date attribute
	 * that still holds its default.
	 */
	EdbBase(EdbObject obj){
		object=obj;
		date_from=0;
		date_to=99999999;
	}

	EdbBase(EdbObject obj,int eid){
		object=obj;
		this.eid=eid;
		date_from=0;
		date_to=99999999;
	}

	/**
	 * Reads each attribute with a fallback default, so a missing attribute leaves the same value
	 * as a blank instance.
	 */
	EdbBase(EdbObject obj,Node base){
		this(obj);
		// A null node gives the plain defaults from the one-argument constructor.
		if(base==null)return;
		eid=EdbXML.getAttribute(base,XML_AN_BASE_EID,0);
		eoid=EdbXML.getAttribute(base,XML_AN_BASE_EOID,0);
		mapto=EdbXML.getAttribute(base,XML_AN_BASE_MAPTO,0);
		mtime=EdbXML.getAttribute(base,XML_AN_BASE_MTIME,0);
		op=EdbXML.getAttribute(base,XML_AN_BASE_OPERATOR,0);
		av=EdbXML.getAttribute(base,XML_AN_BASE_AVAIL,true);
		date_from=EdbXML.getAttribute(base,XML_AN_BASE_DATE_FROM,0);
		date_to=EdbXML.getAttribute(base,XML_AN_BASE_DATE_TO,99999999);
		censor=(byte)EdbXML.getAttribute(base,XML_AN_BASE_CENSOR,0);
		owner=EdbXML.getAttribute(base,XML_AN_BASE_OWNER,0);
		// Permissions default to read 0 and write 2.
		rdl=EdbXML.getPermission(base,XML_AN_BASE_READ,(byte)0);
		wrl=EdbXML.getPermission(base,XML_AN_BASE_WRITE,(byte)2);
		// Delete falls back to the write level just read, so wrl must be parsed before del.
		del=EdbXML.getPermission(base,XML_AN_BASE_DELETE,wrl);
		// Both dates are rounded only here; the date setters store values as given.
		date_from=EdbDate.round(date_from);
		date_to=EdbDate.round(date_to);
	}

	/**
	 * The shallow clone copies every primitive field, and replacing object makes checkChangable on
	 * the copy consult the new owner.
	 */
	EdbBase duplicate(EdbObject obj,EDB edb){
		EdbBase b=null;
		try{
			b=(EdbBase)clone();
		}catch(CloneNotSupportedException ex){edb.trace(ex);}
		b.object=obj;
		return b;
	}

/*外部インターフェース*/

	@Override
	public String getXN(){return "base";}
	/**
	 * Matches only the element name "base" returned by getXN.
	 */
	@Override
	public boolean equalsXN(String xn){return getXN().equals(xn);}

	/**
	 * <base>タグを作成する。
	 * @param last true:最終、false:最終でない。
	 * @return XMLタグ
	 */
	public StringBuilder makeXML(int mode,boolean last){
		// Writes one self-closing element; only the two date attributes are optional.
		StringBuilder base=new StringBuilder();
		base.append("<").append(EdbXML.makeNSElementName("base"));
			base.append(" ").append(XML_AN_BASE_EID).append("=\"").append(eid).append("\"");
			base.append(" ").append(XML_AN_BASE_EOID).append("=\"").append(eoid).append("\"");
			base.append(" ").append(XML_AN_BASE_MAPTO).append("=\"").append(mapto).append("\"");
			base.append(" ").append(XML_AN_BASE_MTIME).append("=\"").append(mtime).append("\"");
			base.append(" ").append(XML_AN_BASE_OPERATOR).append("=\"").append(op).append("\"");
			base.append(" ").append(XML_AN_BASE_AVAIL).append("=\"").append(av).append("\"");
			// A date_from of 0 is left out. When the XML is read back, the parse default of 0
			// restores it.
			if(date_from>0)
				base.append(" ").append(XML_AN_BASE_DATE_FROM).append("=\"").append(String.valueOf(date_from)).append("\"");
			// A date_to of 99999999 is likewise left out and comes back as the default on parsing.
			if(date_to<99999999)
				base.append(" ").append(XML_AN_BASE_DATE_TO).append("=\"").append(String.valueOf(date_to)).append("\"");
			base.append(" ").append(XML_AN_BASE_CENSOR).append("=\"").append(censor).append("\"");
			base.append(" ").append(XML_AN_BASE_OWNER).append("=\"").append(owner).append("\"");
			// The last flag is passed to EdbPermission for each of the three levels.
			base.append(" ").append(XML_AN_BASE_READ).append("=\"").append(EdbPermission.getXMLString(rdl,last)).append("\"");
			base.append(" ").append(XML_AN_BASE_WRITE).append("=\"").append(EdbPermission.getXMLString(wrl,last)).append("\"");
			base.append(" ").append(XML_AN_BASE_DELETE).append("=\"").append(EdbPermission.getXMLString(del,last)).append("\"");
		base.append("/>");
		// A trailing newline is added only when EdbXML.isMultiLine accepts the mode.
		if(EdbXML.isMultiLine(mode))
			base.append("\n");
		return base;
	}

	@Override
	public StringBuilder makeXML(){
		// Mode 0 with last false is the plain form.
		return makeXML(0,false);
	}
	@Override
	public StringBuilder makeXML(int mode){
		return makeXML(mode,false);
	}

	/**
	 * <base>タグを作成する。
	 * @param last true:最終、false:最終でない。
	 * @return 完全XMLタグ
	 */
	public StringBuilder makeCompletedXML(boolean last){
		// Uses mode 2, the same value as the no-argument makeCompletedXML.
		return makeXML(2,last);
	}
	@Override
	public StringBuilder makeCompletedXML(){return makeXML(2,false);}

	/**
	 * EID取得
	 * @return EID
	 */
	final int getEID(){return eid;}
	/**
	 * EID取得
	 * @return EID
	 */
	public final EdbEID eid(){return new EdbEID(eid);}

	/**
	 * EIDの値を確認する。
	 * @return 有効な値ならtrue。
	 */
	public final boolean eidIsValid(){return EDB.EIDisValid(eid);}

	/**
	 * EOID取得
	 * @return EOID
	 */
	public final int getEOID(){return eoid;}

	/**
	 * 意味マッピングのエントリーID取得
	 * @return エントリーID
	 */
	public final EdbEID mapto(){return new EdbEID(mapto);}

	/**
	 * 修正時刻取得
	 * @return 修正時刻
	 */
	public final int getMTime(){return mtime;}
	/**
	 * 操作者取得
	 * @return EID
	 */
	public final EdbEID operator(){return new EdbEID(op);}

	/**
	 * 有効判定
	 * @return 有効ならtrue
	 */
	public final boolean getAvailable(){return av;}

	/**
	 * 審査状態取得
	 * <ul>
	 * <li>EdbCensor.CONFIRMED 審査済み</li>
	 * <li>EdbCensor.UNCONFIRMED 未審査</li>
	 * <li>EdbCensor.REJECTED 不採用</li>
	 * </ul>
	 * @return 審査状態
	 */
	@Override
	public final EdbCensor censor(){return EdbCensor.get(censor);}

	/**
	 * 有効日FROM取得
	 * @return 有効日(YYYYMMDD)
	 */
	public final EdbDate getDateFrom(){return new EdbDate(date_from);}
	/**
	 * 有効日TO取得
	 * @return 有効日(YYYYMMDD)
	 */
	public final EdbDate getDateTo(){return new EdbDate(date_to);}

	/**
	 * オーナーEID取得
	 * @return オーナーEID
	 */
	public final EdbEID owner(){return new EdbEID(owner);}

	/**
	 * 読取権限レベル
	 * @return 権限レベル
	 */
	public final int getRead(){return rdl;}
	/**
	 * 書込権限レベル
	 * @return 権限レベル
	 */
	public final int getWrite(){return wrl;}
	/**
	 * 消去権限レベル
	 * @return 権限レベル
	 */
	public final int getDelete(){return del;}

	/**
	 * The EID is copied from the EdbEID, so later changes to e do not affect this record.
	 */
	public final void setEID(EdbEID e){checkChangable();eid=e.get();}
	public final void setEOID(int e){checkChangable();eoid=e;}
	final void setMTime(int t){checkChangable();mtime=t;}
	/**
	 * Only eoid, eid and mtime are zeroed, while owner, dates, censor and permissions stay as they
	 * were.
	 */
	public final void clearID(){checkChangable();eoid=eid=mtime=0;}

	public final void setMapto(EdbEID eid){checkChangable();mapto=eid.get();}
	public final void setOperator(EdbEID e){checkChangable();op=e.get();}
	public final void setAvailable(boolean v){checkChangable();av=v;}
	/**
	 * The int is cast to a byte and later mapped by EdbCensor.get: -1 gives REJECTED, 1 gives
	 * UNCONFIRMED and any other value gives CONFIRMED, so setCensor(5) reads back as confirmed.
	 */
	public final void setCensor(int c){checkChangable();censor=(byte)c;}
	/**
	 * Takes a YYYYMMDD int without rounding or range checks.
	 */
	public final void setDateFrom(int d){checkChangable();date_from=d;}
	public final void setDateTo(int d){checkChangable();date_to=d;}
	public final void setDateFrom(EdbDate d){checkChangable();date_from=d.intValue();}
	public final void setDateTo(EdbDate d){checkChangable();date_to=d.intValue();}

	public final void setOwner(EdbEID eid){checkChangable();owner=eid.get();}
	public final void setRead(int p){
		checkChangable();
		// Out-of-range values are ignored silently; setRead(8) leaves the old level in place.
		if(0<=p&&p<8)rdl=(byte)p;
	}
	public final void setWrite(int p){
		checkChangable();
		if(0<=p&&p<8)wrl=(byte)p;
	}
	public final void setDelete(int p){
		checkChangable();
		if(0<=p&&p<8)del=(byte)p;
	}
}
