/*
 * Wraps an E-RAD researcher id as a Logistics.Id bound to one shared RIDHandler. Constructors
 * either build the UTLF id from raw text through that handler or take an existing UTLF id. create
 * returns an ERAD as is and otherwise rebuilds one from local id 1.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;

import jp.ac.ixteria.db.logistics.erad.RID;
import jp.ac.ixteria.db.utlf.UTLFId;

public class ERAD extends Logistics.Id<RID> implements Serializable {

	public static class RIDHandler extends Logistics.IdHandler<RID> implements Serializable {
		public RIDHandler() {
			super("ERAD/RID",ERAD.UTLF_SystemID,1,"RID=$1",false,ERAD::new,RID::new);
		}
		public String getResearcherNumber(UTLFId id) {
			return getLocalId(id,1);
		}
	}
	/**
	 * The handler constructor reads UTLF_SystemID, a compile-time constant, so it is set even
	 * though it is declared further down.
	 */
	public static final RIDHandler eradHandler=new RIDHandler();

	public ERAD(String id) {
		super(eradHandler.createId(id),eradHandler);
	}
	public ERAD(UTLFId utlfId) {
		super(utlfId,eradHandler);
	}

	public static <U extends RID> ERAD create(Logistics.Id<U> id) {
		if (id instanceof ERAD) return (ERAD)id;
		// Any other Id is copied by taking its first local id as the researcher number.
		return new ERAD(id.getLocalId(1));
	}
	
	@Override
	public RIDHandler getIdHandler() {
		// The cast holds because both constructors pass eradHandler.
		return (RIDHandler)idhdr;
	}

	public static final String UTLF_SystemID="E-RAD.go.jp";
}
