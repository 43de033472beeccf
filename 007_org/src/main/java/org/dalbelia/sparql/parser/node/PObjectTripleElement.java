/*
 * Common abstract base type for object triple element syntax-tree variants.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PObjectTripleElement extends Node
{

    public PObjectTripleElement()
    {
    }
}
