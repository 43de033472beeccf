/*
 * Keeps affiliation periods in three separate sets (regular, member, cluster), each null until a
 * period of that type is first added. Each set is a sorted set of EdbDate2 periods. Every period
 * is expanded through the WorksManager, and overlapping or adjacent periods are merged, so each
 * set holds disjoint, ordered runs. Queries combine the sets: a MEMBER query also covers regular
 * periods, and ANY covers all three. The combined results feed month totals, unions and debug row
 * dumps, while the manager supplies expansion, date rounding and month conversion.
 */
package jp.ac.ixteria.edb.works;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * 所属期間情報を扱うクラス
 *
 */
public class AffiliatePeriod {

	/**
	 * Supplies periodExpand, dateCeil, dateFloor and periodToMonths; duplicate passes the same
	 * manager to the copy.
	 */
	WorksManager manager;
	/**
	 * Each set stays null until its type is first added; affiliated() tests only for null, so null
	 * and empty mean different things there.
	 */
	PeriodSet ps_regular;
	PeriodSet ps_member;
	PeriodSet ps_cluster;
	public AffiliatePeriod(WorksManager mgr) {
		this.manager = mgr;
	}

	@SuppressWarnings("serial")
	private class PeriodSet extends TreeSet<EdbDate2> {
		PeriodSet() {
			super();
		}
		PeriodSet(EdbDate2 p) {
			super();
			add(p);
		}
		/**
		 * Each period goes through the overridden add, so the copy is expanded and merged the same
		 * way as the source.
		 */
		PeriodSet(Collection<EdbDate2> set) {
			super();
			for (EdbDate2 p : set) {
				add(manager.periodExpand(p));
			}
		}
		/**
		 * p1 is expected to come before p2; they count as adjacent when the floored start of p2
		 * minus the ceiled end of p1 is at most 1 in intValue units, e.g. an end of 100 and a
		 * start of 101 gives 1.
		 */
		private boolean isAdjacent(EdbDate2 p1, EdbDate2 p2) {
			final EdbDate dd1 = manager.dateCeil(p1.getDateTo());
			final EdbDate dd2 = manager.dateFloor(p2.getDateFrom());
			return dd2.intValue()-dd1.intValue()<=1;
		}
		/**
		 * Coalesces in one ordered pass, comparing each period only with the running merged
		 * period; this works because the set iterates in sorted order.
		 */
		private void shrink() {
			if (size() < 2) {
				return;
			}
			// The set is copied to an array before clear() because it is rebuilt from that
			// snapshot.
			EdbDate2[] array = toArray(new EdbDate2[0]);
			clear();
			EdbDate2 p = manager.periodExpand(array[0]);
			for (int i = 1; i < array.length; i++) {
				final EdbDate2 p2 = manager.periodExpand(array[i]);
				// Example: [1..10], [11..20], [30..40] gives [1..20] (adjacent) followed by
				// [30..40] (a gap).
				if (p.isOverlap(p2) || isAdjacent(p,p2)) {
					p = p.union(p2);
				} else {
					// super.add skips the overridden add, so shrink does not recurse while
					// rebuilding.
					super.add(p);
					p = p2;
				}
			}
			super.add(p);
		}
		@Override
		public boolean add(EdbDate2 p) {
			// Shrink runs after every insertion; the return value is always true, even when
			// nothing changed.
			super.add(manager.periodExpand(p));
			shrink();
			return true;
		}
		@Override
		public boolean addAll(Collection<? extends EdbDate2> set) {
			boolean b = false;
			for (EdbDate2 p : set) {
				// Each element goes through add, so merging happens one element at a time; true is
				// always returned.
				add(manager.periodExpand(p));
			}
			return true;
		}
		/**
		 * Linear scan; true as soon as any stored period contains d.
		 */
		boolean affiliatedAt(EdbDate d) {
			for (EdbDate2 p : this) {
				if (p.isInner(d)) {
					return true;
				}
			}
			return false;
		}
		PeriodSet duplicate() {
			return new PeriodSet(this);
		}
	}

