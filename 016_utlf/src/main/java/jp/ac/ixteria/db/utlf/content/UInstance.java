/*
 * Base of every content node: it holds a text value and a lazily created map of string attributes,
 * and copies attributes between that map and DOM elements. Its type tests return false and its
 * downcasts null unless a subclass overrides them. Subclasses fill the text and attributes in
 * initialize and write them back in createElement through setAttributes. The cast methods build an
 * instance of another type from the same text and copy the attributes. Equivalence checks compare
 * text and attributes separately.
 */
package jp.ac.ixteria.db.utlf.content;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFScope;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Instance
 */
public abstract class UInstance
    implements Serializable, Cloneable
{
  public String getEN()
  {
    return "";
  }
  public String getFQEN()
  {
    return "";
  }
  public abstract Element createElement(Document doc);

  /**
   * Starts empty, but setText(null) makes it null, so readers must allow for null.
   */
  protected String text = "";
  public String getText()
  {
    return text;
  }
  public boolean hasValidText()
  {
    return TextUtility.textIsValid(text);
  }
  public void setText(CharSequence s)
  {
    text = (s == null) ? (String)null : s.toString();
  }

  public String toString()
  {
    return "UInstance(\"" + text + "\")"; 
  }

  public static UDict createTop(Element e) throws UTLFException
  {
    // A top-level key element is handed to UDict.create; any other element is parsed as a single
    // object and wrapped in a new dict under the empty key.
    String tag = e.getTagName();
    if (UKey.FQEN.equals(tag)) {
      return UDict.create(e);
    } else {
      UDict dict = new UDict();
      dict.putObject("",UObject.create(e));
      return dict;
    }
  }

  /**
   * Null until an attribute is first set or read from an element; keys are qualified attribute
   * names such as utlf:basis.
   */
  private Map<String,String> attrs = null;

  private static final String AN_basis = "utlf:basis";
  private static final String AN_seeAlso = "utlf:seeAlso";

  protected void setAttribute(String an,String av)
  {
    if (attrs == null) attrs = new HashMap<String,String>();
    // A null or empty value deletes the attribute, so this method never stores an empty string.
    if (av == null || av.length() == 0)
      attrs.remove(an);
    else
      attrs.put(an,av);
  }
  protected String getAttribute(String an)
  {
    if (attrs == null) return null;
    return attrs.get(an);
  }
  public UInstance duplicateInstance() 
  {
    try {
      // clone makes a shallow copy that would share the attribute map, so the map is copied to
      // keep the two independent.
      UInstance ui = (UInstance)clone();
      if (attrs != null) ui.attrs = new HashMap<String,String>(attrs);
      return ui;
    } catch(CloneNotSupportedException e) {
      return null;
    }
  }

  protected void retrieveAttribute(Element e) 
  {
    // Copies each DOM attribute under its qualified node name, overwriting same-named entries; an
    // element without attributes leaves the map untouched.
    NamedNodeMap a = e.getAttributes();
    if (a == null) return;
    int n = a.getLength();
    if (n == 0) return;
    if (attrs == null) attrs = new HashMap<String,String>();
    for (int i=0;i<n;i++) {
      Node an = a.item(i);
      attrs.put(an.getNodeName(),an.getNodeValue());
    }
  }
  protected void setAttributes(Element e)
  {
    if (attrs == null) return;
    for (String n : attrs.keySet()) {
      e.setAttribute(n,attrs.get(n));
    }
  }

  private static final String AN_scope = UTLFScope.AN;

  /**
   * u must be non-null, since toString is called on it.
   */
  public void setBasis(URI u) { setAttribute(AN_basis,u.toString()); }
  public URI getBasis() 
  { 
    // An attribute that is not a valid URI reads as null, the same as a missing one.
    String s = getAttribute(AN_basis);
    try {
      return (s == null) ? (URI)null : new URI(s); 
    } catch(URISyntaxException e) {
      return null;
    }
  }
  public void setSeeAlso(URI u) { setAttribute(AN_seeAlso,u.toString()); }
  public URI getSeeAlso() 
  { 
    String s = getAttribute(AN_seeAlso);
    try {
      return (s == null) ? (URI)null : new URI(s); 
    } catch(URISyntaxException e) {
      return null;
    }
  }
  public void setScope(String s) { setAttribute(AN_scope,s); }
  public String getScope() { return getAttribute(AN_scope); }

  // Instance Type
  public int numberOfElements() { return 1; }

  public boolean isKey() { return false; }
  public boolean isObject() { return false; }
  public boolean isString() { return false; }
  public boolean isData() { return false; }
  public boolean isDate() { return false; }
  public boolean isReal() { return false; }
  public boolean isInteger() { return false; }
  public boolean isBoolean() { return false; }
  public boolean isTrue() { return false; }
  public boolean isFalse() { return false; }
  public boolean isNull() { return false; }
  public boolean isReference() { return false; }
  public boolean isDict() { return false; }
  public boolean isArray() { return false; }

  public UKey asKey() { return null; }
  public UObject asObject() { return null; }
  public UString asString() { return null; }
  public UData asData() { return null; }
  public UDate asDate() { return null; }
  public UReal asReal() { return null; }
  public UInteger asInteger() { return null; }
  public UBoolean asBoolean() { return null; }
  public UTrue asTrue() { return null; }
  public UFalse asFalse() { return null; }
  public UNull asNull() { return null; }
  public UReference asReference() { return null; }
  public UDict asDict() { return null; }
  public UArray asArray() { return null; }

  //Copies the attributes of another instance
  void copyAttribute(UInstance ui)
  {
    attrs = ui.attrs != null ? new HashMap<String,String>(ui.attrs) : null;
  }

  //Cast
  public UString castString() throws UTLFException
  {
    // Each cast builds the target from this text through that type's constructor, which may throw
    // UTLFException (castInteger on "1.5" does), and gives it a copy of this attribute map.
    UString ui = new UString(getText());
    ui.copyAttribute(this);
    return ui;
  }
  public UReal castReal() throws UTLFException
  {
    UReal ui = new UReal(getText());
    ui.copyAttribute(this);
    return ui;
  }
  public UInteger castInteger() throws UTLFException
  {
    UInteger ui = new UInteger(getText());
    ui.copyAttribute(this);
    return ui;
  }
  public UBoolean castBoolean() throws UTLFException
  {
    UBoolean ui = null;
    String s = getText();
    // Only the exact lowercase strings true and false are accepted, so "TRUE" or " true" throw.
    if ("true".equals(s)) {
      ui = new UTrue();
    } else if ("false".equals(s)) {
      ui = new UFalse();
    } else {
      throw new UTLFException("Value is not boolean (true/false).");
    }
    ui.copyAttribute(this);
    return ui;
  }

  
  public boolean equivalentTextTo(UInstance o) {
    // o must be non-null; null text equals only null text.
    if (text == null) return o.text == null;
    return text.equals(o.text);
  }
  public boolean equivalentAttributeTo(UInstance o)
  {
    // A null map and an empty map count as equal. Otherwise the sizes must match and each key must
    // map to equal values in both, and a key missing from o reads as null there and fails.
    if (attrs == null || attrs.size() == 0) {
      if (o.attrs == null || o.attrs.size() == 0) return true;
      else return false;
    }
    if (o.attrs == null || o.attrs.size() == 0) return false;
    if (attrs.size() != o.attrs.size()) return false;
    for (String k : attrs.keySet()) {
      String v1 = attrs.get(k);
      String v2 = o.attrs.get(k);
      if (v1 != null || v2 != null) {
	if (!(v1 != null && v2 != null)) return false;
	if (!v1.equals(v2)) return false;
      }
    }
    return true;
  }
}
