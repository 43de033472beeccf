package jp.ac.ixteria.db.utlf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UInteger;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UTLFTest {
	/**
	 * Covers every value kind, entity escapes in a string, a dict inside an array and a dict two
	 * levels deep.
	 */
	private static final String CONTENT =
			"<utlf:key>name</utlf:key><utlf:string>Alice &amp; Bob &lt;x&gt;</utlf:string>"
			+ "<utlf:key>count</utlf:key><utlf:integer>42</utlf:integer>"
			+ "<utlf:key>ratio</utlf:key><utlf:real>2.5</utlf:real>"
			+ "<utlf:key>when</utlf:key><utlf:date>2020-04-01</utlf:date>"
			+ "<utlf:key>yes</utlf:key><utlf:true/>"
			+ "<utlf:key>no</utlf:key><utlf:false/>"
			+ "<utlf:key>nothing</utlf:key><utlf:null/>"
			+ "<utlf:key>list</utlf:key><utlf:array><utlf:string>a</utlf:string><utlf:integer>1</utlf:integer>"
			+ "<utlf:dict><utlf:key>k</utlf:key><utlf:string>v</utlf:string></utlf:dict></utlf:array>"
			+ "<utlf:key>inner</utlf:key><utlf:dict><utlf:key>deep</utlf:key>"
			+ "<utlf:dict><utlf:key>leaf</utlf:key><utlf:string>old</utlf:string></utlf:dict></utlf:dict>";

	/** a UTLF document whose utlf:content is written in one of its three forms */
	private static String document(String contentElement) {
		// The dc:title holds an escaped "&" that must read back as a plain "&".
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
				+ "  xmlns:utlf=\"" + UTLF.getBaseURI() + "\"\n"
				+ "  xmlns:dc=\"" + DC.getBaseURI() + "\">\n"
				+ " <rdf:Description rdf:about=\"http://example.org/doc/1\">\n"
				+ "  <dc:title xml:lang=\"ja\">題名 &amp; title</dc:title>\n"
				+ "  " + contentElement + "\n"
				+ " </rdf:Description>\n"
				+ "</rdf:RDF>\n";
	}

	private static File write(Path dir, String name, String text) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
		return f;
	}

	private static void assertContent(UTLF u) throws Exception {
		assertEquals("http://example.org/doc/1", u.getID().toString());
		assertEquals("題名 & title", u.getTitle());
		UDict d = u.getContentDict();
		assertNotNull(d);
		assertEquals("Alice & Bob <x>", d.getText("name", null));
		assertEquals(42, d.getInteger("count", 0));
		assertEquals(2.5, d.getReal("ratio", 0), 0.0);
		assertEquals("2020-04-01", d.getDate("when", null).getText());
		assertTrue(d.getBoolean("yes", false));
		assertFalse(d.getBoolean("no", true));
		assertTrue(d.getObject("nothing").isNull());
		UArray list = d.getObject(UArray.class, "list");
		assertEquals(3, list.size());
		assertEquals("a", list.getObject(0).asString().getText());
		assertEquals("v", list.getObject(2).asDict().getText("k", null));
		assertEquals("old", d.getText(new UPath("inner", "deep", "leaf"), null));
	}

	@Test
	void readChangeWriteAndReadBack(@TempDir Path dir) throws Exception {
		UTLF u = new UTLF(write(dir, "in.utlf", document("<utlf:content rdf:parseType=\"Literal\">" + CONTENT + "</utlf:content>")));
		assertContent(u);
		// Copied before the changes, so the copy must no longer match once they are made.
		UTLF original = u.duplicate();

		UDict d = u.getContentDict();
		d.putObject(new UPath("inner", "deep", "leaf"), new UString("new"));
		d.putObject(new UPath("inner", "added"), new UInteger(7));
		// The changed dict is written back to the document before it is saved.
		u.setContentDict(d);
		File out = dir.resolve("out.utlf").toFile();
		u.save(out);

		UTLF back = new UTLF(out);
		assertEquals("new", back.getContentDict().getText(new UPath("inner", "deep", "leaf"), null));
		assertEquals(7, back.getContentDict().getInteger(new UPath("inner", "added"), 0));
		assertEquals("題名 & title", back.getTitle());
		assertTrue(back.equivalentTo(u));
		// equivalentTo also takes a file and compares against its contents.
		assertTrue(u.equivalentTo(out));
		assertFalse(back.equivalentTo(original));

		// written twice, the text is the same
		assertEquals(u.getRDF().toString(), back.getRDF().toString());
	}

	@Test
	void contentAsElementsOrAsEscapedText(@TempDir Path dir) throws Exception {
		// without rdf:parseType the UTLF parser still takes the elements of utlf:content as XML
		assertContent(new UTLF(write(dir, "a.utlf", document("<utlf:content>" + CONTENT + "</utlf:content>"))));
		// "&" is escaped first; otherwise the "&" in the "&lt;" and "&gt;" added afterwards would
		// be escaped a second time.
		String escaped = CONTENT.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		assertContent(new UTLF(new StringReader(document("<utlf:content>" + escaped + "</utlf:content>"))));
	}

	@Test
	void emptyDocumentIsAContainer() throws Exception {
		// A document with no utlf:content has no content and is not a container, while a new UTLF
		// is an empty container and stays one after a round trip.
		UTLF u = new UTLF(new StringReader(document("")));
		assertFalse(u.hasContent());
		assertFalse(u.isContainer());
		UTLF c = new UTLF();
		assertTrue(c.isContainer());
		UTLF back = new UTLF(new StringReader(c.getRDF().toString()));
		assertTrue(back.isContainer());
		assertTrue(back.isEmpty());
	}

	@Test
	void badDocumentsAreRejected() {
		// not well-formed RDF/XML
		assertThrows(UTLFException.class, () -> new UTLF(new StringReader(document("<dc:title>x</dc:subject>"))));
		// content not valid against content.dtd
		assertThrows(UTLFException.class,
				() -> new UTLF(new StringReader(document("<utlf:content><utlf:key>k</utlf:key><utlf:bogus/></utlf:content>"))));
	}

	@Test
	void normalizeOptionMakesTextsEquivalent() throws Exception {
		UTLF a = new UTLF();
		// A full-width comma against an ASCII comma: unequal with no options, equal once
		// Normalize_Text is set.
		a.setContentDict(dictWith("1，000"));
		UTLF b = new UTLF();
		b.setContentDict(dictWith("1,000"));
		assertFalse(a.equivalentTo(b, 0));
		assertTrue(a.equivalentTo(b, UTLFFactory.Normalize_Text));
	}

	private static UDict dictWith(String text) {
		UDict d = new UDict();
		d.putObject("v", (UObject) new UString(text));
		return d;
	}
}
