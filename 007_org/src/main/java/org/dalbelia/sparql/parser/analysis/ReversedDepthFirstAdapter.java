/*
 * Walks a parsed query tree depth first, visiting each node's children in the reverse of the order
 * the node holds them, so the last child is seen first. Every node type has a case method that
 * calls its in hook, sends each present child through apply from last to first, and then calls its
 * out hook. Every in and out hook here forwards to defaultIn or defaultOut, and both are empty, so
 * a subclass acts on nodes by overriding hooks. List-valued children are copied and the copy
 * reversed, so the tree's own lists keep their order.
 */
package org.dalbelia.sparql.parser.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalbelia.sparql.parser.node.ABlockOfTriples;
import org.dalbelia.sparql.parser.node.ABlockOfTriplesFilteredBasicGraphPattern;
import org.dalbelia.sparql.parser.node.ADatatype;
import org.dalbelia.sparql.parser.node.ADbQuotedEscapedDbQuotedStrand;
import org.dalbelia.sparql.parser.node.ADbQuotedLiteralLiteral;
import org.dalbelia.sparql.parser.node.ADbQuotedUnescapedDbQuotedStrand;
import org.dalbelia.sparql.parser.node.AFilteredBasicGraphPatternGraphPattern;
import org.dalbelia.sparql.parser.node.AGroupGraphPattern;
import org.dalbelia.sparql.parser.node.AGroupOrUnionGraphPattern;
import org.dalbelia.sparql.parser.node.AGroupOrUnionGraphPatternGraphPatternNotTriples;
import org.dalbelia.sparql.parser.node.ALiteralObjectTripleElement;
import org.dalbelia.sparql.parser.node.AMoreTriples;
import org.dalbelia.sparql.parser.node.AOperationPattern;
import org.dalbelia.sparql.parser.node.AOptionalGraphPattern;
import org.dalbelia.sparql.parser.node.AOptionalGraphPatternGraphPatternNotTriples;
import org.dalbelia.sparql.parser.node.APrefixPrefixdecl;
import org.dalbelia.sparql.parser.node.APrefixdeclProlog;
import org.dalbelia.sparql.parser.node.AQnameObjectTripleElement;
import org.dalbelia.sparql.parser.node.AQnameResourceTripleElement;
import org.dalbelia.sparql.parser.node.AQueryStart;
import org.dalbelia.sparql.parser.node.AQuotedEscapedQuotedStrand;
import org.dalbelia.sparql.parser.node.AQuotedLiteralLiteral;
import org.dalbelia.sparql.parser.node.AQuotedUnescapedQuotedStrand;
import org.dalbelia.sparql.parser.node.AResourceObjectTripleElement;
import org.dalbelia.sparql.parser.node.AResourceResourceTripleElement;
import org.dalbelia.sparql.parser.node.ATriple;
import org.dalbelia.sparql.parser.node.AUnionGraphPattern;
import org.dalbelia.sparql.parser.node.AVariable;
import org.dalbelia.sparql.parser.node.AVariableListSelectClause;
import org.dalbelia.sparql.parser.node.AVariableObjectTripleElement;
import org.dalbelia.sparql.parser.node.AVariableResourceTripleElement;
import org.dalbelia.sparql.parser.node.AWhereClause;
import org.dalbelia.sparql.parser.node.AWildcardSelectClause;
import org.dalbelia.sparql.parser.node.Node;
import org.dalbelia.sparql.parser.node.PDbQuotedStrand;
import org.dalbelia.sparql.parser.node.PMoreTriples;
import org.dalbelia.sparql.parser.node.PPrefixdecl;
import org.dalbelia.sparql.parser.node.PQuotedStrand;
import org.dalbelia.sparql.parser.node.PUnionGraphPattern;
import org.dalbelia.sparql.parser.node.PVariable;
import org.dalbelia.sparql.parser.node.Start;

/**
 * Subclasses that override only in and out hooks keep the reversed walk; overriding a case method
 * replaces the walk below that node type, including the in and out calls it makes.
 */
public class ReversedDepthFirstAdapter extends AnalysisAdapter {
    /**
     * Runs once for the root before either of its children is visited; override this rather than
     * defaultIn to act on the root alone.
     */
    public void inStart(Start start) {
        defaultIn(start);
    }

