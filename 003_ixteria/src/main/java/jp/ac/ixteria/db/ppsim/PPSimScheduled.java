/*
 * Models one scheduled personnel change, either built from a person's current History (a promotion
 * when a job kind is given, a retirement otherwise) or read from one spreadsheet row. load walks
 * the sheet, builds each entry with the private row constructor and drops rows with no approval
 * date. Entries not marked "済" are registered with their cluster and affiliation organizations and
 * in ppsim.m_pid2scheduled. Every kept row is then logged. applyScheduled turns an entry into a
 * History for a given date, and createLogBody renders unfinished entries in the column order of
 * PPSimTransition.createLogHeader.
 */
package jp.ac.ixteria.db.ppsim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.edb.EdbDoc;

public class PPSimScheduled extends PPSimTransition
{
	/**
	 * Appointment category, job name, job kind and state; a v_stat of "済" marks the entry
	 * finished, which skips the semantic checks in load and suppresses its log row.
	 */
	String	v_appdis;
	String	v_jobname;
	String	v_jobkind;
	String	v_stat;

	/**************************************************************************
	 *
	 *	構築
	 *
	 **************************************************************************/

	  ////////////////////////////////////////
	 //	空欄からの構築
	////////////////////////////////////////

	PPSimScheduled(PPSimBase ppsim,	 //	PPSimデータベース共通環境
				   PPSimPerson.History	history, //	移動前の異動情報
				   UDate			date,	 //	異動日付
				   String		jobkind) //	異動(昇進)職種
	{
		// The approval date and the period start both take the change date, so the scheduled
		// period begins on the day of the change.
		v_date			= v_bgn			= date.getText();
		v_affiliation1	= history.v_affiliation1;
		v_affiliation2	= history.v_affiliation2;
		v_cluster		= history.v_cluster;
		v_pin			= history.person.v_pin;
		v_name			= history.person.v_name;

		// Promotion sets both job name and kind to jobkind and takes the points from
		// ppsim.m_jobKind2points; retirement leaves the job fields empty and the points at 0.0.
		if (jobkind != null) {
			//	昇進
			v_appdis	= history.v_appdis;
			v_jobkind	= jobkind;
			v_jobname	= jobkind;
			// jobkind must be a key of m_jobKind2points, otherwise get returns null and reading
			// .point throws a NullPointerException.
			v_point		= ppsim.m_jobKind2points.get(jobkind).point; //	昇進ポイント
			v_stat = v_toDate = v_note = "";
		}
		else {
			//	退職
			v_appdis	= "退職者";
			v_jobkind	= v_jobname = "";
			v_point		= 0.0;
			v_stat = v_toDate = v_note = "";
		}
	}

	  ////////////////////////////////////////
	 //	ファイル読み込みからの構築
	////////////////////////////////////////

