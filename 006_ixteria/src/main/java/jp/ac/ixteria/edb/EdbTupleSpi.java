/*
 * Abstract base for pluggable tuple modules, following the same pattern as the table SPI.
 * registerTupleSpiModule adds a subclass to EdbObject's tuple SPI registry under an XN. getXN
 * reads the public static TUPLE_SPI_XML_XN field by reflection. The two newTuple overloads build
 * an instance either from an XML element or from its owning table, so a subclass needs the
 * matching constructor for each path used.
 */
package jp.ac.ixteria.edb;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

/**
 * The Service-Provider-Interface abstraction for EDB tuple.
 * 
 */
public abstract class EdbTupleSpi extends EdbTuple {

    /**
     * The registering method for EDB-Tuple SPI.
     * 
     * @param xn The XN for the tuple.
     * @param c The subclass(module) of EdbTupleSpi.
     */
    protected static void registerTupleSpiModule(String xn, Class<? extends EdbTupleSpi> c) {
	EdbObject.tupleSpiAdd(xn, c);
    }

    protected EdbTupleSpi(EDB ec, Element n) {
	super(ec, n);
    }

    protected EdbTupleSpi(EDB ec, EdbTable table) {
	super(ec, table);
    }

    static String getXN(Class<? extends EdbTupleSpi> c) {
	String xn = "";
	try {
	    // A missing or inaccessible field is printed to stderr and the initial value is returned
	    // instead.
	    xn = (String) c.getField("TUPLE_SPI_XML_XN").get(null);
	} catch (NoSuchFieldException | IllegalAccessException e) {
	    System.err.println(e);
	}
	return xn;
    }

    static EdbTuple newTuple(Class<? extends EdbTupleSpi> c, EDB ec, Element n) {
	try {
	    Constructor<? extends EdbTupleSpi> cons = c.getDeclaredConstructor(EDB.class, Element.class);
	    // The constructor is called without setAccessible, so ordinary Java access checks apply to
	    // it.
	    return cons.newInstance(ec, n);
	} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
		| IllegalArgumentException | InvocationTargetException ex) {
	    // Any reflection failure or constructor exception is traced and the caller gets null.
	    ec.trace(ex);
	    return null;
	}
    }

    static EdbTuple newTuple(Class<? extends EdbTupleSpi> c, EDB ec, EdbTable table) {
	try {
	    // This overload looks up the (EDB, EdbTable) constructor.
	    Constructor<? extends EdbTupleSpi> cons = c.getDeclaredConstructor(EDB.class, EdbTable.class);
	    return cons.newInstance(ec, table);
	} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
		| IllegalArgumentException | InvocationTargetException ex) {
	    ec.trace(ex);
	    return null;
	}
    }
}
