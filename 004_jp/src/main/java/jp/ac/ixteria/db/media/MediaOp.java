/*
 * Defines a media operation as a grid operation over a Variable that carries its inputs and
 * outputs. Variable has paired slots for UTLF documents, byte arrays, string buffers and longs,
 * plus single USS and boolean slots. An operation reads the slots it needs, then clears and stores
 * its result, as GnuPlot.Plotter does with the string buffer and byte array. Both types implement
 * Serializable as well as the grid interfaces.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.GridOp;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLF;

@FunctionalInterface
public interface MediaOp extends GridOp<MediaOp.Variable>,Serializable {

    // do operation -- return: succeeded(true)/failed(false)
    @Override
    boolean doOperation(MediaOp.Variable var,PrintWriter err) throws RMGridException;
    
    public class Variable extends GridOp.Variable implements Serializable {
        protected UTLF utlf;
        protected UTLF utlf2;
        protected USS uss;
        protected byte[] byteArray;
        protected byte[] byteArray2;
        protected StringBuffer stringBuffer;
        protected StringBuffer stringBuffer2;
        protected long v_long;
        protected long v_long2;
        protected boolean v_boolean;

        public Variable() {}

        public Variable(byte[] ba) { byteArray = ba; }
        public Variable(StringBuffer r) { stringBuffer = r; }
        /**
         * The File and InputStream constructors read the whole content into byteArray at once and
         * pass on any IOException.
         */
        public Variable(File file) throws IOException { byteArray = IOUtility.fileToByteArray(file); }
        public Variable(InputStream in) throws IOException { byteArray = IOUtility.inputStreamToByteArray(in); }
        public Variable(UTLF u) { utlf = u; }
        public Variable(USS u) { uss = u; }

        public void setUTLF(UTLF u) { utlf = u; }
        public UTLF getUTLF() { return utlf; }
        public void setUTLF2(UTLF u) { utlf2 = u; }
        public UTLF getUTLF2() { return utlf2; }
        public void setUSS(USS u) { uss = u; }
        public USS getUSS() { return uss; }

        public void setByteArray(byte[] ba) { byteArray = ba; }
        public byte[] getByteArray() { return byteArray; }
        public void setByteArray2(byte[] ba) { byteArray2 = ba; }
        public byte[] getByteArray2() { return byteArray2; }
        public void setStringBuffer(StringBuffer r) { stringBuffer = r; }
        public StringBuffer getStringBuffer() { return stringBuffer; }
        public void setStringBuffer2(StringBuffer r) { stringBuffer2 = r; }
        public StringBuffer getStringBuffer2() { return stringBuffer2; }
        public void setLong(long ts) { v_long = ts; }
        public long getLong() { return v_long; }
        public void setLong2(long ts) { v_long2 = ts; }
        public long getLong2() { return v_long2; }
        public void setBoolean(boolean v) { v_boolean = v; }
        public boolean getBoolean() { return v_boolean; }

        @Override
        public void clear() {
            super.clear();
            utlf2 = null;
            utlf = null;
            byteArray2 = null;
            byteArray = null;
            stringBuffer2 = null;
            stringBuffer = null;
            v_long2 = 0l;
            v_long = 0l;
        }

        @Override
        public void shrink() {
            super.shrink();
            if (stringBuffer != null) stringBuffer.trimToSize();
            if (stringBuffer2 != null) stringBuffer2.trimToSize();
        }
    }

}
