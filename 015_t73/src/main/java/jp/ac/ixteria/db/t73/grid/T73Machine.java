/*
 * Marks remote T73 machines; adds no methods to the media machine interface.
 */
package jp.ac.ixteria.db.t73.grid;

import jp.ac.ixteria.db.media.grid.MediaMachine;

public interface T73Machine extends MediaMachine {
}
