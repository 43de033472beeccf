/*
 * Parses a Scopus affiliation retrieval response held in a UTLF document, using a tree of XML
 * retrievers whose nesting follows the element nesting. Name, address, city, country, the
 * institution affiliation id and the list of name variants land in public fields. The static side
 * stores the raw XML and a summary row of name and country in two external tables, both keyed by
 * the affiliation id. Update, delete, flush and sweep each act on both tables.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.util.ArrayList;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

public class Affiliation extends Common {
	public SCOPUS_Text affiliationName = new SCOPUS_Text();
	public SCOPUS_Text address = new SCOPUS_Text();
	public SCOPUS_Text city = new SCOPUS_Text();
	public SCOPUS_Text country = new SCOPUS_Text();
	public SCOPUS_Text institutionAFID = new SCOPUS_Text();
	
	/**
	 * Retriever for one name-variant element; it keeps the element text, and its three attributes
	 * are registered with null so that no value is stored for them.
	 */
	public class NameVariant extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> {
		NameVariant(){
			this.addAttributeRetriever("xmlns:xsi", null);
			this.addAttributeRetriever("doc-count", null);
			this.addAttributeRetriever("source", null);
			this.setTextRetriever(new SCOPUS_Text());
		}
	}
	/**
	 * The supplier makes a fresh NameVariant for each name-variant element found.
	 */
	public XMLUtility.XMLListRetriever<Affiliation.NameVariant,XMLUtility.XMLRetrCtxt> l_nameVariants = new XMLUtility.XMLListRetriever<>(()->new Affiliation.NameVariant());
	
	public Affiliation(UTLF u, PrintWriter log) {
		// The validated logger is assigned back to log inside the argument list, so the context
		// built below uses the same logger. The superclass receives the expected XML prefix and
		// root element name.
		super(u, "<?xml ", "affiliation-retrieval-response",(log = Logistics.validateLogger(log)));
		// Without a matching root element the constructor stops here, and every field keeps its
		// empty initial value.
		if(this.rootElement == null) return;
		XMLUtility.XMLRetrCtxt ctx = new XMLUtility.XMLRetrCtxt(this.rootElement, log);
		XMLUtility.XMLElement node = this.rootElement;
		// Names mapped to null are recognized, but nothing is kept from them. Text goes into the
		// field retrievers. Name variants are read only under name-variants, and the institution
		// id comes from the affiliation-id attribute of institution-profile.
		new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
			.addAttributeRetriever("xmlns:ait", null)
			.addAttributeRetriever("xmlns:ce", null)
			.addAttributeRetriever("xmlns:cto", null)
			.addAttributeRetriever("xmlns:dc", null)
			.addAttributeRetriever("xmlns:prism", null)
			.addAttributeRetriever("xmlns:xocs", null)
			.addAttributeRetriever("xmlns:xoe", null)
			.addNodeRetriever("coredata", null)
			.addNodeRetriever("affiliation-name", this.affiliationName)
			.addNodeRetriever("name-variants", new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>().addNodeRetriever("name-variant", this.l_nameVariants))
			.addNodeRetriever("address", this.address)
			.addNodeRetriever("city", this.city)
			.addNodeRetriever("country", this.country)
			.addNodeRetriever("institution-profile", new XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt>()
				.addAttributeRetriever("affiliation-id", this.institutionAFID)
				.addNodeRetriever("status", null)
				.addNodeRetriever("date-created", null)
				.addNodeRetriever("preferred-name", null)
				.addNodeRetriever("sort-name", null)
				.addNodeRetriever("name-variant", null)
				.addNodeRetriever("address", null)
				.addNodeRetriever("org-type", null)
				.addNodeRetriever("org-domain", null)
				.addNodeRetriever("org-URL", null)
				)
			.retrieve(node, ctx)
			;
		
	}
	
	public String getName(){ return this.affiliationName.getText(); }
	public String getCountry(){ return this.country.getText(); }
	
	public static ExtRDB.ExtRDBColumn extrdb_c_afid = new ExtRDB.ExtRDBColumn("afid", Scopus.afidHandler);
	public static PgRDB.Column extrdb_c_content = new PgRDB.Column("content");
	
	/**
	 * Holds the full XML document for each affiliation id.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_xml = new ExtRDB.ExtRDBTable("scopus_affiliation_xml", extrdb_c_afid.notNull(), extrdb_c_content);
	
	public static PgRDB.Column extrdb_c_name = new PgRDB.Column("name");
	public static PgRDB.Column extrdb_c_country = new PgRDB.Column("country");
	/**
	 * Holds the parsed name and country; country gets its own non-unique index.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_affiliation = new ExtRDB.ExtRDBTable("scopus_affiliation", extrdb_c_afid.notNull(), extrdb_c_name, extrdb_c_country);
	
	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew){
		if(extrdb_t_xml.create(cluster, renew)){
			extrdb_t_xml.setReplicaIdentity(extrdb_t_xml.createIndex(extrdb_c_afid, true));
		}
		if(extrdb_t_affiliation.create(cluster, renew)){
			extrdb_t_affiliation.setReplicaIdentity(extrdb_t_affiliation.createIndex(extrdb_c_afid, true));
			extrdb_t_affiliation.createIndex(extrdb_c_country, false);
		}
	}
	
	/**
	 * Returns without writing when the id is invalid or its document does not resolve; a
	 * lastModified of zero falls back to the document timestamp.
	 */
	public static void extrdbUpdate(UTLFId utlfid, long lastModified){
		Scopus.ScopusAfId id = new Scopus.ScopusAfId(utlfid);
		if(!Logistics.isValid(id)) return;
		
		Affiliation affiliation = id.resolveAndCreateUTLFHandler(null);
		if(affiliation == null) return;
		if(lastModified == 0) lastModified = affiliation.getUTLFTimestamp();
		
		// The local id at position 1 is the afid key used for both tables.
		String afid = id.getLocalId(1);
		
		ArrayList<PgRDB.Value> cvs = new ArrayList<>();
		String content = affiliation.getUTLFDataAsString(IOUtility.CS_UTF8);
		cvs.add(extrdb_c_afid.createValue(afid));
		// The XML row is written even when the content is empty; it then carries only the afid.
		if(TextUtility.textIsValid(content)) cvs.add(extrdb_c_content.createValue(content));
		extrdb_t_xml.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_afid.eq(afid)), cvs);
		
		ArrayList<PgRDB.Value> cvs1 = new ArrayList<>();
		// When the document is not available, cvs1 stays empty, and that empty list is still
		// passed to deleteAndInsert for this afid.
		if(affiliation.isAvailable()){
			String s;
			cvs1.add(extrdb_c_afid.createValue(afid));
			if(TextUtility.textIsValid(s=affiliation.getName())) cvs1.add(extrdb_c_name.createValue(s));
			if(TextUtility.textIsValid(s=affiliation.getCountry())) cvs1.add(extrdb_c_country.createValue(s));
		}
		extrdb_t_affiliation.deleteAndInsert(lastModified, new PgRDB.Where(extrdb_c_afid.eq(afid)), cvs1);
	}
	/**
	 * Removes the rows for this afid from both tables, matched by key alone.
	 */
	public static void extrdbDelete(UTLFId utlfid, long lastModified){
		Scopus.ScopusAfId id = new Scopus.ScopusAfId(utlfid);
		if(!Logistics.isValid(id)) return;
		
		String afid = id.getLocalId(1);
		extrdb_t_xml.delete(new PgRDB.Where(extrdb_c_afid.eq(afid)));
		extrdb_t_affiliation.delete(new PgRDB.Where(extrdb_c_afid.eq(afid)));
	}
	public static void extrdbFlush(){
		extrdb_t_xml.flush();
		extrdb_t_affiliation.flush();
	}
	/**
	 * Passes the same cutoff to both tables.
	 */
	public static void extrdbSweep(long before){
		extrdb_t_xml.sweep(before);
		extrdb_t_affiliation.sweep(before);
	}
}
