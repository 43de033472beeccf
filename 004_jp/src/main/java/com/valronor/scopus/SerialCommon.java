/*
 * Defines the SNIP and SJR elements of a serial response, shared by the CiteScore parser, which
 * collects them into maps keyed by year. Each reads its year attribute as an integer key and its
 * element text as a real value.
 */
package com.valronor.scopus;

import java.io.Serializable;

import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.scopus.Common;

public class SerialCommon implements Serializable {
    /**
     * class holds yearly SNIP data.
     */
    public static class Serial_SNIP extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<Integer,XMLUtility.XMLRetrCtxt>,Serializable {
        public Common.SCOPUS_Integer year=new Common.SCOPUS_Integer();
        public Common.SCOPUS_Real content=new Common.SCOPUS_Real();
        public Serial_SNIP() {
            addAttributeRetriever("year",year);
            // The element's text is read as the real SNIP value, which the yearly table later
            // stores as the snip column.
            setTextRetriever(content);
        }
        /**
         * Returns the year attribute, which becomes the map key, so the yearly table can look up a
         * SNIP value by year.
         */
        @Override public Integer getKey(XMLUtility.XMLRetrCtxt ctx) { return year.getInteger(); }
    }
    /**
     * class holds yearly SJR data.
     */
    public static class Serial_SJR extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements XMLUtility.XMLKeyValueRetriever<Integer,XMLUtility.XMLRetrCtxt>,Serializable {
        public Common.SCOPUS_Integer year=new Common.SCOPUS_Integer();
        public Common.SCOPUS_Real content=new Common.SCOPUS_Real();
        public Serial_SJR() {
            addAttributeRetriever("year",year);
            setTextRetriever(content);
        }
        /**
         * The same year key lets the yearly table match an SJR value to the SNIP value of the same
         * year.
         */
        @Override public Integer getKey(XMLUtility.XMLRetrCtxt ctx) { return year.getInteger(); }
    }
}
