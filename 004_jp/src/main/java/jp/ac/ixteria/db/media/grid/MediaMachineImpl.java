package jp.ac.ixteria.db.media.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.utlf.grid.UTLFMachineImpl;

/**
 * RMI api for Media.
 */
public class MediaMachineImpl extends UTLFMachineImpl implements MediaMachine {

    public MediaMachineImpl(ActivationID id, MarshalledObject marshalledTarget, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException, IOException, ClassNotFoundException {
	super(id,marshalledTarget,csf,ssf);
    }

    public MediaMachineImpl(ActivationID id, MarshalledObject marshalledTarget) throws RemoteException, IOException, ClassNotFoundException {
	this(id,marshalledTarget,null,null);
    }

    /**
     * Shared by every Initializer in this JVM so Media is set up at most once per process.
     */
    static AtomicBoolean initialized = new AtomicBoolean();

    /**Initializer for Media.
     */
    public static class Initializer extends Logistics.RemoteMachineInitializer implements Serializable {
	@Override
	public Boolean execute(PrintWriter err) throws Exception {
	    // Callers are serialized and the flag is set only after initialization completes, so a
	    // later call returns true only once Media is ready, and a failed run is retried.
	    synchronized (MediaMachineImpl.class) {
	    if (initialized.get()) return true;
	    if (!super.execute(err)) return false;

	    // The Media home directory comes from a system property and is null when that property is
	    // unset.
	    Media.initialize(System.getProperty("jp.ac.ixteria.db.rmi.home"));
	    initialized.set(true);

	    return true;
	    }
	}
    }

    @Override
    protected void exitRemoteMachine() {
	// Media is shut down before the parent teardown runs, in reverse order of setup.
	Media.terminate();
	super.exitRemoteMachine();
    }
}
