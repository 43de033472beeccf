package jp.ac.ixteria.edb;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDate;

/** 日付(yyyymmdd)
 *
 */
public class EdbDate implements Comparable<EdbDate>, Cloneable {
    public static final int DATE_MIN = 0;  //  00000000
    public static final int DATE_MAX = 99999999;  //  99999999
    public EdbDate(int date) {
        this.date = round(date);
    }
    public EdbDate(String date) {
        this.date = intValue(date);
    }
    /** 指定日付を設定して日付インスタンスを生成
     * @param year 西暦年
     * @param month 月
     * @param day 日
     */
    public EdbDate(int year, int month, int day) {
        this.date = round(YMD(year, month, day));
    }
    /** UDateから日付インスタンスを生成
     * @param udate
     */
    public EdbDate(UDate udate) {
        this(udate.year(), udate.month(), udate.day());
    }

    /** この日付インスタンスを複製します
     * @return 日付インスタンス
     */
    public EdbDate duplicate() {
        EdbDate d = null;
        try {
            // The only state is the int field, so the copy shares nothing with this instance. Null
            // is returned if cloning fails.
            d = (EdbDate)this.clone();
        } catch (CloneNotSupportedException ex) {
            System.err.println(ex);
        }
        return d;
    }

    /** 日付文字列(yyyymmdd)を整数値に変換して返します
     * @param s 日付文字列
     * @return 日付整数値
     */
    public static int intValue(String s) {
        // Parsed text goes through the same clamping as the int constructor.
        return round(TextUtility.textToInteger(s));
    }

    protected int date = DATE_MIN;
    /** 日付(yyyymmdd)を整数値で返します
     * @return 日付整数値
     */
    public int intValue() { return date; }

    /** 整数値(yyyymmdd)を文字列に変換して返す
     * @param date 日付
     * @return 日付(yyyymmdd)
     */
    public static String toString(int date) {
        // Left-pads with zeros to 8 digits, so 1231 becomes "00001231". Every value round() allows
        // has at most 8 digits.
        String s = "00000000" + String.valueOf(date);
        return s.substring(s.length() - 8);
    }
    @Override
    public String toString() {
        return toString(date);
    }
    /** 日付(yyyymmdd)をISO8601(yyyy-mm-dd)形式に変換して返す
     * @return yyyy-mm-dd
     */
    public CharSequence toISO8601() {
        NumberFormat nf4 = NumberFormat.getIntegerInstance();
        NumberFormat nf2 = NumberFormat.getIntegerInstance();
        // A minimum digit count pads years and parts with zeros, and grouping is turned off so a
        // year like 2024 is not written with a separator.
        nf4.setMinimumIntegerDigits(4);
        nf4.setGroupingUsed(false);
        nf2.setMinimumIntegerDigits(2);
        nf2.setGroupingUsed(false);
        StringBuilder sb = new StringBuilder();
        sb.append(nf4.format(year()));
        sb.append("-");
        sb.append(nf2.format(month()));
        sb.append("-");
        sb.append(nf2.format(day()));
        return sb;
    }
    /** 日付(yyyymmdd)をISO8601(yyyy-mm-dd)形式に変換して返す
     * @param date 日付
     * @return 日付(yyyy-mm-dd)
     */
    public static CharSequence toISO8601(EdbDate date) {
        // A null date gives the all-zero form rather than an exception.
        if(date==null) return "0000-00-00";
        return date.toISO8601();
    }
    /** この日付インスタンスを西暦和文表記で返します
     * @return 西暦yyyy年mm月dd日
     */
    public String toADString() {
        if(!isUsable()) return "";
        String s = "";
        int m = month();
        int d = day();
        s = "西暦"+year()+"年";
        // Month 0 stands for the first month and 99 for the last, and days 0 and 99 likewise.
        // These are written as words instead of numbers.
        s += (m==0)?"初月":(m==99)?"末月":(m+"月");
        s += (d==0)?"初日":(d==99)?"末日":(d+"日");
        return s;
    }
    /** この日付インスタンスを西暦和文表記で返します
     * @return 西暦yyyy年mm月
     */
    public String toADYMString() {
        if(!isUsable()) return "";
        String s = "";
        int m = month();
        int d = day();
        s = "西暦"+year()+"年";
        s += (m==0)?"初月":(m==99)?"末月":(m+"月");
        return s;
    }
    /** この日付インスタンスを和暦和文表記で返します
     * @return 令和元年5月1日
     */
    public String toJEraString() {
        if(!isUsable()) return "";
        String s = ChronoUtility.convertADtoJEraYearString(year(), month(), day());
        int m = month();
        s += (m==0)?"初月":(m==99)?"末月":(m+"月");
        int d = day();
        s += (d==0)?"初日":(d==99)?"末日":(d+"日");
        return s;
    }
    /** この日付インスタンスを和暦和文表記で返します
     * @return 令和元年5月
     */
    public String toJEraYMString() {
        if(!isUsable()) return "";
        String s = ChronoUtility.convertADtoJEraYearString(year(), month(), day());
        int m = month();
        s += (m==0)?"初月":(m==99)?"末月":(m+"月");
        return s;
    }
    /** この日付インスタンスを和暦和文表記で返します
     * @return 令和元年
     */
    public String toJEraYearString() {
        if(!isUsable()) return "";
        return ChronoUtility.convertADtoJEraYearString(year(), month(), day());
    }
    //----------------------------------------------------------------


