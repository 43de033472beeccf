/*
 * Collects WorkAdditional entries for one category.section pair, in one list per year slot, and
 * turns them into figures and printed output. add stores entries, and can reject a second entry
 * for a year when the first mode carries M_UNIQUE. pickupList and pickupNum select entries by item
 * number and sum their text as numbers, marking each one used. The WAMode flags decide which
 * figure each mode yields: evaluate stores it in the mode, and addSummaryToDict writes it into a
 * UDict keyed by year. The printDefine methods write one macro line per figure, and printDetail
 * lists the raw entries for every year.
 */
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbPrint;

/**
 * 追加調書セクション
 */
public class WASection {
	/**
	 * Number of year slots; myList holds one list for each index 0..YEARs-1, and EdbOE.YEAR[y]
	 * supplies the label written for index y.
	 */
	static final int YEARs = EdbOE.YEARs;
	//
	static final int M_UNIQUE = 0x01;  // 一意チェックモード
	/**
	 * Flags are bits tested with &. M_NONE stops evaluate and addSummaryToDict for that mode, and
	 * on mode[0] it also stops printDetail.
	 */
	static final int M_NONE = 0x10;
	/**
	 * M_EXIST and M_YESNO read only the first entry of a year. If several flags are set, evaluate
	 * and addSummaryToDict take the first match in this order: EXIST, YESNO, PERCENT, RATIO,
	 * MONETARY, MONETARYt, ISUMs, ISUMt, ISUM.
	 */
	static final int M_EXIST = 0x20;
	static final int M_YESNO = 0x40;
	//
	static final int M_ISUMs = 0x100;	// 合計/学生数　百分率　計算
	static final int M_ISUMt = 0x200;	// 合計/教員　計算
	static final int M_ISUM = 0x400;	// 合計　計算
	static final int M_PERCENT = 0x1000;	// 百分率　計算
	static final int M_RATIO = 0x2000;	// 比率　計算
	static final int M_MONETARY = 0x10000;	// 参考　金額
	static final int M_MONETARYt = 0x20000;	// 参考　金額/教員
	/**
	 * Read only through isGraph; none of the evaluation branches here test it.
	 */
	static final int M_GRAPH = 0x100000;
	//
	static class WAMode {
		/**
		 * Result fields filled by evaluate. They are single values per mode, not per year, so each
		 * year's pass writes over the same fields.
		 */
		double myValue = 0;
		String myCalculation = "";
		int mode;
		/**
		 * Item numbers that select entries; 0 matches every entry in pickupList. cols2 holds the
		 * denominator items for PERCENT and RATIO, and stays null in the constructors that don't
		 * take it.
		 */
		int[] cols;
		int[] cols2;
		String name;
		/**
		 * A null column array becomes {0}, so the mode then covers all entries of the year. A null
		 * name becomes an empty string.
		 */
		WAMode(int m, int[] cs, String n) {
			mode = m;
			cols = (cs != null) ? cs : new int[] { 0 };
			name = (n != null) ? n : "";
		}
		WAMode(int m, int c, String n) {
			mode = m;
			cols = new int[] { c };
			name = (n != null) ? n : "";
		}
		WAMode(int m, int c, int c2, String n) {
			mode = m;
			cols = new int[] { c };
			cols2 = new int[] { c2 };
			name = (n != null) ? n : "";
		}
		WAMode(int m, int[] c, int[] c2, String n) {
			mode = m;
			cols = (c != null) ? c : new int[] { 0 };
			cols2 = (c2 != null) ? c2 : new int[] { 0 };
			name = (n != null) ? n : "";
		}
	}
	/**
	 * Only mode[0] decides the uniqueness check in add and whether printDetail prints anything;
	 * the other elements matter only in evaluate and addSummaryToDict.
	 */
	WAMode[] mode;
	//
	int category;
	int section;
	String cname;
	String sname;
	String getSectionName() {
		return this.sname;
	}
	//
	List<ArrayList<WorkAdditional>> myList;
	//
	// コンストラクタ
	WASection(int c, int s, String cn, String sn, WAMode m) {
		// Creates every year list up front, so myList.get(y) is non-null for each valid year index
		// and add can append without checking.
		myList = new ArrayList<ArrayList<WorkAdditional>>();
		for (int y = 0; y < YEARs; ++y)
			myList.add(new ArrayList<WorkAdditional>());
		// A null mode becomes flag 0. No bits are then set, so add does no uniqueness check and no
		// evaluation branch matches.
		mode = new WAMode[] { (m != null) ? m : new WAMode(0, null, null) };
		category = c;
		section = s;
		cname = cn;
		sname = sn;
	}
	WASection(int c, int s, String cn, String sn, WAMode[] m) {
		myList = new ArrayList<ArrayList<WorkAdditional>>();
		for (int y = 0; y < YEARs; ++y)
			myList.add(new ArrayList<WorkAdditional>());
		// The array is stored as given. It must hold at least one non-null element, because add
		// and printDetail read mode[0].
		mode = m;
		category = c;
		section = s;
		cname = cn;
		sname = sn;
	}
	//
	boolean isUnique(WAMode mode) {
		return (mode.mode & M_UNIQUE) != 0;
	}
	boolean isNone(WAMode mode) {
		return (mode.mode & M_NONE) != 0;
	}
	boolean isMode(WAMode mode, int m) {
		return (mode.mode & m) != 0;
    }
	//
	boolean isGraph(WAMode mode) {
		return (mode.mode & M_GRAPH) != 0;
	}
	//
	public static double atof(WorkAdditional wa) {
		double d = 0;
		String s = wa.content.replaceAll(",", "");
		if (TextUtility.textIsValid(s)) {
			try {
				d = Double.parseDouble(s);
			} catch (NumberFormatException ex) {
				wa.print(System.err, "Not numerical value(" + s + ")");
			}
		}
		return d;
	}
	//
	boolean add(int y, WorkAdditional wa) {
		// Uniqueness is judged only by mode[0], and only within the given year.
		if (isUnique(mode[0])) {
			WorkAdditional wa0 = null;
			//
			List<WorkAdditional> list = new ArrayList<WorkAdditional>();
			// Keeps the last stored entry whose category and section match this section's. Entries
			// placed elsewhere (see check) are ignored.
			if (myList.get(y) != null && myList.get(y).size() > 0)
				for (WorkAdditional wa2 : myList.get(y))
					if (wa2.category == this.category
							&& wa2.section == this.section)
						wa0 = wa2;
			// A second entry is never stored. An equal duplicate is dropped silently, while a
			// differing one is printed together with the first. Both cases return false.
			if (wa0 != null) { // duplex
				if (!wa0.equals(wa)) {
					System.err.println(this.category + "." + this.section + " is NOT unique!");
					wa0.print(System.err);
					wa.print(System.err);
				}
				return false;
			}
			//
			myList.get(y).add(wa);
			return true;
		} else {
			myList.get(y).add(wa);
			return true;
		}
	}
	/**
	 * Reports on stderr any entry of year y whose category or section differs from this section's.
	 * It only reports and changes nothing.
	 */
	void check(int y, int eid) {
		for (WorkAdditional wa : myList.get(y))
			if (this.category != wa.category
					|| this.section != wa.section)
				wa.print(System.err, "Illegal position");
	}
	//
	// 項目・列数特定用
	List<WorkAdditional> pickupList(int y, int[] n) {
		// The inner loop breaks after the first matching number, so an entry appears once even if
		// it matches several. Example: n={3,0} selects every entry, because 0 matches anything.
		List<WorkAdditional> list = new ArrayList<WorkAdditional>();
		if (myList.get(y) == null || myList.get(y).size() == 0)
			return list;
		for (WorkAdditional wa : myList.get(y)) {
			for (int i = 0; i < n.length; ++i)
				if (n[i] == 0 || wa.number == n[i]) {
					list.add(wa);
					break;
				}
		}
		return list;
	}
	List<WorkAdditional> pickupList(int y, int n) {
		List<WorkAdditional> list = new ArrayList<WorkAdditional>();
		if (myList.get(y) == null || myList.get(y).size() == 0)
			return list;
		for (WorkAdditional wa : myList.get(y)) {
			// Single-number form of the filter: n 0 returns a new list holding all entries of the
			// year, and otherwise only those whose number equals n.
			if (n == 0 || wa.number == n)
				list.add(wa);
		}
		return list;
	}
	List<WorkAdditional> pickupList(int y) {
		return pickupList(y, 0);
	}
	//
	WorkAdditional pickupSingle(int y, int n) {
		// Returns the first matching entry and marks only that one used; a second match triggers a
		// "Not single" warning. Returns null when nothing matches.
		List<WorkAdditional> list = pickupList(y, n);
		if (list.size() == 0)
			return null;
		WorkAdditional wa = list.get(0);
		wa.use();
		if (list.size() > 1)
			wa.print(System.err, "Not single");
		return wa;
	}
	WorkAdditional pickupSingle(int y) {
		return pickupSingle(y, 0);
	}
	//
	double pickupNum(int y, int[] n) {
		// Marks each selected entry used and adds their parsed values. An empty selection or
		// unparsable text adds 0.
		double num = 0;
		List<WorkAdditional> list = pickupList(y, n);
		for (WorkAdditional wa : list) {
			wa.use();
			num += atof(wa);
		}
		return num;
	}
	double pickupNum(int y, int n) {
		double num = 0;
		List<WorkAdditional> list = pickupList(y, n);
		for (WorkAdditional wa : list) {
			wa.use();
			num += atof(wa);
		}
		return num;
	}
	//
	double summarize(List<WorkAdditional> list) {
		// Same summing as pickupNum but over a list already picked. Each entry is marked used
		// again, so callers that pick once and sum twice mark twice.
		double num = 0;
		for (WorkAdditional wa : list) {
			wa.use();
			num += atof(wa);
		}
		return num;
	}
	//
	// 数値出力
	void printDefine(EdbPrint ep, OrganizationEvaluation o, int y, String sn, String s) {
		// Writes \追加集計定義{id}{year}{追加:c.s[:sn]}{value}% on one line. The suffix ":sn" is added
		// only when sn is valid text. The value goes through EdbDoc.Text while the frame is
		// written raw with puts.
		ep.puts("\\追加集計定義" + "{" + o.getID() + "}"
				+ "{" + EdbOE.YEAR[y] + "}"
				+ "{追加:" + this.category+"."+this.section + (TextUtility.textIsValid(sn) ? (":"+sn) : "") + "}"
				+ "{");
		ep.print(new EdbDoc.Text(s));
		ep.puts("}" + "%\n");
	}
	void printDefine(EdbPrint ep, OrganizationEvaluation o, int y, String sn, int n) {
		printDefine(ep, o, y, sn, "" + n);
	}
	/* 戻り値　成立の有無 */
	boolean printDefineInteger(EdbPrint ep, OrganizationEvaluation o, int y, int[] n, String sn) {
		List<WorkAdditional> list = pickupList(y, n);
		if (list.size() > 0) {
			// The cast truncates toward zero, so a sum of 12.7 prints as 12. With no matching
			// entries the value is "--" and the method returns false; this pattern repeats in the
			// methods below.
			printDefine(ep, o, y, sn, "" + (int) summarize(list));
			return true;
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	boolean printDefineInteger(EdbPrint ep, OrganizationEvaluation o, int y, int n, String sn) {
		return printDefineInteger(ep, o, y, new int[] { n }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean printDefineDouble(EdbPrint ep, OrganizationEvaluation o, int y, int[] n, String sn) {
		List<WorkAdditional> list = pickupList(y, n);
		if (list.size() > 0) {
			printDefine(ep, o, y, sn, TextUtility.textFromReal(0, summarize(list)));
			return true;
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	boolean printDefineDouble(EdbPrint ep, OrganizationEvaluation o, int y, int n, String sn) {
		return printDefineDouble(ep, o, y, new int[] { n }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean printDefineMonetary(EdbPrint ep, OrganizationEvaluation o, int y, int[] n, String sn) {
		List<WorkAdditional> list = pickupList(y, n);
		if (list.size() > 0) {
			// Divides by 1000 to give thousands, so a sum of 2,500,000 passes 2500 to
			// textFromReal3g.
			printDefine(ep, o, y, sn, TextUtility.textFromReal3g(0, summarize(list) / 1000.0));
			return true;
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	boolean printDefineMonetary(EdbPrint ep, OrganizationEvaluation o, int y, int n, String sn) {
		return printDefineMonetary(ep, o, y, new int[] { n }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean printDefineMonetaryP(EdbPrint ep, OrganizationEvaluation o, int y, int[] n, String sn, double p) {
		List<WorkAdditional> list = pickupList(y, n);
		// p is a divisor such as teacher count. A p of 0 or no entries prints "--" instead of
		// dividing.
		if (p != 0 && list.size() > 0) {
			printDefine(ep, o, y, sn, TextUtility.textFromReal3g(0, summarize(list) / 1000.0 / p));
			return true;
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	/* 戻り値　成立の有無 */
	boolean printDefinePercent(EdbPrint ep, OrganizationEvaluation o, int y, int[] n1, int[] n2, String sn) {
		List<WorkAdditional> list1 = pickupList(y, n1);
		List<WorkAdditional> list2 = pickupList(y, n2);
		// Both selections must be non-empty, and the denominator sum must be non-zero, or "--" is
		// printed. Example: sums 30 and 120 give 30*100/120 = 25.
		if (list1.size() > 0 && list2.size() > 0) {
			double v2 = summarize(list2);
			if (v2 != 0) {
				printDefine(ep, o, y, sn, TextUtility.textFromReal(1, summarize(list1)*100.0/ v2));
				return true;
			} else {
				printDefine(ep, o, y, sn, "--");
				return false;
			}
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	boolean printDefinePercent(EdbPrint ep, OrganizationEvaluation o, int y, int n1, int n2, String sn) {
		return printDefinePercent(ep, o, y,
				new int[] { n1 }, new int[] { n2 }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean printDefinePercentD(EdbPrint ep, OrganizationEvaluation o, int y, int[] n, String sn, double d) {
		List<WorkAdditional> list = pickupList(y, n);
		// Like printDefinePercent, but with a fixed denominator d instead of a second selection.
		// Example: sum 45 with d 300 gives 15.
		if (d != 0 && list.size() > 0) {
			printDefine(ep, o, y, sn, TextUtility.textFromReal(1, summarize(list)*100.0/ d));
			return true;
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	boolean printDefinePercentD(EdbPrint ep, OrganizationEvaluation o, int y, int n, String sn, double d) {
		return printDefinePercentD(ep, o, y, new int[] { n }, sn, d);
	}
	/* 戻り値　成立の有無 */
	boolean printDefineRatio(EdbPrint ep, OrganizationEvaluation o, int y, int[] n1, int[] n2, String sn) {
		List<WorkAdditional> list1 = pickupList(y, n1);
		List<WorkAdditional> list2 = pickupList(y, n2);
		if (list1.size() > 0 && list2.size() > 0) {
			double v2 = summarize(list2);
			if (v2 != 0) {
				// Same checks as printDefinePercent without the factor 100. Example: 30/120 gives
				// 0.25, formatted with first argument 3.
				printDefine(ep, o, y, sn, TextUtility.textFromReal(3, summarize(list1)/ v2));
				return true;
			} else {
				printDefine(ep, o, y, sn, "--");
				return false;
			}
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	/* 戻り値　成立の有無 */
	boolean printDefineRatioD(EdbPrint ep, OrganizationEvaluation o, int y, int[] n, String sn, double d) {
		List<WorkAdditional> list = pickupList(y, n);
		if (d != 0 && list.size() > 0) {
			// Fixed-denominator ratio; d 0 or an empty selection prints "--".
			printDefine(ep, o, y, sn, TextUtility.textFromReal(3, summarize(list)/ d));
			return true;
		} else {
			printDefine(ep, o, y, sn, "--");
			return false;
		}
	}
	boolean printDefineRatioD(EdbPrint ep, OrganizationEvaluation o, int y, int n, String sn, double d) {
		return printDefineRatioD(ep, o, y, new int[] { n }, sn, d);
	}
	//
	//
	// 辞書に加える
	void addToDict(UDict dict, OrganizationEvaluation o, int y, String sn, String s) {
		UDict sdict;
		// With a name, the value goes into a sub-dictionary under that name. A non-dictionary
		// already stored there is wrapped into a new UDict under key "", so it is kept. With null
		// the value goes straight into dict.
		if (sn != null) {
			UObject uo = dict.getObject(sn);
			if (uo == null) {
				uo = new UDict();
				dict.putObject(sn, uo);
			} else if (!uo.isDict()) {
				UDict ud = new UDict();
				ud.addObject("", uo);
				dict.putObject(sn, ud);
				uo = ud;
			}
			sdict = uo.asDict();
		} else {
			sdict = dict;
		}
		// The key is the year label, so a repeated call for the same year and name replaces the
		// earlier value.
		sdict.putObject("" + EdbOE.YEAR[y], new UString(s));
	}
	void addToDict(UDict dict, OrganizationEvaluation o, int y, String sn, int n) {
		addToDict(dict, o, y, sn, "" + n);
	}
	/* 戻り値　成立の有無 */
	boolean addToDictInteger(UDict dict, OrganizationEvaluation o, int y, int[] n, String sn) {
		List<WorkAdditional> list = pickupList(y, n);
		// Unlike the printDefine methods, nothing is written when there is no value; only false is
		// returned.
		if (list.size() > 0) {
			addToDict(dict, o, y, sn, "" + (int) summarize(list));
			return true;
		} else {
			return false;
		}
	}
	boolean addToDictInteger(UDict dict, OrganizationEvaluation o, int y, int n, String sn) {
		return addToDictInteger(dict, o, y, new int[] { n }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean addToDictDouble(UDict dict, OrganizationEvaluation o, int y, int[] n, String sn) {
		List<WorkAdditional> list = pickupList(y, n);
		if (list.size() > 0) {
			addToDict(dict, o, y, sn, TextUtility.textFromReal(0, summarize(list)));
			return true;
		} else {
			return false;
		}
	}
	boolean addToDictDouble(UDict dict, OrganizationEvaluation o, int y, int n, String sn) {
		return addToDictDouble(dict, o, y, new int[] { n }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean addToDictMonetary(UDict dict, OrganizationEvaluation o, int y, int[] n, String sn) {
		List<WorkAdditional> list = pickupList(y, n);
		if (list.size() > 0) {
			// Formats with textFromReal, whereas printDefineMonetary uses textFromReal3g; the same
			// sum can therefore appear differently in the dictionary and in print.
			addToDict(dict, o, y, sn, TextUtility.textFromReal(0, summarize(list) / 1000.0));
			return true;
		} else {
			return false;
		}
	}
	boolean addToDictMonetary(UDict dict, OrganizationEvaluation o, int y, int n, String sn) {
		return addToDictMonetary(dict, o, y, new int[] { n }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean addToDictMonetaryP(UDict dict, OrganizationEvaluation o, int y, int[] n, String sn, double p) {
		List<WorkAdditional> list = pickupList(y, n);
		// p 0 writes nothing and returns false, which guards the division.
		if (p != 0 && list.size() > 0) {
			addToDict(dict, o, y, sn, TextUtility.textFromReal(0, summarize(list) / 1000.0 / p));
			return true;
		} else {
			return false;
		}
	}
	/* 戻り値　成立の有無 */
	boolean addToDictPercent(UDict dict, OrganizationEvaluation o, int y, int[] n1, int[] n2, String sn) {
		List<WorkAdditional> list1 = pickupList(y, n1);
		List<WorkAdditional> list2 = pickupList(y, n2);
		// Writes nothing unless both selections are non-empty and the denominator sum is non-zero.
		if (list1.size() > 0 && list2.size() > 0) {
			double v2 = summarize(list2);
			if (v2 != 0) {
				addToDict(dict, o, y, sn, TextUtility.textFromReal(1, summarize(list1)*100.0/ v2));
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	boolean addToDictPercent(UDict dict, OrganizationEvaluation o, int y, int n1, int n2, String sn) {
		return addToDictPercent(dict, o, y, new int[] { n1 }, new int[] { n2 }, sn);
	}
	/* 戻り値　成立の有無 */
	boolean addToDictPercentD(UDict dict, OrganizationEvaluation o, int y, int[] n, String sn, double d) {
		List<WorkAdditional> list = pickupList(y, n);
		// d 0 or an empty selection writes nothing.
		if (d != 0 && list.size() > 0) {
			addToDict(dict, o, y, sn, TextUtility.textFromReal(1, summarize(list)*100.0/ d));
			return true;
		} else {
			return false;
		}
	}
	boolean addToDictPercentD(UDict dict, OrganizationEvaluation o, int y, int n, String sn, double d) {
		return addToDictPercentD(dict, o, y, new int[] { n }, sn, d);
	}
	/* 戻り値　成立の有無 */
	boolean addToDictRatio(UDict dict, OrganizationEvaluation o, int y, int[] n1, int[] n2, String sn) {
		List<WorkAdditional> list1 = pickupList(y, n1);
		List<WorkAdditional> list2 = pickupList(y, n2);
		// The same guards as addToDictPercent, without the factor 100.
		if (list1.size() > 0 && list2.size() > 0) {
			double v2 = summarize(list2);
			if (v2 != 0) {
				addToDict(dict, o, y, sn, TextUtility.textFromReal(3, summarize(list1)/ v2));
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/* 戻り値　成立の有無 */
	boolean addToDictRatioD(UDict dict, OrganizationEvaluation o, int y, int[] n, String sn, double d) {
		List<WorkAdditional> list = pickupList(y, n);
		// Fixed-denominator ratio written under sn; d 0 writes nothing.
		if (d != 0 && list.size() > 0) {
			addToDict(dict, o, y, sn, TextUtility.textFromReal(3, summarize(list)/ d));
			return true;
		} else {
			return false;
		}
	}
	boolean addToDictRatioD(UDict dict, OrganizationEvaluation o, int y, int n, String sn, double d) {
		return addToDictRatioD(dict, o, y, new int[] { n }, sn, d);
	}
	//
	// 辞書に加える
	void addSummaryToDict(UDict dict, OrganizationEvaluation o) {
		// For each year, every mode not marked M_NONE writes at most one branch of output, chosen
		// by the first matching flag.
		for (int y = 0; y < YEARs; y++) {
			for (int m = 0; m < mode.length; ++m) {
				if (!isNone(mode[m])) {
					if (isMode(mode[m], M_EXIST)) {
						WorkAdditional wa;
						// Presence is stored as "有" directly in dict under the year label, with no
						// name, so all EXIST and YESNO modes share one key per year.
						wa = pickupSingle(y); // 有無
						if (wa != null)
							this.addToDict(dict, o, y, null, "有");
					} else if (isMode(mode[m], M_YESNO)) {
						WorkAdditional wa;
						wa = pickupSingle(y); // 有無
						// The entry's text is stored as it is, without parsing.
						if (wa != null)
							this.addToDict(dict, o, y, null, wa.content);
					} else if (isMode(mode[m], M_PERCENT)) {
						this.addToDictPercent(dict, o, y, mode[m].cols, mode[m].cols2, mode[m].name);
					} else if (isMode(mode[m], M_RATIO)) {
						this.addToDictRatio(dict, o, y, mode[m].cols, mode[m].cols2, mode[m].name);
					} else if (isMode(mode[m], M_MONETARY)) {
						this.addToDictMonetary(dict, o, y, mode[m].cols, mode[m].name);
					} else if (isMode(mode[m], M_MONETARYt)) {
						this.addToDictMonetary(dict, o, y, mode[m].cols, mode[m].name);
						// Writes the total in thousands and a per-teacher figure under name+"/T".
						// Teachers are personMonthes/12, for example 60 person-months give 5.
						this.addToDictMonetaryP(dict, o, y, mode[m].cols, mode[m].name + "/T", o.yearValues[y].aTeacher.personMonthes / 12.0);
					} else if (isMode(mode[m], M_ISUMs)) {
						// Stores the sum as a percentage of numberOfStudents, for example 45 of
						// 300 gives 15. A student count of 0 writes nothing.
						this.addToDictPercentD(dict, o, y, mode[m].cols, mode[m].name, o.yearValues[y].numberOfStudents);
					} else if (isMode(mode[m], M_ISUMt)) {
						this.addToDictInteger(dict, o, y, mode[m].cols, mode[m].name);
						// Writes the integer sum and the sum per teacher-year under name+"/T".
						this.addToDictRatioD(dict, o, y, mode[m].cols, mode[m].name + "/T", o.yearValues[y].aTeacher.personMonthes / 12.0);
					} else if (isMode(mode[m], M_ISUM)) {
						this.addToDictInteger(dict, o, y, mode[m].cols, mode[m].name);
					}
				}
			}
		}
	}
	//
	void evaluate(OrganizationEvaluation o) {
		for (int y = 0; y < YEARs; y++) {
			for (int m = 0; m < mode.length; ++m) {
				if (!isNone(mode[m])) {
					if (isMode(mode[m], M_EXIST)) {
						WorkAdditional wa;
						wa = pickupSingle(y); // 有無
						// 1 when the year has any entry and 0 otherwise; pickupSingle also marks
						// that entry used.
						mode[m].myValue = (wa != null) ? 1 : 0;
					} else if (isMode(mode[m], M_YESNO)) {
						String yesno = "--";
						WorkAdditional wa;
						wa = pickupSingle(y); // 有無
						if (wa != null)
							yesno = wa.content;
						// Counts as 1 only when the text is exactly "○". A missing entry yields
						// "--" and therefore 0.
						mode[m].myValue = yesno.equals("○") ? 1 : 0;
					} else if (isMode(mode[m], M_PERCENT)) {
						double v1 = pickupNum(y, mode[m].cols);
						double v2 = pickupNum(y, mode[m].cols2);
						// With a zero denominator myValue keeps whatever it held, but
						// myCalculation is still set, e.g. "100*30/0".
						if (v2 != 0)
							mode[m].myValue = v1*100.0 / v2;
						mode[m].myCalculation =
								"100*" + TextUtility.textFromReal(0, v1) + "/" + TextUtility.textFromReal(0, v2);
					} else if (isMode(mode[m], M_RATIO)) {
						double v1 = pickupNum(y, mode[m].cols);
						double v2 = pickupNum(y, mode[m].cols2);
						if (v2 != 0)
							mode[m].myValue = v1 / v2;
						mode[m].myCalculation =
								TextUtility.textFromReal(0, v1) + "/" + TextUtility.textFromReal(0, v2);
					} else if (isMode(mode[m], M_MONETARY)) {
						// Value in thousands, e.g. 1,500,000 gives 1500, and the text carries the
						// 千円 suffix.
						mode[m].myValue = pickupNum(y, mode[m].cols) / 1000.0;
						mode[m].myCalculation = TextUtility.textFromReal3g(0, mode[m].myValue) + "千円";
					} else if (isMode(mode[m], M_MONETARYt)) {
						// Skipped entirely when personMonthes is 0, so both fields keep their
						// earlier values. Otherwise the value is thousands per teacher-year, e.g.
						// 6,000,000 with 24 person-months gives 6000/2 = 3000.
						if (o.yearValues[y].aTeacher.personMonthes != 0) {
							double v = pickupNum(y, mode[m].cols) / 1000.0;
							mode[m].myValue = pickupNum(y, mode[m].cols)
									/ (o.yearValues[y].aTeacher.personMonthes / 12.0) / 1000.0;
							mode[m].myCalculation = TextUtility.textFromReal3g(0, v) + "千円/"
									+ TextUtility.textFromReal(1, o.yearValues[y].aTeacher.personMonthes / 12.0);
						}
					} else if (isMode(mode[m], M_ISUMs)) {
						// A student count of 0 skips the branch. Otherwise the value is the
						// percentage of students and the text reads "100*sum/students".
						if (o.yearValues[y].numberOfStudents != 0) {
							double v = pickupNum(y, mode[m].cols);
							mode[m].myValue = pickupNum(y, mode[m].cols) * 100.0
									/ o.yearValues[y].numberOfStudents;
							mode[m].myCalculation = "100*" + TextUtility.textFromReal(0, v) + "/"
									+ TextUtility.textFromReal(0, o.yearValues[y].numberOfStudents);
						}
					} else if (isMode(mode[m], M_ISUMt)) {
						// Sum divided by teacher-years, i.e. personMonthes/12; skipped when
						// personMonthes is 0.
						if (o.yearValues[y].aTeacher.personMonthes != 0) {
							double v = pickupNum(y, mode[m].cols);
							mode[m].myValue = pickupNum(y, mode[m].cols)
									/ (o.yearValues[y].aTeacher.personMonthes / 12.0);
							mode[m].myCalculation = TextUtility.textFromReal(0, v) + "/"
									+ TextUtility.textFromReal(1, o.yearValues[y].aTeacher.personMonthes / 12.0);
						}
					} else if (isMode(mode[m], M_ISUM)) {
						// Plain sum, with its text form stored as the calculation.
						mode[m].myValue = pickupNum(y, mode[m].cols);
						mode[m].myCalculation = TextUtility.textFromReal(0, mode[m].myValue);
					}
				}
			}
		}
	}
	//
	
	// LaTeX出力
	void printDetail(EdbPrint ep, OrganizationEvaluation o) {
		// Only mode[0] is checked; when it carries M_NONE no year is printed.
		if (isNone(mode[0]))
			return;
		//
		for (int y = 0; y < YEARs; y++) {
			// Opens one 詳細一覧 environment per year even when the year has no entries, headed by
			// id:year, the c.s key and the category and section names.
			ep.print(new EdbDoc.RawText("\n"
					+ "\\begin{詳細一覧}{"
					+ o.getID() + ":" + EdbOE.YEAR[y] + "}" + "{追加:" + this.category+"."+this.section + "}"
					+ "{"),
					new EdbDoc.Text(this.category+"."+this.section + ":" + this.cname + "/" + this.sname),
					new EdbDoc.RawText("}\n"));
			if (myList.get(y).size() > 0) {
				ep.puts("\\begin{詳細リスト}" + "\n");
				// Writes content, basis, page, "number:sname" and note as five arguments of \追加詳細.
				// Entries are listed in insertion order and are not marked used.
				for (WorkAdditional wa : myList.get(y)) {
					ep.print(new EdbDoc.RawText("\\追加詳細{"),
							new EdbDoc.Text(wa.content),
							new EdbDoc.RawText("}{"),
							new EdbDoc.Text(wa.basis),
							new EdbDoc.RawText("}{"),
							new EdbDoc.Text(wa.page),
							new EdbDoc.RawText("}{"),
							new EdbDoc.Text(wa.number + ":" + wa.sname),
							new EdbDoc.RawText("}{"),
							new EdbDoc.Text(wa.note),
							new EdbDoc.RawText("}\n"));
				}
				ep.puts("\\end{詳細リスト}" + "\n");
			} else {
				// A year with no entries prints "(資料なし)" in place of the list, but the outer
				// environment is still closed below.
				ep.puts("(資料なし)" + "\n");
			}
			ep.puts("\\end{詳細一覧}" + "\n");
			//
		}
	}
	//
}
