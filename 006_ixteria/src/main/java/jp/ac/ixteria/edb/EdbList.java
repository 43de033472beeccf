/*
 * Intrusive singly linked list, where each element holds its own next link. The static helpers
 * walk, splice, reverse and copy the chain that starts at a given head, and return the head, which
 * may be new. They compare elements by identity rather than equals, and a null head stands for the
 * empty list. The nested iterable and iterator only read the links and never change them.
 */
package jp.ac.ixteria.edb;

public abstract class EdbList<E extends EdbList<E>>
{
    protected E next; //list structure

    public final E edbListNext(){ return next;}
    public final E next(){ return next;}
    public final void isolate(){ next=null;}
    public final boolean hasNext(){ return next!=null; }

    public static final <T extends EdbList<T>> int edbListSize(EdbList<T> list)
    {
	int n=0;
	for(EdbList<T> l=list; l!=null; l=l.next)
	    n++;
	return n;
    }

    public static final <T extends EdbList<T>> boolean edbListContains(EdbList<T> list,EdbList<T> e)
    {
	for(EdbList<T> l=list; l!=null; l=l.next) {
	    if(l==e)return true;
	}
	return false;
    }

    public static final <T extends EdbList<T>> int edbListIndexOf(EdbList<T> list,EdbList<T> e)
    {
	int idx=0;
	for(EdbList<T> l=list; l!=null; l=l.next) {
	    if(l==e)return idx;
	    idx++;
	}
	return -1;
    }

    /**
     * Clears e's own link first, so exactly one element is appended, unlike edbListConcatenate,
     * which keeps everything already chained after e.
     */
    public static final <T extends EdbList<T>> T edbListAdd(T list,T e)
    {
	if(e!=null)e.next=null;
	if(list==null) return e;
	T l=list;
	while(l.next!=null)l=l.next;
	l.next=e;
	return list;
    }

    public static final <T extends EdbList<T>> T edbListConcatenate(T list,T e)
    {
	if(list==null) return e;
	T l=list;
	while(l.next!=null)l=l.next;
	l.next=e;
	return list;
    }

    /**
     * Index 0 makes e the new head; otherwise e is linked after the element at idx-1, so a->b with
     * idx 1 becomes a->e->b. An idx past the end leaves the list unchanged and e is not added.
     */
    public static final <T extends EdbList<T>> T edbListInsert(T list,int idx,T e)
    {
	if(list==null) return e;
	if(idx==0) {
	    e.next=list;
	    return e;
	}
	int i=0;
	for(T l=list; l!=null; l=l.next) {
	    if(i+1==idx){
		e.next=l.next;
		l.next=e;
		break;
	    }
	    i++;
	}
	return list;
    }

    /**
     * A removed element has its link cleared; removing the head returns the second element as the
     * new head.
     */
    public static final <T extends EdbList<T>> T edbListRemove(T list,T e)
    {
	if(list==null) return null;
	if(e==null) return list;
	if(list==e){
	    T n=list.next;
	    e.next=null;
	    return n;
	} else {
	    for(T l=list; l!=null; l=l.next) {
		if(l.next==e){
		    l.next=e.next;
		    e.next=null;
		    break;
		}
	    }
	}
	return list;
    }

    public static final <T extends EdbList<T>> T[] edbListToArray(T list,T[] a)
    {
	java.util.List<T> al=new java.util.ArrayList<>();
	for(T l=list; l!=null; l=l.next)
	    al.add(l);
	return al.toArray(a);
    }

    /**
     * Reverses in place and returns the old tail, so a->b->c becomes c->b->a with a now last.
     */
    public static final <T extends EdbList<T>> T edbListReverse(T list)
    {
	if(list==null)return null;
	T l=list,p=null,n;
	while((n=l.next)!=null){
	    l.next=p;
	    p=l;
	    l=n;
	}
	l.next=p;
	return l;
    }

    public static final <T extends EdbList<T>> java.util.List<T> edbListToArrayList(T list)
    {
	java.util.List<T> al=new java.util.ArrayList<>();
	for(T l=list; l!=null; l=l.next)
	    al.add(l);
	return al;
    }

    final static class EdbListIterable<T extends EdbList<T>> implements Iterable<T>
    {
	T list;
	EdbListIterable(T o)
	{ list=o; }
	public java.util.Iterator<T> iterator()
	{ return new EdbListIterator<T>(list); }
    };

    final static class EdbListIterator<T extends EdbList<T>> implements java.util.Iterator<T>
    {
	T next;
	EdbListIterator(T o)
	{ next=o; }
	public boolean hasNext()
	{ return next!=null; }
	public T next()
	{
	    if(next==null)
		throw new java.util.NoSuchElementException();
	    // The finally step advances only after the current element has been taken as the result.
	    try{
		return next;
	    } finally {
		next=next.next();
	    }
	}
	public void remove()
	{ throw new UnsupportedOperationException(); }
    };
    
}
