/*
 * Pairs a UKey with a UObject as one dictionary entry, with a deep copy and a structural
 * comparison of entries.
 */
package jp.ac.ixteria.db.utlf.content;

import java.io.Serializable;

/**
 * Dictionary Object
 */
public class DictObject implements Serializable
{
  @Override
  public String toString()
  {
    return "DictObject(" + key + ", " + object + ")"; 
  }
  private UKey key;
  private UObject object;
  
  public DictObject(UKey k,UObject o)
  {
    key = k;
    object = o;
  }
  public UKey getKey() { return key; }
  public UObject getObject() { return object; }
  public void setObject(UObject o) { object = o; }

  public DictObject duplicate()
  {
    // The key is always duplicated, while a null object stays null instead of being duplicated.
    return new DictObject(key.duplicate(), object!=null ? object.duplicate() : null);
  }

  public boolean equivalentTo(DictObject o)
  {
    if (o == null) return false;
    // Keys compare by text and attributes through UKey.equivalentTo, and two null keys count as
    // equal, as do two null objects.
    if (key == null && o.key != null) {
      return false;
    } else if (key != null && !key.equivalentTo(o.key)) {
      return false;
    }
    if (object == null) return (o.object == null);
    return object.equivalentTo(o.object);
  }
}
