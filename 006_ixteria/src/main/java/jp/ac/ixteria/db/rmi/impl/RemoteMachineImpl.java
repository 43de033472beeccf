/*
 * Serves one named remote machine as an activatable RMI object that runs client tasks, reports
 * load and captured console output, and deactivates itself when idle. The constructor redirects
 * System.out and System.err into shared in-memory buffers, which getOut and getErr drain. A
 * watchdog thread sleeps for rmTimeout milliseconds and then calls inactive. Most remote calls,
 * and terminate and setTTL, interrupt that sleep so the countdown restarts with the current
 * timeout.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.ixteria.db.rmi.RMResult;
import jp.ac.ixteria.db.rmi.RMTask;
import jp.ac.ixteria.db.rmi.RemoteMachine;

public class RemoteMachineImpl extends Activatable implements RemoteMachine {

  /**
   * Idle timeout in milliseconds, 120000 by default (two minutes); atomic because the watchdog
   * thread reads it while remote calls change it.
   */
  AtomicInteger rmTimeout = new AtomicInteger(120000);
  Thread watchdog;

  /**
   * Marks this object inactive in the activation system; any activation or remote failure is
   * ignored.
   */
  protected void exitRemoteMachine() {
    try {
      inactive(getID());
    } catch (ActivationException | RemoteException e) { }
  }

  String machineName;
  private boolean ssl;

  public RemoteMachineImpl(
    ActivationID id,
    MarshalledObject<?> data,
    RMIClientSocketFactory csf,
    RMIServerSocketFactory ssf
  ) throws RemoteException, IOException, ClassNotFoundException {
    // Port 0 exports the object on an anonymous port chosen at export time.
    super(id, 0, csf, ssf);
    // The buffers are static, so only the first instance in this JVM redirects the streams, and
    // every later instance shares and drains the same buffers.
    if (machineErr == null) {
      machineErr = new ByteArrayOutputStream();
      machineErrPS = new PrintStream(machineErr, true, "UTF-8");
      System.setErr(machineErrPS);
    }
    if (machineOut == null) {
      machineOut = new ByteArrayOutputStream();
      machineOutPS = new PrintStream(machineOut, true, "UTF-8");
      System.setOut(machineOutPS);
    }
    // ssl is true only when both factories are the SSL types; passing nulls, as the two-argument
    // constructor does, leaves it false.
    if (
      csf != null && csf instanceof RMSSLClientSocketFactory &&
      ssf != null && ssf instanceof RMSSLServerSocketFactory
    ) ssl = true;
    // 一定時間 alive 等の呼び出しが無ければ非活性化する
    watchdog = new Thread(new Runnable() {
      public void run() {
        while (true) {
          try {
            // An interrupt ends the sleep early and the loop sleeps again for the full current
            // timeout, so each interrupt acts as a reset rather than a stop.
            Thread.sleep(rmTimeout.get());
            exitRemoteMachine();
          } catch (InterruptedException e) { }
        }
      }
    });
    watchdog.start();
    // The activation data must hold a String, which becomes the value getMachineName returns.
    machineName = (String)data.get();
  }

  public RemoteMachineImpl(
    ActivationID id,
    MarshalledObject<?> data
  ) throws RemoteException, IOException, ClassNotFoundException {
    this(id, data, null, null);
  }

  /**
   * Resets the idle countdown by waking the watchdog out of its current sleep.
   */
  private void aliveRemoteMachine() {
    if (watchdog != null) watchdog.interrupt();
  }

  private void setStatusToResult(RMResult r) {
    r.setLoadAverage(
      ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()
    );
  }

  protected <T> RMResult<T> createResult(T v) {
    RMResult<T> r = new RMResult<T>();
    r.setValue(v);
    setStatusToResult(r);
    return r;
  }

  public RMResult<String> getOut() {
    String out = "";
    if (machineOutPS != null) machineOutPS.flush();
    if (machineOut != null) {
      try {
        out = machineOut.toString("UTF-8");
      } catch (UnsupportedEncodingException e) { }
      // Clearing after reading makes each call return only the output written since the previous
      // call.
      machineOut.reset();
    }
    return createResult(out);
  }

  static ByteArrayOutputStream machineErr;
  static PrintStream machineErrPS;

  public RMResult<String> getErr() {
    String err = "";
    if (machineErrPS != null) machineErrPS.flush();
    if (machineErr != null) {
      try {
        err = machineErr.toString("UTF-8");
      } catch (UnsupportedEncodingException e) { }
      machineErr.reset();
    }
    return createResult(err);
  }

  static ByteArrayOutputStream machineOut;
  static PrintStream machineOutPS;

  public RMResult<Void> alive() throws RemoteException {
    aliveRemoteMachine();
    return createResult(null);
  }

  public String getServerName() throws RemoteException {
    aliveRemoteMachine();
    return System.getProperty("java.rmi.server.hostname");
  }

  public boolean isSSL() throws RemoteException {
    aliveRemoteMachine();
    return ssl;
  }

  public String getMachineName() throws RemoteException {
    aliveRemoteMachine();
    return machineName;
  }

  public <T> RMResult<T> echoObject(T obj) throws RemoteException {
    aliveRemoteMachine();
    return createResult(obj);
  }

  public <T> RMResult<T> executeTask(RMTask<T> t) throws RemoteException {
    aliveRemoteMachine();
    try {
      StringWriter sw = new StringWriter();
      PrintWriter err = new PrintWriter(sw);
      // The task writes its diagnostics to err; that text travels back in the result, and any
      // exception from the task reaches the caller wrapped in a RemoteException.
      RMResult<T> r = createResult(t.execute(err));
      err.close();
      r.setErrorMessage(sw.getBuffer());
      setStatusToResult(r);
      return r;
    } catch (Exception ex) {
      throw new RemoteException("execute", ex);
    }
  }

  public RMResult<Void> vacuum() throws RemoteException {
    aliveRemoteMachine();
    System.gc();
    System.runFinalization();
    return createResult(null);
  }

  public RMResult<Void> terminate() throws RemoteException {
    // With a one-second timeout and the watchdog woken now, the object goes inactive about a
    // second later unless another call resets the countdown again.
    rmTimeout.set(1000);
    if (watchdog != null) watchdog.interrupt();
    return createResult(null);
  }

  public RMResult<Void> setTTL(int msec) throws RemoteException {
    // The new value takes effect at once because of the interrupt: after setTTL(30000), the object
    // goes inactive 30 seconds after the last call that resets the timer.
    rmTimeout.set(msec);
    if (watchdog != null) watchdog.interrupt();
    return createResult(null);
  }

}
