/*
 * Shared base for personnel transition records. It holds the common fields and gives each instance
 * an id in creation order. It sorts records by approval date, start date, PIN and finally that id,
 * and exposes affiliation and cluster through OrganizationInf. It also defines the header row that
 * each subclass's createLogBody must follow column by column.
 */
package jp.ac.ixteria.db.ppsim;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EdbDoc;

/********************************************************************************
 *
 *	PPSimTransition	-	任免情報
 *
 ********************************************************************************/

abstract class PPSimTransition extends PPSimCommon.PPSimPeriod implements PPSimCommon.OrganizationInf,Comparable<PPSimTransition>
{
	/**
	 * The counter is static, so ids are shared by all subclasses; the first instance gets 1, and
	 * the AtomicInteger keeps ids distinct even when records are created on several threads.
	 */
	private static AtomicInteger	tr_seq = new AtomicInteger(0);
	int		transition_id = tr_seq.incrementAndGet();	//	任免情報の一意なID
	String	v_date;			//	年月日
	String	v_affiliation1;
	String	v_affiliation2;
	String	v_cluster;
	String	v_pin;
	String	v_name;
	double	v_point;
	String	v_toDate;		//	任期満了日
	String	v_note;
	String	v_vanishDate;	//	消失日
	String	v_vanishReason;//	消失理由

	  //////////////////////////////////////// 大小比較
	 //
	////////////////////////////////////////

	@Override
	public int compareTo(PPSimTransition other)
	{
		// A key is compared only when it is valid on both sides; if either record lacks it, that
		// key is skipped. For example, a record with no date against one with a date falls through
		// to the start-date comparison.
		if (TextUtility.textIsValid(this.v_date) && TextUtility.textIsValid(other.v_date)) {
			int	v = this.v_date.compareTo(other.v_date);
			if (v != 0)	return v;
		}
		if (TextUtility.textIsValid(this.v_bgn) && TextUtility.textIsValid(other.v_bgn)) {
			int	v = this.v_bgn.compareTo(other.v_bgn);
			if (v != 0)	return v;
		}
		if (TextUtility.textIsValid(this.v_pin) && TextUtility.textIsValid(other.v_pin)) {
			int	v = this.v_pin.compareTo(other.v_pin);
			if (v != 0)	return v;
		}
		// The final tie-break on creation order makes two distinct instances never compare equal,
		// so sorted collections keep both of them.
		return this.transition_id - other.transition_id;
	}

	  //////////////////////////////////////// OrganizationInf
	 //
	////////////////////////////////////////

	@Override
	public String getAffiliation1()	// 所属1
	{
		return v_affiliation1;
	}
	@Override
	public String getCluster()		// 系
	{
		return v_cluster;
	}

	  ////////////////////////////////////////
	 //	ログ用ヘッダの構築
	////////////////////////////////////////

	static EdbDoc.Container createLogHeader()
	{
		EdbDoc.Container	row = EdbDoc.createTableRow();
		for (String	col : new String[]{"年月日","所属1","系","属性","種別",
										   "個人番号","氏名","区分","任免区分","職名","職種",
										   "開始日","終了日","付与P","任期満了日","備考","消失日","消失理由"})
			row.add(EdbDoc.createCell(col));
		return row;
	}

	/**
	 * Returns a row aligned with createLogHeader, or null to leave the record out, as
	 * PPSimScheduled does for finished entries.
	 */
	abstract EdbDoc.Container createLogBody(Map<UTLFId,PPSimPerson> m_persons);
}
