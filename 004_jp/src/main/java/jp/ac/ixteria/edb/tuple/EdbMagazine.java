/*
 * Wraps a magazine tuple: it reads the print and electronic ISSNs, follows successor links, and
 * looks up a SNIP and an impact factor for each year through the ISSN external database.
 * getISSNSet gathers the valid ISSNs and drives both lookup loops and getColor. Each year's value
 * and its source text are cached in maps that are created lazily under the instance lock. A year
 * that has been looked up once is not queried again, even when the result was the -1 miss. The
 * static block registers the "magazine" XN with the tuple module registry when the class loads.
 */
package jp.ac.ixteria.edb.tuple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbPhantomListener;
import jp.ac.ixteria.edb.EdbTable;
import jp.ac.ixteria.edb.EdbTupleSpi;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;

import org.w3c.dom.Element;

/**
 * 雑誌の組情報を保持するクラス．
 *
 */
public class EdbMagazine extends EdbTupleSpi {
	/** このクラスのXN */
	public static final String TUPLE_SPI_XML_XN = "magazine";

	/////////////////////////////////////////////////
	// コンストラクタ
	/////////////////////////////////////////////////

	/** XMLの要素からの構築を行うコンストラクタ．
	 * コンストラクタはEDBを構築する場合，テーブルからTuple要素がXMLに入力されて構築される時などに用いられる．
	 * @param ec データベース
	 * @param root 要素
	 */
	public EdbMagazine(EDB ec, Element root) {
		super(ec, root);
	}

	/** テーブルからの構築を行うコンストラクタ．
	 * コンストラクタはEDBを構築する時などに用いられる．
	 * @param ec データベース
	 * @param table テーブル
	 */
	public EdbMagazine(EDB ec, EdbTable table) {
		super(ec, table);
	}

    /** 新たな雑誌データを作成する．
     * @param ec データベース
     */
	public static EdbMagazine createTuple(EDB ec) {
		return new EdbMagazine(ec, ec.getTable(TUPLE_SPI_XML_XN));
	}

	///////////////////////////////////////////////////////////
	// 利便メソッドズ
	///////////////////////////////////////////////////////////

    /** この雑誌のISSNを得る．ただし，もし，印刷版のISSNが得られたらそれを返し，もし
     * 印刷版のISSNが得られなかったなら，電子版のISSNが得られたらそれを返す．
     * さらにもし，電子版のISSNすら得られなかったら，null を返す．
     * @return 得られたISSN, or null
     */
	public ISSN getISSN() {
		// The print ISSN wins when it passes Logistics.isValid; otherwise the electronic ISSN is
		// returned, and that may be null.
		ISSN issn = getPISSN();
		if (Logistics.isValid(issn)) return issn;
		return getEISSN();
	}

    /** この雑誌の印刷版ISSNを得る．
     * @return 得られたISSN, or null
     */
	public ISSN getPISSN() {
		mapping();
		// The first available "@.issn" datum is normalized and checked by the ISSN handler; if
		// that yields no valid text, the method returns null.
		String txt = modifyAndCheckLogisticsId(
				getFirstAvailableDatum("@.issn"),ISSN.issnHandler);
		if (TextUtility.textIsValid(txt)) return new ISSN(txt);
		return null;
	}
	
    /** この雑誌の電子版ISSNを得る．
     * @return 得られたISSN, or null
     */
	public ISSN getEISSN() {
		mapping();
		String txt = modifyAndCheckLogisticsId(
				getFirstAvailableDatum("@.eissn"),ISSN.issnHandler);
		if (TextUtility.textIsValid(txt)) return new ISSN(txt);
		return null;
	}

    /** この雑誌のISSNをSetとして得る．印刷版，電子版が存在する場合はそのどちらも含む．
     * @return 得られたISSNの集合
     */
	public Set<ISSN> getISSNSet() {
		// A HashSet merges a print and an electronic ISSN that are equal, and the set is empty
		// when neither is valid.
		HashSet<ISSN> s_issn = new HashSet<ISSN>();
		ISSN p = getPISSN(); if (Logistics.isValid(p)) s_issn.add(p);
		ISSN e = getEISSN(); if (Logistics.isValid(e)) s_issn.add(e);
		return s_issn;
	}
	
    /** この雑誌の継続する雑誌を得る．
     * @return 得られた雑誌の組のリスト
     */
	public List<EdbMagazine> getSuccessors() {
		mapping();
		List<EdbMagazine> list = new ArrayList<>();
		for (EdbDatum datum : iterable("@.successor")) {
			// Successors without a valid EID are skipped, and so are those the EDB cannot resolve
			// to a magazine tuple.
			if (!datum.eidIsValid()) continue;
			EdbMagazine mag = edb.getTuple(EdbMagazine.class, datum);
			if (mag != null) list.add(mag);
		}
		return list;
	}
	
	/** 　得られたSNIP値のキャッシュ */
	private Map<Integer,Double> m_snip = null;
	/** 　得られたSNIP値の出典 */
	private Map<Integer,String> m_snip_source = null;

