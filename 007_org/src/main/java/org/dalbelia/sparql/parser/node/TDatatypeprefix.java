/*
 * Fixed-text "^^" token with optional line and position; its text cannot change after
 * construction.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class TDatatypeprefix extends Token
{
    public TDatatypeprefix()
    {
        // The overridden setText below always throws, so the constructor must call the superclass
        // version.
        super.setText("^^");
    }

    public TDatatypeprefix(int line, int pos)
    {
        super.setText("^^");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
      // Only line and position are copied; the text is fixed anyway.
      return new TDatatypeprefix(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTDatatypeprefix(this);
    }

    public void setText(@SuppressWarnings("unused") String text)
    {
        throw new RuntimeException("Cannot change TDatatypeprefix text.");
    }
}
