/*
 * Represents a plain text value. It is read from an element's attributes and text content and
 * written back as a prefixed element. Comparison works against UString, String or any UObject by
 * text, and equality needs the same runtime class and equal text.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UString extends UObject {
	public static final String EN="string";
	public static final String FQEN=UTLF.getDefaultPrefix()+":"+EN;
	@Override public String getEN(){ return EN; }
	@Override public String getFQEN(){ return FQEN; }
	
	@Override
	public String toString(){
		return "UString(\""+text+"\")";
	}

	@Override
	public boolean isString(){
		return true;
	}
	
	@Override
	public UString asString(){
		return this;
	}
	
	public UString(){
	}
	
	public UString(CharSequence s){
		setText(s);
	}
	
	@Override
	void initialize(Element e) throws UTLFException{
		// Attributes are read before the text, which comes from all text content of the element.
		retrieveAttribute(e);
		setText(e.getTextContent());
	}
	
	@Override
	public Element createElement(Document doc){
		Element e=doc.createElement(getFQEN());
		setAttributes(e);
		String s=getText();
		// Empty or null text gives an element with no text child, so both read back as empty text
		// content.
		if(s!=null && s.equals("")==false){
			e.appendChild( doc.createTextNode(s) );
		}
		return e;
	}
	
	public int compareTo(UString us){
		if(us==null) return 1;
		String s=us.getText();
		if(text==null && s==null) return 0;
		if(text==null) return -1;
		if(s==null) return 1;
		return text.compareTo(s);
	}
	
	/**
	 * Allows direct comparison with a raw String. Null on either side orders as in the UString
	 * overload.
	 */
	public int compareTo(String s){
		if(text==null && s==null) return 0;
		if(text==null) return -1;
		if(s==null) return 1;
		return text.compareTo(s);
	}
	
	@Override
	public int compareTo(Object o){
		if(o==null) return 1;
		// String is checked first because it is not a UObject and would otherwise reach the
		// superclass, which throws ClassCastException.
		if(o instanceof String) return compareTo((String)o);
		if(o instanceof UString) return compareTo((UString)o);
		return super.compareTo(o);
	}
	
	@Override
	public int hashCode(){
		// Matches equals: null text hashes to 0, otherwise to the text's own hash.
		if(text==null) return 0;
		return text.hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if(o==null) return false;
		if(o instanceof UObject==false) return false;
		UObject uo=(UObject)o;
		// An exact class check, so a UString and a UReference with equal text are not equal.
		if(uo.getClass()!=getClass()) return false;
		return text==null? uo.text==null : text.equals(uo.text);
	}
}
