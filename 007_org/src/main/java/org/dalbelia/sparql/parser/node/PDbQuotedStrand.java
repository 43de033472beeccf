/*
 * Common abstract base type for every double-quoted strand syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PDbQuotedStrand extends Node
{

    public PDbQuotedStrand()
    {
    }
}
