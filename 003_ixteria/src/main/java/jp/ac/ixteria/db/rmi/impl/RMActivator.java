/*
 * Starts one remote machine from the command line. main parses the flags and two positional
 * arguments. activate then loads the named implementation class by reflection and constructs it.
 * It exports the object over RMI with plain or SSL socket factories and rebinds it in the local
 * registry under the given name. Each activation also registers a shutdown hook that unbinds that
 * name and unexports the object when the JVM exits. The host name and bind IP passed in come from
 * the java.rmi.server.hostname and java.rmi.server.bindip system properties.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

import jp.ac.ixteria.db.rmi.RMI;
import jp.ac.ixteria.db.rmi.RemoteMachine;

/**
 * Remote Machine Activator
 *
 */

public class RMActivator
{
	/** constructor */
	RMActivator() {}

	/**
	 * main, start RemoteMachine.
	 */
    public static void main(String args[]) throws Exception
	{
        // Both standard streams are rewrapped as auto-flushing UTF-8 printers, so messages printed
        // later are encoded the same way on every platform.
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        System.setErr(new PrintStream(System.err, true, "UTF-8"));
		
        boolean ssl = false;
        boolean keepAlive = false;
        boolean verbose = false;
        ArrayList<String> rargs = new ArrayList<String>();

        // Options may appear anywhere among the arguments. Any unknown argument starting with '-'
        // is reported and skipped, and every other argument is positional. For example, '-ssl Impl
        // rm1' gives ssl=true and rargs=[Impl, rm1]. Positionals beyond the second are ignored.
        for(int i = 0; i < args.length; i++) {
            if("-ssl".equals(args[i]))
                ssl = true;
            else if("-keep-alive".equals(args[i]))
                keepAlive = true;
            else if("-verbose".equals(args[i]))
                verbose = true;
            else if(args[i].startsWith("-"))
                System.err.println("No such option: " + args[i]);
            else
                rargs.add(args[i]);
        }

        RMI.setVerbose(verbose);
        // With fewer than two positional arguments, main prints the usage line and exits with
        // status 0.
        if(rargs.size() < 2) {
            System.err.println("Usage: RMActivator implClass name");
            System.exit(0);
        }

		try {
            // An exception from activation is printed rather than rethrown, so main returns
            // normally.
            activate(System.getProperty("java.rmi.server.hostname"), System.getProperty("java.rmi.server.bindip"),
                     rargs.get(0), rargs.get(1),
                     keepAlive, ssl);
		}
		catch(Exception ex) {
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Shutdown hook: unbinds the registry name and unexports the remote object.
	 */
    private static class Unbinder extends Thread {
        String name;
        Remote remote;
        Unbinder(String n, Remote o) {
            name = n;
            remote = o;
        }
        @Override
        public void run() {
            System.out.println("Shutdown(hook)...");
            try {
                // Each step is skipped when its field is null. The name is unbound before the
                // object is unexported. Any failure, such as the registry already being gone, is
                // printed and the hook ends.
                if(name != null)
                    LocateRegistry.getRegistry().unbind(name);
                if(remote != null)
                    UnicastRemoteObject.unexportObject(remote, false);
            } catch(Exception ex) {
                System.err.println(ex);
            }
        }
    }

	/**
	 * @param servername server host name
	 * @param bindip bind ip address
	 * @param classname RemoteMachine implement class name
	 * @param name RemoteMachine registry name
	 * @param keepAlive keep alive flag
	 * @param ssl use ssl flag
	 */
    public static RemoteMachine activate(String servername, String bindip, String classname, String name, boolean keepAlive, boolean ssl) throws Exception
	{
        // A class that cannot be loaded is printed as an error, and activate returns null.
        Class cl = null;
        try {
            cl = Class.forName(classname);
        }
        catch(Exception ex) {
            System.err.println(ex);
            return null;
        }

        if(cl == null) {
            System.err.println("Class is not found : " + classname);
        }

        // The implementation class needs a public constructor taking (String, String, String,
        // boolean, boolean), meaning server name, bind IP, registry name, keep-alive and SSL.
        // Otherwise getConstructor throws NoSuchMethodException to the caller.
        Constructor constructor = cl.getConstructor(new Class[]{String.class, String.class, String.class, Boolean.TYPE, Boolean.TYPE});
        if(constructor == null)
            return null;
        else {
            RemoteMachine rm = (RemoteMachine)constructor.newInstance(new Object[]{servername, bindip, name, keepAlive, ssl});
            // Port 0 lets the system pick an anonymous port. The SSL server factory reads its PKI
            // files from the home property. The plain factory is tied to the given server name and
            // bind IP.
            Remote stub = UnicastRemoteObject
                .exportObject(rm, 0,
                              (ssl ? new RMSSLClientSocketFactory() : new RMClientSocketFactory()),
                              (ssl ? new RMSSLServerSocketFactory() : new RMServerSocketFactory(servername, bindip)));
            // rebind replaces any existing binding for this name in the registry on the default
            // local port. The registry must already be running for this call to succeed.
            LocateRegistry.getRegistry().rebind(name, stub);
            // The hook receives the implementation object, because that is what was exported and
            // what unexportObject expects.
            Runtime.getRuntime().addShutdownHook(new Unbinder(name, rm));
            return rm;
        }
	}
}
