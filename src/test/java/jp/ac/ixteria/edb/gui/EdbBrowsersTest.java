package jp.ac.ixteria.edb.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
import edbgate.GateFixture;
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
		server = GateFixture.startForClient(tmp);
	}

	@AfterAll
	static void stopStandIn() {
		GateFixture.stop(server);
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

	/** the pane of the first datum shown in a top-level column of the tuple editor */
	static EdbDatumPane datumPane(EdbTupleEditor editor, String xn) throws Exception {
		Field f = EdbTupleContentPane.class.getDeclaredField("topChildren");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<EdbColumnPane> columns = (List<EdbColumnPane>) f.get(editor.content);
		for (EdbColumnPane cp : columns)
			if (cp.ci.getXN().equals(xn))
				for (EdbDatumPane dp : cp.children)
					if (dp.enObject != null && !dp.isEmpty()) return dp;
		return null;
	}

	/** waits until the editor has made its panes (under the browser lock) and the column's pane shows a value */
	static EdbDatumPane waitForDatumPane(EdbTupleBrowser tb, String xn) throws Exception {
		return waitFor(() -> {
			if (tb.tupleEditor == null || tb.tupleEditor.content == null) return null;
			EdbDatumPane p = datumPane(tb.tupleEditor, xn);
			if (p == null) return null;
			tb.lockBrowser();
			tb.unlockBrowser();
			SwingUtilities.invokeAndWait(() -> {});
			return p.enObject.getText().isEmpty() ? null : p;
		});
	}

	/** types text into a field of the editor the way the user does: click, type, leave */
	static void type(EdbTupleBrowser tb, EdbEditorObject field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			tb.registEditorObject(field);
			JTextComponent box = find(field.getPanel(), JTextComponent.class);
			box.setText(text);
			tb.registEditorObject(null);
		});
	}

	static <T> T find(Component c, Class<T> cls) {
		if (cls.isInstance(c)) return cls.cast(c);
		if (c instanceof Container)
			for (Component ch : ((Container) c).getComponents()) {
				T t = find(ch, cls);
				if (t != null) return t;
			}
		return null;
	}

	/** answers the next option dialogs, one answer each, and keeps their messages */
	static class DialogAnswers extends Thread {
		final Object[] answers;
		final List<String> messages = new ArrayList<>();
		DialogAnswers(Object... answers) {
			this.answers = answers;
			setDaemon(true);
			start();
		}
		@Override public void run() {
			JOptionPane last = null;
			try {
				for (Object answer : answers) {
					JOptionPane previous = last;
					JOptionPane op = waitFor(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
								for (Component c : ((JDialog) w).getContentPane().getComponents())
									if (c instanceof JOptionPane && c != previous) return (JOptionPane) c;
						return null;
					});
					if (op == null) return;
					synchronized (messages) {
						messages.add(String.valueOf(op.getMessage()));
					}
					SwingUtilities.invokeLater(() -> op.setValue(answer));
					last = op;
				}
			} catch (Exception ex) {
				messages.add(ex.toString());
			}
		}
		String message(int n) throws InterruptedException {
			join(30000);
			synchronized (messages) {
				return n < messages.size() ? messages.get(n) : "(no dialog)";
			}
		}
	}

	/**
	 * closes the browser and ends the session once the window's own work is over: the records it
	 * shows are loaded, its panes are made and its resemblance search has ended. Ended before, that
	 * work goes on over the closed connection, where the DTDs and tables can no longer be read, and
	 * its threads die with a NullPointerException.
	 */
	static void close(EdbTupleBrowser tb, EDB edb) throws Exception {
		waitFor(() -> !textOf(tb.getContentPane()).contains("(loading...)"));
		tb.lockBrowser();
		tb.unlockBrowser();
		tb.disposeTupleBrowser();
		SwingUtilities.invokeAndWait(() -> {});
		tb.tupleEditor.purge();
		synchronized (tb.tupleEditor.resemblance) {
			// a running search holds the pane's lock
		}
		edb.terminate();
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
			close(tb, edb);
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
			type(tb, email.enObject, "hanako.rei@example.org");
			assertTrue(tb.tupleEditor.isModified());
			DialogAnswers confirm = new DialogAnswers(JOptionPane.YES_OPTION);
			switchEdit(tb, edb);
			assertTrue(confirm.message(0).contains("登録しますか"), confirm.message(0));
			assertFalse(tb.tupleEditor.isEditting());
		} finally {
			close(tb, edb);
		}
		EDB other = login(100001, "taro-pass");
		try {
			assertEquals("hanako.rei@example.org", other.getPerson(new EdbEID(100002)).getEMail());
		} finally {
			other.terminate();
		}
	}

	@Test
	void editorDeleteRemovesOnlyTheSelection() throws Exception {
		EDB edb = login(100002, "hanako-pass");
		EdbTupleBrowser tb = EdbTupleBrowser.openTupleEditor(edb, new EdbEID(100002));
		assertNotNull(tb);
		try {
			EdbDatumPane email = waitForDatumPane(tb, "person.email");
			assertNotNull(email);
			List<String> got = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				tb.registEditorObject(email.enObject);
				JTextComponent box = find(email.enObject.getPanel(), JTextComponent.class);
				box.setText("ab cd");
				box.select(3, 5);
				((ActionListener) box).actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));
				got.add(box.getText());
				tb.registEditorObject(null);
			});
			assertEquals(List.of("ab "), got);
		} finally {
			close(tb, edb);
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
			for (EdbEditorObject o : new EdbEditorObject[] {name.enObject, name.jaObject, name.prObject})
				type(tb, o, "");
			assertTrue(tb.tupleEditor.isModified());
			// asked whether to register, then told that the record could not be updated
			DialogAnswers dialogs = new DialogAnswers(JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
			switchEdit(tb, edb);
			assertTrue(dialogs.message(0).contains("登録しますか"), dialogs.message(0));
			assertTrue(dialogs.message(1).contains("登録可能ではありませんでした"), dialogs.message(1));
			assertTrue(tb.tupleEditor.isEditting());
		} finally {
			close(tb, edb);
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

	@Test
	void tupleBrowserOfAMissingEIDIsNotKept() throws Exception {
		EDB edb = login(100002, "hanako-pass");
		try {
			DialogAnswers alert = new DialogAnswers(JOptionPane.OK_OPTION);
			EdbTupleBrowser.openTupleBrowser(edb, new EdbEID(199999));
			assertTrue(alert.message(0).contains("199999"), alert.message(0));
			// the window was disposed: it must not stay registered for the EID
			assertNull(EdbBrowser.lookupBrowser(new EdbEID(199999)));
		} finally {
			edb.terminate();
		}
	}
}
