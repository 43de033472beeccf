/*
 * A string content standing for null under its own tag, reported through isNull and asNull.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;

public class UNull extends UString {

	static final String EN = "null";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	@Override public String getEN(){ return EN; }
	@Override public String getFQEN(){ return FQEN; }

	@Override
	public String toString(){
		return "UNull()";
	}

	@Override
	public boolean isNull(){
		return true;
	}

	@Override
	public UNull asNull(){
		return this;
	}

	/**
	 * Any text given is dropped, so the stored text stays as it was.
	 */
	@Override
	public void setText(CharSequence s){ return; }
}
