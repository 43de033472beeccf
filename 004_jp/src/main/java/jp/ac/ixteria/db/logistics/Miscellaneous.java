/*
 * Sets up identifier handlers for outside catalogue sources, each a DefaultIdHandler built from a
 * name, a system identifier, the number 1, a template and false. NlmId wraps id text as a
 * DefaultId tied to the NLM handler.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;

import jp.ac.ixteria.db.logistics.Logistics.DefaultId;
import jp.ac.ixteria.db.logistics.Logistics.DefaultIdHandler;

/**
 * その他図書
 */
public class Miscellaneous
{
	//NLM UniqueId
	public static class NlmId extends DefaultId implements Serializable
	{
		/**
		 * The NLM handler first turns the raw text into an id, and DefaultId then stores that id
		 * with the same handler.
		 */
		public NlmId(String id)
		{
			super(idHandler_NlmId.createId(id), idHandler_NlmId);
		}
	}
	public final static String			UTLF_SystemID_NLM = "NLM.nih.gov";
	public static DefaultIdHandler		idHandler_NlmId = new DefaultIdHandler("PubMed/NlmId",UTLF_SystemID_NLM,1,"NlmId=$1", false);

	//CrossRef
	public final static String			UTLF_SystemID_CrossRef = "CrossRef.org";
	public static DefaultIdHandler		idHandler_CrossRef_ISSN = new DefaultIdHandler("CrossRef/ISSN",UTLF_SystemID_CrossRef,1,"ISSN=$1", false);

	//Wiley
	public final static String			UTLF_SystemID_Wiley = "Wiley.com";
	/**
	 * This is the only handler here that also gets a regular expression; its group takes all text
	 * after "DOI=", so "DOI=10.1000/x" yields "10.1000/x".
	 */
	public static DefaultIdHandler		idHandler_Wiley_DOI = new DefaultIdHandler("Wiley/DOI",UTLF_SystemID_Wiley,1,"DOI=$1", "DOI=(.*)", false);

	//IEEE Xplore
	public final static String			UTLF_SystemID_IEEE = "IEEE.org";
	public static DefaultIdHandler		idHandler_IEEE_punumber = new DefaultIdHandler("IEEE/punumber",UTLF_SystemID_IEEE,1,"punumber=$1", false);

	//JAMAS
	public final static String			UTLF_SystemID_JAMAS = "JAMAS.or.jp";
	public static DefaultIdHandler		idHandler_JAMAS_magazine_code = new DefaultIdHandler("JAMAS/収載誌コード",UTLF_SystemID_JAMAS,1,"収載誌コード=$1", false);

	//J-STAGE
	public final static String			UTLF_SystemID_JSTAGE = "JSTAGE.jst.go.jp";
	public static DefaultIdHandler		idHandler_JSTAGE_resource_code = new DefaultIdHandler("JSTAGE/資料コード",UTLF_SystemID_JSTAGE,1,"資料コード=$1", false);
}
