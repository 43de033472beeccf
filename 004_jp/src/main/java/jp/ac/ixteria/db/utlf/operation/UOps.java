package jp.ac.ixteria.db.utlf.operation;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.rmi.GridOps;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;

/**
 * UTLF Operations (UOps).
 *
 */
public class UOps implements GridOps<UOp.Variable>, Serializable {
    /**
     * Names for the return values of an operation: Continue keeps the chain running, and Stop ends
     * it.
     */
    protected static final boolean Continue = true;
    protected static final boolean Stop = false;

    UOp.Variable var;

    List<UOp> operations = new ArrayList<>();

    /**
     * UTLF Operations.
     *
     * @param v Operation variable
     * @param ops Operations
     */
    public UOps(UOp.Variable v, UOp... ops) {
        var = v;
        for (UOp op : ops) {
            operations.add(op);
        }
        // Trimmed on construction, so the variable carries no spare buffer capacity when this
        // object is serialized.
        var.shrink();
    }

    /**
     * UTLF Operations.
     *
     * @param v Operation variable
     * @param ops Operations
     */
    public UOps(UOp.Variable v, List<UOp> ops) {
        var = v;
        // The list is copied, so later changes to the caller's list do not affect this chain.
        operations = new ArrayList<>(ops);
        var.shrink();
    }

    /**
     * UTLF Operations.
     *
     * @param ops Operations
     */
    public UOps(UOp... ops) {
        this(new UOp.Variable(), ops);
    }

    /**
     * UTLF Operations.
     *
     * @param ops Operations
     */
    public UOps(List<UOp> ops) {
        this(new UOp.Variable(), ops);
    }

    /**
     * Add UOps operations.
     *
     * @param ops operations
     * @return OK
     */
    public boolean addOp(UOp... ops) {
        for (UOp op : ops) {
            operations.add(op);
        }
        return true;
    }

    /**
     * Add UOps operations.
     *
     * @param ops operations
     * @return OK
     */
    public boolean addOp(List<UOp> ops) {
        operations.addAll(ops);
        return true;
    }

    /**
     * Execute operation
     */
    @Override
    public UOp.Variable execute(PrintWriter err) throws Exception {
        return doOperations(err);
    }

    /**
     * Execute operation
     */
    @Override
    public UOp.Variable doOperations(PrintWriter err) throws RMGridException {
        try {
            for (UOp op : operations) {
                // Null entries are skipped. A false return stops the remaining operations without
                // marking an error.
                if (op != null && !op.doOperation(var, err)) {
                    break;
                }
            }
            // This is not reached when an exception is thrown, so a failed run returns no trimmed
            // variable.
            var.shrink();
        } catch (UTLFException ex) {
            // The error flag is set before rethrowing, so the variable held by this object records
            // the failure.
            var.setError(true);
            throw new RMGridException(ex);
        }
        return var;
    }

    /**
     * Clear RDF UTF8 from operation data.
     *
     * @param var operation data.
     * @param err error
     * @return OK
     */
    public static boolean uop_ClearRDFUTF8(UOp.Variable var, PrintWriter err) {
        var.rdfutf8 = null;
        return true;
    }