    /** 日付値として有効範囲内か否かを返します
     * @return usable
     */
    public static final boolean isUsable(int date) {
        // Both ends are excluded, so 0 and DATE_MAX (99999999) are never usable; every text method
        // returns "" for them.
        if(date<=0) return false;
        if(date>=DATE_MAX) return false;
        return true;
    }
    public boolean isUsable() { return isUsable(date); }
    /** 日時を有効範囲内に整形して返します
     * @param date 日付
     * @return date'
     */
    public static final int round(int date) {
        if(date<DATE_MIN) date=DATE_MIN;
        if(date>DATE_MAX) date=DATE_MAX;
        return date;
    }
    /** 日付(yyyymmdd)の年部分(yyyy)のみを返します
     * @param date 日付(yyyymmdd)
     * @return 4桁整数年
     */
    public static final int year(int date) {  // yyyy####
        // The value is clamped first, so a negative input gives year 0.
        date = round(date);
        return ((date/10000) % 10000);
    }
    /** 日付(yyyymmdd)の年部分(yyyy)のみを返します
     * @return 4桁整数年
     */
    public final int year() {
        return year(date);
    }
    /** 日付(yyyymmdd)の年部分を西暦で取得します
     * @return 西暦年
     */
    public static final int getCivilYear(int date) {
        return year(date);
    }
    /** この日付インスタンスの年部分を西暦で取得します
     * @return 西暦年
     */
    public final int getCivilYear() {
        return getCivilYear(this.date);
    }
    /** 日付(yyyymmdd)の会計年部分(yyyy)のみを返します
     * @param date 西暦日付(yyyymmdd)
     * @return 4桁年(会計年)
     */
    public static final int getFiscalYear(int date) {
        // Months 0 to 3 count toward the previous year: 20240315 gives 2023 and 20240401 gives
        // 2024.
        int m = month(date);
        if(m<=3) {
            return year(date) - 1;
        }
        return year(date);
    }
    /** この日付インスタンスの会計年部分を取得します
     * @return 西暦年(会計年度)
     */
    public final int getFiscalYear() {
        return getFiscalYear(this.date);
    }
    /** 日付(yyyymmdd)の月部分(mm)のみを返します
     * @param date 西暦日付(yyyymmdd)
     * @return 2桁整数月
     */
    public static final int month(int date) {  // ####mm##
        date = round(date);
        return ((date/100) % 100);
    }
    /** この日付インスタンスの月部分(mm)のみを返します
     * @return 2桁整数月
     */
    public final int month() {
        return month(date);
    }
    /** 日付(yyyymmdd)の日部分(dd)のみを返します
     * @param date 西暦日付(yyyymmdd)
     * @return 2桁整数日
     */
    public static final int day(int date) {  // ######dd
        date = round(date);
        return (date % 100);
    }
    /** この日付インスタンスの日部分(dd)のみを返します
     * @return 2桁整数日
     */
    public final int day() {
        return day(date);
    }
    /** 年月日値にまとめます
     * @param y 年
     * @param m 月
     * @param d 日
     * @return yyyymmdd
     */
    public static final int YMD(int y, int m, int d) {
        // Out-of-range parts are clamped, and clamping a larger part also resets the smaller ones:
        // a negative month forces day 0, and a year over 9999 forces month and day to 99, giving
        // DATE_MAX. Month 13 is kept, so YMD(2024,13,5) gives 20241305. YMD(2019,5,1) gives
        // 20190501.
        if(d<0) d=0;
        if(d>99) d=99;
        if(m<0) {m=0;d=0;}
        if(m>99) {m=99;d=99;}
        if(y<0) {y=0;m=0;d=0;}
        if(y>9999) {y=9999;m=99;d=99;}
        return (y % 10000) * 10000 + (m % 100) * 100 + (d % 100);
    }
    /** 本日を指定する日付インスタンスを生成
     * @return 本日日付インスタンス
     */
    public static EdbDate today() {
        LocalDateTime dt = ChronoUtility.nowAsLocalDateTime();
        return new EdbDate(dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth());
    }
    //----------------------------------------------------------------

