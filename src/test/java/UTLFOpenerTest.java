import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.gui.general.StringPane;
import jp.ac.ixteria.db.utlf.gui.general.UTLFGeneralEditor;
import jp.ac.ixteria.edb.client.EdbIPC;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UTLFOpener -open on a plain UTLF file opens the general editor (needs a DISPLAY, e.g. Xvfb).
 * Editors are only hidden afterwards: closing the last one ends the program (System.exit).
 */
class UTLFOpenerTest {

	private static File writeUTLF(Path dir, String name, int extraKeys) throws Exception {
		StringBuilder dict = new StringBuilder();
		dict.append("<utlf:key>name</utlf:key><utlf:string>Alice</utlf:string>");
		dict.append("<utlf:key>count</utlf:key><utlf:integer>42</utlf:integer>");
		for (int i = 0; i < extraKeys; i++)
			dict.append(String.format("<utlf:key>k%03d</utlf:key><utlf:string>v%d</utlf:string>", i, i));
		String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
				+ "  xmlns:utlf=\"" + UTLF.getBaseURI() + "\">\n"
				+ " <rdf:Description rdf:about=\"http://example.org/doc/" + name + "\">\n"
				+ "  <utlf:content>" + dict + "</utlf:content>\n"
				+ " </rdf:Description>\n"
				+ "</rdf:RDF>\n";
		File f = dir.resolve(name + ".utlf").toFile();
		Files.writeString(f.toPath(), doc, StandardCharsets.UTF_8);
		return f;
	}

	private static List<Frame> frames() {
		return new ArrayList<>(List.of(Frame.getFrames()));
	}

