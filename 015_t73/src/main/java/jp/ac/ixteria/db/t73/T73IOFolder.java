/*
 * Generates paired HTML folder pages for an input directory and its mirrored output directory. It
 * also writes the access-control files for both directories and recurses through their
 * subdirectories. reconfigure opens the pages and writes the body, the ACLs and the replication
 * frames, then closes the pages. After that it configures child folders and optionally builds a
 * file listing. The folder usage data and subfolder information it collects are registered with
 * the realm.
 */
package jp.ac.ixteria.db.t73;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.ac.ixteria.edb.EdbDoc;

/***** folder page for an input directory and its output directory *****/
class T73IOFolder extends T73Folder {
  private T73File inDir;
  private T73File outDir;
  private T73Doc t73doc_in;
  private T73Doc t73doc_out;
  private List<T73FileLister.FileInfo> fileList;

  private T73FolderInfo.Usage inFolderInfo;
  private T73FolderInfo.Usage outFolderInfo;
  private T73FolderInfo.Usage old_inFolderInfo;
  private T73FolderInfo.Usage old_outFolderInfo;

  @Override
  EdbDoc getDoc(T73.T73Location loc) {
    switch (loc) {
      case T73IN:
        if (t73doc_in != null) {
          return t73doc_in.getDoc();
        }
        break;
      case T73OUT:
        if (t73doc_out != null) {
          return t73doc_out.getDoc();
        }
        break;
    }
    return null;
  }
  @Override
  T73Doc getT73Doc(T73.T73Location loc) {
    switch (loc) {
      case T73IN:
        return t73doc_in;
      case T73OUT:
        return t73doc_out;
    }
    return null;
  }
  @Override
  T73File getDir(T73.T73Location loc) {
    switch (loc) {
      case T73IN:
        return inDir;
      case T73OUT:
        return outDir;
    }
    // Unlike getDoc and getT73Doc, this returns an empty file rather than null for any other
    // location.
    return new T73File();
  }
  @Override
  T73File getDir() {
    return getDir(T73.T73IN);
  }

  /**
   * topdir climbs one "../" per level of depth, so depth 2 gives "../../".
   */
  T73IOFolder(int dep, T73Realm r, T73File idir, T73File odir, String title, String title2) {
    realm = r;
    inDir = idir;
    outDir = odir;
    page_title = title;
    page_title2 = title2;
    depth = dep;
    topdir = "";
    for (int i = 0; i < depth; i++) {
      topdir += "../";
    }
    name = ".head.html";
  }
  /**
   * The child inherits configuration and listing flags and a copy of the access group.
   * Package-folder state is sticky: once an ancestor is a package folder, every descendant is too.
   * Sweeping also turns on below a sweeper or inside a package folder.
   */
  private T73IOFolder createChild(String cdir) {
    T73IOFolder page = new T73IOFolder(depth + 1, realm, inDir.concatenate(cdir), outDir.concatenate(cdir), page_title, page_title2);
    page.parent = this;
    page.doConfigure = doConfigure;
    page.inPackageFolder = inPackageFolder || page.inDir.isPackageFolder();
    page.accGroup = new T73AccessGroup(accGroup);
    page.doSweep = doSweep || hasSweeper || page.inPackageFolder;
    page.doListing = doListing;
    return page;
  }
  @Override
  boolean openPage() {
    // When sweeping, the input page gets no file name. The output page gets one only if the output
    // directory exists.
    t73doc_in = new T73Doc("HTML", doSweep ? null : name, T73.T73IN);
    t73doc_in.open();
    t73doc_out = new T73Doc("HTML", isExists(T73.T73OUT) ? name : null, T73.T73OUT);
    t73doc_out.open();
    number_of_page_open.incrementAndGet();
    return true;
  }
  @Override
  boolean closePage() {
    if (t73doc_in != null) {
      if (doConfigure) {
        t73doc_in.closeAndCheckBody(5000L);
      } else {
        t73doc_in.dispose();
      }
    }
    if (t73doc_out != null) {
      if (doConfigure) {
        t73doc_out.closeAndCheckBody(0L);
      } else {
        t73doc_out.dispose();
      }
    }
    if (doSweep) {
      deleteFiles(getDir(T73.T73IN), name, "@WebBrowse.url");
    }
    number_of_page_close.incrementAndGet();
    return true;
  }

  /**
   * Both pages get a frame for replication-source information. Only the input page also gets a
   * frame for the replication destination.
   */
  private void reviewAdditionalInformation(T73.T73Location loc) {
    EdbDoc doc = getDoc(loc);
    if (doc == null) {
      return;
    }
    T73File myDir = getDir(loc);
    if (loc == T73.T73IN) {
      createFolderNoteFrame("複製先の情報", "folder-replicated-destination", "/cgi-bin/rep-dst?FOLDER=" + myDir.urlEncoded(), T73.WebPageFolderReplicatedDestinationHeight).print(doc);
    }
    createFolderNoteFrame("複製元の情報", "folder-replicated-source", "/cgi-bin/rep-src?FOLDER=" + myDir.urlEncoded(), T73.WebPageFolderReplicatedSourceHeight).print(doc);
  }

