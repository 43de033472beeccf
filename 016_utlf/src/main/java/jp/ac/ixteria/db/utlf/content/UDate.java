package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;

/**
 * Same text behaviour as UString, under its own tag.
 */
public class UDate extends UString {

	static final String EN = "date";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	public static String getEN(){ return EN; }
	public static String getFQEN(){ return FQEN; }
}
