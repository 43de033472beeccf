/*
 * Registers the student-affairs identifier handlers, all bound to one system ID. They cover
 * student and staff numbers; the history, change, result and GPA records keyed by the same student
 * number; and admission, TOEIC, TOEFL, timetable, lecture and subject ids. The student and staff
 * handlers read the number from local part 1 of a UTLF id and rebuild it under a related handler,
 * so one number yields its book, history or other record ids. StudentCode and StaffCode wrap ids
 * built through the static idHandler_Student and idHandler_Staff fields. checkStudentCode tests a
 * ten-digit number's check digit, apart from the handler's plain pattern test.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics.*;
import jp.ac.ixteria.db.logistics.sa.StaffBook;
import jp.ac.ixteria.db.logistics.sa.StudentBook;
import jp.ac.ixteria.db.logistics.sa.Subject;
import jp.ac.ixteria.db.utlf.UTLFId;

/***********************************************
 * 学務情報System
 ***********************************************/
public class SA {
	/**
	 * Passed as the system ID to every handler declared in this class.
	 */
	public final static String UTLF_SystemID = "SA.jim.tokushima-u.ac.jp";

	/********************************************************
	 * 学務/学籍番号
	 ********************************************************/
	public static boolean checkStudentCode(CharSequence code){
		//10桁の数字
		if( TextUtility.textIsValid(code) &&
				code.length() == 10 && TextUtility.textIsDigit(code)){
			//チェックディジット
			int[] cps = code.codePoints().map(cp -> cp - '0').toArray();
			// The loop below indexes ten entries, so this guards against a code-point count that
			// differs from the char length checked above.
			if(cps.length != 10){ return false; }

			// s is a running prefix sum and sum adds up those prefixes, so digit i (for i below 9)
			// is counted 9-i times. For "1234567890" that gives
			// 1*9+2*8+3*7+4*6+5*5+6*4+7*3+8*2+9*1 = 165.
			int s = 0;
			int sum = 0;
			for(int i = 0; i < 9; ++i){
				s += cps[i];
				sum += s;
			}
			// The last digit is added once with weight 1; 165+0 = 165, and 165 % 11 = 0, so
			// "1234567890" passes.
			sum += cps[9];
			sum %= 11;
			// Both remainder 0 and remainder 1 are accepted.
			return sum == 0 || sum == 1;
		}
		return false;
	}
	//
	public static class StudentCodeHandler<U extends UTLFHandler> extends IdHandler<U> implements Serializable {
		/**
		 * Exactly ten ASCII digits, with no check-digit test; checkStudentCode does that
		 * separately.
		 */
		private final static String STUDENTCODE_PATTERN = "^[\\d]{10}$";
		public StudentCodeHandler(String n, String id, int f, String t, IdCreator<U> idCreator, UTLFHandlerCreator<U> sCreator){
			super(n,id,f,t,false,idCreator,sCreator);
		}
		public StudentCodeHandler(String n, String id, int f, String t, UTLFHandlerCreator<U> sCreator){
			// Delegates with a null id creator; the history, change, result and GPA handlers are
			// built this way.
			this(n,id,f,t,null,sCreator);
		}
		public StudentCode createStudentCode(UTLFId id){
			// Parses the UTLF id with idHandler_Student and rebuilds a StudentCode from its local
			// part 1.
			return new StudentCode(idHandler_Student.createId(id).getLocalId(1));
		}
		public String getStudentNumber(UTLFId id){
			return getLocalId(id,1);
		}
		/**
		 * These methods read the student number from the given id and build a matching id under
		 * another handler, so every record id shares one student number.
		 */
		public Id<StudentBook> createBookId(UTLFId id){
			return StudentBook.idHandler.createId(getStudentNumber(id));
		}
		public Id<DefaultUTLFHandler> createHistoryId(UTLFId id){
			return idHandler_StudentHistory.createId(getStudentNumber(id));
		}
		public Id<DefaultUTLFHandler> createChangeId(UTLFId id){
			return idHandler_StudentChange.createId(getStudentNumber(id));
		}
		public Id<DefaultUTLFHandler> createResultId(UTLFId id){
			return idHandler_StudentResult.createId(getStudentNumber(id));
		}
		public Id<DefaultUTLFHandler> createGPAId(UTLFId id){
			return idHandler_StudentGPA.createId(getStudentNumber(id));
		}
		//
		private static Pattern studentCode_pattern = Pattern.compile(STUDENTCODE_PATTERN);
		/**
		 * Normalises the text before it is checked against the ten-digit pattern.
		 */
		@Override public String modifyIDText(String id){ return TextUtility.textToOneWord(id); }
		@Override public boolean checkIDText(String id){
			if(!TextUtility.textIsValid(id)) return false;
			Matcher matcher;
			return (matcher=studentCode_pattern.matcher(id))!=null && matcher.matches();
		}
	}
	//
	public static StudentCodeHandler<DefaultUTLFHandler> idHandler_Student
		= new StudentCodeHandler<>("学務/学生",UTLF_SystemID,1,"SID=$1",StudentCode::new,DefaultUTLFHandler::new);
		
