package jp.ac.ixteria.edb;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ISSN;
import jp.ac.ixteria.edb.extdb.EdbExtDB_ISSN;
import jp.ac.ixteria.edb.tuple.Student;

import org.w3c.dom.Element;

/**
 * Datums are data of Tuple Cells.  
 * Each Datum contains three types of data, English, Japanese and Pronounce.
 * Each Datum may have children. In that case, the Datum is a parent one.
 * Each Datum belongs to a Tuple Cell.
 *  Query Specifications.
 *  (1) Language specific queries; search, caption.
 *  (2) Changing; english japanese pronounce eid date period 
 *      (date condition is enabled when parent is EdbTC(2).
 *  (3) Iteration.
 *  (4) XML;
 */
public class EdbDatum extends EdbList<EdbDatum> implements Iterable<EdbTC>, EdbXMLSpi, EdbEIDHolder, Cloneable {
	
	//	XML Tags.
	
	static final String AN_MAPTO = "mapto";
	static final String AN_READ = "read";
	static final String AN_ASSERT = "assert";
	static final String AN_DATE_FROM = "date.from";
	static final String AN_DATE_TO = "date.to";
	
	static final String EN_ENGLISH = "english";
	static final String EN_JAPANESE = "japanese";
	static final String EN_PRONOUNCE = "pronounce";
	
	private EdbTC myTC; // 親TC
	
	// home: table, column, tuple, tc.
	@Override final public void checkChangable() { if (myTC != null) myTC.checkChangable(); }
	
	/**
	 * Gets parent EdbTC.
	 * @return EdbTC.
	 */
	public EdbTC getParent() { return myTC; }
	
	protected int d_eid;
	protected String d_english;
	protected String d_japanese; 
	protected String d_pronounce;
	
	//	子供の TC.
	private EdbTC firstChild;
	
	/**
	 * Iterates children.
	 */
	@Override final public Iterator<EdbTC> iterator() { return new EdbListIterator<EdbTC>(firstChild); }
	
	final public Iterable<EdbDatum> iterable(String xn) { return EdbTC.beValidIterable(seek(xn)); }
	
	//	Read permission.
	public int getReadPermission() {
		// Zero means "not set here": the column permission is used next, then the tuple
		// permission.
		int p = getRead();
		if (p == 0) p = getColumn().getReadPermission();
		if (p == 0) p = getTuple().getReadPermission();
		return p;
	}
	private byte p_read;
	public int getRead() { return (int)p_read; }
	/**
	 * Values of 8 or more are ignored and the old permission is kept.
	 */
	public void setRead(int p) { if (p < 8) p_read = (byte)p; }
	
	//	期限.
	final static int date_always = 99999999;
	static final int MAX_CAP_RECURSE = 10;
	/**
	 * 0 and date_always mark an open start and an open end; makeXML writes a date attribute only
	 * when its value differs from these.
	 */
	private int date_from = 0, date_to = date_always; // 期限は閉区間であることにする。
	public EdbDate getDateFrom() { return new EdbDate(date_from); }
	public EdbDate getDateTo() { return new EdbDate(date_to); }
	public void setDateFromTo(int date1, int date2) {
		date1 = EdbDate.round(date1);
		date2 = EdbDate.round(date2);
		// The two dates are ordered, so arguments may be given in either order; the period is a
		// closed interval.
		if (date1 < date2) { date_from = date1; date_to = date2; }
		else { date_from = date2; date_to = date1; }
	}
	public void setDateFromTo(EdbDate date1, EdbDate date2) { setDateFromTo(date1.intValue(), date2.intValue()); }
	
	// ---------------------------------------------------- コンストラクタ.
	
	public EdbDatum(EdbTC parent) {
		myTC = parent;
		date_from = 0;
		date_to = date_always;
		p_read = 0;
	}
	
	//	EID only.
	public EdbDatum(EdbTC parent, EdbEID eid) { this(parent); set(eid, null, null, null); }
	//	text only.
	public EdbDatum(EdbTC parent, String en, String ja, String pr) { this(parent); set(EdbEID.NULL, en, ja, pr); }
	
