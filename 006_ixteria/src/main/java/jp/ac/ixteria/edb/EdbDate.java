/*
 * Stores a date as one integer in yyyymmdd form, clamped to 0..99999999. Month or day values 0 and
 * 99 act as first and last markers in the text forms. Static helpers split, build and compare such
 * integers, and the instance methods apply them to the stored value. Output covers eight-digit
 * text, ISO text, Japanese western and era strings, and the FMT variants.
 */
package jp.ac.ixteria.edb;

import java.text.NumberFormat;
import java.time.LocalDateTime;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDate;

public class EdbDate
implements Comparable<EdbDate>, Cloneable
{
	/**
	 * Both bounds fall outside isUsable, so values clamped to them format as "".
	 */
	public static final int DATE_MIN = 0;
	public static final int DATE_MAX = 99999999;

	//registered value
	protected int date = 0;

	public EdbDate( int d ){
		date = round(d);
	}
	/**
	 * The text is parsed with textToInteger and then clamped.
	 */
	public EdbDate( String s ){
		date = intValue( s );
	}
	/**
	 * YMD clamps each part before the combined value is clamped again.
	 */
	public EdbDate( int y, int m, int d ){
		date = round( YMD(y,m,d) );
	}
	public EdbDate( UDate udate ){
		this( udate.year(), udate.month(), udate.day() );
	}

	/**
	 * Returns null only if clone throws.
	 */
	public EdbDate duplicate(){
		EdbDate d = null;
		try {
			d = (EdbDate) clone();
		} catch (CloneNotSupportedException ex) {
			System.err.println( ex );
		}
		return d;
	}
	
	public static int intValue( String s ){
		return round( TextUtility.textToInteger( s ) );
	}
	public int intValue(){
		return date;
	}

	/**
	 * Left-pads with zeros to eight digits, e.g. 305 gives "00000305".
	 */
	public static String toString( int date ){
		final String s = "00000000" + String.valueOf( date );
		return s.substring( s.length() - 8 );
	}
	@Override
	public String toString(){
		return EdbDate.toString( date );
	}

	/**
	 * Grouping is off and minimum digits are set, so parts 7, 3, 5 give "0007-03-05".
	 */
	public CharSequence toISO8601(){
		NumberFormat nf4 = NumberFormat.getIntegerInstance();
		NumberFormat nf2 = NumberFormat.getIntegerInstance();
		
		nf4.setMinimumIntegerDigits( 4 );
		nf4.setGroupingUsed( false );
		nf2.setMinimumIntegerDigits( 2 );
		nf2.setGroupingUsed( false );
		
		StringBuilder sb = new StringBuilder();
		sb.append( nf4.format(year()) );
		sb.append( "-");
		sb.append( nf2.format(month()) );
		sb.append("-");
		sb.append( nf2.format(day()) );
		return sb;
	}
	public static CharSequence toISO8601( EdbDate date ){
		// Null yields an all-zero placeholder instead of throwing.
		if( date == null ){ return "0000-00-00"; }
		return date.toISO8601();
	}

	
	/**
	 * Month or day 0 becomes 初月 or 初日 and 99 becomes 末月 or 末日; unusable values give "".
	 */
	public String toADString(){
		if( !isUsable() ) { return ""; }
		String s = "";
		int m = month();
		int d = day();
		s = "西暦" + year() + "年";
		s += ( m == 0 ? "初月" : ( m == 99 ? "末月" : m + "月" ) );
		s += ( d == 0 ? "初日" : ( d == 99 ? "末日" : d + "日" ) );
		return s;
	}
	public String toADYMString(){
		if( !isUsable() ) { return ""; }
		String s = "";
		int m = month();
		day();
		s = "西暦" + year() + "年";
		s += ( m == 0 ? "初月" : ( m == 99 ? "末月" : m + "月" ) );
		return s;
	}
	public String toJEraString(){
		if( !isUsable() ) { return ""; }
		// ChronoUtility supplies the era year text, and the same month and day markers follow it.
		String s = ChronoUtility.convertADtoJEraYearString( year(), month(), day() );
		int m = month();
		int d = day();
		s += ( m == 0 ? "初月" : ( m == 99 ? "末月" : m + "月" ) );
		s += ( d == 0 ? "初日" : ( d == 99 ? "末日" : d + "日" ) );
		return s;
	}
	public String toJEraYMString(){
		if( !isUsable() ) { return ""; }
		String s = ChronoUtility.convertADtoJEraYearString( year(), month(), day() );
		int m = month();
		s += ( m == 0 ? "初月" : ( m == 99 ? "末月" : m + "月" ) );
		return s;
	}
	public String toJEraYearString(){
		if( !isUsable() ) { return ""; }
		return ChronoUtility.convertADtoJEraYearString( year(), month(), day() );
	}

	
	/**
	 * The bounds are strict, so 0 and 99999999 are both unusable.
	 */
	public static final boolean isUsable( int date ){
		if( date <= DATE_MIN ) { return false; }
		if( date >= DATE_MAX ) { return false; }
		return true;
	}
	public boolean isUsable(){
		return isUsable( date );
	}
	
	public static final int round( int date ){
		if( date < DATE_MIN ){ date = DATE_MIN; }
		if( date > DATE_MAX ){ date = DATE_MAX; }
		return date;
	}

	
	
	/**
	 * The %10000 keeps the year at most 9999 after clamping.
	 */
	public static final int year( int d ){ d = round(d); return (d/10000)%10000; }
	public final int year(){ return year( date ); }

	public static final int getCivilYear( int d ){ return year(d); }
	public final int getCivilYear(){ return getCivilYear(date); }

	/**
	 * Months up to 3, including 0, count toward the previous year, e.g. year 10 month 2 gives 9
	 * and month 4 gives 10.
	 */
	public static final int getFiscalYear( int d ){
		int m = month(d);
		return m <= 3 ? year(d) - 1 : year(d);
	}
	public final int getFiscalYear(){ return getFiscalYear(date); }

	public static final int month( int d ){ d = round(d); return (d/100)%100; }
	public final int month(){ return month( date ); }

	public static final int day( int d ){ d = round(d); return d%100; }
	public final int day(){ return day( date ); }
	
	
	/**
	 * Clamping cascades: a negative month zeroes the day, a month over 99 forces day 99, and a
	 * negative year zeroes everything. A year over 9999 gives 9999/99/99, e.g. YMD(10000,1,1) is
	 * 99999999.
	 */
	public static final int YMD( int y, int m, int d ){
		if( d < 0 ){ d = 0; }
		if( d > 99 ){ d = 99; }
		if( m < 0 ){ m = d = 0; }
		if( m > 99 ){ m = d = 99; }
		if( y < 0 ){ y = m = d = 0; }
		if( y > 9999 ){ y = 9999; m = d = 99; }
		
		return y % 10000 * 10000 + m % 100 * 100 + d % 100;
	}
	
	
	public static EdbDate today(){
		LocalDateTime dt = ChronoUtility.nowAsLocalDateTime();
		return new EdbDate( dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth() );
	}
	
	
	/**
	 * Time helpers for hhmmss integers; unlike the date helpers they do not clamp.
	 */
	public static final int hour( int t ){ return (t/10000)%100; }
	public static final int minute( int t ){ return (t/100)%100; }
	public static final int second( int t ){ return t%100; }
	
	/**
	 * Each part is taken modulo 100, so minute 125 becomes 25.
	 */
	public static final int HMS( int h, int m, int s ){
		return h % 100 * 10000 + m % 100 * 100 + s % 100;
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static final boolean isInner( int d, int f, int t ){ return f<=d && d<=t; }
	public final boolean isInner( int f, int t ) { return isInner( date, f, t ); }
	public final boolean isInner( EdbDate f, EdbDate t ){ return isInner( date, f.intValue(), t.intValue() ); }

	/**
	 * Strictly before both bounds; isPast below is strictly after both.
	 */
	public static final boolean isFuture( int d, int f, int t ){ return d<f && d<t; }
	public final boolean isFuture( int f, int t ) { return isFuture( date, f, t ); }
	public static final boolean isPast( int d, int f, int t ){ return f<d && t<d; }
	public final boolean isPast( int f, int t ) { return isPast( date, f, t ); }

	/**
	 * Inclusive overlap test of two ranges.
	 */
	public static final boolean isOverlap( int f1, int t1, int f2, int t2 ){ return f1<=t2 && f2<=t1; }
	public static final boolean isOverlap( EdbDate f1, EdbDate t1, EdbDate f2, EdbDate t2 ){ return f1.date<=t2.date && f2.date<=t1.date; }

	
	
	public final boolean equals( EdbDate d ){
		return date == d.date;
	}
	@Override
	public final boolean equals( Object o ){
		return (o instanceof EdbDate) && equals((EdbDate)o);
	}
	public final boolean equals( int d ){
		return date == d;
	}

	@Override
	public final int hashCode(){
		// Matches equals, which compares only the stored integer.
		return date;
	}
	
	@Override
	public final int compareTo( EdbDate d ){
		// Every constructor clamps into 0..99999999, so this subtraction cannot overflow.
		return date - d.date;
	}
	public final int compareTo( int d ){
		return date - d;
	}
	
	
	public enum FMT{
		DEFAULT,
		en_YMD, en_Y, en_YM, en_M, en_MD, en_D,
		ja_YMD, ja_Y, ja_YM, ja_M, ja_MD, ja_D
	};
	/**
	 * Indexed by month minus one, and used only for months 1..12.
	 */
	private static final String[] month2string = {
		"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec."
	};
	
	/**
	 * Months outside 1..12 and days outside 1..31 are left out, so the 0 and 99 markers vanish.
	 * DEFAULT gives the eight-digit form.
	 */
	public final String toText( FMT fmt ){
		if( !isUsable() ) { return ""; }
		final int y = year();
		final int m = month();
		final int d = day();
		
		switch( fmt ){
			case en_YMD:	return (0 < m && m <=12 ? month2string[m-1] + " " : "") + (0 < d && d <=31 ? d + ", " : "") + y;
			case en_YM:		return (0 < m && m <=12 ? month2string[m-1] + " " : "") + y;
			case en_Y:		return y + "";
			case en_M:		return (0 < m && m <=12 ? month2string[m-1] + " " : "") ;
			case en_MD:		return (0 < m && m <=12 ? month2string[m-1] + " " : "") + (0 < d && d <=31 ? d + ", " : "");
			case en_D:		return (0 < d && d <=31 ? d + ", " : "");
			case ja_YMD:	return y + "年" + (0 < m && m <=12 ? m + "月" : "") + (0 < d && d <=31 ? d + "日" : "");
			case ja_YM:		return y + "年" + (0 < m && m <=12 ? m + "月" : "");
			case ja_Y:		return y + "年";
			case ja_M:		return (0 < m && m <=12 ? m + "月" : "");
			case ja_MD:		return (0 < m && m <=12 ? m + "月" : "") + (0 < d && d <=31 ? d + "日" : "");
			case ja_D:		return (0 < d && d <=31 ? d + "日" : "");
			default:
				return toString();
		}
	}
	
	

	public UDate toUDate(){
		return new UDate( year(), month(), day() );
	}

	public LocalDateTime toLocalDateTime(){
		// The time part is set to midnight.
		return ChronoUtility.localDateTimeOf( year(), month(), day(), 0, 0, 0, 0 );
	}
	
	
}
