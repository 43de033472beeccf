package jp.ac.ixteria.db.t73;

import java.io.Serializable;

import jp.ac.ixteria.db.common.TextUtility;

/** T/Makoto論理値を扱うクラス．
 * T/Makoto論理値は○，または✕として編集でき，値が未指定の場合は '継承値を用いる' を意味する．
 */
public class T73Boolean implements Serializable {
    /**
     * Inherit is a third state beside True and False, so a value can defer to an inherited setting
     * instead of forcing a boolean.
     */
    private enum State {True,False,Inherit};
    private State value=State.Inherit;
    private static final String TrueCharacters="○◯〇";// {'○'=U+25CB,'◯'=U+25EF,'〇'=U+3007}
    private static final String FalseCharacters="╳×";// {'╳'=U+2573,'×'=U+D7}
    /** 初期値．デフォルトコンストラクタは '継承値を用いる' を意味する'' と等価 */
    public T73Boolean(){this.value=State.Inherit;}
    /** 指定の T/Makoto論理値に対応するインスタンスを作成して返す */
    T73Boolean(State value){this.value=value;}
    /** 指定の boolean値に対応するインスタンスを作成して返す */
    public T73Boolean(boolean b){this.value=b?State.True:State.False;}
    /** 指定のインスタンスと等価なインスタンスを作成して返す */
    public T73Boolean(T73Boolean b){this.value=(b!=null)?b.value:State.Inherit;}
    /** インスタンスが '○ を意味する' 場合は true */
    public boolean isTrue(){return this.value==State.True;}
    /** インスタンスが '✕ を意味する' 場合は true */
    public boolean isFalse(){return this.value==State.False;}
    /** インスタンスが 設定値で未指定であることを意味する場合は true */
    public boolean isInherit(){return this.value==State.Inherit;}
    /** 引数の文字列をインスタンスに変換する<br>
     * 引数の文字列が {'○','◯','〇'} のいずれかの場合は '○ を意味する'，<br>
     * 引数の文字列が {'╳','×'} のいずれかの場合は '✕ を意味する'
     * として扱う．引数の文字列がいずれにも当てはまらない場合は '継承を意味する' として扱う
     * @see #TrueCharacters
     * @see #FalseCharacters
     * @return 生成されたインスタンス
     */
    public static T73Boolean parse(String text){
	// Null or empty text maps to Inherit, and so does any text outside both character sets.
	if(!TextUtility.textIsValid(text))return new T73Boolean();
	else if(TrueCharacters.indexOf(text)>=0)return new T73Boolean(true);
	else if(FalseCharacters.indexOf(text)>=0)return new T73Boolean(false);
	else return new T73Boolean();
    }
    /** インスタンスを文字列に変換する<br>
     * インスタンスが '○ を意味する' 場合は '○'，<br>
     * インスタンスが '✕ を意味する' 場合は '╳'，<br>
     * インスタンスが '継承を意味する' 場合は ""，
     * とした文字列に変換する
     * @see #TrueCharacters
     * @see #FalseCharacters
     * @return 生成された文字列
     */
    @Override public String toString(){
	// The first character of each set is the canonical output, so parse(toString()) gives back the
	// same state for all three values.
	if(isTrue())return TrueCharacters.substring(0,1);
	else if(isFalse())return FalseCharacters.substring(0,1);
	else return "";
    }
    /** 引数のインスタンスとの等価性を判定する */
    public boolean equals(T73Boolean b){
	// A null argument counts as equal to an Inherit value, matching the copy constructor, which
	// maps null to Inherit.
	if(b==null)return this.value==State.Inherit;
	else return this.value==b.value;
    }
    /**
     * hashCode is derived from the state, so two equal instances land in the same bucket of a
     * hash-based collection.
     */
    @Override public boolean equals(Object o){
	if(o instanceof T73Boolean)return equals((T73Boolean)o);
	else return false;
    }
    @Override public int hashCode(){return this.value.ordinal();}
}
