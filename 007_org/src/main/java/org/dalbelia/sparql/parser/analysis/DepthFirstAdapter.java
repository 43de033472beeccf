/*
 * Walks a parsed SPARQL query tree depth first, visiting each node's children in the order they
 * are written in the query text. Each node kind has three methods: an in hook run before its
 * children, a case method that descends, and an out hook run after the children. The case method
 * calls the in hook, passes each present child to apply(this), then calls the out hook, so the
 * walk recurses through the whole tree. All in and out hooks forward to defaultIn or defaultOut,
 * which are empty, so a subclass overrides either that catch-all pair or only the hooks for the
 * node kinds it needs.
 */
package org.dalbelia.sparql.parser.analysis;

import java.util.ArrayList;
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
 * Adds the recursive descent on top of AnalysisAdapter and declares no fields, so any state a walk
 * builds up lives in a subclass.
 */
public class DepthFirstAdapter extends AnalysisAdapter {

    /**
     * Runs before anything beneath the root, so it is the point to clear state a subclass gathers
     * per walk.
     */
    public void inStart(final Start node) {
        defaultIn(node);
    }

    /**
     * Runs after the end-of-file token has been visited, the last call of a walk begun at
     * caseStart, so anything collected during the walk is complete here.
     */
    public void outStart(final Start node) {
        defaultOut(node);
    }

    /**
     * Fallback called by every in hook in this class; it is empty, so a walk that overrides
     * nothing visits the whole tree without effect. An override here sees each node on the way
     * down, parent before child.
     */
    public void defaultIn(final Node node) {
    }

    /**
     * Mirror of defaultIn, called by every out hook once that node's children are finished, so an
     * override here sees children before their parent.
     */
    public void defaultOut(final Node node) {
    }

    /**
     * Unlike the other case methods, neither child is checked for null: a Start root must hold
     * both the query node and the end-of-file token, or this call throws a NullPointerException.
     */
    public void caseStart(final Start node) {
        inStart(node);
        node.getPStart().apply(this);
        node.getEOF().apply(this);
        outStart(node);
    }

    public void inAQueryStart(final AQueryStart node) {
        defaultIn(node);
    }

    public void outAQueryStart(final AQueryStart node) {
        defaultOut(node);
    }

    /**
     * Visits prolog, select clause and where clause in that order, each only if present. Because
     * the prolog comes first, a subclass that records prefix declarations in outAPrefixPrefixdecl
     * holds them all before any prefixed name in the where clause is reached.
     */
    public void caseAQueryStart(final AQueryStart node) {
        inAQueryStart(node);
        if (node.getProlog() != null) {
            node.getProlog().apply(this);
        }
        if (node.getSelectClause() != null) {
            node.getSelectClause().apply(this);
        }
        if (node.getWhereClause() != null) {
            node.getWhereClause().apply(this);
        }
        outAQueryStart(node);
    }

    public void inAPrefixdeclProlog(final APrefixdeclProlog node) {
        defaultIn(node);
    }

    public void outAPrefixdeclProlog(final APrefixdeclProlog node) {
        defaultOut(node);
    }

    public void caseAPrefixdeclProlog(final APrefixdeclProlog node) {
        inAPrefixdeclProlog(node);
        // Iterates over a snapshot of the declaration list, not the live list, so a hook that
        // removes or replaces a declaration during the walk does not break this loop with a
        // ConcurrentModificationException; entries added that way are not visited in this pass. An
        // empty list only runs the two hooks.
        List<PPrefixdecl> copy = new ArrayList<PPrefixdecl>(node.getPrefixdecl());
        for (final PPrefixdecl e : copy) {
            e.apply(this);
        }
        outAPrefixdeclProlog(node);
    }

    public void inAPrefixPrefixdecl(final APrefixPrefixdecl node) {
        defaultIn(node);
    }

    public void outAPrefixPrefixdecl(final APrefixPrefixdecl node) {
        defaultOut(node);
    }

