package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

public class UReal extends UString {

	static final String EN = "real";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	public static String getEN(){ return EN; }
	public static String getFQEN(){ return FQEN; }

	/**
	 * Text that is not a number, such as "abc", reads as 0 instead of throwing.
	 */
	public double getReal() throws UTLFException {
		try {
			return Double.parseDouble(getText());
		}catch(NumberFormatException e){
			return 0;
		}
	}
}
