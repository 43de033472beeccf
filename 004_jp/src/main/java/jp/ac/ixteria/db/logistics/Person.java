/*
 * Reads and writes a person's details in a UTLF dictionary held by the handler, each detail under
 * a fixed path starting at the "個人" node. The text getters share one helper that returns an empty
 * string when no dictionary is set. The setters share one helper that stores a value or, when
 * given null, removes the node. Subclasses pass the dictionary and error writer in through the
 * protected constructor.
 */
package jp.ac.ixteria.db.logistics;

import java.io.PrintWriter;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.content.UDate;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;

/**
 * Commonly used keys in the root structure in UTLF.
 * 人物に関わる記述に共通のスキーマ項目、定数を集めた抽象タイプクラス。
 * 
 */
public abstract class Person extends Logistics.UTLFHandler {
    
    public static final UPath Path_Person = new UPath("個人");
    public static final UPath Path_Birthdate = new UPath("個人","生年月日");
    public static final UPath Path_Sex = new UPath("個人","性別");
    public static final UPath Path_Name = new UPath("個人");
    public static final UPath Path_NameJa = new UPath("個人","氏名(日)");
    public static final UPath Path_NameEn = new UPath("個人","氏名(英)");
    public static final UPath Path_NamePr = new UPath("個人","氏名(読)");
    public static final UPath Path_OldName = new UPath("個人","旧氏名");
    public static final UPath Path_Nickname = new UPath("個人","通称名");
    
    protected Person(UTLF u_dict,PrintWriter err) {
        super(u_dict,err);
    }
    
    /**
     * This method returns the birthdate.
     * @return birthdate, or null if there is no dictionary.
     */
    public UDate getBirthdate() {
        // Unlike the text getters, this returns null rather than an empty default when there is no
        // dictionary.
        if(uh_dict==null) return null;
        return uh_dict.getNodeObject(UDate.class,Path_Birthdate);
    }

    /**
     * Falls back to an empty string rather than null when the dictionary is absent, and also
     * passes "" as the lookup default.
     */
    private String getText(UPath path){
        if(uh_dict==null) return "";
        return uh_dict.getText(path,"");
    }

    public String getSex(){
        return getText(Path_Sex);
    }
    public String getName(){
        return getText(Path_Name);
    }
    public String getNameJa(){
        return getText(Path_NameJa);
    }
    public String getNameEn(){
        return getText(Path_NameEn);
    }
    public String getNamePr(){
        return getText(Path_NamePr);
    }
    public String getOldName(){
        return getText(Path_OldName);
    }
    public String getNickname(){
        return getText(Path_Nickname);
    }

    private void putNodeObject(UPath path,UObject o){
        if(uh_dict==null) return;
        // A null object deletes the node, so putBirthdate(null) clears a stored date rather than
        // writing an empty value. Without a dictionary, both cases do nothing.
        if(o!=null)
            uh_dict.putNodeObject(path,o);
        else{
            uh_dict.removeNodeObject(path);
        }
    }

    public void putBirthdate(UDate date){
        putNodeObject(Path_Birthdate,date);
    }
    public void putText(UPath path,String text){
        // Text that TextUtility.textIsValid rejects becomes null, so putNickname with such text
        // removes the stored nickname instead of saving it.
        putNodeObject(path,TextUtility.textIsValid(text)?(new UString(text)):null);
    }

    public void putSex(String v){
        putText(Path_Sex,v);
    }
    public void putName(String v){
        putText(Path_Name,v);
    }
    public void putNameJa(String v){
        putText(Path_NameJa,v);
    }
    public void putNameEn(String v){
        putText(Path_NameEn,v);
    }
    public void putNamePr(String v){
        putText(Path_NamePr,v);
    }
    public void putOldName(String v){
        putText(Path_OldName,v);
    }
    public void putNickname(String v){
        putText(Path_Nickname,v);
    }
    
}
