/*
 * Holds one static ID handler for ISBN.org, using template ISBN=$1.
 */
package jp.ac.ixteria.db.logistics;

public class ISBN {

	public static final String UTLF_SystemID="ISBN.org";

	public static Logistics.DefaultIdHandler idHandler_ID=new Logistics.DefaultIdHandler("ISBN/ID",UTLF_SystemID,1,"ISBN=$1",false);

}