	public EdbDatum(EdbTC parent, EdbEID eid, String en, String ja, String pr) { this(parent); set(eid, en, ja, pr); }
	
	/**
	 * Constructs an EDB-Datum from an XML.
	 */
	EdbDatum(EdbTC parent, Element node) {
		myTC = parent;
		
		d_eid = EdbXML.getAttribute(node, AN_MAPTO, 0);
		
		date_from = EdbXML.getAttribute(node, AN_DATE_FROM, 0);
		date_to = EdbXML.getAttribute(node, AN_DATE_TO, date_always);
		
		p_read = EdbXML.getPermission(node, AN_READ, (byte)0);
		
		String s_assert = EdbXML.getAttribute(node, AN_ASSERT, "");
		if ("nothing".equals(s_assert)) parent.setNothing(true);
		
		//	EID なら Datum のテキスト設定は遅延。
		if (!myTC.getType().getName().equals("EID") || EDB.EIDisValid(d_eid)) {
			d_english = EdbXML.getNodeText(EdbXML.getElementNode(node, EN_ENGLISH));
			if (!TextUtility.textIsValid(d_english)) d_english = null;
			d_japanese = EdbXML.getNodeText(EdbXML.getElementNode(node, EN_JAPANESE));
			if (!TextUtility.textIsValid(d_japanese)) d_japanese = null;
			d_pronounce = EdbXML.getNodeText(EdbXML.getElementNode(node, EN_PRONOUNCE));
			if (!TextUtility.textIsValid(d_pronounce)) d_pronounce = null;
		}
		
		//	All columns must be constructed here.
		//	コラムを列挙し、TupleCell を生成。タプルはすでに設定されているので、それを鎖に結合される。
		for (EdbColumn ci:myTC.getColumn()) {
			EdbTC tcc = new EdbTC(this, ci, node);
			if (tcc != null && !tcc.isEmpty()) {
				// Empty child cells are dropped, so a column with no data in the XML leaves no
				// child cell.
				firstChild = edbListConcatenate(tcc, firstChild);
			}
		}
		// Children are prepended while scanning columns and then reversed, so the final child
		// order follows the column order.
		firstChild = edbListReverse(firstChild);
		
	}
	
	/**
	 * Checks whether the datum has no data.
	 * @return <code>true</code>: the datum is empty.
	 */
	public boolean isEmpty() {
		// A valid EID makes the datum non-empty even when it has no text and no children.
		if (EDB.EIDisValid(d_eid)) return false; // 対応先があれば、非空。NULL_EID (0) はNG.
		if (TextUtility.textIsValid(d_english)) return false;
		if (TextUtility.textIsValid(d_japanese)) return false;
		if (TextUtility.textIsValid(d_pronounce)) return false;
		
		//	しかし、子供がいたら?
		for (EdbTC tc:this) if (!tc.isEmpty()) return false;
		
		return true; // ここまで外れていなければ、空。
	}
	
	public static boolean isEmpty(EdbDatum d) { return d == null || d.isEmpty(); }
	
	
	//	Similar to isEmpty(), but do not interpret a bit complicatedly,
	//	so avoid some trouble that may happen when calls isEmpty() in Tuple/Datum constructor/initializer.
	public boolean isUsable() {
		if (EDB.EIDisValid(d_eid)) return true;
		if (EnglishIsUsable()) return true;
		if (JapaneseIsUsable()) return true;
		if (PronounceIsUsable()) return true;
		
		//	しかし、子供がいたら?
		if (firstChild != null) return true;
		
		return false; // ここまで外れていなければ、空。
	}
	public static boolean isUsable(EdbDatum d) { return d != null && d.isUsable(); }
	
	// ---------------------------------------------------- XML用情報.
	
