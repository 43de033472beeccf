package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/*
 * Phone 型
 */
public class EdbType_PHONE extends EdbType_TEXT1{
	/** type name */
	public static final String NameOfType = "PHONE" ;
	/** true if multilingual type */
	private static final boolean multilingual = false ;
	/** type possible multilingual description */
	private static final MLText description = new MLText("電話番号","Phone") ;
	/** type possible multilingual long description */
	private static final String longdescription = "電話番号" ;
	/** type possible multilingual explain */
	private static final EdbBText explain = new EdbBText(
		"Type for storing the telephone number"
		,"電話番号を記憶するための型です．\n公衆回線の場合には「市外局番-市内局番-番号」のように全て記入してください．\n内線の場合には単に「番号」のように記入してください．\n英文情報の作成時には自動的に「+81-00-555-????」のように国番号を挿入します．"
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
		// Label comes from MLText, so both the Japanese and English names live in the one field
		// above.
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
		// The TEXT1 rules run first; a datum they reject never reaches the phone format test.
		if(!super.edbtype_checkDatum(datum)){
			return false ;
		}
		// An empty number is allowed, so the phone field can be left blank.
		if(!TextUtility.textIsValid(datum.getEnglish())){
			return true ;
		}
		// Only the English part is tested for phone format, which is where this type stores the
		// number.
		if(TextUtility.textIsPhone(datum.getEnglish())){
			return true ;
		}
		return false ;
	}
	//---------------------------------------

}
