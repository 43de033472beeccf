/*
 * Serves a CGI search page. It reads the request method and parameters from environment variables
 * or standard input, renders a search form of radio-button options, asks T73Index for matching
 * files and prints a paged results table as UTF-8 HTML on standard output. search drives the whole
 * request: it parses the query into Option choices, resolves the server location and folder, and
 * sets the folders the scope options display. It then prints navigation, the form, the results and
 * the move buttons. createConfiguration, navigation and createMoveButton read fields that search
 * sets first, such as searchFolder, serverName and user. Paging works by sending the word, the
 * options, the counter and the offset back in hidden form fields.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Folder;
import jp.ac.ixteria.db.t73.T73Index;
import jp.ac.ixteria.db.t73.T73Page;
import jp.ac.ixteria.db.t73.T73User;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbDoc.Attribute;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.doc.HTML.Attr;
import jp.ac.ixteria.edb.doc.HTML.RawText;
import jp.ac.ixteria.edb.doc.HTML.Style;
import jp.ac.ixteria.edb.doc.HTML.Tag;

public class T73Search {

	/**
	 * Set by search when the remote address starts with a fixed prefix; when true, the query and
	 * the environment are dumped at the end of the page.
	 */
	boolean debug;

	/**
	 * Parameter names are shared by three places: the parser in search, the form from
	 * createConfiguration and the hidden fields from createMoveButton. Renaming one changes the
	 * request format for all three.
	 */
	static final String q_WORD = "WORD";
	static final String q_WORDER = "WO";
	static final String q_FOLDER = "FOLDER";
	static final String q_NUMBER = "NO";
	static final String q_OFFSET = "OFF";
	static final String q_SCOPE = "SCOPE";
	static final String q_TARGET = "TARGET";
	static final String q_ORDER = "ORDER";
	static final String q_RESULTS = "R";

	/**
	 * Fallback page size, used only when the chosen results option's value parses to zero or less.
	 */
	static final int MAX_RESULTs = 20;

	/**
	 * One radio-button choice. value is what travels in the request and what match compares;
	 * name_ja is the label that create renders; enable false renders a greyed, disabled button.
	 */
	static class Option {
		String value;
		String name_ja;
		boolean enable;

		Option(String n, String ja) {
			enable = true;
			value = n;
			name_ja = ja;
		}

		/**
		 * Matches by value only, so distinct options with equal values match each other, for
		 * example scope_All and target_All, which are both "all".
		 */
		boolean match(String n) {
			return value.equals(n);
		}

		boolean match(Option n) {
			return value.equals(n.value);
		}

		@Override
		public String toString() {
			return value;
		}

		EdbDoc.Content create() {
			return new EdbDoc.Text(name_ja);
		}
	}

	/**
	 * Each *_list array fixes the order in which buttons appear and the set of values parseOption
	 * accepts for that parameter.
	 */
	Option worder_Random = new Option("random", "順不同");
	Option worder_Order = new Option("order", "指定した並び順（フォルダ名，ファイル名）");
	Option[] worder_list = { worder_Random, worder_Order };

	/**
	 * Inner, non-static class because create reads the outer serverName; folder starts null and is
	 * assigned by search before anything is rendered.
	 */
	class Scope extends Option {
		T73File folder;

		Scope(String n, String ja) {
			super(n, ja);
			folder = null;
		}

		@Override
		EdbDoc.Content create() {
			EdbDoc.Container container = new EdbDoc.Container();
			container.add(new EdbDoc.Text(name_ja));
			if (folder == null) {
				container.add(new EdbDoc.Text("（" + serverName + "）"));
			} else if (folder.equals(T73.WebData)) {
				container.add(new EdbDoc.Text("（\""), new EdbDoc.Text("/").linkTo("/"), new EdbDoc.Text("\" 以下）"));
			} else {
				container.add(new EdbDoc.Text("（\""), new EdbDoc.Text(folder.getPath() + "/").linkTo(folder + "/"), new EdbDoc.Text("\" 以下）"));
			}
			return container;
		}
	}

	Scope scope_All = new Scope("all", "サーバ内");
	Scope scope_Folder = new Scope("folder", "現フォルダ内");
	Scope scope_Parent = new Scope("parent", "上位フォルダ内");
	/**
	 * search overwrites the folder of scope_Folder and scope_Parent, and possibly
	 * scope_Parent.enable, on each request, so these options carry per-request state.
	 */
	Option[] scope_list = { scope_All, scope_Folder, scope_Parent };

	Option target_All = new Option("all", "フォルダ名とファイル名");
	Option target_Folder = new Option("folder", "フォルダ名のみ");
	Option target_File = new Option("file", "ファイル名のみ");
	Option target_FileWithContent = new Option("file_with_content", "ファイル（名前+内容[MSOffice文書, RTF, PDF]）のみ");
	Option[] target_list = { target_All, target_Folder, target_File, target_FileWithContent };

	Option order_NameA = new Option("nameA", "名前順");
	Option order_NameD = new Option("nameD", "名前逆順");
	Option order_SizeA = new Option("sizeA", "サイズの小さい順");
	Option order_SizeD = new Option("sizeD", "サイズの大きい順");
	Option order_DateA = new Option("dateA", "日付の古い順");
	Option order_DateD = new Option("dateD", "日付の新しい順");
	/**
	 * Buttons appear in a different order from the declarations above, with size-descending and
	 * date-descending placed before their ascending pairs.
	 */
	Option[] order_list = { order_NameA, order_NameD, order_SizeD, order_SizeA, order_DateD, order_DateA };

	/**
	 * Values are numeric strings; search turns the chosen one into the page size.
	 */
	Option results_50 = new Option("50", "50個");
	Option results_100 = new Option("100", "100個");
	Option results_200 = new Option("200", "200個");
	Option results_500 = new Option("500", "500個");
	Option[] results_list = { results_50, results_100, results_200, results_500 };

	String remoteUser;
	T73User user;

	/**
	 * Builds the settings form, which posts back to "search" with the word prefilled and each
	 * option group's current choice checked. The hidden FOLDER field is added only when
	 * searchFolder is set, so the next request searches the same folder.
	 */
	private EdbDoc.Content createConfiguration(Option worder, Option scope, Option target, String word, Option results, Option order) {
		EdbDoc.Container container = new EdbDoc.Container();

		container.add(
				T73Page.createCSS(
						"#container .contents table.configuration thead tr th,",
						"#container .contents table.configuration thead tr td,",
						"#container .contents table.configuration tbody tr th,",
						"#container .contents table.configuration tbody tr td { border-width:1px; border-style:solid; }"));

		EdbDoc.Container table = EdbDoc.createTable(Attr.v_class("configuration"), Style.Border_none,
				Attr.Width_p100, new Attr("align", "center"));

		EdbDoc.Container cell = EdbDoc.createCell(new Style("padding", "5px"), new Style("border-right", "none"));
		cell.add(new Tag("input", Attr.v_type("text"), Attr.v_name(q_WORD), Attr.v_value(word), Attr.v_size(50), EdbDoc.TextSize.p150, EdbDoc.TextWeight.Bold, new Style("padding", "5px")));
		// The red hint appears whenever the word is not valid text, including on the first visit
		// when no word was sent.
		if (!TextUtility.textIsValid(word)) {
			cell.add(EdbDoc.Text.NewLine, EdbDoc.createBlock("↑（検索語句を入力してください）", EdbDoc.TextWeight.Bold).fgc("red"));
		}

		cell.add(EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90).fgc("#c08040").add(
				EdbDoc.createListItem("ファイル名（拡張子は対象外）に含まれる語句を，空白で区切って入力して下さい．")));

		cell.add(new EdbDoc.Text("（複数語句を指定した場合の）語句の並び順: "));
		cell.add(createOptionList(q_WORDER, worder_list, worder));

		table.add(EdbDoc.createTableRow().add(
				EdbDoc.createCell("検索語句:", EdbDoc.CellType.Header),
				cell,
				EdbDoc.createCell(EdbDoc.TextSize.p200, new Style("border-left", "none")).add(
						HTML.createInput_submit(new EdbDoc.Text("検索")))));

		table.add(EdbDoc.createTableRow().add(
				EdbDoc.createCell("検索範囲:", EdbDoc.CellType.Header),
				EdbDoc.createCell(1, 2, new Style("padding", "5px")).add(
						createOptionList(q_SCOPE, scope_list, scope))));

		EdbDoc.Container tagetSelectorCell;
		table.add(EdbDoc.createTableRow().add(
				EdbDoc.createCell("検索対象:", EdbDoc.CellType.Header),
				tagetSelectorCell = EdbDoc.createCell(1, 2, new Style("padding", "5px")).add(
						createOptionList(q_TARGET, target_list, target))));
		// The button calls the client-side type73_blockonoff with the id content_search, which
		// must match the id of the info box added below, to toggle it open.
		tagetSelectorCell.addText("（説明: ").add(HTML.createInput_button(
				new EdbDoc.Text("表示"), Attr.v_onclick("type73_blockonoff(this, 'content_search', 'block');"))).addText("）");

		tagetSelectorCell.add(
				new EdbDoc.Container(EdbDoc.CT.Division, Attr.Class_infoBox, Attr.v_id(new EdbDoc.Text("content_search")), Style.Display_none).add(
				EdbDoc.createHeading(4, "ファイル内容の検索について"),
				EdbDoc.createListing(EdbDoc.ListingType.Unordered, EdbDoc.TextSize.p90).add(
				EdbDoc.createListItem("現在，Office文書（MSWord [拡張子: .docx, .doc]，MSExcel [拡張子: .xlsx, .xls]，MSPowerPoint [拡張子: .pptx, .ppt]）, RichText文書 [拡張子: .rtf]と Adobe PDF [拡張子: .pdf]のみに対応しています．"),
				EdbDoc.createListItem("指定された検索語句は適度に分解され，全ての語句が内容に含まれるファイルを検索します．"),
				EdbDoc.createListItem("ファイル内容検索については，複数語句を指定した場合の語句の並び順は無視されます．").fgc("#800000"),
				EdbDoc.createListItem("均等配置等，ファイル中で文字間に空白が入っている場合には検索できないことがあります．").fgc("#800000"),
				EdbDoc.createListItem("大きなファイル（数十MB以上），特殊な形式のファイル，保護されたファイル等は検索対象にならない（できない）場合があります．").fgc("#800000")
						)));

		table.add(EdbDoc.createTableRow().add(
				EdbDoc.createCell("結果／頁:", EdbDoc.CellType.Header),
				EdbDoc.createCell(1, 2, new Style("padding", "5px")).add(
						createOptionList(q_RESULTS, results_list, results))));

		table.add(EdbDoc.createTableRow().add(
				EdbDoc.createCell("表示順序:", EdbDoc.CellType.Header),
				EdbDoc.createCell(1, 2, new Style("padding", "5px")).add(
						createOptionList(q_ORDER, order_list, order))));

		return container.add(
				EdbDoc.createHeading(2, "検索設定"),
				new Tag("form", new Attr("method", "POST"), new Attr("action", "search"), new Attr("enctype", "application/x-www-form-urlencoded")).add(
						(searchFolder != null) ? HTML.createInput_hidden(q_FOLDER, new EdbDoc.Text(searchFolder.getPath())) : null,
						table).enclosedBy(EdbDoc.CT.Division, Attr.Class_contents));
	}

	/**
	 * Returns the first list entry whose value equals v, or else the given default. Unknown values
	 * therefore fall back silently: SCOPE=foo leaves the scope at scope_Folder.
	 */
	private Option parseOption(String v, Option[] list, Option doption) {
		Option opt = doption;
		for (Option o : list) {
			if (o.match(v)) {
				return o;
			}
		}
		return opt;
	}

	String queryString;

	String searchWord;
	int searchNumber;
	T73File searchFolder;

	T73.T73Location serverLocation = T73.T73OUT;
	String serverName = "情報閲覧用サーバ";

	/**
	 * Handles one request from start to end. It changes instance fields and the shared Scope
	 * options, so a second call on the same instance starts from the first call's state.
	 */
	void search(String location, Set<String> acceptable_locations) throws IOException {

		String remote = System.getenv("REMOTE_ADDR");
		if (remote != null && remote.startsWith("203.0.113.")) {
			debug = true;
		}

		// REMOTE_USER comes from the web server's authentication; without it user stays null, and
		// that null is what fileIsReadableBy receives later.
		remoteUser = System.getenv("REMOTE_USER");
		if (TextUtility.textIsValid(remoteUser)) {
			user = T73.getUserInfo(remoteUser);
		}

		if (!TextUtility.textIsValid(location)) {
			location = "o";
		}
		// Defaults apply when the request omits a parameter or gives an unknown or empty value.
		int offset = 0;
		Option worder = worder_Random;
		Option scope = scope_Folder;
		Option target = target_FileWithContent;
		Option order = order_NameA;
		Option results = results_50;

		String method = System.getenv("REQUEST_METHOD");
		if (method != null) {
			// The POST body is read whole from standard input and its lines are joined with
			// newlines; textToOneLine below merges them back into one query string.
			if (method.equals("POST")) {
				StringBuilder sb = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				String s;
				while ((s = br.readLine()) != null) {
					sb.append(s + "\n");
				}
				queryString = sb.toString();
			} else if (method.equals("GET")) {
				queryString = System.getenv("QUERY_STRING");
			}
		}

		// Each pair is split at the first "=" only, so a value may contain "="; a pair with no "="
		// gets an empty value. A repeated name overwrites the earlier value. NO and FOLDER are
		// taken even when empty, but the option parameters and OFF need valid text.
		if (queryString != null) {
			queryString = TextUtility.textToOneLine(queryString);
			String[] ss = queryString.split("&");
			for (String s : ss) {
				String[] f = s.split("=", 2);
				String name = (f.length > 0) ? f[0] : "";
				String value = TextUtility.textURLDecode((f.length > 1) ? f[1] : "");
				if (q_WORD.equals(name)) {
					searchWord = value;
				} else if (q_FOLDER.equals(name)) {
					searchFolder = new T73File(value);
				} else if (q_NUMBER.equals(name)) {
					searchNumber = TextUtility.textToInteger(value);
				} else if (q_SCOPE.equals(name) && TextUtility.textIsValid(value)) {
					scope = parseOption(value, scope_list, scope);
				} else if (q_WORDER.equals(name) && TextUtility.textIsValid(value)) {
					worder = parseOption(value, worder_list, worder);
				} else if (q_TARGET.equals(name) && TextUtility.textIsValid(value)) {
					target = parseOption(value, target_list, target);
				} else if (q_ORDER.equals(name) && TextUtility.textIsValid(value)) {
					order = parseOption(value, order_list, order);
				} else if (q_RESULTS.equals(name) && TextUtility.textIsValid(value)) {
					results = parseOption(value, results_list, results);
				} else if (q_OFFSET.equals(name) && TextUtility.textIsValid(value)) {
					offset = TextUtility.textToInteger(value);
				}
			}
		}

		// Normalizes the word. Full-width spaces become ASCII spaces, then regex metacharacters,
		// quotes and & # % * , . become spaces. For example, "foo.bar" becomes "foo bar" before
		// textToOneLine runs.
		String word = "";
		if (TextUtility.textIsValid(searchWord)) {
			word = searchWord.replaceAll("　", " ");
			word = word.replaceAll("[\\^\\$\\[\\]('\")&#%*,.]", " ");
			word = TextUtility.textToOneLine(word);
		}

		// Output goes to standard output encoded as UTF-8 through the page writer.
		T73Page page = new T73Page("HTML");
		page.open(new PrintWriter(new OutputStreamWriter(System.out, "UTF-8")));
		EdbDoc doc = page.getDoc();

		// A folder given in the request overrides the location. Roots are checked in the order i,
		// o, s, and each only if that location is acceptable; a folder under none of them keeps
		// the location that was passed in.
		if (searchFolder != null) {
			if (acceptable_locations.contains("i")
					&& (T73.WebDataIn.equals(searchFolder) || T73.WebDataIn.isAncestorOf(searchFolder))) {
				location = "i";
			} else if (acceptable_locations.contains("o")
					&& (T73.WebDataOut.equals(searchFolder) || T73.WebDataOut.isAncestorOf(searchFolder))) {
				location = "o";
			} else if (acceptable_locations.contains("s")
					&& (T73.WebDataShare.equals(searchFolder) || T73.WebDataShare.isAncestorOf(searchFolder))) {
				location = "s";
			}
		}

		String title;
		// The location selects the server, its display name and the default folder. Any unknown
		// value falls back to the share server, and its title has no server name.
		switch (location) {
		case "o":
			serverLocation = T73.T73OUT;
			serverName = "情報閲覧用サーバ";
			if (searchFolder == null) {
				searchFolder = T73.WebDataOut;
			}
			title = "検索（" + serverName + "）";
			break;
		case "i":
			serverLocation = T73.T73IN;
			serverName = "情報登録用サーバ";
			if (searchFolder == null) {
				searchFolder = T73.WebDataIn;
			}
			title = "検索（" + serverName + "）";
			break;
		case "s":
			serverLocation = T73.T73SHARE;
			serverName = "教職教働フォルダ";
			if (searchFolder == null) {
				searchFolder = T73.WebDataShare;
			}
			title = "検索（" + serverName + "）";
			break;
		default:
			serverLocation = T73.T73SHARE;
			serverName = "???";
			if (searchFolder == null) {
				searchFolder = T73.WebDataShare;
			}
			title = "検索";
			break;
		}
		// 親フォルダが存在するなら，フォルダ検索を上位フォルダ検索に
		if (scope_Parent.equals(scope) && searchFolder != null) {
			// A parent search becomes a folder search one level up, so later code treats both
			// scopes alike. If there is no valid parent, scope stays scope_Parent and searchFolder
			// is unchanged.
			T73File p = searchFolder.getParentT73File();
			if (p != null && p.isValid()) {
				searchFolder = p;
				scope = scope_Folder;
			}
		}
		// Both scope options show the folder now in effect. The parent option then moves one level
		// up, and it is disabled when that level is WebData or one of the three location roots.
		scope_Parent.folder = searchFolder;
		scope_Folder.folder = searchFolder;

		if (scope_Parent.folder != null) {
			T73File p = scope_Parent.folder.getParentT73File();
			if (p != null && p.isValid()) {
				scope_Parent.folder = p;
			}
			if (scope_Parent.folder.equals(T73.WebData)
					|| scope_Parent.folder.equals(T73.WebDataIn)
					|| scope_Parent.folder.equals(T73.WebDataOut)
					|| scope_Parent.folder.equals(T73.WebDataShare)) {
				scope_Parent.enable = false;
			}
		}

		// The header and navigation are flushed before the index is queried, so they are written
		// out before the query runs.
		page.begin(title, T73Folder.getPageBGC(serverLocation));
		page.header("情報管理活用システム", title);
		navigation(page);
		page.flush();

		doc.print(createConfiguration(worder, scope, target, word, results, order));

		// For example, "100" gives a page of 100; a value that yields zero or less gives
		// MAX_RESULTs, which is 20.
		int maxResults = TextUtility.textToInteger(results.value);
		if (maxResults <= 0) {
			maxResults = MAX_RESULTs;
		}
		// The results section is printed only when the normalized word is non-empty; otherwise the
		// page shows just the form.
		if (TextUtility.textIsValid(word)) {

			EdbDoc.Container heading = EdbDoc.createHeading(2);
			heading.add(new EdbDoc.Text("検索結果"));
			if (searchFolder != null) {
				heading.add(new EdbDoc.Text("："), scope.create());
			}
			doc.print(heading);

			doc.puts("<div class=\"contents\">\n");

			doc.print(
					T73Page.createCSS(
							"#container .contents table { width:98%; }",
							"#container .contents table table { width:100%; }",
							"#container .contents img { margin-top:0px; margin-bottom:0px; }",
							"#container .contents table.results thead tr th,",
							"#container .contents table.results thead tr td,",
							"#container .contents table.results tbody tr th,",
							"#container .contents table.results tbody tr td { border-width:1px; border-style:solid; }"));

			EdbDoc.Container head = EdbDoc.createTableHead().add(
					EdbDoc.createTableRow().add(
							EdbDoc.createCell(1, 2, "フォルダ", EdbDoc.CellType.Header, EdbDoc.TextSize.p90, EdbDoc.TextAlign.Left),
							EdbDoc.createCell(1, 2, new EdbDoc.AttributeSpi[] { Style.v_width("5%") })),
					EdbDoc.createTableRow().add(
							EdbDoc.createCell(new EdbDoc.AttributeSpi[] { Style.v_width("5%") }),
							EdbDoc.createCell("ファイル"),
							EdbDoc.createCell("サイズ"),
							EdbDoc.createCell("年月日")));

			EdbDoc.Container body = EdbDoc.createTableBody();
			// startOffset records where this page began, so the "back to first" button is enabled
			// only when this page did not start at offset zero.
			int startOffset = offset;
			int founds = 0;
			// Each pass asks the index for up to maxResults entries starting at offset. offset
			// counts every returned entry, including those skipped as invalid, unreadable or
			// outside the folder, so the next page resumes after them. For example, with a page of
			// 50 and 10 unreadable entries in the first batch, 40 rows are shown and the second
			// request starts 50 further on.
			while (founds < maxResults) {
				// path stays a fresh T73File unless a folder scope applies and searchFolder is
				// valid; only then is the index search narrowed to that folder.
				T73File path = new T73File();
				if (searchFolder != null && searchFolder.isValid()
						&& (scope.match(scope_Folder) || scope.match(scope_Parent))) {
					path = searchFolder;
				}
				List<T73Index.ContentInfo> res = T73Index.search(location, path, target.value, word, worder.equals(worder_Order), order.value, maxResults, offset);
				if (res.size() == 0) {
					break;
				}
				for (T73Index.ContentInfo ci : res) {
					++offset;
					if (!ci.file.isValid()) {
						continue;
					}

					// Rows are shown only for files the user can read, and in folder scopes only
					// for files under searchFolder, which isAncestorOf checks again on top of the
					// index path.
					boolean readable = T73.fileIsReadableBy(ci.file, user);
					if (!readable
							|| searchFolder != null && searchFolder.isValid()
							&& (scope.match(scope_Folder) || scope.match(scope_Parent))
							&& !searchFolder.isAncestorOf(ci.file)) {
						continue;
					}
					++founds;

					// Each result gets a shaded row above it that shows its parent folder path.
					T73File parent = ci.file.getParentT73File();

					EdbDoc.Container con = new EdbDoc.Container(
							EdbDoc.createImage("/icons/folder.png", Style.Display_inline, EdbDoc.TextAlign.Bottom, Style.v_height("12pt")),
							RawText.NBSpace,
							new EdbDoc.Text(parent.getPath() + "/"));
					if (readable) {
						con = con.linkTo(parent + "/");
					}

					body.add(
							EdbDoc.createTableRow(EdbDoc.TextAlign.Middle).add(
									EdbDoc.createCell(1, 4, con, EdbDoc.TextSize.p90).bgc("#e8eef7")));

					// Folders use the folder icon and files use the icon for their type. A jpg,
					// jpeg, png or gif image up to 1 MiB is shown as its own thumbnail: 1,048,576
					// bytes qualifies, one byte more does not.
					String iconname = (ci.isdir) ? "/icons/folder.png" : "/icons/text.png";
					if (!ci.isdir) {
						iconname = ci.file.getFileIconPath();

						String ext = ci.file.getExtension();
						if (TextUtility.textIsValid(ext)) {
							ext = ext.toLowerCase();
							switch (ext) {
							case "jpg":
							case "jpeg":
							case "png":
							case "gif":
								if (readable && ci.length <= (1024 * 1024)) {
									iconname = ci.file.toString();
								}
								break;
							default:
								break;
							}
						}
					}

					EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Middle);
					// searchNumber starts from the NO parameter, so numbering continues across
					// pages; the pre-increment makes it 1-based on the first page.
					row.add(
							EdbDoc.createCell("#" + (++searchNumber), new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center, EdbDoc.TextSize.p90 }));

					con = new EdbDoc.Container(
							EdbDoc.createImage(iconname, Style.Display_inline, EdbDoc.TextAlign.Top, new Style("float", "left"), Style.v_height("24pt"), new Style("max-width", "128pt"), new Style("margin-right", "4pt")),
							RawText.NBSpace,
							new EdbDoc.Text(ci.file.getName() + ((ci.isdir) ? "/" : "")));
					if (readable) {
						con = con.linkTo(ci.file + ((ci.isdir) ? "/" : ""));
					}
					row.add(
							EdbDoc.createCell(con, new EdbDoc.AttributeSpi[] { new Style("padding", "10px"), EdbDoc.TextWeight.Bold }));
					if (ci.isdir) {
						row.add(
								EdbDoc.createCell("---", new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center, EdbDoc.TextSize.p90, EdbDoc.Attribute.NoWrap }));
					} else {
						row.add(
								EdbDoc.createCell(new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Right, EdbDoc.TextSize.p90, EdbDoc.Attribute.NoWrap }).add(
										new EdbDoc.Text(TextUtility.textFromLong3g((ci.length + 1023) / 1024)),
										EdbDoc.createBlock("KB", EdbDoc.TextSize.p80).fgc("#408080")));
					}
					if (ci.isdir) {
						row.add(
								EdbDoc.createCell("----", new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Center, EdbDoc.TextSize.p90, EdbDoc.Attribute.NoWrap }));
					} else {
						row.add(
								EdbDoc.createCell(new EdbDoc.AttributeSpi[] { EdbDoc.TextAlign.Right, EdbDoc.TextSize.p90, EdbDoc.Attribute.NoWrap }).add(
										new EdbDoc.Text(ChronoUtility.toDateText(
												ChronoUtility.epochMillisecondToDateTime(ci.timestamp),
												ZoneId.systemDefault()))));
					}

					body.add(row);
					// Leaving here skips the rest of the batch without counting it in offset, so
					// the next page starts at the first entry not yet shown.
					if (founds >= maxResults) {
						break;
					}
				}
			}
			if (founds == 0) {
				body.add(
						EdbDoc.createTableRow().add(
								EdbDoc.createCell(1, 4, new EdbDoc.Text("検索条件にマッチするファイルがありませんでした．"), EdbDoc.TextAlign.Center)));
			}

			doc.print(
					EdbDoc.createTable(Attr.v_class("results")).add(head, body));

			// The chosen options go into the move buttons' forms, so "next" and "back to first"
			// keep the same settings.
			Map<String, Option> options = new HashMap<>();
			options.put(q_WORDER, worder);
			options.put(q_SCOPE, scope);
			options.put(q_TARGET, target);
			options.put(q_ORDER, order);
			options.put(q_RESULTS, results);
			doc.print(
					createMoveButtons(searchNumber, 0 < startOffset, offset, (founds >= maxResults), word, options));

			doc.puts("</div>\n");
		}

		page.flush();

		if (debug) {
			dumpQueryString(doc);
		}
		if (debug) {
			dumpEnvironmentVariables(doc);
		}
		page.flush();

		page.footer(true);
		page.end();
		page.close();
	}

	/**
	 * Each option is followed by mixed normal and non-breaking spaces and a line break; copt
	 * decides which button is checked.
	 */
	private EdbDoc.Content createOptionList(String qn, Option[] list, Option copt) {
		EdbDoc.Container container = new EdbDoc.Container();
		for (Option o : list) {
			container.add(createOption(qn, o, copt), EdbDoc.Text.Space, RawText.NBSpace, EdbDoc.Text.Space, RawText.NBSpace, EdbDoc.Text.Space, EdbDoc.RawText.NewLine);
		}
		return container;
	}

	/**
	 * Enabled buttons are checked when their value matches copt. Because match compares values,
	 * copt need not be the same object. Disabled buttons are never checked and have a greyed
	 * label.
	 */
	private EdbDoc.Content createOption(String qn, Option opt, Option copt) {
		EdbDoc.Container block = EdbDoc.createBlock(Attribute.NoWrap);
		if (opt.enable) {
			block.add(new Tag("input", Attr.v_type("radio"), Attr.v_name(qn), Attr.v_value(opt.toString()), ((copt.match(opt)) ? Attr.Checked : null)));
			block.add(RawText.NBSpace);
			block.add(opt.create());
		} else {
			block.add(new Tag("input", Attr.v_type("radio"), Attr.v_name(qn), Attr.v_value(opt.toString()), Attr.Disabled));
			block.add(RawText.NBSpace);
			block.add(opt.create().fgc("#c0c0c0"));
		}
		return block;
	}

	/**
	 * "Back to first" posts NO=0 and OFF=0; "next" posts the current counter and offset, so the
	 * next page resumes the numbering and the index position.
	 */
	EdbDoc.Content createMoveButtons(int no, boolean first, int offset, boolean next, String word, Map<String, Option> opts) {
		return EdbDoc.createTable(Style.v_width("98%"), EdbDoc.TextAlign.Left, EdbDoc.TextSize.p150).add(
				EdbDoc.createTableRow().add(
						EdbDoc.createCell(EdbDoc.TextAlign.Left).add(
								createMoveButton("最初に戻る", 0, 0, word, opts, first)),
						EdbDoc.createCell(EdbDoc.TextAlign.Right).add(
								createMoveButton("次へ", no, offset, word, opts, next))));
	}

	/**
	 * Builds a small inline form. It carries the word, every non-null option, NO, OFF and FOLDER
	 * as hidden fields, so search can rebuild the full state from them; a disabled button is
	 * rendered when enable is false.
	 */
	EdbDoc.Content createMoveButton(String name, int no, int off, String word, Map<String, Option> opts, boolean enable) {
		Tag form = new Tag("form", new Attr("method", "POST"), new Attr("action", "search"), new Attr("enctype", "application/x-www-form-urlencoded"), Style.Display_inline);
		form.add(
				HTML.createInput_hidden(q_WORD, new EdbDoc.Text(word)));
		for (String q : opts.keySet()) {
			Option opt = opts.get(q);
			if (opt == null) {
				continue;
			}
			form.add(
					HTML.createInput_hidden(q, new EdbDoc.Text(opt.toString())));
		}
		return form.add(
				HTML.createInput_hidden(q_NUMBER, new EdbDoc.Text(no + "")),
				HTML.createInput_hidden(q_OFFSET, new EdbDoc.Text(off + "")),
				HTML.createInput_hidden(q_FOLDER, new EdbDoc.Text(searchFolder.getPath())),
				HTML.createInput_submit(new EdbDoc.Text(name), (enable ? null : Attr.Disabled)));
	}

	/**
	 * Parses the stored queryString again into a map, so a repeated name shows only its last
	 * value. It writes its own heading and div and passes a null title so dumpVariables adds no
	 * second wrapper.
	 */
	private void dumpQueryString(EdbDoc doc) {
		if (queryString == null) {
			return;
		}
		doc.print(EdbDoc.createHeading(2, "クエリ"));
		doc.puts("<div class=\"contents\">\n");
		Map<String, String> map = new HashMap<>();
		String[] ss = queryString.split("&");
		for (String s : ss) {
			String[] f = s.split("=", 2);
			String name = (f.length > 0) ? f[0] : "";
			String value = TextUtility.textURLDecode((f.length > 1) ? f[1] : "");
			map.put(name, value);
		}
		dumpVariables(doc, null, map);
		doc.puts("</div>\n");
	}

	private void dumpEnvironmentVariables(EdbDoc doc) {
		dumpVariables(doc, "環境変数", System.getenv());
	}

	/**
	 * Keys are sorted alphabetically before printing. With a title, the table is wrapped in a
	 * heading and a contents div; with null, the caller provides that wrapper.
	 */
	private void dumpVariables(EdbDoc doc, String title, Map<String, String> map) {
		if (map == null) {
			return;
		}
		if (title != null) {
			doc.print(EdbDoc.createHeading(2, title));
			doc.puts("<div class=\"contents\">\n");
		}
		doc.puts("<table width=\"100%\" style=\"font-size:80%;\">\n");
		doc.puts("<tr>\n");
		doc.print(EdbDoc.createCell("名前", EdbDoc.CellType.Header, new Style("border-width", "1px")));
		doc.print(EdbDoc.createCell("値", EdbDoc.CellType.Header, new Style("border-width", "1px")));
		doc.puts("</tr>\n");
		Set<String> keyset = map.keySet();
		if (keyset != null) {
			String sets[] = keyset.toArray(new String[1]);
			Arrays.sort(sets);
			for (String m : sets) {
				doc.print(
						EdbDoc.createTableRow().add(
								EdbDoc.createCell(m, EdbDoc.CellType.Header, EdbDoc.TextAlign.Left, new Style("border-width", "1px")),
								EdbDoc.createCell(map.get(m), EdbDoc.TextAlign.Left, new Attr("border-width", "1px"))));
			}
		}
		doc.puts("</table>\n");
		if (title != null)
		doc.puts("</div>\n");
	}

	/**
	 * Builds the menu, a "back to folder" link when searchFolder is valid, a document link and the
	 * user's name and UID when logged in, then a notice box. It reads searchFolder and user, so
	 * search resolves them before calling it.
	 */
	private void navigation(T73Page page) {
		EdbDoc doc = page.getDoc();
		EdbDoc.Container navi = page.createNavigationFrame();
		navi.add(page.createNaviMenuType73());
		if (searchFolder != null && searchFolder.isValid()) {
			navi.add(EdbDoc.createListItem(Attr.v_title("フォルダに戻る")).add(
					new EdbDoc.Text("フォルダに戻る").linkTo(searchFolder.toString())));
		}
		navi.add(page.createNaviLinkToDocument());
		if (user != null) {
			navi.add(page.createNaviText("【ユーザ: " + user.getLifeName() + "（" + user.getUID() + "）】"));
		}
		navi.print(doc);

		new EdbDoc.Container(EdbDoc.CT.Division, Attr.Class_infoBox).add(
				EdbDoc.createBlock("現在, 機能強化のための作業を行っています．", EdbDoc.TextWeight.Bold).fgc("#0000c0"),
				new EdbDoc.Container(EdbDoc.CT.UnorderedList).add(
						new EdbDoc.Text("検索結果はログインユーザによって閲覧可能なファイルのみを表示します．").enclosedBy(EdbDoc.CT.ListItem))).print(doc);
	}

}
