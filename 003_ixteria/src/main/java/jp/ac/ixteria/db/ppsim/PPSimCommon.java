/*
 * Shared helpers for the simulation: an organization filter, fiscal-year date arithmetic, period
 * and job-period records, a spreadsheet location and log record, and readers that pull text,
 * personal-number, date and real values out of a spreadsheet row by column name. The readers use
 * PPSimBase only to report malformed cells through addLog. Each such log is tagged with the
 * organization passed in and a copy of the SSLoc with its column set to the column read. On a
 * missing or blank cell the readers return empty text or zero without logging. JobPeriod and
 * JobKindPoint build themselves from one row through these readers, and PersonItem finds which of
 * its JobPeriods covers a given day.
 */
package jp.ac.ixteria.db.ppsim;

import java.io.File;
import java.io.PrintStream;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * PPSim の共通クラス群
 */
public class PPSimCommon {

	/**
	 * 組織による絞り込みフィルタ
	 */
	public static class PPSimOrganizationFilter implements Predicate<OrganizationInf>, OrganizationInf {
		/**
		 * Null or empty values act as wildcards in test, so an unspecified affiliation or cluster
		 * matches anything.
		 */
		String	v_affiliation1;
		String	v_cluster;
		/**
		 * コンストラクタ
		 * @param org 組織
		 */
		public PPSimOrganizationFilter(OrganizationInf org) {
			this.v_affiliation1 = org.getAffiliation1();
			this.v_cluster = org.getCluster();
		}
		/**
		 * コンストラクタ
		 * @param affiliation1 所属名
		 * @param cluster 系名
		 */
		public PPSimOrganizationFilter(String affiliation1, String cluster) {
			this.v_affiliation1 = affiliation1;
			this.v_cluster = cluster;
		}
		@Override
		public boolean test(OrganizationInf org) {
			// Each criterion is checked only when it holds valid text, so a filter with both blank
			// passes every organization. Example: a filter of affiliation A with a blank cluster
			// accepts affiliation A with any cluster and rejects affiliation B.
			if (TextUtility.textIsValid(this.v_affiliation1)) {
				//所属が指定されている
				if (!this.v_affiliation1.equals(org.getAffiliation1())) {
					//所属非一致
					return false;
				}
			}
			if (TextUtility.textIsValid(this.v_cluster)) {
				//系が指定されている
				if (!this.v_cluster.equals(org.getCluster())) {
					//系非一致
					return false;
				}
			}
			return true;
		}
		@Override
		public String getAffiliation1() {return this.v_affiliation1;}
		@Override
		public String getCluster() {return this.v_cluster;}
	}
	/**
	 * 全組織フィルタ
	 */
	public static final PPSimOrganizationFilter	PPSimOrganizationALL = new PPSimOrganizationFilter("ALL", "ALL");

	
	/**
	 * Column header names used as keys for row.getValue; they must equal the header text in the
	 * sheet exactly, or the readers find no value.
	 */
	static final String	cn_PID = "PID";
	static final String	cn_PIN = "個人番号";
	static final String	cn_Name = "氏名";
	static final String	cn_NamePr = "氏名(読)";
	static final String	cn_Sex = "性別";

	static final String	cn_AgeRetireDate = "定年退職日";
	static final String	cn_YouthVanishDate = "若手消失日";

	static final String	cn_Age = "年齢";
	static final String	cn_History = "在職歴";
	static final String	cn_RetireReason = "退職等";
	static final String	cn_AfterRetire = "退職等後";
	static final String	cn_RetireDate = "退職日";

	static final String	cn_ExpirationDate = "任期満了年月日";
	static final String	cn_Begin = "開始";
	static final String	cn_End = "終了";
	static final String	cn_AppDis = "任免区分";
	
	static final String	cn_Affiliation1 = "所属1";
	static final String	cn_Affiliation2 = "所属2";
	static final String	cn_Cluster = "系";
	static final String	cn_JobClass = "官名";
	static final String	cn_JobKind = "職種";
	static final String	cn_JobName = "職名";

	static final String	cn_Point = "Point";
	
