/*
 * Defines the base type for content values read from XML elements. A static table maps each
 * prefixed tag name to a concrete class. create looks up an element's tag, builds that class
 * through its no-argument constructor and lets it read the element through initialize. The typed
 * getters throw by default, so only subclasses that override them give a value. Ordering compares
 * text only, while equivalence also needs the same class and matching attributes.
 */
package jp.ac.ixteria.db.utlf.content;

import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class UObject extends UInstance implements Comparable<Object> {
	
	/**
	 * Keys are the default prefix, a colon and a local name; with prefix p, "p:array" maps to
	 * UArray. create rejects any tag missing here with an "Unknown Element" error.
	 */
	private static Map<String,Class> objectClasses=new HashMap<>();
	
	private static void registClass(String tag,Class c){
		objectClasses.put(tag,c);
	}
	
	static{
		// Fills the table when the class loads, so create can look up tags before any subclass is
		// touched.
		String pn=UTLF.getDefaultPrefix()+":";
		registClass(pn+"array",UArray.class);
		registClass(pn+"data",UData.class);
		registClass(pn+"date",UDate.class);
		registClass(pn+"dict",UDict.class);
		registClass(pn+"false",UFalse.class);
		registClass(pn+"integer",UInteger.class);
		registClass(pn+"null",UNull.class);
		registClass(pn+"real",UReal.class);
		registClass(pn+UReference.EN,UReference.class);
		registClass(pn+UString.EN,UString.class);
		registClass(pn+UTrue.EN,UTrue.class);
	}
	
	@Override
	public String toString(){
		return "UObject(\""+text+"\")";
	}
	
	@Override
	public boolean isObject(){
		return true;
	}
	
	@Override
	public UObject asObject(){
		return this;
	}
	
	abstract void initialize(Element e) throws UTLFException;
	
	public UObject duplicate(){
		return (UObject)duplicateInstance();
	}
	
	@Override
	public Element createElement(Document doc){
		// Uses the unprefixed EN as the tag name, whereas UString overrides this to write the
		// prefixed FQEN.
		Element key=doc.createElement(getEN());
		key.appendChild(doc.createTextNode(getText()));
		return key;
	}
	
	public static UObject create(Element e) throws UTLFException{
		String tag=e.getTagName();
		Class c=objectClasses.get(tag);
		if(c==null)
			throw new UTLFException("Unknown Element : "+tag);
		UObject obj=null;
		try {
			// The registered class needs an accessible no-argument constructor; initialize then
			// fills the new object from the element.
			obj=(UObject)c.newInstance();
			obj.initialize(e);
		} catch(IllegalAccessException | InstantiationException ex){
			System.err.println(ex);
		}
		return obj;
	}
	
	public double getReal() throws UTLFException{
		throw new UTLFException("Illegal type");
	}
	
	public boolean getBoolean() throws UTLFException{
		throw new UTLFException("Illegal type");
	}
	
	/**
	 * Null sorts lowest: a null argument makes this object greater, and null text comes before any
	 * non-null text.
	 */
	public int compareTo(UObject uo){
		if(uo==null) return 1;
		String s=uo.getText();
		if(text==null && s==null) return 0;
		if(text==null) return -1;
		if(s==null) return 1;
		return text.compareTo(s);
	}
	
	@Override
	public int compareTo(Object o){
		if(o==null) return 1;
		if(o instanceof UObject) return compareTo((UObject)o);
		throw new ClassCastException();
	}
	
	public boolean equivalentTo(UObject o){
		if(o==null) return false;
		// Needs an exact class match, so a UReference is never equivalent to a UString with the
		// same text.
		if(this.getClass()!=o.getClass()) return false;
		if(!equivalentTextTo(o)) return false;
		return equivalentAttributeTo(o);
	}
		
	public boolean equivalentTo(Object o){
		if(!(o instanceof UObject)) return false;
		return equivalentTo((UObject)o);
	}
}
