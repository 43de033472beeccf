/*
 * A visitor that maps a token to a fixed integer. A caller applies a token to an instance, and the
 * matching case stores that token's number in index, where the caller then reads it. Each handled
 * token class gets a distinct value from 0 to 23, with EOF last. For example, visiting a TColon
 * sets index to 7, and visiting a TTerminator sets it to 6.
 */
package org.dalbelia.sparql.parser.parser;

import org.dalbelia.sparql.parser.analysis.AnalysisAdapter;
import org.dalbelia.sparql.parser.node.EOF;
import org.dalbelia.sparql.parser.node.TAsterisk;
import org.dalbelia.sparql.parser.node.TColon;
import org.dalbelia.sparql.parser.node.TDatatypeprefix;
import org.dalbelia.sparql.parser.node.TDbqescapedtext;
import org.dalbelia.sparql.parser.node.TDbqtext;
import org.dalbelia.sparql.parser.node.TDbquote;
import org.dalbelia.sparql.parser.node.TFloat;
import org.dalbelia.sparql.parser.node.TIdentifier;
import org.dalbelia.sparql.parser.node.TLpar;
import org.dalbelia.sparql.parser.node.TNumber;
import org.dalbelia.sparql.parser.node.TOptional;
import org.dalbelia.sparql.parser.node.TPeriod;
import org.dalbelia.sparql.parser.node.TPrefix;
import org.dalbelia.sparql.parser.node.TQescapedtext;
import org.dalbelia.sparql.parser.node.TQtext;
import org.dalbelia.sparql.parser.node.TQuote;
import org.dalbelia.sparql.parser.node.TResource;
import org.dalbelia.sparql.parser.node.TRpar;
import org.dalbelia.sparql.parser.node.TSelect;
import org.dalbelia.sparql.parser.node.TTerminator;
import org.dalbelia.sparql.parser.node.TUnion;
import org.dalbelia.sparql.parser.node.TVariableprefix;
import org.dalbelia.sparql.parser.node.TWhere;

class TokenIndex extends AnalysisAdapter
{
    /**
     * This class never resets index between visits, so a reused instance still holds the number
     * from the previous token until another case here overwrites it. No case here covers TUrl,
     * TEndurl, TQescape or TDbqescape, so none of those gets a number of its own from this class.
     */
    int index;

    /**
     * The node argument is never read; only the case chosen by dispatch matters, and it determines
     * the number.
     */
    public void caseTPrefix(@SuppressWarnings("unused") TPrefix node)
    {
        index = 0;
    }

    public void caseTSelect(@SuppressWarnings("unused") TSelect node)
    {
        index = 1;
    }

    public void caseTWhere(@SuppressWarnings("unused") TWhere node)
    {
        index = 2;
    }

    public void caseTUnion(@SuppressWarnings("unused") TUnion node)
    {
        index = 3;
    }

    public void caseTOptional(@SuppressWarnings("unused") TOptional node)
    {
        index = 4;
    }

    public void caseTIdentifier(@SuppressWarnings("unused") TIdentifier node)
    {
        index = 5;
    }

    public void caseTTerminator(@SuppressWarnings("unused") TTerminator node)
    {
        index = 6;
    }

    public void caseTColon(@SuppressWarnings("unused") TColon node)
    {
        index = 7;
    }

    public void caseTLpar(@SuppressWarnings("unused") TLpar node)
    {
        index = 8;
    }

    public void caseTRpar(@SuppressWarnings("unused") TRpar node)
    {
        index = 9;
    }

    /**
     * The "^^" datatype prefix token maps to 10.
     */
    public void caseTDatatypeprefix(@SuppressWarnings("unused") TDatatypeprefix node)
    {
        index = 10;
    }

    public void caseTVariableprefix(@SuppressWarnings("unused") TVariableprefix node)
    {
        index = 11;
    }

    public void caseTPeriod(@SuppressWarnings("unused") TPeriod node)
    {
        index = 12;
    }

    public void caseTNumber(@SuppressWarnings("unused") TNumber node)
    {
        index = 13;
    }

    public void caseTFloat(@SuppressWarnings("unused") TFloat node)
    {
        index = 14;
    }

    public void caseTAsterisk(@SuppressWarnings("unused") TAsterisk node)
    {
        index = 15;
    }

    public void caseTResource(@SuppressWarnings("unused") TResource node)
    {
        index = 16;
    }

    public void caseTQuote(@SuppressWarnings("unused") TQuote node)
    {
        index = 17;
    }

    /**
     * The three single-quote tokens take the consecutive values 17, 18 and 19.
     */
    public void caseTQtext(@SuppressWarnings("unused") TQtext node)
    {
        index = 18;
    }

    public void caseTQescapedtext(@SuppressWarnings("unused") TQescapedtext node)
    {
        index = 19;
    }

    /**
     * The three double-quote tokens take the consecutive values 20, 21 and 22, right after their
     * single-quote counterparts.
     */
    public void caseTDbquote(@SuppressWarnings("unused") TDbquote node)
    {
        index = 20;
    }

    public void caseTDbqtext(@SuppressWarnings("unused") TDbqtext node)
    {
        index = 21;
    }

    public void caseTDbqescapedtext(@SuppressWarnings("unused") TDbqescapedtext node)
    {
        index = 22;
    }

    /**
     * End of input takes the highest value, 23.
     */
    public void caseEOF(@SuppressWarnings("unused") EOF node)
    {
        index = 23;
    }
}
