/*
 * Keeps the registry of known users, keyed by a case-insensitive UID, plus a second lookup keyed
 * by X.509 distinguished name. The registry is filled by initialize from a UTLF array of
 * dictionaries. The load methods obtain that array from a cached ".user.utlf" in the global
 * context, from the "@user.xls" workbook, or from an import file. They register the result as the
 * cache and call save, which writes the registry back out as workbooks built by makeUserSheet.
 */
package jp.ac.ixteria.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

public class T73User implements java.io.Serializable {
    static final String SN_users = "ユーザリスト";
    /**
     * A LinkedHashMap, so users keep the order in which they first appeared in the loaded list;
     * save writes them in that order.
     */
    static java.util.Map<UID, T73User> hm_users = new java.util.LinkedHashMap<UID, T73User>();
    private static java.util.Map<String, T73User> hm_alias = new java.util.HashMap<String, T73User>();

    public static boolean isExist(UID uid) {
	return hm_users.containsKey(uid);
    }
    public static T73User get(UID uid) {
	return hm_users.get(uid);
    }
    /**
     * Falls back to the distinguished-name map, using the UID's raw text as the key. That lookup
     * is case-sensitive, unlike the UID map.
     */
    static T73User getUserGroup(UID uid) {
	T73User u = hm_users.get(uid);
	if (u == null) u = hm_alias.get(uid.toString());
	return u;
    }

    public static class UID implements java.io.Serializable {
	String uid;
	public UID(String s) {
	    uid = s;
	}
	public String get() {
	    return uid;
	}
	/**
	 * Hashes the lower-cased text so that hashCode agrees with the case-insensitive equals: "Abc"
	 * and "abc" are the same key.
	 */
	public int hashCode() {
	    return uid.toLowerCase().hashCode();
	}
	public boolean equals(Object o) {
	    if (o == null) return false;
	    if (! (o instanceof UID)) return false;
	    return uid.equalsIgnoreCase(((UID)o).uid);
	}
	public String toString() {
	    return uid;
	}
    }
    UID uid;
    String lifename;
    String title;
    String affiliation;
    String x509dn;

    public UID getUID() {
	return uid;
    }
    public String getLifeName() {
	return lifename;
    }

    /**
     * Empty or invalid optional fields are stored as null rather than as empty strings.
     */
    T73User(String u, String n, String t, String a, String dn) {
	uid = new UID(u);
	lifename = TextUtility.textIsValid(n) ? n : null;
	title = TextUtility.textIsValid(t) ? t : null;
	affiliation = TextUtility.textIsValid(a) ? a : null;
	x509dn = TextUtility.textIsValid(dn) ? dn : null;
    }

    /**
     * Fills fresh maps and then replaces both static references, so the old maps stay intact until
     * the loop finishes. Entries that are not dictionaries or lack a valid UID are skipped. A
     * repeated UID, compared case-insensitively, replaces the earlier user's value but keeps its
     * position. It always returns true.
     */
    static boolean initialize(UArray users) {
	java.util.Map<UID, T73User> hm_users_new = new java.util.LinkedHashMap<UID, T73User>();
	java.util.Map<String, T73User> hm_alias_new = new java.util.HashMap<String, T73User>();
	for (UObject uo: users) {
	    if (uo == null || ! uo.isDict()) continue;
	    UDict udict = uo.asDict();
	    String uid = udict.getText("UID", "");
	    String name = udict.getText("名前", "");
	    String tit = udict.getText("肩書", "");
	    String aff = udict.getText("所属", "");
	    String dn = udict.getText("X509DN", "");

	    if (! TextUtility.textIsValid(uid)) continue;

	    T73User t73u = new T73User(uid, name, tit, aff, dn);
	    hm_users_new.put(t73u.uid, t73u);
	    if (TextUtility.textIsValid(dn)) {
		hm_alias_new.put(dn, t73u);
	    }
	}
	hm_users = hm_users_new;
	hm_alias = hm_alias_new;
	return true;
    }

    /**
     * Unless refresh is set, the cached UTLF is tried first; the workbook is read only when there
     * is no cache. save runs only after a workbook read that reached initialize, because a missing
     * content dict or user list returns first.
     */
    public static void load(boolean refresh) throws UTLFException, IOException {
	boolean loaded = false;
	UTLF u = null;
	if ( ! refresh) u = T73.global_context.retrieveUTLF(T73File.GlobalConfigDir.concatenate(".user.utlf"));
	if (u == null) {
	    u = T73Workbook.load(T73File.GlobalConfigDir.concatenate("@user.xls"));
	    if (u != null) T73.global_context.registerUTLF(T73File.GlobalConfigDir.concatenate(".user.utlf"), u);
	    loaded = true;
	}
	if (u != null) {
	    UDict dict = u.getContentDict();
	    if (dict == null) return;
	    UObject uo = dict.getObject(SN_users);
	    if (uo == null) return;
	    initialize(uo.asArray());
	}
	if (loaded) save();
    }

