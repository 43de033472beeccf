/*
 * Common abstract base type for every block-of-triples syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PBlockOfTriples extends Node
{

    public PBlockOfTriples()
    {
    }
}
