/*
 * Models a personnel realm: a realm that is not a division, whose folder name and group name are
 * both its realm ID, and whose primary group holds only the user with that ID. initialize runs
 * initialize0 under realmLock(true). initialize0 clones the manager's designated folders under the
 * web-in and web-out homes, records which web-in clones are aggregation folders, registers access
 * entries for explicit export flags, creates missing folders, and then reloads groups and synergy.
 * Aggregation to a common folder does nothing here. Static helpers build personnel objects from a
 * UArray of dictionaries and write a list of them to a spreadsheet using the same six column
 * names.
 */
package jp.ac.ixteria.db.t73;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class T73Personnel extends T73Realm
{
  @Override
  public boolean isDivision(){ return false; }
  @Override
  public boolean isNormalDivision(){ return false; }
  @Override
  public boolean isCommonDivision(){ return false; }
  @Override
  public boolean isPersonnel(){ return true; }

  /**
   * Web-in paths of aggregate designated folders, rebuilt on each initialize0. isAggregationFolder
   * tests set membership, so a folder matches by equals and not by being inside one of these
   * paths.
   */
  protected Set<T73File> aggregationFolders = new HashSet<T73File>();

  @Override
  boolean isAggregationFolder(T73File dir){ return aggregationFolders.contains(dir); }
  @Override
  String getFolderName(){ return realmId; }
  @Override
  String getGroupName(){ return realmId; }
  public T73Personnel(String id, String name, String officialName, String upperId,
               T73Boolean creation, T73Boolean aggregation){
    super(id, name, officialName, "", upperId, creation, aggregation);
  }

  /**
   * Replaces the folder name in the path given to each registered T73Access.
   */
  private static String DESIGNATED = "@designated";
  /**
   * These keys are read by makePersonnelList and written as headers by makePersonnelSheet, so
   * renaming one changes both the expected input and the sheet.
   */
  static final String CN_id = "ID";
  static final String CN_name = "NAME";
  static final String CN_officialName = "正式名称";
  static final String CN_upperId = "上位";
  static final String CN_createFolder = "フォルダ作成";
  static final String CN_hasAggregationFolder = "集積フォルダ";

  @Override
  public void initialize(){
    // The unlock sits in finally, so an exception in initialize0 cannot leave the realm locked.
    // The access group cache is cleared only when initialize0 returns normally.
    realmLock(true);
    try{
      initialize0();
      clearAccessGroupCache();
    }finally{
      realmUnlock(true);
    }
  }
  private void initialize0(){
    initializeRealm();
    aggregationFolders = new HashSet<T73File>();
    realmDesignatedFolders = new HashMap<T73File,DesignatedFolder>();
    for(DesignatedFolder df: manager.getDesignatedFolders()){
      // Aggregate designated folders are skipped entirely, on both the web-in and web-out side,
      // unless this realm has an aggregation folder.
      if(df.aggregate.isTrue() && !hasAggregationFolder.isTrue()) continue;
      T73File folder = webInHome.concatenate(df.name);
      DesignatedFolder mydf = df.createClone(folder);
      realmDesignatedFolders.put(folder, mydf);
      // A web-in aggregate clone keeps no true export flag: it is replaced by a new default
      // T73Boolean. This runs before the access registration below.
      if(mydf.aggregate.isTrue() && mydf.export.isTrue()){
        mydf.export = new T73Boolean();
      }
      // Only the web-in path is recorded as an aggregation folder; the web-out clone added below
      // is not.
      if(df.aggregate.isTrue()){
        aggregationFolders.add(webInHome.concatenate(df.name));
      }
      // On a machine run no access entries are registered, and an inherited export flag adds none
      // either. Each entry carries the folder name, the export value as a string, and the folder
      // path with its name replaced by DESIGNATED.
      if(!T73.isMachine && !mydf.export.isInherit()){
        psAccess.register(new T73Access(folder.getName(), "", "", "", mydf.export.toString(), "", "",
                                        folder.replaceName(DESIGNATED)));
      }

      // The web-out clone is stored as created, so its export flag is not reset the way the web-in
      // aggregate clone's is.
      folder = webOutHome.concatenate(df.name);
      realmDesignatedFolders.put(folder, df.createClone(folder));
    }
    if(!T73.isMachine){
      makeFolders(manager.getDesignatedFolders());
    }
    // Groups and synergy are reloaded only after the designated folders and access entries are in
    // place.
    reloadGroup(false);
    reloadSynergy(false);
  }

  @Override
  public void terminate(){
    // On a machine run terminate returns at once without taking the lock.
    if(T73.isMachine) return;
    realmLock(true);
    try{
      terminateRealm();
    }finally{
      realmUnlock(true);
    }
  }

  @Override
  T73Group getPrimaryGroup(){
    T73Group group = new T73Group();
    group.add(new T73User.UID(realmId));
    return group;
  }

  /**
   * Creates each selected designated folder under pdir that does not exist yet and queues it with
   * addToBeConfigured; existing folders are left alone. onlyAggr keeps only aggregate folders;
   * onlyExp keeps only non-aggregate folders whose export is true. Example: with onlyExp, a folder
   * with aggregate false and export true is made, while an aggregate one is skipped whatever its
   * export flag.
   */
  private void makeFolders(T73File pdir, List<DesignatedFolder> folders,
                          boolean onlyAggr, boolean onlyExp){
    for(DesignatedFolder df: folders){
      if(df.aggregate.isTrue() && !hasAggregationFolder.isTrue()) continue;
      if(onlyAggr && !df.aggregate.isTrue()) continue;
      if(onlyExp && df.aggregate.isTrue()) continue;
      if(onlyExp && !df.export.isTrue()) continue;
      T73File cdir = pdir.concatenate(df.name);
      if(!cdir.exists()){
        cdir.mkdir();
        addToBeConfigured(cdir);
      }
    }
  }
  /**
   * Ensures four things exist: the web-in home with every eligible designated folder, the web-out
   * home with only exported non-aggregate ones, the web-share home, and the realm config
   * directory. Each directory it creates is queued for configuration. Each one-element array loops
   * over a single home.
   */
  private void makeFolders(List<DesignatedFolder> folders){
    for(T73File dir: new T73File[] {webInHome}){
      if(!dir.exists()){
        dir.mkdir();
        addToBeConfigured(dir);
      }
      makeFolders(dir, folders, false, false);
    }
    for(T73File dir: new T73File[] {webOutHome}){
      if(!dir.exists()){
        dir.mkdir();
        addToBeConfigured(dir);
      }
      makeFolders(dir, folders, false, true);
    }
    for(T73File dir: new T73File[] {webShareHome}){
      if(!dir.exists()){
        dir.mkdir();
        addToBeConfigured(dir);
      }
    }
    if(!realmConfigDir.exists()){
      realmConfigDir.mkdir();
      addToBeConfigured(realmConfigDir);
    }
  }

  /**
   * Personnel realms never mark files for aggregation, and aggregateToCommonFolder is empty.
   */
  @Override
  boolean toBeAggregated(T73File file){ return false; }
  @Override
  void aggregateToCommonFolder(ProcessElement pe){}

  /**
   * Non-dictionary elements are skipped. Missing keys become the empty string, and for the two
   * flags that string is passed to T73Boolean.parse.
   */
  public static List<T73Personnel> makePersonnelList(UArray oarray){
    List<T73Personnel> list = new ArrayList<T73Personnel>();
    for(UObject uo: oarray){
      if(!uo.isDict()) continue;
      UDict odict = uo.asDict();
      String id       = odict.getText(CN_id, "");
      String name     = odict.getText(CN_name, "");
      String officialName = odict.getText(CN_officialName, "");
      String upper   = odict.getText(CN_upperId, "");
      T73Boolean  create = T73Boolean.parse(odict.getText(CN_createFolder, ""));
      T73Boolean  aggr = T73Boolean.parse(odict.getText(CN_hasAggregationFolder, ""));
      T73Personnel t73o = new T73Personnel(id, name, officialName, upper, create, aggr);
      list.add(t73o);
    }
    return list;
  }

  /**
   * Row 0 is the header. Each realm fills the next row in the same column order makePersonnelList
   * reads, with the flags written through toString.
   */
  public static void makePersonnelSheet(T73Workbook book, Sheet sheet, List<T73Personnel> realms){
    String[] header = new String[] { CN_id,
                                     CN_name,
                                     CN_officialName,
                                     CN_upperId,
                                     CN_createFolder,
                                     CN_hasAggregationFolder};
    book.setDefaultColumnStyle(sheet, header.length);
    int rows = 0;
    book.createHeader(sheet, rows++, header);
    for(T73Personnel r: realms){
      Row row1 = book.createRow(sheet, rows++);
      int cols = 0;
      book.createStringCell(row1, cols++, r.getID());
      book.createStringCell(row1, cols++, r.getName());
      book.createStringCell(row1, cols++, r.getOfficialName());
      book.createStringCell(row1, cols++, r.getUpperID());
      book.createStringCell(row1, cols++, r.getCreation().toString());
      book.createStringCell(row1, cols++, r.getHasAggregationFolder().toString());
    }
    // Sizing and the auto filter are applied after all rows exist, so they span the whole data.
    book.autoSizeColumn(sheet, header.length);
    book.setAutoFilter(sheet, header.length);
  }
}
