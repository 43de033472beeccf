/*
 * Models a union-typed XML value that also carries an optional xml:lang attribute. The union value
 * itself is handled by XmlUnionImpl. The methods here only read, write, test or remove that one
 * attribute in the backing store. Each accessor locks the store's monitor and checks that the
 * object is still attached before it touches the store.
 */
package org.garbero.dc.terms.impl;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlLanguage;
import org.apache.xmlbeans.impl.values.XmlUnionImpl;
import org.garbero.dc.terms.DCMIType;

/**
 * An XML type(http://garbero.org/dc/terms/DCMIType).
 *
 * This is a union type.
 */
public class DCMITypeImpl extends XmlUnionImpl implements DCMIType,
        org.garbero.dc.dcmitype.DCMIType.Member {
    /**
     * This is the qualified name of the standard xml:lang attribute, and every lang accessor looks
     * the attribute up in the store under it.
     */
    private static final javax.xml.namespace.QName LANG$0 = new javax.xml.namespace.QName(
            "http://www.w3.org/XML/1998/namespace", "lang");

    /**
     * The public constructor always passes true to the union base; the protected one lets
     * subclasses pick the flag.
     */
    public DCMITypeImpl(final SchemaType sType) {
        super(sType, true);
    }

    protected DCMITypeImpl(final SchemaType sType, final boolean b) {
        super(sType, b);
    }

    @Override
    public java.lang.String getLang() {
        // Holding the monitor keeps the lookup and the read atomic against other threads using the
        // same store.
        synchronized (monitor()) {
            check_orphaned();
            final SimpleValue target = null;
            final SimpleValue t = (SimpleValue) get_store().find_attribute_user(
                    LANG$0);
            // An absent attribute yields null rather than an empty string, so callers can tell
            // "unset" from "set to empty".
            if (t == null) return null;
            return t.getStringValue();
        }
    }

    @Override
    public XmlLanguage xgetLang() {
        synchronized (monitor()) {
            check_orphaned();
            final XmlLanguage target = null;
            // This returns the store's live attribute object, so changes made through it act on
            // the document; the result is null when the attribute is absent.
            return (XmlLanguage) get_store().find_attribute_user(LANG$0);
        }
    }

    @Override
    public boolean isSetLang() {
        synchronized (monitor()) {
            check_orphaned();
            return get_store().find_attribute_user(LANG$0) != null;
        }
    }

    @Override
    public void setLang(final java.lang.String lang) {
        synchronized (monitor()) {
            check_orphaned();
            final SimpleValue target = null;
            SimpleValue t = (SimpleValue) get_store().find_attribute_user(
                    LANG$0);
            // The attribute is created on first write, so setLang works whether or not the
            // attribute was already present.
            if (t == null) {
                t = (SimpleValue) get_store().add_attribute_user(LANG$0);
            }
            t.setStringValue(lang);
        }
    }

    @Override
    public void xsetLang(final XmlLanguage lang) {
        synchronized (monitor()) {
            check_orphaned();
            final XmlLanguage target = null;
            // This mirrors setLang, but it copies a typed XmlLanguage value in through set instead
            // of a plain string.
            XmlLanguage t = (XmlLanguage) get_store().find_attribute_user(
                    LANG$0);
            if (t == null) {
                t = (XmlLanguage) get_store().add_attribute_user(LANG$0);
            }
            t.set(lang);
        }
    }

    @Override
    public void unsetLang() {
        synchronized (monitor()) {
            check_orphaned();
            // Removing the attribute makes isSetLang return false, and after that getLang and
            // xgetLang return null.
            get_store().remove_attribute(LANG$0);
        }
    }
}
