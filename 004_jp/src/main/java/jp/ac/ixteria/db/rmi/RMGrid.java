/*
 * Spreads serializable tasks over a set of remote machines and keeps per-machine counters that
 * decide where each call runs. Machines are created or looked up on background threads. Each
 * thread registers in connectors and, once any initializer task reports success, adds an RMC to
 * the shared vector; waitForReady polls that thread list. Each executeTask call takes a context
 * from getRemoteMachineContext, which raises its in-progress count, runs the task, feeds the
 * returned load average back and releases the count in a finally block. A daemon Notifier
 * periodically pings every machine and relays its buffered output, while whole-grid operations
 * iterate over a snapshot of the contexts.
 */
package jp.ac.ixteria.db.rmi;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.ConnectIOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ac.ixteria.db.common.TextUtility;

public class RMGrid<RM extends RemoteMachine> {
	/**
	 * Round-robin start point for the machine scan; wraps negative after overflow, so
	 * getRemoteMachineContext reduces it with floorMod to stay within range.
	 */
	private AtomicInteger rmIdx = new AtomicInteger();

	/**
	 * Passed to RMI.createMachine for created machines and gates unbinding in purge and terminate;
	 * the constructor taking a server list sets it true.
	 */
	private boolean sharable;
	
	/**
	 * Per-machine bookkeeping. The counters are atomic because connector threads, the notifier and
	 * concurrent executeTask callers update them without a common lock.
	 */
	protected class RMC {
		private RM rm;
		AtomicInteger	inProgress = new AtomicInteger();
		AtomicInteger	executions = new AtomicInteger();
		AtomicInteger	fatalExceptions = new AtomicInteger();
		AtomicInteger	exceptions = new AtomicInteger();
		double			weight = 1.0;
		double			bias = 0.0;
		/**
		 * Load average is kept as a fixed-point int in thousandths so it fits an AtomicInteger;
		 * for example 1.2345 is stored as 1234 and read back as 1.234.
		 */
		private static final int LA_SCALE = 1000;
		AtomicInteger loadAverage = new AtomicInteger(0);
		public double getLoadAverage() {
			return ((double)loadAverage.get())/LA_SCALE;
		}
		/**
		 * The creator and connector threads pass -1.0 when no initializer ran, and the negative
		 * check skips it, so the stored load stays 0.
		 */
		void setLoadAverage(final double la) {
			if(la < 0.0) return;	// Neglect negative values
			loadAverage.set((int)(la * LA_SCALE));
		}
		RMC(RM rm, double weight, double bias){
			this.rm = rm;
			this.weight = weight;
			this.bias = bias;
		}
		public RM getRM() { return rm;}
		void unbind() throws RemoteException, NotBoundException {
			RMI.unbindMachine(rm.getServerName(), rm.isSSL(), rm.getMachineName());
		}
		void startExecution() {
			executions.incrementAndGet();
			inProgress.incrementAndGet();
		}
		public void releaseExecution() {
			inProgress.decrementAndGet();
		}
		public void countConnectException(RemoteException ex) {
			fatalExceptions.incrementAndGet();
			if(RMI.verbose) System.err.println(ex);
		}
		public void countException(RemoteException ex) {
			exceptions.incrementAndGet();
			if(RMI.verbose) System.err.println(ex);
		}
		/**
		 * Ranks keys in order: fewer fatal exceptions, then lower bias + (load + inProgress) /
		 * weight, then fewer executions per weight, then fewer ordinary exceptions, then higher
		 * weight. Example: this has load 0.5, 1 in progress and weight 2, giving 0.75; other has
		 * load 1.0, none in progress and weight 1, giving 1.0; p = 0.25 > 0, so this wins.
		 */
		boolean isPreferredThan(RMC other) {
			double p = 0.0;
			p = other.fatalExceptions.get() - this.fatalExceptions.get();
			if(p == 0.0) {
				p = (other.bias+(other.getLoadAverage() + other.inProgress.get())/other.weight) - (this.bias+(this.getLoadAverage() + this.inProgress.get())/this.weight);
				if(p == 0.0) {
					p = other.executions.get()/other.weight - this.executions.get()/this.weight;
					if(p == 0.0) {
						p = other.exceptions.get() - this.exceptions.get();
						if(p == 0.0) {
							p = this.weight - other.weight;
						}
					}
				}
			}
			return p > 0.0;
		}
		/**
		 * Records the load average carried on each remote result and unwraps the value; a null
		 * result leaves the stored load unchanged and yields null.
		 */
		public<V> V retrieveStatus(RMResult<V> r) {
			if(r == null) return null;
			setLoadAverage(r.getLoadAverage());
			return r.getValue();
		}
	}
	private Vector<RMC> remoteMachineContexts = new Vector<RMC>();
	/**
	 * Copies under the Vector's own lock so callers can iterate while connector threads keep
	 * adding contexts.
	 */
	private ArrayList<RMC> getRemoteMachineContexts() {
		ArrayList<RMC> list;
		synchronized (remoteMachineContexts) {
			list = new ArrayList<RMC>(remoteMachineContexts);
		}
		return list;
	}
	/**
	 * The cast is unchecked because of erasure, so a mismatched machine type fails only where an
	 * RM-specific member is used.
	 */
	@SuppressWarnings("unchecked")
	private RM castRM(final RemoteMachine rm) {
		return (RM)rm;
	}
	private Notifier notifier;
	/**
	 * Daemon loop that sleeps 40 seconds (10 * 4000 ms) between sweeps, pinging each machine,
	 * refreshing its load average and printing any captured stdout or stderr text locally.
	 */
	private class Notifier extends Thread {
		boolean terminate = false;
		public void terminate() {
			terminate = true;
		}
		@Override
		public void run() {
			// terminate only sets the flag, so the loop exits after the current sleep and sweep
			// complete.
			while(!terminate) {
				try {
					Thread.sleep(10 * 4000);
					for(RMC rmc : getRemoteMachineContexts()) {
						// A RemoteException from one machine is swallowed so the sweep continues
						// with the others.
						try {
							RM rm = rmc.getRM();
							rmc.retrieveStatus(rm.alive());
							String out = rmc.retrieveStatus(rm.getOut());
							if(TextUtility.textIsValid(out)) System.out.print(out);
							String err = rmc.retrieveStatus(rm.getErr());
							if(TextUtility.textIsValid(err)) System.err.print(err);
						} catch (RemoteException ex) {
						}
					}
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * The notifier starts right away, even before any machine is added.
	 */
	public RMGrid(final boolean sh) {
		this.sharable = sh;
		notifier = new Notifier();
		notifier.setDaemon(true);
		notifier.start();
	}

	/**
	 * Returns while connections are still in progress; size and isEmpty wait for them, but a
	 * direct look at the contexts would not.
	 */
	public RMGrid(final Collection<String> servers, final boolean ssl, final String name, RMInitializer init) {
		this(true);
		connectMachines(servers, ssl, name, init);
	}
	
	/**
	 * Task run once on each new machine before it joins; a false result keeps that machine out of
	 * the grid.
	 */
	public static abstract class RMInitializer implements RMTask<Boolean>, Serializable {
	}

	/**
	 * Threads still creating or connecting machines. Each thread removes itself in a finally
	 * block, and waitForReady polls until this list is empty.
	 */
	private Vector<Thread> connectors = new Vector<Thread>();
	private static final int VACUUM_INTERVAL = 64 * 1024;
	/**
	 * Builds a new remote machine, from the spec when it is non-null or else from name, class,
	 * codebase and args. It then runs the initializer and adds the machine with the load the
	 * initializer reported.
	 */
	private class MachineCreator extends Thread {
		String server;
		boolean ssl;
		RMI.RemoteMachineSpec spec;
		double weight;
		double bias;
		String name;
		String implClass;
		String implCodebase;
		String[] args;
		double la = -1.0;
		RMInitializer initializer;
		MachineCreator(final String server, final boolean ssl, final RMI.RemoteMachineSpec spec, final double weight, final double bias, final RMInitializer init) {
			this.server = server;
			this.ssl = ssl;
			this.spec = spec;
			this.weight = weight;
			this.bias = bias;
			this.initializer = init;
		}
		MachineCreator(final String server, final boolean ssl, final String name, final String implClass, final String implCodebase, final String[] args, final double weight, final double bias, final RMInitializer init) {
			this.server = server;
			this.ssl = ssl;
			this.name = name;
			this.implClass = implClass;
			this.implCodebase = implCodebase;
			this.args = args;
			this.weight = weight;
			this.bias = bias;
			this.initializer = init;
		}
		public void run() {
			try {
				RemoteMachine rm;
				if(spec != null) rm = RMI.createMachine(server, ssl, spec, sharable);
				else rm = RMI.createMachine(server, ssl, name, implClass, implCodebase, args, sharable);
				boolean st = true;
				if(initializer != null) {
					RMResult<Boolean> r = rm.executeTask(initializer);
					this.la = r.getLoadAverage();
					st = r.getValue();
				}
				if(st) {
					add(castRM(rm), this.weight, this.bias, this.la);
					if(RMI.verbose) System.err.println("RMGrid.addMachines: "+rm.getServerName()+ " "+ (rm.isSSL()?"(SSL)":"")+" "+rm.getMachineName());
				} else {
					if(RMI.verbose) System.err.println("RMGrid.addMachines: failed to initialize : "+rm.getServerName()+ " "+ (rm.isSSL()?"(SSL)":"")+" "+rm.getMachineName());
				}
			} catch (RemoteException | NotBoundException ex) {
				// Failures are only logged; that server simply never joins the grid.
				if(RMI.verbose) System.err.println(ex);
			} finally {
				// Removal runs on every path so waitForReady never waits on a finished thread.
				connectors.remove(this);
			}
		}
	}
	/**
	 * Same flow as MachineCreator, but it looks up an already bound machine by name instead of
	 * creating one.
	 */
	private class MachineConnector extends Thread {
		String server;
		boolean ssl;
		String name;
		double weight;
		double bias;
		double la = -1.0;
		RMInitializer initializer;
		MachineConnector(final String server, final boolean ssl, final String name, final double weight, final double bias, final RMInitializer init) {
			this.server = server;
			this.ssl = ssl;
			this.name = name;
			this.weight = weight;
			this.bias = bias;
			this.initializer = init;
		}
		public void run() {
			try {
				RemoteMachine rm = RMI.connectMachine(server, ssl, name);
				boolean st = true;
				if(initializer != null) {
					RMResult<Boolean> r = rm.executeTask(initializer);
					this.la = r.getLoadAverage();
					st = r.getValue();
				}
				if(st) {
					add(castRM(rm), this.weight, this.bias, this.la);
					if(RMI.verbose) System.err.println("RMGrid.connectMachines: "+rm.getServerName()+ " "+ (rm.isSSL()?"(SSL)":"")+" "+rm.getMachineName());
				} else {
					if(RMI.verbose) System.err.println("RMGrid.connectMachines: failed to initialzie "+rm.getServerName()+ " "+ (rm.isSSL()?"(SSL)":"")+" "+rm.getMachineName());
				}
			} catch (RemoteException | NotBoundException ex) {
				if(RMI.verbose) System.err.println(ex);
			} finally {
				connectors.remove(this);
			}
		}
	}

	/**
	 * Shorter overloads default weight to 1.0 and bias to 0.0.
	 */
	private boolean add(RM rm){
		return remoteMachineContexts.add(new RMC(rm, 1.0, 0.0));
	}
	private boolean add(RM rm, double weight){
		return remoteMachineContexts.add(new RMC(rm, weight, 0.0));
	}
	private boolean add(RM rm, double weight, double bias){
		return remoteMachineContexts.add(new RMC(rm, weight, bias));
	}
	private boolean add(RM rm, double weight, double bias, double la){
		RMC rmc = new RMC(rm, weight, bias);
		rmc.setLoadAverage(la);
		return remoteMachineContexts.add(rmc);
	}
	
	public void addMachine(final String server, final boolean ssl, final RMI.RemoteMachineSpec spec, final double weight, final double bias, final RMInitializer init) {
		MachineCreator mc = new MachineCreator(server, ssl, spec, weight, bias, init);
		// Registering before start matters: a thread started first could finish and remove itself
		// before being added, leaving an entry that waitForReady would wait on forever.
		connectors.add(mc);
		mc.setDaemon(true);
		mc.start();
	}
	public void addMachine(final String server, final boolean ssl, final String name, final String implClass, final String implCodebase, final String[] args, final double weight, final double bias, final RMInitializer init) {
		MachineCreator mc = new MachineCreator(server, ssl, name, implClass, implCodebase, args, weight, bias, init);
		connectors.add(mc);
		mc.setDaemon(true);
		mc.start();
	}
	public void addMachines(final Collection<String> servers, final boolean ssl, final RMI.RemoteMachineSpec spec, final RMInitializer init) {
		for(String server: servers) {
			addMachine(server, ssl, spec, 1.0, 0.0, init);
		}
	}
	public void addMachines(final Collection<String> servers, final boolean ssl, final String name, final String implClass, final String implCodebase, final String[] args,
			final RMInitializer init) {
		for(String server: servers) {
			addMachine(server, ssl, name, implClass, implCodebase, args, 1.0, 0.0, init);
		}
	}
	public void connectMachine(final String server, final boolean ssl, final String name, final double weight, final double bias, final RMInitializer init) {
		MachineConnector mc = new MachineConnector(server, ssl, name, weight, bias, init);
		connectors.add(mc);
		mc.setDaemon(true);
		mc.start();
	}
	public void connectMachines(final Collection<String> servers, final boolean ssl, final String name, final RMInitializer init) {
		for(String server: servers) {
			connectMachine(server, ssl, name, 1.0, 0.0, init);
		}
	}
	/**
	 * Polls every 50 ms while any connector runs. After more than 100 polls (about 5 seconds) it
	 * returns early once at least one machine has joined; otherwise it waits until all connectors
	 * finish.
	 */
	public void waitForReady() {
		int nWait = 0;
		while(!connectors.isEmpty()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}
			++nWait;
			if(nWait > 2 * 50 && !remoteMachineContexts.isEmpty()) break;
		}
	}
	public int size() {
		waitForReady();
		return remoteMachineContexts.size();
	}
	public boolean isEmpty() {
		waitForReady();
		return remoteMachineContexts.isEmpty();
	}
	
	/**
	 * Reorders the contexts, which changes which of several equally ranked machines the scan
	 * picks.
	 */
	public void shuffle() {
		Collections.shuffle(remoteMachineContexts);
	}
	/**
	 * Scans every context, starting at the rotating index, and switches only to a strictly
	 * preferred one, so ties go to the earliest in scan order and equal machines take turns.
	 * Example: with size 3 and rmIdx at 4, the scan visits 1, 2, 0. Synchronized so that choosing
	 * a context and startExecution happen together relative to other callers.
	 */
	protected synchronized RMC getRemoteMachineContext() {
		waitForReady();
		int size = remoteMachineContexts.size();
		if(size == 0) return null;
		int idx = Math.floorMod(rmIdx.getAndIncrement(), size);
		int vac_int = VACUUM_INTERVAL * size;
		RMC rmc = remoteMachineContexts.get(idx % size);
		for(int i = 1; i < size; ++i) {
			final RMC rmc2 = remoteMachineContexts.get((idx + i) % size);
			if(rmc2.isPreferredThan(rmc)) rmc = rmc2;
		}
		if(rmc != null) rmc.startExecution();
		return rmc;
	}

	/**
	 * Allows twice as many attempts as there are machines; size itself waits for connectors.
	 */
	public int preferredRetries() {
		return size() * 2;
	}
	
	/**
	 * Picks a context afresh on each attempt. A ConnectIOException counts as fatal, which ranks
	 * first in isPreferredThan and so sends that machine behind the others; other RemoteExceptions
	 * count as ordinary. The finally releases the in-progress count on every path, and the last
	 * exception is rethrown once all attempts fail.
	 */
	public<T> RMResult<T> executeTask(final RMTask<T> task) throws RemoteException {
		RemoteException rex = null;
		int retries = preferredRetries();
		for(int i = 0; i < retries; ++i) {
			RMC rmc = getRemoteMachineContext();
			try {
				RMResult<T> r = rmc.getRM().executeTask(task);
				rmc.retrieveStatus(r);
				return r;
			} catch(ConnectIOException ex) {
				rex = ex;
				rmc.countConnectException(ex);
			} catch(RemoteException ex) {
				rex = ex;
				rmc.countException(ex);
			} finally {
				rmc.releaseExecution();
			}
		}
		throw rex;
	}

	/**
	 * Extends Serializable so a lambda can travel to the remote machine together with its bound
	 * argument.
	 */
	@FunctionalInterface
	public interface RMTask1Spi<R,U> extends Serializable {
		R _execute(U arg1, PrintWriter err) throws RemoteException;
	}
	/**
	 * Pairs the lambda with its argument and forwards the remote error writer when executed.
	 */
	static class RMTask1<R, U> implements RMTask<R>, Serializable {
		RMTask1Spi<R,U> spi;
		U arg1;
		RMTask1(RMTask1Spi<R,U> spi, U arg1) {
			this.spi = spi;
			this.arg1 = arg1;
		}
		@Override
		public R execute(PrintWriter err) throws RemoteException {
			return spi._execute(arg1, err);
		}
	}
	/**
	 * Wraps the lambda and argument, then goes through the retrying executeTask.
	 */
	public <R,U> RMResult<R> executeTask(RMTask1Spi<R,U> spi, U arg1) throws RemoteException {
		return executeTask(new RMTask1<R, U>(spi, arg1));
	}
	@FunctionalInterface
	public interface RMTask2Spi<R,U,V> extends Serializable {
		R _execute(U arg1, V arg2, PrintWriter err) throws RemoteException;
	}
	/**
	 * Same binding as RMTask1, with two arguments.
	 */
	static class RMTask2<R, U, V> implements RMTask<R>, Serializable {
		RMTask2Spi<R,U,V> spi;
		U arg1;
		V arg2;
		RMTask2(RMTask2Spi<R,U,V> spi, U arg1, V arg2) {
			this.spi = spi;
			this.arg1 = arg1;
			this.arg2 = arg2;
		}
		@Override
		public R execute(PrintWriter err) throws RemoteException {
			return spi._execute(arg1, arg2, err);
		}
	}
	public <R,U,V> RMResult<R> executeTask(RMTask2Spi<R,U,V> spi, U arg1, V arg2) throws RemoteException {
		return executeTask(new RMTask2<R, U, V>(spi, arg1, arg2));
	}
	@FunctionalInterface
	public interface RMTask3Spi<R,U,V,W> extends Serializable {
		R _execute(U arg1, V arg2, W arg3, PrintWriter err) throws RemoteException;
	}
	/**
	 * Same binding as RMTask1, with three arguments.
	 */
	static class RMTask3<R, U, V, W> implements RMTask<R>, Serializable {
		RMTask3Spi<R,U,V,W> spi;
		U arg1;
		V arg2;
		W arg3;
		RMTask3(RMTask3Spi<R,U,V,W> spi, U arg1, V arg2, W arg3) {
			this.spi = spi;
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.arg3 = arg3;
		}
		@Override
		public R execute(PrintWriter err) throws RemoteException {
			return spi._execute(arg1, arg2, arg3, err);
		}
	}
	public <R,U,V,W> RMResult<R> executeTask(RMTask3Spi<R,U,V,W> spi, U arg1, V arg2, W arg3) throws RemoteException {
		return executeTask(new RMTask3<R, U, V, W>(spi, arg1, arg2, arg3));
	}

	/**
	 * Runs the task once on each machine in turn, with no retry and no in-progress accounting. The
	 * result is true only if every machine returned a non-null true; remote failures are counted
	 * and make the result false instead of propagating.
	 */
	public boolean executeTaskAll(final RMTask<Boolean> task) throws RemoteException {
		RemoteException rex = null;
		boolean st = true;
		for(RMC rmc : getRemoteMachineContexts()) {
			try {
				RMResult<Boolean> r = rmc.getRM().executeTask(task);
				rmc.retrieveStatus(r);
				if(r == null || !r.getValue()) st = false;
			} catch(ConnectIOException ex) {
				rex = ex;
				rmc.countConnectException(ex);
				st = false;
			} catch(RemoteException ex) {
				rex = ex;
				rmc.countException(ex);
				st = false;
			}
		}
		return st;
	}

	/**
	 * Only stops the notifier; the machines stay bound and running.
	 */
	public void disconnect() throws RemoteException, NotBoundException {
		if(notifier != null) notifier.terminate();
	}
	
	/**
	 * Does nothing for a non-sharable grid; an unbind failure throws and ends the loop.
	 */
	public void purge() throws RemoteException, NotBoundException {
		if(!sharable) return;
		waitForReady();
		for(RMC rmc : getRemoteMachineContexts()) rmc.unbind();
	}
		
	/**
	 * Pings each machine to refresh its load average; the first failure propagates.
	 */
	public void standby() throws RemoteException, NotBoundException {
		waitForReady();
		for(RMC rmc : getRemoteMachineContexts()) {
			rmc.retrieveStatus(rmc.getRM().alive());
		}
	}
	
	/**
	 * Collects garbage locally, then asks each machine to vacuum; the first RemoteException ends
	 * the loop and is only logged.
	 */
	public void vacuum() {
		if(RMI.verbose) System.err.print(" <<< RMGrid.vacuum() >>> ");
		try {
			waitForReady();
			System.gc(); System.runFinalization();
			
			for(RMC rmc : getRemoteMachineContexts()) {
				rmc.retrieveStatus(rmc.getRM().vacuum());
			}
		} catch (RemoteException ex) {
			if(RMI.verbose) System.err.println(ex);
		}
	}
	
	/**
	 * Prints weight, bias, executions, ordinary exceptions and load for each machine; fatal and
	 * in-progress counts are not printed.
	 */
	public void showStatistics(PrintStream out) throws RemoteException, NotBoundException {
		waitForReady();
		for(RMC rmc : getRemoteMachineContexts()) {
			RM rm = rmc.getRM();
			out.print("RMGrid.showStatistics: "+rm.getServerName()+":"+rm.getMachineName());
			out.print(", Weight: "+TextUtility.textFromReal3g(2, rmc.weight));
			out.print(", Bias: "+TextUtility.textFromReal3g(2, rmc.bias));
			out.print(", #Executions: "+rmc.executions.get()+", #Exceptions: "+rmc.exceptions.get());
			out.println(", #LoadAverage: "+TextUtility.textFromReal3g(3, rmc.getLoadAverage()));
		}
	}
	
	/**
	 * When sharable, each machine is unbound before it is told to terminate, and the method then
	 * sleeps one second.
	 */
	public void terminate() throws RemoteException, NotBoundException {
		waitForReady();
		for(RMC rmc : getRemoteMachineContexts()) {
			RM rm = rmc.getRM();
			if(sharable) rmc.unbind();
			rmc.retrieveStatus(rm.terminate());
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Blocks in waitForReady and shuffles before returning. The public overloads set sharable to
	 * false, or to true for createSharableRMGrid, and the ones without ssl pass false.
	 */
	private static RMGrid<RemoteMachine> createRMGrid(final Collection<String> servers, final boolean ssl, final String name, final String implClass,
			final String implCodebase, final String[] args, final boolean sharable, final RMInitializer init) throws RemoteException, NotBoundException {
		RMGrid<RemoteMachine> rmGrid = new RMGrid<RemoteMachine>(sharable);
		rmGrid.addMachines(servers, ssl, name, implClass, implCodebase, args, init);
		rmGrid.waitForReady();
		rmGrid.shuffle();
		return rmGrid;		
	}
	public static RMGrid<RemoteMachine> createRMGrid(final Collection<String> servers, final boolean ssl, final String name, final String implClass,
			final String implCodebase, final String[] args, final RMInitializer init) throws RemoteException, NotBoundException {
		return createRMGrid(servers, ssl, name, implClass, implCodebase, args, false, init);
	}
	public static RMGrid<RemoteMachine> createRMGrid(final Collection<String> servers, final String name, final String implClass,
			final String implCodebase, final String[] args, final RMInitializer init) throws RemoteException, NotBoundException {
		return createRMGrid(servers, false, name, implClass, implCodebase, args, false, init);
	}
	public static RMGrid<RemoteMachine> createSharableRMGrid(final Collection<String> servers, final boolean ssl, final String name, final String implClass,
			final String implCodebase, final String[] args, final RMInitializer init) throws RemoteException, NotBoundException {
		return createRMGrid(servers, ssl, name, implClass, implCodebase, args, true, init);
	}
	public static RMGrid<RemoteMachine> createSharableRMGrid(final Collection<String> servers, final String name, final String implClass,
			final String implCodebase, final String[] args, final RMInitializer init) throws RemoteException, NotBoundException {
		return createRMGrid(servers, false, name, implClass, implCodebase, args, true, init);
	}

	public static final String DefaultGridListURL = "http://cms.example/dist/EDB/Java/lib/rmi/config/servers.utlf";
}
