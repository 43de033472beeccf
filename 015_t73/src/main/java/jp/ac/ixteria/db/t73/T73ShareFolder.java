/*
 * Configures a realm's share folder as a tree of pages, one per directory. For its directory, each
 * page writes a head document, ACL output and an optional listing, then configures its
 * subdirectories as children. reconfigure(verbose, all) starts at the top folder: it loads the
 * stored folder info and access group, then the private reconfigure decides whether the directory
 * needs work, renders the page, registers usage info and recurses through configChildDirectory.
 * Children come from createChild, inherit configure, sweep, listing and access state, and run
 * through a Configurer, whose executeConfigure compares each child's access group with its
 * parent's. Only T73SHARE is handled; other locations give null or an empty T73File.
 */
package jp.ac.ixteria.db.t73;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.ac.ixteria.db.t73.T73.T73Location;
import jp.ac.ixteria.edb.EdbDoc;

import static jp.ac.ixteria.db.t73.T73.T73SHARE;

class T73ShareFolder extends T73Folder
{
  private T73File shareDir;
  private T73Doc t73doc_share;
  /**
   * Listing entries for this folder and its listed descendants. The parent merges them into its
   * own list.
   */
  private List<T73FileLister.FileInfo> fileList;
  /**
   * Usage info for the current pass, registered with the realm at the end of reconfigure.
   */
  private T73FolderInfo.Usage shareFolderInfo;
  /**
   * Info from an earlier pass, taken from the parent's m_old_subfolderInfos or from the realm, and
   * handed to storeOldSubFolders.
   */
  private T73FolderInfo.Usage old_shareFolderInfo;

  @Override
  EdbDoc getDoc(T73Location loc){
    switch(loc){
    case T73SHARE:
      return (t73doc_share != null)? t73doc_share.getDoc(): null;
    default:
      return null;
    }
  }
  @Override
  T73Doc getT73Doc(T73Location loc){
    switch(loc){
    case T73SHARE:
      return t73doc_share;
    default:
      return null;
    }
  }
  @Override
  T73File getDir(T73Location loc){
    switch(loc){
    case T73SHARE:
      return shareDir;
    default:
      return new T73File();
    }
  }

  @Override
  T73File getDir(){ return getDir(T73SHARE); }
  /**
   * topdir climbs depth levels; for example, depth 2 gives "../../".
   */
  T73ShareFolder(int level, T73Realm owner, T73File dir, String title, String title2){
    realm = owner;
    shareDir = dir;
    page_title = title;
    page_title2 = title2;
    depth = level;
    topdir = "";
    for(int i = 0; i < depth; i++){
      topdir += "../";
    }
    name = ".head.html";
  }

  /**
   * A child is one level deeper. It is in a package folder if the parent is or its own directory
   * is one. It sweeps if the parent sweeps, the parent has a sweeper, or it is in a package
   * folder.
   */
  private T73ShareFolder createChild(String cdir){
    T73ShareFolder page = new T73ShareFolder(depth+1, realm,
                                             shareDir.concatenate(cdir),
                                             page_title, page_title2);
    page.parent = this;
    page.doConfigure = doConfigure;
    page.inPackageFolder = inPackageFolder || page.shareDir.isPackageFolder();
    page.accGroup = new T73AccessGroup(accGroup);
    page.doSweep = doSweep || hasSweeper || page.inPackageFolder;
    page.doListing = doListing;
    return page;
  }

  @Override
  boolean openPage(){
    // A sweeping page passes null instead of the page name to T73Doc.
    t73doc_share = new T73Doc("HTML", (!doSweep)? name: null, T73SHARE);
    t73doc_share.open();
    number_of_page_open.incrementAndGet();
    return true;
  }
  @Override
  boolean closePage(){
    // With doConfigure the doc goes through closeAndCheckBody(5000); otherwise it is disposed. The
    // close counter rises either way.
    if(t73doc_share != null){
      if(doConfigure){
        t73doc_share.closeAndCheckBody(5000);
      }else{
        t73doc_share.dispose();
      }
    }
    if(doSweep){
      deleteFiles(getDir(T73SHARE), name, "@WebBrowse.url");
    }
    number_of_page_close.incrementAndGet();
    return true;
  }

