package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.pubmed.ExtRDBTables;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * PubMed (NCBI/NLM) の文献ID(PMID)
 */
public class PubMed {
	public static final String UTLF_SystemID = "PubMed.ncbi.nlm.nih.gov";

	/**
	 * PubMed(NCBI)のサーバ証明書を検証するルート証明書のリスト.
	 * NCBIの証明書は一般の認証局によるため、実行環境(JRE)が信頼するルート証明書をそのまま使う.
	 * 呼び出し毎に新しいリストを返す.
	 */
	public static List<String> getRootCertificates() {
		ArrayList<String> certs = new ArrayList<>();
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JRE's default trust store.
			tmf.init((KeyStore)null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (!(tm instanceof X509TrustManager)) continue;
				for (X509Certificate cert : ((X509TrustManager)tm).getAcceptedIssuers()) {
					// Each certificate is DER-encoded and written as MIME Base64, which breaks
					// lines at 76 characters.
					certs.add(Base64.getMimeEncoder().encodeToString(cert.getEncoded()));
				}
			}
		} catch (Exception ex) {
			// On failure, the certificates gathered so far are still returned, possibly none.
			ex.printStackTrace(System.err);
		}
		return certs;
	}

	public static class ArticleIdHandler<U extends Logistics.UTLFHandler> extends Logistics.IdHandler<U> implements Serializable {
		public ArticleIdHandler(String name, String pat, boolean encode, Logistics.IdCreator<U> idCreator, Logistics.UTLFHandlerCreator<U> uhCreator) {
			// The name gets the prefix "PubMed/", so "PMID" becomes "PubMed/PMID".
			super("PubMed/"+name,UTLF_SystemID,1,pat,encode,idCreator,uhCreator);
		}
		public ArticleIdHandler(String name, String pat, boolean encode, Logistics.UTLFHandlerCreator<U> uhCreator) { this(name,pat,encode,null,uhCreator); }

		/**
		 * One or more ASCII digits and nothing else, so an empty id never matches.
		 */
		private static Pattern pmid_pattern = Pattern.compile("^[\\d]+$");
		final static String PMID_URL_PATTERN = "https://www.ncbi.nlm.nih.gov/pubmed/$pmid$";

		@Override
		public String modifyIDText(String id) {
			// remove "PMID:" and the PubMed page URL
			if (! TextUtility.textIsValid(id)) {
				// Invalid text becomes an empty string, which the digit pattern rejects.
				id = "";
			} else {
				// The URL prefixes come before "PMID", so a page URL is removed whole. Each prefix
				// is tried once, first with ":" and then without it, so "PMID:123" gives "123".
				for (String pre: new String[] {"https://www.ncbi.nlm.nih.gov/pubmed/", "http://www.ncbi.nlm.nih.gov/pubmed/", "PMID", "pmid"}) {
					if (id.startsWith(pre+":")) {
						id = id.substring(pre.length()+1);
					}
					if (id.startsWith(pre)) {
						id = id.substring(pre.length());
					}
				}
				id = TextUtility.textToOneWord(id);
			}
			return id;
		}

		@Override
		public boolean checkIDText(String id) {
			if (! TextUtility.textIsValid(id)) return false;
			return pmid_pattern.matcher(id).matches();
		}

		@Override
		public URL createURL(UTLFId id) {
			try {
				if (! isHandlerOf(id)) return null;
				// Local id 1 must be all digits before it is put into the URL; otherwise null is
				// returned.
				if (! checkIDText(getLocalId(id,1))) return null;
				return new URL(PMID_URL_PATTERN.replace("$pmid$", getLocalId(id,1)));
			} catch (MalformedURLException ex) {
				ex.printStackTrace(System.err);
				return null;
			}
		}
	}

	public static class PMID extends Logistics.Id<Logistics.DefaultUTLFHandler> implements Serializable {

		public PMID(String pmid) {
			super(pmidHandler.createId(pmid),pmidHandler);
		}

		public PMID(UTLFId utlfId) {
			super(utlfId,pmidHandler);
		}

		/**
		 * Both constructors pass pmidHandler, which is an ArticleIdHandler.
		 */
		@Override
		public ArticleIdHandler<Logistics.DefaultUTLFHandler> getIdHandler() { return (ArticleIdHandler<Logistics.DefaultUTLFHandler>)idhdr; }
	}

	public final static ArticleIdHandler<Logistics.DefaultUTLFHandler> pmidHandler = new ArticleIdHandler<>("PMID", "PMID=$1", false, PMID::new, Logistics.DefaultUTLFHandler::new);

	/**
	 * efetch(XML)の内容. 外部RDBクラスタにあればそこから取り出す.
	 */
	public static ArticleIdHandler<Logistics.DefaultUTLFHandler> idHandler_API_PMID_XML = new ArticleIdHandler<Logistics.DefaultUTLFHandler>(
			"API/PMID/XML", "Form=XML/PMID=$1", true, null, Logistics.DefaultUTLFHandler::new) {
		@Override
		public UTLF extrdbRetrieveContent(Logistics.Id<Logistics.DefaultUTLFHandler> id) {
			// Looks the row up by the PMID built from local id 1, and returns it as
			// application/xml.
			return ExtRDB.extrdbRetrieveContentAsEncapsulatedUTLF(
					id, id.getLocalId(1),
					ExtRDBTables.extrdb_t_xml, ExtRDBTables.extrdb_c_content,
					ExtRDBTables.extrdb_c_pmid.eq(pmidHandler.createId(id.getLocalId(1))),
					"application/xml", "public");
		}
	};

}
