/*
 * Models one row of the organization sheet: its affiliation, optional cluster, type, folder,
 * reduction rate and base points per fiscal year, plus add-point and scheduled lists filled
 * through addAddPoint and addScheduled. load builds one object per row and registers it by name in
 * ppsim.m_name2organizations. A second pass then links each cluster organization to its parent
 * affiliation. The point queries scan these fields for a date: base points come from the latest
 * configured fiscal year not after it, and add points are filtered by date window, type, target
 * person and availability.
 */
package jp.ac.ixteria.db.ppsim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.pa.Personnel;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;

/**
 * シミュレーション用の組織
 */
public class PPSimOrganization
	implements PPSimCommon.OrganizationInf, Cloneable {

	@Override
	public String getAffiliation1() {return this.v_affiliation1;}
	@Override
	public String getCluster() {return this.v_cluster;}
	public String getFolder() {return this.v_folder;}
	/**
	 * 組織名
	 */
	String	v_name;
	/**
	 * The empty defaults remain when the constructor returns early.
	 */
	String	v_affiliation1 = "";
	String	v_cluster = "";
	String	v_type;
	String	v_folder = "";
	/**
	 * 所属の系の集合
	 */
	Set<String>	s_child_clusters = new HashSet<>();
	/**
	 * True only after load has linked at least one cluster organization to this affiliation.
	 */
	public boolean hasCluster() {
		return !this.s_child_clusters.isEmpty();
	}
	/**
	 * 控除率
	 */
	double	reductionRate = 0;
	/**
	 * 年度別基礎ポイント
	 */
	Map<Integer, Double> m_year2points = new HashMap<>();
	/**
	 * 加算ポイント
	 */
	ArrayList<PPSimAddPoint>	l_add_points = new ArrayList<>();
	void addAddPoint(PPSimAddPoint ap) {l_add_points.add(ap);}
	/**
	 * 予定
	 */
	ArrayList<PPSimScheduled>	l_scheduled = new ArrayList<>();
	void addScheduled(PPSimScheduled sp) {l_scheduled.add(sp);}
	/**
	 * コンストラクタ
	 * @param ppsim ログ記録用
	 * @param ssloc 位置 (列以外)
	 * @param sheet 表
	 * @param row 行
	 */
	private PPSimOrganization(PPSimBase ppsim, PPSimCommon.SSLoc ssloc, USS.USheet sheet, USS.URow row) {
		// A row without an affiliation or type returns early with v_name still null, so load skips
		// it. Logging during the reads passes this, whose getters already work on the empty
		// defaults.
		String aff1 = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, PPSimCommon.cn_Affiliation1);
		if (!TextUtility.textIsValid(aff1)) {return;}
		String typeText = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "タイプ");
		if (!TextUtility.textIsValid(typeText)) {return;}
		this.v_folder = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "フォルダ");
		this.v_affiliation1 = aff1;
		this.v_cluster = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, PPSimCommon.cn_Cluster);
		// The name is the cluster when one is given, else the affiliation. It is the registry key,
		// so a cluster and an affiliation with the same text replace each other.
		this.v_name = TextUtility.textIsValid(this.v_cluster) ? v_cluster : v_affiliation1;
		this.v_type = typeText;
		// An unknown type is only warned about; the row is still registered.
		switch (this.v_type) {
		case PPSimCommon.cn_Affiliation1:
		case PPSimCommon.cn_Cluster:
		case "大学管理":
			//ok
			break;
		default:
			ppsim.addLog(this, PPSimCommon.LogType.WARNING, ssloc.setColumn("タイプ"),
					"指定されたタイプ「" + this.v_type + "」は定義されていません．");
		}
		this.reductionRate = PPSimCommon.readSSValueReal(ppsim, ssloc, this, sheet, row, "控除率");
		// Only these three year columns are read, and each non-empty cell becomes that fiscal
		// year's base point.
		for (int year : new int[] {2019, 2020, 2021}) {
			typeText = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "" + year);
			if (TextUtility.textIsValid(typeText)) {
				//有効な値
				this.m_year2points.put(year, TextUtility.textToReal(typeText));
			}
		}
	}
	/**
	 * 表から読み込み
	 * @param ppsim ログ記録用
	 * @param sheet 表
	 * @param ssloc 位置 (行のみ変動)
	 */
	static void load(PPSimBase ppsim, USS.USheet sheet, PPSimCommon.SSLoc ssloc) {
		// ssloc is advanced before each row and is left advanced for the caller; logs get copies
		// through setColumn.
		for (USS.URow row : sheet.getRows()) {
			ssloc.row++;
			PPSimOrganization org = new PPSimOrganization(ppsim, ssloc, sheet, row);
			if (!TextUtility.textIsValid(org.v_name)) {
				//名称不正の場合は登録しない
				continue;
			}
			// A later row with the same name overwrites the earlier one.
			ppsim.m_name2organizations.put(org.v_name, org);
			//log
			org.printLog(ppsim, ssloc.setColumn(""));
		}
		//cluster link
		for (PPSimOrganization org : ppsim.m_name2organizations.values()) {
			// Linking runs after every row is registered, so a cluster row may come before its
			// affiliation row.
			if (!TextUtility.textIsValid(org.v_cluster)) {
				//系ではない
				continue;
			}
			//系を所属に登録する．
			PPSimOrganization parent = ppsim.m_name2organizations.get(org.v_affiliation1);
			// If the affiliation is not registered, an error naming it is logged under ALL and
			// nothing is linked.
			if (parent != null) {
				//登録する
				parent.s_child_clusters.add(org.v_cluster);
				continue;
			}
			//存在しないため登録しない
			ppsim.addLog(PPSimCommon.PPSimOrganizationALL, PPSimCommon.LogType.ERROR, ssloc.setColumn(""),
					"「" + org.v_affiliation1 + "」が見つかりません．");
		}
	}
	/**
	 * 指定日付の基礎ポイントの取得
	 * @param ppsim ppsim
	 * @param date 日付
	 * @return 基礎ポイント
	 * 現在は年度での指定のみに対応
	 */
	double getBasePoint(PPSimBase ppsim, UDate date) {
		double point = 0;
		// The TreeMap orders years ascending, so the loop keeps the value of the last year not
		// after the date's fiscal year and stops at the first later one. Example: points for 2019
		// and 2021 with a date in fiscal 2020 give 2019's value; a date before every configured
		// year gives 0.
		Map<Integer, Double> m_points = new TreeMap<>(this.m_year2points);
		int year = PPSimCommon.getFiscalYear(date);
		for (Map.Entry<Integer, Double> entry : m_points.entrySet()) {
			if (entry.getKey() > year) {
				//超えている場合は終了
				break;
			}
			point = entry.getValue();
		}
		return point;
	}
	/**
	 * 指定日付後の加算ポイント
	 * @param ppsim ログ記録用
	 * @param date 日付
	 * @param m_persons 人物群 (個別加算ポイントの場合に参照)
	 * @return 加算ポイント
	 */
	double getAddPoint(PPSimBase ppsim, UDate date, Map<UTLFId, PPSimPerson> m_persons) {
		double point = 0;
		for (PPSimAddPoint ap : this.l_add_points) {
			// An entry applies from v_date on, and through v_end inclusive when v_end is set.
			if (date.compareTo(ap.v_date) < 0
					|| (TextUtility.textIsValid(ap.v_end)
							&& date.compareTo(ap.v_end) > 0)) {
				//期間外
				continue;
			}
			// For a person-targeted entry, availability is checked against that person. If the
			// person is absent from m_persons, a message is printed and the entry is still
			// counted.
			if (TextUtility.textIsValid(ap.v_pin)) {
				//個人への加算
				UTLFId pid = Personnel.idHandler.createId(ap.v_pin);
				PPSimPerson person = m_persons.get(pid);
				if (person != null) {
					if (!ap.isAvailable(ppsim, person, date)) {
						continue;
					}
				} else {
					//personがいない場合：校正のない場合に発生！
					System.err.println("PPSimOrganization.getAddPoint: PID not found!" + pid);
				}
			} else {
				if (!ap.isAvailable(ppsim, date)) {
					continue;
				}
			}
			point += ap.v_point;
		}
		return point;
	}
	/**
	 * 指定日付後の加算ポイント
	 * @param ppsim ログ記録用
	 * @param date 日付
	 * @param m_persons 人物群 (個別加算ポイントの場合に参照)
	 * @param type 指定加算ポイント種別
	 * @param log ログ
	 * @return 加算ポイント
	 */
	double getAddPointByType(PPSimBase ppsim, UDate date, Map<UTLFId, PPSimPerson> m_persons, String type, StringBuilder log) {
		double point = 0;
		for (PPSimAddPoint ap : this.l_add_points) {
			// The filtering matches getAddPoint plus an exact type match; entries without a type
			// never count.
			if (!TextUtility.textIsValid(ap.v_type)
					|| !type.equals(ap.v_type)
					|| date.compareTo(ap.v_date) < 0
					|| (TextUtility.textIsValid(ap.v_end)
							&& date.compareTo(ap.v_end) > 0)) {
				//種別違いまたは期間外
				continue;
			}
			if (TextUtility.textIsValid(ap.v_pin)) {
				//個人への加算
				UTLFId pid = Personnel.idHandler.createId(ap.v_pin);
				PPSimPerson person = m_persons.get(pid);
				if (person != null) {
					if (!ap.isAvailable(ppsim, person, date)) {
						continue;
					}
				} else {
					//personがいない場合：校正のない場合に発生！
					System.err.println("PPSimOrganization.getAddPoint: PID not found!" + pid);
				}
			} else {
				if (!ap.isAvailable(ppsim, date)) {
					continue;
				}
			}

			// Each counted entry's summary goes into the caller's builder, with a newline only
			// when text already exists, so one builder can collect summaries across calls; log
			// must not be null.
			if (TextUtility.textIsValid(log)) {
				log.append("\n");
			}
			log.append(ap.createSummary(ppsim));
			point += ap.v_point;
		}
		return point;
	}
	/**
	 * 指定日付時点で確定済かつ開始前の加算ポイント
	 * @param ppsim ログ記録用
	 * @param date 日付
	 * @return 開始前の加算ポイント
	 */
	double getReservedPoint(PPSimBase ppsim, UDate date) {
		double point = 0;
		for (PPSimAddPoint ap : this.l_add_points) {
			// Counts entries whose v_date is on or before the date and whose v_bgn is unset or
			// still after it; v_end and availability are not checked here.
			if (date.compareTo(ap.v_date) < 0) {
				//無視
				continue;
			}
			if (TextUtility.textIsValid(ap.v_bgn)
					&& date.compareTo(ap.v_bgn) >= 0) {
				//無視
				continue;
			}
			point += ap.v_point;
		}
		return point;
	}
	/**
	 * 個人指定の加算ポイント
	 * @param ppsim ログ記録用
	 * @param date 日付
	 * @param person 人物
	 * @return 加算ポイント
	 */
	double getAddPointByPerson(PPSimBase ppsim, UDate date, PPSimPerson person) {
		double point = 0;
		for (PPSimAddPoint ap : this.l_add_points) {
			// Only entries whose v_pin equals this person's v_pin count. The date window and the
			// availability check work as in getAddPoint.
			if (!TextUtility.textIsValid(ap.v_pin)) {
				continue;
			}
			if (!ap.v_pin.equals(person.v_pin)) {
				continue;
			}
			if (date.compareTo(ap.v_date) >= 0
					&& (!TextUtility.textIsValid(ap.v_end)
							|| date.compareTo(ap.v_end) <= 0)
					&& ap.isAvailable(ppsim, person, date)) {
				point += ap.v_point;
			}
		}
		return point;
	}
	/**
	 * Shallow clone: only the scheduled list is copied, so schedule changes on the duplicate leave
	 * the original alone. Add points, base points and child clusters stay shared between the two.
	 */
	PPSimOrganization duplicateForScheduled() {
		PPSimOrganization org = null;
		try {
			org = (PPSimOrganization) this.clone();
		} catch (CloneNotSupportedException ex) {
			System.err.println(ex);
		}
		org.l_scheduled = new ArrayList<PPSimScheduled>(org.l_scheduled);
		return org;
	}
	/**
	 * 概要をログに出力
	 * @param ppsim ログ記録用
	 * @param loc 表位置
	 */
	void printLog(PPSimBase ppsim, PPSimCommon.SSLoc loc) {
		StringBuilder sb = new StringBuilder();
		// Lists the type and reduction rate, then the three fixed years' base points, leaving an
		// empty slot after the comma for a year without a value.
		sb.append("組織: " + this.v_name + ", " + this.v_type + "(" + TextUtility.textFromReal3g(2, this.reductionRate) + ")");
		for (int year : new int[] {2019, 2020, 2021}) {
			sb.append(", ");
			if (this.m_year2points.containsKey(year)) {
				sb.append(TextUtility.textFromReal3g(2, this.m_year2points.get(year)));
			}
		}
		ppsim.addLog(this, PPSimCommon.LogType.NOTICE, loc, sb);
	}
}
