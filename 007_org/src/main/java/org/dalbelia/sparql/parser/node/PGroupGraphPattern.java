/*
 * Common abstract base type for every group graph pattern node variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PGroupGraphPattern extends Node
{

    public PGroupGraphPattern()
    {
    }
}
