/*
 * Abstract base for pluggable table modules. A subclass registers its class under an XN through
 * registerTableSpiModule, which adds it to EdbObject's table SPI registry. getXN reads the
 * subclass's public static TABLE_SPI_XML_XN field by reflection. newTable builds an instance
 * through its (EDB, Element) constructor. The protected helpers let a module parse an XML string
 * with the EDB's parser, list child elements and create columns owned by the table.
 */
package jp.ac.ixteria.edb;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The Service-Provider-Interface abstraction for EDB table.
 * 
 */
public abstract class EdbTableSpi extends EdbTable {

    /**
     * The registering method for EDB-Table SPI.
     * 
     * @param xn The XN for the table.
     * @param c The subclass(module) of EdbTableSpi.
     */
    protected static void registerTableSpiModule(String xn, Class<? extends EdbTableSpi> c) {
	EdbObject.tableSpiAdd(xn, c);
    }

    protected EdbTableSpi(EDB ec, Element n) {
	super(ec, n);
    }

    static String getXN(Class<? extends EdbTableSpi> c) {
	String xn = "";
	try {
	    // get(null) reads the field as a static; if it is missing or inaccessible, the error is
	    // printed and the initial value is returned.
	    xn = (String) c.getField("TABLE_SPI_XML_XN").get(null);
	} catch (NoSuchFieldException | IllegalAccessException e) {
	    System.err.println(e);
	}
	return xn;
    }

    static EdbTable newTable(Class<? extends EdbTableSpi> c, EDB ec, Element n) {
	try {
	    Constructor<? extends EdbTableSpi> cons = c.getDeclaredConstructor(EDB.class, Element.class);
	    // Lets a protected or private constructor in the subclass be called from this package.
	    cons.setAccessible(true);
	    return cons.newInstance(ec, n);
	} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
		| IllegalArgumentException | InvocationTargetException ex) {
	    // Any reflection failure, including an exception thrown inside the constructor (wrapped as
	    // InvocationTargetException), is traced and yields null.
	    ec.trace(ex);
	    return null;
	}
    }

    /**
     * Parsing an XML string.
     * 
     * @param xml An XML string
     * @return The XML element node
     */
    protected Element parseXML(String xml) {
	try {
	    Document document = edb.getXMLParser().parse(new InputSource(new StringReader(xml)));
	    // A null document is treated as a failed parse and traced; exceptions from the parser end
	    // up in the catch below.
	    if (document == null) {
		edb.trace("parseXML: parse failed");
		return null;
	    }
	    return document.getDocumentElement();
	} catch (Exception ex) {
	    edb.trace(ex);
	    return null;
	}
    }

    protected List<Element> getElementNodeList(Element elem, String xn) {
	return EdbXML.getElementNodeList(elem, xn);
    }

    protected EdbColumn createColumn(EdbColumn sci, Element nci) {
	// sci is passed straight to EdbColumn; EdbTable's own constructor passes null here for columns
	// read directly under the table element.
	return new EdbColumn(this, sci, nci);
    }
}
