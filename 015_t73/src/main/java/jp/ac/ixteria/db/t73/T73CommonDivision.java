/*
 * Represents the shared collection folder as a division. It reports itself as common rather than
 * normal, uses fixed id "0" and two true flags, doubles the replication depth limit, and never
 * aggregates.
 */
package jp.ac.ixteria.db.t73;

/** 共用フォルダに対応するT73ディビジョンクラス */
public class T73CommonDivision extends T73Division{
    /** このインスタンスがT73ディビジョンにあたる場合はtrue，共用フォルダを示す場合はfalse */
    @Override public boolean isNormalDivision(){return false;}
    @Override public boolean isCommonDivision(){return true;}
    /**
     * 共用フォルダクラスのインスタンスを生成する．
     */
    public T73CommonDivision(){
        super("0",
	    "集積","集積 (共用フォルダ)",
	    "","",
	    new T73Boolean(true),new T73Boolean(true)
	);
	this.normalDivision=false;
	this.maxReplicationDepth=T73.MaxReplicationDepth*2;
    }
    @Override boolean toBeAggregated(T73File page){ return false; }
    @Override void aggregateToCommonFolder(T73Realm.ProcessElement procElem){}
}
