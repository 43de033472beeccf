/*
 * Stores a reference to other information as an EID rather than as text, with 0 used as the empty
 * reference.
 */
package jp.ac.ixteria.edb.type;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EdbBText;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTypeSpi;

public class EdbType_EID extends EdbTypeSpi {
	static public final String	NameOfType="EID";
	//
	static private final boolean multilingual=true;
	static private final MLText description=new MLText("参照","Refer");
	static private final String longdescription="情報識別子EID";
	static private final EdbBText explain=new EdbBText("Type for referencing to other information.",
													"他の情報を参照するための型です．\n情報識別子（各情報に固有に割り振られた整数値）を記憶します．");
	//
	@Override public String edbtype_getName() { return NameOfType; }
	@Override public boolean edbtype_isMultilingual() { return multilingual; }
	@Override public String edbtype_getDescription() { return description.get(); }
	@Override public MLText edbtype_getMLDescription() { return description; }
	@Override public String edbtype_getLongDescription() { return longdescription; }
	@Override public EdbBText edbtype_getExplain() { return explain; }
	//
	@Override public boolean edbtype_checkDatum(EdbDatum d) { if (!d.eid().equals(0) && !d.eidIsValid()) { return false; }	return true; }
	/**
	 * Any invalid EID is reset to 0, so after modification the datum holds either a valid EID or
	 * 0, and edbtype_checkDatum accepts both.
	 */
	@Override public void edbtype_modifyDatum(EdbDatum d) { if (!d.eidIsValid()) { datumSetEID(d,0); } }
}