	/**
	 * Job-title column headers that JobKindPoint reads into pJob1 to pJob4 in this order.
	 */
	static final String	cn_PJob1 = "教授";
	static final String	cn_PJob2 = "准教授";
	static final String	cn_PJob3 = "講師";
	static final String	cn_PJob4 = "助教";
	static final String	LogALL = "ALL";

	/**
	 * Parses the date text through UDate, shifts it by the given days (negative moves back) and
	 * returns it as text again.
	 */
	static String plusDays(String date, long days) {
		return new UDate(date).plusDays(days).getText();
	}
	/**
	 * 指定の歳に達する日（誕生日の前日）以後の最初の年度末
	 * @param birthdate 生年月日
	 * @param age 歳
	 * @return 年度末日（3月31日）
	 */
	static UDate getAgeFiscalEndDate(UDate birthdate, int age) {
		// Starting from the day before the birthday makes the age count as reached on that day.
		// Example: born April 2 of year Y with age 65 reaches it on April 1 of Y+65, which is
		// after March 31 of that year, so the result is March 31 of Y+66. Born April 1, the age is
		// reached on March 31 itself, which is not before the fiscal end, so the result stays in
		// Y+65.
		ZonedDateTime	zdt_prevBirthdate = ChronoUtility.ISO8601toDateTime(birthdate.getText()).minusDays(1);
		ZonedDateTime	zdt_reachAge = zdt_prevBirthdate.plusYears(age);
		UDate reachAgeDate = new UDate(ChronoUtility.dateTimeToISO8601(zdt_reachAge, false));
		UDate fiscalEndDate = new UDate(zdt_reachAge.getYear(), 3, 31);
		if (fiscalEndDate.compareTo(reachAgeDate) < 0) {
			//同年の年度末より後に到達する場合
			fiscalEndDate = new UDate(zdt_reachAge.getYear() + 1, 3, 31);
		}
		return fiscalEndDate;
	}

	static int getFiscalYear(UDate date) {
		// Fiscal years start in April: months 1 to 3 of year Y belong to fiscal year Y-1, and
		// month 4 onward to Y.
		return date.year() + (date.month() < 4 ? -1 : 0);
	}
	/**
	 * 日数計算
	 */
	static long calculateDays(UDate from, UDate to) {
		// Both texts become ZonedDateTime and are counted in whole days; the result is negative
		// when to precedes from and zero for the same day.
		ZonedDateTime	zdt_from = ChronoUtility.ISO8601toDateTime(from.getText());
		ZonedDateTime	zdt_to = ChronoUtility.ISO8601toDateTime(to.getText());
		return zdt_from.until(zdt_to, ChronoUnit.DAYS);
	}