	@Override
	public String getXN() { return myTC.getColumn().getXN(); }
	@Override
	public boolean equalsXN(String xn) {
		// The given XML name is normalized against the tuple cell's parent before the comparison.
		return getXN().equals(EDB.normalizeXN((EdbXMLSpi)myTC.getParent(), xn));
	}
	
	// ---------------------------------------------------- 項目と型.
	
	/** Gets the EDB-Column. */
	public EdbColumn getColumn() { return myTC.getColumn(); }
	
	public EdbType getType() { return myTC.getType(); }
	
	public String getTypeName() { return myTC.getTypeName(); }

	// ---------------------------------------------------- EIDと言語別テキスト.
	
	/** Gets the value of EID. */
	@Override public EdbEID eid() { return new EdbEID(d_eid); }
	
	public String getEnglish() { if (d_english == null) return ""; else return d_english; }
	public String getJapanese() { if (d_japanese == null) return ""; else return d_japanese; }
	public String getPronounce() { if (d_pronounce == null) return ""; else return d_pronounce; }
	
	//	枠幅では切り詰め、「1行」の (\r\n) は削除されたテキストを得る。
	public String getUsableEnglish() { return TextUtility.textGetUsable(d_english); }
	public String getUsableJapanese() { return TextUtility.textGetUsable(d_japanese); }
	public String getUsablePronounce() { return TextUtility.textGetUsable(d_pronounce); }
	
	public boolean set(EdbEID eid, String en, String ja, String pr) {
		checkChangable();
		
		// The previous values are saved so that a value rejected by the type check leaves the
		// datum unchanged.
		int s_eid = d_eid;
		String s_en = d_english, s_ja = d_japanese, s_pr = d_pronounce;
		
		EDB edb = getEDB();
		
		// An invalid EID is stored as the NULL EID.
		if (!eid.isValid()) eid = EdbEID.NULL;
		// Invalid text becomes an empty string before conversion, so the text fields hold empty
		// strings, not null, after set.
		en = TextUtility.textIsValid(en) ? edb.textConversion(en) : "";
		ja = TextUtility.textIsValid(ja) ? edb.textConversion(ja) : "";
		pr = TextUtility.textIsValid(pr) ? edb.textConversion(pr) : "";
		
		d_eid = eid.get(); // 対応先EID設定
		d_english = edb.textToEnglish(TextUtility.textToOneLine(en));
		d_japanese = edb.textToJapanese(TextUtility.textToOneLine(ja));
		d_pronounce = edb.textToPronounce(TextUtility.textToOneLine(pr));
		
		//	Type 入力補正
		getType().modifyDatum(this);
		
		//	Type 入力確認
		if (getType().checkDatum(this)) return true; // 妥当である
		
		//	基に戻す。
		d_eid = s_eid;
		d_english = s_en;
		d_japanese = s_ja;
		d_pronounce = s_pr;
		
		return false;
	}
	
	public boolean EnglishIsValid() { return TextUtility.textIsValid(d_english); }
	public boolean JapaneseIsValid() { return TextUtility.textIsValid(d_japanese); }
	public boolean PronounceIsValid() { return TextUtility.textIsValid(d_pronounce); }
	
	public boolean EnglishIsUsable() { return TextUtility.textIsUsable(d_english); }
	public boolean JapaneseIsUsable() { return TextUtility.textIsUsable(d_japanese); }
	public boolean PronounceIsUsable() { return TextUtility.textIsUsable(d_pronounce); }
	
	public EdbDate getDate() { return new EdbDate(getEnglish()); }
	
	public EdbDate2 getDate2() {
		
		EdbDate[] d = { new EdbDate(0), new EdbDate(date_always) };
		
		if (TextUtility.textIsValid(getEnglish())) {
			// The English text holds up to two space-separated dates; for "20200401 20210331", the
			// first word is the start and the second the end. A missing part keeps an open bound.
			String[] ss = getEnglish().split(" ");
			if (ss.length >= 1) d[0] = new EdbDate(ss[0]);
			if (ss.length >= 2) d[1] = new EdbDate(ss[1]);
		}
		
		return new EdbDate2(d[0], d[1]);
	}
	
