package jp.ac.ixteria.edb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import edbgate.EdbGateServer;
import edbgate.GateFixture;
import jp.ac.ixteria.db.app.EdbPKIX;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * The client (EDB, EdbGate, EdbPKI) against the EDB gate stand-in started on free ports with a
 * copy of its sample data folder (stubs/data) and pointed at by the system properties it names.
 * The certificate test runs last: EdbPKI keeps the PKCS#12 key for later connections of the JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EdbGateStandInTest {

	/**
	 * Static, so the PKCS#12 file written in the last test lives as long as the server.
	 */
	@TempDir
	static Path tmp;
	static EdbGateServer server;

	@BeforeAll
	static void startStandIn() throws Exception {
		// One server for the whole class: the update made in test 4 stays for later tests, so the
		// order annotations matter.
		server = GateFixture.startForClient(tmp);
	}

	@AfterAll
	static void stopStandIn() {
		GateFixture.stop(server);
	}

	/**
	 * connect is true even for a wrong passphrase; whether the login succeeded shows only in
	 * operator().
	 */
	static EDB login(int eid, String pass) {
		EDB edb = new EDB();
		assertTrue(edb.connect(new EdbEID(eid), pass.toCharArray()), "connected");
		return edb;
	}

	@Test
	@Order(1)
	void loginWithEidAndPassphrase() {
		EDB wrong = login(100002, "not-her-pass");
		assertFalse(wrong.operator().isValid());
		wrong.terminate();

		EDB edb = login(100002, "hanako-pass");
		assertEquals(new EdbEID(100002), edb.operator());
		assertFalse(edb.isStaff());
		edb.terminate();
	}

	@Test
	@Order(2)
	void getPersonIntoEdbPerson() {
		EDB edb = login(100001, "taro-pass");
		EdbPerson p = edb.getPerson(new EdbEID(100001));
		assertNotNull(p);
		assertTrue(p.getName().contains("見本 太郎"), p.getName());
		assertTrue(p.isStaff());
		assertTrue(p.hasPassword());
		// Another person's record comes without the columns only its owner may read.
		EdbPerson other = edb.getPerson(new EdbEID(100002));
		assertTrue(other.getName().contains("例 花子"));
		assertFalse(other.hasPassword());
		edb.terminate();
	}

	@Test
	@Order(3)
	void lookWithColumnConditions() {
		EDB edb = login(100002, "hanako-pass");
		EdbTableCondition byAuthor = new EdbTableCondition(edb, "article",
				EdbColumnCondition.createCondition(edb, "@.author", new EdbEID(100001)));
		// egCount must agree with the number of EIDs egLook returns.
		assertEquals(List.of(new EdbEID(70001)), edb.egLook(byAuthor).eidList());
		assertEquals(1, edb.egCount(byAuthor));
		// \E{} takes what lies under an organization, \e{} that one only.
		assertEquals(List.of(new EdbEID(100001), new EdbEID(100003)),
				edb.egLook("person.{@.affiliation=\\E{20001}}").eidList());
		// 10992 has three persons somewhere under it but none directly in it.
		assertEquals(3, edb.egLook("person.{@.affiliation=\\E{10992}}").eidList().size());
		assertEquals(0, edb.egLook("person.{@.affiliation=\\e{10992}}").eidList().size());
		// A title matching "^notes", with no author under 100001.
		assertEquals(List.of(new EdbEID(70002)), edb.egLook("article.{@.title~\"^notes\" NOT{@.author=\\E{100001}}}").eidList());
		assertEquals(List.of(new EdbEID(100003)), edb.egLook("person.{@.degree=\\e{10348}}").eidList());
		// The titles EDB sorts by their attribute when it connects.
		assertTrue(edb.titleIsRegularTeacher(new EdbEID(30002)));
		assertFalse(edb.titleIsRegularTeacher(new EdbEID(30003)));
		edb.terminate();
	}

	@Test
	@Order(4)
	void modifyCheckUpdateThenGet() {
		EDB edb = login(100001, "taro-pass");
		EdbTuple article = edb.getTuple(new EdbEID(70001)).duplicate();
		EdbTC tc = article.seek("@.title");
		tc.removeAll();
		tc.add(new EdbDatum(tc, "A Revised Study", "改訂された研究", ""));
		EdbTuple modified = edb.egModify(article);
		assertNotNull(modified);
		assertTrue(edb.egCheck(modified.makeXML()));
		assertTrue(edb.egUpdatable(modified));
		// The EOID of the stored version must exceed the age read before the update.
		int age = edb.getAge();
		EdbGate.ResEETX res = edb.egUpdate(modified);
		assertNotNull(res);
		assertEquals(new EdbEID(70001), res.eid());
		assertTrue(res.getEOID() > age);
		// A new tuple, whose columns take their create permission, gets the next EID.
		EdbTuple created = EdbObject.createTuple(edb, edb.getTable("article"));
		assertTrue(edb.getTable("article").seek("@.author").getFirstMaplookup().acceptableEID(new EdbEID(100001)));
		EdbTC title = new EdbTC(created, edb.getTable("article").seek("@.title"));
		assertTrue(title.isChangable());
		title.add(new EdbDatum(title, "A New Study", "新しい研究", ""));
		created.append(title);
		EdbGate.ResEETX res2 = edb.egUpdate(edb.egModify(created));
		// The next EID depends on the sample data; changing the data folder changes this number.
		assertEquals(new EdbEID(245834), res2.eid());
		// The caption is made from the Japanese title.
		assertEquals("新しい研究", edb.getTuple(res2.eid()).makeCaption());
		edb.terminate();

		// A fresh connection reads the stored version.
		EDB other = login(100002, "hanako-pass");
		EdbTuple stored = other.getTuple(new EdbEID(70001));
		assertTrue(stored.makeCaption().contains("改訂された研究"), stored.makeCaption());
		// Hanako is no author of it: she may neither change nor store it.
		EdbTuple copy = stored.duplicate();
		EdbTC t2 = copy.seek("@.title");
		t2.removeAll();
		t2.add(new EdbDatum(t2, "Hijacked", "", ""));
		// The refusal shows at every step: not writable, not updatable, and egUpdate gives null.
		assertFalse(other.egWritable(new EdbEID(70001)));
		assertFalse(other.egUpdatable(copy));
		assertNull(other.egUpdate(copy));
		// egCheck rejects an element the article table does not define.
		assertFalse(other.egCheck("<edb:article xmlns:edb=\"http://schema.example/dtds/\"><edb:article.nosuch/></edb:article>"));
		other.terminate();
	}

	@Test
	@Order(5)
	void caCertSignThenConnectWithPkcs12() throws Exception {
		EDB edb = login(100001, "taro-pass");
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		String req = EdbPKIX.generateCertificateRequest("S100001", kp);
		assertNotNull(req);
		// The request is sent without its trailing newlines.
		String signed = edb.egCARequestSignedCertificate(new EdbEID(100001), req.replaceAll("\\n*$", ""));
		assertNotNull(signed);
		X509Certificate cert = EdbPKI.generateX509Certificate(edb, signed);
		assertNotNull(cert);
		assertTrue(EdbPKI.checkValidate(edb, cert));
		File p12 = tmp.resolve("S100001.p12").toFile();
		char[] pass = "p12-secret".toCharArray();
		assertTrue(EdbPKI.storePKCS12(edb, 2, p12, pass, "S100001", cert, kp));
		// A certificate logs in once its person has turned on automatic login.
		assertTrue(edb.egSSLLoginAuto(true));
		edb.terminate();

		EDB byCert = new EDB();
		assertTrue(byCert.connect(p12.getPath(), pass));
		assertEquals(new EdbEID(100001), byCert.operator());
		assertNotNull(byCert.getPerson(new EdbEID(100001)).getCertificate());
		byCert.terminate();
	}
}
