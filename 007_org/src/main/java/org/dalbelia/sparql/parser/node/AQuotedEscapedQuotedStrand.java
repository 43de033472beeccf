/*
 * Strand node wrapping one TQescapedtext token as its only child, with setQescapedtext handling
 * each parent-link change and apply dispatching to an Analysis visitor.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AQuotedEscapedQuotedStrand extends PQuotedStrand {
    private TQescapedtext qescapedtext;

    public AQuotedEscapedQuotedStrand() {
    }

    public AQuotedEscapedQuotedStrand(final TQescapedtext _qescapedtext) {
        setQescapedtext(_qescapedtext);
    }

    public Object clone() {
        return new AQuotedEscapedQuotedStrand(cloneNode(this.qescapedtext));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseAQuotedEscapedQuotedStrand(this);
    }

    public TQescapedtext getQescapedtext() {
        return this.qescapedtext;
    }

    /**
     * The previous token is unlinked first and the new one is taken from any former parent before
     * being linked here; null leaves the slot empty.
     */
    public void setQescapedtext(final TQescapedtext node) {
        if (this.qescapedtext != null) {
            this.qescapedtext.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.qescapedtext = node;
    }

    public String toString() {
        return "" + toString(this.qescapedtext);
    }

    void removeChild(final Node child) {
        if (this.qescapedtext == child) {
            this.qescapedtext = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Replacement goes through the setter; a non-matching oldChild throws RuntimeException and a
     * wrong-typed newChild fails the cast.
     */
    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.qescapedtext == oldChild) {
            setQescapedtext((TQescapedtext) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