    public void outStart(Start start) {
        defaultOut(start);
    }

    /**
     * Shared pre-order fallback behind every in hook in this class. Overriding it changes
     * behaviour for every node type whose own in hook a subclass leaves alone.
     */
    public void defaultIn(Node node) {
    }

    /**
     * Shared post-order fallback behind every out hook. By the time it runs for a node, the whole
     * subtree below that node has been visited.
     */
    public void defaultOut(Node node) {
    }

    @Override
    public void caseStart(Start node) {
        // The end-of-input child is visited before the query body, keeping the reversed order.
        // Neither getter is null-checked here, unlike the other case methods, so a Start must
        // carry both children or the apply call throws NullPointerException.
        inStart(node);
        node.getEOF().apply(this);
        node.getPStart().apply(this);
        outStart(node);
    }

    public void inAQueryStart(AQueryStart node) {
        defaultIn(node);
    }

    public void outAQueryStart(AQueryStart node) {
        defaultOut(node);
    }

    @Override
    public void caseAQueryStart(AQueryStart node) {
        // The where clause goes first, then the select clause, then the prolog. A query written as
        // prolog, SELECT, WHERE is therefore walked from the WHERE body back to the prefix
        // declarations. A subclass cannot rely on prefix declarations having been seen when it
        // meets qualified names in the where clause.
        inAQueryStart(node);
        // Each child is null-checked, so a query with no prolog, for example, just skips that
        // branch and still reaches the out hook.
        if (node.getWhereClause() != null) {
            node.getWhereClause().apply(this);
        }
        if (node.getSelectClause() != null) {
            node.getSelectClause().apply(this);
        }
        if (node.getProlog() != null) {
            node.getProlog().apply(this);
        }
        outAQueryStart(node);
    }

    public void inAPrefixdeclProlog(APrefixdeclProlog node) {
        defaultIn(node);
    }

    public void outAPrefixdeclProlog(APrefixdeclProlog node) {
        defaultOut(node);
    }

    @Override
    public void caseAPrefixdeclProlog(APrefixdeclProlog node) {
        inAPrefixdeclProlog(node);
        // The list is copied before reversing so the node's own list is never reordered. The loop
        // iterates the snapshot, so a hook that adds or removes declarations during the walk does
        // not disturb it. With declarations P1, P2, P3 the visit order is P3, P2, P1; an empty
        // list visits nothing.
        List<PPrefixdecl> copy = new ArrayList<PPrefixdecl>(node.getPrefixdecl());
        Collections.reverse(copy);
        for (PPrefixdecl e : copy) {
            e.apply(this);
        }
        outAPrefixdeclProlog(node);
    }

    public void inAPrefixPrefixdecl(APrefixPrefixdecl node) {
        defaultIn(node);
    }

    public void outAPrefixPrefixdecl(APrefixPrefixdecl node) {
        defaultOut(node);
    }

    @Override
    public void caseAPrefixPrefixdecl(APrefixPrefixdecl node) {
        inAPrefixPrefixdecl(node);
        // Children are visited as resource, colon, identifier, then prefix. This is the reverse of
        // how they are held on the node.
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        if (node.getColon() != null) {
            node.getColon().apply(this);
        }
        if (node.getIdentifier() != null) {
            node.getIdentifier().apply(this);
        }
        if (node.getPrefix() != null) {
            node.getPrefix().apply(this);
        }
        outAPrefixPrefixdecl(node);
    }

    public void inAVariableListSelectClause(AVariableListSelectClause node) {
        defaultIn(node);
    }

    public void outAVariableListSelectClause(AVariableListSelectClause node) {
        defaultOut(node);
    }

    @Override
    public void caseAVariableListSelectClause(AVariableListSelectClause node) {
        inAVariableListSelectClause(node);
        // Variables are reversed in a copy and then visited, and the select child comes last. For
        // a select clause holding ?a then ?b, the order is ?b, ?a, then the select child.
        List<PVariable> copy = new ArrayList<PVariable>(node.getVariable());
        Collections.reverse(copy);
        for (PVariable e : copy) {
            e.apply(this);
        }
        if (node.getSelect() != null) {
            node.getSelect().apply(this);
        }
        outAVariableListSelectClause(node);
    }

