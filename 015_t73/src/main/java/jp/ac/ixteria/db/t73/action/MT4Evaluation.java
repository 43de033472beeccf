/*
 * Runs an external shell script that rebuilds a fixed evaluation work area, but only when its
 * inputs have changed. doAction locks the realm and checks that the top folder exists. The
 * two-argument needToExecute then uses the timestamp of a trigger file as the last-run mark. A
 * missing trigger forces a full remake; otherwise the listed settings files and matching documents
 * in the check folders are compared against that mark. When work is needed, executeTaskFolder runs
 * the script and relays its output to standard error. Processing commands are then queued for the
 * listed subfolders, index.html and the access workbook.
 */
package jp.ac.ixteria.db.t73.action;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73Boolean;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.utlf.content.UDict;

public class MT4Evaluation extends T73Action implements Serializable, T73.T73StatusListener {

	public static final String TYPE = "第4期評価";
	@Override
	public String getActionType() {
		return TYPE;
	}
	@Override
	public String getActionDescription() {
		return "第4期評価作業ページの整備";
	}
	
	/**
	 * The constant also serves as the lock that makes script launches from every instance of this
	 * action start one at a time.
	 */
	private static final String ActionScript = "/archive/libexec/action/mt4evaluation.sh";

	public MT4Evaluation(String name, UDict dict, T73File cause) {
		super(name, dict, cause);
		processSubFolder = new T73Boolean(true);
	}
	@Override
	public String getActionDocumentURL() {
		return T73.getDocumentURL()+"actions/MT4Evaluation.html";
	}
	
	private static final T73File MT4EvaluationTopFolder = new T73File("/i/0-集積/@第4期評価");
	/**
	 * The margin moves the last-run mark back 30 seconds, so files saved shortly before the
	 * trigger was touched still count as changed.
	 */
	private static long NeedToUpdateMargin = 1000*30;
	/**
	 * The trigger path is relative to the top folder, and deleting that file forces a full remake.
	 */
	private static final String reconfigTrigger = "設定/このファイルを消すと再設定.txt";
	
	/**
	 * 作業用スクリプトを実行する．
	 * 
	 * @param realm realm
	 * @param option スクリプトへのオプション
	 */
	private void executeTaskFolder(T73Realm realm,String option){
		try {
			// Clears any pending interrupt status of the current thread before the loops below
			// sleep and wait.
			Thread.interrupted();
			Process proc = null;
			synchronized(ActionScript){
				// Without a forced remake the option is an empty string, which is still passed to
				// the script as one argument.
				proc = new ProcessBuilder(ActionScript,option).start();
			}
			OutputStream in = proc.getOutputStream();
			InputStream out = proc.getInputStream();
			InputStream err = proc.getErrorStream();
			InputStreamReader isr_out = new InputStreamReader(out);
        	InputStreamReader isr_err = new InputStreamReader(err);
        	// Closing stdin gives the script end of input at once.
        	in.close();
        	// While the script runs, output is relayed one byte at a time, with stdout taking
        	// priority and a 10 ms sleep when both pipes are empty. This keeps the pipes drained
        	// so the script cannot block on a full buffer.
        	while(proc.isAlive()){
        		if(out.available()>0){
        			byte [] b = new byte[1];
        			out.read(b);
        			System.err.write(b);
        		} else if(err.available()>0){
        			byte [] b = new byte[1];
        			err.read(b);
        			System.err.write(b);
        		} else {
        			try { Thread.sleep(10); } catch (InterruptedException e) {}
        		}
        	}
			// Waits for exit and ignores interrupts until it comes.
			while(true){
    			try {
					proc.waitFor();
					break;
				} catch (InterruptedException e) {}
    		}
	        // After exit, any output still buffered is read line by line while the readers report
	        // ready.
	        BufferedReader br_out = new BufferedReader(isr_out);
	        BufferedReader br_err = new BufferedReader(isr_err);
	        String s;
	        while(br_out.ready()){
	        	if((s=br_out.readLine())!=null) System.err.println(s);
	        	else break;
	        }
	        br_out.close();
	        while(br_err.ready()){
	        	if((s=br_err.readLine())!=null) System.err.println(s);
	        	else break;
	        }
	        br_err.close();
		} catch (IOException ex) {
			// A launch or read failure is only logged, and doAction still queues its processing
			// commands afterwards.
			System.err.println(ex);
			return;
		}
	}

