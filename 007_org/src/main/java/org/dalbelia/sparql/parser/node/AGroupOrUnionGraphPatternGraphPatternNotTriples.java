/*
 * Wraps one PGroupOrUnionGraphPattern as a PGraphPatternNotTriples alternative, keeping the
 * child's parent link in step through its setter and handing itself to an Analysis visitor in
 * apply.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AGroupOrUnionGraphPatternGraphPatternNotTriples extends PGraphPatternNotTriples {
    private PGroupOrUnionGraphPattern groupOrUnionGraphPattern;

    public AGroupOrUnionGraphPatternGraphPatternNotTriples() {
    }

    public AGroupOrUnionGraphPatternGraphPatternNotTriples(final PGroupOrUnionGraphPattern _groupoinunionggraphpattern) {
        setGroupOrUnionGraphPattern(_groupoinunionggraphpattern);
    }

    /**
     * The copy is built through the constructor, so the setter makes it the parent of what
     * cloneNode returns for the child.
     */
    public Object clone() {
        return new AGroupOrUnionGraphPatternGraphPatternNotTriples(cloneNode(this.groupOrUnionGraphPattern));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseAGroupOrUnionGraphPatternGraphPatternNotTriples(this);
    }

    public PGroupOrUnionGraphPattern getGroupOrUnionGraphPattern() {
        return this.groupOrUnionGraphPattern;
    }

    /**
     * Steps run in a fixed order: unlink the old child, remove the new one from its former parent,
     * link it here, then store it; null empties the slot.
     */
    public void setGroupOrUnionGraphPattern(final PGroupOrUnionGraphPattern node) {
        if (this.groupOrUnionGraphPattern != null) {
            this.groupOrUnionGraphPattern.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.groupOrUnionGraphPattern = node;
    }

    public String toString() {
        return "" + toString(this.groupOrUnionGraphPattern);
    }

    void removeChild(final Node child) {
        if (this.groupOrUnionGraphPattern == child) {
            this.groupOrUnionGraphPattern = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Only the current child is replaced; the setter does the unlinking, and any other node throws
     * RuntimeException.
     */
    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.groupOrUnionGraphPattern == oldChild) {
            setGroupOrUnionGraphPattern((PGroupOrUnionGraphPattern) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
