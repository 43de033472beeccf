import java.io.File;
import java.util.ArrayList;
import java.util.List;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.DatabookConfiguration;
import jp.ac.ixteria.db.utlf.UTLFForm;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.works.WorksPage;

public class OrganizationEvaluation extends Evaluation {
	
	private boolean doEvaluate[];

	Listing listing;

	static class PrintContext {
		int html_graph_remain_rows; UPath prev_path; int columns;
		int layer=0;
		String rdir; 
		String[] yearWidth = new String[Evaluation.PrintYEARs];
        String cid = null; List<UPath> cpath = new ArrayList<>(); 
        List<UTLFForm.Column> ccolumn = new ArrayList<>();
        List<UTLFForm.Column> ucolumn = new ArrayList<>();
        int cidx = 0;
        String fn_img; int fn_rows;
        PrintContext() {
        	for (int y=0; y<Evaluation.PrintYEARs; ++y) {
        		if (2019 <= EdbOE.PrintYEAR[y] && EdbOE.PrintYEAR[y] <= 2021) {
        			yearWidth[y] = "8%";
        		} else {
        			yearWidth[y] = "8%";
        		}
        	}
        }
	};
	static class GraphPathSingle {
		String name; UPath path;
		GraphPathSingle(String n, String p[]) {name=n; path=new UPath(p);}
		GraphPathSingle(String n, UPath p) {name=n; path=new UPath(p);}
	}
	File docdir;
	int[] graph_number;

