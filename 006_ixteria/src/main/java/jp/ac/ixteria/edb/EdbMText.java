/*
 * Holds English, Japanese and a pronunciation reading, and writes all three as child elements
 * inside a node named by en.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.TextUtility;

/**
 * 英和和英情報.
 */
public class EdbMText extends EdbBText
{
    /** ルビ */
    String pronounce="";

    public EdbMText(String en,String ja,String pr)
    { super(en,ja); pronounce=pr; }

    @Override
    StringBuilder getXMLString(String en,int mode)
    {
	StringBuilder xml=new StringBuilder();
	xml.append(EdbXML.makeStringElement("english",mode,english));
	xml.append(EdbXML.makeStringElement("japanese",mode,japanese));
	xml.append(EdbXML.makeStringElement("pronounce",mode,pronounce));
	return EdbXML.makeEncloseNode(en,mode,xml);
    }

    /**
     * Empty only when none of the three texts is valid, so a pronunciation alone keeps the entry.
     */
    @Override
    boolean isEmpty()
    {
	if(TextUtility.textIsValid(english)) return false;
	if(TextUtility.textIsValid(japanese)) return false;
	if(TextUtility.textIsValid(pronounce)) return false;
	return true;
    }
    
}
