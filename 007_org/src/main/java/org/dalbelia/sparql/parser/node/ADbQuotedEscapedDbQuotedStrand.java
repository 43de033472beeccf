/*
 * Strand node wrapping one TDbqescapedtext token, its only child; the setter keeps the token's
 * parent link pointing here, and apply casts the Switch to Analysis, so any other Switch throws
 * ClassCastException.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class ADbQuotedEscapedDbQuotedStrand extends PDbQuotedStrand {
    private TDbqescapedtext dbqescapedtext;

    public ADbQuotedEscapedDbQuotedStrand() {
    }

    public ADbQuotedEscapedDbQuotedStrand(final TDbqescapedtext _dbqescapedtext) {
        setDbqescapedtext(_dbqescapedtext);
    }

    public Object clone() {
        return new ADbQuotedEscapedDbQuotedStrand(cloneNode(this.dbqescapedtext));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseADbQuotedEscapedDbQuotedStrand(this);
    }

    public TDbqescapedtext getDbqescapedtext() {
        return this.dbqescapedtext;
    }

    /**
     * Order matters: the old token is unlinked before the new one is taken from its former parent,
     * so passing the current token again leaves it attached.
     */
    public void setDbqescapedtext(final TDbqescapedtext node) {
        if (this.dbqescapedtext != null) {
            this.dbqescapedtext.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.dbqescapedtext = node;
    }

    public String toString() {
        return "" + toString(this.dbqescapedtext);
    }

    void removeChild(final Node child) {
        if (this.dbqescapedtext == child) {
            this.dbqescapedtext = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Goes through the setter rather than assigning the field, so the outgoing token loses its
     * parent.
     */
    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.dbqescapedtext == oldChild) {
            setDbqescapedtext((TDbqescapedtext) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