    /** 時刻(hhmmss)の時間部分(hh)のみを返します
     * @param t 時刻(hhmmss)
     * @return 2桁整数時間
     */
    public static final int hour(int t) { // hh####
        return ((t / 10000) % 100);
    }
    /** 時刻(hhmmss)の分部分(mm)のみを返します
     * @param t 時刻(hhmmss)
     * @return 2桁整数分
     */
    public static final int minute(int t) { // ##mm##
        return ((t / 100) % 100);
    }
    /** 時刻(hhmmss)の秒部分(ss)のみを返します
     * @param t 時刻(hhmmss)
     * @return 2桁整数秒
     */
    public static final int second(int t) { // ####ss
        return (t % 100);
    }
    /** 時分秒値にまとめます
     * @param h 時
     * @param m 分
     * @param s 秒
     * @return hhmmss
     */
    public static final int HMS(int h, int m, int s) {
        // Each part keeps only its last two digits: HMS(9,5,7) gives 90507. These time helpers
        // apply no clamping.
        return ((h % 100) * 10000) + ((m % 100) * 100) + (s % 100);
    }
    //----------------------------------------------------------------


    /** 指定日付値が日付範囲内か否かを返します
     * @param date 日付値<br>
     * @param f 範囲開始日付<br>
     * @param t 範囲終了日付<br>
     * @return 範囲内ならtrue<br>
     */
    public static final boolean isInner(int date, int f, int t) {
        return ((f<=date)&&(date<=t));
    }
    /** この日付が指定日付範囲内か否かを返します
     * @param f 範囲開始日付
     * @param t 範囲終了日付
     * @return 範囲内ならtrue
     */
    public final boolean isInner(int f, int t) {
        return isInner(date, f, t);
    }
    /** この日付が指定日付範囲内か否かを返します
     * @param f 範囲開始日付
     * @param t 範囲終了日付
     * @return 範囲内ならtrue
     */
    public final boolean isInner(EdbDate f, EdbDate t) {
        // A null bound leaves that end of the range open.
        return isInner(
            date, (f!=null)?f.intValue():DATE_MIN, (t!=null)?t.intValue():DATE_MAX
        );
    }
    /** この日付が指定日付範囲内か否かを返します
     * @param p 日付範囲インスタンス
     * @return 範囲内ならtrue
     */
    public final boolean isInner(EdbDate2 p) {
        return isInner(p.getDateFrom(), p.getDateTo());
    }
    /** 指定日付値が日付範囲の未来か否かを返します
     * @param date 日付値<br>
     * @param f 範囲開始日付<br>
     * @param t 範囲終了日付<br>
     * @return 未来ならtrue<br>
     */
    public static final boolean isFuture(int date, int f, int t) {
        // Strictly before both ends; a date equal to either end is neither future nor past.
        return ((date<f)&&(date<t));
    }
    /** この日付が指定日付範囲の未来か否かを返します
     * @param f 範囲開始日付
     * @param t 範囲終了日付
     * @return 未来ならtrue
     */
    public final boolean isFuture(int f, int t) {
        return isFuture(date, f, t);
    }
    /** 指定日付値が日付範囲の過去か否かを返します
     * @param date 日付値<br>
     * @param f 範囲開始日付<br>
     * @param t 範囲終了日付<br>
     * @return 過去ならtrue<br>
     */
    public static final boolean isPast(int date, int f, int t) {
        return ((f<date)&&(t<date));
    }
    /** この日付が指定日付範囲の過去か否かを返します
     * @param f 範囲開始日付
     * @param t 範囲終了日付
     * @return 過去ならtrue
     */
    public final boolean isPast(int f, int t) {
        return isPast(date, f, t);
    }
    /** 日付範囲が重なっているか否かを返します
     * @param f1 範囲開始日付1
     * @param t1 範囲終了日付1
     * @param f2 範囲開始日付2
     * @param t2 範囲終了日付2
     * @return 範囲が重なっているならtrue
     */
    public static final boolean isOverlap(int f1, int t1, int f2, int t2) {
        // Ranges are closed, so ranges that only share an end date still overlap:
        // [20240101,20240331] and [20240331,20240630] do.
        return (f1<=t2)&&(f2<=t1);
    }
    public static final boolean isOverlap(EdbDate f1, EdbDate t1, EdbDate f2, EdbDate t2) {
        return (f1.date<=t2.date)&&(f2.date<=t1.date);
    }
    //----------------------------------------------------------------

