/*
 * A boolean true value whose text is always "true". The constructor and setText both store that
 * constant, so any text read in is ignored.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;

public class UTrue extends UBoolean {
	public static final String EN="true";
	public static final String FQEN=UTLF.getDefaultPrefix()+":"+EN;
	@Override public String getEN(){ return EN; }
	@Override public String getFQEN(){ return FQEN; }
	static final String VALUE="true";
	
	@Override
	public String toString(){
		return "UTrue()";
	}

	@Override
	public boolean isTrue(){
		return true;
	}
	
	@Override
	public UTrue asTrue(){
		return this;
	}
	
	public UTrue(){
		setText(VALUE);
	}
	
	@Override
	public void setText(CharSequence s){
		// Ignores the argument, so the text stays "true" whatever a caller or parser passes.
		super.setText(VALUE);
	}
	
	@Override
	public boolean getBoolean(){
		return true;
	}
}
