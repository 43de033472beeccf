/*
 * Parses a Scopus author retrieval XML response held in a UTLF, and mirrors the parsed author into
 * three relational tables. The constructor builds one tree of XML retrievers and runs it once over
 * the root element, filling core data, subject areas, the nested author-profile block and alias
 * URLs. The accessors then derive ids, the ORCID, the full name and subject frequencies from those
 * filled fields. The static extrdb methods create the tables, replace or delete the rows for one
 * author id under a modification time, flush and sweep the tables. extrdbRetrieveProfile reads one
 * profile row back into a Values object.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB.Column;
import jp.ac.ixteria.db.common.PgRDB.Fields;
import jp.ac.ixteria.db.common.PgRDB.From;
import jp.ac.ixteria.db.common.PgRDB.Value;
import jp.ac.ixteria.db.common.PgRDB.Where;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility.XMLIntegerRetriever;
import jp.ac.ixteria.db.common.XMLUtility.XMLKeyValueRetriever;
import jp.ac.ixteria.db.common.XMLUtility.XMLListRetriever;
import jp.ac.ixteria.db.common.XMLUtility.XMLMapRetriever;
import jp.ac.ixteria.db.common.XMLUtility.XMLRetrCtxt;
import jp.ac.ixteria.db.common.XMLUtility.XMLTextRetriever;
import jp.ac.ixteria.db.common.XMLUtility.XMLUniversalRetriever;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDB.ExtRDBColumn;
import jp.ac.ixteria.db.logistics.ExtRDB.ExtRDBTable;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Logistics.Id;
import jp.ac.ixteria.db.logistics.Logistics.UTLFHandler;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.Scopus.AuthorIdHandler;
import jp.ac.ixteria.db.logistics.Scopus.ScopusAuId;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;

//
// SCOPUS AuthorProfile.xml
//
public class AuthorProfile extends Common implements java.io.Serializable {

    // ID handler

    public static final AuthorIdHandler<AuthorProfile> idHandler = new AuthorIdHandler<AuthorProfile>("AuthorProfile", "Type=profile/author=$1", null, AuthorProfile::new) {
	// Rebuilds the content from the scopus_author_xml row whose auid matches the given id, and
	// wraps the stored content column as XML in a UTLF. The first local id part is passed along
	// with it.
	@Override
	public UTLF extrdbRetrieveContent(Id<AuthorProfile> id) {
	    return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(
		    id, id.getLocalId(1), extrdb_t_xml, extrdb_c_content, extrdb_c_auid.eq(ScopusAuId.create(id)), "application/xml", "public"
		    );
	}
    };

    // coredata

    private SCOPUS_Text coreData_url = new SCOPUS_Text();
    /**
     * Holds the dc:identifier text, which has the form "AUTHOR_ID:<id>". Both getId and getAuId
     * strip that prefix.
     */
    private SCOPUS_Text coreData_identifier = new SCOPUS_Text();

    /**
     * Returns null when the identifier is blank, does not start with the case-sensitive
     * "AUTHOR_ID:" prefix, or has nothing after it. For example, "AUTHOR_ID:7004" yields an id
     * built from "7004".
     */
    public Id<AuthorProfile> getId() {
	String id = coreData_identifier.getText();
	if (!TextUtility.textIsValid(id) || !id.startsWith("AUTHOR_ID:")) {
	    return null;
	}
	id = id.substring("AUTHOR_ID:".length());
	if (!TextUtility.textIsValid(id)) {
	    return null;
	}
	return idHandler.createId(id);
    }

    /**
     * Reports whether the identifier in the content names a different id from the one the UTLF is
     * stored under. Missing UTLF data counts as moved, and a UTLF id that cannot be parsed counts
     * as not moved.
     */
    public boolean wasMoved() {
	if (uh_utlf == null) {
	    return true;
	}
	UTLFId phid;
	try {
	    phid = new UTLFId(uh_utlf.getID());
	}
	catch (UTLFException e) {
	    return false;
	}
	return !phid.equals(getId());
    }

    /**
     * Uses the same prefix parsing as getId but returns the bare ScopusAuId. extrdbUpdate stores
     * this value in the moveto column.
     */
    public ScopusAuId getAuId() {
	String id = coreData_identifier.getText();
	if (!TextUtility.textIsValid(id) || !id.startsWith("AUTHOR_ID:")) {
	    return null;
	}
	id = id.substring("AUTHOR_ID:".length());
	if (!TextUtility.textIsValid(id)) {
	    return null;
	}
	return new ScopusAuId(id);
    }

    /**
     * Collects only those aliased-id values whose status attribute is exactly "moved-from", and
     * skips blank values. These come from the author-profile/alias/aliased-id path.
     */
    public Set<ScopusAuId> getUnifiedAuIds() {
	Set<ScopusAuId> set = new HashSet<>();
	for (SCOPUS_Profile.AliasedId ap : profile.l_aliasedIds) {
	    if (!"moved-from".equals(ap.status.getText())) {
		continue;
	    }
	    String authorId = ap.getText();
	    if (!TextUtility.textIsValid(authorId)) {
		continue;
	    }
	    set.add(new ScopusAuId(authorId));
	}
	return set;
    }

    /**
     * Returns null when coredata has no orcid element or its text is blank.
     */
    public ORCID getORCID() {
	String id = coreData_orcid.getText();
	if (!TextUtility.textIsValid(id)) {
	    return null;
	}
	return new ORCID(id);
    }

    private SCOPUS_Text coreData_eid = new SCOPUS_Text();
    private SCOPUS_Text coreData_orcid = new SCOPUS_Text();

    /**
     * Filled from the "alias" attribute of the root element.
     */
    private SCOPUS_Text aliased = new SCOPUS_Text();

    /**
     * True only for the exact text "true". A missing attribute or any other text gives false.
     */
    public boolean isAlias() {
	return "true".equals(aliased.getText());
    }

    // retrievers

    private XMLIntegerRetriever<XMLRetrCtxt> coreData_documentCount = new XMLIntegerRetriever<XMLRetrCtxt>(0);
    private XMLIntegerRetriever<XMLRetrCtxt> coreData_citedByCount = new XMLIntegerRetriever<XMLRetrCtxt>(0);
    private XMLIntegerRetriever<XMLRetrCtxt> coreData_citationCount = new XMLIntegerRetriever<XMLRetrCtxt>(0);
    /**
     * Holds each prism:url under the top-level alias element, which is read by getAliasAuIds.
     */
    public XMLListRetriever<SCOPUS_Text, XMLRetrCtxt> l_aliases = new XMLListRetriever<SCOPUS_Text, XMLRetrCtxt>(SCOPUS_Text::new);

    /**
     * Keeps the text after the first "author_id:" marker, or the whole text when no marker is
     * present. For example, a URL ending in "author_id:123" contributes "123".
     */
    public Set<ScopusAuId> getAliasAuIds() {
	Set<ScopusAuId> set = new HashSet<>();
	for (SCOPUS_Text url : l_aliases) {
	    String authorId = url.getText();
	    int idx = authorId.indexOf("author_id:");
	    if (idx >= 0) {
		authorId = authorId.substring(idx + "author_id:".length());
	    }
	    set.add(new ScopusAuId(authorId));
	}
	return set;
    }

    /**
     * Maps the author-profile element. Elements registered with a null retriever are recognised
     * and skipped, so only names, aliases, classifications and current affiliations are kept.
     */
    public static class SCOPUS_Profile extends XMLUniversalRetriever<XMLRetrCtxt> implements java.io.Serializable {

	public static class PersonalName extends XMLUniversalRetriever<XMLRetrCtxt> implements java.io.Serializable {

	    SCOPUS_Text initials = new SCOPUS_Text();
	    SCOPUS_Text indexedName = new SCOPUS_Text();
	    SCOPUS_Text surname = new SCOPUS_Text();
	    SCOPUS_Text givenName = new SCOPUS_Text();

	    public PersonalName() {
		addAttributeRetriever("source", null);
		addAttributeRetriever("xmlns:xsi", null);
		addAttributeRetriever("doc-count", null);
		addAttributeRetriever("date-locked", null);
		addNodeRetriever("initials", initials);
		addNodeRetriever("indexed-name", indexedName);
		addNodeRetriever("surname", surname);
		addNodeRetriever("given-name", givenName);
	    }
	}

	public static class AliasedId extends XMLUniversalRetriever<XMLRetrCtxt> implements java.io.Serializable {

	    SCOPUS_Text status = new SCOPUS_Text();
	    SCOPUS_Text timestamp = new SCOPUS_Text();

	    public AliasedId() {
		addAttributeRetriever("status", status);
		addAttributeRetriever("timestamp", timestamp);
		setTextRetriever(new SCOPUS_Text());
	    }
	}

	PersonalName preferredName = new PersonalName();
	/**
	 * Read by getUnifiedAuIds.
	 */
	XMLListRetriever<SCOPUS_Profile.AliasedId, XMLRetrCtxt> l_aliasedIds = new XMLListRetriever<SCOPUS_Profile.AliasedId, XMLRetrCtxt>(SCOPUS_Profile.AliasedId::new);
	XMLListRetriever<PersonalName, XMLRetrCtxt> l_nameVariants = new XMLListRetriever<PersonalName, XMLRetrCtxt>(PersonalName::new);

	/**
	 * Keyed by each classification's text through AP_Classification.getKey, and looked up by
	 * getFrequencyOnSubjectArea.
	 */
	XMLMapRetriever<String, AP_Classification, XMLRetrCtxt> m_classifications = new XMLMapRetriever<String, AP_Classification, XMLRetrCtxt>(AP_Classification::new);

	XMLListRetriever<AP_Affiliation, XMLRetrCtxt> l_currentAffiliations = new XMLListRetriever<AP_Affiliation, XMLRetrCtxt>(AP_Affiliation::new);

	SCOPUS_Profile() {
	    addNodeRetriever("status", null);
	    addNodeRetriever("date-created", null);
	    // Descends alias into aliased-id, so only aliased-id children reach l_aliasedIds.
	    addNodeRetriever("alias", new XMLUniversalRetriever<XMLRetrCtxt>().addAttributeRetriever("xmlns:xsi", null).addAttributeRetriever("current-status", null).addNodeRetriever("aliased-id", l_aliasedIds));
	    addNodeRetriever("preferred-name", preferredName);
	    addNodeRetriever("name-variant", l_nameVariants);
	    // Follows classificationgroup, then classifications, then classification into the map. The
	    // type attribute on classifications is skipped.
	    addNodeRetriever("classificationgroup", new XMLUniversalRetriever<XMLRetrCtxt>().addAttributeRetriever("xmlns:xsi", null).addNodeRetriever("classifications", new XMLUniversalRetriever<XMLRetrCtxt>().addAttributeRetriever("type", null).addNodeRetriever("classification", m_classifications)));
	    addNodeRetriever("publication-range", null);
	    addNodeRetriever("journal-history", null);
	    // Follows affiliation-current, then affiliation, then ip-doc. Each ip-doc becomes one
	    // AP_Affiliation.
	    addNodeRetriever("affiliation-current", new XMLUniversalRetriever<XMLRetrCtxt>().addAttributeRetriever("xmlns:xsi", null).addNodeRetriever("affiliation", new XMLUniversalRetriever<XMLRetrCtxt>().addAttributeRetriever("affiliation-id", null).addAttributeRetriever("parent", null).addAttributeRetriever("source", null).addNodeRetriever("ip-doc", l_currentAffiliations)));
	    addNodeRetriever("affiliation-history", null);
	    addNodeRetriever("manual-curation", null);
	}
    }
    private SCOPUS_Profile profile = new SCOPUS_Profile();

    /**
     * Its map key is the element text, and its frequency attribute is parsed as an integer.
     */
    public static class AP_Classification extends XMLUniversalRetriever<XMLRetrCtxt> implements XMLKeyValueRetriever<String, XMLRetrCtxt>, java.io.Serializable {

	XMLIntegerRetriever<XMLRetrCtxt> frequency = new XMLIntegerRetriever<XMLRetrCtxt>(0);

	public AP_Classification() {
	    addAttributeRetriever("frequency", frequency);
	    setTextRetriever(new XMLTextRetriever<XMLRetrCtxt>());
	}

	@Override
	public String getKey(XMLRetrCtxt ctx) {
	    return getText();
	}
    }

    /**
     * Filled from subject-areas/subject-area at the top level of the response, not from
     * author-profile.
     */
    public XMLListRetriever<AP_SubjectArea, XMLRetrCtxt> l_subjectAreas = new XMLListRetriever<AP_SubjectArea, XMLRetrCtxt>(AP_SubjectArea::new);

    /**
     * The TreeSet returns the codes sorted. Subject areas without a code attribute are skipped.
     */
    public Set<String> getSubjectAreaCodes() {
	TreeSet<String> set = new TreeSet<>();
	for (AP_SubjectArea sa : l_subjectAreas) {
	    String code = sa.code.getText();
	    if (code != null) {
		set.add(code);
	    }
	}
	return set;
    }

    public static class AP_SubjectArea extends XMLUniversalRetriever<XMLRetrCtxt> implements java.io.Serializable {

	public SCOPUS_Text abbrev = new SCOPUS_Text();
	public SCOPUS_Text code = new SCOPUS_Text();

	public AP_SubjectArea() {
	    addAttributeRetriever("abbrev", abbrev);
	    addAttributeRetriever("code", code);
	    setTextRetriever(new XMLTextRetriever<XMLRetrCtxt>());
	}
    }

    /**
     * Matches a subject-area code against the classification texts. For example, if a
     * classification with text "1702" has frequency="5", code "1702" returns 5, and an unknown
     * code returns 0.
     */
    public int getFrequencyOnSubjectArea(String code) {
	if (profile.m_classifications.containsKey(code)) {
	    return profile.m_classifications.get(code).frequency.getInteger();
	}
	return 0;
    }

    /**
     * Only the id, type and relationship attributes and the afnameid and afdispname elements are
     * kept.
     */
    public static class AP_Affiliation extends XMLUniversalRetriever<XMLRetrCtxt> implements java.io.Serializable {

	XMLTextRetriever<XMLRetrCtxt> id = new XMLTextRetriever<XMLRetrCtxt>();
	XMLTextRetriever<XMLRetrCtxt> type = new XMLTextRetriever<XMLRetrCtxt>();
	XMLTextRetriever<XMLRetrCtxt> relationship = new XMLTextRetriever<XMLRetrCtxt>();
	SCOPUS_Text afNameId = new SCOPUS_Text();
	SCOPUS_Text afDispName = new SCOPUS_Text();

	public AP_Affiliation() {
	    addAttributeRetriever("id", id);
	    addAttributeRetriever("type", type);
	    addAttributeRetriever("relationship", relationship);
	    addNodeRetriever("afnameid", afNameId);
	    addNodeRetriever("afdispname", afDispName);
	    addNodeRetriever("preferred-name", null); // skip
	    addNodeRetriever("parent-preferred-name", null); // skip
	    addNodeRetriever("sort-name", null); // skip
	    addNodeRetriever("address", null); // skip
	    addNodeRetriever("org-domain", null); // skip
	    addNodeRetriever("org-URL", null); // skip
	    addNodeRetriever("manual-curation", null); // skip
	}
    }

    // constructor

    public AuthorProfile(UTLF u, PrintWriter log) {
	// The logger is validated and assigned back to log, so the retrieval context below reports to
	// the same writer. A null rootElement means the content was not parsed as this response, and
	// every field keeps its initial value.
	super(u, "<?xml ", "author-retrieval-response", log = Logistics.validateLogger(log));
	if (rootElement == null) {
	    return;
	}
	XMLRetrCtxt ctx = new XMLRetrCtxt(rootElement, log);
	// One retriever tree fills every field in a single pass. The alias attribute goes to aliased,
	// coredata children go to the core fields, and count elements are wrapped so their text is
	// parsed as integers. author-profile goes to profile, and alias/prism:url goes to l_aliases.
	new XMLUniversalRetriever<XMLRetrCtxt>().addAttributeRetriever("xmlns:ait", null).addAttributeRetriever("xmlns:ce", null).addAttributeRetriever("xmlns:cto", null).addAttributeRetriever("xmlns:dc", null).addAttributeRetriever("xmlns:ns1", null).addAttributeRetriever("xmlns:prism", null).addAttributeRetriever("xmlns:xocs", null).addAttributeRetriever("xmlns:xoe", null).addAttributeRetriever("status", null).addAttributeRetriever("alias", aliased).addNodeRetriever("coredata", new XMLUniversalRetriever<XMLRetrCtxt>().addNodeRetriever("prism:url", coreData_url).addNodeRetriever("dc:identifier", coreData_identifier).addNodeRetriever("eid", coreData_eid).addNodeRetriever("orcid", coreData_orcid).addNodeRetriever("document-count", new XMLUniversalRetriever<XMLRetrCtxt>().setTextRetriever(coreData_documentCount)).addNodeRetriever("cited-by-count", new XMLUniversalRetriever<XMLRetrCtxt>().setTextRetriever(coreData_citedByCount)).addNodeRetriever("citation-count", new XMLUniversalRetriever<XMLRetrCtxt>().setTextRetriever(coreData_citationCount)).addNodeRetriever("link", null)).addNodeRetriever("affiliation-current", null).addNodeRetriever("affiliation-history", null).addNodeRetriever("subject-areas", new XMLUniversalRetriever<XMLRetrCtxt>().addNodeRetriever("subject-area", l_subjectAreas)).addNodeRetriever("author-profile", profile).addNodeRetriever("alias", new XMLUniversalRetriever<XMLRetrCtxt>().addNodeRetriever("prism:url", l_aliases)).retrieve(rootElement, ctx);
    }

    /**
     * Joins surname and given name with a space, using "" for either when it is absent, then folds
     * the result to one line. For example, surname "S" and given name "G" give "S G".
     */
    public String getFullName() {
	if (profile != null && profile.preferredName != null) {
	    return TextUtility.textToOneLine(profile.preferredName.surname.getAsText("") + " " + profile.preferredName.givenName.getAsText(""));
	}
	return "";
    }

    // EXTRDB

    public static ExtRDBColumn extrdb_c_auid = new ExtRDBColumn("auid", Scopus.auidHandler);
    public static Column extrdb_c_content = new Column("content");
    public static ExtRDBTable extrdb_t_xml = new ExtRDBTable(
	    "scopus_author_xml",
	    extrdb_c_auid.notNull(),
	    extrdb_c_content
    );

    public static Column extrdb_c_name = new Column("name");
    public static ExtRDBColumn extrdb_c_moveto = new ExtRDBColumn("moveto", Scopus.auidHandler);
    public static ExtRDBColumn extrdb_c_orcid = new ExtRDBColumn("orcid", ORCID.orcidHandler);
    /**
     * Holds one row per author with the name, the moveto id and the ORCID.
     */
    public static ExtRDBTable extrdb_t_profile = new ExtRDBTable(
	    "scopus_author",
	    extrdb_c_auid.notNull(),
	    extrdb_c_name, extrdb_c_moveto, extrdb_c_orcid
    );

    public static Column extrdb_c_subject = new Column("subject");
    public static Column extrdb_c_abbrev = new Column("abbrev");
    public static Column extrdb_c_area = new Column("area");
    public static Column extrdb_c_frequency = new Column("freq", "integer");
    /**
     * Holds one row per author and subject area, so auid alone does not identify a row here.
     */
    public static ExtRDBTable extrdb_t_asjc = new ExtRDBTable(
	    "scopus_author_asjc",
	    extrdb_c_auid.notNull(),
	    extrdb_c_subject, extrdb_c_abbrev, extrdb_c_area, extrdb_c_frequency
    );

    /**
     * Indexes are added only when create returns true for that table. The xml and profile tables
     * use a unique auid index as replica identity. The asjc table uses unique auid plus age,
     * because it holds several rows per author.
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
	if (extrdb_t_xml.create(cluster, renew)) {
	    extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_auid, true));
	}
	if (extrdb_t_profile.create(cluster, renew)) {
	    extrdb_t_profile.setReplicaIdentity(extrdb_t_profile.createIndex(extrdb_c_auid, true));
	    extrdb_t_profile.createIndex(extrdb_c_moveto, false);
	    extrdb_t_profile.createIndex(extrdb_c_orcid, false);
	}
	if (extrdb_t_asjc.create(cluster, renew)) {
	    extrdb_t_asjc.setReplicaIdentity(extrdb_t_asjc.createIndex(true, extrdb_c_auid, ExtRDB.c_age));
	    extrdb_t_asjc.createIndex(extrdb_c_auid, false);
	    extrdb_t_asjc.createIndex(extrdb_c_subject, false);
	    extrdb_t_asjc.createIndex(extrdb_c_abbrev, false);
	    extrdb_t_asjc.createIndex(extrdb_c_area, false);
	}
    }

    /**
     * Replaces the rows of all three tables for one author. A lastModified of 0 means the UTLF's
     * own timestamp is used instead. The method returns without touching the tables when the id is
     * invalid or cannot be resolved.
     */
    public static void extrdbUpdate(UTLFId utlfid, long lastModified) {
	Id<AuthorProfile> id = idHandler.createId(utlfid);
	if (!Logistics.isValid(id)) {
	    return;
	}
	AuthorProfile profile = idHandler.resolveAndCreateUTLFHandler(id, null);
	if (profile == null) {
	    return;
	}
	if (lastModified == 0L) {
	    lastModified = profile.getUTLFTimestamp();
	}
	ScopusAuId auid = ScopusAuId.create(id);
	ArrayList<Value> cvs;
	// update extrdb_t_xml
	cvs = new ArrayList<>();
	{
	    // When the content is blank, the xml row is still inserted, with only auid set.
	    String content = profile.getUTLFDataAsString(IOUtility.CS_UTF8);
	    cvs.add(extrdb_c_auid.createValue(auid));
	    if (TextUtility.textIsValid(content)) {
		cvs.add(extrdb_c_content.createValue(content));
	    }
	    extrdb_t_xml.deleteAndInsert(lastModified, new Where(extrdb_c_auid.eq(auid)), cvs);
	}
	// update extrdb_t_profile
	cvs = new ArrayList<>();
	{
	    cvs.add(extrdb_c_auid.createValue(auid));
	    // When the profile is not available, the row holds only auid, so the author stays listed
	    // without details.
	    if (profile.isAvailable()) {
		String name = profile.getFullName();
		if (TextUtility.textIsValid(name)) {
		    cvs.add(extrdb_c_name.createValue(name));
		}
		// Comes from the coredata identifier. It equals auid unless the response names another
		// author, which is what Values.hasBeenMoved checks for.
		ScopusAuId moveto = profile.getAuId();
		if (Logistics.isValid(moveto)) {
		    cvs.add(extrdb_c_moveto.createValue(moveto));
		}
		ORCID orcid = profile.getORCID();
		if (Logistics.isValid(orcid)) {
		    cvs.add(extrdb_c_orcid.createValue(orcid));
		}
	    }
	    extrdb_t_profile.deleteAndInsert(lastModified, new Where(extrdb_c_auid.eq(auid)), cvs);
	}
	// update extrdb_t_asjc
	ArrayList<ArrayList<Value>> cvss = new ArrayList<>();
	if (profile.isAvailable()) {
	    ArrayList<Value> cvs0 = new ArrayList<>();
	    cvs0.add(extrdb_c_auid.createValue(auid));
	    for (AP_SubjectArea subjectArea : profile.l_subjectAreas) {
		// Each subject area gets a fresh copy of the base row, so columns from one area never leak
		// into the next.
		ArrayList<Value> cvs2 = new ArrayList<>(cvs0);
		{
		    String abbrev = subjectArea.abbrev.getText();
		    if (TextUtility.textIsValid(abbrev)) {
			cvs2.add(extrdb_c_abbrev.createValue(abbrev));
		    }
		    // The ASJC subject is looked up from the abbreviation, even when the abbreviation is
		    // blank.
		    ASJCSubject subject = ASJCSubject.getByAbbreviation(abbrev);
		    if (subject != null) {
			cvs2.add(extrdb_c_subject.createValue(subject.getCode("")));
		    }
		}
		{
		    String area = subjectArea.code.getText();
		    if (TextUtility.textIsValid(area)) {
			cvs2.add(extrdb_c_area.createValue(area));
			cvs2.add(extrdb_c_frequency.createValue(profile.getFrequencyOnSubjectArea(area)));
			// A subject area without a valid code attribute produces no row at all.
			cvss.add(cvs2);
		    }
		}
	    }
	}
	extrdb_t_asjc.deleteAndMultipleInsert(lastModified, new Where(extrdb_c_auid.eq(auid)), cvss);
    }

    /**
     * Removes the rows for this author id from all three tables, and does nothing for an invalid
     * id.
     */
    public static void extrdbDelete(UTLFId utlfid, long lastModified) {
	Id<AuthorProfile> id = idHandler.createId(utlfid);
	if (!Logistics.isValid(id)) {
	    return;
	}
	ScopusAuId auid = ScopusAuId.create(id);
	extrdb_t_xml.delete(new Where(extrdb_c_auid.eq(auid)));
	extrdb_t_profile.delete(new Where(extrdb_c_auid.eq(auid)));
	extrdb_t_asjc.delete(new Where(extrdb_c_auid.eq(auid)));
    }

    /**
     * Flushes the three tables in the same order that extrdbUpdate writes them.
     */
    public static void extrdbFlush() {
	extrdb_t_xml.flush();
	extrdb_t_profile.flush();
	extrdb_t_asjc.flush();
    }

    public static void extrdbSweep(long before) {
	// Passes the same cutoff to each table, so old rows are swept consistently across all three.
	extrdb_t_xml.sweep(before);
	extrdb_t_profile.sweep(before);
	extrdb_t_asjc.sweep(before);
    }

    // EXTRDB view

    public static class Values {

	/**
	 * auid, moveto and orcid stay null when their columns are blank, while name becomes ""
	 * instead.
	 */
	public ScopusAuId auid;
	public String name;
	public ScopusAuId moveto;
	public ORCID orcid;

	/**
	 * True only when both ids are set and differ, that is, when the stored profile names another
	 * author.
	 */
	public boolean hasBeenMoved() {
	    if (auid == null || moveto == null) {
		return false;
	    }
	    return !auid.equals(moveto);
	}
    }

    /**
     * Reads the single profile row for the first local id part. It returns null when there is no
     * row, when fewer than four columns come back, or when an SQL error occurs, which is printed
     * to stderr.
     */
    public static <U extends UTLFHandler> Values extrdbRetrieveProfile(Id<U> auid) {
	Values values = null;
	try {
	    List<String> list = Logistics.extrdbCluster.select1row(
		    new Fields(extrdb_c_auid, extrdb_c_name, extrdb_c_moveto, extrdb_c_orcid),
		    new From(extrdb_t_profile.getTable()),
		    new Where(extrdb_c_auid.eq(auid.getLocalId(1)))
	    );
	    if (list != null && list.size() >= 4) {
		values = new Values();
		String s;
		int n = 0;
		// n steps through the columns in the order of the Fields list: auid, name, moveto and
		// orcid.
		if (TextUtility.textIsValid(s = list.get(n++))) {
		    values.auid = new ScopusAuId(s);
		}
		values.name = TextUtility.textIsValid(s = list.get(n++)) ? s : "";
		if (TextUtility.textIsValid(s = list.get(n++))) {
		    values.moveto = new ScopusAuId(s);
		}
		if (TextUtility.textIsValid(s = list.get(n++))) {
		    values.orcid = new ORCID(s);
		}
	    }
	}
	catch (SQLException ex) {
	    ExtRDB.printSQLError(System.err, "AuthorProfile.extrdbSelect1Row", ex);
	}
	return values;
    }
}
