/*
 * Common abstract base type for graph-pattern-not-triples syntax-tree variants.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PGraphPatternNotTriples extends Node
{

    public PGraphPatternNotTriples()
    {
    }
}
