/*
 * Implements the tuple type registered under the XML name "article", reading its typed columns
 * (kind, category, authors, date, external identifiers) through iterable, seek and
 * getFirstAvailableDatum. Identifier getters pass each raw value through a Logistics handler and
 * wrap valid text as typed ids, which feed getLogisticsIds and the citation lookups. Citation
 * counts and Scopus metrics are fetched lazily by resolver objects run on a static pool of eight
 * daemon workers; a caller either blocks, polling until the resolver clears its field, or passes a
 * listener that the resolver's phantom notifies. Results are cached per instance, and ResBy.NotYet
 * marks a lookup not yet finished.
 */
package jp.ac.ixteria.edb.tuple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.CiNii;
import jp.ac.ixteria.db.logistics.DOI;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.WebOfScience;
import jp.ac.ixteria.db.logistics.orcid.Work;
import jp.ac.ixteria.db.logistics.researchmap.Location;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPhantom;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.EdbTupleSpi;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_Scopus;
import jp.ac.ixteria.edb.extdb.EdbExtDB_WebOfScience;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.w3c.dom.Element;

public class EdbArticle extends EdbTupleSpi{
	public static final String TUPLE_SPI_XML_XN="article";
	
	static{
		// Runs when the class is initialized, pairing the XML name with this class in the tuple
		// SPI registry.
		registerTupleSpiModule(TUPLE_SPI_XML_XN,EdbArticle.class);
	}
	
	/**
	 * Binds the new, empty tuple to the EDB table with the same name the class was registered
	 * under.
	 */
	public static EdbArticle createTuple(final EDB ec){
		return new EdbArticle(ec,ec.getTable(TUPLE_SPI_XML_XN));
	}
	
	public EdbArticle(final EDB ec,final Element root){
		super(ec,root);
	}
	public EdbArticle(final EDB ec,final EdbTable tbl){
		super(ec,tbl);
	}
	
	@Override
	public boolean isArticle(){
		return true;
	}
	
	/**
	 * Entity ids compared with a datum's eid; the category ids are package-private, while the
	 * kind, invitation and collaboration ids are public.
	 */
	static final int EID_CATEGORY_Education=	147935;
	static final int EID_CATEGORY_Research=		147936;
	static final int EID_CATEGORY_SocialContribution=147937;
	static final int EID_CATEGORY_Management=	147940;
	static final int EID_CATEGORY_Support=		147941;
	static final int EID_CATEGORY_Diagnosis=	147942;
	
	public static final int EID_KIND_Book=					10442;
	public static final int EID_KIND_JudgedPaper=			10443;
	public static final int EID_KIND_UnrefereedPaper=		60752;
	public static final int EID_KIND_ShortLetter=			10444;
	public static final int EID_KIND_Review_Commentary=		10445;
	public static final int EID_KIND_InternationalConference=10446;
	public static final int EID_KIND_DomesticConference=	20015;
	public static final int EID_KIND_Works=					60746;
	public static final int EID_KIND_Etcetera_Workshop=		10447;
	public static final int EID_KIND_Report=				60753;
	
	static final int EID_JUDGE_peer_review=				60021;
	public static final int EID_INVITATION_invited=				60022;
	public static final int EID_INVITATION_requested=			60023;
	public static final int EID_COLLABORATION_Group=			309490;
	public static final int EID_COLLABORATION_University=		309491;
	public static final int EID_COLLABORATION_Domestic=			309492;
	public static final int EID_COLLABORATION_International=	309493;
	public static final int EID_COLLABORATION_Outside_Group=			309549;
	public static final int EID_COLLABORATION_Outside_Organization=	309550;
	public static final int EID_COLLABORATION_Outside_Domestic=		309551;
	public static final int EID_COLLABORATION_Outside_International=	309552;
	
	/**
	 * Scholar-class ids tested by scholarClassIsBachelorStudent and
	 * scholarClassIsGraduateSchoolStudent.
	 */
	static final int EID_SCHOLAR_CLASS_BachelorStudent=179550;
	static final int EID_SCHOLAR_CLASS_MasterStudent=179551;
	static final int EID_SCHOLAR_CLASS_DoctorStudent=179552;
	static final int EID_SCHOLAR_CLASS_Master2Student=179553;
	static final int EID_SCHOLAR_CLASS_Doctor2Student=179554;
	static final int EID_SCHOLAR_CLASS_ResearchStudent=179555;
	
