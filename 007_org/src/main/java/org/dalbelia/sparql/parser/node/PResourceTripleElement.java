/*
 * Common abstract base type for resource triple element syntax-tree variants.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PResourceTripleElement extends Node
{

    public PResourceTripleElement()
    {
    }
}
