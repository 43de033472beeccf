/*
 * Groups conditions under a logic code and renders them as brace-delimited text. Children are
 * added with addCondition, and makeEGCondition renders each child. It skips empty results, joins
 * the rest with spaces, and wraps the result through doLogic. doLogic writes a keyword before the
 * braces only when the group's logic differs from the default passed in. EdbColumnCondition
 * extends this class and overrides makeEGCondition.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;

public class EdbCondition {

	/**
	 * Logic codes read by doLogic; any other value falls through to plain braces.
	 */
	public static final int LOGIC_NOT = 0;
	public static final int LOGIC_AND = 1;
	public static final int LOGIC_OR = 2;
	public static final int LOGIC_NAND = 3;
	public static final int LOGIC_NOR = 4;
	public static final int LOGIC_XOR = 5;
	public static final int LOGIC_XNOR = 6;
	
	
	
	public static final String SpecialColumn_REF="REF";

	public static final String SpecialColumn_OWN="OWN";
	public static final String SpecialColumn_PERM="PERM";
	
	public static final String SpecialColumn_MAP="MAP";
	public static final String SpecialColumn_CAP="CAP";
	public static final String SpecialColumn_ALL="ALL";
	public static final String SpecialColumn_EID="EID";
	public static final String SpecialColumn_DATE="DATE";
	public static final String SpecialColumn_PARENT="PARENT";
	
	protected EDB edb;
	protected int logic;
	public int getLogic(){ return logic; }
	public void setLogic( int _logic ){ logic = _logic; }

	
	
	/**
	 * Created on the first addCondition; null means no children.
	 */
	List<EdbCondition> l_conditions;
	
	EdbCondition( EDB _edb, int _logic ){ edb = _edb; logic = _logic; }

	
	public static EdbCondition applyLogic( EDB edb, int logic, EdbCondition c ){
		EdbCondition con = new EdbCondition( edb, logic );
		con.addCondition( c );
		return con;
	}
	/**
	 * Null entries in the varargs are skipped by addCondition.
	 */
	public static EdbCondition applyLogic( EDB edb, int logic, EdbCondition... c ){
		EdbCondition con = new EdbCondition( edb, logic );
		con.addConditions( c );
		return con;
	}

	public EDB getEDB(){ return edb; }
	
	public int size(){
		if( l_conditions == null ){ return 0; }
		return l_conditions.size();
	}
	/**
	 * Returns a copy, so changes by the caller do not reach this group.
	 */
	public List<EdbCondition> getConditionList(){
		if( l_conditions == null ){ return new ArrayList<>(); }
		return new ArrayList<>( l_conditions );
	}
	
	
	public void addCondition( EdbCondition con ){
		if( con == null ){ return; }
		if( l_conditions == null ){ l_conditions = new ArrayList<>(); }
		l_conditions.add( con );
	}
	public void addConditions( EdbCondition... cons ){
		for( EdbCondition c: cons ){ addCondition( c ); }
	}

	
	
	/**
	 * Example: logic AND with default OR and content "a b" gives AND{a b}; when logic equals the
	 * default the result is {a b}.
	 */
	protected String doLogic( int default_logic, String con ){
		if( default_logic != logic ){
			switch( logic ){
				case LOGIC_NOT:  return "NOT{" + con + "}";
				case LOGIC_AND:  return "AND{" + con + "}";
				case LOGIC_OR:   return "OR{" + con + "}";
				case LOGIC_NAND: return "NAND{" + con + "}";
				case LOGIC_NOR:  return "NOR{" + con + "}";
				case LOGIC_XOR:  return "XOR{" + con + "}";
				case LOGIC_XNOR:  return "XNOR{" + con + "}";
			}
		}
		return "{" + con + "}";
	}
	
	/**
	 * The result is never empty: a group with no rendered children still produces "{}".
	 */
	public String makeEGCondition( int default_logic ){
		String con = "";
		if( l_conditions != null ){
			for( EdbCondition c: l_conditions ){
				String v = c.makeEGCondition();
				if( !TextUtility.textIsValid( v ) ){ continue; }
				if( TextUtility.textIsValid(con) ){ con += " "; }
				con += v;
			}
		}
		
		return doLogic( default_logic, con );
	}
	public String makeEGCondition(){
		// -1 matches no logic code, so a group with a known code always gets its keyword.
		return makeEGCondition( -1 );
	}

}