    /**
     * Clear RDF from operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_ClearRDF(UOp.Variable var, PrintWriter err) {
        var.rdf = null;
        return true;
    }

    /**
     * Clear UTLF from operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_ClearUTLF(UOp.Variable var, PrintWriter err) {
        var.utlf = null;
        return true;
    }

    /**
     * Clear UTLF2 from operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_ClearUTLF2(UOp.Variable var, PrintWriter err) {
        var.utlf2 = null;
        return true;
    }

    private static UTLF rdf_to_utlf(StringBuffer rdf, int option) throws UTLFException {
        try (Reader reader = new StringReader(rdf.toString())) {
            return new UTLF(reader, option);
        } catch (IOException ex) {
            throw new UTLFException(ex);
        }
    }

    private static UTLF rdfutf8_to_utlf(byte[] utf8, int option) throws UTLFException {
        try (Reader reader = IOUtility.openReader(utf8)) {
            return new UTLF(reader, option);
        } catch (IOException ex) {
            throw new UTLFException(ex);
        }
    }

    /**
     * Convert RDF UTF-8 binary data to RDF.
     *
     * @param var operation data
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_RDFUTF8toRDF(UOp.Variable var, PrintWriter err) throws UTLFException {
        // Returns false, which stops the chain, when there are no bytes to convert.
        if (var.rdfutf8 == null)
            return false;
        var.rdf = IOUtility.byteArrayToBuffer(var.rdfutf8);
        return (var.rdf != null);
    }

    /**
     * Convert RDF to RDF UTF-8 binary data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_RDFtoRDFUTF8(UOp.Variable var, PrintWriter err) throws UTLFException {
        if (var.rdf == null)
            return false;
        var.rdfutf8 = IOUtility.bufferToByteArray(var.rdf);
        return (var.rdfutf8 != null);
    }

    /**
     * Read UTLF from URL and set UTLF in operation data.
     *
     * @param var operation data
     * @param url UTLF URL
     * @param option UTLF option
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_URLtoUTLF(UOp.Variable var, URL url, int option, PrintWriter err)
            throws UTLFException {
        try {
            // An I/O failure is printed to err and stops the chain instead of throwing.
            var.utlf = new UTLF(url, option);
            return true;
        } catch (IOException ex) {
            err.println(ex);
            return false;
        }
    }

    /**
     * Read UTLF from URL and set UTLF in operation data.
     *
     * @param var operation data
     * @param url UTLF URL
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_URLtoUTLF(UOp.Variable var, URL url, PrintWriter err) throws UTLFException {
        return uop_URLtoUTLF(var, url, 0, err);
    }

    /**
     * Convert RDF to UTLF and set UTLF in operation data.
     *
     * @param var operation data
     * @param option UTLF option
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_RDFtoUTLF(UOp.Variable var, int option, PrintWriter err) throws UTLFException {
        // There is no null check here: var.rdf must already be set by an earlier step.
        var.utlf = rdf_to_utlf(var.rdf, option);
        return true;
    }

    /**
     * Convert RDF to UTLF and set UTLF in operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_RDFtoUTLF(UOp.Variable var, PrintWriter err) throws UTLFException {
        return uop_RDFtoUTLF(var, 0, err);
    }

    /**
     * Convert RDF UTF-8 binary data to UTLF and set UTLF in operation data.
     *
     * @param var operation data
     * @param option UTLF option
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_RDFUTF8toUTLF(UOp.Variable var, int option, PrintWriter err) throws UTLFException {
        // There is no null check here: var.rdfutf8 must already be set by an earlier step.
        var.utlf = rdfutf8_to_utlf(var.rdfutf8, option);
        return true;
    }

    /**
     * Convert RDF UTF-8 binary data to UTLF and set UTLF in operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_RDFUTF8toUTLF(UOp.Variable var, PrintWriter err) throws UTLFException {
        return uop_RDFUTF8toUTLF(var, 0, err);
    }

    /**
     * Normalize UTLF.
     *
     * @param var operation data
     * @param option normalize option
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_NormalizeUTLF(UOp.Variable var, int option, PrintWriter err) throws UTLFException {
        // Only the low four bits of the option are used. For example, option 0x30 has no low bits
        // set, so it leaves the UTLF unchanged.
        if ((option & 0x0f) == 0)
            return true;
        var.utlf = UTLFFactory.normalize(var.utlf, option & 0x0f);
        return true;
    }

    /**
     * Convert UTLF to RDF and set RDF in operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_UTLFtoRDF(UOp.Variable var, PrintWriter err) throws UTLFException {
        try {
            StringWriter sw = new StringWriter();
            // var.utlf must be set before this step, because it is not checked for null.
            var.utlf.write(sw);
            sw.close();
            // The text is copied into a StringBuffer, which is then trimmed by shrink.
            var.rdf = new StringBuffer(sw.getBuffer());
            var.shrink();
            return true;
        } catch (IOException ex) {
            err.println(ex);
            return false;
        }
    }

    /**
     * Convert UTLF to RDF UTF-8 binary data and set RDF UTF-8 binary data in operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_UTLFtoRDFUTF8(UOp.Variable var, PrintWriter err) throws UTLFException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, IOUtility.CS_UTF8), 8192);
            var.utlf.write(writer);
            // Closing the writer flushes both the buffered writer and the encoder; the bytes are
            // complete only after this.
            writer.close();
            var.rdfutf8 = out.toByteArray();
            return true;
        } catch (IOException ex) {
            err.println(ex);
            return false;
        }
    }

    /**
     * Check equivalence between UTLF1 and UTLF2 and set into boolean in operation data.
     *
     * @param var operation data
     * @param option UTLF option
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_CheckEquivalence(UOp.Variable var, int option, PrintWriter err) throws UTLFException {
        if (var.utlf != null && var.utlf2 != null) {
            // Two null UTLFs count as equivalent, and exactly one null counts as different.
            var.v_boolean = var.utlf.equivalentTo(var.utlf2, option);
        } else if (var.utlf == null && var.utlf2 == null) {
            var.v_boolean = true;
        } else {
            var.v_boolean = false;
        }
        return true;
    }

    /**
     * Duplicate the UTLF1 into UTLF2.
     *
     * @param var operation data
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_Duplicate(UOp.Variable var, PrintWriter err) throws UTLFException {
        // var.utlf must be set before this step, because it is not checked for null.
        var.utlf2 = var.utlf.duplicate();
        return true;
    }

    /**
     * Overwrite ID into UTLF with the ID.
     *
     * @param var operation data
     * @param utlfId an UTLF ID to be overwritten
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_SetID(UOp.Variable var, UTLFId utlfId, PrintWriter err) throws UTLFException {
        if (utlfId != null && var.utlf != null) {
            var.utlf.setID(utlfId);
        }
        return true;
    }

    /**
     * Remove all content of the UTLF1 in operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_RemoveContent(UOp.Variable var, PrintWriter err) {
        if (var.utlf != null) {
            var.utlf.removeContent();
        }
        return true;
    }

    /**
     * Remove all content of the UTLF2 in operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_RemoveContent2(UOp.Variable var, PrintWriter err) {
        if (var.utlf2 != null) {
            var.utlf2.removeContent();
        }
        return true;
    }

    /**
     * Swap UTLF1 and UTLF2 in operation data.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_SwapUTLF(UOp.Variable var, PrintWriter err) {
        // The swap also works when either slot is null.
        UTLF t = var.utlf;
        var.utlf = var.utlf2;
        var.utlf2 = t;
        return true;
    }

    /**
     * Confirm that an UTLF1 in operation data exists.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_UTLFIsValid(UOp.Variable var, PrintWriter err) {
        var.setBoolean(var.utlf != null);
        return true;
    }

    /**
     * Confirm that an UTLF2 in operation data exists.
     *
     * @param var operation data
     * @param err error
     * @return OK
     */
    public static boolean uop_UTLF2IsValid(UOp.Variable var, PrintWriter err) {
        var.setBoolean(var.utlf2 != null);
        return true;
    }

