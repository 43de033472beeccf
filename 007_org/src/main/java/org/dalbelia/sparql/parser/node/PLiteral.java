/*
 * Common abstract base type for every literal syntax-tree variant here.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PLiteral extends Node
{

    public PLiteral()
    {
    }
}
