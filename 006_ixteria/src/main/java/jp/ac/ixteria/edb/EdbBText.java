/*
 * Holds an English and a Japanese string and renders them through EdbXML helpers as english and
 * japanese elements, enclosed in a node whose name the caller passes as en.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.TextUtility;

public class EdbBText
{
    String english = "";
    String japanese = "";
    
    public EdbBText(String en, String ja){
        english = en;
        japanese = ja;
    }
    
    StringBuilder getXMLString(String en, int mode){
        StringBuilder xml = new StringBuilder();
        xml.append(EdbXML.makeStringElement("english", mode, english));
        xml.append(EdbXML.makeStringElement("japanese", mode, japanese));
        return EdbXML.makeEncloseNode(en, mode, xml);
    }

    /**
     * True only when neither text passes TextUtility's validity test.
     */
    boolean isEmpty(){
    	if(TextUtility.textIsValid(english)) return false;
    	if(TextUtility.textIsValid(japanese)) return false;
    	return true;
    }
}