	/**
	 * Returns the eid of the first datum in the named column for which atPresent() holds, skipping
	 * earlier entries that fail it; with no such datum the result is EdbEID.NULL, never null.
	 */
	private EdbEID getXXX(final String cxn){
		mapping();
		for(EdbDatum datum:iterable(cxn))if(datum.atPresent())return datum.eid();
		return EdbEID.NULL;
	}
	public EdbEID getKind(){
		return getXXX("@.kind");
	}
	public EdbEID getCategory(){
		return getXXX("@.category");
	}
	public EdbEID getLanguage(){
		return getXXX("@.language");
	}
	public EdbEID getInvitation(){
		return getXXX("@.invitation");
	}
	public EdbEID getJudge(){
		return getXXX("@.judge");
	}
	public EdbEID getCollaboration(){
		return getXXX("@.collaboration");
	}
	public EdbEID getScholarClass(){
		return getXXX("@.scholarclass");
	}
	public boolean scholarClassIsBachelorStudent(){
		return getScholarClass().equals(EID_SCHOLAR_CLASS_BachelorStudent);
	}
	/**
	 * Only the four master and doctor ids count; the bachelor and research-student ids give false.
	 */
	public boolean scholarClassIsGraduateSchoolStudent(){
		final EdbEID eid=getScholarClass();
		return
			eid.equals(EID_SCHOLAR_CLASS_MasterStudent)||
			eid.equals(EID_SCHOLAR_CLASS_DoctorStudent)||
			eid.equals(EID_SCHOLAR_CLASS_Master2Student)||
			eid.equals(EID_SCHOLAR_CLASS_Doctor2Student);
	}
	
	public Iterable<EdbDatum> authors(){
		return iterable("@.author");
	}
	/**
	 * The first author is the first author entry passing atPresent(), not necessarily the first
	 * entry stored.
	 */
	public EdbEID getFirstAuthor(){
		return getXXX("@.author");
	}
	/**
	 * Matches through the author tuple's getExpand() set rather than by plain eid equality; an
	 * invalid first author or an authorEid with no tuple gives false.
	 */
	public boolean isFirstAuthor(final EdbEID authorEid){
		final EdbEID eid=getFirstAuthor();
		if(!eid.isValid())return false;
		final EdbTuple author=getEDB().getTuple(authorEid);
		if(author==null)return false;
		return author.getExpand().contains(eid);
	}
	
	/**
	 * Stops at the first author whose valid eid is in eids, even when that author has no role; an
	 * empty caption is returned when nothing matches or the matched author has no role datum.
	 */
	public EdbCaption getAuthorRole(final Collection<EdbEID> eids){
		EdbCaption cap=new EdbCaption();
		mapping();
		for(EdbDatum datum:authors()){
			if(!datum.eidIsValid() || !eids.contains(datum.eid()))continue;
			EdbDatum role=EdbTC.getFirstDatum(datum.seek("@.role"));
			if(role!=null)cap=role.getCaption();
			break;
		}
		return cap;
	}
	
	public static boolean authorIsStudent(EdbDatum datum){
		return Student.datumIsStudent(datum);
	}
	/**
	 * Uses the first stored author datum, unlike getFirstAuthor, which filters with atPresent().
	 */
	public boolean firstAuthorIsStudent(){
		mapping();
		EdbDatum datum=EdbTC.getFirstDatum(seek("@.author"));
		if(datum==null)return false;
		return authorIsStudent(datum);
	}
	public int numberOfStudentAuthors(){
		mapping();
		int num=0;
		for(EdbDatum datum: authors())if(authorIsStudent(datum))num++;
		return num;
	}
	/**
	 * False when the author column is absent; true only for exactly one author entry.
	 */
	public boolean isSingleAuthor(){
		mapping();
		EdbTC tc=seek("@.author");
		if(tc==null)return false;
		return tc.size()==1;
	}
	
	public boolean isPeerReviewed(){
		return getXXX("@.judge").equals(EID_JUDGE_peer_review);
	}
	@Override
	public EdbDate getDate(){
		// With no usable date datum the article gets EdbDate(0), so getFiscalYear and getCivilYear
		// still return a value instead of failing.
		final EdbDatum datum=getFirstAvailableDatum("@.date");
		if(datum!=null)return datum.getDate();
		return new EdbDate(0);
	}
	/**
	 * Replaces every existing date value, or creates the column from the table's "@.date"
	 * definition, then stores the date's string form as the single value.
	 */
	public void setDate(EdbDate date){
		EdbTC tc=seek("@.date");
		if(tc!=null)tc.removeAll();
		else {
			tc=new EdbTC(this,getTable().seek("@.date"));
			append(tc);
		}
		tc.add(new EdbDatum(tc,date.toString(),null,null));
	}
	public int getFiscalYear(){
		return getDate().getFiscalYear();
	}
	public int getCivilYear(){
		return getDate().getCivilYear();
	}
	