    /**
     * Children follow the written order of a declaration: keyword, prefix name, colon, then the
     * resource it maps to; any null child is skipped and the rest are still visited.
     */
    public void caseAPrefixPrefixdecl(final APrefixPrefixdecl node) {
        inAPrefixPrefixdecl(node);
        if (node.getPrefix() != null) {
            node.getPrefix().apply(this);
        }
        if (node.getIdentifier() != null) {
            node.getIdentifier().apply(this);
        }
        if (node.getColon() != null) {
            node.getColon().apply(this);
        }
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        outAPrefixPrefixdecl(node);
    }

    public void inAVariableListSelectClause(final AVariableListSelectClause node) {
        defaultIn(node);
    }

    public void outAVariableListSelectClause(final AVariableListSelectClause node) {
        defaultOut(node);
    }

    public void caseAVariableListSelectClause(final AVariableListSelectClause node) {
        inAVariableListSelectClause(node);
        if (node.getSelect() != null) {
            node.getSelect().apply(this);
        }
        // Same snapshot iteration as for the prolog; the select keyword is visited first, then
        // each listed variable in order, so for three variables the loop applies three children.
        List<PVariable> copy = new ArrayList<PVariable>(node.getVariable());
        for (final PVariable e : copy) {
            e.apply(this);
        }
        outAVariableListSelectClause(node);
    }

    public void inAWildcardSelectClause(final AWildcardSelectClause node) {
        defaultIn(node);
    }

    public void outAWildcardSelectClause(final AWildcardSelectClause node) {
        defaultOut(node);
    }

    /**
     * The wildcard form carries no variable list, only the select keyword followed by the asterisk
     * token.
     */
    public void caseAWildcardSelectClause(final AWildcardSelectClause node) {
        inAWildcardSelectClause(node);
        if (node.getSelect() != null) {
            node.getSelect().apply(this);
        }
        if (node.getAsterisk() != null) {
            node.getAsterisk().apply(this);
        }
        outAWildcardSelectClause(node);
    }

    public void inAWhereClause(final AWhereClause node) {
        defaultIn(node);
    }

    public void outAWhereClause(final AWhereClause node) {
        defaultOut(node);
    }

    /**
     * The where keyword is visited before the group pattern, so inAWhereClause fires before any
     * triple of the query body.
     */
    public void caseAWhereClause(final AWhereClause node) {
        inAWhereClause(node);
        if (node.getWhere() != null) {
            node.getWhere().apply(this);
        }
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        outAWhereClause(node);
    }

    public void inAGroupGraphPattern(final AGroupGraphPattern node) {
        defaultIn(node);
    }

    public void outAGroupGraphPattern(final AGroupGraphPattern node) {
        defaultOut(node);
    }

    /**
     * Opening token, inner pattern, closing token: in this order the in and out hooks of a group
     * bracket everything nested in it, which makes them the place for a subclass to push and pop
     * per-group state.
     */
    public void caseAGroupGraphPattern(final AGroupGraphPattern node) {
        inAGroupGraphPattern(node);
        if (node.getLpar() != null) {
            node.getLpar().apply(this);
        }
        if (node.getGraphPattern() != null) {
            node.getGraphPattern().apply(this);
        }
        if (node.getRpar() != null) {
            node.getRpar().apply(this);
        }
        outAGroupGraphPattern(node);
    }

    public void inAFilteredBasicGraphPatternGraphPattern(final AFilteredBasicGraphPatternGraphPattern node) {
        defaultIn(node);
    }

    public void outAFilteredBasicGraphPatternGraphPattern(final AFilteredBasicGraphPatternGraphPattern node) {
        defaultOut(node);
    }

