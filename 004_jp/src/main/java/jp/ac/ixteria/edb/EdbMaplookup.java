/*
 * Parses a maplookup string into the name of a mapping table and optional CAPTION and CANDIDATE
 * lists, then uses them to select tuples from that table. The constructor flattens the string and
 * parses it at once, and the parsed flag makes later parse calls return immediately.
 * makeTableCondition combines candidate conditions with a tuple, and acceptableEID checks a single
 * EID. The XML methods write back the flattened string, not the parsed parts.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;

/**
*	Maplookup Table (TableName+CandidateCondition)
*	CAUTION :
*		No instance variables of EdbMaplookup 
*	 	derived from abstract superclass EdbList
*
*/
public class EdbMaplookup extends EdbList<EdbMaplookup> implements EdbXMLSpi {
	static final String EN_MAPLOOKUP = "maplookup";
	private static final String OPT_CAPTION = "CAPTION";
	private static final String OPT_CANDIDATE = "CANDIDATE";

	private EDB edb;
	private EdbXMLSpi parent;
	private String maplookupstr;
	private String tableXN;
	private List<String> l_caption;
	private List<EdbCandidateCondition> l_candidate_condition;
	private boolean parsed;
	
	/**
	 * The body is empty, so changes are never refused.
	 */
	@Override
	public final void checkChangable(){}
	
	EdbMaplookup(EDB ec, EdbXMLSpi p, String map){
		edb = ec;
		parent = p;
		maplookupstr = TextUtility.textToOneLine(map);
		parse();
	}
	
	/**
	 *	EdbObject -> XML
	 * @param	mode	output mode
	 */
	@Override
	public StringBuilder makeXML(int mode){
		return EdbXML.makeStringElement(EN_MAPLOOKUP,mode,getContent()); 
	}
	/**
	 *	EdbObject -> COMPLETE XML
	 */
	@Override
	public StringBuilder makeCompletedXML(){ 
		return makeXML(2);
	}
	/**
	 *	EdbObject -> XML
	 */
	@Override
	public StringBuilder makeXML(){
		return makeXML(0);
	}
	/**
	 *	XML NAME 
	 */
	@Override
	public String getXN(){
		// Reports the parent's XML name, or "" for the parentless lookups made by the static
		// factories.
		return parent != null ? parent.getXN() : "";
	}
	/**
	 *	XN EQUALS 
	 */
	@Override
	public boolean equalsXN(String xn){
		return getXN().equals(EDB.normalizeXN(parent,xn));
	}
	/**
	 *	Get content
	 */
	String getContent(){
		return maplookupstr;
	}
	
	/**
	 *	get Mapping table
	 */
	public EdbTable getMappingTable(){
		parse();
		return edb.getTable(tableXN);
	}

	/**
	 *	get Candidate Conditions 
	 */
	public List<EdbCandidateCondition> getCandidateConditions(){
		return l_candidate_condition;
	}
	
