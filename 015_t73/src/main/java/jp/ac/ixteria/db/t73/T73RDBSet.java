/*
 * Base for sets backed by a table with a c_cause column; subclasses return rows of type S by cause
 * or all at once. retrieveCauses_Maybe returns causesCache when it is set. Otherwise it reads the
 * distinct causes with a grouped SELECT on T73.t73rdb_cluster and seeds the cause spur with a
 * copy. ColumnSpur keeps its own lazily loaded set of distinct column values and a
 * parent-to-children map for finding values below a folder. SQL errors are printed to standard
 * error, and the set gathered so far is returned.
 */
package jp.ac.ixteria.db.t73;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.common.PgRDB;

abstract class T73RDBSet<S> implements T73RDBCache
{
  protected PgRDB.Table rdbTable;
  protected PgRDB.Column ct_cause = new PgRDB.Column("c_cause");
  protected ColumnSpur causeSpur = null;
  protected Set<T73File> causesCache = null;

  T73RDBSet(String tableName){
    rdbTable = new PgRDB.Table(tableName);
    causeSpur = new ColumnSpur(ct_cause);
  }

  protected boolean rdbUpdated = false;

  @Override
  public boolean isRdbUpdated(){ return rdbUpdated; }
  @Override
  public void resetRdbUpdated(){ rdbUpdated = false; }
  @Override
  public void clearCache(){ causesCache = null; }
  @Override
  public void clearSpur(){ causeSpur.clear(); }

  abstract List<S> retrieveByCause(T73File cause);
  abstract List<S> retrieveAll();

  /**
   * E is the concrete subclass, so equivalentTo compares sets of the same kind.
   */
  protected abstract static class DSet<E extends DSet>
  {
    abstract boolean equivalentTo(E s);
  }
  /**
   * add creates the list on first use; repeated items stay, in insertion order.
   */
  protected static class T73FileToList<M extends DSet<M>> extends HashMap<T73File,List<M>>
  {
    void add(T73File file, M psd){
      List<M> sets = get(file);
      if(sets == null) put(file, sets = new ArrayList<M>());
      sets.add(psd);
    }
  }
  private static class T73FileHierarchy extends HashMap<T73File,Set<T73File>>
  {
    T73FileHierarchy(){}
    T73FileHierarchy(Collection<T73File> s){
      for(T73File f: s){
        add(f);
      }
    }
    /**
     * Recurses up first, so every ancestor with a valid parent is linked to its direct child.
     * Example: adding a/b/c gives a -> {a/b} and a/b -> {a/b/c}, stopping where getParentT73File
     * is invalid.
     */
    void add(T73File file){
      T73File p = file.getParentT73File();
      if(!p.isValid()) return;
      add(p);
      Set<T73File> children = get(p);
      if(children == null) put(p, children = new HashSet<T73File>());
      children.add(file);
    }
  }
  /**
   * s_spur null means not loaded. m_hierarchy is derived from s_spur and is reset whenever s_spur
   * is replaced.
   */
  class ColumnSpur
  {
    PgRDB.Column column;
    Set<T73File> s_spur = null;
    T73FileHierarchy m_hierarchy = null;
    ColumnSpur(PgRDB.Column col){
      column = col;
    }
    void clear(){
      s_spur = null;
      m_hierarchy = null;
    }
    /**
     * Does nothing while the set is unloaded, so a later load is not mixed with a partial set.
     * Once loaded, the hierarchy is kept in step if it has been built.
     */
    void add(T73File file){
      if(file == null) return;
      Set<T73File> set = s_spur;
      if(set == null) return;
      set.add(file);
      T73FileHierarchy map = m_hierarchy;
      if(map != null) map.add(file);
    }
    boolean exists(T73File file){
      Set<T73File> set = s_spur;
      if(set == null) set = retrieveAll();
      return set.contains(file);
    }
    void set(Set<T73File> spur){
      s_spur = spur;
      m_hierarchy = null;
    }
    /**
     * Returns every value strictly below folder by walking the hierarchy depth first. Intermediate
     * folders are included only if they are values themselves. Example: with values {a/b/c},
     * retrieveBelow(a) reaches a/b, which is not added, then a/b/c, which is.
     */
    Set<T73File> retrieveBelow(T73File folder){
      Set<T73File> set = retrieveAll();
      Set<T73File> set1 = new HashSet<T73File>();
      T73FileHierarchy map = m_hierarchy;
      // retrieveAll runs first because it may replace s_spur and clear m_hierarchy, so the map is
      // built from the current set.
      if(map == null) m_hierarchy = map = new T73FileHierarchy(set);
      Set<T73File> children = map.get(folder);
      if(children != null){
        for(T73File ch: children){
          if(exists(ch)) set1.add(ch);
          set1.addAll(retrieveBelow(ch));
        }
      }
      return set1;
    }
    /**
     * On an SQL failure s_spur stays null, so an empty set is returned and the next call queries
     * again.
     */
    private Set<T73File> retrieveAll(){
      Set<T73File> set = s_spur;
      if(set != null) return set;
      set = new HashSet<T73File>();
      try{
        for(String r: T73.t73rdb_cluster.select1(new PgRDB.SQLPhrase[] { new PgRDB.Fields(column),
                                                                   new PgRDB.From(rdbTable),
                                                                   new PgRDB.GroupBy(column) })){
          set.add(new T73File(r));
        }
        s_spur = set;
        m_hierarchy = null;
      }catch(SQLException ex){
        T73RDB.printSQLError(System.err, getClass()+".retrieveAll()", ex);
      }
      return set;
    }
  }
  /**
   * Linear scan over all distinct causes, keeping those that folder is an ancestor of.
   */
  Set<T73File> retrieveCauses_Maybe_BelowBy(T73File folder){
    Set<T73File> set = new HashSet<T73File>();
    for(T73File cause: retrieveCauses_Maybe()){
      if(folder.isAncestorOf(cause)){
        set.add(cause);
      }
    }
    return set;
  }
  Set<T73File> retrieveCauses_Maybe(){
    Set<T73File> set = causesCache;
    if(set == null){
      set = new HashSet<T73File>();
      try{
        for(List<String> r: T73.t73rdb_cluster.select(new PgRDB.SQLPhrase[] { new PgRDB.Fields(ct_cause),
                                                                        new PgRDB.From(rdbTable),
                                                                        new PgRDB.GroupBy(ct_cause) })){
          // Rows with no columns are skipped.
          if(r.size() < 1) continue;
          set.add(new T73File(r.get(0)));
        }
        // The spur gets a copy, so later ColumnSpur.add calls do not change the returned set.
        causeSpur.set(new HashSet<T73File>(set));
      }catch(SQLException ex){
        T73RDB.printSQLError(System.err, getClass()+".retrieveCauses()", ex);
      }
    }
    return set;
  }
}
