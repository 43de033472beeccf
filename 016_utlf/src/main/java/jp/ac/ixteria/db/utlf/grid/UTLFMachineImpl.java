/*
 * Implements the remote machine for UTLF grids by passing the activation ID, data and optional
 * socket factories straight to RemoteMachineImpl. Initializer is a grid initialization step that
 * does nothing and reports success.
 */
package jp.ac.ixteria.db.utlf.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import jp.ac.ixteria.db.rmi.RMGrid;
import jp.ac.ixteria.db.rmi.impl.RemoteMachineImpl;

public class UTLFMachineImpl extends RemoteMachineImpl implements UTLFMachine {
    
    public UTLFMachineImpl(ActivationID id,MarshalledObject data,RMIClientSocketFactory csf,RMIServerSocketFactory ssf) throws RemoteException, IOException, ClassNotFoundException{
    	super(id,data,csf,ssf);
    }
    
    public UTLFMachineImpl(ActivationID id,MarshalledObject data) throws RemoteException, IOException, ClassNotFoundException{
        // Passes null for both socket factories. SSLUTLFMachineImpl uses the four-argument
        // constructor to supply SSL factories instead.
        this(id,data,null,null);
    }
    
    public static class Initializer extends RMGrid.RMInitializer {
        /**
         * Performs no setup and always returns TRUE, so initialization of this machine type always
         * reports success.
         */
        @Override public Boolean execute(PrintWriter err) throws Exception {
        	return Boolean.TRUE;
        }
    }
    
}
