package jp.ac.ixteria.db.media.grid;

import jp.ac.ixteria.db.utlf.grid.UTLFMachine;

/**
 * 分散処理が可能なメディアグリッドを処理するグリッドボックスの統括インタフェース．
 */
public interface MediaMachine extends UTLFMachine {
}
