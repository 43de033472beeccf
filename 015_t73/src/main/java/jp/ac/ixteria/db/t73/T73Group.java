/*
 * Manages sets of user IDs grouped by name, and loads and saves them as spreadsheet workbooks.
 * Group definitions are read from a "@group.xls" workbook, or from its cached UTLF, and parsed
 * into name-to-group maps. Names starting with "@" are global groups, held in the shared static
 * map hm_global_group. All other names are local groups, returned to the caller for one directory.
 * After a fresh load from the workbook, a "@group-結果.xls" result workbook is written
 * asynchronously on a worker thread. That workbook has one sheet per group, built from all known
 * users.
 */
package jp.ac.ixteria.db.t73;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.apache.poi.ss.usermodel.Sheet;

public class T73Group extends HashSet<T73User.UID> implements Serializable {

	public interface GroupResolver {
		T73Group getGroupByName(String nam);
	}
	public T73Group() { }
	public T73Group(final T73Group g) { super(g); }
	/**
	 * Two groups are equivalent when they hold the same set of UIDs, using HashSet equality. A
	 * null argument is never equivalent.
	 */
	boolean equivalentTo(final T73Group g) {
		if (g == null) { return false; }
		return this.equals(g);
	}
	/**
	 * Returns the union as a new group and leaves both inputs unchanged. If either side is null,
	 * the result is null.
	 */
	static T73Group cup(final T73Group g1, final T73Group g2) {
		if (g1==null || g2==null) { return null; }
		T73Group gr = new T73Group(g1);
		gr.addAll(g2);
		return gr;
	}
	/**
	 * Returns the intersection as a new group. A null side places no restriction here, so cap(g,
	 * null) returns a copy of g. Only when both sides are null is the result null.
	 */
	static T73Group cap(final T73Group g1, final T73Group g2) {
		if (g1==null && g2==null) { return null; }
		if (g1!=null && g2==null) { return new T73Group(g1); }
		if (g1==null && g2!=null) { return new T73Group(g2); }
		T73Group gr = new T73Group(g1);
		gr.retainAll(g2);
		return gr;
	}



    /**
     * The global flag selects which keys are read: only "@"-prefixed ones when true, only the rest
     * when false. Each selected key must map to an array of dicts. Every dict with a valid "UID"
     * text adds one member. Entries that are not arrays are skipped, and malformed or UID-less
     * elements are skipped too. Returns null only when the UTLF has no content dict.
     */
    static private Map<String,T73Group> loadGroup(UTLF u, boolean global) {
	UDict dict = u.getContentDict();
	if (dict==null) { return null; }
	/****** scan work sheet ******/
	Map<String,T73Group> hm_group = new HashMap<String,T73Group>();
	for (String gn : dict.getKeySet()) {
	    if (gn==null) { continue; }
	    if (global) {
		if (!gn.startsWith("@")) { continue; }
	    } else {
		if (gn.startsWith("@")) { continue; }
	    }
	    UObject uo = dict.getObject(gn);
	    if (uo==null || ! uo.isArray()) { continue; }
	    T73Group group = new T73Group();
	    for (UObject uoo : uo.asArray()) {
		if (uoo==null || ! uoo.isDict()) { continue; }
		String uid = uoo.asDict().getText("UID","");
		if (!TextUtility.textIsValid(uid)) { continue; }
		group.add(new T73User.UID(uid));
	    }
	    hm_group.put(gn,group);
	}
	return hm_group;
    }

    /**
     * Replaced as a whole on each successful load, never merged. Readers see either the old map or
     * the new one.
     */
    static Map<String,T73Group> hm_global_group = new HashMap<String,T73Group>();
    static public T73Group getGroup(String gn) {
      return hm_global_group.get(gn);
    }

    /**
     * Unless refresh is set, the UTLF cached under ".group.utlf" in the global context is used
     * first. Only when it is absent is the workbook read and then registered as the new cache
     * entry. The result workbook is saved only in that second case, so a cache hit writes nothing.
     */
    static public void loadGlobalGroup(boolean refresh,List<T73NormalDivision> divisions) throws UTLFException, IOException {
      boolean loaded = false;
      T73File wfn = T73File.GlobalConfigDir.concatenate("@group.xls");
      UTLF u = null;
      if (!refresh) { u = T73.global_context.retrieveUTLF(T73File.GlobalConfigDir.concatenate(".group.utlf")); }
      if (u==null) {
        u = T73Workbook.loadMarked(wfn, "MARK", new T73Boolean(true));
        if (u!=null) { 
            T73.global_context.registerUTLF(T73File.GlobalConfigDir.concatenate(".group.utlf"),u);
            loaded = true;
        }
      }
      if (u!=null) {
        Map<String,T73Group> hm_group = loadGroup(u,true);
        if (hm_group!=null) { hm_global_group = hm_group; }
      }  
      if (loaded) {
         saveGlobalGroup(divisions);
      }
    }

    /**
     * Uses only the cached UTLF and never reads the workbook. Returns false when nothing is
     * cached, which leaves the current global map as it was.
     */
    static public boolean loadGlobalGroupForMachine() {
      UTLF u = T73.global_context.retrieveUTLF(T73File.GlobalConfigDir.concatenate(".group.utlf"));
      if (u==null) { return false; }
      Map<String,T73Group> hm_group = loadGroup(u,true);
      if (hm_group!=null) { hm_global_group = hm_group; }
      return true;
    }

