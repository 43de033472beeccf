package jp.ac.ixteria.db.media.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.utlf.grid.UTLFMachineImpl;

/**
 * 分散処理が可能なメディアグリッドを処理するグリッドボックスの実現クラス．
 */
public class MediaMachineImpl extends UTLFMachineImpl implements MediaMachine {
  
  /**
   * メディアグリッドの実装クラスオブジェクトを生成する．
   *
   * @param id 引き渡された Activation ID
   * @param command 引き渡された活性化データ
   * @param csf クライアントソケットファクトリ
   * @param ssf サーバソケットファクトリ
   * @throws RemoteException RMI関連の例外
   * @throws IOException 入出力エラー
   * @throws ClassNotFoundException データ読み込み時のクラスロードエラー
   */
  public MediaMachineImpl(ActivationID id, MarshalledObject command,
          RMIClientSocketFactory csf, RMIServerSocketFactory ssf) 
          throws RemoteException, IOException, ClassNotFoundException {
    super(id, command, csf, ssf);
  }
  
  /**
   * メディアグリッドの実装クラスオブジェクトを生成する．
   *
   * @param id 引き渡された Activation ID
   * @param command 引き渡された活性化データ
   * @throws RemoteException RMI関連の例外
   * @throws IOException 入出力エラー
   * @throws ClassNotFoundException データ読み込み時のクラスロードエラー
   */
  public MediaMachineImpl(ActivationID id, MarshalledObject command) 
          throws RemoteException, IOException, ClassNotFoundException {
    // Null socket factories leave the parent to choose its default sockets.
    this(id, command, null, null);
  }
  
  /**
   * Shared across all initializer runs in this JVM so media setup happens at most once.
   */
  static AtomicBoolean initialized = new AtomicBoolean();
  
  /**
   * 初回の実行時のみメディア処理系を初期化する．
   */
  public static class Initializer extends UTLFMachineImpl.Initializer {
    @Override
    public Boolean execute(PrintWriter pw) throws Exception {
      // Callers are serialized and the flag is set only after initialization completes, so a
      // later call returns true only once Media is ready, and a failed run is retried.
      synchronized (MediaMachineImpl.class) {
      if (MediaMachineImpl.initialized.get()) {
        return true;
      }
      if (!super.execute(pw)) {
        return false;
      }

      // The media home comes from this system property; if it is unset, null is passed on.
      Media.initialize(System.getProperty("jp.ac.ixteria.db.rmi.home"));
      MediaMachineImpl.initialized.set(true);

      return true;
      }
    }
  }
  
  /**
   * リモートメディアグリッドを終了する．
   */
  @Override
  protected void exitRemoteMachine() {
    // Media is shut down before the parent tears the machine down, the reverse of the
    // initialization order.
    Media.terminate();
    super.exitRemoteMachine();
  }
}