    public void inAWildcardSelectClause(AWildcardSelectClause node) {
        defaultIn(node);
    }

    public void outAWildcardSelectClause(AWildcardSelectClause node) {
        defaultOut(node);
    }

    @Override
    public void caseAWildcardSelectClause(AWildcardSelectClause node) {
        inAWildcardSelectClause(node);
        // The asterisk is visited before the select child. Either may be absent, and a missing one
        // is skipped.
        if (node.getAsterisk() != null) {
            node.getAsterisk().apply(this);
        }
        if (node.getSelect() != null) {
            node.getSelect().apply(this);
        }
        outAWildcardSelectClause(node);
    }

    public void inAWhereClause(AWhereClause node) {
        defaultIn(node);
    }

    public void outAWhereClause(AWhereClause node) {
        defaultOut(node);
    }

    @Override
    public void caseAWhereClause(AWhereClause node) {
        inAWhereClause(node);
        // The group graph pattern, with everything nested inside it, is fully walked before the
        // where child.
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        if (node.getWhere() != null) {
            node.getWhere().apply(this);
        }
        outAWhereClause(node);
    }

    public void inAGroupGraphPattern(AGroupGraphPattern node) {
        defaultIn(node);
    }

    public void outAGroupGraphPattern(AGroupGraphPattern node) {
        defaultOut(node);
    }

    @Override
    public void caseAGroupGraphPattern(AGroupGraphPattern node) {
        inAGroupGraphPattern(node);
        // The right delimiter is visited first, then the enclosed pattern, then the left
        // delimiter. Hooks therefore see the closing side of a group before its contents.
        if (node.getRpar() != null) {
            node.getRpar().apply(this);
        }
        if (node.getGraphPattern() != null) {
            node.getGraphPattern().apply(this);
        }
        if (node.getLpar() != null) {
            node.getLpar().apply(this);
        }
        outAGroupGraphPattern(node);
    }

    public void inAFilteredBasicGraphPatternGraphPattern(AFilteredBasicGraphPatternGraphPattern node) {
        defaultIn(node);
    }

    public void outAFilteredBasicGraphPatternGraphPattern(AFilteredBasicGraphPatternGraphPattern node) {
        defaultOut(node);
    }

    @Override
    public void caseAFilteredBasicGraphPatternGraphPattern(AFilteredBasicGraphPatternGraphPattern node) {
        inAFilteredBasicGraphPatternGraphPattern(node);
        // The operation pattern, and everything it recurses into, is walked before the filtered
        // basic graph pattern. In a long chain, the deepest trailing part is reached first.
        if (node.getOperationPattern() != null) {
            node.getOperationPattern().apply(this);
        }
        if (node.getFilteredBasicGraphPattern() != null) {
            node.getFilteredBasicGraphPattern().apply(this);
        }
        outAFilteredBasicGraphPatternGraphPattern(node);
    }

    public void inABlockOfTriplesFilteredBasicGraphPattern(ABlockOfTriplesFilteredBasicGraphPattern node) {
        defaultIn(node);
    }

    public void outABlockOfTriplesFilteredBasicGraphPattern(ABlockOfTriplesFilteredBasicGraphPattern node) {
        defaultOut(node);
    }

    @Override
    public void caseABlockOfTriplesFilteredBasicGraphPattern(ABlockOfTriplesFilteredBasicGraphPattern node) {
        inABlockOfTriplesFilteredBasicGraphPattern(node);
        // Only one child exists here, so the reversal has nothing to reorder; the case just wraps
        // it in this node's in and out hooks.
        if (node.getBlockOfTriples() != null) {
            node.getBlockOfTriples().apply(this);
        }
        outABlockOfTriplesFilteredBasicGraphPattern(node);
    }

    public void inABlockOfTriples(ABlockOfTriples node) {
        defaultIn(node);
    }

    public void outABlockOfTriples(ABlockOfTriples node) {
        defaultOut(node);
    }

