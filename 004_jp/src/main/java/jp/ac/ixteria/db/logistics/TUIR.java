/*
 * Holds the institutional repository's article-id handler and a lookup from other UTLF ids to
 * repository article ids. The handler strips known repository URL prefixes from input, accepts
 * only digit strings, and builds a repository URL from a valid local id. The lookup uses a static
 * converter that stays null, and so returns null, until retrieveArticleList loads the table.
 */
package jp.ac.ixteria.db.logistics;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics.*;
import jp.ac.ixteria.db.logistics.tuir.ArticleID;
import jp.ac.ixteria.db.logistics.tuir.EIDtoTUIR;
import jp.ac.ixteria.db.utlf.UTLFId;

/***************************************
 * 徳島大学機関リポジトリ
 ***************************************/
public class TUIR {
	public final static String UTLF_SystemID = "TUIR.lib.tokushima-u.ac.jp";

	/******************************************
	 * 名称
	 ******************************************/
	public static MLText getName(){
		return new MLText("徳島大学機関リポジトリ", "Tokushima University Institutional Repository");
	}

	/******************************************
	 * 記事ID
	 ******************************************/
	public static class ArticleIdHandler extends IdHandler<ArticleID> implements Serializable{
		public ArticleIdHandler(){
			super("TUIR/ArticleID",UTLF_SystemID,1,"ArticleID=$1",true,null,ArticleID::new);
		}
		//
		@Override
		public String modifyIDText(String id){
			// Null or invalid input becomes an empty string, which the digit check then judges.
			if(!TextUtility.textIsValid(id)){
				id = "";
			}
			else{
				for(String pre : new String[]{
					"http://www.lib.tokushima-u.ac.jp/repository/metadata/",
					"https://repo.lib.tokushima-u.ac.jp/en/",
					"https://repo.lib.tokushima-u.ac.jp/ja/",
					"https://repo.lib.tokushima-u.ac.jp/",
					"https://tokushima-u.repo.nii.ac.jp/records/"
				}){
					if(id.startsWith(pre)){
						id = id.replaceAll("^"+pre+"","");
					}
					pre = pre.toLowerCase();
					if(id.startsWith(pre)){
						id = id.replaceAll("^"+pre+"","");
					}
				}
				id = TextUtility.textToOneWord(id);
			}
			return id;
		}
		@Override
		public boolean checkIDText(String id){
			//数字のみ
			return TextUtility.textIsDigit(id);
		}
		final static String TUIR_URL_PATTERN = "https://repo.lib.tokushima-u.ac.jp/$repositoryid$";
		@Override
		public URL createURL(UTLFId id){
			try{
				if(!this.isHandlerOf(id)){ return null; }
				// Only an id this handler owns with an all-digit local part gets a URL; otherwise
				// null.
				if(!this.checkIDText(getLocalId(id,1))){ return null; }
				return new URL(TUIR_URL_PATTERN.replace("$repositoryid$", getLocalId(id,1)));
			}catch(MalformedURLException ex){
				// The error is printed and control falls through to return null.
				ex.printStackTrace(System.err);
			}
			return null;
		}
	}
	/******************************************
	 * EIDからTUIRを検索
	 ******************************************/
	private static EIDtoTUIR eidToTUIRConverter = null;
	public static Id retrieveArticleID(UTLFId id){
		// Returns null until retrieveArticleList has loaded the converter.
		if(eidToTUIRConverter == null){ return null; }
		return eidToTUIRConverter.retrieveId(id);
	}
	public static void retrieveArticleList(){
		// Replaces the shared static converter that every later retrieveArticleID call reads.
		eidToTUIRConverter = EIDtoTUIR.retrieveTable();
	}
}