	public int getInteger() { return TextUtility.textToInteger(getEnglish()); }
	
	public double getReal() { return TextUtility.textToReal(getEnglish()); }
	
	public String[] getText2() {
		
		String[] ss = { "", "" };
		
		if (TextUtility.textIsValid(getEnglish())) {
			//	一つの空白で分割できればする。
			String s = getEnglish();
			int idx = getEnglish().indexOf(" ");
			// Without a space both halves hold the whole text; otherwise the text is split at the
			// first space only, so "a b c" gives "a" and "b c".
			if (idx < 0) { ss[0] = ss[1] = s; }
			else {
				ss[0] = s.substring(0, idx);
				ss[1] = s.substring(idx + 1);
			}
		}
		
		return ss;
	}
	
	// ---------------------------------------------------- 子要素.
	
	/** Gets all children as an array. */
	public EdbTC[] getChildrenArray() {
		if (!hasChildren()) return new EdbTC[0];
		return edbListToArray(firstChild, new EdbTC[0]);
	}
	
	public boolean hasChildren() { return firstChild != null; }
	
	// ---------------------------------------------------- XMLを作る.
	
	@Override public StringBuilder makeXML() { return makeXML(0); }
	
	@Override public StringBuilder makeCompletedXML() { return makeXML(2); }
	
	@Override public StringBuilder makeXML(int mode) {
		
		// An empty datum writes nothing at all, not even an empty element.
		if (isEmpty()) return new StringBuilder();
		
		StringBuilder content = new StringBuilder();
		
		// Element text is written only when there is no valid EID and the type is not "EID", or in
		// completion mode; completion writes the target's caption text in place of the stored
		// strings.
		if (!eidIsValid() && !myTC.getType().getName().equals("EID") || EdbXML.isCompletion(mode)) {
			if (eidIsValid()) {
				EdbCaption cap = getEDB().getCaption(eid());
				content.append(EdbXML.makeStringElement(EN_ENGLISH, mode, cap.main_en));
				content.append(EdbXML.makeStringElement(EN_JAPANESE, mode, cap.main_ja));
				content.append(EdbXML.makeStringElement(EN_PRONOUNCE, mode, cap.main_pr));
			}else {
				content.append(EdbXML.makeStringElement(EN_ENGLISH, mode, d_english));
				content.append(EdbXML.makeStringElement(EN_JAPANESE, mode, d_japanese));
				content.append(EdbXML.makeStringElement(EN_PRONOUNCE, mode, d_pronounce));
			}
		}
		
		for (EdbTC tc:this) content.append(tc.makeXML(mode));
		
		StringBuilder attr = new StringBuilder();
		if (EDB.EIDisValid(d_eid)) attr.append(" ").append(AN_MAPTO).append("=\"").append(d_eid).append("\"");
		if (date_from > 0) attr.append(" ").append(AN_DATE_FROM).append("=\"").append(EdbDate.toString(date_from)).append("\"");
		if (date_to < date_always) attr.append(" ").append(AN_DATE_TO).append("=\"").append(EdbDate.toString(date_to)).append("\"");
		if (p_read != 0) attr.append(" ").append(AN_READ).append("=\"").append(EdbPermission.getXMLString(p_read, false)).append("\"");
		
		return EdbXML.makeEncloseNodeWithAttribute(myTC.ci.xmlname, mode, attr, content);
	}
	
	// ---------------------------------------------------- 便利、そのほか.
	
	/** Gets the EDB. */
	public EDB getEDB() { return myTC.getEDB(); }
	/** Gets the parent Tuple. */
	public EdbTuple getTuple() { return myTC.getTuple(); }
	/** Gets the Table. */
	public EdbTable getTable() { return myTC.getTuple().getTable(); }
	
