/*
 * RemoteMachineImpl exported through the SSL client and server socket factories; because both
 * factories are the SSL types, isSSL on this object returns true.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;

import jp.ac.ixteria.db.rmi.RemoteMachine;

/**
 * SSL ソケットファクトリを使う RemoteMachine 実装
 */
public class SSLRemoteMachineImpl
extends RemoteMachineImpl implements RemoteMachine
{
  public SSLRemoteMachineImpl(ActivationID id, MarshalledObject data)
  throws RemoteException, IOException, ClassNotFoundException
  {
    super(id, data, new RMSSLClientSocketFactory(), new RMSSLServerSocketFactory());
  }
}
