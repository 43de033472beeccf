/*
 * Represents one record of a table as a linked list of column contents (EdbTC) headed by firstTC,
 * kept in the table's column order. A tuple is built from an XML element, duplicated, or filled by
 * mapping: when mapto() is valid, mapping() copies each column the tuple lacks from the mapped
 * tuple and stores that tuple's EOID in tuple_mapped. The TCDCallback and TCCallback traversals
 * walk columns and the columns nested inside data depth-first, and stop when a listener returns
 * false. Seeking, caption building, reference collection and conductor usage are all built on
 * these traversals. The expansion set and the conductor usage map are computed on first use and
 * cached.
 */
package jp.ac.ixteria.edb;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFId;

import org.w3c.dom.Element;

public class EdbTuple extends EdbObject implements Iterable<EdbTC>,EdbXMLSpi,Cloneable{

	public final boolean isTuple(){return true;}		

	protected EdbTable ti;
	protected EdbTC firstTC;
	/**
	 * EOID of the tuple this one was last mapped from, or 0 when unmapped; removeAll, remove and
	 * duplicate reset it to 0 so the next mapping() call rebuilds the column list.
	 */
	protected int tuple_mapped;
	protected boolean tuple_perm_checked;
	protected boolean tuple_perm_eliminated;
	protected int tuple_auth_check;
	protected String authlevel;
	protected int number_of_histories;
	
	public final Iterator<EdbTC> iterator(){
		return new EdbList.EdbListIterator<EdbTC>(firstTC);
	}
	/**
	 * Seeks the column by name and passes the result, which may be null, to EdbTC.beValidIterable,
	 * so callers can loop without a null check of their own.
	 */
	public final Iterable<EdbDatum> iterable(String xn){
		return EdbTC.beValidIterable(this.seek(xn));
		}
	public final Iterable<EdbDatum> iterable(EdbDatum p,String xn){
		return EdbTC.beValidIterable(this.seek(p,xn));
		}
	
	/**
	 * Returns a fresh empty array when there are no columns, otherwise the list's elements in list
	 * order.
	 */
	public EdbTC[] getTCArray(){
		if(this.firstTC==null) return new EdbTC[0];
		return EdbList.edbListToArray(this.firstTC,new EdbTC[0]);
		}
	
	void setAuthLevel(final String al){this.authlevel=al;}
	public String getAuthLevel(){return this.authlevel;}
				
	/**
	 * The root element's name must split on ":" into exactly two parts, and the second part names
	 * the table; with any other name or an unknown table the tuple has no table and no columns.
	 */
	EdbTuple(EDB edb_context,final Element root){
		super(edb_context,root);
		
		String rootxn[]=root.getNodeName().split(":");
		if(rootxn.length!=2) return;
		this.ti=this.edb.getTable(rootxn[1]);
		if(this.ti==null) return;
		
		for(EdbColumn ci:this.ti){
			EdbTC tc=new EdbTC(this,ci,root);
			// Each non-empty column is put in front of the list, and the reverse below restores
			// table column order; empty columns are left out.
			if(tc!=null && !tc.isEmpty())this.firstTC=EdbList.edbListConcatenate(tc,this.firstTC);
			}
		this.firstTC=EdbList.edbListReverse(this.firstTC);
		}
									
	/**
	 * Creates a tuple bound to the table with no columns yet.
	 */
	EdbTuple(EDB edb_context,EdbTable table){
		super(edb_context);
		this.ti=table;
		}
	
	/**
	 * Writes the base part first and then each column in list order, all enclosed in an element
	 * named after the table.
	 */
	public StringBuilder makeXML(final int mode){
		StringBuilder xml=new StringBuilder();
		xml.append(this.base.makeXML(mode));
		for(EdbTC tc:this)xml.append(tc.makeXML(mode));
		return EdbXML.makeEncloseRoot(this.ti.xmlname,this.ti.xmlname,mode,xml);
		}
	public StringBuilder makeXML(){
		return this.makeXML(0);
		}
	public StringBuilder makeCompletedXML(){
		return this.makeXML(2);
		}
	
	public EdbTable getTable(){return this.ti;}
	
