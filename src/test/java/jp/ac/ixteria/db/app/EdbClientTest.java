package jp.ac.ixteria.db.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import edbgate.GateFixture;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.client.EdbIPC;
import jp.ac.ixteria.edb.gui.EdbRadioButton;
import jp.ac.ixteria.edb.gui.EdbTextField;
import jp.ac.ixteria.edb.gui.EdbTupleBrowser;

/**
 * EdbClient started by its main under a display, against the EDB gate stand-in (a copy of
 * stubs/data); its dialogs are filled in and answered from the test. The tests share the one
 * client and run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EdbClientTest {

	/**
	 * Static, so all tests of the class share the one folder and the one gate.
	 */
	@TempDir
	static Path tmp;
	static EdbGateServer server;
	/**
	 * The copied sample data must hold this EID with the passphrase below, and test 3 changes that
	 * passphrase on the server.
	 */
	static final int EID = 100002;
	static final String PASS = "hanako-pass";
	static EdbClient client;

	@BeforeAll
	static void startStandIn() throws Exception {
		server = GateFixture.startForClient(tmp);
	}

	@AfterAll
	static void stopStandIn() {
		// Windows are disposed before the gate stops.
		for (Window w : Window.getWindows()) w.dispose();
		GateFixture.stop(server);
	}

	//
	// Finding windows and components, and answering dialogs.
	//
	static <T extends Window> T window(Class<T> c, Predicate<T> p) throws InterruptedException {
		// Polls 300 times at 100 ms, about 30 s. fail throws, so null is never returned.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (c.isInstance(w) && w.isShowing() && p.test(c.cast(w))) return c.cast(w);
			}
			Thread.sleep(100);
		}
		return fail("no window " + c.getSimpleName());
	}

	static <T extends Component> List<T> components(Container top, Class<T> c) {
		List<T> l = new ArrayList<>();
		for (Component co : top.getComponents()) {
			if (c.isInstance(co)) l.add(c.cast(co));
			// Recurses depth-first, so nested components are listed in layout order, which the
			// get(0) and get(1) lookups rely on.
			if (co instanceof Container) l.addAll(components((Container) co, c));
		}
		return l;
	}

	static JDialog dialog(String title) throws InterruptedException {
		return window(JDialog.class, d -> title.equals(d.getTitle()));
	}

	/** Answers a JOptionPane dialog with value: an Integer option, or the text of one of its options. */
	static void answer(JDialog d, Object value) throws Exception {
		JOptionPane pane = components(d.getContentPane(), JOptionPane.class).get(0);
		Object v = value;
		// A pane with default buttons has no options, and then value is set as given, for example
		// an Integer such as YES_OPTION.
		if (pane.getOptions() != null) {
			for (Object o : pane.getOptions()) {
				if (String.valueOf(o).equals(value)) v = o;
			}
		}
		Object answer = v;
		// Setting the value on the event thread ends the dialog with that answer.
		SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
	}

	static String message(JDialog d) {
		return String.valueOf(components(d.getContentPane(), JOptionPane.class).get(0).getMessage());
	}

	static EDB login(String pass) {
		EDB edb = new EDB();
		edb.connect(new EdbEID(EID), pass.toCharArray());
		return edb;
	}

	@Test
	@Order(1)
	void loginWithEidAndPassphraseOpensWindowAndOwnRecord() throws Exception {
		// A separate login reads the person's name, which is used to match the client window's
		// title.
		EDB edb = login(PASS);
		String name = edb.getPerson(new EdbEID(EID)).getName();
		edb.terminate();

		// main waits on the connect dialog, so it runs on its own thread while the test answers
		// the dialog.
		Thread main = new Thread(() -> {
			try {
				EdbClient.main(new String[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		main.start();
		JDialog connect = dialog("Connect to EDB");
		SwingUtilities.invokeAndWait(() -> {
			components(connect.getContentPane(), EdbRadioButton.class).get(0).setSelected(true);
			components(connect.getContentPane(), EdbTextField.class).get(0).setText("" + EID);
			components(connect.getContentPane(), JPasswordField.class).get(0).setText(PASS);
		});
		answer(connect, new MLText("ログイン", "Login").toString());

		client = window(EdbClient.class, w -> w.getTitle().contains(name));
		assertTrue(client.getTitle().startsWith("EdbClient (Ver."), client.getTitle());
		window(EdbTupleBrowser.class, w -> w.getTitle().contains("EID=" + EID));
		// main returns once the client window is open.
		main.join(30000);
		assertFalse(main.isAlive());
	}

	@Test
	@Order(2)
	void browseCommandFromSecondLaunchOpensRecord() throws Exception {
		assertNotNull(client);
		// With -nologin the command goes to the running client, and this launch returns.
		EdbClient.main(new String[] {"-nologin", "browse 100003"});
		window(EdbTupleBrowser.class, w -> w.getTitle().contains("EID=100003"));
		// A command the running client refuses ends the second launch too, and no second client opens.
		EdbClient.main(new String[] {"-nologin", "browse no-such-table"});
		assertEquals(1, Stream.of(Window.getWindows()).filter(w -> w instanceof EdbClient && w.isShowing()).count());
		// The running client still answers; a table name the server does not have is refused.
		assertEquals(0, EdbIPC.sendMessage("jp.ac.ixteria.db.app.EdbClient", new String[0]));
		assertEquals(-1, EdbIPC.sendMessage("jp.ac.ixteria.db.app.EdbClient", new String[] {"browse no-such-table"}));
	}

	/** Presses the Authentication tab's button and answers the dialog with the two entries. */
	static void changePassphrase(String pass1, String pass2) throws Exception {
		JTabbedPane tabs = components(client.getContentPane(), JTabbedPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
		String text = new MLText("パスフレーズを変更", "Change Passphrase").get();
		AbstractButton button = components(client.getContentPane(), AbstractButton.class).stream()
				.filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
		// Uses invokeLater because the click opens a modal dialog, which would block invokeAndWait
		// until the dialog closed.
		SwingUtilities.invokeLater(button::doClick);
		JDialog d = dialog("ログインパスフレーズを変更する");
		List<JPasswordField> fields = components(d.getContentPane(), JPasswordField.class);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(pass1);
			fields.get(1).setText(pass2);
		});
		answer(d, JOptionPane.YES_OPTION);
	}

	@Test
	@Order(3)
	void authenticationTabChangesPassphraseOnServer() throws Exception {
		assertNotNull(client);
		// The two entries differ in the last letter, so the change must be refused.
		changePassphrase("new-hanako-passphrase", "new-hanako-passphrasf");
		JDialog alert = dialog("Alert");
		assertTrue(message(alert).contains(new MLText("一致していません", "are different").get()), message(alert));
		answer(alert, JOptionPane.OK_OPTION);
		// The refused change keeps the old passphrase, so the new one does not log in.
		EDB edb = login("new-hanako-passphrase");
		assertFalse(edb.operator().isValid());
		edb.terminate();

		changePassphrase("new-hanako-passphrase", "new-hanako-passphrase");
		JDialog notice = dialog("Information");
		answer(notice, JOptionPane.OK_OPTION);
		edb = login("new-hanako-passphrase");
		assertEquals(new EdbEID(EID), edb.operator());
		edb.terminate();
		// After the change only the new passphrase logs in.
		edb = login(PASS);
		assertFalse(edb.operator().isValid());
		edb.terminate();
	}
}
