package jp.ac.ixteria.db.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;

import jp.ac.ixteria.db.common.JSONUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.logistics.jnu.JNU;
import jp.ac.ixteria.db.logistics.researchmap.RMJson;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * Typed external ids: the handlers normalise what a user types, accept a well-formed id (check
 * digits included) and reject a malformed one, and ids round-trip through their UTLF form.
 */
public class LogisticsIdTest {

	@Test
	void doi() {
		DOI.IDHandler h = DOI.doiHandler;
		assertEquals("10.1000/ABC.1", h.modifyIDText("https://doi.org/10.1000/ABC.1"));
		assertEquals("10.1000/ABC.1", h.modifyIDText("doi: 10.1000/ABC.1"));
		assertTrue(h.checkIDText("10.1000/ABC.1"));
		assertFalse(h.checkIDText("1.1000/ABC.1"));
		assertFalse(h.checkIDText("10.1000"));
		// The local part is URL-encoded in the UTLF id (a DOI holds "/") and decoded back.
		DOI doi = new DOI("10.1000/a b/c");
		assertEquals("10.1000/a b/c", doi.getLocalId(1));
		assertEquals("https://doi.org/10.1000/a+b%2Fc", doi.createURL().toString());
		assertEquals("10.1000/abc.1", new DOI("10.1000/ABC.1").standardize().getLocalId(1));
		// doi.ID's handler builds DOI ids
		assertInstanceOf(DOI.class, jp.ac.ixteria.db.logistics.doi.ID.idHandler.createId("10.5555/x"));
	}

	@Test
	void issn() {
		ISSN.IDHandler h = ISSN.issnHandler;
		assertEquals("0317-8471", h.modifyIDText("ISSN 03178471 (Print)"));
		assertTrue(h.checkIDText("0317-8471"));
		assertTrue(h.checkIDText("2434-561X"));
		assertFalse(h.checkIDText("0317-8472"));
		assertFalse(h.checkIDText("0317-847"));
		ISSN issn = new ISSN("0317-8471");
		assertEquals(issn, h.createId(new UTLFId(issn.getLocalPart(), ISSN.UTLF_SystemID)));
		assertInstanceOf(ISSN.class, jp.ac.ixteria.db.logistics.issn.ID.idHandler.createId("0317-8471"));
	}

	@Test
	void orcid() {
		ORCID.IDHandler h = ORCID.orcidHandler;
		assertEquals("0000-0002-1825-0097", h.modifyIDText("https://orcid.org/0000000218250097"));
		assertTrue(h.checkIDText("0000-0002-1825-0097"));
		assertTrue(h.checkIDText("0000-0002-1694-233X"));
		assertFalse(h.checkIDText("0000-0002-1825-0098"));
		assertFalse(h.checkIDText("0000-0002-1825-009"));
		assertEquals("https://orcid.org/0000-0002-1825-0097", new ORCID(h.modifyIDText("0000000218250097")).createURL().toString());
		assertNull(new ORCID("0000-0002-1825-0098").createURL());
		assertEquals(ORCID.orcidHandler, jp.ac.ixteria.db.logistics.orcid.ID.idHandler);
	}

	@Test
	void pmid() {
		PubMed.ArticleIdHandler<Logistics.DefaultUTLFHandler> h = PubMed.pmidHandler;
		assertEquals("31452104", h.modifyIDText("PMID: 31452104"));
		assertEquals("31452104", h.modifyIDText("https://www.ncbi.nlm.nih.gov/pubmed/31452104"));
		assertTrue(h.checkIDText("31452104"));
		assertFalse(h.checkIDText("3145210a"));
		PubMed.PMID pmid = new PubMed.PMID("31452104");
		assertInstanceOf(PubMed.PMID.class, h.createId(new UTLFId(pmid.getLocalPart(), PubMed.UTLF_SystemID)));
		// The XML form of the same article is another id of the same system, with the same number.
		Logistics.Id<Logistics.DefaultUTLFHandler> xml = pmid.adoptBy(PubMed.idHandler_API_PMID_XML);
		assertTrue(PubMed.idHandler_API_PMID_XML.isHandlerOf(xml));
		assertFalse(PubMed.pmidHandler.isHandlerOf(xml));
		assertEquals("31452104", xml.getLocalId(1));
	}

