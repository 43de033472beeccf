/*
 * A grid whose machines must implement UTLFMachine.
 */
package jp.ac.ixteria.db.utlf.grid;

import jp.ac.ixteria.db.rmi.RMGrid;

public class UTLFGrid<I extends UTLFMachine> extends RMGrid<I> {
	
    public UTLFGrid(boolean sh){
    	super(sh);
	}
}
