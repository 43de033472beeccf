package jp.ac.ixteria.edb.tuple;

import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;

import org.w3c.dom.Element;

/** Tuple-SPI for @inethost */
public class EdbInethost extends EdbTupleSpi{
    /** XML Nick Name of inethost */
    public static final String TUPLE_SPI_XML_XN = "inethost";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbInethost.class); }

    /** 
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbInethost(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbInethost(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * Get Fully Qualified Domain name
     * @return FQDN
     */
    public String getFQDN(){
        // The caption also serves as the FQDN, so any change to caption building changes this
        // value.
        return getCaption().getMain();
    }

    /**
     * get Internet Fully Qualified Domain name
     * @return FQDN
     */
    public String getInetFQDN(){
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

    /**
     * get EID of Internet Domain
     * @return EID of Domain
     */
    public EdbEID getDomain(){
        mapping();
        // Returns the first present domain datum; older or absent entries are skipped, and NULL is
        // returned if none is present.
        for (EdbDatum _d : iterable("@.domain")) {
            if(_d.atPresent()) return _d.eid();
        }
        return EdbEID.NULL;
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
        // 8 and one less recursion step.
        if((mode&2)==0 && getTable().isHierarchical()){
            EdbEID parent = getHierarchyParent();
            if(parent.isValid()&&!getEDB().captionIsOmitted(parent)){
                pcap = getEDB().getCaption(parent,mode|8,lis,recurse-1);
            }
        }
        for (EdbTC tc : this) {
            int m = mode;
            if(getTable().isHierarchical()){
                // Unlike the domain variant, bit 8 is added only for main-caption columns, not for
                // sub captions.
                if(tc.getColumn().isHierarchyparent()&&(mode&2)==0) continue;
                m &= ~2;
            }
            switch(tc.getColumn().captionMode()){
            case 1:
                cap.concatenate(".",tc.getCaption(m|8,lis));
                break;
            case 2:
                if((mode&1)!=0) cap.concatenateSub("/",tc.getCaption(m&~3,lis));
                break;
            }
        }
        // The host name precedes the parent domain, e.g. "pc1" and "example.jp" give
        // "pc1.example.jp".
        cap.concatenate(".",pcap);
        // Host names are lower-cased after joining, so the whole FQDN, including the parent part,
        // is lower case.
        cap.mainToLowerCase();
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
        // Starts with a budget of 10 levels of parents.
        return makeCaption(mode,lis,MAX_CAP_RECURSE);
    }
}