	/** 　この雑誌のSNIPを得る．
	 * @param year 年
	 * @param log 得られたSNIPの情報の出典
	 * @return 得られたSNIP，得られなかった場合は -1
	 */
	public double lookupSNIP(int year, StringBuilder log) {
		// Both maps are created together under the lock, so the source map exists whenever the
		// value map does.
		synchronized (this) {
			if (m_snip == null) {
				m_snip = Collections.synchronizedMap(new HashMap<>());
				m_snip_source = Collections.synchronizedMap(new HashMap<>());
			}
		}
		// log receives the stored source only when this year is already cached.
		if (log != null && m_snip_source.containsKey(year)) log.append(m_snip_source.get(year));
		if (m_snip.containsKey(year)) return m_snip.get(year);
		double snip = -1.0;
		EdbExtDB_ISSN issnCtxt = new EdbExtDB_ISSN(getEDB());
		String src = "";
		// Keeps the highest value across the ISSNs and the source text of the ISSN that gave it.
		// For example, print 1.2 and electronic 1.5 give 1.5 with the electronic source. With no
		// ISSNs, or with no result above -1, the method returns -1 and an empty source.
		for (ISSN issn : getISSNSet()) {
			if (Logistics.isValid(issn)) {
				StringBuilder l = new StringBuilder();
				double s = issnCtxt.lookupSNIP(issn,year,l);
				if (snip < s) {
					src = l.toString();
					snip = s;
				}
			}
		}
		// A -1 miss is cached too, so later calls for this year skip the external lookup.
		m_snip_source.put(year,src); m_snip.put(year, snip);
		return snip;
	}

	/** 　この雑誌のSNIPを得る．
	 * @param year 年
	 * @return 得られたSNIP，得られなかった場合は -1
	 */
	public double lookupSNIP(int year) {
		// The fresh builder receives the source text, which is then dropped.
		return lookupSNIP(year,new StringBuilder());
	}

	/** この雑誌のインパクトファクタのキャッシュ */
	private Map<Integer,Double> m_if = null;
	/** この雑誌のインパクトファクタの出典 */
	private Map<Integer,String> m_if_source = null;

	/** この雑誌のインパクトファクタを得る．
	 * @param year 年
	 * @param log 得られたインパクトファクタの出典
	 * @return 得られたインパクトファクタ，得られなかった場合は -1
	 */
	public double lookupImpactFactor(int year, StringBuilder log) {
		synchronized (this) {
			if (m_if == null) {
				m_if = Collections.synchronizedMap(new HashMap<>());
				m_if_source = Collections.synchronizedMap(new HashMap<>());
			}
		}
		if (log != null && m_if_source.containsKey(year)) log.append(m_if_source.get(year));
		if (m_if.containsKey(year)) return m_if.get(year);
		// Same highest-value selection as the SNIP lookup; -1 remains when no ISSN gives a higher
		// value.
		double impatfactor = -1.0;
		EdbExtDB_ISSN issnCtxt = new EdbExtDB_ISSN(getEDB());
		String src = "";
		for (ISSN issn : getISSNSet()) {
			if (Logistics.isValid(issn)) {
				StringBuilder l = new StringBuilder();
				double s = issnCtxt.lookupImpactFactor(issn,year,l);
				if (impatfactor < s) {
					src = l.toString();
					impatfactor = s;
				}
			}
		}
		// Caches the result, including a -1 miss, together with its source.
		m_if_source.put(year,src); m_if.put(year, impatfactor);
		return impatfactor;
	}

	/** この雑誌のインパクトファクタを得る．
	 * @param year 年
	 * @return 得られたインパクトファクタ，得られなかった場合は -1
	 */
	public double lookupImpactFactor(int year) {
		return lookupImpactFactor(year,new StringBuilder());
	}

	/** このクラスをXMLのTupleSpiクラストークンから利用できるようにするため
	 * このクラスのXMLでのXNとクラスの関係登録する。 */
	static {
		// Registers the "magazine" XN so that XML tuple tokens resolve to this class.
		registerTupleSpiModule(TUPLE_SPI_XML_XN, EdbMagazine.class);
	}

	/** 色を取得．
	 * @param lis リスナ
	 * @return 色
	 */
	@Override
	public Color getColor(EdbPhantomListener lis) {
		EdbExtDB_ISSN issnCtxt = new EdbExtDB_ISSN(getEDB());
		// Sums the RGB of each valid ISSN's color. One ISSN returns its color unchanged, alpha
		// included. Two are averaged: for example, red (1,0,0) and blue (0,0,1) give (0.5,0,0.5).
		// With no valid ISSN the result is white.
		float rgb[] = { 0f, 0f, 0f };
		int n = 0;
		Color color = Color.WHITE;
		for (ISSN issn : getISSNSet()) {
			if (!Logistics.isValid(issn)) continue;
			color = issnCtxt.getColor(createPhantom(),issn,lis);
			float c[] = color.getRGBComponents(null);
			for (int i = 0; i < 3; i++) rgb[i] += c[i];
			++n;
		}
		if (n > 1) 
			color = new Color(rgb[0] / n, rgb[1] / n, rgb[2] / n);
		return color;
	}
}
