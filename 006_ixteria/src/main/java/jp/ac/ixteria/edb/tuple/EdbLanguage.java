package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * TupleSpi for "@language"
 */
public class EdbLanguage extends EdbTupleSpi{
    /** XML Nick Name of language */
    public static final String TUPLE_SPI_XML_XN = "language";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbLanguage.class); }

    /**
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbLanguage(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbLanguage(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * Create empty language with Table.
     */
	static public EdbLanguage createTuple(EDB ec){
        // The language table is found by the registered nick name.
        return new EdbLanguage(ec,ec.getTable(TUPLE_SPI_XML_XN));
    }

    /**
     * get EID number of the first present datum in a column
     * @param cxn column name
     * @return EID number, or 0 if none
     */
    private int getEidNumber(String cxn){
        // Returns the EID number of the first present datum; 0 means no present datum was found.
        mapping();
        for(EdbDatum _d:iterable(cxn)){
            if(_d.atPresent()) return _d.eid().get();
        }
		return 0;
    }

    /**
     * Lookup Language by MARC
     * @param edb EDB
     * @param marc MARC
     * @return Language EID, or NULL if failed
     */
    static public EdbEID lookupByMARC(EDB edb,String marc){
        // Scans every language tuple linearly, so cost grows with table size.
        EdbCatalogue ca = edb.getTable(TUPLE_SPI_XML_XN).getAllTuples();
        for(EdbEID eid:ca.idList()){
            EdbTuple tuple = edb.getTuple(eid);
            EdbDatum datum = tuple.getPrimaryDatum("@.marc");
            // Tuples without a MARC datum are skipped rather than treated as a match.
            if(datum==null) continue;
            // Comparison ignores case, so "ENG" and "eng" match; the first match wins.
            if(marc.equalsIgnoreCase(datum.getUsableEnglish())) return tuple.eid();
        }
        return EdbEID.NULL;
    }
}
