/*
 * Handles staff identifiers of the personnel system. PersonnelCodeHandler reads the staff number
 * from a UTLFId and reissues the same local ids under the personnel, personnel-book and history
 * handlers. PersonnelCode is an Id always bound to idHandler_Personnel. Both handlers share one
 * system identifier and differ only in template and creator, so a history id carries the same
 * number as the staff id it came from.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;

import jp.ac.ixteria.db.logistics.Logistics.DefaultUTLFHandler;
import jp.ac.ixteria.db.logistics.Logistics.Id;
import jp.ac.ixteria.db.logistics.Logistics.IdCreator;
import jp.ac.ixteria.db.logistics.Logistics.IdHandler;
import jp.ac.ixteria.db.logistics.Logistics.UTLFHandler;
import jp.ac.ixteria.db.logistics.Logistics.UTLFHandlerCreator;
import jp.ac.ixteria.db.logistics.pa.Personnel;
import jp.ac.ixteria.db.logistics.pa.PersonnelBook;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * 人事システム
 */
public class PA
{
	public final static String UTLF_SystemID = "PA.jim.tokushima-u.ac.jp";
	
	public static class PersonnelCodeHandler<U extends UTLFHandler> extends IdHandler<U> implements Serializable
	{
		public PersonnelCodeHandler(String n, String id, int f, String t, IdCreator<U> idCreator, UTLFHandlerCreator<U> aCreator) {super(n,id,f,t,false, idCreator, aCreator);}
		/**
		 * This form passes a null IdCreator, as idHandler_History does.
		 */
		public PersonnelCodeHandler(String n, String id, int f, String t, UTLFHandlerCreator<U> aCreator) {this(n,id,f,t,null,aCreator);}
		/**
		 * The staff number is local id 1, the same value that createPersonnelCode wraps.
		 */
		public String getPersonnelNumber(UTLFId id) {return getLocalId(id,1);}
		public Id<Personnel> createPersonnelId(UTLFId id) {return Personnel.idHandler.createId(getLocalIds(id));}
		public Id<PersonnelBook> createBookId(UTLFId id) {return PersonnelBook.idHandler.createId(getLocalIds(id));}
		public Id<DefaultUTLFHandler> createHistoryId(UTLFId id) {return idHandler_History.createId(getLocalIds(id));}
		public PersonnelCode createPersonnelCode(UTLFId id) {return new PersonnelCode(getLocalId(id,1));}
	}
	
	public static class PersonnelCode extends Id<DefaultUTLFHandler> implements Serializable
	{
		public PersonnelCode(String pin) {super(idHandler_Personnel.createId(pin),idHandler_Personnel);}
		public PersonnelCode(UTLFId id){super(id,idHandler_Personnel);}
		/**
		 * A PersonnelCode argument is returned as is, so no new object is made. Any other Id is
		 * rebuilt from its first local id under idHandler_Personnel.
		 */
		public static <U extends UTLFHandler> PersonnelCode create(Id<U> id)
		{
			if(id instanceof PersonnelCode) return (PersonnelCode)id;
			else return new PersonnelCode(id.getLocalId(1));
		}
		@Override public PersonnelCodeHandler<DefaultUTLFHandler> getIdHandler() {return (PersonnelCodeHandler<DefaultUTLFHandler>)idhdr;}
		/**
		 * Book ids are made through adoptBy, while history ids copy all local ids into
		 * idHandler_History.
		 */
		public Id<PersonnelBook> createBookId() {return adoptBy(PersonnelBook.idHandler);}
		public Id<DefaultUTLFHandler> createHistoryId() {return idHandler_History.createId(getLocalIds());}
	}
	public final static PersonnelCodeHandler<DefaultUTLFHandler> idHandler_Personnel = new PersonnelCodeHandler<>("人事/職員",UTLF_SystemID,1,"PID=$1",PersonnelCode::new, DefaultUTLFHandler::new);
	/**
	 * Unlike idHandler_Personnel, which builds PersonnelCode objects, this handler gets no
	 * IdCreator.
	 */
	public final static PersonnelCodeHandler<DefaultUTLFHandler> idHandler_History = new PersonnelCodeHandler<>("人事/履歴",UTLF_SystemID,1,"Form=History/PID=$1", null, DefaultUTLFHandler::new);
}
