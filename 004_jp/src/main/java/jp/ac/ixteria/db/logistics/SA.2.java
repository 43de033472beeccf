package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics.DefaultIdHandler;
import jp.ac.ixteria.db.logistics.Logistics.DefaultUTLFHandler;
import jp.ac.ixteria.db.logistics.Logistics.Id;
import jp.ac.ixteria.db.logistics.Logistics.IdHandlerSpi;
import jp.ac.ixteria.db.logistics.Logistics.UTLFHandler;
import jp.ac.ixteria.db.logistics.Logistics.UTLFHandlerCreator;
import jp.ac.ixteria.db.logistics.sa.StaffBook;
import jp.ac.ixteria.db.logistics.sa.StudentBook;
import jp.ac.ixteria.db.logistics.sa.Subject;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * 学務関連の ID ハンドラ
 *
 *
 */
public class SA {

    /** SA が管轄するID のUTLF システムID */
    public static final String UTLF_SystemID = "SA.jim.tokushima-u.ac.jp";

    /**
     * Accepts exactly ten digits whose weighted check sum leaves remainder 0 or 1 modulo 11.
     */
    public static boolean checkStudentCode(CharSequence code){
        if(!TextUtility.textIsValid(code)||code.length()!=10||!TextUtility.textIsDigit(code))
            return false;
        // Digits are converted by code point so that a surrogate pair cannot split into two
        // values; the length is checked again against the code point count.
        int cps[]=code.codePoints().map((i)->(i-'0')).toArray();
        if(cps.length!=10)
            return false;
        // s is the running prefix sum and sum adds every prefix, so digit i (0 to 8) counts 9-i
        // times and the last digit counts once. For 0000000001 the total is 1, and 1 % 11 = 1 is
        // accepted.
        int s=0,sum=0;
        for(int i=0;i<10-1;i++){
            s+=cps[i];
            sum+=s;
        }
        sum+=cps[10-1];
        sum%=11;
        return sum==0||sum==1;
    }
                
    /**
     * 学生・学籍番号 ID ハンドラ
     */
    public static class StudentCodeHandler<U extends UTLFHandler>
        extends IdHandlerSpi<StudentCodeHandler,U>
        implements Serializable{

        /**
         * Pattern check on ten ASCII or Unicode digits; unlike checkStudentCode, it does not
         * verify the check sum.
         */
        private static final String STUDENTCODE_PATTERN="^[\\d]{10}$";

        public StudentCodeHandler(String n,String id,int f,String t,UTLFHandlerCreator<U> sCreator){
            super(n,id,f,t,false,sCreator);
        }

        public String getStudentNumber(UTLFId id){
            return getLocalId(id,1);
        }

        /**
         * 学籍番号から学籍簿ID を生成
         * @param id
         * @return 
         */
        public Id<StudentCodeHandler> createBookId(UTLFId id){
            // Every create method takes the same local ID (part 1) of the given ID and rebuilds it
            // under another handler, so the student number stays the key across all student
            // records.
            return StudentBook.idHandler.createId(getStudentNumber(id));
        }
        
        /**
         * 学籍番号から修学履歴ID を生成
         * @param id
         * @return 
         */
        public Id<StudentCodeHandler> createHistoryId(UTLFId id){
            return idHandler_StudentHistory.createId(getStudentNumber(id));
        }
        
        /**
         * 学籍番号から異動情報ID を生成
         * @param id
         * @return 
         */
        public Id<StudentCodeHandler> createChangeId(UTLFId id){
            return idHandler_StudentChange.createId(getStudentNumber(id));
        }
        
        /**
         * 学籍番号から成績情報ID を生成
         * @param id
         * @return 
         */
        public Id<StudentCodeHandler> createResultId(UTLFId id){
            return idHandler_StudentResult.createId(getStudentNumber(id));
        }
        
        /**
         * 学籍番号からGPA情報ID を生成
         * @param id
         * @return 
         */
        public Id<StudentCodeHandler> createGPAId(UTLFId id){
            return idHandler_StudentGPA.createId(getStudentNumber(id));
        }
        
        private static Pattern studentCode_pattern=Pattern.compile(STUDENTCODE_PATTERN);

        @Override
        public String modifyIDText(String id){
            // The ID text is reduced to a single word before checkIDText sees it.
            return TextUtility.textToOneWord(id);
        }

        @Override
        public boolean checkIDText(String id){
            
            if(!TextUtility.textIsValid(id)) return false;
            Matcher m;
            // Pattern.matcher never returns null, so in practice only the match result decides.
            if((m=studentCode_pattern.matcher(id))!=null && m.matches()) return true;

            return false;
        }
    }
    

