/*
 * Defines the CiNii system ID, id handlers for NAID, CRID and NCID identifiers, and NAID and CRID
 * id classes bound to shared static handlers. Each handler normalizes raw text with modifyIDText,
 * validates it with checkIDText, and turns a matching UTLFId into a lookup URL with createURL. The
 * RDF+XML handlers take the same local ids with encoding on and no id creator, and the CRID one
 * also fetches stored XML content from the external RDB. getRootCertificates hands out the
 * embedded certificate text.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.cinii.ExtRDBTables;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

public class CiNii {
	public static final String UTLF_SystemID = "CiNii.nii.ac.jp";
	
	private static final String ROOT_CERTIFICATE =
			"MIIDdzCCAl+gAwIBAgIBADANBgkqhkiG9w0BAQsFADBdMQswCQYDVQQGEwJKUDEl\n"
					+ "MCMGA1UEChMcU0VDT00gVHJ1c3QgU3lzdGVtcyBDTy4sTFRELjEnMCUGA1UECxMe\n"
					+ "U2VjdXJpdHkgQ29tbXVuaWNhdGlvbiBSb290Q0EyMB4XDTA5MDUyOTA1MDAzOVoX\n"
					+ "DTI5MDUyOTA1MDAzOVowXTELMAkGA1UEBhMCSlAxJTAjBgNVBAoTHFNFQ09NIFRy\n"
					+ "dXN0IFN5c3RlbXMgQ08uLExURC4xJzAlBgNVBAsTHlNlY3VyaXR5IENvbW11bmlj\n"
					+ "YXRpb24gUm9vdENBMjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANAV\n"
					+ "OVKxUrO6xVmCxF1SrjpDZYBLx/KWvNs2l9amZIyoXvDjChz335c9S672XewhtUGr\n"
					+ "zbl+dp+++T42NKA7wfYxEUV0kz1XgMX5iZnK5atq1LXaQZAQwdbWQonCv/Q4EpVM\n"
					+ "VAX3NuRFg3sUZdbcDE3R3n4MqzvEFb46VqZab3ZpUql6ucjrappdUtAtCms1FgkQ\n"
					+ "hNBqyjoGADdH5H5XTz+L62e4iKrFvlNVspHEfbmwhRkGeC7bYRr6hfVKkaHnFtWO\n"
					+ "ojnflLhwHyg/i/xAXmODPIMqGplrz95Zajv8bxbXH/1KEOtOghY6rCcMU/Gt1SSw\n"
					+ "awNQwS08Ft1ENCcadfsCAwEAAaNCMEAwHQYDVR0OBBYEFAqFqXdlBZh8QIH4D5cs\n"
					+ "OPEK7DzPMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3\n"
					+ "DQEBCwUAA4IBAQBMOqNErLlFsceTfsgLCkLfZOoc7llsCLqJX2rKSpWeeo8HxdpF\n"
					+ "coJxDjrSzG+ntKEju/Ykn8sX/oymzsLS28yN/HH8AynBbF0zX2S2ZTuJbxh2ePXc\n"
					+ "okgfGT+Ok+vx+hfuzU7jBBJV1uXk3fs+BXziHV7Gp7yXT2g69ekuCkO2r1dcYmh8\n"
					+ "t/2jioSgrGK+KwmHNPBqAbubKVY8/gA3zyNs8U6qtnRGEmyR7jTV7JqR50S+kDFy\n"
					+ "1UkC9gLl9B/rfNmWVan/7Ir5mUf/NVoCqgTLiluHcSmRvaS0eg29mvVXIwAHIRc/\n"
					+ "SjnRBUkLp7Y3gaVdjKozXoEofKd9J+sAro03\n";
	
	/**
	 * Builds a fresh list on each call, so a caller may change it without affecting other callers.
	 */
	public static List<String> getRootCertificates() {
		ArrayList<String> certs = new ArrayList<>();
		certs.add(ROOT_CERTIFICATE);
		return certs;
	}

	/**
	 * Prefixes the handler name with CiNii/ and fixes the system ID and a single local id part for
	 * every article handler.
	 */
	public static class ArticleIdHandler<U extends Logistics.UTLFHandler> extends Logistics.IdHandler<U> implements Serializable {
		public ArticleIdHandler(String name, String pat, boolean encode, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
			super("CiNii/"+name,UTLF_SystemID,1,pat,encode,idCreator,uhCreator);
		}
		
	}
	public static class NAIDHandler<U extends Logistics.UTLFHandler> extends ArticleIdHandler<U> implements Serializable {

		public NAIDHandler(String name, String pat, boolean encode, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
			super(name,pat,encode,idCreator,uhCreator);
		}
		
		private static Pattern naid_pattern = Pattern.compile("^[\\d]+$");
		final static String NAID_URL_PATTERN = "https://ci.nii.ac.jp/naid/$naid$/";
		private static final int NAID_MINLEN = 11;
		private static final int NAID_MAXLEN = 14;

		@Override
		public String modifyIDText(String id) {
			// remove "NAID:" pattern
			if (! TextUtility.textIsValid(id)) {
				id = "";
			} else {
				// Each pass strips a prefix with and without a colon, first in the given case and
				// then in lower case. So NAID:110001234567, naid110001234567 and
				// NAIDnaid110001234567 all reduce to 110001234567, while invalid input becomes
				// empty.
				for (String pre: new String[] {"NAID", "naid"}) {
					if (id.startsWith(pre+":")) {
						id = id.replaceAll("^" + pre + ":", "");
					}
					if (id.startsWith(pre)) {
						id = id.replaceAll("^" + pre + "", "");
					}
					pre = pre.toLowerCase();
					if (id.startsWith(pre+":")) {
						id = id.replaceAll("^" + pre + ":", "");
					}
					if (id.startsWith(pre)) {
						id = id.replaceAll("^" + pre + "", "");
					}
				}
				id = TextUtility.textToOneWord(id);
			}
			return id;
		}

		@Override
		public boolean checkIDText(String id) {
			if (! TextUtility.textIsValid(id)) return false;
			// Accepts only 11 to 14 characters, all digits: 12345678901 passes, while a 10-digit
			// or 15-digit value fails.
			if (id.length() < NAID_MINLEN) return false;
			if (id.length() > NAID_MAXLEN) return false;
			Matcher matcher;
			return (matcher = naid_pattern.matcher(id)) != null && matcher.matches();
		}
		
		@Override
		public URL createURL(UTLFId id) {
			try {
				// Returns null for ids owned by another handler or whose first local part fails
				// checkIDText; otherwise the digits replace $naid$ in the URL pattern.
				if (! isHandlerOf(id)) return null;
				if (! checkIDText(getLocalId(id,1))) return null;
				return new URL(NAID_URL_PATTERN.replace("$naid$", getLocalId(id,1)));
			} catch (MalformedURLException ex) {
				ex.printStackTrace(System.err);
				return null;
			}
		}
	}
	public static class CRIDHandler<U extends Logistics.UTLFHandler> extends ArticleIdHandler<U> implements Serializable {

		public CRIDHandler(String name, String pat, boolean encode, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
			super(name,pat,encode,idCreator,uhCreator);
		}
		
		private static Pattern crid_pattern = Pattern.compile("^[\\d]+$");
		final static String CRID_URL_PATTERN = "https://cir.nii.ac.jp/crid/$crid$/";
		private static final int CRID_MINLEN = 19;

		@Override
		public String modifyIDText(String id) {
			// remove "CRID:" pattern
			if (! TextUtility.textIsValid(id)) {
				id = "";
			} else {
				// Strips CRID or crid prefixes, with or without a colon, the same way the NAID
				// handler does.
				for (String pre: new String[] {"CRID", "crid"}) {
					if (id.startsWith(pre+":")) {
						id = id.replaceAll("^" + pre + ":", "");
					}
					if (id.startsWith(pre)) {
						id = id.replaceAll("^" + pre + "", "");
					}
					pre = pre.toLowerCase();
					if (id.startsWith(pre+":")) {
						id = id.replaceAll("^" + pre + ":", "");
					}
					if (id.startsWith(pre)) {
						id = id.replaceAll("^" + pre + "", "");
					}
				}
				id = TextUtility.textToOneWord(id);
			}
			return id;
		}

		@Override
		public boolean checkIDText(String id) {
			if (! TextUtility.textIsValid(id)) return false;
			// Needs at least 19 characters, all digits, with no upper bound, unlike the NAID
			// range.
			if (id.length() < CRID_MINLEN) return false;
			Matcher matcher;
			return (matcher = crid_pattern.matcher(id)) != null && matcher.matches();
		}
		
		@Override
		public URL createURL(UTLFId id) {
			try {
				// Same flow as the NAID variant: a foreign id or a failing first local part yields
				// null, and a valid CRID fills $crid$.
				if (! isHandlerOf(id)) return null;
				if (! checkIDText(getLocalId(id,1))) return null;
				return new URL(CRID_URL_PATTERN.replace("$crid$", getLocalId(id,1)));
			} catch (MalformedURLException ex) {
				ex.printStackTrace(System.err);
				return null;
			}
		}
	}

	/**
	 * Plain handler for one-part NCID ids written as NCID=$1, left unencoded.
	 */
	public static final Logistics.DefaultIdHandler idHandler_NCID = new Logistics.DefaultIdHandler(
			"CINii/NCID",UTLF_SystemID,1,
			"NCID=$1",false);

	public static class CRID extends Logistics.Id<Logistics.DefaultUTLFHandler> implements Serializable {

		public CRID(String crid) {
			super(cridHandler.createId(crid),cridHandler);
		}

		public CRID(UTLFId utlfId) {
			super(utlfId,cridHandler);
		}

		/**
		 * Reuses an existing CRID; any other id is rebuilt from its first local part through
		 * cridHandler.
		 */
		public static <U extends Logistics.UTLFHandler> CRID create(Logistics.Id<U> id) {
			if (id instanceof CRID) return (CRID)id;
			return new CRID(id.getLocalId(1));
		}

		@Override
		public CRIDHandler<Logistics.DefaultUTLFHandler> getIdHandler() { return (CRIDHandler<Logistics.DefaultUTLFHandler>)idhdr; }

		/**
		 * Carries the same local ids over to idHandler_API_CRID_RDFXML, the handler whose override
		 * fetches the stored XML.
		 */
		public Logistics.Id<Logistics.DefaultUTLFHandler> createRDFXMLId() {
			return idHandler_API_CRID_RDFXML.createId(getLocalIds());
		}
	}
	
	public static class NAID extends Logistics.Id<Logistics.DefaultUTLFHandler> implements Serializable {

		public NAID(String naid) {
			super(naidHandler.createId(naid),naidHandler);
		}

		public NAID(UTLFId utlfId) {
			super(utlfId,naidHandler);
		}

		/**
		 * Reuses an existing NAID or rebuilds one from the first local part via naidHandler.
		 */
		public static <U extends Logistics.UTLFHandler> NAID create(Logistics.Id<U> id) {
			if (id instanceof NAID) return (NAID)id;
			return new NAID(id.getLocalId(1));
		}

		@Override
		public NAIDHandler<Logistics.DefaultUTLFHandler> getIdHandler() { return (NAIDHandler<Logistics.DefaultUTLFHandler>)idhdr; }

		/**
		 * Maps the same local ids onto idHandler_API_NAID_RDFXML.
		 */
		public Logistics.Id<Logistics.DefaultUTLFHandler> createRDFXMLId() {
			return idHandler_API_NAID_RDFXML.createId(getLocalIds());
		}
	}
	
	/**
	 * The CRID::new and NAID::new creators link each handler to its id class; the id classes'
	 * constructors in turn read these fields.
	 */
	public final static CRIDHandler<Logistics.DefaultUTLFHandler> cridHandler = new CRIDHandler<>("CRID", "CRID=$1", false, CRID::new, Logistics.DefaultUTLFHandler::new);
	public final static NAIDHandler<Logistics.DefaultUTLFHandler> naidHandler = new NAIDHandler<>("NAID", "NAID=$1", false, NAID::new, Logistics.DefaultUTLFHandler::new);

	/**
	 * Encodes the local id and has no id creator; the Form=RDF+XML segment precedes the NAID in
	 * the pattern.
	 */
	public static NAIDHandler<Logistics.DefaultUTLFHandler> idHandler_API_NAID_RDFXML = new NAIDHandler<>(
			"API/NAID/RDF+XML", "Form=RDF+XML/NAID=$1", true, null, Logistics.DefaultUTLFHandler::new);

	public static CRIDHandler<Logistics.DefaultUTLFHandler> idHandler_API_CRID_RDFXML = new CRIDHandler<Logistics.DefaultUTLFHandler>(
			"API/CRID/RDF+XML", "Form=RDF+XML/CRID=$1", true, null, Logistics.DefaultUTLFHandler::new) {
		@Override
		public UTLF extrdbRetrieveContent(Logistics.Id<Logistics.DefaultUTLFHandler> id) {
			return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(
					id, id.getLocalId(1),
					ExtRDBTables.extrdb_t_xml, ExtRDBTables.extrdb_c_content,
					ExtRDBTables.extrdb_c_crid.eq(cridHandler.createId(id.getLocalId(1))),
					"application/xml", "public");
		}
	};

}
