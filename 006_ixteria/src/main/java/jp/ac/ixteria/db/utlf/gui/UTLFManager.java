package jp.ac.ixteria.db.utlf.gui;

import java.io.File;
import java.net.URL;

/**
 * エディタによるウィンドウ管理やコマンド応答を行うインターフェース
 */
public interface UTLFManager
{
  /**
   * 任意のファイルを開く.
   * 拡張子によって一度扱うプログラムを判断してから扱うのが適当.
   * @param file 任意のファイル
   */
  public void utlfManagerOpenAnyFile(File file);

  /**
   * UTLFファイルを開く.
   * @param file UTLFファイル（拡張子はutlf）
   */
  public void utlfManagerOpenFile(File file);

  /**
   * URLを取り込む.
   * @param url URL
   */
  public void utlfManagerOpenURL(URL url);

  /**
   * エディタが開かれたことを通知する.
   * @param utlf エディタクラス
   */
  public void utlfManagerEditorOpened(UTLFEditor utlf);

  /**
   * エディタが閉じられたことを通知する.
   * @param utlf エディタクラス
   */
  public void utlfManagerEditorClosed(UTLFEditor utlf);

  /**
   * UTLFファイルの拡張子.
   * 通例"utlf"を使用.
   */
  public static final String DEFAULT_FILE_EXTENSION = "utlf";
}
