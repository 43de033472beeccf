/*
 * Counts and lists one person's or one organization's academic works, year by year and kind by
 * kind, from tables in the EDB database. Each nested subclass binds one table (TableInfo) to an
 * ordered Kind array. request queues that table's conditions on the per-year retrievers in
 * wr_year. classify fetches the resulting EIDs, maps each tuple, and files it into
 * s_year_kind[y][k], where k indexes that subclass's kinds. addSummary, getSum and
 * createDetailInHTML then read those sets, so per year the calls go request, classify, then the
 * readers; most of the EDB work is skipped when EdbOE.getEDBworks is false.
 */
import java.util.Arrays;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.databook.ArticleSorter;
import jp.ac.ixteria.db.databook.DatabookConfiguration;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EdbColumnCondition;
import jp.ac.ixteria.edb.EdbCondition;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.works.WorksManager;
import jp.ac.ixteria.edb.works.WorksPage;
import jp.ac.ixteria.edb.works.WorksRetriever;

/**
 * 業績質問の共通基底クラスです。業績カテゴリの設定、リソースの問い合わせ（request）、 リソースの取得結果の種別判定（classify）、リポート作成（report）をおこないます。
 */
public abstract class Works extends WorksRetriever {
	// 各業績カテゴリごとに、年度別のEIDセット
	WorksRetriever.EIDSet[][] s_year_kind;
	// 業績カテゴリ（種別）
	Kind[] kinds;

	// 業績カテゴリの設定値
	static final int CAT_General = 0;
	/**
	 * The CAT_ values are indices into nameOfCategories, used as the first segment of each Kind
	 * keyPath; CAT_General (0) is also the id that Article and every single-kind subclass give
	 * their kinds.
	 */
	static final int CAT_Education = 1;
	static final int CAT_Research = 2;
	static final int CAT_SocialContribution = 3;
	static final int CAT_Support = 4;
	static final int CAT_Management = 5;
	static final int CAT_Diagnosis = 6;

	/**
	 * Count of the CAT_ indices, 0 through 6.
	 */
	static final int numberOfCategories = 7;

	/**
	 * Indexed by the CAT_ constants when the keyPaths below are built, so it needs entries at
	 * least for indices 1, 2 and 3, and it must be filled before these nested classes load their
	 * static myKinds.
	 */
	static final String[] nameOfCategories = DatabookConfiguration.NameOfCategories;

	/**
	 * One-time setup before any instance does work: passes the manager to the base class, then
	 * prefetches each listed table for the manager's period, passing 2 to every prefetch call.
	 */
	public static void initialize(final WorksManager mgr) {
		WorksRetriever.initialize(mgr);
		// Read after WorksRetriever.initialize(mgr) has run with the manager.
		final var period = manager.getPeriod();
		// EDBからのリソース取得は事前バッファリングする
		if (EdbOE.getEDBworks) {
			// Each throwaway instance is built only to call prefetch on its own table; a subclass
			// that should be buffered needs its own line in this list.
			new Article().prefetch(period, 2);
			new Patent().prefetch(period, 2);
			new Prize().prefetch(period, 2);
			new Teaching().prefetch(period, 2);
			new Study().prefetch(period, 2);
			new Collaboration().prefetch(period, 2);
			new CircleAssist().prefetch(period, 2);
			new AcademicSocietyActivity().prefetch(period, 2);
			new SocialActivity().prefetch(period, 2);
			new Dispatch().prefetch(period, 2);
			new Report().prefetch(period, 2);
			new SocialCollaboration().prefetch(period, 2);
			new DispatchLecturer().prefetch(period, 2);
			new PostHistory().prefetch(period, 2);
			new Conference().prefetch(period, 2);
			new OpenCampus().prefetch(period, 2);
		}
	}