    /**
     * The basic part is visited before the operation pattern. Since the operation pattern holds a
     * further graph pattern, a chain of patterns is walked as nested calls, each link adding
     * frames to the call stack.
     */
    public void caseAFilteredBasicGraphPatternGraphPattern(final AFilteredBasicGraphPatternGraphPattern node) {
        inAFilteredBasicGraphPatternGraphPattern(node);
        if (node.getFilteredBasicGraphPattern() != null) {
            node.getFilteredBasicGraphPattern().apply(this);
        }
        if (node.getOperationPattern() != null) {
            node.getOperationPattern().apply(this);
        }
        outAFilteredBasicGraphPatternGraphPattern(node);
    }

    public void inABlockOfTriplesFilteredBasicGraphPattern(final ABlockOfTriplesFilteredBasicGraphPattern node) {
        defaultIn(node);
    }

    public void outABlockOfTriplesFilteredBasicGraphPattern(final ABlockOfTriplesFilteredBasicGraphPattern node) {
        defaultOut(node);
    }

    /**
     * Only wraps a block of triples; the hooks let a subclass tell this position apart from other
     * places a block could appear.
     */
    public void caseABlockOfTriplesFilteredBasicGraphPattern(final ABlockOfTriplesFilteredBasicGraphPattern node) {
        inABlockOfTriplesFilteredBasicGraphPattern(node);
        if (node.getBlockOfTriples() != null) {
            node.getBlockOfTriples().apply(this);
        }
        outABlockOfTriplesFilteredBasicGraphPattern(node);
    }

    public void inABlockOfTriples(final ABlockOfTriples node) {
        defaultIn(node);
    }

    public void outABlockOfTriples(final ABlockOfTriples node) {
        defaultOut(node);
    }

    /**
     * The first triple and its period are visited directly, then the remaining ones; for a block
     * of three triples the triple step runs once here and twice more through two AMoreTriples
     * children, in written order.
     */
    public void caseABlockOfTriples(final ABlockOfTriples node) {
        inABlockOfTriples(node);
        if (node.getTriple() != null) {
            node.getTriple().apply(this);
        }
        if (node.getPeriod() != null) {
            node.getPeriod().apply(this);
        }
        // Snapshot of the remaining triples, for the same reason as in the prolog loop: edits made
        // by hooks do not disturb iteration.
        List<PMoreTriples> copy = new ArrayList<PMoreTriples>(node.getMoreTriples());
        for (final PMoreTriples e : copy) {
            e.apply(this);
        }
        outABlockOfTriples(node);
    }

    public void inAMoreTriples(final AMoreTriples node) {
        defaultIn(node);
    }

    public void outAMoreTriples(final AMoreTriples node) {
        defaultOut(node);
    }

    /**
     * One extra triple and its period; the out hook runs after the period, so it marks the end of
     * that statement.
     */
    public void caseAMoreTriples(final AMoreTriples node) {
        inAMoreTriples(node);
        if (node.getTriple() != null) {
            node.getTriple().apply(this);
        }
        if (node.getPeriod() != null) {
            node.getPeriod().apply(this);
        }
        outAMoreTriples(node);
    }

    public void inAOperationPattern(final AOperationPattern node) {
        defaultIn(node);
    }

    public void outAOperationPattern(final AOperationPattern node) {
        defaultOut(node);
    }

    /**
     * Visits the non-triple pattern, then the period if present, then the following graph pattern,
     * matching the order in the query text.
     */
    public void caseAOperationPattern(final AOperationPattern node) {
        inAOperationPattern(node);
        if (node.getGraphPatternNotTriples() != null) {
            node.getGraphPatternNotTriples().apply(this);
        }
        if (node.getPeriod() != null) {
            node.getPeriod().apply(this);
        }
        if (node.getGraphPattern() != null) {
            node.getGraphPattern().apply(this);
        }
        outAOperationPattern(node);
    }

    public void inAOptionalGraphPatternGraphPatternNotTriples(final AOptionalGraphPatternGraphPatternNotTriples node) {
        defaultIn(node);
    }

    public void outAOptionalGraphPatternGraphPatternNotTriples(final AOptionalGraphPatternGraphPatternNotTriples node) {
        defaultOut(node);
    }

