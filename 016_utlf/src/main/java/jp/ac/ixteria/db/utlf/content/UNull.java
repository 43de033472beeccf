package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;

/**
 * Its text is fixed, since setText is ignored; UDict getters treat it like a missing key.
 */
public class UNull extends UString {

	static final String EN = "null";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	public static String getEN(){ return EN; }
	public static String getFQEN(){ return FQEN; }

	public void setText(String s){ return; }
}
