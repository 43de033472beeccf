/*
 * Stores binary content as Base64 text in the inherited text field. setData encodes and getData
 * decodes. Type, name, charset and format are kept as entries in the instance attribute map.
 */
package jp.ac.ixteria.db.utlf.content;

import jp.ac.ixteria.db.common.Base64;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.utlf.UTLF;

/**
 * Data
 *  Content held as Base64 text.
 */
public class UData extends UString
{
  public static final String EN = "data";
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
    return "UData(\"" + text + "\")"; 
  }

  public boolean isData() { return true; }
  public UData asData() { return this; }

  public UData()
  {
  }
  public UData(CharSequence content)
  {
    // The characters are stored as their UTF-8 bytes, so getData returns those bytes rather than
    // the string.
    setData(content.toString().getBytes(IOUtility.CS_UTF8));
  }
  public void setData(byte[] b) 
  {
    setText(Base64.encode(b,'\n'));
  }
  public byte[] getData()
  {
    return Base64.decode(getText());
  }

  private static final String AN_data_type = "utlf:data.type";
  private static final String AN_data_name = "utlf:data.name";
  private static final String AN_data_charset = "utlf:data.charset";
  private static final String AN_data_format = "utlf:data.format";
  /**
   * Setting any of these to null or an empty string removes the attribute, as setAttribute does.
   */
  public void setDataType(String mt) { setAttribute(AN_data_type,mt); }
  public String getDataType() { return getAttribute(AN_data_type); }
  public void setDataName(String name) { setAttribute(AN_data_name,name); }
  public String getDataName() { return getAttribute(AN_data_name); }
  public void setDataCharset(String cs) { setAttribute(AN_data_charset,cs); }
  public String getDataCharset() { return getAttribute(AN_data_charset); }
  public void setDataFormat(String fmt) { setAttribute(AN_data_format,fmt); }
  public String getDataFormat() { return getAttribute(AN_data_format); }
}
