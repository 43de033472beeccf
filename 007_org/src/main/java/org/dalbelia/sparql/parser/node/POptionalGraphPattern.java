/*
 * Common abstract base type for optional graph pattern syntax-tree variants.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class POptionalGraphPattern extends Node
{

    public POptionalGraphPattern()
    {
    }
}
