/*
 * Optional-pattern node holding a TOptional token and a PGroupGraphPattern, in that order. Both
 * setters follow the same steps: unlink the old child, detach the new one from any former parent,
 * link it here and store it. The constructor, clone and replaceChild go through those setters, and
 * toString prints the token before the group.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AOptionalGraphPattern extends POptionalGraphPattern {
    private TOptional optional;
    private PGroupGraphPattern groupGraphPattern;

    public AOptionalGraphPattern() {
    }

    public AOptionalGraphPattern(final TOptional _optional, final PGroupGraphPattern _groupgraphpattern) {
        setOptional(_optional);
        setGroupGraphPattern(_groupgraphpattern);
    }

    public Object clone() {
        return new AOptionalGraphPattern(cloneNode(this.optional), cloneNode(this.groupGraphPattern));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseAOptionalGraphPattern(this);
    }

    public TOptional getOptional() {
        return this.optional;
    }

    /**
     * Setting the token that is already here clears its parent then restores it, so the net effect
     * is unchanged.
     */
    public void setOptional(final TOptional node) {
        if (this.optional != null) {
            this.optional.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.optional = node;
    }

    public PGroupGraphPattern getGroupGraphPattern() {
        return this.groupGraphPattern;
    }

    public void setGroupGraphPattern(final PGroupGraphPattern node) {
        if (this.groupGraphPattern != null) {
            this.groupGraphPattern.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.groupGraphPattern = node;
    }

    public String toString() {
        return "" + toString(this.optional) + toString(this.groupGraphPattern);
    }

    /**
     * Checks the token slot before the group slot by identity and clears only the field, leaving
     * the child's parent link untouched.
     */
    void removeChild(final Node child) {
        if (this.optional == child) {
            this.optional = null;
            return;
        }

        if (this.groupGraphPattern == child) {
            this.groupGraphPattern = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Each match is routed through its setter so parent links stay consistent; a newChild of the
     * wrong type fails the cast.
     */
    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.optional == oldChild) {
            setOptional((TOptional) newChild);
            return;
        }

        if (this.groupGraphPattern == oldChild) {
            setGroupGraphPattern((PGroupGraphPattern) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
