/*
 * Holds an ordered list of UObject values that maps to and from an array element: initialize
 * builds one entry per child element through UObject.create, and createElement writes the entries
 * back, skipping null entries and null elements. The backing list is created lazily, so every
 * accessor treats a null list as empty. Lookup helpers filter entries by class, resolving
 * references through an optional UTLFResolver. For node lists they also descend into nested
 * dictionaries and arrays. Further helpers deduplicate, merge, sort, compare structurally and
 * re-key entries into a UDict.
 */
package jp.ac.ixteria.db.utlf.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Array
 */
public class UArray extends UObject implements Iterable<UObject>
{
  public static final String EN = "array";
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
    StringBuilder sb = new StringBuilder();
    sb.append("UArray(");
    if (objects == null) {
      sb.append("null");
    } else {
      String delim = "";
      for (UObject o : objects) {
	sb.append(delim);
	sb.append(o==null ? "null" : o.toString());
	delim = ", ";
      }
    }
    sb.append(")");
    return sb.toString();
  }
  public boolean isArray() { return true; }
  public UArray asArray() { return this; }
  public Iterator<UObject> iterator()
  {
    if (objects == null) return new ArrayList<UObject>(0).iterator();
    return objects.iterator();
  }


  /**
   * Null until the first add or the list constructor runs; each method checks for null before use.
   */
  private ArrayList<UObject> objects;

  public UArray() 
  {
  }
  public UArray(List<? extends UObject> oo) 
  {
    // Copies the given list, so later changes to the caller's list do not reach this array.
    objects = new ArrayList<UObject>(oo);
  }

  //@param e UTLF:array element
  @Override
  public void initialize(Element e) throws UTLFException
  {
    // Attributes are read first; only Element children become entries, so text and comment nodes
    // between them are ignored.
    retrieveAttribute(e);

    for (Node n=e.getFirstChild(); n!=null; n=n.getNextSibling()) {
      if (n instanceof Element) {
	addObject(UObject.create((Element)n));
      }
    }
  }

  public UArray duplicate()
  {
    // duplicateInstance clones this object and copies its attributes, then the list is replaced
    // with deep copies so the clone shares no entries; null entries are dropped, so a copy of [a,
    // null, b] has size 2.
    UArray ua = (UArray)duplicateInstance();
    if (objects != null) {
      ua.objects = new ArrayList<UObject>(objects.size());
      for (UObject o : objects) {
	if (o == null) continue;
	ua.objects.add(o.duplicate());
      }
    }
    return ua;
  }

  public Element createElement(Document doc)
  {
    Element e = doc.createElement(getFQEN());
    setAttributes(e);
    if (objects == null) return e;
    for (UObject o : objects) {
      if (o == null) continue;
      Element ee = o.createElement(doc);
      if (ee == null) continue;
      e.appendChild(ee);
    }
    return e;
  }

  public <T extends UObject> List<T> getObjectList(Class<T> clas,UTLFResolver res)
  {
    if (objects == null) return new ArrayList<T>(0);
    ArrayList<T> list = new ArrayList<T>();
    // An entry of another class that is a reference is resolved once through res and kept only if
    // the result matches; the one-argument overload passes a null resolver.
    for (UObject uo : objects) {
      if (uo == null) continue;
      if (clas.isInstance(uo)) {
	list.add(clas.cast(uo));
      } else if (uo.isReference()) {
	uo = uo.asReference().resolve(res);
	if (clas.isInstance(uo)) {
	  list.add(clas.cast(uo));
	}
      }
    }
    return list;
  }
  public <T extends UObject> List<T> getObjectList(Class<T> clas)
  {
    return getObjectList(clas,null);
  }

  public <T extends UObject> List<T> getNodeObjectList(Class<T> clas,UTLFResolver res)
  {
    if (objects == null) return new ArrayList<T>(0);
    ArrayList<T> list = new ArrayList<T>();
    for (UObject uo : objects) {
      // The loop repeats only for references, resolving one level per pass until it reaches a
      // match, a dict (asked for its own node object), an array (flattened recursively) or any
      // other object (skipped), so a chain of references is followed link by link.
      for (;;) {
	if (uo == null) break;
	if (clas.isInstance(uo)) {
	  list.add(clas.cast(uo));
	  break;
	}
	if (uo.isDict()) {
	  T uo2 = uo.asDict().getNodeObject(clas);
	  if (uo2 != null) list.add(uo2);
	  break;
	}
	if (uo.isArray()) {
	  list.addAll(uo.asArray().getNodeObjectList(clas,res));
	  break;
	}
	if (uo.isReference()) {
	  uo = uo.asReference().resolve(res);
	} else {
	  break;
	}
      }
    }
    return list;
  }
  public <T extends UObject> List<T> getNodeObjectList(Class<T> clas)
  {
    return getNodeObjectList(clas,null);
  }

  public boolean hasObject(UObject o)
  {
    if (objects == null) return false;
    // Dicts and arrays are compared structurally with equivalentTo, other entries by compareTo
    // returning 0.
    for (UObject oo : objects) {
      if (oo.isDict()) {
	if (oo.asDict().equivalentTo(o)) return true;
      } else if (oo.isArray()) {
	if (oo.asArray().equivalentTo(o)) return true;
      } else {
	if (oo.compareTo(o) == 0) return true;
      }
    }
    return false;
  }
  public boolean addObject(UObject o,boolean unique)
  {
    // With unique set, an equal entry already present makes this return false without adding;
    // otherwise it returns the result of ArrayList.add.
    if (unique && hasObject(o)) return false;
    if (objects == null) objects = new ArrayList<UObject>();
    return objects.add(o);
  }
  public boolean addObject(UObject o)
  {
    return addObject(o,false);
  }
  public boolean addObject(int idx, UObject o)
  {
    // idx must lie within 0..size as ArrayList.add requires, so an array with no list accepts only
    // 0.
    if (objects == null) objects = new ArrayList<UObject>();
    objects.add(idx,o);
    return true;
  }
  public boolean merge(UArray ua,boolean unique)
  {
    boolean chg = false;
    // Iterating ua yields nothing when ua has no list; the result is true if at least one element
    // was added.
    for (UObject o : ua) {
      if (addObject(o,unique)) chg = true;
    }
    return chg;
  }

  public UObject getObject(int idx)
  {
    if (objects == null) return null;
    // With no list any index gives null; with a list, an index out of range throws.
    return objects.get(idx);
  }
  public UObject removeObject(int idx)
  {
    if (objects == null) return null;
    return objects.remove(idx);
  }
  
  public boolean removeObject(UObject o)
  {
    if (objects == null) return false;
    // Matches by equals rather than equivalentTo and removes only the first occurrence.
    return objects.remove(o);
  }
  public int size()
  {
    if (objects == null) return 0;
    return objects.size();
  }
  public boolean isEmpty()
  {
    if (objects == null) return true;
    return objects.isEmpty();
  }
  public void sort(Comparator<UObject> cmpr)
  {
    // Arrays of zero or one element are left untouched; otherwise the sorted entries replace the
    // list with a new ArrayList.
    if (objects == null || objects.size() <= 1) 
      return;
    UObject[] uos = objects.toArray(new UObject[]{objects.get(0)});
    Arrays.sort(uos,cmpr);
    objects = new ArrayList<UObject>(Arrays.asList(uos));
  }
  public void shrinkNullKeyedDict()
  {
    if (objects == null) return;
    // Recurses into nested dicts and arrays; other entries are left as they are.
    for (UObject uo : objects) {
      if (uo.isDict()) 
	uo.asDict().shrinkNullKeyedDict();
      else if (uo.isArray()) 
	uo.asArray().shrinkNullKeyedDict();
    }
  }

  public boolean equivalentTo(UArray o)
  {
    if (o == null) return false;
    // Attributes must match first, and a null list equals an empty one.
    if (!super.equivalentAttributeTo(o)) return false;
    if (objects == null || objects.size() == 0) {
      if (o.objects == null || o.objects.size() == 0) return true;
      else return false;
    }
    if (o.objects == null || o.objects.size() == 0) {
      return false;
    }
    if (objects.size() != o.objects.size()) return false;
    int size = objects.size();
    // Entries are compared pairwise in order, so [a, b] and [b, a] differ; two nulls at the same
    // position match.
    for (int i=0;i<size;i++) {
      UObject o1 = objects.get(i);
      UObject o2 = o.objects.get(i);
      if (o1 == null && o2 == null) continue;
      if (!(o1 != null && o2 != null)) return false;
      if (!o1.equivalentTo(o2)) return false;
    }
    return true;
  }
  public boolean equivalentTo(UObject o)
  {
    // Any argument that is not a UArray, null included, gives false.
    if (!(o instanceof UArray)) return false;
    return equivalentTo((UArray)o);
  }
  public boolean equivalentTo(Object o)
  {
    if (!(o instanceof UArray)) return false;
    return equivalentTo((UArray)o);
  }

  public UArray beUnique()
  {
    // Builds a new array that keeps the first of each group of matching entries in original order,
    // so [a, b, a2] with a2 matching a becomes [a, b]; the entries are shared, not copied.
    UArray ua = new UArray();
    if (objects == null) return ua;
    for (UObject o : objects) ua.addObject(o,true);
    return ua;
  }

  public UDict enDict(UPath path,boolean unique) throws UTLFException
  {
    UDict dict = new UDict();
    if (objects == null) return dict;
    // Each entry must be a UDict, and the strings that its getNodeObjectList returns for path
    // become its keys, so a dict with two such strings is stored under both. A dict with nothing
    // at path goes under the empty key. A non-dict entry or a non-string key value throws
    // UTLFException.
    for (UObject o : objects) {
      if (o instanceof UDict) {
	UArray ua = new UArray(o.asDict().getNodeObjectList(UObject.class,path));
	if (!ua.isEmpty()) {
	  for (UObject uo : ua) {
	    if (uo instanceof UString) {
	      String key = uo.getText();
	      // With unique set, a key already present is allowed only if its value is equivalent to
	      // this dict, and then the entry is skipped; a different value throws.
	      if (unique) {
		UObject dold = dict.getObject(key);
		if (dold != null) {
		  if (dold.equivalentTo(o)) continue;
		  else throw new UTLFException("Keyed object is not unique.");
		}
	      }
	      dict.addObject(key,o);
	    } else {
	      throw new UTLFException("Keyed object is not UString.");
	    }
	  }
	} else {
	  dict.addObject("",o);
	}
      } else {
	throw new UTLFException("Object is not UDict.");
      }
    }
    return dict;
  }
  public UDict enDict(UPath path) throws UTLFException
  {
    return enDict(path,false);
  }

  public int numberOfElements()
  {
    // Counts this array as one plus each non-null entry's own count, so an array holding two
    // entries that each count 1 gives 3.
    int elems = 1;
    if (objects != null) {
      for (UObject obj : objects) 
	elems += obj == null ? 0 : obj.numberOfElements();
    }
    return elems;
  }
}
