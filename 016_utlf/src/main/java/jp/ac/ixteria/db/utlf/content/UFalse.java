/*
 * A boolean content that is always false, under its own tag: isFalse, asFalse and getBoolean all
 * report the false value.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;

public class UFalse extends UBoolean {

	static final String EN = "false";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	@Override public String getEN(){ return EN; }
	@Override public String getFQEN(){ return FQEN; }

	@Override
	public String toString(){
		return "UFalse()";
	}

	@Override
	public boolean isFalse(){
		return true;
	}

	@Override
	public UFalse asFalse(){
		return this;
	}

	/**
	 * Any text given is dropped, so no parsed or assigned text can change the value.
	 */
	@Override
	public void setText(CharSequence s){ return; }

	@Override
	public boolean getBoolean(){
		return false;
	}
}