	/**
	 * Object.clone is shallow, so base and the column list are rebuilt for the copy instead of
	 * staying shared with this tuple. Columns marked as mapped are skipped, so the copy holds only
	 * its own columns until its next mapping(). Returns null if cloning or base duplication fails.
	 */
	public EdbTuple duplicate(){
		EdbTuple n=null;
		try{n=(EdbTuple)this.clone();}
		catch(CloneNotSupportedException ex){this.edb.trace(ex);}
		if(n==null)return null;
		// Clears the copy's mapped marker, so the next mapping() call on the copy rebuilds its
		// column list from its mapto tuple.
		n.tuple_mapped=0;
		n.base=this.base.duplicate(n,this.edb);
		if(n.base==null)return null;
		n.fixed=false;
		n.firstTC=null;
		for(EdbTC tc:this){
			if(tc.isMapped())continue;
			n.firstTC=EdbList.edbListConcatenate(tc.duplicate(n),n.firstTC);
			}
		n.firstTC=EdbList.edbListReverse(n.firstTC);
		n.expand_checked=false;
		// Clears the cached expansion and conductor usage so the copy computes its own.
		n.s_expand_map=null;
		n.s_expand=null;
		n.resetUsage();
		return n;
		}
	
	public String normalizeXN(final EdbDatum datum,final String xn){return EDB.normalizeXN(this,datum,xn);}
	public String normalizeXN(final String xn){return EDB.normalizeXN(this,xn);}
	
	/**
	 * Mutable holder, so the anonymous listener can hand its result back to the caller.
	 */
	private class EdbEID_container{EdbEID eid=EdbEID.NULL;}
	public EdbEID getHierarchyParent(){return this.getHierarchyParent(false);}
	/**
	 * Returns NULL for tables that are not hierarchical. The first pass takes the first datum in a
	 * hierarchy-parent column whose eid is valid and at present. When that finds nothing and
	 * anytime is true, a second pass accepts any valid eid, current or not. The public overload
	 * passes false; captions pass true.
	 */
	private EdbEID getHierarchyParent(boolean anytime){
		final EdbTable ti=this.getTable();
		if(ti==null)return EdbEID.NULL;
		if(!ti.isHierarchical())return EdbEID.NULL;
		EdbEID_container cbd=new EdbEID_container();
		this.TCDCallback(new TCDCallbackListener<EdbEID_container>(cbd){
			public boolean callback(final EdbDatum datum){
				EdbColumn ci;
				if((ci=datum.getColumn())!=null && ci.hierarchyparent){
					if(datum.eidIsValid() && datum.atPresent()){
						this.getContext().eid=datum.eid();
						return false;
						}
					}
				return true;
				}
			});
		if(!cbd.eid.isValid() && anytime){
			this.TCDCallback(new TCDCallbackListener<EdbEID_container>(cbd){
				public boolean callback(final EdbDatum datum){
					EdbColumn ci;
					if((ci=datum.getColumn())!=null && ci.hierarchyparent){
						if(datum.eidIsValid()){
							this.getContext().eid=datum.eid();
							return false;
							}
						}
					return true;
					}
				});
			}
		return cbd.eid;
		}
			
	public boolean isEmpty(){
		// A tuple with a valid mapto counts as non-empty even without columns, since it draws its
		// content from the mapped tuple.
		if(this.mapto().isValid())return false;
		if(this.firstTC==null)return true;
		for(EdbTC tc:this)if(!tc.isEmpty())return false;
		return true;
		}
		
	/**
	 * recurse bounds how far up the parent chain captions are built. When mapping is still
	 * pending, which can happen while the mapped tuple is loaded as a phantom, a placeholder is
	 * returned. The parent caption is put before every column caption, not just once: with parent
	 * "A" and columns "x" and "y", the result is "A.x/A.y".
	 */
	private String makeCaption(final int mode,final EdbPhantomListener lis,final int recurse){
		String cap="";
		String pcap="";
		if(recurse<=0)return cap;			
		//go through mapping
		if(this.maptoIsValid()){
			this.mapping(lis);
			if(!this.isMapped())return "(mapping...)";
			}
		// for hierarchical table
		if(EdbCaption.isCapRecurse(mode) && this.getTable().isHierarchical()){
			//find parent's caption
			EdbEID parent=this.getHierarchyParent(true);
			if(parent.isValid() && !this.edb.captionIsOmitted(parent)){
				EdbObject ptuple=null;
				// With a listener, the parent is requested as a phantom that may not be loaded
				// yet; in that case it is not a tuple and "(loading...)" stands in for its
				// caption.
				if(lis!=null)ptuple=this.edb.getPhantom(parent,lis);
				else ptuple=this.edb.getTuple(parent);
				if(ptuple!=null && ptuple.isTuple())pcap=((EdbTuple)ptuple).makeCaption(mode,lis,recurse-1);
				else pcap="(loading...)";
				}
			if(TextUtility.textIsValid(pcap))pcap=pcap+".";
			}
		//make
		for(EdbTC tc:this){
			String s=tc.makeCaption(lis);
			if(TextUtility.textIsValid(s)){
				if(TextUtility.textIsValid(cap)){
					// Person tables join column captions with a space; all other tables use "/".
					if(this.getTable().isPerson())cap=cap+" ";
					else cap=cap+"/";
					}
				cap=cap+pcap+s;
				}
			}
		if(!TextUtility.textIsValid(cap))cap="(EID="+this.eid()+")";
		return cap;
		}
	public String makeCaption(final int mode,final EdbPhantomListener lis){
		return this.makeCaption(mode,lis,MAX_CAP_RECURSE);
		}
	
