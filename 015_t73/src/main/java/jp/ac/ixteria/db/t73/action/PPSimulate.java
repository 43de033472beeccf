/*
 * Runs an external shell script on the action's folder whenever that folder's simulation outputs
 * are missing or older than their input workbooks. doAction locks the realm, clears stale
 * dependencies, calls needToExecute and then executeTaskFolder, and unlocks in a finally block.
 * executeTaskFolder starts the script with the folder path as its only argument. It copies the
 * script's stdout and stderr to System.err until the script exits. The inputs are fixed files
 * under a shared top folder, plus a per-folder plan workbook.
 */
package jp.ac.ixteria.db.t73.action;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;

import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.utlf.content.UDict;

public class PPSimulate extends T73Action implements Serializable,T73.T73StatusListener {
	public static final String TYPE="人事ポイント";
	@Override public String getActionType() { return TYPE; }
	@Override public String getActionDescription(){ return "人事ポイントのシミュレータを起動します．"; }
	/**
	 * アクション設定のためのコンストラクタ
	 * @param name アクションの名前
	 * @param dict アクションへの設定を記述したUTLF辞書
	 * @param topfolder 設定時のフォルダ情報
	 */
	public PPSimulate(String name,UDict dict,T73File topfolder){
		super(name,dict,topfolder);
	}
	@Override public String getActionDocumentURL() { return T73.getDocumentURL()+"actions/PPSimulate.html"; }
	static private final String ActionScript="/archive/libexec/action/ppsimulate.sh";
	static private final T73File PPSimTopFolder=new T73File("/i/010-教員/PPSim");
	static private final T73File PPSimBaseUTLF=new T73File(new T73File(PPSimTopFolder,"PADB"),"ppsimbase.utlf");
	static private final T73File PPSimAllFolder=new T73File(PPSimTopFolder,"全学");
	static private final T73File PPSimAllConfig=new T73File(PPSimAllFolder,"設定.xlsx");
	static private final String DivConfigFileName="任免計画.xlsx";
	static private final String ResultFileName="ppsimbase.xlsx";
	static private final String LogFileName="処理ログ.xlsx";
	static private final String LogErrorFileName="処理ログ-エラー.xlsx";
	/**
	 * Outputs count as current only when every input is older than the result file minus this
	 * margin.
	 */
	static private long NeedToUpdateMargin=30000L; // 30sec
	private void executeTaskFolder(T73Realm realm,T73File f){
		try {
			// Clears any pending interrupt flag so the sleeps and waitFor below do not fail at
			// once.
			Thread.interrupted();
			Process proc=null;
			// Locking on the static constant means process starts happen one at a time across all
			// PPSimulate instances.
			synchronized(PPSimulate.ActionScript){
				proc=new ProcessBuilder(PPSimulate.ActionScript,f.getUnixFile().toString()).start();
			}
			OutputStream in=proc.getOutputStream();
			InputStream out=proc.getInputStream();
			InputStream err=proc.getErrorStream();
			InputStreamReader isr_out=new InputStreamReader(out);
			InputStreamReader isr_err=new InputStreamReader(err);
			// Closing stdin tells the script that no input will arrive.
			in.close();
			// While the script runs, one byte is copied at a time, stdout first, with a 10 ms
			// sleep when both streams are idle.
			while(proc.isAlive()){
				if(out.available()>0){
					byte b[]=new byte[1];
					out.read(b);
					System.err.write(b);
				}
				else if(err.available()>0){
					byte b[]=new byte[1];
					err.read(b);
					System.err.write(b);
				}
				else {
					try { Thread.sleep(10); }
					catch(InterruptedException ex){  }
				}
			}
			boolean proc_exit=false;
			// waitFor is retried after each interrupt until the process has exited.
			while(!proc_exit){
				try { proc.waitFor(); proc_exit=true; }
				catch(InterruptedException ex){  }
			}
			BufferedReader br_out=new BufferedReader(isr_out);
			BufferedReader br_err=new BufferedReader(isr_err);
			String buf;
			// Copies whatever lines are still buffered after exit, stopping as soon as the reader
			// reports nothing ready.
			while(br_out.ready() && (buf=br_out.readLine())!=null){
				System.err.println(buf);
			}
			br_out.close();
			while(br_err.ready() && (buf=br_err.readLine())!=null){
				System.err.println(buf);
			}
			br_err.close();
		}
		catch(IOException ex){ System.err.println(ex); }
	}
	private boolean needToExecute(T73Realm realm,T73File f){
		T73File log=new T73File(f,LogFileName);
		T73File err=new T73File(f,LogErrorFileName);
		T73File out=new T73File(f,ResultFileName);
		// If neither log workbook exists, the script is treated as never having run in this
		// folder.
		if(!log.exists() && !err.exists()){ return true; } // まだ実行されていない
		if(!out.exists()){ return true; } // 正常に実行されていない
		// With a result at 100000 ms and an input at 80000, tm is 70000 and 80000-70000>0, so
		// inputs up to 30 s older than the result still trigger a rerun.
		long tm=out.lastModified()-NeedToUpdateMargin;
		if(PPSimBaseUTLF.exists() && PPSimBaseUTLF.lastModified()-tm>0){ return true; } // 基準ファイルの更新
		if(PPSimAllConfig.exists() && PPSimAllConfig.lastModified()-tm>0){ return true; } // 全学設定ファイルの更新
		// The plan workbook is checked only when the folder is not the all-university folder.
		if(!PPSimAllFolder.equals(f)){ // 全学フォルダ以外では任免計画も確認する
			T73File div_config=new T73File(f,DivConfigFileName);
			if(div_config.exists() && div_config.lastModified()-tm>0){ return true; } // 任免計画の更新
		}
		return false;
	}
	@Override
	public void doAction(T73Realm realm) {
		lockRealm(realm,true);
		try {
			sweepDepends(realm); // 存在しないファイルから起動された実行依存を除去する
			T73File folder=this.getFolder();
			if(!folder.exists()){ return; }
			if(!this.needToExecute(realm,folder)){ return; }
			printOpening(System.err,folder.toString());
				this.executeTaskFolder(realm,folder);
			printEnding(System.err);
		}
		finally {
			unlockRealm(realm,true);
		}
	}
}
