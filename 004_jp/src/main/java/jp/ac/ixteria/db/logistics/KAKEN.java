/*
 * Defines KAKEN UTLF IDs for a configuration and six Master= entries, plus a static handler for
 * grant-award XML IDs.
 */
package jp.ac.ixteria.db.logistics;

import jp.ac.ixteria.db.utlf.UTLFId;

public class KAKEN {

	public static final String UTLF_SystemID="KAKEN.nii.ac.jp";

	/**
	 * These IDs are instance fields, so each KAKEN object builds its own copies, while the handler
	 * below is static.
	 */
	public UTLFId ID_Configuration	    =new UTLFId("Configuration",    UTLF_SystemID);
	public UTLFId ID_Master_category    =new UTLFId("Master=category",	UTLF_SystemID);
	public UTLFId ID_Master_field	    =new UTLFId("Master=field",     UTLF_SystemID);
	public UTLFId ID_Master_institution =new UTLFId("Master=institution",UTLF_SystemID);
	public UTLFId ID_Master_label	    =new UTLFId("Master=label",     UTLF_SystemID);
	public UTLFId ID_Master_section	    =new UTLFId("Master=section",   UTLF_SystemID);
	public UTLFId ID_Master_code	    =new UTLFId("Master=code",	    UTLF_SystemID);

	/**
	 * Unlike the ISBN and JCR handlers, this one passes true as its last argument.
	 */
	public static Logistics.DefaultIdHandler idHandler_API_GrantAwards_XML=new Logistics.DefaultIdHandler("KAKEN/API/GrantAwards/XML",UTLF_SystemID,1,"Form=GrantAwards/XML/RID=$1",true);

}
