/*
 * Common abstract base type for every datatype syntax-tree variant.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public abstract class PDatatype extends Node
{

    public PDatatype()
    {
    }
}
