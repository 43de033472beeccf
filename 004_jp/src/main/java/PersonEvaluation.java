/*
 * Holds one person's evaluation data for one period. The two initialize methods load class-wide,
 * per-year tables of course questionnaire results and student evaluation results from UTLF files.
 * Those tables must be filled before getESValue() or getGASRValue() copies the person's entries
 * into the instance. Instances are cached in persontable by EID and period, and can be rebuilt
 * from the EID/From/To dictionary that makePersonDict writes. getMonthes trims each year to the
 * person's period, and createDetailInHTML turns that into one table row.
 */
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.ESValue;
import jp.ac.ixteria.db.databook.GASRValue;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.WorksPage;

/**
 * 個人の評価値
 */
public class PersonEvaluation extends Evaluation implements Cloneable {
	/**当該個人の EID*/
	int eid;
	/**当該個人の授業アンケート結果*/
	ESValue[] myESV = null;
	/**当該個人の学生評価結果*/
	GASRValue[] myGASR = null;
	/**論文情報・講演情報が未取得なら false、そうでなければ true*/
	boolean gotten = false;

	String getDir0() { return "person"; }

	@Override
	String getID() { return ""+subject.eid(); }

	/**年度ごとの(全学の)授業アンケート結果の平均値*/
	static ESValue[] esAverage = new ESValue[YEARs];
	/**年度ごとの授業アンケート結果のカタログ*/
	static EdbCatalogue[] ca_esv = new EdbCatalogue[YEARs];
	/**年度ごとの学生評価結果のカタログ*/
	static EdbCatalogue[] ca_gasr = new EdbCatalogue[YEARs];

	static {
		// Catalogues exist for every year from the start, so a lookup in a year that was never
		// loaded finds no entry instead of failing.
		for(int y=0; y<YEARs; y++) {
			ca_esv[y] = new EdbCatalogue();
			ca_gasr[y] = new EdbCatalogue();
		}
	}

	/**授業アンケート結果の初期化
	   @param edb EDB のインタフェース
	   @param year 西暦年度
	   @param file 授業アンケート結果の List.utlf
	   @return 初期化に失敗したなら false*/
	public static boolean initializeEvalSheet(EDB edb, int year, File file) {
		int num = 0;
		// The index is the year's offset from the first evaluated year. A year outside the range
		// throws ArrayIndexOutOfBoundsException, which is not caught here.
		final int y = year-EdbOE.YEAR[0];
		try {
			System.err.println(file);
			UTLF es = new UTLF(file);
			esAverage[y] = new ESValue(EdbEID.NULL,null);
			for(UDict dict: es.getObjectList(UDict.class)) {
				int eid = (int) dict.getInteger("EID", 0);
				ESValue esv = new ESValue(new EdbEID(eid), dict);
				// Only the first row for an EID is kept in the catalogue. Every row, duplicates
				// included, still adds to the seven category sums and to num.
				if(!ca_esv[y].contains(eid))
					ca_esv[y].add(eid, esv);
				for(int c=0; c<7; c++)
					esAverage[y].values[c] += esv.values[c];
				num++;
			}
		} catch(UTLFException ex) {
			System.err.println(ex);
			return false;
		} catch(IOException ex) {
			System.err.println(ex);
			return false;
		}
		// Sums become means by dividing by the row count: totals of 8.0 over 2 rows give 4.0. With
		// no rows the division is 0/0, so each mean is NaN.
		for(int c=0; c<7; c++)
			esAverage[y].values[c] /= (double) num;
		return true;
	}
	/**学生評価結果の初期化
	   @param edb EDB のインタフェース
	   @param year 西暦年度
	   @param file 学生評価結果の List.utlf
	   @return 初期化に失敗したなら false*/
	public static boolean initializeGASR(EDB edb, int year, File file) {
		final int y = year-EdbOE.YEAR[0];
		try {
			System.err.println(file);
			UTLF gasr = new UTLF(file);
			for(UDict dict: gasr.getObjectList(UDict.class)) {
				int eid = 0;
				double v = 0.0;
				String kind = "";
				// The EID is read from the nested path 個人/EID. Rows without it are skipped.
				UObject uo = dict.getNodeObject(new UPath("個人","EID"));
				if(uo == null) continue;
				eid = TextUtility.textToInteger(uo.getText());
				GASRValue gv = new GASRValue(eid, dict);
				// A repeated EID is merged into the first stored value with weight 1.0, not
				// replaced.
				if(!ca_gasr[y].contains(eid)) {
					ca_gasr[y].add(eid, gv);
				} else {
					((GASRValue) ca_gasr[y].lookup(eid)).addValues(gv, 1.0);
				}
			}
		} catch(UTLFException ex) {
			System.err.println(ex);
			return false;
		} catch(IOException ex) {
			System.err.println(ex);
			return false;
		}
		return true;
	}
	/**コンストラクタ*/
	private PersonEvaluation(EDB ec, EdbPerson p, EdbDate2 peri) {
		super(ec, p);
		// The primitive EID is kept for catalogue lookups and for makePersonDict.
		eid = p.eid().get();
		period = peri.duplicate();
		resetWorks();
	}
	/**当該個人の授業アンケート結果を取得する (既に取得済みなら何もしない)*/
	void getESValue() {
		// Runs only once: after the first call myESV is non-null, so tables loaded later are not
		// picked up. For each year it tries the person's own EID first. If that finds nothing, it
		// tries each EID from subject.getExpand in order and keeps the first hit.
		if(myESV == null) {
			myESV = new ESValue[YEARs];
			for(int y=0; y<YEARs; y++) {
				myESV[y] = (ESValue) ca_esv[y].lookup(eid);
				if(myESV[y] == null) {
					for(EdbEID e: subject.getExpand()) {
						myESV[y] = (ESValue) ca_esv[y].lookup(e);
						if(myESV[y] != null) break;
					}
				}
			}
		}
	}
	/**当該個人の学生評価結果を取得する (既に取得済みなら何もしない)*/
	void getGASRValue() {
		// Uses the same lookup order and one-time caching as getESValue(), applied to the student
		// evaluation tables.
		if(myGASR == null) {
			myGASR = new GASRValue[YEARs];
			for(int y=0; y<YEARs; y++) {
				myGASR[y] = (GASRValue) ca_gasr[y].lookup(eid);
				if(myGASR[y] == null) {
					for(EdbEID e: subject.getExpand()) {
						myGASR[y] = (GASRValue) ca_gasr[y].lookup(e);
						if(myGASR[y] != null) break;
					}
				}
			}
		}
	}

