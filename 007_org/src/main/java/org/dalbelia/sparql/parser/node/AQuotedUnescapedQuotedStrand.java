/*
 * Strand node wrapping one TQtext token; attachment goes through setQtext, which keeps the token's
 * parent link pointing at this node.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AQuotedUnescapedQuotedStrand extends PQuotedStrand {
    private TQtext qtext;

    public AQuotedUnescapedQuotedStrand() {
    }

    public AQuotedUnescapedQuotedStrand(final TQtext _qtext) {
        setQtext(_qtext);
    }

    /**
     * Builds the copy through the constructor so the cloned token is linked to it by setQtext.
     */
    public Object clone() {
        return new AQuotedUnescapedQuotedStrand(cloneNode(this.qtext));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseAQuotedUnescapedQuotedStrand(this);
    }

    public TQtext getQtext() {
        return this.qtext;
    }

    /**
     * Detaches the old token before adopting the new one, so re-setting the same token keeps it
     * linked.
     */
    public void setQtext(final TQtext node) {
        if (this.qtext != null) {
            this.qtext.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.qtext = node;
    }

    public String toString() {
        return "" + toString(this.qtext);
    }

    /**
     * Compares by identity; null while the slot is empty matches and returns, while any other
     * non-child throws.
     */
    void removeChild(final Node child) {
        if (this.qtext == child) {
            this.qtext = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.qtext == oldChild) {
            setQtext((TQtext) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
