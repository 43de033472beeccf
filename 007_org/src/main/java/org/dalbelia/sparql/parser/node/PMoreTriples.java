/*
 * Common abstract base type for every more-triples syntax-tree variant here.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PMoreTriples extends Node
{

    public PMoreTriples()
    {
    }
}