	// 属性マスクに該当する場合に出力しない項目
	static class OmitItem {
		int attrMask; int category; UPath path;
		OmitItem(int mask, int cat, UPath p) {attrMask=mask; category=cat; path=p;}
	}
	static OmitItem[] omitItems = {
		new OmitItem(63, 0, new UPath("評価コメント")),
		new OmitItem(63, 0, new UPath("改善計画")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "教育")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "研究")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "社会貢献")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "教育研究支援")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "業務・運営・外部資金")),
		new OmitItem(63, 0, new UPath("評価分野に関するコメント", "診療活動")),
		new OmitItem(-4, 1, new UPath("進路")),
		new OmitItem(-4, 1, new UPath("進学率")),
		new OmitItem(-4, 1, new UPath("就職率")),
		new OmitItem(-4, 1, new UPath("入試の種類")),
		new OmitItem(-4, 1, new UPath("学生の学会等発表数")),
		new OmitItem(-2, 1, new UPath("入試(学部)")),
		new OmitItem(-2, 1, new UPath("学生の学会等発表数(学部)")),
		new OmitItem(-3, 1, new UPath("入試(大学院)")),
		new OmitItem(-3, 1, new UPath("学生の学会等発表数(大学院)")),
	};
	static final int SCOPE_begin = 2005;
	static final int SCOPE_end = 2013;
	static final String REGULAR_BGC = "#ffc0c0";
	static final String FEMALE_BGC = "#ffe0e0";

	private boolean printContent1FromDictInXXXX(WorksPage page, int cat, UTLFForm.Column column, UPath path, UDict dict, PrintContext pctxt, boolean active, int layer) {
		for (OmitItem oi : omitItems) {
			// An item is dropped only when category and path match exactly and the attribute
			// shares a bit with the mask. In two's complement -4 has every bit set but the low
			// two, so attributes 1 to 3 keep the item and 4 drops it. With -2, 1 keeps and 2
			// drops. With -3, 2 keeps and 1 drops.
			if (oi.category == cat && path.compareTo(oi.path) == 0 && (attribute&oi.attrMask) != 0) return false;
		}
		
		boolean isNative = cat == 7;
		String type = "";
		boolean isNumeral = false;
		String prefix = "";
		String postfix = "";
		if (column != null) {
			type = column.getType();
			isNumeral = "real".equals(type) || "integer".equals(type);
			prefix = column.getPrefix();
			postfix = column.getPostfix();
		} else if (isNative) {
			isNumeral = isYearDataIsNumeral(dict);
		}
		
		// グラフ用の値
		double[] values = new double[PrintYEARs];
		boolean[] chk = new boolean[PrintYEARs];
		for (int y=0; y<PrintYEARs; ++y) values[y] = 0.0f;
		for (int y=0; y<PrintYEARs; ++y) chk[y] = false;
		String fn_img = null; int fn_rows = 0;
		if (layer == 0 && page!=null && dict!=null) {
			boolean made = false; int gidx = 0;
			// gidx counts only entries of this category, so the third category-1 path becomes
			// image "1-3". Reordering gpaths renames the files.
			for (int i=0; i<gpaths.length; ++i) {
				if (cat == gpaths[i].category) {
					++gidx;
					if (path.compareTo(gpaths[i].path) == 0) {
						GraphPath gpath = gpaths[i];
						fn_img = gpath.category + "-" + gidx;
						fn_rows = gpath.rows;
						gpath.oe = this;
						// Both flag variants are written under the same base name.
						gpath.makeGraph(docdir + "/" + fn_img, getCategoryDict(gpath.category), true);
						gpath.makeGraph(docdir + "/" + fn_img, getCategoryDict(gpath.category), false);
						made = true;
						break;
					}
				}
			}
			// A fallback graph is made only for numeric items with no predefined graph, and only
			// when no earlier graph cell is still spanning rows.
			if (!made && (pctxt.html_graph_remain_rows == 0) && isNumeral) {
				GraphPath gp;
				// With a "本務" child the graph has two series: 本務, and the item itself labelled 併任.
				if (dict.getObject("本務") != null) {
					gp = new GraphPath(cat, 
							path,
							concatenate(path), 
							2,
							postfix, null,
							new GraphPathSingle[] { new GraphPathSingle("本務", new UPath(path, "本務")), new GraphPathSingle("併任", path) },
							"1-0", "パーセント", null);
				} else {
					gp = new GraphPath(cat, 
							path,
							concatenate(path), 
							1,
							postfix, null,
							new GraphPathSingle[] { new GraphPathSingle("?", path) },
							null, "パーセント", null);
				}
				// The pre-increment numbers fallback images from 1 per category, e.g. "1-misc-1".
				// graph_number needs an entry for every category used.
				fn_img = gp.category + "-misc-" + (++graph_number[gp.category]);
				if (!isNative) System.err.println("MiscGraph :" + this.listing.name + ":" + concatenate(path));
				fn_rows = gp.rows;
				gp.oe = this;
				gp.makeGraph(docdir + "/" + fn_img, getCategoryDict(gp.category), true);
				gp.makeGraph(docdir + "/" + fn_img, getCategoryDict(gp.category), false);
				made = true;
			}
		}
		
		// 描画
		boolean ex = false;
		boolean printVertical = dict != null && isYearDataIsLongText(dict);
		if (page!=null) {
			// The header and a new graph cell appear only when this row owns a graph or no earlier
			// graph cell still spans rows.
			if (layer == 0 && (fn_rows>0 || pctxt.html_graph_remain_rows == 0)) 
				page.print(WorksPage.F_HTML, createContentItemHeader(page, pctxt, false, printVertical));

			// The first child row (cidx 0) continues the row already opened with the organization
			// name cell.
			if (layer==0 || pctxt.cidx!=0)
				page.htmlPuts(new StringBuilder()
					.append("<tr style=\"")
					.append(active ? "font-size:100%" : "font-size:70%")
					.append("; background-color:")
					.append(getBGC(path, active))
					.append("\">")
					.toString()
					);

			page.htmlPuts("<td>");
		}
		if (page!=null) {
			if (layer==0)
				page.print(WorksPage.F_HTML, new EdbDoc.RawText("<a name=\""), new EdbDoc.Text(concatenate(path)),	new EdbDoc.RawText("\">"));
			int depth = path.depth();
			for (int i=0; i<depth; ++i) {
				final String p = path.get(i);
				boolean em = true;
				if (pctxt.prev_path != null) {
					// Segments equal to the same position of the previous path print plain and the
					// rest bold. After a:b, the path a:c shows a plain and c bold.
					if (pctxt.prev_path.depth() > i && p.equals(pctxt.prev_path.get(i))) em = false;
				}
				EdbDoc.Content con = new EdbDoc.Text(p);
				page.print(WorksPage.F_HTML, em ? EdbDoc.createBlock(con, EdbDoc.TextWeight.Bold) : con);
				page.print(WorksPage.F_HTML, new EdbDoc.Text(":"));
			}
			pctxt.prev_path = path;
			if (layer==0) page.htmlPuts("</a>");
			page.htmlPuts("</td>");
			if (layer==0 && (fn_rows>0 || pctxt.html_graph_remain_rows == 0)) {
				EdbDoc.Container cell = EdbDoc.createCell(fn_rows, 1,
						new EdbDoc.AttributeSpi[] {HTML.Attr.v_width("1"), new HTML.Style("padding", "0px")});
				// An active row starts a new child collection. ucolumn is not reset here.
				if (active) {
					cell.add(Misc.makeExpander(concatenate(path), "table-cell", false));
					pctxt.cid= concatenate(path);
					pctxt.cpath = new ArrayList<>();
					pctxt.ccolumn = new ArrayList<>();
				}
				page.print(WorksPage.F_HTML, cell);
			}
			if (layer==0) {
				if (column!=null) {
					pctxt.cpath.add(path); pctxt.ccolumn.add(column);
				}
				if (fn_img != null) {
					pctxt.fn_img = fn_img;
					pctxt.fn_rows = fn_rows;
				}
			}
		}
		if (page != null && printVertical) {
			page.htmlPuts("<td colspan=\""+PrintYEARs+"\" style=\"padding:0px;\">");
			page.htmlPuts("<table width=\"100%\" style=\"margin:0px;\">\n");
		}

		for (int y = 0; y < PrintYEARs; ++y) {
			String yString = "" + EdbOE.PrintYEAR[y];
			UObject uo = null;
			UObject uo_basis = null;
			if (page!=null && printVertical) {
				page.htmlPuts("<tr>");
				page.print(WorksPage.F_HTML, EdbDoc.createCell("" + EdbOE.PrintYEAR[y], new EdbDoc.AttributeSpi[] {EdbDoc.CellType.Header, HTML.Style.v_width("10%")}));
			}
			
			if (dict != null) {
				uo = dict.getNodeObject(yString);
				if (isNative) {
					UObject uoo = dict.getNodeObject(new UPath(yString, "Unit"));
					postfix = uoo != null ? uoo.getText() : "";
				}
			}
			if (uo != null) {
				uo_basis = dict.getNodeObject(new UPath(yString, "Basis"));
			}
			EdbDoc.Container cell = EdbDoc.createCell();
			// A grey "---" marks a year where the value is absent and the path is unavailable, or
			// where the whole category is unavailable.
			if ((uo == null && !isAvailable(cat, path, y)) || !isAvailable(cat, y)) {
				// 情報がない場合
				cell = EdbDoc.createCell("---", new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc("#e0e0e0");
				
			} else if (uo != null) {

				final String text = uo.getText();
				final boolean is_num = isYearDataIsNumeral(dict, y);
				
				
				// リンク
				String anc = null;
				for (int i=0; i<linkDetail.length; ++i) {
					if (path.containsAll(linkDetail[i].keys)) {
						anc = linkDetail[i].anchor;
						break;
					}
				}
				
				if (uo_basis!=null) cell.add(HTML.Attr.v_title("(根拠資料) " + uo_basis.getText()));
				if (is_num) cell.add(EdbDoc.TextAlign.Right);
				if (active && EdbOE.PrintYEAR[y] == 2021) cell = cell.bgc("#ffffc0");
				if (!is_num) cell.add(new EdbDoc.Text(prefix));
				cell.add(HTML.RawText.NBSpace);
				
				EdbDoc.Container con = new EdbDoc.Container();
				// A real value is kept as a real only with the 千円 postfix. Other values fall
				// through to the integer test or to plain text.
				if (Misc.isReal(text) && "千円".equals(postfix)) {
					con.add(new EdbDoc.RealText(0, Misc.atof(text)));
					
				} else if (Misc.isInteger(text)) {
					con.add(new EdbDoc.IntegerText(Misc.atoi(text)));
					
				} else {
					// Leading and trailing newlines are dropped and inner ones become a literal
					// \L.
					con.add(new EdbDoc.Text(text.replaceAll("^\n*", "").replaceAll("\n*$", "").replaceAll("\n", "\\\\L")));
				}
				
				if (is_num) {
					values[y] = Misc.atof(text);
					chk[y] = true;
				}
				
				if (anc != null) {
					con = con.linkTo(pctxt.rdir + getDirectory() + "/" + yString + ".html#" + anc, HTML.Attr.Target_blank);
				}
				con = con.add(EdbDoc.TextWeight.Bold); 
				
				cell.add(con);
				
				if (is_num && TextUtility.textIsValid(postfix))
					cell.add(EdbDoc.Text.NewLine, 
							new EdbDoc.Text("[" + postfix + "]").add(EdbDoc.Attribute.NoWrap, EdbDoc.TextSize.p70));
				
				// ex reports whether the row showed anything: always true when active, otherwise
				// true if any year has valid text.
				if (active || TextUtility.textIsValid(text)) ex = true;
				
			} else {
				// 情報がない場合
				cell = EdbDoc.createCell("---", new EdbDoc.AttributeSpi[] {EdbDoc.TextAlign.Center}).bgc(
								(active && EdbOE.PrintYEAR[y] == 2021) ? 
									" style=\"background-color:#ffffc0\" " : "");
			}
			if (page!=null) {
				page.print(WorksPage.F_HTML, cell);
			}
			
			if (page != null && printVertical) {
				page.htmlPuts("</tr>\n");
			}
		}

		if (page != null && printVertical) {
			page.htmlPuts("</table>\n");
		}

		// グラフ描画
		if (page!=null) {
			// Child rows take the graph stored in pctxt and then clear it, so only the first shown
			// row of each organization draws it. Line 333 restores the graph for each
			// organization.
			if (layer==0) {
				printChanges(page, fn_img, fn_rows, values, chk, pctxt, layer, postfix);
				page.htmlPuts("</tr>\n");
			} else {
				printChanges(page, pctxt.fn_img, pctxt.fn_rows, values, chk, pctxt, layer, postfix);
				pctxt.fn_img = null; pctxt.fn_rows = 0;
			}
		}
		
		// 子要素の表示
		if (layer == 0 && page!=null && pctxt.html_graph_remain_rows == 0 && pctxt.cid != null) {
			page.htmlPuts(new StringBuilder()
				.append("<tr><td colspan=\"")
				.append(pctxt.columns)
				.append("\" id=\"")
				.append(pctxt.cid)
				.append("\" style=\"display:none; background-color:#c0c0ff\">")
				.toString()
				);
			
			// 組織
			if (hasListingChildren() && pctxt.cpath.size()>0) {
				page.htmlPuts("<table width=\"100%\" style=\"background-color:white\">\n");
				page.print(WorksPage.F_HTML, createContentItemHeader(page, pctxt, true, false));
				String fn = pctxt.fn_img; int rows = pctxt.fn_rows;
				for (OrganizationEvaluation oe : listing.children) {
					// At listing layer 1, children that do not evaluate this category are skipped.
					if (listing.layer==1 && !oe.doEvaluate(cat)) continue;
					pctxt.fn_img = fn; pctxt.fn_rows = rows;
					int idx = 0;
					int crows  = 0; 
					// crows counts the collected paths that are dicts in this child. The name cell
					// spans that many rows, at least 1.
					for (UPath p : pctxt.cpath) {
						UObject o = oe.getCategoryDict(cat).getObject(p);
						if (o != null && o.isDict()) crows++;
					}
					page.htmlPuts("<tr style=\"font-size:100%\">");
					page.print(EdbDoc.createCell(crows<1 ? 1 : crows, 1,
							new EdbDoc.Text(oe.listing.name).linkTo(pctxt.rdir + oe.getDirectory() + "/" + DatabookConfiguration.NameOfTeX[cat] + ".html#" + pctxt.cid, HTML.Attr.Target_blank), EdbDoc.TextWeight.Bold));
					// A child with no matching data gets one grey cell spanning all columns.
					if (crows==0) {
						page.print(WorksPage.F_HTML, EdbDoc.createCell(1, pctxt.columns, new EdbDoc.AttributeSpi[] {EdbDoc.TextSize.p70}).bgc("#e0e0e0"));
						page.htmlPuts("</tr>\n");
						continue;
					}
					
					pctxt.cidx = 0;
					for (UPath p : pctxt.cpath) {
						UTLFForm.Column ccolumn = pctxt.ccolumn.get(idx++);
						UDict d = new UDict();
						UObject o = oe.getCategoryDict(cat).getObject(p);
						if (o!=null && o.isDict()) {
							if (o!=null && o.isDict()) d = o.asDict();
							oe.printContent1FromDictInXXXX(page, cat, ccolumn, p, d, pctxt, active, layer+1);
							page.htmlPuts("</tr>\n");
							++pctxt.cidx;
						}
					}
				}
				page.htmlPuts("</table>\n");
			} 
			
			// 項目説明
			if (pctxt.ccolumn.size() > 0) {
				UTLFForm.Column lastColumn = null;
				EdbDoc.Container list_top = null;
				EdbDoc.Container last = null;
				// Each ucolumn list is nested inside the previous item, so the descriptions indent
				// step by step.
				for (UTLFForm.Column c : pctxt.ucolumn) {
					EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90);
					if (list_top == null) list_top = list;
					else if (last != null) last.add(list);
					
					last = EdbDoc.createListItem().add(
							new EdbDoc.Text(c.getName()).add(EdbDoc.TextWeight.Bold), 
							new EdbDoc.Text(" … "), 
							new EdbDoc.Text(c.getDescription().replaceAll("^\n*", "").replaceAll("\n*$", "")));
					list.add(last);
					lastColumn = c;
				}
				// The ccolumn list is nested in the last ucolumn item, or becomes the top list
				// when ucolumn is empty.
				EdbDoc.Container list = EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90);
				if (list_top == null) list_top = list;
				else if (last != null) last.add(list);
				for (UTLFForm.Column c : pctxt.ccolumn) {
					// The column that ended the ucolumn chain is compared by identity and skipped,
					// so it is not listed twice.
					if (c == lastColumn) continue;
					list.add(EdbDoc.createListItem().add(
							new EdbDoc.Text(c.getName()).add(EdbDoc.TextWeight.Bold), 
							new EdbDoc.Text(" … "), 
							new EdbDoc.Text(c.getDescription().replaceAll("^\n*", "").replaceAll("\n*$", ""))));
				}
				page.print(WorksPage.F_HTML, list_top);
			}
			
			page.htmlPuts("</td></tr>\n");
			// Clearing here lets the next active row start a fresh child block.
			pctxt.cid = null; pctxt.cpath = new ArrayList<>(); pctxt.ccolumn = new ArrayList<>();
		}
		return ex;
	}

	// 全年度の値が数値として読めるか
	private boolean isYearDataIsNumeral(UDict dict) {
		for (int y=0; y<PrintYEARs; ++y) {
			UObject uo = dict.getNodeObject(new UPath("" + EdbOE.PrintYEAR[y]));
			if (uo != null) {
				String s = uo.getText();
				s = s.replaceAll(",", "");
				s = s.replaceAll("%", "");
				// Dash placeholders make the whole item non-numeric. Missing years are ignored, so
				// a dict with no year values counts as numeric.
				if ("-".equals(s)) return false;
				if ("--".equals(s)) return false;
				if ("---".equals(s)) return false;
				if (!TextUtility.textIsReal(s)) return false;
			}
		}
		return true;
	}

	// 数値でなく 64 文字以上の値を含むか
	private boolean isYearDataIsLongText(UDict dict) {
		int len = 0;
		for (int y=0; y<PrintYEARs; ++y) {
			UObject uo = dict.getNodeObject(new UPath("" + EdbOE.PrintYEAR[y]));
			if (uo != null) {
				String s = uo.getText();
				s = s.replaceAll(",", "");
				s = s.replaceAll("%", "");
				// Any numeric year makes the item non-long. Otherwise the longest value must reach
				// 64 characters after commas and % are removed.
				if (TextUtility.textIsReal(s)) return false;
				if (len < s.length()) len = s.length();
			}
		}
		if (len < 64) return false;
		return true;
	}

	private boolean isYearDataIsNumeral(UDict dict, int y) {
		UObject uo = dict.getNodeObject(new UPath("" + EdbOE.PrintYEAR[y]));
		if (uo != null) {
			String s = uo.getText();
			s = s.replaceAll(",", "");
			s = s.replaceAll("%", "");
			if (!TextUtility.textIsReal(s)) return false;
		}
		// A missing year counts as numeric.
		return true;
	}

	private boolean hasYearData(UDict dict) {
		for (int y=0; y<PrintYEARs; ++y) {
			if (dict.getObject("" + EdbOE.PrintYEAR[y]) != null) return true;
		}
		return false;
	}

	private boolean hasYearData(UDict d, UPath p) {
		UDict dict = d.getDict(p);
		if (dict == null) return false;
		for (int y=0; y<PrintYEARs; ++y) {
			if (dict.getObject("" + EdbOE.PrintYEAR[y]) != null) return true;
		}
		return false;
	}

	private boolean isYearNode(String kn) {
		for (int y=0; y<PrintYEARs; ++y) {
			if (kn.equals("" + EdbOE.PrintYEAR[y])) return true;
		}
		return false;
	}
}