    /**
     * True only when the user's UID is in the global group named by SpecialGroup_Directors. It is
     * false when that group is not loaded.
     */
    static public boolean isDirector(T73User u) {
	if (hm_global_group==null) { return false; }
	T73Group g = hm_global_group.get(SpecialGroup_Directors);
	if (g==null) { return false; }
	if (g.contains(u.uid)) {
	    return true;
	} else {
	    return false;
	}
    }
	
    static final String NOGROUP = "@nogroup";
    static final String SpecialGroup_Directors = "@役員会";
    static List<String> mightyReader = new ArrayList<String>();
    static List<String> mightyInReader = new ArrayList<String>();
    static List<String> mightyOutReader = new ArrayList<String>();
    static List<String> mightyWriter = new ArrayList<String>();

    static String[] SpecialGroups = {
		    SpecialGroup_Directors,
    };

    /**
     * Sheet order puts the special groups first. After them come the group names of divisions
     * whose creation flag is true, in list order. Nothing is written when running as the machine.
     */
    static public void saveGlobalGroup(List<T73NormalDivision> divisions) {
      if (T73.isMachine) { return; }
      T73File wfn = T73File.GlobalConfigDir.concatenate("@group-結果.xls");
      /**** saving! ****/
      try {
        List<String> names = new ArrayList<String>();
        for (String gn : SpecialGroups) { names.add(gn); }
	for (T73Division div: divisions) {
	  if (!div.getCreation().isTrue()) { continue; }
          names.add(div.getGroupName());
        }
	saveGroup(wfn,names,hm_global_group,false);
      } catch (IOException ex) {
	System.err.println(ex);
      }
    }

    /**
     * Mirrors loadGlobalGroup for one directory, but with some differences. The workbook is read
     * only if it exists and only when not running as the machine. The cache is registered on the
     * realm as RDF. Read errors are printed rather than thrown. Returns null when no UTLF is
     * available.
     */
    static Map<String,T73Group> loadLocalGroup(T73Realm realm, T73File wdir, boolean refresh) {
      boolean loaded = false;
      T73File wfn = wdir.concatenate("@group.xls");
      T73File ufile = wdir.concatenate(".group.utlf");
      UTLF u = null;
      if (!refresh) { u = realm.retrieveContextUTLF(ufile); }
      if (!T73.isMachine && u==null) {
	try {
	  if (wfn.exists()) {
	    u = T73Workbook.loadMarked(wfn, "MARK", new T73Boolean(true));
            if (u!=null) {
              realm.registerContext(ufile, u.getRDF());
              loaded = true;
            }
	  }
	} catch (UTLFException ex) {
	  System.err.println(ex);
	} catch (IOException ex) {
	  System.err.println(ex);
	}
      }
      Map<String,T73Group> hm_group = null;
      if (u!=null) {
        hm_group = loadGroup(u,false);
      }
      if (loaded && hm_group!=null) { saveLocalGroup(wdir,hm_group); }
      return hm_group;
    }

    /**
     * Every key of the map becomes a sheet.
     */
    static void saveLocalGroup(T73File wdir,Map<String,T73Group> hm_group) {
      if (T73.isMachine) { return; }
      T73File wfn = wdir.concatenate("@group-結果.xls");
      try {
        List<String> names = new ArrayList<String>();
        for (String gn : hm_group.keySet()) { names.add(gn); }
	saveGroup(wfn,names,hm_group,true);
      } catch (IOException ex) {
	System.err.println(ex);
      }
    }

    /**
     * Builds one sheet per name, in list order, from the full user list. The group for a name
     * missing from the map is passed as null.
     */
    static private class GroupWorkbookCreator extends T73Workbook.WorkbookCreator {
	List<String> names;
	List<T73User> users;
	Map<String,T73Group> groups;
	boolean all = true;
	GroupWorkbookCreator(List<String> n, List<T73User> u, Map<String,T73Group> g, boolean a) {
	    names = n;
	    users = u;
	    groups = g;
	    all = a;
	}
	@Override
	public T73Workbook createWorkbook(PrintWriter err) {
	    T73Workbook book = new T73Workbook();
	    for (String gn : names) {
		Sheet sheet = book.createSheet(gn);
		T73User.makeUserSheet(book,sheet,users,groups.get(gn),all);
	    }
	    return book;
	}
    }
    static private class GroupSaver {
	T73File file;
	List<String> names;
	Map<String,T73Group> groups;
	boolean all = true;
	GroupSaver(T73File f, List<String> n, Map<String,T73Group> g, boolean a) {
	    file = f;
	    names = n;
	    groups = g;
	    all = a;
	}
	public void save() {
	    try {
          	System.err.println("GroupSaver: start saving "+file);
		(new GroupWorkbookCreator(names,new ArrayList<>(T73User.hm_users.values()),groups,all)).save(file);
          	System.err.println("GroupSaver: end saving "+file);
	    } catch (IOException ex) {
		System.err.println(ex);
	    }
	}
    }
    /**
     * Only queues the save on a manager worker and returns at once. The file is written later, on
     * that worker thread.
     */
    static private void saveGroup(T73File file, List<String> names, Map<String,T73Group> groups, boolean all) throws IOException {
	T73.t73manager.startWorker((new GroupSaver(file,names,groups,all))::save);
    }

}
