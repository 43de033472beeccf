/*
 * Builds a grid of remote machines from a configuration dictionary and runs grid operations on it.
 * createMachines adds a machine for each named Servers entry, then waits for readiness and
 * shuffles; executeOps passes an operation to a GridExecutor bound to this grid and wraps
 * RMGridException in UTLFException.
 */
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

/***
 *   ユニバーサルテーブル (UTLF) の分散処理のための機能
 ***/
public class UTLFGrid<I extends UTLFMachine> extends RMGrid<I> {
	/*** 
	 *  クラスの生成
	 ***/
	public UTLFGrid(boolean sh) { // from RMGrid
		super(sh);
	}
	public void createMachines(UDict gridDict,
			UTLFFactory.RemoteMachineSpec spec,
			RMInitializer init)
			throws RemoteException, UTLFException, IOException, NotBoundException, MalformedURLException {
		if (init == null) init = new UTLFMachineImpl.Initializer();
		// Grid-wide SSL default, which each server entry may override with its own SSL key.
		boolean default_ssl = gridDict.getBoolean("SSL",false);
		for (UDict sDict: gridDict.getObjectList(UDict.class,"Servers")) {
			String server = sDict.getText("Name", null);
			// Entries without a Name are skipped instead of failing the whole grid.
			if (server == null) continue;
			boolean ssl = sDict.getBoolean("SSL",default_ssl);
			// Absent Weight and Bias become 1.0 and 0.0, and the machine spec is chosen by the
			// entry's SSL flag.
			addMachine(server, ssl,
					spec.get(ssl),
					sDict.getReal("Weight", 1.0),
					sDict.getReal("Bias", 0.0),
					init);
		}
		waitForReady();
		shuffle();
	}
	/*** GridOps を実行する
	 * @param <R>
	 * @param ops 処理記述
	 * @param err 出力
	 * @return 戻り値
	 * @throws UTLFException
	 */
	public <R> R executeOps(GridOps<R> ops,PrintWriter err) throws UTLFException {
		try {
			return new GridExecutor<>(this,err).executeGridOps(ops);
		} catch (RMGridException ex) {
			throw new UTLFException(ex);
		}
	}
}
