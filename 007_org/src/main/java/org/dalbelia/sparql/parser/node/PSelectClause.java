/*
 * Common abstract base type for every select clause syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PSelectClause extends Node
{

    public PSelectClause()
    {
    }
}