	private PPSimScheduled(PPSimBase		ppsim,
						   PPSimCommon.SSLoc		ssloc,
						   USS.USheet		sheet,
						   USS.URow			row)
	{
		//	各フィールドを読み取る
		v_date			= PPSimCommon.readSSValueDate(ppsim,ssloc,this,sheet,row,"承認年月日");
		v_affiliation1	= ppsim.replaceValue(PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"所属1"),"所属1");
		v_cluster		= ppsim.replaceValue(PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"系"),"系");
		v_pin			= PPSimCommon.readSSValuePIN(ppsim,ssloc,this,sheet,row,"個人番号");
		v_name			= PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"氏名");
		v_bgn			= PPSimCommon.readSSValueDate(ppsim,ssloc,this,sheet,row,"開始日");
		if (!TextUtility.textIsValid(v_bgn))	//	開始日が無ければ発令日を開始日とする
			v_bgn = PPSimCommon.readSSValueDate(ppsim,ssloc,this,sheet,row,"発令日");
		v_end			= PPSimCommon.readSSValueDate(ppsim,ssloc,this,sheet,row,"終了日");

		v_appdis		= PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"任免区分");
		v_jobname		= PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"職名");
		v_jobkind		= PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"職種");
		v_point			= PPSimCommon.readSSValueReal(ppsim,ssloc,this,sheet,row,"差分P");

		v_stat			= PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"状態");
		v_toDate		= PPSimCommon.readSSValueDate(ppsim,ssloc,this,sheet,row,"任期満了日");
		v_note			= PPSimCommon.readSSValueText(ppsim,ssloc,this,sheet,row,"備考");

		//	制約のチェック
		if (!TextUtility.textIsValid(v_date)) {
			if (TextUtility.textIsValid(v_affiliation1)) //	部局が定義されている場合のみエラーとする（＝ 空行はエラーでない）
				ppsim.addLog(PPSimCommon.PPSimOrganizationALL,PPSimCommon.LogType.ERROR,ssloc.setColumn("承認年月日"),
							 "年月日が定義されていません．");
			// Returning here skips the date-order checks; load then discards the entry because
			// v_date is not valid.
			return;
		}
		// Dates are compared as strings, so the order depends on the text form readSSValueDate
		// produces; a violation is only logged and the entry is still kept.
		if (TextUtility.textIsValid(v_bgn) && v_date.compareTo(v_bgn) > 0)
			ppsim.addLog(this,PPSimCommon.LogType.ERROR,ssloc,"承認年月日("+v_date+") > 開始日("+v_bgn+")");
		if (TextUtility.textIsValid(v_end)) {
			if (TextUtility.textIsValid(v_bgn) && v_bgn.compareTo(v_end) > 0)
				ppsim.addLog(this,PPSimCommon.LogType.ERROR,ssloc,"開始日("+v_bgn+") > 終了日("+v_end+")");
			if (TextUtility.textIsValid(v_date) && v_date.compareTo(v_end) > 0)
				ppsim.addLog(this,PPSimCommon.LogType.ERROR,ssloc,"年月日("+v_date+") > 終了日("+v_end+")");
		}
	}

	  ////////////////////////////////////////
	 //	読み取り完了の処理
	////////////////////////////////////////

	boolean isFinished(){ return "済".equals(v_stat); }

	/**
	 * Comma-joined summary used as the NOTICE text in printLog; v_affiliation2, v_stat and
	 * v_toDate are not included.
	 */
	CharSequence print()
	{
		StringBuilder	mes = new StringBuilder();
		mes.append(v_date);
		mes.append(", "+v_affiliation1);
		mes.append(", "+v_cluster);
		mes.append(", "+v_pin);
		mes.append(", "+v_name);
		mes.append(", "+v_appdis);
		mes.append(", "+v_bgn);
		mes.append(", "+v_end);
		mes.append(", "+v_jobname);
		mes.append(", "+v_jobkind);
		mes.append(", "+v_point);
		mes.append(", "+v_note);
		return mes;
	}

	//	ログ出力
	void printLog(PPSimBase ppsim,PPSimCommon.SSLoc ssloc)
	{
		ppsim.addLog(this,PPSimCommon.LogType.NOTICE,ssloc,print());
	}

	  //////////////////////////////////////// 予定実施
	 //
	////////////////////////////////////////

	PPSimPerson.History applyScheduled(PPSimBase ppsim,UDate date)
	{
		// Affiliation and cluster are copied before the period test, so the History carries
		// organization data even when date is outside the period and the other fields stay unset.
		PPSimPerson.History	oph = new PPSimPerson.History(ppsim,null,null);
		oph.v_affiliation1	= v_affiliation1;
		oph.v_affiliation2	= v_affiliation2;
		oph.v_cluster		= v_cluster;

		if (!periodIncludes(date))
			return oph;

		//	期間内なら一般在職者として設定

		oph.v_bgn			= v_bgn;
		oph.v_end			= v_end;
		// Inside the period the person is treated as "一般在職者" with job class "教員", and jkp is
		// looked up from v_jobkind.
		oph.v_appdis		= "一般在職者";
		oph.v_affiliation1	= v_affiliation1;
		oph.v_affiliation2	= v_affiliation2;
		oph.v_cluster		= v_cluster;
		oph.v_jobclass		= "教員";
		oph.v_jobname		= v_jobname;
		oph.v_jobkind		= v_jobkind;
		oph.jkp				= ppsim.m_jobKind2points.get(v_jobkind);

		return oph;
	}

	  ////////////////////////////////////////
	 // 	人事異動予定の読み込み
	////////////////////////////////////////

	static void load(PPSimBase ppsim,PPSimCommon.OrganizationInf sub,USS.USheet sheet,PPSimCommon.SSLoc ssloc)
	{
		for (USS.URow	row			: sheet.getRows()) {
			// The row counter advances before the row is read, so every log entry from the
			// constructor points at the current row.
			ssloc.row++;

			PPSimScheduled	sp	= new PPSimScheduled(ppsim,ssloc,sheet,row);

			//	年月日の無い行は読み飛ばす
			if (!TextUtility.textIsValid(sp.v_date))
				continue;

			// Finished entries get no organization lookup and are not added to m_pid2scheduled,
			// but they are still logged below.
			if (sp.isFinished()) {		//	意味的チェックを行わない
			}
			else {
				//	意味的チェック

				//	系の決定
				if (TextUtility.textIsValid(sp.v_cluster)) {
					// One entry can be registered with two organizations, once under its cluster
					// and once under its affiliation; a name missing from m_name2organizations
					// logs an error against sub.
					PPSimOrganization	org = ppsim.m_name2organizations.get(sp.v_cluster);
					if (org != null)
						org.addScheduled(sp);
					else
						ppsim.addLog(sub,PPSimCommon.LogType.ERROR,ssloc.setColumn("系"),"「"+sp.v_cluster+"」が見つかりません．");
				}
				//	部局の決定
				if (TextUtility.textIsValid(sp.v_affiliation1)) {
					PPSimOrganization	org = ppsim.m_name2organizations.get(sp.v_affiliation1);
					if (org != null)
						org.addScheduled(sp);
					else
						ppsim.addLog(sub,PPSimCommon.LogType.ERROR,ssloc.setColumn("所属1"),"「"+sp.v_affiliation1+"」が見つかりません．");
				}
				//	対応する人物のリストに追加
				PA.PersonnelCode	pid = TextUtility.textIsValid(sp.v_pin)? new PA.PersonnelCode(sp.v_pin): null;
				// pid is null when the PIN is blank, so all such rows share the one list stored
				// under the null key.
				List<PPSimScheduled>	list = ppsim.m_pid2scheduled.get(pid);
				if (list == null)
					ppsim.m_pid2scheduled.put(pid,list = new ArrayList<PPSimScheduled>());
				list.add(sp);
			}

			// The column is cleared so the notice refers to the whole row rather than a single
			// cell.
			sp.printLog(ppsim,ssloc.setColumn(""));
		}
	}

	  ////////////////////////////////////////
	 //	ログ用データの構築
	////////////////////////////////////////

	@Override
	EdbDoc.Container createLogBody(Map<UTLFId,PPSimPerson> m_persons)
	{
		// Returning null leaves finished entries out of the log table.
		if (isFinished())
			return null;
		EdbDoc.Container	row = EdbDoc.createTableRow();
		row.add(TextUtility.textIsValid(v_date)?			EdbDoc.createCell(v_date):				  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_affiliation1)?	EdbDoc.createCell(v_affiliation1):		  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_cluster)?			EdbDoc.createCell(v_cluster):			  EdbDoc.BlankCell);
		// The constant "任免計画" fills the 属性 column and the next blank fills 種別, keeping the cells
		// aligned with the 18 header columns.
		row.add(																	  EdbDoc.createCell("任免計画"));
		row.add(																	  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_pin)?				EdbDoc.createCell(v_pin):				  EdbDoc.BlankCell);
		String	name = v_name;
		if (TextUtility.textIsValid(v_pin)) {
			// When the sheet name and the personnel-DB name still differ after textConversionOL,
			// both are shown; for sheet name A and DB name B the cell reads "A（人事DB: B）".
			PPSimPerson		person = m_persons.get(new PA.PersonnelCode(v_pin));
			if (person != null && TextUtility.textIsValid(person.v_name)) {
				if (!TextUtility.textConversionOL(person.v_name,false).equals(TextUtility.textConversionOL(name,false)))
					name = name +"（人事DB: "+person.v_name+"）";
			}
		}
		row.add(TextUtility.textIsValid(name)?				EdbDoc.createCell(name):				  EdbDoc.BlankCell);
		// Blank for the 区分 column.
		row.add(																	  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_appdis)?			EdbDoc.createCell(v_appdis):			  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_jobname)?			EdbDoc.createCell(v_jobname):			  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_jobkind)?			EdbDoc.createCell(v_jobkind):			  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_bgn)?				EdbDoc.createCell(v_bgn):				  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_end)?				EdbDoc.createCell(v_end):				  EdbDoc.BlankCell);
		// A zero point value, as in retirement entries, is shown as an empty 付与P cell.
		row.add(v_point != 0.0?								EdbDoc.createCell(new EdbDoc.RealText(1,v_point)): EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_toDate)?			EdbDoc.createCell(v_toDate):			  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_note)?			EdbDoc.createCell(v_note):				  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_vanishDate)?		EdbDoc.createCell(v_vanishDate):		  EdbDoc.BlankCell);
		row.add(TextUtility.textIsValid(v_vanishReason)?	EdbDoc.createCell(v_vanishReason):		  EdbDoc.BlankCell);
		return row;
	}
}
