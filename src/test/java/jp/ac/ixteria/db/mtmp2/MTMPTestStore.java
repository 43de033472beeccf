package jp.ac.ixteria.db.mtmp2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import edbgate.EdbGateServer;
import edbgate.GateFixture;

import jp.ac.ixteria.db.rmi.LocalGridHost;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UReference;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbEID;

/**
 * Test helper: makes an MTMP storage folder in the layout the Managers keep (one folder per name,
 * each version a timestamped UTLF file) with a master of five areas, the first holding a goal with
 * two plans (11, 12) and a division (11-1), and a maintainer list (SUPERVISOR 100001, 教育担当 100002, 研究担当 100003); runs a Manager
 * as a program.
 */
public class MTMPTestStore {

	/**
	 * Every version is written under this one name, so storing the same NAME again replaces the
	 * earlier file.
	 */
	public static final String STAMP = "2020-04-01T00:00:00,000Z";

	public static UReference ref(int eid) {
		return new UReference(new EdbEID(eid).createLogisticsId());
	}

	static UDict category(String code, String... kv) {
		UDict d = new UDict();
		d.putObject("CODE", new UString(code));
		// The arguments come in key/value pairs; a last key without a value is dropped.
		for (int i = 0; i + 1 < kv.length; i += 2) d.addObject(kv[i], new UString(kv[i + 1]));
		return d;
	}

	public static UDict masterDict() {
		UDict top = category("1", "中期目標", "1 教育研究等の質の向上に関する目標", "情報管理活用システム", "/mtmp/1");
		UDict goal = category("10", "中期目標", "(1) 教育の成果に関する目標");
		UDict p11 = category("11", "PCODE", "11", "中期計画", "11 学生の学びを支える", "担当者", "教育担当");
		// The "" key adds a child category; 11-1 is a division of 11 and shares its PCODE.
		p11.addObject("", category("11-1", "PCODE", "11", "DCODE", "D1", "DNAME", "工学部", "担当者", "教育担当"));
		UDict p12 = category("12", "PCODE", "12", "中期計画", "12 研究を進める", "担当者", "研究担当");
		goal.addObject("", p11);
		goal.addObject("", p12);
		top.addObject("", goal);
		// The master holds the five areas of a mid-term plan as its top categories.
		UDict master = new UDict();
		master.addObject("", top);
		String[] areas = {"業務運営の改善及び効率化", "財務内容の改善", "自己点検・評価及び情報提供", "その他業務運営"};
		// Areas 2 to 5 follow area 1, five in all; i = 0 gives CODE "2".
		for (int i = 0; i < areas.length; i++) master.addObject("", category("" + (i + 2), "中期目標", (i + 2) + " " + areas[i] + "に関する目標"));
		return master;
	}

	public static UDict maintainerDict() {
		UDict d = new UDict();
		// The 担当者 values in the master are keys of this list; 教育担当, for example, maps to 100002.
		d.addObject(Maintainer.KEY_SUPERVISOR, ref(100001));
		d.addObject("教育担当", ref(100002));
		d.addObject("研究担当", ref(100003));
		return d;
	}

	public static UTLF document(UDict dict) throws Exception {
		UTLF u = new UTLF();
		u.setContentDict(dict);
		return u;
	}

	/**
	 * Writes a version of NAME into the storage folder (the folder is made when missing).
	 */
	public static void store(File dir, String name, UDict dict) throws Exception {
		File d = new File(dir, name);
		d.mkdirs();
		document(dict).save(new File(d, STAMP + ".utlf"));
	}

	/**
	 * A storage folder with the master, the maintainer list and the folders of 11, 11-1 and 12.
	 */
	public static File make(File dir) throws Exception {
		store(dir, "master", masterDict());
		store(dir, "maintainer", maintainerDict());
		// These folders start without any version file.
		for (String n : new String[] {"11", "11-1", "12", "for-directors"}) new File(dir, n).mkdirs();
		return dir;
	}

	/**
	 * Starts the EDB gate stand-in on free ports with a copy of its sample data (stubs/data).
	 */
	public static EdbGateServer startGate(Path tmp) throws Exception {
		return GateFixture.start(tmp.resolve("gate-data"), tmp.resolve("gate-pki"));
	}

	/**
	 * JVM options for a Manager run in local mode: the stand-in's client settings and a blank
	 * local DOCX template (the default one is named by an outside URL).
	 */
	public static List<String> localOptions(EdbGateServer gate, Path tmp) throws IOException {
		List<String> l = new ArrayList<>();
		// The gate's client settings are passed as -D options.
		gate.clientProperties().forEach((k, v) -> l.add("-D" + k + "=" + v));
		File template = tmp.resolve("template.docx").toFile();
		// An empty document serves as the template.
		try (XWPFDocument d = new XWPFDocument(); FileOutputStream o = new FileOutputStream(template)) {
			d.write(o);
		}
		l.add("-Djp.ac.ixteria.edb.doc.docx.template=" + template.toURI());
		return l;
	}

	public static class Result {
		public int status;
		public String out;
		public String err;
	}

	/**
	 * Runs MAIN ARGS as a program with the lines of stdin on its standard input.
	 */
	public static Result run(String main, List<String> jvmArgs, List<String> args, String stdin) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		// Headless, so the child opens no windows.
		cmd.add("-Djava.awt.headless=true");
		cmd.addAll(jvmArgs);
		cmd.add(main);
		cmd.addAll(args);
		// Uses the same java binary and class path as this JVM.
		Process p = new ProcessBuilder(LocalGridHost.command(cmd.toArray(new String[0]))).start();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// stderr drains on its own thread while stdout is read here, so neither pipe can fill up
		// and block the child.
		Thread et = new Thread(() -> copy(p.getErrorStream(), err));
		et.start();
		// Closing stdin gives the child end of input, even when stdin is null.
		try (OutputStream in = p.getOutputStream()) {
			if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(p.getInputStream(), out);
		// Waits up to ten minutes, then kills the child.
		if (!p.waitFor(10, TimeUnit.MINUTES)) p.destroyForcibly();
		et.join();
		Result r = new Result();
		r.status = p.exitValue();
		r.out = out.toString(StandardCharsets.UTF_8);
		r.err = err.toString(StandardCharsets.UTF_8);
		return r;
	}

	private static void copy(InputStream in, OutputStream out) {
		try {
			in.transferTo(out);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
