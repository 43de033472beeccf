package jp.ac.ixteria.db.mtmp2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import edbgate.GateFixture;
import jp.ac.ixteria.db.rmi.LocalGridHost;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.gui.UTLFEditor;
import jp.ac.ixteria.db.utlf.gui.UTLFHandler;
import jp.ac.ixteria.db.utlf.gui.UTLFManager;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.gui.EdbWindow;

/**
 * The MTMP2 editors as a user runs them (needs a DISPLAY, e.g. Xvfb): MTMP2Editor on
 * MTMPStorage.Client2 against the EDB gate stand-in, whose EXTSTORAGE runs MTMP2Manager on its
 * MTMP2 folder; and the handler class Main that UTLFOpener loads for MTMP2 documents.
 */
class MTMP2EditorTest {

	@TempDir
	static Path tmp;
	static EdbGateServer gate;
	static String classPath;

	@BeforeAll
	static void startGate() throws Exception {
		gate = GateFixture.startForClient(tmp);
		File dir = MTMPTestStore.make(tmp.resolve("data/extstorage/MTMP2").toFile());
		MTMPTestStore.store(dir, "11", content("III"));
		// The stand-in starts the Manager with this JVM's class path.
		classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", String.join(File.pathSeparator, LocalGridHost.classPath()));
	}

	@AfterAll
	static void stopGate() {
		System.setProperty("java.class.path", classPath);
		GateFixture.stop(gate);
	}

	static UDict content(String progress) {
		UDict y = new UDict();
		y.putObject("年度計画", new UString("平成22年度の計画"));
		y.putObject("進捗状況", new UString(progress));
		UDict c = new UDict();
		c.putObject("y10", y);
		return c;
	}

