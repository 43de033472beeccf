package jp.ac.ixteria.db.rmi;

import java.lang.management.ManagementFactory;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * RMI クラスは RemoteMachine オブジェクトを生成します．
 */
public class RMI {
	/**
	 * JVM-wide flag; the SSL socket factories also read it through getVerbose().
	 */
	static boolean verbose = false;
	/**
	 * Get the flag of the verbose printing of internal infomation.
	 * @return ON/OFF flag
	 */
	public static boolean getVerbose(){
		return verbose;
	}
	/**
	 * Set the flag of the verbose printing of internal infomation
	 * @param b ON/OFF flag
	 */
	public static void setVerbose(boolean b){
		verbose = b;
	}
	/**
	 * Two minutes in milliseconds: 1000*60*2 = 120000.
	 */
	public static final int machineLifeTime = 1000*60*2;
	/**
	 * Suffix added to both machine names and the RMFactory lookup name, so plain and SSL entries
	 * can share one registry, e.g. "m1" and "m1/SSL".
	 */
	public static final String SSL_suffix = "/SSL";

	/**
	 * 指定した RemoteMachine のバインドを解除します．<br>
	 * 名前がレジストリに登録されていない場合は何もしません．
	 * @param hostName ホスト名
	 * @param SSL SSL ON/OFF
	 * @param name RMI名
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static void unbindMachine(String hostName, boolean SSL, String name) throws RemoteException,NotBoundException {
		// Pass the name without the suffix; it is appended here when SSL is true.
		Registry reg = LocateRegistry.getRegistry(hostName);
		if (SSL) name = name + RMI.SSL_suffix;
		// Scanning list() lets a missing machine return quietly. Only the factory lookup below can
		// still throw NotBoundException.
		boolean found = false;
		for(String s: reg.list()){
			if(name.equals(s)) found = true;
		}
		if(!found) return;
		// The unbind goes through the remote factory, which unbinds from the registry on its own
		// host. The factory is terminated after each use.
		RMFactory rmf = (RMFactory)reg.lookup(RMFactory.class.getName() + (SSL?RMI.SSL_suffix:""));
		rmf.unbindRemoteMachine(name);
		rmf.terminate();
	}
	/**
	 * Create a RemoteMachine on a specified host
	 * @param hostName ホスト名
	 * @param SSL SSL ON/OFF
	 * @param name 名前
	 * @param implClass 実装クラス
	 * @param implCodebase 実装コードベース
	 * @param args RemoteMachine起動コマンド引数
	 * @param sharable 共用ON/OFF
	 * @return RemoteMachine
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static RemoteMachine createMachine(String hostName, boolean SSL, String name, String implClass, String implCodebase, String[] args, boolean sharable) throws RemoteException,NotBoundException{
		Registry reg = LocateRegistry.getRegistry(hostName);
		RemoteMachine rm = null;
		RMFactory rmf = null;
		// A null name becomes this JVM's runtime name, so each client JVM gets its own machine.
		if(name==null) name = ManagementFactory.getRuntimeMXBean().getName();
		if (SSL) name = name + RMI.SSL_suffix;
		if(verbose){
			System.err.println("RMI.createMachine: Regisitry: "+reg);
			for(String s: reg.list()){
				System.err.println("RMI.createMachine: "+hostName+": Name: " + s);
			}
		}
		// A name that is already bound is reused without contacting the factory, and rmf stays
		// null.
		boolean found = false;
		for(String s: reg.list()){
			if(name.equals(s)) found = true;
		}
		if(!found){
			if(verbose) System.err.println("Lookup: "+RMFactory.class.getName() + (SSL?RMI.SSL_suffix:""));
			rmf = (RMFactory)reg.lookup(RMFactory.class.getName() + (SSL?RMI.SSL_suffix:""));
			if(verbose) {
				System.err.println("ServerName: "+rmf.getServerName()+(rmf.isSSL()?" (SSL)":""));
				System.err.println("MachineName: "+rmf.getMachineName());
			}
			// Binding goes through the factory on the registry host, which registers the
			// activation group there.
			rmf.bindRemoteMachine(name, implClass, implCodebase, args);
		}
		// The lookup is done after binding, so the returned stub refers to the name just checked
		// or bound.
		rm = (RemoteMachine)reg.lookup(name);
		if(rmf!=null){
			// Only a machine bound by this call is unbound when sharable is false. The stub
			// already obtained stays with the caller, while other clients can no longer find it by
			// name. A machine that was already bound stays bound.
			if(!sharable) rmf.unbindRemoteMachine(name);
			rmf.terminate();
		}
		if(verbose) {
			System.err.println("RMI.createMachine: Name: "+hostName+":"+name);
		}
		// Only sharable machines get their lifetime extended here.
		if(sharable) rm.alive();
		return rm;
	}
	/**
	 * RemoteMachine のSpecification
	 */
	public static class RemoteMachineSpec {
		/**
		 * 名前
		 */
		public String name;
		/**
		 * 実装クラス
		 */
		public String implClass;
		/**
		 * 実装コードベース
		 */
		public String implCodebase;
		/**
		 * RemoteMachine起動コマンド引数
		 */
		public String[] commandArguments;
		/**
		 * Get the printable form of this object.
		 * @return String 印字形式
		 */
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append("Name: ").append(name).append("\n");
			sb.append("Class: ").append(implClass).append("\n");
			sb.append("Codebase: ").append(implCodebase).append("\n");
			sb.append("CommandArguments:");
			// commandArguments must be non-null here. An empty array ends the text at
			// "CommandArguments:".
			for(String s: commandArguments){
				sb.append(" ").append(s);
			}
			return sb.toString();
		}
	}
	/**
	 * Create a RemoteMachine on a specified host
	 * @param hostName ホスト名
	 * @param SSL SSL ON/OFF
	 * @param spec specification
	 * @param sharable 共用ON/OFF
	 * @return RemoteMachine
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static RemoteMachine createMachine(String hostName, boolean SSL, RemoteMachineSpec spec, boolean sharable) throws RemoteException,NotBoundException{
		// Spec fields are passed as they are; a null spec.name takes the JVM-name default.
		return createMachine(hostName,SSL,spec.name,spec.implClass,spec.implCodebase,spec.commandArguments, sharable);
	}
	/**
	 * Create a RemoteMachine on a specified host
	 * @param hostName ホスト名
	 * @param SSL SSL ON/OFF
	 * @param guid 名前
	 * @param implClass 実装クラス
	 * @param implCodebase 実装コードベース
	 * @param args RemoteMachine起動コマンド引数
	 * @return RemoteMachine
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static RemoteMachine createMachine(String hostName, boolean SSL, String guid, String implClass, String implCodebase,String[] args) throws RemoteException, NotBoundException{
		// Overloads without a sharable flag create non-sharable machines.
		return createMachine(hostName, SSL, guid, implClass, implCodebase, args, false);
	}
	/**
	 * Create a RemoteMachine on a specified host without SSL
	 * @param hostName ホスト名
	 * @param guid 名前
	 * @param implClass 実装クラス
	 * @param implCodebase 実装コードベース
	 * @param args RemoteMachine起動コマンド引数
	 * @return RemoteMachine
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static RemoteMachine createMachine(String hostName, String guid, String implClass, String implCodebase,String[] args) throws RemoteException, NotBoundException{
		return createMachine(hostName, false, guid, implClass, implCodebase, args, false);
	}
	/**
	 * Connect to a specified RemoteMachine
	 * @param hostName host name
	 * @param SSL SSL ON/OFF
	 * @param name RemoteMachine name
	 * @return RemoteMachine, or null if the name is not bound
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static RemoteMachine connectMachine(String hostName, boolean SSL, String name) throws RemoteException,NotBoundException{
		Registry reg = LocateRegistry.getRegistry(hostName);
		RemoteMachine rm = null;
		if (SSL) name = name + RMI.SSL_suffix;
		if(verbose){
			System.err.println("RMI.connectMachine: Regisitry: "+reg);
			for(String s: reg.list()){
				System.err.println("RMI.connectMachine: Name: " + s);
			}
		}
		boolean found = false;
		for(String s: reg.list()){
			if(name.equals(s)) found = true;
		}
		// A name that is not listed returns null instead of throwing. A successful connect extends
		// the machine's lifetime.
		if (!found) return null;
		rm = (RemoteMachine)reg.lookup(name);
		if(verbose) {
			System.err.println("RMI.connectMachine: Name: "+hostName+":"+name);
		}
		rm.alive();
		return rm;
	}
	/**
	 * Create a sharable RemoteMachine on a specified host
	 * @param hostName ホスト名
	 * @param SSL SSL ON/OFF
	 * @param guid 名前
	 * @param implClass 実装クラス
	 * @param implCodebase 実装コードベース
	 * @param args RemoteMachine起動コマンド引数
	 * @return RemoteMachine
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static RemoteMachine createSharableMachine(String hostName, boolean SSL, String guid, String implClass, String implCodebase,String[] args) throws RemoteException, NotBoundException{
		return RMI.createMachine(hostName, SSL, guid, implClass, implCodebase, args, true);
	}
	/**
	 * Create a sharable RemoteMachine on a specified host without SSL
	 * @param hostName ホスト名
	 * @param guid 名前
	 * @param implClass 実装クラス
	 * @param implCodebase 実装コードベース
	 * @param args RemoteMachine起動コマンド引数
	 * @return RemoteMachine
	 * @throws RemoteException RMI関連の例外
	 * @throws NotBoundException 名前が見つからない場合
	 */
	public static RemoteMachine createSharableMachine(String hostName, String guid, String implClass, String implCodebase,String[] args) throws RemoteException, NotBoundException{
		return RMI.createMachine(hostName, false, guid, implClass, implCodebase, args, true);
	}
}
