/*
 * A location record handler with no accessors of its own. Its static idHandler maps an id into the
 * Location=$1 pattern and builds instances through the constructor.
 */
package jp.ac.ixteria.db.logistics.researchmap;

import java.io.PrintWriter;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Researchmap;
import jp.ac.ixteria.db.utlf.UTLF;

public class Location
extends Logistics.UTLFHandler
{
  public static final Researchmap.LocationHandler<Location> idHandler =
    new Researchmap.LocationHandler<>(
      "Researchmap/Location", "researchmap.jp", 1,
      "Location=$1",
      Location::new);

  public Location(UTLF u, PrintWriter err)
    { super(u, err); }

}
