/*
 * Provides a do-nothing base for analyses over the SPARQL parser's node and token types, plus a
 * per-node store for values flowing into and out of each node. Every typed case method forwards
 * its node to defaultCase, which is empty here. A subclass can therefore override only the cases
 * it cares about, or override defaultCase to catch all the rest. The in and out stores are
 * independent maps keyed by node. Both start unallocated, read as null until something is stored,
 * and treat storing null as deleting the entry.
 */
package org.dalbelia.sparql.parser.analysis;

import java.util.Hashtable;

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
import org.dalbelia.sparql.parser.node.EOF;
import org.dalbelia.sparql.parser.node.Node;
import org.dalbelia.sparql.parser.node.Start;
import org.dalbelia.sparql.parser.node.TAsterisk;
import org.dalbelia.sparql.parser.node.TBlank;
import org.dalbelia.sparql.parser.node.TColon;
import org.dalbelia.sparql.parser.node.TComment;
import org.dalbelia.sparql.parser.node.TDatatypeprefix;
import org.dalbelia.sparql.parser.node.TDbqescape;
import org.dalbelia.sparql.parser.node.TDbqescapedtext;
import org.dalbelia.sparql.parser.node.TDbqtext;
import org.dalbelia.sparql.parser.node.TDbquote;
import org.dalbelia.sparql.parser.node.TEndcomment;
import org.dalbelia.sparql.parser.node.TEndurl;
import org.dalbelia.sparql.parser.node.TFloat;
import org.dalbelia.sparql.parser.node.THash;
import org.dalbelia.sparql.parser.node.TIdentifier;
import org.dalbelia.sparql.parser.node.TLpar;
import org.dalbelia.sparql.parser.node.TNumber;
import org.dalbelia.sparql.parser.node.TOptional;
import org.dalbelia.sparql.parser.node.TPeriod;
import org.dalbelia.sparql.parser.node.TPrefix;
import org.dalbelia.sparql.parser.node.TQescape;
import org.dalbelia.sparql.parser.node.TQescapedtext;
import org.dalbelia.sparql.parser.node.TQtext;
import org.dalbelia.sparql.parser.node.TQuote;
import org.dalbelia.sparql.parser.node.TResource;
import org.dalbelia.sparql.parser.node.TRpar;
import org.dalbelia.sparql.parser.node.TSelect;
import org.dalbelia.sparql.parser.node.TTerminator;
import org.dalbelia.sparql.parser.node.TUnion;
import org.dalbelia.sparql.parser.node.TUrl;
import org.dalbelia.sparql.parser.node.TVariableprefix;
import org.dalbelia.sparql.parser.node.TWhere;

/**
 * Implements Analysis by giving every case method the same fallback; none of the methods here
 * reads or changes the nodes themselves, only the two tables.
 */