  /**
   * Called for child pages, which need a non-null parent. A difference from the parent's access
   * group under mode 3 marks the input ACL as changed, and under mode 13 the output ACL. ACL files
   * present in the parent force the matching side to count as changed.
   */
  @Override
  public void executeConfigure(Configurer mgr) {
      boolean in_changed = false;
      boolean out_changed = false;
      accGroup = realm.getAccessGroup(getDir());
      if (!accGroup.equivalentTo(parent.accGroup,3)) {
          in_changed = true;
      }
      if (!accGroup.equivalentTo(parent.accGroup,13)) {
          out_changed = true;
      }
      if (parent.hasInACLFiles) {
          in_changed = true;
      }
      if (parent.hasOutACLFiles) {
          out_changed = true;
      }
      reconfigure(mgr.verbose, in_changed, out_changed, mgr.all, ".iacc", ".oacc");
  }

  /**
   * Children are reconfigured in full when this directory is scheduled, or when its sweeper or
   * listing state differs from what was last recorded.
   */
  private void configChildDirectory(boolean verbose, boolean all) {
    T73File aDir = getDir(T73.T73IN);
    if (realm.willBeConfigured(aDir)) {
      all = true;
    }
    if (hasSweeper != hasSweeped) {
      all = true;
    }
    if (hasListing != hasListed) {
      all = true;
    }
    if (hasListing && !hasListed) {
      doListing = true;
    }
    fileList = null;
    List<T73FileLister.FileInfo> list = null;
    if (doListing) {
      list = new ArrayList<T73FileLister.FileInfo>();
    }
    // Entries are visited in sorted order. Directories other than ".DAV" become child pages.
    // Regular files not starting with "." or "@" are recorded for this folder's usage info and
    // listing.
    String[] dnList = aDir.sortedList();
    if (dnList != null) {
      Configurer configurer = new Configurer(verbose,all);
      LinkedHashMap<String,T73IOFolder> m_dirs = new LinkedHashMap<String,T73IOFolder>();
      ArrayList<String> l_files = new ArrayList<String>();
      for (String dn : dnList) {
        T73File aFile = aDir.concatenate(dn);
        if (aFile.isDirectory()) {
          if (!dn.equalsIgnoreCase(".DAV")) {
            T73IOFolder cpage = createChild(dn);
            if (cpage==null) {
              continue;
            }
            // Each child takes over its previous folder info, which is then removed from
            // m_old_subfolderInfos. Whatever remains there afterwards belongs to folders that no
            // longer exist.
            cpage.old_inFolderInfo = m_old_subfolderInfos.get(cpage.getDir(T73.T73IN));
            cpage.old_outFolderInfo = m_old_subfolderInfos.get(cpage.getDir(T73.T73OUT));
            if (cpage.old_inFolderInfo != null) {
              cpage.old_size = cpage.old_inFolderInfo.getTotalSize();
            }
            m_dirs.put(dn,cpage);
            configurer.registerTask(cpage);
            m_old_subfolderInfos.remove(cpage.getDir(T73.T73IN));
            if (cpage.getDir(T73.T73OUT).exists()) {
              m_old_subfolderInfos.remove(cpage.getDir(T73.T73OUT));
            }
          }
        } else if (!dn.startsWith(".") && !dn.startsWith("@") && aFile.isFile()) {
          l_files.add(dn);
          if (inFolderInfo != null) {
            inFolderInfo.fileList.add(dn);
          }
          if (outFolderInfo != null && getDir(T73.T73OUT).concatenate(dn).exists()) {
            outFolderInfo.fileList.add(dn);
          }
        }
      }
      // Runs all registered children before the listing is assembled, because each child's
      // fileList is filled in only during its own run.
      configurer.doConfigure();
      if (doListing && list != null) {
        for (String dn : m_dirs.keySet()) {
          T73IOFolder cpage = m_dirs.get(dn);
          if (cpage==null) {
            continue;
          }
          T73File aFile = aDir.concatenate(dn);
          // A directory contributes an entry with an empty name and zero size, followed by its
          // child's entries. Plain files of this folder come after all directories.
          list.add(new T73FileLister.FileInfo(aFile, "", 0L, aFile.lastModified(),
            realm.getReplicatedSource(aFile),
            realm.getReplicatedDestination(aFile)));
          if (cpage.fileList != null) {
            list.addAll(cpage.fileList);
          }
        }
        for (String dn : l_files) {
          T73File aFile = aDir.concatenate(dn);
          list.add(new T73FileLister.FileInfo(aDir, dn, aFile.length(), aFile.lastModified(),
            realm.getReplicatedSource(aFile),
            realm.getReplicatedDestination(aFile)));
        }
      }
    }
    fileList = list;
    makeFileList(T73.T73IN, fileList);
  }