    @Override
    public void caseABlockOfTriples(ABlockOfTriples node) {
        inABlockOfTriples(node);
        // Trailing triples come first, taken from a reversed copy, then the period, then the
        // leading triple. With triple T, period, and more triples M1, M2, the order is M2, M1,
        // period, T. An empty trailing list goes straight to the period.
        List<PMoreTriples> copy = new ArrayList<PMoreTriples>(node.getMoreTriples());
        Collections.reverse(copy);
        for (PMoreTriples e : copy) {
            e.apply(this);
        }
        if (node.getPeriod() != null) {
            node.getPeriod().apply(this);
        }
        if (node.getTriple() != null) {
            node.getTriple().apply(this);
        }
        outABlockOfTriples(node);
    }

    public void inAMoreTriples(AMoreTriples node) {
        defaultIn(node);
    }

    public void outAMoreTriples(AMoreTriples node) {
        defaultOut(node);
    }

    @Override
    public void caseAMoreTriples(AMoreTriples node) {
        inAMoreTriples(node);
        // Each trailing entry visits its period before its triple. Both are null-checked.
        if (node.getPeriod() != null) {
            node.getPeriod().apply(this);
        }
        if (node.getTriple() != null) {
            node.getTriple().apply(this);
        }
        outAMoreTriples(node);
    }

    public void inAOperationPattern(AOperationPattern node) {
        defaultIn(node);
    }

    public void outAOperationPattern(AOperationPattern node) {
        defaultOut(node);
    }

    @Override
    public void caseAOperationPattern(AOperationPattern node) {
        inAOperationPattern(node);
        // The order is the nested graph pattern, then the period, then the non-triple pattern.
        // This recursion is what lets a graph pattern chain be walked from its far end back toward
        // its start.
        if (node.getGraphPattern() != null) {
            node.getGraphPattern().apply(this);
        }
        if (node.getPeriod() != null) {
            node.getPeriod().apply(this);
        }
        if (node.getGraphPatternNotTriples() != null) {
            node.getGraphPatternNotTriples().apply(this);
        }
        outAOperationPattern(node);
    }

    public void inAOptionalGraphPatternGraphPatternNotTriples(AOptionalGraphPatternGraphPatternNotTriples node) {
        defaultIn(node);
    }

    public void outAOptionalGraphPatternGraphPatternNotTriples(AOptionalGraphPatternGraphPatternNotTriples node) {
        defaultOut(node);
    }

    @Override
    public void caseAOptionalGraphPatternGraphPatternNotTriples(AOptionalGraphPatternGraphPatternNotTriples node) {
        inAOptionalGraphPatternGraphPatternNotTriples(node);
        // A single-child wrapper: the optional pattern is walked between this node's in and out
        // hooks.
        if (node.getOptionalGraphPattern() != null) {
            node.getOptionalGraphPattern().apply(this);
        }
        outAOptionalGraphPatternGraphPatternNotTriples(node);
    }

    public void inAGroupOrUnionGraphPatternGraphPatternNotTriples(AGroupOrUnionGraphPatternGraphPatternNotTriples node) {
        defaultIn(node);
    }

    public void outAGroupOrUnionGraphPatternGraphPatternNotTriples(AGroupOrUnionGraphPatternGraphPatternNotTriples node) {
        defaultOut(node);
    }

    @Override
    public void caseAGroupOrUnionGraphPatternGraphPatternNotTriples(AGroupOrUnionGraphPatternGraphPatternNotTriples node) {
        inAGroupOrUnionGraphPatternGraphPatternNotTriples(node);
        // A single-child wrapper around the group-or-union pattern, adding only its own in and out
        // calls.
        if (node.getGroupOrUnionGraphPattern() != null) {
            node.getGroupOrUnionGraphPattern().apply(this);
        }
        outAGroupOrUnionGraphPatternGraphPatternNotTriples(node);
    }

    public void inAOptionalGraphPattern(AOptionalGraphPattern node) {
        defaultIn(node);
    }

    public void outAOptionalGraphPattern(AOptionalGraphPattern node) {
        defaultOut(node);
    }

