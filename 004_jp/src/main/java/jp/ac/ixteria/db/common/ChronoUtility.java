/*
 * Converts between epoch milliseconds, java.time values, Calendar objects and text: UTC ISO
 * 8601-style strings, plain local "yyyy-MM-dd HH:mm:ss" text, Japanese era dates and English month
 * names. The current-time methods all read one shared UTC clock and convert from there. Formatting
 * builds strings from zero-padded fields, with fresh NumberFormat objects on every call. Parsing
 * tries a fixed list of MessageFormat patterns from longest to shortest and fills absent fields
 * with zero. It then builds the result through clamping setters, so out-of-range parts become the
 * nearest valid value. Conversions between Calendar and ZonedDateTime pass through the full ISO
 * text, at millisecond precision.
 */
package jp.ac.ixteria.db.common;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalField;
import java.time.temporal.ValueRange;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 時刻表現 クラス群を用いた日時・時刻計算
 */
public class ChronoUtility
{
    /**
     * Shared clock behind every now... method here. It is not final, so all current-time results
     * follow whatever clock this field holds.
     */
    private static Clock utcClock = Clock.systemUTC();

    /**
     * 現在時刻をミリ秒単位のUTC時刻(UNIX時刻に等しい)として取得する
     */
    public static long  nowAsEpochMillisecond(){ return utcClock.millis(); }

    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 現在時刻を文字列表現(ISO8601形式)で取得する
     */
    public static String nowAsISO8601(){ return dateTimeToISO8601(nowAsUTCDateTime(), true); }

