/*
 * Common abstract base type for every graph pattern syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PGraphPattern extends Node
{

    public PGraphPattern()
    {
    }
}
