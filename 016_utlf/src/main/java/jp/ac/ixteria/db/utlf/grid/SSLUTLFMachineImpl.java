/*
 * Builds a UTLF machine whose remote calls use the SSL client and server socket factories instead
 * of the plain ones.
 */
package jp.ac.ixteria.db.utlf.grid;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;

import jp.ac.ixteria.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.ixteria.db.rmi.impl.RMSSLServerSocketFactory;

public class SSLUTLFMachineImpl extends UTLFMachineImpl implements UTLFMachine {
    public SSLUTLFMachineImpl(ActivationID id,MarshalledObject data) throws RemoteException,IOException,ClassNotFoundException {
    	super(id,data,new RMSSLClientSocketFactory(),new RMSSLServerSocketFactory());
    }
}
