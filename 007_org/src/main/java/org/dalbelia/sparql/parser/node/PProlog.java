/*
 * Common abstract base type for every prolog syntax-tree variant here.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PProlog extends Node
{

    public PProlog()
    {
    }
}
