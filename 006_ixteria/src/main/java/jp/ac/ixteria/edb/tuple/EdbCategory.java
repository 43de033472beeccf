package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * TupleSpi for "@category"
 */
public class EdbCategory extends EdbTupleSpi{
    /** XML Nick Name of category */
    public static final String TUPLE_SPI_XML_XN = "category";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbCategory.class); }

    /**
     * Important EID
     */
    //// Category's ////
    /** Eid of category "教育" */
    static public final int EID_Education = 0x241DF;
    /** Eid of category "研究" */
    static public final int EID_Research = 0x241E0;
    /** Eid of category "社会貢献" */
    static public final int EID_SocialContribution = 0x241E1;
    /** Eid of category "業務" */
    static public final int EID_Management = 0x241E4;
    /** Eid of category "支援" */
    static public final int EID_Support = 0x241E5;
    /** Eid of category Diagnosis */
    static public final int EID_Diagnosis = 0x241E6;

    /**
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbCategory(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbCategory(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * Create empty category with Table.
     */
    static public EdbCategory createTuple(EDB ec){
        // The table is looked up by the same XML nick name used to register this class, so both
        // must stay in step.
        return new EdbCategory(ec,ec.getTable(TUPLE_SPI_XML_XN));
    }
}
