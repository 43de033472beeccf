package jp.ac.ixteria.edb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An insertion-ordered map from entry ID to either the ID itself or the fetched object. The order
 * is what index-based lookups and prefetching rely on.
 */
public final class EdbCatalogue extends LinkedHashMap<EdbEID,Object> implements Cloneable {
        
    private EDB edb = null;

    /** Set the default EDB for fetching and uploading if it was not specified in the contained objects .
     * @param  ec EDB object
     */
    public void setEDB(EDB ec) {
        edb = ec;
    }
    /** Get the default EDB.
     * @return The default EDB
     */
    public EDB getEDB() {
        return edb;
    }
    
    /**
     * Starts at 0 and only moves down, so it tracks negative IDs only. With keys 4 and 9 it stays
     * 0; adding -2 makes it -2.
     */
    private int minID = 0;
    /** Get the minimum of entry IDs.
     * @return The minimum ID
     */
    public int getMinimumEID() { return minID; }

    /** Constructs an empty catalogue.
     */
    public EdbCatalogue() {
    }    

    /** Constructs a catalogue with the given entry array.
     * @param eids Entry IDs
     */
    public EdbCatalogue(EdbEID... eids) {
        for (EdbEID e:eids) {
            add(e);
        }
    }

    /** Constructs an empty catalogue with the specified EDB.
     * @param ec EDB
     */
    public EdbCatalogue(EDB ec) {
        edb = ec;
    }

    /** Constructs a catalogue with the specified EDB and entry IDs.
     * @param ec EDB
     * @param eids Entry IDs
     */
    public EdbCatalogue(EDB ec,EdbEID... eids) {
        this(ec);
        for (EdbEID e:eids) {
            add(e);
        }
    }
    
    /**
     * Snapshots of the key and value order for index-based access. Every method that changes
     * entries through this class resets them to null so the next indexed read rebuilds them.
     */
    private EdbEID[] keyArray = null;
    private Object[] valueArray = null;

    /** Return the clone of this catalogue.
     * 
     */
    public EdbCatalogue duplicate() {
        EdbCatalogue ca = null;
        ca = (EdbCatalogue)clone();
        keyArray = null;
        valueArray = null;
        return ca;
    }

    @Override
    public void clear() {
        keyArray = null;
        valueArray = null;
        super.clear();
        minID = 0;
    }

    /** Remove the entry of the specified ID from this catalogue.
     * @param eid The entry ID
     * @return The previous object
     */
    public Object remove(int eid) {
        keyArray = null;
        valueArray = null;
        Object o = super.remove(new EdbEID(eid));
        // Recompute the minimum only when the removed ID was the current minimum; any other
        // removal cannot change it.
        if (eid == minID) {
            // Restart from 0 rather than from the first key, so the minimum never rises above 0
            // and an empty catalogue reports 0. With keys 5, -3 and -7, removing -7 rescans and
            // leaves -3.
            minID = 0;
            for (EdbEID id:idList()) {
                int m = id.get();
                if (m < minID) minID = m;
            }
        }
        return o;
    }

    /** Remove the entry of the specified ID from this catalogue.
     * @param eid The entry ID
     * @return The previous object
     */
    public Object remove(EdbEID eid) {
        return remove(eid.get());
    }

    /** Remove the objects specified by the given catalogue
     * @param ca The catalogue that specifies objects to be removed
     * @return A catalogue of removed objects 
     */
    public EdbCatalogue remove(EdbCatalogue ca) {
        EdbCatalogue rca = new EdbCatalogue(edb);
        if (ca != null) {
            // Iterates over a copy of the other catalogue's keys, so passing this catalogue itself
            // does not disturb the loop.
            for (EdbEID id:ca.idList()) {
                if (contains(id)) {
                    // The removed object is stored under the same ID in the result, which uses
                    // this catalogue's default EDB.
                    rca.add(id,remove(id));
                }
            }
        }
        return rca;
    }

