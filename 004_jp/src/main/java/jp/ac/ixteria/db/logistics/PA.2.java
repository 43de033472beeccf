package jp.ac.ixteria.db.logistics;

import java.io.Serializable;

import jp.ac.ixteria.db.logistics.pa.Personnel;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * PA (Personnel Affairs) data in Logistics system for the exporting RDB.
 */
public class PA {
	
	///////////////////////////////////////////////////////////////////////////
	//	SystemId
	public static final String UTLF_SystemID = "PA.jim.tokushima-u.ac.jp";

	/**
	 * Single-field handler whose local id has the form "Form=History/PID=<number>".
	 */
	public static final PersonnelCodeHandler<Logistics.DefaultUTLFHandler> idHandler_History
		= new PersonnelCodeHandler<Logistics.DefaultUTLFHandler>(
				"人事/履歴",
				UTLF_SystemID,
				1,
				"Form=History/PID=$1",
				Logistics.DefaultUTLFHandler::new
			);

	///////////////////////////////////////////////////////////////////////////
	public static class PersonnelCodeHandler<U extends Logistics.UTLFHandler> extends Logistics.IdHandlerSpi<PersonnelCodeHandler,U> implements Serializable {
		public PersonnelCodeHandler(String n,String id,int f,String t,Logistics.UTLFHandlerCreator<U> aCreator) {
			super(n,id,f,t,false,aCreator);
		}
		public String getPersonnelNumber(UTLFId id) {
			// The first captured field is the personnel number.
			return getLocalId(id,1);
		}
		public Logistics.Id<PersonnelCodeHandler> createPersonnelId(UTLFId id) {
			// These methods take the fields matched by this handler and rebuild the id under
			// another handler's template. They give null if the field count is different.
			return Personnel.idHandler.createId( getLocalId(id) );
		}
		public Logistics.Id<PersonnelCodeHandler> createBookId(UTLFId id) {
			return PersonnelBook.idHandler.createId( getLocalId(id) );
		}
		public Logistics.Id<PersonnelCodeHandler> createHistoryId(UTLFId id) {
			return idHandler_History.createId( getLocalId(id) );
		}
	}
	
}
