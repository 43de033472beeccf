/*
 * Starts an RMI registry on the port given as the first argument (default 1099), using
 * LoaderHandler as the RMI class loader provider. It writes the process id to a pid file under
 * run/ and then blocks forever. A shutdown hook deletes that file on exit, and any startup failure
 * prints the trace and exits with status 1.
 */
package jp.ac.ixteria.db.rmi.registry;

import java.io.File;
import java.io.PrintWriter;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class RMIRegistry {
    private static Registry registry;

    public static void main(String[] args) {
        System.err.println("===== START =====");
        try {
            int regPort = args.length>=1 ? Integer.parseInt(args[0]) : 1099;
            // Set before the registry is created, because the provider property is read when RMI
            // class loading is first initialized.
            System.setProperty("java.rmi.server.RMIClassLoaderSpi", LoaderHandler.class.getName());
            registry = LocateRegistry.createRegistry(regPort);

            // The run directory must already exist; otherwise the PrintWriter throws and the
            // process exits with status 1.
            File pidFile = new File("run/" + RMIRegistry.class.getName() + ".pid");
            long pid = ProcessHandle.current().pid();
            try (PrintWriter pw = new PrintWriter(pidFile)) { pw.print("" + pid); }
            Runtime.getRuntime().addShutdownHook(new RemovePIDFile(pidFile));

            // Keep the process alive so the registry stays exported
            while (true) {
                // Interrupts are swallowed and sleeping resumes, so only exit or a signal ends the
                // process.
                try {
                    while (true) Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Runs as a shutdown hook. File.delete reports failure by returning false, so a missing file
     * is silently ignored.
     */
    private static class RemovePIDFile extends Thread {
        File pidFile;
        RemovePIDFile(File pf) { pidFile = pf; }
        @Override
        public void run() {
            try {
                if( pidFile != null ) pidFile.delete();
            } catch(Exception ex) {
                System.err.println(ex);
            }
        }
    }
}
