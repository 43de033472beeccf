/*
 * A syntax-tree node with two child slots: a union keyword token and a group graph pattern. Either
 * slot may be null. The setters keep parent links consistent in both directions. removeChild and
 * replaceChild find a slot by object identity, so other node classes in this package can detach or
 * swap these children.
 */
package org.dalbelia.sparql.parser.node;

import org.dalbelia.sparql.parser.analysis.Analysis;

public final class AUnionGraphPattern extends PUnionGraphPattern
{
    private TUnion _union_;
    private PGroupGraphPattern _groupGraphPattern_;

    public AUnionGraphPattern()
    {
    }

    public AUnionGraphPattern(
        TUnion _union_, 
        PGroupGraphPattern _groupGraphPattern_)
    {
        setUnion(_union_);

        setGroupGraphPattern(_groupGraphPattern_);

    }

    public Object clone()
    {
        // The constructor's setters give the copies their parent links, so the clone owns its
        // children.
        return new AUnionGraphPattern(
            (TUnion) cloneNode(_union_), 
            (PGroupGraphPattern) cloneNode(_groupGraphPattern_));
    }

    /**
     * A Switch that is not an Analysis makes this cast throw ClassCastException.
     */
    public void apply(Switch sw)
    {
        ((Analysis) sw).caseAUnionGraphPattern(this);
    }

    public TUnion getUnion()
    {
        return _union_;
    }

    public void setUnion(TUnion node)
    {
        // The outgoing child loses its parent link, and node leaves its previous parent before it
        // is adopted, so no two parents hold the same node.
        if(_union_ != null)
        {
            _union_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        _union_ = node;
    }

    public PGroupGraphPattern getGroupGraphPattern()
    {
        return _groupGraphPattern_;
    }

    public void setGroupGraphPattern(PGroupGraphPattern node)
    {
        if(_groupGraphPattern_ != null)
        {
            _groupGraphPattern_.parent(null);
        }

        if(node != null)
        {
            if(node.parent() != null)
            {
                node.parent().removeChild(node);
            }

            node.parent(this);
        }

        _groupGraphPattern_ = node;
    }

    public String toString()
    {
        // The leading empty string makes the + chain string concatenation.
        return ""
            + toString(_union_)
            + toString(_groupGraphPattern_);
    }

    void removeChild(Node child)
    {
        // This is only a slot clear: it does not reset the removed child's parent.
        if(_union_ == child)
        {
            _union_ = null;
            return;
        }

        if(_groupGraphPattern_ == child)
        {
            _groupGraphPattern_ = null;
            return;
        }

        throw new RuntimeException("Not a child.");
    }

    void replaceChild(Node oldChild, Node newChild)
    {
        if(_union_ == oldChild)
        {
            // A newChild of the wrong type fails the cast, and null simply empties the slot.
            setUnion((TUnion) newChild);
            return;
        }

        if(_groupGraphPattern_ == oldChild)
        {
            setGroupGraphPattern((PGroupGraphPattern) newChild);
            return;
        }

        throw new RuntimeException("Not a child.");
    }
}
