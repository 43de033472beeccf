/*
 * Holds resolved writer, inReader and outReader groups plus an export flag, answers read and write
 * checks for a user at a location, and merges another group set into itself through apply. A null
 * reader group means no restriction, while a null writer group admits nobody to write.
 */
package jp.ac.ixteria.db.t73;

class T73AccessGroup {
	T73Group writer;
	T73Group outReader;
	T73Group inReader;
	T73Boolean export;
	T73Group getWriter(){ return writer; }
	T73Group getOutReader(){ return outReader; }
	T73Group getInReader(){ return inReader; }
	T73Boolean getExport(){ return export; }
	T73AccessGroup(T73Group wr,T73Group ir,T73Group or,T73Boolean e){
		writer=wr!=null?new T73Group(wr):null;
		inReader=ir!=null?new T73Group(ir):null;
		outReader=or!=null?new T73Group(or):null;
		export=new T73Boolean(e);
	}
	T73AccessGroup(T73AccessGroup ag){
		this(ag.writer,ag.inReader,ag.outReader,ag.export);
	}
	T73AccessGroup(){
		this(null,null,null,null);
	}
	/**
	 * T73IN checks inReader and every other location checks outReader; members of writer may read
	 * at any location.
	 */
	boolean isReadableBy(T73User.UID u, T73.T73Location loc){

		switch(loc){
		case T73IN:
			if(inReader==null) return true;
			if(inReader.contains(u)) return true;
			break;
		default:
			if(outReader==null) return true;
			if(outReader.contains(u)) return true;
			break;
		}
		if(writer!=null&&writer.contains(u)) return true;

		return false;
	}
	boolean isWritableBy(T73User.UID u){
		if(writer!=null&&writer.contains(u)) return true;
		return false;
	}

	/**
	 * Bit flags for the mask of equivalentTo; combine them with |, so M_Writer|M_Export is 9.
	 */
	static final int M_Writer=1;
	static final int M_InReader=2;
	static final int M_OutReader=4;
	static final int M_Export=8;

	boolean equivalentTo(T73AccessGroup ag,int mask){
		// A masked field is compared only when at least one side is set; if only ag's side is set,
		// the result is false.
		if((mask&M_Writer)!=0&&(writer!=null||ag.writer!=null)){
			if(writer==null) return false;
			if(!writer.equivalentTo(ag.writer)) return false;
		}
		if((mask&M_InReader)!=0&&(inReader!=null||ag.inReader!=null)){
			if(inReader==null) return false;
			if(!inReader.equivalentTo(ag.inReader)) return false;
		}
		if((mask&M_OutReader)!=0&&(outReader!=null||ag.outReader!=null)){
			if(outReader==null) return false;
			if(!outReader.equivalentTo(ag.outReader)) return false;
		}
		if((mask&M_Export)!=0&&!export.equals(ag.export)) return false;
		return true;
	}
	boolean equivalentTo(T73AccessGroup ag){
		return equivalentTo(ag,M_Writer|M_InReader|M_OutReader|M_Export);
	}

	private T73Group cup(T73Group g1,T73Group g2){
		T73Group gr=g1==null?new T73Group():new T73Group(g1);
		if(g2!=null) gr.addAll(g2);
		return gr;
	}
	/**
	 * Intersection where a null side imposes no limit, giving a copy of the other side; two nulls
	 * give an empty group.
	 */
	private T73Group cap(T73Group g1,T73Group g2){
		T73Group gr=null;
		if(g1==null&&g2==null){
			gr=new T73Group();
		}
		else if(g1!=null&&g2==null){
			gr=new T73Group(g1);
		}
		else if(g1==null&&g2!=null){
			gr=new T73Group(g2);
		}
		else{
			gr=new T73Group(g1);
			gr.retainAll(g2);
		}
		return gr;
	}
	/**
	 * Writer is recomputed first and then feeds the reader sets. For example, writer {a}, inReader
	 * {a,b} and incoming writer {b,c} give the union {a,b,c}, capped by {a,b} to {a,b}. Export,
	 * once false, stays false. The return value reports only group replacements.
	 */
	public boolean apply(T73AccessGroup ag){
		boolean changed=false;
		if(ag.writer!=null){
			T73Group wr=cap(inReader,cup(writer,ag.writer));
			if(!wr.equivalentTo(writer)){
				writer=wr;
				changed=true;
			}
		}
		if(ag.inReader!=null){
			T73Group ir=cap(inReader,cup(ag.inReader,writer));
			if(!ir.equivalentTo(inReader)){
				inReader=ir;
				changed=true;
			}
		}
		if(ag.outReader!=null){
			T73Group or=cap(outReader,cup(ag.outReader,writer));
			if(!or.equivalentTo(outReader)){
				outReader=or;
				changed=true;
			}
		}
		if(!export.isFalse()){
			if(ag.export.isFalse()){
				export=new T73Boolean(false);
			}
			else if(ag.export.isTrue()){
				export=new T73Boolean(true);
			}
		}
		return changed;
	}
}