    /**
     * 現在時刻をシステムローカル時刻として取得する
     */
    public static LocalDateTime nowAsLocalDateTime(){
      // Takes the instant on the UTC clock and re-expresses it in the JVM default zone before
      // dropping the zone, so the fields are local wall-clock values.
      return ZonedDateTime.now(utcClock).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * 現在時刻をUTC時刻として取得する
     */
    public static ZonedDateTime nowAsUTCDateTime(){ return ZonedDateTime.now(utcClock); }

    /**
     * ミリ秒単位のUTCをUTC時刻として取得する
     * @param millis ミリ秒単位のUTC時刻
     */
    public static ZonedDateTime epochMillisecondToDateTime(long millis){
      return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    /**
     * LocalDateTimeを指定タイムゾーンの時刻として解釈し、UTCのISO8601表現にして文字列で取得する
     * @param dt 対象時刻
     * @param zoneId 対象時刻のタイムゾーン
     */
    public static String dateTimeToISO8601(LocalDateTime dt, ZoneId zoneId){
      // The LocalDateTime is pinned to zoneId first, and the called overload then shifts it to
      // UTC. For example, 09:00 in a +09:00 zone becomes 00:00 UTC, which with full false prints
      // as the date only.
      return dateTimeToISO8601(dt.atZone(zoneId), false);
    }

    /**
     * ZonedDateTimeをUTCのISO8601表現にして文字列で取得する
     * @param zdt 対象時刻
     */
    public static String dateTimeToISO8601(ZonedDateTime zdt){
      return dateTimeToISO8601(zdt, false);
    }

    /**
     * 現在時刻を文字列表現(システムローカル時刻)で取得する
     */
    public static CharSequence nowAsLocalDateTimeText(){
      return toDateTimeText(nowAsLocalDateTime());
    }

    /**
     * 対象時刻を、指定タイムゾーンでの日時表現として文字列で取得する
     * @param dt 対象時刻
     * @param zoneId 対象時刻のタイムゾーン
     */
    public static CharSequence toDateTimeText(ZonedDateTime dt, ZoneId zoneId){
      return toDateTimeText(dt.withZoneSameInstant(zoneId));
    }

    /**
     * 対象時刻を、その時刻でのローカル日時表現を取得する
     * @param temp 対象時刻
     */
    public static CharSequence toDateTimeText(Temporal temp){
      // Grouping is turned off so a four-digit year gets no thousands separator. Minimum digits
      // pad with zeros, so month 3 becomes 03 and year 5 becomes 0005.
      NumberFormat nf4 = NumberFormat.getIntegerInstance();
      NumberFormat nf2 = NumberFormat.getIntegerInstance();
      nf4.setMinimumIntegerDigits(4); nf4.setGroupingUsed(false);
      nf2.setMinimumIntegerDigits(2); nf2.setGroupingUsed(false);

      StringBuilder sb = new StringBuilder();
      // temp must support every field from YEAR down to SECOND_OF_MINUTE, so a date-only value
      // makes get throw. Fields are read in temp's own zone with no conversion, and the
      // StringBuilder itself is returned as the CharSequence.
      sb.append(nf4.format(temp.get(ChronoField.YEAR)));
      sb.append("-");			// yyyy-
      sb.append(nf2.format(temp.get(ChronoField.MONTH_OF_YEAR)));
      sb.append("-");			// MM-
      sb.append(nf2.format(temp.get(ChronoField.DAY_OF_MONTH)));
      sb.append(" ");			// dd
      sb.append(nf2.format(temp.get(ChronoField.HOUR_OF_DAY)));
      sb.append(":");			// hh:
      sb.append(nf2.format(temp.get(ChronoField.MINUTE_OF_HOUR)));
      sb.append(":");			// mm:
      sb.append(nf2.format(temp.get(ChronoField.SECOND_OF_MINUTE)));
      return sb;			// ss
    }

    /**
     * 対象日付を、指定タイムゾーンでの日付表現として文字列で取得する
     * @param dt 対象時刻
     * @param zoneId 対象時刻のタイムゾーン
     */
    public static CharSequence toDateText(ZonedDateTime dt, ZoneId zoneId){
      // Shifts the instant to zoneId first, so the date shown can differ from dt's own date near
      // midnight.
      return toDateText(dt.withZoneSameInstant(zoneId));
    }

    /**
     * 対象日付を、その時刻でのローカル日付表現を取得する
     * @param temp 対象時刻
     */
    public static CharSequence toDateText(Temporal temp){
      // Like toDateTimeText but stops after the day, so only the date fields must be supported and
      // a LocalDate works here.
      NumberFormat nf4 = NumberFormat.getIntegerInstance();
      NumberFormat nf2 = NumberFormat.getIntegerInstance();
      nf4.setMinimumIntegerDigits(4); nf4.setGroupingUsed(false);
      nf2.setMinimumIntegerDigits(2); nf2.setGroupingUsed(false);

      StringBuilder sb = new StringBuilder();
      sb.append(nf4.format(temp.get(ChronoField.YEAR)));
      sb.append("-");			// yyyy-
      sb.append(nf2.format(temp.get(ChronoField.MONTH_OF_YEAR)));
      sb.append("-");			// MM-
      sb.append(nf2.format(temp.get(ChronoField.DAY_OF_MONTH)));
      return sb;
    }

    /**
     * ZonedDateTimeをUTCのISO8601表現にして文字列で取得する
     * @param zdt 対象時刻
     * @param full 最小を切った場合の時刻部分も表現する場合はtrue
     */
    public static String dateTimeToISO8601(ZonedDateTime zdt, boolean full) {
      NumberFormat nf4 = NumberFormat.getIntegerInstance();
      NumberFormat nf3 = NumberFormat.getIntegerInstance();
      NumberFormat nf2 = NumberFormat.getIntegerInstance();
      nf4.setMinimumIntegerDigits(4); nf4.setGroupingUsed(false);
      nf3.setMinimumIntegerDigits(3); nf3.setGroupingUsed(false);
      nf2.setMinimumIntegerDigits(2); nf2.setGroupingUsed(false);

      // Normalises to UTC before reading any field, so the text always describes the UTC wall
      // clock whatever zone zdt carries.
      LocalDateTime dt = zdt.withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();

      StringBuilder sb = new StringBuilder();
      int year = dt.get(ChronoField.YEAR);
      int month = dt.get(ChronoField.MONTH_OF_YEAR);
      int day = dt.get(ChronoField.DAY_OF_MONTH);
      sb.append(nf4.format(year)).append("-").append(nf2.format(month)).append("-").append(nf2.format(day));

      int hour = dt.get(ChronoField.HOUR_OF_DAY);
      int minute = dt.get(ChronoField.MINUTE_OF_HOUR);
      int second = dt.get(ChronoField.SECOND_OF_MINUTE);
      int msecond = dt.get(ChronoField.MILLI_OF_SECOND);
      // With full false, the time part is dropped only at exact midnight to the millisecond. For
      // example, 00:00:00.000 gives just the date, while 00:00:01 adds T00:00:01.
      if (full || hour != 0 || minute != 0 || second != 0 || msecond != 0) {
	sb.append("T").append(nf2.format(hour)).append(":");
	sb.append(nf2.format(minute)).append(":");
	sb.append(nf2.format(second));
	// Milliseconds use a comma and three digits (7 ms prints as ,007), followed by Z. The Z is
	// written only in this branch.
	if (full || msecond != 0) {
	  sb.append(",").append(nf3.format(msecond)).append("Z");
	}
      }
      return sb.toString();
    }

    /**
     * Clamps v into the range the field allows for dt at this moment, then sets it. For example,
     * DAY_OF_MONTH 31 on a 30-day month becomes 30, and 0 becomes 1.
     */
    private static Temporal dateTimeWith(Temporal dt, TemporalField field, long v){
      ValueRange range = dt.range(field);
      if (v < range.getMinimum()) { v = range.getMinimum(); }
      if (v > range.getMaximum()) { v = range.getMaximum(); }
      return dt.with(field, v);
    }

    /**
     * Order matters: the month is set before the day, so the day is clamped against that month's
     * length. The year is not set here; it comes from the dt passed in.
     */
    private static Temporal dateTimeWith(Temporal dt, int year, int month, int day, int hour, int minute, int second, int nano){
      dt = dateTimeWith(dt, ChronoField.MONTH_OF_YEAR, month);
      dt = dateTimeWith(dt, ChronoField.DAY_OF_MONTH, day);
      dt = dateTimeWith(dt, ChronoField.HOUR_OF_DAY, hour);
      dt = dateTimeWith(dt, ChronoField.MINUTE_OF_HOUR, minute);
      dt = dateTimeWith(dt, ChronoField.SECOND_OF_MINUTE, second);
      dt = dateTimeWith(dt, ChronoField.NANO_OF_SECOND, nano);
      return dt;
    }

    public static LocalDateTime localDateTimeOf(int year, int month, int day, int hour, int minute, int second, int nano){
      // Starts from January 1 of the year so that any month can be applied, then lets the clamping
      // setters do the rest. For example, month 2 with day 30 in a non-leap year gives February 28
      // instead of an exception.
      return LocalDateTime.from(dateTimeWith(LocalDateTime.of(year, 1, 1, 0, 0, 0), year, month, day, hour, minute, second, nano));
    }

    public static ZonedDateTime zonedDateTimeOf(int year, int month, int day, int hour, int minute, int second, int nano, ZoneId zoneId){
      // Same steps as localDateTimeOf but on a zoned value in zoneId. A wall-clock time that falls
      // in a zone transition is therefore resolved by ZonedDateTime's own with rules.
      return ZonedDateTime.from(dateTimeWith(ZonedDateTime.of(year, 1, 1, 0, 0, 0, 0, zoneId), year, month, day, hour, minute, second, nano));
    }

    /**
     * 文字列中の日付・時刻表記を、ISO8601形式であるものとして時刻を表すZonedDateTimeにして取得する
     * 不完全な表記の場合(桁が飛んでいる/デリミタが無い/タイムゾーン指定が無い)には、最小値化されUTCタイムゾーンであるものとする
     * @param s 対象文字列
     */
    public static ZonedDateTime ISO8601toDateTime(String s) {
      // Longer patterns come first because MessageFormat.parse only needs a match from the start
      // of s. A shorter pattern such as the date-only one would also accept the start of a full
      // timestamp and ignore the rest.
      String[] patterns = {
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##},{6,number,###}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}.{6,number,###}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T",
	"{0,number,####}-{1,number,##}-{2,number,##}",
	"{0,number,####}-{1,number,##}T",
	"{0,number,####}T"
      };

      Object[] values = null;
      for (int p = 0; p < patterns.length; p++) {
	// A ParseException moves on to the next pattern, and the first success ends the loop. If
	// nothing matches, values stays null and null is returned.
	try { values = (new MessageFormat(patterns[p])).parse(s); } catch (ParseException ex) { continue; }
	break;
      }
      if (values == null) { return null; }
      // Slots hold year, month, day, hour, minute, second and millisecond. Slots the matched
      // pattern lacks stay 0 and are clamped later, so text with only a year becomes January 1
      // 00:00 UTC of that year.
      int[] flds = new int[7];
      for (int i = 0; i < flds.length; i++) { flds[i] = 0; }
      // values has one entry per argument of the matched pattern, so its length tells how many
      // fields were read.
      for (int i = 0; i < values.length; i++) { flds[i] = ((Number) values[i]).intValue(); }
      // Where the default locale uses a dot as decimal separator, the number parser takes the
      // seconds together with their fraction. The dot pattern then fails, and the pattern ending
      // in seconds plus Z matches with a Double. For example, 12.345 gives seconds 12 through
      // intValue and round(12345) % 1000 = 345 ms.
      if (values.length > 5 && values[5] instanceof Double) { flds[6] = (int) (Math.round(((Double) values[5]) * 1000) % 1000); }
      // Milliseconds are scaled to nanoseconds, and the result is always built in UTC.
      return zonedDateTimeOf(flds[0], flds[1], flds[2], flds[3], flds[4], flds[5], flds[6] * 1000000, ZoneOffset.UTC);
    }

    /**
     * ISO8601形式の文字列を、指定タイムゾーンのZonedDateTimeにして取得する
     * @param s 対象文字列
     * @param zoneId 取得する時刻のタイムゾーン
     */
    public static ZonedDateTime ISO8601toDateTime(String s, ZoneId zoneId) {
      // Parses as UTC, then shows the same instant in zoneId.
      return ISO8601toDateTime(s).withZoneSameInstant(zoneId);
    }

    /**
     * 時刻を表すCalendarクラスを時刻を表すZonedDateTimeクラスに変換して取得する
     * @param cal 時刻を表すCalendar
     */
    public static ZonedDateTime calendarToDateTime(Calendar cal) {
      // Writes the Calendar as full UTC text, with every field down to milliseconds, and parses it
      // back, so precision is limited to milliseconds.
      return ISO8601toDateTime(calendarToISO8601(cal, true));
    }

    /**
     * 時刻を表すZonedDateTimeクラスを時刻を表すCalendarクラスに変換して取得する
     * ミリ秒単位とし、UTCのカレンダで処理する
     * @param dt 時刻を表すZonedDateTimeクラス
     */
    public static Calendar dateTimeToCalendar(ZonedDateTime dt) {
      // The full UTC text is read back by ISO8601toCalendar into a UTC Calendar, so anything finer
      // than a millisecond is dropped.
      return ISO8601toCalendar(dateTimeToISO8601(dt, true));
    }

    /**
     * 効果周期単位までのISO8601形式の文字列表現にする
     * @param cal 対象Calendar
     */
    public static String calendarToISO8601(Calendar cal) {
      return calendarToISO8601(cal, false);
    }

    /**
     * ISO8601形式の文字列表現にする
     * @param cal 対象Calendar
     * @param full 必要最低周期で無い場合も生成するか
     */
    public static String calendarToISO8601(Calendar cal, boolean full) {
      NumberFormat nf4 = NumberFormat.getIntegerInstance();
      NumberFormat nf3 = NumberFormat.getIntegerInstance();
      NumberFormat nf2 = NumberFormat.getIntegerInstance();
      nf4.setMinimumIntegerDigits(4); nf4.setGroupingUsed(false);
      nf3.setMinimumIntegerDigits(3); nf3.setGroupingUsed(false);
      nf2.setMinimumIntegerDigits(2); nf2.setGroupingUsed(false);

      // The clone keeps setTimeZone from changing the caller's Calendar. Fields read after
      // switching to UTC describe the UTC wall clock.
      cal = (Calendar) cal.clone();
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));

      StringBuilder sb = new StringBuilder();
      sb.append(nf4.format(cal.get(Calendar.YEAR)));
      sb.append("-");
      // Calendar months are 0-based, hence the +1.
      sb.append(nf2.format(cal.get(Calendar.MONTH) + 1));
      sb.append("-");
      sb.append(nf2.format(cal.get(Calendar.DAY_OF_MONTH)));

      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int minute = cal.get(Calendar.MINUTE);
      int second = cal.get(Calendar.SECOND);
      int msecond = cal.get(Calendar.MILLISECOND);
      // Same rule as the ZonedDateTime version: the time part is dropped only at exact midnight
      // unless full is true.
      if(full || hour != 0 || minute != 0 || second != 0 || msecond != 0){
	sb.append("T");
	sb.append(nf2.format(hour));
	sb.append(":");
	sb.append(nf2.format(minute));
	sb.append(":");
	sb.append(nf2.format(second));
	if(full || msecond != 0){
	  sb.append(",");
	  sb.append(nf3.format(msecond));
	  sb.append("Z");
	}
      }
      return sb.toString();
    }