    @Override
    public void caseAOptionalGraphPattern(AOptionalGraphPattern node) {
        inAOptionalGraphPattern(node);
        // The group pattern is walked before the optional child. A subclass therefore meets the
        // pattern's contents before learning, in its out hook or at the optional child, that they
        // were optional.
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        if (node.getOptional() != null) {
            node.getOptional().apply(this);
        }
        outAOptionalGraphPattern(node);
    }

    public void inAGroupOrUnionGraphPattern(AGroupOrUnionGraphPattern node) {
        defaultIn(node);
    }

    public void outAGroupOrUnionGraphPattern(AGroupOrUnionGraphPattern node) {
        defaultOut(node);
    }

    @Override
    public void caseAGroupOrUnionGraphPattern(AGroupOrUnionGraphPattern node) {
        inAGroupOrUnionGraphPattern(node);
        // Union entries are visited last to first from a reversed copy, and the leading group
        // pattern comes after all of them. With entries U1, U2 the order is U2, U1, then the
        // leading group; with no entries only the leading group is visited.
        List<PUnionGraphPattern> copy = new ArrayList<PUnionGraphPattern>(node.getUnionGraphPattern());
        Collections.reverse(copy);
        for (PUnionGraphPattern e : copy) {
            e.apply(this);
        }
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        outAGroupOrUnionGraphPattern(node);
    }

    public void inAUnionGraphPattern(AUnionGraphPattern node) {
        defaultIn(node);
    }

    public void outAUnionGraphPattern(AUnionGraphPattern node) {
        defaultOut(node);
    }

    @Override
    public void caseAUnionGraphPattern(AUnionGraphPattern node) {
        inAUnionGraphPattern(node);
        // Within one union entry, the group pattern is walked before the union child.
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        if (node.getUnion() != null) {
            node.getUnion().apply(this);
        }
        outAUnionGraphPattern(node);
    }

    public void inATriple(ATriple node) {
        defaultIn(node);
    }

    public void outATriple(ATriple node) {
        defaultOut(node);
    }

    @Override
    public void caseATriple(ATriple node) {
        inATriple(node);
        // Triple parts are visited object, then predicate, then subject. For a triple with subject
        // S, predicate P and object O, hooks fire for O's subtree, P's subtree, then S's subtree.
        if (node.getObject() != null) {
            node.getObject().apply(this);
        }
        if (node.getPredicate() != null) {
            node.getPredicate().apply(this);
        }
        if (node.getSubject() != null) {
            node.getSubject().apply(this);
        }
        outATriple(node);
    }

    public void inAResourceResourceTripleElement(AResourceResourceTripleElement node) {
        defaultIn(node);
    }

    public void outAResourceResourceTripleElement(AResourceResourceTripleElement node) {
        defaultOut(node);
    }

    @Override
    public void caseAResourceResourceTripleElement(AResourceResourceTripleElement node) {
        inAResourceResourceTripleElement(node);
        // A single resource child, visited only when present.
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        outAResourceResourceTripleElement(node);
    }

    public void inAQnameResourceTripleElement(AQnameResourceTripleElement node) {
        defaultIn(node);
    }

    public void outAQnameResourceTripleElement(AQnameResourceTripleElement node) {
        defaultOut(node);
    }

    @Override
    public void caseAQnameResourceTripleElement(AQnameResourceTripleElement node) {
        inAQnameResourceTripleElement(node);
        // The qualified name is visited local name, colon, then prefix. Its parts are met right to
        // left.
        if (node.getNcName() != null) {
            node.getNcName().apply(this);
        }
        if (node.getColon() != null) {
            node.getColon().apply(this);
        }
        if (node.getNcnamePrefix() != null) {
            node.getNcnamePrefix().apply(this);
        }
        outAQnameResourceTripleElement(node);
    }

    public void inAVariableResourceTripleElement(AVariableResourceTripleElement node) {
        defaultIn(node);
    }

    public void outAVariableResourceTripleElement(AVariableResourceTripleElement node) {
        defaultOut(node);
    }

    @Override
    public void caseAVariableResourceTripleElement(AVariableResourceTripleElement node) {
        inAVariableResourceTripleElement(node);
        // A single variable child. Its own case method visits the identifier before the prefix.
        if (node.getVariable() != null) {
            node.getVariable().apply(this);
        }
        outAVariableResourceTripleElement(node);
    }

