/*
 * Common abstract base type for every prefix declaration syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PPrefixdecl extends Node
{

    public PPrefixdecl()
    {
    }
}