	/**
	 * Duplicates the Datum.
	 * @param parent parent EdbTC.
	 * @return Datum
	 */
	public EdbDatum duplicate(EdbTC parent) {
		
		EdbDatum datum = null;
		try {
			datum = (EdbDatum)this.clone();
		}catch (CloneNotSupportedException ex) {
			getEDB().trace(ex);
		}
		
		if (datum == null) return null;
		
		// The copy is attached to the given parent cell, not to the parent of this datum.
		datum.myTC = parent;
		
		//	子供 TupleCell を複製する。
		datum.next = null;
		datum.firstChild = null;
		for (EdbTC tc:this) {
			datum.firstChild = edbListConcatenate(tc.duplicate(datum), datum.firstChild);
		}
		// Children were prepended during duplication; reversing restores the source order.
		datum.firstChild = edbListReverse(datum.firstChild);
		
		return datum;
	}
	
	//	渡された lis は、再帰的な要求に必要なものだけ渡されるので、一般的な通知は行わない。
	private String makeCaption(EdbPhantomListener lis, int mode, int recurse) {
		
		String cap = "";
		// Recursion depth runs out at zero and the result is an empty caption; the public
		// overloads start at MAX_CAP_RECURSE.
		if (recurse <= 0) return cap;
		
		if (EDB.EIDisValid(d_eid)) {
			if (lis != null) { // Phantomを生成して取得
				EdbObject obj = getEDB().getPhantom(new EdbEID(d_eid), lis);
				// With a listener the target may not be loaded yet: no object gives the bracketed
				// EID, and a non-tuple object gives a loading marker.
				if (obj == null) return "[" + d_eid + "]";
				if (!obj.isTuple()) return "(loading...)";
				//	Phantom Tuple の場合もGARDになる可能性があるが、それはチェックせず呼び出し。
				EdbTuple tuple = (EdbTuple)obj;
				cap = tuple.makeCaption(mode, lis);
				// Unless bit 8 of mode is set, the caption of the referenced tuple is enclosed in
				// square brackets.
				if ((mode & 8) == 0) cap = "[" + cap + "]";
			}else { // タプルがあれば。
				EdbTuple tuple = getEDB().getTuple(new EdbEID(d_eid));
				if (tuple != null) {
					cap = tuple.makeCaption(mode);
					if ((mode & 8) == 0) cap = "[" + cap + "]";
				}else cap = "[" + d_eid + "]";
			}
			return cap;
		}
		
		//	EID 無しなら、テキスト。
		if (TextUtility.textIsValid(d_japanese)) return d_japanese;
		if (TextUtility.textIsValid(d_pronounce)) return d_pronounce;
		return d_english;
	}
	
	/**
	 * Makes the caption of the Datum.
	 * The caption does not contain the subcaption and does not output any errors.
	 * @param mode see {@link "EdbCaption.MODE_"}.
	 * @param lis listener; set <code>null</code> if not used.
	 * @return String
	 */
	public String makeCaption(int mode, EdbPhantomListener lis) { return makeCaption(lis, mode, MAX_CAP_RECURSE); }
	/**
	 * Makes the caption of the Datum.
	 * The caption does not contain the subcaption and does not output any errors.
	 * @param lis listener; set <code>null</code> if not used.
	 * @return String
	 */
	public String makeCaption(EdbPhantomListener lis) { return makeCaption(lis, 0, MAX_CAP_RECURSE); }
	/**
	 * Makes the caption of the Datum without any errors.
	 * @param mode see {@link "EdbCaption.MODE_"}.
	 * @return String
	 */
	public String makeCaption(int mode) { return makeCaption(null, mode, MAX_CAP_RECURSE); }
	/**
	 * Makes the caption of the Datum without any errors.
	 * @return String
	 */
	public String makeCaption() { return makeCaption(null, 0, MAX_CAP_RECURSE); }
	