    /** Append the entry of the specified ID to this catalogue.
     * @param eid The entry ID
     */
    public void add(int eid) {
        keyArray = null;
        valueArray = null;
        EdbEID ee = new EdbEID(eid);
        boolean changed = true;
        // A bare ID entry maps the key to itself, so eid(Object) on the value returns the same ID.
        put(ee,ee);
        if (eid < minID) minID = eid;
    }

    /** Append the entry of the specified ID to this catalogue.
     * @param eid The entry ID
     */
    public void add(EdbEID eid) {
        add(eid.get());
    }

    /** Append the specified object to this catalogue.
     * @param o The EDB object
     */
    public void add(EdbObject o) {
        keyArray = null;
        valueArray = null;
        // The key is taken from the object's own ID, so an existing entry with that ID is replaced
        // while keeping its original position in the map.
        EdbEID eid = o.eid();
        put(eid,o);
        if (eid.get() < minID) minID = eid.get();
    }

    /** Append the entry of the specified ID to this catalogue.
     * @param eid The entry ID
     * @param o The EDB object of the entry
     */
    public void add(int eid,Object o) {
        keyArray = null;
        valueArray = null;
        put(new EdbEID(eid),o);
        if (eid < minID) minID = eid;
    }

    /** Append the entry of the specified ID to this catalogue.
     * @param eid The entry ID
     * @param o The EDB object of the entry
     */
    public void add(EdbEID eid,Object o) {
        add(eid.get(),o);
    }

    /** Append the objects specified by the given catalogue
     * @param ca The catalogue that specifies objects to be added
     */
    public void add(EdbCatalogue ca) {
        if (ca == null) return;
        for (EdbEID id:ca.idList()) {
            // Entries already present keep their current object. Only IDs missing here are copied
            // across with the other catalogue's object.
            if (!contains(id)) add(id,ca.lookup(id));
        }
    }

    /** Get the object of the entry specified by the partial index.
     * @param idx The partial index (start from 0)
     * @return The object of the entry, Null if not found
     */
    public Object getObject(int idx) {
        // Built lazily from the insertion-ordered values. An index at or past the size returns
        // null, but a negative index is not checked and fails on the array access.
        if (valueArray == null) valueArray = values().toArray();
        if (valueArray != null) {
            if (idx < valueArray.length) return valueArray[idx];
        }
        return null;
    }

    /** Returns whether the entry specified by the given ID is included or not.
     * @param eid The entry ID
     * @return Whether the entry is included or not
     */
    public boolean contains(int eid) {
        return containsKey(new EdbEID(eid));
    }

    /** Returns whether the specified entry is included or not.
     * @param eid The entry ID
     * @return Whether the entry is included or not
     */
    public boolean contains(EdbEID eid) {
        return containsKey(eid);
    }

    /** Returns whether the specified object is included or not.
     * @param obj The object
     * @return Whether the object is included or not
     */
    public boolean containsObject(Object obj) {
        return containsValue(obj);
    }

    /** Look up the registered object for the entry ID.
     * @param eid The entry ID
     * @return The associated object, or null if not found
     */
    public Object lookup(int eid) {
        return get(new EdbEID(eid));
    }

    /** Look up the registered object for the entry ID.
     * @param eid The entry ID
     * @return The associated object, or null if not found
     */
    public Object lookup(EdbEID eid) {
        return get(eid);
    }

    /** Get the entry ID of the entry specified by the partial index.
     * @param idx The partial index (start from 0)
     * @return The entry ID.
     */
    public EdbEID eid(int idx) {
        // Same lazy snapshot as in getObject. An index past the end yields EdbEID.NULL instead of
        // null, so callers can call get() on the result.
        if (keyArray == null) keyArray = keySet().toArray(new EdbEID[0]);
        if (keyArray != null) {
            if (idx < keyArray.length) return keyArray[idx];
        }
        return EdbEID.NULL;
    }

    /** Get the entry ID value of the entry specified by the partial index.
     * @param idx The partial index (start from 0)
     * @return The entry ID.
     */
    public int getID(int idx) {
        // Shares the key snapshot with eid(int). Out-of-range indexes past the end return 0, which
        // is indistinguishable from a stored ID of 0.
        if (keyArray == null) keyArray = keySet().toArray(new EdbEID[0]);
        if (keyArray != null) {
            if (idx < keyArray.length) return keyArray[idx].get();
		}
        return 0;
    }

