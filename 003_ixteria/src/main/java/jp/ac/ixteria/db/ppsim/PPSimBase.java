/*
 * Loads a simulation configuration workbook into per-instance lookup tables (database filters,
 * value replacements, forced include and exclude periods, job-kind points, organizations, add
 * points and agreed placements) and then renders people and organizations as spreadsheet reports.
 * parseArguments sets the config file and targets, and loadConfig sends each sheet, by its exact
 * name, to its loader. createPPSimBase first narrows people with extractPersons, then builds two
 * workbooks: one with a sheet per attribute plus organization point sheets, and one log workbook
 * whose file name depends on whether any filtered log is an ERROR. duplicateForScheduled gives a
 * copy its own organization map, scheduled lists and log list, while the cell caches are static
 * and shared by every instance and thread.
 */
package jp.ac.ixteria.db.ppsim;

import static jp.ac.ixteria.db.ppsim.PPSimCommon.IGNORE_BEFORE;
import static jp.ac.ixteria.db.ppsim.PPSimCommon.PPSimOrganizationALL;
import static jp.ac.ixteria.db.ppsim.PPSimCommon.TODAY;
import static jp.ac.ixteria.db.ppsim.PPSimCommon.readSSValueText;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.PA.PersonnelCode;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.USS.SaverMgr;
import jp.ac.ixteria.db.media.USS.URow;
import jp.ac.ixteria.db.media.USS.USheet;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.ppsim.PPSimCommon.JobKindPoint;
import jp.ac.ixteria.db.ppsim.PPSimCommon.JobPeriod;
import jp.ac.ixteria.db.ppsim.PPSimCommon.LogType;
import jp.ac.ixteria.db.ppsim.PPSimCommon.PersonItem;
import jp.ac.ixteria.db.ppsim.PPSimCommon.SSLoc;
import jp.ac.ixteria.db.ppsim.PPSimCommon.SpreadSheetLog;
import jp.ac.ixteria.db.ppsim.PPSimPerson.History;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

//Construct PPSimBase
public class PPSimBase implements Cloneable {

	public static final int MONTH_STEP = 1;

	/**
	 * Engine handle passed to EdbPrint and EdbDoc when createPPSimBase builds each workbook.
	 */
	EDB edb;
	public PPSimBase(EDB ec) { edb = ec; }

	//==============================================================================
	//DB適用setting
	//==============================================================================
	static class CN2Values extends HashMap<String, Set<String>> {
		/**
		 * Creates the set for a column name on first use, so repeated values for one column
		 * collapse into a single entry.
		 */
		void add(String cn, String value) {
			Set<String> s_values = get(cn);
			if (s_values == null) this.put(cn, s_values = new HashSet<String>());
			s_values.add(value);
		}
		/**
		 * An unknown column name answers false without creating an entry for it.
		 */
		boolean contains(String cn, String value) {
			Set<String> s_values = get(cn);
			if (s_values == null) return false;
			return s_values.contains(value);
		}
	}
	/**
	 * Per column name: ignore holds values marked "抽出しない", exclude holds values marked "適用外", and
	 * known holds every listed value whatever its 適用 cell says, so known is always a superset of
	 * the other two.
	 */
	CN2Values m_cn2ignoreValues = new CN2Values();
	CN2Values m_cn2excludeValues = new CN2Values();
	CN2Values m_cn2knownValues = new CN2Values();
	/**
	 * Reads the columns "項目", "値" and "適用" of each row and skips rows whose 項目 is blank. Only 官名,
	 * 任免区分 and 職種 are accepted; any other name is reported on stderr and ignored. Example: a row
	 * 官名 / X / 抽出しない puts X into both ignore and known for 官名.
	 */
	void loadDBFilterSetting(USS.USheet sheet) {
		for (URow row : sheet.getRows()) {
			String cn = TextUtility.textToOneLine(readSSValueText(this, null, PPSimOrganizationALL, sheet, row, "項目"));
			if (!TextUtility.textIsValid(cn)) continue;
			String value = TextUtility.textToOneLine(readSSValueText(this, null, PPSimOrganizationALL, sheet, row, "値"));
			String app = TextUtility.textToOneLine(readSSValueText(this, null, PPSimOrganizationALL, sheet, row, "適用"));
			switch (cn) {
				case "官名": case "任免区分": case "職種":
					if ("抽出しない".equals(app)) m_cn2ignoreValues.add(cn, value);
					else if ("適用外".equals(app)) m_cn2excludeValues.add(cn, value);
					// Runs for every accepted row, so a value whose 適用 text matches neither case
					// is still recorded as known.
					m_cn2knownValues.add(cn, value);
					break;
				default:
					System.err.println("loadDBFilterSetting: Unknown column name (" + cn + ")");
					break;
			}
		}
	}