	EdbCaption getCaption(int mode, EdbPhantomListener lis, int recurse) {
		
		EdbCaption cap = new EdbCaption(mode);
		if (recurse <= 0) return cap;
		
		if (EDB.EIDisValid(d_eid)) {
			// The target caption is built with one less recursion level, so a chain of references
			// stops after MAX_CAP_RECURSE steps.
			EdbCaption scap = getEDB().getCaption(new EdbEID(d_eid), mode, lis, recurse - 1);
			if (!scap.mainIsEmpty()) {
				if ((mode & 8) == 0) {
					cap.concatenate("[" + scap.getMainEnglish() + "]", "[" + scap.getMainJapanese() + "]", scap.getMainPronounce());
				}else cap.concatenate(scap.getMainEnglish(), scap.getMainJapanese(), scap.getMainPronounce());
				//	それが絶対ではない場合(EIDにより写像された先の状態は different: (EDB.caption.guid.complete != eid.complete)、フラグを降ろす。
				cap.complete = cap.complete && scap.complete;
			}
		}else {
			//	まず、Datum 自身。
			cap.concatenate(d_english, d_japanese, d_pronounce);
			//	TC 付属のキャプションに関しては、追加しない。const.
			//	下付き要素
			for (EdbTC tc:this)
				switch (tc.ci.caption) {
				// Caption kind 1 adds the child cell to the main caption; kind 2 adds it as a
				// subcaption only when bit 1 of mode is set, and clears the low two mode bits for
				// the child. Person tuples join parts with a space, others with a slash.
				case 1:
					cap.concatenate(getTuple().isPerson() ? " " : "/", tc.getCaption(mode, lis));
					break;
				case 2:
					if ((mode & 1) != 0) {
						cap.concatenateSub(getTuple().isPerson() ? " " : "/", tc.getCaption(mode & ~3, lis));
					}
					break;
				}
		}
		
		return cap;
	}
	
	public EdbCaption getCaption(int mode, EdbPhantomListener lis) { return getCaption(mode, lis, MAX_CAP_RECURSE); }
	public EdbCaption getCaption(EdbPhantomListener lis) { return getCaption( 0, lis, MAX_CAP_RECURSE); }
	public EdbCaption getCaption(int mode) { return getCaption(mode, null, MAX_CAP_RECURSE); }
	public EdbCaption getCaption() { return getCaption(0, null, MAX_CAP_RECURSE); }
	
	/**
	 * Gets the long caption of the Datum.
	 * @param lis listener; set <code>null</code> if not used.
	 * @return String
	 */
	public String makeLongCaption(EdbPhantomListener lis) {
		
		if (EDB.EIDisValid(d_eid)) {
			if (lis != null) { // タプルのPhantomを生成して取得。
				EdbObject obj = getEDB().getPhantom(new EdbEID(d_eid), lis);
				if (obj == null) return "[" + d_eid + "]";
				if (!obj.isTuple()) return "(loading...)";
				//	Phantom Tuple の場合も (GARBAGE?) それはチェックせず呼び出し。
				EdbTuple tuple = (EdbTuple)obj;
				return tuple.makeLongCaption(lis);
			}else {
				EdbTuple tuple = getEDB().getTuple(new EdbEID(d_eid)); // タプルがあれば。
				if (tuple != null) return tuple.makeLongCaption();
				//	無ければ「invalid ID」的な表記。
				return "[" + d_eid + "]";
			}
		}
		
		//	EID 無しなら、テキスト。
		if (TextUtility.textIsValid(d_japanese)) return d_japanese;
		if (TextUtility.textIsValid(d_pronounce)) return d_pronounce;
		return d_english;
	}
	
	/**
	 * Makes the long caption of the Datum; see <code>makeLongCaption(EdbPhantomListener lis)</code>.
	 * @return String
	 */
	public String makeLongCaption() { return makeLongCaption(null); }
	
	public MLText getMLName() {
		EdbCaption cap = getCaption(8);
		return new MLText(cap.getMainJapanese(), cap.getMainEnglish());
	}
	
	//	(!)-チェック済み: 対応先が無ければ、XML名がpredicateにマッチすることが必須。
	//	継承によってこれが利用できるクラス: UC, Tuple, Datum.
	public EdbTC seek(String xn) { return getTuple().seek(this, xn); }
	
