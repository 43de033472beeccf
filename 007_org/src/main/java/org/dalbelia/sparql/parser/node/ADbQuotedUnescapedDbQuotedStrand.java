/*
 * Strand node with one TDbqtext token child; the constructor, clone and replaceChild all route
 * through setDbqtext, which owns the parent bookkeeping.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class ADbQuotedUnescapedDbQuotedStrand extends PDbQuotedStrand {
    private TDbqtext dbqtext;

    public ADbQuotedUnescapedDbQuotedStrand() {
    }

    public ADbQuotedUnescapedDbQuotedStrand(final TDbqtext _dbqtext) {
        setDbqtext(_dbqtext);
    }

    public Object clone() {
        return new ADbQuotedUnescapedDbQuotedStrand(cloneNode(this.dbqtext));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseADbQuotedUnescapedDbQuotedStrand(this);
    }

    public TDbqtext getDbqtext() {
        return this.dbqtext;
    }

    /**
     * A node has one parent at a time here: if the incoming token already sits elsewhere, that
     * parent's removeChild empties its slot before this node claims it.
     */
    public void setDbqtext(final TDbqtext node) {
        if (this.dbqtext != null) {
            this.dbqtext.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.dbqtext = node;
    }

    public String toString() {
        return "" + toString(this.dbqtext);
    }

    /**
     * Identity match only; passing null while the slot is empty matches and returns quietly, while
     * any other non-child throws.
     */
    void removeChild(final Node child) {
        if (this.dbqtext == child) {
            this.dbqtext = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.dbqtext == oldChild) {
            setDbqtext((TDbqtext) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
