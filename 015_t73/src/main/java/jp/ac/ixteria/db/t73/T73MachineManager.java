/*
 * Builds the realm registry from the global settings sheet and answers lookups over it. The
 * constructor reads division, personnel and designated-folder lists from the settings UTLF
 * dictionary. Of those, only entries whose creation flag is true become normal divisions and
 * personnel. initializeAllRealms must then run to fill allRealms with the common division followed
 * by those divisions and personnel, attach this manager to each realm and initialize them in
 * reverse order. getGovernor, getRealmByID and isReadableBy all scan allRealms, so they find
 * nothing until initialization has run.
 */
package jp.ac.ixteria.db.t73;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;

public class T73MachineManager extends T73Manager {
    
    /**
     * Set only by the constructor, as a copy of every configured division whatever its creation
     * flag; stays null when the settings file or its dictionary is missing.
     */
    List<T73Division> hierarchicalDivisions; 
    @Override
    public List<T73Division> getHierarchicalDivisions() { return hierarchicalDivisions; }
    
    /**
     * Null until initializeAllRealms runs, which creates a fresh instance on each call.
     */
    private T73CommonDivision commonDivision;
    @Override
    public T73CommonDivision getCommonDivision() { return commonDivision; }
    
    /**
     * Holds only configured divisions whose creation flag is true; stays empty when no settings
     * are read.
     */
    List<T73NormalDivision> normalDivisions = new ArrayList<>();
    @Override
    public List<T73NormalDivision> getNormalDivisions() { return normalDivisions; }
    
    List<T73Personnel> personnels = new ArrayList<>();
    @Override
    public List<T73Personnel> getPersonnels() { return personnels; }
    
    /**
     * Unfiltered lists as read from the settings sheet, before the creation flag is applied.
     */
    private List<T73NormalDivision> configDivisions;
    private List<T73Personnel> configPersonnels;
    private List<DesignatedFolder> designatedFolders;
    
    @Override
    public List<DesignatedFolder> getDesignatedFolders() { return designatedFolders; }
    
    @Override
    public T73Group getGroupByName(String gn) {
        return T73Group.getGroup(gn);
    }
    
    /**
     * オブジェクトの生成と共に，設定情報シートを読み込む．
     */
    T73MachineManager() {
        // A missing settings file, or one without a content dictionary, leaves every list at its
        // default, so the manager runs with no divisions or personnel.
        UTLF u = T73.global_context.retrieveUTLF(T73File.GlobalConfigDir.concatenate(".設定.utlf"));
        if (u == null){ return; }
        UDict dict = u.getContentDict();
        if (dict == null){ return; }
        
        configDivisions = T73NormalDivision.makeDivisionList(dict.getObject(T73.GlobalConfigSheet_Division).asArray());
        configPersonnels = T73Personnel.makePersonnelList(dict.getObject(T73.GlobalConfigSheet_Personnel).asArray());
        designatedFolders = DesignatedFolder.makeFolderList(dict.getObject(T73.GlobalConfigSheet_DesignatedFolder).asArray());

        if (configDivisions != null){
            hierarchicalDivisions = new ArrayList<>(configDivisions);
            normalDivisions = new ArrayList<>();
            for(T73NormalDivision div : configDivisions){ 
                // Divisions not marked for creation stay in hierarchicalDivisions but get no
                // realm.
                if (!div.getCreation().isTrue()){ continue; }
                normalDivisions.add(div); 
            }
        }
        if (configPersonnels != null){
            personnels = new ArrayList<>();
            for(T73Personnel p : configPersonnels){ 
                if (!p.getCreation().isTrue()){ continue; }
                personnels.add(p); 
            }
        }
    }
    
    /**
     * 指定されたファイルのガバナを取得する．
     * @param file ファイル
     * @return ガバナを表すオブジェクト．
     */
    @Override
    public T73Realm getGovernor(T73File file){
        // Returns the first realm in allRealms order whose isGovernor accepts the file; the common
        // division is asked first.
        for(T73Realm r : allRealms) {
            if (r.isGovernor(file)) { return r; }
        }
        return null; // not in any governor.
    }

    /**
     * 指定したIDからオブジェクトを取得する．
     * @param id ID
     * @return オブジェクト
     */
    @Override
    public T73Realm getRealmByID(String id){
        for(T73Realm r : allRealms){
            // id must not be null, since equals is called on it.
            if (id.equals(r.getID())){ return r; }
        }
        return null;
    }

    @Override
    public boolean isReadableBy(T73File file, T73User user) {
        T73Realm realm = getGovernor(file);
        if (realm == null){ return false; }
        T73.T73Location loc = T73.whereIsIn(file);
        // Out-location files are mapped to their in-location counterpart before the check; any
        // location other than in, out or share is refused.
        if (loc != T73.T73IN){
            if (loc == T73.T73OUT){
                file = realm.changeLocationTo(T73.T73IN, file);
            } else if (loc != T73.T73SHARE){
                return false;
            }
        }
        // A director skips the access-group check for in and out files, while share files still go
        // through the group check below.
        if (T73Group.isDirector(user) && loc != T73.T73SHARE){ 
            // 一般館ファイルは所長が読める．SHAREはダメ
            return true; 
        }
        // loc still holds the original location, so a remapped out file is judged by the group as
        // an out access.
        T73AccessGroup ag = realm.getAccessGroup(file);
        if (ag == null){ return false; }
        return ag.isReadableBy(user.uid,loc);
    }

    List<T73Realm> allRealms = new ArrayList<>();
    
    /**
     * 全てのオブジェクトを親子順で並べひっくり返したコレクションを返す．
     */
    private List<T73Realm> getAllRealms_reverse(){
        // Copies first, so that reversing leaves allRealms in registration order.
        List<T73Realm> list = new ArrayList<>(allRealms);
        Collections.reverse(list);
        return list;
    }
    
    /**
     * 登録されている全てのオブジェクトを初期化 (initialize) する．
     */
    void initializeAllRealms(){

        // 共通
        commonDivision = new T73CommonDivision();
        
        // Order matters: common division, then normal divisions, then personnel; the reversed walk
        // below initializes personnel first and the common division last.
        allRealms = new ArrayList<>();
        allRealms.add(commonDivision);
        allRealms.addAll(normalDivisions);
        allRealms.addAll(personnels);
        
        // Every realm gets its manager before the first initialize call is made.
        for(T73Realm r : allRealms){ r.setManager(this); }
        
        for(T73Realm r : getAllRealms_reverse()){
            r.initialize();
        }
    }

    /**
     * 登録されている全てのオブジェクトを終了 (terminate) する．
     */
    void terminateAllRealms(){
        // Uses the same reversed order as initialization.
        for(T73Realm r : getAllRealms_reverse()){
            r.terminate();
        }
    }
    
    /**
     * Does nothing in this manager; context changes and messages are not acted on here.
     */
    @Override
    public void notifyContextChanged() {
    }

    @Override
    public void dispatchMessage(T73User.UID recip, T73File path, T73User.UID op, String com) {
    }

}