	/** waits for a general editor that is not among the frames before */
	private static UTLFGeneralEditor waitForEditor(List<Frame> before) throws Exception {
		for (int n = 0; n < 200; n++) {
			for (Frame fr : Frame.getFrames()) {
				if (fr instanceof UTLFGeneralEditor && fr.isShowing() && !before.contains(fr))
					return (UTLFGeneralEditor)fr;
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void collect(Component c, List<String> labels, List<JScrollBar> bars) {
		if (c instanceof JLabel && c.isVisible()) labels.add(((JLabel)c).getText());
		if (c instanceof JScrollBar && c.isVisible()) bars.add((JScrollBar)c);
		if (c instanceof Container)
			for (Component ch : ((Container)c).getComponents()) collect(ch, labels, bars);
	}

	private static List<String> labelsOf(UTLFGeneralEditor ed, List<JScrollBar> bars) throws Exception {
		List<String> labels = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> collect(ed.getContentPane(), labels, bars));
		return labels;
	}

	private static Component find(Component c, Predicate<Component> p) {
		if (p.test(c)) return c;
		if (c instanceof Container)
			for (Component ch : ((Container)c).getComponents()) {
				Component t = find(ch, p);
				if (t != null) return t;
			}
		return null;
	}

	private static StringPane alice(Component c) {
		return (StringPane)find(c, x -> x instanceof StringPane && "Alice".equals(((StringPane)x).getText()));
	}

	/** opens the file in a general editor and puts the pane of its "name" string (Alice) in edit mode */
	private static UTLFGeneralEditor editName(Path dir, String file) throws Exception {
		File f = writeUTLF(dir, file, 0);
		List<Frame> before = frames();
		UTLFOpener.main(new String[] {"-open", f.getPath()});
		UTLFGeneralEditor ed = waitForEditor(before);
		assertNotNull(ed, "no UTLFGeneralEditor opened for " + f);
		for (int n = 0; n < 200 && alice(ed.getContentPane()) == null; n++) Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> ed.registEditorObject(alice(ed.getContentPane())));
		return ed;
	}

	@Test
	void repaintWhileEditingKeepsTheTypedText(@TempDir Path dir) throws Exception {
		UTLFGeneralEditor ed = editName(dir, "typing");
		try {
			List<String> got = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				JTextComponent box = (JTextComponent)find(ed.getContentPane(), JTextComponent.class::isInstance);
				StringPane pane = (StringPane)SwingUtilities.getAncestorOfClass(StringPane.class, box);
				box.replaceSelection("Bob");
				pane.paintImmediately(0, 0, pane.getWidth(), pane.getHeight());
				got.add(box.getText());
				ed.registEditorObject(null);
				got.add(pane.getText());
			});
			assertEquals(List.of("Bob", "Bob"), got);
		} finally {
			ed.setVisible(false);
		}
	}

	@Test
	void editorDeleteRemovesOnlyTheSelection(@TempDir Path dir) throws Exception {
		UTLFGeneralEditor ed = editName(dir, "delete");
		try {
			List<String> got = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				JTextComponent box = (JTextComponent)find(ed.getContentPane(), JTextComponent.class::isInstance);
				box.select(0, 2);
				((ActionListener)box).actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));
				got.add(box.getText());
				ed.registEditorObject(null);
			});
			assertEquals(List.of("ice"), got);
		} finally {
			ed.setVisible(false);
		}
	}

	@Test
	void openShowsKeysOfTheFileAndPagesLongDictionaries(@TempDir Path dir) throws Exception {
		File f = writeUTLF(dir, "keys", 70);
		List<Frame> before = frames();
		UTLFOpener.main(new String[] {"-open", f.getPath()});
		UTLFGeneralEditor ed = waitForEditor(before);
		assertNotNull(ed, "no UTLFGeneralEditor opened for " + f);
		try {
			Thread.sleep(500);
			List<JScrollBar> bars = new ArrayList<>();
			List<String> labels = labelsOf(ed, bars);
			// 72 keys in sorted order ("count", "k000".."k069", "name"); one page holds 64
			assertTrue(labels.contains("count"), labels.toString());
			assertTrue(labels.contains("k000"), labels.toString());
			assertTrue(labels.contains("k062"), labels.toString());
			assertFalse(labels.contains("k063"), labels.toString());
			assertFalse(labels.contains("name"), labels.toString());
			JScrollBar page = null;
			for (JScrollBar b : bars) if (b.getMaximum() == 72) page = b;
			assertNotNull(page, "the dictionary has no page scroll bar");
			final JScrollBar bar = page;
			SwingUtilities.invokeAndWait(() -> bar.setValue(bar.getMaximum()));
			labels = labelsOf(ed, new ArrayList<>());
			assertTrue(labels.contains("name"), labels.toString());
			assertTrue(labels.contains("k069"), labels.toString());
			assertFalse(labels.contains("count"), labels.toString());
		} finally {
			ed.setVisible(false);
		}
	}

	@Test
	void secondLaunchHandsItsFileToTheRunningInstance(@TempDir Path dir) throws Exception {
		File f1 = writeUTLF(dir, "first", 0), f2 = writeUTLF(dir, "second", 0);
		List<Frame> before = frames();
		UTLFOpener.main(new String[] {"-open", f1.getPath()});
		UTLFGeneralEditor ed1 = waitForEditor(before);
		assertNotNull(ed1);
		Preferences node = Preferences.userNodeForPackage(EdbIPC.class).node("UTLFOpener");
		int port = node.getInt("PORT", 0);
		assertTrue(port > 0, "UTLFOpener registered no IPC port");
		before = frames();
		UTLFOpener.main(new String[] {"-open", f2.getPath()});
		UTLFGeneralEditor ed2 = waitForEditor(before);
		try {
			assertNotNull(ed2, "the running instance did not open " + f2);
			assertEquals(port, node.getInt("PORT", 0), "a second IPC server was started");
			assertTrue(labelsOf(ed2, new ArrayList<>()).contains("name"));
		} finally {
			ed1.setVisible(false);
			if (ed2 != null) ed2.setVisible(false);
		}
	}
}