    public final boolean equals(EdbDate d) {
        return (date==d.date);
    }
    @Override
    public final boolean equals(Object o) {
        return (o instanceof EdbDate) && equals((EdbDate)o);
    }
    public final boolean equals(int value) {
        return (date==value);
    }
    @Override
    public final int hashCode() {
        // Equal to the stored value, so it agrees with equals(EdbDate).
        return date;
    }
    @Override
    public final int compareTo(EdbDate d) {
        // Both values lie in 0..99999999, so the difference between two instances cannot overflow
        // int.
        return (date-d.date);
    }
    public final int compareTo(int value) {
        return (date-value);
    }
    //----------------------------------------------------------------


    /** この日付インスタンスを文字列化するフォーマット種別
     */
    public enum FMT { DEFAULT, en_YMD, en_Y, en_YM, en_M, en_MD, en_D, ja_YMD, ja_Y, ja_YM, ja_M, ja_MD, ja_D, }
    private static final String[] month2string = {"Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.", "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec.",};
    /** この日付インスタンスを指定フォーマットで文字列化して返します
     * @param fmt フォーマット種別<br>
     * @return 文字列<br>
     */
    public final String toText(FMT fmt) {
        if(!isUsable()) return "";
        int y = year();
        int m = month();
        int d = day();
        switch(fmt) {
        case DEFAULT:
            return toString();
        case en_YMD:
            // Months outside 1..12 and days outside 1..31, including 0 and 99, are left out. The
            // month name index is m-1.
            return ((0<m&&m<=12)?(month2string[m-1]+" "):"")
                    +((0<d&&d<=31)?(d+", "):"")
                    +(y);
        case en_Y:
            return (""+y);
        case en_YM:
            return ((0<m&&m<=12)?(month2string[m-1]+" "):"")
                    +(y);
        case en_M:
            return ((0<m&&m<=12)?(month2string[m-1]+" "):"");
        case en_MD:
            return ((0<m&&m<=12)?(month2string[m-1]+" "):"")
                    +((0<d&&d<=31)?(d+", "):"");
        case en_D:
            return ((0<d&&d<=31)?(d+", "):"");
        case ja_YMD:
            return (y)+("年")
                +((0<m&&m<=12)?(m+"月"):"")
                +((0<d&&d<=31)?(d+"日"):"");
        case ja_Y:
            return (y)+("年");
        case ja_YM:
            return (y)+("年")
                +((0<m&&m<=12)?(m+"月"):"");
        case ja_M:
            return ((0<m&&m<=12)?(m+"月"):"");
        case ja_MD:
            return ((0<m&&m<=12)?(m+"月"):"")
                +((0<d&&d<=31)?(d+"日"):"");
        case ja_D:
            return ((0<d&&d<=31)?(d+"日"):"");
        default:
            return toString();
        }
    }
    //----------------------------------------------------------------

    /** UDateを返す
     * @return UDate
     */
    public UDate toUDate() {
        return new UDate(year(), month(), day());
    }
    /** この日付インスタンスをLocalDateTimeに変換して返します<br>
     * 範囲外や不足する部分を可能な範囲で適正化します<br>
     * @return LocalDateTime
     */
    public LocalDateTime toLocalDateTime() {
        // Fills parts the value leaves open so LocalDateTime accepts it. Year 0 becomes
        // 0001-01-01, and month 0 becomes January 1. A month above 12, such as 99, becomes
        // December 31. Day 0 becomes 1, and a day past the month's end is cut to its last day:
        // 20230231 gives 2023-02-28.
        int y = year();
        int m = month();
        int d = day();
        if(y<=0) { y=1; m=1; d=1; }
        if(m<=0) { m=1; d=1; }
        else if(m>12) { m=12; d=31; }
        else if(d<=0) { d=1; }
        else if(d>28) {
            int days = LocalDate.of(y, m, 1).lengthOfMonth();
            if(d>=days) { d=days; }
        }
        return ChronoUtility.localDateTimeOf(y,m,d,0,0,0,0);
    }
    /** この日付インスタンスをエポック秒に変換して返します
     * @return エポック秒
     */
    public long toEpochSecond() {
        // Uses the JVM's default zone, so the same date yields different seconds on hosts in
        // different zones.
        return toLocalDateTime().atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
