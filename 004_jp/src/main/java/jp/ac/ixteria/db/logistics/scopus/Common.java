/*
 * Loads one stored record, given as a UTLF or a UDict, whose UData holds either JSON or XML text,
 * and prepares it for subclasses to read. JSON content is kept unread in contentReader, and any
 * other content is parsed into rootElement. The nested retriever classes bind element attributes,
 * child nodes or element text to typed fields, so one walk over an XML element fills an object
 * tree of authors, names, affiliations, subject areas, terms, languages and ISSNs.
 */
package jp.ac.ixteria.db.logistics.scopus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UData;
import jp.ac.ixteria.db.utlf.content.UDict;

public class Common extends Logistics.UTLFHandler implements Serializable {
	// Scopus affiliation ids regarded as the own organization
	public static final Set<String> s_MyOrganizationIds=
			new HashSet<>(Arrays.asList("60009852","60024488","60092112","60163017"));

	public static class SCOPUS_Text extends XMLUtility.XMLTextRetriever<XMLUtility.XMLRetrCtxt> implements Comparable<SCOPUS_Text>,Serializable {
		@Override
		public int compareTo(SCOPUS_Text other) {
			String mt=getText();
			String ot=other.getText();
			// Identical references, including two null texts, compare as equal. Otherwise a null
			// text sorts before any non-null text, so lists of these can be ordered without null
			// checks.
			if(mt==ot) return 0;
			if(ot==null) return 1;
			if(mt==null) return -1;
			return mt.compareTo(ot);
		}
	}

