/*
 * Holds process-wide media state: a lazily created EDB instance and an optional remote media grid
 * through which media operations run. initialize stores the EDB and, when a home directory is
 * given and contains etc/graph.conf, configures GnuPlot from it; terminate shuts GnuPlot down. The
 * grid methods build grids from remote configuration and keep UTLFFactory's grid in step with the
 * one held here. executeGridOps hands operation chains to a GridExecutor over the current grid.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.grid.MediaGrid;
import jp.ac.ixteria.db.media.grid.MediaMachine;
import jp.ac.ixteria.db.media.grid.MediaMachineImpl;
import jp.ac.ixteria.db.rmi.GridExecutor;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;

public class Media {

    private static EDB edb;
    
    /**
     * On first use without a prior initialize, creates a standalone EDB with no home directory, so
     * GnuPlot is left unconfigured.
     */
    public static EDB getEDB() {
        if (edb == null)
            initialize((String)null);
        return edb;
    }

    /**
     * Always returns true. A failure reading graph.conf is only printed, and the result of
     * GnuPlot.initialize is ignored.
     */
    public static boolean initialize(EDB ec,String home) {
        edb = ec;

        if (TextUtility.textIsValid(home)) {
            try {
                File conf = new File(home+"/etc/graph.conf");
                if (conf.exists()) {
                    UTLF u = new UTLF(conf);
                    if (u != null)
                        GnuPlot.initialize(u.getContentDict());
                }
            } catch ( UTLFException | IOException ex) {
                System.err.println(ex);
            }
        }

        return true;
    }

    public static boolean initialize(String home) {
        EDB ec = new EDB();
        ec.standalone();
        ec.setTextOperationVerbose(false);
        return initialize(ec, home);
    }
    
    public static boolean terminate() {
        GnuPlot.terminate();
        return true;
    }
    
    // utility functions
    
    public static List<String> getRemoteMachineServers(URL url,String name) throws UTLFException, IOException { 
        return UTLFFactory.getRemoteMachineServers(url, name);
    }

    public static UDict getRemoteMachineGrid(URL url,String name) throws UTLFException, IOException {
        return UTLFFactory.getRemoteMachineGrid(url, name);
    }

    /**
     * The configuration URL comes from the system property jp.ac.ixteria.db.media.configuration,
     * or from the default constant when the property is unset.
     */
    public static UTLFFactory.RemoteMachineSpec getRemoteMachineSpec(boolean ssl,UDict dict) throws UTLFException, IOException, MalformedURLException {
        return UTLFFactory.getRemoteMachineSpec(ssl,dict,new URL(System.getProperty("jp.ac.ixteria.db.media.configuration",DefaultMediaMachineConfigurationURL)));
    }
    
    // registration of the default media grid
    private final static String DefaultMediaMachineGridListURL = "http://cms.example/dist/EDB/Java/lib/rmi/config/servers.utlf";
    public final static String DefaultMediaMachineConfigurationURL = "http://cms.example/dist/EDB/Java/MediaMachineUnit/configuration.utlf";
    
    /**
     * The single active grid, where null means none is in use. Only setMediaGrid and
     * disconnectMediaGrid change it, and both also update UTLFFactory's grid.
     */
    static MediaGrid<? extends MediaMachine> mediaGrid = null;
    
    static boolean useMediaGrid() {
        return mediaGrid != null;
    }
    
    /**
     * Disconnects any current grid first. A null or empty grid clears both this field and
     * UTLFFactory's grid.
     */
    public static void setMediaGrid(MediaGrid<? extends MediaMachine> grid) {
        if (mediaGrid != null)
            disconnectMediaGrid();
        if (grid == null||grid.isEmpty()) {
            mediaGrid = null;
            UTLFFactory.setUTLFGrid(null);
        }
        else {
            mediaGrid = grid;
            UTLFFactory.setUTLFGrid(grid);
        }
    }
    
    /**
     * UTLFFactory's grid is cleared before the disconnect. If disconnect throws, the error is
     * printed and mediaGrid stays set.
     */
    public static void disconnectMediaGrid() {
        if (mediaGrid == null) return;
        try {
            UTLFFactory.setUTLFGrid(null);
            mediaGrid.disconnect();
            mediaGrid = null;
        } catch ( RemoteException | NotBoundException ex) {
            System.err.println(ex);
        }
    }
    
    /**
     * Takes SSL, default false, from the dictionary and the remote spec from the configuration
     * URL. The grid is returned without being installed.
     */
    public static MediaGrid<MediaMachine> createMediaGrid(UDict dict) throws RemoteException, UTLFException, IOException, NotBoundException, MalformedURLException {
        boolean default_ssl = dict.getBoolean("SSL",false);
        UTLFFactory.RemoteMachineSpec spec = getRemoteMachineSpec(default_ssl,null);

        MediaGrid<MediaMachine> grid = new MediaGrid<MediaMachine>(true);
        grid.createMachines(dict,spec,new MediaMachineImpl.Initializer());
        return grid;
    }
    
    /**
     * The grid list URL comes from the system property jp.ac.ixteria.db.rmi.servers or the
     * default. The new grid is installed only when it has machines, and failures are printed and
     * leave the current grid in place.
     */
    public static void setupDefaultGrid(String name) {

        try {
            UDict gridDict = Media.getRemoteMachineGrid(new URL(System.getProperty("jp.ac.ixteria.db.rmi.servers",Media.DefaultMediaMachineGridListURL)),name);
            boolean default_ssl = gridDict.getBoolean("SSL",false);
            UTLFFactory.RemoteMachineSpec spec = getRemoteMachineSpec(default_ssl,null);

            MediaGrid<MediaMachine> grid = new MediaGrid<MediaMachine>(true);
            grid.createMachines(gridDict,spec,new MediaMachineImpl.Initializer());
            if (grid != null&&!grid.isEmpty()) {
                setMediaGrid(grid);
            }
        }
        catch ( UTLFException | IOException | NotBoundException ex) {
            System.err.println(ex);
        }
    }
    
    // execute grid operations
    static MediaOp.Variable executeGridOps(MediaOps ops) throws RMGridException {
        // Uses whichever grid is current at the call, passing null when none is set.
        return new GridExecutor<MediaMachine>(mediaGrid,null).executeGridOps(ops);
    }
}
