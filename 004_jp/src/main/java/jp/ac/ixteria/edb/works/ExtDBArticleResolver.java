/*
 * Maps a local article to its matching records in an external database, with Web of Science and
 * Scopus versions. Results are cached in a synchronized map under every logistics id of the
 * article and of the found records, so a later lookup through any of those ids returns the same
 * list. The helper methods all build on resolve: first record, first id, summed citation count,
 * earliest external date, and the earlier of the external and local dates.
 */
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.tuple.EdbArticle;

public abstract class ExtDBArticleResolver<T extends EdbArticle> {
	abstract public List<T> resolve(EdbArticle article);
	abstract public List<String> resolveIds(EdbArticle article);
	Map<UTLFId,List<T>> m_id2article;
	public ExtDBArticleResolver() {
		m_id2article = Collections.synchronizedMap(new HashMap<UTLFId,List<T>>());
	}
	/**
	 * Returns the first resolved record, or null when the list is empty.
	 */
	public T resolveFirst(EdbArticle article) {
		for (T art : resolve(article)) {
			return art;
		}
		return null;
	}
	public String resolveIdFirst(EdbArticle article) {
		for (String id : resolveIds(article)) {
			return id;
		}
		return null;
	}

	/**
	 * Returns null for an id that has not been resolved yet.
	 */
	public List<T> checkResolved(UTLFId id) {
		if (m_id2article.containsKey(id)) {
			return m_id2article.get(id);
		}
		return null;
	}

	public static class WebOfScience extends ExtDBArticleResolver<EdbArticle> {
		@Override
		public List<EdbArticle> resolve(EdbArticle article) {
			// Without a valid WOS id or DOI, an empty list is returned and nothing is cached.
			if (!Logistics.isValid(article.getWOS())&&!Logistics.isValid(article.getDOI())) {
				return new ArrayList<EdbArticle>();
			}
			final Set<Logistics.Id> set = article.getLogisticsIds();
			// The first cached hit on any of the article's ids ends the lookup.
			for (Logistics.Id id : set) {
				if (m_id2article.containsKey(id)) {
					return m_id2article.get(id);
				}
			}
			final List<EdbArticle> l_narticles = article.getWOSArticles();
			for (EdbArticle narticle : l_narticles) {
				// The ids of the found records join the key set, so the list is cached under those
				// ids too.
				set.addAll(narticle.getLogisticsIds());
			}
			for (Logistics.Id id : set) {
				m_id2article.put(id, l_narticles);
			}
			return l_narticles;
		}

		@Override
		public List<String> resolveIds(EdbArticle article) {
			// Always an empty list in this variant.
			List<String> list = new ArrayList<String>();
			return list;
		}
	}
	public static class Scopus extends ExtDBArticleResolver<EdbExtDB_Scopus.Article> {
		@Override
		public List<EdbExtDB_Scopus.Article> resolve(EdbArticle article) {
			// A lookup needs at least one Scopus article id, a valid PMID or a valid DOI.
			if (article.getScopusArticleIds().isEmpty()&&
					!Logistics.isValid(article.getPMID())&&
					!Logistics.isValid(article.getDOI())) {
				return new ArrayList<EdbExtDB_Scopus.Article>();
			}
			final Set<Logistics.Id> set = article.getLogisticsIds();
			for (Logistics.Id id : set) {
				if (m_id2article.containsKey(id)) {
					return m_id2article.get(id);
				}
			}
			final List<EdbExtDB_Scopus.Article> l_narticles = article.getScopusArticles();
			for (EdbExtDB_Scopus.Article narticle : l_narticles) {
				set.addAll(narticle.getLogisticsIds());
			}
			for (Logistics.Id id : set) {
				m_id2article.put(id, l_narticles);
			}
			return l_narticles;
		}

		@Override
		public List<String> resolveIds(EdbArticle article) {
			List<String> list = new ArrayList<String>();
			for (EdbExtDB_Scopus.Article narticle : resolve(article)) {
				for (jp.ac.ixteria.db.logistics.Scopus.ScopusArticleId id : narticle.getScopusArticleIds()) {
					// Each Scopus id adds getLocalId(1) to the list.
					list.add(id.getLocalId(1));
				}
			}
			return list;
		}

	}
	public int resolveCitation(EdbArticle article) {
		// -1 means no record had a non-negative count. Example: counts 3, -1 and 5 give 8; all
		// negative counts give -1.
		int times_cited = -1;
		for (EdbArticle narticle : resolve(article)) {
			int tc = narticle.getCitation();
			if (tc>=0) {
				if (times_cited<0) {
					times_cited = 0;
				}
				times_cited += tc;
			}
		}
		return times_cited;
	}
	public EdbDate resolveDate(EdbArticle article) {
		// Keeps the earliest date among the resolved records, or returns EdbDate(0) when there are
		// none.
		EdbDate date = null;
		for (EdbArticle narticle : resolve(article)) {
			EdbDate date2 = narticle.getDate();
			if ((date==null)||(date2.compareTo(date)<0)) {
				date = date2;
			}
		}
		return date!=null ? date : new EdbDate(0);
	}
	public EdbDate getEarlyDate(EdbArticle article) {
		final EdbDate date = resolveDate(article);
		EdbDate date2 = article.getDate();
		// The external date is preferred when the local date is unusable, or when both share a
		// year and the local month is 0 or less. Example: external 2019-03 with local 2019, month
		// 0, returns the external date. Otherwise the earlier usable date is returned.
		if (!date2.isUsable()||(date.year()==date2.year()&&date2.month()<=0)) {
			return date;
		}
		if (!date.isUsable()) {
			return date2;
		}
		if (date2.compareTo(date)<0) {
			return date2;
		}
		return date;
	}
}