    /**
     * Only forwards to the optional pattern; its hooks run around those of AOptionalGraphPattern,
     * outer first on entry and last on exit.
     */
    public void caseAOptionalGraphPatternGraphPatternNotTriples(final AOptionalGraphPatternGraphPatternNotTriples node) {
        inAOptionalGraphPatternGraphPatternNotTriples(node);
        if (node.getOptionalGraphPattern() != null) {
            node.getOptionalGraphPattern().apply(this);
        }
        outAOptionalGraphPatternGraphPatternNotTriples(node);
    }

    public void inAGroupOrUnionGraphPatternGraphPatternNotTriples(final AGroupOrUnionGraphPatternGraphPatternNotTriples node) {
        defaultIn(node);
    }

    public void outAGroupOrUnionGraphPatternGraphPatternNotTriples(final AGroupOrUnionGraphPatternGraphPatternNotTriples node) {
        defaultOut(node);
    }

    /**
     * Only forwards to the group-or-union pattern, with its own hooks wrapped around that child's.
     */
    public void caseAGroupOrUnionGraphPatternGraphPatternNotTriples(final AGroupOrUnionGraphPatternGraphPatternNotTriples node) {
        inAGroupOrUnionGraphPatternGraphPatternNotTriples(node);
        if (node.getGroupOrUnionGraphPattern() != null) {
            node.getGroupOrUnionGraphPattern().apply(this);
        }
        outAGroupOrUnionGraphPatternGraphPatternNotTriples(node);
    }

    public void inAOptionalGraphPattern(final AOptionalGraphPattern node) {
        defaultIn(node);
    }

    public void outAOptionalGraphPattern(final AOptionalGraphPattern node) {
        defaultOut(node);
    }

    /**
     * The optional keyword is visited before its group, so inAOptionalGraphPattern fires before
     * any triple inside it; a subclass can set a flag here and clear it in
     * outAOptionalGraphPattern to mark the triples in between.
     */
    public void caseAOptionalGraphPattern(final AOptionalGraphPattern node) {
        inAOptionalGraphPattern(node);
        if (node.getOptional() != null) {
            node.getOptional().apply(this);
        }
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        outAOptionalGraphPattern(node);
    }

    public void inAGroupOrUnionGraphPattern(final AGroupOrUnionGraphPattern node) {
        defaultIn(node);
    }

    public void outAGroupOrUnionGraphPattern(final AGroupOrUnionGraphPattern node) {
        defaultOut(node);
    }

    /**
     * The first group is visited, then each union alternative from a snapshot list; for A UNION B
     * UNION C the list holds two entries, so the union hooks run twice, after the hooks of the
     * first group.
     */
    public void caseAGroupOrUnionGraphPattern(final AGroupOrUnionGraphPattern node) {
        inAGroupOrUnionGraphPattern(node);
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        // A snapshot again, so a hook that rewrites the union list mid-walk does not upset this
        // loop.
        List<PUnionGraphPattern> copy = new ArrayList<PUnionGraphPattern>(node.getUnionGraphPattern());
        for (final PUnionGraphPattern e : copy) {
            e.apply(this);
        }
        outAGroupOrUnionGraphPattern(node);
    }

    public void inAUnionGraphPattern(final AUnionGraphPattern node) {
        defaultIn(node);
    }

    public void outAUnionGraphPattern(final AUnionGraphPattern node) {
        defaultOut(node);
    }

    /**
     * The union keyword comes before its group, so inAUnionGraphPattern can note that the next
     * group is an alternative before any of its triples are seen.
     */
    public void caseAUnionGraphPattern(final AUnionGraphPattern node) {
        inAUnionGraphPattern(node);
        if (node.getUnion() != null) {
            node.getUnion().apply(this);
        }
        if (node.getGroupGraphPattern() != null) {
            node.getGroupGraphPattern().apply(this);
        }
        outAUnionGraphPattern(node);
    }

