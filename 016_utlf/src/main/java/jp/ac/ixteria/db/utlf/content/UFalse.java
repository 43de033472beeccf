package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * Holds no text, since setText is ignored, and always reads as false.
 */
public class UFalse extends UString {

	static final String EN = "false";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	public static String getEN(){ return EN; }
	public static String getFQEN(){ return FQEN; }

	public void setText(String s){ return; }

	public boolean getBoolean() throws UTLFException {
		return false;
	}
}