	@Test
	void studentAndPersonnelCodes() {
		// 10 digits with a check digit (weighted sum mod 11 is 0 or 1)
		assertTrue(SA.checkStudentCode("0000000001"));
		assertFalse(SA.checkStudentCode("0000000002"));
		assertFalse(SA.checkStudentCode("000000001"));
		Logistics.Id<jp.ac.ixteria.db.logistics.sa.Student> student = jp.ac.ixteria.db.logistics.sa.Student.idHandler.createId("1234567890");
		assertEquals("1234567890", student.getLocalId(1));
		PA.PersonnelCode pin = new PA.PersonnelCode("A123");
		assertEquals("A123", PA.idHandler_Personnel.createPersonnelId(pin).getLocalId(1));
		assertEquals("Form=History/PID=A123", pin.createHistoryId().getLocalPart());
	}

	@Test
	void arrayValueKeepsQuotesAndBackslashesInPostgreSQL() throws Exception {
		// the importers' ExtRDB tables store text arrays through PgRDB's literal
		String url = System.getenv().getOrDefault("EDB_TEST_PGURL", "jdbc:postgresql://localhost:5432/edbtest");
		PgRDB rdb = new PgRDB(url + (url.contains("?") ? "&" : "?") + "user=edb&password=edb");
		assertTrue(rdb.open());
		try {
			String[] texts = { "say \"hi\"", "C:\\dir" };
			PgRDB.Value v = new PgRDB.Column("names", PgRDB.CT_String, true).createValue(texts);
			assertEquals(List.of(texts), rdb.select1("unnest(" + v + "::text[])"));
		} finally {
			rdb.close();
		}
	}

	@Test
	void researchmapTimestampWithMillisecondsPassesTheCheck() {
		StringWriter err = new StringWriter();
		RMJson.RM_TimeStamp t = new RMJson.RM_TimeStamp();
		t.set("2023-04-01T09:30:15.250Z");
		t.check(new JSONUtility.JSONContext(new PrintWriter(err, true)));
		assertEquals("", err.toString());
	}

	@Test
	void jnuNameTableTakesANewVersionOfAnIdBeforeTheSweep() throws Exception {
		// a reload stores each id again with a new age; the sweep then drops the older version
		String url = System.getenv().getOrDefault("EDB_TEST_PGURL", "jdbc:postgresql://localhost:5432/edbtest");
		ExtRDBCluster<ExtRDB> saved = Logistics.extrdbCluster;
		Logistics.setupExtRDBCluster(ExtRDB::new, url + (url.contains("?") ? "&" : "?") + "user=edb&password=edb", 1, 10 * 60 * 1000L);
		ExtRDBCluster<ExtRDB> cluster = Logistics.extrdbCluster;
		try {
			JNU.extrdbCreateTable(cluster, true);
			PgRDB.Table table = JNU.extrdb_t_jnu_name.getTable();
			cluster.insertInto(table, ExtRDB.c_age.createValue(1L), ExtRDB.c_retr.createValue(1L),
					JNU.extrdb_c_id.createValue("U01"), JNU.extrdb_c_name.createValue("旧名称"));
			cluster.insertInto(table, ExtRDB.c_age.createValue(2L), ExtRDB.c_retr.createValue(2L),
					JNU.extrdb_c_id.createValue("U01"), JNU.extrdb_c_name.createValue("新名称"));
			JNU.extrdbSweep(2L);
			List<JNU.Info> list = JNU.getJNUList(JNU.Info::new);
			assertEquals(1, list.size());
			assertEquals("新名称", list.get(0).name);
		} finally {
			cluster.terminate();
			Logistics.extrdbCluster = saved;
		}
	}
}
