/*
 * Fixed-text "<" token carrying an optional line and position; setText always throws.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class TUrl extends Token
{
    public TUrl()
    {
        // The superclass setter is needed here since this class's own override rejects all text.
        super.setText("<");
    }

    public TUrl(int line, int pos)
    {
        super.setText("<");
        setLine(line);
        setPos(pos);
    }

    public Object clone()
    {
      // The clone carries the same line and position.
      return new TUrl(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTUrl(this);
    }

    public void setText(@SuppressWarnings("unused") String text)
    {
        throw new RuntimeException("Cannot change TUrl text.");
    }
}
