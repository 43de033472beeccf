/*
 * Activatable RMFactory that only passes SSL client and server socket factories to RMFactoryImpl,
 * so its remote calls go over those sockets.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;

import jp.ac.ixteria.db.rmi.RMFactory;

/**
 * SSL ソケットファクトリを使う RMFactory 実装
 */
public class SSLRMFactoryImpl
extends RMFactoryImpl implements RMFactory
{
  public SSLRMFactoryImpl(ActivationID id, MarshalledObject<?> data)
  throws RemoteException, IOException, ClassNotFoundException
  {
    super(id, data, new RMSSLClientSocketFactory(), new RMSSLServerSocketFactory());
  }
}
