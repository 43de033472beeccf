/*
 * Parses a public ORCID work XML (root "work:work") from a UTLF into typed fields, and keeps one
 * row per work in the orcid_work_xml table. Unlike Person, every field is created at declaration.
 * A UTLF without a root element therefore still yields a Work whose fields are non-null but
 * unfilled. The constructor uses retrieve and leaves rootElement set. Ids go through a three-part
 * path handler that yields both a path and a put-code. extrdbUpdate stores both, with the XML,
 * replacing any row with the same path.
 */
package jp.ac.ixteria.db.logistics.orcid;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ORCID;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * ORCID Work PUBLIC UTLF Resource
 *
 */
public class Work extends Item implements Serializable {

	//
	// ID Handler
	//

	public static final ORCID.ItemPath3IdHandler<Work> idHandler
		= new ORCID.ItemPath3IdHandler<Work>("Work", "work", "public", Work::new);


	//
	// 【要素】
	//

	// Summary

	public XMLUtility.XMLListRetriever<Common.ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt>	l_externalIdentifiers =
		new XMLUtility.XMLListRetriever<Common.ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt>(Common.ORCID_ExternalIdentifier::new);
	/**
	 * Filled from work:contributor elements found inside work:contributors.
	 */
	public XMLUtility.XMLListRetriever<Common.ORCID_Contributor, XMLUtility.XMLRetrCtxt>	l_contributors =
		new XMLUtility.XMLListRetriever<Common.ORCID_Contributor, XMLUtility.XMLRetrCtxt>(Common.ORCID_Contributor::new);

	/**
	 * Filled from the put-code attribute of the root element; hasValidPutCode reports whether its
	 * text is valid.
	 */
	public Common.ORCID_PutCode put_code	= new Common.ORCID_PutCode();
	public boolean hasValidPutCode() { return put_code.hasValidText(); }
	public String getPutCode() {
		return put_code.getText();
	}

	// Maintenance Data

	public Common.ORCID_Path3 path = new Common.ORCID_Path3();

	/**
	 * Both dates come from top-level common elements of the work.
	 */
	public Common.ORCID_ISO8601 createdDate	= new Common.ORCID_ISO8601();
	public Common.ORCID_ISO8601 lastModified	= new Common.ORCID_ISO8601();

	public Common.ORCID_Source source			= new Common.ORCID_Source();

	// Data

	public Common.ORCID_Text title	= new Common.ORCID_Text();
	/**
	 * Filled from work:short-description.
	 */
	public Common.ORCID_Description shortDescription	= new Common.ORCID_Description();

	public Common.ORCID_Country country	= new Common.ORCID_Country();
	public Common.ORCID_LanguageCode language = new Common.ORCID_LanguageCode();

	public Common.ORCID_Text subtitle		= new Common.ORCID_Text();
	/**
	 * subtitle and translated_title, like title, are read from inside the work:title element.
	 */
	public Common.ORCID_LangTitle translated_title	= new Common.ORCID_LangTitle();

	public Common.ORCID_Text journal_title = new Common.ORCID_Text();
	public Common.ORCID_Text url			= new Common.ORCID_Text();

	public Common.ORCID_Text type			= new Common.ORCID_Text();

	/**
	 * Filled from common:publication-date.
	 */
	public Common.ORCID_YMD date = new Common.ORCID_YMD();



	/**
	 * Filled from work:citation.
	 */
	public Common.ORCID_Citation citation = new Common.ORCID_Citation();


	//
	// 【生成】
	//

