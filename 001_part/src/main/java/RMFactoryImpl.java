import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.rmi.RMFactory;
import jp.ac.ixteria.db.rmi.impl.RMActivator;
import jp.ac.ixteria.db.rmi.impl.RemoteMachineImpl;

public class RMFactoryImpl extends RemoteMachineImpl implements RMFactory {
	public RMFactoryImpl(String servername, String bindip, String name, boolean keepalive, boolean ssl) throws IOException {
		super(servername, bindip, name, keepalive, ssl);
	}

	static java.util.concurrent.Semaphore sem = new java.util.concurrent.Semaphore(1);

	static boolean registryHas(String name) throws RemoteException {
		for (String n : LocateRegistry.getRegistry().list()) {
			if (name.equals(n)) return true;
		}
		return false;
	}

	static String accept_CODEBASE = "http://codebase.example/dist/EDB/Java/";

	@Override
	public String bindRemoteMachine(String name, String implClass, String implCodebase, String[] args) throws RemoteException {
		System.out.println(ChronoUtility.nowAsLocalDateTime() + ": Bind: " + name);
		if (accept_CODEBASE != null &&!implCodebase.startsWith(accept_CODEBASE)) {
			return null;
		}

		boolean ssl = isSSL();

		java.util.ArrayList<String> cmd = new java.util.ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-Djava.rmi.server.codebase=" + implCodebase);
		{
			String p = System.getProperty("jp.ac.ixteria.db.rmi.home");
			if (p != null) cmd.add("-Djp.ac.ixteria.db.rmi.home=" + p);
		}
		if (servername != null) cmd.add("-Djava.rmi.server.hostname="+servername);
		if (bindip != null) cmd.add("-Djava.rmi.server.bindip="+bindip);
		// Only a fixed set of JVM options is passed on to the child process
		if (args != null) for (String def : args) {
			switch (def) {
			case "-Xmx1024m":
			case "-Xmx2048m":
			case "-Xmx3072m":
			case "-Xmx4096m":
			case "-Xmx5120m":
			case "-Xmx6144m":
			case "-Xmx7168m":
			case "-Xmx8192m":
			case "-Xmx10240m":
			case "-Xmx11264m":
			case "-Xmx12288m":
			case "-Xmx13312m":
			case "-Xmx14336m":
			case "-Xmx16384m":
			case "-Xmx18432m":
			case "-Xmx20480m":
			case "-Xmx22528m":
			case "-Xmx24576m":
			case "-Xmx26624m":
			case "-Xmx28672m":
			case "-Xmx30720m":
			case "-Xmx32768m":
			case "-Djava.awt.headless=true":
				cmd.add(def);
				break;
			case "-client":
			case "-server":
			case "-d32":
			case "-d64":
			default:
				break;
			}
		}

		String filename = implCodebase;
		{
			int idx = filename.lastIndexOf("/");
			if (idx >= 0) filename = filename.substring(idx+1);
		}

		if (!new File("bin").exists()) new File("bin").mkdir();
		try {
			if (!retrieveToFile(new java.net.URI(implCodebase).toURL(), new File("bin/" + filename))) {
				return null;
			}
		} catch (Exception ex) {
			System.err.println(ex);
			return null;
		}

		sem.acquireUninterruptibly();
		try {
			if (registryHas(name)) return name;

			cmd.add("-cp");
			cmd.add("bin/" + filename);
			cmd.add(RMActivator.class.getName());
			if (ssl) cmd.add("-ssl");
			cmd.add(implClass);
			cmd.add(name);
			System.out.println(ChronoUtility.nowAsLocalDateTime() + ": Command:");
			for (String s : cmd) System.out.println("\t"+s);

			try {
				new ProcessBuilder(cmd).inheritIO().start();
			} catch (Exception ex) {
				throw new RemoteException("bindRemoteMachine", ex);
			}

			// Wait up to about 10 seconds for the new process to register itself
			for (int cnt = 0 ; cnt < 100 ; ++cnt) {
				if (registryHas(name)) break;
				try {
					Thread.sleep(100);
				} catch (Exception ex) {}
			}
		} finally {
			sem.release();
		}
		return name;
	}

	@Override
	public void unbindRemoteMachine(String name) throws RemoteException {
		System.out.println(ChronoUtility.nowAsLocalDateTime() + ": Unbind: " + name);

		try {
			LocateRegistry.getRegistry().unbind(name);
		} catch (Exception ex) {
			throw new RemoteException("unbindRemoteMachine", ex);
		}
	}

	static private final int BUFSIZ = 8192;

	static boolean retrieveToFile(java.net.URL url, File file) {
		boolean st = false;
		java.net.HttpURLConnection connection = null;

		try {
			connection = (java.net.HttpURLConnection)url.openConnection();
			connection.connect();
			java.io.InputStream in = new java.io.BufferedInputStream(connection.getInputStream());
			if (file != null) {
				File tmp = File.createTempFile("temp", null, file.getParentFile());
				java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(tmp));
				while (true) {
					byte[] buf = new byte[BUFSIZ];
					int len = in.read(buf, 0, buf.length);
					if (len <= 0) break;
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
				tmp.renameTo(file);
			} else {
				while (true) {
					byte[] buf = new byte[BUFSIZ];
					int len = in.read(buf, 0, buf.length);
					if (len <= 0) break;
				}
				in.close();
			}

			st = true;
		} catch(java.io.IOException ex) {
			System.err.println(ex);
		}

		return st;
	}
}
