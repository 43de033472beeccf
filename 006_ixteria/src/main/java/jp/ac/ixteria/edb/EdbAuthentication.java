/*
 * Maps a level string onto nested access checks: odin passes isOdin, isStaff and isUser; staff
 * passes isStaff and isUser; user passes only isUser; none, any other text and text that
 * TextUtility rejects pass nothing.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.TextUtility;

public class EdbAuthentication
{
    static public final String LEVEL_NONE = "none";
    static public final String LEVEL_USER = "user";
    static public final String LEVEL_STAFF = "staff";
    static public final String LEVEL_ODIN = "odin";

    /**
     * Validity is tested with TextUtility before equals, and the match is exact, so a level such
     * as User or " user" fails.
     */
    static public final boolean isUser(String level) {
        if(!TextUtility.textIsValid(level))
            return false;
        if(level.equals(LEVEL_USER))
            return true;
        if(level.equals(LEVEL_STAFF))
            return true;
        if(level.equals(LEVEL_ODIN))
            return true;
        return false;
    }
    
    static public final boolean isStaff(String level) {
        if(!TextUtility.textIsValid(level))
            return false;
        if(level.equals(LEVEL_STAFF))
            return true;
        if(level.equals(LEVEL_ODIN))
            return true;
        return false;
    }
    
    static public final boolean isOdin(String level) {
        if(!TextUtility.textIsValid(level))
            return false;
        if(level.equals(LEVEL_ODIN))
            return true;
        return false;
    }
}
