/*
 * Fixed-text ";" token with optional line and position; its text can never be reassigned.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class TTerminator extends Token
{
    public TTerminator()
    {
        // Bypasses the local setText override, which would otherwise throw even during
        // construction.
        super.setText(";");
    }

    public TTerminator(int line, int pos)
    {
        super.setText(";");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
      // Only the position data is copied; the new token's text is ";" again.
      return new TTerminator(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTTerminator(this);
    }

    public void setText(@SuppressWarnings("unused") String text)
    {
        throw new RuntimeException("Cannot change TTerminator text.");
    }
}
