package jp.ac.ixteria.db.utlf.gui;

/**
 * UTLFエディタを示すインターフェース
 */
public interface UTLFEditor
{
  /**
   * 内容の／未保存の／変更があるか否かを取得する.
   * @return 変更がある場合はtrue、ない場合はfalse
   */
  public boolean utlfEditorIsModified();

  /**
   * エディタウィンドウを閉じる.
   * 編集内容が保存されていなかった場合は内容に応じた処理が必要となる.
   */
  public void utlfEditorClose();
}