	/**
	 * この所属期間情報のコピーを生成するメソッド
	 * @return 複製された所属期間情報
	 */
	public AffiliatePeriod duplicate() {
		final AffiliatePeriod ap = new AffiliatePeriod(manager);
		// Null sets stay null in the copy, so affiliated() answers the same for the copy.
		if (ps_regular!=null) {
			ap.ps_regular = ps_regular.duplicate();
		}
		if (ps_member!=null) {
			ap.ps_member = ps_member.duplicate();
		}
		if (ps_cluster!=null) {
			ap.ps_cluster = ps_cluster.duplicate();
		}
		return ap;
	}

	/**
	 * 所属期間の種別 <code>REGULAR, MEMBER, CLUSTER, ANY</code> を表現する列挙変数です．
	 */
	public enum Type { REGULAR, MEMBER, CLUSTER, ANY; }

	/**
	 * 指定された種別の所属期間を追加するメソッド
	 * @param type 所属期間種別 <code>REGULAR, MEMBER, CLUSTER</code>
	 * @param p 所属期間の開始日と終了日により指定された期間
	 */
	public void add(Type type, EdbDate2 p) {
		// A null period is ignored.
		if (p==null) {
			return;
		}
		// The stored period comes from a copy, not the caller's object.
		p = p.duplicate();
		switch (type) {
		case REGULAR:
			if (ps_regular==null) {
				ps_regular = new PeriodSet(p);
			} else {
				ps_regular.add(p);
			}
			break;
		case MEMBER:
			if (ps_member==null) {
				ps_member = new PeriodSet(p);
			} else {
				ps_member.add(p);
			}
			break;
		case CLUSTER:
			if (ps_cluster==null) {
				ps_cluster = new PeriodSet(p);
			} else {
				ps_cluster.add(p);
			}
			break;
		// ANY has no set of its own and is silently ignored here.
		default:
		}
	}

