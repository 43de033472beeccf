/*
 * Parse-tree node holding a TDatatypeprefix token and a TResource token, each kept in step with
 * its parent link through its own setter. The constructor, clone and replaceChild all attach
 * children via those setters, and toString joins the prefix text before the resource text.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class ADatatype extends PDatatype {
    private TDatatypeprefix datatypeprefix;
    private TResource resource;

    public ADatatype() {
    }

    public ADatatype(final TDatatypeprefix _datatypeprefix, final TResource _resource) {
        setDatatypeprefix(_datatypeprefix);
        setResource(_resource);
    }

    public Object clone() {
        return new ADatatype(cloneNode(this.datatypeprefix), cloneNode(this.resource));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseADatatype(this);
    }

    public TDatatypeprefix getDatatypeprefix() {
        return this.datatypeprefix;
    }

    /**
     * Detaches the current prefix, takes the new one away from any earlier parent through that
     * parent's removeChild, then claims it; null just empties the slot.
     */
    public void setDatatypeprefix(final TDatatypeprefix node) {
        if (this.datatypeprefix != null) {
            this.datatypeprefix.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.datatypeprefix = node;
    }

    public TResource getResource() {
        return this.resource;
    }

    public void setResource(final TResource node) {
        if (this.resource != null) {
            this.resource.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.resource = node;
    }

    public String toString() {
        return "" + toString(this.datatypeprefix) + toString(this.resource);
    }

    /**
     * Tests the prefix slot before the resource slot by identity; only the field is cleared, not
     * the child's parent link, and a node in neither slot throws.
     */
    void removeChild(final Node child) {
        if (this.datatypeprefix == child) {
            this.datatypeprefix = null;
            return;
        }

        if (this.resource == child) {
            this.resource = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Replacing through the setters keeps parent links right; a newChild of the wrong token type
     * fails the cast with ClassCastException.
     */
    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.datatypeprefix == oldChild) {
            setDatatypeprefix((TDatatypeprefix) newChild);
            return;
        }

        if (this.resource == oldChild) {
            setResource((TResource) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