	private MLText getMLName(final int mode,final EdbPhantomListener lis,final int recurse){
		EdbCaption cap=this.getCaption(mode,lis,recurse);
		return new MLText(cap.getMainJapanese(),cap.getMainEnglish());
		}
	public MLText getMLName(final int mode,final EdbPhantomListener lis){
		return this.getMLName(mode,lis,MAX_CAP_RECURSE);
		}
	
	/**
	 * Builds the caption in two passes. Columns with caption 1 go into the main text; when mode
	 * has bit 1 set and the column is multilingual, their other-language text also goes into the
	 * sub text. Columns with caption 2 go only into the sub text, and only when bit 1 is set. The
	 * parent caption, when present, comes first, joined with ".".
	 */
	protected EdbCaption getCaption(final int mode,final EdbPhantomListener lis,final int recurse){
		EdbCaption cap=new EdbCaption(mode);
		if(recurse<=0)return cap;			
		//go through mapping
		if(this.maptoIsValid()){
			this.mapping(lis);
			if(!this.isMapped()){
				cap.concatenate("(mapping...)");
				cap.complete=false;
				return cap;
				}
			}
		EdbCaption pcap=new EdbCaption();
		// for hierarchical table
		if(EdbCaption.isCapRecurse(mode) && this.getTable().isHierarchical()){
			//find parent's caption
			EdbEID parent=this.getHierarchyParent(true);
			if(parent.isValid() && !this.edb.captionIsOmitted(parent))
				pcap=this.edb.getCaption(parent, mode, lis,recurse-1);
			}
		//make
		final String delimiter=(this.isPerson()?" ":"/");
		for(EdbTC tc:this){
			int m=mode;
			if(this.getTable().isHierarchical()){
				// The parent column is skipped when recursing, because the parent's own caption is
				// already put in front.
				if(tc.ci.hierarchyparent && EdbCaption.isCapRecurse(mode))continue;
				// Clears the 2 bit for the column's own caption; for example, mode 3 becomes 1.
				m &=~2;
				}
			if(tc.ci.caption==1){
				cap.concatenate(delimiter,tc.getCaption(m,lis));
				if((mode & 1)!=0 && tc.ci.multilingualcaption)
					cap.concatenateSub(delimiter,tc.getCaption(m & (~3),lis).exchangeLanguage());
				}
			}
		for(EdbTC tc:this){
			int m=mode;
			if(this.getTable().isHierarchical()){
				if(tc.ci.hierarchyparent && EdbCaption.isCapRecurse(mode))continue;
				m &=~2;
				}
			if(tc.ci.caption==2){
				if((mode & 1)!=0)
					cap.concatenateSub(delimiter,tc.getCaption(m & (~3),lis));
				}
			}
		pcap.concatenate(".",cap);
		// The EID stands in when neither this tuple nor its parent yields any main text.
		if(pcap.mainIsEmpty())pcap.concatenate("(EID="+this.eid()+")");
		return pcap;
		}
	public EdbCaption getCaption(final int mode,final EdbPhantomListener lis){
		return this.getCaption(mode,lis,MAX_CAP_RECURSE);
		}
				
	/**
	 * Joins each column's long caption without mapping or parent prefixes, so the result may be
	 * empty.
	 */
	public String makeLongCaption(final EdbPhantomListener lis){
		String cap="";
		for(EdbTC tc:this){
			String s=tc.makeLongCaption(lis);
			if(TextUtility.textIsValid(s)){
				if(TextUtility.textIsValid(cap)){
					if(this.getTable().isPerson())cap=cap+" ";
					else cap=cap+"/";
					}
				cap=cap+s;
				}
			}
		return cap;
		}
	public String makeLongCaption(){return this.makeLongCaption(null);}