	/**EID と期間をキーとする PersonEvaluation の表*/
	static Map<String,PersonEvaluation> persontable = Collections.synchronizedMap(new HashMap<String,PersonEvaluation>());
	/**個人の PersonEvaluation の生成・取得
	   @param ec EDB のインタフェース
	   @param eid 当該個人の EID
	   @param period 対象期間
	   @return eid に対応する PersonEvaluation*/
	static PersonEvaluation create(EDB ec, EdbEID eid, EdbDate2 period) {
		// An unknown person gives null. The key joins the EID with both period dates. The same
		// person over another period gets a separate instance, while an equal key returns the
		// cached one.
		EdbPerson p = ec.getPerson(eid);
		if(p == null) return null;
		String key = ""+p.eid()+":"+period.getDateFrom()+":"+period.getDateTo();
		PersonEvaluation pe = persontable.get(key);
		if(pe != null) return pe;
		pe = new PersonEvaluation(ec, p, period);
		persontable.put(key,pe);
		return pe;
	}
	/**UDict から個人の PersonEvaluation の生成・取得
	   @param ec EDB のインタフェース
	   @param dict EID を含む UDict
	   @return dict に対応する PersonEvaluation*/
	static PersonEvaluation create(EDB ec, UDict dict) {
		try {
			int eid = (int) dict.getInteger("EID", 0);
			// An EID of 0 or a missing EID means no person. A missing From or To defaults to 0 or
			// 99999999.
			if(eid == 0) return null;
			final int f = (int) dict.getInteger("From", 0);
			final int t = (int) dict.getInteger("To", 99999999);
			return create(ec, new EdbEID(eid), new EdbDate2(f,t));
		} catch(UTLFException ex) {
			System.err.println(ex);
			return null;
		}
	}
	/**自分自身の UDict を作成*/
	UDict makePersonDict() {
		// Writes exactly the keys that create(EDB, UDict) reads, so the dictionary recreates the
		// same cache key.
		UDict dict = new UDict();
		dict.putNodeObject("EID", new UInteger(eid));
		dict.putNodeObject("From", new UInteger(period.getDateFrom().intValue()));
		dict.putNodeObject("To", new UInteger(period.getDateTo().intValue()));
		return dict;
	}
	/**対象個人の所属期間を考慮した月数を取得する
	   @param y 年度の添字
	   @return その年度における所属期間の月数*/
	double getMonthes(int y) {
		// Year y runs from April of EdbOE.YEAR[y] to March of the next year, and is then narrowed
		// to the person's period on both ends.
		EdbDate ff = new EdbDate(EdbOE.YEAR[y], 4, 0);
		EdbDate tt = new EdbDate(EdbOE.YEAR[y]+1, 3, 99);
		if(ff.compareTo(period.getDateFrom()) < 0)
			ff = period.getDateFrom();
		if(tt.compareTo(period.getDateTo()) > 0)
			tt = period.getDateTo();
		double monthes = 0.0;
		// Months are counted inclusively as 12 × year difference + end month − start month + 1,
		// with each month clamped into 1..12. A full year gives 12 + 3 − 4 + 1 = 12. A period
		// starting in October of that year gives 12 + 3 − 10 + 1 = 6.
		monthes = (tt.year()-ff.year()) * 12.0;
		double m = tt.month();
		if(m <= 0.0) m = 1.0;
		if(m >= 12.0) m = 12.0;
		monthes += m;
		m = ff.month();
		if(m <= 0.0) m = 1.0;
		if(m >= 12.0) m = 12.0;
		monthes -= m;
		monthes += 1.0;
		// A period that misses the year entirely can give a negative count, which is reported as
		// 0.
		if(monthes < 0.0) monthes = 0.0;
		return monthes;
	}
	/**当該個人の授業アンケート結果
	   @param y 年度の添字
	   @param c カテゴリ (総合なら 0)
	   @return 対応する授業アンケート結果*/
	double getESValue(int y, int c) {
		// Requires getESValue() to have run first; otherwise myESV is null and this throws
		// NullPointerException. A year with no result counts as 0.0.
		return myESV[y]==null ? 0.0 : myESV[y].getValue(c);
	}
	/**当該個人の授業アンケート結果
	   @param y 年度の添字
	   @return 対応する授業アンケート結果*/
	ESValue getESValue(int y) { return myESV[y]; }
	/**年度によっては授業アンケート結果を持っていない場合もあるのでその確認
	   @param y 年度の添字
	   @return 対応する授業アンケートの結果を持っていれば真*/
	boolean hasESValue(int y) { return myESV[y] != null; }
	/**当該個人の学生評価結果
	   @param y 年度の添字
	   @return 対応する学生評価 (GASR) の結果*/
	GASRValue getGASRValue(int y) { return myGASR[y]; }
	/**当該個人の論文情報・講演情報を取得する (既に取得済みなら何もしない)*/
	void requestWorks() {
		// gotten becomes true only in classifyWorks, so works are requested again until
		// classification has happened. A person missing from the database is left untouched.
		if(gotten) return;
		EdbPerson p = edb.getPerson(new EdbEID(eid));
		if(p == null) return;
		super.requestWorks(period);
	}
	/**論文・講演を、種別情報を基に分類する*/
	@Override
	void classifyWorks() {
		super.classifyWorks();
		gotten = true;
	}
	/**y 年度の 5 月 1 日時点で EID 10349 の学位を持っていれば真*/
	boolean hasDoctoralDegree(int y) {
		EdbPerson p = edb.getPerson(new EdbEID(eid));
		if(p == null) return false;
		if(p.getDegree(new EdbDate(EdbOE.YEAR[y],5,1)).equals(10349))
			return true;
		return false;
	}
	/**自分の詳細情報の表の行を作成する*/
	EdbDoc.Content createDetailInHTML(WorksPage page, Evaluation oe, int y) {
		// Returns null, meaning no row, when the person is unknown or has no months in year y.
		EdbPerson p = edb.getPerson(new EdbEID(eid));
		if(p == null) return null;
		double m = getMonthes(y);
		if(m <= 0.0) return null;
		EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Center);
		// The link label is the EID itself, because a null label falls back to the EID text.
		row.add(EdbDoc.createCell(Misc.createLinkToEDB(new EdbEID(eid), null)));
		row.add(EdbDoc.createCell(page.createContent(new EdbEID(eid))));
		EdbEID e = EdbEID.NULL;
		{
			EdbDoc.Container cell = EdbDoc.createCell();
			// The title and degree cells are added even when empty, so every row keeps the same
			// column count.
			if((e = p.getTitle()).isValid())
				cell.add(page.createContent(edb.getTuple(e), "@.name"));
			row.add(cell);
		}
		{
			EdbDoc.Container cell = EdbDoc.createCell();
			if((e = p.getDegree(new EdbDate(EdbOE.YEAR[y],5,1))).isValid())
				cell.add(page.createContent(e));
			row.add(cell);
		}
		// A date cell is filled, in red, only when the person's period starts after or ends before
		// the period of oe. Otherwise the cell is blank.
		if(period.getDateFrom().compareTo(oe.period.getDateFrom()) <= 0)
			row.add(EdbDoc.BlankCell);
		else
			row.add(EdbDoc.createCell(period.getDateFrom().toADYMString()).fgc("red"));
		if(period.getDateTo().compareTo(oe.period.getDateTo()) >= 0)
			row.add(EdbDoc.BlankCell);
		else
			row.add(EdbDoc.createCell(period.getDateTo().toADYMString()).fgc("red"));
		// A month count below a full 12 is shown in red.
		if(m < 12.0)
			row.add(EdbDoc.createCell(new EdbDoc.RealText(1,m)).fgc("red"));
		else
			row.add(EdbDoc.createCell(new EdbDoc.RealText(1,m)));
		return row;
	}
}
