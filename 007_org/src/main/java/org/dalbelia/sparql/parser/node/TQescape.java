/*
 * Token whose text is always a single backslash character. It is a distinct class from TDbqescape,
 * which holds the same text.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class TQescape extends Token
{
    public TQescape()
    {
        // This goes through super because the local override always throws.
        super.setText("\\");
    }

    public TQescape(int line, int pos)
    {
        super.setText("\\");
        setLine(line);
        setPos(pos);
    }

    /**
     * Line and position carry over, and the constructor supplies the text again.
     */
    public Object clone()
    {
      return new TQescape(getLine(), getPos());
    }

    public void apply(Switch sw)
    {
        ((Analysis) sw).caseTQescape(this);
    }

    public void setText(@SuppressWarnings("unused") String text)
    {
        throw new RuntimeException("Cannot change TQescape text.");
    }
}