	public boolean removeAll(){
		this.checkChangable();
		this.firstTC=null;
		this.tuple_mapped=0;
		return true;
		}
	/**
	 * Resets the mapped marker because the column list changed; the next mapping() may add a
	 * mapped copy of the removed column again. Returns false when tc is not in the list.
	 */
	public boolean remove(final EdbTC tc){
		this.checkChangable();
		if(EdbList.edbListContains(this.firstTC,tc)){
			this.firstTC=EdbList.edbListRemove(this.firstTC,tc);
			this.tuple_mapped=0;
			return true;
			}
		else return false;
		}
	/**
	 * An element already in the list is moved to the end rather than added twice; always returns
	 * true.
	 */
	public boolean append(final EdbTC tc){
		this.checkChangable();
		if(EdbList.edbListContains(this.firstTC,tc)){
			this.firstTC=EdbList.edbListRemove(this.firstTC,tc);
			}
		this.firstTC=EdbList.edbListConcatenate(this.firstTC,tc);
		return true;
		}
	/**
	 * Each column that seek finds for a table column is moved into a new list in table order.
	 * Anything left in the old list is dropped when firstTC is replaced.
	 */
	public void rearrange(){
		this.checkChangable();
		EdbTC tcs=null;
		for(EdbColumn ci:this.getTable()){
			EdbTC tc=this.seek(ci);
			if(tc!=null){
				this.firstTC=EdbList.edbListRemove(this.firstTC,tc);
				tcs=EdbList.edbListConcatenate(tcs,tc);
				}
			}
		this.firstTC=tcs;
		}
	
	/**
	 * Carries a context object for the callback; returning false from callback stops the
	 * traversal.
	 */
	public static abstract class TCDCallbackListener<T>{
		private T context;
		public TCDCallbackListener(final T ct){this.context=ct;}
		protected T getContext(){return this.context;}
		public abstract boolean callback(EdbDatum datum);
		}
	/**
	 * Walks the columns of pdatum, or the tuple's top-level columns when pdatum is null. Returns
	 * false as soon as any callback has returned false.
	 */
	public boolean TCDCallback(final EdbDatum pdatum,final TCDCallbackListener listener){
		Iterable<EdbTC> tcs=(pdatum==null)?this:pdatum;
		for(EdbTC tc:tcs)if(!this.TCDCallback(tc,listener))return false;
		return true;
		}
	public boolean TCDCallback(final EdbTC tc,final TCDCallbackListener listener){
		if(tc==null)return true;
		boolean cont=true;
		for(EdbDatum datum:tc){
			// Even after the callback returns false, this datum's nested columns are still visited
			// before the loop stops.
			if(!listener.callback(datum))cont=false;
			if(!this.TCDCallback(datum,listener))cont=false;
			if(!cont)break;
			}
		return cont;
		}
	public boolean TCDCallback(final TCDCallbackListener listener){
		return this.TCDCallback((EdbDatum)null,listener);
		}
	public static abstract class TCCallbackListener<T>{
		private T context;
		public TCCallbackListener(final T ct){this.context=ct;}
		protected T getContext(){return this.context;}
		public abstract boolean callback(EdbTC tc);
		}
	/**
	 * Calls the listener on each column and then on the columns nested inside that column's data.
	 * As in TCDCallback, a false result is acted on only after the nested columns have been
	 * visited.
	 */
	public boolean TCCallback(final EdbDatum pdatum,final TCCallbackListener listener){
		Iterable<EdbTC> tcs=(pdatum==null)?this:pdatum;
		for(EdbTC tc:tcs){
			boolean cont=true;
			if(!listener.callback(tc))cont=false;
			if(!this.TCCallback(tc,listener))cont=false;
			if(!cont)return false;
			}
		return true;
		}
	/**
	 * Visits only the columns nested inside tc's data, not tc itself; the caller has already
	 * handled tc.
	 */
	public boolean TCCallback(final EdbTC tc,final TCCallbackListener listener){
		if(tc==null)return true;
		for(EdbDatum datum:tc){
			if(!this.TCCallback(datum,listener))return false;
			}
		return true;
		}
	public boolean TCCallback(final TCCallbackListener listener){
		return this.TCCallback((EdbDatum)null,listener);
		}
	