	/**
	 * Settings files whose change alone triggers a run; a missing file is skipped.
	 */
	private ArrayList<String> l_checkFiles = new ArrayList<>(Arrays.asList(
		"設定/全体設定.xlsx","設定/埋め込み文.xlsx","設定/お知らせ.docx"
	));
	private ArrayList<String> l_checkFolders = new ArrayList<>(Arrays.asList(
		"中期計画","活動計画","自己評価","認証評価"
	));
	/**
	 * Folders queued for processing after the script runs, including some not scanned for changes.
	 */
	private ArrayList<String> l_processFolders = new ArrayList<>(Arrays.asList(
		"中期計画","活動計画","自己評価","認証評価","担当別","集積","処理情報","SDGs"
	));
	/**
	 * Extensions are matched after lowercasing the file's extension.
	 */
	private Set<String> s_checkExtensions = new HashSet<>(Arrays.asList(
		"doc","docx","xls","xlsx","pdf"
	));
	
	/**
	 * 一定以上の深さの所は処理しない再帰検索
	 * @param realm realm
	 * @param folder 対象フォルダ
	 * @param ignoreDepth 処理しない深さ
	 * @param s_extensions 対象とする拡張子のセット
	 * @param tm 最終更新日時
	 * @return 対象の最終更新日時がtmより新しければtrue
	 */
	private boolean needToExecute(T73Realm realm,T73File folder,int ignoreDepth,Set<String> s_extensions,long tm){
		// A folder's own time counts only once ignoreDepth reaches zero. Starting from 2, the
		// check folder and its child folders are judged only by their files, while grandchild
		// folders also count by their own time. Files with a matching extension count at any
		// depth.
		if(ignoreDepth<=0 && folder.lastModified()-tm>0) return true;
		for(String fn : folder.sortedList()){
			T73File file = new T73File(folder,fn);
			if(file.isDirectory()){
				if(needToExecute(realm,file,ignoreDepth-1,s_extensions,tm)) return true;
			} else {
				if(isIgnoreFileForAction(file)) continue;
				String ext = file.getExtension();
				if(TextUtility.textIsValid(ext) && s_extensions.contains(ext.toLowerCase())){
					if(file.lastModified()-tm>0) return true;
				}
			}
		}
		return false;
	}
	/**
	 * Set when the trigger is missing, and read by doAction to choose the script option.
	 */
	boolean forceRemake = false;
	/**
	 * 実行して良いか？
	 * @param realm realm
	 * @param folder 対象フォルダ
	 * @return 実行して良ければtrue
	 */
	private boolean needToExecute(T73Realm realm,T73File folder){
		{
			T73File trigger = new T73File(folder,reconfigTrigger);
			if(!trigger.exists()){
				trigger.touch(0);
				forceRemake = true;
				return true;
			}
			// The mark is read before the trigger is touched again, so each change is detected by
			// one run and later runs compare against the newer touch.
			long tm = trigger.lastModified()-NeedToUpdateMargin;
			trigger.touch(0);
			for(String fn : l_checkFiles){
				T73File file = new T73File(folder,fn);
				if(!file.exists()) continue;
				if(file.lastModified()-tm>0) return true;
			}
			for(String fn : l_checkFolders){
				T73File subFolder = new T73File(folder,fn);
				if(needToExecute(realm,subFolder,2,s_checkExtensions,tm)) return true;
			}
			return false;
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
			T73File folder = MT4EvaluationTopFolder;
			if(!folder.exists()) return;
			// When nothing changed, the method returns here and the finally block still releases
			// the lock.
			if(!needToExecute(realm,folder)) return;
			printOpening(System.err,folder.toString());
			executeTaskFolder(realm,forceRemake ? "-force-remake" : "");
			printEnding(System.err);
			for(String fn : l_processFolders){
				realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, new T73File(MT4EvaluationTopFolder,fn), uid));
			}
			realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, new T73File(MT4EvaluationTopFolder,"index.html"), uid));
			realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, new T73File(MT4EvaluationTopFolder,"@T73アクセス.xls"), uid));
		} finally {
			unlockRealm(realm,true);
		}
	}
	
}
