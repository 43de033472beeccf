package jp.ac.ixteria.db.media.grid;

import jp.ac.ixteria.db.utlf.grid.UTLFGrid;

/**
 * 分散処理が可能なメディアグリッド．
 *
 * @param <T> 配備されたグリッドで利用されるグリッドボックス
 */
public class MediaGrid<T extends MediaMachine> extends UTLFGrid<T> {

  /**
   * メディアグリッドを生成する．
   *
   * @param sh 親クラスへ引き渡すフラグ
   */
  public MediaGrid(boolean sh) {
    // The flag is passed through unchanged to the parent grid constructor.
    super(sh);
  }
}
