/*
 * Provides reusable retrievers for the shared parts of ORCID XML records: each class binds element
 * or attribute names to typed text fields in its constructor, so the retriever machinery can fill
 * those fields. The text leaves (ORCID_Text and ORCID_ISO8601) order by their string, with a null
 * text first. Composite classes such as ORCID_YMD, ORCID_Source and ORCID_Contributor nest these
 * leaves and other composites. The path classes build a chain of views over one slash-separated
 * path: ORCID_Path yields the first segment as an ORCID, ORCID_Path2 the second and ORCID_Path3
 * the third. Fields are public and created once per instance, so one instance holds the values of
 * one element.
 */
package jp.ac.ixteria.db.logistics.orcid;

import java.io.Serializable;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.utlf.content.UDate;

/**
 * Serves only as a namespace for the nested retriever types and holds no state of its own.
 */
public class Common implements Serializable {

    public static class ORCID_Text extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> implements Comparable<ORCID_Text>, Serializable {

        @Override
        public int compareTo(ORCID_Text other) {
            String mt = getText();
            String ot = other.getText();
            // The reference test also covers both texts being null, which gives 0; after it at
            // most one side can be null, and a null text sorts before any string.
            if (mt == ot) {
                return 0;
            }
            if (ot == null) {
                return 1;
            }
            if (mt == null) {
                return -1;
            }
            // Plain lexical order, so "2019" sorts before "2020" and "A" before "a".
            return mt.compareTo(ot);
        }

    }

    public static class ORCID_PutCode extends ORCID_Text implements Serializable {

    }

    public static class ORCID_Path extends ORCID_Text implements Serializable {

        /**
         * Drops only one leading slash: "/X/works/7" gives "X/works/7", and "//X" gives "/X".
         * Invalid text gives "" rather than null, so callers can split the result without a null
         * check.
         */
        public String getPath() {
            if (!hasValidText()) {
                return "";
            }
            String txt = getText();
            if (txt.startsWith("/")) {
                return txt.substring(1);
            }
            return txt;
        }

        public ORCID getORCID() {
            String p = getPath();
            if (!TextUtility.textIsValid(p)) {
                return null;
            }
            // The length check matters for a path like "//": after the first slash is dropped,
            // "/".split("/") yields an empty array, so null is returned instead of indexing past
            // the end.
            String[] ss = p.split("/");
            if (ss == null || ss.length < 1) {
                return null;
            }
            // For "X/works/7" the ORCID is built from "X".
            return new ORCID(ss[0]);
        }

    }

    public static class ORCID_Path2 extends ORCID_Path implements Serializable {

        /**
         * Second segment of the same path, e.g. "works" for "/X/works/7"; it returns null, not "",
         * when the path has fewer than two segments.
         */
        public String getSection() {
            String p = getPath();
            if (!TextUtility.textIsValid(p)) {
                return null;
            }
            String[] ss = p.split("/");
            if (ss == null || ss.length < 2) {
                return null;
            }
            return ss[1];
        }

    }

    public static class ORCID_Path3 extends ORCID_Path2 implements Serializable {

        /**
         * Third segment, e.g. "7" for "/X/works/7"; String.split drops trailing empty strings, so
         * "/X/works/" yields only two segments and therefore null.
         */
        public String getPutCode() {
            String p = getPath();
            if (!TextUtility.textIsValid(p)) {
                return null;
            }
            String[] ss = p.split("/");
            if (ss == null || ss.length < 3) {
                return null;
            }
            return ss[2];
        }

    }

    public static class ORCID_ISO8601 extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> implements Comparable<ORCID_ISO8601>, Serializable {

        /**
         * Uses the same null-first, lexical ordering as ORCID_Text; for timestamps written in one
         * fixed-width ISO 8601 form, this order matches time order.
         */
        @Override
        public int compareTo(ORCID_ISO8601 other) {
            String mt = getText();
            String ot = other.getText();
            if (mt == ot) {
                return 0;
            }
            if (ot == null) {
                return 1;
            }
            if (mt == null) {
                return -1;
            }
            return mt.compareTo(ot);
        }

    }

    public static class ORCID_YMD extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Comparable<ORCID_YMD>, Serializable {

        /**
         * Each field receives the text of the matching common: child element registered in the
         * constructor.
         */
        public ORCID_Text year = new ORCID_Text();
        public ORCID_Text month = new ORCID_Text();
        public ORCID_Text day = new ORCID_Text();

        public ORCID_YMD() {
            addNodeRetriever("common:year", year);
            addNodeRetriever("common:month", month);
            addNodeRetriever("common:day", day);
        }

        /**
         * Orders by year, then month, then day, each using the null-first rule of ORCID_Text, so
         * in the same year a date with no month sorts before one with any month.
         */
        @Override
        public int compareTo(ORCID_YMD other) {
            int v;
            if ((v = year.compareTo(other.year)) != 0) {
                return v;
            }
            if ((v = month.compareTo(other.month)) != 0) {
                return v;
            }
            return day.compareTo(other.day);
        }

        public UDate getDate() {
            // Joins the three texts with hyphens as stored, e.g. year 2020, month 04 and day 01
            // give "2020-04-01"; no part is checked before UDate receives the string.
            return new UDate(year.getText() + "-" + month.getText() + "-" + day.getText());
        }

    }

    public static class ORCID_Country extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text country_code = new ORCID_Text();