    /**
     * Uses only the cached UTLF: it never reads the workbook and never saves. It returns false
     * when the cache, its dict or the user list is missing.
     */
    public static boolean loadForMachine() {
	UTLF u = T73.global_context.retrieveUTLF(T73File.GlobalConfigDir.concatenate(".user.utlf"));
	if (u == null) return false;
	UDict dict = u.getContentDict();
	if (dict == null) return false;
	UObject uo = dict.getObject(SN_users);
	if (uo == null) return false;
	initialize(uo.asArray());
	return true;
    }

    public static boolean loadImport() throws UTLFException, IOException {
	UTLF u = null;
	System.err.println("Loading... " + T73.aitImportUserList);
	try {
	    u = new UTLF(new File(T73.aitImportUserList));
	} catch (UTLFException ex) {
	    System.err.println(ex);
	} catch (IOException ex) {
	    System.err.println(ex);
	}
	if (u != null) {
	    UArray array = new UArray();
	    // Renames the import keys NAME, TITLE and AFFILIATION to the sheet's own keys. X509DN is
	    // copied only when present.
	    for (UDict d0: u.getObjectList(UDict.class)) {
		UDict d1 = new UDict();
		d1.putNodeObject("UID", d0.getNodeObject("UID"));
		d1.putNodeObject("名前", d0.getNodeObject("NAME"));
		d1.putNodeObject("肩書", d0.getNodeObject("TITLE"));
		d1.putNodeObject("所属", d0.getNodeObject("AFFILIATION"));
		UObject dn = d0.getNodeObject("X509DN");
		if (dn != null) d1.putNodeObject("X509DN", dn);
		array.addObject(d1);
	    }
	    u = new UTLF();
	    UDict dict = new UDict();
	    dict.putObject(SN_users, array);
	    u.setContentDict(dict);
	}

	// If the import file could not be read, the workbook is used instead. save is then called even
	// when neither source produced data.
	if (u == null) u = T73Workbook.load(T73File.GlobalConfigDir.concatenate("@user.xls"));
	if (u != null) T73.global_context.registerUTLF(T73File.GlobalConfigDir.concatenate(".user.utlf"), u);
	if (u != null) {
	    UDict dict = u.getContentDict();
	    if (dict == null) return false;
	    UObject uo = dict.getObject(SN_users);
	    if (uo == null) return false;
	    initialize(uo.asArray());
	}
	save();
	return true;
    }

    static void makeUserSheet(T73Workbook book, org.apache.poi.ss.usermodel.Sheet sheet, List<T73User> users, T73Group group, boolean all) {
	final String[] header = new String[] { "MARK", "UID", "名前", "肩書", "所属" };
	book.setDefaultColumnStyle(sheet, header.length);
	int rows = 0;
	book.createHeader(sheet, rows++, header);
	java.util.regex.Pattern postPattern = null;
	if (TextUtility.textIsValid(T73.postAccountPattern)) {
	    postPattern = java.util.regex.Pattern.compile("^" + T73.postAccountPattern + "$");
	}
	for (T73User user: users) {
	    T73User.UID uid = user.uid;
	    // A user is marked "○" when the given group contains its UID. When all is false, unmarked
	    // users are written only if their UID fully matches T73.postAccountPattern (anchored with
	    // ^ and $); when no pattern is set, nobody is filtered out.
	    boolean marked = (group != null && group.contains(uid));
	    if (all == false && marked == false && postPattern != null) {
		java.util.regex.Matcher m = postPattern.matcher(uid.toString());
		if (m.matches() == false) continue;
	    }
	    org.apache.poi.ss.usermodel.Row row1 = book.createRow(sheet, rows++);
	    int cols = 0;
	    book.createStringCell(row1, cols++, marked ? "○" : "");
	    book.createStringCell(row1, cols++, uid.toString());
	    book.createStringCell(row1, cols++, user.lifename);
	    book.createStringCell(row1, cols++, user.title);
	    book.createStringCell(row1, cols++, user.affiliation);
	}
	book.autoSizeColumn(sheet, header.length);
	book.setAutoFilter(sheet, header.length);
    }

    private static class UserWorkbookCreator extends T73Workbook.WorkbookCreator {
	List<T73User> users;
	boolean all = true;
	UserWorkbookCreator(List<T73User> u, boolean a) {
	    users = u;
	    all = a;
	}
	public T73Workbook createWorkbook(PrintWriter err) {
	    T73Workbook book = new T73Workbook();
	    org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet(SN_users);
	    T73User.makeUserSheet(book, sheet, users, null, all);
	    return book;
	}
    }

    /**
     * Both files get the same sheet of every registered user, since the group is null and all is
     * true. IO failures are only printed.
     */
    public static void save() {
	try {
	    (new UserWorkbookCreator(new ArrayList<T73User>(hm_users.values()), true)).save(T73File.GlobalConfigDir.concatenate("@user.xls"));
	    (new UserWorkbookCreator(new ArrayList<T73User>(hm_users.values()), true)).save(T73File.GlobalConfigDir.concatenate("@user-結果.xls"));
	} catch (IOException ex) {
	    System.err.println(ex);
	}
    }
}
