/*
 * Holds static ID handlers for JCR journals and categories, both under one system ID.
 */
package jp.ac.ixteria.db.logistics;

public class JCR {

	public static final String UTLF_SystemID="JCR.isiknowledge.com";

	/**
	 * Unlike the category handler, this one also takes a Journal=(.*) pattern.
	 */
	public static Logistics.DefaultIdHandler idHandler_Journal=new Logistics.DefaultIdHandler("JCR/Journal",UTLF_SystemID,1,"Journal=$1","Journal=(.*)",false);

	public static Logistics.DefaultIdHandler idHandler_Category=new Logistics.DefaultIdHandler("JCR/Category",UTLF_SystemID,1,"Category=$1",false);

}
