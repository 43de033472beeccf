/*
 * Common abstract base type for every union graph pattern variant here.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PUnionGraphPattern extends Node
{

    public PUnionGraphPattern()
    {
    }
}
