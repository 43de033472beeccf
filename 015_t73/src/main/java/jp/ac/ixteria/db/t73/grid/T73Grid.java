/*
 * Grid of T73 machines; the sh flag passes straight to the media grid.
 */
package jp.ac.ixteria.db.t73.grid;

import jp.ac.ixteria.db.media.grid.MediaGrid;

public class T73Grid extends MediaGrid<T73Machine> {
    public T73Grid(boolean sh) {
        super(sh);
    }

}
