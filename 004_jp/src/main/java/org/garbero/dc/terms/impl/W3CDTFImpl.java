/*
 * Models a union-typed date value that also carries an optional xml:lang attribute. It also
 * implements the XMLBeans year, year-month, date and date-time interfaces, so one object can be
 * handled through any of them. XmlUnionImpl handles the union value itself. The methods here only
 * manage the attribute. Each one locks the store's monitor and checks that the object is still
 * attached before it reads or changes the store.
 */
package org.garbero.dc.terms.impl;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlDate;
import org.apache.xmlbeans.XmlDateTime;
import org.apache.xmlbeans.XmlGYear;
import org.apache.xmlbeans.XmlGYearMonth;
import org.apache.xmlbeans.XmlLanguage;
import org.apache.xmlbeans.impl.values.XmlUnionImpl;
import org.garbero.dc.terms.W3CDTF;

/**
 * An XML type(http://garbero.org/dc/terms/W3CDTF).
 *
 * This is a union type.
 */
public class W3CDTFImpl extends XmlUnionImpl implements W3CDTF, XmlGYear,
        XmlGYearMonth, XmlDate, XmlDateTime {
    /**
     * This is the qualified name of the standard xml:lang attribute, and it is the single key that
     * every lang accessor below passes to the store.
     */
    private static final javax.xml.namespace.QName LANG$0 = new javax.xml.namespace.QName(
            "http://www.w3.org/XML/1998/namespace", "lang");

    /**
     * The public constructor always passes true to the union base; the protected one lets
     * subclasses choose the flag.
     */
    public W3CDTFImpl(final SchemaType sType) {
        super(sType, true);
    }

    protected W3CDTFImpl(final SchemaType sType, final boolean b) {
        super(sType, b);
    }

    @Override
    public java.lang.String getLang() {
        // Doing the lookup and the read under one lock stops another thread from removing the
        // attribute between the two steps.
        synchronized (monitor()) {
            check_orphaned();
            final SimpleValue target = null;
            final SimpleValue t = (SimpleValue) get_store().find_attribute_user(
                    LANG$0);
            // When the attribute is missing, this returns null rather than an empty string.
            if (t == null) return null;
            return t.getStringValue();
        }
    }

    @Override
    public XmlLanguage xgetLang() {
        synchronized (monitor()) {
            check_orphaned();
            final XmlLanguage target = null;
            // The typed view is the store's own attribute object, not a copy, and it is null when
            // the attribute is absent.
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
            // Find-or-add means that repeated calls update the single existing attribute instead
            // of adding duplicates.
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
            // Like setLang, except that the typed value is copied in with set.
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
            // After removal, isSetLang reports false until setLang or xsetLang adds the attribute
            // again.
            get_store().remove_attribute(LANG$0);
        }
    }
}