public class AnalysisAdapter implements Analysis {
  /**
   * Input values attached to nodes; stays null until the first setIn, so an analysis that never
   * uses it allocates no table.
   */
  private Hashtable<Node,Object> in;
  /**
   * Output values per node, kept apart from in so a node can carry one value of each kind at once;
   * also allocated only on first use, by setOut.
   */
  private Hashtable<Node,Object> out;
  public Object getIn(Node node){
    // With no table yet nothing can have been stored, so null is returned without creating one;
    // for example getIn on a fresh adapter yields null for any node, even a null one.
    if(in==null){
      return null;
    }
    // Lookup goes through the node's equals and hashCode; once the table exists, a null node makes
    // Hashtable throw NullPointerException.
    return in.get(node);
  }
  /**
   * Stores o as the input value of node, replacing any earlier value for the same node.
   */
  public void setIn(Node node, Object o){
    if(in==null){
      // Created even when o is null, so a first call that only clears still leaves an empty table
      // behind; the initial capacity of 1 grows as entries arrive.
      in=new Hashtable<Node,Object>(1);
    }
    // Hashtable rejects null values, so a null o is turned into removal: setIn(n, null) followed
    // by getIn(n) returns null, exactly as if nothing had been set.
    if(o!=null){
      in.put(node,o);
    }else{
      // Removing a node that has no entry changes nothing and raises no error.
      in.remove(node);
    }
  }
  /**
   * Same lookup as getIn but against the out table, so a value stored with setIn never shows up
   * here.
   */
  public Object getOut(Node node){
    if(out==null){
      return null;
    }
    return out.get(node);
  }
  /**
   * Mirrors setIn for the out table: lazy creation, put on non-null, remove on null.
   */
  public void setOut(Node node, Object o){
    if(out==null){
      out=new Hashtable<Node,Object>(1);
    }
    if(o!=null){
      out.put(node,o);
    }else{
      out.remove(node);
    }
  }
  /**
   * Each case method below only calls defaultCase with its node, so overriding one of them changes
   * the handling of that node type alone while the others keep the shared fallback.
   */
  public void caseStart(Start node){
    defaultCase(node);
  }
  public void caseAQueryStart(AQueryStart node){
    defaultCase(node);
  }
  public void caseAPrefixdeclProlog(APrefixdeclProlog node){
    defaultCase(node);
  }
  public void caseAPrefixPrefixdecl(APrefixPrefixdecl node){
    defaultCase(node);
  }
  public void caseAVariableListSelectClause(AVariableListSelectClause node){
    defaultCase(node);
  }
  public void caseAWildcardSelectClause(AWildcardSelectClause node){
    defaultCase(node);
  }
  public void caseAWhereClause(AWhereClause node){
    defaultCase(node);
  }
  public void caseAGroupGraphPattern(AGroupGraphPattern node){
    defaultCase(node);
  }
  public void caseAFilteredBasicGraphPatternGraphPattern(AFilteredBasicGraphPatternGraphPattern node){
    defaultCase(node);
  }
  public void caseABlockOfTriplesFilteredBasicGraphPattern(ABlockOfTriplesFilteredBasicGraphPattern node){
    defaultCase(node);
  }
  public void caseABlockOfTriples(ABlockOfTriples node){
    defaultCase(node);
  }
  public void caseAMoreTriples(AMoreTriples node){
    defaultCase(node);
  }
  public void caseAOperationPattern(AOperationPattern node){
    defaultCase(node);
  }
  public void caseAOptionalGraphPatternGraphPatternNotTriples(AOptionalGraphPatternGraphPatternNotTriples node){
    defaultCase(node);
  }
  public void caseAGroupOrUnionGraphPatternGraphPatternNotTriples(AGroupOrUnionGraphPatternGraphPatternNotTriples node){
    defaultCase(node);
  }
  public void caseAOptionalGraphPattern(AOptionalGraphPattern node){
    defaultCase(node);
  }
  public void caseAGroupOrUnionGraphPattern(AGroupOrUnionGraphPattern node){
    defaultCase(node);
  }
  public void caseAUnionGraphPattern(AUnionGraphPattern node){
    defaultCase(node);
  }
  /**
   * Overriding caseATriple does not by itself affect the triple-element cases that follow; each
   * element type has its own method that still falls back to defaultCase.
   */
  public void caseATriple(ATriple node){
    defaultCase(node);
  }
  public void caseAResourceResourceTripleElement(AResourceResourceTripleElement node){
    defaultCase(node);
  }
  public void caseAQnameResourceTripleElement(AQnameResourceTripleElement node){
    defaultCase(node);
  }
  public void caseAVariableResourceTripleElement(AVariableResourceTripleElement node){
    defaultCase(node);
  }
  public void caseAResourceObjectTripleElement(AResourceObjectTripleElement node){
    defaultCase(node);
  }
  public void caseAQnameObjectTripleElement(AQnameObjectTripleElement node){
    defaultCase(node);
  }
  public void caseAVariableObjectTripleElement(AVariableObjectTripleElement node){
    defaultCase(node);
  }
  public void caseALiteralObjectTripleElement(ALiteralObjectTripleElement node){
    defaultCase(node);
  }
  public void caseAQuotedLiteralLiteral(AQuotedLiteralLiteral node){
    defaultCase(node);
  }
  public void caseADbQuotedLiteralLiteral(ADbQuotedLiteralLiteral node){
    defaultCase(node);
  }
  public void caseAQuotedUnescapedQuotedStrand(AQuotedUnescapedQuotedStrand node){
    defaultCase(node);
  }
  public void caseAQuotedEscapedQuotedStrand(AQuotedEscapedQuotedStrand node){
    defaultCase(node);
  }
  public void caseADbQuotedUnescapedDbQuotedStrand(ADbQuotedUnescapedDbQuotedStrand node){
    defaultCase(node);
  }
  public void caseADbQuotedEscapedDbQuotedStrand(ADbQuotedEscapedDbQuotedStrand node){
    defaultCase(node);
  }
  public void caseADatatype(ADatatype node){
    defaultCase(node);
  }
  public void caseAVariable(AVariable node){
    defaultCase(node);
  }
  /**
   * Token types from here on get the same default treatment as the tree node types above, so a
   * subclass that overrides defaultCase also receives tokens unless it checks the node's type.
   */
  public void caseTPrefix(TPrefix node){
    defaultCase(node);
  }
  public void caseTSelect(TSelect node){
    defaultCase(node);
  }
  public void caseTWhere(TWhere node){
    defaultCase(node);
  }
  public void caseTUnion(TUnion node){
    defaultCase(node);
  }
  public void caseTOptional(TOptional node){
    defaultCase(node);
  }
  public void caseTIdentifier(TIdentifier node){
    defaultCase(node);
  }
  public void caseTBlank(TBlank node){
    defaultCase(node);
  }
  public void caseTHash(THash node){
    defaultCase(node);
  }
  public void caseTComment(TComment node){
    defaultCase(node);
  }
  public void caseTEndcomment(TEndcomment node){
    defaultCase(node);
  }
  public void caseTTerminator(TTerminator node){
    defaultCase(node);
  }
  public void caseTColon(TColon node){
    defaultCase(node);
  }
  public void caseTLpar(TLpar node){
    defaultCase(node);
  }
  public void caseTRpar(TRpar node){
    defaultCase(node);
  }
  public void caseTUrl(TUrl node){
    defaultCase(node);
  }
  public void caseTEndurl(TEndurl node){
    defaultCase(node);
  }
  public void caseTDatatypeprefix(TDatatypeprefix node){
    defaultCase(node);
  }
  public void caseTVariableprefix(TVariableprefix node){
    defaultCase(node);
  }
  public void caseTPeriod(TPeriod node){
    defaultCase(node);
  }
  public void caseTNumber(TNumber node){
    defaultCase(node);
  }
  public void caseTFloat(TFloat node){
    defaultCase(node);
  }
  public void caseTAsterisk(TAsterisk node){
    defaultCase(node);
  }
  public void caseTResource(TResource node){
    defaultCase(node);
  }
  public void caseTQuote(TQuote node){
    defaultCase(node);
  }
  public void caseTQtext(TQtext node){
    defaultCase(node);
  }
  public void caseTQescape(TQescape node){
    defaultCase(node);
  }
  public void caseTQescapedtext(TQescapedtext node){
    defaultCase(node);
  }
  public void caseTDbquote(TDbquote node){
    defaultCase(node);
  }
  public void caseTDbqtext(TDbqtext node){
    defaultCase(node);
  }
  public void caseTDbqescape(TDbqescape node){
    defaultCase(node);
  }
  public void caseTDbqescapedtext(TDbqescapedtext node){
    defaultCase(node);
  }
  /**
   * The end-of-input token is routed like any other token, so a catch-all defaultCase will also
   * see it.
   */
  public void caseEOF(EOF node){
    defaultCase(node);
  }
  /**
   * Empty body: with no overrides every case returns at once and leaves the in and out tables
   * unchanged. Override this to handle any node type whose own case method is not overridden.
   */
  public void defaultCase(Node node){
  }
}