	/**
	 * The DOI text comes from modifyAndCheckLogisticsId with the DOI handler; when the resulting
	 * text is not valid, null is returned, and the other identifier getters follow the same
	 * pattern.
	 */
	public DOI getDOI(){
		mapping();
		final String txt=modifyAndCheckLogisticsId(getFirstAvailableDatum("@.doi"),DOI.doiHandler);
		if(TextUtility.textIsValid(txt))return new DOI(txt);
		else return null;
	}
	public PubMed.PMID getPMID(){
		mapping();
		final String txt=modifyAndCheckLogisticsId(getFirstAvailableDatum("@.pmid"),PubMed.pmidHandler);
		if(TextUtility.textIsValid(txt))return new PubMed.PMID(txt);
		else return null;
	}
	public CiNii.CRID getCRID(){
		mapping();
		final String txt=modifyAndCheckLogisticsId(getFirstAvailableDatum("@.crid"),CiNii.cridHandler);
		if(TextUtility.textIsValid(txt))return new CiNii.CRID(txt);
		else return null;
	}
	public CiNii.NAID getNAID(){
		mapping();
		final String txt=modifyAndCheckLogisticsId(getFirstAvailableDatum("@.naid"),CiNii.naidHandler);
		if(TextUtility.textIsValid(txt))return new CiNii.NAID(txt);
		else return null;
	}
	public ISSN getISSN(){
		mapping();
		final String txt=modifyAndCheckLogisticsId(getFirstAvailableDatum("@.magazine.issn"),ISSN.issnHandler);
		if(TextUtility.textIsValid(txt))return new ISSN(txt);
		else return null;
	}
	public WebOfScience.ArticleNumber getWOS(){
		mapping();
		final String txt=modifyAndCheckLogisticsId(getFirstAvailableDatum("@.wos"),WebOfScience.articleNumberHandler);
		if(TextUtility.textIsValid(txt))return new WebOfScience.ArticleNumber(txt);
		else return null;
	}
	/**
	 * LinkedHashSet keeps column order and drops repeated ids; only entries whose handled text is
	 * valid are added, so an article without Scopus ids gets an empty set.
	 */
	public Set<Scopus.ScopusArticleId> getScopusArticleIds(){
		mapping();
		Set<Scopus.ScopusArticleId> set=new LinkedHashSet<>();
		for(EdbDatum datum:iterable("@.scopus")){
			final String txt=modifyAndCheckLogisticsId(datum,Scopus.eidHandler);
			if(TextUtility.textIsValid(txt))set.add(new Scopus.ScopusArticleId(txt));
		}
		return set;
	}
/**
 * Same collection pattern as getScopusArticleIds, with Work.idHandler both checking the text and
 * creating the id.
 */
public Set<Logistics.Id<Work>> getORCIDPaths(){
	mapping();
	final Logistics.IdHandler<Work> idhdr=Work.idHandler;
	Set<Logistics.Id<Work>> set=new LinkedHashSet<>();
			for(EdbDatum datum:iterable("@.orcid")){
				final String txt=modifyAndCheckLogisticsId(datum,idhdr);
				if(TextUtility.textIsValid(txt))set.add(idhdr.createId(txt));
			}
	return set;
}	
	public Set<Logistics.Id<Location>> getResearchmapLocations(){
		mapping();
		final Logistics.IdHandler<Location> idhdr=Location.idHandler;
		Set<Logistics.Id<Location>> set=new LinkedHashSet<>();
		for(EdbDatum datum:iterable("@.researchmap")){
			final String txt=modifyAndCheckLogisticsId(datum,idhdr);
			if(TextUtility.textIsValid(txt))set.add(idhdr.createId(txt));
		}
		return set;
	}
	/**
	 * -1 means no citation datum; the resolvers below treat a -1 from an imported article as "no
	 * count".
	 */
	public int getCitation(){
		mapping();
		EdbDatum datum=getFirstAvailableDatum("@.citation");
		if(datum!=null)return datum.getInteger();
		else return -1;
	}
	/**
	 * Replaces every existing citation value with the decimal string of citation, creating the
	 * column first when absent.
	 */
	public void setCitation(final int citation){
		EdbTC tc=seek("@.citation");
		if(tc!=null)tc.removeAll();
		else {
			tc=new EdbTC(this,getTable().seek("@.citation"));
			append(tc);
		}
		tc.add(new EdbDatum(tc,""+citation,null,null));
	}
	public boolean hasBeenRetracted(){
		return false;
	}
	/**
	 * -2 means the ISSN lookup has not been tried; any other negative value means it was tried and
	 * failed, so later calls skip straight to the magazine fallback.
	 */
	private double snip=-2;
	private String snip_source=null;
	/**
	 * A cached non-negative SNIP is returned with its recorded log text appended to log; otherwise
	 * the ISSN lookup for the article's civil year is tried once, then the largest SNIP of the
	 * linked magazines.
	 */
	public double lookupSNIP(StringBuilder log){
		if(snip>=0){
			if(log!=null && TextUtility.textIsValid(snip_source))log.append(snip_source);
			return snip;
		}
		int year=getCivilYear();
		if(snip==-2)snip=new EdbExtDB_ISSN(this.getEDB()).lookupSNIP(getISSN(),year,log);
		if(snip>=0){
			// The log gathered by a successful ISSN lookup is kept so later calls can replay it
			// into their own logs.
			if(TextUtility.textIsValid(log))snip_source=log.toString();
			return snip;
		}
		// The magazine fallback is recomputed on every call and is not cached; with no valid
		// magazine tuple it returns -1, and each result below -1 is ignored.
		double m_snip=-1;
		for(EdbDatum datum:iterable("@.magazine")){
			if(!datum.eidIsValid())continue;
			EdbMagazine magazine=getEDB().getTuple(EdbMagazine.class,datum);
			if(magazine==null)continue;
			double s=magazine.lookupSNIP(year,log);
			if(m_snip<s)m_snip=s;
		}
		return m_snip;
	}
	public double lookupSNIP(){
		return lookupSNIP(new StringBuilder());
	}
	