    /**
     * Set date into UTLF
     * @param var operation data
     * @param dateTime date-time
     * @param err error output
     * @return OK
     * @throws UTLFException UTLF error
     * @see UTLF#setDate(java.time.ZonedDateTime)
     */
    public static boolean uop_SetDate(UOp.Variable var,ZonedDateTime dateTime,PrintWriter err) throws UTLFException {
    	// A null date or a null UTLF leaves the data unchanged and still continues the chain.
    	if( dateTime != null && var.utlf != null ) var.utlf.setDate(dateTime);
        return true;
    }
    
    /**
     * This consumes the first key from keys and nests the remaining keys one level deeper per key.
     * For example, keys [a, b] map on a, then re-map each a-group on b. The caller must pass a
     * list it owns.
     */
    private static UDict enDict(UArray array, List<UPath> keys, boolean uni) throws UTLFException {
        if (keys.isEmpty())
            return null;
        UPath key = keys.remove(0);
        UDict dict = array.enDict(key, uni);
        if (!keys.isEmpty()) {
            for (String kn : new ArrayList<String>(dict.getKeySet())) {
                // Each recursive call gets its own copy of the remaining keys, because the
                // recursion removes entries from the list it receives.
                dict.putObject(kn, enDict(new UArray(dict.getObjectList(UObject.class, kn)), new ArrayList<UPath>(keys), uni));
            }
        }
        return dict;
    }

    /**
     * UTLF content mapping using key.
     *
     * @param var operation data
     * @param enDictKeys 1-n paths to key
     * @param unique unique
     * @param err error
     * @return OK
     * @throws UTLFException UTLF error
     */
    public static boolean uop_EnDict(UOp.Variable var, List<UPath> enDictKeys, boolean unique, PrintWriter err)
            throws UTLFException {
        if (enDictKeys == null || enDictKeys.isEmpty())
            return true;

        UArray array = new UArray(var.utlf.getObjectList());
        // The constructor never returns null, so this test never triggers. var.utlf must be
        // non-null.
        if (array == null)
            return false;
        UDict dict = enDict(array, new ArrayList<UPath>(enDictKeys), unique);
        var.utlf.setContentDict(dict);

        return true;
    }

    /**
     * Single-argument operation body. Its argument is bound when the operation is built, so the
     * whole operation can be serialized.
     */
    public static interface UOp1Spi<U> extends Serializable {
        boolean _doOperation(UOp.Variable var, U arg1, PrintWriter err) throws UTLFException;
    }

    static class UOp1<U> implements UOp, Serializable {
        UOp1Spi<U> spi;
        U arg1;

        UOp1(UOp1Spi<U> s, U a1) {
            spi = s;
            arg1 = a1;
        }

        @Override
        public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
            return spi._doOperation(var, arg1, err);
        }
    }

    /**
     * Binds arg1 to spi. Both must be serializable for the operation to be sent through the grid.
     */
    public static <U> UOp createOp(UOp1Spi<U> spi, U arg1) {
        return new UOp1<U>(spi, arg1);
    }

    public static interface UOp2Spi<U, V> extends Serializable {
        boolean _doOperation(UOp.Variable var, U arg1, V arg2, PrintWriter err) throws UTLFException;
    }

    static class UOp2<U, V> implements UOp, Serializable {
        UOp2Spi<U, V> spi;
        U arg1;
        V arg2;

        UOp2(UOp2Spi<U, V> s, U a1, V a2) {
            spi = s;
            arg1 = a1;
            arg2 = a2;
        }

        @Override
        public boolean doOperation(Variable var, PrintWriter err) throws UTLFException {
            return spi._doOperation(var, arg1, arg2, err);
        }
    }

    /**
     * Binds arg1 and arg2 to spi. All of them must be serializable for the operation to be sent
     * through the grid.
     */
    public static <U, V> UOp createOp(UOp2Spi<U, V> spi, U arg1, V arg2) {
        return new UOp2<U, V>(spi, arg1, arg2);
    }

}
