/*
 * Holds a range as two integer date values from EdbDate, a start and an end, and builds new ranges
 * from them by intersection and union. Membership and overlap tests pass the raw integers to
 * static helpers on EdbDate. Ordering, equality and hashing all use the same two fields, so
 * sorting and hashed collections agree with equals.
 */
package jp.ac.ixteria.edb;

public class EdbDate2 implements Comparable<EdbDate2>,Cloneable {

	@Override
	public int compareTo(EdbDate2 p) {
		int v;
		// Orders by start value first; the end value only breaks ties.
		v = date_from - p.date_from;
		if(v != 0){
			return v;
		}
		return date_to - p.date_to;
	}
	/**
	 * The constructor taking EdbDate bounds keeps these defaults when a bound is null, so a
	 * missing start stays 0 and a missing end stays 99999999.
	 */
	int date_from = 0;
	int date_to = 99999999;

	public EdbDate2(EdbDate f,EdbDate t){
		if(f != null){
			date_from = f.intValue();
		}
		if(t != null){
			date_to = t.intValue();
		}
	}
	public EdbDate2(int f,int t){
		date_from = f;
		date_to = t;
	}
	public EdbDate getDateFrom(){
		return new EdbDate(date_from);
	}
	public EdbDate getDateTo(){
		return new EdbDate(date_to);
	}
	public void setDateFrom(EdbDate d){
		date_from = d.intValue();
	}
	public void setDateTo(EdbDate d){
		date_to = d.intValue();
	}
	public EdbDate2 duplicate(){
		EdbDate2 d = null;
		try {
			// The fields are two ints, so the clone can be changed through its setters without
			// changing this range.
			d = (EdbDate2) this.clone();
		} catch (CloneNotSupportedException ex) {
			System.err.println(ex);
		}
		return d;
	}

	public static EdbDate2 createFiscalYear(int y){
		return new EdbDate2(new EdbDate(y,4,0),new EdbDate(y+1,3,99));
	}
	public static EdbDate2 createCivilYear(int y){
		return new EdbDate2(new EdbDate(y,0,0),new EdbDate(y,99,99));
	}
	@Override
	public String toString(){
		return EdbDate.toString(date_from)+" "+EdbDate.toString(date_to);
	}

	public final boolean isInner(int d){
		return EdbDate.isInner(d, date_from, date_to);
	}
	public final boolean isInner(EdbDate d){
		return EdbDate.isInner(d.intValue(), date_from, date_to);
	}

	public final boolean equals(EdbDate2 p){
		return date_from == p.date_from && date_to == p.date_to;
	}
	@Override
	public final boolean equals(Object p){
		if(p instanceof EdbDate2){
			return equals((EdbDate2)p);
		}else return false;
	}
	@Override
	public final int hashCode(){
		// Built from the same two fields that equals compares, so equal ranges get equal hashes.
		return 31 * date_from + date_to;
	}

	//共通部分
	public final EdbDate2 intersection(EdbDate2 p){
		// Takes the later start and the earlier end, so disjoint ranges give a start past the end:
		// [10,20] and [30,40] yield [30,20], which isEmpty reports.
		return new EdbDate2(
			(date_from > p.date_from) ? date_from : p.date_from,
			(date_to < p.date_to) ? date_to : p.date_to
		);
	}
	//共通部分
	public final static EdbDate2 intersection(EdbDate2 p1,EdbDate2 p2){
		return new EdbDate2(
			(p1.date_from > p2.date_from) ? p1.date_from : p2.date_from,
			(p1.date_to < p2.date_to) ? p1.date_to : p2.date_to
		);
	}

	//結合
	public final EdbDate2 union(EdbDate2 p){
		// Takes the earlier start and the later end, so the result also covers any gap: [10,20]
		// and [30,40] give [10,40].
		return new EdbDate2(
			(date_from < p.date_from) ? date_from : p.date_from,
			(date_to > p.date_to) ? date_to : p.date_to);
	}
	//結合
	public final static EdbDate2 union(EdbDate2 p1,EdbDate2 p2){
		return new EdbDate2(
			(p1.date_from < p2.date_from) ? p1.date_from : p2.date_from,
			(p1.date_to > p2.date_to) ? p1.date_to : p2.date_to);
	}

	//共通部分を持つ
	public final boolean isOverlap(EdbDate2 p){
		return EdbDate.isOverlap(date_from, date_to, p.date_from, p.date_to);
	}
	//共通部分を持つ
	public final static boolean isOverlap(EdbDate2 p1,EdbDate2 p2){
		return EdbDate.isOverlap(p1.date_from, p1.date_to, p2.date_from, p2.date_to);
	}

	public final boolean isEmpty(){
		// A range whose start equals its end is not empty; only a start past the end is.
		return date_to < date_from;
	}
}
