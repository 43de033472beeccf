/*
 * Wraps one POptionalGraphPattern as a PGraphPatternNotTriples alternative; the single child slot
 * is managed by setOptionalGraphPattern, which keeps parent links consistent for the constructor,
 * clone and replaceChild.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AOptionalGraphPatternGraphPatternNotTriples extends PGraphPatternNotTriples {
    private POptionalGraphPattern optionalGraphPattern;

    public AOptionalGraphPatternGraphPatternNotTriples() {
    }

    public AOptionalGraphPatternGraphPatternNotTriples(final POptionalGraphPattern _optionalgraphpattern) {
        setOptionalGraphPattern(_optionalgraphpattern);
    }

    public Object clone() {
        return new AOptionalGraphPatternGraphPatternNotTriples(cloneNode(this.optionalGraphPattern));
    }

    /**
     * The Switch must be an Analysis, since it is cast before
     * caseAOptionalGraphPatternGraphPatternNotTriples is called; otherwise ClassCastException is
     * thrown.
     */
    public void apply(final Switch sw) {
        ((Analysis) sw).caseAOptionalGraphPatternGraphPatternNotTriples(this);
    }

    public POptionalGraphPattern getOptionalGraphPattern() {
        return this.optionalGraphPattern;
    }

    /**
     * Moving a child here from another node first makes that node drop it through removeChild, so
     * its former parent no longer holds it.
     */
    public void setOptionalGraphPattern(final POptionalGraphPattern node) {
        if (this.optionalGraphPattern != null) {
            this.optionalGraphPattern.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.optionalGraphPattern = node;
    }

    public String toString() {
        return "" + toString(this.optionalGraphPattern);
    }

    /**
     * Clears the field only when child is the stored node itself; otherwise throws.
     */
    void removeChild(final Node child) {
        if (this.optionalGraphPattern == child) {
            this.optionalGraphPattern = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.optionalGraphPattern == oldChild) {
            setOptionalGraphPattern((POptionalGraphPattern) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