	//==============================================================================
	//項目置換
	//==============================================================================
	Map<String, Map<String, String>> m_cn2replaceValues = new HashMap<String, Map<String, String>>();
	/**
	 * Builds, per column, a map from the "置換元" text to the "置換先" text for the seven accepted
	 * column names. A later row with the same source value overwrites the earlier mapping, and
	 * unknown column names are only reported on stderr.
	 */
	void loadReplaceSetting(USS.USheet sheet) {
		for (URow row : sheet.getRows()) {
			String cn = TextUtility.textToOneLine(readSSValueText(this, null, PPSimOrganizationALL, sheet, row, "項目"));
			if (!TextUtility.textIsValid(cn)) continue;
			String src = TextUtility.textToOneLine(readSSValueText(this, null, PPSimOrganizationALL, sheet, row, "置換元"));
			String dst = TextUtility.textToOneLine(readSSValueText(this, null, PPSimOrganizationALL, sheet, row, "置換先"));
			switch (cn) {
				case "任免区分": case "官名": case "所属1": case "所属2": case "系": case "職名": case "職種":
					Map<String, String> m_replaces = m_cn2replaceValues.get(cn);
					if (m_replaces == null) m_cn2replaceValues.put(cn, m_replaces = new HashMap<String, String>());
					m_replaces.put(src, dst);
					break;
				default:
					System.err.println("loadReplaceSetting: Unknown column name (" + cn + ")");
					break;
			}
		}
	}
	/**
	 * Returns the mapped value when the column has a mapping for s, and s unchanged otherwise
	 * (null included). Example: with 所属1 mapping A to B, ("A", "所属1") gives "B" and ("A", "系")
	 * gives "A".
	 */
	String replaceValue(String s, String cn) {
		if (s == null) return s;
		Map<String, String> m_replaces = m_cn2replaceValues.get(cn);
		if (m_replaces == null) return s;
		if (m_replaces.containsKey(s)) return m_replaces.get(s);
		return s;
	}

	//==============================================================================
	//組織
	//==============================================================================
	Map<String, PPSimOrganization> m_name2organizations = new LinkedHashMap<String, PPSimOrganization>();
	/**
	 * A view over the LinkedHashMap, so it follows insertion order and reflects later changes to
	 * the map.
	 */
	public Collection<PPSimOrganization> getOrganizations() { return m_name2organizations.values(); }

	//==============================================================================
	//昇進統計
	//==============================================================================
	public class PromotionStat {
		/**
		 * Label printed by print, naming the transition this stat tracks.
		 */
		String name;
		/**
		 * Total days and sample count are atomic so concurrent add calls don't lose updates.
		 */
		AtomicLong days;
		AtomicInteger num;
		PromotionStat(String n) {
			days = new AtomicLong(0);
			num = new AtomicInteger(0);
			name = n;
		}
		/**
		 * Rejects a negative duration with a stderr message, so it affects neither the total nor
		 * the count.
		 */
		void add(long d) {
			if (d < 0) { System.err.println("PromotionStat.add : days is negative : " + d); return; }
			days.addAndGet(d);
			num.incrementAndGet();
		}
		/**
		 * Prints the mean in years, computed as total days / count / 365 with three decimals.
		 * Example: 3650 days over 2 samples gives 3650 / 2 / 365 = 5.000, followed by "(2)".
		 */
		public void print(PrintStream out) {
			out.println("PromotionStatistics : " + name + " : " + TextUtility.textFromReal(3, days.get() / (double)num.get() / 365.0) + " (" + num.get() + ")");
		}
	}
	/**
	 * Public counters that start at zero; one per rank step, labelled by the job titles involved.
	 */
	public PromotionStat promotion21 = new PromotionStat("准教授 → 教授");
	public PromotionStat promotion32 = new PromotionStat("講師 → 准教授");
	public PromotionStat promotion43 = new PromotionStat("助教 → 講師");

	//==============================================================================
	//昇進判定用の職名
	//==============================================================================
	Set<String> s_promotion_PJob1 = new HashSet<String>(Arrays.asList(new String[] {
		"教授",
	}));
	/**
	 * Each set groups the title strings treated as one rank level, so either of the two titles in
	 * levels 2 and 4 matches the same level.
	 */
	Set<String> s_promotion_PJob2 = new HashSet<String>(Arrays.asList(new String[] {
		"助教授", "准教授",
	}));
	Set<String> s_promotion_PJob3 = new HashSet<String>(Arrays.asList(new String[] {
		"講師",
	}));
	Set<String> s_promotion_PJob4 = new HashSet<String>(Arrays.asList(new String[] {
		"助手", "助教",
	}));

	//==============================================================================
	//人事
	//==============================================================================
	public PPSimPerson createPerson(UTLFId id) { return new PPSimPerson(id); }

	//==============================================================================
	//異動
	//==============================================================================
	Map<UTLFId, List<PPSimScheduled>> m_pid2scheduled = new HashMap<UTLFId, List<PPSimScheduled>>();
	/**
	 * Appends to the person's list, creating it on first use, so entries keep their insertion
	 * order. A null pid is a valid HashMap key, and createSheet reads the list stored under null
	 * to draw the "(選考中)" rows.
	 */
	public void addScheduled(UTLFId pid, PPSimScheduled sch) {
		List<PPSimScheduled> list = m_pid2scheduled.get(pid);
		if (list == null) m_pid2scheduled.put(pid, list = new ArrayList<PPSimScheduled>());
		list.add(sch);
	}
	/**
	 * A missing id yields a new empty list that is not stored, so adding to it registers nothing;
	 * stored lists are returned as they are, so changes to them show in this base.
	 */
	public List<PPSimScheduled> getScheduledList(UTLFId pid) {
		List<PPSimScheduled> list = m_pid2scheduled.get(pid);
		return list != null ? list : new ArrayList<PPSimScheduled>();
	}

