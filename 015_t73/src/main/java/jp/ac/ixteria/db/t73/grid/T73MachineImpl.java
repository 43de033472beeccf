package jp.ac.ixteria.db.t73.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ac.ixteria.db.media.grid.MediaMachineImpl;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.utlf.content.UDict;

public class T73MachineImpl extends MediaMachineImpl implements T73Machine {
    public T73MachineImpl(String servername, String bindip, String name, boolean keepalive, boolean ssl)
    throws IOException {
        super(servername, bindip, name, keepalive, ssl);
    }
    // set once an Initializer run succeeds; later runs return at once
    static AtomicBoolean initialized = new AtomicBoolean();
    public static class Initializer extends MediaMachineImpl.Initializer {
        UDict config;
        public Initializer(UDict u) {
            config = u;
        }
        @Override
        public Boolean execute(PrintWriter err)throws Exception {
            // Callers are serialized and the flag is set only after setup succeeds, so a later
            // call returns TRUE only once T73 is ready, and a failed run is retried.
            synchronized (T73MachineImpl.class) {
            if (initialized.get())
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

            initialized.set(true);
            return Boolean.TRUE;
            }
        }
    }
}
