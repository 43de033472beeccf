/*
 * Update flag plus cache and spur clearing hooks for RDB-backed sets.
 */
package jp.ac.ixteria.db.t73;

public interface T73RDBCache
{
  boolean isRdbUpdated();
  void resetRdbUpdated();
  void clearCache();
  void clearSpur();
}
