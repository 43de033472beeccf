/*
 * Pairs an integer state number with a raw list of nodes; both fields are mutable.
 */
package org.dalbelia.sparql.parser.parser;

import java.util.ArrayList;

final class State
{
    int state;
    ArrayList nodes;

    State(int state,
        ArrayList nodes)
    {
        this.state = state;
        this.nodes = nodes;
    }
}
