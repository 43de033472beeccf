/*
 * Builds one column condition and renders it as text for a query expression. Each addValue
 * overload formats its argument into a quoted or escaped token and stores it in l_values.
 * makeEGCondition then writes the column name, an optional collateral condition in ".{…}", the
 * operator, and the tokens joined by spaces. The static createCondition and createRegexCondition
 * factories build an instance with "=" or "~" and add one value. They take an EDB plus a column
 * name, a table, or a column. Instances made empty can be filled with addValue before rendering.
 */
package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;

public class EdbColumnCondition extends EdbCondition{
	/**
	 * Column name written first in the rendered text; instances built from an EdbColumn use its
	 * getXN value.
	 */
	String cxn; String getColumn(){return cxn;}
	/**
	 * Written between the column part and the value group; the factories pass "=" or "~".
	 */
	String operator = "=";  // default
	/**
	 * Formatted tokens, created lazily on the first add; null and empty both render no operator or
	 * values.
	 */
	List<String> l_values; 
	
	/**
	 * Rendered inside ".{" and "}" right after the column name, and it makes the condition render
	 * even when no values were added.
	 */
	EdbCondition collateralCondition;
	public void setCollateralCondition( EdbCondition c){ collateralCondition = c;}

	/**
	 * The group logic is set to LOGIC_OR, so a single value renders bare while several values are
	 * wrapped in plain braces by doLogic.
	 */
	EdbColumnCondition( EDB _edb, String cn, String op ) {
		super( _edb, LOGIC_OR );
		cxn = cn;
		operator = op;
	}

	EdbColumnCondition( EdbColumn ci, String op ) {
		this( ci.getEDB(), ci.getXN(), op );
	}



	/**
	 * The list is created even when the token is rejected, and the validity check runs on the
	 * formatted token, not the raw argument.
	 */
	private void local_addValue( String t ){
		if( l_values == null ) { l_values = new ArrayList<>(); }
		if( TextUtility.textIsValid(t) ){ l_values.add( t ); }
	}
	/**
	 * Wraps the raw text in double quotes as one token.
	 */
	public EdbColumnCondition addValue( String t ){
		local_addValue( "\"" + t + "\"" );
		return this;
	}
	public EdbColumnCondition addValue( EdbEID eid ){
		local_addValue( "\\E{" + eid.get() + "}" );
		return this;
	}
	/**
	 * expand true gives the \E{…} form, false gives \e{…}; the one-argument overload above always
	 * uses \E.
	 */
	public EdbColumnCondition addValue( EdbEID eid, boolean expand ){
		local_addValue( ( expand ? "\\E{" : "\\e{" ) + eid.get() + "}" );
		return this;
	}
	public EdbColumnCondition addValue( Collection<EdbEID> eids ){
		// Each EID goes through the expanding form; an empty collection adds nothing and leaves
		// l_values null.
		for( EdbEID eid: eids ){ addValue( eid ); }
		return this;
	}
	public EdbColumnCondition addValue( int i ){
		local_addValue( "\"" + i + "\"" );
		return this;
	}
	/**
	 * Both numbers share one quoted token, e.g. 3 and 9 give "3 9" in quotes.
	 */
	public EdbColumnCondition addValue( int v1, int v2 ){
		local_addValue( "\"" + v1 + " " + v2 + "\"" );
		return this;
	}
	/**
	 * Both dates go into one quoted token as two eight-digit strings separated by a space.
	 */
	public EdbColumnCondition addValue( EdbDate f, EdbDate t ){
		local_addValue( "\"" + f.toString() + " " + t.toString() + "\"" );
		return this;
	}
	public EdbColumnCondition addValue( EdbDate2 p ){
		local_addValue( "\"" + p.toString() + "\"" );
		return this;
	}
	
	/**
	 * ANY is added unquoted as a literal token.
	 */
	public EdbColumnCondition addValueANY(){
		local_addValue( "ANY" );
		return this;
	}
	public EdbColumnCondition addValueNULL(){
		local_addValue( "\\E{NULL}" );
		return this;
	}
	/**
	 * Same NULL token as addValueNULL, wrapped in NOT{…}.
	 */
	public EdbColumnCondition addValueNotNULL(){
		local_addValue( "NOT{\\E{NULL}}" );
		return this;
	}
	
