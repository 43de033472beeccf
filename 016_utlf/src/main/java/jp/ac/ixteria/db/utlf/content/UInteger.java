/*
 * Holds an integer as decimal text that Long.parseLong accepts. The setters validate or format
 * that text. The getters and comparisons parse it back and fall back to a default when the text
 * does not parse.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * Integer
 */
public class UInteger extends UReal
{
  public static final String EN = "integer";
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
    return "UInteger(\"" + text + "\")"; 
  }

  public boolean isInteger() { return true; }
  public UInteger asInteger() { return this; }

  public UInteger()
  {
    // Defaults to "0" rather than the empty text that UInstance starts with.
    setText("0");
  }

  public UInteger(long v)
  {
    setInteger(v);
  }

  public UInteger(String v) throws UTLFException
  {
    setInteger(v);
  }

  public void setInteger(long v) 
  { 
    setText(Long.toString(v)); 
  }
  public void setInteger(String v) throws UTLFException
  { 
    try {
      // The parse only validates, and the string is kept as given, so "+7" stays "+7".
      Long.parseLong(v);
      setText(v);
    } catch(NumberFormatException ex) {
      throw new UTLFException(ex + " : " + v + " is not integer.");
    }
  }
  public long getInteger() throws UTLFException
  { 
    try {
      return Long.parseLong(getText());
    } catch(NumberFormatException e) {
      return 0L;
    }
  }
  public long getInteger(long dv)
  {
    try {
      dv = Long.parseLong(getText());
    } catch(NumberFormatException e) {
    }
    return dv;
  }
  public int compareTo(long l)
  {
    // Text that does not parse counts as 0 here.
    long v = getInteger(0) - l;
    if (v < 0) return -1;
    else if (v > 0) return 1;
    else return 0;
  }
  public int compareTo(UInteger ui)
  {
    if (ui == null) return 1;
    return compareTo(ui.getInteger(0));
  }
  public int compareTo(Object o)
  {
    if (o == null) return 1;
    if (o instanceof Long) return compareTo(((Long)o).longValue());
    if (o instanceof UInteger) return compareTo((UInteger)o);
    return super.compareTo(o);
  }
}
