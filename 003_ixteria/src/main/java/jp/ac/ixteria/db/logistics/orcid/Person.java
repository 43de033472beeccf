/*
 * Parses the public ORCID person XML held in a UTLF into typed fields, and mirrors each person
 * into three external RDB tables: the raw XML (orcid_xml), the display name (orcid) and the Scopus
 * author IDs found among its external identifiers (orcid_scopus). The constructor walks the
 * "person:person" root with one nested universal retriever, which fills the name parts, biography
 * and list retrievers. It then marks the instance available and releases the root element.
 * extrdbUpdate resolves a UTLF id through idHandler, builds a Person and replaces that ORCID's
 * rows in each table, stamped with lastModified. extrdbDelete, extrdbFlush and extrdbSweep act on
 * the same three tables in the same order.
 */
package jp.ac.ixteria.db.logistics.orcid;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * ORCID Person PUBLIC UTLF Resource
 *
 */
public class Person extends Item implements Serializable {

	//
	// ID Handler
	//

	public static final ORCID.ItemIdHandler<Person> idHandler
		= new ORCID.ItemIdHandler<Person>("Person", "person", "public", Person::newPerson) {
			// Content is read back from orcid_xml rather than parsed here: it takes the content
			// column of the row whose orcid equals the id's first local part, and returns it
			// wrapped as an encapsulated UTLF with media type application/xml.
			@Override
			public UTLF extrdbRetrieveContent(Logistics.Id<Person> id) {
				return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(
						id, id.getLocalId(1),
						Person.extrdb_t_xml,
						Person.extrdb_c_content,
						Person.extrdb_c_orcid.eq(new ORCID(id.getLocalId(1))),
						"application/xml",
						"public");
			}
		};
	/**
	 * Factory handed to idHandler; it delegates to Logistics.createUTLFHandler with the
	 * two-argument constructor and the given error writer.
	 */
	private static Person newPerson(UTLF u, PrintWriter err) { return Logistics.createUTLFHandler(u, Person::new, err); }


	//
	// 【状態】
	//

	/**
	 * 【状態】人物情報が有効か（発見不能でないか）どうか
	 *
	 * @return 人物情報が有効ならtrueそうでない場合（=消去されている場合）にfalse
	 */
	@Override
	public boolean isAvailable() { return available; }
	/**
	 * Stays false when the constructor returns early for lack of a root element; it becomes true
	 * only after retrieval has returned normally.
	 */
	private boolean available = false;


	//
	// 【要素】
	//

	// Maintenance Data

	public Common.ORCID_Path2 path = new Common.ORCID_Path2();

	// Data

	public Common.ORCID_Text givenNames;
	public Common.ORCID_Text familyName;
	public Common.ORCID_Text creditName;

	/**
	 * Filled from the top-level common:last-modified-date; the element of the same name inside
	 * person:name is consumed and discarded.
	 */
	public Common.ORCID_ISO8601 lastModified;

	public Item.ORCID_Biography biography;

	/**
	 * These lists, like the name fields, stay null when no root element was found, so callers must
	 * check for null before using them.
	 */
	public XMLUtility.XMLListRetriever<Item.ORCID_OtherName, XMLUtility.XMLRetrCtxt>	l_otherNames;
	public XMLUtility.XMLListRetriever<Item.ORCID_ResearcherURL, XMLUtility.XMLRetrCtxt>	l_researcherURLs;
	public XMLUtility.XMLListRetriever<Item.ORCID_EMail, XMLUtility.XMLRetrCtxt>		l_emails;
	public XMLUtility.XMLListRetriever<Item.ORCID_Address, XMLUtility.XMLRetrCtxt>		l_addresses;
	public XMLUtility.XMLListRetriever<Item.ORCID_Keyword, XMLUtility.XMLRetrCtxt>		l_keywords;
	public XMLUtility.XMLListRetriever<Common.ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt>	l_externalIdentifiers;
	/**
	 * Gives callers a fresh retriever instead of null for a person parsed without a root element,
	 * so the result can be used without a null check.
	 */
	public XMLUtility.XMLListRetriever<Common.ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt> getExternalIdentifiers() {
		return
			(l_externalIdentifiers != null) ? l_externalIdentifiers
			: new XMLUtility.XMLListRetriever<Common.ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt>(Common.ORCID_ExternalIdentifier::new);
	}
	/**
	 * Keeps only identifiers whose id_type text is exactly "Scopus Author ID" and whose id_value
	 * is valid text. It returns an empty set when the list is null.
	 */
	public Set<Scopus.ScopusAuId> getScopusAuIds() {
		Set<Scopus.ScopusAuId> set = new HashSet<Scopus.ScopusAuId>();
		if (l_externalIdentifiers == null) return set;
		for (Common.ORCID_ExternalIdentifier external_id : l_externalIdentifiers) {
			if (!"Scopus Author ID".equals(external_id.id_type.getText())) continue;
			String id = external_id.id_value.getText();
			if (TextUtility.textIsValid(id))
				set.add(new Scopus.ScopusAuId(id));
		}
		return set;
	}


