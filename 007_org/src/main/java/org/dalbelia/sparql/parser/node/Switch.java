/*
 * Empty marker type passed to apply; nodes here cast it to Analysis.
 */
package org.dalbelia.sparql.parser.node;

@SuppressWarnings("all")
public interface Switch
{

}
