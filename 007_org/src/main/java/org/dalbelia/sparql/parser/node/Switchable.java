/*
 * Lets a node accept a Switch visitor through a single apply call.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public interface Switchable
{

    void apply(Switch sw);
}
