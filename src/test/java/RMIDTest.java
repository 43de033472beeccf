import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import jp.ac.ixteria.db.rmi.LocalGridHost;
import jp.ac.ixteria.db.rmi.RMFactory;
import jp.ac.ixteria.db.rmi.RMGrid;
import jp.ac.ixteria.db.rmi.RMI;
import jp.ac.ixteria.db.rmi.RMResult;
import jp.ac.ixteria.db.rmi.RMTask;
import jp.ac.ixteria.db.rmi.RemoteMachine;
import jp.ac.ixteria.db.rmi.impl.RemoteMachineImpl;
import jp.ac.ixteria.db.utlf.grid.UTLFMachineImpl;

/**
 * RMIRegistry, "RMID factory" and a machine JVM it starts from a jar served over HTTP.
 */
@Timeout(180)
class RMIDTest {
	static LocalGridHost host;

	@BeforeAll
	static void startHost() throws Exception {
		host = new LocalGridHost();
	}

	@AfterAll
	static void stopHost() throws Exception {
		if (host != null) host.close();
	}

	@Test
	void factoryStartsMachineThatRunsTasksAndTerminates() throws Exception {
		// no command arguments in the spec
		RMGrid<RemoteMachine> grid = RMGrid.createSharableRMGrid(List.of("localhost"), "RMIDTest.machine",
				RemoteMachineImpl.class.getName(), host.machineJar, null, null);
		assertEquals(1, grid.size());
		RMResult<Long> r = grid.executeTask((RMTask<Long>)err -> {
			System.out.println("remote hello");
			return ProcessHandle.current().pid();
		});
		assertNotEquals(ProcessHandle.current().pid(), r.getValue().longValue());

		RemoteMachine rm = RMI.connectMachine("localhost", false, "RMIDTest.machine");
		assertEquals("echo", rm.echoObject("echo").getValue());
		assertTrue(rm.getOut().getValue().contains("remote hello"));

		String show = host.run("RMID", "-server", "localhost", "show");
		assertTrue(show.contains("Name: RMIDTest.machine"), show);
		assertTrue(show.contains("Name: jp.ac.ixteria.db.rmi.RMFactory"), show);

		grid.terminate();
		assertFalse(LocalGridHost.names().contains("RMIDTest.machine"));
		LocalGridHost.waitFor(() -> {
			try {
				rm.alive();
				return false;
			} catch (RemoteException ex) {
				return true;
			}
		});
	}

	@Test
	void gridOfNameNotBoundComesBackEmpty() {
		RMGrid<RemoteMachine> grid = new RMGrid<>(List.of("localhost"), false, "RMIDTest.unbound", new UTLFMachineImpl.Initializer());
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30), grid::size));
	}

	@Test
	void factoryRefusesCodebaseItDoesNotAccept() {
		assertThrows(NotBoundException.class, () -> RMI.createMachine("localhost", "RMIDTest.refused",
				RemoteMachineImpl.class.getName(), "http://localhost:1/elsewhere/machine.jar", new String[0]));
	}

	@Test
	void factoryStartedWithoutCodebaseSettingRefusesOtherCodebase() throws Exception {
		// a second factory without -Djp.ac.ixteria.db.rmi.codebase stands in for the host's one
		Registry reg = LocateRegistry.getRegistry("localhost");
		Remote factory = reg.lookup(RMFactory.class.getName());
		Process p = new ProcessBuilder(LocalGridHost.command("RMID", "factory", "localhost")).directory(host.dir.toFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			LocalGridHost.waitFor(() -> {
				try {
					return !factory.equals(reg.lookup(RMFactory.class.getName()));
				} catch (Exception ex) {
					return false;
				}
			});
			assertThrows(NotBoundException.class, () -> RMI.createMachine("localhost", "RMIDTest.unset",
					RemoteMachineImpl.class.getName(), host.machineJar, new String[0]));
		} finally {
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
			p.waitFor();
			reg.rebind(RMFactory.class.getName(), factory);
		}
	}
}