	private static class CBD_seekTC{
		EdbTC tc;
		String xn;
		CBD_seekTC(final String xn){this.xn=xn;}
		}
	/**
	 * Normalizes the name relative to pdatum and returns the first column, in depth-first order,
	 * whose XN equals it. Because the search descends into data, a nested column can match.
	 * Returns null when nothing matches or the tuple has no columns.
	 */
	public EdbTC seek(final EdbDatum pdatum,final String xn){
		if(this.firstTC==null)return null;
		CBD_seekTC cbd_seek=new CBD_seekTC(this.normalizeXN(pdatum,xn));
		this.TCCallback(pdatum,new TCCallbackListener<CBD_seekTC>(cbd_seek){
			public boolean callback(final EdbTC tc){
				CBD_seekTC cbd=this.getContext();
				if(tc.getColumn().getXN().equals(cbd.xn)){
					cbd.tc=tc;
					return false;
					}
				return true;
				}
			});
		return cbd_seek.tc;
		}		
	public EdbTC seek(final EdbDatum pdatum,final EdbXMLSpi spi){return this.seek(pdatum,spi.getXN());}
	public EdbTC seek(final String xn){return this.seek((EdbDatum)null,xn);}
	public EdbTC seek(final EdbXMLSpi spi){return this.seek((EdbDatum)null,spi.getXN());}
	
	public EdbDatum getPrimaryDatum(final EdbDatum pdatum,final String xn){
		final EdbTC tc=this.seek(pdatum,xn);
		if(tc==null)return null;
		return tc.getPrimaryDatum();
		}
	public EdbDatum getPrimaryDatum(final String xn){return this.getPrimaryDatum((EdbDatum)null,xn);}
	
	/**
	 * Returns null when the column or its primary datum is missing.
	 */
	public String getPrimaryText(final EdbDatum pdatum,final String xn){
		final EdbTC tc=this.seek(pdatum,xn);
		if(tc==null)return null;
		final EdbDatum datum=tc.getPrimaryDatum();
		if(datum==null)return null;
		return datum.getPrimaryText();
		}
	public String getPrimaryText(final String xn){return this.getPrimaryText((EdbDatum)null,xn);}

	public EdbDatum getPrimaryDatumAt(final EdbDatum pdatum,final String xn,final EdbDate d){
		final EdbTC tc=this.seek(pdatum,xn);
		if(tc==null)return null;
		return tc.getPrimaryDatumAt(d);
		}
	public EdbDatum getPrimaryDatumAt(final String xn,final EdbDate d){return this.getPrimaryDatumAt((EdbDatum)null,xn,d);}
	
	private static class CBD_grp{
		int depth;
		EdbPhantom listener;
		CBD_grp(final int d,final EdbPhantom lis){this.depth=d;this.listener=lis;}
		}
	/**
	 * Requests phantoms at the given depth for the mapto target and for every valid eid in any
	 * datum. Each result that is still a phantom is registered on the listener as one to wait for.
	 */
	void getReferenceAsPhantom(final int depth,final EdbPhantom listener){
		//mapto
		EdbEID meid=this.mapto();
		if(meid.isValid()){
			EdbObject obj=this.edb.getPhantom(meid,depth,listener);
			if(obj.isPhantom())
				listener.addWaitPhantom((EdbPhantom)obj);
			}
		//get tuple components
		CBD_grp cbd_grp=new CBD_grp(depth,listener);
		this.TCDCallback(new TCDCallbackListener<CBD_grp>(cbd_grp){
			public boolean callback(final EdbDatum datum){
				if(datum.eidIsValid()){
					CBD_grp cbd_grp=this.getContext();
					EdbObject obj=datum.getEDB().getPhantom(datum.eid(),cbd_grp.depth,cbd_grp.listener);
					if(obj.isPhantom())
						cbd_grp.listener.addWaitPhantom((EdbPhantom)obj);
					}
				return true;		
				}
			});
		}
	
	public boolean isReferenced(final String xn,final Collection<EdbEID> eids){
		// Maps first, so columns inherited through mapto take part in the check.
		this.mapping();
		EdbTC tc=this.seek(xn);
		if(tc==null)return false;
		return tc.isReferenced(eids);
		}
	public boolean isReferenced(final String xn,final EdbEID eid){
		EdbTuple t=this.getEDB().getTuple(eid);
		if(t==null)return false;
		// Checks against the target tuple's expansion set, so a reference to any tuple linked to
		// eid through MAP also counts.
		return this.isReferenced(xn,t.getExpand());
		}
	