    /**
     * ISO8601形式の文字列表現をCalendarとして取得する
     * @param s ISO8601形式の時刻文字列
     */
    public static Calendar ISO8601toCalendar(String s) {
      String[] patterns = {
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##},{6,number,###}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}.{6,number,###}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}:{5,number,##}",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}:{4,number,##}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T{3,number,##}Z",
	"{0,number,####}-{1,number,##}-{2,number,##}T",
	"{0,number,####}-{1,number,##}-{2,number,##}",
	"{0,number,####}-{1,number,##}T",
	"{0,number,####}T"
      };

      // Pattern search and field filling work exactly as in ISO8601toDateTime, including the
      // fraction handling for seconds.
      Object[] values = null;
      for (int p = 0; p < patterns.length; p++) {
	try { values = (new MessageFormat(patterns[p])).parse(s); } catch (ParseException ex) { continue; }
	break;
      }
      if (values == null) { return null; }
      int[] fields = new int[7];
      for (int i = 0; i < fields.length; i++) { fields[i] = 0; }
      for (int i = 0; i < values.length; i++) { fields[i] = ((Number) values[i]).intValue(); }
      if (values.length > 5 && values[5] instanceof Double) { fields[6] = (int) (Math.round(((Double) values[5]) * 1000) % 1000); }
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      // The month is shifted back to Calendar's 0-based numbering.
      cal.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
      // getInstance starts from the current time and the six-field set leaves its milliseconds in
      // place, so this line replaces them.
      cal.set(Calendar.MILLISECOND, fields[6]);
      return cal;
    }

//======================================================================
// 日本の元号対応
//======================================================================

