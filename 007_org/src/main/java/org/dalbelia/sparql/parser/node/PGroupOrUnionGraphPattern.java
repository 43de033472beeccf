/*
 * Common abstract base type for group-or-union graph pattern tree variants.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PGroupOrUnionGraphPattern extends Node
{

    public PGroupOrUnionGraphPattern()
    {
    }
}