	/**
	 * Maps first and then collects every valid eid found in any datum, nested data included,
	 * without duplicates.
	 */
	public HashSet<EdbEID> getReferences(){
		final HashSet<EdbEID> set=new HashSet<EdbEID>();
		this.mapping();
		this.TCDCallback(new TCDCallbackListener<HashSet<EdbEID>>(set){
			public boolean callback(final EdbDatum datum){
				if(!datum.eidIsValid())return true;
				HashSet<EdbEID> set=this.getContext();
				if(!set.contains(datum.eid()))set.add(datum.eid());
				return true;
				}
			});
		return set;
		}
	
	public String getXN(){return this.getTable().getXN();}
	
	public boolean isPerson(){return false;}
	public boolean isPersonification(){return false;}
	public boolean isOrganization(){return false;}
	public boolean isArticle(){return false;}
			
	/**
	 * Returns early when the tuple is already mapped, when recurse is used up, or when there is no
	 * mapto. With a listener, the mapped tuple arrives as a phantom and may not be loaded yet;
	 * nothing changes then, and a later call retries. A mapped tuple that maps further is mapped
	 * first, up to MAX_MAP_RECURSE levels.
	 */
	private synchronized void mapping(final EdbPhantomListener lis,final int recurse){
		if(EDB.EOIDisValid(this.tuple_mapped))return;
		if(recurse<=0)return;
		EdbEID meid=this.mapto();
		if(!meid.isValid())return;
		EdbTuple mtuple=null;
		if(lis!=null){
			final EdbObject obj=edb.getPhantom(meid,lis);
			if(obj.isTuple())mtuple=(EdbTuple)obj;
			}
		else mtuple=this.edb.getTuple(meid);
		if(mtuple==null || !mtuple.isTuple())return;
		if(mtuple.maptoIsValid()){
			mtuple.mapping(lis,recurse-1);
			// Without a listener, an unfinished mapping of the mapped tuple does not stop this
			// one, which then uses whatever columns the mapped tuple has.
			if(lis!=null?(!mtuple.isMapped()):false)return;
			}
		List<EdbTC> ntc=new ArrayList<EdbTC>();
		// The new list follows table column order; columns the table does not define are dropped.
		for(EdbColumn ci:this.getTable()){
			EdbTC tc=null;
			// own column first, otherwise a copy from the mapped tuple
			if((tc=this.seek(ci))==null){
				tc=mtuple.seek(ci);
				if(tc!=null){tc=tc.duplicate(this);tc.mapped=true;}
				}
			if(tc!=null)ntc.add(tc);
			}
		EdbTC ntcs=null;
		for(EdbTC tc:ntc){tc.isolate();ntcs=EdbList.edbListConcatenate(tc,ntcs);}
		this.firstTC=EdbList.edbListReverse(ntcs);
		this.tuple_mapped=mtuple.getEOID();
		}
	public void mapping(){this.mapping(null,MAX_MAP_RECURSE);}
	public void mapping(final EdbPhantomListener lis){this.mapping(lis,MAX_MAP_RECURSE);}
	/**
	 * Any non-zero marker counts as mapped.
	 */
	public boolean isMapped(){return this.tuple_mapped!=0;}
	
	public boolean isCertifiable(){return this.getTable().getCertificateColumn()!=null;}
	/**
	 * Maps first, so a certificate inherited through mapto is found. Returns null when the table
	 * has no certificate column or the column holds no text.
	 */
	public String getCertificate(){
		if(!this.isCertifiable())return null;
		EdbColumn ci=this.getTable().getCertificateColumn();
		if(ci==null)return null;
		this.mapping();
		return this.getPrimaryText(ci.getXN());
		}

	/**
	 * Depth limits that make caption and mapping recursion end even when parent or mapto links
	 * form a cycle.
	 */
	static final int MAX_CAP_RECURSE=10;
	static final int MAX_MAP_RECURSE=10;
	
	/**
	 * Cache of the tuples whose MAP column points at this tuple (s_expand_map) and of the full
	 * expansion (s_expand).
	 */
	protected boolean expand_checked;
	protected HashSet<EdbEID> s_expand_map;
	protected HashSet<EdbEID> s_expand;
	
