/*
 * Common abstract base type for every variable syntax-tree variant here.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PVariable extends Node
{

    public PVariable()
    {
    }
}