    /**
     * 日本の元号に関する情報と計算
     */
    public static class JapaneseEraInfo{
      String name;
      int year;
      int month;
      int day;
      /**
       * Start date packed as yyyymmdd, for example 1989, 1, 8 gives 19890108. Plain integer
       * comparison therefore orders dates chronologically.
       */
      int date;

      /**
       * @param n 元号
       * @param y 元号開始年
       * @param m 元号開始月
       * @param d 元号開始日
       */
      JapaneseEraInfo(String n, int y, int m, int d){
	name = n; year = y; month = m; day = d;
	date = year * 10000 + month * 100 + day;
	// The era name goes straight into the regex. The first pattern reads a numbered era year; the
	// second reads the first year, written as 元年.
	pJEraYMD = Pattern.compile("^" + name + "(\\d+)年(\\d+)月(\\d+)日");
	pJEraYMD1 = Pattern.compile("^" + name + "元年(\\d+)月(\\d+)日");
	}

      /**
       * 元号を文字列で取得する
       */
      public String name(){ return name; }
      /**
       * 元号開始年を西暦値で取得する
       */
      public int year(){ return year; }
      /**
       * 元号開始月を取得する
       */
      public int month(){ return month; }
      /**
       * 元号開始日を取得する
       */
      public int day(){ return day; }

