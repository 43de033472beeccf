/*
 * Declares a single grid operation and the state that a chain of operations passes along. Variable
 * holds two UTLF slots, RDF as a StringBuffer or as UTF-8 bytes, a boolean result and a free
 * object; each operation reads and writes these in turn.
 */
package jp.ac.ixteria.db.utlf.operation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.GridOp;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;

/**
 * UTLF Operations (UOps)
 *
 */
@FunctionalInterface
public interface UOp extends GridOp<UOp.Variable>, Serializable {

    /**
     * Returning false tells the caller running the chain, as UOps does, to stop before the next
     * operation.
     */
    @Override
    boolean doOperation(UOp.Variable var, PrintWriter err) throws UTLFException;

    public static class Variable extends GridOp.Variable implements Serializable {
        UTLF utlf;
        UTLF utlf2;
        byte[] rdfutf8;
        StringBuffer rdf;
        protected boolean v_boolean;
        Object object;

        public Variable() {
        }

        public Variable(byte[] ba) {
            rdfutf8 = ba;
        }

        public Variable(StringBuffer r) {
            rdf = r;
        }

        /**
         * The whole file is read into memory as raw bytes; it is not parsed here.
         */
        public Variable(File file) throws IOException {
            rdfutf8 = IOUtility.fileToByteArray(file);
        }

        public Variable(UTLF u) {
            utlf = u;
        }

        public void setUTLF(UTLF u) {
            utlf = u;
        }

        public UTLF getUTLF() {
            return utlf;
        }

        public void setUTLF2(UTLF u) {
            utlf2 = u;
        }

        public UTLF getUTLF2() {
            return utlf2;
        }

        public void setRDFUTF8(byte[] ba) {
            rdfutf8 = ba;
        }

        public byte[] getRDFUTF8() {
            return rdfutf8;
        }

        public void setRDF(StringBuffer r) {
            rdf = r;
        }

        public StringBuffer getRDF() {
            return rdf;
        }

        public void setBoolean(boolean v) {
            v_boolean = v;
        }

        public boolean getBoolean() {
            return v_boolean;
        }

        public void setObject(Object o) {
            object = o;
        }

        public Object getObject() {
            return object;
        }

        /**
         * Every slot is reset after the superclass state, and the boolean goes back to false.
         */
        @Override
        public void clear() {
            super.clear();
            utlf2 = null;
            utlf = null;
            rdfutf8 = null;
            rdf = null;
            v_boolean = false;
            object = null;
        }

        /**
         * Only the StringBuffer is trimmed; the byte array and the UTLF slots are left unchanged.
         */
        @Override
        public void shrink() {
            super.shrink();
            if (rdf != null)
                rdf.trimToSize();
        }
    }
}