	public static class SCOPUS_Integer extends XMLUtility.XMLIntegerRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Integer() {
			super(0);
		}
	}

	public static class SCOPUS_Real extends XMLUtility.XMLRealRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Real() {
			super(0.0);
		}
	}

	/**
	 * Set only for non-JSON data that parsed and whose root name passed the desireRN check.
	 */
	protected XMLUtility.XMLElement rootElement;
	/**
	 * Set only when the data type is exactly "application/json". It is left unread so a subclass
	 * can parse it.
	 */
	protected java.io.StringReader contentReader;
	/**
	 * This is false for JSON records even though contentReader is set, because it only looks at
	 * the XML root.
	 */
	public boolean isAvailable() { return rootElement!=null; }

	public Common(UTLF u,PrintWriter log) {
		// Delegates with null for both the start prefix and the root-name filter.
		this(u,null,null,log);
	}
	public Common(UTLF u,String desireStart,String desireRN,PrintWriter log) {
		super(u,log);
		// A null record leaves both fields null, so isAvailable() is false.
		if(u==null) return;
		log=Logistics.validateLogger(log);
		UData data=getUTLFData();
		if(data==null) {
			log.println("scopus.Common: no UData : ID="+u.getID());
			return;
		}
		// The bytes are decoded as UTF-8 whatever the declared data type.
		String dataContent=new String(data.getData(),IOUtility.CS_UTF8);
		if(!TextUtility.textIsValid(dataContent)) return;
		// This prefix test runs before any parsing. For example, with desireStart "<x" and content
		// starting with "{", the constructor returns with nothing set.
		if(TextUtility.textIsValid(desireStart)&&!dataContent.startsWith(desireStart)) return;
		java.io.StringReader sr=new java.io.StringReader(dataContent);
		// Only the exact type string "application/json" takes the JSON route. Every other type is
		// parsed as XML using the shared Logistics.dtdCache.
		switch(data.getDataType()) {
		case "application/json":
			contentReader=sr;
			break;
		default:
			rootElement=XMLUtility.xmlParse(
					XMLUtility.xmlCreateBuilder(true,true,false,Logistics.dtdCache),
					sr);
			if(rootElement==null) return;
			// If the root element has a different name, the parse is discarded, so isAvailable()
			// reports false.
			if(TextUtility.textIsValid(desireRN)&&!desireRN.equals(rootElement.name())) rootElement=null;
			break;
		}
	}

	/**
	 * Does the same work as the UTLF constructor, but takes the UData from the dict's node at the
	 * empty path. A missing UData returns without logging.
	 */
	public Common(UDict d,String desireStart,String desireRN,PrintWriter log) {
		super(d,log);
		if(d==null) return;
		log=Logistics.validateLogger(log);
		UData data=d.getNodeObject(UData.class,"");
		if(data==null) {
			return;
		}
		String dataContent=new String(data.getData(),IOUtility.CS_UTF8);
		if(!TextUtility.textIsValid(dataContent)) return;
		if(TextUtility.textIsValid(desireStart)&&!dataContent.startsWith(desireStart)) return;
		java.io.StringReader sr=new java.io.StringReader(dataContent);
		switch(data.getDataType()) {
		case "application/json":
			contentReader=sr;
			break;
		default:
			rootElement=XMLUtility.xmlParse(
					XMLUtility.xmlCreateBuilder(true,true,false,Logistics.dtdCache),
					sr);
			if(rootElement==null) return;
			if(TextUtility.textIsValid(desireRN)&&!desireRN.equals(rootElement.name())) rootElement=null;
			break;
		}
	}

	public static class SCOPUS_Affiliation extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text
				afid=new SCOPUS_Text(),
				name=new SCOPUS_Text(),
				city=new SCOPUS_Text(),
				country=new SCOPUS_Text();
		public SCOPUS_Affiliation() {
			addAttributeRetriever("id",afid);
			addIgnoreAttributes("href");
			// <ns1:affilname>
			addNodeRetriever("affilname",name);
			// <ns1:affiliation-city>
			addNodeRetriever("affiliation-city",city);
			// <ns1:affiliation-country>
			addNodeRetriever("affiliation-country",country);
		}
	}

	public static class SCOPUS_PersonName extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text
				initials=new SCOPUS_Text(),
				indexedName=new SCOPUS_Text(),
				surname=new SCOPUS_Text(),
				givenName=new SCOPUS_Text(),
				alias=new SCOPUS_Text();
		public SCOPUS_PersonName() {
			addNodeRetriever("ce:initials",initials);
			addNodeRetriever("ce:indexed-name",indexedName);
			addNodeRetriever("ce:surname",surname);
			addNodeRetriever("ce:given-name",givenName);
			addNodeRetriever("ce:alias",alias);
		}
		/**
		 * Builds "surname given-name", or "surname initials" when there is no given name, and
		 * collapses it to one line. If that is empty it falls back to the indexed name, then to
		 * "". For example, surname "Sato" with only initials "T." gives "Sato T.".
		 */
		public String getName() {
			StringBuilder sb=new StringBuilder();
			if(surname.hasValidText()) sb.append(surname.getText());
			if(givenName.hasValidText()) sb.append(" "+givenName.getText());
			else if(initials.hasValidText()) sb.append(" "+initials.getText());
			String name=TextUtility.textToOneLine(sb);
			if(TextUtility.textIsValid(name)) return name;
			if(indexedName.hasValidText()) return indexedName.getText();
			return "";
		}
	}

	/**
	 * The name elements are read straight from the author element through the inherited
	 * retrievers. A separate preferred-name child fills preferred, which has the same structure.
	 */
	public static class SCOPUS_Author extends SCOPUS_PersonName implements Serializable {
		public SCOPUS_Integer seq=new SCOPUS_Integer();
		public SCOPUS_Text
				auid=new SCOPUS_Text(),
				orcid=new SCOPUS_Text(),
				type=new SCOPUS_Text();
		public SCOPUS_Text
				suffix=new SCOPUS_Text(),
				altName=new SCOPUS_Text(),
				degrees=new SCOPUS_Text();
		public SCOPUS_PersonName preferred=new SCOPUS_PersonName();
		public SCOPUS_Text url=new SCOPUS_Text();
		/**
		 * Each affiliation child creates a new SCOPUS_Affiliation through the constructor
		 * reference and adds it to this list.
		 */
		protected XMLUtility.XMLListRetriever<SCOPUS_Affiliation,XMLUtility.XMLRetrCtxt> l_affiliations=
				new XMLUtility.XMLListRetriever<>(SCOPUS_Affiliation::new);
		/**
		 * No retriever in this constructor binds this field, so it stays null unless other code
		 * sets it.
		 */
		public String correspondence=null;
		public SCOPUS_Author() {
			addAttributeRetriever("seq",seq);
			addAttributeRetriever("auid",auid);
			addAttributeRetriever("orcid",orcid);
			// These attributes are registered with no target, so their values are not kept.
			addAttributeRetriever("date-locked",null);
			addAttributeRetriever("author-instance-id",null);
			addAttributeRetriever("type",type);
			// <ns1:ce:suffix>
			addNodeRetriever("ce:suffix",suffix);
			// <ns1:ce:alt-name>
			addNodeRetriever("ce:alt-name",altName);
			// <ns1:ce:degrees>
			addNodeRetriever("ce:degrees",degrees);
			// <ns1:preferred-name>
			addNodeRetriever("preferred-name",preferred);
			// <ns1:author-url>
			addNodeRetriever("author-url",url);
			// <ns1:affiliation> *
			addNodeRetriever("affiliation",l_affiliations);
		}
	}

	public static class SCOPUS_SubjectArea extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text
				code=new SCOPUS_Text(),
				abbrev=new SCOPUS_Text(),
				name=new SCOPUS_Text();
		public SCOPUS_SubjectArea() {
			addAttributeRetriever("code",code);
			addAttributeRetriever("abbrev",abbrev);
			// The element's own text becomes name, while code and abbrev come from its attributes.
			setTextRetriever(name);
		}
	}

	public static class SCOPUS_MainTerm extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text
				term=new SCOPUS_Text();
		public SCOPUS_MainTerm() {
			// Only the element text is kept. The weight and candidate attributes are not stored.
			addIgnoreAttributes("weight","candidate");
			setTextRetriever(term);
		}
	}

	public static class SCOPUS_Language extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text
				language=new SCOPUS_Text();
		public SCOPUS_Language() {
			addAttributeRetriever("xml:lang",language);
		}
	}

	public static class SCOPUS_ISSN extends XMLUtility.XMLUniversalRetriever<XMLUtility.XMLRetrCtxt> implements Serializable {
		public SCOPUS_Text
				type=new SCOPUS_Text(),
				issn=new SCOPUS_Text();
		public SCOPUS_ISSN() {
			addAttributeRetriever("type",type);
			// The type attribute and the element text are stored as separate fields.
			setTextRetriever(issn);
		}
	}
}