  private void reconfigure(boolean verbose, boolean inChg, boolean outChg, boolean all, String iacc, String oacc) {
    T73File inDir = getDir(T73.T73IN);
    T73File outDir = getDir(T73.T73OUT);
    // doConfigure is true only when this directory is itself due. The block below also runs when
    // only a descendant is due, so the recursion can reach it; in that case the pages are
    // discarded instead of written.
    doConfigure = all || realm.willBeConfigured(inDir);
    if (all || realm.willBeConfigured(inDir)
            || realm.hasWillBeConfigured(inDir)) {
      // Captured before any page is written, so the directories' modification times can be
      // restored afterwards. Writing files inside a directory changes its time.
      long lastmodified = inDir.lastModified();
      checkSpecialFiles(T73.T73IN);
      boolean outIsExists = isExists(T73.T73OUT);
      inFolderInfo = new T73FolderInfo.Usage(getDir(T73.T73IN));
      if (outIsExists) {
        outFolderInfo = new T73FolderInfo.Usage(getDir(T73.T73OUT));
      }
      if (openPage()) {
        if (! all && realm.willBeConfigured(inDir) && verbose) {
          System.err.print(T73.getTimeString() + "\treconfigure: [" + inDir + "]");
          if (doListing) {
            System.err.print(" (listing)");
          }
          System.err.println();
        }
	// Order matters. The body comes first, then the "timetravel-current" div wrapping the ACL and
	// replication output, then the end of the page, and only then closePage.
	makeBody(new T73.T73Location[] {T73.T73IN, T73.T73OUT});
        for (T73.T73Location loc : new T73.T73Location[] {T73.T73IN, T73.T73OUT}) {
          EdbDoc doc = getDoc(loc);
          if (doc != null) {
            doc.puts("<div class=\"timetravel-current\">\n");
          }
        }
        makeACL(T73.T73IN, inChg, outChg, iacc, oacc);
        makeACL(T73.T73OUT, inChg, outChg, iacc, oacc);
        if (doConfigure) {
          reviewAdditionalInformation(T73.T73IN);
          if (outIsExists) {
            reviewAdditionalInformation(T73.T73OUT);
          }
        }
        for (T73.T73Location loc : new T73.T73Location[] {T73.T73IN, T73.T73OUT}) {
          EdbDoc doc = getDoc(loc);
          if (doc != null) {
            doc.puts("</div>\n");
          }
        }
        end(T73.T73IN);
        end(T73.T73OUT);
        closePage();
        if (! doSweep && doConfigure) {
          makeDAVIndexPage(T73.T73IN);
        }
      }
      if (doConfigure) {
        inDir.setLastModified(lastmodified);
        if (outIsExists) {
          outDir.setLastModified(lastmodified);
        }
      }
      // Old subfolder info must be stored before the children run, so that they can claim it. The
      // entries left unclaimed are deleted afterwards.
      storeOldSubFolders(old_inFolderInfo, old_outFolderInfo);
      old_outFolderInfo = null;
      old_inFolderInfo = null;
      configChildDirectory(verbose, all);
      deleteOldSubFolderInfo();
      // Usage info is flagged as read-changed when the access group differs from the parent's
      // under mode 2 for input or mode 4 for output.
      if (inFolderInfo != null && parent!=null && !accGroup.equivalentTo(parent.accGroup, 2)) {
          inFolderInfo.readChanged = true;
      }
      if (outFolderInfo != null && parent!=null && !accGroup.equivalentTo(parent.accGroup, 4)) {
          outFolderInfo.readChanged = true;
      }
      realm.registerFolderInfo(inFolderInfo);
      if (outFolderInfo != null) {
        realm.registerFolderInfo(outFolderInfo);
      }
      realm.removeToBeConfigured(inDir);
      markSweeped(T73.T73IN);
    }
  }

  /**
   * Root entry point. Reloads the access group and the previous folder info from the realm. Both
   * ACL sides are treated as changed, and the ".htiacc"/".htoacc" suffixes are used, where child
   * folders use ".iacc"/".oacc".
   */
  void reconfigure(boolean verbose, boolean all) {
    T73File aDir = getDir(T73.T73IN);
    doListing = false;
    accGroup = realm.getAccessGroup(aDir);
    name = ".head.html";
    old_inFolderInfo = realm.retrieveFolderInfo(getDir(T73.T73IN));
    old_outFolderInfo = realm.retrieveFolderInfo(getDir(T73.T73OUT));
    reconfigure(verbose,true,true,all,".htiacc",".htoacc");
  }

}
