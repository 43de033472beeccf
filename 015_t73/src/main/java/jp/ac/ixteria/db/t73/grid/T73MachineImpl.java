package jp.ac.ixteria.db.t73.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.ixteria.db.media.grid.MediaMachineImpl;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.utlf.content.UDict;

public class T73MachineImpl extends MediaMachineImpl implements T73Machine {
    public T73MachineImpl(ActivationID id,MarshalledObject data,RMIClientSocketFactory csf,RMIServerSocketFactory ssf)
    throws RemoteException,IOException,ClassNotFoundException {
        super(id,data,csf,ssf);
    }
    public T73MachineImpl(ActivationID id,MarshalledObject data)throws RemoteException,IOException,ClassNotFoundException {
        // Null socket factories here mean default RMI sockets; the SSL subclass supplies its own
        // pair.
        this(id,data,null,null);
    }
    // set by the first Initializer run; later runs return at once
    static AtomicBoolean initialized = new AtomicBoolean();
    public static class Initializer extends MediaMachineImpl.Initializer {
        UDict config;
        public Initializer(UDict u) {
            config = u;
        }
        @Override
        public Boolean execute(PrintWriter err)throws Exception {
            // getAndSet makes only one caller run setup, but it marks done before setup finishes,
            // so a later call returns TRUE even if the first run failed.
            boolean inited = initialized.getAndSet(true);
            if (inited)
                return Boolean.TRUE;
            
            if(!super.execute(err))
                return Boolean.FALSE;
            // Set before configure so T73 setup runs in machine mode.
            T73.isMachine = true;
            
            if (!T73.configure(config))
                return Boolean.FALSE;
            
            // Runs only after configure succeeds; a failed configure stops before these steps.
            T73.initialize();
            T73.initializeTextVariant();

            if (!T73.createMachineManager())
                return Boolean.FALSE;

            return Boolean.TRUE;
        }
    }
}
