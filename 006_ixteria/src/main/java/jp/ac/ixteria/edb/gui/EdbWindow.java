package jp.ac.ixteria.edb.gui;

import java.awt.Rectangle;

import jp.ac.ixteria.db.common.MLText;

/**
 * EDBのウィンドウのインターフェース
 * ウィンドウを柔軟に扱うためのインターフェースです.
 */

public interface EdbWindow{
    /**
     * ウィンドウのタイトルを取得する
     * @return ウィンドウのタイトル
     */
    public MLText edbWindowGetTitle();
    /**
     * ウィンドウを再描画する
     */
    public void edbWindowRedraw();
    /**
     * ウィンドウの表示を制御する
     * @param b ウィンドウを表示する場合はtrue
     */
    public void edbWindowSetVisible(boolean b);
    /**
     * ウィンドウを閉じる
     * @param forced 強制的に閉じる場合はtrue
     * @return 正常に閉じた場合はtrue
     */
    public boolean edbWindowClose(boolean forced);

    /**
     * ウィンドウの位置を取得する
     * @return ウィンドウの位置
     */
    public Rectangle getBounds();
    /**
     * ウィンドウの位置を設定する
     * @param r ウィンドウの位置
     */
    public void setBounds(Rectangle r);
}
