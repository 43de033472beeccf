/*
 * Keeps an undo history as a stack of callbacks, each stored with a value. push records an entry,
 * and doUndo pops the newest entry and passes its value to that entry's undo.
 */
package jp.ac.ixteria.edb.gui;

import java.util.Stack;

/**
 * Undo管理
 */
public class EdbUndo{
    private class UndoContext{
	Undoable undoable;
	Object value;
	UndoContext(Undoable undoable,Object value){
	    this.undoable=undoable;
	    this.value=value;
	}
    }
    @FunctionalInterface
    public interface Undoable{
	boolean undo(Object value);
    }
    private Stack<UndoContext> undoStack=new Stack<UndoContext>();
    /**
     * 全消去する
     */
    public void clear(){
	undoStack.clear();
    }
    /**
     * 登録数を取得する
     * @return 登録数
     */
    public int size(){return undoStack.size();}
    /**
     * Undo情報が空か調べる
     * @return Undo情報が空ならtrue
     */
    public boolean isEmpty(){
	return undoStack.empty();
    }
    /**
     * Undo情報を追加する
     * @param undoable オブジェクト
     * @param value Undoの時にオブジェクトに渡される値
     */
    public void push(Undoable undoable,Object value){
	undoStack.push(new UndoContext(undoable,value));
    }
    /**
     * Undoを実行する
     * @return Undoした場合はtrue
     */
    public boolean doUndo(){
	if(!undoStack.empty()){
	    UndoContext uc=undoStack.pop();
	    if(uc!=null){
		// The entry is popped before undo runs, so it is never retried, and doUndo returns true
		// even if undo returns false.
		uc.undoable.undo(uc.value);
		return true;
	    }
	}
	return false;
    }
}
