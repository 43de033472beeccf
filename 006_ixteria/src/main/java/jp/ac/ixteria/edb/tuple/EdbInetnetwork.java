package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/**
 * TupleSpi for "inetnetwork"
 */
public class EdbInetnetwork extends EdbTupleSpi{
    /** XML Nick Name of inetnetwork */
    public static final String TUPLE_SPI_XML_XN = "inetnetwork";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbInetnetwork.class); }

    /**
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbInetnetwork(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbInetnetwork(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * get network address
     * @return network address
     */
    public String getAddress(){
        String cidr = getPrimaryText("@.address");
        int idx = cidr.indexOf("/");
        if(idx<0) return "";
        return cidr.substring(0,idx);
    }

    /**
     * get network mask
     * @return network mask
     */
    public int getMask(){
        String cidr = getPrimaryText("@.address");
        int idx = cidr.indexOf("/");
        if(idx<0) return 0;
        String mask = cidr.substring(idx+1);
        return TextUtility.textToInteger(mask);
    }
}
