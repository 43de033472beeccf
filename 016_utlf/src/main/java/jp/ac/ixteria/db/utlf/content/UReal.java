/*
 * A real number kept as text under its own tag: the constructors store a decimal string, and
 * getReal parses it again on each call.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

public class UReal extends UString {

	static final String EN = "real";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	@Override public String getEN(){ return EN; }
	@Override public String getFQEN(){ return FQEN; }

	@Override
	public String toString(){
		return "UReal(\""+text+"\")";
	}

	@Override
	public boolean isReal(){
		return true;
	}

	@Override
	public UReal asReal(){
		return this;
	}

	public UReal(){
		// Holding the text 0 makes getReal of a fresh value give zero.
		setText("0");
	}

	public UReal(double v){
		// Double.toString gives forms such as 1.5 or 1.0E10, and parseDouble reads both back.
		setText(Double.toString(v));
	}

	public UReal(CharSequence s){
		setText(s);
	}

	@Override
	public double getReal() throws UTLFException {
		try {
			return Double.parseDouble(getText());
		}catch(NumberFormatException e){
			// Text that is no number, such as abc, reads as 0 instead of throwing.
			return 0;
		}
	}
}