    public void inATriple(final ATriple node) {
        defaultIn(node);
    }

    public void outATriple(final ATriple node) {
        defaultOut(node);
    }

    /**
     * Subject, predicate, object in written order. For a triple with a variable subject, a
     * prefixed-name predicate and a literal object, the calls run inATriple, then the whole
     * subject subtree, then the predicate's prefix, colon and local name, then the literal
     * subtree, and finally outATriple, by which time all three parts have been seen.
     */
    public void caseATriple(final ATriple node) {
        inATriple(node);
        if (node.getSubject() != null) {
            node.getSubject().apply(this);
        }
        if (node.getPredicate() != null) {
            node.getPredicate().apply(this);
        }
        if (node.getObject() != null) {
            node.getObject().apply(this);
        }
        outATriple(node);
    }

    public void inAResourceResourceTripleElement(final AResourceResourceTripleElement node) {
        defaultIn(node);
    }

    public void outAResourceResourceTripleElement(final AResourceResourceTripleElement node) {
        defaultOut(node);
    }

    /**
     * Subject or predicate given as a full resource; only the resource token is visited.
     */
    public void caseAResourceResourceTripleElement(final AResourceResourceTripleElement node) {
        inAResourceResourceTripleElement(node);
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        outAResourceResourceTripleElement(node);
    }

    public void inAQnameResourceTripleElement(final AQnameResourceTripleElement node) {
        defaultIn(node);
    }

    public void outAQnameResourceTripleElement(final AQnameResourceTripleElement node) {
        defaultOut(node);
    }

    /**
     * A prefixed name is visited as three tokens in written order: prefix, colon, local name. A
     * subclass that resolves it against prefixes gathered from the prolog can do so in the out
     * hook, when all three have been seen.
     */
    public void caseAQnameResourceTripleElement(final AQnameResourceTripleElement node) {
        inAQnameResourceTripleElement(node);
        if (node.getNcnamePrefix() != null) {
            node.getNcnamePrefix().apply(this);
        }
        if (node.getColon() != null) {
            node.getColon().apply(this);
        }
        if (node.getNcName() != null) {
            node.getNcName().apply(this);
        }
        outAQnameResourceTripleElement(node);
    }

    public void inAVariableResourceTripleElement(final AVariableResourceTripleElement node) {
        defaultIn(node);
    }

    public void outAVariableResourceTripleElement(final AVariableResourceTripleElement node) {
        defaultOut(node);
    }

    /**
     * Subject or predicate position holding a variable; the variable child runs its own in, case
     * and out steps nested inside these hooks.
     */
    public void caseAVariableResourceTripleElement(final AVariableResourceTripleElement node) {
        inAVariableResourceTripleElement(node);
        if (node.getVariable() != null) {
            node.getVariable().apply(this);
        }
        outAVariableResourceTripleElement(node);
    }

    public void inAResourceObjectTripleElement(final AResourceObjectTripleElement node) {
        defaultIn(node);
    }

    public void outAResourceObjectTripleElement(final AResourceObjectTripleElement node) {
        defaultOut(node);
    }

    /**
     * Object given as a full resource, handled like its subject and predicate counterpart.
     */
    public void caseAResourceObjectTripleElement(final AResourceObjectTripleElement node) {
        inAResourceObjectTripleElement(node);
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        outAResourceObjectTripleElement(node);
    }

    public void inAQnameObjectTripleElement(final AQnameObjectTripleElement node) {
        defaultIn(node);
    }

    public void outAQnameObjectTripleElement(final AQnameObjectTripleElement node) {
        defaultOut(node);
    }

    /**
     * Same three-token order as the prefixed name in subject or predicate position; the object and
     * resource forms have separate hooks, so a subclass can tell the position apart.
     */
    public void caseAQnameObjectTripleElement(final AQnameObjectTripleElement node) {
        inAQnameObjectTripleElement(node);
        if (node.getNcnamePrefix() != null) {
            node.getNcnamePrefix().apply(this);
        }
        if (node.getColon() != null) {
            node.getColon().apply(this);
        }
        if (node.getNcName() != null) {
            node.getNcName().apply(this);
        }
        outAQnameObjectTripleElement(node);
    }

