/*
 * Defines a lookup from an article id string to metrics. The Scopus variant fetches FWCI and v_cb
 * values for a Scopus article id and caches each result in a synchronized map keyed by that id.
 */
package jp.ac.ixteria.edb.works;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.scopus.ArticleMetrics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;

public abstract class ArticleMetricResolver<M> {
	abstract public M resolve(final String id);
	public static class Metrics {
		public double v_fwci;
		public double v_cb;
	}
	public static class ArticleMetricResolver_Scopus extends ArticleMetricResolver<Metrics> {
		EDB edb;
		EdbExtDB_Scopus scopus;
		Map<String,Metrics> m_scopus2articleMetrics;
		public ArticleMetricResolver_Scopus(EDB ec) {
			this.m_scopus2articleMetrics = Collections.synchronizedMap(new HashMap<String,Metrics>());
			this.edb = ec;
			this.scopus = new EdbExtDB_Scopus(edb);
		}
		@Override
		public Metrics resolve(final String scopusid) {
			// containsKey tells a cached null apart from an id not yet looked up, so ids with no
			// metrics are not fetched again.
			if (m_scopus2articleMetrics.containsKey(scopusid)) {
				return m_scopus2articleMetrics.get(scopusid);
			}
			Metrics met = null;
			ArticleMetrics.Values values = new Scopus.ScopusArticleId(scopusid).getMetricValues();
			if (values!=null) {
				met = new Metrics();
				met.v_fwci = values.v_fwci;
				met.v_cb = values.v_cb;
			}
			// A null result is stored too, so lookups that found no metrics are remembered.
			m_scopus2articleMetrics.put(scopusid,met);
			return met;
		}
	}
}