	//
	// 【生成】
	//

	public Person(UTLF u, PrintWriter log) {
		// The validated writer is assigned back to log, so the retrieval context below receives
		// the same writer as the base class.
		super(u, "person:person", log = validateLogger(log));
		// With no root element, every data field stays null and available stays false.
		if (rootElement == null) return;

		// Data holders are created only once a root is confirmed; the retriever below writes into
		// these exact instances, so they must exist before it is built.
		givenNames	= new Common.ORCID_Text();
		familyName	= new Common.ORCID_Text();
		creditName	= new Common.ORCID_Text();

		lastModified	= new Common.ORCID_ISO8601();

		biography	= new Item.ORCID_Biography();

		l_otherNames	= new XMLUtility.XMLListRetriever<Item.ORCID_OtherName, XMLUtility.XMLRetrCtxt>(Item.ORCID_OtherName::new);
		l_researcherURLs	= new XMLUtility.XMLListRetriever<Item.ORCID_ResearcherURL, XMLUtility.XMLRetrCtxt>(Item.ORCID_ResearcherURL::new);
		l_emails	= new XMLUtility.XMLListRetriever<Item.ORCID_EMail, XMLUtility.XMLRetrCtxt>(Item.ORCID_EMail::new);
		l_addresses	= new XMLUtility.XMLListRetriever<Item.ORCID_Address, XMLUtility.XMLRetrCtxt>(Item.ORCID_Address::new);
		l_keywords	= new XMLUtility.XMLListRetriever<Item.ORCID_Keyword, XMLUtility.XMLRetrCtxt>(Item.ORCID_Keyword::new);
		l_externalIdentifiers	= new XMLUtility.XMLListRetriever<Common.ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt>(Common.ORCID_ExternalIdentifier::new);

		XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(rootElement, log);
		// Each addNodeRetriever maps a child element name to the object that receives its content.
		// A null target consumes a known element or attribute without storing it, such as
		// visibility or the created date inside person:name. Each container element (other-names,
		// emails and the others) gets its own nested retriever, whose only stored child is the
		// matching item list. The namespace declarations on the root are ignored.
		new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
			.addAttributeRetriever("path",								path)
			.addIgnoreAttributes(
					"xmlns:activities", "xmlns:address", "xmlns:bulk",
					"xmlns:common", "xmlns:deprecated", "xmlns:distinction",
					"xmlns:education", "xmlns:email", "xmlns:employment",
					"xmlns:error", "xmlns:external-identifier", "xmlns:funding",
					"xmlns:history", "xmlns:internal", "xmlns:invited-position",
					"xmlns:keyword", "xmlns:membership", "xmlns:other-name",
					"xmlns:peer-review", "xmlns:person", "xmlns:personal-details",
					"xmlns:preferences", "xmlns:qualification", "xmlns:record",
					"xmlns:research-resource", "xmlns:researcher-url", "xmlns:service",
					"xmlns:work")
			.addNodeRetriever("person:name",
				new XMLUtility.XMLUniversalRetriever<>()
				.addAttributeRetriever("path",					null)
				.addAttributeRetriever("visibility",			null)
				.addNodeRetriever("personal-details:given-names",	givenNames)
				.addNodeRetriever("personal-details:family-name",	familyName)
				.addNodeRetriever("personal-details:credit-name",	creditName)
				.addNodeRetriever("common:created-date",		null)
				.addNodeRetriever("common:last-modified-date",	null)
				)
			.addNodeRetriever("common:last-modified-date",	lastModified)
			.addNodeRetriever("person:biography",	biography)
			.addNodeRetriever("other-name:other-names",
				new XMLUtility.XMLUniversalRetriever<>()
				.addAttributeRetriever("path", null)
				.addNodeRetriever("common:last-modified-date", null)
				.addNodeRetriever("other-name:other-name", l_otherNames)
				)
			.addNodeRetriever("researcher-url:researcher-urls",
				new XMLUtility.XMLUniversalRetriever<>()
				.addAttributeRetriever("path", null)
				.addNodeRetriever("common:last-modified-date", null)
				.addNodeRetriever("researcher-url:researcher-url", l_researcherURLs)
				)
			.addNodeRetriever("email:emails",
				new XMLUtility.XMLUniversalRetriever<>()
				.addAttributeRetriever("path", null)
				.addNodeRetriever("common:last-modified-date", null)
				.addNodeRetriever("email:email", l_emails)
				)
			.addNodeRetriever("address:addresses",
				new XMLUtility.XMLUniversalRetriever<>()
				.addAttributeRetriever("path", null)
				.addNodeRetriever("common:last-modified-date", null)
				.addNodeRetriever("address:address", l_addresses)
				)
			.addNodeRetriever("keyword:keywords",
				new XMLUtility.XMLUniversalRetriever<>()
				.addAttributeRetriever("path", null)
				.addNodeRetriever("common:last-modified-date", null)
				.addNodeRetriever("keyword:keyword", l_keywords)
				)
			.addNodeRetriever("external-identifier:external-identifiers",
				new XMLUtility.XMLUniversalRetriever<>()
				.addAttributeRetriever("path", null)
				.addNodeRetriever("common:last-modified-date", null)
				.addNodeRetriever("external-identifier:external-identifier", l_externalIdentifiers)
				)
			.retrieveAndClearCreator(rootElement, ctx);
		// Reached only when retrieval returns without an exception, so available marks a fully
		// parsed person.
		available = true;
		// Dropping the root element keeps the parsed DOM from being retained by this Serializable
		// object.
		rootElement = null;
	}
	public Person(UTLF u) { this(u, null); }