	/**
	 * Appends a TC into the Datum.
	 * <code>firstChild</code> should be replaced by the concatenated list.
	 * @param tc EdbTC.
	 * @return <code>true</code>: appended.
	 */
	public boolean append(EdbTC tc) {
		checkChangable();
		if (tc == null) return false;
		// The parent field is set directly here; other code sets it with tc.setParent.
		tc.parent = this; //	外部からは tc.setParent
		// A cell that is already a child is removed first, so appending moves it to the end
		// instead of linking it twice.
		if (edbListContains(firstChild, tc)) firstChild = edbListRemove(firstChild, tc);
		firstChild = edbListConcatenate(firstChild, tc);
		return true;
	}
	
	/** Removes all TCs. */
	public boolean removeAll() {
		checkChangable();
		firstChild = null;
		return true; //	常に削除有り。
	}
	
	/**
	 * Removes a TC.
	 * @param tc EdbTC.
	 * @return <code>true</code>: removed.
	 */
	public boolean remove(EdbTC tc) {
		checkChangable();
		// Removing from a datum with no children always returns false.
		if (firstChild == null) return false;
		if (edbListContains(firstChild, tc)) {
			firstChild = edbListRemove(firstChild, tc);
			return true;
		}
		return false;
	}
	
	/** Is the datum mapped? */
	public boolean isMapped() { return myTC.isMapped(); }
	
	//	日付の処理。
	//	HasPeriod と同様だが、親情報、すなわち Tuple や Tuple下 TC にも期限があれば、それも考慮に入れて判断する。
	//	d は、ごく小さい幅で判定する呼び出しもあるので、int渡し。
	public boolean inPeriod(int d) {
		// The date must lie inside this datum's period and inside every enclosing period: the
		// parent datum if there is one, otherwise the tuple.
		if (!EdbDate.isInner(d, date_from, date_to)) return false; // 自分の枠に合わなければ、駄目。
		// A datum with no parent cell is checked against its own period only.
		if (myTC == null) return true; // 親が無い場合は、問題なし。
		EdbDatum p;
		if ((p = myTC.getParentDatum()) != null) return p.inPeriod(d); // 親がいれば、親に任せる。
		return getTuple().inPeriod(d); // 親が無ければ Tupleが判定。
	}
	public boolean inPeriod(EdbDate d) { //fixme 全般に引数の型として EdbDate は敬遠。基本的に数値で受け取る。
		if (!d.isInner(date_from, date_to)) return false; // 自分の枠に合わなければ、駄目。
		if (myTC == null) return true; // 親が無い場合は、問題なし。
		EdbDatum p;
		if ((p = myTC.getParentDatum()) != null) return p.inPeriod(d); // 親がいれば、親に任せる。
		return getTuple().inPeriod(d); // 親が無ければ Tupleが判定。
	}
	public boolean overlapPeriod(int f, int t) {
		if (!EdbDate.isOverlap(f, t, date_from, date_to)) return false; // 自分の枠に合わなければ、駄目。
		if (myTC == null) return true; // 親が無い場合は、問題なし。
		EdbDatum p;
		if ((p = myTC.getParentDatum()) != null) return p.overlapPeriod(f, t); // 親がいれば、親に任せる。
		return getTuple().overlapPeriod(f, t); // 親が無ければ Tupleが判定。
	}
	public boolean overlapPeriod(EdbDate f, EdbDate t) { //fixme ↑同上
		return overlapPeriod(f.intValue(), t.intValue());
	}
	public boolean overlapPeriod(EdbDate2 p) {
		return overlapPeriod(p.getDateFrom().intValue(), p.getDateTo().intValue());
	}
	