	/**
	 * Mutable static settings shared by the simulation; IGNORE_AFTER and TODAY are fixed once when
	 * the class is initialized, not re-read per call.
	 */
	static int RETIRE_AGE = 65;
	static int YouthVanish_AGE = 44;
	static String IGNORE_BEFORE = "2019-04-01";
	static String IGNORE_AFTER = UDate.today().getText();
	static UDate TODAY = UDate.today();
	/**
	 * 期間
	 */
	static class PPSimPeriod {
		/**
		 * Bounds are date texts; null or empty leaves that side open.
		 */
		String	v_bgn;
		String	v_end;
		//コンストラクタなし
		/**
		 * 期間内か判定
		 * @param date 判定対象の日
		 * @return 期間内の場合，真
		 */
		boolean periodIncludes(UDate date) {
			// Bounds are compared as text and are inclusive on both sides, which relies on the
			// date and the bounds sharing the same text layout; readSSValueDate gives stored
			// bounds that layout by passing them through UDate.
			String text = date.getText();
			if (TextUtility.textIsValid(v_bgn)) {
				//開始指定あり
				if (text.compareTo(v_bgn) < 0) {
					//開始より前の日である
					return false;
				}
			}
			if (TextUtility.textIsValid(v_end)) {
				//終了指定あり
				if (text.compareTo(v_end) > 0) {
					//終了より後の日である
					return false;
				}
			}
			return true;
		}
	}
	/**
	 * 在職期間
	 */
	static class JobPeriod extends PPSimPeriod {
		String	v_affiliation1;
		String	v_affiliation2;
		String	v_cluster;
		String	v_jobkind;
		/**
		 * 在籍期間の所属コンストラクタ
		 * @param ppsim ppsim
		 * @param ssloc ssloc (column is ignored)
		 * @param org 組織
		 * @param sheet シート
		 * @param row 行
		 */
		JobPeriod(PPSimBase ppsim, SSLoc ssloc, OrganizationInf org, USS.USheet sheet, USS.URow row) {
			// The shared SSLoc supplies only file, sheet and row for error logs. An invalid begin
			// or end date is logged and stored as empty, which leaves that side of the period
			// open.
			this.v_affiliation1 = readSSValueText(ppsim, ssloc, org, sheet, row, cn_Affiliation1);
			this.v_affiliation2 = readSSValueText(ppsim, ssloc, org, sheet, row, cn_Affiliation2);
			this.v_cluster = readSSValueText(ppsim, ssloc, org, sheet, row, cn_Cluster);
			this.v_jobkind = readSSValueText(ppsim, ssloc, org, sheet, row, cn_JobKind);
			this.v_bgn = readSSValueDate(ppsim, ssloc, org, sheet, row, cn_Begin);
			this.v_end = readSSValueDate(ppsim, ssloc, org, sheet, row, cn_End);
		}
	}
	/**
	 * 職種ポイント
	 */
	static class JobKindPoint {
		String	name;
		/**
		 * Values stay 0 when a cell is missing, blank or not numeric.
		 */
		double	pJob1 = 0;
		double	pJob2 = 0;
		double	pJob3 = 0;
		double	pJob4 = 0;
		double	point = 0;
		JobKindPoint(PPSimBase ppsim, SSLoc ssloc, String n, USS.USheet sheet, USS.URow row) {
			this.name = n;
			// Read against the all-organization filter, so any validation error is logged under
			// ALL instead of under a specific organization.
			this.pJob1 = readSSValueReal(ppsim, ssloc, PPSimOrganizationALL, sheet, row, cn_PJob1);
			this.pJob2 = readSSValueReal(ppsim, ssloc, PPSimOrganizationALL, sheet, row, cn_PJob2);
			this.pJob3 = readSSValueReal(ppsim, ssloc, PPSimOrganizationALL, sheet, row, cn_PJob3);
			this.pJob4 = readSSValueReal(ppsim, ssloc, PPSimOrganizationALL, sheet, row, cn_PJob4);
			this.point = readSSValueReal(ppsim, ssloc, PPSimOrganizationALL, sheet, row, cn_Point);
		}
		/**
		 * Writes one line: the name, a tab, then the four job values with one decimal and the
		 * point with two, separated by spaces.
		 */
		void print(PrintStream out) {
			out.print(name);
			out.print("\t" + TextUtility.textFromReal(1, pJob1));
			out.print(" " + TextUtility.textFromReal(1, pJob2));
			out.print(" " + TextUtility.textFromReal(1, pJob3));
			out.print(" " + TextUtility.textFromReal(1, pJob4));
			out.print(" " + TextUtility.textFromReal(2, point));
			out.println();
		}
	}
	static class PersonItem {
		String	v_pin;
		List<JobPeriod>	l_periods = new ArrayList<>();
		PersonItem(String id) {v_pin = id;}
		/**
		 * Returns the first period in list order that includes the date, so where periods overlap
		 * the earlier-added one wins; returns null when none covers it.
		 */
		JobPeriod match(UDate date) {
			for (JobPeriod period : l_periods) {
				if (period.periodIncludes(date)) {
					//期間を含む
					return period;
				}
			}
			return null;
		}
	}
	/**
	 * 表計算位置
	 */
	public static class SSLoc {
		/**
		 * Row values of zero or less are shown blank by createCells.
		 */
		File	file;
		String	sheet;
		int		row;
		String	column;
		/**
		 * 表示用セル数
		 */
		static final int	CELLs = 4;
		/**
		 * コンストラクタ
		 * @param f ファイル
		 * @param sheetName シート名
		 * @param rowNumber 行番号
		 * @param columnName 列名
		 */
		public SSLoc(File f, String sheetName, int rowNumber, String columnName) {
			this.file = f;
			this.sheet = sheetName;
			this.row = rowNumber;
			this.column = columnName;
		}
		/**
		 * 複製
		 * @return 複製
		 */
		SSLoc duplicate() {
			return new SSLoc(this.file, this.sheet, this.row, this.column);
		}
		/**
		 * 列名設定済の複製
		 * @param cn 列名
		 * @return 複製
		 */
		SSLoc setColumn(String cn) {
			// Returns a new location instead of changing this one. A caller that keeps advancing
			// row on a shared SSLoc, as load does, thus hands each log a snapshot that later
			// increments do not alter.
			return new SSLoc(this.file, this.sheet, this.row, cn);
		}
		/**
		 * 表示用セルを作成
		 * @return 表示用セル群
		 */
		EdbDoc.Container createCells() {
			// Always yields four cells (file name, sheet, row, column), with blanks for unset
			// parts. This keeps log rows aligned with those that have no location.
			return new EdbDoc.Container(
					EdbDoc.createCell(this.file.getName()),
					TextUtility.textIsValid(this.sheet) ? EdbDoc.createCell(this.sheet) : EdbDoc.BlankCell,
					this.row > 0 ? EdbDoc.createCell(new EdbDoc.IntegerText(row)) : EdbDoc.BlankCell,
					TextUtility.textIsValid(this.column) ? EdbDoc.createCell(this.column) : EdbDoc.BlankCell
					);
		}
	}
	/**
	 * ログの種類
	 */
	static enum LogType {
		/**
		 * エラー
		 */
		ERROR,
		/**
		 * 警告
		 */
		WARNING,
		/**
		 * 通知
		 */
		NOTICE
	}
	/**
	 * 表計算ログ
	 */
	static class SpreadSheetLog implements OrganizationInf {
		String	v_affiliation1;
		String	v_cluster;
		SSLoc	ssloc;
		LogType	v_type;
		CharSequence	message;
		/**
		 * コンストラクタ
		 * @param sub 組織
		 * @param loc 位置
		 * @param logType ログ種類
		 * @param mes メッセージ
		 */
		SpreadSheetLog(OrganizationInf sub, SSLoc loc,
				LogType logType, CharSequence mes) {
			// A null organization is stored as empty strings, so the log still answers the
			// OrganizationInf getters.
			this.v_affiliation1 = sub != null ? sub.getAffiliation1 () : "";
			this.v_cluster = sub != null ? sub.getCluster() : "";
			this.ssloc = loc;
			this.v_type = logType;
			this.message = mes;
		}
		/**
		 * 表示用セルを作成
		 * @return 表示用セル群
		 */
		EdbDoc.Container createCells() {
			// Without a location, CELLs blank cells keep the column count equal to logs that have
			// one; the type is shown by its enum name.
			return new EdbDoc.Container(
					this.ssloc != null ? ssloc.createCells() : EdbDoc.repeat(SSLoc.CELLs, EdbDoc.BlankCell),
					EdbDoc.createCell("" + v_type),
					EdbDoc.createCell(message)
					);
		}
		@Override
		public String getAffiliation1() {return TextUtility.textToNonNullString(this.v_affiliation1);}
		@Override
		public String getCluster() {return TextUtility.textToNonNullString(this.v_cluster);}
	}
	/**
	 * 組織読み込みインターフェイス
	 */
	static interface OrganizationInf {

