/*
 * Describes a text type for pasted certificate data. It inherits storage and normalisation from
 * EdbType_TEXT and sets only its own names and descriptions.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

public class EdbType_CERTIFICATE extends EdbType_TEXT {
	static public final String	NameOfType="CERTIFICATE";
	//
	static private final boolean multilingual=false;
	static private final MLText description=new MLText("証明書","Certificate");
	static private final String longdescription="X.509証明書(PEM形式)";
	static private final EdbBText explain=new EdbBText("Type(paste) for storing the X.509 certificate of server or user.","サーバ証明書やユーザ証明書などのX.509証明書を記憶するための型です．");
	//
	@Override public String edbtype_getName() { return NameOfType; }
	@Override public boolean edbtype_isMultilingual() { return multilingual; }
	@Override public String edbtype_getDescription() { return description.get(); }
	@Override public MLText edbtype_getMLDescription() { return description; }
	@Override public String edbtype_getLongDescription() { return longdescription; }
	@Override public EdbBText edbtype_getExplain() { return explain; }
	//
	@Override public boolean edbtype_checkDatum(final EdbDatum d) {
		return true;
	}
}
