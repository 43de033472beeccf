/*
 * Abstract boolean value that reuses UString's text; create returns a UTrue or UFalse instance,
 * and createElement writes an element that carries only attributes, with no text content.
 */
package jp.ac.ixteria.db.utlf.content;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Boolean
 */
public abstract class UBoolean extends UString
{

  @Override
  public String toString()
  {
    return "UBoolean(" + text + ")"; 
  }

  public boolean isBoolean() { return true; }
  public UBoolean asBoolean() { return this; }

  protected UBoolean()
  {
  }

  public Element createElement(Document doc)
  {
    Element e = doc.createElement(getFQEN());
    setAttributes(e);
    return e;
  }

  public abstract boolean getBoolean();

  //@param b value
  public static UBoolean create(boolean b)
  {
    return (b) ? (UBoolean)new UTrue() : (UBoolean)new UFalse();
  }
}