	/**
	 * Counts stored tokens, so rejected values are not included.
	 */
	public int valueSize(){
		if( l_values == null ){ return 0; }
		return l_values.size();
	}

	@Override
	public String makeEGCondition(){
		// Returning "" lets EdbCondition.makeEGCondition skip this child when it joins a group.
		if( ( l_values == null || l_values.size() == 0 ) && collateralCondition == null ){ return ""; }

		StringBuilder sb = new StringBuilder();
		sb.append( cxn );

		if( collateralCondition != null ){
			sb.append( ".{" );
			sb.append( collateralCondition.makeEGCondition() );
			sb.append( "}" );
		}


		// With only a collateral condition the output stops after ".{…}", with no operator.
		if( l_values != null && l_values.size() > 0 ){
			String val = "";
			for( String v: l_values ){
				// The separator is added only once val already holds a token, so there is no
				// leading space.
				if( TextUtility.textIsValid(val) ){ val += " "; }
				val += v;
			}
			// Example: column X with EID tokens 5 and 7 and OR logic gives X={\E{5} \E{7}}. Any
			// other logic adds its keyword, as in X=AND{…}.
			if( l_values.size() > 1 || logic != LOGIC_OR ){ val = doLogic( LOGIC_OR, val ); }
			sb.append( operator );
			sb.append( val );
		}

		return sb.toString();
	}
	

	
	

	
	
	/**
	 * Parses text of the form column=values: textCar and textCdr split it at '=' and both sides
	 * must be valid, otherwise null is returned. A column found by the table's seek is replaced by
	 * its XN; otherwise the name is used as given. Each comma-separated piece becomes an expanding
	 * EID token after "$OPERATOR$" is replaced with edb.operator().
	 */
	public static EdbColumnCondition createConditionFromCommandLine( EdbTable ti, String cnd ){
		EDB edb = ti.getEDB();
		String col = TextUtility.textCar( cnd, '=' );
		String value = TextUtility.textCdr( cnd, '=' );
		if( TextUtility.textIsValid( col ) && TextUtility.textIsValid( value ) ){
			EdbColumn ci = ti.seek( col );
			if( ci != null ){ col = ci.getXN(); }
			EdbColumnCondition cc = new EdbColumnCondition( ti.getEDB(), col, "=" );
			value = value.replaceAll( "\\$OPERATOR\\$", "" + edb.operator() );
			String[] values = value.split(",");
			for( int i = 0; i < values.length; i ++ ){
				cc.addValue( new EdbEID(TextUtility.textToInteger( values[i] ) ) );
			}
			return cc;
		}
		return null;   
	}
	
	
	
	
	/**
	 * expand chooses between the \E and \e token forms.
	 */
	public static EdbColumnCondition createCondition( EDB edb, String cn, EdbEID eid, boolean expand ){
		EdbColumnCondition cc = new EdbColumnCondition( edb, cn, "=" );
		cc.addValue( eid, expand );
		return cc;
	}
	public static EdbColumnCondition createCondition( EDB edb, String cn, EdbEID eid ){
		return createCondition( edb, cn, eid, true );
	}
	public static EdbColumnCondition createCondition( EDB edb, String cn, Collection<EdbEID> eids ){
		EdbColumnCondition cc = new EdbColumnCondition( edb, cn, "=" );
		cc.addValue( eids );
		return cc;
	}
	public static EdbColumnCondition createCondition( EDB edb, String cn, EdbDate f, EdbDate t ){
		EdbColumnCondition cc = new EdbColumnCondition( edb, cn, "=" );
		cc.addValue( f, t );
		return cc;
	}
	public static EdbColumnCondition createCondition( EDB edb, String cn, EdbDate2 p ){
		EdbColumnCondition cc = new EdbColumnCondition( edb, cn, "=" );
		cc.addValue( p );
		return cc;
	}
	public static EdbColumnCondition createCondition( EDB edb, String cn, int v ){
		EdbColumnCondition cc = new EdbColumnCondition( edb, cn, "=" );
		cc.addValue( v );
		return cc;
	}
	public static EdbColumnCondition createCondition( EDB edb, String cn, int v1, int v2 ){
		EdbColumnCondition cc = new EdbColumnCondition( edb, cn, "=" );
		cc.addValue( v1, v2 );
		return cc;
	}
	/**
	 * Uses "~" with the text as a quoted token.
	 */
	public static EdbColumnCondition createRegexCondition( EDB edb, String cn, String t ){
		EdbColumnCondition cc = new EdbColumnCondition( edb, cn, "~" );
		cc.addValue( t );
		return cc;
	}

	
	