	public EdbDate2 getAvailablePeriod() { return getAvailablePeriod((EdbDate2)null); }
	public EdbDate2 getAvailablePeriod(EdbDate2 period) {
		// The returned period is the intersection of the given period with this datum's period and
		// each enclosing period up to the tuple.
		if (period == null) period = new EdbDate2(getDateFrom(), getDateTo());
		else period = period.intersection(new EdbDate2(getDateFrom(), getDateTo()));
		if (myTC == null) return period;
		EdbDatum p;
		if ((p = myTC.getParentDatum()) != null) return p.getAvailablePeriod(period);
		return getTuple().getAvailablePeriod(period);
	}
	
	public boolean atPresent() { return inPeriod(getEDB().presentDate); }
	private boolean inFuture(int d) {
		// A date after this datum's period is not in the future; at the top level, the tuple
		// base's period is checked the same way.
		if (EdbDate.isPast(d, date_from, date_to)) return false; //fixme 境界的。
		if (myTC == null) return true;
		EdbDatum p;
		if ((p = myTC.getParentDatum()) != null) return p.inFuture(d);
		EdbBase base = getTuple().getBase();
		if (EdbDate.isPast(d, base.getDateFrom().intValue(), base.getDateTo().intValue())) return false;
		return true;
	}
	public boolean atFuture() {
		// A datum that is valid today counts as present, not future.
		if (atPresent()) return false; //fixme 境界的。今日中は必ず在る日付扱い。
		return inFuture(getEDB().presentDate);
	}
	
	public String getPrimaryText() {
		// Usable text is preferred in English, Japanese, pronunciation order; null when none is
		// usable.
		if (EnglishIsUsable()) return getUsableEnglish();
		if (JapaneseIsUsable()) return getUsableJapanese();
		if (PronounceIsUsable()) return getUsablePronounce();
		return null;
	}
	
	public EdbUsage getUsage() { return getParent().getUsage(); }
	
	//	Permissions.
	public int getWritePermission() { return myTC.getWritePermission(); }
	public int getDeletePermission() { return myTC.getDeletePermission(); }
	
	
	public void removeUnchangable()  {
		List<EdbTC> remove_tcs = new ArrayList<EdbTC>();
		for (EdbTC tc:this) {
			if (tc.isChangable()) {
				tc.removeUnchangable();
			}else {
				remove_tcs.add(tc);
			}
		}
		// Cells are removed after the loop so the child list is not changed while it is being
		// iterated.
		for (EdbTC tc:remove_tcs) remove(tc);
	}
	
	//	キャプションが無いのでリストの記事に色をつけるため。
	public Color getColor(EdbPhantomListener lis) {
		
		if (!eidIsValid()) {
			// Without an EID, only an EXTID column that holds an ISSN in its English text gets a
			// color, taken from the ISSN external database handler; all other cases give null.
			if (myTC.getType().getName().equals("EXTID")) {
				switch (getColumn().getXN()) {
				case "article.magazine.issn": // 記事からの「外部ID」経由参照。
				case "magazine.issn":
				case "magazine.eissn":
					if (EnglishIsUsable()) {
						String txt = getUsableEnglish(); // 欧語優先。
						if (TextUtility.textIsISSN(txt)) {
							return ((EdbExtDB_ISSN)getColumn().getExtDBHandler()).getColor(getTuple().createPhantom(), new ISSN(txt), lis);
						}
					}
					break;
				}
			}
			return null;
		}
		
		//	対応先があるなら、その色。
		if (lis != null) { // タプルのPhantomを生成して取得。
			EdbObject obj = getEDB().getPhantom(new EdbEID(d_eid), lis);
			// A target that is missing or not yet loaded as a tuple gives no color.
			if (obj == null || !obj.isTuple()) return null;
			//	Phantom Tuple の場合も (GARBAGE?) それはチェックせず。
			return ((EdbTuple)obj).getColor(lis);
		}else {
			//	タプルがなければ色なし。
			EdbTuple tuple = getEDB().getTuple(new EdbEID(d_eid));
			if (tuple == null) return null;
			return tuple.getColor(lis);
		}
	}
	
	//	Student 判定。
	public boolean isStudent() { return Student.datumIsStudent(this); }
}