	/**
	 * Impact-factor cache with the same -2 "not tried" convention as snip.
	 */
	private double impactfactor=-2;
	private String impactfactor_source="";
	/**
	 * Same flow as lookupSNIP: cached ISSN value, then a one-time ISSN lookup, then the largest
	 * impact factor among linked magazines.
	 */
	public double lookupImpactFactor(StringBuilder log){
		if(impactfactor>=0){
			if(log!=null && TextUtility.textIsValid(impactfactor_source))log.append(impactfactor_source);
			return impactfactor;
		}
		int year=getCivilYear();
		if(impactfactor==-2)impactfactor=new EdbExtDB_ISSN(this.getEDB()).lookupImpactFactor(getISSN(),year,log);
		if(impactfactor>=0){
			if(TextUtility.textIsValid(log))impactfactor_source=log.toString();
			return impactfactor;
		}
		double m_if=-1;
		for(EdbDatum datum:iterable("@.magazine")){
			if(!datum.eidIsValid())continue;
			EdbMagazine magazine=getEDB().getTuple(EdbMagazine.class,datum);
			if(magazine==null)continue;
			double s=magazine.lookupImpactFactor(year,log);
			if(m_if<s)m_if=s;
		}
		return m_if;
	}
	public double lookupImpactFactor(){
		return lookupImpactFactor(new StringBuilder());
	}
	
	/**
	 * How a citation value was resolved; NotYet is the state before any resolution, NONE means the
	 * lookup finished without a value.
	 */
	public enum ResBy{
		NotYet,NONE,ID,PMID,DOI
	}
	/**
	 * Value reported as "no value" by the resolvers; getExtraColumnValue turns it into an empty
	 * string.
	 */
	private static final int EV_NONE=-1;
	private static final int SimultaneousResolvers=8;
	/**
	 * Worker pool shared by every article, running at most SimultaneousResolvers resolvers at once
	 * on daemon threads.
	 */
	private static class EVRExecutor extends TaskWorkers{
		EVRExecutor(){
			super(SimultaneousResolvers);
			setWorkerAsDaemon(true);
		}
		void addResolver(ExtraValueResolver<? extends EdbArticle> res){
			// Starts the resolver's task and moves it to the front so the most recent request runs
			// before older queued ones.
			res.task=startWorker(res::resolveExtraValue,0);
			moveTaskToAhead(res.task);
		}
		void request(ExtraValueResolver<? extends EdbArticle> res){
			// A repeated request only moves a still-pending task forward; once the resolver has
			// cleared task, nothing happens.
			if(res.task!=null)moveTaskToAhead(res.task);
		}
	}
	private static EVRExecutor extraValueResolverExecutor=new EVRExecutor();
	/**
	 * One pending lookup: the worker fills times_cited, resolved_by and l_articles, then copies
	 * them into the article's cached fields inside resolve().
	 */
	private abstract class ExtraValueResolver<T extends EdbArticle>{
		TaskWorkers.WorkerTask task;
		EdbPhantom phantom;
		int times_cited=-1;
		ResBy resolved_by=ResBy.NONE;
		/**
		 * Thread blocked polling for the result; it is interrupted when resolution ends so its 20
		 * ms sleep ends early.
		 */
		Thread waiter;
		List<T> l_articles=new ArrayList<>();
		ExtraValueResolver(final EdbPhantom p,final Thread w){
			phantom=p;
			waiter=w;
		}
		/**
		 * Order matters: resolve() stores the results and clears the article's resolver field
		 * before the waiter is woken and listeners are notified, so both see the final values.
		 */
		public void resolveExtraValue(){
			resolve();
			if(waiter!=null)waiter.interrupt();
			phantom.notifyListener();
			task=null;
		}
		abstract void resolve();
	}
	
