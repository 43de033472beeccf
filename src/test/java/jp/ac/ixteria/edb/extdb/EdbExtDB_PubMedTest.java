package jp.ac.ixteria.edb.extdb;

import static jp.ac.ixteria.edb.EdbTestTables.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import edbgate.GateFixture;
import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTestTables;

/**
 * A PubMed record (efetch XML) turned into an article tuple by the importer: fetched through the
 * efetch setting from the EDB gate stand-in, which serves stubs/data/pubmed, or read from a file.
 */
public class EdbExtDB_PubMedTest {

	@TempDir
	static Path tmp;
	static EdbGateServer server;
	static EDB edb;

	@BeforeAll
	static void setUp() throws Exception {
		server = GateFixture.startForClient(tmp);
		edb = new EDB();
		edb.standalone();
		// The article table is defined in the client's own EDB, with the ISSN as a sub-column of
		// the magazine, so the importer has columns to fill without reading them from the gate.
		EdbTestTables.define(edb, EdbTestTables.table(10001, "article", "Article", "著作",
				column("article.title", "Title", "題名", "TEXT"),
				column("article.author", "Author", "著者", "TEXT"),
				column("article.magazine", "Magazine", "誌名", "TEXT",
						column("article.magazine.issn", "ISSN", "ISSN", "TEXT")),
				column("article.volume", "Volume", "巻", "TEXT"),
				column("article.number", "Number", "号", "TEXT"),
				column("article.page", "Pages", "頁", "TEXT"),
				column("article.date", "Date", "日付", "DATE"),
				column("article.summary", "Summary", "概要", "PARAGRAPH"),
				column("article.keyword", "Keyword", "キーワード", "TEXT"),
				column("article.pmid", "PMID", "PMID", "TEXT"),
				column("article.doi", "DOI", "DOI", "TEXT"),
				column("article.note", "Note", "備考", "TEXT")));
	}

	@AfterAll
	static void tearDown() {
		GateFixture.stop(server);
	}

	/**
	 * A column the article lacks gives an empty list rather than failing, so "no value" can be
	 * asserted as List.of().
	 */
	static List<String> texts(EdbTC tc) {
		List<String> list = new ArrayList<>();
		if (tc != null) for (EdbDatum d : tc) list.add(d.getUsableEnglish());
		return list;
	}

	@Test
	void fetchedRecordBecomesArticle() throws Exception {
		EdbExtDB_PubMed pubmed = new EdbExtDB_PubMed(edb);
		EdbExtDB_PubMed.Article article = pubmed.importArticle("31452104");
		assertNotNull(article);

		// イタリックのタグはEDBの書式 \N{...} になる
		assertEquals(List.of("Effects of \\N{in vitro} testing."), texts(article.seek("@.title")));
		// 名の2語目以降は姓の後ろに置かれ、1文字の大文字には点が付く
		assertEquals(List.of("Smith A. John", "Tanaka Hanako"), texts(article.seek("@.author")));
		assertEquals(List.of("Journal of Testing"), texts(article.seek("@.magazine")));
		EdbDatum magazine = EdbTC.getFirstDatum(article.seek("@.magazine"));
		assertEquals(List.of("0317-8471"), texts(article.seek(magazine, "@.issn")));
		// A page range is kept as its two ends separated by one space.
		assertEquals(List.of("1234 1256"), texts(article.seek("@.page")));
		assertEquals(List.of("First part. Second part."), texts(article.seek("@.summary")));
		assertEquals(List.of("Humans"), texts(article.seek("@.keyword")));
		assertEquals("2019-09-07", article.getDate().toISO8601().toString());
		assertTrue(article.hasBeenRetracted());

		PubMed.PMID pmid = article.getPMID();
		assertEquals(new PubMed.PMID("31452104"), pmid);
		assertEquals("https://www.ncbi.nlm.nih.gov/pubmed/31452104", pmid.createURL().toString());
		assertEquals("10.1000/jt.2019.123", article.getDOI().getLocalId(1));
		// An id the service does not know gives no article.
		assertNull(pubmed.importArticle("99999999"));
	}

	@Test
	void recordOfAnotherKindGivesNoArticle(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("other.xml");
		Files.write(file, "<eSearchResult><Count>0</Count></eSearchResult>".getBytes(StandardCharsets.UTF_8));
		// With a file the record is read from it instead of being fetched; a document whose root
		// is not a PubMed record gives null.
		assertNull(new EdbExtDB_PubMed(edb).importArticle("1", file.toFile()));
	}
}
