import java.io.File;
import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksGraph;
import jp.ac.ixteria.edb.works.WorksPage;

public class OrganizationEvaluation extends Evaluation {

	static class PrintContext {
		PrintContext() {
			for (int y = 0; y < PrintYEARs; y++) {
				if (2019 <= EdbOE.PrintYEAR[y] && EdbOE.PrintYEAR[y] <= 2021) {
					yearWidth[y] = "8%";
				} else {
					yearWidth[y] = "8%";
				}
			}
		}
		int layer = 0;
		String rdir;
		int html_graph_remain_rows;
		UPath prev_path;
		String[] yearWidth = new String[PrintYEARs];
		int columns;
		String cid = null;
		List<UPath> cpath = new ArrayList<>();
		List<UTLFForm.Column> ccolumn = new ArrayList<>();
		List<UTLFForm.Column> ucolumn = new ArrayList<>();
		int cidx = 0;
		String fn_img;
		int fn_rows;
	}

	/**
	 * Prints one table row: the spanning graph cell or a blank filler, then the arrow, percentage
	 * and earlier-year average cells. Years are indexed as offsets from PrintYEAR[0], so PrintYEAR
	 * must run consecutively and include 2021, or the indexes hit the wrong year or run past the
	 * arrays.
	 */
	private void printChanges(WorksPage pdf, String fn_img, int img_rows, double[] values, boolean[] chk, PrintContext pctxt, int layer, String id){
		//2021年度の値をそれ以前の年度の平均と比較し、変化の方向と大きさを矢印と色で表示する。
		int n = 0;
		boolean pchk = false;
		double prev = 0;
		// Only years before 2021 with chk set enter the average; unchecked years are skipped, not
		// counted as zero.
		for (int y = 0; y < 2021-EdbOE.PrintYEAR[0]; ++y){
			if(chk[y]) { prev += values[y]; n++; }
		}
		if (n > 0) {prev /= n; pchk = true;}
		double curr = values[2021-EdbOE.PrintYEAR[0]];
		boolean cchk = chk[2021-EdbOE.PrintYEAR[0]];
		// A positive img_rows opens a cell spanning that many rows, and the counter suppresses the
		// blank filler on the rows it covers. With img_rows 3, the next two calls print no first
		// cell and the fourth prints a blank.
		if (img_rows > 0) {
			EdbDoc.Container cell = EdbDoc.createCell(img_rows, 1);
			pctxt.html_graph_remain_rows = img_rows;
			if (fn_img != null) {
				// 32 pixels per row, capped at 128: 3 rows give 96, 5 rows give 128.
				int height=img_rows*32;
				if (height>128) height=128;
				int width=144;
				cell.add(EdbDoc.createImage(pctxt.rdir + getDirectory() + "/" + fn_img + ".png",HTML.Attr.v_width(""+width),HTML.Attr.v_height(""+height)).linkTo(pctxt.rdir + getDirectory() + "/" + fn_img + ".png",HTML.Attr.Target_blank));
			}
			pdf.print(WorksPage.F_HTML, cell);
		} else {
			if (pctxt.html_graph_remain_rows == 0) pdf.print(WorksPage.F_HTML, EdbDoc.BlankCell);
		}
		// Decrementing after the check makes the row that opened the span count as one of its
		// rows.
		if (pctxt.html_graph_remain_rows > 0) pctxt.html_graph_remain_rows --;
		//平均に対する増減率で矢印と背景色を決める。
		String html_bgc = "white";
		String html_astr = "";
		String html_vstr = "";
		EdbDoc.TextAlign html_vali = null;
		// Below 0.90 or above 1.10 gets a double arrow, 0.90 to 0.95 or 1.05 to 1.10 a single one,
		// and the rest a dash. For example, prev 100 and curr 92 give 0.92, one down arrow and
		// "-8.0%".
		if (curr != 0 && prev != 0) {
			html_vali = EdbDoc.TextAlign.Right;
			if (curr/prev < 0.90) { html_bgc = "#ff8080"; html_astr = "\u2193\u2193"; html_vstr = TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else if (curr/prev < 0.95) { html_bgc = "#ffc0c0"; html_astr = "\u2193"; html_vstr = TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else if (curr/prev > 1.10) { html_bgc = "#ffc080"; html_astr = "\u2191\u2191"; html_vstr = "+"+TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else if (curr/prev > 1.05) { html_bgc = "#ffe0c0"; html_astr = "\u2191"; html_vstr = "+"+TextUtility.textFromReal(1, (curr/prev-1)*100)+"%"; }
			else { html_astr="-"; }
		} else if(curr == 0 && prev != 0 && pchk && cchk){
			// With a zero on one side the nonzero value itself is shown, and only when both the
			// average and 2021 were actually recorded, so a missing year is not read as a drop to
			// zero.
			html_vali = EdbDoc.TextAlign.Left;
			if (prev < 0) { html_bgc = "#ffc080"; html_astr = "\u2191\u2191"; html_vstr = TextUtility.textFromReal(1, prev); }
			else { html_bgc = "#ff8080"; html_astr = "\u2193\u2193"; html_vstr = "-"+TextUtility.textFromReal(1, prev); }
		} else if(curr != 0 && prev == 0 && pchk && cchk){
			html_vali = EdbDoc.TextAlign.Left;
			if (curr < 0) { html_bgc = "#ff8080"; html_astr = "\u2193\u2193"; html_vstr = TextUtility.textFromReal(1, curr); }
			else { html_bgc = "#ffc080"; html_astr = "\u2191\u2191"; html_vstr = "+"+TextUtility.textFromReal(1, curr); }
		} 
		pdf.print(WorksPage.F_HTML, EdbDoc.createCell(html_astr, new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).bgc(html_bgc));
		pdf.print(WorksPage.F_HTML, EdbDoc.createCell(html_vstr, new EdbDoc.AttributeSpi[]{html_vali}).bgc(html_bgc));		
		//平均値も載せる
		EdbDoc.Container cell = EdbDoc.createCell(EdbDoc.TextAlign.Right);
		// Left empty when no earlier year was recorded, since prev is then 0 only by default.
		if (pchk) cell.add(new EdbDoc.Text(TextUtility.textFromReal3g(0, prev)));
		pdf.print(WorksPage.F_HTML, cell);
	}
	
	static class GraphPathSingle {
		String name;
		UPath path;
		GraphPathSingle(String n, String[] p) {
			name = n;
			path = new UPath(p);
		}
		GraphPathSingle(String n, UPath p) {
			name = n;
			path = new UPath(p);
		}
	}

	static class GraphPath {
		int category;
		String fname;
		String title;
		String ylabel;
		String ylabel2;
		int rows;
		UPath path;
		UPath path1;
		GraphPathSingle leftref;
		GraphPathSingle[] leftside;
		String leftmode;
		GraphPathSingle[] rightside;
		OrganizationEvaluation oe;
		GraphPath(int cat, String[] p, String ti, int r, String yl, GraphPathSingle gpr, GraphPathSingle[] gp1, String m, String yl2, GraphPathSingle[] gp2) {
			category = cat;
			title = ti;
			ylabel = yl;
			ylabel2 = yl2;
			rows = r;
			path = new UPath(p);
			leftref = gpr;
			leftside = gp1;
			leftmode = m;
			rightside = gp2;
		}
		GraphPath(int cat, UPath p, String ti, int r, String yl, GraphPathSingle gpr, GraphPathSingle[] gp1, String m, String yl2, GraphPathSingle[] gp2) {
			category = cat;
			title = ti;
			ylabel = yl;
			ylabel2 = yl2;
			rows = r;
			path = new UPath(p);
			leftref = gpr;
			leftside = gp1;
			leftmode = m;
			rightside = gp2;
		}
		GraphPath(int cat, String path, String unit) {
			// leftside[0] is path/本務 and leftside[1] is the whole path labelled 併任; mode "1-0"
			// turns the second into the remainder.
			this(cat, new String[]{path}, path, 2, unit, null, new GraphPathSingle[]{new GraphPathSingle("本務", new String[]{path, "本務"}), new GraphPathSingle("併任", new String[]{path})}, "1-0", null, null);
		}
		GraphPath(int cat, UPath path, String unit) {
			this(cat, path, path.getLast(), 2, unit, null, new GraphPathSingle[]{new GraphPathSingle("本務", new UPath(path, "本務")), new GraphPathSingle("併任", new UPath(path))}, "1-0", null, null);
		}
		static GraphPath makeSingleGraphPath(int cat, UPath path, String unit) {
			return new GraphPath(cat, path, concatenate(path), 1, unit, null, new GraphPathSingle[]{new GraphPathSingle(path.getLast(), path)}, null, "パーセント", null);
		}
		void makeGraph(String fn, UDict dict, boolean png) {
			String[] yk = new String[leftside.length];
			for (int i = 0; i < leftside.length; ++i) yk[i] = leftside[i].name;
			final WorksGraph gp = new WorksGraph(manager.getGrapher(), title, "年度", EdbOE.PrintYEAR, ylabel, yk);
			if (leftref != null) {
				gp.rdata = new WorksGraph.Data(leftref.name, PrintYEARs);
				for (int y = 0; y < PrintYEARs; ++y) {
					UPath npath = new UPath(leftref.path, ""+EdbOE.PrintYEAR[y]);
					UObject uo = dict.getNodeObject(npath);
					// A year is filled only if its node exists and, when oe is set, isAvailable
					// accepts it; otherwise its slot is left untouched.
					if ((oe==null||oe.isAvailable(category, npath,y)) && uo != null) {
						gp.rdata.str[y] = uo.getText();
						gp.rdata.values[y] = Misc.atof(gp.rdata.str[y]);
						gp.rdata.chk[y] = true;
					}
				}
			}
			for (int i = 0; i < leftside.length; ++i) {
				for (int y = 0; y < PrintYEARs; ++y) {
					UPath npath = new UPath(leftside[i].path, ""+EdbOE.PrintYEAR[y]);
					UObject uo = dict.getNodeObject(npath);
					if ((oe==null||oe.isAvailable(category, npath,y)) && uo != null) {
						gp.data[i].str[y] = uo.getText();
						gp.data[i].values[y] = Misc.atof(gp.data[i].str[y]);
						gp.data[i].chk[y] = true;
					}
				}
			}
			// Modes are split on ":" and applied in order, in place, to values only, so str and
			// chk keep the raw data. Order matters because a later mode may read a series an
			// earlier one changed. Every index a mode names must exist in leftside.
			if (leftmode != null) {
				String[] modes = leftmode.split(":");
				for(int i=0;i<modes.length;i++) {
					if ("1-0".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[1].values[y] -= gp.data[0].values[y];
					} else if ("2-1".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[2].values[y] -= gp.data[1].values[y];
					} else if ("3-2".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[3].values[y] -= gp.data[2].values[y];
					} else if ("5-4".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[5].values[y] -= gp.data[4].values[y];
					} else if ("7-6".equals(modes[i])) {
						for (int y = 0; y < PrintYEARs; ++y) gp.data[7].values[y] -= gp.data[6].values[y];
					} else System.err.println("mode: "+modes[i]+" is not defined");
				}
			}
			if (rightside != null) {
				String[] yk2 = new String[rightside.length];
				for (int i = 0; i < rightside.length; ++i) yk2[i] = rightside[i].name;
				gp.rightside = new WorksGraph(manager.getGrapher(), title, "年度", EdbOE.PrintYEAR, ylabel2, yk2);
				for (int i = 0; i < rightside.length; ++i) {
					for (int y = 0; y < PrintYEARs; ++y) {
						UPath npath = new UPath(rightside[i].path, ""+EdbOE.PrintYEAR[y]);
						UObject uo = dict.getNodeObject(npath);
						if ((oe==null||oe.isAvailable(category, npath,y)) && uo != null) {
							gp.rightside.data[i].str[y] = uo.getText();
							gp.rightside.data[i].values[y] = Misc.atof(gp.rightside.data[i].str[y]);
							gp.rightside.data[i].chk[y] = true;
						}
					}
				}
			}
			if (png) gp.makeHistogramOnPNG(new File(fn)); 
			else gp.makeHistogramOnEPS(new File(fn)); 
		}
	}
}
