/*
 * Maps permission levels 0 to 7 to XML names and to Japanese/English display names, parses those
 * names back into levels, and writes the four levels an instance holds (read, create, write,
 * delete) as one XML element. Each name set has two tables that differ only at level 0, "inherit"
 * versus "public", and the boolean last picks between them.
 */
package jp.ac.ixteria.edb;

import jp.ac.ixteria.db.common.MLText;

/**
 * This class is to define EDB Permissions
 */
public final class EdbPermission {
	/**
	 * Equals the length of every lookup table below, so valid levels run from 0 to 7.
	 */
	static public final int NUMBER_OF_PERMISSIONS=8;
	/** INHERIT: Inherit permission */
	static public final byte INHERIT = 0;
	/**
	 * PUBLIC: Public permission
	 */
	static public final byte PUBLIC = 0;
	/**
	 * UNIVERSITY: University permission
	 */
	static public final byte UNIVERSITY = 1;
	/**
	 * USER: User permission
	 */
	static public final byte USER = 2;
	/**
	 * PERSONNEL: Personnel permission
	 */
	static public final byte PERSONNEL = 3;
	/**
	 * TEACHER: Teacher permission
	 */
	static public final byte TEACHER = 4;
	/**
	 * LIMITED: Limited permission
	 */
	static public final byte LIMITED = 5;
	/**
	 * OWNER: Owner permission
	 */
	static public final byte OWNER = 6;
	/**
	 * STAFF: Staff permission
	 */
	static public final byte STAFF = 7;

	/**
	 * Read permission
	 */
	byte read;
	/**
	 * Create permission
	 */
	byte create;
	/**
	 * Write permission
	 */
	byte write;
	/**
	 * Delete permission
	 */
	byte delete;

	static private final String[] PERM_XML_String = {
		"inherit",
		"university",
		"user",
		"personnel",
		"teacher",
		"limited",
		"owner",
		"staff",
	};
	/**
	 * Level 0 reads "public" here; this table is used whenever last is true.
	 */
	static private final String[] PERM_XML_String_last = {
		"public",
		"university",
		"user",
		"personnel",
		"teacher",
		"limited",
		"owner",
		"staff",
	};
	static private final MLText[] PERM_String_ML={
			new MLText("継承","Inherit"),
			new MLText("学内","University"),
			new MLText("ユーザ","User"),
			new MLText("職員","Personnel"),
			new MLText("教員","Teacher"),
			new MLText("制限","Limited"),
			new MLText("所有者","Owner"),
			new MLText("管理者","Staff")
	};
	static private final MLText[] PERM_String_ML_last={
			new MLText("公開","Public"),
			new MLText("学内","University"),
			new MLText("ユーザ","User"),
			new MLText("職員","Personnel"),
			new MLText("教員","Teacher"),
			new MLText("制限","Limited"),
			new MLText("所有者","Owner"),
			new MLText("管理者","Staff")
	};
	/**
	 * Both tables are checked at each index, so "inherit" and "public" both parse to 0; a null or
	 * unmatched name also falls back to 0.
	 */
	static byte getPermission(String perm){
		int n=PERM_XML_String.length;
		for(byte i=0;i<n;i++){
			if(PERM_XML_String[i].equals(perm))return i;
			if(PERM_XML_String_last[i].equals(perm))return i;
		}
		return 0;
	}
	/**
	 * A level outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	static String getXMLString(int level, boolean last){
		if(last)return PERM_XML_String_last[level];
		return PERM_XML_String[level];
	}
	static public MLText getMLName(int level, boolean last){
		if(last)return PERM_String_ML_last[level];
		return PERM_String_ML[level];
	}

	/**
	 * Writes the child elements in a fixed order (permread, permcreate, permwrite, permdelete)
	 * inside element en, and passes mode through unchanged.
	 */
	StringBuilder getXMLString(String en,int mode,boolean last){
		StringBuilder xml=new StringBuilder();
		xml.append(EdbXML.makeStringElement("permread", mode, getXMLString(read,last)));
		xml.append(EdbXML.makeStringElement("permcreate", mode, getXMLString(create,last)));
		xml.append(EdbXML.makeStringElement("permwrite", mode, getXMLString(write,last)));
		xml.append(EdbXML.makeStringElement("permdelete", mode, getXMLString(delete,last)));
		return EdbXML.makeEncloseNode(en, mode, xml);
	}
	/**
	 * The shorter overloads default mode to 0 and last to true.
	 */
	StringBuilder getXMLString(String en,boolean last){
		return getXMLString(en,0,last);
	}
	StringBuilder getXMLString(String en,int mode){
		return getXMLString(en,mode,true);
	}
	StringBuilder getXMLString(String en){
		return getXMLString(en,0,true);
	}
}