    public void inAVariableObjectTripleElement(final AVariableObjectTripleElement node) {
        defaultIn(node);
    }

    public void outAVariableObjectTripleElement(final AVariableObjectTripleElement node) {
        defaultOut(node);
    }

    /**
     * Object position holding a variable, nested inside these hooks in the same way as in subject
     * or predicate position.
     */
    public void caseAVariableObjectTripleElement(final AVariableObjectTripleElement node) {
        inAVariableObjectTripleElement(node);
        if (node.getVariable() != null) {
            node.getVariable().apply(this);
        }
        outAVariableObjectTripleElement(node);
    }

    public void inALiteralObjectTripleElement(final ALiteralObjectTripleElement node) {
        defaultIn(node);
    }

    public void outALiteralObjectTripleElement(final ALiteralObjectTripleElement node) {
        defaultOut(node);
    }

    /**
     * Object holding a literal; the literal's quote and body nodes are all visited before
     * outALiteralObjectTripleElement.
     */
    public void caseALiteralObjectTripleElement(final ALiteralObjectTripleElement node) {
        inALiteralObjectTripleElement(node);
        if (node.getLiteral() != null) {
            node.getLiteral().apply(this);
        }
        outALiteralObjectTripleElement(node);
    }

    public void inAQuotedLiteralLiteral(final AQuotedLiteralLiteral node) {
        defaultIn(node);
    }

    public void outAQuotedLiteralLiteral(final AQuotedLiteralLiteral node) {
        defaultOut(node);
    }

    /**
     * Opening quote, each strand of the body in order, closing quote. The body is held as a list
     * of strands, each unescaped or escaped text, so a subclass rebuilding the value appends each
     * strand as it arrives and reads the result in the out hook; an empty strand list visits only
     * the two quote tokens.
     */
    public void caseAQuotedLiteralLiteral(final AQuotedLiteralLiteral node) {
        inAQuotedLiteralLiteral(node);
        if (node.getOpeningQuote() != null) {
            node.getOpeningQuote().apply(this);
        }
        // Snapshot of the strands, so a hook that changes the list during the walk does not break
        // iteration.
        List<PQuotedStrand> copy = new ArrayList<PQuotedStrand>(node.getQuotedStrand());
        for (final PQuotedStrand e : copy) {
            e.apply(this);
        }
        if (node.getClosingQuote() != null) {
            node.getClosingQuote().apply(this);
        }
        outAQuotedLiteralLiteral(node);
    }

    public void inADbQuotedLiteralLiteral(final ADbQuotedLiteralLiteral node) {
        defaultIn(node);
    }

    public void outADbQuotedLiteralLiteral(final ADbQuotedLiteralLiteral node) {
        defaultOut(node);
    }

    /**
     * Same layout as the single-quoted literal, using the double-quote tokens and strand list,
     * with its own snapshot loop.
     */
    public void caseADbQuotedLiteralLiteral(final ADbQuotedLiteralLiteral node) {
        inADbQuotedLiteralLiteral(node);
        if (node.getOpeningDbQuote() != null) {
            node.getOpeningDbQuote().apply(this);
        }
        List<PDbQuotedStrand> copy = new ArrayList<PDbQuotedStrand>(node.getDbQuotedStrand());
        for (final PDbQuotedStrand e : copy) {
            e.apply(this);
        }
        if (node.getClosingDbQuote() != null) {
            node.getClosingDbQuote().apply(this);
        }
        outADbQuotedLiteralLiteral(node);
    }

    public void inAQuotedUnescapedQuotedStrand(final AQuotedUnescapedQuotedStrand node) {
        defaultIn(node);
    }