	/**
	 * WOS cache; while wos_resolved_by is NotYet, wos_times_cited is not meaningful.
	 */
	private int wos_times_cited=-1;
	private ResBy wos_resolved_by=ResBy.NotYet;
	public int getTimesCitedOnWOS(){
		return getTimesCitedOnWOS(null);
	}
	private ExtraValueResolver<EdbArticle> wosResolver=null;
	/**
	 * Without a listener the caller blocks until wosResolver becomes null; with a listener it
	 * returns at once, usually with -1 while still NotYet, and the listener is told when the value
	 * is ready.
	 */
	public int getTimesCitedOnWOS(EdbPhantomListener lis){
		if(wos_resolved_by!=ResBy.NotYet)return wos_times_cited;
		// Without a WOS article number or DOI no lookup is queued and the result is fixed as NONE
		// with -1.
		if(!Logistics.isValid(getWOS()) && !Logistics.isValid(getDOI())){
			wos_times_cited=-1;
			wos_resolved_by=ResBy.NONE;
			return wos_times_cited;
		}
		ExtraValueResolver<EdbArticle> resolver=wosResolver;
		if(resolver==null){
			// Only the first caller creates a resolver; later callers while it is pending just
			// reprioritize it and register their listeners.
			resolver=wosResolver=new ExtraValueResolver_WOS(createPhantom(),(lis!=null)?null:Thread.currentThread());
			resolver.phantom.addListener(lis);
			extraValueResolverExecutor.addResolver(resolver);
		}else{
			extraValueResolverExecutor.request(resolver);
			resolver.phantom.addListener(lis);
		}
		// If execute throws, wos_resolved_by stays NotYet, so the next call queues a fresh
		// resolver.
		if(lis==null)while(wosResolver!=null)try{Thread.sleep(20);}catch(InterruptedException e){}
		return wos_times_cited;
	}
	/**
	 * Always blocks and returns the articles gathered by the resolver; an empty list when nothing
	 * was imported.
	 */
	public List<EdbArticle> getWOSArticles(){
		ExtraValueResolver<EdbArticle> resolver=wosResolver;
		if(resolver==null){
			resolver=wosResolver=new ExtraValueResolver_WOS(createPhantom(),Thread.currentThread());
			extraValueResolverExecutor.addResolver(resolver);
		}else{
			extraValueResolverExecutor.request(resolver);
		}
		while(wosResolver!=null)try{Thread.sleep(20);}catch(InterruptedException e){}
		return resolver.l_articles;
	}
	private class ExtraValueResolver_WOS extends ExtraValueResolver<EdbArticle>{
		ExtraValueResolver_WOS(final EdbPhantom p,final Thread w){
			super(p,w);
		}
		@Override
		void resolve(){
			try{
				execute();
				wos_times_cited=times_cited;
				wos_resolved_by=resolved_by;
			}catch(Exception e){
			}finally{
				wosResolver=null;
			}
		}
		
		/**
		 * Tries the WOS summary by article number first and the DOI search second; each found
		 * article is added to l_articles, and a non-negative citation ends the search.
		 */
		private void execute(){
			{
				final WebOfScience.ArticleNumber wos=getWOS();
				if(Logistics.isValid(wos)){
					try{
						UTLF utlf=edb.egRepGet(EdbExtDB_WebOfScience.createId_SummaryWOS(wos));
						if(utlf!=null){
							EdbArticle article=new EdbExtDB_WebOfScience(edb).importArticleFromSummary(utlf);
							if(article!=null){
								l_articles.add(article);
								times_cited=article.getCitation();
								resolved_by=ResBy.ID;
							}
						}
					}catch(UTLFException e){
					}
					// A found article with citation -1 does not stop here, so the DOI search is
					// still tried.
					if(times_cited>=0)return;
				}
			}
			{
				final DOI doi=getDOI();
				if(Logistics.isValid(doi)){
					try{
						UTLF utlf=edb.egRepGet(EdbExtDB_WebOfScience.createId_SearchByDOI(doi));
						if(utlf!=null){
							EdbArticle article=new EdbExtDB_WebOfScience(edb).importArticleFromSearch_DOI(utlf);
							if(article!=null){
								l_articles.add(article);
								times_cited=article.getCitation();
								resolved_by=ResBy.DOI;
							}
						}
					}catch(UTLFException e){
					}
					if(times_cited>=0)return;
				}
			}
			// Reached when neither lookup gave a count, even if l_articles holds an article whose
			// citation was -1.
			times_cited=-1;
			resolved_by=ResBy.NONE;
		}
	}
	
	
	
