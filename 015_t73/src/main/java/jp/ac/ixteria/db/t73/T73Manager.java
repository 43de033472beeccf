/*
 * Declares the manager contract: a TaskWorkers that also resolves groups by name and exposes the
 * configured divisions, personnel and designated folders, plus realm lookup by ID, governor
 * lookup, read-access checks and message dispatch, all supplied by subclasses.
 */
package jp.ac.ixteria.db.t73;

import java.util.List;

import jp.ac.ixteria.db.common.TaskWorkers;

public abstract class T73Manager extends TaskWorkers implements T73Group.GroupResolver {
    
    public DelayMover delayMover;
    public IndexMaker indexMaker;
    
    /**
     * Passed unchanged to the TaskWorkers constructor; 1<<7 evaluates to 128.
     */
    private static final int ALL_TASKs = (1<<7);
    public T73Manager() { super(ALL_TASKs); }

    public abstract List<T73Division> getHierarchicalDivisions();
    public abstract List<DesignatedFolder> getDesignatedFolders();
    public abstract List<T73Personnel> getPersonnels();
    public abstract List<T73NormalDivision> getNormalDivisions();
    public abstract T73CommonDivision getCommonDivision();

    /**
     * 指定したIDからオブジェクトを取得する．
     * @param id ID
     * @return オブジェクト
     */
    public abstract T73Realm getRealmByID(String id);
    public abstract T73Realm getGovernor(T73File file);
    public abstract boolean isReadableBy(T73File file, T73User user);

    // listener
    
    public abstract void notifyContextChanged();
    
    public abstract void dispatchMessage(T73User.UID recip, T73File path, T73User.UID op, final String com);
}
