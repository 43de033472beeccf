package jp.ac.ixteria.db.logistics.orcid;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFFactory;
import jp.ac.ixteria.db.utlf.content.UData;

/**
 * Wraps one UTLF record whose single UData payload is an XML document and parses it into a root
 * element. The root is kept only when the payload is UTF-8 text that begins with an XML
 * declaration and, if a root name is requested, has that name. Callers check isAvailable before
 * touching rootElement, because each failed check in the constructor leaves it null and returns
 * instead of throwing. The nested ORCID_ classes are retrievers that bind prefixed ORCID element
 * names to text fields. They nest one retriever inside another for structured children and list
 * the attributes and nodes to skip.
 */
public class Item extends Logistics.UTLFHandler implements Serializable {

	/**
	 * Returns the given log unchanged when it is set. A null log is replaced by what
	 * IOUtility.openPrintWriter returns for a null argument, and if that throws IOException the
	 * result stays null.
	 */
	public static PrintWriter validateLogger(PrintWriter log) {
		if (log == null) try {
			log = IOUtility.openPrintWriter(null);
		}
		catch (IOException ex) {}
		return log;
	}

	/**
	 * True only when the constructor parsed the payload and the root-name check passed.
	 */
	public boolean isAvailable() {
		return rootElement != null;
	}

	protected XMLUtility.XMLElement rootElement = null;

	/**
	 * desireRN, when TextUtility.textIsValid accepts it, is the element name the root must have;
	 * otherwise any root is accepted.
	 */
	public Item(UTLF u, String desireRN, PrintWriter log) {
		super(u, log);
		// A null record leaves the item unavailable, though the superclass has already received
		// it.
		if (u == null) return;
		UData data = null;
		try {
			data = UTLFFactory.getSingleObject(UData.class, u, null);
		}
		catch (UTLFException ex) {
			// The exception is logged together with the record id, and data stays null, so the
			// next check returns.
			log.println(ex);
			log.println("UTLFId="+u.getID());
		}
		if (data == null) return;
		String content = new String(data.getData(), IOUtility.CS_UTF8);
		// Only content that starts with the literal "<?xml " is parsed. XML without a declaration,
		// or with leading whitespace or a byte-order mark (which survives the UTF-8 decoding), is
		// rejected.
		if (!TextUtility.textIsValid(content) || !content.startsWith("<?xml ")) return;
		StringReader sr = new StringReader(content);
		rootElement = XMLUtility.xmlParse(XMLUtility.xmlCreateBuilder(true, true, false, Logistics.dtdCache), sr);
		if (rootElement == null) return;
		// For example, with desireRN "person:person" and a root named "record:record", rootElement
		// is reset to null and isAvailable returns false.
		if (TextUtility.textIsValid(desireRN) && !desireRN.equals(rootElement.name())) rootElement = null;
	}

	/*********************************************
	 * ORCID API OUtility
	 */

	public static class ORCID_Text extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> implements Comparable<ORCID_Text>, Serializable {
		/**
		 * Reference equality first catches two null texts; otherwise a null text sorts before any
		 * text, and two texts compare lexicographically.
		 */
		@Override
		public int compareTo(ORCID_Text other) {
			String mt = getText();
			String ot = other.getText();
			if (mt == ot) return 0;
			if (ot == null) return 1;
			if (mt == null) return -1;
			return mt.compareTo(ot);
		}
	}

	public static class ORCID_ISO8601 extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> implements Comparable<ORCID_ISO8601>, Serializable {
		/**
		 * Compares timestamps as plain strings, which gives time order only when both share the
		 * same layout and offset; null sorts first.
		 */
		@Override
		public int compareTo(ORCID_ISO8601 other) {
			String mt = getText();
			String ot = other.getText();
			if (mt == ot) return 0;
			if (ot == null) return 1;
			if (mt == null) return -1;
			return mt.compareTo(ot);
		}
	}

	/**
	 * Captures the uri, path and host children of a source sub-element such as the client id or
	 * the assertion origin.
	 */
	public static class ORCID_SourceUPH extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_Text uri = new ORCID_Text();
		public ORCID_Text path = new ORCID_Text();
		public ORCID_Text host = new ORCID_Text();

