/*
 * Holds the AIT system ID and a handler that builds UID objects from one-part ids written as
 * UID=$1, without encoding.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;

import jp.ac.ixteria.db.logistics.ait.UID;

public class AIT {
	public static final String UTLF_SystemID = "AIT.tokushima-u.ac.jp";
	public static class UIDHandler extends Logistics.IdHandler<UID> implements Serializable {
		public UIDHandler() {
			super("AIT/UID",UTLF_SystemID,1,"UID=$1",false,null,UID::new);
		}
	}
}
