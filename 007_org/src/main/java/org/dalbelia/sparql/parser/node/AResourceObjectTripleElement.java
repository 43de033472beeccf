/*
 * PObjectTripleElement alternative holding one TResource token; its setter keeps the token's
 * parent link in step, and apply dispatches to an Analysis visitor.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AResourceObjectTripleElement extends PObjectTripleElement {
    private TResource resource;

    public AResourceObjectTripleElement() {
    }

    public AResourceObjectTripleElement(final TResource _resource) {
        setResource(_resource);
    }

    public Object clone() {
        return new AResourceObjectTripleElement(cloneNode(this.resource));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseAResourceObjectTripleElement(this);
    }

    public TResource getResource() {
        return this.resource;
    }

    /**
     * Assigning a TResource already held by another node makes that node drop it via removeChild
     * first, then links it here; null just empties the slot.
     */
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
        return "" + toString(this.resource);
    }

    void removeChild(final Node child) {
        if (this.resource == child) {
            this.resource = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Routes through setResource so the old token loses its parent; non-children throw
     * RuntimeException.
     */
    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.resource == oldChild) {
            setResource((TResource) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