	/**
	 * Queries this table once for tuples whose MAP column equals this eid, and caches the result.
	 */
	private void expand_check(){
		if(this.expand_checked)return;
			EdbTableCondition tcon=new EdbTableCondition(this.getTable());
			tcon.addCondition(EdbColumnCondition.createCondition(this.edb,"MAP",this.eid()));
			this.s_expand_map=new HashSet<EdbEID>(this.edb.egLook(tcon).eidList());
			this.expand_checked=true;
		}

	/**
	 * Adds this eid, the tuples mapping to it and its mapto target, following both directions
	 * transitively; the contains check ends cycles. Example: if C maps to A and A maps to B,
	 * expanding A visits A, then C, then B, giving {A, C, B}.
	 */
	private void expandSub(HashSet<EdbEID> s_eids){
		if(s_eids.contains(this.eid()))return;
		s_eids.add(this.eid());
		this.expand_check();
		for(EdbEID eid:this.s_expand_map){
			EdbTuple tuple=this.edb.getTuple(eid);
			if(tuple==null)continue;
			tuple.expandSub(s_eids);
			}
		EdbEID map=this.mapto();
		if(map.isValid()){
			EdbTuple tuple=this.edb.getTuple(map);
			if(tuple!=null)tuple.expandSub(s_eids);
			}
		}
	/**
	 * Computed once and then returned from the cache; only duplicate clears the cache.
	 */
	public synchronized Set<EdbEID> getExpand(){
		if(this.s_expand!=null)return this.s_expand;
		this.s_expand=new HashSet<EdbEID>();
		this.expandSub(s_expand);
		return this.s_expand;
		}

	
	public String getCMSLocation(){return "http://cms.db.example/DAV/"+this.getXN()+"/"+this.eid();}
	public String getERDLocation(){return null;}

	/**
	 * For each present datum of src that has English text and a parent column with a valid
	 * conductor usage, records that usage under the text as a column XN in this tuple's xnUsage.
	 * When an XN is seen twice, the greater usage by compareTo is kept.
	 */
	private void collectConductedColumns(final EdbTuple src){
		src.TCDCallback(new EdbTuple.TCDCallbackListener<EdbTuple>(this){
			public boolean callback(final EdbDatum datum){
				EdbTuple dst=this.getContext();
				//get data
				if(datum==null)return true;
				if(!datum.atPresent())return true;
				if(!datum.EnglishIsValid())return true;
				// get conductor's usage
				EdbUsage cusage=datum.getParent().getColumn().getConductorUsage();
				if(!cusage.isValid())return true;
				
				// get column xn
				String xn=datum.getEnglish();
				if(!TextUtility.textIsValid(xn))return true;
				// match with exists
				EdbUsage u=dst.xnUsage.get(xn);
				if(u==null || cusage.compareTo(u)>0){
					dst.xnUsage.put(xn,cusage);
					}
								
				return true;
				}
			});

		}
	
	protected boolean conductorFound;
	protected Map<String,EdbUsage> xnUsage;
	/**
	 * Builds xnUsage once. It visits each non-empty conductor column and, for each present datum
	 * whose eid resolves to a tuple, gathers the columns that tuple conducts. conductorFound
	 * becomes true when at least one such tuple is found. The result stays cached until
	 * resetUsage.
	 */
	private void checkConductor(){
		if(!this.ti.hasConductor())return;
		if(this.xnUsage!=null){
			return;
			}
		this.xnUsage=Collections.synchronizedMap(new HashMap<String,EdbUsage>());
		this.TCCallback(new TCCallbackListener<Object>(null){
			public boolean callback(final EdbTC tc){
				// only for conductors
				if(!tc.ci.isConductor())return true;
				// tc is valid ?
				if(tc.isEmpty())return true;
				// process each datum
				for(EdbDatum datum:tc){
					if(datum.eidIsValid() && datum.atPresent()){
						EdbTuple ctuple=datum.getEDB().getTuple(datum.eid());
						if(ctuple!=null){
							collectConductedColumns(ctuple);
							conductorFound=true;
							}
						}
					}
				return true;
				}
			});
		}
	public boolean hasConductor(){
		if(!this.ti.hasConductor())return false;
		this.checkConductor();
		return this.conductorFound;		
		}