	//
	// 【操作】
	//

	/**
	 * 名前
	 */
	public String getFullName() { return TextUtility.textToOneLine(familyName.getAsText("") + " " + givenNames.getAsText("")); }


	//
	// 【RDB】
	//

	//	No.	column name			contents
	// +-----------------------------------------------------------------
	//	1.	orcid				ORCID
	//	2.	content				UTLF XML Doc String
	public static ExtRDB.ExtRDBColumn extrdb_c_orcid = new ExtRDB.ExtRDBColumn("orcid", ORCID.orcidHandler);
	/**
	 * Holds the whole UTLF XML text, one row per ORCID.
	 */
	public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
	public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable("orcid_xml", extrdb_c_orcid.notNull(), extrdb_c_content);

	//	No.	column name			contents
	// +-----------------------------------------------------------------
	//	1.	orcid				ORCID
	//	2.	name				名前
	public static PgRDB.Column extrdb_c_name = new PgRDB.Column("name");
	/**
	 * One row per ORCID with the display name produced by getFullName.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_orcid = new ExtRDB.ExtRDBTable("orcid", extrdb_c_orcid.notNull(), extrdb_c_name);

	//	No.	column name			contents
	// +-----------------------------------------------------------------
	//	1.	orcid				ORCID
	//	2.	auid				Scopus ID
	public static ExtRDB.ExtRDBColumn extrdb_c_scopus_auid = new ExtRDB.ExtRDBColumn("auid", Scopus.auidHandler);
	/**
	 * One row per ORCID and Scopus auid pair, so a person with two Scopus IDs has two rows.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_scopus = new ExtRDB.ExtRDBTable("orcid_scopus", extrdb_c_orcid.notNull(), extrdb_c_scopus_auid);

	/**
	 * Indexes and replica identities are set only when create reports that it made the table.
	 * orcid_scopus needs a composite unique key of orcid, auid and age, because orcid alone
	 * repeats there.
	 */
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
		// Indexing runs only on a fresh table; a unique index on orcid doubles as the replica
		// identity.
		if (extrdb_t_xml.create(cluster, renew))
			extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_orcid, true));

		if (extrdb_t_orcid.create(cluster, renew))
			extrdb_t_orcid.setReplicaIdentity(extrdb_t_orcid.createIndex(extrdb_c_orcid, true));

		if (extrdb_t_scopus.create(cluster, renew)) {
			// Separate non-unique indexes support lookups in either direction, from ORCID to auid
			// and from auid to ORCID.
			extrdb_t_scopus.createIndex(extrdb_c_orcid, false);
			extrdb_t_scopus.createIndex(extrdb_c_scopus_auid, false);
			extrdb_t_scopus.setReplicaIdentity(extrdb_t_scopus.createIndex(true, extrdb_c_orcid, extrdb_c_scopus_auid, ExtRDB.c_age));
		}
	}

	/**
	 * Updates all three tables for one person. It returns without touching any table if the id is
	 * invalid or cannot be resolved to a Person.
	 */
	public static void extrdbUpdate(UTLFId utlfid, long lastModified) {

		Logistics.Id<Person> id = idHandler.createId(utlfid);
		if (!Logistics.isValid(id)) return;

		Person person	= idHandler.resolveAndCreateUTLFHandler(id, null);
		if (person == null) return;
		// A lastModified of 0 means "use the UTLF's own timestamp" as the row age.
		if (lastModified == 0L) lastModified = person.getUTLFTimestamp();

		ORCID orcid =
		ORCID.create(id);

		// The orcid_xml row always carries the orcid; content is added only when the serialized
		// UTF-8 text is valid. deleteAndInsert first removes any rows matching this orcid.
		ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();

		cvs.add(extrdb_c_orcid.createValue(orcid));
		String content = person.getUTLFDataAsString(IOUtility.CS_UTF8);
		if (TextUtility.textIsValid(content))
			cvs.add(extrdb_c_content.createValue(content));
		extrdb_t_xml.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_orcid.eq(orcid)), cvs);

		// The name row is written even for an unavailable person; it then carries only the orcid
		// column.
		ArrayList<PgRDB.Value> cvs1 = new ArrayList<PgRDB.Value>();
		cvs1.add(extrdb_c_orcid.createValue(orcid));
		if (person.isAvailable()) {
			String name = person.getFullName();
			if (TextUtility.textIsValid(name))
				cvs1.add(extrdb_c_name.createValue(name));
		}
		extrdb_t_orcid.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_orcid.eq(orcid)), cvs1);

		// For an unavailable person cvss stays empty, so the call below only deletes the old rows
		// for this orcid.
		ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<ArrayList<PgRDB.Value>>();
		if (person.isAvailable()) {
			ArrayList<PgRDB.Value> cvs0 = new ArrayList<PgRDB.Value>();
			cvs0.add(extrdb_c_orcid.createValue(orcid));
			for (Scopus.ScopusAuId auid: person.getScopusAuIds()) {
				// Each row copies the shared orcid prefix, so no two rows share one list object.
				ArrayList<PgRDB.Value> cvs2 = new ArrayList<PgRDB.Value>(cvs0);
				String lid = auid.getLocalId(1);
				// An auid is skipped when its first local id part is not valid text. For example,
				// IDs A and B yield two rows: (orcid, A) and (orcid, B).
				if (!TextUtility.textIsValid(lid)) continue;
				cvs2.add(extrdb_c_scopus_auid.createValue(lid));
				cvss.add(cvs2);
			}
		}
		extrdb_t_scopus.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_orcid.eq(orcid)), cvss);
	}

	/**
	 * Removes this ORCID's rows from all three tables by matching the orcid column; an invalid id
	 * changes nothing.
	 */
	public static void extrdbDelete(UTLFId utlfid, long lastModified) {
		Logistics.Id<Person> id = idHandler.createId(utlfid);
		if (!Logistics.isValid(id)) return;
		ORCID orcid =
		ORCID.create(id);
		extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_orcid.eq(orcid)));
		extrdb_t_orcid.delete(new PgRDB.Where(extrdb_c_orcid.eq(orcid)));
		extrdb_t_scopus.delete(new PgRDB.Where(extrdb_c_orcid.eq(orcid)));
	}

	/**
	 * Flushes the three tables in the same order used by update and delete.
	 */
	public static void extrdbFlush() {
		extrdb_t_xml.flush();
		extrdb_t_orcid.flush();
		extrdb_t_scopus.flush();
	}

	/**
	 * Passes the same cutoff to each of the three tables.
	 */
	public static void extrdbSweep(long before) {
		extrdb_t_xml.sweep(before);
		extrdb_t_orcid.sweep(before);
		extrdb_t_scopus.sweep(before);
	}

}