    public void inAResourceObjectTripleElement(AResourceObjectTripleElement node) {
        defaultIn(node);
    }

    public void outAResourceObjectTripleElement(AResourceObjectTripleElement node) {
        defaultOut(node);
    }

    @Override
    public void caseAResourceObjectTripleElement(AResourceObjectTripleElement node) {
        inAResourceObjectTripleElement(node);
        // Same shape as the resource case above, but for the object form of a triple element.
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        outAResourceObjectTripleElement(node);
    }

    public void inAQnameObjectTripleElement(AQnameObjectTripleElement node) {
        defaultIn(node);
    }

    public void outAQnameObjectTripleElement(AQnameObjectTripleElement node) {
        defaultOut(node);
    }

    @Override
    public void caseAQnameObjectTripleElement(AQnameObjectTripleElement node) {
        inAQnameObjectTripleElement(node);
        // Object-form qualified name, visited in the same right-to-left order as the resource
        // form: local name, colon, prefix.
        if (node.getNcName() != null) {
            node.getNcName().apply(this);
        }
        if (node.getColon() != null) {
            node.getColon().apply(this);
        }
        if (node.getNcnamePrefix() != null) {
            node.getNcnamePrefix().apply(this);
        }
        outAQnameObjectTripleElement(node);
    }

    public void inAVariableObjectTripleElement(AVariableObjectTripleElement node) {
        defaultIn(node);
    }

    public void outAVariableObjectTripleElement(AVariableObjectTripleElement node) {
        defaultOut(node);
    }

    @Override
    public void caseAVariableObjectTripleElement(AVariableObjectTripleElement node) {
        inAVariableObjectTripleElement(node);
        // Single variable child for the object form of a triple element.
        if (node.getVariable() != null) {
            node.getVariable().apply(this);
        }
        outAVariableObjectTripleElement(node);
    }

    public void inALiteralObjectTripleElement(ALiteralObjectTripleElement node) {
        defaultIn(node);
    }

    public void outALiteralObjectTripleElement(ALiteralObjectTripleElement node) {
        defaultOut(node);
    }

    @Override
    public void caseALiteralObjectTripleElement(ALiteralObjectTripleElement node) {
        inALiteralObjectTripleElement(node);
        // Descends into the literal, whose own case method walks its quoting children in reverse.
        if (node.getLiteral() != null) {
            node.getLiteral().apply(this);
        }
        outALiteralObjectTripleElement(node);
    }

    public void inAQuotedLiteralLiteral(AQuotedLiteralLiteral node) {
        defaultIn(node);
    }

    public void outAQuotedLiteralLiteral(AQuotedLiteralLiteral node) {
        defaultOut(node);
    }

    @Override
    public void caseAQuotedLiteralLiteral(AQuotedLiteralLiteral node) {
        inAQuotedLiteralLiteral(node);
        // The closing quote goes first, then the text pieces from last to first via a reversed
        // copy, then the opening quote. With pieces A, B the order is closing quote, B, A, opening
        // quote. An empty literal visits only the two quote children.
        if (node.getClosingQuote() != null) {
            node.getClosingQuote().apply(this);
        }
        List<PQuotedStrand> copy = new ArrayList<PQuotedStrand>(node.getQuotedStrand());
        Collections.reverse(copy);
        for (PQuotedStrand e : copy) {
            e.apply(this);
        }
        if (node.getOpeningQuote() != null) {
            node.getOpeningQuote().apply(this);
        }
        outAQuotedLiteralLiteral(node);
    }

    public void inADbQuotedLiteralLiteral(ADbQuotedLiteralLiteral node) {
        defaultIn(node);
    }

    public void outADbQuotedLiteralLiteral(ADbQuotedLiteralLiteral node) {
        defaultOut(node);
    }

    @Override
    public void caseADbQuotedLiteralLiteral(ADbQuotedLiteralLiteral node) {
        inADbQuotedLiteralLiteral(node);
        // Follows the same reversed scheme as the single-quoted form: closing quote, pieces last
        // to first, then opening quote.
        if (node.getClosingDbQuote() != null) {
            node.getClosingDbQuote().apply(this);
        }
        List<PDbQuotedStrand> copy = new ArrayList<PDbQuotedStrand>(node.getDbQuotedStrand());
        Collections.reverse(copy);
        for (PDbQuotedStrand e : copy) {
            e.apply(this);
        }
        if (node.getOpeningDbQuote() != null) {
            node.getOpeningDbQuote().apply(this);
        }
        outADbQuotedLiteralLiteral(node);
    }

