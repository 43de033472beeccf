package jp.ac.ixteria.db.rmi.impl;

import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupID;
import java.rmi.activation.ActivationID;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Properties;

import jp.ac.ixteria.db.rmi.RMFactory;

/**
 * RMFactory の実装．
 * 新しい活性化グループに RemoteMachine を登録し，レジストリにバインドする．
 */
public class RMFactoryImpl extends RemoteMachineImpl implements RMFactory {
	/**
	 * Creates a new instance of RMFactoryImpl
	 * @param id activation id
	 * @param data marshalled data
	 * @throws RemoteException RMI関連の例外
	 * @throws IOException I/O関連の例外
	 * @throws ClassNotFoundException クラスが見つからない場合
	 */
	public RMFactoryImpl(ActivationID id, MarshalledObject<?> data) throws RemoteException, IOException, ClassNotFoundException {
		// Without socket factories, the default RMI sockets are used.
		this(id, data, null, null);
	}
	/**
	 * @param id activation id
	 * @param data marshalled data
	 * @param cs client socket factory
	 * @param ss server socket factory
	 * @throws RemoteException RMI関連の例外
	 * @throws IOException I/O関連の例外
	 * @throws ClassNotFoundException クラスが見つからない場合
	 */
	public RMFactoryImpl(ActivationID id, MarshalledObject<?> data, RMIClientSocketFactory cs, RMIServerSocketFactory ss) throws RemoteException, IOException, ClassNotFoundException {
		super(id, data, cs, ss);
	}
	/**
	 * RemoteMachine を使用可能にします．<br>
	 * <pre>
	 * 手順
	 * <ol>
	 * <li> ActivationGroupDescに与えるプロパティを作成
	 * <li> ActivationGroupDescの作成
	 * <li> ActivationGroupIDの登録
	 * <li> ActivationDescの作成
	 * <li> Activatable.register
	 * <li> Registryへrebind
	 * </ol>
	 * </pre>
	 * @param name 名前
	 * @param implClass 実装クラス名
	 * @param implCodebase 実装コードベース
	 * @param args コマンド引数
	 * @return 名前
	 * @throws RemoteException RMI関連の例外
	 */
	@Override
	public String bindRemoteMachine(String name, String implClass, String implCodebase, String[] args)	throws RemoteException{
		// Each call registers a new activation group, so every RemoteMachine runs in its own
		// activated JVM with the properties below.
		try {
			String home   = System.getProperty(Configuration.P_Home);
			String policy = System.getProperty(Configuration.P_Policy);
			String server = System.getProperty(Configuration.P_ServerName);
			Properties props = new Properties();
			// The child takes the SSL or plain policy from this factory's own mode.
			props.put(Configuration.P_SecurityPolicy, policy + (isSSL()?Configuration.POLICY_RM_SSL:Configuration.POLICY_RM));
			props.put(Configuration.P_ClassPath,  "no_classpath");
			props.put(Configuration.P_Codebase,   implCodebase);
			// The codebase is set both as this package's property and as the RMI server codebase,
			// which annotates classes the child exports.
			props.put(Configuration.P_ServerCodebase,   implCodebase);
			props.put(Configuration.P_Home,       home);
			props.put(Configuration.P_ServerName, server);
			props.put(Configuration.P_LeaseValue, Configuration.PV_LeaseValue);
			// A null command path selects the default java command; args are added to its command
			// line.
			ActivationGroupDesc rmDesc = new ActivationGroupDesc(props, new ActivationGroupDesc.CommandEnvironment(null, args));
			ActivationGroupID rmID = ActivationGroup.getSystem().registerGroup(rmDesc);
			// The name is the activation data, so the activated object receives its own registry
			// name.
			MarshalledObject<String> data = new MarshalledObject<>(name);
			ActivationDesc desc = new ActivationDesc(rmID, implClass, implCodebase, data);
			Remote stub = Activatable.register(desc);
			// Binds in the registry on this host; rebind replaces any existing binding of the same
			// name.
			LocateRegistry.getRegistry().rebind(name, stub);
			return name;
		} catch (Exception e) {
			// Every failure, checked or not, reaches the client as a RemoteException carrying the
			// cause.
			throw new RemoteException("bindRemoteMachine", e);
		}
	}
	/**
	 * RemoteMachine のバインドを解除します．
	 * @param name 名前
	 * @throws RemoteException RMI関連の例外
	 */
	@Override
	public void unbindRemoteMachine(String name) throws RemoteException {
		try {
			// Unbinding a missing name fails here, so RMI.unbindMachine checks list() first.
			LocateRegistry.getRegistry().unbind(name);
		} catch (Exception e) {
			throw new RemoteException("unbindRemoteMachine", e);
		}
	}
}
