package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/*
 * Picture 型
 */
public class EdbType_PICTURE extends EdbType_TEXT{
	/** type name */
	public static final String NameOfType = "PICTURE" ;
	/** true if multilingual type */
	private static final boolean multilingual = false ;
	/** type possible multilingual description */
	private static final MLText description = new MLText("画像","Picture") ;
	/** type possible multilingual long description */
	private static final String longdescription = "イメージ" ;
	/** type possible multilingual explain */
	private static final EdbBText explain = new EdbBText(
		"Type for storing the picture"
		,"画像を記憶するための型です．"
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
		// Always accepts, bypassing the TEXT check, so a picture value with Japanese or pronounce
		// text is still accepted.
		return true ;
	}
	//---------------------------------------

}
