import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.rmi.RMFactory;
import jp.ac.ixteria.db.rmi.RMI;
import jp.ac.ixteria.db.rmi.impl.RMActivator;

public class RMID {
	RMID() {}
	
	public static void main(String[] args) throws Exception {
		try {
			System.setSecurityManager(new LaxSecurityManager());
		} catch (java.lang.UnsupportedOperationException|java.lang.SecurityException ex) {
			System.err.println(ex);
		}
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		System.setErr(new PrintStream(System.err, true, "UTF-8"));
		
		List<String> rmiservers = new ArrayList<>();
		String cmd = null;
		boolean ssl = false;
		boolean keepAlive = false;
		java.util.ArrayList<String> rargs = new java.util.ArrayList<>();
		for (int i = 0 ; i < args.length ; ++i) {
			if ("-server".equals(args[i]) && i+1 < args.length) {
				rmiservers.add(args[++i]);
			} else if ("-ssl".equals(args[i])) {
				ssl = true;
			} else if ("-keep-alive".equals(args[i])) {
				keepAlive = true;
			} else if (args[i].startsWith("-")) {
				System.err.println("No such option: " + args[i]);
			} else {
				if (cmd == null) {
					cmd = args[i];
					continue;
				}
				rargs.add(args[i]);
			}
		}
		
		RMI.setVerbose(true);
		
		if (cmd == null) {
			System.err.println("Command is not specified.");
			System.exit(0);
		}
		switch (cmd) {
		case "show": {
			for (String server : rmiservers) {
				Registry registry = LocateRegistry.getRegistry(server);
				System.out.println("Regisitry: "+server);
				for (String s : registry.list()) {
					System.err.println("\tName: "+s);
				}
			}
			break;
		}
		
		case "factory": {
			for (String arg : rargs) System.out.println("Argument: "+arg);
			
			// First argument: plain factory server, second argument: SSL factory server
			try {
				if (rargs.size() >= 1) {
					String sname = rargs.get(0);
					if (TextUtility.textIsValid(sname) && !sname.equals("NONE")) activate_factory(sname, false);
				}
				if (rargs.size() >= 2) {
					String sname = rargs.get(1);
					if (TextUtility.textIsValid(sname) && !sname.equals("NONE")) activate_factory(sname, true);
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			}
			
			java.io.File pidFile = new java.io.File("run/"+RMFactory.class.getName()+".pid");
			{
				String pname = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
				int idx = pname.indexOf("@");
				if (idx >= 0) {
					try (PrintWriter pw = new PrintWriter(pidFile)) {
						pw.print(pname.substring(0, idx));
					}	
				}
			}
			Runtime.getRuntime().addShutdownHook(new RemovePIDFile(pidFile));
			break;
		}
		
		default:{
			System.err.println("No such command: " + cmd);
			break;
		}}
	}
	
	private static class RemovePIDFile extends Thread {
		java.io.File pidFile;
		RemovePIDFile(java.io.File pf) {
			pidFile = pf;
		}
		@Override
		public void run() {
			try {
				if (pidFile != null) pidFile.delete();
			} catch (Exception ex) {
				System.err.println(ex);
			}
		}
	}
	
	private static void activate_factory(String servername, boolean ssl) throws Exception {
		String codebase = System.getProperty("jp.ac.ixteria.db.rmi.codebase", RMFactoryImpl.accept_CODEBASE);
		System.err.println("Accepting Codebase: " + codebase);
		RMFactoryImpl.accept_CODEBASE = codebase;
		
		String proph = System.getProperty("jp.ac.ixteria.db.rmi.home");
		String bindip = null;
		
		// servername is "AUTO" or "hostname[/bindip]"
		if ("AUTO".equals(servername)) {
			servername = java.net.InetAddress.getLocalHost().getHostName();
		} else if (servername != null) {
			int idx = servername.indexOf("/");
			if (idx >= 0) {
				bindip = servername.substring(idx+1);
				servername = servername.substring(0, idx);
			}
		}
		
		if (servername != null) {
			System.setProperty("java.rmi.server.hostname", servername);
		}
		
		if (bindip != null) {
			System.setProperty("java.rmi.server.bindip", bindip);
		}
		
		String name = RMFactory.class.getName() + (ssl ? "/SSL" : "");
		RMActivator.activate(servername, bindip, RMFactoryImpl.class.getName(), name, true, ssl);
	}
}
