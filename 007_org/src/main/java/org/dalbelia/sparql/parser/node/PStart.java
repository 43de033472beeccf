/*
 * Common abstract base type for every start (root) syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PStart extends Node
{

    public PStart()
    {
    }
}