  /**
   * Run by the parent's Configurer, so parent must be set, as createChild does. The in and out
   * sides are tested with different equivalentTo arguments, and any ACL file in the parent forces
   * the matching side to count as changed.
   */
  @Override
  public void executeConfigure(Configurer mgr){
    boolean in_changed = false;
    boolean out_changed = false;
    accGroup = realm.getAccessGroup(getDir());
    if(!accGroup.equivalentTo(parent.accGroup, 3)){
      in_changed = true;
    }
    if(!accGroup.equivalentTo(parent.accGroup, 13)){
      out_changed = true;
    }
    if(parent.hasInACLFiles) in_changed = true;
    if(parent.hasOutACLFiles) out_changed = true;

    reconfigure(mgr.verbose, in_changed, out_changed, mgr.all,
                ".iacc", ".oacc");
  }

  /**
   * The whole subtree is configured when this directory is queued or its sweep or listing state
   * differs from last pass. Subdirectories other than .DAV (any case) become child pages; regular
   * files not starting with '.' or '@' are collected. The listing puts each subdirectory followed
   * by its children's entries, then this folder's files.
   */
  private void configChildDirectory(boolean verbose, boolean all){
    T73File aDir = getDir(T73SHARE);
    if(realm.willBeConfigured(aDir)) all = true;
    if(hasSweeper != hasSweeped) all = true;
    if(hasListing != hasListed) all = true;

    // Listing switches on when a listing is wanted but none exists yet.
    if(hasListing && !hasListed) doListing = true;
    fileList = null;
    List<T73FileLister.FileInfo> list = null;
    if(doListing){
      list = new ArrayList<T73FileLister.FileInfo>();
    }
    String[] dnList = aDir.sortedList();
    if(dnList != null){
      Configurer configurer = new Configurer(verbose, all);
      LinkedHashMap<String,T73ShareFolder> m_dirs = new LinkedHashMap<String,T73ShareFolder>();
      ArrayList<String> l_files = new ArrayList<String>();
      for(String dn: dnList){
        T73File aFile = aDir.concatenate(dn);
        if(aFile.isDirectory()){
          if(!dn.equalsIgnoreCase(".DAV")){ // ignore .dav!
            T73ShareFolder cpage = createChild(dn);
            if(cpage != null){
              m_dirs.put(dn, cpage);
              // Each child's old info is taken and then removed from the map, so entries left
              // afterwards belong to folders not seen in this pass.
              cpage.old_shareFolderInfo = m_old_subfolderInfos.get(aFile);
              if(cpage.old_shareFolderInfo != null){
                cpage.old_size = cpage.old_shareFolderInfo.getTotalSize();
              }
              configurer.registerTask(cpage);
              m_old_subfolderInfos.remove(aFile);
            }
          }
        }else if(!dn.startsWith(".") && !dn.startsWith("@") && aFile.isFile()){
          l_files.add(dn);
          if(shareFolderInfo != null){
            shareFolderInfo.fileList.add(dn);
          }
        }
      }
      // Children must finish here, because their fileList is read below.
      configurer.doConfigure();
      if(doListing && list != null){
        for(String dn: m_dirs.keySet()){
          T73ShareFolder cpage = m_dirs.get(dn);
          if(cpage == null) continue;
          T73File aFile = aDir.concatenate(dn);
          // A subdirectory entry has an empty name and size 0.
          list.add(new T73FileLister.FileInfo(aFile, "",
                                              0, aFile.lastModified(),
                                              realm.getReplicatedSource(aFile),
                                              realm.getReplicatedDestination(aFile)));
          if(cpage.fileList != null){
            list.addAll(cpage.fileList);
          }
        }
        for(String dn: l_files){
          T73File aFile = aDir.concatenate(dn);
          list.add(new T73FileLister.FileInfo(aDir, dn,
                                              aFile.length(), aFile.lastModified(),
                                              realm.getReplicatedSource(aFile),
                                              realm.getReplicatedDestination(aFile)));
        }
      }
    }
    // Set even when no listing is made (null), so makeFileList always gets this pass's result.
    fileList = list;
    makeFileList(T73SHARE, fileList);
  }

