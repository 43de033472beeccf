/*
 * Common abstract base type for every quoted strand syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PQuotedStrand extends Node
{

    public PQuotedStrand()
    {
    }
}
