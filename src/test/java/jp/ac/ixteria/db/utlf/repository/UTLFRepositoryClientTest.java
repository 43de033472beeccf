package jp.ac.ixteria.db.utlf.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The HTTP side of the repository client against a repository served on the loopback address:
 * GET url?ID=... fetches a document, register posts UTLF=... unless the same document is there.
 */
class UTLFRepositoryClientTest {
	private HttpServer server;
	/**
	 * Documents kept by their ID string, as the GET handler looks them up.
	 */
	private final Map<String, String> store = new ConcurrentHashMap<>();
	/**
	 * Records every POST that arrived, so the tests can count them.
	 */
	private final List<String> posts = new CopyOnWriteArrayList<>();
	private String base;

	@BeforeEach
	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/get", ex -> {
			String q = ex.getRequestURI().getRawQuery();
			// Takes everything after "ID=" as the ID, so ID must be the last query parameter.
			String id = URLDecoder.decode(q.substring(q.indexOf("ID=") + 3), StandardCharsets.UTF_8);
			String rdf = store.get(id);
			reply(ex, rdf == null ? 404 : 200, rdf == null ? "not found" : rdf);
		});
		server.createContext("/put", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The body is form-encoded, with the document after "UTLF=".
			String rdf = URLDecoder.decode(body.substring(body.indexOf("UTLF=") + 5), StandardCharsets.UTF_8);
			try {
				UTLF u = new UTLF(new StringReader(rdf));
				store.put(u.getID().toString(), rdf);
				posts.add(u.getID().toString());
				reply(ex, 200, "ok");
			} catch (Exception e) {
				// A body that does not parse as UTLF is answered with 400.
				reply(ex, 400, e.toString());
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static UTLF record(String value) throws Exception {
		UTLF u = new UTLF();
		u.setID(URI.create("utlf:EID=000001/records.example"));
		u.setTitle("記録");
		UDict d = new UDict();
		d.putObject("値", new UString(value));
		u.setContentDict(d);
		return u;
	}

	@Test
	void registerThenRetrieve() throws Exception {
		UTLFRepositoryClient client = new UTLFRepositoryClient(new String[] { base + "/get" }, new String[] { base + "/put" }, null, false);
		UTLF u = record("一");
		assertTrue(client.register(u, "tester"));
		assertEquals(List.of("utlf:EID=000001/records.example"), posts);

		UTLF back = client.retrieve(u.getID());
		assertEquals("一", back.getContentDict().getText("値", null));
		assertTrue(back.equivalentTo(u));

		// the same document is not posted again; a changed one is
		assertTrue(client.register(record("一"), "tester"));
		assertEquals(1, posts.size());
		assertTrue(client.register(record("二"), "tester"));
		assertEquals(2, posts.size());
		assertEquals("二", client.retrieve(u.getID()).getContentDict().getText("値", null));
	}

	@Test
	void missingDocumentAndMissingServers() throws Exception {
		UTLFRepositoryClient client = new UTLFRepositoryClient(new String[] { base + "/get" }, null, null, false);
		// A 404 from the server is reported as an IOException.
		assertThrows(IOException.class, () -> client.retrieve(URI.create("utlf:EID=999999/records.example")));
		// With no put servers, register returns false.
		assertTrue(!client.register(record("x"), "tester"));
		// With no get servers at all, retrieve returns null and does not throw.
		assertNull(new UTLFRepositoryClient((String[]) null, null, null, false).retrieve(URI.create("utlf:EID=1/x")));
	}
}
