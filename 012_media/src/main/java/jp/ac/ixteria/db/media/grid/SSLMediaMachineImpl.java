/*
 * Gives a media grid box whose RMI traffic goes through SSL client and server socket factories and
 * otherwise works like MediaMachineImpl.
 */
package jp.ac.ixteria.db.media.grid;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;

import jp.ac.ixteria.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.ixteria.db.rmi.impl.RMSSLServerSocketFactory;

/**
 * SSLでの分散処理が可能なメディアグリッドを処理するグリッドボックスの実現クラス．
 */
public class SSLMediaMachineImpl extends MediaMachineImpl implements MediaMachine {
  public SSLMediaMachineImpl(ActivationID id, MarshalledObject command) 
          throws RemoteException, IOException, ClassNotFoundException {
    // New SSL factories replace the null factories that the two-argument superclass constructor
    // passes.
    super(id, command, new RMSSLClientSocketFactory(), new RMSSLServerSocketFactory());
  }
}