	public void resetUsage(){
		this.conductorFound=false;
		this.xnUsage=null;
		}
	/**
	 * Conductor columns are always REQUIRED. Other columns take the usage gathered from conductors
	 * when there is one, and otherwise the column's own usage.
	 */
	public EdbUsage getUsage(final EdbColumn ci){
		this.checkConductor();
		if(ci.isConductor())return EdbUsage.REQUIRED;
			else{
			if(!this.conductorFound)return ci.getUsage();
				else{
				if(this.xnUsage!=null){
					EdbUsage usage=this.xnUsage.get(ci.getXN());
					if(usage!=null){
						return usage;
						}
					}
				return ci.getUsage();
				}
			}
		}

	/**
	 * Maps first, so a column inherited through mapto is found; returns null when the column is
	 * missing.
	 */
	public EdbDatum getFirstAvailableDatum(final String v_tc_xn){
		this.mapping();
		EdbTC tc=this.seek(v_tc_xn);
		if(tc==null)return null;
		return tc.getFirstAvailableDatum();
		}
	public EdbEID getFirstAvailableEID(final String v_tc_xn){
		this.mapping();
		EdbTC tc=this.seek(v_tc_xn);
		if(tc==null)return EdbEID.NULL;
		return tc.getFirstAvailableEID();
		}

	/**
	 * A value of 0 on the tuple's base means unset, and the table's default tuple permission is
	 * used instead; the same rule holds for write and delete.
	 */
	public int getReadPermission(){
		int p=this.base.getRead();
		if(p==0)p=this.ti.perm_tuple.read;
		return p;
		}
	public int getWritePermission(){
		int p=this.base.getWrite();
		if(p==0)p=this.ti.perm_tuple.write;
		return p;
		}
	public int getDeletePermission(){
		int p=this.base.getDelete();
		if(p==0)p=this.ti.perm_tuple.delete;
		return p;
		}
	
	public void removeUnchangable(){
		// Columns are gathered first and removed after the loop, so the list is not changed while
		// it is being iterated.
		List<EdbTC> remove_tcs=new ArrayList<EdbTC>();
		for(EdbTC tc:this){
			if(tc.isChangable())tc.removeUnchangable();
				else remove_tcs.add(tc);
			}
		for(EdbTC tc:remove_tcs)remove(tc);
		}
	
	private static class TCDDatumRetriever{EdbDatum datum;}
	/**
	 * Takes the first non-empty DATE or DATE2 datum in depth-first order, using the start date for
	 * DATE2. The result is raised to getDateFrom() when earlier, and getDateFrom() is used
	 * outright when no such datum exists.
	 */
	public EdbDate getDate(){
		TCDDatumRetriever dr=new TCDDatumRetriever();
		this.TCDCallback(new TCDCallbackListener<TCDDatumRetriever>(dr){
			public boolean callback(final EdbDatum datum){
				TCDDatumRetriever dr=this.getContext();
				if(datum.isEmpty())return true;
				String tn=datum.getTypeName();
				if(!(tn.equals("DATE") || tn.equals("DATE2")))return true;
				dr.datum=datum;
				return false;
				}
			});
		EdbDate date=this.getDateFrom();
		if(dr.datum==null)return date;
		String tn=dr.datum.getTypeName();
		if(tn.equals("DATE")){
			date=dr.datum.getDate();
		}else if(tn.equals("DATE2")){
			date=dr.datum.getDate2().getDateFrom();
		}
		if(date!=null)
			if(date.compareTo(this.getDateFrom())<0)date=this.getDateFrom();
		return date;
		}
	/**
	 * Default hooks with no extra columns or colours; each returns null.
	 */
	public Object getExtraColumnValue(final String xcn){return null;}
	public Object getExtraColumnValue(final String xcn,final EdbPhantomListener lis){return null;}
	public Color getExtraColumnColor(final String xcn){return null;}
	public Color getColor(final EdbPhantomListener lis){return null;}
	
	public UTLFId createFormedUTLFId(){return this.createFormedUTLFId(this.getXN());}
	/**
	 * Returns a set holding this tuple's logistics id when its eid is valid, or an empty set
	 * otherwise.
	 */
	public Set<Logistics.Id> getLogisticsIds(){
		Set<Logistics.Id> set=new HashSet<Logistics.Id>();
		if(this.eidIsValid())set.add(this.createLogisticsId());
		return set;
		}
	/**
	 * Returns null for a null datum, or when the handler rejects the modified text.
	 */
	protected String modifyAndCheckLogisticsId(final EdbDatum datum,final Logistics.IdHandler idhdr){
		if(datum==null)return null;
		String txt=idhdr.modifyIDText(datum.getUsableEnglish());
		if(idhdr.checkIDText(txt))return txt;
		return null;
		}
	}
