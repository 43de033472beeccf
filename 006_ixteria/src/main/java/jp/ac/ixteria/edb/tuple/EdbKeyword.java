package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * TupleSpi for table "keyword"
 */
public class EdbKeyword extends EdbTupleSpi{
    /** XML Nick Name of keyword */
    public static final String TUPLE_SPI_XML_XN = "keyword";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbKeyword.class); }
    
    /**
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbKeyword(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbKeyword(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * Create empty Tuple with TupleSpi.
     * The Tuple is EdbKeyword.
     * @param ec the script context
     * @return created empty keyword
     */
    static public EdbKeyword createTuple(EDB ec){
        // The keyword table is found by the registered nick name.
        return new EdbKeyword(ec,ec.getTable(TUPLE_SPI_XML_XN));
    }
}
