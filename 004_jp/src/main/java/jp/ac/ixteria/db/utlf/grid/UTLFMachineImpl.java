package jp.ac.ixteria.db.utlf.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

import jp.ac.ixteria.db.rmi.RMGrid;
import jp.ac.ixteria.db.rmi.impl.RemoteMachineImpl;

/**
 * UTLF machine with activation.
 *
 */
public class UTLFMachineImpl extends RemoteMachineImpl implements UTLFMachine {
    /**
     * Null socket factories are passed by the two-argument constructor.
     */
    public UTLFMachineImpl(ActivationID id,MarshalledObject data,RMIClientSocketFactory csf,RMIServerSocketFactory ssf) throws RemoteException,IOException,ClassNotFoundException {
        super(id,data,csf,ssf);
    }

    /**
     * UTLF remote machine.
     * 
     * @param id activation ID
     * @param data data
     * @throws RemoteException Remote error.
     * @throws IOException I/O error.
     * @throws ClassNotFoundException Class not found.
     */
    public UTLFMachineImpl(ActivationID id,MarshalledObject data) throws RemoteException,IOException,ClassNotFoundException {
        this(id,data,null,null);
    }

    /**
     * This initializer does no set-up work and only reports success.
     */
    public static class Initializer extends RMGrid.RMInitializer implements Serializable {
        @Override
        public Boolean execute(PrintWriter err) throws Exception {
            return Boolean.TRUE;
        }
    }
}
