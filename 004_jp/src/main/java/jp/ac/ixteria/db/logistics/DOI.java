/*
 * Represents DOI identifiers as one-part UTLF ids under the DOI.org system. Its handler strips
 * common prefixes, validates with TextUtility.textIsDOI, builds resolver URLs and lowercases ids
 * when standardizing. The constructors and create all route through the shared static doiHandler.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLFId;

public class DOI extends Logistics.Id<Logistics.DefaultUTLFHandler> implements Serializable {
	public static final String UTLF_SystemID = "DOI.org";
	public static class IDHandler extends Logistics.IdHandler<Logistics.DefaultUTLFHandler> implements Serializable {
		public IDHandler(Logistics.IdCreator<Logistics.DefaultUTLFHandler> idCreator) {
			super("DOI/ID",UTLF_SystemID,1,"DOI=$1",true,idCreator,Logistics.DefaultUTLFHandler::new);
		}
		final static String DOI_URL_PATTERN = "https://doi.org/$doi$";
		
		private String modifyDOIText(String doi) {
			if (! TextUtility.textIsValid(doi)) {
				doi = "";
			} else {
				for (String pre: new String[] {"DOI","doi","http://dx.doi.org/","http://doi.org/","https://dx.doi.org/","https://doi.org/"}) {
					if (doi.startsWith(pre+":")) {
						doi = doi.replaceAll("^" + pre + ":", "");
					}
					if (doi.startsWith(pre)) {
						doi = doi.replaceAll("^" + pre + "", "");
					}
					pre = pre.toLowerCase();
					if (doi.startsWith(pre+":")) {
						doi = doi.replaceAll("^" + pre + ":", "");
					}
					if (doi.startsWith(pre)) {
						doi = doi.replaceAll("^" + pre + "", "");
					}
				}
				doi = TextUtility.textToOneWord(doi);
			}
			return doi;
		}
		@Override
		public String modifyIDText(String doi) {
			return modifyDOIText(doi);
		}
		@Override
		public boolean checkIDText(String doi) {
			return TextUtility.textIsDOI(doi);
		}
		@Override
		public URL createURL(UTLFId id) {
			try {
				if (! isHandlerOf(id)) return null;
				String doi = getLocalId(id,1);
				if (! TextUtility.textIsValid(doi)) return null;
				// escape the suffix after the first "/"
				int idx = doi.indexOf("/");
				if (idx >= 0) {
					doi = doi.substring(0,idx) + "/" + TextUtility.textURLEncode(doi.substring(idx+1));
				}
				// create URL
				return new URL(DOI_URL_PATTERN.replace("$doi$", doi));
			} catch (MalformedURLException ex) {
				ex.printStackTrace(System.err);
				return null;
			}
		}

		@Override
		public Logistics.Id<Logistics.DefaultUTLFHandler> standardize(Logistics.Id<Logistics.DefaultUTLFHandler> id) {
			// Lowercases the local id, so 10.1000/ABC and 10.1000/abc standardize to the same id;
			// foreign or empty ids are returned as given.
			if (isHandlerOf(id)) {
				String lid = getLocalId(id,1);
				if (TextUtility.textIsValid(lid)) {
					return createId(lid.toLowerCase());
				}
			}
			return id;
		}

	}
	public static final IDHandler doiHandler = new IDHandler(DOI::new);

	public DOI(String id) {
		super(doiHandler.createId(id),doiHandler);
	}

	public DOI(UTLFId utlfId) {
		super(utlfId,doiHandler);
	}

	/**
	 * Reuses an existing DOI or rebuilds one from the first local part via doiHandler.
	 */
	public static <U extends Logistics.UTLFHandler> DOI create(Logistics.Id<U> id) {
		if (id instanceof DOI) return (DOI)id;
		return new DOI(id.getLocalId(1));
	}

	@Override
	public DOI.IDHandler getIdHandler() { return (DOI.IDHandler)idhdr; }
}
