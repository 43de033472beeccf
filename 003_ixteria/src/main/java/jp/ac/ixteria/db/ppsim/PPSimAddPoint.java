/*
 * Models one row of a points-grant sheet in the PP simulator. load walks the sheet rows, and the
 * constructor reads each row's cells into fields and logs date-order errors. Each dated row is
 * attached to the organizations named by its cluster and first affiliation. Later, the two
 * isAvailable methods decide on a given date whether the grant still applies, recording when and
 * why it stopped. printLog, createSummary and createLogBody render the same fields as a log line,
 * a summary text and a table row.
 */
package jp.ac.ixteria.db.ppsim;

import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * PPシミュレータ 個人位の付与Pモデル
 * <pre><b>概要説明</b>
 *  PPシミュレータ 個人位の付与Pモデル
 * </pre>
 */
class PPSimAddPoint
        extends PPSimTransition
{
    String v_type;
    String v_kind;

    /**
     * Only reads and checks one row; attaching the result to organizations is left to load.
     */
    private PPSimAddPoint(PPSimBase ppsim,
                          PPSimCommon.SSLoc ssloc,
                          USS.USheet sheet,
                          USS.URow row)
    {
        v_date = PPSimCommon.readSSValueDate(ppsim, ssloc, this, sheet, row, "年月日");
        v_affiliation1 = ppsim.replaceValue(PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "所属1"), "所属1");
        v_affiliation2 = ppsim.replaceValue(PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "所属2"), "所属1");
        v_cluster = ppsim.replaceValue(PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "系"), "系");
        v_type = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "種別");
        v_pin = PPSimCommon.readSSValuePIN(ppsim, ssloc, this, sheet, row, "個人番号");
        v_name = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "氏名");
        v_kind = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "区分");
        v_bgn = PPSimCommon.readSSValueDate(ppsim, ssloc, this, sheet, row, "開始日");
        // When the start date cell is empty, the appointment date is used as the start instead.
        if (!TextUtility.textIsValid(v_bgn))
            v_bgn = PPSimCommon.readSSValueDate(ppsim, ssloc, this, sheet, row, "発令日");
        v_end = PPSimCommon.readSSValueDate(ppsim, ssloc, this, sheet, row, "終了日");
        v_point = PPSimCommon.readSSValueReal(ppsim, ssloc, this, sheet, row, "付与P");
        v_toDate = PPSimCommon.readSSValueDate(ppsim, ssloc, this, sheet, row, "任期満了日");
        v_note = PPSimCommon.readSSValueText(ppsim, ssloc, this, sheet, row, "備考");

        // A row without a date is abandoned here and skipped by load. It is reported only when the
        // first affiliation is filled, so fully blank rows pass silently.
        if (!TextUtility.textIsValid(v_date)) {
            if (TextUtility.textIsValid(v_affiliation1))
                ppsim.addLog(PPSimCommon.PPSimOrganizationALL, PPSimCommon.LogType.ERROR, ssloc.setColumn("年月日"), "年月日が定義されていません．");
            return;
        }
        // These checks only log and never reject the row. For example, date 2020-04-01 with start
        // 2020-03-01 logs an error, but the record is still loaded.
        if (TextUtility.textIsValid(v_bgn) && v_date.compareTo(v_bgn) > 0)
            ppsim.addLog(this, PPSimCommon.LogType.ERROR, ssloc, "年月日(" + v_date + ") > 開始日(" + v_bgn + ")");
        if (TextUtility.textIsValid(v_end)) {
            if (TextUtility.textIsValid(v_bgn) && v_bgn.compareTo(v_end) > 0)
                ppsim.addLog(this, PPSimCommon.LogType.ERROR, ssloc, "開始日(" + v_bgn + ") > 終了日(" + v_end + ")");
            if (TextUtility.textIsValid(v_date) && v_date.compareTo(v_end) > 0)
                ppsim.addLog(this, PPSimCommon.LogType.ERROR, ssloc, "年月日(" + v_date + ") > 終了日(" + v_end + ")");
        }
    }

    /**
     * ssloc.row is advanced before each row is read, so log messages point at the current row. The
     * caller must pass ssloc positioned on the row just before the first data row.
     */
    static void load(PPSimBase ppsim,
                     USS.USheet sheet,
                     PPSimCommon.SSLoc ssloc)
    {
        for (final USS.URow row : sheet.getRows()) {
            ++ssloc.row;
            PPSimAddPoint ap = new PPSimAddPoint(ppsim, ssloc, sheet, row);
            if (!TextUtility.textIsValid(ap.v_date))
                continue;
            // The same record can be added to two organizations, once through its cluster and once
            // through its first affiliation. A name missing from m_name2organizations is logged,
            // and the other lookup still runs.
            if (TextUtility.textIsValid(ap.v_cluster)) {
                PPSimOrganization org = ppsim.m_name2organizations.get(ap.v_cluster);
                if (org != null)
                    org.addAddPoint(ap);
                else
                    ppsim.addLog(PPSimCommon.PPSimOrganizationALL, PPSimCommon.LogType.ERROR, ssloc.setColumn("系"), "「" + ap.v_cluster + "」が見つかりません．");
            }
            if (TextUtility.textIsValid(ap.v_affiliation1)) {
                PPSimOrganization org = ppsim.m_name2organizations.get(ap.v_affiliation1);
                if (org != null)
                    org.addAddPoint(ap);
                else
                    ppsim.addLog(PPSimCommon.PPSimOrganizationALL, PPSimCommon.LogType.ERROR, ssloc.setColumn("所属1"), "「" + ap.v_affiliation1 + "」が見つかりません．");
            }
            // The column is reset to empty so the notice refers to the whole row.
            ap.printLog(ppsim, ssloc.setColumn(""));
        }
    }

    /**
     * Youth grants end after the person's youth vanish date. The earliest cause is kept: a stored
     * vanish date of 2021-03-31 is replaced by a youth date of 2020-03-31, but a later one is not.
     */
    boolean isAvailable(PPSimBase ppsim, PPSimPerson person, UDate date)
    {
        if (TextUtility.textIsValid(v_kind) && "若手".equals(v_kind)) {
            if (date.compareTo(person.v_youthVanishDate) > 0) {
                if (!TextUtility.textIsValid(v_vanishDate) || v_vanishDate.compareTo(person.v_youthVanishDate) > 0) {
                    v_vanishDate = person.v_youthVanishDate;
                    v_vanishReason = "若手消失日を越えた．";
                }
                return false;
            }
        }
        // After the youth check, the point-bank period check is applied through the overload
        // below.
        if (!isAvailable(ppsim, date))
            return false;
        if (TextUtility.textIsValid(v_bgn)) {
            // Once started, the grant needs the person to have stayed under the same conditions
            // since the start. If not, it vanishes the day before the given date, for example
            // 2022-03-31 for 2022-04-01.
            if (v_bgn.compareTo(date.getText()) <= 0) {
                if (!person.hasBeenEmployedSameConditionForIncentive(ppsim, new UDate(v_bgn), date)) {
                    UDate d = date.plusDays(-1);
                    if (!TextUtility.textIsValid(v_vanishDate) || v_vanishDate.compareTo(d.getText()) > 0) {
                        v_vanishDate = d.getText();
                        v_vanishReason = "所属又は職種が変化した．";
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only point-bank grants are limited to their period, and both ends count. With start
     * 2020-04-01 and end 2021-03-31, the date 2021-03-31 is available but 2021-04-01 is not. Every
     * other type is always available.
     */
    boolean isAvailable(PPSimBase ppsim, UDate date)
    {
        if (TextUtility.textIsValid(v_type) && "ポイントバンク".equals(v_type)) {
            if (TextUtility.textIsValid(v_bgn) && new UDate(v_bgn).compareTo(date) > 0)
                return false;
            else if (TextUtility.textIsValid(v_end) && new UDate(v_end).compareTo(date) < 0)
                return false;
        }
        return true;
    }

    /**
     * String concatenation turns a null field into the text "null". The term-end date and the
     * vanish fields are left out of this text.
     */
    void printLog(PPSimBase ppsim,
                  PPSimCommon.SSLoc ssloc)
    {
        StringBuilder mes = new StringBuilder();
        mes.append(v_date);
        mes.append(", " + v_affiliation1);
        mes.append(", " + v_cluster);
        mes.append(", " + v_type);
        mes.append(", " + v_pin);
        mes.append(", " + v_name);
        mes.append(", " + v_kind);
        mes.append(", " + v_bgn);
        mes.append(", " + v_end);
        mes.append(", " + v_point);
        mes.append(", " + v_note);
        ppsim.addLog(this, PPSimCommon.LogType.NOTICE, ssloc, mes);
    }

    /**
     * Builds the same comma-separated text as printLog, but returns it instead of logging it.
     */
    CharSequence createSummary(PPSimBase ppsim)
    {
        StringBuilder mes = new StringBuilder();
        mes.append(v_date);
        mes.append(", " + v_affiliation1);
        mes.append(", " + v_cluster);
        mes.append(", " + v_type);
        mes.append(", " + v_pin);
        mes.append(", " + v_name);
        mes.append(", " + v_kind);
        mes.append(", " + v_bgn);
        mes.append(", " + v_end);
        mes.append(", " + v_point);
        mes.append(", " + v_note);
        return mes;
    }

    /**
     * The column order is fixed, and the literal "付与P" marks the record kind.
     */
    @Override
    EdbDoc.Container createLogBody(final Map<UTLFId, PPSimPerson> m_persons)
    {
        EdbDoc.Container row = EdbDoc.createTableRow();
        row.add(TextUtility.textIsValid(v_date) ? EdbDoc.createCell(v_date) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_affiliation1) ? EdbDoc.createCell(v_affiliation1) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_cluster) ? EdbDoc.createCell(v_cluster) : EdbDoc.BlankCell);
        row.add(EdbDoc.createCell("付与P"));
        row.add(TextUtility.textIsValid(v_type) ? EdbDoc.createCell(v_type) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_pin) ? EdbDoc.createCell(v_pin) : EdbDoc.BlankCell);
        String name = v_name;
        // The personnel-DB name is appended when both names differ after textConversionOL
        // normalization, so mismatches between the sheet and the personnel data show in the row.
        if (TextUtility.textIsValid(v_pin)) {
            PPSimPerson ppsimPerson = m_persons.get(new PA.PersonnelCode(v_pin));
            if (ppsimPerson != null && TextUtility.textIsValid(ppsimPerson.v_name)
                && !TextUtility.textConversionOL(ppsimPerson.v_name , false).equals(TextUtility.textConversionOL(name, false)))
                name = name + "（人事DB: " + ppsimPerson.v_name + "）";
        }
        row.add(TextUtility.textIsValid(name) ? EdbDoc.createCell(name) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_kind) ? EdbDoc.createCell(v_kind) : EdbDoc.BlankCell);
        // Three blank cells fill columns this record has no value for, keeping later columns in
        // place.
        row.add(EdbDoc.BlankCell);
        row.add(EdbDoc.BlankCell);
        row.add(EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_bgn) ? EdbDoc.createCell(v_bgn) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_end) ? EdbDoc.createCell(v_end) : EdbDoc.BlankCell);
        // A point value of zero is shown as blank, so an explicit 0 looks the same as an unset
        // value.
        row.add((v_point != 0) ? EdbDoc.createCell(new EdbDoc.RealText(1, v_point)) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_toDate) ? EdbDoc.createCell(v_toDate) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_note) ? EdbDoc.createCell(v_note) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_vanishDate) ? EdbDoc.createCell(v_vanishDate) : EdbDoc.BlankCell);
        row.add(TextUtility.textIsValid(v_vanishReason) ? EdbDoc.createCell(v_vanishReason) : EdbDoc.BlankCell);
        return row;
    }
}
