/*
 * Implements the remote machine's calls, and most of them return their value in an RMResult that
 * also carries the system load average. Unless keep-alive is set, the constructor redirects the
 * JVM's standard output and error into memory buffers, which getOut and getErr drain. It also
 * starts a watchdog that exits the JVM after rmTimeout milliseconds without a call. Most calls
 * restart that countdown by interrupting the watchdog. setTTL and terminate change the timeout and
 * restart it.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.ixteria.db.rmi.RMResult;
import jp.ac.ixteria.db.rmi.RMTask;
import jp.ac.ixteria.db.rmi.RemoteMachine;

public class RemoteMachineImpl implements RemoteMachine
{
    /**
     * The watchdog period in milliseconds, two minutes by default. It is atomic because remote
     * calls change it while the watchdog thread reads it.
     */
    AtomicInteger rmTimeout = new AtomicInteger(2*60*1000);
    Thread watchdog;
    String machineName;
    private boolean ssl;
    private boolean keepAlive;
	protected String servername;
	protected String bindip;
    /**
     * These static buffers are shared by all instances in the JVM. The null checks below create
     * them once, so a second instance does not replace streams already installed.
     */
    static ByteArrayOutputStream machineErr;
    static PrintStream machineErrPS;
    static ByteArrayOutputStream machineOut;
    static PrintStream machineOutPS;

    /**
     * Protected, so a subclass can change what happens when the timeout expires. The watchdog
     * calls it.
     */
    protected void exitRemoteMachine() {
        System.exit(0);
    }

	public RemoteMachineImpl(String sn, String bip, String name, boolean ka, boolean isSSL) throws IOException
	{
		servername = sn;
		bindip = bip;
        keepAlive = ka;
        ssl = isSSL;

        // With keep-alive the streams stay on the console and no watchdog runs, so alive, setTTL
        // and terminate do not affect the process lifetime.
        if(!keepAlive) {
            if(machineErr == null) {
                machineErr = new ByteArrayOutputStream();
                machineErrPS = new PrintStream(machineErr, true, "UTF-8");
                System.setErr(machineErrPS);
            }
            if(machineOut == null) {
                machineOut = new ByteArrayOutputStream();
                machineOutPS = new PrintStream(machineOut, true, "UTF-8");
                System.setOut(machineOutPS);
            }

            // exits the machine unless interrupted (kept alive) within rmTimeout
            watchdog =
                new Thread(
                           new Runnable() {
                               @Override
                               public void run() {
                                   // Each pass sleeps for the current timeout. An interrupt from a
                                   // call ends the sleep early, and the loop starts a fresh sleep
                                   // that rereads rmTimeout. For example, after setTTL(5000) the
                                   // machine exits 5 seconds later unless another call arrives.
                                   while(true) {
                                       try {
                                           Thread.sleep(rmTimeout.get());
                                           exitRemoteMachine();
                                       }
                                       catch(InterruptedException e) {
                                       }
                                   }
                               }
                           }
                           );
            watchdog.start();
        }
        
        machineName = name;
	}

    /**
     * Restarts the watchdog countdown. Does nothing when keep-alive left the watchdog null.
     */
    private void aliveRemoteMachine() {
        if(watchdog != null)
            watchdog.interrupt();
    }

    /**
     * getSystemLoadAverage returns a negative value on platforms that cannot supply it.
     */
    private void setStatusToResult(RMResult r) {
        r.setLoadAverage
            (ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
    }
        
    protected <T> RMResult<T> createResult(T v) {
        RMResult<T> r = new RMResult<T>();
        r.setValue(v);
        setStatusToResult(r);
        return r;
    }

    @Override
    public RMResult<String> getOut() {
        // Flushes the stream, copies the buffer and then clears it, so each call returns only
        // output written since the previous call. The result is empty in keep-alive mode, and this
        // call does not restart the watchdog.
        String out = "";
        if(machineOutPS != null)
            machineOutPS.flush();
        if(machineOut != null) {
            try {
                out = machineOut.toString("UTF-8");
            }
            catch(UnsupportedEncodingException e) {
            }
            machineOut.reset();
        }
        return createResult(out);
    }

    @Override
    public RMResult<String> getErr() {
        // Works the same way as getOut, but for the standard error buffer.
        String err = "";
        if(machineErrPS != null)
            machineErrPS.flush();
        if(machineErr != null) {
            try {
                err = machineErr.toString("UTF-8");
            }
            catch(UnsupportedEncodingException e) {
            }
            machineErr.reset();
        }
        return createResult(err);
    }

    @Override
    public RMResult<Void> alive() throws RemoteException {
        aliveRemoteMachine();
        return createResult(null);
    }

	@Override
	public String getServerName() throws RemoteException {
        aliveRemoteMachine();
		// Falls back to the java.rmi.server.hostname property when construction received no server
		// name.
		if(servername != null)
			return servername;
		return System.getProperty("java.rmi.server.hostname");
	}

    @Override
    public boolean isSSL() throws RemoteException {
        aliveRemoteMachine();
        return ssl;
    }

    @Override
    public String getMachineName() throws RemoteException {
        aliveRemoteMachine();
        return machineName;
    }

	@Override
	public <T> RMResult<T> echoObject(T obj) throws RemoteException {
        aliveRemoteMachine();
		return createResult(obj);
	}

	@Override
	public <T> RMResult<T> executeTask(RMTask<T> t) throws RemoteException
	{
        aliveRemoteMachine();
		try {
            // The task writes its diagnostics to a dedicated PrintWriter, and that text becomes
            // the result's error message. Closing the writer first flushes it.
            StringWriter sw = new StringWriter();
            PrintWriter err = new PrintWriter(sw);
            RMResult<T> r = createResult(t.execute(err));
            err.close();
            r.setErrorMessage(sw.getBuffer());
            // The load average is set again so that it reflects the state after the task has run.
            setStatusToResult(r);
            return r;
		} catch (Exception ex) {
			// Any exception from the task reaches the caller as the cause of a RemoteException.
			throw new RemoteException("execute", ex);
		}
	}

    @Override
    public RMResult<Void> vacuum() throws RemoteException
    {
        aliveRemoteMachine();
		// System.gc is only a request, and the JVM may ignore it.
		System.gc();
        return createResult(null);
	}

    @Override
    public RMResult<Void> terminate() throws RemoteException {
        // Cuts the timeout to one second and restarts the countdown, so the process exits about a
        // second later unless another call resets it first.
        rmTimeout.set(1000);
        if(watchdog != null)
            watchdog.interrupt();
        return createResult(null);
    }

    @Override
    public RMResult<Void> setTTL(int msec) throws RemoteException {
        // The new period applies to the countdown restarted here and to every later sleep.
        rmTimeout.set(msec);
        if(watchdog != null)
            watchdog.interrupt();
        return createResult(null);
    }
}
