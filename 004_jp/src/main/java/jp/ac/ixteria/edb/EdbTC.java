/*
 * Holds the values of one named column of a tuple as a singly linked chain of EdbDatum objects
 * that starts at firstDatum. The component itself can be chained through the inherited next link.
 * The package constructor fills the chain from XML child elements. add, remove and removeAll edit
 * it, and each of them first asks the parent through checkChangable. duplicate copies it under a
 * new parent. Read paths walk the chain with the iterator: date-based lookups, caption and string
 * builders, and XML output that honours the mapped and nothing flags. The tuple, the EDB and the
 * mapping status are all looked up through the parent, which may be a tuple or a datum, and the
 * permission getters fall back from column settings to tuple settings.
 */
package jp.ac.ixteria.edb;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.tuple.EdbPerson;

import org.w3c.dom.Element;

/**
 * {@link EdbTuple}が要素に持つデータクラス(Tuple Component)．
 * <p>
 * このクラスはEdbTupleが持つ要素（{@link EdbDatum}）を1つの名前(XN)で保持する複合クラスです．
 * 多値属性の場合，{@link EdbDatum}のリストを持っています．
 * </p>
 * @see EdbDatum
 */
public class EdbTC
    extends EdbList<EdbTC>
    implements Iterable<EdbDatum>, EdbXMLSpi, Cloneable {

    /**
     * このタプルコンポーネントの親となるクラスを指定します．
     * <p>
     * 多くの場合{@link EdbTuple}ですが，{@link EdbDatum}の場合もあります．
     * </p>
     */
    protected EdbXMLSpi parent;

    /**
     * このタプルコンポーネントが持っているデータの列情報を指定します．
     */
    protected EdbColumn ci;

    /**
     * このタプルコンポーネントが持つデータのリストのトップを指定します．
     */
    protected EdbDatum firstDatum;

    /**
     * このタプルコンポーネントがマップされているかを示すフラグです．
     */
    protected boolean mapped;

    /**
     * 値がないことを保証するフラグです．
     */
    private boolean nothing;

    /**
     * このクラスがnothingプロパティ（値がないこと）を保持するか返します．
     * @return nothing(値がないこと)を保持するか
     */
    public boolean getNothing(){ return nothing; }

    /**
     * このクラスの保持データリストのイテレータを返します．
     * @return このクラスの保持データリストIterator
     */
    @Override
    final public Iterator<EdbDatum> iterator(){ return new EdbListIterator<>(firstDatum); }

    /**
     * 引数tcがnullの場合に空のイテレータとして機能するEdbTC(Iterable)を返します．
     * @param tc タプルコンポーネント
     * @return EdbTCのIterable
     */
    final static Iterable<EdbDatum> beValidIterable(EdbTC tc){
        // A null component becomes an iterable over an empty chain, so callers can use a for-each
        // loop without a null check.
        return (tc != null) ? tc : new EdbListIterable<EdbDatum>(null);
    }

    /**
     * このタプルコンポーネントの保持データを変更して良いか，親に評価させます．
     */
    @Override
    final public void checkChangable(){
        // With no parent there is nothing to ask and the check passes silently; otherwise the
        // parent makes the decision, including any exception it raises.
        if(parent != null) parent.checkChangable();
    }

    /**
     * このタプルコンポーネントが所属する親のクラスを返します．
     * @return タプルコンポーネントが所属する親のクラス
     */
    public Object getParent(){ return parent; }

    /**
     * このタプルコンポーネントの親がデータ({@link EdbDatum})の場合，そのデータを返します．
     * @return 親のデータ，親がEdbDatumでない場合null
     * @see #getTuple() 
     */
    public EdbDatum getParentDatum(){ return (parent instanceof EdbDatum) ? (EdbDatum)parent : null; }

    /**
     * このタプルコンポーネントの列を返します．
     * @return このタプルコンポーネントの列
     */
    public EdbColumn getColumn(){ return ci; }

    /**
     * このタプルコンポーネントが保持するデータリストの配列を返します．
     * @return タプルコンポーネントが保持するデータリストの配列
     */
    public EdbDatum[] getDatumArray(){
        // An empty chain gives a new zero-length array rather than null.
        if(firstDatum == null) return new EdbDatum[0];
        return edbListToArray(firstDatum, new EdbDatum[0]);
    }

    /**
     * 指定したタプルコンポーネントのデータリストの配列を返します．
     * @param tc タプルコンポーネント
     * @return {@link EdbTC#getDatumArray()}
     */
    public static EdbDatum[] getDatumArray(EdbTC tc){
        // A null component is handled like an empty one and gives a zero-length array.
        return (tc != null) ? tc.getDatumArray() : new EdbDatum[0];
    }

    /**
     * このタプルコンポーネントがデータリストを持っている場合trueを返します．
     * @return データリストを持っている場合true
     */
    public boolean hasDatum(){ return firstDatum != null; }

    /**
     * このタプルコンポーネントが保持するデータリストのトップを返します．
     * @return タプルコンポーネントが保持するデータリストのトップ
     */
    public EdbDatum getFirstDatum(){ return firstDatum; }

    /**
     * 指定したタプルコンポーネントの最初のデータを返します．
     * @param tc タプルコンポーネント
     * @return {@link EdbTC#getFirstDatum()}
     */
    public static EdbDatum getFirstDatum(EdbTC tc){ return (tc != null) ? tc.getFirstDatum() : null; }

    /**
     * このタプルコンポーネントの保持するデータリストのうち最初にEIDが割り当てられている{@link EdbDatum}のEIDを返します．
     * @return タプルコンポーネントの保持するデータリストのうち最初にEIDが割り当てられているEdbDatumのEID
     */
     public EdbEID getFirstValidEID() {
        if(firstDatum == null) return EdbEID.NULL;
        // Scans in chain order and returns the first valid EID; if no datum has one, the NULL
        // constant is returned.
        for(EdbDatum datum: this) if(datum.eidIsValid()) return datum.eid();
        return EdbEID.NULL;
    }

    /**
     * 指定したタプルコンポーネントの保持するデータのうち最初にEIDが割り当てられている{@link EdbDatum}のEIDを返します．
     * @param tc タプルコンポーネント
     * @return タプルコンポーネントの保持するデータリストのうち最初にEIDが割り当てられているEdbDatumのEID
     */
    public static EdbEID getFirstValidEID(EdbTC tc){
        // A null component gives EdbEID.NULL, the same result as a component with no valid EID.
        return (tc != null) ? tc.getFirstValidEID() : EdbEID.NULL;
    }

    /**
     * このタプルコンポーネントのXMLで使用される列名を返します．
     * @return このタプルコンポーネントのXMLで使用される列名
     */
    @Override
    public String getXN(){ return ci.getXN(); }

    /**
     * このタプルコンポーネントのXMLで使用される列名と，指定した列名が一致するか評価します．
     * @param name 列名
     * @return このタプルコンポーネントのXMLで使用される列名と指定した列名が一致する場合true
     */
    @Override
    public boolean equalsXN(String name){
        // The caller's name is normalised against the parent before comparison, so a raw name can
        // still match the column's XN; ci must be non-null because getXN reads it.
        return getXN().equals(EDB.normalizeXN(parent, name));
    }

    /**
     * このタプルコンポーネントの列の型を返します．
     * @return このタプルコンポーネントの列の型
     */
    public EdbType getType(){ return ci.getType(); }

    /**
     * このタプルコンポーネントの列の型名を返します．
     * @return 列の型名
     */
    public String getTypeName(){ return ci.getTypeName(); }

    /**
     * このタプルコンポーネントがマップされているか返します．
     * 親がデータの場合は親の状態を返します．
     * @return マップされている場合true
     */
    public boolean isMapped(){
        // A component nested under a datum has no mapping of its own and reports the datum's
        // status; the local mapped flag is used only for other parents.
        if(parent instanceof EdbDatum) return ((EdbDatum)parent).isMapped();
        return mapped;
    }

    /**
     * 値がないことのフラグを設定します．
     * @param value 値がないことを保証する場合true
     */
    public void setNothing(boolean value) { nothing=value; }

    /**
     * 新しいタプルコンポーネントを作成します．
     * @param parent このタプルコンポーネントの親
     * @param ci このタプルコンポーネントで保持するデータ列の指定
     */
     public EdbTC(EdbXMLSpi parent, EdbColumn ci){
        this.parent = parent;
        this.ci = ci;
    }

    /**
     * XML要素から新しいタプルコンポーネントを作成します．
     * @param parent このタプルコンポーネントの親
     * @param ci このタプルコンポーネントで保持するデータ列の指定
     * @param xml XML要素
     */
    EdbTC(EdbXMLSpi parent, EdbColumn ci, Element xml){
		// Each child element named by the column's XML name becomes a datum, and data whose
		// isEmpty is true are dropped.
		this.parent = parent;
		this.ci = ci;
        for(Element node: EdbXML.getElementNodeList(xml,ci.xmlname)){
			EdbDatum datum = new EdbDatum(this, node);
			// Each kept datum is passed as the first argument of the concatenation, ahead of the
			// chain built so far.
			if(datum != null) if(!datum.isEmpty()) firstDatum = edbListConcatenate(datum,firstDatum);
		}
		// Since every datum was placed in front, a single reversal at the end gives document
		// order; for example, elements A, B, C build C, B, A, which reverses to A, B, C.
		firstDatum = edbListReverse(firstDatum);
	}

    /**
     * このタプルコンポーネントが持つ{@link EdbDatum}が空の場合trueを返します．
     * @return このタプルコンポーネントが持つEdbDatumが空の場合true
     */
    public boolean isEmpty(){
        // Any non-empty datum makes the component non-empty; failing that, the nothing flag also
        // counts as content, so only a chain of empty data without the flag is empty.
        for(EdbDatum datum: this) if(!datum.isEmpty()) return false;
        if(nothing) return false;
        return true;
    }

    /**
     * 指定したタプルコンポーネントのデータが持つEdbDatumが空の場合trueを返します．
     * @param tc タプルコンポーネント
     * @return 指定したタプルコンポーネントのデータが持つEdbDatumが空の場合true
     */
     public static boolean isEmpty(EdbTC tc){
        // A null component counts as empty.
        return (tc == null) ? true : tc.isEmpty();
    }

    /**
     * このタプルコンポーネントが持つデータが有効な場合trueを返します．
     * @return このタプルコンポーネントが持つデータが有効な場合true
     */
    public boolean isUsable(){
        // Returns true as soon as one datum is usable; an empty chain gives false.
        for(EdbDatum datum: this) if(datum.isUsable()) return true;
        return false;
    }

    /**
     * 指定したタプルコンポーネントのデータが有効な場合trueを返します．
     * @param tc タプルコンポーネント
     * @return 指定したタプルコンポーネントのデータが有効な場合true
     */
     public static boolean isUsable(EdbTC tc){
        // A null component gives false, which is the opposite default from isEmpty(EdbTC).
        return (tc == null) ? false : tc.isUsable();
    }

    /**
     * このタプルコンポーネントの値をXML形式で取得します．
     * @param opc オプションコード(defined in EdbXML)
     * @return 属性値のXML要素文字列
     */
    @Override
    public StringBuilder makeXML(int opc){
        // Output is produced when the option code asks for completion or when the component is not
        // mapped; a mapped component without completion yields an empty builder.
        if(EdbXML.isCompletion(opc) || !mapped){
            StringBuilder xml = new StringBuilder();
            for(EdbDatum datum: this) xml.append(datum.makeXML(opc));
            // Only when no datum wrote anything and nothing is set is an element named after the
            // XN emitted, carrying the attribute assert="nothing", so an explicit absence is
            // recorded instead of the column being left out.
            if(xml.length() == 0 && nothing){
                StringBuilder prop = new StringBuilder();
                prop.append(" ").append("assert").append("=\"").append("nothing").append("\"");
                xml.append(EdbXML.makeEncloseNodeWithAttribute(getXN(), opc, prop, null));
            }
           return xml;
        }
        return new StringBuilder();
    }

    /**
     * このタプルコンポーネントの値をXML形式で取得します．
     * @return このタプルコンポーネントの値のXML要素文字列
     */
    @Override
    public StringBuilder makeXML(){ return makeXML(0); }

    /**
     * このタプルコンポーネントのデータの値を補完済みXML形式で取得します．
     * @return このタプルコンポーネントの値の補完済みXML要素文字列
     */
    @Override
    public StringBuilder makeCompletedXML(){ return makeXML(2); }

    /**
     * このタプルコンポーネントの所属するEDBを取得します．
     * @return このタプルコンポーネントの所属するEDB
     */
    public EDB getEDB(){
        // Resolves the EDB through the parent: directly from a tuple, or through a datum; any
        // other parent, or no parent, gives null.
        if(parent == null) return null;
        if(parent instanceof EdbTuple) return ((EdbTuple)parent).getEDB();
        if(parent instanceof EdbDatum) return ((EdbDatum)parent).getEDB();
        return null;
    }

    /**
     * このタプルコンポーネントの所属するテーブルを返します．
     * @return このタプルコンポーネントの所属するテーブル
     */
    public EdbTable getTable(){ return getTuple().getTable(); }

    /**
     * このタプルコンポーネントの所属するタプルを返します．
     * @return このタプルコンポーネントの所属するタプル
     */
    public EdbTuple getTuple(){
        // getTable, getUsage, the permission getters and isChangable use this result without a
        // null check, so they need a tuple parent or a datum parent.
        if(parent == null) return null;
        if(parent instanceof EdbTuple) return (EdbTuple)parent;
        if(parent instanceof EdbDatum) return ((EdbDatum)parent).getTuple();
        return null;
    }

    /**
     * このタプルコンポーネントの複製を作成します．
     * @param parent 複製先の親
     * @return このタプルコンポーネントの複製
     */
    public EdbTC duplicate(EdbXMLSpi parent){
        EdbTC tc = null;
        try{
            // clone gives a field-by-field copy that shares ci and the flags; the fields that tie
            // the copy to this instance are reset below.
            tc = (EdbTC)clone();
        }catch(CloneNotSupportedException ex){
            getEDB().trace(ex);
        }
        if(tc == null) return null;
        // The copy gets the new parent and is cut off from any chain this component sits in, and
        // firstDatum is cleared so the copy does not share this datum chain.
        tc.parent = parent;
        tc.next = null;
        tc.firstDatum = null;
        // Each datum is duplicated with the copy as its parent, placed in front and then reversed,
        // so the copy keeps the original order.
        for(EdbDatum datum: this) tc.firstDatum = edbListConcatenate(datum.duplicate(tc),tc.firstDatum);
        tc.firstDatum = edbListReverse(tc.firstDatum);
		return tc;
    }

    /**
     * 属性値のうち今日時点で有効な最初の属性値を返します．
     * 該当するデータがない場合は最初の属性値を返します．
     * @return 今日時点で有効な最初の属性値，存在しない場合最初の属性値，データがない場合null
     */
    public EdbDatum getPrimaryDatum(){
        // Falls back to the first datum when none is current, so it returns null only for an empty
        // chain, unlike getPrimaryDatumAt.
        if(firstDatum == null) return null;
        for(EdbDatum datum: this) if(datum.atPresent()) return datum;
        return getFirstDatum();
    }

    /**
     * 指定した日時に有効な最初の属性値を返します．
     * 該当するデータがない場合nullを返します．
     * @param date 日時
     * @return date時点で有効な最初の属性値，存在しない場合null
     */
    public EdbDatum getPrimaryDatumAt(EdbDate date){
        if(firstDatum == null) return null;
        // inPeriod decides whether a datum is valid at the date, and the first match in chain
        // order wins.
        for(EdbDatum datum: this) if(datum.inPeriod(date)) return datum;
        return null;
    }

    /**
     * 本日時点で有効な最初の属性値を返します．
     * 該当するデータがない場合nullを返します．
     * @return 今日時点で有効な最初の属性値，存在しない場合null
     */
    public EdbDatum getPrimaryDatumAtPresent(){ return getPrimaryDatumAt(new EdbDate(getEDB().presentDate)); }

    /**
     * このタプルコンポーネントで保持するデータリストの配列を返します．
     * @return タプルコンポーネントが保持するデータリストの配列
     * @see #getPrimaryDatum() 
     */
    public EdbDatum[] getData(){
        if(firstDatum == null) return new EdbDatum[0];
        return edbListToArray(firstDatum, new EdbDatum[0]);
    }

    /**
     * このタプルコンポーネントのデータリストの複数あるデータのうち，指定の日時に有効なデータの配列を返します．
     * @param date 日時
     * @return このタプルコンポーネントで保持する複数あるデータのうちdate時点で有効なデータの配列
     */
    public EdbDatum[] getDataAt(EdbDate date){
        if(firstDatum == null) return new EdbDatum[0];
        // Allocates a scratch array as long as the whole chain, fills it with matches, then copies
        // out just the first n; with three data where the first and third are in period, n is 2
        // and a two-element array is returned.
        EdbDatum[] temp = new EdbDatum[edbListSize(firstDatum)];
        int n = 0;
        for(EdbDatum datum: this) if(datum.inPeriod(date)) temp[n++] = datum;
        // No match gives a fresh empty array rather than null.
        if(n == 0) return new EdbDatum[0];
        EdbDatum[] data = new EdbDatum[n];
        System.arraycopy(temp, 0, data, 0, n);
        return data;
    }

    /**
     * このタプルコンポーネントのデータリストの複数あるデータのうち，本日時点で有効なデータの配列を返します．
     * @return このタプルコンポーネントで保持する複数あるデータのうち本日時点で有効なデータの配列
     */
    public EdbDatum[] getDataAtPresent(){ return getDataAt(new EdbDate(getEDB().presentDate)); }

    /**
     * このタプルコンポーネントのデータが，指定したコレクション上にあるものかつ本日時点で有効な場合trueを返します．
     * @param eids EIDコレクション
     * @return 指定したEIDコレクション上にあるものかつ本日時点で有効データを保持する場合true
     */
    public boolean isReferenced(Collection<EdbEID> eids){
        if(firstDatum == null) return false;
        // Only current data with a valid EID are looked up in eids, so eids must be non-null once
        // such a datum is reached; an empty chain or no match gives false.
        for(EdbDatum datum: this){
            if(datum.atPresent()){
                if(!datum.eidIsValid()) continue;
                if(eids.contains(datum.eid())) return true;
            }
        }
        return false;
    }

    /**
     * 本日時点で有効なこのタプルコンポーネントの単独のキャプション文字列を返します．
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return 本日時点で有効なこのタプルコンポーネントの単独のキャプション文字列
     */
    public String makeCaption(EdbPhantomListener lis){
        String cap = "";
        // Nothing is produced unless the column's caption setting is 1; makeLongCaption handles
        // setting 2.
        if(ci.caption == 1){
            for(EdbDatum datum: this){
                // The first non-empty caption is taken from any datum regardless of date; once cap
                // has text, later data are skipped unless current. Pieces are joined with "/", and
                // an alias column stops after the first piece. Example: a past datum P followed by
                // current data Q and R gives "P/Q/R", or just "P" when alias is set.
                if(TextUtility.textIsValid(cap)) if(!datum.atPresent()) continue;
                String s = datum.makeCaption(lis);
                if(TextUtility.textIsValid(s)){
                    if(TextUtility.textIsValid(cap)) cap = cap+"/";
                    cap = cap+s;
                    if(ci.alias) break;
                }
            }
        }
        return cap;
    }

    /**
     * 本日時点で有効なこのタプルコンポーネントの単独のキャプション文字列を返します．
     * @return 本日時点で有効なこのタプルコンポーネントの単独のキャプション文字列
     */
    public String makeCaption(){ return makeCaption(null); }

    /**
     * 本日時点で有効なこのタプルコンポーネントの長いキャプション文字列を返します．
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return 本日時点で有効な長いキャプション文字列，ない場合は空文字列
     */
    public String makeLongCaption(EdbPhantomListener lis){
        String cap = "";
        // Walks the chain the same way as makeCaption, but only for columns whose caption setting
        // is 2.
        if(ci.caption == 2){
            for(EdbDatum datum: this){
                if(TextUtility.textIsValid(cap)) if(!datum.atPresent()) continue;
                String s = datum.makeCaption(lis);
                if(TextUtility.textIsValid(s)){
                    if(TextUtility.textIsValid(cap)) cap = cap+"/";
                    cap = cap+s;
                    if(ci.alias) break;
                }
            }
        }
        return cap;
    }

    /**
     * 本日時点で有効なこのタプルコンポーネントの長いキャプション文字列を返します．
     * @return 本日時点で有効な長いキャプション文字列，ない場合は空文字列
     */
    public String makeLongCaption(){ return makeLongCaption(null); }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを返します．
     * 本日時点で有効なものがない場合は全データから作成します．
     * @param mode キャプションの生成モード
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return このタプルコンポーネントのキャプション
     */
    public EdbCaption getCaption(int mode, EdbPhantomListener lis){
        EdbCaption cap = new EdbCaption(mode);
        // The first pass uses only current data and concatenates each datum's caption built in the
        // child mode; an alias column stops once the main part has content.
        for(EdbDatum datum: this){
            if(!datum.atPresent()) continue;
            EdbCaption item = datum.getCaption(cap.childMode(), lis);
            cap.concatenate(item);
            if(!cap.mainIsEmpty()) if(ci.alias) break;
        }
        // If no current datum supplied a main part, a second pass over all data runs and appends
        // to the same caption object, so parts gathered in the first pass are kept.
        if(cap.mainIsEmpty()){
            for(EdbDatum datum: this){
                EdbCaption item = datum.getCaption(cap.childMode(), lis);
                cap.concatenate(item);
                if(!cap.mainIsEmpty()) if(ci.alias) break;
            }
        }
        return cap;
    }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを返します．
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return このタプルコンポーネントのキャプション
     */
    public EdbCaption getCaption(EdbPhantomListener lis){ return getCaption(0, lis); }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを返します．
     * @param mode キャプションの生成モード
     * @return このタプルコンポーネントのキャプション
     */
    public EdbCaption getCaption(int mode){ return getCaption(mode, null); }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを返します．
     * @return このタプルコンポーネントのキャプション
     */
    public EdbCaption getCaption(){ return getCaption(0,null); }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを名前として返します．
     * @param mode キャプションの生成モード
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return キャプションの主要部分の日本語・英語名
     */
    public MLText getMLName(int mode, EdbPhantomListener lis){
        EdbCaption cap = getCaption(mode, lis);
        // Keeps only the main Japanese and English parts of the caption.
        return new MLText(cap.getMainJapanese(), cap.getMainEnglish());
    }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを名前として返します．
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return キャプションの主要部分の日本語・英語名
     */
    public MLText getMLName(EdbPhantomListener lis){ return getMLName(0, lis); }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを名前として返します．
     * @param mode キャプションの生成モード
     * @return キャプションの主要部分の日本語・英語名
     */
    public MLText getMLName(int mode){ return getMLName(mode, null); }

    /**
     * 本日時点で有効なこのタプルコンポーネントの最良のキャプションを名前として返します．
     * @return キャプションの主要部分の日本語・英語名
     */
    public MLText getMLName(){ return getMLName(null); }

    /**
     * このタプルコンポーネントの文字列を返します．
     * 最初のキャプション以降は本日時点で有効なデータのみが対象です．
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return このタプルコンポーネントの文字列
     * @see #makeCaption(jp.ac.ixteria.edb.EdbPhantomListener) 
     */
    public String toString(EdbPhantomListener lis){
        StringBuilder cap = new StringBuilder();
        // Unlike makeCaption, this ignores the column's caption setting, and an alias column
        // breaks after the first datum even when that datum's caption is empty; in that case the
        // result is an empty string.
        for(EdbDatum datum: this){
            if(TextUtility.textIsValid(cap)) if(!datum.atPresent()) continue;
            String s = datum.makeCaption(lis);
            if(TextUtility.textIsValid(s)){
                if(TextUtility.textIsValid(cap)) cap.append("/");
                cap.append(s);
            }
            if(ci.alias) break;
        }
        return cap.toString();
    }

    /**
     * このタプルコンポーネントの文字列を返します．
     * @return このタプルコンポーネントの文字列
     * @see #makeCaption(jp.ac.ixteria.edb.EdbPhantomListener) 
     */
    @Override
    public String toString(){ return toString(null); }

    /**
     * mappedフラグを解除します．
     */
    public void importMap(){ mapped = false; }

    /**
     * このタプルコンポーネントからdatum{@link EdbDatum}を削除します．
     * @param datum 削除するデータ
     * @return 成功した場合true
     */
    public boolean remove(EdbDatum datum){
        // The parent is consulted before anything else, so a refusal stops even a removal that
        // would change nothing; a datum not in the chain gives false.
        checkChangable();
        if(edbListContains(firstDatum,datum)){
            firstDatum = edbListRemove(firstDatum,datum);
            return true;
        }
        return false;
    }

    /**
     * このタプルコンポーネントのデータリストにあるデータをすべて削除します．
     * @return 常にtrue
     */
    public boolean removeAll(){
        checkChangable();
        // Clearing the head detaches the whole chain at once.
        firstDatum = null;
        return true;
    }

    /**
     * このタプルコンポーネントが保持するデータの数を返します．
     * @return このタプルコンポーネントが保持するデータの数
     */
    public int size(){ return edbListSize(firstDatum); }

    /**
     * このタプルコンポーネントが保持するデータを検索します．
     * @param datum データ
     * @return データの番号，見つからない場合-1
     */
    public int indexOf(EdbDatum datum){
        // A null datum or an empty chain gives -1 without calling the list helper.
        if(firstDatum == null || datum == null) return -1;
        return edbListIndexOf(firstDatum, datum);
    }

    /**
     * このタプルコンポーネントにdatum{@link EdbDatum}を追加します．
     * 既に含まれている場合は末尾に移動します．
     * @param datum 追加するデータ
     * @return datumがnullの場合false
     */
    public boolean add(EdbDatum datum){
        // checkChangable runs before the null check, so a refusal is raised even for a null
        // argument.
        checkChangable();
        if(datum == null) return false;
        // An existing entry is unlinked before appending, so the datum appears once and ends up
        // last; adding A to A, B gives B, A.
        if(edbListContains(firstDatum,datum)) firstDatum = edbListRemove(firstDatum,datum);
        firstDatum = edbListConcatenate(firstDatum,datum);
        return true;
    }

    /**
     * このタプルコンポーネントの用途個所(EdbTupleのusage)を返します．
     * @return 用途個所
     */
    public EdbUsage getUsage(){ return getTuple().getUsage(getColumn()); }

    /**
     * 属性値のうち本日時点で有効な最初の属性値を返します．
     * 該当する属性値がない場合nullを返します．
     * @return 本日時点で有効な最初の属性値，存在しない場合nullを返す
     */
    public EdbDatum getFirstAvailableDatum(){
        // Unlike getPrimaryDatum, there is no fallback: the result is null when no datum is
        // current.
        for(EdbDatum datum: this) if(datum.atPresent()) return datum;
        return null;
    }

    /**
     * 本日時点で有効な最初のデータのEIDを返します．
     * 該当するデータがない場合EdbEID.NULLを返します．
     * @return 最初に有効なデータのEID，存在しない場合EdbEID.NULL
     */
    public EdbEID getFirstAvailableEID(){
        // Returns the EID of the first current datum without checking that it is valid, unlike
        // getFirstValidEID; if no datum is current, the result is EdbEID.NULL.
        for(EdbDatum datum: this) if(datum.atPresent()) return datum.eid();
        return EdbEID.NULL;
    }

    /**
     * 列の生成権限を返します．
     * 列に指定がない場合はタプルの書込権限を返します．
     * @return 生成権限
     */
    public int getCreatePermission(){
        int permission = getColumn().getCreatePermission();
        // A column setting of 0 means unset and defers to the tuple; creation falls back to the
        // tuple's write permission.
        if(permission == 0) permission = getTuple().getWritePermission();
        return permission;
    }

    /**
     * 列の書込権限を返します．
     * 列に指定がない場合はタプルの書込権限を返します．
     * @return 書込権限
     */
    public int getWritePermission(){
        int permission = getColumn().getWritePermission();
        // Zero on the column defers to the tuple's write permission.
        if(permission == 0) permission = getTuple().getWritePermission();
        return permission;
    }

    /**
     * 列の削除権限を返します．
     * 列に指定がない場合はタプルの削除権限を返します．
     * @return 削除権限
     */
    public int getDeletePermission(){
        int permission = getColumn().getDeletePermission();
        // Zero on the column defers to the tuple's delete permission.
        if(permission == 0) permission = getTuple().getDeletePermission();
        return permission;
    }

    /**
     * このタプルコンポーネントの値が変更可能かを返します．
     * タプルにEIDがある場合は書込権限，ない場合は生成権限で評価します．
     * @return このタプルコンポーネントの値が変更可能な場合true
     */
    public boolean isChangable(){
        EdbTuple tuple = getTuple();
        // A tuple with a valid EID is judged by the write permission, and one without by the
        // create permission; both branches use the same permission levels.
        EdbEID usereid = tuple.eid();
        EDB edb = getEDB();
        EdbEID operator = edb.operator();
        EdbPerson p = null;
        // The operator's person record is fetched only when the operator EID is valid, so levels 3
        // and 4 deny the change when it is absent.
        if(operator.isValid()) p = edb.getPerson(operator);
        if(usereid.isValid()){
            switch(getWritePermission()){
            // Levels 0 to 2 need only a logged-in session; level 3 needs a person for whom
            // isPersonnel is true and level 4 one for whom isTeacher is true; level 6 needs the
            // tuple owner to equal the operator and level 7 needs isStaff; any other level, such
            // as 5, adds no check and allows the change.
            case 0:
            case 1:
            case 2:
                if(!edb.loggedIn()) return false;
                break;
            case 3:
                if(p == null) return false;
                if(!p.isPersonnel()) return false;
                break;
            case 4:
                if(p == null) return false;
                if(!p.isTeacher()) return false;
                break;
            case 7:
                if(!edb.isStaff()) return false;
                break;
            case 6:
                if(!tuple.owner().equals(edb.operator())) return false;
                break;
            default:
            }
        }else{
            // Same levels as the write branch, applied to the create permission.
            switch(getCreatePermission()){
            case 0:
            case 1:
            case 2:
                if(!edb.loggedIn()) return false;
                break;
            case 3:
                if(p == null) return false;
                if(!p.isPersonnel()) return false;
                break;
            case 4:
                if(p == null) return false;
                if(!p.isTeacher()) return false;
                break;
            case 7:
                if(!edb.isStaff()) return false;
                break;
            case 6:
                if(!tuple.owner().equals(edb.operator())) return false;
                break;
            default:
            }
        }
        return true;
    }

    /**
     * このタプルコンポーネントの各データについて変更不可な部分を削除させます．
     */
    public void removeUnchangable(){
        // Delegates to each datum; the chain keeps all its members.
        for(EdbDatum datum: this) datum.removeUnchangable();
    }

    /**
     * このタプルコンポーネントがデータを1つだけ持つ場合，そのデータの描画色を返します．
     * @param lis ファントム属性処理中の値の解決用リスナ
     * @return 対応する描画色，データが1つでない場合null
     * @see EdbDatum#getColor(EdbPhantomListener) 
     */
    public Color getColor(EdbPhantomListener lis){
        // Only a chain of exactly one datum has a colour; zero or several data give null.
        if(size() == 1 && firstDatum != null) return firstDatum.getColor(lis);
        return null;
    }
}
