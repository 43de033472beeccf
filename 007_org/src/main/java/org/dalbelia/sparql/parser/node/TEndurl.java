/*
 * Fixed-text ">" token with optional line and position; any later setText call throws.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class TEndurl extends Token
{
    public TEndurl()
    {
        // The text is set through the superclass because the override below rejects every change.
        super.setText(">");
    }

    public TEndurl(int line, int pos)
    {
        super.setText(">");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
      // The copy gets the same line and position and the same fixed ">" text.
      return new TEndurl(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTEndurl(this);
    }

    public void setText(@SuppressWarnings("unused") String text)
    {
        throw new RuntimeException("Cannot change TEndurl text.");
    }
}
