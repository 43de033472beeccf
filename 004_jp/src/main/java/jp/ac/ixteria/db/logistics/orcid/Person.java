/*
 * Parses an ORCID person record held as XML in a UTLF into typed fields, and mirrors each record
 * into three external database tables keyed by ORCID. The constructor walks the root element once
 * through a nested retriever tree that fills the name, biography and list fields, then marks the
 * object available and drops the root element. extrdbUpdate resolves an id to a Person and
 * rewrites its raw XML row, its display-name row and its ORCID-to-Scopus rows, stamping each with
 * lastModified. extrdbDelete, extrdbFlush and extrdbSweep act on the same three tables in the same
 * order, and extrdbCreateTable builds those tables and their indexes.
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

public class Person extends Item implements Serializable {
    /**
     * Shared id handler for Person records, with newPerson as the factory that builds instances
     * from UTLF content.
     */
    public static final ORCID.ItemIdHandler<Person> idHandler = new ORCID.ItemIdHandler<Person>("Person", "person", "public", Person::newPerson) {
            @Override
            public UTLF extrdbRetrieveContent(Logistics.Id<Person> id) {
                // Reads the content column of orcid_xml from the row whose orcid equals the id's
                // first local part, and wraps it as an application/xml UTLF.
                return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(
                    id,
                    id.getLocalId(1),
                    extrdb_t_xml, extrdb_c_content,
                    extrdb_c_orcid.eq(new ORCID(id.getLocalId(1))),
                    "application/xml",
                    "public");
            }
        };

    /**
     * Builds the Person through Logistics.createUTLFHandler, passing the two-argument constructor
     * as the creator.
     */
    private static Person newPerson(UTLF u, PrintWriter err){
        return Logistics.createUTLFHandler(u,Person::new,err);
    }
	@Override
	public boolean isAvailable() {
		return available;
	}
	/**
	 * Becomes true only when the constructor reaches its end, so it stays false after the early
	 * return for a missing root element.
	 */
	private boolean available=false;

	/**
	 * These fields stay null when the record had no root element, so isAvailable should be checked
	 * before reading them.
	 */
	public Item.ORCID_Text givenNames;
	public Item.ORCID_Text familyName;
	public Item.ORCID_Text creditName;
	public Item.ORCID_ISO8601 lastModified;
	public Item.ORCID_Biography biography;
	public XMLUtility.XMLListRetriever<ORCID_OtherName, XMLUtility.XMLRetrCtxt> l_otherNames;
	public XMLUtility.XMLListRetriever<ORCID_ResearcherURL, XMLUtility.XMLRetrCtxt> l_researcherURLs;
	public XMLUtility.XMLListRetriever<ORCID_EMail, XMLUtility.XMLRetrCtxt> l_emails;
	public XMLUtility.XMLListRetriever<ORCID_Address, XMLUtility.XMLRetrCtxt> l_addresses;
	public XMLUtility.XMLListRetriever<ORCID_Keyword, XMLUtility.XMLRetrCtxt> l_keywords;
	public XMLUtility.XMLListRetriever<ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt> l_externalIdentifiers;
	/**
	 * Returns an empty retriever instead of null so that callers can always iterate over the
	 * result; the new retriever is not stored in the field.
	 */
	public XMLUtility.XMLListRetriever<ORCID_ExternalIdentifier, XMLUtility.XMLRetrCtxt> getExternalIdentifiers(){
		return l_externalIdentifiers!=null?l_externalIdentifiers:new XMLUtility.XMLListRetriever<>(ORCID_ExternalIdentifier::new);
	}
	/**
	 * Keeps only external identifiers whose type text is exactly "Scopus Author ID" and whose
	 * value is valid text; returns an empty set when the list was never filled.
	 */
	public Set<Scopus.ScopusAuId> getScopusAuIds(){
		Set<Scopus.ScopusAuId> set=new HashSet<>();
		if (l_externalIdentifiers==null) return set;
		for (ORCID_ExternalIdentifier identifier:l_externalIdentifiers){
			if (!"Scopus Author ID".equals(identifier.id_type.getText())) continue;
			String id=identifier.id_value.getText();
			if (!TextUtility.textIsValid(id)) continue;
			set.add(new Scopus.ScopusAuId(id));
		}
		return set;
	}

    public Person(UTLF u, PrintWriter err){
		// The logger returned by validateLogger replaces err, and that replaced logger is the one
		// the retrieval context below reports to.
		super(u,"person:person",err=validateLogger(err));
        // With no root element, every field is left null and available remains false.
        if (rootElement==null) return;
		this.givenNames=new ORCID_Text();
		this.familyName=new ORCID_Text();
		this.creditName=new ORCID_Text();
		this.lastModified=new ORCID_ISO8601();
		this.biography=new ORCID_Biography();
		this.l_otherNames=new XMLUtility.XMLListRetriever<>(ORCID_OtherName::new);
		this.l_researcherURLs=new XMLUtility.XMLListRetriever<>(ORCID_ResearcherURL::new);
		this.l_emails=new XMLUtility.XMLListRetriever<>(ORCID_EMail::new);
		this.l_addresses=new XMLUtility.XMLListRetriever<>(ORCID_Address::new);
		this.l_keywords=new XMLUtility.XMLListRetriever<>(ORCID_Keyword::new);
		this.l_externalIdentifiers=new XMLUtility.XMLListRetriever<>(ORCID_ExternalIdentifier::new);
		// In the retriever tree below, the path attribute, the xmlns namespace attributes and the
		// nested last-modified dates are registered with no target field. Only the top-level
		// common:last-modified-date fills lastModified, and each list element is appended to its
		// matching list field.
		XMLUtility.XMLRetrCtxt ctx=new XMLUtility.XMLRetrCtxt(rootElement,err);
		(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
			.addAttributeRetriever("path",null)
			.addAttributeRetriever("xmlns:activities",null)
			.addAttributeRetriever("xmlns:address",null)
			.addAttributeRetriever("xmlns:bulk",null)
			.addAttributeRetriever("xmlns:common",null)
			.addAttributeRetriever("xmlns:deprecated",null)
			.addAttributeRetriever("xmlns:distinction",null)
			.addAttributeRetriever("xmlns:education",null)
			.addAttributeRetriever("xmlns:email",null)
			.addAttributeRetriever("xmlns:employment",null)
			.addAttributeRetriever("xmlns:error",null)
			.addAttributeRetriever("xmlns:external-identifier",null)
			.addAttributeRetriever("xmlns:funding",null)
			.addAttributeRetriever("xmlns:history",null)
			.addAttributeRetriever("xmlns:internal",null)
			.addAttributeRetriever("xmlns:invited-position",null)
			.addAttributeRetriever("xmlns:keyword",null)
			.addAttributeRetriever("xmlns:membership",null)
			.addAttributeRetriever("xmlns:other-name",null)
			.addAttributeRetriever("xmlns:peer-review",null)
			.addAttributeRetriever("xmlns:person",null)
			.addAttributeRetriever("xmlns:personal-details",null)
			.addAttributeRetriever("xmlns:preferences",null)
			.addAttributeRetriever("xmlns:qualification",null)
			.addAttributeRetriever("xmlns:record",null)
			.addAttributeRetriever("xmlns:research-resource",null)
			.addAttributeRetriever("xmlns:researcher-url",null)
			.addAttributeRetriever("xmlns:service",null)
			.addAttributeRetriever("xmlns:work",null)
			.addNodeRetriever("person:name",(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
							  .addAttributeRetriever("path",null)
							  .addAttributeRetriever("visibility",null)
							  .addNodeRetriever("personal-details:given-names",givenNames)
							  .addNodeRetriever("personal-details:family-name",familyName)
							  .addNodeRetriever("personal-details:credit-name",creditName)
							  .addNodeRetriever("common:created-date",null)
							  .addNodeRetriever("common:last-modified-date",null))
			.addNodeRetriever("common:last-modified-date",lastModified)
			.addNodeRetriever("person:biography",biography)
			.addNodeRetriever("other-name:other-names",(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
							  .addAttributeRetriever("path",null)
							  .addNodeRetriever("common:last-modified-date",null)
							  .addNodeRetriever("other-name:other-name",l_otherNames))
			.addNodeRetriever("researcher-url:researcher-urls",(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
							  .addAttributeRetriever("path",null)
							  .addNodeRetriever("common:last-modified-date",null)
							  .addNodeRetriever("researcher-url:researcher-url",l_researcherURLs))
			.addNodeRetriever("email:emails",(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
							  .addAttributeRetriever("path",null)
							  .addNodeRetriever("common:last-modified-date",null)
							  .addNodeRetriever("email:email",l_emails))
			.addNodeRetriever("address:addresses",(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
							  .addAttributeRetriever("path",null)
							  .addNodeRetriever("common:last-modified-date",null)
							  .addNodeRetriever("address:address",l_addresses))
			.addNodeRetriever("keyword:keywords",(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
							  .addAttributeRetriever("path",null)
							  .addNodeRetriever("common:last-modified-date",null)
							  .addNodeRetriever("keyword:keyword",l_keywords))
			.addNodeRetriever("external-identifier:external-identifiers",(new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>())
							  .addAttributeRetriever("path",null)
							  .addNodeRetriever("common:last-modified-date",null)
							  .addNodeRetriever("external-identifier:external-identifier",l_externalIdentifiers))
			.retrieveAndClearCreator(rootElement,ctx);
		// Set only after retrieveAndClearCreator has returned, so a Person counts as available
		// only once the whole tree has been walked.
		this.available=true;
		// Releases the parsed tree, so this object does not keep holding it once its fields are
		// filled.
		rootElement=null;
    }

    public Person(UTLF u){
		this(u,null);
    }

	/**
	 * Puts the family name first, with missing parts as empty text, then passes the result through
	 * TextUtility.textToOneLine; for example, family "A" and given "B" give "A B".
	 */
	public String getFullName(){
		return TextUtility.textToOneLine(familyName.getAsText("")+" "+givenNames.getAsText(""));
	}

    /**
     * The orcid column is shared by all three tables and is the key used for every delete and
     * lookup in this class.
     */
    public static ExtRDB.ExtRDBColumn extrdb_c_orcid=new ExtRDB.ExtRDBColumn("orcid",ORCID.orcidHandler);
    public static PgRDB.Column extrdb_c_content=new PgRDB.Column("content");
    /**
     * Holds one raw XML document per ORCID.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_xml=new ExtRDB.ExtRDBTable("orcid_xml",extrdb_c_orcid.notNull(),extrdb_c_content);

    public static PgRDB.Column extrdb_c_name=new PgRDB.Column("name");
    /**
     * Holds one display name per ORCID.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_orcid=new ExtRDB.ExtRDBTable("orcid",extrdb_c_orcid.notNull(),extrdb_c_name);

    public static ExtRDB.ExtRDBColumn extrdb_c_scopus_auid=new ExtRDB.ExtRDBColumn("auid",Scopus.auidHandler);
    /**
     * Maps each ORCID to zero or more Scopus author ids, one row per pair.
     */
    public static ExtRDB.ExtRDBTable extrdb_t_scopus=new ExtRDB.ExtRDBTable("orcid_scopus",extrdb_c_orcid.notNull(),extrdb_c_scopus_auid);

    /**
     * Indexes and replica identities are set only when create reports true; the XML and name
     * tables each get a unique index on orcid.
     */
    public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew){
		if (extrdb_t_xml.create(cluster,renew)) extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_orcid,true));

        if (extrdb_t_orcid.create(cluster,renew)) extrdb_t_orcid.setReplicaIdentity(extrdb_t_orcid.createIndex(extrdb_c_orcid,true));

        if (extrdb_t_scopus.create(cluster,renew)){
            extrdb_t_scopus.createIndex(extrdb_c_orcid,false);
            extrdb_t_scopus.createIndex(extrdb_c_scopus_auid,false);
            // The replica identity is unique on ORCID, Scopus ID and age, because one ORCID may map to
            // several Scopus IDs and needs no uniqueness on ORCID alone.
            extrdb_t_scopus.setReplicaIdentity(extrdb_t_scopus.createIndex(true,extrdb_c_orcid,extrdb_c_scopus_auid,ExtRDB.c_age));
        }
    }
    /**
     * A lastModified of 0 means the UTLF's own timestamp is used instead. The method returns
     * without writing anything if the id is invalid or does not resolve to a Person.
     */
    public static void extrdbUpdate(UTLFId utlfid, long lastModified){
        Logistics.Id<Person> id=idHandler.createId(utlfid);
        if (!Logistics.isValid(id)) return;
        Person person=idHandler.resolveAndCreateUTLFHandler(id,null);
        if (person==null) return;
        if (lastModified==0) lastModified=person.getUTLFTimestamp();

        ORCID orcid=ORCID.create(id);
		{
			// The content column is left out of the row when the serialized XML is not valid text,
			// while the orcid is still written.
			ArrayList<PgRDB.Value> cvs=new ArrayList<>();
			cvs.add(extrdb_c_orcid.createValue(orcid));
			String content=person.getUTLFDataAsString(IOUtility.CS_UTF8);
			if (TextUtility.textIsValid(content)) cvs.add(extrdb_c_content.createValue(content));
			// The rows for this ORCID are deleted and the new row is inserted, stamped with
			// lastModified.
			extrdb_t_xml.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_orcid.eq(orcid)),cvs);
		}
        {
            ArrayList<PgRDB.Value> cvs=new ArrayList<>();
            cvs.add(extrdb_c_orcid.createValue(orcid));
            // The name is added only for an available record with valid name text, so an
            // unavailable record still gets a row holding just its orcid.
            if (person.isAvailable()){
                String name=person.getFullName();
                if (TextUtility.textIsValid(name)) cvs.add(extrdb_c_name.createValue(name));
            }
            extrdb_t_orcid.deleteAndInsert(lastModified,new PgRDB.Where(extrdb_c_orcid.eq(orcid)),cvs);
        }
        {
            // One value list per Scopus id. The list is empty when the record is unavailable or
            // has no usable Scopus ids, so the call below then inserts no rows for this ORCID.
            ArrayList<ArrayList<PgRDB.Value>> cvss=new ArrayList<ArrayList<PgRDB.Value>>();
            if (person.isAvailable()){
                ArrayList<PgRDB.Value> cvs0=new ArrayList<>();
                cvs0.add(extrdb_c_orcid.createValue(orcid));
                for (Scopus.ScopusAuId auid:person.getScopusAuIds()){
                    // Each row starts from its own copy of the shared orcid prefix, so appending
                    // the auid never alters cvs0 or the other rows.
                    ArrayList<PgRDB.Value> cvs=new ArrayList<>(cvs0);
                    // The first local part of the Scopus id is what gets stored, and ids whose
                    // local part is blank are skipped.
                    String lid=auid.getLocalId(1);
                    if (!TextUtility.textIsValid(lid)) continue;
                    cvs.add(extrdb_c_scopus_auid.createValue(lid));
                    cvss.add(cvs);
                }
            }
            extrdb_t_scopus.deleteAndMultipleInsert(lastModified,new PgRDB.Where(extrdb_c_orcid.eq(orcid)),cvss);
        }
    }
    /**
     * Removes every row for the ORCID from all three tables; lastModified is not used.
     */
    public static void extrdbDelete(UTLFId utlfid,long lastModified){
        Logistics.Id<Person> id=idHandler.createId(utlfid);
        if (!Logistics.isValid(id)) return;
        ORCID orcid=ORCID.create(id);
        extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_orcid.eq(orcid)));
        extrdb_t_orcid.delete(new PgRDB.Where(extrdb_c_orcid.eq(orcid)));
        extrdb_t_scopus.delete(new PgRDB.Where(extrdb_c_orcid.eq(orcid)));
    }
    /**
     * Flushes the three tables in the same order that extrdbUpdate writes them.
     */
    public static void extrdbFlush(){
        extrdb_t_xml.flush();
        extrdb_t_orcid.flush();
        extrdb_t_scopus.flush();
    }
    /**
     * Passes the same cutoff to each table's sweep, so all three tables are trimmed to the same
     * point in time.
     */
    public static void extrdbSweep(long before){
		extrdb_t_xml.sweep(before);
        extrdb_t_orcid.sweep(before);
        extrdb_t_scopus.sweep(before);
    }
}
