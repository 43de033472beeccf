/*
 * Stand-in for the renamed third-party RDF graph library (org.dalbelia), which no registry serves.
 * Wildcard subject for Graph.find.
 */
package org.dalbelia.graph;

public final class AnySubjectNode implements SubjectNode {
	public static final AnySubjectNode ANY_SUBJECT_NODE = new AnySubjectNode();

	private AnySubjectNode() {
	}
}
