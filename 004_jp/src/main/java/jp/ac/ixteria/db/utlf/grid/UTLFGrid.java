package jp.ac.ixteria.db.utlf.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import jp.ac.ixteria.db.rmi.GridExecutor;
import jp.ac.ixteria.db.rmi.GridOps;
import jp.ac.ixteria.db.rmi.RMGrid;
import jp.ac.ixteria.db.rmi.RMGridException;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * UTLF Grid.
 * 
 */
public class UTLFGrid<I extends UTLFMachine> extends RMGrid<I> {
	/**
	 * UTLF machine Grid.
	 * 
	 * @param sh shuffle
	 */
	public UTLFGrid(boolean sh) {
		super(sh);
	}

	/**
	 * Create machines.
	 * 
	 * @param gridDict UTLF dictionary data for machines
	 * @param spec UTLF remote machine specification
	 * @param init initializer.
	 * @throws RemoteException RMI error
	 * @throws UTLFException UTLF error
	 * @throws IOException I/O error
	 * @throws NotBoundException Not bound to RMI
	 * @throws MalformedURLException Protocol error
	 * @see UDict
	 */
	public void createMachines(UDict gridDict,UTLFFactory.RemoteMachineSpec spec,UTLFMachineImpl.Initializer init) throws RemoteException,UTLFException,IOException,NotBoundException,MalformedURLException {
		// A null initializer falls back to one whose execute only returns TRUE.
		if( init == null ) init = new UTLFMachineImpl.Initializer();

		// The grid-wide SSL flag is the default, and each server entry can override it.
		boolean default_ssl = gridDict.getBoolean("SSL",false);

		for( UDict sDict : gridDict.getObjectList(UDict.class,"Servers") ) {
			String server = sDict.getText("Name",null);
			// Server entries with no Name are skipped silently.
			if( server == null ) continue;
			boolean ssl = sDict.getBoolean("SSL",default_ssl);

			// Weight defaults to 1.0 and Bias to 0.0 when the entry omits them.
			addMachine(server,ssl,spec.get(ssl),sDict.getReal("Weight",1.0),sDict.getReal("Bias",0.0),init);
		}

		// All machines must be ready before they are shuffled, so ordering covers only the
		// machines that came up.
		waitForReady();

		shuffle();
	}
	
    /**
	 * Execute grid operations
	 * @param <R> Result type
     * @param ops grid operations
     * @param err Error output
     * @return Result
     * @throws UTLFException UTLF error
     */
    public <R> R executeOps(GridOps<R> ops,PrintWriter err) throws UTLFException {
		try {
			return new GridExecutor<R>(this,err).executeGridOps(ops);
		}catch(RMGridException ex) {
			throw new UTLFException(ex);
		}
	}
}
