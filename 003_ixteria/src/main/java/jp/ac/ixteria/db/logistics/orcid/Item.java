/*
 * Wraps one UTLF record whose single data payload is an ORCID XML document and parses that payload
 * into rootElement. The constructor extracts the payload and decodes it as UTF-8. It parses the
 * text only if it begins with an XML declaration, and keeps the parsed tree only when the root
 * name matches the requested one; isAvailable() reports whether every step succeeded. The nested
 * retrievers map sections of a person's profile (biography, other names, researcher URLs, emails,
 * addresses, keywords) onto Common.ORCID_Text fields, and most of them declare bookkeeping
 * attributes and nodes ignored.
 */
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

public class Item extends Logistics.UTLFHandler implements Serializable {

    /**
     * Returns the given writer, or a new one from IOUtility.openPrintWriter(null) when it is null;
     * if opening fails, the IOException is swallowed and null is returned.
     */
    public static PrintWriter validateLogger(PrintWriter log) {
        if (log == null) {
            try {
                log = IOUtility.openPrintWriter(null);
            } catch (IOException ex) {
            }
        }
        return log;
    }

    /**
     * True only when the constructor parsed the payload and the root name matched, because every
     * early return leaves rootElement null.
     */
    public boolean isAvailable() {
        return rootElement != null;
    }

    /**
     * Set by the constructor, and set back to null when the root name does not match desireRN.
     */
    protected XMLUtility.XMLElement rootElement = null;

    /**
     * When desireRN is non-empty, it is the required root element name; a null or empty value
     * accepts any root.
     */
    public Item(UTLF u, String desireRN, PrintWriter log) {
        // The base handler is set up before the null check, so a null UTLF still yields an object,
        // one that is not available.
        super(u, log);

        if (u == null) {
            return;
        }

        UData data = null;
        try {
            // Expects exactly one UData object in the record; a UTLFException is logged with the
            // record id and leaves data null, which ends construction.
            data = UTLFFactory.getSingleObject(UData.class, u, null);
        } catch (UTLFException ex) {
            log.println(ex);
            log.println("UTLFId=" + u.getID());
        }
        if (data == null) {
            return;
        }

        String content = new String(data.getData(), IOUtility.CS_UTF8);
        // The prefix test is literal: content with a byte-order mark or whitespace before "<?xml "
        // is not parsed.
        if (!TextUtility.textIsValid(content) || !content.startsWith("<?xml ")) {
            return;
        }
        {
            StringReader sr = new StringReader(content);
            // The builder shares Logistics.dtdCache; a parse that yields null leaves the item
            // unavailable.
            rootElement = XMLUtility.xmlParse(XMLUtility.xmlCreateBuilder(true, true, false, Logistics.dtdCache), sr);
        }
        if (rootElement == null) {
            return;
        }

        // For example, with desireRN "person" and a root named "record", the parsed tree is
        // discarded and isAvailable() becomes false.
        if (TextUtility.textIsValid(desireRN) && !desireRN.equals(rootElement.name())) {
            rootElement = null;
        }
    }

    public static class ORCID_Biography extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        /**
         * Unlike the other sections, the biography keeps its created and last-modified timestamps
         * as ISO 8601 text.
         */
        public Common.ORCID_ISO8601 created = new Common.ORCID_ISO8601();
        public Common.ORCID_ISO8601 lastModified = new Common.ORCID_ISO8601();
        public Common.ORCID_Text content = new Common.ORCID_Text();

        public ORCID_Biography() {
            addIgnoreAttributes("path", "visibility");
            addNodeRetriever("common:created-date", created);
            addNodeRetriever("common:last-modified-date", lastModified);
            addNodeRetriever("personal-details:content", content);
        }

    }

    public static class ORCID_OtherName extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public Common.ORCID_Text content = new Common.ORCID_Text();

        public ORCID_OtherName() {
            // The other-name, URL, email, address and keyword entries all ignore the same path,
            // display-index, put-code and visibility attributes and their date and source
            // children, and keep only their content.
            addIgnoreAttributes("path", "display-index", "put-code", "visibility");
            addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
            addNodeRetriever("other-name:content", content);
        }

    }

    public static class ORCID_ResearcherURL extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public Common.ORCID_Text url = new Common.ORCID_Text();
        public Common.ORCID_Text name = new Common.ORCID_Text();

        public ORCID_ResearcherURL() {
            addIgnoreAttributes("path", "display-index", "put-code", "visibility");
            addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
            // Both the link label and its address are kept, in separate fields.
            addNodeRetriever("researcher-url:url-name", name);
            addNodeRetriever("researcher-url:url", url);
        }

    }

    public static class ORCID_EMail extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public Common.ORCID_Text email = new Common.ORCID_Text();

        public ORCID_EMail() {
            // Email also ignores the primary and verified flags and the verification-date child,
            // so only the address text is kept.
            addIgnoreAttributes("path", "display-index", "put-code", "visibility", "primary", "verified");
            addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source", "common:verification-date");
            addNodeRetriever("email:email", email);
        }

    }

    public static class ORCID_Address extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public Common.ORCID_Text country = new Common.ORCID_Text();

        public ORCID_Address() {
            addIgnoreAttributes("path", "display-index", "put-code", "visibility");
            addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
            // Only the country text of an address entry is kept.
            addNodeRetriever("address:country", country);
        }

    }

    public static class ORCID_Keyword extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public Common.ORCID_Text content = new Common.ORCID_Text();

        public ORCID_Keyword() {
            addIgnoreAttributes("path", "display-index", "put-code", "visibility");
            addIgnoreNodes("common:created-date", "common:last-modified-date", "common:source");
            addNodeRetriever("keyword:content", content);
        }

    }

}
