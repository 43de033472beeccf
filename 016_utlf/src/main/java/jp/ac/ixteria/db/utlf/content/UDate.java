package jp.ac.ixteria.db.utlf.content;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.utlf.UTLF;

/**
 * Same text behaviour as UString, under its own tag.
 * The text is an ISO 8601 date (YYYY-MM-DD) or date and time; an empty text is no date.
 */
public class UDate extends UString {

	static final String EN = "date";
	static final String FQEN = UTLF.getDefaultPrefix() + ":" + EN;
	@Override public String getEN(){ return EN; }
	@Override public String getFQEN(){ return FQEN; }

	@Override
	public String toString(){
		return "UDate(\""+text+"\")";
	}

	@Override
	public boolean isDate(){
		return true;
	}

	@Override
	public UDate asDate(){
		return this;
	}

	public UDate(){
	}

	public UDate(CharSequence s){
		setText(s);
	}

	/**
	 * Year 0 gives the empty date.
	 */
	public UDate(int year, int month, int day){
		if(year!=0) setText(String.format("%04d-%02d-%02d", year, month, day));
	}

	public UDate(ZonedDateTime zdt){
		setText(ChronoUtility.dateTimeToISO8601(zdt, false));
	}

	/**
	 * 今日の日付
	 */
	public static UDate today(){
		LocalDate d = LocalDate.now();
		return new UDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
	}

	/**
	 * 現在の時刻
	 */
	public static UDate present(){
		return new UDate(ChronoUtility.nowAsUTCDateTime());
	}

	/**
	 * The date and time that the text tells, or null when it tells none.
	 */
	public ZonedDateTime getDateTime(){
		if(text==null || text.isEmpty()) return null;
		return ChronoUtility.ISO8601toDateTime(text);
	}

	public int year(){
		ZonedDateTime d = getDateTime();
		return d==null ? 0 : d.getYear();
	}

	public int month(){
		ZonedDateTime d = getDateTime();
		return d==null ? 0 : d.getMonthValue();
	}

	public int day(){
		ZonedDateTime d = getDateTime();
		return d==null ? 0 : d.getDayOfMonth();
	}

	/**
	 * YYYY-MM-DD, or an empty text for no date
	 */
	public String getYMDText(){
		return year()==0 ? "" : String.format("%04d-%02d-%02d", year(), month(), day());
	}

	/**
	 * The date and time to the millisecond, in UTC
	 */
	public String getFullText(){
		ZonedDateTime d = getDateTime();
		return d==null ? "" : ChronoUtility.dateTimeToISO8601(d, true);
	}

	private UDate plus(ZonedDateTime d){
		if(d==null) return new UDate();
		return text.indexOf('T')<0 ? new UDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth()) : new UDate(d);
	}

	public UDate plusMonths(long months){
		ZonedDateTime d = getDateTime();
		return plus(d==null ? null : d.plusMonths(months));
	}

	public UDate plusDays(long days){
		ZonedDateTime d = getDateTime();
		return plus(d==null ? null : d.plusDays(days));
	}
}
