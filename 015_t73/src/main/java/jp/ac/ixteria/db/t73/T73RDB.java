/*
 * Subclass of PgRDB that only forwards the database string.
 */
package jp.ac.ixteria.db.t73;

import jp.ac.ixteria.db.common.PgRDB;

public class T73RDB extends PgRDB
{
  public T73RDB(String db){ super(db); }
}
