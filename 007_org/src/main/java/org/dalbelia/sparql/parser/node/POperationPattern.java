/*
 * Common abstract base type for every operation pattern syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class POperationPattern extends Node
{

    public POperationPattern()
    {
    }
}
