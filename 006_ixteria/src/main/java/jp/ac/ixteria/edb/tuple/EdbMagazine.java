package jp.ac.ixteria.edb.tuple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;
import jp.ac.ixteria.edb.extdb.ISSN;

import org.w3c.dom.Element;

/**
 * TupleSpi for "magazine"
 */
public class EdbMagazine extends EdbTupleSpi{
    /** XML Nick Name of magazine */
    public static final String TUPLE_SPI_XML_XN = "magazine";
    static{ registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbMagazine.class); }

    /**
     * Constructor
     * @param ec script context
     * @param root element of reference
     */
    public EdbMagazine(EDB ec,Element root){ super(ec,root); }

    /**
     * Constructor
     * @param ec the EDB script context
     * @param table of which Tuple
     */
    public EdbMagazine(EDB ec, EdbTable table){ super(ec,table); }

    /**
     * Create empty magazine with Table.
     */
    static public EdbMagazine createTuple(EDB ec){
        // The magazine table is found by the registered nick name.
        return new EdbMagazine(ec,ec.getTable(TUPLE_SPI_XML_XN));
    }

    /**
     * get ISSN
     * @return ISSN
     */
    public String getISSN(){
        // The print ISSN is preferred; the E-ISSN is used only when it is not valid text, and may
        // itself be null.
        String issn = getPISSN();
        if(TextUtility.textIsValid(issn)) return issn;
        return getEISSN();
    }

    /**
     * get P-ISSN
     * @return P-ISSN
     */
    public String getPISSN(){
        mapping();
        EdbDatum datum = EdbTC.getFirstDatum(seek("@.issn"));
        if(datum==null) return null;
        return datum.getEnglish();
    }
    /**
     * get E-ISSN
     * @return E-ISSN
     */
    public String getEISSN(){
        mapping();
        EdbDatum datum = EdbTC.getFirstDatum(seek("@.eissn"));
        if(datum==null) return null;
        return datum.getEnglish();
    }

    /**
     * Get ISSN Set
     * @return ISSN Set
     */
    public Set<String> getISSNSet(){
        // Only values that pass the ISSN check are kept; a set keeps a P-ISSN equal to the E-ISSN
        // only once.
        HashSet<String> s_issn = new HashSet<String>();

        String p = getPISSN();
        if(TextUtility.textIsISSN(p)) s_issn.add(p);

        String e = getEISSN();
        if(TextUtility.textIsISSN(e)) s_issn.add(e);

        return s_issn;
    }

    /**
     * Get successor magazines
     * @return successor magazines
     */
    public List<EdbMagazine> getSuccessors(){
        mapping();
        List<EdbMagazine> list = new ArrayList<EdbMagazine>();
        for(EdbDatum datum:iterable("@.successor")){
            // Successor entries without a valid EID are skipped, as are those that do not resolve
            // to a magazine.
            if(!datum.eidIsValid()) continue;
            EdbMagazine mag = edb.getTuple(EdbMagazine.class,datum);
            if(mag!=null) list.add(mag);
        }
        return list;
    }    

    private Map<Integer,Double> m_snip = null;
    private Map<Integer,String> m_snip_source = null;
    /**
     * Lookup SNIP specified year
     * @param year year
     * @param log receives the source of the value
     * @return the highest SNIP among the ISSNs, -1.0 if none
     */
    public double lookupSNIP(int year,StringBuilder log){
        // Caches are created lazily, once, under the object's lock.
        synchronized(this){
            if(m_snip==null){
                m_snip = Collections.synchronizedMap(new HashMap<Integer,Double>());
                m_snip_source = Collections.synchronizedMap(new HashMap<Integer,String>());
            }
        }

        // The source is logged before the cache check, so a cached hit still reports where the
        // value came from.
        if(log!=null&&m_snip_source.containsKey(year)) log.append(m_snip_source.get(year));

        if(m_snip.containsKey(year)) return m_snip.get(year);

        // -1.0 marks "no value"; it is cached too, so a missing year is not looked up again.
        double snip = -1.0;

        ISSN issnCtxt = new ISSN(getEDB());
        String src = "";
        for(String issn:getISSNSet()){
            if(!TextUtility.textIsValid(issn)) continue;
            StringBuilder l = new StringBuilder();
            double s = issnCtxt.lookupSNIP(issn,year,l);
            // Keeps the highest value across ISSNs, together with the log of the lookup that
            // produced it.
            if(snip<s){
                src = l.toString();
                snip = s;
            }
        }

        m_snip_source.put(year,src);
        m_snip.put(year,snip);
        return snip;
    }
    /**
     * Lookup SNIP specified year
     * @param year year
     * @return the highest SNIP among the ISSNs, -1.0 if none
     */
    public double lookupSNIP(int year){
        // A throwaway log is passed, so the source is discarded.
        return lookupSNIP(year,new StringBuilder());
    }

    private Map<Integer,Double> m_if = null;
    private Map<Integer,String> m_if_source = null;
    /**
     * Lookup Impact Factor specified year
     * @param year year
     * @param log receives the source of the value
     * @return the highest Impact Factor among the ISSNs, -1.0 if none
     */
    public double lookupImpactFactor(int year,StringBuilder log){
        // Caches are created lazily, once, under the object's lock.
        synchronized(this){
            if(m_if==null){
                m_if = Collections.synchronizedMap(new HashMap<Integer,Double>());
                m_if_source = Collections.synchronizedMap(new HashMap<Integer,String>());
            }
        }

        // The source is logged before the cache check, so a cached hit still reports where the
        // value came from.
        if(log!=null&&m_if_source.containsKey(year)) log.append(m_if_source.get(year));

        if(m_if.containsKey(year)) return m_if.get(year);

        // -1.0 marks "no value"; it is cached too, so a missing year is not looked up again.
        double impatfactor = -1.0;

        ISSN issnCtxt = new ISSN(getEDB());
        String src = "";
        for(String issn:getISSNSet()){
            if(!TextUtility.textIsValid(issn)) continue;
            StringBuilder l = new StringBuilder();
            double s = issnCtxt.lookupImpactFactor(issn,year,l);
            // Keeps the highest value across ISSNs, together with the log of the lookup that
            // produced it.
            if(impatfactor<s){
                src = l.toString();
                impatfactor = s;
            }
        }

        m_if_source.put(year,src);
        m_if.put(year,impatfactor);
        return impatfactor;
    }
    /**
     * Lookup Impact Factor specified year
     * @param year year
     * @return the highest Impact Factor among the ISSNs, -1.0 if none
     */
    public double lookupImpactFactor(int year){
        // A throwaway log is passed, so the source is discarded.
        return lookupImpactFactor(year,new StringBuilder());
    }

    /**
     * get Color Scheme,
     * the color determined for each ISSN.
     * @param lis phantom listener
     * @return color, averaged when several ISSNs exist
     */
    @Override
    public Color getColor(EdbPhantomListener lis){
        ISSN issnCtxt = new ISSN(getEDB());
        float[] rgb = {0,0,0};
        int n = 0;
        // With no ISSN the color stays white; with one ISSN its color is returned unchanged.
        Color color = Color.WHITE;

        for(String issn:getISSNSet()){
            if(!TextUtility.textIsValid(issn)) continue;
            color = issnCtxt.getColor(createPhantom(),issn,lis);
            float[] c = color.getRGBComponents(null);
            for(int i=0;i<3;i++) rgb[i]+=c[i];
            n++;
        }

        // Several ISSN colors are averaged per channel, e.g. red (1,0,0) and blue (0,0,1) give
        // (0.5,0,0.5); alpha is dropped.
        if(n>1) color = new Color(rgb[0]/n,rgb[1]/n,rgb[2]/n);

        return color;
    }
}