	//==============================================================================
	//強制指定
	//==============================================================================
	Map<UTLFId, PersonItem> m_forceExcludeItems = new HashMap<UTLFId, PersonItem>();
	/**
	 * Both maps are filled by loadForcedItems from the "適用外" and "適用内" sheets and keyed by
	 * PersonnelCode.
	 */
	Map<UTLFId, PersonItem> m_forceIncludeItems = new HashMap<UTLFId, PersonItem>();
	/**
	 * Advances ssloc.row before reading each row, so logged locations follow the sheet even for
	 * skipped rows; since loadConfig starts the counter at 1, the first row yielded is logged as
	 * row 2. Rows with a blank 個人番号 are skipped, and several rows for one person add periods to a
	 * single PersonItem.
	 */
	void loadForcedItems(Map<UTLFId, PersonItem> m_force, USS.USheet sheet, SSLoc ssloc) {
		for (USS.URow row : sheet.getRows()) {
			++(ssloc.row);
			String s = readSSValueText(this, ssloc, PPSimOrganizationALL, sheet, row, "個人番号");
			if (!TextUtility.textIsValid(s)) continue;
			PersonnelCode pid = new PersonnelCode(s);
			PersonItem pi = m_force.get(pid);
			if (pi == null) m_force.put(pid, pi = new PersonItem(s));
			pi.l_periods.add(new JobPeriod(this, ssloc, PPSimOrganizationALL, sheet, row));
		}
	}

	//==============================================================================
	//職種ポイント
	//==============================================================================
	Map<String, JobKindPoint> m_jobKind2points = new HashMap<String, JobKindPoint>();
	/**
	 * Shortcuts to the four rank entries, resolved only after the whole sheet is read; each stays
	 * null if the sheet has no row for that title.
	 */
	JobKindPoint JKP1, JKP2, JKP3, JKP4;
	/**
	 * Keys entries by the 職種 cell; a later row with the same job kind replaces the earlier one,
	 * and ssloc.row advances per row as in loadForcedItems.
	 */
	void loadJobKindPoint(USS.USheet sheet, SSLoc ssloc) {
		for (URow row : sheet.getRows()) {
			++(ssloc.row);
			String s = readSSValueText(this, ssloc, PPSimOrganizationALL, sheet, row, "職種");
			if (!TextUtility.textIsValid(s)) continue;
			m_jobKind2points.put(s, new JobKindPoint(this, ssloc, s, sheet, row));
		}
		JKP1 = m_jobKind2points.get("教授");
		JKP2 = m_jobKind2points.get("准教授");
		JKP3 = m_jobKind2points.get("講師");
		JKP4 = m_jobKind2points.get("助教");
	}

	//==============================================================================
	//コンフィグ
	//==============================================================================
	public File confFile = null;
	/**
	 * Empty strings until parseArguments sets them from the command line.
	 */
	public String target_affiliation1 = "";
	public String target_cluster = "";
	public String target_folder = "";
	public PPSimulator.PromoteMode promoteMode = PPSimulator.PromoteMode.PromoteNothing;

	/**
	 * Goes through the sheets in workbook order and hands each recognised sheet name to its
	 * loader; sheets with any other name are skipped without a message.
	 */
	public void loadConfig(final File file) throws IOException {
		final USS uss = UWorkbook.loadAsUSS(file, 0, 0, null, 0);
		for (USS.USheet sheet : uss.getSheetList()) {
			// A fresh location per sheet, so row counts restart for each sheet and logs name the
			// right sheet.
			SSLoc ssloc = new SSLoc(file, sheet.getName(), 1, "");
			if ("適用外".equals(sheet.getName())) {
				loadForcedItems(m_forceExcludeItems, sheet, ssloc);
				continue;
			}
			if ("適用内".equals(sheet.getName())) {
				loadForcedItems(m_forceIncludeItems, sheet, ssloc);
				continue;
			}
			if ("人事DBフィルタ".equals(sheet.getName())) {
				loadDBFilterSetting(sheet);
				continue;
			}
			if ("置換".equals(sheet.getName())) {
				loadReplaceSetting(sheet);
				continue;
			}
			if ("職種-ポイント表".equals(sheet.getName())) {
				loadJobKindPoint(sheet, ssloc);
				continue;
			}
			if ("組織基礎P".equals(sheet.getName())) {
				PPSimOrganization.load(this, sheet, ssloc);
				continue;
			}
			if ("付与P".equals(sheet.getName())) {
				PPSimAddPoint.load(this, sheet, ssloc);
				continue;
			}
			if ("配置協議済".equals(sheet.getName())) {
				loadScheduled(PPSimOrganizationALL, sheet, ssloc);
				continue;
			}
		}
	}

