package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/** Tuple-SPI for @inetdomain */
public class EdbInetdomain extends EdbTupleSpi{
    /** XML Nick Name of inetdomain */
    public static final String TUPLE_SPI_XML_XN = "inetdomain";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbInetdomain.class); }
    
    /**
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbInetdomain(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbInetdomain(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * get Internet Fully Qualified Domain name
     * @return FQDN
     */
    public String getInetFQDN(){
        mapping();
        return getCaption().getMain();
    }

    /**
     * get Internet Name
     * @return Internet Name
     */
    public String getInetName(){
        mapping();
        return getPrimaryText("@.name");
    }

    static final int MAX_CAP_RECURSE = 10;

    /**
     * make Caption
     * @param mode caption mode @see EdbCaption
     * @param lis phantom listener
     * @param recurse recursion count
     * @return Caption
     * @see EdbCaption
     * @see EdbTuple#makeCaption(int mode,EdbPhantomListener lis)
     */
    @Override
    public EdbCaption getCaption(int mode,EdbPhantomListener lis,int recurse){
        EdbCaption cap = new EdbCaption(mode);

        // Recursion budget exhausted: returns an empty caption so a cycle of hierarchy parents
        // cannot recurse forever.
        if(recurse<=0) return cap;
        
        // A tuple that maps to another must be loaded first; until then the caption is marked
        // incomplete so callers can retry.
        if(maptoIsValid()){
            mapping(lis);
            if(!isMapped()){
                cap.concatenate("(loading...)");
                cap.setComplete(false);
                return cap;
            }
        }

        EdbCaption pcap = new EdbCaption();
        // Mode bit 2 suppresses the parent part; otherwise the parent's caption is built with bit
        // 8 set and one less recursion step.
        if((mode&2)==0 && getTable().isHierarchical()){
            EdbEID parent = getHierarchyParent();
            if(parent.isValid()&&!getEDB().captionIsOmitted(parent)){
                pcap = getEDB().getCaption(parent,mode|8,lis,recurse-1);
            }
        }
        // Child column captions are forced to clear bit 2 and set bit 8, and the parent column
        // itself is skipped unless bit 2 is set.
        for (EdbTC tc : this) {
            int m = mode;
            if(getTable().isHierarchical()){
                if(tc.getColumn().isHierarchyparent()&&(mode&2)==0) continue;
                m &= ~2;
                m |= 8;
            }
            switch(tc.getColumn().captionMode()){
            case 1:
                cap.concatenate(".",tc.getCaption(m,lis));
                break;
            case 2:
                if((mode&1)!=0) cap.concatenateSub("/",tc.getCaption(m&~3,lis));
                break;
            }
        }
        cap.concatenate(".",pcap);
        return cap;
    }
    /**
     * make Caption
     * @param mode caption mode @see EdbCaption
     * @param lis phantom listener
     * @param recurse recursion count
     * @return Caption
     * @see EdbCaption
     * @see EdbTuple#makeCaption(int mode,EdbPhantomListener lis)
     */
    private String makeCaption(int mode,EdbPhantomListener lis,int recurse){
        // Bit 8 is always set for captions made here.
        mode|=8;
        EdbCaption cap = getCaption(mode,lis,recurse);
        return cap.getMain();
    }
    /**
     * make Caption
     * @param mode caption mode @see EdbCaption
     * @param lis phantom listener
     * @return Caption
     * @see EdbCaption
     * @see EdbTuple#makeCaption(EdbPhantomListener lis)
     */
    @Override
    public String makeCaption(int mode,EdbPhantomListener lis){
        // Starts with a budget of 10 levels of parent domains.
        return makeCaption(mode,lis,MAX_CAP_RECURSE);
    }
}
