/*
 * Walks the action's folder for files that FileReplicator reports as PDF-convertible and handles
 * each one that lacks an up-to-date PDF. doAction locks the realm, sweeps dependencies and walks,
 * recursing into subfolders only when processSubFolder is true. For each file it converts,
 * doConversion records the dependency and hands the realm a post-replication command that
 * processes the PDF, tied to the source's replication original.
 */
package jp.ac.ixteria.db.t73.action;

import java.io.Serializable;
import java.util.Set;

import jp.ac.ixteria.db.t73.FileReplicator;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.utlf.content.UDict;

public class PDFConversion extends T73Action implements Serializable, T73.T73StatusListener {

	public static final String TYPE = "PDF変換";
	@Override
	public String getActionType() {
		return TYPE;
	}
	@Override
	public String getActionDescription() {
		return "フォルダに登録されたワード，パワーポイントファイルをPDFに変換します．";
	}
	
	public PDFConversion(String name, UDict dict, T73File cause) {
		super(name, dict, cause);
	}

	@Override
	public String getActionDocumentURL() {
		return T73.getDocumentURL()+"actions/PDFConversion.html";
	}
	
	/**
	 * PDFを作成する．
	 * 
	 * @param realm realm
	 * @param src ファイル
	 * @param dst PDF出力先ファイル
	 */
	private void doConversion(T73Realm realm,T73File src,T73File dst){
		src.replicateTo(dst, false, true);
		
		// The dependency is recorded as soon as conversion is requested, before the
		// post-replication step has run.
		realm.registerDepends(dst, src, "action", getName(), cause);
		realm.addPostReplication(realm.getReplicationOriginal(src),dst, true, new T73Realm.Command(T73Realm.OP.PROCESS, dst, uid));
	}
	
	/**
	 * フォルダ内にあるオリジナルを処理する．
	 * 
	 * @param realm realm
	 * @param folder フォルダ
	 */
	private void executeTaskFolder(T73Realm realm,T73File folder){
		String[] list = folder.sortedList();
		for(String fn : list){
			T73File file = new T73File(folder,fn);
			if(file.isDirectory()){
				if(processSubFolder.isTrue()) executeTaskFolder(realm,file);
			} else {
				if(isIgnoreFileForAction(file)) continue;
				if(FileReplicator.isPDFConvertible(file)){
					// Files whose dependency chain is deeper than the realm's replication limit
					// are skipped.
					if(realm.getDependenciesDepth(file)>realm.maxReplicationDepth) continue;
					T73File pdfFile = file.replaceExtension(FileReplicator.PDF_EXTENSION);
					Set<T73File> products = realm.getProducts(pdfFile);
					// Skips a source that the realm lists among the products of its own PDF
					// target, so neither file is rebuilt from the other.
					if(products.contains(file)) continue;
					// A conversion runs only for a missing or strictly older PDF; equal times are
					// skipped.
					if(!pdfFile.exists() || pdfFile.lastModified()-file.lastModified()<0){
						printOpening(System.err,file.toString());
						doConversion(realm, file, pdfFile);
						printEnding(System.err);
					}
				}
			}
		}
	}
	
	/**
	 * Action実行．
	 */
	@Override
	public void doAction(T73Realm realm){
		lockRealm(realm,true);
		try {
			sweepDepends(realm);
			T73File folder = getFolder();
			// The finally block releases the lock even when the folder is missing.
			if(!folder.exists()) return;
			executeTaskFolder(realm,folder);
		} finally {
			unlockRealm(realm,true);
		}
	}

}