	//==============================================================================
	//scheduled
	public void loadScheduled(PPSimCommon.OrganizationInf sub, USheet sheet, SSLoc ssloc) {
		// Hands this base to the loader so the loaded placements are registered here.
		PPSimScheduled.load(this, sub, sheet, ssloc);
	}

	//==============================================================================
	//選考シミュレーション中にコピーして利用する
	//==============================================================================
	public PPSimBase duplicateForScheduled() {
		// clone is shallow, so the copy shares every field with this base; only the three
		// collections replaced below become independent, while edb, the filters, replacements,
		// forced items and job-kind points stay shared.
		PPSimBase ppsim = null;
		try { ppsim = (PPSimBase)clone(); }	catch (CloneNotSupportedException ex) { System.err.println(ex); };

		//fake organization
		ppsim.m_name2organizations = new LinkedHashMap<String, PPSimOrganization>(m_name2organizations);
		for (PPSimOrganization org : new ArrayList<PPSimOrganization>(m_name2organizations.values())) {
			org = org.duplicateForScheduled();
			ppsim.m_name2organizations.put(org.v_name, org);
		}

		//fake m_pid2scheduled
		ppsim.m_pid2scheduled = new HashMap<UTLFId, List<PPSimScheduled>>(ppsim.m_pid2scheduled);
		for (Map.Entry<UTLFId, List<PPSimScheduled>> entry : ppsim.m_pid2scheduled.entrySet())
			ppsim.m_pid2scheduled.put(entry.getKey(), new ArrayList<PPSimScheduled>(entry.getValue()));

		//fake l_spreadSheetLogs
		ppsim.l_spreadSheetLogs = new ArrayList<PPSimCommon.SpreadSheetLog>(ppsim.l_spreadSheetLogs);

		return ppsim;
	}

	//==============================================================================
	//コマンド引数解析
	//==============================================================================
	public List<String> parseArguments(List<String> args) {
		System.err.println();
		List<String> rargs = new ArrayList<String>();
		while (args.size() > 0) {
			String arg = args.remove(0);
			switch (arg) {
				case "-config":
					if (args.size() > 0) confFile = new File(args.remove(0));
					break;
				case "-affiliation1":
					if (args.size() > 0) target_affiliation1 = args.remove(0);
					break;
				case "-cluster":
					if (args.size() > 0) target_cluster = args.remove(0);
					break;
				case "-target-folder":
					if (args.size() > 0) target_folder = args.remove(0);
					break;
				case "-promote-mode":
					if (args.size() > 0) promoteMode = PPSimulator.parsePromoteMode(args.remove(0));
					break;
				case "-from-year":
					// Writes the static shared IGNORE_BEFORE, so the change affects every
					// instance; for example "2015" becomes "2015-04-01". The text is not
					// validated.
					if (args.size() > 0) IGNORE_BEFORE = args.remove(0) + "-04-01";
					break;
				default:
					rargs.add(arg);
					break;
			}
		}
		System.err.println("Config File: " + confFile);
		return rargs;
	}

