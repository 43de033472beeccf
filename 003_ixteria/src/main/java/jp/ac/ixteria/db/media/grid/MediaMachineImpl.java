package jp.ac.ixteria.db.media.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.utlf.grid.UTLFMachineImpl;

/**
 * MediaMachine実装
 *
 * <pre><b>概要説明</b>
 *   MediaMachine実装
 * </pre>
 *
 * <pre><b>使い方説明</b>
 *  メソッドの説明を参照
 * </pre>
 */
public class MediaMachineImpl
    extends UTLFMachineImpl
    implements MediaMachine {

    /**
     * コンストラクタ
     * @param servername リモートサービス名
     * @param bindip バインドIPアドレス
     * @param name マシンの名前(識別用)
     * @param keepalive keepalive
     * @param ssl SSL
     * @throws java.io.IOException 例外
     */
    public MediaMachineImpl(String servername, String bindip, String name, boolean keepalive, boolean ssl)
            throws IOException {
        super(servername, bindip, name, keepalive, ssl);
    }

    /**
     * Shared by every Initializer in this JVM, so initialization happens at most once per process.
     */
    static AtomicBoolean initialized = new AtomicBoolean();

    /**
     * リモートマシン初期化用関数
     */
    public static class Initializer
            extends Logistics.RemoteMachineInitializer
            implements Serializable {

        /**
         * 初期化を実行する（初期化済みなら何もしない）
         * @param err エラーライタ
         * @return true=初期化成功
         * @throws Exception 例外
         */
        @Override
        public Boolean execute(final PrintWriter err)
                throws Exception {
            // Callers are serialized and the flag is set only after initialization completes, so a
            // later call returns true only once Media is ready.
            synchronized (MediaMachineImpl.class) {
                if (initialized.get()) {
                    return true;
                }
                // Media is initialized only after the base initializer succeeds; on failure false is
                // returned and the flag stays clear, so a retry runs initialization again.
                if (!super.execute(err)) {
                    return false;
                }
                Media.initialize(System.getProperty("jp.ac.ixteria.db.rmi.home"));
                initialized.set(true);
                return true;
            }
        }
    }

    /**
     * リモートマシンの終了
     */
    @Override
    protected void exitRemoteMachine() {
        // Media is terminated before the base shutdown, while the remote machine is still up.
        Media.terminate();
        super.exitRemoteMachine();
    }

}