	/**
	 * Scopus cache shared by the three metric getters, all filled by one resolver run.
	 */
	private int scopus_times_cited=-1;
	private double scopus_fwci=-1;
	private int scopus_citationBenchmark=-1;
	private ResBy scopus_resolved_by=ResBy.NotYet;
	public int getTimesCitedOnScopus(){
		return getTimesCitedOnScopus(null);
	}
	public int getTimesCitedOnScopus(EdbPhantomListener lis){
		retrieveMetricValuesOnScopus(lis);
		return scopus_times_cited;
	}
	public double getFWCIOnScopus(){
		return getFWCIOnScopus(null);
	}
	public double getFWCIOnScopus(EdbPhantomListener lis){
		retrieveMetricValuesOnScopus(lis);
		return scopus_fwci;
	}
	public int getCitationBenchmarkOnScopus(){
		return getCitationBenchmarkOnScopus(null);
	}
	public int getCitationBenchmarkOnScopus(EdbPhantomListener lis){
		retrieveMetricValuesOnScopus(lis);
		return scopus_citationBenchmark;
	}
	
	private ExtraValueResolver<EdbExtDB_Scopus.Article> scopusResolver=null;
	/**
	 * Same blocking or listener pattern as getTimesCitedOnWOS, but one resolution fills the
	 * times-cited, FWCI and citation-benchmark fields together.
	 */
	private void retrieveMetricValuesOnScopus(EdbPhantomListener lis){
		if(scopus_resolved_by!=ResBy.NotYet)return;
		// A lookup is queued only if the article has a Scopus id, a PMID or a DOI; otherwise all
		// three metrics are fixed at -1 with NONE.
		if(getScopusArticleIds().isEmpty() && !Logistics.isValid(getPMID()) && !Logistics.isValid(getDOI())){
			scopus_times_cited=-1;
			scopus_fwci=-1f;
			scopus_citationBenchmark=-1;
			scopus_resolved_by=ResBy.NONE;
			return;
		}
		ExtraValueResolver<EdbExtDB_Scopus.Article> resolver=scopusResolver;
		if(resolver==null){
			resolver=scopusResolver=new ExtraValueResolver_Scopus(createPhantom(), (lis!=null)?null : Thread.currentThread());
			resolver.phantom.addListener(lis);
			extraValueResolverExecutor.addResolver(resolver);
		}else{
			extraValueResolverExecutor.request(resolver);
			resolver.phantom.addListener(lis);
		}
		if(lis==null)while(scopusResolver!=null)try{Thread.sleep(20);}catch(InterruptedException e){}
	}
	
	/**
	 * Always blocks; returns the Scopus articles gathered by the resolver, possibly empty.
	 */
	public List<EdbExtDB_Scopus.Article> getScopusArticles(){
		ExtraValueResolver<EdbExtDB_Scopus.Article> resolver=scopusResolver;
		if(resolver==null){
			resolver=scopusResolver=new ExtraValueResolver_Scopus(createPhantom(),Thread.currentThread());
			extraValueResolverExecutor.addResolver(resolver);
		}else{
			extraValueResolverExecutor.request(resolver);
		}
		while(scopusResolver!=null)try{Thread.sleep(20);}catch(InterruptedException e){}
		return resolver.l_articles;
	}

	private class ExtraValueResolver_Scopus extends ExtraValueResolver<EdbExtDB_Scopus.Article>{
		double fwci=-1;
		int citationBenchmark=-1;
		ExtraValueResolver_Scopus(final EdbPhantom p,final Thread w){
			super(p,w);
		}
		@Override
		void resolve(){
			try{
				execute();
				scopus_times_cited=times_cited;
				scopus_fwci=fwci;
				scopus_citationBenchmark=citationBenchmark;
				scopus_resolved_by=resolved_by;
			}catch(Exception e){
			}finally{
				scopusResolver=null;
			}
		}