    /** Get the entry ID from an EDB entry object
     * @param o The EDB entry object
     * @return The ID of the entry, or EdbEID.NULL if the class is incompatible.
     */
    public static EdbEID eid(Object o) {
        // Values are either bare IDs or EDB objects. Anything else, including null, maps to
        // EdbEID.NULL.
        if (o instanceof EdbEID) return  (EdbEID)o;
        if (o instanceof EdbObject) return ((EdbObject)o).eid();
        return EdbEID.NULL;
    }
    
    /** Get the list of entry IDs of the catalogue.
     * @return The list of entry IDs.
     */
    public List<EdbEID> idList() {
        // Returns a fresh list, so callers may remove entries from the catalogue while iterating
        // over it.
        return new ArrayList<>(keySet());
    }

    /** Get the list of entry IDs of the catalogue.
     * @return The list of entry IDs.
     */
    public List<EdbEID> eidList() {
        return new ArrayList<>(keySet());
    }

    /** Get the list of values of the catalogue.
     * @return The list of values (EDB Objects).
     */
    @SuppressWarnings("unchecked")
    public List<Object> toList() {
        return new ArrayList<>(values());
    }

    /** Get the list of EDB tuple objects only.
     * @return The list of tuples.
     */
    public List<EdbTuple> tupleList() {
        List<EdbTuple> list = new ArrayList<>();
        for (Object o : values()) {
            // Null values and non-tuple values such as bare IDs are left out. The order follows
            // insertion.
            if (o != null && o instanceof EdbTuple) {
                list.add((EdbTuple)o);
            }
        }
        return list;
    }

    /** Prefetch contained objects.
     * @param ec The EDB
     * @param depth Retrieval depth of phantom object.
     * @param lis Event listener of phantom objects
     */
    @SuppressWarnings("unchecked")
    public void prefetchObjects(EDB ec,int depth,EdbPhantomListener lis) {
        // A null argument falls back to the catalogue's default EDB. If neither is set, only a
        // warning is printed and nothing is fetched.
        if (ec == null) ec = edb;
        if (ec == null) {
            System.err.println("EdbCatalogue.prefetchObjects: Warning: not set EDB");
            return;
        }
        List<EdbEID> list = new ArrayList<>(keySet());
        // Phantoms are requested from the most recently added entry back to the first. Invalid IDs
        // are skipped without a request.
        Collections.reverse(list);
        for (EdbEID eid:list) {
            if (eid.isValid()) ec.getPhantom(eid,depth,lis);
        }
    }

    /** Prefetch contained objects.
     * @param ec The EDB
     * @param depth Retrieval depth of phantom object.
     */
    public void prefetchObjects(EDB ec,int depth) {
        prefetchObjects(ec,depth,null);
    }
    /** Prefetch contained objects.
     * @param ec The EDB
     * @param lis Event listener of phantom objects
     */
    public void prefetchObjects(EDB ec,EdbPhantomListener lis) {
        prefetchObjects(ec,0,lis);
    }
    /** Prefetch contained objects.
     * @param ec The EDB
     */
    public void prefetchObjects(EDB ec) {
        prefetchObjects(ec,0,null);
    }
    /** Prefetch contained objects.
     * @param depth Retrieval depth of phantom object.
     * @param lis Event listener of phantom objects
     */
    public void prefetchObjects(int depth,EdbPhantomListener lis) {
        prefetchObjects(edb,depth,lis);
    }
    /** Prefetch contained objects.
     * @param depth Retrieval depth of phantom object.
     */
    public void prefetchObjects(int depth) {
        prefetchObjects(edb,depth,null);
    }
    /** Prefetch contained objects.
     * @param lis Event listener of phantom objects
     */
    public void prefetchObjects(EdbPhantomListener lis) {
        prefetchObjects(edb,0,lis);
    }
    /** Prefetch contained objects.
     */
    public void prefetchObjects() {
        prefetchObjects(edb,0,null);
    }
    
}
