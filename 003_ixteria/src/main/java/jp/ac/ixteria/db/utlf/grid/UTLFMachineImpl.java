/*
 * Remote machine implementation for UTLF grids, built entirely by the RemoteMachineImpl
 * constructor. Its serializable Initializer is the one UTLFGrid.createMachines uses when no
 * initializer is given.
 */
package jp.ac.ixteria.db.utlf.grid;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import jp.ac.ixteria.db.rmi.RMGrid;
import jp.ac.ixteria.db.rmi.impl.RemoteMachineImpl;

/*** 
 * 分散処理機能を果たすリモートマシンの実装クラス
 ***/
public class UTLFMachineImpl extends RemoteMachineImpl implements UTLFMachine {
	/*** 
	 * インスタンスの生成
	 ***/
	public UTLFMachineImpl(String servername,String bindip,String name,boolean keepalive,boolean ssl) throws IOException {
		super(servername,bindip,name,keepalive,ssl);
	}
	/***
	 * 初期化処理の実装クラス
	 ***/
	static public class Initializer extends RMGrid.RMInitializer implements Serializable {
		@Override
		public Boolean execute(PrintWriter err) throws Exception {
			// Returning true without doing any work reports success for every machine.
			return true; // default no initialization
		}
	}
}
