package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

/*
 * Passphrase 型
 */
public class EdbType_PASSPHRASE extends EdbType_TEXT{
	/** type name */
	public static final String NameOfType = "PASSPHRASE" ;
	/** true if multilingual type */
	private static final boolean multilingual = false ;
	/** type possible multilingual description */
	private static final MLText description = new MLText("パスフレーズ","Passphrase") ;
	/** type possible multilingual long description */
	private static final String longdescription = "認証のためのパスフレーズ" ;
	/** type possible multilingual explain */
	private static final EdbBText explain = new EdbBText(
		"Type for storing the secret text, ex. passphrase."
		,"パスフレーズなどの秘密性を保持したテキストを記憶するための型です．"
		) ;
	/* minimum/maximum */
	/* minimum */
	@Override
	public String edbtype_getMinimum(){return "1" ;}
	/* maximum */
	@Override
	public String edbtype_getMaximum(){return "128" ;}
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
		// Same lookup as in the other types, giving the passphrase label in the language
		// MLText.get() selects.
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
		// Overrides the TEXT check, so a passphrase is never rejected here, including Japanese or
		// pronounce text; modifyDatum from TEXT still runs.
		return true ;
	}
	//---------------------------------------

}
