/*
 * Holds a string enumeration value for the given schema type, leaving storage and checking to the
 * XMLBeans enumeration holder it extends.
 */
package org.etsi.uri.x01903.v13.impl;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.JavaStringEnumerationHolderEx;
import org.etsi.uri.x01903.v13.QualifierType;

/**
 * An XML schema enumeration value.
 */
public class QualifierTypeImpl extends JavaStringEnumerationHolderEx
        implements QualifierType {

    /**
     * The public constructor fixes the holder's flag to false; the protected one lets subclasses
     * choose it.
     */
    public QualifierTypeImpl(final SchemaType sType) {
        super(sType, false);
    }

    protected QualifierTypeImpl(final SchemaType sType, final boolean b) {
        super(sType, b);
    }
}
