/*
 * Classifies a datum as a student in two ways: by holding at least one valid code under
 * @.studentcode, or by carrying a valid affiliate EID together with a title EID found in one of
 * several fixed lists. The lists are static, built once when the class loads from the integer
 * constants below. Every title-based check passes a different list to datumIsTitledStudent, which
 * holds the shared logic.
 */
package jp.ac.ixteria.edb.tuple;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbTC;

public class Student {
	private static final int EID_BACHELOR_STUDENT=10054;
	private static final int EID_BACHELOR_STUDENT2=230058;
	private static final int EID_MASTER_STUDENT=10055;
	private static final int EID_MASTER_STUDENT2=227917;
	private static final int EID_DOCTOR_STUDENT=10056;
	private static final int EID_DOCTOR_STUDENT2=227918;
	private static final int EID_RESEARCH_STUDENT=10057;

	/**
	 * Union of every constant below; membership is tested with List.contains, so a match depends
	 * on EdbEID equality rather than object identity.
	 */
	private static List<EdbEID> l_student_titles=Arrays.asList(new EdbEID(EID_BACHELOR_STUDENT),new EdbEID(EID_BACHELOR_STUDENT2),
															   new EdbEID(EID_MASTER_STUDENT),new EdbEID(EID_MASTER_STUDENT2),
															   new EdbEID(EID_DOCTOR_STUDENT),new EdbEID(EID_DOCTOR_STUDENT2),
															   new EdbEID(EID_RESEARCH_STUDENT));
	private static List<EdbEID> l_bachelor_student_titles=Arrays.asList(new EdbEID(EID_BACHELOR_STUDENT),new EdbEID(EID_BACHELOR_STUDENT2));
	private static List<EdbEID> l_master_student_titles=Arrays.asList(new EdbEID(EID_MASTER_STUDENT),new EdbEID(EID_MASTER_STUDENT2));
	private static List<EdbEID> l_doctor_student_titles=Arrays.asList(new EdbEID(EID_DOCTOR_STUDENT),new EdbEID(EID_DOCTOR_STUDENT2));
	/**
	 * The master and doctor lists combined, so a datum that matches either of them also matches
	 * here.
	 */
	private static List<EdbEID> l_graduate_school_student_titles=Arrays.asList(new EdbEID(EID_MASTER_STUDENT),new EdbEID(EID_MASTER_STUDENT2),new EdbEID(EID_DOCTOR_STUDENT),new EdbEID(EID_DOCTOR_STUDENT2));
	private static List<EdbEID> l_research_student_titles=Arrays.asList(new EdbEID(EID_RESEARCH_STUDENT));


	/** 
	 * 学生か？（有効な学籍番号を持つか）
	 */
	static public boolean datumIsStudent(EdbDatum datum) {
		if (datum==null) { return false; }
		// Any one valid code is enough; an empty or absent @.studentcode gives no iterations, and
		// the method returns false.
		for (EdbDatum studentcode:datum.iterable("@.studentcode")) {
			if (studentcode.EnglishIsValid()) { return true; }
		}
		return false;
	}

	private static boolean datumIsTitledStudent(EdbDatum datum,Collection<EdbEID> titles) {
		if (datum==null) { return false; }
		// A datum with no valid affiliate EID is rejected before its title is read, whatever that
		// title is.
		if (!EdbTC.getFirstValidEID(datum.seek("@.affiliate")).isValid()) { return false; }
		// Only the single EID returned by getFirstValidEID is compared against the list.
		EdbEID title=EdbTC.getFirstValidEID(datum.seek("@.title"));
		if (!title.isValid()) { return false; }
		return titles.contains(title);
	}
	static private boolean datumIsBachelorStudent(EdbDatum datum) { return datumIsTitledStudent(datum,l_bachelor_student_titles); }
	static private boolean datumIsMasterStudent(EdbDatum datum) { return datumIsTitledStudent(datum,l_master_student_titles); }
	static private boolean datumIsDoctorStudent(EdbDatum datum) { return datumIsTitledStudent(datum,l_doctor_student_titles); }
	static private boolean datumIsGraduateSchoolStudent(EdbDatum datum) { return datumIsTitledStudent(datum,l_graduate_school_student_titles); }
	static private boolean datumIsResearchStudent(EdbDatum datum) { return datumIsTitledStudent(datum,l_research_student_titles); }
}
