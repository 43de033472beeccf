/*
 * Token whose text is always a single backslash character, with optional line and position. Its
 * text cannot be changed afterwards.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class TDbqescape extends Token
{
    public TDbqescape()
    {
        // The text is set through the superclass because this class's own setText always throws.
        super.setText("\\");
    }

    public TDbqescape(int line, int pos)
    {
        super.setText("\\");
        setLine(line);
        setPos(pos);
    }

    /**
     * The copy keeps line and position, and its constructor restores the fixed text.
     */
    public Object clone()
    {
      return new TDbqescape(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTDbqescape(this);
    }

    public void setText(@SuppressWarnings("unused") String text)
    {
        throw new RuntimeException("Cannot change TDbqescape text.");
    }
}