    /**
     * 学生・修学履歴 ID ハンドラ
     */
    public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentHistory=
            new StudentCodeHandler<>("学務/学生履歴",UTLF_SystemID,1,"Form=History/SID=$1",DefaultUTLFHandler::new);

    /**
     * 学生・異動情報 ID ハンドラ
     */
    public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentChange=
            new StudentCodeHandler<>("学務/学生異動",UTLF_SystemID,1,"Form=Change/SID=$1",DefaultUTLFHandler::new);

    /**
     * 学生・成績情報 ID ハンドラ
     */
    public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentResult=
            new StudentCodeHandler<>("学務/学生成績",UTLF_SystemID,1,"Form=Result/SID=$1",DefaultUTLFHandler::new);

    /**
     * 学生・累積成績値(GPA) 情報 ID ハンドラ
     */
    public static StudentCodeHandler<DefaultUTLFHandler> idHandler_StudentGPA=
            new StudentCodeHandler<>("学務/学生GPA",UTLF_SystemID,1,"Form=GPA/SID=$1",DefaultUTLFHandler::new);

    /**
     * 入学試験ID ハンドラ
     */
    public static DefaultIdHandler idHandler_AdmissionID=
            new DefaultIdHandler("学務/入試",UTLF_SystemID,1,"AdmissionID=$1",false);

    /**
     * toeic 受験ID ハンドラ
     */
    public static DefaultIdHandler idHandler_TOEIC=
            new DefaultIdHandler("学務/TOEIC",UTLF_SystemID,1,"TOE=TOEIC/ID=$1",false);

    /**
     * toefl 受験ID ハンドラ
     */
    public static DefaultIdHandler idHandler_TOEFL=
            new DefaultIdHandler("学務/TOEFL",UTLF_SystemID,1,"TOE=TOEFL/ID=$1",false);


    /**
     * 教員・教員番号 ID ハンドラ
     */
    public static class StaffCodeHandler<U extends UTLFHandler>
        extends IdHandlerSpi<StaffCodeHandler,U>
        implements Serializable{

        public StaffCodeHandler(String n,String id,int f,String t,UTLFHandlerCreator<U> sCreator){
            super(n,id,f,t,false,sCreator);
        }

        public String getStaffNumber(UTLFId id){
            return getLocalId(id,1);
        }

        /**
         * 教員番号から教員簿ID を生成する
         * @param id
         * @return 
         */
        public Id<StaffCodeHandler> createBookId(UTLFId id){
            return StaffBook.idHandler.createId(getStaffNumber(id));
        }
    }

    /**
     * 時間割ID ハンドラ
     */
    public static DefaultIdHandler idHandler_Timetable=
            new DefaultIdHandler("学部/時間割",UTLF_SystemID,1,"Timetable=$1",false);

    /**
     * 講義コード ハンドラ
     */
    public static DefaultIdHandler idHandler_Lecture=new DefaultIdHandler("学部/講義",UTLF_SystemID,1,"Lecture=$1",false);

    /**
     * 科目コード ハンドラ
     */
    public static class SubjectIdHandler
        extends IdHandlerSpi<SubjectIdHandler,Subject>
        implements Serializable{

        public SubjectIdHandler(){
            super("学部/科目",UTLF_SystemID,1,"Subject=$1",false,Subject::new);
        }

        
    }
    
}