	// 業績カテゴリのEID
	static final int EID_CATEGORY_Education = 147935;
	/**
	 * Compile-time constants, so Prize.classifyWork can use them as switch labels; they also serve
	 * as Prize kind ids and as the category that Article compares against.
	 */
	static final int EID_CATEGORY_Research = 147936;
	static final int EID_CATEGORY_SocialContribution = 147937;
	static final int EID_CATEGORY_Management = 147940;
	static final int EID_CATEGORY_Support = 147941;
	static final int EID_CATEGORY_Diagnosis = 147942;

	// 対象年分だけのデータベース問い合わせオブジェクト
	WorksRetriever.Retriever[] wr_year;

	/**
	 * Private, so only the nested subclasses below can extend Works; tbl reaches the base class
	 * before any per-year state is made.
	 */
	private Works(final WorksRetriever.TableInfo tbl, final Works.Kind[] kinds) {
		super(tbl);
		this.kinds = kinds;
		// One retriever per year index, 0 to YEARs-1, so each year's queries and results stay
		// apart.
		wr_year = createRetrievers(WorksRetriever.YEARs);
		// Builds kinds.length sets for each year, so s_year_kind[y][k] always lines up with
		// kinds[k].
		s_year_kind = createEIDSets(WorksRetriever.YEARs, kinds.length);
	}

	// 集計単位の結果をマージする（次の集計単位に広げる）
	void merge(final int y, final Works w) {
		// Adds w's year-y sets into this object's sets kind by kind; w must come from the same
		// subclass, because index k is read from w without checking that its kinds match.
		for (var k = 0; k < kinds.length; ++k) {
			s_year_kind[y][k].addAll(w.s_year_kind[y][k]);
		}
	}

	// 種別ごとの問合せ
	abstract void requestWorks(int y, EdbDate2 period, EdbCondition c);

	// 対象が個人である際のクエリー生成
	abstract void requestPerson(int y, EdbDate2 period, EdbPerson p);

	// 対象が部局である際のクエリー生成
	abstract void requestOrganization(int y, EdbDate2 period, EdbOrganization d);

	@Override
	public void request(final EdbDate2 period, final EdbTuple t) {
		// Same as the three-argument form with doQuery true.
		request(period, t, true);
	}

	@Override
	public void request(final EdbDate2 period, final EdbTuple t, final boolean doQuery) {
		// Queues the target's conditions once for every year index.
		for (var y = 0; y < WorksRetriever.YEARs; ++y) {
			request(y, period, t);
		}
	}

	/**
	 * Picks the query from the tuple type; a tuple that is neither a person nor an organization
	 * queues nothing for year y.
	 */
	void request(final int y, final EdbDate2 period, final EdbTuple t) {
		if (t.isPerson()) {
			requestPerson(y, period, (EdbPerson) t);
		} else if (t.isOrganization()) {
			requestOrganization(y, period, (EdbOrganization) t);
		}
	}

	/**
	 * Empty here, yet classify(int) calls it at the start of every year, so an override in a
	 * subclass would run once per year index.
	 */
	@Override
	public void retrieve() {
	}

	// 取得したEDBリソースの種別判定
	abstract void classifyWork(final int y, final EdbTuple t);

	@Override
	public void classify() {
		// Same as classify(true).
		classify(true);
	}

	@Override
	public void classify(final boolean doClassify) {
		// Classifies every year index in turn.
		for (var y = 0; y < WorksRetriever.YEARs; ++y) {
			classify(y);
		}
	}

	/**
	 * Runs the queries queued for year y, then files each result. This must follow request, since
	 * the retriever only holds what requestExec gave it.
	 */
	void classify(final int y) {
		retrieve();
		// With getEDBworks off, requestExec queued nothing and the retriever is never run, so the
		// loop below reads only whatever result list the retriever already holds.
		if (EdbOE.getEDBworks) {
			wr_year[y].retrieve();
		}
		// Each result EID is looked up again in edb to get the full tuple.
		for (final EdbEID e : wr_year[y].getResultEIDList()) {
			final var tuple = edb.getTuple(e);
			// An EID with no tuple in edb is skipped without being counted.
			if (tuple == null) {
				continue;
			}
			// Every tuple is mapped before classifyWork reads it.
			tuple.mapping();
			classifyWork(y, tuple);
		}
	}