	/********************************************************
	 * 学務/学生ID
	 ********************************************************/
	public static class StudentCode extends Id<Logistics.DefaultUTLFHandler> implements Serializable{
		/**
		 * Both constructors bind the id to idHandler_Student, which is what makes the cast in
		 * getIdHandler hold.
		 */
		public StudentCode(String code){ super(idHandler_Student.createId(code),idHandler_Student); }
		public StudentCode(UTLFId utlfId){ super(utlfId,idHandler_Student); }
		public static <U extends UTLFHandler> StudentCode create(Id<U> id){
			// An existing StudentCode is returned as is; any other Id is rebuilt from its local
			// part 1.
			if(id instanceof StudentCode){ return (StudentCode)id; }
			return new StudentCode(id.getLocalId(1));
		}
		@Override
		public StudentCodeHandler<DefaultUTLFHandler> getIdHandler(){ return (StudentCodeHandler<DefaultUTLFHandler>)idhdr; }
		/**
		 * Builds the student book id for the same number under StudentBook's handler.
		 */
		public Id<StudentBook> createBookId(){ return this.adoptBy(StudentBook.idHandler); }
	}
	/********************************************************
	 * 学務/学生履歴
	 ********************************************************/
	public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentHistory
		= new StudentCodeHandler<>("学務/学生履歴",UTLF_SystemID,1,"Form=History/SID=$1",null,DefaultUTLFHandler::new);
	/********************************************************
	 * 学務/学生異動
	 ********************************************************/
	public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentChange
		= new StudentCodeHandler<>("学務/学生異動",UTLF_SystemID,1,"Form=Change/SID=$1",null,DefaultUTLFHandler::new);
	/********************************************************
	 * 学務/学生成績
	 ********************************************************/
	public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentResult
		= new StudentCodeHandler<>("学務/学生成績",UTLF_SystemID,1,"Form=Result/SID=$1",null,DefaultUTLFHandler::new);
	/********************************************************
	 * 学務/学生GPA
	 ********************************************************/
	public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentGPA
		= new StudentCodeHandler<>("学務/学生GPA",UTLF_SystemID,1,"Form=GPA/SID=$1",null,DefaultUTLFHandler::new);
		
	/********************************************************
	 * 学務/入試ID
	 ********************************************************/
	public static DefaultIdHandler idHandler_AdmissionID
		= new DefaultIdHandler("学務/入試",UTLF_SystemID,1,"AdmissionID=$1",false);
	/********************************************************
	 * 学務/TOEIC
	 ********************************************************/
	public static DefaultIdHandler idHandler_TOEIC
		= new DefaultIdHandler("学務/TOEIC",UTLF_SystemID,1,"TOE=TOEIC/ID=$1",false);
	/********************************************************
	 * 学務/TOEFL
	 ********************************************************/
	public static DefaultIdHandler idHandler_TOEFL
		= new DefaultIdHandler("学務/TOEFL",UTLF_SystemID,1,"TOE=TOEFL/ID=$1",false);

	//----------
	// 教員
	//----------

	public static class StaffCodeHandler<U extends UTLFHandler> extends IdHandler<U> implements Serializable {
		public StaffCodeHandler(String n, String id, int f, String t, IdCreator<U> idCreator, UTLFHandlerCreator<U> sCreator){
			// Like the student handler, always passes false to the base constructor.
			super(n,id,f,t,false,idCreator,sCreator);
		}
		public StaffCodeHandler(String n, String id, int f, String t, UTLFHandlerCreator<U> sCreator){
			this(n,id,f,t,null,sCreator);
		}
		public String getStaffNumber(UTLFId id){
			return getLocalId(id,1);
		}
		public Id<StaffBook> createBookId(UTLFId id){
			return StaffBook.idHandler.createId(getStaffNumber(id));
		}
		public StaffCode createStaffCode(UTLFId id){
			// Parses the id with idHandler_Staff and rebuilds a StaffCode from its local part 1.
			return new StaffCode(idHandler_Staff.createId(id).getLocalId(1));
		}
	}
	//
	public final static StaffCodeHandler<DefaultUTLFHandler> idHandler_Staff
		= new StaffCodeHandler<>("学務/教員",UTLF_SystemID,1,"StaffID=$1",StaffCode::new,DefaultUTLFHandler::new);

	/********************************************************
	 * 学務/教員ID
	 ********************************************************/
	public static class StaffCode extends Id<Logistics.DefaultUTLFHandler> implements Serializable{
		public StaffCode(String code){ super(idHandler_Staff.createId(code),idHandler_Staff); }
		public StaffCode(UTLFId utlfId){ super(utlfId,idHandler_Staff); }
		/**
		 * An existing StaffCode is returned unchanged; any other Id is rebuilt from its local part
		 * 1.
		 */
		public static <U extends UTLFHandler> StaffCode create(Id<U> id){
			if(id instanceof StaffCode){ return (StaffCode)id; }
			return new StaffCode(id.getLocalId(1));
		}
		/**
		 * The cast holds because both constructors pass idHandler_Staff.
		 */
		@Override
		public StaffCodeHandler<DefaultUTLFHandler> getIdHandler(){ return (StaffCodeHandler<DefaultUTLFHandler>)idhdr; }
		public Id<StaffBook> createBookId(){ return this.adoptBy(StaffBook.idHandler); }
	}

	//----------
	// 学部時間割
	//----------

	public static DefaultIdHandler idHandler_Timetable
	= new DefaultIdHandler("学部/時間割",UTLF_SystemID,1,"Timetable=$1",false);
	public static DefaultIdHandler idHandler_Lecture
	= new DefaultIdHandler("学部/講義",UTLF_SystemID,1,"Lecture=$1",false);
	//
	public static class SubjectIdHandler extends IdHandler<Subject> implements Serializable{
		/**
		 * Takes no arguments, so every instance has the same name, template and Subject handler
		 * creator, and no id creator.
		 */
		public SubjectIdHandler(){
			super("学部/科目",UTLF_SystemID,1,"Subject=$1",false,null,Subject::new);
		}
	}
	
}
