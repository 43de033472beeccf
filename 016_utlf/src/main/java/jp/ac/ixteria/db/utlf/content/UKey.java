/*
 * Dictionary key that carries its name as text and is read from and written to a key element.
 * Equality works in two ways. equals, hashCode and compareTo use only the text, so keys work in
 * hash and sorted collections. equivalentTo also requires equal attributes.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Key
 *  In Dictionary, a Key is paired with an object by a DictObject.
 */

public class UKey extends UInstance
  implements Comparable<UKey>
{
  public static final String EN = "key";
  public static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
  public String getEN()
  {
    return EN;
  }
  public String getFQEN()
  {
    return FQEN;
  }
  @Override
  public String toString()
  {
    return "UKey(\"" + text + "\")"; 
  }

  public boolean isKey() { return true; }
  public UKey asKey() { return this; }

  public UKey()
  {
  }
  public UKey(CharSequence text)
  {
    setText(text);
  }

  //@param e UTLF:key element
  void initialize(Element e) throws UTLFException
  {
    // Attributes are read first, then the element's whole text content, which includes the text of
    // any nested elements.
    retrieveAttribute(e);
    setText(e.getTextContent());
  }

  public UKey duplicate()
  {
    // duplicateInstance copies the attribute map, and the text string needs no copy because String
    // is immutable.
    return (UKey)duplicateInstance();
  }

  public Element createElement(Document doc)
  {
    Element e = doc.createElement(getFQEN());
    setAttributes(e);
    String s = getText();
    // Null or empty text yields an element with no child text node.
    if (s != null && !s.equals("")) {
      e.appendChild(doc.createTextNode(s));
    }
    return e;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof UKey)
      return text.equals(((UKey)o).text);
    else
      return super.equals(o);
  }
  @Override
  public int hashCode() {
    return text.hashCode();
  }
  public int compareTo(UKey uo) {
    if (uo == null) return 1;
    String s = uo.getText();
    // Null text sorts before any non-null text; otherwise String ordering applies, so "B" comes
    // before "a".
    if (text == null && s == null) return 0;
    else if (text == null) return -1;
    else if (s == null) return 1;
    else return text.compareTo(s);
  }

  public boolean equivalentTo(UKey o)
  {
    if (o == null) return false;
    if (!equivalentTextTo(o)) return false;
    return equivalentAttributeTo(o);
  }
  public boolean equivalentTo(Object o)
  {
    if (!(o instanceof UKey)) return false;
    return equivalentTo((UKey)o);
  }
}
