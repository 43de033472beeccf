/*
 * Graph-pattern node with two child slots, a PFilteredBasicGraphPattern followed by a
 * POperationPattern. Each slot has a setter that unlinks the old child, detaches the new one from
 * any previous parent and points it here; the constructor, clone and replaceChild all reuse these
 * setters. removeChild and replaceChild locate a slot by identity and check the filtered pattern
 * first, and toString prints the two children in that same order.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AFilteredBasicGraphPatternGraphPattern extends PGraphPattern {
    private PFilteredBasicGraphPattern filteredBasicGraphPattern;
    private POperationPattern operationPattern;

    public AFilteredBasicGraphPatternGraphPattern() {
    }

    /**
     * Either argument may be null, which leaves that slot empty; the filtered pattern is attached
     * first.
     */
    public AFilteredBasicGraphPatternGraphPattern(final PFilteredBasicGraphPattern _filteredbasicgraphpattern,
                                                  final POperationPattern _operationpattern) {
        setFilteredBasicGraphPattern(_filteredbasicgraphpattern);
        setOperationPattern(_operationpattern);
    }

    public Object clone() {
        return new AFilteredBasicGraphPatternGraphPattern(cloneNode(this.filteredBasicGraphPattern),
                                                          cloneNode(this.operationPattern));
    }

    public void apply(final Switch sw) {
        ((Analysis) sw).caseAFilteredBasicGraphPatternGraphPattern(this);
    }

    public PFilteredBasicGraphPattern getFilteredBasicGraphPattern() {
        return this.filteredBasicGraphPattern;
    }

    /**
     * Example: if node currently belongs to another AFilteredBasicGraphPatternGraphPattern p,
     * p.removeChild(node) nulls p's slot, then node.parent(this) relinks it here.
     */
    public void setFilteredBasicGraphPattern(final PFilteredBasicGraphPattern node) {
        if (this.filteredBasicGraphPattern != null) {
            this.filteredBasicGraphPattern.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.filteredBasicGraphPattern = node;
    }

    public POperationPattern getOperationPattern() {
        return this.operationPattern;
    }

    public void setOperationPattern(final POperationPattern node) {
        if (this.operationPattern != null) {
            this.operationPattern.parent(null);
        }

        if (node != null) {
            if (node.parent() != null) {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        this.operationPattern = node;
    }

    public String toString() {
        return "" + toString(this.filteredBasicGraphPattern) + toString(this.operationPattern);
    }

    void removeChild(final Node child) {
        if (this.filteredBasicGraphPattern == child) {
            this.filteredBasicGraphPattern = null;
            return;
        }

        if (this.operationPattern == child) {
            this.operationPattern = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    /**
     * Example: when oldChild is the operation pattern, the first test fails, the second matches,
     * and setOperationPattern unlinks oldChild and adopts newChild; a newChild of the wrong type
     * throws ClassCastException.
     */
    void replaceChild(final Node oldChild, final Node newChild) {
        if (this.filteredBasicGraphPattern == oldChild) {
            setFilteredBasicGraphPattern((PFilteredBasicGraphPattern) newChild);
            return;
        }

        if (this.operationPattern == oldChild) {
            setOperationPattern((POperationPattern) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
