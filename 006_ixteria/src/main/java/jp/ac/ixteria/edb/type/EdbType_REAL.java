package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/*
 * Real 型
 */
public class EdbType_REAL extends EdbType_TEXT1{
	/** type name */
	public static final String NameOfType = "REAL" ;
	/** true if multilingual type */
	private static final boolean multilingual = false ;
	/** type possible multilingual description */
	private static final MLText description = new MLText("実数","Real Number") ;
	/** type possible multilingual long description */
	private static final String longdescription = "浮動小数点実数（有効桁数: 16桁）" ;
	/** type possible multilingual explain */
	private static final EdbBText explain = new EdbBText(
		"Type for storing the real value."
		,"実数値（浮動小数点実数，有効桁数: 16桁）を記憶するための型です．"
		) ;
	//---------------------------------------
	/** Get type name */
	@Override
	public String edbtype_getName(){return NameOfType ;}
	/** True if multilingual type */
	@Override
	public boolean edbtype_isMultilingual(){return multilingual ;}
	/** Get type description */
	@Override
	public String edbtype_getDescription(){
		// Label comes from MLText, so the language of the returned text depends on MLText.get().
		return description.get() ;
	}
	/** Get type possible multilingual description */
	@Override
	public MLText edbtype_getMLDescription(){
		return description ;
	}
	/** Get type long description */
	@Override
	public String edbtype_getLongDescription(){
		return longdescription ;
	}
	/** Get type explain */
	@Override
	public EdbBText edbtype_getExplain(){
		return explain ;
	}
	//---------------------------------------
	//---------------------------------------
	/** Check datum if acceptable or not */
	@Override
	public boolean edbtype_checkDatum(EdbDatum datum){
		// The TEXT1 rules run first; a datum they reject never reaches the real-number test.
		if(!super.edbtype_checkDatum(datum)){
			return false ;
		}
		// Blank is allowed, so an unset real value passes.
		if(!TextUtility.textIsValid(datum.getEnglish())){
			return true ;
		}
		// Non-blank text must parse as a real number or the datum is rejected.
		if(TextUtility.textIsReal(datum.getEnglish())){
			return true ;
		}
		return false ;
	}
	/** Modify datum to fix */
	@Override
	public void edbtype_modifyDatum(EdbDatum datum){
		// Base normalisation runs first so the real-number test below sees the cleaned English
		// text.
		super.edbtype_modifyDatum(datum);
		// clamp the value into the column's minimum/maximum range
		if(TextUtility.textIsReal(datum.getEnglish())){
			double d = TextUtility.textToReal(datum.getEnglish()) ;
			double m ;
			// Lower and upper bounds come from the column type; e.g. with range 0 to 10, -3
			// becomes 0 and 12 becomes 10.
			if(d<(m=ctype.getMinimumAsReal())) d = m ;
			if(d>(m=ctype.getMaximumAsReal())) d = m ;
			// The clamped value is stored in Double.toString form, so "5" is saved as "5.0".
			datumSetEnglish(datum,Double.toString(d)) ;
			return ;
		}
		// Text that is not a real number is cleared instead of kept.
		datumSetEnglish(datum,"") ;
	}
	//---------------------------------------

}