	public Work(UTLF u, PrintWriter log) {
		// The validated writer is reassigned to log so that the retrieval context below uses it.
		super(u, "work:work", log = validateLogger(log));
		// Without a root element, all fields keep their freshly constructed state.
		if (rootElement == null) return;

		XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(rootElement, log);
		// Maps the root's attributes and child elements to the fields declared above. Title parts,
		// external ids and contributors sit inside container elements, so each of these gets a
		// nested retriever.
		new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
			.addAttributeRetriever("path",					path)
			.addAttributeRetriever("put-code",					put_code)
			.addIgnoreAttributes(
					"put-code",
					"visibility",

					"xmlns:internal",
					"xmlns:education",
					"xmlns:distinction",
					"xmlns:deprecated",
					"xmlns:other-name",
					"xmlns:membership",
					"xmlns:error",
					"xmlns:common",
					"xmlns:record",
					"xmlns:personal-details",
					"xmlns:keyword",
					"xmlns:email",
					"xmlns:external-identifier",
					"xmlns:funding",
					"xmlns:preferences",
					"xmlns:address",
					"xmlns:invited-position",
					"xmlns:work",
					"xmlns:history",
					"xmlns:employment",
					"xmlns:qualification",
					"xmlns:service",
					"xmlns:person",
					"xmlns:activities",
					"xmlns:researcher-url",
					"xmlns:peer-review",
					"xmlns:bulk",
					"xmlns:research-resource"
					)
			.addNodeRetriever("common:created-date",					createdDate)
			.addNodeRetriever("common:last-modified-date",					lastModified)
			.addNodeRetriever("common:source",					source)

			.addNodeRetriever("work:title",	new XMLUtility.XMLUniversalRetriever<>()
										.addNodeRetriever("common:title",	title)
										.addNodeRetriever("common:subtitle",	subtitle)
										.addNodeRetriever("common:translated-title",	translated_title)
										)
			.addNodeRetriever("work:short-description",	shortDescription)

			.addNodeRetriever("common:external-ids",	new XMLUtility.XMLUniversalRetriever<>()
								.addNodeRetriever("common:external-id", l_externalIdentifiers)
				)
			.addNodeRetriever("common:language-code",	language)
			.addNodeRetriever("common:country",			country)
			.addNodeRetriever("common:url",			url)
			.addNodeRetriever("work:type",			type)
			.addNodeRetriever("work:journal-title",		journal_title)
			.addNodeRetriever("common:publication-date",		date)
			.addNodeRetriever("work:citation",		citation)
			.addNodeRetriever("work:contributors",	new XMLUtility.XMLUniversalRetriever<>()
								.addNodeRetriever("work:contributor", l_contributors)
								)
			.retrieve(rootElement, ctx);
	}
	/**
	 * Convenience constructor with no log writer; validateLogger decides what writer is used.
	 */
	public Work(UTLF u) { this(u, null); }



	//
	// 【RDB】
	//

	//	No.	column name			contents
	// +-----------------------------------------------------------------
	//	1.	path				パス
	//	2.	put_code			プットコード
	//	3.	content				UTLF XMLドキュメント・ストリング
	public static ExtRDB.ExtRDBColumn extrdb_c_path = new ExtRDB.ExtRDBColumn("path", idHandler);
	/**
	 * put_code and path are taken from the id, not from the parsed XML.
	 */
	public static PgRDB.Column extrdb_c_put_code = new PgRDB.Column("put_code");
	public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
	/**
	 * One row per work, keyed by path.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable(
			"orcid_work_xml",
			extrdb_c_path.notNull(),
			extrdb_c_put_code,
			extrdb_c_content);

	/**
	 * A unique index on path is the replica identity. put_code also gets a unique index, so two
	 * paths with the same put-code cannot both be stored.
	 */
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
		if (extrdb_t_xml.create(cluster, renew)) {
			extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_path, true));
			extrdb_t_xml.createIndex(extrdb_c_put_code, true);
		}
	}

	/**
	 * Stores one work. It returns early on an invalid id or an unresolvable work, and a
	 * lastModified of 0 falls back to the UTLF timestamp.
	 */
	public static void extrdbUpdate(UTLFId utlfid, long lastModified) {
		Logistics.Id<Work> id = idHandler.createId(utlfid);
		if (!Logistics.isValid(id)) return;

		Work work = idHandler.resolveAndCreateUTLFHandler(id, null);
		if (work == null) return;
		if (lastModified == 0L) lastModified = work.getUTLFTimestamp();

		// Both values are derived from the id by the handler.
		String path = idHandler.getPath(id);
		String put_code = idHandler.getPutCode(id);

		ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>();
		cvs.add(extrdb_c_path.createValue(path));
		cvs.add(extrdb_c_put_code.createValue(put_code));
		String content = work.getUTLFDataAsString(IOUtility.CS_UTF8);
		if (TextUtility.textIsValid(content))
			cvs.add(extrdb_c_content.createValue(content));
		// Replaces any existing row with the same path; content is included only when it is valid
		// text.
		extrdb_t_xml.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_path.eq(path)), cvs);
	}

	/**
	 * Deletes by path alone; an invalid id changes nothing.
	 */
	public static void extrdbDelete(UTLFId utlfid, long lastModified) {
		Logistics.Id<Work> id = idHandler.createId(utlfid);
		if (!Logistics.isValid(id)) return;
		String path = idHandler.getPath(id);
		extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_path.eq(path)));
	}

	public static void extrdbFlush() { extrdb_t_xml.flush(); }

	/**
	 * Forwards the cutoff to the only table.
	 */
	public static void extrdbSweep(long before) {
		extrdb_t_xml.sweep(before);
	}

}
