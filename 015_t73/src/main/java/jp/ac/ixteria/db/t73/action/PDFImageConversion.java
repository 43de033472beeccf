/*
 * Converts each PDF in the action's folder, and optionally its subfolders, into a new PDF whose
 * pages are JPEG renderings of the original pages, saved in an output folder next to each source.
 * doAction locks the realm, reads the parameters into outFolder, imageQuality, imageDPI and
 * processDir, and gathers the target PDFs with getInFileList. It then checks whether any output is
 * missing or older than its source, and if so runs processFile on every target. processFile
 * renders, saves, stamps and registers each output and queues a PROCESS command, and the realm is
 * unlocked in a finally block.
 */
package jp.ac.ixteria.db.t73.action;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.t73.T73;
import jp.ac.ixteria.db.t73.T73Action;
import jp.ac.ixteria.db.t73.T73Depends;
import jp.ac.ixteria.db.t73.T73File;
import jp.ac.ixteria.db.t73.T73Realm;
import jp.ac.ixteria.db.utlf.content.UDict;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PDFImageConversion extends T73Action implements Serializable,T73.T73StatusListener {
	public static final String TYPE="PDF(画像)変換";
	Set<String> collectColumns;
	@Override public String getActionType() { return TYPE; }
	@Override public String getActionDescription(){ return "フォルダに登録されたPDFファイルの内容を画像に変換したPDFに変換します．"; }
	/**
	 * アクション設定のためのコンストラクタ
	 * @param name アクションの名前
	 * @param dict アクションへの設定を記述したUTLF辞書
	 * @param topfolder 設定時のフォルダ情報
	 */
	public PDFImageConversion(String name,UDict dict,T73File topfolder){
		super(name,dict,topfolder);
	}
	@Override public String getActionDocumentURL() { return T73.getDocumentURL()+"actions/PDFImageConversion.html"; }
	/**
	 * Name of the sibling folder that receives converted files; getInFileList never descends into
	 * a subfolder with this name, so outputs are not picked up as inputs.
	 */
	String outFolder="変換後";
	double imageQuality=0.5;
	double imageDPI=300.0;
	static final String Config_ProcessName="処理";
	static final String Config_Quality="品質";
	static final String Config_DPI="解像度";
	static final String Config_OutputFolder="出力フォルダ";
	/**
	 * Rebuilt at the start of every doAction run and shared with the staleness check and the
	 * processing loop.
	 */
	List<T73File> l_targetFiles;
	/**
	 * Set by parseConfigure to the action folder, so doAction must call parseConfigure before
	 * testing it.
	 */
	T73File processDir;
	/**
	 * Recursively appends matching PDFs in sortedList order and returns the newest lastModified
	 * among them, or 0 when none are found.
	 */
	private long getInFileList(List<T73File> l_targetFiles,T73Realm realm,T73File dir){
		long ts_latest=0L;
		for(String fn:dir.sortedList()){
			T73File file=new T73File(dir,fn);
			if(file.isDirectory()){
				if(processSubFolder.isTrue() && !outFolder.equals(fn)){
					long ts=getInFileList(l_targetFiles,realm,file);
					// The subtraction test keeps the larger timestamp: with ts_latest 100 and ts
					// 250, 100-250<0, so 250 is kept.
					if(ts_latest-ts<0){ ts_latest=ts; }
				}
				continue;
			}
			if(isIgnoreFileForAction(file)) continue;
			String ext=file.getExtension();
			if(!TextUtility.textIsValid(ext)) continue;
			if("pdf".equalsIgnoreCase(ext)){
				// Files whose replication dependency chain is deeper than the realm limit are left
				// out.
				if(realm.getDependenciesDepth(file)>realm.maxReplicationDepth){ continue; }
				l_targetFiles.add(file);
				long ts=file.lastModified();
				if(ts_latest-ts<0){ ts_latest=ts; }
				continue;
			}
		}
		return ts_latest;
	}
	@Override
	public void doAction(T73Realm realm) {
		lockRealm(realm,true);
		try {
			sweepDepends(realm); // 存在しないファイルから起動された実行依存を除去する
			processDir=null; // 処理対象のフォルダ
			l_targetFiles=new ArrayList<T73File>();
			parseConfigure(parameters); // 設定内容を解析して各種パラメータ群を更新する
			if(!processDir.exists()){ return; }
			getInFileList(l_targetFiles,realm,processDir);
			if(l_targetFiles.size()==0){ return; }
			// Stale means the output is missing or older: a destination at 1000 with a source at
			// 2000 gives 1000-2000<0, so the run goes ahead.
			boolean needToExecute=false; // 処理の実行の必要/不要の判定
			// 対象ファイルの中で出力が存在しないか古いものがあるなら...処理する
			for(T73File src:this.l_targetFiles){
				T73File dst=createDestinationFile(src);
				if(!dst.exists()){ needToExecute=true; }
				else if(dst.lastModified()-src.lastModified()<0){ needToExecute=true; }
				if(needToExecute){ break; }
			}
			// 処理済みのものを除いた対象ファイルが存在するなら...処理する
			if(needToExecute){
				// Takes the targets and removes each source already recorded as an "action"
				// dependency of this action under the current cause.
				Set<T73File> newFiles=new HashSet<T73File>(l_targetFiles);
				for(T73Depends dep:realm.getDependsByCause(cause)){
					if(!"action".equals(dep.getTag())){ continue; }
					if(!getName().equals(dep.getOption())){ continue; }
					newFiles.remove(dep.getSource());
				}
				if(newFiles.size()>0){ needToExecute=true; }
			}
			if(!needToExecute){ return; }
			printOpening(System.err,null);
			// Every target is converted, not only the stale ones; the page content is read from
			// the replication original, while the destination path follows the listed file's
			// location.
			for(T73File file:l_targetFiles){
				processFile(realm,
						realm.getReplicationOriginal(file),createDestinationFile(file),
						this.imageQuality,this.imageDPI);
			}
			printEnding(System.err);
		}
		finally {
			unlockRealm(realm,true);
		}
	}
	/**
	 * Static and shared by all instances; getParamDef looks here first and falls back to the
	 * inherited definitions.
	 */
	static Map<String,ParamDef> m_paramDefs=new HashMap<String,ParamDef>();
	static {
		m_paramDefs.put(Config_ProcessName,new ParamDef(Config_ProcessName,"実行する処理を指定する．"));
		m_paramDefs.put("下位フォルダ",new ParamDef("下位フォルダ","下位フォルダを処理に含める（○…含む）"));
		m_paramDefs.put(Config_Quality,new ParamDef(Config_Quality,"画像の品質を0.0(低品質)\u301c1.0(高品質)で指定する．"));
		m_paramDefs.put(Config_DPI,new ParamDef(Config_DPI,"画像の解像度をDPIで指定する．"));
		m_paramDefs.put(Config_OutputFolder,new ParamDef(Config_OutputFolder,"変換後のPDFファイルを保存するフォルダ"));
	}
	/**
	 * Returns the largest required argument count across this class's and the inherited parameter
	 * definitions.
	 */
	@Override protected int configMaxNArgsOfParameter() {
		int max_nargs=super.configMaxNArgsOfParameter();
		for(ParamDef def:m_paramDefs.values()){
			if(max_nargs<def.requireArgs()){ max_nargs=def.requireArgs(); }
		}
		return max_nargs;
	}
	@Override protected ParamDef getParamDef(String param_name) {
		return m_paramDefs.containsKey(param_name)?m_paramDefs.get(param_name):super.getParamDef(param_name);
	}
	/**
	 * Parameters with an empty name or value are skipped, and names not matched below leave their
	 * settings at the current values.
	 */
	void parseConfigure(List<Parameter> parameters){
		this.processDir=this.getFolder();
		for(Parameter p:parameters){
			String name=p.name;
			String value=p.value;
			if(!TextUtility.textIsValid(name) || !TextUtility.textIsValid(value)){ continue; }
			switch(name){
				case Config_OutputFolder: {
					// Only the last path segment is kept, so "out/sub" becomes "sub" and the
					// output always sits directly beside the source.
					int idx=value.lastIndexOf("/");
					if(idx>0){ value=value.substring(idx+1); } // サブフォルダ指定はできない
					if(TextUtility.textIsValid(value)){ this.outFolder=value; }
					break;
				}
				case Config_Quality: {
					// Clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
					double quality=TextUtility.textToReal(value);
					if(quality<0){ quality=0; }
					if(quality>1){ quality=1; }
					this.imageQuality=quality;
					break;
				}
				case Config_DPI: {
					// Clamped to the range 72 to 1200, so 50 becomes 72.
					double dpi=TextUtility.textToReal(value);
					if(dpi<72){ dpi=72; }
					if(dpi>1200){ dpi=1200; }
					this.imageDPI=dpi;
					break;
				}
			}
		}
	}
	/**
	 * Maps dir/a.pdf to dir/<outFolder>/a.pdf using the current outFolder.
	 */
	private T73File createDestinationFile(T73File src){
		return new T73File(new T73File(src.getParentT73File(),this.outFolder),src.getName());
	}
	void processFile(T73Realm realm,
			T73File srcFile,T73File dstFile,
			double quality,double dpi){
		System.err.print("\n"+srcFile+" -> "+dstFile
				+" (quality="+TextUtility.textFromReal3g(2,quality)+
				", dpi="+TextUtility.textFromReal(0,dpi)+"): ");
		// The source timestamp is captured first and later copied onto the output, so the next
		// staleness check sees equal times (difference 0, not below 0) and treats the output as
		// current.
		long ts=srcFile.lastModified();
		try {
			try(PDDocument srcDocument = PDDocument.load(srcFile.getUnixFile())){
				try(PDDocument dstDocument = new PDDocument()){
					int pages=srcDocument.getNumberOfPages();
	        for (int i = 0; i < pages; i++) {
	        	System.err.print(i+" ");
	            PDPage srcPage = srcDocument.getPage(i);
	            PDRectangle rect = srcPage.getMediaBox();
	            // The new page reuses the source media box, so the image drawn at 0,0 at full
	            // width and height covers the whole page.
	            PDPage dstPage = new PDPage(rect);
	            dstDocument.addPage(dstPage);
	            PDFRenderer pdfRenderer = new PDFRenderer(srcDocument);
	            BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, (float) dpi);
	            PDImageXObject xImage = JPEGFactory.createFromImage(dstDocument, bufferedImage, (float) quality);
	            try(PDPageContentStream contentStream = new PDPageContentStream(
	                    dstDocument, dstPage, PDPageContentStream.AppendMode.APPEND, true)){
	            	contentStream.drawImage(xImage, 0, 0, rect.getWidth(), rect.getHeight());
	            }
	        }
					// Creates the output folder before saving.
					dstFile.getParentT73File().mkdir();
          dstDocument.save(dstFile.getUnixFile());
        	// The dependency uses the "action" tag, this action's name and the current cause,
        	// which are the same keys doAction filters on.
        	if(dstFile.exists()){
        		dstFile.setLastModified(ts);
        		realm.registerDepends(
        				dstFile,
        				srcFile,
        				"action",getName(),
        				cause);
        	  realm.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS,dstFile,uid));
        	}
        }
      }
		}
		catch(IOException ex){ ex.printStackTrace(); }
	}
}
