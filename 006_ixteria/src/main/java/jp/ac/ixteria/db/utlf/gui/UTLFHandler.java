package jp.ac.ixteria.db.utlf.gui;

import java.io.File;
import java.net.URL;

import jp.ac.ixteria.db.utlf.UTLF;

/**
 * UTLFデータを処理するハンドラを示すインターフェース
 */
public interface UTLFHandler
{
  /**
   * ファイルとそのUTLFデータをエディタで表示する.
   * @param file ファイル
   * @param utlf UTLFデータ
   * @return 成功すればtrue
   */
  public boolean utlfHandlerOpenEditor(File file, UTLF utlf);

  /**
   * URLとそのUTLFデータをエディタで表示する.
   * @param url URL
   * @param utlf UTLFデータ
   * @return 成功すればtrue
   */
  public boolean utlfHandlerOpenEditor(URL url, UTLF utlf);
}