	// 結果リポートにカテゴリ別の集計結果を追加する
	void addSummary(final UDict dict, final String sub, final int y, final Evaluation e) {
		// Writes one count per kind that has a keyPath. Example: 5 論文 EIDs in year y, with sub
		// "S", store "5" at nameOfCategories[2]/公表論文・作品等数/S/YEAR[y].
		if (!EdbOE.getEDBworks) {
			return;
		}
		var sum = 0;
		for (var i = 0; i < kinds.length; ++i) {
			final var kind = kinds[i];
			final var siz = s_year_kind[y][i].size();
			// A kind with no keyPath adds nothing to the dictionary.
			if (kind.keyPath != null) {
				var path = new UPath(kind.keyPath);
				// A null sub leaves the year as the segment directly under keyPath.
				if (sub != null) {
					path = new UPath(path, sub);
				}
				// The last path segment is the year value for index y, turned into a string.
				path = new UPath(path, "" + EdbOE.YEAR[y]);
				// Counts are stored as strings; kinds that share a keyPath (Patent's three kinds)
				// write to the same node.
				dict.putNodeObject(path, new UString("" + siz));
				sum += siz;
			}
		}
	}

	/**
	 * Adds up set sizes across kinds, so an EID filed under several kinds counts several times.
	 * Example: an English journal paper with a graduate student author lands in 論文, 英文 and
	 * 学生(大学院), so it adds 3.
	 */
	int getSum(final int y) {
		var sum = 0;
		for (var k = 0; k < kinds.length; ++k) {
			sum += s_year_kind[y][k].size();
		}
		return sum;
	}