		/**
		 * 所属名
		 * @return 所属名
		 */
		public String getAffiliation1();

		/**
		 * 系名
		 * @return 系名
		 */
		public String getCluster();
	}
	/**
	 * 表計算値の読み込み
	 * @param ppsim ppsim (ログファイル操作用)
	 * @param ssloc 位置 (列以外)
	 * @param sheet 表
	 * @param row 行
	 * @param cn 列名
	 * @return 値
	 */
	static String readSSValueText(PPSimBase ppsim, SSLoc ssloc,
			OrganizationInf org,
			USS.USheet sheet, USS.URow row, String cn) {
		// An absent column or cell yields empty text; plain text gets no validation or logging.
		UObject uValue = row.getValue(sheet, cn);
		if (uValue == null) {
			return "";
		}
		return uValue.getText();
	}
	/**
	 * Exactly eight digits with nothing else around them.
	 */
	static final Pattern pat_PIN = Pattern.compile("^\\d\\d\\d\\d\\d\\d\\d\\d$");
	/**
	 * 表計算値の読み込み(個人番号)
	 * @param ppsim ppsim (ログファイル操作用)
	 * @param ssloc 位置 (列以外)
	 * @param sheet 表
	 * @param row 行
	 * @param cn 列名
	 * @return 個人番号
	 */
	static String readSSValuePIN(PPSimBase ppsim, SSLoc ssloc,
			OrganizationInf org,
			USS.USheet sheet, USS.URow row, String cn) {
		UObject uValue = row.getValue(sheet, cn);
		if (uValue == null) {
			return "";
		}
		String v = uValue.getText();
		v = TextUtility.textToOneLine(v);
		if (!TextUtility.textIsValid(v)) {
			return "";
		}
		//validate
		Matcher m;
		if ((m = pat_PIN.matcher(v)) != null
				&& m.matches()) {
			return v;
		}
		// A value failing the pattern, such as seven digits, is logged as an error at this column
		// and returned empty, so callers see the same result as for a blank cell.
		ppsim.addLog(org, LogType.ERROR, ssloc.setColumn(cn),
				cn + "（" + v + "）が個人番号（整数8桁）の形式になっていません．"
				+ "セルには最初に「'」を打ち，文字列として入力してください．");
		return "";
	}
	/**
	 * Three digit groups of any length, separated by '-' or '/', so Y-M-D and Y/M/D forms both
	 * pass; the range of each part is not checked here.
	 */
	static final Pattern pat_Date = Pattern.compile("^(\\d+)[-/](\\d+)[-/](\\d+)$");
	/**
	 * 表計算値の読み込み(日付)
	 * @param ppsim ppsim (ログファイル操作用)
	 * @param ssloc 位置 (列以外)
	 * @param sheet 表
	 * @param row 行
	 * @param cn 列名
	 * @return 値
	 */
	static String readSSValueDate(PPSimBase ppsim, SSLoc ssloc,
			OrganizationInf org,
			USS.USheet sheet, USS.URow row, String cn) {
		UObject uValue = row.getValue(sheet, cn);
		if (uValue == null) {
			return "";
		}
		String v = uValue.getText();
		v = TextUtility.textToOneLine(v);
		if (!TextUtility.textIsValid(v)) {
			return "";
		}
		//validate
		Matcher m;
		if ((m = pat_Date.matcher(v)) != null
				&& m.matches()) {
			// A matched value is normalized through UDate, so stored dates share one text layout
			// for the text comparisons in PPSimPeriod.
			return new UDate(v).getText();
		}
		ppsim.addLog(org, LogType.ERROR, ssloc.setColumn(cn),
				cn + "（" + v + "）がYYYY-MM-DDの形式になっていません．"
				+ "セルには最初に「'」を打ち，文字列として入力してください．");
		return "";
	}
	/**
	 * 表計算値の読み込み(実数)
	 * @param ppsim ppsim (ログファイル操作用)
	 * @param ssloc 位置 (列以外)
	 * @param sheet 表
	 * @param row 行
	 * @param cn 列名
	 * @return 実数値
	 */
	static double readSSValueReal(PPSimBase ppsim, SSLoc ssloc,
			OrganizationInf org,
			USS.USheet sheet, USS.URow row, String cn) {
		// Missing, blank and non-numeric cells all return 0, and only the non-numeric case is
		// logged, so callers cannot tell a blank cell from a real zero.
		UObject uValue = row.getValue(sheet, cn);
		if (uValue == null) {
			return 0;
		}
		String v = uValue.getText();
		v = TextUtility.textToOneLine(v);
		if (!TextUtility.textIsValid(v)) {
			return 0;
		}
		//Report validation error
		if (!TextUtility.textIsReal(v)) {
			ppsim.addLog(org, LogType.ERROR, ssloc.setColumn(cn),
					cn + "（" + v + "）が数値を表す文字列になっていません．");
			return 0;
		}
		return TextUtility.textToReal(v);
	}
}
