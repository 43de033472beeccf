/*
 * Command-line tool that registers two activatable factories with the RMI activation system: a
 * plain RMFactoryImpl and an SSL SSLRMFactoryImpl. Each gets its own activation group, whose JVM
 * properties come from the codebase, home and policy system properties and from the host name
 * given as an argument. Each activation descriptor is then registered, and its stub is bound in
 * the RMI registry on that host. The plain stub is bound under the RMFactory class name and the
 * SSL stub under that name plus "/SSL".
 */
package jp.ac.ixteria.db.rmi.impl;

import java.net.InetAddress;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupID;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import jp.ac.ixteria.db.rmi.RMFactory;

/**
 * RMI Activation 登録クラス
 */
public class Setup {
  
  /**
   * コンストラクタ (使用不可)
   */
  private Setup() 
  { /* empty */ }
  
  /**
   * エントリポイント
   * @param args 引数
   * @throws Exception 例外
   */
  public static void main(String[] args) throws Exception
  {
    // A default SecurityManager is installed when none is set, so permission checks apply to the
    // registration calls below.
    if (System.getSecurityManager() == null)
      System.setSecurityManager(new SecurityManager());
    
    // Fewer than two arguments prints the usage text and exits with status 0; arguments past the
    // second are ignored.
    if (args.length < 2) {
      System.err.println("Usage: Setup{<servername>|AUTO} {<ssl-servername>|AUTO} \n");
      System.exit(0);
    }
    
    // パラメータの設定
    String implClass = RMFactoryImpl.class.getName();
    // These three system properties must be set, because Properties rejects null values with a
    // NullPointerException when they are put below.
    String codebase = System.getProperty("jp.ac.ixteria.db.rmi.codebase");
    String home = System.getProperty("jp.ac.ixteria.db.rmi.home");
    String policy = System.getProperty("jp.ac.ixteria.db.rmi.policy");
    // The same string serves as the registry binding name and as the activation data handed to the
    // activated object.
    String machinename = RMFactory.class.getName();
    String servername = args[0]; // ここではrmfactoryのマシン名
    // AUTO is replaced by this machine's local host name.
    if ("AUTO".equals(servername)) servername = InetAddress.getLocalHost().getHostName();
    
    Properties props = new Properties();
    // The group JVM's policy file is the policy directory plus "/rmfactory.policy".
    props.put("java.security.policy", policy+"/rmfactory.policy");
    props.put("java.class.path", "no_classpath");
    props.put("jp.ac.ixteria.db.rmi.home", home);
    props.put("jp.ac.ixteria.db.rmi.policy", policy);
    props.put("jp.ac.ixteria.db.rmi.codebase", codebase);
    // Sets the host name that stubs exported in the group JVM advertise, which matches the
    // registry host used below.
    props.put("java.rmi.server.hostname", servername);
    props.put("java.rmi.server.codebase", codebase);
    
    // A null command environment leaves the group JVM's launch command to the activation system's
    // default.
    ActivationGroupDesc rmfDesc = new ActivationGroupDesc(props, null);
    
    // Each run registers a new group, so running Setup twice leaves two groups per factory.
    ActivationGroupID rmFactoryID =
    ActivationGroup.getSystem().registerGroup(rmfDesc);
    
    MarshalledObject<String> data = new MarshalledObject<String>(machinename);
    
    ActivationDesc desc =
    new ActivationDesc(rmFactoryID, implClass, codebase, data);
    
    // Registering returns a stub without creating the object; activation happens on the first
    // remote call.
    Remote stub = Activatable.register(desc);
    
    // rebind replaces any existing binding of that name, in the registry on the default port of
    // servername.
    LocateRegistry.getRegistry(servername).rebind(machinename, stub);
    
    System.out.println("Activation "+machinename+" descriptor registered on "+servername+".");
    
    
    // SSL 対応
    
    String sslImplClass = SSLRMFactoryImpl.class.getName();
    String sslCodebase = System.getProperty("jp.ac.ixteria.db.rmi.codebase");
    String sslHome = System.getProperty("jp.ac.ixteria.db.rmi.home");
    String sslPolicy = System.getProperty("jp.ac.ixteria.db.rmi.policy");
    // The "/SSL" suffix keeps the SSL stub's binding distinct from the plain one in the same
    // registry.
    String sslMachinename = RMFactory.class.getName()+"/SSL";
    String sslServername = args[1]; // ここではrmfactoryのマシン名
    if ("AUTO".equals(sslServername)) sslServername = InetAddress.getLocalHost().getHostName();
    
    Properties sslProps = new Properties();
    // The SSL group uses its own policy file, "rmfactory-ssl.policy", in the same policy
    // directory.
    sslProps.put("java.security.policy", sslPolicy+"/rmfactory-ssl.policy");
    sslProps.put("java.class.path", "no_classpath");
    sslProps.put("jp.ac.ixteria.db.rmi.home", sslHome);
    sslProps.put("jp.ac.ixteria.db.rmi.policy", sslPolicy);
    sslProps.put("jp.ac.ixteria.db.rmi.codebase", sslCodebase);
    sslProps.put("java.rmi.server.hostname", sslServername);
    sslProps.put("java.rmi.server.codebase", sslCodebase);
    
    ActivationGroupDesc sslRmfDesc = new ActivationGroupDesc(sslProps, null);
    
    ActivationGroupID sslRmFactoryID =
    ActivationGroup.getSystem().registerGroup(sslRmfDesc);
    
    MarshalledObject<String> sslData = new MarshalledObject<String>(sslMachinename);
    
    ActivationDesc sslDesc =
    new ActivationDesc(sslRmFactoryID, sslImplClass, sslCodebase, sslData);
    
    Remote sslStub = Activatable.register(sslDesc);
    
    LocateRegistry.getRegistry(sslServername).rebind(sslMachinename, sslStub);
    
    System.out.println("Activation "+sslMachinename+" descriptor registered on "+sslServername+".");
    
  }
  
}