	/**
	 * The table supplies only the EDB; unlike createConditionFromCommandLine, the column name is
	 * not looked up.
	 */
	public static EdbColumnCondition createCondition( EdbTable ti, String cn, EdbEID eid ){
		return createCondition( ti.getEDB(), cn, eid );
	}
	public static EdbColumnCondition createCondition( EdbTable ti, String cn, EdbEID eid, boolean expand ){
		return createCondition( ti.getEDB(), cn, eid, expand );
	}
	public static EdbColumnCondition createCondition( EdbTable ti, String cn, Collection<EdbEID> eids ){
		return createCondition( ti.getEDB(), cn, eids );
	}
	public static EdbColumnCondition createCondition( EdbTable ti, String cn, EdbDate f, EdbDate t ){
		return createCondition( ti.getEDB(), cn, f, t );
	}
	public static EdbColumnCondition createCondition( EdbTable ti, String cn, EdbDate2 p ){
		return createCondition( ti.getEDB(), cn, p );
	}
	public static EdbColumnCondition createCondition( EdbTable ti, String cn, int v ){
		return createCondition( ti.getEDB(), cn, v );
	}
	public static EdbColumnCondition createCondition( EdbTable ti, String cn, int v1, int v2 ){
		return createCondition( ti.getEDB(), cn, v1, v2 );
	}
	public static EdbColumnCondition createRegexCondition( EdbTable ti, String cn, String t ){
		return createRegexCondition( ti.getEDB(), cn, t );
	}
	
	
	/**
	 * Column overloads render under the column's XN.
	 */
	public static EdbColumnCondition createCondition( EdbColumn ci, EdbEID eid ){
		return createCondition( ci.getEDB(), ci.getXN(), eid );
	}
	public static EdbColumnCondition createCondition( EdbColumn ci, EdbEID eid, boolean expand ){
		return createCondition( ci.getEDB(), ci.getXN(), eid, expand );
	}
	public static EdbColumnCondition createCondition( EdbColumn ci, Collection<EdbEID> eids ){
		return createCondition( ci.getEDB(), ci.getXN(), eids );
	}
	public static EdbColumnCondition createCondition( EdbColumn ci, EdbDate f, EdbDate t ){
		return createCondition( ci.getEDB(), ci.getXN(), f, t );
	}
	public static EdbColumnCondition createCondition( EdbColumn ci, EdbDate2 p ){
		return createCondition( ci.getEDB(), ci.getXN(), p );
	}
	public static EdbColumnCondition createCondition( EdbColumn ci, int v ){
		return createCondition( ci.getEDB(), ci.getXN(), v );
	}
	public static EdbColumnCondition createCondition( EdbColumn ci, int v1, int v2 ){
		return createCondition( ci.getEDB(), ci.getXN(), v1, v2 );
	}
	public static EdbColumnCondition createRegexCondition( EdbColumn ci, String t ){
		return createRegexCondition( ci.getEDB(), ci.getXN(), t );
	}

	
	
	/**
	 * These return conditions with no values, which render "" until a value or collateral
	 * condition is set.
	 */
	public static EdbColumnCondition createCondition( EdbTable ti, String cn ){
		return new EdbColumnCondition( ti.getEDB(), cn, "=" );
	}
	public static EdbColumnCondition createCondition( EdbColumn ci ){
		return new EdbColumnCondition( ci.getEDB(), ci.getXN(), "=" );
	}
	public static EdbColumnCondition createRegexCondition( EdbTable ti, String cn ){
		return new EdbColumnCondition( ti.getEDB(), cn, "~" );
	}
	public static EdbColumnCondition createRegexCondition( EdbColumn ci ){
		return new EdbColumnCondition( ci.getEDB(), ci.getXN(), "~" );
	}


	
}
