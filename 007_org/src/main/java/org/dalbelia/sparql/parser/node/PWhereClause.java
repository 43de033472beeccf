/*
 * Common abstract base type for every where clause syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PWhereClause extends Node
{

    public PWhereClause()
    {
    }
}