    public void outAQuotedUnescapedQuotedStrand(final AQuotedUnescapedQuotedStrand node) {
        defaultOut(node);
    }

    /**
     * Unescaped text strand; only the text token is visited.
     */
    public void caseAQuotedUnescapedQuotedStrand(final AQuotedUnescapedQuotedStrand node) {
        inAQuotedUnescapedQuotedStrand(node);
        if (node.getQtext() != null) {
            node.getQtext().apply(this);
        }
        outAQuotedUnescapedQuotedStrand(node);
    }

    public void inAQuotedEscapedQuotedStrand(final AQuotedEscapedQuotedStrand node) {
        defaultIn(node);
    }

    public void outAQuotedEscapedQuotedStrand(final AQuotedEscapedQuotedStrand node) {
        defaultOut(node);
    }

    /**
     * Escaped text strand, kept as a separate node kind from unescaped text so a subclass can
     * treat escapes differently.
     */
    public void caseAQuotedEscapedQuotedStrand(final AQuotedEscapedQuotedStrand node) {
        inAQuotedEscapedQuotedStrand(node);
        if (node.getQescapedtext() != null) {
            node.getQescapedtext().apply(this);
        }
        outAQuotedEscapedQuotedStrand(node);
    }

    public void inADbQuotedUnescapedDbQuotedStrand(final ADbQuotedUnescapedDbQuotedStrand node) {
        defaultIn(node);
    }

    public void outADbQuotedUnescapedDbQuotedStrand(final ADbQuotedUnescapedDbQuotedStrand node) {
        defaultOut(node);
    }

    /**
     * Unescaped text inside a double-quoted literal; only the text token is visited.
     */
    public void caseADbQuotedUnescapedDbQuotedStrand(final ADbQuotedUnescapedDbQuotedStrand node) {
        inADbQuotedUnescapedDbQuotedStrand(node);
        if (node.getDbqtext() != null) {
            node.getDbqtext().apply(this);
        }
        outADbQuotedUnescapedDbQuotedStrand(node);
    }

    public void inADbQuotedEscapedDbQuotedStrand(final ADbQuotedEscapedDbQuotedStrand node) {
        defaultIn(node);
    }

    public void outADbQuotedEscapedDbQuotedStrand(final ADbQuotedEscapedDbQuotedStrand node) {
        defaultOut(node);
    }

    /**
     * Escaped text inside a double-quoted literal, parallel to the single-quoted escaped strand.
     */
    public void caseADbQuotedEscapedDbQuotedStrand(final ADbQuotedEscapedDbQuotedStrand node) {
        inADbQuotedEscapedDbQuotedStrand(node);
        if (node.getDbqescapedtext() != null) {
            node.getDbqescapedtext().apply(this);
        }
        outADbQuotedEscapedDbQuotedStrand(node);
    }

    public void inADatatype(final ADatatype node) {
        defaultIn(node);
    }

    public void outADatatype(final ADatatype node) {
        defaultOut(node);
    }

    /**
     * The datatype prefix token is visited before the resource naming the type.
     */
    public void caseADatatype(final ADatatype node) {
        inADatatype(node);
        if (node.getDatatypeprefix() != null) {
            node.getDatatypeprefix().apply(this);
        }
        if (node.getResource() != null) {
            node.getResource().apply(this);
        }
        outADatatype(node);
    }

    public void inAVariable(final AVariable node) {
        defaultIn(node);
    }

    public void outAVariable(final AVariable node) {
        defaultOut(node);
    }

    /**
     * The prefix token is visited before the identifier, so by outAVariable both parts of the
     * variable have been seen and the full name can be read there.
     */
    public void caseAVariable(final AVariable node) {
        inAVariable(node);
        if (node.getVariableprefix() != null) {
            node.getVariableprefix().apply(this);
        }
        if (node.getIdentifier() != null) {
            node.getIdentifier().apply(this);
        }
        outAVariable(node);
    }
}
