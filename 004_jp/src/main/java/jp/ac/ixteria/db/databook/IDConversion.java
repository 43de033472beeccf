/*
 * Loads a UTLF dictionary into two static maps and answers lookups from them. Each alias text maps
 * to the key of the entry that lists it. Each NIAD value in an entry's NIAD-alias list maps to
 * that entry's NIAD text. loadTable must run before the lookups, which otherwise find empty maps,
 * and further loads add to the same maps.
 */
package jp.ac.ixteria.db.databook;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

public class IDConversion {
	static HashMap<String, String> ht_id_conversion = new HashMap<>();
	static HashMap<String, String> ht_niadid_conversion = new HashMap<>();

	public static void loadTable(File file) {
		try {
			UTLF u = new UTLF(file);
			UDict dict = u.getContentDict();
			for (String kn : dict.getKeySet()) {
				for (UString uo : dict.getNodeObjectList(UString.class, new UPath(kn, "alias"))) {
					String n = uo.getText();
					// A repeated alias is only reported; the later entry's key replaces the
					// earlier one.
					if (ht_id_conversion.get(n) != null) {
						System.err.println("loadIDConversionTable: ht_id_conversion : duplicate : " + n);
					}
					ht_id_conversion.put(n, kn);
				}
				// Defaults to empty, so the NIAD aliases of an entry without a NIAD map to the
				// empty string.
				String niad = dict.getText(new UPath(kn, "NIAD"), "");
				for (UDict uo : dict.getObjectList(UDict.class, new UPath(kn, "NIAD-alias"))) {
					String id = uo.asDict().getText("NIAD", "");
					if (TextUtility.textIsValid(id)) {
						if (ht_niadid_conversion.get(id) != null) {
							System.err.println("loadIDConversionTable: ht_niadid_conversion : duplicate : " + id);
						}
						ht_niadid_conversion.put(id, niad);
					}
				}
			}
		} catch (UTLFException ex) {
			System.err.println(ex);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}
	public static String organizationConversion(String name) {
		String n = ht_id_conversion.get(name);
		// An alias mapped to an empty key marks a void name and yields null; unknown names come
		// back unchanged.
		if ("".equals(n)) return null;
		else if (n != null) return n;
		else return name;
	}
	public static boolean organizationIsVoid(String name) {
		if (! ht_id_conversion.containsKey(name)) return false;
		String n = ht_id_conversion.get(name);
		if ("".equals(n)) return true;
		else return false;
	}
	public static String niadConversion(String niad) {
		return ht_niadid_conversion.get(niad);
	}
}
