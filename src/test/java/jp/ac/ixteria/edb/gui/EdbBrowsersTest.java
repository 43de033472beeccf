package jp.ac.ixteria.edb.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;

/**
 * The record browsers and editors against the EDB gate stand-in (stubs/edbgate), started on free
 * ports with a copy of its sample data. Needs a DISPLAY (Xvfb).
 */
class EdbBrowsersTest {

	@TempDir
	static Path tmp;
	static EdbGateServer server;

	@BeforeAll
	static void startStandIn() throws Exception {
		Path data = tmp.resolve("data");
		Path sample = Paths.get("stubs/data");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, data.resolve(sample.relativize(p).toString()));
			}
		}
		server = EdbGateServer.start("localhost", 0, 0, data.toFile(), tmp.resolve("pki").toFile());
		server.clientProperties().forEach(System::setProperty);
	}

	@AfterAll
	static void stopStandIn() {
		if (server != null) {
			server.clientProperties().keySet().forEach(System::clearProperty);
			server.stop();
		}
	}

	static EDB login(int eid, String pass) {
		EDB edb = new EDB();
		assertTrue(edb.connect(new EdbEID(eid), pass.toCharArray()), "connected");
		assertEquals(new EdbEID(eid), edb.operator());
		return edb;
	}

	static <T> T waitFor(Callable<T> c) throws Exception {
		for (int n = 0; n < 300; n++) {
			T v = c.call();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(100);
		}
		return null;
	}

	static void texts(Component c, List<String> out) {
		if (c instanceof JLabel) out.add(((JLabel) c).getText());
		if (c instanceof JTextComponent) out.add(((JTextComponent) c).getText());
		if (c instanceof JTable) {
			JTable t = (JTable) c;
			for (int r = 0; r < t.getRowCount(); r++)
				for (int k = 0; k < t.getColumnCount(); k++) out.add(String.valueOf(t.getValueAt(r, k)));
		}
		if (c instanceof Container)
			for (Component ch : ((Container) c).getComponents()) texts(ch, out);
	}

	static String textOf(Component c) throws Exception {
		List<String> out = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> texts(c, out));
		return String.join("\n", out);
	}

	/** the pane of the first datum of a top-level column of the tuple editor */
	static EdbDatumPane datumPane(EdbTupleEditor editor, String xn) throws Exception {
		Field f = EdbTupleContentPane.class.getDeclaredField("topChildren");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<EdbColumnPane> columns = (List<EdbColumnPane>) f.get(editor.content);
		for (EdbColumnPane cp : columns)
			if (cp.ci.getXN().equals(xn)) return cp.children.isEmpty() ? null : cp.children.get(0);
		return null;
	}

	static EdbDatumPane waitForDatumPane(EdbTupleBrowser tb, String xn) throws Exception {
		return waitFor(() -> {
			if (tb.tupleEditor == null || tb.tupleEditor.content == null) return null;
			EdbDatumPane p = datumPane(tb.tupleEditor, xn);
			return p != null && p.enObject != null ? p : null;
		});
	}

	/** answers the next option dialog with the given option and returns its message */
	static class DialogAnswer extends Thread {
		final Object answer;
		volatile String message;
		DialogAnswer(Object answer) {
			this.answer = answer;
			setDaemon(true);
			start();
		}
		@Override public void run() {
			try {
				JOptionPane op = waitFor(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
							for (Component c : ((JDialog) w).getContentPane().getComponents())
								if (c instanceof JOptionPane) return (JOptionPane) c;
					return null;
				});
				if (op == null) return;
				message = String.valueOf(op.getMessage());
				SwingUtilities.invokeLater(() -> op.setValue(answer));
			} catch (Exception ex) {
				message = ex.toString();
			}
		}
	}

	/** the Edit menu's switch between browsing and editing, as the user chooses it */
	static void switchEdit(EdbTupleBrowser tb, EDB edb) {
		tb.new switchEditActionClass(edb, new MLText("編集", "Edit")).actionPerformed(null);
	}

	@Test
	void tupleBrowserShowsThePersonOfAnEID() throws Exception {
		EDB edb = login(100002, "hanako-pass");
		EdbTupleBrowser tb = EdbTupleBrowser.openTupleBrowser(edb, new EdbEID(100001));
		try {
			EdbDatumPane email = waitForDatumPane(tb, "person.email");
			assertNotNull(email, "no pane for person.email");
			assertEquals("taro@example.org", email.enObject.getText());
			assertNotNull(waitFor(() -> textOf(tb.getContentPane()).contains("見本 太郎")), textOf(tb.getContentPane()));
			assertFalse(tb.tupleEditor.isEditting());
		} finally {
			tb.disposeTupleBrowser();
			edb.terminate();
		}
	}

	@Test
	void editedFieldIsSavedAndComesBackFromTheServer() throws Exception {
		EDB edb = login(100002, "hanako-pass");
		EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb, new EdbEID(100002));
		assertNotNull(tb);
		try {
			EdbDatumPane email = waitForDatumPane(tb, "person.email");
			assertNotNull(email);
			EdbEditorObject field = email.enObject;
			SwingUtilities.invokeAndWait(() -> {
				tb.registEditorObject(field);
				field.setText("hanako.rei@example.org");
				tb.registEditorObject(null);
			});
			assertTrue(tb.tupleEditor.isModified());
			DialogAnswer confirm = new DialogAnswer(JOptionPane.YES_OPTION);
			switchEdit(tb, edb);
			confirm.join(30000);
			assertTrue(confirm.message.contains("Register this information"), confirm.message);
			assertFalse(tb.tupleEditor.isEditting());
		} finally {
			tb.disposeTupleBrowser();
			edb.terminate();
		}
		EDB other = login(100001, "taro-pass");
		try {
			assertEquals("hanako.rei@example.org", other.getPerson(new EdbEID(100002)).getEMail());
		} finally {
			other.terminate();
		}
	}

	@Test
	void emptyRequiredFieldIsRefused() throws Exception {
		EDB edb = login(100002, "hanako-pass");
		EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb, new EdbEID(100002));
		assertNotNull(tb);
		try {
			EdbDatumPane name = waitForDatumPane(tb, "person.name");
			assertNotNull(name);
			SwingUtilities.invokeAndWait(() -> {
				for (EdbEditorObject o : new EdbEditorObject[] {name.enObject, name.jaObject, name.prObject}) {
					if (o == null) continue;
					tb.registEditorObject(o);
					o.setText("");
				}
				tb.registEditorObject(null);
			});
			DialogAnswer confirm = new DialogAnswer(JOptionPane.YES_OPTION);
			DialogAnswer[] alert = new DialogAnswer[1];
			Thread t = new Thread(() -> {
				try {
					confirm.join(30000);
					alert[0] = new DialogAnswer(JOptionPane.OK_OPTION);
				} catch (InterruptedException ex) {
				}
			});
			t.start();
			switchEdit(tb, edb);
			t.join();
			alert[0].join(30000);
			assertTrue(alert[0].message.contains("could not be updated"), alert[0].message);
			assertTrue(tb.tupleEditor.isEditting());
		} finally {
			tb.disposeTupleBrowser();
			edb.terminate();
		}
		EDB other = login(100001, "taro-pass");
		try {
			assertTrue(other.getPerson(new EdbEID(100002)).getName().contains("例 花子"));
		} finally {
			other.terminate();
		}
	}

	@Test
	void tableBrowserListsTheTable() throws Exception {
		EDB edb = login(100002, "hanako-pass");
		EdbTableBrowser tb = EdbTableBrowser.openTableBrowser(edb, "person");
		try {
			assertNotNull(waitFor(() -> {
				String s = textOf(tb.getContentPane());
				return s.contains("100001") && s.contains("100002") && s.contains("100003") && s.contains("(3件)");
			}), textOf(tb.getContentPane()));
		} finally {
			tb.dispose();
			edb.terminate();
		}
	}
}
