/*
 * Checks whether a new UTLF differs from an old one, as a serializable remote task. Each side can
 * arrive already parsed, as RDF text in a StringBuffer, or as UTF-8 bytes. When the new side needs
 * parsing, executeTask parses the old side on a helper thread at the same time. It then drops the
 * raw RDF and compares the two. The Result carries the changed flag and a date, and it holds the
 * new UTLF only when the two differ.
 */
package jp.ac.ixteria.db.utlf.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.time.ZonedDateTime;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.RMTask;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * UTLF Parallel Processing for RMTask
 *
 */
public class PPForRegister implements RMTask<PPForRegister.Result>,Serializable {
    /**
     * UTLF parallel processing result.
     *
     */
    public static class Result implements Serializable {
        /**
         * Indicates whether the UTLF differs from the old one.
         */
        public boolean changed = false;
        /**
         * Latest date-time
         */
        public ZonedDateTime dateTime;
        /**
         * Latest UTLF
         */
        public UTLF utlf;
    }

    /**
     * Each side (n = new, o = old) is set in one form by a constructor. executeTask parses the
     * first non-null form, StringBuffer before bytes, into the UTLF field.
     */
    UTLF nUTLF = null;
    UTLF oUTLF = null;
    StringBuffer nRDF = null;
    StringBuffer oRDF = null;
    byte[] nRDF_utf8 = null;
    byte[] oRDF_utf8 = null;

    /**
     * PPForRegister
     *
     * @param nu New UTLF
     * @param ou Old UTLF:Optional
     */
    public PPForRegister(UTLF nu,UTLF ou) {
        nUTLF = nu;
        oUTLF = ou;
    }

    /**
     * Trimming removes spare buffer capacity before the buffer is kept for parsing; null is
     * allowed for a side.
     */
    private PPForRegister(UTLF nu,StringBuffer or) {
        nUTLF = nu;
        oRDF = or;
        if( oRDF != null ) oRDF.trimToSize();
    }

    /**
     * The byte arrays are kept as given and decoded later through IOUtility.openReader.
     */
    public PPForRegister(UTLF nu,byte[] or) {
        nUTLF = nu;
        oRDF_utf8 = or;
    }

    private PPForRegister(StringBuffer nr,StringBuffer or) {
        nRDF = nr;
        oRDF = or;
        if( nRDF != null ) nRDF.trimToSize();
        if( oRDF != null ) oRDF.trimToSize();
    }

    public PPForRegister(byte[] nr,byte[] or) {
        nRDF_utf8 = nr;
        oRDF_utf8 = or;
    }

    @Override
    public Result execute(PrintWriter err) throws Exception {
        // The err writer is not used; all work happens in executeTask.
        return executeTask();
    }

    private static UTLF rdf_to_utlf(StringBuffer rdf,int option) throws UTLFException {
        // The whole buffer is copied into one String. An IOException from the reader is rethrown
        // wrapped as a UTLFException.
        try(Reader reader = new StringReader(rdf.toString());) {
            return new UTLF(reader,option);
        }catch(IOException ex) {
            throw new UTLFException(ex);
        }
    }

    private static UTLF rdfutf8_to_utlf(byte[] utf8,int option) throws UTLFException {
        try(Reader reader = IOUtility.openReader(utf8);) {
            return new UTLF(reader,option);
        }catch(IOException ex) {
            throw new UTLFException(ex);
        }
    }

    /**
     * Parses the old RDF on its own thread while the caller parses the new RDF, so the two parses
     * overlap. Any parse failure is kept in uex for executeTask to rethrow; getUTLF then returns null.
     */
    private static class MyRDFtoUTLF extends Thread {
        byte[] rdf_utf8;
        StringBuffer rdf;
        int option;
        UTLF utlf;
        UTLFException uex = null;
        IOException ioex = null;

        MyRDFtoUTLF(byte[] ba,StringBuffer sb,int opt) {
            rdf_utf8 = ba;
            rdf = sb;
            option = opt;
        }

        @Override
        public void run() {
            try {
                // The thread always parses with option 0, and the text buffer wins if both forms
                // were given.
                if( rdf != null ) utlf = rdf_to_utlf(rdf,0);
                else if( rdf_utf8 != null ) utlf = rdfutf8_to_utlf(rdf_utf8,0);
            }catch(UTLFException ex) {
                uex = ex;
            }
        }

        public UTLF getUTLF() {
            // join is retried in a loop because an interrupt ends join early; the interrupt is
            // swallowed until the thread has finished.
            while( isAlive() ) {
                try { join(); }catch(InterruptedException ee){}
            }
            return utlf;
        }
    }

    /**
     * UTLF parallel processing
     *
     * @return UTLF processing result
     * @throws UTLFException UTLF error
     * @throws IOException I/O error
     */
    public Result executeTask() throws UTLFException,IOException {
        Result r = new Result();

        // Parsing in parallel only happens when the new side must be parsed and the old side is
        // also still raw RDF.
        if( nUTLF == null && (nRDF != null || nRDF_utf8 != null) ) {
            MyRDFtoUTLF r2u = null;
            if( oUTLF == null && (oRDF != null || oRDF_utf8 != null) ) {
                (r2u = new MyRDFtoUTLF(oRDF_utf8,oRDF,0)).start();
            }
            if( nRDF != null ) nUTLF = rdf_to_utlf(nRDF,0);
            else if(nRDF_utf8 != null ) nUTLF = rdfutf8_to_utlf(nRDF_utf8,0);
            if( r2u != null ) {
                oUTLF = r2u.getUTLF();
                // The old side's parse error surfaces only after the new parse succeeded and the
                // thread has ended.
                if( r2u.uex != null ) throw r2u.uex;
            }
        }else if( oUTLF == null && (oRDF != null || oRDF_utf8 != null) ) {
            if( oRDF != null ) oUTLF = rdf_to_utlf(oRDF,0);
            else if(oRDF_utf8 != null ) oUTLF = rdfutf8_to_utlf(oRDF_utf8,0);
        }
        // The raw RDF is released once parsed, so a later call reuses the UTLF fields and does not
        // parse again.
        nRDF_utf8 = null;
        oRDF_utf8 = null;
        nRDF = null;
        oRDF = null;

        // The old date is preferred. Example: old present, new absent gives the old date with
        // changed false.
        if( oUTLF != null ) r.dateTime = oUTLF.getDate();
        else if( nUTLF != null ) r.dateTime = nUTLF.getDate();

        if( nUTLF == null ) {
            r.changed = false;
            return r;
        }

        // With equivalence option 0, an equivalent pair keeps the old date and leaves r.utlf null.
        // With no old UTLF, the result always counts as changed.
        if( oUTLF != null && nUTLF.equivalentTo(oUTLF,0) ) {
            r.changed = false;
            r.dateTime = oUTLF.getDate();
        }else {
            r.changed = true;
        }

        if( r.changed ) {
            r.dateTime = nUTLF.getDate();
            r.utlf = nUTLF;
        }

        return r;
    }
}
