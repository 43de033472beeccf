/*
 * Parse-tree node with one child slot, a PBlockOfTriples, kept in step with that child's parent
 * link. The constructor and replaceChild both go through setBlockOfTriples, which detaches the old
 * child and pulls the new one out of any former parent; apply hands the node to an Analysis
 * visitor.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class ABlockOfTriplesFilteredBasicGraphPattern extends PFilteredBasicGraphPattern {
    private PBlockOfTriples blockOfTriples;

    public ABlockOfTriplesFilteredBasicGraphPattern() {
    }

    public ABlockOfTriplesFilteredBasicGraphPattern(final PBlockOfTriples _blockoftriples) {
        setBlockOfTriples(_blockoftriples);
    }

    /**
     * Passes what cloneNode returns for the child to the constructor, so the setter makes the copy
     * its parent.
     */
    public Object clone() {
        return new ABlockOfTriplesFilteredBasicGraphPattern(cloneNode(this.blockOfTriples));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseABlockOfTriplesFilteredBasicGraphPattern(this);
    }

    public PBlockOfTriples getBlockOfTriples() {
        return this.blockOfTriples;
    }

    /**
     * Setting the current child again works: its parent is cleared first, so the removeChild
     * branch is skipped and the link is restored.
     */
    public void setBlockOfTriples(final PBlockOfTriples node) {
        if (this.blockOfTriples != null) {
            this.blockOfTriples.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.blockOfTriples = node;
    }

    public String toString() {
        return "" + toString(this.blockOfTriples);
    }

    /**
     * Matches by identity and only nulls the field; the child's own parent link is left as it is.
     */
    void removeChild(final Node child) {
        if (this.blockOfTriples == child) {
            this.blockOfTriples = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.blockOfTriples == oldChild) {
            setBlockOfTriples((PBlockOfTriples) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