      /**
       * Compiled in the constructor and used only by convertJEraYMDtoISO8601.
       */
      Pattern pJEraYMD;
      Pattern pJEraYMD1;
    }

    /**
     * Era start dates. Both convertADtoJEraYearString and convertJEraYMDtoISO8601 list these
     * constants in their own arrays, so adding an era means adding it to both.
     */
    public static JapaneseEraInfo JapaneseEraInfo_Meiji = new JapaneseEraInfo("明治", 1868, 9, 8);
    public static JapaneseEraInfo JapaneseEraInfo_Taisho = new JapaneseEraInfo("大正", 1912, 7, 30);
    public static JapaneseEraInfo JapaneseEraInfo_Showa = new JapaneseEraInfo("昭和", 1926, 12, 25);
    public static JapaneseEraInfo JapaneseEraInfo_Heisei = new JapaneseEraInfo("平成", 1989, 1, 8);
    public static JapaneseEraInfo JapaneseEraInfo_Reiwa = new JapaneseEraInfo("令和", 2019, 5, 1);

    /**
     * 西暦年月日の年度値を、日本の元号も含む文字列に変換する
     * @param year 西暦年度値
     * @param month 月値
     * @param day 日値
     */
    public static String convertADtoJEraYearString(int year, int month, int day){
      String s = "";

      // Packed the same way as JapaneseEraInfo.date, so it compares directly against each era's
      // start.
      int date = year * 10000 + month * 100 + day;

      JapaneseEraInfo era = null;
      // Checked newest first, so the first era whose start is on or before date is the one in
      // effect.
      for(JapaneseEraInfo info: new JapaneseEraInfo[]{JapaneseEraInfo_Reiwa, JapaneseEraInfo_Heisei, JapaneseEraInfo_Showa, JapaneseEraInfo_Taisho, JapaneseEraInfo_Meiji}){
	if(date >= info.date){ era = info; break; }
      }
      if(era != null){
	s = era.name;
	// Converts to the era year. For example, 1990 in Heisei gives 1990 - 1988 = 2, shown as 平成2年,
	// and 1989 gives 1, shown as 元年.
	year -=era.year - 1;
      } else {
	// Dates before the Meiji start keep the AD year under the 西暦 label.
	s = "西暦";
      }
      s += (year == 1) ? "元年" : year + "年";
      return s;
    }

