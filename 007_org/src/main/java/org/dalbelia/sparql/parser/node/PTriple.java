/*
 * Common abstract base type for every triple syntax-tree variant here.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PTriple extends Node
{

    public PTriple()
    {
    }
}