	//==============================================================================
	//log
	//==============================================================================
	ArrayList<SpreadSheetLog> l_spreadSheetLogs = new ArrayList<SpreadSheetLog>();
	/**
	 * Stores a copy of loc because the loaders keep incrementing one SSLoc's row; without the
	 * copy, every log would show the last row read.
	 */
	void addLog(final PPSimCommon.OrganizationInf sub, final LogType v_type, final SSLoc loc, final CharSequence mes) {
		l_spreadSheetLogs.add(new SpreadSheetLog(sub, loc != null ? loc.duplicate() : null, v_type, mes));
	}
	/**
	 * Six header columns, followed by one body row for each log that passes the filter, in the
	 * order the logs were added; each log is tested as an OrganizationInf.
	 */
	EdbDoc.Container createLogSheet(final String title, final Predicate<PPSimCommon.OrganizationInf> organizationFilter) {
		System.err.print(" " + title);
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle(title));
		final EdbDoc.Container row = EdbDoc.createTableRow();
		for (final String col : new String[] { "ファイル", "シート", "行", "列", "状態", "メッセージ" })
			row.add(EdbDoc.createCell(col));
		table.add(row.enclosedBy(EdbDoc.CT.TableHead));
		final EdbDoc.Container body = EdbDoc.createTableBody();
		body.add(l_spreadSheetLogs.stream().filter(organizationFilter).map(log -> EdbDoc.createTableRow().add(log.createCells())).collect(Collectors.toList()));
		table.add(body);
		return table;
	}
	/**
	 * True when any filtered log has type ERROR; createPPSimBase uses this to choose the log file
	 * name.
	 */
	boolean logHasError(final Predicate<PPSimCommon.OrganizationInf> organizationFilter) {
		return l_spreadSheetLogs.stream().filter(organizationFilter).anyMatch(log -> log.v_type == LogType.ERROR);
	}

	//==============================================================================
	//抽出
	//==============================================================================
	public Map<UTLFId, PPSimPerson> extractPersons(final Map<UTLFId, PPSimPerson> m_persons, final Set<UDate> s_dates, final Predicate<PPSimCommon.OrganizationInf> organizationFilter) {
		System.err.print("抽出");
		Map<UTLFId, PPSimPerson> m_new = new TreeMap<UTLFId, PPSimPerson>();
		for (PPSimPerson p : m_persons.values().stream().parallel().filter(person -> {

			boolean organizationMatch = false;

			for (UDate date : s_dates) {
				final PPSimPerson.History history = person.findHistoryScheduledAt(PPSimBase.this, date);
				// The first date that meets all three conditions ends the scan.
				if (history != null && (organizationMatch || organizationFilter.test(history)) && history.isEmployee(PPSimBase.this)) organizationMatch = true;
				if (organizationMatch) break;
			}

			return organizationMatch;

		}).collect(Collectors.toList())) m_new.put(p.utlfid, p);
		return m_new;
	}

	//==============================================================================
	//EdbDoc content
	//==============================================================================
	static Map<String, EdbDoc.Content> m_text2cell = Collections.synchronizedMap(new HashMap<String, EdbDoc.Content>());
	/**
	 * Blank text maps to the shared BlankCell; any other text gets one cached cell that all
	 * instances reuse. The unlocked get is a fast path, and the second get under the lock keeps
	 * two threads from creating different cells for the same text.
	 */
	static EdbDoc.Content createSSCell(final String text) {
		if (!TextUtility.textIsValid(text)) return EdbDoc.BlankCell;
		EdbDoc.Content cell = m_text2cell.get(text);
		if (cell != null) return cell;
		synchronized (m_text2cell) {
			cell = m_text2cell.get(text);
			if (cell == null) m_text2cell.put(text, cell = EdbDoc.createCell(text));
		}
		return cell;
	}
	static Map<Integer, EdbDoc.Content> m_integer2cell = Collections.synchronizedMap(new HashMap<Integer, EdbDoc.Content>());
	/**
	 * Zero returns BlankCell, so zero counts show as empty cells; other values are cached with the
	 * same double-checked pattern as the text overload.
	 */
	static EdbDoc.Content createSSCell(final int integer) {
		if (integer == 0) return EdbDoc.BlankCell;
		EdbDoc.Content cell = m_integer2cell.get(integer);
		if (cell != null) return cell;
		synchronized (m_integer2cell) {
			cell = m_integer2cell.get(integer);
			if (cell == null) m_integer2cell.put(integer, cell = EdbDoc.createCell(new EdbDoc.IntegerText(integer)));
		}
		return cell;
	}
	static Map<Double, EdbDoc.Content> m_real2cell = Collections.synchronizedMap(new HashMap<Double, EdbDoc.Content>());
	/**
	 * Zero (including -0.0) is left blank; other values get a cached cell with two decimals, keyed
	 * by the boxed Double.
	 */
	static EdbDoc.Content createSSCell(final double real) {
		if (real == 0) return EdbDoc.BlankCell;
		EdbDoc.Content cell = m_real2cell.get(real);
		if (cell != null) return cell;
		synchronized (m_real2cell) {
			cell = m_real2cell.get(real);
			if (cell == null) m_real2cell.put(real, cell = EdbDoc.createCell(new EdbDoc.RealText(2, real)));
		}
		return cell;
	}

	//==============================================================================
	//シート生成
	//==============================================================================
	EdbDoc.Container createSheet(final String title, final Map<UTLFId, PPSimPerson> m_persons, final String[] columns, final Set<UDate> s_dates, final Predicate<PPSimCommon.OrganizationInf> organizationFilter) {
		// The header holds five fixed person columns, then per date either "date.column" for each
		// column or just the date when there is a single column. Example: columns {所属1, 系} and
		// dates d1, d2 give d1.所属1, d1.系, d2.所属1, d2.系.
		System.err.print(" " + title);
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle(title));
		final EdbDoc.Container row = EdbDoc.createTableRow();
		for (final String col : new String[] { "個人番号", "氏名", "氏名(読)", "性別", "定年退職日" })
			row.add(EdbDoc.createCell(col));
		for (UDate date : s_dates) {
			if (columns.length > 1) {
				for (String cn : columns) row.add(EdbDoc.createCell(date.getText() + '.' + cn));
			} else {
				for (String cn : columns) row.add(EdbDoc.createCell(date.getText()));
			}
		}
		table.add(row.enclosedBy(EdbDoc.CT.TableHead));
		final EdbDoc.Container body = EdbDoc.createTableBody();
		// Builds one row per person in parallel; persons never matched at any date yield null
		// instead of a row.
		body.add(m_persons.values().stream().parallel().map(person -> {

			boolean organizationMatch = false;
			final EdbDoc.Container row1 = EdbDoc.createTableRow();
			person.makeDict(true);
			for (String v : new String[] { person.v_pin, person.v_name, person.v_namePr, person.v_sex, person.v_ageRetireDate })
				row1.add(createSSCell(v));
			for (UDate date : s_dates) {

				boolean made = false;
				final History history = person.findHistoryScheduledAt(PPSimBase.this, date);
				// Once any date matches, organizationMatch stays true, so later dates are filled
				// even when that history fails the filter; the employee check still applies, and
				// dates before the first match stay blank.
				if (history != null && (organizationMatch || organizationFilter.test(history)) && history.isEmployee(PPSimBase.this)) {
					organizationMatch = true;
					for (String cn : columns) {
						EdbDoc.Content cell = EdbDoc.BlankCell;
						switch (cn) {
							case "所属1":
								cell = createSSCell(history.v_affiliation1);
								break;
							case "所属2":
								cell = createSSCell(history.v_affiliation2);
								break;
							case "系":
								cell = createSSCell(history.v_cluster);
								break;
							case "官名":
								cell = createSSCell(history.v_jobclass);
								break;
							case "任免区分":
								cell = createSSCell(history.v_appdis);
								break;
							case "職名":
								cell = createSSCell(history.v_jobname);
								break;
							case "職種":
								cell = createSSCell(history.v_jobkind);
								break;
							case "Point":
								// A history without job-kind points leaves the cell blank, and a
								// zero point is also blank through createSSCell.
								if (history.jkp != null) cell = createSSCell(history.jkp.point);
								break;
							case "教授":
								if (history.jkp != null) cell = createSSCell(history.jkp.pJob1);
								break;
							case "准教授":
								if (history.jkp != null) cell = createSSCell(history.jkp.pJob2);
								break;
							case "講師":
								if (history.jkp != null) cell = createSSCell(history.jkp.pJob3);
								break;
							case "助教":
								if (history.jkp != null) cell = createSSCell(history.jkp.pJob4);
								break;
							case "性別":
								cell = createSSCell(person.v_sex);
								break;
							case "年齢":
								// Age at the end of the fiscal year that contains this date.
								cell = createSSCell(person.getAgeAtFiscalEnd(date));
								break;
						}
						row1.add(cell);
					}
					made = true;
				}

				// Pads with columns.length blanks so every date block stays aligned with its
				// header cells.
				if (!made) row1.add(EdbDoc.repeat(columns.length, EdbDoc.BlankCell));
			}

			return organizationMatch ? row1 : null;

		}).collect(Collectors.toList()));
		// Adds rows for the scheduled entries stored under the null person id, shown as "(選考中)"
		// because they have no person record.
		body.add(getScheduledList(null).stream().parallel().map(sch -> {

			boolean organizationMatch = false;
			final EdbDoc.Container row1 = EdbDoc.createTableRow();
			// 1 + 2 + 2 cells fill the five fixed header columns: blank number, two labelled name
			// cells, and blank sex and retirement date.
			row1.add(EdbDoc.BlankCell);
			row1.add(EdbDoc.repeat(2, createSSCell("(選考中)")));
			row1.add(EdbDoc.repeat(2, EdbDoc.BlankCell));
			for (UDate date : s_dates) {

				boolean made = false;
				// Only dates strictly after TODAY that fall inside the entry's period are filled;
				// unlike the person rows, there is no employee check.
				if (TODAY.compareTo(date) < 0 && sch.periodIncludes(date)) {

					final History history = sch.applyScheduled(PPSimBase.this, date);
					if (organizationMatch || organizationFilter.test(history)) {
						organizationMatch = true;
						for (String cn : columns) {
							EdbDoc.Content cell = EdbDoc.BlankCell;
							switch (cn) {
								case "所属1":
									cell = createSSCell(history.v_affiliation1);
									break;
								case "所属2":
									cell = createSSCell(history.v_affiliation2);
									break;
								case "系":
									cell = createSSCell(history.v_cluster);
									break;
								case "官名":
									cell = createSSCell(history.v_jobclass);
									break;
								case "任免区分":
									cell = createSSCell(history.v_appdis);
									break;
								case "職名":
									cell = createSSCell(history.v_jobname);
									break;
								case "職種":
									cell = createSSCell(history.v_jobkind);
									break;
								case "Point":
									if (history.jkp != null) cell = createSSCell(history.jkp.point);
									break;
								case "教授":
									if (history.jkp != null) cell = createSSCell(history.jkp.pJob1);
									break;
								case "准教授":
									if (history.jkp != null) cell = createSSCell(history.jkp.pJob2);
									break;
								case "講師":
									if (history.jkp != null) cell = createSSCell(history.jkp.pJob3);
									break;
								case "助教":
									if (history.jkp != null) cell = createSSCell(history.jkp.pJob4);
									break;
								case "性別":
									// There is no person record, so sex gets a fixed placeholder
									// and age is left blank.
									cell = createSSCell("(不明)");
									break;
								case "年齢":
									cell = EdbDoc.BlankCell;
									break;
							}
							row1.add(cell);
						}
						made = true;
					}

				}

				if (!made) row1.add(EdbDoc.repeat(columns.length, EdbDoc.BlankCell));
			}

			return organizationMatch ? row1 : null;

		}).collect(Collectors.toList()));
		table.add(body);
		return table;
	}
	EdbDoc.Container createSheet(final String title, final Map<UTLFId, PPSimPerson> m_persons, final String cn, final Set<UDate> s_dates, final Predicate<PPSimCommon.OrganizationInf> organizationFilter) {
		// Single-column form; the header then shows only the date for each column.
		return createSheet(title, m_persons, new String[] { cn }, s_dates, organizationFilter);
	}
	/**
	 * One row per organization that passes the filter: name, type and reduction rate, then the
	 * base point per date, with zeros left blank. The parallel stream over the LinkedHashMap
	 * values keeps insertion order when collected.
	 */
	EdbDoc.Container createOrganizationSheet(final String title, final Set<UDate> s_dates, final Predicate<PPSimCommon.OrganizationInf> orgFilter) {
		System.err.print(" " + title);
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle(title));
		final EdbDoc.Container row = EdbDoc.createTableRow();
		for (String col : new String[] { "名称", "タイプ", "控除率" })
			row.add(EdbDoc.createCell(col));
		for (UDate date : s_dates)
			row.add(createSSCell(date.getText()));
		table.add(row.enclosedBy(EdbDoc.CT.TableHead));
		final EdbDoc.Container body = EdbDoc.createTableBody();
		body.add(m_name2organizations.values().stream().parallel().filter(orgFilter).map(org -> {
			final EdbDoc.Container row1 = EdbDoc.createTableRow();
			row1.add(EdbDoc.createCell(org.v_name));
			row1.add(EdbDoc.createCell(org.v_type));
			row1.add(org.reductionRate != 0 ? EdbDoc.createCell(new EdbDoc.RealText(2, org.reductionRate)) : EdbDoc.BlankCell);
			for (UDate date : s_dates) {
				final double point = org.getBasePoint(PPSimBase.this, date);
				row1.add(point != 0 ? EdbDoc.createCell(new EdbDoc.RealText(2, point)) : EdbDoc.BlankCell);
			}
			return row1;
		}).collect(Collectors.toList()));
		table.add(body);
		return table;
	}
	/**
	 * Same layout as the base sheet, but 控除率 is always blank and each date holds the
	 * organization's add point computed against the given persons; this stream runs sequentially.
	 */
	EdbDoc.Container createOrganizationAPSheet(final String title, final Set<UDate> s_dates, final Map<UTLFId, PPSimPerson> m_persons, final Predicate<PPSimCommon.OrganizationInf> orgFilter) {
		System.err.print(" " + title);
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle(title));
		final EdbDoc.Container row = EdbDoc.createTableRow();
		for (String col : new String[] { "名称", "タイプ", "控除率" })
			row.add(EdbDoc.createCell(col));
		for (UDate date : s_dates)
			row.add(EdbDoc.createCell(date.getText()));
		table.add(row.enclosedBy(EdbDoc.CT.TableHead));
		final EdbDoc.Container body = EdbDoc.createTableBody();
		body.add(m_name2organizations.values().stream().filter(orgFilter).map(org -> {
			final EdbDoc.Container row1 = EdbDoc.createTableRow();
			row1.add(EdbDoc.createCell(org.v_name));
			row1.add(EdbDoc.createCell(org.v_type));
			row1.add(EdbDoc.BlankCell);
			for (UDate date : s_dates) {
				final double point = org.getAddPoint(PPSimBase.this, date, m_persons);
				row1.add(point != 0 ? EdbDoc.createCell(new EdbDoc.RealText(2, point)) : EdbDoc.BlankCell);
			}
			return row1;
		}).collect(Collectors.toList()));
		table.add(body);
		return table;
	}

	/**
	 * One row per date: the total is base plus add (for example 3.5 + 1.25 gives 4.75), followed
	 * by seven per-type breakdowns that match the headers after 付与P by position. A single
	 * StringBuilder collects the text from all seven type calls for that date, and the last column
	 * shows it.
	 */
	EdbDoc.Container createOrganizationPointSheet(final PPSimOrganization org, final Set<UDate> s_dates, final Map<UTLFId, PPSimPerson> m_persons) {
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle(org.v_name));
		final EdbDoc.Container row = EdbDoc.createTableRow();
		for (String col : new String[] { "年月日", "総配分P", "基礎P", "付与P", "移管等", "部局費用負担", "外部資金", "ポイントバンク", "アワサポ", "インセンティブ", "大学改革", "リスト" })
			row.add(EdbDoc.createCell(col));
		table.add(row.enclosedBy(EdbDoc.CT.TableHead));
		final EdbDoc.Container body = EdbDoc.createTableBody();
		body.add(s_dates.stream().map(date -> {
			EdbDoc.Container row1 = EdbDoc.createTableRow();
			row1.add(EdbDoc.createCell(date.getText()));
			double basePoint = org.getBasePoint(PPSimBase.this, date);
			double addPoint = org.getAddPoint(PPSimBase.this, date, m_persons);
			double totalPoint = basePoint + addPoint;
			row1.add(totalPoint != 0 ? EdbDoc.createCell(new EdbDoc.RealText(2, totalPoint)) : EdbDoc.BlankCell);
			row1.add(basePoint != 0 ? EdbDoc.createCell(new EdbDoc.RealText(2, basePoint)) : EdbDoc.BlankCell);
			row1.add(addPoint != 0 ? EdbDoc.createCell(new EdbDoc.RealText(2, addPoint)) : EdbDoc.BlankCell);
			StringBuilder log = new StringBuilder();
			for (String type : new String[] { "移管等", "部局費用負担", "外部資金", "ポイントバンク", "AWAサポ", "インセンティブ", "大学改革" }) {
				double point = org.getAddPointByType(PPSimBase.this, date, m_persons, type, log);
				row1.add(point != 0 ? EdbDoc.createCell(new EdbDoc.RealText(2, point)) : EdbDoc.BlankCell);
			}
			row1.add(EdbDoc.createCell(log));
			return row1;
		}).collect(Collectors.toList()));
		table.add(body);
		return table;
	}
	/**
	 * Gathers the add-point and scheduled transitions of the filtered organizations into a
	 * TreeSet, so rows follow PPSimTransition's natural order and entries that compare equal
	 * appear once. The three-argument collect uses a new list as the supplier and addAll as both
	 * accumulator and combiner.
	 */
	EdbDoc.Container createTransitionLogSheet(final String title, final Map<UTLFId, PPSimPerson> m_persons, final Predicate<PPSimCommon.OrganizationInf> orgFilter) {
		System.err.print(" " + title);
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle(title));
		table.add(PPSimAddPoint.createLogHeader().enclosedBy(EdbDoc.CT.TableHead));
		final EdbDoc.Container body = EdbDoc.createTableBody();
		TreeSet<PPSimTransition> s_transitions = new TreeSet<PPSimTransition>();
		s_transitions.addAll(m_name2organizations.values().stream().filter(orgFilter).map(org -> org.l_add_points).collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll));
		s_transitions.addAll(m_name2organizations.values().stream().filter(orgFilter).map(org -> org.l_scheduled).collect(ArrayList::new, ArrayList::addAll, ArrayList::addAll));
		for (PPSimTransition tr : s_transitions) body.add(tr.createLogBody(m_persons));
		table.add(body);
		return table;
	}

	/**
	 * Base file names of the outputs; both log names exist because createPPSimBase writes only one
	 * of them per run.
	 */
	public static final String PPSimBaseName = "ppsimbase";
	public static final String PPSimLogName = "処理ログ";
	public static final String PPSimLogErrorName = "処理ログ-エラー";
	/**
	 * Removes the three names with .xlsx appended, only where such a file exists.
	 */
	public void deletePPSimBaseProducts(File dstFolder) throws IOException {
		for (String name : new String[] { PPSimBaseName, PPSimLogName, PPSimLogErrorName }) {
			File file = new File(dstFolder, name + ".xlsx");
			if (file.exists()) file.delete();
		}
	}

	/**
	 * The first workbook gets one sheet per listed column plus the organization base and add
	 * sheets, and is saved as PPSimBaseName. The second holds the processing log, the transition
	 * log, a combined base-info sheet and one point sheet per filtered organization. Both use the
	 * extracted map m rather than all persons.
	 */
	public void createPPSimBase(File dstFolder, final Map<UTLFId, PPSimPerson> m_persons, final Set<UDate> s_dates, final Predicate<PPSimCommon.OrganizationInf> orgFilter, SaverMgr saverMgr) throws IOException {
		System.err.print(dstFolder.getName() + " : ");
		final Map<UTLFId, PPSimPerson> m = extractPersons(m_persons, s_dates, orgFilter);
		{
			//管理書類
			final EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
			ep.printStart();
			for (String cn : new String[] { "所属1", "系", "任免区分", "官名", "職名", "職種", "Point", "教授", "准教授", "講師", "助教", "性別", "年齢" })
				ep.print(createSheet(cn, m, cn, s_dates, orgFilter));
			ep.print(createOrganizationSheet("組織基礎P", s_dates, orgFilter));
			ep.print(createOrganizationAPSheet("組織付与P", s_dates, m, orgFilter));
			ep.printEnd();
			// The engine is the EdbDocUSS passed to getInstance above; its USS is read only after
			// printEnd.
			final USS uss = ((EdbDocUSS)(ep.getDoc().getEngine())).getUSS();
			uss.saveSpreadSheets(new File(dstFolder, PPSimBaseName), 64, saverMgr);
		}
		{
			//エラーログ・組織詳細
			final EdbPrint ep = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
			ep.printStart();
			ep.print(createLogSheet("処理ログ", orgFilter));
			ep.print(createTransitionLogSheet("変遷ログ", m, orgFilter));
			ep.print(createSheet("基礎情報", m, new String[] { "所属1", "所属2", "系", "官名", "任免区分", "職名", "職種", "Point" }, s_dates, orgFilter));
			for (PPSimOrganization org : m_name2organizations.values()) {
				if (!orgFilter.test(org)) continue;
				ep.print(createOrganizationPointSheet(org, s_dates, m));
			}
			ep.printEnd();
			final USS uss = ((EdbDocUSS)(ep.getDoc().getEngine())).getUSS();
			// Chosen after all sheets are built, so logs added while the sheets were rendered also
			// count toward the error name.
			String logName = logHasError(orgFilter) ? PPSimLogErrorName : PPSimLogName;
			uss.saveSpreadSheets(new File(dstFolder, logName), 64, saverMgr);
		}
		System.err.println();
	}
}
