/*
 * Describes an FQDN type stored as single-language text. Storage and normalisation come from
 * EdbType_TEXT1; this class sets only names and descriptions.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;

public class EdbType_INETFQDN extends EdbType_TEXT1 {
	static public final String	NameOfType="INETFQDN";
	//
	static private final boolean multilingual=false;
	static private final MLText description=new MLText("FQDN");
	static private final String longdescription="FQDN";
	static private final EdbBText explain=new EdbBText("Type for storing the FQDN",
													"FQDNを記憶するための型です．");
	//
	@Override public String edbtype_getName() { return NameOfType; }
	@Override public boolean edbtype_isMultilingual() { return multilingual; }
	@Override public String edbtype_getDescription() { return description.get(); }
	@Override public MLText edbtype_getMLDescription() { return description; }
	@Override public String edbtype_getLongDescription() { return longdescription; }
	@Override public EdbBText edbtype_getExplain() { return explain; }
	//
	@Override public boolean edbtype_checkDatum(EdbDatum datum) { return true; }
}
