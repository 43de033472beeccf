/*
 * Common abstract base type for filtered basic graph pattern syntax-tree variants.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PFilteredBasicGraphPattern extends Node
{

    public PFilteredBasicGraphPattern()
    {
    }
}