	static <T> T onEDT(java.util.concurrent.Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> ex = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				ex.set(e);
			}
		});
		if (ex.get() != null) throw ex.get();
		return r.get();
	}

	static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		for (int n = 0; n < 600 && !cond.getAsBoolean(); n++) Thread.sleep(100);
		assertTrue(cond.getAsBoolean(), "timed out");
	}

	static class Manager implements MTMPEditorManager {
		EDB edb;
		List<EdbWindow> opened = new ArrayList<>();
		Manager(EDB e) { edb = e; }
		@Override public EDB getEDB() { return edb; }
		@Override public void mtmpEditorManagerEditorOpened(EdbWindow w) { opened.add(w); }
		@Override public void mtmpEditorManagerEditorClosed(EdbWindow w) { opened.remove(w); }
	}

	@Test
	void editorListsStoredCategoriesAndCEditorSavesAYear() throws Exception {
		EDB edb = new EDB();
		assertTrue(edb.connect(new EdbEID(100002), "hanako-pass".toCharArray()));
		Manager mgr = new Manager(edb);
		MTMP2Editor ed = onEDT(() -> new MTMP2Editor(mgr, new MTMPStorage.Client2(edb)));
		try {
			waitFor(() -> !ed.loading);
			List<String> codes = new ArrayList<>();
			for (Category2 c : ed.categoryViewer.catalogue.categoriesList) codes.add(c.getCodeName());
			assertEquals(List.of("11", "11-1", "12"), codes);
			// The year column shows the progress of the stored year record.
			Category2 c11 = ed.findCategoryByCode("11");
			assertEquals("III", new CTable.CategoryCell(c11, 0, -1, true).text);
			assertTrue(c11.canBeWritten());
			assertTrue(!ed.findCategoryByCode("12").canBeWritten());

			// Find lists the categories whose values match, here a plan text.
			int found = onEDT(() -> { ed.openFindPanel(); return ed.findPanel.find("学び"); });
			assertTrue(found > 0);
			assertEquals("11", ed.findPanel.getResults().get(0).getCode());
			onEDT(() -> { ed.findPanel.dispose(); return null; });

			onEDT(() -> { ed.openCEditor("11"); return null; });
			CEditor<?> ce = c11.editor;
			assertNotNull(ce);
			YSet y10 = c11.getYSet(0);
			MItem item = y10.getItemByName("実施事項");
			assertTrue(y10.canBeWritten(item));
			y10.putItemValue(item, "変更した実施事項");

			// The save ends with a notice, which is closed here.
			AtomicBoolean saved = new AtomicBoolean();
			AtomicBoolean done = new AtomicBoolean();
			SwingUtilities.invokeLater(() -> { saved.set(ce.storeToServer(false)); done.set(true); });
			while (!done.get()) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) w.dispose();
				}
				Thread.sleep(100);
			}
			assertTrue(saved.get());
			ce.dispose();

			UTLF got = new MTMPStorage.Client2(edb).retrieveContent("11");
			assertEquals("変更した実施事項", got.getContentDict().getText(new UPath("y10", "実施事項"), null));
			assertEquals("平成22年度の計画", got.getContentDict().getText(new UPath("y10", "年度計画"), null));
		} finally {
			onEDT(() -> ed.edbWindowClose(true));
			edb.terminate();
		}
	}

	static <T extends Component> List<T> all(Component c, Class<T> cls, List<T> out) {
		if (cls.isInstance(c) && c.isShowing()) out.add(cls.cast(c));
		if (c instanceof Container)
			for (Component ch : ((Container) c).getComponents()) all(ch, cls, out);
		return out;
	}

	@Test
	void planTextEditorDeleteRemovesOnlyTheSelection() throws Exception {
		EDB edb = new EDB();
		assertTrue(edb.connect(new EdbEID(100002), "hanako-pass".toCharArray()));
		MTMP2Editor ed = onEDT(() -> new MTMP2Editor(new Manager(edb), new MTMPStorage.Client2(edb)));
		try {
			waitFor(() -> !ed.loading);
			onEDT(() -> { ed.openCEditor("11"); return null; });
			CEditor<?> ce = ed.findCategoryByCode("11").editor;
			String text = onEDT(() -> {
				MTextPane pane = null;
				for (MTextPane p : all(ce, MTextPane.class, new ArrayList<>())) if (pane == null && p.getClass() == MTextPane.class && p.isEditable()) pane = p;
				ce.registEditorObject(pane);
				JTextPane box = all(pane, JTextPane.class, new ArrayList<>()).get(0);
				box.setText("ab cd");
				box.select(3, 5);
				((ActionListener) box).actionPerformed(new ActionEvent(box, ActionEvent.ACTION_PERFORMED, "jp.ac.ixteria.edb.gui.EdbGUI.Delete"));
				return box.getText();
			});
			assertEquals("ab ", text);
			ce.dispose();
		} finally {
			onEDT(() -> ed.edbWindowClose(true));
			edb.terminate();
		}
	}

	/** the supervisor swaps the columns of 2010 and 2011, then fixes 2011 of plan 11 from its cell's popup */
	@Test
	void popupOfAMovedYearColumnFixesThatYear() throws Exception {
		EDB edb = new EDB();
		assertTrue(edb.connect(new EdbEID(100001), "taro-pass".toCharArray()));
		MTMP2Editor ed = onEDT(() -> new MTMP2Editor(new Manager(edb), new MTMPStorage.Client2(edb)));
		try {
			waitFor(() -> !ed.loading);
			assertTrue(ed.isSupervisor());
			CTable<Category2> t = ed.categoryViewer.catalogue;
			Category2 c11 = ed.findCategoryByCode("11");
			JMenuItem fix = onEDT(() -> {
				t.moveColumn(6, 7);
				assertEquals("2011", t.getColumnName(6));
				Rectangle cell = t.getCellRect(t.categoriesList.indexOf(c11), 6, true);
				t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
						cell.x + 4, cell.y + 4, 1, true, MouseEvent.BUTTON3));
				List<JMenuItem> items = new ArrayList<>();
				for (Window w : Window.getWindows()) all(w, JPopupMenu.class, new ArrayList<>()).forEach(pm -> all(pm, JMenuItem.class, items));
				for (JMenuItem i : items) if (i.getText().equals("確定")) return i;
				return null;
			});
			assertNotNull(fix);
			onEDT(() -> { fix.doClick(); return null; });
			assertTrue(c11.yearIsFixed(1));
			assertFalse(c11.yearIsFixed(0));
		} finally {
			onEDT(() -> ed.edbWindowClose(true));
			edb.terminate();
		}
	}

	static class OpenerManager implements UTLFManager {
		List<UTLFEditor> editors = new ArrayList<>();
		@Override public void utlfManagerOpenAnyFile(File file) {}
		@Override public void utlfManagerOpenFile(File file) {}
		@Override public void utlfManagerOpenURL(URL url) {}
		@Override public void utlfManagerEditorOpened(UTLFEditor e) { editors.add(e); }
		@Override public void utlfManagerEditorClosed(UTLFEditor e) { editors.remove(e); }
	}

	/**
	 * UTLFOpener loads the class Main by name and opens MTMP2 plan documents through the handler it
	 * makes: the master beside the plan (mtmp.utlf) opens in MTMP2Editor and the plan in CEditor.
	 */
	@Test
	void mainOpensAPlanDocument() throws Exception {
		Path dir = tmp.resolve("files");
		dir.toFile().mkdirs();
		MTMPStorage.Client2 formats = new MTMPStorage.Client2(null);
		UTLF master = MTMPTestStore.document(MTMPTestStore.masterDict());
		master.setFormat(formats.getFormatOfMaster());
		master.save(dir.resolve("mtmp.utlf").toFile());
		UTLF plan = MTMPTestStore.document(content("IV"));
		plan.setFormat(formats.getFormatOfPlan());
		File planFile = dir.resolve("12.utlf").toFile();
		plan.save(planFile);

		OpenerManager mgr = new OpenerManager();
		UTLFHandler handler = (UTLFHandler) Class.forName("Main").getMethod("newUTLFHandler", UTLFManager.class).invoke(null, mgr);
		UTLF read = new UTLF(planFile);
		assertTrue(onEDT(() -> handler.utlfHandlerOpenEditor(planFile, read)));
		assertEquals(1, mgr.editors.size());

		MTMP2Editor ed = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof MTMP2Editor && w.isShowing()) ed = (MTMP2Editor) w;
		}
		assertNotNull(ed);
		Category2 c12 = ed.findCategoryByCode("12");
		assertNotNull(c12.editor);
		assertEquals("IV", c12.getYSet(0).getItemInternalValue(new UPath("進捗状況")).getText());
		c12.editor.dispose();
		MTMP2Editor e = ed;
		onEDT(() -> e.edbWindowClose(true));
		assertEquals(0, mgr.editors.size());
	}
}