	/**
	 * 所属期間が未設定の状態かどうかを調べるメソッド
	 * @return 未設定の場合は <code>true</code>
	 */
	public boolean isEmpty() {
		// Sets that are null and sets that exist but are empty both count as unset.
		if (ps_regular!=null) {
			if (!ps_regular.isEmpty()) {
				return false;
			}
		}
		if (ps_member!=null) {
			if (!ps_member.isEmpty()) {
				return false;
			}
		}
		if (ps_cluster!=null) {
			if (!ps_cluster.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 指定された所属期間情報を自分自身に追加するメソッド
	 * @param ap 追加される所属期間情報
	 */
	public void merge(AffiliatePeriod ap) {
		// Self-merge returns at once. Each source set is duplicated before addAll, so the loop
		// never iterates a set that is being modified.
		if (ap==this) {
			return;
		}
		if (ap.ps_regular!=null) {
			if (ps_regular==null) {
				ps_regular = new PeriodSet();
			}
			ps_regular.addAll(ap.ps_regular.duplicate());
		}
		if (ap.ps_member!=null) {
			if (ps_member==null) {
				ps_member = new PeriodSet();
			}
			ps_member.addAll(ap.ps_member.duplicate());
		}
		if (ap.ps_cluster!=null) {
			if (ps_cluster==null) {
				ps_cluster = new PeriodSet();
			}
			ps_cluster.addAll(ap.ps_cluster.duplicate());
		}
	}

	/**
	 * 指定された日付に指定された種別の所属を持つかどうかを返すメソッド
	 * @param type 種別 <code>REGULAR, MEMBER, CLUSTER</code>
	 * @param d 指定された日付
	 * @return 指定された種別の所属を持つ場合は <code>true</code>
	 */
	public boolean affiliatedAt(Type type, EdbDate d) {
		// MEMBER deliberately falls through to REGULAR when no member period matches, so member
		// affiliation includes regular periods; CLUSTER does not fall through.
		switch (type) {
		case CLUSTER:
			if (ps_cluster!=null) {
				return ps_cluster.affiliatedAt(d);
			}
			break;
		case MEMBER:
			if (ps_member!=null) {
				if (ps_member.affiliatedAt(d)) {
					return true;
				}
			}
		case REGULAR:
			if (ps_regular!=null) {
				return ps_regular.affiliatedAt(d);
			}
			break;
		case ANY:
			if (ps_member!=null) {
				if (ps_member.affiliatedAt(d)) {
					return true;
				}
			}
			if (ps_regular!=null) {
				if (ps_regular.affiliatedAt(d)) {
					return true;
				}
			}
			if (ps_cluster!=null) {
				if (ps_cluster.affiliatedAt(d)) {
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * この所属期間情報が指定された種別の所属情報を持つかどうかを返すメソッド
	 * @param type 種別 <code>REGULAR, MEMBER, CLUSTER</code>
	 * @return 指定された所属期間の情報を持つ場合は <code>true</code>
	 */
	public boolean affiliated(Type type) {
		// Only null is tested, so a set that exists but is empty still counts; MEMBER falls
		// through to REGULAR as in affiliatedAt.
		switch (type) {
		case CLUSTER:
			if (ps_cluster!=null) {
				return true;
			}
			break;
		case MEMBER:
			if (ps_member!=null) {
				return true;
			}
		case REGULAR:
			if (ps_regular!=null) {
				return true;
			}
			break;
		case ANY:
			if (ps_member!=null) {
				return true;
			}
			if (ps_regular!=null) {
				return true;
			}
			if (ps_cluster!=null) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * 指定された種別の所属期間を返すメソッド
	 * @param type 種別 <code>REGULAR, MEMBER, CLUSTER</code>
	 * @return 指定された所属期間
	 */
	public Set<EdbDate2> get(Type type) {
		// Combining always works on a duplicate before addAll, so the stored sets are never
		// changed. A fresh TreeSet is returned, so callers cannot reach the internal sets.
		PeriodSet ps = null;
		switch (type) {
		case REGULAR:
			ps = ps_regular;
			break;
		case MEMBER:
			ps = ps_member;
			if (ps!=null) {
				if (ps_regular!=null) {
					// Example: member [1..5] plus regular [6..9] merge into the single run [1..9],
					// because addAll merges adjacent periods.
					ps = ps.duplicate();
					ps.addAll(ps_regular);
				}
			} else {
				ps = ps_regular;
			}
			break;
		case CLUSTER:
			ps = ps_cluster;
			break;
		case ANY:
			ps = ps_member;
			if (ps!=null) {
				if (ps_regular!=null) {
					ps = ps.duplicate();
					ps.addAll(ps_regular);
				}
			} else {
				ps = ps_regular;
			}
			if (ps!=null) {
				if (ps_cluster!=null) {
					ps = ps.duplicate();
					ps.addAll(ps_cluster);
				}
			} else {
				ps = ps_cluster;
			}
			break;
		}
		return ps!=null ? new TreeSet<EdbDate2>(ps) : new TreeSet<EdbDate2>();
	}

	/**
	 * 指定された種別の所属期間を月換算した値を返すメソッド
	 * @param type 種別 <code>REGULAR, MEMBER, CLUSTER</code>
	 * @return 指定された所属期間を月換算した値
	 */
	public double getMonths(Type type) {
		// Sums periodToMonths over the periods from get(type); since overlaps are merged there, no
		// span is counted twice.
		double months = 0;
		for (EdbDate2 p : get(type)) {
			months += manager.periodToMonths(p);
		}
		return months;
	}

	/**
	 * 指定された期間と指定された種別の所属期間の共通部分を月換算した値を返すメソッド
	 * @param type 種別 <code>REGULAR, MEMBER, CLUSTER</code>
	 * @param base 指定された期間
	 * @return 指定された期間と所属期間の共通部分を月換算した値
	 */
	public double getMonths(Type type, EdbDate2 base) {
		double months = 0;
		for (EdbDate2 p : get(type)) {
			// Only the part of each period that falls within base is converted to months.
			months += manager.periodToMonths(p.intersection(base));
		}
		return months;
	}

	/**
	 * 指定された種別の所属期間の合併を返すメソッド
	 * @param type 種別 <code>REGULAR, MEMBER, CLUSTER</code>
	 * @return 指定された種別の所属期間の合併
	 */
	public EdbDate2 union(Type type) {
		// Folds the sorted periods with EdbDate2.union; returns null when there are no periods.
		EdbDate2 p2 = null;
		for (EdbDate2 p : get(type)) {
			p2 = p2==null ? p : p2.union(p);
		}
		return p2;
	}

	/**
	 * この所属期間情報をデバッグ等の目的で列に展開する際に使用する先頭に付与する項目内容を与えて，列展開するメソッド
	 * @param prefixes 列展開時に使用する先頭に置く列({@link EdbDoc.Container})
	 * @return 展開された列の配列
	 *
	 */
	public EdbDoc.Container dumpPeriods(EdbDoc.Container prefixes) {
		// One row per period: a copy of prefixes, then the start and end as intValue numbers, then
		// the type label, in regular, member, cluster order.
		final EdbDoc.Container rows = new EdbDoc.Container();
		if (ps_regular!=null) {
			for (EdbDate2 date2 : ps_regular) {
				EdbDoc.Container row = prefixes.duplicate();
				int from = date2.getDateFrom().intValue();
				row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from,""+from)));
				int to = date2.getDateTo().intValue();
				row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to,""+to)));
				row.add(EdbDoc.createCell("REGULAR"));
				rows.add(row);
			}
		}
		if (ps_member!=null) {
			for (EdbDate2 date2 : ps_member) {
				EdbDoc.Container row = prefixes.duplicate();
				int from = date2.getDateFrom().intValue();
				row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from,""+from)));
				int to = date2.getDateTo().intValue();
				row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to,""+to)));
				row.add(EdbDoc.createCell("MEMBER"));
				rows.add(row);

			}
		}
		if (ps_cluster!=null) {
			for (EdbDate2 date2 : ps_cluster) {
				EdbDoc.Container row = prefixes.duplicate();
				int from = date2.getDateFrom().intValue();
				row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from,""+from)));
				int to = date2.getDateTo().intValue();
				row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to,""+to)));
				row.add(EdbDoc.createCell("CLUSTER"));
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * この所属期間情報をデバッグ等の目的で列に展開する際に使用する先頭に付与する項目内容と所属期間のフィルタとなる日付を与えて，列展開するメソッド<br/>
	 * ただし，所属期間のフィルタとなる日付は指定された日付を含む所属期間のみが列展開の対象となる．<br/>
	 * フィルタなしで展開する場合は，フィルタとなる日付に <code>null</code> を指定する．
	 * @param prefixes 列展開時に使用する先頭に置く列({@link EdbDoc.Container})
	 * @param targetDate 所属期間のフィルタとなる日付
	 * @return 展開された列の配列
	 *
	 */
	public EdbDoc.Container dumpPeriods(EdbDoc.Container prefixes, EdbDate targetDate) {
		// Same layout as the other dumpPeriods, but when targetDate is non-null only periods
		// containing it are written.
		final EdbDoc.Container rows = new EdbDoc.Container();
		if (ps_regular!=null) {
			for (EdbDate2 date2 : ps_regular) {
				if ((targetDate==null)||date2.isInner(targetDate)) {
						EdbDoc.Container row = prefixes.duplicate();
						int from = date2.getDateFrom().intValue();
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from,""+from)));
						int to = date2.getDateTo().intValue();
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to,""+to)));
						row.add(EdbDoc.createCell("REGULAR"));
						rows.add(row);
				}
			}
		}
		if (ps_member!=null) {
			for (EdbDate2 date2 : ps_member) {
				if ((targetDate==null)||date2.isInner(targetDate)) {
						EdbDoc.Container row = prefixes.duplicate();
						int from = date2.getDateFrom().intValue();
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from,""+from)));
						int to = date2.getDateTo().intValue();
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to,""+to)));
						row.add(EdbDoc.createCell("MEMBER"));
						rows.add(row);
				}
			}
		}
		if (ps_cluster!=null) {
			for (EdbDate2 date2 : ps_cluster) {
				if ((targetDate==null)||date2.isInner(targetDate)) {
						EdbDoc.Container row = prefixes.duplicate();
						int from = date2.getDateFrom().intValue();
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from,""+from)));
						int to = date2.getDateTo().intValue();
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to,""+to)));
						row.add(EdbDoc.createCell("CLUSTER"));
						rows.add(row);
				}
			}
		}
		return rows;
	}
}
