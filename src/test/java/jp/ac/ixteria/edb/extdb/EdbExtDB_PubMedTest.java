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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.ixteria.db.logistics.PubMed;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTestTables;

/**
 * A PubMed record saved as a file (efetch XML) turned into an article tuple by the importer.
 */
public class EdbExtDB_PubMedTest {

	static EDB edb;

	@BeforeAll
	static void setUp() throws Exception {
		edb = new EDB();
		edb.standalone();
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

	static final String RECORD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<PubmedArticleSet><PubmedArticle>"
			+ "<MedlineCitation Status=\"MEDLINE\" Owner=\"NLM\">"
			+ "<PMID Version=\"1\">31452104</PMID>"
			+ "<Article PubModel=\"Print\">"
			+ "<Journal><ISSN IssnType=\"Print\">0317-8471</ISSN>"
			+ "<JournalIssue CitedMedium=\"Print\"><Volume>12</Volume><Issue>3</Issue>"
			+ "<PubDate><Year>2019</Year><Month>Sep</Month><Day>7</Day></PubDate></JournalIssue>"
			+ "<Title>Journal of Testing</Title><ISOAbbreviation>J Test</ISOAbbreviation></Journal>"
			+ "<ArticleTitle>Effects of <i>in vitro</i> testing.</ArticleTitle>"
			+ "<Pagination><MedlinePgn>1234-56</MedlinePgn></Pagination>"
			+ "<Abstract><AbstractText>First part.</AbstractText><AbstractText>Second part.</AbstractText></Abstract>"
			+ "<AuthorList><Author><LastName>Smith</LastName><ForeName>John A</ForeName></Author>"
			+ "<Author><LastName>Tanaka</LastName><ForeName>Hanako</ForeName></Author>"
			+ "<Author><CollectiveName>Test Group</CollectiveName></Author></AuthorList>"
			+ "<PublicationTypeList><PublicationType>Retracted Publication</PublicationType></PublicationTypeList>"
			+ "</Article>"
			+ "<MeshHeadingList><MeshHeading><DescriptorName>Humans</DescriptorName></MeshHeading></MeshHeadingList>"
			+ "</MedlineCitation>"
			+ "<PubmedData><ArticleIdList><ArticleId IdType=\"pubmed\">31452104</ArticleId>"
			+ "<ArticleId IdType=\"doi\">10.1000/jt.2019.123</ArticleId></ArticleIdList></PubmedData>"
			+ "</PubmedArticle></PubmedArticleSet>\n";

	static List<String> texts(EdbTC tc) {
		List<String> list = new ArrayList<>();
		if (tc != null) for (EdbDatum d : tc) list.add(d.getUsableEnglish());
		return list;
	}

	@Test
	void savedRecordBecomesArticle(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("31452104.xml");
		Files.write(file, RECORD.getBytes(StandardCharsets.UTF_8));
		EdbExtDB_PubMed pubmed = new EdbExtDB_PubMed(edb);
		EdbExtDB_PubMed.Article article = pubmed.importArticle("31452104", file.toFile());
		assertNotNull(article);

		// イタリックのタグはEDBの書式 \N{...} になる
		assertEquals(List.of("Effects of \\N{in vitro} testing."), texts(article.seek("@.title")));
		// 名の2語目以降は姓の後ろに置かれ、1文字の大文字には点が付く
		assertEquals(List.of("Smith A. John", "Tanaka Hanako"), texts(article.seek("@.author")));
		assertEquals(List.of("Journal of Testing"), texts(article.seek("@.magazine")));
		EdbDatum magazine = EdbTC.getFirstDatum(article.seek("@.magazine"));
		assertEquals(List.of("0317-8471"), texts(article.seek(magazine, "@.issn")));
		assertEquals(List.of("1234 1256"), texts(article.seek("@.page")));
		assertEquals(List.of("First part. Second part."), texts(article.seek("@.summary")));
		assertEquals(List.of("Humans"), texts(article.seek("@.keyword")));
		assertEquals("2019-09-07", article.getDate().toISO8601().toString());
		assertTrue(article.hasBeenRetracted());

		PubMed.PMID pmid = article.getPMID();
		assertEquals(new PubMed.PMID("31452104"), pmid);
		assertEquals("https://www.ncbi.nlm.nih.gov/pubmed/31452104", pmid.createURL().toString());
		assertEquals("10.1000/jt.2019.123", article.getDOI().getLocalId(1));
	}

	@Test
	void recordOfAnotherKindGivesNoArticle(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("other.xml");
		Files.write(file, "<eSearchResult><Count>0</Count></eSearchResult>".getBytes(StandardCharsets.UTF_8));
		assertNull(new EdbExtDB_PubMed(edb).importArticle("1", file.toFile()));
	}
}