    /**
     * 西暦年月日"YYYY-MM-DD"形式の文字列として取得する
     * @param year 西暦年度値
     * @param month 月値
     * @param day 日値
     */
    private static CharSequence YMDtoISO8601(int year, int month, int day){
      NumberFormat nf4 = NumberFormat.getIntegerInstance();
      nf4.setMinimumIntegerDigits(4); nf4.setGroupingUsed(false);
      NumberFormat nf2 = NumberFormat.getIntegerInstance();
      nf2.setMinimumIntegerDigits(2); nf2.setGroupingUsed(false);

      StringBuilder sb = new StringBuilder();
      sb.append(nf4.format(year)).append("-").append(nf2.format(month)).append("-").append(nf2.format(day));
      return sb;
    }

    /**
     * 日本元号での日付文字列を西暦での"YYYY-MM-DD"形式の文字列として取得する
     * @param v 日本元号での日付文字列 ex:"平成25年3月25日", "大正11年11月3日"など
     */
    public static CharSequence convertJEraYMDtoISO8601(String v){
      // Tries each era's two patterns in turn. matches() must cover the whole text, so any
      // characters after 日 make both patterns fail.
      for(JapaneseEraInfo era: new JapaneseEraInfo[]{JapaneseEraInfo_Meiji, JapaneseEraInfo_Taisho, JapaneseEraInfo_Showa, JapaneseEraInfo_Heisei, JapaneseEraInfo_Reiwa}){
	Matcher m;
	if((m = era.pJEraYMD.matcher(v)) != null && m.matches()){
	  int year; int month; int day;
	  String s;
	  // Adds the era offset to the era year. For example, 平成25年3月25日 gives 25 + 1988 = 2013 and
	  // the text 2013-03-25; month and day are passed on without range checks.
	  year = TextUtility.textIsValid(s = m.group(1)) ? Integer.parseInt(s) + (era.year - 1) : 0;
	  month = TextUtility.textIsValid(s = m.group(2)) ? Integer.parseInt(s) : 0;
	  day = TextUtility.textIsValid(s = m.group(3)) ? Integer.parseInt(s) : 0;
	  return YMDtoISO8601(year, month, day);
	}
	if((m = era.pJEraYMD1.matcher(v)) != null && m.matches()){
	  int year; int month; int day;
	  String s;
	  // 元年 is the era's first year, so the AD year is the era's start year itself.
	  year = era.year;
	  month = TextUtility.textIsValid(s = m.group(1)) ? Integer.parseInt(s) : 0;
	  day = TextUtility.textIsValid(s = m.group(2)) ? Integer.parseInt(s) : 0;
	  return YMDtoISO8601(year, month, day);
	}
      }
      // Reached only when no era pattern matched the whole text.
      return null;
    }

//======================================================================
// 英文字の月名
//======================================================================
    static private String[] monthName3 = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    /**
     * 月の英文字名を対当する月値(1-12)に変換して取得する
     * @param txt 月の英文字名
     */
    public static int monthNameToInteger(String txt){
      // Returns 0 for invalid text or no match. Input is lowercased and only the leading three
      // letters decide, so "January", "JAN" and "Jan." all give 1.
      if(!TextUtility.textIsValid(txt)) { return 0; }
      txt = txt.toLowerCase();
      for(int i = 0; i < monthName3.length; i++){
	if(txt.startsWith(monthName3[i])){ return i + 1; }
      }
      return 0;
    }
  }