		public ORCID_SourceUPH() {
			addNodeRetriever("common:uri", uri);
			addNodeRetriever("common:path", path);
			addNodeRetriever("common:host", host);

		}
	}

	/**
	 * Reuses ORCID_SourceUPH for the client id and the assertion origin, and keeps the two names
	 * as plain text.
	 */
	public static class ORCID_Source extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_SourceUPH client_id = new ORCID_SourceUPH();
		public ORCID_Text name = new ORCID_Text();
		public ORCID_SourceUPH assertion_origin = new ORCID_SourceUPH();
		public ORCID_Text assertion_origin_name = new ORCID_Text();

		public ORCID_Source() {
			addNodeRetriever("common:source-client-id", client_id);
			addNodeRetriever("common:source-name", name);
			addNodeRetriever("common:assertion-origin-orcid", assertion_origin);
			addNodeRetriever("common:assertion-origin-name", assertion_origin_name);
		}
	}

	/**
	 * Unlike the retrievers below it, this one keeps the common:source block by nesting an
	 * ORCID_Source, while it skips dates and bookkeeping attributes.
	 */
	public static class ORCID_ExternalIdentifier extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_Text id_type = new ORCID_Text();
		public ORCID_Text id_value = new ORCID_Text();
		public ORCID_Text id_url = new ORCID_Text();
		public ORCID_Text id_relationship = new ORCID_Text();
		public ORCID_Source source = new ORCID_Source();

		public ORCID_ExternalIdentifier() {
			addIgnoreAttributes("path", "display-index", "put-code", "visibility");
			addIgnoreNodes("common:created-date", "common:last-modified-date");
			addNodeRetriever("common:external-id-type", id_type);
			addNodeRetriever("common:external-id-value", id_value);
			addNodeRetriever("common:external-id-url", id_url);
			addNodeRetriever("common:external-id-relationship", id_relationship);
			addNodeRetriever("common:source", source);
		}
	}

	/**
	 * Keeps the created and last-modified dates as ISO8601 retrievers so they can be ordered,
	 * where the other retrievers ignore them.
	 */
	public static class ORCID_Biography extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_ISO8601 created = new ORCID_ISO8601();
		public ORCID_ISO8601 lastModified = new ORCID_ISO8601();
		public ORCID_Text content = new ORCID_Text();

		public ORCID_Biography() {
			addIgnoreAttributes("path", "visibility");
			addNodeRetriever("common:created-date", created);
			addNodeRetriever("common:last-modified-date", lastModified);
			addNodeRetriever("personal-details:content", content);
		}
	}

	public static class ORCID_OtherName extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_Text content = new ORCID_Text();

		/**
		 * Keeps only the name text; dates, source and bookkeeping attributes are skipped.
		 */
		public ORCID_OtherName() {
			addIgnoreAttributes("path", "display-index", "put-code", "visibility");
			addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
			addNodeRetriever("other-name:content", content);
		}
	}

	public static class ORCID_ResearcherURL extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_Text url = new ORCID_Text();
		public ORCID_Text name = new ORCID_Text();

		/**
		 * Keeps the link and its label and drops dates, source and bookkeeping attributes.
		 */
		public ORCID_ResearcherURL() {
			addIgnoreAttributes("path", "display-index", "put-code", "visibility");
			addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
			addNodeRetriever("researcher-url:url-name", name);
			addNodeRetriever("researcher-url:url", url);
		}
	}

	public static class ORCID_EMail extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_Text email = new ORCID_Text();

		public ORCID_EMail() {
			// The primary and verified flags and the verification date are skipped along with the
			// usual bookkeeping, so only the address text is kept.
			addIgnoreAttributes("path", "display-index", "put-code", "visibility", "primary", "verified");
			addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source", "common:verification-date");
			addNodeRetriever("email:email", email);
		}
	}

	public static class ORCID_Address extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_Text country = new ORCID_Text();

		/**
		 * Of an address only the country is read.
		 */
		public ORCID_Address() {
			addIgnoreAttributes("path", "display-index", "put-code", "visibility");
			addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
			addNodeRetriever("address:country", country);
		}
	}

	public static class ORCID_Keyword extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public ORCID_Text content = new ORCID_Text();

		/**
		 * Keeps just the keyword text, skipping the same dates, source and attributes as the other
		 * list items.
		 */
		public ORCID_Keyword() {
			addIgnoreAttributes("path", "display-index", "put-code", "visibility");
			addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
			addNodeRetriever("keyword:content", content);
		}
	}
}
