package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * TupleSpi for "degree"
 */
public class EdbDegree extends EdbTupleSpi{
    /** XML Nick Name of degree */
    public static final String TUPLE_SPI_XML_XN = "degree";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbDegree.class); }

    /**
     * Important EID
     */
    //// Degree's ////
    /** Eid of degree "学士" */
    static public final int EID_Bachelor = 0x286B;
    /** Eid of degree "修士" */
    static public final int EID_Master = 0x286C;
    /** Eid of degree "博士" */
    static public final int EID_Doctor = 0x286D;
    
    /**
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbDegree(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbDegree(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * Create empty degree with Table.
     */
    static public EdbDegree createTuple(EDB ec){
        // Uses the registered nick name "degree" to find the table; renaming the constant changes
        // both the registration and this lookup.
        return new EdbDegree(ec,ec.getTable(TUPLE_SPI_XML_XN));
    }
}
