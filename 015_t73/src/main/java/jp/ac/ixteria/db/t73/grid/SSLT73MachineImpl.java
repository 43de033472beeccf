/*
 * Builds a T73 machine created by RMI activation, with SSL sockets for its remote connections.
 */
package jp.ac.ixteria.db.t73.grid;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;

import jp.ac.ixteria.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.ixteria.db.rmi.impl.RMSSLServerSocketFactory;

public class SSLT73MachineImpl extends T73MachineImpl implements T73Machine {
    public SSLT73MachineImpl(ActivationID id,MarshalledObject data)throws RemoteException,IOException,ClassNotFoundException {
        // Activation ID and data pass straight to the parent, along with new SSL client and server
        // factories.
        super(id,data,new RMSSLClientSocketFactory(),new RMSSLServerSocketFactory());
    }
}