		/**
		 * Reads the stored XML from the cluster when one is configured and enabled for repository
		 * use, otherwise from the first row with non-empty content returned by the extdbretr
		 * query, and wraps it as an encapsulated "application/xml" UTLF; null when no content is
		 * found.
		 */
		private UTLF retrieveScopusArticleUTLFFromExtRDB(final Logistics.Id id,final String title,final PgRDB.Condition condition) throws UTLFException{
			String content=null;
			if(Logistics.extrdbCluster!=null && Logistics.useExtRDBClusterAsRepository){
				content=Logistics.extrdbCluster.retrieve1value(new PgRDB.Column("content"),new PgRDB.From(new PgRDB.Table("scopus_article_xml")),
					new PgRDB.Where(condition));
			}else{
				final CSVParser parser=edb.egExtRDB(extdbretr_dbName,ExtRDB.createSelectQuery(new PgRDB.Fields(extdbretr_c_scopus_article_xml__content),
					new PgRDB.From(extdbretr_t_scopus_article_xml),new PgRDB.Where(condition)));
				if(parser!=null)for(CSVRecord rec:parser){
						content=rec.get(extdbretr_c_scopus_article_xml__content.getName());
						if(TextUtility.textIsValid(content))break;
				}
			}
			if(TextUtility.textIsValid(content))return UTLFFactory.createEncapsulatedUTLF(id,title,content,"application/xml","public");
			else return null;
		}
		/**
		 * Three sources in order: Scopus ids, then PMID, then DOI, each tried first in the
		 * external database and then in the repository; a non-negative total ends the search.
		 */
		private void execute(){
			//import from details/eid/
			final Set<Scopus.ScopusArticleId> s_scopusids=getScopusArticleIds();
			if(!s_scopusids.isEmpty()){
				// Citations of all Scopus ids are summed: ids giving 3 and 5 citations yield 8,
				// while ids whose citation is -1 add nothing.
				for(Scopus.ScopusArticleId scopusid:s_scopusids){
					try{
						final String scopus=scopusid.getLocalId(1);
						UTLF utlf=retrieveScopusArticleUTLFFromExtRDB(EdbExtDB_Scopus.createId_DetailsEID(scopusid),scopus,
								extdbretr_c_scopus_article_xml__eid.eq(scopus));
						if(utlf==null)utlf=edb.egRepGet(EdbExtDB_Scopus.createId_DetailsEID(scopusid));
						if(utlf!=null){
							EdbExtDB_Scopus.Article article=new EdbExtDB_Scopus(edb).importArticleFromDetails(utlf);
							if(article!=null){
								l_articles.add(article);
								final int tc=article.getCitation();
								if(tc!=-1){
									// times_cited starts at -1, so the first real count resets it
									// to 0 before adding.
									if(times_cited==-1)times_cited=0;
									times_cited+=tc;
								}
								resolved_by=ResBy.ID;
								resolveMetricValues(article);
								continue;
							}
						}
					}catch(UTLFException e){
						continue;
					}
					// A UTLFException skips to the next id, but a missing UTLF or an article that
					// fails to import ends the id loop.
					break;
				}
				// The PMID and DOI searches run only if no id gave a count.
				if(times_cited>=0)return;
			}
			//import from search/pmid/
			{
				final PubMed.PMID pmid=getPMID();
				if(Logistics.isValid(pmid)){
					try{
						UTLF utlf=retrieveScopusArticleUTLFFromExtRDB(EdbExtDB_Scopus.createId_SearchByPMID(pmid),pmid.getLocalId(1),
								extdbretr_c_scopus_article_xml__pmid.eq(pmid.getLocalId(1)));
						if(utlf==null)utlf=edb.egRepGet(EdbExtDB_Scopus.createId_SearchByPMID(pmid));
						if(utlf!=null){
							EdbExtDB_Scopus.Article article=new EdbExtDB_Scopus(edb).importArticleFromSearch(utlf);
							if(article!=null){
								l_articles.add(article);
								final int tc=article.getCitation();
								if(tc!=-1){
									if(times_cited==-1)times_cited=0;
									times_cited+=tc;
								}
								resolved_by=ResBy.PMID;
								resolveMetricValues(article);
							}
						}
					}catch(UTLFException e){
					}
					// Counts from an earlier source that returned -1 leave times_cited at -1, so
					// the DOI search follows.
					if(times_cited>=0)return;
				}
			}
			//import from search/doi/
			{
				DOI doi=getDOI();
				if(Logistics.isValid(doi)){
					try{
						UTLF utlf=retrieveScopusArticleUTLFFromExtRDB(EdbExtDB_Scopus.createId_SearchByDOI(doi),doi.getLocalId(1),
								extdbretr_c_scopus_article_xml__doi.eq(doi.getLocalId(1)));
						if(utlf==null)utlf=edb.egRepGet(EdbExtDB_Scopus.createId_SearchByDOI(doi));
						if(utlf!=null){
							EdbExtDB_Scopus.Article article=new EdbExtDB_Scopus(edb).importArticleFromSearch(utlf);
							if(article!=null){
								l_articles.add(article);
								final int tc=article.getCitation();
								if(tc!=-1){
									if(times_cited==-1)times_cited=0;
									times_cited+=tc;
								}
								resolved_by=ResBy.DOI;
								resolveMetricValues(article);
							}
						}
					}catch(UTLFException e){
					}
					if(times_cited>=0)return;
				}
			}
			// When no source gave a count, all metrics are reset, discarding any FWCI or benchmark
			// found along the way.
			times_cited=-1;
			fwci=-1;
			citationBenchmark=-1;
			resolved_by=ResBy.NONE;
		}
		