	/**
	 * Builds a level-3 heading and a table for each kind in order. When rWorks is given, its set
	 * for the same year and kind marks rows with (本務), so rWorks must be of the same subclass;
	 * pass null to skip the marks.
	 */
	EdbDoc.Content createDetailInHTML(final WorksPage page, final Evaluation e, final int y, final Works rWorks) {
		final var container = new EdbDoc.Container();

		for (var i = 0; i < kinds.length; ++i) {
			final var kind = kinds[i];
			// The heading id is the table name plus the kind's kname, or plus its eid when kname
			// is not valid text.
			var kn = tbl.name;
			if (TextUtility.textIsValid(kind.kname)) {
				kn += "." + kind.kname;
			} else {
				kn += "." + kind.eid;
			}
			container.add(EdbDoc.RawText.NewLine, EdbDoc.createHeading(3, kind.name, HTML.Attr.v_id(kn)));
			final var table = EdbDoc.createTable(HTML.Attr.Width_p100, EdbDoc.TextSize.p90);

			// ca is this object's EID set for year y and kind i, and ca_r is rWorks's matching
			// set, or null when there is no rWorks.
			final var ca = s_year_kind[y][i];
			final var ca_r = rWorks != null ? rWorks.s_year_kind[y][i] : null;

			// An empty set gets a single (なし) row instead of item rows.
			if (ca.size() > 0) {
				// In debug mode each non-empty kind shows only its count, not its items.
				if (EdbOE.debug) { // デバグ（リポート省略）
					table.add(EdbDoc.createTableRow().add(EdbDoc.createCell("(省略: " + ca.size() + "件)")));
				} else if (this instanceof Article) {
					var n = 1;
					String magazineName = "";
					// ArticleSorter.sort sets the row order, and a new group header is written
					// only when the magazine name changes, so articles from one magazine must be
					// next to each other in that order.
					for (final var article : ArticleSorter.sort(edb, ca)) {
						final var eid = article.eid();
						// magazineName starts empty, so the first article whose magazine name is
						// not empty opens a header row.
						final var mn = ArticleSorter.getMagazineName(article);
						// The name is compared without case, so names that differ only in case
						// stay in one group.
						if (!magazineName.equalsIgnoreCase(mn)) {
							table.add(EdbDoc.createTableRow(EdbDoc.TextShape.Oblique).bgc("#ffc080")
									.add(EdbDoc.createCell(1, 4, mn, EdbDoc.TextAlign.Left)));
							magazineName = mn;
						}

						// Row colors alternate by the running number: n=1 gets #e0e0ff, n=2 gets
						// #e0ffe0, and so on.
						final var row = EdbDoc.createTableRow().bgc(n % 2 == 0 ? "#e0ffe0" : "#e0e0ff");
						// n numbers rows across all magazines within one kind and restarts at 1
						// for the next kind.
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(n++), EdbDoc.CellType.Header));
						final var cell = EdbDoc.createCell(EdbDoc.Attribute.NoWrap);
						if (ca_r != null && ca_r.contains(eid)) {
							cell.addText("(本務)");
						}
						row.add(cell);
						row.add(EdbDoc.createCell(page.createContent(eid)));
						row.add(EdbDoc.createCell(Misc.createLinkToEDB3("[", eid, "EDB", "]")));
						table.add(row);
					}
				} else {
					var n = 1;
					// Walks tbl.l_all and keeps only EIDs in ca, so rows follow l_all's order, and
					// an EID in ca but not in l_all gets no row.
					for (final var eid : tbl.l_all) {
						if (!ca.contains(eid)) {
							continue;
						}
						final var row = EdbDoc.createTableRow().bgc(n % 2 == 0 ? "#e0ffe0" : "#e0e0ff");
						row.add(EdbDoc.createCell(new EdbDoc.IntegerText(n++), EdbDoc.CellType.Header));
						final var cell = EdbDoc.createCell(EdbDoc.Attribute.NoWrap);
						if (ca_r != null && ca_r.contains(eid)) {
							cell.addText("(本務)");
						}
						row.add(cell);
						row.add(EdbDoc.createCell(page.createContent(eid)));
						row.add(EdbDoc.createCell(Misc.createLinkToEDB3("[", eid, "EDB", "]")));
						table.add(row);
					}
				}
			} else {
				table.add(EdbDoc.createTableRow().add(EdbDoc.createCell("(なし)")));
			}
			// The table is added after its heading, inside the kind loop.
			container.add(table);
		}
		return container;
	}

	// ----------------------------------------------------------------

	// 業績カテゴリの定義
	public static class Kind extends WorkKind {
		/**
		 * Null means addSummary never writes this kind; only the constructors that take a UPath
		 * set it.
		 */
		UPath keyPath = null;

		/**
		 * The one-name form passes n for all three text arguments.
		 */
		public Kind(final int id, final String n) {
			super(id, n, n, n);
		}

		/**
		 * Two-text form, passed straight to WorkKind with no keyPath.
		 */
		public Kind(final int id, final String s, final String n) {
			super(id, s, n);
		}

		/**
		 * Full form; keyPath stays null.
		 */
		public Kind(final int id, final String s, final String n, final String kn) {
			super(id, s, n, kn);
		}

		/**
		 * Chains to the one-name form, then attaches the summary path.
		 */
		public Kind(final int id, final String n, final UPath p) {
			this(id, n);
			keyPath = p;
		}

		/**
		 * Passes n as both the second and third arguments and kn as the fourth, then attaches the
		 * summary path.
		 */
		public Kind(final int id, final String n, final String kn, final UPath p) {
			this(id, n, n, kn);
			keyPath = p;
		}
	}

	// クエリー実行の補助メソッド
	void requestExec(final int y, final EdbTableCondition tcn) {
		// With getEDBworks off, nothing is queued, so classify finds no new results for year y.
		if (!EdbOE.getEDBworks) {
			return;
		}
		// Queues tcn on this year's retriever; the retriever runs it later, in classify(y).
		wr_year[y].request(tcn);
	}

	void requestExec(final int y, final EdbTableCondition tcn, final EdbCondition c) {
		// Changes tcn in place; each requestWorks call builds a new base condition, so conditions
		// never build up across calls.
		tcn.addCondition(c);
		requestExec(y, tcn);
	}

	void requestExec(final int y, final EdbTableCondition tcn, final EdbCondition[] cs) {
		// Adds every condition in cs to tcn, then queues it the same way.
		tcn.addConditions(cs);
		requestExec(y, tcn);
	}

	// 以下、各業績カテゴリごとの処理を定義する

	// 著作
	static class Article extends Works {
		/**
		 * Static, so all Article instances share one TableInfo.
		 */
		static TableInfo myTbl = new TableInfo("著作", "article");

		/**
		 * The order is fixed: classifyWork writes to indices 0 to 8 directly, so adding or moving
		 * a kind means changing those indices too.
		 */
		static Kind[] myKinds = {
				new Kind(CAT_General, "著作(著書)", "著書", new UPath(nameOfCategories[CAT_Research], "出版著書数")),
				new Kind(CAT_General, "著作(論文)", "論文",
						new UPath(nameOfCategories[CAT_Research], "公表論文・作品等数")),
				new Kind(CAT_General, "著作(国際会議)", "国際会議",
						new UPath(nameOfCategories[CAT_Research], "国際学会等発表数")),
				new Kind(CAT_General, "著作(国内会議)", "国内会議",
						new UPath(nameOfCategories[CAT_Research], "国内学会等発表数")),
				new Kind(CAT_General, "著作(英文)", "英文",
						new UPath(nameOfCategories[CAT_Research], "海外論文・海外著書(英文)掲載件数")),
				new Kind(CAT_General, "著作(和文)", "和文",
						new UPath(nameOfCategories[CAT_Research], "国内論文・国内著書(和文)掲載件数")),
				new Kind(CAT_General, "著作(教科書)", "教科書",
						new UPath(nameOfCategories[CAT_Education], "教科書作成")),
				new Kind(CAT_General, "著作(学生)", "学生(学部)",
						new UPath(nameOfCategories[CAT_Education], "学生の学会等発表数(学部)")),
				new Kind(CAT_General, "著作(学生)", "学生(大学院)",
						new UPath(nameOfCategories[CAT_Education], "学生の学会等発表数(大学院)"))
		};

		Article() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			// Columns that link an article to a person, or to an organization below.
			return Arrays.asList("@.author");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 perod) {
			// Keeps articles whose @.date falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.date", perod));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			// A person matches through the @.author column.
			requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.author", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			// Files one article into up to four kinds: one type kind, one language kind, and up to
			// two student kinds.
			final var article = (EdbArticle) tuple;
			final var eid = article.eid();
			// -1 means the article kind matched no case, and then no type or language kind is
			// filled.
			var kno = -1;
			switch (article.getKind().get()) {
			// A book is filed as 教科書 (index 6) instead of 著書 (index 0) when its category is the
			// education category EID.
			case 10442: // Kind:著書
				if (article.getCategory().equals(EID_CATEGORY_Education)) {
					kno = 6; // 教科書
				} else {
					kno = 0; // 著書
				}
				break;
			case 10443: // Kind:論文
			// Several kind EIDs all count as 論文.
			case 10444:
			case 60746:
			case 60752:
				kno = 1; // 論文
				break;
			case 10446: // Kind:国際会議
				kno = 2; // 国際会議
				break;
			case 10447: // Kind:国内会議
			case 20015:
				kno = 3; // 国内会議
				break;
			default:
				kno = -1;
			}
			// Type index from the switch.
			if (kno >= 0) {
				s_year_kind[y][kno].add(eid);
			}
			// Only articles with a matched type are split by language.
			if (kno >= 0) {
				// languageIsLatin decides using @.language and @.title; anything it does not judge
				// Latin goes to 和文 (index 5).
				if (languageIsLatin(tuple, "@.language", "@.title")) {
					s_year_kind[y][CAT_General + 4].add(eid); // Eng.
				} else { // others==日本語（たとえば漢字）
					s_year_kind[y][CAT_General + 5].add(eid); // JP.
				}
			}
			// The student checks do not depend on kno, so an article of an unmatched type can
			// still count under 学生(学部) or 学生(大学院), or both.
			if (article.scholarClassIsBachelorStudent()) {
				s_year_kind[y][CAT_General + 7].add(eid); // 学生(学部)
			}
			if (article.scholarClassIsGraduateSchoolStudent()) {
				s_year_kind[y][CAT_General + 8].add(eid); // 学生(大学院)
			}
		}
	}

	// 特許
	static class Patent extends Works {
		/**
		 * One Kind per patent type; each id is compared with the tuple's @.kind EID in
		 * classifyWork.
		 */
		static TableInfo myTbl = new TableInfo("特許", "patent");

		static Kind[] myKinds = {
				new Kind(10463, "特許", "特許",
						new UPath(nameOfCategories[CAT_Research], "特許", "特許出願数")), // Kind:特許
				new Kind(10464, "実用新案", "実用新案",
						new UPath(nameOfCategories[CAT_Research], "特許", "特許出願数")), // Kind:実用新案
				new Kind(373934, "意匠", "意匠",
						new UPath(nameOfCategories[CAT_Research], "特許", "特許出願数")), // Kind:意匠
		};

		Patent() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			// Both columns are listed here, but requestPerson below filters on @.inventor alone.
			return Arrays.asList("@.inventor", "@.applicant");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 perod) {
			// Dated by the application date.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.apply.date", perod));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.inventor", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			// Only the first valid EID in @.kind is used.
			final var kind = EdbTC.getFirstValidEID(tuple.seek("@.kind")).get();
			// The patent is filed under every kind whose eid equals that value, and under none if
			// nothing matches.
			for (var k = 0; k < kinds.length; ++k) {
				if (kinds[k].eid == kind) {
					s_year_kind[y][k].add(eid);
				}
			}
		}
	}

	// 賞
	static class Prize extends Works {
		static TableInfo myTbl = new TableInfo("賞", "prize");

		/**
		 * Index 0 is education, 1 research and 2 social contribution; classifyWork depends on this
		 * order.
		 */
		static Kind[] myKinds = {
				new Kind(EID_CATEGORY_Education, "賞(教育)", "教育",
						new UPath(nameOfCategories[CAT_Education], "受賞件数")), // 賞_教育
				new Kind(EID_CATEGORY_Research, "賞(研究)", "研究",
						new UPath(nameOfCategories[CAT_Research], "受賞件数")), // 賞_研究
				new Kind(EID_CATEGORY_SocialContribution, "賞(社会貢献)", "社会貢献",
						new UPath(nameOfCategories[CAT_SocialContribution], "受賞件数")), // 賞_社会貢献
		};

		Prize() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			// A person matches through @.awardee.
			return Arrays.asList("@.awardee");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps prizes whose @.date falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.date", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.awardee", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			int kind = 0;
			// Chosen by the first valid @.category EID.
			switch (EdbTC.getFirstValidEID(tuple.seek("@.category")).get()) {
			case EID_CATEGORY_Research:
				kind = 1;
				break;
			case EID_CATEGORY_Education:
				kind = 0;
				break;
			case EID_CATEGORY_SocialContribution:
				kind = 2;
				break;
			// Any other category, including one that matches no case, counts as research (index
			// 1).
			default:
				kind = 1;
			}
			// Each prize goes into exactly one kind.
			s_year_kind[y][kind].add(eid);
		}
	}

	// 担当授業
	static class Teaching extends Works {
		static TableInfo myTbl = new TableInfo("担当授業", "teaching");

		/**
		 * Single kind with no keyPath, so it shows in the HTML detail but not in addSummary.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "担当授業") // 担当授業
		};

		Teaching() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.teacher");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList(new String[0]);
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Matches @.year against the year of the period's start, not against the full period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.year", period.getDateFrom().year()));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			// Queues only when May 1 of YEAR[y] lies in the period; for example, a period from
			// April 1 of year N to March 31 of N+1 queues year N and nothing else.
			if (period.isInner(new EdbDate(EdbOE.YEAR[y], 5, 1))) {
				requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.teacher", p.eid()));
			}
		}

		/**
		 * Empty, so an organization target gets no teaching entries.
		 */
		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			// All retrieved EIDs go into the one kind, index 0.
			s_year_kind[y][0].add(eid);
		}
	}

	// 研究
	static class Study extends Works {
		static TableInfo myTbl = new TableInfo("研究", "study");

		/**
		 * Single kind with no keyPath.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "研究") // 研究
		};

		Study() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.researcher");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList(new String[0]);
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Filters the DATE column by the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "DATE", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.researcher", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 研究活動
	static class ResearchActivity extends Works {
		static TableInfo myTbl = new TableInfo("研究活動", "researchactivity");

		/**
		 * Single kind with no keyPath.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "研究活動") // 研究活動
		};

		ResearchActivity() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			// A person matches through @.researcher; organizations match through @.organization.
			return Arrays.asList("@.researcher");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.researcher", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 共同研究
	static class Collaboration extends Works {
		static TableInfo myTbl = new TableInfo("共同研究", "collaboration");

		static Kind[] myKinds = { new Kind(CAT_General, "共同研究") // 共同研究
		};

		Collaboration() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			// A person is matched through the nested path @.organization.researcher, and an
			// organization through @.organization.
			return Arrays.asList("@.organization.researcher");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			// Uses the same nested path as getPersonXN.
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization.researcher", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// サークル助言
	static class CircleAssist extends Works {
		static TableInfo myTbl = new TableInfo("サークル助言", "circleassist");

		/**
		 * Single kind; a person matches through @.teacher, and organizations are not queried.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "サークル助言") // サークル助言
		};

		CircleAssist() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.teacher");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList(new String[0]);
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.teacher", p.eid()));
		}

		/**
		 * Empty, so an organization target gets no circle-advising entries.
		 */
		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 各種学会等の活動
	static class AcademicSocietyActivity extends Works {
		static TableInfo myTbl = new TableInfo("学会活動", "academicsocietyactivity");

		/**
		 * Counted in addSummary under the social-contribution category as 学会活動等.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "学会活動", new UPath(nameOfCategories[CAT_SocialContribution],
				"学会活動等")) };

		AcademicSocietyActivity() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.person");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList(new String[0]);
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Builds the table condition from two column conditions, the DATE column and
			// @.post.period, each tested against the period.
			return new EdbTableCondition(myTbl.getTable(), new EdbColumnCondition[] {
					EdbColumnCondition.createCondition(myTbl.getTable(), "DATE", period),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.post.period", period)
			});
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			// A person matches through @.person; requestOrganization is empty, so organizations
			// get nothing.
			requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 社会活動
	static class SocialActivity extends Works {
		static TableInfo myTbl = new TableInfo("社会活動", "socialactivity");

		/**
		 * Counted under the social-contribution category as 外部組織参画件数.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "社会活動", new UPath(nameOfCategories[CAT_SocialContribution],
				"外部組織参画件数")) };

		SocialActivity() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.person");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Uses the same two column conditions as AcademicSocietyActivity, DATE and
			// @.post.period.
			return new EdbTableCondition(myTbl.getTable(), new EdbColumnCondition[] {
					EdbColumnCondition.createCondition(myTbl.getTable(), "DATE", period),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.post.period", period)
			});
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 教員派遣
	static class Dispatch extends Works {
		static TableInfo myTbl = new TableInfo("教員派遣", "dispatch");

		/**
		 * Single kind with no keyPath; people match through @.person and organizations through
		 * @.organization.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "教員派遣") // 教員派遣
		};

		Dispatch() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.person");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 報道
	static class Report extends Works {
		static TableInfo myTbl = new TableInfo("報道", "report");

		/**
		 * Counted under the social-contribution category as マスメディア.
		 */
		static Kind[] myKinds = {
				new Kind(CAT_General, "報道", new UPath(nameOfCategories[CAT_SocialContribution], "マスメディア")) // 報道
		};

		Report() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.subject");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps reports whose @.date falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.date", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			// A person matches as the report's @.subject.
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.subject", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 社会連携
	static class SocialCollaboration extends Works {
		/**
		 * The table is named socialcooperation; single kind with no keyPath.
		 */
		static TableInfo myTbl = new TableInfo("社会連携", "socialcooperation");

		static Kind[] myKinds = { new Kind(CAT_General, "社会連携") // 社会連携
		};

		SocialCollaboration() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.person");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period, EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 講師派遣
	static class DispatchLecturer extends Works {
		static TableInfo myTbl = new TableInfo("講師派遣", "dispatchlecturer");

		/**
		 * Counted under the social-contribution category as 一般市民向け講演依頼件数; a person matches through
		 * @.teacher.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "講師派遣", // 講師派遣
				new UPath(nameOfCategories[CAT_SocialContribution], "一般市民向け講演依頼件数")) };

		DispatchLecturer() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.teacher");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.teacher", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 役歴
	static class PostHistory extends Works {
		static TableInfo myTbl = new TableInfo("役歴", "posthistory");

		/**
		 * Single kind with no keyPath; only person targets are queried.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "役歴") // 役歴
		};

		PostHistory() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.person");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList(new String[0]);
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.person", p.eid()));
		}

		/**
		 * Empty, so an organization target gets no 役歴 entries.
		 */
		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// 集会
	static class Conference extends Works {
		static TableInfo myTbl = new TableInfo("集会", "conference");

		/**
		 * Single kind with no keyPath.
		 */
		static Kind[] myKinds = {
				new Kind(CAT_General, "集会") // 集会
		};

		Conference() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			// A person matches as @.promoter, the same column that requestPerson filters on.
			return Arrays.asList("@.promoter");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.promoter", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			s_year_kind[y][0].add(eid);
		}
	}

	// オープンキャンパス活動
	static class OpenCampus extends Works {
		static TableInfo myTbl = new TableInfo("オープンキャンパス", "opencampus");

		/**
		 * Counted under the social-contribution category as 公開講座担当数.
		 */
		static Kind[] myKinds = { new Kind(CAT_General, "オープンキャンパス", // オーキャン活動
				new UPath(nameOfCategories[CAT_SocialContribution], "公開講座担当数")) };

		OpenCampus() {
			super(myTbl, myKinds);
		}

		@Override
		public List<String> getPersonXN() {
			return Arrays.asList("@.teacher");
		}

		@Override
		public List<String> getOrganizationXN() {
			return Arrays.asList("@.organization");
		}

		@Override
		public EdbTableCondition baseCondition(final EdbDate2 period) {
			// Keeps entries whose @.period falls in the period; people match through @.teacher and
			// organizations through @.organization.
			return new EdbTableCondition(myTbl.getTable(),
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.period", period));
		}

		@Override
		void requestWorks(final int y, final EdbDate2 period, final EdbCondition c) {
			requestExec(y, baseCondition(period), c);
		}

		@Override
		void requestPerson(final int y, final EdbDate2 period, final EdbPerson p) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.teacher", p.eid()));
		}

		@Override
		void requestOrganization(final int y, final EdbDate2 period, final EdbOrganization d) {
			requestWorks(y, period,
					EdbColumnCondition.createCondition(myTbl.getTable(), "@.organization", d.eid()));
		}

		@Override
		void classifyWork(final int y, final EdbTuple tuple) {
			final var eid = tuple.eid();
			// Every retrieved EID goes into the one kind, as in the other single-kind subclasses.
			s_year_kind[y][0].add(eid);
		}
	}
}