	/**
	 *	parse 
	 */
	protected boolean parse(){
		if(parsed) return true;
		parsed = true;
		// The first phrase names the table and the remainder holds the options. If the phrase is
		// "{person.name}", the braces are stripped and the text from the first dot is cut, leaving
		// "person"; a dot at index 0 is kept.
		tableXN = EdbText.getPhrase(maplookupstr);
		String options = maplookupstr.substring(tableXN.length());
		tableXN = TextUtility.textToOneLine(tableXN);
		int len,i;
		len = tableXN.length();
		if(tableXN.charAt(0)=='{' && tableXN.charAt(len-1)=='}') tableXN = tableXN.substring(1,len-1);
		if((i = tableXN.indexOf('.')) > 0) tableXN = tableXN.substring(0,i);
		options = TextUtility.textToOneLine(options);
		// With no options, both lists stay null.
		if(! TextUtility.textIsValid(options)) return true;
		l_caption = new ArrayList<String>();
		l_candidate_condition = new ArrayList<EdbCandidateCondition>();
		// parse maplookup options 
		while(TextUtility.textIsValid(options)) {
			options = TextUtility.textToOneLine(options);
			if(! TextUtility.textIsValid(options)) return true;
			String opt = EdbText.getPhrase(options);
			options = options.substring(opt.length());
			opt = TextUtility.textToOneLine(opt);
			// Each option must be NAME=value. A missing '=' or an unknown name is traced and stops
			// parsing, keeping the options already read.
			if((i = opt.indexOf('=')) < 0) {
				edb.trace("EdbMaplookup.parse: format error : "+maplookupstr);
				break;
			}
			String cmd = opt.substring(0,i);
			String arg = opt.substring(i+1);
			len = arg.length();
			// Outer braces are removed and the value is split on spaces, so CAPTION={a b} adds "a"
			// and "b". Each CANDIDATE part becomes a condition bound to tableXN.
			if(len > 0 && arg.charAt(0)=='{' && arg.charAt(len-1)=='}') arg = arg.substring(1,len-1);
			if(cmd.equals(OPT_CAPTION)) {
				String[] parts = arg.split(" ");
				for(i=0;i<parts.length;i++) l_caption.add(parts[i]);
			} else if(cmd.equals(OPT_CANDIDATE)) {
				String[] parts = arg.split(" ");
				for(i=0;i<parts.length;i++) 
					l_candidate_condition.add(new EdbCandidateCondition(edb,tableXN,parts[i]));
			} else {
				edb.trace("EdbMaplookup.parse: unknown option : "+maplookupstr);
				break;
			}
		}
		// Empty lists become null, which makeTableCondition tests for.
		if(l_caption.isEmpty()) l_caption = null;
		if(l_candidate_condition.isEmpty()) l_candidate_condition = null;
		return true;
	}
	
	/**
	 *	Make Table condition
	 */
	public EdbTableCondition makeTableCondition(EdbTuple tuple){
		EdbTable mtable = getMappingTable();
		if(mtable==null) return null;
		EdbTableCondition tcon = 
			new EdbTableCondition(getMappingTable());
		// Without candidates the condition covers the whole mapping table; otherwise each
		// candidate adds a column condition built from the table and the tuple.
		if(l_candidate_condition==null) return tcon;
		for(EdbCandidateCondition cc : l_candidate_condition)
			tcon.addCondition(cc.makeColumnCondition(mtable,tuple));
		return tcon;
	}
	/**
	 *	Make Table condition
	 */
	public EdbTableCondition makeTableCondition(){
		EdbTable mtable = getMappingTable();
		if(mtable==null) return null;
		return new EdbTableCondition(getMappingTable());
	}
	/**
	 *	is Acceptable EDB Entity ID ?
	 */
	public boolean acceptableEID(EdbEID eid){
		// Accepts only an existing tuple that is available and confirmed and whose XML name
		// matches the mapping table's.
		EdbTuple tuple = edb.getTuple(eid);
		if(tuple==null) return false;
		if(! tuple.getAvailable()) return false;
		if(! tuple.isConfirmed()) return false;
		EdbTable mtable = getMappingTable();
		if(mtable==null) return false;
		if(mtable.getXN().equals(tuple.getXN())) 
			return true;
		else
			return false;
	} 
	
	/**
	 *	create Owner Maplookup {{person}{personification}}
	 */
	public static EdbMaplookup createOwnerMaplookup(EDB edb){
		// Joins parentless person and personification lookups; the Iterable variants wrap the
		// result in EdbListIterable.
		return edbListConcatenate(
			new EdbMaplookup(edb,null,"{person}"),
			new EdbMaplookup(edb,null,"{personification}")
		);
	}
	/**
	 *	create Owner Maplookups {{person}{personification}}
	 */
	public static Iterable<EdbMaplookup> createOwnerMaplookups(EDB edb){
		return new EdbList.EdbListIterable<EdbMaplookup>(createOwnerMaplookup(edb));
	}
	/**
	 *	create Person Maplookup {{person}}
	 */
	public static EdbMaplookup createPersonMaplookup(EDB edb){
		return new EdbMaplookup(edb,null,"{person}");
	}
	/**
	 *	create Person Maplookups {{person}}
	 */
	public static Iterable<EdbMaplookup> createPersonMaplookups(EDB edb){
		return new EdbList.EdbListIterable<EdbMaplookup>(createPersonMaplookup(edb));
	}


}