    public void inAQuotedUnescapedQuotedStrand(AQuotedUnescapedQuotedStrand node) {
        defaultIn(node);
    }

    public void outAQuotedUnescapedQuotedStrand(AQuotedUnescapedQuotedStrand node) {
        defaultOut(node);
    }

    @Override
    public void caseAQuotedUnescapedQuotedStrand(AQuotedUnescapedQuotedStrand node) {
        inAQuotedUnescapedQuotedStrand(node);
        // A single text child. This case and the three that follow only wrap one child in their
        // hooks.
        if (node.getQtext() != null) {
            node.getQtext().apply(this);
        }
        outAQuotedUnescapedQuotedStrand(node);
    }

    public void inAQuotedEscapedQuotedStrand(AQuotedEscapedQuotedStrand node) {
        defaultIn(node);
    }

    public void outAQuotedEscapedQuotedStrand(AQuotedEscapedQuotedStrand node) {
        defaultOut(node);
    }

    @Override
    public void caseAQuotedEscapedQuotedStrand(AQuotedEscapedQuotedStrand node) {
        inAQuotedEscapedQuotedStrand(node);
        // A single escaped-text child inside a single-quoted literal.
        if (node.getQescapedtext() != null) {
            node.getQescapedtext().apply(this);
        }
        outAQuotedEscapedQuotedStrand(node);
    }

    public void inADbQuotedUnescapedDbQuotedStrand(ADbQuotedUnescapedDbQuotedStrand node) {
        defaultIn(node);
    }

    public void outADbQuotedUnescapedDbQuotedStrand(ADbQuotedUnescapedDbQuotedStrand node) {
        defaultOut(node);
    }

    @Override
    public void caseADbQuotedUnescapedDbQuotedStrand(ADbQuotedUnescapedDbQuotedStrand node) {
        inADbQuotedUnescapedDbQuotedStrand(node);
        // A single text child inside a double-quoted literal.
        if (node.getDbqtext() != null) {
            node.getDbqtext().apply(this);
        }
        outADbQuotedUnescapedDbQuotedStrand(node);
    }

    public void inADbQuotedEscapedDbQuotedStrand(ADbQuotedEscapedDbQuotedStrand node) {
        defaultIn(node);
    }

    public void outADbQuotedEscapedDbQuotedStrand(ADbQuotedEscapedDbQuotedStrand node) {
        defaultOut(node);
    }

    @Override
    public void caseADbQuotedEscapedDbQuotedStrand(ADbQuotedEscapedDbQuotedStrand node) {
        inADbQuotedEscapedDbQuotedStrand(node);
        // A single escaped-text child inside a double-quoted literal.
        if (node.getDbqescapedtext() != null) {
            node.getDbqescapedtext().apply(this);
        }
        outADbQuotedEscapedDbQuotedStrand(node);
    }

    public void inADatatype(ADatatype node) {
        defaultIn(node);
    }

    public void outADatatype(ADatatype node) {
        defaultOut(node);
    }

    @Override
    public void caseADatatype(ADatatype node) {
        inADatatype(node);
        // The resource child is visited before the datatype prefix child.
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        if (node.getDatatypeprefix() != null) {
            node.getDatatypeprefix().apply(this);
        }
        outADatatype(node);
    }

    public void inAVariable(AVariable node) {
        defaultIn(node);
    }

    public void outAVariable(AVariable node) {
        defaultOut(node);
    }

    @Override
    public void caseAVariable(AVariable node) {
        inAVariable(node);
        // The identifier child is visited before the variable prefix child. Hooks see a variable's
        // name before the marker that introduces it.
        if (node.getIdentifier() != null) {
            node.getIdentifier().apply(this);
        }
        if (node.getVariableprefix() != null) {
            node.getVariableprefix().apply(this);
        }
        outAVariable(node);
    }

}