  /**
   * Runs only when all is set, or this directory or something below it is queued. Only the first
   * two set doConfigure, so a directory reached just for a queued descendant still recurses, but
   * its page is disposed rather than closed and checked.
   */
  private void reconfigure(boolean verbose, boolean inChg, boolean outChg,
                           boolean all, String iacc, String oacc){
    T73File shareDir = getDir(T73SHARE);
    doConfigure = all || realm.willBeConfigured(shareDir);
    if(all || realm.willBeConfigured(shareDir)
       || realm.hasWillBeConfigured(shareDir)){
      // The modification time is captured before pages are written and restored when configuring,
      // so writes made here leave the directory's timestamp unchanged.
      long lastmodified = shareDir.lastModified();
      checkSpecialFiles(T73SHARE);
      shareFolderInfo = new T73FolderInfo.Usage(getDir(T73SHARE));
      if(openPage()){
        if(!all && realm.willBeConfigured(shareDir) && verbose){
          System.err.print("\treconfigure: ["+shareDir+"]");
          if(doListing){
            System.err.print(" (listing)");
          }
          System.err.println();
        }

        makeBody(new T73Location[] {T73SHARE});

        for(T73Location loc: new T73Location[] {T73SHARE}){
          EdbDoc doc = getDoc(loc);
          if(doc != null){
            // The ACL output is wrapped in a timetravel-current div.
            doc.puts("<div class=\"timetravel-current\">\n");
          }
        }
        makeACL(T73SHARE, inChg, outChg, iacc, oacc);
        for(T73Location loc: new T73Location[] {T73SHARE}){
          EdbDoc doc = getDoc(loc);
          if(doc != null){
            doc.puts("</div>\n");
          }
        }

        end(T73SHARE);

        closePage();
        if(!doSweep && doConfigure){
          makeDAVIndexPage(T73SHARE);
        }
      }
      if(doConfigure){
        shareDir.setLastModified(lastmodified);
      }

      // Stored before the children are configured, as configChildDirectory then looks up each
      // child's old info in m_old_subfolderInfos.
      storeOldSubFolders(old_shareFolderInfo);
      old_shareFolderInfo = null;
      configChildDirectory(verbose, all);

      deleteOldSubFolderInfo();
      // readChanged is set when the access group differs from the parent's under equivalentTo with
      // 2. The top folder has no parent and never sets it.
      if(shareFolderInfo != null
         && parent != null
         && !accGroup.equivalentTo(parent.accGroup, 2)){
        shareFolderInfo.readChanged = true;
      }
      realm.registerFolderInfo(shareFolderInfo);

      // The directory is dequeued and marked swept only after its subtree has been processed.
      realm.removeToBeConfigured(shareDir);
      markSweeped(T73SHARE);
    }
  }

  /**
   * Entry for the top folder: listing off, page name reset, fresh access group and stored info,
   * and both ACL sides counted as changed. It writes .htiacc and .htoacc instead of the children's
   * .iacc and .oacc.
   */
  void reconfigure(boolean verbose, boolean all){
    T73File aDir = getDir(T73SHARE);
    doListing = false;
    accGroup = realm.getAccessGroup(aDir);
    name = ".head.html";

    old_shareFolderInfo = realm.retrieveFolderInfo(aDir);

    reconfigure(verbose, true, true, all,
                ".htiacc", ".htoacc");
  }
}