		/**
		 * For each Scopus id of the imported article, reads name/value rows from
		 * scival_publication, skipping rows with empty names or with empty or "-" values.
		 */
		private void resolveMetricValues(EdbArticle article){
			for(Scopus.ScopusArticleId scopusid:article.getScopusArticleIds()){
				CSVParser parser=edb.egExtRDB(extdbretr_dbName,ExtRDB.createSelectQuery(new PgRDB.Fields(extdbretr_c_scival_publication__name,
					extdbretr_c_scival_publication__value),new PgRDB.From(extdbretr_t_scival_publication),
					new PgRDB.Where(extdbretr_c_scival_publication__eid.eq(scopusid.getLocalId(1)))));
				if(parser!=null)for(CSVRecord rec:parser){
					final String cn=rec.get(extdbretr_c_scival_publication__name.getName());
					if(!TextUtility.textIsValid(cn))continue;
					final String value=rec.get(extdbretr_c_scival_publication__value.getName());
				if(!TextUtility.textIsValid(value) || "-".equals(value))continue;
					final double v=TextUtility.textToReal(value);
					switch(cn){
					case "Field-Weighted Citation Impact":
						// Keeps the largest FWCI across ids and sources.
						if(fwci==-1 || fwci<v)fwci=v;
						break;
					case "Field-Weighted Outputs in Top Citation Percentiles, per percentile":
						// Stores 100 minus the percentile value and keeps the largest: values 10
						// and 25 give 90 and 75, so 90 remains.
						if(citationBenchmark==-1 || citationBenchmark<=100-v)citationBenchmark=(int)(100-v);
						break;
					}
				}
			}
		}
	}
	/**
	 * Table and column descriptors for the extdbretr external database used by the Scopus
	 * resolver.
	 */
	static private String extdbretr_dbName	="extdbretr";
	static private PgRDB.Table extdbretr_t_scival_publication=new PgRDB.Table("scival_publication");
	static private PgRDB.Column extdbretr_c_scival_publication__eid=new PgRDB.Column("eid");
	static private PgRDB.Column extdbretr_c_scival_publication__name=new PgRDB.Column("name");
	static private PgRDB.Column extdbretr_c_scival_publication__value=new PgRDB.Column("value");
	static private PgRDB.Table extdbretr_t_scopus_article_xml=new PgRDB.Table("scopus_article_xml");
	static private PgRDB.Column extdbretr_c_scopus_article_xml__eid=new PgRDB.Column("eid");
	static private PgRDB.Column extdbretr_c_scopus_article_xml__pmid=new PgRDB.Column("pmid");
	static private PgRDB.Column extdbretr_c_scopus_article_xml__doi=new PgRDB.Column("doi");
	static private PgRDB.Column extdbretr_c_scopus_article_xml__content=new PgRDB.Column("content");
	
	@Override
	public Object getExtraColumnValue(final String xcn){
		return getExtraColumnValue(xcn,null);
	}
	@Override
	public Object getExtraColumnValue(final String xcn,final EdbPhantomListener lis){
		final String nxcn=normalizeXN(xcn);
		if(!TextUtility.textIsValid(nxcn))return null;
		switch(nxcn){
		case "article._tc_wos":
			{
				final int tc=getTimesCitedOnWOS(lis);
				// Checked after the call because a listener call returns before resolution
				// finishes.
				if(wos_resolved_by==ResBy.NotYet)return null;
				if(tc==EV_NONE)return "";
				return tc;
			}
		case "article._tc_scopus":
			{
				final int tc=getTimesCitedOnScopus(lis);
				if(scopus_resolved_by==ResBy.NotYet)return null;
				if(tc==EV_NONE)return "";
				return tc;
			}
		case "article._fwci_scopus":
			{
				final double fwci=getFWCIOnScopus(lis);
				if(scopus_resolved_by==ResBy.NotYet)return null;
				if(fwci==EV_NONE)return "";
				return fwci;
			}
		case "article._citationbenchmark_scopus":
			{
				final int cb=getCitationBenchmarkOnScopus(lis);
				if(scopus_resolved_by==ResBy.NotYet)return null;
				if(cb==EV_NONE)return "";
				return cb;
			}
		}
		return null;
	}
	@Override
	public Color getExtraColumnColor(final String xcn){
		final String nxcn=normalizeXN(xcn);
		if(!TextUtility.textIsValid(nxcn))return null;
		switch(nxcn){
		case "article._tc_wos":
			return new EdbExtDB_WebOfScience(getEDB()).getColor();
		case "article._tc_scopus":
		case "article._fwci_scopus":
		case "article._citationbenchmark_scopus":
			return new EdbExtDB_Scopus(getEDB()).getColor();
		}
		return null;
	}
	
	@Override
	public Set<Logistics.Id> getLogisticsIds(){
		Set<Logistics.Id> set=super.getLogisticsIds();
		Logistics.Id id;
		if(Logistics.isValid(id=getWOS()))set.add(id);
		set.addAll(getScopusArticleIds());
		if(Logistics.isValid(id=getPMID()))set.add(id);
		if(Logistics.isValid(id=getDOI()))set.add(id);
		if(Logistics.isValid(id=getCRID()))set.add(id);
		if(Logistics.isValid(id=getNAID()))set.add(id);
		set.addAll(getORCIDPaths());
		set.addAll(getResearchmapLocations());
		return set;
	}
}