        public ORCID_Country() {
            // The country element's own text, not a child element, goes into country_code.
            setTextRetriever(country_code);
        }

    }

    public static class ORCID_LanguageCode extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text language_code = new ORCID_Text();

        public ORCID_LanguageCode() {
            // The element's own body text is the language code.
            setTextRetriever(language_code);
        }

    }

    public static class ORCID_SourceUPH extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text uri = new ORCID_Text();
        public ORCID_Text path = new ORCID_Text();
        public ORCID_Text host = new ORCID_Text();

        /**
         * Holds the uri, path and host children that identify one source party.
         */
        public ORCID_SourceUPH() {
            addNodeRetriever("common:uri", uri);
            addNodeRetriever("common:path", path);
            addNodeRetriever("common:host", host);
        }

    }

    public static class ORCID_Source extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_SourceUPH client_id = new ORCID_SourceUPH();
        public ORCID_Text name = new ORCID_Text();
        public ORCID_SourceUPH assertion_origin = new ORCID_SourceUPH();
        public ORCID_SourceUPH orcid = new ORCID_SourceUPH();
        public ORCID_Text assertion_origin_name = new ORCID_Text();

        /**
         * All three identity elements (the client id, the assertion origin and the source orcid)
         * share the uri/path/host layout and reuse ORCID_SourceUPH; the two name elements are
         * plain text.
         */
        public ORCID_Source() {
            addNodeRetriever("common:source-client-id", client_id);
            addNodeRetriever("common:source-name", name);
            addNodeRetriever("common:assertion-origin-orcid", assertion_origin);
            addNodeRetriever("common:assertion-origin-name", assertion_origin_name);
            addNodeRetriever("common:source-orcid", orcid);
        }

    }

    public static class ORCID_Error extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text error_code = new ORCID_Text();
        public ORCID_Text error_message = new ORCID_Text();

        public ORCID_Error() {
            // Declares the transient attribute as ignored, so it is mapped to no field.
            addIgnoreAttributes("transient");
            addNodeRetriever("common:error-code", error_code);
            addNodeRetriever("common:error-message", error_message);
        }

        /**
         * True only when an error code was captured; an error_message on its own does not count.
         */
        public boolean hasError() {
            return error_code.hasValidText();
        }

    }

    public static class ORCID_ExternalIdentifier extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text id_type = new ORCID_Text();
        public ORCID_Text id_value = new ORCID_Text();
        public ORCID_Text id_normalized = new ORCID_Text();
        public ORCID_Error id_normalized_error = new ORCID_Error();
        public ORCID_Text id_url = new ORCID_Text();
        public ORCID_Text id_relationship = new ORCID_Text();
        public ORCID_Source source = new ORCID_Source();

        public ORCID_ExternalIdentifier() {
            // Bookkeeping attributes and the created and last-modified dates are declared ignored;
            // only the identifier content and its source are mapped.
            addIgnoreAttributes("path", "display-index", "put-code", "visibility");
            addIgnoreNodes("common:created-date", "common:last-modified-date");
            addNodeRetriever("common:external-id-type", id_type);
            addNodeRetriever("common:external-id-value", id_value);
            // The normalized-value element carries a transient attribute, so an unnamed wrapper
            // retriever declares that attribute ignored and passes the element's text to
            // id_normalized.
            addNodeRetriever("common:external-id-normalized", new XMLUtility.XMLUniversalRetriever<>().setTextRetriever(id_normalized).addIgnoreAttributes("transient"));
            addNodeRetriever("common:external-id-normalized-error", id_normalized_error);
            addNodeRetriever("common:external-id-url", id_url);
            addNodeRetriever("common:external-id-relationship", id_relationship);
            addNodeRetriever("common:source", source);
        }

        /**
         * Tests the text held by the error retriever object itself, not its error_code field as
         * hasError() does.
         */
        public boolean hasNormalizedError() {
            return id_normalized_error.hasValidText();
        }

    }

    public static class ORCID_ContributorUPH extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text uri = new ORCID_Text();
        /**
         * Typed as ORCID_Path rather than ORCID_Text, so getORCID() can take the identifier from
         * the contributor's path.
         */
        public ORCID_Path path = new ORCID_Path();
        public ORCID_Text host = new ORCID_Text();

        public ORCID_ContributorUPH() {
            addNodeRetriever("common:uri", uri);
            addNodeRetriever("common:path", path);
            addNodeRetriever("common:host", host);
        }

    }

    public static class ORCID_LangTitle extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text title = new ORCID_Text();
        public ORCID_Text language_code = new ORCID_Text();

        public ORCID_LangTitle() {
            // The title is the element's own body text, and its language-code attribute is read
            // into language_code.
            addAttributeRetriever("language-code", language_code);
            setTextRetriever(title);
        }

    }

    public static class ORCID_Citation extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text type = new ORCID_Text();
        public ORCID_Text value = new ORCID_Text();

        public ORCID_Citation() {
            // These children use the work: prefix, unlike the common: elements used elsewhere in
            // this class.
            addNodeRetriever("work:citation-type", type);
            addNodeRetriever("work:citation-value", value);
        }

    }

    public static class ORCID_Contributor extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_ContributorUPH orcid = new ORCID_ContributorUPH();
        public ORCID_Text name = new ORCID_Text();
        public ORCID_Text sequence = new ORCID_Text();
        public ORCID_Text role = new ORCID_Text();

        public ORCID_Contributor() {
            addNodeRetriever("common:contributor-orcid", orcid);
            addNodeRetriever("work:credit-name", name);
            // The contributor-attributes element is only a wrapper: an unnamed retriever reaches
            // into it and stores its sequence and role children directly on this object, so no
            // separate attributes type is needed.
            addNodeRetriever("work:contributor-attributes", new XMLUtility.XMLUniversalRetriever<>()
                    .addNodeRetriever("work:contributor-sequence", sequence)
                    .addNodeRetriever("work:contributor-role", role)
            );
        }

    }

    public static class ORCID_Description extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {

        public ORCID_Text description = new ORCID_Text();

        public ORCID_Description() {
            // The whole element text goes into description.
            setTextRetriever(description);
        }

    }

}
